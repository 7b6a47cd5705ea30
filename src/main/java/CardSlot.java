/*
 * Holds a card flag array and loads the image for one card index only when that index's flag is 1,
 * ready for drawing.
 */
import javax.microedition.lcdui.Image;

public final class CardSlot
{
    private byte[] flags;
    private Image image;

    public CardSlot(int index, byte[] data) {
        this.flags = data;
    }

    public final void loadCard(int index)
    {
        if (this.flags[index] == 1) {
            this.image = BaseCanvas.loadImage("card" + (index + 1));
        }
    }

    public final Image getImage() {
        return this.image;
    }
}
