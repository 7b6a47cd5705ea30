/*
 * Shows a one-step purchase page and sends the purchase SMS on a worker thread through
 * BaseCanvas.sendSms. sendRequest stores the number and text and shows the confirm page. Key -6,
 * or a wait of 0, starts the send, and keys are ignored while it runs. Success appends a record
 * under GameScene.SMS_SAVE_KEY, which isSaved later finds, and sets GameScene.state to 3; failure
 * shows a retry page.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// the purchase page in front of each level: one SMS opens the full game
public final class PaymentManager implements Runnable
{
    // 1: the page waits for the player to confirm before it sends; 0: it sends at once
    public static int requestMode = 1;

    private static final int CONFIRM = 0;
    private static final int SENDING = 1;
    private static final int FAILED = 2;

    private static PaymentManager instance;
    private String number;
    private String text;
    private int pageState;

    public static PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    /**
     * Opening without create throws when the store does not exist, and that case returns false.
     */
    public static boolean isSaved(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, false);
            boolean saved = store.getNumRecords() > 0;
            store.closeRecordStore();
            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    private static void save(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, true);
            // Each success appends another one-byte record; isSaved only checks that the count is
            // above zero.
            store.addRecord(new byte[] { 1 }, 0, 1);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void sendRequest(String number, String text, int wait) {
        this.number = number;
        this.text = text;
        this.pageState = CONFIRM;
        // Any wait other than 0 leaves the page on CONFIRM until key -6 is pressed.
        if (wait == 0) {
            send();
        }
    }

    private void send() {
        // This is set before the thread starts, so keyPressed already ignores keys and paint shows
        // the waiting text.
        this.pageState = SENDING;
        new Thread(this).start();
    }

    public final void run() {
        if (BaseCanvas.sendSms(this.number, this.text)) {
            save(GameScene.SMS_SAVE_KEY);
            GameScene.state = 3;
        } else {
            this.pageState = FAILED;
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.pageState == SENDING) {
            return;
        }
        if (keyCode == -6) {
            send();
        } else if (keyCode == -7) {
            BaseCanvas.stopMusic();
            GameCanvas.screen = new MainMenuScreen(11);
        }
    }

    public final void paint(Graphics g, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        switch (this.pageState) {
            case CONFIRM:
                BaseCanvas.drawText(g, "开启完整游戏：发送一条短信即可进入全部关卡。是否发送？", 8, 50, 13);
                g.drawString("发送", 10, height - 30, 0);
                g.drawString("返回", width - 35, height - 30, 0);
                break;
            case SENDING:
                BaseCanvas.drawText(g, "正在发送信息，请稍等。", 8, 50, 13);
                break;
            // The failed page takes the same keys as the confirm page, so key -6 runs send again.
            case FAILED:
                BaseCanvas.drawText(g, "发送失败，购买未完成。是否重试？", 8, 50, 13);
                g.drawString("重试", 10, height - 30, 0);
                g.drawString("返回", width - 35, height - 30, 0);
                break;
        }
    }
}
