import static junit.framework.Assert.*;

import javax.microedition.media.Player;

import org.junit.runner.RunWith;

/** A level's flow: story, loading, the purchase gate, intro, pause menu, cards, clear, ending, game over. */
@RunWith(EmulatorRunner.class)
public class LevelTest extends Play {

    public void testNewGameClearsCardsTellsTheStoryAndLoadsLevelOne() throws Exception {
        // Card 5 is marked visible so the test can show that a new game clears it. A mapId of 0
        // leaves no saved level, so the menu opens on item 0, where FIRE starts a new game.
        CardScreen.cardVisible[5] = 1;
        GameScene.mapId = 0;
        menu();
        key(FIRE);
        frames(10);
        assertEquals(0, CardScreen.cardVisible[5]);
        assertEquals(10, GameScene.state);
        frames(200);
        assertEquals("the story reveals its lines", 4, getInt(GameCanvas.screen, "lineIndex"));
        // Leaving the story sets mapId to 1 at once; the level then needs up to 100 frames to
        // reach state 2.
        key(SOFT_RIGHT);
        assertEquals(1, GameScene.mapId);
        assertTrue(framesUntilState(2, 100));
        assertNotNull(get(GameCanvas.screen, "tipImage"));
    }

    public void testUnpaidPurchaseStaysOutOfTheLevel() throws Exception {
        forgetPurchase();
        setPaid(false);
        level(1);
        key(FIRE);
        assertEquals(999, GameScene.state);
        key(SOFT_LEFT);
        // The send is awaited with a sleep, not frames, as in the paid test; afterwards one frame
        // runs and the gate must still be up.
        Thread.sleep(300);
        frames(1);
        assertEquals(999, GameScene.state);
        assertFalse(PaymentManager.isSaved(GameScene.SMS_SAVE_KEY));
        key(SOFT_RIGHT);
        assertTrue(GameCanvas.screen instanceof MainMenuScreen);
    }

    public void testPaidPurchaseIsSavedAndOpensEveryLevel() throws Exception {
        forgetPurchase();
        setPaid(true);
        level(1);
        key(FIRE);
        assertEquals("nothing saved: the page", 999, GameScene.state);
        key(SOFT_LEFT);
        // Polls for up to 50 × 20 ms = 1 s without running frames, so only the send itself can
        // move the state to 3.
        for (int i = 0; i < 50 && GameScene.state != 3; i++) {
            Thread.sleep(20);
        }
        // Unpaid again before entering level 2, so getting straight in at state 3 can only come
        // from the saved record.
        setPaid(false);
        assertEquals(3, GameScene.state);
        assertTrue(PaymentManager.isSaved(GameScene.SMS_SAVE_KEY));
        level(2);
        key(FIRE);
        assertEquals("saved: straight in", 3, GameScene.state);
    }

    public void testLevelOneIntroShowsACardThenGoesOnWithTheScript() throws Exception {
        // battle(2) saves the purchase, so FIRE in level 1 skips the gate.
        battle(2);
        GameScene scene = level(1);
        key(FIRE);
        assertTrue(framesUntilState(6, 300));
        assertTrue("hero 2 speaks first", scene.fighters[2].isShowingMessages());
        assertTrue(hurryUntilState(5, 100));
        CardScreen card = (CardScreen) get(scene, "cardScreen");
        assertTrue(card.selected);
        key(SOFT_RIGHT);
        frames(1);
        assertEquals("back to the grid first", 5, GameScene.state);
        // The first SOFT_RIGHT only closes the card; the second leaves the grid for state 8.
        key(SOFT_RIGHT);
        assertEquals(8, GameScene.state);
        assertTrue(hurryUntilState(9, 300));
        assertEquals(Player.STARTED, BaseCanvas.player.getState());
    }

