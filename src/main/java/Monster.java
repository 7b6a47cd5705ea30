/*
 * Enemies and treasure pickups on the battle road, in world x. The first constructor builds a
 * template from a map code and loads sprite data. The second copies a template for a spawned
 * monster, sharing its sprite arrays instead of loading them. Each tick a treasure waits for a
 * hero to reach it and applies its item. Any other monster walks toward the front hero and strikes
 * every 40 ticks. On death it waits 12 ticks, then either advances the level (boss) or drops a
 * treasure. Each monster owns the sparks and damage numbers of the hits it takes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Sprite
{
    /**
     * A treasure is built from map code 32: (32-1)/4+1 gives 8.
     */
    static final int TREASURE = 8;
    /**
     * A monster stops walking once it is within 30 pixels of its target's x.
     */
    private static final int REACH = 30;
    private static final int ATTACK_TICKS = 40;

    private GameScene scene;
    public int life;
    private int attack;
    private int defense;
    /**
     * Taken from the map code, 0 to 3. For treasures it is 0 to 5 and picks the effect in pickUp.
     */
    private int item;
    /**
     * Counts ticks since construction and is reset to 0 at death.
     */
    private int tick;
    private Vector effects = new Vector();

    // a template: one kind of monster, as a level's map codes (id..id+3) name it
    public Monster(int id, GameScene scene) {
        this.scene = scene;
        // Map codes come in groups of four per kind. Code 17 gives 16/4+1 = type 5 with item 0,
        // and code 49 gives type 13.
        this.type = (byte) ((id - 1) / 4 + 1);
        load("/Image/monster.c");
        // Type 5 gets life 40, attack 4 and defense 1. Type 13 gets life 72 (doubled if it is a
        // boss), attack 6 and defense 2.
        this.life = 20 + this.type * 4;
        this.attack = 3 + this.type / 4;
        this.defense = this.type / 5;
        if (isBoss()) {
            this.life *= 2;
        }
        this.offsetY = 225;
        this.item = (id - 1) % 4;
    }

    // a fresh monster of the template's kind for the run map's code
    public Monster(Monster template, int code) {
        this.scene = template.scene;
        this.type = template.type;
        this.life = template.life;
        this.attack = template.attack;
        this.defense = template.defense;
        this.item = (code - 1) % 4;
        // The references are copied, so the clone and the template share their sprite arrays.
        this.compact = template.compact;
        this.partCount = template.partCount;
        this.partRects = template.partRects;
        this.frameCount = template.frameCount;
        this.frames = template.frames;
        this.sequenceCount = template.sequenceCount;
        this.sequences = template.sequences;
        this.loaded = template.loaded;
        this.offsetY = template.offsetY;
    }

    private boolean isBoss() {
        return this.type == 20 || this.type == 12 || this.type == 9 || this.type == 15 || this.type == 18;
    }

    public final void placeAt(int x) {
        this.offsetX = x;
    }

    public final void takeDamage(int damage) {
        // Defense is subtracted, but every hit costs at least 1: 20 against defense 2 costs 18,
        // and 1 still costs 1.
        int hurt = damage - this.defense;
        if (hurt < 1) {
            hurt = 1;
        }
        this.life -= hurt;
        // A spark lasting 4 ticks and a rising number lasting 10 ticks, both placed at the
        // monster's position when it was hit.
        this.effects.addElement(new Effect(this.scene.hitImage, this.offsetX - 20, this.offsetY - 45, 2, 4, this.effects, hurt, this.scene));
        this.effects.addElement(new Effect(this.scene.num1Image, this.offsetX, this.offsetY - 55, 3, 10, this.effects, hurt, this.scene));
        if (this.life <= 0) {
            this.life = 0;
            // Sequence 3 marks the monster as dying. It stops walking, Effect's fire skips it, and
            // resetting tick starts the 12-tick delay before removal.
            this.sequence = 3;
            this.frame = 3;
            this.tick = 0;
        }
    }

    public final void update() {
        // Effects keep running for treasures and dying monsters too.
        for (int i = 0; i < this.effects.size(); i++) {
            ((Effect) this.effects.elementAt(i)).update();
        }
        if (this.type == TREASURE) {
            for (int i = 0; i < this.scene.fighters.length; i++) {
                Role role = this.scene.fighters[i];
                // Picked up as soon as any hero's pivot reaches the treasure's x. The treasure is
                // removed first, then its item is applied.
                if (role.offsetX + role.pivotX >= this.offsetX) {
                    this.scene.monsters.removeElement(this);
                    pickUp(role);
                    return;
                }
            }
            return;
        }
        ++this.tick;
        if (this.sequence == 3) {
            if (this.tick >= 12) {
                this.scene.monsters.removeElement(this);
                if (isBoss()) {
                    // Killing a boss advances the level instead of dropping a treasure.
                    this.scene.nextLevel();
                } else {
                    Monster treasure = new Monster(TREASURE * 4, this.scene);
                    // 0 to 5 covers every case of pickUp.
                    treasure.item = BaseCanvas.randomInt(0, 5);
                    treasure.placeAt(this.offsetX + 20);
                    this.scene.monsters.addElement(treasure);
                }
            }
            return;
        }
        // The target is the hero with the largest offsetX, the one at the front.
        Role target = this.scene.fighters[0];
        for (int i = 1; i < this.scene.fighters.length; i++) {
            if (this.scene.fighters[i].offsetX > target.offsetX) {
                target = this.scene.fighters[i];
            }
        }
        // Moves one pixel left per tick while more than 30 pixels ahead, switching between walk
        // frames 0 and 1 every 8 ticks.
        if (this.offsetX - target.offsetX > REACH) {
            --this.offsetX;
            this.frame = (this.tick / 8) % 2;
        } else if (this.tick % ATTACK_TICKS == 0) {
            this.frame = 2;
            target.takeDamage(this.attack);
        } else if (this.tick % ATTACK_TICKS == 8) {
            this.frame = 0;
        }
    }

    // the treasures of HelpScreen's list, item_1 .. item_6
    private void pickUp(Role role) {
        switch (this.item) {
            case 0:
            case 1:
                // Item 0 adds 5 energy and item 1 adds 10.
                for (int i = 0; i < (this.item + 1) * 5; i++) {
                    this.scene.addEnergy();
                }
                break;
            case 2:
                role.boostAttack();
                break;
            case 3:
                role.boostDefense();
                break;
            case 4:
                role.heal(50);
                break;
            case 5:
                // Unlocks only the first hidden card from index 3 up. If all of them show, nothing
                // happens.
                for (int i = 3; i < CardScreen.cardVisible.length; i++) {
                    if (CardScreen.cardVisible[i] == 0) {
                        this.scene.unlockCard(i);
                        break;
                    }
                }
                break;
        }
    }

    public final void draw(Graphics g) {
        int x = this.offsetX - this.scene.offsetX;
        if (this.type == TREASURE) {
            g.drawImage(this.scene.itemImages[this.item], x, this.offsetY, 36);
        } else {
            // Effects are drawn after the body so that they appear on top.
            paint(g, x, this.offsetY, this.scene.monsterImages[this.type]);
        }
        for (int i = 0; i < this.effects.size(); i++) {
            ((Effect) this.effects.elementAt(i)).draw(g);
        }
    }
}
