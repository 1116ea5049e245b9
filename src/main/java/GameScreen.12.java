/**
 * Runs one frame of a controlled unit kept in slot 0 of the parallel static arrays, against a
 * player whose position and hit box also live in statics. updatePhysics turns velocityX and
 * velocityY into a step, resolves map and player contacts, and clamps the position. It then hands
 * off by dropCode, with dropCode 0 going to updateSubState. updateSubState is a state machine
 * keyed on cellKind[0] that reads the current action code from cellSprite[0] and uses
 * enemyTypes[0] as a countdown. The state it picks sets flags such as bossActive and blockVisible,
 * and updatePhysics reads them on the next frame.
 */
public final class GameScreen extends BaseCanvas {
    /**
     * Time of the current frame: every countdown here subtracts it and the glide and drift steps
     * scale with it.
     */
    public static int frameDelta;
    public static int stateTimer;
    public static boolean pauseRequested;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean gameOver;
    public static boolean levelComplete;
    public static boolean menuVisible;
    public static boolean loading;
    public String[] languageNames = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};
    public String[] languageFiles = {"EN.utf", "FR.utf", "IT.utf", "DE.utf", "ES.utf", "PO.utf"};
    public static final int[] layerCodes = {15360, 15360, 15362};
    public static int menuIndex;
    public static int dangerRangeA;
    public static int attackDamage;
    public static int bonusTimer;
    /**
     * Half-width of the window above the player used by isOutsideWindow, isOutsideArea and the
     * hover targets.
     */
    public static final int centerX = horizontalReach;
    /**
     * These four bounds mark a band one eighth of the view wide or tall, centred on the screen; a
     * width of 240 gives 105 to 135.
     */
    public static final int leftBound = (viewWidth >> 1) - (viewWidth >> 4);
    public static final int rightBound = (viewWidth >> 1) + (viewWidth >> 4);
    public static final int topBound = (viewHeight >> 1) - (viewHeight >> 4);
    public static final int mapBottomLimit = (viewHeight >> 1) + (viewHeight >> 4);
    public static int cameraOffsetX;
    /**
     * Stages 3 and 10 change several dropCode 0 rules below; on stage 3 updateSubState runs with
     * noFear true.
     */
    public static int currentStage = 1;
    /**
     * minY, minX and maxX clamp the unit after each move; there is no lower limit on how far it
     * can fall.
     */
    public static int minY;
    public static int minX;
    public static int maxX;
    public static boolean onMovingPlatform;
    public static int baseTimer;
    public static int patrolTime;
    /**
     * Selects the unit's behaviour set (0, 1 or 2); other values skip the contact checks and the
     * state dispatch.
     */
    public static int dropCode;
    /**
     * Always 0 or 1 once toggled, indexing aiPatternX and aiPatternY.
     */
    public static int aiIndex;
    /**
     * Target point the unit glides toward while cellSprite[0] is 10 in dropCode 0.
     */
    public static int bossX;
    public static int bossY;
    /**
     * Turns on map collision in updatePhysics; cleared every frame before dispatch and set again
     * by the chosen state.
     */
    public static boolean bossActive;
    /**
     * When set, a unit standing at the player's exact y pushes the player sideways.
     */
    public static boolean bossDefeated;
    public static boolean turnLeft;
    public static boolean attacking;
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
    public static int blockCol;
    /**
     * blockRow and blockLayer are an anchor point; it follows the unit's velocity, or drifts by
     * bossTimerD and bossTimerE once the unit leaves it.
     */
    public static int blockRow;
    public static int blockLayer;
    /**
     * Unit position minus anchor, stored when the unit departs; the anchor then moves by
     * value*frameDelta>>9, so 512 at frameDelta 16 gives 16 per frame.
     */
    public static int bossTimerD;
    public static int bossTimerE;
    public static int blockFrame;
    public static int dropIdB;
    /**
     * Cleared at the start of every updatePhysics; only state 4 sets it again.
     */
    public static boolean blinkActive;
    /**
     * Two patrol points chosen by aiIndex.
     */
    public static short[] aiPatternX;
    public static short[] aiPatternY;
    public static int animState;
    public static int playerX;
    public static int playerY;
    /**
     * targetX, targetY, hitWidth and hitHeight form the player's rectangle used by all overlap
     * tests; baseOffset and hitCenterY shift the shot aim inside it.
     */
    public static int targetX;
    public static int targetY;
    public static int hitWidth;
    public static int hitHeight;
    public static int baseOffset;
    public static int hitCenterY;
    public static int animId;
    public static boolean altAnimMode;
    public static boolean facingRight;
    public static int flags;
    public static boolean canMove;
    public static boolean busy;
    public static int aimX;
    public static int aimY;
    /**
     * Slot 0 of these arrays is the unit: enemyTypes[0] is a countdown, cellKind[0] the state,
     * cellSprite[0] the current action, and bit 2 of enemyState[0] means facing left.
     */
    public static short[] enemyTypes;
    public static short[] enemyIds;
    public static byte[] cellKind;
    public static byte[] cellSprite;
    public static short[] aimX2;
    public static short[] aimY2;
    public static short[] enemyX;
    public static short[] posY;
    /**
     * Top-left of the unit's 38 by 38 box, rebuilt after every move.
     */
    public static short[] boundsX;
    public static short[] boundsY;
    public static short[] enemyState;
    public static boolean canAttack;
    public static boolean[] unlocked = new boolean[6];
    /**
     * unlockedFlags[0] gates the grab and interaction checks; a successful interaction sets
     * unlocked[2].
     */
    public static boolean[] unlockedFlags = new boolean[7];
    public static boolean exitRequested2;
    /**
     * Incremented once, when state 4 finishes action 25.
     */
    public static int killCount;
    /**
     * Filled by computeOffsets; entries 1 and 2 place the spawned projectile relative to the unit.
     */
    public static short[] offsets = new short[4];
    /**
     * While set, updatePhysics only adds the velocity and returns.
     */
    public static boolean alertShown;

    // Verifica se è in salto
    public static final boolean isJumping() {
        // Alternate mode uses its own small set of codes, so a code such as 4 counts only there
        // and 28 only in normal mode.
        if (altAnimMode) {
            return animState == 4
                    || animState == 7
                    || animState == 5
                    || animState == 6;
        }
        return animState == 28
                || animState == 29
                || animState == 32
                || animState == 33
                || animState == 54
                || animState == 53
                || animState == 51
                || animState == 52
                || animState == 55
                || animState == 56
                || animState == 57
                || animState == 58
                || animState == 71
                || animState == 34
                || animState == 35
                || animState == 42;
    }

    // Verifica arrampicata
    public final boolean isClimbing() {
        // Each dropCode has its own set of cellSprite[0] codes: 12 to 26 inclusive for 0, 7 to 9
        // for 1, isDialogState for 2, and false otherwise; a true result suppresses contact hits
        // and the aim check in updatePhysics.
        if (dropCode == 0) {
            if (cellSprite[0] >= 12 && cellSprite[0] <= 26) {
                return true;
            }
            return false;
        }
        if (dropCode == 1) {
            if (cellSprite[0] >= 7 && cellSprite[0] <= 9) {
                return true;
            }
            return false;
        }
        if (dropCode == 2) {
            return isDialogState(cellSprite[0]);
        }
        return false;
    }

    // Vero se il punto è fuori dalla zona sopra il giocatore
    public static final boolean isOutsideWindow(int x, int y) {
        // The window spans playerX ± centerX and runs from playerY-96 up to playerY-64 inclusive;
        // with playerY 200, y must lie between 104 and 136.
        if (x >= playerX - centerX && x <= playerX + centerX && y <= playerY - 96 + 32 && y >= playerY - 96) {
            return false;
        }
        return true;
    }

    /**
     * Same window test; states 6 and 7 use this one.
     */
    public static final boolean isOutsideArea(int x, int y) {
        if (x >= playerX - centerX && x <= playerX + centerX && y <= playerY - 96 + 32 && y >= playerY - 96) {
            return false;
        }
        return true;
    }

    /**
     * Order matters: animation, velocity, glide, anchor, map collision, move, hit box, clamps,
     * contacts, boundary queue, then state dispatch, which must come last because it resets and
     * re-sets bossActive.
     */
    public final void updatePhysics() {

        blinkActive = false;

        // Vero quando l'animazione corrente è terminata
        boolean nextFrame = !advanceFrame(enemyIds[0], frameDelta);

        // Direzione movimento orizzontale
        int vx = (enemyState[0] & 2) != 0 ? -velocityX : velocityX;

        // Velocità verticale
        int vy = velocityY;

        // Sprites 63 to 65 of dropCode 2 also advance a second animation.
        if (dropCode == 2 && cellSprite[0] >= 63 && cellSprite[0] <= 65) {
            advanceFrame(dropIdB, frameDelta);
        }

        // Skips collision, clamps, hit box, contacts and state logic entirely, so the box keeps
        // last frame's place.
        if (alertShown) {
            enemyX[0] += vx;
            posY[0] += vy;
            return;
        }

        if (dropCode == 0) {

            // Avvicinamento graduale alla posizione obiettivo
            if (cellSprite[0] == 10) {

                // The step is frameDelta/8, added on top of velocityY and velocityX; the clamps
                // stop overshoot, e.g. posY 100, bossY 98, step 4 gives 96, cut to vy -2.
                int maxSpeed = frameDelta * 16 >> 7;

                if (bossY < posY[0]) {
                    vy -= maxSpeed;
                    if (posY[0] + vy < bossY) {
                        vy = bossY - posY[0];
                    }
                } else if (bossY > posY[0]) {
                    vy += maxSpeed;
                    if (posY[0] + vy > bossY) {
                        vy = bossY - posY[0];
                    }
                }

                if (bossX < enemyX[0]) {
                    vx -= maxSpeed;
                    if (enemyX[0] + vx < bossX) {
                        vx = bossX - enemyX[0];
                    }
                } else if (bossX > enemyX[0]) {
                    vx += maxSpeed;
                    if (enemyX[0] + vx > bossX) {
                        vx = bossX - enemyX[0];
                    }
                }
            }

            if (blockVisible) {

                advanceFrame(blockCol, frameDelta);

                // With no departure offsets the anchor copies the raw velocity.
                if (bossTimerD == 0 && bossTimerE == 0) {

                    blockRow += velocityX;
                    blockLayer += velocityY;

                    // On stage 10, state 3 adds velocityY a second time to the unit's own vertical
                    // step.
                    if (currentStage == 10 && cellKind[0] == 3) {
                        vy += velocityY;
                    }

                } else {
                    // Drift scaled by frameDelta>>9; see bossTimerD.
                    blockRow += bossTimerD * frameDelta >> 9;
                    blockLayer += bossTimerE * frameDelta >> 9;
                }
            }
        }

        // Collisioni con la mappa
        if (bossActive) {

            // Uses the box from the previous frame, since boundsX and boundsY are rebuilt only
            // after the move.
            short bossEndX = boundsX[0];
            int bossY2 = boundsY[0];

            // Muro orizzontale sinistro / destro
            if (vx != 0) {

                // Probe 8 past the leading edge: boundsX+46 when moving right, boundsX-8 when
                // moving left; a positive result cancels vx.
                int wallX = vx > 0 ? bossEndX + 38 + 8 : bossEndX - 8;

                if (traceRay(wallX, bossY2, vx, 0, 2, false, true, 38) > 0) {
                    vx = 0;
                }

                // Second probe at enemyX[0] and posY+8, just below the feet; a positive result
                // also cancels vx.
                if (traceRay(enemyX[0], bossY2 + 38 + 8, vx, 0, 1, false, true, 1) > 0) {
                    vx = 0;
                }
            }

            // Muro verticale sopra / sotto
            if (vy != 0) {

                // When falling, the probe starts from the bottom edge instead of the top.
                if (vy > 0) {
                    bossY2 += 38;
                }

                int floorY;

                // A positive result is used as a y coordinate, and vy is set so the unit lands
                // exactly on it.
                if ((floorY = traceRay(bossEndX, bossY2, 0, vy, vy > 0 ? 4 : 2, true, true, 38)) > 0) {

                    // Landing also switches certain actions, e.g. 21 or 22 become 23 in dropCode
                    // 0.
                    if (dropCode == 0) {

                        if (cellSprite[0] == 22 || cellSprite[0] == 21) {
                            setActionA(23);
                            setCameraDelay(0);
                        }

                    } else if (dropCode == 2) {

                        if (cellSprite[0] == 19) {
                            setActionC(6);
                        } else if (cellSprite[0] == 47) {
                            setActionC(48);
                        }
                    }

                    vy = floorY - posY[0];
                }
            }
        }

        // Position changes only here, after every adjustment to vx and vy.
        enemyX[0] += vx;
        posY[0] += vy;

        // Aggiorna hitbox
        boundsX[0] = (short) (enemyX[0] - 19);
        // posY is the bottom of the box and enemyX its horizontal centre.
        boundsY[0] = (short) (posY[0] - 38);

        // Limite orizzontale mappa
        if (enemyX[0] < minX) {
            enemyX[0] = (short) minX;
        } else if (enemyX[0] > maxX) {
            enemyX[0] = (short) maxX;
        }

        // Limite verticale mappa
        if (posY[0] < minY) {
            posY[0] = (short) minY;
        }

        // Spinge via il giocatore sovrapposto
        if (bossDefeated
                && posY[0] == playerY
                && Math.abs(enemyX[0] - playerX) < 19) {

            // Puts the player 19 away on the side they already were on; this needs posY to equal
            // playerY exactly.
            setPlayerX(enemyX[0] + (playerX < enemyX[0] ? -19 : 19));

            // Refreshed so the overlap test below uses the player's new rectangle.
            updateHitBox();
        }

        if (dropCode == 0) {
            // In dropCode 0 only stage 3 with state 1 or 3, or stage 10 with action 6, can set it,
            // and only if isFacingTarget agrees.
            onMovingPlatform = (currentStage == 3 && (cellKind[0] == 3 || cellKind[0] == 1)
                    || currentStage == 10 && cellSprite[0] == 6)
                    && isFacingTarget(enemyX[0], posY[0]);
        } else {
            // Other dropCodes rely on isFacingTarget alone.
            onMovingPlatform = isFacingTarget(enemyX[0], posY[0]);
        }

        // Collisione player / boss
        boolean coliss = rectsOverlap(
                targetX,
                targetY,
                hitWidth,
                hitHeight + 32,
                boundsX[0],
                boundsY[0],
                38,
                38);

        // Contact rules differ per dropCode; the player's rectangle is 32 taller than hitHeight
        // for these tests.
        if (dropCode == 0) {

            // Action 16 hurts the player and faces them away; flags 0 or 2 follow the same
            // convention as enemyState.
            if (cellSprite[0] == 16 && !isDialogActive() && coliss) {

                takeDamage(attackDamage, false, true);
                altAnimMode = false;
                facingRight = playerX < enemyX[0];
                flags = facingRight ? 0 : 2;

                setFrame(45);
            }

            // Player animation 15 touching the unit sends it to state 5 and re-anchors at the
            // unit's current spot.
            if (animState == 15 && !isClimbing() && coliss) {

                cellKind[0] = 5;

                hitPlayer(40);
                setActionA(21);

                blockRow = enemyX[0];
                blockLayer = posY[0];
            }

            // Grab: the player is placed at the unit's y and the unit snaps to playerX; the early
            // return skips the bossActive reset, so the flag keeps its current value.
            if (attacking && (animState == 20 || animState == 58) && unlockedFlags[0] && coliss && cellKind[0] != 4) {

                setFrame(21);
                animId = 14;

                setPlayerY(posY[0]);
                updateHitBox();

                hitPlayer(60);
                setActionA(24);

                enemyX[0] = (short) playerX;

                return;
            }

            // The unit's point must fall in a 38 by 304 area starting at the player's corner.
            if (unlockedFlags[0]
                    && isInteractive()
                    && attacking
                    && cellKind[0] != 4
                    && rectsOverlap(targetX, targetY, 38, 304, enemyX[0], posY[0], 1, 1)) {

                unlocked[2] = true;
            }

        } else if (dropCode == 1) {

            // Same contacts as dropCode 0 but without the attacking requirement or state changes.
            if (animState == 15 && !isClimbing() && coliss) {
                hitPlayer(40);
            }

            if ((animState == 20 || animState == 58) && unlockedFlags[0] && coliss && cellKind[0] != 4) {

                setFrame(21);
                animId = 14;

                setPlayerY(posY[0]);
                updateHitBox();

                hitPlayer(60);

                return;
            }

            if (unlockedFlags[0]
                    && isInteractive()
                    && cellKind[0] != 4
                    && rectsOverlap(targetX, targetY, 38, 304, enemyX[0], posY[0], 1, 1)) {

                unlocked[2] = true;
            }

        } else if (dropCode == 2) {

            // Read once, so later calls in this branch cannot change the test at 413.
            byte sprite = cellSprite[0];

            if (animState == 15 && !isClimbing() && coliss) {

                // Doubles the damage from 40 to 80 while the unit is in state 4.
                hitPlayer(40 << (cellKind[0] == 4 ? 1 : 0));

                // Turns the unit toward the player: 0 when the player is to the right.
                enemyState[0] = (short) (enemyX[0] < playerX ? 0 : 2);

                setActionC(45);
            }

            if ((sprite == 11 || sprite == 15) && !isDialogActive() && coliss) {

                takeDamage(bonusTimer, false, true);
                altAnimMode = false;
                facingRight = playerX < enemyX[0];
                flags = facingRight ? 0 : 2;

                setFrame(45);
            }
        }

        // Applies only in dropCode 0, when the aim point lies inside the unit's box.
        if (busy && !canAttack && !isClimbing()
                && rectsOverlap(boundsX[0], boundsY[0], 38, 38, aimX, aimY, 1, 1) && dropCode == 0) {

            // On stage 3, action 9 or 10 triggers action 17; on stage 10 actions 0 to 5 do too;
            // any other case hits the unit for 5 and ends busy and canMove.
            boolean isBlockSprite = cellSprite[0] == 9 || cellSprite[0] == 10;

            boolean isPassSprite = cellSprite[0] >= 0 && cellSprite[0] <= 5;

            if (currentStage == 3 && isBlockSprite
                    || currentStage == 10 && (isBlockSprite || isPassSprite)) {

                setActionA(17);
            } else {

                hitPlayer(5);

                busy = false;
                canMove = false;
            }
        }

        if (!alertShown) {
            queueBoundary(enemyX[0], posY[0]);
        }

        // Positive dx means the unit is right of the player.
        int dx = enemyX[0] - playerX;

        boolean facingPlayer;

        // Rivolto a sinistra
        if ((enemyState[0] & 2) > 0) {
            // Facing left, the player must be 0 to 40 to the left; facing right, 0 to 40 to the
            // right; samse also needs playerY within the box's vertical span.
            facingPlayer = dx <= 40 && dx >= 0;
        } else {
            // Rivolto a destra
            facingPlayer = dx >= -40 && dx <= 0;
        }

        // Player nello stesso asse verticale
        boolean samse = facingPlayer
                && playerY >= boundsY[0]
                && playerY <= posY[0];

        // Cleared before dispatch so only the chosen state can enable collision for the next
        // frame.
        bossActive = false;

        switch (dropCode) {

            case 0:
                // noFear is true only on stage 3, where the unit patrols between the two aiPattern
                // points.
                updateSubState(nextFrame,
                        cellSprite[0],
                        enemyX[0],
                        posY[0],
                        currentStage == 3);
                return;

            case 1:
                updateUnit(nextFrame, cellSprite[0], samse, enemyX[0], posY[0]);
                return;

            case 2:
                updateUnitInput(nextFrame, samse, enemyX[0], posY[0]);
                break;

            default:
                break;
        }
    }

    /**
     * lastSpriteEvent is the value passed in, so a setActionA call inside this method does not
     * change later tests in the same call.
     */
    public final void updateSubState(boolean nextFrame, int lastSpriteEvent, int unitX, int unitY, boolean noFear) {

        // Runs in every state, before the switch.
        if (cooldown > 0) {
            cooldown -= frameDelta;
        }

        switch (cellKind[0]) {

            // State 1, close attack: collision on, facing the player except during actions 7 and
            // 8.
            case 1:

                blockVisible = true;
                attacking = lastSpriteEvent != 18;

                bossTimerD = 0;
                bossTimerE = 0;

                bossActive = true;
                bossDefeated = true;

                if (lastSpriteEvent != 7 && lastSpriteEvent != 8) {
                    enemyState[0] = (short) (playerX - unitX > 0 ? 0 : 2);
                }

                enemyTypes[0] -= frameDelta;

                // When action 6's timer runs out, a player out of range or an open dialog sends
                // the unit to state 2 with its offset from the anchor; on stage 3 it also flips to
                // the other patrol point.
                if (lastSpriteEvent == 6 && enemyTypes[0] < 0) {

                    if (!isInRangeX(unitX, unitY) || isDialogActive()) {

                        cellKind[0] = 2;

                        bossTimerD = unitX - blockRow;
                        bossTimerE = unitY - blockLayer;

                        setActionA(18);

                        if (noFear) {

                            // Alterna il punto di pattuglia
                            if (aiIndex == 1) {
                                enemyState[0] = 0;
                                aiIndex = 0;
                            } else {
                                enemyState[0] = 2;
                                aiIndex = 1;
                            }

                            bossX = aiPatternX[aiIndex];
                            bossY = aiPatternY[aiIndex];
                            return;
                        }

                        break;
                    }

                    // Player still in range and no dialog: start action 7, whose end deals
                    // dangerRangeA.
                    setActionA(7);
                }

                // If action 6 also ends this frame, setActionA(6) is called after setActionA(7).
                if (nextFrame) {

                    if (lastSpriteEvent == 7) {

                        setActionA(8);

                        if (isInRangeX(unitX, unitY)) {

                            takeDamage(dangerRangeA, false, true);
                            altAnimMode = false;
                            facingRight = playerX < unitX;
                            flags = facingRight ? 0 : 2;

                            setFrame(45);
                            return;
                        }

                        break;
                    }

                    setActionA(6);
                    return;
                }

                break;

            // State 2, travel: collision and attacking off; the anchor keeps drifting only during
            // action 18.
            case 2:

                attacking = false;
                blockVisible = lastSpriteEvent == 18;

                if (!blockVisible) {
                    bossTimerD = 0;
                    bossTimerE = 0;
                }

                bossActive = false;
                bossDefeated = false;

                enemyTypes[0] -= frameDelta;

                // Off stage 3, bossY is pinned to the unit's y, so the glide is horizontal only.
                if (!noFear) {

                    if (lastSpriteEvent != 16 && lastSpriteEvent != 12) {
                        enemyState[0] = (short) (playerX - unitX > 0 ? 0 : 2);
                    }

                    bossY = unitY;
                }

                // Action endings: 18 leads to 9 with a zero timer, 16 or 17 to 10 with cooldown
                // 15000, and 12 sends event 5 and leads to 16.
                if (nextFrame) {

                    if (lastSpriteEvent == 18) {
                        setActionA(9);
                        enemyTypes[0] = 0;
                        return;
                    }

                    if (lastSpriteEvent == 16 || lastSpriteEvent == 17) {
                        setActionA(10);
                        cooldown = 15000;
                        return;
                    }

                    if (lastSpriteEvent == 12) {
                        sendEvent(5);
                        setActionA(16);
                        return;
                    }
                }

                if (lastSpriteEvent != 16 && lastSpriteEvent != 18) {

                    if (lastSpriteEvent == 12) {
                        return;
                    }

                    // Integer test: aimY2[0] 100 gives a threshold of 30, so aimX2[0] 30 enters
                    // state 6 with waitTimer set from patrolTime.
                    if (lastSpriteEvent == 9 && enemyTypes[0] < 0) {

                        if (noFear) {

                            if (aimX2[0] > aimY2[0] * 3 / 10) {
                                setActionA(10);
                                return;
                            }

                            setActionA(10);

                            waitTimer = patrolTime;
                            cellKind[0] = 6;
                            return;
                        }

                        setActionA(10);
                        return;
                    }

                    // On stage 3, reaching the patrol point exactly re-anchors there and enters
                    // state 3.
                    if (noFear) {

                        // Arrivato al punto di pattuglia
                        if (bossX == unitX && bossY == unitY) {

                            setActionA(18);

                            cellKind[0] = 3;
                            blockRow = unitX;
                            blockLayer = unitY;

                            blockFrame = enemyState[0];

                            setBlockAnim(blockCol, 12288, 14);
                            return;
                        }

                        break;
                    }

                    // Fuori dalla zona sopra il giocatore
                    if (isOutsideWindow(unitX, unitY)) {

                        // Aims 80 above the player, 16 inside the window edge on the unit's side,
                        // e.g. playerY 200 gives bossY 120, inside 104 to 136.
                        bossY = playerY - 96 + 16;
                        bossX = playerX < unitX
                                ? playerX + centerX - 16
                                : playerX - centerX + 16;
                        return;
                    }

                    // Inside the window: attack with action 12 if cooldown allows, otherwise
                    // settle into state 3 with a fresh timer.
                    if (!isDialogActive() && cooldown <= 0) {
                        setActionA(12);
                        return;
                    }

                    setActionA(0);

                    enemyTypes[0] = (short) baseTimer;
                    cellKind[0] = 3;
                    blockRow = unitX;
                    blockLayer = unitY;
                    bossTimerD = 0;
                    bossTimerE = 0;
                    blockFrame = enemyState[0];

                    setBlockAnim(blockCol, 12288, 14);
                    return;
                }

                break;

            // State 3, hover and shoot: collision only on stage 3; always faces the player.
            case 3:

                attacking = noFear;
                blockVisible = true;
                bossTimerD = 0;
                bossTimerE = 0;

                bossActive = noFear;
                bossDefeated = true;

                enemyState[0] = (short) (playerX - unitX > 0 ? 0 : 2);

                enemyTypes[0] -= frameDelta;

                if (noFear) {

                    // On stage 3 a player in range switches to state 1 with a quarter of
                    // baseTimer.
                    if (isInRangeX(unitX, unitY)) {

                        cellKind[0] = 1;

                        setActionA(6);

                        enemyTypes[0] = (short) (baseTimer >> 2);
                        return;
                    }

                    if (lastSpriteEvent == 18) {

                        if (nextFrame) {
                            setActionA(0);
                            enemyTypes[0] = (short) baseTimer;
                            return;
                        }

                        break;
                    }
                }

                // Timer expired while idle: windup 4 within 32 pixels horizontally, otherwise 1.
                if (enemyTypes[0] < 0 && (lastSpriteEvent == 3 || lastSpriteEvent == 0)) {
                    setActionA(Math.abs(playerX - unitX) < 32 ? 4 : 1);
                    return;
                }

                if (nextFrame) {

                    // Windup over: fire at the player's position, using action 5 only when close
                    // and the player is below the unit.
                    if (lastSpriteEvent == 4 || lastSpriteEvent == 1) {

                        setActionA(Math.abs(playerX - unitX) < 32 && playerY > unitY ? 5 : 2);

                        computeOffsets(offsets, enemyIds[0], enemyState[0]);

                        spawnProjectile(unitX + offsets[1], unitY + offsets[2], playerX, playerY, (byte) 5);
                        return;
                    }

                    if (lastSpriteEvent == 5 || lastSpriteEvent == 2) {

                        setActionA(cellSprite[0] == 5 ? 3 : 0);

                        enemyTypes[0] = (short) baseTimer;
                        return;
                    }

                    // Other actions ending: on stage 3 any but 19 and 17 depart to the other
                    // patrol point; off stage 3, 19 or 17 send the unit to state 2.
                    if (lastSpriteEvent != 19 && lastSpriteEvent != 17) {

                        if (noFear) {

                            cellKind[0] = 2;

                            bossTimerD = unitX - blockRow;
                            bossTimerE = unitY - blockLayer;

                            setActionA(18);

                            // Alterna il punto di pattuglia
                            if (aiIndex == 1) {
                                enemyState[0] = 0;
                                aiIndex = 0;
                            } else {
                                enemyState[0] = 2;
                                aiIndex = 1;
                            }

                            bossX = aiPatternX[aiIndex];
                            bossY = aiPatternY[aiIndex];
                            return;
                        }

                    } else if (!noFear) {
                        cellKind[0] = 2;
                        setActionA(10);
                        return;
                    }
                }

                // Off stage 3, an expired timer outside the window returns the unit to travel.
                if (!noFear && enemyTypes[0] < 0 && isOutsideWindow(unitX, unitY)) {
                    cellKind[0] = 2;
                    setActionA(10);
                    return;
                }

                break;

            // State 4 runs 21, 22, then 23 or 24, then 25; the end of 25 counts the kill and calls
            // advanceLevel.
            case 4:

                attacking = false;

                blockVisible = true;
                blinkActive = true;

                bossTimerD = 0;
                bossTimerE = 0;

                bossActive = true;
                bossDefeated = false;

                if (nextFrame) {

                    if (lastSpriteEvent == 21) {
                        setActionA(22);
                        return;
                    }

                    if (lastSpriteEvent != 23 && lastSpriteEvent != 24) {

                        if (lastSpriteEvent == 25) {

                            blinkActive = false;

                            killCount++;
                            exitRequested2 = true;

                            advanceLevel();
                            return;
                        }

                        break;
                    }

                    setActionA(25);
                    return;
                }

                break;

            case 5:

                // Attacking only during actions 25 and 26.
                attacking = lastSpriteEvent == 25 || lastSpriteEvent == 26;
                blockVisible = true;
                bossTimerD = 0;
                bossTimerE = 0;

                bossActive = true;
                bossDefeated = false;

                if (nextFrame) {

                    if (lastSpriteEvent == 21) {
                        setActionA(22);
                        return;
                    }

                    if (lastSpriteEvent == 23) {
                        setActionA(25);
                        return;
                    }

                    // Endings of 19 or 20 return to state 1 with a zero timer; 26 and others
                    // return with a 500 timer.
                    if (lastSpriteEvent != 20 && lastSpriteEvent != 19) {

                        if (lastSpriteEvent == 25) {
                            setActionA(26);
                            return;
                        }

                        setActionA(6);
                        cellKind[0] = 1;
                        enemyTypes[0] = 500;
                        return;
                    }

                    setActionA(6);
                    cellKind[0] = 1;
                    enemyTypes[0] = 0;
                    return;
                }

                break;

            // State 6 is entered only from state 2 on stage 3.
            case 6:

                attacking = false;

                waitTimer -= frameDelta;

                enemyState[0] = (short) (playerX < unitX ? 2 : 0);

                if (nextFrame) {
                    setActionA(10);
                    return;
                }

                // Wait over: go back to the current patrol point without flipping aiIndex.
                if (waitTimer < 0) {

                    cellKind[0] = 2;

                    setActionA(10);

                    bossTimerD = unitX - blockRow;
                    bossTimerE = unitY - blockLayer;

                    if (aiIndex == 1) {
                        enemyState[0] = 2;
                    } else {
                        enemyState[0] = 0;
                    }

                    bossX = aiPatternX[aiIndex];
                    bossY = aiPatternY[aiIndex];
                    return;
                }

                // Fuori dalla zona sopra il giocatore
                if (isOutsideArea(unitX, unitY) && unitY > 32) {

                    // Aims 88 above the player at the window's exact edge; the move is skipped
                    // once unitY is 32 or less.
                    bossY = playerY - 96 + 8;
                    bossX = playerX < unitX
                            ? playerX + centerX
                            : playerX - centerX;
                    return;
                }

                // Inside the window, or too high to move further up: start strafing with a 200
                // shot timer.
                cellKind[0] = 7;
                enemyTypes[0] = 200;
                return;

            case 7:

                attacking = false;

                waitTimer -= frameDelta;
                enemyTypes[0] -= frameDelta;

                if (nextFrame) {
                    setActionA(10);
                    return;
                }

                // Target is the window edge in the current direction; turnLeft flips only when
                // unitX matches it exactly.
                bossX = playerX + (turnLeft ? -centerX : centerX);

                enemyState[0] = (short) (turnLeft ? 2 : 0);

                // Inverte direzione arrivato al bordo
                if (unitX == bossX) {
                    turnLeft = !turnLeft;
                }

                // Drifting out of the window below y 64 switches back to state 6, but this frame
                // still runs the shot and wait checks.
                if (isOutsideArea(unitX, unitY) && unitY > 64) {
                    cellKind[0] = 6;
                }

                // Fires at the player's aim point, then reloads with half of baseTimer.
                if (enemyTypes[0] < 0) {
                    spawnProjectile(unitX, unitY, targetX + baseOffset, targetY + hitCenterY, (byte) 5);
                    enemyTypes[0] = (short) (baseTimer >> 1);
                }

                // Same exit as state 6, but it ends with break rather than return.
                if (waitTimer < 0) {

                    cellKind[0] = 2;

                    setActionA(10);

                    bossTimerD = unitX - blockRow;
                    bossTimerE = unitY - blockLayer;

                    if (aiIndex == 1) {
                        enemyState[0] = 2;
                    } else {
                        enemyState[0] = 0;
                    }

                    bossX = aiPatternX[aiIndex];
                    bossY = aiPatternY[aiIndex];
                }

                break;

            default:
                break;
        }
    }
}
