/*
 * Plays level 2 battles and drives them by keys and frames. Reflection helpers read and set
 * private fields such as energy. onBeat opens each beat slot before its key so the press counts as
 * on the beat. The checks cover how beats follow the music, how the combo counter (chapter) rises
 * and falls, spawning and walking monsters, damage arithmetic, lane changes and specials that need
 * cards and energy, fire, traps and every treasure item.
 */
import static junit.framework.Assert.*;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.runner.RunWith;

/** The battle: beats, commands, combo, monsters, traps and treasures. */
@RunWith(EmulatorRunner.class)
public class BattleTest extends Play {
    /**
     * The two command keys that the commands below are built from.
     */
    private static final int ONE = RIGHT, TWO = LEFT;

    private static void onBeat(int[] command) {
        for (int i = 0; i < command.length; i++) {
            // Sets the slot's flag before the key, standing in for the beat halo that Effect would
            // otherwise clear after 10 ticks.
            GameScene.eventTriggered[i] = true;
            key(command[i]);
        }
    }

    private static Monster monsterAhead(GameScene scene, int slot, int code, int distance) throws Exception {
        // Clones the template in the given slot for a map code and places it the given distance
        // ahead of fighters[2], the hero that these tests treat as the front one.
        Monster monster = new Monster(((Monster[]) get(scene, "monsterTemplates"))[slot], code);
        monster.placeAt(scene.fighters[2].offsetX + distance);
        scene.monsters.addElement(monster);
        return monster;
    }

    public void testBeatsFollowTheMusicAndFade() throws Exception {
        GameScene scene = battle(2);
        Vector halos = (Vector) get(scene, "sprites");
        long start = System.currentTimeMillis();
        // Polls for up to 5 seconds of real time, because beats follow the player's media time
        // rather than the frame count.
        while (!GameScene.eventTriggered[0] && System.currentTimeMillis() - start < 5000) {
            frames(1);
            Thread.sleep(20);
        }
        assertTrue(GameScene.eventTriggered[0]);
        assertTrue(BaseCanvas.player.getMediaTime() >= 1789100L);
        assertEquals(1, GameScene.musicIndex);
        int shown = halos.size();
        // Ten frames match the halo's lifetime, so by then the flag is cleared and the halo is
        // gone.
        frames(10);
        assertFalse("a beat counts only while its halo shows", GameScene.eventTriggered[0]);
        assertTrue(halos.size() < shown);
    }

    public void testMusicStoppedAndRestartedAsALevelClearsKeepsTheBeats() throws Exception {
        battle(2);
        Player first = BaseCanvas.player;
        int beat = GameScene.musicIndex;
        // The beat counter must continue from where it was across the new player, rather than
        // starting again.
        BaseCanvas.stopMusic();
        frames(1);
        BaseCanvas.playMusic("3");
        assertNotSame(first, BaseCanvas.player);
        long start = System.currentTimeMillis();
        while (GameScene.musicIndex == beat && System.currentTimeMillis() - start < 5000) {
            frames(1);
            Thread.sleep(20);
        }
        assertEquals(beat + 1, GameScene.musicIndex);
    }

    public void testOnBeatPressesRaiseTheComboAndMissesOrIdlingDropIt() throws Exception {
        GameScene scene = battle(2);
        // Three on-beat presses give combo 3. One press with the slot closed drops it to 2, two
        // more on-beat presses raise it to 4, and 170 idle frames bring it to 0.
        onBeat(new int[] { ONE, ONE, TWO });
        assertEquals(3, scene.chapter);
        GameScene.eventTriggered[0] = false;
        key(ONE);
        frames(3);
        assertEquals("off the beat", 2, scene.chapter);
        onBeat(new int[] { ONE, TWO });
        assertEquals(4, scene.chapter);
        frames(170);
        assertEquals("idling", 0, scene.chapter);
    }

