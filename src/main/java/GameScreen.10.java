/*
 * Runs one level of a side-scrolling screen, with all game state kept in static fields that every
 * method reads and writes. The camera position lives in cameraX4 and animStep: centerCameraOn and
 * setCamera move it and clampCamera always keeps it inside the map. Effects picked up by the
 * player load packed entries into cursorRow and cursorCol, and prepareMenuItem takes one entry per
 * call into dialogLines. Enemies live in parallel arrays indexed 0..enemyCount-1. A spawn timer
 * adds enemies until enemyBudget runs out, then asks for the next level once no enemies remain.
 */
import java.util.Random;

public final class GameScreen extends BaseCanvas {

    public static int frameDelta; // The game speed
    public static int frameCounter;
    public static boolean dead;
    public static boolean paused;
    public static boolean inputLocked;
    public static boolean needsRepaint;

    /**
     * Language names
     */
    public String[] languageNames = {
            "ENGLISH",
            "FRAN?AIS",
            "ITALIAN",
            "DEUTSCH",
            "ESPA?OL",
            "PORTUGU?S"};

    public static int viewWidth = screenWidth;
    /**
     * The view is 20 px shorter than the screen, and every camera bound below is derived from
     * these two sizes.
     */
    public static int viewHeight = screenHeight - 20;

    public static boolean levelLoaded;
    public static int levelIndex;
    public static int cameraX2;
    public static int comboCount;
    public static int cameraY2;
    public static int score;

    public static Random random = new Random();

    public static int stage;
    public static int itemCursor;
    public static int pendingAction;

    // Dead zone of the camera
    public static final int leftBound = (viewWidth >> 1) - (viewWidth >> 4);
    /**
     * With viewWidth 240 the dead zone spans 120-15=105 to 120+15=135 px from the view's left
     * edge.
     */
    public static final int rightBound = (viewWidth >> 1) + (viewWidth >> 4);
    public static final int topBound = (viewHeight >> 1) - (viewHeight >> 4);
    public static final int mapBottomLimit = ((viewHeight >> 1) + (viewHeight >> 4));

    public static int cameraX3;

    public static int cameraX4;

    public static int animStep;

    public static int currentStage = 1;
    public static int mapWidth;
    public static int mapHeight;
    public static int rowStride;
    public static byte[] tileData;
    public static int maxX;
    public static int playerX;
    public static int playerY;

    public static int targetX;
    public static int targetY;
    public static int hitWidth;
    public static int hitHeight;
    public static int focusIndex;
    public static boolean canMove;
    public static boolean busy;
    public static boolean hitWall;
    public static boolean facingNow;

    public static int aimX;

