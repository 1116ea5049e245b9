/*
 * Holds the game's global state in static fields and resets it between screens. Settings come from
 * a stored record: matchesEntry loads it into recordData and checks its header, then loadSettings2
 * reads the fields in a fixed order, or falls back to resetSettings and saveProgress when the
 * header does not match. setDifficulty copies one of three tuning presets, chosen by difficulty2,
 * into shared timers and ranges. Per-level entities live in parallel arrays that allocEnemies and
 * allocBullets create and the clear methods drop; resetForState runs those clears together and
 * then re-registers sprites.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
  public static int stateValue;

  public static boolean dashHeld;

  public static boolean ready;

  public static boolean charged;

  public static boolean toggleG;

  public static boolean toggleI;

  public static boolean toggleK;

  public static boolean toggleM;

  public static boolean toggleN;

  public static boolean toggleO;

  public static boolean toggleP;

  public static int screenHeight = 208;

  /**
   * Six language file names, one per entry, held as plain strings for the loader to pick from.
   */
  public String[] languageFiles =
      new String[] {"EN.utf", "FR.utf", "IT.utf", "DE.utf", "ES.utf", "PO.utf"};

  public Image logoImage = null;

  /**
   * Source of the ids handed to enemy slots; it starts at 10 and resetForState sets it back to 10,
   * so numbering restarts with every full teardown.
   */
  public int idCounter = 10;

  public static boolean gameStarted;

  public static int levelIndex;

  public static int menuSelection;

  public static int dangerRangeB;

  public static int dangerRangeA;

  public static int bossTimer;

  public static int dangerRangeC;

  public static int animFrame;

  public static int hitCount;

  public static int cameraX;

  public static int cameraY;

  public static int bonusTimer;

  public static int cameraX2;

  public static int comboCount;

  public static int cameraY2;

  public static int pendingAction;

  public static Image backgroundImage = null;

  /**
   * One short per stage, 14 in all, filled from the stored record by loadSettings2 and zeroed by
   * resetSettings.
   */
  public static short[] stageRecords = new short[14];

  public static int currentStage = 1;

  public static int difficultyLevel = 1;

  public static int highestUnlocked = 1;

  public static byte[] tileData;

  public static Sprite[] menuSprites;

  public static Sprite[] debrisSprites;

  public static Sprite[] blockSprites;

  public static Sprite[] effectSprites2;

  public static Sprite[] bossSprites;

  public static Sprite[] enemySprites3;

  public static Sprite[] bonusSprites;

  public static Sprite[] bossEffectSprites;

  public static Sprite[] bossFrames;

  public static Sprite[] bossFramesExtra;

  public static Sprite[] enemyFrames;

  public static boolean hasBossGfx;

  public static boolean hasEnemyGfx;

  public static boolean hasPickupGfx;

  public static boolean hasHazardGfx;

  public static boolean effectsLoaded;

  public static boolean active;

  public static int baseTimer;

  public static int patrolTime;

  public static int attackDelay;

  public static int bossPhase;

  public static int aiIndex;

  public static int bossX;

  public static int bossY;

  public static boolean bossActive;

  public static boolean bossDefeated;

  public static int difficulty;

  public static int bossStage;

  public static boolean bossEntered;

  public static boolean blockVisible;

  public static int blockCol;

  public static int blockRow;

  public static int blockLayer;

  public static int bossTimerD;

  public static int bossTimerE;

  public static int blockFrame;

  public static boolean blinkActive;

  public static int aiPatternCount;

  public static short[] aiPatternX;

  public static short[] aiPatternY;

  public static int animState;

  public static boolean cameraLocked;

  public static int energy;

  public static int targetX;

  public static int targetY;

  public static int animId;

  public static int playerVx;

  public static int playerVy;

  public static int pendingFacing;

  public static boolean attacking3;

  public static boolean dashing;

  public static boolean climbing;

  public static boolean facingRight;

  public static int flags;

  public static int blinkTimer;

  public static int blinkStart;

  public static Sprite[] activeSheet;

  public static int focusIndex;

  public static int bestTimeA;

  public static int bestTimeB;

  public static int activeIndex;

  public static int exitIndex;

  public static boolean canGrab;

  public static boolean attacking2;

  public static int fallTimer;

  public static int lastAction;

  public static boolean canMove;

  public static boolean inputLocked;

  public static boolean busy;

  public static boolean facingNow;

  public static int aimX;

  public static int aimY;

  public static int checkpointX;

  public static int checkpointY;

  public static int anchorX;

  public static int anchorY;

  public static int enemyCount2;

  public static int countDg;

  public static short[] enemyTypes;

  public static boolean[] enemyAlive;

  public static short[] enemyIds;

  public static short[] enemyHealth;

  public static boolean[] cellActivated;

  public static byte[] cellType;

  public static byte[] enemyStates;

  public static byte[] dropType;

  public static byte[] cellKind;

  public static byte[] cellSprite;

  public static byte[] enemyAnimTimer;

  public static byte[] enemyFrame;

  public static short[] aimX2;

  public static short[] aimY2;

  public static short[] enemyX;

  public static short[] posY;

  public static short[] boundsX;

  public static short[] boundsY;

  public static short[] enemyTargetX;

  public static short[] enemyTargetY;

  public static short[] enemyTimers;

  public static short[] enemyState;

  public static int enemyCount;

  public static int bulletTotal;

  public static byte[] bulletKinds;

  public static short[] bulletXs;

  public static short[] bulletYs;

  public static byte[] bulletDirs;

  public static short[] bulletVxs;

  public static short[] bulletVys;

  public static short[] bulletLives;

  public static short[] bulletAges;

  public static boolean[] bulletHits;

  public static int itemGroupSerial;

  public static int itemGroupCursor;

  public static byte[] itemGroupKinds;

  public static short[] extraKinds;

  public static short[] itemGroupX;

  public static short[] itemFlags;

  public static int debrisCount;

  public static short[] debrisKind;

  public static short[] debrisX;

  public static short[] debrisY;

  public static short[] eventB;

  public static short[] enemyX3;

  public static short[] enemyY;

  public static int effectCount;

  public static byte[] effectKinds;

  public static int[] effectX;

  public static int[] effectY;

  public static int[] hitboxXs;

  public static int[] hitboxYs;

  public static int[] hitboxDataA;

  public static int[] hitboxDataB;

  public static int[] hitboxWidths;

  public static int[] hitboxHeights;

  public static boolean[] hitboxOneShot;

  public static boolean cheatEnabled;

  public static boolean canAttack;

  public static boolean fightMode;

  public static boolean hardMode;

  public static boolean soundOn2 = true;

  public static boolean introShown = false;

  public static boolean creditsShown = false;

  /**
   * Seven entries are cleared by resetSettings, but loadSettings2 fills only the first four from
   * the record.
   */
  public static boolean[] unlockedFlags = new boolean[7];

  public static boolean continueAllowed;

  public static boolean doorReady;

  public static int enemyKillCount;

  public static int enemyKillScore;

  public static int comboCount3;

  public static int comboScore;

  public static int statsShots;

  public static int statsHits;

  public static int killCount;

  public static int livesB;

  public static int ammoCount;

  public static int ammoScore;

  public static int bonusA;

  public static int bonusB;

  public static int levelBaseScore;

  public static int totalScore;

  public static boolean hasChoice;

  public static boolean pendingExit;

  public static boolean hintShown;

  public static int saveSlot;

  /**
   * Shared buffer for the last section loaded by hasEntry or matchesEntry; each call replaces it,
   * so it holds only the most recent load.
   */
  public static byte[] recordData;

  /**
   * Compared with the second byte of a stored record; a record whose key differs is treated as
   * absent and replaced with defaults.
   */
  public static int recordKey = 42;

  /**
   * Selects the setDifficulty preset; only 15, 16 and 17 change anything, and resetOptions
   * restores 15.
   */
  public static int difficulty2 = 15;

  public static short[] levelData;

  public static int recordIndex;

  public boolean hasFocusRegion = false;

  public static int[] slotCounts;

  public static int[] slotTimers;

  public static int timeLimit;

  /**
   * Loads saved settings from section 1 only when that section exists and carries the marker and
   * recordKey; otherwise it restores defaults and writes them back at once, so the next start
   * finds a valid record.
   */
  public final void loadSettings2() {
    saveSlot = 0;
    if (!matchesEntry(1, recordKey)) {
      resetSettings();
      saveProgress();
      return;
    }
    // The first two values are read and discarded; the fields then follow in a fixed order, so
    // moving any of these reads shifts every later value into the wrong field.
    readValue(0);
    readValue(0);
    hardMode = readValue(0) == 1;
    this.difficultyLevel = (byte) readValue(0);
    this.highestUnlocked = (byte) readValue(0);
    fightMode = readValue(0) == 1;
    // The current stage restarts at the stored difficultyLevel value, not at a separately saved
    // stage.
    this.currentStage = GameScreen.difficultyLevel;
    hasChoice = readValue(0) == 1;
    pendingExit = readValue(0) == 1;
    hintShown = readValue(0) == 1;
    // Only flags 0 to 3 are stored. hasFocusRegion turns true if any of them is set and is never
    // cleared here, so a true value from earlier survives a reload.
    for (int i = 1; i <= 4; i++) {
      unlockedFlags[(i - 1)] = readValue(0) == 1;
      if (unlockedFlags[(i - 1)]) {
        this.hasFocusRegion = true;
      }
    }
    // The 14 stage records use readValue(1) rather than readValue(0) and are narrowed to short, so
    // any value outside the short range wraps.
    for (int i = 1; i <= 14; i++) {
      stageRecords[i - 1] = (short) readValue(1);
    }
  }

  /**
   * Resets the option toggles, turns sound back on and selects difficulty preset 15; it does not
   * touch progress data.
   */
  public final void resetOptions() {
    creditsShown = false;
    introShown = false;
    setOption(false);
    soundOn2 = true;
    difficulty2 = 15;
  }

  /**
   * Default progress: first stage unlocked, the three flags hasChoice, pendingExit and hintShown
   * set to true, all seven unlock flags cleared and every stage record zeroed. loadSettings2 calls
   * it before saveProgress when no valid record exists.
   */
  public static final void resetSettings() {
    highestUnlocked = 1;
    difficultyLevel = 1;
    currentStage = 1;
    hasChoice = true;
    pendingExit = true;
    hintShown = true;
    for (int i = 6; i >= 0; i--) {
      unlockedFlags[i] = false;
    }
    fightMode = false;
    for (int i = 1; i <= 14; i++) {
      stageRecords[i - 1] = 0;
    }
  }

  /**
   * Reports whether section id loaded as non-null, leaving the loaded data in recordData as a side
   * effect.
   */
  public final boolean hasEntry(int id) {
    recordData = null;
    recordData = loadSection(id);
    if (recordData != null) {
      return true;
    }
    return false;
  }

  /**
   * True only when the section loads with at least two bytes and both header bytes match; the
   * length check comes first, so a one-byte or empty section returns false instead of indexing
   * past its end.
   */
  public final boolean matchesEntry(int id, int value) {
    recordData = null;
    recordData = loadSection(id);
    // a valid record starts with the marker byte 3 followed by the expected key
    if ((recordData != null) && (recordData.length >= 2) && (recordData[0] == 3) && (recordData[1] == value)) {
      return true;
    }
    return false;
  }

  /**
   * Copies one of three fixed presets into the shared tuning fields. Moving from 15 to 17,
   * baseTimer falls 3000 to 2200 to 1200 and timeLimit falls 240000 to 180000 to 120000, while
   * patrolTime rises 10000 to 14000 to 18000. Any other difficulty2 value falls through to default
   * and leaves every field as it was.
   */
  public static final void setDifficulty() {
    switch (difficulty2) {
      case 15:
        comboCount = 2;
        cameraY2 = 2;
        baseTimer = 3000;
        patrolTime = 10000;
        dangerRangeA = 120;
        bossTimer = 80;
        dangerRangeC = 140;
        dangerRangeB = 100;
        menuSelection = 60;
        levelIndex = 135;
        animFrame = 100;
        hitCount = 150;
        attackDelay = 1000;
        difficulty = 1;
        bossPhase = 0;
        cameraY = 100;
        bonusTimer = 100;
        cameraX = 40;
        cameraX2 = 3000;
        timeLimit = 240000;
        break;
      case 16:
        comboCount = 3;
        cameraY2 = 1;
        baseTimer = 2200;
        patrolTime = 14000;
        dangerRangeA = 160;
        bossTimer = 100;
        dangerRangeC = 190;
        dangerRangeB = 150;
        menuSelection = 110;
        levelIndex = 110;
        animFrame = 120;
        hitCount = 170;
        attackDelay = 900;
        difficulty = 2;
        bossPhase = 1;
        cameraY = 110;
        bonusTimer = 120;
        cameraX = 60;
        cameraX2 = 2200;
        timeLimit = 180000;
        break;
      case 17:
        comboCount = 3;
        cameraY2 = 0;
        baseTimer = 1200;
        patrolTime = 18000;
        dangerRangeA = 200;
        bossTimer = 120;
        dangerRangeC = 240;
        dangerRangeB = 200;
        menuSelection = 160;
        levelIndex = 85;
        animFrame = 140;
        hitCount = 190;
        attackDelay = 800;
        difficulty = 3;
        bossPhase = 2;
        cameraY = 140;
        bonusTimer = 140;
        cameraX = 80;
        cameraX2 = 1400;
        timeLimit = 120000;
        break;
      default:
        break;
    }
  }

  /**
   * Returns the player and camera state to the start of a level: energy goes to 1024, motion and
   * aim go to zero, the player faces right, and the index and timing trackers go to -1 rather than
   * 0.
   */
  public final void resetLevelState() {
    animState = 0;
    energy = 1024;
    cameraLocked = false;
    pendingAction = 0;
    setPlayerX(0);
    setPlayerY(0);
    playerVx = 0;
    playerVy = 0;
    targetX = 0;
    targetY = 0;
    animId = 0;
    busy = false;
    facingNow = false;
    canMove = false;
    aimX = 0;
    aimY = 0;
    checkpointX = 0;
    checkpointY = 0;
    anchorX = 0;
    anchorY = 0;
    attacking3 = false;
    dashing = false;
    climbing = false;
    facingRight = true;
    flags = 0;
    // These trackers use -1 and the fields above use 0, so code that checks for -1 sees them as
    // unset after a reset.
    pendingFacing = -1;
    blinkTimer = 0;
    blinkStart = -1;
    activeSheet = null;
    focusIndex = -1;
    exitIndex = -1;
    activeIndex = -1;
    bestTimeA = -1;
    bestTimeB = -1;
    canGrab = false;
    attacking2 = false;
    fallTimer = 0;
    lastAction = -1;
    cheatEnabled = false;
    canAttack = false;
    inputLocked = false;
  }

  /**
   * Zeroes the first five entries of both tables; both arrays must already hold at least five
   * elements, or this throws.
   */
  public static final void clearSlotTables() {
    for (int i = 0; i < 5; i++) {
      slotCounts[i] = 0;
      slotTimers[i] = 0;
    }
  }

  /**
   * Builds one parallel array per enemy attribute, all of length count and indexed by enemy slot.
   * For count 0 or less, only enemyCount2 changes and the previous arrays remain.
   */
  public final void allocEnemies(int count) {
    enemyCount2 = count;
    if (enemyCount2 > 0) {
      enemyIds = new short[enemyCount2];
      // Ids come from the running counter. With idCounter at 10, count 3 yields ids 10, 11 and 12
      // and leaves the counter at 13.
      for (int i = 0; i < enemyCount2; i++) {
        enemyIds[i] = (short) this.idCounter++;
      }
      enemyTypes = new short[enemyCount2];
      enemyHealth = new short[enemyCount2];
      cellType = new byte[enemyCount2];
      cellActivated = new boolean[enemyCount2];
      cellSprite = new byte[enemyCount2];
      enemyAnimTimer = new byte[enemyCount2];
      enemyFrame = new byte[enemyCount2];
      dropType = new byte[enemyCount2];
      enemyStates = new byte[enemyCount2];
      enemyAlive = new boolean[enemyCount2];
      cellKind = new byte[enemyCount2];
      aimX2 = new short[enemyCount2];
      aimY2 = new short[enemyCount2];
      enemyX = new short[enemyCount2];
      posY = new short[enemyCount2];
      boundsX = new short[enemyCount2];
      boundsY = new short[enemyCount2];
      enemyTargetX = new short[enemyCount2];
      enemyTargetY = new short[enemyCount2];
      enemyTimers = new short[enemyCount2];
      enemyState = new short[enemyCount2];
    }
  }

  /**
   * Builds the parallel bullet arrays, all of length total; a negative total throws
   * NegativeArraySizeException before any later array is created.
   */
  public final void allocBullets(int total) {
    bulletTotal = total;
    bulletVxs = new short[bulletTotal];
    bulletVys = new short[bulletTotal];
    bulletLives = new short[bulletTotal];
    bulletAges = new short[bulletTotal];
    bulletKinds = new byte[bulletTotal];
    bulletDirs = new byte[bulletTotal];
    bulletXs = new short[bulletTotal];
    bulletYs = new short[bulletTotal];
    bulletHits = new boolean[bulletTotal];
    // Draws enemyCount2 fresh ids from the counter into enemyIds, so enemyIds must already exist
    // whenever enemyCount2 is positive, which means allocEnemies has to run first.
    for (int i = 0; i < enemyCount2; i++) {
      enemyIds[i] = (short) this.idCounter++;
    }
  }

  /**
   * Registers the base sprite set and marks the game as started. Sprites 1024 and 1026 are added
   * before the five registerEntry calls that refer to 1024, and 1025 is added after them.
   */
  public final void initSprites() {
    addSprite(1024);
    addSprite(1026);
    gameStarted = true;
    registerEntry(2, 1024, 2);
    registerEntry(3, 1024, 3);
    registerEntry(4, 1024, 4);
    registerEntry(0, 1024, 1);
    registerEntry(1, 1024, 0);
    addSprite(1025);
  }

  /**
   * Zeroes all per-level score and statistics counters.
   */
  public static final void clearScores() {
    levelBaseScore = 0;
    enemyKillCount = 0;
    enemyKillScore = 0;
    comboCount3 = 0;
    comboScore = 0;
    statsShots = 0;
    statsHits = 0;
    killCount = 0;
    livesB = 0;
    ammoCount = 0;
    ammoScore = 0;
    bonusA = 0;
    bonusB = 0;
    levelBaseScore = 0;
    totalScore = 0;
  }

  /**
   * Drops the enemy tables and AI patterns and sets the enemy counts to zero. Boss state is reset
   * only when active is set, and active is cleared in the same block, so a second call skips that
   * part.
   */
  public static final void clearWorld() {
    hasBossGfx = false;
    hasEnemyGfx = false;
    enemyCount2 = 0;
    countDg = 0;
    enemyIds = null;
    enemyTypes = null;
    enemyHealth = null;
    cellType = null;
    cellActivated = null;
    cellSprite = null;
    enemyAnimTimer = null;
    enemyFrame = null;
    dropType = null;
    enemyStates = null;
    enemyAlive = null;
    cellKind = null;
    aimX2 = null;
    aimY2 = null;
    enemyX = null;
    posY = null;
    boundsX = null;
    boundsY = null;
    enemyTargetX = null;
    enemyTargetY = null;
    enemyTimers = null;
    enemyState = null;
    aiPatternCount = 0;
    aiPatternX = null;
    aiPatternY = null;
    if (active) {
      effectSprites2 = null;
      bonusSprites = null;
      bossEffectSprites = null;
      active = false;
      aiIndex = -1;
      bossStage = 0;
      bossEntered = false;
      blockVisible = false;
      blockCol = 0;
      blockRow = 0;
      blockLayer = 0;
      bossTimerD = 0;
      bossTimerE = 0;
      blockFrame = 0;
      bossX = 0;
      bossY = 0;
      blinkActive = false;
      bossActive = false;
      bossDefeated = false;
    }
  }

  /**
   * Drops the item-group arrays and resets their serial and cursor to zero.
   */
  public static final void clearPickups() {
    itemGroupSerial = 0;
    itemGroupCursor = 0;
    itemGroupX = null;
    itemFlags = null;
    extraKinds = null;
    itemGroupKinds = null;
    effectsLoaded = false;
  }

  /**
   * Drops every bullet array and sets bulletTotal to zero, so allocBullets must run again before
   * bullets are used.
   */
  public static final void clearEffects() {
    enemyCount = 0;
    bulletTotal = 0;
    bulletKinds = null;
    bulletDirs = null;
    bulletXs = null;
    bulletYs = null;
    bulletVxs = null;
    bulletVys = null;
    bulletLives = null;
    bulletAges = null;
    bulletHits = null;
    hasHazardGfx = false;
    hasPickupGfx = false;
  }

  /**
   * Drops debris, effect, hitbox and level data, and resets recordIndex to -1.
   */
  public static final void clearMapData() {
    debrisCount = 0;
    debrisKind = null;
    debrisY = null;
    debrisX = null;
    effectCount = 0;
    effectX = null;
    effectY = null;
    effectKinds = null;
    hitboxXs = null;
    hitboxYs = null;
    hitboxDataA = null;
    hitboxDataB = null;
    hitboxWidths = null;
    hitboxHeights = null;
    hitboxOneShot = null;
    continueAllowed = false;
    doorReady = false;
    enemyX3 = null;
    enemyY = null;
    eventB = null;
    levelData = null;
    recordIndex = -1;
  }

  /**
   * States 6, 17, 18, 19 and 23 run a full teardown that clears level, world, pickup, effect and
   * map data and then registers sprites again. States 7, 8, 9, 10 and 16 drop only menuSprites.
   * Every other state changes nothing.
   */
  public final void resetForState(int state) {
    switch (state) {
      case 6:
      case 17:
      case 18:
      case 19:
      case 23:
        activeSheet = null;
        blockSprites = null;
        bossFrames = null;
        bossFramesExtra = null;
        enemyFrames = null;
        pickupSprites = null;
        pickupFrames = null;
        debrisSprites = null;
        enemySprites3 = null;
        bossSprites = null;
        eventA = null;
        effectFrames = null;
        hudSprites = null;
        overlaySprites = null;
        // resetLevelState runs before clearWorld, so player fields are reset even when the boss
        // block inside clearWorld is skipped.
        resetLevelState();
        clearWorld();
        backgroundOffset = 0;
        foregroundOffset = 0;
        rightCount = 0;
        actorKinds = null;
        actorSolid = null;
        actorFlags = null;
        actorIds = null;
        actorX = null;
        actorY = null;
        actorAlive = null;
        actorHitX = null;
        actorHitY = null;
        actorLinks = null;
        tremor = 0;
        bossActive2 = false;
        activeEnemies = 0;
        clearPickups();
        clearEffects();
        clearMapData();
        platformCount = 0;
        activeZone = -1;
        platformTop = null;
        platformLeft = null;
        platformKinds = null;
        platformActive = null;
        platformDirX = null;
        platformDirY = null;
        platformPhase = null;
        platformX = null;
        platformY = null;
        platformWidth = null;
        platformHeight = null;
        flagGW = false;
        isNearExit = false;
        tileData = null;
        codeKinds = null;
        resetCamera();
        setScrollTarget(-1, -1);
        setCombo(0);
        backgroundImage = null;
        resetInventory();
        // Resetting the counter here makes the next allocEnemies number its slots from 10 again.
        this.idCounter = 10;
        resetSlots();
        pendingAction = 0;
        endingStarted = false;
        alertShown = false;
        isTitleActive = false;
        isTitleShown = false;
        lockTimer = 0;
        cooldownActive = false;
        cooldownTimer = 0;
        dirtyFlag = true;
        frameReady = true;
        finished = true;
        flagID = true;
        pausedByUser = false;
        // Registration comes last, after every array and flag has been cleared, so the new sprites
        // are not wiped by the steps above.
        initSprites();
        addSprite(15360);
        addSprite(13312);
        addSprite(13313);
        addSprite(13314);
        break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 16:
        menuSprites = null;
    }
  }

  /**
   * Forwards the message unchanged to writeLog.
   */
  public final void logMessage(String message) {
    writeLog(message);
  }
}
