/*
 * Holds the shared state of a MIDP game canvas in static fields. It picks the music that fits the
 * current game state, and saves and loads settings and progress records through one byte buffer.
 * Screen geometry constants are worked out from SIZEX and SIZEY once, when the class loads, and
 * the static block fills fixed tables and footer positions. saveSettings and saveProgress write
 * fields in a fixed order with writeValue, each step moving the shared saveOffset forward.
 * loadSettings must read them back in the same order with readValue, so moving one write without
 * its matching read shifts every later field.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every GameScreen shares it and it outlives any one instance. Each
 * new instance also overwrites midlet and gameState in its constructor.
 */
public final class GameScreen extends BaseCanvas {
    public static int frameDelta;
    public static int lives;
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    public static boolean keyUpHeld;
    public static boolean keyDownHeld;
    public static boolean keyLeftReleased;
    public static boolean keyRightReleased;
    public static boolean keyUpReleased;
    public static boolean keyDownReleased;
    public static boolean keyLeftPressed;
    public static boolean keyRightPressed;
    public static boolean keyUpPressed;
    public static boolean keyDownPressed;
    public static boolean keyFirePressed;
    public static boolean keySoftPressed;
    public static boolean keySelectPressed;
    /**
     * The derived finals below are computed from these two values when the class loads, so later
     * changes to SIZEX or SIZEY do not reach them.
     */
    public static int SIZEX = 176;
    public static int SIZEY = 208;

    /**
     * languageNames, languageLabels and languageFiles are parallel six-entry arrays that share one
     * language index. languageNames keeps its initializer text, while the constructor rebuilds
     * three entries of languageLabels.
     */
    public String[] languageNames = new String[] {
        "ENGLISH",
        "FRAN?AIS",
        "ITALIAN",
        "DEUTSCH",
        "ESPA?OL",
        "PORTUGU?S"
    };
    /**
     * Six language file names, one per entry, held as plain strings for the loader to pick from.
     */
    public String[] languageLabels = new String[] {
        "ENGLISH",
        "FRAN?AIS",
        "ITALIAN",
        "DEUTSCH",
        "ESPA?OL",
        "PORTUGU?S"
    };
    /**
     * The resource file name for each language, at the same index as its label.
     */
    public String[] languageFiles = new String[] {
        "EN.utf",
        "FR.utf",
        "IT.utf",
        "DE.utf",
        "ES.utf",
        "PO.utf"
    };

    public Image backgroundImage = null;
    public Image logoImage = null;

    /**
     * Class fields initialize in declaration order, so SIZEY already holds 208 here and SIZEHY is
     * 104.
     */
    public static int SIZEHY = SIZEY >> 1;
    /**
     * MAINX is 176 and MAINY is 188. The finals derived from them are fixed at class load: MAINX2
     * is 88, MAINY2 is 94 and MAINY4 is 47.
     */
    public static int MAINX = SIZEX;
    public static final int MAINX2 = MAINX >> 1;
    public static int MAINY = SIZEY - 20;
    public static final int MAINY2 = MAINY >> 1;
    public static final int MAINY4 = MAINY >> 2;
    /**
     * A left shift by one doubles the value, so this is 352 and MAINY16 is 376.
     */
    public static final int MAINX16 = MAINX << 1;
    public static final int MAINY16 = MAINY << 1;

