import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static int mode;
	public static long startTime;
	public static long changedKeys;
	public static long elapsedTime2;
	public static long frameTime;
	public static long accumulatedKeys;
	public static long cheatFlags;
	public static int counter;
	public static Random random;
	public static short flagBits;
	public static SoulCalibur midlet;
	static int eventCount;
	static int baseHeight;
	static int counter2;
	static int cursorX;
	static int cursorY;
	public static Sprite[] sprites;
	public static int tick;
	static int[][] tileMap;
	static int currentMove;
	static boolean[][] blockedCells;
	static int currentFrame;
	static int bonus;
	static int boardLeft;
	static int boardTop;
	static short[][][] tileData;
	static int cursor;
	static int[] indexList;
	static int camX;
	static int menuX;
	static int menuY;
	static int cursorRow2;
	static int cameraY;
	static int mapWidth;
	static int animFrame;
	static int animIndex;
	public static int bannerIndex;
	public static String statusText;
	static short[][] animFrames;
	static byte[][] animData;
	static int fighterCount;
	static short[] currentMenu;
	static int currentScreen;
	static int cursorRow;
	static short[] hitBoxes;
	static short[] argHistory;
	static int comboTimer;
	static int comboStep;
	static int comboLimit;
	static int firstItemIndex;
	static int currentCode;
	static int dashTimer;
	static int comboCount2;
	static boolean confirmPending;
	static int hitCount2;
	static int statusTextWidth;
	static int buildCount;
	static int itemGap;
	static int buildIndex;
	public static int continueFlag;
	static int selectedIndex;
	static int bestScore;
	static int columnCount;
	static int[] bonusList;
	static int baseIndex;
	static short[] blockTypes;
	static boolean[] blockUsed;
	static int fadeLevel;
	static int effectCount;
	static int effectTimer;
	static boolean cursorMoved;
	static int effectLevel;
	static boolean busyFlag;
	static int continueCount;
	static int continueLimit;
	static int clearCount;
	static int clearBonus;
	static boolean hasBought;
	static boolean hasSold;
	static boolean dirty;
	static int curCharId;
	static int altCharId;
	static int difficultyLevel;
	static int subMode;
	static int pendingSlot;
	static int contrast;
	static int gammaLevel;
	static int extraPoints;
	static int[] cellSeeds;
	static int currentLevel;
	static int hitCount3;
	static int keyHeld;
	static int keyReleased;
	static byte[] iconIndexes;
	static int dirtyFlags;
	static int dirtyFlags2;

	// Menu navigation: hitCount2 remembers the last direction (1 up, 2 down, 3 left, 4 right).
	private static void handleMenuInput()
	{
		if (eventCount > 0)
		{
			return;
		}
		int i1 = 0;
		boolean moved = true;
		int lastDirection = hitCount2;
		// The direction block runs when a key is touched. It also runs when there is no touch, but
		// only if blockTypes[0] and fadeLevel are both 0.
		if (!updateTouch(131076L, 131136L) && !updateTouch(262400L, 262160L) && !updateTouch(32784L, 32772L) && !updateTouch(65600L, 65792L) && !updateTouch(8192L, 8192L)
				|| blockTypes[0] == 0 && fadeLevel == 0)
		{
			// A direction branch runs when its key is touched, and also when it was the last
			// direction (hitCount2) and no new input has come in, so a held move repeats. The
			// order up, down, left, right sets priority when several keys are active.
			if (!updateTouch(131076L, 131136L) && (hitCount2 != 1 || hasInput()))
			{
				if (!updateTouch(262400L, 262160L) && (hitCount2 != 2 || hasInput()))
				{
					if (!updateTouch(32784L, 32772L) && (hitCount2 != 3 || hasInput()))
					{
						if (!updateTouch(65600L, 65792L) && (hitCount2 != 4 || hasInput()))
						{
							if (!isHeld(4096L, 4096L) && !blockUsed[0])
							{
								if (isHeld(8192L, 8192L))
								{
									if (screenKind(currentScreen) != 3)
									{
										handleMenuAction(animData[currentScreen][animFrames[currentScreen][0]]);
									}
								}
								else if ((isHeld(20512L, 20512L) || blockUsed[0]) && canConfirm())
								{
									// The key is released before the action runs, so the same
									// press cannot confirm twice.
									releaseKey(0);
									if (blockTypes[0] == 0)
									{
										// The last entry of the screen holds the confirm action.
										// Rows flagged 0x800 route it through the toggle handler.
										if ((animFrames[currentScreen][cursorRow] & 0x800) == 0)
										{
											handleMenuAction(animData[currentScreen][animFrames[currentScreen][0] - 1]);
										}
										else
										{
											handleToggleAction(animData[currentScreen][animFrames[currentScreen][0] - 1]);
										}
									}
								}
							}
							else if (canConfirm())
							{
								releaseKey(0);
								if (blockTypes[0] == 0)
								{
									if ((animFrames[currentScreen][cursorRow] & 0x800) == 0)
									{
										handleMenuAction(animData[currentScreen][animFrames[currentScreen][0] - 1]);
									}
									else
									{
										handleToggleAction(animData[currentScreen][animFrames[currentScreen][0] - 1]);
									}
									blockUsed[0] = false;
								}
							}
						}
						else
						{
							// Feedback fires only on the first frame of a new direction. It does
							// not fire on repeats.
							if (hitCount2 != 4)
							{
								if (paintCommands(null, true, 4))
								{
									triggerFeedback(1, 8, true);
								}
								hitCount2 = 4;
							}
							moved = updateTouch(65600L, 65792L);
							// When blockTypes[1] is 0, the remembered direction is cleared so the
							// move does not repeat next frame.
							if (blockTypes[1] == 0)
							{
								hitCount2 = -1;
							}
							if (moved)
							{
								switch (currentScreen)
								{
								case 1:
								case 3:
								case 9:
									if (animData[currentScreen][cursorRow] == 5)
									{
										runMenuLoop(true);
									}
									if ((currentScreen == 3 || currentScreen == 1) && animData[currentScreen][cursorRow] == 5)
									{
										TextRenderer.saveSettings();
									}
									if (animData[currentScreen][cursorRow] == 13)
									{
										cycleSoundIndex(true);
									}
									break;
								case 10:
								case 27:
									if (busyFlag)
									{
										continueCount = nextValidIndex(currentScreen, continueCount, 1, false);
									}
									else
									{
										bestScore = selectedIndex + 1;
										if (bestScore >= getMaxItems())
										{
											bestScore = 0;
										}
									}
									applySelection(selectedIndex, bestScore);
									break;
								case 11:
									bestScore = selectedIndex + 1;
									if (bestScore >= 2)
									{
										bestScore = 0;
									}
									applyHold(selectedIndex, bestScore);
									break;
								case 13:
									bestScore = selectedIndex + 1;
									if (bestScore >= 5)
									{
										bestScore = 0;
									}
									applyPress(selectedIndex, bestScore);
									break;
								case 15:
								case 20:
								case 24:
									// Skip entries flagged as hidden.
									do
									{
										bestScore = selectedIndex + 1;
										if (bestScore >= animFrames[currentScreen][0] - 3)
										{
											bestScore = 0;
										}
										cursorMoved = selectedIndex != bestScore;
										selectedIndex = bestScore;
									}
									while ((animFrames[currentScreen][2 + selectedIndex] & 0x1000) != 0);
									break;
								default:
									break;
								}
							}
						}
					}
					else
					{
						if (hitCount2 != 3)
						{
							if (paintCommands(null, true, 3))
							{
								triggerFeedback(1, 8, true);
							}
							hitCount2 = 3;
						}
						moved = updateTouch(32784L, 32772L);
						if (blockTypes[1] == 0)
						{
							hitCount2 = -1;
						}
						if (moved)
						{
							switch (currentScreen)
							{
							case 1:
							case 3:
							case 9:
								if (animData[currentScreen][cursorRow] == 5)
								{
									runMenuLoop(false);
								}
								if ((currentScreen == 3 || currentScreen == 1) && animData[currentScreen][cursorRow] == 5)
								{
									TextRenderer.saveSettings();
								}
								if (animData[currentScreen][cursorRow] == 13)
								{
									cycleSoundIndex(false);
								}
								break;
							case 10:
							case 27:
								if (busyFlag)
								{
									continueCount = nextValidIndex(currentScreen, continueCount, -1, false);
								}
								else
								{
									bestScore = selectedIndex - 1;
									if (bestScore < 0)
									{
										bestScore = getMaxItems() - 1;
									}
								}
								applySelection(selectedIndex, bestScore);
								break;
							case 11:
								bestScore = selectedIndex - 1;
								if (bestScore < 0)
								{
									bestScore = 1;
								}
								applyHold(selectedIndex, bestScore);
								break;
							case 13:
								bestScore = selectedIndex - 1;
								if (bestScore < 0)
								{
									bestScore = 4;
								}
								applyPress(selectedIndex, bestScore);
								break;
							case 15:
							case 20:
							case 24:
								do
								{
									bestScore = selectedIndex - 1;
									if (bestScore < 0)
									{
										bestScore = animFrames[currentScreen][0] - 4;
									}
									cursorMoved = selectedIndex != bestScore;
									selectedIndex = bestScore;
								}
								while ((animFrames[currentScreen][2 + selectedIndex] & 0x1000) != 0);
								break;
							default:
								break;
							}
						}
					}
				}
				else
				{
					if (hitCount2 != 2)
					{
						if (paintCommands(null, true, 2))
						{
							triggerFeedback(1, 8, true);
						}
						hitCount2 = 2;
					}
					moved = updateTouch(262400L, 262160L);
					if (blockTypes[1] == 0)
					{
						hitCount2 = -1;
					}
					if (moved)
					{
						if (screenKind(currentScreen) == 4 && (currentScreen == 10 || currentScreen == 27) && !busyFlag)
						{
							bestScore = selectedIndex + columnCount;
							// With the extra slot, a jump down from the first seven entries that
							// passes index 7 stops on slot 7 instead of skipping it.
							if (hasExtraSlot() && selectedIndex < 7 && bestScore >= 7)
							{
								bestScore = 7;
							}
							if (bestScore >= getMaxItems())
							{
								// Going down from the last row wraps to the same column of the
								// first row. The grid width is rounded up to whole rows. With 10
								// items and columnCount 4 that is 12, so index 8 + 4 = 12 becomes
								// 0, and index 9 + 4 = 13 becomes 1.
								bestScore -= (getMaxItems() + columnCount - 1) / columnCount * columnCount;
							}
							if (bestScore < 0)
							{
								bestScore += getMaxItems() - 1;
							}
							applySelection(selectedIndex, bestScore);
						}
						if (screenKind(currentScreen) == 3)
						{
							selectedIndex = selectedIndex + 1 <= animFrames[currentScreen][0] - 2 ? selectedIndex + 1 : 0;
						}
						// On screens 14 and 26 the cursor moves between row 2 and lastRow + 1.
						// Past the bottom it scrolls through effectTimer while effectCount is
						// positive, and otherwise wraps to the top. The return skips the
						// buildIndex scrolling below.
						if (currentScreen == 14 || currentScreen == 26)
						{
							int oldTimer = effectTimer;
							int lastRow = animFrames[currentScreen][0] - 3 <= comboLimit ? animFrames[currentScreen][0] - 3 : comboLimit;
							if (cursorRow < lastRow + 1)
							{
								cursorRow++;
							}
							else if (effectCount > 0)
							{
								effectTimer++;
							}
							else
							{
								effectTimer = 0;
								cursorRow = 2;
							}
							if (effectTimer != oldTimer)
							{
								dirty = true;
							}
							return;
						}
						if (screenKind(currentScreen) == 0)
						{
							// Rows 2 to currentMenu[0] - 2 are selectable, and rows flagged 0x1000
							// are skipped.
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
				if (hitCount2 != 1)
				{
					if (paintCommands(null, true, 1))
					{
						triggerFeedback(1, 8, true);
					}
					hitCount2 = 1;
				}
				moved = updateTouch(131076L, 131136L);
				if (blockTypes[1] == 0)
				{
					hitCount2 = -1;
				}
				if (moved)
				{
					if (screenKind(currentScreen) == 4 && (currentScreen == 10 || currentScreen == 27) && !busyFlag)
					{
						bestScore = selectedIndex - columnCount;
						if (hasExtraSlot() && selectedIndex < 7 && bestScore < 0)
						{
							bestScore = 7;
						}
						if (bestScore < 0)
						{
							bestScore = (getMaxItems() + columnCount - 1) / columnCount * columnCount + bestScore;
						}
						if (bestScore >= getMaxItems())
						{
							bestScore -= getMaxItems() - 1;
						}
						applySelection(selectedIndex, bestScore);
					}
					if (screenKind(currentScreen) == 3)
					{
						selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : animFrames[currentScreen][0] - 2;
					}
					if (currentScreen == 14 || currentScreen == 26)
					{
						int oldTimer = effectTimer;
						int lastRow = (animFrames[currentScreen][0] - 3 <= comboLimit ? animFrames[currentScreen][0] - 3 : comboLimit) + 1;
						if (cursorRow > 2)
						{
							cursorRow--;
						}
						else if (effectTimer > 0 && cursorRow == 2)
						{
							effectTimer--;
						}
						else
						{
							// Wrapping from the top puts the cursor on the last row and scrolls
							// effectTimer to the end of the list.
							cursorRow = lastRow;
							effectTimer = effectLevel - lastRow + 1;
						}
						if (effectTimer != oldTimer)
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
			if (!updateTouch(131076L, 131136L) && (lastDirection != 1 || hasInput()))
			{
				if (!updateTouch(262400L, 262160L) && (lastDirection != 2 || hasInput()) || !moved || !updateTouch(262400L, 262160L) || buildIndex >= buildCount - itemGap)
				{
					return;
				}
				buildIndex++;
			}
			else
			{
				if (!moved || !updateTouch(131076L, 131136L) || buildIndex <= 0)
				{
					return;
				}
				buildIndex--;
			}
		}
	}

	/**
	 * Screen 26 confirms only at difficulty 3. On screens 10 and 27 while busy, confirming needs a
	 * nonzero action in the last entry.
	 */
	private static boolean canConfirm()
	{
		if (currentScreen == 26 && difficultyLevel != 3)
		{
			return false;
		}
		if (currentScreen != 27 && currentScreen != 10 || !busyFlag || animData[currentScreen][animFrames[currentScreen][0] - 1] != 0)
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
			if (comboTimer > comboLimit)
			{
				int pageSize = comboLimit;
				// Holds the last pageSize visible rows up to the cursor, newest at index 0. If the
				// cursor has left the page, the page is moved so the cursor sits on its bottom
				// line.
				int[] lastRows = new int[pageSize];
				int visibleCount = 0;
				for (int row = comboStep; row <= currentMenu[0] - 2; row++)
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
				if (visibleBefore > comboLimit || visibleBefore < 1)
				{
					firstItemIndex = visibleCount > comboLimit && visibleBefore > 0 ? lastRows[pageSize - 1] : cursorRow;
				}
			}
			else
			{
				firstItemIndex = comboStep;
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
	 * A marked item on screen 11 is taken out: it is recorded in blockedCells, its mark is
	 * cleared, and its cost comes off both currentFrame and boardLeft. The confirm entry then
	 * becomes action 19 with label 27.
	 */
	private static void handleToggleAction(int action)
	{
		if (action == 1 && currentScreen == 11)
		{
			int item = animFrames[11][2 + selectedIndex] & ~0x800;
			boolean marked = (animFrames[11][selectedIndex + 2] & 0x800) != 0;
			if (marked)
			{
				blockedCells[curCharId][selectedIndex] = true;
				animFrames[11][2 + selectedIndex] &= ~0x800;
				short cost = tileData[curCharId][item][1];
				currentFrame -= cost;
				boardLeft -= cost;
				animData[11][animFrames[11][0] - 1] = 19;
				animFrames[11][animFrames[11][0] - 1] = 27;
				refreshMenu();
				return;
			}
			handleMenuAction(animData[currentScreen][cursorRow]);
		}
	}

	private static void handleMenuAction(int action)
	{
		// On screen kind 3, action 3 stands for the selected entry's own action, offset by 2.
		if (screenKind(currentScreen) == 3 && action == 3)
		{
			action = animData[currentScreen][selectedIndex + 2];
		}
		// The screen change waits until the switch is done, and onMenuChanged runs afterwards in
		// every case.
		int nextScreen = -1;
		switch (action)
		{
		case 1:
			switch (currentScreen)
			{
			case 1:
				refreshMenu();
				scheduleTransition(20);
				break;
			case 11:
				handleToggleAction(action);
				break;
			case 22:
				cursor = 0;
				bonus = 0;
				boardLeft = currentFrame;
				if (currentLevel == 6)
				{
					nextScreen = 23;
					break;
				}
				prepareMode(2);
				currentMove = cellSeeds[currentLevel];
				startPhase(59, 10);
				break;
			case 23:
				TextRenderer.saveSettings();
				nextScreen = 2;
				break;
			default:
				handleMenuAction(animData[currentScreen][cursorRow]);
				break;
			}
			break;
		case 2:
			switch (currentScreen)
			{
			case 9:
				confirmPending = false;
				dirtyFlags = -1;
				dirtyFlags2 = -1;
				if (difficultyLevel != 3)
				{
					saveProgress();
				}
				scheduleTransition(60);
				break;
			case 31:
				boardLeft = currentFrame;
				changeScreen(2);
				break;
			default:
				if ((currentScreen == 10 || currentScreen == 27) && !busyFlag)
				{
					sprites[14] = null;
				}
				if (currentScreen != 10 && currentScreen != 27 || !busyFlag)
				{
					if (currentScreen != 22 && currentScreen != 31)
					{
						// Screen and row histories are popped in pairs, so the two stacks must
						// stay in step.
						int previousScreen = popMenuEntry(argHistory);
						int previousRow = popMenuEntry(hitBoxes);
						if (previousScreen == 11 || previousScreen == 13)
						{
							setBusy(true);
						}
						// Going back from screen 10 after 11 or 16 unwinds the history down to
						// screen 12.
						if (currentScreen == 10 && (previousScreen == 11 || previousScreen == 16))
						{
							do
							{
								previousScreen = popMenuEntry(argHistory);
								previousRow = popMenuEntry(hitBoxes);
							}
							while (previousScreen != 12);
						}
						switchScreen(previousScreen, previousRow, false);
						break;
					}
					changeScreen(2);
					break;
				}
				// Leaving busy mode on 10 or 27 restores the confirm entry (label 27, action 1)
				// and reselects the current character.
				setBusy(false);
				animFrames[currentScreen][animFrames[currentScreen][0] - 1] = 27;
				animData[currentScreen][animFrames[currentScreen][0] - 1] = 1;
				selectedIndex = currentScreen == 10 ? curCharId : altCharId;
				continueCount = nextValidIndex(currentScreen, continueCount, 0, true);
				break;
			}
			break;
		case 3:
			switch (currentScreen)
			{
			case 7:
				scheduleTransition(100);
				break;
			case 8:
				confirmPending = false;
				switch (difficultyLevel)
				{
				case 0:
					subMode = 0;
					// falls through
				case 2:
					pendingSlot = -1;
					break;
				case 1:
					currentFrame = boardLeft;
					hitCount3 = 0;
					keyHeld = 3;
					break;
				default:
					break;
				}
				startPhase(61, 10);
				break;
			case 19:
				commitChanges();
				refreshMenu();
				handleMenuAction(2);
				break;
			case 30:
				bonus = 0;
				boardTop = 0;
				currentFrame = boardLeft;
				setLockedState(true);
				startPhase(59, 10);
				break;
			default:
				break;
			}
			break;
		case 4:
			if (currentScreen == 30)
			{
				setLockedState(false);
				nextScreen = 22;
			}
			else
			{
				handleMenuAction(2);
			}
			break;
		case 5:
			if (confirmPending)
			{
				if (animData[currentScreen][cursorRow] == 5)
				{
					runMenuLoop(true);
				}
				break;
			}
			runMenuLoop(true);
			TextRenderer.saveSettings();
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
			TextRenderer.saveSettings();
			saveAndExit();
			break;
		case 13:
			cycleSoundIndex(true);
			break;
		case 15:
			nextScreen = 8;
			break;
		case 16:
			// The low 11 bits of a menu entry hold its text id, and the high bits hold the flags
			// 0x800 and 0x1000.
			switch (currentMenu[cursorRow] & 0x7ff)
			{
			case 53:
				difficultyLevel = 1;
				bonus = 0;
				boardLeft = currentFrame;
				keyReleased = 0;
				nextScreen = 10;
				break;
			case 54:
				difficultyLevel = 2;
				bonus = 0;
				boardLeft = currentFrame;
				contrast = 0;
				extraPoints = 240;
				nextScreen = 10;
				break;
			case 56:
				difficultyLevel = 3;
				nextScreen = 10;
				break;
			default:
				break;
			}
			break;
		case 17:
			// Selections from index 7 up resolve to baseIndex. If that is locked, a random
			// unlocked index below 7 is used.
			if (!busyFlag && selectedIndex >= 7)
			{
				selectedIndex = baseIndex;
				if (isLocked(selectedIndex))
				{
					selectedIndex = randomUnlockedIndex(7);
				}
				if (currentScreen == 10)
				{
					hasBought = true;
				}
				if (currentScreen == 27)
				{
					hasSold = true;
				}
				if (currentScreen == 10)
				{
					curCharId = iconIndexes[selectedIndex];
					clearCount = pickRandomSlot(true);
					bonusList[0] = pickRandomHalf(curCharId, false);
					if (difficultyLevel == 2)
					{
						gammaLevel = 0;
					}
				}
				else
				{
					altCharId = iconIndexes[selectedIndex];
					clearBonus = pickRandomSlot(false);
					bonusList[1] = pickRandomHalf(altCharId, true);
					changeScreen(13);
				}
			}
			if (busyFlag && currentScreen == 10 && difficultyLevel == 3)
			{
				curCharId = iconIndexes[selectedIndex];
				bonusList[0] = 0;
				selectedIndex = 0;
				bestScore = -1;
				changeScreen(11);
				return;
			}
			if (currentScreen == 10)
			{
				curCharId = iconIndexes[selectedIndex];
				bonusList[0] = 0;
			}
			else if (currentScreen == 27)
			{
				altCharId = iconIndexes[selectedIndex];
			}
			if (difficultyLevel == 2)
			{
				gammaLevel = 0;
			}
			if (busyFlag)
			{
				bestScore = -1;
				nextScreen = currentScreen == 27 && difficultyLevel == 3 ? 13 : 11;
				break;
			}
			continueLimit = selectedIndex;
			continueCount = nextValidIndex(currentScreen, continueCount, 0, true);
			setBusy(true);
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
			currentMove = selectedIndex;
			// An index of 4 or more picks a random move from 0 to 3. The mask keeps nextInt
			// non-negative before the modulo.
			if (currentMove >= 4)
			{
				currentMove = 0 + (random.nextInt() & 0x7fffffff) % 4;
			}
			setLockedState(false);
			startPhase(59, 10);
			break;
		case 21:
			effectTimer = 0;
			changeScreen(14);
			setScrollPosition(dashTimer);
			break;
		case 22:
			changeHistory(false);
			handleMenuAction(2);
			break;
		case 23:
			selectedIndex = 0;
			cursorMoved = true;
			nextScreen = 15;
			break;
		case 24:
			if (hasBought)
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
			effectTimer = 0;
			changeScreen(26);
			setScrollPosition(comboCount2);
			break;
		case 31:
			changeHistory(true);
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
		if (difficultyLevel == 3)
		{
			nextScreen = 27;
		}
		else
		{
			if (difficultyLevel == 1)
			{
				setLockedState(false);
				currentMove = cellSeeds[currentLevel];
				startPhase(59, 10);
				return;
			}
			nextScreen = 13;
		}
		changeScreen(nextScreen);
	}

	private static void saveAndExit()
	{
		TextRenderer.saveSettings();
		TextRenderer.exitApp();
	}

	private static void reloadTexts(int index)
	{
		fighterCount = index;
		if (argHistory[0] != -1 && TextRenderer.loadedResource == TextRenderer.resourceFor(index))
		{
			handleMenuAction(2);
		}
		// Order matters here. The menus are rebuilt only after text resource 0 and group 0 have
		// been loaded, and group 1 is loaded last.
		TextRenderer.unload();
		TextRenderer.load(TextRenderer.resourceFor(0));
		TextRenderer.loadGroup(0);
		loadMenuResources();
		TextRenderer.loadGroup(1);
		rebuildMenus();
		refreshMenu();
		updateFrameDelta();
	}

	/**
	 * The label width is the entry text plus, for entries 29 and 31, a value text and the ": "
	 * separator.
	 */
	private static void updateStatusLabel()
	{
		int len = 0;
		switch (currentMenu[cursorRow] & 2047)
		{
		case (29):
			len = TextRenderer.lookupText(currentCode) + TextRenderer.measure(TextRenderer.format(": "));
			break;
		case (31):
			statusTextWidth = TextRenderer.lookupText(bannerIndex == 0 ? 32 : bannerIndex == 1 ? 33 : 34);
			len = statusTextWidth + TextRenderer.measure(TextRenderer.format(": "));
			break;
		default:
			len = 0;
			break;
		}
		statusTextWidth = len + TextRenderer.lookupText(currentMenu[cursorRow] & 2047);
	}
}
