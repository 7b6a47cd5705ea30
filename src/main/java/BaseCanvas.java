/*
 * Shared static helpers for the game's screens: loading images from single PNGs or from an indexed
 * pack, drawing clipped sprite-sheet cells, dark fades, character-wrapped text and digit strips,
 * remapping keypad keys, random numbers and splitting strings. The class also holds the one music
 * Player, the sound flag and the save record. The static initializer reads the save record when
 * the class is first used, writing into GameScene.mapId, paidCount and CardScreen.cardVisible.
 * saveData writes the same byte layout that loadData reads. Subclasses supply draw, handleKey and
 * update.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public abstract class BaseCanvas
{
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static boolean soundOn = true;
    /**
     * Stored as a single signed byte by saveData, so a count above 127 comes back negative after a
     * reload.
     */
    public static int paidCount;
    /**
     * The single Player shared by every screen: playMusic replaces it, MenuScreen restarts it on
     * resume, and the tests read its media time.
     */
    public static Player player;
    private static Random random = new Random();
    private static final String SAVE_NAME = "save";

    static {
        // Runs once, at class initialization, so saved progress is in place before any static
        // member is used.
        loadData();
    }

    public abstract void draw(Graphics graphics);

    public abstract void handleKey(int keyCode);

    public abstract void update();

    /**
     * The name is looked up at the jar root with ".png" appended, so "logo" reads "/logo.png". Any
     * failure is printed and gives null, so callers must handle a missing image.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            System.out.println("no image " + name);
            return null;
        }
    }

    // a pack is one file: int count, then for each image int length and its PNG bytes
    public static Image loadPackedImage(String pack, int index) {
        try {
            DataInputStream in = new DataInputStream(pack.getClass().getResourceAsStream("/" + pack + ".pak"));
            // The pack's leading count is read and discarded; index is not checked against it.
            in.readInt();
            // Each earlier entry is skipped by its length prefix. For index 2, two entries are
            // skipped and the third entry's length is read next.
            for (int i = 0; i < index; i++) {
                in.skipBytes(in.readInt());
            }
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            in.close();
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("no image " + pack + " " + index);
            return null;
        }
    }

    /**
     * Shows one cell of a sheet laid out in a grid of w-by-h cells. The sheet is shifted so that
     * the wanted cell lands at (x, y): col 2 with w 16 draws the sheet at x-32, so sheet columns
     * 32..47 show through the clip. Anchor 20 is TOP|LEFT. clipRect intersects with the current
     * clip, and the saved clip is restored afterwards so later drawing is not cut.
     */
    public static void drawFrame(Image image, int col, int x, int y, int w, int h, int row, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - col * w, y - row * h, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawFade(int level, int w, int h, Graphics g) {
        // level is an alpha from 0 to 255. Values above are clamped, and zero or less draws
        // nothing.
        if (level > 255) {
            level = 255;
        }
        if (level <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            // Black pixels with only the alpha set: level 160 gives 0xA0000000. One strip a pixel
            // high is built and drawn h times.
            row[i] = level << 24;
        }
        Image shade = Image.createRGBImage(row, w, 1, true);
        for (int y = 0; y < h; y++) {
            g.drawImage(shade, 0, y, 20);
        }
    }

    /**
     * Wraps by character count, not by pixel width. 25 characters at 10 per line give lines of 10,
     * 10 and 5, each placed one font height lower. Empty text draws nothing.
     */
    public static void drawText(Graphics g, String text, int x, int y, int charsPerLine) {
        int lineHeight = g.getFont().getHeight();
        for (int i = 0; i < text.length(); i += charsPerLine) {
            g.drawString(text.substring(i, Math.min(i + charsPerLine, text.length())), x, y, 20);
            y += lineHeight;
        }
    }

    public static void drawNumber(Graphics g, int value, int x, int y, int w, int h, Image digits) {
        String text = String.valueOf(value);
        for (int i = 0; i < text.length(); i++) {
            // The digits image holds 0 to 9 left to right, so subtracting '0' gives the column.
            // Callers pass a cell width of a tenth of the image.
            drawFrame(digits, text.charAt(i) - '0', x + i * w, y, w, h, 0, g);
        }
    }

    /**
     * Keypad 2 becomes -1, 8 becomes -2, 4 becomes -3, 6 becomes -4 and 5 becomes -5. Every other
     * code passes through unchanged, so handlers that switch on these negative codes, as
     * MenuScreen does, also answer to the number keys.
     */
    public static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: return -1;
            case Canvas.KEY_NUM4: return -3;
            case Canvas.KEY_NUM5: return -5;
            case Canvas.KEY_NUM6: return -4;
            case Canvas.KEY_NUM8: return -2;
        }
        return keyCode;
    }

    public static int randomInt(int min, int max) {
        // The bounds are inclusive. nextInt() % n lies in -(n-1)..n-1, and abs folds it to 0..n-1.
        // With min 0 and max 5, n is 6 and the result is 0..5.
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /**
     * Each separator ends a part, and the tail after the last separator is always added. "a,,b"
     * gives {"a", "", "b"}, text with no separator gives a single element, and a trailing
     * separator gives a trailing empty string.
     */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int bytesToInt(byte[] b) {
        // Big-endian from the first four bytes. Masking each byte with 0xff stops sign extension,
        // so {0, 0, 1, 2} gives 258.
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    // the battle's frames read player's time: it is never null once set, and the old one closes only once replaced
    public static void playMusic(String id) {
        // Stops the current tune first so that the two tunes do not overlap while the next one is
        // prepared.
        stopMusic();
        try {
            InputStream in = id.getClass().getResourceAsStream("/SFX/" + id + ".mid");
            Player next = Manager.createPlayer(in, "audio/midi");
            // If creating or preparing the new player throws, player still refers to the old, now
            // stopped, one.
            next.realize();
            next.prefetch();
            Player old = player;
            player = next;
            if (old != null) {
                old.close();
            }
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops without closing, so the same player can be started again later, as the menu's resume
     * does.
     */
    public static void stopMusic() {
        pause();
    }

    /**
     * VolumeControl takes 0 to 100. If there is no player or the player has no such control,
     * nothing happens.
     */
    public static void setVolume(int level) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    public static void pause() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The level applies only to the current player. playMusic does not set a volume on the player
     * it creates.
     */
    public static void setSoundEnabled(boolean on) {
        soundOn = on;
        setVolume(on ? 50 : 0);
    }

    public static boolean getSoundSetting() {
        return soundOn;
    }

    // saved: mapId, paidCount, then the 12 stone-soul cards
    public static void saveData() {
        try {
            // Layout: byte 0 is mapId, byte 1 is paidCount, and the cardVisible bytes follow from
            // index 2. Both ints are cut to one byte.
            byte[] data = new byte[2 + CardScreen.cardVisible.length];
            data[0] = (byte) GameScene.mapId;
            data[1] = (byte) paidCount;
            System.arraycopy(CardScreen.cardVisible, 0, data, 2, CardScreen.cardVisible.length);
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
            // The first save adds record 1 and later saves overwrite it, so the store keeps a
            // single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadData() {
        try {
            // Opening with create set to true means a first run finds an empty store and keeps the
            // defaults.
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                GameScene.mapId = data[0];
                paidCount = data[1];
                System.arraycopy(data, 2, CardScreen.cardVisible, 0, CardScreen.cardVisible.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean sendSms(String number, String text) {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            connection.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
