/*
 * Runs one playable map of a rhythm-driven side-scrolling battle, and also the intro and ending
 * text crawls, as a state machine keyed on the static state field. The canvas loop calls update
 * and draw each tick and handleKey on input. While loading, update calls loadStage once per tick
 * until 32 steps are done, reading the event script, the map column arrays, images and monster
 * templates. During play, updateWorld spawns monsters and scenery from the map arrays and
 * checkBeat compares the music's media time against musicTimes to raise beat flags. handleDigit
 * reads those flags to score three-key combos, which drive fighter actions, formation changes and
 * energy-costing skills. Payment and card screens are separate states that return to play.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable is used only for the billing attempt in run, which handleKey starts on a new thread so
 * that sending a message does not block the key handler.
 */
public final class GameScene extends BaseCanvas implements Runnable
{
  /**
   * Key that handleKey passes to PaymentManager.isSaved in state 2; if it is stored, the map
   * starts at once instead of going through the payment request.
   */
  public static String SMS_SAVE_KEY = "sms_save";
  /**
   * Static so that the static showPauseMenu can reach it; it is built only when loading finishes
   * in state 1 and is set to null by clearAssets, so showPauseMenu must not run before loading
   * ends or after clearAssets.
   */
  private static MenuScreen pauseMenu;
  public static String AGAIN_SAVE_KEY = "again_save";
  private Image bgImage;
  private Image clearBg;
  private Image clearText;
  public Image fireImage;
  public Image num5Image;
  private Image tipImage;
  public Image[] monsterImages;
  private Monster[] monsterTemplates;
  public int scrollX;
  /**
   * Pixel width of the title-crawl line revealed so far; drawScene also uses it as the
   * background's y offset, and reset zeroes it.
   */
  private int revealX;
  private Image[] laneImages;
  /**
   * Beat times in microseconds, the unit returned by Player.getMediaTime, in ascending order;
   * checkBeat consumes one entry per beat, and the last value appears twice.
   */
  private long[] musicTimes = {
    1839100L, 2207900L, 2633100L, 3406000L, 3777700L, 4206900L, 5083300L, 5266900L, 5651700L, 6700900L, 
    7092100L, 7503800L, 8330900L, 8720700L, 9117500L, 10034900L, 10408000L, 10843100L, 11703400L, 11888000L, 
    12284900L, 13319000L, 13739700L, 14156200L, 15000700L, 15376700L, 15841500L, 16621300L, 17043200L, 17448400L, 
    18311800L, 18493400L, 18921100L, 19925500L, 20344400L, 20766400L, 21613900L, 22035900L, 22435800L, 23264900L, 
    23674500L, 24098300L, 24910600L, 25127600L, 25576600L, 26593000L, 27024900L, 27454400L, 28296100L, 28705300L, 
    29112000L, 29926900L, 30326800L, 30718900L, 31582600L, 31782900L, 32201700L, 33194100L, 33614300L, 34035800L, 
    34881900L, 35278500L, 35719400L, 36498200L, 36944800L, 37344800L, 38186700L, 38374100L, 38817900L, 39894300L, 
    40271300L, 40480600L, 41455100L, 41909700L, 42109700L, 43109000L, 43531300L, 43976600L, 44870900L, 45066500L, 
    45565000L, 46484500L, 46889900L, 47302300L, 48130400L, 48335900L, 48756400L, 49785600L, 50176800L, 50580400L, 
    51438500L, 51657700L, 51850100L, 53114900L, 53513800L, 53939500L, 54827100L, 55251000L, 55646100L, 56486700L, 
    56865900L, 57285600L, 58083400L, 58291100L, 58695100L, 59744000L, 59956500L, 60380300L, 61407600L, 61601000L, 
    62046800L, 63008600L, 63430800L, 63845100L, 64693100L, 64920300L, 65390000L, 66342700L, 66719600L, 67141500L, 
    67998900L, 68436900L, 68627400L, 69637500L, 70061400L, 70452500L, 71353400L, 71551800L, 72073100L, 72938700L, 
    73361600L, 73785500L, 74676300L, 74864500L, 75260600L, 76222000L, 76644900L, 77079900L, 77912400L, 78314300L, 
    78778100L, 79575000L, 79973900L, 80088400L, 80088400L };
  /**
   * Index of the next beat in musicTimes; it is static, so it keeps its value across scene
   * instances until loading finishes or the track restarts.
   */
  public static int musicIndex = 0;
  /**
   * One flag per position in a three-key combo; checkBeat sets flag musicIndex % 3 when that beat
   * arrives, and handleDigit checks the flag that matches the buffer length.
   */
  public static boolean[] eventTriggered = new boolean[3];
  /**
   * Tick counter shared by the clear-banner hold in state 11, which resets it after 50 ticks, and
   * the game-over delay in state 12.
   */
  public static int frameCounter = 0;
  public static int mapId;
  /**
   * Drives both update and draw; 9 is active play, 10 and 14 are the intro and ending crawls, 999
   * hands painting and keys to PaymentManager.
   */
  public static int state;
  private Image formationImage;
  private int stage;
  /**
   * Formation the fighters are in, 0, 1 or 2; changeLane uses it to decide which fighters swap
   * places, and the skill combos pick their effect from it.
   */
  public int lane = 2;
  public int leadIndex;
  /**
   * Per-column scenery codes, one column per 40 pixels; a positive code n draws laneImages[n - 1],
   * and each entry is zeroed once spawned.
   */
  private byte[] bgMap;
  /**
   * Per-column spawn codes that loading stage 1 replaces with the map's own array; 25 spawns a
   * bullet and other positive codes spawn a monster.
   */
  private byte[] runMap = { 
    0, 0, 0, 0, 0, 0, 0, 36, 0, 0, 
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  public int offsetX;
  /**
   * World scroll distance; updateWorld divides it by 40 to find the map column being spawned, and
   * loading stage 1 resets it to 0.
   */
  public int mapOffset;
  private int lineIndex;
  /**
   * Power meter from 0 to 20, shown as a bar 5 pixels per point; skills cost 12, 16 or 20 points.
   */
  private int energy;
  public Image[] itemImages;
  public Image hitImage;
  public Image dialogBorder;
  private int bannerY;
  private int logoX;
  public Image iconOne;
  public Image iconTwo;
  public Image panelImage;
  public Image actImage;
  public Image defImage;
  public Image num1Image;
  public Image num2Image;
  public Image num3Image;
  public Image numFireImage;
  private Image hudTop;
  private Image powerBar;
  private Image numberGauge;
  private Image hpBar;
  private Image addPowImage;
  private Image cardImage;
  /**
   * Set by a press off the beat or by 150 idle ticks; while true, updateWorld lowers the combo
   * count by one every 3 ticks.
   */
  private boolean failed;
  /**
   * Title-crawl page during the intro and ending, but reset to 0 when loading finishes and then
   * used as the combo count, which is drawn on the HUD and raises the music volume.
   */
  public int chapter;
  /**
   * Ticks since the last combo key; at 15 the partial key buffer is cleared, and at 150 it is
   * capped and the combo starts to decay.
   */
  private int idleTicks;
  private boolean waiting;
  private boolean inputLocked;
  public int roadWidth;
  /**
   * Combo keys entered so far, as the characters '1' and '2', never more than three, because
   * handleDigit clears it when the third key arrives.
   */
  private StringBuffer keyBuffer;
  /**
   * The eight three-key sequences; handleDigit picks the action by the index of the match, so
   * reordering this array changes which keys trigger which action.
   */
  private String[] combos;
  private Image buttonUi;
  private int blinkTick;
  public Image[] iconSeq;
  public boolean active;
  public boolean ready;
  private Image titleBg;
  private Image titleBg2;
  private Image titleText;
  public Vector trails;
  private Vector skillSprites;
  public Vector bullets;
  private Vector sprites;
  /**
   * Frame of the formation icon, always inside the three-frame group of the current formation: 0
   * to 2, 3 to 5 or 6 to 8.
   */
  private int iconFrame = 0;
  /**
   * Counts down once per update; set to 20 on a formation change, and while it is above 0
   * drawScene animates the icon instead of drawing its static frame.
   */
  private int iconTimer;
  private Image item6Image;
  
  /**
   * Dialogue entries split on '|'; each entry has the form count@fighter@line1@line2..., which
   * showLines parses.
   */
  private String[] script;
  private int scriptIndex;
  /**
   * Fighter index taken from the current script entry; the dialogue states wait until this fighter
   * stops showing messages before they advance.
   */
  private int activeFighter;
  private int cardTicks = 0;
  
  private CardScreen cardScreen;
  private Image tempImage;
  public Vector monsters = null;
  /**
   * Current formation icon group: 0, 1 or 2, set by the formation combos.
   */
  private int formation = 2;
  /**
   * Keys typed while paused; it is compared whole against a fixed sequence, and any key press
   * during play sets it back to null.
   */
  private StringBuffer cheatBuffer;
  /**
   * Always three fighters once loading steps 3 to 5 have run; many methods index 0 to 2 directly.
   */
  public Role[] fighters = null;
  
  /**
   * Map 0 means no map chosen yet, so the scene opens the intro crawl in state 10; any other map
   * starts at state 0, which begins loading.
   */
  public GameScene()
  {
    this.keyBuffer = new StringBuffer();
    this.combos = new String[8];
    this.combos[0] = "111";
    this.combos[1] = "112";
    this.combos[2] = "121";
    this.combos[3] = "222";
    this.combos[4] = "212";
    this.combos[5] = "211";
    this.combos[6] = "221";
    this.combos[7] = "122";
    this.dialogBorder = loadImage("dailogBorder");
    this.trails = new Vector();
    this.skillSprites = new Vector();
    this.monsters = new Vector();
    // The crawl starts at page 1, with scrollX at 179 so it is already past the 175 cap and the
    // logo holds still from the first tick.
    if (mapId == 0)
    {
      this.chapter = 1;
      this.lineIndex = 0;
      this.titleBg = loadImage("startBg");
      this.titleBg2 = loadImage("startBg2");
      this.titleText = loadImage("startText" + this.chapter);
      this.scrollX = 179;
      this.logoX = 30;
      state = 10;
      playMusic("2");
      // Volume follows the global sound setting: 50 when sound is on, otherwise muted.
      if (soundOn == true)
      {
        setVolume(50);
        return;
      }
      setVolume(0);
      return;
    }
    state = 0;
  }
  
  /**
   * Reads a resource laid out as one length byte followed by that many bytes; any exception is
   * printed and null is returned.
   */
  private byte[] loadBytes(String name)
  {
    try
    {
      DataInputStream input = new DataInputStream(getClass().getResourceAsStream(name + ".txt"));
      // readByte is signed, so lengths from 0 to 127 work; a higher first byte reads as negative,
      // the array creation throws, and the method returns null.
      byte[] data = new byte[input.readByte()];
      for (int i = 0; i < data.length; i++) {
        data[i] = input.readByte();
      }
      input.close();
      return data;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Performs exactly one loading step, chosen by stage, and then advances stage, so the progress
   * bar in state 1 moves once per tick; step numbers with no case still advance.
   */
  private void loadStage()
  {
    switch (this.stage)
    {
    case 0: 
      this.formationImage = loadImage("formation");
      this.sprites = new Vector();
      this.bullets = new Vector();
      this.fireImage = loadImage("fire");
      // The lead starts at the starting formation; updateFighters later moves it to whichever
      // fighter is furthest ahead.
      this.leadIndex = this.lane;
      break;
    case 1: 
      try
      {
        // Event file layout: four bytes decoded by bytesToInt as the text length, then that many
        // UTF-8 bytes.
        DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/event/event_" + mapId + ".txt"));
        byte[] lengthBytes = new byte[4];
        input.read(lengthBytes);
        byte[] text = new byte[bytesToInt(lengthBytes)];
        input.read(text);
        this.script = split(new String(text, "UTF-8"),"|");
  
        input.close();
        // Both map arrays are indexed by 40-pixel column; if either load fails the field is null,
        // and updateWorld dereferences both.
        this.bgMap = loadBytes("/mapArray/mapBg_" + mapId);
        this.runMap = loadBytes("/mapArray/mapRun_" + mapId);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      this.offsetX = 0;
      this.mapOffset = 0;
      break;
    case 2: 
      // Scenery image slots are sparse and differ per map; a bgMap code n needs laneImages[n - 1]
      // to be filled for that map.
      switch (mapId)
      {
      case 1: 
        this.laneImages = new Image[4];
        this.laneImages[0] = loadPackedImage("image", 2);
        this.laneImages[1] = loadPackedImage("image", 3);
        this.laneImages[3] = loadPackedImage("image", 4);
        break;
      case 2: 
        this.laneImages = new Image[5];
        this.laneImages[1] = loadPackedImage("image", 5);
        this.laneImages[2] = loadPackedImage("image", 6);
        this.laneImages[3] = loadPackedImage("image", 3);
        this.laneImages[4] = loadPackedImage("image", 13);
        break;
      case 3: 
        this.laneImages = new Image[6];
        this.laneImages[0] = loadPackedImage("image", 10);
        this.laneImages[3] = loadPackedImage("image", 7);
        this.laneImages[5] = loadPackedImage("image", 9);
        break;
      case 4: 
        this.laneImages = new Image[2];
        this.laneImages[1] = loadPackedImage("image", 11);
        break;
      case 5: 
        this.laneImages = new Image[3];
        this.laneImages[0] = loadPackedImage("image", 12);
        this.laneImages[1] = loadPackedImage("image", 13);
        this.laneImages[2] = loadPackedImage("image", 14);
        break;
      }
      break;
    case 3: 
      // Columns 0 to 5 are already on screen at the start, so their scenery is placed now at x =
      // column × 40 and zeroed so updateWorld does not place it again.
      for (int i = 0; i < 6; i++) {
        if (this.bgMap[i] > 0)
        {
          this.sprites.addElement(new Effect(this.laneImages[(this.bgMap[i] - 1)], i * 40, 260, 1, 1, this.sprites, 0, this));
          this.bgMap[i] = 0;
        }
      }
      this.monsters = new Vector();
      this.fighters = new Role[3];
      // Fighters are built across three ticks, steps 3 to 5; the fighters array is only complete
      // after step 5.
      this.fighters[0] = new Role(0, -60, 225, 0, this);
      break;
    case 4: 
      this.fighters[1] = new Role(1, -90, 225, 1, this);
      break;
    case 5: 
      this.fighters[2] = new Role(2, -20, 225, 2, this);
      break;
    case 6: 
      this.hitImage = loadImage("hit3");
      break;
    case 7: 
      this.item6Image = loadImage("item_6");
      break;
    case 8: 
      this.itemImages = new Image[7];
      for (int i = 0; i < this.itemImages.length; i++) {
        this.itemImages[i] = loadImage("item_" + (i + 1));
      }
      break;
    case 10: 
      this.buttonUi = loadImage("bottonUI");
      break;
    case 11: 
      this.iconOne = loadImage("ui2");
      break;
    case 12: 
      this.iconTwo = loadImage("ui3");
      switch (mapId)
      {
      case 1: 
        this.bgImage = loadPackedImage("image", 37);
        break;
      case 2: 
        this.bgImage = loadPackedImage("image", 38);
        break;
      case 3: 
        this.bgImage = loadPackedImage("image", 39);
        break;
      case 4: 
        this.bgImage = loadPackedImage("image", 40);
        break;
      case 5: 
        this.bgImage = loadPackedImage("image", 41);
      }
      // The background image is drawn twice, side by side, roadWidth apart in drawScene, so its
      // width sets the repeat period.
      this.roadWidth = this.bgImage.getWidth();
      this.keyBuffer = new StringBuffer();
      break;
    case 14: 
      this.panelImage = loadImage("ui4");
      break;
    case 15: 
      this.hudTop = loadImage("ui5");
      break;
    case 16: 
      this.powerBar = loadImage("ui6");
      break;
    case 17: 
      this.num1Image = loadImage("num1");
      break;
    case 18: 
      this.num2Image = loadImage("num2");
      break;
    case 19: 
      this.num3Image = loadImage("num3");
      break;
    case 20: 
      this.numFireImage = loadImage("numFire");
      break;
    case 21: 
      this.addPowImage = loadImage("addPow");
      break;
    case 22: 
      this.num5Image = loadImage("num5");
      break;
    case 23: 
      this.numberGauge = loadImage("ui7");
      break;
    case 24: 
      this.hpBar = loadImage("ui8");
      loadPackedImage("image", 48);
      break;
    case 25: 
      this.clearBg = loadImage("clearBg");
      break;
    case 26: 
      // Map 5 leads into the ending crawl in nextLevel rather than the clear banner, so no clear
      // text is loaded for it.
      if (mapId < 5) {
        switch (mapId)
        {
        case 1: 
          this.clearText = loadPackedImage("image", 16);
          break;
        case 2: 
          this.clearText = loadPackedImage("image", 17);
          break;
        case 3: 
          this.clearText = loadImage("clearText3");
          break;
        case 4: 
          this.clearText = loadImage("clearText4");
        }
      }
      break;
    case 27: 
      this.defImage = loadImage("def");
      break;
    case 28: 
      this.actImage = loadImage("act");
      break;
    case 29: 
      // Slot j holds the template built with code 4j − 3, so the spawn-code lookup in updateWorld
      // lands on it: code 5 goes to slot 2, 13 to slot 4, 77 to slot 20.
      this.monsterTemplates = new Monster[25];
      this.monsterImages = new Image[25];
      switch (mapId)
      {
      case 1: 
        this.monsterTemplates[2] = new Monster(5, this);
        this.monsterImages[2] = loadPackedImage("image", 26);
        this.monsterTemplates[3] = new Monster(9, this);
        this.monsterImages[3] = loadPackedImage("image", 28);
        this.monsterTemplates[4] = new Monster(13, this);
        this.monsterImages[4] = loadPackedImage("image", 29);
        this.monsterTemplates[5] = new Monster(17, this);
        this.monsterImages[5] = loadPackedImage("image", 30);
        this.monsterTemplates[20] = new Monster(77, this);
        this.monsterImages[20] = loadPackedImage("image", 27);
        break;
      case 2: 
        this.monsterTemplates[5] = new Monster(17, this);
        this.monsterImages[5] = loadPackedImage("image", 30);
        this.monsterTemplates[4] = new Monster(13, this);
        this.monsterImages[4] = loadPackedImage("image", 29);
        this.monsterTemplates[11] = new Monster(41, this);
        this.monsterImages[11] = loadPackedImage("image", 19);
        this.monsterTemplates[6] = new Monster(22, this);
        this.monsterImages[6] = loadPackedImage("image", 31);
        this.monsterTemplates[13] = new Monster(50, this);
        this.monsterImages[13] = loadPackedImage("image", 21);
        this.monsterTemplates[12] = new Monster(48, this);
        this.monsterImages[12] = loadPackedImage("image", 20);
        break;
      case 3: 
        this.monsterTemplates[2] = new Monster(5, this);
        this.monsterImages[2] = loadPackedImage("image", 26);
        this.monsterTemplates[4] = new Monster(13, this);
        this.monsterImages[4] = loadPackedImage("image", 29);
        this.monsterTemplates[5] = new Monster(17, this);
        this.monsterImages[5] = loadPackedImage("image", 30);
        this.monsterTemplates[8] = new Monster(29, this);
        this.monsterImages[8] = loadPackedImage("image", 32);
        this.monsterTemplates[9] = new Monster(36, this);
        this.monsterImages[9] = loadPackedImage("image", 33);
        this.monsterTemplates[6] = new Monster(22, this);
        this.monsterImages[6] = loadPackedImage("image", 31);
        break;
      case 4: 
        this.monsterTemplates[11] = new Monster(41, this);
        this.monsterImages[11] = loadPackedImage("image", 19);
        this.monsterTemplates[16] = new Monster(61, this);
        this.monsterImages[16] = loadPackedImage("image", 23);
        this.monsterTemplates[4] = new Monster(13, this);
        this.monsterImages[4] = loadPackedImage("image", 29);
        this.monsterTemplates[5] = new Monster(17, this);
        this.monsterImages[5] = loadPackedImage("image", 30);
        this.monsterTemplates[13] = new Monster(50, this);
        this.monsterImages[13] = loadPackedImage("image", 21);
        this.monsterTemplates[15] = new Monster(57, this);
        this.monsterImages[15] = loadPackedImage("image", 22);
        break;
      case 5: 
        this.monsterTemplates[4] = new Monster(13, this);
        this.monsterImages[4] = loadPackedImage("image", 29);
        this.monsterTemplates[5] = new Monster(17, this);
        this.monsterImages[5] = loadPackedImage("image", 30);
        this.monsterTemplates[13] = new Monster(50, this);
        this.monsterImages[13] = loadPackedImage("image", 21);
        this.monsterTemplates[17] = new Monster(66, this);
        this.monsterImages[17] = loadPackedImage("image", 24);
        this.monsterTemplates[18] = new Monster(69, this);
        this.monsterImages[18] = loadPackedImage("image", 25);
      }
      break;
    }
    // Runs after every step, including unknown ones, so update's check for stage 32 is always
    // reached.
    this.stage += 1;
  }
  
  /**
   * Advances the current state by one tick, then always steps the formation icon animation,
   * whatever the state.
   */
  public final void update()
  {
    switch (state)
    {
    case 0: 
      // State 0 loads the map's tip picture and stops the music, then moves to loading.
      this.tipImage = loadImage("tip" + mapId);
      stopMusic();
      state = 1;
      break;
    case 1: 
      // Loading ends after 32 steps, which is one tick after the last asset step at 29; this
      // resets per-map values and puts stage back to 0 for the next map.
      if (this.stage == 32)
      {
        this.cardScreen = new CardScreen(true);
        pauseMenu = new MenuScreen();
        this.energy = 20;
        this.failed = false;
        musicIndex = 0;
        this.lane = 2;
        this.scriptIndex = 0;
        this.chapter = 0;
        this.inputLocked = false;
        // Combo count, energy, beat index and lane are reset here, so values left from the
        // previous map do not carry over.
        this.active = (this.ready = true);
        state = 2;
        this.stage = 0;
      }
      else
      {
        loadStage();
      }
      break;
    case 3: 
      // Puts every fighter into state 10, which the code treats as an entrance, and then waits in
      // state 4.
      for (int i = 0; i < this.fighters.length; i++) {
        this.fighters[i].setState(10);
      }
      state = 4;
      updateFighters();
      break;
    case 4: 
      // When fighter 0 leaves state 10, the first script entry is shown; map 1 goes to state 6,
      // which ends in a card screen, and other maps go straight to dialogue in state 8.
      if (this.fighters[0].getState() != 10) {
        if (mapId == 1)
        {
          state = 6;
        }
        else
        {
          state = 8;
        }
        showLines(this.script[0], 60);
      }
      updateFighters();
      break;
    case 5: 
      this.cardScreen.tick();
      break;
    case 6: 
      updateFighters();
      // Waits on fighter 2 specifically, then opens the card screen with selected set and turns at
      // 1.
      if (!this.fighters[2].isShowingMessages())
      {
        this.cardScreen.selected = true;
        this.cardScreen.turns = 1;
        state = 5;
      }
      break;
    case 8: 
      updateFighters();
      // Shows one script entry at a time; when the entry's fighter finishes, the next entry is
      // shown, and after the last one play begins.
      if (!this.fighters[this.activeFighter].isShowingMessages())
      {
        this.scriptIndex += 1;
        if (this.scriptIndex < this.script.length)
        {
          showLines(this.script[this.scriptIndex], 100);
        }
        else
        {
          // Play starts with the play track, and waiting enables combo-based volume in
          // updateWorld.
          state = 9;
          playMusic("3");
          if (soundOn == true) {
            setVolume(50);
          } else {
            setVolume(0);
          }
          System.currentTimeMillis();
          this.waiting = true;
        }
      }
      break;
    case 9: 
      // Active play: one world tick, one beat check, then any fighter at 0 hp or below ends the
      // run.
      updateWorld();
      checkBeat();
      for (int i = 0; i < this.fighters.length; i++) {
        if (this.fighters[i].hp <= 0)
        {
          state = 12;
          return;
        }
      }
      break;
    case 10: 
      // Crawl tick: the current line is revealed 4 pixels per tick; a completed line moves to the
      // next, and 8 lines make a page.
      this.scrollX += 1;
      this.logoX -= 1;
      this.revealX += 4;
      if (this.revealX >= this.titleText.getWidth())
      {
        this.revealX = 0;
        this.lineIndex += 1;
        if (this.lineIndex == 8)
        {
          this.lineIndex = 0;
          this.scrollX = 0;
          this.chapter += 1;
          // After page 5 of the intro, reset starts map 1.
          if (this.chapter == 6)
          {
            reset();
          }
          else
          {
            this.scrollX = 0;
            this.titleText = loadImage("startText" + this.chapter);
          }
        }
      }
      // The offsets stop at 175; the logo's −1 here is cancelled by +1, so once the cap is reached
      // the logo holds still.
      if (this.scrollX >= 175)
      {
        this.scrollX = 175;
        this.logoX += 1;
      }
      break;
    case 11: 
      updateWorld();
      // The clear text scrolls up one pixel per tick until it reaches −25, where it stops.
      this.bannerY -= 1;
      if (this.bannerY == -25)
      {
        // Undoes the decrement so bannerY stays at −25 while frameCounter counts 50 ticks; then
        // state 0 loads the map that nextLevel already selected.
        this.bannerY += 1;
        frameCounter += 1;
        if (frameCounter >= 50)
        {
          frameCounter = 0;
          state = 0;
        }
      }
      break;
    case 12: 
      updateWorld();
      // Game over: the world keeps animating for 70 ticks, then assets are dropped and the main
      // menu is shown.
      frameCounter += 1;
      if (frameCounter >= 70) {
        stopMusic();
        clearAssets();
        GameCanvas.screen = new MainMenuScreen(11);
      }
      break;
    case 13: 
      checkBeat();
      // While a new card is displayed, only the beat and the sprite effects keep running; monsters
      // and fighters are frozen.
      for (int i = 0; i < this.sprites.size(); i++) {
        ((Effect)this.sprites.elementAt(i)).update();
      }
      break;
    case 14: 
      this.scrollX += 1;
      this.logoX -= 1;
      this.revealX += 4;
      if (this.revealX >= this.titleText.getWidth())
      {
        this.revealX = 0;
        this.lineIndex += 1;
        if (this.lineIndex == 8)
        {
          this.lineIndex = 0;
          this.scrollX = 0;
          this.chapter += 1;
          // The ending has pages 1 and 2; reaching page 3 clears the crawl and returns to the main
          // menu.
          if (this.chapter == 3)
          {
            this.scrollX = (this.revealX = this.chapter = this.lineIndex = 0);
            this.titleBg = (this.titleBg2 = this.titleText = null);
            stopMusic();
            clearAssets();
            GameCanvas.screen = new MainMenuScreen(11);
          }
          else
          {
            this.scrollX = 0;
            this.titleText = loadImage("endText" + this.chapter);
          }
        }
      }
      if (this.scrollX >= 175)
      {
        this.scrollX = 175;
        this.logoX += 1;
      }
      break;
    case 15: 
      pauseMenu.update();
      checkBeat();
      for (int i = 0; i < this.sprites.size(); i++) {
        ((Effect)this.sprites.elementAt(i)).update();
      }
      // The pause menu decides the next state; the value 4 means quit the application.
      state = pauseMenu.getNextState();
      if (state == 4)
      {
        state = 999;
        stopMusic();
        clearAssets();
        MMORPGMidlet.quit();
        return;
      }
      break;
    case 16: 
      // In-play dialogue, for example after a card is unlocked: it advances like state 8 but keeps
      // the world running, and returns to play after the last entry.
      if (!this.fighters[this.activeFighter].isShowingMessages()) {
        this.scriptIndex += 1;
        if (this.scriptIndex < this.script.length) {
          showLines(this.script[this.scriptIndex], 100);
        }
        else
        {
          state = 9;
        }
      }
      updateWorld();
      checkBeat();
      break;
    case 17: 
      this.cardScreen.tick();
      checkBeat();
      for (int i = 0; i < this.sprites.size(); i++) {
        ((Effect)this.sprites.elementAt(i)).update();
      }
      break;
    case 21: 
      checkBeat();
      break;
    case 22: 
      showPauseMenu();
      break;
    }
    this.iconTimer -= 1;
    // Steps iconFrame within the group of the current formation; with formation 1 and iconFrame 5,
    // (5 + 1) % 3 + 3 gives 3. This works because each group starts at a multiple of 3.
    switch (this.formation)
    {
    case 0: 
      this.iconFrame = ((this.iconFrame + 1) % 3 + 6);
      break;
    case 1: 
      this.iconFrame = ((this.iconFrame + 1) % 3 + 3);
      break;
    case 2: 
      this.iconFrame = ((this.iconFrame + 1) % 3);
      break;
    }
  }
  
  /**
   * Advances to the next map and saves; maps up to 5 show the clear banner, and map 6 and beyond
   * start the ending crawl.
   */
  final void nextLevel()
  {
    mapId += 1;
    if (mapId == 3) {
      state = 999;
    }
    saveData();
    this.waiting = false;
    // After map 5, the intro's background images are reused and the ending text pages are loaded,
    // starting from page 1.
    if (mapId >= 6)
    {
      stopMusic();
      playMusic("2");
      this.chapter = 1;
      this.lineIndex = 0;
      this.titleBg = loadImage("startBg");
      this.titleBg2 = loadImage("startBg2");
      this.titleText = loadImage("endText" + this.chapter);
      this.scrollX = 179;
      this.logoX = 30;
      state = 14;
    }
    else
    {
      stopMusic();
      playMusic("6");
      // Starts the text 20 pixels below the bottom edge of the centred clear panel, so it scrolls
      // in from below; the panel's clip hides it until then.
      this.bannerY = ((screenHeight - this.clearBg.getHeight()) / 2 + this.clearBg.getHeight() + 20);
      state = 11;
    }
  }
  
  /**
   * Leaves the intro crawl: all crawl values are zeroed, its images are released, and map 1 starts
   * loading.
   */
  private void reset()
  {
    this.scrollX = 0;
    this.revealX = 0;
    this.chapter = 0;
    this.lineIndex = 0;
    this.titleBg = null;
    this.titleBg2 = null;
    this.titleText = null;
    mapId = 1;
    state = 0;
  }
  
  /**
   * Parses one entry of the form count@fighter@lines; for example "2@1@A@B" shows lines A and B on
   * fighter 1 for the given duration.
   */
  private void showLines(String entry, int duration)
  {
    String[] fields = split(entry, "@");
    String[] lines = new String[Integer.parseInt(fields[0])];
    this.activeFighter = Integer.parseInt(fields[1]);
    for (int j = 0; j < lines.length; j++) {
      lines[j] = fields[(j + 2)];
    }
    this.fighters[this.activeFighter].showMessages(lines, duration);
  }
  
  /**
   * Updates each fighter, then keeps leadIndex on the largest offsetX; comparing against the lead
   * as it stands during the loop leaves the maximum, and on ties the earlier lead is kept.
   */
  private void updateFighters()
  {
    for (int i = 0; i < this.fighters.length; i++)
    {
      this.fighters[i].update();
      if (this.fighters[i].offsetX > this.fighters[this.leadIndex].offsetX) {
        this.leadIndex = i;
      }
    }
  }
  
  /**
   * When the media time comes within 50 ms before the next beat, it raises the flag for that combo
   * position, adds a beat marker and moves on; after the last entry the track restarts from index
   * 0.
   */
  private void checkBeat()
  {
    if (musicIndex >= this.musicTimes.length)
    {
      musicIndex = 0;
      playMusic("3");
      return;
    }
    long l = player.getMediaTime();
    // With musicIndex 0, any media time of 1789100 µs or more triggers, because 1839100 − 50000 =
    // 1789100; only one beat is consumed per call.
    if (l >= this.musicTimes[musicIndex] - 50000L)
    {
      eventTriggered[(musicIndex % 3)] = true;
      this.sprites.addElement(new Effect(null, 40, 260, 8, 2, this.sprites, musicIndex % 3, this));
      musicIndex += 1;
    }
  }
  
  /**
   * One play tick: fighters and monsters move, the column at the right edge of the screen is
   * spawned, all effects update, and then the idle timer, combo decay and volume are applied.
   */
  private void updateWorld()
  {
    updateFighters();
    for (int i = 0; i < this.monsters.size(); i++) {
      ((Monster)this.monsters.elementAt(i)).update();
    }
    // Spawn whatever the map places in the column entering the screen
    int i = this.mapOffset / 40 + screenWidth / 40;
    // For example, with mapOffset 80 and a 240-pixel screen, i = 2 + 6 = 8; past the end of the
    // map nothing spawns.
    if (i < this.runMap.length)
    {
      int j;
      if (this.runMap[i] > 0)
      {
        // Code 25 spawns a bullet rather than a monster, at the right edge in world coordinates.
        if (this.runMap[i] == 25)
        {
          this.bullets.addElement(new Bullet(7, this, screenWidth + this.offsetX, 225, 0));
        }
        else
        {
          // Codes 1 to 4 pick slot 1, and higher codes pick (code − 1) / 4 + 1, so codes 17 to 20
          // all use slot 5; the code itself is passed to the copy constructor.
          if (this.runMap[i] <= 4) {
            j = this.runMap[i] / 5 + 1;
          } else {
            j = (this.runMap[i] - 1) / 4 + 1;
          }
          Monster monster = new Monster(this.monsterTemplates[j], this.runMap[i]);
          monster.placeAt(screenWidth + this.offsetX);
          this.monsters.addElement(monster);
        }
        // Zeroing the entry makes each column spawn once, even though i stays the same over
        // several ticks.
        this.runMap[i] = 0;
      }
      if (this.bgMap[i] > 0)
      {
        this.sprites.addElement(new Effect(this.laneImages[(this.bgMap[i] - 1)], screenWidth + this.offsetX, 260, 1, 1, this.sprites, 0, this));
        this.bgMap[i] = 0;
      }
    }
    for (int j = 0; j < this.sprites.size(); j++) {
      ((Effect)this.sprites.elementAt(j)).update();
    }
    for (int j = 0; j < this.skillSprites.size(); j++) {
      ((Effect)this.skillSprites.elementAt(j)).update();
    }
    for (int j = 0; j < this.trails.size(); j++) {
      ((Effect)this.trails.elementAt(j)).update();
    }
    // The counter restarts on each combo key; 15 quiet ticks drop a partial combo, and from 150
    // ticks the count starts to decay.
    this.idleTicks += 1;
    if (this.idleTicks == 15)
    {
      this.keyBuffer = new StringBuffer();
    }
    else if (this.idleTicks >= 150)
    {
      this.idleTicks = 150;
      this.failed = true;
    }
    // Decay is one point every 3 ticks and stops at 0.
    if (this.failed)
    {
      this.blinkTick += 1;
      if (this.blinkTick >= 3)
      {
        this.blinkTick = 0;
        this.chapter -= 1;
        if (this.chapter < 0) {
          this.chapter = 0;
        }
      }
    }
    // Volume rises by 2 per combo point, so a combo of 10 plays at 70; this only applies once play
    // has started.
    if (soundOn == true)
    {
      if (this.chapter > 0 && this.waiting == true) {
        setVolume(50 + (this.chapter << 1));
      }
    }
    else {
      setVolume(0);
    }
  }
  
  private void drawTip(Graphics paramGraphics)
  {
    paramGraphics.drawImage(this.tipImage, 10, 225, 20);
  }
  
  /**
   * Draws back to front: background, actors, combo key icons, effects, formation icon, HUD, and
   * per-fighter gauges on top.
   */
  private void drawScene(Graphics paramGraphics)
  {
    // Two copies of the background, roadWidth apart, shifted left by scrollX, cover the gap as the
    // scene scrolls.
    paramGraphics.drawImage(this.bgImage, 0 - this.scrollX, this.revealX, 0);
    paramGraphics.drawImage(this.bgImage, this.roadWidth - this.scrollX, this.revealX, 0);
    for (int i = 0; i < this.fighters.length; i++) {
      this.fighters[i].draw(paramGraphics);
    }
    for (int i = 0; i < this.monsters.size(); i++) {
      ((Monster)this.monsters.elementAt(i)).draw(paramGraphics);
    }
    for (int i = 0; i < this.bullets.size(); i++) {
      ((Bullet)this.bullets.elementAt(i)).draw(paramGraphics);
    }
    // The button bar is placed right under the background image, so its y depends on the
    // background height.
    paramGraphics.drawImage(this.buttonUi, 0, this.bgImage.getHeight(), 0);
    // One icon for each key already entered, at x = 40, 90 and 140; each icon image holds two
    // side-by-side frames and frame 0 is drawn.
    for (int i = 0; i < this.keyBuffer.length(); i++) {
      if (this.keyBuffer.charAt(i) == '1') {
        drawFrame(this.iconOne, 0, 40 + i * 50, 260, this.iconOne.getWidth() / 2, this.iconOne.getHeight(), 0, paramGraphics);
      } else {
        drawFrame(this.iconTwo, 0, 40 + i * 50, 260, this.iconTwo.getWidth() / 2, this.iconTwo.getHeight(), 0, paramGraphics);
      }
    }
    for (int i = 0; i < this.trails.size(); i++) {
      ((Effect)this.trails.elementAt(i)).draw(paramGraphics);
    }
    for (int i = 0; i < this.sprites.size(); i++) {
      ((Effect)this.sprites.elementAt(i)).draw(paramGraphics);
    }
    // The formation image has 9 rows; after the timer runs out, each formation shows its static
    // frame: 8, 5 or 0.
    if (this.iconTimer <= 0) {
      switch (this.formation)
      {
      case 0: 
        drawFrame(this.formationImage, 0, 150, 10, this.formationImage.getWidth(), this.formationImage.getHeight() / 9, 8, paramGraphics);
        break;
      case 1: 
        drawFrame(this.formationImage, 0, 150, 10, this.formationImage.getWidth(), this.formationImage.getHeight() / 9, 5, paramGraphics);
        break;
      case 2: 
        drawFrame(this.formationImage, 0, 150, 10, this.formationImage.getWidth(), this.formationImage.getHeight() / 9, 0, paramGraphics);
      }
    } else {
      drawFrame(this.formationImage, 0, 150, 10, this.formationImage.getWidth(), this.formationImage.getHeight() / 9, this.iconFrame, paramGraphics);
    }
    paramGraphics.drawImage(this.item6Image, 5, screenHeight - this.item6Image.getHeight() - 5, 20);
    // A two-digit combo count starts 8 pixels further left so that it stays aligned.
    if (this.chapter > 0) {
      if (this.chapter < 10) {
        drawNumber(paramGraphics, this.chapter, 180, 52, this.num2Image.getWidth() / 10, this.num2Image.getHeight(), this.num2Image);
      } else {
        drawNumber(paramGraphics, this.chapter, 172, 52, this.num2Image.getWidth() / 10, this.num2Image.getHeight(), this.num2Image);
      }
    }
    paramGraphics.drawImage(this.hudTop, 0, 0, 0);
    // Bar width is energy × 5, so 20 points gives 100 pixels.
    drawFrame(this.powerBar, 0, 8, 13, this.energy * 5, 5, 0, paramGraphics);
    for (int i = 0; i < this.skillSprites.size(); i++) {
      ((Effect)this.skillSprites.elementAt(i)).draw(paramGraphics);
    }
    // Gauges are spaced 33 pixels apart, one per fighter; the hp bar draws frame 1 as the full
    // background and then frame 0 cut to the remaining width.
    for (int i = 0; i < 3; i++)
    {
      drawFrame(this.numberGauge, i, 5, 40 + i * 33, this.numberGauge.getWidth() / 3, this.numberGauge.getHeight(), 0, paramGraphics);
      drawFrame(this.hpBar, 1, 37, 60 + i * 33, this.hpBar.getWidth() / 2, this.hpBar.getHeight(), 0, paramGraphics);
      // The fill is 43 minus getHpBarWidth; for example, 10 leaves 33 pixels, and a value of zero
      // or less is clamped to the full 43.
      if (43 - this.fighters[i].getHpBarWidth() >= 43) {
        drawFrame(this.hpBar, 0, 37, 60 + i * 33, 43, this.hpBar.getHeight(), 0, paramGraphics);
      } else {
        drawFrame(this.hpBar, 0, 37, 60 + i * 33, 43 - this.fighters[i].getHpBarWidth(), this.hpBar.getHeight(), 0, paramGraphics);
      }
      drawNumber(paramGraphics, this.fighters[i].hp, 43, 50 + i * 33, this.num5Image.getWidth() / 10, this.num5Image.getHeight(), this.num5Image);
    }
  }
  
  /**
   * Returns the live monster at that index; an index outside the vector throws
   * ArrayIndexOutOfBoundsException.
   */
  final Monster getMonster(int index)
  {
    return (Monster)this.monsters.elementAt(index);
  }
  
  /**
   * Clears to black and then paints according to state; states that are not listed show only the
   * black screen.
   */
  public final void draw(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
    switch (state)
    {
    case 10: 
      paramGraphics.drawImage(this.titleBg, 0, 0, 0);
      // The logo strip is clipped to a fixed window, so as logoX falls the logo slides within it.
      paramGraphics.setClip(29, 79, 176, 77);
      paramGraphics.drawImage(this.titleBg2, this.logoX, 81, 0);
      paramGraphics.setClip(0, 0, screenWidth, screenHeight);
      // Finished lines are drawn as 18-pixel rows of the page image; for example, with lineIndex
      // 3, rows 0 to 2 are drawn at y 184, 202 and 220.
      for (int i = 0; i < this.lineIndex; i++) {
        drawFrame(this.titleText, 0, 27, 184 + i * 18, this.titleText.getWidth(), 18, i, paramGraphics);
      }
      // The whole page is drawn at its origin but clipped to the current row and the revealed
      // width, so only that row shows, growing from the left.
      paramGraphics.setClip(27, 184 + 18 * this.lineIndex, this.revealX, 18);
      paramGraphics.drawImage(this.titleText, 27, 184, 0);
      break;
    case 11: 
      drawScene(paramGraphics);
      paramGraphics.drawImage(this.clearBg, (screenWidth - this.clearBg.getWidth()) / 2, (screenHeight - this.clearBg.getHeight()) / 2, 0);
      // Clipping to the panel makes the scrolling clear text visible only inside the panel.
      paramGraphics.setClip((screenWidth - this.clearBg.getWidth()) / 2, (screenHeight - this.clearBg.getHeight()) / 2, this.clearBg.getWidth(), this.clearBg.getHeight());
      paramGraphics.drawImage(this.clearText, (screenWidth - this.clearBg.getWidth()) / 2 + 10, this.bannerY, 0);
      break;
    case 12: 
      drawScene(paramGraphics);
      break;
    case 13: 
      drawScene(paramGraphics);
      paramGraphics.drawImage(this.cardImage, (screenWidth - this.cardImage.getWidth()) / 2, (screenHeight - this.cardImage.getHeight()) / 2, 0);
      // Counts frames while the card is shown; on map 1, at frame 20, a follow-up dialogue is
      // loaded if card 8 is not yet visible.
      this.cardTicks += 1;
      // Uses the same event file layout as loading stage 1, loads script 102, shows its first
      // entry for 150 ticks and switches to in-play dialogue.
      if ((mapId == 1) && (this.cardTicks == 20) && (CardScreen.cardVisible[8] == 0)) {
        try
        {
          DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/event/event_102.txt"));
          byte[] text = new byte[4];
          input.read(text);
          text = new byte[bytesToInt(text)];
          input.read(text);
          this.script = split(new String(text, "UTF-8"),"|");
          showLines(this.script[0], 150);
          this.scriptIndex = 0;
          state = 16;
          input.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      break;
    case 14: 
      paramGraphics.drawImage(this.titleBg, 0, 0, 0);
      paramGraphics.setClip(29, 79, 176, 77);
      paramGraphics.drawImage(this.titleBg2, 30, 81, 0);
      paramGraphics.setClip(0, 0, screenWidth, screenHeight);
      for (int i = 0; i < this.lineIndex; i++) {
        drawFrame(this.titleText, 0, 27, 184 + i * 18, this.titleText.getWidth(), 18, i, paramGraphics);
      }
      paramGraphics.setClip(27, 184 + 18 * this.lineIndex, this.revealX, 18);
      paramGraphics.drawImage(this.titleText, 27, 184, 0);
      break;
    case 15: 
      drawScene(paramGraphics);
      pauseMenu.paint(paramGraphics);
      break;
    case 16: 
    case 6: 
    case 8: 
    case 9: 
      drawScene(paramGraphics);
      break;
    case 17: 
      this.cardScreen.paint(paramGraphics);
      break;
    case 2: 
      paramGraphics.setColor(16777215);
      drawTip(paramGraphics);
      // Prompt text asking the player to press any key to enter the game.
      paramGraphics.drawString("按任意键进入游戏", 50, 280, 0);
      break;
    case 3: 
    case 4: 
      drawScene(paramGraphics);
      break;
    case 1: 
      paramGraphics.setColor(16711680);
      paramGraphics.setColor(10791865);
      paramGraphics.setColor(16777215);
      // The loading bar grows by 5 pixels per step, reaching 160 pixels at step 32.
      paramGraphics.fillRect(40, 287, this.stage * 5, 5);
      drawTip(paramGraphics);
      break;
    case 5: 
      this.cardScreen.paint(paramGraphics);
      break;
    case 18: 
      if (this.tempImage == null) {
        this.tempImage = loadImage("temp");
      }
      paramGraphics.drawImage(this.tempImage, 0, 0, 0);
      // Shows how many purchases have succeeded so far.
      paramGraphics.drawString(String.valueOf(String.valueOf(paidCount)) + "", 135, screenHeight - 25, 0);
      break;
    case 19: 
      paramGraphics.setColor(16777215);
      drawText(paramGraphics, "购买成功，祝您游戏愉快！", 8, 50, 13);
      paramGraphics.drawString("确定", 10, screenHeight - 30, 0);
      break;
    case 20: 
      paramGraphics.setColor(16777215);
      drawText(paramGraphics, "购买失败，是否重试？", 8, 50, 13);
      paramGraphics.drawString("是", 10, screenHeight - 30, 0);
      paramGraphics.drawString("否", screenWidth - 25, screenHeight - 30, 0);
      break;
    case 21: 
      drawText(paramGraphics, "正在发送信息，请稍等。", 8, 50, 13);
      break;
    case 999: 
      // In state 999 the payment manager paints the whole screen.
      PaymentManager.getInstance().paint(paramGraphics, screenWidth, screenHeight);
      break;
    }
  }
  
  /**
   * Reorders the three fighters for the new formation by sending them to each other's current x
   * positions with moveTo; nothing happens if the new formation equals the current one.
   */
  private void changeLane(int newLane)
  {
    switch (newLane)
    {
    case 1: 
      if (this.lane != 1)
      {
        this.fighters[1].moveTo(this.fighters[this.lane].offsetX);
        if (this.lane == 0) {
          this.fighters[0].moveTo(this.fighters[1].offsetX);
        } else if (this.lane == 2)
        {
          this.fighters[2].moveTo(this.fighters[0].offsetX);
          this.fighters[0].moveTo(this.fighters[1].offsetX);
        }
        this.lane = newLane;
      }
      break;
    case 2: 
      if (this.lane != 2)
      {
        this.fighters[2].moveTo(this.fighters[this.lane].offsetX);
        if (this.lane == 0) {
          this.fighters[0].moveTo(this.fighters[2].offsetX);
        } else if (this.lane == 1)
        {
          this.fighters[1].moveTo(this.fighters[0].offsetX);
          this.fighters[0].moveTo(this.fighters[2].offsetX);
        }
        this.lane = newLane;
      }
      break;
    case 0: 
      if (this.lane != 0)
      {
        this.fighters[0].moveTo(this.fighters[this.lane].offsetX);
        if (this.lane == 1) {
          this.fighters[1].moveTo(this.fighters[0].offsetX);
        } else if (this.lane == 2) {
          this.fighters[2].moveTo(this.fighters[0].offsetX);
        }
        this.lane = newLane;
      }
      break;
    }
  }
  
  /**
   * Combos add one energy point only once the combo count has reached 3; energy stays at 20 at
   * most.
   */
  private void gainEnergy()
  {
    if (this.chapter >= 3)
    {
      this.energy += 1;
      if (this.energy > 20)
      {
        this.energy = 20;
      }
      else
      {
        // The gain effect appears at the end of the bar; for example, energy 7 puts it at x = 30.
        int i = this.energy * 5 - 5;
        this.skillSprites.addElement(new Effect(this.addPowImage, i, 9, 7, 2, this.skillSprites, this.chapter, this));
      }
    }
  }
  
  /**
   * Like gainEnergy but without the combo-count requirement.
   */
  final void addEnergy()
  {
    this.energy += 1;
    if (this.energy > 20)
    {
      this.energy = 20;
    }
    else
    {
      int i = this.energy * 5 - 5;
      this.skillSprites.addElement(new Effect(this.addPowImage, i, 9, 7, 2, this.skillSprites, this.chapter, this));
    }
  }
  
  /**
   * Gives the line to the first fighter that is not speaking, for 40 ticks; if all three are
   * speaking, the line is not shown.
   */
  private void assignLine(String line)
  {
    for (int i = 0; i < this.fighters.length; i++) {
      if (!this.fighters[i].isShowingMessages())
      {
        this.fighters[i].showMessages(new String[] { line }, 40);
        return;
      }
    }
  }
  
  /**
   * Only key codes −3, which adds '2', and −4, which adds '1', count; each press is judged against
   * the beat flag for its position, and three presses are matched against combos.
   */
  private void handleDigit(int keyCode)
  {
    if ((keyCode == -3) || (keyCode == -4))
    {
      if (keyCode == -3)
      {
        this.idleTicks = 0;
        this.keyBuffer.append("2");
        // The marker effect's slot is the position just filled in the buffer.
        this.sprites.addElement(new Effect(null, 40, 260, 5, 2, this.sprites, this.keyBuffer.length() - 1, this));
        if (this.chapter > 0) {
          this.skillSprites.addElement(new Effect(null, 180, 50, 6, 2, this.skillSprites, this.chapter, this));
        }
      }
      else if (keyCode == -4)
      {
        this.idleTicks = 0;
        this.keyBuffer.append("1");
        this.sprites.addElement(new Effect(null, 40, 260, 5, 1, this.sprites, this.keyBuffer.length() - 1, this));
        if (this.chapter > 0) {
          this.skillSprites.addElement(new Effect(null, 180, 50, 6, 2, this.skillSprites, this.chapter, this));
        }
      }
      // When the third key arrives, markers for the first two keys are added again, so all three
      // positions are shown together.
      if (this.keyBuffer.length() == 3)
      {
        this.sprites.addElement(new Effect(null, 40, 260, 5, Integer.parseInt(String.valueOf(this.keyBuffer.charAt(0))), this.sprites, 0, this));
        this.sprites.addElement(new Effect(null, 40, 260, 5, Integer.parseInt(String.valueOf(this.keyBuffer.charAt(1))), this.sprites, 1, this));
      }
      // A press only counts when the matching beat has already been reached
      switch (this.keyBuffer.length())
      {
      case 1: 
        if (eventTriggered[0] == false) {
          this.failed = true;
        } else {
          this.chapter += 1;
          this.failed = false;
        }
        break;
      case 2: 
        if (eventTriggered[1] == false) {
          this.failed = true;
        } else {
          this.chapter += 1;
          this.failed = false;
        }
        break;
      default: 
        if (eventTriggered[2] == false) {
          this.failed = true;
        } else {
          this.chapter += 1;
          this.failed = false;
        }
        break;
      }
      // The buffer is always exactly three here, since it is cleared right after; a sequence that
      // matches no combo is dropped.
      if (this.keyBuffer.length() >= 3)
      {
        for (int j = 0; j < this.combos.length; j++) {
          if (this.keyBuffer.toString().equals(this.combos[j])) {
            switch (j)
            {
            case 0: 
              for (int i = 0; i < this.fighters.length; i++) {
                this.fighters[i].setState(2);
              }
              gainEnergy();
              break;
            case 1: 
              for (int i = 0; i < this.fighters.length; i++) {
                this.fighters[i].attack();
              }
              gainEnergy();
              break;
            case 2: 
              for (int i = 0; i < this.fighters.length; i++) {
                this.fighters[i].setState(6);
              }
              gainEnergy();
              break;
            case 3: 
              // Formation combos only work once their card is visible; otherwise the keys are
              // spent with no effect.
              if (CardScreen.cardVisible[5] == 1)
              {
                changeLane(0);
                this.formation = 0;
                this.iconTimer = 20;
                gainEnergy();
              }
              break;
            case 4: 
              if (CardScreen.cardVisible[4] == 1)
              {
                changeLane(1);
                this.formation = 1;
                this.iconTimer = 20;
                gainEnergy();
              }
              break;
            case 5: 
              if (CardScreen.cardVisible[3] == 1)
              {
                changeLane(2);
                this.formation = 2;
                this.iconTimer = 20;
                gainEnergy();
              }
              break;
            // A lane-dependent skill; its card, cost and fighter depend on the current formation,
            // and with too little energy a fighter shows a not-enough-energy line instead.
            case 6: 
              switch (this.lane)
              {
              case 0: 
                if (CardScreen.cardVisible[6] == 1) {
                  if (this.energy >= 12)
                  {
                    this.fighters[0].setState(9);
                    this.energy -= 12;
                  }
                  else
                  {
                    assignLine("气力不够！");
                  }
                }
                break;
              case 2: 
                if (CardScreen.cardVisible[8] == 1) {
                  if (this.energy >= 12)
                  {
                    this.fighters[2].setState(9);
                    this.energy -= 12;
                  }
                  else
                  {
                    assignLine("气力不够！");
                  }
                }
                break;
              case 1: 
                if (CardScreen.cardVisible[10] == 1) {
                  if (this.energy >= 16)
                  {
                    this.fighters[0].setState(12);
                    this.fighters[2].setState(12);
                    this.energy -= 16;
                  }
                  else
                  {
                    assignLine("气力不够！");
                  }
                }
                break;
              }
              break;
            case 7: 
              switch (this.lane)
              {
              case 0: 
                if (CardScreen.cardVisible[7] == 1) {
                  if (this.energy >= 16)
                  {
                    this.fighters[0].setState(12);
                    this.energy -= 16;
                  }
                  else
                  {
                    assignLine("气力不够！");
                  }
                }
                break;
              case 2: 
                if (CardScreen.cardVisible[9] == 1) {
                  if (this.energy >= 16)
                  {
                    this.fighters[2].setState(12);
                    this.energy -= 16;
                  }
                  else
                  {
                    assignLine("气力不够！");
                  }
                }
                break;
              case 1: 
                if (CardScreen.cardVisible[11] == 1) {
                  if (this.energy >= 20)
                  {
                    this.fighters[1].setState(12);
                    this.energy -= 20;
                  }
                  else
                  {
                    assignLine("气力不够！");
                  }
                }
                break;
              }
              break;
            default: 
              break;
            }
          }
        }
        // Cleared whatever the result, so the next press starts a new combo.
        this.keyBuffer = new StringBuffer();
      }
    }
  }
  
  /**
   * Marks the card as visible, loads picture card(index + 1) and shows it in state 13 until a soft
   * or select key is pressed.
   */
  final void unlockCard(int index)
  {
    CardScreen.cardVisible[index] = 1;
    this.cardImage = loadImage("card" + (index + 1));
    state = 13;
  }
  
  /**
   * Runs on its own thread: a successful send counts the purchase and saves, and the second
   * success resumes play; a failure shows the retry screen in state 20.
   */
  public final void run()
  {
    if (sendSms("10600000001", "BILLING_CODE_PLACEHOLDER"))
    {
      paidCount += 1;
      saveData();
      if (paidCount == 2) {
        state = 9;
      }
    }
    else
    {
      state = 20;
    }
  }
  
  /**
   * Sets the menu to come back to state 15 and opens it; pauseMenu must already exist.
   */
  public static void showPauseMenu()
  {
    pauseMenu.nextState = 15;
    pauseMenu.screenState = 10;
    state = 15;
  }
  
  /**
   * Keys are first mapped by mapKeyCode and then routed by state; most branches that change state
   * return at once.
   */
  public final void handleKey(int keyCode)
  {
    keyCode = mapKeyCode(keyCode);
    switch (state)
    {
    case 15: 
      pauseMenu.keyPressed(keyCode);
      // Each paused key code is appended as a character; when the buffer equals the fixed
      // sequence, nextLevel runs.
      if (this.cheatBuffer == null) {
        this.cheatBuffer = new StringBuffer();
      }
      this.cheatBuffer.append((char)keyCode);
      if (this.cheatBuffer.toString().equals("*#*#*#"))
      {
        nextLevel();
        this.cheatBuffer = null;
        return;
      }
      break;
    case 13: 
      // Soft keys and select close the card picture and return to play.
      if ((keyCode == -5) || (keyCode == -6) || (keyCode == -7))
      {
        this.cardImage = null;
        state = 9;
        return;
      }
      break;
    case 14: 
      if (keyCode == -7)
      {
        stopMusic();
        clearAssets();
        GameCanvas.screen = new MainMenuScreen(11);
        return;
      }
      break;
    case 2: 
      PaymentManager.getInstance();
      // Without the saved flag, the payment manager takes over the screen and keys in state 999
      // and sends its request.
      if (PaymentManager.isSaved(SMS_SAVE_KEY)) {
    	  state = 3;  // cho phép vào game
      } else {
    	  state = 999;
    	  PaymentManager manager = PaymentManager.getInstance();
    	  String st = "10600000002";
          String st2 = "SMS_COMMAND_PLACEHOLDER";
          int wait = PaymentManager.requestMode;
          manager.sendRequest(st, st2, wait);
      }
      return;
     
    case 5: 
      this.cardScreen.keyPressed(keyCode);
      // Leaving the card screen needs −7 and an odd turn count; a pre-play visit goes on to
      // dialogue and an in-play visit returns to play.
      if ((keyCode == -7) && (this.cardScreen.getTurns() % 2 != 0))
      {
        state = 8;
        return;
      }
      break;
    case 17: 
      this.cardScreen.keyPressed(keyCode);
      if ((keyCode == -7) && (this.cardScreen.getTurns() % 2 != 0))
      {
        state = 9;
        return;
      }
      break;
    case 18: 
      if (keyCode == -6)
      {
        // −6 retries the purchase on a new thread, and −7 leaves to the main menu.
        Thread thread = new Thread(this);
        thread.start();
      }
      if (keyCode == -7)
      {
        clearAssets();
        stopMusic();
        GameCanvas.screen = new MainMenuScreen(11);
        return;
      }
      break;
    case 20: 
      if (keyCode == -6)
      {
        Thread thread = new Thread(this);
        thread.start();
      }
      if (keyCode == -7)
      {
        clearAssets();
        stopMusic();
        GameCanvas.screen = new MainMenuScreen(11);
        return;
      }
      break;
    case 19: 
      if (keyCode == -6)
      {
        state = 9;
        return;
      }
      break;
    case 10: 
      // −7 skips the rest of the intro and starts map 1.
      if (keyCode == -7)
      {
        reset();
        return;
      }
      break;
    case 6: 
    case 8: 
    case 16: 
      // Any key skips the message being shown by every fighter.
      for (int i = 0; i < this.fighters.length; i++) {
        this.fighters[i].skipMessage();
      }
      break;
    case 9: 
      // During play any key clears the pause cheat buffer; −7 pauses and −6 opens cards, and then
      // the key is also passed to handleDigit, which only reacts to −3 and −4.
      this.cheatBuffer = null;
      if (keyCode == -7)
      {
        showPauseMenu();
      }
      else if (keyCode == -6)
      {
        this.cardScreen.turns = 0;
        state = 17;
      }
      handleDigit(keyCode);
      return;
    case 999: 
      PaymentManager.getInstance().keyPressed(keyCode);
      return;
    }
  }
  
  /**
   * Drops references to scene images, effect lists, the card screen and the pause menu before the
   * scene is left; update, draw and showPauseMenu rely on these, so the scene must not keep
   * running afterwards.
   */
  private void clearAssets()
  {
    this.formationImage = null;
    this.bgImage = null;
    this.clearBg = null;
    this.clearText = null;
    this.fireImage = null;
    this.num5Image = null;
    this.monsterImages = null;
    this.hitImage = null;
    this.dialogBorder = null;
    this.titleBg = null;
    this.titleBg2 = null;
    this.titleText = null;
    this.buttonUi = null;
    this.iconOne = null;
    this.iconTwo = null;
    this.panelImage = null;
    this.hudTop = null;
    this.powerBar = null;
    this.numberGauge = null;
    this.hpBar = null;
    this.addPowImage = null;
    this.actImage = null;
    this.defImage = null;
    this.num1Image = null;
    this.num2Image = null;
    this.num3Image = null;
    this.numFireImage = null;
    this.cardImage = null;
    this.sprites = null;
    this.trails = null;
    this.skillSprites = null;
    this.bullets = null;
    if (this.cardScreen != null) {
      this.cardScreen = null;
    }
    if (pauseMenu != null) {
      pauseMenu = null;
    }
  }
}
