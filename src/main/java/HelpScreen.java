/*
 * Builds a scrollable help page. The constructor assembles the help text with single-character
 * markers, wraps it into lines by font width and explicit newlines, and loads the images those
 * markers call for. handleKey moves the first visible line and a scroll offset, and draw renders
 * the visible rows into an offscreen buffer before copying it to the screen. A marker at the end
 * of a line chooses whether the row shows button images, an item icon beside the text, or plain
 * text. The -7 key sets either a menu scene value or nextState, depending on how the screen was
 * opened.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen extends BaseCanvas
{
    private String helpText;
    private int maxLineWidth;
    private int lineHeight;
    private int visibleLines;
    private int totalLines;
    private int scrollStep;
    private String[] lines;
    /**
     * Equals scrollStep times visibleLines; handleKey keeps scrollOffset plus this within the
     * screen height less marginY.
     */
    private int scrollRange;
    /**
     * Index of the first line drawn; draw starts its rows at lines[scrollTop].
     */
    private int scrollTop;
    private int scrollOffset;
    private Image buffer;
    /**
     * Set only by the boolean constructor; it decides what the -7 key changes.
     */
    private boolean fromMenu;
    public int nextState;
    private Font font;
    private int marginX;
    private int marginY;
    private Image buttonImage;
    private Image borderImage;
    private Image barImage;
    /**
     * Six item icons, drawn for lines ending in markers 3 through 8 in that order.
     */
    private Image[] itemIcons;

    public HelpScreen()
    {
        this.nextState = 3;
        this.marginX = 15;
        this.marginY = 15;
        this.itemIcons = new Image[6];
        this.buffer = Image.createImage(screenWidth, screenHeight);
        this.buttonImage = loadImage("bottonUI");
        this.borderImage = loadImage("ui2");
        this.barImage = loadImage("ui4");
        for (int i = 0; i < this.itemIcons.length; ++i) {
            this.itemIcons[i] = loadImage("item_" + (i + 1));
        }
        // Every segment begins with a space and a newline, and the splitter below drops both. The
        // single characters appended after a segment (1, k, 3 to 9) become the last character of
        // the line before them, and draw reads them as layout markers.
        final StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("                 游戏帮助");
        stringBuffer.append(" \n" + "游戏讲述的是三位勇敢的少年为父报仇，最终成为领袖的传奇故事。  ");
        stringBuffer.append(" \n" + "【按键】  ");
        stringBuffer.append(" \n" + "左软键显示石魂、右软键显示游戏菜单。利用4键/右键和6键/左键连续输入三个将会形成一条指令。例如连续按三次6键人物将会向前移动。   \n");
        stringBuffer.append("1");
        stringBuffer.append(" \n" + "【技巧】");
        stringBuffer.append(" \n" + " 当蓝色光圈点亮的时候输入指令，将能获得连击数，连击数越高攻击力越强。因此要想顺利通关，除了要熟悉指令外还要在适合的时机输入指令。 \n");
        stringBuffer.append("k");
        stringBuffer.append(" \n" + "【道具】");
        stringBuffer.append(" \n" + "游戏中怪物死亡后会掉落一些宝物，人物移动到宝物面前会自动拾取并使用。");
        stringBuffer.append("3");
        stringBuffer.append(" \n增加5点精神力");
        stringBuffer.append("4");
        stringBuffer.append(" \n增加10点精神力 ");
        stringBuffer.append("5");
        stringBuffer.append(" \n    增加20点攻击持续时间20秒  ");
        stringBuffer.append("6");
        stringBuffer.append(" \n    增加10点防御力持续时间20秒  ");
        stringBuffer.append("7");
        stringBuffer.append(" \n增加50点生命力  ");
        stringBuffer.append("8");
        stringBuffer.append(" \n增加一个石魂技能");
        stringBuffer.append("9");
        this.helpText = stringBuffer.toString();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.maxLineWidth = HelpScreen.screenWidth - this.marginX;
        // The line height is the width of one character plus 5 pixels, and the same value also
        // narrows the wrap width below.
        this.lineHeight = this.font.charWidth('\u56fd') + 5;
        // Example: a screen height of 320 and a line height of 17 give (320 - 15) / 17 = 17
        // visible lines.
        this.visibleLines = (HelpScreen.screenHeight - this.marginY) / this.lineHeight;
        final int length = this.helpText.length();
        System.out.println("strLen = " + length);
        int lineWidth = 0;
        int lineStart = 0;
        final Vector lineStarts = new Vector();
        final Vector lineLengths = new Vector();
        int pos = 0;
        // 按换行符和可用宽度拆分文本行
        while (pos < length) {
            // Each outer pass and each newline add one start, and each newline and each wrap add
            // one length, so starts and lengths stay paired by position.
            lineStarts.addElement(new Integer(lineStart));
            while (true) {
                if (this.helpText.charAt(pos) == '\n' || this.helpText.charAt(pos) == '\r') {
                    // Two newline characters in a row are skipped as one unit; a single one skips
                    // one character.
                    if (this.helpText.charAt(pos + 1) != '\n' && this.helpText.charAt(pos + 1) != '\r') {
                        ++pos;
                    } else {
                        pos += 2;
                    }
                    // The length stops two characters before pos, which drops the newline and the
                    // space before it. For "ab \n" starting at 0, pos becomes 4 and the length is
                    // 2, giving "ab".
                    lineLengths.addElement(new Integer(pos - lineStart - 2));
                    lineStart = pos;
                    lineStarts.addElement(new Integer(lineStart));
                    lineWidth = 0;
                }
                lineWidth += this.font.charWidth(this.helpText.charAt(pos));
                ++pos;
                // Wraps once the summed width reaches maxLineWidth minus lineHeight. With a screen
                // width of 240 and a line height of 17, that is 240 - 15 - 17 = 208 pixels. The
                // loop also ends at the end of the text.
                if (lineWidth >= this.maxLineWidth - this.lineHeight || pos >= length) {
                    break;
                }
            }
            lineWidth = 0;
            lineLengths.addElement(new Integer(pos - lineStart));
            lineStart = pos;
        }
        final int[] starts = new int[lineStarts.size()];
        final int[] lengths = new int[lineLengths.size()];
        this.lines = new String[lineStarts.size()];
        System.out.println("arrStr = " + this.lines.length);
        System.out.println("lineLen = " + lengths.length);
        System.out.println("lineStart = " + starts);
        this.totalLines = lineStarts.size();
        final Enumeration startEnum = lineStarts.elements();
        final Enumeration lengthEnum = lineLengths.elements();
        int index = 0;
        // Pairs each start with its length to cut the line strings out of helpText.
        while (startEnum.hasMoreElements() && lengthEnum.hasMoreElements()) {
            final Integer start = (Integer) startEnum.nextElement();
            final Integer len = (Integer) lengthEnum.nextElement();
            starts[index] = start;
            lengths[index] = len;
            this.lines[index] = this.helpText.substring(starts[index], starts[index] + lengths[index]);
            ++index;
        }
        // Divides the usable height by the line count, with a floor of 1 for long texts; 300
        // pixels over 40 lines gives a step of 7.
        if ((this.scrollStep = (screenHeight - 20) / this.lines.length) <= 0) {
            this.scrollStep = 1;
        }
        // Example: a step of 7 over 17 visible lines gives a range of 119.
        this.scrollRange = this.scrollStep * this.visibleLines;
    }

    public HelpScreen(final int kind) {
        this();
    }

    /**
     * Marks the screen as opened from the menu, so the -7 key sets nextState instead of the menu
     * scene.
     */
    public HelpScreen(final boolean fromMenu) {
        this();
        this.fromMenu = true;
    }

    /**
     * Releases the offscreen buffer and the source text; the wrapped lines array is kept.
     */
    public final void dispose() {
        this.buffer = null;
        this.helpText = null;
    }

    public final void handleKey(final int keyCode) {
        switch (keyCode) {
            // Key -7 leaves the help page: it sets the menu scene when the screen was not opened
            // from the menu, and sets nextState otherwise.
            case -7: {
                if (!this.fromMenu) {
                    MainMenuScreen.scene = 7;
                    break;
                }
                this.nextState = 10;
                break;
            }
            case -1: {
                // Moving up stops at the first line, and the offset drops by one step while it is
                // positive.
                if (this.scrollTop > 0) {
                    --this.scrollTop;
                }
                if (this.scrollOffset > 0) {
                    this.scrollOffset -= this.scrollStep;
                    break;
                }
                break;
            }
            case -2: {
                // Moving down lets scrollTop reach totalLines - visibleLines + 1; draw stops at
                // the last line, so the final position can show fewer rows.
                if (this.scrollTop < this.totalLines - this.visibleLines + 1) {
                    ++this.scrollTop;
                }
                if (this.scrollOffset + this.scrollRange < HelpScreen.screenHeight - this.marginY) {
                    this.scrollOffset += this.scrollStep;
                    // Clamps the offset so that offset plus range lands exactly on the screen
                    // height minus marginY instead of going past it.
                    if (this.scrollOffset + this.scrollRange > HelpScreen.screenHeight - this.marginY) {
                        this.scrollOffset = HelpScreen.screenHeight - this.marginY - this.scrollRange;
                    }
                    break;
                }
                break;
            }
        }
    }

    public final void draw(Graphics graphics) {
        Graphics screenGraphics = graphics;
        // Draws into the offscreen buffer when one exists, then copies it to the screen graphics
        // in a single call at the end.
        if (this.buffer != null) {
            graphics = this.buffer.getGraphics();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, HelpScreen.screenWidth, HelpScreen.screenHeight);
        int y = 1;
        graphics.setColor(16777215);
        graphics.setFont(this.font);
        int row = 0;
        // Rows stop at visibleLines or at the last line, whichever comes first. y advances by each
        // row's own height, so icon rows take more space than text rows.
        while (row < this.visibleLines && row + this.scrollTop < this.totalLines) {
            // Lines ending in 1 or k are drawn as button and frame images only; their text is not
            // drawn.
            if (this.lines[row + this.scrollTop].endsWith("1")) {
                graphics.drawImage(this.buttonImage, 0, y, 20);
                drawFrame(this.borderImage, 0, 10, y, this.borderImage.getWidth() / 2, this.borderImage.getHeight(), 0, graphics);
                graphics.drawImage(this.borderImage, 10 + this.borderImage.getWidth() / 2, y, 20);
                y += this.buttonImage.getHeight();
            } else if (this.lines[row + this.scrollTop].endsWith("k")) {
                graphics.drawImage(this.buttonImage, 0, y, 20);
                drawFrame(this.barImage, 1, HelpScreen.screenWidth - 100, y, this.barImage.getWidth() / 3, this.barImage.getHeight(), 0, graphics);
                y += this.buttonImage.getHeight();
            } else if (this.lines[row + this.scrollTop].endsWith("3")) {
                // Item rows draw the icon 20 pixels below the top of the text. substring removes
                // the trailing marker before the text is drawn at x 30.
                graphics.drawImage(this.itemIcons[0], 0, y + 20, 20);
                graphics.drawString(this.lines[row + this.scrollTop].substring(0, this.lines[row + this.scrollTop].length() - 1), 30, y, 20);
                y += this.itemIcons[0].getHeight();
            } else if (this.lines[row + this.scrollTop].endsWith("4")) {
                graphics.drawImage(this.itemIcons[1], 0, y + 20, 20);
                graphics.drawString(this.lines[row + this.scrollTop].substring(0, this.lines[row + this.scrollTop].length() - 1), 30, y, 20);
                y += this.itemIcons[1].getHeight();
            } else if (this.lines[row + this.scrollTop].endsWith("5")) {
                graphics.drawImage(this.itemIcons[2], 0, y + 20, 20);
                graphics.drawString(this.lines[row + this.scrollTop].substring(0, this.lines[row + this.scrollTop].length() - 1), 30, y, 20);
                y += this.itemIcons[2].getHeight();
            } else if (this.lines[row + this.scrollTop].endsWith("6")) {
                graphics.drawImage(this.itemIcons[3], 0, y + 20, 20);
                graphics.drawString(this.lines[row + this.scrollTop].substring(0, this.lines[row + this.scrollTop].length() - 1), 30, y, 20);
                y += this.itemIcons[3].getHeight();
            } else if (this.lines[row + this.scrollTop].endsWith("7")) {
                graphics.drawImage(this.itemIcons[4], 0, y + 20, 20);
                graphics.drawString(this.lines[row + this.scrollTop].substring(0, this.lines[row + this.scrollTop].length() - 1), 30, y, 20);
                y += this.itemIcons[4].getHeight();
            } else if (this.lines[row + this.scrollTop].endsWith("8")) {
                graphics.drawImage(this.itemIcons[5], 0, y + 20, 20);
                graphics.drawString(this.lines[row + this.scrollTop].substring(0, this.lines[row + this.scrollTop].length() - 1), 30, y, 20);
                y += this.itemIcons[5].getHeight();
            } else if (this.lines[row + this.scrollTop].endsWith("9")) {
                // Marker 9 rows drop the marker and use the plain line height.
                graphics.drawString(this.lines[row + this.scrollTop].substring(0, this.lines[row + this.scrollTop].length() - 1), 30, y, 20);
                y += this.lineHeight;
            } else {
                // Unmarked lines are drawn whole at x 10.
                graphics.drawString(this.lines[row + this.scrollTop], 10, y, 20);
                y += this.lineHeight;
            }
            ++row;
        }
        graphics.setColor(16777215);
        graphics.drawString(" 返 回 ", HelpScreen.screenWidth - 50, HelpScreen.screenHeight - 30, 0);
        // Anchor 20 is TOP | LEFT, which places the buffer at the top-left corner of the screen.
        screenGraphics.drawImage(this.buffer, 0, 0, 20);
    }

    @Override
    public final void update() {
    }
}