    /**
     * Source of the ids handed to enemy slots; it starts at 10 and resetForState sets it back to 10,
     * so numbering restarts with every full teardown.
     */
    public int idCounter = 10;
    public static boolean gameStarted;
    /**
     * Set to true, together with textAnimFrame 283, when saveSettings or saveProgress gets false
     * back from writeRecord.
     */
    public static boolean dead;
    public static int textAnimFrame;
    public static final int[] buttonIconIds = {15360, 15360, 15362};
    public static final int[] menuIconIds = {18432, 18433};
    public static int levelIndex;
    public static int menuSelection;
    public static int shotDamage;
    public static int dangerRangeA;
    public static int blastDamage;
    public static int boltDamage;
    public static int attackDamage;
    public static int hitCount;
    public static int cameraX;
    public static int cameraY;
    public static int bonusTimer;
    public static int cameraX2;
    /**
     * Equals MAINX2, which is 88.
     */
    public static final int CENTER_X = MAINX2;
    public static int hazardDrain;
    public static int healthRegen;
    public static Random random = new Random();
    /**
     * The constructor starts it at 0. updateStateMusic and handleLifecycleEvent branch on it, and
     * state 17 is the one that pauses and loads gameplay music.
     */
    public static int gameState;
    public static int itemCursor;
    public static int pendingAction;
    public static int targetState;
    // Bounds of the central area of the play view
    public static final int CENTER_LEFT = (MAINX >> 1) - (MAINX >> 4);
    /**
     * MAINX >> 4 is 11, so the horizontal bounds are 77 and 99. MAINY >> 4 is also 11, which puts
     * CENTER_TOP at 83 and CENTER_BOTTOM at 105.
     */
    public static final int CENTER_RIGHT = (MAINX >> 1) + (MAINX >> 4);
    public static final int CENTER_TOP = (MAINY >> 1) - (MAINY >> 4);
    public static final int CENTER_BOTTOM = (MAINY >> 1) + (MAINY >> 4);
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int cameraX3;
    public static int cameraY3;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int loadProgress;
    public static int splashTimer;
    public static int menuArrowRightX;
    public static int menuArrowLeftX;
    public static Image tileImage = null;
    /**
     * saveProgress stores all fourteen entries as two-byte values. readValue(1) returns them
     * unsigned, so a stored -1 would come back as 65535.
     *
     * One short per stage, 14 in all, filled from the stored record by loadSettings2 and zeroed by
     * resetSettings.
     */
    public static short[] stageRecords = new short[14];
    public static int currentStage = 1;
    /**
     * saveProgress stores difficultyLevel and highestUnlocked as single bytes, so only the low 8
     * bits survive: 300 would be stored as 44.
     */
    public static int difficultyLevel = 1;
    public static int highestUnlocked = 1;
    public static int mapType;
    public static int enemyCapacity;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapTiles;
    public static int minY;
    public static int minX;
    public static int maxX;
    public static Image backdrop;
    public static Sprite[] finaleSprites;
    public static Sprite[] hudSprites;
    public static Sprite[] extraSprites;
    public static Sprite[] menuSprites;
    public static Sprite[] titleSprites;
    public static Sprite[] playerEffectSprites;
    public static Sprite[] enemySprites2;
    public static boolean altCostumeLoaded = false;
    public static Sprite[] effectSprites;
    public static Sprite[] playerSprites;
    public static Sprite[] playerAltSprites;
    public static Sprite[] playerExtraSprites;
    public static Sprite[] tileObjectSprites;
    public static Sprite[] bossSprites;
    public static Sprite[] ambientSprites;
    public static Sprite[] collectibleSprites;
    public static Sprite[] bossExtraSprites;
    public static Sprite[] bossEffectSprites;
    public static Sprite[] gaugeSprites;
    public static Sprite[] commonEnemySprites;
    public static Sprite[] enemySprites;
    public static Sprite[] enemyPatchSprites;
    public static Sprite[] enemyAltSprites;
    public static Sprite[] npcSprites;
    public static Sprite[] npcExtraSprites;
    public static Sprite[] propSprites;
    public static boolean enemySpritesNeeded;
    public static boolean altEnemySpritesNeeded;
    public static boolean npcSpritesNeeded;
    public static boolean npcExtrasNeeded;
    public static boolean propsNeeded;
    /**
     * When gameState 17 is handled, this selects /Boss.mid as the track to load and play, instead
     * of track 1 or 2.
     */
    public static boolean bossFight;
    public static boolean onMovingPlatform;
    public static int baseTimer;
    public static int patrolTime;
    public static int attackDelay;
    public static int defaultObjectLink;
    public static int bossType;
    public static int bossTargetIndex;
    public static int bossTargetX;
    public static int bossTargetY;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static int difficulty;
    public static int mashCounter;
    public static int grabbedProjectile;
    public static boolean turnLeft;
    public static boolean attacking;
    public static boolean playerGrabbed;
    public static int cooldown;
    public static boolean blockVisible;
    public static int waitTimer;
    public static int companionId;
    public static int blockRow;
    public static int blockLayer;
    public static int bossTimerD;
    public static int bossTimerE;
    public static int blockFrame;
    public static int bossEffectSlot;
    public static int spawnTimerA;
    public static int spawnTimerB;
    public static boolean flashing;
    public static int bossDeathPhase;
    public static int bossDeathTimer;
    public static boolean blinkActive;
    public static int aiPatternCount;
    public static short[] aiPatternX;
    public static short[] aiPatternY;
    public static boolean alertActive;
    public static int alertTimer;
    public static int idleAction;
    public static int playerAction;
    /**
     * handleLifecycleEvent copies this into redrawNeeded whenever it receives event 1.
     */
    public static boolean cameraLocked;
    public static boolean redrawNeeded;
    public static int energy;
    public static int playerFixedX;
    public static int playerFixedY;
    public static int playerX;
    public static int playerY;
    public static int fallStartY;
    public static int hitBoxX;
    public static int hitBoxY;
    public static int hitBoxWidth;
    public static int hitBoxHeight;
    public static int halfHitBoxWidth;
    public static int halfHitBoxHeight;
    public static int nextAction;
    public static int pendingX;
    public static int pendingY;
    public static int pendingFacing;
    public static boolean climbing;
    public static boolean climbOnCeiling;
    public static boolean climbWallLeft;
    public static boolean facingRight;
    public static int facingFlags;
    public static int tapTimer;
    public static int lastTapKey;
    public static Sprite[] playerCurrentSprites;
    public static int facingTargetIndex;
    public static int targetEnemy;
    public static int secondaryEnemy;
    public static int heldObject;
    public static int grabbedEnemy;
    public static boolean needsGround;
    public static boolean atActiveExit;
    public static int drainTimer;
    public static int lastUseAction;
    public static boolean grabArmed;
    public static int ridingPlatform;
    public static boolean airActionUsed;
    public static boolean busy;
    public static boolean hitWall;
    public static boolean facingNow;
    public static boolean followAnchor;
    public static int aimX;
    public static int aimY;
    public static int checkpointX;
    public static int checkpointY;
    public static int anchorX;
    public static int anchorY;
    public static int pendingCount = 0;
    public static byte[] pendingKind = new byte[8];
    public static short[] pendingXs = new short[8];
    public static short[] pendingYs = new short[8];
    public static byte[] pendingDir = new byte[8];
    public static int maxEnemies;
    public static int enemyCount;
    public static short[] enemyCounters;
    public static boolean[] enemyStunned;
    public static short[] enemyIds;
    public static short[] actorTargets;
    public static boolean[] objHeld;
    public static byte[] enemyTypes;
    public static byte[] enemyInitialState;
    public static byte[] dropType;
    public static byte[] enemyKinds;
    public static byte[] cellSprite;
    public static byte[] enemyAnimTimer;
    public static byte[] enemyFrame;
    public static short[] enemyHealth;
    public static short[] enemyMaxHealth;
    public static short[] enemyX;
    public static short[] enemyY;
    public static short[] enemyLeft;
    public static short[] enemyTop;
    public static short[] enemyMaxX;
    public static short[] enemyMinX;
    public static short[] enemyReach;
    public static short[] enemyFlip;
    public static int itemCount;
    public static int maxItems;
    public static int npcSeed;
    public static byte[] itemType;
    public static short[] itemSprite;
    public static short[] itemSlot;
    public static byte[] itemKind;
    public static short[] itemX;
    public static short[] itemY;
    public static short[] itemLeft;
    public static short[] itemTop;
    public static boolean[] itemPursue;
    public static int goalCount;
    public static int goalTotal;
    public static byte[] goalStates;
    public static short[] goalIds;
    public static short[] goalX;
    public static short[] goalY;
    public static int debrisCount;
    public static short[] debrisKind;
    public static short[] debrisX;
    public static short[] debrisY;
    public static boolean hasBackgroundLayer;
    public static int decorationCount;
    public static short[] decorationTypes;
    public static short[] decorationX;
    public static short[] decorationY;
    public static Sprite[] hazardSprites;
    public static Sprite[] trapSprites;
    public static Sprite[] bombSprites;
    public static Sprite[] debrisSprites;
    public static boolean[] objectTypeUsed = new boolean[10];
    public static int objectCount;
    public static int objectCountBack;
    public static int objectCountFront;
    public static short[] objectIds;
    public static byte[] objectTypes;
    public static byte[] objectFrames;
    public static boolean[] objectActive;
    public static boolean[] actorSolid;
    public static short[] objectX;
    public static short[] objectY;
    public static short[] actorHitX;
    public static short[] actorHitY;
    public static short[] objectLinks;
    public static int tremor;
    public static int triggerCount;
    public static byte[] triggerTypes;
    public static int[] triggerParams;
    public static int[] triggerValues;
    public static int[] triggerX;
    public static int[] triggerY;
    public static int[] triggerCameraX;
    public static int[] triggerCameraY;
    public static int[] triggerWidth;
    public static int[] triggerHeight;
    public static boolean[] triggerEnabled;
    public static int hitTileIndex;
    public static int hitTileX;
    public static int hitTileY;
    public static boolean targetOnLeft;
    public static boolean strikeStarted;
    public static boolean alerted;
    public static boolean freeCamera;
    public static boolean throwActive;
    public static int grabX;
    public static int grabY;
    public static int grabWidth;
    public static int grabHeight;
    public static int cameraDelay;
    public static int shakeOffset;
    public static boolean collectMode;
    public static int collectRemaining;
    public static int activeEnemies;
    public static int[] enemyX2 = new int[6];
    public static int[] enemyY2 = new int[6];
    public static int[] enemyFrame2 = new int[6];
    public static byte[] directionStates = new byte[6];
    public static byte[] enemyKind2 = new byte[6];
    public static int[] enemyIndex = new int[6];
    public static int rescueRemaining;
    public static int remainingEnemies;
    public static boolean rescueMode;
    public static boolean fightMode;
    // Picks the second in-game music track
    public static boolean altCostume;
    public static boolean altCostumeSaved;
    /**
     * Stored as the fifth byte of the settings record, 1 for true and 0 for false.
     */
    public static boolean messagesEnabled = true;
    /**
     * Saved in the settings record. loadSettings hands it to applyIntroShown as soon as it is
     * read.
     */
    public static boolean introShown = false;
    /**
     * It may be null, and playMusic checks for that. updateStateMusic calls it directly in state
     * 17 and on its stop path, so it must be set before that method runs.
     */
    public static SoundPlayer soundManager;
    // Music plays only while this is set
    public static boolean creditsShown = false;
    public static boolean[] unlocked = new boolean[6];
    /**
     * There are seven slots, but saveProgress stores only indices 0 to 3.
     *
     * Seven entries are cleared by resetSettings, but loadSettings2 fills only the first four from
     * the record.
     */
    public static boolean[] unlockedFlags = new boolean[7];
    public static int projectileCount = 0;
    public static short[] projectileX = new short[10];
    public static short[] projectileY = new short[10];
    public static short[] projectileTimer = new short[10];
    public static short[] projectileSprite = new short[10];
    public static short[] projectileSpeedX = new short[10];
    public static short[] projectileSpeedY = new short[10];
    public static byte[] projectileType = new byte[10];
    public static boolean levelComplete;
    public static boolean doorOpen;
    public static boolean hasDoor;
    public static int doorX;
    public static int doorY;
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
    public static int hiScore;
    public static int lastDelta;
    /**
     * Each constructor overwrites this, so it always holds the app of the most recently built
     * GameScreen.
     */
    public static spiderman3MIDlet midlet;
    public static int levelTime;
    public static boolean tutorialHintPending;
    public static boolean hintPending;
    public static boolean exitMessagePending;
    public static boolean exitRequested = false;
    public static boolean isRedrawPending = false;
    public static int languageIndex = 0;
    // Read/write position in saveBuffer
    public static int saveOffset;
    /**
     * Each save replaces it with a new array sized to its record. writeValue and readValue index
     * it through saveOffset, so a write past its end throws ArrayIndexOutOfBoundsException.
     *
     * Shared buffer for the last section loaded by hasEntry or matchesEntry; each call replaces it,
     * so it holds only the most recent load.
     */
    public static byte[] saveBuffer;
    public static int pauseTimer;
    /**
     * saveProgress writes 13 single bytes and 14 two-byte values, which is 41 bytes, so the last
     * byte of this 42-byte buffer stays zero. The value is also written as the record's second
     * byte.
     *
     * Compared with the second byte of a stored record; a record whose key differs is treated as
     * absent and replaced with defaults.
     */
    public static int progressSize = 42;
    /**
     * saveSettings writes exactly seven single bytes, filling the buffer. The length itself is the
     * second of them.
     */
    public static int settingsSize = 7;
    /**
     * Stored as the last byte of the settings record. Its default is 0.
     */
    public static int continues = 0;
    /**
     * Its default is 15. loadSettings casts the stored byte to byte, so a stored value above 127
     * comes back negative: 200 reads as -56.
     *
     * Selects the setDifficulty preset; only 15, 16 and 17 change anything, and resetOptions
     * restores 15.
     */
    public static int optionLevel = 15;
    public String getGamesFlag = null;
    public String getGamesText = null;
    public Image moreGamesSplash = null;
    public String langProperty = null;
    public long langValue = -2L;
    public static int languageCount;
    public static boolean dragActive = false;
    public static short[] offsets = new short[4];
    public static int popupLeft;
    public static int popupTop;
    public static int popupRight;
    public static int popupBottom;
    public static int panX;
    public static int panY;
    public static int panEndXCurrent;
    public static int panEndYCurrent;
    public static int panTimer;
    public static boolean dialogActive;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    public static int camOffsetX;
    public static int camOffsetY;
    public static int camTargetY;
    public static int camGoalX;
    public static int camGoalY;
    public static int cursorRow;
    public static int cursorCol;
    public static int menuSelection2;
    public static final int[] menuLabelIds = {-3};
    public static final byte[] menuLabelOffsets = {20};
    public static final int[] titleSpriteIds = {-3};
    public static final byte[] titleTiles = {33};
    public static boolean isTitleShown;
    public static boolean isTitleActive;
    public static int lockTimer;
    public static int platformCount;
    public static int activeZone = -1;
    public static boolean zoneNeedsKey;
    public static boolean zoneAllowed;
    public static boolean bottomPanelShown;
    public static final byte[] hintTiles;
    public static boolean autoMove;
    public static short[] platformX;
    public static short[] platformY;
    public static short[] platformTargetX;
    public static short[] platformTargetY;
    public static short[] platformRangeX;
    public static short[] platformRangeY;
    public static byte[] platformTypes;
    public static boolean[] platformActive;
    public static byte[] platformDirX;
    public static byte[] platformDirY;
    public static byte[] platformPhase;
    public static int[] menuEntries;
    public static int hudMode;
    public static int currentIndex;
    public static int menuPhase;
    public static int dataPos;
    public static int pauseTimer2;
    public static boolean isFadeReady;
    public static boolean isFading;
    public static boolean isScriptLooping;
    public static short[] levelData;
    public static int recordIndex;
    public static boolean alertShown;
    public static boolean bannerPending;
    public static int keyA;
    public static int enemyTarget;
    public static int coinTarget;
    public static int gemTarget;
    public static int focusObject;
    public static int focusEnemy;
    public static boolean isInitialized;
    public static int selectedSlot;
    public static boolean isNewGame;
    public static final byte[] labelKeys;
    public static final int[] labelValues;
    public static boolean isFinishedLevel;
    // Keeps the music off in game state 11
    public static boolean musicSuppressed;
    public static int savedY;
    public static int nextState;
    public static boolean rebootPending;
    public int firstRunPrompt = 0;
    public static boolean continueAvailable;
    public int soundPromptSelection = 0;
    public int mainSelection = 0;
    public int difficultySelection = 0;
    public int optionSelection = 0;
    public int subSelection = 0;
    public int subSelectionAlt = 2;
    public int settingsSelection = 0;
    public int confirmSelection = 0;
    public int langSelection = 0;
    public int gameSelection = 0;
    public boolean hasFocusRegion = false;
    public boolean jumpConsumed = false;
    private int soundToggle = 0;
    public static int[] dialogParams;
    public static int[] dialogTexts;
    public static boolean dialogPausesGame;
    public static boolean isDialogShown;
    public static int spawnTimer;
    public static boolean isSpawnLeft;
    public static int enemyBudget;
    public static boolean continueAvailable2;
    public static boolean retreating;
    public static int spawnInterval;
    public static int timeLimit;
    public static int bonusTimer2;
    public static boolean itemSpawned;
    public static boolean itemCollected;
    public static int messageTimer;
    public static boolean isNearExit;
    public static final int[] dayPaletteA;
    public static final int[] dayPaletteB;
    public static final int[] lockPaletteB;
    public static final int[] nightPaletteA;
    public static final int[] nightPaletteB;
    public static boolean bossTriggered;
    public static String objectiveText;
    public static String clockText;
    public static int lastSecond;
    public static boolean summaryDirty;
    public static boolean frameReady;
    public static boolean redrawRequested;
    public static boolean flagID;
    public static int commandPrimary;
    public static int bottomHintId;
    public static int commandType;
    public static final int[] helpTextIds;
    public static final byte[] helpTextData;
    public static final int[] dialogTextIds;
    public static final byte[] dialogTextBytes;
    public static final int[] sideTiles;
    public static final byte[] sideTileTypes;
    public static final int[] menuIdsB;
    public static final byte[] menuBytesB;
    public static final int[] menuPanelIds;
    public static final byte[] menuPanelBytes;
    public static final int[] introTextIds;
    public static final byte[] introTextData;
    public static final int[] menuIdsC;
    public static final byte[] menuBytesC;
    public static int rebootCounter;
    public static int lives2;
    public static Image offscreenImage;
    public static final int FOOTER_Y;
    public static final int FOOTER_Y_UPPER;
    public static final int FOOTER_Y_TEXT;
    public static Sprite[] fontSprites;
    public static Sprite[] spriteList;
    public static String[] dialogLines;
    public static String[] lineLabels;
    public static byte[] lineCodes;
    public static int wrappedLineCount;
    public static boolean highlightOn;
    public static boolean scrolling;
    public static boolean scrollEnabled;
    public static int firstVisible;
    public static int lineHeight;
    public static int scrollPos;
    public static int scrollTarget;
    public static int scrollMax;
    public static int contentHeight;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static boolean showScrollBar;
    public static int highlightColor;
    public static int scrollGain;
    public static int scrollThumbSize;
    public static boolean centerContent;
    public static String[] savedLines;
    public static byte[] savedLineData;
    public static int savedLineCount;
    public static boolean savedWrapMode;
    public static boolean savedScrolling;
    public static boolean savedScrollEnabled;
    public static int savedLineHeight;
    public static int savedScrollPos;
    public static int savedScrollTarget;
    public static int savedScrollMax;
    public static int savedTextHeight;
    public static int savedViewX;
    public static int savedViewY;
    public static int savedViewWidth;
    public static int savedViewHeight;
    public static boolean savedCenterContent;
    public boolean hasSavedText = false;
    public static StringBuffer textBuffer;
    public static int scrollStep;
    public static int bottomMargin;
    public int tileCount;
    public static int[] tileTypes;
    public int layerBits;
    public boolean alternateTiles = false;
    public static short[] layerTiles;
    public static short[] layerX;
    public static short[] layerY;
    public static int layerCapacity;
    public static int layerHalf;
    public static int backStart;
    public static int backEnd;
    public static int frontStart;
    public static int frontEnd;
    public static int backLowCount;
    public static int backHighCount;
    public static int frontHighCount;
    public static short[] switchX;
    public static short[] switchY;
    public static byte[] switchFlags;
    public static byte[] bitData;
    public static int bitIndex;
    public static int bitByte;
    public static int bitsLeft;
    public static byte[] tileFlags;
    public static boolean cheatMode;
    public static boolean debugDisplay;
    public static int cheatIndex;
    public static boolean cheatWin;
    public static final int[] cheatSequence;

