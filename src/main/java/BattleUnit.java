import javax.microedition.lcdui.Graphics;

public final class BattleUnit extends Actor
{
  /**
   * Static, so every unit shares it; each constructor reassigns it, and dispose sets it to null
   * for both units.
   */
  static GameCanvas engine;
  /**
   * Repeat depth of the player's latest attack pattern, set in enterState; above 0 it shrinks
   * damage in applyHit and takeThrowDamage, and tickRepetition zeroes it after 48 frames without
   * an attack.
   */
  int repeatPenalty;
  /**
   * Frames since the last attack entry; enterState zeroes it and tickRepetition counts it up.
   */
  long idleFrames;
  /**
   * Last 20 attack states, oldest first; historyFlags marks entries whose attack landed, and
   * checkRepetition overwrites an unmarked newest entry instead of keeping it.
   */
  int[] history;
  boolean[] historyFlags;
  /**
   * Next free slot in history, at most 19 once pushHistory starts shifting out the oldest entry.
   */
  int historyIndex;
  int repeatCount;
  /**
   * Union of the flags of every part in the current attack state, plus 0x2000 when any of them has
   * hitStun; left at 0 when checkRepetition finds no repeat.
   */
  short moveFlags;
  /**
   * Current state number, written by enterState; -1 until the first state is entered.
   */
  public int action;
  /**
   * Bits 0-6 of the entry that started the state; indexes partRefs and stateParts, and is 0 for
   * states entered through setState.
   */
  public int stateIndex;
  /**
   * Bits 7-10 of that entry; 5 and 6 make isAttacking true.
   */
  public int moveType;
  /**
   * Bit 11 of that entry; while set, walk and guard states 1, 2, 9 and 10 wait for their animation
   * before taking the next queued entry.
   */
  public boolean locked;
  
  /**
   * Up to 64 packed entries; slots past queueLength are stale, and an entry whose state field is
   * 63 is an empty marker that closes a move.
   */
  public int[] actionQueue;
  public int queueLength;
  
  /**
   * Frames in the current state; enterState resets it, and updateState and updateIdle each add one
   * per call.
   */
  public long ticks;
  /**
   * Frames since the unit last entered guard state 9 or 10 from outside the guard-hit states 14
   * and 15.
   */
  public long idleTime;
  /**
   * Wall-clock time of that guard entry, taken only when guardQueued is set; applyHit compares it
   * with a 250 ms window.
   */
  public long guardStartMillis;
  /**
   * Frames that states 23 and 24 wait out; hits, throws and counters set it.
   */
  public int recoveryTime;
  
  int typeId;
  int side;
  /**
   * Second index into GameCanvas.itemData; 1 selects sprite load flag 0x40 instead of 0x20.
   */
  int equipVariant;
  /**
   * Unguarded hits received; notifyState grants one more achievement when it is still 0 at state
   * 26.
   */
  int hitsTaken;
  
  Sprite body;
  /**
   * Value from the state data; applyMatchupBonus compares it with the opponent's to set bonus.
   */
  int kind;
  int bonus;
  /**
   * Frames of health drain left; each updateState frame with a positive value costs
   * combatTuning[5] health.
   */
  int drainTimer;
  /**
   * Gate so the drain in state 19 starts once per knockdown; cleared when the drain starts and set
   * again when the unit leaves 19 or enters certain attack states.
   */
  boolean wasHit;
  int hitPoints;
  int maxHitPoints;
  /**
   * Roll result when stat(3) is 2; while true the next hit ignores guarding, and applyHit clears
   * it after use.
   */
  boolean pendingHit;
  int paletteId;
  /**
   * Bit set read by hasFlag: 128 marks the player unit, 1 facing toward larger x, 8 standing on
   * the floor, 16 moving freely rather than following the anchor, 256 above the floor, and 65536
   * ready for new input.
   */
  int stateFlags;
  /**
   * Per-frame event bits; snapToZoneFloor sets 1, and handleActionFlags reads them and then clears
   * all of them.
   */
  int actionFlags;
  int velocityX;
  int velocityY;
  int jumpHeight;
  int absSpeed;
  
  /**
   * Copy of GameCanvas.arenaBounds made by resetBounds; pushing, overflow and fitsInBounds all
   * measure against it.
   */
  Rect arenaBox;
  int moveCount;
  /**
   * Nine rows of movement values: columns 0 and 1 are shifted into fixed point and column 2 stays
   * raw. Row 0 serves state 1, row 1 state 2, row 2 launches, and rows 3 to 6 states 3, 4, 21 and
   * 22.
   */
  int[][] moveTable;
  int partCount;
  AttackPart[] parts;
  int stateCount;
  /**
   * Number of part references per part state, read by checkRepetition, planAttack and applyHit.
   */
  byte[] stateParts;
  /**
   * One row per part state; each entry is a part index << 16 plus a reaction state in the low 16
   * bits, where 63 lets the hit height choose the reaction.
   */
  int[][] partRefs;
  int targetCount;
  /**
   * One slot, so registerHit keeps only the first hit until clearHits empties it.
   */
  HitRecord[] targets;
  /**
   * Launch direction for the next state 5: 0 straight up, 1 forward, 2 backward; enterState copies
   * it into launchDirection.
   */
  byte jumpDirection;
  /**
   * Bits 12-18 of the entering entry, handed to updateRecovery as the wait after an attack.
   */
  byte recoveryLength;
  /**
   * Value from the state data shifted by 10; planDefense divides the launch vector by it.
   */
  int scale;
  byte launchDirection;
  /**
   * State index of a throw part; resolveThrow stores the thrower's stateIndex here on the victim,
   * and -1 means none.
   */
  int lastAction;
  
  /**
   * Largest frame tally allowed between inputs of a sequence; static, so every loadStateData call
   * sets it for both units.
   */
  static int maxFrames;
  /**
   * False when the direction read this frame was already held, which makes processInput extend the
   * newest buffer entry.
   */
  static boolean freshPress;
  
  /**
   * Five newest input codes, oldest first, where 1 marks a gap with no input. Static, and replaced
   * by each player unit's initInputBuffers.
   */
  static int[] inputBuffer;
  static int[] inputHoldTimes;
  /**
   * Index of the newest buffered input, -1 when the buffer is empty.
   */
  int inputIndex;
  /**
   * Queue of up to 13 move ids: pushCombo inserts at index 0 and popCombo takes from index
   * pendingMove, so moves leave in the order they arrived.
   */
  int[] comboSequence;
  /**
   * Index of the oldest queued combo entry; -1 when the queue is empty.
   */
  int pendingMove = -1;
  int stateTotal;
  /**
   * One row per move: [0] hint text id, [1] move class, [2] stance mask, [3] jump direction, [4]
   * recovery length, [5] lock bit, [8] hint switch, [10] input count and [11] entry count,
   * followed by the input masks from [12] and then the packed entries.
   */
  int[][] stateData;
  /**
   * Kept between 0 and 100 by setGuardMeter; guarded hits spend it, and reaching 0 starts
   * retreating.
   */
  int guardMeter;
  /**
   * Damage taken this frame; updateState resets it before the drain, and hits add to it.
   */
  int damageDealt;
  /**
   * Move id of the last move that entered a state or was picked by the AI; -1 before any.
   */
  int lastMoveId;
  /**
   * Depth lane 0..2; targetLevel is the lane being slid to, levelStep the current offset of that
   * slide, and displayY the offset painted.
   */
  int level;
  int displayY;
  int targetLevel;
  int levelStep;
  
  /**
   * Per animation, the frames before the first box with bits 0x50, ORed with that box's type in
   * bits 24-31; 0 when there is no such box.
   */
  int[] stateStartup;
  /**
   * Per animation, the farthest horizontal reach of that first active box, in fixed point.
   */
  int[] stateRange;
  /**
   * Mean of stateRange over animations with an active box; the AI walks forward while the opponent
   * is farther away than this.
   */
  int expectedDist;
  
  /**
   * True when the last entry queued by queueMove was guard state 9 or 10.
   */
  boolean guardQueued;
  
  /**
   * Frames spent retreating; update ends the retreat once it passes 48.
   */
  int cooldown;
  /**
   * Set when guardMeter drops to 0; it pins guardMeter at 0 and sends the unit through states 12
   * and 23.
   */
  boolean retreating;
  /**
   * [0] holds a pending reaction or next state from throws and hits; [1] is set alongside it by
   * counters and quick guards.
   */
  int[] actionOut;
  /**
   * Width of the body box in the first frame of animation 0, or -1.
   */
  int bodyWidth;
  /**
   * Room for three input masks, the longest sequence matchesInput copies.
   */
  int[] scratch;
  /**
   * Frames since guardMeter last regenerated.
   */
  int meterRegenTicks;
  /**
   * Set by a landed throw, so the next attack entry resets spamCount instead of counting.
   */
  boolean inCombo;
  /**
   * Player attacks started within 36 frames of one another; the fifth sets stalled for 60 frames,
   * during which hits landed by the player resolve as counters.
   */
  int spamCount;
  long attackGapFrames;
  long stallFrames;
  boolean stalled;
  /**
   * Set on entering most attacks; the next updateRecovery call turns it into a pendingFrames wait.
   */
  boolean queued;
  /**
   * Frames left before the unit counts as ready again; update subtracts one every frame, so it
   * goes negative while idle.
   */
  short pendingFrames;
  /**
   * Static divisor in the repeat factor 2^20 / (repeatPenalty * speedScale).
   */
  static int speedScale;
  /**
   * Retreat step: 0 not started, 1 pushed back into state 12, 2 moved on to state 23.
   */
  byte phase;
  /**
   * Row of GameCanvas.aiChances used for every AI roll, taken from GameCanvas.cpuDifficulty.
   */
  int aiProfile;
  /**
   * Set to 0 before scripted moves; performMove records lastMoveId only when it is 2.
   */
  int subMode;
  
  /**
   * Candidates the AI fills each frame: packed entries in defenseChoices and packed move choices
   * in attackChoices; updateAi resets both counts, and a defenseChoiceCount of -1 records a threat
   * with no answer.
   */
  int[] attackChoices = new int[50];
  int[] defenseChoices = new int[50];
  
  int attackChoiceCount;
  int defenseChoiceCount;
  
  /**
   * Static state for scripted practice: the state seen last frame, when state 0 began, and the
   * script row last played.
   */
  static int lastState;
  static long idleStartMillis;
  static int lastScriptStep;
  