    public static int aimY;
    public static int anchorX;
    public static int anchorY;
    public static int enemyCount;
    public static short[] enemyTypes;
    public static byte[] cellType;
    public static byte[] cellKind;
    public static byte[] cellSprite;
    public static byte[] enemyFrame;
    public static short[] enemyX;
    public static short[] posY;
    public static short[] enemyTargetX;
    public static short[] enemyTargetY;
    public static int effectCount;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] hitboxXs;
    public static int[] hitboxYs;
    public static int[] hitboxDataA;
    public static int[] hitboxDataB;
    public static int[] hitboxWidths;
    public static int[] hitboxHeights;
    public static boolean[] hitboxOneShot;

    public static int ceilingX;
    public static boolean hardMode;
    public static boolean hasTimer;
    public static boolean soundOn2 = true;
    public static boolean exitRequested2;
    public static boolean endingStarted;
    public static boolean canScrollUp;
    public static boolean canScrollDown;

    public static int camOffsetX;

    public static int camOffsetY;
    public static int camTargetY;
    public static int camGoalX; // Used to store the camera coord before moving
    public static int camGoalY;
    public static int cursorRow;
    public static int cursorCol;
    public static int menuSelection2;

    public static final int[] menuLabelIds = {-3};

    public static final byte[] menuLabelOffsets = {20};

    public static boolean alertShown;

    public static boolean isDialogShown;
    public static boolean dialogOpen;
    public static int spawnTimer; // Counts down to the next spawn
    public static boolean isSpawnLeft;

    public static int enemyBudget;
    public static String[] dialogLines;

    public static boolean centerContent;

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
        byte cell = tileData[index];

        if (checkSides) {
            // solid and the same as the left and right neighbours
            if (((cell & 2) > 0) && (cell == tileData[index - 1]) && (cell == tileData[index + 1])) {
                return true;
            } else {
                return false;
            }
        } else {
            // Check top/bottom tile
            if ((index - rowStride > 0) && (index + rowStride < tileData.length)) {
                if (((cell & 2) > 0) && (cell == (tileData[index + rowStride]))) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Check if the player overlaps an effect; if so remove it and open its dialog.
     * 
     */
    public final void collideEntities() {
        for (int idx = 0; idx < effectCount; idx++) {
            // Player box (targetX, targetY, hitWidth, hitHeight) against each effect's hitbox.
            if (rectsOverlap(targetX, targetY, hitWidth, hitHeight, hitboxXs[idx], hitboxYs[idx], hitboxWidths[idx], hitboxHeights[idx])) {

                // Precedence makes this (soundOn2 && (hardMode == hasTimer)) ||
                // !hitboxOneShot[idx], so an effect that is not one-shot always opens its dialog.
                if (soundOn2 && hardMode == hasTimer || !hitboxOneShot[idx]) {
                    pendingAction = 1;
                    isDialogShown = true;
                    dialogOpen = true;
                    endingStarted = true;
                    camOffsetX = 0;
                    camTargetY = 0;
                    camOffsetY = camTargetY;
                    cursorRow = effectY[idx];
                    cursorCol = effectX[idx];
                    // Shows the first packed entry straight away, using the effectY and effectX
                    // values just copied into cursorRow and cursorCol.
                    prepareMenuItem();
                    // Saves the current camera before it jumps to the effect's stored position.
                    camGoalX = cameraX4;
                    camGoalY = animStep;
                    // move the camera to the position stored with the effect
                    if ((hitboxDataA[idx] > 0) || (hitboxDataB[idx] > 0)) {
                        cameraX4 = hitboxDataA[idx];
                        animStep = hitboxDataB[idx];
                        clampCamera();
                    }
                    removeEffect(idx);
                    return;
                }
                // An overlapped effect that fails the condition is still removed, but no dialog
                // opens.
                removeEffect(idx);
            }
        }
    }

    /**
     * Pack up to five entries into cursorRow (6 bits each) and cursorCol (3 bits each).
     * 
     * @param values
     * @param flags
     * @see prepareMenuItem
     */
    public static final void unpackItems(int[] values, int[] flags) {
        cursorRow = 0;
        cursorCol = 0;
        int count = Math.min(5, Math.min(values.length, flags.length));
        // Packing runs in reverse, so entry 0 ends in the lowest bits and is the first one
        // prepareMenuItem reads. With values {1,2}, flags {175,174} and offset 173: i=1 gives row
        // 1 and col 2; i=0 gives row (1<<6)|2=66 and col (2<<3)|1=17.
        for (int i = count - 1; i >= 0; i--) {
            cursorRow <<= 6;
            // A flag at or below the offset gives 0. A zero label ends the list in
            // prepareMenuItem, so later entries are never shown.
            cursorRow |= Math.max(flags[i] - (dialogOpen ? 226 : 173), 0);
            cursorCol <<= 3;
            cursorCol |= values[i];
        }
        camGoalX = cameraX4;
        camGoalY = animStep;
    }

    /**
     * Prepare the next menu item.
     * 
     * @return true if an entry was left to show
     */
    public final boolean prepareMenuItem() {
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
        dialogLines[0] = getLabel(label + (dialogOpen ? 226 : 173));

        // In a shown dialog, actions 1 and 2 both select 1 in hard mode and 0 otherwise. Any other
        // action selects action-1.
        if (isDialogShown && ((action == 1) || (action == 2))) {
            menuSelection2 = hardMode ? 2 : 1;
            menuSelection2--;
        } else {
            menuSelection2 = (action - 1);
        }

        // Action 0 has no selection, so the text starts at x 6 and takes the extra width. Stage
        // 0x11 sets y 12, stage 0x10 uses GameConfig.dialogTop, and other stages lay out nothing.
        if (action == 0) {
            menuSelection2 = -1;
            if (stage == 0x11) {
                layoutText(menuLabelIds, menuLabelOffsets, 6, 12, GameConfig.dialogWidth + 51 - 6, 46, false, false, 0);
            } else if (stage == 0x10) {
                layoutText(menuLabelIds, menuLabelOffsets, 6, GameConfig.dialogTop, GameConfig.dialogWidth + 50 - 6, 46, false, false, 0);
            }
        } else {
            if (stage == 0x11) {
                layoutText(menuLabelIds, menuLabelOffsets, 51, 12, GameConfig.dialogWidth, 46, false, false, 0);
            } else if (stage == 0x10) {
                layoutText(menuLabelIds, menuLabelOffsets, 50, GameConfig.dialogTop, GameConfig.dialogWidth, 46, false, false, 0);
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
        if (cameraX4 + viewWidth > mapWidth) {
            cameraX4 = mapWidth - viewWidth;
        }
        if (cameraX4 < 0) {
            cameraX4 = 0;
        }
        if (animStep + viewHeight > mapHeight) {
            animStep = mapHeight - viewHeight;
        }
        if (animStep < 0) {
            animStep = 0;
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
        // put it on the near bound. Example: viewWidth 240, cameraX4 100, x 300 gives
        // 300-235=65>0, so cameraX4 becomes 165 and x sits at offset 135.
        if (x - (cameraX4 + rightBound) > 0) {
            cameraX4 = x - rightBound;
        } else if (cameraX4 + leftBound - x > 0) {
            cameraX4 = x - leftBound;
        }

        if (y - (animStep + mapBottomLimit) > 0) {
            animStep = y - mapBottomLimit;
        } else if (animStep + topBound - y > 0) {
            animStep = y - topBound;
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
        cameraX4 = newX;
        animStep = newY;
        clampCamera();
    }

    /**
     * Move the player horizontally while nothing blocks him.
     * 
     */
    public final void updatePlayerHorizontal() {

        // Movement only happens while this check passes. When it fails or a wall has been hit,
        // both busy and canMove are cleared.
        busy = hitsCamera(aimX, aimY, 1, 1);

        if (!hitWall && busy) {
            int hdtSpeed;
            playSound(7, frameDelta);
            hdtSpeed = (facingNow ? moveSpeed : -moveSpeed);

            // Stop at the obstacle if one lies ahead in the movement direction
            if (traceRay((facingNow ? aimX + 24 : aimX - 24), aimY, hdtSpeed, 0,
                    2, false, true, 1) >= 0) {
                // Replaces the step with the distance to the stop point: ceilingX-24 facing right,
                // ceilingX+40 facing left. hitWall then stays true, so later calls take the else
                // branch.
                hdtSpeed = (facingNow ? ceilingX - 24 : ceilingX + 16 + 24) - aimX;
                hitWall = true;
            }

            aimX += hdtSpeed;

            // Keep the anchor point 12 px ahead of the player
            if (canMove) {
                anchorX = (aimX + (facingNow ? 12 : -12));
                anchorY = aimY;
            }
        } else {
            busy = false;
            canMove = false;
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

        focusIndex = -1;

        // Iterates downward with a strict comparison, so on equal Manhattan distance the higher
        // index is kept.
        for (idx = enemyCount - 1; idx >= 0; idx--) {

            int focusDist = Math.abs(enemyX[idx] - playerX) + Math.abs(posY[idx] - playerY);

            if (minDist > focusDist) {
                minDist = focusDist;
                focus = idx;
            }

            // Every enemy is updated on every call, even after the nearest one is found.
            boolean alive = updateSprite(idx);

            // Acts as a latch: it becomes 1 once any updateSprite returns true and never drops
            // back to 0.
            enemyAliveCount = ((enemyAliveCount == 0) && !alive) ? 0 : 1;
        }

        // nothing reported by the update: mark the nearest enemy
        if (!alertShown && (enemyAliveCount == 0) && (focus >= 0)) {
            queueBoundary(enemyX[focus], posY[focus]);
        }
    }

    /**
     * Check if the frame lies within 21..42.
     * 
     * @param frame
     * @return
     */
    public static final boolean isAnimFrameRange(int frame) {
        if ((frame >= 21) && (frame <= 42)) {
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
    public final void setEntityState2(int index, int state) {
        // Each state maps to a setState value and sometimes to an enemyTypes value. State 8 sets
        // only the value, and state 7 and unknown states set neither.
        switch (state) {
            case 0:
                setState(index, 0);
                break;
            case 1:
                setState(index, 0);
                if ((enemyX[index] > enemyTargetX[index]) || (enemyX[index] < enemyTargetY[index])) {
                    updateObjectBounds(index, 4, 4);
                }
                break;
            case 2:
                enemyFrame[index] = cellSprite[index];
                enemyTypes[index] = 8000;
                setState(index, 15);
                break;
            case 3:
                setState(index, 2);
                break;
            case 4:
                if (rangeOverlaps(cameraX3, cameraX3 + viewWidth, posY[index] - 38, targetX, targetY, hitWidth, hitHeight)) {
                    setState(index, 11);
                } else {
                    setState(index, 13);
                }
                break;
            case 5:
                setState(index, 5);
                break;
            case 6:
                setState(index, 3);
                if (cellType[index] == 0) {
                    enemyTypes[index] = 1500;
                } else if (cellType[index] == 1) {
                    enemyTypes[index] = 1200;
                } else {
                    enemyTypes[index] = 1000;
                }
                break;
            case 8:
                if (cellType[index] == 0) {
                    enemyTypes[index] = 4000;
                } else {
                    // Depends on the stage: stage 1 gives 3000-128=2872, stage 2 gives 2744.
                    enemyTypes[index] = (short) (3000 - (currentStage << 7));
                }
                break;
            case 9:
                setState(index, 43);
                break;
            default:
                break;
        }

        // Recorded for every state, including those the switch ignores.
        cellKind[index] = (byte) state;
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
            if ((isSpawnLeft) && (cameraX3 < 80)) {
                isSpawnLeft = false;
            } else if ((!isSpawnLeft) && (cameraX3 + viewWidth > maxX - 80)) {
                isSpawnLeft = true;
            }

            // Spawns 80 px outside the view on the chosen side.
            x = cameraX3 + ((isSpawnLeft) ? (-80) : (viewWidth + 80));

            // spawn while budget remains; with none left and no enemies, the level ends
            if (enemyBudget > 0) {
                // (nextInt & 3) - 1 ranges from -1 to 2, and clamping makes it 0, 0, 1 or 2. A 0
                // is twice as likely, and the fifth argument becomes 100, 140 or 180.
                int rnd = (random.nextInt() & 3) - 1;
                y = 288;
                if (rnd < 0) {
                    rnd = 0;
                }
                spawnObject(-1, x, y, rnd, 100 + rnd * 40, 20, 1, 8, 8, true);
            } else if (enemyCount <= 0) {
                exitRequested2 = true;
                advanceLevel();
            }

            // The timer is reset to 6000 whether or not anything spawned, and any overshoot below
            // zero is dropped.
            spawnTimer = 6000;
        }
    }

}
