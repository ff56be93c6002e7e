import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * 游戏画布类
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static int mode;

    public static long startTime2 = 0L;
    public static long frameTimeD = 0;

    public static long accumulatedKeys;

    public static long cheatFlags = 0;

    public static int counter = 0;

    static int eventCount = 0;
    static int baseWidth = 0, baseHeight = 0;
    public static Sprite[] sprites;
    static int[][] tileMap;

    static int currentFrame = 0;
    static int bonus = 0;
    static int cameraX = 0;
    static int cursorRow2 = 0;
    static int cameraY;
    static int mapWidth;
    static int animFrame = 0;
    static int animDelay = 0;
    static boolean confirmPending = false;
    static int hitCount2 = 0;
    static int aiTimer = 0;
    static int cameraOffset = 0;
    static int cameraTargetY = 0;

    static int flowState;
    static int bestScore;
    static int columnCount;
    static short[][] buildTable;
    static short[] checkpoints;
    static int lineHeight;
    static int bottomBarHeight;
    static int maxHeight;

    public static int menuIndex;

    public static int continueFlag;

    static int buildCount;
    static int itemGap;
    static int buildIndex;
    static boolean isPaused;
    static boolean isGameOver;
    static int lightLevel;
    static int difficultyLevel;
    static int canvasWidth;
    static int cameraScrollY;
    static Rect cameraBounds;
    static BattleUnit[] actors;
    static int hitCount3;
    static int keyHeld;
    static int[] outInts;
    static int[] rawSizes;
    static Offset[] loadedSprites;
    static Rect[] limits;
    static Offset combinedOffset;
    static int spriteIndex;
    static Stage[] spriteList;
    static int spriteCount;
    static int barOffset;

    static int dirtyFlags;
    static int dirtyFlags2;
    static Rect[] clipRects;
    static int[] clipRectFlags;
    static int clipCount;

    static int barWidth;
    static int barHeight;
    static int leftEdgeP1;
    static int partMin;
    static int leftEdgeP2;
    static int partCursor;

   private static void positionFighters() {
      int gap = 0;
      int frame = actors[0].sprite.frameAt(0, 0);
      byte boxCount = actors[0].sprite.boxCounts[frame];

      for (int box = 0; box < boxCount; ++box) {
         if (actors[0].boxTypes[box] == 8) {
            // The gap is one and a half times the width of unit 0's first type-8 box, and it stays
            // 0 if there is no such box. A 20-wide box places the units 30 either side of center.
            gap = (actors[0].boxes[box].right - actors[0].boxes[box].left) * 3 / 2;
            break;
         }
      }

      actors[0].moveTo((canvasWidth >> 1) - gap);
      actors[0].setFlag(1);

      for (int i = 1; i < 2; ++i) {
         actors[i].moveTo((canvasWidth >> 1) + (i - 1 + 1) * gap);
         actors[i].clearFlag(1);
      }

   }

   private static boolean isLoadComplete() {
      return true;
   }

   private static boolean canContinue() {
      return true;
   }

   private static void allocateBuffers() {
      // Scratch storage reused every update: x, y and jumpHeight, two shifts per unit, and one
      // Offset and Rect per unit. updateRacers and moveRacers throw if this has not run.
      rawSizes = new int[3];
      outInts = new int[4];
      loadedSprites = new Offset[2];

      for (int i = 0; i < 2; ++i) {
         loadedSprites[i] = new Offset();
      }

      limits = new Rect[2];

      for (int i = 0; i < 2; ++i) {
         limits[i] = new Rect();
      }

      combinedOffset = new Offset();
   }

   private static void releaseBuffers() {
      rawSizes = null;
      outInts = null;
      loadedSprites = null;
      limits = null;
      combinedOffset = null;
   }

   private static void updateRacers() {
      // 构建
      for (int i = 0; i < 2; ++i) {
         BattleUnit unit = actors[i];
         int speedX = unit.velocityX;
         int speedY = unit.velocityY;
         if (!unit.hasFlag(8)) {
            // While flag 8 is clear, 6144 is taken from the vertical speed every update.
            speedY += -6144;
         } else if (unit.hasFlag(16)) {
            if (unit.jumpHeight == 1) {
               int remaining = unit.absSpeed - (speedX > 0 ? speedX : -speedX);
               // Scales speedX by 921/1024 times the damping curve of how far |speedX| is below
               // absSpeed. Example: speedX 2048 and absSpeed 4096 give remaining 2048 and damping
               // 869, so the factor is 921*869>>10 = 781 and the result is 2048*781>>10 = 1562.
               int damped = (int)((long)speedX * (int)(921L * computeDamping(remaining, unit.absSpeed) >> 10) >> 10);
               // A speed under 1024 in magnitude, one whole unit in this 10-bit fixed point, snaps
               // to zero so sliding ends instead of shrinking forever.
               speedX = (damped > 0 ? damped : -damped) < 1024 ? 0 : damped;
            } else {
               // Flat friction of 717/1024, about 0.7 per update.
               int damped = (int)((long)speedX * 717 >> 10);
               speedX = (damped > 0 ? damped : -damped) < 1024 ? 0 : damped;
            }
         } else {
            speedX = 0;
            speedY = 0;
         }

         // Only the x and y slots are cleared, because slot 2 is read only when the call reports
         // true.
         rawSizes[0] = 0;
         rawSizes[1] = 0;
         if (unit.getStateVector(rawSizes) && unit.hasFlag(8)) {
            speedX = rawSizes[0];
            speedY = rawSizes[1];
            unit.jumpHeight = rawSizes[2];
         }

         rawSizes[0] = 0;
         rawSizes[1] = 0;
         if (unit.getChargeVector(rawSizes)) {
            // The charge vector is converted by scale as value << 10 / scale, so 3 with scale 2048
            // adds 1. scale must be nonzero here.
            speedX += (int)(((long)rawSizes[0] << 10) / unit.scale);
            speedY += (int)(((long)rawSizes[1] << 10) / unit.scale);
            unit.jumpHeight = rawSizes[2];
         }

         if (unit.hasFlag(16)) {
            unit.setOffset(speedX, speedY);
         } else {
            unit.snapToGround();
         }

         unit.updateBoxes();
      }
      // 移动
      moveRacers();
      separateRacers();
      moveRacers();
      // 63 表示未设置动作
      for (int i = 0; i < 2; ++i) {
         int[] actionOut = actors[i].actionOut;
         // 63 must be written before collisions are resolved, or an action left from the previous
         // update would be applied again.
         actors[i].actionOut[1] = 63;
         actionOut[0] = 63;
      }

      // Grabs and overlap attacks are tried only when no strike landed this update.
      if (!resolveCollisions()) {
         handleOverlap();
      }

      moveRacers();

      for (int i = 0; i < 2; ++i) {
         actors[i].resolveTargets();
      }

      BattleUnit first = actors[0];
      BattleUnit _crt = actors[1];
      int secondAction = 63;
      int firstAction = 63;
      // A targeted first unit takes its own queued action. The second unit then takes its own
      // action if it was also targeted, otherwise the action the first unit queued for it in slot
      // 1. The mirror case covers only the second unit being targeted.
      if (first.targetCount > 0) {
         firstAction = first.actionOut[0];
         secondAction = _crt.targetCount > 0 ? _crt.actionOut[0] : first.actionOut[1];
      } else if (_crt.targetCount > 0) {
         secondAction = _crt.actionOut[0];
         firstAction = _crt.actionOut[1];
      }

      if (firstAction != 63) {
         first.setAction(firstAction);
         first.finishMove();
      }

      if (secondAction != 63) {
         _crt.setAction(secondAction);
         _crt.finishMove();
      }

      // Targets are dropped after use so each update starts with none queued.
      for (int i = 0; i < 2; ++i) {
         actors[i].clearTargets();
      }

   }

   private static boolean resolveCollisions() {
      BattleUnit attacker = null;
      BattleUnit target = null;
      boolean hit = false;

      for (int i = 0; i < 2; ++i) {
         attacker = actors[i];
         target = attacker.getOpponent();
         if ((attacker.moveType == 6 || attacker.moveType == 5) && target.hasFlag(2) && attacker.hasFlag(2)) {
            int match = attacker.findMatchingBoxMask(target, 16, 8); // 检查攻击判定和防御判定碰撞
            if (match != -1) {
               boolean inRange = 0 <= attacker.stateIndex && attacker.stateIndex < attacker.partCount;
               // The upper 16 bits of a part reference select the entry in parts.
               int partRef = attacker.partRefs[attacker.stateIndex][attacker.findTargetIndex(16)];
               boolean reachesNearLevel = attacker.parts[partRef >> 16].hasCellFlag(16);
               boolean needsGround = attacker.parts[partRef >> 16].hasCellFlag(8);
               int levelDiff = attacker.level - target.level;
               // A hit needs equal levels, or levels one apart with a part carrying cell flag 16
               // and stateIndex in range. A part with cell flag 8 also needs the target to have
               // flag 8.
               if ((attacker.level == target.level || inRange && (reachesNearLevel || !inRange) && (levelDiff > 0 ? levelDiff : -levelDiff) <= 1) && (!needsGround || target.hasFlag(8))) {
                  // match packs the attacker box in the high 16 bits and the target box in the low
                  // 16 bits, and -1 means no overlap.
                  target.queueTarget(i, match >> 16, match & 0xffff, attacker.stateIndex);
                  attacker.inCombo = true;
                  attacker.comboTimer = 0;
                  hit = true;
               }
            }
         }
      }

      return hit;
   }

   private static void separateRacers() {
      BattleUnit first = actors[0];
      BattleUnit second = actors[1];
      if (first.hasFlag(2)) {
         if (second.hasFlag(2)) {
            if (first.level == second.level) {
               int match = first.findMatchingBox(second, 8, 8); // 检查身体判定碰撞
               if (match != -1) {
                  int firstBox = match >> 16;
                  int secondBox = match & 0xffff;
                  int side = first.computeSide(second, firstBox, secondBox);
                  // On success, outInts holds the shift for the first unit in slots 0 and 1 and
                  // for the second unit in slots 2 and 3.
                  boolean pushed = first.resolveCollision(second, firstBox, secondBox, side, outInts);
                  if (pushed) {
                     first.shiftPosition(outInts[0], outInts[1]);
                     first.updateBoxes();
                     second.shiftPosition(outInts[2], outInts[3]);
                     second.updateBoxes();
                  }
               }
            }
         }
      }
   }

   private static boolean handleOverlap() {
      BattleUnit _mola = actors[0];
      BattleUnit _crt = actors[1];
      boolean _mo = false;
      boolean _cr = false;
      boolean moHit = false;
      boolean crHit = false;
      int moSelf = _mola.findMatchingBox(_mola, 64, 64);
      int crSelf = _crt.findMatchingBox(_crt, 64, 64);
      if (_mola.level == _crt.level) {
         int moOnCr = _mola.findMatchingBox(_crt, 64, 8);
         int crOnMo = _crt.findMatchingBox(_mola, 64, 8);
         if (crOnMo != -1) {
            _mo = true;
         }

         if (moOnCr != -1) {
            _cr = true;
         }
      }

      // Actions 16, 10, 15, 34, 35, 36 and 62 keep a unit from being caught.
      if (_mo && _mola.action != 16 && _mola.action != 10 && _mola.action != 15 && _mola.action != 34 && _mola.action != 35
              && _mola.action != 36 && _mola.action != 62) {
         moHit = true;
      }

      if (_cr && _crt.action != 16 && _crt.action != 10 && _crt.action != 15 && _crt.action != 34 && _crt.action != 35
              && _crt.action != 36 && _crt.action != 62) {
         crHit = true;
      }

      // The first unit is tried first, and once its attack connects the second unit gets no
      // attempt this update.
      if (moSelf != -1 && _mola.hasFlag(8192)) {
         _mola.startAttack(_crt, crHit);
         if (crHit) {
            return true;
         }
      }

      if (crSelf != -1 && _crt.hasFlag(8192)) {
         _crt.startAttack(_mola, moHit);
         if (moHit) {
            return true;
         }
      }

      return false;
   }

   /**
    * Fixed-point curve with 1024 as 1.0. With r = value/range it returns 1 - 0.3r - 0.7r^8. Value
    * 0 gives 1024, value equal to range gives 1024 - 307 - 717 = 0, and value 512 of range 1024
    * gives 1024 - 153 - 2 = 869. A negative value or a non-positive range returns 1024, which
    * means no damping.
    */
   private static int computeDamping(int value, int range) {
      if (value >= 0 && range > 0) {
         int ratio = (int)(((long)value << 10) / range);
         int pow2 = (int)((long)ratio * ratio >> 10);
         int pow4 = (int)((long)pow2 * pow2 >> 10);
         int pow8 = (int)((long)pow4 * pow4 >> 10);
         return 1024 - (int)(ratio * 307L >> 10) - (int)(pow8 * 717L >> 10);
      }

      return 1024;
   }

   private static boolean racersInSameLane() {
      int _lane = -1;

      for (int i = 0; i < 2; ++i) {
         if (_lane == -1) _lane = actors[i].level;
         else if (_lane != actors[1].level) return false;
      }
      return true;
   }

   private static void applyRacerOffsets(Offset[] offsets, Rect[] bounds) {
      boolean sameLane = racersInSameLane();
      boolean _isPlayerCanRetreat = true;
      int positiveCount = 0;
      boolean shared = false;
      int negativeCount = 0;
      combinedOffset.set(0, 0);

      for (int i = 0; i < 2; ++i) {
         if (offsets[i].x > 0) {
            ++positiveCount;
            // Keeps the largest positive push, and the branch below keeps the most negative one,
            // so pushes of 3 and 5 give 5.
            combinedOffset.x = (combinedOffset.x >= offsets[i].x ? combinedOffset : offsets[i]).x;
         } else if (offsets[i].x != 0) {
            ++negativeCount;
            combinedOffset.x = (combinedOffset.x <= offsets[i].x ? combinedOffset : offsets[i]).x;
         }

         // A single unit with flag 16 makes each unit take its own offset instead of a shared one.
         _isPlayerCanRetreat &= !actors[i].hasFlag(16);
      }

      if (sameLane && _isPlayerCanRetreat) {
         if (positiveCount + negativeCount != 0) {
            if (combinedOffset.x != 0 || combinedOffset.y != 0) {
               // A shared push is used only when all pushes point the same way and each unit's
               // bounds leave at least that much room on that side. Otherwise unit 0's offset
               // moves both units.
               if (positiveCount == 0 || negativeCount == 0) {
                  shared = true;

                  for (int i = 0; i < 2; ++i) {
                     if (combinedOffset.x < 0) {
                        if (bounds[i].left <= 0 || (combinedOffset.x > 0 ? combinedOffset.x : -combinedOffset.x) > bounds[i].left) {
                           shared = false;
                           break;
                        }
                     } else if (bounds[i].right <= 0 || (combinedOffset.x > 0 ? combinedOffset.x : -combinedOffset.x) > bounds[i].right) {
                        shared = false;
                        break;
                     }
                  }
               }

               if (!shared) {
                  combinedOffset.x = offsets[0].x;
                  combinedOffset.y = offsets[0].y;
               }

               for (int i = 0; i < 2; ++i) {
                  BattleUnit unit = actors[i];
                  unit.posY += combinedOffset.y;
                  unit.offsetX += combinedOffset.x;
                  unit.offsetY += combinedOffset.y;
                  unit.updateBoxes();
               }
            }
         }
      } else {
         for (int i = 0; i < 2; ++i) {
            BattleUnit unit = actors[i];
            Offset _0ff = offsets[i];
            unit.posY += _0ff.y;
            if (_0ff.y < 0) {
               unit.velocityY = 0;
            }

            // Units with flag 16 keep offsetX and offsetY and only shift posY.
            if (!unit.hasFlag(16)) {
               unit.offsetX += _0ff.x;
               unit.offsetY += _0ff.y;
            }

            unit.updateBoxes();
         }
      }

   }

   private static void moveRacers() {
      boolean _mo = false;

      for (int i = 0; i < 2; ++i) {
         actors[i].applyStatus();
         _mo |= actors[i].computeOverlap(loadedSprites[i], limits[i]);
      }

      if (_mo) {
         applyRacerOffsets(loadedSprites, limits); //更新
      }

      for (int i = 0; i < 2; ++i) {
         actors[i].updateZone();
         actors[i].updateBoxes(); //更新
      }

      for (int i = 0; i < 2; ++i) {
         BattleUnit es = actors[i];
         int frame = es.sprite.frameAt(es.frameCol, es.frameRow);
         byte boxCount = es.sprite.boxCounts[frame];

         for (int box = 0; box < boxCount; ++box) {
            if (es.boxTypes[box] == 8) { // 处理身体判定与屏幕边缘碰撞。调整位置和速度。
               Rect rect = es.boxes[box];
               // pushLeft is positive when the body box sticks out past the left camera bound,
               // pushRight is negative past the right bound, and pushTop is negative when the box
               // top exceeds cameraBounds.top. Example: bound left 0 and box left -3 give pushLeft
               // 3.
               int pushLeft = 0 >= cameraBounds.left - rect.left ? 0 : cameraBounds.left - rect.left;
               int pushRight = 0 <= cameraBounds.right - rect.right ? 0 : cameraBounds.right - rect.right;
               int pushTop = 0 <= cameraBounds.top - rect.top ? 0 : cameraBounds.top - rect.top;
               if (pushLeft != 0 || pushRight != 0) {
                  if (pushLeft != 0) {
                     es.posX += pushLeft;
                     es.velocityX = 0;
                  } else if (pushRight != 0) {
                     es.posX += pushRight;
                     es.velocityX = 0;
                  } else {
                     es.contactTime = 0;
                     es.velocityX = 0;
                     es.velocityY = 0;
                  }
               }

               if (pushTop != 0) {
                  es.posY += pushTop;
                  es.velocityY = 0;
               }

               es.updateBoxes();
            }
         }
      }
   }

   private static void loadLevel(int index) { //加载场景资源
      spriteIndex = index;
      int imageIndex = spriteIndex + 1;
      // Entry spriteIndex holds frame data and the next entry holds the image, so both are read
      // before close.
      ResourceLoader.open("s", 48, TextRenderer.buffer);
      byte[] spriteData = ResourceLoader.read(spriteIndex);
      sprites[spriteIndex] = new Sprite();
      sprites[spriteIndex].loadFlag = true;
      sprites[spriteIndex].loadMode = 0;
      sprites[spriteIndex].loadData(spriteData, 0);
      byte[] imageData = ResourceLoader.read(imageIndex);
      sprites[spriteIndex].loadImageData(imageData, 0);
      ResourceLoader.close();
      spriteCount = sprites[spriteIndex].layerCount;
      spriteList = new Stage[spriteCount];
      for (int i = 0; i < spriteCount; ++i) {
         spriteList[i] = new Stage(0, sprites[spriteIndex]);
         spriteList[i].setLayer(i);
      }
   }

   private static int getSpriteCount() {
      return spriteCount;
   }

   private static void updateSprites() {
      int _count = getSpriteCount();

      for (int i = 0; i < _count; ++i) {
         spriteList[i].update();
      }

   }

   private static void unloadLevel() {
      spriteList = null;
      sprites[spriteIndex] = null;
      // -1 marks that no scene sprite is loaded.
      spriteIndex = -1;
   }

   private static void paintLayer(Graphics graphics, int width, int height, boolean gradient, int palette) {
      int top = 0;
      // Events, game over and pause mark every area dirty so the whole layer repaints.
      if (eventCount > 0 || isGameOver || isPaused) {
         dirtyFlags = -1;
         dirtyFlags2 = -1;
      }

      int flags = dirtyFlags2;
      // With dirty flags set, top starts at the bottom and rises to the highest dirty clip rect.
      // With none set, it starts just below the lowest clip rect.
      if (flags != 0) {
         top = height;
      }

      for (int i = 0; i < clipCount; ++i) {
         if (clipRects[i] != null) {
            if (flags == 0) {
               top = top >= clipRects[i].bottom + 1 ? top : clipRects[i].bottom + 1;
            } else if ((flags & clipRectFlags[i]) != 0) {
               top = top <= clipRects[i].top ? top : clipRects[i].top;
            }
         }
      }

      int dirtyTop = top;

      for (int player = 0; player < 2; ++player) {
         for (int slot = 0; slot < 2; ++slot) {
            // Covers sprite slots 20 to 23, the same slots buildSpriteClips fills. Unused slots
            // carry top -1 and are skipped.
            int index = 24 - 2 * (player + 1) + slot;
            if (clipRects[index] != null && clipRects[index].top >= 0) {
               top = top <= clipRects[index].top ? top : clipRects[index].top;
            }
         }
      }

      // Any clip rect reaching down to top joins the repaint, and earlier rects are checked again
      // because top may have moved up.
      for (int i = 0; i < clipCount; ++i) {
         if (clipRects[i] != null && top <= clipRects[i].bottom) {
            flags |= clipRectFlags[i];
            top = top <= clipRects[i].top ? top : clipRects[i].top;

            for (int j = 0; j < i; ++j) {
               if (clipRects[j] != null && top <= clipRects[j].bottom) {
                  flags |= clipRectFlags[j];
               }
            }
         }
      }

      // When either unit has no health left, the whole layer is repainted.
      if (actors[0].healthLevel <= 0 || actors[1].healthLevel <= 0) {
         top = 0;
      }

      if (gradient) {
         height = clampToTrack(height);
      }

      if (gradient) {
         graphics.setClip(0, top, width, height - top);
         fillGradientRect(graphics, 0, 0, width, height, tileMap[palette][8], tileMap[palette][9]);
      } else {
         graphics.setColor(tileMap[palette][16]);
         graphics.fillRect(0, top, width, height - top);
      }

      int extraTop = top;
      int extraHeight;
      if ((extraHeight = dirtyTop - top) > 0) {
         if (gradient) {
            graphics.setClip(0, extraTop, width, extraHeight);
            fillGradientRect(graphics, 0, 0, width, height, tileMap[palette][8], tileMap[palette][9]);
         } else {
            graphics.fillRect(0, extraTop, width, extraHeight);
         }
      }

      if (gradient) {
         // Restores the full 176 by 208 screen clip after it was narrowed for the gradient.
         graphics.setClip(0, 0, 176, 208);
      }

      // Painted areas are merged into dirtyFlags, and dirtyFlags2 is cleared so the next frame
      // repaints only newly marked areas.
      dirtyFlags |= flags;
      dirtyFlags2 = 0;
   }

   private static int clampToTrack(int y) {
      int sequence = spriteList[0].sprite.sequenceCount - 1;
      int frame = spriteList[0].sprite.sequenceLengths[sequence] - 1;
      // The clamp applies only when the last frame of layer 0's last sequence has no flags and
      // equal min and max.
      if (spriteList[0].sprite.frameFlags(sequence, frame) == 0) {
         short frameId = spriteList[0].sprite.sequenceFrames[sequence][frame];
         if (spriteList[0].sprite.frameMin(frameId) == spriteList[0].sprite.frameMax(frameId)) {
            int limit = spriteList[0].sprite.frameLimit(sequence, frame);
            int shift = -((cameraScrollY >> 10) - cameraY);
            // y is held between 0 and the limit plus the same camera shift paintScene uses for
            // layer y, so limit 150 with shift -20 caps y at 130.
            y = (y <= limit + shift ? y : limit + shift) >= 0 ? (y <= limit + shift ? y : limit + shift) : 0;
         }
      }

      return y;
   }

   private static void paintScene(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      int restHeight;
      // Fills the strip below baseHeight with black when the scene is shorter than the 208-pixel
      // screen.
      if ((restHeight = 208 - baseHeight) > 0) {
         graphics.setClip(0, 0, 176, 208);
         graphics.setColor(0);
         graphics.fillRect(0, baseHeight, 176, restHeight);
      }

      graphics.setClip(0, 0, baseWidth, baseHeight);
      paintLayer(graphics, baseWidth, baseHeight, false, lightLevel);
      if ((cheatFlags & 0x20L) != 0L) {
         return;
      }

      // The shifts bind after the addition, so this is half of canvasWidth turned from 10-bit
      // fixed point into pixels: 180224 gives 88.
      int centerX = 0 + canvasWidth >> 1 >> 10;
      int scroll = centerX - (cursorRow2 + (mapWidth - cursorRow2 >> 1));

      // 除最后一层外，其余层按 1/4、1/2 速度视差滚动
      for (byte layer = 0; layer < spriteCount; layer++) {
         int layerScroll = scroll;
         if (layer != spriteCount - 1) {
            // Example: scroll -40 moves layer 0 by -10, the middle layers by -20 and the last
            // layer by -40.
            layerScroll = layerScroll / (layer == 0 ? 4 : 2);
         }

         int x = -(centerX - layerScroll - animDelay / 2);
         int y = -((cameraScrollY >> 10) - cameraY);
         spriteList[layer].setPosition(x, y);
         spriteList[layer].paint(graphics);
      }

   }

   private static void resetViewport() {
      if (sprites[46] != null) {
         // 88 is half the 176-pixel screen width.
         barOffset = 88 - sprites[46].width(1) + sprites[46].pivotX(1);
      }

      buildClipRects(false, false);
      dirtyFlags = -1;
      dirtyFlags2 = -1;
   }

   private static void addClipRect(int x, int y, int width, int height, int flag, boolean skip) {
      if (!skip) {
         // Capacity is 25, and rects beyond that are dropped silently.
         if (clipCount >= 25) {
            return;
         }

         clipRects[clipCount].set(x, y, x + width, y + height);
         clipRectFlags[clipCount] = flag;
         ++clipCount;
      }

   }

   private static void buildClipRects(boolean allocate, boolean skip) {
      if (allocate) {
         // Must be true on the first call, since addClipRect writes into existing Rect objects.
         clipRects = new Rect[25];

         for (int i = 0; i < 25; ++i) {
            clipRects[i] = new Rect(0, 0, 0, 0);
         }

         clipRectFlags = new int[25];
      }

      clipCount = 0;
      int halfWidth = sprites[46].width(1);
      addClipRect(88 - halfWidth, 0, halfWidth * 2, sprites[46].height(1), 2048, skip);
      int frame1 = actors[0].body.frameAt(62, 0);
      int width1 = actors[0].body.width(frame1);
      int height1 = actors[0].body.width(frame1);
      int frame2 = actors[1].body.frameAt(62, 0);
      int width2 = actors[1].body.width(frame2);
      int height2 = actors[1].body.width(frame2);
      addClipRect(leftEdgeP1, barHeight + 1, width1, height1, 8, skip);
      addClipRect(partCursor - width1, barHeight + 1, width2, height2, 256, skip);
      int left = 78;
      if (difficultyLevel == 1) {
         // For hitCount3 from 0 to 2 the two loops run twice in total, so left ends at 52 and the
         // rect is 26 wide. keyHeld and right work the same way, with right ending at 124.
         for (int i = 0; i < hitCount3; ++i) {
            left -= 13;
         }

         for (int i = hitCount3; i < 2; ++i) {
            left -= 13;
         }

         addClipRect(left, 21, 78 - left, 14, 32, skip);
         int right = 98;

         for (int i = 0; i < keyHeld; ++i) {
            right += 13;
         }

         for (int i = keyHeld; i < 2; ++i) {
            right += 13;
         }

         addClipRect(98, 21, right - 98, 14, 1024, skip);
      }

      int cornerWidth = sprites[46].width(0);
      int cornerHeight = sprites[46].height(0);
      addClipRect(0, 0, cornerWidth, cornerHeight, 4, skip);
      addClipRect(176 - cornerWidth, 0, cornerWidth, cornerHeight, 128, skip);
      addClipRect(leftEdgeP1, barWidth, partMin - leftEdgeP1, barHeight - barWidth, 2, skip);
      addClipRect(leftEdgeP2, barWidth, partCursor - leftEdgeP2, barHeight - barWidth, 64, skip);
      dirtyFlags = -1;
      dirtyFlags2 = -1;
   }

   private static void setClipRect(int x, int y, int width, int height, int index, int flag) {
      clipRects[index].set(x, y, x + width, y + height);
      clipRectFlags[clipCount] = flag;
   }

   private static void clearClipRects() {
      clipRects = null;
      clipRects = null;
      clipRectFlags = null;
   }

   private static void markClipHits(int x1, int y1, int x2, int y2) {
      for (int i = 0; i < clipCount; ++i) {
         boolean overlaps = x1 <= clipRects[i].right && x2 >= clipRects[i].left && y1 <= clipRects[i].bottom && y2 >= clipRects[i].top;
         // Anything reaching the top edge marks every area.
         if (y1 <= 0) {
            overlaps = true;
         }

         // != binds tighter than &, so this reads as overlaps and not a sprite slot. Flag 4096
         // slots are never marked dirty.
         if (overlaps & clipRectFlags[i] != 4096) {
            dirtyFlags2 |= clipRectFlags[i];
            dirtyFlags |= clipRectFlags[i];
         }
      }

   }

   private static void buildSpriteClips() {
      for (int player = 0; player < 2; ++player) {
         for (int slot = 0; slot < 2; ++slot) {
            int index = 20 + 2 * player + slot;
            Sprite sprite;
            if (slot == 0) {
               sprite = actors[player].sprite;
            } else {
               // The second slot gets a -1 rect, which paintLayer skips.
               sprite = null;
               setClipRect(-1, -1, -1, -1, index, 4096);
            }

            if (sprite != null) {
               int col = actors[player].frameCol;
               int row = actors[player].frameRow;
               int frame = sprite.frameAt(col, row);
               int screenX = (actors[player].posX >> 10) - cursorRow2;
               int screenY = (cameraX >> 10) - ((actors[player].posY >> 10) - animFrame) + actors[player].displayY;
               int height = sprite.frameHeight(col, row);
               int width = sprite.frameWidth(col, row);
               int pivot = sprite.pivotX(frame);
               int top = screenY - sprite.pivotY(frame) + sprite.anchorY(col, row);
               int left;
               // Flag 1 mirrors the pivot. Width 40, pivot 10 and screenX 100 give left 90 with
               // the flag and 70 without it.
               if (!actors[player].hasFlag(1)) {
                  left = screenX - (width - pivot);
               } else {
                  left = screenX - pivot;
               }

               setClipRect(left, top, width, height, index, 4096);
               markClipHits(left, top, left + width, top + height);
            }
         }
      }

   }

   private static void refreshClips() {
      layoutHud(false);
   }
}
