import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static int mode;
    public static long startTime;
    public static long elapsedTime2;

    public static long frameTime;
    public static long frameTimeD;
    public static long accumulatedKeys;
    public static long cheatFlags;

    public static int counter;

    public static short flagBits;
    public static SoulCalibur midlet;

    static int eventCount;
    static int baseWidth;
    static int baseHeight;
    static int cursorX;
    static int cursorY;
    static int countdown;
    static boolean cheatsEnabled;

    public static Sprite[] sprites;

    public static int tick;
    public static int frameIndex;
    static int[][] tileMap;

    static int currentMove;
    static boolean[][] blockedCells;
    static int[] bitMasks;

    static int currentFrame;
    static int bonus;
    static int boardLeft;
    static int layerCount;

    static short[][][] tileData;

    static int cursor;
    static int[] spriteHits;

    static short[] shapeData;
    static int camX;
    static int camY;

    public static int[] fillBuffer;
    public static int bannerIndex;
    public static long fadeDuration;
    static int offsetX;
    public static String statusText;
    static short[][] animFrames;
    static byte[][] animData;
    static short[][] frameData;
    static int fadeAlpha;
    static int delay;
    static int[][][] frameData2;
    static int fighterCount;
    static short[] currentMenu;
    static int currentScreen;
    static int cursorRow;
    static short[] hitBoxes;
    static int firstItemIndex;
    static int dashTimer;
    static int comboCount2;
    static int comboCount3;
    static int blockTimer;
    static boolean confirmPending;
    static int hitCount2;
    static int aiTimer;
    static int cameraOffset;

    static int cameraTargetY;
    static int lineHeight;
    static int bottomBarHeight;
    public static int menuIndex;
    public static int continueFlag;
    static int selectedIndex;
    static int columnCount;
    static int[] bonusList;
    static int baseIndex;

    static long blinkTimer;
    static short[][] backgroundTiles;
    static short[] backgroundRow;
    static short[] foregroundRow;
    static short[] armorIds;
    static short[] columnEdges;
    static short[] blockTypes;

    static boolean[] blockUsed;
    static boolean dirtyFlag;
    static short[] fwdRows;
    static short[] backRows;
    static short[][] itemLabels;
    static short[][] codeTable;
    static boolean busyFlag;
    static int continueLimit;
    static int clearCount;
    static int clearBonus;
    static int leftMargin;

    static int loadCount;
    static int detailY;
    static int detailOffset;
    static boolean hasBought;
    static int netCount;
    static int bonusIndex;
    static short[] bannerImage;

    static int loadPhase;
    static int loadPhaseMax;
    static int[][] baseStats;
    static int lightLevel;
    static int curCharId;

    static int altCharId;
    static int difficultyLevel;
    static long clockOffset;
    static int cursorRow3;
    static int canvasWidth;
    static int cameraScrollY;
    static Rect cameraBounds;
    static Rect subMenu;
    static BattleUnit[] actors;
    static int optionCount;
    static int mapIndex;
    static int layerCount2;
    static int[] layerIds;
    static Rect[] layerRects;

    static int optionTotal;
    static boolean paused;
    static int pendingSlot;

    static int brightness;
    static int extraPoints;
    static int[] cellOrder;
    static int[] cellSeeds;
    static int currentLevel;

    static int idleFrames;
    static int hitCount3;
    static int keyHeld;
    static boolean busyFlagA;
    static boolean busyFlagB;
    static boolean busyFlagC;
    static boolean busyFlagD;

    static boolean busyFlagE;
    static boolean busyFlagF;
    static boolean busyFlagG;
    static boolean busyFlagH;
    static boolean busyFlagI;
    static Camera gameState;

    static byte[] iconIndexes;
    static int spriteIndex;
    static int spriteCount;
    static long[] timers;
    static int[] messageIds;

    static int[] damageA;
    static int[] damageB;
    static String[] messages;
    static int[] rankOrder;
    static int[] rankScores;

    private static void paintItemGrid(Graphics g) {
        int altLayout = 0;
        if (currentScreen == 10) {
            altLayout = 1;
        }
        if (busyFlag) {
            // While busy, the selection is forced to continueLimit. Only the background is painted
            // then, because the entry loop is skipped.
            selectedIndex = continueLimit;
        }
        if (selectedIndex < 0) {
            return;
        }
        // The last four frames of sprite 14 are the entry-7 image, the plain border, the border
        // for curCharId and the highlight border, in that order.
        int h = sprites[14].frameCount;
        int bottomFrame = h - 4;
        int selFrame = h - 3;
        int selRow = h - 2;
        int h2 = h - 1;
        int w = sprites[14].frameWidth(selFrame);
        int w1 = sprites[14].frameWidth(0);
        int h1 = w - w1;
        int w2 = w - w1 + 1;
        columnCount = 136 / (w1 + w2);
        columnCount = columnCount <= 8 ? columnCount : 8;
        int numRows = hasExtraRow() ? 5 : 4;
        // At most two columns, whatever the first clamp to 8 allowed.
        columnCount = columnCount <= 2 ? columnCount : 2;
        if (h1 <= 10) {
            h1 = 10;
        }
        // This needs at least two columns, or the divisor is zero. Example: border width w 40 and
        // entry width w1 30 give h1 10, w2 11 and 136 / 41 = 3 columns, cut to 2. Then (136 - 80)
        // / 1 = 56 is raised to at least w2 and finally capped at h1 = 10.
        int marginX = (136 - columnCount * w) / (columnCount - 1);
        marginX = marginX <= w2 ? w2 : marginX;
        marginX = marginX <= h1 ? marginX : h1;
        paintBackground(g);
        if (!busyFlag) {
            for (int i = 0; i < 8; i++) {
                boolean flip = false;
                boolean flipped = isUnavailable(i);
                int index = i >= 7 ? bottomFrame : 0 + i;
                int ix = i / columnCount;
                int rowSize = i % columnCount;
                // the last entry sits in a row of its own
                if (hasExtraRow() && i >= 7) {
                    ix = 4;
                    rowSize = columnCount / 2;
                }
                // Rows are centred vertically in the 190 px band below y 18, less the height of
                // sprite 12's first frame.
                int y = 18 + (190 - sprites[12].frameHeight(0) - numRows * (sprites[14].frameHeight(index) + w2) >> 1) + ix * (sprites[14].frameHeight(index) + w2);
                // Entries are right-aligned to x 156 unless screen 10 uses the left layout
                // starting at x 20.
                int x = (altLayout != 0 ? 20 : 156 - columnCount * (w1 + marginX)) + rowSize * (sprites[14].frameWidth(index) + marginX);
                if (hasExtraRow() && (columnCount & 1) == 0 && i >= 7) {
                    // With an even column count, the lone last entry is centred on the 176 px
                    // width instead of sitting in a column.
                    x = 176 - w1 - marginX >> 1;
                }
                int frame = selFrame;
                if (altLayout == 0 && i == curCharId) {
                    frame = selRow;
                }
                if (i == selectedIndex) {
                    // The highlight border is used when the grid is busy, slot 0 is unused, or
                    // slot 0's type modulo 4 is 2 or 3. In all other cases the plain border stays.
                    if (busyFlag || !blockUsed[0] || blockTypes[0] % 4 >= 2) {
                        if (altLayout != 0) {
                            frame = selRow;
                        } else {
                            frame = h2;
                            if (curCharId == i) {
                                flip = true;
                            }
                        }
                    } else {
                        frame = selFrame;
                    }
                }
                // For the last entry, baseIndex picks a random fighter. While slot 0 is in use
                // with type 9 or more, it is only re-picked when the current pick is unavailable.
                // Otherwise blinkTimer counts 3, 2, 1, 0, so the pick changes on every third
                // paint.
                if (i >= 7 && selectedIndex == i) {
                    if (blockUsed[0]) {
                        if (blockTypes[0] >= 9) {
                            int pick = baseIndex;
                            if (isUnavailable(pick)) {
                                pick = randomInt(7);
                            }
                            baseIndex = pick;
                        }
                    } else {
                        if (blinkTimer == 0L) {
                            baseIndex = randomInt(7);
                            blinkTimer = 3L;
                        }
                        blinkTimer--;
                    }
                    index = bottomFrame;
                }
                // After a purchase the split border is never drawn, and only the selected entry
                // may keep the curCharId border.
                if (hasBought) {
                    flip = false;
                    if (i != selectedIndex && frame == selRow) {
                        frame = selFrame;
                    }
                }
                // The border is drawn both under and over the entry image. On split drawing the
                // right half is clipped to the highlight frame.
                if (flip) {
                    // right half of the frame is overdrawn with the selection frame
                    sprites[14].drawFrame(g, selRow, x, y, 0);
                    g.setClip(x + (sprites[14].frameWidth(selRow) >> 1), y, sprites[14].frameWidth(selRow), sprites[14].frameHeight(selRow));
                    sprites[14].drawFrame(g, h2, x, y, 0);
                    // The clip is restored to the full 176x208 screen so later draws are not cut
                    // to this entry.
                    g.setClip(0, 0, 176, 208);
                } else if (frame >= 0) {
                    sprites[14].drawFrame(g, frame, x, y, 0);
                }
                int palette = 0;
                if (flipped && i < 7) {
                    // Unavailable entries below 7 use the last palette. paletteIndex is reset
                    // right after the draw so other sprite-14 draws stay untinted.
                    palette = sprites[14].palettes.count - 1;
                }
                sprites[14].paletteIndex = palette;
                sprites[14].drawFrame(g, index, x, y, 0);
                sprites[14].paletteIndex = 0;
                if (flip) {
                    sprites[14].drawFrame(g, selRow, x, y, 0);
                    g.setClip(x + (sprites[14].frameWidth(selRow) >> 1), y, sprites[14].frameWidth(selRow), sprites[14].frameHeight(selRow));
                    sprites[14].drawFrame(g, h2, x, y, 0);
                    g.setClip(0, 0, 176, 208);
                } else if (frame >= 0) {
                    sprites[14].drawFrame(g, frame, x, y, 0);
                }
            }
        }
    }

    private static void paintInfoPanel(Graphics g) {
        final int MARGIN_LEFT = 22;
        int gap = 2;
        if (selectedIndex >= 0) {
            // Bit 0x800 of the entry flags the armor, and the remaining bits are the armor id used
            // to index tileData.
            boolean hasArmor = (animFrames[11][selectedIndex + 2] & 0x800) != 0;
            int armorId = animFrames[11][selectedIndex + 2] & ~0x800;
            int y = 0;
            TextRenderer.setFont(0);
            TextRenderer.setTextColor(0);
            netCount = 20 + (TextRenderer.fontHeight >> 1);
            int w = 176 - (leftMargin + sprites[10].frameWidth(y) + 3) - (176 - loadCount) - 2;
            int TEXT_WIDTH_MAX = 174;
            w = w <= TEXT_WIDTH_MAX ? w : TEXT_WIDTH_MAX;
            int x = 176 - w >> 1;

            int lineCount = TextRenderer.countLines(TextRenderer.getText(tileData[curCharId][armorId][y]), w);
            // Text boxes are always at least two lines tall so the panel height does not jump
            // between short and long texts.
            int h = (lineCount >= 2 ? lineCount : 2) * (TextRenderer.fontHeight + TextRenderer.lineGap);
            if (hasArmor || !blockUsed[y] || blockUsed[y] && blockTypes[y] % 4 < 2) {
                TextRenderer.drawTextBox(g, tileData[curCharId][armorId][y], x, MARGIN_LEFT, w, h, 0, 17);
            }
            y = MARGIN_LEFT + (h + gap);
            TextRenderer.setFont(0);
            String armorDesc = TextRenderer.getString(97) + ": " + TextRenderer.getString(369 + tileData[curCharId][armorId][3]);
            short[] armorText = TextRenderer.encode(armorDesc);
            lineCount = TextRenderer.countLines(armorText, w = 176 - 2 * sprites[12].frameWidth(0) - gap);
            lineCount = lineCount >= 2 ? lineCount : 2;
            h = lineCount * (TextRenderer.fontHeight + TextRenderer.lineGap);
            // The description block is anchored 2 px above the bottom of the 208 px screen. The
            // price and stat lines are centred in the gap between it and the first box.
            int y2 = 208 - h - 2;
            x = 176 - w >> 1;
            TextRenderer.drawTextBlock(g, armorText, x, y2, w, h, 0, 17);
            TextRenderer.setFont(0);
            w = y2 - y;
            y += w - lineHeight - bottomBarHeight - gap >> 1;
            String armorName = TextRenderer.getString(98) + ": $" + padNumber((long) currentFrame, 1);
            TextRenderer.drawString(g, armorName, 88, y, 17);
            y += lineHeight + gap;
            TextRenderer.setFont(0);
            // The stat line appears only for a nonzero armor id on a cell that is not blocked.
            if (armorId > 0 && !blockedCells[curCharId][selectedIndex]) {
                armorDesc = TextRenderer.getString(96) + ": " + padNumber((long) tileData[curCharId][armorId][1], 1);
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
        // Selections 0..3 use sprites 16, 18, 20 and 22. From 4 on, sprite 14 is loaded on demand
        // and its entry-7 image is used.
        int infSprite = 16 + selectedIndex * 2;
        int infOffset = 0;
        int infD = y;
        if (selectedIndex >= 4) {
            infSprite = 14;
            if (sprites[infSprite] == null) {
                loadSprite(infSprite);
            }
            infOffset = sprites[infSprite].frameCount - 4;
            infD = 0 - (detailOffset >> 1) - (sprites[infSprite].frameWidth(infOffset) >> 1);
        } else if (detailOffset == 0 && sprites[16] != null) {
            // detailOffset is set once, from sprite 16, and then kept until something resets it to
            // 0.
            detailOffset = sprites[16].frameHeight(0);
        }

        TextRenderer.setFont(0);
        TextRenderer.setTextColor(0);

        int w = 0;
        int x;
        int w2;
        int x2 = leftMargin + sprites[10].frameWidth(0) + 15;
        x = x2;
        w2 = 176 - 2 * x2;
        // The window height is that of the tallest of texts 60..63, so the box keeps one size
        // while the selection changes.
        for (int i = 0; i < 4; i++) {
            short[] infoText = TextRenderer.getText(60 + i);
            w = w >= TextRenderer.fontHeight * TextRenderer.measureLines(infoText, w2) ? w : TextRenderer.fontHeight * TextRenderer.measureLines(infoText, w2);
        }
        by1 = 21 + (208 - sprites[12].frameHeight(0) - 21 - (w + detailOffset + 10) >> 1) + detailOffset;
        int windowY = by1;
        sprites[infSprite].drawFrame(g, infOffset, 176 - sprites[infSprite].frameWidth(infOffset) >> 1, infD + by1, 0);
        detailY = windowY + 10 + (w >> 1) - (lineHeight >> 1);
        textId = 60 + selectedIndex;
        if (selectedIndex >= 4) {
            textId = 84;
        }
        if (!blockUsed[y] || blockUsed[y] && blockTypes[y] % 4 < 2) {
            TextRenderer.drawTextBox(g, textId, x, windowY + 10, w2, w, 0, 3);
        }
    }

    private static void paintStats(Graphics g) {
        TextRenderer.setFont(0);
        TextRenderer.setTextColor(0);
        // Labels are anchored TOP|LEFT at x 10 and values TOP|RIGHT at x 166, leaving 10 px
        // margins on the 176 px screen.
        TextRenderer.drawStringById(g, 321, 10, 40, 20);
        TextRenderer.drawString(g, "" + boardLeft, 166, 40, 24);
        TextRenderer.drawStringById(g, 101, 10, 60, 20);
        TextRenderer.drawString(g, "" + cursor, 166, 60, 24);
        TextRenderer.drawStringById(g, 320, 10, 80, 20);
        TextRenderer.drawString(g, "" + bonus, 166, 80, 24);
        TextRenderer.drawStringById(g, 104, 10, 120, 20);
        TextRenderer.drawString(g, "" + currentFrame, 166, 120, 24);
    }

    /**
     * Same layout as paintStats without the second row. The last row sits at y 100 instead of 120.
     */
    private static void paintStatsShort(Graphics g) {
        TextRenderer.setFont(0);
        TextRenderer.setTextColor(0);
        TextRenderer.drawStringById(g, 321, 10, 40, 20);
        TextRenderer.drawString(g, "" + boardLeft, 166, 40, 24);
        TextRenderer.drawStringById(g, 320, 10, 60, 20);
        TextRenderer.drawString(g, "" + bonus, 166, 60, 24);
        TextRenderer.drawStringById(g, 104, 10, 100, 20);
        TextRenderer.drawString(g, "" + currentFrame, 166, 100, 24);
    }

    private static void paintDivider(Graphics g) {
        TextRenderer.setFont(0);
        TextRenderer.setTextColor(0);
        // HCENTER|VCENTER at the centre of the 176x208 screen.
        TextRenderer.drawStringById(g, 130, 88, 104, 3);
    }

    /**
     * Each call runs one step so the loading bar can repaint between steps. Order matters: fonts
     * come before the string banks, the sprites array is created in step 8 before step 9 fills
     * slots 6, 8, 10 and 12, and step 5 copies baseStats, which must already be filled.
     */
    private static boolean advanceLoadStep() {
        switch (loadPhase) {
            case 0:
                TextRenderer.init();
                TextRenderer.loadFont(0);
                TextRenderer.setFont(0);
                // bottomBarHeight and lineHeight both come from font 0 and drive the panel
                // layouts.
                bottomBarHeight = TextRenderer.fontHeight;
                TextRenderer.loadFont(0);
                TextRenderer.setFont(0);
                lineHeight = TextRenderer.fontHeight;
                break;
            case 1:
                TextRenderer.initLanguages();
                TextRenderer.loadLanguageList();
                TextRenderer.setLanguage(TextRenderer.getLanguage(0));
                TextRenderer.loadStringBank(0);
                reloadResources();
                TextRenderer.loadStringBank(1);
                counter |= 4;
                break;
            case 2:
                initGame();
                continueFlag = 1;
                TextRenderer.initAudio();
                break;
            case 3:
                initAndSeed();
                break;
            case 4:
                TextRenderer.loadImages();
                break;
            case 5:
                copyTables();
                gameState = new Camera(baseWidth);
                String cheatsValue = null;
                // cheatsEnabled only changes when the property is present. The match against TRUE
                // ignores case.
                if ((cheatsValue = readAppProperty("Cheats-Enabled")) != null &&
                        cheatsValue != "") {
                    cheatsEnabled = "TRUE".equals(cheatsValue.toUpperCase());
                }
                // 1024 is 1 << 10, the same scale as the stage coordinates.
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
                ResourceLoader.open("s", 48, TextRenderer.dataSource);

                // Each sprite takes two consecutive archive entries: n for its data and n + 1 for
                // its image.
                byte[] full = ResourceLoader.read(6);
                sprites[6] = new Sprite();
                sprites[6].cached = true;
                sprites[6].loadMode = 0;
                sprites[6].load(full, 0);

                byte[] mod = ResourceLoader.read(7);
                sprites[6].loadImage(mod, 0);

                byte[] dash = ResourceLoader.read(8);
                sprites[8] = new Sprite();
                sprites[8].cached = true;
                sprites[8].loadMode = 0;
                sprites[8].load(dash, 0);

                byte[] dashMod = ResourceLoader.read(9);
                sprites[8].loadImage(dashMod, 0);
                bonusIndex = sprites[8].frameHeight(3);

                byte[] pads = ResourceLoader.read(10);
                sprites[10] = new Sprite();
                sprites[10].cached = true;
                sprites[10].loadMode = 0;
                sprites[10].load(pads, 0);

                byte[] padsMod = ResourceLoader.read(11);
                sprites[10].loadImage(padsMod, 0);

                byte[] frames = ResourceLoader.read(12);
                sprites[12] = new Sprite();
                sprites[12].cached = true;
                sprites[12].loadMode = 0;
                sprites[12].load(frames, 0);

                byte[] framesMod = ResourceLoader.read(13);
                sprites[12].loadImage(framesMod, 0);
                ResourceLoader.close();
                break;
            case 10:
                System.gc();
                break;
            default:
                // Steps past 10 only wait 300 ms, so a larger loadPhaseMax just lengthens the
                // visible loading.
                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                }
                break;
        }
        return advanceProgress();
    }

    /**
     * Any playing sound is stopped and the step counter restarts at 0 before the state changes.
     */
    private static void startPhase(int state, int count) {
        if (TextRenderer.isPlaying(-1)) {
            TextRenderer.stopSound();
        }
        loadPhase = 0;
        loadPhaseMax = count;
        requestState(state);
    }

    /**
     * The step for loadPhase 0..loadPhaseMax runs, then this returns true. With loadPhaseMax 10
     * that is eleven calls, and only the last returns true.
     */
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

    private static void paintLoadingBar(Graphics g, boolean withLogo) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x0);
        g.fillRect(0, 0, 176, 208);
        int st = 0;
        int cur = 0;
        int max = 0;
        // No label is shown when frameIndex is 10. withLogo selects string 48, otherwise 85.
        if (frameIndex != 10) {
            TextRenderer.setFont(0);
            TextRenderer.setTextColor(0);
            st = withLogo ? 48 : 85;
            TextRenderer.drawStringById(g, st, (176 >> 1), 204, 33); // anchor hcenter bottom
        }
        st = 2;
        // loadPhaseMax must be nonzero here. startPhase sets it before any loading state is
        // painted. With loadPhase 5 of 10, cur is 87 and squares are drawn at x 2, 8, ..., 86:
        // fifteen 4x4 squares on a 6 px pitch.
        cur = 174 * loadPhase / loadPhaseMax;
        max = 6;
        g.setColor(0xFFFFFF);
        while (st <= cur) {
            g.fillRect(st, 204, max - 2, max - 2);
            st = st + max;
        }
    }

    /**
     * Rows are released before their outer arrays. This assumes tileMap has 4 rows, blockedCells 7
     * and tileData 7 with at least 2 entries each, and throws if they are already null.
     */
    private static void clearData() {
        sprites = null;
        for (int i = 0; i < 4; i++) {
            tileMap[i] = null;
        }
        tileMap = null;
        for (int i = 0; i < 7; i++) {
            blockedCells[i] = null;
        }
        blockedCells = null;
        bitMasks = null;
        currentFrame = 0;

        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 2; j++) {
                tileData[i][j] = null;
            }
            tileData[i] = null;
        }
        tileData = null;
        backgroundTiles = null;
        columnEdges = null;
        backgroundRow = null;
        foregroundRow = null;
        armorIds = null;

        fwdRows = null;
        backRows = null;
        cellOrder = null;
        cellSeeds = null;

        timers = null;
        messageIds = null;
        damageA = null;

        damageB = null;
        messages = null;
        rankOrder = null;
        rankScores = null;

        itemLabels = null;
        codeTable = null;
        blockTypes = null;
        blockUsed = null;

        shapeData = null;
        iconIndexes = null;
        bannerImage = null;
    }

    /**
     * This copies the values of baseStats into a fresh 4x17 table, so later changes to tileMap
     * leave baseStats as it was. baseStats needs at least 4 rows of 17.
     */
    private static void copyTables() {
        tileMap = new int[4][];
        for (int i = 0; i < 4; i++) {
            tileMap[i] = new int[17];
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 17; j++) {
                tileMap[i][j] = baseStats[i][j];
            }
        }
    }

    /**
     * loadPhase 0 does nothing. The archive is opened in step 6 and closed in step 9, around the
     * reloads of sprites 8 and 6.
     */
    private static boolean runCleanupStep() {
        switch (loadPhase) {
            case 1:
                releaseBuffers();
                break;
            case 2:
                unloadLevel();
                break;
            case 3:
                clearEffects();
                break;
            case 4:
                layerIds = null;
                resetHud();
                break;
            case 5:
                for (int i = 0; i < layerCount2; i++) {
                    layerRects[i] = null;
                }
                layerRects = null;
                layerCount2 = 0;
                dashTimer = 0;
                comboCount2 = 0;
                comboCount3 = 0;
                blockTimer = 0;
                confirmPending = false;
                for (int i = 0; i < 2; i++) {
                    // Both fighters are disposed before the array is dropped.
                    actors[i].dispose();
                    actors[i] = null;
                }
                actors = null;
                subMenu = null;
                cameraBounds = null;
                clearLayerTable();
                clearLayerTable();
                System.gc();
                break;
            case 6:
                ResourceLoader.open("s", 48, TextRenderer.dataSource);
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

    private static void paintLoadingNoTitle(Graphics g) {
        paintLoadingBar(g, false);
    }

    private static void resetFlags() {
        busyFlagA = false;
        busyFlagB = false;
        busyFlagC = false;
        busyFlagD = false;
        busyFlagE = false;
        busyFlagF = false;
        busyFlagG = false;
        busyFlagH = false;
        busyFlagI = false;
    }

    private static void resetFighter(int i) {
        // Flag 65536 is bit 16.
        actors[i].setFlag(65536);
        actors[i].direction = 0;
    }

    private static void resetFighters() {
        resetFighter(0);
        resetFighter(1);
    }

    private static void startRound() {
        if (difficultyLevel == 3) {
            resetTimers();
            dashTimer = 0;
            comboCount2 = 0;
            resetFighters();
            blockTimer = fwdRows[comboCount2];
            comboCount3 = backRows[dashTimer];
        }
        resetScreenState();
        cursorRow3 = -1;
        optionTotal = 2;
        paused = false;
        pendingSlot = -1;
        resetFlags();
        cameraBounds.set(0, cameraScrollY, 0 + canvasWidth - 0, 0);
        actors[0].turnTowardTarget();
        actors[0].setAction(0);
        actors[0].setFlag(1);
        actors[0].clearQueue();
        for (int i = 1; i < 2; i++) {
            actors[1].turnTowardTarget();
            actors[1].setAction(0);
            actors[1].clearFlag(128);
            actors[1].clearFlag(1);
            actors[1].clearQueue();
        }
        layoutRacers();
        // When loading is not complete, the fighters keep their previous stats and the camera is
        // not moved.
        if (!isLoadComplete()) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            actors[i].resetState();
            actors[i].hitPoints = 240;
            actors[i].knockedDown = false;
            // The starting health level is 100 when table value 3 is 5, and 75 otherwise.
            actors[i].setHealthLevel(actors[i].lookupTableValue(3) == 5 ? 100 : 75);
            actors[i].damageDealt = 0;
            actors[i].setFlag(2);
            actors[i].idleTicks = 0;
            actors[i].phase = 0;
        }
        // The midpoint is found as a + (b - a) / 2, so a + b is never formed. For example, 10240
        // and 30720 give 20480.
        camX = actors[0].posX + (actors[1].posX - actors[0].posX >> 1);
        camY = actors[0].posY + (actors[1].posY - actors[0].posY >> 1);
        setTarget(camX, camY);
        updateCamera();
        initHitBoxes();
        for (int i = 0; i < 2; i++) {
            actors[i].updateBoxes();
            actors[i].applyStatus();
            actors[i].level = 1;
            actors[i].targetLevel = actors[i].level;
        }
        // All three message slots are emptied, with -1 marking no message.
        for (int i = 0; i < 3; i++) {
            messageIds[i] = -1;
            messages[i] = "";
        }
        resetBattle();
        setupLevel(1);
        optionCount = tick;
        setFighterSlot(2);
        actors[0].stalled = false;
        actors[0].comboTimer = 0;
    }

    private static boolean runRoundStep(int slot) {
        switch (loadPhase) {
            case 0:
                TextRenderer.selectTrack(1);
                TextRenderer.setLooping(true);
                clearCurrentSprite();
                resetScreenState();
                cursorRow3 = -1;
                lightLevel = slot;
                optionTotal = 2;
                paused = false;
                pendingSlot = -1;
                resetFlags();
                // Sprite 8 is released for the round. runCleanupStep reloads it afterwards.
                sprites[8] = null;
                prepareSession();
                if (difficultyLevel == 2) {
                    altCharId = iconIndexes[pickFighter()];
                    clearBonus = clearBonusFor(false);
                } else if (difficultyLevel == 1) {
                    altCharId = iconIndexes[cellOrder[currentLevel]];
                    if (hitCount3 == 0 && keyHeld == 0
                            && !dirtyFlag) {
                        clearBonus = clearBonusFor(false);
                    }
                }
                dirtyFlag = false;
                subMenu = new Rect();
                cameraBounds = new Rect();
                allocateBuffers();
                break;
            case 1:
                loadStageData(tileMap[lightLevel][1]);
                break;
            case 2:
                loadStageSprites();
                break;
            case 3:
                if (baseWidth == 0) {
                    setDefaultSize();
                }
                Camera.width = baseWidth;
                Sprite layer = sprites[spriteIndex];
                mapIndex = sprites[spriteIndex].findFrame(spriteCount - 1, 0);
                canvasWidth = sprites[spriteIndex].frameWidth(mapIndex) << 10;
                cameraScrollY = sprites[spriteIndex].frameHeight(mapIndex) << 10;
                layerCount2 = layer.rectCounts[mapIndex];
                layerIds = new int[layerCount2];
                layerRects = new Rect[layerCount2];
                for (int i = 0; i < layerCount2; i++) {
                    layerRects[i] = new Rect();
                }
                // rectangle coordinates in 22.10 fixed point, y axis flipped
                for (int i = 0; i < layerCount2; i++) {
                    layerIds[i] = layer.rectIds[mapIndex][i];
                    // Stage pixels become 22.10 fixed point with y measured from the stage bottom.
                    // With a 200 px tall stage (cameraScrollY 204800), a rect at y 20 and height
                    // 10 gets top 204800 - 20480 = 184320 and bottom 184320 - 10240 = 174080.
                    layerRects[i].left = layer.rectX[mapIndex][i] << 10;
                    layerRects[i].top = cameraScrollY - (layer.rectY[mapIndex][i] << 10);
                    layerRects[i].right = layerRects[i].left + (layer.rectWidth[mapIndex][i] << 10);
                    layerRects[i].bottom = layerRects[i].top - (layer.rectHeight[mapIndex][i] << 10);
                }
                cameraBounds.set(0, cameraScrollY, 0 + canvasWidth - 0, 0);
                buildLayers();
                break;
            case 4:
                actors = new BattleUnit[2];
                actors[0] = new BattleUnit(curCharId, true, clearCount, 0);
                if (difficultyLevel == 2) {
                    // In mode 2 the player starts with extraPoints + 48 hit points, capped at 240.
                    // For example, extraPoints 200 gives 248, which becomes 240.
                    actors[0].hitPoints = extraPoints + 48;
                    if (actors[0].hitPoints > 240) {
                        actors[0].hitPoints = 240;
                    }
                }
                break;
            case 5:
                for (int i = 1; i < 2; i++) {
                    actors[1] = new BattleUnit(altCharId, false, clearBonus, 1);
                }
                layoutRacers();
                for (int i = 0; i < 2; i++) {
                    actors[i].resetState();
                }
                break;
            case 6:
                setDefaultSize();
                Camera.width = baseWidth;
                setFighterSlot(brightness);
                camX = actors[0].posX + (actors[1].posX - actors[0].posX >> 1);
                camY = actors[0].posY + (actors[1].posY - actors[0].posY >> 1);
                setTarget(camX, camY);
                // Returning false here skips advanceProgress, so loadPhase stays at 6 and this
                // step repeats on the next call until canContinue() allows the round to go on.
                if (!canContinue()) {
                    return false;
                }
                updateCamera();
                initHitBoxes();
                break;
            case 7:
                for (int i = 0; i < 2; i++) {
                    actors[i].updateBoxes();
                    actors[i].applyStatus();
                }
                break;
            case 8:
                refreshClips();
                break;
            case 9:
                buildLayerTable(false);
                buildLayerTable(true);
                break;
            case 10:
                for (int i = 0; i < 2; i++) {
                    actors[i].aiTicks = 0;
                }
                if (difficultyLevel != 3) {
                    clockOffset = 100000L;
                }
                resetBattle();
                layerCount++;
                setupLevel(1);
                optionCount = tick;
                clearStack();
                if (TextRenderer.isSoundEnabled()) {
                    if (difficultyLevel == 1) {
                        // The value pushed is -1 when the stage counts as clear, otherwise
                        // idleFrames - 1.
                        int next = isStageClear(idleFrames) ? -1 : (-1 + idleFrames);
                        pushStack(-1);
                        pushStack(next);
                    }
                    pushStack(-1);
                }
                break;
            default:
                break;
        }
        // Memory is collected after every step, including a step that returns early.
        System.gc();
        return advanceProgress();
    }

}
