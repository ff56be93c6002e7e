import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas whose input, timing and screen state all live in static fields. Key state is kept as
 * 64-bit masks, one bit per bitGroups row.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static int mode;
	/**
	 * In the key masks, bit k stands for bitGroups[k]. startTime holds the keys now down,
	 * startTime2 the keys pressed since it was last cleared, and frameTime the keys released.
	 */
	public static long startTime = 0L;
	public static long startTime2 = 0L;
	public static long changedKeys = 0L;
	public static int keyCount;
	public static long[] keyTimestamps;
	public static long elapsedTime2 = 0L;
	public static long frameTime = 0L;
	public static long frameTimeD = 0L;
	/**
	 * Collects held keys in updateKeyState: at once on a fresh press, else about every 300 ms
	 * while they stay down.
	 */
	public static long accumulatedKeys = 0L;
	private static long lastTickTime = 0L;
	private static int peakLevel = 0;
	private static int cheatBuffer;
	/**
	 * Set to 100000 by initKeys, so cheatBuffer keeps only its last five digits.
	 */
	private static int cheatModulus;
	private static boolean cheatEnabled = true;
	private static long frameStartTime;

	// Key codes for each key bit: digits 0-9, '#', '*', soft keys and directions; the rest are unassigned
	private static final int[][] bitGroups = new int[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5}, {-3},
			{-4}, {-1}, {-2}, new int[0], {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};

	public static long cheatFlags;
	public static GameCanvas instance;
	public static boolean slowFrame = true;
	private static long timerStart;
	private static long timerValue = 0L;
	public static int counter = 1;
	public static Random random;
	public static short flagBits;
	private static byte screenState = 0;
	public static SoulCalibur midlet;
	static int eventCount;
	static int cursor;
	static int cursorX;
	static int cursorY;
	static int countdown;
	private static boolean pauseFlag = false;
	static int frameCounter = 0;
	static int frameSkipCounter = 0;
	static long fpsAverage = 0L;
	static boolean statsEnabled = false;
	public static Sprite[] sprites;
	private static Stage leftSprite;
	private static Stage player2;
	public static Stage stage;
	public static int tick;
	public static int frameIndex;
	private static int nextState;
	static int[][] tileMap;
	static int currentMove;
	static boolean[][] blockedCells;
	static int[] bitMasks;
	static int currentFrame;
	static int bonus;
	static int boardWidth;
	static int boardLeft;
	static int[] spriteHits;
	static int[] layerIndexes;
	static byte layerMode;
	static int boardTop;
	static short[][][] frameSets;
	static int[][] dirtyRegions;
	static int counter2;
	static int[] dirtyRows;
	static int[] dirtyCols = new int[5];
	static int counter3;
	static int[] slotValues = new int[5];
	static short[] layerData;
	static int layerCount;
	static int col0;
	static int col1;
	static int viewX;
	static int viewY;
	static int viewWidth;
	static int viewHeight;
	static int scrollX;
	static int scrollY;
	static int targetX;
	static int targetY;
	static int stepX;
	static int stepY;
	static int marginX;
	static int marginY;
	static int spacing;
	public static int[] fillBuffer;
	public static int bannerIndex;
	public static boolean fadeIn = true;
	public static long fadeDuration;
	public static long fadeElapsed;
	static int pauseCounter = 0;
	static boolean animating = false;
	static int offsetX;
	static int listStatus;
	public static String statusText = "SC2Dv";
	static short[][] animFrames = new short[][]{{0, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50}, {0, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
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
	static byte[][] animData = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new byte[0], {8, 0, 18, 11, 7, 8, 27, 10, 1, 0, 0, 0, 0},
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
	static short[][] frameData = new short[][]{{5, 411, 395, 398, 396, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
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
	static int fadeAlpha;
	static int delay;
	static int[][][] frameData2;
	static int currentScreen;
	static short[] currentMenu;
	static int cursorRow;
	static int cursorCol;
	static short[] hitBoxes;
	static short[] menuItems;
	static int pending;
	static int detailY;
	static int detailOffset;
	static int netIndex;
	static int netCount;
	static int bonusIndex;
	static int loadPhase;
	static int loadPhaseMax;
	static int blockTimer;
	static int mapWidth;
	static int mapHeight;
	static boolean confirmPending;
	static int animFrame;
	static int animDelay;
	static int animTimer;
	static int animSpeed;
	static int animIndex;
	static int cellIndex;
	static int cellStart;
	static short[][] cellTable;
	static short[] bannerImage;
	static int currentLevel;
	static int hitCount;
	static int idleFrames;
	public static int difficultyLevel;
	public static int soundVolume;
	static int hitCount3;
	static int curCtl;
	static int comboCount;
	static int[] cellOrder;
	static int optionIndex;
	static long optionTime;
	static short[][] statTable;
	static short[] statValues;
	static short[] statMins;
	static short[] statMaxes;
	static short[] statDeltas;
	static short[] statBases;
	static boolean[] statLocks;
	static int countX;
	static int countY;
	static boolean busyFlag;
	static int altSlot;
	static int optionCount;
	static boolean paused;
	static int effectVolume;
	static int voiceVolume;
	static int brightness;
	static long playTime;
	static int contrast;
	static int gammaLevel;
	static boolean isPaused;
	static int bestRoundCount;
	static short[] scoreRecord;
	static short[] scoreHistory;
	static String playerName = null;
	static short[][] recordTable;
	static short[][] resultTable;
	static boolean hasBought;
	static boolean hasSold;
	static int extraPoints;
	static int rank;
	static int armorStatus;
	static int armorStatus2;
	static long netStart;
	static long clockOffset;
	static long netElapsed;
	static long endTime = 0L;
	static boolean isGameOver = false;
	static boolean busyFlagE;
	static int weaponDmgTimer;
	static int armorDmgTimer;
	static int mapIndex;
	static int optionTotal = 0;
	static boolean inputLock;
	static boolean menuInputLock;
	static int playerScore;
	static int curCharId;
	static boolean fadeActive;
	static int altCharId;
	static int lightLevel;
	static int canvasWidth;
	static short[] curSt;
	static int scoreboardWidth;
	static int cursorRow2;
	static int[][] colorSchemes = new int[][]{{0, 24, 0, 1, 0, -1, -1, 10, 5999827, 13821691, 0, 1, -90, 28, -100, 28, 10339317},
			{1, 26, 0, 0, 0, -1, -1, 13, 4295787, 2274984, 0, 1, -30, 30, -70, 30, 3118198},
			{1, 28, 0, 0, 0, -1, -1, 7, 4283769, 5471119, 0, 1, 0, 0, 0, 0, 5471111},
			{1, 30, 0, 1, 0, -1, -1, 7, 2105894, 6959398, 0, 1, -40, 30, -80, 30, 3024166}};
	static int schemeIndex;
	static int panelX;
	static int panelY;
	static int panelWidth;
	static int panelHeight;
	static long roundStartTime;
	static long roundElapsed;
	static long roundEndTime;
	static int unitCount;
	static int activeUnit;
	static int targetUnit;
	static Rect cameraBounds;
	static Rect subMenu;
	static int actorCount;
	static BattleUnit[] actors;
	static int actorIndex;
	static long actorTime;
	static int effectIndex;
	static int effectCount;
	static int[] layerIds;
	static Rect[] layerRects;
	static int rectCount;
	static boolean rectsDirty;
	static int gaugeValue;
	static int gaugeMax;
	static int gaugeX;
	static int gaugeY;
	static int gaugeWidth;
	static int meterLeft;
	static int meterRight;
	static int meterTop;
	static int meterBottom;
	static int[] counters;
	static int[] soundSepDistances;
	static int sequenceIndex;
	static int sequenceLength;
	static int sequenceStep;
	static int sequenceDelay;
	static int sequenceTimer;
	static long sequenceStart;
	static boolean soundEnabled = false;
	static boolean vibrationEnabled = false;
	static boolean musicPlaying = false;
	static boolean introShown = false;
	static boolean tutorialShown = false;
	static boolean resumeRequested;
	static boolean exitRequested;
	static boolean repaintRequested = false;
	static boolean loadingDone = false;
	static Camera camera;
	static byte[] iconIndexes;
	static boolean iconsLoaded;
	static int[] moveQueue;
	static int[] moveTimes;
	static Offset[] offsets;
	static Rect[] hitRects;
	static Offset baseOffset;
	static int offsetCount;
	static Stage[] stages;
	static int stage1Y;
	static int stage2Y;
	static int stageX;
	static int stageWidth;
	static int stageHeight;
	static int floorY;
	static int ceilingY;
	static int leftBound;
	static int rightBound;
	static int shakeX;
	static int shakeY;
	static int shakeTimer;
	static int flashTimer;
	static int flashColor;
	static long[] swordClashTimers;
	static int[] moveIds;
	static int[] moveFrames;
	static int[] moveDamage;
	static String[] labels;
	static int[] labelX;
	static int[] labelY;
	static int labelCount;
	static int labelIndex;
	static int labelTimer;
	static int labelColor;
	static Rect[] areaRects;
	static int[] areaIds;
	static int areaCount;
	static long saveTime;
	static boolean saveRequested;
	static int pointerX;
	static int pointerY;
	static int dragStartX;
	static int dragStartY;
	static int dragDX;
	static int dragDY;
	static int touchState;
	static int touchIndex;
	static int touchCount;
	static int scrollOffset;
	static int scrollMax;
	static int scrollSpeed;
	static int listTop;
	static int listSize;
	static int listIndex;
	static long touchTime;
	static boolean touchActive;
	static Offset startOffset;
	static Offset endOffset;
	static boolean offsetsReady;
	static byte offsetMode;

	static {
		int[] indexSetA = new int[] {0, 2, 3 };
		int[] indexSetB = new int[] {
			0, 1, 2, 3, 4,
			7, 8, 9, 10,
			13, 14, 15, 16, 17,
			(18), (19), (20), (21), (22), (23), (24), (25), (26),
			(27), (28), (29), (30),
			(31), (32), (33), (34), (35),
			(36), (37), (38), (39), (40),
			(41), (42), (43), (44), (45),
			(46), (46), (47), (48)
		};
		int[] indexSetD = new int[] { 0, 0 };
		int[] indexSetC = new int[] {
			0, 1, 2, 3, 4, 5, 6, 15
		};
		short[] fadeTable = {
			1000, 999, 997, 994, 990, 984,
			978, 970, 961, 951, 939, 927,
			913, 898, 882, 866, 848, 829,
			809, 788, 766, 743, 719, 694,
			669, 642, 615, 587, 559, 529,
			500, 469, 438, 406, 374, 342,
			309, 275, 241, 207, 173, 139,
			104, 69, 34, 0
		};
		int[] scaleTable = {1024, 1022, 1020, 1017, 1013, 1007, 1001, 993, 984, 973, 961, 949, 934, 919, 903, 886, 868, 848,
				828, 806, 784, 760, 736, 710, 685, 657, 629, 601, 572, 541, 512, 480, 448, 415, 382, 350, 316, 281, 246,
				211, 177, 142, 106, 70, 34, 0};
	}

	/**
	 * Returns a mask with bit k set for each bitGroups row that lists keyCode. A code found in
	 * several rows sets several bits. Code 0 matches every {0} placeholder row, which is why
	 * pressKey drops it first. An unknown code gives 0.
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
	 * its startTime2 bit stays.
	 */
	private static void releaseKey(int keyCode) {
		long mask = keyMaskFor(keyCode);
		if(mask == 0L) return;
		startTime &= ~mask;
		frameTime |= mask;
	}

	public final void keyPressed(int keyCode) {
		pressKey(keyCode);
	}

	private static void pressKey(int keyCode) {
		if(keyCode == 0) return;
		// Records the raw code before mapping, so even keys with no bit are stored here.
		playerScore = keyCode;

		long mask = keyMaskFor(keyCode);
		if(mask == 0L) return;

		// While bit 0x2 of counter is set, every key is swallowed: none is recorded as held or
		// pressed. Only a key in selectMask(32L, 32L) acts, and it resumes the game.
		if((counter & 0x2) == 0x2) {
			if((mask & selectMask(32L, 32L)) != 0L) {
				resumeGame();
				return;
			}
			return;
		}

		// Digit keys build a five-digit cheat code that toggles bits in cheatFlags
		if(cheatEnabled) {
			// Keeps only the digit bits 0-9, so the range 1..512 is met by any single digit key
			// '0' through '9'.
			long cidx = mask & 0x3ffL;

			if((cidx >= 1L) && (cidx <= 512L)) {
				// Shifts the code one decimal place and adds the new digit, then drops all but
				// five digits. Example: buffer 12345, press '6' gives 123456 % 100000 = 23456.
				cheatBuffer *= 10;
				cheatBuffer += indexOfBit(cidx) - indexOfBit(1L);
				cheatBuffer %= cheatModulus;
				// Codes only build up while frameIndex is 50. Otherwise the buffer is cleared
				// here, the switch then sees 0, and only the case 0 branch can act.
				if(frameIndex != 50) {
					cheatBuffer = 0;
				}

				switch(cheatBuffer) {
					// A buffer of 0 also comes from typing zeros or from the reset above, so this
					// bit can be set without a full code.
					case 0:
						if(confirmPending) {
							cheatFlags |= 0x10L;
							cheatBuffer = 0;
						}
						break;
					case 11110:
						// Toggle codes flip their bit on every entry. Set-only codes just OR in
						// their bit and never clear it.
						cheatFlags = (cheatFlags & 0x200L) == 0L ? cheatFlags | 0x200L : cheatFlags & ~0x200L;
						cheatBuffer = 0;
						break;
					case 11111:
						if(confirmPending) {
							cheatFlags |= 1L;
							cheatBuffer = 0;
						}
						break;
					case 12346:
						cheatFlags = (cheatFlags & 0x2000L) == 0L ? cheatFlags | 0x2000L : cheatFlags & ~0x2000L;
						cheatBuffer = 0;
						break;
					case 33333:
						// Unlike most codes, this one and 99999 act only while confirmPending is
						// false.
						if(!confirmPending) {
							cheatFlags |= 4L;
							cheatBuffer = 0;
						}
						break;
					case 77777:
						if(confirmPending) {
							cheatFlags |= 2L;
							cheatBuffer = 0;
						}
						break;
					case 98710:
						cheatFlags = (cheatFlags & 0x10000L) == 0L ? cheatFlags | 0x10000L : cheatFlags & ~0x10000L;
						cheatBuffer = 0;
						break;
					case 98732:
						if(confirmPending) {
							cheatFlags = (cheatFlags & 0x8000L) == 0L ? cheatFlags | 0x8000L : cheatFlags & ~0x8000L;
							cheatBuffer = 0;
						}
						// This code clears the buffer even when confirmPending is false. Other
						// guarded codes keep their digits, so a later key can still shift on from
						// them.
						cheatBuffer = 0;
						break;
					case 98764:
						if(confirmPending) {
							cheatFlags |= 0x4000L;
							cheatBuffer = 0;
						}
						break;
					case 99990:
						if(confirmPending) {
							cheatFlags = (cheatFlags & 0x1000L) == 0L ? cheatFlags | 0x1000L : cheatFlags & ~0x1000L;
							cheatBuffer = 0;
						}
						break;
					case 99999:
						if(!confirmPending) {
							cheatFlags |= 8L;
							cheatBuffer = 0;
						}
						break;
					default:
						break;
				}
			}
		}

		// Done after the cheat check, so digit keys still count as normal presses.
		startTime 		|= mask;
		startTime2 		|= mask;
	}

	public final void keyReleased(int keyCode) {
		releaseKey(keyCode);
	}

	private static void updateKeyTimes() {
		for(int i = 0; i < keyCount; i++) {
			long m = 1L << i;
			if((changedKeys & m) != 0L) {
				// A second press within 15 ticks counts as a double press
				if(tick - keyTimestamps[i] < 15L) {
					elapsedTime2 |= m;
					// Zeroing the stamp stops a third quick press from chaining into another
					// double press.
					keyTimestamps[i] = 0L;
				} else {
					keyTimestamps[i] = tick;
				}
			}
		}
	}

	private static void initKeys() {
		// One slot per bitGroups row. The masks are long, so the table must stay at 64 rows or
		// fewer.
		keyCount = bitGroups.length;
		keyTimestamps = new long[keyCount];

		cheatModulus = 1;
		cheatBuffer = 0;
		// Clears all cheat bits, including ones toggled on earlier.
		cheatFlags = 0L;
		// 10^5 = 100000, matching the five-digit codes.
		for(int i = 0; i < 5; i++) {
			cheatModulus *= 10;
		}
	}

	private static void updateKeyState() {
		// A fresh press merges at once. A key held with no new press is merged again only after
		// 300 ms, which gives a repeat rate of about 3 per second.
		if(startTime2 != 0L || (System.currentTimeMillis() - lastTickTime > 300L))
		{
			accumulatedKeys |= startTime;
			lastTickTime = System.currentTimeMillis();
		}

		// While peakLevel counts down, all key state is wiped on every call, so input is ignored
		// for that many calls. resetTimers runs once, on the call that reaches 0.
		if(peakLevel > 0) {
			peakLevel--;
			startTime = 0L;
			startTime2 = 0L;
			frameTime = 0L;
			if(peakLevel == 0) {
				resetTimers();
			}
		}
	}
}
