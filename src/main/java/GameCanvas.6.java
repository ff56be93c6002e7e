import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    public static int gameState;
    public static long startTime;
    public static long lastFrameTime;
    public static long frameTime;
    public static long pausedTime;
    public static long elapsedTime;
    public static long keysPressed;
    public static long frameCounter;
    public static int gameMode;
    public static Random random;
    public static short currentLevel;
    public static SoulCalibur midlet;
    static int loadDelay;
    static int pressedKey;
    static int releasedKey;
    static long keyRepeatTime;
    static boolean paused;
    public static Sprite[] sprites;
    public static Stage stage;
    public static int selectedCharacter;
    static int[][] valueTable;
    static int[] itemValues;
    static int volumeLevel;
    public static long totalPlayTime;
    static int lastMenu;
    static boolean soundEnabled;
    static int language;
    static short[][] menus;
    static short[][] frameData;
    static int entryCount;
    static int[][][] unlockStates;
    static short[] currentMenu;
    static int menuId;
    static int menuCursor;
    static int maxVisibleItems;
    static int firstItem;
    static boolean scrollBarDisabled;
    static int pressedArrow;
    static int textAnchor;
    static int lineCount;
    static int visibleLines;
    static int scrollOffset;
    static short[][] textLines;
    static int fontHeight;
    static int infoBarHeight;
    static int selectedItem;
    static short[][] scrollPositions;
    static short[] scrollSegmentCounts;
    static short[] scrollSpeeds;
    static short[] scrollSteps;
    static short[] scrollWidths;
    static short[] highlightTimers;
    static boolean[] highlightActive;
    static int scrollFrame;
    static int scrollAnimLength;
    static boolean specialItemHighlighted;
    static int extraItems;
    static int itemSpacing;
    static long scrollTimer;
    static int scrollPhase;
    static int scrollPosition;
    static boolean listDirty;
    static int filteredCount;
    static short[] unlockedPrimary;
    static short[] unlockedSecondary;
    static String statusText;
    static short[][] subLines;
    static short[][] codeTable;
    static boolean textConverted;
    static boolean choosingValue;
    static int chosenValue;
    static int firstChoice;
    static int secondChoice;
    static boolean forceRedraw;
    static int leftArrowX;
    static int rightArrowX;
    static int optionArrowY;
    static boolean redrawHeader;
    static int redrawFrames;
    static int settingsArrowY;
    static short[] customText;
    static int gameType;
    static Config[] configs;

    // Draws the scroll arrows of the current menu unless skipDrawing is set;
    // returns whether the queried arrow (1 = up, 2 = down) is active.
    private static boolean drawArrows(Graphics graphics, boolean skipDrawing, int arrow)
    {
        boolean result = false;
        // 0 hides the arrow and 1 shows it. While key 1 is highlighted, the pressed arrow is
        // hidden for two of every four timer ticks. A negative timer gives a negative remainder,
        // so the arrow stays visible.
        int blinkVisible = highlightActive[1] && (!highlightActive[1] || highlightTimers[1] % 4 >= 2) ? 0 : 1;
        int showUp = 1;
        int showDown = 1;
        int showLeft = 1;
        int showRight = 1;
        leftArrowX = 5;
        // This mirrors the left margin of 5 on the 176-pixel-wide screen, so a frame width of 8
        // puts the right arrow at 163.
        rightArrowX = 176 - leftArrowX - sprites[10].getFrameWidth(1);
        if (highlightActive[1])
        {
            if (pressedArrow == 1)
            {
                showUp = blinkVisible;
            }
            if (pressedArrow == 2)
            {
                showDown = blinkVisible;
            }
            if (pressedArrow == 3)
            {
                showLeft = blinkVisible;
            }
            if (pressedArrow == 4)
            {
                showRight = blinkVisible;
            }
        }
        boolean hit;
        // Types 1 and 2 report an arrow only when there is text to scroll to. The default type
        // reports both arrows without that check, except in menu 1. Type 11, settings menu 11 and
        // option menu 13 report true for any query, and value menus 10 and 27 do so only while a
        // value is being chosen.
        switch (menuType(menuId))
        {
            case 1:
            case 2:
                if (!skipDrawing)
                {
                    graphics.setColor(0);
                }
                if (scrollOffset > 0)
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
                if (scrollOffset < lineCount - visibleLines)
                {
                    if (!skipDrawing && showDown != 0)
                    {
                        // The down arrow sits 20 pixels above the soft-key strip. With a strip 20
                        // pixels high this is 19 + 169 - 20 = 168.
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
                switch (menuId)
                {
                    case 10:
                    case 27:
                        {
                            int leftOffset = 0;
                            int rightOffset = 0;
                            if (choosingValue)
                            {
                                // The arrows are centred on y 155 and moved 2 pixels down, so a
                                // font height of 12 gives 151.
                                int arrowY = 155 - (fontHeight >> 1) + 2;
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
                            if (choosingValue)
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
                if (scrollOffset > 0 && !skipDrawing && showUp != 0)
                {
                    sprites[10].drawFrame(graphics, 2, 153, 60, 0);
                }
                if (scrollOffset < lineCount - visibleLines && !skipDrawing && showDown != 0)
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
                    if (menuId == 1)
                    {
                        return false;
                    }
                    int upOffset = 0;
                    // A title id of 65 moves the up arrow down by the info bar, and a title id of
                    // 132 lifts the down arrow by the same amount.
                    if (menus[menuId][1] == 65)
                    {
                        upOffset = infoBarHeight - 5;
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
                    if (menus[menuId][1] == 132)
                    {
                        downOffset = infoBarHeight - 5;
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
        for (int line = scrollOffset; line < scrollOffset + lines && line < lineCount; line++)
        {
            // Lines with a negative style or id -100 are not drawn but still take up a row.
            if (textLines[line][1] >= 0 && textLines[line][0] != -100)
            {
                if (convert)
                {
                    short[] text = TextRenderer.getText(textLines[line][0]);
                    boolean enabled = true;
                    if (configs != null)
                    {
                        enabled = configs[0].isEnabled(1);
                    }
                    // textConverted holds the state last applied. The characters are rewritten in
                    // place only when the configured state differs from it, and the flag is
                    // updated before the loop moves on.
                    if (textConverted != enabled)
                    {
                        textConverted = enabled;
                        for (int c = 0; c < text.length; c++)
                        {
                            text[c] = convertChar(text[c]);
                        }
                    }
                    TextRenderer.drawText(graphics, text, x, lineY, width, (scrollOffset + lines - line) * TextRenderer.lineHeight, textLines[line][1], textAnchor);
                } else
                if (menuId == 15 && selectedItem == 0 && menuType(menuId) == 11)
                {
                    TextRenderer.drawText(graphics, customText, x, lineY, width, (scrollOffset + lines - line) * TextRenderer.lineHeight, line, textAnchor);
                } else
                {
                    TextRenderer.drawTextById(graphics, textLines[line][0], x, lineY, width, (scrollOffset + lines - line) * TextRenderer.lineHeight, textLines[line][1], textAnchor);
                }
            }
            lineY += TextRenderer.lineHeight;
            if (hasSubLines() && (line & 1) == 0)
            {
                if (subLines != null)
                {
                    TextRenderer.drawText(graphics, subLines[line >> 1], x, lineY, width, (scrollOffset + lines - line) * TextRenderer.lineHeight, 0, textAnchor);
                }
                lineY += TextRenderer.lineHeight;
            }
        }
    }

    private static boolean hasSubLines()
    {
        // Sub-lines appear in type 2 menus and in type 11 menus whose selected entry is 8.
        boolean result = menuType(menuId) == 2;
        if (!result && menuType(menuId) == 11)
        {
            short item = menus[menuId][2 + selectedItem];
            result = item == 8;
        }
        return result;
    }

    private static void drawScrollText(Graphics graphics, int font, int y, int width)
    {
        int indent = 0;
        // Text that fits without scrolling either way is indented 20 pixels.
        if (scrollOffset <= 0 && scrollOffset >= lineCount - visibleLines)
        {
            indent = 20;
        }
        drawTextLines(graphics, 2 + indent, y, width, visibleLines, font, false);
    }

    private static void drawTextPage(Graphics graphics, int font, int mode)
    {
        drawScrollText(graphics, font, 26, mode == 3 ? 172 : 132);
    }

    private static void buildItemList()
    {
        listDirty = false;
        short list = menus[menuId][2 + selectedItem];
        // The first element holds the entry count plus one, and entries start at index 2. Entries
        // flagged 0x1000 are left out, and each kept entry is paired with 50.
        int count = frameData[list][0] - 1;
        short[] items = new short[count * 2];
        int visible = 0;
        for (int k = 0; k < count; k++)
        {
            short item = frameData[list][2 + k];
            if ((item & 0x1000) == 0)
            {
                items[visible * 2] = item;
                items[visible * 2 + 1] = 50;
                visible++;
            }
        }

        int width = 150;
        if (menuType(menuId) == 11 && menus[menuId][1] == 107)
        {
            width = 172;
        }
        // Only the first visible * 2 values are used. The width matches drawItemList, and the
        // height leaves room for the soft-key strip.
        layoutText(visible * 2, items, width, 148 - sprites[12].getFrameHeight(0));
    }

    private static void loadCodeTable()
    {
        codeTable = new short[13][];
        // These are text ids 195 to 207 inclusive, which fill all 13 slots.
        for (int i = 195; i <= 207; i++)
        {
            codeTable[i - 195] = TextRenderer.getText(i);
        }

    }

    private static void drawItemList(Graphics graphics)
    {
        short list;
        // skip hidden entries
        while (((list = menus[menuId][2 + selectedItem]) & 0x1000) != 0)
        {
            selectedItem++;
        }
        boolean isLineList = list == 8;
        if (codeTable == null)
        {
            loadCodeTable();
        }
        if (isLineList)
        {
            drawLineList(graphics);
        } else
        {
            int width = 150;
            boolean showCounter = menuType(menuId) == 11 && menus[menuId][1] == 107;
            if (showCounter)
            {
                width = 172;
            }
            if (listDirty)
            {
                buildItemList();
                // The first entry of menu 15 shows customText, so the line count is taken from
                // that text.
                if (menuId == 15 && selectedItem == 0 && menuType(menuId) == 11)
                {
                    lineCount = TextRenderer.layoutLines(customText, width);
                }
            }
            textAnchor = menuId == 15 ? 1 : 4;
            // Character conversion is applied only for list 7.
            drawTextLines(graphics, 2, 60, width, visibleLines, 0, list == 7);
            if (showCounter)
            {
                int max = getItemMax(selectedItem);
                // Shows "value/max" when the entry has a positive maximum and otherwise only the
                // value, placed two font heights above the soft-key strip.
                TextRenderer.drawText(graphics,
                        TextRenderer.toText(max > 0
                        ? padNumber((long) itemValues[selectedItem], 1) + "/" + padNumber((long) max, 1)
                        : padNumber((long) itemValues[selectedItem], 1)), 2, 208 - sprites[12].getFrameHeight(0) - 2 * fontHeight, 172, 2 * fontHeight, 0, 3);
            }
        }
        TextRenderer.setFont(0);
        TextRenderer.setStyle(0);
        short[] title = TextRenderer.getText(frameData[list][1]);
        int titleLines = TextRenderer.countLines(title, 116);
        // With 2 lines, a line height of 12 and a spacing of 2, the title is 2 * 12 + 1 * 2 = 26
        // pixels high.
        int titleHeight = titleLines * TextRenderer.lineHeight + (titleLines - 1) * TextRenderer.lineSpacing;
        TextRenderer.drawText(graphics, title, 30, 19, 116, titleHeight, 0, 3);
    }

    private static void drawMenu(Graphics graphics)
    {
        if (loadDelay > 0)
        {
            return;
        }
        if (forceRedraw)
        {
            redrawHeader = true;
        }
        graphics.setClip(0, 0, 176, 208);
        // The background is repainted only during the 32 frames of every 64 in which bit 5 of
        // frameCounter is clear, and only while the header is due.
        if ((frameCounter & 0x20L) == 0L && redrawHeader)
        {
            drawBackground(graphics);
        }
        short title = currentMenu[1];
        if (choosingValue)
        {
            if (menuId == 10)
            {
                title = 418;
            }
            if (menuId == 27)
            {
                title = 417;
            }
        }
        if (title != 50 && redrawHeader)
        {
            TextRenderer.setFont(0);
            TextRenderer.drawTextById(graphics, title, 2, 0, 172, 18, 0, 3);
        }
        switch (menuType(menuId))
        {
            case 0:
                drawMainMenu(graphics);
                break;

            case 1:
                drawTextPage(graphics, 0, 1);
                break;

            case 2:
                drawLineList(graphics);
                break;

            case 3:
                drawConfirm(graphics);
                break;

            case 4:
                switch (menuId)
                {
                    case 10:
                    case 27:
                        drawValueSelect(graphics);
                        break;

                    case 11:
                        drawSettings(graphics);
                        break;

                    case 13:
                        drawOptions(graphics);
                        break;

                    default:
                        break;
                }
                break;

            case 9:
                drawScores(graphics);
                break;

            case 10:
                drawCredits(graphics);
                break;

            case 11:
                drawItemList(graphics);
                break;

            case 13:
                drawInfoScreen(graphics);
                break;

            default:
                break;
        }
        // This is read before the timers tick, so a step of timer 0 from 1 to 0 during this frame
        // can be detected below.
        short mainTimer = highlightTimers[0];
        // Inactive timers run down to 0 and stay there, which also clears the -1 left by
        // tickHighlight. Active timers of keys 1 to 9 tick here, and an active timer 0 is left as
        // it is.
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

        // When timer 0 has just run out, one more frame is drawn with the header, so its final
        // state gets painted.
        if (mainTimer == 1 && highlightTimers[0] == 0)
        {
            redrawFrames = 1;
        }
        drawArrows(graphics, false, -1);
        // currentMenu[0] indexes the last element, and the last two elements hold the left and
        // right soft-key labels. Type 3 menus and menu 2 have no right soft key.
        drawSoftKey(graphics, 0, 12, currentMenu[currentMenu[0] - 1]);
        if (menuType(menuId) != 3 && menuId != 2)
        {
            drawSoftKey(graphics, 2, 12, currentMenu[currentMenu[0]]);
        }
        if (highlightTimers[0] == 0)
        {
            redrawHeader = false;
        }
        // Only type 0 menus can stop redrawing the header; every other type sets it again each
        // frame. redrawFrames may drop below zero, since only whether it is positive matters.
        if (redrawFrames > 0 || menuType(menuId) != 0)
        {
            redrawHeader = true;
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
        // 4, 1 and 8 are the MIDP LEFT, HCENTER and RIGHT anchors; 0x20, added below, is BOTTOM.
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
            // When a sprite is given, labels with no mapped frame draw nothing. Text is drawn only
            // when spriteIndex is -1 and soft-key text is shown.
            if (frame != -1)
            {
                if (position == 1)
                {
                    // position is reused as the x coordinate. For a 30-pixel frame, centred gives
                    // (176 - 30) >> 1 = 73, right gives 172 - 30 = 142, and left stays 0.
                    position = 176 - sprites[spriteIndex].getFrameWidth(frame) >> 1;
                } else
                if (position != 0)
                {
                    position = 172 - sprites[spriteIndex].getFrameWidth(frame);
                }
                sprites[spriteIndex].drawFrame(graphics, frame, position, bottom - offset, anchor | 0x20);
            }
            return;
        }
        TextRenderer.setFont(0);
        if (TextRenderer.showSoftKeyText)
        {
            TextRenderer.drawTextLine(graphics, label, position, bottom - TextRenderer.lineHeight, anchor);
        }
    }

    private static void initScrollBar(int length, int bar)
    {
        if (sprites[8] == null)
        {
            return;
        }
        if (scrollBarDisabled)
        {
            return;
        }
        if (scrollPositions == null)
        {
            scrollPositions = new short[2][];
        }
        if (scrollSegmentCounts == null)
        {
            scrollSegmentCounts = new short[2];
        }
        if (scrollSpeeds == null)
        {
            scrollSpeeds = new short[2];
        }
        if (scrollSteps == null)
        {
            scrollSteps = new short[2];
        }
        if (scrollWidths == null)
        {
            scrollWidths = new short[2];
        }
        int index = 0;
        // Any bar other than 0 or 1 reuses slot 0.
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
        if (scrollPositions[index] != null)
        {
            scrollPositions[index] = null;
        }
        int startWidth = sprites[8].getFrameWidth(3);
        int endWidth = sprites[8].getFrameWidth(9);
        int middleWidth = sprites[8].getFrameWidth(6);
        scrollWidths[index] = (short) (length - 13);
        // Number of tiles: two caps plus enough middle tiles to cover the rest, rounded up. With
        // length 100, cap widths 10 and 10 and middle width 8: 2 + (100 - 10 - 10 + 7) / 8 = 12.
        // Frame 6 must have a non-zero width.
        scrollSegmentCounts[index] = (short) (2 + (length - startWidth - endWidth + middleWidth - 1) / middleWidth);
        scrollPositions[index] = new short[scrollSegmentCounts[index]];
        scrollPositions[index][0] = 0;
        scrollPositions[index][scrollSegmentCounts[index] - 1] = (short) (length - endWidth);
        for (int segment = 0; segment < scrollSegmentCounts[index] - 2; segment++)
        {
            scrollPositions[index][1 + segment] = (short) (startWidth + segment * middleWidth);
        }

        // The last middle tile is pinned against the end cap, so it may overlap its neighbour
        // rather than leave a gap. With the numbers above the end cap sits at 90 and this tile at
        // 82.
        scrollPositions[index][scrollSegmentCounts[index] - 2] = (short) (scrollPositions[index][scrollSegmentCounts[index] - 1] - middleWidth);
        short frames = sprites[8].frameCounts[1];
        scrollAnimLength = 0;
        for (int frame = 0; frame < frames; frame++)
        {
            scrollAnimLength += sprites[8].frameDurations[1][frame];
        }

        // One and a half times the total duration of animation 1, so durations summing to 8 give
        // 12. The sum must be at least 1 because the lines below divide by it.
        scrollAnimLength = 3 * scrollAnimLength / 2;
        scrollSpeeds[index] = (short) (length / 4);
        // This is the step per tick that crosses the bar plus its end cap within one animation:
        // (100 + 10) / 12 + 1 = 10.
        scrollSteps[index] = (short) ((length + endWidth) / scrollAnimLength + 1);
        scrollFrame = 0;
        scrollTimer = 0L;
        scrollPhase = 0;
    }

    private static void computeItemSpacing(int menu)
    {
        extraItems = 0;
        if (menus != null && menus[menu] != null)
        {
            byte counted = 0;
            // Items are read up to index 10 or the last entry, whichever is smaller.
            int last = 10 <= menus[menu][0] + 2 ? 10 : menus[menu][0] + 2;
            for (int item = firstItem; item <= last && counted < maxVisibleItems; item++)
            {
                if ((menus[menu][item] & 0x1000) == 0)
                {
                    extraItems++;
                    counted++;
                }
            }

            // Four is taken off the count of visible items, and at least 1 is kept for the
            // division below. For example, 7 items give 3, and an available height of 150 then
            // gives 50 per item.
            extraItems -= 4;
        }
        extraItems = 1 >= extraItems ? 1 : extraItems;
        itemSpacing = getAvailableHeight() / extraItems;
        if (sprites[8] == null)
        {
            // Spacing is capped at 5 pixels more than the font height, or more than the height of
            // frame 3 of sprite 8 once that sprite is loaded.
            itemSpacing = 5 + fontHeight <= itemSpacing ? 5 + fontHeight : itemSpacing;
            return;
        }
        itemSpacing = 5 + sprites[8].getFrameHeight(3) <= itemSpacing ? 5 + sprites[8].getFrameHeight(3) : itemSpacing;
    }

    /**
     * Collects the indices whose flag is 1, counting first so the array has the exact size. The
     * primary list reads unlockStates[0][i][1] and the secondary list unlockStates[1][i][2].
     */
    private static void collectUnlocked(boolean primary)
    {
        if (primary)
        {
            filteredCount = 0;
            for (int i = 0; i < entryCount; i++)
            {
                if (unlockStates[0][i][1] == 1)
                {
                    filteredCount++;
                }
            }

            unlockedPrimary = null;
            unlockedPrimary = new short[filteredCount];
            int index = 0;
            for (int i = 0; i < entryCount; i++)
            {
                if (unlockStates[0][i][1] == 1)
                {
                    unlockedPrimary[index] = (short) i;
                    index++;
                }
            }

            return;
        }
        filteredCount = 0;
        for (int i = 0; i < entryCount; i++)
        {
            if (unlockStates[1][i][2] == 1)
            {
                filteredCount++;
            }
        }

        unlockedSecondary = null;
        unlockedSecondary = new short[filteredCount];
        int index = 0;
        for (int i = 0; i < entryCount; i++)
        {
            if (unlockStates[1][i][2] == 1)
            {
                unlockedSecondary[index] = (short) i;
                index++;
            }
        }

    }

    private static void collectAllUnlocked()
    {
        collectUnlocked(true);
        // The secondary list is built last, so filteredCount ends up holding its count.
        collectUnlocked(false);
    }

    private static void initMenuLayout(int menu)
    {
        // Timer 0 starts inactive at 4, so drawMenu counts it down and keeps the header redrawn
        // for those frames.
        highlightTimers[0] = 4;
        highlightActive[0] = false;
        computeItemSpacing(menu);
        if (menus != null && menus[menu] != null)
        {
            boolean primary;
            // The first item decides which list is rebuilt: 66 rebuilds the secondary list and 133
            // the primary. Any other value leaves both lists unchanged.
            if (menus[menu][firstItem] == 66)
            {
                primary = false;
            } else
            {
                if (menus[menu][firstItem] != 133)
                {
                    return;
                }
                primary = true;
            }
            collectUnlocked(primary);
        }
    }

    private static void startHighlight(int key, int duration, boolean restart)
    {
        highlightActive[key] = true;
        // A running highlight keeps its remaining time unless restart is set. It then ticks once
        // immediately, so a duration of 1 leaves 0 after this call.
        if (highlightTimers[key] == 0 || restart)
        {
            highlightTimers[key] = (short) duration;
        }
        tickHighlight(key);
    }

    private static void tickHighlight(int key)
    {
        // While active, the timer goes down to -1, and the highlight ends only on the tick after
        // that.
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
        switch (menuId)
        {
            case 10:
            case 27:
                if (isInstantValue(selectedItem))
                {
                    instant = true;
                }
                // In menu 10 the chosen value becomes the first choice and, unless gameType is 3,
                // the second is filled by pickRandomSlot. In menu 27 the chosen value becomes the
                // second choice.
                if (choosingValue)
                {
                    if (menuId == 10)
                    {
                        firstChoice = chosenValue;
                        if (gameType != 3)
                        {
                            secondChoice = pickRandomSlot(false);
                        }
                    }
                    if (menuId == 27)
                    {
                        secondChoice = chosenValue;
                    }
                }
                break;

            default:
                break;
        }
        // Instant values restart a one-tick highlight; all others start a ten-tick highlight that
        // is not restarted while it runs.
        if (instant)
        {
            startHighlight(key, 1, true);
            return;
        }
        startHighlight(key, 10, false);
    }

    private static void highlightKey(int key)
    {
        switch (menuId)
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
                // Entries 29, 66 and 31 set specialItemHighlighted, which is cleared again when
                // the timer runs out.
                if (currentMenu[menuCursor] == 29 || currentMenu[menuCursor] == 66 || currentMenu[menuCursor] == 31)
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
     * from scrollPosition when scrollTimer is exactly 10, and wraps past the end: with total 20
     * and position 20 this gives 22, then 2. An entry that fits resets the timer and stays at 0.
     */
    private static int nextScrollOffset(int item, int total, int visible, int current)
    {
        int offset = current;
        if (item != menuCursor)
        {
            return 0;
        }
        if (total > visible && scrollTimer == 10L)
        {
            offset = scrollPosition + 2;
        }
        if (total <= visible)
        {
            scrollTimer = 0L;
            offset = 0;
        }
        if (offset > total)
        {
            offset -= total;
        }
        scrollPosition = offset;
        return offset;
    }

    private static void drawStatusBar(Graphics graphics)
    {
        int barY = 208 - sprites[12].getFrameHeight(0) - infoBarHeight;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(591892);
        // The fill covers barY - 1 to barY + fontHeight - 2, so the white (0xFFFFFF) lines drawn
        // below border it exactly.
        graphics.fillRect(0, barY - 1, 176, fontHeight);
        TextRenderer.drawText(graphics, TextRenderer.toText(statusText), 2, barY, 172, fontHeight, 0, 17);
        graphics.setColor(16777215);
        graphics.drawLine(0, barY - 2, 176, barY - 2);
        graphics.drawLine(0, barY + fontHeight - 1, 176, barY + fontHeight - 1);
    }
}
