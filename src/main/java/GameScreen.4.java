/*
 * Holds the whole play state as static parallel arrays for enemies, items, effects and
 * projectiles, and runs the per-frame rules that act on them. Each pool stays packed in indexes
 * 0..count-1: spawning writes at the count and increments it, and removal copies the last entry
 * into the freed index while swapping the sprite handle so no handle is lost. The player's
 * position is kept both as whole units and in 8-bit fixed point, and the hit box must be
 * recomputed with updateHitBox after any change to the attack or action state, because projectile
 * collisions read it. Each frame, updateProjectiles moves, ages and collides projectiles by type,
 * calling takeDamage on hits, and drawProjectiles renders them relative to the camera that
 * updateCamera eases toward its target. Player health is kept within 0..1024, and low health
 * raises a one-time guide dialog and an alert timer.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

    public static       int      frameDelta;
    public static       int      frameTime;
    public static       boolean  paused;
    public static       boolean  gameOver;
    public static       boolean  inputLocked;
    public static       boolean  attackHeld;
    public static       boolean  dashHeld;
    public static       boolean  ready;
    public static       boolean  charged;
    public static       boolean  levelComplete;
    public static       boolean  soundEnabled;
    public static       boolean  vibrationEnabled;
    public static       boolean  needsRepaint;

    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public String[] languageNames = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};
    public String[] languageLabels = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};
    public String[] languageFiles = {"EN.utf", "FR.utf", "IT.utf", "DE.utf", "ES.utf", "PO.utf"};
    public Image backgroundImage = null;
    /**
     * Half of the view size, computed once when the class is initialised.
     */
    public static final int halfViewWidth  = GameScreen.viewWidth >> 1;
    public static final int halfViewHeight = GameScreen.viewHeight >> 1;
    public static       int      shotDamage;
    public static       int      blastDamage;
    public static       int      boltDamage;
    public static       int      levelTimer;
    public static       Random   random = new Random();
    public static       int      dialogMode;
    /**
     * Half the view minus one sixteenth of it on each axis.
     */
    public static final int scrollMarginX = (GameScreen.viewWidth >> 1) - (GameScreen.viewWidth >> 4);
    public static final int scrollMarginY = (GameScreen.viewHeight >> 1) - (GameScreen.viewHeight >> 4);

    /* camera */
    public static       int      cameraOffsetX;
    public static       int      cameraOffsetY;
    public static       int      cameraX;
    public static       int      cameraY;
    public static       int      cameraTargetX;
    public static       int      cameraTargetY;
    /**
     * drawProjectiles uses fixed indexes into this array: 12 for straight shots and 0..3 for trail
     * puffs.
     */
    public static       Sprite[] effectSprites;
    public static       Sprite[] weaponSprites;
    public static       int      bossType;
    public static       int      gameTicks;
    public static       int      grabStartTicks;
    /**
     * Index of the projectile holding the player; removeProjectile updates it when that entry is
     * moved.
     */
    public static       int      grabbedProjectile;
    public static       boolean  playerGrabbed;
    public static       int      bossDeathPhase;
    public static       int      bossDeathTimer;
    public static       boolean  alertActive;
    public static       int      alertTimer;

    /* player state */
    public static int  heldAction;
    public static int  playerAction;
    /**
     * Kept within 0..1024 by takeDamage, where a negative amount heals.
     */
    public static int  playerHealth;
    /**
     * Fixed-point copies of the position (value << 8), written together with playerX/playerY by
     * setPlayerX/setPlayerY.
     */
    public static int  playerFixedX;
    public static int  playerFixedY;
    public static int  playerX;
    public static int  playerY;
    public static int  hitBoxX;
    public static int  hitBoxY;
    public static int  hitBoxWidth;
    public static int  hitBoxHeight;
    public static int  halfHitBoxWidth;
    public static int  halfHitBoxHeight;
    public static int  nextAction;
    public static boolean attacking;
    public static boolean attackUpward;
    public static boolean attackFromRight;
    public static boolean facingRight;
    public static int  playerFlags;
    /**
     * Enemy index; removeObject rewrites it when the entry it points at is moved down to fill a
     * gap.
     */
    public static int  targetEnemy;
    public static boolean actionHeld;
    public static boolean resumeHeldAction;

    /* enemies */
    public static       int       maxEnemies;
    public static       int       enemyCount;
    /**
     * Enemy arrays are parallel and indexed 0..enemyCount-1; hitPlayer and respawn always act on
     * index 0.
     */
    public static       boolean[] enemyStunned;
    public static       short[]   enemySprite;
    public static       short[]   enemyTimer;
    public static       boolean[] enemyDead;
    public static       byte[]    enemyType;
    public static       byte[]    enemyInitialState;
    public static       byte[]    enemyPhase;
    public static       byte[]    enemyState;
    public static       byte[]    enemyFrameStep;
    public static       byte[]    enemyHitCount;
    public static       short[]   enemyHealth;
    public static       short[]   enemyMaxHealth;
    public static       short[]   enemyX;
    public static       short[]   enemyY;
    public static       short[]   enemyLeft;
    public static       short[]   enemyTop;
    public static       short[]   enemyMaxX;
    public static       short[]   enemyMinX;
    public static       short[]   enemyReach;
    public static       short[]   enemyFlip;

    /* items */
    public static       int       itemCount;
    public static       int       maxItems;
    public static       byte[]    itemType;
    public static       short[]   itemSprite;
    public static       short[]   itemSlot;
    public static       byte[]    itemKind;
    public static       short[]   itemX;
    public static       short[]   itemY;
    public static       short[]   itemLeft;
    public static       short[]   itemTop;
    public static       boolean[] itemPursue;

    /* effects */
    public static       int       effectCount;
    public static       byte[]    effectType;
    public static       int[]     effectX;
    public static       int[]     effectY;
    public static       int[]     effectSpeedX;
    public static       int[]     effectSpeedY;
    public static       int[]     effectTimer;
    public static       int[]     effectFrame;
    public static       int[]     effectSprite;
    public static       int[]     effectData;
    public static       int       cameraDelay;
    /**
     * Maps a slot number to the index of the item currently holding it; removeItem updates it when
     * an item moves.
     */
    public static       int[]     itemSlots = new int[6];
    public static       boolean   dirtyFlag;
    public static       boolean   showGuide = true;

    /* projectiles */
    public static       int       projectileCount = 0;
    /**
     * Projectile pools hold 10 entries; spawnProjectile ignores requests once all 10 are in use.
     */
    public static       short[]   projectileX = new short[10];
    public static       short[]   projectileY = new short[10];
    /**
     * The meaning of this timer depends on the type: a countdown for types 0, 2, 3, 5 and 11, and
     * the current animation stage for types 6 to 9.
     */
    public static       short[]   projectileTimer = new short[10];
    public static       short[]   projectileSprite = new short[10];
    public static       short[]   projectileSpeedX = new short[10];
    public static       short[]   projectileSpeedY = new short[10];
    public static       byte[]    projectileType = new byte[10];
    public static       boolean   hintPending;
    /**
     * In hitPlayer, the value 15 selects the threshold of 40 and the triple reward, instead of 60
     * and double.
     */
    public static       int       difficultyLevel = 15;
    public static       boolean   smoothCamera = false;
    public static       boolean   dialogOpen;
    public static       int       dialogScroll;
    public static       int       dialogLine;
    public static       boolean   hintDismissed;
    public static       int[]     dialogParams;
    public static       int[]     dialogTexts;
    public static       boolean   hintShown;
    public static       boolean   continueAvailable2;
    public static       boolean   dirty;
    public static       boolean   dying;

    /**
     * Subtracts damage from enemy slot 0, then sets that slot's action and state for the current
     * bossType. When its health reaches 0 or below, it switches to the death sequence through
     * respawn. When dirtyFlag is set, the player is healed through a negative takeDamage. For
     * example, at difficulty 15 a 40-point hit heals 120 and a 39-point hit heals 39. At any other
     * difficulty, a 60-point hit heals 120 and a 59-point hit heals 59.
     */
    public final void hitPlayer(int damage) {
        continueAvailable2 = false;
        enemyHealth[0] -= damage;
        if (bossType == 0) {
            setActionA(19);
            enemyState[0] = 5;
        } else if (bossType == 1) {
            setActionB(7);
            enemyState[0] = 5;
            sendEvent(10);
        } else if (bossType == 2) {
            setActionC(46);
            enemyState[0] = 6;
            sendEvent(10);
        }
        if (enemyHealth[0] <= 0) {
            respawn();
        }
        if (dirtyFlag) {
            if (difficultyLevel == 15) takeDamage(-(damage >= 40 ? damage * 3 : damage), false, false);
            else takeDamage(-(damage >= 60 ? damage << 1 : damage), false, false);
        }
    }

    /**
     * Starts the boss death sequence: a 500-unit timer from phase 0 and the death action and state
     * for the current bossType.
     */
    public final void respawn() {
        bossDeathTimer = 500;
        bossDeathPhase = 0;
        if (bossType == 0) {
            setActionA(21);
            enemyState[0] = 4;
        } else if (bossType == 1) {
            setActionB(8);
            enemyState[0] = 4;
            // Walks the projectiles backward because removeProjectile moves the last entry into
            // the freed index. Going forward would skip the moved entry.
            for (int i = projectileCount - 1; i >= 0; --i) {
                byte kind = projectileType[i];
                if (kind == 7 || kind == 8 || kind == 6 || kind == 9) removeProjectile(i);
            }
        } else if (bossType == 2) {
            setActionC(46);
            enemyState[0] = 5;
        }
    }

    public static final void setDelay(int delay) {
        alertActive = true;
        alertTimer = delay;
    }

    /**
     * Subtracts amount from playerHealth, so a negative amount heals. When interrupt is set, the
     * player either drops out of an attack or plays one of two hurt frames (43 or 44, picked by
     * the low random bit), then returns to the held action or to action 19. delayAfter starts a
     * 600-unit alert. The result is clamped to 0..1024. If health ends at or below 341 while no
     * alert is running, a 1000-unit alert starts.
     */
    public final void takeDamage(int amount, boolean interrupt, boolean delayAfter) {
        playerHealth -= amount;
        if (interrupt) {
            if (attacking) {
                stopAttack();
                // stopAttack changes the position and flags, so the hit box must be recalculated
                // before any further collision test.
                updateHitBox();
            } else {
                nextAction = actionHeld ? heldAction : 19;
                setFrame(43 + (random.nextInt() & 1));
                resumeHeldAction = actionHeld;
            }
        }
        if (delayAfter) setDelay(600);
        dirty = true;
        if (playerHealth <= 0) {
            playerHealth = 0;
            if (dying) return;
            // A player already marked as dying, or in action 66, is left as is; otherwise any
            // attack ends at zero health.
            if (playerAction != 66) stopAttack();
        } else if (playerHealth > 1024) {
            playerHealth = 1024;
        } else if (dirtyFlag && playerHealth < 512 && hintPending) {
            // first drop below half health shows a guide message once
            if (showGuide) {
                hintDismissed = false;
                resetKeys();
                dialogTexts[0] = 242;
                dialogMode = 1;
                dialogOpen = true;
                hintShown = true;
                showDialog(dialogParams, dialogTexts);
                dialogLine = 0;
                // Both the line and the scroll position start at 0.
                dialogScroll = dialogLine;
                prepareMenuItem();
            }
            hintPending = false;
        }
        if (!alertActive && playerHealth <= 341) setDelay(1000);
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
     * The item box is 19 units left of its x position. Its top is 38 units above y, except for
     * kind 6, where the top is at y. For example, x = 100 and y = 200 give left 81 and top 162.
     */
    public static final void updateItemBounds(int i) {
        itemLeft[i] = (short) (itemX[i] - 19);
        itemTop[i] = (short) (itemY[i] - (itemKind[i] == 6 ? 0 : 38));
    }

    /**
     * Ends an attack and moves the player off the surface it was attached to. Actions 0 and 2 are
     * tested against the top or bottom edge of the current hit box, so this must run before
     * updateHitBox changes that box. If that edge is blocked, the method shows frame 87 and
     * returns early, leaving nextAction unchanged. Actions 1 and 3 move the player 19 units
     * sideways, then 32 units down if the spot 16 units above the box is blocked, otherwise 16
     * units down.
     */
    public final void stopAttack() {
        if (attacking) {
            if (playerAction == 2 || playerAction == 0) {
                if (isBlocked(playerX, attackUpward ? hitBoxY + hitBoxHeight : hitBoxY, 2)) {
                    attacking = false;
                    playerFlags &= ~1;
                    setFrame(87);
                    setPlayerY(attackUpward ? playerY + 16 : playerY);
                    return;
                }
                setPlayerY(playerY + (attackUpward ? 38 : 0));
            } else if (playerAction == 3 || playerAction == 1) {
                setPlayerX(playerX + (attackFromRight ? 19 : -19));
                if (isBlocked(playerX, hitBoxY - 16, 2)) {
                    setPlayerY(playerY + 16 + 16);
                } else {
                    setPlayerY(playerY + 16);
                }
            }
        }
        attacking = false;
        // Bit 0 of playerFlags follows the attacking state.
        playerFlags &= ~1;
        setFrame(46);
        nextAction = 19;
    }

    /**
     * Bit 1 of playerFlags records the side (set for right), and the other bits are kept.
     */
    public final void startAttack(boolean fromRight) {
        attacking = true;
        attackFromRight = fromRight;
        playerFlags = playerFlags & ~2 | (attackFromRight ? 2 : 0);
        setFrame(3);
    }

    /**
     * Does nothing when the enemy pool is full. Otherwise it fills every parallel array at index
     * enemyCount: a 38x19 box anchored at the bottom centre, patrol limits and reach in 16-unit
     * steps, and a draw flip of 0 when reverse is set, otherwise 2. setState is called before the
     * count is incremented, so it acts on the new entry.
     */
    public final void spawnObject(int slot, int x, int y, int type,
                                     int health, int reach, int state,
                                     int leftRange, int rightRange, boolean reverse) {
        if (enemyCount == maxEnemies) return;
        enemyDead[enemyCount] = false;
        enemyPhase[enemyCount] = 0;
        enemyType[enemyCount] = (byte) type;
        enemyInitialState[enemyCount] = (byte) state;
        enemyStunned[enemyCount] = false;
        enemyState[enemyCount] = (byte) state;
        enemyFrameStep[enemyCount] = 1;
        enemyHitCount[enemyCount] = 1;
        enemyHealth[enemyCount] = (short) health;
        enemyMaxHealth[enemyCount] = (short) health;
        enemyX[enemyCount] = (short) x;
        enemyY[enemyCount] = (short) y;
        enemyLeft[enemyCount] = (short) (enemyX[enemyCount] - 19);
        enemyTop[enemyCount] = (short) (enemyY[enemyCount] - 38);
        updateObjectBounds(enemyCount, leftRange, rightRange);
        enemyReach[enemyCount] = (short) (reach * 16);
        enemyFlip[enemyCount] = (short) (reverse ? 0 : 2);
        setState(enemyCount, 1);
        ++enemyCount;
    }

    /**
     * Patrol limits around the current x in 16-unit steps. For example, x = 160 with leftRange 2
     * and rightRange 3 gives minX 128 and maxX 208.
     */
    public static final void updateObjectBounds(int i, int leftRange, int rightRange) {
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
        setEntityState(itemCount, state);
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
        if (itemSlot[index] >= 0) itemSlots[itemSlot[index]] = index;

        itemType[index] = itemType[itemCount];
        itemKind[index] = itemKind[itemCount];
        itemX[index]    = itemX[itemCount];
        itemY[index]    = itemY[itemCount];
        itemLeft[index] = itemLeft[itemCount];
        itemTop[index]  = itemTop[itemCount];
        itemPursue[index] = itemPursue[itemCount];
    }

    /**
     * Same swap-with-last removal as removeItem, guarded so the count never goes below zero.
     */
    public static final void removeObject(int index) {
        --enemyCount;
        if (enemyCount < 0) {
            enemyCount = 0;
            return;
        }
        short savedId = enemySprite[index];
        enemySprite[index]    = enemySprite[enemyCount];
        enemySprite[enemyCount] = savedId;

        enemyType[index]  = enemyType[enemyCount];
        enemyTimer[index] = enemyTimer[enemyCount];
        enemyDead[index] = enemyDead[enemyCount];
        enemyInitialState[index] = enemyInitialState[enemyCount];
        enemyPhase[index]  = enemyPhase[enemyCount];
        enemyStunned[index]  = enemyStunned[enemyCount];
        enemyState[index]   = enemyState[enemyCount];
        enemyFrameStep[index]  = enemyFrameStep[enemyCount];
        enemyHitCount[index] = enemyHitCount[enemyCount];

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
     * Effect data is plain values, so the last entry is copied over index with no swap.
     */
    public static final void removeEffect(int index) {
        --effectCount;
        effectX[index] = effectX[effectCount];
        effectY[index] = effectY[effectCount];
        effectSpeedX[index]   = effectSpeedX[effectCount];
        effectSpeedY[index]   = effectSpeedY[effectCount];
        effectTimer[index] = effectTimer[effectCount];
        effectFrame[index] = effectFrame[effectCount];
        effectSprite[index]   = effectSprite[effectCount];
        effectData[index]   = effectData[effectCount];
        effectType[index]  = effectType[effectCount];
    }

    /**
     * Tests the enemy's reach band against the player hit box: a band 2*reach wide centred on
     * enemyX, starting 8 units above its top and 45 units tall. For example, reach 2 in
     * spawnObject gives 32 here, so the band is 64 units wide.
     */
    public static final boolean isObjectOnScreen(int index) {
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

    public final void setCameraDelay(int ms) {
        // A zero request falls back to 400.
        cameraDelay = (ms == 0) ? 400 : ms;
    }

    /**
     * Attacks on actions 0 and 2 use a flat 38x16 box, placed just below or above playerY
     * depending on attackUpward. Other attacks use an upright 16x38 box on the attacked side.
     * Actions 15 and 17 use a 38x38 box centred on the player. Everything else uses a 38x38 box
     * standing on playerY.
     */
    public static final void updateHitBox() {
        if (attacking) {
            if (playerAction != 3 && playerAction != 1) {
                hitBoxX = playerX - 19;
                hitBoxY = playerY - (attackUpward ? 0 : 16);
                hitBoxWidth = 38;
                hitBoxHeight = 16;
            } else {
                hitBoxX = playerX + (attackFromRight ? 0 : -16);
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
     * Each axis moves toward its target. With smoothCamera on and a gap larger than 2, it moves by
     * frameDelta * gap >> 7 and snaps to the target if that overshoots or comes out zero. For
     * example, a gap of 100 with frameDelta 32 moves 25, while frameDelta 200 would give 156 and
     * snaps to 100. Gaps of up to 2, or any gap with smoothing off, are closed at once.
     */
    public final void updateCamera() {
        int targetDeltaX = cameraTargetX - cameraX;
        int targetDeltaY = cameraTargetY - cameraY;
        if (smoothCamera) {
            if (targetDeltaX != 0 && (targetDeltaX < -2 || targetDeltaX > 2)) {
                targetDeltaX = (frameDelta * targetDeltaX >> 7);
                if (Math.abs(targetDeltaX) > Math.abs(cameraTargetX - cameraX) || targetDeltaX == 0)
                    targetDeltaX = cameraTargetX - cameraX;
            }
            if (targetDeltaY != 0 && (targetDeltaY < -2 || targetDeltaY > 2)) {
                targetDeltaY = (frameDelta * targetDeltaY >> 7);
                if (Math.abs(targetDeltaY) > Math.abs(cameraTargetY - cameraY) || targetDeltaY == 0)
                    targetDeltaY = cameraTargetY - cameraY;
            }
        }
        int deltaX = targetDeltaX;
        int deltaY = targetDeltaY;
        cameraX += deltaX;
        cameraY += deltaY;
        // moveCamera and the offsets are only refreshed when the camera actually moved.
        if (deltaX != 0 || deltaY != 0) {
            moveCamera(-cameraX, -cameraY);
            // The offsets give the top-left of the view, because cameraX/Y is its centre.
            cameraOffsetX = cameraX - halfViewWidth;
            cameraOffsetY = cameraY - halfViewHeight;
        }
    }

    public static final void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraDelay = 0;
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

                    if (!isVisible(projectileX[i], projectileY[i], 1, 1)) {
                        removeProjectile(i);
                        break;
                    } else if (!isInvulnerable() && !isStunned() && rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, projectileX[i], projectileY[i], 2, 2)) {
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
                    boolean bl;
                    // advanceSprite returning false ends the projectile, but the shiftX/shiftY
                    // offset is still applied first.
                    if (!advanceSprite(projectileSprite[i], deltaTime)) {
                        bl = true;
                    } else {
                        bl = false;
                    }
                    projectileX[i] += shiftX;
                    projectileY[i] += shiftY;
                    if (bl) {
                        removeProjectile(i);
                    }
                    break;
                }
                case 5:
                    advanceSprite(projectileSprite[i], deltaTime);
                    projectileTimer[i] -= deltaTime;
                    // spawnProjectile stores the distance to the target as the velocity and 1024
                    // as the timer. At one step per 1024 time units, the shell covers that
                    // distance, apart from rounding, as the timer runs out.
                    projectileX[i] += projectileSpeedX[i] * deltaTime >> 10;
                    projectileY[i] += projectileSpeedY[i] * deltaTime >> 10;
                    if (!isStunned() && !isInvulnerable() && rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, projectileX[i], projectileY[i], 2, 2)) {
                        spawnProjectile(projectileX[i], projectileY[i], 0, 0, (byte) 4);
                        sendEvent(4);
                        removeProjectile(i);
                        takeDamage(blastDamage, true, true);
                    } else if (projectileTimer[i] < 0) {
                        spawnProjectile(projectileX[i], projectileY[i], 0, 0, (byte) 4);
                        sendEvent(4);
                        removeProjectile(i);
                    }
                    break;
                case 6:
                case 7:
                case 8: {
                    boolean bl;
                    if (!advanceSprite(projectileSprite[i], deltaTime)) {
                        bl = true;
                    } else {
                        bl = false;
                    }
                    projectileX[i] += shiftX;
                    projectileY[i] += shiftY;
                    // The timer holds the animation stage. When the first stage (11 or 13)
                    // finishes, it starts the strike animation (12 or 14) and sends event 11. When
                    // the strike finishes, the projectile is removed.
                    if (bl) {
                        if (projectileTimer[i] == 13) {
                            setAnimation(projectileSprite[i], 10240, 14);
                            sendEvent(11);
                            projectileTimer[i] = 14;
                        } else if (projectileTimer[i] == 11) {
                            setAnimation(projectileSprite[i], 10240, 12);
                            sendEvent(11);
                            projectileTimer[i] = 12;
                        } else {
                            removeProjectile(i);
                        }
                    } else if ((projectileTimer[i] == 12 || projectileTimer[i] == 14) && !isInvulnerable()
                            && !isStunned() && rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, projectileX[i], projectileY[i], 1, 1)) {
                        takeDamage(boltDamage, false, true);
                        stopAttack();
                        updateHitBox();
                    }
                    break;
                }
                case 9:
                    // grabbing projectile: catches the player once its start animation ends
                    if (!playerGrabbed) {
                        boolean bl;
                        if (!advanceSprite(projectileSprite[i], deltaTime)) {
                            bl = true;
                        } else {
                            bl = false;
                        }
                        // Only at the end of the start animation (stage 15) does it either miss
                        // and vanish, or pin the player to its position and switch to the hold
                        // animation (stage 16).
                        if (bl && projectileTimer[i] == 15) {
                            if (isInvulnerable() || isStunned() || !rectsOverlap(hitBoxX, hitBoxY, hitBoxWidth, hitBoxHeight, projectileX[i], projectileY[i], 1, 1)) {
                                removeProjectile(i);
                            } else {
                                setPlayerX(projectileX[i]);
                                setPlayerY(projectileY[i]);
                                attacking = false;
                                setFrame(75);
                                playerGrabbed = true;
                                grabbedProjectile = i;
                                grabStartTicks = gameTicks;
                                setAnimation(projectileSprite[i], 10240, 16);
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
                    boolean bl;
                    if (!advanceSprite(projectileSprite[i], deltaTime)) {
                        bl = true;
                    } else {
                        bl = false;
                    }
                    if (bl) {
                        removeProjectile(i);
                    }
                    break;
                }
                case 11: {
                    boolean bl2;
                    if (!advanceSprite(projectileSprite[i], deltaTime)) {
                        bl2 = true;
                    } else {
                        bl2 = false;
                    }
                    projectileX[i] += shiftX;
                    projectileY[i] += shiftY;
                    projectileTimer[i] -= deltaTime;

                    // Same trail as type 0, but every 48 time units.
                    if (projectileTimer[i] < 0) {
                        projectileTimer[i] += 48;
                        spawnProjectile(projectileX[i], projectileY[i], 0, 0, (byte) 2);
                    }
                    if (bl2) {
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
            setAnimation(projectileSprite[projectileCount], 12288, 27);
        }

        projectileType[projectileCount] = type;
        if (type == 2) {
            projectileTimer[projectileCount] = 511;
        } else if (type == 4) {
            // Values 0 to 3 capped at 2, so animation 2 comes up half the time and 0 and 1 a
            // quarter each.
            setAnimation(projectileSprite[projectileCount], 1025, Math.min(random.nextInt() & 3, 2));
        } else if (type == 0) {
            projectileTimer[projectileCount] = 32;
        } else if (type == 7 || type == 8) {
            setAnimation(projectileSprite[projectileCount], 10240, 13);
            projectileTimer[projectileCount] = 13;
        } else if (type == 6) {
            setAnimation(projectileSprite[projectileCount], 10240, 11);
            projectileTimer[projectileCount] = 11;
        } else if (type == 9) {
            setAnimation(projectileSprite[projectileCount], 10240, 15);
            projectileTimer[projectileCount] = 15;
        } else if (type == 11) {
            // nextInt() % 5 lies in -4..4, so the animation is 3 to 7.
            int randomAnim = 3 + Math.abs(random.nextInt() % 5);
            setAnimation(projectileSprite[projectileCount], 1025, randomAnim);
            projectileTimer[projectileCount] = 48;
        } else if (type == 3) {
            projectileTimer[projectileCount] = 512;
        } else if (type == 12) {
            setAnimation(projectileSprite[projectileCount], 1025, 8);
            projectileTimer[projectileCount] = 8;
        }

        if (type == 4) {
            setAnimation(projectileSprite[projectileCount], 1025, Math.min(random.nextInt() & 3, 2));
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
            renderX = projectileX[i] - cameraX;
            renderY = projectileY[i] - cameraY;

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
                    ArcRenderer.drawArc(graphics, renderX - size2, renderY - size2, size1, size1, arcStartAngle, arcAngleExtent);
                    ArcRenderer.drawArc(graphics, renderX - size3, renderY - size3, size2, size2, arcStartAngle, arcAngleExtent);
                    arcStartAngle = 135;
                    ArcRenderer.drawArc(graphics, renderX - size2, renderY - size2, size1, size1, arcStartAngle, arcAngleExtent);
                    ArcRenderer.drawArc(graphics, renderX - size3, renderY - size3, size2, size2, arcStartAngle, arcAngleExtent);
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
                    drawSprite(graphics, weaponSprites, projectileSprite[i], renderX, renderY, 0);
                    break;

                case 8:
                    // Same sprite pool as type 7 but drawn with transform 2.
                    drawSprite(graphics, weaponSprites, projectileSprite[i], renderX, renderY, 2);
                    break;

                default:
                    break;
            }
        }
    }
}
