/*
 * Runs the game's single frame loop on its own thread and forwards paint and key events to
 * whichever screen object the static screen field holds, so other code switches screens by
 * replacing that field. Each frame updates the screen, repaints, waits for the paint to finish,
 * then sleeps to hold a 40 ms frame. The visibility callbacks move the game scene into its pause
 * handling based on its state value.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
implements Runnable {
    public static BaseCanvas screen = null;

    private static long frameStart;
    private static long frameTime;
    private static int frameDelay = 40;

    public GameCanvas() {
        getWidth();
        screen = new MainMenuScreen(99);

        setFullScreenMode(true);
        System.out.println("getwidth"+
            getWidth() + "   getHeight " + getHeight());
        new Thread(this).start();
    }

    protected final void hideNotify() {
        if (GameScene.state == 9) {
            BaseCanvas.pause();
            GameScene.showPauseMenu();
        }
    }

    protected final void showNotify() {
        if (GameScene.state == 15) {
            GameScene.state = 22;
        }
    }

    protected final void paint(Graphics graphics) {
        graphics.setFont(BaseCanvas.defaultFont);
        screen.draw(graphics);
    }

    protected final void keyPressed(int keyCode) {
        screen.handleKey(keyCode);

    }

    public final void keyReleased(int keyCode) {
    }

    public final void run() {
        try {
            while (MMORPGMidlet.running) {
                frameStart = System.currentTimeMillis();
                screen.update();
                repaint();
                // Forces the pending paint to finish before the frame is timed, so frameTime
                // includes drawing.
                serviceRepaints();
                frameTime = System.currentTimeMillis() - frameStart;
                if (frameTime < frameDelay) {
                    frameTime = frameDelay - frameTime;
                } else {
                    frameTime = 0;
                }
                if (frameTime > 0) {
                    Thread.sleep(frameTime);
                } else {
                    // When a frame runs over budget, the thread still sleeps 10 ms so other
                    // threads get time.
                    Thread.sleep(10);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