    static {
        (new int[1])[0] = -3;
        // The static block runs once at class load, after the field initializers above it, so
        // SIZEHY already holds 104 when FOOTER_Y is computed below.
        hintTiles = new byte[]{17};
        pauseTimer2 = 0;
        recordIndex = -1;
        labelKeys = new byte[]{17, 17, 17};
        labelValues = new int[]{-3, -3, -3};
        rebootPending = false;
        dialogParams = new int[]{0, 0, 0, 0, 0};
        dialogTexts = new int[]{0, 0, 0, 0, 0};
        continueAvailable2 = false;
        retreating = false;
        spawnInterval = 0;
        // These five tables are parallel ten-entry int arrays. Being final fixes only the array
        // reference; their elements can still be changed.
        dayPaletteA = new int[]{0, 3742231, 6571588, 3742231, 3742231, 3742231, 3742231, 1704962, 131072, 1245184};
        dayPaletteB = new int[]{4392449, 13242114, 16732741, 13176578, 13176578, 13176578, 13176578, 8588034, 5244673, 7539201};
        lockPaletteB = new int[]{0, 13290186, 16777215, 13224393, 13224393, 13224393, 13224393, 8618883, 5263440, 7566195};
        nightPaletteA = new int[]{0, 1518393, 4478308, 1518393, 1518393, 1518393, 1518393, 134938, 2, 2323};
        nightPaletteB = new int[]{75074, 159945, 4566271, 159945, 159945, 159945, 159945, 149891, 76880, 81779};
        objectiveText = new String();
        lastSecond = -1;
        int[] sparePairIds = {-1, 100};
        byte[] sparePairFlags = {0, 17};
        // Each ints array here is built beside a bytes array of the same length (5, 1, 1, 1, 1, 11
        // and 2 entries), and the pairs are matched by length.
        helpTextIds = new int[]{66, -1, -2, -1, 69};
        helpTextData = new byte[]{33, 17, 17, 17, 17};
        dialogTextIds = new int[]{-3};
        dialogTextBytes = new byte[]{33};
        sideTiles = new int[]{-3};
        sideTileTypes = new byte[]{20};
        menuIdsB = new int[]{70};
        (new byte[1])[0] = 20;
        menuBytesB = new byte[]{17};
        menuPanelIds = new int[]{-3};
        menuPanelBytes = new byte[]{17};
        int[] otherPairIds = {-1, 89};
        byte[] otherPairFlags = {0, 17};
        introTextIds = new int[]{33, 79, 26, 27, 28, 29, 30, 31, 21, -1, 34};
        introTextData = new byte[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20};
        (new int[1])[0] = -3;
        (new byte[1])[0] = 49;
        menuIdsC = new int[]{-3, -3};
        menuBytesC = new byte[]{17, 17};
        int[] spareTripleIds = {-1, -1, -1};
        byte[] spareTripleFlags = {17, 17, 17};
        int[] spareQuadIds = {-1, -3, -3, -3};
        byte[] spareQuadFlags = {1, 17, 17, 17};
        rebootCounter = 0;
        lives2 = 300;
        // Subtraction binds tighter than the shift, so this is 100 + (68 << 1) + 5 + 18, which is
        // 259. The two lines below then give FOOTER_Y_UPPER 236 and FOOTER_Y_TEXT 241.
        FOOTER_Y = 100 + (SIZEHY - 36 << 1) + 5 + 18;
        FOOTER_Y_UPPER = FOOTER_Y - 18 - 5;
        FOOTER_Y_TEXT = FOOTER_Y - 18;
        dialogLines = new String[5];
        highlightOn = false;
        savedWrapMode = false;
        textBuffer = new StringBuffer(100);
        scrollStep = 11;
        bottomMargin = 10;
        cheatMode = false;
        debugDisplay = false;
        cheatSequence = new int[]{33554432, 131072, 131072};
    }

