import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Plays the game as its frame loop and a player would: frames, keys, and a look at private state. */
public class Play {
    /**
     * These are the game-action codes the screens take. Digit keys go in as character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * An off-screen 240 × 320 surface lets draw code run with no display.
     */
    static final Graphics screen = Image.createImage(240, 320).getGraphics();

    /** what GameCanvas.run does each frame */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Update comes before draw, in that order, each frame.
            GameCanvas.screen.update();
            GameCanvas.screen.draw(screen);
        }
    }

    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            GameCanvas.screen.handleKey(codes[i]);
        }
    }

    static void key(int code) {
        GameCanvas.screen.handleKey(code);
    }

    /** frames, with a key now and then, as a player hurries the dialogue */
    static boolean hurryUntilState(int state, int max) {
        // State is checked before each frame, so no key is sent once the state is reached.
        for (int i = 0; i < max && GameScene.state != state; i++) {
            frames(1);
            key(FIRE);
        }
        return GameScene.state == state;
    }

    static boolean framesUntilState(int state, int max) {
        for (int i = 0; i < max && GameScene.state != state; i++) {
            frames(1);
        }
        return GameScene.state == state;
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field, passed as a null receiver.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // Inherited fields are found by walking up the superclasses. It throws if none
                // declares the field.
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    static int getInt(Object target, String name) throws Exception {
        // Field.get boxes an int field as Integer. Other types fail the cast.
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        // Unlike get, this looks only at the exact class and not at superclasses.
        Field field = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    /** the billing stand-in, as the emulator's Connector finds it */
    static void setPaid(boolean paid) throws Exception {
        // The class is loaded by name, so the emulator's class is found at run time.
        Class sms = ClassLoader.getSystemClassLoader().loadClass("org.microemu.cldc.sms.Connection");
        sms.getMethod("setPaid", new Class[] { boolean.class }).invoke(null, new Object[] { Boolean.valueOf(paid) });
    }

    static void forgetPurchase() {
        try {
            // An exception from deleting a store that does not exist is ignored.
            RecordStore.deleteRecordStore(GameScene.SMS_SAVE_KEY);
        } catch (Exception e) {
        }
    }

    /** what a restart of the MIDlet reads back of the saved game */
    static void restart() throws Exception {
        // loadData is private and static, so it is called by reflection.
        java.lang.reflect.Method load = BaseCanvas.class.getDeclaredMethod("loadData", new Class[0]);
        load.setAccessible(true);
        load.invoke(null, new Object[0]);
    }

    /** the level's boss (its template slot and map code) brought in and killed */
    static void killBoss(GameScene scene, int slot, int code) throws Exception {
        Monster boss = new Monster(((Monster[]) get(scene, "monsterTemplates"))[slot], code);
        scene.monsters.addElement(boss);
        boss.takeDamage(100000);
        // These frames let the scene handle the boss's death.
        frames(15);
    }

    /** the main menu, started as the MIDlet starts it, up to where it takes keys */
    static MainMenuScreen menu() {
        MainMenuScreen menu = new MainMenuScreen(99);
        GameCanvas.screen = menu;
        // 5 + 50 + 60 + 55 = 170 frames.
        frames(5 + 50 + 60 + 55);
        return menu;
    }

    /** a level loaded as Continue loads it, at "press any key" (state 2) */
    static GameScene level(int mapId) {
        GameScene.mapId = mapId;
        GameScene scene = new GameScene();
        GameCanvas.screen = scene;
        framesUntilState(2, 100);
        return scene;
    }

    /** a level entered behind the purchase gate (paid through the stand-in by this test) up to its battle */
    static GameScene battle(int mapId) throws Exception {
        GameScene scene = level(mapId);
        setPaid(true);
        key(FIRE);
        // State 999 is the purchase page. A saved purchase skips it.
        if (GameScene.state == 999) {
            key(SOFT_LEFT);
            // Wait up to 100 × 20 ms = 2 s for the reply.
            for (int i = 0; i < 100 && GameScene.state != 3; i++) {
                Thread.sleep(20);
            }
        }
        // Unpaid again, so a later test pays only when it says so.
        setPaid(false);
        for (int i = 0; i < 1000 && GameScene.state != 9; i++) {
            frames(1);
            // In the card grid (state 5), SOFT_RIGHT closes it. Elsewhere FIRE moves the dialogue
            // on.
            key(GameScene.state == 5 ? SOFT_RIGHT : FIRE);
        }
        return scene;
    }
}