    public void testMarchScrollsTheMapAndSpawnsItsMonsters() throws Exception {
        GameScene scene = battle(2);
        // Up to four marches of 60 frames each, stopping at the first spawn.
        for (int i = 0; i < 4 && scene.monsters.size() == 0; i++) {
            onBeat(new int[] { ONE, ONE, ONE });
            frames(60);
        }
        assertTrue(scene.offsetX > 0);
        assertTrue(scene.mapOffset >= 80);
        Monster first = scene.getMonster(0);
        // Code 17 gives type 5 by Monster's (id-1)/4+1.
        assertEquals("code 17 of level 2", 5, first.type);
        assertTrue(first.offsetX <= BaseCanvas.screenWidth + scene.offsetX);
    }

    public void testAttackHurtsKillsAndDropsATreasure() throws Exception {
        GameScene scene = battle(2);
        Monster monster = monsterAhead(scene, 4, 13, 25);
        int life = monster.life;
        onBeat(new int[] { ONE, ONE, TWO });
        frames(20);
        assertTrue(monster.life < life);
        // Attacks for up to 40 rounds until the monster is gone. Its treasure then takes the first
        // place in the list.
        for (int i = 0; i < 40 && scene.monsters.contains(monster); i++) {
            onBeat(new int[] { ONE, ONE, TWO });
            frames(20);
        }
        assertFalse(scene.monsters.contains(monster));
        assertEquals("a treasure", 8, scene.getMonster(0).type);
    }

    public void testMonsterWalksToTheHeroesAndHitsTheFrontOne() throws Exception {
        GameScene scene = battle(2);
        // Type 13 placed 120 pixels ahead walks about 90 ticks to reach 30 pixels, then strikes
        // every 40 ticks, so 200 frames include hits.
        Monster monster = monsterAhead(scene, 13, 49, 120);
        int x = monster.offsetX;
        int hp = scene.fighters[2].hp;
        frames(200);
        assertTrue(monster.offsetX < x);
        assertTrue(scene.fighters[2].hp < hp);
        // Only the front hero is targeted, so fighters[0] keeps its full 200.
        assertEquals(scene.fighters[0].hp, 200);
    }

    public void testHitsCompareTheNamedPartOfEachSprite() throws Exception {
        GameScene scene = battle(2);
        Role hero = scene.fighters[2];
        Monster monster = monsterAhead(scene, 13, 49, 75);
        monster.offsetY = hero.offsetY;
        assertFalse("the weapon does not reach the body", hero.collidesAt(monster, 0, 1, 1));
        assertTrue("but meets the monster's reach", hero.collidesAt(monster, 1, 1, 1));
    }

    public void testHeroLooksForTheNearestMonsterPastATreasure() throws Exception {
        GameScene scene = battle(2);
        monsterAhead(scene, 13, 49, 200);
        Monster treasure = new Monster(32, scene);
        treasure.placeAt(scene.fighters[2].offsetX + 100);
        scene.monsters.addElement(treasure);
        scene.fighters[2].setState(11);
        frames(1);
        assertEquals(11, scene.fighters[2].getState());
    }

    public void testDamageRoundsDefenceAndDefendHalvesIt() throws Exception {
        GameScene scene = battle(2);
        scene.fighters[0].takeDamage(15);
        assertEquals("15 less 3/10 of it, 4.5 rounds to 5", 200 - 10, scene.fighters[0].hp);
        scene.fighters[2].takeDamage(20);
        assertEquals(350 - 12, scene.fighters[2].hp);
        onBeat(new int[] { ONE, TWO, ONE });
        scene.fighters[2].takeDamage(20);
        assertEquals("defending", 350 - 12 - 6, scene.fighters[2].hp);
        Monster monster = monsterAhead(scene, 13, 49, 200);
        int life = monster.life;
        // A hit of 1 against defense 2 still costs one point, and 20 costs 18.
        monster.takeDamage(1);
        assertEquals("at least one point", life - 1, monster.life);
        monster.takeDamage(20);
        assertEquals("less its defence", life - 1 - (20 - 2), monster.life);
    }

