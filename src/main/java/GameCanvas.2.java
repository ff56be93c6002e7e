import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
        implements Runnable, PlayerListener
{
    public static int mode;
    public static long heldKeys;
    public static long startTime2;
    public static long changedKeys;
    public static long auxKeys;
    public static long frameTime;
    public static long frameTimeD;
    public static long repeatKeys;
    private static long keyResetTime;
    private static int peakLevel;
    private static int cheatBuffer;
    private static long heldKeyBits;
    private static final int[][] keyCodesByBit;
    public static long cheatFlags;
    public static GameCanvas instance;
    public static boolean slowFrame;
    private static long nowTime;
    private static long lastTime;
    public static int counter;
    public static Random random;
    public static short flagBits;
    private static byte screenState;
    public static SoulCalibur midlet;
    static int countdown;
    static int baseWidth;
    static int baseHeight;
    static int counter2;
    static int cursorX;
    private static boolean pauseFlag;
    static int cursorY;
    static int fpsSamples;
    static long fpsAverage;
    static boolean cheatsEnabled;
    public static Sprite[] sprites;
    public static GameData gameData;
    public static int tick;
    public static int frameIndex;
    private static int nextState;
    static int[][] tileMap;
    static int currentMove;
    static int[] bitMasks;
    static int currentFrame;
    static int bonus;
    static int keyHeld;
    static int boardTop;
    static int[] slotCounters;
    static int[] SRAM_OFFSETS;
    static byte difficulty;
    static short[][][] tileData;
    static int[][] matrixData;
    static int[] indexList;
    static short[] shapeData;
    static int camX;
    static int camY;
    static int screenBottom;
    static int menuX;
    static int menuY;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int viewWidth;
    static int viewHeight;
    static int animLoops;
    static int animCount;
    static int animTotal;
    static int animSpeed;
    static int animIndex;
    static short[][] animFrames;
    static short[][] frameData;
    static int panelIndex;
    static int currentScreen;
    static short[] argHistory;
    static int roundResult;
    static int roundTimer;
    static boolean confirmPending;
    static int lineHeight;
    public static int selectedIndex;
    static long roundStartTime;
    static boolean isPaused;
    static boolean layoutChanged;
    static int playerScore;
    static int altSlot;
    static int curCharId;
    static int difficultyLevel;
    static int subMode;
    static long clockOffset;
    static int canvasWidth;
    static int canvasHeight;
    static BattleUnit[] actors;
    static boolean paused;
    static int pendingSlot;
    static int effectVolume;
    static int brightness;
    static int contrast;
    static int hitCount3;
    static int bestRoundCount;
    static int[] cellSeeds;
    static int currentLevel;
    static int idleFrames;
    static int stageCounter;
    static int stageStep;
    static long keyTime;

    private static void resetInput() {
        changedKeys = 0L;
        frameTimeD = 0L;
        repeatKeys = 0L;
        auxKeys = 0L;
        // 仍按住的按鍵於每幀重新送出其鍵碼
        long bits = heldKeyBits;
        // Only the low 32 bits are scanned, and every set bit i needs a row keyCodesByBit[i].
        for (int bit = 0; bit < 32; bit++) {
            if ((bits & 1L) != 0L) {
                for (int k = 0; k < keyCodesByBit[bit].length; k++) {
                    applyKeyCode(keyCodesByBit[bit][k]);
                }
            }
            bits >>= 1;
        }
    }

    private static void resetTimers() {
        startTime2 = 0L;
        changedKeys = 0L;
        frameTime = 0L;
        frameTimeD = 0L;
        heldKeys = 0L;
        repeatKeys = 0L;
        keyResetTime = System.currentTimeMillis();
    }

    private static int bitIndex(long mask) {
        for (int i = 0; i < keyCodesByBit.length; i++) {
            if (1L << i == mask) {
                return i;
            }
        }
        // Returned when mask is not a single bit within the table. A mask of 4 gives 2, and a mask
        // of 6 gives this value.
        return Integer.MIN_VALUE;
    }

    private static void clearInput(long mask, long altMask) {
        long held;
        long cleared;
        if (mode == 1) {
            changedKeys &= ~altMask;
            held = heldKeys;
            cleared = altMask;
        }
        else {
            // The key leaves both the pressed set and the held set, so it reads as neither until
            // pressed again.
            changedKeys &= ~mask;
            held = heldKeys;
            cleared = mask;
        }
        heldKeys = held & ~cleared;
    }

    private static boolean anyKeyPressed() {
        return changedKeys != 0L;
    }

    /**
     * In mode 1, every input helper tests altMask instead of mask.
     */
    public static boolean isHeld(long mask, long altMask) {
        if (mode == 1) {
            return (changedKeys & altMask) != 0L;
        }
        return (changedKeys & mask) != 0L;
    }

    public static boolean isReleased(long mask, long altMask) {
        if (mode == 1) {
            return (frameTimeD & altMask) != 0L;
        }
        return (frameTimeD & mask) != 0L;
    }

    public static boolean isDown(long mask, long altMask) {
        if (mode == 1) {
            return (heldKeys & altMask) != 0L;
        }
        return (heldKeys & mask) != 0L;
    }

    private static long pickKey(long mask, long altMask) {
        if (mode == 1) {
            return altMask;
        }
        return mask;
    }

    private static void resetKeys(int level) {
        // peakLevel only rises.
        if (peakLevel < level) {
            peakLevel = level;
        }
        heldKeys = 0L;
        startTime2 = 0L;
        changedKeys = 0L;
        frameTime = 0L;
        frameTimeD = 0L;
    }

    protected GameCanvas() {}

    public GameCanvas(SoulCalibur midlet, Display display) {
        this.midlet = midlet;
        // instance must be set before startLoading, which hands it to the Loader.
        instance = this;
        Engine.init();
        this.random = new Random();
        setFullScreenMode(true);
        this.initKeys();
        startLoading();
        // Seeds lastTime so the first frame delta is not measured from zero.
        updateFrameDelta();
        // Clears bit 0x4, so neither pauseGame nor the gap check in run can pause until it is set
        // again.
        counter &= 0xFFFFFFFB;
    }

    private static long updateFrameDelta() {
        nowTime = System.currentTimeMillis();
        long delta = nowTime - lastTime;
        lastTime = nowTime;
        return delta;
    }

    public static void exitGame() {
        try {
            stopGame();
            midlet.notifyDestroyed();
        } catch (Exception e) {}
    }

    public static DataInputStream openResource(String name) throws Exception {
        String str = "/" + name;
        InputStream stream;

        // The name is resolved from the class path root of SoulCalibur. A missing resource raises
        // IOException naming the path.
        if ((stream = Class.forName("SoulCalibur").getResourceAsStream(str)) == null) {
            throw new IOException("File not found: " + str);
        }

        return new DataInputStream(stream);
    }

    public final void paint(Graphics graphics) {
        synchronized (graphics) {
            if (Engine.isQuitRequested()) {
                return;
            }
            // Nothing is drawn while screenState is 1. An overlay outranks the pause screen, which
            // outranks the state's own painting.
            if (screenState != 1) {
                if (Engine.overlay != 0) {
                    Engine.paintOverlay(graphics);
                }
                else if ((counter & 0x2) == 2) {
                    Engine.paintPaused(graphics);
                }
                else {
                    paintState(graphics);
                }
            }
        }
    }

    public final void run() {
        // The loop runs while bit 0x1 of counter is set. While bit 0x2 is set it only repaints,
        // every 100 ms.
        while ((counter & 0x1) == 1) {
            tick += 1;
            try {
                if (Engine.isQuitRequested()) {
                    exitGame();
                    return;
                }
                if ((counter & 0x2) == 2) {
                    Thread.sleep(100L);
                    repaint();
                    serviceRepaints();
                    continue;
                }
            } catch (Exception e) {}

            try {
                Thread.sleep(10L);
            } catch (Exception e) {}

            nowTime = System.currentTimeMillis();
            if (lastTime == 0L) {
                lastTime = nowTime;
            }

            long l = nowTime - lastTime;
            // When flagBits is positive and bit 0x4 is set, a gap between frames longer than
            // flagBits milliseconds pauses the game. hideNotify pauses only when flagBits is not
            // positive.
            if ((flagBits > 0) && ((counter & 0x4) == 4) && (l > flagBits)) {
                pauseGame();
            }

            // With slowFrame, each frame lasts at least 80 ms, so a 30 ms gap sleeps 50 ms. The
            // new time is kept only if it is within one second of nowTime.
            if (slowFrame && (l < 80L)) {
                try {
                    Thread.sleep(80L - l);
                } catch (Exception e) {}

                long l2 = System.currentTimeMillis();
                if (l2 - nowTime < 1000L) {
                    nowTime = l2;
                }
                l = nowTime - lastTime;
            }

            // Caps the step passed to updateGame at 4000 ms, so a long stall produces one bounded
            // step.
            if (l > 4000L) {
                l = 4000L;
            }

            // Order matters. Keys gathered in startTime2 since the last frame become this frame's
            // changedKeys, and frameTime becomes frameTimeD, before the update reads them. Both
            // sources are then emptied for the next frame.
            updateKeyState();
            lastTime = nowTime;
            changedKeys = startTime2;
            startTime2 = 0L;
            updateKeyTimes();
            frameTimeD = frameTime;
            frameTime = 0L;
            if (Engine.overlay != 0) {
                Engine.updateOverlay();
            }
            else if ((counter & 0x2) != 2) {
                int j = 0;
                updateGame(l);
            }

            // This runs after the update so the per-frame key sets stay visible for the whole
            // frame. Held keys are then fed back in as if pressed again.
            resetInput();
            // With bit 0x8 set, the loop waits here in 1 ms sleeps until bit 0x2 is set. pauseGame
            // itself will not set 0x2 while 0x8 is set.
            if ((counter & 0x8) == 8) {
                while ((counter & 0x2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {}
                }
            }
            Engine.endFrame();
            if ((counter & 0x1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    public final void hideNotify() {
        if (flagBits <= 0) {
            pauseGame();
        }
    }

    public static void pauseGame() {
        resetTimers();
        // resetTimers has already run even when the pause is refused. Pausing needs bit 0x4,
        // Engine.canPause and bit 0x1, and is skipped when 0x2 or 0x8 is set.
        if (((counter & 0x4) != 4) || (!Engine.canPause)) {
            return;
        }
        if (((counter & 0x1) != 1) || ((counter & 0x2) == 2) || ((counter & 0x8) == 8)) {
            return;
        }
        counter |= 2;
        Engine.onPause();
        resetStage();
    }

    private static void resumeGame() {
        if ((counter & 0x2) != 2) {
            return;
        }
        resetTimers();
        System.gc();
        Engine.onResume();
        System.gc();
        // Assigning rather than clearing bits leaves exactly 0x1 and 0x4 (value 5), dropping 0x2,
        // 0x8 and every other bit.
        counter = 1;
        counter |= 4;
        // Resets lastTime so the time spent paused is not counted in the next frame's delta.
        updateFrameDelta();
        resumeStage();
    }

    public static void stopGame() {
        if ((counter & 0x1) != 1) {
            return;
        }
        if (Engine.soundOn) {
            Engine.stopSound();
        }
        // Clearing every bit ends the run loop at its next condition check.
        counter = 0;
    }

    private static void startLoading() {
        new Loader(instance);
    }

    public static void requestRepaint() {
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void refreshLayout() {
        changeLayoutCheck(true);
        // counter2 and cursorX now hold 176 and 208. The layout is reapplied only when baseWidth
        // and baseHeight differ from them and no countdown is running. setDefaultSize makes them
        // match, so this fires once until they change again.
        if ((countdown < 1) && ((counter2 != baseWidth) || (cursorX != baseHeight))) {
            setDefaultSize();
            layoutChanged = true;
            // The HUD is laid out only when sprite 46 and both actors exist, so sprites needs more
            // than 46 entries.
            if ((sprites != null) && (actors != null) && (sprites[46] != null) && (actors[0] != null) && (actors[1] != null)) {
                layoutHud(true);
                updateBars();
            }
        }
    }

    private static void setDefaultSize() {
        changeLayoutCheck(false);
    }

    private static void changeLayoutCheck(boolean requested) {
        if (requested) {
            counter2 = 176;
            cursorX = 208;
        }
        else {
            baseWidth = 176;
            baseHeight = 208;
        }
        if (!requested) {
            // 10-bit fixed point, so a baseHeight of 208 gives 212992.
            screenBottom = (baseHeight << 10);
            viewWidth = baseWidth;
            viewHeight = baseHeight;
        }
    }

    public static void setTarget(int targetX, int targetY) {
        menuX = targetX;
        menuY = targetY;
    }

    // 鏡頭以 10 位元定點數追向目標，每幀最多移動 animIndex，並限制在場景範圍內
    private static void updateCamera() {
        int dx = menuX - camX;
        int dy = menuY - camY;
        int signX = dx >= 0 ? 1 : -1;
        int signY = dy >= 0 ? 1 : -1;
        // Each axis moves by the remaining distance or by animIndex, whichever is smaller, so the
        // camera lands exactly on the target. A dx of 5000 with animIndex 2048 moves 2048.
        camX += signX * ((dx > 0 ? dx : -dx) <= animIndex ? dx > 0 ? dx : -dx : animIndex);
        camY += signY * ((dy > 0 ? dy : -dy) <= animIndex ? dy > 0 ? dy : -dy : animIndex);
        // Positions are 10-bit fixed point. canvasWidth and canvasHeight use the same units, so
        // 204800 >> 10 gives 200 pixels.
        int centerX = camX >> 10;
        int centerY = camY >> 10;
        int maxX = canvasWidth >> 10;
        int maxY = canvasHeight >> 10;
        viewLeft = centerX - viewWidth / 2;
        viewRight = centerX + viewWidth / 2;
        // Y grows upward. The view bottom sits a quarter of the view height below the camera,
        // floored at 0. A centerY of 300 and a viewHeight of 208 give a bottom of 248 and a top of
        // 456.
        viewBottom = (0 >= centerY - viewHeight / 4 ? 0 : centerY - viewHeight / 4);
        viewTop = viewBottom + viewHeight;
        // Shake is applied before clamping, so near a scene edge the clamp can cancel part of the
        // shake.
        applyShake();
        int shift;
        // Only one horizontal edge is corrected. When the scene is narrower than the view, the
        // left edge wins.
        if (viewLeft < 0) {
            shift = 0 - viewLeft;
            viewRight += shift;
            viewLeft += shift;
        }
        else if (viewRight > maxX) {
            shift = viewRight - maxX;
            viewLeft -= shift;
            viewRight -= shift;
        }
        // The top is clamped before the bottom, so when the scene is shorter than the view, the
        // bottom clamp wins and the view starts at 0.
        if (viewTop > maxY) {
            shift = maxY - viewTop;
            viewTop += shift;
            viewBottom += shift;
        }
        if (viewBottom < 0) {
            shift = viewBottom - 0;
            viewTop -= shift;
            viewBottom -= shift;
        }
    }

    static void initShake(int what) {
        switch (what) {
            case 0:
                animLoops = 6;
                animCount = 6;
                animTotal = 10;
                animSpeed = 10;
        }
    }

    private static void applyShake() {
        int i = 0;
        int j = viewLeft;
        int k = viewTop;
        if (animLoops > 0) {
            animLoops -= 1;
            i = 1;
            // The counter is decremented before its parity is tested. After initShake(0),
            // horizontal offsets run +10, -10, +10, -10, +10, -10 over six frames.
            j = animLoops % 2 == 0 ? j - animTotal : j + animTotal;
        }
        if (animCount > 0) {
            animCount -= 1;
            i = 1;
            // After initShake(0), the view is raised by 10, 0, 10, 0, 10, 0 over six frames.
            if (animCount % 2 == 0) {
                k += 0;
            }
            else {
                k += animSpeed;
            }
        }
        if (i != 0) {
            viewLeft = j;
            viewTop = k;
            // Right and bottom are rebuilt from the shaken left and top so the view keeps its
            // size.
            viewRight = (viewLeft + viewWidth);
            viewBottom = (viewTop - viewHeight);
        }
    }

    private static void updateSpriteScreen(Rect rect) {
        rect.screenX = ((rect.worldX >> 10) - viewLeft);
        // Screen Y is flipped, and screenBottom >> 10 equals baseHeight. With baseHeight 208, a
        // world Y of 300 pixels and a viewBottom of 248, the sprite is drawn at 156.
        rect.screenY = ((screenBottom >> 10) - ((rect.worldY >> 10) - viewBottom));
    }

    private static boolean isCameraMoving() {
        return (camX != menuX) || (camY != menuY);
    }

    private static void updateGame(long deltaTime) {
        if (pauseFlag) {
            // cursorY is 10000 divided by the frame delta in milliseconds, so 50 ms gives 200. A
            // zero delta gives 0 instead of dividing by zero.
            cursorY = ((deltaTime == 0L ? 0 : (int) (10000L / deltaTime)));
        }
        // These flags are not applied in state 60. Each one is cleared after acting, so it fires
        // once.
        if ((cheatsEnabled) && (frameIndex != 60)) {
            if ((frameIndex == 50) && (currentScreen == 9)) {
                if ((cheatFlags & 0x4000L) != 0L) {
                    clockOffset = 0L;
                }
                // Unless brightness is 4 and subMode is 1, flags 0x1, 0x2 and 0x10 are dropped
                // before they can act.
                if (((brightness != 4) || (subMode != 1)) && (currentScreen == 9)) {
                    cheatFlags &= ~1L;
                    cheatFlags &= ~2L;
                    cheatFlags &= ~0x10L;
                    cheatBuffer = 0;
                }
                if ((cheatFlags & 0x1L) != 0L) {
                    BattleUnit battleUnit = actors[0];
                    battleUnit.resetMove();
                    battleUnit.resetPosition();
                    BattleUnit bv = battleUnit.getOpponent();
                    bv.resetMove();
                    // Bit 0x1 gives the opponent of actors[0] action 19 and zero health. Bit 0x2
                    // below does the same to actors[0].
                    bv.setAction(19);
                    bv.health = 0;
                    cheatFlags &= ~1L;
                }
                if ((cheatFlags & 0x2L) != 0L) {
                    BattleUnit battleUnit = actors[0];
                    battleUnit.resetMove();
                    battleUnit.setAction(19);
                    battleUnit.health = 0;
                    BattleUnit bv = battleUnit.getOpponent();
                    bv.resetMove();
                    bv.resetPosition();
                    cheatFlags &= ~2L;
                }
                if ((cheatFlags & 0x10L) != 0L) {
                    // Bit 0x10 sets both fighters to 20 health and resets the clock unless
                    // difficultyLevel is 3. The flag is cleared either way.
                    if (difficultyLevel != 3) {
                        BattleUnit battleUnit = actors[0];
                        battleUnit.resetMove();
                        battleUnit.resetPosition();
                        battleUnit.health = 20;
                        BattleUnit bv = battleUnit.getOpponent();
                        bv.resetMove();
                        bv.resetPosition();
                        bv.health = battleUnit.health;
                        clockOffset = 0L;
                    }
                    cheatFlags &= ~0x10L;
                }
            }
            // These flags act outside state 50 as well and are saved at once.
            if ((cheatFlags & 0x8L) != 0L) {
                currentFrame = 9999999;
                cheatFlags &= ~8L;
                saveSettings();
            }
            if ((cheatFlags & 0x4L) != 0L) {
                resetBoard();
                cheatFlags &= ~4L;
                saveSettings();
            }
        }
        // An exception anywhere in this block is swallowed and also skips updateStateChange, so a
        // pending state change waits for a frame that completes. The countdown step below still
        // runs.
        try {
            if (countdown > 0) {
                updateStage();
            }
            refreshLayout();
            switch (frameIndex) {
                case 0:
                    requestState(10);
                    break;
                case 10:
                    if (advanceLoadStep()) {
                        restoreSlot();
                    }
                    break;
                case 20:
                    updateFade(deltaTime);
                    break;
                case 30:
                    restartStage();
                    break;
                case 40:
                    updateMenu();
                    break;
                case 50:
                    updateInput();
                    break;
                case 59:
                    if (runRoundStep(currentMove)) {
                        requestState(60);
                    }
                    break;
                case 60:
                    if (isHeld(8192L, 8192L)) {
                        if (!paused) {
                            changeScreen(9);
                            Engine.resetState();
                        }
                        // Consumes the key so the screen change is not repeated next frame. While
                        // paused is set, the key is consumed without changing screen.
                        clearInput(8192L, 8192L);
                    }
                    else {
                        tickCombo3();
                        clearArgHistory();
                    }
                    break;
                case 61:
                    if (runCleanupStep()) {
                        if (isInMatch()) {
                            if (((pendingSlot == 0) || (pendingSlot == 1)) && (currentScreen != 8)) {
                                currentFrame = (keyHeld + bonus + boardTop);
                            }
                            boardTop = 0;
                        }
                        if (difficultyLevel == 2) {
                            if (pendingSlot == 0) {
                                hitCount3 += 1;
                                // In difficultyLevel 2, a pendingSlot of 0 extends hitCount3 and
                                // any new best is saved immediately. Any other result resets the
                                // count.
                                if (hitCount3 > bestRoundCount) {
                                    bestRoundCount = hitCount3;
                                    saveSettings();
                                }
                                resetRound(false);
                                startPhase(59, 10);
                            }
                            else {
                                hitCount3 = 0;
                                contrast = 0;
                                if ((pendingSlot != 0) && (pendingSlot != 1)) {
                                    changeScreen(2);
                                }
                                else {
                                    changeScreen(31);
                                }
                            }
                        }
                        else if (difficultyLevel == 1) {
                            int i = chooseAction();
                            // idleFrames counts consecutive -1 results from chooseAction, because
                            // any other result resets it to 0.
                            idleFrames += 1;
                            altSlot = i;
                            if (i != -1) {
                                currentLevel += 1;
                                idleFrames = 0;
                                stageCounter = 0;
                                stageStep = 0;
                            }
                            switch (i) {
                                case 0:
                                    if (currentLevel == 6) {
                                        markUnlocked(1);
                                        // indexList[curCharId] must be 0..31 to name a bit of
                                        // effectVolume.
                                        effectVolume |= 1 << indexList[curCharId];
                                        setHighFlags(curCharId);
                                        saveSettings();
                                    }
                                    changeScreen(22);
                                    break;
                                case 1:
                                    if (currentScreen != 8) {
                                        changeScreen(30);
                                    }
                                    else {
                                        changeScreen(2);
                                    }
                                    break;
                                default:
                                    selectMove(2);
                                    // currentLevel must stay within cellSeeds. A -1 result also
                                    // reaches this branch with currentLevel unchanged.
                                    currentMove = cellSeeds[currentLevel];
                                    startPhase(59, 10);
                                    break;
                            }
                        }
                        else {
                            changeScreen(2);
                        }
                    }
                    break;
                case 100:
                    saveSettings();
                    releaseResources();
                    exitGame();
                    break;
                default:
                    break;
            }
            updateStateChange();
        }
        catch (Exception e) {}
        // While countdown is positive, updateStage runs both before and after the state update.
        if (countdown > 0) {
            updateStage();
            countdown -= 1;
        }
        isPaused = false;
    }

    public static boolean isInMatch() {
        return (difficultyLevel == 1) || (difficultyLevel == 2);
    }

    private static void requestState(int state) {
        // Requesting the current state does nothing.
        if (state != frameIndex) {
            nextState = state;
        }
    }

    /**
     * A requested state takes effect only here, after the current state's update has run, so the
     * new state first updates on the next frame. The entry work in this switch runs once per
     * transition.
     */
    private static void updateStateChange() {
        if (nextState == frameIndex) {
            return;
        }
        frameIndex = nextState;
        switch (frameIndex) {
            case 10:
                startPhase(10, 11);
                return;
            case 20:
                Engine.resetState();
                resetBoard2();
                return;
            case 40:
                loadMenuScreens();
                return;
            case 60:
                updateStage();
                break;
            default:
                break;
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        Engine.onPlayerEvent(event);
    }

    private static void resetStage() {
        clearRoundState();
        Engine.resetState();
    }

    private static void resumeStage() {
        // isPaused stays true for one update, and updateGame clears it at its end.
        isPaused = true;
        clearRoundState();
        switch (frameIndex) {
            case 60:
                if (!paused) {
                    changeScreen(9);
                    Engine.resetState();
                    updateStateChange();
                }
                break;
            default:
                break;
        }
    }

    private static void updateStage() {
        switch (frameIndex) {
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
        int i = 0;
        graphics.setColor(16776960);
        // Only text followed by a separator is drawn, so each line must end with one. The
        // separator is skipped as a single character, so it must be one character long.
        do {
            i = text.indexOf(separator);
            if (i >= 0) {
                graphics.drawString(text.substring(0, i), 0, y, 0);
                text = text.substring(i + 1);
                y += lineHeight;
            }
        } while (i >= 0);
    }

    private static void paintState(Graphics graphics) {
        if (!confirmPending) {
            // keyTime counts painted frames while no confirmation is pending.
            keyTime += 1L;
        }
        switch (frameIndex) {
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
                paintMenu(graphics);
                break;
            case 50:
                paintFrame(graphics);
                break;
            case 59:
                paintRoundScreen(graphics);
                break;
            case 60:
                paintBattleScreen(graphics);
                break;
            case 61:
                paintLoadingNoTitle(graphics);
                break;
            default:
                break;
        }
        pauseFlag = ((cheatsEnabled) && ((cheatFlags & 0x200L) != 0L));
        if (pauseFlag) {
            if (fpsSamples < 100) {
                fpsSamples += 1;
            }
            // This is a running average over at most 100 samples, kept multiplied by 100. The
            // remainder is printed after the point, and the first sample sets it to cursorY * 100.
            fpsAverage = ((fpsAverage * (fpsSamples - 1) + cursorY * 100) / fpsSamples);
            String var_str_memory = "FPS:" + cursorY + " , Avr. FPS:" + fpsAverage / 100L + "." + fpsAverage % 100L;

            graphics.setColor(0);
            int v241 = baseHeight - 5 * 4;
            // A 20-pixel strip at the bottom of baseHeight, floored at 0.
            int var_n_memory_y = 0 >= v241 ? 0 : v241;
            graphics.fillRect(0, var_n_memory_y, 176, 5 * 4);
            graphics.setColor(16777215);
            graphics.drawString(var_str_memory, 0, var_n_memory_y + 2, 0);

        }
        String str = "\n";
        if (((cheatFlags & 0x10000L) != 0L) && (frameIndex != 60)) {
            System.gc();

            long v0 = Runtime.getRuntime().totalMemory();
            long v1 = Runtime.getRuntime().freeMemory();

            String v321 = "TOTAL: " + v0 + str + "FREE: " + v1 + str + "USED: " + (v0 - v1) + str;

            graphics.setColor(0);
            graphics.fillRect(0, 0, 150, 45);

            drawWrappedText(graphics, v321, str, 0);
        }
        if (((cheatFlags & 0x2000L) != 0L) && (frameIndex != 60)) {
            String v350 = "12346 = show all cheats" + str;

            if (cheatsEnabled) {
                v350 += "11110 = a/d fps draw" + str;
                v350 += "98710 = a/d free mem draw" + str;
            }
            if (confirmPending) {
                if (cheatsEnabled) {
                    v350 += "11111 = instant win" + str;
                    v350 += "77777 = instant lose" + str;
                    v350 += "00000 = instant draw" + str;
                    v350 += "99990 = a/d instant soul crush" + str;
                    v350 += "98764 = instant timeout" + str;
                    v350 += "98732 = a/d invulnerable" + str;
                }
            }
            else if (cheatsEnabled) {
                v350 += "33333 = unlock all" + str;
                v350 += "99999 = max points" + str;
            }

            drawWrappedText(graphics, v350 + str + "Current:" + cheatBuffer + " P:" + playerScore + str, str, 30);
        }
    }

    final GameCanvas self() {
        return this;
    }

    private static int getLimit(int index) {
        // Index 15 gives -1, and indices outside 0..15 give 0.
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

    private static int getKeyCode(int index) {
        // Indices 0..15 map to index + 108, so 108..123. Any other index gives 0.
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

    private static void resetCounters() {
        slotCounters = new int[16];
        SRAM_OFFSETS = new int[16];
        for (int i = 0; i < 16; i++) {
            slotCounters[i] = 0;
            SRAM_OFFSETS[i] = 0;
        }
        SRAM_OFFSETS[1] = 2;
        difficulty = 0;
    }

    static void loadMatrix(int what) {
        // The old matrix is dropped first and stays null if reading fails.
        matrixData = ((int[][]) null);
        Pack.open("f", 15, Engine.resourceKey);
        byte[] arrayOfByte = Pack.read(8 + what);
        int i = 0;
        // The header holds two shorts, the column count and then the row count. Cells follow
        // column by column, one signed byte each (-128..127). With 3 columns and 2 rows, the bytes
        // fill [0][0], [1][0], [0][1] and so on, 10 bytes in all.
        int j = ByteUtil.readShort(arrayOfByte, 0);
        i += 2;
        int k = ByteUtil.readShort(arrayOfByte, 2);
        i += 2;
        matrixData = new int[k][];
        for (int row = 0; row < k; row++) {
            matrixData[row] = new int[j];
        }
        for (int col = 0; col < j; col++) {
            for (int row = 0; row < k; row++) {
                matrixData[row][col] = ((byte) ByteUtil.readByte(arrayOfByte, i));
                i += 1;
            }
        }
        Pack.close();
    }

    private static void loadShorts() {
        Pack.open("f", 15, Engine.resourceKey);
        byte[] arrayOfByte = Pack.read(7);
        int i = 0;
        int count;
        // A count short followed by that many shorts, 2 + 2 * count bytes in all.
        shapeData = new short[count = ByteUtil.readShort(arrayOfByte, 0)];
        i += 2;
        for (int j = 0; j < count; j++) {
            shapeData[j] = ((short) ByteUtil.readShort(arrayOfByte, i));
            i += 2;
        }
        Pack.close();
    }

    private static void setFlagBit(int slot, int bit) {
        // bit must be 0..31.
        bitMasks[slot] |= 1 << bit;
    }

    private static void setHighFlags(int slot) {
        // Adds bits 2 and 3 (mask 12) and keeps the rest.
        for (int i = 2; i < 4; i++) {
            setFlagBit(slot, i);
        }
    }

    private static void resetFlags(int slot) {
        // Leaves exactly bits 0 and 1 set, value 3.
        bitMasks[slot] = 0;
        for (int i = 0; i < 2; i++) {
            setFlagBit(slot, i);
        }
    }
}
