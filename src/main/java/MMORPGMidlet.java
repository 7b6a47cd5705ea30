/*
 * Application entry point: builds the game canvas at construction, shows it on start, and passes
 * start and pause to the canvas's show and hide handlers. quit ends the application through the
 * stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MMORPGMidlet extends MIDlet {

    private GameCanvas canvas;

    private static MMORPGMidlet instance;

    static boolean running = true;

    public MMORPGMidlet() {
        this.canvas = new GameCanvas();
        instance = this;
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.showNotify();
    }

    public void pauseApp() {
        this.canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
