/*
 * Runs the game as a full-screen Canvas: its run loop repaints about every 80 ms, and keyPressed
 * only queues key codes, which the next paint handles on the painting thread before it draws. Each
 * paint first applies a scene change requested through nextSceneId, then handles the queued keys,
 * then draws either the battle or a menu. Almost all state lives in statics that TileMap,
 * ScriptPlayer, BattleAi and Unit also read and write. A stage is started by putting its id in
 * sceneName; the next battle frame passes it to loadStage, which also records it in the "progress"
 * store so the main menu can offer Continue.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's canvas: the loop, the scenes (6 sound question, 0 main menu, 3 battle), the turns
 * of a stage, and the hooks that the script commands call.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static int screenWidth;
	public static int screenHeight;
	public static Graphics canvasGraphics;
	public static BitmapFont font;
	public static int lineHeight;
	public static int lineGap = 12;
	public static int blinkCounter;
	public static int frameCount;

	// scenes and menus
	public static int baseState = 6;
	/**
	 * A scene to switch to, or -1 for none; paint applies it and clears it before handling keys,
	 * so queued keys already act on the new scene.
	 */
	public static int nextSceneId = -1;
	public static int screenState;
	/**
	 * Index of the highlighted item in the current menu or retry prompt; handleKey wraps it around
	 * the item count.
	 */
	public static int selectedIndex;
	/**
	 * True only on the main menu (scene 0); FIRE picks a main menu item only while it is set.
	 */
	public static boolean menuActive;
	/**
	 * Set by the sound question; while false, playMusic returns at once.
	 */
	public static boolean musicEnabled;
	public static int musicTrack;
	public static boolean helpShown;
	public static int mapIndex;
	public static int playSubState;
	public static boolean quitFlag;
	/**
	 * The one Player that is running; playMusic closes it before starting another.
	 */
	private static Player music;
	/**
	 * The stage id from the "progress" record, or null when none was read or saved; it decides
	 * whether the main menu lists Continue.
	 */
	private static String savedStage;

	// the stage
	public static TileMap tileMap;
	/**
	 * Null until the first loadStage, which resets the old map only when this is set; Retry
	 * reloads this id.
	 */
	public static String stageId;
	/**
	 * A stage id waiting to be loaded; paintBattle clears it and calls loadStage, and battle keys
	 * are ignored while it is set.
	 */
	public static String sceneName;
	public static String sceneTitle;
	public static boolean pendingLoad;
	public static String gameVersion = "1.0";
	public static int difficulty;
	public static int[] difficultyScale = { 1, 3, 5 };
	public static String[] rosterNames = { "", "van", "bob", "lily" };
	/** Roster values picked for the next stage; readUnitData consumes them. */
	public static byte[] rosterSlots;
	/**
	 * Copied into a new rosterSlots array on every loadStage, so each stage starts from these
	 * three roster values whatever was done to the previous copy.
	 */
	private static final byte[] party = { 1, 2, 3 };
	/** Per roster value - 1: -, kind, move distance, max HP, attack, defense, -, speed, rank, -, price. */
	public static byte[][] unitStats = {
		{ 0, 0, 40, 100, 22, 8, 0, 1, 1, 0, 60 },
		{ 0, 4, 30, 110, 16, 12, 0, 4, 1, 0, 50 },
		{ 0, 1, 40, 90, 18, 6, 0, 4, 0, 0, 40 },
	};
	/** Sprite base names by unit kind. */
	public static String[] spriteNames = { "swordsman", "archer", "mage", "healer", "guard" };
	public static Image[] loadedImages = new Image[32];
	public static String[] loadedNames = new String[32];
	public static int loadedCount;

	// turns
	public static int turnCount;
	/**
	 * While set, paintBattle runs BattleAi each frame that shows no banner and runs no script, and
	 * the player's battle keys are ignored.
	 */
	public static boolean enemyTurn;
	/**
	 * Starts a 12-frame turn banner; cleared when that banner's count reaches zero.
	 */
	public static boolean turnSwitching;
	public static boolean turnStarted;
	/**
	 * Together with phase 6, makes paintBattle hand the turn back to the player and count the next
	 * turn.
	 */
	public static boolean resetRequested;
	public static boolean skipTurn;
	public static boolean levelDone;
	public static int phase;
	public static int gameMode;
	public static boolean autoPlay;
	public static boolean aiPending;
	public static String hintText;
	public static boolean attackMode;
	public static boolean actionPending;
	public static int actionDelay;
	public static int stepTicks;
	public static int cueId;
	public static Unit selectedUnit;
	public static Unit damagedUnit;
	public static Unit focusUnit;
	public static boolean effectBusy;
	public static boolean effectPending;
	public static AnimatedSprite effects;
	public static Cursor cursor;
	public static int cursorState;
	public static int[] markedCell = new int[2];
	public static Image markIcon;
	/**
	 * Frames left for the turn banner; 12 frames at 80 ms each show it for about a second.
	 */
	private static int bannerTicks;
	/**
	 * The selected unit as last frame saw it in state 3, else null.
	 */
	private static Unit arrivedUnit;
	private static boolean hudVisible = true;

	// scripts
	public static ScriptPlayer scriptPlayer;
	public static ScriptPlayer skillSelector;
	public static Object scriptOwner;
	/**
	 * paintBattle sets it whenever scriptPlayer has not finished; while set, keys go to the script
	 * instead of the battle.
	 */
	public static boolean inputLocked;
	public static boolean commandsPending;
	/**
	 * Each battle frame turns this into skipAnimations and fastForward; endScript clears it.
	 */
	public static boolean skipRequested;
	public static boolean skipAnimations;
	/**
	 * While set, the run loop sleeps 1 ms a frame instead of filling the frame out to 80 ms.
	 */
	public static boolean fastForward;
	/**
	 * Counts 0 to 10; each step blacks out another tenth of the screen from the top.
	 */
	public static int fadeStep;
	public static int fadeMode;
	/**
	 * Shared by every drawBox call: runs 1 to 8 over eight frames, then goes back to 0.
	 */
	private static int boxStep;
	private static int introTicks;
	private static int cameraX;
	private static int cameraY;
	public static DialogBox dialogBox;
	public static String currentSpeaker = "";
	public static String playerName = "Van";
	public static Image[] portraits = new Image[10];
	public static String[] portraitNames = new String[10];
	public static int portraitCount;
	public static int[] viewOffset = new int[2];

	// images
	public static Image frameImage;
	public static Image arrowImage;
	public static Image moveMarker;
	public static Image attackMarker;
	public static Image highlightImage;
	public static Image pointerImage;
	public static Image damageStyle;
	public static Image backdrop;
	public static Image overlayImage;

	/**
	 * Key codes in the order they were pressed; paint drains the queue.
	 */
	private final Vector keys = new Vector();

	/**
	 * Full-screen mode is set before getWidth and getHeight are read, so the sizes cover the whole
	 * screen; images that fail to load stay null.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = new BitmapFont(new DataInputStream(getClass().getResourceAsStream("/res/font.bin")));
		lineHeight = font.getAscent() + font.getDescent() + 2;
		arrowImage = loadImage("/res/arrow.png");
		moveMarker = loadImage("/res/move.png");
		attackMarker = loadImage("/res/attack.png");
		highlightImage = loadImage("/res/highlight.png");
		pointerImage = loadImage("/res/pointer.png");
		damageStyle = loadImage("/res/num.png");
		effects = new AnimatedSprite("/res/effect.act", "/res/effect.png");
		effects.setLoopLimit(-1);
		cursor = new Cursor();
		dialogBox = new DialogBox();
		scriptPlayer = new ScriptPlayer(this);
		skillSelector = new ScriptPlayer(this);
		final RecordStorage storage = new RecordStorage();
		// The record store is opened without creating it, so savedStage stays null on a first run.
		if (storage.open("progress", false)) {
			savedStage = RecordStorage.get("stage");
			storage.close();
		}
	}

	/** The game loop: about 12 frames a second, as fast as it goes while a script skips. */
	public void run() {
		while (true) {
			final long start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			// Time left of the 80 ms frame: a 30 ms paint leaves 50 ms of sleep, while a 90 ms
			// paint gives -10 and the loop sleeps only 1 ms.
			final long rest = 80 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 && !fastForward ? rest : 1);
			} catch (InterruptedException ex) {
				// An interrupt ends the loop, and with it the repainting.
				return;
			}
		}
	}

	protected void keyPressed(final int keyCode) {
		this.keys.addElement(new Integer(keyCode));
	}

	public static Image loadImage(final String name) {
		try {
			return Image.createImage(name);
		} catch (Exception ex) {
			return null;
		}
	}

	public static void setScene(final byte scene) {
		baseState = scene;
		selectedIndex = 0;
		menuActive = scene == 0;
	}

	protected void paint(final Graphics g) {
		canvasGraphics = g;
		if (nextSceneId != -1) {
			setScene((byte) nextSceneId);
			nextSceneId = -1;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		while (this.keys.size() > 0) {
			final int keyCode = ((Integer) this.keys.elementAt(0)).intValue();
			this.keys.removeElementAt(0);
			int action = 0;
			// getGameAction throws for a code that is no key of the device; action then stays 0,
			// but handleKey still gets the raw code for the script.
			try {
				action = getGameAction(keyCode);
			} catch (IllegalArgumentException ex) {
				// not a key of this phone
			}
			handleKey(keyCode, action);
		}
		// The quit is handled after the keys and before any drawing, so nothing more is painted.
		if (quitFlag) {
			quitFlag = false;
			Main.instance.destroyApp(true);
			return;
		}
		// Scene 3 is the battle, 6 the sound question with Text items 1 and 2, and any other the
		// main menu.
		if (baseState == 3) {
			paintBattle(g);
		} else if (baseState == 6) {
			drawMenu(g, Text.textSetJ[0], new int[] { 1, 2 }, selectedIndex);
		} else {
			drawMenu(g, null, menuItems(), selectedIndex);
		}
		// Both counters advance once per drawn frame, not on the quitting one.
		++ScriptPlayer.frameCounter;
		++blinkCounter;
	}

	private static int[] menuItems() {
		// Text indices: New game and Exit, with Continue between them once a stage was saved.
		return savedStage == null ? new int[] { 3, 6 } : new int[] { 3, 5, 6 };
	}

	private void handleKey(final int keyCode, final int action) {
		if (baseState == 3) {
			// In the battle the retry prompt comes first, then a running script, then the player's
			// own moves.
			if (ScriptPlayer.retryRequested) {
				if (action == UP || action == DOWN) {
					// 1 - choice toggles between the two items, Retry (0) and Quit (1).
					ScriptPlayer.choice = 1 - ScriptPlayer.choice;
				} else if (action == FIRE) {
					ScriptPlayer.retryRequested = false;
					if (ScriptPlayer.choice == 0) {
						endScript();
						loadStage(stageId);
					} else {
						// Quitting starts a fade from the top; paintBattle returns to the main
						// menu once it covers the screen.
						ScriptPlayer.quitRequested = true;
						fadeStep = 0;
						fadeMode = 1;
					}
				}
			} else if (inputLocked) {
				scriptPlayer.onKey(keyCode, action);
			} else if (!enemyTurn && bannerTicks == 0 && sceneName == null) {
				battleKey(action);
			}
			return;
		}
		final int count = baseState == 6 ? 2 : menuItems().length;
		if (action == UP || action == LEFT) {
			// Adding count - 1 steps back without a negative remainder: with 3 items, index 0 goes
			// to 2.
			selectedIndex = (selectedIndex + count - 1) % count;
		} else if (action == DOWN || action == RIGHT) {
			selectedIndex = (selectedIndex + 1) % count;
		} else if (action == FIRE && baseState == 6) {
			// Yes is item 0, so it turns music on.
			musicEnabled = selectedIndex == 0;
			setScene((byte) 0);
			playMusic("ui.mid");
		} else if (action == FIRE && menuActive) {
			final int item = menuItems()[selectedIndex];
			if (item == 6) {
				stopMusic();
				Main.instance.destroyApp(true);
				return;
			}
			menuActive = false;
			stopMusic();
			// Both branches only name a stage in sceneName; setting baseState to 3 lets the next
			// paintBattle load it.
			if (item == 3) {
				resetGame();
			} else {
				sceneName = savedStage;
			}
			baseState = 3;
		}
	}

	/** The player's turn: the cursor, selecting, walking, attacking and waiting. */
	private static void battleKey(final int action) {
		final Unit sel = selectedUnit;
		// A player unit waiting in state 6 takes one more key: FIRE moves it to state 11, any
		// other key just clears the markers; hidden is set either way, so this branch runs once
		// per wait.
		if (sel != null && sel.camp == 0 && sel.state == 6 && !sel.hidden) {
			sel.hidden = true;
			attackMode = false;
			if (action == FIRE) {
				sel.setState((byte) 11);
			} else {
				TileMap.markers = new byte[TileMap.mapHeight][TileMap.mapWidth];
			}
			return;
		}
		// While the selected unit is in any other state, such as walking, keys are ignored.
		if (sel != null && sel.state != 0 && sel.state != 6) {
			return;
		}
		int col = tileMap.cursorX;
		int row = tileMap.cursorY;
		switch (action) {
		case UP:
			--row;
			break;
		case DOWN:
			++row;
			break;
		case LEFT:
			--col;
			break;
		case RIGHT:
			++col;
			break;
		// FIRE acts on the cursor cell: on the idle selected unit's own cell it skips walking and
		// goes straight to the attack area, on an empty cell marked -1 it walks there, on another
		// idle player unit it selects that one, and anywhere else it deselects.
		case FIRE:
			final Unit unit = tileMap.getUnitAt(col, row);
			if (sel != null && sel.state == 0 && sel.col == col && sel.row == row) {
				armAttack(sel);
			} else if (sel != null && sel.state == 0 && unit == null && TileMap.markers[row][col] == -1) {
				// Markers are cleared by swapping in a new zero-filled array.
				TileMap.markers = new byte[TileMap.mapHeight][TileMap.mapWidth];
				sel.findPath();
			} else if (unit != null && unit.camp == 0 && unit.state == 0 && !unit.removed) {
				unit.select();
				selectedUnit = unit;
				attackMode = false;
				unit.computeReachable(unit.movePoints, false);
			} else {
				selectedUnit = null;
				TileMap.markers = new byte[TileMap.mapHeight][TileMap.mapWidth];
			}
			return;
		default:
			return;
		}
		// A step that would leave the map is dropped, so the cursor stays in place.
		if (col >= 0 && row >= 0 && col < TileMap.mapWidth && row < TileMap.mapHeight) {
			tileMap.centerCursor((byte) col, (byte) row);
		}
	}

	/** A unit that has moved waits in state 6 with its attack area marked. */
	private static void armAttack(final Unit unit) {
		unit.setState((byte) 6);
		// attackMode makes the waiting state visible to the rest of the battle code.
		unit.markRangeAttack(unit.speed, false, 0);
		attackMode = true;
	}

	private void paintBattle(final Graphics g) {
		// A pending stage is loaded before anything is drawn, so this frame already renders the
		// new map.
		if (sceneName != null) {
			final String id = sceneName;
			sceneName = null;
			loadStage(id);
		}
		if (skipRequested) {
			skipAnimations = true;
			fastForward = true;
		}
		if (!scriptPlayer.isFinished()) {
			inputLocked = true;
		}
		tileMap.render(g);
		// The enemy side has finished (phase 6): the player's turn begins with a higher turn count
		// and a 12-frame banner.
		if (resetRequested && phase == 6) {
			resetRequested = false;
			enemyTurn = false;
			++turnCount;
			phase = 0;
			selectedUnit = null;
			bannerTicks = 12;
		}
		if (turnSwitching && bannerTicks == 0) {
			bannerTicks = 12;
		}
		// The AI waits out the banner and any running script; it plans again only after BattleAi
		// clears unitMoved.
		if (enemyTurn && !turnSwitching && !inputLocked) {
			if (!BattleAi.unitMoved) {
				BattleAi.planUnitActions();
			}
			BattleAi.stepCurrentUnit();
		}
		// A unit still in state 3 a frame after it got there, BattleAi having had its look, and
		// with the arrival smoke played, waits with its attack area marked.
		final Unit sel = selectedUnit;
		if (sel != null && sel == arrivedUnit && sel.state == 3 && sel.showSmoke) {
			armAttack(sel);
		}
		// arrivedUnit is updated after the check above, so the check sees the selected unit only
		// if it was already in state 3 on the previous frame.
		arrivedUnit = sel != null && sel.state == 3 ? sel : null;
		scriptPlayer.render(g);
		// The script may have narrowed the clip, so it is widened again before the HUD and panels.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (hudVisible) {
			drawHud(g);
		}
		if (bannerTicks > 0) {
			// Text item 9 names the enemy turn and 8 the player's.
			drawPanel(g, Text.textSetJ[enemyTurn ? 9 : 8], screenHeight / 2 - lineHeight);
			if (--bannerTicks == 0) {
				turnSwitching = false;
			}
		}
		if (ScriptPlayer.waiting) {
			drawPanel(g, scriptPlayer.messageText, screenHeight - 3 * lineHeight);
		}
		if (ScriptPlayer.retryRequested) {
			drawMenu(g, null, new int[] { 12, 13 }, ScriptPlayer.choice);
		}
		if (fadeMode != 0) {
			g.setColor(0);
			// The black band grows from the top: fadeStep 4 covers 40% of the screen height.
			g.fillRect(0, 0, screenWidth, screenHeight * fadeStep / 10);
			if (fadeStep < 10) {
				++fadeStep;
			} else if (ScriptPlayer.quitRequested) {
				ScriptPlayer.quitRequested = false;
				fadeMode = 0;
				endScript();
				setScene((byte) 0);
				playMusic("ui.mid");
			}
		}
	}

	/** Clears the previous stage and loads stage id: map, units and their scripts. */
	static void loadStage(final String id) {
		// pendingLoad stays true for the whole load and is cleared only at the end.
		pendingLoad = true;
		if (stageId != null) {
			tileMap.reset();
		}
		tileMap = new TileMap();
		stageId = id;
		// Stage id "1" reads /res/stage1.lvl, /res/stage1.map and /res/stage1.dat, in that order.
		final String path = new StringBuffer().append("/res/stage").append(id).toString();
		tileMap.loadLevel(new StringBuffer().append(path).append(".lvl").toString());
		tileMap.loadMap(new StringBuffer().append(path).append(".map").toString());
		// rosterSlots is filled before the stage script is loaded.
		rosterSlots = new byte[party.length];
		System.arraycopy(party, 0, rosterSlots, 0, party.length);
		try {
			tileMap.loadScript(new StringBuffer().append(path).append(".dat").toString(), true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		tileMap.setViewport(screenWidth, screenHeight);
		tileMap.centerCursor(tileMap.cursorX, tileMap.cursorY);
		selectedUnit = null;
		damagedUnit = null;
		effectBusy = false;
		effectPending = false;
		actionPending = false;
		enemyTurn = false;
		turnSwitching = false;
		resetRequested = false;
		attackMode = false;
		BattleAi.unitMoved = false;
		phase = 0;
		// Every stage starts on turn 1, with the player to move and no banner.
		turnCount = 1;
		bannerTicks = 0;
		hudVisible = true;
		baseState = 3;
		final RecordStorage storage = new RecordStorage();
		// The record is created if needed; savedStage changes only when the put succeeds.
		if (storage.open("progress", true)) {
			try {
				storage.put("stage", id);
				savedStage = id;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			storage.close();
		}
		pendingLoad = false;
	}

	/** Starts over from the first stage; loading it resets the roster and the turn count. */
	public static void resetGame() {
		// Only names the stage; paintBattle loads it on the next battle frame, and loadStage
		// resets the rest.
		sceneName = "1";
	}

	public static void endScript() {
		scriptPlayer.reset();
		skipRequested = false;
		skipAnimations = false;
	}

	public static void setHudVisible(final boolean visible) {
		hudVisible = visible;
	}

	public static boolean drawEffect(final Graphics g, final int x, final int y) {
		// Passes on the effect sprite's own result for this frame.
		return effects.updateAndDraw(g, x, y);
	}

	/** A box that opens from the middle of the given area; true once it is fully open. */
	public static boolean drawBox(final Graphics g, final int x, final int y, final int w, final int h) {
		++boxStep;
		g.setColor(0xCCCCCC);
		// The rectangle is boxStep eighths of the area, centred: with w 160 and boxStep 2 it is 40
		// wide and starts at x + 60.
		g.drawRect(x + w / 2 - w * boxStep / 16, y + h / 2 - h * boxStep / 16, w * boxStep / 8, h * boxStep / 8);
		if (boxStep < 8) {
			return false;
		}
		boxStep = 0;
		return true;
	}

	/** Shows the stage title for two seconds; true when the time is up. */
	public static boolean drawIntro(final Graphics g, final int x, final int y) {
		g.setColor(0xFFFFFF);
		font.drawString(g, sceneTitle == null ? "" : sceneTitle, x, y, Graphics.HCENTER);
		if (++introTicks < 24) {
			return false;
		}
		introTicks = 0;
		return true;
	}

	/** Where command 28's title is centred. */
	public final void setCameraOffset(final int x, final int y) {
		cameraX = x;
		cameraY = y;
	}

	public final void drawTitle(final Graphics g, final int y) {
		g.setColor(0);
		// Blacks out a band three lines tall starting one line above the camera's y.
		g.fillRect(0, cameraY - lineHeight, screenWidth, 3 * lineHeight);
		font.drawString(g, scriptPlayer.speakerName, cameraX + 10, y, Graphics.HCENTER | Graphics.TOP);
	}

	/** Word-wraps text into rows of width w and draws them centred, at most rows rows. */
	public final void drawTextBlock(final Graphics g, final String text, final int x, final int y, final int col, final int w, final int rows, final int h) {
		// Each row holds its first character index, its last one after trailing spaces are
		// trimmed, and its pixel width.
		final short[][] lines = new short[rows][3];
		int count = 0;
		int start = 0;
		while (start < text.length() && count < rows) {
			int end = start;
			int width = 0;
			int lastSpace = -1;
			while (end < text.length() && text.charAt(end) != '\n') {
				final int cw = font.charWidth(text.charAt(end)) + font.getLetterSpacing();
				// Breaks before a character that would overflow the row, but a row always gets at
				// least one character, so an over-long word is split.
				if (width + cw > w && end > start) {
					break;
				}
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				width += cw;
				++end;
			}
			// A row that stopped inside the text, not at a newline, breaks at its last space
			// instead; a space at the row's very first index does not count.
			if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
				end = lastSpace;
			}
			int last = end - 1;
			while (last >= start && text.charAt(last) == ' ') {
				--last;
			}
			lines[count][0] = (short) start;
			lines[count][1] = (short) last;
			for (int i = start; i <= last; ++i) {
				lines[count][2] += font.charWidth(text.charAt(i)) + font.getLetterSpacing();
			}
			++count;
			// Skips the space or newline that ended the row. With w 30 and 6-pixel characters, "ab
			// cd ef" overflows at index 5, goes back to the space at 2, and gives "ab" and then
			// "cd ef".
			start = end < text.length() ? end + 1 : end;
		}
		font.drawLines(g, text, lines, x, y, w, h, col);
	}

	public static boolean isTransitionDone() {
		// True when no fade runs or the screen is fully covered.
		return fadeMode == 0 || fadeStep >= 10;
	}

	public static void playMusic(final String name) {
		if (!musicEnabled) {
			return;
		}
		stopMusic();
		try {
			// Loops the MIDI file from /res/ forever; any failure just leaves music silent.
			music = Manager.createPlayer(GameCanvas.class.getResourceAsStream(new StringBuffer().append("/res/").append(name).toString()), "audio/midi");
			music.setLoopCount(-1);
			music.start();
		} catch (Exception ex) {
			music = null;
		}
	}

	public static void stopMusic() {
		if (music != null) {
			try {
				music.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			music = null;
		}
	}

	/** The turn and the name, HP and level of the unit under the cursor. */
	private static void drawHud(final Graphics g) {
		g.setColor(0x222244);
		g.fillRect(0, screenHeight - lineHeight - 4, screenWidth, lineHeight + 4);
		final StringBuffer text = new StringBuffer().append(Text.textSetJ[7]).append(' ').append(turnCount);
		final Unit unit = tileMap.getUnitAt(tileMap.cursorX, tileMap.cursorY);
		// Only units of type 0 that have not been removed show their name, HP and level.
		if (unit != null && unit.type == 0 && !unit.removed) {
			text.append("  ").append(unit.name).append(' ').append(Text.textSetJ[10]).append(' ').append(unit.hp)
				.append('/').append(unit.maxHp).append(' ').append(Text.textSetJ[11]).append(' ').append(unit.level);
		}
		font.drawString(g, text.toString(), 4, screenHeight - lineHeight - 2, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawPanel(final Graphics g, final String text, final int y) {
		g.setColor(0x222244);
		g.fillRect(0, y, screenWidth, 2 * lineHeight);
		g.setColor(0xCCCCCC);
		g.drawRect(0, y, screenWidth - 1, 2 * lineHeight);
		// The text sits half a line down in the two-line panel.
		font.drawString(g, text, screenWidth / 2, y + lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
	}

	/** A title line and a column of Text items, the chosen one on a bar. */
	private static void drawMenu(final Graphics g, final String title, final int[] items, final int chosen) {
		g.setColor(0x101830);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The title starts n + 2 lines above the centre and each item two lines lower: three items
		// with 14-pixel lines on a 320-pixel screen give 90, then 118, 146 and 174.
		int y = screenHeight / 2 - (items.length + 2) * lineHeight;
		if (title != null) {
			font.drawString(g, title, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
		}
		for (int i = 0; i < items.length; ++i) {
			y += 2 * lineHeight;
			if (i == chosen) {
				g.setColor(0x4060A0);
				g.fillRect(screenWidth / 4, y - 3, screenWidth / 2, lineHeight + 4);
			}
			font.drawString(g, Text.textSetJ[items[i]], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
