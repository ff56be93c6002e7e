import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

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
   public static int counter;
   public static Random random;
   public static SoulCalibur midlet;
   static int eventCount;
   static int baseHeight;
   public static Sprite[] sprites;
   private static Stage leftSprite;
   private static Stage player2;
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
   static int layerCount;
   static short[][][] tileData;
   static int[][] rowCells;
   static int cursor;
   static int[] indexList;
   static int[] spriteHits;
   static int hitCount;
   static int[] hitTimes;
   static short[] shapeData;
   static int camX;
   static int camY;
   static int cameraX;
   static int animSpeed;
   public static int[] fillBuffer;
   public static int bannerIndex;
   public static boolean fadeIn;
   public static long fadeDuration;
   public static long fadeElapsed;
   static int pauseCounter;
   static boolean animating;
   static int offsetX;
   static int listStatus;
   public static String statusText;
   static short[][] animFrames;
   static byte[][] animData;
   static int fighterCount;
   static int currentScreen;
   static int cursorRow;
   static short[] hitBoxes;
   static short[] argHistory;
   static int comboCount;
   static int comboLimit;
   static int firstItemIndex;
   static int currentCode;
   static int dashTimer;
   static int comboCount2;
   static int comboCount3;
   static int blockTimer;
   static short[][] buildTable;
   static short[] checkpoints;
   static int maxHeight;
   public static int menuIndex;
   public static int continueFlag;
   static int selectedIndex;
   static int[] bonusList;
   static short[] blockTypes;
   static boolean[] blockUsed;
   static int effectTimer;
   static int effectLevel;
   static short[] fwdRows;
   static short[] backRows;
   static boolean iconsLoaded;
   static int clearCount;
   static long savedX;
   static long endTime;
   static long elapsedTime;
   static boolean dirty;
   static int curCharId;
   static int altCharId;
   static int difficultyLevel;
   static int subMode;
   static Fighter[] actors;
   static int effectVolume;
   static int contrast;
   static int bestRoundCount;
   static int[] cellOrder;
   static int[] cellSeeds;
   static int keyReleased;
   static byte[] iconIndexes;
   static long[] timers;
   static int[] messageIds;
   static int[] damageA;
   static int[] damageB;
   static String[] messages;
   static int[] rankOrder;
   static int[] rankScores;

   private static void initGame() {
      currentMove = -1;
      blockedCells = new boolean[7][];
      for (int row = 0; row < 7; row++) {
         blockedCells[row] = new boolean[2];
         // Column 0 starts true and column 1 false in all 7 rows; resetGame restores the same
         // pattern.
         blockedCells[row][0] = true;
         for (int col = 1; col < 2; col++) {
            blockedCells[row][col] = false;
         }
      }
      
      bitMasks = new int[7];
      for (int row = 0; row < 7; row++) {
         resetFlags(row);
      }
      resetCounters();
      loadShorts();
      iconsLoaded = true;
      blockTypes = new short[10];
      blockUsed = new boolean[10];
      timers = new long[3];
      messageIds = new int[3];
      damageA = new int[3];
      damageB = new int[3];
      messages = new String[3];
      rankOrder = new int[3];
      rankScores = new int[3];
      
      currentFrame = 0;
      ResourcePack.open("f", 15, Engine.fontCache);
      tileData = new short[7][][];
      for (int i = 0; i < 7; i++) {
         tileData[i] = new short[2][];
         for (int j = 0; j < 2; j++) {
            tileData[i][j] = new short[4];
         }
      }
      for (int i = 0; i < 7; i++) {
         byte[] bytes;
         // Each resource 0..6 stores, at byte 8, the offset of two groups of four shorts.
         int offset = ByteUtil.readShort(bytes = ResourcePack.read(0 + i), 8);
         for (int j = 0; j < 2; j++) {
            for (int k = 0; k < 4; k++) {
               tileData[i][j][k] = (short)ByteUtil.readShort(bytes, offset);
               if (k == 0 && tileData[i][j][k] < 0) {
                  tileData[i][j][k] = 368;
               }
               offset += 2;
            }
         }
      }
      
      indexList = new int[7];
      for (int i = 0; i < 7; i++) {
         byte[] bytes;
         // Byte 12 holds the offset of a single short.
         int offset = ByteUtil.readShort(bytes = ResourcePack.read(0 + i), 12);
         indexList[i] = ByteUtil.readShort(bytes, offset);
      }
      ResourcePack.close();
      cellOrder = new int[6];
      cellSeeds = new int[6];
      iconIndexes = new byte[7];
      byte next = 0;
      while (true) {
         byte current = next;
         if (next >= 7) {
            return;
         }
         // iconIndexes starts as the identity 0..6.
         iconIndexes[current] = current;
         next = (byte)(current + 1);
      }
   }

   private static void resetBoard() {
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 2; col++) {
            blockedCells[row][col] = true;
         }
         setHighFlags(row);
      }
      effectVolume = 127;
   }

   private static String readAppProperty(String name) {
      return ((MIDlet)midlet).getAppProperty(name);
   }

   private static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int color1, int color2)
   {
      int r1 = color1 >> 16 & 0xFF, g1 = color1 >> 8 & 0xFF, b1 = color1 & 0xFF;
      int r2 = color2 >> 16 & 0xFF, g2 = color2 >> 8 & 0xFF, b2 = color2 & 0xFF;

      // The rect is split into strips of height/20 rows, with the count rounded up to cover the
      // remainder. Height 208 gives 10-row strips and 21 steps, so the last strip reaches 2 rows
      // past the bottom. Heights under 20 draw nothing.
      int stripHeight = height / 20;
      int steps = (stripHeight == 0) ? 0 : (height + stripHeight - 1) / stripHeight;

      int curY = y;
      int s;
      for (s = 0; s < steps; s++) {
         // s never reaches steps, so the last strip stops one step short of color2.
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

   private static void resetGame() {
      currentFrame = 0;
      if (blockedCells != null) {
         for (int row = 0; row < 7; row++) {
            blockedCells[row][0] = true;
            for (int col = 1; col < 2; col++) {
               blockedCells[row][col] = false;
            }
         }
      }
      if (bitMasks != null) {
         for (int row = 0; row < 7; row++) {
            resetFlags(row);
         }
      }
      if (layerIndexes != null) {
         layerIndexes = null;
      }
      resetCounters();
      effectVolume = 1;
      bestRoundCount = 0;
   }

   // Picks a random index among 0..6 (excluding curCharId) not yet used in this cycle;
   // the used set starts over once every index has been picked.
   private static int pickFreeIndex7() {
      int unused = 0;


      int free;
      int pending;
      // free holds bits 0..6 except curCharId. pending is free minus the bits already used in
      // contrast, and it refills from free once it runs out.
      if ((pending = ( (free = 0x7F & ~ (1 << curCharId) ) ^ contrast) & free) == 0) {
         pending = ( (contrast = 0) ^ free) & free;
      }

      int count = 0;
      for (int bit = 0; bit < 7; bit++) {
         if ( (pending & 1 << bit) != 0) {
            count++;
         }
      }


      // The mask keeps nextInt non-negative before the modulo. count is at least 1 while curCharId
      // is in 0..6.
      int pick = 0 + (random.nextInt() & 0x7fffffff) %
                  (count - 1 - 0 + 1);
      int seen = -1;
      for (int bit = 0; bit < 7; bit++) {
         if ( (pending & 1 << bit) != 0) {
            seen++;
         }
         // seen only reaches pick on a pending bit, so the returned index is always one not yet
         // used.
         if (seen == pick) {
            contrast |= 1 << bit;
            return bit;
         }
      }
      return -1;
   }

   // Same as pickFreeIndex7, over the indices 0..3.
   private static int pickFreeIndex4() {
      int pending;
      // keyReleased holds the used bits here.
      if ( (pending = (0xF ^ keyReleased) & 0xF) == 0) {
         pending = ( (keyReleased = 0) ^ 0xF) & 0xF;
      }
      int count = 0;
      for (int bit = 0; bit < 4; bit++) {
         if ( (pending & 1 << bit) != 0) {
            count++;
         }
      }
      int pick = 0 + (random.nextInt() & 0x7fffffff) % (count - 1 - 0 + 1);
      int seen = -1;
      for (int bit = 0; bit < 4; bit++) {
         if ( (pending & 1 << bit) != 0) {
            seen++;
         }
         if (seen == pick) {
            keyReleased |= 1 << bit;
            return bit;
         }
      }
      return -1;
   }

   private static void pushStack(int value) {
      // -1 is the empty value popStack returns, so it is never stored.
      if (value == -1) {
         return;
      }
      // Shifting writes index hitCount, so both arrays need room for one entry more than hitCount.
      for (int i = hitCount - 1; i >= 0; i--) {
         spriteHits[i + 1] = spriteHits[i];
         hitTimes[i + 1] = hitTimes[i];
      }
      spriteHits[0] = value;
      // The newest entry goes to index 0 and falls due 20 ticks after the previous newest one.
      // Pushing at tick 100 onto an empty stack and then pushing again gives due ticks 100 and
      // 120.
      hitTimes[0] = hitCount == 0 ? tick : 20 + hitTimes[1];
      hitCount++;
   }

   private static int popStack() {
      if (hitCount <= 0) {
         return -1;
      }
      // Removes the entry at the end, which is the oldest, so entries come out in the order they
      // were pushed.
      return spriteHits[--hitCount];
   }

   private static void clearStack() {
      hitCount = 0;
   }

   private static boolean isStackEmpty() {
      if (hitCount == 0) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isStackTopReady() {
      if (hitCount <= 0) {
         return false;
      }
      // Checks the oldest entry, the one popStack would return next.
      if (hitTimes[hitCount - 1] <= tick) {
         return true;
      } else {
         return false;
      }
   }

   private static void loadStage() {
      ResourcePack.open("s", 48, Engine.spriteCache);
      byte[] bytes = ResourcePack.read(0);
      sprites[0] = new Sprite();
      sprites[0].loadFrames(bytes, 0);
      byte[] bytes2 = ResourcePack.read(1);
      sprites[0].loadImage(bytes2, 0);
      ResourcePack.close();
      stage = new Stage(0, sprites[0]);
      stage.setAnimation(0);
      stage.setPosition(88, 104);
      System.currentTimeMillis();
      fadeDuration = 1600L;

      bannerIndex = -1;
      fadeIn = true;
   }

   private static void updateFade(long delta) {
      if (stage == null) {
         Engine.freeMemory();
         loadStage();
      }

      boolean finished = false;
      fadeElapsed += delta;
      // The whole logo sequence lasts 4000 ms of accumulated delta.
      if (fadeElapsed > 4000L) {
         fillBuffer = null;
         fadeElapsed = 0L;
         bannerIndex = -1;
         finished = true;
      }
      if (finished) {
         unloadStage();
         fadeElapsed = -1L;
         requestState(40);
         Engine.freeMemory();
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

         // Overlay alpha runs from 255 down to 0 over the first fadeDuration ms, stays 0 in the
         // middle, then climbs back to 255 by 4000 ms. With 1600 ms, both 800 ms and 3200 ms give
         // 128.
         int fadingIn = fadeElapsed < fadeDuration ? 1 : 0;
         int fadingOut = fadeElapsed > 4000L - fadeDuration ? 1 : 0;
         int alpha = 0;

         if (fadingIn != 0) {
            alpha = 255 - (int)(fadeElapsed * 255L / fadeDuration);
         }
         if (fadingOut != 0) {
            alpha = 255 - (int)((4000L - fadeElapsed) * 255L / fadeDuration);
         }
         // Past 4000 ms the fade-out term goes above 255, so it is clamped here.
         if (alpha > 255) {
            alpha = 255;
         }
         int color;
         // Alpha 255 makes the packed colour 0xFFFFFFFF, which is -1. fadeIn clears on the first
         // frame where the overlay is not fully opaque, and only from then on is the logo painted
         // under it.
         if ((color = alpha << 24 | white) != -1) {
            fadeIn = false;
         }
         fillPatternArea(graphics, stage.posX - stage.sprite.getFrameX(0), stage.posY - stage.sprite.getFrameY(0), sprites[0].getFrameWidth(0), sprites[0].getFrameHeight(0), color);
      }
   }

   private static void unloadStage() {
      stage = null;
      sprites[0] = null;
   }

   private static void restartStage() {
      requestState(40);
   }

   private static void loadMenuScreens() {
      ResourcePack.open("s", 48, Engine.spriteCache);
      byte[] bytes = ResourcePack.read(4);
      sprites[4] = new Sprite();
      sprites[4].cacheImages = true;
      sprites[4].paletteIndex = 0;
      sprites[4].loadFrames(bytes, 0);
      byte[] bytes2 = ResourcePack.read(5);
      sprites[4].loadImage(bytes2, 0);
      ResourcePack.close();
      leftSprite = new Stage(0, sprites[4]);
      leftSprite.setAnimation(0);
      byte[] bytes3 = ResourcePack.read(2);
      sprites[2] = new Sprite();
      sprites[2].cacheImages = true;
      sprites[2].paletteIndex = 0;
      sprites[2].loadFrames(bytes3, 0);
      byte[] bytes4 = ResourcePack.read(3);
      sprites[2].loadImage(bytes4, 0);
      ResourcePack.close();
      player2 = new Stage(0, sprites[2]);
      player2.setAnimation(0);
      layoutMenu();
      pauseCounter = 0;
      animating = false;
   }

   private static void layoutMenu() {
      // Markers are read from animation 1, then animation 0 is restored for display.
      leftSprite.setAnimation(1);
      int half = player2.sprite.getFrameHeight(0) >> 1;
      offsetX = -(104 - half);
      listStatus = -(88 - half);

      int flags = computeMenuHit(leftSprite.sprite, leftSprite.animation, leftSprite.frame, half);

      leftSprite.setAnimation(0);
      // The shift binds looser than the additions, so the whole sum is halved. Half 20 and offsetX
      // 30 give 57, which moves offsetX to -27.
      int i2 = 104 + (offsetX + half) - 2 * half >> 1;
      int i3 = 88 + (listStatus + half) - 2 * half >> 1;
      if ( (flags & 1) != 0) {
         offsetX = i2 > 0 ? offsetX - i2 : -(104 - half);
      }
      if ( (flags & 2) != 0) {
         listStatus = i3 > 0 ? listStatus - i3 : -(88 - half);
      }
   }

   // Reads the marker modules of the given frame; bit 1 set if a type-0 marker was found, bit 2 for type 1.
   private static int computeMenuHit(Sprite sprite, int x, int y, int offset) {
      int flags = 0;
      // Both outputs start at -1 and keep that value when the frame has no marker of that type.
      // This overwrites whatever the caller assigned before the call.
      offsetX = -1;
      listStatus = -1;

      short shape = sprite.animFrameTable[x][y];
      int baseValue = sprite.getFrameY(shape);
      for (int k = 0; k < sprite.frameModuleCount[shape]; k++) {
         int prev;
         int bit;
         if (sprite.frameModuleType[shape][k] == 0) {
            offsetX = sprite.getModuleOffset(shape, k) - baseValue - offset;
            prev = flags;
            bit = 1;
         } else if (sprite.frameModuleType[shape][k] == 1) {
            listStatus = sprite.getModuleOffset(shape, k) - baseValue - offset;
            prev = flags;
            bit = 2;
         } else {
            continue;
         }
         flags = prev | bit;
      }
      return flags;
   }

   private static void updateMenu() {
      if (eventCount > 0) {
         layoutMenu();
      }
      if (leftSprite != null) {
         leftSprite.update();
      }
      if (player2 != null) {
         player2.update();
      }
      // Counts down to -30, then jumps to 30. This makes a 60-tick cycle in which the counter is
      // positive for 30 ticks, and paintMenu shows the second text line only then.
      if (--pauseCounter <= -30) {
         pauseCounter = 30;
      }
      // resetInput runs only on the first update after loadMenuScreens clears animating.
      if (!animating) {
         resetInput(30);
      }
      if (!animating) {
         animating = true;
      }
      if (isHeld(32L, 32L)) {
         // -1 hides the blinking line on the way out.
         pauseCounter = -1;
         releaseStages();
         changeScreen(2);
         Engine.freeMemory();
      }
   }

   private static void paintMenu(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      if (leftSprite != null) {
         leftSprite.setPosition(88, 104);
         leftSprite.paint(graphics);
      }
      if (player2 != null) {
         player2.setPosition(88, 104 + offsetX);
         player2.paint(graphics);
      }
      Engine.selectFont(0);
      Engine.selectPalette(0);

      Engine.drawTextLine(graphics, 0x1a6, 0, 208 - 3 * Engine.fontHeight, 176, 3 * Engine.fontHeight, 0, 17);
      if (pauseCounter > 0) {
         Engine.drawTextLine(graphics, 0, 0, 208 - 3 * Engine.fontHeight - 3 * Engine.fontHeight, 176, 3 * Engine.fontHeight, 0, 17);
      }
   }

   private static void releaseStages() {
      leftSprite = null;
      player2 = null;
      sprites[4] = null;
      sprites[2] = null;
   }

   private static void runMenuLoop(boolean forward) {
      menuLoopTop:
            while (true) {
         boolean skipSelect = false;
         // Indices 1 and 2 step again and 3 restarts the outer loop. This only exits with
         // menuIndex at 0, in either direction.
         while (!skipSelect) {
            stepMenuIndex(forward);
            skipSelect = true;
            if (menuIndex == 2) {
               skipSelect = false;
            }
            if (menuIndex == 1) {
               skipSelect = false;
            }
            if (menuIndex == 3) {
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
         if (++menuIndex <= 3) {
            return;
         }
         wrapped = 0;
      } else {
         if (--menuIndex >= 0) {
            return;
         }
         wrapped = 3;
      }
      menuIndex = wrapped;
   }
   
   private static void setMenuIndex(int index) {
      menuIndex = index;
      updateMenuIcon();
   }

   private static void updateMenuIcon() {
      // Indices 1, 2 and 3 map to 45, 46 and 47, and anything else maps to 44. setOptions gets bit
      // 0 and bit 1 of menuIndex.
      currentCode = menuIndex == 1 ? 45 : menuIndex == 2 ? 46 : menuIndex == 3 ? 47 : 44;
      Engine.setOptions(menuIndex == 1 || menuIndex == 3, menuIndex == 2 || menuIndex == 3);
   }

   private static void cycleSoundIndex(boolean forward) {
      continueFlag = forward ? continueFlag + 1 : continueFlag - 1;
      // Wraps within 0..2 and saves on every change.
      if (continueFlag > 2) {
         continueFlag = 0;
      }
      if (continueFlag < 0) {
         continueFlag = 2;
      }
      saveSettings();
   }

   private static void saveSettings() {
      Object placeholder = null;
      DataOutputStream output = null;
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         output = new DataOutputStream(buffer);
         // The header is each character of statusText truncated to one byte. loadSettings compares
         // the same bytes, so the field order below must match it exactly.
         for (int i = 0; i < statusText.length(); i++) {
            output.writeByte( (byte)statusText.charAt(i));
         }
         // This is the format number; loadSettings rejects records whose value is below 12.
         output.writeShort(12);
         output.writeByte(0);
         output.writeByte(0);
         output.writeByte(fighterCount);
         output.writeByte(continueFlag);
         output.writeInt(currentFrame);
         for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 2; col++) {
               output.writeByte(blockedCells[row][col] ? 1 : 0);
            }
         }
         for (int row = 0; row < 7; row++) {
            output.writeInt(bitMasks[row]);
         }
         for (int i = 0; i < 16; i++) {
            output.writeInt(layerIndexes[i]);
         }
         output.writeByte(difficulty);
         output.writeInt(0);
         output.writeInt(0);
         output.writeInt(0);
         output.writeInt(0);
         output.writeInt(effectVolume);
         output.writeInt(bestRoundCount);
         // Any exception before this line skips the write and leaves the stored record as it was.
         // A null layerIndexes after resetGame is one such case.
         Engine.saveRecord(0, buffer);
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
      ByteArrayInputStream buffer = Engine.loadRecord(0);
      try {
         // A missing or empty record falls back to defaults.
         if (buffer == null || buffer.available() == 0) {
            resetSettings();
            return;
         }

         input = new DataInputStream(buffer);
         for (int i = 0; i < statusText.length() && !invalid; i++) {
            if (input.readByte() != (byte)statusText.charAt(i))
               invalid = true;
         }

         if (input.readShort() < 12) {
            invalid = true;
         }

         // An exception partway through leaves the fields read so far in place and does not call
         // resetSettings.
         if (!invalid) {
            setMenuIndex(0);
            input.readByte();
            input.readByte();
            fighterCount = input.readByte();
            continueFlag = input.readByte();
            currentFrame = input.readInt();
            for (int row = 0; row < 7; row++) {
               for (int col = 0; col < 2; col++) {
                  blockedCells[row][col] = input.readByte() != 0;
               }
            }
            for (int row = 0; row < 7; row++) {
               bitMasks[row] = input.readInt();
            }
            for (int i = 0; i < 16; i++) {
               layerIndexes[i] = input.readInt();
            }
            difficulty = input.readByte();
            input.readInt();
            input.readInt();
            input.readInt();
            input.readInt();
            effectVolume = input.readInt();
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
      fighterCount = 0;
      resetGame();
   }
   
   private static void initSession() {
      comboCount = -1;
      currentScreen = -1;
      cursorRow = -1;
      menuIndex = 0;
      dashTimer = 0;
      comboCount2 = 0;
      comboCount3 = 0;
      blockTimer = 0;
      fighterCount = 0;
      bonusList = new int[]{0, 0};
      buildTable = new short[400][2];
      checkpoints = new short[1];
      hitBoxes = new short[20];
      argHistory = new short[20];
      for (int i = 0; i < 20; i++) {
         // -1 marks an empty slot.
         hitBoxes[i] = -1;
         argHistory[i] = -1;
      }
      maxHeight = 0;
   }

   private static void restoreSlot() {
      enterLevel(fighterCount);
   }

   private static void startTimer20() {
      requestState(20);
   }

   private static void initAndSeed() {
      initSession();
      maxHeight = getItemSpacing();
   }

   private static boolean isNotState3() {
      if (subMode != 3) {
         return true;
      }
      return false;
   }

   private static void changeHistory(boolean flag) {
      if (!isNotState3()) {
         return;
      }
      int side;
      if (flag) {
         // effectTimer + cursorRow - 2 is the item under the cursor, since cursorRow starts at 2
         // above the window start.
         comboCount2 = effectTimer + cursorRow - 2;
         blockTimer = fwdRows[comboCount2];
         side = 0;
      } else {
         dashTimer = effectTimer + cursorRow - 2;
         comboCount3 = backRows[dashTimer];
         side = 1;
      }
      resetFighter(side);
      if (!flag && actors != null) {
         actors[1].resetPosition();
         actors[1].setAction(0);
         actors[1].setFlag(2);
         // If either fighter has flag 4096, fighter 0 is reset along with fighter 1.
         if (actors[1].hasFlag(4096) || actors[0].hasFlag(4096)) {
            actors[0].resetPosition();
            actors[0].setAction(0);
            actors[0].setFlag(2);
         }
      }
   }

   private static int getSideIndex(boolean flag) {
      if (flag) {
         return 0;
      }
      return 4;
   }

   private static int pickRandomSlot(boolean flag) {
      int zero = 0;
      int base = flag ? curCharId : altCharId;
      int upper = getSideIndex(false);
      int lower = getSideIndex(true);
      boolean ok;
      int candidate;
      do {
         // Candidates come from 0..3, that is getSideIndex(true) up to getSideIndex(false) - 1.
         candidate = lower + (random.nextInt() & 0x7fffffff) % (upper - 1 - lower + 1);
         ok = flag ? true : (candidate == clearCount && altCharId == curCharId) ? false : true;
         if (flag || difficultyLevel == 3) {
            // The loop runs until a candidate is accepted, so bitMasks[base] must have an
            // acceptable bit among 0..3 or this never returns.
            ok = (ok && (bitMasks[base] & 1 << candidate) != 0) ? true : false;
         }
      } while (!ok);
      return candidate;
   }

   private static int pickRandomHalf(int row, boolean flag) {
      int col = 0;
      if (!flag) {
         // The row needs at least one true cell, or this loops forever.
         do {
            col = 0 + (random.nextInt() & 0x7fffffff) % (1 - 0 + 1);
         } while (!blockedCells[row][col]);
      }
      return col;
   }

   private static boolean appendFlag(int row, int bit) {
      boolean set;
      byte[] bytes;
      int index;
      byte value;
      if (set = ( (bitMasks[row] & 1 << bit) != 0)) {
         // Element 0 holds the count, so count - 1 is the last slot. 27 or 50 goes there, and 1 or
         // 0 goes into animData at the same index.
         animFrames[currentScreen][animFrames[currentScreen][0] - 1] = 27;
         bytes = animData[currentScreen];
         index = animFrames[currentScreen][0] - 1;
         value = 1;
      } else {
         animFrames[currentScreen][animFrames[currentScreen][0] - 1] = 50;
         bytes = animData[currentScreen];
         index = animFrames[currentScreen][0] - 1;
         value = 0;
      }
      bytes[index] = value;
      return set;
   }

   private static int nextValidIndex(int kind, int current, int step, boolean reset) {
      int unused = 0;
      int upper = getSideIndex(false);
      int lower = getSideIndex(true);
      // With reset, the walk starts at step - 1 and moves by 1, so the first answer is step
      // itself. Reset with step 2 returns 2.
      if (reset) {
         current = step - 1;
         step = 1;
      }
      boolean ok;
      do {
         // Wraps within 0..3 in either direction; stepping -1 from 0 gives 3.
         if ( (current += step) < lower) {
            current = upper - 1;
         }
         if (current >= upper) {
            current = lower;
         }
         ok = (kind == 27 && clearCount == current && selectedIndex == curCharId) ? false : true;
      } while (!ok);
      return current;
   }

   private static void setScrollPosition(int pos) {
      effectTimer = pos;
      cursorRow = 2;
      int unused = 0;
      // The visible window spans the frame count minus 3, capped at comboLimit.
      int span = animFrames[currentScreen][0] - 3 <= comboLimit ? animFrames[currentScreen][0] - 3 : comboLimit;
      // If the window would run past effectLevel, the start is pulled back, but not below 0.
      // cursorRow moves down by the same amount so the same item stays selected. effectLevel 10,
      // span 5 and pos 8 give effectTimer 5 and cursorRow 5.
      if (pos + span >= effectLevel) {
         int over = pos + span - effectLevel;
         int previous = effectTimer;
         effectTimer -= over;
         effectTimer = effectTimer >= 0 ? effectTimer : 0;
         int moved = previous - effectTimer;
         cursorRow += moved;
      }
      firstItemIndex = effectTimer + 2;
      dirty = true;
   }

   // True on a fresh press, and again every 5 ticks while the same keys stay held.
   private static boolean updateTouch(long x, long y) {
      boolean held;
      if (held = isHeld(x, y)) {
         // A press records the keys and the tick, and repeats are counted from that tick. Pressed
         // at tick 10, it repeats at 15, 20 and so on while held.
         savedX = x;
         endTime = y;
         elapsedTime = tick;
      } else if (hasLatched(x, y) && savedX == x && endTime == y &&
                 tick - elapsedTime >= 5) {
         elapsedTime = tick;
         frameTimeD = x;
         changedKeys = x;
         held = true;
      }
      return held;
   }

}
