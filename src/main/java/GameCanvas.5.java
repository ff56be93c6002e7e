import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int mode;
    public static long startTime;
    public static long startTime2;
    public static long changedKeys;
    public static long elapsedTime2;
    public static long frameTime;
    public static long frameTimeD;
    public static long accumulatedKeys;
    public static long cheatFlags;
    public static Random random;
    static int baseWidth;
    static int baseHeight;
    static int counter2;
    static int cursorX;
    static int cursorY;
    static int countdown;
    static boolean cheatsEnabled;
    public static Sprite[] sprites;
    public static int tick;
    static boolean[][] blockedCells;
    static int currentFrame;
    static int boardTop;
    static short[][][] tileData;
    static int[] indexList;
    static int cameraX;
    static int animFrame;
    static int animDelay;
    static int animTimer;
    static int animLoops;
    static int animCount;
    static int animTotal;
    static int animSpeed;
    static int animIndex;
    public static int[] fillBuffer;
    public static int bannerIndex;
    public static boolean fadeIn;
    public static long fadeDuration;
    static short[][] animFrames;
    static byte[][] animData;
    static int fadeAlpha;
    static int delay;
    static int[][][] frameData2;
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
    static boolean confirmPending;
    static int aiTimer;
    static int buildCount;
    static int itemGap;
    static int buildIndex;
    static short[][] buildTable;
    static short[] checkpoints;
    static int lineHeight;
    static int bottomBarHeight;
    static int maxHeight;
    static int selectedIndex;
    static int bestScore;
    static int[] bonusList;
    static long blinkTimer;
    static int minHeight;
    static boolean dirtyFlag;
    static short[][] itemLabels;
    static boolean busyFlag;
    static int continueCount;
    static int clearCount;
    static int clearBonus;
    static boolean hasBought;
    static boolean hasSold;
    static int altSlot;
    static boolean dirty;
    static short[] bannerImage;
    static int curCharId;
    static int altCharId;
    static int difficultyLevel;
    static BattleUnit[] actors;
    static int pendingSlot;
    static int effectVolume;

    /**
     * Entries of a screen list sit between index 2 and list[0] - 2; the low 11 bits hold the entry
     * id, 0x1000 hides the entry, 0x800 marks it unavailable, and the slot at list[0] - 1 paired
     * with animData is the soft key label.
     */
    private static void prepareScreen(int screen) {
        if (screenKind(currentScreen) == 2) {
            itemLabels = (short[][]) null;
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
            // Hides only the first entry with id 29.
            for (int idx = 2; idx < animFrames[screen][0] - 2; idx++) {
                if ((animFrames[screen][idx] & 0x7FF) == 29) {
                    animFrames[screen][idx] |= 4096;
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
                        difficultyLevel = 0;
                        boardTop = 0;
                        dirtyFlag = false;
                        saveSettings();
                        found = -1;
                        for (pos = 2; pos < animFrames[2][0] - 2; pos++) {
                            if ((animFrames[2][pos] & 0x7FF) == 36) {
                                found = pos;
                                break;
                            }
                        }
                        // Entry 36 stays visible only while the option is enabled.
                        if (TextRenderer.isOptionEnabled() && found >= 0) {
                            animFrames[2][found] &= -4097;
                        } else {
                            animFrames[2][found] |= 4096;
                        }
                        clearCurrentSprite();
                        boardTop = 0;
                        TextRenderer.setHighlight(-1);
                        break;
                    case 4:
                        for (pos = 2; pos <= animFrames[screen][0] - 2; pos++) {
                            // The id is compared with only the hidden bit cleared, so an entry
                            // that also carries 0x800 does not match.
                            if ((animFrames[screen][pos] & -4097) == 410) {
                                if (confirmPending) {
                                    animFrames[screen][pos] |= 4096;
                                } else {
                                    animFrames[screen][pos] &= -4097;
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
                        // There is no break, so the last entry with id 65 wins.
                        for (pos = 2; pos < animFrames[9][0] - 2; pos++) {
                            if ((animFrames[9][pos] & 0x7FF) == 65) {
                                found = pos;
                            }
                        }
                        // Screen 26 takes label 27 with data 31 on difficulty 3, and label 50 with
                        // data 0 otherwise.
                        last = animFrames[26][0] - 1;
                        if (difficultyLevel == 3) {
                            if (isNotState3()) {
                                animFrames[9][found] &= -4097;
                            } else {
                                animFrames[9][found] |= 4096;
                            }
                            animFrames[26][last] = 27;
                            animData[26][last] = 31;
                        } else {
                            animFrames[9][found] |= 4096;
                            animFrames[26][last] = 50;
                            animData[26][last] = 0;
                        }
                        firstItemIndex = 2;
                        break;
                    case 12:
                        boardTop = 0;
                        TextRenderer.setHighlight(-1);
                        break;
                    default:
                        break;
                }
                initScrollBar(141, 0);
                initScrollBar(151, 1);
                setupPage(screen);
                return;
            case 1:
                TextRenderer.selectFont(0);
                // Text rows that fit under the header, e.g. (189 - 29 - 10) / (12 + 3) = 10 for a
                // 29 pixel header and a 15 pixel line.
                itemGap = (189 - sprites[12].getFrameHeight(0) - 0 - 10)
                        / (TextRenderer.fontHeight + TextRenderer.getLineSpacing());
                showMessage(currentMenu[2], 132);
                return;
            case 3:
                TextRenderer.selectFont(0);
                itemGap = (189 - sprites[12].getFrameHeight(0) - 0 - 10)
                        / (TextRenderer.fontHeight + TextRenderer.getLineSpacing());
                switch (screen) {
                    case 7:
                        showMessage(37, 132);
                        return;
                    case 8:
                        showMessage(38, 132);
                        return;
                    case 19:
                        showMessage(375, 132);
                        return;
                    case 30:
                        showMessage(324, 132);
                        return;
                    default:
                        showMessage(currentMenu[1], 132);
                        return;
                }
            case 4:
                switch (screen) {
                    case 10:
                    case 27:
                        if (currentScreen == 12) {
                            selectedIndex = 0;
                            curCharId = 0;
                            altCharId = 0;
                            setBusy(false);
                            hasBought = false;
                            hasSold = false;
                        }
                        if (currentScreen == 11 && screen == 27) {
                            selectedIndex = 0;
                            altCharId = 0;
                            setBusy(false);
                            hasSold = false;
                        }
                        // Screen 10 continues from clearCount, screen 27 from clearBonus.
                        continueCount = screen == 10 ? clearCount : clearBonus;
                        if (screen == 10) {
                            // Index 7 is used once something was bought and no action is pending.
                            selectedIndex = hasBought && !busyFlag ? 7 : curCharId;
                        }
                        if (screen == 27) {
                            selectedIndex = hasSold && !busyFlag ? 7 : altCharId;
                        }
                        if (screen == currentScreen) {
                            setBusy(false);
                        }
                        clearCurrentSprite();
                        setMenuSelection(screen, -1, selectedIndex);
                        return;
                    case 11:
                        selectedIndex = bonusList[0];
                        for (int item = 0; item < 2; item++) {
                            // Screen 11 always gets two rows, at slots 2 and 3, with item ids 0
                            // and 1.
                            int row = 2 + item;
                            animFrames[11][row] = (short) item;
                            // 0x800 marks an entry that is not yet available
                            if (blockedCells[curCharId][item]) {
                                animFrames[11][row] &= -2049;
                            } else {
                                animFrames[11][row] |= 2048;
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
                int slotValue = pendingSlot;
                if (screenKind(screen) == 9) {
                    slotValue = altSlot;
                }
                if (slotValue == 0) {
                    animData[screen][animFrames[screen][0] - 1] = 1;
                    animFrames[screen][animFrames[screen][0] - 1] = 49;
                } else {
                    animData[screen][animFrames[screen][0] - 1] = 0;
                    animFrames[screen][animFrames[screen][0] - 1] = 50;
                }
                break;
            }
            case 11:
                if (screen == 15) {
                    for (pos = 2; pos <= animFrames[screen][0] - 2; pos++) {
                        if ((animFrames[screen][pos] & -4097) == 8) {
                            animFrames[screen][pos] |= 4096;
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
        int target;
        int menu;
        // Kind 0 screens start the cursor at row 1, all others at row 0; updateCursorRange then
        // raises it to the first visible entry.
        if (screenKind(screen) == 0) {
            target = screen;
            menu = 1;
        } else {
            target = screen;
            menu = 0;
        }

        switchScreen(target, menu, keepHistory);
    }

    /**
     * The two history lists move in lockstep: argHistory holds the screen that was left and
     * hitBoxes holds the cursor row on it, so every push or pop must touch both or they drift
     * apart.
     */
    private static void switchScreen(int newScreen, int newMenu, boolean keepHistory) {
        if (keepHistory) {
            boolean found = false;
            int foundIdx = -1;
            // Scanning from slot 19 down and stopping at the first hit finds the oldest matching
            // entry, so everything from slot 0 up to that slot is popped.
            for (int idx = 19; idx >= 0 && !found; --idx) {
                if (argHistory[idx] == currentScreen) {
                    found = true;
                    foundIdx = idx;
                }
            }

            // going back to a screen already in the history drops the entries above it
            if (found) {
                for (int idx = 0; idx <= foundIdx; ++idx) {
                    popMenuEntry(argHistory);
                    popMenuEntry(hitBoxes);
                }
            }
        }

        // This runs while currentScreen still names the screen being left, which the kind check at
        // its start relies on.
        prepareScreen(newScreen);
        if (keepHistory) {
            pushMenuEntry(currentScreen, argHistory);
        }

        // Keeps the screen being left before currentScreen is overwritten.
        comboCount = currentScreen;
        currentScreen = newScreen;
        if (keepHistory) {
            pushMenuEntry(cursorRow, hitBoxes);
        }

        cursorRow = newMenu;
        currentMenu = animFrames[currentScreen];
        // Must follow the currentMenu update, because it counts visible entries of the new list
        // and may move cursorRow up to the first one.
        updateCursorRange();
        initScreenItems();
        requestState(50);
        dirty = true;
        if (screenKind(currentScreen) == 3) {
            selectedIndex = currentScreen != 25 && currentScreen != 30 ? 1 : 0;
        }

        // Both counters are reset to -1 here so that nextValidIndex below starts its search from
        // before the first index.
        if (newScreen == 10) {
            clearBonus = -1;
            clearCount = -1;
        }

        if ((newScreen == 27 || newScreen == 10) && !busyFlag) {
            continueCount = nextValidIndex(currentScreen, continueCount, 0, true);
        }

        if (newScreen == 9) {
            confirmPending = true;
        }

    }

    private static void initScreenItems() {
        switch (screenKind(currentScreen)) {
            case 0:
                aiTimer = 4;
                updateStatusLabel();
                switch (currentScreen) {
                    case 12:
                        bestScore = -1;
                    default:
                        break;
                }
                break;
            case 1:
                aiTimer = 1;
                showMessage(currentMenu[2], 132);
                break;
            case 3:
                aiTimer = 1;
                break;
            default:
                break;
        }

    }

    /**
     * Kinds by screen: 5 and 21 are 1; 7, 8, 19 and 30 are 3; 10, 11, 13 and 27 are 4; 22 is 9; 23
     * is 10; 15, 20 and 24 are 11; 31 is 13; every other screen is 0.
     */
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
        // The entry in slot 19 is dropped to make room.
        for (int idx = 19; idx >= 1; --idx) {
            list[idx] = list[idx - 1];
        }

        list[0] = (short) value;
    }

    /**
     * The last slot keeps its old value after the shift, so slots 18 and 19 end up equal.
     */
    private static int popMenuEntry(short[] list) {
        short first = list[0];

        for (int idx = 0; idx < 19; ++idx) {
            list[idx] = list[idx + 1];
        }

        // A negative entry comes back as 2.
        return first < 0 ? 2 : first;
    }

    private static int getAvailableHeight() {
        return computeAvailableHeight();
    }

    private static int computeAvailableHeight() {
        int h = 189 - sprites[12].getFrameHeight(0) - 0;
        return h;
    }

    private static int getPageCount() {
        return computePageCount(false);
    }

    /**
     * Rows per page come from the height under the header divided by the row height, which is the
     * button frame height plus 5 (or lineHeight plus 5 without that sprite), capped at maxHeight,
     * raised to minHeight, and the result capped at 6. E.g. 160 / 25 = 6, 160 / 35 = 4.
     */
    private static int computePageCount(boolean arg) {
        int minimum = minHeight;
        int itemH = computeAvailableHeight();
        int availableH = maxHeight + 0;
        int perItem;
        if (sprites[8] == null) {
            perItem = 5 + lineHeight > availableH ? availableH : 5 + lineHeight;
        } else {
            perItem = 5 + sprites[8].getFrameHeight(3) > availableH ? availableH : 5 + sprites[8].getFrameHeight(3);
        }

        perItem = perItem < minimum ? minimum : perItem;
        int result = itemH / perItem;
        return result > 6 ? 6 : result;
    }

    private static void updateCursorRange() {
        comboTimer = 0;
        comboStep = -1;
        // entries flagged with 0x1000 are hidden
        for (int idx = 2; idx <= currentMenu[0] - 2; idx++) {
            if ((currentMenu[idx] & 4096) == 0) {
                if (comboStep == -1) {
                    comboStep = idx;
                }
                comboTimer++;
            }
        }

        comboLimit = getPageCount();
        if (cursorRow < comboStep) {
            cursorRow = comboStep;
        }

        // At least one row per page, even when the row height exceeds the space.
        if (comboLimit == 0) {
            comboLimit = 1;
        }

        // Visible rows on one page, e.g. 9 entries with 6 per page gives 6.
        jumpHeight = comboTimer > comboLimit ? comboLimit : comboTimer;
    }

    private static void showMessage(int id, int y) {
        checkpoints[0] = (short) id;
        buildMenuWithWidth(1, checkpoints, y);
    }

    /**
     * Each visible entry expands into one table row per wrapped line, at least one, holding the
     * text id and the line number; buildTable must have room for the total.
     */
    private static void buildMenu(int count, short[] list, int width, int height) {
        TextRenderer.selectFont(0);
        buildIndex = 0;
        buildCount = 0;
        int idx;
        int j;
        if (count > 0) {
            int[] countList = new int[count];

            for (idx = 0; idx < count; ++idx) {
                if ((list[idx] & 4096) == 0) {
                    countList[idx] = TextRenderer.countLines(list[idx], width);
                    j = countList[idx] == 0 ? 1 : countList[idx];

                    for (int jdx = 0; jdx < j; ++jdx) {
                        buildTable[buildCount + jdx][0] = list[idx];
                        buildTable[buildCount + jdx][1] = (short) jdx;
                    }

                    buildCount += j;
                }
            }

            // trailing entries without text lines are dropped
            boolean found = false;

            // Counts back over trailing entries whose text produced no lines.
            for (idx = count - 1; idx >= 0 && !found; --idx) {
                if (countList[idx] == 0) {
                    --buildCount;
                } else {
                    found = true;
                }
            }
        }

        // bottomBarHeight must be non-zero here.
        itemGap = height / bottomBarHeight;
    }

    private static void buildMenuWithWidth(int count, short[] list, int width) {
        buildMenu(count, list, width, 189 - sprites[12].getFrameHeight(0) - 0 - 10);
    }

    private static int getItemSpacing() {
        return lineHeight;
    }

    /**
     * Negative indexes are always locked and indexes 7 and up never are; below 7 an index is
     * unlocked when its bit is set in effectVolume. E.g. effectVolume 5 unlocks 0 and 2 and leaves
     * 1 locked.
     */
    private static boolean isLocked(int index) {
        if (index < 0) {
            return true;
        } else {
            return (1 << index & effectVolume) == 0 && index < 7;
        }
    }

    /**
     * limit must be at least 1, and some index below it must be unlocked or the loop does not end.
     */
    private static int randomUnlockedIndex(int limit) {
        int pick;
        do {
            // Masking clears the sign bit so the remainder is never negative; the pick falls in 0
            // to limit - 1.
            pick = 0 + (random.nextInt() & Integer.MAX_VALUE) % (limit - 1 - 0 + 1);
        } while (isLocked(pick));

        return pick;
    }

    private static int getMaxItems() {
        return 8;
    }

    /**
     * The image comes from resource index and its layout from resource index + 1; a slot already
     * filled is left as it is.
     */
    private static void loadSprite(int index) {
        int id = index;
        int next = index + 1;
        if (sprites[id] == null) {
            byte[] data = ResourceLoader.loadResource(id);
            sprites[id] = new Sprite();
            sprites[id].enabled = true;
            sprites[id].activeIndex = -1;
            sprites[id].loadImage(data, 0);
            byte[] data2 = ResourceLoader.loadResource(next);
            sprites[id].loadLayout(data2, 0);
        }

    }

    /**
     * Rows are the unit's states plus a closing row, with an intro row first on difficulty 3. E.g.
     * 4 states on difficulty 3 give 6 rows: intro, states 0 to 3, closing. The table is sized from
     * the larger of both units' state counts plus 2, so it always has room.
     */
    private static void buildLayerTable(boolean first) {
        BattleUnit unitA = actors[first ? 0 : 1];
        BattleUnit unitB = actors[first ? 1 : 0];
        int side = first ? 0 : 1;
        fadeAlpha = (unitA.stateTotal >= unitB.stateTotal ? unitA : unitB).stateTotal + 2;
        int rows = unitA.stateTotal;
        boolean hasIntro = difficultyLevel == 3;
        int offset = 0;
        if (hasIntro) {
            ++rows;
            offset = 1;
        }

        ++rows;
        delay = 5;
        if (frameData2 == null) {
            frameData2 = new int[2][][];
        }

        frameData2[side] = new int[fadeAlpha][delay];

        for (int row = 0; row < rows; row++) {
            if (row == 0 && hasIntro) {
                frameData2[side][row][0] = 64;
                frameData2[side][row][1] = 1;
                frameData2[side][row][2] = 1;
                frameData2[side][row][3] = 63;
                frameData2[side][row][4] = 0;
            } else if (row == rows - 1) {
                frameData2[side][row][0] = 67;
                frameData2[side][row][1] = 0;
                frameData2[side][row][2] = 1;
                frameData2[side][row][3] = 63;
                frameData2[side][row][4] = 0;
            } else {
                frameData2[side][row][0] = unitA.stateData[row - offset][0];
                // Only the low 16 bits are tested, and a negative id there falls back to 64.
                if ((short) frameData2[side][row][0] < 0) {
                    frameData2[side][row][0] = 64;
                }

                frameData2[side][row][1] = (unitA.stateData[row - offset][6] & 1) != 0 ? 1 : 0;
                frameData2[side][row][2] = (unitA.stateData[row - offset][7] & 1) != 0 ? 1 : 0;
                frameData2[side][row][4] = (unitA.stateData[row - offset][8] & 1) != 0 ? 1 : 0;
                // Column 3 holds the source state index; the flag columns take only bit 0 of state
                // fields 6, 7 and 8.
                frameData2[side][row][3] = row - offset;
            }
        }

    }

    private static void clearLayerTable() {
        frameData2 = (int[][][]) null;
    }

    /**
     * Pads with leading zeros, e.g. 42 at width 5 gives 00042; text already at least width long
     * comes back unchanged.
     */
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

    private static void reloadResources() {
        String menuText = (new StringBuffer()).append("").append(TextRenderer.formatText(TextRenderer.getText(317))).toString();
        // The old table is released and collected before the new one is loaded, so both need not
        // be held at once.
        bannerImage = null;
        System.gc();
        bannerImage = TextRenderer.loadTable(menuText);
    }

    private static void applySelection(int first, int second) {
        setMenuSelection(currentScreen, first, second);
    }

    /**
     * A negative target or one equal to the current selection changes nothing; otherwise the soft
     * key shows label 27 with data 17 for an unlocked entry and 50 with data 0 for a locked one.
     */
    private static void setMenuSelection(int screen, int current, int target) {
        loadSprite(14);
        if (current != target && target >= 0) {
            selectedIndex = target;
            bestScore = -1;
            blinkTimer = 0L;
            boolean locked = isLocked(selectedIndex);
            if (locked) {
                animData[screen][animFrames[screen][0] - 1] = 0;
                animFrames[screen][animFrames[screen][0] - 1] = 50;
            } else {
                animData[screen][animFrames[screen][0] - 1] = 17;
                animFrames[screen][animFrames[screen][0] - 1] = 27;
            }

        } else {
            return;
        }
    }

    private static void applyHold(int first, int second) {
        setWeaponSelection(currentScreen, first, second);
    }

    private static void setWeaponSelection(int screen, int current, int target) {
        if (current != target && target >= 0) {
            if (target >= 0) {
                selectedIndex = target;
            }

            bestScore = -1;
            // The tile index is the entry with its 0x800 bit cleared.
            int slotIndex = animFrames[screen][2 + selectedIndex] & -2049;
            short requiredFrame = tileData[curCharId][slotIndex][1];
            boolean locked = (animFrames[screen][selectedIndex + 2] & 2048) != 0;
            // An unavailable entry gets label 99 once currentFrame reaches the tile's required
            // frame, and label 50 before that.
            if (locked) {
                if (currentFrame >= requiredFrame) {
                    animData[screen][animFrames[screen][0] - 1] = 1;
                    animFrames[screen][animFrames[screen][0] - 1] = 99;
                } else {
                    animData[screen][animFrames[screen][0] - 1] = 0;
                    animFrames[screen][animFrames[screen][0] - 1] = 50;
                }
            } else {
                animData[screen][animFrames[screen][0] - 1] = 19;
                animFrames[screen][animFrames[screen][0] - 1] = 27;
            }

            bonusList[0] = selectedIndex;
        } else {
            return;
        }
    }

    private static void applyPress(int first, int second) {
        setActionState(first, second);
    }

    private static void setActionState(int current, int target) {
        boolean ready;
        if (current != target || target == -1) {
            clearSprite();
        }

        // Indexes 0 to 3 use sprite slots 16, 18, 20 and 22; 4 and up have no sprite, so they
        // always count as ready.
        ready = sprites[16 + selectedIndex * 2] != null && selectedIndex < 4 || selectedIndex >= 4;
        // A negative target keeps the present selection, but still reloads its sprite when the
        // slot is empty.
        if ((current != target && target >= 0) || !ready) {
            if (current == target) {
                return;
            }

            if (target >= 0) {
                selectedIndex = target;
            }

            bestScore = -1;
            // The pack stays open only around the sprite load.
            ResourceLoader.openPack("s", 48, TextRenderer.sharedBuffer);
            if (selectedIndex < 4) {
                loadSprite(16 + selectedIndex * 2);
            }

            ResourceLoader.closePack();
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

    private static void setBusy(boolean busy) {
        busyFlag = busy;
    }

    private static void fillBackground(Graphics graphics) {
        graphics.setColor(591892);
        graphics.fillRect(0, 0, 176, 208);
    }

    private static void paintTitle(Graphics graphics) {
        if (currentScreen == 1) {
            fillBackground(graphics);
        } else {
            // The full-screen clip is set first so a narrower clip left from earlier drawing does
            // not cut the fill.
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(591892);
            graphics.fillRect(0, 0, 176, 208);
        }

        drawPanel(graphics, 0, 0, 176, 18, 0, false);
    }

    private static void paintHeader(Graphics graphics, int x, int y, int width) {
        // Cycles 0, 1, 2, stepping every second tick, so the two frames drift apart and back.
        int phase = tick / 2 % 3;
        int baseX = 0 - x + 4;
        // Centres the frame vertically in the given span, e.g. an 18 pixel span and a 10 pixel
        // frame give y + 4.
        int posY = y + (width - sprites[10].getFrameHeight(0) >> 1);
        sprites[10].drawFrame(graphics, 0, baseX - phase, posY, 0);
        // The second frame sits its own width plus 5 pixels to the right and moves the opposite
        // way.
        sprites[10].drawFrame(graphics, 1, baseX + phase + sprites[10].getFrameWidth(1) + 5, posY, 0);
    }
}
