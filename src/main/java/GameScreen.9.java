/*
 * Runs one update of the player in a tile-based platformer, turning key flags and the current
 * action number `acting` into movement, action changes, collision responses and effects on objects
 * and enemies. All state is static and shared. Key flags and `dt` must be set before
 * `updatePlayer` runs, and the tile map, object and enemy arrays must already be loaded. Each call
 * goes through fixed stages: apply the queued `nextAction` once timer 5 is idle, run timed upkeep,
 * read input through a switch on `acting`, sweep the hit box against tiles to clip or redirect the
 * step, then add the step to the 8.8 fixed-point position and refresh the hit box and camera.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    /**
     * Elapsed time for this update. It accumulates into `tapTimer` and `drainTimer` and scales air
     * steering, where a speed of 30 is multiplied by `dt` and shifted right by 8.
     */
    public static int dt;
    public static int totalTime;
    /**
     * Held flags drive continuous movement and Pressed flags trigger one-shot transitions.
     * Released flags end a walk or climb step even while the opposite direction is still held.
     */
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
    public String[] languageNames = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};
    public Image cachedImage = null;
    /**
     * Computed once from `screenWidth` when the class initialises, so it keeps the value
     * `BaseCanvas` has at that moment.
     */
    public static int halfScreenWidth = screenWidth >> 1;
    public static boolean paused;
    public static boolean suspended;
    public static int viewX;
    public static int viewY;
    public static int viewTargetX;
    public static int viewTargetY;
    public static int viewSpeedX;
    public static int viewSpeedY;
    public static int viewShake;
    public static final int fullScreenHeight = screenHeight;
    public static int hazardDrain;
    public static int healthRegen;
    public static int messageCount;
    /**
     * Half plus one sixteenth of `viewHeight`; for a `viewHeight` of 320 this is 160 + 20 = 180.
     */
    public static final int textBaseY = (viewHeight >> 1) + (viewHeight >> 4);
    public static int pendingCommand;
    /**
     * Level 1 shows interaction hint icon 5 and disables direction double-taps and the forward
     * object throw.
     */
    public static int currentLevel = 1;
    public static int mapColumns;
    /**
     * Per-tile flags in row-major order with `mapColumns` tiles per row, so ±1 is a horizontal
     * neighbour and ±`mapColumns` a vertical one. Walls, ceilings and grip points test bit value
     * 2, while climb edges test bit value 1 on neighbouring tiles.
     */
    public static byte[] tileCollisionFlag;
    /**
     * Limits for the player position: X is clamped to [`scrollBoundsX1`, `scrollBoundsX2`], and Y
     * only from below by `scrollBoundsY1`.
     */
    public static int scrollBoundsY1;
    public static int scrollBoundsX1;
    public static int scrollBoundsX2;
    public static boolean tutorialActive;
    public static boolean tutorialStepReady;
    /**
     * Counts down once per fire press during actions 74 and 75; the mash ends when it goes below
     * zero, so a value of 3 needs four presses (2, 1, 0, -1).
     */
    public static int mashCounter;
    public static int mashEventId;
    public static boolean mashing;
    public static int idleAction;
    /**
     * The action number the state machine dispatches on; the code reads it right after `setFrame`
     * to decide the new action's entry effects.
     */
    public static int acting;
    public static int energy;
    /**
     * Player position in 8.8 fixed point; `compX` and `compY` are these values shifted right by 8.
     */
    public static int xFrac;
    public static int yFrac;
    public static int compX;
    public static int compY;
    /**
     * Y at the start of a fall, refreshed every update while in actions 45, 46 or 66; a later
     * landing compares against it to apply fall damage.
     */
    public static int fallStartY;
    /**
     * The player hit box refreshed by `updateHitBox`. Collision sweeps start from its leading edge
     * in the direction of travel.
     */
    public static int box1_left;
    public static int box1_top;
    public static int box1_width;
    public static int box1_height;
    /**
     * Gap kept between the player and a wall or surface when snapping during climbs and jumps 15
     * and 17.
     */
    public static int climbInsetX;
    public static int climbInsetY;
    /**
     * A value of -1 means nothing is queued. Any other value becomes the action via `setFrame` on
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
    public static int touchedObject;
    /**
     * Enemy and object indices use -1 for none; the `>= 0` checks below guard the array accesses.
     */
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
    public static boolean interactBlocked;
    public static boolean followAnchor;
    public static int focusX;
    public static int focusY;
    public static int anchorX;
    public static int anchorY;
    /**
     * Parallel per-object arrays sharing the index held in `touchedObject`, `heldObject` and
     * `focusObject`.
     */
    public static boolean[] objActivated;
    public static boolean[] objHeld;
    public static byte[] objGroup;
    public static byte[] objCategory;
    public static byte[] objType;
    public static short[] objX;
    public static short[] objLeft;
    public static short[] objTop;
    public static short[] objDir;
    public static short[] platformY;
    public static boolean[] enemyFacingRight;
    public static short[] enemyX;
    public static short[] enemyTop;
    public static int hitTileIndex;
    public static int hitTileX;
    public static int hitTileY;
    public static boolean targetOnLeft;
    public static boolean actionTriggered;
    public static boolean throwActive;
    /**
     * Countdown set to 30 for a thrown enemy or 38 for a thrown object; `throwTime` keeps the
     * starting value.
     */
    public static int throwTimer;
    public static int throwTime;
    /**
     * Remaining landing targets; each landing in action 69 decrements it, and progress is shown as
     * (10 - `targetsLeft`) out of 10.
     */
    public static int targetsLeft;
    public static boolean inHazardZone;
    public static boolean messagesEnabled = true;
    /**
     * Hint flags set here: 1 after a long fall, 2 enables the dive in jumps 15 and 17, 3 and 4
     * point the turn direction while holding, 5 marks something usable.
     */
    public static boolean[] hintIcons = new boolean[6];
    public static boolean[] abilityUnlocked = new boolean[7];
    public static boolean exitMessagePending;
    /**
     * Entries 1 and 2 are the X and Y offsets from the player used to place `focusX` and `focusY`.
     */
    public static short[] focusOffset = new short[4];
    public static boolean messageVisible;
    public static int messageLine;
    public static int messagePage;
    public static boolean messageAcknowledged;
    public static boolean inputLocked;
    public static boolean autoMove;
    public static int focusObject;
    public static int focusEnemy;
    public static int[] messageArgs;
    public static int[] messageIds;
    public static boolean messageModal;
    public static boolean statusFading;
    public static int statusTimer;
    public static boolean hintLatched;
    public static boolean isFourSprite;
    public static String statusText;
    public static StringBuffer textBuffer;
    public static boolean hasExtraLife;

    /**
     * Returns early in two cases: auto-move, and the out-of-energy case with no extra life. In
     * both cases collision, hit box and camera are skipped for that update.
     */
    public final void updatePlayer() {
        isFourSprite = false;
        // True when timer 5 reports nothing running; queued actions are applied only then, so a
        // playing animation finishes before `nextAction` replaces it.
        boolean timerIdle = !updateTimer(5, dt);
        if (acting == 56) {
            updateTimer(6, dt);
        }
        // Actions in this list keep `anchorX` and `anchorY` tied to the focused enemy or object
        // while auto-moving.
        followAnchor = acting == 55 || acting == 15 || acting == 71 || acting == 18 || acting == 69 || acting == 84
                || acting == 17 || acting == 34 || acting == 35 || acting == 85;
        // Auto-move shifts the player by the base step along the facing bits with no input and no
        // tile collision, then returns before timers, the hit box and the camera update.
        if (autoMove) {
            setPositionX(compX + ((facingFlags & 2) != 0 ? -moveAmountX : moveAmountX));
            setPositionY(compY + ((facingFlags & 1) != 0 ? -moveAmountY : moveAmountY));
            if (followAnchor) {
                // An enemy focus wins over an object focus; the object anchor is set only when no
                // enemy is focused.
                if (focusEnemy >= 0) {
                    anchorX = enemyX[focusEnemy];
                    anchorY = enemyTop[focusEnemy] + 15;
                    return;
                }
                if (focusObject >= 0) {
                    anchorX = objX[focusObject];
                    anchorY = objTop[focusObject] + 19;
                }
            }
            return;
        }
        if (!inputLocked && timerIdle) {
            actionTriggered = false;
            if (acting == 48) {
                // Out of energy in action 48: without an extra life the screen changes and the
                // update ends; with one, recovery action 42 is queued.
                if (energy <= 0) {
                    if (!hasExtraLife) {
                        showScreen(285);
                        return;
                    }
                    nextAction = 42;
                }
            } else if (acting == 40) {
                climbing = true;
                climbWallLeft = false;
                climbOnCeiling = false;
                nextAction = 2;
            } else if (climbing && !climbOnCeiling && acting == 7) {
                // While clinging to a floor in action 7, climbing continues only if the spot is
                // still climbable; otherwise action 41 is queued.
                climbing = isOnClimbable();
                nextAction = climbing ? 2 : 41;
            }
            // Switch to the queued action and run its entry effects
            if (nextAction >= 0) {
                // Entering 8 or 10 resets `airActionUsed`, allowing one mid-air interaction per
                // airtime.
                if (nextAction == 8 || nextAction == 10) {
                    playSound(7);
                    airActionUsed = false;
                }
                setFrame(nextAction);
                // Cleared right after use so the queued action is applied exactly once.
                nextAction = -1;
                if (acting == 52) {
                    actionTriggered = true;
                } else if (acting == 24) {
                    if (!interactBlocked && grabbedEnemy < 0 && heldObject < 0) {
                        startInteract();
                    }
                } else if (acting == 56) {
                    // Releasing the held object in action 56 puts it at the player's X.
                    spawnEffect(6, 13314, 1);
                    setObjectState(heldObject, 32);
                    objX[heldObject] = (short) compX;
                } else if ((acting != 39 && acting != 37 && acting != 27 && acting != 31) || touchedObject < 0) {
                    if (acting == 33) {
                        if (tutorialActive && tutorialStepReady && !isMessageBlocked()) {
                            showMessage(40);
                        } else if (targetEnemy >= 0) {
                            setEnemyState(targetEnemy, 3);
                        }
                    } else if (acting == 73) {
                        if (secondaryEnemy >= 0) {
                            setEnemyState(secondaryEnemy, 3);
                        }
                    } else if (acting != 17 && acting != 15) {
                        // Action 16: if a grip tile sits at either top corner of the box, the
                        // player drops 19 so the box clears it.
                        if (acting == 16 && (hasTileFlag(box1_left, box1_top, 2)
                                || hasTileFlag(box1_left + box1_width, box1_top, 2))) {
                            setPositionY(compY + 19);
                        }
                    } else if (hasTileFlag(box1_left, compY + 19, 2) || hasTileFlag(box1_left + box1_width, compY + 19, 2)) {
                        setPositionY(compY - 19);
                    }
                } else {
                    boolean stateSet = false;
                    // Group 2 type 3 objects only change state. Other movable, non-43 objects take
                    // 20 damage on the first hit and 4 once activated, and get state 23 for strike
                    // 27 or 22 otherwise.
                    if (objGroup[touchedObject] == 2 && objType[touchedObject] == 3) {
                        setObjectState(touchedObject, 16);
                        stateSet = true;
                    } else if (!isFixedObjectType(objType[touchedObject]) && objType[touchedObject] != 43) {
                        boolean wasActivated = objActivated[touchedObject];
                        setObjectState(touchedObject, acting == 27 ? 23 : 22);
                        damageObject(touchedObject, wasActivated ? 4 : 20);
                        playSound(9);
                    }
                    // Strike 31 activates the object unless the group 2 type 3 path already
                    // handled it.
                    if (!stateSet && acting == 31) {
                        objActivated[touchedObject] = true;
                        onObjectActivated();
                    }
                }
                // Queued position and facing are applied after `setFrame` so the new action starts
                // there, and the hit box is refreshed before collision uses it.
                if (pendingX != 0) {
                    setPositionX(pendingX);
                    pendingX = 0;
                }
                if (pendingY != 0) {
                    setPositionY(pendingY);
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
        // `focusOffset[1]` and `focusOffset[2]`.
        boolean hasFocus = hasFocusOffset();
        if (hasFocus) {
            focusX = compX + focusOffset[1];
            focusY = compY + focusOffset[2];
        }
        facingRight = (facingFlags & 2) == 0;
        // Double-tap window for the direction keys
        if (lastTapKey > 0) {
            tapTimer += dt;
            if (tapTimer > 350) {
                tapTimer = 0;
                lastTapKey = -1;
            }
        }
        // Subtracting 200 keeps the remainder: with `dt` = 70 the timer reads 70, 140, then 210,
        // which fires once and leaves 10.
        drainTimer += dt;
        if (drainTimer > 200) {
            drainTimer -= 200;
            if (energy > 0) {
                // In a hazard zone energy drains by `hazardDrain`; elsewhere `-healthRegen` is
                // passed, so regeneration is negative damage.
                takeDamage(inHazardZone ? hazardDrain : -healthRegen, false, false);
            }
        }
        // Default step from the base move amounts, clipped so the player cannot pass the bounds.
        // For example, with `compX` = 5, bound 0 and a step of -8, the step becomes -5.
        int moveX = (facingFlags & 2) != 0 ? -moveAmountX : moveAmountX;
        int moveY = (facingFlags & 1) != 0 ? -moveAmountY : moveAmountY;
        if (compX + moveX < scrollBoundsX1) {
            moveX = scrollBoundsX1 - compX;
        } else if (compX + moveX > scrollBoundsX2) {
            moveX = scrollBoundsX2 - compX;
        }
        if (compY + moveY < scrollBoundsY1) {
            moveY = scrollBoundsY1 - compY;
        }
        // True when the key opposite the current facing is pressed; action 24 uses it to throw
        // behind.
        boolean turnPressed = facingRight ? keyLeftPressed : keyRightPressed;
        boolean holdingObject = heldObject >= 0;
        boolean holdingEnemy = grabbedEnemy >= 0;
        // Inside this block, `break handleInput` skips the shared jump and double-tap handling at
        // the end, while a plain `break` in the ground switch falls into it.
        handleInput: {
            if (climbing) {
                switch (acting) {
                    // Surface move: continues while a horizontal key is held without a release;
                    // otherwise it returns to grip state 2.
                    case 0:
                        if (!keyLeftReleased && !keyRightReleased && (keyLeftHeld || keyRightHeld)) {
                            break;
                        }
                        setFrame(2);
                        break;
                    // Wall move: continues while a vertical key is held; otherwise it goes back to
                    // the wall grip through `startWallClimb`.
                    case 1:
                        if (!keyUpReleased && !keyDownReleased && (keyUpHeld || keyDownHeld)) {
                            break;
                        }
                        startWallClimb(climbWallLeft);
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
                            setFrame(0);
                        }
                        // Dropping from a ceiling where nothing is climbable flips the vertical
                        // bit and moves the player 38 down into action 20.
                        if (climbOnCeiling && keyDownPressed && !isOnClimbable()) {
                            climbing = false;
                            facingFlags ^= 1;
                            setPositionY(compY + 38);
                            setFrame(20);
                        } else if (keyUpPressed && !climbOnCeiling && !isOnClimbable()) {
                            climbing = false;
                            setFrame(41);
                        } else if (keyDownPressed && !climbOnCeiling) {
                            // Dropping through a floor: the tiles just below both bottom corners
                            // are checked, and only if neither has bit value 2 does the player
                            // fall 32 down into action 19.
                            int leftTile = tileIndexAt(box1_left, compY + 1);
                            int rightTile = tileIndexAt(box1_left + box1_width, compY + 1);
                            if ((tileCollisionFlag[leftTile] & 2) <= 0 && (tileCollisionFlag[rightTile] & 2) <= 0) {
                                climbing = false;
                                setFrame(19);
                                airActionUsed = false;
                                setPositionY(compY + 32);
                            }
                        }
                        if (!climbOnCeiling && keyFirePressed && !isOnClimbable()) {
                            useAction();
                        }
                        break;
                    case 3:
                        // Keeps the horizontal bit matching the side of the wall.
                        facingFlags = climbWallLeft ? facingFlags | 2 : facingFlags & ~2;
                        if (keyUpHeld || keyDownHeld) {
                            setFrame(1);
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
                            setPositionX(compX + 19);
                            if (hasTileFlag(box1_left, box1_top - 16 - 8, 2)) {
                                setPositionY(compY + 16 + 8);
                            }
                            facingFlags = 0;
                            facingRight = true;
                            climbing = false;
                            climbWallLeft = false;
                            setFrame(11);
                            updateHitBox();
                            break;
                        }
                        if (keyLeftPressed && !climbWallLeft) {
                            setPositionX(compX - 19);
                            if (hasTileFlag(box1_left, box1_top - 16 - 8, 2)) {
                                setPositionY(compY + 16 + 8);
                            }
                            facingFlags = 2;
                            facingRight = false;
                            climbing = false;
                            setFrame(11);
                            updateHitBox();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Grounded actions; for these a missing floor below, checked after collision,
                // starts a fall.
                needsGround = acting >= 0 && acting <= 5 || acting == 7 || acting == 6 || acting == 12 || acting == 23
                        || acting == 24 || acting == 26 || acting == 27 || acting >= 32 && acting <= 40;
                atActiveExit = false;
                if (touchedObject >= 0 && (acting == idleAction || acting == 12)) {
                    // Standing at an activated category 8 object with no grab armed counts as an
                    // active exit.
                    atActiveExit = objActivated[touchedObject] && objCategory[touchedObject] == 8 && !grabArmed;
                    if (atActiveExit) {
                        // The first visit shows message 243 once; `exitMessagePending` is cleared
                        // even when messages are disabled, and later updates at the exit call
                        // `unlockSecret`.
                        if (exitMessagePending) {
                            if (messagesEnabled) {
                                messageAcknowledged = false;
                                clearMessages();
                                messageIds[0] = 243;
                                messageCount = 1;
                                messageVisible = true;
                                messageModal = true;
                                queueMessages(messageArgs, messageIds);
                                // Both the page and the line start at 0.
                                messagePage = 0;
                                messageLine = messagePage;
                                openMessageBox();
                            }
                            exitMessagePending = false;
                        } else {
                            unlockSecret();
                        }
                    }
                }
                switch (acting) {
                    case 0:
                    case 1:
                        // On level 1 hint 5 is shown when an enemy or a movable, non-43 object is
                        // in reach and the player is not at an exit.
                        if (targetEnemy >= 0 || secondaryEnemy >= 0 || touchedObject >= 0
                                && !isFixedObjectType(objType[touchedObject]) && objType[touchedObject] != 43) {
                            hintIcons[5] = currentLevel == 1 && !atActiveExit;
                        }
                        // Without a horizontal key: down crouches (40), up starts a jump (frame 7
                        // then 8), fire uses the current item.
                        if (!keyLeftHeld && !keyRightHeld) {
                            if (keyDownPressed) {
                                setFrame(40);
                            } else if (keyUpPressed) {
                                nextAction = 8;
                                setFrame(7);
                            } else if (keyFirePressed) {
                                useAction();
                            }
                        } else {
                            // Pressing against the facing plays turn frame 2 and then resumes the
                            // current action; pressing the same way plays frame 3 and then walks
                            // (5).
                            if (facingRight != keyRightHeld) {
                                nextAction = acting;
                                setFrame(2);
                            } else {
                                nextAction = 5;
                                setFrame(3);
                            }
                            facingRight = keyRightHeld;
                            facingFlags = facingRight ? 0 : 2;
                        }
                        if (currentLevel != 1 && (keyLeftPressed || keyRightPressed)) {
                            // A second press of the same direction while the tap window is open
                            // starts dash frame 13; otherwise this press opens the window.
                            if (lastTapKey == (keyRightPressed ? 4194336 : 1048580)) {
                                facingRight = keyRightPressed;
                                setFrame(13);
                            } else {
                                lastTapKey = keyRightPressed ? 4194336 : 1048580;
                                tapTimer = 0;
                            }
                        }
                        break handleInput;
                    case 3:
                    case 5:
                        if (targetEnemy >= 0 || touchedObject >= 0 && !isFixedObjectType(objType[touchedObject])
                                && objType[touchedObject] != 43) {
                            hintIcons[5] = currentLevel == 1 && !atActiveExit;
                        }
                        // Walking continues only while the same direction is held with no release;
                        // either way the plain `break` reaches the shared tail, so jumping still
                        // works while walking.
                        if (!keyLeftReleased && !keyRightReleased && (keyLeftHeld || keyRightHeld)
                                && facingRight == keyRightHeld) {
                            break;
                        }
                        nextAction = idleAction;
                        setFrame(4);
                        break;
                    case 4:
                        break;
                    case 7:
                        if (inHazardZone && keyUpPressed) {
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
                                nextAction = abilityUnlocked[1] ? 15 : 17;
                                pendingX = 0;
                                pendingY = 0;
                                setFrame(22);
                                startJump();
                            } else if (keyDownPressed) {
                                setFrame(20);
                            } else if (keyFirePressed && !interactBlocked && !throwActive && !airActionUsed) {
                                grabArmed = false;
                                heldObject = -1;
                                grabbedEnemy = -1;
                                nextAction = 19;
                                setFrame(70);
                                startInteract();
                                airActionUsed = true;
                            }
                        } else {
                            facingRight = keyRightHeld;
                            facingFlags = facingRight ? 0 : 2;
                            // Air steering is 30 × `dt` >> 8. With `dt` = 40 that is 1200 >> 8 = 4
                            // to the right, and -1200 >> 8 = -5 to the left because the shift
                            // rounds down.
                            moveX = (facingRight ? 30 : -30) * dt >> 8;
                            if (compX + moveX < scrollBoundsX1) {
                                moveX = scrollBoundsX1 - compX;
                            } else if (compX + moveX > scrollBoundsX2) {
                                moveX = scrollBoundsX2 - compX;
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
                            int scanX = compX;
                            int tile = tileIndexAt(compX, compY);
                            for (int steps = 8; steps > 0; steps--) {
                                if ((tileCollisionFlag[tile] & 2) != 0) {
                                    moveX = 0;
                                    moveY = 0;
                                    pendingX = 0;
                                    pendingY = 0;
                                    setFrame(71);
                                    // Anchor X for a right scan is the tile's left edge minus 8,
                                    // so scan X 132 gives 128 - 8 = 120. A left scan uses the next
                                    // tile's left edge plus 16, so scan X 100 gives 112 + 16 =
                                    // 128.
                                    anchorX = (scanX / 16 + (keyLeftPressed ? 1 : 0)) * 16;
                                    anchorX += keyLeftPressed ? 16 : -8;
                                    anchorY = compY;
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
                        if (touchedObject >= 0 && !isFixedObjectType(objType[touchedObject]) && objType[touchedObject] != 43) {
                            hintIcons[5] = currentLevel == 1 && !atActiveExit;
                            if (keyFirePressed && !atActiveExit) {
                                nextAction = 12;
                                if (lastUseAction == 39) {
                                    setFrame(36);
                                    nextAction = 37;
                                } else if (lastUseAction == 37) {
                                    setFrame(26);
                                    nextAction = 27;
                                } else if (lastUseAction == 27) {
                                    setFrame(30);
                                    nextAction = 31;
                                } else if (lastUseAction == 31) {
                                    setFrame(38);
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
                        // Vertical steering during jumps 15 and 17 uses 30 × `dt` >> 8, but above
                        // Y 50 it is forced to 40 downward.
                        if (keyUpHeld || keyDownHeld) {
                            moveY = (keyUpHeld ? -30 : 30) * dt >> 8;
                            if (compY < 50) {
                                moveY = 40;
                            }
                        }
                        // With hint 2 set, down starts a dive (frame 50) that continues as action
                        // 20.
                        if (hintIcons[2] && keyDownPressed) {
                            setFrame(50);
                            nextAction = 20;
                        }
                        break handleInput;
                    case 22:
                        if (keyUpPressed) {
                            // Search upwards for a ledge three tiles wide
                            int scanY = box1_top;
                            for (int tile = tileIndexAt(compX, scanY); tile > 0; tile -= mapColumns) {
                                byte flags = tileCollisionFlag[tile];
                                if ((flags & 2) != 0 && tileCollisionFlag[tile - 1] == flags
                                        && tileCollisionFlag[tile + 1] == flags) {
                                    moveX = 0;
                                    moveY = 0;
                                    pendingX = 0;
                                    pendingY = 0;
                                    setFrame(18);
                                    anchorX = compX;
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
                        if (holdingEnemy || holdingObject) {
                            hintLatched = false;
                            hintIcons[3] = facingRight;
                            hintIcons[4] = !facingRight;
                            hintIcons[5] = abilityUnlocked[3] && holdingObject;
                        }
                        // A turn press throws the held enemy or object behind, flips the player's
                        // facing, plays frame 34 and returns to idle. The enemy is checked before
                        // the object.
                        if (turnPressed) {
                            boolean thrown = false;
                            if (holdingEnemy) {
                                enemyFacingRight[grabbedEnemy] = compX > enemyX[grabbedEnemy];
                                setEnemyState(grabbedEnemy, 1);
                                throwTimer = 30;
                                throwTime = 30;
                                thrown = true;
                                targetOnLeft = enemyX[grabbedEnemy] < compX;
                            } else if (holdingObject) {
                                // The object's direction is 0 when it lies right of the player and
                                // 2 otherwise.
                                objDir[heldObject] = (short) (compX < objX[heldObject] ? 0 : 2);
                                setObjectState(heldObject, 35);
                                objHeld[heldObject] = true;
                                throwTimer = 38;
                                throwTime = 38;
                                thrown = true;
                                targetOnLeft = objX[heldObject] < compX;
                            }
                            if (thrown) {
                                grabArmed = false;
                                throwActive = true;
                                facingRight = !facingRight;
                                facingFlags = facingRight ? 0 : 2;
                                setFrame(34);
                                nextAction = idleAction;
                            }
                        }
                        if (currentLevel != 1 && abilityUnlocked[3] && keyFirePressed && holdingObject) {
                            grabArmed = false;
                            setObjectState(heldObject, 31);
                            // XOR with 2 flips the horizontal bit: facing 0 gives 2, facing 2
                            // gives 0, facing 1 gives 3.
                            objDir[heldObject] = (short) Math.abs(facingFlags ^ 2);
                            setFrame(55);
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
                        lastUseAction = acting;
                        nextAction = 12;
                        // fall through
                    case 51:
                        // Anchor following stays on only for actions 52 and 54, and only while a
                        // focus offset exists.
                        followAnchor = hasFocus && (acting == 52 || acting == 54);
                        break handleInput;
                    case 34:
                        // While a throw plays, the anchor tracks the held object if there is one,
                        // else the grabbed enemy.
                        if (heldObject >= 0) {
                            anchorX = objX[heldObject];
                            anchorY = objTop[heldObject] + 19;
                            break handleInput;
                        }
                        if (grabbedEnemy >= 0) {
                            anchorX = enemyX[grabbedEnemy];
                            anchorY = enemyTop[grabbedEnemy] + 15;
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
                        nextAction = acting == 66 ? 67 : 47;
                        fallStartY = compY;
                        if (keyUpPressed && acting == 46 && energy > 0) {
                            setFrame(49);
                            nextAction = 19;
                        }
                        break handleInput;
                    case 47:
                    case 67:
                        // Hint 1 marks a fall longer than 128 while energy remains, the point
                        // where landing starts to hurt.
                        hintIcons[1] = energy > 0 && compY - fallStartY > 128;
                        if (keyUpPressed && energy > 0) {
                            setFrame(49);
                            nextAction = 19;
                        }
                        break handleInput;
                    case 48:
                        nextAction = 42;
                        break handleInput;
                    case 55:
                        // If the player's box overlaps the 38 by 38 box of the pushed object, the
                        // object is moved to the box's front edge.
                        if (rectsOverlap(box1_left, box1_top, box1_width, box1_height, objLeft[heldObject], objTop[heldObject], 38, 38)) {
                            objX[heldObject] = (short) (facingRight ? box1_left + box1_width : box1_left);
                        }
                        anchorX = objX[heldObject];
                        anchorY = objTop[heldObject] + 19;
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
                        setFrame(58);
                        nextAction = 19;
                        facingRight = keyRightPressed;
                        facingFlags = facingRight ? 0 : 2;
                        setObjectState(touchedObject, 38);
                        damageObject(touchedObject, 60);
                        objDir[touchedObject] = (short) facingFlags;
                        break handleInput;
                    case 74:
                        mashing = true;
                        // Action 74 returns before the counter test, so the test for the final
                        // press happens on the next update.
                        if (keyFirePressed) {
                            mashCounter--;
                            nextAction = 75;
                            break handleInput;
                        }
                        if (mashCounter < 0) {
                            airActionUsed = true;
                            setFrame(idleAction);
                            if (mashEventId >= 0) {
                                triggerEvent(mashEventId);
                                mashEventId = -1;
                            }
                            mashing = false;
                        }
                        break handleInput;
                    case 75:
                        mashing = true;
                        hintIcons[5] = true;
                        if (keyFirePressed) {
                            setFrame(74);
                            mashCounter--;
                            nextAction = 75;
                        }
                        if (mashCounter < 0) {
                            airActionUsed = true;
                            setFrame(idleAction);
                            if (mashEventId >= 0) {
                                triggerEvent(mashEventId);
                                mashEventId = -1;
                            }
                            mashing = false;
                        }
                        break handleInput;
                    default:
                        break handleInput;
                }
                // Shared tail for cases that used a plain `break`: up starts a jump and direction
                // taps feed the double-tap logic.
                if (keyUpPressed) {
                    nextAction = 8;
                    setFrame(7);
                }
                if (currentLevel != 1 && (keyLeftPressed || keyRightPressed)) {
                    if (lastTapKey == (keyRightPressed ? 4194336 : 1048580)) {
                        facingRight = keyRightPressed;
                        setFrame(13);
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
        int leadX = movingRight ? box1_left + box1_width : box1_left;
        int leadY = movingDown ? box1_top + box1_height : box1_top;
        if (climbing) {
            if (acting != 0 && acting != 2) {
                if (acting == 1 || acting == 3) {
                    // A vertical wall climb sweeps across the box width. A hit snaps the player
                    // onto the floor or ceiling (frame 4, state 2) at the hit tile offset by
                    // `climbInsetX`.
                    if (sweepTiles(box1_left, leadY, 0, moveY, movingDown ? 6 : 2, true, true, box1_width) > 0) {
                        climbOnCeiling = moveY < 0;
                        setFrame(4);
                        nextAction = 2;
                        pendingX = climbWallLeft ? hitTileX + 16 + climbInsetX : hitTileX - climbInsetX;
                        pendingY = climbOnCeiling ? hitTileY + 16 : hitTileY;
                        moveY = pendingY - compY;
                        facingFlags = (climbWallLeft ? 0 : 2) | (climbOnCeiling ? 1 : 0);
                    } else if (sweepTiles(climbWallLeft ? box1_left - 1 : box1_left + box1_width + 1, leadY, 0, moveY, 1, false, true, 1) > 0) {
                        // When moving up onto a top edge with a bit value 1 tile directly below
                        // the hit tile, the target drops one row.
                        if (moveY <= 0 && (tileCollisionFlag[hitTileIndex + mapColumns] & 1) > 0) {
                            hitTileY += 16;
                        }
                        climbOnCeiling = moveY > 0;
                        setFrame(7);
                        nextAction = climbOnCeiling ? 2 : 41;
                        pendingX = climbWallLeft ? hitTileX : hitTileX + 16;
                        pendingY = climbOnCeiling ? hitTileY : hitTileY + 16;
                        moveY = pendingY - compY;
                        pendingFacing = (climbWallLeft ? 2 : 0) | (climbOnCeiling ? 1 : 0);
                        facingFlags = (climbWallLeft ? 0 : 2) | (climbOnCeiling ? 0 : 1);
                    }
                }
            } else if (moveX != 0) {
                // Moving along a floor or ceiling into a wall switches to wall state 3 through
                // frame 5, aligned to the hit tile's side.
                if (sweepTiles(leadX, box1_top, moveX, 0, 2, false, true, box1_height) > 0) {
                    climbWallLeft = moveX < 0;
                    needsGround = false;
                    setFrame(5);
                    nextAction = 3;
                    pendingX = climbWallLeft ? hitTileX + 16 : hitTileX;
                    moveX = pendingX - compX;
                    pendingY = climbOnCeiling ? hitTileY + 16 + climbInsetY : hitTileY - climbInsetY;
                    facingFlags = (climbWallLeft ? 2 : 0) | (climbOnCeiling ? 1 : 0);
                } else if (sweepTiles(leadX, climbOnCeiling ? box1_top - 1 : box1_top + box1_height + 8, moveX, 0, 1, true, movingRight, 1) > 0) {
                    // The edge X is pulled back toward the player for each of the two tiles behind
                    // the hit that also carry bit value 1.
                    if (moveX > 0 && hitTileIndex >= 2) {
                        if ((tileCollisionFlag[hitTileIndex - 1] & 1) > 0) {
                            hitTileX -= 16;
                        }
                        if ((tileCollisionFlag[hitTileIndex - 2] & 1) > 0) {
                            hitTileX -= 16;
                        }
                    } else {
                        if ((tileCollisionFlag[hitTileIndex + 1] & 1) > 0) {
                            hitTileX += 16;
                        }
                        if ((tileCollisionFlag[hitTileIndex + 2] & 1) > 0) {
                            hitTileX += 16;
                        }
                    }
                    int edgeX = hitTileX;
                    int edgeY = hitTileY;
                    // If the tile beside the back of the box has a grip, the player wraps around
                    // the corner onto the wall (frame 6); if it only has an edge bit, the player
                    // falls off (19).
                    if (hasTileFlag(moveX > 0 ? box1_left : box1_left + box1_width, compY + (climbOnCeiling ? -8 : 8), 2)) {
                        needsGround = false;
                        climbWallLeft = moveX > 0;
                        setFrame(6);
                        nextAction = 3;
                        pendingX = climbWallLeft ? edgeX : edgeX + 16;
                        moveX = pendingX - compX;
                        pendingY = climbOnCeiling ? edgeY : edgeY + 16 + climbInsetY;
                        facingFlags = (climbWallLeft ? 2 : 0) | (climbOnCeiling ? 0 : 1);
                    } else if (hasTileFlag(moveX > 0 ? box1_left : box1_left + box1_width, compY + (climbOnCeiling ? -8 : 8), 1)) {
                        climbing = false;
                        setFrame(19);
                    }
                }
            }
        } else {
            if (moveX != 0) {
                int frontX = box1_left + (movingRight ? box1_width : 0);
                int wallX = sweepTiles(frontX, box1_top, moveX, 0, 2, false, true, box1_height);
                if (wallX > 0) {
                    // A wall hit during the jump and fall actions listed here grabs the wall when
                    // `canClimbLedge` allows; any other wall hit stops the player short of it.
                    if (canClimbLedge(wallX + 1, box1_top + climbInsetY, false) && (acting == 8 || acting == 10
                            || acting == 11 || acting == 13 || acting == 71 || acting == 16 || acting == 17
                            || acting == 15 || acting == 19 || acting == 20)) {
                        startWallClimb(moveX < 0);
                        moveX = (climbWallLeft ? wallX + 16 : wallX) - compX;
                        moveY = box1_top + climbInsetY - compY;
                    } else {
                        // The stop keeps the inset gap. Moving right into a wall at 160 with
                        // `climbInsetX` = 4 leaves the player at 156.
                        moveX = (movingRight ? wallX - climbInsetX : wallX + 16 + climbInsetX) - compX;
                    }
                }
                // In actions 48 and 68, sideways motion stops if no floor is found ahead at foot
                // level.
                if (!climbing && (acting == 48 || acting == 68)
                        && sweepTiles(frontX, box1_top + box1_height, moveX, 0, 4, false, true, box1_height) < 0) {
                    moveX = 0;
                }
            }
            if (!climbing && moveY != 0) {
                int frontY = box1_top + (movingDown ? box1_height : 0);
                int probeFlag;
                if (movingDown) {
                    // Falling checks bit value 4 except in the listed jump and dive actions, which
                    // check bit value 2; upward motion always checks 2.
                    probeFlag = acting != 69 && acting != 17 && acting != 15 && acting != 20 ? 4 : 2;
                } else {
                    probeFlag = 2;
                }
                int floorY = sweepTiles(box1_left, frontY, 0, moveY, probeFlag, true, true, box1_width);
                if (floorY > 0) {
                    if (acting != 15 && acting != 17) {
                        // A downward hit snaps the feet to the floor. An upward hit places the
                        // player `box1_height` below the tile's bottom edge, and jumps 15 and 17
                        // add the climb inset.
                        moveY = (movingDown ? floorY : floorY + 16 + box1_height) - compY;
                    } else {
                        moveY = (movingDown ? floorY - climbInsetY : floorY + 16 + climbInsetY) - compY;
                    }
                    if (movingDown) {
                        // Landing from a fall or dive returns to idle through frame 6. Action 69
                        // also settles its platform and counts a target, so 8 targets left becomes
                        // 7 and shows 3 / 10.
                        if (acting == 20 || acting == 19 || acting == 11 || acting == 69) {
                            if (acting == 69) {
                                setPlatformState(ridingPlatform, 3);
                                platformY[ridingPlatform] = (short) (compY + moveY);
                                statusFading = false;
                                statusTimer = 1000;
                                targetsLeft--;
                                clearTextBuffer();
                                textBuffer.append(getText(162)).append(10 - targetsLeft).append(" / ").append(10);
                                statusText = textBuffer.toString();
                                showProgress(getText(162), 10 - targetsLeft, 10);
                            }
                            nextAction = idleAction;
                            setFrame(6);
                        }
                        if (acting == 46 || acting == 47 || acting == 67 || acting == 45) {
                            // Falls longer than 128 deal the excess as damage, so a fall of 200
                            // deals 72.
                            if ((acting == 67 || acting == 47) && compY - fallStartY > 128) {
                                takeDamage(compY - fallStartY - 128, false, true);
                            }
                            nextAction = 42;
                            setFrame(acting == 67 ? 68 : 48);
                        }
                    } else if (acting == 18 || acting == 8 || acting == 10) {
                        // Hitting a ceiling while jumping or hanging grabs the ledge if one can be
                        // climbed; otherwise a hanging player in 18 drops.
                        if (canClimbLedge(compX + moveX, floorY + 1, true)) {
                            startLedgeClimb();
                            followAnchor = false;
                            moveY = floorY + 16 - compY;
                        } else if (acting == 18) {
                            setFrame(19);
                            airActionUsed = false;
                        }
                    }
                }
            }
            // A grounded action with no floor found below, probing from 8 below `compY`, starts a
            // fall.
            if (needsGround && sweepTiles(box1_left, compY + 8, 0, moveY, 4, true, true, box1_width) < 0) {
                setFrame(19);
                airActionUsed = false;
            }
        }
        // Positions are kept in 8.8 fixed point
        int stepX = moveX << 8;
        int stepY = moveY << 8;
        xFrac += stepX;
        yFrac += stepY;
        compX = xFrac >> 8;
        compY = yFrac >> 8;
        // In these jump and grip actions the focus point stays on the player.
        if (acting == 15 || acting == 17 || acting == 85 || acting == 18 || acting == 71) {
            focusX = compX;
            focusY = compY;
        }
        // Clamping after integration catches steps that the earlier clipping did not cover; a jump
        // that hits a side limit turns into a fall.
        if (compX < scrollBoundsX1 || compX > scrollBoundsX2) {
            setPositionX(compX < scrollBoundsX1 ? scrollBoundsX1 : scrollBoundsX2);
            if (acting == 17 || acting == 15) {
                setFrame(19);
                airActionUsed = false;
            }
        }
        if (compY < scrollBoundsY1) {
            setPositionY(scrollBoundsY1);
        }
        // The hit box is refreshed before the camera update, so the next update's sweeps start
        // from the final position.
        updateHitBox();
        updateCamera();
    }
}