  /**
   * True when the point lies strictly inside any zone flagged 0x8, with y between the zone's
   * bottom and top.
   */
  static boolean isInFloorZone(int x, int y)
  {
    for (int i = 0; i < GameCanvas.zoneCount; i++) {
      if (((GameCanvas.zoneFlags[i] & 0x8) != 0) && 
        (GameCanvas.zoneRects[i].left < x) && (x < GameCanvas.zoneRects[i].right) && 
        (GameCanvas.zoneRects[i].bottom < y) && (y < GameCanvas.zoneRects[i].top)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Lands the unit on GameCanvas.floorY with zero velocity, raising action flag 1 for
   * handleActionFlags. The first flagged zone with posY at or above its top ends the method
   * without landing.
   */
  final void snapToZoneFloor()
  {
    for (int i = 0; i < GameCanvas.zoneCount; i++) {
      if ((GameCanvas.zoneFlags[i] & 0x8) != 0)
      {
        boolean inZone = posY < GameCanvas.zoneRects[i].top;
        if (!inZone) {
          return;
        }
        setPosition(posX, GameCanvas.floorY);
        velocityX = 0; velocityY = 0;
        setActionFlag(1); setFlag(8); clearFlag(1024); clearFlag(2048); clearFlag(256);
      }
    }
  }
  
  /**
   * Builds a unit of type unitType; isPlayer chooses flag 128 with input buffers or the AI table
   * and combo queue, and groupIndex picks this unit's entries in GameCanvas.overflowOffsets and
   * limits.
   */
  BattleUnit(int unitType, boolean isPlayer, int palette, int groupIndex)
  {
    this.typeId = unitType;
    engine = GameCanvas.midlet.getGame();
    side = groupIndex;
    
    history = new int[20]; historyFlags = new boolean[20];
    historyIndex = 0; recoveryLength = 0;
    
    // initFields zeroes stateFlags and allocates moveTable, so it must run before the flags below
    // are set and before loadStateData fills moveTable.
    initFields();
    if (isPlayer) { setFlag(128); } else { clearFlag(128);
      GameCanvas.loadAiTable(unitType); }
    // Each type owns two consecutive archive entries: frames, then images.
    int spriteSlot = 32 + typeId * 2;
    // A negative palette falls back to 0 for the player and to 2 for the computer, whose palette
    // is forced to 0 in game mode 0.
    int chosenPalette = 0;
    if (hasFlag(128)) {
      chosenPalette = palette < 0 ? 0 : palette;
      equipVariant = GameCanvas.weaponChoices[0];
    } else {
      chosenPalette = GameCanvas.gameMode == 0 ? 0 : palette < 0 ? 2 : palette;
      equipVariant = GameCanvas.weaponChoices[1];
    }
    // Sprite frames and images come from the "s" archive, which is closed before loadStateData
    // opens the "f" archive.
    ResourceLoader.open("s", 48, TextRenderer.sharedBuffer);
    byte[] spriteBytes = ResourceLoader.read(spriteSlot);
    body = new Sprite();
    body.cached = true;
    body.paletteIndex = chosenPalette;
    // The variant bit is set only while loading; body.flags is reset to 0 right after.
    if (equipVariant == 1) body.flags = ((byte)(body.flags | 0x40)); else { body.flags = ((byte)(body.flags | 0x20));
    }
    body.load(spriteBytes, 0);
    byte[] spriteImageBytes = ResourceLoader.read(spriteSlot + 1);
    body.loadImage(spriteImageBytes, 0);
    ResourceLoader.close();
    body.flags = 0; refreshBodyScale();
    setSprite(body);
    setPaletteId(chosenPalette);
    loadStateData();
    
    // For each animation, frame durations are summed until a frame holds a box with bits 0x50.
    // Example: durations 2, 2 and 3 with a 0x10 box in the fourth frame give startup 7 | 0x10 <<
    // 24, and frame dx plus box x of 12 with width 20 gives range (12 + 20) << 10 = 32768.
    int maxState = anim.animCount;
    stateStartup = new int[63]; stateRange = new int[63];
    int reachSum = 0;
    int reachCount = 0;
    for (int s = 0; s < maxState; s++) {
      int framesInState = anim.frameCount(s);
      int framesSum = 0;
      boolean foundActive = false;
      for (int f = 0; f < framesInState; f++) {
        int frameIdx = anim.frameId(s, f);
        byte frameBoxes = anim.boxCounts[frameIdx];
        for (int pp = 0; pp < frameBoxes; pp++) {
          byte flags = anim.boxTypes[frameIdx][pp];
          // Only the first matching box of the first matching frame counts; the breaks leave both
          // loops, so each animation adds one range to reachSum.
          if ((flags & 0x50) != 0) {
            stateStartup[s] = (framesSum | flags << 24);
            
            int reach = anim.frameDx(s, f) + anim.boxX[frameIdx][pp];
            if (reach < 0) { reach = -reach; }
            int computed = reach + anim.boxWidths[frameIdx][pp] << 10;
            stateRange[s] = (computed >= stateRange[s] ? computed : stateRange[s]);
            reachSum += stateRange[s];
            reachCount++;
            foundActive = true;
            break;
          }
        }
        if (foundActive) break;
        framesSum += anim.frameDurations[s][f];
      }
    }
    // State 62 plays animation 36 (see enterState), so it copies that animation's startup and
    // range.
    stateStartup[62] = stateStartup[36]; stateRange[62] = stateRange[36];
    expectedDist = (reachCount > 0 ? reachSum / reachCount : 0);
    // The player gets the static input buffers; the computer gets its combo queue and aiProfile.
    if (hasFlag(128)) initInputBuffers();
    else initAi();
    health = 240;
    // A stat(3) of 5 starts the guard meter full; every other value starts it at 75.
    setGuardMeter(stat(3) == 5 ? 100 : 75);damageDealt = 0;setFlag(2);

    clearFlag(16);actionQueue = new int[64];
    // a state field of 63 marks an empty queue slot
    int emptyEntry = 0x1F80000;
    for (int i = 0; i < actionQueue.length; ) { actionQueue[i] = emptyEntry;i++; }
    idleFrames = 0L;repeatPenalty = 0;
    // setState(0) also empties the queue, stops motion and builds the first collision boxes.
    setFlag(8);setState(0);lastMoveId = -1;
    actionOut = new int[2];bodyWidth = findBodyWidth();setFlag(65536);
    queued = false;historyIndex = 0;
  }
  
  /**
   * Appends an attack state unmarked; once 20 slots are full everything shifts down one, dropping
   * the oldest, and the index stays at 19.
   */
  private void pushHistory(int move)
  {
    history[historyIndex] = move;
    
    historyFlags[historyIndex] = false;historyIndex += 1;
    if (historyIndex >= 20) {
      for (int i = 1; i < 20; ) {
        history[(i - 1)] = history[i];
        historyFlags[(i - 1)] = historyFlags[i];
        i++;
      }
      historyIndex = 19;
    }
  }
  
  /**
   * Returns false when the new move repeats a pattern more than once, leaving the depth in
   * repeatCount. Example: a landed attack 5 in slot 0 and a new 5 give a period-1 run of 2, so
   * repeatCount is 2 and the result false; had the earlier 5 missed, it is overwritten and the
   * depth is 0.
   */
  private boolean checkRepetition(int move, int state) {
    boolean ret = true;
    // An unmarked newest entry is overwritten, so attacks that did not land never build a pattern.
    if ((historyIndex > 0) && (!historyFlags[(historyIndex - 1)])) { historyIndex -= 1; }
    int deg = 0;
    history[historyIndex] = move;
    // longest run of a repeating pattern of length 1..4 ending at the new move
    for (int i = 1; i <= 4; ) {
      int n = 0;
      int stillMatching = 1;
      // Each older entry is compared with the entry at the same position in the newest period; the
      // run stops at the first mismatch.
      for (int j = historyIndex; (j >= 0) && (stillMatching == 1); ) {
        int offset = (historyIndex - j) % i;
        if (historyIndex - offset > 0) { if (history[(historyIndex - offset)] != history[j]) stillMatching = 0; else n++;
        }
        j--;
      }
      // Matching entries divided by the period give the number of full repeats.
      int l = n / i;
      deg = l > deg ? l : deg;
      i++;
    }
    // The tentative write is undone; pushHistory stores the move afterwards.
    history[historyIndex] = 0;
    repeatCount = deg;
    moveFlags = 0;
    if (deg > 0) {
      for (int i = 0; i < stateParts[state]; i++) {
        moveFlags = ((short)(moveFlags | parts[(partRefs[state][i] >> 16)].flags));
        if (parts[(partRefs[state][i] >> 16)].hitStun > 0) moveFlags = ((short)(moveFlags | 0x2000));
      }
    }
    if (deg > 1) ret = false;
    return ret;
  }
  
  /**
   * Clamps to 0..100; while retreating any value becomes 0, and the first fall to 0 starts
   * retreating with cooldown 0.
   */
  final void setGuardMeter(int value)
  {
    int oldMeter = guardMeter;
    guardMeter = (retreating ? 0 : value);
    guardMeter = (guardMeter >= 0 ? guardMeter : 0);
    guardMeter = (guardMeter <= 100 ? guardMeter : 100);
    if ((guardMeter == 0) && (oldMeter != guardMeter)) {
      retreating = true; cooldown = 0;
    }
  }
  
  /**
   * Width of the first type-8 box in the first frame of animation 0, or -1 when that frame has
   * none.
   */
  private int findBodyWidth() {
    int frame = anim.frameId(0, 0);
    byte frameLen = anim.boxCounts[frame];
    if (frameLen == 0) return -1;
    for (int i = 0; i < frameLen; i++) {
      if (anim.boxTypes[frame][i] == 8) {
        return anim.boxWidths[frame][i];
      }
    }
    return -1;
  }
  
  /**
   * Only for stat(3) 0: kind 0 beats 1, 1 beats 2 and 2 beats 0, each gaining combatTuning[0] as
   * bonus, while the reverse pairing sets bonus to minus combatTuning[1]. Matching kinds leave
   * bonus as it was.
   */
  final void applyMatchupBonus()
  {
    switch (stat(3)) {
    case 0: 
      switch (kind) {
      case 0: 
        if (opponent().kind == 2) bonus = -GameCanvas.combatTuning[1]; else if (opponent().kind == 1) bonus = GameCanvas.combatTuning[0];
        break;
      case 1: 
        if (opponent().kind == 0) bonus = -GameCanvas.combatTuning[1]; else if (opponent().kind == 2) bonus = GameCanvas.combatTuning[0];
        break;
      case 2: 
        if (opponent().kind == 1) bonus = -GameCanvas.combatTuning[1]; else if (opponent().kind == 0) bonus = GameCanvas.combatTuning[0];
        break;
      }
      break;
    }
  }
  
  /**
   * Reads a per-type, per-variant value from GameCanvas.itemData; in game mode 1, index 3 gives
   * -1, so none of the stat(3) checks for 0 to 5 match.
   */
  final short stat(int which)
  {
    if ((GameCanvas.gameMode == 1) && (which == 3)) {
      return -1;
    }
    return GameCanvas.itemData[typeId][equipVariant][which];
  }
  
  /**
   * Uses stat(2) as the sprite's scale index, falling back to 0 when the variant is negative or
   * the index exceeds scaleCount.
   */
  private void refreshBodyScale()
  {
    body.scaleIndex = (equipVariant >= 0 ? stat(2) : 0);
    if (body.scaleIndex > body.scaleCount) body.scaleIndex = 0;
  }
  
  /**
   * Reads the "f" archive record for typeId in a fixed order; each read advances offset by its
   * field size, so the reads must stay in this order. The partRefs table is located separately
   * through the offset stored at byte 14.
   */
  private boolean loadStateData()
  {
    ResourceLoader.open("f", 15, TextRenderer.sharedBuffer);
    byte[] statedata = ResourceLoader.read(typeId);
    
    // The record starts at the offset held in its first two bytes.
    int offset = Bytes.readUShort(statedata, 0);
    offset++;
    kind = Bytes.readByte(statedata, offset++);
    scale = Bytes.readShort(statedata, offset) << 10;offset += 2;
    
    // Six bytes are skipped.
    offset += 2; offset += 2; offset += 2;
    
    hitPoints = Bytes.readInt(statedata, offset);offset += 4;
    maxHitPoints = Bytes.readInt(statedata, offset);offset += 4;
    
    moveCount = Bytes.readUShort(statedata, offset);offset += 2;
    for (int i = 0; i < moveCount; i++) {
      // Speeds become fixed point; the third value stays raw.
      moveTable[i][0] = Bytes.readUShort(statedata, offset) << 10;offset += 2;
      moveTable[i][1] = Bytes.readUShort(statedata, offset) << 10;offset += 2;
      moveTable[i][2] = Bytes.readUShort(statedata, offset);offset += 2;
    }
    
    partCount = Bytes.readUShort(statedata, offset);offset += 2;
    parts = new AttackPart[partCount];
    
    for (int i = 0; i < partCount; i++) {
      parts[i] = new AttackPart();
      int field0 = Bytes.readUShort(statedata, offset);offset += 2;
      int field1 = Bytes.readUShort(statedata, offset);offset += 2;
      int field2 = Bytes.readUShort(statedata, offset);offset += 2;
      int field3 = Bytes.readUShort(statedata, offset);offset += 2;
      
      // Sign and magnitude are split so the shift keeps the sign: -3 becomes -3072.
      short aRaw = Bytes.readShort(statedata, offset);
      int aVal = (aRaw > 0 ? aRaw : -aRaw) << 10;
      if (aRaw < 0) aVal = -aVal;
      offset += 2;
      
      int hVal = Bytes.readUShort(statedata, offset) << 10;offset += 2;
      
      int pVal = Bytes.readUShort(statedata, offset);offset += 2;
      short dVal = Bytes.readShort(statedata, offset);offset += 2;
      parts[i].init(field0, field1, field2, field3, aVal, hVal, pVal, dVal);
    }
    
    maxFrames = Bytes.readUShort(statedata, offset);offset += 2;
    stateTotal = Bytes.readUShort(statedata, offset);offset += 2;
    
    // Each row is sized by its own length byte: twelve fixed fields first, then [10] input masks
    // and [11] packed entries.
    stateData = new int[stateTotal][];
    for (int i = 0; i < stateTotal; i++) {
      short length = Bytes.readUByte(statedata, offset);offset++;
      stateData[i] = new int[length];
      int j = 0;
      stateData[i][j] = Bytes.readUShort(statedata, offset);offset += 2;j++;
      stateData[i][j] = Bytes.readUShort(statedata, offset);offset += 2;j++;
      stateData[i][j] = Bytes.readUShort(statedata, offset);offset += 2;j++;
      stateData[i][j] = Bytes.readUShort(statedata, offset);offset += 2;j++;
      stateData[i][j] = Bytes.readUByte(statedata, offset);offset++;j++;
      stateData[i][j] = Bytes.readByte(statedata, offset);offset++;j++;
      stateData[i][j] = Bytes.readByte(statedata, offset);offset++;j++;
      stateData[i][j] = Bytes.readByte(statedata, offset);offset++;j++;
      stateData[i][j] = Bytes.readUByte(statedata, offset);offset++;j++;
      stateData[i][j] = Bytes.readUShort(statedata, offset);offset += 2;j++;
      stateData[i][j] = Bytes.readUShort(statedata, offset);offset += 2;j++;
      stateData[i][j] = Bytes.readUShort(statedata, offset);offset += 2;j++;
      // Input codes are stored as 1 << (value + 1), so value 0 gives 2 and value 3 gives 16,
      // matching readInput's codes and never the gap code 1.
      for (int k = 0; k < stateData[i][10]; k++) {
        stateData[i][(j++)] = (1 << Bytes.readUShort(statedata, offset) + 1);offset += 2;
      }
      for (int k = 0; k < stateData[i][11]; k++) {
        // Packs each entry in the queue layout: next state in bits 19-25, lock field [5] in bit
        // 11, move class [1] in bits 7-10 and part state in bits 0-6. Example: state 9, lock 1,
        // class 5, part 4 give 9 << 19 | 0x800 | 5 << 7 | 4.
        int nextState = Bytes.readUShort(statedata, offset);offset += 2;
        int partState = Bytes.readUShort(statedata, offset);offset += 2;
        stateData[i][(j++)] = ((nextState << 19 & 0x3F80000) | stateData[i][5] << 11 & 0x800 | stateData[i][1] << 7 & 0x780 | partState & 0x7F);
      }
      // Only the last entry of a move carries field 4, in bits 12-18. enterState reads it into
      // recoveryLength, and checkRecovery later uses that as the pendingFrames count.
      stateData[i][(j - 1)] |= stateData[i][4] << 12 & 0x7F000;
    }
    // The reference table starts where the ushort at byte 14 points; per part state it holds a
    // count, then pairs of part index and reaction state.
    int refOffset = Bytes.readUShort(statedata, 14);
    stateCount = Bytes.readShort(statedata, refOffset);
    refOffset += 2;
    
    partRefs = new int[stateCount][];
    stateParts = new byte[stateCount];
    for (int i = 0; i < stateCount; i++) {
      byte refCount = Bytes.readByte(statedata, refOffset);
      stateParts[i] = refCount;
      refOffset++;
      
      partRefs[i] = new int[refCount];
      for (int j = 0; j < refCount; j++) {
        int partIndex = Bytes.readUShort(statedata, refOffset);refOffset += 2;
        int reaction = Bytes.readUShort(statedata, refOffset);refOffset += 2;
        // Part index in the high half, reaction state in the low half.
        partRefs[i][j] = ((partIndex & 0xFFFF) << 16) + (reaction & 0xFFFF);
      }
    }
    
    ResourceLoader.close();
    return true;
  }
  
  /**
   * Resets per-match fields and allocates the hit slot, the 9 by 3 moveTable and scratch;
   * stateFlags becomes 0, so callers set their flags afterwards.
   */
  private void initFields()
  {
    equipVariant = 0; bonus = 0;
    
    drainTimer = 0; pendingHit = false; wasHit = true;
    hitsTaken = 0;
    targets = new HitRecord[1];
    for (int i = 0; i < targets.length; ) { targets[i] = new HitRecord();i++; }
    clearHits();moveTable = new int[9][];
    for (int i = 0; i < 9; ) { moveTable[i] = new int[3];i++; }
    stateFlags = 0;actionFlags = 0;
    
    ticks = 0L;partCount = 0;parts = null;lastAction = -1;
    
    arenaBox = new Rect();
    jumpHeight = 0;action = -1;
    level = 1; targetLevel = level;
    
    stateCount = 0;stateParts = null;partRefs = null;scratch = new int[3];
    inCombo = false; spamCount = 0;
    stalled = false; phase = 0;
  }
  
  /**
   * Nulls the arrays and the sprite after releaseResources; engine is static, so this clears it
   * for the other unit as well.
   */
  final void dispose()
  {
    releaseResources();
    for (int i = 0; i < 9; i++) { moveTable[i] = null;
    }
    moveTable = null; history = null;
    historyFlags = null;body = null;
    for (int i = 0; i < partCount; i++) { parts[i] = null;
    }
    parts = null;partCount = 0;targetCount = 0;
    for (int i = 0; i < targets.length; ) { targets[i] = null;i++; }
    targets = null;
    for (int i = 0; i < stateCount; i++) { partRefs[i] = null;
    }
    partRefs = null;stateParts = null;stateCount = 0;arenaBox = null;
    actionQueue = null;scratch = null;engine = null;
  }
  
  final void setFlag(int mask)
  {
    stateFlags |= mask;
  }
  
  /**
   * XOR with all ones is the bitwise complement, so only the bits in mask are cleared.
   */
  final void clearFlag(int mask) { stateFlags &= (mask ^ 0xFFFFFFFF); }
  
  final boolean hasFlag(int mask)
  {
    return (stateFlags & mask) != 0;
  }
  
  private void setActionFlag(int mask)
  {
    actionFlags |= mask;
  }
  
  private void clearActionFlags() { actionFlags = 0; }
  
  private boolean hasActionFlag(int mask)
  {
    return (actionFlags & mask) != 0;
  }
  
  private void setPaletteId(int value)
  {
    paletteId = value;
    setPalette(paletteId);
  }
  
  /**
   * Draw offset for a depth lane: lane 0 is -8, lane 1 is 0 and lane 2 is 8.
   */
  private static int levelOffset(int level)
  {
    return (level - 1) * 8;
  }
  
  /**
   * Cheat bits 0x80 and 0x100 hide the player or the computer unit. Otherwise the unit is mirrored
   * through bit 0 of drawFlags, its draw offset slides toward targetLevel, and it is drawn only on
   * layer 0.
   */
  public final void paint(Graphics g, int layer)
  {
    if (((GameCanvas.cheatFlags & 0x80L) != 0L) && (hasFlag(128))) {
      return;
    }
    if (((GameCanvas.cheatFlags & 0x100L) != 0L) && (!hasFlag(128))) {
      return;
    }
    refreshBodyScale();
    int prevDirMask = drawFlags;
    // Bit 0 of drawFlags is set while facing smaller x; the saved value goes back after the
    // layer-0 draw.
    drawFlags = (!hasFlag(1) ? drawFlags | 0x1 : drawFlags & 0xFFFFFFFE);
    if (targetLevel == level) {
      displayY = levelOffset(level);
    } else {
      // slide two units per frame toward the target level's offset
      int target = levelOffset(targetLevel);
      levelStep += (target - levelStep >= 0 ? 1 : -1) * 2;
      // Ends the slide once levelStep reaches or passes the target in the direction of travel.
      // Example: lane 1 to lane 2 starts from 0 (set by followLevel) and steps 2, 4, 6, 8, at
      // which level becomes 2.
      if (targetLevel < level ? levelStep <= target : levelStep >= target) {
        level = targetLevel;
      }
      displayY = levelStep;
    }
    drawOffsetY = displayY;
    if (layer == 0) {
      // Flag 16 selects drawAnchored, otherwise drawLoose.
      if (hasFlag(16)) { super.drawAnchored(g); } else super.drawLoose(g);
      drawFlags = prevDirMask;
    }
  }
  
  /**
   * Skipped on the frame the game resumes; 48 frames without a new attack forget the repeat
   * history and penalty.
   */
  public final void tickRepetition()
  {
    if (GameCanvas.justResumed) {
      return;
    }
    idleFrames += 1L;
    if (idleFrames >= 48L) {
      repeatPenalty = 0;
      historyIndex = 0;
    }
  }
  
  /**
   * Actor movement and animation run first, then the floor flag, action flags, the state machine,
   * retreat recovery and meter regeneration.
   */
  public final void update()
  {
    // Counts down every frame; updateRecovery treats 0 or less as finished.
    pendingFrames = ((short)(pendingFrames - 1));
    if (isFrozen()) super.updateFrozen(); else
      super.update();
    // Above the floor sets flag 256; it is cleared only once the animation has finished at or
    // below the floor.
    if (posY > GameCanvas.getFloorY()) { setFlag(256);
    } else if (animDone) clearFlag(256);
    handleActionFlags();
    updateState();
    // Retreating lasts until cooldown passes 48 frames, then guardMeter comes back at 75.
    if ((retreating) && (cooldown > 48)) {
      retreating = false; setGuardMeter(75); setFlag(65536); phase = 0;
      GameCanvas.dirtyFlags = -1; GameCanvas.layerDirtyFlags = -1;
    }
    if (retreating) cooldown += 1;
    meterRegenTicks += 1;
    // Every 120 frames guardMeter regains 2 points.
    if (meterRegenTicks >= 120) { setGuardMeter(guardMeter + 2); meterRegenTicks = 0;
    }
    // Spam timers run for the player unit only.
    if (hasFlag(128)) tickSpamTimers();
  }
  
  /**
   * Lighter update than update(): it skips updateState and runs only animation, the AI and the win
   * pose. When finishStep is 2 the round winner switches to state 26 once its animation ends; with
   * no winner recorded, no unit does.
   */
  public final void updateIdle()
  {
    if (isFrozen()) { super.updateFrozen();
    } else
      super.update();
    ticks += 1L;
    updateAi();
    BattleUnit winnerUnit = null;
    if (GameCanvas.roundWinner != -1) winnerUnit = GameCanvas.actors[GameCanvas.roundWinner];
    if ((GameCanvas.finishStep == 2) && ((this == winnerUnit) || (winnerUnit == null)) && (animDone) && (action != 26) && (winnerUnit != null)) { setState(26);
    }
    switch (action) {
    // A unit in state 18 moves on to 19 when its animation ends.
    case 18: 
      if (animDone) setState(19); break;
    }
  }
  
  /**
   * Reads one input code per frame in priority order, held directions first and then fresh
   * presses. Codes are single bits from 2 to 4096, with 1 for no input, and a unit at 0 health
   * always reads 1.
   */
  private int readInput()
  {
    int result = 1;
    freshPress = true;
    if (health <= 0) return 1;
    // Direction codes 16/32, 2/8 and 64/128 swap with facing (flag 1), so stored sequences read
    // the same from either side. A held direction that is not freshly pressed clears freshPress, so
    // processInput extends the last entry instead of starting a new one.
    boolean directionHeld = GameCanvas.isDown(65600L, 65792L);
    if (directionHeld) { if (!GameCanvas.isPressed(65600L, 65792L)) freshPress = false;
      result = hasFlag(1) ? 32 : 16;return result;
    }
    directionHeld = GameCanvas.isDown(32784L, 32772L);
    if (directionHeld) { if (!GameCanvas.isPressed(32784L, 32772L)) freshPress = false;
      result = hasFlag(1) ? 16 : 32;return result;
    }
    // Presses are checked in a fixed order, so only the first pressed key this frame is read.
    if (GameCanvas.isPressed(8L, 8L)) { result = hasFlag(1) ? 8 : 2;return result;
    }
    if (GameCanvas.isPressed(131076L, 131136L)) { result = 4;return result;
    }
    if (GameCanvas.isPressed(2L, 2L)) { result = hasFlag(1) ? 2 : 8;return result;
    }
    if (GameCanvas.isPressed(512L, 512L)) { result = hasFlag(1) ? 128 : 64;return result;
    }
    if (GameCanvas.isPressed(128L, 128L)) { result = hasFlag(1) ? 64 : 128;return result;
    }
    if (GameCanvas.isPressed(16416L, 16416L)) { result = 256;return result;
    }
    if (GameCanvas.isPressed(262400L, 262160L)) { result = 512;return result;
    }
    if (GameCanvas.isPressed(2048L, 2048L)) { result = 1024;return result;
    }
    if (GameCanvas.isPressed(1L, 1L)) { result = 2048;return result;
    }
    if (GameCanvas.isPressed(1024L, 1024L)) { result = 4096;return result;
    }
    return result;
  }
  
  /**
   * While drainTimer is positive, each call costs combatTuning[5] health and records that amount
   * in damageDealt.
   */
  private void applyDrain()
  {
    if (drainTimer > 0) {
      drainTimer -= 1; health -= GameCanvas.combatTuning[5];damageDealt = GameCanvas.combatTuning[5];
    }
  }
  
  private void tickDrain() {
    applyDrain();
  }
  
  /**
   * Height of the last type-8 box in the current frame, 0 if there is none; resolveThrow and
   * enterState place text that many pixels above posY.
   */
  private int bodyHeight()
  {
    short val = 0;
    int frame = anim.frameId(animIndex, frameIndex);
    byte frameBoxes = anim.boxCounts[frame];
    for (int i = 0; i < frameBoxes; i++) {
      if (anim.boxTypes[frame][i] == 8) val = anim.boxHeights[frame][i];
    }
    return val;
  }
  
  /**
   * True for the five states a throw victim is put in.
   */
  private static boolean isThrownState(int action)
  {
    boolean cond = false;
    switch (action) {
    case 42: 
    case 45: 
    case 48: 
    case 51: 
    case 54: 
      cond = true;
    }
    return cond;
  }
  
  /**
   * Sum of frame durations before the first frame of animId holding a box that matches mask, or
   * -1. Example: durations 2 and 3 before the matching frame give 5.
   */
  private int framesUntilBox(int animId, int mask)
  {
    int count = 0;
    int frames = anim.frameCount(animId);
    for (int i = 0; i < frames; i++) {
      int frame = anim.frameId(animId, i);
      byte boxCount = anim.boxCounts[frame];
      for (int j = 0; j < boxCount; j++) {
        byte type = anim.boxTypes[frame][j];
        if ((type & mask) != 0) return count;
      }
      count += anim.frameDurations[animId][i];
    }
    return -1;
  }
  
  /**
   * Horizontal distance in fixed point, never negative.
   */
  private int distanceToOpponent()
  {
    BattleUnit other = opponent();
    return posX - other.posX > 0 ? posX - other.posX : -(posX - other.posX);
  }
  
  /**
   * Keeps the old x in prevX, which hitDirection uses to tell the direction of motion.
   */
  final void setPosition(int x, int y)
  {
    prevX = posX;
    super.setPosition(x, y);
  }
  
  final void placeAt(int x)
  {
    posX = x;
    snapToGround();
  }
  
  /**
   * Puts the unit on the floor, stops it and clears the launch, jump and airborne flags. posX is
   * unchanged when setPosition runs, so prevX ends equal to posX.
   */
  final void snapToGround()
  {
    posY = GameCanvas.getFloorY();setPosition(posX, posY);velocityX = (velocityY = 0);setFlag(8);
    clearFlag(512);clearFlag(1024);clearFlag(2048);clearFlag(256);
  }
  
  /**
   * Picks a reaction 1..6 from where the attack box meets the defender box: 5 or 6 when the attack
   * box lies in the lowest quarter, 1 or 2 in the highest quarter, 3 or 4 between, with the even
   * number when the attack box's center is at larger x. Example: a defender box from 0 to 40960
   * has quarter 10240, so an attack top of 5000 is low, and a center beyond the defender's gives
   * 6.
   */
  final int hitDirection(BattleUnit other, int atkBox, int defBox) {
    int reaction = 0;
    int left1 = boxes[atkBox].left;
    int top1 = boxes[atkBox].top;
    int right1 = boxes[atkBox].right;
    int bottom1 = boxes[atkBox].bottom;
    Rect defBoxRect = other.boxes[defBox];
    int left2 = other.boxes[defBox].left;
    int top2 = other.boxes[defBox].top;
    int right2 = other.boxes[defBox].right;
    int bottom2 = other.boxes[defBox].bottom;
    
    int height = defBoxRect.top - defBoxRect.bottom >> 2;
    if (top1 < bottom2 + height) { if (right1 + left1 > right2 + left2) reaction = 6; else reaction = 5;
    } else if (bottom1 > top2 - height) { if (right1 + left1 > right2 + left2) reaction = 2; else reaction = 1;
    } else if (right1 + left1 > right2 + left2) reaction = 4; else reaction = 3;
    boolean left2right = posX - prevX >= 0;
    boolean right2left = posX - prevX < 0;
    left2right = (left2right) && (hasFlag(1));
    right2left = (right2left) && (!hasFlag(1));
    boolean bothGrounded = (!hasFlag(256)) && (!other.hasFlag(256));
    // With both units grounded, not moving toward smaller x while facing larger x turns even into
    // odd, and moving toward smaller x while facing it turns odd into even.
    if ((left2right) && (bothGrounded)) {
      if (reaction == 2) { reaction = 1; } else if (reaction == 4) { reaction = 3; } else if (reaction == 6) reaction = 5;
    }
    if ((right2left) && (bothGrounded)) {
      if (reaction == 1) { reaction = 2; } else if (reaction == 3) { reaction = 4; } else if (reaction == 5) reaction = 6;
    }
    return reaction;
  }
  
  /**
   * First overlapping pair whose box types equal ownType and otherType, packed as own index << 16
   * | other index; -1 when none matches or either type is -1.
   */
  public final int findCollision(BattleUnit other, int ownType, int otherType)
  {
    if ((ownType == -1) || (otherType == -1)) { return -1;
    }
    int o_idx = 0;

    for (int s_idx = 0; s_idx < boxCount; s_idx++) {
      if (boxTypes[s_idx] == ownType)
      {

        for (o_idx = 0; o_idx < other.boxCount; o_idx++) {
          if (other.boxTypes[o_idx] == otherType)
          {
            if (Rect.overlaps(boxes[s_idx], other.boxes[o_idx])) { return s_idx << 16 | o_idx; }
          }
        }
      }
    }
    return -1;
  }
  
  /**
   * Same search, matching box types by bit mask instead of equality.
   */
  public final int findCollisionMask(BattleUnit other, int ownMask, int otherMask)
  {
    if ((ownMask == -1) || (otherMask == -1)) return -1;
    int r = 0;
    for (int m_idx = 0; m_idx < boxCount; m_idx++) {
      if ((boxTypes[m_idx] & ownMask) != 0)
      {

        for (r = 0; r < other.boxCount; r++) {
          if ((other.boxTypes[r] & otherMask) != 0)
          {
            if (Rect.overlaps(boxes[m_idx], other.boxes[r])) { return m_idx << 16 | r; }
          }
        }
      }
    }
    return -1;
  }
  
  /**
   * While flag 16 is clear the anchor moves too, so frame offsets stay relative to it. prevX
   * changes only when x changes.
   */
  final void move(int dx, int dy) {
    int prevPos = posX;
    posX += dx;posY += dy;
    if (!hasFlag(16)) { anchorX += dx;anchorY += dy; }
    if (prevPos != posX) prevX = prevPos;
  }
  
  /**
   * Separates two overlapping units along x and returns the shifts in shiftOut. Codes 1, 3 and 5
   * mean this unit's attack box sits at smaller x, so this unit moves toward smaller x and the
   * other away; 2, 4 and 6 mirror that. Returns true only for codes 1 to 6.
   */
  final boolean computePush(BattleUnit other, int atkBox, int defBox, int collision, int[] shiftOut)
  {
    if (collision == 0) { return false;
    }
    int atk_x1 = boxes[atkBox].left;
    int atk_x2 = boxes[atkBox].right;
    int def_x1 = other.boxes[defBox].left;
    int def_x2 = other.boxes[defBox].right;
    boolean pushApplied = false;
    // shiftOut[0] is this unit's shift and shiftOut[2] the other's; shiftOut[1] and shiftOut[3] stay 0.
    shiftOut[0] = 0; shiftOut[1] = 0; shiftOut[2] = 0; shiftOut[3] = 0;
    Offset[] offsets = GameCanvas.overflowOffsets;
    Rect[] bounds = GameCanvas.limits;
    // Fills each side's margins to the arena edges, which the full-push overrides below read.
    computeBoundsOverflow(offsets[side], bounds[side]);
    other.computeBoundsOverflow(offsets[other.side], bounds[other.side]);
    switch (collision) {
    case 1: 
    case 3: 
    case 5: 
    {
      // Each unit takes half the overlap plus one pixel, limited by its room to the arena edge,
      // and any excess goes to the other unit. Example: an overlap of 20480 gives 11264 each; with
      // only 4096 room on this side, this unit moves -4096 and the other 11264 + 7168 = 18432.
      int halfOverlap = (atk_x2 - def_x1 >> 1) + 1024;
      int leftPush = 0; int rightPush = 0;
      // Room is measured from whichever of the box edge and the position lies nearer the edge.
      int pLeft = (atk_x1 - arenaBox.left <= posX - arenaBox.left ? atk_x1 : posX);
      int pLeftDelta = pLeft - arenaBox.left;
      pLeftDelta = pLeftDelta > 0 ? pLeftDelta : -pLeftDelta;
      int pRight = arenaBox.right - def_x2 <= arenaBox.right - other.posX ? def_x2 : other.posX;
      int pRightDelta = arenaBox.right - pRight;
      pRightDelta = pRightDelta > 0 ? pRightDelta : -pRightDelta;
      if (halfOverlap > pLeftDelta) { shiftOut[0] = (-pLeftDelta); leftPush = halfOverlap - pLeftDelta;
      } else shiftOut[0] = (-halfOverlap);
      if (halfOverlap > pRightDelta) { shiftOut[2] = pRightDelta; rightPush = halfOverlap - pRightDelta;
      } else shiftOut[2] = halfOverlap;
      shiftOut[0] -= rightPush; shiftOut[2] += leftPush;
      // A unit without flag 32768 (set aside in states 9, 10, 18 and 19) stays put, and the other
      // takes the whole 2*halfOverlap push when it has room.
      if ((!hasFlag(32768)) && (halfOverlap << 1 <= bounds[other.side].right)) {
        shiftOut[0] = 0; shiftOut[2] = (halfOverlap << 1);
      }
      // Checked second, so when neither unit has flag 32768 this override wins.
      if ((!other.hasFlag(32768)) && (halfOverlap << 1 <= bounds[side].left)) {
        shiftOut[0] = (-(halfOverlap << 1)); shiftOut[2] = 0;
      }
      pushApplied = true;
      break;
    }
    case 2: 
    case 4: 
    case 6: 
    {
      // Mirror of the case above, with the attack box at larger x.
      int halfOverlap = (def_x2 - atk_x1 >> 1) + 1024;
      int leftPush = 0; int rightPush = 0;
      int pLeft = arenaBox.right - atk_x2 <= arenaBox.right - posX ? atk_x2 : posX;
      int pLeftDelta = arenaBox.right - pLeft;
      pLeftDelta = pLeftDelta > 0 ? pLeftDelta : -pLeftDelta;
      int pRight = (def_x1 - arenaBox.left <= other.posX - arenaBox.left ? def_x1 : other.posX);
      int pRightDelta = pRight - arenaBox.left;
      pRightDelta = pRightDelta > 0 ? pRightDelta : -pRightDelta;
      if (halfOverlap > pLeftDelta) { shiftOut[0] = pLeftDelta; leftPush = halfOverlap - pLeftDelta;
      } else shiftOut[0] = halfOverlap;
      if (halfOverlap > pRightDelta) { shiftOut[2] = (-pRightDelta); rightPush = halfOverlap - pRightDelta;
      } else shiftOut[2] = (-halfOverlap);
      shiftOut[0] += rightPush; shiftOut[2] -= leftPush;
      if ((!hasFlag(32768)) && (halfOverlap << 1 <= bounds[other.side].left)) {
        shiftOut[0] = 0; shiftOut[2] = (-(halfOverlap << 1));
      }
      if ((!other.hasFlag(32768)) && (halfOverlap << 1 <= bounds[side].right)) {
        shiftOut[0] = (halfOverlap << 1); shiftOut[2] = 0;
      }
      pushApplied = true;
      break;
    }
    default: 
      return pushApplied;
    }
    
    return pushApplied;
  }
  
  /**
   * Stores the velocity and applies it once as a displacement.
   */
  final void applyVelocity(int x, int y)
  {
    int prevPos = posX;
    velocityX = x;velocityY = y;posX += velocityX;posY += velocityY;
    if (prevPos != posX) prevX = prevPos;
  }
  
  /**
   * Places the unit at the anchor plus the current frame's offset, mirrored by facing; a positive
   * frame dy lowers the unit because y grows upward.
   */
  final void alignToAnchor()
  {
    int prevPos = posX;int sign = hasFlag(1) ? 1 : -1;
    posX = (anchorX + sign * (anim.frameDx(animIndex, frameIndex) << 10));
    posY = (anchorY - (anim.frameDy(animIndex, frameIndex) << 10));
    if (prevPos != posX) prevX = prevPos;
  }
  
  /**
   * For walking states 1 and 2, fills params with the signed horizontal speed (row 0 toward the
   * facing side, row 1 away from it) and the row's other two values; otherwise returns false and
   * leaves params untouched.
   */
  public final boolean getWalkParams(int[] params)
  {
    boolean moved = false;
    switch (action)
    {
    case 1: 
      params[0] = (moveTable[0][0] * (hasFlag(1) ? 1 : -1));
      params[1] = moveTable[0][1];
      params[2] = moveTable[0][2];
      moved = true;
      break;
    case 2: 
      params[0] = (-(moveTable[1][0] * (hasFlag(1) ? 1 : -1)));
      params[1] = moveTable[1][1];
      params[2] = moveTable[1][2];
      moved = true;
      break;
    }
    
    return moved;
  }
  
  /**
   * Hands out the launch vector from moveTable row 2 once per launch. For a launchDirection other
   * than 0, 1 or 2 it still returns true, with params unchanged.
   */
  public final boolean getLaunchParams(int[] params)
  {
    boolean moved = false;
    if (hasFlag(512)) {
      clearFlag(512);
      // launchDirection 2 launches backward (flag 2048), 1 forward (flag 1024), and 0 straight up.
      // Flag 512 is consumed here.
      if (launchDirection == 2) {
        params[0] = (-moveTable[2][0] * (hasFlag(1) ? 1 : -1));
        params[1] = moveTable[2][1];
        params[2] = moveTable[2][2];
        setFlag(2048);
      } else if (launchDirection == 0) {
        params[0] = 0;
        params[1] = moveTable[2][1];
        params[2] = moveTable[2][2];
      }
      else if (launchDirection == 1) {
        params[0] = (moveTable[2][0] * (hasFlag(1) ? 1 : -1));
        params[1] = moveTable[2][1];
        params[2] = moveTable[2][2];
        setFlag(1024);
      }
      clearFlag(8);moved = true;
    }
    
    return moved;
  }
  
  /**
   * Measures how close the body boxes (type 8) come to each arena side; bounds start at a large
   * value so the smallest margin wins. The last body box outside sets offset.x, positive when past
   * the left edge, and the result is true when any body box is past the left or right edge.
   */
  final boolean computeBoundsOverflow(Offset offset, Rect bounds) {
    boolean cond = false;
    offset.set(0, 0);bounds.set(1650064384, 1650064384, 1650064384, 1650064384);
    for (int i = 0; i < boxCount; i++) {
      if (boxTypes[i] == 8) {
        bounds.left = (bounds.left <= boxes[i].left - arenaBox.left ? bounds.left : boxes[i].left - arenaBox.left);
        bounds.top = (bounds.top <= arenaBox.top - boxes[i].top ? bounds.top : arenaBox.top - boxes[i].top);
        bounds.right = (bounds.right <= arenaBox.right - boxes[i].right ? bounds.right : arenaBox.right - boxes[i].right);
        bounds.bottom = (bounds.bottom <= boxes[i].bottom - arenaBox.bottom ? bounds.bottom : boxes[i].bottom - arenaBox.bottom);
        if (boxes[i].left < arenaBox.left) { offset.x = (arenaBox.left - boxes[i].left);cond = true; }
        else if (arenaBox.right < boxes[i].right) { offset.x = (-(boxes[i].right - arenaBox.right));cond = true;
        }
      }
    }
    return cond;
  }
  
  /**
   * Floors health at 0; in game mode 3 a unit is kept at 1 until a finisher is active. A unit at 0
   * joins the opponent's lane.
   */
  final void clampHealth()
  {
    if (health < 0) health = 0;
    if ((GameCanvas.gameMode == 3) && (health <= 0) && (!GameCanvas.finisherActive)) { health = 1;
    }
    BattleUnit other; if ((health == 0) && ((other = opponent()) != null)) { level = other.level;
    }
  }
  
  /**
   * Thrown states count as active even at 0 health.
   */
  final boolean isActive() {
    return (isThrownState(action)) || (health > 0);
  }
  
  /**
   * Adds a code with hold time 0; with five stored, the oldest is dropped by shifting left.
   */
  private void pushInput(int input)
  {
    inputIndex += 1;
    if (inputIndex >= 5) {
      for (int i = 0; i < 4; ) {
        inputBuffer[i] = inputBuffer[(i + 1)];
        inputHoldTimes[i] = inputHoldTimes[(i + 1)];
        i++;
      }
      inputIndex = 4;
    }
    inputBuffer[inputIndex] = input;inputHoldTimes[inputIndex] = 0;
  }
  
  /**
   * Updates the buffer once per frame, then tries to recognise a move. When the code is held, the
   * buffer is empty or the newest entry is a gap, a code sharing bits with the newest entry
   * extends its hold time and any other code is pushed; a fresh code after a non-gap entry pushes
   * a gap (1) instead.
   */
  private void processInput()
  {
    int inputCode = readInput();
    if ((!freshPress) || (inputIndex < 0) || (inputBuffer[inputIndex] == 1))
    {
      if ((inputIndex >= 0) && ((inputBuffer[inputIndex] & inputCode) != 0)) {
        inputHoldTimes[inputIndex] += 1;
      } else
        pushInput(inputCode);
    } else { pushInput(1);
    }
    int situation = stance();
    // Moves are matched only while ready (flag 65536) or inside the pendingFrames window, and only
    // while the combo queue is empty.
    if ((hasFlag(65536)) || (pendingFrames > 0))
    {
      // Moves for the current stance are tried first, then those allowed while standing (stance
      // 1); within each pass the lowest index wins.
      for (int i = 0; i < stateTotal; )
      {
        if (((situation & stateData[i][2]) != 0) && (matchesInput(i)) && (comboSize() < 1))
        {
          pushCombo(i);return;
        }
        i++;
      }
      for (int i = 0; i < stateTotal; )
      {
        if (((1 & stateData[i][2]) != 0) && (matchesInput(i)) && (comboSize() < 1))
        {
          pushCombo(i);return;
        }
        i++;
      }
    }
  }
  
  /**
   * Static buffers, so a new player unit replaces the previous one's.
   */
  private void initInputBuffers()
  {
    inputBuffer = new int[5];
    inputHoldTimes = new int[5];
    comboSequence = new int[13];
    inputIndex = -1;
  }
  
  final void clearInput()
  {
    inputIndex = -1;
  }
  
  /**
   * Outside round phase 4 the key state is cleared on every call. The player reads input only in
   * phase 4, with no pause menu open and both units above 0 health.
   */
  private void handleInput()
  {
    if (GameCanvas.roundPhase != 4) {
      GameCanvas.clearKeyState();
    }
    if ((hasFlag(128)) && (GameCanvas.roundPhase == 4) && (!GameCanvas.pauseMenuOpen))
    {
      if ((health > 0) && (opponent().health > 0)) {
        processInput(); queueMove(popCombo());
      }
      
      return;
    }
  }
  
  /**
   * Counts queued moves for the limit in queueMove: entries without a move id count 1, moves with
   * one or two inputs 1, three-input moves -1, and other lengths 0.
   */
  private int countQueuedMoves()
  {
    int result = 0;
    for (int i = 0; i < queueLength; i++)
    {
      if ((actionQueue[i] & 0x3F80000) >> 19 != 63)
      {
        int move = actionQueue[i] >> 26 & 0x3F;
        if (move == 63) {
          result++;
        } else {
          switch (stateData[move][10]) {
          case 1: 
          case 2: 
            result++; break;
          case 3: 
            result--; break;
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Walking back from the end, each empty marker found while num is above 1 becomes the new last
   * entry and lowers num. Example: markers at 3 and 7 with length 9 give length 8 for num 2 and 4
   * for num 3; num 1 or less leaves the queue alone.
   */
  private void trimQueue(int num)
  {
    for (int i = queueLength - 1; (num > 1) && (i >= 0); i--)
    {
      if ((actionQueue[i] & 0x3F80000) >> 19 != 63) continue;
      queueLength = (i + 1);num--;
    }
  }
  
  /**
   * Counts special moves (class 5 or 6) among the queued moves, stepping back over each move's
   * input entries. A multi-input special placed earlier in the queue than its input count minus
   * one is left out of the scan together with everything before it.
   */
  private int countQueuedSpecials()
  {
    int index = 0;
    int start = 0;
    int baseIndex = -1;
    for (int i = 0; i < queueLength; i++) {
      int move = actionQueue[i] >> 26 & 0x3F;
      if (((actionQueue[i] & 0x3F80000) >> 19 != 63) && (move != 63) && (isSpecialMove(move)) && (stateData[move][10] > 1)) {
        baseIndex = i;break;
      }
    }
    if ((baseIndex != -1) && (baseIndex < stateData[actionQueue[baseIndex] >> 26 & 0x3F][10] - 1))
      start = baseIndex + 1;
    int end = queueLength;
    int stride = 1;
    // walk back move by move, skipping the entries of each input sequence
    scan:
    while (true) {
      for (int j = end - stride; j >= start; j--) {
        int move = actionQueue[j] >> 26 & 0x3F;
        if (((actionQueue[j] & 0x3F80000) >> 19 != 63) && (move != 63))
        {
          int length = stateData[move][10];
          if (isSpecialMove(move)) index++;
          end = j;
          stride = length;
          continue scan;
        }
      }
      return index;
    }
  }
  
  /**
   * Applies each stored hit; when the attacker is the stalled player, the hit becomes a counter
   * instead of damage.
   */
  final void resolveHits()
  {
    BattleUnit other = null;
    for (int i = 0; i < targetCount; i++)
    {
      if (((other = GameCanvas.actors[targets[i].attacker]).stalled) && (other.hasFlag(128))) {
        applyCounter(targets[i]);
      } else
        applyHit(targets[i]);
    }
  }
  
  /**
   * Counts frames up to the current one that hold a box matching typeMask, starting at -1. The first
   * active frame gives 0, the index of its part in partRefs.
   */
  final int countBoxFrames(int typeMask) {
    int p = -1;
    for (int i = 0; i <= frameIndex; i++) {
      int frame = body.frameId(animIndex, i);
      byte boxCount = body.boxCounts[frame];
      for (int j = 0; j < boxCount; j++)
      {
        if ((anim.boxTypes[frame][j] & typeMask) == 0) continue;
        p++;break;
      }
    }
    
    return p;
  }
  
  /**
   * Resolves a throw attempt for the thrower. On contact the victim enters the matching victim
   * state, facing opposite to the thrower, and takes the part's damage; on a miss the thrower is
   * freed and actionOut[0] holds the miss state, which updateState applies while the throw
   * animation runs.
   */
  final void resolveThrow(BattleUnit other, boolean contact)
  {
    int current = action;
    int missState = -1; int victimState = -1;
    clearFlag(8192);
    // Text 157 appears on contact when the throw's first part has flag 2048.
    if ((contact) && (parts[partRefs[stateIndex][0] >> 16].hasFlag(2048))) { GameCanvas.showText(TextRenderer.getString(157), 1, posX, posY + (bodyHeight() << 10), 0, 1);
    }
    // Each throw attempt maps to the victim's state (victimState) and the thrower's miss state
    // (missState); other actions leave both at -1.
    switch (current) {
    case 41: 
      victimState = 42;missState = 43; break;
    case 44: 
      victimState = 45;missState = 46; break;
    case 47: 
      victimState = 48;missState = 49; break;
    case 50: 
      victimState = 51;missState = 52; break;
    case 53: 
      victimState = 54;missState = 55;
    }
    
    if (contact) {
      if (!hasFlag(128)) { other.stalled = false;other.spamCount = 0; }
      // The thrower's stateIndex is kept on the victim and used as the part index for damage.
      other.lastAction = stateIndex;
      // For the player in game mode 3, a landed throw shows the move's hint text when its [8] is
      // 1.
      if ((hasFlag(128)) && (GameCanvas.gameMode == 3) && (lastMoveId >= 0) && (lastMoveId < stateTotal)) {
        short hintText = (short)stateData[lastMoveId][0];
        if ((hintText >= 0) && (stateData[lastMoveId][8] == 1)) { GameCanvas.showMessage(hintText, 0);
        }
      }
      // Both lose flag 2, and the victim loses free movement so it follows the anchor enterState
      // sets for thrown states.
      clearFlag(2); other.clearFlag(16); other.clearFlag(2);
      updateBoxes();
      if (other.action != victimState) { other.setState(victimState);other.refreshAnimation();
      }
      if (!hasFlag(1)) other.setFlag(1); else other.clearFlag(1);
      // Flag 4096 marks both units as in a throw; faceOpponent, canAct and canFinish read it.
      setFlag(4096);other.setFlag(4096);
      other.takeThrowDamage(this, other.lastAction);
      inCombo = true; spamCount = 0;
      other.targetLevel = other.level;
    } else {
      setFlag(2);setFlag(16);
      clearFlag(4096);
      actionOut[0] = missState;other.refreshAnimation();
    }
  }
  
  /**
   * Frames left before the current animation's first active box: startup 7 at frameTime 3 gives 4.
   * -1 when the animation has no such box or it has passed.
   */
  private int timeToActive() { int p;
    if ((stateStartup[animIndex] >> 24 != 0) && ((p = (stateStartup[animIndex] & 0xFFFFFF) - frameTime) >= 0))
    {
      return p;
    }
    return -1;
  }
  
  /**
   * Returns actors[1] for the player unit and actors[0] for the computer.
   */
  final BattleUnit opponent()
  {
    return GameCanvas.actors[(hasFlag(128) ? 1 : 0)];
  }
  
  private int opponentIndex()
  {
    return hasFlag(128) ? 1 : 0;
  }
  
  final void stop()
  {
    velocityX = (velocityY = 0);jumpHeight = 0;
  }
  
  /**
   * Stores only the first hit until clearHits, with the contact point at the center of the overlap
   * of the two boxes.
   */
  final void registerHit(int attackerIndex, int at, int def, int attackerState)
  {
    if (targetCount >= 1) return;
    Rect overlap = new Rect();
    BattleUnit attacker = GameCanvas.actors[attackerIndex];
    intersect(attacker.boxes[at], boxes[def], overlap);
    int contactX = overlap.left + (overlap.width >> 1); int contactY = overlap.bottom + (overlap.height >> 1);
    // opponent().opponentIndex() is this unit's own slot in GameCanvas.actors: 0 for the player, 1 for the
    // other.
    int defenderSide = opponent().opponentIndex();
    targets[targetCount].set(attackerIndex, defenderSide, at, def, attackerState, contactX, contactY);
    targetCount += 1;
  }
  
  final void clearHits() {
    targetCount = 0;
  }
  
  /**
   * Writes the overlap of a and b into c and returns true, or returns false for disjoint boxes and
   * leaves c untouched; touching edges count as overlap.
   */
  private static boolean intersect(Rect a, Rect b, Rect c)
  {
    if (a.right < b.left) return false;
    if (a.left > b.right) return false;
    if (a.bottom > b.top) return false;
    if (a.top < b.bottom) return false;
    c.set(a.left >= b.left ? a.left : b.left, 
      a.top <= b.top ? a.top : b.top, 
      a.right <= b.right ? a.right : b.right, 
      a.bottom >= b.bottom ? a.bottom : b.bottom);
    
    return true;
  }
  
  /**
   * Applies a landed throw part to this unit. Marks the thrower's newest history entry as landed,
   * clears both units' spam state, then applies ability effects and the repeat penalty.
   */
  private void takeThrowDamage(BattleUnit attacker, int partIndex) { if ((attacker.hasFlag(128)) && (GameCanvas.isInMatch())) {
      GameCanvas.hitBonus += attacker.parts[partIndex].points;
    }
    int damage = attacker.parts[partIndex].damage;
    attacker.historyFlags[(attacker.historyIndex - 1)] = true;
    attacker.stalled = false;attacker.spamCount = 0;
    stalled = false;spamCount = 0;
    if (attacker.stat(3) == 2) {
      attacker.pendingHit = ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 < GameCanvas.combatTuning[7]);
    }
    if (attacker.stat(3) == 0) {
      damage += attacker.bonus;
    }
    // repeatFactor is 2^20 / (repeatPenalty * speedScale), a 10-bit fixed-point factor that shrinks as the
    // attacker repeats a pattern.
    if (attacker.repeatPenalty > 0) { int repeatFactor = (int)(1048576L / (attacker.repeatPenalty * speedScale));
      // Multiplies damage by repeatFactor/1024. For example, repeatFactor 512 and damage 20 give 10, and the
      // next line keeps it at least 1.
      int attackPower = (int)((long)repeatFactor * (damage << 10) >> 10) >> 10;
      damage = attackPower <= 1 ? 1 : attackPower;
    }
    // A repeated stun part (repeatPenalty above 1 with moveFlags 0x2000) gives the defender no
    // recovery time; otherwise it gets the part's hitStun.
    recoveryTime = (attacker.parts[partIndex].hitStun > 0) && (attacker.repeatPenalty > 1) && ((attacker.moveFlags & 0x2000) != 0) ? 0 : attacker.parts[partIndex].hitStun;
    // A defender with stat(3) 3 reflects combatTuning[4] percent of the damage back to the
    // thrower.
    if (stat(3) == 3) {
      int share = damage * GameCanvas.combatTuning[4] / 100;
      attacker.health -= share;
    }
    // A cheat bit keeps the player from losing health.
    damageDealt = ((GameCanvas.cheatsEnabled) && ((GameCanvas.cheatFlags & 0x8000L) != 0L) && (hasFlag(128)) ? 0 : damageDealt + damage);
    
    health -= damageDealt;
    if (health <= 0) setFlag(4);
    boolean breaker = attacker.parts[attacker.partRefs[attacker.stateIndex][0] >> 16].hasFlag(2048);
    if ((health <= 0) && ((attacker.pendingHit) || (breaker)) && (!hasFlag(128))) {
      GameCanvas.advanceAchievement(12);
    }
  }
  
  final void resetBounds() {
    arenaBox.copyFrom(GameCanvas.arenaBounds);
  }
  
  /**
   * Stance bit for the state the unit is about to be in (newest queued state, else the current
   * one), matched against each move's stance mask [2]: 4 for 5, 6 and 38-40, 2 for 10, 15 and
   * 34-36, 16 for 17 and 19, 8 for 18, 32 for 21 and 22, and 1 otherwise.
   */
  final int stance() {
    int result = 1;
    int next = nextState();
    switch (next) {
    case 5: case 6: case 38: case 39: case 40: 
      result = 4; break;
    case 10: case 15: case 34: case 35: 
    case 36: 
      result = 2;break;
    case 17: case 19: 
      result = 16; break;
    case 18: 
      result = 8;break;
    case 21: case 22: 
      result = 32; break;
    case 62: 
      result = 1;break;
    default: 
      result = 1;
    }
    return result;
  }
  
  /**
   * True for entries whose move type bits are 5 or 6.
   */
  public final boolean isAttacking() {
    boolean result = false;
    if ((moveType == 5) || (moveType == 6)) result = true;
    return result;
  }
  
  /**
   * Turns flag 1 toward the opponent; without lock the facing is kept while airborne, in a throw
   * or following the anchor. Equal x keeps the facing.
   */
  final void faceOpponent(boolean lock)
  {
    BattleUnit other = opponent();
    if (!lock) {
      if ((hasFlag(256)) || (hasFlag(4096)) || (!hasFlag(16))) return;
    }
    if (posX < other.posX) { setFlag(1);
    } else if (posX > other.posX) clearFlag(1);
  }
  
  /**
   * Rebuilds the collision boxes from the current frame. A box ends (size << 10) - 1024 past its
   * start, counting pixels inclusively. Example: x offset 5 and width 10 at posX 102400 give left
   * 107520 and right 116736.
   */
  public final void updateBoxes() {
    if (anim.boxCounts == null) return;
    if (boxCount > 0) boxCount = 0;
    int frame = anim.frameId(animIndex, frameIndex);
    boxCount = anim.boxCounts[frame];
    if (boxCount == 0) return;
    int newx = posX; int newy = posY;
    // Bit 0 of the difference mirrors horizontally and bit 1 vertically, so a frame already drawn
    // flipped cancels the unit's own flip.
    int dmask = !hasFlag(1) ? drawFlags | 0x1 : drawFlags & 0xFFFFFFFE;
    int difference = dmask ^ anim.frameFlags[animIndex][frameIndex];
    boolean hor = (difference & 0x1) != 0;
    boolean ver = (difference & 0x2) != 0;
    for (int i = 0; i < boxCount; i++) {
      boxTypes[i] = anim.boxTypes[frame][i];
      if (ver) {
        boxes[i].bottom = (newy + (anim.boxY[frame][i] << 10));
        boxes[i].top = (boxes[i].bottom + ((anim.boxHeights[frame][i] << 10) - 1024));
      } else {
        boxes[i].top = (newy - (anim.boxY[frame][i] << 10));
        boxes[i].bottom = (boxes[i].top - ((anim.boxHeights[frame][i] << 10) - 1024));
      }
      if (hor) {
        boxes[i].right = (newx - (anim.boxX[frame][i] << 10));
        boxes[i].left = (boxes[i].right - ((anim.boxWidths[frame][i] << 10) - 1024));
      } else {
        boxes[i].left = (newx + (anim.boxX[frame][i] << 10));
        boxes[i].right = (boxes[i].left + ((anim.boxWidths[frame][i] << 10) - 1024));
      }
    }
  }
  
  /**
   * Checks only body boxes (type 8), and only against the left and right of arenaBox at the predicted
   * position.
   */
  final boolean fitsInBounds(int predx, int predy) {
    if (anim.boxCounts == null) return true;
    int frame = anim.frameId(animIndex, frameIndex);
    if (boxCount == 0) return true;
    int newx = predx; int newy = predy;
    int dmask = !hasFlag(1) ? drawFlags | 0x1 : drawFlags & 0xFFFFFFFE;
    int difference = dmask ^ anim.frameFlags[animIndex][frameIndex];
    boolean hor = (difference & 0x1) != 0;
    boolean ver = (difference & 0x2) != 0;
    Rect lbox = new Rect();
    for (int i = 0; i < boxCount; i++) {
      if (anim.boxTypes[frame][i] == 8) {
        if (ver) {
          lbox.bottom = (newy + (anim.boxY[frame][i] << 10));
          lbox.top = (lbox.bottom + (anim.boxHeights[frame][i] << 10) - 1024);
        } else {
          lbox.top = (newy - (anim.boxY[frame][i] << 10));
          lbox.bottom = (lbox.top - ((anim.boxHeights[frame][i] << 10) - 1024));
        }
        if (hor) {
          lbox.right = (newx - (anim.boxX[frame][i] << 10));
          lbox.left = (lbox.right - ((anim.boxWidths[frame][i] << 10) - 1024));
        } else {
          lbox.left = (newx + (anim.boxX[frame][i] << 10));
          lbox.right = (lbox.left + (anim.boxWidths[frame][i] << 10) - 1024);
        }
        if (lbox.left < arenaBox.left) return false;
        if (arenaBox.right < lbox.right) { return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Counts player attacks for the stall rule; an attack right after a landed throw only resets the
   * count.
   */
  private void trackAttackSpam()
  {
    if ((moveType != 6) && (moveType != 5)) {
      return;
    }
    if (inCombo) {
      inCombo = false;spamCount = 0; return;
    }
    attackGapFrames = 0L;spamCount += 1;
    if (spamCount >= 5) { spamCount = 0;stallFrames = 0L;stalled = true;
    }
  }
  
  /**
   * Ends a stall after 60 frames, and otherwise forgets the count after 36 frames without an
   * attack.
   */
  private void tickSpamTimers() { if (!hasFlag(128)) { return;
    }
    if (stalled) { if (stallFrames > 60L)
        stalled = false;
    } else if (attackGapFrames > 36L) spamCount = 0;
    stallFrames += 1L;attackGapFrames += 1L;
  }
  
  /**
   * True once the recovery after an attack is over. Example: with recoveryLength 6, the first call
   * after an attack loads pendingFrames with 6, clears flag 65536 and returns false; once update
   * has counted it to 0, a call sets the flag and returns true.
   */
  private boolean checkRecovery() {
    return updateRecovery(recoveryLength);
  }
  
  private boolean updateRecovery(short time)
  {
    boolean result = true;
    if (queued) { queued = false;pendingFrames = time;
      clearFlag(65536);result = false;return result;
    }
    if (pendingFrames <= 0) { queued = false;
      setFlag(65536);result = true;return result;
    }
    return false;
  }
  
  /**
   * Blanks queued entries whose move allows any stance in mask, turning them into empty markers.
   */
  private void cancelQueued(int mask)
  {
    for (int i = 0; i < queueLength; ) {
      int actionID = (actionQueue[i] & 0x3F80000) >> 19;
      if (actionID != 63)
      {
        actionID = actionQueue[i] >> 26 & 0x3F;
        if (actionID != 63) {
          if ((stateData[actionID][2] & mask) != 0) actionQueue[i] = 0x1F80000;
        }
      }
      i++;
    }
  }
  
  /**
   * Appends an entry when the requested state may follow the upcoming state (nextState). Entries
   * with the lock bit skip these checks, and some requests are rewritten, for example a walk from
   * state 17 or 19 becomes rise state 21 or 22.
   */
  private void enqueue(int entry)
  {
    int stored = entry;
    int currentAction = nextState();
    // An empty marker is dropped when the queue holds nothing real or already ends in one, so
    // markers never pile up.
    if (((entry & 0x3F80000) >> 19 == 63) && ((queueLength == 0) || ((actionQueue[(queueLength - 1)] & 0x3F80000) >> 19 == 63)))
    {
      return;
    }
    // No entry is accepted during these states.
    switch (currentAction) {
    case 23: 
    case 24: 
    case 26: 
    case 27: 
    case 42: 
    case 45: 
    case 48: 
    case 51: 
    case 54: 
    case 58: 
      return;
    }
    int instantPriority = (entry & 0x800) >> 11 == 1 ? 1 : 0;
    if (instantPriority == 0) {
      switch ((entry & 0x3F80000) >> 19) {
      case 0: 
        switch (currentAction) {
        case 1: 
        case 2: 
          break;
        default: 
          return; } break;
      case 1: 
        switch (currentAction) {
        case 0: 
        case 2: 
        case 9: 
        case 11: 
        case 12: 
        case 13: 
        case 14: 
        case 25: 
          break;
        case 10: 
        case 15: 
          // Walking forward from 10 or 15 sets state 0 at once and still queues the walk.
          setState(0); break;
        case 17: 
        case 19: 
          stored = 11010048; break;
        default: 
          return;
        }
        
        break;
      case 2: 
        switch (currentAction) {
        case 0: 
        case 1: 
        case 9: 
        case 11: 
        case 12: 
        case 13: 
        case 14: 
        case 25: 
          break;
        case 10: 
        case 15: 
          // The request is kept only for the computer in state 10 with entries already queued;
          // otherwise it becomes a state 0 entry.
          stored = ((currentAction == 10) && (!isQueueEmpty()) && (!hasFlag(128)) ? entry : 0); break;
        case 17: 
        case 19: 
          stored = 11534336; break;
        default: 
          return;
        }
        
        break;
      case 3: 
      case 4: 
        switch (currentAction) {
        case 0: 
        case 1: 
        case 2: 
        case 9: 
        case 11: 
        case 12: 
        case 13: 
        case 14: 
        case 17: 
        case 25: 
          break;
        default: 
          return;
        }
        
        break;
      case 5: 
        switch (currentAction) {
        case 0: 
        case 1: 
        case 2: 
        case 9: 
        case 11: 
        case 12: 
        case 13: 
        case 14: 
        case 25: 
          break;
        case 10: 
          stored = 0; break;
        case 17: 
        case 19: 
          // Becomes 20, 21 or 22 << 19 for jumpDirection 0, 1 or 2.
          stored = jumpDirection == 0 ? 10485760 : jumpDirection == 1 ? 11010048 : 11534336; break;
        default: 
          return;
        }
        
        break;
      case 9: 
        if (opponent().guardMeter > 0) {
          switch (currentAction) {
          case 0: 
          case 1: 
          case 2: 
          case 10: 
          case 11: 
          case 12: 
          case 13: 
          case 17: 
          case 25: 
            break;
          default: 
            return; }
          break;
        }
        // With the opponent's guardMeter at 0, this starts the finisher at once instead of
        // queueing.
        if (canFinish()) { setState(58);
          return;
        }
        break;
      case 10: 
        switch (currentAction) {
        case 0: 
        case 1: 
        case 2: 
        case 9: 
        case 11: 
        case 12: 
        case 13: 
        case 14: 
        case 17: 
        case 25: 
          break;
        default: 
          return; } break;
      case 20: 
        if ((currentAction != 19) && (currentAction != 18)) {
          return; }
        break;
      case 28: 
      case 29: 
      case 30: 
      case 31: 
      case 32: 
      case 33: 
      case 34: 
      case 35: 
      case 36: 
      case 37: 
      case 38: 
      case 39: 
      case 40: 
      case 41: 
      case 44: 
      case 47: 
      case 50: 
      case 53: 
      case 56: 
      case 57: 
      case 62: 
        switch (currentAction) {
        default: 
          break;
        case 16: 
        case 18: 
          return;
        }
        
        break;
      }
    }
    // Puts the original entry's move id on the stored value, which a rewrite may have replaced.
    actionQueue[(queueLength++)] = (stored | (entry >> 26 & 0x3F) << 26 & 0xFC000000);
  }
  
  /**
   * Takes entries off the front, skipping empty markers until a real entry or the last one;
   * returns 63 when nothing real is queued.
   */
  private int dequeue()
  {
    if (isQueueEmpty()) return 63;
    int result;
    do
    {
      result = actionQueue[0];
      for (int i = 0; i < queueLength; i++) {
        actionQueue[i] = actionQueue[(i + 1)];
      }
      queueLength -= 1;
    } while ((((result & 0x3F80000) >> 19 == 63) && (queueLength > 0)));
    
    return result;
  }
  
  /**
   * State of the newest real entry, or the current action when there is none.
   */
  private int nextState() {
    if (isQueueEmpty()) return action;
    int result = 0;
    int i = queueLength - 1;
    do result = (actionQueue[(i--)] & 0x3F80000) >> 19; while ((result == 63) && (i >= 0));
    
    if (result == 63) { result = action;
    }
    return result;
  }
  
  /**
   * True when every slot up to queueLength is an empty marker.
   */
  private boolean isQueueEmpty()
  {
    boolean result = true;
    for (int i = 0; i < queueLength; ) {
      if ((actionQueue[i] & 0x3F80000) >> 19 != 63) { result = false;break;
      }
      i++;
    }
    
    return result;
  }
  
  final void clearQueue() {
    queueLength = 0;
  }
  
  /**
   * Reacts to a landing raised by snapToZoneFloor: state 7 drops the queue and moves to 8, 16
   * shakes the screen and goes to 18 (23 when retreating), and 38-40 go to 8 once their animation
   * ends.
   */
  private void handleActionFlags()
  {
    if (hasActionFlag(1)) {
      switch (action) {
      case 7: 
        while (!isQueueEmpty()) dequeue(); setState(8); break;
      case 16: 
        GameCanvas.initShake(0); if (retreating) { setState(23); break; } setState(18); break;
      case 38: 
      case 39: 
      case 40: 
        if (animDone) setState(8); break;
      }
    }
    clearActionFlags();
  }
  
  /**
   * Input and AI may queue entries first, then the drain applies and a grounded retreating unit is
   * sent into state 12; last, the current state decides whether to take the next queued entry or
   * change state on its own.
   */
  private void updateState()
  {
    ticks += 1L;
    idleTime += 1L;damageDealt = 0;
    // A retreating unit is never ready.
    if (retreating) clearFlag(65536);
    handleInput();updateAi();
    tickDrain();
    if ((hasFlag(4)) && (animDone)) { clearFlag(4);
    }
    // Pushes a retreating unit back once at 12 units per frame, with recoveryTime set to what is
    // left of the 48 frames.
    if ((retreating) && (hasFlag(8)) && (phase == 0)) { phase = 1;
      setState(12); stop();
      velocityX = 12288;
      int time = 48 - cooldown;
      recoveryTime = (0 >= time ? 0 : time);
    }
    switch (action) {
    case 0: 
    case 3: 
    case 4: 
    case 25: 
      if (!isQueueEmpty()) {
        int entry = dequeue();
        // Attack entries (type 5 or 6) also stop motion before starting.
        int type = (entry & 0x780) >> 7;
        if ((type == 6) || (type == 5)) { stop();
        }
        applyState(entry, true); return;
      }
      if ((animDone) && (action != 0)) {
        applyState(0, false);
      }
      break;
    case 1: 
    case 2: 
    case 9: 
    case 10: 
      // Walk and guard states take queued entries at once unless locked with the animation still
      // running.
      if ((isQueueEmpty()) || ((locked) && (!animDone))) break;
      applyState(dequeue(), true);
      break;
    case 5: 
      if (animDone) { setFlag(512);setState(6);
      } break;
    case 6: 
      // In the air only states 7, 16 and 38-40 are taken from the queue; any other entry is
      // dequeued and dropped. Air attacks set flag 262144 so that landing in state 8 waits for
      // recovery.
      if (!isQueueEmpty()) {
        int entry = dequeue();
        int next = (entry & 0x3F80000) >> 19;
        if ((next != 7) && (next != 16)) {
          if ((next != 38) && (next != 39) && (next != 40)) return;
          setFlag(262144);
        }
        applyState(entry, true); return;
      }
      // Falling while free moves to state 7.
      if ((hasFlag(16)) && (velocityY < 0)) { setState(7);
      }
      
      break;
    case 8: 
      // Landing waits for the animation, a full stop and recovery, then drops queued moves allowed
      // in the air (stance 4).
      if ((!animDone) || (velocityX != 0) || (velocityY != 0) || (!checkRecovery())) break;
      cancelQueued(4);
      if (!isQueueEmpty()) {
        applyState(dequeue(), true); break;
      }
      setState(0);
      
      break;
    case 11: 
    case 12: 
    case 13: 
      if ((!animDone) || (velocityX != 0) || (velocityY != 0)) break;
      // A pending flag 4 is only cleared here, so the next state is decided on a later frame.
      if (hasFlag(4)) {
        clearFlag(4);
      }
      else if ((retreating) && (phase == 1)) {
        // The first finish of state 12 while retreating moves on to 23.
        phase = 2;
        setState(23);
      }
      else
      {
        if (recoveryTime > 0) {
          setState(23); break; }
        if (retreating) {
          setState(23); break;
        }
        setState(0);
      }
      
      break;
    case 14: 
      if ((!animDone) || (velocityX != 0) || (velocityY != 0)) break; setState(9); break;
    case 15: 
      if ((!animDone) || (velocityX != 0) || (velocityY != 0)) break; setState(10); break;
    // Airborne hit: on reaching the floor the screen shakes and the unit goes down to 18.
    case 16: 
      if (hasFlag(8)) { GameCanvas.initShake(0);setState(18); } break;
    case 17: 
      if ((!animDone) || (velocityX != 0) || (velocityY != 0)) break;
      if (hasFlag(4)) {
        clearFlag(4);
      } else {
        if (recoveryTime > 0) {
          setState(23); break; }
        setState(19);
      }
      
      break;
    case 18: 
    {
      // A queued rise (20, 21 or 22) may cut the state 18 animation short; otherwise the unit
      // waits, drops the queue and lies down in 19.
      int state = nextState();
      boolean peek = (state == 21) || (state == 22) || (state == 20);
      if ((!animDone) && (!peek)) break;
      if (hasFlag(4)) { clearFlag(4);
      }
      if ((!isQueueEmpty()) && (peek)) { applyState(dequeue(), true); break;
      }
      clearQueue();setState(19);
      
      break;
    }
    case 19: 
      // If the opponent's stat(3) is 1, lying down starts a drain of combatTuning[6] frames once
      // per knockdown.
      if ((opponent().stat(3) == 1) && (drainTimer == 0) && (wasHit)) { drainTimer = GameCanvas.combatTuning[6];
        wasHit = false;
      }
      // In game mode 3 the computer gets up by itself after 45 frames; otherwise any queued entry
      // lifts the unit.
      if ((ticks > 45L) && (!hasFlag(128)) && (GameCanvas.gameMode == 3) && (isActive()))
      { setState(20);wasHit = true;
      } else if ((isActive()) && (!isQueueEmpty())) { applyState(dequeue(), true);wasHit = true;
      }
      clearFlag(4);
      break;
    case 20: case 21: case 22: 
      if ((!animDone) || (velocityX != 0) || (velocityY != 0)) break;
      if (!isQueueEmpty()) { applyState(dequeue(), true); break;
      }
      if (retreating) { setState(23); break;
      }
      setState(0);
      break;
    case 23: 
      // Waits out recoveryTime; a retreating unit stays in 23 until update ends the retreat.
      if (recoveryTime > 0) recoveryTime -= 1;
      if ((recoveryTime == 0) && (!retreating)) { setState(0); break;
      }
      break;
    case 24: 
      if (recoveryTime > 0) recoveryTime -= 1;
      if (recoveryTime != 0) break; setState(19); break;
    case 28: case 29: case 30: case 31: case 32: case 33: case 34: 
    case 35: case 36: case 37: case 38: case 39: case 40: case 62: 
      // Attack states wait for the animation and recovery; off the floor they fall through 7 or 6,
      // on the floor they take the next entry or return to 0.
      if ((!animDone) || (!checkRecovery())) break;
      if (!hasFlag(8)) {
        if (velocityY < 0) { setState(7); break; }
        setState(6); break;
      }
      if (!isQueueEmpty()) { applyState(dequeue(), true); break;
      }
      setState(0);
      break;
    case 41: 
    case 44: 
    case 47: 
    case 50: 
    case 53: 
    case 56: 
    case 57: 
      // A finished throw snaps to the floor and waits for recovery before facing the opponent
      // again.
      if (animDone) {
        snapToGround();setFlag(2);
        if (checkRecovery()) { faceOpponent(true);
          if (!isQueueEmpty()) { applyState(dequeue(), true); break;
          }
          setState(0);
        }
        break;
      }
      // While the throw animation runs, a miss state written by resolveThrow is applied; 63 leaves
      // it running.
      if (actionOut[0] == 63) break;
      setState(actionOut[0]);
      break;
    case 58: 
      // After the finisher animation the opponent's flag 4 is cleared.
      if (!animDone) break; opponent().clearFlag(4); break;
    case 42: case 45: case 48: case 51: case 54: 
      // A thrown victim lands after its animation; with recoveryTime left, 48 and 51 go to 23 and
      // 42 and 45 to 24, and with none it lies down in 19.
      if (!animDone) break;
      snapToGround();setFlag(2);
      faceOpponent(true);clearFlag(262144);setFlag(65536);
      queued = false;lastAction = -1;
      if (recoveryTime > 0) {
        switch (action) {
        case 48: 
        case 51: 
          setState(23); break;
        case 42: 
        case 45: 
          setState(24); break;
        }
        
        break; }
      setState(19);
      break;
    case 43: case 46: case 49: case 52: case 55: 
      // Throw misses return to standing after the animation, a full stop and recovery.
      if ((animDone) && (velocityX == 0) && (velocityY == 0) && (checkRecovery())) setState(0);
      break;
    case 59: case 60: 
      // Lane shifts take the next entry or return to standing.
      if (!animDone) break;
      if (!isQueueEmpty()) { applyState(dequeue(), true);
      } else
        setState(0);
      break;
    }
  }
  
  /**
   * Achievements for the player: entering 26 grants three, plus one more when hitsTaken is 0, and
   * entering 58 grants two.
   */
  private void notifyState(int state)
  {
    if ((state == 26) && (hasFlag(128))) {
      GameCanvas.advanceAchievement(0);GameCanvas.advanceAchievement(11);GameCanvas.advanceAchievement(15);
      if (hitsTaken != 0) return;
      GameCanvas.advanceAchievement(13);
    }
    else if ((state == 58) && (hasFlag(128))) { GameCanvas.advanceAchievement(2);GameCanvas.advanceAchievement(3);
    }
  }
  
  public final void setState(int newState)
  {
    applyState(newState, false);
  }
  
  /**
   * A queue entry carries its state in bits 19-25; a direct state uses 0xFC000000, an entry with
   * move id 63 and every other field 0, so moveType, lock, part state and recovery all become 0.
   */
  private void applyState(int stateOrEntry, boolean fromQueue)
  {
    enterState(fromQueue ? (stateOrEntry & 0x3F80000) >> 19 : stateOrEntry, fromQueue ? stateOrEntry : -67108864);
  }
  
  /**
   * Runs per-state setup, spam tracking and the animation, then decodes the entry into action,
   * moveType, locked, stateIndex and recoveryLength, tracks repeats for attacks and places
   * anchored units. updateBoxes runs last so the boxes match the new frame.
   */
  private void enterState(int newState, int queueEntry) {
    ticks = 0L;
    notifyState(newState);
    // Every entry clears the throw flags and sets 32768; states 9, 10, 18 and 19 clear 32768
    // again, which computePush reads to decide who yields.
    clearFlag(4096);clearFlag(8192);
    setFlag(32768);
    switch (newState) {
    case 0: 
      clearQueue();stop();setFlag(16);
      
      break;
    case 1: 
    case 2: 
      setFlag(16);
      break;
    case 3: 
    {
      // States 3 and 4 add rows 3 and 4 of moveTable to the velocity, toward and away from the
      // facing side.
      int sign = hasFlag(1) ? 1 : -1;
      velocityX += sign * moveTable[3][0];
      velocityY += moveTable[3][1];
      jumpHeight = moveTable[3][2]; absSpeed = (velocityX > 0 ? velocityX : -velocityX);
      setFlag(16);
      break;
    }
    case 4: 
    {
      int sign = hasFlag(1) ? -1 : 1;
      velocityX += sign * moveTable[4][0];
      velocityY += moveTable[4][1];
      jumpHeight = moveTable[4][2]; absSpeed = (velocityX > 0 ? velocityX : -velocityX);
      setFlag(16);
      break;
    }
    case 5: 
      setFlag(16);launchDirection = jumpDirection;
      break;
    case 6: 
      setFlag(16);
      break;
    case 7: 
      setFlag(16);
      break;
    case 8: 
      setFlag(16);
      // Landing from an air attack starts the recovery wait straight away.
      if (hasFlag(262144)) {
        clearFlag(262144);queued = true;checkRecovery();
      }
      break;
    case 9: 
    case 10: 
      // Entering guard from a guard hit (14 or 15) keeps the earlier guard start, so the 250 ms
      // window counts from the first guard.
      if ((action != 14) && (action != 15)) idleTime = 0L;
      if ((action != 14) && (action != 15) && (guardQueued)) guardStartMillis = System.currentTimeMillis();
      setFlag(16);clearFlag(32768);
      break;
    case 11: 
    case 12: 
    case 13: 
    case 17: 
      setFlag(16);
      break;
    case 14: 
    case 15: 
      setFlag(16);
      break;
    case 16: 
      setFlag(16);
      break;
    case 18: 
      setFlag(16);clearFlag(32768);
      break;
    case 19: 
      snapToGround();setFlag(16);setFlag(8);clearFlag(32768);
      if (opponent().stat(3) == 1) {
        wasHit = true;
      }
      break;
    case 20: 
      stop();setFlag(16);setFlag(8);
      break;
    case 21: 
      velocityX += (hasFlag(1) ? 1 : -1) * moveTable[5][0];
      velocityY += moveTable[5][1];
      jumpHeight = moveTable[5][2]; absSpeed = (velocityX > 0 ? velocityX : -velocityX);
      break;
    case 22: 
      velocityX += (hasFlag(1) ? -1 : 1) * moveTable[6][0];
      velocityY += moveTable[6][1];
      jumpHeight = moveTable[6][2]; absSpeed = (velocityX > 0 ? velocityX : -velocityX);
      break;
    case 23: 
      setFlag(16);snapToGround();
      break;
    case 26: 
      clearFlag(16);
      break;
    case 34: case 35: case 28: case 29: 
    case 30: case 31: 
      if (opponent().stat(3) == 1) { drainTimer = 0;wasHit = true; }
      break;
    case 32: case 33: 
      clearFlag(16);
      break;
    case 38: case 39: case 40: 
      if (opponent().stat(3) == 1) { drainTimer = 0;wasHit = true; }
      setFlag(262144);
      break;
    case 57: 
      setFlag(8192);clearFlag(16);stop();
      // For typeId 5, state 57 places the unit beside the opponent's body box, its body width plus
      // x offset away from that box's edge, on the floor.
      if (typeId == 5) {
        short width = 0; int offsetX = 0;
        int boxidx = anim.frameId(57, 0);
        byte len = anim.boxCounts[boxidx];
        for (int i = 0; i < len; i++) {
          if (anim.boxTypes[boxidx][i] == 8) {
            width = anim.boxWidths[boxidx][i];offsetX = anim.boxX[boxidx][i];
          }
        }
        BattleUnit other = opponent();
        int edgeX = 0;
        for (int i = 0; i < other.boxCount; i++) {
          if (other.boxTypes[i] == 8) {
            edgeX = other.hasFlag(1) ? other.boxes[i].right : other.boxes[i].left;
          }
        }
        if (hasFlag(1)) posX = (edgeX - (width + offsetX)); else
          posX = (edgeX + (width + offsetX));
        posY = GameCanvas.getFloorY();
      } 
      break;
    case 41: 
    case 44: 
    case 47: 
    case 50: 
    case 53: 
    case 56: 
      setFlag(8192);clearFlag(16);stop();
      break;
    case 43: 
    case 46: 
    case 49: 
    case 52: 
    case 55: 
      clearFlag(16);stop();
      break;
    case 59: 
      // 59 moves one lane down and 60 one lane up, within 0..2.
      if (level > 0) { level -= 1;
        targetLevel = level; }
      break;
    case 60: 
      if (level < 2) { level += 1;
        targetLevel = level; }
      break;
    case 58: 
      // The finisher sets the opponent's health to 0 at once.
      clearFlag(16);GameCanvas.finisherActive = true;
      opponent().health = 0;opponent().setFlag(4);
      GameCanvas.onFinisherStarted(posX, posY);
      break;
    }
    
    if (hasFlag(128)) trackAttackSpam();
    switch (newState) {
    case 59: case 60: 
      // While lying down (stance 16), lane shifts play rise animations 21 and 22; otherwise the
      // case falls through to the state's own animation.
      if ((stance() & 0x10) != 0) {
        playAnimation(newState - 59 + 21); break;
      }
    default: 
      playAnimation(newState); break;
    case 62: 
      playAnimation(36);
    }
    
    action = newState;
    // A direct setState yields 0 for each field and 63 for the move id, which leaves lastMoveId
    // alone.
    moveType = ((queueEntry & 0x780) >> 7);
    locked = ((queueEntry & 0x800) >> 11 == 1);
    stateIndex = (queueEntry & 0x7F);
    recoveryLength = ((byte)((queueEntry & 0x7F000) >> 12));
    ticks = 0L;restartAnimation();
    int moveId = queueEntry >> 26 & 0x3F;
    if (moveId != 63) { lastMoveId = moveId;
    }
    if (isAttacking()) {
      // Air attacks 38-40 skip this; they start the recovery wait through flag 262144 when landing
      // in state 8.
      if ((action != 38) && (action != 39) && (action != 40)) queued = true;
      // For the player, a repeated pattern sets repeatPenalty to the repeat depth, which later cuts
      // damage; the computer unit always gets 0.
      repeatPenalty = ((checkRepetition(action, stateIndex)) || (!hasFlag(128)) ? 0 : repeatCount);
      pushHistory(action);idleFrames = 0L;
    }
    // A thrown unit follows an anchor at the center of a type-66 box of the thrower found by
    // findCollision, or at the thrower's x when none is found.
    if (isThrownState(newState)) { clearFlag(16);
      BattleUnit thrower = opponent();
      int hit;
      if ((hit = thrower.findCollision(thrower, 66, 66)) != -1) { int boxIdx = hit >> 16;
        anchorX = thrower.boxes[boxIdx].left + thrower.boxes[boxIdx].right >> 1; }
      else anchorX = thrower.posX;
      anchorY = thrower.posY;alignToAnchor();
    }
    else if (!hasFlag(16)) { anchorX = posX;anchorY = posY;alignToAnchor();
    }
    
    boolean unblockablePart;
    // Text 157 appears on entering a state whose first part has flag 2048, except state 41.
    if ((unblockablePart = parts[partRefs[stateIndex][0] >> 16].hasFlag(2048)) && (action != 41)) {
      GameCanvas.showText(TextRenderer.getString(157), 1, posX, posY + (bodyHeight() << 10), 0, 1);
    }
    // Flag 256 follows the height at entry.
    if (posY > GameCanvas.getFloorY()) { setFlag(256);
    } else clearFlag(256);
    updateBoxes();
  }
  
  /**
   * Adds a move id at the front of the combo queue; 63 is skipped when the front already holds 63.
   */
  private void pushCombo(int state)
  {
    if ((state == 63) && (comboSequence[0] == 63)) return;
    if (pendingMove >= 0) { for (int i = pendingMove; i >= 0; ) {
        comboSequence[(i + 1)] = comboSequence[i];i--;
      } }
    pendingMove += 1;if (pendingMove >= 13) pendingMove = 12;
    comboSequence[0] = state;
  }
  
  /**
   * Removes and returns the oldest move id, or 63 when the queue is empty.
   */
  private int popCombo() { int result = 63;
    if (pendingMove < 0) return result;
    result = comboSequence[pendingMove];pendingMove -= 1;
    if (pendingMove < 0) pendingMove = -1;
    return result;
  }
  
  private int comboSize()
  {
    return pendingMove + 1;
  }
  
  private void clearCombo() { pendingMove = -1;
  }
  
  /**
   * True when the newest buffered inputs spell the move's sequence with at most maxFrames between
   * inputs. Example: inputs 16 then 4 match buffer 16, 1, 4 at inputIndex 2 when the gap's and the
   * 16's hold times add up to no more than maxFrames; multi-input matches then clear the buffer.
   */
  private boolean matchesInput(int state)
  {
    int len = stateData[state][10];
    System.arraycopy(stateData[state], 12, scratch, 0, len);
    int tally = 0;int idx = inputIndex;
    // Needs 2*len-1 buffered entries (the inputs plus the gaps between them), so a 2-input move
    // needs inputIndex of at least 2.
    if (len * 2 > idx + 2) { return false;
    }
    // match the sequence against the input buffer from its newest entry backwards
    int i = len - 1;
    while (i >= 0) {
      int input = scratch[i];
      if (((inputBuffer[idx] & input) == 0) || ((i != len - 1) && (tally > maxFrames)))
      {
        return false;
      }
      int delta = 0;
      // A gap entry between inputs is skipped, and its hold time goes into the tally.
      if ((--idx != -1) && ((inputBuffer[idx] & 0x1) != 0)) {
        delta = inputHoldTimes[idx];
        idx--;
      }
      if (idx >= 0) {
        tally = delta + inputHoldTimes[idx];
        i--;
        continue;
      }
      if (i > 0) return false;
      break;
    }
    if (len > 1) clearInput();
    return true;
  }
  
  /**
   * Turns a recognised or chosen move into queue entries; an empty choice while walking queues a
   * stop (state 0). The move is refused, and input cleared, when the queue holds two specials, one
   * special while an attack runs, or more than three moves after trimming.
   */
  private void queueMove(int state)
  {
    if (state == 63) {
      if ((action == 1) || (action == 2)) { enqueue(0);
      }
      return; }
    int specialCount = 0;
    if ((specialCount = countQueuedSpecials()) > 1) { clearInput();return; }
    if (isAttacking()) specialCount++;
    if (specialCount >= 2) { clearInput();return; }
    trimQueue(stateData[state][10]);
    if (countQueuedMoves() > 3) { clearInput();return; }
    int pos = 12 + stateData[state][10];
    int moveEntries = stateData[state][11];
    int moveClass = stateData[state][1];
    int stanceMask = stateData[state][2];
    int situation = stance();
    int firstState = (stateData[state][pos] & 0x3F80000) >> 19;
    // Lane shifts need the floor; while lying down (stance 16) only lane shifts and moves allowed
    // there are queued.
    if (((firstState != 59) && (firstState != 60)) || (hasFlag(8))) {
      if (((situation & 0x10) == 0) || (firstState == 59) || (firstState == 60) || ((situation & stanceMask) != 0)) {
        // Not ready and outside the pendingFrames window: the move is dropped without a closing
        // marker.
        if ((!hasFlag(65536)) && (pendingFrames <= 0)) { return;
        }
        for (int j = pos; j < pos + moveEntries; j++) {
          boolean instant = (stateData[state][j] & 0x800) >> 11 == 1;
          int code = stateData[state][j] | state << 26 & 0xFC000000;
          // The final entry loses the lock bit, so enqueue checks it against the upcoming state
          // and it does not hold walk or guard states.
          if ((instant) && (j == pos + moveEntries - 1)) code &= 0xFFFFF7FF;
          enqueue(code);guardQueued = ((stateData[state][j] & 0x3F80000) >> 19 == 9) || ((stateData[state][j] & 0x3F80000) >> 19 == 10);
          
          // Class 1 moves copy [3] into jumpDirection.
          if (moveClass == 1) jumpDirection = ((byte)stateData[state][3]);
        }
        // The buffer is cleared after multi-input moves and after moves allowed in none of stances
        // 1, 2 and 4.
        if ((stateData[state][10] > 1) || (((stateData[state][2] & 0x1) == 0) && ((stateData[state][2] & 0x2) == 0) && ((stateData[state][2] & 0x4) == 0))) {
          clearInput();
        }
      }
      // an empty entry closes the move
      enqueue(0x1F80000 | state << 26 & 0xFC000000);
    }
  }
  
  private boolean isSpecialMove(int state) {
    boolean result = false;
    if ((stateData[state][1] == 5) || (stateData[state][1] == 6)) result = true;
    return result;
  }
  
  /**
   * Hit height from part flags 2, 4 and 8 as 32, 33 or 34; a later flag overrides an earlier one,
   * and 0 means none is set.
   */
  private static int hitLevel(AttackPart part) { int result = 0;
    if (part.hasFlag(2)) result = 32;
    if (part.hasFlag(4)) result = 33;
    if (part.hasFlag(8)) result = 34;
    return result;
  }
  
  /**
   * Applies a stored hit to this unit, the defender. It decides whether the hit is guarded, then
   * works out push, fixed-point damage, guard meter changes and the reaction state written to
   * actionOut[0].
   */
  private void applyHit(HitRecord hitRecord)
  {
    repeatPenalty = 0;
    if (!retreating) {
      setFlag(65536);clearFlag(262144);queued = false;
    }
    BattleUnit attacker = GameCanvas.actors[hitRecord.attacker];BattleUnit defenderUnit = GameCanvas.actors[hitRecord.defender];
    // Marks the attacker's newest history entry as landed, so checkRepetition keeps it.
    attacker.historyFlags[(attacker.historyIndex - 1)] = true;
    attacker.stalled = false;attacker.spamCount = 0;
    defenderUnit.stalled = false;defenderUnit.spamCount = 0;
    // True when the attacker has a hit of its own stored this frame.
    boolean attackerAlsoHit = attacker.targetCount > 0;
    
    // The number of active frames so far picks the entry in the part row, so each hit of a
    // multi-hit attack uses its own part.
    int partSlot = attacker.countBoxFrames(16);
    int hitState = hitRecord.state;
    // The low half is the reaction state, where 63 lets the hit height choose.
    int hitPart = attacker.partRefs[hitState][partSlot] >> 16;int reactionState = attacker.partRefs[hitState][partSlot] & 0xFFFF;
    AttackPart part = attacker.parts[hitPart];
    boolean pushesHarder = part.hasFlag(256);
    boolean guardedHit = false;
    int hitHeight = hitLevel(part);
    if (attacker.stat(3) == 2) {
      attacker.pendingHit = ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 < GameCanvas.combatTuning[7]);
    }
    // guardedHit covers a defender in 9 or 14 hit by a part without flag 8, or in 10 or 15 hit by a
    // part without flag 4, unless pendingHit or flag 2048 applies. Such hits deal no damage and
    // cost guardMeter instead.
    if (((defenderUnit.action == 9) || (defenderUnit.action == 14)) && (!attacker.pendingHit) && (!part.hasFlag(2048)) && (!part.hasFlag(8)))
    {
      guardedHit = true;
    }
    if ((defenderUnit.action == 10) || (defenderUnit.action == 15)) {
      // Guarding in 10 or 15, a part with flag 2 misses entirely.
      if (part.hasFlag(2)) return;
      if ((!attacker.pendingHit) && (!part.hasFlag(2048)) && (!part.hasFlag(4))) guardedHit = true;
    }
    if (attacker.pendingHit) attacker.pendingHit = false;
    if ((attacker.hasFlag(128)) && (GameCanvas.isInMatch()) && (!guardedHit)) {
      GameCanvas.hitBonus += part.points;
    }
    // Stores the attacker's slot for the first clean hit of the round.
    if ((GameCanvas.firstHitter == -1) && (!guardedHit)) { if (hasFlag(128)) GameCanvas.firstHitter = 1; else {
        GameCanvas.firstHitter = 0;GameCanvas.advanceAchievement(5);
        if (GameCanvas.gameMode == 1) GameCanvas.advanceAchievement(4);
      }
    }
    int damage = part.damage;
    int meterGainAmount = part.meterGain;
    int meterCostAmount = part.meterCost;
    boolean heavyHit = part.hasFlag(1024);
    boolean applyDamage = false;
    // The matchup bonus applies only to clean hits.
    if ((!guardedHit) && (attacker.stat(3) == 0)) {
      damage += attacker.bonus;
    }
    if (guardedHit) {
      // Example: a cost of 20 with combatTuning[2] of 25 becomes 15.
      if (stat(3) == 5) meterCostAmount -= GameCanvas.combatTuning[2] * meterCostAmount / 100;
    }
    else {
      if (part.hasFlag(16)) followLevel(attacker);
      // Repeated parts with flag 256 push at least 40 units per frame more (half that on a lying
      // defender), and above penalty 2 knock the defender to a random lane other than the
      // attacker's.
      if ((pushesHarder) && (attacker.repeatPenalty >= 2)) { int pushSign = attacker.hasFlag(1) ? 1 : -1;
        velocityX = (pushSign * part.pushX);
        int push = 40960 >= part.pushX ? 40960 : part.pushX;
        velocityX += pushSign * (action == 19 ? push >> 1 : push);
        velocityY += part.pushY >> 2;
        // An upward push takes the unit off the floor flag.
        if (velocityY > 0) clearFlag(8);
        if (attacker.repeatPenalty > 2) { int sl = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 + 1;
          targetLevel = ((attacker.level + sl) % 3);
        }
      }
      else {
        int dir = attacker.hasFlag(1) ? 1 : -1;
        velocityX = (dir * part.pushX);velocityY += part.pushY;
        if (velocityY > 0) clearFlag(8);
      }
    }
    if (guardedHit) damage = 0;
    if (!guardedHit) hitsTaken += 1;
    if ((defenderUnit.hasFlag(128)) && (guardedHit)) GameCanvas.advanceAchievement(8);
    if (attacker.hasFlag(128)) GameCanvas.advanceAchievement(7);
    // An attacker with stat(3) 4 does combatTuning[3] damage through a guard.
    if ((attacker.stat(3) == 4) && (guardedHit)) {
      damage += GameCanvas.combatTuning[3];
      applyDamage = true;damageDealt += damage;
    }
    // A defender with stat(3) 3 reflects combatTuning[4] percent of the damage to the attacker.
    if ((stat(3) == 3) && (!guardedHit)) {
      int recoil = damage * GameCanvas.combatTuning[4] / 100;
      attacker.health -= recoil;
    }
    int situationFactor = 1024;
    if (!guardedHit) {
      // A cheat bit keeps the player from losing health.
      damageDealt = ((GameCanvas.cheatsEnabled) && ((GameCanvas.cheatFlags & 0x8000L) != 0L) && (hasFlag(128)) ? 0 : damageDealt + damage);
      // Clean hits are scaled by a situation factor out of 1024: 1229 against a unit walking back
      // (state 2), 1290 or 1423 during a launch depending on its direction, and 1126 during a lane
      // shift.
      switch (defenderUnit.action) {
      case 2: 
        situationFactor = 1229; break;
      case 5: 
        if ((defenderUnit.launchDirection == 0) || (defenderUnit.launchDirection == 1)) situationFactor = 1290;
        else if (defenderUnit.launchDirection == 2) situationFactor = 1423;
        break;
      case 59: 
      case 60: 
        situationFactor = 1126; break;
      default: 
        // Bonus for catching a defender who began attacking earlier. It does not apply when the
        // attacker is itself being hit this frame (attackerAlsoHit).
        if ((defenderUnit.isAttacking()) && (!attackerAlsoHit) && 
          (defenderUnit.ticks > attacker.ticks)) { situationFactor = 1229;
        }
        break;
      }
      applyDamage = true;
    }
    int repeatFactor = 1024;
    // The factor is split over the hit state's parts: with three parts it is divided by 3.
    if (attacker.repeatPenalty > 0) { repeatFactor = (int)(1048576L / (attacker.repeatPenalty * speedScale));
      if (attacker.stateParts[hitState] > 1) repeatFactor /= attacker.stateParts[hitState];
    }
    // Two fixed-point multiplies, each dividing by 1024. Damage 50 with repeatFactor 1024 and
    // situationFactor 1229 gives 50 * 1229 / 1024 = 60.
    if (applyDamage) { damageDealt = ((int)((long)repeatFactor * (damageDealt << 10) >> 10) >> 10);
      damageDealt = ((int)((long)situationFactor * (damageDealt << 10) >> 10) >> 10);
      // The result is at least 1 and at most the remaining health.
      damageDealt = (1 >= damageDealt ? 1 : damageDealt);
      if (damageDealt > health) damageDealt = health;
      health -= damageDealt;
    }
    boolean breaker = attacker.parts[attacker.partRefs[attacker.stateIndex][0] >> 16].hasFlag(2048);
    if ((health <= 0) && ((attacker.pendingHit) || (breaker)) && (!hasFlag(128))) {
      GameCanvas.advanceAchievement(12);
    }
    // Either unit at 0 health gets flag 4.
    if (attacker.health <= 0) { attacker.setFlag(4);
    }
    if (defenderUnit.health <= 0) defenderUnit.setFlag(4);
    short bonusMove;
    if ((GameCanvas.gameMode == 3) && (attacker.hasFlag(128)) && (attacker.lastMoveId >= 0) && (attacker.lastMoveId < attacker.stateTotal)
      && ((bonusMove = (short)attacker.stateData[attacker.lastMoveId][0]) >= 0) && (attacker.stateData[attacker.lastMoveId][8] == 1)) {
      GameCanvas.showMessage(bonusMove, 0); GameCanvas.dirtyFlags |= 0x10; GameCanvas.dirtyFlags |= 0x200;
    }
    // The defender's pending combo input is dropped.
    defenderUnit.clearCombo();
    if (guardedHit) {
      long l;
      // If this hit comes within 250 ms of the defender entering 9 or 10, the attacker loses
      // guardMeter and recovers for 6 frames, and the defender for 3.
      if (((l = System.currentTimeMillis() - guardStartMillis > 0L ? System.currentTimeMillis() - guardStartMillis : -(System.currentTimeMillis() - guardStartMillis)) < 250L) && (attacker.moveType != 6))
      {
        if (GameCanvas.gameMode == 3) { if (hasFlag(128)) GameCanvas.showMessage(208, 0, 0, 1); else {
            GameCanvas.showText(TextRenderer.getString(208), 1, hitRecord.x, hitRecord.y, 0, 1);
          }
        }
        attacker.setGuardMeter(attacker.guardMeter - meterCostAmount);attacker.recoveryTime = 6;
        recoveryTime = 3;
        actionOut[1] = 23; actionOut[0] = 23;
      } else {
        if (hasFlag(128)) { if (GameCanvas.gameMode == 3) { GameCanvas.showMessage(209, 0); } else {
            GameCanvas.showText(TextRenderer.getString(209), 1, hitRecord.x, hitRecord.y);
          }
        }
        // A normal guard costs the defender meterCost and gives the attacker meterGain; the
        // reaction is guard-hit state 14 from 9 or 14, otherwise 15.
        setGuardMeter(guardMeter - meterCostAmount);attacker.setGuardMeter(attacker.guardMeter + meterGainAmount);
        if ((guardMeter == 0) && (attacker.hasFlag(128))) {
          GameCanvas.advanceAchievement(6);
        }
        actionOut[0] = ((action != 9) && (action != 14) ? 15 : 14);
      } 
    } else {
      recoveryTime = (part.hitStun > 0) && (attacker.repeatPenalty > 1) && ((attacker.moveFlags & 0x2000) != 0) ? 0 : part.hitStun;
      // onGround means grounded: flag 8 when free, otherwise the anchor height minus the frame's y
      // offset.
      boolean onGround = hasFlag(16) ? hasFlag(8) : (anchorY - GameCanvas.getFloorY() >> 10) - anim.frameDy(animIndex, frameIndex) <= 0;
      clearActionFlags();
      // Reaction by hit height: on the ground without flag 1024, a lying unit (19) gets 17, a
      // rising one gets 16, and others get the part's reaction or 11, 12 or 13 by height;
      // otherwise the reaction is 16, and an anchored unit is first moved to its anchor plus frame
      // offset.
      switch (hitHeight) {
      case 32: 
        if (GameCanvas.gameMode == 3) GameCanvas.showText(TextRenderer.getString(155), 1, hitRecord.x, hitRecord.y);
        attacker.setGuardMeter(attacker.guardMeter + meterGainAmount);
        if ((guardMeter == 0) && (attacker.hasFlag(128))) {
          GameCanvas.advanceAchievement(6);
        }
        if ((onGround) && (!heavyHit)) {
          if (action == 19) { actionOut[0] = 17;
          } else if ((onGround) && (velocityY > 0)) { actionOut[0] = 16;clearFlag(8);
          } else
          {
            actionOut[0] = (reactionState == 63 ? 11 : reactionState); }
        }
        else {
          actionOut[0] = 16;
          if (!hasFlag(16)) {
            int sign = hasFlag(1) ? 1 : -1;
            posX = (anchorX + sign * (anim.frameDx(animIndex, frameIndex) << 10));
            posY = (anchorY - (anim.frameDy(animIndex, frameIndex) << 10));clearFlag(8);
          }
        }
        break;
      case 33: 
        if (GameCanvas.gameMode == 3) GameCanvas.showText(TextRenderer.getString(154), 1, hitRecord.x, hitRecord.y);
        attacker.setGuardMeter(attacker.guardMeter + meterGainAmount);
        if ((guardMeter == 0) && (attacker.hasFlag(128))) {
          GameCanvas.advanceAchievement(6);
        }
        if ((onGround) && (!heavyHit)) {
          if (action == 19) { actionOut[0] = 17;
          } else if ((onGround) && (velocityY > 0)) { actionOut[0] = 16;clearFlag(8);
          } else
          {
            actionOut[0] = (reactionState == 63 ? 12 : reactionState); }
        }
        else {
          actionOut[0] = 16;
          if (!hasFlag(16)) {
            int sign = hasFlag(1) ? 1 : -1;
            posX = (anchorX + sign * (anim.frameDx(animIndex, frameIndex) << 10));
            posY = (anchorY - (anim.frameDy(animIndex, frameIndex) << 10));clearFlag(8);
          }
        }
        break;
      case 34: 
        if (GameCanvas.gameMode == 3) GameCanvas.showText(TextRenderer.getString(156), 1, hitRecord.x, hitRecord.y);
        attacker.setGuardMeter(attacker.guardMeter + meterGainAmount);
        if ((guardMeter == 0) && (attacker.hasFlag(128))) {
          GameCanvas.advanceAchievement(6);
        }
        if ((onGround) && (!heavyHit)) {
          // High parts (34) also turn 17 and 18 into 17.
          if ((action != 19) && (action != 18) && (action != 17)) {
            if ((onGround) && (velocityY > 0)) { actionOut[0] = 16;clearFlag(8);
            } else {
              actionOut[0] = (reactionState == 63 ? 13 : reactionState);
            }
          } else { actionOut[0] = 17;
          }
        }
        else {
          actionOut[0] = 16;
          if (!hasFlag(16)) {
            int sign = hasFlag(1) ? 1 : -1;
            posX = (anchorX + sign * (anim.frameDx(animIndex, frameIndex) << 10));
            posY = (anchorY - (anim.frameDy(animIndex, frameIndex) << 10));clearFlag(8);
          }
        }
        break;
      }
    }
    // A one-shot debug flag empties the defender's guardMeter and then clears itself.
    if (((GameCanvas.cheatFlags & 0x1000L) != 0L) && (GameCanvas.cheatsEnabled)) { defenderUnit.setGuardMeter(0);
      defenderUnit.retreating = true;
      defenderUnit.cooldown = 0; GameCanvas.cheatFlags &= ~0x1000L;
    }
  }
  
  /**
   * Counters a stalled player's hit: no damage is dealt, the attacker pays the part's meterCost
   * (less against a stat(3) 5 defender) and waits 30 frames, this unit waits 5, and both slots of
   * actionOut become 23.
   */
  private void applyCounter(HitRecord hitRecord)
  {
    repeatPenalty = 0;
    BattleUnit attacker = GameCanvas.actors[hitRecord.attacker];BattleUnit defenderUnit = GameCanvas.actors[hitRecord.defender];
    int partSlot = attacker.countBoxFrames(16);
    int hitPart = attacker.partRefs[hitRecord.state][partSlot] >> 16;
    int meterCostAmount = attacker.parts[hitPart].meterCost;
    attacker.stalled = false;attacker.spamCount = 0;
    defenderUnit.stalled = false;defenderUnit.spamCount = 0;
    if (stat(3) == 5) {
      meterCostAmount -= GameCanvas.combatTuning[2] * meterCostAmount / 100;
    }
    if (GameCanvas.gameMode == 3) { GameCanvas.showText(TextRenderer.getString(208), 1, hitRecord.x, hitRecord.y, 0, 1);
    }
    attacker.setGuardMeter(attacker.guardMeter - meterCostAmount);
    actionOut[1] = 23; actionOut[0] = 23;
    attacker.recoveryTime = 30; defenderUnit.recoveryTime = 5;
    clearActionFlags();
  }
  
  /**
   * Starts sliding toward the other unit's lane unless already there or already heading there;
   * levelStep begins at the current lane's offset.
   */
  private void followLevel(BattleUnit other) {
    if (other.level == level) return;
    if ((targetLevel != level) && 
      (targetLevel == other.level)) { return;
    }
    targetLevel = other.level;
    levelStep = levelOffset(level);
  }
  
  private void initAi() {
    comboSequence = new int[13];
    aiProfile = GameCanvas.cpuDifficulty;
  }
  
  /**
   * Returns the first packed entry of the first one-input move whose input equals input,
   * preferring the current stance over standing; 0, a plain state 0 entry, when none matches.
   */
  private int moveForInput(int input)
  {
    for (int i = 0; i < stateTotal; ) {
      if (stateData[i][10] == 1)
      {
        if (((stance() & stateData[i][2]) != 0) && 
          (input == stateData[i][12])) {
          int pos = 12 + stateData[i][10];
          return stateData[i][pos];
        } }
      i++;
    }
    
    for (int i = 0; i < stateTotal; )
    {
      if (stateData[i][10] == 1)
      {
        if (((0x1 & stateData[i][2]) != 0) && 
          (input == stateData[i][12])) {
          int pos = 12 + stateData[i][10];
          return stateData[i][pos];
        } }
      i++;
    }
    
    return 0;
  }
  
  /**
   * True when this unit may start the finisher: standing on the floor, not airborne, the opponent
   * not in a throw, and both at y 0 or above. In game mode 3 the computer also needs script code
   * 67 in the opponent's current row.
   */
  private boolean canFinish()
  {
    boolean canClose = (hasFlag(128)) || (GameCanvas.gameMode != 3) || (GameCanvas.practiceMoves[1][GameCanvas.opponentMoveRow][0] == 67);
    if (canClose)
    {
      boolean standingOnFloor = hasFlag(8);
      
      if ((standingOnFloor) && (!hasFlag(256)) && (!opponent().hasFlag(4096)) && (posY >= 0) && (opponent().posY >= 0)) { return true;
      }
    }
    return false;
  }
  

  /**
   * Computer only, during round phase 4. Game mode 3 follows a script instead of planning;
   * otherwise each ready frame plans defenses against the opponent's next active box, plans
   * attacks faster than it, and lets chooseAction pick one.
   */
  private void updateAi()
  {
    if ((hasFlag(128)) || (!isActive()) || (GameCanvas.roundPhase != 4)) { return;
    }
    
    // A beaten opponent ends all plans.
    if (!opponent().isActive())
    {
      clearQueue(); return;
    }
    if (opponent().retreating) {
      // Right after the opponent starts retreating, GameCanvas.aiChances[aiProfile][10] is the chance to go for
      // the finisher.
      if ((opponent().cooldown < 1 + aiProfile) && ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 < GameCanvas.aiChances[aiProfile][10]) && (canFinish()))
      {
        setState(58); return;
      }
    }
    if (GameCanvas.gameMode == 3)
    {
      if (comboSequence == null) { initAi();
      }
      if (GameCanvas.practiceMoves[1][GameCanvas.opponentMoveRow][0] != 67)
      {
        if ((isActive()) && (!GameCanvas.finisherActive)) {
          // The script plays its move once state 0 has lasted a second or the script row changed.
          if (action == 0) {
            if (lastState != action) idleStartMillis = System.currentTimeMillis();
            if ((System.currentTimeMillis() - idleStartMillis > 1000L) || (GameCanvas.opponentMoveRow != lastScriptStep)) {
              int scriptMove; if ((scriptMove = GameCanvas.practiceMoves[1][GameCanvas.opponentMoveRow][3]) >= 0) {
                subMode = 0;
                performMove(scriptMove);
              }
              lastScriptStep = GameCanvas.opponentMoveRow;
            }
          }
          lastState = action;
        }
        
        return;
      }
    }
    
    // Clears last frame's plans; planDefense fills defenseChoices and planAttack fills attackChoices.
    defenseChoiceCount = (attackChoiceCount = 0);
    if (canAct()) { if (hasFlag(65536)) {
        BattleUnit other = opponent();int threatTime = -1;
        if ((other.stalled)) threatTime = -1; else {
          int activeIn;
          if (((activeIn = other.timeToActive()) >= 0) && 
            (other.hasFlag(65536)))
          {
            planDefense(activeIn);
          }
          // threatTime carries the opponent's time to its active box (-1 when none); planAttack keeps
          // only moves faster than that.
          threatTime = activeIn;
        }
        planAttack(threatTime);chooseAction();
      }
    }
  }
  
  /**
   * Queues a move the way the player would: for each input but the last, the one-input move for
   * that input tagged with selMove, then queueMove handles the move itself.
   */
  private void performMove(int selMove)
  {
    if (selMove != 63) {
      int len = stateData[selMove][10];
      for (int i = 12; i < 12 + len - 1; i++) {
        enqueue(moveForInput(stateData[selMove][i]) | selMove << 26 & 0xFC000000);
      }
    }
    if ((selMove != 63) && (subMode == 2)) { lastMoveId = selMove;
    }
    queueMove(selMove);
  }
  
  /**
   * True when a new plan may start: never in states 26 or 27 or during a throw animation; by
   * upcoming state, 0, 1, 2, 19 and 25 allow it, 7, 11-13, 16, 17, 23, 24, 26, 27, the thrown
   * states and 58 forbid it, and any other waits for the animation.
   */
  private boolean canAct()
  {
    int upcoming = nextState();
    if ((hasFlag(4096)) && (!animDone)) return false;
    switch (action) {
    case 26: 
    case 27: 
      return false;
    }
    switch (upcoming) {
    case 0: case 1: case 2: case 19: 
    case 25: 
      return true;
    case 7: case 11: case 12: case 13: case 16: case 17: case 23: case 24: 
    case 26: case 27: case 42: case 45: case 48: case 51: case 54: case 58: 
      return false;
    default: 
      return animDone;
    }
  }
  

  /**
   * Fills defenseChoices against the opponent's attack part using four rolls against aiChances. A
   * part on another lane is no threat unless it has flag 16, and a guard is taken when its box
   * appears sooner than threatTime, or on a tie with the tie roll.
   */
  private void planDefense(int threatTime)
  {
    BattleUnit other = opponent();
    int otherState = other.stateIndex;
    AttackPart part = other.parts[other.partRefs[otherState][0] >> 16];
    
    boolean guardTieRoll = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 <= GameCanvas.aiChances[aiProfile][4];
    
    boolean guardSoonerRoll = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 <= GameCanvas.aiChances[aiProfile][6];
    boolean sidestepRoll = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 <= GameCanvas.aiChances[aiProfile][7];
    boolean jumpOverRoll = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 <= GameCanvas.aiChances[aiProfile][11];
    


    if ((other.level != level) && (!part.hasFlag(16))) {
      threatTime = -1;
    } else {
      // Flag 8 parts are answered with a jump over (flag 1024, in range, standing) or a state 10
      // guard.
      if (part.hasFlag(8)) {
        boolean inRange = distanceToOpponent() <= other.stateRange[other.action];
        if ((jumpOverRoll) && (inRange) && (part.hasFlag(1024)) && ((stance() & 0x1) != 0)) {
          // The launch vector is divided by scale, and stepY drops by 6144 each step until the arc
          // reaches the floor; landing on a flagged zone turns the jump backward instead of
          // straight up.
          int dx = -moveTable[2][0] * (hasFlag(1) ? 1 : -1);
          int dy = moveTable[2][1];
          int stepX = (int)(((long)dx << 10) / scale);
          int stepY = (int)(((long)dy << 10) / scale);
          // simulate the jump arc to find where it lands
          int landX = posX;
          for (int landY = posY; landY + stepY > GameCanvas.getFloorY(); landY += stepY, stepY -= 6144) { landX += stepX; }
          stop();boolean landsInZone = false;
          for (int i = 0; i < GameCanvas.zoneCount; i++) {
            if (((GameCanvas.zoneFlags[i] & 0x8) != 0) && (GameCanvas.zoneRects[i].left < landX) && (landX < GameCanvas.zoneRects[i].right)) landsInZone = true;
          }
          // The jump starts at once, and flag 131072 makes chooseAction pick an air special once
          // the unit is in air state 6 with its animation done.
          jumpDirection = ((byte)(landsInZone ? 2 : 0));setState(5);setFlag(131072);
        }
        else { int guardLowTime;
          if ((((guardLowTime = framesUntilBox(10, 34)) < threatTime) && (guardSoonerRoll)) || ((guardLowTime == threatTime) && (guardTieRoll)))
            defenseChoices[defenseChoiceCount++] = 5242880;
        }
      }
      int guardMidTime;
      if ((part.hasFlag(4)) && ((((guardMidTime = framesUntilBox(9, 33)) < threatTime) && (guardSoonerRoll)) || ((guardMidTime == threatTime) && (guardTieRoll))))
      {
        defenseChoices[defenseChoiceCount++] = 4718592;
      }
      int guardHighTime;
      if ((part.hasFlag(2)) && ((((guardHighTime = framesUntilBox(9, 32)) < threatTime) && (guardSoonerRoll)) || ((guardHighTime == threatTime) && (guardTieRoll))))
      {
        defenseChoices[defenseChoiceCount++] = 4718592;
      }
    }
    // Parts with flag 64 or 512 on the same lane may be sidestepped: lane 0 moves up (60), lane 2
    // down (59), and lane 1 picks either at random.
    if ((part.hasFlag(576)) && (other.level == level) && (sidestepRoll))
    {
      int entry;
      if (level != 1) {
        entry = level < 1 ? 31457280 : 30932992;
      } else {
        entry = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 < 1 ? 31457280 : 30932992;
      }
      defenseChoices[defenseChoiceCount++] = entry;
    }
    // -1 records a threat with no defense picked; chooseAction uses defenseChoices only when defenseChoiceCount is
    // positive.
    if ((defenseChoiceCount == 0) && (threatTime >= 0)) { defenseChoiceCount = -1;
    }
  }
  
  /**
   * Fills attackChoices with moves allowed in the current stance whose final target state reaches
   * the opponent and starts sooner than limit, or at any speed when limit is negative. Two lanes
   * apart gives nothing; one lane apart, only parts with flag 16 count and the needed reach
   * shrinks by half the opponent's body width.
   */
  private void planAttack(int limit)
  {
    int otherLevel = opponent().level;
    boolean crossLevel = false;int halfBodyWidth = 0;
    int levelGap = otherLevel - level > 0 ? otherLevel - level : -(otherLevel - level);
    switch (levelGap) {
    case 0:  break;
    case 1:  crossLevel = true; halfBodyWidth = opponent().bodyWidth >> 1 << 10;break;
    default:  return;
    }
    
    // Rolls widen the move class mask from 5 to 7 and the part flag mask from 7678 to 8190, adding
    // bit 2 and bit 512 respectively.
    int classMask = 5;
    if ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 < GameCanvas.aiChances[aiProfile][1]) { classMask = 7;
    }
    int partFlagMask = 7678;
    if ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 < GameCanvas.aiChances[aiProfile][2]) partFlagMask = 8190;
    
    int situation = stance();
    int reachNeeded = distanceToOpponent() - halfBodyWidth;
    for (int i = 0; i < stateTotal; ) {
      if (((stateData[i][1] & classMask) != 0) && ((stateData[i][2] & situation) != 0))
      {
        int pos = 12 + stateData[i][10];
        int moveEntries = stateData[i][11];
        for (int j = pos; j < pos + moveEntries; ) { int refState = stateData[i][j] & 0x7F;
          byte partTotal = stateParts[refState];
          int partFlags = parts[partRefs[refState][0] >> 16].flags;
          if ((crossLevel) && ((partFlags & 0x10) == 0)) {
            break;
          }
          for (int k = 1; k < partTotal; ) {
            partFlags |= parts[partRefs[refState][k] >> 16].flags;
            k++;
          }
          if ((partFlags & partFlagMask) != 0) {
            int vidx = 11 + stateData[i][10] + stateData[i][11];
            int finalEntry = stateData[i][vidx];
            int targetState = (finalEntry & 0x3F80000) >> 19;
            int startup = stateStartup[targetState] & 0xFFFFFF;
            if ((reachNeeded <= stateRange[targetState]) && (
              (limit < 0) || (startup < limit))) {
              // Only the low byte, the move index, is read back by chooseAction; the break keeps
              // one choice per move.
              attackChoices[(attackChoiceCount++)] = (
                stateData[i][1] << 24 | (limit & 0xFF) << 16 | (startup & 0xFF) << 8 | i);break;
            }
          }
          j++;
        }
      }
      i++;
    }
  }
  
  /**
   * Picks one action per ready frame, in order: the air special after an AI jump, the guard and
   * lying states' own rules, a predictive wait, a defense choice, an attack choice, and last
   * walking forward or changing lane from state 0.
   */
  private void chooseAction()
  {
    BattleUnit other = opponent();
    // avoid is 1 when the opponent is attacking and ready.
    int avoid = (other.isAttacking()) && (other.hasFlag(65536)) ? 1 : 0;
    int roll = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100;
    boolean predict = (avoid != 0) ? roll < GameCanvas.aiChances[aiProfile][5] : roll < GameCanvas.aiChances[aiProfile][0];
    int melee = 1;
    
    if (other.stalled) melee = (avoid = 0);
    // melee starts at 1 and only this roll or a stalled opponent sets it to 0, which allows attack
    // choices.
    if ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 < GameCanvas.aiChances[aiProfile][3]) melee = 0;
    int guard = 0;
    
    if ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 < GameCanvas.aiChances[aiProfile][8]) guard = 1;
    if ((action == 6) && (animDone) && (hasFlag(131072))) {
      clearCombo();clearFlag(131072);
      // Collects air specials (stance 4, class 5 or 6) into the combo queue; the increment turns
      // pendingMove into a count, and one of them is queued at random.
      for (int l = stateTotal - 1; l >= 0; ) {
        if (((stateData[l][2] & 0x4) != 0) && ((stateData[l][1] == 5) || (stateData[l][1] == 6)))
        {
          pushCombo(l);
        }
        l--; }
      if (++pendingMove != 0) {
        int airPick = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % pendingMove;
        queueMove(comboSequence[airPick]);return;
      }
    }
    switch (action) {
    case 10: 
    case 9: 
      // Under threat a guarding unit keeps its plans and may attack only if the guard roll failed;
      // with no threat it drops back to standing.
      if (avoid != 0) {
        melee = guard == 0 ? 1 : 0; defenseChoiceCount = 0;
      } else { setState(0);return;
      }
      break;
    case 20: 
      setState(10);return;
    case 19: 
    {
      int distToOpponent = distanceToOpponent();

      int reach = avoid != 0 ? other.stateRange[other.action] : other.expectedDist;
      int riseRoll = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100;
      boolean pushesHarder = other.parts[other.partRefs[other.stateIndex][0] >> 16].hasFlag(256);
      if (((pushesHarder) && (other.repeatPenalty < 2) && (riseRoll > GameCanvas.aiChances[aiProfile][9])) || 
        (distToOpponent > reach)) {
        setState(20);return; }
      // Under threat, a lane change is chosen only if its startup plus rise animation finishes
      // before the threat's startup; otherwise the unit rolls back with 22.
      int shiftTime = (stateStartup[37] & 0xFFFFFF) + anim.animLength(21);
      int threatStartup = other.stateStartup[other.action] & 0xFFFFFF;
      if ((avoid == 0) || (shiftTime < threatStartup)) {
        setState(other.level > level ? 60 : 59);
        int lake = -1;
        // Queues the last move usable during a lane change (stance 32) whose [3] is 1.
        for (int wa = stateTotal - 1; wa >= 0; ) {
          if (((stateData[wa][2] & 0x20) != 0) && (stateData[wa][3] == 1)) { lake = wa;break; }wa--;
        }
        if (lake != -1) queueMove(lake); return;
      }
      setState(22);return;
    }
    }
    
    // A recovering or stalled opponent is never waited on.
    if ((other.action == 23) || (other.stalled)) predict = false;
    // The prediction queues a plain state 0 entry with no move id.
    if (predict) { enqueue(-67108864);return;
    }
    int pickIndex;
    if (defenseChoiceCount > 0) { pickIndex = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % defenseChoiceCount;
      // Defense entries are tagged with move id 63.
      enqueue(defenseChoices[pickIndex] | 0xFC000000);return;
    }
    // Attacks from attackChoices are used only when melee is 0.
    if ((attackChoiceCount > 0) && (melee == 0)) { pickIndex = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % attackChoiceCount;
      int moveIndex = attackChoices[pickIndex] & 0xFF;
      lastMoveId = moveIndex;
      performMove(moveIndex);return;
    }
    if (avoid != 0) return;
    switch (action) {
    case 0: 
      int distToOpponent = distanceToOpponent();
      // Farther than its average reach, the unit walks forward; two lanes apart, it shifts lane
      // toward the opponent.
      if (expectedDist < distToOpponent) { setState(1);return;
      }
      
      int rivalLevel = other.level;
      if ((avoid == 0) && ((rivalLevel - level > 0 ? rivalLevel - level : -(rivalLevel - level)) > 1)) {
        setState(rivalLevel > level ? 60 : 59);
      }
      break;
    }
  }
}
