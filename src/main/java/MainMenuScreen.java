/*
 * Runs a title sequence and then a seven-entry main menu that leads to the help, card, about, quit
 * or game scenes. update() moves the intro through its phases, slides the menu strip and forwards
 * ticks to the active sub-screen; draw() paints each frame and fades between scenes; handleKey()
 * moves the cursor or picks an entry. The static scene and state fields are shared by all three
 * methods and decide what each of them does. Sub-screens are created when their entry is chosen,
 * and starting the game drops the menu images and closes the music player.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MainMenuScreen extends BaseCanvas
{
	private Image backgroundImage;
	private Image menuBackground;
	/**
	 * Phase of scene 7, taken from the constructor: 99 waits five frames, 11 fades in, 0 scrolls
	 * the background and 2 is the interactive menu.
	 */
	private static int state;
	/**
	 * Selected entry, 0 to 6, which wraps at both ends; it is also the row drawn from menuImage.
	 */
	private int menuIndex;
	private Image menuImage;
	/**
	 * True while the sound toggle is drawn in place of the menu.
	 */
	private boolean inSettings;
	/**
	 * Either 0 or 1; 0 turns sound off and 1 turns it on when entry 3 is confirmed.
	 */
	private int soundOption;
	private int baseY;
	private int menuHeight;
	/**
	 * The menu strip rests at baseY + 29 = 96; a move starts it 80 px away and update slides it
	 * back.
	 */
	private int cursorY;
	private int cursorX;
	private Image[] frames;
	private boolean movingUp;
	private boolean movingDown;
	/**
	 * Counts frames in state 2; keys and menu drawing wait until it reaches 55.
	 */
	private int tick;
	private int frameCounter;
	/**
	 * Its parity decides whether confirming entry 3 opens or closes the settings view.
	 */
	private int toggleCount;
	private int titleY;
	private int subtitleY;
	private int footerY;
	/**
	 * 7 is the menu, 8 help, 9 cards, 10 about, 12 quit and 13 start game.
	 */
	public static int scene;
	private HelpScreen helpScreen;
	private CardScreen musicScreen;
	private AboutScreen aboutScreen;
	private int scrollY;
	/**
	 * Fade level for drawFade: it counts down from 250 to 0 on fade-in, and each scene change
	 * resets it to 0 so draw can raise it toward 250.
	 */
	private int transitionY;
	private int animStep;
	/**
	 * update steps cycleIndex through this every 8 frames and resets it at length - 1, so only
	 * indices 0 to 4 are used.
	 */
	private int[] cycle;
	private int cycleIndex;
	private Player music;
	public MainMenuScreen(int startState) {
		this.menuIndex = 0;
		this.inSettings = false;
		this.baseY = 67;
		this.menuHeight = 246;
		this.cursorY = this.baseY + 29;
		this.cursorX = this.menuHeight + 20;
		this.movingUp = false;
		this.movingDown = false;
		this.tick = 0;
		this.titleY = BaseCanvas.screenHeight - 20;
		this.subtitleY = BaseCanvas.screenHeight - 30;
		this.footerY = BaseCanvas.screenHeight - 15;
		this.scrollY = 0;
		this.transitionY = 250;
		this.animStep = 0;
		this.cycle = new int[] { 0, 1, 2, 2, 1, 0 };
		MainMenuScreen.scene = 7;
		this.backgroundImage = BaseCanvas.loadImage("bk");
		MainMenuScreen.state = startState;
		System.out.println("GameStart lev = "+GameScene.mapId);
		// A mapId of 0, 1 or 6 and up selects a new game; 2 to 5 preselects "continue", so mapId 3
		// gives menuIndex 1.
		if(GameScene.mapId == 0 || GameScene.mapId>=6 || GameScene.mapId==1){
			GameScene.mapId = 0;
			this.menuIndex = 0;
		}else this.menuIndex = 1;
	}
	/**
	 * Keys act only in state 2 once tick reaches 55; scene 7 drives the menu and other scenes pass
	 * the key to their sub-screen.
	 */
	public final void handleKey(int keyCode) {
		keyCode = BaseCanvas.mapKeyCode(keyCode);
		switch (MainMenuScreen.state) {
		case 2: {
			if (this.tick < 55) {
				break;
			}
			switch (MainMenuScreen.scene) {
			case 7:
				switch (keyCode) {
				case -3: {
					if (!this.inSettings) {
						this.movingDown = true;
						this.movingUp = false;
						// The strip starts at 96 - 80 = 16 and update adds 10 per frame, so it is
						// back at 96 after 8 frames.
						this.cursorY = this.baseY + 29 - 80;
						--this.menuIndex;
						if (this.menuIndex < 0) {
							this.menuIndex = 6;
						}
					}
					if (this.inSettings) {
						// (0+1)%2 = 1 and (1+1)%2 = 0, so either key flips the option.
						this.soundOption = (this.soundOption + 1) % 2;
					}
					break;
				}
				case -4: {
					if (!this.inSettings) {
						this.movingUp = true;
						this.movingDown = false;
						// This mirrors the upward move: the strip starts at 176 and slides down to
						// 96.
						this.cursorY = this.baseY + 29 + 80;
						++this.menuIndex;
						if (this.menuIndex > 6) {
							this.menuIndex = 0;
						}
					}
					if (this.inSettings) {
						this.soundOption = (this.soundOption + 1) % 2;
					}
					break;
				}
				case -5:
				case -6: {
					// Every entry except 3 resets transitionY to 0 and changes scene, so draw
					// fades out before the new screen shows.
					switch (this.menuIndex) {
					case 6://退出游戏
						System.out.println("退出游戏========");
						this.transitionY = 0;
						MainMenuScreen.scene = 12;
						break;
					case 4:
						System.out.println("乐谱图鉴========");
						if (this.musicScreen == null) {
							// The card screen is built once and reused; on reuse only its turns
							// counter is reset.
							this.musicScreen = new CardScreen(this.menuIndex, -1);
						} else {
							this.musicScreen.turns = 0;
						}
						this.transitionY = 0;
						MainMenuScreen.scene = 9;
						break;
					case 0:
						System.out.println("新游戏=========");
						// A new game hides every card and resets mapId, while "continue" keeps the
						// stored mapId.
						for(int i=0;i<CardScreen.cardVisible.length;i++){
							CardScreen.cardVisible[i] = 0;
						}
						this.transitionY = 0;
						GameScene.mapId = 0;
						MainMenuScreen.scene = 13;
						System.out.println("=====================================");
						break;
					case 1:
						this.transitionY = 0;
						MainMenuScreen.scene = 13;
						System.out.println("继续游戏=========");
						System.out.println("=====================================");
						break;
					case 2:
						this.helpScreen = new HelpScreen(this.menuIndex);
						this.transitionY = 0;
						MainMenuScreen.scene = 8;
						System.out.println("游戏帮助==========");
						break;
					case 3:
						System.out.println("游戏设置========");
						// An odd count opens settings and an even count closes them; both branches
						// apply soundOption, so closing keeps the choice shown.
						++this.toggleCount;
						if (this.toggleCount % 2 != 0) {
							this.inSettings = true;
							if (this.soundOption == 0) {
								BaseCanvas.setSoundEnabled(false);
								System.out.println("Sound = "+BaseCanvas.getSoundSetting());
							}else if (this.soundOption == 1) {
								BaseCanvas.setSoundEnabled(true);
								System.out.println("Sound = "+BaseCanvas.getSoundSetting());
							}
						} else {
							this.inSettings = false;
							if (this.soundOption == 0) {
								BaseCanvas.setSoundEnabled(false);
								System.out.println("Sound = "+BaseCanvas.getSoundSetting());
							}else if (this.soundOption == 1) {
								BaseCanvas.setSoundEnabled(true);
								System.out.println("Sound = "+BaseCanvas.getSoundSetting());
							}
						}
						break;
					case 5:
						System.out.println("about.....");
						if (this.aboutScreen == null) {
							this.aboutScreen = new AboutScreen();
						}
						this.transitionY = 0;
						MainMenuScreen.scene = 10;
						break;
					}
					break;
				}
				case -7: {
					// Closes the settings view without changing toggleCount.
					this.inSettings = false;
					break;
				}
				}
				break;
			case 8:
				this.helpScreen.handleKey(keyCode);
				break;
			case 9:
				this.musicScreen.keyPressed(keyCode);
				break;
			case 10:
				this.aboutScreen.keyPressed(keyCode);
				break;
			}
			this.tick = 55;
			break;
		}
		}
	}

	/**
	 * Returns true on every nth call and resets the shared counter, so n = 5 fires on calls 5, 10
	 * and so on.
	 */
	private boolean everyNFrames(final int n) {
		++this.frameCounter;
		if (this.frameCounter >= n) {
			this.frameCounter = 0;
			return true;
		}
		return false;
	}

	public final void draw(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		switch (MainMenuScreen.scene) {
		case 7: {
			switch (MainMenuScreen.state) {
			case 11: {
				this.transitionY -= 5;
				this.drawBackground(graphics, this.backgroundImage);
				// The fade-in steps 250 down by 5 and hits exactly 0 after 50 frames; the menu
				// images are loaded at that point.
				BaseCanvas.drawFade(this.transitionY, BaseCanvas.screenWidth, BaseCanvas.screenHeight, graphics);
				if (this.transitionY == 0) {
					MainMenuScreen.state = 0;
					this.frames = new Image[3];
					this.menuBackground = BaseCanvas.loadImage("menuBk");
					this.menuImage = BaseCanvas.loadImage("menu");
				}
				break;
			}
			case 0: {
				this.drawBackground(graphics, this.backgroundImage);
				break;
			}
			case 2: {
				this.drawBackground(graphics, this.backgroundImage);
				if (this.tick >= 55) {
					this.tick = 55;
					graphics.drawImage(this.menuBackground, 57, 256, 20);
					int x = this.cursorX;
					int y = this.cursorY;
					if (!this.inSettings) {
						if (this.movingUp) {
							// While sliding up, the previous entry (menuIndex+6)%7 is drawn 70 px
							// above, so index 0 shows entry 6; sliding down shows (menuIndex+1)%7
							// below.
							BaseCanvas.drawFrame(this.menuImage, 0, y - 70, x,
									this.menuImage.getWidth(),
									this.menuImage.getHeight() / 9,
									(this.menuIndex + 6) % 7, graphics);
						} else if (this.movingDown) {
							BaseCanvas.drawFrame(this.menuImage, 0, y + 70, x,
									this.menuImage.getWidth(),
									this.menuImage.getHeight() / 9,
									(this.menuIndex + 1) % 7, graphics);
						}
							// menuImage is split into 9 rows: rows 0 to 6 are entries, row 7 is
							// the settings panel and row 8 holds the sound markers.
							BaseCanvas.drawFrame(this.menuImage, 0, y, x,
								this.menuImage.getWidth(),
								this.menuImage.getHeight() / 9, this.menuIndex,
								graphics);
					}
					
					if (this.inSettings) {
						BaseCanvas.drawFrame(this.menuImage, 0, y, x,
								this.menuImage.getWidth(),
								this.menuImage.getHeight() / 9, 7, graphics);
						
						// The marker sits 29 px down for option 0 and 44 px down for option 1, in
						// column soundOption of a quarter-width grid.
						if(soundOption == 0){
							y += 29;
						}else {
							y += 44;
						}
						
						BaseCanvas.drawFrame(this.menuImage, this.soundOption, y, x,
								this.menuImage.getWidth() / 4,
								this.menuImage.getHeight() / 9, 8, graphics);
					}
				}
				break;
			}
			}
			break;
		}
		case 8: {
			// This rises 20 per frame from 0, so the sub-screen takes over after 13 frames (260 ≥
			// 250).
			this.transitionY += 20;
			this.drawBackground(graphics, this.backgroundImage);
			BaseCanvas.drawFade(this.transitionY, BaseCanvas.screenWidth, BaseCanvas.screenHeight, graphics);
			if (this.transitionY >= 250) {
				this.helpScreen.draw(graphics);
				return;
			}
			break;
		}
		case 9: {
			this.transitionY += 20;
			this.drawBackground(graphics, this.backgroundImage);
			BaseCanvas.drawFade(this.transitionY, BaseCanvas.screenWidth, BaseCanvas.screenHeight, graphics);
			if (this.transitionY >= 250) {
				this.musicScreen.paint(graphics);
				return;
			}
			break;
		}
		case 10: {
			this.transitionY += 20;
			this.drawBackground(graphics, this.backgroundImage);
			BaseCanvas.drawFade(this.transitionY, BaseCanvas.screenWidth, BaseCanvas.screenHeight, graphics);
			if (this.transitionY >= 250) {
				this.aboutScreen.paint(graphics);
				return;
			}
			break;
		}
		case 12: {
			// The quit fade rises 10 per frame and calls quit after 25 frames.
			this.transitionY += 10;
			this.drawBackground(graphics, this.backgroundImage);
			BaseCanvas.drawFade(this.transitionY, BaseCanvas.screenWidth, BaseCanvas.screenHeight, graphics);
			if (this.transitionY >= 250) {
				MMORPGMidlet.quit();
			}
			break;
		}
		case 13: {
			// The start fade rises 30 per frame and ends after 9 frames (270); then the new
			// GameScene replaces the screen and the menu's references are cleared.
			this.transitionY += 30;
			this.drawBackground(graphics, this.backgroundImage);
			BaseCanvas.drawFade(this.transitionY, BaseCanvas.screenWidth, BaseCanvas.screenHeight, graphics);
			if (this.transitionY >= 250) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
				GameCanvas.screen = new GameScene();
				// release menu resources once the game scene takes over
				for(int i=0;i<this.frames.length;i++) this.frames[i] = null;
				this.frames = null;
				this.backgroundImage = null;
				this.menuBackground = null;
				this.menuImage = null;
				if(helpScreen!=null) helpScreen.dispose();
				else helpScreen = null;
				if(musicScreen!=null)	musicScreen.releaseImages();
				else musicScreen = null;
				if(music!=null) music.close();
			}
			break;
		}
		}
	}

	/**
	 * scrollY is zero or negative, so the image moves up as the intro scrolls.
	 */
	private void drawBackground(final Graphics graphics, final Image image) {
			graphics.drawImage(image, 0, this.scrollY, 0);
	}

	public final void update() {
		// State 99 moves to 11 after five calls; in every other state the cycle index advances and
		// the active scene updates.
		if (MainMenuScreen.state == 99) {
			if (this.everyNFrames(5)) {
				MainMenuScreen.state = 11;
			}
		} else {
			if (this.everyNFrames(8)) {
				++this.cycleIndex;
				if (this.cycleIndex >= this.cycle.length - 1) {
					this.cycleIndex = 0;
				}
			}
			switch (MainMenuScreen.scene) {
			case 7: {
				switch (MainMenuScreen.state) {
				case 0: {
					// The background scrolls up 3 px per frame until its bottom edge meets the
					// screen's bottom; with a 320 px screen and a 640 px image it stops at -320.
					this.scrollY -= 3;
					if (this.scrollY <= BaseCanvas.screenHeight - this.backgroundImage.getHeight()) {
						this.scrollY = BaseCanvas.screenHeight - this.backgroundImage.getHeight();
							String musicId = "4";
							try {
								// Any earlier player is stopped and closed first; if loading fails
								// the trace is printed and the menu still opens.
								if(music!=null){
									music.stop();
									music.close();
								}
								music = Manager.createPlayer(this.getClass().getResourceAsStream("/SFX/" + musicId + ".mid"),"audio/midi");
								music.setLoopCount(1);
								music.prefetch();
								music.start();
							}catch (Exception e) {
								e.printStackTrace();
							}
						MainMenuScreen.state = 2;
						return;
					}
					// The title, subtitle and footer move with the background only while it
					// scrolls.
					this.titleY -= 3;
					this.subtitleY -= 3;
					this.footerY -= 3;
					break;
				}
				case 2: {
					++this.tick;
					if (this.tick % 2 == 0) {
						// animStep rises once every two ticks and is capped at 10.
						++this.animStep;
					}
					if (this.animStep > 10) {
						this.animStep = 10;
					}
					if (this.movingUp) {
						// The strip moves 10 px per frame and is clamped at 96 so it cannot pass
						// the rest position.
						this.cursorY -= 10;
						if (this.cursorY <= this.baseY+29) {
							this.movingUp = false;
							this.cursorY = this.baseY+29;
						}
						break;
					}
					if (this.movingDown) {
						this.cursorY += 10;
						if (this.cursorY >= this.baseY+29) {
							this.movingDown = false;
							this.cursorY = this.baseY+29;
						}
						break;
					}
					break;
				}
				}
				break;
			}
			case 8: {
				this.helpScreen.update();
				break;
			}
			case 9: {
				this.musicScreen.tick();
				break;
			}
			case 10: {
				this.aboutScreen.update();
				break;
			}
			}
		}
	}
}