    public void testPauseMenuResumesShowsHelpAndQuits() throws Exception {
        battle(2);
        key(SOFT_RIGHT);
        frames(2);
        assertEquals(15, GameScene.state);
        key(FIRE);
        frames(1);
        assertEquals("resume", 9, GameScene.state);

        // Reopens the pause menu; DOWN moves to its second item, which opens help (screenState
        // 11).
        key(SOFT_RIGHT);
        key(DOWN);
        key(FIRE);
        MenuScreen menu = (MenuScreen) get(GameScene.class, "pauseMenu");
        assertEquals(11, menu.screenState);
        frames(1);
        key(SOFT_RIGHT);
        frames(1);
        assertEquals("back from help", 10, menu.screenState);
        assertEquals(15, GameScene.state);

        // Quitting clears the MIDlet instance, and later tests read its canvas, so it is put back
        // afterwards.
        Object midlet = get(MMORPGMidlet.class, "instance");
        key(DOWN);
        key(FIRE);
        frames(1);
        assertNull("quit ends the MIDlet", get(MMORPGMidlet.class, "instance"));
        set(MMORPGMidlet.class, "instance", midlet);
    }

    public void testLosingFocusPausesTheBattle() throws Exception {
        battle(2);
        GameCanvas canvas = (GameCanvas) get(get(MMORPGMidlet.class, "instance"), "canvas");
        canvas.hideNotify();
        assertEquals(15, GameScene.state);
        assertEquals(Player.PREFETCHED, BaseCanvas.player.getState());
        // showNotify alone does not resume; only FIRE returns to state 9 and restarts the music.
        canvas.showNotify();
        frames(1);
        assertEquals(15, GameScene.state);
        key(FIRE);
        frames(1);
        assertEquals(9, GameScene.state);
        assertEquals(Player.STARTED, BaseCanvas.player.getState());
    }

    public void testCheatInThePauseMenuClearsTheLevel() throws Exception {
        battle(2);
        key(SOFT_RIGHT);
        // Alternating '*' and '#' six times in the pause menu clears level 2 and advances mapId to
        // 3.
        keys(new int[] { '*', '#', '*', '#', '*', '#' });
        assertEquals(11, GameScene.state);
        assertEquals(3, GameScene.mapId);
    }

    public void testCardsInBattleOpenAndClose() throws Exception {
        battle(2);
        key(SOFT_LEFT);
        assertEquals(17, GameScene.state);
        frames(1);
        key(SOFT_RIGHT);
        assertEquals(9, GameScene.state);
    }

    public void testUnlockedCardShowsThenBackToBattle() throws Exception {
        // A fresh 12-slot array, so card 4 is newly unlocked.
        CardScreen.cardVisible = new byte[12];
        GameScene scene = battle(2);
        scene.unlockCard(4);
        assertEquals(13, GameScene.state);
        assertEquals(1, CardScreen.cardVisible[4]);
        frames(25);
        assertEquals(13, GameScene.state);
        key(FIRE);
        assertEquals(9, GameScene.state);
    }

    public void testFirstCardOfLevelOnePlaysItsDialogue() throws Exception {
        CardScreen.cardVisible = new byte[12];
        GameScene scene = battle(1);
        scene.unlockCard(3);
        frames(20);
        assertEquals(16, GameScene.state);
        assertTrue(scene.fighters[getInt(scene, "activeFighter")].isShowingMessages());
        assertTrue(hurryUntilState(9, 300));
    }

    public void testBossDeathClearsTheLevelSavesAndLoadsTheNext() throws Exception {
        killBoss(battle(1), 20, 77);
        assertEquals(11, GameScene.state);
        assertEquals(2, GameScene.mapId);
        // mapId is zeroed so that reading the save back can only restore 2 if clearing saved it.
        GameScene.mapId = 0;
        restart();
        assertEquals("saved", 2, GameScene.mapId);
        assertTrue(framesUntilState(2, 800));
        assertEquals(2, GameScene.mapId);
    }

    public void testLastBossEndsTheStoryAndReturnsToTheMenu() throws Exception {
        GameScene scene = battle(5);
        killBoss(scene, 18, 69);
        assertEquals(14, GameScene.state);
        for (int i = 0; i < 2000 && GameCanvas.screen == scene; i++) {
            frames(1);
        }
        assertTrue(GameCanvas.screen instanceof MainMenuScreen);
    }

    public void testHeroDeathIsGameOver() throws Exception {
        GameScene scene = battle(2);
        // Damage far beyond any health kills hero 1; the scene reaches state 12 on the next frame
        // and the main menu within 70 frames.
        scene.fighters[1].takeDamage(100000);
        frames(1);
        assertEquals(12, GameScene.state);
        frames(70);
        assertTrue(GameCanvas.screen instanceof MainMenuScreen);
    }
}
