import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Canvas for the menus and status screens. All state is static, so every instance shares one
 * cursor, scroll and fade.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    public static int mode;
    public static long startTime;
    public static long startTime2;
    public static long changedKeys;
    public static long frameTime;
    public static long frameTimeD;
    public static long accumulatedKeys;
    public static long cheatFlags;
    public static Sprite[] sprites;
    public static int tick;
    static int cursorRow2;
    static int animTimer;
    public static int[] fillBuffer;
    public static int bannerIndex;
    static int listStatus;
    public static String statusText;
    static short[][] animFrames;
    static int[][][] frameData2;
    static short[] currentMenu;
    static int currentScreen;
    static int cursorRow;
    static int comboLimit;
    static int jumpHeight;
    static int firstItemIndex;
    static int currentCode;
    static boolean confirmPending;
    static int aiTimer;
    static int cameraOffset;
    static int itemGap;
    static short checkpoints[];
    static int lineHeight;
    static int bottomBarHeight;
    public static int continueFlag;
    static int selectedIndex;
    static short[][] backgroundTiles;
    static short[] backgroundRow;
    static short[] foregroundRow;
    static short[] armorIds;
    static short[] columnEdges;
    static short[] blockTypes;
    static boolean[] blockUsed;
    static int fadeLevel;
    static int fadeStep;
    static boolean awaitingInput;
    static int minHeight;
    static int effectIndex;
    static int effectCount;
    static int effectTimer;
    static long effectStart;
    static int clipShift;
    static boolean cursorMoved;
    static int effectLevel;
    static short[] fwdRows;
    static short[] backRows;
    static String playerName;
    static short[][] itemLabels;
    static short[][] codeTable;
    static boolean busyFlag;
    static int continueCount;
    static boolean dirty;
    static int bonusIndex;
    static int curCharId;
    static int altCharId;
    static BattleUnit[] actors;
    static byte[] iconIndexes;

    /**
     * Paints the visible rows of currentMenu. Entries run from index 2 to currentMenu[0] - 2, and
     * entries with bit 0x1000 set are skipped, so they count toward neither comboLimit nor
     * effectCount.
     */
    private static void drawMenuItems(Graphics g)
    {
        TextRenderer.setFont(0);
        // A screen whose first value is 3 or less has no rows to paint.
        if (animFrames[currentScreen][0] - 3 <= 0)
            return;
        // Indexes 0 and 1 of currentMenu are not entries, so the first shown row can never be
        // below 2.
        if (firstItemIndex < 2)
            firstItemIndex = 2;
        if (aiTimer == 4)
        {
            cameraOffset = 0;
        } else
        if (aiTimer == 1)
            cameraOffset = 88 - 0;
        // Cleared on every paint; only the cursor row of an item list sets it again.
        playerName = null;
        // Centers the block of rows in the space below the 20-pixel top. For example, 150
        // available with 5 rows of 20 gives 20 + 25 = 45.
        int rowY = 20 + (getAvailableHeight() - minHeight * jumpHeight) / 2;
        recalcScrollPosition();
        // A cursor move starts a three-step slide; fadeLevel counts down once per paint at the end
        // of this method.
        if (effectIndex != cursorRow && fadeLevel == 0)
            fadeLevel = 3;
        byte shownCount = 0;
        int lastIndex;
        // A new cursor row restarts the label scroll from zero.
        if (effectIndex != cursorRow)
        {
            effectStart = 0L;
            clipShift = 0;
        }
        lastIndex = firstItemIndex;
        // Screen type 132 is the one buildItemList passes to buildMenu; it moves the rows up to
        // make room for the bottom bar.
        if (animFrames[currentScreen][1] == 132)
            rowY -= bottomBarHeight - 5;
        int index = firstItemIndex;
        // Stops after comboLimit shown rows, so effectCount below tells how many rows remain past
        // the last one.
        for (; index <= currentMenu[0] - 2 && shownCount < comboLimit; index++)
        {
            if ((currentMenu[index] & 0x1000) != 0)
                continue;
            lastIndex = index;
            shownCount++;
            int rowX = cameraOffset;
            int slide = 0;
            int scroll = 0;
            int frame = 3;
            int style = 0;
            if (index == cursorRow)
            {
                frame = 4;
                style = 1;
            }
            // Reset on each row because the text branches below narrow the clip.
            g.setClip(0, 0, 176, 208);
            int rowHeight = minHeight;
            int rowWidth = columnEdges[style];
            boolean visible = false;
            if (dirty)
                visible = true;
            if (index == cursorRow)
                visible = true;
            if (effectIndex != cursorRow && effectIndex == index)
                visible = true;
            if (currentMenu[index] == 29 || currentMenu[index] == 31)
                visible = true;
            if (blockTypes[0] != 0 || blockUsed[0])
                visible = true;
            if (sprites[8] != null)
            {
                if (visible)
                {
                    // The row height is taken from the sprite whenever it is drawn, so the sprite
                    // row may differ from minHeight.
                    rowHeight = sprites[8].getFrameHeight(6);
                    g.setColor(591892);
                    g.fillRect(0, rowY, 176, sprites[8].getFrameHeight(3));
                    int part = 0;
                    while (part < backgroundRow[style])
                    {
                        if (blockUsed[0])
                        {
                            // The row sits blockTypes[0] steps into its slide; the cursor row and
                            // the awaiting-input state never slide.
                            int step = fadeStep - blockTypes[0];
                            if (index == cursorRow)
                            {
                                step = 0;
                                frame = 5;
                            }
                            if (awaitingInput)
                                step = 0;
                            scroll = armorIds[style] * step;
                            if (part == 0)
                            {
                                // Frame picks the piece: `frame` for the left cap, 6 + frame for
                                // the right cap and 3 + frame for the middle. Frame 3 is a normal
                                // row, 4 the cursor row and 5 the cursor row while blockUsed[0] is
                                // set.
                                sprites[8].drawFrame(g, frame, (rowX + backgroundTiles[style][part]) - scroll, rowY, 0);
                            } else
                            if (part == backgroundRow[style] - 1)
                                sprites[8].drawFrame(g, 6 + frame, (rowX + backgroundTiles[style][part]) - scroll, rowY, 0);
                            else
                                sprites[8].drawFrame(g, 3 + frame, (rowX + backgroundTiles[style][part]) - scroll, rowY, 0);
                        } else
                        {
                            if (effectIndex != cursorRow && index == cursorRow)
                                slide = fadeLevel * (columnEdges[1] - columnEdges[0]) / 3;
                            scroll = blockTypes[0] * foregroundRow[style];
                            if (part == 0)
                                sprites[8].drawFrame(g, frame, ((rowX + backgroundTiles[style][part]) - scroll) - slide, rowY, 0);
                            else
                            if (part == backgroundRow[style] - 1)
                                sprites[8].drawFrame(g, 6 + frame, ((rowX + backgroundTiles[style][part]) - scroll) - slide, rowY, 0);
                            else
                                sprites[8].drawFrame(g, 3 + frame, ((rowX + backgroundTiles[style][part]) - scroll) - slide, rowY, 0);
                        }
                        part++;
                    }
                }
            } else
            if (visible)
            {
                if (confirmPending)
                    rowWidth = 151;
                g.setColor(591892);
                g.fillRect(rowX, rowY, rowWidth + 1, rowHeight);
                g.setColor(0xffff00);
                if (index == cursorRow)
                    g.drawRect(rowX, rowY + 1, rowWidth, rowHeight - 2);
                // Keeps text clipped inside the outline drawn just above.
                rowHeight--;
            }
            rowX += 3;
            // Vertically centers the font in a bonusIndex-high row. For example, (20 - 12) >> 1 =
            // 4.
            int textY = rowY + (bonusIndex - TextRenderer.fontHeight >> 1);
            // Subtracts the odd remainder so an uneven gap sits one pixel higher.
            int clipY = confirmPending ? (rowY + (minHeight - sprites[10].getFrameHeight(0) >> 1)) - 2 : rowY + ((bonusIndex - sprites[10].getFrameHeight(0) >> 1) - (bonusIndex - sprites[10].getFrameHeight(0) & 1));
            if (index == cursorRow)
            {
                rowX += 10;
                if (effectIndex != cursorRow)
                {
                    // Indent steps back as the fade runs out: fadeLevel 3, 2, 1 gives 10, 6, 3
                    // pixels.
                    rowX -= fadeLevel * 10 / 3;
                    slide = columnEdges[1] - columnEdges[0];
                }
            }
            int textX = rowX - scroll;
            // labels wider than the row scroll by clipShift and are drawn twice to wrap around
            if (currentMenu[index] == 29)
            {
                // Rows 29 and 31 reserve 30 pixels for the header that paintHeader draws.
                textX += 30;
                paintHeader(g, scroll, clipY, rowHeight);
                g.setClip(textX, clipY, (rowWidth - textX - scroll) - slide, rowHeight);
                // Adds 5 pixels for the ": " joining name and value.
                int textEnd = textX + TextRenderer.textWidth(currentMenu[index]) + TextRenderer.textWidth(currentCode) + 5;
                clipShift = computeScroll(index, textEnd, rowWidth, clipShift);
                if (clipShift > 0)
                {
                    TextRenderer.drawString(g, (new StringBuffer()).append(TextRenderer.getString(currentMenu[index])).append(": ").append(TextRenderer.getString(currentCode)).toString(), (-clipShift + textX) - 0, textY, aiTimer);
                    TextRenderer.drawString(g, (new StringBuffer()).append(TextRenderer.getString(currentMenu[index])).append(": ").append(TextRenderer.getString(currentCode)).toString(), ((-clipShift + textEnd) + textX) - 0, textY, aiTimer);
                } else
                {
                    TextRenderer.drawString(g, (new StringBuffer()).append(TextRenderer.getString(currentMenu[index])).append(": ").append(TextRenderer.getString(currentCode)).toString(), textX - 0, textY, aiTimer);
                }
            } else
            if (currentMenu[index] == 66 && visible)
            {
                // effectTimer is the list scroll offset, so row index 2 maps to list entry
                // effectTimer.
                int entry = backRows[(index - 2) + effectTimer];
                g.setClip(textX, clipY, (rowWidth - textX - scroll) - slide, rowHeight);
                int textEnd = textX + TextRenderer.textWidth(frameData2[1][entry][0]);
                clipShift = computeScroll(index, textEnd, rowWidth, clipShift);
                if (clipShift > 0)
                {
                    TextRenderer.drawString(g, TextRenderer.getString(frameData2[1][entry][0]), (-clipShift + textX) - 0, textY, aiTimer);
                    TextRenderer.drawString(g, TextRenderer.getString(frameData2[1][entry][0]), ((-clipShift + textEnd) + textX) - 0, textY, aiTimer);
                } else
                {
                    TextRenderer.drawString(g, TextRenderer.getString(frameData2[1][entry][0]), textX - 0, textY, aiTimer);
                }
                if (index == cursorRow)
                    playerName = describeItem(frameData2[1][entry][3], 1, "");
            } else
            if (currentMenu[index] == 133 && visible)
            {
                int entry = fwdRows[(index - 2) + effectTimer];
                g.setClip(textX, clipY, (rowWidth - textX - scroll) - slide, rowHeight);
                int textEnd = textX + TextRenderer.textWidth(frameData2[0][entry][0]);
                clipShift = computeScroll(index, textEnd, rowWidth, clipShift);
                if (clipShift > 0)
                {
                    TextRenderer.drawString(g, TextRenderer.getString(frameData2[0][entry][0]), (-clipShift + textX) - 0, textY, aiTimer);
                    TextRenderer.drawString(g, TextRenderer.getString(frameData2[0][entry][0]), ((-clipShift + textEnd) + textX) - 0, textY, aiTimer);
                } else
                {
                    TextRenderer.drawString(g, TextRenderer.getString(frameData2[0][entry][0]), textX - 0, textY, aiTimer);
                }
                if (index == cursorRow)
                {
                    // Item list 133 reads frameData2[0] and describes it with actors[0].
                    playerName = describeItem(frameData2[0][entry][3], 0, "");
                    paintTitleBar(g);
                }
            } else
            if (currentMenu[index] == 31)
            {
                // continueFlag 0, 1 and 2 pick texts 32, 33 and 34. Any other value falls back to
                // 32.
                int valueText = 32;
                if (continueFlag == 1)
                    valueText = 33;
                else
                if (continueFlag == 2)
                    valueText = 34;
                textX += 30;
                paintHeader(g, scroll, clipY, rowHeight);
                g.setClip(textX, clipY, (rowWidth - textX - scroll) - slide, rowHeight);
                int textEnd = textX + TextRenderer.textWidth(currentMenu[index]) + TextRenderer.textWidth(valueText) + 5;
                clipShift = computeScroll(index, textEnd, rowWidth, clipShift);
                if (clipShift > 0)
                {
                    TextRenderer.drawString(g, (new StringBuffer()).append(TextRenderer.getString(currentMenu[index])).append(": ").append(TextRenderer.getString(valueText)).toString(), (-clipShift + textX) - 0, textY, aiTimer);
                    TextRenderer.drawString(g, (new StringBuffer()).append(TextRenderer.getString(currentMenu[index])).append(": ").append(TextRenderer.getString(valueText)).toString(), ((-clipShift + textEnd) + textX) - 0, textY, aiTimer);
                } else
                {
                    TextRenderer.drawString(g, (new StringBuffer()).append(TextRenderer.getString(currentMenu[index])).append(": ").append(TextRenderer.getString(valueText)).toString(), textX - 0, textY, aiTimer);
                }
            } else
            if (visible)
            {
                // The low 11 bits are the text id; the bits above it are flags.
                int textId = currentMenu[index] & 0x7ff;
                g.setClip(textX, clipY, (rowWidth - textX - scroll) - slide, rowHeight);
                int textEnd = textX + TextRenderer.textWidth(textId) + 30;
                clipShift = computeScroll(index, textEnd, rowWidth, clipShift);
                if (clipShift > 0)
                {
                    TextRenderer.drawText(g, textId, (-clipShift + textX) - 0, textY, aiTimer);
                    TextRenderer.drawText(g, textId, ((-clipShift + textEnd) + textX) - 0, textY, aiTimer);
                } else
                {
                    TextRenderer.drawText(g, textId, textX - 0, textY, aiTimer);
                }
            }
            rowY += minHeight;
            rowY += 0;
        }

        effectCount = 0;
        if (currentMenu[firstItemIndex] == 66 || currentMenu[firstItemIndex] == 133)
        {
            // For the scrolling lists, the count comes from the list end (effectLevel) rather than
            // from counting menu entries.
            effectCount = (effectLevel - lastIndex) - effectTimer + 1;
        } else
        {
            for (int next = lastIndex + 1; next <= currentMenu[0] - 2; next++)
                if ((currentMenu[next] & 0x1000) == 0)
                    effectCount++;

        }
        g.setClip(0, 0, 176, 208);
        // Counts paints since the cursor last moved, saturating at 10.
        effectStart = effectStart + 1L <= 10L ? effectStart + 1L : 10L;
        if (effectIndex != cursorRow)
        {
            fadeLevel = fadeLevel - 1 >= 0 ? fadeLevel - 1 : 0;
            if (fadeLevel == 0)
                effectIndex = cursorRow;
        }
    }

    /**
     * Builds the text for state itemIndex of actors[actorIndex]. It returns an empty string when
     * the index is outside 0 to stateTotal - 1.
     */
    private static String describeItem(int itemIndex, int actorIndex, String separator)
    {
        BattleUnit battleUnit = actors[actorIndex];
        String s = "";
        if (itemIndex >= 0 && itemIndex < battleUnit.stateTotal)
        {
            // The dual prefix texts 200 and 201 are appended as is, without flipCode.
            boolean dual = (battleUnit.stateData[itemIndex][2] & 2) != 0 && battleUnit.stateData[itemIndex][1] == 5 && battleUnit.stateData[itemIndex][10] == 1;
            if (dual)
            {
                String prefix = (new StringBuffer()).append(s).append(TextRenderer.asString(TextRenderer.getText(200))).append("/").toString();
                s = (new StringBuffer()).append(prefix).append(TextRenderer.asString(TextRenderer.getText(201))).append(" ").toString();
            }
            for (int n = 0; n < battleUnit.stateData[itemIndex][10]; n++)
            {
                // bit position of the mask, counted from the second bit
                int bit = 0;
                // Masks for the state start at column 12, and column 10 holds how many there are.
                int mask = battleUnit.stateData[itemIndex][12 + n];
                // For a power of two, this gives log2(mask) - 1. Mask 2 gives 0, 4 gives 1 and 8
                // gives 2, so text ids start at 195. Masks 0 and 1 also give 0.
                for (int half = mask >> 1; half > 1; half = mask >> 1)
                {
                    bit++;
                    mask = half;
                }

                // Without flag 1 the left/right pairs are swapped.
                int code = flipCode(195 + bit, battleUnit.hasFlag(1));
                s = (new StringBuffer()).append(s).append(TextRenderer.asString(TextRenderer.getText(code))).append(separator).toString();
            }

        }
        return s;
    }

    /**
     * Finds the first id in 195 to 207 whose codeTable row starts with code, then swaps it with
     * its partner's code. Ids 196 and 202 to 207, and codes with no match, come back unchanged.
     * codeTable needs at least 13 rows.
     */
    private static short remapCode(short code)
    {
        boolean found = false;
        int match = -1;
        for (int id = 195; id <= 207 && !found; id++)
            if (codeTable[id - 195][0] == code)
            {
                found = true;
                match = id;
            }

        if (found)
            switch (match)
            {
                case 195:
                    code = codeTable[2][0];
                    break;

                case 197:
                    code = codeTable[0][0];
                    break;

                case 198:
                    code = codeTable[4][0];
                    break;

                case 199:
                    code = codeTable[3][0];
                    break;

                case 200:
                    code = codeTable[6][0];
                    break;

                case 201:
                    code = codeTable[5][0];
                    break;
            }
        return code;
    }

    /**
     * Swaps 195 with 197, 198 with 199 and 200 with 201 unless isAlt is set; all other codes pass
     * through.
     */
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

    /**
     * Rebuilds the item menu from actors[0]. Each menu entry is a pair of state type and 50, with
     * a matching label in itemLabels.
     */
    private static void buildItemList()
    {
        short screenType = animFrames[currentScreen][2 + selectedIndex];
        boolean twoBars = screenType == 8;
        TextRenderer.setFont(0);
        TextRenderer.setStyle(0);
        cursorMoved = false;
        int charId = curCharId >= 0 ? curCharId : 0;
        // Created on first use. Only slot 0 is filled here.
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

        // If no state has an owner, the list falls back to one row per state in index order.
        if (totalItems == 0)
        {
            listByIndex = 1;
            totalItems = battleUnit.stateTotal;
        }
        short itemStates[] = new short[totalItems * 2];
        itemLabels = (short[][]) null;
        itemLabels = new short[totalItems * 2][];
        int itemCounter = 0;
        for (int slot = 0; slot < battleUnit.stateTotal; slot++)
        {
            boolean foundForSlot = false;
            // Only the first state matching a slot is listed, so a slot yields at most one row.
            for (int k = 0; k < battleUnit.stateTotal && !foundForSlot; k++)
            {
                short stateType = (short) battleUnit.stateData[k][0];
                short stateOwner = (short) battleUnit.stateData[k][9];
                boolean ownsHere = (listByIndex == 0 && stateOwner == slot) || (listByIndex != 0 && k == slot);
                if (!ownsHere || stateType < 0)
                    continue;
                String label = describeItem(k, 0, " ");
                itemStates[itemCounter++] = stateType;
                itemLabels[labelCount] = TextRenderer.encode(label);
                itemStates[itemCounter++] = 50;
                labelCount++;
                foundForSlot = true;
            }

        }

        aiTimer = 1;
        int listHeight;
        if (twoBars)
            listHeight = (148 - sprites[12].getFrameHeight(0) - 0 - sprites[12].getFrameHeight(0)) + 20;
        else
            listHeight = (189 - sprites[12].getFrameHeight(0) - 0) - 10;
        // Computed before buildMenu so the full number of text lines fitting the height is used
        // there. For example, 150 / 15 gives 10, and the line after buildMenu cuts it to 6.
        itemGap = listHeight / (TextRenderer.fontHeight + TextRenderer.lineGap());
        buildMenu(itemCounter, itemStates, 132, listHeight);
        itemGap = (2 * itemGap) / 3;
    }

    private static void paintItemList(Graphics g)
    {
        // buildItemList clears cursorMoved, so a rebuild happens once per cursor move.
        if (cursorMoved)
            buildItemList();
        paintPanel(g, 0, 50, 132);
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h, int fillColor, boolean vertical)
    {
        // A zero or negative height draws nothing. Otherwise the outline covers h + 1 rows,
        // because the bottom line is at y + h.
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

    private static void drawLevelGrid(Graphics g)
    {
        sprites[6] = null;
        int gap = 1 * lineHeight / 1;
        int textLines = TextRenderer.countLines(checkpoints[0], 126);
        int itemCount = animFrames[currentScreen][0] - 1;
        int rows = textLines;
        TextRenderer.setStyle(0);
        // Text lines, one gap per entry, and half a line above, between and below. For example, 3
        // lines and 4 entries at 16 give 48 + 64 + 24 = 136, and top = (208 - 136) >> 1 = 36.
        int panelHeight = rows * lineHeight + itemCount * gap + 3 * (lineHeight >> 1);
        int top = 208 - panelHeight >> 1;
        drawPanel(g, 20, top, 136, panelHeight, 0xc2a75, true);
        int gridTop = top + rows * lineHeight + 2 * (lineHeight >> 1);
        for (int i = 0; i < itemCount; i++)
        {
            if (i == selectedIndex)
            {
                // selected entry blinks between two blues
                g.setColor(tick % 10 < 5 ? 0x2f95f7 : 0x1569c7);
                g.fillRect(21, gridTop + i * gap, 135, gap);
                g.setColor(0x6dd3ff);
                g.drawLine(21, gridTop + i * gap, 155, gridTop + i * gap);
                g.drawLine(21, (gridTop + gap + i * gap) - 1, 155, (gridTop + gap + i * gap) - 1);
            }
            // Entries start at currentMenu[2], and only the low 11 bits are the text id.
            TextRenderer.drawTextBox(g, currentMenu[i + 2] & 0x7ff, 21, (gridTop + i * gap) + 0, 135, gap + 2, 0, 3);
        }

        TextRenderer.drawTextBox(g, checkpoints[0], 25, top + (lineHeight >> 1), 126, rows * lineHeight, 0, 3);
    }

    // fills the area in 64x64 blocks of one ARGB color
    private static void fillPatternArea(Graphics g, int x, int y, int w, int h, int pattern)
    {
        // 4096 ints is one 64x64 block. bannerIndex caches the color in it, so refills happen only
        // when the color changes.
        if (fillBuffer == null)
        {
            fillBuffer = new int[4096];
            bannerIndex = -1;
        }
        if (bannerIndex != pattern)
        {
            for (int i = 0; i < 4096; i++)
                fillBuffer[i] = pattern;

            bannerIndex = pattern;
        }
        // One extra block covers the remainder. For example, w 100 gives blocks 64 and 36 wide.
        // drawRGB uses the alpha byte of pattern.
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
                g.drawRGB(fillBuffer, 0, 64, blockX, blockY, blockWidth, blockHeight, true);
                blockY += 64;
            }

            blockX += 64;
        }

    }

    private static void drawStatus(Graphics g)
    {
        boolean locked = false;
        if (busyFlag)
        {
            TextRenderer.setFont(0);
            TextRenderer.setStyle(0);
            // locked is true when appendFlag fails for the character of this screen; screen 27
            // uses altCharId.
            locked = !appendFlag(currentScreen == 27 ? altCharId : curCharId, continueCount);
            // continueCount is shown 1-based.
            String text = (new StringBuffer()).append(TextRenderer.asString(TextRenderer.getText(419))).append(": ").append(padNumber((long) (continueCount + 1), 1)).toString();
            short encoded[] = TextRenderer.encode(text);
            // While blockUsed[0] is set, the text blinks: it is shown when blockTypes[0] % 4 is 0
            // or 1.
            if (!blockUsed[0] || (blockUsed[0] && blockTypes[0] % 4 < 2))
                TextRenderer.drawEncodedTextBox(g, encoded, 0, 155 - (TextRenderer.fontHeight >> 1), 176, TextRenderer.fontHeight, 0, 17);
        }
        // Indexes 0 to 6 show text 87 + iconIndexes[index], 7 shows text 84, and higher indexes
        // show no label.
        if (selectedIndex <= 7)
        {
            TextRenderer.setFont(0);
            TextRenderer.setStyle(0);
            int y = 104 + (bottomBarHeight >> 1);
            int labelId = 84;
            if (selectedIndex < 7)
                labelId = 87 + iconIndexes[selectedIndex];
            if (!busyFlag)
                y = 208 - sprites[12].getFrameHeight(0);
            TextRenderer.drawText(g, labelId, 88, y, 3);
            if (locked)
            {
                TextRenderer.setFont(0);
                TextRenderer.setStyle(0);
                TextRenderer.drawText(g, 83, 88, 104, 3);
            }
        }
    }

    /**
     * Always false.
     */
    private static boolean isPaused()
    {
        return false;
    }

}
