/*
 * Short-lived visuals, each run by its owner calling update and draw every frame. Each effect
 * removes itself from the owner Vector it was given once its kind's lifetime or position limit is
 * reached. Kinds 1 to 4 are in world coordinates, shifted by scene.offsetX when drawn; kinds 5 to
 * 8 are in screen coordinates. Fire (kind 4) damages monsters it passes, and the beat halo (kind
 * 8) clears its GameScene.eventTriggered slot when it ends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect
{
    private static final int HALO_TICKS = 10;
    private static final int FIRE_DAMAGE = 40;

    private Image image;
    private int x;
    private int y;
    private int kind;
    /**
     * Meaning depends on kind: frame count and lifetime for sparks, lifetime for damage numbers,
     * frame count for fire and energy, and for key flashes a choice between the scene's two icons.
     */
    private int cells;
    private Vector owner;
    /**
     * Damage shown, combo number, or, for kinds 5 and 8, a slot index that places the effect in
     * 50-pixel columns and picks the eventTriggered entry.
     */
    private int value;
    private GameScene scene;
    private int age;
    /**
     * Created only for fire, so each monster is burned at most once by one flame.
     */
    private Vector burned;

    // kind: 1 scenery, 2 hit spark, 3 damage number, 4 fire, 5 key flash, 6 combo, 7 energy, 8 beat halo
    public Effect(Image image, int x, int y, int kind, int cells, Vector owner, int value, GameScene scene) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.cells = cells;
        this.owner = owner;
        this.value = value;
        this.scene = scene;
        if (kind == 4) {
            this.burned = new Vector();
        }
    }

    public final void update() {
        // Incremented before the kind checks, so the first update already sees age 1.
        ++this.age;
        switch (this.kind) {
            case 1:
                // Scenery is dropped once its right edge has scrolled past the left side of the
                // screen.
                if (this.x + this.image.getWidth() - this.scene.offsetX < 0) {
                    this.owner.removeElement(this);
                }
                break;
            case 2:
                if (this.age >= this.cells) {
                    this.owner.removeElement(this);
                }
                break;
            case 3:
                // The number rises one pixel per tick until its lifetime in cells runs out.
                // Monster passes 10.
                --this.y;
                if (this.age >= this.cells) {
                    this.owner.removeElement(this);
                }
                break;
            case 4:
                // Fire moves 8 world pixels per tick. A monster is hit when its x falls within one
                // frame's width from the flame's x: a 160-pixel image with 4 cells covers x to
                // x+39.
                this.x += 8;
                for (int i = 0; i < this.scene.monsters.size(); i++) {
                    Monster monster = this.scene.getMonster(i);
                    // Treasures and dying monsters (sequence 3) are skipped.
                    if (monster.type != Monster.TREASURE && monster.sequence != 3 && !this.burned.contains(monster)
                            && monster.offsetX >= this.x && monster.offsetX < this.x + this.image.getWidth() / this.cells) {
                        this.burned.addElement(monster);
                        monster.takeDamage(FIRE_DAMAGE);
                    }
                }
                // Removed once its left edge passes the right side of the screen.
                if (this.x - this.scene.offsetX > BaseCanvas.screenWidth) {
                    this.owner.removeElement(this);
                }
                break;
            case 5:
            case 6:
                if (this.age >= 4) {
                    this.owner.removeElement(this);
                }
                break;
            case 7:
                // Plays its frames three times through.
                if (this.age >= this.cells * 3) {
                    this.owner.removeElement(this);
                }
                break;
            case 8:
                if (this.age >= HALO_TICKS) {
                    // Clearing the flag ends the beat window for that slot, which the tests check,
                    // once the halo has shown for 10 ticks.
                    GameScene.eventTriggered[this.value] = false;
                    this.owner.removeElement(this);
                }
                break;
        }
    }

    public final void draw(Graphics g) {
        switch (this.kind) {
            case 1:
                g.drawImage(this.image, this.x - this.scene.offsetX, this.y, 36);
                break;
            case 2:
            case 4:
                // The frame is age mod cells, so the animation loops for as long as the effect
                // lives.
                BaseCanvas.drawFrame(this.image, this.age % this.cells, this.x - this.scene.offsetX, this.y,
                        this.image.getWidth() / this.cells, this.image.getHeight(), 0, g);
                break;
            case 3:
                BaseCanvas.drawNumber(g, this.value, this.x - this.scene.offsetX, this.y,
                        this.image.getWidth() / 10, this.image.getHeight(), this.image);
                break;
            case 5:
                Image icon = this.cells == 1 ? this.scene.iconOne : this.scene.iconTwo;
                // Column 1 of a two-cell icon. value 2 draws it at x+100.
                BaseCanvas.drawFrame(icon, 1, this.x + this.value * 50, this.y, icon.getWidth() / 2, icon.getHeight(), 0, g);
                break;
            case 6:
                Image digits = this.scene.num3Image;
                BaseCanvas.drawNumber(g, this.value, this.x, this.y - this.age * 2,
                        digits.getWidth() / 10, digits.getHeight(), digits);
                break;
            case 7:
                BaseCanvas.drawFrame(this.image, this.age % this.cells, this.x, this.y,
                        this.image.getWidth() / this.cells, this.image.getHeight(), 0, g);
                break;
            case 8:
                Image halo = this.scene.panelImage;
                // Three cells over the 10 ticks: ages 0 to 3 show cell 0, ages 4 to 6 show cell 1
                // and ages 7 to 9 show cell 2.
                BaseCanvas.drawFrame(halo, this.age * 3 / HALO_TICKS, this.x + this.value * 50, this.y,
                        halo.getWidth() / 3, halo.getHeight(), 0, g);
                break;
        }
    }
}
