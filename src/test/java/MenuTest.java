/*
 * Walks MainMenuScreen's seven items from a menu started by Play.menu(), which runs 170 frames
 * until the menu takes keys. Tests navigate with keys, then check MainMenuScreen.scene (7 for the
 * item list, 8 help, 9 card gallery, 10 about) along with private fields and the sound setting.
 * Tests that change static state (the saved level, card visibility, the MIDlet instance) set it up
 * first or restore it.
 */
import static junit.framework.Assert.*;

import javax.microedition.media.Player;

import org.junit.runner.RunWith;

/** The main menu's jobs: start, the seven items, help, settings, card gallery, about, exit, continue. */
@RunWith(EmulatorRunner.class)
public class MenuTest extends Play {

    /**
     * mapId 0 means no saved level, so the cursor starts at item 0 and index RIGHT presses reach
     * item index.
     */
    private static MainMenuScreen menuAt(int index) throws Exception {
        GameScene.mapId = 0;
        MainMenuScreen menu = menu();
        for (int i = 0; i < index; i++) {
            key(RIGHT);
        }
        return menu;
    }

    public void testStartShowsMenuWithMusic() throws Exception {
        MainMenuScreen menu = menuAt(0);
        assertEquals(2, getInt(MainMenuScreen.class, "state"));
        assertEquals(Player.STARTED, ((Player) get(menu, "music")).getState());
        assertEquals(0, getInt(menu, "menuIndex"));
    }

    public void testLeftAndRightCycleTheSevenItems() throws Exception {
        MainMenuScreen menu = menuAt(0);
        // LEFT from 0 wraps to 6; two RIGHTs from 6 wrap to 0 and then 1.
        key(LEFT);
        assertEquals(6, getInt(menu, "menuIndex"));
        key(RIGHT);
        key(RIGHT);
        assertEquals(1, getInt(menu, "menuIndex"));
        // Code 54 is the character '6', the phone key that acts as RIGHT.
        key(54);
        assertEquals("phone key 6 is RIGHT", 2, getInt(menu, "menuIndex"));
    }

    public void testHelpScrollsAndGoesBack() throws Exception {
        MainMenuScreen menu = menuAt(2);
        key(FIRE);
        assertEquals(8, MainMenuScreen.scene);
        frames(15);
        HelpScreen help = (HelpScreen) get(menu, "helpScreen");
        key(DOWN);
        key(DOWN);
        // Each DOWN moves scrollTop by one and each UP moves it back by one.
        assertEquals(2, getInt(help, "scrollTop"));
        key(UP);
        assertEquals(1, getInt(help, "scrollTop"));
        key(SOFT_RIGHT);
        assertEquals(7, MainMenuScreen.scene);
    }

    public void testSettingsTurnSoundOffAndOn() throws Exception {
        menuAt(3);
        // FIRE on Settings leaves sound off; RIGHT moves to the other choice, where FIRE turns it
        // on.
        key(FIRE);
        assertFalse(BaseCanvas.getSoundSetting());
        key(RIGHT);
        key(FIRE);
        assertTrue(BaseCanvas.getSoundSetting());
    }

    public void testCardGalleryShowsOnlyUnlockedCards() throws Exception {
        CardScreen.cardVisible = new byte[12];
        // Only card 3 is unlocked.
        CardScreen.cardVisible[3] = 1;
        MainMenuScreen menu = menuAt(4);
        key(FIRE);
        assertEquals(9, MainMenuScreen.scene);
        frames(15);
        // The gallery is held in the field named musicScreen.
        CardScreen cards = (CardScreen) get(menu, "musicScreen");
        key(FIRE);
        assertEquals("a locked card does not open", 0, cards.getTurns());
        // Three RIGHTs move from slot 0 to the unlocked slot 3.
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        assertEquals(1, cards.getTurns());
        assertTrue(cards.selected);
        frames(1);
        CardSlot[] slots = (CardSlot[]) get(cards, "slots");
        assertNotNull(slots[3].getImage());
        assertNull(slots[0].getImage());
        // The first SOFT_RIGHT closes the open card but stays in the gallery; the second returns
        // to the list.
        key(SOFT_RIGHT);
        assertFalse(cards.selected);
        assertEquals(9, MainMenuScreen.scene);
        key(SOFT_RIGHT);
        assertEquals(7, MainMenuScreen.scene);
    }

    public void testAboutAndBack() throws Exception {
        menuAt(5);
        key(FIRE);
        assertEquals(10, MainMenuScreen.scene);
        frames(15);
        key(SOFT_RIGHT);
        assertEquals(7, MainMenuScreen.scene);
    }

    public void testExitFadesOutAndEndsTheMidlet() throws Exception {
        Object midlet = get(MMORPGMidlet.class, "instance");
        menuAt(6);
        key(FIRE);
        // Allows up to 30 frames for the exit to clear the MIDlet instance.
        for (int i = 0; i < 30 && get(MMORPGMidlet.class, "instance") != null; i++) {
            frames(1);
        }
        assertNull(get(MMORPGMidlet.class, "instance"));
        set(MMORPGMidlet.class, "instance", midlet);
    }

    public void testContinueOffersTheSavedLevelAfterARestart() throws Exception {
        GameScene.mapId = 3;
        // The saved level is 3; mapId is zeroed so that restart() must read 3 back.
        BaseCanvas.saveData();
        GameScene.mapId = 0;
        restart();
        assertEquals(3, GameScene.mapId);
        MainMenuScreen menu = menu();
        // With a saved level the cursor opens on item 1, Continue.
        assertEquals(1, getInt(menu, "menuIndex"));
        key(FIRE);
        frames(10);
        assertTrue(GameCanvas.screen instanceof GameScene);
        assertEquals("the menu's music is let go", Player.CLOSED, ((Player) get(menu, "music")).getState());
        assertTrue(framesUntilState(2, 100));
        assertEquals(3, GameScene.mapId);
    }
}
