/*
 * Pause menu with a help overlay. screenState 10 means the menu shows and 11 means the help screen
 * shows. While in 11, keys and drawing go to HelpScreen, and update returns to the menu once help
 * sets its nextState to 10. The owner reads getNextState: it starts at 15 and becomes 9 on resume
 * or 4 on quit.
 */
import javax.microedition.lcdui.Graphics;

// the pause menu of the battle: resume, help, quit
public final class MenuScreen
{
    private static final String[] ITEMS = { "继续游戏", "游戏帮助", "退出游戏" };

    public int nextState;
    public int screenState;
    /**
     * Index into ITEMS, always kept between 0 and 2 by wrapping.
     */
    private int cursor;
    private HelpScreen helpScreen;

    public MenuScreen() {
        this.nextState = 15;
        this.screenState = 10;
    }

    public final int getNextState() {
        return this.nextState;
    }

    public final void update() {
        // helpScreen is non-null whenever screenState is 11, because both are set together when
        // help is chosen.
        if (this.screenState == 11 && this.helpScreen.nextState == 10) {
            this.helpScreen.dispose();
            this.helpScreen = null;
            this.screenState = 10;
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.screenState == 11) {
            this.helpScreen.handleKey(keyCode);
            return;
        }
        switch (keyCode) {
            case -1:
            case -3:
                // Adding length-1 rather than subtracting 1 keeps the value non-negative, so
                // moving up from 0 wraps to 2.
                this.cursor = (this.cursor + ITEMS.length - 1) % ITEMS.length;
                break;
            case -2:
            case -4:
                this.cursor = (this.cursor + 1) % ITEMS.length;
                break;
            case -5:
            // -5 and -6 both confirm the highlighted item.
            case -6:
                switch (this.cursor) {
                    case 0:
                        try {
                            if (BaseCanvas.player != null) {
                                // The shared player was stopped rather than closed, so start
                                // resumes it. A failure is only printed, and the menu still
                                // resumes.
                                BaseCanvas.player.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        this.nextState = 9;
                        break;
                    case 1:
                        this.helpScreen = new HelpScreen(true);
                        this.screenState = 11;
                        break;
                    case 2:
                        this.nextState = 4;
                        break;
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        if (this.screenState == 11) {
            this.helpScreen.draw(g);
            return;
        }
        // Darkens the whole screen at alpha 160 over what is already drawn, so the battle stays
        // visible behind the items.
        BaseCanvas.drawFade(160, BaseCanvas.screenWidth, BaseCanvas.screenHeight, g);
        for (int i = 0; i < ITEMS.length; i++) {
            g.setColor(i == this.cursor ? 0xffff00 : 0xffffff);
            // Anchor 17 is TOP|HCENTER. Items sit 40 pixels apart from y 100, and the cursor's
            // item is yellow.
            g.drawString(ITEMS[i], BaseCanvas.screenWidth / 2, 100 + i * 40, 17);
        }
    }
}
