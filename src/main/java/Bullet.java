import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a trap lying on the road at a world x: it hurts the first hero who touches it
public final class Bullet extends Sprite
{
    /**
     * The raw amount; the hero's defence is taken off it.
     */
    private static final int DAMAGE = 20;

    private GameScene scene;
    private Image trapImage;

    public Bullet(int type, GameScene scene, int x, int y, int n) {
        this.type = (byte) type;
        this.scene = scene;
        this.offsetX = x;
        this.offsetY = y;
        load("/Image/bullet.c");
        this.trapImage = BaseCanvas.loadPackedImage("image", 48);
    }

    /**
     * Removes itself after the first hit, so a trap hurts only once.
     */
    public final void hit(int roleType) {
        this.scene.fighters[roleType].takeDamage(DAMAGE);
        this.scene.bullets.removeElement(this);
    }

    public final void draw(Graphics g) {
        // Stored x is in world coordinates, so the scroll is subtracted to get the screen x.
        paint(g, this.offsetX - this.scene.offsetX, this.offsetY, this.trapImage);
    }
}
