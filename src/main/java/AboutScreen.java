/*
 * Shows a fixed page of text: paint clears the screen to black and writes each entry of LINES in
 * white at x 10, update does nothing, and only key code -7 leaves, by setting MainMenuScreen.scene
 * to 7.
 */
import javax.microedition.lcdui.Graphics;

public final class AboutScreen
{
    private static final String[] LINES = {
        "关于游戏",
        "",
        "少年英雄传  版本 1.0",
        "",
        "三位少年为父报仇，",
        "随着战斗音乐的节拍，",
        "输入三键指令指挥他们。",
        "6键/右键记作1，4键/左键记作2，",
        "111前进，112攻击，121防御。",
        "集齐石魂，解锁阵型与绝技。"
    };

    public AboutScreen() {
    }

    public final void update() {
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -7) {
            MainMenuScreen.scene = 7;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.setColor(0xffffff);
        // Rows are spaced by the font height plus 4, so a 16-pixel font puts the rows at y 20, 40,
        // 60 and so on.
        int lineHeight = g.getFont().getHeight() + 4;
        for (int i = 0; i < LINES.length; i++) {
            g.drawString(LINES[i], 10, 20 + i * lineHeight, 0);
        }
        g.drawString(" 返 回 ", BaseCanvas.screenWidth - 50, BaseCanvas.screenHeight - 30, 0);
    }
}
