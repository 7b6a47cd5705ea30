/*
 * Moves a cursor over the twelve cards, laid out four to a row in three rows, and opens a card's
 * page only when the card's entry in cardVisible is 1; for any other card a notice shows for 30
 * ticks. tick must be called each frame, since it drives both the cursor blink and that notice
 * countdown. Each card's image comes from its own CardSlot, loaded at first paint and dropped by
 * releaseImages. Opening or closing a card page adds one to turns, as does key -7 when the screen
 * was not opened from the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the stone-soul cards: a grid of the 12 cards and, turned to, a card's page
public final class CardScreen
{
    /**
     * Shared by every instance; index i lines up with NAMES, TEXTS and slots, and the value 1
     * marks a card the player holds.
     */
    public static byte[] cardVisible = new byte[12];

    private static final String[] NAMES = {
        "父魂·烈", "父魂·岳", "父魂·川", "锋矢阵", "鹤翼阵", "鱼鳞阵",
        "烈焰斩", "连环斩", "裂地击", "破军击", "双龙击", "回春术"
    };
    private static final String[] TEXTS = {
        "先父留下的石魂，护佑少年一。",
        "先父留下的石魂，护佑少年二。",
        "先父留下的石魂，护佑少年三。",
        "指令211：换阵，少年三在前。",
        "指令212：换阵，少年二在前。",
        "指令222：换阵，少年一在前。",
        "少年一在前时指令221：喷出烈焰，耗气力12。",
        "少年一在前时指令122：连环斩，耗气力16。",
        "少年三在前时指令221：裂地击，耗气力12。",
        "少年三在前时指令122：破军击，耗气力16。",
        "少年二在前时指令221：双龙击，耗气力16。",
        "少年二在前时指令122：回春术，全体回复生命，耗气力20。"
    };

    public int turns;
    public boolean selected;
    /**
     * True for the screen built from the menu, where key -7 sets MainMenuScreen.scene to 7 instead
     * of counting a turn.
     */
    private boolean fromMenu;
    private int cursor;
    private int messageTicks;
    private int blink;
    private CardSlot[] slots;

    public CardScreen(boolean inGame) {
        this.fromMenu = !inGame;
        this.slots = new CardSlot[cardVisible.length];
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = new CardSlot(i, cardVisible);
        }
    }

    /**
     * Ignores both arguments and builds the menu variant.
     */
    public CardScreen(int menuIndex, int unused) {
        this(false);
    }

    public final int getTurns() {
        return this.turns;
    }

    public final void tick() {
        ++this.blink;
        if (this.messageTicks > 0) {
            --this.messageTicks;
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.selected) {
            if (keyCode == -7) {
                ++this.turns;
                this.selected = false;
            }
            return;
        }
        switch (keyCode) {
            case -3:
                // Adding the length before subtracting keeps the modulo operand non-negative: from
                // 0, (0 + 12 - 1) % 12 = 11.
                this.cursor = (this.cursor + this.slots.length - 1) % this.slots.length;
                break;
            case -4:
                this.cursor = (this.cursor + 1) % this.slots.length;
                break;
            case -1:
                // Up and down step four cards and wrap between the top and bottom rows: from 1, (1
                // + 12 - 4) % 12 = 9.
                this.cursor = (this.cursor + this.slots.length - 4) % this.slots.length;
                break;
            case -2:
                this.cursor = (this.cursor + 4) % this.slots.length;
                break;
            case -5:
            case -6:
                if (cardVisible[this.cursor] == 1) {
                    ++this.turns;
                    this.selected = true;
                } else {
                    this.messageTicks = 30;
                }
                break;
            case -7:
                if (this.fromMenu) {
                    MainMenuScreen.scene = 7;
                } else {
                    ++this.turns;
                }
                break;
        }
    }

    /**
     * If loadCard leaves the slot empty, null is returned and drawCard paints a grey box instead;
     * the load is tried again on every paint.
     */
    private Image cardImage(int index) {
        if (this.slots[index].getImage() == null) {
            this.slots[index].loadCard(index);
        }
        return this.slots[index].getImage();
    }

    private void drawCard(Graphics g, int index, int x, int y, int w, int h) {
        Image image = cardImage(index);
        if (image == null) {
            g.setColor(0x404040);
            g.fillRect(x, y, w, h);
            g.setColor(0x808080);
            g.drawRect(x, y, w - 1, h - 1);
        } else {
            BaseCanvas.drawFrame(image, 0, x, y, w, h, 0, g);
        }
    }

    public final void paint(Graphics g) {
        int width = BaseCanvas.screenWidth;
        int height = BaseCanvas.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        if (this.selected) {
            drawCard(g, this.cursor, (width - 60) / 2, 40, 60, 80);
            g.setColor(0xffffff);
            g.drawString(NAMES[this.cursor], width / 2, 130, 17);
            BaseCanvas.drawText(g, TEXTS[this.cursor], 20, 160, 12);
        } else {
            g.drawString("石魂图鉴", width / 2, 5, 17);
            for (int i = 0; i < this.slots.length; i++) {
                // Cards sit on a 56 by 76 pitch, so card 5 is at column 1, row 1, which is x 66, y
                // 106.
                drawCard(g, i, 10 + (i % 4) * 56, 30 + (i / 4) * 76, 52, 70);
            }
            // The cursor frame shows on 7 of every 10 ticks.
            if (this.blink % 10 < 7) {
                g.setColor(0xffff00);
                g.drawRect(8 + (this.cursor % 4) * 56, 28 + (this.cursor / 4) * 76, 55, 73);
            }
            g.setColor(0xffffff);
            if (this.messageTicks > 0) {
                g.drawString("尚未获得此石魂", width / 2, 262, 17);
            }
            g.drawString("查看", 10, height - 30, 0);
        }
        g.drawString(" 返 回 ", width - 50, height - 30, 0);
    }

    /**
     * Fresh slots drop the loaded images; cardImage loads them again on the next paint.
     */
    public final void releaseImages() {
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = new CardSlot(i, cardVisible);
        }
    }
}
