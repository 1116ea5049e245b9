/*
 * Runs the per-frame logic and drawing for a game screen whose state lives entirely in static
 * fields. Two state machines, updateUnit and updateUnitInput, drive a single unit stored at index
 * 0 of the parallel unit arrays; cellKind[0] is the state, enemyTypes[0] is a countdown and
 * cellSprite[0] is the current animation. updateSpawns runs the level clock and a timed item, and
 * keeps up to six falling enemies in dense parallel arrays. The draw methods read the same fields
 * and subtract cameraX3/cameraY3 to turn world positions into screen positions.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

    /**
     * Time for the current frame. Every countdown here (enemyTypes[0], spawnTimerA/B, timeLimit,
     * bonusTimer2, messageTimer, spawnInterval) subtracts it once per update, so they all share
     * its unit with reload values such as 1000 and 10000.
     */
    public static int frameDelta;

    public static int lives;

    public static boolean paused;

    public static boolean dirty;

    public static boolean gameOver;

    public static boolean inputLocked2;

    public static boolean attackHeld;

    public static boolean gameOver2;

    public static boolean dashHeld;

    public static boolean ready;

    public static boolean charged;

    public static int screenWidth = 176;

    public static int screenHeight = 208;

    /**
     * Parallel to languageFiles: entry i of each array describes the same language, so both arrays
     * must keep the same order and length.
     */
    public String[] languageNames = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};

    public String[] languageFiles = {"EN.utf", "FR.utf", "IT.utf", "DE.utf", "ES.utf", "PO.utf"};

    public Image image = null;

    /**
     * Computed once at class load from screenWidth and screenHeight. Changing those later does not
     * update viewWidth, viewHeight or the final constants derived from them.
     */
    public static int viewWidth = screenWidth;

    /**
     * Leaves a 20-pixel strip below the view, which drawHud fills once gameStarted is set. With
     * the default height of 208 this gives 188.
     */
    public static int viewHeight = screenHeight - 20;

    /**
     * A quarter of viewHeight, which is 188 >> 2 = 47 at the default size. drawTitle places its
     * text 10 pixels below it.
     */
    public static final int panelY = viewHeight >> 2;

    public static boolean gameStarted;

    public static final int[] resourceIds = {18432, 18433};

    public static int levelIndex;

    public static int score;

    public static int hitCount;

    public static int cameraX;

    public static int cameraY;

    public static int cameraX2;

    public static Random random = new Random();

    public static int stage;

    public static int pendingAction;

    /**
     * Half the view width less a sixteenth: 88 - 11 = 77 at the default width of 176.
     */
    public static final int leftBound = (viewWidth >> 1) - (viewWidth >> 4);

    /**
     * Half the view height plus a sixteenth: 94 + 11 = 105 at the default view height of 188.
     */
    public static final int mapBottomLimit = (viewHeight >> 1) + (viewHeight >> 4);

    public static int cameraOffsetY;

    public static int cameraX3;

    public static int cameraY3;

    public static int attemptCount;

    public static int cameraX5;

    public static int cameraY4;

    /**
     * Both values start at 1. drawStageSelect highlights currentStage and draws every marker up to
     * highestUnlocked in the brighter colours.
     */
    public static int currentStage = 1;

    public static int highestUnlocked = 1;

    public static int rowStride;

    public static byte[] tileData;

    public static Sprite[] enemySprites;

    public static Sprite[] cursorSprites;

    public static Sprite[] itemSprites;

    public static Sprite[] blockSprites;

    public static Sprite[] enemySprites3;

    public static Sprite[] bonusSprites;

    public static int attackDelay;

    public static int dropCode;

    public static int aiIndex;

    public static boolean bossActive;

    public static boolean bossDefeated;

    public static int bossStage;

    public static int targetIndex;

    public static boolean bossEntered;

    public static int dropIdB;

    public static int spawnTimerA;

    public static int spawnTimerB;

    public static boolean blinkActive;

    public static int aiPatternCount;

    public static short[] aiPatternX;

    public static short[] aiPatternY;

    public static int animState;

    public static int playerX;

    public static int playerY;

    public static int targetX;

    public static int targetY;

    public static int hitWidth;

    public static int hitHeight;

    public static int baseOffset;

    public static boolean attacking3;

    public static boolean dashing;

    public static boolean climbing;

    public static boolean hitFromRight;

    public static int knockbackDir;

    public static boolean canGrab;

    public static boolean canMove;

    public static boolean busy;

    public static int aimX;

    public static int aimY;

    /**
     * Index 0 serves as the unit's countdown. The state machines subtract frameDelta, act once it
     * goes negative, then reload it with attackDelay, 1000, 10000 or cameraX2.
     */
    public static short[] enemyTypes;

    public static short[] enemyIds;

    /**
     * Index 0 is the unit's state. Each case in updateUnit and updateUnitInput handles one value
     * and moves to another simply by assigning it.
     */
    public static byte[] cellKind;

    /**
     * Index 0 holds the unit's current animation id. updateUnitInput reads it to choose the next
     * animation, and drawUnit reads it for the overlay on ids 63 to 65.
     */
    public static byte[] cellSprite;

    public static short[] aimX2;

    public static short[] aimY2;

    public static short[] enemyX;

    public static short[] posY;

    public static short[] boundsY;

    /**
     * Index 0 is the facing, either 0 or 2. It is chosen by which side the player is on, tested
     * through bit 2 in the stage-13 reach check, and passed as the last argument to drawSprite.
     */
    public static short[] enemyState;

    public static int entityCount;

    /**
     * Indexed by entity. updateSpawns stores here the enemy slot that owns the entity and rewrites
     * it whenever a slot is moved during removal.
     */
    public static short[] bulletYs;

    public static short[] bulletLives;

    public static short[] bulletAges;

    public static int actorCount;

    public static byte[] actorKinds;

    public static byte[] actorFlags;

    public static short[] actorX;

    public static short[] actorLinks;

    public static int bossTimer2;

    public static boolean bossActive2;

    public static int enemyCount;

    /**
     * Six-slot parallel arrays for falling enemies. Only indices below enemyCount are live, and
     * removal keeps them dense by moving the last slot into the freed one.
     */
    public static int[] enemyX2 = new int[6];

    public static int[] enemyY2 = new int[6];

    public static int[] enemyFrame2 = new int[6];

    public static byte[] directionStates = new byte[6];

    public static byte[] enemyKind2 = new byte[6];

    public static int[] enemyIndex = new int[6];

    public static boolean hardMode;

    /**
     * drawHud checks these in the fixed priority 3, 1, 2, 4, 5; index 0 is never read there.
     */
    public static boolean[] unlocked = new boolean[6];

    public static boolean exitRequested2;

    public static int killCount;

    public static int bonusA;

    public static boolean alertShown;

    public static boolean continueAvailable2;

    public static boolean retreating;

    public static int spawnInterval;

    public static int timeLimit;

    public static int bonusTimer2;

    public static boolean itemSpawned;

    public static boolean itemCollected;

    public static int messageTimer;

    public static boolean isNearExit;

    public static boolean bossTriggered;

    public static int commandType;

    public static StringBuffer textBuffer;

    /**
     * Steps the unit's state machine in cellKind[0] by one frame. action is compared with
     * animation ids that earlier branches started through setUnitAnim, and only when hasInput is
     * set, so each state follows a chain; in state 4, for example, action 8 starts 9 and action 9
     * ends the level. Every state sets bossActive again on each call.
     */
    public final void updateUnit(boolean hasInput, int action, boolean engaged, int unitX, int unitY) {
        switch (cellKind[0]) {
            case 0: {
                GameScreen.bossActive = true;
                // The countdown runs on every call in this state, but it is reloaded only when the
                // unit leaves for state 1.
                enemyTypes[0] -= frameDelta;
                if ((enemyTypes[0] < 0) && (action == 2)) {

                    setUnitAnim(1);
                    return;
                } else if (hasInput) {
                    if (action == 1) {

                        // With two pattern points the unit always steps to the other one. With
                        // more points it steps 1 or 2 at random, using the low bit of nextInt.
                        aiIndex += (aiPatternCount == 2) ? 1 : (1 + (random.nextInt() & 1));
                        if (aiIndex >= aiPatternCount) {

                            // A single subtraction is enough to wrap here because the step is at
                            // most 2. With 3 points, index 2 plus a step of 2 gives 4, which wraps
                            // to 1.
                            aiIndex -= aiPatternCount;
                        }
                        GameScreen.enemyX[0] = aiPatternX[aiIndex];
                        posY[0] = aiPatternY[aiIndex];
                        setUnitAnim(0);
                    } else if (action == 0) {
                        setUnitAnim(2);
                        // Leaving for state 1 reloads the countdown with attackDelay, so the first
                        // check in that state waits a full delay.
                        GameScreen.enemyTypes[0] = (short) attackDelay;
                        cellKind[0] = 1;
                    }
                }
            }
            return;
            case 1: {
                // Facing is 0 when the player is to the right of the unit, otherwise 2; an equal x
                // counts as left.
                enemyState[0] = (short) (((playerX - unitX) > 0) ? 0 : 2);
                GameScreen.bossActive = true;
                GameScreen.bossDefeated = true;
                enemyTypes[0] -= frameDelta;
                if (enemyTypes[0] < 0) {
                    // On expiry the branches have a fixed priority: engaged beats canGrab, which
                    // beats attacking3. At most one projectile is spawned per expiry.
                    if (engaged) {

                        setUnitAnim((random.nextInt() & 1) > 0 ? 3 : 5);
                        cellKind[0] = 3;
                    } else if (canGrab) {

                        spawnProjectile(playerX, playerY, 0, 0, (byte) 9);
                        bossEntered = false;
                    } else if (attacking3) {
                        // An animState of 0 or 2 spawns type 6 or 9, depending on dashing. An
                        // animState of 1 or 3 spawns type 7 or 8, depending on climbing. Any other
                        // animState spawns nothing.
                        if ((animState == 0) || (animState == 2)) {

                            spawnProjectile(playerX, playerY, 0, 0, dashing ? (byte) 6 : (byte) 9);
                        } else if ((animState == 1) || (animState == 3)) {

                            spawnProjectile(playerX, playerY, 0, 0, climbing ? (byte) 7 : (byte) 8);
                        }
                    }
                    // This reload also runs after the switch to state 3 just above, so state 3
                    // starts with a full attackDelay.
                    GameScreen.enemyTypes[0] = (short) attackDelay;
                }
                // Checked on every call, not only on expiry. While bossEntered is set, the unit
                // moves to state 2 with a countdown of 1000.
                if (bossEntered) {

                    cellKind[0] = 2;
                    GameScreen.enemyTypes[0] = 1000;
                }
            }
            return;
            case 2: {
                enemyState[0] = (short) (((playerX - unitX) > 0) ? 0 : 2);
                GameScreen.bossActive = true;
                GameScreen.bossDefeated = true;
                enemyTypes[0] -= frameDelta;
                if (hasInput) {
                    if (action == 1) {
                        // Tile index taken 8 pixels below the player's position.
                        int tileIdx = playerIndex(playerX, playerY + 8);
                        // Jump to a neighbouring tile that has a floor below
                        if (((tileData[(tileIdx + 2)] & 4) > 0) && ((tileData[((tileIdx + 2) - rowStride)] & 1) > 0)) {
                            // The right side is tried first. An index offset of 2 is paired with a
                            // 32-pixel move, and the unit lands at the player's height.
                            enemyX[0] = (short) (playerX + 32);
                            posY[0] = (short) playerY;
                            setUnitAnim(0);
                        } else if (((tileData[(tileIdx - 2)] & 4) > 0) && ((tileData[((tileIdx - 2) - rowStride)] & 1) > 0)) {
                            enemyX[0] = (short) (playerX - 32);
                            posY[0] = (short) playerY;
                            setUnitAnim(0);
                        } else {
                            setUnitAnim(1);
                            cellKind[0] = 0;
                        }
                        return;
                    } else if (action == 0) {
                        // Action 0 sends the unit to state 3 with a countdown of 1000.
                        setUnitAnim(2);
                        GameScreen.enemyTypes[0] = 1000;
                        cellKind[0] = 3;
                        return;
                    }
                }
                // On expiry, bossEntered keeps the unit in state 2 and waits another 10000;
                // otherwise the unit falls back to state 1.
                if (enemyTypes[0] < 0) {
                    if (bossEntered) {

                        GameScreen.enemyTypes[0] = 10000;
                        setUnitAnim(1);
                    } else {
                        cellKind[0] = 1;
                    }
                }
            }
            return;
            case 3: {
                enemyState[0] = (short) (((playerX - unitX) > 0) ? 0 : 2);
                GameScreen.bossActive = true;
                GameScreen.bossDefeated = true;
                enemyTypes[0] -= frameDelta;
                // Once the countdown has expired and animation 2 reports, the unit picks 3 or 5 at
                // random and stays in state 3.
                if ((enemyTypes[0] < 0) && (action == 2)) {

                    setUnitAnim((random.nextInt() & 1) > 0 ? 3 : 5);
                    cellKind[0] = 3;
                }
                if (hasInput) {
                    if ((action == 3) || (action == 5)) {

                        // The follow-up is animation 4 when cellSprite[0] is 3, otherwise 6.
                        // sendEvent(10) fires on every follow-up, whether or not anything is hit.
                        setUnitAnim((cellSprite[0] == 3) ? 4 : 6);
                        sendEvent(10);
                        if (engaged && !isDialogActive()) {

                            // A hit on the player applies damage equal to hitCount, clears
                            // attacking3, sets bossStage to -1, drops any held projectile and
                            // starts frame 45. hitFromRight is true when the player's x is less
                            // than the unit's, which gives a knockbackDir of 0; otherwise
                            // knockbackDir is 2.
                            takeDamage(hitCount, false, true);
                            attacking3 = false;
                            bossStage = -1;
                            if (targetIndex >= 0) {

                                // A targetIndex of -1 means nothing is held. Resetting it after
                                // removal stops a later hit from removing the same index again.
                                removeProjectile(targetIndex);
                                targetIndex = -1;
                                bossEntered = false;
                            }
                            hitFromRight = playerX < unitX;
                            knockbackDir = hitFromRight ? 0 : 2;
                            setFrame(45);
                        } else {
                            if (currentStage == 13) {
                                // Only on stage 13, actors are scanned from last to first. The
                                // first actor of kind 8 whose flag is not 5 and that lies within
                                // reach on the facing side takes the hit.
                                for (int i = actorCount - 1; i >= 0; i--) {
                                    if ((actorKinds[i] == 8) && (actorFlags[i] != 5)) {
                                        int diffX = enemyX[0] - actorX[i];
                                        boolean hit;
                                        if ((enemyState[0] & 2) > 0) {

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
                                            // actorLinks counts the hits an actor has left. Once
                                            // it goes below zero, hitPlayer(600) runs. The return
                                            // means at most one actor is hit per strike.
                                            actorLinks[i]--;
                                            setMonsterState(i, 3);
                                            sendEvent(12);
                                            if (actorLinks[i] < 0) {
                                                hitPlayer(600);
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
                        setUnitAnim(1);
                        cellKind[0] = 0;
                    }
                }
            }
            return;
            case 4: {
                // blinkActive is raised on every call in this state and cleared only when action 9
                // leaves it.
                GameScreen.blinkActive = true;
                GameScreen.bossActive = true;
                if (hasInput) {
                    if (action == 8) {

                        setUnitAnim(9);
                    } else if (action == 9) {

                        // The final step counts a kill, raises exitRequested2 and calls
                        // advanceLevel.
                        GameScreen.blinkActive = false;
                        GameScreen.killCount++;
                        GameScreen.exitRequested2 = true;
                        advanceLevel();
                    }
                }
            }
            return;
            case 5: {
                GameScreen.bossActive = true;
                if (hasInput) {
                    if (action == 7) {

                        // State 5 only waits for action 7, then returns to state 0 with animation
                        // 1.
                        setUnitAnim(1);
                        cellKind[0] = 0;
                    }
                }
            }
        }
    }

    /**
     * A second state machine for the unit, keyed on its current animation in cellSprite[0]. It
     * compares the otherX/otherY position with the player's position. On a frame where hasInput is
     * set, the ending animation picks the next one through setBossAnim.
     */
    public final void updateUnitInput(boolean hasInput, boolean canAct, int otherX, int otherY) {
        // Outside states 4 to 6, and while not climbing, bossTriggered causes 10 damage, animation
        // 46 and continueAvailable2 on every call; bossTriggered is not cleared here. State 6
        // later uses continueAvailable2 to choose 79 over 42.
        if (bossTriggered && (cellKind[0] != 4) && (cellKind[0] != 5) && (cellKind[0] != 6) && !isClimbing()) {
            hitPlayer(10);
            setBossAnim(46);
            continueAvailable2 = true;
        }
        // Copied once into a local, so setBossAnim calls later in this method do not change the
        // value the chain tests.
        byte sprite = cellSprite[0];
        switch (cellKind[0]) {
            case 1: {
                GameScreen.bossDefeated = true;
                GameScreen.bossActive = true;
                enemyTypes[0] -= frameDelta;
                // Outside the band from 225 to 255, the unit turns toward 240 and plays 60. An
                // otherX of 200 gives facing 0 and an otherX of 300 gives facing 2; an animation
                // 60 that is already running is left alone.
                if ((otherX <= 224) || (otherX >= 256)) {

                    enemyState[0] = (short) ((otherX < 240) ? 0 : 2);
                    if (sprite != 60) {

                        setBossAnim(60);
                        return;
                    }
                    break;
                }
                // Inside the band, a running 59 or 60 is replaced by 7, facing 2.
                if ((sprite == 60) || (sprite == 59)) {

                    enemyState[0] = 2;
                    setBossAnim(7);
                }
                if (!hasInput) {
                    break;
                }
                // On each report the chain runs 7, then 10, then 19.
                if (sprite == 7) {

                    setBossAnim(10);
                    return;
                }
                if (sprite == 10) {

                    setBossAnim(19);
                    return;
                }
                if (sprite == 6) {

                    // Animation 6 ends the sequence: retreating is cleared and 59 plays. At an
                    // otherY of 112 popup 286 is shown; otherwise the unit enters state 3 with a
                    // countdown of 1000.
                    retreating = false;
                    setBossAnim(59);
                    if (otherY == 112) {

                        showPopup(286);
                    } else {

                        GameScreen.enemyTypes[0] = 1000;
                        GameScreen.cellKind[0] = 3;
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
                spawnTimerA -= GameScreen.frameDelta;
                spawnTimerB -= GameScreen.frameDelta;
                if (!hasInput) {
                    // While one of these attack animations is playing, the idle logic is skipped;
                    // animation 19 returns early as well.
                    if ((sprite != 11) && (sprite != 7) && (sprite != 6) && (sprite != 61) && (sprite != 62) && (sprite != 63)
                            && (sprite != 64) && (sprite != 65) && (sprite != 36) && (sprite != 37) && (sprite != 38) && (sprite != 39)) {
                        if (sprite == 19) {
                            return;
                        }
                        // On a different row from the player, with no dialog open, the unit
                        // retreats to state 3 for 1000.
                        if ((otherY != playerY) && !isDialogActive()) {

                            setBossAnim(59);
                            GameScreen.cellKind[0] = 3;
                            enemyTypes[0] = 1000;
                            return;
                        }
                        enemyState[0] = (short) ((otherX < playerX) ? 0 : 2);
                        // On the same row at a different x, an idle 59 changes to 60.
                        if ((otherX != playerX) && (otherY == playerY) && (cellSprite[0] == 59)) {

                            setBossAnim(60);
                        }
                        if (canAct) {
                            // spawnTimerB is checked before spawnTimerA. With A at -5 and B at
                            // 200, animation 7 plays and A resets to 8000; with neither expired,
                            // animation 36 plays.
                            if (spawnTimerB < 0) {

                                setBossAnim(61);
                                spawnTimerB = 5000;
                                return;
                            }
                            if (spawnTimerA < 0) {

                                setBossAnim(7);
                                spawnTimerA = 8000;
                                return;
                            }
                            setBossAnim(36);
                            return;
                        }
                    }
                    break;
                }
                if (sprite == 7) {

                    setBossAnim(11);
                    return;
                }
                if (sprite == 11) {

                    setBossAnim(19);
                    return;
                }
                // After 6, 62 or 65, an open dialog makes the unit retreat to state 3; otherwise
                // it resumes animation 60.
                if ((sprite == 6) || (sprite == 62) || (sprite == 65)) {
                    if (isDialogActive()) {

                        retreating = true;
                        setBossAnim(59);
                        enemyTypes[0] = 1000;
                        GameScreen.cellKind[0] = 3;
                    } else {

                        setBossAnim(60);
                    }
                    return;
                }
                if (sprite == 61) {
                    // When 61 ends and canAct is set, the player is moved onto the otherX/otherY
                    // position, frame 66 starts and damage equal to cameraY is applied; otherwise
                    // the unit returns to 59.
                    if (canAct) {

                        setBossAnim(62);
                        setFrame(66);
                        knockbackDir = (otherX < playerX) ? 2 : 0;
                        enemyState[0] = (short) ((otherX < playerX) ? 0 : 2);
                        setPlayerX(otherX);
                        setPlayerY(otherY);
                        takeDamage(cameraY, false, true);
                    } else {

                        setBossAnim(59);
                    }
                    return;
                }
                // This is a three-hit chain: 36, 38 and 63 each apply damage equal to cameraX when
                // canAct is set and no dialog is open, and the links 37, 39 and 64 only advance.
                // The first two hits pass true as the second argument; the third passes false and
                // also starts frame 46.
                if (sprite == 36) {

                    setBossAnim(37);
                    if (canAct && !isDialogActive()) {

                        knockbackDir = (otherX > playerX) ? 0 : 2;
                        takeDamage(cameraX, true, true);
                        sendEvent(9);
                    }
                    return;
                }
                if (sprite == 37) {

                    setBossAnim(38);
                    return;
                }
                if (sprite == 38) {

                    setBossAnim(39);
                    if (canAct && !isDialogActive()) {

                        knockbackDir = (otherX > playerX) ? 0 : 2;
                        takeDamage(cameraX, true, true);
                        sendEvent(9);
                    }
                    return;
                }
                if (sprite == 39) {

                    setBossAnim(63);
                    return;
                }
                if (sprite == 63) {

                    setBossAnim(64);
                    if (canAct && !isDialogActive()) {

                        knockbackDir = (otherX > playerX) ? 0 : 2;
                        takeDamage(cameraX, false, true);
                        sendEvent(9);
                        setFrame(46);
                    }
                    return;
                }
                if (sprite == 64) {

                    setBossAnim(65);
                    return;
                }
                // Any other animation falls back to 59.
                setBossAnim(59);
                return;
            }
            case 3: {
                GameScreen.bossDefeated = true;
                GameScreen.bossActive = true;
                enemyTypes[0] -= frameDelta;
                if (sprite != 59) {

                    setBossAnim(59);
                }
                // A unit on the player's row, not retreating and with no dialog open, goes
                // straight to state 2. The retreating flag set in state 2 holds the unit here
                // until the countdown sends it to state 1, where animation 6 clears the flag.
                if ((otherY == playerY) && !retreating && !isDialogActive()) {

                    cellKind[0] = 2;
                    return;
                } else if (enemyTypes[0] < 0) {

                    cellKind[0] = 1;
                }
            }
            break;
            case 4: {
                // States 4 to 6 clear bossDefeated, while states 1 to 3 set it.
                GameScreen.bossDefeated = false;
                GameScreen.bossActive = true;
                enemyTypes[0] -= frameDelta;
                if (enemyTypes[0] < 0) {
                    // On expiry, animation 80 becomes 59 with another 1000. Animation 59 moves the
                    // unit to state 2, first stepping it down 16 pixels and playing 19 when the
                    // player is lower.
                    if (sprite == 80) {

                        setBossAnim(59);
                        enemyTypes[0] = 1000;
                    } else if (sprite == 59) {
                        if (playerY > otherY) {

                            setBossAnim(19);
                            posY[0] += 16;
                            // boundsY is kept 38 pixels above posY.
                            boundsY[0] = (short) (posY[0] - 38);
                        }
                        GameScreen.cellKind[0] = 2;
                    }
                }
            }
            break;
            case 5: {
                GameScreen.bossDefeated = false;
                GameScreen.bossActive = true;
                GameScreen.blinkActive = true;
                if (hasInput) {
                    // Animation 48 ends the level, as state 4 of updateUnit does. Animation 45 or
                    // 46 leads to 47, and any other animation, 47 included, restarts 46.
                    if (sprite == 48) {

                        GameScreen.blinkActive = false;
                        GameScreen.killCount++;
                        GameScreen.exitRequested2 = true;
                        advanceLevel();
                    } else if ((sprite == 46) || (sprite == 45)) {

                        setBossAnim(47);
                    } else {

                        setBossAnim(46);
                    }
                }
            }
            break;
            case 6: {
                GameScreen.bossDefeated = false;
                GameScreen.bossActive = true;
                if (hasInput) {
                    if (sprite == 48) {

                        // After 48, continueAvailable2 chooses 79 instead of 42.
                        setBossAnim(continueAvailable2 ? 79 : 42);
                    } else if ((sprite == 46) || (sprite == 45)) {

                        setBossAnim(47);
                    } else if (sprite == 79) {

                        // Animation 79 leads to 80 and state 4, with the countdown taken from
                        // cameraX2.
                        setBossAnim(80);
                        enemyTypes[0] = (short) cameraX2;
                        GameScreen.cellKind[0] = 4;
                    } else {

                        // Anything else returns the unit to 59 and state 2.
                        setBossAnim(59);
                        GameScreen.cellKind[0] = 2;
                    }
                }
            }
        }
    }

    /**
     * Runs timed level events for one frame: the clock, camera delays, one item and up to six
     * falling enemies. It does nothing while alertShown is set unless bossActive2 is also set.
     */
    public final void updateSpawns() {
        if (!bossActive2 && alertShown) {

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
        // Below 10000 remaining, setCameraDelay(10000) runs on every call while bossTimer2 is not
        // positive. Above that, a delay of 2000 is requested once every 30000.
        if (timeLimit < 10000) {
            if (bossTimer2 <= 0) {

                setCameraDelay(10000);
            }
        } else {

            bonusTimer2 -= frameDelta;
            if (bonusTimer2 < 0) {

                setCameraDelay(2000);
                bonusTimer2 = 30000;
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
                spawnItem(aiPatternX[idx], aiPatternY[idx], 6, (byte) (idx & 1), -1, (idx & 2) >> 1 == 1);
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
                if (enemyCount < 6) {

                    // Drop a new enemy at a random column
                    int rnd = random.nextInt();
                    // Gives an x from 160 to 400 in steps of 16; rnd & 15 equal to 5 gives 240.
                    // The direction |(rnd & 3) - 1| * 3 gives 3, 0, 3 or 6.
                    int spawnX = ((rnd & 15) + 10) * 16;
                    enemyX2[enemyCount] = spawnX;
                    enemyY2[enemyCount] = 0;
                    directionStates[enemyCount] = (byte) (Math.abs((rnd & 3) - 1) * 3);
                    setSlotState(enemyCount, (byte) 0);
                    spawnItem(spawnX, 608, 9, (byte) (rnd & 1), enemyCount, (rnd & 2) >> 1 == 1);
                    // The new slot takes entityCount - 1, so it depends on spawnItem having added
                    // its entity last.
                    enemyIndex[enemyCount] = entityCount - 1;
                    enemyCount++;
                }
            }
        }
        // The loop runs backwards so that moving the last slot into i never skips a slot; the
        // moved slot has already been processed on this frame.
        for (int i = enemyCount - 1; i >= 0; i--) {

            // A false result from updateAnimation marks the slot for removal, which applies only
            // to kinds 1 and 2.
            boolean shouldRemove = !updateAnimation(enemyFrame2[i], frameDelta);
            enemyY2[i] += fallStep;
            if (!alertShown) {
                if (enemyKind2[i] == 0) {

                    int act2Id = enemyIndex[i];
                    // The enemy's 30x30 box, centred on its position, is tested against a 38x38
                    // box at the entity's bulletLives/bulletAges position.
                    if (rectsOverlap(enemyX2[i] - 15, enemyY2[i] - 15, 30, 30, bulletLives[act2Id], bulletAges[act2Id], 38, 38)) {

                        setSlotState(i, (byte) 2);
                        setEntityState(act2Id, 7);
                    } else if (rectsOverlap(enemyX2[i] - 15, enemyY2[i] - 15, 30, 30, targetX, targetY, hitWidth, hitHeight)
                            && ((animState == 8) || (animState == 10) || (animState == 15) || (animState == 19) || (animState == 20))) {

                        setSlotState(i, (byte) 2);
                        setEntityState(act2Id, 3);
                        bonusA++;
                        if (hardMode) {

                            // In hard mode the damage amount passed is -levelIndex.
                            takeDamage(-levelIndex, false, true);
                        }
                    } else if (rectsOverlap(enemyX2[i] - 15, enemyY2[i] - 15, 30, 30, aimX, aimY, 1, 1)) {

                        // The aim point is tested as a 1x1 box; touching it clears busy and
                        // canMove.
                        busy = false;
                        canMove = false;
                        setSlotState(i, (byte) 1);
                        setEntityState(act2Id, 3);
                        bonusA++;
                    } else if (!alertShown) {

                        // With no collision, the enemy's position is passed to queueBoundary.
                        queueBoundary(enemyX2[i], enemyY2[i]);
                    }
                } else if ((enemyKind2[i] == 2) || (enemyKind2[i] == 1)) {
                    if (shouldRemove) {

                        // Move the last slot into this one
                        GameScreen.enemyCount -= 1;
                        // The last live slot is copied into i and its entity's bulletYs entry is
                        // pointed at i. Frame ids are swapped rather than copied, so the freed
                        // tail keeps the old one. When i is itself the last slot, the copy is onto
                        // itself.
                        GameScreen.enemyX2[i] = enemyX2[enemyCount];
                        GameScreen.enemyY2[i] = enemyY2[enemyCount];
                        GameScreen.directionStates[i] = directionStates[enemyCount];
                        GameScreen.enemyKind2[i] = enemyKind2[enemyCount];
                        GameScreen.enemyIndex[i] = enemyIndex[enemyCount];
                        bulletYs[enemyIndex[i]] = (short) i;
                        int swapFrame = enemyFrame2[i];
                        enemyFrame2[i] = enemyFrame2[enemyCount];
                        enemyFrame2[enemyCount] = swapFrame;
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
        int startY = screenHeight >> 2;
        int startX = (screenWidth - 56 - 26) >> 1;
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
        clearLog();
        // clearLog runs before the append. The label is text 71 followed by the stage number,
        // drawn with anchor 17, which is HCENTER | TOP.
        textBuffer.append(getText(71)).append(String.valueOf(currentStage));
        drawText(g, textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 17);
        paintList(g);
    }

    /**
     * Draws frames 0 and 1 of enemySprites at x positions cameraX5 and cameraY4, both on row
     * GameConfig.iconY.
     */
    public final void drawLifeIcons(Graphics g, boolean showTimer, boolean showScore) {
        if (showTimer) {

            drawSprite(g, enemySprites, 0, cameraX5, GameConfig.iconY, 0);
        }
        if (showScore) {

            drawSprite(g, enemySprites, 1, cameraY4, GameConfig.iconY, 0);
        }
    }

    public final void drawBackground(Graphics g) {
        // A black band with pad 100, then panel part 3 every 4 pixels at y viewHeight - 100, which
        // is 88 by default.
        drawBlackBand(g, 100);
        for (int x = 0; x < screenWidth; x += 4) {

            drawPanelPart(g, x, viewHeight - 100, 3);
        }
    }

    public static final void drawBlackBand(Graphics g, int pad) {
        g.setColor(0);
        // The band starts at y 32 with height viewHeight - 30 - pad; at the default size with pad
        // 100 that is 58 rows. A pad above viewHeight - 30 makes the height zero or less.
        g.fillRect(0, 32, viewWidth, viewHeight - 30 - pad);
    }

    public final void drawEnemies(Graphics g) {
        for (int i = enemyCount - 1; i >= 0; i--) {
            // Only enemies inside inHitArea are drawn, offset by the same camera values that
            // drawUnit uses.
            if (inHitArea(enemyX2[i], enemyY2[i])) {

                drawSprite(g, enemySprites3, enemyFrame2[i], enemyX2[i] - cameraX3, enemyY2[i] - cameraY3, 0);
            }
        }
    }

    public final void drawHud(Graphics g) {
        if (gameStarted) {

            // Once the game has started, the 20-pixel strip below the view is filled black with a
            // white line and then a grey line along its top.
            g.setColor(0);
            g.fillRect(0, viewHeight, viewWidth, 20);
            g.setColor(16777215);
            g.drawLine(0, viewHeight, viewWidth, viewHeight);
            g.setColor(8421504);
            g.drawLine(0, viewHeight + 1, viewWidth, viewHeight + 1);
            return;
        }
        // Before the start, cursor frame 8 is drawn at y screenHeight.
        drawSprite(g, cursorSprites, 8, 0, screenHeight, 0);
        // When text 37 contains character 250, a short diagonal stroke is drawn near x 15 to 17.
        // When it contains 252, two single pixels are drawn at x 15 and 17. getText(37) is called
        // for each test.
        if (getText(37).indexOf(250) != -1) {

            g.setColor(10526880);
            g.drawLine(15, screenHeight - 5, 17, screenHeight - 7);
        } else if (getText(37).indexOf(252) != -1) {

            g.setColor(10526880);
            g.drawLine(15, screenHeight - 7, 15, screenHeight - 7);
            g.drawLine(17, screenHeight - 7, 17, screenHeight - 7);
        }
        if (pendingAction == 0) {
            boolean found = false;
            int hudIcon = -1;
            // The first flag set in priority order 3, 1, 2, 4, 5 picks icon 4, 1, 3, 2 or 0; found
            // is true exactly when hudIcon is 0 or more.
            if (unlocked[3]) {

                found = true;
                hudIcon = 4;
            } else if (unlocked[1]) {

                found = true;
                hudIcon = 1;
            } else if (unlocked[2]) {

                found = true;
                hudIcon = 3;
            } else if (unlocked[4]) {

                found = true;
                hudIcon = 2;
            } else if (unlocked[5]) {

                found = true;
                hudIcon = 0;
            }
            if (found) {

                // The icon sits 27 pixels above the target, shifted by baseOffset. isNearExit adds
                // a second copy 8 pixels higher.
                itemSprites[hudIcon].draw(g, targetX + baseOffset - cameraX3, targetY - cameraY3 - 27, 0);
                if (isNearExit) {

                    itemSprites[hudIcon].draw(g, targetX + baseOffset - cameraX3, (targetY - cameraY3) - 27 - 8, 0);
                }
            }
        }
    }

    public final void drawHeader(Graphics g, boolean dark) {
        if (dark) {

            // The dark variant is plain black 32 rows high, covering the rows where the other
            // variant draws its lines.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 32);
            return;
        }
        g.setColor(2105384);
        g.fillRect(0, 0, screenWidth, 30);
        g.setColor(8421504);
        g.drawLine(0, 30, screenWidth, 30);
        g.setColor(16777215);
        g.drawLine(0, 31, screenWidth, 31);
        // A negative commandType hides the title; otherwise the text is upper-cased and centred at
        // y 12.
        if (commandType >= 0) {

            setTextFont(16);
            drawText(g, getText(commandType).toUpperCase(), screenWidth >> 1, 12, 17);
        }
    }

    public final void drawSideBars(Graphics g) {
        // The colour is set to 0 before the row of panel part 1 at y 36. The 2-pixel bars then run
        // the full screen height at both edges of the view width.
        g.setColor(0);
        for (int x = 0; x < screenWidth; x += 4) {

            drawPanelPart(g, x, 36, 1);
        }
        g.setColor(2850);
        g.fillRect(0, 0, 2, screenHeight);
        g.fillRect(viewWidth - 2, 0, 2, screenHeight);
    }

    public final void drawTitle(Graphics g) {
        setTextFont(16);
        // Anchor 20 is TOP | LEFT, so text 67 starts 10 pixels in and 10 pixels below panelY.
        drawText(g, getText(67), 10, panelY + 10, 20);
        paintList(g);
    }

    public final void drawUnit(Graphics g) {
        short unitX = enemyX[0];
        short unitY = posY[0];
        int ofsX = unitX - cameraX3;
        int ofsY = unitY - cameraY3;
        // The unit is drawn with frame enemyIds[0], and its facing enemyState[0] is passed as the
        // last argument.
        drawSprite(g, blockSprites, enemyIds[0], ofsX, ofsY, enemyState[0]);
        // The overlay appears only when dropCode is 2 and the animation is 63 to 65, the third hit
        // of the chain in updateUnitInput.
        if ((dropCode == 2) && (cellSprite[0] >= 63) && (cellSprite[0] <= 65)) {

            drawSprite(g, bonusSprites, dropIdB, ofsX, ofsY, enemyState[0]);
        }
        // On stage 17, unless alertShown is set, a health bar is drawn from aimX2[0] and aimY2[0]
        // at the unit's screen position.
        if ((stage == 17) && !alertShown) {

            drawHealthBar(g, aimX2[0], aimY2[0], ofsX, ofsY);
        }
    }
}
