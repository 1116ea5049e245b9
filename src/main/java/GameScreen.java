/*
 * Holds the shared state of a MIDP game canvas in static fields. It picks the music that fits the
 * current game state, and saves and loads settings and progress records through one byte buffer.
 * Screen geometry constants are worked out from SIZEX and SIZEY once, when the class loads, and
 * the static block fills fixed tables and footer positions. saveSettings and saveProgress write
 * fields in a fixed order with writeValue, each step moving the shared saveOffset forward.
 * loadSettings must read them back in the same order with readValue, so moving one write without
 * its matching read shifts every later field.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every GameScreen shares it and it outlives any one instance. Each
 * new instance also overwrites midlet and gameState in its constructor.
 */
public final class GameScreen extends BaseCanvas {
    /**
     * Frame and clock counters shared through static access like the rest of the game state.
     *
     * Scales every easing step (delta * frameDelta >> 7 or >> 6) and is subtracted from panTimer,
     * lockTimer and scriptWaitTimer, so it shares units with those timers.
     *
     * Elapsed time for this update. It accumulates into `tapTimer` and `drainTimer` and scales air
     * steering, where a speed of 30 is multiplied by `frameDelta` and shifted right by 8.
     *
     * Time step of the current frame; timers in enemyCounters and npcSeed are reduced by it, and
     * it is passed to advanceAnimation.
     *
     * Time of the current frame: every countdown here subtracts it and the glide and drift steps
     * scale with it.
     *
     * Time for the current frame. Every countdown here (enemyCounters[0], contactAttackTimer, grabAttackTimer, timeLimit,
     * shakeIntervalTimer, messageTimer, spawnInterval) subtracts it once per update, so they all share
     * its unit with reload values such as 1000 and 10000.
     *
     * Copied from frameTime at the start of each updateFrame; every countdown here subtracts it,
     * so all timers use frameTime's units.
     */
    public static int frameDelta;
    /**
     * Bit 512 decides whether drawStats adds text 85 at the bottom of the view.
     */
    // Time since the start, frameDelta added every frame
    public static int elapsedTime;
    /**
     * Held flags drive continuous movement and Pressed flags trigger one-shot transitions.
     * Released flags end a walk or climb step even while the opposite direction is still held.
     */
    // key states, filled by updateKeys()
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    /**
     * Edge and held key flags are read by the state handlers in updateFrame, after updateKeys
     * has run for the frame.
     */
    public static boolean keyUpHeld;
    /**
     * Key flags that paintMenu reads once per paint. keyUpPressed moves the highlight one row up and
     * keyDownPressed moves it one row down. ready or charged confirms the highlighted row, and
     * keySelectPressed leaves the menu. Only one of these is handled per paint, in that priority,
     * except on stage 22, where a move and a confirm can both apply in the same paint.
     */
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
     *
     * Screen size in pixels; the view fields below derive from these in static initialisation
     * order, so they must stay declared after them.
     *
     * Screen size in pixels, 176 by 208. Every highlight bar runs from the cursor sprite's right
     * edge up to x = SIZEX.
     *
     * The derived statics below are computed once at class initialisation from these defaults:
     * MAINX 176, MAINX2 88, MAINY 208-20=188, MAINY2 94, MAINY4 47, MAINX16 352.
     *
     * The 176 by 208 screen size seeds every derived size below; static initialisers run top to
     * bottom, so those values are taken from it once at class load.
     */
    public static int SIZEX = 176;
    public static int SIZEY = 208;

    /**
     * languageNames, languageLabels and languageFiles are parallel six-entry arrays that share one
     * language index. languageNames keeps its initializer text, while the constructor rebuilds
     * three entries of languageLabels.
     *
     * Parallel to languageLabels: the same index gives a language's display name and its text file.
     *
     * Parallel to languageLabels: entry i names the language whose text is in languageLabels[i].
     *
     * Parallel to languageLabels: entry i of each array describes the same language, so both arrays
     * must keep the same order and length.
     */
    public String[] languageNames = new String[] {
        "ENGLISH",
        "FRANÇAIS",
        "ITALIAN",
        "DEUTSCH",
        "ESPAÑOL",
        "PORTUGUÊS"
    };
    /**
     * Six language file names, one per entry, held as plain strings for the loader to pick from.
     *
     * Labels for the language lists on stages -5, 444 and 555, in selection order. Confirming a
     * row builds a file name from the first two characters of its label, so each label needs at
     * least two characters.
     *
     * Language names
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

    public Image upArrowImage = null;
    public Image downArrowImage = null;

    /**
     * Class fields initialize in declaration order, so SIZEY already holds 208 here and SIZEHY is
     * 104.
     *
     * Cached half screen height. 
     *
     * Computed once from `SIZEY` when the class initialises, so it keeps the value
     * `BaseCanvas` has at that moment.
     *
     * Derived once from the initial screen size, so changing SIZEY later does not update it
     * (208 >> 1 gives 104).
     *
     * Computed from SIZEY, so 104 by default; the gradient code uses 104-36=68 rows for
     * each half of its middle band.
     *
     * 208 >> 1, so 104 with the defaults.
     */
    public static int SIZEHY = SIZEY >> 1;
    /**
     * MAINX is 176 and MAINY is 188. The finals derived from them are fixed at class load: MAINX2
     * is 88, MAINY2 is 94 and MAINY4 is 47.
     *
     * MAINX2 and MAINY4 are computed once at class load (88 and 47 with the
     * defaults), so later changes to MAINX or MAINY do not move them.
     *
     * Static initialisers run in the order they appear, so MAINX takes SIZEX first and
     * the constants below are fixed once. With SIZEY 208, MAINY is 188, MAINY2 is 94
     * and MAINY4 is 47. Changing SIZEY later does not update them.
     *
     * These are computed from SIZEX and SIZEY when the class is initialised, so later
     * changes to those fields do not reach them. MAINY is 208 - 20 = 188, and several menus
     * black out the 20-pixel strip from y = 188 to 207 before paintSoftKeys draws into it.
     *
     * Viewport width. 
     *
     * Computed once at class load from SIZEX and SIZEY. Changing those later does not
     * update MAINX, MAINY or the final constants derived from them.
     *
     * Taken from BaseCanvas once, at class initialization. The two final half values below are
     * also computed then, so later changes to MAINX or SIZEY do not move them.
     */
    public static int MAINX = SIZEX;
    /**
     * Half of the view size, computed once when the class is initialised.
     *
     * MAINX2 is final and computed once from MAINX, so later changes to MAINX do not
     * move it; with the defaults it is 88.
     */
    public static final int MAINX2 = MAINX >> 1;
    /**
     * The view is the screen minus 20 rows: 208 - 20 gives 188.
     *
     * Viewport height. 
     *
     * The view is 20 px shorter than the screen, and every camera bound below is derived from
     * these two sizes.
     *
     * 20 pixels shorter than the screen, so with a 208-high screen the view is 188 high.
     *
     * Leaves a 20-pixel strip below the view, which drawHud fills once gameStarted is set. With
     * the default height of 208 this gives 188.
     *
     * Leaves a 20-pixel strip under the view, 188 pixels high, where drawScreen draws the loading
     * bar and prompt; MAINY2 is 94.
     *
     * 20 pixels shorter than the screen, so with the default height of 208 the view is 188 tall
     * and MAINY2 is 94.
     */
    public static int MAINY = SIZEY - 20;
    public static final int MAINY2 = MAINY >> 1;
    /**
     * A quarter of MAINY, which is 188 >> 2 = 47 at the default size. drawTip places its
     * text 10 pixels below it.
     */
    public static final int MAINY4 = MAINY >> 2;
    /**
     * A left shift by one doubles the value, so this is 352 and MAINY16 is 376.
     *
     * Twice the view size, 352 by 376, is the box inHitArea tests from cameraOffsetX and
     * cameraOffsetY.
     */
    public static final int MAINX16 = MAINX << 1;
    public static final int MAINY16 = MAINY << 1;

    /**
     * Source of the ids handed to enemy slots; it starts at 10 and resetForState sets it back to 10,
     * so numbering restarts with every full teardown.
     *
     * Next free sprite slot index; loaders hand out slots from here by post-increment, so slots
     * given to collectibles and NPCs follow one another within a load.
     *
     * Ids are handed out in rising order from 10 as readObjects creates the player, companion or
     * vehicle, objects, door and goal; nothing in this class resets it.
     */
    public int idCounter = 10;
    public static boolean gameStarted;
    /**
     * Set to true, together with saveErrorTextId 283, when saveSettings or saveProgress gets false
     * back from writeRecord.
     */
    public static boolean saveFailed;
    public static int saveErrorTextId;
    /**
     * Indexed by an actor's enemyTypes tier (0 to 2) when an actor turns into a pickup in
     * updateEnemy, choosing the animation passed to setSlotAnimation.
     */
    public static final int[] enemyAnimSetIds = {15360, 15360, 15362};
    public static final int[] npcAnimSetIds = {18432, 18433};
    public static int rewardHeal;
    public static int enemyHitDamage;
    public static int shotDamage;
    public static int firstBossStrikeDamage;
    public static int blastDamage;
    public static int boltDamage;
    public static int attackDamage;
    public static int secondBossHitDamage;
    public static int thirdBossComboDamage;
    public static int thirdBossGrabDamage;
    public static int thirdBossContactDamage;
    public static int thirdBossStunTime;
    /**
     * Equals MAINX2, which is 88.
     *
     * Copied once from the inherited MAINX2 at class initialisation; updateEnemy uses it as the
     * horizontal distance within which an actor counts as in range of the player.
     *
     * Half-width of the window above the player used by isOutsideWindow, isOutsideArea and the
     * hover targets.
     *
     * Takes MAINX2, 88, not a vertical value.
     */
    public static final int CENTER_X = MAINX2;
    public static int hazardDrain;
    public static int healthRegen;
    public static Random random = new Random();
    /**
     * The constructor starts it at 0. updateStateMusic and handleLifecycleEvent branch on it, and
     * state 17 is the one that pauses and loads gameplay music.
     *
     * Values 16 and 17 choose the arrow and top-bar layouts; other values draw no arrows.
     *
     * Selector for the switch in updateFrame; itemCursor and targetState record where a
     * confirmation, loading or transition step goes next.
     */
    public static int gameState;
    public static int itemCursor;
    /**
     * Phase counter shared by updateTransition and updateDialogPanel; each method gives the numbers
     * its own meaning and moves them forward as easing finishes.
     *
     * While non-zero, paintScene narrows the clip to start below dialogPanelHeight and skips
     * paintEdgeMarkers.
     */
    public static int pendingAction;
    public static int targetState;
    /**
     * Half the view minus one sixteenth of it on each axis.
     *
     * A band one sixteenth of the view wide on each side of the centre: with MAINX 176 this is
     * 88 - 11 = 77, and CENTER_RIGHT is 88 + 11 = 99. This relies on MAINX being initialised
     * above.
     *
     * These four bounds mark a band one eighth of the view wide or tall, centred on the screen; a
     * width of 240 gives 105 to 135.
     *
     * Half the view width less a sixteenth: 88 - 11 = 77 at the default width of 176.
     */
    // Bounds of the central area of the play view
    // Dead zone of the camera
    public static final int CENTER_LEFT = (MAINX >> 1) - (MAINX >> 4);
    /**
     * MAINX >> 4 is 11, so the horizontal bounds are 77 and 99. MAINY >> 4 is also 11, which puts
     * CENTER_TOP at 83 and CENTER_BOTTOM at 105.
     *
     * Static initializers run in textual order, so MAINY is already set here; a MAINY of
     * 188 gives 94 + 11 = 105.
     *
     * Half plus one sixteenth of `MAINY`; for a `MAINY` of 320 this is 160 + 20 = 180.
     *
     * With MAINX 240 the dead zone spans 120-15=105 to 120+15=135 px from the view's left
     * edge.
     *
     * Half the view height plus a sixteenth: 94 + 11 = 105 at the default view height of 188.
     *
     * Half the view width plus a sixteenth of it: 176 gives 88 + 11 = 99.
     */
    public static final int CENTER_RIGHT = (MAINX >> 1) + (MAINX >> 4);
    /**
     * With MAINY 188 this gives 94 - 11 = 83.
     */
    public static final int CENTER_TOP = (MAINY >> 1) - (MAINY >> 4);
    public static final int CENTER_BOTTOM = (MAINY >> 1) + (MAINY >> 4);
    /**
     * camera 
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int viewX;
    public static int viewY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int loadProgress;
    /**
     * Countdown in frameDelta units; updateSplash refills it to 2000 each time it runs out and advances
     * stage.
     */
    public static int splashTimer;
    public static int prevArrowX;
    public static int nextArrowX;
    public static Image tileImage = null;
    /**
     * saveProgress stores all fourteen entries as two-byte values. readValue(1) returns them
     * unsigned, so a stored -1 would come back as 65535.
     *
     * One short per stage, 14 in all, filled from the stored record by loadSavedProgress and zeroed by
     * resetProgress.
     *
     * Best score per stage, indexed by currentStage - 1 (stages 1 to 14). calculateScore writes it
     * and showStageInfo reads it.
     *
     * One value per stage, indexed by currentStage-1; in stage select a positive entry is shown
     * after text 32 and picks command 47, otherwise text 173 and command 86 are used.
     */
    public static short[] stageRecords = new short[14];
    /**
     * Level 1 shows interaction hint icon 5 and disables direction double-taps and the forward
     * object throw.
     *
     * Stages 3 and 10 change several bossType 0 rules below; on stage 3 updateFirstBoss runs with
     * noFear true.
     *
     * Both values start at 1. drawStageSelect highlights currentStage and draws every marker up to
     * highestUnlocked in the brighter colours.
     *
     * Kept between 1 and highestUnlocked by the left/right handling in stage select.
     *
     * Both start at 1; the stage-select view enables its left arrow while currentStage is above 1
     * and its right arrow while it is below highestUnlocked.
     */
    public static int currentStage = 1;
    /**
     * saveProgress stores lastPlayedStage and highestUnlocked as single bytes, so only the low 8
     * bits survive: 300 would be stored as 44.
     */
    public static int lastPlayedStage = 1;
    public static int highestUnlocked = 1;
    public static int mapType;
    public static int enemyCapacity;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * mapTiles is a row-major grid mapWidth cells wide and mapHeight rows tall; traceRay tests
     * each byte against a bit mask.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * One byte per map cell in row-major order, so cell (col, row) sits at row * mapWidth + col;
     * bytes index tileTypes and tileFlags during map building.
     *
     * Per-tile flags in row-major order with `mapWidth` tiles per row, so ±1 is a horizontal
     * neighbour and ±`mapWidth` a vertical one. Walls, ceilings and grip points test bit value
     * 2, while climb edges test bit value 1 on neighbouring tiles.
     */
    public static byte[] mapTiles;
    /**
     * Limits for the player position: X is clamped to [`minX`, `maxX`], and Y
     * only from below by `minY`.
     *
     * minY, minX and maxX clamp the unit after each move; there is no lower limit on how far it
     * can fall.
     */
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
    public static Sprite[] portraitSprites;
    public static boolean altCostumeLoaded = false;
    /**
     * drawProjectiles uses fixed indexes into this array: 12 for straight shots and 0..3 for trail
     * puffs.
     */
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
    public static int defaultHitsLeft;
    /**
     * Selects the unit's behaviour set (0, 1 or 2); other values skip the contact checks and the
     * state dispatch.
     */
    public static int bossType;
    /**
     * Always 0 or 1 once toggled, indexing aiPatternX and aiPatternY.
     */
    public static int bossTargetIndex;
    /**
     * Target point the unit glides toward while enemyState[0] is 10 in bossType 0.
     */
    public static int bossTargetX;
    public static int bossTargetY;
    /**
     * Turns on map collision in updateBoss; cleared every frame before dispatch and set again
     * by the chosen state.
     */
    public static boolean bossActive;
    /**
     * When set, a unit standing at the player's exact y pushes the player sideways.
     */
    public static boolean bossDefeated;
    public static int difficulty;
    /**
     * Counts down once per fire press during actions 74 and 75; the mash ends when it goes below
     * zero, so a value of 3 needs four presses (2, 1, 0, -1).
     */
    public static int mashCounter;
    /**
     * Index of the projectile holding the player; removeProjectile updates it when that entry is
     * moved.
     */
    public static int grabbedProjectile;
    public static boolean turnLeft;
    public static boolean attacking;
    public static boolean playerGrabbed;
    /**
     * Counts down by frameDelta while positive and can end slightly below zero; action 12 waits
     * for it to reach zero or less.
     */
    public static int cooldown;
    public static boolean blockVisible;
    /**
     * Loaded from patrolTime on entering state 6 and counted down in states 6 and 7.
     */
    public static int waitTimer;
    public static int companionId;
    /**
     * blockX and blockY are an anchor point; it follows the unit's velocity, or drifts by
     * blockDriftX and blockDriftY once the unit leaves it.
     */
    public static int blockX;
    public static int blockY;
    /**
     * Unit position minus anchor, stored when the unit departs; the anchor then moves by
     * value*frameDelta>>9, so 512 at frameDelta 16 gives 16 per frame.
     */
    public static int blockDriftX;
    public static int blockDriftY;
    public static int blockFrame;
    public static int bossEffectSlot;
    public static int contactAttackTimer;
    public static int grabAttackTimer;
    public static boolean flashing;
    public static int bossDeathPhase;
    /**
     * Counted down by frameDelta in updateFrame; while positive it makes paintScene fill the view
     * instead of drawing the sky.
     */
    public static int bossDeathTimer;
    /**
     * Cleared at the start of every updateBoss; only state 4 sets it again.
     */
    public static boolean blinkActive;
    public static int aiPatternCount;
    /**
     * Two patrol points chosen by bossTargetIndex.
     */
    public static short[] aiPatternX;
    public static short[] aiPatternY;
    public static boolean alertActive;
    public static int alertTimer;
    /**
     * player state 
     */
    public static int idleAction;
    /**
     * The action number the state machine dispatches on; the code reads it right after `setPlayerAnimation`
     * to decide the new action's entry effects.
     */
    public static int playerAction;
    /**
     * handleLifecycleEvent copies this into redrawNeeded whenever it receives event 1.
     *
     * While set, updateFrame runs updateTransition instead of gameplay, and paintScene redraws the
     * world layers only when redrawNeeded is set.
     */
    public static boolean cameraLocked;
    public static boolean redrawNeeded;
    /**
     * Kept within 0..1024 by takeDamage, where a negative amount heals.
     */
    public static int energy;
    /**
     * Fixed-point copies of the position (value << 8), written together with playerX/playerY by
     * setPlayerX/setPlayerY.
     *
     * Player position in 8.8 fixed point; `playerX` and `playerY` are these values shifted right by 8.
     */
    public static int playerFixedX;
    public static int playerFixedY;
    /**
     * Gameplay - player's X position. 
     */
    public static int playerX;
    /**
     * Gameplay - player's Y position. 
     */
    public static int playerY;
    /**
     * Y at the start of a fall, refreshed every update while in actions 45, 46 or 66; a later
     * landing compares against it to apply fall damage.
     */
    public static int fallStartY;
    /**
     * The player hit box refreshed by `updateHitBox`. Collision sweeps start from its leading edge
     * in the direction of travel.
     *
     * hitBoxX, hitBoxY, hitBoxWidth and hitBoxHeight form the player's rectangle used by all overlap
     * tests; halfHitBoxWidth and halfHitBoxHeight shift the shot aim inside it.
     */
    public static int hitBoxX;
    public static int hitBoxY;
    public static int hitBoxWidth;
    public static int hitBoxHeight;
    /**
     * Gap kept between the player and a wall or surface when snapping during climbs and jumps 15
     * and 17.
     */
    public static int halfHitBoxWidth;
    public static int halfHitBoxHeight;
    /**
     * A value of -1 means nothing is queued. Any other value becomes the action via `setPlayerAnimation` on
     * the first update where timer 5 is idle.
     */
    public static int nextAction;
    /**
     * Position to apply when the queued action starts; zero means none, so a coordinate of exactly
     * 0 cannot be queued.
     */
    public static int pendingX;
    public static int pendingY;
    /**
     * Facing to apply with the queued action; -1 means none.
     */
    public static int pendingFacing;
    public static boolean climbing;
    public static boolean climbOnCeiling;
    public static boolean climbWallLeft;
    /**
     * Gameplay - flag variable to know which way the player model is looking. 
     */
    public static boolean facingRight;
    /**
     * Bit value 2 mirrors horizontal motion (facing left) and bit value 1 negates vertical motion
     * (for example, clinging to a ceiling).
     */
    public static int facingFlags;
    /**
     * Double-tap state: `lastTapKey` holds the direction code of the last tap and stays armed
     * while `tapTimer` is at most 350.
     */
    public static int tapTimer;
    public static int lastTapKey;
    public static Sprite[] playerCurrentSprites;
    public static int facingTargetIndex;
    /**
     * Enemy index; removeEnemy rewrites it when the entry it points at is moved down to fill a
     * gap.
     *
     * Enemy and object indices use -1 for none; the `>= 0` checks below guard the array accesses.
     */
    public static int targetEnemy;
    public static int secondaryEnemy;
    public static int grabbedEnemy;
    public static int heldObject;
    public static boolean needsGround;
    public static boolean finisherReady;
    public static int drainTimer;
    public static int lastUseAction;
    public static boolean grabArmed;
    public static int ridingPlatform;
    public static boolean airActionUsed;
    public static boolean grabInFlight;
    public static boolean hitWall;
    public static boolean facingNow;
    public static boolean followAnchor;
    public static int aimX;
    public static int aimY;
    public static int checkpointX;
    public static int checkpointY;
    public static int anchorX;
    public static int anchorY;
    /**
     * Fixed queue of up to eight edge markers filled by queueBoundary; slot k of each pending
     * array describes the same marker, and pendingCount is the number of filled slots.
     *
     * Queue of boundary markers rebuilt every update and drawn by paintEdgeMarkers. Its parallel
     * arrays hold 8 slots.
     */
    public static int pendingCount = 0;
    public static byte[] pendingKind = new byte[8];
    public static short[] pendingXs = new short[8];
    public static short[] pendingYs = new short[8];
    public static byte[] pendingDir = new byte[8];
    /**
     * enemies 
     */
    public static int maxEnemies;
    public static int enemyCount;
    /**
     * Per-actor parallel arrays, all indexed by the same actor index. enemyX and enemyY hold the
     * actor's centre x and foot y, and enemyLeft and enemyTop hold the top-left corner of its 38x38
     * box.
     *
     * Slot 0 is the unit: enemyCounters[0] is a countdown, enemyKinds[0] its state machine step,
     * enemyState[0] its current action (animation id), and bit 2 of enemyFlip[0] means facing left.
     *
     * Index 0 serves as the unit's countdown. The state machines subtract frameDelta, act once it
     * goes negative, then reload it with attackDelay, 1000, 10000 or thirdBossStunTime.
     */
    public static short[] enemyCounters;
    /**
     * Enemy arrays are parallel and indexed 0..enemyCount-1; damageBoss and startBossDeath always act on
     * index 0.
     *
     * Parallel per-enemy arrays sharing the index held in `facingTargetIndex`, `grabbedEnemy` and
     * `anchorEnemy`.
     */
    public static boolean[] enemyStunned;
    /**
     * Paired with enemyFlip by index; together they select the entry that computeOffsets writes into
     * offsets.
     */
    public static short[] enemyIds;
    /**
     * Stores the foot y at which a fall started (case 7 saves it on entering state 24), so that
     * landing damage can be taken from the height fallen.
     */
    public static short[] actorTargets;
    public static boolean[] objHeld;
    public static byte[] enemyTypes;
    public static byte[] enemyInitialState;
    public static byte[] dropType;
    /**
     * Index 0 is the unit's state. Each case in updateSecondBoss and updateThirdBoss handles one value
     * and moves to another simply by assigning it.
     */
    public static byte[] enemyKinds;
    /**
     * Index 0 holds the unit's current animation id. updateThirdBoss reads it to choose the next
     * animation, and drawUnit reads it for the overlay on ids 63 to 65.
     */
    public static byte[] enemyState;
    public static byte[] enemyAnimTimer;
    public static byte[] enemyFrame;
    public static short[] enemyHealth;
    public static short[] enemyMaxHealth;
    /**
     * Indexed by followEnemy when the camera follows an enemy, and at index 0 when the goal line anchors
     * to the first enemy.
     */
    public static short[] enemyX;
    public static short[] enemyY;
    /**
     * Top-left of the unit's 38 by 38 box, rebuilt after every move.
     */
    public static short[] enemyLeft;
    public static short[] enemyTop;
    /**
     * Right and left patrol limits for kind 1: an actor past enemyMaxX is snapped back to it,
     * and one short of enemyMinX is snapped up to it.
     */
    public static short[] enemyMaxX;
    public static short[] enemyMinX;
    public static short[] enemyReach;
    /**
     * Bit 2 is the facing flag: when it is set, the horizontal step is negated.
     *
     * Index 0 is the facing, either 0 or 2. It is chosen by which side the player is on, tested
     * through bit 2 in the stage-13 reach check, and passed as the last argument to drawSprite.
     */
    public static short[] enemyFlip;
    /**
     * items 
     *
     * Number of live items in the bullet* arrays; updateItems walks indices below it, and stage
     * 6 spawns only while it is below maxItems.
     */
    public static int itemCount;
    public static int maxItems;
    public static int npcSeed;
    public static byte[] itemType;
    /**
     * Per-item parallel arrays. itemSprite holds the animation handle, itemX and itemY the
     * position, itemLeft and itemTop the box corner, itemState the item state and
     * itemPursue the drift direction.
     */
    public static short[] itemSprite;
    /**
     * Indexed by entity. updateSpawns stores here the enemy slot that owns the entity and rewrites
     * it whenever a slot is moved during removal.
     */
    public static short[] itemSlot;
    public static byte[] itemState;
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
    /**
     * Per-level feature switches, cleared at the start of each level load; entries 4, 7, 8 and 9
     * decide which optional sprite sets stage 4 loads.
     *
     * Set for each object kind that readObjects actually places in the object arrays.
     */
    public static boolean[] objectTypeUsed = new boolean[10];
    public static int objectCount;
    public static int objectCountBack;
    public static int objectCountFront;
    public static short[] objectIds;
    public static byte[] objectTypes;
    public static byte[] objectState;
    public static boolean[] objectActive;
    public static boolean[] actorSolid;
    public static short[] objectX;
    public static short[] objectY;
    public static short[] actorHitX;
    public static short[] actorHitY;
    public static short[] objectHitsLeft;
    public static int tremor;
    /**
     * triggers 
     */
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
    /**
     * Read as the tile edge to snap to after traceRay reports a hit: hitTileX for horizontal
     * probes, hitTileY for vertical ones.
     *
     * Side outputs of mapIndexAt, the pixel x and y of the last cell looked up; traceRay also
     * steps them by 16 as it scans.
     */
    public static int hitTileX;
    public static int hitTileY;
    public static boolean targetOnLeft;
    public static boolean strikeStarted;
    public static boolean alerted;
    public static boolean freeCamera;
    public static boolean throwActive;
    /**
     * Rectangle of the actor the player currently holds; updateEnemy moves it with that actor and
     * tests other actors against it.
     */
    public static int grabX;
    public static int grabY;
    /**
     * Set to 30 for a thrown object or 38 for a thrown enemy; `grabHeight` is set to the same
     * value.
     */
    public static int grabWidth;
    public static int grabHeight;
    /**
     * Shake countdown: while positive it drops by frameDelta each play frame and shakeOffset flips
     * between 2 and -2 every 128 units.
     */
    public static int shakeTimer;
    public static int shakeOffset;
    public static boolean collectMode;
    /**
     * Remaining landing targets; each landing in action 69 decrements it, and progress is shown as
     * (10 - `collectRemaining`) out of 10.
     */
    public static int collectRemaining;
    public static int collectibleCount;
    /**
     * The next three arrays hold six slots each, indexed by slot operands in the level script.
     *
     * Six-slot parallel arrays for falling enemies. Only indices below collectibleCount are live, and
     * removal keeps them dense by moving the last slot into the freed one.
     */
    public static int[] collectibleX = new int[6];
    public static int[] collectibleY = new int[6];
    /**
     * Sprite slots for the six collectibles, assigned in stage 6 only on level 6.
     */
    public static int[] collectibleSprite = new int[6];
    public static byte[] collectibleAnimBase = new byte[6];
    public static byte[] collectibleState = new byte[6];
    /**
     * Maps a slot number to the index of the item currently holding it; removeItem updates it when
     * an item moves.
     */
    public static int[] collectibleItem = new int[6];
    public static int rescueRemaining;
    public static int remainingEnemies;
    public static boolean rescueMode;
    public static boolean fightMode;
    // Picks the second in-game music track
    public static boolean altCostume;
    public static boolean altCostumeSaved;
    /**
     * Stored as the fifth byte of the settings record, 1 for true and 0 for false.
     *
     * Toggled by the second row of the stage 99 option list and the fourth row of the stage 6
     * list. While it is false, those rows show text 325 instead of their usual text.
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
    /**
     * Toggled by confirming on stage 5 and by the first option row of stage 99 and the third row
     * of stage 6. Switching it off calls soundManager.stop(-1) at once. While it is false, the rows
     * that reflect it on stages 99 and 6 read text 323.
     */
    // Music plays only while this is set
    public static boolean soundEnabled = false;
    /**
     * tryKnockoutMove refreshes slots 1 to 4 from unlockedFlags: slot 1 gates keyUpPressed, slot 2
     * gates keyDownPressed, and slots 3 and 4 gate the punch input by facing.
     *
     * Hint flags set here: 1 after a long fall, 2 enables the dive in jumps 15 and 17, 3 and 4
     * point the turn direction while holding, 5 marks something usable.
     *
     * drawHud checks these in the fixed priority 3, 1, 2, 4, 5; index 0 is never read there.
     */
    public static boolean[] keyHints = new boolean[6];
    /**
     * There are seven slots, but saveProgress stores only indices 0 to 3.
     *
     * Seven entries are cleared by resetProgress, but loadSavedProgress fills only the first four from
     * the record.
     *
     * advanceLevel sets entries 0 to 3 the first time stages 2, 5, 6 and 7 end. updateMovement
     * reads entry 0.
     *
     * unlockedFlags[0] gates the grab and interaction checks; a successful interaction sets
     * keyHints[2].
     *
     * Seven flags indexed by slot; case 11 of drawScreen only reads the neighbours of
     * selectedSlot, for slots 0 to 3.
     */
    public static boolean[] unlockedFlags = new boolean[7];
    /**
     * projectiles 
     */
    public static int projectileCount = 0;
    /**
     * Projectile pools hold 10 entries; spawnProjectile ignores requests once all 10 are in use.
     *
     * projectileX through projectileType are parallel arrays with ten slots, indexes 0 to 9, all cleared by
     * resetSlots.
     */
    public static short[] projectileX = new short[10];
    public static short[] projectileY = new short[10];
    /**
     * The meaning of this timer depends on the type: a countdown for types 0, 2, 3, 5 and 11, and
     * the current animation stage for types 6 to 9.
     */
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
    /**
     * Removal counters, one for each enemyTypes tier (0, 1, other), incremented when a kind-9 actor
     * is removed.
     */
    public static int enemyKillCount;
    public static int enemyKillScore;
    public static int tierOneKillCount;
    public static int tierOneKillScore;
    public static int tierTwoKillCount;
    public static int tierTwoKillScore;
    /**
     * Incremented once, when state 4 finishes action 25.
     */
    public static int bossKillCount;
    public static int bossKillScore;
    public static int knockoutCount;
    public static int knockoutScore;
    public static int bonusCount;
    public static int bonusScore;
    public static int levelBaseScore;
    public static int totalScore;
    public static int energyBonus;
    public static int timePenalty;
    /**
     * Each constructor overwrites this, so it always holds the app of the most recently built
     * GameScreen.
     */
    public static spiderman3MIDlet midlet;
    public static int levelTime;
    public static boolean tutorialHintPending;
    public static boolean hintPending;
    public static boolean exitMessagePending;
    /**
     * These two flags form a handshake: isRedrawPending arms exitRequested for the next frame,
     * which then clears both and skips that frame's state update.
     */
    public static boolean exitRequested = false;
    public static boolean isRedrawPending = false;
    public static int resumeTimer = 0;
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
    /**
     * Holds a one-shot command 1 to 4, acted on at the next updateFrame and then set to -1 so it
     * runs once.
     */
    public static int pendingCommand;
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
     *
     * The chosen language: 0 while none is chosen (English), otherwise the chosen row of the
     * language list plus one. With lang 0 that is languageFiles[savedLanguage - 1]; with a list of
     * digits it is the language of digit savedLanguage - 1.
     */
    public static int savedLanguage = 0;
    /**
     * Its default is 15. loadSettings casts the stored byte to byte, so a stored value above 127
     * comes back negative: 200 reads as -56.
     *
     * Selects the setDifficulty preset; only 15, 16 and 17 change anything, and resetOptions
     * restores 15.
     *
     * In damageBoss, the value 15 selects the threshold of 40 and the triple reward, instead of 60
     * and double.
     *
     * Starts at 15 and is replaced by a menuEntries value when a difficulty is confirmed on
     * stage 22. The start-game row of stage 7 checks it for 16 or 17 to choose currentIndex 28 or
     * 29.
     */
    public static int optionLevel = 15;
    /**
     * Only the exact text "ON" switches stage 7 to its six-entry list. Null or any other value
     * keeps the five-entry list, and the null check runs first so equals is never called on null.
     */
    public String getGamesFlag = null;
    /**
     * Refilled from getText(147) each time the six-entry list draws entry 4. It is drawn as
     * returned, without the upper-casing the other rows get.
     */
    public String getGamesText = null;
    public Image moreGamesSplash = null;
    public String langProperty = null;
    /**
     * Starts at -2 so that, without a "lang" application property, the negative value makes the
     * loader fall through to English.
     *
     * Chooses between layouts on stages 99 and 6. Stage 99 shows its five-row option list only
     * when this is 0 or at least 7. Stage 6 uses its raised layout when this is 0 or at least 2.
     * The starting value -2 selects the four-row option list and the plain settings layout.
     *
     * Starts at -2, so updateSplash's check goes to the title menu until a value of zero or more is
     * stored.
     */
    public long langValue = -2L;
    /**
     * Number of language rows drawn, and the upper clamp for langSelection and pauseLangSelection. The
     * loops index languageLabels directly, so it must not exceed the six labels. With 0, a down
     * press clamps the selection to -1, and a confirm would then index the labels at -1.
     */
    public static int languageCount;
    public static boolean cameraEasing = false;
    /**
     * Four-element scratch buffer that computeOffsets fills; the block and goal tests read only
     * element 0.
     *
     * Entries 1 and 2 are the X and Y offsets from the player used to place `aimX` and `aimY`.
     *
     * Entries 1 and 2 are the x and y offsets from an actor's foot point at which kind-4 shots are
     * spawned.
     *
     * Filled by computeOffsets; entries 1 and 2 place the spawned projectile relative to the unit.
     *
     * Elements 1 and 2 are added to the player position to get the start point of the goal line.
     */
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
    public static int dialogPanelWidth;
    public static int dialogPanelHeight;
    public static int dialogPanelStartHeight;
    public static int camGoalX;
    // Used to store the camera coord before moving
    public static int camGoalY;
    public static int cursorRow;
    public static int cursorCol;
    public static int portraitIndex;
    /**
     * Passed to layoutText together with hintTiles when a zone hint is shown.
     */
    public static final int[] menuLabelIds = {-3};
    public static final byte[] menuLabelOffsets = {20};
    public static final int[] titleSpriteIds = {-3};
    public static final byte[] titleTiles = {33};
    public static boolean isTitleShown;
    public static boolean isTitleActive;
    public static int lockTimer;
    public static int platformCount;
    /**
     * Index into the platform arrays of the zone the hit box is in, or -1 when there is none.
     */
    // -1 means no zone is active, which sends findActiveZone straight to its full scan.
    public static int activeZone = -1;
    public static boolean zoneNeedsKey;
    public static boolean zoneAllowed;
    public static boolean bottomPanelShown;
    public static final byte[] hintTiles;
    public static boolean autoMove;
    /**
     * Parallel platform tables indexed 0 to platformCount-1; X, Y, Left and Top are handed to
     * rectsOverlap as the zone rectangle, and Width and Height serve as the position the player is
     * moved back to.
     */
    public static short[] platformX;
    public static short[] platformY;
    public static short[] platformTargetX;
    public static short[] platformTargetY;
    public static short[] platformRangeX;
    public static short[] platformRangeY;
    /**
     * Indexes keyHints, which has six entries, so each kind must be in 0..5.
     */
    public static byte[] platformTypes;
    public static boolean[] platformActive;
    /**
     * Rule codes read by matchesZoneRule: DirX decides whether the zone is entered, and a nonzero
     * DirY marks a zone that needs a key.
     */
    public static byte[] platformDirX;
    public static byte[] platformDirY;
    public static byte[] platformPhase;
    /**
     * Each node word packs a type in bits 26 and up, a jump target in bits 8-15 and an action or
     * hint in the low byte. Bit 22 stops a forward search, bit 23 stops a backward search, and bit
     * 25 ends either search after one step.
     *
     * Read on stage 22 at index difficultySelection + 27, so it needs at least 30 entries.
     */
    public static int[] menuEntries;
    public static int menuWindowTop;
    public static int currentIndex;
    public static int menuPhase;
    /**
     * Read cursor into levelData; the seek methods leave it just past a -10000 marker, or at
     * levelData.length when the marker is not found.
     */
    public static int dataPos;
    /**
     * While positive, runStep only counts it down by frameDelta and runs no script.
     */
    public static int scriptWaitTimer;
    public static boolean isFadeReady;
    public static boolean isFading;
    /**
     * Cleared by runStep before each batch; runStep keeps calling runScriptStep for as long as it
     * stays true.
     */
    public static boolean isScriptLooping;
    public static short[] levelData;
    /**
     * Resource id of the script held in levelData, or -1 when none is (static block, clearMapData).
     * loadScript decodes only when asked for a different id.
     */
    public static int loadedLevelId;
    /**
     * While set, updateBoss only adds the velocity and returns.
     */
    public static boolean alertShown;
    public static boolean bannerPending;
    /**
     * followEnemy, followItem, followCollectible and followObject index the camera's scroll target in that
     * priority; a negative value means no target.
     */
    public static int followEnemy;
    public static int followItem;
    public static int followCollectible;
    public static int followObject;
    public static int anchorEnemy;
    public static int anchorObject;
    public static boolean coordsInTiles;
    public static int selectedSlot;
    public static boolean isNewGame;
    public static final byte[] labelKeys;
    public static final int[] labelValues;
    public static boolean isFinishedLevel;
    // Set while state 11 shows a newly unlocked move: music off, and closing it calls advanceLevel.
    public static boolean newMoveShown;
    /**
     * Current width of the menu highlight bar; updateMovement eases it toward highlightTargetWidth,
     * and setCursorIndex, handleActionKey and some menu transitions set it to the target at once.
     * Menus draw the cursor at SIZEX - highlightWidth - its width, so the bar is highlightWidth
     * wide.
     */
    public static int highlightWidth;
    /**
     * Width the highlight bar eases toward, chosen per menu (105, 100, 168, 150, 75 or 130) by
     * setCursorIndex, updateMovement and the menu transitions.
     */
    public static int highlightTargetWidth;
    /**
     * Set after every toggle of soundEnabled or messagesEnabled. This method only sets it and never
     * clears it.
     *
     * Delays a restart: counted by settingsSaveDelay, it sets pendingCommand to 2 after several frames.
     */
    public static boolean settingsSavePending;
    public int stepCount = 0;
    public static boolean continueAvailable;
    /**
     * One selection per menu, so a screen reopens on the row last highlighted. The transitions
     * into stages 22, 99, 89 and 555 reset the matching field first.
     */
    public int soundPromptSelection = 0;
    public int mainSelection = 0;
    public int difficultySelection = 0;
    public int optionSelection = 0;
    public int subSelection = 0;
    /**
     * Starts at 2 and stays within 2..4. It drives the second form of stage 89, whose rows are
     * numbered 2 to 4, so it can be compared with the loop index directly.
     */
    public int subSelectionAlt = 2;
    public int settingsSelection = 0;
    public int confirmSelection = 0;
    public int langSelection = 0;
    public int pauseLangSelection = 0;
    /**
     * Picks which form stage 89 shows. false gives the two-row list driven by subSelection, and
     * true gives the three-row list driven by subSelectionAlt.
     */
    public boolean movesUnlocked = false;
    /**
     * Set after a back (soft-right) key has been acted on in a state handler. The next paintMenu
     * runs clearInput and updateKeys before any menu reads keys, then clears it.
     */
    public boolean clearKeysPending = false;
    /**
     * Remembers which end of the six-entry stage 7 list was last reached: 0 after the top row, 1
     * after the bottom row. It decides whether rows 0..4 or 1..5 are shown, and whether downArrowImage
     * or upArrowImage is drawn in the corner.
     */
    private int mainListScrolled = 0;
    public static int[] dialogParams;
    public static int[] dialogTexts;
    public static boolean dialogPausesGame;
    public static boolean isDialogShown;
    public static int spawnTimer;
    // Counts down to the next spawn
    public static boolean isSpawnLeft;
    /**
     * Reduced by one for each actor removed through kind 9.
     */
    public static int enemyBudget;
    public static boolean bossHurtByTrigger;
    public static boolean retreating;
    public static int spawnInterval;
    public static int timeLimit;
    public static int shakeIntervalTimer;
    public static boolean itemSpawned;
    public static boolean itemCollected;
    public static int messageTimer;
    public static boolean isNearExit;
    public static final int[] gaugeEmptyColors;
    public static final int[] gaugeFillColors;
    public static final int[] gaugeBlinkColors;
    public static final int[] altGaugeEmptyColors;
    public static final int[] altGaugeFillColors;
    public static boolean bossTriggered;
    public static String objectiveText;
    public static String clockText;
    public static int lastSecond;
    public static boolean playViewEnabled;
    public static boolean frameReady;
    public static boolean redrawRequested;
    public static boolean hudPaintPending;
    /**
     * Set by the transitions below for the next screen. Entering a text screen sets commandPrimary
     * to -1 and bottomHintId to 9, and stage 6 sets commandPrimary to 120 and bottomHintId to 9 on
     * every paint.
     */
    public static int commandPrimary;
    public static int bottomHintId;
    public static int headerTextId;
    public static final int[] helpTextIds;
    public static final byte[] helpTextData;
    public static final int[] dialogTextIds;
    public static final byte[] dialogTextBytes;
    public static final int[] sideTiles;
    public static final byte[] sideTileTypes;
    public static final int[] resultsTextIds;
    public static final byte[] resultsTextData;
    public static final int[] menuPanelIds;
    public static final byte[] menuPanelBytes;
    public static final int[] introTextIds;
    public static final byte[] introTextData;
    public static final int[] stageInfoTextIds;
    public static final byte[] stageInfoTextData;
    public static int settingsSaveDelay;
    public static int moreGamesTimer;
    /**
     * A 4-pixel-wide strip created on the first prepareGradient call and read by drawGradientBand.
     */
    public static Image offscreenImage;
    /**
     * FOOTER_Y is the strip's height; FOOTER_Y_UPPER and FOOTER_Y_TEXT are the first rows of the 5-row
     * and 18-row bands inside it.
     */
    public static final int FOOTER_Y;
    public static final int FOOTER_Y_UPPER;
    public static final int FOOTER_Y_TEXT;
    public static Sprite[] fontSprites;
    /**
     * setFontSprites receives spriteList just before the cursor of the highlighted row is drawn. Rows
     * are spaced lineHeight + 2 pixels apart.
     */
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
    /**
     * Snapshot written by saveTextState and read back by restoreTextState; highlightColor,
     * firstVisible, showScrollBar, scrollThumbSize and scrollGain are not part of it.
     */
    public static String[] savedLines;
    public static byte[] savedLineData;
    public static int savedLineCount;
    public static boolean savedHighlightOn;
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
    /**
     * Instance field, unlike the static snapshot it guards; true from saveTextState until
     * restoreTextState.
     */
    public boolean hasSavedText = false;
    /**
     * Shared buffer that showMessage fills after clearTextBuffer.
     *
     * Shared scratch buffer: callers reset it with clearTextBuffer before appending.
     */
    public static StringBuffer textBuffer;
    public static int scrollStep;
    public static int bottomMargin;
    public int tileCount;
    public static int[] tileTypes;
    public int layerBits;
    public boolean alternateTiles = false;
    /**
     * Object records read before the final object arrays are built; stage 2 copies a middle run
     * and a tail run of them into debrisKind/Xs/Ys and then drops these arrays.
     *
     * Layer tiles share one set of arrays. Back entries use indices 0 to layerHalf - 1 and front
     * entries layerHalf to layerCapacity - 1. Each half grows from its low end (backStart,
     * frontStart) and its high end (backEnd, frontEnd) toward the middle.
     */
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
    /**
     * Tile overrides applied to mapTiles in stage 2 after the objects are placed; these arrays are
     * released afterwards.
     */
    public static short[] switchX;
    public static short[] switchY;
    public static byte[] switchFlags;
    /**
     * Bit reader state: bitIndex is the next byte to load, bitByte holds the current byte as 0 to
     * 255, and bitsLeft counts its high-order bits still unread.
     */
    public static byte[] bitData;
    public static int bitIndex;
    public static int bitByte;
    public static int bitsLeft;
    /**
     * One entry per palette index. Values 4 and 2 come from the map data, and an entry with
     * neither is set to 1 instead.
     */
    public static byte[] tileFlags;
    public static boolean cheatMode;
    public static boolean debugDisplay;
    /**
     * Counts the steps of cheatSequence matched so far; once it equals the sequence length, the
     * next key chooses a cheat.
     */
    public static int cheatIndex;
    public static boolean cheatWin;
    /**
     * One key mask per step, which handleCheatKey must see in order.
     */
    public static final int[] cheatSequence;
    /**
     * Layout of the 176x208 screen. The results table puts counts right-aligned at
     * leftColumnX + 5 = 43, left of the row labels centred on the 140-pixel page at x 18, and
     * values at rightColumnX + 20 = 158, the page's right edge; the dialog panel grows to
     * panelWidth; arrowX is the x of the dialog scroll arrows, dialogTop the y of the lower dialog
     * (46 high, 12 above the footer) and frameY the y of its portrait frame.
     */
    public static final int rightColumnX = MAINX - 38;
    public static final int leftColumnX = 38;
    public static final int panelWidth = MAINX;
    public static final int arrowX = MAINX - 10;
    public static final int dialogTop = MAINY - 12 - 46;
    public static final int frameY = dialogTop + 3;
    public static final int dialogWidth = MAINX - 57;
    /**
     * Widths of the centred title box and of the hint box with its 10-pixel margins.
     */
    public static final int titleBoxWidth = 140;
    public static final int hintBoxWidth = MAINX - 20;
    /**
     * The stage-select arrows: the left one starts at x 5 and the right one at rightArrowX,
     * both on row arrowY.
     */
    public static final int arrowY = 60;
    public static final int rightArrowX = SIZEX - 5;
    /**
     * Centre y of the main menu list, and the x of the centred 114-pixel and 140-pixel text boxes.
     */
    public static final int menuCenterY = SIZEY >> 1;
    public static final int marginX = (MAINX - 114) >> 1;
    public static final int textPageX = (MAINX - 140) >> 1;
    /**
     * Top row of the energy gauge in the footer, and the x of the right soft-key label.
     */
    public static final int gaugeTop = MAINY + 5;
    public static final int rightLabelX = SIZEX - 4;
    /**
     * The pause flag that resetForState clears with the others.
     */
    public static boolean pausedByUser;

    static {
        // The static block runs once at class load, after the field initializers above it, so
        // SIZEHY already holds 104 when FOOTER_Y is computed below.
        hintTiles = new byte[]{17};
        scriptWaitTimer = 0;
        loadedLevelId = -1;
        labelKeys = new byte[]{17, 17, 17};
        labelValues = new int[]{-3, -3, -3};
        settingsSavePending = false;
        dialogParams = new int[]{0, 0, 0, 0, 0};
        dialogTexts = new int[]{0, 0, 0, 0, 0};
        bossHurtByTrigger = false;
        retreating = false;
        spawnInterval = 0;
        // These five tables are parallel ten-entry int arrays. Being final fixes only the array
        // reference; their elements can still be changed.
        gaugeEmptyColors = new int[]{0, 3742231, 6571588, 3742231, 3742231, 3742231, 3742231, 1704962, 131072, 1245184};
        gaugeFillColors = new int[]{4392449, 13242114, 16732741, 13176578, 13176578, 13176578, 13176578, 8588034, 5244673, 7539201};
        gaugeBlinkColors = new int[]{0, 13290186, 16777215, 13224393, 13224393, 13224393, 13224393, 8618883, 5263440, 7566195};
        altGaugeEmptyColors = new int[]{0, 1518393, 4478308, 1518393, 1518393, 1518393, 1518393, 134938, 2, 2323};
        altGaugeFillColors = new int[]{75074, 159945, 4566271, 159945, 159945, 159945, 159945, 149891, 76880, 81779};
        objectiveText = new String();
        lastSecond = -1;
        // Each ints array here is built beside a bytes array of the same length (5, 1, 1, 1, 1, 11
        // and 2 entries), and the pairs are matched by length.
        helpTextIds = new int[]{66, -1, -2, -1, 69};
        helpTextData = new byte[]{33, 17, 17, 17, 17};
        dialogTextIds = new int[]{-3};
        dialogTextBytes = new byte[]{33};
        sideTiles = new int[]{-3};
        sideTileTypes = new byte[]{20};
        resultsTextIds = new int[]{70};
        resultsTextData = new byte[]{17};
        menuPanelIds = new int[]{-3};
        menuPanelBytes = new byte[]{17};
        introTextIds = new int[]{33, 79, 26, 27, 28, 29, 30, 31, 21, -1, 34};
        introTextData = new byte[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20};
        stageInfoTextIds = new int[]{-3, -3};
        stageInfoTextData = new byte[]{17, 17};
        settingsSaveDelay = 0;
        moreGamesTimer = 300;
        // Subtraction binds tighter than the shift, so this is 100 + (68 << 1) + 5 + 18, which is
        // 259. The two lines below then give FOOTER_Y_UPPER 236 and FOOTER_Y_TEXT 241.
        FOOTER_Y = 100 + (SIZEHY - 36 << 1) + 5 + 18;
        FOOTER_Y_UPPER = FOOTER_Y - 18 - 5;
        FOOTER_Y_TEXT = FOOTER_Y - 18;
        dialogLines = new String[5];
        highlightOn = false;
        savedHighlightOn = false;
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
        } catch (Exception ignored) {}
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
                showInGameMenu(true);
            }
            redrawNeeded = cameraLocked;
        }
        super.handleLifecycleEvent(event);
    }

    /**
     * Track numbers of 15 and above are ignored, but negative ones are not filtered. Nothing plays
     * unless soundEnabled is set and soundManager exists; for example, playMusic(3) with
     * soundEnabled false returns silently and reports nothing back.
     */
    public static final void playMusic(int track) {
        if (track >= 15) {
            return;
        }
        if (soundEnabled && soundManager != null) {
            soundManager.play(0, track);
        }
    }

    // Starts the music that belongs to the current game state, or stops it
    public static final void updateStateMusic() {
        // This stays -1 for states that start no music, and for state 11 while newMoveShown is
        // set; those paths end in stop(-1). It becomes 1 even when playMusic plays nothing, for
        // example with soundEnabled false, and then stop is skipped.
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
                if (!newMoveShown) {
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
     * Writes seven bytes in this order: the constant 3, the length 7, soundEnabled, introShown,
     * messagesEnabled, optionLevel and savedLanguage, with booleans stored as 1 or 0. The buffer goes to
     * record 2 through writeRecord. A false result only sets saveFailed and saveErrorTextId 283; the
     * fields themselves are left as they are.
     */
    public final void saveSettings() {
        saveOffset = 0;
        saveBuffer = new byte[settingsSize];
        writeValue(0, 3);
        writeValue(0, settingsSize);
        writeValue(0, soundEnabled ? 1 : 0);
        writeValue(0, introShown ? 1 : 0);
        writeValue(0, messagesEnabled ? 1 : 0);
        writeValue(0, optionLevel);
        writeValue(0, savedLanguage);
        if (!writeRecord(2, saveBuffer)) {
            saveFailed = true;
            saveErrorTextId = 283;
        }
    }

    /**
     * Writes the constant 3, the length 42, altCostume, lastPlayedStage, highestUnlocked,
     * fightMode to exitMessagePending and unlockedFlags[0..3] as single bytes, followed by
     * stageRecords as two-byte values. The buffer goes to record 1, and a failed write marks
     * saveFailed just as saveSettings does.
     */
    public final void saveProgress() {
        saveOffset = 0;
        saveBuffer = new byte[progressSize];
        writeValue(0, 3);
        writeValue(0, progressSize);
        writeValue(0, altCostume ? 1 : 0);
        writeValue(0, lastPlayedStage);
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
            saveFailed = true;
            saveErrorTextId = 283;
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
        soundEnabled = readValue(0) == 1;
        introShown = readValue(0) == 1;
        // This is applied as soon as introShown is read, before messagesEnabled and the two options are
        // decoded.
        applyIntroShown(introShown);
        messagesEnabled = readValue(0) == 1;
        // The byte cast turns stored values from 128 to 255 into negatives, while savedLanguage on
        // the next line stays in 0 to 255.
        optionLevel = (byte) readValue(0);
        savedLanguage = readValue(0);
    }

    /*
     * Holds the game's global state in static fields and resets it between screens. Settings come from
     * a stored record: matchesEntry loads it into saveBuffer and checks its header, then loadSavedProgress
     * reads the fields in a fixed order, or falls back to resetProgress and saveProgress when the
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
    public final void loadSavedProgress() {
        saveOffset = 0;
        if (!matchesEntry(1, progressSize)) {
            resetProgress();
            saveProgress();
            return;
        }
        // The first two values are read and discarded; the fields then follow in a fixed order, so
        // moving any of these reads shifts every later value into the wrong field.
        readValue(0);
        readValue(0);
        altCostume = readValue(0) == 1;
        this.lastPlayedStage = (byte) readValue(0);
        this.highestUnlocked = (byte) readValue(0);
        fightMode = readValue(0) == 1;
        // The current stage restarts at the stored lastPlayedStage value, not at a separately saved
        // stage.
        this.currentStage = GameScreen.lastPlayedStage;
        tutorialHintPending = readValue(0) == 1;
        hintPending = readValue(0) == 1;
        exitMessagePending = readValue(0) == 1;
        // Only flags 0 to 3 are stored. movesUnlocked turns true if any of them is set and is never
        // cleared here, so a true value from earlier survives a reload.
        for (int i = 1; i <= 4; i++) {
            unlockedFlags[(i - 1)] = readValue(0) == 1;
            if (unlockedFlags[(i - 1)]) {
                this.movesUnlocked = true;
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
        soundEnabled = false;
        introShown = false;
        applyIntroShown(false);
        messagesEnabled = true;
        optionLevel = 15;
    }

    /**
     * Default progress: first stage unlocked, the three flags tutorialHintPending, hintPending and exitMessagePending
     * set to true, all seven unlock flags cleared and every stage record zeroed. loadSavedProgress calls
     * it before saveProgress when no valid record exists.
     */
    public static final void resetProgress() {
        highestUnlocked = 1;
        lastPlayedStage = 1;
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
        saveBuffer = readRecord(id);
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
    public final boolean matchesEntry(int id, int expectedSize) {
        saveBuffer = null;
        saveBuffer = readRecord(id);
        // a valid record starts with the marker byte 3 followed by the expected key
        if ((saveBuffer != null) && (saveBuffer.length >= 2) && (saveBuffer[0] == 3) && (saveBuffer[1] == expectedSize)) {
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
                firstBossStrikeDamage = 120;
                blastDamage = 80;
                boltDamage = 140;
                shotDamage = 100;
                enemyHitDamage = 60;
                rewardHeal = 135;
                attackDamage = 100;
                secondBossHitDamage = 150;
                attackDelay = 1000;
                difficulty = 1;
                defaultHitsLeft = 0;
                thirdBossGrabDamage = 100;
                thirdBossContactDamage = 100;
                thirdBossComboDamage = 40;
                thirdBossStunTime = 3000;
                timeLimit = 240000;
                break;
            case 16:
                hazardDrain = 3;
                healthRegen = 1;
                baseTimer = 2200;
                patrolTime = 14000;
                firstBossStrikeDamage = 160;
                blastDamage = 100;
                boltDamage = 190;
                shotDamage = 150;
                enemyHitDamage = 110;
                rewardHeal = 110;
                attackDamage = 120;
                secondBossHitDamage = 170;
                attackDelay = 900;
                difficulty = 2;
                defaultHitsLeft = 1;
                thirdBossGrabDamage = 110;
                thirdBossContactDamage = 120;
                thirdBossComboDamage = 60;
                thirdBossStunTime = 2200;
                timeLimit = 180000;
                break;
            case 17:
                hazardDrain = 3;
                healthRegen = 0;
                baseTimer = 1200;
                patrolTime = 18000;
                firstBossStrikeDamage = 200;
                blastDamage = 120;
                boltDamage = 240;
                shotDamage = 200;
                enemyHitDamage = 160;
                rewardHeal = 85;
                attackDamage = 140;
                secondBossHitDamage = 190;
                attackDelay = 800;
                difficulty = 3;
                defaultHitsLeft = 2;
                thirdBossGrabDamage = 140;
                thirdBossContactDamage = 140;
                thirdBossComboDamage = 80;
                thirdBossStunTime = 1400;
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
        grabInFlight = false;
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
        heldObject = -1;
        grabbedEnemy = -1;
        targetEnemy = -1;
        secondaryEnemy = -1;
        needsGround = false;
        finisherReady = false;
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
            enemyState = new byte[maxEnemies];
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
        itemState = new byte[maxItems];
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
        tierOneKillCount = 0;
        tierOneKillScore = 0;
        tierTwoKillCount = 0;
        tierTwoKillScore = 0;
        bossKillCount = 0;
        bossKillScore = 0;
        knockoutCount = 0;
        knockoutScore = 0;
        bonusCount = 0;
        bonusScore = 0;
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
        enemyState = null;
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
            blockX = 0;
            blockY = 0;
            blockDriftX = 0;
            blockDriftY = 0;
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
        itemState = null;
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
     * Drops debris, effect, hitbox and level data, and resets loadedLevelId to -1.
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
        loadedLevelId = -1;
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
                // The player's own sheets stay: only the init pass and a costume change load them.
                playerCurrentSprites = null;
                enemySprites = null;
                enemyPatchSprites = null;
                enemyAltSprites = null;
                npcSprites = null;
                npcExtraSprites = null;
                bossSprites = null;
                tileObjectSprites = null;
                hazardSprites = null;
                trapSprites = null;
                bombSprites = null;
                debrisSprites = null;
                // resetLevelState runs before clearWorld, so player fields are reset even when the boss
                // block inside clearWorld is skipped.
                resetLevelState();
                clearWorld();
                objectCount = 0;
                objectCountBack = 0;
                objectCountFront = 0;
                objectTypes = null;
                actorSolid = null;
                objectState = null;
                objectIds = null;
                objectX = null;
                objectY = null;
                objectActive = null;
                actorHitX = null;
                actorHitY = null;
                objectHitsLeft = null;
                hitTileIndex = 0;
                collectMode = false;
                collectibleCount = 0;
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
                moveTileLayer(-1, -1);
                reserveStaticSprites(0);
                tileImage = null;
                dropTileMap();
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
                playViewEnabled = true;
                frameReady = true;
                redrawRequested = true;
                hudPaintPending = true;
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
     * Forwards the language file name unchanged to loadLanguage.
     */
    public final void switchLanguage(String file) {
        loadLanguage(file);
    }

    /*
     * Holds the game's shared state as static fields and fills it in two ways: a staged loader that
     * builds menus, levels and sprite sets, and per-frame helpers that turn input and entity changes
     * into flags and slot animations. runLoadStage does the work of the stage in loadProgress and then
     * always advances loadProgress by one, so a caller walks through the stages with repeated calls, and
     * the pass value picks which part of each stage runs. updateKeys reads the canvas key bit sets
     * once per frame into the static key flags that the rest of the game polls. The state setters
     * store a numeric state in an array and start the matching animation on that entity's sprite slot
     * through setSlotAnimation, with extra bookkeeping for enemies, bosses, collectibles and damage.
     */

    // Runs one loading stage; the pass number selects what part of the stage is done.
    public final void runLoadStage(int pass) {
        boolean initPass = pass == 2;
        boolean idlePass = pass == 7 || pass == 10;
        boolean finalPass = pass == 17;
        System.gc();
        switch (loadProgress) {
            case 0:
                if (initPass) {
                    // Each menu entry is a 4-byte big-endian int, so the resource length divided
                    // by 4 gives the entry count; bytes 00 01 02 03 decode to 0x00010203.
                    byte[] data = loadBytes(1028);
                    int count = data.length >> 2;
                    menuEntries = new int[count];
                    for (int idx = count - 1; idx >= 0; idx--) {
                        int offset = idx << 2;
                        // Masking each byte with 0xff keeps signed bytes such as -1 from spreading
                        // ones into the higher bits of the sum.
                        menuEntries[idx] = ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16)
                                + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
                    }
                    prepareGradient(0);
                    titleSprites = loadSprites(1032);
                    break;
                }
                // Level start: clears items, features, enemies, player and objects before the
                // level data is read, so nothing from the previous level survives into the new
                // one.
                if (finalPass) {
                    soundManager.reset(0);
                    objectCount = 0;
                    for (int idx = 0; idx < objectTypeUsed.length; idx++) {
                        objectTypeUsed[idx] = false;
                    }
                    enemyCount = 0;
                    clearScores();
                    clearWorld();
                    setDifficulty();
                    levelTime = 0;
                    pendingAction = 0;
                    levelComplete = false;
                    // Level resources are numbered from 5120, so level 1 reads resource 5120 and
                    // level 5 reads 5124.
                    loadMap(loadBytes(currentStage + 5120 - 1));
                    // Until the game is finished (fightMode), the player wears the costume the
                    // level's header names; after that the choice made before the stage stays.
                    if (!fightMode) {
                        altCostume = altCostumeSaved;
                    }
                    // Level 5 is a rescue level with six to rescue; since rescueRemaining was just
                    // set to 6, the objective reads the text for id 160 followed by "0 / 6".
                    if (currentStage == 5) {
                        rescueRemaining = 6;
                        rescueMode = true;
                        clearTextBuffer();
                        textBuffer.append(getText(160)).append(6 - rescueRemaining).append(" / ").append(6);
                        objectiveText = textBuffer.toString();
                    }
                }
                break;
            case 1:
                {
                    // The final pass builds the tile map; the init and idle passes fall through to
                    // the menu setup below, and other passes do nothing.
                    if (!initPass && !idlePass) {
                        if (finalPass) {
                            loadTileset(mapType, tileCount);
                            createTileMap(mapWidth, mapHeight, tileImage, 16, 16);
                            int tile = 0;
                            for (int row = 0; row < mapHeight; row++) {
                                for (int col = 0; col < mapWidth; col++) {
                                    // Walks the cells in row-major order with a running index, so
                                    // tile equals row * mapWidth + col; tile values are the cell's
                                    // type plus one.
                                    setTile(col, row, 1 + tileTypes[mapTiles[tile]]);
                                    tile++;
                                }
                            }
                            byte firstTile = mapTiles[0];
                            if (mapType == 2) {
                                // tiles of type 5 stacked on each other: the lower one becomes the first tile
                                for (int idx = 0; idx < mapTiles.length - mapWidth; idx++) {
                                    int type = tileTypes[mapTiles[idx]];
                                    int below = tileTypes[mapTiles[idx + mapWidth]];
                                    if (type == 5 && type == below) {
                                        mapTiles[idx + mapWidth] = firstTile;
                                    }
                                }
                            }
                            // Remapping happens after setTile, so the tile layer shows the
                            // type-based values while mapTiles keeps the remapped ones; tileTypes
                            // is released afterwards and cannot be used by later stages.
                            for (int idx = 0; idx < mapTiles.length; idx++) {
                                mapTiles[idx] = tileFlags[mapTiles[idx]];
                            }
                            tileTypes = null;
                        }
                        break;
                    }
                    // Language selection runs on the init pass only; idle passes skip straight to
                    // rebuilding the menu.
                    if (initPass) {
                        if (midlet.getAppProperty("lang") != null) {
                            langProperty = midlet.getAppProperty("lang");
                            // Integer.parseInt throws NumberFormatException on a non-numeric
                            // property, and nothing here catches it.
                            langValue = Integer.parseInt(langProperty);
                        }
                        // Codes 2 to 6 pick one fixed language, 0 keeps the full six-language
                        // menu, other positive values list menu languages digit by digit, and 1 or
                        // a missing property gives English.
                        if (langValue >= 0L && langValue != 1L) {
                            if (langValue == 2L) {
                                loadLanguage("FR.utf");
                            } else if (langValue == 3L) {
                                loadLanguage("IT.utf");
                            } else if (langValue == 4L) {
                                loadLanguage("DE.utf");
                            } else if (langValue == 5L) {
                                loadLanguage("ES.utf");
                            } else if (langValue == 6L) {
                                loadLanguage("PO.utf");
                            } else if (langValue == 0L) {
                                if (savedLanguage > 0) {
                                    loadLanguage(languageFiles[savedLanguage - 1]);
                                } else {
                                    loadLanguage("EN.utf");
                                }
                                languageCount = 6;
                            } else if (langValue != 0L) {
                                // each digit of the property picks one language for the menu
                                languageCount = langProperty.length();
                                for (int idx = 0; idx < languageCount; idx++) {
                                    char digit = langProperty.charAt(idx);
                                    int code = Integer.parseInt(new StringBuffer().append(digit).toString());
                                    for (int lang = 1; lang <= languageNames.length; lang++) {
                                        if (lang == code) {
                                            languageLabels[idx] = languageNames[lang - 1];
                                        }
                                    }
                                }
                                // savedLanguage is a row of this list plus one; the row's digit
                                // names the language.
                                if (savedLanguage > 0) {
                                    loadLanguage(languageFiles[langProperty.charAt(savedLanguage - 1) - '1']);
                                } else {
                                    loadLanguage("EN.utf");
                                }
                            }
                        } else {
                            loadLanguage("EN.utf");
                        }
                    }
                    menuSprites = loadSprites(1030);
                    spriteList = loadSprites(1034);
                    setCursorIndex(16);
                    // Start values: prevArrowX 20 pixels right of the centred label of the current
                    // entry, nextArrowX 20 pixels left of it (a label 60 wide gives halfWidth 30:
                    // 88 + 30 + 20 = 138 and 88 - 30 - 20 = 38). showStageInfo and showLevelIntro
                    // set 5 and rightArrowX before either arrow is drawn.
                    int halfWidth = textWidth(getText(menuEntries[currentIndex] & 0xff)) >> 1;
                    prevArrowX = MAINX2 + halfWidth + 20;
                    nextArrowX = MAINX2 - halfWidth - 20;
                    // Missing arrow images are ignored and the fields stay as they were, so
                    // drawing code has to allow for null images.
                    try {
                        upArrowImage = Image.createImage("/up.png");
                        downArrowImage = Image.createImage("/down.png");
                    } catch (Exception e1) {}
                    // The sound prompt highlights its "no" row until soundEnabled becomes true,
                    // the row on which showSoundPrompt places the cursor.
                    if (!soundEnabled) {
                        soundPromptSelection = 1;
                    } else {
                        soundPromptSelection = 0;
                    }
                    if (midlet.getAppProperty("GetGames") != null) {
                        getGamesFlag = midlet.getAppProperty("GetGames");
                        // With GetGames set to "ON" a text link is used and the break leaves the
                        // switch before the splash image is loaded; any other value loads the
                        // splash image instead. loadProgress still advances after the break.
                        if (getGamesFlag != null && getGamesFlag.equals("ON")) {
                            getGamesText = getText(294);
                            break;
                        }
                        try {
                            moreGamesSplash = Image.createImage("/MoreGamesSplash.png");
                        } catch (Exception e1) {}
                    }
                    break;
                }
            case 2:
                {
                    if (initPass || !finalPass) {
                        break;
                    }
                    // The final object list puts the last frontHighCount pending records first
                    // and then debrisCount records taken from layerHalf. With 10 pending
                    // records, start 3, debrisCount 4 and tail 2, the total is 6: slots 2 to 5 get
                    // pending 3 to 6 and slots 0 to 1 get pending 8 to 9.
                    int total = debrisCount + frontHighCount;
                    debrisKind = new short[total];
                    debrisX = new short[total];
                    debrisY = new short[total];
                    System.arraycopy(layerTiles, layerHalf, debrisKind, total - debrisCount, debrisCount);
                    System.arraycopy(layerX, layerHalf, debrisX, total - debrisCount, debrisCount);
                    System.arraycopy(layerY, layerHalf, debrisY, total - debrisCount, debrisCount);
                    System.arraycopy(layerTiles, layerCapacity - frontHighCount, debrisKind, 0, frontHighCount);
                    System.arraycopy(layerX, layerCapacity - frontHighCount, debrisX, 0, frontHighCount);
                    System.arraycopy(layerY, layerCapacity - frontHighCount, debrisY, 0, frontHighCount);
                    debrisCount = total;
                    // Static sprites come from the first backLowCount pending records and
                    // from the backHighCount records just before layerHalf, walking
                    // backwards from layerHalf - 1; they are placed here because the
                    // pending arrays are dropped right after.
                    reserveStaticSprites(backLowCount + backHighCount);
                    for (int idx = 0; idx < backLowCount; idx++) {
                        addStaticSprite(tileObjectSprites[layerTiles[idx]], layerX[idx], layerY[idx], 0);
                    }
                    for (int idx = 0; idx < backHighCount; idx++) {
                        int source = layerHalf - 1 - idx;
                        addStaticSprite(tileObjectSprites[layerTiles[source]], layerX[source], layerY[source], 0);
                    }
                    if (switchX != null) {
                        // Patches are applied from last to first, so when two patches hit the same
                        // cell the one with the lower index is written last and wins.
                        for (int idx = switchX.length - 1; idx >= 0; idx--) {
                            int tile = mapIndexAt(switchX[idx], switchY[idx]);
                            mapTiles[tile] = switchFlags[idx];
                        }
                    }
                    layerTiles = null;
                    layerX = null;
                    layerY = null;
                    switchX = null;
                    switchY = null;
                    switchFlags = null;
                    System.gc();
                    break;
                }
            case 3:
                if (!initPass && !idlePass && finalPass) {
                    // Player sprite sets are reloaded only when the wanted costume differs from
                    // the one already loaded; if they match, only the animations are reset.
                    boolean loadAlt = altCostume && !altCostumeLoaded;
                    boolean restoreNormal = !altCostume && altCostumeLoaded;
                    if (loadAlt || restoreNormal) {
                        playerSprites = loadPatchedSprites(13316, loadBytes(loadAlt ? 13324 : 13329));
                        playerAltSprites = loadPatchedSprites(13317, loadBytes(loadAlt ? 13325 : 13326));
                        playerExtraSprites = loadPatchedSprites(13318, loadBytes(loadAlt ? 13327 : 13328));
                        if (restoreNormal) {
                            // Going back to the normal costume fills entries 247 to 256 with entry
                            // 268, the same step stage 12 takes after its first load.
                            for (int idx = 247; idx <= 256; idx++) {
                                playerSprites[idx] = playerSprites[268];
                            }
                        }
                        altCostumeLoaded = loadAlt;
                        playerEffectSprites = loadPatchedSprites(13315, loadAlt ? loadBytes(13323) : null);
                        prepareSpriteSet(13312);
                        prepareSpriteSet(13313);
                    }
                    idleAction = altCostume ? 1 : 0;
                    setSlotAnimation(7, 13312, 25);
                    // Level 14 always uses base animation 1, whatever the costume.
                    idleAction = currentStage == 14 ? 1 : idleAction;
                    playerAction = idleAction;
                    setSlotAnimation(7, 13312, 25);
                    setPlayerAnimation(playerAction);
                }
                break;
            case 4:
                if (initPass) {
                    // The sound player is created on the init pass; level loads call reset on it
                    // in stage 0, so this stage must have run on the init pass before any level
                    // load.
                    soundManager = new SoundPlayer(this, 15);
                    break;
                }
                if (finalPass) {
                    // Each optional hazard set loads only if the level data turned on its feature
                    // flag.
                    if (objectTypeUsed[4]) {
                        hazardSprites = loadSprites(6148);
                        prepareSpriteSet(6144);
                    }
                    if (objectTypeUsed[7]) {
                        trapSprites = loadSprites(6149);
                        prepareSpriteSet(6145);
                    }
                    if (objectTypeUsed[8]) {
                        bombSprites = loadSprites(6150);
                        prepareSpriteSet(6146);
                    }
                    if (objectTypeUsed[9]) {
                        debrisSprites = loadSprites(6151);
                        prepareSpriteSet(6147);
                    }
                }
                break;
            case 5:
                if (initPass) {
                    hudSprites = loadSprites(1031);
                    idCounter = 10;
                    resetSlots();
                    setDifficulty();
                    initSprites();
                    break;
                }
                if (finalPass) {
                    if (enemySpritesNeeded) {
                        enemySprites = loadPatchedSprites(15363, loadBytes(15369));
                        enemyPatchSprites = loadSprites(15364);
                        // Entries 135 to 148 of the enemy set (14 sprites) are replaced by patch
                        // sprites 0 to 13.
                        int target = 135;
                        int source = 0;
                        while (target <= 148) {
                            enemySprites[target] = enemyPatchSprites[source];
                            target++;
                            source++;
                        }
                    }
                    if (altEnemySpritesNeeded) {
                        enemyAltSprites = loadSprites(15365);
                        prepareSpriteSet(15362);
                    }
                    if (hasDoor) {
                        extraSprites = loadSprites(22528);
                    }
                }
                break;
            case 6:
                // As in stage 1, the final pass does the level work, the init pass loads the
                // common enemy sprites, and idle or other passes do nothing.
                if (!initPass && !idlePass) {
                    if (finalPass) {
                        // Level 6 is the collecting level: it takes six sprite slots for
                        // collectibles, aims for 10 items (objective text for id 162 followed by
                        // "0 / 10") and makes sure six NPCs exist.
                        if (currentStage == 6) {
                            collectibleSprites = loadSprites(17409);
                            prepareSpriteSet(17408);
                            for (int idx = 0; idx < 6; idx++) {
                                collectibleSprite[idx] = idCounter++;
                            }
                            spawnInterval = 10000;
                            collectMode = true;
                            collectRemaining = 10;
                            clearTextBuffer();
                            textBuffer.append(getText(162)).append(10 - collectRemaining).append(" / ").append(10);
                            objectiveText = textBuffer.toString();
                            if (itemCount == 0) {
                                allocBullets(6);
                            }
                            npcExtrasNeeded = true;
                            npcSpritesNeeded = true;
                            // The mask keeps the low 12 bits, so the seed is in 0 to 4095.
                            npcSeed = random.nextInt() & 0xfff;
                            if (altCostume != altCostumeSaved) {
                                changeCostume(0);
                            }
                            itemSpawned = false;
                            itemCollected = false;
                            shakeIntervalTimer = 30000;
                            messageTimer = 1000;
                        }
                        if (currentStage == 9) {
                            spawnTimer = 6000;
                            enemyBudget = 15;
                        }
                        if (itemCount > 0) {
                            if (npcSpritesNeeded) {
                                byte[] patch = null;
                                if (currentStage == 14) {
                                    patch = loadBytes(18438);
                                }
                                npcSprites = loadPatchedSprites(18434, patch);
                                prepareSpriteSet(18432);
                            }
                            if (npcExtrasNeeded) {
                                npcExtraSprites = loadSprites(18435);
                                prepareSpriteSet(18433);
                            }
                            // NPC slots are handed out after any collectible slots, one for
                            // every entry of the pool, so the NPCs spawned later (stage 6) get
                            // their own; each starts with no target (-1) and in state 0.
                            for (int idx = 0; idx < maxItems; idx++) {
                                itemSprite[idx] = (short) idCounter++;
                                itemSlot[idx] = -1;
                                setNpcState(idx, 0);
                            }
                            // On level 14 the first NPC starts in state 6 instead of 0.
                            if (currentStage == 14) {
                                setNpcState(0, 6);
                            }
                        }
                    }
                    break;
                }
                if (initPass) {
                    commonEnemySprites = loadSprites(15363);
                    prepareSpriteSet(15360);
                }
                break;
            case 7:
                if (finalPass) {
                    for (int idx = 0; idx < enemyCount; idx++) {
                        // Enemies of kind 0 start in state 0 and every other kind in state 1.
                        setEnemyState(idx, enemyKinds[idx] == 0 ? 0 : 1);
                    }
                    for (int idx = 0; idx < objectCount; idx++) {
                        setObjectState(idx, objectState[idx]);
                    }
                    // On level 4, enemy 3 starts in state 18, which setEnemyState marks as down.
                    if (currentStage == 4) {
                        setEnemyState(3, 18);
                    }
                }
                break;
            case 8:
                if (finalPass) {
                    setSlotAnimation(8, 1026, 0);
                    gameStarted = false;
                    cameraEasing = false;
                    // With easing off, centerCameraOn aims the camera 32 pixels ahead of the player
                    // in the facing direction and updateCamera closes the whole gap at once, so the
                    // first frame starts already in place.
                    centerCameraOn(playerX + (facingRight ? 32 : -32), playerY);
                    updateCamera();
                    cameraEasing = true;
                }
                break;
            case 9:
                if (finalPass) {
                    if (propsNeeded) {
                        propSprites = loadSprites(16385);
                        prepareSpriteSet(16384);
                    }
                    for (int idx = 0; idx < goalCount; idx++) {
                        setSlotAnimation(goalIds[idx], 16384, 0);
                    }
                }
                break;
            case 10:
                if (initPass || !finalPass || !hasBackgroundLayer) {
                    break;
                }
                ambientSprites = loadSprites(21504);
                break;
            case 11:
                // Only boss levels use this stage; bossType picks one of three loaders, and any
                // other value loads nothing.
                if (finalPass && bossFight) {
                    if (bossType == 0) {
                        bossSprites = loadSprites(12289);
                        prepareSpriteSet(12288);
                        setFirstBossAnimation(9);
                        setSlotAnimation(companionId, 12288, 14);
                        enemyKinds[0] = 2;
                        enemyCounters[0] = 0;
                        if (currentStage == 3) {
                            // Level 3 picks target 0 or 1 at random from the lowest bit of the
                            // next random int.
                            bossTargetIndex = random.nextInt() & 1;
                            bossTargetX = aiPatternX[bossTargetIndex];
                            bossTargetY = aiPatternY[bossTargetIndex];
                        }
                        break;
                    }
                    if (bossType == 1) {
                        bossSprites = loadSprites(10241);
                        prepareSpriteSet(10240);
                        setSecondBossAnimation(2);
                        enemyKinds[0] = 0;
                        enemyCounters[0] = (short) attackDelay;
                        bossTargetIndex = 1;
                        bossTargetX = aiPatternX[bossTargetIndex];
                        bossTargetY = aiPatternY[bossTargetIndex];
                        playerGrabbed = false;
                        grabbedProjectile = -1;
                        break;
                    }
                    if (bossType == 2) {
                        bossSprites = loadPatchedSprites(13316, loadBytes(11269));
                        bossExtraSprites = loadSprites(11266);
                        // Entries 222 to 242 of the boss set (21 sprites) are replaced by extra
                        // sprites 0 to 20.
                        int target = 222;
                        int source = 0;
                        while (target <= 242) {
                            bossSprites[target] = bossExtraSprites[source];
                            target++;
                            source++;
                        }
                        bossEffectSprites = loadSprites(11265);
                        prepareSpriteSet(11264);
                        setThirdBossAnimation(59);
                        playerGrabbed = false;
                        enemyKinds[0] = 2;
                        contactAttackTimer = 8000;
                        grabAttackTimer = -1;
                    }
                }
                break;
            case 12:
                if (initPass) {
                    // On the init pass the player sets are loaded for whichever costume is
                    // current, and altCostumeLoaded records it so stage 3 can skip the reload when
                    // nothing changed.
                    altCostumeLoaded = altCostume;
                    playerSprites = loadPatchedSprites(13316, loadBytes(altCostumeLoaded ? 13324 : 13329));
                    playerAltSprites = loadPatchedSprites(13317, loadBytes(altCostumeLoaded ? 13325 : 13326));
                    playerExtraSprites = loadPatchedSprites(13318, loadBytes(altCostumeLoaded ? 13327 : 13328));
                    playerEffectSprites = loadPatchedSprites(13315, altCostume ? loadBytes(13323) : null);
                    for (int idx = 247; idx <= 256; idx++) {
                        playerSprites[idx] = playerSprites[268];
                    }
                    prepareSpriteSet(13312);
                    prepareSpriteSet(13313);
                    prepareSpriteSet(13314);
                    setSlotAnimation(7, 13312, 25);
                }
                break;
            case 13:
                // The final pass resets the level state and starts the stage script; the init and idle
                // passes load the finale sprites instead.
                if (!initPass && !idlePass) {
                    if (finalPass) {
                        resetLevelState();
                        bannerPending = false;
                        // The stage's start script runs only when the costume in use is the one
                        // the level's header names.
                        if (altCostume == altCostumeSaved) {
                            loadScript(8194);
                            seekMarkerPair(currentStage, true);
                            alertShown = true;
                            frameReady = true;
                        }
                        randomizeFlags();
                    }
                    break;
                }
                finaleSprites = loadPatchedSprites(23552, loadBytes(23554));
                break;
            case 15:
                {
                    if (initPass) {
                        backdrop = loadImage(7168);
                    }
                    // Runs on every pass that reaches this stage, not just the init or final pass.
                    releaseStream((DataInputStream) null);
                    System.gc();
                    if (finalPass) {
                        setViewport(SIZEX, MAINY);
                    }
                    break;
                }
            default:
                break;
        }
        loadProgress++;
    }

    // Translates the raw key bit sets into the key flags; in the first level's tutorial
    // a key that is not allowed yet brings up a hint dialog.
    public final void updateKeys() {
        int down = this.keysDown;
        int released = this.keysReleased;
        int pressed = this.keysPressed;
        boolean upAllowed = true;
        boolean downAllowed = true;
        boolean leftAllowed = true;
        boolean rightAllowed = true;
        boolean fireAllowed = true;
        // The permissions apply only while the tutorial has not been skipped, in state 17 on level
        // 1 with sub-state 0; everywhere else every key is allowed.
        if (!debugDisplay && gameState == 17 && currentStage == 1 && pendingAction == 0) {
            upAllowed = keyHints[1];
            downAllowed = keyHints[2];
            leftAllowed = keyHints[3];
            rightAllowed = keyHints[4];
            fireAllowed = keyHints[5];
            // For each allowed key, the test is true when the pressed set holds a bit outside that
            // key's own mask; 0xfeffffbf is the inverse of the down mask. A hint shows at most
            // once, because tutorialHintPending is cleared whether or not the dialog opened.
            if ((upAllowed && (pressed & ~0x40002) > 0 || downAllowed && (pressed & 0xfeffffbf) > 0
                    || leftAllowed && (pressed & ~0x100004) > 0 || rightAllowed && (pressed & ~0x400020) > 0
                    || fireAllowed && (pressed & ~0x200100) > 0) && tutorialHintPending) {
                if (messagesEnabled) {
                    // Input is disabled and the game paused before the dialog opens with text 231;
                    // sub-state 1 also stops this check from running again.
                    isTitleShown = false;
                    clearSlotTables();
                    dialogTexts[0] = 231;
                    pendingAction = 1;
                    dialogActive = true;
                    isDialogShown = true;
                    packDialogEntries(dialogParams, dialogTexts);
                    dialogPanelHeight = 0;
                    dialogPanelWidth = dialogPanelHeight;
                    showNextDialogEntry();
                }
                tutorialHintPending = false;
            }
        }
        keyLeftHeld = leftAllowed && (down & 0x100004) != 0;
        keyRightHeld = rightAllowed && (down & 0x400020) != 0;
        keyUpHeld = upAllowed && (down & 0x40002) != 0;
        keyDownHeld = downAllowed && (down & 0x1000040) != 0;
        keyLeftReleased = (released & 0x100004) != 0;
        keyRightReleased = (released & 0x400020) != 0;
        keyUpReleased = (released & 0x40002) != 0;
        keyDownReleased = (released & 0x1000040) != 0;
        keyLeftPressed = leftAllowed && (pressed & 0x100004) != 0;
        keyRightPressed = rightAllowed && (pressed & 0x400020) != 0;
        keyUpPressed = upAllowed && (pressed & 0x40002) != 0;
        keyDownPressed = downAllowed && (pressed & 0x1000040) != 0;
        keyFirePressed = fireAllowed && (pressed & 0x200100) != 0;
        keySoftPressed = (pressed & 0x20000000) != 0;
        keySelectPressed = (pressed & 0x8008010) != 0;
        // The raw pressed bits are recorded, not the filtered flags.
        if (cheatMode) {
            handleCheatKey(pressed);
        }
    }

    /**
     * Animations above 7 always switch back to the normal sprite set. When the normal set is in
     * use, bit 0 of facingFlags is cleared so that the flag stays linked to the alternate set.
     */
    public final void setPlayerAnimation(int anim) {
        if (anim > 7 && climbing) {
            climbing = false;
        }
        playerAction = anim;
        setSlotAnimation(5, climbing ? 13313 : 13312, anim);
        playerCurrentSprites = climbing ? playerAltSprites : playerSprites;
        if (!climbing) {
            facingFlags &= ~1;
        }
    }

    /**
     * Each boss setter stores the animation as enemy 0's state and plays it on enemy 0's slot with
     * that boss's animation set.
     */
    public final void setFirstBossAnimation(int anim) {
        enemyState[0] = (byte) anim;
        setSlotAnimation(enemyIds[0], 12288, anim);
    }

    public final void setSecondBossAnimation(int anim) {
        enemyState[0] = (byte) anim;
        setSlotAnimation(enemyIds[0], 10240, anim);
    }

    /**
     * Animations 63 to 65 also play effect animations 0 to 2 on the boss effect slot; for example,
     * anim 64 plays effect 1.
     */
    public final void setThirdBossAnimation(int anim) {
        enemyState[0] = (byte) anim;
        setSlotAnimation(enemyIds[0], 13312, anim);
        if (anim >= 63 && anim <= 65) {
            setSlotAnimation(bossEffectSlot, 11264, anim - 63);
        }
    }

    /**
     * States 17 and 18 mark the enemy as down and refresh the counters. A hit-reaction state (21 to
     * 42) sets mode 7 and returns early, so states 17 to 19 set mode 8 only when isHitReactionState
     * is false for them.
     */
    public final void setEnemyState(int enemy, int state) {
        enemyState[enemy] = (byte) state;
        setSlotAnimation(enemyIds[enemy], enemyAnimSetIds[enemyTypes[enemy]], state);
        enemyStunned[enemy] = state == 18 || state == 17;
        if (enemyStunned[enemy]) {
            randomizeFlags();
        }
        // Stores the enemy's kind at the time of this state change.
        dropType[enemy] = enemyKinds[enemy];
        if (isHitReactionState(state)) {
            setEnemyBehaviour(enemy, 7);
            return;
        }
        if (state >= 17 && state <= 19) {
            setEnemyBehaviour(enemy, 8);
        }
    }

    public final void setNpcState(int npc, int state) {
        itemState[npc] = (byte) state;
        setSlotAnimation(itemSprite[npc], npcAnimSetIds[itemType[npc]], state);
    }

    /**
     * The animation played is the collectible's base frame plus its state, so base 4 with state 2
     * plays animation 6; state 2 also plays sound 13.
     */
    public final void setCollectibleState(int index, byte state) {
        collectibleState[index] = state;
        setSlotAnimation(collectibleSprite[index], 17408, collectibleAnimBase[index] + state);
        if (state == 2) {
            playMusic(13);
        }
    }

    /**
     * Health can go below zero; only an enemy in state 22 or 23 moves to state 38 when its health
     * reaches zero or less.
     */
    public final void damageEnemy(int enemy, int damage) {
        enemyHealth[enemy] -= damage;
        if (enemyHealth[enemy] <= 0 && (enemyState[enemy] == 22 || enemyState[enemy] == 23)) {
            setEnemyState(enemy, 38);
        }
        // In the alternate costume every hit also drains the player's energy. With idleAction 15,
        // damage of 40 or more costs three times its value (50 costs 150). Otherwise, damage of 60
        // or more costs double (60 costs 120), and smaller damage costs its own value.
        if (altCostume) {
            if (idleAction == 15) {
                takeDamage(-(damage >= 40 ? damage * 3 : damage), false, false);
                return;
            }
            takeDamage(-(damage >= 60 ? damage << 1 : damage), false, false);
        }
    }

    /*
     * Holds the whole play state as static parallel arrays for enemies, items, effects and
     * projectiles, and runs the per-frame rules that act on them. Each pool stays packed in indexes
     * 0..count-1: spawning writes at the count and increments it, and removal copies the last entry
     * into the freed index while swapping the sprite handle so no handle is lost. The player's
     * position is kept both as whole units and in 8-bit fixed point, and the hit box must be
     * recomputed with updateHitBox after any change to the climbing or action state, because projectile
     * collisions read it. Each frame, updateProjectiles moves, ages and collides projectiles by type,
     * calling takeDamage on hits, and drawProjectiles renders them relative to the camera that
     * updateCamera eases toward its target. Player health is kept within 0..1024, and low health
     * raises a one-time guide dialog and an alert timer.
     */

    /**
     * Subtracts damage from enemy slot 0, then sets that slot's action and state for the current
     * bossType. When its health reaches 0 or below, it switches to the death sequence through
     * startBossDeath. When altCostume is set, the player is healed through a negative takeDamage. For
     * example, at difficulty 15 a 40-point hit heals 120 and a 39-point hit heals 39. At any other
     * difficulty, a 60-point hit heals 120 and a 59-point hit heals 59.
     */
    public final void damageBoss(int damage) {
        bossHurtByTrigger = false;
        enemyHealth[0] -= damage;
        if (bossType == 0) {
            setFirstBossAnimation(19);
            enemyKinds[0] = 5;
        } else if (bossType == 1) {
            setSecondBossAnimation(7);
            enemyKinds[0] = 5;
            playMusic(10);
        } else if (bossType == 2) {
            setThirdBossAnimation(46);
            enemyKinds[0] = 6;
            playMusic(10);
        }
        if (enemyHealth[0] <= 0) {
            startBossDeath();
        }
        if (altCostume) {
            if (optionLevel == 15) takeDamage(-(damage >= 40 ? damage * 3 : damage), false, false);
            else takeDamage(-(damage >= 60 ? damage << 1 : damage), false, false);
        }
    }

    /**
     * Starts the boss death sequence: a 500-unit timer from phase 0 and the death action and state
     * for the current bossType.
     */
    public final void startBossDeath() {
        bossDeathTimer = 500;
        bossDeathPhase = 0;
        if (bossType == 0) {
            setFirstBossAnimation(21);
            enemyKinds[0] = 4;
        } else if (bossType == 1) {
            setSecondBossAnimation(8);
            enemyKinds[0] = 4;
            // Walks the projectiles backward because removeProjectile moves the last entry into
            // the freed index. Going forward would skip the moved entry.
            for (int i = projectileCount - 1; i >= 0; --i) {
                byte kind = projectileType[i];
                if (kind == 7 || kind == 8 || kind == 6 || kind == 9) removeProjectile(i);
            }
        } else if (bossType == 2) {
            setThirdBossAnimation(46);
            enemyKinds[0] = 5;
        }
    }

    public static final void startAlert(int delay) {
        alertActive = true;
        alertTimer = delay;
    }

    /**
     * Subtracts amount from energy, so a negative amount heals. When interrupt is set, a climbing
     * player is knocked off the surface through knockPlayerDown, and any other player plays one of
     * two hurt frames (43 or 44, picked by the low random bit), then returns to the held action or
     * to action 19. delayAfter starts a 600-unit alert. The result is clamped to 0..1024. If health
     * ends at or below 341 while no alert is running, a 1000-unit alert starts.
     */
    public final void takeDamage(int amount, boolean interrupt, boolean delayAfter) {
        energy -= amount;
        if (interrupt) {
            if (climbing) {
                knockPlayerDown();
                // knockPlayerDown changes the position and flags, so the hit box must be recalculated
                // before any further collision test.
                updateHitBox();
            } else {
                nextAction = needsGround ? idleAction : 19;
                setPlayerAnimation(43 + (random.nextInt() & 1));
                airActionUsed = needsGround;
            }
        }
        if (delayAfter) startAlert(600);
        scrollEnabled = true;
        if (energy <= 0) {
            energy = 0;
            if (savedHighlightOn) return;
            // A player already marked as dying, or in action 66, is left as is; otherwise
            // knockPlayerDown knocks the player down at zero health.
            if (playerAction != 66) knockPlayerDown();
        } else if (energy > 1024) {
            energy = 1024;
        } else if (altCostume && energy < 512 && hintPending) {
            // first drop below half health shows a guide message once
            if (messagesEnabled) {
                isTitleShown = false;
                clearSlotTables();
                dialogTexts[0] = 242;
                pendingAction = 1;
                dialogActive = true;
                isDialogShown = true;
                packDialogEntries(dialogParams, dialogTexts);
                dialogPanelHeight = 0;
                // The panel opens from zero width and zero height.
                dialogPanelWidth = dialogPanelHeight;
                showNextDialogEntry();
            }
            hintPending = false;
        }
        if (!alertActive && energy <= 341) startAlert(1000);
    }

    /* positions are also kept in 8-bit fixed point */
    public static final void setPlayerY(int y) {
        // For example, y = 10 gives playerFixedY = 2560.
        playerY = y;
        playerFixedY = playerY << 8;
    }

    public static final void setPlayerX(int x) {
        playerX = x;
        playerFixedX = playerX << 8;
    }

    /**
     * The item box is 19 units left of its x position. Its top is 38 units above y, except in
     * state 6, where the top is at y. For example, x = 100 and y = 200 give left 81 and top 162.
     */
    public static final void updateItemBounds(int i) {
        itemLeft[i] = (short) (itemX[i] - 19);
        itemTop[i] = (short) (itemY[i] - (itemState[i] == 6 ? 0 : 38));
    }

    /**
     * Knocks the player into hurt action 46 with a fall (19) queued; a climbing player is first
     * moved off the surface it was attached to. Actions 0 and 2 are tested against the top or
     * bottom edge of the current hit box, so this must run before updateHitBox changes that box. If
     * that edge is blocked, the method shows frame 87 and returns early, leaving nextAction
     * unchanged. Actions 1 and 3 move the player 19 units sideways, then 32 units down if the spot
     * 16 units above the box is blocked, otherwise 16 units down.
     */
    public final void knockPlayerDown() {
        if (climbing) {
            if (playerAction == 2 || playerAction == 0) {
                if (isBlocked(playerX, climbOnCeiling ? hitBoxY + hitBoxHeight : hitBoxY, 2)) {
                    climbing = false;
                    facingFlags &= ~1;
                    setPlayerAnimation(87);
                    setPlayerY(climbOnCeiling ? playerY + 16 : playerY);
                    return;
                }
                setPlayerY(playerY + (climbOnCeiling ? 38 : 0));
            } else if (playerAction == 3 || playerAction == 1) {
                setPlayerX(playerX + (climbWallLeft ? 19 : -19));
                if (isBlocked(playerX, hitBoxY - 16, 2)) {
                    setPlayerY(playerY + 16 + 16);
                } else {
                    setPlayerY(playerY + 16);
                }
            }
        }
        climbing = false;
        // Clears bit 0 of facingFlags, which flips vertical motion (set on a ceiling, for example).
        facingFlags &= ~1;
        setPlayerAnimation(46);
        nextAction = 19;
    }

    /**
     * Bit 1 of facingFlags (facing left) is set when the wall is on the left, and the other bits
     * are kept. The fall an air action queued is dropped, so the grip holds when its loop wraps.
     */
    public final void startWallGrip(boolean wallOnLeft) {
        climbing = true;
        climbWallLeft = wallOnLeft;
        facingFlags = facingFlags & ~2 | (climbWallLeft ? 2 : 0);
        setPlayerAnimation(3);
        nextAction = -1;
    }

    /**
     * Does nothing when the enemy pool is full. Otherwise it fills every parallel array at index
     * enemyCount: a 38x19 box anchored at the bottom centre, patrol limits and reach in 16-unit
     * steps, and a draw flip of 0 when reverse is set, otherwise 2. setEnemyState is called before the
     * count is incremented, so it acts on the new entry.
     */
    public final void spawnEnemy(int slot, int x, int y, int type,
                                     int health, int reach, int state,
                                     int leftRange, int rightRange, boolean reverse) {
        if (enemyCount == maxEnemies) return;
        objHeld[enemyCount] = false;
        dropType[enemyCount] = 0;
        enemyTypes[enemyCount] = (byte) type;
        enemyInitialState[enemyCount] = (byte) state;
        enemyStunned[enemyCount] = false;
        enemyKinds[enemyCount] = (byte) state;
        enemyAnimTimer[enemyCount] = 1;
        enemyFrame[enemyCount] = 1;
        enemyHealth[enemyCount] = (short) health;
        enemyMaxHealth[enemyCount] = (short) health;
        enemyX[enemyCount] = (short) x;
        enemyY[enemyCount] = (short) y;
        enemyLeft[enemyCount] = (short) (enemyX[enemyCount] - 19);
        enemyTop[enemyCount] = (short) (enemyY[enemyCount] - 38);
        setPatrolLimits(enemyCount, leftRange, rightRange);
        enemyReach[enemyCount] = (short) (reach * 16);
        enemyFlip[enemyCount] = (short) (reverse ? 0 : 2);
        setEnemyState(enemyCount, 1);
        ++enemyCount;
    }

    /**
     * Patrol limits around the current x in 16-unit steps. For example, x = 160 with leftRange 2
     * and rightRange 3 gives minX 128 and maxX 208.
     */
    public static final void setPatrolLimits(int i, int leftRange, int rightRange) {
        short x = enemyX[i];

        enemyMaxX[i] = (short) (x + rightRange * 16);
        enemyMinX[i] = (short) (x - leftRange * 16);
    }

    /**
     * Once the count reaches maxItems - 1, it is first decremented, so the new item overwrites the
     * last used entry. At most maxItems - 1 items are ever live.
     */
    public final void spawnItem(int x, int y, int state,
                                int type, int slot, boolean pursue) {
        if (itemCount == maxItems - 1) --itemCount;
        itemType[itemCount] = (byte) type;
        itemX[itemCount] = (short) x;
        itemY[itemCount] = (short) y;
        updateItemBounds(itemCount);
        itemSlot[itemCount] = (short) slot;
        itemPursue[itemCount] = pursue;
        setNpcState(itemCount, state);
        ++itemCount;
    }

    /**
     * Fills the gap with the last item. Sprite handles are swapped rather than copied, so the
     * handle of the removed item parks in the now-unused last entry.
     */
    public final void removeItem(int index) {
        --itemCount;
        short savedSprite = itemSprite[index];

        itemSprite[index] = itemSprite[itemCount];
        itemSprite[itemCount]  = savedSprite;

        itemSlot[index] = itemSlot[itemCount];
        // The moved item's slot must now point at its new index; a negative slot means no slot.
        if (itemSlot[index] >= 0) collectibleItem[itemSlot[index]] = index;

        itemType[index] = itemType[itemCount];
        itemState[index] = itemState[itemCount];
        itemX[index]    = itemX[itemCount];
        itemY[index]    = itemY[itemCount];
        itemLeft[index] = itemLeft[itemCount];
        itemTop[index]  = itemTop[itemCount];
        itemPursue[index] = itemPursue[itemCount];
    }

    /**
     * Same swap-with-last removal as removeItem, guarded so the count never goes below zero.
     */
    public static final void removeEnemy(int index) {
        --enemyCount;
        if (enemyCount < 0) {
            enemyCount = 0;
            return;
        }
        short savedId = enemyIds[index];
        enemyIds[index]    = enemyIds[enemyCount];
        enemyIds[enemyCount] = savedId;

        enemyTypes[index]  = enemyTypes[enemyCount];
        actorTargets[index] = actorTargets[enemyCount];
        objHeld[index] = objHeld[enemyCount];
        enemyInitialState[index] = enemyInitialState[enemyCount];
        dropType[index]  = dropType[enemyCount];
        enemyStunned[index]  = enemyStunned[enemyCount];
        enemyKinds[index]   = enemyKinds[enemyCount];
        // The moved actor keeps its own state: its animation slot came along with enemyIds.
        enemyState[index]  = enemyState[enemyCount];
        enemyFrame[index] = enemyFrame[enemyCount];

        enemyHealth[index] = enemyHealth[enemyCount];
        enemyMaxHealth[index] = enemyMaxHealth[enemyCount];

        enemyX[index] = enemyX[enemyCount];
        enemyY[index] = enemyY[enemyCount];
        enemyLeft[index] = enemyLeft[enemyCount];
        enemyTop[index] = enemyTop[enemyCount];

        enemyMaxX[index] = enemyMaxX[enemyCount];
        enemyMinX[index] = enemyMinX[enemyCount];

        enemyReach[index]  = enemyReach[enemyCount];
        enemyFlip[index]  = enemyFlip[enemyCount];

        // If the target was the last entry, it has just moved to index.
        if (enemyCount == targetEnemy) targetEnemy = index;
    }

    /**
     * Trigger data is plain values, so the last entry is copied over index with no swap.
     */
    public static final void removeTrigger(int index) {
        --triggerCount;
        triggerParams[index] = triggerParams[triggerCount];
        triggerValues[index] = triggerValues[triggerCount];
        triggerX[index]   = triggerX[triggerCount];
        triggerY[index]   = triggerY[triggerCount];
        triggerCameraX[index] = triggerCameraX[triggerCount];
        triggerCameraY[index] = triggerCameraY[triggerCount];
        triggerWidth[index]   = triggerWidth[triggerCount];
        triggerHeight[index]   = triggerHeight[triggerCount];
        triggerTypes[index]  = triggerTypes[triggerCount];
    }

    /**
     * Tests the enemy's reach band against the player hit box: a band 2*reach wide centred on
     * enemyX, starting 8 units above its top and 45 units tall. For example, reach 2 in
     * spawnEnemy gives 32 here, so the band is 64 units wide.
     */
    public static final boolean isPlayerInReach(int index) {
        short reach = enemyReach[index];

        return rectsOverlap(enemyX[index] - reach, enemyTop[index] - 8, reach << 1, 45, hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight);
    }

    /**
     * True when the point lies less than 38 units above or below the player and between 1 and 39
     * units ahead on the side being faced.
     */
    public static final boolean isFacingTarget(int x, int y) {
        int deltaX = x - playerX;
        int deltaY = Math.abs(y - playerY);
        if (facingRight) {
            return (deltaY < 38 && deltaX > 0 && deltaX < 40);
        }
        return deltaY < 38 && deltaX < 0 && deltaX > -40;
    }

    /**
     * Requires exactly the same y as the player and less than 40 units of horizontal distance.
     */
    public static final boolean isInRangeX(int x, int y) {
        int distance = Math.abs(x - playerX);
        return (y == playerY && distance < 40);
    }

    public final void startShake(int ms) {
        // A zero request falls back to 400.
        shakeTimer = (ms == 0) ? 400 : ms;
    }

    /**
     * While climbing, actions 1 and 3 (on a wall) use an upright 16x38 box whose side is set by
     * climbWallLeft, and the other actions a flat 38x16 box just below or above playerY depending
     * on climbOnCeiling. Actions 15 and 17 use a 38x38 box centred on the player. Everything else
     * uses a 38x38 box standing on playerY.
     */
    public static final void updateHitBox() {
        if (climbing) {
            if (playerAction != 3 && playerAction != 1) {
                hitBoxX = playerX - 19;
                hitBoxY = playerY - (climbOnCeiling ? 0 : 16);
                hitBoxWidth = 38;
                hitBoxHeight = 16;
            } else {
                hitBoxX = playerX + (climbWallLeft ? 0 : -16);
                hitBoxY = playerY - 19;
                hitBoxWidth = 16;
                hitBoxHeight = 38;
            }
        } else if (playerAction == 17 || playerAction == 15) {
            hitBoxX = playerX - 19;
            hitBoxY = playerY - 19;
            hitBoxWidth = 38;
            hitBoxHeight = 38;
        } else {
            hitBoxX = playerX - 19;
            hitBoxY = playerY - 38;
            hitBoxWidth = 38;
            hitBoxHeight = 38;
        }
        halfHitBoxWidth = hitBoxWidth >> 1;
        halfHitBoxHeight = hitBoxHeight >> 1;
    }

    /**
     * Each axis moves toward its target. With cameraEasing on and a gap larger than 2, it moves by
     * frameDelta * gap >> 7 and snaps to the target if that overshoots or comes out zero. For
     * example, a gap of 100 with frameDelta 32 moves 25, while frameDelta 200 would give 156 and
     * snaps to 100. Gaps of up to 2, or any gap with smoothing off, are closed at once.
     */
    public final void updateCamera() {
        int targetDeltaX = cameraTargetX - viewX;
        int targetDeltaY = cameraTargetY - viewY;
        if (cameraEasing) {
            if (targetDeltaX != 0 && (targetDeltaX < -2 || targetDeltaX > 2)) {
                targetDeltaX = (frameDelta * targetDeltaX >> 7);
                if (Math.abs(targetDeltaX) > Math.abs(cameraTargetX - viewX) || targetDeltaX == 0)
                    targetDeltaX = cameraTargetX - viewX;
            }
            if (targetDeltaY != 0 && (targetDeltaY < -2 || targetDeltaY > 2)) {
                targetDeltaY = (frameDelta * targetDeltaY >> 7);
                if (Math.abs(targetDeltaY) > Math.abs(cameraTargetY - viewY) || targetDeltaY == 0)
                    targetDeltaY = cameraTargetY - viewY;
            }
        }
        int deltaX = targetDeltaX;
        int deltaY = targetDeltaY;
        viewX += deltaX;
        viewY += deltaY;
        // moveCamera and the offsets are only refreshed when the camera actually moved.
        if (deltaX != 0 || deltaY != 0) {
            moveCamera(-viewX, -viewY);
            // The offsets lie half a screen left of viewX and above viewY.
            cameraOffsetX = viewX - MAINX2;
            cameraOffsetY = viewY - MAINY2;
        }
    }

    public static final void resetCamera() {
        viewX = 0;
        viewY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        shakeTimer = 0;
    }

    public final void updateProjectiles() {
        int deltaTime = frameDelta;
        // The homing step is a quarter of the frame time, for example 40 gives 10.
        int speed     = (deltaTime * 16 >> 6);

        short centerX = (short) (hitBoxX + halfHitBoxWidth);
        short centerY = (short) (hitBoxY + halfHitBoxHeight);

        // Iterates backward because removeProjectile fills the freed index with the last entry.
        // Going backward, that entry has already been handled this frame and is not skipped.
        for (int i = projectileCount - 1; i >= 0; --i) {
            int direction    = centerX > projectileX[i] ? 1 : 0;
            int verticalHalf = centerY > projectileY[i] ? 1 : 0;

            switch (projectileType[i]) {
                case 0:
                    // homes in on the player, leaving a trail
                    if (direction != 0) projectileX[i] += speed;
                    else projectileX[i] -= speed;

                    // Clamps to the hit box centre if the step overshot it, so the projectile
                    // settles instead of oscillating.
                    if (direction != 0 && centerX < projectileX[i] || direction == 0 && centerX > projectileX[i]) projectileX[i] = centerX;
                    if (verticalHalf != 0) projectileY[i] += speed;
                    else projectileY[i] -= speed;

                    if (verticalHalf != 0 && centerY < projectileY[i] || verticalHalf == 0 && centerY > projectileY[i]) projectileY[i] = centerY;
                    projectileTimer[i] -= deltaTime;

                    // Drops a type 2 trail puff every 32 time units; adding 32 back keeps any
                    // leftover time.
                    if (projectileTimer[i] < 0) {
                        projectileTimer[i] += 32;
                        spawnProjectile(projectileX[i], projectileY[i], 0, 0, (byte) 2);
                    }
                    // This type is removed on touching the player without calling takeDamage.
                    if (rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, projectileX[i], projectileY[i], 2, 2)) {
                        removeProjectile(i);
                    }
                    break;
                case 1: {
                    // Velocity is per 1024 time units, for example speed 256 over 40 units gives a
                    // step of 10.
                    int stepX = projectileSpeedX[i] * deltaTime >> 10;

                    int stepY = projectileSpeedY[i] * deltaTime >> 10;

                    if (!hitsCamera(projectileX[i], projectileY[i], 1, 1)) {
                        removeProjectile(i);
                        break;
                    } else if (!isJumping() && !isPlayerHurt() && rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, projectileX[i], projectileY[i], 2, 2)) {
                        removeProjectile(i);
                        takeDamage(shotDamage, true, true);
                        break;
                    }

                    // Traces horizontally from 16 units ahead on the side of travel; any positive
                    // hit removes the shot before it moves.
                    int hit = traceRay(projectileX[i] + (stepX < 0 ? -16 : 16), projectileY[i], stepX, 0, 2, false, true, 1);
                    if (hit > 0) {
                        removeProjectile(i);
                        break;
                    }
                    projectileX[i] += stepX;
                    projectileY[i] += stepY;
                    break;
                }
                case 2:
                case 3:
                    projectileTimer[i] -= deltaTime;
                    if (projectileTimer[i] < 0) {
                        removeProjectile(i);
                    }
                    break;
                case 4: {
                    boolean animationEnded;
                    // advanceAnimation returning false ends the projectile, but the animDeltaX/animDeltaY
                    // offset is still applied first.
                    if (!advanceAnimation(projectileSprite[i], deltaTime)) {
                        animationEnded = true;
                    } else {
                        animationEnded = false;
                    }
                    projectileX[i] += animDeltaX;
                    projectileY[i] += animDeltaY;
                    if (animationEnded) {
                        removeProjectile(i);
                    }
                    break;
                }
                case 5:
                    advanceAnimation(projectileSprite[i], deltaTime);
                    projectileTimer[i] -= deltaTime;
                    // spawnProjectile stores the distance to the target as the velocity and 1024
                    // as the timer. At one step per 1024 time units, the shell covers that
                    // distance, apart from rounding, as the timer runs out.
                    projectileX[i] += projectileSpeedX[i] * deltaTime >> 10;
                    projectileY[i] += projectileSpeedY[i] * deltaTime >> 10;
                    if (!isPlayerHurt() && !isJumping() && rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, projectileX[i], projectileY[i], 2, 2)) {
                        spawnProjectile(projectileX[i], projectileY[i], 0, 0, (byte) 4);
                        playMusic(4);
                        removeProjectile(i);
                        takeDamage(blastDamage, true, true);
                    } else if (projectileTimer[i] < 0) {
                        spawnProjectile(projectileX[i], projectileY[i], 0, 0, (byte) 4);
                        playMusic(4);
                        removeProjectile(i);
                    }
                    break;
                case 6:
                case 7:
                case 8: {
                    boolean animationEnded;
                    if (!advanceAnimation(projectileSprite[i], deltaTime)) {
                        animationEnded = true;
                    } else {
                        animationEnded = false;
                    }
                    projectileX[i] += animDeltaX;
                    projectileY[i] += animDeltaY;
                    // The timer holds the animation stage. When the first stage (11 or 13)
                    // finishes, it starts the strike animation (12 or 14) and sends event 11. When
                    // the strike finishes, the projectile is removed.
                    if (animationEnded) {
                        if (projectileTimer[i] == 13) {
                            setSlotAnimation(projectileSprite[i], 10240, 14);
                            playMusic(11);
                            projectileTimer[i] = 14;
                        } else if (projectileTimer[i] == 11) {
                            setSlotAnimation(projectileSprite[i], 10240, 12);
                            playMusic(11);
                            projectileTimer[i] = 12;
                        } else {
                            removeProjectile(i);
                        }
                    } else if ((projectileTimer[i] == 12 || projectileTimer[i] == 14) && !isJumping()
                            && !isPlayerHurt() && rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, projectileX[i], projectileY[i], 1, 1)) {
                        takeDamage(boltDamage, false, true);
                        knockPlayerDown();
                        updateHitBox();
                    }
                    break;
                }
                case 9:
                    // grabbing projectile: catches the player once its start animation ends
                    if (!playerGrabbed) {
                        boolean animationEnded;
                        if (!advanceAnimation(projectileSprite[i], deltaTime)) {
                            animationEnded = true;
                        } else {
                            animationEnded = false;
                        }
                        // Only at the end of the start animation (stage 15) does it either miss
                        // and vanish, or pin the player to its position and switch to the hold
                        // animation (stage 16).
                        if (animationEnded && projectileTimer[i] == 15) {
                            if (isJumping() || isPlayerHurt() || !rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, projectileX[i], projectileY[i], 1, 1)) {
                                removeProjectile(i);
                            } else {
                                setPlayerX(projectileX[i]);
                                setPlayerY(projectileY[i]);
                                climbing = false;
                                setPlayerAnimation(75);
                                playerGrabbed = true;
                                grabbedProjectile = i;
                                mashCounter = difficulty;
                                setSlotAnimation(projectileSprite[i], 10240, 16);
                                projectileTimer[i] = 16;
                            }
                        }
                        break;
                    }
                    // While the player is held, every other type 9 projectile is removed and the
                    // holding one is no longer advanced here.
                    if (grabbedProjectile >= 0 && i != grabbedProjectile) {
                        removeProjectile(i);
                    }
                    break;
                case 10:
                case 12: {
                    boolean animationEnded;
                    if (!advanceAnimation(projectileSprite[i], deltaTime)) {
                        animationEnded = true;
                    } else {
                        animationEnded = false;
                    }
                    if (animationEnded) {
                        removeProjectile(i);
                    }
                    break;
                }
                case 11: {
                    boolean animationEnded;
                    if (!advanceAnimation(projectileSprite[i], deltaTime)) {
                        animationEnded = true;
                    } else {
                        animationEnded = false;
                    }
                    projectileX[i] += animDeltaX;
                    projectileY[i] += animDeltaY;
                    projectileTimer[i] -= deltaTime;

                    // Same trail as type 0, but every 48 time units.
                    if (projectileTimer[i] < 0) {
                        projectileTimer[i] += 48;
                        spawnProjectile(projectileX[i], projectileY[i], 0, 0, (byte) 2);
                    }
                    if (animationEnded) {
                        removeProjectile(i);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Writes the new projectile at index projectileCount and sets a per-type timer or animation.
     * Several types store their animation number in the timer so updateProjectiles can tell the
     * stages apart.
     */
    public final void spawnProjectile(int initX, int initY, int velocityX, int velocityY, byte type) {
        if (projectileCount == 10) {
            return;
        }
        projectileX[projectileCount] = (short) initX;
        projectileY[projectileCount] = (short) initY;
        projectileSpeedX[projectileCount] = (short) velocityX;
        projectileSpeedY[projectileCount] = (short) velocityY;

        // Turns the target point into a displacement, for example from (10, 20) to (110, 70) gives
        // a velocity of (100, 50).
        if (type == 5) {
            // velocity arguments are the target point
            projectileTimer[projectileCount] = 1024;
            projectileSpeedX[projectileCount] = (short) (velocityX - initX);
            projectileSpeedY[projectileCount] = (short) (velocityY - initY);
            setSlotAnimation(projectileSprite[projectileCount], 12288, 27);
        }

        projectileType[projectileCount] = type;
        if (type == 2) {
            projectileTimer[projectileCount] = 511;
        } else if (type == 4) {
            // Values 0 to 3 capped at 2, so animation 2 comes up half the time and 0 and 1 a
            // quarter each.
            setSlotAnimation(projectileSprite[projectileCount], 1025, Math.min(random.nextInt() & 3, 2));
        } else if (type == 0) {
            projectileTimer[projectileCount] = 32;
        } else if (type == 7 || type == 8) {
            setSlotAnimation(projectileSprite[projectileCount], 10240, 13);
            projectileTimer[projectileCount] = 13;
        } else if (type == 6) {
            setSlotAnimation(projectileSprite[projectileCount], 10240, 11);
            projectileTimer[projectileCount] = 11;
        } else if (type == 9) {
            setSlotAnimation(projectileSprite[projectileCount], 10240, 15);
            projectileTimer[projectileCount] = 15;
        } else if (type == 11) {
            // nextInt() % 5 lies in -4..4, so the animation is 3 to 7.
            int randomAnim = 3 + Math.abs(random.nextInt() % 5);
            setSlotAnimation(projectileSprite[projectileCount], 1025, randomAnim);
            projectileTimer[projectileCount] = 48;
        } else if (type == 3) {
            projectileTimer[projectileCount] = 512;
        } else if (type == 12) {
            setSlotAnimation(projectileSprite[projectileCount], 1025, 8);
            projectileTimer[projectileCount] = 8;
        }

        if (type == 4) {
            setSlotAnimation(projectileSprite[projectileCount], 1025, Math.min(random.nextInt() & 3, 2));
        }

        ++projectileCount;
    }

    /**
     * Does nothing on an empty pool, so a stale index cannot drive the count negative.
     */
    public static final void removeProjectile(int index) {
        if (projectileCount == 0) {
            return;
        }
        --projectileCount;

        projectileX[index]      = projectileX[projectileCount];
        projectileY[index]      = projectileY[projectileCount];
        projectileSpeedX[index] = projectileSpeedX[projectileCount];
        projectileSpeedY[index] = projectileSpeedY[projectileCount];

        projectileType[index] = projectileType[projectileCount];
        projectileTimer[index] = projectileTimer[projectileCount];

        // Sprite handles are swapped so the removed one stays available at the last index for the
        // next spawn.
        short temp = projectileSprite[index];
        projectileSprite[index] = projectileSprite[projectileCount];
        projectileSprite[projectileCount]  = temp;

        // Keeps the holding projectile's index valid when it is the one moved down.
        if (grabbedProjectile == projectileCount) {
            grabbedProjectile = index;
        }
    }

    public final void drawProjectiles(Graphics graphics) {
        int renderX;
        int renderY;
        for (int i = projectileCount - 1; i >= 0; --i) {
            // World positions become screen positions by subtracting the camera position.
            renderX = projectileX[i] - viewX;
            renderY = projectileY[i] - viewY;

            switch (projectileType[i]) {
                case 1:
                    // Drawn with transform 2 when moving right.
                    effectSprites[12].draw(graphics, renderX, renderY, projectileSpeedX[i] > 0 ? 2 : 0);
                    break;

                case 2:
                    // Picks one of four puff sprites from the remaining timer: 511 gives sprite 0,
                    // 300 gives 1 and 100 gives 3.
                    effectSprites[3 - (projectileTimer[i] >> 7 & 3)].draw(graphics, renderX, renderY, 0);
                    break;

                case 3: {
                    // The ring grows as the timer falls from 512: size1 is 0 at 512, 15 at 256 and
                    // 30 at 0. Inner rings are half and a quarter of that size.
                    int size1 = 30 * (512 - projectileTimer[i]) >> 9;
                    int size2 = size1 >> 1;
                    int size3 = size2 >> 1;

                    graphics.setColor(0xFFFFFF);
                    int arcStartAngle = -45;
                    int arcAngleExtent = 90;

                    // Each box is offset by half its size so the arcs share the same centre; the
                    // second pair starts 180 units of angle from the first.
                    graphics.drawArc(renderX - size2, renderY - size2, size1, size1, arcStartAngle, arcAngleExtent);
                    graphics.drawArc(renderX - size3, renderY - size3, size2, size2, arcStartAngle, arcAngleExtent);
                    arcStartAngle = 135;
                    graphics.drawArc(renderX - size2, renderY - size2, size1, size1, arcStartAngle, arcAngleExtent);
                    graphics.drawArc(renderX - size3, renderY - size3, size2, size2, arcStartAngle, arcAngleExtent);
                    break;
                }

                case 4:
                case 10:
                case 11:
                case 12:
                    drawSprite(graphics, effectSprites, projectileSprite[i], renderX, renderY, 0);
                    break;

                case 5:
                case 6:
                case 7:
                case 9:
                    drawSprite(graphics, npcSprites, projectileSprite[i], renderX, renderY, 0);
                    break;

                case 8:
                    // Same sprite pool as type 7 but drawn with transform 2.
                    drawSprite(graphics, npcSprites, projectileSprite[i], renderX, renderY, 2);
                    break;

                default:
                    break;
            }
        }
    }

    /*
     * GameScreen is a canvas subclass that keeps the game's shared state in static fields: ten
     * projectile slots, parallel platform and zone tables, pan and camera offsets, score counters, and
     * a level script decoded from bytes into 16-bit values. Level scripts are decoded by loadScript and
     * positioned by the seekMarker variants, which count -10000 separators and reset per-run play
     * state. runStep then executes them through runScriptStep. Per-frame updaters such as
     * updateTransition and updateDialogPanel ease values toward targets by frameDelta-scaled fractions
     * and move the shared pendingAction phase forward, and the draw methods read those same fields.
     * findActiveZone and matchesZoneRule test the hit box and playerAction against per-platform rule codes.
     */

    /**
     * Walks the slots from 9 down to 0 and gives each one a new sprite id from idCounter, which
     * only grows. The first call gives slot 9 id 10 and slot 0 id 19, and the next call starts at
     * 20, so ids are never handed out twice.
     */
    public final void resetSlots() {
        projectileCount = 0;
        int j = 9;
        while (j >= 0) {
            projectileTimer[j] = 0;
            projectileType[j] = 0;
            projectileSpeedX[j] = 0;
            projectileSpeedY[j] = 0;
            projectileX[j] = 0;
            projectileY[j] = 0;
            projectileSprite[j] = ((short)(this.idCounter++));
            --j;
        }
    }

    /**
     * Looks up the entry for this enemy's id and state through computeOffsets and treats a first value
     * of 0 as free; isBlockTouching below uses the same lookup and tests for 1.
     */
    public final boolean isBlockFree(int index) {
        this.computeOffsets(GameScreen.offsets, GameScreen.enemyIds[index], GameScreen.enemyFlip[index]);
        if (GameScreen.offsets[0] == 0)
            return true;
        return false;
    }

    public final boolean isAimFrame() {
        // Compares the current sprite index of animation slot 5 (the player) with 268.
        this.computeOffsets(GameScreen.offsets, 5, GameScreen.facingFlags);
        if (GameScreen.offsets[0] == 268)
            return true;
        return false;
    }

    public final boolean isBlockTouching(int index) {
        this.computeOffsets(GameScreen.offsets, GameScreen.enemyIds[index], GameScreen.enemyFlip[index]);
        if (GameScreen.offsets[0] == 1)
            return true;
        return false;
    }

    public final void drawStats(Graphics graphics) {
        // Rows begin at y 38 and are lineHeight apart, with counts at leftColumnX+5 and values at
        // rightColumnX+20, both right-aligned.
        this.setTextFont(16);
        int rowY = 38;
        this.drawText(graphics, String.valueOf(levelBaseScore), rightColumnX + 20, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += lineHeight;
        this.drawText(graphics, clockText, leftColumnX + 5, rowY, Graphics.TOP | Graphics.RIGHT);
        // timePenalty is drawn negated, so a stored -40 shows as 40.
        this.drawText(graphics, String.valueOf(-timePenalty), rightColumnX + 20, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += lineHeight;
        this.drawText(graphics, String.valueOf(energyBonus), rightColumnX + 20, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += lineHeight;
        this.drawText(graphics, String.valueOf(enemyKillCount), leftColumnX + 5, rowY, Graphics.TOP | Graphics.RIGHT);
        this.drawText(graphics, String.valueOf(enemyKillScore), rightColumnX + 20, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += lineHeight;
        this.drawText(graphics, String.valueOf(tierOneKillCount), leftColumnX + 5, rowY, Graphics.TOP | Graphics.RIGHT);
        this.drawText(graphics, String.valueOf(tierOneKillScore), rightColumnX + 20, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += lineHeight;
        this.drawText(graphics, String.valueOf(tierTwoKillCount), leftColumnX + 5, rowY, Graphics.TOP | Graphics.RIGHT);
        this.drawText(graphics, String.valueOf(tierTwoKillScore), rightColumnX + 20, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += lineHeight;
        this.drawText(graphics, String.valueOf(bossKillCount), leftColumnX + 5, rowY, Graphics.TOP | Graphics.RIGHT);
        this.drawText(graphics, String.valueOf(bossKillScore), rightColumnX + 20, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += lineHeight;
        this.drawText(graphics, String.valueOf(bonusCount), leftColumnX + 5, rowY, Graphics.TOP | Graphics.RIGHT);
        this.drawText(graphics, String.valueOf(bonusScore), rightColumnX + 20, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += lineHeight;
        this.drawText(graphics, String.valueOf(knockoutCount), leftColumnX + 5, rowY, Graphics.TOP | Graphics.RIGHT);
        this.drawText(graphics, String.valueOf(knockoutScore), rightColumnX + 20, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += lineHeight;
        // Two increments leave an empty row above totalScore.
        rowY += lineHeight;
        this.drawText(graphics, String.valueOf(totalScore), rightColumnX + 20, rowY, Graphics.TOP | Graphics.RIGHT);
        if ((elapsedTime & 512) != 0) {
            // Anchor 33 is HCENTER|BOTTOM, which centres the line on the view just above its
            // bottom edge.
            this.drawText(graphics, this.getText(85), MAINX2, MAINY - 5, Graphics.BOTTOM | Graphics.HCENTER);
        }
        this.drawText(graphics);
    }

    /**
     * Phases 1 and 3 ease the four window edges toward their targets. Phase 2 waits 500 time units
     * and then collapses all targets onto one point, phase 4 waits again and calls showGameOver,
     * and phase 5 does nothing.
     */
    public final void updateTransition() {
        switch (pendingAction) {
        case 1:
        case 3: {
            // Each edge moves by frameDelta/128 of its remaining distance when that distance
            // exceeds 2 and snaps by the full 1 or 2 otherwise. For example, a 100-pixel gap with
            // frameDelta 32 moves 25.
            GameScreen.playViewEnabled = true;
            int dx = popupLeft - panX;
            if (dx != 0 && Math.abs(dx) > 2)
                dx = dx * frameDelta >> 7;
            panX += dx;
            int dy = popupTop - panY;
            if (dy != 0 && Math.abs(dy) > 2)
                dy = dy * frameDelta >> 7;
            panY += dy;
            int dx2 = popupRight - panEndXCurrent;
            if (dx2 != 0 && Math.abs(dx2) > 2)
                dx2 = dx2 * frameDelta >> 7;
            panEndXCurrent += dx2;
            int dy2 = popupBottom - panEndYCurrent;
            if (dy2 != 0 && Math.abs(dy2) > 2)
                dy2 = dy2 * frameDelta >> 7;
            panEndYCurrent += dy2;
            // The phase ends only in a frame where all four steps came out as zero; panTimer is
            // then primed for the wait that follows.
            if (dx == 0 && dy == 0 && dx2 == 0 && dy2 == 0) {
                GameScreen.panTimer = 500;
                ++pendingAction;
            }
            break;
        }
        case 2:
            GameScreen.panTimer -= frameDelta;
            if (GameScreen.panTimer < 0) {
                int tx, ty;
                // The collapse point is the player position when playerAction is 48 and the hit-box
                // centre otherwise, in both cases made relative to viewX/viewY.
                if (GameScreen.playerAction == 48) {
                    tx = playerX - viewX;
                    ty = playerY - viewY;
                } else {
                    tx = hitBoxX + (hitBoxWidth >> 1) - viewX;
                    ty = hitBoxY + (hitBoxHeight >> 1) - viewY;
                }
                popupLeft = tx;
                popupRight = tx;
                popupTop = ty;
                popupBottom = ty;
                ++pendingAction;
            }
            break;
        case 4:
            GameScreen.panTimer -= frameDelta;
            if (GameScreen.panTimer < 0) {
                this.showGameOver(true);
            }
            break;
        case 5:
            break;
        }
    }

    /**
     * Paints black around the window bounded by panX..panEndXCurrent and panY..panEndYCurrent as
     * four bands: a full-height left strip, a top band over the window, a full-height right strip
     * and a bottom band. In phase 4 the whole view is black.
     */
    public final void drawLetterbox(Graphics graphics) {
        graphics.setColor(0);
        if (pendingAction != 4) {
            graphics.fillRect(0, 0, panX, MAINY);
            graphics.fillRect(panX, 0, panEndXCurrent - panX, panY);
            graphics.fillRect(panEndXCurrent, 0, MAINX - panEndXCurrent, MAINY);
            graphics.fillRect(panX, panEndYCurrent, panEndXCurrent - panX, MAINY - panEndYCurrent);
        } else {
            graphics.fillRect(0, 0, MAINX, MAINY);
        }
    }

    public final void updateDialogPanel() {
        // Phase 1 opens the panel by growing dialogPanelWidth/Y toward panelWidth and 70, phase 3
        // scrolls the dialog, and phase 2 shrinks the offsets back down. Effects 2 to 4 advance on
        // every call, phase 0 included.
        int dx = panelWidth - dialogPanelWidth;
        int dy = 70 - dialogPanelHeight;
        this.advanceAnimation(2, frameDelta);
        this.advanceAnimation(3, frameDelta);
        this.advanceAnimation(4, frameDelta);
        switch (pendingAction) {
        case 0:
            return;
        case 1: {
            GameScreen.redrawRequested = true;
            // The panel opens only once the camera (viewX, viewY) has reached its goal
            // (cameraTargetX, cameraTargetY); until then updateCamera keeps moving it with cameraEasing set.
            if (GameScreen.viewX == GameScreen.cameraTargetX && GameScreen.viewY == GameScreen.cameraTargetY) {
                if (dx != 0 && (dx < -2 || dx > 2)) {
                    // The step is frameDelta/128 of the gap, and any result between -2 and 2 is
                    // replaced by 2. For example, a gap of 100 with frameDelta 20 gives 15.
                    dx = frameDelta * dx >> 7;
                    if (dx < 2 && dx > -2)
                        dx = 2;
                }
                if (dy != 0 && (dy < -2 || dy > 2)) {
                    dy = frameDelta * dy >> 7;
                    if (dy < 2 && dy > -2)
                        dy = 2;
                }
                dialogPanelWidth += dx;
                dialogPanelHeight += dy;
                if (dx == 0 && dy == 0)
                    pendingAction = 3;
            } else {
                GameScreen.cameraEasing = true;
                updateCamera();
            }
            return;
        }
        case 2: {
            GameScreen.redrawRequested = true;
            int sx = dialogPanelWidth;
            // Shrinks by frameDelta/64 of the remaining offset and takes the whole remainder
            // whenever the scaled step rounds to 0. With alertShown the vertical offset stops at
            // dialogPanelStartHeight rather than 0.
            if (dialogPanelWidth > 2)
                sx = frameDelta * dialogPanelWidth >> 6;
            int sy = dialogPanelHeight - dialogPanelStartHeight;
            if (dialogPanelHeight > 2)
                sy = frameDelta * (dialogPanelHeight - dialogPanelStartHeight) >> 6;
            if (sx == 0)
                sx = dialogPanelWidth;
            if (sy == 0) {
                sy = alertShown ? dialogPanelHeight - dialogPanelStartHeight : dialogPanelHeight;
            }
            dialogPanelWidth -= sx;
            dialogPanelHeight -= sy;
            if (dialogPanelWidth <= 0 && dialogPanelHeight <= (alertShown ? dialogPanelStartHeight : 0)) {
                // Once closed, the camera gets the new goal; if the camera is already there the
                // sequence ends in phase 0 and any saved text is restored, and otherwise
                // updateCamera runs again on later frames.
                GameScreen.cameraTargetX = GameScreen.camGoalX;
                GameScreen.cameraTargetY = GameScreen.camGoalY;
                if (GameScreen.viewX == GameScreen.cameraTargetX && GameScreen.viewY == GameScreen.cameraTargetY) {
                    pendingAction = 0;
                    dialogActive = false;
                    GameScreen.hudPaintPending = true;
                    if (hasSavedText)
                        this.restoreTextState();
                } else {
                    this.updateCamera();
                }
            }
            break;
        }
        case 3: {
            this.updateScroll();
            // Arrow flags follow the scroll position: up while scrollPos is above 0, down while it
            // is below scrollMax.
            GameScreen.canScrollUp = GameScreen.scrollPos > 0;
            GameScreen.canScrollDown = GameScreen.scrollPos < GameScreen.scrollMax;
            if (GameScreen.keyFirePressed || GameScreen.keyDownPressed) {
                // When a scroll call reports 0 and ready is set, showNextDialogEntry may keep the
                // dialog open; if it does not, the dialog closes and phase 2 shrinks the panel.
                if (this.scrollText(false, 25) == 0 && GameScreen.keyFirePressed) {
                    if (this.showNextDialogEntry()) {
                        GameScreen.redrawRequested = true;
                        return;
                    }
                    closeDialog();
                    GameScreen.dialogPausesGame = false;
                    pendingAction = 2;
                }
            } else if (keyUpPressed) {
                this.scrollText(true, 25);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws only during the dialog phase. Sprite 2 is drawn when more text lies below and sprite 4
     * when it does not, with sprite 3 at the top when scrolling up is possible. Stage 17 first
     * blacks out 20x12 areas behind the arrows.
     */
    public final void drawScrollArrows(Graphics graphics, boolean showUp, boolean showDown) {
        if (pendingAction != 3)
            return;
        if (gameState == 17) {
            graphics.setColor(0);
            graphics.fillRect(arrowX - 10, 58, 20, 12);
            if (showDown) {
                this.drawSprite(graphics, GameScreen.finaleSprites, 2, arrowX, 58, 0);
            } else {
                this.drawSprite(graphics, GameScreen.finaleSprites, 4, arrowX, 58, 0);
            }
            if (showUp) {
                graphics.fillRect(arrowX - 10, 0, 20, 12);
                this.drawSprite(graphics, GameScreen.finaleSprites, 3, arrowX, 12, 0);
            }
        } else if (gameState == 16) {
            if (showDown) {
                this.drawSprite(graphics, GameScreen.finaleSprites, 2, arrowX, dialogTop + 46, 0);
            } else {
                this.drawSprite(graphics, GameScreen.finaleSprites, 4, arrowX, dialogTop + 46, 0);
            }
            if (showUp) {
                this.drawSprite(graphics, GameScreen.finaleSprites, 3, arrowX, dialogTop, 0);
            }
        }
    }

    public final void drawTopBar(Graphics graphics) {
        if (dialogPanelHeight <= 0)
            return;
        if (gameState == 17) {
            graphics.setColor(0);
            // The black band is dialogPanelHeight+1 tall so it also covers the row that the divider line
            // is drawn on.
            graphics.fillRect(0, 0, panelWidth, dialogPanelHeight + 1);
            graphics.setColor(5465716);
            graphics.drawLine(0, dialogPanelHeight, panelWidth, dialogPanelHeight);
        }
        if (pendingAction == 3) {
            if (portraitIndex >= 0) {
                // A negative portraitIndex draws no frame; stage 17 puts the frame at (6, 15) and
                // other stages at (9, frameY).
                this.drawFrame(graphics, gameState == 17 ? 6 : 9, gameState == 17 ? 15 : frameY, portraitIndex);
            }
            this.drawText(graphics);
        }
    }

    /**
     * Draws a three-colour bevel around a 36-pixel cell whose top-left corner is (x, y) and paints
     * portraitSprites[index] inside it, so index must be a valid entry of that array.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int index) {
        graphics.setColor(4743323);
        graphics.drawLine(x - 2, y - 2, ((x + 36) + 1), y - 2);
        graphics.drawLine(x, ((y + 36)), ((x + 36) - 1), ((y + 36)));
        graphics.setColor(2637947);
        graphics.drawLine(x - 1, y, x - 1, ((y + 36)));
        graphics.drawLine(((x + 36) + 1), y - 1, ((x + 36) + 1), ((y + 36) + 1));
        graphics.setColor(532571);
        graphics.drawLine(x - 2, y - 1, ((x + 36)), ((y + 36) + 1));
        GameScreen.portraitSprites[index].draw(graphics, x, y, 0);
    }

    public final void showMessage(String label, int tag, int duration) {
        String upper = label.toUpperCase();
        clearTextBuffer();
        // Builds the text as upper-cased label, tag, slash and duration; for example ("Stage", 3,
        // 5) becomes "STAGE3/5".
        GameScreen.textBuffer.append(upper).append(tag).append("/").append(duration);
        GameScreen.dialogLines[0] = GameScreen.textBuffer.toString();
        GameScreen.centerContent = true;
        // The title box is titleBoxWidth wide, centred across MAINX at y 75 and 36 tall, and
        // lockTimer keeps it up for 1500 time units.
        this.layoutText(titleSpriteIds, titleTiles, (GameScreen.MAINX - titleBoxWidth) >> 1, 75, titleBoxWidth, 36, false, false, 0);
        GameScreen.isTitleShown = true;
        GameScreen.isTitleActive = true;
        GameScreen.lockTimer = 1500;
    }

    /**
     * useA reads the platform's DirX code and otherwise its DirY code. Code 1 accepts playerAction
     * equal to idleAction or 3 to 5, code 2 needs carrying and playerAction 0 to 3, codes 3 to 6
     * accept the listed states, code 7 always matches, and 0 or any other code never does.
     */
    public static final boolean matchesZoneRule(int index, boolean useA) {
        switch (useA ? GameScreen.platformDirX[index] : GameScreen.platformDirY[index]) {
        case 1:
            if (playerAction == idleAction || playerAction == 3 || playerAction == 4 || playerAction == 5)
                return true;
            return false;
        case 2:
            if (GameScreen.climbing && (playerAction == 2 || playerAction == 3 || playerAction == 0 || playerAction == 1))
                return true;
            return false;
        case 3:
            if (playerAction == 8 || playerAction == 10 || playerAction == 19 || playerAction == 16 || playerAction == 22)
                return true;
            return false;
        case 4:
            if (playerAction == 71)
                return true;
            return false;
        case 5:
            if (playerAction == 18)
                return true;
            return false;
        case 6:
            if (playerAction == 17 || playerAction == 15)
                return true;
            return false;
        case 7:
            return true;
        default:
            return false;
        }
    }

    public final void findActiveZone() {
        if (activeZone >= 0) {
            // The current zone is checked first so that it stays active while the hit box overlaps
            // it and its DirX rule still holds.
            boolean inZone = rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, GameScreen.platformX[activeZone], GameScreen.platformY[activeZone], GameScreen.platformRangeX[activeZone], GameScreen.platformRangeY[activeZone]);
            if (zoneNeedsKey) {
                zoneAllowed = matchesZoneRule(activeZone, false);
                // For a key zone, leaving it while the DirY rule fails drops what is carried,
                // resets the frame to idleAction and moves the player to the zone's stored
                // Width/Height position before the hit box is rebuilt.
                if (!inZone && !zoneAllowed) {
                    GameScreen.climbing = false;
                    this.setPlayerAnimation(idleAction);
                    this.setPlayerX(GameScreen.platformTargetX[activeZone]);
                    this.setPlayerY(GameScreen.platformTargetY[activeZone]);
                    this.updateHitBox();
                }
            }
            if (inZone && matchesZoneRule(activeZone, true)) {
                GameScreen.keyHints[GameScreen.platformTypes[activeZone]] = true;
                GameScreen.isNearExit = GameScreen.platformActive[activeZone];
                return;
            }
        }
        activeZone = -1;
        bottomPanelShown = false;
        // The scan runs from the last platform down, so where zones overlap the one with the
        // highest index wins.
        int i = GameScreen.platformCount - 1;
        while (i >= 0) {
            if (rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, GameScreen.platformX[i], GameScreen.platformY[i], GameScreen.platformRangeX[i], GameScreen.platformRangeY[i]) && matchesZoneRule(i, true)) {
                activeZone = i;
                GameScreen.keyHints[GameScreen.platformTypes[activeZone]] = true;
                GameScreen.zoneNeedsKey = GameScreen.platformDirY[activeZone] != 0;
                GameScreen.isNearExit = GameScreen.platformActive[i];
                // A positive phase shows text 226+phase in a box 52 pixels above the view bottom;
                // for example, phase 2 shows text 228.
                if (GameScreen.platformPhase[activeZone] > 0) {
                    bottomPanelShown = true;
                    centerContent = false;
                    GameScreen.dialogLines[0] = this.getText(226 + GameScreen.platformPhase[activeZone]);
                    this.layoutText(GameScreen.menuLabelIds, GameScreen.hintTiles, 10, (GameScreen.MAINY - 52) + 10, hintBoxWidth, 50, false, false, 0);
                }
                return;
            }
            --i;
        }
    }

    public final void showRandomHint() {
        // The random pool starts with texts 266..274 and grows by two with unlockedFlags[2] and by
        // one with unlockedFlags[0] in hard mode. With both, choices is 12 and the pick lies in
        // 266..277.
        int choices = 9;
        if (GameScreen.unlockedFlags[2]) {
            choices += 2;
        }
        if (GameScreen.unlockedFlags[0] && altCostume) {
            ++choices;
        }
        // Stages 2, 3, 6, 10 and 12 always get their own fixed text in place of a random one.
        if (currentStage == 2) {
            GameScreen.dialogLines[0] = this.getText(278);
        } else if (currentStage == 3) {
            GameScreen.dialogLines[0] = this.getText(279);
        } else if (currentStage == 6) {
            GameScreen.dialogLines[0] = this.getText(282);
        } else if (currentStage == 10) {
            GameScreen.dialogLines[0] = this.getText(280);
        } else if (currentStage == 12) {
            GameScreen.dialogLines[0] = this.getText(281);
        } else {
            GameScreen.dialogLines[0] = this.getText(266 + Math.abs(random.nextInt()) % choices);
        }
        GameScreen.centerContent = false;
        this.layoutText(GameScreen.sideTiles, GameScreen.sideTileTypes, 10, GameScreen.MAINY4 + 30, GameScreen.MAINX - 20, GameScreen.MAINY2 - 10, false, false, 0);
    }

    public static final void resetPlayState() {
        GameScreen.scriptWaitTimer = 0;
        GameScreen.airActionUsed = false;
        // -1 marks each target and hit index as unset; every seek method calls this before it
        // moves dataPos.
        GameScreen.followEnemy = -1;
        GameScreen.followItem = -1;
        GameScreen.followCollectible = -1;
        GameScreen.followObject = -1;
        GameScreen.freeCamera = false;
        GameScreen.alerted = false;
        GameScreen.anchorEnemy = -1;
        GameScreen.anchorObject = -1;
        GameScreen.coordsInTiles = true;
    }

    public final void loadScript(int resourceId) {
        // dataPos is reset on every call, so loading the same script again restarts it without
        // decoding it again.
        GameScreen.dataPos = 0;
        if (GameScreen.loadedLevelId != resourceId) {
            GameScreen.loadedLevelId = resourceId;
            byte[] data = loadBytes(resourceId);
            GameScreen.levelData = new short[data.length >> 1];
            int i = GameScreen.levelData.length - 1;
            // pairs of bytes form big-endian 16-bit values
            while (i >= 0) {
                // For example, bytes 0xD8 and 0xF0 become 0xD8F0, which as a short is the -10000
                // marker. An odd trailing byte is dropped because length is halved.
                GameScreen.levelData[i] = (short)(((data[i << 1] & 255) << 8) + (data[(i << 1) + 1] & 255));
                --i;
            }
            this.releaseStream((DataInputStream)null);
        }
    }

    // -10000 separates the script blocks in levelData
    public static final void seekMarker(int markerIndex) {
        // Marker count is 1-based: markerIndex 1 lands just after the first -10000. An index of 0
        // or one past the number of markers leaves dataPos at levelData.length.
        int markersSeen = 0;
        resetPlayState();
        for (GameScreen.dataPos = 0; GameScreen.dataPos < GameScreen.levelData.length; ++GameScreen.dataPos) {
            if (GameScreen.levelData[GameScreen.dataPos] == -10000 && ++markersSeen == markerIndex) {
                ++GameScreen.dataPos;
                return;
            }
        }
    }

    public static final void seekMarkerPair(int pairIndex, boolean second) {
        int markersSeen = 0;
        GameScreen.alertShown = true;
        resetPlayState();
        // Pair n covers markers 2n-1 and 2n, and second selects the earlier one; for example, pair
        // 3 gives marker 6, or 5 with second set. alertShown is also set, which changes where
        // updateDialogPanel stops shrinking.
        int target = pairIndex + pairIndex + (second ? -1 : 0);
        for (GameScreen.dataPos = 0; GameScreen.dataPos < GameScreen.levelData.length; ++GameScreen.dataPos) {
            if (GameScreen.levelData[GameScreen.dataPos] == -10000 && ++markersSeen == target) {
                ++GameScreen.dataPos;
                return;
            }
        }
    }

    /**
     * Counts from 0, so markerIndex 0 lands after the first marker; this gives the same position
     * as seekMarker(markerIndex + 1).
     */
    public static final void seekMarkerIndex(int markerIndex) {
        int markersSeen = 0;
        resetPlayState();
        for (GameScreen.dataPos = 0; GameScreen.dataPos < GameScreen.levelData.length; ++GameScreen.dataPos) {
            if (GameScreen.levelData[GameScreen.dataPos] == -10000) {
                if (markersSeen == markerIndex) {
                    ++GameScreen.dataPos;
                    return;
                }
                ++markersSeen;
            }
        }
    }

    public static final void prepareRestart() {
        GameScreen.menuPhase = 2;
        GameScreen.dialogActive = false;
        GameScreen.isFadeReady = true;
        GameScreen.isFading = true;
    }

    public final boolean runStep() {
        // While the pause lasts the step reports true without running the script; in the frame
        // where it runs out, the script runs at once.
        if (GameScreen.scriptWaitTimer > 0) {
            GameScreen.scriptWaitTimer -= frameDelta;
            if (GameScreen.scriptWaitTimer > 0)
                return  true;
        }
        GameScreen.isScriptLooping = false;
        boolean run;
        // runScriptStep always runs at least once, and the result kept is that of the last step;
        // the hit box is then rebuilt from whatever that step changed.
        do {
            run = this.runScriptStep();
        } while (GameScreen.isScriptLooping);
        this.updateHitBox();
        return run;
    }

    /*
     * Holds the running game's state in static fields, runs a level script of short command codes,
     * switches between screens, totals the score at the end of a stage and moves a menu cursor over a
     * table of packed node words. runScriptStep reads one command at dataPos from levelData and stores
     * positions, targets and camera moves into the shared arrays. The screen methods set stage,
     * bottomHintId, commandPrimary and headerTextId, and usually end with invalidate. updateMovement,
     * setCursorIndex and handleActionKey read and change currentIndex, menuWindowTop, highlightWidth and highlightTargetWidth,
     * and what they do depends on the current stage. All of this state is shared through static
     * fields, so the order in which these methods run decides what each one sees.
     */

    // Runs one command of the level script; returns false once the script has ended.
    public final boolean runScriptStep() {
        if (dataPos >= levelData.length) {
            return false;
        }
        // Takes the command and moves dataPos past it. Each case below then reads its own operands
        // in order, so the number of operands a case reads must match the data exactly, or every
        // later command is decoded out of step.
        short code = levelData[dataPos++];
        // After command -46, script coordinates count in units of 16 until -47 turns scaling off.
        // For example, an operand of 5 gives 80 while scaling is on and 5 while it is off.
        int scaleX = coordsInTiles ? 16 : 1;
        int scaleY = coordsInTiles ? 16 : 1;
        switch (code) {
            case -10001:
                return false;
            case -48:
                // Each single-operand case uses the same pattern: read levelData at dataPos, then
                // step dataPos by one.
                bossDeathTimer = levelData[dataPos++];
                break;
            case -47:
                coordsInTiles = false;
                break;
            case -46:
                coordsInTiles = true;
                break;
            case -45:
                anchorEnemy = -1;
                anchorObject = -1;
                anchorX = 0;
                anchorY = 0;
                break;
            case -44:
                anchorX = levelData[dataPos++] * scaleX;
                anchorY = levelData[dataPos++] * scaleY;
                break;
            case -43:
                anchorObject = levelData[dataPos++];
                break;
            case -42:
                anchorEnemy = levelData[dataPos++];
                break;
            case -41:
                dialogPausesGame = levelData[dataPos++] == 1;
                break;
            case -40:
                // Java evaluates arguments from left to right, so the five operands are read in
                // stream order. Only the first two are scaled.
                spawnProjectile(levelData[dataPos++] * scaleX, levelData[dataPos++] * scaleY, levelData[dataPos++], levelData[dataPos++], (byte) levelData[dataPos++]);
                break;
            case -39:
                startShake(levelData[dataPos++]);
                break;
            case -38:
                scriptWaitTimer = levelData[dataPos++];
                break;
            case -37:
                isScriptLooping = false;
                break;
            case -36:
                isScriptLooping = true;
                break;
            case -35:
                cameraEasing = false;
                break;
            case -34:
                cameraEasing = true;
                break;
            case -33:
                followAnchor = true;
                break;
            case -32:
            case -31:
                // Both codes clear all four targets and the alert. Only -31 leaves freeCamera set.
                followEnemy = -1;
                followItem = -1;
                followCollectible = -1;
                followObject = -1;
                alerted = false;
                freeCamera = code == -31;
                break;
            case -30:
                alerted = true;
                break;
            case -29:
                followObject = levelData[dataPos++];
                break;
            case -28:
                followCollectible = levelData[dataPos++];
                break;
            case -27:
                followItem = levelData[dataPos++];
                break;
            case -26:
                followEnemy = levelData[dataPos++];
                break;
            case -25:
                // Always multiplies by 16, whatever coordsInTiles says, then subtracts the view
                // centre so the given cell ends up in the middle. Cell (10, 4) gives setCamera(160
                // - MAINX2, 64 - 94).
                setCamera(levelData[dataPos++] * 16 - MAINX2, levelData[dataPos++] * 16 - MAINY2);
                freeCamera = true;
                break;
            case -24:
                setCamera(playerX - MAINX2, playerY - MAINY2);
                freeCamera = true;
                break;
            case -23: {
                // The slot operand must be a valid index into objectX and objectY. The next three
                // cases follow the same rule for their own arrays.
                short slot = levelData[dataPos++];
                setCamera(objectX[slot] - MAINX2, objectY[slot] - MAINY2);
                freeCamera = true;
                break;
            }
            case -22: {
                short slot = levelData[dataPos++];
                setCamera(collectibleX[slot] - MAINX2, collectibleY[slot] - MAINY2);
                freeCamera = true;
                break;
            }
            case -21: {
                short slot = levelData[dataPos++];
                setCamera(itemX[slot] - MAINX2, itemY[slot] - MAINY2);
                freeCamera = true;
                break;
            }
            case -20: {
                short slot = levelData[dataPos++];
                setCamera(enemyX[slot] - MAINX2, enemyY[slot] - MAINY2);
                freeCamera = true;
                break;
            }
            case -19:
                facingFlags = levelData[dataPos++];
                // Bit 1 of flags clear means facing right. For example, flags 3 turns the player
                // to face left.
                facingRight = (facingFlags & 2) == 0;
                break;
            case -18: {
                short slot = levelData[dataPos++];
                // As with flags, a clear bit 1 in the second operand sets the entry to true.
                itemPursue[slot] = (levelData[dataPos++] & 2) == 0;
                break;
            }
            case -17: {
                short slot = levelData[dataPos++];
                enemyFlip[slot] = levelData[dataPos++];
                break;
            }
            case -16:
                // Sets the player's frame, steps sprite 5 once, then moves the player by the
                // animation delta. The x step is mirrored when the player faces left.
                setPlayerAnimation(levelData[dataPos++]);
                advanceAnimation(5, 0);
                setPlayerX(playerX + (facingRight ? animDeltaX : -animDeltaX));
                setPlayerY(playerY + animDeltaY);
                if (playerAction == 56) {
                    setSlotAnimation(6, 13314, 1);
                    advanceAnimation(6, 0);
                }
                break;
            case -15:
                setObjectState(levelData[dataPos++], (byte) levelData[dataPos++]);
                break;
            case -14: {
                collectibleCount = 1;
                short slot = levelData[dataPos++];
                short baseAndState = levelData[dataPos++];
                // Splits the operand into a multiple of three and a remainder. For example, 7
                // stores 6 in collectibleAnimBase and passes 1 to setCollectibleState.
                collectibleAnimBase[slot] = (byte) ((baseAndState / 3) * 3);
                setCollectibleState(slot, (byte) (baseAndState % 3));
                break;
            }
            case -13:
                setNpcState(levelData[dataPos++], (byte) levelData[dataPos++]);
                break;
            case -12: {
                short slot11 = levelData[dataPos++];
                // When active, the current stage chooses which action setter takes the second
                // operand. In any other stage an active command reads no second operand, so
                // dataPos moves past the slot only.
                if (bossFight) {
                    if (currentStage == 3 || currentStage == 10) {
                        setFirstBossAnimation((byte) levelData[dataPos++]);
                    } else if (currentStage == 12 || currentStage == 13) {
                        setSecondBossAnimation((byte) levelData[dataPos++]);
                    } else if (currentStage == 14) {
                        setThirdBossAnimation((byte) levelData[dataPos++]);
                    }
                } else {
                    int i33 = dataPos;
                    dataPos = i33 + 1;
                    setEnemyState(slot11, (byte) levelData[i33]);
                }
                advanceAnimation(enemyIds[slot11], 0);
                // Bit 1 of enemyFlip mirrors the horizontal step. The bounds are then recomputed
                // at a fixed offset of 19 and 38 from the new position, the same offset command -7
                // uses.
                enemyX[slot11] += (enemyFlip[slot11] & 2) != 0 ? -animDeltaX : animDeltaX;
                enemyY[slot11] += animDeltaY;
                enemyLeft[slot11] = (short) (enemyX[slot11] - 19);
                enemyTop[slot11] = (short) (enemyY[slot11] - 38);
                break;
            }
            case -11: {
                short targetX = levelData[dataPos++];
                int targetY = levelData[dataPos++] * scaleY;
                // An x operand of -1000 is tested before scaling and keeps the player's current x.
                // The y value is always applied.
                if (targetX != -1000) {
                    setPlayerX(targetX * scaleX);
                }
                setPlayerY(targetY);
                break;
            }
            case -10: {
                short slot = levelData[dataPos++];
                // The scaled values are cast to short, so they must fit in 16 bits. The int arrays
                // used by -9 need no cast.
                objectX[slot] = (short) (levelData[dataPos++] * scaleX);
                objectY[slot] = (short) (levelData[dataPos++] * scaleY);
                break;
            }
            case -9: {
                short slot = levelData[dataPos++];
                collectibleX[slot] = levelData[dataPos++] * scaleX;
                collectibleY[slot] = levelData[dataPos++] * scaleY;
                break;
            }
            case -8: {
                short slot = levelData[dataPos++];
                itemX[slot] = (short) (levelData[dataPos++] * scaleX);
                itemY[slot] = (short) (levelData[dataPos++] * scaleY);
                break;
            }
            case -7: {
                short slot = levelData[dataPos++];
                enemyX[slot] = (short) (levelData[dataPos++] * scaleX);
                enemyY[slot] = (short) (levelData[dataPos++] * scaleY);
                // The bounds are kept at the same offset from the position as in command -12.
                enemyLeft[slot] = (short) (enemyX[slot] - 19);
                enemyTop[slot] = (short) (enemyY[slot] - 38);
                break;
            }
            case -4: {
                cursorRow = 0;
                cursorCol = 0;
                dialogActive = true;
                clearSlotTables();
                // up to five value pairs, ended early by -1
                for (int pair = 0; pair < 5; pair++) {
                    // With fewer than five pairs, the -1 terminator is consumed here. With exactly
                    // five pairs, no terminator is read.
                    if (levelData[dataPos] == -1) {
                        dataPos++;
                        break;
                    }
                    // The mask turns negative shorts into 0 to 65535. For example, -2 becomes
                    // 65534.
                    int choice = levelData[dataPos++] & 65535;
                    int param = levelData[dataPos++] & 65535;
                    dialogParams[pair] = choice;
                    dialogTexts[pair] = param;
                }
                isDialogShown = false;
                packDialogEntries(dialogParams, dialogTexts);
                pendingAction = 1;
                dialogActive = true;
                commandPrimary = 121;
                dialogPanelWidth = 0;
                dialogPanelStartHeight = 36;
                // The panel opens from dialogPanelStartHeight (36) rather than from 0.
                dialogPanelHeight = dialogPanelStartHeight;
                showNextDialogEntry();
                break;
            }
            default:
                break;
        }
        return true;
    }

    public final void resetLevel(boolean reload) {
        // Passing true reloads the stage from scratch through loadScript(8193) and seekMarker.
        // Passing false only calls prepareRestart.
        prepareGradient(1);
        if (reload) {
            clearSlotTables();
            loadScript(8193);
            seekMarker(currentStage);
            menuPhase = 0;
            isFadeReady = false;
            isFading = false;
            dialogActive = false;
            bottomHintId = 121;
            commandPrimary = 173;
        } else {
            prepareRestart();
        }
        gameState = 16;
        dialogPausesGame = false;
        // These assignments run after either branch, so the hint and primary command set in the
        // true branch end up at -1.
        bottomHintId = -1;
        commandPrimary = -1;
        headerTextId = -1;
        pendingAction = 0;
        isDialogShown = false;
        invalidate();
        isRedrawPending = true;
    }

    public final void showLevelIntro(boolean newGame, int introIndex) {
        pendingAction = 0;
        dialogActive = false;
        commandPrimary = -1;
        bottomHintId = 9;
        gameState = 11;
        // headerTextId is 21 for a new game and 163 otherwise.
        headerTextId = newGame ? 21 : 163;
        isNewGame = newGame;
        gameStarted = true;
        alertShown = true;
        prevArrowX = 5;
        nextArrowX = rightArrowX;
        setSlotAnimation(0, 1024, 1);
        setSlotAnimation(1, 1024, 0);
        // The world is cleared and two enemy slots are allocated only when group 2 is not already
        // loaded. Repeat calls reuse the existing slots.
        if (enemyCount != 2) {
            clearWorld();
            allocEnemies(2);
            enemyCount = 2;
        }
        enemyTypes[0] = 0;
        setEnemyBehaviour(0, 0);
        enemyTypes[1] = 0;
        setEnemyBehaviour(1, 0);
        dialogLines[0] = getText(isNewGame ? 173 : 164);
        // introIndex selects consecutive text ids. advanceLevel passes 0 to 3, which gives ids
        // 165 to 168 here and 169 to 172 on the next line.
        dialogLines[1] = getText(introIndex + 165);
        dialogLines[2] = getText(introIndex + 169);
        loadTextScreen(labelValues, labelKeys);
        resetCamera();
        selectedSlot = introIndex;
        // The level is loaded before seeking the marker for the selected slot, and runStep runs
        // after that seek, so the first step starts at that marker.
        loadScript(8192);
        seekMarkerIndex(selectedSlot);
        runStep();
        invalidate();
    }

    /**
     * Starts a transition: stage 20 holds the screen while enterTargetState later moves to targetState.
     * Action 16 resets at once, while any other action waits out a pendingCommand of 4.
     */
    public final void changeScreen(int action, int targetScreen, boolean finished) {
        if (soundManager != null) {
            // stop(-1) is called before every screen change here, in enterTargetState and in
            // advanceLevel.
            soundManager.stop(-1);
        }
        if (action == 16) {
            resetForState(action);
        } else {
            pendingCommand = 4;
        }
        itemCursor = action;
        gameState = 20;
        targetState = targetScreen;
        isFinishedLevel = finished;
    }

    public final void enterTargetState() {
        loadProgress = 0;
        // Takes the screen saved by changeScreen. updateStateMusic runs only after stage is set, and
        // stage 10 also rebuilds the stage info text.
        gameState = targetState;
        if (soundManager != null) {
            soundManager.stop(-1);
        }
        updateStateMusic();
        if (gameState == 10) {
            showStageInfo();
        }
        invalidate();
        isRedrawPending = true;
    }

    public final void showStageInfo() {
        // A stored best score above 0 chooses both the command and the second line. A best of 1500
        // shows text 32 followed by "1500", while no score shows text 173. currentStage must be
        // between 1 and 14.
        commandPrimary = stageRecords[currentStage - 1] > 0 ? 47 : 86;
        bottomHintId = 9;
        headerTextId = 35;
        dialogLines[0] = getText(252 + (currentStage - 1));
        if (stageRecords[currentStage - 1] > 0) {
            clearTextBuffer();
            textBuffer.append(getText(32)).append(String.valueOf(stageRecords[currentStage - 1]));
            dialogLines[1] = textBuffer.toString();
        } else {
            dialogLines[1] = getText(173);
        }
        prevArrowX = 5;
        nextArrowX = rightArrowX;
        setSlotAnimation(0, 1024, 1);
        setSlotAnimation(1, 1024, 0);
        centerContent = false;
        layoutText(stageInfoTextIds, stageInfoTextData, marginX, (SIZEY >> 1) + 10, 114, 62, false, false, 0);
        invalidate();
    }

    public final void showDialog(int textId, int item, int next) {
        commandPrimary = 92;
        bottomHintId = 91;
        gameState = 13;
        itemCursor = item;
        targetState = next;
        // textId 1024 is mapped to text 96. Every other id is looked up directly.
        dialogLines[0] = textId == 1024 ? getText(96) : getText(textId);
        headerTextId = -1;
        loadTextScreen(dialogTextIds, dialogTextBytes);
        invalidate();
    }

    public final void showDifficultyMenu() {
        gameState = 22;
        headerTextId = 14;
        // Index 27 is below 28, so setCursorIndex uses it unchanged. The assignments of 28 and 29
        // below skip that function's index adjustment.
        setCursorIndex(27);
        if (optionLevel == 17) {
            currentIndex = 29;
            // setCursorIndex has already set highlightTargetWidth to 105 for stage 22, so highlightWidth starts at
            // 105 and the cursor does not ease in.
            highlightWidth = highlightTargetWidth;
        } else if (optionLevel == 16) {
            currentIndex = 28;
            highlightWidth = highlightTargetWidth;
        }
        highlightTargetWidth = 105;
        bottomHintId = 9;
        commandPrimary = 120;
        invalidate();
    }

    public final void showMainMenu(boolean select) {
        gameState = 7;
        invalidate();
        if (select) {
            setCursorIndex(0);
        }
        // The hint is 6 while the cursor is at node 5 or before, and 9 after that.
        bottomHintId = currentIndex <= 5 ? 6 : 9;
        commandPrimary = 120;
    }

    public static final void clearKeyHints() {
        // Clears only the six entries of keyHints. unlockedFlags is left as it is.
        for (int i = 0; i < 6; i++) {
            keyHints[i] = false;
        }
    }

    public final void showGameOver(boolean select) {
        gameStarted = true;
        bottomHintId = -1;
        commandPrimary = 120;
        gameState = 19;
        headerTextId = -1;
        clearKeyHints();
        invalidate();
        if (select) {
            setCursorIndex(24);
        }
    }

    public final void showInGameMenu(boolean select) {
        gameStarted = true;
        bottomHintId = 9;
        commandPrimary = 120;
        gameState = 6;
        headerTextId = -1;
        clearKeyHints();
        invalidate();
        if (select) {
            setCursorIndex(17);
            settingsSelection = 0;
        }
    }

    public final void showSoundPrompt(boolean select) {
        bottomHintId = 6;
        commandPrimary = 120;
        gameState = 5;
        headerTextId = 25;
        if (select) {
            setCursorIndex(15);
            if (!soundEnabled) {
                currentIndex = 16;
                highlightTargetWidth = 75;
                highlightWidth = highlightTargetWidth;
            }
        }
        invalidate();
    }

    public final void calculateScore() {
        gameStarted = true;
        bottomHintId = 48;
        commandPrimary = 63;
        gameState = 18;
        headerTextId = 81;
        loadTextScreen(resultsTextIds, resultsTextData);
        clearKeyHints();
        // Worked example: stage 3, energy 1024 and levelTime 65536 give a base of 300, an
        // energy bonus of (1024*500)>>10 = 500 and a time penalty of (65536*66)>>16 = 66.
        levelBaseScore = currentStage * 100;
        energyBonus = (energy * 500) >> 10;
        timePenalty = (levelTime * 66) >> 16;
        // The time penalty is capped at 3600, so a slow run loses at most that many points.
        if (timePenalty > 3600) {
            timePenalty = 3600;
        }
        updateClock(levelTime);
        enemyKillScore = enemyKillCount * 80;
        tierOneKillScore = tierOneKillCount * 120;
        tierTwoKillScore = tierTwoKillCount * 200;
        bossKillScore = bossKillCount * 500;
        bonusScore = bonusCount * 30;
        knockoutScore = knockoutCount * 40;
        totalScore = ((((((levelBaseScore + energyBonus) - timePenalty) + enemyKillScore) + tierOneKillScore) + tierTwoKillScore) + bossKillScore) + bonusScore + knockoutScore;
        // A large penalty can make the sum negative, and it is raised to 0 here.
        if (totalScore < 0) {
            totalScore = 0;
        }
        // The best score is stored only when it is beaten, and pendingCommand is then set to 1.
        if (totalScore > stageRecords[currentStage - 1]) {
            stageRecords[currentStage - 1] = (short) totalScore;
            pendingCommand = 1;
        }
        // After an exit, lastPlayedStage records the stage just finished. currentStage advances
        // until it reaches 14. highestUnlocked rises only when the highest unlocked stage was the
        // one finished.
        if (levelComplete) {
            lastPlayedStage = currentStage;
            if (currentStage < 14) {
                if (currentStage == highestUnlocked) {
                    highestUnlocked++;
                }
                currentStage++;
            }
        }
        invalidate();
    }

    public final void advanceLevel() {
        shakeTimer = 0;
        // The first call only raises the banner and ends any climbing. If altCostume equals altCostumeSaved,
        // it also places the stage marker and returns. Later calls, or a first call where the two
        // flags differ, go on to the unlock and score logic below.
        if (!bannerPending) {
            bannerPending = true;
            hudPaintPending = true;
            if (climbing) {
                climbing = false;
                // Clears bit 0 of flags. For example, 5 becomes 4.
                facingFlags &= -2;
                setPlayerAnimation(0);
            }
            if (altCostume == altCostumeSaved) {
                // Stage 1 spawns enemies only while enemyCount is 0 or 1: with none, enemies of
                // type 0 and 1 are spawned; with one, only the type-1 enemy.
                if (currentStage == 1 && enemyCount < 2) {
                    if (enemyCount == 0) {
                        spawnEnemy(-1, 0, 0, 0, 100, 0, 0, 1, 1, true);
                    }
                    spawnEnemy(-1, 0, 0, 1, 100, 0, 0, 1, 1, true);
                }
                seekMarkerPair(currentStage, false);
                alertShown = true;
                return;
            }
        }
        // Stages 2, 5, 6 and 7 each unlock their own flag, 0 to 3, once. When a flag is newly set,
        // the intro for that index is shown instead of the score screen.
        int flagIndex = -1;
        newMoveShown = false;
        if (currentStage == 2) {
            if (!unlockedFlags[0]) {
                flagIndex = 0;
            }
        } else if (currentStage == 5) {
            if (!unlockedFlags[1]) {
                flagIndex = 1;
            }
        } else if (currentStage == 6) {
            if (!unlockedFlags[2]) {
                flagIndex = 2;
            }
        } else if (currentStage == 7 && !unlockedFlags[3]) {
            flagIndex = 3;
        }
        if (flagIndex >= 0) {
            unlockedFlags[flagIndex] = true;
            newMoveShown = true;
            movesUnlocked = true;
        }
        if (newMoveShown) {
            showLevelIntro(false, flagIndex);
        } else {
            calculateScore();
        }
        if (soundManager != null) {
            soundManager.stop(-1);
        }
        pendingCommand = 1;
    }

    public static final int findNextNode(int current) {
        // Moves forward until the node has bit 22 set. After each step it also stops at a node
        // with bit 25. A start node that already has bit 22 is returned unchanged. The table must
        // hold a stopping node before its end, or the index runs past it.
        while ((menuEntries[current] & 4194304) == 0) {
            current++;
            if ((menuEntries[current] & 33554432) != 0) {
                break;
            }
        }
        return current;
    }

    public static final int findPrevNode(int current) {
        // Mirror of findNextNode: moves backward until bit 23 is set, stopping early at a node
        // with bit 25.
        while ((menuEntries[current] & 8388608) == 0) {
            current--;
            if ((menuEntries[current] & 33554432) != 0) {
                break;
            }
        }
        return current;
    }

    // Steps back at most six nodes towards the previous marked node.
    public final int findFarNode(int current) {
        int next = 1;
        int node = current;
        // next counts from 1 to 7, so at most six calls to findPrevNode are made.
        while ((menuEntries[node] & 8388608) == 0 && next < 7) {
            node = findPrevNode(node);
            next++;
        }
        return node;
    }

    public final void updateMovement() {
        int diff;
        animateMenu();
        // Gaps larger than 2 are closed by frameDelta/128 of the gap, but never by less than 2 at
        // a time. Smaller gaps are closed at once. With frameDelta 64 and a gap of 105, highlightWidth
        // moves 52, then 26. When a gap of 3 would give a step of 1, highlightWidth snaps the rest of the
        // way.
        if ((diff = highlightTargetWidth - highlightWidth) < -2 || diff > 2) {
            diff = (frameDelta * diff) >> 7;
            if (diff < 2 && diff > -2) {
                diff = highlightTargetWidth - highlightWidth;
            }
        }
        highlightWidth += diff;
        int next = currentIndex;
        int node = menuEntries[currentIndex];
        // Unpacks the node: type from bits 26 and up, target from bits 8-15 and the low byte as
        // the hint.
        int type = node >> 26;
        int target = (node >> 8) & 255;
        int hint = node & 255;
        // With no confirm input, the back and forward keys move one node. menuWindowTop is kept so the
        // current node stays within the window that findFarNode measures.
        if (!keyFirePressed && !keySoftPressed) {
            if (keyUpPressed) {
                if (gameState == 7) {
                    stepCount--;
                }
                next = findPrevNode(next);
                if (next < menuWindowTop) {
                    menuWindowTop = next;
                }
            } else if (keyDownPressed) {
                if (gameState == 7) {
                    stepCount++;
                }
                next = findNextNode(next);
                int back = findFarNode(next);
                if (back > menuWindowTop) {
                    menuWindowTop = back;
                }
            }
        } else {
            switch (type) {
                case 1:
                case 2:
                    // Confirming a type 1 or type 2 node jumps to its target. The bottom hint is 9
                    // for type 2 and 6 for type 1.
                    next = target;
                    menuWindowTop = findFarNode(next);
                    bottomHintId = type == 2 ? 9 : 6;
                    headerTextId = hint;
                    // Bits 24 and 25 of node 13 follow unlockedFlags[0]: they are cleared while it
                    // is false and set once it is true.
                    int entry = menuEntries[13];
                    if (!unlockedFlags[0]) {
                        menuEntries[13] = entry & -50331649;
                        break;
                    } else {
                        menuEntries[13] = entry | 50331648;
                        break;
                    }
                default:
                    break;
            }
        }
        // Any navigation or confirm input restarts the cursor easing from 0 towards the resting
        // value for the current stage.
        if (keyUpHeld || keyDownHeld || keySoftPressed || keyFirePressed) {
            invalidate();
            highlightWidth = 0;
            if (gameState == 7) {
                highlightTargetWidth = 105;
            } else if (gameState == -5) {
                highlightTargetWidth = 168;
            } else if (gameState == 99) {
                highlightTargetWidth = 168;
            } else if (gameState == 89) {
                highlightTargetWidth = 100;
            } else if (gameState == 6) {
                highlightTargetWidth = 168;
            } else if (gameState == 22) {
                highlightTargetWidth = 105;
            } else if (gameState == 5) {
                highlightTargetWidth = 75;
            } else if (gameState == 19) {
                highlightTargetWidth = 130;
            }
        }
        // currentIndex is written last, so the node read at the top of this method is the one from
        // before the move.
        currentIndex = next;
    }

    public final void handleCommand(int commandType2) {
        switch (commandType2) {
            case 5:
                showSoundPrompt(false);
                return;
            case 6:
                showInGameMenu(false);
                return;
            case 7:
                showMainMenu(false);
                return;
            case 19:
                showGameOver(false);
                return;
            case 21:
                // Settings are saved before progress, and only then does the stage change to 21.
                saveSettings();
                saveProgress();
                gameState = 21;
                return;
            default:
                return;
        }
    }

    public static final void setCursorIndex(int value) {
        // Index 28 is never stored here. Values from 28 up are moved one higher, so 28 becomes 29.
        if (value >= 28) {
            value++;
        }
        menuWindowTop = value;
        currentIndex = value;
        // The resting value depends on stage, so stage must be set before this call. highlightWidth is set
        // to match, so the cursor appears without easing.
        if (gameState == 7) {
            if (menuWindowTop == 6) {
                highlightTargetWidth = 168;
            } else if (menuWindowTop == 12) {
                highlightTargetWidth = 100;
            } else {
                highlightTargetWidth = 105;
            }
        } else if (gameState == 6) {
            highlightTargetWidth = 150;
        } else if (gameState == 22) {
            highlightTargetWidth = 105;
        } else if (gameState == 5) {
            highlightTargetWidth = 75;
        } else if (gameState == 19) {
            highlightTargetWidth = 130;
        } else if (gameState == 20 && targetState == 7) {
            highlightTargetWidth = 105;
        }
        highlightWidth = highlightTargetWidth;
    }

    public final void animateMenu() {
        // Each advanceAnimation call is followed straight away by a read of animDeltaX, so each
        // arrow x takes the step from the sprite just animated.
        advanceAnimation(0, frameDelta);
        prevArrowX += animDeltaX;
        advanceAnimation(1, frameDelta);
        nextArrowX += animDeltaX;
    }

    public final void handleActionKey() {
        int action;
        if (keyFirePressed || keySoftPressed) {
            // Only stage 5 handles confirm here. The low byte of the current node is the chosen
            // action, and action 18 sets soundEnabled.
            action = menuEntries[currentIndex] & 255;
            highlightWidth = highlightTargetWidth;
            switch (gameState) {
                case 5:
                    soundEnabled = action == 18;
                    // When moreGamesSplash is loaded, stage moves to 420 instead of opening the
                    // options menu.
                    if (moreGamesSplash != null) {
                        gameState = 420;
                    } else {
                        showMainMenu(true);
                    }
                    playMusic(0);
                    pendingCommand = 2;
                    break;
            }
        } else if (keySelectPressed) {
            switch (gameState) {
                case 5:
                    // Back on the title screen asks for confirmation with text 93. The dialog
                    // stores 5 and 21 as the item and the next screen.
                    showDialog(93, 5, 21);
                    break;
                case 6:
                    // Back on stage 6 moves to stage 17 and restores the text state.
                    setSlotAnimation(8, 1026, 0);
                    gameStarted = false;
                    gameState = 17;
                    restoreTextState();
                    invalidate();
                    break;
            }
        }
    }

    /*
     * Paints the front-end menus of a MIDP canvas and handles their keys in the same call. A switch on
     * the shared static stage value picks a list of text rows to draw. It marks the selected row with
     * a cursor sprite and a coloured bar, then reads the static key flags to move that selection or
     * act on it. Acting mostly means writing new values into static fields such as stage, highlightTargetWidth,
     * headerTextId and bottomHintId, or calling inherited helpers such as showDialog, showMainMenu
     * and loadTextScreen, so the next paint shows another menu. Each menu keeps its own selection
     * field between paints, so a screen reopens on its last row unless the transition into it resets
     * that field.
     */

    // Draws the menu of the current stage and handles its navigation keys.
    public final void paintMenu(Graphics g, int centerY, int rightInset, int rowCount) {
        // Shifts all drawing up 6 pixels for the whole method. The matching translate(0, 6) at the
        // end has to run on every path, or later drawing with this Graphics would stay shifted.
        // The single switch with breaks and no early return makes sure it does.
        g.translate(0, -6);

        this.setTextFont(0);
        // Centres the list on centerY by subtracting half the height of rowCount items.
        // For example, centerY 100, an item height of 18 and 5 items give 100 - (90 >> 1) =
        // 55 for the first row. The first row's x is SIZEX - rightInset.
        int menuY = centerY - (getMenuItemHeight() * rowCount >> 1);

        // every entry is drawn 4 pixels further left than the one above it
        int menuX = SIZEX - rightInset;

        // Runs on the first paint after stage 22's back press, before any menu reads the key
        // flags. Clearing the flag here means clearInput and updateKeys run only on that one
        // paint.
        if (this.clearKeysPending) {
            clearInput();
            updateKeys();
            this.clearKeysPending = false;
        }

        int k;

        // stage selects the menu. A value with no case draws nothing and handles no keys, so only
        // the translate pair runs.
        switch (gameState) {

            // Two-row list with texts 288 and 289, driven by soundPromptSelection. A confirm acts
            // the same whichever row is highlighted.
            case 5:
                k = 0;

                // Every menu except the six-entry form of stage 7 draws its rows first and reads
                // keys afterwards. A selection change made in this paint is therefore highlighted
                // only on the next one.
                while (k < 2) {
                    invalidate();

                    String label = this.getText(k + 288).toUpperCase();

                    // The highlight is the cursor sprite followed by a bar 18 pixels tall: a
                    // one-pixel line, 15 rows of fill, then a 2-pixel band starting at offsetY1 +
                    // 16. The bar and the row text both start at menuY - 3.
                    if (this.soundPromptSelection == k) {
                        this.setFontSprites(spriteList);
                        int offsetY1 = menuY - 3;
                        // With highlightWidth 40 and a 16-pixel-wide cursor sprite, the cursor sits at x =
                        // 176 - 40 - 16 = 120. The bar then covers x = 136 to 175, a width of 40,
                        // which equals highlightWidth.
                        int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                        menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                        final int WIDTH_CHAR = menuSprites[0].width;
                        final int WIDTH_LINE = SIZEX;
                        g.setColor(0x0764BA);
                        g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                        g.setColor(0x044592);
                        g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                        g.setColor(0x05080B);
                        g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                    }

                    this.drawText(g, label, menuX, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                    // With lineHeight 14, for example, each row lies 16 pixels below the previous
                    // one and 4 pixels further left.
                    menuY += lineHeight + 2;
                    menuX -= 4;
                    ++k;
                }

                // Selections are clamped, not wrapped. Moving up from row 0 or down from row 1
                // leaves the selection where it is.
                if (keyUpPressed) {
                    --this.soundPromptSelection;
                    if (this.soundPromptSelection < 0) {
                        this.soundPromptSelection = 0;
                    }
                } else if (keyDownPressed) {
                    ++this.soundPromptSelection;
                    if (this.soundPromptSelection > 1) {
                        this.soundPromptSelection = 1;
                    }
                } else if (keyFirePressed || keySoftPressed) {
                    // Switching soundEnabled off stops soundManager with -1 at once. Switching it
                    // on calls updateStateMusic only when stage reads 7 at that moment.
                    soundEnabled = !soundEnabled;
                    invalidate();
                    if (!soundEnabled) {
                        soundManager.stop(-1);
                    } else if (gameState == 7) {
                        updateStateMusic();
                    }
                    // Set whether the toggle turned soundEnabled on or off.
                    settingsSavePending = true;
                } else if (keySelectPressed) {
                    // Back makes the same showDialog(93, 7, 21) call that stage 7 uses for its
                    // last row and its back key.
                    showDialog(93, 7, 21);
                }
                break;

            case 7:
                if (getGamesFlag != null && getGamesFlag.equals("ON")) {
                    // This six-entry form reads the keys before drawing the rows, so a move is
                    // highlighted in the same paint.
                    if (keyUpPressed) {
                        mainSelection--;
                        if (mainSelection < 0) {
                            mainSelection = 0;
                        }
                        // Row 0 sets mainListScrolled to 0 and row 5 sets it to 1, and rows in between
                        // keep the last value. Moving down from 0 to 4 keeps rows 0..4 on screen.
                        // One more press reaches 5 and shows rows 1..5, and moving back up keeps
                        // rows 1..5 until row 0 is reached.
                        if (mainSelection == 0) {
                            mainListScrolled = 0;
                        }
                    } else if (keyDownPressed) {
                        mainSelection++;
                        if (mainSelection > 5) {
                            mainSelection = 5;
                        }
                        if (mainSelection == 5) {
                            mainListScrolled = 1;
                        }
                    } else if (keyFirePressed || keySoftPressed) {
                        // Rows 0 to 3 act as in the five-entry form below. Row 4 calls
                        // showDialog(93, 7, 785), and row 5 makes the same call as back.
                        if (mainSelection == 0) {
                            // Start game
                            gameState = 22;
                            headerTextId = 14;
                            setCursorIndex(27);
                            // highlightWidth takes the old highlightTargetWidth here, before highlightTargetWidth is overwritten
                            // with 105; putting the assignment after that line would store 105
                            // instead. Any other optionLevel value leaves currentIndex and highlightWidth
                            // unchanged.
                            if (optionLevel == 17) {
                                currentIndex = 29;
                                highlightWidth = highlightTargetWidth;
                            } else if (optionLevel == 16) {
                                currentIndex = 28;
                                highlightWidth = highlightTargetWidth;
                            }
                            highlightTargetWidth = 105;
                            bottomHintId = 9;
                            invalidate();
                            difficultySelection = 0;
                        } else if (mainSelection == 1) {
                            // Options
                            gameState = 99;
                            optionSelection = 0;
                            highlightTargetWidth = 168;
                        } else if (mainSelection == 2) {
                            gameState = 89;
                            subSelection = 0;
                            subSelectionAlt = 2;
                            highlightTargetWidth = 100;
                        } else if (mainSelection == 3) {
                            // Row 3 opens the help text screen. It sets commandPrimary -1,
                            // bottomHintId 9, stage 9 and headerTextId 5, then passes helpTextIds
                            // and helpTextData to loadTextScreen.
                            commandPrimary = -1;
                            bottomHintId = 9;
                            gameState = 9;
                            headerTextId = 5;
                            loadTextScreen(helpTextIds, helpTextData);
                            invalidate();
                        } else if (mainSelection == 4) {
                            showDialog(93, 7, 785);
                        } else if (mainSelection == 5) {
                            showDialog(93, 7, 21);
                        }
                    } else if (keySelectPressed) {
                        showDialog(93, 7, 21);
                    }
                    // once the last entry has been reached the list is shown shifted down by one
                    if (mainSelection >= 1 && mainListScrolled != 0) {
                        // Rows 1..5 show texts 291, 292, 293, getText(147) and 294. Each row keeps
                        // its own index, so comparing mainSelection with ii still picks the right
                        // highlight. All stage 7 rows are drawn 15 pixels right of menuX.
                        for (int ii = 1; ii < 6; ii++) {
                            invalidate();
                            final String label;
                            if (ii <= 3) {
                                label = getText(ii + 290).toUpperCase();
                            } else if (ii > 4) {
                                label = getText(ii + 290 - 1).toUpperCase();
                            } else {
                                getGamesText = getText(147);
                                label = getGamesText;
                            }
                            if (mainSelection == ii) {
                                setFontSprites(spriteList);
                                int offsetY1 = menuY - 3;
                                int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                                menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                                final int WIDTH_CHAR = menuSprites[0].width;
                                final int WIDTH_LINE = SIZEX;
                                g.setColor(0x0764BA);
                                g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                                g.setColor(0x044592);
                                g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                                g.setColor(0x05080B);
                                g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                            }
                            this.drawText(g, label, menuX + 15, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                            menuY += lineHeight + 2;
                            menuX -= 4;
                        }
                    } else {
                        // Rows 0..4 show texts 290, 291, 292, 293 and getText(147).
                        for (int ii = 0; ii < 5; ii++) {
                            invalidate();
                            final String label;
                            if (ii <= 3) {
                                label = getText(ii + 290).toUpperCase();
                            } else if (ii > 4) {
                                label = getText(ii + 290 - 1).toUpperCase();
                            } else {
                                getGamesText = getText(147);
                                label = getGamesText;
                            }
                            if (mainSelection == ii) {
                                setFontSprites(spriteList);
                                int offsetY1 = menuY - 3;
                                int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                                menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                                final int WIDTH_CHAR = menuSprites[0].width;
                                final int WIDTH_LINE = SIZEX;
                                g.setColor(0x0764BA);
                                g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                                g.setColor(0x044592);
                                g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                                g.setColor(0x05080B);
                                g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                            }
                            this.drawText(g, label, menuX + 15, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                            menuY += lineHeight + 2;
                            menuX -= 4;
                        }
                    }
                    // The corner image follows the window. With mainListScrolled 0, downArrowImage is drawn
                    // at (166, 181). With 1, upArrowImage is drawn at (166, 175). Both use
                    // anchor 0, which MIDP treats as TOP | LEFT.
                    if (mainListScrolled == 0) {
                        g.drawImage(downArrowImage, SIZEX - 10, SIZEY - 27, 0);
                    } else if (mainListScrolled == 1) {
                        g.drawImage(upArrowImage, SIZEX - 10, SIZEY - 33, 0);
                    }
                } else {
                    // Five-entry form: rows 0..4 show texts 290 to 294, and the selection is
                    // clamped to 0..4. Its actions match the six-entry form, except that row 4
                    // calls showDialog(93, 7, 21) like back.
                    k = 0;

                    while (k < 5) {
                        invalidate();
                        String label = this.getText(k + 290).toUpperCase();

                        if (this.mainSelection == k) {
                            this.setFontSprites(spriteList);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                            menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = menuSprites[0].width;
                            final int WIDTH_LINE = SIZEX;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, label, menuX + 15, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++k;
                    }

                    // Here the keys are read after drawing, unlike the six-entry form above.
                    if (keyUpPressed) {
                        --this.mainSelection;
                        if (this.mainSelection < 0) {
                            this.mainSelection = 0;
                        }
                    } else if (keyDownPressed) {
                        ++this.mainSelection;
                        if (this.mainSelection > 4) {
                            this.mainSelection = 4;
                        }
                    } else if (keyFirePressed || keySoftPressed) {
                        if (this.mainSelection == 0) {
                            gameState = 22; // start game
                            headerTextId = 14;
                            setCursorIndex(27);
                            if (optionLevel == 17) {
                                currentIndex = 29;
                                highlightWidth = highlightTargetWidth;
                            } else if (optionLevel == 16) {
                                currentIndex = 28;
                                highlightWidth = highlightTargetWidth;
                            }
                            highlightTargetWidth = 105;
                            bottomHintId = 9;
                            invalidate();
                            this.difficultySelection = 0;
                        } else if (this.mainSelection == 1) {
                            gameState = 99;
                            this.optionSelection = 0;
                            highlightTargetWidth = 168;
                        } else if (this.mainSelection == 2) {
                            gameState = 89;
                            this.subSelection = 0;
                            subSelectionAlt = 2;
                            highlightTargetWidth = 100;
                        } else if (this.mainSelection == 3) {
                            commandPrimary = -1;
                            bottomHintId = 9;
                            gameState = 9;
                            headerTextId = 5;
                            loadTextScreen(helpTextIds, helpTextData);
                            invalidate();
                        } else if (this.mainSelection == 4) {
                            showDialog(93, 7, 21);
                        }
                    } else if (keySelectPressed) {
                        showDialog(93, 7, 21);
                    }
                }
                break;

            // Three-row list with texts 320 to 322, drawn 25 pixels right of menuX. It has no back
            // action.
            case 19:
                k = 0;

                while (k < 3) {
                    invalidate();

                    String label = this.getText(k + 320).toUpperCase();

                    if (this.confirmSelection == k) {
                        this.setFontSprites(spriteList);
                        int offsetY1 = menuY - 3;
                        int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                        menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                        final int WIDTH_CHAR = menuSprites[0].width;
                        final int WIDTH_LINE = SIZEX;
                        g.setColor(0x0764BA);
                        g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                        g.setColor(0x044592);
                        g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                        g.setColor(0x05080B);
                        g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                    }

                    this.drawText(g, label, menuX + 25, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                    menuY += lineHeight + 2;
                    menuX -= 4;
                    ++k;
                }

                if (keyUpPressed) {
                    --this.confirmSelection;
                    if (this.confirmSelection < 0) {
                        this.confirmSelection = 0;
                    }
                } else if (keyDownPressed) {
                    ++this.confirmSelection;
                    if (this.confirmSelection > 2) {
                        this.confirmSelection = 2;
                    }
                } else if (keyFirePressed || keySoftPressed) {
                    // Row 0 copies currentStage into lastPlayedStage before calling
                    // changeScreen(19, 17, false). Rows 1 and 2 open dialogs 94 and 93, both with
                    // 19 as the second argument.
                    if (this.confirmSelection == 0) {
                        lastPlayedStage = currentStage;
                        changeScreen(19, 17, false);
                        invalidate();
                    } else if (this.confirmSelection == 1) {
                        showDialog(94, 19, 7);
                    } else if (this.confirmSelection == 2) {
                        showDialog(93, 19, 21);
                    }
                }
                break;
            // Difficulty list with texts 295 to 297, reached from the start-game row of stage 7,
            // which resets difficultySelection to 0.
            case 22:
                k = 0;

                while (k < 3) {
                    invalidate();

                    String label = this.getText(k + 295).toUpperCase();

                    if (this.difficultySelection == k) {
                        this.setFontSprites(spriteList);
                        int offsetY1 = menuY - 3;
                        int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                        menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                        final int WIDTH_CHAR = menuSprites[0].width;
                        final int WIDTH_LINE = SIZEX;
                        g.setColor(0x0764BA);
                        g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                        g.setColor(0x044592);
                        g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                        g.setColor(0x05080B);
                        g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                    }

                    this.drawText(g, label, menuX, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                    menuY += lineHeight + 2;
                    menuX -= 4;
                    ++k;
                }

                // The move and the confirm below are separate checks, so one paint can both move
                // and confirm, and the confirm then uses the moved selection. For example, from
                // row 1 with keyDownPressed and ready both set, the row becomes 2 and index 29 is read.
                if (keyUpPressed) {
                    --this.difficultySelection;
                    if (this.difficultySelection < 0) {
                        this.difficultySelection = 0;
                    }
                } else if (keyDownPressed) {
                    ++this.difficultySelection;
                    if (this.difficultySelection > 2) {
                        this.difficultySelection = 2;
                    }
                }

                // Back goes through showMainMenu(true), sets bottomHintId to 6 and sets
                // clearKeysPending. The next paint then runs clearInput and updateKeys before any
                // menu reads keys.
                if (!keyFirePressed && !keySoftPressed) {
                    if (keySelectPressed) {
                        showMainMenu(true);
                        bottomHintId = 6;
                        this.clearKeysPending = true;
                    }
                } else {
                    // The & 0xff keeps only the low 8 bits of the int entry, giving 0..255. Rows
                    // 0, 1 and 2 read indexes 27, 28 and 29.
                    optionLevel = menuEntries[this.difficultySelection + 27] & 0xff;
                    System.out.println("difficulty" + optionLevel);
                    gameState = 10;
                    this.showStageInfo();
                }
                break;

            // Two forms chosen by movesUnlocked, each with its own selection field. In both, back
            // and the last row return to stage 7 through showMainMenu(true).
            case 89:
                if (!this.movesUnlocked) {
                    k = 0;

                    while (k < 2) {
                        invalidate();

                        String label = this.getText(k + 307).toUpperCase();

                        if (this.subSelection == k) {
                            this.setFontSprites(spriteList);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                            menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = menuSprites[0].width;
                            final int WIDTH_LINE = SIZEX;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, label, menuX, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++k;
                    }

                    if (keyUpPressed) {
                        --this.subSelection;
                        if (this.subSelection < 0) {
                            this.subSelection = 0;
                        }
                    } else if (keyDownPressed) {
                        ++this.subSelection;
                        if (this.subSelection > 1) {
                            this.subSelection = 1;
                        }
                    } else if (keyFirePressed || keySoftPressed) {
                        // Row 0 here and row 2 in the other form do the same thing. Each clears
                        // continueAvailable and opens the intro text screen with stage 8 and
                        // headerTextId 20.
                        if (this.subSelection == 0) {
                            continueAvailable = false;
                            commandPrimary = -1;
                            bottomHintId = 9;
                            gameState = 8;
                            headerTextId = 20;
                            loadTextScreen(introTextIds, introTextData);
                            invalidate();
                        } else if (this.subSelection == 1) {
                            gameState = 7;
                            invalidate();
                            this.showMainMenu(true);
                        }
                    } else if (keySelectPressed) {
                        gameState = 7;
                        invalidate();
                        this.showMainMenu(true);
                    }
                } else if (this.movesUnlocked) {
                    // Starting k at 2 lets the rows use texts 309 to 311 with the same k + 307
                    // formula. It also lets subSelectionAlt, kept in 2..4, be compared with k
                    // directly.
                    k = 2;

                    while (k < 5) {
                        invalidate();

                        String label = this.getText(k + 307).toUpperCase();

                        if (this.subSelectionAlt == k) {
                            this.setFontSprites(spriteList);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                            menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = menuSprites[0].width;
                            final int WIDTH_LINE = SIZEX;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, label, menuX, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++k;
                    }

                    // The lower clamp is 2, not 0, because this form's rows are numbered from 2.
                    if (keyUpPressed) {
                        --this.subSelectionAlt;
                        if (this.subSelectionAlt < 2) {
                            this.subSelectionAlt = 2;
                        }
                    } else if (keyDownPressed) {
                        ++this.subSelectionAlt;
                        if (this.subSelectionAlt > 4) {
                            this.subSelectionAlt = 4;
                        }
                    } else if (keyFirePressed || keySoftPressed) {
                        if (this.subSelectionAlt == 2) {
                            continueAvailable = false;
                            commandPrimary = -1;
                            bottomHintId = 9;
                            gameState = 8;
                            headerTextId = 20;
                            loadTextScreen(introTextIds, introTextData);
                            invalidate();
                        } else if (this.subSelectionAlt == 3) {
                            // Row 3 clears newMoveShown before calling showLevelIntro(true, 0).
                            newMoveShown = false;
                            showLevelIntro(true, 0);
                        } else if (this.subSelectionAlt == 4) {
                            gameState = 7;
                            invalidate();
                            this.showMainMenu(true);
                        }
                    } else if (keySelectPressed) {
                        gameState = 7;
                        invalidate();
                        this.showMainMenu(true);
                    }
                }

                break;

            // Option list with two layouts chosen by langValue. Both black out the 20-pixel strip
            // at MAINY and paint the hints before drawing the rows.
            case 99:
                int row;

                // True for langValue 0 or 7 and above. The starting value -2 and the values 1 to 6
                // take the four-row layout in the else branch.
                if (this.langValue >= 0L && this.langValue != 1L && this.langValue != 2L && this.langValue != 3L && this.langValue != 4L && this.langValue != 5L && this.langValue != 6L) {
                    g.setColor(0);
                    g.fillRect(0, MAINY, MAINX, 20);
                    paintSoftKeys(g);

                    this.setTextFont(0);
                    row = 0;

                    // Row texts: row 0 is 298, or 323 while soundEnabled is false. Row 1 is 300,
                    // or 325 while messagesEnabled is false. Rows 2, 3 and 4 are 301, 302 and 303, from
                    // row + 299.
                    while (row < 5) {
                        invalidate();
                        String label = this.getText(row + 298).toUpperCase();

                        if (row == 0 && !soundEnabled) {
                            label = getText(row + 323).toUpperCase();
                        }
                        if (row == 1 && !messagesEnabled) {
                            label = getText(row + 323 + 1).toUpperCase();
                        } else if (row == 1) {
                            label = getText(row + 298 - 1 + 2).toUpperCase();
                        }
                        if (row == 2) {
                            label = getText(row + 298 - 1 + 2).toUpperCase();
                        }
                        if (row == 3) {
                            label = getText(row + 298 - 1 + 2).toUpperCase();
                        }
                        if (row == 4) {
                            label = getText(row + 298 - 1 + 2).toUpperCase();
                        }

                        if (this.optionSelection == row) {
                            this.setFontSprites(spriteList);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                            menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = menuSprites[0].width;
                            final int WIDTH_LINE = SIZEX;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, label, menuX + 16, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++row;
                    }

                    if (keyUpPressed) {
                        --this.optionSelection;
                        if (this.optionSelection < 0) {
                            this.optionSelection = 0;
                        }
                    } else if (keyDownPressed) {
                        ++this.optionSelection;
                        if (this.optionSelection > 4) {
                            this.optionSelection = 4;
                        }

                    } else if (keyFirePressed || keySoftPressed) {
                        // Row 0 toggles soundEnabled and row 1 toggles messagesEnabled, and both set
                        // settingsSavePending. Turning soundEnabled on restarts music when stage reads 7
                        // or 99.
                        if (this.optionSelection == 0) {
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                soundManager.stop(-1);
                            } else if (gameState == 7 || gameState == 99) {
                                updateStateMusic();
                            }
                            settingsSavePending = true;
                            System.out.println("enableSound: " + soundEnabled);
                        } else if (this.optionSelection == 1) {
                            messagesEnabled = !messagesEnabled;
                            invalidate();
                            settingsSavePending = true;
                        } else if (this.optionSelection == 2) { // change language
                            // Row 2 opens the language list of stage 555 on its first row.
                            gameState = 555;
                            langSelection = 0;
                            highlightTargetWidth = 100;
                        } else if (this.optionSelection == 3) {
                            // Row 3 calls showDialog(95, 99, 99). Row 4 and back both return to
                            // stage 7 through showMainMenu(true).
                            showDialog(95, 99, 99);
                            invalidate();
                        } else if (this.optionSelection == 4) {
                            gameState = 7;
                            invalidate();
                            this.showMainMenu(true);
                        }
                    } else if (keySelectPressed) {
                        gameState = 7;
                        invalidate();
                        this.showMainMenu(true);
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(0, MAINY, MAINX, 20);

                    paintSoftKeys(g);

                    this.setTextFont(0);
                    row = 0;

                    // Four-row layout without the language row. Texts are 298 or 323, 300 or 325,
                    // then 302 and 303. Rows 2 and 3 here therefore show what rows 3 and 4 show in
                    // the five-row layout, and their confirm actions shift the same way.
                    while (row < 4) {
                        invalidate();
                        String label = this.getText(row + 298).toUpperCase();

                        if (row == 0 && !soundEnabled) {
                            label = getText(323).toUpperCase();
                        }
                        if (row == 1 && !messagesEnabled) {
                            label = getText(325).toUpperCase();
                        } else if (row == 1) {
                            label = getText(row + 298 - 1 + 2).toUpperCase();
                        }
                        if (row == 2) {
                            label = getText(row + 298 + 2).toUpperCase();
                        }
                        if (row == 3) {
                            label = getText(row + 298 + 2).toUpperCase();
                        }

                        if (this.optionSelection == row) {
                            this.setFontSprites(spriteList);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                            menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = menuSprites[0].width;
                            final int WIDTH_LINE = SIZEX;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, label, menuX + 16, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++row;
                    }

                    if (keyUpPressed) {
                        --this.optionSelection;
                        if (this.optionSelection < 0) {
                            this.optionSelection = 0;
                        }
                    } else if (keyDownPressed) {
                        ++this.optionSelection;
                        if (this.optionSelection > 3) {
                            this.optionSelection = 3;
                        }

                    } else if (keyFirePressed || keySoftPressed) {
                        if (this.optionSelection == 0) {
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                soundManager.stop(-1);
                            } else if (gameState == 7 || gameState == 99) {
                                updateStateMusic();
                            }
                            settingsSavePending = true;
                            System.out.println("enableSound: " + soundEnabled);
                        } else if (this.optionSelection == 1) {
                            messagesEnabled = !messagesEnabled;
                            invalidate();
                            settingsSavePending = true;
                        } else if (this.optionSelection == 2) {
                            showDialog(95, 99, 99);
                            invalidate();
                        } else if (this.optionSelection == 3) {
                            gameState = 7;
                            invalidate();
                            this.showMainMenu(true);
                        }
                    } else if (keySelectPressed) {
                        gameState = 7;
                        invalidate();
                        this.showMainMenu(true);
                    }
                }

                break;
            // Language list that shares langSelection with stage 555 and has no back action.
            case -5: { // language selection
                    g.setColor(0);
                    g.fillRect(0, MAINY, MAINX, 20);
                    paintSoftKeys(g);

                    this.setTextFont(0);

                    // Draws languageCount labels straight from languageLabels rather than from
                    // getText.
                    for (int i = 0; i < languageCount; i++) {
                        invalidate();
                        String label = languageLabels[i];

                        if (langSelection == i) {
                            this.setFontSprites(spriteList);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                            menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int xCursor = menuSprites[0].width;
                            final int width = SIZEX;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + xCursor, offsetY1, width, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + xCursor, offsetY1 + 1, width - (offsetX1 + xCursor), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + xCursor, offsetY1 + 15 + 1, width - (offsetX1 + xCursor), 2);
                        }
                        drawText(g, label, menuX + 5, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                        menuY += (lineHeight + 2);
                        menuX -= 4;

                    }

                    if (keyUpPressed) {
                        langSelection--;
                        if (langSelection < 0) {
                            langSelection = 0;
                        }

                    } else if (keyDownPressed) {
                        langSelection++;
                        // Clamped to the last label index rather than wrapping, so with languageCount
                        // 6 it stops at 5.
                        if (langSelection > languageCount - 1) {
                            langSelection = languageCount - 1;
                        }

                    } else if (keyFirePressed || keySoftPressed) {
                        String fileName;

                        // Builds a file name from the label's first character followed by its
                        // second: "ENGLISH" gives "EN.utf" and "DEUTSCH" gives "DE.utf". Here the
                        // name is only passed to switchLanguage.
                        fileName = (String.valueOf(languageLabels[langSelection].charAt(1)) + ".utf");
                        fileName = String.valueOf(languageLabels[langSelection].charAt(0)) + fileName;

                        // Every row does the same except for the value written to savedLanguage, which
                        // is the row index plus one: row 0 gives 1 and row 5 gives 6. savedLanguage,
                        // pendingCommand 2 and highlightTargetWidth 75 are written after showSoundPrompt(true) has
                        // run.
                        if (langSelection == 0) {
                            switchLanguage(fileName);

                            showSoundPrompt(true);
                            invalidate();

                            savedLanguage = 1;
                            pendingCommand = 2;
                            highlightTargetWidth = 75;

                        } else if (langSelection == 1) {
                            switchLanguage(fileName);

                            showSoundPrompt(true);
                            invalidate();

                            savedLanguage = 2;
                            pendingCommand = 2;
                            highlightTargetWidth = 75;

                        } else if (langSelection == 2) {
                            switchLanguage(fileName);

                            showSoundPrompt(true);
                            invalidate();

                            savedLanguage = 3;
                            pendingCommand = 2;
                            highlightTargetWidth = 75;

                        } else if (langSelection == 3) { // deutsch
                            switchLanguage(fileName);

                            showSoundPrompt(true);
                            invalidate();

                            savedLanguage = 4;
                            pendingCommand = 2;
                            highlightTargetWidth = 75;

                        } else if (langSelection == 4) { // espagnol
                            switchLanguage(fileName);

                            showSoundPrompt(true);
                            invalidate();

                            savedLanguage = 5;
                            pendingCommand = 2;
                            highlightTargetWidth = 75;

                        } else if (langSelection == 5) { // portoguese
                            switchLanguage(fileName);

                            showSoundPrompt(true);
                            invalidate();

                            savedLanguage = 6;
                            pendingCommand = 2;
                            highlightTargetWidth = 75;
                        }
                    }
                break;
            }

            // Six-row settings list. On every paint it sets commandPrimary 120 and bottomHintId 9
            // and paints the hints before its layout is chosen.
            case 6:
                commandPrimary = 120;
                bottomHintId = 9;

                paintSoftKeys(g);

                // Taken for langValue 0 or 2 and above. This layout draws the bar 11 pixels
                // higher, and the text 25 pixels right and 11 pixels higher, than the else branch.
                // Keys and actions are the same in both.
                if (langValue >= 0L && langValue != 1L) {
                    this.paintSoftKeys(g);
                    this.setTextFont(0);

                    k = 0;

                    while (k < 6) {
                        invalidate();

                        // Row texts: 312, 313, then 314 or 323 while soundEnabled is false, 316 or
                        // 325 while messagesEnabled is false, then 318 and 319. Texts 315 and 317 are not
                        // used.
                        String label = this.getText(k + 312).toUpperCase();
                        if (k == 2 && !soundEnabled) {
                            label = getText(323).toUpperCase();
                        }
                        if (k == 3 && !messagesEnabled) {
                            label = getText(325).toUpperCase();
                        } else if (k == 3) {
                            label = getText(k + 312 + 1).toUpperCase();
                        }
                        if (k == 4) {
                            label = getText(k + 312 + 2).toUpperCase();
                        }
                        if (k == 5) {
                            label = getText(k + 312 + 2).toUpperCase();
                        }

                        if (this.settingsSelection == k) {
                            this.setFontSprites(spriteList);
                            int offsetY1 = menuY - 3 - 11;
                            int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                            menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = menuSprites[0].width;
                            final int WIDTH_LINE = SIZEX;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, label, menuX + 25, menuY - 14, Graphics.TOP | Graphics.RIGHT);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++k;
                    }

                    // Clamped to 0..5 like the other lists. There is no back action on this stage.
                    if (keyUpPressed) {
                        --this.settingsSelection;
                        if (this.settingsSelection < 0) {
                            this.settingsSelection = 0;
                        }
                    } else if (keyDownPressed) {
                        ++this.settingsSelection;
                        if (this.settingsSelection > 5) {
                            this.settingsSelection = 5;
                        }
                    } else if (keyFirePressed || keySoftPressed) {
                        if (this.settingsSelection == 0) {
                            // Row 0 calls setSlotAnimation(8, 1026, 0), clears gameStarted and sets stage
                            // 17, then calls restoreTextState.
                            this.setSlotAnimation(8, 1026, 0);
                            gameStarted = false;
                            gameState = 17;
                            invalidate();
                            this.restoreTextState();
                        } else if (this.settingsSelection == 1) {
                            showDialog(1024, 6, 512);
                        } else if (this.settingsSelection == 2) {
                            // Rows 2 and 3 are the same soundEnabled and messagesEnabled toggles as on
                            // stage 99. Row 5 uses dialog 93 with 6 as its second argument.
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                soundManager.stop(-1);
                            } else if (gameState == 7 || gameState == 99) {
                                updateStateMusic();
                            }
                            settingsSavePending = true;
                        } else if (this.settingsSelection == 3) {
                            messagesEnabled = !messagesEnabled;
                            invalidate();
                            settingsSavePending = true;
                        } else if (this.settingsSelection == 4) {
                            this.showDialog(94, 6, 7);
                        } else if (this.settingsSelection == 5) {
                            showDialog(93, 6, 21);
                        }
                    }
                } else {
                    // Same rows and actions as the branch above, drawn at menuX and menuY - 3 like
                    // the other menus.
                    this.paintSoftKeys(g);
                    this.setTextFont(0);

                    k = 0;

                    while (k < 6) {
                        invalidate();

                        String label = this.getText(k + 312).toUpperCase();
                        if (k == 2 && !soundEnabled) {
                            label = getText(323).toUpperCase();
                        }
                        if (k == 3 && !messagesEnabled) {
                            label = getText(325).toUpperCase();
                        } else if (k == 3) {
                            label = getText(k + 312 + 1).toUpperCase();
                        }
                        if (k == 4) {
                            label = getText(k + 312 + 2).toUpperCase();
                        }
                        if (k == 5) {
                            label = getText(k + 312 + 2).toUpperCase();
                        }

                        if (this.settingsSelection == k) {
                            this.setFontSprites(spriteList);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                            menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = menuSprites[0].width;
                            final int WIDTH_LINE = SIZEX;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, label, menuX, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++k;
                    }

                    if (keyUpPressed) {
                        --this.settingsSelection;
                        if (this.settingsSelection < 0) {
                            this.settingsSelection = 0;
                        }
                    } else if (keyDownPressed) {
                        ++this.settingsSelection;
                        if (this.settingsSelection > 5) {
                            this.settingsSelection = 5;
                        }
                    } else if (keyFirePressed || keySoftPressed) {
                        if (this.settingsSelection == 0) {
                            this.setSlotAnimation(8, 1026, 0);
                            gameStarted = false;
                            gameState = 17;
                            invalidate();
                            this.restoreTextState();
                        } else if (this.settingsSelection == 1) {
                            showDialog(1024, 6, 512);
                        } else if (this.settingsSelection == 2) {
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                soundManager.stop(-1);
                            } else if (gameState == 7 || gameState == 99) {
                                updateStateMusic();
                            }
                            settingsSavePending = true;
                        } else if (this.settingsSelection == 3) {
                            messagesEnabled = !messagesEnabled;
                            invalidate();
                            settingsSavePending = true;
                        } else if (this.settingsSelection == 4) {
                            this.showDialog(94, 6, 7);
                        } else if (this.settingsSelection == 5) {
                            showDialog(93, 6, 21);
                        }
                    }
                }

                break;

            // Language list that returns to stage 6. Its selection, pauseLangSelection, is never reset
            // in this method, so it reopens on the last row chosen.
            case 444: {
                g.setColor(0);
                g.fillRect(0, MAINY, MAINX, 20);

                paintSoftKeys(g);

                this.setTextFont(0);

                for (int i = 0; i < languageCount; i++) {
                    invalidate();
                    String label = languageLabels[i];

                    if (pauseLangSelection == i) {
                        this.setFontSprites(spriteList);
                        int offsetY1 = menuY - 3;
                        int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                        menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                        final int xCursor = menuSprites[0].width;
                        final int width = SIZEX;
                        g.setColor(0x0764BA);
                        g.drawLine(offsetX1 + xCursor, offsetY1, width, offsetY1);
                        g.setColor(0x044592);
                        g.fillRect(offsetX1 + xCursor, offsetY1 + 1, width - (offsetX1 + xCursor), 15);
                        g.setColor(0x05080B);
                        g.fillRect(offsetX1 + xCursor, offsetY1 + 15 + 1, width - (offsetX1 + xCursor), 2);
                    }
                    drawText(g, label, menuX + 5, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                    menuY += (lineHeight + 2);
                    menuX -= 4;

                }

                if (keyUpPressed) {
                    pauseLangSelection--;
                    if (pauseLangSelection < 0) {
                        pauseLangSelection = 0;
                    }

                } else if (keyDownPressed) {
                    pauseLangSelection++;
                    if (pauseLangSelection > languageCount - 1) {
                        pauseLangSelection = languageCount - 1;
                    }

                } else if (keyFirePressed || keySoftPressed) {
                    String fileName;

                    fileName = (String.valueOf(languageLabels[pauseLangSelection].charAt(1)) + ".utf");
                    fileName = String.valueOf(languageLabels[pauseLangSelection].charAt(0)) + fileName;

                    // As on stage 555, each row writes its index plus one to savedLanguage and sets
                    // pendingCommand 2 and highlightTargetWidth 168, but returns to stage 6 instead of 99.
                    if (pauseLangSelection == 0) {
                        switchLanguage(fileName);
                        gameState = 6;
                        savedLanguage = 1;
                        pendingCommand = 2;
                        invalidate();
                        highlightTargetWidth = 168;
                    } else if (pauseLangSelection == 1) {
                        switchLanguage(fileName);
                        gameState = 6;
                        savedLanguage = 2;
                        pendingCommand = 2;
                        invalidate();
                        highlightTargetWidth = 168;
                    } else if (pauseLangSelection == 2) {
                        switchLanguage(fileName);
                        gameState = 6;
                        savedLanguage = 3;
                        pendingCommand = 2;
                        invalidate();
                        highlightTargetWidth = 168;

                    } else if (pauseLangSelection == 3) { // deutsch
                        switchLanguage(fileName);
                        gameState = 6;
                        savedLanguage = 4;
                        pendingCommand = 2;
                        invalidate();
                        highlightTargetWidth = 168;

                    } else if (pauseLangSelection == 4) { // espagnol
                        switchLanguage(fileName);
                        gameState = 6;
                        savedLanguage = 5;
                        pendingCommand = 2;
                        invalidate();
                        highlightTargetWidth = 168;

                    } else if (pauseLangSelection == 5) { // portoguese
                        switchLanguage(fileName);
                        gameState = 6;
                        savedLanguage = 6;
                        pendingCommand = 2;
                        invalidate();
                        highlightTargetWidth = 168;
                    }
                } else if (keySelectPressed) {
                    // Back returns to stage 6 without writing savedLanguage, pendingCommand or highlightTargetWidth.
                    gameState = 6;
                    invalidate();
                }

                break;
            }

            // Language list opened from stage 99's language row. Confirm and back both return to
            // stage 99.
            case 555:
                g.setColor(0);
                g.fillRect(0, MAINY, MAINX, 20);

                paintSoftKeys(g);

                this.setTextFont(0);

                for (int i = 0; i < languageCount; i++) {
                    invalidate();
                    String label = languageLabels[i];

                    if (langSelection == i) {
                        this.setFontSprites(spriteList);
                        int offsetY1 = menuY - 3;
                        int offsetX1 = SIZEX - highlightWidth - menuSprites[0].width;
                        menuSprites[0].draw(g, offsetX1, offsetY1, 0);
                        final int xCursor = menuSprites[0].width;
                        final int width = SIZEX;
                        g.setColor(0x0764BA);
                        g.drawLine(offsetX1 + xCursor, offsetY1, width, offsetY1);
                        g.setColor(0x044592);
                        g.fillRect(offsetX1 + xCursor, offsetY1 + 1, width - (offsetX1 + xCursor), 15);
                        g.setColor(0x05080B);
                        g.fillRect(offsetX1 + xCursor, offsetY1 + 15 + 1, width - (offsetX1 + xCursor), 2);
                    }
                    drawText(g, label, menuX + 5, menuY - 3, Graphics.TOP | Graphics.RIGHT);
                    menuY += (lineHeight + 2);
                    menuX -= 4;

                }

                if (keyUpPressed) {
                    langSelection--;
                    if (langSelection < 0) {
                        langSelection = 0;
                    }

                } else if (keyDownPressed) {
                    langSelection++;
                    if (langSelection > languageCount - 1) {
                        langSelection = languageCount - 1;
                    }

                } else if (keyFirePressed || keySoftPressed) {
                    String fileName;

                    fileName = (String.valueOf(languageLabels[langSelection].charAt(1)) + ".utf");
                    fileName = String.valueOf(languageLabels[langSelection].charAt(0)) + fileName;

                    // Each row logs its file name, returns to stage 99, and writes savedLanguage = row
                    // + 1, pendingCommand 2 and highlightTargetWidth 168. For example, row 3 ("DEUTSCH") logs
                    // "DE.utf" and sets savedLanguage to 4.
                    if (langSelection == 0) {
                        switchLanguage(fileName);
                        gameState = 99;
                        savedLanguage = 1;
                        pendingCommand = 2;
                        invalidate();
                        highlightTargetWidth = 168;
                    } else if (langSelection == 1) {
                        switchLanguage(fileName);
                        gameState = 99;
                        savedLanguage = 2;
                        pendingCommand = 2;
                        invalidate();
                        highlightTargetWidth = 168;
                    } else if (langSelection == 2) {
                        switchLanguage(fileName);
                        gameState = 99;
                        savedLanguage = 3;
                        pendingCommand = 2;
                        invalidate();
                        highlightTargetWidth = 168;

                    } else if (langSelection == 3) { // deutsch
                        switchLanguage(fileName);
                        gameState = 99;
                        savedLanguage = 4;
                        pendingCommand = 2;
                        invalidate();
                        highlightTargetWidth = 168;

                    } else if (langSelection == 4) { // espagnol
                        switchLanguage(fileName);
                        gameState = 99;
                        savedLanguage = 5;
                        pendingCommand = 2;
                        invalidate();
                        highlightTargetWidth = 168;

                    } else if (langSelection == 5) { // portoguese
                        switchLanguage(fileName);
                        gameState = 99;
                        savedLanguage = 6;
                        pendingCommand = 2;
                        invalidate();
                        highlightTargetWidth = 168;
                    }
                } else if (keySelectPressed) {
                    // Back returns to stage 99 and leaves savedLanguage, pendingCommand and highlightTargetWidth as
                    // they were.
                    gameState = 99;
                    invalidate();
                }

                break;
        }

        // Undoes the translate(0, -6) made on entry.
        g.translate(0, 6);
    }

    /*
     * Runs the game screen's frame logic over shared static state. updateSplash counts down a per-stage timer
     * and, on reaching stage 3, drops images and picks the next screen. Player moves probe mapTiles, a
     * row-major byte array with mapWidth cells per row, 16 pixels per cell and bit 2 marking a solid
     * cell. tryGrab, isHeadroomBlocked and computeLanding use it to test walls and place checkpoints.
     * tryKnockoutMove matches held inputs against moves that randomizeFlags unlocks one at a time, and
     * chooseIdleAction picks the resting animation.
     */

    public final void updateSplash()
    {
        splashTimer = splashTimer - frameDelta;
        // A timeout ends the countdown at once, so the stage advances on this call.
        if (anyKeyPressed())
            splashTimer = 0;
        if (splashTimer <= 0)
        {
            invalidate();

            splashTimer = 2000;
            gameState += 1;

            // Only stage 3 releases the images and picks highlightTargetWidth; other stages just restart the
            // 2000 countdown.
            if (gameState == 3)
            {
                backdrop = null;

                gaugeSprites = null;

                String cheatLevel = "0";

                // cheatMode turns on only when the cheat property is exactly "1"; a missing
                // property reads as "0".
                if (midlet.getAppProperty("cheat") != null)
                {
                    cheatLevel = midlet.getAppProperty("cheat");
                }
                if (cheatLevel != null)
                    cheatMode = cheatLevel.compareTo("1") == 0;

                // Taken only for a langValue of 0 or above 6. While no language is chosen
                // (savedLanguage 0), stage drops to the language list -5 before the sound prompt.
                if ((langValue >= 0) && (langValue != 1) && (langValue != 2) && (langValue != 3) && (langValue != 4) && (langValue != 5) && (langValue != 6))
                {
                    if (savedLanguage < 1)
                    {
                        highlightTargetWidth = 168;
                        gameState = -5;

                    }
                    else
                    {
                        showSoundPrompt(true);
                        highlightTargetWidth = 75;
                    }
                }
                else
                {
                    showSoundPrompt(true);
                    highlightTargetWidth = 75;
                }

                invalidate();

                isRedrawPending = true;
            }

        }
    }

    /**
     * Aims a point halfHitBoxWidth ahead of the player on the facing side, at the height offsets[2]
     * holds after isAimFrame. If the cell 24 pixels past that point is solid, only grabArmed is
     * cleared. Otherwise grabInFlight is set, an anchor 19 pixels ahead and a checkpoint 12 pixels past
     * the aim point are stored, and event 7 is sent; facing right at playerX 100 with halfHitBoxWidth
     * 30 probes x 154 and sets anchorX 142.
     */
    public final void tryGrab()
    {
        setSlotAnimation(7, 13312, 25);

        facingNow = facingRight;
        aimX = (facingRight ? playerX + halfHitBoxWidth : playerX - halfHitBoxWidth);

        isAimFrame();
        aimY = playerY + offsets[2];

        final int probeX = aimX + (facingNow ? 24 : -24);
        if (isBlocked(probeX, aimY, 2))
        {
            grabArmed = false;
            return;
        }

        grabInFlight = true;
        hitWall = false;

        checkpointX = playerX + (facingRight ? 19 : -19);
        checkpointY = aimY;
        anchorX = aimX + (facingNow ? 12 : -12);
        anchorY = aimY;
        playMusic(7);
    }

    /**
     * True when any bit of mask is set in the tile holding pixel (gx, gy); callers here pass 2,
     * the solid bit.
     */
    public static final boolean isBlocked(final int gx, final int gy, final int mask)
    {
        final int cellIndex = mapIndexAt(gx, gy);
        return (mapTiles[cellIndex] & mask) > 0;
    }

    public static final boolean isHeadroomBlocked()
    {
        final int probeY;

        // While climbing on a ceiling the probe row is 8 pixels under the box's bottom edge,
        // otherwise 8 pixels above its top.
        probeY = (climbing && climbOnCeiling ? hitBoxY + hitBoxHeight + 8 : hitBoxY - 8);

        final int leftAtProbe = mapIndexAt(hitBoxX, probeY);
        final int rightAtProbe = mapIndexAt(hitBoxX + hitBoxWidth - 1, probeY);

        // Testing the left cell, its right neighbour and the right-edge cell covers every cell of
        // a box spanning up to three cells.
        return ((mapTiles[leftAtProbe] & 2) > 0)
                || ((mapTiles[leftAtProbe + 1] & 2) > 0)
                || ((mapTiles[rightAtProbe] & 2) > 0);
    }

    /**
     * Checks the pressed attack against the unlocked moves and, on a match, knocks out the focused enemy.
     */
    public final void tryKnockoutMove()
    {
        boolean punchHit = false;
        boolean throwHit = false;

        // Punch input comes from keyRightPressed when facing right and from keyLeftPressed otherwise.
        final boolean punchHeld = (facingRight ? keyRightPressed : keyLeftPressed);
        final boolean dashFlag = keyDownPressed;
        final boolean spidersenseFlag = keyUpPressed;

        // Only the punch slot on the facing side can open; the other is forced false.
        if (finisherReady)
        {
            keyHints[1] = unlockedFlags[6];
            keyHints[2] = unlockedFlags[4];
            keyHints[4] = (facingRight && unlockedFlags[5]);
            keyHints[3] = ((!facingRight) && unlockedFlags[5]);

        }

        punchHit = (punchHeld && (keyHints[3] || keyHints[4]));

        throwHit = (dashFlag && keyHints[2]);

        boolean spidersenseHit = spidersenseFlag && keyHints[1];
        // The hits are merged, so the branch below is chosen by which input is held, in a fixed
        // order, not by which unlock matched.
        punchHit = punchHit || throwHit || spidersenseHit;

        if (finisherReady && punchHit)
        {
            enemyStunned[facingTargetIndex] = false;
            knockoutCount = knockoutCount + 1;
            // State 2 when the enemy is to the player's right, 0 otherwise.
            enemyFlip[facingTargetIndex] = (short) ((playerX < enemyX[facingTargetIndex]) ? 2 : 0);
            // Hard mode applies effect 80 instead of 40, checks keyDownPressed before keyUpPressed, and for
            // those two opens a 38 by 38 grab box on the focused enemy.
            if (altCostume)
            {
                alerted = true;
                damageEnemy(facingTargetIndex, 80);
                if (punchHeld)
                {
                    setPlayerAnimation(53);
                    setEnemyState(facingTargetIndex, 40);
                    return;
                }
                if (dashFlag)
                {
                    setPlayerAnimation(54);
                    setEnemyState(facingTargetIndex, 42);
                    strikeStarted = true;
                    throwActive = true;
                    grabWidth = 38;
                    grabHeight = 38;
                    grabbedEnemy = facingTargetIndex;
                    return;
                }
                if (spidersenseFlag)
                {
                    nextAction = 52;
                    setPlayerAnimation(51);
                    setEnemyState(facingTargetIndex, 34);
                    strikeStarted = true;
                    throwActive = true;
                    grabWidth = 38;
                    grabHeight = 38;
                    grabbedEnemy = facingTargetIndex;
                    return;
                }
            }
            else
            {
                damageEnemy(facingTargetIndex, 40);
                if (punchHeld)
                {
                    nextAction = 33;
                    setPlayerAnimation(32);
                    setEnemyState(facingTargetIndex, 39);
                    return;
                }
                if (spidersenseFlag)
                {
                    nextAction = 12;
                    setPlayerAnimation(51);
                    setEnemyState(facingTargetIndex, 33);
                    return;
                }
                if (dashFlag)
                {
                    nextAction = 29;
                    setPlayerAnimation(28);
                    setEnemyState(facingTargetIndex, 41);
                }
            }
        }
    }

    /**
     * Opens a text popup centred on the player, or on the target box when the player is not in frame 48.
     */
    public final void showPopup(final int textId)
    {
        final int screenX;
        final int screenY;

        // Frame 48 anchors on the player; any other frame uses the centre of the target box, both
        // shifted into screen space by the camera.
        if (playerAction == 48)
        {
            screenX = playerX - viewX;
            screenY = playerY - viewY;
        }
        else
        {
            screenX = hitBoxX + (hitBoxWidth >> 1) - viewX;
            screenY = hitBoxY + (hitBoxHeight >> 1) - viewY;
        }
        cameraLocked = true;
        pendingAction = 1;
        // The box reaches 30 pixels left, right and up but only 20 down; a centre of (100, 80)
        // gives 70, 50, 130, 100.
        popupLeft = screenX - 30;
        popupTop = screenY - 30;
        popupRight = screenX + 30;
        popupBottom = screenY + 20;
        panX = 0;
        panY = 0;
        panEndXCurrent = MAINX;
        panEndYCurrent = MAINY;
        objectiveText = getText(textId);
    }

    /**
     * Each branch sets nextAction one above the frame it passes to setPlayerAnimation. A negative facingTargetIndex is
     * tested first, so enemyState is never read at -1. A non-negative targetEnemy, or being active
     * on a moving platform while not climbing, gives frame 32; then a non-negative secondaryEnemy gives
     * 72, grabInFlight or throwActive gives 38, and only the last case resets grabArmed and both indices.
     */
    public final void chooseIdleAction()
    {
        climbing = false;
        if ((facingTargetIndex < 0) || isHitReactionState(enemyState[facingTargetIndex]) || (enemyState[facingTargetIndex] == 43))
        {
            if ((targetEnemy < 0) && (!bossFight || !onMovingPlatform || isBossInvulnerable()))
            {
                if (!(secondaryEnemy < 0))
                {
                    nextAction = 73;
                    setPlayerAnimation(72);
                }
                else
                {
                    if ((grabInFlight) || (throwActive))
                    {
                        setPlayerAnimation(38);
                        nextAction = 39;
                    }
                    else
                    {
                        grabArmed = false;
                        grabbedEnemy = -1;
                        heldObject = -1;
                        nextAction = 24;
                        setPlayerAnimation(23);
                    }
                }
            }
            else
            {
                nextAction = 33;
                setPlayerAnimation(32);
            }
        }
        else
        {
            setPlayerAnimation(38);
            nextAction = 39;
        }
    }

    /**
     * Setting both climbing and climbOnCeiling makes isHeadroomBlocked probe under the box instead
     * of above it. As in startWallGrip, the queued fall is dropped.
     */
    public final void startCeilingGrip()
    {
        climbing = true;
        climbOnCeiling = true;
        facingFlags |= 1;
        setPlayerAnimation(2);
        nextAction = -1;
    }

    /**
     * Scans sideways for a wall to stop beside, then upward for a ceiling above that spot.
     */
    public static final void computeLanding()
    {
        int idx = mapIndexAt(hitBoxX + halfHitBoxWidth, hitBoxY);
        int edgeX = hitTileX;
        // Index and pixel edge advance together, one cell and 16 pixels per sample, for at most
        // four samples.
        int samplesLeft = 4;

        // With no wall in range the checkpoint lands 48 pixels past hitTileX.
        anchorX = edgeX + (facingRight ? 48 : -48);

        for (; (samplesLeft > 0) && (idx >= 0); idx += (facingRight ? 1 : -1), samplesLeft--)
        {
            if (((mapTiles[idx] & 2) != 0))
            {
                // Facing right with hitTileX 100 and a wall at the second sample gives edgeX 116
                // and anchorX 108.
                anchorX = edgeX + (facingRight ? -8 : 24);
                break;
            }
            edgeX += (facingRight ? 16 : -16);
        }

        int upIdx = mapIndexAt(anchorX, hitBoxY);
        int edgeY = hitTileY;

        // Default is 160 pixels up, clamped at 0.
        anchorY = Math.max(0, hitBoxY - 160);

        // Walks up a row at a time while less than 160 pixels up; index 0 is never tested. With
        // hitBoxY and hitTileY both 300 it checks edgeY 300 down to 156, ten rows, and without a
        // hit keeps 140.
        for (; (upIdx > 0) && (hitBoxY - edgeY < 160); edgeY -= 16, upIdx -= mapWidth)
        {
            if (((mapTiles[upIdx] & 2) != 0))
            {
                // Places the checkpoint just under the first solid cell found.
                anchorY = edgeY + 16;
                return;
            }
        }
    }

    public static final void randomizeFlags()
    {
        for (int i = 4; i <= 6; i++)
        {
            unlockedFlags[i] = false;
        }

        // nextInt() & 3 gives 0 to 3; subtracting 1 and taking abs gives 1, 0, 1 or 2, so flag 5
        // is set half the time and flags 4 and 6 a quarter each.
        int index = (random.nextInt() & 0x03) - 1;

        index = Math.abs(index);


        unlockedFlags[4 + index] = true;
    }

    /*
     * Runs one update of the player in a tile-based platformer, turning key flags and the current
     * action number `playerAction` into movement, action changes, collision responses and effects on objects
     * and enemies. All state is static and shared. Key flags and `frameDelta` must be set before
     * `updatePlayer` runs, and the tile map, object and enemy arrays must already be loaded. Each call
     * goes through fixed stages: apply the queued `nextAction` once timer 5 is idle, run timed upkeep,
     * read input through a switch on `playerAction`, sweep the hit box against tiles to clip or redirect the
     * step, then add the step to the 8.8 fixed-point position and refresh the hit box and camera.
     */

    /**
     * Returns early in two cases: auto-move, and the out-of-energy case with no extra life. In
     * both cases collision, hit box and camera are skipped for that update.
     */
    public final void updatePlayer() {
        bossTriggered = false;
        // True when timer 5 reports nothing running; queued actions are applied only then, so a
        // playing animation finishes before `nextAction` replaces it.
        boolean timerIdle = !advanceAnimation(5, frameDelta);
        if (playerAction == 56) {
            advanceAnimation(6, frameDelta);
        }
        // Actions in this list keep `anchorX` and `anchorY` tied to the focused enemy or object
        // while auto-moving.
        followAnchor = playerAction == 55 || playerAction == 15 || playerAction == 71 || playerAction == 18 || playerAction == 69 || playerAction == 84
                || playerAction == 17 || playerAction == 34 || playerAction == 35 || playerAction == 85;
        // Auto-move shifts the player by the base step along the facing bits with no input and no
        // tile collision, then returns before timers, the hit box and the camera update.
        if (autoMove) {
            setPlayerX(playerX + ((facingFlags & 2) != 0 ? -animDeltaX : animDeltaX));
            setPlayerY(playerY + ((facingFlags & 1) != 0 ? -animDeltaY : animDeltaY));
            if (followAnchor) {
                // An enemy focus wins over an object focus; the object anchor is set only when no
                // enemy is focused.
                if (anchorObject >= 0) {
                    anchorX = objectX[anchorObject];
                    anchorY = actorHitY[anchorObject] + 15;
                    return;
                }
                if (anchorEnemy >= 0) {
                    anchorX = enemyX[anchorEnemy];
                    anchorY = enemyTop[anchorEnemy] + 19;
                }
            }
            return;
        }
        if (!isTitleActive && timerIdle) {
            alerted = false;
            if (playerAction == 48) {
                // Out of energy in action 48: without an extra life the screen changes and the
                // update ends; with one, recovery action 42 is queued.
                if (energy <= 0) {
                    if (!debugDisplay) {
                        showPopup(285);
                        return;
                    }
                    nextAction = 42;
                }
            } else if (playerAction == 40) {
                climbing = true;
                climbWallLeft = false;
                climbOnCeiling = false;
                nextAction = 2;
            } else if (climbing && !climbOnCeiling && playerAction == 7) {
                // While clinging to a floor in action 7, climbing continues only while
                // isHeadroomBlocked finds a blocked cell 8 pixels above the box; otherwise action
                // 41 is queued.
                climbing = isHeadroomBlocked();
                nextAction = climbing ? 2 : 41;
            }
            // Switch to the queued action and run its entry effects
            if (nextAction >= 0) {
                // Entering 8 or 10 resets `airActionUsed`, allowing one mid-air interaction per
                // airtime.
                if (nextAction == 8 || nextAction == 10) {
                    playMusic(7);
                    airActionUsed = false;
                }
                setPlayerAnimation(nextAction);
                // Cleared right after use so the queued action is applied exactly once.
                nextAction = -1;
                if (playerAction == 52) {
                    alerted = true;
                } else if (playerAction == 24) {
                    if (!grabInFlight && heldObject < 0 && grabbedEnemy < 0) {
                        tryGrab();
                    }
                } else if (playerAction == 56) {
                    // Releasing the held enemy in action 56 puts it at the player's X.
                    setSlotAnimation(6, 13314, 1);
                    setEnemyState(grabbedEnemy, 32);
                    enemyX[grabbedEnemy] = (short) playerX;
                } else if ((playerAction != 39 && playerAction != 37 && playerAction != 27 && playerAction != 31) || facingTargetIndex < 0) {
                    if (playerAction == 33) {
                        if (bossFight && onMovingPlatform && !isBossInvulnerable()) {
                            damageBoss(40);
                        } else if (targetEnemy >= 0) {
                            setObjectState(targetEnemy, 3);
                        }
                    } else if (playerAction == 73) {
                        if (secondaryEnemy >= 0) {
                            setObjectState(secondaryEnemy, 3);
                        }
                    } else if (playerAction != 17 && playerAction != 15) {
                        // Action 16: if a grip tile sits at either top corner of the box, the
                        // player drops 19 so the box clears it.
                        if (playerAction == 16 && (isBlocked(hitBoxX, hitBoxY, 2)
                                || isBlocked(hitBoxX + hitBoxWidth, hitBoxY, 2))) {
                            setPlayerY(playerY + 19);
                        }
                    } else if (isBlocked(hitBoxX, playerY + 19, 2) || isBlocked(hitBoxX + hitBoxWidth, playerY + 19, 2)) {
                        setPlayerY(playerY - 19);
                    }
                } else {
                    boolean stateSet = false;
                    // Group 2 type 3 objects only change state. Other movable, non-43 objects take
                    // 20 damage on the first hit and 4 once activated, and get state 23 for strike
                    // 27 or 22 otherwise.
                    if (enemyTypes[facingTargetIndex] == 2 && enemyState[facingTargetIndex] == 3) {
                        setEnemyState(facingTargetIndex, 16);
                        stateSet = true;
                    } else if (!isHitReactionState(enemyState[facingTargetIndex]) && enemyState[facingTargetIndex] != 43) {
                        boolean wasActivated = enemyStunned[facingTargetIndex];
                        setEnemyState(facingTargetIndex, playerAction == 27 ? 23 : 22);
                        damageEnemy(facingTargetIndex, wasActivated ? 4 : 20);
                        playMusic(9);
                    }
                    // Strike 31 activates the object unless the group 2 type 3 path already
                    // handled it.
                    if (!stateSet && playerAction == 31) {
                        enemyStunned[facingTargetIndex] = true;
                        randomizeFlags();
                    }
                }
                // Queued position and facing are applied after `setPlayerAnimation` so the new action starts
                // there, and the hit box is refreshed before collision uses it.
                if (pendingX != 0) {
                    setPlayerX(pendingX);
                    pendingX = 0;
                }
                if (pendingY != 0) {
                    setPlayerY(pendingY);
                    pendingY = 0;
                }
                if (pendingFacing >= 0) {
                    facingFlags = pendingFacing;
                    pendingFacing = -1;
                }
                updateHitBox();
            }
        }
        // When a focus offset exists, the focus point follows the player with offsets from
        // `offsets[1]` and `offsets[2]`.
        boolean hasFocus = isAimFrame();
        if (hasFocus) {
            aimX = playerX + offsets[1];
            aimY = playerY + offsets[2];
        }
        facingRight = (facingFlags & 2) == 0;
        // Double-tap window for the direction keys
        if (lastTapKey > 0) {
            tapTimer += frameDelta;
            if (tapTimer > 350) {
                tapTimer = 0;
                lastTapKey = -1;
            }
        }
        // Subtracting 200 keeps the remainder: with `frameDelta` = 70 the timer reads 70, 140, then 210,
        // which fires once and leaves 10.
        drainTimer += frameDelta;
        if (drainTimer > 200) {
            drainTimer -= 200;
            if (energy > 0) {
                // In a hazard zone energy drains by `hazardDrain`; elsewhere `-healthRegen` is
                // passed, so regeneration is negative damage.
                takeDamage(altCostume ? hazardDrain : -healthRegen, false, false);
            }
        }
        // Default step from the base move amounts, clipped so the player cannot pass the bounds.
        // For example, with `playerX` = 5, bound 0 and a step of -8, the step becomes -5.
        int moveX = (facingFlags & 2) != 0 ? -animDeltaX : animDeltaX;
        int moveY = (facingFlags & 1) != 0 ? -animDeltaY : animDeltaY;
        if (playerX + moveX < minX) {
            moveX = minX - playerX;
        } else if (playerX + moveX > maxX) {
            moveX = maxX - playerX;
        }
        if (playerY + moveY < minY) {
            moveY = minY - playerY;
        }
        // True when the key opposite the current facing is pressed; action 24 uses it to throw
        // behind.
        boolean turnPressed = facingRight ? keyLeftPressed : keyRightPressed;
        boolean holdingEnemy = grabbedEnemy >= 0;
        boolean holdingObject = heldObject >= 0;
        // Inside this block, `break handleInput` skips the shared jump and double-tap handling at
        // the end, while a plain `break` in the ground switch falls into it.
        handleInput: {
            if (climbing) {
                switch (playerAction) {
                    // Surface move: continues while a horizontal key is held without a release;
                    // otherwise it returns to grip state 2.
                    case 0:
                        if (!keyLeftReleased && !keyRightReleased && (keyLeftHeld || keyRightHeld)) {
                            break;
                        }
                        setPlayerAnimation(2);
                        break;
                    // Wall move: continues while a vertical key is held; otherwise it goes back to
                    // the wall grip through `startWallGrip`.
                    case 1:
                        if (!keyUpReleased && !keyDownReleased && (keyUpHeld || keyDownHeld)) {
                            break;
                        }
                        startWallGrip(climbWallLeft);
                        break;
                    case 2:
                        // Keeps the vertical bit in line with whether the player is on a ceiling
                        // before any key changes it.
                        facingFlags = climbOnCeiling ? facingFlags | 1 : facingFlags & ~1;
                        if (keyLeftHeld || keyRightHeld) {
                            facingRight = keyRightHeld;
                            if (climbOnCeiling) {
                                facingFlags = 1 | (facingRight ? 0 : 2);
                            } else {
                                facingFlags = facingRight ? 0 : 2;
                            }
                            setPlayerAnimation(0);
                        }
                        // Dropping from a ceiling where nothing is climbable flips the vertical
                        // bit and moves the player 38 down into action 20.
                        if (climbOnCeiling && keyDownPressed && !isHeadroomBlocked()) {
                            climbing = false;
                            facingFlags ^= 1;
                            setPlayerY(playerY + 38);
                            setPlayerAnimation(20);
                        } else if (keyUpPressed && !climbOnCeiling && !isHeadroomBlocked()) {
                            climbing = false;
                            setPlayerAnimation(41);
                        } else if (keyDownPressed && !climbOnCeiling) {
                            // Dropping through a floor: the tiles just below both bottom corners
                            // are checked, and only if neither has bit value 2 does the player
                            // fall 32 down into action 19.
                            int leftTile = mapIndexAt(hitBoxX, playerY + 1);
                            int rightTile = mapIndexAt(hitBoxX + hitBoxWidth, playerY + 1);
                            if ((mapTiles[leftTile] & 2) <= 0 && (mapTiles[rightTile] & 2) <= 0) {
                                climbing = false;
                                setPlayerAnimation(19);
                                airActionUsed = false;
                                setPlayerY(playerY + 32);
                            }
                        }
                        if (!climbOnCeiling && keyFirePressed && !isHeadroomBlocked()) {
                            chooseIdleAction();
                        }
                        break;
                    case 3:
                        // Keeps the horizontal bit matching the side of the wall.
                        facingFlags = climbWallLeft ? facingFlags | 2 : facingFlags & ~2;
                        if (keyUpHeld || keyDownHeld) {
                            setPlayerAnimation(1);
                            if (climbWallLeft) {
                                // Climbing down a wall sets the vertical bit so the step is
                                // negated into a downward move.
                                facingFlags = 2 | (keyDownHeld ? 1 : 0);
                            } else {
                                facingFlags = keyDownHeld ? 1 : 0;
                            }
                        }
                        // Pushing away from a wall jumps 19 outward; if a grip tile is 24 above
                        // the box top, the player is also lowered 24, then takes off in action 11.
                        if (keyRightPressed && climbWallLeft) {
                            setPlayerX(playerX + 19);
                            if (isBlocked(hitBoxX, hitBoxY - 16 - 8, 2)) {
                                setPlayerY(playerY + 16 + 8);
                            }
                            facingFlags = 0;
                            facingRight = true;
                            climbing = false;
                            climbWallLeft = false;
                            setPlayerAnimation(11);
                            updateHitBox();
                            break;
                        }
                        if (keyLeftPressed && !climbWallLeft) {
                            setPlayerX(playerX - 19);
                            if (isBlocked(hitBoxX, hitBoxY - 16 - 8, 2)) {
                                setPlayerY(playerY + 16 + 8);
                            }
                            facingFlags = 2;
                            facingRight = false;
                            climbing = false;
                            setPlayerAnimation(11);
                            updateHitBox();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Grounded actions; for these a missing floor below, checked after collision,
                // starts a fall.
                needsGround = playerAction >= 0 && playerAction <= 5 || playerAction == 7 || playerAction == 6 || playerAction == 12 || playerAction == 23
                        || playerAction == 24 || playerAction == 26 || playerAction == 27 || playerAction >= 32 && playerAction <= 40;
                finisherReady = false;
                if (facingTargetIndex >= 0 && (playerAction == idleAction || playerAction == 12)) {
                    // Standing at a stunned kind-8 enemy with no grab armed makes a finishing
                    // move ready.
                    finisherReady = enemyStunned[facingTargetIndex] && enemyKinds[facingTargetIndex] == 8 && !grabArmed;
                    if (finisherReady) {
                        // The first visit shows message 243 once; `exitMessagePending` is cleared
                        // even when messages are disabled, and later updates at the exit call
                        // `tryKnockoutMove`.
                        if (exitMessagePending) {
                            if (messagesEnabled) {
                                isTitleShown = false;
                                clearSlotTables();
                                dialogTexts[0] = 243;
                                pendingAction = 1;
                                dialogActive = true;
                                isDialogShown = true;
                                packDialogEntries(dialogParams, dialogTexts);
                                // The panel opens from zero width and zero height.
                                dialogPanelHeight = 0;
                                dialogPanelWidth = dialogPanelHeight;
                                showNextDialogEntry();
                            }
                            exitMessagePending = false;
                        } else {
                            tryKnockoutMove();
                        }
                    }
                }
                switch (playerAction) {
                    case 0:
                    case 1:
                        // On level 1 hint 5 is shown when an enemy or a movable, non-43 object is
                        // in reach and the player is not at an exit.
                        if (targetEnemy >= 0 || secondaryEnemy >= 0 || facingTargetIndex >= 0
                                && !isHitReactionState(enemyState[facingTargetIndex]) && enemyState[facingTargetIndex] != 43) {
                            keyHints[5] = currentStage == 1 && !finisherReady;
                        }
                        // Without a horizontal key: down crouches (40), up starts a jump (frame 7
                        // then 8), fire uses the current item.
                        if (!keyLeftHeld && !keyRightHeld) {
                            if (keyDownPressed) {
                                setPlayerAnimation(40);
                            } else if (keyUpPressed) {
                                nextAction = 8;
                                setPlayerAnimation(7);
                            } else if (keyFirePressed) {
                                chooseIdleAction();
                            }
                        } else {
                            // Pressing against the facing plays turn frame 2 and then resumes the
                            // current action; pressing the same way plays frame 3 and then walks
                            // (5).
                            if (facingRight != keyRightHeld) {
                                nextAction = playerAction;
                                setPlayerAnimation(2);
                            } else {
                                nextAction = 5;
                                setPlayerAnimation(3);
                            }
                            facingRight = keyRightHeld;
                            facingFlags = facingRight ? 0 : 2;
                        }
                        if (currentStage != 1 && (keyLeftPressed || keyRightPressed)) {
                            // A second press of the same direction while the tap window is open
                            // starts dash frame 13; otherwise this press opens the window.
                            if (lastTapKey == (keyRightPressed ? 4194336 : 1048580)) {
                                facingRight = keyRightPressed;
                                setPlayerAnimation(13);
                            } else {
                                lastTapKey = keyRightPressed ? 4194336 : 1048580;
                                tapTimer = 0;
                            }
                        }
                        break handleInput;
                    case 3:
                    case 5:
                        if (targetEnemy >= 0 || facingTargetIndex >= 0 && !isHitReactionState(enemyState[facingTargetIndex])
                                && enemyState[facingTargetIndex] != 43) {
                            keyHints[5] = currentStage == 1 && !finisherReady;
                        }
                        // Walking continues only while the same direction is held with no release;
                        // either way the plain `break` reaches the shared tail, so jumping still
                        // works while walking.
                        if (!keyLeftReleased && !keyRightReleased && (keyLeftHeld || keyRightHeld)
                                && facingRight == keyRightHeld) {
                            break;
                        }
                        nextAction = idleAction;
                        setPlayerAnimation(4);
                        break;
                    case 4:
                        break;
                    case 7:
                        if (altCostume && keyUpPressed) {
                            nextAction = 10;
                        }
                        break handleInput;
                    // Airborne actions queue falling (19) by default.
                    case 8:
                    case 10:
                    case 11:
                    case 16:
                    case 19:
                    case 20:
                        nextAction = 19;
                        if (!keyLeftHeld && !keyRightHeld) {
                            if (keyUpPressed) {
                                facingFlags = facingRight ? 0 : 2;
                                // A mid-air up press starts a jump: action 15 once ability 1 is
                                // unlocked, 17 otherwise.
                                nextAction = unlockedFlags[1] ? 15 : 17;
                                pendingX = 0;
                                pendingY = 0;
                                setPlayerAnimation(22);
                                computeLanding();
                            } else if (keyDownPressed) {
                                setPlayerAnimation(20);
                            } else if (keyFirePressed && !grabInFlight && !throwActive && !airActionUsed) {
                                grabArmed = false;
                                grabbedEnemy = -1;
                                heldObject = -1;
                                nextAction = 19;
                                setPlayerAnimation(70);
                                tryGrab();
                                airActionUsed = true;
                            }
                        } else {
                            facingRight = keyRightHeld;
                            facingFlags = facingRight ? 0 : 2;
                            // Air steering is 30 × `frameDelta` >> 8. With `frameDelta` = 40 that is 1200 >> 8 = 4
                            // to the right, and -1200 >> 8 = -5 to the left because the shift
                            // rounds down.
                            moveX = (facingRight ? 30 : -30) * frameDelta >> 8;
                            if (playerX + moveX < minX) {
                                moveX = minX - playerX;
                            } else if (playerX + moveX > maxX) {
                                moveX = maxX - playerX;
                            }
                        }
                        if (!keyLeftPressed && !keyRightPressed) {
                            break handleInput;
                        }
                        // A double-tap in the air scans up to 8 tiles from the player's tile in
                        // the pressed direction, and the first tile with bit value 2 becomes a
                        // grip anchor for action 71.
                        if (lastTapKey == (keyRightPressed ? 4194336 : 1048580)) {
                            // Double tap: look up to 8 tiles ahead for a grip point
                            int scanX = playerX;
                            int tile = mapIndexAt(playerX, playerY);
                            for (int steps = 8; steps > 0; steps--) {
                                if ((mapTiles[tile] & 2) != 0) {
                                    moveX = 0;
                                    moveY = 0;
                                    pendingX = 0;
                                    pendingY = 0;
                                    setPlayerAnimation(71);
                                    // Anchor X for a right scan is the tile's left edge minus 8,
                                    // so scan X 132 gives 128 - 8 = 120. A left scan uses the next
                                    // tile's left edge plus 16, so scan X 100 gives 112 + 16 =
                                    // 128.
                                    anchorX = (scanX / 16 + (keyLeftPressed ? 1 : 0)) * 16;
                                    anchorX += keyLeftPressed ? 16 : -8;
                                    anchorY = playerY;
                                    // This `break` leaves only the scan loop; the following `break
                                    // handleInput` leaves the input block.
                                    break;
                                }
                                scanX += keyLeftPressed ? -16 : 16;
                                tile += keyLeftPressed ? -1 : 1;
                            }
                            break handleInput;
                        }
                        lastTapKey = keyRightPressed ? 4194336 : 1048580;
                        tapTimer = 0;
                        break handleInput;
                    // The combo cycles 39 → 37 → 27 → 31 → 39 from the last strike recorded by the
                    // strike cases. Without fire or a movable target, the player returns to idle.
                    case 12:
                        nextAction = idleAction;
                        if (facingTargetIndex >= 0 && !isHitReactionState(enemyState[facingTargetIndex]) && enemyState[facingTargetIndex] != 43) {
                            keyHints[5] = currentStage == 1 && !finisherReady;
                            if (keyFirePressed && !finisherReady) {
                                nextAction = 12;
                                if (lastUseAction == 39) {
                                    setPlayerAnimation(36);
                                    nextAction = 37;
                                } else if (lastUseAction == 37) {
                                    setPlayerAnimation(26);
                                    nextAction = 27;
                                } else if (lastUseAction == 27) {
                                    setPlayerAnimation(30);
                                    nextAction = 31;
                                } else if (lastUseAction == 31) {
                                    setPlayerAnimation(38);
                                    nextAction = 39;
                                }
                            }
                        }
                        break handleInput;
                    case 13:
                    case 14:
                        nextAction = 19;
                        break handleInput;
                    case 15:
                    case 17:
                        nextAction = 16;
                        // Vertical steering during jumps 15 and 17 uses 30 × `frameDelta` >> 8, but above
                        // Y 50 it is forced to 40 downward.
                        if (keyUpHeld || keyDownHeld) {
                            moveY = (keyUpHeld ? -30 : 30) * frameDelta >> 8;
                            if (playerY < 50) {
                                moveY = 40;
                            }
                        }
                        // With hint 2 set, down starts a dive (frame 50) that continues as action
                        // 20.
                        if (keyHints[2] && keyDownPressed) {
                            setPlayerAnimation(50);
                            nextAction = 20;
                        }
                        break handleInput;
                    case 22:
                        if (keyUpPressed) {
                            // Search upwards for a ledge three tiles wide
                            int scanY = hitBoxY;
                            for (int tile = mapIndexAt(playerX, scanY); tile > 0; tile -= mapWidth) {
                                byte flags = mapTiles[tile];
                                if ((flags & 2) != 0 && mapTiles[tile - 1] == flags
                                        && mapTiles[tile + 1] == flags) {
                                    moveX = 0;
                                    moveY = 0;
                                    pendingX = 0;
                                    pendingY = 0;
                                    setPlayerAnimation(18);
                                    anchorX = playerX;
                                    anchorY = (scanY / 16 + 1) * 16;
                                    break;
                                }
                                scanY -= 16;
                            }
                        }
                        break handleInput;
                    case 23:
                        if (keyFirePressed) {
                            grabArmed = true;
                        }
                        break handleInput;
                    case 24:
                        // Holding state 24 persists only while a grab is armed; otherwise the
                        // player returns to idle.
                        if (!grabArmed) {
                            nextAction = idleAction;
                            break handleInput;
                        }
                        nextAction = 24;
                        followAnchor = true;
                        if (holdingObject || holdingEnemy) {
                            isNearExit = false;
                            keyHints[3] = facingRight;
                            keyHints[4] = !facingRight;
                            keyHints[5] = unlockedFlags[3] && holdingEnemy;
                        }
                        // A turn press throws the held object or enemy behind, flips the player's
                        // facing, plays frame 34 and returns to idle. The object is checked before
                        // the enemy.
                        if (turnPressed) {
                            boolean thrown = false;
                            if (holdingObject) {
                                objectActive[heldObject] = playerX > objectX[heldObject];
                                setObjectState(heldObject, 1);
                                grabWidth = 30;
                                grabHeight = 30;
                                thrown = true;
                                targetOnLeft = objectX[heldObject] < playerX;
                            } else if (holdingEnemy) {
                                // The enemy's direction is 0 when it lies right of the player and 2
                                // otherwise.
                                enemyFlip[grabbedEnemy] = (short) (playerX < enemyX[grabbedEnemy] ? 0 : 2);
                                setEnemyState(grabbedEnemy, 35);
                                objHeld[grabbedEnemy] = true;
                                grabWidth = 38;
                                grabHeight = 38;
                                thrown = true;
                                targetOnLeft = enemyX[grabbedEnemy] < playerX;
                            }
                            if (thrown) {
                                grabArmed = false;
                                throwActive = true;
                                facingRight = !facingRight;
                                facingFlags = facingRight ? 0 : 2;
                                setPlayerAnimation(34);
                                nextAction = idleAction;
                            }
                        }
                        if (currentStage != 1 && unlockedFlags[3] && keyFirePressed && holdingEnemy) {
                            grabArmed = false;
                            setEnemyState(grabbedEnemy, 31);
                            // XOR with 2 flips the horizontal bit: facing 0 gives 2, facing 2
                            // gives 0, facing 1 gives 3.
                            enemyFlip[grabbedEnemy] = (short) Math.abs(facingFlags ^ 2);
                            setPlayerAnimation(55);
                            nextAction = 56;
                        }
                        break handleInput;
                    // Strike and use actions record themselves for the combo cycle and queue the
                    // combo state 12, then fall through to the shared anchor rule.
                    case 27:
                    case 29:
                    case 31:
                    case 33:
                    case 37:
                    case 39:
                    case 52:
                    case 53:
                    case 54:
                    case 73:
                        lastUseAction = playerAction;
                        nextAction = 12;
                        // fall through
                    case 51:
                        // Anchor following stays on only for actions 52 and 54, and only while a
                        // focus offset exists.
                        followAnchor = hasFocus && (playerAction == 52 || playerAction == 54);
                        break handleInput;
                    case 34:
                        // While a throw plays, the anchor tracks the grabbed enemy if there is one,
                        // else the held object.
                        if (grabbedEnemy >= 0) {
                            anchorX = enemyX[grabbedEnemy];
                            anchorY = enemyTop[grabbedEnemy] + 19;
                            break handleInput;
                        }
                        if (heldObject >= 0) {
                            anchorX = objectX[heldObject];
                            anchorY = actorHitY[heldObject] + 15;
                        }
                        break handleInput;
                    case 41:
                    case 42:
                        nextAction = idleAction;
                        break handleInput;
                    case 45:
                    case 46:
                    case 66:
                        // Fall start: 66 continues as 67 and the others as 47. From action 46 an
                        // up press with energy left recovers through frame 49 into a fall.
                        nextAction = playerAction == 66 ? 67 : 47;
                        fallStartY = playerY;
                        if (keyUpPressed && playerAction == 46 && energy > 0) {
                            setPlayerAnimation(49);
                            nextAction = 19;
                        }
                        break handleInput;
                    case 47:
                    case 67:
                        // Hint 1 marks a fall longer than 128 while energy remains, the point
                        // where landing starts to hurt.
                        keyHints[1] = energy > 0 && playerY - fallStartY > 128;
                        if (keyUpPressed && energy > 0) {
                            setPlayerAnimation(49);
                            nextAction = 19;
                        }
                        break handleInput;
                    case 48:
                        nextAction = 42;
                        break handleInput;
                    case 55:
                        // If the player's box overlaps the 38 by 38 box of the grabbed enemy, the
                        // enemy is moved to the box's front edge.
                        if (rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, enemyLeft[grabbedEnemy], enemyTop[grabbedEnemy], 38, 38)) {
                            enemyX[grabbedEnemy] = (short) (facingRight ? hitBoxX + hitBoxWidth : hitBoxX);
                        }
                        anchorX = enemyX[grabbedEnemy];
                        anchorY = enemyTop[grabbedEnemy] + 19;
                        break handleInput;
                    case 56:
                        nextAction = 19;
                        break handleInput;
                    case 57:
                        // A direction press during 57 kicks the touched object that way with 60
                        // damage and its direction set to the new facing.
                        if (!keyLeftPressed && !keyRightPressed) {
                            break handleInput;
                        }
                        setPlayerAnimation(58);
                        nextAction = 19;
                        facingRight = keyRightPressed;
                        facingFlags = facingRight ? 0 : 2;
                        setEnemyState(facingTargetIndex, 38);
                        damageEnemy(facingTargetIndex, 60);
                        enemyFlip[facingTargetIndex] = (short) facingFlags;
                        break handleInput;
                    case 74:
                        playerGrabbed = true;
                        // Action 74 returns before the counter test, so the test for the final
                        // press happens on the next update.
                        if (keyFirePressed) {
                            mashCounter--;
                            nextAction = 75;
                            break handleInput;
                        }
                        if (mashCounter < 0) {
                            airActionUsed = true;
                            setPlayerAnimation(idleAction);
                            if (grabbedProjectile >= 0) {
                                removeProjectile(grabbedProjectile);
                                grabbedProjectile = -1;
                            }
                            playerGrabbed = false;
                        }
                        break handleInput;
                    case 75:
                        playerGrabbed = true;
                        keyHints[5] = true;
                        if (keyFirePressed) {
                            setPlayerAnimation(74);
                            mashCounter--;
                            nextAction = 75;
                        }
                        if (mashCounter < 0) {
                            airActionUsed = true;
                            setPlayerAnimation(idleAction);
                            if (grabbedProjectile >= 0) {
                                removeProjectile(grabbedProjectile);
                                grabbedProjectile = -1;
                            }
                            playerGrabbed = false;
                        }
                        break handleInput;
                    default:
                        break handleInput;
                }
                // Shared tail for cases that used a plain `break`: up starts a jump and direction
                // taps feed the double-tap logic.
                if (keyUpPressed) {
                    nextAction = 8;
                    setPlayerAnimation(7);
                }
                if (currentStage != 1 && (keyLeftPressed || keyRightPressed)) {
                    if (lastTapKey == (keyRightPressed ? 4194336 : 1048580)) {
                        facingRight = keyRightPressed;
                        setPlayerAnimation(13);
                    } else {
                        lastTapKey = keyRightPressed ? 4194336 : 1048580;
                        tapTimer = 0;
                    }
                }
            }
        }
        // Sweeps start from the edge facing the motion: right or bottom when moving positively,
        // left or top otherwise.
        boolean movingRight = moveX > 0;
        boolean movingDown = moveY > 0;
        int leadX = movingRight ? hitBoxX + hitBoxWidth : hitBoxX;
        int leadY = movingDown ? hitBoxY + hitBoxHeight : hitBoxY;
        if (climbing) {
            if (playerAction != 0 && playerAction != 2) {
                if (playerAction == 1 || playerAction == 3) {
                    // A vertical wall climb sweeps across the box width. A hit snaps the player
                    // onto the floor or ceiling (frame 4, state 2) at the hit tile offset by
                    // `halfHitBoxWidth`.
                    if (traceRay(hitBoxX, leadY, 0, moveY, movingDown ? 6 : 2, true, true, hitBoxWidth) > 0) {
                        climbOnCeiling = moveY < 0;
                        setPlayerAnimation(4);
                        nextAction = 2;
                        pendingX = climbWallLeft ? hitTileX + 16 + halfHitBoxWidth : hitTileX - halfHitBoxWidth;
                        pendingY = climbOnCeiling ? hitTileY + 16 : hitTileY;
                        moveY = pendingY - playerY;
                        facingFlags = (climbWallLeft ? 0 : 2) | (climbOnCeiling ? 1 : 0);
                    } else if (traceRay(climbWallLeft ? hitBoxX - 1 : hitBoxX + hitBoxWidth + 1, leadY, 0, moveY, 1, false, true, 1) > 0) {
                        // When moving up onto a top edge with a bit value 1 tile directly below
                        // the hit tile, the target drops one row.
                        if (moveY <= 0 && (mapTiles[hitTileIndex + mapWidth] & 1) > 0) {
                            hitTileY += 16;
                        }
                        climbOnCeiling = moveY > 0;
                        setPlayerAnimation(7);
                        nextAction = climbOnCeiling ? 2 : 41;
                        pendingX = climbWallLeft ? hitTileX : hitTileX + 16;
                        pendingY = climbOnCeiling ? hitTileY : hitTileY + 16;
                        moveY = pendingY - playerY;
                        pendingFacing = (climbWallLeft ? 2 : 0) | (climbOnCeiling ? 1 : 0);
                        facingFlags = (climbWallLeft ? 0 : 2) | (climbOnCeiling ? 0 : 1);
                    }
                }
            } else if (moveX != 0) {
                // Moving along a floor or ceiling into a wall switches to wall state 3 through
                // frame 5, aligned to the hit tile's side.
                if (traceRay(leadX, hitBoxY, moveX, 0, 2, false, true, hitBoxHeight) > 0) {
                    climbWallLeft = moveX < 0;
                    needsGround = false;
                    setPlayerAnimation(5);
                    nextAction = 3;
                    pendingX = climbWallLeft ? hitTileX + 16 : hitTileX;
                    moveX = pendingX - playerX;
                    pendingY = climbOnCeiling ? hitTileY + 16 + halfHitBoxHeight : hitTileY - halfHitBoxHeight;
                    facingFlags = (climbWallLeft ? 2 : 0) | (climbOnCeiling ? 1 : 0);
                } else if (traceRay(leadX, climbOnCeiling ? hitBoxY - 1 : hitBoxY + hitBoxHeight + 8, moveX, 0, 1, true, movingRight, 1) > 0) {
                    // The edge X is pulled back toward the player for each of the two tiles behind
                    // the hit that also carry bit value 1.
                    if (moveX > 0 && hitTileIndex >= 2) {
                        if ((mapTiles[hitTileIndex - 1] & 1) > 0) {
                            hitTileX -= 16;
                        }
                        if ((mapTiles[hitTileIndex - 2] & 1) > 0) {
                            hitTileX -= 16;
                        }
                    } else {
                        if ((mapTiles[hitTileIndex + 1] & 1) > 0) {
                            hitTileX += 16;
                        }
                        if ((mapTiles[hitTileIndex + 2] & 1) > 0) {
                            hitTileX += 16;
                        }
                    }
                    int edgeX = hitTileX;
                    int edgeY = hitTileY;
                    // If the tile beside the back of the box has a grip, the player wraps around
                    // the corner onto the wall (frame 6); if it only has an edge bit, the player
                    // falls off (19).
                    if (isBlocked(moveX > 0 ? hitBoxX : hitBoxX + hitBoxWidth, playerY + (climbOnCeiling ? -8 : 8), 2)) {
                        needsGround = false;
                        climbWallLeft = moveX > 0;
                        setPlayerAnimation(6);
                        nextAction = 3;
                        pendingX = climbWallLeft ? edgeX : edgeX + 16;
                        moveX = pendingX - playerX;
                        pendingY = climbOnCeiling ? edgeY : edgeY + 16 + halfHitBoxHeight;
                        facingFlags = (climbWallLeft ? 2 : 0) | (climbOnCeiling ? 0 : 1);
                    } else if (isBlocked(moveX > 0 ? hitBoxX : hitBoxX + hitBoxWidth, playerY + (climbOnCeiling ? -8 : 8), 1)) {
                        climbing = false;
                        setPlayerAnimation(19);
                    }
                }
            }
        } else {
            if (moveX != 0) {
                int frontX = hitBoxX + (movingRight ? hitBoxWidth : 0);
                int wallX = traceRay(frontX, hitBoxY, moveX, 0, 2, false, true, hitBoxHeight);
                if (wallX > 0) {
                    // A wall hit during the jump and fall actions listed here grabs the wall when
                    // `isTileSolid` allows; any other wall hit stops the player short of it.
                    if (isTileSolid(wallX + 1, hitBoxY + halfHitBoxHeight, false) && (playerAction == 8 || playerAction == 10
                            || playerAction == 11 || playerAction == 13 || playerAction == 71 || playerAction == 16 || playerAction == 17
                            || playerAction == 15 || playerAction == 19 || playerAction == 20)) {
                        startWallGrip(moveX < 0);
                        moveX = (climbWallLeft ? wallX + 16 : wallX) - playerX;
                        moveY = hitBoxY + halfHitBoxHeight - playerY;
                    } else {
                        // The stop keeps the inset gap. Moving right into a wall at 160 with
                        // `halfHitBoxWidth` = 4 leaves the player at 156.
                        moveX = (movingRight ? wallX - halfHitBoxWidth : wallX + 16 + halfHitBoxWidth) - playerX;
                    }
                }
                // In actions 48 and 68, sideways motion stops if no floor is found ahead at foot
                // level.
                if (!climbing && (playerAction == 48 || playerAction == 68)
                        && traceRay(frontX, hitBoxY + hitBoxHeight, moveX, 0, 4, false, true, hitBoxHeight) < 0) {
                    moveX = 0;
                }
            }
            if (!climbing && moveY != 0) {
                int frontY = hitBoxY + (movingDown ? hitBoxHeight : 0);
                int probeFlag;
                if (movingDown) {
                    // Falling checks bit value 4 except in the listed jump and dive actions, which
                    // check bit value 2; upward motion always checks 2.
                    probeFlag = playerAction != 69 && playerAction != 17 && playerAction != 15 && playerAction != 20 ? 4 : 2;
                } else {
                    probeFlag = 2;
                }
                int floorY = traceRay(hitBoxX, frontY, 0, moveY, probeFlag, true, true, hitBoxWidth);
                if (floorY > 0) {
                    if (playerAction != 15 && playerAction != 17) {
                        // A downward hit snaps the feet to the floor. An upward hit places the
                        // player `hitBoxHeight` below the tile's bottom edge, and jumps 15 and 17
                        // add the climb inset.
                        moveY = (movingDown ? floorY : floorY + 16 + hitBoxHeight) - playerY;
                    } else {
                        moveY = (movingDown ? floorY - halfHitBoxHeight : floorY + 16 + halfHitBoxHeight) - playerY;
                    }
                    if (movingDown) {
                        // Landing from a fall or dive returns to idle through frame 6. Action 69
                        // also settles its platform and counts a target, so 8 targets left becomes
                        // 7 and shows 3 / 10.
                        if (playerAction == 20 || playerAction == 19 || playerAction == 11 || playerAction == 69) {
                            if (playerAction == 69) {
                                setNpcState(ridingPlatform, 3);
                                itemY[ridingPlatform] = (short) (playerY + moveY);
                                itemCollected = false;
                                messageTimer = 1000;
                                collectRemaining--;
                                clearTextBuffer();
                                textBuffer.append(getText(162)).append(10 - collectRemaining).append(" / ").append(10);
                                objectiveText = textBuffer.toString();
                                showMessage(getText(162), 10 - collectRemaining, 10);
                            }
                            nextAction = idleAction;
                            setPlayerAnimation(6);
                        }
                        if (playerAction == 46 || playerAction == 47 || playerAction == 67 || playerAction == 45) {
                            // Falls longer than 128 deal the excess as damage, so a fall of 200
                            // deals 72.
                            if ((playerAction == 67 || playerAction == 47) && playerY - fallStartY > 128) {
                                takeDamage(playerY - fallStartY - 128, false, true);
                            }
                            nextAction = 42;
                            setPlayerAnimation(playerAction == 67 ? 68 : 48);
                        }
                    } else if (playerAction == 18 || playerAction == 8 || playerAction == 10) {
                        // Hitting a ceiling while jumping or hanging grabs the ledge if one can be
                        // climbed; otherwise a hanging player in 18 drops.
                        if (isTileSolid(playerX + moveX, floorY + 1, true)) {
                            startCeilingGrip();
                            followAnchor = false;
                            moveY = floorY + 16 - playerY;
                        } else if (playerAction == 18) {
                            setPlayerAnimation(19);
                            airActionUsed = false;
                        }
                    }
                }
            }
            // A grounded action with no floor found below, probing from 8 below `playerY`, starts a
            // fall.
            if (needsGround && traceRay(hitBoxX, playerY + 8, 0, moveY, 4, true, true, hitBoxWidth) < 0) {
                setPlayerAnimation(19);
                airActionUsed = false;
            }
        }
        // Positions are kept in 8.8 fixed point
        playerFixedX += moveX << 8;
        playerFixedY += moveY << 8;
        playerX = playerFixedX >> 8;
        playerY = playerFixedY >> 8;
        // In these jump and grip actions the focus point stays on the player.
        if (playerAction == 15 || playerAction == 17 || playerAction == 85 || playerAction == 18 || playerAction == 71) {
            aimX = playerX;
            aimY = playerY;
        }
        // Clamping after integration catches steps that the earlier clipping did not cover; a jump
        // that hits a side limit turns into a fall.
        if (playerX < minX || playerX > maxX) {
            setPlayerX(playerX < minX ? minX : maxX);
            if (playerAction == 17 || playerAction == 15) {
                setPlayerAnimation(19);
                airActionUsed = false;
            }
        }
        if (playerY < minY) {
            setPlayerY(minY);
        }
        // The hit box is refreshed before the camera update, so the next update's sweeps start
        // from the final position.
        updateHitBox();
        updateCamera();
    }

    /*
     * Runs one level of a side-scrolling screen, with all game state kept in static fields that every
     * method reads and writes. The camera position lives in cameraTargetX and cameraTargetY: centerCameraOn and
     * setCamera move it and clampCamera always keeps it inside the map. Effects picked up by the
     * player load packed entries into cursorRow and cursorCol, and showNextDialogEntry takes one entry per
     * call into dialogLines. Enemies live in parallel arrays indexed 0..enemyCount-1. A spawn timer
     * adds enemies until enemyBudget runs out, then asks for the next level once no enemies remain.
     */

    /**
     * Check tile solidity
     * 
     * @param x
     * @param y
     * @param checkSides
     * @return
     */
    public static final boolean isTileSolid(int x, int y, boolean checkSides) {
        // Cells are bit flags. Bit value 2 marks a solid cell, and the neighbour checks compare
        // the whole byte.
        int index = mapIndexAt(x, y);
        byte cell = mapTiles[index];

        if (checkSides) {
            // solid and the same as the left and right neighbours
            if (((cell & 2) > 0) && (cell == mapTiles[index - 1]) && (cell == mapTiles[index + 1])) {
                return true;
            } else {
                return false;
            }
        } else {
            // Check top/bottom tile
            if ((index - mapWidth > 0) && (index + mapWidth < mapTiles.length)) {
                if (((cell & 2) > 0) && (cell == (mapTiles[index + mapWidth]))) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Check if the player overlaps a trigger; if so remove it and open its dialog.
     * 
     */
    public final void collideEntities() {
        for (int idx = 0; idx < triggerCount; idx++) {
            // Player box (hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight) against each trigger's hitbox.
            if (rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, triggerX[idx], triggerY[idx], triggerWidth[idx], triggerHeight[idx])) {

                // Precedence makes this (messagesEnabled && (altCostume == altCostumeSaved)) ||
                // !triggerEnabled[idx], so a trigger that is not one-shot always opens its dialog.
                if (messagesEnabled && altCostume == altCostumeSaved || !triggerEnabled[idx]) {
                    pendingAction = 1;
                    dialogPausesGame = true;
                    isDialogShown = true;
                    dialogActive = true;
                    dialogPanelWidth = 0;
                    dialogPanelStartHeight = 0;
                    dialogPanelHeight = dialogPanelStartHeight;
                    cursorRow = triggerValues[idx];
                    cursorCol = triggerParams[idx];
                    // Shows the first packed entry straight away, using the triggerValues and triggerParams
                    // values just copied into cursorRow and cursorCol.
                    showNextDialogEntry();
                    // Saves the current camera before it jumps to the trigger's stored position.
                    camGoalX = cameraTargetX;
                    camGoalY = cameraTargetY;
                    // move the camera to the position stored with the trigger
                    if ((triggerCameraX[idx] > 0) || (triggerCameraY[idx] > 0)) {
                        cameraTargetX = triggerCameraX[idx];
                        cameraTargetY = triggerCameraY[idx];
                        clampCamera();
                    }
                    removeTrigger(idx);
                    return;
                }
                // An overlapped trigger that fails the condition is still removed, but no dialog
                // opens.
                removeTrigger(idx);
            }
        }
    }

    /**
     * Pack up to five entries into cursorRow (6 bits each) and cursorCol (3 bits each).
     * 
     * @param values
     * @param flags
     * @see showNextDialogEntry
     */
    public static final void packDialogEntries(int[] values, int[] flags) {
        cursorRow = 0;
        cursorCol = 0;
        int count = Math.min(5, Math.min(values.length, flags.length));
        // Packing runs in reverse, so entry 0 ends in the lowest bits and is the first one
        // showNextDialogEntry reads. With values {1,2}, flags {175,174} and offset 173: i=1 gives row
        // 1 and col 2; i=0 gives row (1<<6)|2=66 and col (2<<3)|1=17.
        for (int i = count - 1; i >= 0; i--) {
            cursorRow <<= 6;
            // A flag at or below the offset gives 0. A zero label ends the list in
            // showNextDialogEntry, so later entries are never shown.
            cursorRow |= Math.max(flags[i] - (isDialogShown ? 226 : 173), 0);
            cursorCol <<= 3;
            cursorCol |= values[i];
        }
        camGoalX = cameraTargetX;
        camGoalY = cameraTargetY;
    }

    /**
     * Prepare the next menu item.
     * 
     * @return true if an entry was left to show
     */
    public final boolean showNextDialogEntry() {
        canScrollUp = false;
        canScrollDown = false;
        centerContent = true;
        int label = cursorRow & 0x3f;
        int action = cursorCol & 0x7;
        // A zero label means the packed list is used up. The scroll and centering flags above are
        // still reset.
        if (label == 0) {
            return false;
        }

        // Drops the entry just read, so the next call sees the following one.
        cursorRow >>= 6;
        cursorCol >>= 3;

        // Build select item menu
        dialogLines[0] = getText(label + (isDialogShown ? 226 : 173));

        // In a shown dialog, actions 1 and 2 both select 1 in hard mode and 0 otherwise. Any other
        // action selects action-1.
        if (dialogPausesGame && ((action == 1) || (action == 2))) {
            portraitIndex = altCostume ? 2 : 1;
            portraitIndex--;
        } else {
            portraitIndex = (action - 1);
        }

        // Action 0 has no selection, so the text starts at x 6 and takes the extra width. Stage
        // 0x11 sets y 12, stage 0x10 uses dialogTop, and other stages lay out nothing.
        if (action == 0) {
            portraitIndex = -1;
            if (gameState == 0x11) {
                layoutText(menuLabelIds, menuLabelOffsets, 6, 12, dialogWidth + 51 - 6, 46, false, false, 0);
            } else if (gameState == 0x10) {
                layoutText(menuLabelIds, menuLabelOffsets, 6, dialogTop, dialogWidth + 50 - 6, 46, false, false, 0);
            }
        } else {
            if (gameState == 0x11) {
                layoutText(menuLabelIds, menuLabelOffsets, 51, 12, dialogWidth, 46, false, false, 0);
            } else if (gameState == 0x10) {
                layoutText(menuLabelIds, menuLabelOffsets, 50, dialogTop, dialogWidth, 46, false, false, 0);
            }
        }
        return true;
    }

    /**
     * Keep camera within the level bounds.
     * 
     */
    public static final void clampCamera() {
        // The upper limit is checked before the lower one. If the map is narrower than the view,
        // e.g. 200 vs 240, the first step gives -40 and the second gives 0, so the map is shown
        // from its left edge.
        if (cameraTargetX + MAINX > mapPixelWidth) {
            cameraTargetX = mapPixelWidth - MAINX;
        }
        if (cameraTargetX < 0) {
            cameraTargetX = 0;
        }
        if (cameraTargetY + MAINY > mapPixelHeight) {
            cameraTargetY = mapPixelHeight - MAINY;
        }
        if (cameraTargetY < 0) {
            cameraTargetY = 0;
        }
    }

    /**
     * Scroll camera screen if the point exited the dead zone
     * 
     * @param x - target x on the level map
     * @param y - target y on the level map
     */
    public final void centerCameraOn(int x, int y) {
        // The camera only moves once the point leaves the dead zone, and then by just enough to
        // put it on the near bound. Example: MAINX 240, cameraTargetX 100, x 300 gives
        // 300-235=65>0, so cameraTargetX becomes 165 and x sits at offset 135.
        if (x - (cameraTargetX + CENTER_RIGHT) > 0) {
            cameraTargetX = x - CENTER_RIGHT;
        } else if (cameraTargetX + CENTER_LEFT - x > 0) {
            cameraTargetX = x - CENTER_LEFT;
        }

        if (y - (cameraTargetY + CENTER_BOTTOM) > 0) {
            cameraTargetY = y - CENTER_BOTTOM;
        } else if (cameraTargetY + CENTER_TOP - y > 0) {
            cameraTargetY = y - CENTER_TOP;
        }
        clampCamera();
    }

    /**
     * Move camera to specific position
     * 
     * @param newX
     * @param newY
     */
    public final void setCamera(int newX, int newY) {
        // No dead zone here: the camera jumps directly, then is clamped.
        cameraTargetX = newX;
        cameraTargetY = newY;
        clampCamera();
    }

    /**
     * Move the player horizontally while nothing blocks him.
     * 
     */
    public final void updatePlayerHorizontal() {

        // Movement only happens while this check passes. When it fails or a wall has been hit,
        // both grabInFlight and grabArmed are cleared.
        grabInFlight = hitsCamera(aimX, aimY, 1, 1);

        if (!hitWall && grabInFlight) {
            int stepX;
            advanceAnimation(7, frameDelta);
            stepX = (facingNow ? animDeltaX : -animDeltaX);

            // Stop at the obstacle if one lies ahead in the movement direction
            if (traceRay((facingNow ? aimX + 24 : aimX - 24), aimY, stepX, 0,
                    2, false, true, 1) >= 0) {
                // Replaces the step with the distance to the stop point: hitTileX-24 facing right,
                // hitTileX+40 facing left. hitWall then stays true, so later calls take the else
                // branch.
                stepX = (facingNow ? hitTileX - 24 : hitTileX + 16 + 24) - aimX;
                hitWall = true;
            }

            aimX += stepX;

            // Keep the anchor point 12 px ahead of the player
            if (grabArmed) {
                anchorX = (aimX + (facingNow ? 12 : -12));
                anchorY = aimY;
            }
        } else {
            grabInFlight = false;
            grabArmed = false;
        }
    }

    /**
     * Find the enemy nearest to the player and update all enemies.
     * 
     */
    public final void selectNearestTarget() {
        int idx;
        int focus = -1;
        int minDist = Integer.MAX_VALUE;
        int enemyAliveCount = 0;

        facingTargetIndex = -1;

        // Iterates downward with a strict comparison, so on equal Manhattan distance the higher
        // index is kept.
        for (idx = enemyCount - 1; idx >= 0; idx--) {

            int focusDist = Math.abs(enemyX[idx] - playerX) + Math.abs(enemyY[idx] - playerY);

            if (minDist > focusDist) {
                minDist = focusDist;
                focus = idx;
            }

            // Every enemy is updated on every call, even after the nearest one is found.
            boolean alive = updateEnemy(idx);

            // Acts as a latch: it becomes 1 once any updateEnemy returns true and never drops
            // back to 0.
            enemyAliveCount = ((enemyAliveCount == 0) && !alive) ? 0 : 1;
        }

        // nothing reported by the update: mark the nearest enemy
        if (!alertShown && (enemyAliveCount == 0) && (focus >= 0)) {
            queueBoundary(enemyX[focus], enemyY[focus]);
        }
    }

    /**
     * Check if the enemy state lies within 21..42, the hit-reaction states.
     * 
     * @param state
     * @return
     */
    public static final boolean isHitReactionState(int state) {
        if ((state >= 21) && (state <= 42)) {
            return true;
        }
        return false;
    }

    /**
     * Switch an enemy to a new state and set its state-specific values.
     * 
     * @param index
     * @param state
     */
    public final void setEnemyBehaviour(int index, int state) {
        // Each state maps to a setEnemyState value and sometimes to an enemyCounters value. State 8 sets
        // only the value, and state 7 and unknown states set neither.
        switch (state) {
            case 0:
                setEnemyState(index, 0);
                break;
            case 1:
                setEnemyState(index, 0);
                if ((enemyX[index] > enemyMaxX[index]) || (enemyX[index] < enemyMinX[index])) {
                    setPatrolLimits(index, 4, 4);
                }
                break;
            case 2:
                enemyFrame[index] = enemyState[index];
                enemyCounters[index] = 8000;
                setEnemyState(index, 15);
                break;
            case 3:
                setEnemyState(index, 2);
                break;
            case 4:
                if (rangeOverlaps(viewX, viewX + MAINX, enemyY[index] - 38, hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight)) {
                    setEnemyState(index, 11);
                } else {
                    setEnemyState(index, 13);
                }
                break;
            case 5:
                setEnemyState(index, 5);
                break;
            case 6:
                setEnemyState(index, 3);
                if (enemyTypes[index] == 0) {
                    enemyCounters[index] = 1500;
                } else if (enemyTypes[index] == 1) {
                    enemyCounters[index] = 1200;
                } else {
                    enemyCounters[index] = 1000;
                }
                break;
            case 8:
                if (enemyTypes[index] == 0) {
                    enemyCounters[index] = 4000;
                } else {
                    // Depends on the stage: stage 1 gives 3000-128=2872, stage 2 gives 2744.
                    enemyCounters[index] = (short) (3000 - (currentStage << 7));
                }
                break;
            case 9:
                setEnemyState(index, 43);
                break;
            default:
                break;
        }

        // Recorded for every state, including those the switch ignores.
        enemyKinds[index] = (byte) state;
    }

    /**
     * Spawn enemy at regular interval
     * 
     * @see spawnTimer
     */
    public final void updateSpawnTimer() {
        int x;
        int y;

        spawnTimer -= frameDelta;
        if (spawnTimer < 0) {
            // Sides normally alternate, but within 80 px of the map's left edge spawns are forced
            // to the right, and near maxX they are forced to the left.
            isSpawnLeft = !isSpawnLeft;
            if ((isSpawnLeft) && (viewX < 80)) {
                isSpawnLeft = false;
            } else if ((!isSpawnLeft) && (viewX + MAINX > maxX - 80)) {
                isSpawnLeft = true;
            }

            // Spawns 80 px outside the view on the chosen side.
            x = viewX + ((isSpawnLeft) ? (-80) : (MAINX + 80));

            // spawn while budget remains; with none left and no enemies, the level ends
            if (enemyBudget > 0) {
                // (nextInt & 3) - 1 ranges from -1 to 2, and clamping makes it 0, 0, 1 or 2. A 0
                // is twice as likely, and the fifth argument becomes 100, 140 or 180.
                int rnd = (random.nextInt() & 3) - 1;
                y = 288;
                if (rnd < 0) {
                    rnd = 0;
                }
                spawnEnemy(-1, x, y, rnd, 100 + rnd * 40, 20, 1, 8, 8, true);
            } else if (enemyCount <= 0) {
                levelComplete = true;
                advanceLevel();
            }

            // The timer is reset to 6000 whether or not anything spawned, and any overshoot below
            // zero is dropped.
            spawnTimer = 6000;
        }
    }

    /*
     * Holds the game's shared frame state in static fields and advances the level's actors and items
     * once per frame. updateEnemy moves one actor along the parallel per-actor arrays by the frame
     * step. It clamps the actor to the level limits and to tiles found by traceRay, rebuilds its 38x38
     * box, and resolves contact with the player's attack states. It then runs a behaviour state
     * machine chosen by enemyKinds. updateItems steps the item arrays, and on stage 6 it also spawns
     * items at random and lets some items catch the player. queueBoundary records off-screen positions
     * as edge markers in an eight-slot queue.
     */

    /**
     * Advances actor index by one frame. It returns false only when the actor is skipped because
     * it is outside the hit area and not in state 25, 27, 28, 29 or 43. All other paths return
     * true, including those that stop early once the actor has been handled.
     */
    public final boolean updateEnemy(int index) {
        int state = GameScreen.enemyState[index];
        // The listed states keep moving even outside the hit area.
        if (state != 25 && state != 27 && state != 28 && state != 29 && state != 43 && !inHitArea(GameScreen.enemyX[index], GameScreen.enemyY[index]))
            return false;
        // While alertShown is set, no edge markers are queued and the method returns right after
        // movement (see the early return further down).
        if (!alertShown)
            queueBoundary(GameScreen.enemyX[index], GameScreen.enemyY[index]);
        int tier = GameScreen.enemyTypes[index];
        // animDone is true when advanceAnimation returns false; the behaviour branches below use it to
        // move on to the next state.
        boolean animDone = !advanceAnimation(GameScreen.enemyIds[index], frameDelta);
        // dx is the horizontal step and dy the vertical step; dx is negated when the facing bit 2 is set.
        int dx = animDeltaX * ((GameScreen.enemyFlip[index] & 2) == 0 ? 1 : -1), dy = animDeltaY;
        // On stage 11 actors move freely, with no clamping, collision or behaviour.
        if (gameState == 11) {
            GameScreen.enemyX[index] += dx;
            GameScreen.enemyY[index] += dy;
            return true;
        }
        // Shortens the step so the actor stops exactly on the limit. For example, enemyX 500, dx 8
        // and maxX 505 give dx 5.
        if (GameScreen.enemyX[index] + dx > maxX)
            dx = maxX - GameScreen.enemyX[index];
        if (GameScreen.enemyX[index] + dx < minX)
            dx = minX - GameScreen.enemyX[index];
        boolean collided = false;
        int boxLeft = GameScreen.enemyLeft[index], boxTop = GameScreen.enemyTop[index];
        if (dx != 0) {
            // probe just beyond the leading edge in the direction of movement
            int probeX = boxLeft + (dx > 0 ? 38 + 16 : -16), probeY = boxTop;
            // A tile hit replaces the step with the distance from the probe to the tile edge,
            // hitTileX when moving right or hitTileX + 16 when moving left, so the actor stops
            // against it.
            int tile = traceRay(probeX, probeY, dx, 0, 2, false, true, 38);
            if (tile > 0) {
                dx = dx > 0 ? GameScreen.hitTileX - probeX : GameScreen.hitTileX + 16 - probeX;
                collided = true;
            }
            // Actors in these states skip the second probe and may keep moving when it would stop
            // them.
            if (state != 38 && state != 24 && state != 41 && state != 42 && state != 35 && state != 36 && state != 37 && state != 34 && state != 31) {
                // Probes 8 pixels below the foot line at the leading edge; a positive result
                // cancels horizontal movement for this frame.
                tile = traceRay(probeX, probeY + 38 + 8, dx, 0, 1, false, true, 1);
                if (tile > 0) {
                    dx = 0;
                    collided = true;
                }
            }
        }
        if (dy != 0) {
            int probeX = boxLeft, probeY = boxTop + (dy > 0 ? 38 : 0);
            // Starts from the bottom edge when moving down and from the top edge when moving up,
            // shifted by the horizontal step already accepted so the new column is tested.
            int tile = traceRay(probeX + dx, probeY, 0, dy, 2, true, true, 38);
            if (tile > 0) {
                // Landing from a fall. Damage is the height fallen minus 128, and never below 0: a
                // fall from y 100 to y 300 deals 300 - 100 - 128 = 72, plus 60 if objHeld
                // was set.
                if (GameScreen.enemyState[index] == 24) {
                    setEnemyState(index, 25);
                    int damageVal = Math.max(0, GameScreen.enemyY[index] - GameScreen.actorTargets[index] - 128);
                    if (GameScreen.objHeld[index]) {
                        startShake(0);
                        damageVal += 60;
                    }
                    damageEnemy(index, damageVal);
                    GameScreen.objHeld[index] = false;
                }
                if (GameScreen.enemyState[index] == 26) {
                    setEnemyState(index, 27);
                    startShake(0);
                }
                // Snaps the foot onto hitTileY when moving down. When moving up, it places the box
                // top (enemyY - 38) at hitTileY + 16.
                dy = dy > 0 ? GameScreen.hitTileY - GameScreen.enemyY[index] : GameScreen.hitTileY + 16 + 38 - GameScreen.enemyY[index];
                collided = true;
            }
        }
        GameScreen.enemyX[index] += dx;
        GameScreen.enemyY[index] += dy;
        // Rebuilds the box corner as enemyX - 20 + 1 = enemyX - 19, so the box spans from enemyX -
        // 19 across 38 pixels. enemyTop is enemyY - 38.
        GameScreen.enemyLeft[index] = GameScreen.enemyX[index]; GameScreen.enemyLeft[index] -= 40 >> 1; GameScreen.enemyLeft[index] += 1;
        GameScreen.enemyTop[index] = GameScreen.enemyY[index]; GameScreen.enemyTop[index] -= 38;
        // While the player holds this actor, the grab rectangle follows it. strikeStarted is set
        // once the actor sits on the side of the player opposite to targetOnLeft.
        if (GameScreen.throwActive && GameScreen.grabbedEnemy == index) {
            GameScreen.grabX = GameScreen.enemyLeft[index];
            GameScreen.grabY = GameScreen.enemyTop[index];
            if (GameScreen.targetOnLeft && (GameScreen.enemyX[index] > GameScreen.playerX) || (!GameScreen.targetOnLeft && (GameScreen.enemyX[index] < GameScreen.playerX)))
                GameScreen.strikeStarted = true;
        }
        // A second clamp after movement; only the top limit minY applies vertically.
        if (GameScreen.enemyX[index] < minX)
            GameScreen.enemyX[index] = (short) minX;
        else if (GameScreen.enemyX[index] > maxX)
            GameScreen.enemyX[index] = (short) maxX;
        if (GameScreen.enemyY[index] < minY)
            GameScreen.enemyY[index] = (short) minY;
        // The anchor point is half-way up the 38-pixel box (offset 19).
        if (GameScreen.enemyState[index] == 42 || GameScreen.enemyState[index] == 34 || GameScreen.enemyState[index] == 35 || GameScreen.enemyState[index] == 37) {
            anchorX = GameScreen.enemyX[index];
            anchorY = GameScreen.enemyTop[index] + 19;
        }
        if (GameScreen.enemyState[index] == 35) {
            GameScreen.anchorX = GameScreen.enemyX[index];
            GameScreen.anchorY = GameScreen.enemyTop[index] + 19;
        }
        // Everything below reacts to the player and is skipped while alertShown is set.
        if (GameScreen.alertShown) return true;
        state = GameScreen.enemyState[index];
        int kind = GameScreen.enemyKinds[index];
        // dx is reused as the horizontal offset from the player, positive when the actor is to the
        // player's right.
        dx = GameScreen.enemyX[index] - GameScreen.playerX;
        boolean inRange = Math.abs(dx) < CENTER_X;
        // playerInFront means the player is within 40 pixels on the side the actor faces. With bit 2 set,
        // the actor steps left, so it needs 0 < dx < 40. The next line also requires playerY to
        // lie between the box top and the foot.
        boolean playerInFront = (GameScreen.enemyFlip[index] & 2) > 0 ? (dx < 40 && dx > 0) : (dx > -40 && dx < 0);
        playerInFront = playerInFront && GameScreen.playerY >= GameScreen.enemyTop[index] && GameScreen.playerY <= GameScreen.enemyY[index];
        boolean inReach = isPlayerInReach(index);
        // touching is an overlap of the player's hit box with this actor's 38x38 box.
        boolean touching = rectsOverlap(GameScreen.hitBoxX, GameScreen.hitBoxY, GameScreen.hitBoxWidth, GameScreen.hitBoxHeight, GameScreen.enemyLeft[index], GameScreen.enemyTop[index], 38, 38);
        if (!isHitReactionState(state) && state != 43 && state != 19) {
            // Player attack states 20 or 58 with unlockedFlags[0]. A tier-2 actor not already in
            // kind 8 turns to kind 8, state 44, and the player takes damage. Any other actor takes
            // 60 damage, is pulled to the player's x and enters state 21.
            if (unlockedFlags[0] && (playerAction == 20 || playerAction == 58) && touching) {
                if (tier == 2 && kind != 8) {
                    setEnemyBehaviour(index, 8);
                    setEnemyState(index, 44);
                    takeDamage(enemyHitDamage, false, true);
                    knockPlayerDown();
                    updateHitBox();
                } else {
                    setPlayerAnimation(21);
                    nextAction = 14;
                    setPlayerY(GameScreen.enemyY[index]);
                    updateHitBox();
                    damageEnemy(index, 60);
                    setEnemyState(index, 21);
                    GameScreen.enemyX[index] = (short) GameScreen.playerX;
                }
                return true;
            }
            // State-15 contact: tier-2 actors only change to state 16, while others take 40 damage
            // and enter state 38.
            if (GameScreen.playerAction == 15 && touching) {
                if (tier == 2)
                    setEnemyState(index, 16);
                else {
                    setEnemyState(index, 38);
                    damageEnemy(index, 40);
                    playMusic(9);
                }
            }
            // Capture in player state 19, outside stage 1. The player is placed on the actor, and
            // enemyCounters becomes a timer of 1500 for tiers 1 and 2 or 3000 for tier 0. facingTargetIndex
            // marks this actor.
            if (GameScreen.playerAction == 19 && currentStage != 1 && unlockedFlags[2] && touching) {
                setPlayerAnimation(57);
                advanceAnimation(5, 0);
                setPlayerY(GameScreen.enemyY[index] + animDeltaY);
                setPlayerX(GameScreen.enemyX[index]);
                updateHitBox();
                GameScreen.enemyFlip[index] = (short) GameScreen.facingFlags;
                setEnemyState(index, 19);
                if (tier == 2 || tier == 1)
                    GameScreen.enemyCounters[index] = 1500;
                else
                    GameScreen.enemyCounters[index] = 3000;
                GameScreen.facingTargetIndex = index;
                return true;
            }
            // Sets keyHints[2] when the actor's foot point lies in a 38-wide, 304-tall strip
            // starting at the player's hit box corner.
            if (unlockedFlags[0] && isInteractive())
                if (rectsOverlap(GameScreen.hitBoxX, GameScreen.hitBoxY, 38, 304, GameScreen.enemyX[index], GameScreen.enemyY[index], 1, 1))
                    keyHints[2] = true;
            // When the player and actor share a foot line and are closer than 19 pixels, they are
            // separated to exactly 19. The player moves unless traceRay finds a tile in the way,
            // in which case the actor moves instead. For example, actor at 100 and player at 90
            // give gap = 10, so the player moves to 81.
            int gap = GameScreen.enemyX[index] - GameScreen.playerX;
            if (GameScreen.playerAction != 57 && GameScreen.playerAction != 21)
                if (GameScreen.enemyY[index] == GameScreen.playerY && Math.abs(gap) < 19) {
                    // push the player out of an overlapping sprite unless a wall is in the way
                    int rayDx = GameScreen.enemyX[index] + (gap > 0 ? -19 : 19) - GameScreen.playerX;
                    int rayOrigin = gap > 0 ? GameScreen.hitBoxX : GameScreen.hitBoxX + GameScreen.hitBoxWidth;
                    int tile = traceRay(rayOrigin, GameScreen.hitBoxY, rayDx, 0, 2, false, true, GameScreen.hitBoxHeight);
                    if (tile <= 0) {
                        setPlayerX(GameScreen.enemyX[index] + (gap > 0 ? -19 : 19));
                        updateHitBox();
                    } else
                        GameScreen.enemyX[index] = (short) (GameScreen.playerX + (gap > 0 ? 19 : -19));
                }
            // When the aim point falls inside the box while grabInFlight and nothing is held, the actor
            // enters state 17. If grabArmed is set, it becomes the held actor, and the method ends.
            if (grabInFlight && !GameScreen.throwActive && rectsOverlap(GameScreen.enemyLeft[index], GameScreen.enemyTop[index], 38, 38, GameScreen.aimX, GameScreen.aimY, 1, 1)) {
                setEnemyState(index, 17);
                grabInFlight = false;
                if (GameScreen.grabArmed) {
                    grabbedEnemy = index;
                    anchorX = GameScreen.enemyX[index];
                    GameScreen.grabX = GameScreen.enemyLeft[index];
                    GameScreen.grabY = GameScreen.enemyTop[index];
                }
                return true;
            }
            // While another actor is held, this actor is skipped if the held one is in state 29 or
            // 43. If the grab rectangle strikes it, it takes 60 damage and turns to face the grab
            // rectangle's side.
            if (GameScreen.throwActive && GameScreen.grabbedEnemy != index) {
                if (GameScreen.grabbedEnemy >= 0 && (GameScreen.enemyState[GameScreen.grabbedEnemy] == 29 || GameScreen.enemyState[GameScreen.grabbedEnemy] == 43))
                    return true;
                if (rectsOverlap(GameScreen.enemyLeft[index], GameScreen.enemyTop[index], 38, 38, GameScreen.grabX, GameScreen.grabY, GameScreen.grabWidth, GameScreen.grabHeight)) {
                    GameScreen.enemyFlip[index] = (short) (GameScreen.grabX < GameScreen.enemyLeft[index] ? 2 : 0);
                    setEnemyState(index, 38);
                    damageEnemy(index, 60);
                    return true;
                }
            }
        }
        // The first actor passing isFacingTarget in a frame claims facingTargetIndex; it stays until
        // something resets it to a negative value.
        if (GameScreen.facingTargetIndex < 0 && isFacingTarget(GameScreen.enemyX[index], GameScreen.enemyY[index])) GameScreen.facingTargetIndex = index;
        // enemyKinds chooses the behaviour. Branches call setEnemyBehaviour to switch kind and
        // setEnemyState for the state within a kind.
        switch (kind) {
            // Idle: returns to state 0 and, once isPlayerInReach is true, faces the player and
            // switches to kind 3.
            case 0:
                if (state != 0 || animDone)
                    setEnemyState(index, 0);
                if (inReach) {
                    GameScreen.enemyFlip[index] = (short) (dx > 0 ? 2 : 0);
                    setEnemyBehaviour(index, 3);
                }
                break;

            case 1:
                // Patrol: at the end of a state-0 animation the facing bit flips. A collision or
                // reaching either patrol limit resets the state to 0.
                if (state == 0 && animDone) {
                    GameScreen.enemyFlip[index] ^= 2;
                    setEnemyState(index, 1);
                }
                if (collided)
                    setEnemyState(index, 0);
                else if (GameScreen.enemyX[index] > GameScreen.enemyMaxX[index]) {
                    GameScreen.enemyX[index] = GameScreen.enemyMaxX[index];
                    setEnemyState(index, 0);
                } else if (GameScreen.enemyX[index] < GameScreen.enemyMinX[index]) {
                    GameScreen.enemyX[index] = GameScreen.enemyMinX[index];
                    setEnemyState(index, 0);
                }
                if (inReach) {
                    GameScreen.enemyFlip[index] = (short) (dx > 0 ? 2 : 0);
                    setEnemyBehaviour(index, 3);
                }
                break;

            case 2:
                // Waits on the enemyCounters timer while the player is unseen, then returns to the
                // kind saved in enemyInitialState.
                GameScreen.enemyCounters[index] = (short) (GameScreen.enemyCounters[index] - frameDelta);
                if (inReach) {
                    GameScreen.enemyFlip[index] = (short) (dx > 0 ? 2 : 0);
                    setEnemyBehaviour(index, 3);
                } else if (GameScreen.enemyCounters[index] < 0)
                    setEnemyBehaviour(index, enemyInitialState[index]);
                break;

            // Chase: always faces the player and drops to kind 2 when the player is out of sight.
            // From stage 7 only inRange triggers kind 6; earlier, tier 0 needs the closer playerInFront
            // test and other tiers need inRange.
            case 3:
                GameScreen.enemyFlip[index] = (short) (dx > 0 ? 2 : 0);
                if (collided || animDone)
                    setEnemyState(index, 0);
                if (!inReach) {
                    setEnemyBehaviour(index, 2);
                    break;
                }
                if (GameScreen.currentStage >= 7) {
                    if (inRange)
                        setEnemyBehaviour(index, 6);
                    break;
                }
                if (tier == 0 && playerInFront || tier != 0 && inRange)
                    setEnemyBehaviour(index, 6);
                break;

            case 4:
                // On stage 1 the first actor processed in this kind sets keyHints[5] and
                // isNearExit each frame.
                if (GameScreen.currentStage == 1) {
                    GameScreen.keyHints[5] = (GameScreen.facingRight && (GameScreen.enemyFlip[index] & 2) > 0);
                    GameScreen.isNearExit = (tier == 1 && !isInRangeX(GameScreen.enemyX[index], GameScreen.enemyY[index]));
                }
                if (animDone) {
                    // States 11 and 13 fire a shot with horizontal speed 128 in the facing
                    // direction when their animation ends, but only if isBlockFree allows it.
                    if (state == 11) {
                        setEnemyState(index, 12);
                        if (isBlockFree(index)) {
                            playMusic(6);
                            spawnProjectile(GameScreen.enemyX[index] + GameScreen.offsets[1], GameScreen.enemyY[index] + GameScreen.offsets[2], (GameScreen.enemyFlip[index] & 2) == 0 ? 128 : -128, 0, (byte) 1);
                        }
                        break;
                    }
                    if (state == 13) {
                        setEnemyState(index, 14);
                        if (isBlockFree(index)) {
                            playMusic(6);
                            spawnProjectile(GameScreen.enemyX[index] + GameScreen.offsets[1], GameScreen.enemyY[index] + GameScreen.offsets[2], (GameScreen.enemyFlip[index] & 2) == 0 ? 128 : -128, 0, (byte) 1);
                        }
                        break;
                    }
                    setEnemyBehaviour(index, 6);
                }
                break;

            case 5:
                if (animDone)
                    switch (state) {
                        case 5:
                            setEnemyState(index, 6);
                            if (playerInFront && !isPlayerHurt() && !isJumping()) {
                                playMusic(9);
                                takeDamage(enemyHitDamage, true, true);
                                // Turns the facing value 2 into 0 and 0 into 2: the opposite of
                                // the actor's facing.
                                GameScreen.facingFlags = Math.abs(GameScreen.enemyFlip[index] - 2);
                            }
                            break;

                        case 6:
                            if (playerInFront && tier >= 1)
                                setEnemyState(index, 7);
                            else setEnemyBehaviour(index, 6);
                            break;

                        case 7:
                            setEnemyState(index, 8);
                            if (playerInFront && !isPlayerHurt() && !isJumping()) {
                                playMusic(9);
                                takeDamage(enemyHitDamage, true, true);
                                GameScreen.facingFlags = Math.abs(GameScreen.enemyFlip[index] - 2);
                            }
                            break;

                        case 8:
                            if (playerInFront && tier == 2)
                                setEnemyState(index, 9);
                            else setEnemyBehaviour(index, 6);
                            break;

                        case 9:
                            setEnemyState(index, 10);
                            if (playerInFront && !isPlayerHurt() && !isJumping()) {
                                playMusic(9);
                                takeDamage(enemyHitDamage, false, true);
                                climbing = false;
                                setPlayerAnimation(47);
                                fallStartY = GameScreen.playerY;
                                GameScreen.facingFlags = Math.abs(GameScreen.enemyFlip[index] - 2);
                            }
                            break;

                        default:
                            setEnemyBehaviour(index, 6);
                            break;
                    }
                break;

            // Cooldown: when the timer runs out, the actor attacks (kind 5) if playerInFront holds, or
            // approaches (kind 4) if inRange holds, and otherwise stays here. Before then it
            // returns to chasing under the same tier and stage rules as kind 3.
            case 6:
                GameScreen.enemyFlip[index] = (short) (dx > 0 ? 2 : 0);
                GameScreen.enemyCounters[index] = (short) (GameScreen.enemyCounters[index] - frameDelta);
                if (GameScreen.currentStage == 1) {
                    GameScreen.keyHints[5] = (GameScreen.facingRight) && (GameScreen.enemyFlip[index] & 2) > 0;
                    GameScreen.isNearExit = (tier == 1 && !isInRangeX(GameScreen.enemyX[index], GameScreen.enemyY[index]));
                }
                if (GameScreen.enemyCounters[index] < 0) {
                    if (playerInFront) setEnemyBehaviour(index, 5);
                    else if (inRange) setEnemyBehaviour(index, 4);
                    break;
                }
                if (inReach) {
                    if (GameScreen.currentStage >= 7) {
                        if (!inRange) setEnemyBehaviour(index, 3);
                        break;
                    }
                    if (tier == 0 && !playerInFront || tier != 0 && !inRange) setEnemyBehaviour(index, 3);
                    break;
                }
                setEnemyBehaviour(index, 2);
                break;

            case 7:
                if (animDone) {
                    // End-of-animation outcomes: start a fall (24, saving the start height), a
                    // fall variant (26), a hit of 80 (28), recovery (29), release and removal or
                    // 30, or state 18.
                    if (state >= 35 && state <= 39 || state == 41) {
                        setEnemyState(index, 24);
                        GameScreen.actorTargets[index] = GameScreen.enemyY[index];
                    }
                    else if (state == 42 || state == 34) {
                        setEnemyState(index, 26);
                    }
                    else if (state == 32) {
                        setEnemyState(index, 28);
                        damageEnemy(index, 80);
                        startShake(0);
                    }
                    else if (state == 25 || state == 27 || state == 28) {
                        setEnemyState(index, 29);
                    }
                    else if (state == 29 || state == 21 || state == 33 || state >= 39 && state <= 42) {
                        if (index == GameScreen.grabbedEnemy) {
                            GameScreen.grabbedEnemy = -1;
                            GameScreen.throwActive = false;
                        }
                        GameScreen.strikeStarted = false;
                        // enemyHealth decides between removal through kind 9 (zero or below) and state
                        // 30.
                        if (GameScreen.enemyHealth[index] <= 0) setEnemyBehaviour(index, 9);
                        else setEnemyState(index, 30);
                    }
                    else if (GameScreen.enemyStunned[index]) {
                        setEnemyState(index, 18);
                    }
                    else if (GameScreen.dropType[index] == 8) {
                        GameScreen.enemyState[index] = (byte) 18;
                        GameScreen.enemyKinds[index] = (byte) 8;
                        setSlotAnimation(GameScreen.enemyIds[index], enemyAnimSetIds[tier], 18);
                        GameScreen.enemyStunned[index] = true;
                        randomizeFlags();
                    }
                    else setEnemyBehaviour(index, 6);
                }
                break;

            case 8:
                // Timed states. State 17 ends when its timer runs out, or at once in hard mode
                // when energy is below 256. State 18 expires and is disabled, except for index 3
                // on stage 4. State 19 releases the player.
                GameScreen.enemyCounters[index] = (short) (GameScreen.enemyCounters[index] - frameDelta);
                if (state == 17) {
                    if ((altCostume && energy < 256) || GameScreen.enemyCounters[index] <= 0) {
                        setEnemyState(index, 45);
                        GameScreen.grabArmed = false;
                        if (index == GameScreen.grabbedEnemy) GameScreen.grabbedEnemy = -1;
                        spawnProjectile(GameScreen.enemyX[index], GameScreen.enemyY[index] - 19, 0, 0, (byte) 12);
                    }
                }
                else if (state == 18) {
                    if (GameScreen.currentStage == 4 && index == 3) break;
                    if (GameScreen.enemyCounters[index] <= 0) {
                        GameScreen.enemyStunned[index] = false;
                        setEnemyBehaviour(index, 6);
                    }
                }
                if (state == 19) {
                    GameScreen.facingTargetIndex = index;
                    if (animDone || GameScreen.enemyCounters[index] < 0) {
                        setEnemyState(index, 44);
                        takeDamage(enemyHitDamage, false, true);
                        knockPlayerDown();
                        updateHitBox();
                        break;
                    }
                }
                if (state == 44 && animDone) setEnemyBehaviour(index, 6);
                if (state == 45 && animDone) {
                    GameScreen.enemyStunned[index] = false;
                    setEnemyBehaviour(index, 6);
                }
                break;

            // Removal: in hard mode a type-0 shot is left behind, then the tier counter and
            // enemyBudget are updated before removeEnemy.
            case 9:
                if (animDone) {
                    if (altCostume) spawnProjectile(GameScreen.enemyX[index], GameScreen.enemyY[index], 0, 0, (byte) 0);
                    if (tier == 0) GameScreen.enemyKillCount++;
                    else if (tier == 1) GameScreen.tierOneKillCount++;
                    else GameScreen.tierTwoKillCount++;
                    GameScreen.enemyBudget--;
                    removeEnemy(index);
                }
                break;
        }
        return true;
    }

    /**
     * Steps every item once per frame, walking from the last index down to 0.
     */
    public final void updateItems() {
        if (currentStage == 6) {
            ridingPlatform = -1;
            // npcSeed is a countdown; after each spawn attempt it restarts from the low 12 bits
            // of a random int, so from 0 to 4095.
            GameScreen.npcSeed -= frameDelta;
            if (npcSeed < 0 && itemCount < maxItems) {
                int bits = random.nextInt();
                // Bits of one random int choose the spawn: bits 0-1 at 2 or above choose the left
                // view edge, otherwise the right edge. Bit 0 gives the byte argument and bit 1 the
                // boolean. Nothing spawns unless the point at y 656 is on camera.
                int x = ((bits & 0x3) >= 2 ? viewX : viewX + GameScreen.MAINX);
                if (hitsCamera(x, 656, 1, 1))
                    spawnItem(x, 656, 3, bits & 0x1, -1, (bits & 0x2) >> 1 == 1);
                npcSeed = bits & 0xFFF;
            }
            for (int i = itemCount - 1; i >= 0; --i) {
                boolean animDone = !advanceAnimation(itemSprite[i], frameDelta);
                // itemPursue chooses whether the item drifts by +animDeltaX or -animDeltaX.
                GameScreen.itemX[i] = (short) (GameScreen.itemX[i] + (GameScreen.itemPursue[i] ? animDeltaX : -animDeltaX));
                GameScreen.itemY[i] = (short) (GameScreen.itemY[i] + animDeltaY);
                updateItemBounds(i);
                if (!alertShown) {
                    byte kind = GameScreen.itemState[i];
                    if (kind == 6) {
                        // An item in state 6 catches the player: the player moves to the midpoint
                        // of the two x values ((100 + 140) >> 1 = 120). The item switches to state
                        // 4, and ridingPlatform records it.
                        if (rectsOverlap(GameScreen.itemLeft[i], GameScreen.itemTop[i], 38, 38, GameScreen.hitBoxX, GameScreen.hitBoxY, GameScreen.hitBoxWidth, GameScreen.hitBoxHeight)) {
                            setPlayerAnimation(69);
                            setPlayerX(GameScreen.playerX + GameScreen.itemX[i] >> 1);
                            GameScreen.anchorX = GameScreen.playerX;
                            GameScreen.anchorY = GameScreen.playerY - 60;
                            setNpcState(i, 4);
                            ridingPlatform = i;
                            GameScreen.itemY[i] = (short) GameScreen.playerY;
                            GameScreen.itemPursue[i] = GameScreen.facingRight;
                            itemSpawned = false;
                            itemCollected = true;
                        }
                        if (!alertShown)
                            queueBoundary(GameScreen.itemX[i], GameScreen.itemY[i]);
                    } else if (kind == 4) {
                        // A type-4 item is pinned to the player's position every frame.
                        ridingPlatform = i;
                        GameScreen.itemX[i] = (short) GameScreen.playerX;
                        GameScreen.itemY[i] = (short) GameScreen.playerY;
                        updateItemBounds(i);
                    } else {
                        // Finished animations advance type 7 to 8, 8 to 10 and 10 to 3; a type-3
                        // item is removed once its box leaves the camera.
                        if (animDone && kind == 7) {
                            setNpcState(i, 8);
                        } else if (animDone && kind == 8) {
                            setNpcState(i, 10);
                        } else if (animDone && kind == 10) {
                            setNpcState(i, 3);
                        } else if (kind == 3 && !hitsCamera(GameScreen.itemLeft[i], GameScreen.itemTop[i], 38, 38)) {
                            removeItem(i);
                        }
                    }
                }
            }
        } else {
            // Outside stage 6, items move only while inside the hit area and have no other
            // behaviour.
            for (int i = itemCount - 1; i >= 0; --i) {
                if (inHitArea(GameScreen.itemX[i], GameScreen.itemY[i])) {
                    advanceAnimation(GameScreen.itemSprite[i], frameDelta);
                    GameScreen.itemX[i] = (short) (GameScreen.itemX[i] + animDeltaX);
                    GameScreen.itemY[i] = (short) (GameScreen.itemY[i] + animDeltaY);
                    updateItemBounds(i);
                }
            }
        }

    }

    // Queues an edge marker for a point that lies outside the visible area.
    public static final void queueBoundary(int x, int y) {
        // Points already on camera, or a full queue, add nothing.
        if (pendingCount >= 8 || hitsCamera(x, y, 1, 1)) return;
        int right = viewX + GameScreen.MAINX, bottom = viewY + GameScreen.MAINY;
        // Both coordinates start at 0, so a branch that sets only one leaves the other on the
        // view's top or left edge.
        GameScreen.pendingXs[pendingCount] = GameScreen.pendingYs[pendingCount] = 0;
        int dir = 0, kind = 0;
        // Above the view the marker sits on the top edge. A point also left of the view becomes
        // corner kind 1 with dir 2; one also right of it gets kind 1 at x MAINX. Otherwise
        // kind 0 takes the x relative to the camera: viewX 1000 and x 1050 give 50.
        if (y <= viewY) {
            kind = 0;
            dir = 0;
            if (x <= viewX) {
                kind = 1;
                dir = 2;
            } else if (x >= right) {
                kind = 1;
                GameScreen.pendingXs[pendingCount] = (short) GameScreen.MAINX;
            } else {
                GameScreen.pendingXs[pendingCount] = (short) (x - viewX);
            }
        } else if (y >= bottom) {
            kind = 0;
            dir = 1;
            GameScreen.pendingYs[pendingCount] = (short) GameScreen.MAINY;
            if (x <= viewX) {
                kind = 1;
                dir = 3;
            } else if (x >= right) {
                kind = 1;
                GameScreen.pendingXs[pendingCount] = (short) GameScreen.MAINX;
            } else {
                GameScreen.pendingXs[pendingCount] = (short) (x - viewX);
            }
        } else {
            // Beside the view the marker is kind 2 on the left (x 0, dir 2) or right (x MAINX,
            // dir 0) edge, at the y relative to the camera.
            kind = 2;
            GameScreen.pendingYs[pendingCount] = (short) (y - viewY);
            dir = (x <= viewX ? 2 : 0);
            GameScreen.pendingXs[pendingCount] = (short) (x <= viewX ? 0 : GameScreen.MAINX);
        }
        GameScreen.pendingKind[GameScreen.pendingCount] = (byte) kind;
        GameScreen.pendingDir[GameScreen.pendingCount] = (byte) dir;
        GameScreen.pendingCount++;
    }

    public static final boolean isPlayerHurt() {
        // Tests the current playerAction against the fixed set of states that damage-dealing attacks
        // in updateEnemy treat as immune.
        return playerAction == 43 || playerAction == 44 || playerAction == 45 || playerAction == 87 || playerAction == 47 || playerAction == 46 || playerAction == 48 || playerAction == 66 || playerAction == 67;
    }

    public final boolean isHurtAction(int state) {
        // Same set as isPlayerHurt but for a given state, and it also accepts 42.
        return state == 43 || state == 44 || state == 45 || state == 87 || state == 47 || state == 46 || state == 48 || state == 66 || state == 67 || state == 42;
    }

    public static final boolean isInteractive() {
        // True for the player states in which updateEnemy lets an actor set keyHints[2] from the
        // strip test.
        return playerAction == 8 || playerAction == 10 || playerAction == 17 || playerAction == 15 || playerAction == 22 || playerAction == 19;
    }

    /**
     * Runs one frame of a controlled unit kept in slot 0 of the parallel static arrays, against a
     * player whose position and hit box also live in statics. updateBoss turns animDeltaX and
     * animDeltaY into a step, resolves map and player contacts, and clamps the position. It then hands
     * off by bossType, with bossType 0 going to updateFirstBoss. updateFirstBoss is a state machine
     * keyed on enemyKinds[0] that reads the current action code from enemyState[0] and uses
     * enemyCounters[0] as a countdown. The state it picks sets flags such as bossActive and blockVisible,
     * and updateBoss reads them on the next frame.
     */

    // Verifica se è in salto
    public static final boolean isJumping() {
        // Alternate mode uses its own small set of codes, so a code such as 4 counts only there
        // and 28 only in normal mode.
        if (climbing) {
            return playerAction == 4
                    || playerAction == 7
                    || playerAction == 5
                    || playerAction == 6;
        }
        return playerAction == 28
                || playerAction == 29
                || playerAction == 32
                || playerAction == 33
                || playerAction == 54
                || playerAction == 53
                || playerAction == 51
                || playerAction == 52
                || playerAction == 55
                || playerAction == 56
                || playerAction == 57
                || playerAction == 58
                || playerAction == 71
                || playerAction == 34
                || playerAction == 35
                || playerAction == 42;
    }

    // Verifica arrampicata
    public final boolean isBossInvulnerable() {
        // Each bossType has its own set of enemyState[0] codes: 12 to 26 inclusive for 0, 7 to 9
        // for 1, isHurtAction for 2, and false otherwise; a true result suppresses contact hits
        // and the aim check in updateBoss.
        if (bossType == 0) {
            if (enemyState[0] >= 12 && enemyState[0] <= 26) {
                return true;
            }
            return false;
        }
        if (bossType == 1) {
            if (enemyState[0] >= 7 && enemyState[0] <= 9) {
                return true;
            }
            return false;
        }
        if (bossType == 2) {
            return isHurtAction(enemyState[0]);
        }
        return false;
    }

    // Vero se il punto è fuori dalla zona sopra il giocatore
    public static final boolean isOutsideWindow(int x, int y) {
        // The window spans playerX ± CENTER_X and runs from playerY-96 up to playerY-64 inclusive;
        // with playerY 200, y must lie between 104 and 136.
        if (x >= playerX - CENTER_X && x <= playerX + CENTER_X && y <= playerY - 96 + 32 && y >= playerY - 96) {
            return false;
        }
        return true;
    }

    /**
     * Same window test; states 6 and 7 use this one.
     */
    public static final boolean isOutsideArea(int x, int y) {
        if (x >= playerX - CENTER_X && x <= playerX + CENTER_X && y <= playerY - 96 + 32 && y >= playerY - 96) {
            return false;
        }
        return true;
    }

    /**
     * Order matters: animation, velocity, glide, anchor, map collision, move, hit box, clamps,
     * contacts, boundary queue, then state dispatch, which must come last because it resets and
     * re-sets bossActive.
     */
    public final void updateBoss() {

        blinkActive = false;

        // Vero quando l'animazione corrente è terminata
        boolean nextFrame = !advanceAnimation(enemyIds[0], frameDelta);

        // Direzione movimento orizzontale
        int vx = (enemyFlip[0] & 2) != 0 ? -animDeltaX : animDeltaX;

        // Velocità verticale
        int vy = animDeltaY;

        // Sprites 63 to 65 of bossType 2 also advance a second animation.
        if (bossType == 2 && enemyState[0] >= 63 && enemyState[0] <= 65) {
            advanceAnimation(bossEffectSlot, frameDelta);
        }

        // Skips collision, clamps, hit box, contacts and state logic entirely, so the box keeps
        // last frame's place.
        if (alertShown) {
            enemyX[0] += vx;
            enemyY[0] += vy;
            return;
        }

        if (bossType == 0) {

            // Avvicinamento graduale alla posizione obiettivo
            if (enemyState[0] == 10) {

                // The step is frameDelta/8, added on top of animDeltaY and animDeltaX; the clamps
                // stop overshoot, e.g. enemyY 100, bossTargetY 98, step 4 gives 96, cut to vy -2.
                int maxSpeed = frameDelta * 16 >> 7;

                if (bossTargetY < enemyY[0]) {
                    vy -= maxSpeed;
                    if (enemyY[0] + vy < bossTargetY) {
                        vy = bossTargetY - enemyY[0];
                    }
                } else if (bossTargetY > enemyY[0]) {
                    vy += maxSpeed;
                    if (enemyY[0] + vy > bossTargetY) {
                        vy = bossTargetY - enemyY[0];
                    }
                }

                if (bossTargetX < enemyX[0]) {
                    vx -= maxSpeed;
                    if (enemyX[0] + vx < bossTargetX) {
                        vx = bossTargetX - enemyX[0];
                    }
                } else if (bossTargetX > enemyX[0]) {
                    vx += maxSpeed;
                    if (enemyX[0] + vx > bossTargetX) {
                        vx = bossTargetX - enemyX[0];
                    }
                }
            }

            if (blockVisible) {

                advanceAnimation(companionId, frameDelta);

                // With no departure offsets the anchor copies the raw velocity.
                if (blockDriftX == 0 && blockDriftY == 0) {

                    blockX += animDeltaX;
                    blockY += animDeltaY;

                    // On stage 10, state 3 adds animDeltaY a second time to the unit's own vertical
                    // step.
                    if (currentStage == 10 && enemyKinds[0] == 3) {
                        vy += animDeltaY;
                    }

                } else {
                    // Drift scaled by frameDelta>>9; see blockDriftX.
                    blockX += blockDriftX * frameDelta >> 9;
                    blockY += blockDriftY * frameDelta >> 9;
                }
            }
        }

        // Collisioni con la mappa
        if (bossActive) {

            // Uses the box from the previous frame, since enemyLeft and enemyTop are rebuilt only
            // after the move.
            short boxLeft = enemyLeft[0];
            int probeY = enemyTop[0];

            // Muro orizzontale sinistro / destro
            if (vx != 0) {

                // Probe 8 past the leading edge: enemyLeft+46 when moving right, enemyLeft-8 when
                // moving left; a positive result cancels vx.
                int wallX = vx > 0 ? boxLeft + 38 + 8 : boxLeft - 8;

                if (traceRay(wallX, probeY, vx, 0, 2, false, true, 38) > 0) {
                    vx = 0;
                }

                // Second probe at enemyX[0] and enemyY+8, just below the feet; a positive result
                // also cancels vx.
                if (traceRay(enemyX[0], probeY + 38 + 8, vx, 0, 1, false, true, 1) > 0) {
                    vx = 0;
                }
            }

            // Muro verticale sopra / sotto
            if (vy != 0) {

                // When falling, the probe starts from the bottom edge instead of the top.
                if (vy > 0) {
                    probeY += 38;
                }

                int floorY;

                // A positive result is used as a y coordinate, and vy is set so the unit lands
                // exactly on it.
                if ((floorY = traceRay(boxLeft, probeY, 0, vy, vy > 0 ? 4 : 2, true, true, 38)) > 0) {

                    // Landing also switches certain actions, e.g. 21 or 22 become 23 in bossType
                    // 0.
                    if (bossType == 0) {

                        if (enemyState[0] == 22 || enemyState[0] == 21) {
                            setFirstBossAnimation(23);
                            startShake(0);
                        }

                    } else if (bossType == 2) {

                        if (enemyState[0] == 19) {
                            setThirdBossAnimation(6);
                        } else if (enemyState[0] == 47) {
                            setThirdBossAnimation(48);
                        }
                    }

                    vy = floorY - enemyY[0];
                }
            }
        }

        // Position changes only here, after every adjustment to vx and vy.
        enemyX[0] += vx;
        enemyY[0] += vy;

        // Aggiorna hitbox
        enemyLeft[0] = (short) (enemyX[0] - 19);
        // enemyY is the bottom of the box and enemyX its horizontal centre.
        enemyTop[0] = (short) (enemyY[0] - 38);

        // Limite orizzontale mappa
        if (enemyX[0] < minX) {
            enemyX[0] = (short) minX;
        } else if (enemyX[0] > maxX) {
            enemyX[0] = (short) maxX;
        }

        // Limite verticale mappa
        if (enemyY[0] < minY) {
            enemyY[0] = (short) minY;
        }

        // Spinge via il giocatore sovrapposto
        if (bossDefeated
                && enemyY[0] == playerY
                && Math.abs(enemyX[0] - playerX) < 19) {

            // Puts the player 19 away on the side they already were on; this needs enemyY to equal
            // playerY exactly.
            setPlayerX(enemyX[0] + (playerX < enemyX[0] ? -19 : 19));

            // Refreshed so the overlap test below uses the player's new rectangle.
            updateHitBox();
        }

        if (bossType == 0) {
            // In bossType 0 only stage 3 with state 1 or 3, or stage 10 with action 6, can set it,
            // and only if isFacingTarget agrees.
            onMovingPlatform = (currentStage == 3 && (enemyKinds[0] == 3 || enemyKinds[0] == 1)
                    || currentStage == 10 && enemyState[0] == 6)
                    && isFacingTarget(enemyX[0], enemyY[0]);
        } else {
            // Other bossTypes rely on isFacingTarget alone.
            onMovingPlatform = isFacingTarget(enemyX[0], enemyY[0]);
        }

        // Collisione player / boss
        boolean touching = rectsOverlap(
                hitBoxX,
                hitBoxY,
                hitBoxWidth,
                hitBoxHeight + 32,
                enemyLeft[0],
                enemyTop[0],
                38,
                38);

        // Contact rules differ per bossType; the player's rectangle is 32 taller than hitBoxHeight
        // for these tests.
        if (bossType == 0) {

            // Action 16 hurts the player and faces them away; flags 0 or 2 follow the same
            // convention as enemyFlip.
            if (enemyState[0] == 16 && !isPlayerHurt() && touching) {

                takeDamage(attackDamage, false, true);
                climbing = false;
                facingRight = playerX < enemyX[0];
                facingFlags = facingRight ? 0 : 2;

                setPlayerAnimation(45);
            }

            // Player animation 15 touching the unit sends it to state 5 and re-anchors at the
            // unit's current spot.
            if (playerAction == 15 && !isBossInvulnerable() && touching) {

                enemyKinds[0] = 5;

                damageBoss(40);
                setFirstBossAnimation(21);

                blockX = enemyX[0];
                blockY = enemyY[0];
            }

            // Grab: the player is placed at the unit's y and the unit snaps to playerX; the early
            // return skips the bossActive reset, so the flag keeps its current value.
            if (attacking && (playerAction == 20 || playerAction == 58) && unlockedFlags[0] && touching && enemyKinds[0] != 4) {

                setPlayerAnimation(21);
                nextAction = 14;

                setPlayerY(enemyY[0]);
                updateHitBox();

                damageBoss(60);
                setFirstBossAnimation(24);

                enemyX[0] = (short) playerX;

                return;
            }

            // The unit's point must fall in a 38 by 304 area starting at the player's corner.
            if (unlockedFlags[0]
                    && isInteractive()
                    && attacking
                    && enemyKinds[0] != 4
                    && rectsOverlap(hitBoxX, hitBoxY, 38, 304, enemyX[0], enemyY[0], 1, 1)) {

                keyHints[2] = true;
            }

        } else if (bossType == 1) {

            // Same contacts as bossType 0 but without the attacking requirement or state changes.
            if (playerAction == 15 && !isBossInvulnerable() && touching) {
                damageBoss(40);
            }

            if ((playerAction == 20 || playerAction == 58) && unlockedFlags[0] && touching && enemyKinds[0] != 4) {

                setPlayerAnimation(21);
                nextAction = 14;

                setPlayerY(enemyY[0]);
                updateHitBox();

                damageBoss(60);

                return;
            }

            if (unlockedFlags[0]
                    && isInteractive()
                    && enemyKinds[0] != 4
                    && rectsOverlap(hitBoxX, hitBoxY, 38, 304, enemyX[0], enemyY[0], 1, 1)) {

                keyHints[2] = true;
            }

        } else if (bossType == 2) {

            // Read once, so the calls in the first if below cannot change the second test.
            byte sprite = enemyState[0];

            if (playerAction == 15 && !isBossInvulnerable() && touching) {

                // Doubles the damage from 40 to 80 while the unit is in state 4.
                damageBoss(40 << (enemyKinds[0] == 4 ? 1 : 0));

                // Turns the unit toward the player: 0 when the player is to the right.
                enemyFlip[0] = (short) (enemyX[0] < playerX ? 0 : 2);

                setThirdBossAnimation(45);
            }

            if ((sprite == 11 || sprite == 15) && !isPlayerHurt() && touching) {

                takeDamage(thirdBossContactDamage, false, true);
                climbing = false;
                facingRight = playerX < enemyX[0];
                facingFlags = facingRight ? 0 : 2;

                setPlayerAnimation(45);
            }
        }

        // Applies only in bossType 0, when the aim point lies inside the unit's box.
        if (grabInFlight && !throwActive && !isBossInvulnerable()
                && rectsOverlap(enemyLeft[0], enemyTop[0], 38, 38, aimX, aimY, 1, 1) && bossType == 0) {

            // On stage 3, action 9 or 10 triggers action 17; on stage 10 actions 0 to 5 do too;
            // any other case hits the unit for 5 and ends grabInFlight and grabArmed.
            boolean isBlockSprite = enemyState[0] == 9 || enemyState[0] == 10;

            boolean isPassSprite = enemyState[0] >= 0 && enemyState[0] <= 5;

            if (currentStage == 3 && isBlockSprite
                    || currentStage == 10 && (isBlockSprite || isPassSprite)) {

                setFirstBossAnimation(17);
            } else {

                damageBoss(5);

                grabInFlight = false;
                grabArmed = false;
            }
        }

        if (!alertShown) {
            queueBoundary(enemyX[0], enemyY[0]);
        }

        // Positive dx means the unit is right of the player.
        int dx = enemyX[0] - playerX;

        boolean facingPlayer;

        // Rivolto a sinistra
        if ((enemyFlip[0] & 2) > 0) {
            // Facing left, the player must be 0 to 40 to the left; facing right, 0 to 40 to the
            // right; playerInFront also needs playerY within the box's vertical span.
            facingPlayer = dx <= 40 && dx >= 0;
        } else {
            // Rivolto a destra
            facingPlayer = dx >= -40 && dx <= 0;
        }

        // Player nello stesso asse verticale
        boolean playerInFront = facingPlayer
                && playerY >= enemyTop[0]
                && playerY <= enemyY[0];

        // Cleared before dispatch so only the chosen state can enable collision for the next
        // frame.
        bossActive = false;

        switch (bossType) {

            case 0:
                // patrolling is true only on stage 3, where the unit patrols between the two aiPattern
                // points.
                updateFirstBoss(nextFrame,
                        enemyState[0],
                        enemyX[0],
                        enemyY[0],
                        currentStage == 3);
                return;

            case 1:
                updateSecondBoss(nextFrame, enemyState[0], playerInFront, enemyX[0], enemyY[0]);
                return;

            case 2:
                updateThirdBoss(nextFrame, playerInFront, enemyX[0], enemyY[0]);
                break;

            default:
                break;
        }
    }

    /**
     * lastSpriteEvent is the value passed in, so a setFirstBossAnimation call inside this method does not
     * change later tests in the same call.
     */
    public final void updateFirstBoss(boolean animationEnded, int lastSpriteEvent, int unitX, int unitY, boolean patrolling) {

        // Runs in every state, before the switch.
        if (cooldown > 0) {
            cooldown -= frameDelta;
        }

        switch (enemyKinds[0]) {

            // State 1, close attack: collision on, facing the player except during actions 7 and
            // 8.
            case 1:

                blockVisible = true;
                attacking = lastSpriteEvent != 18;

                blockDriftX = 0;
                blockDriftY = 0;

                bossActive = true;
                bossDefeated = true;

                if (lastSpriteEvent != 7 && lastSpriteEvent != 8) {
                    enemyFlip[0] = (short) (playerX - unitX > 0 ? 0 : 2);
                }

                enemyCounters[0] -= frameDelta;

                // When action 6's timer runs out, a player out of range or an open dialog sends
                // the unit to state 2 with its offset from the anchor; on stage 3 it also flips to
                // the other patrol point.
                if (lastSpriteEvent == 6 && enemyCounters[0] < 0) {

                    if (!isInRangeX(unitX, unitY) || isPlayerHurt()) {

                        enemyKinds[0] = 2;

                        blockDriftX = unitX - blockX;
                        blockDriftY = unitY - blockY;

                        setFirstBossAnimation(18);

                        if (patrolling) {

                            // Alterna il punto di pattuglia
                            if (bossTargetIndex == 1) {
                                enemyFlip[0] = 0;
                                bossTargetIndex = 0;
                            } else {
                                enemyFlip[0] = 2;
                                bossTargetIndex = 1;
                            }

                            bossTargetX = aiPatternX[bossTargetIndex];
                            bossTargetY = aiPatternY[bossTargetIndex];
                            return;
                        }

                        break;
                    }

                    // Player still in range and no dialog: start action 7, whose end deals
                    // firstBossStrikeDamage.
                    setFirstBossAnimation(7);
                }

                // If action 6 also ends this frame, setFirstBossAnimation(6) is called after setFirstBossAnimation(7).
                if (animationEnded) {

                    if (lastSpriteEvent == 7) {

                        setFirstBossAnimation(8);

                        if (isInRangeX(unitX, unitY)) {

                            takeDamage(firstBossStrikeDamage, false, true);
                            climbing = false;
                            facingRight = playerX < unitX;
                            facingFlags = facingRight ? 0 : 2;

                            setPlayerAnimation(45);
                            return;
                        }

                        break;
                    }

                    setFirstBossAnimation(6);
                    return;
                }

                break;

            // State 2, travel: collision and attacking off; the anchor keeps drifting only during
            // action 18.
            case 2:

                attacking = false;
                blockVisible = lastSpriteEvent == 18;

                if (!blockVisible) {
                    blockDriftX = 0;
                    blockDriftY = 0;
                }

                bossActive = false;
                bossDefeated = false;

                enemyCounters[0] -= frameDelta;

                // Off stage 3, bossTargetY is pinned to the unit's y, so the glide is horizontal only.
                if (!patrolling) {

                    if (lastSpriteEvent != 16 && lastSpriteEvent != 12) {
                        enemyFlip[0] = (short) (playerX - unitX > 0 ? 0 : 2);
                    }

                    bossTargetY = unitY;
                }

                // Action endings: 18 leads to 9 with a zero timer, 16 or 17 to 10 with cooldown
                // 15000, and 12 sends event 5 and leads to 16.
                if (animationEnded) {

                    if (lastSpriteEvent == 18) {
                        setFirstBossAnimation(9);
                        enemyCounters[0] = 0;
                        return;
                    }

                    if (lastSpriteEvent == 16 || lastSpriteEvent == 17) {
                        setFirstBossAnimation(10);
                        cooldown = 15000;
                        return;
                    }

                    if (lastSpriteEvent == 12) {
                        playMusic(5);
                        setFirstBossAnimation(16);
                        return;
                    }
                }

                if (lastSpriteEvent != 16 && lastSpriteEvent != 18) {

                    if (lastSpriteEvent == 12) {
                        return;
                    }

                    // Integer test: enemyMaxHealth[0] 100 gives a threshold of 30, so enemyHealth[0] 30 enters
                    // state 6 with waitTimer set from patrolTime.
                    if (lastSpriteEvent == 9 && enemyCounters[0] < 0) {

                        if (patrolling) {

                            if (enemyHealth[0] > enemyMaxHealth[0] * 3 / 10) {
                                setFirstBossAnimation(10);
                                return;
                            }

                            setFirstBossAnimation(10);

                            waitTimer = patrolTime;
                            enemyKinds[0] = 6;
                            return;
                        }

                        setFirstBossAnimation(10);
                        return;
                    }

                    // On stage 3, reaching the patrol point exactly re-anchors there and enters
                    // state 3.
                    if (patrolling) {

                        // Arrivato al punto di pattuglia
                        if (bossTargetX == unitX && bossTargetY == unitY) {

                            setFirstBossAnimation(18);

                            enemyKinds[0] = 3;
                            blockX = unitX;
                            blockY = unitY;

                            blockFrame = enemyFlip[0];

                            setSlotAnimation(companionId, 12288, 14);
                            return;
                        }

                        break;
                    }

                    // Fuori dalla zona sopra il giocatore
                    if (isOutsideWindow(unitX, unitY)) {

                        // Aims 80 above the player, 16 inside the window edge on the unit's side,
                        // e.g. playerY 200 gives bossTargetY 120, inside 104 to 136.
                        bossTargetY = playerY - 96 + 16;
                        bossTargetX = playerX < unitX
                                ? playerX + CENTER_X - 16
                                : playerX - CENTER_X + 16;
                        return;
                    }

                    // Inside the window: attack with action 12 if cooldown allows, otherwise
                    // settle into state 3 with a fresh timer.
                    if (!isPlayerHurt() && cooldown <= 0) {
                        setFirstBossAnimation(12);
                        return;
                    }

                    setFirstBossAnimation(0);

                    enemyCounters[0] = (short) baseTimer;
                    enemyKinds[0] = 3;
                    blockX = unitX;
                    blockY = unitY;
                    blockDriftX = 0;
                    blockDriftY = 0;
                    blockFrame = enemyFlip[0];

                    setSlotAnimation(companionId, 12288, 14);
                    return;
                }

                break;

            // State 3, hover and shoot: collision only on stage 3; always faces the player.
            case 3:

                attacking = patrolling;
                blockVisible = true;
                blockDriftX = 0;
                blockDriftY = 0;

                bossActive = patrolling;
                bossDefeated = true;

                enemyFlip[0] = (short) (playerX - unitX > 0 ? 0 : 2);

                enemyCounters[0] -= frameDelta;

                if (patrolling) {

                    // On stage 3 a player in range switches to state 1 with a quarter of
                    // baseTimer.
                    if (isInRangeX(unitX, unitY)) {

                        enemyKinds[0] = 1;

                        setFirstBossAnimation(6);

                        enemyCounters[0] = (short) (baseTimer >> 2);
                        return;
                    }

                    if (lastSpriteEvent == 18) {

                        if (animationEnded) {
                            setFirstBossAnimation(0);
                            enemyCounters[0] = (short) baseTimer;
                            return;
                        }

                        break;
                    }
                }

                // Timer expired while idle: windup 4 within 32 pixels horizontally, otherwise 1.
                if (enemyCounters[0] < 0 && (lastSpriteEvent == 3 || lastSpriteEvent == 0)) {
                    setFirstBossAnimation(Math.abs(playerX - unitX) < 32 ? 4 : 1);
                    return;
                }

                if (animationEnded) {

                    // Windup over: fire at the player's position, using action 5 only when close
                    // and the player is below the unit.
                    if (lastSpriteEvent == 4 || lastSpriteEvent == 1) {

                        setFirstBossAnimation(Math.abs(playerX - unitX) < 32 && playerY > unitY ? 5 : 2);

                        computeOffsets(offsets, enemyIds[0], enemyFlip[0]);

                        spawnProjectile(unitX + offsets[1], unitY + offsets[2], playerX, playerY, (byte) 5);
                        return;
                    }

                    if (lastSpriteEvent == 5 || lastSpriteEvent == 2) {

                        setFirstBossAnimation(enemyState[0] == 5 ? 3 : 0);

                        enemyCounters[0] = (short) baseTimer;
                        return;
                    }

                    // Other actions ending: on stage 3 any but 19 and 17 depart to the other
                    // patrol point; off stage 3, 19 or 17 send the unit to state 2.
                    if (lastSpriteEvent != 19 && lastSpriteEvent != 17) {

                        if (patrolling) {

                            enemyKinds[0] = 2;

                            blockDriftX = unitX - blockX;
                            blockDriftY = unitY - blockY;

                            setFirstBossAnimation(18);

                            // Alterna il punto di pattuglia
                            if (bossTargetIndex == 1) {
                                enemyFlip[0] = 0;
                                bossTargetIndex = 0;
                            } else {
                                enemyFlip[0] = 2;
                                bossTargetIndex = 1;
                            }

                            bossTargetX = aiPatternX[bossTargetIndex];
                            bossTargetY = aiPatternY[bossTargetIndex];
                            return;
                        }

                    } else if (!patrolling) {
                        enemyKinds[0] = 2;
                        setFirstBossAnimation(10);
                        return;
                    }
                }

                // Off stage 3, an expired timer outside the window returns the unit to travel.
                if (!patrolling && enemyCounters[0] < 0 && isOutsideWindow(unitX, unitY)) {
                    enemyKinds[0] = 2;
                    setFirstBossAnimation(10);
                    return;
                }

                break;

            // State 4 runs 21, 22, then 23 or 24, then 25; the end of 25 counts the kill and calls
            // advanceLevel.
            case 4:

                attacking = false;

                blockVisible = true;
                blinkActive = true;

                blockDriftX = 0;
                blockDriftY = 0;

                bossActive = true;
                bossDefeated = false;

                if (animationEnded) {

                    if (lastSpriteEvent == 21) {
                        setFirstBossAnimation(22);
                        return;
                    }

                    if (lastSpriteEvent != 23 && lastSpriteEvent != 24) {

                        if (lastSpriteEvent == 25) {

                            blinkActive = false;

                            bossKillCount++;
                            levelComplete = true;

                            advanceLevel();
                            return;
                        }

                        break;
                    }

                    setFirstBossAnimation(25);
                    return;
                }

                break;

            case 5:

                // Attacking only during actions 25 and 26.
                attacking = lastSpriteEvent == 25 || lastSpriteEvent == 26;
                blockVisible = true;
                blockDriftX = 0;
                blockDriftY = 0;

                bossActive = true;
                bossDefeated = false;

                if (animationEnded) {

                    if (lastSpriteEvent == 21) {
                        setFirstBossAnimation(22);
                        return;
                    }

                    if (lastSpriteEvent == 23) {
                        setFirstBossAnimation(25);
                        return;
                    }

                    // Endings of 19 or 20 return to state 1 with a zero timer; 26 and others
                    // return with a 500 timer.
                    if (lastSpriteEvent != 20 && lastSpriteEvent != 19) {

                        if (lastSpriteEvent == 25) {
                            setFirstBossAnimation(26);
                            return;
                        }

                        setFirstBossAnimation(6);
                        enemyKinds[0] = 1;
                        enemyCounters[0] = 500;
                        return;
                    }

                    setFirstBossAnimation(6);
                    enemyKinds[0] = 1;
                    enemyCounters[0] = 0;
                    return;
                }

                break;

            // State 6 is entered only from state 2 on stage 3.
            case 6:

                attacking = false;

                waitTimer -= frameDelta;

                enemyFlip[0] = (short) (playerX < unitX ? 2 : 0);

                if (animationEnded) {
                    setFirstBossAnimation(10);
                    return;
                }

                // Wait over: go back to the current patrol point without flipping bossTargetIndex.
                if (waitTimer < 0) {

                    enemyKinds[0] = 2;

                    setFirstBossAnimation(10);

                    blockDriftX = unitX - blockX;
                    blockDriftY = unitY - blockY;

                    if (bossTargetIndex == 1) {
                        enemyFlip[0] = 2;
                    } else {
                        enemyFlip[0] = 0;
                    }

                    bossTargetX = aiPatternX[bossTargetIndex];
                    bossTargetY = aiPatternY[bossTargetIndex];
                    return;
                }

                // Fuori dalla zona sopra il giocatore
                if (isOutsideArea(unitX, unitY) && unitY > 32) {

                    // Aims 88 above the player at the window's exact edge; the move is skipped
                    // once unitY is 32 or less.
                    bossTargetY = playerY - 96 + 8;
                    bossTargetX = playerX < unitX
                            ? playerX + CENTER_X
                            : playerX - CENTER_X;
                    return;
                }

                // Inside the window, or too high to move further up: start strafing with a 200
                // shot timer.
                enemyKinds[0] = 7;
                enemyCounters[0] = 200;
                return;

            case 7:

                attacking = false;

                waitTimer -= frameDelta;
                enemyCounters[0] -= frameDelta;

                if (animationEnded) {
                    setFirstBossAnimation(10);
                    return;
                }

                // Target is the window edge in the current direction; turnLeft flips only when
                // unitX matches it exactly.
                bossTargetX = playerX + (turnLeft ? -CENTER_X : CENTER_X);

                enemyFlip[0] = (short) (turnLeft ? 2 : 0);

                // Inverte direzione arrivato al bordo
                if (unitX == bossTargetX) {
                    turnLeft = !turnLeft;
                }

                // Drifting out of the window below y 64 switches back to state 6, but this frame
                // still runs the shot and wait checks.
                if (isOutsideArea(unitX, unitY) && unitY > 64) {
                    enemyKinds[0] = 6;
                }

                // Fires at the player's aim point, then reloads with half of baseTimer.
                if (enemyCounters[0] < 0) {
                    spawnProjectile(unitX, unitY, hitBoxX + halfHitBoxWidth, hitBoxY + halfHitBoxHeight, (byte) 5);
                    enemyCounters[0] = (short) (baseTimer >> 1);
                }

                // Same exit as state 6, but it ends with break rather than return.
                if (waitTimer < 0) {

                    enemyKinds[0] = 2;

                    setFirstBossAnimation(10);

                    blockDriftX = unitX - blockX;
                    blockDriftY = unitY - blockY;

                    if (bossTargetIndex == 1) {
                        enemyFlip[0] = 2;
                    } else {
                        enemyFlip[0] = 0;
                    }

                    bossTargetX = aiPatternX[bossTargetIndex];
                    bossTargetY = aiPatternY[bossTargetIndex];
                }

                break;

            default:
                break;
        }
    }

    /*
     * Runs the per-frame logic and drawing for a game screen whose state lives entirely in static
     * fields. Two state machines, updateSecondBoss and updateThirdBoss, drive a single unit stored at index
     * 0 of the parallel unit arrays; enemyKinds[0] is the state, enemyCounters[0] is a countdown and
     * enemyState[0] is the current animation. updateSpawns runs the level clock and a timed item, and
     * keeps up to six falling enemies in dense parallel arrays. The draw methods read the same fields
     * and subtract viewX/viewY to turn world positions into screen positions.
     */

    /**
     * Steps the unit's state machine in enemyKinds[0] by one frame. action is compared with
     * animation ids that earlier branches started through setSecondBossAnimation, and only when animationEnded is
     * set, so each state follows a chain; in state 4, for example, action 8 starts 9 and action 9
     * ends the level. Every state sets bossActive again on each call.
     */
    public final void updateSecondBoss(boolean animationEnded, int action, boolean engaged, int unitX, int unitY) {
        switch (enemyKinds[0]) {
            case 0: {
                GameScreen.bossActive = true;
                // The countdown runs on every call in this state, but it is reloaded only when the
                // unit leaves for state 1.
                enemyCounters[0] -= frameDelta;
                if ((enemyCounters[0] < 0) && (action == 2)) {

                    setSecondBossAnimation(1);
                    return;
                } else if (animationEnded) {
                    if (action == 1) {

                        // With two pattern points the unit always steps to the other one. With
                        // more points it steps 1 or 2 at random, using the low bit of nextInt.
                        bossTargetIndex += (aiPatternCount == 2) ? 1 : (1 + (random.nextInt() & 1));
                        if (bossTargetIndex >= aiPatternCount) {

                            // A single subtraction is enough to wrap here because the step is at
                            // most 2. With 3 points, index 2 plus a step of 2 gives 4, which wraps
                            // to 1.
                            bossTargetIndex -= aiPatternCount;
                        }
                        GameScreen.enemyX[0] = aiPatternX[bossTargetIndex];
                        enemyY[0] = aiPatternY[bossTargetIndex];
                        setSecondBossAnimation(0);
                    } else if (action == 0) {
                        setSecondBossAnimation(2);
                        // Leaving for state 1 reloads the countdown with attackDelay, so the first
                        // check in that state waits a full delay.
                        GameScreen.enemyCounters[0] = (short) attackDelay;
                        enemyKinds[0] = 1;
                    }
                }
            }
            return;
            case 1: {
                // Facing is 0 when the player is to the right of the unit, otherwise 2; an equal x
                // counts as left.
                enemyFlip[0] = (short) (((playerX - unitX) > 0) ? 0 : 2);
                GameScreen.bossActive = true;
                GameScreen.bossDefeated = true;
                enemyCounters[0] -= frameDelta;
                if (enemyCounters[0] < 0) {
                    // On expiry the branches have a fixed priority: engaged beats needsGround, which
                    // beats climbing. At most one projectile is spawned per expiry.
                    if (engaged) {

                        setSecondBossAnimation((random.nextInt() & 1) > 0 ? 3 : 5);
                        enemyKinds[0] = 3;
                    } else if (needsGround) {

                        spawnProjectile(playerX, playerY, 0, 0, (byte) 9);
                        playerGrabbed = false;
                    } else if (climbing) {
                        // An playerAction of 0 or 2 spawns type 6 or 9, depending on dashing. An
                        // playerAction of 1 or 3 spawns type 7 or 8, depending on climbing. Any other
                        // playerAction spawns nothing.
                        if ((playerAction == 0) || (playerAction == 2)) {

                            spawnProjectile(playerX, playerY, 0, 0, climbOnCeiling ? (byte) 6 : (byte) 9);
                        } else if ((playerAction == 1) || (playerAction == 3)) {

                            spawnProjectile(playerX, playerY, 0, 0, climbWallLeft ? (byte) 7 : (byte) 8);
                        }
                    }
                    // This reload also runs after the switch to state 3 just above, so state 3
                    // starts with a full attackDelay.
                    GameScreen.enemyCounters[0] = (short) attackDelay;
                }
                // Checked on every call, not only on expiry. While playerGrabbed is set, the unit
                // moves to state 2 with a countdown of 1000.
                if (playerGrabbed) {

                    enemyKinds[0] = 2;
                    GameScreen.enemyCounters[0] = 1000;
                }
            }
            return;
            case 2: {
                enemyFlip[0] = (short) (((playerX - unitX) > 0) ? 0 : 2);
                GameScreen.bossActive = true;
                GameScreen.bossDefeated = true;
                enemyCounters[0] -= frameDelta;
                if (animationEnded) {
                    if (action == 1) {
                        // Tile index taken 8 pixels below the player's position.
                        int tileIdx = mapIndexAt(playerX, playerY + 8);
                        // Jump to a neighbouring tile that has a floor below
                        if (((mapTiles[(tileIdx + 2)] & 4) > 0) && ((mapTiles[((tileIdx + 2) - mapWidth)] & 1) > 0)) {
                            // The right side is tried first. An index offset of 2 is paired with a
                            // 32-pixel move, and the unit lands at the player's height.
                            enemyX[0] = (short) (playerX + 32);
                            enemyY[0] = (short) playerY;
                            setSecondBossAnimation(0);
                        } else if (((mapTiles[(tileIdx - 2)] & 4) > 0) && ((mapTiles[((tileIdx - 2) - mapWidth)] & 1) > 0)) {
                            enemyX[0] = (short) (playerX - 32);
                            enemyY[0] = (short) playerY;
                            setSecondBossAnimation(0);
                        } else {
                            setSecondBossAnimation(1);
                            enemyKinds[0] = 0;
                        }
                        return;
                    } else if (action == 0) {
                        // Action 0 sends the unit to state 3 with a countdown of 1000.
                        setSecondBossAnimation(2);
                        GameScreen.enemyCounters[0] = 1000;
                        enemyKinds[0] = 3;
                        return;
                    }
                }
                // On expiry, playerGrabbed keeps the unit in state 2 and waits another 10000;
                // otherwise the unit falls back to state 1.
                if (enemyCounters[0] < 0) {
                    if (playerGrabbed) {

                        GameScreen.enemyCounters[0] = 10000;
                        setSecondBossAnimation(1);
                    } else {
                        enemyKinds[0] = 1;
                    }
                }
            }
            return;
            case 3: {
                enemyFlip[0] = (short) (((playerX - unitX) > 0) ? 0 : 2);
                GameScreen.bossActive = true;
                GameScreen.bossDefeated = true;
                enemyCounters[0] -= frameDelta;
                // Once the countdown has expired and animation 2 reports, the unit picks 3 or 5 at
                // random and stays in state 3.
                if ((enemyCounters[0] < 0) && (action == 2)) {

                    setSecondBossAnimation((random.nextInt() & 1) > 0 ? 3 : 5);
                    enemyKinds[0] = 3;
                }
                if (animationEnded) {
                    if ((action == 3) || (action == 5)) {

                        // The follow-up is animation 4 when enemyState[0] is 3, otherwise 6.
                        // playMusic(10) fires on every follow-up, whether or not anything is hit.
                        setSecondBossAnimation((enemyState[0] == 3) ? 4 : 6);
                        playMusic(10);
                        if (engaged && !isPlayerHurt()) {

                            // A hit on the player applies damage equal to secondBossHitDamage, clears
                            // climbing, sets mashCounter to -1, drops any held projectile and
                            // starts frame 45. facingRight is true when the player's x is less
                            // than the unit's, which gives a facingFlags of 0; otherwise
                            // facingFlags is 2.
                            takeDamage(secondBossHitDamage, false, true);
                            climbing = false;
                            mashCounter = -1;
                            if (grabbedProjectile >= 0) {

                                // A grabbedProjectile of -1 means nothing is held. Resetting it after
                                // removal stops a later hit from removing the same index again.
                                removeProjectile(grabbedProjectile);
                                grabbedProjectile = -1;
                                playerGrabbed = false;
                            }
                            facingRight = playerX < unitX;
                            facingFlags = facingRight ? 0 : 2;
                            setPlayerAnimation(45);
                        } else {
                            if (currentStage == 13) {
                                // Only on stage 13, actors are scanned from last to first. The
                                // first actor of kind 8 whose state is not 5 and that lies within
                                // reach on the facing side takes the hit.
                                for (int i = objectCount - 1; i >= 0; i--) {
                                    if ((objectTypes[i] == 8) && (objectState[i] != 5)) {
                                        int diffX = enemyX[0] - objectX[i];
                                        boolean hit;
                                        if ((enemyFlip[0] & 2) > 0) {

                                            // When facing 2, the actor must be to the left. With
                                            // the unit at x 200, an actor at 150 gives a diffX of
                                            // 50 and is hit; an actor at 136 gives 64 and is
                                            // missed, because the bound is exclusive.
                                            hit = (diffX < 64) && (diffX > 0);
                                        } else {

                                            // The mirror case for facing 0: the actor must be 1 to
                                            // 63 pixels to the right of the unit.
                                            hit = (diffX > -64) && (diffX < 0);
                                        }
                                        if (hit) {
                                            // objectHitsLeft counts the hits an actor has left. Once
                                            // it goes below zero, damageBoss(600) runs. The return
                                            // means at most one actor is hit per strike.
                                            objectHitsLeft[i]--;
                                            setObjectState(i, 3);
                                            playMusic(12);
                                            if (objectHitsLeft[i] < 0) {
                                                damageBoss(600);
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } else if ((action == 4) || (action == 6)) {

                        // Action 4 or 6 ends the strike sequence and sends the unit back to state
                        // 0 with animation 1.
                        setSecondBossAnimation(1);
                        enemyKinds[0] = 0;
                    }
                }
            }
            return;
            case 4: {
                // blinkActive is raised on every call in this state and cleared only when action 9
                // leaves it.
                GameScreen.blinkActive = true;
                GameScreen.bossActive = true;
                if (animationEnded) {
                    if (action == 8) {

                        setSecondBossAnimation(9);
                    } else if (action == 9) {

                        // The final step counts a kill, raises levelComplete and calls
                        // advanceLevel.
                        GameScreen.blinkActive = false;
                        GameScreen.bossKillCount++;
                        GameScreen.levelComplete = true;
                        advanceLevel();
                    }
                }
            }
            return;
            case 5: {
                GameScreen.bossActive = true;
                if (animationEnded) {
                    if (action == 7) {

                        // State 5 only waits for action 7, then returns to state 0 with animation
                        // 1.
                        setSecondBossAnimation(1);
                        enemyKinds[0] = 0;
                    }
                }
            }
        }
    }

    /**
     * A second state machine for the unit, keyed on its current animation in enemyState[0]. It
     * compares the unitX/unitY position with the player's position. On a frame where animationEnded is
     * set, the ending animation picks the next one through setThirdBossAnimation.
     */
    public final void updateThirdBoss(boolean animationEnded, boolean canAct, int unitX, int unitY) {
        // Outside states 4 to 6, and while not climbing, bossTriggered causes 10 damage, animation
        // 46 and bossHurtByTrigger on every call; bossTriggered is not cleared here. State 6
        // later uses bossHurtByTrigger to choose 79 over 42.
        if (bossTriggered && (enemyKinds[0] != 4) && (enemyKinds[0] != 5) && (enemyKinds[0] != 6) && !isBossInvulnerable()) {
            damageBoss(10);
            setThirdBossAnimation(46);
            bossHurtByTrigger = true;
        }
        // Copied once into a local, so setThirdBossAnimation calls later in this method do not change the
        // value the chain tests.
        byte sprite = enemyState[0];
        switch (enemyKinds[0]) {
            case 1: {
                GameScreen.bossDefeated = true;
                GameScreen.bossActive = true;
                enemyCounters[0] -= frameDelta;
                // Outside the band from 225 to 255, the unit turns toward 240 and plays 60. A
                // unitX of 200 gives facing 0 and a unitX of 300 gives facing 2; an animation
                // 60 that is already running is left alone.
                if ((unitX <= 224) || (unitX >= 256)) {

                    enemyFlip[0] = (short) ((unitX < 240) ? 0 : 2);
                    if (sprite != 60) {

                        setThirdBossAnimation(60);
                        return;
                    }
                    break;
                }
                // Inside the band, a running 59 or 60 is replaced by 7, facing 2.
                if ((sprite == 60) || (sprite == 59)) {

                    enemyFlip[0] = 2;
                    setThirdBossAnimation(7);
                }
                if (!animationEnded) {
                    break;
                }
                // On each report the chain runs 7, then 10, then 19.
                if (sprite == 7) {

                    setThirdBossAnimation(10);
                    return;
                }
                if (sprite == 10) {

                    setThirdBossAnimation(19);
                    return;
                }
                if (sprite == 6) {

                    // Animation 6 ends the sequence: retreating is cleared and 59 plays. At a
                    // unitY of 112 popup 286 is shown; otherwise the unit enters state 3 with a
                    // countdown of 1000.
                    retreating = false;
                    setThirdBossAnimation(59);
                    if (unitY == 112) {

                        showPopup(286);
                    } else {

                        GameScreen.enemyCounters[0] = 1000;
                        GameScreen.enemyKinds[0] = 3;
                    }
                    return;
                }
            }
            break;
            case 2: {
                GameScreen.bossDefeated = true;
                GameScreen.bossActive = true;
                // Both spawn timers run only while the unit is in state 2. They can go well below
                // zero during an attack chain and are reset only when their own animation is
                // chosen.
                contactAttackTimer -= GameScreen.frameDelta;
                grabAttackTimer -= GameScreen.frameDelta;
                if (!animationEnded) {
                    // While one of these attack animations is playing, the idle logic is skipped;
                    // animation 19 returns early as well.
                    if ((sprite != 11) && (sprite != 7) && (sprite != 6) && (sprite != 61) && (sprite != 62) && (sprite != 63)
                            && (sprite != 64) && (sprite != 65) && (sprite != 36) && (sprite != 37) && (sprite != 38) && (sprite != 39)) {
                        if (sprite == 19) {
                            return;
                        }
                        // On a different row from the player, with no dialog open, the unit
                        // retreats to state 3 for 1000.
                        if ((unitY != playerY) && !isPlayerHurt()) {

                            setThirdBossAnimation(59);
                            GameScreen.enemyKinds[0] = 3;
                            enemyCounters[0] = 1000;
                            return;
                        }
                        enemyFlip[0] = (short) ((unitX < playerX) ? 0 : 2);
                        // On the same row at a different x, an idle 59 changes to 60.
                        if ((unitX != playerX) && (unitY == playerY) && (enemyState[0] == 59)) {

                            setThirdBossAnimation(60);
                        }
                        if (canAct) {
                            // grabAttackTimer is checked before contactAttackTimer. With A at -5 and B at
                            // 200, animation 7 plays and A resets to 8000; with neither expired,
                            // animation 36 plays.
                            if (grabAttackTimer < 0) {

                                setThirdBossAnimation(61);
                                grabAttackTimer = 5000;
                                return;
                            }
                            if (contactAttackTimer < 0) {

                                setThirdBossAnimation(7);
                                contactAttackTimer = 8000;
                                return;
                            }
                            setThirdBossAnimation(36);
                            return;
                        }
                    }
                    break;
                }
                if (sprite == 7) {

                    setThirdBossAnimation(11);
                    return;
                }
                if (sprite == 11) {

                    setThirdBossAnimation(19);
                    return;
                }
                // After 6, 62 or 65, an open dialog makes the unit retreat to state 3; otherwise
                // it resumes animation 60.
                if ((sprite == 6) || (sprite == 62) || (sprite == 65)) {
                    if (isPlayerHurt()) {

                        retreating = true;
                        setThirdBossAnimation(59);
                        enemyCounters[0] = 1000;
                        GameScreen.enemyKinds[0] = 3;
                    } else {

                        setThirdBossAnimation(60);
                    }
                    return;
                }
                if (sprite == 61) {
                    // When 61 ends and canAct is set, the player is moved onto the unitX/unitY
                    // position, frame 66 starts and damage equal to thirdBossGrabDamage is applied; otherwise
                    // the unit returns to 59.
                    if (canAct) {

                        setThirdBossAnimation(62);
                        setPlayerAnimation(66);
                        facingFlags = (unitX < playerX) ? 2 : 0;
                        enemyFlip[0] = (short) ((unitX < playerX) ? 0 : 2);
                        setPlayerX(unitX);
                        setPlayerY(unitY);
                        takeDamage(thirdBossGrabDamage, false, true);
                    } else {

                        setThirdBossAnimation(59);
                    }
                    return;
                }
                // This is a three-hit chain: 36, 38 and 63 each apply damage equal to thirdBossComboDamage when
                // canAct is set and no dialog is open, and the links 37, 39 and 64 only advance.
                // The first two hits pass true as the second argument; the third passes false and
                // also starts frame 46.
                if (sprite == 36) {

                    setThirdBossAnimation(37);
                    if (canAct && !isPlayerHurt()) {

                        facingFlags = (unitX > playerX) ? 0 : 2;
                        takeDamage(thirdBossComboDamage, true, true);
                        playMusic(9);
                    }
                    return;
                }
                if (sprite == 37) {

                    setThirdBossAnimation(38);
                    return;
                }
                if (sprite == 38) {

                    setThirdBossAnimation(39);
                    if (canAct && !isPlayerHurt()) {

                        facingFlags = (unitX > playerX) ? 0 : 2;
                        takeDamage(thirdBossComboDamage, true, true);
                        playMusic(9);
                    }
                    return;
                }
                if (sprite == 39) {

                    setThirdBossAnimation(63);
                    return;
                }
                if (sprite == 63) {

                    setThirdBossAnimation(64);
                    if (canAct && !isPlayerHurt()) {

                        facingFlags = (unitX > playerX) ? 0 : 2;
                        takeDamage(thirdBossComboDamage, false, true);
                        playMusic(9);
                        setPlayerAnimation(46);
                    }
                    return;
                }
                if (sprite == 64) {

                    setThirdBossAnimation(65);
                    return;
                }
                // Any other animation falls back to 59.
                setThirdBossAnimation(59);
                return;
            }
            case 3: {
                GameScreen.bossDefeated = true;
                GameScreen.bossActive = true;
                enemyCounters[0] -= frameDelta;
                if (sprite != 59) {

                    setThirdBossAnimation(59);
                }
                // A unit on the player's row, not retreating and with no dialog open, goes
                // straight to state 2. The retreating flag set in state 2 holds the unit here
                // until the countdown sends it to state 1, where animation 6 clears the flag.
                if ((unitY == playerY) && !retreating && !isPlayerHurt()) {

                    enemyKinds[0] = 2;
                    return;
                } else if (enemyCounters[0] < 0) {

                    enemyKinds[0] = 1;
                }
            }
            break;
            case 4: {
                // States 4 to 6 clear bossDefeated, while states 1 to 3 set it.
                GameScreen.bossDefeated = false;
                GameScreen.bossActive = true;
                enemyCounters[0] -= frameDelta;
                if (enemyCounters[0] < 0) {
                    // On expiry, animation 80 becomes 59 with another 1000. Animation 59 moves the
                    // unit to state 2, first stepping it down 16 pixels and playing 19 when the
                    // player is lower.
                    if (sprite == 80) {

                        setThirdBossAnimation(59);
                        enemyCounters[0] = 1000;
                    } else if (sprite == 59) {
                        if (playerY > unitY) {

                            setThirdBossAnimation(19);
                            enemyY[0] += 16;
                            // enemyTop is kept 38 pixels above enemyY.
                            enemyTop[0] = (short) (enemyY[0] - 38);
                        }
                        GameScreen.enemyKinds[0] = 2;
                    }
                }
            }
            break;
            case 5: {
                GameScreen.bossDefeated = false;
                GameScreen.bossActive = true;
                GameScreen.blinkActive = true;
                if (animationEnded) {
                    // Animation 48 ends the level, as state 4 of updateSecondBoss does. Animation 45 or
                    // 46 leads to 47, and any other animation, 47 included, restarts 46.
                    if (sprite == 48) {

                        GameScreen.blinkActive = false;
                        GameScreen.bossKillCount++;
                        GameScreen.levelComplete = true;
                        advanceLevel();
                    } else if ((sprite == 46) || (sprite == 45)) {

                        setThirdBossAnimation(47);
                    } else {

                        setThirdBossAnimation(46);
                    }
                }
            }
            break;
            case 6: {
                GameScreen.bossDefeated = false;
                GameScreen.bossActive = true;
                if (animationEnded) {
                    if (sprite == 48) {

                        // After 48, bossHurtByTrigger chooses 79 instead of 42.
                        setThirdBossAnimation(bossHurtByTrigger ? 79 : 42);
                    } else if ((sprite == 46) || (sprite == 45)) {

                        setThirdBossAnimation(47);
                    } else if (sprite == 79) {

                        // Animation 79 leads to 80 and state 4, with the countdown taken from
                        // thirdBossStunTime.
                        setThirdBossAnimation(80);
                        enemyCounters[0] = (short) thirdBossStunTime;
                        GameScreen.enemyKinds[0] = 4;
                    } else {

                        // Anything else returns the unit to 59 and state 2.
                        setThirdBossAnimation(59);
                        GameScreen.enemyKinds[0] = 2;
                    }
                }
            }
        }
    }

    /**
     * Runs timed level events for one frame: the clock, screen shakes, one item and up to six
     * falling enemies. It does nothing while alertShown is set unless collectMode is also set.
     */
    public final void updateSpawns() {
        if (!collectMode && alertShown) {

            return;
        }
        timeLimit -= frameDelta;
        updateClock(timeLimit);
        // An expired clock shows popup 287 and ends this call, so enemies do not move on that
        // frame.
        if (timeLimit < 0) {

            showPopup(287);
            return;
        }
        // Below 10000 remaining, startShake(10000) runs on every call while shakeTimer is not
        // positive. Above that, a 2000-unit shake starts once every 30000.
        if (timeLimit < 10000) {
            if (shakeTimer <= 0) {

                startShake(10000);
            }
        } else {

            shakeIntervalTimer -= frameDelta;
            if (shakeIntervalTimer < 0) {

                startShake(2000);
                shakeIntervalTimer = 30000;
            }
        }
        // While either itemSpawned or itemCollected is set, this block is skipped.
        if (!itemSpawned && !itemCollected) {

            messageTimer -= frameDelta;
            if (messageTimer < 0) {

                // (abs & 3) stays in 0 to 3 even for Integer.MIN_VALUE. Subtracting 1 and taking
                // abs maps those to 1, 0, 1, 2, so idx is 0 to 2 with 1 twice as likely, and the
                // pattern arrays need at least 3 entries. An idx of 2 sets the last argument to
                // true.
                int idx = Math.abs((Math.abs(random.nextInt()) & 3) - 1);
                spawnItem(aiPatternX[idx], aiPatternY[idx], 6, idx & 1, -1, (idx & 2) >> 1 == 1);
                itemSpawned = true;
                itemCollected = false;
            }
        }
        // A spawnInterval of zero or less disables spawning. On expiry it resets to 10000 even
        // when all six slots are in use, so a full list waits a whole interval.
        if (spawnInterval > 0) {

            spawnInterval -= frameDelta;
            if (spawnInterval <= 0) {

                spawnInterval = 10000;
                if (collectibleCount < 6) {

                    // Drop a new enemy at a random column
                    int rnd = random.nextInt();
                    // Gives an x from 160 to 400 in steps of 16; rnd & 15 equal to 5 gives 240.
                    // The direction |(rnd & 3) - 1| * 3 gives 3, 0, 3 or 6.
                    int spawnX = ((rnd & 15) + 10) * 16;
                    collectibleX[collectibleCount] = spawnX;
                    collectibleY[collectibleCount] = 0;
                    collectibleAnimBase[collectibleCount] = (byte) (Math.abs((rnd & 3) - 1) * 3);
                    setCollectibleState(collectibleCount, (byte) 0);
                    spawnItem(spawnX, 608, 9, rnd & 1, collectibleCount, (rnd & 2) >> 1 == 1);
                    // The new slot takes itemCount - 1, so it depends on spawnItem having added
                    // its entity last.
                    collectibleItem[collectibleCount] = itemCount - 1;
                    collectibleCount++;
                }
            }
        }
        // The loop runs backwards so that moving the last slot into i never skips a slot; the
        // moved slot has already been processed on this frame.
        for (int i = collectibleCount - 1; i >= 0; i--) {

            // A false result from advanceAnimation marks the slot for removal, which applies only
            // to kinds 1 and 2.
            boolean shouldRemove = !advanceAnimation(collectibleSprite[i], frameDelta);
            collectibleY[i] += animDeltaY;
            if (!alertShown) {
                if (collectibleState[i] == 0) {

                    int itemIndex = collectibleItem[i];
                    // The enemy's 30x30 box, centred on its position, is tested against a 38x38
                    // box at the entity's itemLeft/itemTop position.
                    if (rectsOverlap(collectibleX[i] - 15, collectibleY[i] - 15, 30, 30, itemLeft[itemIndex], itemTop[itemIndex], 38, 38)) {

                        setCollectibleState(i, (byte) 2);
                        setNpcState(itemIndex, 7);
                    } else if (rectsOverlap(collectibleX[i] - 15, collectibleY[i] - 15, 30, 30, hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight)
                            && ((playerAction == 8) || (playerAction == 10) || (playerAction == 15) || (playerAction == 19) || (playerAction == 20))) {

                        setCollectibleState(i, (byte) 2);
                        setNpcState(itemIndex, 3);
                        bonusCount++;
                        if (altCostume) {

                            // In hard mode the damage amount passed is -rewardHeal.
                            takeDamage(-rewardHeal, false, true);
                        }
                    } else if (rectsOverlap(collectibleX[i] - 15, collectibleY[i] - 15, 30, 30, aimX, aimY, 1, 1)) {

                        // The aim point is tested as a 1x1 box; touching it clears grabInFlight and
                        // grabArmed.
                        grabInFlight = false;
                        grabArmed = false;
                        setCollectibleState(i, (byte) 1);
                        setNpcState(itemIndex, 3);
                        bonusCount++;
                    } else if (!alertShown) {

                        // With no collision, the enemy's position is passed to queueBoundary.
                        queueBoundary(collectibleX[i], collectibleY[i]);
                    }
                } else if ((collectibleState[i] == 2) || (collectibleState[i] == 1)) {
                    if (shouldRemove) {

                        // Move the last slot into this one
                        GameScreen.collectibleCount -= 1;
                        // The last live slot is copied into i and its entity's itemSlot entry is
                        // pointed at i. Frame ids are swapped rather than copied, so the freed
                        // tail keeps the old one. When i is itself the last slot, the copy is onto
                        // itself.
                        GameScreen.collectibleX[i] = collectibleX[collectibleCount];
                        GameScreen.collectibleY[i] = collectibleY[collectibleCount];
                        GameScreen.collectibleAnimBase[i] = collectibleAnimBase[collectibleCount];
                        GameScreen.collectibleState[i] = collectibleState[collectibleCount];
                        GameScreen.collectibleItem[i] = collectibleItem[collectibleCount];
                        itemSlot[collectibleItem[i]] = (short) i;
                        int swapFrame = collectibleSprite[i];
                        collectibleSprite[i] = collectibleSprite[collectibleCount];
                        collectibleSprite[collectibleCount] = swapFrame;
                    }
                }
            }
        }
    }

    /**
     * Draws 14 stage markers in a row, then the stage label. startX is (176 - 82) >> 1 = 47 at the
     * default width, and each 4x8 marker steps 6 pixels, so the row ends at x 129.
     */
    public final void drawStageSelect(Graphics g) {
        int startY = SIZEY >> 2;
        int startX = (SIZEX - 56 - 26) >> 1;
        for (int i = 1; i <= 14; i++) {
            int fillColor;
            int topColor;
            int botColor;
            if (i == currentStage) {

                // The current stage uses red shades. Other stages use the brighter set when they
                // are at or below highestUnlocked and the dark set when locked.
                fillColor = 16711680;
                topColor = 16745604;
                botColor = 16732497;
            } else {

                fillColor = (i <= highestUnlocked) ? 8947848 : 101;
                topColor = (i <= highestUnlocked) ? 16777215 : 3285126;
                botColor = (i <= highestUnlocked) ? 13684944 : 166;
            }
            g.setColor(fillColor);
            g.fillRect(startX, startY, 4, 8);
            g.setColor(topColor);
            // The top edge and left edge use their own colours over the fill, giving a bevel.
            g.drawLine(startX, startY, startX + 4 - 1, startY);
            g.setColor(botColor);
            g.drawLine(startX, startY, startX, startY + 8 - 1);
            startX += 6;
        }
        setTextFont(16);
        clearTextBuffer();
        // clearTextBuffer runs before the append. The label is text 71 followed by the stage number,
        // drawn with anchor 17, which is HCENTER | TOP.
        textBuffer.append(getText(71)).append(String.valueOf(currentStage));
        drawText(g, textBuffer.toString(), SIZEX >> 1, SIZEY >> 1, Graphics.TOP | Graphics.HCENTER);
        drawText(g);
    }

    /**
     * Draws frames 0 and 1 of finaleSprites at x positions prevArrowX and nextArrowX, both on row
     * arrowY.
     */
    public final void drawStageArrows(Graphics g, boolean hasPrevStage, boolean hasNextStage) {
        if (hasPrevStage) {

            drawSprite(g, finaleSprites, 0, prevArrowX, arrowY, 0);
        }
        if (hasNextStage) {

            drawSprite(g, finaleSprites, 1, nextArrowX, arrowY, 0);
        }
    }

    public final void drawBackground(Graphics g) {
        // A black band with pad 100, then panel part 3 every 4 pixels at y MAINY - 100, which
        // is 88 by default.
        drawBlackBand(g, 100);
        for (int x = 0; x < SIZEX; x += 4) {

            drawGradientBand(g, x, MAINY - 100, 3);
        }
    }

    public static final void drawBlackBand(Graphics g, int pad) {
        g.setColor(0);
        // The band starts at y 32 with height MAINY - 30 - pad; at the default size with pad
        // 100 that is 58 rows. A pad above MAINY - 30 makes the height zero or less.
        g.fillRect(0, 32, MAINX, MAINY - 30 - pad);
    }

    public final void drawCollectibles(Graphics g) {
        for (int i = collectibleCount - 1; i >= 0; i--) {
            // Only enemies inside inHitArea are drawn, offset by the same camera values that
            // drawUnit uses.
            if (inHitArea(collectibleX[i], collectibleY[i])) {

                drawSprite(g, bossSprites, collectibleSprite[i], collectibleX[i] - viewX, collectibleY[i] - viewY, 0);
            }
        }
    }

    public final void drawHud(Graphics g) {
        if (gameStarted) {

            // Once the game has started, the 20-pixel strip below the view is filled black with a
            // white line and then a grey line along its top.
            g.setColor(0);
            g.fillRect(0, MAINY, MAINX, 20);
            g.setColor(16777215);
            g.drawLine(0, MAINY, MAINX, MAINY);
            g.setColor(8421504);
            g.drawLine(0, MAINY + 1, MAINX, MAINY + 1);
            return;
        }
        // Before the start, cursor frame 8 is drawn at y SIZEY.
        drawSprite(g, playerEffectSprites, 8, 0, SIZEY, 0);
        // When text 37 contains character 250, a short diagonal stroke is drawn near x 15 to 17.
        // When it contains 252, two single pixels are drawn at x 15 and 17. getText(37) is called
        // for each test.
        if (getText(37).indexOf(250) != -1) {

            g.setColor(10526880);
            g.drawLine(15, SIZEY - 5, 17, SIZEY - 7);
        } else if (getText(37).indexOf(252) != -1) {

            g.setColor(10526880);
            g.drawLine(15, SIZEY - 7, 15, SIZEY - 7);
            g.drawLine(17, SIZEY - 7, 17, SIZEY - 7);
        }
        if (pendingAction == 0) {
            boolean found = false;
            int hudIcon = -1;
            // The first flag set in priority order 3, 1, 2, 4, 5 picks icon 4, 1, 3, 2 or 0; found
            // is true exactly when hudIcon is 0 or more.
            if (keyHints[3]) {

                found = true;
                hudIcon = 4;
            } else if (keyHints[1]) {

                found = true;
                hudIcon = 1;
            } else if (keyHints[2]) {

                found = true;
                hudIcon = 3;
            } else if (keyHints[4]) {

                found = true;
                hudIcon = 2;
            } else if (keyHints[5]) {

                found = true;
                hudIcon = 0;
            }
            if (found) {

                // The icon sits 27 pixels above the target, shifted by halfHitBoxWidth. isNearExit adds
                // a second copy 8 pixels higher.
                effectSprites[hudIcon].draw(g, hitBoxX + halfHitBoxWidth - viewX, hitBoxY - viewY - 27, 0);
                if (isNearExit) {

                    effectSprites[hudIcon].draw(g, hitBoxX + halfHitBoxWidth - viewX, (hitBoxY - viewY) - 27 - 8, 0);
                }
            }
        }
    }

    public final void drawHeader(Graphics g, boolean dark) {
        if (dark) {

            // The dark variant is plain black 32 rows high, covering the rows where the other
            // variant draws its lines.
            g.setColor(0);
            g.fillRect(0, 0, SIZEX, 32);
            return;
        }
        g.setColor(2105384);
        g.fillRect(0, 0, SIZEX, 30);
        g.setColor(8421504);
        g.drawLine(0, 30, SIZEX, 30);
        g.setColor(16777215);
        g.drawLine(0, 31, SIZEX, 31);
        // A negative headerTextId hides the title; otherwise the text is upper-cased and centred at
        // y 12.
        if (headerTextId >= 0) {

            setTextFont(16);
            drawText(g, getText(headerTextId).toUpperCase(), SIZEX >> 1, 12, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void drawSideBars(Graphics g) {
        // The colour is set to 0 before the row of panel part 1 at y 36. The 2-pixel bars then run
        // the full screen height at both edges of the view width. The 36 rows above the band are
        // filled with colour 0, so the texts drawn there each frame start from black.
        g.setColor(0);
        g.fillRect(0, 0, SIZEX, 36);
        for (int x = 0; x < SIZEX; x += 4) {

            drawGradientBand(g, x, 36, 1);
        }
        g.setColor(2850);
        g.fillRect(0, 0, 2, SIZEY);
        g.fillRect(MAINX - 2, 0, 2, SIZEY);
    }

    public final void drawTip(Graphics g) {
        setTextFont(16);
        // Anchor 20 is TOP | LEFT, so text 67 starts 10 pixels in and 10 pixels below MAINY4.
        drawText(g, getText(67), 10, MAINY4 + 10, Graphics.TOP | Graphics.LEFT);
        drawText(g);
    }

    public final void drawUnit(Graphics g) {
        short unitX = enemyX[0];
        short unitY = enemyY[0];
        int ofsX = unitX - viewX;
        int ofsY = unitY - viewY;
        // The unit is drawn with frame enemyIds[0], and its facing enemyFlip[0] is passed as the
        // last argument.
        drawSprite(g, playerAltSprites, enemyIds[0], ofsX, ofsY, enemyFlip[0]);
        // The overlay appears only when bossType is 2 and the animation is 63 to 65, the third hit
        // of the chain in updateThirdBoss.
        if ((bossType == 2) && (enemyState[0] >= 63) && (enemyState[0] <= 65)) {

            drawSprite(g, bossEffectSprites, bossEffectSlot, ofsX, ofsY, enemyFlip[0]);
        }
        // On stage 17, unless alertShown is set, a health bar is drawn from enemyHealth[0] and enemyMaxHealth[0]
        // at the unit's screen position.
        if ((gameState == 17) && !alertShown) {

            drawHealthBar(g, enemyHealth[0], enemyMaxHealth[0], ofsX, ofsY);
        }
    }

    /*
     * Draws and updates the play screen, with the updating done in updateObjects. Everything lives in
     * static parallel arrays indexed by slot, with a count field per array group giving how many slots
     * are live. updateObjects runs first in a frame: it moves every actor near the view, resolves
     * wall and floor probes, changes actor states through setObjectState, and refills the pending
     * marker queue and tremor. The paint methods then only read that state. Each one subtracts
     * viewX and viewY from world positions, and most skip objects outside the view through
     * inHitArea or hitsCamera.
     */

    /**
     * The sprite is drawn at blockX on the x axis and blockY on the y axis, both shifted by
     * the camera.
     */
    public final void paintBlocks(Graphics graphics) {
        if (blockVisible)
            drawSprite(graphics, playerAltSprites, companionId, blockX - viewX, blockY - viewY, blockFrame);
    }

    /**
     * Draws animation slot 6 at the player, only while playerAction is 56 (throwing a held enemy).
     */
    public final void paintPlayerOverlay(Graphics graphics) {
        if (playerAction == 56)
            drawSprite(graphics, portraitSprites, 6, playerX - viewX, playerY - viewY, facingFlags);
    }

    /**
     * Converts world coordinates to screen coordinates and lifts the point 45 px. It then draws a 3
     * px wide red bar 8 px tall with a 2 px block below it, so the mark sits well above the object.
     */
    public static final void drawMarker(Graphics graphics, int x, int y) {
        graphics.setColor(0xff0000);
        x -= viewX;
        y -= viewY;
        y -= 45;
        graphics.fillRect(x - 3, y - 10, 3, 2);
        graphics.fillRect(x - 3, y - 20, 3, 8);
    }

    /**
     * The aim icon at aimX, aimY shows only while grabInFlight, and facingNow picks transform 0 or 2 for it.
     */
    public final void paintPlayer(Graphics graphics) {
        int shownX = playerX - viewX;
        drawSprite(graphics, playerCurrentSprites, 5, shownX, playerY - viewY, facingFlags);
        if (grabInFlight) {
            if (facingNow)
                drawSprite(graphics, playerEffectSprites, 7, aimX - viewX, aimY - viewY, 0);
            else
                drawSprite(graphics, playerEffectSprites, 7, aimX - viewX, aimY - viewY, 2);
        }
    }

    public static final void paintGauge(Graphics graphics) {
        // Maps energy to the 98 px span from x 42 to 140, so 1024 fills the bar: 512 gives 512 * 98 >>
        // 10 = 49 px.
        int filledWidth = energy * 98 >> 10;
        int[] paletteA = altCostume ? altGaugeEmptyColors : gaugeEmptyColors;
        // The empty part goes from the fill edge to x 140, one line per row for the 10 rows of palette
        // A.
        for (int i = 0; i < 10; i++) {
            graphics.setColor(paletteA[i]);
            graphics.drawLine(42 + filledWidth, gaugeTop + i, 140, gaugeTop + i);
        }
        // the filled part blinks while the cooldown is active
        int blink = alertTimer >> 7 & 1;
        int[] paletteB;
        if (!alertActive || blink <= 0)
            paletteB = altCostume ? altGaugeFillColors : gaugeFillColors;
        else
            paletteB = gaugeBlinkColors;
        // The filled part is drawn over x 42 to 42 + filledWidth with palette B. At zero energy each
        // line is a single point.
        for (int i = 0; i < 10; i++) {
            graphics.setColor(paletteB[i]);
            graphics.drawLine(42, gaugeTop + i, 42 + filledWidth, gaugeTop + i);
        }
    }

    /**
     * Draws the line, then two offset copies in a second colour. The flag argument is replaced by a
     * slope test: a steep line (dy > dx) gets copies ending 1 px left and 2 px right, and a shallow
     * one gets copies ending 1 px up and 2 px down.
     */
    public static final void drawShadowLine(Graphics graphics, int x1, int y1, int x2, int y2, boolean flag) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        flag = dy > dx;
        int lineColor = 14211288;
        graphics.setColor(lineColor);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.setColor(12632256);
        if (flag) {
            graphics.drawLine(x1, y1, x2 - 1, y2);
            graphics.drawLine(x1, y1, x2 + 2, y2);
            return;
        }
        graphics.drawLine(x1, y1, x2, y2 - 1);
        graphics.drawLine(x1, y1, x2, y2 + 2);
    }

    public static final void paintEdgeMarkers(Graphics graphics) {
        // Walks the queue from the last entry down and shakes each marker by tremor. Kind 0 never
        // moves on x and kind 2 never moves on y. Direction bit 2 sends x +tremor and bit 1 sends y
        // -tremor, otherwise the sign is reversed.
        for (int i = pendingCount - 1; i >= 0; i--) {
            byte kind = pendingKind[i];
            byte dir = pendingDir[i];
            int x = pendingXs[i];
            int y = pendingYs[i];
            if (kind != 0) {
                if ((dir & 2) > 0) {
                    x += tremor;
                } else
                    x -= tremor;
            }
            if (kind != 2) {
                if ((dir & 1) > 0) {
                    y -= tremor;
                } else
                    y += tremor;
            }
            // uiMode is set only for this one draw and cleared again, so other sprite draws keep the
            // normal mode.
            Sprite.uiMode = true;
            effectSprites[kind].draw(graphics, x, y, dir);
            Sprite.uiMode = false;
        }
    }

    /**
     * Per-frame actor pass, run before painting. It clears the facing and range targets and the
     * marker queue. It also finds the nearest live, solid kind-9 actor by Manhattan distance, and at
     * the end queues a marker for it when alertShown is off.
     */
    public final void updateObjects() {
        targetEnemy = -1;
        secondaryEnemy = -1;
        pendingCount = 0;
        // Gives a triangle wave from 0 to 4 driven by elapsedTime: elapsedTime = 384 gives (3 & 7) - 4 = -1, so
        // tremor is 1.
        tremor = Math.abs((elapsedTime >> 7 & 7) - 4);
        int minDist = Integer.MAX_VALUE;
        int closest = -1;
        // Iterates from objectCountFront - 1 down to 0, so only the first objectCountFront actors are
        // processed.
        for (int i = objectCountFront - 1; i >= 0; i--) {
            if (objectTypes[i] == 9 && actorSolid[i] && objectState[i] != 5) {
                int dist = Math.abs(objectX[i] - playerX) + Math.abs(objectY[i] - playerY);
                if (minDist > dist) {
                    minDist = dist;
                    closest = i;
                }
            }
            if (inHitArea(objectX[i], objectY[i])) {
                if (altCostume && !alertShown && actorSolid[i] && objectState[i] != 5)
                    queueBoundary(objectX[i], objectY[i]);
                short hitLeft = actorHitX[i];
                int hitTop = actorHitY[i];
                boolean hitWall = !advanceAnimation(objectIds[i], frameDelta);
                // Actors flagged alive move by -animDeltaX, the rest by +animDeltaX. The step is cut so the actor
                // lands exactly on minX or maxX rather than past it.
                int stepX = objectActive[i] ? -animDeltaX : animDeltaX;
                int stepY = this.animDeltaY;
                if (objectX[i] + stepX > maxX)
                    stepX = maxX - objectX[i];
                if (objectX[i] + stepX < minX)
                    stepX = minX - objectX[i];
                // A blocked actor reacts by state. State 1 becomes 2. State 3 with no hits left
                // (objectHitsLeft below 0) becomes 0 on stage 14 and 4 elsewhere, and the loop
                // skips to the next actor. State 4 is counted as defeated and set to 5.
                if (hitWall) {
                    if (objectState[i] == 1) {
                        setObjectState(i, 2);
                    } else if (objectState[i] == 3 && objectHitsLeft[i] < 0) {
                        targetEnemy = -1;
                        secondaryEnemy = -1;
                        setObjectState(i, currentStage == 14 ? 0 : 4);
                        continue;
                    } else if (objectState[i] == 4) {
                        if (altCostume) {
                            spawnProjectile(objectX[i], objectY[i], 0, 0, (byte) 0);
                            takeDamage(-rewardHeal, false, true);
                        }
                        // Defeat bookkeeping. The bonus goes up and remainingEnemies goes down. For kind 9,
                        // rescueRemaining also drops, and the counter text is rebuilt as 6 - rescueRemaining out of 6:
                        // going from 6 to 5 reads 1 / 6.
                        bonusCount++;
                        setObjectState(i, 5);
                        remainingEnemies--;
                        if (objectTypes[i] == 9) {
                            rescueRemaining--;
                            showMessage(getText(160), 6 - rescueRemaining, 6);
                            clearTextBuffer();
                            textBuffer.append(getText(160)).append(6 - rescueRemaining).append(" / ").append(6);
                            objectiveText = textBuffer.toString();
                        }
                        // Clearing heldObject and throwActive ends any grab in progress when an actor is
                        // defeated.
                        heldObject = -1;
                        throwActive = false;
                        strikeStarted = false;
                        continue;
                    }
                }
                // State 5 is finished, so it is never moved or checked again.
                if (objectState[i] == 5)
                    continue;
                if (stepX != 0) {
                    // The horizontal probe starts 16 px outside the 30 px hit box on the side of travel. Any
                    // hit at or past the start cancels the step.
                    int probeX = stepX > 0 ? hitLeft + 30 + 16 : hitLeft - 16;
                    if (traceRay(probeX, hitTop, stepX, 0, 2, false, true, 30) >= 0)
                        stepX = 0;
                }
                if (stepY != 0) {
                    // Falling actors probe from the bottom of the box (hitTop + 30) and rising ones
                    // probe from the top. A state-2 actor that lands snaps to hitTileY, changes
                    // state and starts a 400-unit shake. Any other actor just stops.
                    int probeY = stepY > 0 ? hitTop + 30 : hitTop;
                    if (traceRay(hitLeft, probeY, 0, stepY, 4, true, true, 30) > 0) {
                        if (objectState[i] == 2) {
                            setObjectState(i, currentStage == 14 ? 3 : 4);
                            stepY = hitTileY - objectY[i];
                            startShake(0);
                        } else
                            stepY = 0;
                    }
                }
                objectX[i] += stepX;
                objectY[i] += stepY;
                // The hit box is always the 30 x 30 square centred on x and ending at y.
                actorHitX[i] = (short) (objectX[i] - 15);
                actorHitY[i] = (short) (objectY[i] - 30);
                // While grabbing, the grab rectangle follows the held actor. Holding one on the side the
                // player is facing sets strikeStarted.
                if (throwActive && i == heldObject) {
                    grabX = actorHitX[i];
                    grabY = actorHitY[i];
                    if (targetOnLeft && objectX[i] > playerX || !targetOnLeft && objectX[i] < playerX)
                        strikeStarted = true;
                }
                if (objectX[i] < minX)
                    objectX[i] = (short) minX;
                else if (objectX[i] > maxX)
                    objectX[i] = (short) maxX;
                if (objectY[i] < minY)
                    objectY[i] = (short) minY;
                // An actor in state 1 becomes the anchor, 15 px below the top of its hit box.
                if (objectState[i] == 1) {
                    anchorX = objectX[i];
                    anchorY = actorHitY[i] + 15;
                }
                // Once alertShown is set, the whole update stops here, so later actors are not moved this
                // frame.
                if (alertShown)
                    return;
                if (objectState[i] != 4 && objectState[i] != 3) {
                    // While throwActive, the grabbed enemy's grab rectangle takes out any other
                    // solid actor it hits, unless that enemy is in state 29 or 43.
                    if (throwActive && actorSolid[i] && heldObject != i && grabbedEnemy >= 0 && enemyState[grabbedEnemy] != 29
                            && enemyState[grabbedEnemy] != 43
                            && rectsOverlap(actorHitX[i], actorHitY[i], 30, 30, grabX, grabY, grabWidth, grabHeight)) {
                        setObjectState(i, currentStage == 14 ? 3 : 4);
                    } else if ((altCostume || currentStage == 14) && actorSolid[i]
                            || !altCostume && currentStage == 5 && objectTypes[i] == 9) {
                        // On ordinary stages, clicking the aim point onto a non-kind-9 actor starts a grab.
                        // This only happens when grabArmed allows it, and it records the actor as heldObject.
                        if (currentStage != 14 && objectTypes[i] != 9 && grabInFlight && !throwActive
                                && rectsOverlap(actorHitX[i], actorHitY[i], 30, 30, aimX, aimY, 1, 1)) {
                            if (grabArmed) {
                                grabInFlight = false;
                                heldObject = i;
                                anchorX = objectX[i];
                                grabX = actorHitX[i];
                                grabY = actorHitY[i];
                            }
                        } else {
                            int shootX = objectX[i];
                            int shootY = objectY[i];
                            // Records only one of the two target kinds per actor: facing takes priority over
                            // in-range. The last actor visited wins, which is the lowest index.
                            if (isFacingTarget(shootX, shootY))
                                targetEnemy = i;
                            else if (isInRangeX(shootX, shootY))
                                secondaryEnemy = i;
                            // With unlock 0 and playerAction 20, contact snaps the player onto the actor, sets
                            // frame 21 and nextAction 14, and removes the actor. playerAction 15 removes an actor on
                            // contact without moving the player.
                            if (unlockedFlags[0] && playerAction == 20) {
                                if (rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight << 1, actorHitX[i], actorHitY[i], 30,
                                    30)) {
                                    setPlayerAnimation(21);
                                    nextAction = 14;
                                    setPlayerX(objectX[i]);
                                    setPlayerY(objectY[i]);
                                    setObjectState(i, currentStage == 14 ? 3 : 4);
                                    updateHitBox();
                                    continue;
                                }
                            } else if (playerAction == 15 && rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight << 1, shootX, shootY, 1,
                                    1)) {
                                setObjectState(i, currentStage == 14 ? 3 : 4);
                                continue;
                            }
                            // An actor inside a 38 x 304 area around the target while isInteractive holds sets
                            // keyHints[2].
                            if (unlockedFlags[0] && isInteractive() && rectsOverlap(hitBoxX, hitBoxY, 38, 304,
                                shootX, shootY, 1, 1))
                                keyHints[2] = true;
                        }
                    }
                }
            }
        }
        if (!alertShown && closest >= 0) {
            queueBoundary(objectX[closest], objectY[closest]);
        }
    }

    /**
     * Stores the new state, then tells the actor's animation about it. Kinds 4, 7, 8 and 9 each pass
     * their own constant. Kinds with no case are only stored.
     */
    public final void setObjectState(int index, int state) {
        objectState[index] = (byte) state;
        switch (objectTypes[index]) {
            case 4:
                setSlotAnimation(objectIds[index], 6144, state);
                break;
            case 7:
                setSlotAnimation(objectIds[index], 6145, state);
                break;
            case 8:
                setSlotAnimation(objectIds[index], 6146, state);
                break;
            case 9:
                setSlotAnimation(objectIds[index], 6147, state);
                break;
        }
        // On stage 14, only a kind-7 actor entering state 3 reacts: it fires event 8, marks the boss
        // triggered and spawns a projectile at its hit-box centre. On other stages, state 4 fires
        // event 13, 8 or 14 by kind, and kind 4 also delays the camera by 2000.
        if (currentStage == 14) {
            if (objectTypes[index] == 7 && state == 3) {
                bossTriggered = true;
                playMusic(8);
                spawnProjectile(actorHitX[index] + 15, actorHitY[index] + 15, 0, 0, (byte) 3);
            }
        } else
            if (state == 4) {
                switch (objectTypes[index]) {
                    case 0:
                    case 3:
                    case 4:
                    case 8:
                        if (objectTypes[index] == 4)
                            startShake(2000);
                        playMusic(13);
                        return;
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                        playMusic(8);
                        break;
                    case 9:
                        playMusic(14);
                        return;
                }
            }
    }

    public final void paintObjects(Graphics graphics, int fromIndex, int toIndex) {
        // Markers bob 10 to 14 px above the 32 px offset, following tremor.
        byte pulseOffset = (byte) (tremor + 10);
        for (int i = fromIndex; i < toIndex; i++) {
            if (inHitArea(objectX[i], objectY[i])) {
                int shownX = objectX[i] - viewX;
                int shownY = objectY[i] - viewY;
                // Only kinds 4, 7, 8 and 9 have a sheet, so any other kind reaches drawSprite with null.
                Sprite[] spriteSet = null;
                switch (objectTypes[i]) {
                    case 4:
                        spriteSet = hazardSprites;
                        break;
                    case 7:
                        spriteSet = trapSprites;
                        break;
                    case 8:
                        spriteSet = bombSprites;
                        break;
                    case 9:
                        spriteSet = debrisSprites;
                        break;
                }
                drawSprite(graphics, spriteSet, objectIds[i], shownX, shownY, 0);
                Sprite.uiMode = true;
                shownY -= 32;
                // Finished or defeated actors and the alert state get no marker. uiMode stays on until the
                // loop ends.
                if (alertShown || objectState[i] == 5 || objectState[i] == 4)
                    continue;
                // marked keeps the general hard-mode marker from stacking on a stage-specific one. The
                // stage 13, 14 and 5 checks can still each draw one.
                boolean marked = false;
                if (currentStage == 13 && objectTypes[i] == 8) {
                    effectSprites[3].draw(graphics, shownX, shownY - pulseOffset, 1);
                    marked = true;
                }
                if (currentStage == 14 && actorSolid[i]) {
                    effectSprites[3].draw(graphics, shownX, shownY - pulseOffset, 1);
                    marked = true;
                }
                if (currentStage == 5 && (objectTypes[i] == 9 || altCostume && actorSolid[i])) {
                    effectSprites[3].draw(graphics, shownX, shownY - pulseOffset, 1);
                    marked = true;
                }
                if (!marked && altCostume && actorSolid[i])
                    effectSprites[3].draw(graphics, shownX, shownY - pulseOffset, 1);
            }
        }
        Sprite.uiMode = false;
    }

    /**
     * Draws in reverse slot order. Each sprite is culled against the camera using its offset bounds,
     * not its anchor.
     */
    public static final void paintDebris(Graphics graphics) {
        Sprite sprite = null;
        short worldX = 0;
        short worldY = 0;
        for (int i = debrisCount - 1; i >= 0; i--) {
            sprite = playerSprites[debrisKind[i]];
            worldX = debrisX[i];
            worldY = debrisY[i];
            if (hitsCamera(worldX + sprite.offsetX, worldY + sprite.offsetY, sprite.width, sprite.height))
                sprite.draw(graphics, worldX - viewX, worldY - viewY, 0);
        }
    }

    /**
     * Same culling as paintDebris, but for the decorationCount group with playerExtraSprites.
     */
    public final void paintDecorations(Graphics graphics) {
        Sprite sprite = null;
        short worldX = 0;
        short worldY = 0;
        for (int i = decorationCount - 1; i >= 0; i--) {
            sprite = playerExtraSprites[decorationTypes[i]];
            worldX = decorationX[i];
            worldY = decorationY[i];
            if (hitsCamera(worldX + sprite.offsetX, worldY + sprite.offsetY, sprite.width, sprite.height))
                sprite.draw(graphics, worldX - viewX, worldY - viewY, 0);
        }
    }

    /**
     * Draws slots fromIndex up to toIndex - 1, using goalX as x, goalY as y and goalIds
     * as the frame.
     */
    public final void paintGoals(Graphics graphics, int fromIndex, int toIndex) {
        short worldX = 0;
        short worldY = 0;
        for (int i = fromIndex; i < toIndex; i++) {
            worldX = goalX[i];
            worldY = goalY[i];
            if (inHitArea(worldX, worldY))
                drawSprite(graphics, propSprites, goalIds[i], worldX - viewX, worldY - viewY, 0);
        }
    }

    /**
     * The bar sits 49 px above y, 38 px wide inside a black outline. For example, 50 of 100 fills 19
     * px. A maxHealth of 0 throws ArithmeticException from the integer division.
     */
    public static final void drawHealthBar(Graphics graphics, int health, int maxHealth, int x, int y) {
        graphics.setColor(0);
        graphics.drawRect(x - 19 - 1, y -= 49, 39, 3);
        int middleWidth = health * 38 / maxHealth;
        graphics.setColor(0xff0000);
        graphics.fillRect(x - 19, y + 1, middleWidth, 2);
    }

    public final void drawWrappedText(Graphics graphics, int x, int y, int anchor) {
        setTextFont(16);
        
        String part = null;
        int length = objectiveText.length();
        int lenTxt = length * 5;
        System.out.println(new StringBuffer().append("Lengt: ").append(lenTxt)
                                                                                  .toString());
        if (lenTxt > SIZEX) {
            part = null;
            part = objectiveText.substring(0, 22);
            drawText(graphics, part, x, y, anchor);
            System.out.println(new StringBuffer().append("String: ").append(part)
                                                                                      .toString());
            part = objectiveText.substring(22, length);
            drawText(graphics, part, x, y + 10, anchor);
            System.out.println(new StringBuffer().append("String: ").append(part)
                                                                                      .toString());
        } else
            drawText(graphics, objectiveText, x, y, anchor);
    }

    /**
     * Converts elapsed units to seconds (millis * 66 >> 16, so 60000 gives 60), then takes minutes with *
     * 1093 >> 16, which is close to dividing by 60. For example, 125 seconds gives 2 minutes and 5
     * seconds, shown with a leading zero. The text is rebuilt only when the second changes.
     */
    public final void updateClock(int millis) {
        // fixed-point scaling to whole seconds, then to minutes
        int totalSeconds = millis * 66 >> 16;
        if (lastSecond != totalSeconds) {
            int minutes = totalSeconds * 1093 >> 16;
            int sec = totalSeconds - minutes * 60;
            lastSecond = totalSeconds;
            clearTextBuffer();
            if (sec < 10)
                clockText = textBuffer.append(minutes).append(getText(88)).append("0").append(sec).toString();
            else
                clockText = textBuffer.append(minutes).append(getText(88)).append(sec).toString();
        }
    }

    public final void paintEnemies(Graphics graphics) {
        short worldX = 0;
        short worldY = 0;
        int shownX = 0;
        int shownY = 0;
        byte spriteId = 0;
        byte actionId = 0;
        Sprite[] spriteSet = null;
        // spriteSet is declared outside the loop, so a enemyTypes other than 0, 1 or 2 reuses the
        // previous slot's sheet. If that happens on the first slot, the sheet is null.
        for (int i = enemyCount - 1; i >= 0; i--) {
            switch (enemyTypes[i]) {
                case 0:
                    spriteSet = commonEnemySprites;
                    break;
                case 1:
                    spriteSet = enemySprites;
                    break;
                case 2:
                    spriteSet = enemyAltSprites;
                    break;
            }
            worldX = enemyX[i];
            worldY = enemyY[i];
            shownX = worldX - viewX;
            shownY = worldY - viewY;
            spriteId = enemyState[i];
            actionId = enemyKinds[i];
            if (inHitArea(worldX, worldY)) {
                drawSprite(graphics, spriteSet, enemyIds[i], shownX, shownY, enemyFlip[i]);
                // Cells with an action kind from 2 to 6 get the raised marker from drawMarker.
                if (actionId >= 2 && actionId <= 6)
                    drawMarker(graphics, worldX, worldY);
                if (spriteId == 17 || spriteId == 31 || spriteId == 47) {
                    playerEffectSprites[245].draw(graphics, shownX, shownY, 0);
                }
                // Sprite 40 shows an extra icon at offsets[1], offsets[2] only while isBlockTouching
                // reports contact.
                if (spriteId == 40 && isBlockTouching(i)) {
                    playerEffectSprites[267].draw(graphics, shownX + offsets[1], shownY + offsets[2], 0);
                }
                // Health bars are shown only on stage 17 and hidden while the alert is up.
                if (gameState == 17 && !alertShown)
                    drawHealthBar(graphics, enemyHealth[i], enemyMaxHealth[i], shownX, shownY);
            }
        }
    }

    public final void paintItems(Graphics graphics) {
        Sprite[] spriteSet = null;
        short worldX = 0;
        short worldY = 0;
        // itemX and itemY are used as the position, itemSprite as the frame, and itemPursue
        // picks transform 0 or 2.
        for (int i = itemCount - 1; i >= 0; i--)
            if (inHitArea(itemX[i], itemY[i])) {
                switch (itemType[i]) {
                    case 0:
                        spriteSet = npcSprites;
                        break;
                    case 1:
                        spriteSet = npcExtraSprites;
                        break;
                }
                worldX = itemX[i];
                worldY = itemY[i];
                drawSprite(graphics, spriteSet, itemSprite[i], worldX - viewX, worldY - viewY,
                    itemPursue[i] ? 0 : 2);
            }
    }

    public final void paintSoftKeys(Graphics graphics) {
        // Removes the vertical translation so the hints stay 15 px above the screen bottom whatever
        // the scroll. It is restored afterwards.
        int originY = graphics.getTranslateY();
        graphics.translate(0, -originY);
        setTextFont(16);
        if (bottomHintId >= 0)
            drawText(graphics, getText(bottomHintId), 4, SIZEY - 15, Graphics.TOP | Graphics.LEFT);
        if (commandPrimary >= 0)
            drawText(graphics, getText(commandPrimary), rightLabelX, SIZEY - 15, Graphics.TOP | Graphics.RIGHT);
        graphics.translate(0, originY);
    }

    /**
     * Paints black 36 px bands at the top and bottom with a coloured edge line on each. Stage 17
     * ends the lower band at MAINY, otherwise at SIZEY. The translation is reset and not
     * restored, so drawing after this call uses screen coordinates.
     */
    public static final void paintHud(Graphics graphics) {
        boolean scrollLevel = gameState == 17;
        int originX = graphics.getTranslateX();
        int originY = graphics.getTranslateY();
        graphics.translate(-originX, -originY);
        graphics.setColor(0);
        graphics.fillRect(0, 0, MAINX, 36);
        graphics.fillRect(0, (scrollLevel ? MAINY : SIZEY) - 36, MAINX, 36);
        graphics.setColor(5465716);
        graphics.drawLine(0, 36, MAINX, 36);
        graphics.drawLine(0, (scrollLevel ? MAINY : SIZEY) - 36, MAINX, (scrollLevel ? MAINY : SIZEY)
            - 36);
    }

    /*
     * Runs the game's per-frame logic and drawing on a canvas, keeping almost all state in static
     * fields that every method reads and writes directly. Each tick, updateFrame advances the clock
     * and reads input. It then serves one-shot requests: a delayed restart, a pendingCommand command,
     * death, and a two-frame exit handshake. After that it dispatches on gameState, which covers
     * loading, menus, stage select, text screens, results and play (state 17). paintScene draws the
     * play view in a fixed back-to-front layer order. prepareGradient fills a lazily created
     * 4-pixel-wide strip image, which drawGradientBand then copies from, so it must run first.
     */

    /**
     * Picks a clip for the current banner or camera mode, applies the shake offset, draws sky or
     * flash, and then the world layers in a fixed order. It finishes with the cinematic overlay
     * and the bottom overlay, and leaves the Graphics with zero translation.
     */
    public final void paintScene(Graphics g) {
        // With a banner and a pending action, the clip starts below dialogPanelHeight and leaves 36 rows
        // at the bottom: with dialogPanelHeight 30 it is y 31, height 188-30-36-1=121.
        if (alertShown) {
            if (pendingAction != 0) {
                g.setClip(0, dialogPanelHeight + 1, MAINX, MAINY - dialogPanelHeight - 20 - 16 - 1);
            } else {
                // A banner alone clips to rows 37 up to 188-72-1=115 rows tall.
                g.setClip(0, 18 + 19, MAINX, MAINY - 72 - 1);
            }
        } else if (pendingAction != 0 && !cameraLocked) {
            // A pending action outside a cinematic keeps everything below dialogPanelHeight.
            g.setClip(0, dialogPanelHeight + 1, MAINX, MAINY - dialogPanelHeight - 1);
        } else {
            g.setClip(0, 0, MAINX, MAINY);
        }

        // The vertical shake applies only while the countdown in shakeTimer is still running;
        // shakeOffset itself is updated in the play state.
        int yTrans = 0;
        if (shakeTimer > 0) {
            yTrans = shakeOffset;
        }
        g.translate(0, yTrans);
        // During a banner any positive count flashes steadily; otherwise bit 7 makes it blink: 300
        // has bit 7 clear and flashes, while 200 (128+72) has it set and does not.
        if (alertShown) {
            flashing = bossDeathTimer > 0;
        } else {
            flashing = bossDeathTimer > 0 && (bossDeathTimer >> 7 & 1) == 0;
        }
        if (flashing) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, MAINX, MAINY);
        } else {
            // In a cinematic the sky is kept from the earlier frame unless a full redraw is
            // forced.
            if (!cameraLocked || isFullDraw) {
                paintTileMap(g);
            }
        }
        // redrawNeeded is cleared at the end of this block, so a cinematic scene is drawn once and
        // then left under the letterbox.
        if (!cameraLocked || redrawNeeded) {
            if (hasBackgroundLayer) {
                paintDecorations(g);
            }
            // paintObjects is called here with bounds 0 and objectCountFront, and again after the
            // actors with objectCountFront and objectCount, so the first range lies behind
            // them and the second in front.
            paintGoals(g, 0, goalCount);
            paintObjects(g, 0, objectCountFront);
            if (!alertShown) {
                // The door sprite is drawn 16 pixels right and 48 down from the door's corner, in
                // view coordinates, and only once the exit is both allowed and ready.
                int dx = doorX + 16 - viewX;
                int dy = doorY + 32 + 16 - viewY;
                if (doorOpen && hasDoor) {
                    hudSprites[0].draw(g, dx, dy, 0);
                }
            }
            // playerAction 57 moves the enemies behind the player and items; in every other state
            // they are drawn after them.
            if (playerAction == 57) {
                paintEnemies(g);
            }
            // Stage 6 draws the player under the items and adds its collectible layer; all other
            // stages draw items first.
            if (currentStage == 6) {
                paintPlayer(g);
                paintItems(g);
            } else {
                paintItems(g);
                paintPlayer(g);
            }
            if (currentStage == 6) {
                drawCollectibles(g);
            }
            if (playerAction != 57) {
                paintEnemies(g);
            }
            if (currentStage == 10) {
                paintBlocks(g);
            }
            // In stage 3 the unit is held back when enemyKinds[0] is 7, 2 or 6, and is drawn later
            // above the projectiles.
            if (bossFight) {
                byte unitState = enemyKinds[0];
                if (currentStage != 3) {
                    drawUnit(g);
                } else if (!((unitState == 7) || (unitState == 2) || (unitState == 6))) {
                    drawUnit(g);
                }
            }

            // Stage 12 draws projectiles here, below the boss; every other stage draws them after
            // paintEdgeMarkers.
            if (currentStage == 12 && bossFight) {
                drawProjectiles(g);
            }
            paintPlayerOverlay(g);
            paintDebris(g);
            paintObjects(g, objectCountFront, objectCount);

            // The goal line runs from the player's offset point to the anchor that the play or
            // tutorial state chose, both shifted by the camera.
            if (followAnchor && isAimFrame()) {
                checkpointX = playerX + offsets[1];
                checkpointY = playerY + offsets[2];
                drawShadowLine(g, checkpointX - viewX, checkpointY - viewY, anchorX - viewX, anchorY - viewY, true);
            }

            if (pendingAction == 0) {
                paintEdgeMarkers(g);
            }

            if (currentStage != 12) {
                drawProjectiles(g);
            }

            if (currentStage == 3) {
                byte unitState = enemyKinds[0];
                if ((unitState == 7) || (unitState == 2) || (unitState == 6)) {
                    drawUnit(g);
                }
                paintBlocks(g);
            }

            redrawNeeded = false;
        }

        // The letterbox and centred text are drawn in screen coordinates, so the translation is
        // cleared first and the shake does not move them.
        if (cameraLocked) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            drawLetterbox(g);
            drawWrappedText(g, MAINX2, MAINY4, Graphics.TOP | Graphics.HCENTER);
        }

        paintOverlayBottom(g);
        // Clearing the translation here means the next paint starts from the origin whatever this
        // one applied.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Fills the screen, then stacks gauge parts 1 to 4 down the view at x 88 with equal gaps; part
     * 0 is drawn at the first gap, under part 1.
     */
    public static final void paintSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SIZEX, SIZEY);
        int totalHeight = 0;
        for (int part = 1; part <= 4; part++) {
            totalHeight += gaugeSprites[part].height;
        }
        // spread the four parts evenly over the view height
        int gap;
        // Example: parts totalling 100 rows give gap (188-100)>>2=22, so part 1 starts at row 22
        // and each later part starts 22 rows below the end of the one before.
        int top = gap = (MAINY - totalHeight) >> 2;
        gaugeSprites[0].draw(graphics, SIZEX >> 1, top, 0);
        for (int part = 1; part <= 4; part++) {
            gaugeSprites[part].draw(graphics, SIZEX >> 1, top, 0);
            top += gaugeSprites[part].height + gap;
        }
    }

    /**
     * Most cases return directly; only states 1 and 2 break out of the switch and reach
     * updateSplash.
     */
    public final void updateFrame() {
        BaseCanvas.lastState = gameState;
        frameDelta = frameTime;
        elapsedTime += frameDelta;
        updateKeys();
        clearKeyHints();
        // settingsSaveDelay rises once per frame and the restart fires on the frame it has passed 3.
        // pendingCommand 2 is then served a few lines below in that same frame, and the counter is
        // left at 1.
        if (settingsSavePending) {
            if (settingsSaveDelay > 3) {
                pendingCommand = 2;
                settingsSavePending = false;
                settingsSaveDelay = 0;
            }
            settingsSaveDelay++;
        }
        // Commands: 1 saves progress, 2 saves settings, 3 resets progress to a new game, saves
        // it and opens state 99, and 4 reloads itemCursor and ends the frame early.
        if (pendingCommand > 0) {
            if (pendingCommand == 1) {
                saveProgress();
                invalidate();
            } else if (pendingCommand == 2) {
                saveSettings();
                invalidate();
            } else if (pendingCommand == 3) {
                resetProgress();
                altCostume = false;
                saveProgress();
                headerTextId = 4;
                movesUnlocked = false;
                bottomHintId = 9;
                commandPrimary = 120;
                gameState = 99;
                invalidate();
            } else if (pendingCommand == 4) {
                resetForState(itemCursor);
                pendingCommand = -1;
                return;
            }
            pendingCommand = -1;
        }
        // A failed save goes straight to state 24 with a full-screen text box whose first line is
        // text saveErrorTextId; that state waits for soft-left to leave the game.
        if (saveFailed) {
            saveFailed = false;
            gameState = 24;
            gameStarted = true;
            dialogLines[0] = getText(saveErrorTextId);
            if (soundManager != null) {
                soundManager.play(-1);
            }
            centerContent = false;
            layoutText(menuPanelIds, menuPanelBytes, 0, 0, SIZEX, SIZEY, true, true, 16776960);
            commandPrimary = 6;
            bottomHintId = -1;
            invalidate();
        }
        // The count may go below zero; paintScene only tests whether it is positive.
        if (bossDeathTimer > 0) {
            bossDeathTimer -= frameDelta;
        }
        // First frame: isRedrawPending arms exitRequested, repaints and still runs the state
        // switch. Next frame: both are cleared and the frame returns before any state update, with
        // resumeTimer lowered on each of the two frames.
        if (exitRequested || isRedrawPending) {
            resumeTimer -= frameDelta;
            if (isRedrawPending) {
                exitRequested = true;
                isRedrawPending = false;
                invalidate();
            } else if (exitRequested) {
                exitRequested = false;
                isRedrawPending = false;
                invalidate();
                return;
            }
        }
        switch (gameState) {
            case -5:
                updateMovement();
                bottomHintId = -8;
                commandPrimary = 120;
                return;
            // Start-up loads the gauge sprites, sets a 2000-unit splash timer, targets state 2
            // after loading, and reads the saved settings (record 2) and progress (record 1), or
            // their defaults when there are none.
            case 0:
                gaugeSprites = loadSprites(1036);
                splashTimer = 2000;
                gameState++;
                targetState = 2;
                loadProgress = 0;
                invalidate();
                if (hasEntry(2)) {
                    loadSettings();
                } else {
                    resetOptions();
                }
                if (hasEntry(1)) {
                    loadSavedProgress();
                    return;
                }
                resetProgress();
                return;
            // Routes through the loading state 20 with itemCursor 1, then falls out to
            // updateSplash.
            case 1:
                itemCursor = 1;
                gameState = 20;
                break;
            case 2:
                break;
            case 5:
                updateMovement();
                handleActionKey();
                return;
            case 6:
                updateMovement();
                handleActionKey();
                return;
            case 7:
                updateMovement();
                return;
            // Scrollable text: up and down scroll it, and soft-right closes it, resuming play if
            // continueAvailable is set and otherwise opening menu 89.
            case 8:
                scrolling = false;
                if (keyUpHeld) {
                    scrollText(true, 0);
                } else if (keyDownHeld) {
                    scrollText(false, 0);
                }
                updateScroll();
                if (keySelectPressed) {
                    clearStrings();
                    if (continueAvailable) {
                        continueGame(false);
                        return;
                    }
                    headerTextId = 3;
                    gameState = 89;
                    invalidate();
                    clearKeysPending = true;
                    return;
                }
                return;
            // Same as state 8, except that closing returns to the main menu, state 7.
            case 9:
                scrolling = false;
                if (keyUpHeld) {
                    scrollText(true, 0);
                } else if (keyDownHeld) {
                    scrollText(false, 0);
                }
                updateScroll();
                if (keySelectPressed) {
                    clearStrings();
                    if (continueAvailable) {
                        continueGame(false);
                        return;
                    }
                    gameState = 7;
                    showMainMenu(true);
                    invalidate();
                    clearKeysPending = true;
                    return;
                }
                return;
            // Stage select: only one of move, start or back is taken per frame, with left/right
            // checked first. Fire or soft-left goes to difficulty choice 12 in fightMode;
            // otherwise it starts the stage in hard mode for every stage except 1, 2, 3 and 14.
            case 10:
                {
                    animateMenu();
                    int changed = 0;
                    if (keyLeftPressed && currentStage > 1) {
                        currentStage--;
                        changed = 1;
                    } else if (keyRightPressed && currentStage < highestUnlocked) {
                        currentStage++;
                        changed = 1;
                    } else if (!keyFirePressed && !keySoftPressed) {
                        if (keySelectPressed) {
                            showDifficultyMenu();
                            clearKeysPending = true;
                        }
                    } else if (fightMode) {
                        gameState = 12;
                        headerTextId = 77;
                        invalidate();
                    } else {
                        altCostume = currentStage != 1 && currentStage != 2 && currentStage != 3 && currentStage != 14;
                        resetLevel(true);
                    }
                    if (changed != 0) {
                        // The info box is rebuilt only after a move; its title is text
                        // 252+stage-1, so stage 3 uses text 254.
                        commandPrimary = stageRecords[currentStage - 1] > 0 ? 47 : 86;
                        dialogLines[0] = getText(252 + (currentStage - 1));
                        if (stageRecords[currentStage - 1] > 0) {
                            clearTextBuffer();
                            textBuffer.append(getText(32)).append(String.valueOf(stageRecords[currentStage - 1]));
                            dialogLines[1] = textBuffer.toString();
                        } else {
                            dialogLines[1] = getText(173);
                        }
                        centerContent = false;
                        layoutText(stageInfoTextIds, stageInfoTextData, marginX, (SIZEY >> 1) + 10, 114, 62, false, false, 0);
                        invalidate();
                        return;
                    }
                    return;
                }
            // Slot and tutorial screen: in a new game, left and right move selectedSlot within 0
            // to 3 but only onto slots whose unlockedFlags entry is set, and refresh texts
            // 165+slot and 169+slot.
            case 11:
                {
                    if (!runStep()) {
                        seekMarkerIndex(selectedSlot);
                    }
                    animateMenu();
                    selectNearestTarget();
                    reviveDemoEnemy(0);
                    reviveDemoEnemy(1);
                    if (isNewGame) {
                        if (keyLeftPressed && selectedSlot > 0 && unlockedFlags[selectedSlot - 1]) {
                            selectedSlot--;
                            seekMarkerIndex(selectedSlot);
                            runStep();
                            dialogLines[1] = getText(165 + selectedSlot);
                            dialogLines[2] = getText(169 + selectedSlot);
                            loadTextScreen(labelValues, labelKeys);
                        }
                        if (keyRightPressed && selectedSlot < 3 && unlockedFlags[selectedSlot + 1]) {
                            selectedSlot++;
                            seekMarkerIndex(selectedSlot);
                            runStep();
                            dialogLines[1] = getText(165 + selectedSlot);
                            dialogLines[2] = getText(169 + selectedSlot);
                            loadTextScreen(labelValues, labelKeys);
                        }
                    }
                    // Soft-right completes the stage when newMoveShown is pending, and otherwise
                    // opens menu 89.
                    if (keySelectPressed) {
                        alertShown = false;
                        if (newMoveShown) {
                            newMoveShown = false;
                            advanceLevel();
                        } else {
                            headerTextId = 3;
                            gameState = 89;
                            invalidate();
                            clearKeysPending = true;
                        }
                    }
                    // Only animStates 15, 55 and 24 draw the goal line; 15 anchors it at (MAINX2,
                    // 80) and the other two at the first enemy, 19 rows below enemyTop[0].
                    if (playerAction != 15 && playerAction != 55 && playerAction != 24) {
                        return;
                    }
                    followAnchor = isAimFrame();
                    if (followAnchor) {
                        checkpointX = playerX + offsets[1];
                        checkpointY = playerY + offsets[2];
                        if (playerAction == 15) {
                            anchorX = MAINX2;
                            anchorY = 80;
                            return;
                        }
                        if (playerAction != 55 && playerAction != 24) {
                            return;
                        }
                        anchorX = enemyX[0];
                        anchorY = enemyTop[0] + 19;
                        return;
                    }
                    return;
                }
            // Difficulty choice: left and right only set altCostume, fire starts the stage with
            // resetLevel(false), and soft-right returns to stage select.
            case 12:
                if (keyLeftPressed) {
                    altCostume = false;
                    return;
                }
                if (keyRightPressed) {
                    altCostume = true;
                    return;
                }
                if (!keyFirePressed && !keySoftPressed) {
                    if (keySelectPressed) {
                        gameState = 10;
                        showStageInfo();
                        return;
                    }
                    return;
                }
                resetLevel(false);
                return;
            // Confirmation screen keyed by the itemCursor and targetState pair. Cancel returns to
            // 99 or the main menu for the listed pairs and otherwise to itemCursor. Confirm runs
            // the action chosen for the pair.
            case 13:
                if (!keyFirePressed && !keySoftPressed) {
                    if (keySelectPressed) {
                        if (itemCursor == 99 && targetState == 99) {
                            gameState = 99;
                            invalidate();
                            bottomHintId = 9;
                            clearKeysPending = true;
                            return;
                        }
                        if (itemCursor == 7 && targetState == 21) {
                            gameState = 7;
                            showMainMenu(true);
                            invalidate();
                            clearKeysPending = true;
                            return;
                        }
                        if (itemCursor == 7 && targetState == 785) {
                            gameState = 7;
                            showMainMenu(true);
                            invalidate();
                            clearKeysPending = true;
                            return;
                        }
                        headerTextId = 4;
                        handleCommand(itemCursor);
                        clearKeysPending = true;
                        return;
                    }
                    return;
                }
                // The block below runs unless itemCursor is 6 or 19 and targetState is 7; that
                // pair instead takes the transition to the main menu at the end.
                if (itemCursor != 6 && itemCursor != 19 || targetState != 7) {
                    if (itemCursor == 99 && targetState == 99) {
                        // Command 3 is served at the start of the next updateFrame.
                        pendingCommand = 3;
                        return;
                    }
                    if (itemCursor == 6 && targetState == 512) {
                        lastPlayedStage = currentStage;
                        changeScreen(6, 17, false);
                        invalidate();
                        return;
                    }
                    if (itemCursor == 7 && targetState == 785) {
                        gameState = 785;
                        return;
                    }
                    handleCommand(targetState);
                    return;
                }
                changeScreen(itemCursor, 7, false);
                setCursorIndex(0);
                commandPrimary = 120;
                bottomHintId = 6;
                return;
            // Cutscene state: phase 0 plays dialog and closes it when runStep returns false;
            // phase 2 waits for any fade and then starts the transition into play state 17.
            case 16:
                if (keySoftPressed) {
                    prepareRestart();
                }
                if (dialogActive) {
                    updateDialogPanel();
                } else {
                    switch (menuPhase) {
                        case 0:
                            if (!runStep()) {
                                prepareRestart();
                            }
                            if (isFading) {
                                showRandomHint();
                                isFading = false;
                            }
                            break;
                        case 2:
                            if (isFading) {
                                showRandomHint();
                                isFading = false;
                                break;
                            }
                            pendingAction = 0;
                            dialogActive = false;
                            lastPlayedStage = currentStage;
                            changeScreen(16, 17, true);
                            break;
                        default:
                            break;
                    }
                }
                invalidate();
                return;
            // Play state. The left soft key pauses into state 6, on the first row and its node 17.
            // The blink, title lock, cutscene, banner and cinematic checks each end the frame
            // early before any gameplay update runs.
            case 17:
                if (!cameraLocked && keySelectPressed) {
                    saveTextState();
                    settingsSelection = 0;
                    gameStarted = true;
                    updateObjects();
                    invalidate();
                    bottomHintId = 9;
                    commandPrimary = 120;
                    gameState = 6;
                    setCursorIndex(17);
                    highlightTargetWidth = 168;
                    return;
                }
                // While blinking, gameplay waits for the flash to end and then runs only one frame
                // in four: bossDeathPhase counts 1, 2, 3 with early returns, and resets on 4.
                if (blinkActive) {
                    if (bossDeathTimer > 0) {
                        invalidate();
                        return;
                    }
                    bossDeathPhase++;
                    if (bossDeathPhase < 4) {
                        return;
                    }
                    bossDeathPhase = 0;
                }
                if (alertActive) {
                    alertTimer -= frameDelta;
                    if (alertTimer < 0) {
                        alertTimer = 0;
                        alertActive = false;
                    }
                }
                // Example: with shakeTimer 200, bit 7 is set and shakeOffset is -2; once it
                // falls to 100 the bit is clear and the offset is 2.
                if (shakeTimer > 0) {
                    shakeTimer -= frameDelta;
                    shakeOffset = (shakeTimer >> 7 & 1) == 0 ? 2 : -2;
                }
                if (isTitleActive) {
                    lockTimer -= frameDelta;
                    if (lockTimer < 0) {
                        isTitleActive = false;
                        isTitleShown = false;
                        return;
                    }
                    return;
                }
                if (dialogActive) {
                    updateDialogPanel();
                    return;
                }
                // bannerPending completes the stage on the frame the banner dialog closes.
                if (alertShown) {
                    alertShown = runStep();
                    if (bannerPending && !alertShown) {
                        advanceLevel();
                        return;
                    }
                }
                if (cameraLocked) {
                    updateTransition();
                    return;
                }
                // Gameplay updates run in this fixed order; items update only when no unit is
                // active, and stages 6 and 9 add their own logic.
                levelTime += frameDelta;
                updateObjects();
                if (grabInFlight) {
                    updatePlayerHorizontal();
                }
                updatePlayer();
                if (bossFight) {
                    updateBoss();
                }
                selectNearestTarget();
                updateItems();
                updateProjectiles();
                if (!bossFight) {
                    collideEntities();
                }
                if (currentStage == 6) {
                    updateSpawns();
                }
                if (currentStage == 9) {
                    updateSpawnTimer();
                }
                if (!dialogActive) {
                    // pick what the camera follows this frame
                    if (alerted) {
                        cameraEasing = false;
                        centerCameraOn(playerX, playerY);
                    } else if (strikeStarted) {
                        cameraEasing = false;
                        centerCameraOn(grabX, grabY);
                    } else if (followEnemy >= 0) {
                        setCamera(enemyX[followEnemy] - MAINX2, enemyY[followEnemy] - MAINY2);
                    } else if (followItem >= 0) {
                        setCamera(itemX[followItem] - MAINX2, itemY[followItem] - MAINY2);
                    } else if (followCollectible >= 0) {
                        setCamera(collectibleX[followCollectible] - MAINX2, collectibleY[followCollectible] - MAINY2);
                    } else if (followObject >= 0) {
                        setCamera(objectX[followObject] - MAINX2, objectY[followObject] - MAINY2);
                    } else if (!freeCamera) {
                        // Default follow leads the player by 32 pixels in the facing direction;
                        // during an attack it follows the target, except in animStates 0 and 2
                        // when not dashing.
                        cameraEasing = true;
                        if (climbing) {
                            if (playerAction != 2 && playerAction != 0 || climbOnCeiling) {
                                centerCameraOn(hitBoxX + halfHitBoxWidth, hitBoxY + halfHitBoxHeight);
                            } else {
                                centerCameraOn(playerX + (facingRight ? 32 : -32), playerY);
                            }
                        } else {
                            centerCameraOn(playerX + (facingRight ? 32 : -32), playerY);
                        }
                    }
                    clampCamera();
                }
                // Exit rules per stage: stage 1 is always open, stages 2, 4, 7, 8 and 11 open when
                // enemyCount reaches 0, and stages 5 and 6 end when rescueRemaining or
                // collectRemaining runs out.
                if (!alertShown) {
                    if (currentStage == 1) {
                        doorOpen = true;
                    } else if (currentStage == 2 || currentStage == 4 || currentStage == 7 || currentStage == 11) {
                        doorOpen = enemyCount <= 0;
                    }
                    if (currentStage == 8) {
                        doorOpen = enemyCount <= 0;
                    }
                    if (currentStage == 5 && rescueRemaining <= 0) {
                        levelComplete = true;
                        advanceLevel();
                    }
                    // On stage 6's end every item whose itemState is not 3 is removed before the
                    // stage completes.
                    if (currentStage == 6 && collectRemaining <= 0) {
                        levelComplete = true;
                        collectMode = false;
                        collectibleCount = 0;
                        for (int index = itemCount - 1; index >= 0; index--) {
                            if (itemState[index] != 3) {
                                removeItem(index);
                            }
                        }
                        advanceLevel();
                        return;
                    }
                    // The exit test checks a 1x1 point at the player's position raised by
                    // halfHitBoxHeight against the 32x48 door rectangle.
                    if (doorOpen && hasDoor && !alertShown) {
                        queueBoundary(doorX + 16, doorY + 24);
                        if (rectsOverlap(playerX, playerY - halfHitBoxHeight, 1, 1, doorX, doorY, 32, 48)) {
                            levelComplete = true;
                            advanceLevel();
                        }
                    }
                }
                // Collectibles spawn only in stage 1 or hard-mode stage 4, and only while none of
                // keyHints[1] to keyHints[5] is set; keyHints[0] is ignored.
                if (!alertShown && (currentStage == 1 || currentStage == 4 && altCostume) && !keyHints[1] && !keyHints[2] && !keyHints[3] && !keyHints[4] && !keyHints[5]) {
                    findActiveZone();
                }
                frameReady = true;
                return;
            // Results screen: soft-right returns to the main menu; fire from stage 14 first turns
            // on fightMode and shows text 158 as help (state 23), and otherwise goes to stage
            // select.
            case 18:
                if (!keyFirePressed && !keySoftPressed) {
                    if (keySelectPressed) {
                        changeScreen(18, 7, false);
                        setCursorIndex(0);
                        commandPrimary = 120;
                        bottomHintId = 6;
                    }
                } else if (lastPlayedStage == 14 && !fightMode) {
                    fightMode = true;
                    gameState = 23;
                    commandPrimary = 63;
                    bottomHintId = -1;
                    headerTextId = -1;
                    dialogLines[0] = getText(158).toUpperCase();
                    loadTextScreen(dialogTextIds, dialogTextBytes);
                    invalidate();
                } else {
                    changeScreen(18, 10, false);
                    setCursorIndex(0);
                }
                invalidate();
                return;
            case 19:
                updateMovement();
                return;
            // Loading: runLoadStage is called for the target state until loadProgress reaches 16.
            // The three sprite sets are then loaded only if still null, so they survive later
            // loads, and a finished level waits for fire before completing.
            case 20:
                if (loadProgress < 16) {
                    runLoadStage(targetState);
                    return;
                }
                if (effectSprites == null) {
                    effectSprites = loadSprites(1029);
                }
                if (fontSprites == null) {
                    fontSprites = loadSprites(1033);
                }
                if (portraitSprites == null) {
                    portraitSprites = loadSprites(1035);
                }
                loadProgress++;
                if (isFinishedLevel) {
                    if (keyFirePressed) {
                        enterTargetState();
                        return;
                    }
                    return;
                }
                enterTargetState();
                return;
            case 21:
                leaveGame(3);
                return;
            case 22:
                updateMovement();
                return;
            // Help screen: fire or soft-left leaves for the main menu.
            case 23:
                if (!keyFirePressed && !keySoftPressed) {
                    return;
                }
                changeScreen(23, 7, false);
                setCursorIndex(0);
                commandPrimary = 120;
                bottomHintId = 6;
                return;
            case 24:
                if (keySoftPressed) {
                    leaveGame(3);
                }
                return;
            case 89:
                updateMovement();
                bottomHintId = 9;
                commandPrimary = 120;
                return;
            case 99:
                updateMovement();
                bottomHintId = 9;
                commandPrimary = 120;
                return;
            // moreGamesTimer is lowered once per frame; when it is already 0 the state returns to the main
            // menu and moreGamesSplash is released.
            case 420:
                if (moreGamesTimer > 0) {
                    moreGamesTimer--;
                } else {
                    gameState = 7;
                    moreGamesSplash = null;
                }
                highlightTargetWidth = 105;
                return;
            case 444:
                updateMovement();
                bottomHintId = 9;
                commandPrimary = 120;
                return;
            case 555:
                updateMovement();
                bottomHintId = 9;
                commandPrimary = 120;
                return;
            default:
                return;
        }
        // Reached only from states 1 and 2, the only cases that break out of the switch.
        updateSplash();
    }

    /**
     * Mode 0 fills every band: rows 0 to 99, the 5-row bar at FOOTER_Y_UPPER and the 18-row band at
     * FOOTER_Y_TEXT. It then falls through to mode 1. Other modes only ensure the image exists.
     */
    public final void prepareGradient(int mode) {
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(4, FOOTER_Y);
        }
        switch (mode) {
            case 0:
                fillGradient(offscreenImage, 0, 0, 4, 100, 0, 4612746);
                fillGradient(offscreenImage, 0, FOOTER_Y_UPPER, 4, 5, 13487821, 6184541);
                fillGradient(offscreenImage, 0, FOOTER_Y_TEXT, 4, 18, 0, 4612746);
                // falls through: the middle band is rebuilt as well
            case 1:
                // The middle band is two mirrored 68-row halves from row 100, whose colours depend
                // on altCostume, so mode 1 alone refreshes everything that changes with altCostume.
                fillGradient(offscreenImage, 0, 100, 4, SIZEHY - 36, altCostume ? 2850 : 2228224, altCostume ? 5131882 : 12058624);
                fillGradient(offscreenImage, 0, 100 + SIZEHY - 36, 4, SIZEHY - 36, altCostume ? 5131882 : 12058624, altCostume ? 2850 : 2228224);
                break;
            default:
                break;
        }
    }

    /**
     * Band 1 copies the 136-row middle band from row 100 ((104-36)<<1, since minus binds tighter
     * than shift), band 2 the 5-row bar, band 3 the top 100 rows and band 4 the bottom 18. Any
     * other value copies a height of 0.
     */
    public final void drawGradientBand(Graphics graphics, int x, int y, int band) {
        int sourceY = 0;
        int height = 0;
        if (band == 4) {
            sourceY = FOOTER_Y_TEXT;
            height = 18;
        } else if (band == 1) {
            sourceY = 100;
            height = SIZEHY - 36 << 1;
        } else if (band == 2) {
            sourceY = FOOTER_Y_UPPER;
            height = 5;
        } else if (band == 3) {
            height = 100;
        }
        drawImageRegion(offscreenImage, 0, sourceY, 4, height, graphics, x, y);
    }

    /*
     * Draws every screen of the game from one shared static state machine, and also answers tile-map
     * collision queries and lays out scrolling text. drawScreen switches on stage. It repaints
     * backgrounds, bars and hints only when isFullDraw is set, then draws the parts that change each
     * frame, such as menus, arrows and loading bars. traceRay and mapIndexAt read mapTiles as a grid
     * mapWidth cells wide with 16-pixel cells, and pass each cell's pixel origin back through the
     * shared statics hitTileX and hitTileY. layoutText splits text entries into lineLabels and
     * lineCodes and sets the scroll limits that scrollText animates toward. saveTextState and
     * restoreTextState snapshot that layout so it can be swapped out and later put back.
     */

    /**
     * Paints one frame. A blanked screen overrides everything else. A running pause timer paints
     * nothing and only marks the game as started. Otherwise a full draw starts from a black
     * screen, stage picks the layout, and a pending exit request finally covers the frame with
     * black and calls invalidate.
     */
    public final void drawScreen(Graphics g) {
        if (isRedrawPending) {
            g.setColor(0x000000);
            g.fillRect(0, 0, SIZEX, SIZEY);
            return;
        }

        // Only the colour is set and nothing is filled, so the previous frame's pixels stay on
        // screen while pendingCommand is positive.
        if (pendingCommand > 0) {
            if (!gameStarted) {
                gameStarted = true;
            }
            g.setColor(0x000000);
            return;
        }
        // The screens below paint their backgrounds only on a full draw, over black.
        if (isFullDraw) {
            g.setColor(0x000000);
            g.fillRect(0, 0, SIZEX, SIZEY);
        }
        // Stages -5, 99, 444 and 555 draw identical screens with headerTextId 4; 89 differs only in
        // headerTextId 3 and a last paintMenu argument of 3.
        switch (gameState) {
            case -5: {
                drawBackground(g);
                headerTextId = 4;
                drawHeader(g, false);
                drawHud(g);
                paintSoftKeys(g);
                paintMenu(g, MAINY2, 12, 5);
                break;
            }
            case 1:
            case 2: {
                // On a full draw, stage 2 centres backdrop in a 204-pixel-high area; partial draws
                // use the full 208. The minus binds before the shift, so a 120-pixel-wide image
                // lands at x (176 - 120) >> 1 = 28.
                if (isFullDraw) {
                    if (gameState == 1)
                        paintSplash(g);
                    else
                        g.drawImage(backdrop, SIZEX - backdrop.getWidth() >> 1,
                                204 - backdrop.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                } else
                    g.drawImage(backdrop, SIZEX - backdrop.getWidth() >> 1,
                            SIZEY - backdrop.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 5: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawHeader(g, false);
                    drawHud(g);
                    paintSoftKeys(g);
                }
                paintMenu(g, MAINY2, 30, 2);
                break;
            }
            case 6: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawHeader(g, true);
                    drawHud(g);
                    paintSoftKeys(g);
                }
                paintMenu(g, MAINY2, 30, 6);
                break;
            }
            case 7: {
                // Loaded lazily and cached; case 17 sets finaleSprites back to null, so the next
                // visit reloads it.
                if (finaleSprites == null) {
                    finaleSprites = loadPatchedSprites(23552, loadBytes(23554));
                }
                if (isFullDraw) {
                    if (menuWindowTop != 6 && menuWindowTop != 12) {
                        finaleSprites[0].draw(g, 0, 0, 0);
                        finaleSprites[1].draw(g, 0, 0, 0);
                        finaleSprites[2].draw(g, 0, 0, 0);
                        // The clip limits the repeat to the 4-pixel strip from y 184 to 188, where
                        // sprites 1 and 2 are drawn again 4 pixels lower; the clip must be reset
                        // to the full screen before the HUD is drawn.
                        g.setClip(0, 184, SIZEX, 4);
                        finaleSprites[1].draw(g, 0, 4, 0);
                        finaleSprites[2].draw(g, 0, 4, 0);
                        g.setClip(0, 0, SIZEX, SIZEY);
                    } else {
                        drawBackground(g);
                        drawHeader(g, false);
                    }
                    drawHud(g);
                    paintSoftKeys(g);
                }
                paintMenu(g, menuCenterY, 12, 5);
                break;
            }
            case 8:
            case 9:
            case 13: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawHeader(g, false);
                    drawHud(g);
                    paintSoftKeys(g);
                    drawText(g);
                }
                break;
            }
            case 10: {
                if (isFullDraw) {
                    drawBlackBand(g, 18);
                    // Panel pieces are 4 pixels wide, so 44 calls cover the 176-pixel width, 18
                    // pixels above the bottom of the view.
                    for (int x = 0; x < SIZEX; x += 4) {
                        drawGradientBand(g, x, MAINY - 18, 4);
                    }
                    drawHeader(g, false);
                    drawHud(g);
                    paintSoftKeys(g);
                    drawStageSelect(g);
                }
                // The arrow areas are blacked out every frame before drawStageArrows redraws them,
                // so a disabled arrow disappears; with currentStage 1 and highestUnlocked 3 only
                // the right one shows.
                g.setColor(0);
                g.fillRect(-5, arrowY - 10, 25, 20);
                g.fillRect(rightArrowX - 15, arrowY - 10, 25, 20);
                drawStageArrows(g, currentStage > 1, currentStage < highestUnlocked);
                break;
            }
            case 11: {
                if (isFullDraw) {
                    drawBlackBand(g, 18);
                    for (int x = 0; x < SIZEX; x += 4) {
                        drawGradientBand(g, x, MAINY - 18, 4);
                    }
                    drawHeader(g, false);
                    drawHud(g);
                    paintSoftKeys(g);
                } else
                    drawBlackBand(g, 18);
                // The later call paints on top. At playerAction 77 the player covers the enemies
                // and the overlay is skipped; otherwise the enemies cover the player and the
                // overlay is drawn last.
                if (playerAction == 77) {
                    paintEnemies(g);
                    paintPlayer(g);
                } else {
                    paintPlayer(g);
                    paintEnemies(g);
                    paintPlayerOverlay(g);
                }
                // World coordinates become screen coordinates by subtracting the camera origin
                // viewX, viewY.
                if (followAnchor)
                    drawShadowLine(g, checkpointX - viewX, checkpointY - viewY,
                            anchorX - viewX, anchorY - viewY, true);
                drawText(g);
                // Each arrow needs a new game and an unlocked neighbour slot; the selectedSlot > 0
                // and < 3 tests keep the indexes selectedSlot - 1 and selectedSlot + 1 in range.
                drawStageArrows(g, isNewGame && selectedSlot > 0 && unlockedFlags[selectedSlot - 1],
                        isNewGame && selectedSlot < 3 && unlockedFlags[selectedSlot + 1]);
                break;
            }
            case 12: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawHeader(g, false);
                    drawHud(g);
                    paintSoftKeys(g);
                }
                // Precedence makes this (88 - width) >> 1, centring the first image in the left
                // half; the second image sits at the same offset in the right half.
                int offsetX = MAINX2 - portraitSprites[0].width >> 1;
                portraitSprites[0].draw(g, offsetX, 60, 0);
                portraitSprites[1].draw(g, offsetX + MAINX2, 60, 0);
                int frameX = offsetX + (altCostume ? MAINX2 : 0);
                // pulsing highlight around the selected option
                g.setColor(0xa00000 | Math.abs((elapsedTime >> 1 & 0xff) - 128) << 8);
                // The green channel is abs((elapsedTime >> 1 & 0xff) - 128), from 0 to 128. At
                // elapsedTime 0 the colour is 0xA08000 and at 256 it is 0xA00000, so the two nested
                // rectangles, a 2-pixel border, pulse around the altCostume choice.
                g.drawRect(frameX, 60, portraitSprites[0].width - 1, portraitSprites[0].height - 1);
                g.drawRect(frameX + 1, 61, portraitSprites[0].width - 3, portraitSprites[0].height - 3);
                break;
            }
            case 16: {
                if (isFullDraw) {
                    paintGauge(g);
                    if (isFadeReady) {
                        paintScene(g);
                    } else if (dialogActive)
                        drawTopBar(g);
                    paintHud(g);
                    paintSoftKeys(g);
                }
                if (dialogActive) {
                    drawScrollArrows(g, canScrollUp, canScrollDown);
                }
                break;
            }

            case 17: {
                // Clearing the cached sprites forces case 7 to reload them. The four flags raised
                // on a full draw choose which parts below are painted.
                finaleSprites = null;
                confirmSelection = 0;
                if (isFullDraw) {
                    playViewEnabled = true;
                    frameReady = true;
                    redrawRequested = true;
                    hudPaintPending = true;
                }

                if (frameReady) {
                    drawSideBars(g);
                    if (pendingAction == 0 && !alertShown) {
                        if (currentStage == 6) {
                            // Wrapped text is drawn only while no action is pending and no alert
                            // is shown, and only for stage 6, which also shows clockText, or for
                            // stage 5 when rescueMode is set.
                            drawWrappedText(g, 1, 0, Graphics.TOP | Graphics.LEFT);
                            setTextFont(0);
                            drawText(g, clockText, MAINX - 5, 5, Graphics.TOP | Graphics.RIGHT);
                        }
                        if (currentStage == 5 && rescueMode) {
                            drawWrappedText(g, 1, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (isTitleShown) {
                        drawText(g);
                    }
                }

                // hudPaintPending is cleared after use, so paintHud runs once per full draw while an alert
                // is shown.
                if (alertShown && hudPaintPending) {
                    hudPaintPending = false;
                    paintHud(g);
                }
                if (playViewEnabled) {
                    drawPlayView(g);
                    drawHud(g);
                }
                if (dialogActive) {
                    // Text and arrows are clipped to the top dialogPanelHeight + 1 rows; the clip stays
                    // set for the rest of this frame.
                    g.setClip(0, 0, MAINX, dialogPanelHeight + 1);
                    if (redrawRequested)
                        drawTopBar(g);

                    drawScrollArrows(g, canScrollUp, canScrollDown);
                }
                // A 52-pixel black panel, from y 136 to the bottom of the view with the defaults,
                // with a grey line along its top edge.
                if (!dialogActive && bottomPanelShown) {
                    g.setColor(0x000000);
                    g.fillRect(0, MAINY - 52, MAINX, 52);
                    g.setColor(0x808080);
                    g.drawLine(0, MAINY - 52, MAINX, MAINY - 52);
                    drawText(g);
                }
                break;
            }

            case 18: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawHeader(g, false);
                    drawHud(g);
                    paintSoftKeys(g);
                } else
                    drawBackground(g);

                drawStats(g);
                break;
            }
            case 19: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawHeader(g, true);
                    drawHud(g);
                    paintSoftKeys(g);
                }

                paintMenu(g, MAINY2, 40, 3);
                break;
            }
            case 20: {
                if (isFullDraw) {
                    // itemCursor holds stage numbers: 1, 6, 16, 18 and 19 repaint what those
                    // stages draw, so the loading bar appears over the previous screen; 13 and 23
                    // give a black screen.
                    switch (itemCursor) {
                        case 1: {
                            paintSplash(g);
                            break;
                        }
                        case 6:
                        case 19: {
                            drawBackground(g);
                            drawHeader(g, true);
                            drawHud(g);
                            paintSoftKeys(g);
                            if (itemCursor == 6)
                                paintMenu(g, MAINY2, 30, 6);
                            else
                                paintMenu(g, MAINY2, 40, 3);
                            break;
                        }
                        case 13:
                        case 23: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, SIZEX, SIZEY);
                            break;
                        }
                        case 16: {
                            paintGauge(g);
                            paintScene(g);
                            paintHud(g);
                            break;
                        }
                        case 18: {
                            drawBackground(g);
                            drawHeader(g, false);
                            drawStats(g);
                            break;
                        }
                        default:
                            break;
                    }
                }

                // Up to 16, a progress bar shows loadProgress of 16 segments lit; above 16 the
                // strip is cleared for the prompt, which appears only when isFinishedLevel is set.
                if (loadProgress <= 16) {
                    g.setColor(0x000000);
                    g.fillRect(0, SIZEY - 20, SIZEX, 20);
                    drawSegmentBar(g, loadProgress, 16, true);
                } else {
                    g.setColor(0x000000);
                    g.fillRect(0, SIZEY - 20, SIZEX, 20);
                    // Flags 16 select spriteList in setTextFont.
                    setTextFont(16);
                    // blinking prompt
                    if (isFinishedLevel && (elapsedTime % 1200 > 500)) {
                        // Visible while elapsedTime % 1200 is 501 to 1199, which is 699 of every
                        // 1200 units.
                        drawText(g, getText(85), MAINX2, MAINY + 5, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            }
            case 22: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawHeader(g, false);
                    drawHud(g);
                    paintSoftKeys(g);
                }
                paintMenu(g, MAINY2, 30, 3);
                break;
            }
            case 23: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawHeader(g, false);
                    drawHud(g);
                    paintSoftKeys(g);
                    drawText(g);
                }
                break;
            }
            case 24: {
                if (isFullDraw) {
                    g.setColor(0x0000ff);
                    g.fillRect(0, 0, SIZEX, SIZEY);
                    drawText(g);
                    paintSoftKeys(g);
                }
                break;
            }
            case 89:
                drawBackground(g);
                headerTextId = 3;
                drawHeader(g, false);
                drawHud(g);
                paintSoftKeys(g);
                paintMenu(g, MAINY2, 12, 3);
                break;
            case 99: {
                drawBackground(g);
                headerTextId = 4;
                drawHeader(g, false);
                drawHud(g);
                paintSoftKeys(g);
                paintMenu(g, MAINY2, 12, 5);
                break;
            }
            case 420: {
                g.drawImage(moreGamesSplash, 0, 0, 0);
                break;
            }
            case 444: {
                drawBackground(g);
                headerTextId = 4;
                drawHeader(g, false);
                drawHud(g);
                paintSoftKeys(g);
                paintMenu(g, MAINY2, 12, 5);
                break;
            }
            case 555: {
                drawBackground(g);
                headerTextId = 4;
                drawHeader(g, false);
                drawHud(g);
                paintSoftKeys(g);
                paintMenu(g, MAINY2, 12, 5);
                break;
            }
            case 785: {
                try {
                    // Any exception from reading the property or making the platform request is
                    // ignored, so leaveGame(3) always runs; when the property is absent nothing
                    // is requested.
                    if (midlet.getAppProperty("GetGamesLink") != null) {
                        String url = midlet.getAppProperty("GetGamesLink");
                        midlet.platformRequest(url);
                    }
                } catch (Exception e) {
                }
                leaveGame(3);
                break;
            }
            default:
                break;
        }
        // Drawn last so the black fill covers whatever the stage painted.
        if (exitRequested) {
            g.setColor(0x000000);
            g.fillRect(0, 0, SIZEX, SIZEY);
            invalidate();
        }
    }

    /**
     * Draws total segments, each 4 pixels wide and 6 apart, in a framed bar centred below the
     * view. With total 16 the width is 16 * 4 + 17 * 2 - 1 = 97 and barX is (176 - 97) >> 1 = 39,
     * at y MAINY + 8 = 196. When fractional, the first filled segments form a gradient and
     * the rest are black; otherwise every segment is black except the one at index filled.
     */
    public static final void drawSegmentBar(Graphics g, int filled,
                                            int total, boolean fractional) {
        int barY = MAINY + 8;
        int totalWidth = total * 4 + (total + 1) * 2 - 1;
        int barX = SIZEX - totalWidth >> 1;
        // setColor ignores the top byte, so this is black; it clears an 11-pixel-high area one
        // pixel around the frame.
        g.setColor(0xFF000000);
        g.fillRect(barX - 1, barY - 1, totalWidth + 3, 11);
        g.setColor(altCostume ? 0x9D9DCD : 0xFF4D4D);
        g.drawRect(barX, barY, totalWidth, 8);
        g.setColor(altCostume ? 0x000040 : 0x400000);
        int y = barY + 2;
        int x = barX + 2;
        if (fractional) {
            int color = altCostume ? 0x000040 : 0x400000;
            for (int i = 0; i < filled; i++) {
                g.setColor(color);
                g.fillRect(x, y, 4, 5);
                x += 6;
                // Each lit segment is brighter than the last: red runs 0x40, 0x4B and so on, so
                // the 16th of 16 is 0xE50000 (0x40 + 15 * 0x0B); in altCostume all three channels
                // step up from 0x000040.
                color += altCostume ? 0x0B0B0B : 0x0B0000;
            }
        }
        g.setColor(0x000000);
        // When fractional, the loop starts after the lit segments and x continues from where the
        // gradient stopped.
        for (int i = fractional ? filled : 0; i < total; i++) {
            if (!fractional) {
                if (i == filled) {
                    g.setColor(0x400000);
                } else
                    g.setColor(0x000000);
            }
            g.fillRect(x, y, 4, 5);
            x += 6;
        }
    }

    // Walks the tile map along one axis and returns the tile edge of the first cell matching the mask, or -1.
    public static final int traceRay(int x,
                                     int y,
                                     int stepX,
                                     int stepY,
                                     int mask,
                                     boolean isX,
                                     boolean forward,
                                     int probeSize) {
        // probeSize becomes the last pixel offset inside the probe, so a 16-pixel probe ends at
        // x + 15 and stays in one cell when aligned.
        probeSize--;
        // Long steps are halved until neither component exceeds 16 pixels, one cell, while passes
        // grows by 1, 2, 4 and so on. A step of (40, 10) becomes (20, 5) with 3 passes, then (10,
        // 2) with 5 passes.
        int span = Math.max(Math.abs(stepX), Math.abs(stepY));
        int passes = 2;
        int increment = 1;
        while (span > 16) {
            stepX >>= 1;
            stepY >>= 1;
            passes += increment;
            increment <<= 1;
            span = Math.max(Math.abs(stepX), Math.abs(stepY));
        }

        for (int i = passes; i > 0; i--) {
            hitTileIndex = mapIndexAt(x, y);
            // edge is read from the start cell before the end lookup below overwrites hitTileX and
            // hitTileY: its top y for a horizontal scan, its left x for a vertical one.
            int edge = isX ? hitTileY : hitTileX;
            int end;
            if (isX)
                end = mapIndexAt(x + (forward ? probeSize : -probeSize), y) + (forward ? 1 : -1);
            else end = mapIndexAt(x, y + (forward ? probeSize : -probeSize))
                    + (forward ? mapWidth : -mapWidth);

            while (hitTileIndex != end) {
                byte cell = mapTiles[hitTileIndex];
                // Any bit shared with the mask stops the ray, and this pass's edge is returned.
                if ((cell & mask) > 0)
                    return edge;
                if (forward) {
                    if (isX) {
                        hitTileIndex++;
                        hitTileX += 16;
                    } else {
                        hitTileIndex += mapWidth;
                        hitTileY += 16;
                    }
                } else {
                    if (isX) {
                        hitTileIndex--;
                        hitTileX -= 16;
                    } else {
                        hitTileIndex -= mapWidth;
                        hitTileY -= 16;
                    }
                }
                // Running past the end of mapTiles ends the trace as a miss.
                if (hitTileIndex >= mapTiles.length) return -1;
            }
            // The next pass starts one reduced step further along.
            x += stepX;
            y += stepY;
        }
        return -1;
    }

    /**
     * True when an end of B's span, startB or startB + widthB, lies within A's span from startA
     * to endA (in either order), and yA lies from yB to yB + heightB. For A 10..30, B
     * 25..35, yA 50, yB 48 and heightB 4 it is true. A B that encloses A with both ends
     * outside does not count.
     */
    public static final boolean rangeOverlaps(int startA, int endA,
                                              int yA, int startB, int yB,
                                              int widthB, int heightB) {
        int minA = Math.min(startA, endA);
        int maxA = Math.max(startA, endA);
        int maxB = startB + widthB;
        return ((startB >= minA && startB <= maxA) || (maxB >= minA && maxB <= maxA))
                && yA >= yB
                && yA <= yB + heightB;
    }

    /**
     * Edges are inclusive, so rectangles that only touch count: (0, 0, 10, 10) and (10, 0, 5, 5)
     * overlap because 0 + 10 >= 10.
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                             int x2, int y2, int w2, int h2) {
        return x1 + w1 >= x2 && x1 <= x2 + w2 && y1 <= y2 + h2 && y1 + h1 >= y2;
    }

    /**
     * Tests a rectangle against the view at viewX, viewY, MAINX by MAINY in size,
     * edges inclusive.
     */
    public static final boolean hitsCamera(int x, int y, int w, int h) {
        return x + w >= viewX
                && x <= viewX + MAINX
                && y + h >= viewY
                && y <= viewY + MAINY;
    }

    /**
     * Tests a point against the 352 by 376 box from cameraOffsetX, cameraOffsetY, twice the view
     * size, edges inclusive.
     */
    public static final boolean inHitArea(int x, int y) {
        return x >= cameraOffsetX
                && x <= cameraOffsetX + MAINX16
                && y >= cameraOffsetY
                && y <= cameraOffsetY + MAINY16;
    }

    /**
     * Converts pixels to a mapTiles index. Negative coordinates count as 0, and an index or cell
     * outside the map gives 0. It always leaves the cell's pixel origin in hitTileX and hitTileY
     * for traceRay.
     */
    public static final int mapIndexAt(int x, int y) {
        // x * 4097 >> 16 is roughly x / 16
        int tx = x > 0 ? x * 4097 >> 16 : 0;
        int ty = y > 0 ? y * 4097 >> 16 : 0;
        // x 15 gives 0 and x 16 gives 1; with mapWidth 30, pixel (320, 40) is cell (20, 2) and
        // index 2 * 30 + 20 = 80.
        int index = ty * mapWidth + tx;
        if (index >= mapTiles.length)
            index = 0;
        // Set before the range test, so an out-of-map lookup still updates them even though it
        // returns 0.
        hitTileX = tx * 16;
        hitTileY = ty * 16;
        if (tx < mapWidth && ty < mapHeight) return index;
        return 0;
    }

    /**
     * Copies array references, not contents; layoutText always allocates new arrays, so a later
     * layout leaves the snapshot intact.
     */
    public final void saveTextState() {
        savedLines = lineLabels;
        savedLineData = lineCodes;
        savedHighlightOn = highlightOn;
        savedScrolling = scrolling;
        savedScrollEnabled = scrollEnabled;
        savedLineHeight = lineHeight;
        savedScrollPos = scrollPos;
        savedScrollTarget = scrollTarget;
        savedScrollMax = scrollMax;
        savedTextHeight = contentHeight;
        savedViewX = textX;
        savedViewY = textY;
        savedViewWidth = textWidth;
        savedViewHeight = textHeight;
        savedCenterContent = centerContent;
        savedLineCount = wrappedLineCount;
        hasSavedText = true;
    }

    /**
     * Puts the snapshot back and clears hasSavedText; without a prior save it restores the static
     * defaults, null arrays and zeros.
     */
    public final void restoreTextState() {
        lineLabels = savedLines;
        lineCodes = savedLineData;
        highlightOn = savedHighlightOn;
        scrolling = savedScrolling;
        scrollEnabled = savedScrollEnabled;
        lineHeight = savedLineHeight;
        scrollPos = savedScrollPos;
        scrollTarget = savedScrollTarget;
        scrollMax = savedScrollMax;
        contentHeight = savedTextHeight;
        textX = savedViewX;
        textY = savedViewY;
        textWidth = savedViewWidth;
        textHeight = savedViewHeight;
        centerContent = savedCenterContent;
        wrappedLineCount = savedLineCount;
        hasSavedText = false;
    }

    /**
     * Lays out a scrolling text page at textPageX, 38, 140 pixels wide and 208 - 20 - 30 - 16 =
     * 142 high, with highlightOn off.
     */
    public final void loadTextScreen(int[] textIds, byte[] fontIds) {
        centerContent = false;
        layoutText(textIds, fontIds, textPageX, 38, 140, SIZEY - 20 - 30 - 16,
                false, true, 0x050520);
    }

    /**
     * StringBuffer.delete stops at the buffer length, so this empties a buffer of up to 100
     * characters; longer contents keep their tail.
     */
    public static final void clearTextBuffer() {
        textBuffer.delete(0, 100);
    }

    /**
     * Bits 0x30 choose the font: 16 or 32 select spriteList with spriteFlag 1, 48 spriteList with
     * flag 0, and 0 fontSprites. The choice goes to applyFont when highlightOn is set and to
     * setFontSprites otherwise. lineHeight is recomputed afterward, and layoutText relies on it
     * for its heights.
     */
    public final void setTextFont(int flags) {
        int mode = flags & 0x30;
        Sprite[] fonts = spriteList;
        int spriteFlag = 0;
        if (mode == 16) {
            fonts = spriteList;
            spriteFlag = 1;
        } else if (mode == 32) {
            fonts = spriteList;
            spriteFlag = 1;
        } else if (mode != 48 && mode == 0) {
            fonts = fontSprites;
        }
        if (highlightOn)
            applyFont(spriteFlag);
        else setFontSprites(fonts);
        lineHeight = computeLineHeight();
    }

    /**
     * Starts a scroll toward scrollTarget and returns 1; returns 0 if already at that end, or -1
     * while a scroll is running. With scrollPos 30, scrollMax 50 and step 40, down targets min(50,
     * 70) = 50 and up targets max(0, -10) = 0. A step of 0 or less leaves the target at 0 in both
     * directions. scrollGain's sign gives the direction.
     */
    public final int scrollText(boolean up, int step) {
        if (scrolling)
            return -1;
        if (up) {
            if (scrollPos <= 0) return 0;
            scrollTarget = 0;
            if (step > 0) scrollTarget = Math.max(0, scrollPos - step);
            scrollGain = -25;
        } else {
            if (scrollPos >= scrollMax) return 0;
            scrollTarget = 0;
            if (step > 0) scrollTarget = Math.min(scrollMax, scrollPos + step);
            scrollGain = 25;
        }
        // The flag makes later calls return -1 until it is cleared.
        scrolling = true;
        invalidate();
        return 1;
    }

    public static final void clearStrings() {
        lineLabels = null;
        lineCodes = null;
    }

    /**
     * Builds lineLabels and lineCodes from text ids. Each entry is fetched, passed through
     * replaceToken, then wrapped greedily to boxWidth using the widths of the font it selects.
     * Lines break at the last space, or mid-word when a word alone is too wide. contentHeight sums
     * lineHeight for each line, and the scroll limits follow from it.
     */
    public final void layoutText(int[] textIds, byte[] fontIds, int startX, int startY,
                                 int boxWidth, int boxHeight, boolean highlight,
                                 boolean allowScroll, int highlightRgb) {
        firstVisible = 0;
        textX = startX;
        textY = startY;
        textWidth = boxWidth;
        textHeight = boxHeight;
        // Resetting scrollPos and contentHeight makes every layout start at the top.
        scrollPos = 0;
        contentHeight = 0;
        highlightOn = highlight;
        highlightColor = highlightRgb;
        int lineIndex = 0;
        int extraLineIndex = 0;
        // Scratch capacity is 100 lines across all entries; more would overflow these arrays.
        // fontIds must be at least as long as textIds.
        String[] lines = new String[100];
        byte[] fonts = new byte[100];
        String displayText = "";
        for (int i = 0; i < textIds.length; i++) {
            int textId = textIds[i];
            byte font = fontIds[i];
            // -1 adds a blank line of the current lineHeight without changing the font; -2 builds
            // text 68 followed by the MIDlet-Version attribute; -3 takes the next dialogLines
            // entry in order.
            if (textId >= 0) {
                displayText = getText(textIds[i]);
            } else if (textId == -1) {
                // empty spacer line
                displayText = "";
                lines[lineIndex] = displayText;
                fonts[lineIndex] = font;
                lineIndex++;
                contentHeight += lineHeight;
                continue;
            } else if (textId == -2) {
                if (midlet.getAppProperty("MIDlet-Version") != null) {
                    displayText = new StringBuffer()
                            .append(getText(68))
                            .append(midlet.getAppProperty("MIDlet-Version"))
                            .toString();
                }
            } else if (textId == -3) {
                displayText = dialogLines[extraLineIndex++];
            }

            // Applied to every entry except -1 spacers, with texts 60, 59 and 173 for the tokens
            // %1 to %4.
            displayText = replaceToken(displayText, getText(60), "%1");
            displayText = replaceToken(displayText, getText(59), "%2");
            displayText = replaceToken(displayText, getText(173), "%3");
            displayText = replaceToken(displayText, getText(173), "%4");
            int textLength = displayText.length();
            // The entry's font is set before measuring, so charWidth and lineHeight match it;
            // mixed fonts give lines of different heights.
            setTextFont(font);
            int rowWidth = 0;
            int wordWidth = 0;
            int lineStart = 0;
            int wrapIndex = 0;
            for (int ch = 0; ch < textLength; ch++) {
                char c = displayText.charAt(ch);
                // '\n' and '|' both force a break and are not part of any line.
                if (c != '\n' && c != '|') {
                    int charWidth = charWidth(c);
                    rowWidth += charWidth;
                    // A space records a possible break point and starts a new word; its width
                    // still counts in rowWidth.
                    if (c == ' ') {
                        wrapIndex = ch;
                        wordWidth = 0;
                    } else {
                        wordWidth += charWidth;
                        // With 6-pixel characters and boxWidth 50, the R in "HELLO WORLD" brings
                        // rowWidth to 54. "HELLO" is emitted, the new line starts after the space,
                        // and rowWidth carries the 18 pixels of "WOR"; the rest ends as "WORLD".
                        if (rowWidth > boxWidth) {
                            // no space in this line: break inside the word, which starts
                            // the next line with this character
                            if (wrapIndex <= lineStart) {
                                wrapIndex = ch;
                                wordWidth = charWidth;
                            }
                            lines[lineIndex] =
                                    displayText.substring(lineStart, wrapIndex);
                            fonts[lineIndex] = font;
                            lineIndex++;
                            contentHeight += lineHeight;
                            // Skips the space at the break so the next line does not start with
                            // it; a mid-word break keeps the character.
                            lineStart = wrapIndex +
                                    (displayText.charAt(wrapIndex) != ' ' ? 0 : 1);
                            wrapIndex = lineStart;
                            rowWidth = wordWidth;
                        }
                    }
                } else {
                    lines[lineIndex] = displayText.substring(lineStart, ch);
                    fonts[lineIndex] = font;
                    lineIndex++;
                    contentHeight += lineHeight;
                    lineStart = ch + 1;
                    rowWidth = 0;
                    wordWidth = 0;
                }
            }
            // Flushes the unfinished row; text that ends right after a forced break adds no empty
            // line.
            if (rowWidth > 0) {
                lines[lineIndex] = displayText.substring(lineStart, textLength);
                fonts[lineIndex] = font;
                lineIndex++;
                contentHeight += lineHeight;
            }
        }

        // With textHeight 142 and contentHeight 284 the bar shows, the thumb is 142 * 142 / 284 =
        // 71 and scrollMax is 142. When the text fits, scrollMax is zero or negative and
        // scrollText down returns 0 at once.
        showScrollBar = allowScroll && contentHeight - textHeight > 0;
        scrollThumbSize = textHeight < contentHeight
                ? textHeight * textHeight / contentHeight
                : textHeight;
        scrollMax = contentHeight - textHeight;
        wrappedLineCount = lineIndex;
        // Trimmed copies hold exactly lineIndex entries; the scratch arrays are dropped.
        lineLabels = new String[lineIndex];
        lineCodes = new byte[lineIndex];
        System.arraycopy(lines, 0, lineLabels, 0, lineIndex);
        System.arraycopy(fonts, 0, lineCodes, 0, lineIndex);
    }

    /*
     * Runs the level screen. loadMap decodes a packed bit stream through setBitSource and readBits,
     * with the lowest bit of each byte read first. It reads a level header, a tile palette and map,
     * per-tile flags and delta-coded groups of positions, and readObjects spreads each group into the
     * static parallel arrays for the player, enemies, objects, triggers, doors or markers, pickups,
     * layer tiles, decorations, boss, switches, platforms and goals. All of this lives in static
     * fields shared with the rest of the game, and setBitSource must reset the reader before any
     * readBits call. The class also scrolls and draws a clipped block of text lines with an optional
     * scrollbar, substitutes a token in strings, and follows a key sequence that unlocks cheats.
     */

    // Replaces the first occurrence of the token ("%1" when none is given) with the value.
    public static final String replaceToken(String text, String value, String token) {
        int tokenIndex;
        if (token == null) {
            tokenIndex = text.indexOf("%1");
        } else {
            tokenIndex = text.indexOf(token);
        }
        // Exactly two characters are skipped after the match, the length of "%1": "Score %1" with
        // "50" gives "Score 50". Text without the token comes back unchanged.
        if (tokenIndex >= 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(text.substring(0, tokenIndex));
            buffer.append(value);
            buffer.append(text.substring(tokenIndex + 2));
            return buffer.toString();
        }
        return text;
    }

    /**
     * While scrolling is set, moves scrollPos by one scrollStep in the direction of the requested
     * movement, then clears scrolling, so each further step needs another request.
     */
    public final void updateScroll() {
        if (scrolling) {
            // frameDelta is scaled by scrollGain in 8.8 fixed point: input 256 with speed 12
            // gives 12, and input -128 gives -6.
            int delta = frameDelta * scrollGain >> 8;
            // With a positive target, the movement is capped at the distance left to it; otherwise
            // it is kept inside 0 to scrollMax.
            if (scrollTarget > 0) {
                if (Math.abs(delta) > Math.abs(scrollTarget - scrollPos)) {
                    delta = scrollTarget - scrollPos;
                }
            } else {
                if (scrollPos + delta < 0) {
                    delta = -scrollPos;
                }
                if (scrollPos + delta > scrollMax) {
                    delta = scrollMax - scrollPos;
                }
            }
            // Only the sign of delta is used from here; the position changes by scrollStep
            // whatever the size of delta, and not at all when delta is zero.
            if (delta > 0) {
                scrollPos += scrollStep;
                scrolling = false;
            } else if (delta < 0) {
                scrollPos -= scrollStep;
                scrolling = false;
            }
            // Stops at the top, within two steps of scrollMax, or on the target. With scrollMax
            // 100 and step 10, a position of 80 stops, since 80 + 20 reaches 100.
            if (scrollPos <= 0 || scrollPos + scrollStep * 2 >= scrollMax || scrollPos == scrollTarget) {
                scrolling = false;
            }
            // In state 17 only a redraw is flagged, and invalidate is not called.
            if (gameState == 17) {
                redrawRequested = true;
                return;
            }
            invalidate();
        }
    }

    /**
     * Draws the visible lines of lineLabels inside the box at textX, textY of textWidth by
     * textHeight, offset by scrollPos, then draws the scrollbar outside the text clip.
     */
    public final void drawText(Graphics graphics) {
        int y = textY - scrollPos;
        // Room for the scrollbar pulls the text six pixels to the left.
        int x = textX + (showScrollBar ? -6 : 0);
        // Content shorter than the box is centred vertically instead of scrolled: textHeight 100
        // and contentHeight 60 put the first line at textY + 20.
        if (centerContent && contentHeight < textHeight) {
            y = textY + (textHeight - contentHeight >> 1);
        }
        if (highlightOn) {
            graphics.setColor(highlightColor);
        }
        // The clip reaches two pixels past the text column on each side and spans exactly the box
        // height.
        graphics.setClip(x - 2, textY, textWidth + 4, textHeight);
        int bottom = textY + textHeight - bottomMargin;
        // Drawing stops at the end of lineLabels or at the first line whose top reaches
        // bottomMargin above the box bottom.
        for (int line = firstVisible; line < lineLabels.length && y < bottom; line++, y += lineHeight) {
            byte style = lineCodes[line];
            // The style is applied before the visibility test, so lines scrolled above the box
            // still get it.
            setTextFont(style);
            // Lines entirely above the box are skipped; a line straddling the top edge is drawn
            // and clipped.
            if (y + lineHeight > textY) {
                int left = x;
                int align;
                int lineX;
                // The low four bits pick the anchor. 1 (Graphics.HCENTER) draws from the column's
                // middle, 8 (Graphics.RIGHT) from its right edge, and anything else from the left;
                // 0x10 (Graphics.TOP) is always added.
                if ((align = style & 0xf) == 1) {
                    lineX = left + (textWidth >> 1);
                } else {
                    lineX = left + (align == 8 ? textWidth : 0);
                }
                drawText(graphics, lineLabels[line], lineX, y, align | 0x10);
            }
        }
        // The clip is restored first because the scrollbar lies to the right of the text column.
        restoreClip(graphics);
        if (showScrollBar) {
            graphics.setColor(highlightColor);
            // The thumb offset is scrollPos scaled by textHeight over contentHeight: scrollPos 50,
            // textHeight 100 and contentHeight 400 give textY + 13. contentHeight must be nonzero
            // here.
            int thumbY = textY + scrollPos * textHeight / contentHeight + 1;
            // Outline, track, thumb, then one-pixel lines on the thumb's left and top edges, in
            // that order so each fill overlays the earlier ones.
            graphics.drawRect(x + textWidth + 5 + 1, textY, 7, textHeight + 2);
            graphics.setColor(2963272);
            graphics.fillRect(x + textWidth + 5 + 2, textY + 1, 6, textHeight + 1);
            graphics.setColor(8224125);
            graphics.fillRect(x + textWidth + 5 + 2, thumbY, 6, scrollThumbSize);
            graphics.setColor(12369084);
            graphics.drawLine(x + textWidth + 5 + 2, thumbY, x + textWidth + 5 + 2, thumbY + scrollThumbSize - 1);
            graphics.setColor(15132390);
            graphics.drawLine(x + textWidth + 5 + 2, thumbY, x + textWidth + 5 + 7, thumbY);
        }
    }

    /**
     * Decodes one level from data. Bits are consumed in a fixed order, so every read here and in
     * readLevelHeader and readObjects must stay in step with the format.
     */
    public final void loadMap(byte[] data) {
        hasBackgroundLayer = false;
        setBitSource(data);
        // One leading bit is skipped. The 10-bit value is read before readLevelHeader runs, and
        // that method then ignores it.
        readBits(1);
        readLevelHeader(readBits(10));
        readBits(1);
        // Tile palette: a 16-bit count, a 4-bit entry width, then that many entries.
        int paletteSize = readBits(16);
        int entryBits = readBits(4);
        tileTypes = new int[paletteSize];
        for (int i = 0; i < paletteSize; i++) {
            tileTypes[i] = readBits(entryBits);
        }
        // Map cells store palette indices at the smallest width that holds them, so 5 palette
        // entries give 3 bits per cell.
        int indexBits = bitsFor(paletteSize);
        mapWidth = readBits(16);
        mapHeight = readBits(16);
        mapTiles = new byte[mapWidth * mapHeight];
        for (int i = 0; i < mapTiles.length; i++) {
            mapTiles[i] = (byte) readBits(indexBits);
        }
        // Eight bits are skipped before the per-tile flags.
        readBits(8);
        tileCount = paletteSize;
        tileFlags = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            // Two flag bits per tile: the first is worth 4 and the second 2, and a tile with
            // neither is marked 1.
            tileFlags[i] |= readBits(1) == 1 ? 4 : 0;
            tileFlags[i] |= readBits(1) == 1 ? 2 : 0;
            if ((tileFlags[i] & 4) == 0 && (tileFlags[i] & 2) == 0) {
                tileFlags[i] = 1;
            }
        }
        // Both branches give 6, so layer tile ids are always read as 6 bits.
        if (mapType != 1 && mapType != 0) {
            layerBits = 6;
        } else {
            layerBits = 6;
        }
        int groupCount = readBits(10);
        int rowWidth = mapWidth * 16;
        // Offsets must be able to reach every pixel of the map. A 20 by 15 tile map is 320 by 240
        // pixels, and bitsFor(76801) gives 17 bits per offset.
        int offsetBits = bitsFor(rowWidth * (mapHeight * 16) + 1);
        // Each group stores its objects as pixel offsets relative to the previous one.
        while (groupCount-- > 0) {
            int type = readBits(10);
            int count = readBits(16);
            int position = 0;
            int[] xs = new int[count];
            int[] ys = new int[count];
            int row = 0;
            for (int i = 0; i < count; i++) {
                // The running position folds into x and y by whole rows. With rowWidth 320,
                // offsets 5 then 700 give (5, 0), then position 705, reduced twice to (65, 2).
                // position and row carry over between records but restart with each group.
                position += readBits(offsetBits);
                while (position >= rowWidth) {
                    position -= rowWidth;
                    row++;
                }
                xs[i] = position;
                ys[i] = row;
            }
            readObjects(type, count, xs, ys);
        }
        // The stream is released once decoded, so readBits must not be called again before
        // setBitSource.
        bitData = null;
        mapPixelWidth = 16 * mapWidth;
        mapPixelHeight = 16 * mapHeight;
        // Horizontal scroll limits leave 16 pixels at the left edge and 32 at the right.
        minY = 16;
        minX = 32;
        maxX = mapPixelWidth - 32;
    }

    /**
     * Picks tileset resources for kind. Kinds 0 and 1 load image and sprite data from one of two
     * resource pairs, with 1 choosing the alternate pair. Kind 2 loads a different image and
     * sprite set directly, and any other kind loads nothing. The second parameter is not used.
     */
    public final void loadTileset(int kind, int unused) {
        alternateTiles = false;
        switch (kind) {
            case 0:
                break;
            case 1:
                alternateTiles = true;
                break;
            case 2:
                // Case 2 falls through to the default return, so it skips the shared loading
                // below.
                tileImage = loadImage(9219);
                tileObjectSprites = loadSprites(9216);
            default:
                return;
        }
        byte[] imageData = loadBytes(alternateTiles ? 4102 : 4104);
        byte[] spriteData = loadBytes(alternateTiles ? 4101 : 4103);
        tileImage = createImage(4100, imageData);
        tileObjectSprites = loadPatchedSprites(4097, spriteData);
    }

    /**
     * Reads the header fields that follow the 10-bit value loadMap passes in; the parameter itself
     * is not used.
     */
    public final void readLevelHeader(int unused) {
        mapType = readBits(2);
        enemyCapacity = readBits(10);
        bossFight = readBits(1) == 1;
        altCostumeSaved = readBits(1) == 1;
        // The enemy arrays are allocated only for a positive capacity, and readObjects also writes
        // the player into slot 0 of them. When the player bit is set, enemyCount starts at 0.
        if (enemyCapacity > 0) {
            allocEnemies(enemyCapacity);
            if (bossFight) {
                enemyCount = 0;
                return;
            }
        } else {
            clearWorld();
        }
    }

    /**
     * Stores one delta-decoded group. type picks the record layout, xs and ys give each record's
     * pixel position, and any extra per-record fields are read from the bit stream in the exact
     * order below.
     */
    public final void readObjects(int type, int count, int[] xs, int[] ys) {
        switch (type) {
            // Player: slot 0 of the actor arrays, drawn from 19 pixels left of and 38 above its
            // position. Variant 0 also reserves a companion id and variant 2 a vehicle id.
            case 0:
                enemyX[0] = (short) xs[0];
                enemyY[0] = (short) ys[0];
                enemyIds[0] = (short) idCounter++;
                enemyAnimTimer[0] = -1;
                bossType = readBits(2);
                if (bossType == 0) {
                    companionId = idCounter++;
                } else if (bossType == 2) {
                    bossEffectSlot = idCounter++;
                }
                enemyLeft[0] = (short) (enemyX[0] - 19);
                enemyTop[0] = (short) (enemyY[0] - 38);
                bossFight = true;
                enemyMaxHealth[0] = (short) readBits(10);
                enemyHealth[0] = enemyMaxHealth[0];
                // A set bit gives direction 0 and a clear bit direction 2; enemies use the same
                // mapping, and the boss matches it through facingFlags.
                enemyFlip[0] = (short) (readBits(1) == 1 ? 0 : 2);
                return;
            case 1:
                {
                    remainingEnemies = count;
                    objectTypes = new byte[count];
                    objectState = new byte[count];
                    objectIds = new short[count];
                    objectActive = new boolean[count];
                    actorSolid = new boolean[count];
                    objectX = new short[count];
                    objectY = new short[count];
                    actorHitX = new short[count];
                    actorHitY = new short[count];
                    objectHitsLeft = new short[count];
                    // Back objects fill the arrays from the end, front objects from the start.
                    int backSlot = count - 1;
                    int frontSlot = 0;
                    objectCount = 0;
                    // Every record's 7 bits are read before the kind test, so dropping kinds 0, 1,
                    // 2, 3, 5 and 6 keeps the stream in step. Dropped records leave unused slots
                    // between the front and back runs.
                    for (int i = 0; i < count; i++) {
                        int kind = readBits(4);
                        boolean animated = readBits(1) == 1;
                        boolean solid = readBits(1) == 1;
                        boolean back = readBits(1) == 1;
                        if (kind != 1 && kind != 3 && kind != 5 && kind != 6 && kind != 0 && kind != 2) {
                            int slot;
                            if (back) {
                                // objectCountBack and objectCountFront are not reset here, unlike
                                // objectCount.
                                objectCountBack++;
                                slot = backSlot;
                                backSlot--;
                            } else {
                                objectCountFront++;
                                slot = frontSlot;
                                frontSlot++;
                            }
                            objectCount++;
                            objectIds[slot] = (short) idCounter++;
                            objectX[slot] = (short) xs[i];
                            objectY[slot] = (short) ys[i];
                            actorHitX[slot] = (short) (objectX[slot] - 15);
                            actorHitY[slot] = (short) (objectY[slot] - 30);
                            objectTypes[slot] = (byte) kind;
                            // Animated objects start in state 5.
                            objectState[slot] = (byte) (animated ? 5 : 0);
                            actorSolid[slot] = solid;
                            // Kind 8 starts with defaultHitsLeft hits left; all other kinds get -1.
                            objectHitsLeft[slot] = (short) (objectTypes[slot] == 8 ? defaultHitsLeft : -1);
                            objectTypeUsed[kind] = true;
                        }
                    }
                    return;
                }
            case 2:
                // Triggers: sizes and camera positions are read in tiles and stored in pixels.
                triggerCount = count;
                triggerTypes = new byte[triggerCount];
                triggerX = new int[triggerCount];
                triggerY = new int[triggerCount];
                triggerCameraX = new int[triggerCount];
                triggerCameraY = new int[triggerCount];
                triggerWidth = new int[triggerCount];
                triggerHeight = new int[triggerCount];
                triggerValues = new int[triggerCount];
                triggerParams = new int[triggerCount];
                triggerEnabled = new boolean[triggerCount];
                for (int i = 0; i < triggerCount; i++) {
                    triggerX[i] = xs[i];
                    triggerY[i] = ys[i];
                    triggerTypes[i] = (byte) readBits(3);
                    triggerWidth[i] = readBits(10) * 16;
                    triggerHeight[i] = readBits(10) * 16;
                    triggerParams[i] = readBits(15);
                    triggerValues[i] = readBits(30);
                    // The camera x is centred on the given tile column by subtracting half the
                    // view width; a result of exactly 0 is stored as -1 instead.
                    triggerCameraX[i] = readBits(10) * 16 - MAINX2;
                    if (triggerCameraX[i] == 0) {
                        triggerCameraX[i] = -1;
                    }
                    // With the default view height of 188, tile row 6 gives 96 - 94 = 2.
                    triggerCameraY[i] = readBits(10) * 16 - MAINY2;
                    if (triggerCameraY[i] == 0) {
                        triggerCameraY[i] = -1;
                    }
                    triggerEnabled[i] = readBits(1) == 1;
                }
                return;
            case 3:
                // Outside levels 3, 6, 10, 12 and 13, the group is one door, placed 16 pixels left
                // of and 48 above the first position, and it uses up an entity id. In those levels
                // every position becomes a marker.
                if (currentStage != 3 && currentStage != 10 && currentStage != 12 && currentStage != 13 && currentStage != 6) {
                    doorOpen = false;
                    hasDoor = true;
                    idCounter++;
                    doorX = xs[0] - 16;
                    doorY = ys[0] - 48;
                    return;
                }
                aiPatternCount = count;
                aiPatternX = new short[aiPatternCount];
                aiPatternY = new short[aiPatternCount];
                for (int i = 0; i < aiPatternCount; i++) {
                    aiPatternX[i] = (short) xs[i];
                    aiPatternY[i] = (short) ys[i];
                }
                return;
            case 4:
                // Enemies fill actor slots from 0. Each record is 2 type bits, 1 mode bit, 10
                // health bits, 10 range bits in tiles, two 10-bit patrol values and 1 direction
                // bit.
                enemyCount = count;
                for (int i = 0; i < enemyCount; i++) {
                    int enemyType = readBits(2);
                    // These flags only ever become true in this method; it never clears them.
                    enemySpritesNeeded = enemySpritesNeeded || enemyType == 1;
                    altEnemySpritesNeeded = altEnemySpritesNeeded || enemyType == 2;
                    enemyTypes[i] = (byte) enemyType;
                    enemyState[i] = 0;
                    enemyFrame[i] = 0;
                    objHeld[i] = false;
                    actorTargets[i] = -1;
                    enemyKinds[i] = (byte) readBits(1);
                    enemyInitialState[i] = enemyKinds[i];
                    enemyStunned[i] = false;
                    enemyHealth[i] = (short) readBits(10);
                    enemyMaxHealth[i] = enemyHealth[i];
                    enemyReach[i] = (short) (readBits(10) * 16);
                    enemyX[i] = (short) xs[i];
                    enemyY[i] = (short) ys[i];
                    enemyLeft[i] = (short) (enemyX[i] - 19);
                    enemyTop[i] = (short) (enemyY[i] - 38);
                    // Java evaluates the two readBits arguments left to right, so the first patrol
                    // value comes first in the stream.
                    setPatrolLimits(i, readBits(10), readBits(10));
                    enemyFlip[i] = (short) (readBits(1) == 1 ? 0 : 2);
                }
                return;
            case 5:
                {
                    // These records are read only to skip over them.
                    for (int i = 0; i < count; i++) {
                        // 13 bits per record.
                        readBits(10);
                        readBits(2);
                        readBits(1);
                    }
                    return;
                }
            case 7:
                itemCount = count;
                // Level 6 gets six pickup slots beyond those in the map; only the first
                // itemCount are filled here.
                allocBullets(itemCount + (currentStage == 6 ? 6 : 0));
                npcExtrasNeeded = false;
                npcSpritesNeeded = false;
                for (int i = 0; i < itemCount; i++) {
                    itemX[i] = (short) xs[i];
                    itemY[i] = (short) ys[i];
                    int pickupType = readBits(1);
                    itemType[i] = (byte) pickupType;
                    npcExtrasNeeded = npcExtrasNeeded || pickupType == 1;
                    npcSpritesNeeded = npcSpritesNeeded || pickupType == 0;
                    updateItemBounds(i);
                    // updateItemBounds runs before the flag bit is read, so the stored flag is this
                    // value whatever updateItemBounds set.
                    itemPursue[i] = readBits(1) == 1;
                }
                return;
            case 8:
            case 11:
                {
                    // The layer arrays are split in two halves, each filled from both ends.
                    layerCapacity = count << 2;
                    layerTiles = new short[layerCapacity];
                    layerX = new short[layerCapacity];
                    layerY = new short[layerCapacity];
                    // Each half holds twice count entries, so all records fit even at one end of
                    // one half. count 3 gives capacity 12, back slots 0 to 5 and front slots 6 to
                    // 11.
                    layerHalf = layerCapacity >> 1;
                    backStart = 0;
                    backEnd = layerHalf - 1;
                    frontStart = layerHalf;
                    frontEnd = layerCapacity - 1;
                    backLowCount = 0;
                    backHighCount = 0;
                    frontHighCount = 0;
                    for (int i = 0; i < count; i++) {
                        short tile = (short) readBits(layerBits);
                        boolean front = readBits(1) == 1;
                        boolean fromEnd = readBits(1) == 1;
                        int slot;
                        // The front bit picks the half and the fromEnd bit picks the end the entry
                        // takes; that end then moves one step inward.
                        if (!front) {
                            slot = fromEnd ? backEnd : backStart;
                        } else {
                            slot = fromEnd ? frontEnd : frontStart;
                        }
                        layerTiles[slot] = tile;
                        layerX[slot] = (short) xs[i];
                        layerY[slot] = (short) ys[i];
                        if (!front) {
                            if (fromEnd) {
                                backHighCount++;
                                backEnd--;
                            } else {
                                backLowCount++;
                                backStart++;
                            }
                        } else if (fromEnd) {
                            frontHighCount++;
                            frontEnd--;
                        } else {
                            // debrisCount is not reset along with the other three counters.
                            debrisCount++;
                            frontStart++;
                        }
                    }
                    return;
                }
            case 9:
                // Each decoration has a 4-bit type; loadMap clears hasBackgroundLayer before decoding,
                // so it is true only when this group is present.
                hasBackgroundLayer = true;
                decorationCount = count;
                decorationTypes = new short[decorationCount];
                decorationX = new short[decorationCount];
                decorationY = new short[decorationCount];
                for (int i = 0; i < decorationCount; i++) {
                    decorationTypes[i] = (short) readBits(4);
                    decorationX[i] = (short) xs[i];
                    decorationY[i] = (short) ys[i];
                }
                return;
            case 10:
                // Player start: only the first position is used.
                setPlayerX(xs[0]);
                setPlayerY(ys[0]);
                updateHitBox();
                facingRight = readBits(1) == 1;
                facingFlags = facingRight ? 0 : 2;
                // A set bit gives frame offset 19 and a clear bit gives 0.
                playerAction = readBits(1) == 0 ? 0 : 19;
                // Health is read as a percentage and scaled to 1024: 50 gives 512 and 100 gives
                // 1024.
                energy = readBits(10) * 1024 / 100;
                return;
            case 12:
                switchX = new short[count];
                switchY = new short[count];
                switchFlags = new byte[count];
                for (int i = 0; i < count; i++) {
                    switchX[i] = (short) xs[i];
                    switchY[i] = (short) ys[i];
                    // Bit 1 is left clear, and the two data bits set 4 and 2, the same pair of
                    // values as tileFlags.
                    switchFlags[i] &= ~1;
                    switchFlags[i] |= readBits(1) == 1 ? 4 : 0;
                    switchFlags[i] |= readBits(1) == 1 ? 2 : 0;
                }
                return;
            case 13:
                platformCount = count;
                platformX = new short[platformCount];
                platformY = new short[platformCount];
                platformRangeX = new short[platformCount];
                platformRangeY = new short[platformCount];
                platformTypes = new byte[platformCount];
                platformActive = new boolean[platformCount];
                platformDirX = new byte[platformCount];
                platformDirY = new byte[platformCount];
                platformPhase = new byte[platformCount];
                platformTargetX = new short[platformCount];
                platformTargetY = new short[platformCount];
                // Each platform is 56 bits. The two 10-bit ranges and two 10-bit targets are in
                // tiles and converted to pixels, alongside 3 type bits, 1 active bit, 3 speed
                // bits, 3 delay bits and 6 phase bits.
                for (int i = 0; i < platformCount; i++) {
                    platformX[i] = (short) xs[i];
                    platformY[i] = (short) ys[i];
                    platformRangeX[i] = (short) (readBits(10) * 16);
                    platformRangeY[i] = (short) (readBits(10) * 16);
                    platformTypes[i] = (byte) readBits(3);
                    platformActive[i] = readBits(1) == 1;
                    platformDirX[i] = (byte) readBits(3);
                    platformDirY[i] = (byte) readBits(3);
                    platformPhase[i] = (byte) readBits(6);
                    platformTargetX[i] = (short) (readBits(10) * 16);
                    platformTargetY[i] = (short) (readBits(10) * 16);
                }
                return;
            case 14:
                {
                    // The arrays are sized to count, but only entry 0 is filled, and 3 bits are
                    // skipped once for the whole group. goalTotal rises by one per goal group and
                    // is not reset in this class.
                    goalCount = count;
                    goalTotal++;
                    goalX = new short[goalCount];
                    goalY = new short[goalCount];
                    goalStates = new byte[goalCount];
                    goalIds = new short[goalCount];
                    readBits(2);
                    readBits(1);
                    goalX[0] = (short) xs[0];
                    goalY[0] = (short) ys[0];
                    goalIds[0] = (short) idCounter++;
                    goalStates[0] = 2;
                    propsNeeded = true;
                    break;
                }
            default:
                break;
        }
    }

    // Number of bits needed to store values from 0 to count - 1.
    public static final int bitsFor(int count) {
        int bits = -1;
        // bits rises until count - 1 shifted right by it is zero: count 5 gives 3, count 2 gives
        // 1, and count 1 or less gives 0.
        while (count - 1 >> ++bits > 0) {}
        return bits;
    }

    /**
     * Must run before readBits; it rewinds to the first byte and drops any partly read byte.
     */
    public static final void setBitSource(byte[] data) {
        bitData = data;
        bitIndex = 0;
        bitByte = 0;
        bitsLeft = 0;
    }

    // Reads an unsigned value of the given width, least significant bits first.
    public final int readBits(int count) {
        int value = 0;
        int taken;
        for (int remaining = count; remaining > 0; remaining -= taken) {
            if (bitsLeft == 0) {
                // A new byte is loaded only when the current one is used up; reading past the end
                // of bitData throws ArrayIndexOutOfBoundsException.
                bitByte = bitData[bitIndex++] & 0xff;
                bitsLeft = 8;
            }
            taken = Math.min(remaining, bitsLeft);
            // The unread high bits of the current byte are shifted down, masked to taken bits, and
            // placed above the bits already gathered. Byte 0xB4 read as 3 bits gives 4, and the
            // next 2 bits give 2. A value that spans bytes takes its low bits from the earlier
            // byte.
            value |= (bitByte >> 8 - bitsLeft & ~(-1 << taken)) << count - remaining;
            bitsLeft -= taken;
        }
        return value;
    }

    // Follows the key sequence in cheatSequence; once it is complete, the next key picks a cheat.
    public final void handleCheatKey(int keys) {
        // Calls with no key pressed change nothing, so gaps between presses do not break the
        // sequence.
        if (keys == 0) {
            return;
        }
        // keys is a bit mask, and a key matches a step when it shares any bit with it. A miss
        // restarts the sequence, and the same key is tried again as its first step.
        if (cheatIndex < cheatSequence.length) {
            if ((keys & cheatSequence[cheatIndex]) != 0) {
                cheatIndex++;
                return;
            }
            cheatIndex = 0;
            if ((keys & cheatSequence[cheatIndex]) != 0) {
                cheatIndex++;
                return;
            }
        } else {
            // After the full sequence, the first key bit found in this order selects one cheat.
            // cheatIndex then returns to 0, so the sequence must be entered again for another
            // cheat.
            if ((keys & 0x20000) != 0) {
                lastPlayedStage = 14;
            } else if ((keys & 0x40000) != 0) {
                for (int i = 0; i <= 3; i++) {
                    unlockedFlags[i] = true;
                    movesUnlocked = true;
                }
                // Bits 0x3000000 are added to menuEntries[14], and its other bits are kept.
                menuEntries[14] = menuEntries[14] | 0x3000000;
            } else if ((keys & 0x80000) != 0) {
                // The skip, boss and win cheats act only in game state 17, yet in other states the
                // completed sequence is still used up.
                if (gameState == 17) {
                    levelComplete = true;
                    advanceLevel();
                }
            } else if ((keys & 0x100000) != 0) {
                fightMode = true;
            } else if ((keys & 0x200000) != 0) {
                if (gameState == 17) {
                    knockPlayerDown();
                    updateHitBox();
                    energy = 0;
                }
            } else if ((keys & 0x400000) != 0) {
                if (gameState == 17) {
                    cheatWin = true;
                }
            } else if ((keys & 0x800000) == 0 && (keys & 0x1000000) != 0) {
                debugDisplay = !debugDisplay;
            }
            cheatIndex = 0;
        }
    }

    /**
     * Event 0: the canvas was hidden, so the music stops.
     */
    public final void handleHide() {
        if (soundManager != null) {
            soundManager.stop(-1);
        }
    }

    /**
     * Puts the saved on/off option read into introShown into effect; introShown is all the state
     * it has.
     */
    public final void applyIntroShown(boolean on) {
        introShown = on;
    }

    /**
     * Menu rows are lineHeight + 2 apart.
     */
    public final int getMenuItemHeight() {
        return lineHeight + 2;
    }

    /**
     * Ends the dialog whose last page was read. The dialog laid its text out over the zone hint,
     * so no zone counts as active any more and the hint panel is down: the next findActiveZone
     * scans anew and lays out the hint of the zone the player stands in.
     */
    public final void closeDialog() {
        activeZone = -1;
        bottomPanelShown = false;
    }

    /**
     * Returns from a text page to the play it interrupted, as leaving the pause menu does.
     */
    public final void continueGame(boolean restart) {
        gameStarted = false;
        gameState = 17;
        restoreTextState();
        invalidate();
    }

    /**
     * Keeps demo enemy i of the moves browser in the demo: once it is down, it stands up again in
     * state 0.
     */
    public final void reviveDemoEnemy(int i) {
        if (i < enemyCount && enemyStunned[i]) {
            setEnemyState(i, 0);
        }
    }

    /**
     * The play view, redrawn every frame under the HUD: the scene, then the energy gauge below it.
     */
    public final void drawPlayView(Graphics g) {
        paintScene(g);
        paintGauge(g);
    }

    /**
     * The last layer of the scene. On the briefing and loading screens (states 16 and 20) it is the
     * random hint laid out for them, with its title; in play it only restores the clip for the HUD
     * drawn next.
     */
    public final void paintOverlayBottom(Graphics g) {
        if (gameState == 16 || gameState == 20) {
            drawTip(g);
        } else {
            restoreClip(g);
        }
    }

    /**
     * Puts the player in costume 0 (the normal one) or the alternate one for this stage.
     */
    public final void changeCostume(int costume) {
        altCostume = costume != 0;
    }
}
