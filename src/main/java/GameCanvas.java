/*
 * Runs the whole game on one canvas. run() loops on its own thread: it turns the keys gathered by
 * keyPressed and keyReleased into per-frame masks, calls updateGame, then repaints, and paint
 * draws whatever gameState and the pause and overlay flags select. updateGame dispatches on
 * gameState; a handler asks for a new state with requestState, and updateStateChange applies it at
 * the end of that update. Menus are tables (screenMenus, screenActions) driven by handleMenuInput,
 * handleMenuAction and a 20-entry screen history. Fights are built by runRoundStep, played by
 * updateFight and torn down by runCleanupStep. All state is static, shared by the update and paint
 * paths.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game canvas, whose input, timing and screen state all live in static fields. Key state is kept as
 * 64-bit masks, one bit per bitGroups row.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	/**
	 * Layout selector read by every key helper. Callers pass both a primary and an alternate mask,
	 * and only this value decides which one counts, so the two masks must name the same logical
	 * action.
	 */
	public static int keyLayout;
	/**
	 * In the key masks, bit k stands for bitGroups[k]. heldKeys holds the keys now down,
	 * pendingPresses the keys pressed since it was last cleared, and pendingReleases the keys released.
	 */
	public static long heldKeys = 0L;
	public static long pendingPresses = 0L;
	/**
	 * This frame's fresh presses. run copies pendingPresses here just before updateGame, and
	 * resetInput zeroes it afterwards, so it only means something inside one update.
	 * isPressedOrRepeat may overwrite it with a repeating mask, and clearInput removes bits that
	 * have been consumed.
	 */
	public static long pressedKeys = 0L;
	/**
	 * Number of key bits that updateKeyTimes scans. initKeys sets it to bitGroups.length, which is
	 * 64, one row per bit of a long mask.
	 */
	public static int keyCount;
	/**
	 * Per key bit, the tick of its last single press, or 0 right after a double press. initKeys
	 * sizes it to keyCount.
	 */
	public static long[] keyTimestamps;
	/**
	 * Bits of keys pressed twice within 15 ticks. updateKeyTimes sets them and resetInput clears
	 * them at the end of every frame, so a double press is visible for one update only.
	 */
	public static long doublePressedKeys = 0L;
	public static long pendingReleases = 0L;
	/**
	 * This frame's releases, copied from pendingReleases by run and cleared by resetInput. A
	 * repeat in isPressedOrRepeat also writes the repeating mask here.
	 */
	public static long releasedKeys = 0L;
	/**
	 * Held keys sampled by updateKeyState on each frame with a new press, and at least every 300
	 * ms otherwise. resetInput and clearKeyState clear it, and drawHud returns early while bit
	 * 0x40 is set here.
	 */
	public static long accumulatedKeys = 0L;
	/**
	 * Wall-clock time of the last sampling in updateKeyState; clearKeyState restarts it.
	 */
	private static long lastRepeatTime = 0L;
	/**
	 * Remaining updateKeyState calls during which all key state is wiped. resetKeys raises it and
	 * updateKeyState counts it down.
	 */
	private static int inputBlockFrames = 0;
	/**
	 * Digits typed so far, read as one decimal number. Each digit key shifts it one place and the
	 * modulo by cheatModulus keeps only the last five: 12345 followed by 6 gives 23456.
	 */
	private static int cheatBuffer;
	/**
	 * Ten to the fifth, that is 100000, once initKeys has run.
	 */
	private static int cheatModulus;
	/**
	 * Digit keys feed cheatBuffer only while this is true.
	 */
	private static boolean cheatEntryEnabled = true;
	/**
	 * Bits whose keys resetInput presses again at the end of every frame. Bit i re-sends every
	 * code listed in bitGroups[i].
	 */
	private static long heldKeyBits;

	// Key codes for each key bit: digits 0-9, '#', '*', soft keys and directions; the rest are unassigned
	private static final int[][] bitGroups = new int[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5}, {-3},
			{-4}, {-1}, {-2}, new int[0], {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};

	/**
	 * Cheat switches set by digit codes in pressKey and read by updateGame, paintState and the
	 * menus. Bits 0x1, 0x2, 0x4, 0x8 and 0x10 are one-shot and cleared once they act; 0x200,
	 * 0x1000, 0x2000, 0x8000 and 0x10000 toggle; 0x4000 zeroes the round clock; while 0x20 is set
	 * the menu header and the stage layers are not repainted.
	 */
	public static long cheatFlags;
	/**
	 * The canvas built by the public constructor; requestRepaint and startLoading go through it.
	 */
	public static GameCanvas instance;
	/**
	 * While true, run sleeps so that frames are at least 80 ms apart.
	 */
	public static boolean slowFrame = true;
	/**
	 * Wall-clock stamp of the current frame. lastTime holds the previous one; a lastTime of 0
	 * makes run treat the first frame as zero length.
	 */
	private static long nowTime;
	private static long lastTime = 0L;
	/**
	 * Loop control bits: 0x1 keeps run looping, 0x2 marks the game paused, 0x4 allows pausing, and
	 * 0x8 makes run wait after each update until a pause sets 0x2. It starts at 1; the constructor
	 * clears 0x4, load step 1 sets it, resumeGame resets the whole value to 0x5 and stopGame to 0.
	 */
	public static int runFlags = 1;
	/**
	 * Shared generator. Every caller masks off the sign bit before taking a remainder, so picks
	 * are never negative.
	 */
	public static Random random;
	/**
	 * Frame gap in ms that counts as a suspension. While positive, and while bit 0x4 is set, run
	 * pauses on any longer gap; while zero or negative, hideNotify pauses instead.
	 */
	public static short pauseGapMillis;
	/**
	 * paint draws nothing while this is 1.
	 */
	private static byte screenState = 0;
	/**
	 * The MIDlet, stored statically by the constructor. exitGame destroys it and readAppProperty
	 * reads its attributes.
	 */
	public static SoulCalibur midlet;
	/**
	 * Countdown of layout events. While positive, refreshLayout does not re-apply the size,
	 * handleMenuInput and drawMenu do nothing, HUD and layer painting redraw everything, and
	 * updateGame calls resetFightView both before and after the state step, then takes one off.
	 */
	static int eventCount;
	/**
	 * Layout width in pixels; 176 after setDefaultSize, with baseHeight 208. The camera, HUD, fade
	 * overlay and lightning are sized from it.
	 */
	static int baseWidth;
	static int baseHeight;
	/**
	 * Size that refreshLayout compares against baseWidth and baseHeight; setScreenSize(true)
	 * writes 176 by 208 here.
	 */
	static int requestedWidth;
	static int requestedHeight;
	/**
	 * Recomputed on every paint from cheatsEnabled and cheat bit 0x200. updateGame takes a reading
	 * only while it is already true, so the counter starts one frame after the toggle.
	 */
	private static boolean showFps = false;
	/**
	 * Frame rate times 10 (10000 divided by the frame length in ms), so a 50 ms frame reads 200.
	 */
	static int fpsReading = 0;
	/**
	 * Samples in the running average, capped at 100 so older frames keep fading out.
	 */
	static int fpsSamples = 0;
	/**
	 * Running average of fpsReading, kept multiplied by 100 so paintState can print two decimals.
	 */
	static long fpsAverage = 0L;
	/**
	 * Set in load step 5 from the application property Cheats-Enabled, true when it reads TRUE in
	 * any letter case. Cheat effects and the longer cheat help both need it.
	 */
	static boolean cheatsEnabled = false;
	/**
	 * Sprite slots, an array of 48 made in load step 8. Slots used here: 0 logo, 2 and 4 title, 6,
	 * 8, 10 and 12 menu chrome, 14 fighter grid, 16 to 22 (even) stage previews, 46 HUD, and
	 * stageSpriteSlot for the stage. Slot i is loaded from archive entry i (frames) and i + 1
	 * (image).
	 */
	public static Sprite[] sprites;
	private static Stage titleBack;
	private static Stage titleFront;
	/**
	 * The logo holder during the fade state. updateFade loads the logo whenever it is null, and
	 * unloadLogo clears it.
	 */
	public static Stage stage;
	/**
	 * Incremented once per pass of run, paused passes included. It drives key timing, key repeat,
	 * blinking and the sound queue.
	 */
	public static int tick;
	/**
	 * Current top-level state; only updateStateChange changes it.
	 */
	public static int gameState;
	/**
	 * Requested state; updateStateChange moves it into gameState at the end of an update.
	 */
	private static int nextState;
	/**
	 * Per-stage parameters, a 4 by 17 copy of stageDefaults made in load step 5. Column 1 is the
	 * sprite slot loadLevel loads, column 4 is written by scanStageRects, columns 8 and 9 are the
	 * gradient colours and column 16 the fill colour used by paintLayer.
	 */
	static int[][] stageParams;
	/**
	 * Chosen stage, 0 to 3, or -1 before any. It picks the bit markStageCleared sets.
	 */
	static int stageIndex;
	/**
	 * For each of the 7 fighters, which of its two items is owned. Column 0 starts true; the table
	 * is saved as 14 bytes.
	 */
	static boolean[][] ownedItems;
	/**
	 * For each fighter, a bit set of usable costumes 0 to 3. Bits 0 and 1 are set by default, and
	 * bits 2 and 3 by unlockExtraPalettes.
	 */
	static int[] paletteUnlocks;
	/**
	 * Points shown on the stats screens and spent on item purchases; saved.
	 */
	static int totalPoints;
	/**
	 * Bonus points earned in the current run, reset when a run starts or is retried.
	 */
	static int hitBonus;
	/**
	 * Points at the start of the current run. Quitting or retrying a ladder match puts totalPoints
	 * back to it, and the cleanup step rebuilds totalPoints as startPoints + hitBonus +
	 * matchWinPoints.
	 */
	static int startPoints;
	/**
	 * Points from matches won in this run, 100 per won ladder match.
	 */
	static int matchWinPoints;
	/**
	 * Progress counter per achievement, 16 of them, saved as ints.
	 */
	static int[] achievementCounts;
	/**
	 * Lowest cpuDifficulty at which each achievement advances. Only index 1 is raised, to 2, by
	 * resetAchievements.
	 */
	static int[] achievementMinDifficulty;
	/**
	 * One bit per stageIndex cleared at least once; saved as a byte.
	 */
	static byte stageClearBits;
	static int roundsStarted;
	/**
	 * Per fighter, per item column, four shorts read in initGame: [0] the name text id (negatives
	 * become 368), [1] the cost, and [3] an offset added to text 369 for the description line.
	 */
	static short[][][] itemData;
	/**
	 * AI table indexed [row][col], filled by loadAiTable.
	 */
	static int[][] aiChances;
	static int winBonus;
	/**
	 * Per fighter, the bit of unlockedFighterBits that is set when that fighter clears the ladder.
	 */
	static int[] arcadeClearUnlocks;
	/**
	 * Sound queue with the newest entry at index 0 and the oldest at soundQueueSize - 1; five
	 * slots.
	 */
	static int[] soundQueue = new int[5];
	static int soundQueueSize;
	/**
	 * Tick from which each queued entry may play; parallel to soundQueue.
	 */
	static int[] soundDueTicks = new int[5];
	/**
	 * Shorts read from archive entry 7 by loadCombatTuning.
	 */
	static short[] combatTuning;
	/**
	 * Camera centre in world units, 22.10 fixed point (1024 per pixel). updateCamera moves it
	 * toward camTargetX and camTargetY.
	 */
	static int camX;
	static int camY;
	/**
	 * baseHeight << 10, the screen bottom in fixed point, used to flip world y (up) into screen y
	 * (down).
	 */
	static int screenBottom;
	static int camTargetX;
	static int camTargetY;
	/**
	 * Visible world rectangle in pixels. y grows upward here, so viewTop is viewBottom +
	 * viewHeight.
	 */
	static int viewLeft;
	static int viewTop;
	static int viewRight;
	static int viewBottom;
	static int viewWidth;
	static int viewHeight;
	/**
	 * Remaining shake updates on each axis; applyShake counts them down.
	 */
	static int shakeFramesX;
	static int shakeFramesY;
	/**
	 * Shake offset in pixels on each axis.
	 */
	static int shakeAmountX;
	static int shakeAmountY;
	/**
	 * Largest camera move per update in fixed point. updateCameraTarget sets 6144, which is 6
	 * pixels.
	 */
	static int camMaxStep;
	/**
	 * One 64 by 64 block of ARGB pixels reused by fillPatternArea. fillBufferColor is the colour
	 * it currently holds.
	 */
	public static int[] fillBuffer;
	public static int fillBufferColor;
	/**
	 * True until the first fade frame whose overlay colour is not opaque white (-1). Until then
	 * paintFade does not draw the logo.
	 */
	public static boolean fadeIn = true;
	/**
	 * Length in ms of each of the two fade ramps; the whole fade lasts 4000 ms. fadeElapsed is the
	 * time since the fade began, and -1 once it has ended.
	 */
	public static long fadeDuration;
	public static long fadeElapsed;
	/**
	 * Blink counter of the title prompt, cycled by updateTitleScreen.
	 */
	static int titleBlinkTimer = 0;
	/**
	 * False until the first title update, which uses it to block keys once.
	 */
	static boolean titleStarted = false;
	/**
	 * Vertical offset of titleFront from the screen centre, taken from the title marker boxes;
	 * secondMarkerOffset is the same for the second marker.
	 */
	static int logoOffsetY;
	static int secondMarkerOffset;
	/**
	 * The bytes that start every saved record. loadSettings rejects a record whose first bytes
	 * differ.
	 */
	public static String saveHeader = "SC2Dv";
	/**
	 * Menu screens, one row per screen id. Element 0 is a count n and element 1 the title text id;
	 * entries run from index 2 to n - 2; n - 1 is the confirm soft key label and n the back label
	 * (50 means none). An entry's low 11 bits are its text id, 0x800 marks it unavailable and
	 * 0x1000 hidden, so 4132 is entry 36 hidden.
	 */
	static short[][] screenMenus = new short[][]{{0, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50}, {0, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{9, 129, 51, 4132, 24, 25, 107, 26, 27, 26, 50, 50},
			{6, 24, 29, 31, 376, 27, 28, 50, 50, 50, 50, 50, 50}, {6, 25, 410, 94, 40, 27, 28, 50, 50, 50, 50},
			{4, 40, 42, 50, 28, 50, 50, 50, 50, 50, 50}, {3, 39, 21, 22, 50, 50, 50, 50, 50, 50, 50},
			{3, 39, 21, 22, 50, 50, 50, 50, 50, 50, 50}, {3, 39, 21, 22, 50, 50, 50, 50, 50, 50, 50},
			{9, 58, 59, 29, 65, 132, 25, 129, 27, 28, 50, 50, 50}, {6, 351, 87, 88, 89, 27, 28, 50, 50, 50, 50},
			{7, 352, 50, 50, 50, 50, 27, 28, 50, 50, 50}, {7, 57, 4151, 53, 54, 56, 27, 28, 50, 50, 50, 50},
			{6, 353, 60, 61, 62, 27, 28, 50, 50, 50, 50}, {9, 65, 66, 66, 66, 66, 66, 66, 27, 28, 50},
			{6, 94, 9, 7, 8, 50, 28, 50, 50, 50, 50, 50}, {3, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{3, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50}, {3, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{3, 39, 21, 22, 50, 50, 50, 50, 50, 50, 50},
			{19, 107, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 50, 28},
			{4, 107, 126, 50, 28, 50, 50, 50, 50, 50, 50}, {3, 105, 49, 28, 50, 50, 50, 50, 50, 50, 50},
			{3, 100, 49, 50, 50, 50, 50, 50, 50, 50, 50}, {9, 410, 0, 1, 2, 3, 4, 6, 50, 28, 50},
			{3, 39, 21, 22, 50, 50, 50, 50, 50, 50, 50}, {9, 132, 133, 133, 133, 133, 133, 133, 27, 28, 50},
			{6, 134, 87, 88, 89, 27, 28, 50, 50, 50, 50}, {3, 280, 27, 28, 50, 50, 50, 50, 50, 50, 50},
			{3, 420, 50, 28, 50, 50, 50, 50, 50, 50, 50}, {3, 39, 21, 22, 50, 50, 50, 50, 50, 50, 50},
			{3, 105, 50, 28, 50, 50, 50, 50, 50, 50, 50}};
	/**
	 * Action codes laid out like screenMenus: an entry's action sits at its index, index n - 1
	 * holds the confirm action and index n the back action. handleMenuAction runs them, and
	 * several methods rewrite the confirm slot at run time to enable or disable the soft key.
	 */
	static byte[][] screenActions = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new byte[0], {8, 0, 18, 11, 7, 8, 27, 10, 1, 0, 0, 0, 0},
			{6, 0, 5, 13, 26, 1, 2, 0, 0, 0}, {6, 0, 29, 23, 9, 1, 2, 0, 0, 0, 0},
			{4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {3, 0, 3, 4, 0, 0, 0, 0, 0, 0, 0}, {3, 0, 3, 4, 0, 0, 0, 0, 0, 0, 0},
			{3, 0, 3, 4, 0, 0, 0, 0, 0, 0, 0}, {9, 0, 2, 5, 21, 30, 8, 15, 1, 2, 0, 0, 0},
			{6, 0, 17, 17, 17, 17, 2, 0, 0, 0, 0}, {7, 0, 19, 19, 19, 19, 19, 25, 0, 0, 0},
			{7, 0, 35, 16, 16, 16, 1, 2, 0, 0, 0, 0}, {6, 0, 20, 20, 20, 20, 2, 0, 0, 0, 0},
			{9, 0, 22, 22, 22, 22, 22, 22, 1, 2, 0}, {6, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
			{3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{3, 0, 3, 4, 0, 0, 0, 0, 0, 0, 0}, {19, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2},
			{4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {3, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0}, {3, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0},
			{9, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0}, {3, 0, 3, 4, 0, 0, 0, 0, 0, 0, 0},
			{9, 0, 31, 31, 31, 31, 31, 31, 1, 2, 0}, {6, 0, 17, 17, 17, 17, 2, 0, 0, 0, 0},
			{3, 0, 34, 2, 0, 0, 0, 0, 0, 0, 0}, {3, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0},
			{3, 0, 3, 4, 0, 0, 0, 0, 0, 0, 0}, {3, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0}};
	/**
	 * Text lists for the entry-list screens: element 0 is a count, element 1 the title text id,
	 * and the entry text ids follow from index 2; 50 pads. buildItemList reads count - 1 entries.
	 */
	static short[][] entryTextLists = new short[][]{{5, 411, 395, 398, 396, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{3, 412, 399, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{3, 413, 400, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{3, 414, 401, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{3, 415, 402, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{1, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{9, 416, 409, 403, 404, 405, 406, 407, 408, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{3, 240, 95, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{3, 241, 95, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{3, 316, 317, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 108, 50, 377, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 109, 50, 378, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 110, 50, 379, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 111, 50, 380, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 112, 50, 381, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 113, 50, 382, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 114, 50, 383, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 115, 50, 384, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 116, 50, 385, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 117, 50, 386, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 118, 50, 387, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 119, 50, 388, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 120, 50, 389, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 121, 50, 390, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 122, 50, 391, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
			{4, 123, 50, 392, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50}};
	/**
	 * Practice move table, practiceMoves[side][row][column] with practiceMoveRows rows of
	 * practiceMoveColumns (5): 0 the text id, 1 whether the row is offered for the player, 2
	 * whether for the opponent, 3 the unit's state index, and 4 a flag from the state data.
	 */
	static int practiceMoveRows;
	static int practiceMoveColumns;
	static int[][][] practiceMoves;
	/**
	 * In gameMode 3, a nonzero value makes drawHud print the keys of the player's chosen move.
	 */
	static int levelTitleMode;
	/**
	 * Selected language; saved, and passed to loadLanguageAndStartLogo after loading.
	 */
	static int languageIndex;
	/**
	 * Alias for screenMenus[currentScreen], reassigned by switchScreen.
	 */
	static short[] currentMenu;
	/**
	 * Screen id on show, -1 before the first.
	 */
	static int currentScreen;
	/**
	 * Index into currentMenu of the highlighted entry.
	 */
	static int cursorRow;
	static short[] rowHistory;
	static short[] screenHistory;
	/**
	 * Screen that was on show before currentScreen.
	 */
	static int lastScreen;
	/**
	 * Count of entries without 0x1000, from updateCursorRange; firstVisibleEntry is the index of
	 * the first of them, or -1.
	 */
	static int visibleEntryCount;
	static int firstVisibleEntry;
	/**
	 * Rows that fit on one page, 1 to 6 after updateCursorRange. pageRowCount is the rows actually
	 * shown, the smaller of this and visibleEntryCount.
	 */
	static int rowsPerPage;
	static int pageRowCount;
	/**
	 * First menu index drawn on the page; never below 2.
	 */
	static int firstItemIndex;
	/**
	 * Text id naming the current soundOption, 44 to 47.
	 */
	static int soundOptionTextId;
	/**
	 * Practice choices. A *MovePick is an index into the filtered list (opponentActionRows or
	 * commandRows); a *MoveRow is the practiceMoves row that pick names.
	 */
	static int opponentMovePick;
	static int playerMovePick;
	static int opponentMoveRow;
	static int playerMoveRow;
	/**
	 * True while the in-fight pause menu (screen 9) is up. Entering screen 9 sets it; resuming or
	 * quitting clears it. It also decides which cheat codes act.
	 */
	static boolean pauseMenuOpen;
	static int lastMenuDirection;
	/**
	 * Anchor passed to text drawing in lists: 4 for left-aligned list rows, 1 for centred text
	 * pages and dialogs.
	 */
	static int listTextAnchor;
	/**
	 * Left edge of the menu rows: 0 for left-anchored lists, 88 when the anchor is centred.
	 */
	static int menuRowX;
	/**
	 * Width of the cursor row's label plus any value text, measured by updateStatusLabel.
	 */
	static int cursorLabelWidth;
	/**
	 * Rows of wrappedLines in use. Each row is {text id, line number within that text};
	 * linesPerPage rows fit on a page and firstShownLine is the first one shown.
	 */
	static int wrappedLineCount;
	static int linesPerPage;
	static int firstShownLine;
	static short[][] wrappedLines;
	/**
	 * One-element list holding the text id of the current text page.
	 */
	static short[] pageTextIds;
	/**
	 * Height of font 0, set in load step 0; the basic row height of menus.
	 */
	static int lineHeight;
	/**
	 * Also the height of font 0; used for the bottom strip and for paging wrapped text.
	 */
	static int bottomBarHeight;
	/**
	 * Cap on a menu row height; initSessionAndSpacing sets it to lineHeight.
	 */
	static int maxHeight;
	/**
	 * Sound setting 0 to 3. Bit 0 and bit 1 go to TextRenderer.setOptions. It is not saved:
	 * loadSettings resets it to 0.
	 */
	public static int soundOption;
	/**
	 * CPU difficulty 0 to 2; saved, and 1 by default after load step 2.
	 */
	public static int cpuDifficulty;
	/**
	 * Selection on picker, dialog and entry-list screens.
	 */
	static int selectedIndex;
	/**
	 * Target of a selection move, or -1 when none is pending.
	 */
	static int nextSelection;
	/**
	 * Columns of the fighter grid, at most 2, computed by paintItemGrid each paint.
	 */
	static int columnCount;
	/**
	 * Item column chosen for [0] the player and [1] the opponent.
	 */
	static int[] weaponChoices;
	/**
	 * Fighter slot currently shown behind the random entry of the grid.
	 */
	static int randomFighterSlot;
	/**
	 * Paints left before randomFighterSlot changes again.
	 */
	static long randomPickDelay;
	/**
	 * Piece layout of the two menu row bars, [0] normal and [1] cursor: x of each piece, piece
	 * count, slide-in and slide-out step, and bar width.
	 */
	static short[][] rowPieceX;
	static short[] rowPieceCount;
	static short[] rowSlideInStep;
	static short[] rowSlideOutStep;
	static short[] rowWidths;
	/**
	 * Ten highlight countdowns, with highlightActive marking which are running. Slot 0 is the
	 * confirm animation and slot 1 the arrow blink.
	 */
	static short[] highlightTimers;
	static boolean[] highlightActive;
	/**
	 * Countdown 3 to 0 of the cursor row slide after a move.
	 */
	static int cursorSlide;
	/**
	 * One and a half times the summed frame durations of row bar animation 1; the length of the
	 * confirm slide.
	 */
	static int scrollAnimLength;
	/**
	 * True when the confirmed row is 29, 31 or 66, whose bar does not slide away.
	 */
	static boolean specialItemHighlighted;
	/**
	 * Divisor and resulting row spacing from computeItemSpacing.
	 */
	static int spacingDivisor;
	static int rowSpacing;
	/**
	 * True while a ladder match is being retried, so the opponent keeps its costume.
	 */
	static boolean retryingMatch;
	/**
	 * Cursor row at the previous paint; it differs from cursorRow while the slide runs.
	 */
	static int prevCursorRow;
	/**
	 * Visible entries below the last drawn row, worked out by drawMenuItems.
	 */
	static int rowsBelow;
	/**
	 * Scroll offset of the practice lists: menu row 2 shows list entry listOffset.
	 */
	static int listOffset;
	/**
	 * Paints since the cursor last moved, saturating at 10.
	 */
	static long cursorStillFrames;
	static int scrollPhase;
	/**
	 * Horizontal scroll of the cursor row's label.
	 */
	static int labelScrollX;
	/**
	 * When true, the next paint rebuilds the list text.
	 */
	static boolean cursorMoved;
	/**
	 * Length of the practice list built last by collectPracticeRows.
	 */
	static int listLength;
	/**
	 * practiceMoves rows offered to the player (commandRows) and to the opponent
	 * (opponentActionRows).
	 */
	static short[] commandRows;
	static short[] opponentActionRows;
	/**
	 * Key description of the cursor's practice move, drawn by drawStatusBar; drawMenuItems clears
	 * it on each paint.
	 */
	static String itemDescription = null;
	/**
	 * Encoded key labels of the move list, one per listed move.
	 */
	static short[][] itemLabels;
	/**
	 * Texts 195 to 207, loaded on demand by loadCodeTable for remapCode.
	 */
	static short[][] mirrorGlyphTexts;
	/**
	 * The facing for which the converted texts were last remapped.
	 */
	static boolean textConverted;
	/**
	 * True while a fighter grid (screens 10, 27) is choosing a costume instead of a fighter.
	 */
	static boolean choosingCostume;
	/**
	 * Costume index 0 to 3 being browsed.
	 */
	static int costumeCursor;
	/**
	 * Grid slot confirmed before the costume choice started.
	 */
	static int chosenFighterSlot;
	/**
	 * Costume of the player and of the opponent, -1 while unset.
	 */
	static int playerCostume;
	static int opponentCostume;
	/**
	 * Masks and tick of the last fresh press; isPressedOrRepeat repeats only that same pair.
	 */
	static long repeatMask;
	static long repeatAltMask;
	static long repeatTick;
	/**
	 * Time of the last achievement save. Indexes 7 and 8 skip saving for 10 s after it.
	 */
	static long recordTime = 0L;
	/**
	 * True for the one update after a resume.
	 */
	static boolean justResumed = false;
	/**
	 * Set when the layout changes; updateDirtyMask rebuilds the HUD once eventCount is 0.
	 */
	static boolean hudReloadPending;
	/**
	 * x of the left and right picker arrows; optionArrowY is their y on the stage screen.
	 */
	static int leftArrowX;
	static int rightArrowX;
	static int optionArrowY;
	/**
	 * Height of the stage preview image, taken once from sprite 16.
	 */
	static int detailImageHeight = 0;
	/**
	 * Whether the random grid entry produced the player's (or the opponent's) fighter.
	 */
	static boolean playerPickedRandom;
	static boolean opponentPickedRandom;
	/**
	 * Last key code pressed, shown on the cheat help overlay.
	 */
	static int lastKeyCode;
	/**
	 * Result of getMatchWinner stored by the cleanup step.
	 */
	static int matchWinner;
	/**
	 * When true, the next menu paint redraws every row instead of only changed ones.
	 */
	static boolean dirty;
	/**
	 * Extra full redraws owed after the confirm animation ends.
	 */
	static int redrawFrames;
	/**
	 * y of the left and right arrows on the item screen (11).
	 */
	static int settingsArrowY;
	/**
	 * Height of a menu row bar, frame 3 of sprite 8.
	 */
	static int rowFrameHeight;
	/**
	 * Encoded text 317, shown as the first entry of screen 15.
	 */
	static short[] controlsHelpText;
	/**
	 * Step counter of the running multi-step phase (loading, round setup or cleanup); loadPhaseMax
	 * is its last step.
	 */
	static int loadPhase;
	static int loadPhaseMax;
	/**
	 * Defaults for the four stages, 17 columns each: column 1 a sprite slot, 8 and 9 gradient
	 * colours, 16 the fill colour. Play reads the copy in stageParams.
	 */
	static int[][] stageDefaults = new int[][]{{0, 24, 0, 1, 0, -1, -1, 10, 5999827, 13821691, 0, 1, -90, 28, -100, 28, 10339317},
			{1, 26, 0, 0, 0, -1, -1, 13, 4295787, 2274984, 0, 1, -30, 30, -70, 30, 3118198},
			{1, 28, 0, 0, 0, -1, -1, 7, 4283769, 5471119, 0, 1, 0, 0, 0, 0, 5471111},
			{1, 30, 0, 1, 0, -1, -1, 7, 2105894, 6959398, 0, 1, -40, 30, -80, 30, 3024166}};
	/**
	 * Row of stageParams used by the current round.
	 */
	static int roundStage;
	static int playerCharId;
	static int opponentCharId;
	/**
	 * 0 in the menus, 1 the six-level ladder, 2 the run of consecutive wins with health carried
	 * over, 3 the mode with no clock in which health refills. Menu action 16 sets 1 to 3.
	 */
	static int gameMode;
	/**
	 * Step of the fight: 1 active play, 2 finisher, 3 round end.
	 */
	static int subMode;
	/**
	 * Start time of the current subMode or finishStep.
	 */
	static long stateStartTime;
	/**
	 * Round clock in ms, 100000 at the start of a round outside gameMode 3. clockMarkTime is when
	 * it was last accounted.
	 */
	static long timeLeftMs;
	static long clockMarkTime;
	static int firstHitter;
	/**
	 * Stage size in 22.10 fixed point, from the stage geometry frame.
	 */
	static int stageWidth;
	static int stageHeight;
	/**
	 * Outer stage rectangle in fixed point with y up: top is stageHeight, bottom 0. clampToStage
	 * keeps body boxes within its left, right and top.
	 */
	static Rect stageBounds;
	/**
	 * Area over the floor zone, from its left to its right edge and from its top up to the stage
	 * top.
	 */
	static Rect arenaBounds;
	/**
	 * Top of the last zone flagged 8, or 0.
	 */
	static int floorY;
	/**
	 * The two fighters, [0] the player and [1] the opponent; made in round steps 4 and 5.
	 */
	static BattleUnit[] actors;
	/**
	 * Tick of the previous updateFight; tickRemainder keeps the leftover below 4 ticks.
	 */
	static int lastUpdateTick;
	static long tickRemainder;
	/**
	 * Frame id of the stage geometry frame.
	 */
	static int stageGeometryFrame;
	/**
	 * Stage zones from the geometry frame: their flags (box types) and rectangles in fixed point.
	 */
	static int zoneCount;
	static int[] zoneFlags;
	static Rect[] zoneRects;
	/**
	 * Step of the finish sequence, 0 to 2.
	 */
	static int finishStep;
	/**
	 * When true, the round end goes through subMode 2 and the HUD is not drawn.
	 */
	static boolean finisherActive;
	/**
	 * Round-end fade step, -1 when off; paintRoundEnd darkens by fadeStep tenths.
	 */
	static int fadeStep;
	/**
	 * Round winner: 0, 1, or -1 for a draw or none yet.
	 */
	static int roundWinner;
	/**
	 * Bit i set means grid slot i is unlocked; 1 after a progress reset, 127 with all seven.
	 */
	static int unlockedFighterBits;
	/**
	 * Frames counted during the round intro (roundPhase 2).
	 */
	static int introFrames;
	/**
	 * 2 during the intro, 4 once play is live.
	 */
	static int roundPhase;
	/**
	 * Opponent slots used in the current cycle of pickUnusedOpponent.
	 */
	static int usedOpponentBits;
	/**
	 * Consecutive wins in gameMode 2. bestRoundCount is the best of them, saved.
	 */
	static int survivalWins;
	static int bestRoundCount;
	/**
	 * Player health carried into the next round of gameMode 2.
	 */
	static int carriedHealth;
	/**
	 * Opponent slot and stage for each of the six ladder levels.
	 */
	static int[] ladderOpponents;
	static int[] ladderStages;
	/**
	 * Ladder level 0 to 6; 6 means the ladder is cleared.
	 */
	static int currentLevel;
	/**
	 * Rounds played in the current ladder match.
	 */
	static int roundsPlayed;
	/**
	 * Round wins of unit 0 and unit 1 in the current match.
	 */
	static int leftRoundsWon;
	static int rightRoundsWon;
	/**
	 * Stages used in the current cycle of pickUnusedStage.
	 */
	static int usedStageBits;
	/**
	 * Paints in the current subMode while the pause menu is closed.
	 */
	static long stateFrames;
	/**
	 * Flags making each round call happen once; resetRoundEvents clears them.
	 */
	static boolean perfectCalled = false;
	static boolean winCalled = false;
	static boolean winCallPending = false;
	static boolean unusedCallPending = false;
	static boolean unusedCalled = false;
	static boolean roundCallMade;
	static boolean resultCallMade;
	static boolean timeUpCallPending = false;
	static boolean timeUpCalled = false;
	/**
	 * Camera made in load step 5 with baseWidth.
	 */
	static Camera viewCamera;
	/**
	 * Character id of each grid slot; the identity 0 to 6 after initGame.
	 */
	static byte[] slotCharIds;
	/**
	 * Set when either unit had flag 4 after the last update; the next update first clears both
	 * units' queues.
	 */
	static boolean knockoutPending;
	/**
	 * Scratch storage from allocateBuffers, reused every update.
	 */
	static int[] pushShift;
	static int[] motionParams;
	static Offset[] overflowOffsets;
	static Rect[] limits;
	static Offset combinedOffset;
	/**
	 * Sprite slot holding the stage, -1 after unloadLevel. stageLayers holds one Stage per stage
	 * animation.
	 */
	static int stageSpriteSlot;
	static Stage[] stageLayers;
	static int stageLayerCount;
	/**
	 * Pixel length of one health bar.
	 */
	static int hpBarLength;
	static int hudLeftX;
	static int timerFrameX;
	/**
	 * Damage trail state for each side: a fade from 255 to 0, the trail width, a slide step from 0
	 * to 17 (17 hides it), and the width of the last hit.
	 */
	static int leftDamageFade;
	static int leftHpWidth;
	static int leftDamageWidth;
	static int leftDamageStep;
	static int rightDamageFade;
	static int rightHpWidth;
	static int rightDamageWidth;
	static int rightDamageStep;
	static int rightLastDamage;
	static int leftLastDamage;
	/**
	 * Three message slots: start time, text id (-1 for none) or string, font, style, and world
	 * position (-1, -1 for the message box).
	 */
	static long[] messageTimes;
	static int[] messageIds;
	static int[] messageFonts;
	static int[] messageStyles;
	static String[] messages;
	static int[] messageX;
	static int[] messageY;
	/**
	 * Guard meter last drawn on each side; -1 forces a redraw.
	 */
	static int leftShownMeter;
	static int rightShownMeter;
	/**
	 * HUD regions due for a repaint, one bit each: 2 left bar, 4 left corner, 8 left avatar, 0x20
	 * left round marks, 0x40 right bar, 0x80 right corner, 0x100 right avatar, 0x400 right round
	 * marks, 0x800 timer. layerDirtyFlags marks the same regions for the stage background.
	 */
	static int dirtyFlags;
	static int layerDirtyFlags;
	/**
	 * Up to 25 screen rectangles, one per HUD region plus the fighter boxes at 20 to 23, with the
	 * flag each one stands for; clipCount counts the HUD ones.
	 */
	static Rect[] clipRects;
	static int[] clipRectFlags;
	static int clipCount;
	/**
	 * Values last drawn (timer, its visibility, bar widths, damage steps, round counts), compared
	 * to decide what to repaint.
	 */
	static long lastShownSeconds;
	static boolean lastTimerVisible;
	static int lastRightHpWidth;
	static int lastLeftHpWidth;
	static int lastLeftDamageStep;
	static int lastRightDamageStep;
	static int lastLeftRounds;
	static int lastRightRounds;
	/**
	 * y of the centred message box.
	 */
	static int messageBoxY;
	static int hpBarTop;
	static int hpBarBottom;
	static int leftBarX;
	static int leftBarEnd;
	static int rightBarX;
	static int rightBarEnd;
	static int hpFillY;
	static int hpFillHeight;
	/**
	 * Lightning effect: start time, whether it runs, start point and quarter-path step,
	 * orientation, and phase 0 to 4.
	 */
	static long lightningStartTime;
	static boolean lightningActive;
	static Offset lightningStart;
	static Offset lightningStep;
	static boolean lightningVertical;
	static byte lightningPhase;

	/**
	 * Builds the mask for one key code by scanning every row of bitGroups. A code listed in
	 * several rows sets several bits, and an unknown code gives 0; code 50 sits in row 2 and gives
	 * 4.
	 */
	private static long keyMaskFor(int keyCode) {
		long mask = 0L;
		for(int k = 0; k < bitGroups.length; k++) {
			for(int b = 0; b < bitGroups[k].length; b++) {
				if(bitGroups[k][b] == keyCode) {
					mask |= 1L << k;
				}
			}
		}
		return mask;
	}

	/**
	 * Unknown key codes are ignored. A known key loses its held bit and gains a released bit, but
	 * its pendingPresses bit stays.
	 */
	private static void releaseKey(int keyCode) {
		long mask = keyMaskFor(keyCode);
		if(mask == 0L) return;
		heldKeys &= ~mask;
		pendingReleases |= mask;
	}

	/**
	 * Platform callback; the work is static so resetInput can press keys the same way.
	 */
	public final void keyPressed(int keyCode) {
		pressKey(keyCode);
	}

	private static void pressKey(int keyCode) {
		// Code 0 is dropped at once, so the rows of bitGroups that hold 0 never match a real key.
		if(keyCode == 0) return;
		lastKeyCode = keyCode;

		// Unknown codes stop here, after lastKeyCode has been recorded.
		long mask = keyMaskFor(keyCode);
		if(mask == 0L) return;

		// While bit 0x2 of runFlags is set, every key is swallowed: none is recorded as held or
		// pressed. Only a key in pickKey(32L, 32L) acts, and it resumes the game.
		if((runFlags & 0x2) == 0x2) {
			if((mask & pickKey(32L, 32L)) != 0L) {
				resumeGame();
				return;
			}
			return;
		}

		// Digit keys build a five-digit cheat code that toggles bits in cheatFlags
		if(cheatEntryEnabled) {
			// Only bits 0 to 9 are digit keys, codes 48 to 57. For a single digit, bitIndex gives
			// its row, so the value added below is the digit itself.
			long cidx = mask & 0x3ffL;

			// A lone digit bit is a power of two from 1 to 512. Keys 1, 2, 3, 4, 6 build 1, 12,
			// 123, 1234 and then 12346, which toggles 0x2000.
			if((cidx >= 1L) && (cidx <= 512L)) {
				cheatBuffer *= 10;
				cheatBuffer += bitIndex(cidx) - bitIndex(1L);
				cheatBuffer %= cheatModulus;
				// Codes only build up while gameState is 50. Otherwise the buffer is cleared
				// here, the switch then sees 0, and only the case 0 branch can act.
				if(gameState != 50) {
					cheatBuffer = 0;
				}

				// The toggling codes 11110, 12346 and 98710 act whenever they reach the switch.
				// The others depend on pauseMenuOpen, either open or closed.
				switch(cheatBuffer) {
					case 0:
						if(pauseMenuOpen) {
							cheatFlags |= 0x10L;
							cheatBuffer = 0;
						}
						break;
					case 11110:
						cheatFlags = (cheatFlags & 0x200L) == 0L ? cheatFlags | 0x200L : cheatFlags & ~0x200L;
						cheatBuffer = 0;
						break;
					case 11111:
						if(pauseMenuOpen) {
							cheatFlags |= 1L;
							cheatBuffer = 0;
						}
						break;
					case 12346:
						cheatFlags = (cheatFlags & 0x2000L) == 0L ? cheatFlags | 0x2000L : cheatFlags & ~0x2000L;
						cheatBuffer = 0;
						break;
					case 33333:
						// Unlike most codes, this one and 99999 act only while pauseMenuOpen is
						// false.
						if(!pauseMenuOpen) {
							cheatFlags |= 4L;
							cheatBuffer = 0;
						}
						break;
					case 77777:
						if(pauseMenuOpen) {
							cheatFlags |= 2L;
							cheatBuffer = 0;
						}
						break;
					case 98710:
						cheatFlags = (cheatFlags & 0x10000L) == 0L ? cheatFlags | 0x10000L : cheatFlags & ~0x10000L;
						cheatBuffer = 0;
						break;
					case 98732:
						if(pauseMenuOpen) {
							cheatFlags = (cheatFlags & 0x8000L) == 0L ? cheatFlags | 0x8000L : cheatFlags & ~0x8000L;
							cheatBuffer = 0;
						}
						// This code clears the buffer even when pauseMenuOpen is false. Other
						// guarded codes keep their digits, so a later key can still shift on from
						// them.
						cheatBuffer = 0;
						break;
					case 98764:
						if(pauseMenuOpen) {
							cheatFlags |= 0x4000L;
							cheatBuffer = 0;
						}
						break;
					case 99990:
						if(pauseMenuOpen) {
							cheatFlags = (cheatFlags & 0x1000L) == 0L ? cheatFlags | 0x1000L : cheatFlags & ~0x1000L;
							cheatBuffer = 0;
						}
						break;
					case 99999:
						if(!pauseMenuOpen) {
							cheatFlags |= 8L;
							cheatBuffer = 0;
						}
						break;
					default:
						break;
				}
			}
		}

		// Digits still count as ordinary presses, so menus see them too.
		heldKeys 		|= mask;
		pendingPresses 		|= mask;
	}

	public final void keyReleased(int keyCode) {
		releaseKey(keyCode);
	}

	/**
	 * Called once per frame right after pressedKeys is filled. A press at tick 100 then 110 sets
	 * the double bit and resets the stamp to 0, so a third press at 112 only stamps again.
	 */
	private static void updateKeyTimes() {
		for(int i = 0; i < keyCount; i++) {
			long m = 1L << i;
			if((pressedKeys & m) != 0L) {
				// A second press within 15 ticks counts as a double press
				if(tick - keyTimestamps[i] < 15L) {
					doublePressedKeys |= m;
					keyTimestamps[i] = 0L;
				} else {
					keyTimestamps[i] = tick;
				}
			}
		}
	}

	/**
	 * Called once, from the constructor, before loading starts.
	 */
	private static void initKeys() {
		keyCount = bitGroups.length;
		keyTimestamps = new long[keyCount];

		cheatModulus = 1;
		cheatBuffer = 0;
		cheatFlags = 0L;
		for(int i = 0; i < 5; i++) {
			cheatModulus *= 10;
		}
	}

	/**
	 * Runs at the start of each frame, before pendingPresses moves into pressedKeys.
	 */
	private static void updateKeyState() {
		if(pendingPresses != 0L || (System.currentTimeMillis() - lastRepeatTime > 300L))
		{
			accumulatedKeys |= heldKeys;
			lastRepeatTime = System.currentTimeMillis();
		}

		// While inputBlockFrames counts down, all key state is wiped on every call, so input is ignored
		// for that many calls. clearKeyState runs once, on the call that reaches 0.
		if(inputBlockFrames > 0) {
			inputBlockFrames--;
			heldKeys = 0L;
			pendingPresses = 0L;
			pendingReleases = 0L;
			if(inputBlockFrames == 0) {
				clearKeyState();
			}
		}
	}

    /**
     * Runs at the end of every frame, after the update, so the per-frame masks only live for one
     * update.
     */
    private static void resetInput() {
        pressedKeys = 0L;
        releasedKeys = 0L;
        accumulatedKeys = 0L;
        doublePressedKeys = 0L;
        // 仍按住的按鍵於每幀重新送出其鍵碼
        long bits = heldKeyBits;
        // Only the low 32 bits are scanned, and every set bit i needs a row bitGroups[i].
        for (int bit = 0; bit < 32; bit++) {
            if ((bits & 1L) != 0L) {
                for (int k = 0; k < bitGroups[bit].length; k++) {
                    // Going through pressKey puts each code in heldKeys and pendingPresses, so it
                    // reads as a fresh press on the next frame.
                    pressKey(bitGroups[bit][k]);
                }
            }
            bits >>= 1;
        }
    }

    /**
     * Used on pause, resume and practice restarts. doublePressedKeys and keyTimestamps are left as
     * they are.
     */
    static void clearKeyState() {
        pendingPresses = 0L;
        pressedKeys = 0L;
        pendingReleases = 0L;
        releasedKeys = 0L;
        heldKeys = 0L;
        accumulatedKeys = 0L;
        lastRepeatTime = System.currentTimeMillis();
    }

    /**
     * Returns k when mask is exactly 1 << k for some bitGroups row, otherwise Integer.MIN_VALUE
     * (zero, several bits, or a bit past the table).
     */
    private static int bitIndex(long mask) {
        for (int i = 0; i < bitGroups.length; i++) {
            if (1L << i == mask) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Consumes a key: its bits leave pressedKeys and heldKeys for the active layout, so later
     * checks in this frame see it neither pressed nor down. releasedKeys and pendingPresses are
     * untouched.
     */
    private static void clearInput(long mask, long altMask) {
        long held;
        long cleared;
        if (keyLayout == 1) {
            pressedKeys &= ~altMask;
            held = heldKeys;
            cleared = altMask;
        }
        else {
            pressedKeys &= ~mask;
            held = heldKeys;
            cleared = mask;
        }
        heldKeys = held & ~cleared;
    }

    /**
     * True if any key bit was freshly pressed this frame. handleMenuInput uses it to stop a
     * remembered direction from repeating.
     */
    private static boolean anyKeyPressed() {
        return pressedKeys != 0L;
    }

    /**
     * In keyLayout 1, every input helper tests altMask instead of mask.
     */
    public static boolean isPressed(long mask, long altMask) {
        if (keyLayout == 1) {
            return (pressedKeys & altMask) != 0L;
        }
        return (pressedKeys & mask) != 0L;
    }

    /**
     * Reads this frame's releasedKeys, which isPressedOrRepeat may overwrite on a repeat.
     */
    public static boolean isReleased(long mask, long altMask) {
        if (keyLayout == 1) {
            return (releasedKeys & altMask) != 0L;
        }
        return (releasedKeys & mask) != 0L;
    }

    /**
     * Reads heldKeys, which a release clears at once, even in the middle of a frame.
     */
    public static boolean isDown(long mask, long altMask) {
        if (keyLayout == 1) {
            return (heldKeys & altMask) != 0L;
        }
        return (heldKeys & mask) != 0L;
    }

    /**
     * Returns the mask of the active layout; pressKey uses it to find the resume key while paused.
     */
    private static long pickKey(long mask, long altMask) {
        if (keyLayout == 1) {
            return altMask;
        }
        return mask;
    }

    /**
     * Wipes the current and pending key sets and blocks input for at least blockFrames frames; a
     * shorter request never cuts a running block short.
     */
    private static void resetKeys(int blockFrames) {
        // inputBlockFrames only rises.
        if (inputBlockFrames < blockFrames) {
            inputBlockFrames = blockFrames;
        }
        heldKeys = 0L;
        pendingPresses = 0L;
        pressedKeys = 0L;
        pendingReleases = 0L;
        releasedKeys = 0L;
    }

    protected GameCanvas() {}

    /**
     * Order matters: fonts come first through TextRenderer.init, initKeys sets the cheat modulus
     * before any key arrives, and updateFrameDelta stamps lastTime so the first frame is not
     * measured from zero.
     */
    public GameCanvas(SoulCalibur midlet, Display display) {
        this.midlet = midlet;
        instance = this;
        TextRenderer.init();
        random = new Random();
        setFullScreenMode(true);
        initKeys();
        startLoading();
        updateFrameDelta();
        // Clears 0x4 so nothing can pause the game until load step 1 sets it again.
        runFlags &= 0xFFFFFFFB;
    }

    /**
     * Returns the ms since the previous call and restarts the measure; the callers here only use
     * it to move lastTime to now.
     */
    private static long updateFrameDelta() {
        nowTime = System.currentTimeMillis();
        long delta = nowTime - lastTime;
        lastTime = nowTime;
        return delta;
    }

    /**
     * stopGame clears runFlags so run's loop ends; notifyDestroyed then ends the application.
     * Failures are ignored.
     */
    public static void exitGame() {
        try {
            stopGame();
            midlet.notifyDestroyed();
        } catch (Exception e) {}
    }

    /**
     * The leading "/" makes the name absolute, looked up from the root of the application's
     * resources.
     */
    public static DataInputStream openResource(String name) throws Exception {
        String resourcePath = "/" + name;
        InputStream stream;

        if ((stream = Class.forName("SoulCalibur").getResourceAsStream(resourcePath)) == null) {
            throw new IOException("File not found: " + resourcePath);
        }

        return new DataInputStream(stream);
    }

    /**
     * Priority: nothing while quitting or while screenState is 1, then an overlay, then the pause
     * screen, otherwise the picture for gameState.
     */
    public final void paint(Graphics graphics) {
        synchronized (graphics) {
            if (TextRenderer.isQuitRequested()) {
                return;
            }
            if (screenState != 1) {
                if (TextRenderer.overlay != 0) {
                    TextRenderer.paintOverlay(graphics);
                }
                else if ((runFlags & 0x2) == 2) {
                    TextRenderer.paintPaused(graphics);
                }
                else {
                    paintState(graphics);
                }
            }
        }
    }

    public final void run() {
        // The loop runs while bit 0x1 of runFlags is set. While bit 0x2 is set it only repaints,
        // every 100 ms.
        while ((runFlags & 0x1) == 1) {
            // Counts passes of the loop, paused ones included.
            tick += 1;
            try {
                if (TextRenderer.isQuitRequested()) {
                    exitGame();
                    return;
                }
                // While paused: about ten repaints a second, no update and no key processing.
                if ((runFlags & 0x2) == 2) {
                    Thread.sleep(100L);
                    repaint();
                    serviceRepaints();
                    continue;
                }
            } catch (Exception e) {}

            try {
                // Yields at least 10 ms each frame before timing.
                Thread.sleep(10L);
            } catch (Exception e) {}

            nowTime = System.currentTimeMillis();
            // The first frame gets a delta of 0.
            if (lastTime == 0L) {
                lastTime = nowTime;
            }

            long frameDelta = nowTime - lastTime;
            // When pauseGapMillis is positive and bit 0x4 is set, a gap between frames longer than
            // pauseGapMillis milliseconds pauses the game. hideNotify pauses only when pauseGapMillis is not
            // positive.
            if ((pauseGapMillis > 0) && ((runFlags & 0x4) == 4) && (frameDelta > pauseGapMillis)) {
                pauseGame();
            }

            // Pads a short frame to 80 ms: a 30 ms frame sleeps 50 ms more.
            if (slowFrame && (frameDelta < 80L)) {
                try {
                    Thread.sleep(80L - frameDelta);
                } catch (Exception e) {}

                long afterSleep = System.currentTimeMillis();
                // If the measured sleep reaches 1000 ms, the pre-sleep time is kept, so a
                // suspension during the sleep does not count as frame time.
                if (afterSleep - nowTime < 1000L) {
                    nowTime = afterSleep;
                }
                frameDelta = nowTime - lastTime;
            }

            // Caps a long stall at 4 s, so timed effects such as the logo fade end instead of
            // jumping further.
            if (frameDelta > 4000L) {
                frameDelta = 4000L;
            }

            // Order matters. Keys gathered in pendingPresses since the last frame become this frame's
            // pressedKeys, and pendingReleases becomes releasedKeys, before the update reads them. Both
            // sources are then emptied for the next frame.
            updateKeyState();
            lastTime = nowTime;
            pressedKeys = pendingPresses;
            pendingPresses = 0L;
            updateKeyTimes();
            releasedKeys = pendingReleases;
            pendingReleases = 0L;
            // An overlay takes every update, and the game under it does not advance.
            if (TextRenderer.overlay != 0) {
                TextRenderer.updateOverlay();
            }
            else if ((runFlags & 0x2) != 2) {
                updateGame(frameDelta);
            }

            // End of frame: drop this frame's masks and press the held-bit keys again.
            resetInput();
            // With bit 0x8 set, the loop waits here until something pauses the game.
            if ((runFlags & 0x8) == 8) {
                while ((runFlags & 0x2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {}
                }
            }
            TextRenderer.endFrame();
            // No repaint once stopGame has cleared the loop bit.
            if ((runFlags & 0x1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Hiding the canvas pauses only when pauseGapMillis is not positive; otherwise the frame-gap
     * check in run does it.
     */
    public final void hideNotify() {
        if (pauseGapMillis <= 0) {
            pauseGame();
        }
    }

    public static void pauseGame() {
        clearKeyState();
        // clearKeyState has already run even when the pause is refused. Pausing needs bit 0x4,
        // TextRenderer.canPause and bit 0x1, and is skipped when 0x2 or 0x8 is set.
        if (((runFlags & 0x4) != 4) || (!TextRenderer.canPause)) {
            return;
        }
        if (((runFlags & 0x1) != 1) || ((runFlags & 0x2) == 2) || ((runFlags & 0x8) == 8)) {
            return;
        }
        runFlags |= 2;
        TextRenderer.onPause();
        onGamePaused();
    }

    /**
     * Acts only while paused. runFlags becomes exactly 0x5, dropping 0x2 and 0x8, and
     * updateFrameDelta makes the next frame measure from now instead of from before the pause.
     */
    private static void resumeGame() {
        if ((runFlags & 0x2) != 2) {
            return;
        }
        clearKeyState();
        System.gc();
        TextRenderer.onResume();
        System.gc();
        runFlags = 1;
        runFlags |= 4;
        updateFrameDelta();
        onGameResumed();
    }

    /**
     * Does nothing once stopped; otherwise silences sound and sets runFlags to 0, which ends run's
     * loop after its current pass.
     */
    public static void stopGame() {
        if ((runFlags & 0x1) != 1) {
            return;
        }
        if (TextRenderer.soundOn) {
            TextRenderer.stopSound();
        }
        runFlags = 0;
    }

    private static void startLoading() {
        new Loader(instance);
    }

    /**
     * Paints at once, on the caller's thread.
     */
    public static void requestRepaint() {
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void refreshLayout() {
        setScreenSize(true);
        // requestedWidth and requestedHeight now hold 176 and 208. The layout is reapplied only when baseWidth
        // and baseHeight differ from them and no countdown is running. setDefaultSize makes them
        // match, so this fires once until they change again.
        if ((eventCount < 1) && ((requestedWidth != baseWidth) || (requestedHeight != baseHeight))) {
            setDefaultSize();
            hudReloadPending = true;
            if ((sprites != null) && (actors != null) && (sprites[46] != null) && (actors[0] != null) && (actors[1] != null)) {
                setupHud(true);
                updateHud();
            }
        }
    }

    /**
     * Resets baseWidth and baseHeight along with the derived screenBottom and view size.
     */
    private static void setDefaultSize() {
        setScreenSize(false);
    }

    /**
     * The requested size only records 176 by 208; the base size also derives screenBottom (208 <<
     * 10) and the view size from it.
     */
    private static void setScreenSize(boolean requested) {
        if (requested) {
            requestedWidth = 176;
            requestedHeight = 208;
        }
        else {
            baseWidth = 176;
            baseHeight = 208;
        }
        if (!requested) {
            screenBottom = (baseHeight << 10);
            viewWidth = baseWidth;
            viewHeight = baseHeight;
        }
    }

    /**
     * Target in 22.10 fixed point; updateCamera moves toward it by at most camMaxStep per update.
     */
    public static void setTarget(int targetX, int targetY) {
        camTargetX = targetX;
        camTargetY = targetY;
    }

    // 鏡頭以 10 位元定點數追向目標，每幀最多移動 camMaxStep，並限制在場景範圍內
    private static void updateCamera() {
        int dx = camTargetX - camX;
        int dy = camTargetY - camY;
        int signX = dx >= 0 ? 1 : -1;
        int signY = dy >= 0 ? 1 : -1;
        // Each axis moves by the remaining distance or by camMaxStep, whichever is smaller, so the
        // camera lands exactly on the target. A dx of 5000 with camMaxStep 2048 moves 2048.
        camX += signX * ((dx > 0 ? dx : -dx) <= camMaxStep ? dx > 0 ? dx : -dx : camMaxStep);
        camY += signY * ((dy > 0 ? dy : -dy) <= camMaxStep ? dy > 0 ? dy : -dy : camMaxStep);
        // Positions are 10-bit fixed point. stageWidth and stageHeight use the same units, so
        // 204800 >> 10 gives 200 pixels.
        int centerX = camX >> 10;
        int centerY = camY >> 10;
        int maxX = stageWidth >> 10;
        int maxY = stageHeight >> 10;
        // The camera point sits at the horizontal centre and a quarter of the height above
        // viewBottom: centreY 100 and height 208 give viewBottom 48 and viewTop 256.
        viewLeft = centerX - viewWidth / 2;
        viewRight = centerX + viewWidth / 2;
        viewBottom = (0 >= centerY - viewHeight / 4 ? 0 : centerY - viewHeight / 4);
        viewTop = viewBottom + viewHeight;
        // Shake is applied before clamping, so clamping can cancel it at a stage edge.
        applyShake();
        int shift;
        // Horizontal clamp: a view past the left edge moves right by its overshoot, and one past
        // maxX moves left.
        if (viewLeft < 0) {
            shift = -viewLeft;
            viewRight += shift;
            viewLeft += shift;
        }
        else if (viewRight > maxX) {
            shift = viewRight - maxX;
            viewLeft -= shift;
            viewRight -= shift;
        }
        // Vertical clamp in y-up pixels: a viewTop above the stage moves the view down, then a
        // viewBottom below 0 moves it up, so a view taller than the stage ends with its bottom at
        // 0.
        if (viewTop > maxY) {
            shift = maxY - viewTop;
            viewTop += shift;
            viewBottom += shift;
        }
        if (viewBottom < 0) {
            shift = viewBottom;
            viewTop -= shift;
            viewBottom -= shift;
        }
    }

    /**
     * Type 0 shakes both axes by 10 pixels for 6 updates; other types do nothing.
     */
    static void initShake(int shakeType) {
        switch (shakeType) {
            case 0:
                shakeFramesX = 6;
                shakeFramesY = 6;
                shakeAmountX = 10;
                shakeAmountY = 10;
        }
    }

    /**
     * Called by updateCamera after the view is placed and before it is clamped.
     */
    private static void applyShake() {
        int shaking = 0;
        int shakenLeft = viewLeft;
        int shakenTop = viewTop;
        if (shakeFramesX > 0) {
            shakeFramesX -= 1;
            shaking = 1;
            // Counting down from 6, odd counts move right and even ones left, giving +10, -10,
            // +10, -10, +10, -10.
            shakenLeft = shakeFramesX % 2 == 0 ? shakenLeft - shakeAmountX : shakenLeft + shakeAmountX;
        }
        if (shakeFramesY > 0) {
            shakeFramesY -= 1;
            shaking = 1;
            // The vertical shake only lifts on odd counts and stays put on even ones.
            if (shakeFramesY % 2 == 0) {
                shakenTop += 0;
            }
            else {
                shakenTop += shakeAmountY;
            }
        }
        // While shaking, right and bottom are rebuilt from the shaken left and top.
        if (shaking != 0) {
            viewLeft = shakenLeft;
            viewTop = shakenTop;
            viewRight = (viewLeft + viewWidth);
            viewBottom = (viewTop - viewHeight);
        }
    }

    /**
     * Converts a world point (fixed point, y up) into screen pixels (y down). screenBottom 208 px,
     * worldY 100 px and viewBottom 48 give screenY 208 - 52 = 156.
     */
    private static void updateSpriteScreen(ScreenPoint rect) {
        rect.screenX = ((rect.worldX >> 10) - viewLeft);
        rect.screenY = ((screenBottom >> 10) - ((rect.worldY >> 10) - viewBottom));
    }

    /**
     * True until the camera reaches its target on both axes; updateFinisher waits on it.
     */
    private static boolean isCameraMoving() {
        return (camX != camTargetX) || (camY != camTargetY);
    }

    /**
     * One game update; deltaTime is the frame length in ms, capped at 4000.
     */
    private static void updateGame(long deltaTime) {
        if (showFps) {
            // fpsReading is 10000 divided by the frame delta in milliseconds, so 50 ms gives 200. A
            // zero delta gives 0 instead of dividing by zero.
            fpsReading = ((deltaTime == 0L ? 0 : (int) (10000L / deltaTime)));
        }
        // Cheat effects run outside the fight state only, so the fight bits act while the pause
        // menu (screen 9) is up and take hold when play resumes.
        if ((cheatsEnabled) && (gameState != 60)) {
            if ((gameState == 50) && (currentScreen == 9)) {
                if ((cheatFlags & 0x4000L) != 0L) {
                    timeLeftMs = 0L;
                }
                // Unless roundPhase is 4 and subMode is 1, flags 0x1, 0x2 and 0x10 are dropped
                // before they can act.
                if (((roundPhase != 4) || (subMode != 1)) && (currentScreen == 9)) {
                    cheatFlags &= ~1L;
                    cheatFlags &= ~2L;
                    cheatFlags &= ~0x10L;
                    cheatBuffer = 0;
                }
                // Instant win: the player is grounded, and the opponent goes to state 19 with
                // health 0.
                if ((cheatFlags & 0x1L) != 0L) {
                    BattleUnit playerUnit = actors[0];
                    playerUnit.resetMove();
                    playerUnit.snapToGround();
                    BattleUnit opponentUnit = playerUnit.opponent();
                    opponentUnit.resetMove();
                    opponentUnit.setState(19);
                    opponentUnit.health = 0;
                    cheatFlags &= ~1L;
                }
                // Instant loss: the same with the roles swapped.
                if ((cheatFlags & 0x2L) != 0L) {
                    BattleUnit playerUnit = actors[0];
                    playerUnit.resetMove();
                    playerUnit.setState(19);
                    playerUnit.health = 0;
                    BattleUnit opponentUnit = playerUnit.opponent();
                    opponentUnit.resetMove();
                    opponentUnit.snapToGround();
                    cheatFlags &= ~2L;
                }
                if ((cheatFlags & 0x10L) != 0L) {
                    // Bit 0x10 sets both fighters to 20 health and resets the clock unless
                    // gameMode is 3. The flag is cleared either way.
                    if (gameMode != 3) {
                        BattleUnit playerUnit = actors[0];
                        playerUnit.resetMove();
                        playerUnit.snapToGround();
                        playerUnit.health = 20;
                        BattleUnit opponentUnit = playerUnit.opponent();
                        opponentUnit.resetMove();
                        opponentUnit.snapToGround();
                        opponentUnit.health = playerUnit.health;
                        timeLeftMs = 0L;
                    }
                    cheatFlags &= ~0x10L;
                }
            }
            // The points and unlock cheats work on any screen outside the fight, act once, and are
            // saved at once.
            if ((cheatFlags & 0x8L) != 0L) {
                totalPoints = 9999999;
                cheatFlags &= ~8L;
                saveSettings();
            }
            if ((cheatFlags & 0x4L) != 0L) {
                unlockAll();
                cheatFlags &= ~4L;
                saveSettings();
            }
        }
        try {
            // A running countdown resets the fight view before the state handler runs.
            if (eventCount > 0) {
                resetFightView();
            }
            refreshLayout();
            switch (gameState) {
                case 0:
                    // State 0 only requests loading; updateStateChange then starts the loading
                    // phase.
                    requestState(10);
                    break;
                case 10:
                    // One loading step per update, so the bar repaints between steps.
                    if (advanceLoadStep()) {
                        finishLoading();
                    }
                    break;
                case 20:
                    updateFade(deltaTime);
                    break;
                case 30:
                    // State 30 forwards to the title.
                    requestTitleState();
                    break;
                case 40:
                    updateTitleScreen();
                    break;
                case 50:
                    handleMenuInput();
                    break;
                case 59:
                    // One round-setup step per update; the fight state follows when the last step
                    // is done.
                    if (runRoundStep(stageIndex)) {
                        requestState(60);
                    }
                    break;
                case 60:
                    // Key bit 13 (code -7) opens the pause menu instead of running the fight this
                    // frame.
                    if (isPressed(8192L, 8192L)) {
                        if (!finisherActive) {
                            changeScreen(9);
                            TextRenderer.resetState();
                        }
                        // Consumes the key so the screen change is not repeated next frame. While
                        // finisherActive is set, the key is consumed without changing screen.
                        clearInput(8192L, 8192L);
                    }
                    else {
                        runSubModeStep();
                        updateRoundIntro();
                    }
                    break;
                case 61:
                    // Cleanup runs one step per update; once done, the result decides the next
                    // screen.
                    if (runCleanupStep()) {
                        // In the ladder and survival runs the total is rebuilt only for a decided
                        // round that was not quit from screen 8.
                        if (isInMatch()) {
                            if (((roundWinner == 0) || (roundWinner == 1)) && (currentScreen != 8)) {
                                totalPoints = (startPoints + hitBonus + matchWinPoints);
                            }
                            matchWinPoints = 0;
                        }
                        if (gameMode == 2) {
                            if (roundWinner == 0) {
                                survivalWins += 1;
                                // In gameMode 2, a roundWinner of 0 extends survivalWins and
                                // any new best is saved immediately. Any other result resets the
                                // count.
                                if (survivalWins > bestRoundCount) {
                                    bestRoundCount = survivalWins;
                                    saveSettings();
                                }
                                // A survival win starts the next round at once with the same
                                // player.
                                resetRound(false);
                                startPhase(59, 10);
                            }
                            else {
                                // Any other survival result ends the run: a draw or quit returns
                                // to the main menu, a loss shows screen 31.
                                survivalWins = 0;
                                usedOpponentBits = 0;
                                if ((roundWinner != 0) && (roundWinner != 1)) {
                                    changeScreen(2);
                                }
                                else {
                                    changeScreen(31);
                                }
                            }
                        }
                        else if (gameMode == 1) {
                            int matchResult = getMatchWinner();
                            // roundsPlayed counts the rounds since the last decided match, because
                            // any other result resets it to 0.
                            roundsPlayed += 1;
                            matchWinner = matchResult;
                            if (matchResult != -1) {
                                // A decided match moves the ladder on one level and clears the
                                // round counts for the next match.
                                currentLevel += 1;
                                roundsPlayed = 0;
                                leftRoundsWon = 0;
                                rightRoundsWon = 0;
                            }
                            switch (matchResult) {
                                case 0:
                                    // Level 6 means all six ladder matches are won.
                                    if (currentLevel == 6) {
                                        advanceAchievement(1);
                                        // arcadeClearUnlocks[playerCharId] must be 0..31 to name a bit of
                                        // unlockedFighterBits.
                                        unlockedFighterBits |= 1 << arcadeClearUnlocks[playerCharId];
                                        unlockExtraPalettes(playerCharId);
                                        saveSettings();
                                    }
                                    // Screen 22 shows the stats after each won match.
                                    changeScreen(22);
                                    break;
                                case 1:
                                    // A lost match offers a retry (screen 30), unless the player
                                    // quit from screen 8.
                                    if (currentScreen != 8) {
                                        changeScreen(30);
                                    }
                                    else {
                                        changeScreen(2);
                                    }
                                    break;
                                default:
                                    setRoundPhase(2);
                                    // currentLevel must stay within ladderStages. A -1 result also
                                    // reaches this branch with currentLevel unchanged.
                                    stageIndex = ladderStages[currentLevel];
                                    startPhase(59, 10);
                                    break;
                            }
                        }
                        else {
                            // Other modes return to the main menu.
                            changeScreen(2);
                        }
                    }
                    break;
                case 100:
                    // Exit: settings are saved before the data they read is released.
                    saveSettings();
                    clearData();
                    exitGame();
                    break;
                default:
                    break;
            }
            // Applies any state requested during this update.
            updateStateChange();
        }
        catch (Exception e) {}
        // While countdown is positive, resetFightView runs both before and after the state update.
        if (eventCount > 0) {
            resetFightView();
            eventCount -= 1;
        }
        justResumed = false;
    }

    /**
     * True for the ladder and survival runs, the two modes that carry points.
     */
    public static boolean isInMatch() {
        return (gameMode == 1) || (gameMode == 2);
    }

    /**
     * Requesting the current state is ignored, and among differing requests the last one in an
     * update wins.
     */
    private static void requestState(int state) {
        if (state != gameState) {
            nextState = state;
        }
    }

    /**
     * Entry work for the new state: loading starts an 11-step phase, the logo state resets its
     * fade, the title loads its sprites, and the fight resets its view.
     */
    private static void updateStateChange() {
        if (nextState == gameState) {
            return;
        }
        gameState = nextState;
        switch (gameState) {
            case 10:
                startPhase(10, 11);
                return;
            case 20:
                TextRenderer.resetState();
                resetLogoFade();
                return;
            case 40:
                loadTitleScreen();
                return;
            case 60:
                resetFightView();
                break;
            default:
                break;
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        TextRenderer.onPlayerEvent(event);
    }

    /**
     * Stamps the clock on pause; the resume stamps it again so paused time is not taken off the
     * round.
     */
    private static void onGamePaused() {
        markClockTime();
        TextRenderer.resetState();
    }

    private static void onGameResumed() {
        // justResumed stays true for one update, and updateGame clears it at its end.
        justResumed = true;
        // Restarting the clock mark keeps the time spent paused off timeLeftMs.
        markClockTime();
        // In a fight that is not in its finisher, resuming lands on the pause menu, and the switch
        // to the menu state is applied at once.
        switch (gameState) {
            case 60:
                if (!finisherActive) {
                    changeScreen(9);
                    TextRenderer.resetState();
                    updateStateChange();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the fight state has a view to reset: size, camera width, camera clamp and HUD regions.
     */
    private static void resetFightView() {
        switch (gameState) {
            case 60:
                setDefaultSize();
                Camera.width = baseWidth;
                updateCamera();
                resetViewport();
                break;
            default:
                break;
        }
    }

    private static void drawWrappedText(Graphics graphics, String text, String separator, int y) {
        int sepIndex = 0;
        graphics.setColor(16776960);
        do {
            sepIndex = text.indexOf(separator);
            if (sepIndex >= 0) {
                graphics.drawString(text.substring(0, sepIndex), 0, y, 0);
                text = text.substring(sepIndex + 1);
                y += lineHeight;
            }
        } while (sepIndex >= 0);
    }

    private static void paintState(Graphics graphics) {
        if (!pauseMenuOpen) {
            // stateFrames counts painted frames while no confirmation is pending.
            stateFrames += 1L;
        }
        switch (gameState) {
            case 0:
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                break;
            case 10:
                paintLoading(graphics);
                break;
            case 20:
                paintFade(graphics);
                break;
            case 40:
                paintTitleScreen(graphics);
                break;
            case 50:
                drawMenu(graphics);
                break;
            case 59:
                paintLoadingView(graphics);
                break;
            case 60:
                paintSubMode(graphics);
                break;
            case 61:
                paintPleaseWait(graphics);
                break;
            default:
                break;
        }
        showFps = ((cheatsEnabled) && ((cheatFlags & 0x200L) != 0L));
        if (showFps) {
            if (fpsSamples < 100) {
                fpsSamples += 1;
            }
            // This is a running average over at most 100 samples, kept multiplied by 100. The
            // remainder is printed after the point, and the first sample sets it to fpsReading * 100.
            fpsAverage = ((fpsAverage * (fpsSamples - 1) + fpsReading * 100) / fpsSamples);
            String fpsText = "FPS:" + fpsReading + " , Avr. FPS:" + fpsAverage / 100L + "." + fpsAverage % 100L;

            graphics.setColor(0);
            int rawStripY = baseHeight - 20;
            int stripY = 0 >= rawStripY ? 0 : rawStripY;
            graphics.fillRect(0, stripY, 176, 20);
            graphics.setColor(16777215);
            graphics.drawString(fpsText, 0, stripY + 2, 0);

        }
        String lineBreak = "\n";
        if (((cheatFlags & 0x10000L) != 0L) && (gameState != 60)) {
            System.gc();

            long totalBytes = Runtime.getRuntime().totalMemory();
            long freeBytes = Runtime.getRuntime().freeMemory();

            String memoryText = "TOTAL: " + totalBytes + lineBreak + "FREE: " + freeBytes + lineBreak + "USED: " + (totalBytes - freeBytes) + lineBreak;

            graphics.setColor(0);
            graphics.fillRect(0, 0, 150, 45);

            drawWrappedText(graphics, memoryText, lineBreak, 0);
        }
        if (((cheatFlags & 0x2000L) != 0L) && (gameState != 60)) {
            String cheatHelp = "12346 = show all cheats" + lineBreak;

            if (cheatsEnabled) {
                cheatHelp += "11110 = a/d fps draw" + lineBreak;
                cheatHelp += "98710 = a/d free mem draw" + lineBreak;
            }
            if (pauseMenuOpen) {
                if (cheatsEnabled) {
                    cheatHelp += "11111 = instant win" + lineBreak;
                    cheatHelp += "77777 = instant lose" + lineBreak;
                    cheatHelp += "00000 = instant draw" + lineBreak;
                    cheatHelp += "99990 = a/d instant soul crush" + lineBreak;
                    cheatHelp += "98764 = instant timeout" + lineBreak;
                    cheatHelp += "98732 = a/d invulnerable" + lineBreak;
                }
            }
            else if (cheatsEnabled) {
                cheatHelp += "33333 = unlock all" + lineBreak;
                cheatHelp += "99999 = max points" + lineBreak;
            }

            drawWrappedText(graphics, cheatHelp + lineBreak + "Current:" + cheatBuffer + " P:" + lastKeyCode + lineBreak, lineBreak, 30);
        }
    }

    final GameCanvas self() {
        return this;
    }

    private static int getAchievementGoal(int index) {
        switch (index) {
            case 0:
                return 1;
            case 1:
                return 1;
            case 2:
                return 1;
            case 3:
                return 100;
            case 4:
                return 5;
            case 5:
                return 100;
            case 6:
                return 100;
            case 7:
                return 10000;
            case 8:
                return 1000;
            case 9:
                return 100;
            case 10:
                return 4;
            case 11:
                return 10;
            case 12:
                return 1;
            case 13:
                return 30;
            case 14:
                return 1;
            case 15:
                return -1;
            default:
                return 0;
        }
    }

    private static int getAchievementTitleId(int index) {
        switch (index) {
            case 0:
                return 108;
            case 1:
                return 109;
            case 2:
                return 110;
            case 3:
                return 111;
            case 4:
                return 112;
            case 5:
                return 113;
            case 6:
                return 114;
            case 7:
                return 115;
            case 8:
                return 116;
            case 9:
                return 117;
            case 10:
                return 118;
            case 11:
                return 119;
            case 12:
                return 120;
            case 13:
                return 121;
            case 14:
                return 122;
            case 15:
                return 123;
            default:
                return 0;
        }
    }

    private static void resetAchievements() {
        achievementCounts = new int[16];
        achievementMinDifficulty = new int[16];
        for (int i = 0; i < 16; i++) {
            achievementCounts[i] = 0;
            achievementMinDifficulty[i] = 0;
        }
        achievementMinDifficulty[1] = 2;
        stageClearBits = 0;
    }

    static void loadAiTable(int fighterType) {
        aiChances = null;
        ResourceLoader.open("f", 15, TextRenderer.sharedBuffer);
        byte[] tableBytes = ResourceLoader.read(8 + fighterType);
        int readPos = 0;
        int tableCols = Bytes.readShort(tableBytes, 0);
        readPos += 2;
        int tableRows = Bytes.readShort(tableBytes, 2);
        readPos += 2;
        aiChances = new int[tableRows][];
        for (int row = 0; row < tableRows; row++) {
            aiChances[row] = new int[tableCols];
        }
        for (int col = 0; col < tableCols; col++) {
            for (int row = 0; row < tableRows; row++) {
                aiChances[row][col] = Bytes.readByte(tableBytes, readPos);
                readPos += 1;
            }
        }
        ResourceLoader.close();
    }

    private static void loadCombatTuning() {
        ResourceLoader.open("f", 15, TextRenderer.sharedBuffer);
        byte[] shapeBytes = ResourceLoader.read(7);
        int readPos = 0;
        int count;
        combatTuning = new short[count = Bytes.readShort(shapeBytes, 0)];
        readPos += 2;
        for (int j = 0; j < count; j++) {
            combatTuning[j] = Bytes.readShort(shapeBytes, readPos);
            readPos += 2;
        }
        ResourceLoader.close();
    }

    private static void setFlagBit(int slot, int bit) {
        paletteUnlocks[slot] |= 1 << bit;
    }

    private static void unlockExtraPalettes(int slot) {
        for (int i = 2; i < 4; i++) {
            setFlagBit(slot, i);
        }
    }

    private static void resetPaletteUnlocks(int slot) {
        paletteUnlocks[slot] = 0;
        for (int i = 0; i < 2; i++) {
            setFlagBit(slot, i);
        }
    }

   private static void initGame() {
      stageIndex = -1;
      ownedItems = new boolean[7][];
      for (int row = 0; row < 7; row++) {
         ownedItems[row] = new boolean[2];
         // Column 0 starts true and column 1 false in all 7 rows; resetProgress restores the same
         // pattern.
         ownedItems[row][0] = true;
         for (int col = 1; col < 2; col++) {
            ownedItems[row][col] = false;
         }
      }
      
      paletteUnlocks = new int[7];
      for (int row = 0; row < 7; row++) {
         resetPaletteUnlocks(row);
      }
      resetAchievements();
      loadCombatTuning();
      textConverted = true;
      highlightTimers = new short[10];
      highlightActive = new boolean[10];
      messageTimes = new long[3];
      messageIds = new int[3];
      messageFonts = new int[3];
      messageStyles = new int[3];
      messages = new String[3];
      messageX = new int[3];
      messageY = new int[3];
      
      totalPoints = 0;
      ResourceLoader.open("f", 15, TextRenderer.sharedBuffer);
      itemData = new short[7][][];
      for (int i = 0; i < 7; i++) {
         itemData[i] = new short[2][];
         for (int j = 0; j < 2; j++) {
            itemData[i][j] = new short[4];
         }
      }
      for (int i = 0; i < 7; i++) {
         byte[] bytes;
         int offset = Bytes.readShort(bytes = ResourceLoader.read(i), 8);
         for (int j = 0; j < 2; j++) {
            for (int k = 0; k < 4; k++) {
               itemData[i][j][k] = Bytes.readShort(bytes, offset);
               if (k == 0 && itemData[i][j][k] < 0) {
                  itemData[i][j][k] = 368;
               }
               offset += 2;
            }
         }
      }
      
      arcadeClearUnlocks = new int[7];
      for (int i = 0; i < 7; i++) {
         byte[] bytes;
         int offset = Bytes.readShort(bytes = ResourceLoader.read(i), 12);
         arcadeClearUnlocks[i] = Bytes.readShort(bytes, offset);
      }
      ResourceLoader.close();
      ladderOpponents = new int[6];
      ladderStages = new int[6];
      slotCharIds = new byte[7];
      byte next = 0;
      while (true) {
         byte current = next;
         if (next >= 7) {
            return;
         }
         // slotCharIds starts as the identity 0..6.
         slotCharIds[current] = current;
         next = (byte)(current + 1);
      }
   }

   private static void unlockAll() {
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 2; col++) {
            ownedItems[row][col] = true;
         }
         unlockExtraPalettes(row);
      }
      unlockedFighterBits = 127;
   }

   private static String readAppProperty(String name) {
      return midlet.getAppProperty(name);
   }

   private static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int color1, int color2)
   {
      int r1 = color1 >> 16 & 0xFF, g1 = color1 >> 8 & 0xFF, b1 = color1 & 0xFF;
      int r2 = color2 >> 16 & 0xFF, g2 = color2 >> 8 & 0xFF, b2 = color2 & 0xFF;

      int stripHeight = height / 20;
      int steps = (stripHeight == 0) ? 0 : (height + stripHeight - 1) / stripHeight;

      int curY = y;
      int s;
      for (s = 0; s < steps; s++) {
         graphics.setColor(packRgb(
               (r1 * (steps - s) + r2 * s) / steps,
               (g1 * (steps - s) + g2 * s) / steps,
               (b1 * (steps - s) + b2 * s) / steps));

         graphics.fillRect(x, curY, width, stripHeight);
         curY += stripHeight;
      }
   }

   private static int packRgb(int red, int green, int blue) {
      return red << 16 | green << 8 | blue;
   }

   private static void resetProgress() {
      totalPoints = 0;
      if (ownedItems != null) {
         for (int row = 0; row < 7; row++) {
            ownedItems[row][0] = true;
            for (int col = 1; col < 2; col++) {
               ownedItems[row][col] = false;
            }
         }
      }
      if (paletteUnlocks != null) {
         for (int row = 0; row < 7; row++) {
            resetPaletteUnlocks(row);
         }
      }
      if (achievementCounts != null) {
         achievementCounts = null;
      }
      resetAchievements();
      unlockedFighterBits = 1;
      bestRoundCount = 0;
   }

   // Picks a random index among 0..6 (excluding playerCharId) not yet used in this cycle;
   // the used set starts over once every index has been picked.
   private static int pickUnusedOpponent() {


      int free;
      int pending;
      // free holds bits 0..6 except playerCharId. pending is free minus the bits already used in
      // usedOpponentBits, and it refills from free once it runs out.
      if ((pending = ( (free = 0x7F & ~ (1 << playerCharId) ) ^ usedOpponentBits) & free) == 0) {
         pending = ( (usedOpponentBits = 0) ^ free) & free;
      }

      int count = 0;
      for (int bit = 0; bit < 7; bit++) {
         if ( (pending & 1 << bit) != 0) {
            count++;
         }
      }


      // The mask keeps nextInt non-negative before the modulo. count is at least 1 while playerCharId
      // is in 0..6.
      int pick = (random.nextInt() & 0x7fffffff) %
                  count;
      int seen = -1;
      for (int bit = 0; bit < 7; bit++) {
         if ( (pending & 1 << bit) != 0) {
            seen++;
         }
         if (seen == pick) {
            usedOpponentBits |= 1 << bit;
            return bit;
         }
      }
      return -1;
   }

   // Same as pickUnusedOpponent, over the indices 0..3.
   private static int pickUnusedStage() {
      int pending;
      // usedStageBits holds the used bits here.
      if ( (pending = (0xF ^ usedStageBits) & 0xF) == 0) {
         pending = ( (usedStageBits = 0) ^ 0xF) & 0xF;
      }
      int count = 0;
      for (int bit = 0; bit < 4; bit++) {
         if ( (pending & 1 << bit) != 0) {
            count++;
         }
      }
      int pick = (random.nextInt() & 0x7fffffff) % count;
      int seen = -1;
      for (int bit = 0; bit < 4; bit++) {
         if ( (pending & 1 << bit) != 0) {
            seen++;
         }
         if (seen == pick) {
            usedStageBits |= 1 << bit;
            return bit;
         }
      }
      return -1;
   }

   private static void queueSound(int value) {
      // -1 is the empty value dequeueSound returns, so it is never stored.
      if (value == -1) {
         return;
      }
      // Shifting writes index soundQueueSize, so both arrays need room for one entry more than soundQueueSize.
      for (int i = soundQueueSize - 1; i >= 0; i--) {
         soundQueue[i + 1] = soundQueue[i];
         soundDueTicks[i + 1] = soundDueTicks[i];
      }
      soundQueue[0] = value;
      soundDueTicks[0] = soundQueueSize == 0 ? tick : 20 + soundDueTicks[1];
      soundQueueSize++;
   }

   private static int dequeueSound() {
      if (soundQueueSize <= 0) {
         return -1;
      }
      return soundQueue[--soundQueueSize];
   }

   private static void clearSoundQueue() {
      soundQueueSize = 0;
   }

   private static boolean isSoundQueueEmpty() {
      if (soundQueueSize == 0) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isQueuedSoundDue() {
      if (soundQueueSize <= 0) {
         return false;
      }
      // Checks the oldest entry, the one dequeueSound would return next.
      if (soundDueTicks[soundQueueSize - 1] <= tick) {
         return true;
      } else {
         return false;
      }
   }

   private static void loadLogo() {
      ResourceLoader.open("s", 48, TextRenderer.sharedBuffer);
      byte[] bytes = ResourceLoader.read(0);
      sprites[0] = new Sprite();
      sprites[0].load(bytes, 0);
      byte[] bytes2 = ResourceLoader.read(1);
      sprites[0].loadImage(bytes2, 0);
      ResourceLoader.close();
      stage = new Stage(0, sprites[0]);
      stage.setAnimation(0);
      stage.setPosition(88, 104);
      fadeDuration = 1600L;

      fillBufferColor = -1;
      fadeIn = true;
   }

   private static void updateFade(long delta) {
      if (stage == null) {
         TextRenderer.freeMemory();
         loadLogo();
      }

      boolean finished = false;
      fadeElapsed += delta;
      if (fadeElapsed > 4000L) {
         fillBuffer = null;
         fadeElapsed = 0L;
         fillBufferColor = -1;
         finished = true;
      }
      if (finished) {
         unloadLogo();
         fadeElapsed = -1L;
         requestState(40);
         TextRenderer.freeMemory();
      }
   }

   // Draws the logo on white, covered by a white overlay that fades out, then back in.
   private static void paintFade(Graphics graphics) {
      if (stage != null) {
         int white = 0xFFFFFF;
         graphics.setColor(white);
         graphics.fillRect(0, 0, 176, 208);
         stage.setPosition(88, 104);
         if (!fadeIn) {
            stage.paint(graphics);
         }

         int fadingIn = fadeElapsed < fadeDuration ? 1 : 0;
         int fadingOut = fadeElapsed > 4000L - fadeDuration ? 1 : 0;
         int alpha = 0;

         if (fadingIn != 0) {
            alpha = 255 - (int)(fadeElapsed * 255L / fadeDuration);
         }
         if (fadingOut != 0) {
            alpha = 255 - (int)((4000L - fadeElapsed) * 255L / fadeDuration);
         }
         if (alpha > 255) {
            alpha = 255;
         }
         int color;
         if ((color = alpha << 24 | white) != -1) {
            fadeIn = false;
         }
         fillPatternArea(graphics, stage.posX - stage.sprite.pivotX(0), stage.posY - stage.sprite.getOffsetY(0), sprites[0].frameWidth(0), sprites[0].getFrameHeight(0), color);
      }
   }

   private static void unloadLogo() {
      stage = null;
      sprites[0] = null;
   }

   private static void requestTitleState() {
      requestState(40);
   }

   private static void loadTitleScreen() {
      ResourceLoader.open("s", 48, TextRenderer.sharedBuffer);
      byte[] bytes = ResourceLoader.read(4);
      sprites[4] = new Sprite();
      sprites[4].cached = true;
      sprites[4].paletteIndex = 0;
      sprites[4].load(bytes, 0);
      byte[] bytes2 = ResourceLoader.read(5);
      sprites[4].loadImage(bytes2, 0);
      ResourceLoader.close();
      titleBack = new Stage(0, sprites[4]);
      titleBack.setAnimation(0);
      ResourceLoader.open("s", 48, TextRenderer.sharedBuffer);
      byte[] bytes3 = ResourceLoader.read(2);
      sprites[2] = new Sprite();
      sprites[2].cached = true;
      sprites[2].paletteIndex = 0;
      sprites[2].load(bytes3, 0);
      byte[] bytes4 = ResourceLoader.read(3);
      sprites[2].loadImage(bytes4, 0);
      ResourceLoader.close();
      titleFront = new Stage(0, sprites[2]);
      titleFront.setAnimation(0);
      layoutTitleScreen();
      titleBlinkTimer = 0;
      titleStarted = false;
   }

   private static void layoutTitleScreen() {
      titleBack.setAnimation(1);
      int half = titleFront.sprite.getFrameHeight(0) >> 1;
      logoOffsetY = -(104 - half);
      secondMarkerOffset = -(88 - half);

      int flags = readTitleMarkers(titleBack.sprite, titleBack.animation, titleBack.frame, half);

      titleBack.setAnimation(0);
      // The shift binds looser than the additions, so the whole sum is halved. Half 20 and logoOffsetY
      // 30 give 57, which moves logoOffsetY to -27.
      int i2 = 104 + (logoOffsetY + half) - 2 * half >> 1;
      int i3 = 88 + (secondMarkerOffset + half) - 2 * half >> 1;
      if ( (flags & 1) != 0) {
         logoOffsetY = i2 > 0 ? logoOffsetY - i2 : -(104 - half);
      }
      if ( (flags & 2) != 0) {
         secondMarkerOffset = i3 > 0 ? secondMarkerOffset - i3 : -(88 - half);
      }
   }

   // Reads the marker modules of the given frame; bit 1 set if a type-0 marker was found, bit 2 for type 1.
   private static int readTitleMarkers(Sprite sprite, int markerAnim, int markerFrame, int offset) {
      int flags = 0;
      logoOffsetY = -1;
      secondMarkerOffset = -1;

      short shape = (short) sprite.frameId(markerAnim, markerFrame);
      for (int k = 0; k < sprite.boxCounts[shape]; k++) {
         int prev;
         int bit;
         if (sprite.boxTypes[shape][k] == 0) {
            logoOffsetY = sprite.boxY[shape][k] - offset;
            prev = flags;
            bit = 1;
         } else if (sprite.boxTypes[shape][k] == 1) {
            secondMarkerOffset = sprite.boxY[shape][k] - offset;
            prev = flags;
            bit = 2;
         } else {
            continue;
         }
         flags = prev | bit;
      }
      return flags;
   }

   private static void updateTitleScreen() {
      if (eventCount > 0) {
         layoutTitleScreen();
      }
      if (titleBack != null) {
         titleBack.update();
      }
      if (titleFront != null) {
         titleFront.update();
      }
      // Counts down to -30, then jumps to 30. This makes a 60-tick cycle in which the counter is
      // positive for 30 ticks, and paintTitleScreen shows the second text line only then.
      if (--titleBlinkTimer <= -30) {
         titleBlinkTimer = 30;
      }
      // resetKeys runs only on the first update after loadTitleScreen clears titleStarted.
      if (!titleStarted) {
         resetKeys(30);
      }
      if (!titleStarted) {
         titleStarted = true;
      }
      if (isPressed(32L, 32L)) {
         titleBlinkTimer = -1;
         releaseTitleScreen();
         changeScreen(2);
         TextRenderer.freeMemory();
      }
   }

   private static void paintTitleScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      if (titleBack != null) {
         titleBack.setPosition(88, 104);
         titleBack.paint(graphics);
      }
      if (titleFront != null) {
         titleFront.setPosition(88, 104 + logoOffsetY);
         titleFront.paint(graphics);
      }
      TextRenderer.setFont(0);
      TextRenderer.setStyle(0);

      TextRenderer.drawTextBox(graphics, 0x1a6, 0, 208 - 3 * TextRenderer.fontHeight, 176, 3 * TextRenderer.fontHeight, 0, 17);
      if (titleBlinkTimer > 0) {
         TextRenderer.drawTextBox(graphics, 0, 0, 208 - 3 * TextRenderer.fontHeight - 3 * TextRenderer.fontHeight, 176, 3 * TextRenderer.fontHeight, 0, 17);
      }
   }

   private static void releaseTitleScreen() {
      titleBack = null;
      titleFront = null;
      sprites[4] = null;
      sprites[2] = null;
   }

   private static void runMenuLoop(boolean forward) {
      menuLoopTop:
            while (true) {
         boolean skipSelect = false;
         // Indices 1 and 2 step again and 3 restarts the outer loop. This only exits with
         // soundOption at 0, in either direction.
         while (!skipSelect) {
            stepMenuIndex(forward);
            skipSelect = true;
            if (soundOption == 2) {
               skipSelect = false;
            }
            if (soundOption == 1) {
               skipSelect = false;
            }
            if (soundOption == 3) {
               continue menuLoopTop;
            }
         }
         updateMenuIcon();
         break;
      }
   }

   private static void stepMenuIndex(boolean forward) {
      int wrapped;
      if (forward) {
         if (++soundOption <= 3) {
            return;
         }
         wrapped = 0;
      } else {
         if (--soundOption >= 0) {
            return;
         }
         wrapped = 3;
      }
      soundOption = wrapped;
   }

   private static void setMenuIndex(int index) {
      soundOption = index;
      updateMenuIcon();
   }

   private static void updateMenuIcon() {
      // Indices 1, 2 and 3 map to 45, 46 and 47, and anything else maps to 44. setOptions gets bit
      // 0 and bit 1 of soundOption.
      soundOptionTextId = soundOption == 1 ? 45 : soundOption == 2 ? 46 : soundOption == 3 ? 47 : 44;
      TextRenderer.setOptions(soundOption == 1 || soundOption == 3, soundOption == 2 || soundOption == 3);
   }

   private static void cycleDifficulty(boolean forward) {
      cpuDifficulty = forward ? cpuDifficulty + 1 : cpuDifficulty - 1;
      if (cpuDifficulty > 2) {
         cpuDifficulty = 0;
      }
      if (cpuDifficulty < 0) {
         cpuDifficulty = 2;
      }
      saveSettings();
   }

   private static void saveSettings() {
      DataOutputStream output = null;
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         output = new DataOutputStream(buffer);
         // The header is each character of saveHeader truncated to one byte. loadSettings compares
         // the same bytes, so the field order below must match it exactly.
         for (int i = 0; i < saveHeader.length(); i++) {
            output.writeByte( (byte)saveHeader.charAt(i));
         }
         output.writeShort(12);
         output.writeByte(0);
         output.writeByte(0);
         output.writeByte(languageIndex);
         output.writeByte(cpuDifficulty);
         output.writeInt(totalPoints);
         for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 2; col++) {
               output.writeByte(ownedItems[row][col] ? 1 : 0);
            }
         }
         for (int row = 0; row < 7; row++) {
            output.writeInt(paletteUnlocks[row]);
         }
         for (int i = 0; i < 16; i++) {
            output.writeInt(achievementCounts[i]);
         }
         output.writeByte(stageClearBits);
         output.writeInt(0);
         output.writeInt(0);
         output.writeInt(0);
         output.writeInt(0);
         output.writeInt(unlockedFighterBits);
         output.writeInt(bestRoundCount);
         // Any exception before this line skips the write and leaves the stored record as it was.
         TextRenderer.saveRecord(0, buffer);
      } catch (Throwable ignored) {
      } finally {
         try {
            if (output != null) {
               output.close();
            }
         } catch (Throwable ignored) {
         }
      }
   }

   private static void loadSettings() {
      boolean invalid = false;
      DataInputStream input = null;
      ByteArrayInputStream buffer = TextRenderer.loadRecord(0);
      try {
         if (buffer == null || buffer.available() == 0) {
            resetSettings();
            return;
         }

         input = new DataInputStream(buffer);
         for (int i = 0; i < saveHeader.length() && !invalid; i++) {
            if (input.readByte() != (byte)saveHeader.charAt(i))
               invalid = true;
         }

         if (input.readShort() < 12) {
            invalid = true;
         }

         if (!invalid) {
            setMenuIndex(0);
            input.readByte();
            input.readByte();
            languageIndex = input.readByte();
            cpuDifficulty = input.readByte();
            totalPoints = input.readInt();
            for (int row = 0; row < 7; row++) {
               for (int col = 0; col < 2; col++) {
                  ownedItems[row][col] = input.readByte() != 0;
               }
            }
            for (int row = 0; row < 7; row++) {
               paletteUnlocks[row] = input.readInt();
            }
            for (int i = 0; i < 16; i++) {
               achievementCounts[i] = input.readInt();
            }
            stageClearBits = input.readByte();
            input.readInt();
            input.readInt();
            input.readInt();
            input.readInt();
            unlockedFighterBits = input.readInt();
            bestRoundCount = input.readInt();
         }
      } catch (Exception ignored) {
      } finally {
         try {
            if (input != null) {
               input.close();
            }
         } catch (Throwable ignored) {
         }
      }
      if (invalid) {
         resetSettings();
      }
   }

   private static void resetSettings() {
      setMenuIndex(0);
      languageIndex = 0;
      resetProgress();
   }

   private static void initSession() {
      lastScreen = -1;
      currentScreen = -1;
      cursorRow = -1;
      soundOption = 0;
      opponentMovePick = 0;
      playerMovePick = 0;
      opponentMoveRow = 0;
      playerMoveRow = 0;
      languageIndex = 0;
      weaponChoices = new int[]{0, 0};
      wrappedLines = new short[400][2];
      pageTextIds = new short[1];
      rowHistory = new short[20];
      screenHistory = new short[20];
      for (int i = 0; i < 20; i++) {
         rowHistory[i] = -1;
         screenHistory[i] = -1;
      }
      maxHeight = 0;
   }

   private static void finishLoading() {
      loadLanguageAndStartLogo(languageIndex);
   }

   private static void startLogo() {
      requestState(20);
   }

   private static void initSessionAndSpacing() {
      initSession();
      maxHeight = getItemSpacing();
   }

   private static boolean isRoundNotOver() {
      if (subMode != 3) {
         return true;
      }
      return false;
   }

   private static void applyPracticeMovePick(boolean pickForPlayer) {
      if (!isRoundNotOver()) {
         return;
      }
      int side;
      if (pickForPlayer) {
         // listOffset + cursorRow - 2 is the item under the cursor, since cursorRow starts at 2
         // above the window start.
         playerMovePick = listOffset + cursorRow - 2;
         playerMoveRow = commandRows[playerMovePick];
         side = 0;
      } else {
         opponentMovePick = listOffset + cursorRow - 2;
         opponentMoveRow = opponentActionRows[opponentMovePick];
         side = 1;
      }
      resetFighter(side);
      if (!pickForPlayer && actors != null) {
         actors[1].snapToGround();
         actors[1].setState(0);
         actors[1].setFlag(2);
         if (actors[1].hasFlag(4096) || actors[0].hasFlag(4096)) {
            actors[0].snapToGround();
            actors[0].setState(0);
            actors[0].setFlag(2);
         }
      }
   }

   private static int paletteBound(boolean wantLower) {
      if (wantLower) {
         return 0;
      }
      return 4;
   }

   private static int pickRandomPalette(boolean forPlayer) {
      int ownerCharId = forPlayer ? playerCharId : opponentCharId;
      int upper = paletteBound(false);
      int lower = paletteBound(true);
      boolean ok;
      int candidate;
      do {
         // Candidates come from 0..3, that is paletteBound(true) up to paletteBound(false) - 1.
         candidate = lower + (random.nextInt() & 0x7fffffff) % (upper - lower);
         ok = forPlayer ? true : (candidate == playerCostume && opponentCharId == playerCharId) ? false : true;
         if (forPlayer || gameMode == 3) {
            // The loop runs until a candidate is accepted, so paletteUnlocks[ownerCharId] must have an
            // acceptable bit among 0..3 or this never returns.
            ok = (ok && (paletteUnlocks[ownerCharId] & 1 << candidate) != 0) ? true : false;
         }
      } while (!ok);
      return candidate;
   }

   private static int pickRandomWeapon(int fighterId, boolean defaultOnly) {
      int col = 0;
      if (!defaultOnly) {
         // The fighter's row needs at least one true cell, or this loops forever.
         do {
            col = (random.nextInt() & 0x7fffffff) % 2;
         } while (!ownedItems[fighterId][col]);
      }
      return col;
   }

   private static boolean checkCostumeUnlocked(int charIndex, int costumeIndex) {
      boolean set;
      byte[] bytes;
      int index;
      byte value;
      if (set = ( (paletteUnlocks[charIndex] & 1 << costumeIndex) != 0)) {
         // Element 0 holds the count, so count - 1 is the last slot. 27 or 50 goes there, and 1 or
         // 0 goes into screenActions at the same index.
         screenMenus[currentScreen][screenMenus[currentScreen][0] - 1] = 27;
         bytes = screenActions[currentScreen];
         index = screenMenus[currentScreen][0] - 1;
         value = 1;
      } else {
         screenMenus[currentScreen][screenMenus[currentScreen][0] - 1] = 50;
         bytes = screenActions[currentScreen];
         index = screenMenus[currentScreen][0] - 1;
         value = 0;
      }
      bytes[index] = value;
      return set;
   }

   private static int nextValidIndex(int screenId, int current, int step, boolean reset) {
      int upper = paletteBound(false);
      int lower = paletteBound(true);
      if (reset) {
         current = step - 1;
         step = 1;
      }
      boolean ok;
      do {
         if ( (current += step) < lower) {
            current = upper - 1;
         }
         if (current >= upper) {
            current = lower;
         }
         ok = (screenId == 27 && playerCostume == current && selectedIndex == playerCharId) ? false : true;
      } while (!ok);
      return current;
   }

   private static void setScrollPosition(int pos) {
      listOffset = pos;
      cursorRow = 2;
      // The visible window spans the frame count minus 3, capped at rowsPerPage.
      int span = screenMenus[currentScreen][0] - 3 <= rowsPerPage ? screenMenus[currentScreen][0] - 3 : rowsPerPage;
      // If the window would run past listLength, the start is pulled back, but not below 0.
      // cursorRow moves down by the same amount so the same item stays selected. listLength 10,
      // span 5 and pos 8 give listOffset 5 and cursorRow 5.
      if (pos + span >= listLength) {
         int over = pos + span - listLength;
         int previous = listOffset;
         listOffset -= over;
         listOffset = listOffset >= 0 ? listOffset : 0;
         int moved = previous - listOffset;
         cursorRow += moved;
      }
      firstItemIndex = listOffset + 2;
      dirty = true;
   }

   // True on a fresh press, and again every 5 ticks while the same keys stay held.
   private static boolean isPressedOrRepeat(long keyMask, long altKeyMask) {
      boolean firesNow;
      if (firesNow = isPressed(keyMask, altKeyMask)) {
         repeatMask = keyMask;
         repeatAltMask = altKeyMask;
         repeatTick = tick;
      } else if (isDown(keyMask, altKeyMask) && repeatMask == keyMask && repeatAltMask == altKeyMask &&
                 tick - repeatTick >= 5) {
         repeatTick = tick;
         releasedKeys = keyMask;
         pressedKeys = keyMask;
         firesNow = true;
      }
      return firesNow;
   }

	// Menu navigation: lastMenuDirection remembers the last direction (1 up, 2 down, 3 left, 4 right).
	private static void handleMenuInput()
	{
		if (eventCount > 0)
		{
			return;
		}
		boolean moved = true;
		int lastDirection = lastMenuDirection;
		// The direction block runs when no key is touched, so a running confirm goes on. A touched
		// key runs it only if highlightTimers[0] and cursorSlide are both 0.
		if (!isPressedOrRepeat(131076L, 131136L) && !isPressedOrRepeat(262400L, 262160L) && !isPressedOrRepeat(32784L, 32772L) && !isPressedOrRepeat(65600L, 65792L) && !isPressedOrRepeat(8192L, 8192L)
				|| highlightTimers[0] == 0 && cursorSlide == 0)
		{
			// A direction branch runs when its key is touched, and also when it was the last
			// direction (lastMenuDirection) and no new input has come in, so a held move repeats. The
			// order up, down, left, right sets priority when several keys are active.
			if (!isPressedOrRepeat(131076L, 131136L) && (lastMenuDirection != 1 || anyKeyPressed()))
			{
				if (!isPressedOrRepeat(262400L, 262160L) && (lastMenuDirection != 2 || anyKeyPressed()))
				{
					if (!isPressedOrRepeat(32784L, 32772L) && (lastMenuDirection != 3 || anyKeyPressed()))
					{
						if (!isPressedOrRepeat(65600L, 65792L) && (lastMenuDirection != 4 || anyKeyPressed()))
						{
							if (!isPressed(4096L, 4096L) && !highlightActive[0])
							{
								if (isPressed(8192L, 8192L))
								{
									if (screenKind(currentScreen) != 3)
									{
										handleMenuAction(screenActions[currentScreen][screenMenus[currentScreen][0]]);
									}
								}
								else if ((isPressed(20512L, 20512L) || highlightActive[0]) && canConfirm())
								{
									// Confirm starts highlight 0; the action runs once it has
									// run down (highlightTimers[0] back at 0).
									highlightKey(0);
									if (highlightTimers[0] == 0)
									{
										if ((screenMenus[currentScreen][cursorRow] & 0x800) == 0)
										{
											handleMenuAction(screenActions[currentScreen][screenMenus[currentScreen][0] - 1]);
										}
										else
										{
											handleBuyAction(screenActions[currentScreen][screenMenus[currentScreen][0] - 1]);
										}
									}
								}
							}
							else if (canConfirm())
							{
								highlightKey(0);
								if (highlightTimers[0] == 0)
								{
									if ((screenMenus[currentScreen][cursorRow] & 0x800) == 0)
									{
										handleMenuAction(screenActions[currentScreen][screenMenus[currentScreen][0] - 1]);
									}
									else
									{
										handleBuyAction(screenActions[currentScreen][screenMenus[currentScreen][0] - 1]);
									}
									highlightActive[0] = false;
								}
							}
						}
						else
						{
							if (lastMenuDirection != 4)
							{
								if (drawArrows(null, true, 4))
								{
									startHighlight(1, 8, true);
								}
								lastMenuDirection = 4;
							}
							moved = isPressedOrRepeat(65600L, 65792L);
							// When highlightTimers[1] is 0, the remembered direction is cleared so the
							// move does not repeat next frame.
							if (highlightTimers[1] == 0)
							{
								lastMenuDirection = -1;
							}
							if (moved)
							{
								switch (currentScreen)
								{
								case 1:
								case 3:
								case 9:
									if (screenActions[currentScreen][cursorRow] == 5)
									{
										runMenuLoop(true);
									}
									if ((currentScreen == 3 || currentScreen == 1) && screenActions[currentScreen][cursorRow] == 5)
									{
										saveSettings();
									}
									if (screenActions[currentScreen][cursorRow] == 13)
									{
										cycleDifficulty(true);
									}
									break;
								case 10:
								case 27:
									if (choosingCostume)
									{
										costumeCursor = nextValidIndex(currentScreen, costumeCursor, 1, false);
									}
									else
									{
										nextSelection = selectedIndex + 1;
										if (nextSelection >= getMaxItems())
										{
											nextSelection = 0;
										}
									}
									applySelection(selectedIndex, nextSelection);
									break;
								case 11:
									nextSelection = selectedIndex + 1;
									if (nextSelection >= 2)
									{
										nextSelection = 0;
									}
									applyWeaponSelection(selectedIndex, nextSelection);
									break;
								case 13:
									nextSelection = selectedIndex + 1;
									if (nextSelection >= 5)
									{
										nextSelection = 0;
									}
									applyActionState(selectedIndex, nextSelection);
									break;
								case 15:
								case 20:
								case 24:
									// Skip entries flagged as hidden.
									do
									{
										nextSelection = selectedIndex + 1;
										if (nextSelection >= screenMenus[currentScreen][0] - 3)
										{
											nextSelection = 0;
										}
										cursorMoved = selectedIndex != nextSelection;
										selectedIndex = nextSelection;
									}
									while ((screenMenus[currentScreen][2 + selectedIndex] & 0x1000) != 0);
									break;
								default:
									break;
								}
							}
						}
					}
					else
					{
						if (lastMenuDirection != 3)
						{
							if (drawArrows(null, true, 3))
							{
								startHighlight(1, 8, true);
							}
							lastMenuDirection = 3;
						}
						moved = isPressedOrRepeat(32784L, 32772L);
						if (highlightTimers[1] == 0)
						{
							lastMenuDirection = -1;
						}
						if (moved)
						{
							switch (currentScreen)
							{
							case 1:
							case 3:
							case 9:
								if (screenActions[currentScreen][cursorRow] == 5)
								{
									runMenuLoop(false);
								}
								if ((currentScreen == 3 || currentScreen == 1) && screenActions[currentScreen][cursorRow] == 5)
								{
									saveSettings();
								}
								if (screenActions[currentScreen][cursorRow] == 13)
								{
									cycleDifficulty(false);
								}
								break;
							case 10:
							case 27:
								if (choosingCostume)
								{
									costumeCursor = nextValidIndex(currentScreen, costumeCursor, -1, false);
								}
								else
								{
									nextSelection = selectedIndex - 1;
									if (nextSelection < 0)
									{
										nextSelection = getMaxItems() - 1;
									}
								}
								applySelection(selectedIndex, nextSelection);
								break;
							case 11:
								nextSelection = selectedIndex - 1;
								if (nextSelection < 0)
								{
									nextSelection = 1;
								}
								applyWeaponSelection(selectedIndex, nextSelection);
								break;
							case 13:
								nextSelection = selectedIndex - 1;
								if (nextSelection < 0)
								{
									nextSelection = 4;
								}
								applyActionState(selectedIndex, nextSelection);
								break;
							case 15:
							case 20:
							case 24:
								do
								{
									nextSelection = selectedIndex - 1;
									if (nextSelection < 0)
									{
										nextSelection = screenMenus[currentScreen][0] - 4;
									}
									cursorMoved = selectedIndex != nextSelection;
									selectedIndex = nextSelection;
								}
								while ((screenMenus[currentScreen][2 + selectedIndex] & 0x1000) != 0);
								break;
							default:
								break;
							}
						}
					}
				}
				else
				{
					if (lastMenuDirection != 2)
					{
						if (drawArrows(null, true, 2))
						{
							startHighlight(1, 8, true);
						}
						lastMenuDirection = 2;
					}
					moved = isPressedOrRepeat(262400L, 262160L);
					if (highlightTimers[1] == 0)
					{
						lastMenuDirection = -1;
					}
					if (moved)
					{
						if (screenKind(currentScreen) == 4 && (currentScreen == 10 || currentScreen == 27) && !choosingCostume)
						{
							nextSelection = selectedIndex + columnCount;
							if (hasExtraRow() && selectedIndex < 7 && nextSelection >= 7)
							{
								nextSelection = 7;
							}
							if (nextSelection >= getMaxItems())
							{
								nextSelection -= (getMaxItems() + columnCount - 1) / columnCount * columnCount;
							}
							if (nextSelection < 0)
							{
								nextSelection += getMaxItems() - 1;
							}
							applySelection(selectedIndex, nextSelection);
						}
						if (screenKind(currentScreen) == 3)
						{
							selectedIndex = selectedIndex + 1 <= screenMenus[currentScreen][0] - 2 ? selectedIndex + 1 : 0;
						}
						// On screens 14 and 26 the cursor moves between row 2 and lastRow + 1.
						// Past the bottom it scrolls through listOffset while rowsBelow is
						// positive, and otherwise wraps to the top. The return skips the
						// firstShownLine scrolling below.
						if (currentScreen == 14 || currentScreen == 26)
						{
							int oldTimer = listOffset;
							int lastRow = screenMenus[currentScreen][0] - 3 <= rowsPerPage ? screenMenus[currentScreen][0] - 3 : rowsPerPage;
							if (cursorRow < lastRow + 1)
							{
								cursorRow++;
							}
							else if (rowsBelow > 0)
							{
								listOffset++;
							}
							else
							{
								listOffset = 0;
								cursorRow = 2;
							}
							if (listOffset != oldTimer)
							{
								dirty = true;
							}
							return;
						}
						if (screenKind(currentScreen) == 0)
						{
							do
							{
								cursorRow++;
								if (cursorRow > currentMenu[0] - 2)
								{
									cursorRow = 2;
								}
							}
							while ((currentMenu[cursorRow] & 0x1000) != 0);
							updateStatusLabel();
						}
					}
				}
			}
			else
			{
				if (lastMenuDirection != 1)
				{
					if (drawArrows(null, true, 1))
					{
						startHighlight(1, 8, true);
					}
					lastMenuDirection = 1;
				}
				moved = isPressedOrRepeat(131076L, 131136L);
				if (highlightTimers[1] == 0)
				{
					lastMenuDirection = -1;
				}
				if (moved)
				{
					if (screenKind(currentScreen) == 4 && (currentScreen == 10 || currentScreen == 27) && !choosingCostume)
					{
						nextSelection = selectedIndex - columnCount;
						if (hasExtraRow() && selectedIndex < 7 && nextSelection < 0)
						{
							nextSelection = 7;
						}
						if (nextSelection < 0)
						{
							nextSelection = (getMaxItems() + columnCount - 1) / columnCount * columnCount + nextSelection;
						}
						if (nextSelection >= getMaxItems())
						{
							nextSelection -= getMaxItems() - 1;
						}
						applySelection(selectedIndex, nextSelection);
					}
					if (screenKind(currentScreen) == 3)
					{
						selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : screenMenus[currentScreen][0] - 2;
					}
					if (currentScreen == 14 || currentScreen == 26)
					{
						int oldTimer = listOffset;
						int lastRow = (screenMenus[currentScreen][0] - 3 <= rowsPerPage ? screenMenus[currentScreen][0] - 3 : rowsPerPage) + 1;
						if (cursorRow > 2)
						{
							cursorRow--;
						}
						else if (listOffset > 0 && cursorRow == 2)
						{
							listOffset--;
						}
						else
						{
							// Wrapping from the top puts the cursor on the last row and scrolls
							// listOffset to the end of the list.
							cursorRow = lastRow;
							listOffset = listLength - lastRow + 1;
						}
						if (listOffset != oldTimer)
						{
							dirty = true;
						}
						return;
					}
					if (screenKind(currentScreen) == 0)
					{
						do
						{
							cursorRow--;
							if (cursorRow < 2)
							{
								cursorRow = currentMenu[0] - 2;
							}
						}
						while ((currentMenu[cursorRow] & 0x1000) != 0);
						updateStatusLabel();
					}
				}
			}
			// Scroll the list while up or down stays held.
			if (!isPressedOrRepeat(131076L, 131136L) && (lastDirection != 1 || anyKeyPressed()))
			{
				if (!isPressedOrRepeat(262400L, 262160L) && (lastDirection != 2 || anyKeyPressed()) || !moved || !isPressedOrRepeat(262400L, 262160L) || firstShownLine >= wrappedLineCount - linesPerPage)
				{
					return;
				}
				firstShownLine++;
			}
			else
			{
				if (!moved || !isPressedOrRepeat(131076L, 131136L) || firstShownLine <= 0)
				{
					return;
				}
				firstShownLine--;
			}
		}
	}

	/**
	 * Screen 26 confirms only at gameMode 3. On screens 10 and 27 while choosing a costume, confirming needs a
	 * nonzero action in the last entry.
	 */
	private static boolean canConfirm()
	{
		if (currentScreen == 26 && gameMode != 3)
		{
			return false;
		}
		if (currentScreen != 27 && currentScreen != 10 || !choosingCostume || screenActions[currentScreen][screenMenus[currentScreen][0] - 1] != 0)
		{
			return true;
		}
		return false;
	}

	// Entries flagged with 0x1000 are hidden and not counted as visible rows.
	private static void updateFirstVisibleItem()
	{
		int oldFirst = firstItemIndex;
		if (currentScreen != 14 && currentScreen != 26)
		{
			int visibleBefore = 0;
			for (int row = firstItemIndex; row <= cursorRow; row++)
			{
				if ((currentMenu[row] & 0x1000) == 0)
				{
					visibleBefore++;
				}
			}
			firstItemIndex = 2 >= firstItemIndex ? 2 : firstItemIndex;
			if (visibleEntryCount > rowsPerPage)
			{
				int pageSize = rowsPerPage;
				int[] lastRows = new int[pageSize];
				int visibleCount = 0;
				for (int row = firstVisibleEntry; row <= currentMenu[0] - 2; row++)
				{
					if ((currentMenu[row] & 0x1000) == 0 && row <= cursorRow)
					{
						visibleCount++;
						for (int i = pageSize - 1; i > 0; i--)
						{
							lastRows[i] = lastRows[i - 1];
						}
						lastRows[0] = row;
					}
				}
				if (visibleBefore > rowsPerPage || visibleBefore < 1)
				{
					firstItemIndex = visibleCount > rowsPerPage && visibleBefore > 0 ? lastRows[pageSize - 1] : cursorRow;
				}
			}
			else
			{
				firstItemIndex = firstVisibleEntry;
			}
			if (firstItemIndex != oldFirst)
			{
				dirty = true;
			}
			return;
		}
		firstItemIndex = 2;
	}

	/**
	 * A marked item on screen 11 is taken out: it is recorded in ownedItems, its mark is
	 * cleared, and its cost comes off both totalPoints and startPoints. The confirm entry then
	 * becomes action 19 with label 27.
	 */
	private static void handleBuyAction(int action)
	{
		if (action == 1 && currentScreen == 11)
		{
			int item = screenMenus[11][2 + selectedIndex] & ~0x800;
			boolean marked = (screenMenus[11][selectedIndex + 2] & 0x800) != 0;
			if (marked)
			{
				ownedItems[playerCharId][selectedIndex] = true;
				screenMenus[11][2 + selectedIndex] &= ~0x800;
				short cost = itemData[playerCharId][item][1];
				totalPoints -= cost;
				startPoints -= cost;
				screenActions[11][screenMenus[11][0] - 1] = 19;
				screenMenus[11][screenMenus[11][0] - 1] = 27;
				refreshMenu();
				return;
			}
			handleMenuAction(screenActions[currentScreen][cursorRow]);
		}
	}

	private static void handleMenuAction(int action)
	{
		if (screenKind(currentScreen) == 3 && action == 3)
		{
			action = screenActions[currentScreen][selectedIndex + 2];
		}
		int nextScreen = -1;
		switch (action)
		{
		case 1:
			switch (currentScreen)
			{
			case 1:
				refreshMenu();
				requestState(20);
				break;
			case 11:
				handleBuyAction(action);
				break;
			case 22:
				winBonus = 0;
				hitBonus = 0;
				startPoints = totalPoints;
				if (currentLevel == 6)
				{
					nextScreen = 23;
					break;
				}
				setRoundPhase(2);
				stageIndex = ladderStages[currentLevel];
				startPhase(59, 10);
				break;
			case 23:
				saveSettings();
				nextScreen = 2;
				break;
			default:
				handleMenuAction(screenActions[currentScreen][cursorRow]);
				break;
			}
			break;
		case 2:
			switch (currentScreen)
			{
			case 9:
				pauseMenuOpen = false;
				dirtyFlags = -1;
				layerDirtyFlags = -1;
				if (gameMode != 3)
				{
					markClockTime();
				}
				requestState(60);
				break;
			case 31:
				startPoints = totalPoints;
				changeScreen(2);
				break;
			default:
				if ((currentScreen == 10 || currentScreen == 27) && !choosingCostume)
				{
					sprites[14] = null;
				}
				if (currentScreen != 10 && currentScreen != 27 || !choosingCostume)
				{
					if (currentScreen != 22 && currentScreen != 31)
					{
						int previousScreen = popMenuEntry(screenHistory);
						int previousRow = popMenuEntry(rowHistory);
						if (previousScreen == 11 || previousScreen == 13)
						{
							setChoosingCostume(true);
						}
						if (currentScreen == 10 && (previousScreen == 11 || previousScreen == 16))
						{
							do
							{
								previousScreen = popMenuEntry(screenHistory);
								previousRow = popMenuEntry(rowHistory);
							}
							while (previousScreen != 12);
						}
						switchScreen(previousScreen, previousRow, false);
						break;
					}
					changeScreen(2);
					break;
				}
				// Leaving the costume choice on 10 or 27 restores the confirm entry (label 27, action 1)
				// and reselects the current character.
				setChoosingCostume(false);
				screenMenus[currentScreen][screenMenus[currentScreen][0] - 1] = 27;
				screenActions[currentScreen][screenMenus[currentScreen][0] - 1] = 1;
				selectedIndex = currentScreen == 10 ? playerCharId : opponentCharId;
				costumeCursor = nextValidIndex(currentScreen, costumeCursor, 0, true);
				break;
			}
			break;
		case 3:
			switch (currentScreen)
			{
			case 7:
				requestState(100);
				break;
			case 8:
				pauseMenuOpen = false;
				switch (gameMode)
				{
				case 0:
					subMode = 0;
					// falls through
				case 2:
					roundWinner = -1;
					break;
				case 1:
					totalPoints = startPoints;
					leftRoundsWon = 0;
					rightRoundsWon = 3;
					break;
				default:
					break;
				}
				startPhase(61, 10);
				break;
			case 19:
				resetAndSaveProgress();
				refreshMenu();
				handleMenuAction(2);
				break;
			case 30:
				hitBonus = 0;
				matchWinPoints = 0;
				totalPoints = startPoints;
				resetRound(true);
				startPhase(59, 10);
				break;
			default:
				break;
			}
			break;
		case 4:
			if (currentScreen == 30)
			{
				resetRound(false);
				nextScreen = 22;
			}
			else
			{
				handleMenuAction(2);
			}
			break;
		case 5:
			if (pauseMenuOpen)
			{
				if (screenActions[currentScreen][cursorRow] == 5)
				{
					runMenuLoop(true);
				}
				break;
			}
			runMenuLoop(true);
			saveSettings();
			break;
		case 7:
			nextScreen = 3;
			break;
		case 8:
			nextScreen = 4;
			break;
		case 9:
			nextScreen = 5;
			break;
		case 10:
			nextScreen = 7;
			break;
		case 11:
			saveSettings();
			saveAndExit();
			break;
		case 13:
			cycleDifficulty(true);
			break;
		case 15:
			nextScreen = 8;
			break;
		case 16:
			switch (currentMenu[cursorRow] & 0x7ff)
			{
			case 53:
				gameMode = 1;
				hitBonus = 0;
				startPoints = totalPoints;
				usedStageBits = 0;
				nextScreen = 10;
				break;
			case 54:
				gameMode = 2;
				hitBonus = 0;
				startPoints = totalPoints;
				usedOpponentBits = 0;
				carriedHealth = 240;
				nextScreen = 10;
				break;
			case 56:
				gameMode = 3;
				nextScreen = 10;
				break;
			default:
				break;
			}
			break;
		case 17:
			// Selections from index 7 up resolve to randomFighterSlot. If that is locked, a random
			// unlocked index below 7 is used.
			if (!choosingCostume && selectedIndex >= 7)
			{
				selectedIndex = randomFighterSlot;
				if (isLocked(selectedIndex))
				{
					selectedIndex = randomUnlockedIndex(7);
				}
				if (currentScreen == 10)
				{
					playerPickedRandom = true;
				}
				if (currentScreen == 27)
				{
					opponentPickedRandom = true;
				}
				if (currentScreen == 10)
				{
					playerCharId = slotCharIds[selectedIndex];
					playerCostume = pickRandomPalette(true);
					weaponChoices[0] = pickRandomWeapon(playerCharId, false);
					if (gameMode == 2)
					{
						survivalWins = 0;
					}
				}
				else
				{
					opponentCharId = slotCharIds[selectedIndex];
					opponentCostume = pickRandomPalette(false);
					weaponChoices[1] = pickRandomWeapon(opponentCharId, true);
					changeScreen(13);
				}
			}
			if (choosingCostume && currentScreen == 10 && gameMode == 3)
			{
				playerCharId = slotCharIds[selectedIndex];
				weaponChoices[0] = 0;
				selectedIndex = 0;
				nextSelection = -1;
				changeScreen(11);
				return;
			}
			if (currentScreen == 10)
			{
				playerCharId = slotCharIds[selectedIndex];
				weaponChoices[0] = 0;
			}
			else if (currentScreen == 27)
			{
				opponentCharId = slotCharIds[selectedIndex];
			}
			if (gameMode == 2)
			{
				survivalWins = 0;
			}
			if (choosingCostume)
			{
				nextSelection = -1;
				nextScreen = currentScreen == 27 && gameMode == 3 ? 13 : 11;
				break;
			}
			chosenFighterSlot = selectedIndex;
			costumeCursor = nextValidIndex(currentScreen, costumeCursor, 0, true);
			setChoosingCostume(true);
			break;
		case 18:
			nextScreen = 12;
			break;
		case 19:
			continueAfterSelection();
			break;
		case 20:
			if (selectedIndex >= 0)
			{
				sprites[16 + selectedIndex * 2] = null;
			}
			stageIndex = selectedIndex;
			if (stageIndex >= 4)
			{
				stageIndex = (random.nextInt() & 0x7fffffff) % 4;
			}
			resetRound(false);
			startPhase(59, 10);
			break;
		case 21:
			listOffset = 0;
			changeScreen(14);
			setScrollPosition(opponentMovePick);
			break;
		case 22:
			applyPracticeMovePick(false);
			handleMenuAction(2);
			break;
		case 23:
			selectedIndex = 0;
			cursorMoved = true;
			nextScreen = 15;
			break;
		case 24:
			if (playerPickedRandom)
			{
				nextScreen = 10;
				break;
			}
			TextRenderer.loadGroup(1);
			nextScreen = 11;
			break;
		case 25:
			nextScreen = 10;
			break;
		case 26:
			nextScreen = 19;
			break;
		case 27:
			selectedIndex = 0;
			cursorMoved = true;
			nextScreen = 20;
			break;
		case 28:
			selectedIndex = 0;
			nextScreen = 21;
			break;
		case 29:
			selectedIndex = 0;
			cursorMoved = true;
			nextScreen = 24;
			break;
		case 30:
			listOffset = 0;
			changeScreen(26);
			setScrollPosition(playerMovePick);
			break;
		case 31:
			applyPracticeMovePick(true);
			handleMenuAction(2);
			break;
		default:
			break;
		}
		if (nextScreen >= 0)
		{
			changeScreen(nextScreen);
		}
		onMenuChanged();
	}

	private static void continueAfterSelection()
	{
		int nextScreen;
		if (gameMode == 3)
		{
			nextScreen = 27;
		}
		else
		{
			if (gameMode == 1)
			{
				resetRound(false);
				stageIndex = ladderStages[currentLevel];
				startPhase(59, 10);
				return;
			}
			nextScreen = 13;
		}
		changeScreen(nextScreen);
	}

	private static void saveAndExit()
	{
		saveSettings();
		TextRenderer.exitApp();
	}

	private static void reloadTexts(int index)
	{
		languageIndex = index;
		if (screenHistory[0] != -1 && TextRenderer.loadedResource == TextRenderer.resourceFor(index))
		{
			handleMenuAction(2);
		}
		TextRenderer.unload();
		TextRenderer.setLanguage(TextRenderer.resourceFor(0));
		TextRenderer.loadGroup(0);
		loadControlsHelpText();
		TextRenderer.loadGroup(1);
		rebuildMenus();
		refreshMenu();
		updateFrameDelta();
	}

	private static void updateStatusLabel()
	{
		int len = 0;
		switch (currentMenu[cursorRow] & 2047)
		{
		case (29):
			len = TextRenderer.textWidth(soundOptionTextId) + TextRenderer.measure(TextRenderer.encode(": "));
			break;
		case (31):
			cursorLabelWidth = TextRenderer.textWidth(cpuDifficulty == 0 ? 32 : cpuDifficulty == 1 ? 33 : 34);
			len = cursorLabelWidth + TextRenderer.measure(TextRenderer.encode(": "));
			break;
		default:
			len = 0;
			break;
		}
		cursorLabelWidth = len + TextRenderer.textWidth(currentMenu[cursorRow] & 2047);
	}

    /**
     * Entries of a screen list sit between index 2 and list[0] - 2; the low 11 bits hold the entry
     * id, 0x1000 hides the entry, 0x800 marks it unavailable, and the slot at list[0] - 1 paired
     * with screenActions is the soft key label.
     */
    private static void prepareScreen(int screen) {
        if (screenKind(currentScreen) == 2) {
            itemLabels = null;
            if (actors != null) {
                int slot;
                if ((actors[0] == null && actors[1] != null)
                        || (actors[0] != null && actors[1] == null)) {
                    for (slot = 0; slot < 2; slot++) {
                        if (actors[slot] != null) {
                            actors[slot].dispose();
                        }
                        actors[slot] = null;
                    }
                    actors = null;
                }
            }
        }
        if (screen == 3 || screen == 9) {
            for (int idx = 2; idx < screenMenus[screen][0] - 2; idx++) {
                if ((screenMenus[screen][idx] & 0x7FF) == 29) {
                    screenMenus[screen][idx] |= 4096;
                    break;
                }
            }
        }
        int pos;
        int last;
        int found;
        switch (screenKind(screen)) {
            case 0:
                switch (screen) {
                    case 2:
                        TextRenderer.setTextMode(1);
                        gameMode = 0;
                        matchWinPoints = 0;
                        retryingMatch = false;
                        saveSettings();
                        found = -1;
                        for (pos = 2; pos < screenMenus[2][0] - 2; pos++) {
                            if ((screenMenus[2][pos] & 0x7FF) == 36) {
                                found = pos;
                                break;
                            }
                        }
                        if (TextRenderer.isOptionEnabled() && found >= 0) {
                            screenMenus[2][found] &= -4097;
                        } else {
                            screenMenus[2][found] |= 4096;
                        }
                        clearCurrentSprite();
                        matchWinPoints = 0;
                        TextRenderer.setHighlight(-1);
                        break;
                    case 4:
                        for (pos = 2; pos <= screenMenus[screen][0] - 2; pos++) {
                            if ((screenMenus[screen][pos] & -4097) == 410) {
                                if (pauseMenuOpen) {
                                    screenMenus[screen][pos] |= 4096;
                                } else {
                                    screenMenus[screen][pos] &= -4097;
                                }
                                break;
                            }
                        }
                        break;
                    case 9:
                        if (cheatsEnabled) {
                            cheatFlags &= ~1L;
                            cheatFlags &= ~2L;
                            cheatFlags &= ~4L;
                            cheatFlags &= ~8L;
                            cheatFlags &= ~0x10L;
                            cheatFlags &= ~0x4000L;
                        }
                        found = -1;
                        for (pos = 2; pos < screenMenus[9][0] - 2; pos++) {
                            if ((screenMenus[9][pos] & 0x7FF) == 65) {
                                found = pos;
                            }
                        }
                        // Screen 26 takes label 27 with data 31 on gameMode 3, and label 50 with
                        // data 0 otherwise.
                        last = screenMenus[26][0] - 1;
                        if (gameMode == 3) {
                            if (isRoundNotOver()) {
                                screenMenus[9][found] &= -4097;
                            } else {
                                screenMenus[9][found] |= 4096;
                            }
                            screenMenus[26][last] = 27;
                            screenActions[26][last] = 31;
                        } else {
                            screenMenus[9][found] |= 4096;
                            screenMenus[26][last] = 50;
                            screenActions[26][last] = 0;
                        }
                        firstItemIndex = 2;
                        break;
                    case 12:
                        matchWinPoints = 0;
                        TextRenderer.setHighlight(-1);
                        break;
                    default:
                        break;
                }
                initScrollBar(141, 0);
                initScrollBar(151, 1);
                initMenuLayout(screen);
                return;
            case 1:
                TextRenderer.setFont(0);
                linesPerPage = (189 - sprites[12].getFrameHeight(0) - 10)
                        / (TextRenderer.fontHeight + TextRenderer.lineGap);
                showTextPage(currentMenu[2], 132);
                return;
            case 3:
                TextRenderer.setFont(0);
                linesPerPage = (189 - sprites[12].getFrameHeight(0) - 10)
                        / (TextRenderer.fontHeight + TextRenderer.lineGap);
                switch (screen) {
                    case 7:
                        showTextPage(37, 132);
                        return;
                    case 8:
                        showTextPage(38, 132);
                        return;
                    case 19:
                        showTextPage(375, 132);
                        return;
                    case 30:
                        showTextPage(324, 132);
                        return;
                    default:
                        showTextPage(currentMenu[1], 132);
                        return;
                }
            case 4:
                switch (screen) {
                    case 10:
                    case 27:
                        if (currentScreen == 12) {
                            selectedIndex = 0;
                            playerCharId = 0;
                            opponentCharId = 0;
                            setChoosingCostume(false);
                            playerPickedRandom = false;
                            opponentPickedRandom = false;
                        }
                        if (currentScreen == 11 && screen == 27) {
                            selectedIndex = 0;
                            opponentCharId = 0;
                            setChoosingCostume(false);
                            opponentPickedRandom = false;
                        }
                        // Screen 10 continues from playerCostume, screen 27 from opponentCostume.
                        costumeCursor = screen == 10 ? playerCostume : opponentCostume;
                        if (screen == 10) {
                            selectedIndex = playerPickedRandom && !choosingCostume ? 7 : playerCharId;
                        }
                        if (screen == 27) {
                            selectedIndex = opponentPickedRandom && !choosingCostume ? 7 : opponentCharId;
                        }
                        if (screen == currentScreen) {
                            setChoosingCostume(false);
                        }
                        clearCurrentSprite();
                        setMenuSelection(screen, -1, selectedIndex);
                        return;
                    case 11:
                        selectedIndex = weaponChoices[0];
                        for (int item = 0; item < 2; item++) {
                            int row = 2 + item;
                            screenMenus[11][row] = (short) item;
                            // 0x800 marks an entry that is not yet available
                            if (ownedItems[playerCharId][item]) {
                                screenMenus[11][row] &= -2049;
                            } else {
                                screenMenus[11][row] |= 2048;
                            }
                        }
                        clearCurrentSprite();
                        setWeaponSelection(screen, -1, selectedIndex);
                        return;
                    case 13:
                        selectedIndex = 0;
                        clearCurrentSprite();
                        setActionState(-1, selectedIndex);
                        break;
                    default:
                        break;
                }
                return;
            case 9: {
                int slotValue = roundWinner;
                if (screenKind(screen) == 9) {
                    slotValue = matchWinner;
                }
                if (slotValue == 0) {
                    screenActions[screen][screenMenus[screen][0] - 1] = 1;
                    screenMenus[screen][screenMenus[screen][0] - 1] = 49;
                } else {
                    screenActions[screen][screenMenus[screen][0] - 1] = 0;
                    screenMenus[screen][screenMenus[screen][0] - 1] = 50;
                }
                break;
            }
            case 11:
                if (screen == 15) {
                    for (pos = 2; pos <= screenMenus[screen][0] - 2; pos++) {
                        if ((screenMenus[screen][pos] & -4097) == 8) {
                            screenMenus[screen][pos] |= 4096;
                            return;
                        }
                    }
                }
                return;
            default:
                break;
        }

    }

    private static void changeScreen(int screen) {
        enterScreen(screen, true);
    }

    private static void enterScreen(int screen, boolean keepHistory) {
        int startRow;
        if (screenKind(screen) == 0) {
            startRow = 1;
        } else {
            startRow = 0;
        }

        switchScreen(screen, startRow, keepHistory);
    }

    /**
     * The two history lists move in lockstep: screenHistory holds the screen that was left and
     * rowHistory holds the cursor row on it, so every push or pop must touch both or they drift
     * apart.
     */
    private static void switchScreen(int newScreen, int newRow, boolean keepHistory) {
        if (keepHistory) {
            boolean found = false;
            int foundIdx = -1;
            for (int idx = 19; idx >= 0 && !found; --idx) {
                if (screenHistory[idx] == currentScreen) {
                    found = true;
                    foundIdx = idx;
                }
            }

            // going back to a screen already in the history drops the entries above it
            if (found) {
                for (int idx = 0; idx <= foundIdx; ++idx) {
                    popMenuEntry(screenHistory);
                    popMenuEntry(rowHistory);
                }
            }
        }

        prepareScreen(newScreen);
        if (keepHistory) {
            pushMenuEntry(currentScreen, screenHistory);
        }

        lastScreen = currentScreen;
        currentScreen = newScreen;
        if (keepHistory) {
            pushMenuEntry(cursorRow, rowHistory);
        }

        cursorRow = newRow;
        currentMenu = screenMenus[currentScreen];
        updateCursorRange();
        initScreenItems();
        requestState(50);
        dirty = true;
        if (screenKind(currentScreen) == 3) {
            selectedIndex = currentScreen != 25 && currentScreen != 30 ? 1 : 0;
        }

        if (newScreen == 10) {
            opponentCostume = -1;
            playerCostume = -1;
        }

        if ((newScreen == 27 || newScreen == 10) && !choosingCostume) {
            costumeCursor = nextValidIndex(currentScreen, costumeCursor, 0, true);
        }

        if (newScreen == 9) {
            pauseMenuOpen = true;
        }

    }

    private static void initScreenItems() {
        switch (screenKind(currentScreen)) {
            case 0:
                listTextAnchor = 4;
                updateStatusLabel();
                switch (currentScreen) {
                    case 12:
                        nextSelection = -1;
                    default:
                        break;
                }
                break;
            case 1:
                listTextAnchor = 1;
                showTextPage(currentMenu[2], 132);
                break;
            case 3:
                listTextAnchor = 1;
                break;
            default:
                break;
        }

    }

    private static int screenKind(int screen) {
        if (screen != 5 && screen != 21) {
            if (screen != 7 && screen != 8 && screen != 19) {
                if (screen != 10 && screen != 27) {
                    if (screen == 11) {
                        return 4;
                    } else if (screen == 13) {
                        return 4;
                    } else if (screen == 22) {
                        return 9;
                    } else if (screen == 31) {
                        return 13;
                    } else if (screen == 23) {
                        return 10;
                    } else if (screen == 20) {
                        return 11;
                    } else if (screen != 24 && screen != 15) {
                        return screen == 30 ? 3 : 0;
                    } else {
                        return 11;
                    }
                } else {
                    return 4;
                }
            } else {
                return 3;
            }
        } else {
            return 1;
        }
    }

    // the history lists hold 20 entries, newest first
    private static void pushMenuEntry(int value, short[] list) {
        for (int idx = 19; idx >= 1; --idx) {
            list[idx] = list[idx - 1];
        }

        list[0] = (short) value;
    }

    private static int popMenuEntry(short[] list) {
        short first = list[0];

        for (int idx = 0; idx < 19; ++idx) {
            list[idx] = list[idx + 1];
        }

        return first < 0 ? 2 : first;
    }

    private static int getAvailableHeight() {
        return computeAvailableHeight();
    }

    private static int computeAvailableHeight() {
        return 189 - sprites[12].getFrameHeight(0);
    }

    private static int getRowsPerPage() {
        return computeRowsPerPage(false);
    }

    /**
     * Rows per page come from the height under the header divided by the row height, which is the
     * button frame height plus 5 (or lineHeight plus 5 without that sprite), capped at maxHeight,
     * raised to rowSpacing, and the result capped at 6. E.g. 160 / 25 = 6, 160 / 35 = 4.
     */
    private static int computeRowsPerPage(boolean arg) {
        int minimum = rowSpacing;
        int availableHeight = computeAvailableHeight();
        int maxRowHeight = maxHeight;
        int perItem;
        if (sprites[8] == null) {
            perItem = 5 + lineHeight > maxRowHeight ? maxRowHeight : 5 + lineHeight;
        } else {
            perItem = 5 + sprites[8].getFrameHeight(3) > maxRowHeight ? maxRowHeight : 5 + sprites[8].getFrameHeight(3);
        }

        perItem = perItem < minimum ? minimum : perItem;
        int result = availableHeight / perItem;
        return result > 6 ? 6 : result;
    }

    private static void updateCursorRange() {
        visibleEntryCount = 0;
        firstVisibleEntry = -1;
        // entries flagged with 0x1000 are hidden
        for (int idx = 2; idx <= currentMenu[0] - 2; idx++) {
            if ((currentMenu[idx] & 4096) == 0) {
                if (firstVisibleEntry == -1) {
                    firstVisibleEntry = idx;
                }
                visibleEntryCount++;
            }
        }

        rowsPerPage = getRowsPerPage();
        if (cursorRow < firstVisibleEntry) {
            cursorRow = firstVisibleEntry;
        }

        if (rowsPerPage == 0) {
            rowsPerPage = 1;
        }

        pageRowCount = visibleEntryCount > rowsPerPage ? rowsPerPage : visibleEntryCount;
    }

    private static void showTextPage(int id, int y) {
        pageTextIds[0] = (short) id;
        buildMenuWithWidth(1, pageTextIds, y);
    }

    /**
     * Each visible entry expands into one table row per wrapped line, at least one, holding the
     * text id and the line number; wrappedLines must have room for the total.
     */
    private static void buildMenu(int count, short[] list, int width, int height) {
        TextRenderer.setFont(0);
        firstShownLine = 0;
        wrappedLineCount = 0;
        int idx;
        int entryLines;
        if (count > 0) {
            int[] lineCounts = new int[count];

            for (idx = 0; idx < count; ++idx) {
                if ((list[idx] & 4096) == 0) {
                    lineCounts[idx] = TextRenderer.countLines(list[idx], width);
                    entryLines = lineCounts[idx] == 0 ? 1 : lineCounts[idx];

                    for (int jdx = 0; jdx < entryLines; ++jdx) {
                        wrappedLines[wrappedLineCount + jdx][0] = list[idx];
                        wrappedLines[wrappedLineCount + jdx][1] = (short) jdx;
                    }

                    wrappedLineCount += entryLines;
                }
            }

            // trailing entries without text lines are dropped
            boolean found = false;

            for (idx = count - 1; idx >= 0 && !found; --idx) {
                if (lineCounts[idx] == 0) {
                    --wrappedLineCount;
                } else {
                    found = true;
                }
            }
        }

        linesPerPage = height / bottomBarHeight;
    }

    private static void buildMenuWithWidth(int count, short[] list, int width) {
        buildMenu(count, list, width, 189 - sprites[12].getFrameHeight(0) - 0 - 10);
    }

    private static int getItemSpacing() {
        return lineHeight;
    }

    /**
     * Negative indexes are always locked and indexes 7 and up never are; below 7 an index is
     * unlocked when its bit is set in unlockedFighterBits. E.g. unlockedFighterBits 5 unlocks 0 and 2 and leaves
     * 1 locked.
     */
    private static boolean isLocked(int index) {
        if (index < 0) {
            return true;
        } else {
            return (1 << index & unlockedFighterBits) == 0 && index < 7;
        }
    }

    private static int randomUnlockedIndex(int limit) {
        int pick;
        do {
            pick = (random.nextInt() & Integer.MAX_VALUE) % limit;
        } while (isLocked(pick));

        return pick;
    }

    private static int getMaxItems() {
        return 8;
    }

    /**
     * The frames come from resource index and the image from resource index + 1; a slot already
     * filled is left as it is.
     */
    private static void loadSprite(int index) {
        int id = index;
        int imageResource = index + 1;
        if (sprites[id] == null) {
            byte[] data = ResourceLoader.read(id);
            sprites[id] = new Sprite();
            sprites[id].cached = true;
            sprites[id].paletteIndex = -1;
            sprites[id].load(data, 0);
            byte[] imageBytes = ResourceLoader.read(imageResource);
            sprites[id].loadImage(imageBytes, 0);
        }

    }

    /**
     * Rows are the unit's states plus a closing row, with an intro row first on gameMode 3. E.g.
     * 4 states on gameMode 3 give 6 rows: intro, states 0 to 3, closing. The table is sized from
     * the larger of both units' state counts plus 2, so it always has room.
     */
    private static void buildPracticeMoves(boolean forPlayerSide) {
        BattleUnit unitA = actors[forPlayerSide ? 0 : 1];
        BattleUnit unitB = actors[forPlayerSide ? 1 : 0];
        int side = forPlayerSide ? 0 : 1;
        practiceMoveRows = (unitA.stateTotal >= unitB.stateTotal ? unitA : unitB).stateTotal + 2;
        int rows = unitA.stateTotal;
        boolean hasIntro = gameMode == 3;
        int offset = 0;
        if (hasIntro) {
            ++rows;
            offset = 1;
        }

        ++rows;
        practiceMoveColumns = 5;
        if (practiceMoves == null) {
            practiceMoves = new int[2][][];
        }

        practiceMoves[side] = new int[practiceMoveRows][practiceMoveColumns];

        for (int row = 0; row < rows; row++) {
            if (row == 0 && hasIntro) {
                practiceMoves[side][row][0] = 64;
                practiceMoves[side][row][1] = 1;
                practiceMoves[side][row][2] = 1;
                practiceMoves[side][row][3] = 63;
                practiceMoves[side][row][4] = 0;
            } else if (row == rows - 1) {
                practiceMoves[side][row][0] = 67;
                practiceMoves[side][row][1] = 0;
                practiceMoves[side][row][2] = 1;
                practiceMoves[side][row][3] = 63;
                practiceMoves[side][row][4] = 0;
            } else {
                practiceMoves[side][row][0] = unitA.stateData[row - offset][0];
                if ((short) practiceMoves[side][row][0] < 0) {
                    practiceMoves[side][row][0] = 64;
                }

                practiceMoves[side][row][1] = (unitA.stateData[row - offset][6] & 1) != 0 ? 1 : 0;
                practiceMoves[side][row][2] = (unitA.stateData[row - offset][7] & 1) != 0 ? 1 : 0;
                practiceMoves[side][row][4] = (unitA.stateData[row - offset][8] & 1) != 0 ? 1 : 0;
                practiceMoves[side][row][3] = row - offset;
            }
        }

    }

    private static void clearPracticeMoves() {
        practiceMoves = null;
    }

    private static String padNumber(long value, int width) {
        String text = Long.toString(value);
        int length = text.length();
        if (length >= width) {
            return text;
        } else {
            StringBuffer buffer = new StringBuffer(width);

            for (int pad = length; pad < width; pad++) {
                buffer.append('0');
            }

            buffer.append(text);
            return buffer.toString();
        }
    }

    private static void loadControlsHelpText() {
        String menuText = (new StringBuffer()).append(TextRenderer.decodeText(TextRenderer.getText(317))).toString();
        controlsHelpText = null;
        System.gc();
        controlsHelpText = TextRenderer.encode(menuText);
    }

    private static void applySelection(int currentIndex, int targetIndex) {
        setMenuSelection(currentScreen, currentIndex, targetIndex);
    }

    private static void setMenuSelection(int screen, int current, int target) {
        loadSprite(14);
        if (current != target && target >= 0) {
            selectedIndex = target;
            nextSelection = -1;
            randomPickDelay = 0L;
            boolean locked = isLocked(selectedIndex);
            if (locked) {
                screenActions[screen][screenMenus[screen][0] - 1] = 0;
                screenMenus[screen][screenMenus[screen][0] - 1] = 50;
            } else {
                screenActions[screen][screenMenus[screen][0] - 1] = 17;
                screenMenus[screen][screenMenus[screen][0] - 1] = 27;
            }

        } else {
            return;
        }
    }

    private static void applyWeaponSelection(int currentIndex, int targetIndex) {
        setWeaponSelection(currentScreen, currentIndex, targetIndex);
    }

    private static void setWeaponSelection(int screen, int current, int target) {
        if (current != target && target >= 0) {
            if (target >= 0) {
                selectedIndex = target;
            }

            nextSelection = -1;
            int slotIndex = screenMenus[screen][2 + selectedIndex] & -2049;
            short requiredFrame = itemData[playerCharId][slotIndex][1];
            boolean locked = (screenMenus[screen][selectedIndex + 2] & 2048) != 0;
            // An unavailable entry gets label 99 once totalPoints reaches the tile's required
            // frame, and label 50 before that.
            if (locked) {
                if (totalPoints >= requiredFrame) {
                    screenActions[screen][screenMenus[screen][0] - 1] = 1;
                    screenMenus[screen][screenMenus[screen][0] - 1] = 99;
                } else {
                    screenActions[screen][screenMenus[screen][0] - 1] = 0;
                    screenMenus[screen][screenMenus[screen][0] - 1] = 50;
                }
            } else {
                screenActions[screen][screenMenus[screen][0] - 1] = 19;
                screenMenus[screen][screenMenus[screen][0] - 1] = 27;
            }

            weaponChoices[0] = selectedIndex;
        } else {
            return;
        }
    }

    private static void applyActionState(int currentIndex, int targetIndex) {
        setActionState(currentIndex, targetIndex);
    }

    private static void setActionState(int current, int target) {
        boolean ready;
        if (current != target || target == -1) {
            clearSprite();
        }

        ready = sprites[16 + selectedIndex * 2] != null && selectedIndex < 4 || selectedIndex >= 4;
        if ((current != target && target >= 0) || !ready) {
            if (current == target) {
                return;
            }

            if (target >= 0) {
                selectedIndex = target;
            }

            nextSelection = -1;
            ResourceLoader.open("s", 48, TextRenderer.sharedBuffer);
            if (selectedIndex < 4) {
                loadSprite(16 + selectedIndex * 2);
            }

            ResourceLoader.close();
        } else {
            return;
        }
    }

    private static void clearSprite() {
        sprites[16 + selectedIndex * 2] = null;
    }

    private static void clearCurrentSprite() {
        clearSprite();
    }

    private static void setChoosingCostume(boolean choosing) {
        choosingCostume = choosing;
    }

    private static void fillBackground(Graphics graphics) {
        graphics.setColor(591892);
        graphics.fillRect(0, 0, 176, 208);
    }

    private static void paintTitle(Graphics graphics) {
        if (currentScreen == 1) {
            fillBackground(graphics);
        } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(591892);
            graphics.fillRect(0, 0, 176, 208);
        }

        drawPanel(graphics, 0, 0, 176, 18, 0, false);
    }

    private static void paintHeader(Graphics graphics, int scrollX, int y, int spanHeight) {
        int phase = tick / 2 % 3;
        int baseX = 4 - scrollX;
        int posY = y + (spanHeight - sprites[10].getFrameHeight(0) >> 1);
        sprites[10].drawFrame(graphics, 0, baseX - phase, posY, 0);
        sprites[10].drawFrame(graphics, 1, baseX + phase + sprites[10].frameWidth(1) + 5, posY, 0);
    }

    // Draws the scroll arrows of the current menu unless skipDrawing is set;
    // returns whether the queried arrow (1 = up, 2 = down) is active.
    private static boolean drawArrows(Graphics graphics, boolean skipDrawing, int arrow)
    {
        boolean result = false;
        int blinkVisible = highlightActive[1] && (!highlightActive[1] || highlightTimers[1] % 4 >= 2) ? 0 : 1;
        int showUp = 1;
        int showDown = 1;
        int showLeft = 1;
        int showRight = 1;
        leftArrowX = 5;
        rightArrowX = 176 - leftArrowX - sprites[10].frameWidth(1);
        if (highlightActive[1])
        {
            if (lastMenuDirection == 1)
            {
                showUp = blinkVisible;
            }
            if (lastMenuDirection == 2)
            {
                showDown = blinkVisible;
            }
            if (lastMenuDirection == 3)
            {
                showLeft = blinkVisible;
            }
            if (lastMenuDirection == 4)
            {
                showRight = blinkVisible;
            }
        }
        boolean hit;
        switch (screenKind(currentScreen))
        {
            case 1:
            case 2:
                if (!skipDrawing)
                {
                    graphics.setColor(0);
                }
                if (firstShownLine > 0)
                {
                    if (!skipDrawing && showUp != 0)
                    {
                        sprites[10].drawFrame(graphics, 2, 153, 22, 0);
                    }
                    if (arrow == 1)
                    {
                        result = true;
                    }
                }
                if (firstShownLine < wrappedLineCount - linesPerPage)
                {
                    if (!skipDrawing && showDown != 0)
                    {
                        sprites[10].drawFrame(graphics, 3, 153, 19 + (189 - sprites[12].getFrameHeight(0)) - 20, 0);
                    }
                    if (arrow == 2)
                    {
                        hit = true;
                        break;
                    }
                }
                return result;

            case 3:
            case 9:
            case 10:
            case 13:
                return result;

            case 4:
                if (!skipDrawing)
                {
                    graphics.setColor(0);
                }
                switch (currentScreen)
                {
                    case 10:
                    case 27:
                        {
                            int leftOffset = 0;
                            int rightOffset = 0;
                            if (choosingCostume)
                            {
                                int arrowY = 155 - (lineHeight >> 1) + 2;
                                if (!skipDrawing)
                                {
                                    if (showLeft != 0)
                                    {
                                        sprites[10].drawFrame(graphics, 0, leftArrowX - leftOffset, arrowY, 0);
                                    }
                                    if (showRight != 0)
                                    {
                                        sprites[10].drawFrame(graphics, 1, rightArrowX + rightOffset, arrowY, 0);
                                    }
                                }
                            }
                            if (choosingCostume)
                            {
                                break;
                            }
                            return result;
                        }
                    case 11:
                        if (!skipDrawing)
                        {
                            if (showLeft != 0)
                            {
                                sprites[10].drawFrame(graphics, 0, leftArrowX, settingsArrowY, 0);
                            }
                            if (showRight != 0)
                            {
                                sprites[10].drawFrame(graphics, 1, rightArrowX, settingsArrowY, 0);
                            }
                        }
                        return true;
                    case 13:
                        if (!skipDrawing)
                        {
                            if (showLeft != 0)
                            {
                                sprites[10].drawFrame(graphics, 0, leftArrowX, optionArrowY, 0);
                            }
                            if (showRight != 0)
                            {
                                sprites[10].drawFrame(graphics, 1, rightArrowX, optionArrowY, 0);
                            }
                        }
                        break;
                    default:
                        return result;
                }
                return true;

            case 11:
                if (!skipDrawing)
                {
                    graphics.setColor(0);
                }
                if (firstShownLine > 0 && !skipDrawing && showUp != 0)
                {
                    sprites[10].drawFrame(graphics, 2, 153, 60, 0);
                }
                if (firstShownLine < wrappedLineCount - linesPerPage && !skipDrawing && showDown != 0)
                {
                    sprites[10].drawFrame(graphics, 3, 153, 60 + (148 - sprites[12].getFrameHeight(0)) - 20, 0);
                }
                if (!skipDrawing)
                {
                    if (showLeft != 0)
                    {
                        sprites[10].drawFrame(graphics, 0, 5, 32, 0);
                    }
                    if (showRight != 0)
                    {
                        sprites[10].drawFrame(graphics, 1, 156, 32, 0);
                    }
                }
                hit = true;
                break;

            default:
                {
                    if (currentScreen == 1)
                    {
                        return false;
                    }
                    int upOffset = 0;
                    if (screenMenus[currentScreen][1] == 65)
                    {
                        upOffset = bottomBarHeight - 5;
                    }
                    if (!skipDrawing && showUp != 0)
                    {
                        sprites[10].drawFrame(graphics, 2, 153, 22 + upOffset, 0);
                    }
                    if (arrow == 1)
                    {
                        result = true;
                    }
                    int downOffset = 0;
                    if (screenMenus[currentScreen][1] == 132)
                    {
                        downOffset = bottomBarHeight - 5;
                    }
                    if (!skipDrawing && showDown != 0)
                    {
                        sprites[10].drawFrame(graphics, 3, 153, 19 + (189 - sprites[12].getFrameHeight(0)) - 20 - downOffset, 0);
                    }
                    if (arrow == 2)
                    {
                        hit = true;
                        break;
                    }
                    return result;
                }
        }
        result = hit;
        return result;
    }

    private static void drawTextLines(Graphics graphics, int x, int y, int width, int lines, int font, boolean convert)
    {
        TextRenderer.setFont(font);
        graphics.setClip(0, 0, 176, 208);
        int lineY = y;
        for (int line = firstShownLine; line < firstShownLine + lines && line < wrappedLineCount; line++)
        {
            if (wrappedLines[line][1] >= 0 && wrappedLines[line][0] != -100)
            {
                if (convert)
                {
                    short[] text = TextRenderer.getText(wrappedLines[line][0]);
                    boolean enabled = true;
                    if (actors != null)
                    {
                        enabled = actors[0].hasFlag(1);
                    }
                    if (textConverted != enabled)
                    {
                        textConverted = enabled;
                        for (int c = 0; c < text.length; c++)
                        {
                            text[c] = remapCode(text[c]);
                        }
                    }
                    TextRenderer.drawText(graphics, text, x, lineY, width, (firstShownLine + lines - line) * TextRenderer.fontHeight, wrappedLines[line][1], listTextAnchor);
                } else
                if (currentScreen == 15 && selectedIndex == 0 && screenKind(currentScreen) == 11)
                {
                    TextRenderer.drawText(graphics, controlsHelpText, x, lineY, width, (firstShownLine + lines - line) * TextRenderer.fontHeight, line, listTextAnchor);
                } else
                {
                    TextRenderer.drawTextBox(graphics, wrappedLines[line][0], x, lineY, width, (firstShownLine + lines - line) * TextRenderer.fontHeight, wrappedLines[line][1], listTextAnchor);
                }
            }
            lineY += TextRenderer.fontHeight;
            if (hasSubLines() && (line & 1) == 0)
            {
                if (itemLabels != null)
                {
                    TextRenderer.drawText(graphics, itemLabels[line >> 1], x, lineY, width, (firstShownLine + lines - line) * TextRenderer.fontHeight, 0, listTextAnchor);
                }
                lineY += TextRenderer.fontHeight;
            }
        }
    }

    private static boolean hasSubLines()
    {
        boolean result = screenKind(currentScreen) == 2;
        if (!result && screenKind(currentScreen) == 11)
        {
            short item = screenMenus[currentScreen][2 + selectedIndex];
            result = item == 8;
        }
        return result;
    }

    private static void drawScrollText(Graphics graphics, int font, int y, int width)
    {
        int indent = 0;
        if (firstShownLine <= 0 && firstShownLine >= wrappedLineCount - linesPerPage)
        {
            indent = 20;
        }
        drawTextLines(graphics, 2 + indent, y, width, linesPerPage, font, false);
    }

    private static void drawTextPage(Graphics graphics, int font, int mode)
    {
        drawScrollText(graphics, font, 26, mode == 3 ? 172 : 132);
    }

    private static void buildItemList()
    {
        cursorMoved = false;
        short list = screenMenus[currentScreen][2 + selectedIndex];
        int count = entryTextLists[list][0] - 1;
        short[] items = new short[count * 2];
        int visible = 0;
        for (int k = 0; k < count; k++)
        {
            short item = entryTextLists[list][2 + k];
            if ((item & 0x1000) == 0)
            {
                items[visible * 2] = item;
                items[visible * 2 + 1] = 50;
                visible++;
            }
        }

        int width = 150;
        if (screenKind(currentScreen) == 11 && screenMenus[currentScreen][1] == 107)
        {
            width = 172;
        }
        buildMenu(visible * 2, items, width, 148 - sprites[12].getFrameHeight(0));
    }

    private static void loadCodeTable()
    {
        mirrorGlyphTexts = new short[13][];
        for (int i = 195; i <= 207; i++)
        {
            mirrorGlyphTexts[i - 195] = TextRenderer.getText(i);
        }

    }

    private static void drawItemList(Graphics graphics)
    {
        short list;
        // skip hidden entries
        while (((list = screenMenus[currentScreen][2 + selectedIndex]) & 0x1000) != 0)
        {
            selectedIndex++;
        }
        boolean isLineList = list == 8;
        if (mirrorGlyphTexts == null)
        {
            loadCodeTable();
        }
        if (isLineList)
        {
            paintMoveList(graphics);
        } else
        {
            int width = 150;
            boolean showCounter = screenKind(currentScreen) == 11 && screenMenus[currentScreen][1] == 107;
            if (showCounter)
            {
                width = 172;
            }
            if (cursorMoved)
            {
                buildItemList();
                // The first entry of menu 15 shows controlsHelpText, so the line count is taken from
                // that text.
                if (currentScreen == 15 && selectedIndex == 0 && screenKind(currentScreen) == 11)
                {
                    wrappedLineCount = TextRenderer.countLines(controlsHelpText, width);
                }
            }
            listTextAnchor = currentScreen == 15 ? 1 : 4;
            drawTextLines(graphics, 2, 60, width, linesPerPage, 0, list == 7);
            if (showCounter)
            {
                int max = getAchievementGoal(selectedIndex);
                TextRenderer.drawText(graphics,
                        TextRenderer.encode(max > 0
                        ? padNumber(achievementCounts[selectedIndex], 1) + "/" + padNumber(max, 1)
                        : padNumber(achievementCounts[selectedIndex], 1)), 2, 208 - sprites[12].getFrameHeight(0) - 2 * lineHeight, 172, 2 * lineHeight, 0, 3);
            }
        }
        TextRenderer.setFont(0);
        TextRenderer.setStyle(0);
        short[] title = TextRenderer.getText(entryTextLists[list][1]);
        int titleLines = TextRenderer.countLines(title, 116);
        int titleHeight = titleLines * TextRenderer.fontHeight + (titleLines - 1) * TextRenderer.lineGap;
        TextRenderer.drawText(graphics, title, 30, 19, 116, titleHeight, 0, 3);
    }

    private static void drawMenu(Graphics graphics)
    {
        if (eventCount > 0)
        {
            return;
        }
        if (justResumed)
        {
            dirty = true;
        }
        graphics.setClip(0, 0, 176, 208);
        // The header is repainted only while cheat flag 0x20 is clear, and only while it is due.
        if ((cheatFlags & 0x20L) == 0L && dirty)
        {
            paintTitle(graphics);
        }
        short title = currentMenu[1];
        if (choosingCostume)
        {
            if (currentScreen == 10)
            {
                title = 418;
            }
            if (currentScreen == 27)
            {
                title = 417;
            }
        }
        if (title != 50 && dirty)
        {
            TextRenderer.setFont(0);
            TextRenderer.drawTextBox(graphics, title, 2, 0, 172, 18, 0, 3);
        }
        switch (screenKind(currentScreen))
        {
            case 0:
                drawMenuItems(graphics);
                break;

            case 1:
                drawTextPage(graphics, 0, 1);
                break;

            case 2:
                paintMoveList(graphics);
                break;

            case 3:
                drawDialog(graphics);
                break;

            case 4:
                switch (currentScreen)
                {
                    case 10:
                    case 27:
                        paintItemGrid(graphics);
                        drawStatus(graphics);
                        break;

                    case 11:
                        paintInfoPanel(graphics);
                        break;

                    case 13:
                        paintDetailPanel(graphics);
                        break;

                    default:
                        break;
                }
                break;

            case 9:
                paintStats(graphics);
                break;

            case 10:
                paintCongratulations(graphics);
                break;

            case 11:
                drawItemList(graphics);
                break;

            case 13:
                paintStatsShort(graphics);
                break;

            default:
                break;
        }
        short mainTimer = highlightTimers[0];
        for (int key = 0; key < 10; key++)
        {
            if (!highlightActive[key])
            {
                highlightTimers[key] = (short) (highlightTimers[key] - 1 >= 0 ? highlightTimers[key] - 1 : 0);
            }
            if (key != 0 && highlightActive[key])
            {
                tickHighlight(key);
            }
        }

        if (mainTimer == 1 && highlightTimers[0] == 0)
        {
            redrawFrames = 1;
        }
        drawArrows(graphics, false, -1);
        drawSoftKey(graphics, 0, 12, currentMenu[currentMenu[0] - 1]);
        if (screenKind(currentScreen) != 3 && currentScreen != 2)
        {
            drawSoftKey(graphics, 2, 12, currentMenu[currentMenu[0]]);
        }
        if (highlightTimers[0] == 0)
        {
            dirty = false;
        }
        if (redrawFrames > 0 || screenKind(currentScreen) != 0)
        {
            dirty = true;
            redrawFrames--;
        }
    }

    private static void drawSoftKey(Graphics graphics, int position, int spriteIndex, int label)
    {
        drawSoftKeyAt(graphics, position, spriteIndex, label, 0);
    }

    // position: 0 = left, 1 = centre, otherwise right
    private static void drawSoftKeyAt(Graphics graphics, int position, int spriteIndex, int label, int lift)
    {
        int anchor = position == 0 ? 4 : position == 1 ? 1 : 8;
        int offset = 0;
        int bottom = 207 - lift;
        if (spriteIndex != -1)
        {
            int frame = -1;
            switch (label)
            {
                case 21:
                case 27:
                    frame = 0;
                    break;

                case 22:
                case 26:
                case 28:
                    frame = 1;
                    break;

                case 49:
                case 424:
                    frame = 2;
                    break;

                case 99:
                    frame = 3;
                    break;

                default:
                    break;
            }
            if (frame != -1)
            {
                if (position == 1)
                {
                    position = 176 - sprites[spriteIndex].frameWidth(frame) >> 1;
                } else
                if (position != 0)
                {
                    position = 172 - sprites[spriteIndex].frameWidth(frame);
                }
                sprites[spriteIndex].drawFrame(graphics, frame, position, bottom - offset, anchor | 0x20);
            }
            return;
        }
        TextRenderer.setFont(0);
        if (TextRenderer.showSoftKeyText)
        {
            TextRenderer.drawStringById(graphics, label, position, bottom - TextRenderer.fontHeight, anchor);
        }
    }

    private static void initScrollBar(int length, int bar)
    {
        if (sprites[8] == null)
        {
            return;
        }
        if (pauseMenuOpen)
        {
            return;
        }
        if (rowPieceX == null)
        {
            rowPieceX = new short[2][];
        }
        if (rowPieceCount == null)
        {
            rowPieceCount = new short[2];
        }
        if (rowSlideInStep == null)
        {
            rowSlideInStep = new short[2];
        }
        if (rowSlideOutStep == null)
        {
            rowSlideOutStep = new short[2];
        }
        if (rowWidths == null)
        {
            rowWidths = new short[2];
        }
        int index = 0;
        switch (bar)
        {
            case 0:
                index = 0;
                break;

            case 1:
                index = 1;
                break;

            default:
                break;
        }
        if (rowPieceX[index] != null)
        {
            rowPieceX[index] = null;
        }
        int startWidth = sprites[8].frameWidth(3);
        int endWidth = sprites[8].frameWidth(9);
        int middleWidth = sprites[8].frameWidth(6);
        rowWidths[index] = (short) (length - 13);
        rowPieceCount[index] = (short) (2 + (length - startWidth - endWidth + middleWidth - 1) / middleWidth);
        rowPieceX[index] = new short[rowPieceCount[index]];
        rowPieceX[index][0] = 0;
        rowPieceX[index][rowPieceCount[index] - 1] = (short) (length - endWidth);
        for (int segment = 0; segment < rowPieceCount[index] - 2; segment++)
        {
            rowPieceX[index][1 + segment] = (short) (startWidth + segment * middleWidth);
        }

        rowPieceX[index][rowPieceCount[index] - 2] = (short) (rowPieceX[index][rowPieceCount[index] - 1] - middleWidth);
        int frames = sprites[8].frameCount(1);
        scrollAnimLength = 0;
        for (int frame = 0; frame < frames; frame++)
        {
            scrollAnimLength += sprites[8].frameDurations[1][frame];
        }

        scrollAnimLength = 3 * scrollAnimLength / 2;
        rowSlideInStep[index] = (short) (length / 4);
        rowSlideOutStep[index] = (short) ((length + endWidth) / scrollAnimLength + 1);
        cursorSlide = 0;
        cursorStillFrames = 0L;
        scrollPhase = 0;
    }

    private static void computeItemSpacing(int menu)
    {
        spacingDivisor = 0;
        if (screenMenus != null && screenMenus[menu] != null)
        {
            byte counted = 0;
            int last = 10 <= screenMenus[menu][0] + 2 ? 10 : screenMenus[menu][0] + 2;
            for (int item = firstItemIndex; item <= last && counted < rowsPerPage; item++)
            {
                if ((screenMenus[menu][item] & 0x1000) == 0)
                {
                    spacingDivisor++;
                    counted++;
                }
            }

            spacingDivisor -= 4;
        }
        spacingDivisor = 1 >= spacingDivisor ? 1 : spacingDivisor;
        rowSpacing = getAvailableHeight() / spacingDivisor;
        if (sprites[8] == null)
        {
            rowSpacing = 5 + lineHeight <= rowSpacing ? 5 + lineHeight : rowSpacing;
            return;
        }
        rowSpacing = 5 + sprites[8].getFrameHeight(3) <= rowSpacing ? 5 + sprites[8].getFrameHeight(3) : rowSpacing;
    }

    /**
     * Collects the indices whose flag is 1, counting first so the array has the exact size. The
     * player's list reads practiceMoves[0][i][1] and the opponent's list practiceMoves[1][i][2].
     */
    private static void collectPracticeRows(boolean playerRows)
    {
        if (playerRows)
        {
            listLength = 0;
            for (int i = 0; i < practiceMoveRows; i++)
            {
                if (practiceMoves[0][i][1] == 1)
                {
                    listLength++;
                }
            }

            commandRows = null;
            commandRows = new short[listLength];
            int index = 0;
            for (int i = 0; i < practiceMoveRows; i++)
            {
                if (practiceMoves[0][i][1] == 1)
                {
                    commandRows[index] = (short) i;
                    index++;
                }
            }

            return;
        }
        listLength = 0;
        for (int i = 0; i < practiceMoveRows; i++)
        {
            if (practiceMoves[1][i][2] == 1)
            {
                listLength++;
            }
        }

        opponentActionRows = null;
        opponentActionRows = new short[listLength];
        int index = 0;
        for (int i = 0; i < practiceMoveRows; i++)
        {
            if (practiceMoves[1][i][2] == 1)
            {
                opponentActionRows[index] = (short) i;
                index++;
            }
        }

    }

    private static void collectAllPracticeRows()
    {
        collectPracticeRows(true);
        // The secondary list is built last, so listLength ends up holding its count.
        collectPracticeRows(false);
    }

    private static void initMenuLayout(int menu)
    {
        highlightTimers[0] = 4;
        highlightActive[0] = false;
        computeItemSpacing(menu);
        if (screenMenus != null && screenMenus[menu] != null)
        {
            boolean primary;
            if (screenMenus[menu][firstItemIndex] == 66)
            {
                primary = false;
            } else
            {
                if (screenMenus[menu][firstItemIndex] != 133)
                {
                    return;
                }
                primary = true;
            }
            collectPracticeRows(primary);
        }
    }

    private static void startHighlight(int key, int duration, boolean restart)
    {
        highlightActive[key] = true;
        if (highlightTimers[key] == 0 || restart)
        {
            highlightTimers[key] = (short) duration;
        }
        tickHighlight(key);
    }

    private static void tickHighlight(int key)
    {
        if (highlightTimers[key] >= 0)
        {
            highlightTimers[key]--;
            return;
        }
        highlightActive[key] = false;
    }

    private static void highlightValueKey(int key)
    {
        boolean instant = false;
        switch (currentScreen)
        {
            case 10:
            case 27:
                if (isLocked(selectedIndex))
                {
                    instant = true;
                }
                // In menu 10 the chosen value becomes the first choice and, unless gameMode is 3,
                // the second is filled by pickRandomPalette. In menu 27 the chosen value becomes the
                // second choice.
                if (choosingCostume)
                {
                    if (currentScreen == 10)
                    {
                        playerCostume = costumeCursor;
                        if (gameMode != 3)
                        {
                            opponentCostume = pickRandomPalette(false);
                        }
                    }
                    if (currentScreen == 27)
                    {
                        opponentCostume = costumeCursor;
                    }
                }
                break;

            default:
                break;
        }
        if (instant)
        {
            startHighlight(key, 1, true);
            return;
        }
        startHighlight(key, 10, false);
    }

    private static void highlightKey(int key)
    {
        switch (currentScreen)
        {
            case 10:
            case 11:
            case 13:
            case 27:
                highlightValueKey(key);
                return;

            default:
                highlightActive[key] = true;
                specialItemHighlighted = false;
                if (currentMenu[cursorRow] == 29 || currentMenu[cursorRow] == 66 || currentMenu[cursorRow] == 31)
                {
                    specialItemHighlighted = true;
                }
                if (highlightTimers[key] == 0)
                {
                    highlightTimers[key] = (short) (scrollAnimLength + 1);
                }
                if (highlightTimers[key] >= 0)
                {
                    highlightTimers[key]--;
                    return;
                }
                highlightActive[key] = false;
                specialItemHighlighted = false;
                return;
        }
    }

    /**
     * Only the entry under the cursor scrolls; any other entry gets 0. A long entry advances 2
     * from current when cursorStillFrames is exactly 10, and wraps past the end: with total 20
     * and position 20 this gives 22, then 2. An entry that fits resets the timer and stays at 0.
     */
    private static int nextScrollOffset(int item, int total, int visible, int current)
    {
        int offset = current;
        if (item != cursorRow)
        {
            return 0;
        }
        if (total > visible && cursorStillFrames == 10L)
        {
            offset = labelScrollX + 2;
        }
        if (total <= visible)
        {
            cursorStillFrames = 0L;
            offset = 0;
        }
        if (offset > total)
        {
            offset -= total;
        }
        labelScrollX = offset;
        return offset;
    }

    private static void drawStatusBar(Graphics graphics)
    {
        int barY = 208 - sprites[12].getFrameHeight(0) - bottomBarHeight;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(591892);
        graphics.fillRect(0, barY - 1, 176, lineHeight);
        TextRenderer.drawText(graphics, TextRenderer.encode(itemDescription), 2, barY, 172, lineHeight, 0, 17);
        graphics.setColor(16777215);
        graphics.drawLine(0, barY - 2, 176, barY - 2);
        graphics.drawLine(0, barY + lineHeight - 1, 176, barY + lineHeight - 1);
    }

    /**
     * Paints the visible rows of currentMenu. Entries run from index 2 to currentMenu[0] - 2, and
     * entries with bit 0x1000 set are skipped, so they count toward neither rowsPerPage nor
     * rowsBelow.
     */
    private static void drawMenuItems(Graphics g)
    {
        TextRenderer.setFont(0);
        if (screenMenus[currentScreen][0] - 3 <= 0)
            return;
        if (firstItemIndex < 2)
            firstItemIndex = 2;
        if (listTextAnchor == 4)
        {
            menuRowX = 0;
        } else
        if (listTextAnchor == 1)
            menuRowX = 88;
        itemDescription = null;
        int rowY = 20 + (getAvailableHeight() - rowSpacing * pageRowCount) / 2;
        updateFirstVisibleItem();
        // A cursor move starts a three-step slide; cursorSlide counts down once per paint at the end
        // of this method.
        if (prevCursorRow != cursorRow && cursorSlide == 0)
            cursorSlide = 3;
        byte shownCount = 0;
        int lastIndex;
        if (prevCursorRow != cursorRow)
        {
            cursorStillFrames = 0L;
            labelScrollX = 0;
        }
        lastIndex = firstItemIndex;
        if (screenMenus[currentScreen][1] == 132)
            rowY -= bottomBarHeight - 5;
        int index = firstItemIndex;
        // Stops after rowsPerPage shown rows, so rowsBelow below tells how many rows remain past
        // the last one.
        for (; index <= currentMenu[0] - 2 && shownCount < rowsPerPage; index++)
        {
            if ((currentMenu[index] & 0x1000) != 0)
                continue;
            lastIndex = index;
            shownCount++;
            int rowX = menuRowX;
            int slide = 0;
            int scroll = 0;
            int frame = 3;
            int style = 0;
            if (index == cursorRow)
            {
                frame = 4;
                style = 1;
            }
            g.setClip(0, 0, 176, 208);
            int rowHeight = rowSpacing;
            int rowWidth = rowWidths[style];
            boolean needsRedraw = false;
            if (dirty)
                needsRedraw = true;
            if (index == cursorRow)
                needsRedraw = true;
            if (prevCursorRow != cursorRow && prevCursorRow == index)
                needsRedraw = true;
            if (currentMenu[index] == 29 || currentMenu[index] == 31)
                needsRedraw = true;
            if (highlightTimers[0] != 0 || highlightActive[0])
                needsRedraw = true;
            if (sprites[8] != null)
            {
                if (needsRedraw)
                {
                    // The row height is taken from the sprite whenever it is drawn, so the sprite
                    // row may differ from rowSpacing.
                    rowHeight = sprites[8].getFrameHeight(6);
                    g.setColor(591892);
                    g.fillRect(0, rowY, 176, sprites[8].getFrameHeight(3));
                    int part = 0;
                    while (part < rowPieceCount[style])
                    {
                        if (highlightActive[0])
                        {
                            // The row sits highlightTimers[0] steps into its slide; the cursor row and
                            // the awaiting-input state never slide.
                            int step = scrollAnimLength - highlightTimers[0];
                            if (index == cursorRow)
                            {
                                step = 0;
                                frame = 5;
                            }
                            if (specialItemHighlighted)
                                step = 0;
                            scroll = rowSlideOutStep[style] * step;
                            if (part == 0)
                            {
                                // Frame picks the piece: `frame` for the left cap, 6 + frame for
                                // the right cap and 3 + frame for the middle. Frame 3 is a normal
                                // row, 4 the cursor row and 5 the cursor row while highlightActive[0] is
                                // set.
                                sprites[8].drawFrame(g, frame, (rowX + rowPieceX[style][part]) - scroll, rowY, 0);
                            } else
                            if (part == rowPieceCount[style] - 1)
                                sprites[8].drawFrame(g, 6 + frame, (rowX + rowPieceX[style][part]) - scroll, rowY, 0);
                            else
                                sprites[8].drawFrame(g, 3 + frame, (rowX + rowPieceX[style][part]) - scroll, rowY, 0);
                        } else
                        {
                            if (prevCursorRow != cursorRow && index == cursorRow)
                                slide = cursorSlide * (rowWidths[1] - rowWidths[0]) / 3;
                            scroll = highlightTimers[0] * rowSlideInStep[style];
                            if (part == 0)
                                sprites[8].drawFrame(g, frame, ((rowX + rowPieceX[style][part]) - scroll) - slide, rowY, 0);
                            else
                            if (part == rowPieceCount[style] - 1)
                                sprites[8].drawFrame(g, 6 + frame, ((rowX + rowPieceX[style][part]) - scroll) - slide, rowY, 0);
                            else
                                sprites[8].drawFrame(g, 3 + frame, ((rowX + rowPieceX[style][part]) - scroll) - slide, rowY, 0);
                        }
                        part++;
                    }
                }
            } else
            if (needsRedraw)
            {
                if (pauseMenuOpen)
                    rowWidth = 151;
                g.setColor(591892);
                g.fillRect(rowX, rowY, rowWidth + 1, rowHeight);
                g.setColor(0xffff00);
                if (index == cursorRow)
                    g.drawRect(rowX, rowY + 1, rowWidth, rowHeight - 2);
                rowHeight--;
            }
            rowX += 3;
            // Vertically centers the font in a rowFrameHeight-high row. For example, (20 - 12) >> 1 =
            // 4.
            int textY = rowY + (rowFrameHeight - TextRenderer.fontHeight >> 1);
            int clipY = pauseMenuOpen ? (rowY + (rowSpacing - sprites[10].getFrameHeight(0) >> 1)) - 2 : rowY + ((rowFrameHeight - sprites[10].getFrameHeight(0) >> 1) - (rowFrameHeight - sprites[10].getFrameHeight(0) & 1));
            if (index == cursorRow)
            {
                rowX += 10;
                if (prevCursorRow != cursorRow)
                {
                    // Indent steps back as the fade runs out: cursorSlide 3, 2, 1 gives 10, 6, 3
                    // pixels.
                    rowX -= cursorSlide * 10 / 3;
                    slide = rowWidths[1] - rowWidths[0];
                }
            }
            int textX = rowX - scroll;
            // labels wider than the row scroll by labelScrollX and are drawn twice to wrap around
            if (currentMenu[index] == 29)
            {
                textX += 30;
                paintHeader(g, scroll, clipY, rowHeight);
                g.setClip(textX, clipY, (rowWidth - textX - scroll) - slide, rowHeight);
                int textEnd = textX + TextRenderer.textWidth(currentMenu[index]) + TextRenderer.textWidth(soundOptionTextId) + 5;
                labelScrollX = nextScrollOffset(index, textEnd, rowWidth, labelScrollX);
                if (labelScrollX > 0)
                {
                    TextRenderer.drawString(g, (new StringBuffer()).append(TextRenderer.getString(currentMenu[index])).append(": ").append(TextRenderer.getString(soundOptionTextId)).toString(), (-labelScrollX + textX), textY, listTextAnchor);
                    TextRenderer.drawString(g, (new StringBuffer()).append(TextRenderer.getString(currentMenu[index])).append(": ").append(TextRenderer.getString(soundOptionTextId)).toString(), ((-labelScrollX + textEnd) + textX), textY, listTextAnchor);
                } else
                {
                    TextRenderer.drawString(g, (new StringBuffer()).append(TextRenderer.getString(currentMenu[index])).append(": ").append(TextRenderer.getString(soundOptionTextId)).toString(), textX, textY, listTextAnchor);
                }
            } else
            if (currentMenu[index] == 66 && needsRedraw)
            {
                // listOffset is the list scroll offset, so row index 2 maps to list entry
                // listOffset.
                int entry = opponentActionRows[(index - 2) + listOffset];
                g.setClip(textX, clipY, (rowWidth - textX - scroll) - slide, rowHeight);
                int textEnd = textX + TextRenderer.textWidth(practiceMoves[1][entry][0]);
                labelScrollX = nextScrollOffset(index, textEnd, rowWidth, labelScrollX);
                if (labelScrollX > 0)
                {
                    TextRenderer.drawString(g, TextRenderer.getString(practiceMoves[1][entry][0]), (-labelScrollX + textX), textY, listTextAnchor);
                    TextRenderer.drawString(g, TextRenderer.getString(practiceMoves[1][entry][0]), ((-labelScrollX + textEnd) + textX), textY, listTextAnchor);
                } else
                {
                    TextRenderer.drawString(g, TextRenderer.getString(practiceMoves[1][entry][0]), textX, textY, listTextAnchor);
                }
                if (index == cursorRow)
                    itemDescription = describeMoveKeys(practiceMoves[1][entry][3], 1, "");
            } else
            if (currentMenu[index] == 133 && needsRedraw)
            {
                int entry = commandRows[(index - 2) + listOffset];
                g.setClip(textX, clipY, (rowWidth - textX - scroll) - slide, rowHeight);
                int textEnd = textX + TextRenderer.textWidth(practiceMoves[0][entry][0]);
                labelScrollX = nextScrollOffset(index, textEnd, rowWidth, labelScrollX);
                if (labelScrollX > 0)
                {
                    TextRenderer.drawString(g, TextRenderer.getString(practiceMoves[0][entry][0]), (-labelScrollX + textX), textY, listTextAnchor);
                    TextRenderer.drawString(g, TextRenderer.getString(practiceMoves[0][entry][0]), ((-labelScrollX + textEnd) + textX), textY, listTextAnchor);
                } else
                {
                    TextRenderer.drawString(g, TextRenderer.getString(practiceMoves[0][entry][0]), textX, textY, listTextAnchor);
                }
                if (index == cursorRow)
                {
                    // Item list 133 reads practiceMoves[0] and describes it with actors[0].
                    itemDescription = describeMoveKeys(practiceMoves[0][entry][3], 0, "");
                    drawStatusBar(g);
                }
            } else
            if (currentMenu[index] == 31)
            {
                // cpuDifficulty 0, 1 and 2 pick texts 32, 33 and 34. Any other value falls back to
                // 32.
                int valueText = 32;
                if (cpuDifficulty == 1)
                    valueText = 33;
                else
                if (cpuDifficulty == 2)
                    valueText = 34;
                textX += 30;
                paintHeader(g, scroll, clipY, rowHeight);
                g.setClip(textX, clipY, (rowWidth - textX - scroll) - slide, rowHeight);
                int textEnd = textX + TextRenderer.textWidth(currentMenu[index]) + TextRenderer.textWidth(valueText) + 5;
                labelScrollX = nextScrollOffset(index, textEnd, rowWidth, labelScrollX);
                if (labelScrollX > 0)
                {
                    TextRenderer.drawString(g, (new StringBuffer()).append(TextRenderer.getString(currentMenu[index])).append(": ").append(TextRenderer.getString(valueText)).toString(), (-labelScrollX + textX), textY, listTextAnchor);
                    TextRenderer.drawString(g, (new StringBuffer()).append(TextRenderer.getString(currentMenu[index])).append(": ").append(TextRenderer.getString(valueText)).toString(), ((-labelScrollX + textEnd) + textX), textY, listTextAnchor);
                } else
                {
                    TextRenderer.drawString(g, (new StringBuffer()).append(TextRenderer.getString(currentMenu[index])).append(": ").append(TextRenderer.getString(valueText)).toString(), textX, textY, listTextAnchor);
                }
            } else
            if (needsRedraw)
            {
                int textId = currentMenu[index] & 0x7ff;
                g.setClip(textX, clipY, (rowWidth - textX - scroll) - slide, rowHeight);
                int textEnd = textX + TextRenderer.textWidth(textId) + 30;
                labelScrollX = nextScrollOffset(index, textEnd, rowWidth, labelScrollX);
                if (labelScrollX > 0)
                {
                    TextRenderer.drawStringById(g, textId, (-labelScrollX + textX), textY, listTextAnchor);
                    TextRenderer.drawStringById(g, textId, ((-labelScrollX + textEnd) + textX), textY, listTextAnchor);
                } else
                {
                    TextRenderer.drawStringById(g, textId, textX, textY, listTextAnchor);
                }
            }
            rowY += rowSpacing;
        }

        rowsBelow = 0;
        if (currentMenu[firstItemIndex] == 66 || currentMenu[firstItemIndex] == 133)
        {
            // For the scrolling lists, the count comes from the list end (listLength) rather than
            // from counting menu entries.
            rowsBelow = (listLength - lastIndex) - listOffset + 1;
        } else
        {
            for (int next = lastIndex + 1; next <= currentMenu[0] - 2; next++)
                if ((currentMenu[next] & 0x1000) == 0)
                    rowsBelow++;

        }
        g.setClip(0, 0, 176, 208);
        cursorStillFrames = cursorStillFrames + 1L <= 10L ? cursorStillFrames + 1L : 10L;
        if (prevCursorRow != cursorRow)
        {
            cursorSlide = cursorSlide - 1 >= 0 ? cursorSlide - 1 : 0;
            if (cursorSlide == 0)
                prevCursorRow = cursorRow;
        }
    }

    /**
     * Builds the text for state moveState of actors[actorIndex]. It returns an empty string when
     * the index is outside 0 to stateTotal - 1.
     */
    private static String describeMoveKeys(int moveState, int actorIndex, String separator)
    {
        BattleUnit battleUnit = actors[actorIndex];
        String s = "";
        if (moveState >= 0 && moveState < battleUnit.stateTotal)
        {
            boolean dual = (battleUnit.stateData[moveState][2] & 2) != 0 && battleUnit.stateData[moveState][1] == 5 && battleUnit.stateData[moveState][10] == 1;
            if (dual)
            {
                String prefix = (new StringBuffer()).append(s).append(TextRenderer.decodeText(TextRenderer.getText(200))).append("/").toString();
                s = (new StringBuffer()).append(prefix).append(TextRenderer.decodeText(TextRenderer.getText(201))).append(" ").toString();
            }
            for (int n = 0; n < battleUnit.stateData[moveState][10]; n++)
            {
                // bit position of the mask, counted from the second bit
                int bit = 0;
                int mask = battleUnit.stateData[moveState][12 + n];
                for (int half = mask >> 1; half > 1; half = mask >> 1)
                {
                    bit++;
                    mask = half;
                }

                int code = flipCode(195 + bit, battleUnit.hasFlag(1));
                s = (new StringBuffer()).append(s).append(TextRenderer.decodeText(TextRenderer.getText(code))).append(separator).toString();
            }

        }
        return s;
    }

    /**
     * Finds the first id in 195 to 207 whose mirrorGlyphTexts row starts with code, then swaps it with
     * its partner's code. Ids 196 and 202 to 207, and codes with no match, come back unchanged.
     * mirrorGlyphTexts needs at least 13 rows.
     */
    private static short remapCode(short code)
    {
        boolean found = false;
        int match = -1;
        for (int id = 195; id <= 207 && !found; id++)
            if (mirrorGlyphTexts[id - 195][0] == code)
            {
                found = true;
                match = id;
            }

        if (found)
            switch (match)
            {
                case 195:
                    code = mirrorGlyphTexts[2][0];
                    break;

                case 197:
                    code = mirrorGlyphTexts[0][0];
                    break;

                case 198:
                    code = mirrorGlyphTexts[4][0];
                    break;

                case 199:
                    code = mirrorGlyphTexts[3][0];
                    break;

                case 200:
                    code = mirrorGlyphTexts[6][0];
                    break;

                case 201:
                    code = mirrorGlyphTexts[5][0];
                    break;
            }
        return code;
    }

    private static int flipCode(int code, boolean isAlt)
    {
        if (isAlt)
            return code;
        switch (code)
        {
            case 195:
                return 197;

            case 197:
                return 195;

            case 198:
                return 199;

            case 199:
                return 198;

            case 200:
                return 201;

            case 201:
                return 200;
        }
        return code;
    }

    private static void buildMoveList()
    {
        short screenType = screenMenus[currentScreen][2 + selectedIndex];
        boolean twoBars = screenType == 8;
        TextRenderer.setFont(0);
        TextRenderer.setStyle(0);
        cursorMoved = false;
        int charId = playerCharId >= 0 ? playerCharId : 0;
        if (actors == null)
        {
            actors = new BattleUnit[2];
            actors[0] = new BattleUnit(charId, true, -1, 0);
        }
        BattleUnit battleUnit = actors[0];
        int totalItems = 0;
        int labelCount = 0;
        int listByIndex = 0;
        for (int k = 0; k < battleUnit.stateTotal; k++)
        {
            short stateType = (short) battleUnit.stateData[k][0];
            short ownerIndex = (short) battleUnit.stateData[k][9];
            boolean owned = ownerIndex >= 0;
            if (owned && stateType >= 0)
                totalItems++;
        }

        if (totalItems == 0)
        {
            listByIndex = 1;
            totalItems = battleUnit.stateTotal;
        }
        short itemStates[] = new short[totalItems * 2];
        itemLabels = new short[totalItems * 2][];
        int itemCounter = 0;
        for (int slot = 0; slot < battleUnit.stateTotal; slot++)
        {
            boolean foundForSlot = false;
            for (int k = 0; k < battleUnit.stateTotal && !foundForSlot; k++)
            {
                short stateType = (short) battleUnit.stateData[k][0];
                short stateOwner = (short) battleUnit.stateData[k][9];
                boolean ownsHere = (listByIndex == 0 && stateOwner == slot) || (listByIndex != 0 && k == slot);
                if (!ownsHere || stateType < 0)
                    continue;
                String label = describeMoveKeys(k, 0, " ");
                itemStates[itemCounter++] = stateType;
                itemLabels[labelCount] = TextRenderer.encode(label);
                itemStates[itemCounter++] = 50;
                labelCount++;
                foundForSlot = true;
            }

        }

        listTextAnchor = 1;
        int listHeight;
        if (twoBars)
            listHeight = (148 - sprites[12].getFrameHeight(0) - sprites[12].getFrameHeight(0)) + 20;
        else
            listHeight = 189 - sprites[12].getFrameHeight(0) - 10;
        linesPerPage = listHeight / (TextRenderer.fontHeight + TextRenderer.lineGap);
        buildMenu(itemCounter, itemStates, 132, listHeight);
        linesPerPage = (2 * linesPerPage) / 3;
    }

    private static void paintMoveList(Graphics g)
    {
        // buildMoveList clears cursorMoved, so a rebuild happens once per cursor move.
        if (cursorMoved)
            buildMoveList();
        drawScrollText(g, 0, 50, 132);
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h, int fillColor, boolean vertical)
    {
        if (h <= 0)
            return;
        sprites[6] = null;
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y + h, x + w, y + h);
        if (vertical)
        {
            g.drawLine(x, y, x, y + h);
            g.drawLine(x + w, y, x + w, y + h);
        }
    }

    private static void drawDialog(Graphics g)
    {
        sprites[6] = null;
        int entryHeight = lineHeight;
        int textLines = TextRenderer.countLines(pageTextIds[0], 126);
        int itemCount = screenMenus[currentScreen][0] - 1;
        int rows = textLines;
        TextRenderer.setStyle(0);
        // Text lines, one entry row per entry, and half a line above, between and below. For example, 3
        // lines and 4 entries at 16 give 48 + 64 + 24 = 136, and top = (208 - 136) >> 1 = 36.
        int panelHeight = rows * lineHeight + itemCount * entryHeight + 3 * (lineHeight >> 1);
        int top = 208 - panelHeight >> 1;
        drawPanel(g, 20, top, 136, panelHeight, 0xc2a75, true);
        int gridTop = top + rows * lineHeight + 2 * (lineHeight >> 1);
        for (int i = 0; i < itemCount; i++)
        {
            if (i == selectedIndex)
            {
                // selected entry blinks between two blues
                g.setColor(tick % 10 < 5 ? 0x2f95f7 : 0x1569c7);
                g.fillRect(21, gridTop + i * entryHeight, 135, entryHeight);
                g.setColor(0x6dd3ff);
                g.drawLine(21, gridTop + i * entryHeight, 155, gridTop + i * entryHeight);
                g.drawLine(21, (gridTop + entryHeight + i * entryHeight) - 1, 155, (gridTop + entryHeight + i * entryHeight) - 1);
            }
            TextRenderer.drawTextBox(g, currentMenu[i + 2] & 0x7ff, 21, gridTop + i * entryHeight, 135, entryHeight + 2, 0, 3);
        }

        TextRenderer.drawTextBox(g, pageTextIds[0], 25, top + (lineHeight >> 1), 126, rows * lineHeight, 0, 3);
    }

    // fills the area in 64x64 blocks of one ARGB color
    private static void fillPatternArea(Graphics g, int x, int y, int w, int h, int argbColor)
    {
        // 4096 ints is one 64x64 block. fillBufferColor caches the color in it, so refills happen only
        // when the color changes; a new block starts from another color, so it is always filled.
        if (fillBuffer == null)
        {
            fillBuffer = new int[4096];
            fillBufferColor = ~argbColor;
        }
        if (fillBufferColor != argbColor)
        {
            for (int i = 0; i < 4096; i++)
                fillBuffer[i] = argbColor;

            fillBufferColor = argbColor;
        }
        // One extra block covers the remainder. For example, w 100 gives blocks 64 and 36 wide.
        // The block is drawn as an image, which blends the alpha byte of argbColor (MicroEmulator's
        // drawRGB copies the pixels without blending them).
        Image block = Image.createRGBImage(fillBuffer, 64, 64, true);
        int xBlocks = w / 64 + 1;
        int yBlocks = h / 64 + 1;
        int blockX = x;
        int blockWidth = 64;
        for (int k = 0; k < xBlocks; k++)
        {
            if (x + w < blockX + blockWidth)
                blockWidth = x + w - blockX;
            int blockY = y;
            int blockHeight = 64;
            for (int l = 0; l < yBlocks; l++)
            {
                if (y + h < blockY + blockHeight)
                    blockHeight = y + h - blockY;
                g.drawRegion(block, 0, 0, blockWidth, blockHeight, 0, blockX, blockY, Graphics.TOP | Graphics.LEFT);
                blockY += 64;
            }

            blockX += 64;
        }

    }

    private static void drawStatus(Graphics g)
    {
        boolean locked = false;
        if (choosingCostume)
        {
            TextRenderer.setFont(0);
            TextRenderer.setStyle(0);
            // locked is true when checkCostumeUnlocked fails for the character of this screen; screen 27
            // uses opponentCharId.
            locked = !checkCostumeUnlocked(currentScreen == 27 ? opponentCharId : playerCharId, costumeCursor);
            // costumeCursor is shown 1-based.
            String text = (new StringBuffer()).append(TextRenderer.decodeText(TextRenderer.getText(419))).append(": ").append(padNumber((long) (costumeCursor + 1), 1)).toString();
            short encoded[] = TextRenderer.encode(text);
            // While highlightActive[0] is set, the text blinks: it is shown when highlightTimers[0] % 4 is 0
            // or 1.
            if (!highlightActive[0] || (highlightActive[0] && highlightTimers[0] % 4 < 2))
                TextRenderer.drawText(g, encoded, 0, 155 - (TextRenderer.fontHeight >> 1), 176, TextRenderer.fontHeight, 0, 17);
        }
        // Indexes 0 to 6 show text 87 + slotCharIds[index], 7 shows text 84, and higher indexes
        // show no label.
        if (selectedIndex <= 7)
        {
            TextRenderer.setFont(0);
            TextRenderer.setStyle(0);
            int y = 104 + (bottomBarHeight >> 1);
            int labelId = 84;
            if (selectedIndex < 7)
                labelId = 87 + slotCharIds[selectedIndex];
            if (!choosingCostume)
                y = 208 - sprites[12].getFrameHeight(0);
            TextRenderer.drawStringById(g, labelId, 88, y, 3);
            if (locked)
            {
                TextRenderer.setFont(0);
                TextRenderer.setStyle(0);
                TextRenderer.drawStringById(g, 83, 88, 104, 3);
            }
        }
    }

    private static boolean isPaused()
    {
        return false;
    }

    private static void paintItemGrid(Graphics g) {
        int altLayout = 0;
        if (currentScreen == 10) {
            altLayout = 1;
        }
        if (choosingCostume) {
            // While choosing a costume, the selection is forced to chosenFighterSlot. Only the background is painted
            // then, because the entry loop is skipped.
            selectedIndex = chosenFighterSlot;
        }
        if (selectedIndex < 0) {
            return;
        }
        // The last four frames of sprite 14 are the entry-7 image, the plain border, the border
        // for playerCharId and the highlight border, in that order.
        int frameTotal = sprites[14].frameCount;
        int randomEntryFrame = frameTotal - 4;
        int plainBorderFrame = frameTotal - 3;
        int curCharBorderFrame = frameTotal - 2;
        int altCharBorderFrame = frameTotal - 1;
        int borderWidth = sprites[14].frameWidth(plainBorderFrame);
        int entryWidth = sprites[14].frameWidth(0);
        int maxMargin = borderWidth - entryWidth;
        int minGap = borderWidth - entryWidth + 1;
        columnCount = 136 / (entryWidth + minGap);
        columnCount = columnCount <= 8 ? columnCount : 8;
        int numRows = hasExtraRow() ? 5 : 4;
        columnCount = columnCount <= 2 ? columnCount : 2;
        if (maxMargin <= 10) {
            maxMargin = 10;
        }
        // This needs at least two columns, or the divisor is zero. Example: borderWidth 40 and
        // entryWidth 30 give maxMargin 10, minGap 11 and 136 / 41 = 3 columns, cut to 2. Then (136 - 80)
        // / 1 = 56 is raised to at least minGap and finally capped at maxMargin = 10.
        int marginX = (136 - columnCount * borderWidth) / (columnCount - 1);
        marginX = marginX <= minGap ? minGap : marginX;
        marginX = marginX <= maxMargin ? marginX : maxMargin;
        paintBackground(g);
        if (!choosingCostume) {
            for (int i = 0; i < 8; i++) {
                boolean splitBorder = false;
                boolean entryLocked = isLocked(i);
                int entryFrame = i >= 7 ? randomEntryFrame : i;
                int gridRow = i / columnCount;
                int gridColumn = i % columnCount;
                // the last entry sits in a row of its own
                if (hasExtraRow() && i >= 7) {
                    gridRow = 4;
                    gridColumn = columnCount / 2;
                }
                int y = 18 + (190 - sprites[12].getFrameHeight(0) - numRows * (sprites[14].getFrameHeight(entryFrame) + minGap) >> 1) + gridRow * (sprites[14].getFrameHeight(entryFrame) + minGap);
                int x = (altLayout != 0 ? 20 : 156 - columnCount * (entryWidth + marginX)) + gridColumn * (sprites[14].frameWidth(entryFrame) + marginX);
                if (hasExtraRow() && (columnCount & 1) == 0 && i >= 7) {
                    x = 176 - entryWidth - marginX >> 1;
                }
                int frame = plainBorderFrame;
                if (altLayout == 0 && i == playerCharId) {
                    frame = curCharBorderFrame;
                }
                if (i == selectedIndex) {
                    // The highlight border is used when a costume is being chosen, slot 0 is unused, or
                    // slot 0's type modulo 4 is 2 or 3. In all other cases the plain border stays.
                    if (choosingCostume || !highlightActive[0] || highlightTimers[0] % 4 >= 2) {
                        if (altLayout != 0) {
                            frame = curCharBorderFrame;
                        } else {
                            frame = altCharBorderFrame;
                            if (playerCharId == i) {
                                splitBorder = true;
                            }
                        }
                    } else {
                        frame = plainBorderFrame;
                    }
                }
                // For the last entry, randomFighterSlot picks a random fighter. While slot 0 is in use
                // with type 9 or more, it is only re-picked when the current pick is unavailable.
                // Otherwise randomPickDelay counts 3, 2, 1, 0, so the pick changes on every third
                // paint.
                if (i >= 7 && selectedIndex == i) {
                    if (highlightActive[0]) {
                        if (highlightTimers[0] >= 9) {
                            int pick = randomFighterSlot;
                            if (isLocked(pick)) {
                                pick = randomInt(7);
                            }
                            randomFighterSlot = pick;
                        }
                    } else {
                        if (randomPickDelay == 0L) {
                            randomFighterSlot = randomInt(7);
                            randomPickDelay = 3L;
                        }
                        randomPickDelay--;
                    }
                    entryFrame = randomEntryFrame;
                }
                // After a purchase the split border is never drawn, and only the selected entry
                // may keep the playerCharId border.
                if (playerPickedRandom) {
                    splitBorder = false;
                    if (i != selectedIndex && frame == curCharBorderFrame) {
                        frame = plainBorderFrame;
                    }
                }
                if (splitBorder) {
                    // right half of the frame is overdrawn with the selection frame
                    sprites[14].drawFrame(g, curCharBorderFrame, x, y, 0);
                    g.setClip(x + (sprites[14].frameWidth(curCharBorderFrame) >> 1), y, sprites[14].frameWidth(curCharBorderFrame), sprites[14].getFrameHeight(curCharBorderFrame));
                    sprites[14].drawFrame(g, altCharBorderFrame, x, y, 0);
                    g.setClip(0, 0, 176, 208);
                } else if (frame >= 0) {
                    sprites[14].drawFrame(g, frame, x, y, 0);
                }
                int palette = 0;
                if (entryLocked && i < 7) {
                    palette = sprites[14].paletteCount - 1;
                }
                sprites[14].paletteIndex = palette;
                sprites[14].drawFrame(g, entryFrame, x, y, 0);
                sprites[14].paletteIndex = 0;
                if (splitBorder) {
                    sprites[14].drawFrame(g, curCharBorderFrame, x, y, 0);
                    g.setClip(x + (sprites[14].frameWidth(curCharBorderFrame) >> 1), y, sprites[14].frameWidth(curCharBorderFrame), sprites[14].getFrameHeight(curCharBorderFrame));
                    sprites[14].drawFrame(g, altCharBorderFrame, x, y, 0);
                    g.setClip(0, 0, 176, 208);
                } else if (frame >= 0) {
                    sprites[14].drawFrame(g, frame, x, y, 0);
                }
            }
        }
    }

    private static void paintInfoPanel(Graphics g) {
        final int BOX_TOP = 22;
        int gap = 2;
        if (selectedIndex >= 0) {
            // Bit 0x800 of the entry flags the armor, and the remaining bits are the armor id used
            // to index itemData.
            boolean hasArmor = (screenMenus[11][selectedIndex + 2] & 0x800) != 0;
            int armorId = screenMenus[11][selectedIndex + 2] & ~0x800;
            int y = 0;
            TextRenderer.setFont(0);
            TextRenderer.setStyle(0);
            settingsArrowY = 20 + (TextRenderer.fontHeight >> 1);
            int w = 176 - (leftArrowX + sprites[10].frameWidth(y) + 3) - (176 - rightArrowX) - 2;
            int TEXT_WIDTH_MAX = 174;
            w = w <= TEXT_WIDTH_MAX ? w : TEXT_WIDTH_MAX;
            int x = 176 - w >> 1;

            int lineCount = TextRenderer.countLines(TextRenderer.getText(itemData[playerCharId][armorId][y]), w);
            int h = (lineCount >= 2 ? lineCount : 2) * (TextRenderer.fontHeight + TextRenderer.lineGap);
            if (hasArmor || !highlightActive[y] || highlightActive[y] && highlightTimers[y] % 4 < 2) {
                TextRenderer.drawTextBox(g, itemData[playerCharId][armorId][y], x, BOX_TOP, w, h, 0, 17);
            }
            y = BOX_TOP + (h + gap);
            TextRenderer.setFont(0);
            String armorDesc = TextRenderer.getString(97) + ": " + TextRenderer.getString(369 + itemData[playerCharId][armorId][3]);
            short[] armorText = TextRenderer.encode(armorDesc);
            lineCount = TextRenderer.countLines(armorText, w = 176 - 2 * sprites[12].frameWidth(0) - gap);
            lineCount = lineCount >= 2 ? lineCount : 2;
            h = lineCount * (TextRenderer.fontHeight + TextRenderer.lineGap);
            int y2 = 208 - h - 2;
            x = 176 - w >> 1;
            TextRenderer.drawText(g, armorText, x, y2, w, h, 0, 17);
            TextRenderer.setFont(0);
            w = y2 - y;
            y += w - lineHeight - bottomBarHeight - gap >> 1;
            String moneyLine = TextRenderer.getString(98) + ": $" + padNumber(totalPoints, 1);
            TextRenderer.drawString(g, moneyLine, 88, y, 17);
            y += lineHeight + gap;
            TextRenderer.setFont(0);
            if (armorId > 0 && !ownedItems[playerCharId][selectedIndex]) {
                armorDesc = TextRenderer.getString(96) + ": " + padNumber(itemData[playerCharId][armorId][1], 1);
                TextRenderer.drawString(g, armorDesc, 88, y, 17);
            }
        }
    }

    /**
     * Paints the info zone
     *
     * @param g Graphics to paint
     */
    private static void paintDetailPanel(Graphics g) {
        if (selectedIndex < 0) {
            return;
        }
        int y = 0;
        int by1;
        int textId = 0;
        int imageSprite = 16 + selectedIndex * 2;
        int imageFrame = 0;
        int imageOffsetY = y;
        if (selectedIndex >= 4) {
            imageSprite = 14;
            if (sprites[imageSprite] == null) {
                loadSprite(imageSprite);
            }
            imageFrame = sprites[imageSprite].frameCount - 4;
            imageOffsetY = -(detailImageHeight >> 1) - (sprites[imageSprite].frameWidth(imageFrame) >> 1);
        } else if (detailImageHeight == 0 && sprites[16] != null) {
            // detailImageHeight is set once, from sprite 16, and then kept until something resets it to
            // 0.
            detailImageHeight = sprites[16].getFrameHeight(0);
        }

        TextRenderer.setFont(0);
        TextRenderer.setStyle(0);

        int textHeight = 0;
        int x;
        int boxWidth;
        int x2 = leftArrowX + sprites[10].frameWidth(0) + 15;
        x = x2;
        boxWidth = 176 - 2 * x2;
        for (int i = 0; i < 4; i++) {
            short[] infoText = TextRenderer.getText(60 + i);
            textHeight = textHeight >= TextRenderer.fontHeight * TextRenderer.countLines(infoText, boxWidth) ? textHeight : TextRenderer.fontHeight * TextRenderer.countLines(infoText, boxWidth);
        }
        by1 = 21 + (208 - sprites[12].getFrameHeight(0) - 21 - (textHeight + detailImageHeight + 10) >> 1) + detailImageHeight;
        int windowY = by1;
        sprites[imageSprite].drawFrame(g, imageFrame, 176 - sprites[imageSprite].frameWidth(imageFrame) >> 1, imageOffsetY + by1, 0);
        optionArrowY = windowY + 10 + (textHeight >> 1) - (lineHeight >> 1);
        textId = 60 + selectedIndex;
        if (selectedIndex >= 4) {
            textId = 84;
        }
        if (!highlightActive[y] || highlightActive[y] && highlightTimers[y] % 4 < 2) {
            TextRenderer.drawTextBox(g, textId, x, windowY + 10, boxWidth, textHeight, 0, 3);
        }
    }

    private static void paintStats(Graphics g) {
        TextRenderer.setFont(0);
        TextRenderer.setStyle(0);
        TextRenderer.drawStringById(g, 321, 10, 40, 20);
        TextRenderer.drawString(g, "" + startPoints, 166, 40, 24);
        TextRenderer.drawStringById(g, 101, 10, 60, 20);
        TextRenderer.drawString(g, "" + winBonus, 166, 60, 24);
        TextRenderer.drawStringById(g, 320, 10, 80, 20);
        TextRenderer.drawString(g, "" + hitBonus, 166, 80, 24);
        TextRenderer.drawStringById(g, 104, 10, 120, 20);
        TextRenderer.drawString(g, "" + totalPoints, 166, 120, 24);
    }

    private static void paintStatsShort(Graphics g) {
        TextRenderer.setFont(0);
        TextRenderer.setStyle(0);
        TextRenderer.drawStringById(g, 321, 10, 40, 20);
        TextRenderer.drawString(g, "" + startPoints, 166, 40, 24);
        TextRenderer.drawStringById(g, 320, 10, 60, 20);
        TextRenderer.drawString(g, "" + hitBonus, 166, 60, 24);
        TextRenderer.drawStringById(g, 104, 10, 100, 20);
        TextRenderer.drawString(g, "" + totalPoints, 166, 100, 24);
    }

    private static void paintCongratulations(Graphics g) {
        TextRenderer.setFont(0);
        TextRenderer.setStyle(0);
        TextRenderer.drawStringById(g, 130, 88, 104, 3);
    }

    /**
     * Each call runs one step so the loading bar can repaint between steps. Order matters: fonts
     * come before the string banks, the sprites array is created in step 8 before step 9 fills
     * slots 6, 8, 10 and 12, and step 5 copies stageDefaults, which must already be filled.
     */
    private static boolean advanceLoadStep() {
        switch (loadPhase) {
            case 0:
                TextRenderer.init();
                TextRenderer.loadFont(0);
                TextRenderer.setFont(0);
                bottomBarHeight = TextRenderer.fontHeight;
                TextRenderer.loadFont(0);
                TextRenderer.setFont(0);
                lineHeight = TextRenderer.fontHeight;
                break;
            case 1:
                TextRenderer.initLanguages();
                TextRenderer.loadLanguageList();
                TextRenderer.setLanguage(TextRenderer.resourceFor(0));
                TextRenderer.loadGroup(0);
                loadControlsHelpText();
                TextRenderer.loadGroup(1);
                runFlags |= 4;
                break;
            case 2:
                initGame();
                cpuDifficulty = 1;
                TextRenderer.initAudio();
                break;
            case 3:
                initSessionAndSpacing();
                break;
            case 4:
                TextRenderer.loadImages();
                break;
            case 5:
                copyStageDefaults();
                viewCamera = new Camera(baseWidth);
                String cheatsValue = null;
                if ((cheatsValue = readAppProperty("Cheats-Enabled")) != null &&
                        cheatsValue != "") {
                    cheatsEnabled = "TRUE".equals(cheatsValue.toUpperCase());
                }
                BattleUnit.speedScale = 1024;
                break;
            case 6:
                loadSettings();
                break;
            case 7:
                break;
            case 8:
                if (sprites == null) {
                    sprites = new Sprite[48];
                }
                break;
            case 9:
                ResourceLoader.open("s", 48, TextRenderer.sharedBuffer);

                byte[] full = ResourceLoader.read(6);
                sprites[6] = new Sprite();
                sprites[6].cached = true;
                sprites[6].paletteIndex = 0;
                sprites[6].load(full, 0);

                byte[] mod = ResourceLoader.read(7);
                sprites[6].loadImage(mod, 0);

                byte[] dash = ResourceLoader.read(8);
                sprites[8] = new Sprite();
                sprites[8].cached = true;
                sprites[8].paletteIndex = 0;
                sprites[8].load(dash, 0);

                byte[] dashMod = ResourceLoader.read(9);
                sprites[8].loadImage(dashMod, 0);
                rowFrameHeight = sprites[8].getFrameHeight(3);

                byte[] pads = ResourceLoader.read(10);
                sprites[10] = new Sprite();
                sprites[10].cached = true;
                sprites[10].paletteIndex = 0;
                sprites[10].load(pads, 0);

                byte[] padsMod = ResourceLoader.read(11);
                sprites[10].loadImage(padsMod, 0);

                byte[] frames = ResourceLoader.read(12);
                sprites[12] = new Sprite();
                sprites[12].cached = true;
                sprites[12].paletteIndex = 0;
                sprites[12].load(frames, 0);

                byte[] framesMod = ResourceLoader.read(13);
                sprites[12].loadImage(framesMod, 0);
                ResourceLoader.close();
                break;
            case 10:
                System.gc();
                break;
            default:
                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                }
                break;
        }
        return advanceProgress();
    }

    private static void startPhase(int state, int count) {
        if (TextRenderer.isPlaying(-1)) {
            TextRenderer.stopSound();
        }
        loadPhase = 0;
        loadPhaseMax = count;
        requestState(state);
    }

    private static boolean advanceProgress() {
        loadPhase++;
        if (loadPhase > loadPhaseMax) {
            return true;
        } else {
            return false;
        }
    }

    private static void paintLoading(Graphics g) {
        paintLoadingBar(g, true);
    }

    private static void paintLoadingBar(Graphics g, boolean loadingText) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x0);
        g.fillRect(0, 0, 176, 208);
        int st = 0;
        int barEnd = 0;
        int squarePitch = 0;
        // No label is shown when gameState is 10. loadingText selects string 48, otherwise 85.
        if (gameState != 10) {
            TextRenderer.setFont(0);
            TextRenderer.setStyle(0);
            st = loadingText ? 48 : 85;
            TextRenderer.drawStringById(g, st, (176 >> 1), 204, 33); // anchor hcenter bottom
        }
        st = 2;
        // loadPhaseMax must be nonzero here. startPhase sets it before any loading state is
        // painted. With loadPhase 5 of 10, barEnd is 87 and squares are drawn at x 2, 8, ..., 86:
        // fifteen 4x4 squares on a 6 px pitch.
        barEnd = 174 * loadPhase / loadPhaseMax;
        squarePitch = 6;
        g.setColor(0xFFFFFF);
        while (st <= barEnd) {
            g.fillRect(st, 204, squarePitch - 2, squarePitch - 2);
            st = st + squarePitch;
        }
    }

    /**
     * Rows are released before their outer arrays. This assumes stageParams has 4 rows, ownedItems 7
     * and itemData 7 with at least 2 entries each, and throws if they are already null.
     */
    private static void clearData() {
        sprites = null;
        for (int i = 0; i < 4; i++) {
            stageParams[i] = null;
        }
        stageParams = null;
        for (int i = 0; i < 7; i++) {
            ownedItems[i] = null;
        }
        ownedItems = null;
        paletteUnlocks = null;
        totalPoints = 0;

        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 2; j++) {
                itemData[i][j] = null;
            }
            itemData[i] = null;
        }
        itemData = null;
        rowPieceX = null;
        rowWidths = null;
        rowPieceCount = null;
        rowSlideInStep = null;
        rowSlideOutStep = null;

        commandRows = null;
        opponentActionRows = null;
        ladderOpponents = null;
        ladderStages = null;

        messageTimes = null;
        messageIds = null;
        messageFonts = null;

        messageStyles = null;
        messages = null;
        messageX = null;
        messageY = null;

        itemLabels = null;
        mirrorGlyphTexts = null;
        highlightTimers = null;
        highlightActive = null;

        combatTuning = null;
        slotCharIds = null;
        controlsHelpText = null;
    }

    /**
     * This copies the values of stageDefaults into a fresh 4x17 table, so later changes to stageParams
     * leave stageDefaults as it was. stageDefaults needs at least 4 rows of 17.
     */
    private static void copyStageDefaults() {
        stageParams = new int[4][];
        for (int i = 0; i < 4; i++) {
            stageParams[i] = new int[17];
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 17; j++) {
                stageParams[i][j] = stageDefaults[i][j];
            }
        }
    }

    private static boolean runCleanupStep() {
        switch (loadPhase) {
            case 1:
                releaseBuffers();
                break;
            case 2:
                unloadLevel();
                break;
            case 3:
                releaseLightning();
                break;
            case 4:
                zoneFlags = null;
                releaseHud();
                break;
            case 5:
                for (int i = 0; i < zoneCount; i++) {
                    zoneRects[i] = null;
                }
                zoneRects = null;
                zoneCount = 0;
                opponentMovePick = 0;
                playerMovePick = 0;
                opponentMoveRow = 0;
                playerMoveRow = 0;
                pauseMenuOpen = false;
                for (int i = 0; i < 2; i++) {
                    actors[i].dispose();
                    actors[i] = null;
                }
                actors = null;
                arenaBounds = null;
                stageBounds = null;
                clearPracticeMoves();
                System.gc();
                break;
            case 6:
                ResourceLoader.open("s", 48, TextRenderer.sharedBuffer);
                break;
            case 7:
                if (sprites[8] == null) {
                    loadSprite(8);
                }
                break;
            case 8:
                if (sprites[6] == null) {
                    loadSprite(6);
                }
                break;
            case 9:
                ResourceLoader.close();
                break;
            default:
                break;
        }
        return advanceProgress();
    }

    private static void paintPleaseWait(Graphics g) {
        paintLoadingBar(g, false);
    }

    private static void resetRoundEvents() {
        perfectCalled = false;
        winCalled = false;
        winCallPending = false;
        unusedCallPending = false;
        unusedCalled = false;
        roundCallMade = false;
        resultCallMade = false;
        timeUpCallPending = false;
        timeUpCalled = false;
    }

    private static void resetFighter(int i) {
        actors[i].setFlag(65536);
        actors[i].recoveryLength = 0;
    }

    private static void resetFighters() {
        resetFighter(0);
        resetFighter(1);
    }

    private static void startRound() {
        if (gameMode == 3) {
            clearKeyState();
            opponentMovePick = 0;
            playerMovePick = 0;
            resetFighters();
            playerMoveRow = commandRows[playerMovePick];
            opponentMoveRow = opponentActionRows[opponentMovePick];
        }
        resetHudState();
        firstHitter = -1;
        finishStep = 2;
        finisherActive = false;
        roundWinner = -1;
        resetRoundEvents();
        stageBounds.set(0, stageHeight, stageWidth, 0);
        actors[0].faceOpponent(true);
        actors[0].setState(0);
        actors[0].setFlag(1);
        actors[0].clearQueue();
        for (int i = 1; i < 2; i++) {
            actors[1].faceOpponent(true);
            actors[1].setState(0);
            actors[1].clearFlag(128);
            actors[1].clearFlag(1);
            actors[1].clearQueue();
        }
        positionFighters();
        if (!isLoadComplete()) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            actors[i].applyMatchupBonus();
            actors[i].health = 240;
            actors[i].retreating = false;
            actors[i].setGuardMeter(actors[i].stat(3) == 5 ? 100 : 75);
            actors[i].damageDealt = 0;
            actors[i].setFlag(2);
            actors[i].repeatPenalty = 0;
            actors[i].phase = 0;
        }
        camX = actors[0].posX + (actors[1].posX - actors[0].posX >> 1);
        camY = actors[0].posY + (actors[1].posY - actors[0].posY >> 1);
        setTarget(camX, camY);
        updateCamera();
        setFighterBounds();
        for (int i = 0; i < 2; i++) {
            actors[i].updateBoxes();
            actors[i].resetBounds();
            actors[i].level = 1;
            actors[i].targetLevel = actors[i].level;
        }
        for (int i = 0; i < 3; i++) {
            messageIds[i] = -1;
            messages[i] = "";
        }
        markClockTime();
        setSubModeState(1);
        lastUpdateTick = tick;
        setRoundPhase(2);
        actors[0].stalled = false;
        actors[0].spamCount = 0;
    }

    private static boolean runRoundStep(int stageId) {
        switch (loadPhase) {
            case 0:
                TextRenderer.selectTrack(1);
                TextRenderer.setLooping(true);
                clearCurrentSprite();
                resetHudState();
                firstHitter = -1;
                roundStage = stageId;
                finishStep = 2;
                finisherActive = false;
                roundWinner = -1;
                resetRoundEvents();
                sprites[8] = null;
                clearSpriteSlots();
                if (gameMode == 2) {
                    opponentCharId = slotCharIds[pickUnusedOpponent()];
                    opponentCostume = pickRandomPalette(false);
                } else if (gameMode == 1) {
                    opponentCharId = slotCharIds[ladderOpponents[currentLevel]];
                    if (leftRoundsWon == 0 && rightRoundsWon == 0
                            && !retryingMatch) {
                        opponentCostume = pickRandomPalette(false);
                    }
                }
                retryingMatch = false;
                arenaBounds = new Rect();
                stageBounds = new Rect();
                allocateBuffers();
                break;
            case 1:
                loadLevel(stageParams[roundStage][1]);
                break;
            case 2:
                initLightning();
                break;
            case 3:
                if (baseWidth == 0) {
                    setDefaultSize();
                }
                Camera.width = baseWidth;
                Sprite layer = sprites[stageSpriteSlot];
                stageGeometryFrame = sprites[stageSpriteSlot].frameId(stageLayerCount - 1, 0);
                stageWidth = sprites[stageSpriteSlot].frameWidth(stageGeometryFrame) << 10;
                stageHeight = sprites[stageSpriteSlot].getFrameHeight(stageGeometryFrame) << 10;
                zoneCount = layer.boxCounts[stageGeometryFrame];
                zoneFlags = new int[zoneCount];
                zoneRects = new Rect[zoneCount];
                for (int i = 0; i < zoneCount; i++) {
                    zoneRects[i] = new Rect();
                }
                // rectangle coordinates in 22.10 fixed point, y axis flipped
                for (int i = 0; i < zoneCount; i++) {
                    zoneFlags[i] = layer.boxTypes[stageGeometryFrame][i];
                    // Stage pixels become 22.10 fixed point with y measured from the stage bottom.
                    // With a 200 px tall stage (stageHeight 204800), a rect at y 20 and height
                    // 10 gets top 204800 - 20480 = 184320 and bottom 184320 - 10240 = 174080.
                    zoneRects[i].left = layer.boxX[stageGeometryFrame][i] << 10;
                    zoneRects[i].top = stageHeight - (layer.boxY[stageGeometryFrame][i] << 10);
                    zoneRects[i].right = zoneRects[i].left + (layer.boxWidths[stageGeometryFrame][i] << 10);
                    zoneRects[i].bottom = zoneRects[i].top - (layer.boxHeights[stageGeometryFrame][i] << 10);
                }
                stageBounds.set(0, stageHeight, stageWidth, 0);
                scanStageRects();
                break;
            case 4:
                actors = new BattleUnit[2];
                actors[0] = new BattleUnit(playerCharId, true, playerCostume, 0);
                if (gameMode == 2) {
                    // In gameMode 2 the player starts with carriedHealth + 48 hit points, capped at 240.
                    // For example, carriedHealth 200 gives 248, which becomes 240.
                    actors[0].health = carriedHealth + 48;
                    if (actors[0].health > 240) {
                        actors[0].health = 240;
                    }
                }
                break;
            case 5:
                for (int i = 1; i < 2; i++) {
                    actors[1] = new BattleUnit(opponentCharId, false, opponentCostume, 1);
                }
                positionFighters();
                for (int i = 0; i < 2; i++) {
                    actors[i].applyMatchupBonus();
                }
                break;
            case 6:
                setDefaultSize();
                Camera.width = baseWidth;
                setRoundPhase(roundPhase);
                camX = actors[0].posX + (actors[1].posX - actors[0].posX >> 1);
                camY = actors[0].posY + (actors[1].posY - actors[0].posY >> 1);
                setTarget(camX, camY);
                if (!canContinue()) {
                    return false;
                }
                updateCamera();
                setFighterBounds();
                break;
            case 7:
                for (int i = 0; i < 2; i++) {
                    actors[i].updateBoxes();
                    actors[i].resetBounds();
                }
                break;
            case 8:
                loadHud();
                break;
            case 9:
                buildPracticeMoves(false);
                buildPracticeMoves(true);
                collectAllPracticeRows();
                break;
            case 10:
                for (int i = 0; i < 2; i++) {
                    actors[i].meterRegenTicks = 0;
                }
                if (gameMode != 3) {
                    timeLeftMs = 100000L;
                }
                markClockTime();
                roundsStarted++;
                setSubModeState(1);
                lastUpdateTick = tick;
                clearSoundQueue();
                if (TextRenderer.soundOn) {
                    if (gameMode == 1) {
                        // The value pushed is -1 when the stage counts as clear, otherwise
                        // roundsPlayed - 1.
                        int next = isFinalRound(roundsPlayed) ? -1 : (-1 + roundsPlayed);
                        queueSound(-1);
                        queueSound(next);
                    }
                    queueSound(-1);
                }
                break;
            default:
                break;
        }
        System.gc();
        return advanceProgress();
    }

	private static void paintLoadingView(Graphics p) {
		GameCanvas.paintLoading(p);
	}

	private static void clearSpriteSlots() {
		sprites[8] = null;
		sprites[14] = null;
	}

	private static boolean scanStageRects() {
		floorY = 0;
		boolean found = false;
		for (int idx = 0; idx < zoneCount; ++idx) {
			if ((zoneFlags[idx] & 8) != 0) {
				floorY = zoneRects[idx].top;
				found = true;
			}
			if ((zoneFlags[idx] & 32) != 0) {
				stageParams[roundStage][4] = zoneRects[idx].top;
			}
		}
		return found;
	}

	/**
	 * Uses the first layer with bit 8. Without one, arenaBounds keeps its old bounds.
	 */
	private static void setFighterBounds() {
		for (int idx = 0; idx < zoneCount; ++idx) {
			if ((zoneFlags[idx] & 8) != 0) {
				arenaBounds.set(zoneRects[idx].left, stageHeight, zoneRects[idx].right, zoneRects[idx].top);
				return;
			}
		}
	}

	private static void runSubModeStep() {
		switch (subMode) {
		case 1:
			GameCanvas.updateFight();
			break;
		case 2:
			GameCanvas.updateFinisher();
			break;
		case 3:
			GameCanvas.updateRoundEnd();
		}
		if (!pauseMenuOpen) {
			Banner.update();
		}
	}

	private static void paintSubMode(Graphics p) {
		switch (subMode) {
		case 1:
			GameCanvas.paintActors(p);
			break;
		case 2:
			GameCanvas.paintFinisher(p);
			return;
		case 3:
			GameCanvas.paintRoundEnd(p);
		}
		GameCanvas.paintRoundInfo(p);
		Banner.paint(p);
	}

	static void markClockTime() {
		clockMarkTime = System.currentTimeMillis();
	}

	private static void setRoundPhase(int newPhase) {
		roundPhase = newPhase;
		if (roundPhase != 2) {
			return;
		}
		Banner.reset();
		String text = null;
		int id = -1;
		int y = -1;
		int timer = 30;
		switch (gameMode) {
		case 1:
			y = baseHeight * 341 >> 10;
			// vertical position as a 1/1024 fraction of the screen height
			y = ((y + lineHeight) << 10) / baseHeight;
			if (GameCanvas.isFinalRound(roundsPlayed)) {
				text = TextRenderer.decodeText(TextRenderer.getText(136));
			} else {
				text = new StringBuffer().append(TextRenderer.decodeText(TextRenderer.getText(135))).append(" ")
						.append(roundsPlayed + 1).toString();
			}
			id = 137;
			break;
		case 2:
			text = TextRenderer.decodeText(TextRenderer.getText(140));
			text = new StringBuffer().append(text).append(" ").append(survivalWins + 1).toString();
			y = 341;
			id = 139;
			break;
		case 3:
			y = 341;
			Banner.showLines(138, 139, y, 4, timer);
			return;
		default:
			return;
		}
		Banner.showLine(text, id, y, 4, timer);
	}

	/**
	 * Runs one frame of active play. The round ends when a unit can no longer act, or when the
	 * clock runs out outside gameMode 3.
	 */
	private static void updateFight() {
		int delta = tick - lastUpdateTick;
		lastUpdateTick = tick;
		long pending = delta + tickRemainder;
		// keep only the remainder below a step of four ticks
		tickRemainder = pending - 4L * (pending / 4L);
		setFighterBounds();
		for (int idx = 0; idx < 2; ++idx) {
			GameCanvas.actors[idx].faceOpponent(false);
		}
		for (int idx = 0; idx < 2; ++idx) {
			GameCanvas.actors[idx].tickRepetition();
		}
		for (int idx = 0; idx < 2; ++idx) {
			if (GameCanvas.knockoutPending) {
				GameCanvas.actors[idx].clearQueue();
			}
			GameCanvas.actors[idx].update();
		}
		GameCanvas.updatePhysics();
		boolean roundOver = false;
		knockoutPending = false;
		for (int idx = 0; idx < 2; ++idx) {
			GameCanvas.actors[idx].clampHealth();
			knockoutPending |= GameCanvas.actors[idx].hasFlag(4);
			if (!GameCanvas.actors[idx].isActive() && subMode != 3) {
				roundOver = true;
			}
		}
		if (gameMode != 3) {
			if (timeLeftMs <= 0L && !roundOver) {
				roundOver = true;
				// A timeout marks timeUpCallPending, so updateMessages queues its event once.
				timeUpCallPending = true;
				timeUpCalled = false;
			} else {
				if (!roundOver) {
					timeLeftMs -= System.currentTimeMillis() - clockMarkTime;
				}
				GameCanvas.markClockTime();
			}
		}
		if (roundOver) {
			GameCanvas.updateRoundWinner();
		}
		if (roundOver && !knockoutPending) {
			GameCanvas.updateRoundWinner();
			if (roundWinner != -1) {
				for (int idx = 0; idx < 2; ++idx) {
					if (!GameCanvas.actors[idx].hasFlag(8)) {
						GameCanvas.actors[idx].snapToGround();
					}
					if (roundWinner == idx) {
						continue;
					}
					if (GameCanvas.actors[idx].isActive()) {
						GameCanvas.actors[idx].snapToGround();
						GameCanvas.actors[idx].setState(27);
						continue;
					}
					if (finisherActive || GameCanvas.actors[idx].action == 19) {
						continue;
					}
					GameCanvas.actors[idx].setState(18);
				}
			}
			// Counts round wins. rightRoundsWon is for unit 1 and leftRoundsWon for unit 0. A draw
			// (roundWinner -1) gives both a point.
			if (gameMode == 1) {
				if (roundWinner == 1 || roundWinner == -1) {
					++rightRoundsWon;
				}
				if (roundWinner == 0 || roundWinner == -1) {
					++leftRoundsWon;
					if (getMatchWinner() == 0) {
						winBonus += 100;
						totalPoints += 100;
						matchWinPoints += 100;
						GameCanvas.saveSettings();
					}
				}
			}
			GameCanvas.setSubModeState(finisherActive ? 2 : 3);
			GameCanvas.updateMessages();
			if (!isSoundQueueEmpty() && isQueuedSoundDue() && !TextRenderer.isPlaying(-3)) {
				int popped = dequeueSound();
				if (popped != -1) {
					TextRenderer.playSound(popped, 1);
				}
			}
			GameCanvas.advanceAchievement(9);
			GameCanvas.markStageCleared();
			fadeStep = -1;
		}
		GameCanvas.updateCameraTarget();
		GameCanvas.updateCamera();
		GameCanvas.separateActors();
		GameCanvas.clampToStage();
		GameCanvas.updateSprites();
		GameCanvas.updateEffects();
		GameCanvas.updateHud();
	}

	private static void separateActors() {
		BattleUnit other;
		BattleUnit actor = GameCanvas.actors[actors[0].hasFlag(1) ? 0 : 1];
		boolean nonePhysicsDriven = true;
		other = actor.opponent();
		for (int idx = 0; idx < 2; ++idx) {
			if (!GameCanvas.actors[idx].hasFlag(16)) {
				continue;
			}
			nonePhysicsDriven = false;
			break;
		}
		if (nonePhysicsDriven) {
			return;
		}
		// overlap = |dx| in whole units, plus half of each bodyWidth, minus viewWidth. For
		// example, dx 10, cooldowns 8 and 6, viewWidth 20 gives 10+4+3-20 = -3, so there is no
		// push.
		int overlap = (other.posX - actor.posX >> 10) > 0 ? (other.posX - actor.posX >> 10)
				: -(other.posX - actor.posX >> 10);
		overlap += (other.bodyWidth >> 1) + (actor.bodyWidth >> 1);
		overlap += 0;
		overlap -= viewWidth;
		if (overlap <= 0) {
			return;
		}
		int px = (overlap >> 1 << 10) + ((overlap & 1) << 10);
		for (int a = 0; a < 2; ++a) {
			BattleUnit ba = GameCanvas.actors[a];
			int amt = ba.hasFlag(1) ? px : -px;
			for (int b = a + 1; b < 2; ++b) {
				BattleUnit bb = GameCanvas.actors[b];
				int bamt = bb.hasFlag(1) ? px : -px;
				if (!BattleUnit.isInFloorZone(ba.posX + amt, ba.posY) && ba.fitsInBounds(ba.posX + amt, ba.posY)) {
					if (BattleUnit.isInFloorZone(bb.posX + bamt, bb.posY) || !bb.fitsInBounds(bb.posX + bamt, bb.posY)) {
						// the second unit is blocked, so the first one takes the whole push
						amt <<= 1;
						if (!BattleUnit.isInFloorZone(ba.posX + amt, ba.posY) && ba.fitsInBounds(ba.posX + amt, ba.posY)) {
							ba.prevX = ba.posX;
							ba.posX += amt;
							bb.prevX = bb.posX;
						}
						continue;
					}
					ba.prevX = ba.posX;
					ba.posX += amt;
				} else {
					// the first unit is blocked, so the second one takes the whole push
					bamt <<= 1;
					if (BattleUnit.isInFloorZone(bb.posX + bamt, bb.posY) || !bb.fitsInBounds(bb.posX + bamt, bb.posY)) {
						bb.fitsInBounds(bb.posX + bamt, bb.posY);
						continue;
					}
					ba.prevX = ba.posX;
				}
				bb.prevX = bb.posX;
				bb.posX += bamt;
			}
		}
	}

	private static void paintActors(Graphics p) {
		GameCanvas.paintScene(p);
		int lvl = -1;
		boolean same = true;
		for (int idx = 1; idx >= 0; --idx) {
			if (lvl == -1) {
				lvl = GameCanvas.actors[idx].level;
				continue;
			}
			if (lvl == GameCanvas.actors[0].level) {
				continue;
			}
			same = false;
		}
		if (same) {
			if (GameCanvas.actors[0].isAttacking()) {
				for (int idx = 0; idx < 2; ++idx) {
					GameCanvas.actors[idx].paint(p, 0);
				}
			} else {
				for (int idx = 1; idx >= 0; --idx) {
					GameCanvas.actors[idx].paint(p, 0);
				}
			}
		} else {
			for (lvl = 0; lvl < 3; ++lvl) {
				for (int idx = 0; idx < 2; ++idx) {
					if (GameCanvas.actors[idx].level != lvl) {
						continue;
					}
					GameCanvas.actors[idx].paint(p, 0);
				}
			}
		}
		GameCanvas.drawLightning(p);
		GameCanvas.drawHud(p);
		GameCanvas.buildSpriteClips();
	}

	/**
	 * Runs the finishing sequence as a state machine in finishStep: 0 waits for the winner's
	 * animation, 1 waits for the effect to end, 2 waits for the camera.
	 */
	private static void updateFinisher() {
		BattleUnit other;
		GameCanvas.updateEffects();
		for (int idx = 0; idx < 2; ++idx) {
			GameCanvas.actors[idx].clearFlag(2);
			GameCanvas.actors[idx].update();
		}
		// roundWinner must be 0 or 1 here. A draw value of -1 would index out of bounds.
		BattleUnit actor = GameCanvas.actors[roundWinner];
		other = actor.opponent();
		switch (finishStep) {
		case 0: {
			if (!actor.animDone) {
				break;
			}
			GameCanvas.startLightning();
			finishStep = 1;
			stateStartTime = System.currentTimeMillis();
			return;
		}
		case 1: {
			if (lightningActive) {
				break;
			}
			finishStep = 2;
			stateStartTime = System.currentTimeMillis();
			GameCanvas.setSubModeState(3);
			other.setState((other.stance() & 48) == 0 ? 61 : 19);
			break;
		}
		case 2: {
			if (!isCameraMoving()) {
				if (fadeStep >= 10) {
					fadeStep = -1;
					other.posX = actor.hasFlag(1) ? actor.posX + (baseWidth >> 2 << 10)
							: actor.posX - (baseWidth >> 2 << 10);
					finishStep = 0;
				} else {
					++fadeStep;
				}
			}
			GameCanvas.updateCamera();
			return;
		}
		}
	}

	/**
	 * Each pending and called pair makes an event get queued only once per round. roundCallMade lets only one of the
	 * first four fire.
	 */
	private static void updateMessages() {
		if (!roundCallMade) {
			if (timeUpCallPending && !timeUpCalled) {
				queueSound(-1);
				timeUpCallPending = false;
				timeUpCalled = true;
				roundCallMade = true;
			} else if (unusedCallPending && !unusedCalled) {
				queueSound(-1);
				unusedCalled = true;
				unusedCallPending = false;
				roundCallMade = true;
			} else if (GameCanvas.isPerfectRound() && !perfectCalled && gameMode != 3) {
				queueSound(-1);
				perfectCalled = true;
				roundCallMade = true;
			} else if (winCallPending && !winCalled) {
				queueSound(-1);
				winCalled = true;
				winCallPending = false;
				roundCallMade = true;
			}
		}
		if (!resultCallMade) {
			if (gameMode == 1) {
				if (roundWinner == -1) {
					queueSound(-1);
					resultCallMade = true;
				}
				switch (getMatchWinner()) {
				case 0: {
					queueSound(-1);
					resultCallMade = true;
					break;
				}
				case 1: {
					queueSound(-1);
					resultCallMade = true;
					break;
				}
				}
			} else if (gameMode == 3) {
				resultCallMade = true;
			} else if (!finisherActive) {
				switch (roundWinner) {
				case -1: {
					queueSound(-1);
					break;
				}
				case 1: {
					queueSound(-1);
					break;
				}
				case 0: {
					queueSound(-1);
					break;
				}
				}
				resultCallMade = true;
			}
			if (roundWinner == 0) {
			}
			TextRenderer.stopSound();
			resultCallMade = true;
			queueSound(-1);
		}
	}

	private static void updateRoundEnd() {
		GameCanvas.updateMessages();
		if (!isSoundQueueEmpty() && isQueuedSoundDue() && !TextRenderer.isPlaying(-3)) {
			int evtId = dequeueSound();
			if (evtId != -1) {
				TextRenderer.playSound(evtId, 1);
			}
		}
		int x;
		int y;
		BattleUnit me = GameCanvas.actors[0];
		BattleUnit other = GameCanvas.actors[1];
		BattleUnit leader = null;
		BattleUnit rival = null;
		if (me.isActive() ^ other.isActive()) {
			// only one unit is still standing: follow it
			leader = GameCanvas.actors[roundWinner];
			rival = leader.opponent();
			x = leader.posX;
			y = leader.posY;
		} else {
			x = me.posX + (other.posX - me.posX >> 1);
			y = me.posY + (other.posY - me.posY >> 1);
		}
		GameCanvas.setTarget(x, y);
		for (int idx = 0; idx < 2; ++idx) {
			GameCanvas.actors[idx].clearFlag(2);
			GameCanvas.actors[idx].updateIdle();
		}
		GameCanvas.updatePhysics();
		GameCanvas.updateCamera();
		GameCanvas.updateSprites();
		GameCanvas.updateEffects();
		GameCanvas.updateHud();
		if (leader == null || rival == null) {
			leader = GameCanvas.actors[roundWinner == -1 ? 1 : roundWinner];
		}
		switch (finishStep) {
		case 0: {
			if (!leader.animDone) {
				break;
			}
			GameCanvas.startLightning();
			finishStep = 1;
			stateStartTime = System.currentTimeMillis();
			return;
		}
		case 1: {
			if (lightningActive) {
				break;
			}
			finishStep = 2;
			stateStartTime = System.currentTimeMillis();
			return;
		}
		case 2: {
			if (!leader.animDone || leader.action != 26 && roundWinner != -1
					|| System.currentTimeMillis() - stateStartTime <= 4000L || !Banner.isIdle() || TextRenderer.isPlaying(-3)) {
				break;
			}
			switch (gameMode) {
			case 2: {
				GameCanvas.carriedHealth = GameCanvas.actors[0].health;
				break;
			}
			case 3: {
				GameCanvas.startRound();
				return;
			}
			}
			if (!TextRenderer.isPlaying(-1)) {
				GameCanvas.startPhase(61, 10);
			}
		}
		}
	}

	/**
	 * Keeps one bit per stageIndex and saves only the first time the bit is set. Stages above 7
	 * fall outside the byte cast and are lost.
	 */
	private static void markStageCleared() {
		if ((stageClearBits & 1 << stageIndex) == 0) {
			stageClearBits = (byte) (stageClearBits | 1 << stageIndex);
			advanceAchievement(10);
			GameCanvas.saveSettings();
		}
	}

	private static boolean isPerfectRound() {
		boolean won = false;
		if (roundWinner != -1) {
			if (gameMode == 2) {
				if (actors[roundWinner].health == 240 || actors[roundWinner].health == carriedHealth + 48) {
					won = true;
				}
			} else if (actors[roundWinner].health == 240) {
				won = true;
			}
		}
		return won;
	}

	private static void paintRoundEnd(Graphics p) {
		GameCanvas.paintActors(p);
		p.setClip(0, 0, 176, 208);
		TextRenderer.setFont(0);
		TextRenderer.setStyle(0);
		if (fadeStep == -1 || fadeStep > 10) {
			return;
		}
		// fade the screen out, drawing the leading unit above the shade
		int aa = fadeStep * 255 / 10 & 0xFF;
		fillPatternArea(p, 0, 0, baseWidth, baseHeight, aa << 24);
		if (roundWinner != -1) {
			actors[roundWinner].paint(p, 0);
		}
	}

	private static void paintFinisher(Graphics p) {
		switch (finishStep) {
		case 0:
			return;
		case 1:
			GameCanvas.drawLightning(p);
			return;
		}
		GameCanvas.paintActors(p);
		p.setClip(0, 0, 176, 208);
	}

	static int getFloorY() {
		return floorY;
	}

	/**
	 * Switching state restarts stateStartTime and stateFrames. State 3 queues up to three banner lines.
	 */
	private static void setSubModeState(int newSubMode) {
		subMode = newSubMode;
		stateStartTime = System.currentTimeMillis();
		stateFrames = 0L;
		int l1 = -1;
		int l2 = -1;
		int l3 = -1;
		int l4 = -1;
		int l5 = -1;
		switch (subMode) {
		case 3: {
			switch (roundWinner) {
			case 0:
			case 1: {
				if (finisherActive) {
					l2 = 150;
					l3 = 151;
				} else if (GameCanvas.isPerfectRound()) {
					l2 = 143;
				} else {
					l2 = 142;
					winCallPending = true;
				}
				switch (gameMode) {
				case 0: {
					l4 = 140;
					l5 = roundWinner == 1 ? 146 : 141;
					break;
				}
				case 2: {
					if (roundWinner == 0) {
						l4 = 147;
						break;
					}
					l4 = 148;
					break;
				}
				case 1: {
					if (GameCanvas.getMatchWinner() == 0) {
						l4 = 147;
						break;
					}
					if (GameCanvas.getMatchWinner() != 1)
						break;
					l4 = 148;
					break;
				}
				}
				break;
			}
			case -1: {
				if (timeLeftMs <= 0L) {
					l1 = 327;
				}
				GameCanvas.advanceAchievement(14);
				l2 = 149;
				if (gameMode == 1) {
					if (GameCanvas.getMatchWinner() == 0) {
						l4 = 147;
						break;
					}
					if (GameCanvas.getMatchWinner() != 1)
						break;
					l4 = 148;
				}
			}
			}
			Banner.showLines(l1, -1, 341, 4, 30);
			Banner.showLines(l2, l3, 341, 4, 30);
			Banner.showLines(l4, l5, 341, 4, 30);
		}
		}
		// The losing unit that can still act is reset and set to action 27. The winner only
		// changes action, to 26, when finisherActive is set.
		if (subMode == 3 && finishStep == 2) {
			for (int idx = 0; idx < 2; ++idx) {
				if (idx == roundWinner) {
					if (!finisherActive)
						continue;
					actors[idx].setState(26);
					continue;
				}
				if (!actors[idx].isActive()) {
					continue;
				}
				actors[idx].snapToGround();
				actors[idx].setState(27);
			}
		}
	}

	/**
	 * Raises the counter for achievementId toward getAchievementGoal. It is skipped until cpuDifficulty reaches
	 * that timer's threshold, and skipped in gameMode 3. Reaching the limit shows its name.
	 */
	static void advanceAchievement(int achievementId) {
		if (cpuDifficulty < achievementMinDifficulty[achievementId]) {
			return;
		}
		int limit = getAchievementGoal(achievementId);
		boolean triggered = false;
		// Here the counter is a high mark of survivalWins+1, not a step count.
		if (achievementId == 15 && gameMode == 2) {
			if (achievementCounts[achievementId] < survivalWins + 1) {
				achievementCounts[achievementId] = survivalWins + 1;
				triggered = true;
			}
		} else if (achievementCounts[achievementId] < limit && gameMode != 3) {
			++achievementCounts[achievementId];
			triggered = true;
			if (achievementCounts[achievementId] == limit) {
				String achievementName = TextRenderer.decodeText(TextRenderer.getText(getAchievementTitleId(achievementId)));
				String unlockText = TextRenderer.decodeText(TextRenderer.getText(107));
				unlockText = new StringBuffer().append(unlockText).append(" : ").append(achievementName).toString();
				showText(unlockText, 0);
			} else {
				switch (achievementId) {
				case 7:
				case 8: {
					if (System.currentTimeMillis() - recordTime < 10000L) {
						triggered = false;
					}
					break;
				}
				}
			}
		}
		if (triggered) {
			GameCanvas.saveSettings();
			recordTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns 0 or 1 for the match winner, or -1 while undecided. For example, 2-1 gives 0 and 1-2
	 * gives 1. When roundsPlayed is 2, the higher count wins and a tie goes to 1. When both counts
	 * are 2, the result is also 1.
	 */
	private static int getMatchWinner() {
		if (leftRoundsWon >= 2 && leftRoundsWon > rightRoundsWon) {
			return 0;
		}
		if (rightRoundsWon >= 2) {
			return 1;
		}
		if (GameCanvas.isFinalRound(roundsPlayed)) {
			if (leftRoundsWon > rightRoundsWon) {
				return 0;
			}
			return 1;
		}
		return -1;
	}

	private static boolean isFinalRound(int roundIndex) {
		if (roundIndex == 2) {
			return true;
		}
		return false;
	}

	private static void resetRound(boolean retry) {
		introFrames = 0;
		GameCanvas.setRoundPhase(2);
		retryingMatch = retry;
		if (gameMode == 1) {
			roundsPlayed = 0;
			leftRoundsWon = 0;
			rightRoundsWon = 0;
			if (!retry) {
				currentLevel = 0;
				for (int idx = 0; idx < 6; ++idx) {
					ladderOpponents[idx] = pickUnusedOpponent();
					ladderStages[idx] = pickUnusedStage();
				}
			} else {
				--currentLevel;
			}
		}
		GameCanvas.clearSoundQueue();
	}

	private static void paintRoundInfo(Graphics p) {
		if (roundPhase != 2) {
			return;
		}
		TextRenderer.setFont(0);
		TextRenderer.setStyle(0);
		switch (gameMode) {
		case 1: {
			String string = null;
			int y = baseHeight * 341 >> 10;
			string = new StringBuffer().append(TextRenderer.decodeText(TextRenderer.getText(87 + playerCharId))).append(" ")
					.append(TextRenderer.decodeText(TextRenderer.getText(131))).append(" ")
					.append(TextRenderer.decodeText(TextRenderer.getText(87 + ladderOpponents[currentLevel]))).toString();
			TextRenderer.drawString(p, string, baseWidth * 512 >> 10, y, 17);
		}
		}
	}

	/**
	 * The unit with more health wins. Equal health gives -1, which the callers treat as a
	 * draw.
	 */
	private static void updateRoundWinner() {
		roundWinner = actors[0].health == actors[1].health ? -1
				: actors[0].health > actors[1].health ? 0 : 1;
	}

	/**
	 * introFrames counts frames, and it stops while pauseMenuOpen is set. Outside gameMode
	 * 1, queued sounds wait until frame 31. After frame 38, with the queue empty and nothing
	 * playing, the state moves to 4.
	 */
	private static void updateRoundIntro() {
		switch (roundPhase) {
		case 2: {
			if (!isSoundQueueEmpty() && isQueuedSoundDue() && !TextRenderer.isPlaying(-3)
					&& (gameMode == 1 || introFrames > 30)) {
				int evtId = dequeueSound();
				if (evtId != -1) {
					TextRenderer.playSound(evtId, 1);
				}
			}
			if (!pauseMenuOpen) {
				++introFrames;
			}
			if (introFrames > 38 && isSoundQueueEmpty() && !TextRenderer.isPlaying(-3)) {
				introFrames = 0;
				GameCanvas.setRoundPhase(4);
				dirtyFlags = -1;
				layerDirtyFlags = -1;
			}
		}
		}
	}

	private static void updateCameraTarget() {
		boolean nonePhysicsDriven = true;
		BattleUnit me = actors[0];
		BattleUnit other = actors[1];
		int minLeft = 1023998976;
		int maxRight = 0;
		Rect bottomRect = null;
		for (int j = 0; j < 2; ++j) {
			BattleUnit a = actors[j];
			if (a.hasFlag(16)) {
				nonePhysicsDriven = false;
			}
			int bodyFrame = a.anim.frameId(a.animIndex, a.frameIndex);
			int bodyBoxCount = a.anim.boxCounts[bodyFrame];
			for (int u = 0; u < bodyBoxCount; ++u) {
				if (a.anim.boxTypes[bodyFrame][u] != 8) {
					continue;
				}
				if (a.hasFlag(128)) {
					bottomRect = a.boxes[u];
				}
				minLeft = minLeft <= a.boxes[u].left ? minLeft : a.boxes[u].left;
				maxRight = maxRight >= a.boxes[u].right ? maxRight : a.boxes[u].right;
				break;
			}
		}
		int boxSpan = maxRight - minLeft >> 10;
		camMaxStep = 6144;
		int x = 0;
		int y = 0;
		if (me.isActive() && other.isActive()) {
			if ((boxSpan - viewWidth > 0) && nonePhysicsDriven) {
				x = bottomRect.left;
			} else {
				x = me.posX + (other.posX - me.posX >> 1);
			}
			y = me.posY + (other.posY - me.posY >> 1);
			int pad = viewWidth << 10;
			if (minLeft < camX || camX + pad < maxRight) {
				camMaxStep = 6144;
			}
		} else {
			BattleUnit unit = me.isActive() ? me : other;
			x = unit.posX;
			y = unit.posY;
		}
		GameCanvas.setTarget(x, y);
	}

   private static void positionFighters() {
      int gap = 0;
      int frame = actors[0].anim.frameId(0, 0);
      byte boxCount = actors[0].anim.boxCounts[frame];

      for (int box = 0; box < boxCount; ++box) {
         if (actors[0].boxTypes[box] == 8) {
            gap = (actors[0].boxes[box].right - actors[0].boxes[box].left) * 3 / 2;
            break;
         }
      }

      actors[0].placeAt((stageWidth >> 1) - gap);
      actors[0].setFlag(1);

      for (int i = 1; i < 2; ++i) {
         actors[i].placeAt((stageWidth >> 1) + i * gap);
         actors[i].clearFlag(1);
      }

   }

   private static boolean isLoadComplete() {
      return true;
   }

   private static boolean canContinue() {
      return true;
   }

   private static void allocateBuffers() {
      // Scratch storage reused every update: x, y and jumpHeight, two shifts per unit, and one
      // Offset and Rect per unit. updatePhysics and clampToStage throw if this has not run.
      motionParams = new int[3];
      pushShift = new int[4];
      overflowOffsets = new Offset[2];

      for (int i = 0; i < 2; ++i) {
         overflowOffsets[i] = new Offset();
      }

      limits = new Rect[2];

      for (int i = 0; i < 2; ++i) {
         limits[i] = new Rect();
      }

      combinedOffset = new Offset();
   }

   private static void releaseBuffers() {
      motionParams = null;
      pushShift = null;
      overflowOffsets = null;
      limits = null;
      combinedOffset = null;
   }

   private static void updatePhysics() {
      // 构建
      for (int i = 0; i < 2; ++i) {
         BattleUnit unit = actors[i];
         int speedX = unit.velocityX;
         int speedY = unit.velocityY;
         if (!unit.hasFlag(8)) {
            speedY += -6144;
         } else if (unit.hasFlag(16)) {
            if (unit.jumpHeight == 1) {
               int remaining = unit.absSpeed - (speedX > 0 ? speedX : -speedX);
               int damped = (int)((long)speedX * (int)(921L * computeDamping(remaining, unit.absSpeed) >> 10) >> 10);
               speedX = (damped > 0 ? damped : -damped) < 1024 ? 0 : damped;
            } else {
               int damped = (int)((long)speedX * 717 >> 10);
               speedX = (damped > 0 ? damped : -damped) < 1024 ? 0 : damped;
            }
         } else {
            speedX = 0;
            speedY = 0;
         }

         motionParams[0] = 0;
         motionParams[1] = 0;
         if (unit.getWalkParams(motionParams) && unit.hasFlag(8)) {
            speedX = motionParams[0];
            speedY = motionParams[1];
            unit.jumpHeight = motionParams[2];
         }

         motionParams[0] = 0;
         motionParams[1] = 0;
         if (unit.getLaunchParams(motionParams)) {
            speedX += (int)(((long)motionParams[0] << 10) / unit.scale);
            speedY += (int)(((long)motionParams[1] << 10) / unit.scale);
            unit.jumpHeight = motionParams[2];
         }

         if (unit.hasFlag(16)) {
            unit.applyVelocity(speedX, speedY);
         } else {
            unit.snapToGround();
         }

         unit.updateBoxes();
      }
      // 移动
      clampToStage();
      pushBodiesApart();
      clampToStage();
      // 63 表示未设置动作
      for (int i = 0; i < 2; ++i) {
         int[] actionOut = actors[i].actionOut;
         actors[i].actionOut[1] = 63;
         actionOut[0] = 63;
      }

      if (!resolveCollisions()) {
         tryThrows();
      }

      clampToStage();

      for (int i = 0; i < 2; ++i) {
         actors[i].resolveHits();
      }

      BattleUnit first = actors[0];
      BattleUnit secondUnit = actors[1];
      int secondAction = 63;
      int firstAction = 63;
      if (first.targetCount > 0) {
         firstAction = first.actionOut[0];
         secondAction = secondUnit.targetCount > 0 ? secondUnit.actionOut[0] : first.actionOut[1];
      } else if (secondUnit.targetCount > 0) {
         secondAction = secondUnit.actionOut[0];
         firstAction = secondUnit.actionOut[1];
      }

      if (firstAction != 63) {
         first.setState(firstAction);
         first.refreshAnimation();
      }

      if (secondAction != 63) {
         secondUnit.setState(secondAction);
         secondUnit.refreshAnimation();
      }

      for (int i = 0; i < 2; ++i) {
         actors[i].clearHits();
      }

   }

   private static boolean resolveCollisions() {
      BattleUnit attacker = null;
      BattleUnit target = null;
      boolean hit = false;

      for (int i = 0; i < 2; ++i) {
         attacker = actors[i];
         target = attacker.opponent();
         if ((attacker.moveType == 6 || attacker.moveType == 5) && target.hasFlag(2) && attacker.hasFlag(2)) {
            int match = attacker.findCollisionMask(target, 16, 8); // 检查攻击判定和防御判定碰撞
            if (match != -1) {
               boolean inRange = 0 <= attacker.stateIndex && attacker.stateIndex < attacker.partCount;
               int partRef = attacker.partRefs[attacker.stateIndex][attacker.countBoxFrames(16)];
               boolean reachesNearLevel = attacker.parts[partRef >> 16].hasFlag(16);
               boolean needsGround = attacker.parts[partRef >> 16].hasFlag(8);
               int levelDiff = attacker.level - target.level;
               if ((attacker.level == target.level || inRange && (reachesNearLevel || !inRange) && (levelDiff > 0 ? levelDiff : -levelDiff) <= 1) && (!needsGround || target.hasFlag(8))) {
                  target.registerHit(i, match >> 16, match & 0xffff, attacker.stateIndex);
                  attacker.inCombo = true;
                  attacker.spamCount = 0;
                  hit = true;
               }
            }
         }
      }

      return hit;
   }

   private static void pushBodiesApart() {
      BattleUnit first = actors[0];
      BattleUnit second = actors[1];
      if (first.hasFlag(2)) {
         if (second.hasFlag(2)) {
            if (first.level == second.level) {
               int match = first.findCollision(second, 8, 8); // 检查身体判定碰撞
               if (match != -1) {
                  int firstBox = match >> 16;
                  int secondBox = match & 0xffff;
                  int side = first.hitDirection(second, firstBox, secondBox);
                  // On success, pushShift holds the shift for the first unit in slots 0 and 1 and
                  // for the second unit in slots 2 and 3.
                  boolean pushed = first.computePush(second, firstBox, secondBox, side, pushShift);
                  if (pushed) {
                     first.move(pushShift[0], pushShift[1]);
                     first.updateBoxes();
                     second.move(pushShift[2], pushShift[3]);
                     second.updateBoxes();
                  }
               }
            }
         }
      }
   }

   private static boolean tryThrows() {
      BattleUnit firstUnit = actors[0];
      BattleUnit secondUnit = actors[1];
      boolean firstInReach = false;
      boolean secondInReach = false;
      boolean firstCatchable = false;
      boolean secondCatchable = false;
      int firstThrowBox = firstUnit.findCollision(firstUnit, 64, 64);
      int secondThrowBox = secondUnit.findCollision(secondUnit, 64, 64);
      if (firstUnit.level == secondUnit.level) {
         int firstReachesSecond = firstUnit.findCollision(secondUnit, 64, 8);
         int secondReachesFirst = secondUnit.findCollision(firstUnit, 64, 8);
         if (secondReachesFirst != -1) {
            firstInReach = true;
         }

         if (firstReachesSecond != -1) {
            secondInReach = true;
         }
      }

      if (firstInReach && firstUnit.action != 16 && firstUnit.action != 10 && firstUnit.action != 15 && firstUnit.action != 34 && firstUnit.action != 35
              && firstUnit.action != 36 && firstUnit.action != 62) {
         firstCatchable = true;
      }

      if (secondInReach && secondUnit.action != 16 && secondUnit.action != 10 && secondUnit.action != 15 && secondUnit.action != 34 && secondUnit.action != 35
              && secondUnit.action != 36 && secondUnit.action != 62) {
         secondCatchable = true;
      }

      if (firstThrowBox != -1 && firstUnit.hasFlag(8192)) {
         firstUnit.resolveThrow(secondUnit, secondCatchable);
         if (secondCatchable) {
            return true;
         }
      }

      if (secondThrowBox != -1 && secondUnit.hasFlag(8192)) {
         secondUnit.resolveThrow(firstUnit, firstCatchable);
         if (firstCatchable) {
            return true;
         }
      }

      return false;
   }

   private static int computeDamping(int value, int range) {
      if (value >= 0 && range > 0) {
         int ratio = (int)(((long)value << 10) / range);
         int pow2 = (int)((long)ratio * ratio >> 10);
         int pow4 = (int)((long)pow2 * pow2 >> 10);
         int pow8 = (int)((long)pow4 * pow4 >> 10);
         return 1024 - (int)(ratio * 307L >> 10) - (int)(pow8 * 717L >> 10);
      }

      return 1024;
   }

   private static boolean fightersInSameLane() {
      int firstLane = -1;

      for (int i = 0; i < 2; ++i) {
         if (firstLane == -1) firstLane = actors[i].level;
         else if (firstLane != actors[1].level) return false;
      }
      return true;
   }

   private static void applyBoundsOffsets(Offset[] offsets, Rect[] bounds) {
      boolean sameLane = fightersInSameLane();
      boolean nonePhysicsDriven = true;
      int positiveCount = 0;
      boolean shared = false;
      int negativeCount = 0;
      combinedOffset.set(0, 0);

      for (int i = 0; i < 2; ++i) {
         if (offsets[i].x > 0) {
            ++positiveCount;
            combinedOffset.x = (combinedOffset.x >= offsets[i].x ? combinedOffset : offsets[i]).x;
         } else if (offsets[i].x != 0) {
            ++negativeCount;
            combinedOffset.x = (combinedOffset.x <= offsets[i].x ? combinedOffset : offsets[i]).x;
         }

         nonePhysicsDriven &= !actors[i].hasFlag(16);
      }

      if (sameLane && nonePhysicsDriven) {
         if (positiveCount + negativeCount != 0) {
            if (combinedOffset.x != 0 || combinedOffset.y != 0) {
               if (positiveCount == 0 || negativeCount == 0) {
                  shared = true;

                  for (int i = 0; i < 2; ++i) {
                     if (combinedOffset.x < 0) {
                        if (bounds[i].left <= 0 || (combinedOffset.x > 0 ? combinedOffset.x : -combinedOffset.x) > bounds[i].left) {
                           shared = false;
                           break;
                        }
                     } else if (bounds[i].right <= 0 || (combinedOffset.x > 0 ? combinedOffset.x : -combinedOffset.x) > bounds[i].right) {
                        shared = false;
                        break;
                     }
                  }
               }

               if (!shared) {
                  combinedOffset.x = offsets[0].x;
                  combinedOffset.y = offsets[0].y;
               }

               for (int i = 0; i < 2; ++i) {
                  BattleUnit unit = actors[i];
                  unit.posY += combinedOffset.y;
                  unit.anchorX += combinedOffset.x;
                  unit.anchorY += combinedOffset.y;
                  unit.updateBoxes();
               }
            }
         }
      } else {
         for (int i = 0; i < 2; ++i) {
            BattleUnit unit = actors[i];
            Offset unitOffset = offsets[i];
            unit.posY += unitOffset.y;
            if (unitOffset.y < 0) {
               unit.velocityY = 0;
            }

            // Units with flag 16 keep anchorX and anchorY and only shift posY.
            if (!unit.hasFlag(16)) {
               unit.anchorX += unitOffset.x;
               unit.anchorY += unitOffset.y;
            }

            unit.updateBoxes();
         }
      }

   }

   private static void clampToStage() {
      boolean overflowed = false;

      for (int i = 0; i < 2; ++i) {
         actors[i].resetBounds();
         overflowed |= actors[i].computeBoundsOverflow(overflowOffsets[i], limits[i]);
      }

      if (overflowed) {
         applyBoundsOffsets(overflowOffsets, limits); //更新
      }

      for (int i = 0; i < 2; ++i) {
         actors[i].snapToZoneFloor();
         actors[i].updateBoxes(); //更新
      }

      for (int i = 0; i < 2; ++i) {
         BattleUnit fighterUnit = actors[i];
         int frame = fighterUnit.anim.frameId(fighterUnit.animIndex, fighterUnit.frameIndex);
         byte boxCount = fighterUnit.anim.boxCounts[frame];

         for (int box = 0; box < boxCount; ++box) {
            if (fighterUnit.boxTypes[box] == 8) { // 处理身体判定与屏幕边缘碰撞。调整位置和速度。
               Rect rect = fighterUnit.boxes[box];
               // pushLeft is positive when the body box sticks out past the left camera bound,
               // pushRight is negative past the right bound, and pushTop is negative when the box
               // top exceeds stageBounds.top. Example: bound left 0 and box left -3 give pushLeft
               // 3.
               int pushLeft = 0 >= stageBounds.left - rect.left ? 0 : stageBounds.left - rect.left;
               int pushRight = 0 <= stageBounds.right - rect.right ? 0 : stageBounds.right - rect.right;
               int pushTop = 0 <= stageBounds.top - rect.top ? 0 : stageBounds.top - rect.top;
               if (pushLeft != 0 || pushRight != 0) {
                  if (pushLeft != 0) {
                     fighterUnit.posX += pushLeft;
                     fighterUnit.velocityX = 0;
                  } else if (pushRight != 0) {
                     fighterUnit.posX += pushRight;
                     fighterUnit.velocityX = 0;
                  } else {
                     fighterUnit.contactTime = 0;
                     fighterUnit.velocityX = 0;
                     fighterUnit.velocityY = 0;
                  }
               }

               if (pushTop != 0) {
                  fighterUnit.posY += pushTop;
                  fighterUnit.velocityY = 0;
               }

               fighterUnit.updateBoxes();
            }
         }
      }
   }

   private static void loadLevel(int index) { //加载场景资源
      stageSpriteSlot = index;
      int imageIndex = stageSpriteSlot + 1;
      // Entry stageSpriteSlot holds frame data and the next entry holds the image, so both are read
      // before close.
      ResourceLoader.open("s", 48, TextRenderer.sharedBuffer);
      byte[] spriteData = ResourceLoader.read(stageSpriteSlot);
      sprites[stageSpriteSlot] = new Sprite();
      sprites[stageSpriteSlot].cached = true;
      sprites[stageSpriteSlot].paletteIndex = 0;
      sprites[stageSpriteSlot].load(spriteData, 0);
      byte[] imageData = ResourceLoader.read(imageIndex);
      sprites[stageSpriteSlot].loadImage(imageData, 0);
      ResourceLoader.close();
      stageLayerCount = sprites[stageSpriteSlot].animCount;
      stageLayers = new Stage[stageLayerCount];
      for (int i = 0; i < stageLayerCount; ++i) {
         stageLayers[i] = new Stage(0, sprites[stageSpriteSlot]);
         stageLayers[i].setAnimation(i);
      }
   }

   private static int getSpriteCount() {
      return stageLayerCount;
   }

   private static void updateSprites() {
      int _count = getSpriteCount();

      for (int i = 0; i < _count; ++i) {
         stageLayers[i].update();
      }

   }

   private static void unloadLevel() {
      stageLayers = null;
      sprites[stageSpriteSlot] = null;
      stageSpriteSlot = -1;
   }

   private static void paintLayer(Graphics graphics, int width, int height, boolean gradient, int palette) {
      int top = 0;
      if (eventCount > 0 || hudReloadPending || justResumed) {
         dirtyFlags = -1;
         layerDirtyFlags = -1;
      }

      int flags = layerDirtyFlags;
      if (flags != 0) {
         top = height;
      }

      for (int i = 0; i < clipCount; ++i) {
         if (clipRects[i] != null) {
            if (flags == 0) {
               top = top >= clipRects[i].bottom + 1 ? top : clipRects[i].bottom + 1;
            } else if ((flags & clipRectFlags[i]) != 0) {
               top = top <= clipRects[i].top ? top : clipRects[i].top;
            }
         }
      }

      int dirtyTop = top;

      for (int player = 0; player < 2; ++player) {
         for (int slot = 0; slot < 2; ++slot) {
            int index = 24 - 2 * (player + 1) + slot;
            if (clipRects[index] != null && clipRects[index].top >= 0) {
               top = top <= clipRects[index].top ? top : clipRects[index].top;
            }
         }
      }

      for (int i = 0; i < clipCount; ++i) {
         if (clipRects[i] != null && top <= clipRects[i].bottom) {
            flags |= clipRectFlags[i];
            top = top <= clipRects[i].top ? top : clipRects[i].top;

            for (int j = 0; j < i; ++j) {
               if (clipRects[j] != null && top <= clipRects[j].bottom) {
                  flags |= clipRectFlags[j];
               }
            }
         }
      }

      if (actors[0].guardMeter <= 0 || actors[1].guardMeter <= 0) {
         top = 0;
      }

      if (gradient) {
         height = clampGradientHeight(height);
      }

      if (gradient) {
         graphics.setClip(0, top, width, height - top);
         fillGradientRect(graphics, 0, 0, width, height, stageParams[palette][8], stageParams[palette][9]);
      } else {
         graphics.setColor(stageParams[palette][16]);
         graphics.fillRect(0, top, width, height - top);
      }

      int extraTop = top;
      int extraHeight;
      if ((extraHeight = dirtyTop - top) > 0) {
         if (gradient) {
            graphics.setClip(0, extraTop, width, extraHeight);
            fillGradientRect(graphics, 0, 0, width, height, stageParams[palette][8], stageParams[palette][9]);
         } else {
            graphics.fillRect(0, extraTop, width, extraHeight);
         }
      }

      if (gradient) {
         graphics.setClip(0, 0, 176, 208);
      }

      // Painted areas are merged into dirtyFlags, and layerDirtyFlags is cleared so the next frame
      // repaints only newly marked areas.
      dirtyFlags |= flags;
      layerDirtyFlags = 0;
   }

   private static int clampGradientHeight(int y) {
      int sequence = stageLayers[0].sprite.animCount - 1;
      int frame = stageLayers[0].sprite.frameCount(sequence) - 1;
      if (stageLayers[0].sprite.frameFlags[sequence][frame] == 0) {
         short frameId = (short) stageLayers[0].sprite.frameId(sequence, frame);
         if (stageLayers[0].sprite.frameMin(frameId) == stageLayers[0].sprite.frameMax(frameId)) {
            int limit = stageLayers[0].sprite.frameDy(sequence, frame);
            int shift = -((stageHeight >> 10) - viewTop);
            y = (y <= limit + shift ? y : limit + shift) >= 0 ? (y <= limit + shift ? y : limit + shift) : 0;
         }
      }

      return y;
   }

   private static void paintScene(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      int restHeight;
      if ((restHeight = 208 - baseHeight) > 0) {
         graphics.setClip(0, 0, 176, 208);
         graphics.setColor(0);
         graphics.fillRect(0, baseHeight, 176, restHeight);
      }

      graphics.setClip(0, 0, baseWidth, baseHeight);
      paintLayer(graphics, baseWidth, baseHeight, false, roundStage);
      if ((cheatFlags & 0x20L) != 0L) {
         return;
      }

      // Half of stageWidth turned from 10-bit fixed point into pixels: 180224 gives 88.
      int centerX = stageWidth >> 1 >> 10;
      int scroll = centerX - (viewLeft + (viewRight - viewLeft >> 1));

      // 除最后一层外，其余层按 1/4、1/2 速度视差滚动
      for (byte layer = 0; layer < stageLayerCount; layer++) {
         int layerScroll = scroll;
         if (layer != stageLayerCount - 1) {
            layerScroll = layerScroll / (layer == 0 ? 4 : 2);
         }

         int x = -(centerX - layerScroll - viewWidth / 2);
         int y = -((stageHeight >> 10) - viewTop);
         stageLayers[layer].setPosition(x, y);
         stageLayers[layer].paint(graphics);
      }

   }

   private static void resetViewport() {
      if (sprites[46] != null) {
         timerFrameX = 88 - sprites[46].frameWidth(1) + sprites[46].pivotX(1);
      }

      buildClipRects(false, false);
      dirtyFlags = -1;
      layerDirtyFlags = -1;
   }

   private static void addClipRect(int x, int y, int width, int height, int flag, boolean skip) {
      if (!skip) {
         if (clipCount >= 25) {
            return;
         }

         clipRects[clipCount].set(x, y, x + width, y + height);
         clipRectFlags[clipCount] = flag;
         ++clipCount;
      }

   }

   private static void buildClipRects(boolean allocate, boolean skip) {
      if (allocate) {
         clipRects = new Rect[25];

         for (int i = 0; i < 25; ++i) {
            clipRects[i] = new Rect(0, 0, 0, 0);
         }

         clipRectFlags = new int[25];
      }

      clipCount = 0;
      int halfWidth = sprites[46].frameWidth(1);
      addClipRect(88 - halfWidth, 0, halfWidth * 2, sprites[46].getFrameHeight(1), 2048, skip);
      int frame1 = actors[0].body.frameId(62, 0);
      int width1 = actors[0].body.frameWidth(frame1);
      int height1 = actors[0].body.getFrameHeight(frame1);
      int frame2 = actors[1].body.frameId(62, 0);
      int width2 = actors[1].body.frameWidth(frame2);
      int height2 = actors[1].body.getFrameHeight(frame2);
      addClipRect(leftBarX, hpBarBottom + 1, width1, height1, 8, skip);
      addClipRect(rightBarEnd - width2, hpBarBottom + 1, width2, height2, 256, skip);
      int left = 78;
      if (gameMode == 1) {
         // For leftRoundsWon from 0 to 2 the two loops run twice in total, so left ends at 52 and the
         // rect is 26 wide. rightRoundsWon and right work the same way, with right ending at 124.
         for (int i = 0; i < leftRoundsWon; ++i) {
            left -= 13;
         }

         for (int i = leftRoundsWon; i < 2; ++i) {
            left -= 13;
         }

         addClipRect(left, 21, 78 - left, 14, 32, skip);
         int right = 98;

         for (int i = 0; i < rightRoundsWon; ++i) {
            right += 13;
         }

         for (int i = rightRoundsWon; i < 2; ++i) {
            right += 13;
         }

         addClipRect(98, 21, right - 98, 14, 1024, skip);
      }

      int cornerWidth = sprites[46].frameWidth(0);
      int cornerHeight = sprites[46].getFrameHeight(0);
      addClipRect(0, 0, cornerWidth, cornerHeight, 4, skip);
      addClipRect(176 - cornerWidth, 0, cornerWidth, cornerHeight, 128, skip);
      addClipRect(leftBarX, hpBarTop, leftBarEnd - leftBarX, hpBarBottom - hpBarTop, 2, skip);
      addClipRect(rightBarX, hpBarTop, rightBarEnd - rightBarX, hpBarBottom - hpBarTop, 64, skip);
      dirtyFlags = -1;
      layerDirtyFlags = -1;
   }

   private static void setClipRect(int x, int y, int width, int height, int index, int flag) {
      clipRects[index].set(x, y, x + width, y + height);
      clipRectFlags[index] = flag;
   }

   private static void clearClipRects() {
      clipRects = null;
      clipRectFlags = null;
   }

   private static void markClipHits(int x1, int y1, int x2, int y2) {
      for (int i = 0; i < clipCount; ++i) {
         boolean overlaps = x1 <= clipRects[i].right && x2 >= clipRects[i].left && y1 <= clipRects[i].bottom && y2 >= clipRects[i].top;
         if (y1 <= 0) {
            overlaps = true;
         }

         if (overlaps & clipRectFlags[i] != 4096) {
            layerDirtyFlags |= clipRectFlags[i];
            dirtyFlags |= clipRectFlags[i];
         }
      }

   }

   private static void buildSpriteClips() {
      for (int player = 0; player < 2; ++player) {
         for (int slot = 0; slot < 2; ++slot) {
            int index = 20 + 2 * player + slot;
            Sprite sprite;
            if (slot == 0) {
               sprite = actors[player].anim;
            } else {
               sprite = null;
               setClipRect(-1, -1, -1, -1, index, 4096);
            }

            if (sprite != null) {
               int col = actors[player].animIndex;
               int row = actors[player].frameIndex;
               int frame = sprite.frameId(col, row);
               int screenX = (actors[player].posX >> 10) - viewLeft;
               int screenY = (screenBottom >> 10) - ((actors[player].posY >> 10) - viewBottom) + actors[player].displayY;
               int height = sprite.getFrameHeight(frame);
               int width = sprite.frameWidth(frame);
               int pivot = sprite.pivotX(frame);
               int top = screenY - sprite.getOffsetY(frame) + sprite.frameDy(col, row);
               int left;
               if (!actors[player].hasFlag(1)) {
                  left = screenX - (width - pivot);
               } else {
                  left = screenX - pivot;
               }

               setClipRect(left, top, width, height, index, 4096);
               markClipHits(left, top, left + width, top + height);
            }
         }
      }

   }

   private static void loadHud() {
      setupHud(false);
   }

    private static void setupHud(boolean loaded) {
        if (!loaded) {
            resetHudState();
            ResourceLoader.open("s", 48, TextRenderer.sharedBuffer);
            byte[] data = ResourceLoader.read(46);
            sprites[46] = new Sprite();
            sprites[46].cached = true;
            sprites[46].paletteIndex = -1;
            sprites[46].load(data, 0);
            byte[] images = ResourceLoader.read(47);
            sprites[46].loadImage(images, 0);
            ResourceLoader.close();
        }
        timerFrameX = 88 - sprites[46].frameWidth(1) + sprites[46].pivotX(1);
        hudLeftX = sprites[46].frameWidth(0);
        hpBarLength = timerFrameX - hudLeftX;
        hpBarTop = sprites[46].getOffsetY(19) > 0 ? sprites[46].getOffsetY(19) : -sprites[46].getOffsetY(19);
        hpBarBottom = sprites[46].getOffsetY(20) > 0 ? sprites[46].getOffsetY(20) : -sprites[46].getOffsetY(20);
        leftBarX = sprites[46].frameWidth(0);
        leftBarEnd = 88 - sprites[46].frameWidth(1);
        rightBarX = 88 + sprites[46].frameWidth(1);
        rightBarEnd = 176 - sprites[46].frameWidth(0);
        hpFillY = hpBarTop + 2;
        hpFillHeight = hpBarBottom - 1 - (hpBarTop + 2);
        hpBarLength = leftBarEnd - leftBarX;
        // health runs 0 to 240. Example: length 60 and health 120 give 30 pixels.
        leftHpWidth = hpBarLength * actors[0].health / 240;
        rightHpWidth = hpBarLength * actors[1].health / 240;
        for (int slot = 0; slot < 3; slot++) {
            messageIds[slot] = -1;
            messages[slot] = "";
        }
        buildClipRects(true, false);
        int textTop = (baseHeight * 341 >> 10) - lineHeight - bottomBarHeight;
        messageBoxY = textTop >= 21 + bottomBarHeight ? textTop : 21 + bottomBarHeight;
        messageBoxY = messageBoxY >= 21 + sprites[46].getFrameHeight(8) ? messageBoxY : 21 + sprites[46].getFrameHeight(8);
    }

    private static void releaseHud() {
        sprites[46] = null;
        clearClipRects();
        resetHudState();
    }

    private static void resetHudState() {
        leftShownMeter = -1;
        rightShownMeter = -1;
        leftDamageStep = 17;
        rightDamageStep = 17;
        rightDamageFade = 0;
        leftDamageFade = 0;
    }

    private static void updateHud() {
        leftDamageFade = leftDamageFade - 15 >= 0 ? leftDamageFade - 15 : 0;
        leftDamageStep++;
        if (leftDamageStep != lastLeftDamageStep && leftDamageStep <= 17) {
            dirtyFlags |= 2;
            lastLeftDamageStep = leftDamageStep;
        } else {
            leftDamageWidth = 0;
        }
        BattleUnit left = actors[0];
        leftDamageWidth = hpBarLength * left.damageDealt / 240;
        leftHpWidth = hpBarLength * left.health / 240;
        if (leftHpWidth == 0 && left.health > 0) {
            leftHpWidth = 1;
        }
        if (left.damageDealt > 0) {
            dirtyFlags |= 2;
            leftDamageFade = 255;
            leftDamageStep = 0;
            leftLastDamage = leftDamageWidth;
        }
        if (leftShownMeter != left.guardMeter) {
            leftShownMeter = left.guardMeter;
            dirtyFlags |= 4;
        }
        if (gameMode == 3 && leftDamageFade == 0 && !finisherActive) {
            if (left.damageDealt > 0 || left.health != 240) {
                dirtyFlags |= 2;
            }
            left.damageDealt = 0;
            left.health = 240;
        }
        rightDamageFade = rightDamageFade - 15 >= 0 ? rightDamageFade - 15 : 0;
        rightDamageStep++;
        if (rightDamageStep != lastRightDamageStep && rightDamageStep <= 17) {
            dirtyFlags |= 0x40;
            lastRightDamageStep = rightDamageStep;
        } else {
            rightDamageWidth = 0;
        }
        BattleUnit right = actors[1];
        rightDamageWidth = hpBarLength * right.damageDealt / 240;
        rightHpWidth = hpBarLength * right.health / 240;
        if (rightHpWidth == 0 && right.health > 0) {
            rightHpWidth = 1;
        }
        if (right.damageDealt > 0) {
            dirtyFlags |= 0x40;
            rightDamageFade = 255;
            rightDamageStep = 0;
            rightLastDamage = rightDamageWidth;
        }
        if (rightShownMeter != right.guardMeter) {
            rightShownMeter = right.guardMeter;
            dirtyFlags |= 0x80;
        }
        if (gameMode == 3 && rightDamageFade == 0 && !finisherActive) {
            if (right.damageDealt > 0 || right.health != 240) {
                dirtyFlags |= 0x40;
            }
            right.damageDealt = 0;
            right.health = 240;
        }
    }

    // Remaining time in whole seconds, rounded
    private static long getSecondsLeft() {
        return Math.max(0L, (500L + timeLeftMs) / 1000L);
    }

    // The timer blinks during the last ten seconds, faster during the last five
    private static boolean isTimerVisible(long seconds) {
        boolean visible = true;
        if (seconds <= 10L) {
            visible = tick % 10 < 5;
        }
        if (seconds <= 5L) {
            visible = tick % 7 < 3;
        }
        // At zero, or when subMode is 3, the timer stays shown instead of blinking.
        if (seconds == 0L || subMode == 3) {
            visible = true;
        }
        return visible;
    }

    private static int getMeterFrame(int meter) {
        if (meter > 75) {
            return 18;
        }
        if (meter > 50) {
            return 5;
        }
        if (meter > 25) {
            return 17;
        }
        return 16;
    }

    private static void drawHpBarFrame(Graphics graphics, int left, int right, int top, int bottom, int fillY, int fillHeight, int player) {
        graphics.setColor(0);
        graphics.fillRect(left, top, right - left, 1);
        graphics.fillRect(left, bottom, right - left, 1);
        graphics.setColor(11046238);
        graphics.fillRect(left, top + 1, right - left, 1);
        graphics.fillRect(left, bottom - 1, right - left, 1);
        graphics.setColor(45056);
        graphics.fillRect(left, fillY, right - left, fillHeight);
        if (actors[player].guardMeter <= 0 && tick % 10 < 5) {
            graphics.setColor(16140103);
            graphics.drawLine(left, top - 1, right, top - 1);
            graphics.drawLine(left, bottom + 1, right, bottom + 1);
        }
    }

    private static void drawHpBarFill(Graphics graphics, int x, int hpWidth, int y, int barLength, int height, int damageStep, int damageWidth, int side) {
        boolean leftSide = side == 0;
        graphics.setColor(0);
        graphics.fillRect(leftSide ? x : x + hpWidth, y, barLength - hpWidth, height);
        graphics.setColor(16711680);
        if (damageStep < 17) {
            int damageX = leftSide ? x + barLength - hpWidth - damageWidth - damageStep : x + hpWidth + damageStep;
            graphics.fillRect(damageX, y + damageStep, damageWidth, height);
        }
    }

    private static int updateDirtyMask(int mask) {
        if (eventCount > 0 || hudReloadPending || justResumed) {
            mask = -1;
        }
        if (hudReloadPending && eventCount == 0 || justResumed) {
            hudReloadPending = false;
            mask = -1;
            setupHud(true);
            updateHud();
        }
        dirtyFlags |= mask;
        layerDirtyFlags |= mask;
        return mask;
    }

    private static void drawHud(Graphics graphics) {
        if (finisherActive) {
            return;
        }
        if ((accumulatedKeys & 0x40L) != 0L) {
            return;
        }
        int nextDirty = updateDirtyMask(0);
        int nextSecondary = nextDirty;
        graphics.setClip(0, 0, 176, 208);
        if (actors[0].guardMeter <= 0 || actors[1].guardMeter <= 0) {
            dirtyFlags = -1;
            layerDirtyFlags = -1;
        }
        if ((dirtyFlags & 4) != 0) {
            if (actors[0].guardMeter <= 0 && tick % 10 < 5) {
                sprites[46].drawFrame(graphics, 15, 0, 0, 0);
            }
            sprites[46].drawFrame(graphics, 0, 0, 0, 0);
            if (actors[0].guardMeter <= 0 && tick % 10 < 5 || actors[0].guardMeter > 0) {
                sprites[46].drawFrame(graphics, getMeterFrame(actors[0].guardMeter), 0, 0, 0);
            }
        }
        if (leftHpWidth != lastLeftHpWidth) {
            lastLeftHpWidth = leftHpWidth;
            dirtyFlags |= 2;
            dirtyFlags |= 0x800;
        }
        if (rightHpWidth != lastRightHpWidth) {
            lastRightHpWidth = rightHpWidth;
            dirtyFlags |= 0x40;
            dirtyFlags |= 0x800;
        }
        if ((dirtyFlags & 2) != 0) {
            drawHpBarFrame(graphics, leftBarX, leftBarEnd, hpBarTop, hpBarBottom, hpFillY, hpFillHeight, 0);
            if (actors[0].health <= 0) {
                leftDamageWidth = 0;
            }
            drawHpBarFill(graphics, leftBarX, leftHpWidth, hpFillY, hpBarLength, hpFillHeight, leftDamageStep, leftDamageWidth, 0);
        }
        graphics.setClip(0, 0, 176, 208);
        long seconds = getSecondsLeft();
        boolean timerVisible = isTimerVisible(seconds);
        // The timer is redrawn only when it toggles visibility or the shown second changes. In
        // gameMode 3 it shows frame 6 instead of digits.
        if (gameMode != 3 && (timerVisible != lastTimerVisible || timerVisible && seconds != lastShownSeconds)) {
            dirtyFlags |= 0x800;
        }
        if ((dirtyFlags & 0x800) != 0) {
            sprites[46].drawFrame(graphics, 1, timerFrameX, 0, 0);
        }
        graphics.setClip(0, 0, 176, 208);
        if ((dirtyFlags & 0x80) != 0) {
            if (actors[1].guardMeter <= 0 && tick % 10 < 5) {
                sprites[46].drawFrame(graphics, 15, 176, 0, 1);
            }
            sprites[46].drawFrame(graphics, 0, 176, 0, 1);
            if (actors[1].guardMeter <= 0 && tick % 10 < 5 || actors[1].guardMeter > 0) {
                int meterFrame = getMeterFrame(actors[1].guardMeter);
                sprites[46].drawFrame(graphics, meterFrame, 176, 0, 1);
            }
        }
        if ((dirtyFlags & 0x40) != 0) {
            drawHpBarFrame(graphics, rightBarX, rightBarEnd, hpBarTop, hpBarBottom, hpFillY, hpFillHeight, 1);
            if (actors[1].health <= 0) {
                rightDamageWidth = 0;
            }
            drawHpBarFill(graphics, rightBarX, rightHpWidth, hpFillY, hpBarLength, hpFillHeight, rightDamageStep, rightDamageWidth, 1);
        }
        graphics.setClip(0, 0, 176, 208);
        if ((dirtyFlags & 0x800) != 0) {
            sprites[46].drawFrame(graphics, 1, 176 - timerFrameX, 0, 1);
            if (gameMode != 3) {
                TextRenderer.setFont(0);
                TextRenderer.setStyle(0);
                if (timerVisible) {
                    TextRenderer.drawString(graphics, padNumber(seconds, 1), 88, 8, 3);
                    lastShownSeconds = seconds;
                    lastTimerVisible = timerVisible;
                }
            } else {
                sprites[46].drawFrame(graphics, 6, 88, 0, 0);
            }
        }
        if (levelTitleMode != 0 && gameMode == 3) {
            TextRenderer.setFont(0);
            TextRenderer.setStyle(0);
            short[] title = TextRenderer.encode(describeMoveKeys(practiceMoves[0][playerMoveRow][3], 0, ""));
            int titleX = sprites[46].frameWidth(7) + 10;
            TextRenderer.drawSubstring(graphics, title, 0, title.length - 1, titleX, baseHeight - 10, 6);
        }
        for (int slot = 0; slot < 3; slot++) {
            if (messageIds[slot] != -1) {
                TextRenderer.setFont(messageFonts[slot]);
                TextRenderer.setStyle(messageStyles[slot]);
                if (messageX[slot] < 0 && messageY[slot] < 0) {
                    TextRenderer.drawTextBox(graphics, messageIds[slot], 10, messageBoxY, 156, 2 * lineHeight, 0, 17);
                } else {
                    ScreenPoint point = new ScreenPoint();
                    point.worldX = messageX[slot];
                    point.worldY = messageY[slot];
                    updateSpriteScreen(point);
                    int halfWidth = TextRenderer.textWidth(messageIds[slot]) >> 1;
                    if (point.screenX < halfWidth) {
                        point.screenX = halfWidth;
                    }
                    if (point.screenX > 176 - halfWidth) {
                        point.screenX = 176 - halfWidth;
                    }
                    TextRenderer.drawStringById(graphics, messageIds[slot], point.screenX, point.screenY, 3);
                }
                if (System.currentTimeMillis() - messageTimes[slot] >= 1500L) {
                    messageIds[slot] = -1;
                    nextDirty = nextDirty | 0x10 | 0x200;
                    nextSecondary = nextSecondary | 0x10 | 0x200;
                }
            }
            if (messages[slot].length() > 0) {
                TextRenderer.setFont(messageFonts[slot]);
                TextRenderer.setStyle(messageStyles[slot]);
                short[] text = TextRenderer.encode(messages[slot]);
                if (messageX[slot] < 0 && messageY[slot] < 0) {
                    TextRenderer.drawText(graphics, text, 10, messageBoxY, 156, 2 * lineHeight, 0, 17);
                } else {
                    ScreenPoint point = new ScreenPoint();
                    point.worldX = messageX[slot];
                    point.worldY = messageY[slot];
                    updateSpriteScreen(point);
                    int halfWidth = TextRenderer.measure(text) >> 1;
                    if (point.screenX < halfWidth) {
                        point.screenX = halfWidth;
                    }
                    if (point.screenX > 176 - halfWidth) {
                        point.screenX = 176 - halfWidth;
                    }
                    TextRenderer.drawSubstring(graphics, text, 0, text.length - 1, point.screenX, point.screenY, 3);
                }
                if (System.currentTimeMillis() - messageTimes[slot] >= 1500L) {
                    messages[slot] = "";
                    nextDirty = nextDirty | 0x10 | 0x200;
                    nextSecondary = nextSecondary | 0x10 | 0x200;
                }
            }
        }
        if ((dirtyFlags & 8) != 0) {
            int avatarFrame = actors[0].body.frameId(62, 0);
            actors[0].body.drawFrame(graphics, avatarFrame, leftBarX, hpBarBottom + 1, 0);
        }
        if ((dirtyFlags & 0x100) != 0) {
            int avatarFrame = actors[1].body.frameId(62, 0);
            actors[1].body.drawFrame(graphics, avatarFrame, rightBarEnd, hpBarBottom + 1, 1);
        }
        drawRoundMarks(graphics);
        if (gameState == 60) {
            int iconX = 176 - sprites[46].frameWidth(7) - 2;
            sprites[46].drawFrame(graphics, 7, iconX, baseHeight, 0);
        }
        dirtyFlags = nextDirty;
        layerDirtyFlags = nextSecondary;
    }

    static void showMessage(int textId, int slot) {
        setMessage(textId, slot, -1, -1, 0, 0);
    }

    static void showMessage(int textId, int slot, int font, int style) {
        setMessage(textId, slot, -1, -1, font, style);
    }

    /**
     * An id message empties the string in its slot. showText leaves messageIds as it is, so an
     * id message already there keeps drawing until it expires.
     */
    private static void setMessage(int textId, int slot, int x, int y, int font, int style) {
        messageTimes[slot] = System.currentTimeMillis();
        messageIds[slot] = textId;
        messageFonts[slot] = font;
        messageStyles[slot] = style;
        messages[slot] = "";
        messageX[slot] = x;
        messageY[slot] = y;
    }

    private static void showText(String text, int slot) {
        showText(text, slot, -1, -1, 0, 0);
    }

    static void showText(String text, int slot, int x, int y) {
        showText(text, slot, x, y, 0, 0);
    }

    static void showText(String text, int slot, int x, int y, int font, int style) {
        messages[slot] = text;
        messageFonts[slot] = font;
        messageStyles[slot] = style;
        messageTimes[slot] = System.currentTimeMillis();
        messageX[slot] = x;
        messageY[slot] = y;
    }

    private static void drawRoundMarks(Graphics graphics) {
        if (gameMode != 1) {
            return;
        }
        int x = 78;
        if (leftRoundsWon != lastLeftRounds) {
            lastLeftRounds = leftRoundsWon;
            dirtyFlags |= 0x20;
        }
        if (rightRoundsWon != lastRightRounds) {
            lastRightRounds = rightRoundsWon;
            dirtyFlags |= 0x400;
        }
        if ((dirtyFlags & 0x20) != 0) {
            for (int round = 0; round < leftRoundsWon; round++) {
                x -= 8;
                drawMarker(graphics, x, 21, 8, 14, 16711680);
                x -= 5;
            }
            for (int round = leftRoundsWon; round < 2; round++) {
                x -= 8;
                drawMarker(graphics, x, 21, 8, 14, 8355711);
                x -= 5;
            }
        }
        if ((dirtyFlags & 0x400) != 0) {
            int rightX = 98;
            for (int round = 0; round < rightRoundsWon; round++) {
                drawMarker(graphics, rightX, 21, 8, 14, 16711680);
                rightX += 13;
            }
            for (int round = rightRoundsWon; round < 2; round++) {
                drawMarker(graphics, rightX, 21, 8, 14, 8355711);
                rightX += 13;
            }
        }
    }

    private static void drawMarker(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
    }

    private static void initLightning() {
        ResourceLoader.open("s", 48, TextRenderer.sharedBuffer);
        lightningStep = new Offset();
        lightningStart = new Offset();
        ResourceLoader.close();
    }

    private static void releaseLightning() {
        lightningStep = null;
        lightningStart = null;
    }

    private static void updateEffects() {
        updateLightning();
    }

    private static void drawLightning(Graphics graphics) {
        if (lightningActive) {
            paintLightning(graphics);
        }
    }

    private static void startLightning() {
        lightningActive = true;
        lightningStartTime = System.currentTimeMillis();
        lightningVertical = false;
        lightningPhase = 4;
        updateLightning();
    }

    // Every fourth step a new bolt crosses the screen, alternating top-to-bottom and left-to-right
    private static void updateLightning() {
        if (!lightningActive) {
            return;
        }
        if (System.currentTimeMillis() - lightningStartTime >= 1000L) {
            lightningActive = false;
            return;
        }
        if (lightningPhase > 3) {
            lightningPhase = 0;
            lightningVertical = !lightningVertical;
            if (lightningVertical) {
                lightningStart.set((random.nextInt() & 0x7fffffff) % (baseWidth + 1), 0);
                int endX = (random.nextInt() & 0x7fffffff) % (baseWidth + 1);
                lightningStep.set(endX - lightningStart.x >> 2, baseHeight - lightningStart.y >> 2);
                return;
            }
            lightningStart.set(0, (random.nextInt() & 0x7fffffff) % (baseHeight + 1));
            int endY = (random.nextInt() & 0x7fffffff) % (baseHeight + 1);
            lightningStep.set(baseWidth - lightningStart.x >> 2, endY - lightningStart.y >> 2);
            return;
        }
        lightningPhase++;
    }

    private static void paintLightning(Graphics graphics) {
        if (lightningPhase > 3) {
            return;
        }
        graphics.setClip(0, 0, baseWidth, baseHeight);
        graphics.setColor(lightningVertical ? actors[roundWinner].flashColor1 : actors[roundWinner].flashColor2);
        graphics.fillRect(0, 0, baseWidth, baseHeight);
        switch (lightningPhase) {
            case 0:
                graphics.setColor(16711680);
                graphics.drawLine(lightningStart.x, lightningStart.y, lightningStart.x + lightningStep.x, lightningStart.y + lightningStep.y);
                graphics.setClip(0, 0, 176, 208);
                return;
            case 1:
                graphics.setColor(16711680);
                graphics.drawLine(lightningStart.x, lightningStart.y, lightningStart.x + lightningStep.x, lightningStart.y + lightningStep.y);
                graphics.setColor(16753920);
                graphics.drawLine(lightningStart.x + lightningStep.x, lightningStart.y + lightningStep.y, lightningStart.x + (lightningStep.x << 2) - lightningStep.x, lightningStart.y + (lightningStep.y << 2) - lightningStep.y);
                break;
            case 2:
                graphics.setColor(16753920);
                graphics.drawLine(lightningStart.x + lightningStep.x, lightningStart.y + lightningStep.y, lightningStart.x + (lightningStep.x << 2) - lightningStep.x, lightningStart.y + (lightningStep.y << 2) - lightningStep.y);
                break;
            case 3:
                break;
            default:
                graphics.setClip(0, 0, 176, 208);
                return;
        }
        graphics.setColor(16711680);
        graphics.drawLine(lightningStart.x + (lightningStep.x << 2) - lightningStep.x, lightningStart.y + (lightningStep.y << 2) - lightningStep.y, lightningStart.x + (lightningStep.x << 2), lightningStart.y + (lightningStep.y << 2));
        graphics.setClip(0, 0, 176, 208);
    }

	/**
	 * Runs once loading is done (state 10). Load step 1 has loaded the texts of language 0; the
	 * saved language (languageIndex) is loaded over them only when it is another one. Then the logo
	 * state follows.
	 */
	private static void loadLanguageAndStartLogo(int language) {
		if (TextRenderer.loadedResource != TextRenderer.resourceFor(language)) {
			reloadTexts(language);
		}
		startLogo();
	}

	/**
	 * Entry to the logo state (20): the fade starts from its beginning. updateFade loads the logo
	 * when stage is null.
	 */
	private static void resetLogoFade() {
		fadeElapsed = 0L;
		fadeIn = true;
	}

	/**
	 * A uniform pick in 0..n-1. Masking the sign bit keeps the remainder non-negative.
	 */
	private static int randomInt(int n) {
		return (random.nextInt() & 0x7fffffff) % n;
	}

	/**
	 * Whether grid slot 7 (the random pick) sits on a row of its own under the seven fighters. The
	 * grid has at most two columns; when the fighters leave the last row part-filled, slot 7 gets
	 * a fifth row, centred. Navigation on screens 10 and 27 follows the same layout.
	 */
	private static boolean hasExtraRow() {
		int columns = columnCount <= 2 ? columnCount : 2;
		return columns > 1 && 7 % columns != 0;
	}

	/**
	 * The background of the character grid, below the 18 px header strip, so the title that
	 * drawMenu has just drawn in the header stays.
	 */
	private static void paintBackground(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(591892);
		g.fillRect(0, 18, 176, 190);
	}

	/**
	 * Prepares the current screen again where it is (entries, flags, soft keys, layout) after its
	 * data changed, without touching the screen history. Nothing happens before the first screen.
	 */
	private static void refreshMenu() {
		if (currentScreen < 0) {
			return;
		}
		switchScreen(currentScreen, cursorRow, false);
	}

	/**
	 * Yes on screen 19: the progress (points, weapons, costumes, fighters, achievements, stages,
	 * survival best) goes back to the defaults and is saved at once. Settings stay.
	 */
	private static void resetAndSaveProgress() {
		resetProgress();
		saveSettings();
	}

	/**
	 * After a language change the text bank holds new, unconverted texts: the code table is read
	 * again when next needed, textConverted returns to the state of fresh texts (as after
	 * initGame), and the lists built from texts are rebuilt on the next paint.
	 */
	private static void rebuildMenus() {
		mirrorGlyphTexts = null;
		textConverted = true;
		cursorMoved = true;
	}

	/**
	 * Runs after every menu action. The next paint redraws the whole screen, and on a list screen
	 * the label under the cursor is measured again, since an action may change its value text.
	 */
	private static void onMenuChanged() {
		dirty = true;
		if (currentScreen >= 0 && screenKind(currentScreen) == 0 && currentMenu != null
				&& cursorRow >= 0 && cursorRow < currentMenu.length) {
			updateStatusLabel();
		}
	}

	/**
	 * A fighter has started its finisher at world point (x, y), 22.10 fixed point: the camera heads
	 * there, and the finishing sequence (subMode 2) waits until it has arrived (isCameraMoving).
	 */
	static void onFinisherStarted(int x, int y) {
		setTarget(x, y);
	}
}
