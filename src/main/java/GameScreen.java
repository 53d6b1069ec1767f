/*
 * Runs a MIDP game on one canvas as a state machine: the loading screen, menus, text and
 * high-score pages, play, level transitions, an outro and name entry, each selected by the byte in
 * state. start() sets the loading state and calls run() once. After that, each paint() queues
 * run() again through callSerially, and each run() step ends with repaint(), so the two calls
 * drive one another for as long as running is true. Key handlers change state, menu and input
 * fields that the next run() step reads. The camera, the player and the current level are static
 * fields that the update and drawing code both use.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable, CommandListener {
	/**
	 * paint() and run() both check this flag; while it is false, paint() draws nothing and does
	 * not queue the next run(). It is set only in start().
	 */
	private static boolean running = false;
	/**
	 * Top baseline of the text, high-score and name-entry screens; each of those pages draws one
	 * shadow pass 1 px lower.
	 */
	private static int textY = 105;
	/**
	 * Top offset of the in-game message box text; the outro text is drawn at 145 + messageY.
	 */
	private static int messageY = 5;
	/**
	 * Each entry is both a text id passed to GameAssets.getText and the code keyPressed uses to
	 * pick the action: 0 new game, 2 load, 6 quit, 23 options, 5 and 4 text screens, 3 high
	 * scores.
	 */
	public final byte[] mainMenu = new byte[]{2, 0, 5, 4, 3, 23, 6};
	/**
	 * The same as mainMenu with 1 at the top, which resumes play.
	 */
	public byte[] pauseMenu = new byte[]{1, 2, 0, 5, 4, 3, 23, 6};
	/**
	 * 14 toggles sound effects, 16 toggles music, and 22 returns to the menu recorded in
	 * savedMenuVariant.
	 */
	public byte[] optionsMenu = new byte[]{14, 16, 22};
	/**
	 * The list currently shown; it must be non-null before the menu state is painted or gets keys.
	 * It is set at the end of loading, in commandAction, and by the menu actions.
	 */
	public byte[] menu;
	public byte menuVariant = 0;
	/**
	 * 0 when the options were opened from mainMenu, 1 when opened from pauseMenu.
	 */
	public byte savedMenuVariant = 0;
	/**
	 * Moves by lineHeight with menuIndex and wraps relative to 112, so it stays equal to 112 +
	 * menuIndex * lineHeight.
	 */
	public short menuCursorY = 112;
	public short menuY = 112;
	public short lineHeight = 20;
	/**
	 * Shared animation counter: during play it counts 3, 2, 1, 0 to bob the exit marker, and in
	 * the menu it toggles between 0 and 1 to jiggle the arrows.
	 */
	public byte animOffset = 0;
	/**
	 * Index into nameLetters of the letter that the up and down keys change.
	 */
	public static byte nameCursor = 0;
	/**
	 * Five indices into GameAssets.alphabet that make up the high-score name.
	 */
	public static byte[] nameLetters = new byte[]{1, 0, 0, 0, 0};
	public byte menuIndex = 0;
	public byte statePlay = 0;
	public byte stateLoading = 1;
	public byte stateMenu = 2;
	public byte stateLevelDone = 3;
	public byte stateNewGame = 4;
	public byte stateHighScores = 5;
	public byte stateText = 6;
	public byte stateEnterName = 7;
	public byte stateLoadGame = 8;
	public byte stateGameOver = 9;
	public byte stateOutro = 10;
	/**
	 * Frames left of the blinking text 7 on a bonus level; it shows only on even values, so 40
	 * gives 20 visible frames.
	 */
	public byte messageTimer = 0;
	/**
	 * Handshake for the transition screens: paint() sets it after drawing one, and run() waits for
	 * it so the screen is visible before the blocking load or save work starts.
	 */
	public boolean screenShown = false;
	/**
	 * In the loading state it counts run() calls: step 0 and step 1 load, step 5 enters the menu,
	 * and loading leaves it at 6. The new-game and load branches treat a value above 0 as
	 * "commands not yet added", add them once, and reset it to 0.
	 */
	public byte step = 0;
	public Image introImage;
	public byte reserved = 0;
	public byte state = 0;
	/**
	 * Finishing this level through its exit goes to game over instead of the level-done screen.
	 */
	public static byte lastLevel = 13;
	/**
	 * Set to 1 on game over and when a level fails to load; set to 0 when a new or loaded game
	 * starts.
	 */
	public static byte resetFlag = 0;
	/**
	 * Top-left of the 240 by 260 view in map pixels; cameraRight and cameraBottom are its opposite
	 * edges, recomputed in centerCamera.
	 */
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int cameraRight = cameraX + 240;
	public static int cameraBottom = cameraX + 260;
	/**
	 * Camera position before the latest recentre, copied before each call to centerCamera.
	 */
	public static int prevCameraX = 0;
	public static int prevCameraY = 0;
	/**
	 * Current level. Levels 1 to 12 run in order, and 14 and 15 are side levels reached from 4 and
	 * 8 that lead back to 5 and 9.
	 */
	public static byte level = 1;
	public boolean suspended = false;
	/**
	 * When false, exit objects of groups 21 to 23 are not drawn and value-127 exits cannot be
	 * used. Levels divisible by 4 start with it false until an enemy of group 8 to 10 dies.
	 */
	public boolean exitOpen;
	public static int screenWidth;
	public static int screenHeight;
	private Game game;
	/**
	 * A monospace (32), plain (0), large (16) font; its height sets the line spacing in
	 * drawTextPage.
	 */
	public static Font font = Font.getFont(32, 0, 16);
	public static int keyState;
	/**
	 * Created in the constructor, so it exists before centerCamera or any update reads it.
	 */
	public static GameState player;
	/**
	 * While this is true during play, the world update in run() is skipped and the message box is
	 * drawn over the level.
	 */
	private boolean messageShown = false;
	/**
	 * Set by the 0 key while the player overlaps an active object; run() uses it to open that
	 * object's message or to use the exit.
	 */
	private boolean actionPressed = false;
	private static Image outroImage;
	/**
	 * Page of text being shown. The shown page is stored back from drawTextPage, so a page past
	 * the end falls back to the last page.
	 */
	public byte textPage = 0;
	public String text = null;
	public String scoresText = null;
	/**
	 * Command type 2 is BACK. Either command opens the pause menu while playing.
	 */
	private Command leftCommand = new Command("", 2, 1);
	private Command rightCommand = new Command("", 2, 2);

	/**
	 * Caches the screen size into static fields and creates the shared player before any game step
	 * can run.
	 */
	public GameScreen(Game game) {
		this.game = game;
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		this.setCommandListener(this);
		player = new GameState((byte)1);
	}

	/**
	 * Runs the first loading step on the calling thread; later steps are queued by paint().
	 */
	public void start() {
		running = true;
		this.state = this.stateLoading;
		this.step = 0;
		this.run();
	}

	/**
	 * Acts only during play: any command pauses the game by showing pauseMenu with music.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if(this.state == this.statePlay) {
			this.menu = this.pauseMenu;
			this.openMenu(true);
		}
	}

	/**
	 * Starts a game from level 1. The level is loaded before the camera is centred so that
	 * centerCamera sees the player's new start position. A failed save is ignored.
	 */
	public void startGame() {
		// Drops the outro image so its memory can be reclaimed before the level loads.
		if(outroImage != null) {
			outroImage = null;
		}

		level = 1;
		this.exitOpen = true;
		LevelMap.loadLevel(this, level);
		player.resetStats();
		resetFlag = 0;
		System.gc();
		prevCameraX = cameraX;
		prevCameraY = cameraY;
		centerCamera(player.posX, player.posY);

		try {
			GameAssets.saveGame(player, level);
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Chooses the next level after an exit, then either loads it or starts the outro. Example:
	 * finishing level 4 with all 9 items collected gives level 14, finishing 14 gives 5, and
	 * finishing 4 with fewer items gives 5 directly. Level 12 leaves level unchanged and switches
	 * to the outro.
	 */
	private void startLevel() {
		switch(level) {
		case 4:
			// A count of 9 means every item of the group was collected; the HUD shows it as n/9.
			if(GameState.collected == 9) {
				level = 14;
			} else {
				++level;
			}
			break;
		case 8:
			if(GameState.collected == 9) {
				level = 15;
			} else {
				++level;
			}
			break;
		case 12:
			this.state = this.stateOutro;
			break;
		case 14:
			level = 5;
			break;
		case 15:
			level = 9;
			break;
		default:
			++level;
		}

		if(this.state == this.stateOutro) {
			// Frees the game images and the enemy and item lists, then loads the outro picture and
			// puts the player at (0, 131), idle and facing 1. Any failure is ignored, which leaves
			// outroImage null.
			GameAssets.releaseImages();

			try {
				LevelMap.enemies = null;
				LevelMap.items = null;
				System.gc();
				outroImage = Image.createImage("/outro.png");
				player.posX = player.startX = 0;
				player.posY = player.startY = 131;
				player.active = true;
				player.facing = player.lastFacing = 1;
				player.setState((byte)0);
				cameraX = cameraY = 0;
				Actor.setSequence(player, (byte)0, false);
				GameAssets.playMusic((byte)15);
			} catch (Exception e) {
				;
			}
		} else {
			// When the level cannot be loaded, lives drop to 0 and level 1 is reloaded. The play
			// branch of run() then sees lives ≤ 0 and switches to game over on the next step.
			if(!LevelMap.loadLevel(this, level)) {
				GameState.lives = 0;
				resetFlag = 1;
				level = 1;
				LevelMap.loadLevel(this, level);
			}

			// The side levels 14 and 15 are not saved; they start the 40-frame blinking message
			// instead.
			if(level != 15 && level != 14) {
				try {
					GameAssets.saveGame(player, level);
				} catch (Exception e) {
					;
				}
			} else {
				this.messageTimer = 40;
			}

			// The collected count restarts at the first level of each group of four, so coming
			// back from 14 to level 5 also clears it.
			if(level == 1 || level == 5 || level == 9) {
				GameState.collected = 0;
			}

			// Levels 4, 8 and 12 start with the exit closed; 4 % 4 == 0 but 5 % 4 == 1.
			if(level % 4 == 0) {
				this.exitOpen = false;
			} else {
				this.exitOpen = true;
			}

			centerCamera(player.posX, player.posY);
			prevCameraX = cameraX;
			prevCameraY = cameraY;
			// Clears any direction held across the transition so the player does not start the
			// level moving.
			GameState.inputDirection = -1;
			this.state = this.statePlay;
			GameAssets.playSound((byte)14);
			if(LevelMap.useSnow) {
				GameAssets.playMusic((byte)18);
			} else {
				GameAssets.playMusic((byte)16);
			}
		}

		System.gc();
	}

	/**
	 * Does not set menu; the caller must assign it first, or the menu shown before stays. It
	 * always returns the selection to the top entry.
	 */
	public void openMenu(boolean playMusic) {
		this.messageShown = false;
		this.actionPressed = false;
		if(playMusic) {
			GameAssets.playMusic((byte)15);
		}

		this.state = this.stateMenu;
		this.menuIndex = 0;
		this.menuCursorY = 112;
		this.menuVariant = 1;
	}

	/**
	 * Dispatches on state. Codes 48 to 57 are the number keys '0' to '9', and 1, 2, 5, 6 and 8
	 * equal the Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE, so the number pad and the
	 * cursor keys behave the same.
	 */
	public void keyPressed(int key) {
		if(this.state == this.statePlay) {
			switch(key) {
			case 1:
			case 50:
				// Up sets direction 2, left 1, right 0 and down 3; keys '1' and '3' set 5 and 6.
				GameState.inputDirection = 2;
				break;
			case 2:
			case 52:
				GameState.inputDirection = 1;
				break;
			case 5:
			case 54:
				GameState.inputDirection = 0;
				break;
			case 6:
			case 56:
				GameState.inputDirection = 3;
				break;
			case 8:
			case 53:
				// A new shot is fired only when the previous projectile is gone, the player is not
				// in state 10 and no message is open.
				if(!player.projectile.active && player.state != 10 && !this.messageShown) {
					player.turnPending = true;
					player.shoot();
					GameAssets.playSound((byte)13);
				}
				break;
			case 48:
				// Sets actionPressed if the player overlaps any active object; run() acts on it
				// during the next step.
				for(short i = 0; i < LevelMap.objects.size(); i++) {
					Actor object = (Actor)LevelMap.objects.elementAt(i);
					if(object.active && this.overlaps(player, object)) {
						this.actionPressed = true;
						GameAssets.playSound((byte)12);
					}
				}

				// When a page exists, the call throws on the null Graphics, so shownPage keeps the
				// new number and the box stays open. Example: 12 lines give pages 0 to 2; from
				// page 2 the request for page 3 cannot skip 15 lines and returns 2, which closes
				// the box.
				if(this.messageShown) {
					byte previousPage = this.textPage;
					++this.textPage;
					byte shownPage = this.textPage;

					try {
						// without a Graphics only a missing page returns normally, giving the previous page
						shownPage = this.drawTextPage(this.text, null, this.getWidth() >> 1, 3, (byte)5, this.textPage, 1);
					} catch (Exception e) {
						;
					}

					if(shownPage == previousPage) {
						this.messageShown = false;
						this.actionPressed = false;
						return;
					}
				}
				break;
			case 49:
				GameState.inputDirection = 5;
				break;
			case 51:
				GameState.inputDirection = 6;
				break;
			default:
				break;
			}
		} else if(this.state == this.stateMenu) {
			switch(key) {
			case 1:
			case 50:
				// Up from the first entry wraps to the last; with the 7 entries of mainMenu the
				// cursor becomes 112 + 6 * 20 = 232.
				this.menuCursorY -= this.lineHeight;
				--this.menuIndex;
				if(this.menuIndex < 0) {
					this.menuCursorY = (short)(112 + (this.menu.length - 1) * this.lineHeight);
					this.menuIndex = (byte)(this.menu.length - 1);
				}
				break;
			case 6:
			case 56:
				// Down past the last entry wraps to the first: 232 + 20 - 7 * 20 = 112.
				this.menuCursorY += this.lineHeight;
				++this.menuIndex;
				if(this.menuIndex > this.menu.length - 1) {
					this.menuCursorY -= (short)(this.menu.length * this.lineHeight);
					this.menuIndex = 0;
				}
				break;
			case 8:
			case 53:
				// The value of the selected entry, not its position, chooses the action, so one
				// code works in mainMenu and pauseMenu.
				if(this.menu[this.menuIndex] == 0) {
					this.messageShown = false;
					this.actionPressed = false;
					GameAssets.stopAll();
					GameAssets.playSound((byte)14);
					GameAssets.playMusic((byte)16);
					this.state = this.stateNewGame;
					// Later pauses during this game show pauseMenu, which includes resume.
					this.menu = this.pauseMenu;
				} else if(this.menu[this.menuIndex] == 2) {
					this.messageShown = false;
					this.actionPressed = false;
					GameAssets.stopAll();
					GameAssets.playSound((byte)14);
					this.state = this.stateLoadGame;
					this.screenShown = false;
					this.menu = this.pauseMenu;
				} else if(this.menu[this.menuIndex] == 1) {
					this.messageShown = false;
					this.actionPressed = false;
					this.state = this.statePlay;
					GameAssets.stopAll();
					if(LevelMap.useSnow) {
						GameAssets.playMusic((byte)18);
					} else {
						GameAssets.playMusic((byte)16);
					}
				} else if(this.menu[this.menuIndex] == 6) {
					GameAssets.stopAll();
					this.game.quit();
				} else if(this.menu[this.menuIndex] == 23) {
					// Remembers which menu opened the options and moves the cursor back by
					// menuIndex rows, giving 112.
					this.savedMenuVariant = (byte)(this.menu == this.mainMenu ? 0 : 1);
					this.menu = this.optionsMenu;
					this.menuCursorY -= (short)(this.menuIndex * this.lineHeight);
					this.menuIndex = 0;
				} else if(this.menu[this.menuIndex] == 22) {
					if(this.savedMenuVariant == 0) {
						this.menu = this.mainMenu;
						this.menuVariant = 0;
					} else {
						this.menu = this.pauseMenu;
						this.menuVariant = 1;
					}

					this.menuCursorY -= (short)(this.menuIndex * this.lineHeight);
					this.menuIndex = 0;
				} else if(this.menu[this.menuIndex] == 14) {
					// The value read here is also the one paint() uses to add the on or off suffix
					// to this entry.
					GameAssets.sfxEnabled = !GameAssets.sfxEnabled;
				} else if(this.menu[this.menuIndex] == 16) {
					GameAssets.musicEnabled = !GameAssets.musicEnabled;
					// Switching music on restarts the menu tune, since this only runs while a menu
					// is shown.
					if(!GameAssets.musicEnabled) {
						GameAssets.stopAll();
					} else {
						GameAssets.playMusic((byte)15);
					}
				} else if(this.menu[this.menuIndex] == 5) {
					// Text screens start at page 0; paint() later limits the page to what exists.
					this.text = GameAssets.getText((short)25);
					this.state = this.stateText;
					this.textPage = 0;
				} else if(this.menu[this.menuIndex] == 4) {
					this.text = GameAssets.getText((short)24) + "\n" + GameAssets.getText((short)27) + "\n" + GameAssets.getText((short)26);
					this.state = this.stateText;
					this.textPage = 0;
				} else if(this.menu[this.menuIndex] == 3) {
					this.text = GameAssets.getNamesText();
					this.scoresText = GameAssets.getScoresText();
					this.state = this.stateHighScores;
					this.textPage = 0;
				}
				break;
			default:
				break;
			}
		} else if(this.state != this.stateText && this.state != this.stateHighScores) {
			if(this.state == this.stateEnterName) {
				switch(key) {
				case 1:
				case 50:
					// Up moves to the next letter of the alphabet and wraps to index 0 past the
					// end; down does the reverse.
					nameLetters[nameCursor]++;
					if(nameLetters[nameCursor] > GameAssets.alphabet.length - 1) {
						nameLetters[nameCursor] = 0;
					}
					break;
				case 2:
				case 52:
					// The cursor wraps across the five letters in both directions.
					--nameCursor;
					if(nameCursor < 0) {
						nameCursor = (byte)(nameLetters.length - 1);
					}
					break;
				case 5:
				case 54:
					++nameCursor;
					if(nameCursor > nameLetters.length - 1) {
						nameCursor = 0;
					}
					break;
				case 6:
				case 56:
					--nameLetters[nameCursor];
					if(nameLetters[nameCursor] < 0) {
						nameLetters[nameCursor] = (byte)(GameAssets.alphabet.length - 1);
					}
					break;
				case 8:
				case 53:
					String name = "";

					for(byte i = 0; i < nameLetters.length; i++) {
						// Alphabet entries equal to char 95 are stored as spaces in the saved
						// name.
						if(GameAssets.alphabet[nameLetters[i]] == 95) {
							name += " ";
						} else {
							name += GameAssets.alphabet[nameLetters[i]];
						}
					}

					try {
						// A failed score save is ignored; the table is rebuilt and shown either
						// way, and the next menu is the main one.
						GameAssets.addScore(GameState.score, name);
					} catch (Exception e) {
						;
					}

					this.text = GameAssets.getNamesText();
					this.scoresText = GameAssets.getScoresText();
					this.state = this.stateHighScores;
					this.menu = this.mainMenu;
					this.textPage = 0;
					break;
				default:
					break;
				}
			} else if(this.state == this.stateOutro && (key == 48 || key == 53)) {
				if(this.messageShown) {
					byte previousPage = this.textPage;
					++this.textPage;
					byte shownPage = this.textPage;

					try {
						shownPage = this.drawTextPage(this.text, null, this.getWidth() >> 1, 145 + messageY, (byte)3, this.textPage, 1);
					} catch (Exception e) {
						;
					}

					if(shownPage == previousPage) {
						this.messageShown = false;
						this.actionPressed = false;
						this.state = this.stateGameOver;
						return;
					}
				} else {
					this.state = this.stateGameOver;
				}
			}
		} else {
			// Text and high-score screens: up and down change the page and fire returns to the
			// menu. Down has no upper limit here because paint() clamps textPage to the last page.
			switch(key) {
			case 1:
			case 50:
				if(this.textPage > 0) {
					--this.textPage;
				}
				break;
			case 6:
			case 56:
				++this.textPage;
				break;
			case 8:
			case 53:
				this.textPage = 0;
				this.state = this.stateMenu;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Releasing any key stops movement. State 10 gets its collision offset reset on release, and
	 * the player goes back to state 0 unless in state 3, 5, 6, 7 or 8.
	 */
	public void keyReleased(int key) {
		if(this.state == this.statePlay) {
			keyState = 0;
			GameState.inputDirection = -1;
			if(player.state == 10) {
				player.setOffset(3, 0, (byte)(player.width - 6), (byte)(player.height - 3));
			}

			if(player.state != 3 && player.state != 5 && player.state != 6 && player.state != 7 && player.state != 8) {
				player.setState((byte)0);
			}
		}

	}

	/**
	 * Draws the current state, then queues run() with callSerially so the next step follows this
	 * paint. It is synchronized on the canvas.
	 */
	public synchronized void paint(Graphics graphics) {
		graphics.setFont(font);
		if(running) {
			if(this.state == this.statePlay) {
				// drawActor and the marker code change the clip, so the full screen is restored
				// first.
				graphics.setClip(0, 0, screenWidth, screenHeight);
				LevelMap.paintMap(graphics);
				graphics.setColor(0);

				// Drawing order sets layering: items, objects, enemies, HUD, player, enemy shots,
				// projectile, effects, particles, then the message box and the blinking text on
				// top.
				for(short i = 0; i < LevelMap.items.size(); i++) {
					this.drawActor(graphics, (Actor)LevelMap.items.elementAt(i));
				}

				for(short i = 0; i < LevelMap.objects.size(); i++) {
					Actor object = (Actor)LevelMap.objects.elementAt(i);
					// Exit objects of groups 21 to 23 are hidden while exitOpen is false.
					if(object.group < 21 || object.group > 23 || this.exitOpen) {
						this.drawActor(graphics, object);
					}

					// exit marker
					if(object.value == 127 && (object.group < 21 || object.group > 23)) {
						graphics.setClip(cameraX, cameraY, screenWidth, screenHeight);

						// The +12 matches drawActor's vertical offset, and animOffset moves the
						// marker right by 0 to 3 px each frame.
						int markerX = object.posX - cameraX + 1 + this.animOffset;
						int markerY = object.posY + 12 - cameraY - 1;
						int drawX = markerX;
						int drawY = markerY;
						int boxW = 30;
						int boxH = 30;
						if(markerX < 0) {
							boxW += markerX;
							markerX = 0;
						}

						if(markerY < 0) {
							boxH += markerY;
							markerY = 0;
						}

						// A 30 by 30 clip ending at markerY, trimmed at the left and top screen
						// edges. With the image's bottom-left placed 90 px further left, the clip
						// shows the image's columns 90 to 119.
						graphics.setClip(markerX, markerY - boxH, boxW, boxH);
						graphics.drawImage(GameAssets.images[12], drawX - 90, drawY, 36);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
				}

				// Counts 3, 2, 1, 0 and back to 3, one step per painted frame.
				if(this.animOffset == 0) {
					this.animOffset = 3;
				} else {
					--this.animOffset;
				}

				for(short i = 0; i < LevelMap.enemies.size(); i++) {
					this.drawActor(graphics, (Actor)LevelMap.enemies.elementAt(i));
				}

				this.drawHud(graphics);
				this.drawActor(graphics, player);

				// Slots in the shot array can be null, and inactive shots are skipped.
				for(short i = 0; i < EnemyBehavior.shots.length; i++) {
					if(EnemyBehavior.shots[i] != null && EnemyBehavior.shots[i].active) {
						this.drawActor(graphics, EnemyBehavior.shots[i]);
					}
				}

				this.drawActor(graphics, player.projectile);

				for(short i = 0; i < LevelMap.effects.size(); i++) {
					this.drawActor(graphics, (Actor)LevelMap.effects.elementAt(i));
				}

				for(short i = 0; i < LevelMap.particles.length; i++) {
					this.drawActor(graphics, LevelMap.particles[i]);
				}

				if(this.messageShown) {
					this.drawMessageBox(graphics);
				}

				if(this.messageTimer > 0) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(41186);
					// Drawn only on even timer values, so the text blinks while the counter runs
					// down to 0.
					if(this.messageTimer % 2 == 0) {
						graphics.drawString(GameAssets.getText((short)7), this.getWidth() >> 1, this.getHeight() >> 1, 1 | 16);
					}

					--this.messageTimer;
				}
			} else if(this.state == this.stateLoading) {
				// Loading screen: the menu background with the intro image centred horizontally.
				// Anchor 36 is BOTTOM|LEFT, so the image's bottom edge is at y 251.
				graphics.drawImage(GameAssets.menuImage, 0, 0, 20);
				graphics.drawImage(this.introImage, screenWidth / 2 - this.introImage.getWidth() / 2, 251, 36);
				graphics.setColor(10658466);
			} else if(this.state == this.stateMenu) {
				graphics.drawImage(GameAssets.menuImage, 0, 0, 20);
				// Three rows are drawn 23 px apart from menuY, and the selected entry is always
				// the middle row. Entries 14 and 16 get text 17 or 18 appended depending on their
				// flag. Only the selected entry gets a black shadow 1 px down and right, and its
				// width is kept to place the arrows.
				short offsetY = 0;
				short selectedWidth = 0;

				// the selected entry with one neighbour above and below, wrapping around
				for(byte i = (byte)(this.menuIndex - 1); i <= (byte)(this.menuIndex + 1); i++) {
					byte item = i;
					if(i < 0) {
						item = (byte)(this.menu.length - 1);
					} else if(i > this.menu.length - 1) {
						item = 0;
					}

					String label = GameAssets.getText((short)this.menu[item]);
					if(this.menu[item] == 14) {
						if(GameAssets.sfxEnabled) {
							label = GameAssets.getText((short)this.menu[item]) + GameAssets.getText((short)17);
						} else {
							label = GameAssets.getText((short)this.menu[item]) + GameAssets.getText((short)18);
						}
					} else if(this.menu[item] == 16) {
						if(GameAssets.musicEnabled) {
							label = GameAssets.getText((short)this.menu[item]) + GameAssets.getText((short)17);
						} else {
							label = GameAssets.getText((short)this.menu[item]) + GameAssets.getText((short)18);
						}
					}

					if(item == this.menuIndex) {
						selectedWidth = (short)font.stringWidth(label);
						graphics.setColor(0);
						graphics.drawString(label, (screenWidth >> 1) + 1, this.menuY + offsetY + 1, 17);
					}

					graphics.setColor(8553090);
					graphics.drawString(label, screenWidth >> 1, this.menuY + offsetY, 17);
					offsetY += this.lineHeight + 3;
				}

				// '>' sits 20 px left of the selected label and '<' sits 5 px right of it (arrowX
				// + width + 25). Both move 1 px inward every other frame.
				short arrowX = (short)((screenWidth >> 1) - (selectedWidth >> 1) - 20);
				graphics.setColor(0);
				graphics.drawChar('>', arrowX + this.animOffset, this.menuY + this.lineHeight + 3, 20);
				graphics.drawChar('<', (short)(arrowX + (selectedWidth + 25)) - this.animOffset, this.menuY + this.lineHeight + 3, 20);
				if(this.animOffset == 0) {
					this.animOffset = 1;
				} else {
					this.animOffset = 0;
				}
			} else if(this.state != this.stateNewGame && this.state != this.stateLevelDone && this.state != this.stateLoadGame && this.state != this.stateGameOver) {
				if(this.state == this.stateText) {
					graphics.drawImage(GameAssets.menuImage, 0, 0, 20);
					graphics.setColor(0);
					// A black pass is drawn 1 px down and right, then the coloured pass. Only the
					// second pass stores the returned page, which pulls a page number that is too
					// high back to the last page.
					this.drawTextPage(this.text, graphics, (this.getWidth() >> 1) + 1, textY + 1, (byte)5, this.textPage, 1);
					graphics.setColor(8684676);
					this.textPage = this.drawTextPage(this.text, graphics, this.getWidth() >> 1, textY, (byte)5, this.textPage, 1);
				} else if(this.state == this.stateHighScores) {
					graphics.drawImage(GameAssets.menuImage, 0, 0, 20);
					graphics.setColor(0);
					graphics.drawString(GameAssets.getText((short)3), (this.getWidth() >> 1) + 1, textY + 1, 1 | 16);
					// Two columns of up to 10 lines, always page 0: scores from x 40 and names
					// from x 120. Anchor 4 is LEFT.
					this.drawTextPage(this.scoresText, graphics, 41, textY + this.lineHeight + 11, (byte)10, (byte)0, 4);
					this.drawTextPage(this.text, graphics, 121, textY + this.lineHeight + 11, (byte)10, (byte)0, 4);
					graphics.setColor(10658466);
					graphics.drawString(GameAssets.getText((short)3), this.getWidth() >> 1, textY, 1 | 16);
					this.drawTextPage(this.scoresText, graphics, 40, textY + this.lineHeight + 10, (byte)10, (byte)0, 4);
					this.drawTextPage(this.text, graphics, 120, textY + this.lineHeight + 10, (byte)10, (byte)0, 4);
				} else if(this.state == this.stateEnterName) {
					graphics.drawImage(GameAssets.menuImage, 0, 0, 20);
					graphics.setColor(0);
					graphics.drawString(GameAssets.getText((short)3), (this.getWidth() >> 1) + 1, textY + 1, 1 | 16);
					graphics.drawString(GameAssets.getText((short)10), 26, textY + this.lineHeight + 9 + 1, 4 | 16);
					graphics.drawString(String.valueOf(GameState.score), (this.getWidth() >> 1) + 31, textY + this.lineHeight + 9 + 1, 4 | 16);
					graphics.drawString(GameAssets.getText((short)9), (this.getWidth() >> 1) + 1, textY + 3 * this.lineHeight + 6 + 1, 1 | 16);
					graphics.setColor(10658466);
					graphics.drawString(GameAssets.getText((short)3), this.getWidth() >> 1, textY, 1 | 16);
					graphics.drawString(GameAssets.getText((short)10), 25, textY + this.lineHeight + 9, 4 | 16);
					graphics.drawString(String.valueOf(GameState.score), (this.getWidth() >> 1) + 30, textY + this.lineHeight + 9, 4 | 16);
					graphics.drawString(GameAssets.getText((short)9), this.getWidth() >> 1, textY + 3 * this.lineHeight + 6, 1 | 16);

					// Five letters 18 px apart, starting 35 px left of centre; the letter at
					// nameCursor is drawn in white over its shadow.
					short letterX = (short)((this.getWidth() >> 1) - 35);

					for(byte i = 0; i < nameLetters.length; i++) {
						graphics.setColor(0);
						graphics.drawChar(GameAssets.alphabet[nameLetters[i]], letterX + 1, 197, 1 | 16);
						if(i == nameCursor) {
							graphics.setColor(16777215);
						} else {
							graphics.setColor(8684676);
						}

						graphics.drawChar(GameAssets.alphabet[nameLetters[i]], letterX, 196, 1 | 16);
						letterX += 18;
					}
				} else if(this.state == this.stateOutro) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					// The outro draws the picture, the walking player and, once shown, the text 3
					// lines at a time.
					graphics.drawImage(outroImage, 4, 0, 20);
					this.drawActor(graphics, player);
					if(this.messageShown) {
						graphics.setColor(41186);
						graphics.setFont(font);
						this.textPage = this.drawTextPage(this.text, graphics, this.getWidth() >> 1, 145 + messageY, (byte)3, this.textPage, 1);
					}
				}
			} else {
				// Transition screens: text 20 for level done, text 13 over the menu background for
				// new game and load, and text 19 for game over. Setting screenShown tells run()
				// that the frame was drawn.
				if(this.state == this.stateLevelDone) {
					graphics.setColor(0);
					graphics.drawString(GameAssets.getText((short)20), (this.getWidth() >> 1) + 1, (this.getHeight() >> 1) - 10 + 1, 1 | 16);
					graphics.setColor(41186);
					graphics.drawString(GameAssets.getText((short)20), this.getWidth() >> 1, (this.getHeight() >> 1) - 10, 1 | 16);
				} else if(this.state != this.stateGameOver) {
					graphics.drawImage(GameAssets.menuImage, 0, 0, 20);
					graphics.setColor(0);
					graphics.drawString(GameAssets.getText((short)13), (this.getWidth() >> 1) + 1, (this.getHeight() >> 1) + 1, 1 | 16);
					if(this.state == this.stateLevelDone) {
						graphics.setColor(41186);
					} else {
						graphics.setColor(10658466);
					}

					graphics.drawString(GameAssets.getText((short)13), this.getWidth() >> 1, this.getHeight() >> 1, 1 | 16);
				} else {
					graphics.setColor(0);
					graphics.drawString(GameAssets.getText((short)19), (this.getWidth() >> 1) + 1, (this.getHeight() >> 1) - 60 + 1, 1 | 16);
					graphics.setColor(41186);
					graphics.drawString(GameAssets.getText((short)19), this.getWidth() >> 1, (this.getHeight() >> 1) - 60, 1 | 16);
				}

				this.screenShown = true;
			}

			// Keeps the loop going: run() follows once this paint has finished.
			this.game.display.callSerially(this);
		}

	}

	/**
	 * The life icon is the top part of lifeImage as an empty backdrop, with the bottom part
	 * clipped to a height in proportion to health. Example: health 50 gives 26 * 25 / 25 = 26 px
	 * (full), and health 20 gives 26 * 10 / 25 = 10 px.
	 */
	private void drawHud(Graphics graphics) {
		graphics.setClip(4, 2, 24, 26);
		graphics.drawImage(GameAssets.lifeImage, 4, -24, 20);
		short healthHeight = (short)(26 * (player.health >> 1) / 25);
		graphics.setClip(4, 28 - healthHeight, 24, healthHeight);
		graphics.drawImage(GameAssets.lifeImage, 4, 2, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if(LevelMap.useSnow) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(0);
		}

		// Only lives beyond the current one are shown, and nothing is drawn when that number is 0.
		if(GameState.lives - 1 > 0) {
			graphics.drawString(String.valueOf(GameState.lives - 1), 32, 3, 4 | 16);
		}

		// Two 30 px icons cut from images[9]: the clip at x 60 with the image drawn at -60 shows
		// its columns 120 to 149, and the clip at 150 with the image at 0 shows columns 150 to
		// 179.
		graphics.setClip(60, 1, 30, 30);
		graphics.drawImage(GameAssets.images[9], -60, 1, 4 | 16);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawString(String.valueOf(GameState.score), 96, 3, 4 | 16);
		graphics.setClip(150, 1, 30, 30);
		graphics.drawImage(GameAssets.images[9], 0, 1, 4 | 16);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawString(GameState.collected + "/9", 186, 3, 4 | 16);
		// In player state 6 a bar fills upward from y 30 in proportion to attackTimer; half of
		// maxAttack gives 25 / 2 = 12 px.
		if(player.state == 6) {
			short powerHeight = (short)(player.attackTimer * 25 / GameState.maxAttack);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.drawRect(screenWidth - 13, 4, 9, 26);
			graphics.setColor(41186);
			graphics.fillRect(screenWidth - 12, 30 - powerHeight, 8, powerHeight);
		}

	}

	/**
	 * A black band five text lines tall plus 10 px across the 240 px width, with the vignette
	 * image centred just below it. Text is drawn 5 lines per page, and the returned page is stored
	 * so a page past the end falls back.
	 */
	private void drawMessageBox(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.setFont(font);
		int boxHeight = font.getHeight() * 5 + 10;
		graphics.fillRect(0, 0, 240, boxHeight);
		graphics.drawImage(GameAssets.vignetteImage, (screenWidth >> 1) - (GameAssets.vignetteImage.getWidth() >> 1), boxHeight - 2, 20);
		graphics.setColor(41186);
		this.textPage = this.drawTextPage(this.text, graphics, this.getWidth() >> 1, messageY, (byte)5, this.textPage, 1);
	}

	/**
	 * Splits text on '\n' and draws lines pages * targetPage to pages * (targetPage + 1) - 1, one
	 * font height apart. It returns targetPage when that page exists; otherwise it returns
	 * targetPage - 1 without drawing. A Graphics is needed only when the page exists. Example:
	 * "a\nb\nc" with 2 lines per page: page 1 skips 2 lines and draws "c"; page 2 finds only 2
	 * newlines and returns 1.
	 */
	private byte drawTextPage(String text, Graphics graphics, int x, int y, byte pages, byte targetPage, int anchor) {
		short start = 0;

		// skip the lines of the pages before the requested one
		byte skipLines = (byte)(pages * targetPage);
		byte line = 0;
		short end;
		while(line < skipLines) {
			end = (short)this.text.indexOf("\n", start);
			if(end == -1) {
				return (byte)(targetPage - 1);
			}

			++line;
			start = (short)(end + 1);
		}

		for(line = 0; line < pages; ++line) {
			end = (short)text.indexOf("\n", start + 1);
			if(end == -1) {
				end = (short)text.length();
			}

			// Bit 0x10 is TOP, combined with the caller's horizontal anchor.
			graphics.drawString(text.substring(start, end), x, y, 0x10 | anchor);
			y += font.getHeight();
			start = (short)(end + 1);
			// Stops early when the text ends partway through the page.
			if(start >= text.length()) {
				break;
			}
		}

		return targetPage;
	}

	/**
	 * Draws an active actor whose posY is its bottom edge; on screen that is posY + 12 - cameraY.
	 * The clip is cut to the visible part of its cell, and the clip size in force before the call
	 * is restored afterwards. Example: posX 10, cameraX 20, width 30 gives screenX -10, so the
	 * clip runs from 0 to 20 while the sheet is still placed from -10, which shows the right two
	 * thirds of the cell.
	 */
	private void drawActor(Graphics graphics, Actor actor) {
		if(actor.active) {
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			int screenX = actor.posX - cameraX;
			int screenY = actor.posY + 12 - cameraY;
			int drawX = screenX;
			int drawY = screenY;
			int visibleWidth = actor.width;
			int visibleHeight = actor.height;
			if(screenX < 0) {
				visibleWidth += screenX;
				screenX = 0;
			}

			if(screenY - visibleHeight < 0) {
				// When the top would be above the screen, the clip height becomes screenY, so the
				// clip starts at y 0.
				visibleHeight -= visibleHeight - screenY;
			}

			graphics.setClip(screenX, screenY - visibleHeight, visibleWidth, visibleHeight);
			// The sprite sheet is shifted so that column cellCol and row cellRow fall inside the
			// clip, with anchor 36 (bottom left) at the actor's feet.
			graphics.drawImage(actor.image, drawX - actor.cellCol * actor.width, drawY - actor.cellRow * actor.height, 36);
			graphics.setClip(0, 0, clipWidth, clipHeight);
			// health bar of the boss types
			if(actor.group >= 8 && actor.group <= 10) {
				// A 3 px dark bar spans the actor's width just above its sprite, then the filled
				// part is drawn over it; width 48 at half of bossHealth gives 24 px.
				graphics.setColor(7965547);
				graphics.fillRect(actor.posX - cameraX, actor.posY - actor.height - cameraY - 12 + 2, actor.width, 3);
				graphics.setColor(8126233);
				// The boss bar width is actor.width * health / LevelMap.bossHealth.
				graphics.fillRect(actor.posX - cameraX, actor.posY - actor.height - cameraY - 12 + 2, actor.width * actor.health / LevelMap.bossHealth, 3);
			}

		}
	}

	/**
	 * Boxes grow right from boxLeft and up from boxBottom. The test is strict, so boxes that only
	 * touch edges do not overlap: left 0 width 10 against left 10 gives false.
	 */
	public boolean overlaps(Actor actor, Actor other) {
		return other.boxLeft + other.boxWidth > actor.boxLeft && other.boxBottom > actor.boxBottom - actor.boxHeight && other.boxLeft < actor.boxLeft + actor.boxWidth && other.boxBottom - other.boxHeight < actor.boxBottom;
	}

	/**
	 * True when posX ≥ x1, posX - width ≤ x2, posY ≥ y1 and posY - height ≤ y2. run() calls it
	 * with a 160 px margin around the view.
	 */
	public boolean isInView(Actor actor, int x1, int y1, int x2, int y2) {
		return actor.posX >= x1 && actor.posX - actor.width <= x2 && actor.posY >= y1 && actor.posY - actor.height <= y2;
	}

	/**
	 * Centres the 240 px view on the player's middle and puts the player's bottom 130 px below the
	 * view top, clamped to 0 and to the map size. Example: map width 480, posX 420, width 30 give
	 * cameraX 315 and right edge 555, which is clamped to 480, so cameraX becomes 240.
	 */
	private static void centerCamera(int x, int y) {
		cameraX = player.posX + (player.width >> 1) - 120;
		if(cameraX < 0) {
			cameraX = 0;
			cameraRight = cameraX + 240;
		} else {
			cameraRight = player.posX + (player.width >> 1) + 120;
			if(cameraRight > LevelMap.mapWidth) {
				cameraRight = LevelMap.mapWidth;
				cameraX = cameraRight - 240;
			}
		}

		cameraY = player.posY - 130;
		if(cameraY < 0) {
			cameraY = 0;
			cameraBottom = cameraY + 260;
		} else {
			cameraBottom = player.posY + 130;
			if(cameraBottom > LevelMap.mapHeight) {
				cameraBottom = LevelMap.mapHeight;
				cameraY = cameraBottom - 260;
			}
		}

	}

	/**
	 * Each time the canvas becomes visible, the menu tune starts.
	 */
	public void showNotify() {
		GameAssets.playMusic((byte)15);
	}

	public void hideNotify() {
		GameAssets.stopAll();
		// Losing the screen stops the sound and leaves the game in the menu, so play does not
		// continue in the background; loading goes on to the main menu.
		if(this.state != this.stateLoading) {
			this.openMenu(false);
		}
	}

	/**
	 * One step of the current state per call. A play step, unless a message is open, does the
	 * following in order: blinks an invulnerable player, updates the player and projectile,
	 * recentres the camera, then updates the actors within 160 px of the view, removes finished
	 * effects, and handles objects, pickups, enemy hits and shots. It then repaints and sleeps 40
	 * ms.
	 */
	public void run() {
		try {
			if(running) {
				if(this.state == this.statePlay) {
					if(!this.messageShown) {
						// While player.timer runs down, the player is inactive every other frame,
						// so drawActor skips it and it flickers; at 0 it is made active again. A
						// timer of 20 gives about 0.8 s.
						if(player.timer > 0) {
							--player.timer;
							if(player.visible) {
								player.active = false;
							} else {
								player.active = true;
							}

							player.visible = !player.visible;
							if(player.timer == 0) {
								player.active = true;
							}
						}

						player.update();
						if(player.projectile.active) {
							EnemyBehavior.update(player.projectile);
						}

						// The old camera is saved before recentring so the previous and new
						// positions are both available.
						prevCameraX = cameraX;
						prevCameraY = cameraY;
						centerCamera(player.posX, player.posY);

						// Enemies, items and objects outside the enlarged view are made inactive,
						// which stops their update, drawing and collisions.
						for(short i = 0; i < LevelMap.enemies.size(); i++) {
							Actor enemy = (Actor)LevelMap.enemies.elementAt(i);
							if(this.isInView(enemy, cameraX - 160, cameraY - 160, cameraRight + 160, cameraBottom + 160)) {
								enemy.active = true;
								EnemyBehavior.update(enemy);
							} else {
								enemy.active = false;
							}
						}

						for(short i = 0; i < EnemyBehavior.shots.length; i++) {
							if(EnemyBehavior.shots[i] != null && EnemyBehavior.shots[i].active) {
								EnemyBehavior.update(EnemyBehavior.shots[i]);
							}
						}

						for(short i = 0; i < LevelMap.items.size(); i++) {
							Actor item = (Actor)LevelMap.items.elementAt(i);
							if(this.isInView(item, cameraX - 160, cameraY - 160, cameraRight + 160, cameraBottom + 160)) {
								item.active = true;
								EnemyBehavior.update(item);
							} else {
								item.active = false;
							}
						}

						for(short i = 0; i < LevelMap.objects.size(); i++) {
							Actor object = (Actor)LevelMap.objects.elementAt(i);
							if(this.isInView(object, cameraX - 160, cameraY - 160, cameraRight + 160, cameraBottom + 160)) {
								object.active = true;
								EnemyBehavior.update(object);
							} else {
								object.active = false;
							}
						}

						for(short i = 0; i < LevelMap.effects.size(); i++) {
							Actor effect = (Actor)LevelMap.effects.elementAt(i);
							EnemyBehavior.update(effect);
							if(!effect.active) {
								LevelMap.effects.removeElementAt(i);
							}
						}

						// An object reacts only while its timer is 0, and the timer goes back to 0
						// once the player steps off. An exit (value 127) needs exitOpen and either
						// the action key or level 4, 8 or 12, where touching it is enough. Its
						// timer becomes -1 so it fires once, and it adds 25 points. Any other
						// object loads its text and opens it only when the action key was pressed.
						for(short i = 0; i < LevelMap.objects.size(); i++) {
							Actor object = (Actor)LevelMap.objects.elementAt(i);
							if(object.active) {
								if(this.overlaps(player, object)) {
									if(object.timer == 0) {
										if(object.value == 127) {
											if(this.exitOpen && (this.actionPressed || level == 4 || level == 8 || level == 12)) {
												if(level == 4 || level == 8 || level == 12) {
													GameAssets.playSound((byte)0);
												}

												object.timer = -1;
												GameState.score += 25;
												if(level == lastLevel) {
													this.state = this.stateGameOver;
												} else {
													this.state = this.stateLevelDone;
												}

												this.actionPressed = false;
											}
										} else {
											this.textPage = 0;
											this.text = GameAssets.getText((short)object.value);
											if(this.actionPressed) {
												this.messageShown = true;
											}
										}
									}
								} else {
									object.timer = 0;
								}
							}
						}

						// Pickup effects by group: 12 adds a life, 13 raises the weapon up to 2,
						// 14 adds 15 health capped at 50, 15 sets player state 6, 16 adds a point
						// and 24 counts a collected item.
						for(short i = 0; i < LevelMap.items.size(); i++) {
							Actor item = (Actor)LevelMap.items.elementAt(i);
							if(item.active && this.overlaps(player, item)) {
								switch(item.group) {
								case 12:
									++GameState.lives;
									GameAssets.playSound((byte)1);
									break;
								case 13:
									if(player.weaponLevel < 2) {
										++player.weaponLevel;
									}

									GameAssets.playSound((byte)3);
									break;
								case 14:
									player.health += 15;
									if(player.health > 50) {
										player.health = 50;
									}

									GameAssets.playSound((byte)2);
									break;
								case 15:
									player.setState((byte)6);
									GameAssets.playSound((byte)4);
									break;
								case 16:
									++GameState.score;
									GameAssets.playSound((byte)5);
									break;
								case 24:
									++GameState.collected;
									GameAssets.playSound((byte)6);
									break;
								default:
									break;
								}

								// On level 6, group 15 pickups are not removed, so they apply
								// again on every step the player touches them. Every other pickup
								// is removed and replaced by a 30 by 30 effect.
								if(level != 6 || item.group != 15) {
									LevelMap.items.removeElementAt(i);
									Actor effect = new Actor((byte)18, (byte)12, item.posX, item.posY, (byte)30, (byte)30, (byte)100, (byte)0, (short)0, (short)0, (short)0);
									Actor.setSequence(effect, (byte)0, true);
									effect.active = true;
									LevelMap.effects.addElement(effect);
								}
							}
						}

						for(short i = 0; i < LevelMap.enemies.size(); i++) {
							Actor enemy = (Actor)LevelMap.enemies.elementAt(i);
							if(enemy.active) {
								// A hit enemy flickers the same way as the player while
								// enemy.timer runs down.
								if(enemy.timer > 0) {
									--enemy.timer;
									if(enemy.visible) {
										enemy.active = false;
									} else {
										enemy.active = true;
									}

									enemy.visible = !enemy.visible;
									if(enemy.timer == 0) {
										enemy.active = true;
									}
								}

								// Contact damage applies only when the player is not invulnerable
								// and not in state 8. Health ≤ 0 sets state 8; otherwise the
								// player gets 20 frames of invulnerability.
								if(player.timer == 0 && this.overlaps(player, enemy) && player.state != 8) {
									player.health -= enemy.damage;
									if(player.health <= 0) {
										player.setState((byte)8);
										GameAssets.playSound((byte)9);
									} else {
										player.timer = 20;
										GameAssets.playSound((byte)11);
									}
								}

								// The projectile ends on its first hit. A kill adds the enemy's
								// points, and groups 8 to 10 also open the exit. A value of 12 to
								// 16 or 24 (sign ignored) drops a pickup of that group, and the
								// enemy is replaced by a 48 by 48 explosion. A survivor flickers
								// for 10 frames.
								if(player.projectile.active && this.overlaps(player.projectile, enemy)) {
									enemy.health -= player.projectile.damage;
									player.projectile.active = false;
									if(enemy.health <= 0) {
										GameState.score += enemy.points;
										if(enemy.group >= 8 && enemy.group <= 10) {
											this.exitOpen = true;
											GameAssets.playSound((byte)7);
										} else {
											GameAssets.playSound((byte)8);
										}

										if(Math.abs(enemy.value) >= 12 && Math.abs(enemy.value) <= 16 || Math.abs(enemy.value) == 24) {
											Actor drop = new Actor((byte)Math.abs(enemy.value), (byte)9, enemy.posX, enemy.posY, (byte)30, (byte)30, (byte)0, (byte)0, (short)0, (short)0, (short)0);
											Actor.setSequence(drop, (byte)0, true);
											drop.active = true;
											LevelMap.items.addElement(drop);
										}

										LevelMap.enemies.removeElementAt(i);
										Actor explosion = new Actor((byte)19, (byte)11, enemy.posX, enemy.posY, (byte)48, (byte)48, (byte)100, (byte)0, (short)0, (short)0, (short)0);
										Actor.setSequence(explosion, (byte)0, true);
										explosion.active = true;
										LevelMap.effects.addElement(explosion);
									} else {
										enemy.timer = 10;
										GameAssets.playSound((byte)10);
									}
								}
							}
						}

						// Enemy shots follow the same damage rule as contact and end on a hit.
						for(short i = 0; i < EnemyBehavior.shots.length; i++) {
							if(EnemyBehavior.shots[i] != null && EnemyBehavior.shots[i].active && player.state != 8 && player.timer == 0 && this.overlaps(player, EnemyBehavior.shots[i])) {
								player.health -= EnemyBehavior.shots[i].damage;
								if(player.health <= 0) {
									player.setState((byte)8);
									GameAssets.playSound((byte)9);
								} else {
									player.timer = 20;
								}

								EnemyBehavior.shots[i].active = false;
							}
						}

						for(short i = 0; i < LevelMap.particles.length; i++) {
							EnemyBehavior.update(LevelMap.particles[i]);
						}
					}

					// Checked even while a message is open, so losing the last life always ends
					// play.
					if(GameState.lives <= 0) {
						this.state = this.stateGameOver;
					}

					this.repaint();

					try {
						Thread.sleep(40L);
					} catch (Exception e) {
						;
					}
				} else if(this.state == this.stateOutro) {
					try {
						Thread.sleep(200L);
					} catch (Exception e) {
						;
					}

					if(player.posX - player.startX < 64) {
						player.posX += 8;
						Actor.updateBox(player);
					} else if(!this.actionPressed && !this.messageShown) {
						player.setState((byte)0);
						Actor.updateBox(player);
						this.messageShown = true;
						this.textPage = 0;
						this.text = GameAssets.getText((short)42);
					}

					this.repaint();
				} else if(this.state == this.stateLoading) {
					// The loading step does not sleep. Step 0 loads the intro and menu images,
					// step 1 loads the other assets and level data with failures ignored, steps 2
					// to 4 only repaint, and step 5 opens the main menu.
					if(this.step == 0) {
						this.introImage = Image.createImage("/intro.png");
						GameAssets.menuImage = Image.createImage("/menu.png");
					} else if(this.step == 1) {
						try {
							GameAssets.loadGameImages();
							GameAssets.loadSounds();
							GameAssets.playMusic((byte)15);
							LevelMap.loadTileData();
							LevelMap.loadMapData();
						} catch (Exception e) {
							;
						}
					} else if(this.step == 5) {
						this.introImage = null;
						this.menu = this.mainMenu;
						this.menuVariant = 0;
						this.state = this.stateMenu;
					}

					this.repaint();
					++this.step;
				} else if(this.state == this.stateMenu) {
					this.repaint();

					try {
						Thread.sleep(50L);
					} catch (Exception e) {
						;
					}
				} else if(this.state == this.stateNewGame) {
					// The two commands are added only on the first new game or load after loading,
					// while step is still above 0.
					if(this.step > 0) {
						this.addCommand(this.leftCommand);
						this.addCommand(this.rightCommand);
						this.step = 0;
					}

					this.repaint();
					// Waits until paint() has shown the screen, then pauses 100 ms before the
					// level loads.
					if(this.screenShown) {
						this.screenShown = false;
						try {
							Thread.sleep(100L);
						} catch (Exception e) {
							;
						}

						this.startGame();
						this.state = this.statePlay;
					}
				} else if(this.state == this.stateLevelDone) {
					this.repaint();
					if(this.screenShown) {
						this.screenShown = false;
						// Loads the next level or starts the outro, then saves after 500 ms if
						// play resumed on a level other than 14 or 15.
						this.startLevel();

						try {
							Thread.sleep(500L);
							if(level != 15 && level != 14 && this.state == this.statePlay) {
								GameAssets.saveGame(player, level);
							}
						} catch (Exception e) {
							;
						}
					}
				} else if(this.state == this.stateLoadGame) {
					if(this.step > 0) {
						this.addCommand(this.leftCommand);
						this.addCommand(this.rightCommand);
						this.step = 0;
					}

					this.repaint();
					if(this.screenShown) {
						try {
							Thread.sleep(100L);
							// A result of -1 falls back to level 1. Any exception while loading
							// starts a new game instead.
							level = GameAssets.loadGame(player);
							if(level == -1) {
								level = 1;
							}

							LevelMap.loadLevel(this, level);
							// The same exit rule as startLevel: closed on levels divisible by 4.
							if(level % 4 == 0) {
								this.exitOpen = false;
							} else {
								this.exitOpen = true;
							}

							if(LevelMap.useSnow) {
								GameAssets.playMusic((byte)18);
							} else {
								GameAssets.playMusic((byte)16);
							}

							System.gc();
						} catch (Exception e) {
							this.startGame();
						}

						resetFlag = 0;
						System.gc();
						centerCamera(player.posX, player.posY);
						prevCameraX = cameraX;
						prevCameraY = cameraY;
						this.state = this.statePlay;
					}
				} else if(this.state != this.stateText && this.state != this.stateHighScores && this.state != this.stateEnterName) {
					if(this.state == this.stateGameOver) {
						// After the screen has shown for 1.5 s, a score that ranks goes to name
						// entry and any other score goes to the table. The game then resets to
						// level 1 with the main menu and the menu tune.
						if(this.screenShown) {
							this.screenShown = false;
							try {
								Thread.sleep(1500L);
							} catch (Exception e) {
								;
							}

							if(GameAssets.findScoreRank(GameState.score) != -1) {
								this.state = this.stateEnterName;
								nameCursor = 0;
							} else {
								this.text = GameAssets.getNamesText();
								this.scoresText = GameAssets.getScoresText();
								this.state = this.stateHighScores;
								this.textPage = 0;
							}

							this.menu = this.mainMenu;
							level = 1;
							resetFlag = 1;
							GameAssets.playMusic((byte)15);
						}

						this.repaint();
					}
				} else {
					// The text, high-score and name-entry screens only repaint; their changes come
					// from key presses.
					this.repaint();
				}
			}
		} catch (Exception e) {
			;
		}

	}
}
