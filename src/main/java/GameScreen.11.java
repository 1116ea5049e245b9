/*
 * Holds the game's shared frame state in static fields and advances the level's actors and items
 * once per frame. updateSprite moves one actor along the parallel per-actor arrays by the frame
 * step. It clamps the actor to the level limits and to tiles found by traceRay, rebuilds its 38x38
 * box, and resolves contact with the player's attack states. It then runs a behaviour state
 * machine chosen by cellKind. updateEnemies2 steps the item arrays, and on stage 6 it also spawns
 * items at random and lets some items catch the player. queueBoundary records off-screen positions
 * as edge markers in an eight-slot queue.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    /**
     * Time step of the current frame; timers in enemyTypes and randomSeed are reduced by it, and
     * it is passed to advanceAnimation.
     */
    public static int frameDelta;
    public static int protag2;
    public static boolean stateFlag;
    public static boolean protag3;
    public static boolean shiftHeld;
    public static boolean modeFlag;
    public static boolean inputLocked2;
    public static boolean attackHeld;
    public static boolean ready;
    public static boolean charged;
    public static boolean backPressed;

    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Parallel to languageFiles: entry i names the language whose text is in languageFiles[i].
     */
    public String[] languageNames =
            {
                    "ENGLISH",
                    "FRAN?AIS",
                    "ITALIAN",
                    "DEUTSCH",
                    "ESPA?OL",
                    "PORTUGU?S",
            };
    public String[] languageFiles =
            {
                    "EN.utf",
                    "FR.utf",
                    "IT.utf",
                    "DE.utf",
                    "ES.utf",
                    "PO.utf",
            };

    public Image logoImage = null;
    public static int viewWidth = screenWidth;
    /**
     * 20 pixels shorter than the screen, so with a 208-high screen the view is 188 high.
     */
    public static int viewHeight = screenHeight - 20;

    public static boolean dead;

    public static int frameCounter;

    /**
     * Indexed by an actor's cellType tier (0 to 2) when an actor turns into a pickup in
     * updateSprite, choosing the animation passed to setAnimation.
     */
    public static final int[] buttonIconIds =
            {
                    15360, 15360, 15362
            };

    public static int menuSelection;

    public static int cameraX2;
    /**
     * Copied once from the inherited centerY at class initialisation; updateSprite uses it as the
     * horizontal distance within which an actor counts as in range of the player.
     */
    public static final int centerY2 = centerY;

    public static Random random = new Random();

    public static int stage;
    public static int nextScreen;

    /**
     * A band one sixteenth of the view wide on each side of the centre: with viewWidth 176 this is
     * 88 - 11 = 77, and rightBound is 88 + 11 = 99. This relies on viewWidth being initialised
     * above.
     */
    public static final int leftBound = (viewWidth >> 1) - (viewWidth >> 4);
    public static final int rightBound = (viewWidth >> 1) + (viewWidth >> 4);
    /**
     * With viewHeight 188 this gives 94 - 11 = 83.
     */
    public static final int topBound = (viewHeight >> 1) - (viewHeight >> 4);

    public static int cameraX3;
    public static int cameraY3;
    public static int currentStage = 1;
    public static int minY;
    public static int minX;
    public static int maxX;
    public static int animState;
    public static int energy;
    public static int playerX;
    public static int playerY;
    public static int fallStartY;
    public static int targetX;
    public static int targetY;
    public static int hitWidth;
    public static int hitHeight;
    public static int animId;
    public static boolean attacking3;
    public static boolean facingRight;
    public static int flags;
    public static int focusIndex;
    public static int activeIndex;
    public static boolean canMove;
    public static int bossIndex;
    public static boolean busy;
    public static int aimX;
    public static int aimY;
    public static int anchorX;
    public static int anchorY;

    /**
     * Fixed queue of up to eight edge markers filled by queueBoundary; slot k of each pending
     * array describes the same marker, and pendingCount is the number of filled slots.
     */
    public static int pendingCount = 0;
    public static byte[] pendingKind = new byte[8];
    public static short[] pendingX = new short[8];
    public static short[] pendingY = new short[8];
    public static byte[] pendingDir = new byte[8];

    /**
     * Per-actor parallel arrays, all indexed by the same actor index. enemyX and posY hold the
     * actor's centre x and foot y, and boundsX and boundsY hold the top-left corner of its 38x38
     * box.
     */
    public static short[] enemyTypes;
    public static boolean[] enemyAlive;
    public static short[] enemyIds;
    /**
     * Stores the foot y at which a fall started (case 7 saves it on entering state 24), so that
     * landing damage can be taken from the height fallen.
     */
    public static short[] enemyHealth;
    public static boolean[] cellActivated;
    public static byte[] cellType;
    public static byte[] enemyStates;
    public static byte[] dropType;
    public static byte[] cellKind;
    public static byte[] cellSprite;
    public static short[] aimX2;
    public static short[] enemyX;
    public static short[] posY;
    public static short[] boundsX;
    public static short[] boundsY;
    /**
     * Right and left patrol limits for kind 1: an actor past enemyTargetX is snapped back to it,
     * and one short of enemyTargetY is snapped up to it.
     */
    public static short[] enemyTargetX;
    public static short[] enemyTargetY;
    /**
     * Bit 2 is the facing flag: when it is set, the horizontal step is negated.
     */
    public static short[] enemyState;
    /**
     * Number of live items in the bullet* arrays; updateEnemies2 walks indices below it, and stage
     * 6 spawns only while it is below bulletTotal.
     */
    public static int enemyCount;
    public static int bulletTotal;
    public static int randomSeed;

    /**
     * Per-item parallel arrays. bulletXs holds the animation handle, bulletVxs and bulletVys the
     * position, bulletLives and bulletAges the box corner, bulletDirs the item state and
     * bulletHits the drift direction.
     */
    public static short[] bulletXs;
    public static byte[] bulletDirs;
    public static short[] bulletVxs;
    public static short[] bulletVys;
    public static short[] bulletLives;
    public static short[] bulletAges;
    public static boolean[] bulletHits;

    /**
     * Read as the tile edge to snap to after traceRay reports a hit: ceilingX for horizontal
     * probes, groundY for vertical ones.
     */
    public static int ceilingX;
    public static int groundY;
    public static boolean facingLeft;
    public static boolean cheatEnabled;
    public static boolean canAttack;

    /**
     * Rectangle of the actor the player currently holds; updateSprite moves it with that actor and
     * tests other actors against it.
     */
    public static int grabX;
    public static int grabY;
    public static int grabWidth;
    public static int grabHeight;

    public static boolean hardMode;

    public static boolean[] unlocked = new boolean[6];
    public static boolean[] unlockedFlags = new boolean[7];
    /**
     * Removal counters, one for each cellType tier (0, 1, other), incremented when a kind-9 actor
     * is removed.
     */
    public static int enemyKillCount;
    public static int comboCount3;
    public static int statsShots;

    /**
     * Entries 1 and 2 are the x and y offsets from an actor's foot point at which kind-4 shots are
     * spawned.
     */
    public static short[] offsets = new short[4];
    
    public static boolean alertShown;
    /**
     * Reduced by one for each actor removed through kind 9.
     */
    public static int enemyBudget;
    public static boolean flagIn;
    public static boolean flagIo;
    public static boolean isNearExit;

    /**
     * Advances actor index by one frame. It returns false only when the actor is skipped because
     * it is outside the hit area and not in state 25, 27, 28, 29 or 43. All other paths return
     * true, including those that stop early once the actor has been handled.
     */
    public final boolean updateSprite(int index) {
        int valueType = GameScreen.cellSprite[index];
        // The listed states keep moving even outside the hit area.
        if (valueType != 25 && valueType != 27 && valueType != 28 && valueType != 29 && valueType != 43 && !inHitArea(GameScreen.enemyX[index], GameScreen.posY[index]))
            return false;
        // While alertShown is set, no edge markers are queued and the method returns right after
        // movement (see the early return further down).
        if (!alertShown)
            queueBoundary(GameScreen.enemyX[index], GameScreen.posY[index]);
        int health = GameScreen.cellType[index];
        // hit is true when advanceAnimation returns false; the behaviour branches below use it to
        // move on to the next state.
        boolean hit = !advanceAnimation(GameScreen.enemyIds[index], frameDelta);
        // eY is the horizontal step and eX the vertical step despite their names; eY is negated
        // when the facing bit 2 is set.
        int eY = stepX * ((GameScreen.enemyState[index] & 2) == 0 ? 1 : -1), eX = stepY;
        // On stage 11 actors move freely, with no clamping, collision or behaviour.
        if (stage == 11) {
            GameScreen.enemyX[index] += (short) eY;
            GameScreen.posY[index] += (short) eX;
            return true;
        }
        // Shortens the step so the actor stops exactly on the limit. For example, enemyX 500, eY 8
        // and maxX 505 give eY 5.
        if (GameScreen.enemyX[index] + eY > maxX)
            eY = maxX - GameScreen.enemyX[index];
        if (GameScreen.enemyX[index] + eY < minX)
            eY = minX - GameScreen.enemyX[index];
        boolean collided = false;
        int boundsCol = GameScreen.boundsX[index], boundsRow = GameScreen.boundsY[index];
        if (eY != 0) {
            // probe just beyond the leading edge in the direction of movement
            int eC = boundsCol + (eY > 0 ? 38 + 16 : -16), eR = boundsRow;
            // A tile hit replaces the step with the distance from the probe to the tile edge,
            // ceilingX when moving right or ceilingX + 16 when moving left, so the actor stops
            // against it.
            int tile = traceRay(eC, eR, eY, 0, 2, false, true, 38);
            if (tile > 0) {
                eY = eY > 0 ? GameScreen.ceilingX - eC : GameScreen.ceilingX + 16 - eC;
                collided = true;
            }
            // Actors in these states skip the second probe and may keep moving when it would stop
            // them.
            if (valueType != 38 && valueType != 24 && valueType != 41 && valueType != 42 && valueType != 35 && valueType != 36 && valueType != 37 && valueType != 34 && valueType != 31) {
                // Probes 8 pixels below the foot line at the leading edge; a positive result
                // cancels horizontal movement for this frame.
                tile = traceRay(eC, eR + 38 + 8, eY, 0, 1, false, true, 1);
                if (tile > 0) {
                    eY = 0;
                    collided = true;
                }
            }
        }
        if (eX != 0) {
            int eC = boundsCol, eR = boundsRow + (eX > 0 ? 38 : 0);
            // Starts from the bottom edge when moving down and from the top edge when moving up,
            // shifted by the horizontal step already accepted so the new column is tested.
            int tile = traceRay(eC + eY, eR, 0, eX, 2, true, true, 38);
            if (tile > 0) {
                // Landing from a fall. Damage is the height fallen minus 128, and never below 0: a
                // fall from y 100 to y 300 deals 300 - 100 - 128 = 72, plus 60 if cellActivated
                // was set.
                if (GameScreen.cellSprite[index] == 24) {
                    setState(index, 25);
                    int damageVal = Math.max(0, GameScreen.posY[index] - GameScreen.enemyHealth[index] - 128);
                    if (GameScreen.cellActivated[index]) {
                        setCameraDelay(0);
                        damageVal += 60;
                    }
                    damage(index, damageVal);
                    GameScreen.cellActivated[index] = false;
                }
                if (GameScreen.cellSprite[index] == 26) {
                    setState(index, 27);
                    setCameraDelay(0);
                }
                // Snaps the foot onto groundY when moving down. When moving up, it places the box
                // top (posY - 38) at groundY + 16.
                eX = eX > 0 ? GameScreen.groundY - GameScreen.posY[index] : GameScreen.groundY + 16 + 38 - GameScreen.posY[index];
                collided = true;
            }
        }
        GameScreen.enemyX[index] += (short) eY;
        GameScreen.posY[index] += (short) eX;
        // Rebuilds the box corner as enemyX - 20 + 1 = enemyX - 19, so the box spans from enemyX -
        // 19 across 38 pixels. boundsY is posY - 38.
        GameScreen.boundsX[index] = (short) GameScreen.enemyX[index]; GameScreen.boundsX[index] -= 40 >> 1; GameScreen.boundsX[index] += 1;
        GameScreen.boundsY[index] = (short) GameScreen.posY[index]; GameScreen.boundsY[index] -= 38;
        // While the player holds this actor, the grab rectangle follows it. cheatEnabled is set
        // once the actor sits on the side of the player opposite to facingLeft.
        if (GameScreen.canAttack && GameScreen.activeIndex == index) {
            GameScreen.grabX = GameScreen.boundsX[index];
            GameScreen.grabY = GameScreen.boundsY[index];
            if (GameScreen.facingLeft && (GameScreen.enemyX[index] > GameScreen.playerX) || (!GameScreen.facingLeft && (GameScreen.enemyX[index] < GameScreen.playerX)))
                GameScreen.cheatEnabled = true;
        }
        // A second clamp after movement; only the top limit minY applies vertically.
        if (GameScreen.enemyX[index] < minX)
            GameScreen.enemyX[index] = (short) minX;
        else if (GameScreen.enemyX[index] > maxX)
            GameScreen.enemyX[index] = (short) maxX;
        if (GameScreen.posY[index] < minY)
            GameScreen.posY[index] = (short) minY;
        // The anchor point is half-way up the 38-pixel box (offset 19).
        if (GameScreen.cellSprite[index] == 42 || GameScreen.cellSprite[index] == 34 || GameScreen.cellSprite[index] == 35 || GameScreen.cellSprite[index] == 37) {
            anchorX = GameScreen.enemyX[index];
            anchorY = GameScreen.boundsY[index] + 19;
        }
        if (GameScreen.cellSprite[index] == 35) {
            GameScreen.anchorX = GameScreen.enemyX[index];
            GameScreen.anchorY = GameScreen.boundsY[index] + 19;
        }
        // Everything below reacts to the player and is skipped while alertShown is set.
        if (GameScreen.alertShown) return true;
        valueType = GameScreen.cellSprite[index];
        int hitIndex = GameScreen.cellKind[index];
        // eY is reused as the horizontal offset from the player, positive when the actor is to the
        // player's right.
        eY = GameScreen.enemyX[index] - GameScreen.playerX;
        Math.abs(GameScreen.posY[index] - GameScreen.playerY);
        boolean inRange = Math.abs(eY) < centerY2;
        // hit2 means the player is within 40 pixels on the side the actor faces. With bit 2 set,
        // the actor steps left, so it needs 0 < eY < 40. The next line also requires playerY to
        // lie between the box top and the foot.
        boolean hit2 = (GameScreen.enemyState[index] & 2) > 0 ? (eY < 40 && eY > 0) : (eY > -40 && eY < 0);
        hit2 = hit2 && GameScreen.playerY >= GameScreen.boundsY[index] && GameScreen.playerY <= GameScreen.posY[index];
        boolean onCamera = canSeePlayer(index);
        // hit3 is an overlap of the player's hit box with this actor's 38x38 box.
        boolean hit3 = rectsOverlap(GameScreen.targetX, GameScreen.targetY, GameScreen.hitWidth, GameScreen.hitHeight, GameScreen.boundsX[index], GameScreen.boundsY[index], 38, 38);
        if (!isAnimFrameRange(valueType) && valueType != 43 && valueType != 19) {
            // Player attack states 20 or 58 with unlockedFlags[0]. A tier-2 actor not already in
            // kind 8 turns to kind 8, state 44, and the player takes damage. Any other actor takes
            // 60 damage, is pulled to the player's x and enters state 21.
            if (unlockedFlags[0] && (animState == 20 || animState == 58) && hit3) {
                if (health == 2 && hitIndex != 8) {
                    setEntityState2(index, 8);
                    setState(index, 44);
                    takeDamage(menuSelection, false, true);
                    stopAttack();
                    updateHitBox();
                } else {
                    setFrame(21);
                    animId = 14;
                    setPlayerY(GameScreen.posY[index]);
                    updateHitBox();
                    damage(index, 60);
                    setState(index, 21);
                    GameScreen.enemyX[index] = (short) GameScreen.playerX;
                }
                return true;
            }
            // State-15 contact: tier-2 actors only change to state 16, while others take 40 damage
            // and enter state 38.
            if (GameScreen.animState == 15 && hit3) {
                if (health == 2)
                    setState(index, 16);
                else {
                    setState(index, 38);
                    damage(index, 40);
                    sendEvent(9);
                }
            }
            // Capture in player state 19, outside stage 1. The player is placed on the actor, and
            // enemyTypes becomes a timer of 1500 for tiers 1 and 2 or 3000 for tier 0. focusIndex
            // marks this actor.
            if (GameScreen.animState == 19 && currentStage != 1 && unlockedFlags[2] && hit3) {
                setFrame(57);
                advanceAnimation(5, 0);
                setPlayerY(GameScreen.posY[index] + stepY);
                setPlayerX(GameScreen.enemyX[index]);
                updateHitBox();
                GameScreen.enemyState[index] = (short) GameScreen.flags;
                setState(index, 19);
                if (health == 2 || health == 1)
                    GameScreen.enemyTypes[index] = 1500;
                else
                    GameScreen.enemyTypes[index] = 3000;
                GameScreen.focusIndex = index;
                return true;
            }
            // Sets unlocked[2] when the actor's foot point lies in a 38-wide, 304-tall strip
            // starting at the player's hit box corner.
            if (unlockedFlags[0] && isInteractive())
                if (rectsOverlap(GameScreen.targetX, GameScreen.targetY, 38, 304, GameScreen.enemyX[index], GameScreen.posY[index], 1, 1))
                    unlocked[2] = true;
            // When the player and actor share a foot line and are closer than 19 pixels, they are
            // separated to exactly 19. The player moves unless traceRay finds a tile in the way,
            // in which case the actor moves instead. For example, actor at 100 and player at 90
            // give s = 10, so the player moves to 81.
            int s = GameScreen.enemyX[index] - GameScreen.playerX;
            if (GameScreen.animState != 57 && GameScreen.animState != 21)
                if (GameScreen.posY[index] == GameScreen.playerY && Math.abs(s) < 19) {
                    // push the player out of an overlapping sprite unless a wall is in the way
                    int rayDx = GameScreen.enemyX[index] + (s > 0 ? -19 : 19) - GameScreen.playerX;
                    int rayOrigin = s > 0 ? GameScreen.targetX : GameScreen.targetX + GameScreen.hitWidth;
                    int tile = traceRay(rayOrigin, GameScreen.targetY, rayDx, 0, 2, false, true, GameScreen.hitHeight);
                    if (tile <= 0) {
                        setPlayerX(GameScreen.enemyX[index] + (s > 0 ? -19 : 19));
                        updateHitBox();
                    } else
                        GameScreen.enemyX[index] = (short) (GameScreen.playerX + (s > 0 ? 19 : -19));
                }
            // When the aim point falls inside the box while busy and nothing is held, the actor
            // enters state 17. If canMove is set, it becomes the held actor, and the method ends.
            if (busy && !GameScreen.canAttack && rectsOverlap(GameScreen.boundsX[index], GameScreen.boundsY[index], 38, 38, GameScreen.aimX, GameScreen.aimY, 1, 1)) {
                setState(index, 17);
                busy = false;
                if (GameScreen.canMove) {
                    activeIndex = index;
                    anchorX = GameScreen.enemyX[index];
                    GameScreen.grabX = GameScreen.boundsX[index];
                    GameScreen.grabY = GameScreen.boundsY[index];
                }
                return true;
            }
            // While another actor is held, this actor is skipped if the held one is in state 29 or
            // 43. If the grab rectangle strikes it, it takes 60 damage and turns to face the grab
            // rectangle's side.
            if (GameScreen.canAttack && GameScreen.activeIndex != index) {
                if (GameScreen.activeIndex >= 0 && (GameScreen.cellSprite[GameScreen.activeIndex] == 29 || GameScreen.cellSprite[GameScreen.activeIndex] == 43))
                    return true;
                boolean hit4 = rectsOverlap(GameScreen.boundsX[index], GameScreen.boundsY[index], 38, 38, GameScreen.grabX, GameScreen.grabY, GameScreen.grabWidth, GameScreen.grabHeight);
                if (hit4) {
                    GameScreen.enemyState[index] = (short) (GameScreen.grabX < GameScreen.boundsX[index] ? 2 : 0);
                    setState(index, 38);
                    damage(index, 60);
                    return true;
                }
            }
        }
        // The first actor passing isFacingTarget in a frame claims focusIndex; it stays until
        // something resets it to a negative value.
        if (GameScreen.focusIndex < 0 && isFacingTarget(GameScreen.enemyX[index], GameScreen.posY[index])) GameScreen.focusIndex = index;
        // cellKind chooses the behaviour. Branches call setEntityState2 to switch kind and
        // setState for the state within a kind.
        switch (hitIndex) {
            // Idle: returns to state 0 and, once canSeePlayer is true, faces the player and
            // switches to kind 3.
            case 0:
                if (valueType != 0 || hit)
                    setState(index, 0);
                if (onCamera) {
                    GameScreen.enemyState[index] = (short) (eY > 0 ? 2 : 0);
                    setEntityState2(index, 3);
                }
                break;

            case 1:
                // Patrol: at the end of a state-0 animation the facing bit flips. A collision or
                // reaching either patrol limit resets the state to 0.
                if (valueType == 0 && hit) {
                    GameScreen.enemyState[index] ^= 2;
                    setState(index, 1);
                }
                if (collided)
                    setState(index, 0);
                else if (GameScreen.enemyX[index] > GameScreen.enemyTargetX[index]) {
                    GameScreen.enemyX[index] = GameScreen.enemyTargetX[index];
                    setState(index, 0);
                } else if (GameScreen.enemyX[index] < GameScreen.enemyTargetY[index]) {
                    GameScreen.enemyX[index] = GameScreen.enemyTargetY[index];
                    setState(index, 0);
                }
                if (onCamera) {
                    GameScreen.enemyState[index] = (short) (eY > 0 ? 2 : 0);
                    setEntityState2(index, 3);
                }
                break;

            case 2:
                // Waits on the enemyTypes timer while the player is unseen, then returns to the
                // kind saved in enemyStates.
                GameScreen.enemyTypes[index] = (short) (GameScreen.enemyTypes[index] - frameDelta);
                if (onCamera) {
                    GameScreen.enemyState[index] = (short) (eY > 0 ? 2 : 0);
                    setEntityState2(index, 3);
                } else if (GameScreen.enemyTypes[index] < 0)
                    setEntityState2(index, enemyStates[index]);
                break;

            // Chase: always faces the player and drops to kind 2 when the player is out of sight.
            // From stage 7 only inRange triggers kind 6; earlier, tier 0 needs the closer hit2
            // test and other tiers need inRange.
            case 3:
                GameScreen.enemyState[index] = (short) (eY > 0 ? 2 : 0);
                if (collided || hit)
                    setState(index, 0);
                if (!onCamera) {
                    setEntityState2(index, 2);
                    break;
                }
                if (GameScreen.currentStage >= 7) {
                    if (inRange)
                        setEntityState2(index, 6);
                    break;
                }
                if (health == 0 && hit2 || health != 0 && inRange)
                    setEntityState2(index, 6);
                break;

            case 4:
                // On stage 1 the first actor processed in this kind sets unlocked[5] and
                // isNearExit each frame.
                if (GameScreen.currentStage == 1) {
                    GameScreen.unlocked[5] = (GameScreen.facingRight && (GameScreen.enemyState[index] & 2) > 0);
                    GameScreen.isNearExit = (health == 1 && !isInRangeX(GameScreen.enemyX[index], GameScreen.posY[index]));
                }
                if (hit) {
                    // States 11 and 13 fire a shot with horizontal speed 128 in the facing
                    // direction when their animation ends, but only if isBlockFree allows it.
                    if (valueType == 11) {
                        setState(index, 12);
                        if (isBlockFree(index)) {
                            sendEvent(6);
                            spawnProjectile(GameScreen.enemyX[index] + GameScreen.offsets[1], GameScreen.posY[index] + GameScreen.offsets[2], (GameScreen.enemyState[index] & 2) == 0 ? 128 : -128, 0, (byte) 1);
                        }
                        break;
                    }
                    if (valueType == 13) {
                        setState(index, 14);
                        if (isBlockFree(index)) {
                            sendEvent(6);
                            spawnProjectile(GameScreen.enemyX[index] + GameScreen.offsets[1], GameScreen.posY[index] + GameScreen.offsets[2], (GameScreen.enemyState[index] & 2) == 0 ? 128 : -128, 0, (byte) 1);
                        }
                        break;
                    }
                    setEntityState2(index, 6);
                }
                break;

            case 5:
                if (hit)
                    switch (valueType) {
                        case 5:
                            setState(index, 6);
                            if (hit2 && !isDialogActive() && !isJumping()) {
                                sendEvent(9);
                                takeDamage(menuSelection, true, true);
                                // Turns the facing value 2 into 0 and 0 into 2: the opposite of
                                // the actor's facing.
                                GameScreen.flags = Math.abs(GameScreen.enemyState[index] - 2);
                            }
                            break;

                        case 6:
                            if (hit2 && health >= 1)
                                setState(index, 7);
                            else setEntityState2(index, 6);
                            break;

                        case 7:
                            setState(index, 8);
                            if (hit2 && !isDialogActive() && !isJumping()) {
                                sendEvent(9);
                                takeDamage(menuSelection, true, true);
                                GameScreen.flags = Math.abs(GameScreen.enemyState[index] - 2);
                            }
                            break;

                        case 8:
                            if (hit2 && health == 2)
                                setState(index, 9);
                            else setEntityState2(index, 6);
                            break;

                        case 9:
                            setState(index, 10);
                            if (hit2 && !isDialogActive() && !isJumping()) {
                                sendEvent(9);
                                takeDamage(menuSelection, false, true);
                                attacking3 = false;
                                setFrame(47);
                                fallStartY = GameScreen.playerY;
                                GameScreen.flags = Math.abs(GameScreen.enemyState[index] - 2);
                            }
                            break;

                        default:
                            setEntityState2(index, 6);
                            break;
                    }
                break;

            // Cooldown: when the timer runs out, the actor attacks (kind 5) if hit2 holds, or
            // approaches (kind 4) if inRange holds, and otherwise stays here. Before then it
            // returns to chasing under the same tier and stage rules as kind 3.
            case 6:
                GameScreen.enemyState[index] = (short) (eY > 0 ? 2 : 0);
                GameScreen.enemyTypes[index] = (short) (GameScreen.enemyTypes[index] - frameDelta);
                if (GameScreen.currentStage == 1) {
                    GameScreen.unlocked[5] = (GameScreen.facingRight) && (GameScreen.enemyState[index] & 2) > 0;
                    GameScreen.isNearExit = (health == 1 && !isInRangeX(GameScreen.enemyX[index], GameScreen.posY[index]));
                }
                if (GameScreen.enemyTypes[index] < 0) {
                    if (hit2) setEntityState2(index, 5);
                    else if (inRange) setEntityState2(index, 4);
                    break;
                }
                if (onCamera) {
                    if (GameScreen.currentStage >= 7) {
                        if (!inRange) setEntityState2(index, 3);
                        break;
                    }
                    if (health == 0 && !hit2 || health != 0 && !inRange) setEntityState2(index, 3);
                    break;
                }
                setEntityState2(index, 2);
                break;

            case 7:
                if (hit) {
                    // End-of-animation outcomes: start a fall (24, saving the start height), a
                    // fall variant (26), a hit of 80 (28), recovery (29), release and removal or
                    // 30, or state 18.
                    if (valueType >= 35 && valueType <= 39 || valueType == 41) {
                        setState(index, 24);
                        GameScreen.enemyHealth[index] = (short) GameScreen.posY[index];
                    }
                    else if (valueType == 42 || valueType == 34) {
                        setState(index, 26);
                    }
                    else if (valueType == 32) {
                        setState(index, 28);
                        damage(index, 80);
                        setCameraDelay(0);
                    }
                    else if (valueType == 25 || valueType == 27 || valueType == 28) {
                        setState(index, 29);
                    }
                    else if (valueType == 29 || valueType == 21 || valueType == 33 || valueType >= 39 && valueType <= 42) {
                        if (index == GameScreen.activeIndex) {
                            GameScreen.activeIndex = -1;
                            GameScreen.canAttack = false;
                        }
                        GameScreen.cheatEnabled = false;
                        // aimX2 decides between removal through kind 9 (zero or below) and state
                        // 30.
                        if (GameScreen.aimX2[index] <= 0) setEntityState2(index, 9);
                        else setState(index, 30);
                    }
                    else if (GameScreen.enemyAlive[index]) {
                        setState(index, 18);
                    }
                    else if (GameScreen.dropType[index] == 8) {
                        GameScreen.cellSprite[index] = (byte) 18;
                        GameScreen.cellKind[index] = (byte) 8;
                        setAnimation(GameScreen.enemyIds[index], buttonIconIds[health], 18);
                        GameScreen.enemyAlive[index] = true;
                        randomizeFlags();
                    }
                    else setEntityState2(index, 6);
                }
                break;

            case 8:
                // Timed states. State 17 ends when its timer runs out, or at once in hard mode
                // when energy is below 256. State 18 expires and is disabled, except for index 3
                // on stage 4. State 19 releases the player.
                GameScreen.enemyTypes[index] = (short) (GameScreen.enemyTypes[index] - frameDelta);
                if (valueType == 17) {
                    if ((hardMode && energy < 256) || GameScreen.enemyTypes[index] <= 0) {
                        setState(index, 45);
                        GameScreen.canMove = false;
                        if (index == GameScreen.activeIndex) GameScreen.activeIndex = -1;
                        spawnProjectile(GameScreen.enemyX[index], GameScreen.posY[index] - 19, 0, 0, (byte) 12);
                    }
                }
                else if (valueType == 18) {
                    if (GameScreen.currentStage == 4 && index == 3) break;
                    if (GameScreen.enemyTypes[index] <= 0) {
                        GameScreen.enemyAlive[index] = false;
                        setEntityState2(index, 6);
                    }
                }
                if (valueType == 19) {
                    GameScreen.focusIndex = index;
                    if (hit || GameScreen.enemyTypes[index] < 0) {
                        setState(index, 44);
                        takeDamage(menuSelection, false, true);
                        stopAttack();
                        updateHitBox();
                        break;
                    }
                }
                if (valueType == 44 && hit) setEntityState2(index, 6);
                if (valueType == 45 && hit) {
                    GameScreen.enemyAlive[index] = false;
                    setEntityState2(index, 6);
                }
                break;

            // Removal: in hard mode a type-0 shot is left behind, then the tier counter and
            // enemyBudget are updated before removeObject.
            case 9:
                if (hit) {
                    if (hardMode) spawnProjectile(GameScreen.enemyX[index], GameScreen.posY[index], 0, 0, (byte) 0);
                    if (health == 0) GameScreen.enemyKillCount++;
                    else if (health == 1) GameScreen.comboCount3++;
                    else GameScreen.statsShots++;
                    GameScreen.enemyBudget--;
                    removeObject(index);
                }
                break;
        }
        return true;
    }

    /**
     * Steps every item once per frame, walking from the last index down to 0.
     */
    public final void updateEnemies2() {
        if (currentStage == 6) {
            bossIndex = -1;
            // randomSeed is a countdown; after each spawn attempt it restarts from the low 12 bits
            // of a random int, so from 0 to 4095.
            GameScreen.randomSeed -= frameDelta;
            if (randomSeed < 0 && enemyCount < bulletTotal) {
                int i = random.nextInt();
                // Bits of one random int choose the spawn: bits 0-1 at 2 or above choose the left
                // view edge, otherwise the right edge. Bit 0 gives the byte argument and bit 1 the
                // boolean. Nothing spawns unless the point at y 656 is on camera.
                int x = ((i & 0x3) >= 2 ? cameraX3 : cameraX3 + GameScreen.viewWidth);
                if (hitsCamera(x, 656, 1, 1))
                    spawnItem(x, 656, 3, (byte) (i & 0x1), -1, ((i & 0x2) >> 1 == 1) ? true : false);
                randomSeed = i & 0xFFF;
            }
            for (int i = enemyCount - 1; i >= 0; --i) {
                boolean hit = !advanceAnimation(bulletXs[i], frameDelta);
                // bulletHits chooses whether the item drifts by +stepX or -stepX.
                GameScreen.bulletVxs[i] = (short) (GameScreen.bulletVxs[i] + (GameScreen.bulletHits[i] ? stepX : -stepX));
                GameScreen.bulletVys[i] = (short) (GameScreen.bulletVys[i] + stepY);
                updateItemBounds(i);
                if (!alertShown) {
                    byte itemType = GameScreen.bulletDirs[i];
                    if (itemType == 6) {
                        // An item of type 6 catches the player: the player moves to the midpoint
                        // of the two x values ((100 + 140) >> 1 = 120). The item switches to type
                        // 4, and bossIndex records it.
                        if (rectsOverlap(GameScreen.bulletLives[i], GameScreen.bulletAges[i], 38, 38, GameScreen.targetX, GameScreen.targetY, GameScreen.hitWidth, GameScreen.hitHeight)) {
                            setFrame(69);
                            setPlayerX(GameScreen.playerX + GameScreen.bulletVxs[i] >> 1);
                            GameScreen.anchorX = GameScreen.playerX;
                            GameScreen.anchorY = GameScreen.playerY - 60;
                            setEntityState(i, 4);
                            bossIndex = i;
                            GameScreen.bulletVys[i] = (short) GameScreen.playerY;
                            GameScreen.bulletHits[i] = GameScreen.facingRight;
                            flagIn = false;
                            flagIo = true;
                        }
                        if (!alertShown)
                            queueBoundary(GameScreen.bulletVxs[i], GameScreen.bulletVys[i]);
                    } else if (itemType == 4) {
                        // A type-4 item is pinned to the player's position every frame.
                        bossIndex = i;
                        GameScreen.bulletVxs[i] = (short) GameScreen.playerX;
                        GameScreen.bulletVys[i] = (short) GameScreen.playerY;
                        updateItemBounds(i);
                    } else {
                        // Finished animations advance type 7 to 8, 8 to 10 and 10 to 3; a type-3
                        // item is removed once its box leaves the camera.
                        if (hit && itemType == 7) {
                            setEntityState(i, 8);
                        } else if (hit && itemType == 8) {
                            setEntityState(i, 10);
                        } else if (hit && itemType == 10) {
                            setEntityState(i, 3);
                        } else if (itemType == 3 && !hitsCamera(GameScreen.bulletLives[i], GameScreen.bulletAges[i], 38, 38)) {
                            removeItem(i);
                        }
                    }
                }
            }
        } else {
            // Outside stage 6, items move only while inside the hit area and have no other
            // behaviour.
            for (int i = enemyCount - 1; i >= 0; --i) {
                if (inHitArea(GameScreen.bulletVxs[i], GameScreen.bulletVys[i])) {
                    advanceAnimation(GameScreen.bulletXs[i], frameDelta);
                    GameScreen.bulletVxs[i] = (short) (GameScreen.bulletVxs[i] + stepX);
                    GameScreen.bulletVys[i] = (short) (GameScreen.bulletVys[i] + stepY);
                    updateItemBounds(i);
                }
            }
        }

    }

    // Queues an edge marker for a point that lies outside the visible area.
    public static final void queueBoundary(int x, int y) {
        // Points already on camera, or a full queue, add nothing.
        if (pendingCount >= 8 || hitsCamera(x, y, 1, 1)) return;
        int right = cameraX3 + GameScreen.viewWidth, bottom = cameraY3 + GameScreen.viewHeight;
        // Both coordinates start at 0, so a branch that sets only one leaves the other on the
        // view's top or left edge.
        GameScreen.pendingX[pendingCount] = GameScreen.pendingY[pendingCount] = 0;
        int dir = 0, offset = 0;
        // Above the view the marker sits on the top edge. A point also left of the view becomes
        // corner kind 1 with dir 2; one also right of it gets kind 1 at x viewWidth. Otherwise
        // kind 0 takes the x relative to the camera: cameraX3 1000 and x 1050 give 50.
        if (y <= cameraY3) {
            offset = 0;
            dir = 0;
            if (x <= cameraX3) {
                offset = 1;
                dir = 2;
            } else if (x >= right) {
                offset = 1;
                GameScreen.pendingX[pendingCount] = (short) GameScreen.viewWidth;
            } else {
                GameScreen.pendingX[pendingCount] = (short) (x - cameraX3);
            }
        } else if (y >= bottom) {
            offset = 0;
            dir = 1;
            GameScreen.pendingY[pendingCount] = (short) GameScreen.viewHeight;
            if (x <= cameraX3) {
                offset = 1;
                dir = 3;
            } else if (x >= right) {
                offset = 1;
                GameScreen.pendingX[pendingCount] = (short) GameScreen.viewWidth;
            } else {
                GameScreen.pendingX[pendingCount] = (short) (x - cameraX3);
            }
        } else {
            // Beside the view the marker is kind 2 on the left (x 0, dir 2) or right (x viewWidth,
            // dir 0) edge, at the y relative to the camera.
            offset = 2;
            GameScreen.pendingY[pendingCount] = (short) (y - cameraY3);
            dir = (x <= cameraX3 ? 2 : 0);
            GameScreen.pendingX[pendingCount] = (short) (x <= cameraX3 ? 0 : GameScreen.viewWidth);
        }
        GameScreen.pendingKind[GameScreen.pendingCount] = (byte) offset;
        GameScreen.pendingDir[GameScreen.pendingCount] = (byte) dir;
        GameScreen.pendingCount++;
    }

    public static final boolean isDialogActive() {
        // Tests the current animState against the fixed set of states that damage-dealing attacks
        // in updateSprite treat as immune.
        return animState == 43 || animState == 44 || animState == 45 || animState == 87 || animState == 47 || animState == 46 || animState == 48 || animState == 66 || animState == 67;
    }

    public final boolean isDialogState(int state) {
        // Same set as isDialogActive but for a given state, and it also accepts 42.
        return state == 43 || state == 44 || state == 45 || state == 87 || state == 47 || state == 46 || state == 48 || state == 66 || state == 67 || state == 42;
    }

    public static final boolean isInteractive() {
        // True for the player states in which updateSprite lets an actor set unlocked[2] from the
        // strip test.
        return animState == 8 || animState == 10 || animState == 17 || animState == 15 || animState == 22 || animState == 19;
    }


}