    /**
     * Stores app in the static midlet and resets gameState to 0, so building a second screen
     * restarts the shared state machine at state 0.
     */
    public GameScreen(spiderman3MIDlet app) {
        super(app);
        try {
            // Rebuilds three labels by inserting a character decoded from two UTF-8 bytes. Any
            // exception is swallowed, so if decoding fails these labels keep their initializer
            // text and construction goes on.
            languageLabels[1] = new StringBuffer().append("FRAN").append(new String(new byte[]{-61, -121}, "UTF-8")).append("AIS")
                    .toString();
            languageLabels[4] = new StringBuffer().append("ESPA").append(new String(new byte[]{-61, -111}, "UTF-8")).append("OL")
                    .toString();
            languageLabels[5] = new StringBuffer().append("PORTUGU").append(new String(new byte[]{-61, -118}, "UTF-8")).append("S")
                    .toString();
        } catch (Exception e1) {}
        midlet = app;
        // These inherited fields are set after super(app) returns, so they overwrite any value the
        // base constructor gave them.
        timerDelay = 20;
        timerLimit = 120;
        gameState = 0;
        targetState = 1;
        loadProgress = 0;
    }

    /**
     * Event 0 goes to handleHide. Event 1 pauses play and opens the pause menu only when gameState
     * is 17, and it always copies cameraLocked into redrawNeeded. Every event, including other
     * codes, then reaches the superclass after this screen's own handling.
     */
    public final void handleLifecycleEvent(int event) {
        if (event == 0) {
            handleHide();
        } else if (event == 1) {
            if (gameState == 17) {
                saveTextState();
                showHighScore(true);
            }
            redrawNeeded = cameraLocked;
        }
        super.handleLifecycleEvent(event);
    }