    public void testFormationsNeedTheirCard() throws Exception {
        // Fresh cards with none shown, so each unlock here is set by the test itself.
        CardScreen.cardVisible = new byte[12];
        GameScene scene = battle(2);
        onBeat(new int[] { TWO, TWO, TWO });
        // Without card 5 the command leaves lane 2. Card 5 moves to lane 0, and card 4 with TWO
        // ONE TWO moves to lane 1.
        assertEquals(2, scene.lane);
        CardScreen.cardVisible[5] = 1;
        onBeat(new int[] { TWO, TWO, TWO });
        assertEquals(0, scene.lane);
        CardScreen.cardVisible[4] = 1;
        onBeat(new int[] { TWO, ONE, TWO });
        assertEquals(1, scene.lane);
    }

    public void testSpecialsNeedTheirCardAndEnergy() throws Exception {
        CardScreen.cardVisible = new byte[12];
        GameScene scene = battle(2);
        onBeat(new int[] { TWO, TWO, ONE });
        // Without card 8 the special costs nothing. With it, the hero enters state 9 and energy
        // falls by 12 to 8, too little for the same special straight after.
        assertEquals("no card", 20, getInt(scene, "energy"));
        CardScreen.cardVisible[8] = 1;
        onBeat(new int[] { TWO, TWO, ONE });
        assertEquals(9, scene.fighters[2].getState());
        assertEquals(20 - 12, getInt(scene, "energy"));
        frames(30);
        onBeat(new int[] { TWO, TWO, ONE });
        assertTrue("气力不够！", scene.fighters[0].isShowingMessages());
    }

    public void testFireOfHeroOneBurnsTheMonstersAhead() throws Exception {
        CardScreen.cardVisible = new byte[12];
        CardScreen.cardVisible[5] = 1;
        CardScreen.cardVisible[6] = 1;
        GameScene scene = battle(2);
        // Card 5's formation comes first, then hero one's fire, which card 6 allows.
        onBeat(new int[] { TWO, TWO, TWO });
        frames(100);
        Monster monster = monsterAhead(scene, 13, 49, 200);
        int life = monster.life;
        onBeat(new int[] { TWO, TWO, ONE });
        frames(36);
        assertEquals(1, scene.trails.size());
        frames(10);
        // Fire deals 40, less the monster's defense of 2, once.
        assertEquals(life - (40 - 2), monster.life);
    }

    public void testTrapHurtsTheHeroWhoTouchesIt() throws Exception {
        GameScene scene = battle(2);
        // A trap 20 pixels ahead of the front hero. Marching walks the hero onto it; the Bullet
        // deals 20 and the hero loses 12.
        Bullet trap = new Bullet(7, scene, scene.fighters[2].offsetX + 20, 225, 0);
        scene.bullets.addElement(trap);
        int hp = scene.fighters[2].hp;
        onBeat(new int[] { ONE, ONE, ONE });
        frames(30);
        assertFalse(scene.bullets.contains(trap));
        assertEquals(hp - (20 - 8), scene.fighters[2].hp);
    }

    public void testTreasuresApplyTheirItem() throws Exception {
        CardScreen.cardVisible = new byte[12];
        GameScene scene = battle(2);
        Role hero = scene.fighters[2];
        hero.takeDamage(100);
        set(scene, "energy", new Integer(0));
        // Energy expected after each item: 5 from item 0, 15 after item 1's 10, and unchanged
        // after that.
        int[] energy = { 5, 15, 15, 15, 15, 15 };
        for (int item = 0; item < 6; item++) {
            Monster treasure = new Monster(32, scene);
            set(treasure, "item", new Integer(item));
            treasure.placeAt(hero.offsetX + 20);
            scene.monsters.addElement(treasure);
            int hp = hero.hp;
            frames(1);
            assertFalse(scene.monsters.contains(treasure));
            assertEquals(energy[item], getInt(scene, "energy"));
            assertEquals(item == 4 ? hp + 50 : hp, hero.hp);
        }
        // Starting values of 5 attack and 4 defense, raised by items 2 and 3.
        assertEquals(5 + 20, getInt(hero, "minAttack"));
        assertEquals(4 + 10, getInt(hero, "defense"));
        // Item 5 unlocks card 3, the first hidden card from index 3.
        assertEquals(1, CardScreen.cardVisible[3]);
        assertEquals(13, GameScene.state);
    }
}
