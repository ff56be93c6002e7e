import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * All HUD, message and lightning state here is static. Drawing is driven by dirtyMask bits, so
 * only the parts that changed are repainted each frame.
 */
public final class GameCanvas
extends Canvas
implements Runnable, PlayerListener {
    public static int mode;
    public static long startTime;
    public static long changedKeys;
    public static long cKeys;
    public static long frameTimeD;
    public static long accumulatedKeys;
    public static int eventCount;
    public static Random random;
    static int overlayCount;
    static int baseWidth;
    static int baseHeight;
    public static Sprite[] sprites;
    public static Stage stage;
    public static int counter;
    public static int frameIndex;
    static int[][] tiles;
    static int startTileX;
    static int startTileY;
    static int[][][] levelTable;
    static int levelTitleMode;
    static int levelIndex;
    static int lineHeight;
    static int bottomBarHeight;
    static int chipAnimFrameDiv;
    static int[] levelParams;
    static int playerPlace;
    static long iceCreamAnimMotiv;
    static short[][] dig;
    static short[] iceCreams;
    static short[] flasks;
    static short[] snowFlakes;
    static short[] takenGems;
    static short[] bGems;
    static boolean forceHudRefresh;
    static boolean hudReloadPending;
    static int gameType;
    static int roundState;
    static long timeLeftMs;
    static BattleUnit[] players;
    static boolean hudDisabled;
    static int activePlayer;
    static int leftRoundsWon;
    static int rightRoundsWon;
    static int hpBarLength;
    static int hudLeftX;
    static int timerFrameX;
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
    static long[] messageTimes;
    static int[] messageTextIds;
    static int[] messageFonts;
    static int[] messageStyles;
    static String[] messageTexts;
    static int[] messageX;
    static int[] messageY;
    static int leftShownLife;
    static int rightShownLife;
    // Redraw flags: 2/0x40 life bars, 4/0x80 portraits, 8/0x100 avatars,
    // 0x20/0x400 round marks, 0x800 timer
    static int dirtyMask;
    static int secondaryDirtyMask;
    static long lastShownSeconds;
    static boolean lastTimerVisible;
    static int lastRightHpWidth;
    static int lastLeftHpWidth;
    static int lastLeftDamageStep;
    static int lastRightDamageStep;
    static int lastLeftRounds;
    static int lastRightRounds;
    static int messageBoxY;
    static int hpBarTop;
    static int hpBarBottom;
    static int leftBarX;
    static int leftBarEnd;
    static int rightBarX;
    static int rightBarEnd;
    static int hpFillY;
    static int hpFillHeight;
    static long lightningStartTime;
    static boolean lightningActive;
    static Offset lightningStart;
    static Offset lightningStep;
    static boolean lightningVertical;
    static byte lightningPhase;

    private static void setupHud(boolean loaded) {
        if (!loaded) {
            resetHudState();
            ResourceLoader.open("s", 48, TextRenderer.sharedBuffer);
            byte[] data = ResourceLoader.readEntry(46);
            sprites[46] = new Sprite();
            sprites[46].persistent = true;
            sprites[46].palette = -1;
            sprites[46].load(data, 0);
            byte[] images = ResourceLoader.readEntry(47);
            sprites[46].loadImages(images, 0);
            ResourceLoader.close();
        }
        // 88 is the middle of the 176-wide HUD. The left timer half is placed to end there,
        // adjusted by its own x offset.
        timerFrameX = 88 - sprites[46].getWidth(1) + sprites[46].getOffsetX(1);
        hudLeftX = sprites[46].getWidth(0);
        hpBarLength = timerFrameX - hudLeftX;
        // The y offsets of frames 19 and 20 are used as absolute values, whatever their sign.
        hpBarTop = sprites[46].getOffsetY(19) > 0 ? sprites[46].getOffsetY(19) : -sprites[46].getOffsetY(19);
        hpBarBottom = sprites[46].getOffsetY(20) > 0 ? sprites[46].getOffsetY(20) : -sprites[46].getOffsetY(20);
        leftBarX = sprites[46].getWidth(0);
        leftBarEnd = 88 - sprites[46].getWidth(1);
        rightBarX = 88 + sprites[46].getWidth(1);
        rightBarEnd = 176 - sprites[46].getWidth(0);
        hpFillY = hpBarTop + 1 + 1;
        // The fill sits inside one black row and one colored row at each edge, matching
        // drawHpBarFrame. Example: top 5 and bottom 15 give fillY 7 and height 7, so the fill
        // covers rows 7 to 13.
        hpFillHeight = hpBarBottom - 1 + 1 - 1 - (hpBarTop + 1 + 1);
        // Replaces the value set above. Both bars share this length, since rightBarEnd - rightBarX
        // also works out to 88 - width(1) - width(0).
        hpBarLength = leftBarEnd - leftBarX;
        // lifeBar runs 0 to 240. Example: length 60 and lifeBar 120 give 30 pixels.
        leftHpWidth = hpBarLength * players[0].lifeBar / 240;
        rightHpWidth = hpBarLength * players[1].lifeBar / 240;
        for (int slot = 0; slot < 3; slot++) {
            messageTextIds[slot] = -1;
            messageTexts[slot] = "";
        }
        buildClipRects(true, false);
        // 341/1024 is about one third: baseHeight 208 gives 69, before the line and bottom bar
        // heights are subtracted.
        int textTop = (baseHeight * 341 >> 10) - lineHeight - bottomBarHeight;
        // The box is kept no higher than 21 plus the bottom bar height, and no higher than 21 plus
        // the height of frame 8.
        messageBoxY = textTop >= 21 + bottomBarHeight ? textTop : 21 + bottomBarHeight;
        messageBoxY = messageBoxY >= 21 + sprites[46].getHeight(8) ? messageBoxY : 21 + sprites[46].getHeight(8);
    }

    private static void releaseHud() {
        sprites[46] = null;
        releaseHudExtras();
        resetHudState();
    }

    private static void resetHudState() {
        leftShownLife = -1;
        rightShownLife = -1;
        leftDamageStep = 17;
        rightDamageStep = 17;
        rightDamageFade = 0;
        leftDamageFade = 0;
    }

    private static void updateHud() {
        leftDamageFade = leftDamageFade - 15 >= 0 ? leftDamageFade - 15 : 0;
        leftDamageStep++;
        if (leftDamageStep != lastLeftDamageStep && leftDamageStep <= 17) {
            dirtyMask |= 2;
            lastLeftDamageStep = leftDamageStep;
        } else {
            leftDamageWidth = 0;
        }
        BattleUnit left = players[0];
        leftDamageWidth = hpBarLength * left.damageBar / 240;
        leftHpWidth = hpBarLength * left.lifeBar / 240;
        // Integer division can round a small nonzero life to 0 pixels. Example: length 60 and
        // lifeBar 3 give 180 / 240 = 0, so the width is forced to 1.
        if (leftHpWidth == 0 && left.lifeBar > 0) {
            leftHpWidth = 1;
        }
        // New damage restarts the animation at full fade and step 0. The fade loses 15 per update,
        // so it reaches 0 after 17 updates.
        if (left.damageBar > 0) {
            dirtyMask |= 2;
            leftDamageFade = 255;
            leftDamageStep = 0;
            leftLastDamage = leftDamageWidth;
        }
        if (leftShownLife != left.lifePercent) {
            leftShownLife = left.lifePercent;
            dirtyMask |= 4;
        }
        // In game type 3, once the fade has ended, both bars refill to 240 and damage is cleared,
        // so life never stays down. The bar is redrawn only if something actually changed.
        if (gameType == 3 && leftDamageFade == 0 && !hudDisabled) {
            if (left.damageBar > 0 || left.lifeBar != 240) {
                dirtyMask |= 2;
            }
            left.damageBar = 0;
            left.lifeBar = 240;
        }
        rightDamageFade = rightDamageFade - 15 >= 0 ? rightDamageFade - 15 : 0;
        rightDamageStep++;
        if (rightDamageStep != lastRightDamageStep && rightDamageStep <= 17) {
            dirtyMask |= 0x40;
            lastRightDamageStep = rightDamageStep;
        } else {
            rightDamageWidth = 0;
        }
        BattleUnit right = players[1];
        rightDamageWidth = hpBarLength * right.damageBar / 240;
        rightHpWidth = hpBarLength * right.lifeBar / 240;
        if (rightHpWidth == 0 && right.lifeBar > 0) {
            rightHpWidth = 1;
        }
        if (right.damageBar > 0) {
            dirtyMask |= 0x40;
            rightDamageFade = 255;
            rightDamageStep = 0;
            rightLastDamage = rightDamageWidth;
        }
        if (rightShownLife != right.lifePercent) {
            rightShownLife = right.lifePercent;
            dirtyMask |= 0x80;
        }
        if (gameType == 3 && rightDamageFade == 0 && !hudDisabled) {
            if (right.damageBar > 0 || right.lifeBar != 240) {
                dirtyMask |= 0x40;
            }
            right.damageBar = 0;
            right.lifeBar = 240;
        }
    }

    // Remaining time in whole seconds, rounded
    private static long getSecondsLeft() {
        // The +500 rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2. Negative
        // time yields 0.
        return Math.max(0L, (500L + timeLeftMs) / 1000L);
    }

    // The timer blinks during the last ten seconds, faster during the last five
    private static boolean isTimerVisible(long seconds) {
        boolean visible = true;
        if (seconds <= 10L) {
            visible = counter % 10 < 5;
        }
        if (seconds <= 5L) {
            visible = counter % 7 < 3;
        }
        // At zero, or when roundState is 3, the timer stays shown instead of blinking.
        if (seconds == 0L || roundState == 3) {
            visible = true;
        }
        return visible;
    }

    /**
     * Above 75 gives frame 18, 51 to 75 gives 5, 26 to 50 gives 17, and 25 or less, including
     * dead, gives 16.
     */
    private static int getHealthFrame(int lifePercent) {
        if (lifePercent > 75) {
            return 18;
        }
        if (lifePercent > 50) {
            return 5;
        }
        if (lifePercent > 25) {
            return 17;
        }
        return 16;
    }

    private static void drawHpBarFrame(Graphics graphics, int left, int right, int top, int bottom, int fillY, int fillHeight, int player) {
        graphics.setColor(0);
        graphics.fillRect(left, top, right - left, 1);
        graphics.fillRect(left, bottom - 1 + 1, right - left, 1);
        graphics.setColor(11046238);
        graphics.fillRect(left, top + 1, right - left, 1);
        graphics.fillRect(left, bottom - 1 + 1 - 1, right - left, 1);
        graphics.setColor(45056);
        graphics.fillRect(left, fillY, right - left, fillHeight);
        // A dead player's bar gets blinking outlines one pixel outside it, shown during half of
        // every ten frames.
        if (players[player].lifePercent <= 0 && counter % 10 < 5) {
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
            // The red damage chunk sits next to the remaining life and drifts away from it, one
            // pixel sideways and one down per step, until step 17. The left bar keeps its life at
            // the right end and the right bar at the left end, so both drain away from the center.
            int damageX = leftSide ? x + barLength - hpWidth - damageWidth - damageStep : x + hpWidth + damageStep;
            graphics.fillRect(damageX, y + damageStep, damageWidth, height);
        }
    }

    private static int updateDirtyMask(int mask) {
        if (overlayCount > 0 || hudReloadPending || forceHudRefresh) {
            mask = -1;
        }
        // && binds tighter than ||. A pending reload waits until no overlay is up, but a forced
        // refresh runs at once. setupHud(true) recomputes the layout without reloading the sprite.
        if (hudReloadPending && overlayCount == 0 || forceHudRefresh) {
            hudReloadPending = false;
            mask = -1;
            setupHud(true);
            updateHud();
        }
        dirtyMask |= mask;
        secondaryDirtyMask |= mask;
        return mask;
    }

    private static void drawHud(Graphics graphics) {
        if (hudDisabled) {
            return;
        }
        if ((accumulatedKeys & 0x40L) != 0L) {
            return;
        }
        int nextDirty = updateDirtyMask(0);
        int nextSecondary = nextDirty;
        graphics.setClip(0, 0, 176, 208);
        // While either player is dead, everything is redrawn each frame so the blinking portraits
        // and outlines keep updating.
        if (players[0].lifePercent <= 0 || players[1].lifePercent <= 0) {
            dirtyMask = -1;
            secondaryDirtyMask = -1;
        }
        // Frame 15 goes under the portrait only during the blink-on half. The health frame is
        // skipped during the blink-off half once life is gone.
        if ((dirtyMask & 4) != 0) {
            if (players[0].lifePercent <= 0 && counter % 10 < 5) {
                sprites[46].draw(graphics, 15, 0, 0, 0);
            }
            sprites[46].draw(graphics, 0, 0, 0, 0);
            if (players[0].lifePercent <= 0 && counter % 10 < 5 || players[0].lifePercent > 0) {
                sprites[46].draw(graphics, getHealthFrame(players[0].lifePercent), 0, 0, 0);
            }
        }
        // A change in bar width also redraws the timer frame.
        if (leftHpWidth != lastLeftHpWidth) {
            lastLeftHpWidth = leftHpWidth;
            dirtyMask |= 2;
            dirtyMask |= 0x800;
        }
        if (rightHpWidth != lastRightHpWidth) {
            lastRightHpWidth = rightHpWidth;
            dirtyMask |= 0x40;
            dirtyMask |= 0x800;
        }
        if ((dirtyMask & 2) != 0) {
            drawHpBarFrame(graphics, leftBarX, leftBarEnd, hpBarTop, hpBarBottom, hpFillY, hpFillHeight, 0);
            if (players[0].lifeBar <= 0) {
                leftDamageWidth = 0;
            }
            drawHpBarFill(graphics, leftBarX, leftHpWidth, hpFillY, hpBarLength, hpFillHeight, leftDamageStep, leftDamageWidth, 0);
        }
        graphics.setClip(0, 0, 176, 208);
        long seconds = getSecondsLeft();
        boolean timerVisible = isTimerVisible(seconds);
        // The timer is redrawn only when it toggles visibility or the shown second changes. Game
        // type 3 shows frame 6 instead of digits.
        if (gameType != 3 && (timerVisible != lastTimerVisible || timerVisible && seconds != lastShownSeconds)) {
            dirtyMask |= 0x800;
        }
        if ((dirtyMask & 0x800) != 0) {
            sprites[46].draw(graphics, 1, timerFrameX, 0, 0);
        }
        graphics.setClip(0, 0, 176, 208);
        if ((dirtyMask & 0x80) != 0) {
            if (players[1].lifePercent <= 0 && counter % 10 < 5) {
                sprites[46].draw(graphics, 15, 176, 0, 1);
            }
            sprites[46].draw(graphics, 0, 176, 0, 1);
            if (players[1].lifePercent <= 0 && counter % 10 < 5 || players[1].lifePercent > 0) {
                int healthFrame = getHealthFrame(players[1].lifePercent);
                sprites[46].draw(graphics, healthFrame, 176, 0, 1);
            }
        }
        if ((dirtyMask & 0x40) != 0) {
            drawHpBarFrame(graphics, rightBarX, rightBarEnd, hpBarTop, hpBarBottom, hpFillY, hpFillHeight, 1);
            if (players[1].lifeBar <= 0) {
                rightDamageWidth = 0;
            }
            drawHpBarFill(graphics, rightBarX, rightHpWidth, hpFillY, hpBarLength, hpFillHeight, rightDamageStep, rightDamageWidth, 1);
        }
        graphics.setClip(0, 0, 176, 208);
        if ((dirtyMask & 0x800) != 0) {
            // The right timer half is drawn at the mirrored position 176 - timerFrameX.
            sprites[46].draw(graphics, 1, 176 - timerFrameX - 0, 0, 1);
            if (gameType != 3) {
                TextRenderer.setFont(0);
                TextRenderer.setStyle(0);
                // While the timer is hidden, lastTimerVisible stays true. Every hidden frame
                // therefore sets 0x800 again and redraws the frame with no digits.
                if (timerVisible) {
                    TextRenderer.drawString(graphics, formatTime(seconds, 1), 88, 8, 3);
                    lastShownSeconds = seconds;
                    lastTimerVisible = timerVisible;
                }
            } else {
                sprites[46].draw(graphics, 6, 88, 0, 0);
            }
        }
        if (levelTitleMode != 0 && gameType == 3) {
            TextRenderer.setFont(0);
            TextRenderer.setStyle(0);
            short[] title = TextRenderer.encode(formatText(levelTable[0][levelIndex][3], 0, ""));
            int titleX = sprites[46].getWidth(7) + 10;
            TextRenderer.drawSubstring(graphics, title, 0, title.length - 1, titleX, baseHeight - 10, 6);
        }
        for (int slot = 0; slot < 3; slot++) {
            if (messageTextIds[slot] != -1) {
                TextRenderer.setFont(messageFonts[slot]);
                TextRenderer.setStyle(messageStyles[slot]);
                // Both coordinates negative means a wrapped two-line box 156 wide starting at x
                // 10. Otherwise the text is centered on a world point, clamped so it stays on the
                // 176-wide screen. Example: half width 30 and screen x 10 become 30.
                if (messageX[slot] < 0 && messageY[slot] < 0) {
                    TextRenderer.drawWrappedId(graphics, messageTextIds[slot], 10, messageBoxY, 156, 2 * lineHeight, 0, 17);
                } else {
                    ScreenPoint point = new ScreenPoint();
                    point.worldX = messageX[slot];
                    point.worldY = messageY[slot];
                    worldToScreen(point);
                    int halfWidth = TextRenderer.textIdWidth(messageTextIds[slot]) >> 1;
                    if (point.screenX < halfWidth) {
                        point.screenX = halfWidth;
                    }
                    if (point.screenX > 176 - halfWidth) {
                        point.screenX = 176 - halfWidth;
                    }
                    TextRenderer.drawTextId(graphics, messageTextIds[slot], point.screenX, point.screenY, 3);
                }
                // A message lasts 1500 ms. Clearing it schedules the 0x10|0x200 redraw for the
                // next frame.
                if (System.currentTimeMillis() - messageTimes[slot] >= 1500L) {
                    messageTextIds[slot] = -1;
                    nextDirty = nextDirty | 0x10 | 0x200;
                    nextSecondary = nextSecondary | 0x10 | 0x200;
                }
            }
            if (messageTexts[slot].length() > 0) {
                TextRenderer.setFont(messageFonts[slot]);
                TextRenderer.setStyle(messageStyles[slot]);
                short[] text = TextRenderer.encode(messageTexts[slot]);
                if (messageX[slot] < 0 && messageY[slot] < 0) {
                    TextRenderer.drawWrapped(graphics, text, 10, messageBoxY, 156, 2 * lineHeight, 0, 17);
                } else {
                    ScreenPoint point = new ScreenPoint();
                    point.worldX = messageX[slot];
                    point.worldY = messageY[slot];
                    worldToScreen(point);
                    int halfWidth = TextRenderer.stringWidth(text) >> 1;
                    if (point.screenX < halfWidth) {
                        point.screenX = halfWidth;
                    }
                    if (point.screenX > 176 - halfWidth) {
                        point.screenX = 176 - halfWidth;
                    }
                    TextRenderer.drawSubstring(graphics, text, 0, text.length - 1, point.screenX, point.screenY, 3);
                }
                if (System.currentTimeMillis() - messageTimes[slot] >= 1500L) {
                    messageTexts[slot] = "";
                    nextDirty = nextDirty | 0x10 | 0x200;
                    nextSecondary = nextSecondary | 0x10 | 0x200;
                }
            }
        }
        if ((dirtyMask & 8) != 0) {
            int avatarFrame = players[0].avatar.getParam(62, 0);
            players[0].avatar.draw(graphics, avatarFrame, leftBarX, hpBarBottom + 1, 0);
        }
        if ((dirtyMask & 0x100) != 0) {
            int avatarFrame = players[1].avatar.getParam(62, 0);
            players[1].avatar.draw(graphics, avatarFrame, rightBarEnd, hpBarBottom + 1, 1);
        }
        drawRoundMarks(graphics);
        if (frameIndex == 60) {
            int iconX = 176 - sprites[46].getWidth(7) - 2;
            sprites[46].draw(graphics, 7, iconX, baseHeight, 0);
        }
        // Flags raised during this frame are dropped here. Only the forced full mask and the
        // message-clear bits 0x10|0x200 carry into the next frame.
        dirtyMask = nextDirty;
        secondaryDirtyMask = nextSecondary;
    }

    static void showMessage(int textId, int slot) {
        setMessage(textId, slot, -1, -1, 0, 0);
    }

    static void showMessage(int textId, int slot, int font, int style) {
        setMessage(textId, slot, -1, -1, font, style);
    }

    /**
     * An id message empties the string in its slot. showText leaves messageTextIds as it is, so an
     * id message already there keeps drawing until it expires.
     */
    private static void setMessage(int textId, int slot, int x, int y, int font, int style) {
        messageTimes[slot] = System.currentTimeMillis();
        messageTextIds[slot] = textId;
        messageFonts[slot] = font;
        messageStyles[slot] = style;
        messageTexts[slot] = "";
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
        messageTexts[slot] = text;
        messageFonts[slot] = font;
        messageStyles[slot] = style;
        messageTimes[slot] = System.currentTimeMillis();
        messageX[slot] = x;
        messageY[slot] = y;
    }

    /**
     * Only game type 1 shows marks, two per side, each 8 wide and 13 apart. Left marks go leftward
     * from 78 (70, then 57) with won marks nearest the center. Right marks go rightward from 98
     * (98, then 111).
     */
    private static void drawRoundMarks(Graphics graphics) {
        if (gameType != 1) {
            return;
        }
        int x = 78;
        if (leftRoundsWon != lastLeftRounds) {
            lastLeftRounds = leftRoundsWon;
            dirtyMask |= 0x20;
        }
        if (rightRoundsWon != lastRightRounds) {
            lastRightRounds = rightRoundsWon;
            dirtyMask |= 0x400;
        }
        if ((dirtyMask & 0x20) != 0) {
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
        if ((dirtyMask & 0x400) != 0) {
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
        // drawRect covers width + 1 by height + 1 pixels, so the outline extends one pixel past
        // the fill.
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

    /**
     * Phase 4 makes updateLightning pick a bolt at once. Starting with vertical false makes the
     * first bolt vertical.
     */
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
        // The effect ends 1000 ms after it starts.
        if (System.currentTimeMillis() - lightningStartTime >= 1000L) {
            lightningActive = false;
            return;
        }
        if (lightningPhase > 3) {
            lightningPhase = 0;
            lightningVertical = !lightningVertical;
            if (lightningVertical) {
                // Masking the sign bit keeps the remainder within 0..baseWidth inclusive. The step
                // is a quarter of the span, so the bolt ends about at the chosen point. Example:
                // start 40 and end 100 give step 15. >> rounds down, so start 40 and end 10 give
                // -8 and an end at 8.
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

    /**
     * The screen is flooded with the active player's flash color, then the bolt segments are
     * drawn. Phase 0 draws the first quarter red, phase 1 adds the middle half in orange, phase 2
     * draws the middle only, and phase 3 the last quarter only. Phases 1 to 3 fall through to the
     * final red quarter. The clip is reset to 176x208 on every path that draws.
     */
    private static void paintLightning(Graphics graphics) {
        if (lightningPhase > 3) {
            return;
        }
        graphics.setClip(0, 0, baseWidth, baseHeight);
        graphics.setColor(lightningVertical ? players[activePlayer].flashColor1 : players[activePlayer].flashColor2);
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
}