    /**
     * Track numbers of 15 and above are ignored, but negative ones are not filtered. Nothing plays
     * unless creditsShown is set and soundManager exists; for example, playMusic(3) with
     * creditsShown false returns silently and reports nothing back.
     */
    public static final void playMusic(int track) {
        if (track >= 15) {
            return;
        }
        if (creditsShown && soundManager != null) {
            soundManager.play(0, track);
        }
    }

    // Starts the music that belongs to the current game state, or stops it
    public static final void updateStateMusic() {
        // This stays -1 for states that start no music, and for state 11 while musicSuppressed is
        // set; those paths end in stop(-1). It becomes 1 even when playMusic plays nothing, for
        // example with creditsShown false, and then stop is skipped.
        int started = -1;
        switch (gameState) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 16:
            case 22:
            case 99:
            case 555:
                playMusic(0);
                started = 1;
                break;
            case 11:
                if (!musicSuppressed) {
                    playMusic(0);
                    started = 1;
                }
                break;
            case 17:
                // Every loaded sound is unloaded before a track is chosen, so each time state 17
                // is handled during a boss fight, /Boss.mid is loaded again under id 3 and then
                // played.
                soundManager.unloadAll();
                if (bossFight) {
                    soundManager.load(3, "/Boss.mid", 1, 6);
                    playMusic(3);
                } else {
                    playMusic(altCostume ? 2 : 1);
                }
                started = 1;
                break;
            default:
                break;
        }
        if (started == -1) {
            // After construction gameState is 0, so a call made before the state changes takes
            // this path and stops all music with -1.
            soundManager.stop(-1);
        }
    }

    // Width 0 writes one byte, width 1 a big-endian short
    public static final void writeValue(int width, int value) {
        // Width 0 keeps only the low 8 bits, so 300 is stored as 44. Any width other than 0 or 1
        // writes nothing and leaves saveOffset unchanged.
        if (width == 0) {
            saveBuffer[saveOffset++] = (byte) value;
            return;
        }
        if (width == 1) {
            // The high byte is written first: 300 becomes 1 and then 44, and saveOffset moves
            // forward by two.
            saveBuffer[saveOffset++] = (byte) (value >> 8);
            saveBuffer[saveOffset++] = (byte) value;
        }
    }

    /**
     * Works as the reverse of writeValue. Width 0 masks off sign extension and returns 0 to 255.
     * Width 1 rebuilds (high << 8) + low, so bytes 1 and 44 give 300, and two bytes of -1 give
     * 65535 rather than -1. Any other width returns 0 and does not move saveOffset.
     */
    public static final int readValue(int width) {
        if (width == 0) {
            return saveBuffer[saveOffset++] & 0xff;
        }
        if (width == 1) {
            // Java evaluates the left operand first, so the first byte read is the high byte,
            // matching the order writeValue uses.
            return ((saveBuffer[saveOffset++] & 0xff) << 8) + (saveBuffer[saveOffset++] & 0xff);
        }
        return 0;
    }

    /**
     * Writes seven bytes in this order: the constant 3, the length 7, creditsShown, introShown,
     * messagesEnabled, optionLevel and continues, with booleans stored as 1 or 0. The buffer goes to
     * record 2 through writeRecord. A false result only sets dead and textAnimFrame 283; the
     * fields themselves are left as they are.
     */
    public final void saveSettings() {
        saveOffset = 0;
        saveBuffer = new byte[settingsSize];
        writeValue(0, 3);
        writeValue(0, settingsSize);
        writeValue(0, creditsShown ? 1 : 0);
        writeValue(0, introShown ? 1 : 0);
        writeValue(0, messagesEnabled ? 1 : 0);
        writeValue(0, optionLevel);
        writeValue(0, continues);
        if (!writeRecord(2, saveBuffer)) {
            dead = true;
            textAnimFrame = 283;
        }
    }

    /**
     * Writes the constant 3, the length 42, altCostume, difficultyLevel, highestUnlocked,
     * fightMode to exitMessagePending and unlockedFlags[0..3] as single bytes, followed by
     * stageRecords as two-byte values. The buffer goes to record 1, and a failed write marks
     * dead just as saveSettings does.
     */
    public final void saveProgress() {
        saveOffset = 0;
        saveBuffer = new byte[progressSize];
        writeValue(0, 3);
        writeValue(0, progressSize);
        writeValue(0, altCostume ? 1 : 0);
        writeValue(0, difficultyLevel);
        writeValue(0, highestUnlocked);
        writeValue(0, fightMode ? 1 : 0);
        writeValue(0, tutorialHintPending ? 1 : 0);
        writeValue(0, hintPending ? 1 : 0);
        writeValue(0, exitMessagePending ? 1 : 0);
        for (int i = 0; i <= 3; i++) {
            writeValue(0, unlockedFlags[i] ? 1 : 0);
        }
        // i runs from 1 to 14 and the loop writes index i - 1, so all 14 slots from 0 to 13 are
        // covered. Each short widens to an int, and writeValue keeps its low 16 bits.
        for (int i = 1; i <= 14; i++) {
            writeValue(1, stageRecords[i - 1]);
        }
        if (!writeRecord(1, saveBuffer)) {
            dead = true;
            textAnimFrame = 283;
        }
    }

    /**
     * Fetches record 2 through matchesEntry with the expected length 7. If that returns false, the
     * flags are reset and the defaults are saved at once, so a later load finds a record.
     * Otherwise the fields are read back in exactly the order saveSettings wrote them.
     */
    public final void loadSettings() {
        saveOffset = 0;
        // saveOffset is reset before matchesEntry, and the reads below take bytes from saveBuffer
        // starting at 0, so they depend on matchesEntry leaving the record there.
        if (!matchesEntry(2, settingsSize)) {
            resetOptions();
            saveSettings();
            return;
        }
        // The leading constant and the length are read only to move saveOffset past them; their
        // values are dropped.
        readValue(0);
        readValue(0);
        // Only a stored 1 counts as true; any other byte reads as false.
        creditsShown = readValue(0) == 1;
        introShown = readValue(0) == 1;
        // This is applied as soon as introShown is read, before messagesEnabled and the two options are
        // decoded.
        applyIntroShown(introShown);
        messagesEnabled = readValue(0) == 1;
        // The byte cast turns stored values from 128 to 255 into negatives, while continues on
        // the next line stays in 0 to 255.
        optionLevel = (byte) readValue(0);
        continues = readValue(0);
    }

    /*
     * Holds the game's global state in static fields and resets it between screens. Settings come from
     * a stored record: matchesEntry loads it into saveBuffer and checks its header, then loadSettings2
     * reads the fields in a fixed order, or falls back to resetSettings and saveProgress when the
     * header does not match. setDifficulty copies one of three tuning presets, chosen by optionLevel,
     * into shared timers and ranges. Per-level entities live in parallel arrays that allocEnemies and
     * allocBullets create and the clear methods drop; resetForState runs those clears together and
     * then re-registers sprites.
     */

    /**
     * Loads saved settings from section 1 only when that section exists and carries the marker and
     * progressSize; otherwise it restores defaults and writes them back at once, so the next start
     * finds a valid record.
     */
    public final void loadSettings2() {
        saveOffset = 0;
        if (!matchesEntry(1, progressSize)) {
            resetSettings();
            saveProgress();
            return;
        }
        // The first two values are read and discarded; the fields then follow in a fixed order, so
        // moving any of these reads shifts every later value into the wrong field.
        readValue(0);
        readValue(0);
        altCostume = readValue(0) == 1;
        this.difficultyLevel = (byte) readValue(0);
        this.highestUnlocked = (byte) readValue(0);
        fightMode = readValue(0) == 1;
        // The current stage restarts at the stored difficultyLevel value, not at a separately saved
        // stage.
        this.currentStage = GameScreen.difficultyLevel;
        tutorialHintPending = readValue(0) == 1;
        hintPending = readValue(0) == 1;
        exitMessagePending = readValue(0) == 1;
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
        applyIntroShown(false);
        messagesEnabled = true;
        optionLevel = 15;
    }

    /**
     * Default progress: first stage unlocked, the three flags tutorialHintPending, hintPending and exitMessagePending
     * set to true, all seven unlock flags cleared and every stage record zeroed. loadSettings2 calls
     * it before saveProgress when no valid record exists.
     */
    public static final void resetSettings() {
        highestUnlocked = 1;
        difficultyLevel = 1;
        currentStage = 1;
        tutorialHintPending = true;
        hintPending = true;
        exitMessagePending = true;
        for (int i = 6; i >= 0; i--) {
            unlockedFlags[i] = false;
        }
        fightMode = false;
        for (int i = 1; i <= 14; i++) {
            stageRecords[i - 1] = 0;
        }
    }

    /**
     * Reports whether section id loaded as non-null, leaving the loaded data in saveBuffer as a side
     * effect.
     */
    public final boolean hasEntry(int id) {
        saveBuffer = null;
        saveBuffer = loadSection(id);
        if (saveBuffer != null) {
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
        saveBuffer = null;
        saveBuffer = loadSection(id);
        // a valid record starts with the marker byte 3 followed by the expected key
        if ((saveBuffer != null) && (saveBuffer.length >= 2) && (saveBuffer[0] == 3) && (saveBuffer[1] == value)) {
            return true;
        }
        return false;
    }

    /**
     * Copies one of three fixed presets into the shared tuning fields. Moving from 15 to 17,
     * baseTimer falls 3000 to 2200 to 1200 and timeLimit falls 240000 to 180000 to 120000, while
     * patrolTime rises 10000 to 14000 to 18000. Any other optionLevel value falls through to default
     * and leaves every field as it was.
     */
    public static final void setDifficulty() {
        switch (optionLevel) {
            case 15:
                hazardDrain = 2;
                healthRegen = 2;
                baseTimer = 3000;
                patrolTime = 10000;
                dangerRangeA = 120;
                blastDamage = 80;
                boltDamage = 140;
                shotDamage = 100;
                menuSelection = 60;
                levelIndex = 135;
                attackDamage = 100;
                hitCount = 150;
                attackDelay = 1000;
                difficulty = 1;
                defaultObjectLink = 0;
                cameraY = 100;
                bonusTimer = 100;
                cameraX = 40;
                cameraX2 = 3000;
                timeLimit = 240000;
                break;
            case 16:
                hazardDrain = 3;
                healthRegen = 1;
                baseTimer = 2200;
                patrolTime = 14000;
                dangerRangeA = 160;
                blastDamage = 100;
                boltDamage = 190;
                shotDamage = 150;
                menuSelection = 110;
                levelIndex = 110;
                attackDamage = 120;
                hitCount = 170;
                attackDelay = 900;
                difficulty = 2;
                defaultObjectLink = 1;
                cameraY = 110;
                bonusTimer = 120;
                cameraX = 60;
                cameraX2 = 2200;
                timeLimit = 180000;
                break;
            case 17:
                hazardDrain = 3;
                healthRegen = 0;
                baseTimer = 1200;
                patrolTime = 18000;
                dangerRangeA = 200;
                blastDamage = 120;
                boltDamage = 240;
                shotDamage = 200;
                menuSelection = 160;
                levelIndex = 85;
                attackDamage = 140;
                hitCount = 190;
                attackDelay = 800;
                difficulty = 3;
                defaultObjectLink = 2;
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
        playerAction = 0;
        energy = 1024;
        cameraLocked = false;
        pendingAction = 0;
        setPlayerX(0);
        setPlayerY(0);
        pendingX = 0;
        pendingY = 0;
        hitBoxX = 0;
        hitBoxY = 0;
        nextAction = 0;
        busy = false;
        facingNow = false;
        grabArmed = false;
        aimX = 0;
        aimY = 0;
        checkpointX = 0;
        checkpointY = 0;
        anchorX = 0;
        anchorY = 0;
        climbing = false;
        climbOnCeiling = false;
        climbWallLeft = false;
        facingRight = true;
        facingFlags = 0;
        // These trackers use -1 and the fields above use 0, so code that checks for -1 sees them as
        // unset after a reset.
        pendingFacing = -1;
        tapTimer = 0;
        lastTapKey = -1;
        playerCurrentSprites = null;
        facingTargetIndex = -1;
        grabbedEnemy = -1;
        heldObject = -1;
        targetEnemy = -1;
        secondaryEnemy = -1;
        needsGround = false;
        atActiveExit = false;
        drainTimer = 0;
        lastUseAction = -1;
        strikeStarted = false;
        throwActive = false;
        airActionUsed = false;
    }

    /**
     * Zeroes the first five entries of both tables; both arrays must already hold at least five
     * elements, or this throws.
     */
    public static final void clearSlotTables() {
        for (int i = 0; i < 5; i++) {
            dialogParams[i] = 0;
            dialogTexts[i] = 0;
        }
    }

    /**
     * Builds one parallel array per enemy attribute, all of length count and indexed by enemy slot.
     * For count 0 or less, only maxEnemies changes and the previous arrays remain.
     */
    public final void allocEnemies(int count) {
        maxEnemies = count;
        if (maxEnemies > 0) {
            enemyIds = new short[maxEnemies];
            // Ids come from the running counter. With idCounter at 10, count 3 yields ids 10, 11 and 12
            // and leaves the counter at 13.
            for (int i = 0; i < maxEnemies; i++) {
                enemyIds[i] = (short) this.idCounter++;
            }
            enemyCounters = new short[maxEnemies];
            actorTargets = new short[maxEnemies];
            enemyTypes = new byte[maxEnemies];
            objHeld = new boolean[maxEnemies];
            cellSprite = new byte[maxEnemies];
            enemyAnimTimer = new byte[maxEnemies];
            enemyFrame = new byte[maxEnemies];
            dropType = new byte[maxEnemies];
            enemyInitialState = new byte[maxEnemies];
            enemyStunned = new boolean[maxEnemies];
            enemyKinds = new byte[maxEnemies];
            enemyHealth = new short[maxEnemies];
            enemyMaxHealth = new short[maxEnemies];
            enemyX = new short[maxEnemies];
            enemyY = new short[maxEnemies];
            enemyLeft = new short[maxEnemies];
            enemyTop = new short[maxEnemies];
            enemyMaxX = new short[maxEnemies];
            enemyMinX = new short[maxEnemies];
            enemyReach = new short[maxEnemies];
            enemyFlip = new short[maxEnemies];
        }
    }

    /**
     * Builds the parallel bullet arrays, all of length total; a negative total throws
     * NegativeArraySizeException before any later array is created.
     */
    public final void allocBullets(int total) {
        maxItems = total;
        itemX = new short[maxItems];
        itemY = new short[maxItems];
        itemLeft = new short[maxItems];
        itemTop = new short[maxItems];
        itemType = new byte[maxItems];
        itemKind = new byte[maxItems];
        itemSprite = new short[maxItems];
        itemSlot = new short[maxItems];
        itemPursue = new boolean[maxItems];
        // Draws maxEnemies fresh ids from the counter into enemyIds, so enemyIds must already exist
        // whenever maxEnemies is positive, which means allocEnemies has to run first.
        for (int i = 0; i < maxEnemies; i++) {
            enemyIds[i] = (short) this.idCounter++;
        }
    }

    /**
     * Registers the base sprite set and marks the game as started. Sprites 1024 and 1026 are added
     * before the five setSlotAnimation calls that refer to 1024, and 1025 is added after them.
     */
    public final void initSprites() {
        prepareSpriteSet(1024);
        prepareSpriteSet(1026);
        gameStarted = true;
        setSlotAnimation(2, 1024, 2);
        setSlotAnimation(3, 1024, 3);
        setSlotAnimation(4, 1024, 4);
        setSlotAnimation(0, 1024, 1);
        setSlotAnimation(1, 1024, 0);
        prepareSpriteSet(1025);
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
        enemySpritesNeeded = false;
        altEnemySpritesNeeded = false;
        maxEnemies = 0;
        enemyCount = 0;
        enemyIds = null;
        enemyCounters = null;
        actorTargets = null;
        enemyTypes = null;
        objHeld = null;
        cellSprite = null;
        enemyAnimTimer = null;
        enemyFrame = null;
        dropType = null;
        enemyInitialState = null;
        enemyStunned = null;
        enemyKinds = null;
        enemyHealth = null;
        enemyMaxHealth = null;
        enemyX = null;
        enemyY = null;
        enemyLeft = null;
        enemyTop = null;
        enemyMaxX = null;
        enemyMinX = null;
        enemyReach = null;
        enemyFlip = null;
        aiPatternCount = 0;
        aiPatternX = null;
        aiPatternY = null;
        if (bossFight) {
            playerExtraSprites = null;
            ambientSprites = null;
            bossEffectSprites = null;
            bossFight = false;
            bossTargetIndex = -1;
            mashCounter = 0;
            playerGrabbed = false;
            blockVisible = false;
            companionId = 0;
            blockRow = 0;
            blockLayer = 0;
            bossTimerD = 0;
            bossTimerE = 0;
            blockFrame = 0;
            bossTargetX = 0;
            bossTargetY = 0;
            blinkActive = false;
            bossActive = false;
            bossDefeated = false;
        }
    }

    /**
     * Drops the item-group arrays and resets their serial and cursor to zero.
     */
    public static final void clearPickups() {
        goalCount = 0;
        goalTotal = 0;
        goalX = null;
        goalY = null;
        goalIds = null;
        goalStates = null;
        propsNeeded = false;
    }

    /**
     * Drops every bullet array and sets maxItems to zero, so allocBullets must run again before
     * bullets are used.
     */
    public static final void clearEffects() {
        itemCount = 0;
        maxItems = 0;
        itemType = null;
        itemKind = null;
        itemSprite = null;
        itemSlot = null;
        itemX = null;
        itemY = null;
        itemLeft = null;
        itemTop = null;
        itemPursue = null;
        npcExtrasNeeded = false;
        npcSpritesNeeded = false;
    }

    /**
     * Drops debris, effect, hitbox and level data, and resets recordIndex to -1.
     */
    public static final void clearMapData() {
        debrisCount = 0;
        debrisKind = null;
        debrisY = null;
        debrisX = null;
        triggerCount = 0;
        triggerParams = null;
        triggerValues = null;
        triggerTypes = null;
        triggerX = null;
        triggerY = null;
        triggerCameraX = null;
        triggerCameraY = null;
        triggerWidth = null;
        triggerHeight = null;
        triggerEnabled = null;
        doorOpen = false;
        hasDoor = false;
        decorationX = null;
        decorationY = null;
        decorationTypes = null;
        levelData = null;
        recordIndex = -1;
    }

    /**
     * States 6, 17, 18, 19 and 23 run a full teardown that clears level, world, pickup, effect and
     * map data and then registers sprites again. States 7, 8, 9, 10 and 16 drop only finaleSprites.
     * Every other state changes nothing.
     */
    public final void resetForState(int state) {
        switch (state) {
            case 6:
            case 17:
            case 18:
            case 19:
            case 23:
                playerCurrentSprites = null;
                playerAltSprites = null;
                enemySprites = null;
                enemyPatchSprites = null;
                enemyAltSprites = null;
                npcSprites = null;
                npcExtraSprites = null;
                playerSprites = null;
                bossSprites = null;
                tileObjectSprites = null;
                hazardSprites = null;
                effectFrames = null;
                hudSprites = null;
                overlaySprites = null;
                // resetLevelState runs before clearWorld, so player fields are reset even when the boss
                // block inside clearWorld is skipped.
                resetLevelState();
                clearWorld();
                objectCount = 0;
                objectCountBack = 0;
                objectCountFront = 0;
                objectTypes = null;
                actorSolid = null;
                objectFrames = null;
                objectIds = null;
                objectX = null;
                objectY = null;
                objectActive = null;
                actorHitX = null;
                actorHitY = null;
                objectLinks = null;
                hitTileIndex = 0;
                collectMode = false;
                activeEnemies = 0;
                clearPickups();
                clearEffects();
                clearMapData();
                platformCount = 0;
                activeZone = -1;
                platformRangeY = null;
                platformRangeX = null;
                platformTypes = null;
                platformActive = null;
                platformDirX = null;
                platformDirY = null;
                platformPhase = null;
                platformX = null;
                platformY = null;
                platformTargetX = null;
                platformTargetY = null;
                bottomPanelShown = false;
                isNearExit = false;
                mapTiles = null;
                tileFlags = null;
                resetCamera();
                setScrollTarget(-1, -1);
                reserveStaticSprites(0);
                tileImage = null;
                resetInventory();
                // Resetting the counter here makes the next allocEnemies number its slots from 10 again.
                this.idCounter = 10;
                resetSlots();
                pendingAction = 0;
                dialogActive = false;
                alertShown = false;
                isTitleActive = false;
                isTitleShown = false;
                lockTimer = 0;
                alertActive = false;
                alertTimer = 0;
                summaryDirty = true;
                frameReady = true;
                redrawRequested = true;
                flagID = true;
                pausedByUser = false;
                // Registration comes last, after every array and flag has been cleared, so the new sprites
                // are not wiped by the steps above.
                initSprites();
                prepareSpriteSet(15360);
                prepareSpriteSet(13312);
                prepareSpriteSet(13313);
                prepareSpriteSet(13314);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 16:
                finaleSprites = null;
        }
    }

    /**
     * Forwards the message unchanged to loadLanguage.
     */
    public final void logMessage(String message) {
        loadLanguage(message);
    }
}
