import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	public static int mode;

	public static long startTime;

	public static long startTime2;

	public static long elapsedTime2;

	public static long frameTime;

	public static long frameTimeD;

	public static long accumulatedKeys;

	public static long cheatFlags;

	static int baseWidth;

	static int baseHeight;

	static int counter2;

	static int cursorX;

	static int cursorY;

	static int countdown;

	static long fpsAverage;

	static boolean cheatsEnabled;

	public static Sprite[] sprites;

	public static Stage stage;

	public static int tick;

	public static int frameIndex;

	static int[][] tileMap;

	static int currentMove;

	static boolean[][] blockedCells;

	static int[] bitMasks;

	static int currentFrame;

	static int bonus;

	static int boardLeft;

	static int boardTop;

	static int[] layerIndexes;

	static int[] layerOffsets;

	static byte difficulty;

	static int cursor;

	static int[] indexList;

	static int camX;

	static int animDelay;

	static int animIndex;

	static short[] currentMenu;

	static int currentScreen;

	static int cursorRow;

	static short[] hitBoxes;

	static short[] argHistory;

	static int comboCount;

	static int comboTimer;

	static int comboStep;

	static int comboLimit;

	static int jumpHeight;

	static int firstItemIndex;

	static int currentCode;

	static int dashTimer;

	static int comboCount2;

	static int comboCount3;

	static int blockTimer;

	static boolean confirmPending;

	static int buildCount;

	static int lineHeight;

	static int maxHeight;

	public static int continueFlag;

	static int bestScore;

	static long blinkTimer;

	static short[] armorIds;

	static short[] columnEdges;

	static boolean dirtyFlag;

	static long recordTime;

	static int lightLevel;

	static int curCharId;

	static int difficultyLevel;

	static int subMode;

	static long netStart;

	static long clockOffset;

	static long netElapsed;

	static int cameraScrollY;

	static Rect subMenu;

	static int optionIndex;

	static BattleUnit[] actors;

	static int optionCount;

	static long optionTime;

	static int layerCount2;

	static int[] layerIds;

	static Rect[] layerRects;

	static int optionTotal;

	static boolean paused;

	static int soundVolume;

	static int pendingSlot;

	static int voiceVolume;

	static int brightness;

	static int gammaLevel;

	static int extraPoints;

	static int[] cellOrder;

	static int[] cellSeeds;

	static int currentLevel;

	static int idleFrames;

	static int hitCount3;

	static int keyHeld;

	static long keyTime;

	static boolean busyFlagA;

	static boolean busyFlagB;

	static boolean busyFlagC;

	static boolean busyFlagD;

	static boolean busyFlagE;

	static boolean busyFlagF;

	static boolean busyFlagG;

	static boolean busyFlagH;

	static boolean busyFlagI;

	static boolean rawReady;

	static int dirtyFlags;

	static int dirtyFlags2;

	static boolean effectActive;

	private static void paintLoadingView(Graphics p) {
		GameCanvas.paintLoading(p);
	}

	private static void clearSpriteSlots() {
		sprites[8] = null;
		sprites[14] = null;
	}

	/**
	 * Returns whether any layer has bit 8. When several layers match, the last one wins.
	 */
	private static boolean refreshOptionState() {
		optionIndex = 0;
		boolean found = false;
		for (int idx = 0; idx < layerCount2; ++idx) {
			if ((layerIds[idx] & 8) != 0) {
				optionIndex = layerRects[idx].top;
				found = true;
			}
			if ((layerIds[idx] & 32) != 0) {
				tileMap[lightLevel][4] = layerRects[idx].top;
			}
		}
		return found;
	}

	/**
	 * Uses the first layer with bit 8. Without one, subMenu keeps its old bounds.
	 */
	private static void applyCameraRect() {
		for (int idx = 0; idx < layerCount2; ++idx) {
			if ((layerIds[idx] & 8) != 0) {
				subMenu.setBounds(layerRects[idx].left, cameraScrollY, layerRects[idx].width, layerRects[idx].top);
				return;
			}
		}
	}

	private static void runSubModeStep() {
		switch (subMode) {
		case 1:
			GameCanvas.updateMode1();
			break;
		case 2:
			GameCanvas.updateMode2();
			break;
		case 3:
			GameCanvas.updateMode3();
		}
		// The banner stays frozen while a confirmation is pending.
		if (!confirmPending) {
			Banner.update();
		}
	}

	/**
	 * Mode 2 skips the round info and the banner.
	 */
	private static void paintSubMode(Graphics p) {
		switch (subMode) {
		case 1:
			GameCanvas.paintActors(p);
			break;
		case 2:
			GameCanvas.paintPhaseView(p);
			return;
		case 3:
			GameCanvas.paintOverlayMode(p);
		}
		GameCanvas.paintRoundInfo(p);
		Banner.paint(p);
	}

	static void markNetTime() {
		netElapsed = System.currentTimeMillis();
	}

	/**
	 * Only state 2 shows text. Any other value just stores it. Case 2 and case 3 pass 341 directly
	 * as the 1/1024 fraction.
	 */
	private static void showRoundText(int newBrightness) {
		brightness = newBrightness;
		if (brightness != 2) {
			return;
		}
		Banner.reset();
		String text = null;
		int id = -1;
		int y = -1;
		int timer = 30;
		switch (difficultyLevel) {
		case 1:
			// Pixel row one third down the screen. For example, height 208 gives 70928 >> 10 = 69.
			y = baseHeight * 341 >> 10;
			// vertical position as a 1/1024 fraction of the screen height
			y = ((y + lineHeight) << 10) / baseHeight;
			if (GameCanvas.isRoundTwo(idleFrames)) {
				text = Engine.decodeText(Engine.getText(136));
			} else {
				text = new StringBuffer().append(Engine.decodeText(Engine.getText(135))).append(" ")
						.append(idleFrames + 1).toString();
			}
			id = 137;
			break;
		case 2:
			text = Engine.decodeText(Engine.getText(140));
			text = new StringBuffer().append(text).append(" ").append(gammaLevel + 1).toString();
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
	 * clock runs out outside difficultyLevel 3.
	 */
	private static void updateMode1() {
		int delta = tick - optionCount;
		optionCount = tick;
		long pending = delta + optionTime;
		// keep only the remainder below a step of four ticks
		optionTime = pending - 4L * (pending / 4L);
		applyCameraRect();
		for (int idx = 0; idx < 2; ++idx) {
			GameCanvas.actors[idx].maybeReposition(false);
		}
		for (int idx = 0; idx < 2; ++idx) {
			GameCanvas.actors[idx].tickIdle();
		}
		for (int idx = 0; idx < 2; ++idx) {
			if (GameCanvas.rawReady) {
				GameCanvas.actors[idx].resetQueueLength();
			}
			GameCanvas.actors[idx].updateUnit();
		}
		GameCanvas.updateRacers();
		boolean roundOver = false;
		rawReady = false;
		for (int idx = 0; idx < 2; ++idx) {
			GameCanvas.actors[idx].clampPower();
			rawReady |= GameCanvas.actors[idx].hasFlag(4);
			if (!GameCanvas.actors[idx].canAct() && subMode != 3) {
				roundOver = true;
			}
		}
		if (difficultyLevel != 3) {
			if (clockOffset <= 0L && !roundOver) {
				roundOver = true;
				// A timeout marks busyFlagH, so updateMessages queues its event once.
				busyFlagH = true;
				busyFlagI = false;
			} else {
				if (!roundOver) {
					// Subtracts the real time since the last mark. Re-marking every frame keeps
					// each millisecond from being counted twice. The clock stops while the round
					// is over.
					clockOffset -= System.currentTimeMillis() - netElapsed;
				}
				GameCanvas.markNetTime();
			}
		}
		if (roundOver) {
			GameCanvas.updatePendingSlot();
		}
		if (roundOver && !rawReady) {
			GameCanvas.updatePendingSlot();
			if (pendingSlot != -1) {
				for (int idx = 0; idx < 2; ++idx) {
					if (!GameCanvas.actors[idx].hasFlag(8)) {
						GameCanvas.actors[idx].resetPosition();
					}
					if (pendingSlot == idx) {
						continue;
					}
					if (GameCanvas.actors[idx].canAct()) {
						GameCanvas.actors[idx].resetPosition();
						GameCanvas.actors[idx].setAction(27);
						continue;
					}
					if (paused || GameCanvas.actors[idx].action == 19) {
						continue;
					}
					GameCanvas.actors[idx].setAction(18);
				}
			}
			// Counts round wins. keyHeld is for unit 1 and hitCount3 for unit 0. A draw
			// (pendingSlot -1) gives both a point.
			if (difficultyLevel == 1) {
				if (pendingSlot == 1 || pendingSlot == -1) {
					++keyHeld;
				}
				if (pendingSlot == 0 || pendingSlot == -1) {
					++hitCount3;
					// Adds 100 to each of these three totals and saves only when unit 0 has taken
					// the match.
					if (getRoundWinner() == 0) {
						cursor += 100;
						currentFrame += 100;
						boardTop += 100;
						GameCanvas.saveSettings();
					}
				}
			}
			GameCanvas.setSubModeState(paused ? 2 : 3);
			GameCanvas.updateMessages();
			if (!isStackEmpty() && isStackTopReady() && !Engine.isPlaying(-3)) {
				int popped = popStack();
				if (popped != -1) {
					Engine.playSound(popped, 1);
				}
			}
			GameCanvas.startTimerDefault(9);
			soundVolume = -1;
		}
		GameCanvas.updateCameraTarget();
		GameCanvas.updateCamera();
		GameCanvas.separateActors();
		GameCanvas.moveRacers();
		GameCanvas.updateSprites();
		GameCanvas.tickEffects();
		GameCanvas.updateBars();
	}

	/**
	 * Pushes two overlapping units apart along x. Positions are fixed point with 10 fraction bits,
	 * so ">> 10" gives whole units. Nothing moves unless at least one unit has flag 16.
	 */
	private static void separateActors() {
		BattleUnit other;
		BattleUnit actor = GameCanvas.actors[actors[0].hasFlag(1) ? 0 : 1];
		boolean canSeparate = true;
		other = actor.getOpponent();
		for (int idx = 0; idx < 2; ++idx) {
			if (!GameCanvas.actors[idx].hasFlag(16)) {
				continue;
			}
			canSeparate = false;
			break;
		}
		if (canSeparate) {
			return;
		}
		// overlap = |dx| in whole units, plus half of each maxCooldown, minus animDelay. For
		// example, dx 10, cooldowns 8 and 6, animDelay 20 gives 10+4+3-20 = -3, so there is no
		// push.
		int overlap = (other.posX - actor.posX >> 10) > 0 ? (other.posX - actor.posX >> 10)
				: -(other.posX - actor.posX >> 10);
		overlap += (other.maxCooldown >> 1) + (actor.maxCooldown >> 1);
		overlap += 0;
		overlap -= animDelay;
		if (overlap <= 0) {
			return;
		}
		// Half the overlap, rounded up, back in fixed point. For example, overlap 5 gives
		// (2<<10)+(1<<10) = 3072, which is 3 units per unit.
		int px = (overlap >> 1 << 10) + ((overlap & 1) << 10);
		for (int a = 0; a < 2; ++a) {
			BattleUnit ba = GameCanvas.actors[a];
			// A unit with flag 1 moves toward +x, the other toward -x.
			int amt = ba.hasFlag(1) ? px : -px;
			for (int b = a + 1; b < 2; ++b) {
				BattleUnit bb = GameCanvas.actors[b];
				int bamt = bb.hasFlag(1) ? px : -px;
				if (!BattleUnit.isInAttackBox(ba.posX + amt, ba.posY) && ba.testBoxes(ba.posX + amt, ba.posY)) {
					if (BattleUnit.isInAttackBox(bb.posX + bamt, bb.posY) || !bb.testBoxes(bb.posX + bamt, bb.posY)) {
						// the second unit is blocked, so the first one takes the whole push
						amt <<= 1;
						if (!BattleUnit.isInAttackBox(ba.posX + amt, ba.posY) && ba.testBoxes(ba.posX + amt, ba.posY)) {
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
					if (BattleUnit.isInAttackBox(bb.posX + bamt, bb.posY) || !bb.testBoxes(bb.posX + bamt, bb.posY)) {
						bb.testBoxes(bb.posX + bamt, bb.posY);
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
			if (GameCanvas.actors[0].isStunned()) {
				for (int idx = 0; idx < 2; ++idx) {
					GameCanvas.actors[idx].paintUnit(p, 0);
				}
			} else {
				for (int idx = 1; idx >= 0; --idx) {
					GameCanvas.actors[idx].paintUnit(p, 0);
				}
			}
		} else {
			// Draws units by level from 0 to 2, so higher levels end up on top.
			for (lvl = 0; lvl < 3; ++lvl) {
				for (int idx = 0; idx < 2; ++idx) {
					if (GameCanvas.actors[idx].level != lvl) {
						continue;
					}
					GameCanvas.actors[idx].paintUnit(p, 0);
				}
			}
		}
		GameCanvas.drawEffects(p);
		GameCanvas.renderHud(p);
		GameCanvas.buildSpriteClips();
	}

	/**
	 * Runs the finishing sequence as a state machine in optionTotal: 0 waits for the winner's
	 * animation, 1 waits for the effect to end, 2 waits for the camera.
	 */
	private static void updateMode2() {
		BattleUnit other;
		GameCanvas.tickEffects();
		for (int idx = 0; idx < 2; ++idx) {
			GameCanvas.actors[idx].clearFlag(2);
			GameCanvas.actors[idx].updateUnit();
		}
		// pendingSlot must be 0 or 1 here. A draw value of -1 would index out of bounds.
		BattleUnit actor = GameCanvas.actors[pendingSlot];
		other = actor.getOpponent();
		switch (optionTotal) {
		case 0: {
			if (!actor.animDone) {
				break;
			}
			GameCanvas.startEffect();
			optionTotal = 1;
			netStart = System.currentTimeMillis();
			return;
		}
		case 1: {
			if (effectActive) {
				break;
			}
			optionTotal = 2;
			netStart = System.currentTimeMillis();
			GameCanvas.setSubModeState(3);
			other.setAction((other.getMoveGroup() & 48) == 0 ? 61 : 19);
			break;
		}
		case 2: {
			if (!isCameraMoving()) {
				// Holds for about 10 frames once the camera settles. Then it puts the loser a
				// quarter screen ahead of the winner on the side flag 1 selects. For example,
				// width 176 gives 44 units, which is 45056 in fixed point.
				if (soundVolume >= 10) {
					soundVolume = -1;
					other.posX = actor.hasFlag(1) ? actor.posX + (baseWidth >> 2 << 10)
							: actor.posX - (baseWidth >> 2 << 10);
					optionTotal = 0;
				} else {
					++soundVolume;
				}
			}
			GameCanvas.updateCamera();
			return;
		}
		}
	}

	/**
	 * Each busy pair makes an event get queued only once per round. busyFlagF lets only one of the
	 * first four fire.
	 */
	private static void updateMessages() {
		if (!busyFlagF) {
			if (busyFlagH && !busyFlagI) {
				pushStack(-1);
				busyFlagH = false;
				busyFlagI = true;
				busyFlagF = true;
			} else if (busyFlagD && !busyFlagE) {
				pushStack(-1);
				busyFlagE = true;
				busyFlagD = false;
				busyFlagF = true;
			} else if (GameCanvas.isWinningState() && !busyFlagA && difficultyLevel != 3) {
				pushStack(-1);
				busyFlagA = true;
				busyFlagF = true;
			} else if (busyFlagC && !busyFlagB) {
				pushStack(-1);
				busyFlagB = true;
				busyFlagC = false;
				busyFlagF = true;
			}
		}
		if (!busyFlagG) {
			if (difficultyLevel == 1) {
				if (pendingSlot == -1) {
					pushStack(-1);
					busyFlagG = true;
				}
				switch (getRoundWinner()) {
				case 0: {
					pushStack(-1);
					busyFlagG = true;
					break;
				}
				case 1: {
					pushStack(-1);
					busyFlagG = true;
					break;
				}
				}
			} else if (difficultyLevel == 3) {
				busyFlagG = true;
			} else if (!paused) {
				switch (pendingSlot) {
				case -1: {
					pushStack(-1);
					break;
				}
				case 1: {
					pushStack(-1);
					break;
				}
				case 0: {
					pushStack(-1);
					break;
				}
				}
				busyFlagG = true;
			}
			if (pendingSlot == 0) {
			}
			Engine.stopSounds();
			busyFlagG = true;
			pushStack(-1);
		}
	}

	private static void updateMode3() {
		GameCanvas.updateMessages();
		if (!isStackEmpty() && isStackTopReady() && !Engine.isPlaying(-3)) {
			int evtId = popStack();
			if (evtId != -1) {
				Engine.playSound(evtId, 1);
			}
		}
		int x;
		int y;
		BattleUnit me = GameCanvas.actors[0];
		BattleUnit other = GameCanvas.actors[1];
		BattleUnit leader = null;
		BattleUnit rival = null;
		if (me.canAct() ^ other.canAct()) {
			// only one unit is still standing: follow it
			leader = GameCanvas.actors[pendingSlot];
			rival = leader.getOpponent();
			x = leader.posX;
			y = leader.posY;
		} else {
			x = me.posX + (other.posX - me.posX >> 1);
			y = me.posY + (other.posY - me.posY >> 1);
		}
		GameCanvas.setTarget(x, y);
		for (int idx = 0; idx < 2; ++idx) {
			GameCanvas.actors[idx].clearFlag(2);
			GameCanvas.actors[idx].updateAi();
		}
		GameCanvas.updateRacers();
		GameCanvas.updateCamera();
		GameCanvas.updateSprites();
		GameCanvas.tickEffects();
		GameCanvas.updateBars();
		if (leader == null || rival == null) {
			// On a draw, unit 1 drives the sequence.
			leader = GameCanvas.actors[pendingSlot == -1 ? 1 : pendingSlot];
		}
		switch (optionTotal) {
		case 0: {
			if (!leader.animDone) {
				break;
			}
			GameCanvas.startEffect();
			optionTotal = 1;
			netStart = System.currentTimeMillis();
			return;
		}
		case 1: {
			if (effectActive) {
				break;
			}
			optionTotal = 2;
			netStart = System.currentTimeMillis();
			return;
		}
		case 2: {
			// Moves on only after at least 4 s in this state, an idle banner, and no sound -3
			// playing. Unless the round was a draw, the leader must also be in action 26.
			if (!leader.animDone || leader.action != 26 && pendingSlot != -1
					|| System.currentTimeMillis() - netStart <= 4000L || !Banner.isIdle() || Engine.isPlaying(-3)) {
				break;
			}
			switch (difficultyLevel) {
			case 2: {
				GameCanvas.extraPoints = GameCanvas.actors[0].stateCode;
				break;
			}
			case 3: {
				GameCanvas.startRound();
				return;
			}
			}
			if (!Engine.isPlaying(-1)) {
				GameCanvas.startPhase(61, 10);
			}
		}
		}
	}

	/**
	 * Keeps one bit per currentMove and saves only the first time the bit is set. Moves above 7
	 * fall outside the byte cast and are lost.
	 */
	private static void setDifficultyBit() {
		if ((difficulty & 1 << currentMove) == 0) {
			difficulty = (byte) (difficulty | 1 << currentMove);
			startTimerDefault(10);
			GameCanvas.saveSettings();
		}
	}

	private static boolean isWinningState() {
		boolean won = false;
		if (pendingSlot != -1) {
			if (difficultyLevel == 2) {
				if (actors[pendingSlot].stateCode == 240 || actors[pendingSlot].stateCode == extraPoints + 48) {
					won = true;
				}
			} else if (actors[pendingSlot].stateCode == 240) {
				won = true;
			}
		}
		return won;
	}

	private static void paintOverlayMode(Graphics p) {
		GameCanvas.paintActors(p);
		p.setClip(0, 0, 176, 208);
		Engine.setFont(0);
		Engine.setColor(0);
		// -1 means no fade is running. Past 10, the fade is finished.
		if (soundVolume == -1 || soundVolume > 10) {
			return;
		}
		// fade the screen out, drawing the leading unit above the shade
		int aa = soundVolume * 255 / 10 & 0xFF;
		fillPatternArea(p, 0, 0, baseWidth, baseHeight, aa << 24);
		if (pendingSlot != -1) {
			actors[pendingSlot].paintUnit(p, 0);
		}
	}

	private static void paintPhaseView(Graphics p) {
		switch (optionTotal) {
		case 0:
			return;
		case 1:
			GameCanvas.drawEffects(p);
			return;
		}
		GameCanvas.paintActors(p);
		p.setClip(0, 0, 176, 208);
	}

	static int getOptionIndex() {
		return optionIndex;
	}

	/**
	 * Switching state restarts netStart and keyTime. State 3 queues up to three banner lines.
	 */
	private static void setSubModeState(int newSubMode) {
		subMode = newSubMode;
		netStart = System.currentTimeMillis();
		keyTime = 0L;
		int l1 = -1;
		int l2 = -1;
		int l3 = -1;
		int l4 = -1;
		int l5 = -1;
		switch (subMode) {
		case 3: {
			switch (pendingSlot) {
			case 0:
			case 1: {
				if (paused) {
					l2 = 150;
					l3 = 151;
				} else if (GameCanvas.isWinningState()) {
					l2 = 143;
				} else {
					l2 = 142;
					busyFlagC = true;
				}
				switch (difficultyLevel) {
				case 0: {
					l4 = 140;
					l5 = pendingSlot == 1 ? 146 : 141;
					break;
				}
				case 2: {
					if (pendingSlot == 0) {
						l4 = 147;
						break;
					}
					l4 = 148;
					break;
				}
				case 1: {
					if (GameCanvas.getRoundWinner() == 0) {
						l4 = 147;
						break;
					}
					if (GameCanvas.getRoundWinner() != 1)
						break;
					l4 = 148;
					break;
				}
				}
				break;
			}
			case -1: {
				if (clockOffset <= 0L) {
					l1 = 327;
				}
				GameCanvas.startTimerDefault(14);
				l2 = 149;
				if (difficultyLevel == 1) {
					if (GameCanvas.getRoundWinner() == 0) {
						l4 = 147;
						break;
					}
					if (GameCanvas.getRoundWinner() != 1)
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
		// changes action, to 26, when paused is set.
		if (subMode == 3 && optionTotal == 2) {
			for (int idx = 0; idx < 2; ++idx) {
				if (idx == pendingSlot) {
					if (!paused)
						continue;
					actors[idx].setAction(26);
					continue;
				}
				if (!actors[idx].canAct()) {
					continue;
				}
				actors[idx].resetPosition();
				actors[idx].setAction(27);
			}
		}
	}

	/**
	 * Raises the counter for timerId toward getLimit. It is skipped until continueFlag reaches
	 * that timer's threshold, and skipped in difficultyLevel 3. Reaching the limit shows its name.
	 */
	static void startTimerDefault(int timerId) {
		if (continueFlag < layerOffsets[timerId]) {
			return;
		}
		int limit = getLimit(timerId);
		boolean triggered = false;
		// Here the counter is a high mark of gammaLevel+1, not a step count.
		if (timerId == 15 && difficultyLevel == 2) {
			if (layerIndexes[timerId] < gammaLevel + 1) {
				layerIndexes[timerId] = gammaLevel + 1;
				triggered = true;
			}
		} else if (layerIndexes[timerId] < limit && difficultyLevel != 3) {
			++layerIndexes[timerId];
			triggered = true;
			if (layerIndexes[timerId] == limit) {
				String bName = Engine.decodeText(Engine.getText(getKeyCode(timerId)));
				String uiTxt = Engine.decodeText(Engine.getText(107));
				uiTxt = new StringBuffer().append(uiTxt).append(" : ").append(bName).toString();
				showText(uiTxt, 0);
			} else {
				switch (timerId) {
				case 7:
				case 8: {
					// Timers 7 and 8 still count, but they skip the save when the last save was
					// under 10 s ago.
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
	 * gives 1. When idleFrames is 2, the higher count wins and a tie goes to 1. When both counts
	 * are 2, the result is also 1.
	 */
	private static int getRoundWinner() {
		if (hitCount3 >= 2 && hitCount3 > keyHeld) {
			return 0;
		}
		if (keyHeld >= 2) {
			return 1;
		}
		if (GameCanvas.isRoundTwo(idleFrames)) {
			if (hitCount3 > keyHeld) {
				return 0;
			}
			return 1;
		}
		return -1;
	}

	private static boolean isRoundTwo(int rr) {
		if (rr == 2) {
			return true;
		}
		return false;
	}

	/**
	 * A dirty restart keeps the chosen cells and steps currentLevel back. A fresh start draws six
	 * new cells.
	 */
	private static void resetRound(boolean dirty) {
		voiceVolume = 0;
		GameCanvas.showRoundText(2);
		dirtyFlag = dirty;
		if (difficultyLevel == 1) {
			idleFrames = 0;
			hitCount3 = 0;
			keyHeld = 0;
			if (!dirty) {
				currentLevel = 0;
				for (int idx = 0; idx < 6; ++idx) {
					cellOrder[idx] = pickFreeIndex7();
					cellSeeds[idx] = pickFreeIndex4();
				}
			} else {
				--currentLevel;
			}
		}
		GameCanvas.clearStack();
	}

	private static void paintRoundInfo(Graphics p) {
		if (brightness != 2) {
			return;
		}
		Engine.setFont(0);
		Engine.setColor(0);
		switch (difficultyLevel) {
		case 1: {
			String string = null;
			int y = baseHeight * 341 >> 10;
			string = new StringBuffer().append(Engine.decodeText(Engine.getText(87 + curCharId))).append(" ")
					.append(Engine.decodeText(Engine.getText(131))).append(" ")
					.append(Engine.decodeText(Engine.getText(87 + cellOrder[currentLevel]))).toString();
			Engine.drawText(p, string, baseWidth * 512 >> 10, y, 17);
		}
		}
	}

	/**
	 * The unit with the higher stateCode wins. Equal codes give -1, which the callers treat as a
	 * draw.
	 */
	private static void updatePendingSlot() {
		pendingSlot = actors[0].stateCode == actors[1].stateCode ? -1
				: actors[0].stateCode > actors[1].stateCode ? 0 : 1;
	}

	/**
	 * voiceVolume counts frames, and it stops while confirmPending is set. Outside difficultyLevel
	 * 1, queued sounds wait until frame 31. After frame 38, with the queue empty and nothing
	 * playing, the state moves to 4.
	 */
	private static void tickTransition() {
		switch (brightness) {
		case 2: {
			if (!isStackEmpty() && isStackTopReady() && !Engine.isPlaying(-3)
					&& (difficultyLevel == 1 || voiceVolume > 30)) {
				int evtId = popStack();
				if (evtId != -1) {
					Engine.playSound(evtId, 1);
				}
			}
			if (!confirmPending) {
				++voiceVolume;
			}
			if (voiceVolume > 38 && isStackEmpty() && !Engine.isPlaying(-3)) {
				voiceVolume = 0;
				GameCanvas.showRoundText(4);
				dirtyFlags = -1;
				dirtyFlags2 = -1;
			}
		}
		}
	}

	/**
	 * Aims the camera at the midpoint of the two units, or at the only one still able to act. The
	 * midpoint is me + (dx >> 1), so the two positions are never added together.
	 */
	private static void updateCameraTarget() {
		boolean inAir = true;
		BattleUnit me = actors[0];
		BattleUnit other = actors[1];
		// Starts above any real left edge so the first cell of type 8 sets it.
		int minLeft = 1023998976;
		int maxRight = 0;
		Rect bottomRect = null;
		for (int j = 0; j < 2; ++j) {
			BattleUnit a = actors[j];
			if (a.hasFlag(16)) {
				inAir = false;
			}
			int v = a.stage.cellAt(a.cellX, a.cellY);
			int vLen = a.stage.cellCounts[v];
			for (int u = 0; u < vLen; ++u) {
				if (a.stage.cellTypes[v][u] != 8) {
					continue;
				}
				if (a.hasFlag(128)) {
					bottomRect = a.hitRects[u];
				}
				minLeft = minLeft <= a.hitRects[u].left ? minLeft : a.hitRects[u].left;
				maxRight = maxRight >= a.hitRects[u].width ? maxRight : a.hitRects[u].width;
				break;
			}
		}
		int minRight = (maxRight - minLeft >> 10) + 0;
		animIndex = 6144;
		int x = 0;
		int y = 0;
		if (me.canAct() && other.canAct()) {
			if ((minRight - animDelay > 0) && inAir) {
				x = bottomRect.left;
			} else {
				x = me.posX + (other.posX - me.posX >> 1);
			}
			y = me.posY + (other.posY - me.posY >> 1);
			int pad = animDelay << 10;
			if (minLeft < camX || camX + pad < maxRight) {
				animIndex = 6144;
			}
		} else {
			BattleUnit unit = me.canAct() ? me : other;
			x = unit.posX;
			y = unit.posY;
		}
		GameCanvas.setTarget(x, y);
	}

}
