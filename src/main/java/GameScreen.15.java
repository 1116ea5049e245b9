/*
 * Runs the game's per-frame logic and drawing on a canvas, keeping almost all state in static
 * fields that every method reads and writes directly. Each tick, updateFrame advances the clock
 * and reads input. It then serves one-shot requests: a delayed restart, a pauseTimer command,
 * death, and a two-frame exit handshake. After that it dispatches on gameState, which covers
 * loading, menus, stage select, text screens, results and play (state 17). paintScene draws the
 * play view in a fixed back-to-front layer order. prepareGradient fills a lazily created
 * 4-pixel-wide strip image, which drawGradientBand then copies from, so it must run first.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is static, so the state machine in updateFrame and the painters share one
 * global game state without passing parameters.
 */
public final class GameScreen extends BaseCanvas {
    /**
     * Copied from frameTime at the start of each updateFrame; every countdown here subtracts it,
     * so all timers use frameTime's units.
     */
    public static int frameDelta;
    public static int totalTime;
    public static boolean anyKeyDown;
    public static boolean anyKeyUp;
    /**
     * Edge and held key flags are read by the state handlers in updateFrame, after processInput
     * has run for the frame.
     */
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyUpHeld;
    public static boolean keyDownHeld;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    public static boolean keyFire;
    public static boolean keySoftLeft;
    public static boolean keySoftRight;
    /**
     * The derived statics below are computed once at class initialisation from these defaults:
     * viewWidth 176, centerX 88, viewHeight 208-20=188, centerY 94, panelY 47, doubleWidth 352.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public String[] languageNames = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};
    public String[] languageLabels = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};
    public Image backgroundImage3 = null;
    public Image foregroundImage = null;
    /**
     * Computed from screenHeight, so 104 by default; the gradient code uses 104-36=68 rows for
     * each half of its middle band.
     */
    public static int halfScreenWidth = screenHeight >> 1;
    public static int viewWidth = screenWidth;
    public static final int centerX = viewWidth >> 1;
    public static int viewHeight = screenHeight - 20;
    public static final int centerY = viewHeight >> 1;
    public static final int panelY = viewHeight >> 2;
    public static final int doubleWidth = viewWidth << 1;
    public static final int doubleHeight = viewHeight << 1;
    public int idCounter = 10;
    public static boolean gameStarted;
    public static boolean dead;
    public static int frameCounter;
    public static final int[] buttonIconIds = {15360, 15360, 15362};
    public static int levelIndex;
    public static int menuSelection;
    public static int dangerRangeB;
    public static int dangerRangeA;
    public static int bossTimer;
    public static int hitCount;
    public static int cameraX2;
    public static final int centerY2 = centerX;
    public static Random random = new Random();
    /**
     * Selector for the switch in updateFrame; returnState and targetState record where a
     * confirmation, loading or transition step goes next.
     */
    public static int gameState;
    public static int returnState;
    /**
     * While non-zero, paintScene narrows the clip to start below camOffsetY and skips
     * paintProjectiles.
     */
    public static int pendingAction;
    public static int targetState;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraX3;
    public static int cameraY3;
    public static int cameraMaxX;
    public static int loadProgress;
    public static int splashTimer;
    public static int cameraMaxY;
    /**
     * One value per stage, indexed by currentStage-1; in stage select a positive entry is shown
     * after text 32 and picks command 47, otherwise text 173 and command 86 are used.
     */
    public static short[] keyBuffer = new short[14];
    /**
     * Kept between 1 and highestUnlocked by the left/right handling in stage select.
     */
    public static int currentStage = 1;
    public static int difficultyLevel = 1;
    public static int highestUnlocked = 1;
    public static int animFrame2;
    public static int comboCount2;
    public static Sprite[] bossSprites;
    public static Sprite[] enemySprites2;
    public static Sprite[] effectSprites;
    public static Sprite[] gaugeSprites;
    public static boolean active;
    public static boolean flashing;
    public static int blinkCounter;
    /**
     * Counted down by frameDelta in updateFrame; while positive it makes paintScene fill the view
     * instead of drawing the sky.
     */
    public static int dialogueIndex;
    public static boolean blinkActive;
    public static boolean cooldownActive;
    public static int cooldownTimer;
    public static int animState;
    /**
     * While set, updateFrame runs updateCinematic instead of gameplay, and paintScene redraws the
     * world layers only when redrawNeeded is set.
     */
    public static boolean cameraLocked;
    public static boolean redrawNeeded;
    public static int playerX;
    public static int playerY;
    public static int targetX;
    public static int targetY;
    public static int baseOffset;
    public static int hitCenterY;
    public static boolean attacking3;
    public static boolean dashing;
    public static boolean facingRight;
    public static boolean busy;
    public static boolean isLoaded;
    public static int checkpointX;
    public static int checkpointY;
    public static int anchorX;
    public static int anchorY;
    public static int remainingCount;
    public static byte[] cellKind;
    /**
     * Indexed by keyA when the camera follows an enemy, and at index 0 when the goal line anchors
     * to the first enemy.
     */
    public static short[] enemyX;
    public static short[] posY;
    public static short[] boundsY;
    public static int enemyCount;
    public static byte[] bulletDirs;
    public static short[] bulletVxs;
    public static short[] bulletVys;
    public static int itemGroupSerial;
    public static boolean hasBackgroundLayer;
    public static int backgroundOffset;
    public static int foregroundOffset;
    public static short[] actorX;
    public static short[] actorY;
    public static boolean cheatEnabled;
    public static boolean alerted;
    public static boolean freeCamera;
    public static int grabX;
    public static int grabY;
    /**
     * Shake countdown: while positive it drops by frameDelta each play frame and shakeOffset flips
     * between 2 and -2 every 128 units.
     */
    public static int cameraOffsetY;
    public static int shakeOffset;
    public static boolean bossActive2;
    public static int enemyCooldown;
    public static int activeEnemies;
    public static int[] enemyX2 = new int[6];
    public static int[] enemyY2 = new int[6];
    public static int alarmTimer;
    public static boolean fightMode;
    public static boolean hardMode;
    public static SoundPlayer soundPlayer;
    public static boolean[] unlocked = new boolean[6];
    public static boolean[] unlockedFlags = new boolean[7];
    public static boolean exitRequested2;
    public static boolean continueAllowed;
    public static boolean doorReady;
    public static int doorX;
    public static int doorY;
    public static int elapsedFrames;
    /**
     * These two flags form a handshake: isRedrawPending arms exitRequested for the next frame,
     * which then clears both and skips that frame's state update.
     */
    public static boolean exitRequested = false;
    public static boolean isRedrawPending = false;
    public static int resumeTimer = 0;
    /**
     * Holds a one-shot command 1 to 4, acted on at the next updateFrame and then set to -1 so it
     * runs once.
     */
    public static int pauseTimer;
    public Image backgroundImage2 = null;
    public static boolean dragActive = false;
    /**
     * Elements 1 and 2 are added to the player position to get the start point of the goal line.
     */
    public static short[] offsets = new short[4];
    public static boolean endingStarted;
    public static int camOffsetY;
    public static boolean isTitleShown;
    public static boolean isTitleActive;
    public static int lockTimer;
    public static int menuPhase;
    public static boolean isFading;
    public static boolean alertShown;
    public static boolean bannerPending;
    /**
     * keyA, enemyTarget, coinTarget and gemTarget index the camera's scroll target in that
     * priority; a negative value means no target.
     */
    public static int keyA;
    public static int enemyTarget;
    public static int coinTarget;
    public static int gemTarget;
    public static int selectedSlot;
    public static boolean isNewGame;
    public static final byte[] labelKeys;
    public static final int[] labelValues;
    public static boolean isFinishedLevel;
    public static boolean exitRequested3;
    public static int nextState;
    /**
     * Delays a restart: counted by rebootCounter, it sets pauseTimer to 2 after several frames.
     */
    public static boolean rebootPending;
    public static boolean continueAvailable;
    public int settingsSelection = 0;
    public boolean hasFocusRegion = false;
    /**
     * Set after a soft-right key has been acted on in a state handler.
     */
    public boolean jumpConsumed = false;
    public static boolean frameReady;
    public static int commandPrimary;
    public static int bottomHintId;
    public static int commandType;
    public static final int[] helpTextIds;
    public static final byte[] helpTextBytes;
    public static final int[] menuPanelIds;
    public static final byte[] menuPanelBytes;
    public static final int[] menuIdsC;
    public static final byte[] menuBytesC;
    public static int rebootCounter;
    public static int lives2;
    /**
     * A 4-pixel-wide strip created on the first prepareGradient call and read by drawGradientBand.
     */
    public static Image offscreenImage;
    /**
     * offscreenHeight is the strip's height; barTop and barBottomY are the first rows of the 5-row
     * and 18-row bands inside it.
     */
    public static final int offscreenHeight;
    public static final int barTop;
    public static final int barBottomY;
    public static Sprite[] fontSprites;
    public static String[] dialogLines;
    public static boolean scrolling;
    public static boolean centerContent;
    /**
     * Shared scratch buffer: callers reset it with resetTextBuffer before appending.
     */
    public static StringBuffer textBuffer;

    /**
     * Picks a clip for the current banner or camera mode, applies the shake offset, draws sky or
     * flash, and then the world layers in a fixed order. It finishes with the cinematic overlay
     * and the bottom overlay, and leaves the Graphics with zero translation.
     */
    public final void paintScene(Graphics g) {
        // With a banner and a pending action, the clip starts below camOffsetY and leaves 36 rows
        // at the bottom: with camOffsetY 30 it is y 31, height 188-30-36-1=121.
        if (alertShown) {
            if (pendingAction != 0) {
                g.setClip(0, camOffsetY + 1, viewWidth, viewHeight - camOffsetY - 20 - 16 - 1);
            } else {
                // A banner alone clips to rows 37 up to 188-72-1=115 rows tall.
                g.setClip(0, 18 + 19, viewWidth, viewHeight - 72 - 1);
            }
        } else if (pendingAction != 0 && !cameraLocked) {
            // A pending action outside a cinematic keeps everything below camOffsetY.
            g.setClip(0, camOffsetY + 1, viewWidth, viewHeight - camOffsetY - 1);
        } else {
            g.setClip(0, 0, viewWidth, viewHeight);
        }

        // The vertical shake applies only while the countdown in cameraOffsetY is still running;
        // shakeOffset itself is updated in the play state.
        int yTrans = 0;
        if (cameraOffsetY > 0) {
            yTrans = shakeOffset;
        }
        g.translate(0, yTrans);
        // During a banner any positive count flashes steadily; otherwise bit 7 makes it blink: 300
        // has bit 7 clear and flashes, while 200 (128+72) has it set and does not.
        if (alertShown) {
            flashing = dialogueIndex > 0;
        } else {
            flashing = dialogueIndex > 0 && (dialogueIndex >> 7 & 1) == 0;
        }
        if (flashing) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, viewWidth, viewHeight);
        } else {
            // In a cinematic the sky is kept from the earlier frame unless a full redraw is
            // forced.
            if (!cameraLocked || fullRedraw) {
                paintSky(g);
            }
        }
        // redrawNeeded is cleared at the end of this block, so a cinematic scene is drawn once and
        // then left under the letterbox.
        if (!cameraLocked || redrawNeeded) {
            if (hasBackgroundLayer) {
                paintBackdrop(g);
            }
            // paintMonsters is called here with bounds 0 and foregroundOffset, and again after the
            // actors with foregroundOffset and backgroundOffset, so the first range lies behind
            // them and the second in front.
            paintWebs(g, 0, itemGroupSerial);
            paintMonsters(g, 0, foregroundOffset);
            if (!alertShown) {
                // The door sprite is drawn 16 pixels right and 48 down from the door's corner, in
                // view coordinates, and only once the exit is both allowed and ready.
                int dx = doorX + 16 - cameraX3;
                int dy = doorY + 32 + 16 - cameraY3;
                if (continueAllowed && doorReady) {
                    bossSprites[0].draw(g, dx, dy, 0);
                }
            }
            // animState 57 moves the overlay behind heroes and traps; in every other state it is
            // drawn after them.
            if (animState == 57) {
                paintOverlay(g);
            }
            // Stage 6 draws heroes under traps and adds its own enemy layer; all other stages draw
            // traps first.
            if (currentStage == 6) {
                paintHeroes(g);
                paintTraps(g);
            } else {
                paintTraps(g);
                paintHeroes(g);
            }
            if (currentStage == 6) {
                drawEnemies(g);
            }
            if (animState != 57) {
                paintOverlay(g);
            }
            if (currentStage == 10) {
                paintBlocks(g);
            }
            // In stage 3 the unit is held back when cellKind[0] is 7, 2 or 6, and is drawn later
            // above the projectiles.
            if (active) {
                byte idx0 = cellKind[0];
                if (currentStage != 3) {
                    drawUnit(g);
                } else if (!((idx0 == 7) || (idx0 == 2) || (idx0 == 6))) {
                    drawUnit(g);
                }
            }

            // Stage 12 draws projectiles here, below the boss; every other stage draws them after
            // paintProjectiles.
            if (currentStage == 12 && active) {
                drawProjectiles(g);
            }
            paintBoss(g);
            paintDebris(g);
            paintMonsters(g, foregroundOffset, backgroundOffset);

            // The goal line runs from the player's offset point to the anchor that the play or
            // tutorial state chose, both shifted by the camera.
            if (isLoaded && isGoalReached()) {
                checkpointX = playerX + offsets[1];
                checkpointY = playerY + offsets[2];
                drawShadowLine(g, checkpointX - cameraX3, checkpointY - cameraY3, anchorX - cameraX3, anchorY - cameraY3, true);
            }

            if (pendingAction == 0) {
                paintProjectiles(g);
            }

            if (currentStage != 12) {
                drawProjectiles(g);
            }

            if (currentStage == 3) {
                byte idx0 = cellKind[0];
                if ((idx0 == 7) || (idx0 == 2) || (idx0 == 6)) {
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
            drawWrappedText(g, centerX, panelY, 16 | 1);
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
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int totalHeight = 0;
        for (int part = 1; part <= 4; part++) {
            totalHeight += gaugeSprites[part].height;
        }
        // spread the four parts evenly over the view height
        int gap;
        // Example: parts totalling 100 rows give gap (188-100)>>2=22, so part 1 starts at row 22
        // and each later part starts 22 rows below the end of the one before.
        int top = gap = (viewHeight - totalHeight) >> 2;
        gaugeSprites[0].draw(graphics, screenWidth >> 1, top, 0);
        for (int part = 1; part <= 4; part++) {
            gaugeSprites[part].draw(graphics, screenWidth >> 1, top, 0);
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
        totalTime += frameDelta;
        processInput();
        updateTimers();
        // rebootCounter rises once per frame and the restart fires on the frame it has passed 3.
        // pauseTimer 2 is then served a few lines below in that same frame, and the counter is
        // left at 1.
        if (rebootPending) {
            if (rebootCounter > 3) {
                pauseTimer = 2;
                rebootPending = false;
                rebootCounter = 0;
            }
            rebootCounter++;
        }
        // Commands: 1 resets progress, 2 restarts the level, 3 resets with sound off and opens
        // state 99, and 4 reloads returnState and ends the frame early.
        if (pauseTimer > 0) {
            if (pauseTimer == 1) {
                resetProgress();
                invalidate();
            } else if (pauseTimer == 2) {
                restartLevel();
                invalidate();
            } else if (pauseTimer == 3) {
                disableSound();
                hardMode = false;
                resetProgress();
                commandType = 4;
                hasFocusRegion = false;
                bottomHintId = 9;
                commandPrimary = 120;
                gameState = 99;
                invalidate();
            } else if (pauseTimer == 4) {
                loadState(returnState);
                pauseTimer = -1;
                return;
            }
            pauseTimer = -1;
        }
        // Death goes straight to state 24 with a full-screen text box whose first line is text
        // frameCounter; that state waits for soft-left to leave the game.
        if (dead) {
            dead = false;
            gameState = 24;
            gameStarted = true;
            dialogLines[0] = getText(frameCounter);
            if (soundPlayer != null) {
                soundPlayer.play(-1);
            }
            centerContent = false;
            openTextBox(menuPanelIds, menuPanelBytes, 0, 0, screenWidth, screenHeight, true, true, 16776960);
            commandPrimary = 6;
            bottomHintId = -1;
            invalidate();
        }
        // The count may go below zero; paintScene only tests whether it is positive.
        if (dialogueIndex > 0) {
            dialogueIndex -= frameDelta;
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
                handleMenuInput();
                bottomHintId = -8;
                commandPrimary = 120;
                return;
            // Start-up loads the gauge sprites, sets a 2000-unit splash timer, targets state 2
            // after loading, and applies the saved vibration (option 2) and sound (option 1)
            // settings.
            case 0:
                gaugeSprites = loadSprites(1036);
                splashTimer = 2000;
                gameState++;
                targetState = 2;
                loadProgress = 0;
                invalidate();
                if (isOptionEnabled(2)) {
                    enableVibration();
                } else {
                    disableVibration();
                }
                if (isOptionEnabled(1)) {
                    enableSound();
                    return;
                }
                disableSound();
                return;
            // Routes through the loading state 20 with returnState 1, then falls out to
            // updateSplash.
            case 1:
                returnState = 1;
                gameState = 20;
                break;
            case 2:
                break;
            case 5:
                handleMenuInput();
                animateTitle();
                return;
            case 6:
                handleMenuInput();
                animateTitle();
                return;
            case 7:
                handleMenuInput();
                return;
            // Scrollable text: up and down scroll it, and soft-right closes it, resuming play if
            // continueAvailable is set and otherwise opening menu 89.
            case 8:
                scrolling = false;
                if (keyUp) {
                    scrollText(true, 0);
                } else if (keyDown) {
                    scrollText(false, 0);
                }
                updateScroll();
                if (keySoftRight) {
                    finishText();
                    if (continueAvailable) {
                        continueGame(false);
                        return;
                    }
                    commandType = 3;
                    gameState = 89;
                    invalidate();
                    jumpConsumed = true;
                    return;
                }
                return;
            // Same as state 8, except that closing returns to the main menu, state 7.
            case 9:
                scrolling = false;
                if (keyUp) {
                    scrollText(true, 0);
                } else if (keyDown) {
                    scrollText(false, 0);
                }
                updateScroll();
                if (keySoftRight) {
                    finishText();
                    if (continueAvailable) {
                        continueGame(false);
                        return;
                    }
                    gameState = 7;
                    showMainMenu(true);
                    invalidate();
                    jumpConsumed = true;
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
                    if (keyLeft && currentStage > 1) {
                        currentStage--;
                        changed = 1;
                    } else if (keyRight && currentStage < highestUnlocked) {
                        currentStage++;
                        changed = 1;
                    } else if (!keyFire && !keySoftLeft) {
                        if (keySoftRight) {
                            backToMenu();
                            jumpConsumed = true;
                        }
                    } else if (fightMode) {
                        gameState = 12;
                        commandType = 77;
                        invalidate();
                    } else {
                        hardMode = currentStage != 1 && currentStage != 2 && currentStage != 3 && currentStage != 14;
                        startStage(true);
                    }
                    if (changed != 0) {
                        // The info box is rebuilt only after a move; its title is text
                        // 252+stage-1, so stage 3 uses text 254.
                        commandPrimary = keyBuffer[currentStage - 1] > 0 ? 47 : 86;
                        dialogLines[0] = getText(252 + (currentStage - 1));
                        if (keyBuffer[currentStage - 1] > 0) {
                            resetTextBuffer();
                            textBuffer.append(getText(32)).append(String.valueOf(keyBuffer[currentStage - 1]));
                            dialogLines[1] = textBuffer.toString();
                        } else {
                            dialogLines[1] = getText(173);
                        }
                        centerContent = false;
                        openTextBox(menuIdsC, menuBytesC, Layout.marginX, (screenHeight >> 1) + 10, 114, 62, false, false, 0);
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
                    if (!updateDialog()) {
                        showTutorial(selectedSlot);
                    }
                    animateMenu();
                    updateAnimations();
                    updateHint(0);
                    updateHint(1);
                    if (isNewGame) {
                        if (keyLeft && selectedSlot > 0 && unlockedFlags[selectedSlot - 1]) {
                            selectedSlot--;
                            showTutorial(selectedSlot);
                            updateDialog();
                            dialogLines[1] = getText(165 + selectedSlot);
                            dialogLines[2] = getText(169 + selectedSlot);
                            loadTextScreen(labelValues, labelKeys);
                        }
                        if (keyRight && selectedSlot < 3 && unlockedFlags[selectedSlot + 1]) {
                            selectedSlot++;
                            showTutorial(selectedSlot);
                            updateDialog();
                            dialogLines[1] = getText(165 + selectedSlot);
                            dialogLines[2] = getText(169 + selectedSlot);
                            loadTextScreen(labelValues, labelKeys);
                        }
                    }
                    // Soft-right completes the stage when exitRequested3 is pending, and otherwise
                    // opens menu 89.
                    if (keySoftRight) {
                        alertShown = false;
                        if (exitRequested3) {
                            exitRequested3 = false;
                            completeStage();
                        } else {
                            commandType = 3;
                            gameState = 89;
                            invalidate();
                            jumpConsumed = true;
                        }
                    }
                    // Only animStates 15, 55 and 24 draw the goal line; 15 anchors it at (centerX,
                    // 80) and the other two at the first enemy, 19 rows below boundsY[0].
                    if (animState != 15 && animState != 55 && animState != 24) {
                        return;
                    }
                    isLoaded = isGoalReached();
                    if (isLoaded) {
                        checkpointX = playerX + offsets[1];
                        checkpointY = playerY + offsets[2];
                        if (animState == 15) {
                            anchorX = centerX;
                            anchorY = 80;
                            return;
                        }
                        if (animState != 55 && animState != 24) {
                            return;
                        }
                        anchorX = enemyX[0];
                        anchorY = boundsY[0] + 19;
                        return;
                    }
                    return;
                }
            // Difficulty choice: left and right only set hardMode, fire starts the stage with
            // startStage(false), and soft-right returns to stage select.
            case 12:
                if (keyLeft) {
                    hardMode = false;
                    return;
                }
                if (keyRight) {
                    hardMode = true;
                    return;
                }
                if (!keyFire && !keySoftLeft) {
                    if (keySoftRight) {
                        gameState = 10;
                        refreshStageInfo();
                        return;
                    }
                    return;
                }
                startStage(false);
                return;
            // Confirmation screen keyed by the returnState and targetState pair. Cancel returns to
            // 99 or the main menu for the listed pairs and otherwise to returnState. Confirm runs
            // the action chosen for the pair.
            case 13:
                if (!keyFire && !keySoftLeft) {
                    if (keySoftRight) {
                        if (returnState == 99 && targetState == 99) {
                            gameState = 99;
                            invalidate();
                            bottomHintId = 9;
                            jumpConsumed = true;
                            return;
                        }
                        if (returnState == 7 && targetState == 21) {
                            gameState = 7;
                            showMainMenu(true);
                            invalidate();
                            jumpConsumed = true;
                            return;
                        }
                        if (returnState == 7 && targetState == 785) {
                            gameState = 7;
                            showMainMenu(true);
                            invalidate();
                            jumpConsumed = true;
                            return;
                        }
                        commandType = 4;
                        changeState(returnState);
                        jumpConsumed = true;
                        return;
                    }
                    return;
                }
                // The block below runs unless returnState is 6 or 19 and targetState is 7; that
                // pair instead takes the transition to the main menu at the end.
                if (returnState != 6 && returnState != 19 || targetState != 7) {
                    if (returnState == 99 && targetState == 99) {
                        // Command 3 is served at the start of the next updateFrame.
                        pauseTimer = 3;
                        return;
                    }
                    if (returnState == 6 && targetState == 512) {
                        difficultyLevel = currentStage;
                        beginTransition(6, 17, false);
                        invalidate();
                        return;
                    }
                    if (returnState == 7 && targetState == 785) {
                        gameState = 785;
                        return;
                    }
                    changeState(targetState);
                    return;
                }
                beginTransition(returnState, 7, false);
                setTransitionStep(0);
                commandPrimary = 120;
                bottomHintId = 6;
                return;
            // Cutscene state: phase 0 plays dialog and closes it when updateDialog returns false;
            // phase 2 waits for any fade and then starts the transition into play state 17.
            case 16:
                if (keySoftLeft) {
                    closeDialog();
                }
                if (endingStarted) {
                    updateCutscene();
                } else {
                    switch (menuPhase) {
                        case 0:
                            if (!updateDialog()) {
                                closeDialog();
                            }
                            if (isFading) {
                                advanceTutorial();
                                isFading = false;
                            }
                            break;
                        case 2:
                            if (isFading) {
                                advanceTutorial();
                                isFading = false;
                                break;
                            }
                            pendingAction = 0;
                            endingStarted = false;
                            difficultyLevel = currentStage;
                            beginTransition(16, 17, true);
                            break;
                        default:
                            break;
                    }
                }
                invalidate();
                return;
            // Play state. Soft-right pauses into state 6. The blink, title lock, cutscene, banner
            // and cinematic checks each end the frame early before any gameplay update runs.
            case 17:
                if (!cameraLocked && keySoftRight) {
                    pauseSounds();
                    settingsSelection = 0;
                    gameStarted = true;
                    updateClock();
                    invalidate();
                    bottomHintId = 9;
                    commandPrimary = 120;
                    gameState = 6;
                    nextState = 168;
                    return;
                }
                // While blinking, gameplay waits for the flash to end and then runs only one frame
                // in four: blinkCounter counts 1, 2, 3 with early returns, and resets on 4.
                if (blinkActive) {
                    if (dialogueIndex > 0) {
                        invalidate();
                        return;
                    }
                    blinkCounter++;
                    if (blinkCounter < 4) {
                        return;
                    }
                    blinkCounter = 0;
                }
                if (cooldownActive) {
                    cooldownTimer -= frameDelta;
                    if (cooldownTimer < 0) {
                        cooldownTimer = 0;
                        cooldownActive = false;
                    }
                }
                // Example: with cameraOffsetY 200, bit 7 is set and shakeOffset is -2; once it
                // falls to 100 the bit is clear and the offset is 2.
                if (cameraOffsetY > 0) {
                    cameraOffsetY -= frameDelta;
                    shakeOffset = (cameraOffsetY >> 7 & 1) == 0 ? 2 : -2;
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
                if (endingStarted) {
                    updateCutscene();
                    return;
                }
                // bannerPending completes the stage on the frame the banner dialog closes.
                if (alertShown) {
                    alertShown = updateDialog();
                    if (bannerPending && !alertShown) {
                        completeStage();
                        return;
                    }
                }
                if (cameraLocked) {
                    updateCinematic();
                    return;
                }
                // Gameplay updates run in this fixed order; items update only when no unit is
                // active, and stages 6 and 9 add their own logic.
                elapsedFrames += frameDelta;
                updateClock();
                if (busy) {
                    updateGrapple();
                }
                updatePlayer();
                if (active) {
                    updateUnit();
                }
                updateAnimations();
                updateEnemies();
                updateProjectiles();
                if (!active) {
                    updateItems();
                }
                if (currentStage == 6) {
                    updateSwarm();
                }
                if (currentStage == 9) {
                    updateBossStage();
                }
                if (!endingStarted) {
                    // pick what the camera follows this frame
                    if (alerted) {
                        dragActive = false;
                        moveCameraTo(playerX, playerY);
                    } else if (cheatEnabled) {
                        dragActive = false;
                        moveCameraTo(grabX, grabY);
                    } else if (keyA >= 0) {
                        scrollCameraTo(enemyX[keyA] - centerX, posY[keyA] - centerY);
                    } else if (enemyTarget >= 0) {
                        scrollCameraTo(bulletVxs[enemyTarget] - centerX, bulletVys[enemyTarget] - centerY);
                    } else if (coinTarget >= 0) {
                        scrollCameraTo(enemyX2[coinTarget] - centerX, enemyY2[coinTarget] - centerY);
                    } else if (gemTarget >= 0) {
                        scrollCameraTo(actorX[gemTarget] - centerX, actorY[gemTarget] - centerY);
                    } else if (!freeCamera) {
                        // Default follow leads the player by 32 pixels in the facing direction;
                        // during an attack it follows the target, except in animStates 0 and 2
                        // when not dashing.
                        dragActive = true;
                        if (attacking3) {
                            if (animState != 2 && animState != 0 || dashing) {
                                moveCameraTo(targetX + baseOffset, targetY + hitCenterY);
                            } else {
                                moveCameraTo(playerX + (facingRight ? 32 : -32), playerY);
                            }
                        } else {
                            moveCameraTo(playerX + (facingRight ? 32 : -32), playerY);
                        }
                    }
                    clampCamera();
                }
                // Exit rules per stage: stage 1 is always open, stages 2, 4, 7, 8 and 11 open when
                // remainingCount reaches 0, and stages 5 and 6 end when alarmTimer or
                // enemyCooldown runs out.
                if (!alertShown) {
                    if (currentStage == 1) {
                        continueAllowed = true;
                    } else if (currentStage == 2 || currentStage == 4 || currentStage == 7 || currentStage == 11) {
                        continueAllowed = remainingCount <= 0;
                    }
                    if (currentStage == 8) {
                        continueAllowed = remainingCount <= 0;
                    }
                    if (currentStage == 5 && alarmTimer <= 0) {
                        exitRequested2 = true;
                        completeStage();
                    }
                    // On stage 6's end every enemy whose bulletDirs entry is not 3 is removed
                    // before the stage completes.
                    if (currentStage == 6 && enemyCooldown <= 0) {
                        exitRequested2 = true;
                        bossActive2 = false;
                        activeEnemies = 0;
                        for (int index = enemyCount - 1; index >= 0; index--) {
                            if (bulletDirs[index] != 3) {
                                removeEnemy(index);
                            }
                        }
                        completeStage();
                        return;
                    }
                    // The exit test checks a 1x1 point at the player's position raised by
                    // hitCenterY against the 32x48 door rectangle.
                    if (continueAllowed && doorReady && !alertShown) {
                        spawnDoorEffect(doorX + 16, doorY + 24);
                        if (intersects(playerX, playerY - hitCenterY, 1, 1, doorX, doorY, 32, 48)) {
                            exitRequested2 = true;
                            completeStage();
                        }
                    }
                }
                // Collectibles spawn only in stage 1 or hard-mode stage 4, and only while none of
                // unlocked[1] to unlocked[5] is set; unlocked[0] is ignored.
                if (!alertShown && (currentStage == 1 || currentStage == 4 && hardMode) && !unlocked[1] && !unlocked[2] && !unlocked[3] && !unlocked[4] && !unlocked[5]) {
                    spawnCollectibles();
                }
                frameReady = true;
                return;
            // Results screen: soft-right returns to the main menu; fire from stage 14 first turns
            // on fightMode and shows text 158 as help (state 23), and otherwise goes to stage
            // select.
            case 18:
                if (!keyFire && !keySoftLeft) {
                    if (keySoftRight) {
                        beginTransition(18, 7, false);
                        setTransitionStep(0);
                        commandPrimary = 120;
                        bottomHintId = 6;
                    }
                } else if (difficultyLevel == 14 && !fightMode) {
                    fightMode = true;
                    gameState = 23;
                    commandPrimary = 63;
                    bottomHintId = -1;
                    commandType = -1;
                    dialogLines[0] = getText(158).toUpperCase();
                    loadTextScreen(helpTextIds, helpTextBytes);
                    invalidate();
                } else {
                    beginTransition(18, 10, false);
                    setTransitionStep(0);
                }
                invalidate();
                return;
            case 19:
                handleMenuInput();
                return;
            // Loading: loadResources is called for the target state until loadProgress reaches 16.
            // The three sprite sets are then loaded only if still null, so they survive later
            // loads, and a finished level waits for fire before completing.
            case 20:
                if (loadProgress < 16) {
                    loadResources(targetState);
                    return;
                }
                if (effectSprites == null) {
                    effectSprites = loadSprites(1029);
                }
                if (fontSprites == null) {
                    fontSprites = loadSprites(1033);
                }
                if (enemySprites2 == null) {
                    enemySprites2 = loadSprites(1035);
                }
                loadProgress++;
                if (isFinishedLevel) {
                    if (keyFire) {
                        finishLoading();
                        return;
                    }
                    return;
                }
                finishLoading();
                return;
            case 21:
                leaveGame(3);
                return;
            case 22:
                handleMenuInput();
                return;
            // Help screen: fire or soft-left leaves for the main menu.
            case 23:
                if (!keyFire && !keySoftLeft) {
                    return;
                }
                beginTransition(23, 7, false);
                setTransitionStep(0);
                commandPrimary = 120;
                bottomHintId = 6;
                return;
            case 24:
                if (keySoftLeft) {
                    leaveGame(3);
                }
                return;
            case 89:
                handleMenuInput();
                bottomHintId = 9;
                commandPrimary = 120;
                return;
            case 99:
                handleMenuInput();
                bottomHintId = 9;
                commandPrimary = 120;
                return;
            // lives2 is lowered once per frame; when it is already 0 the state returns to the main
            // menu and backgroundImage2 is released.
            case 420:
                if (lives2 > 0) {
                    lives2--;
                } else {
                    gameState = 7;
                    backgroundImage2 = null;
                }
                nextState = 105;
                return;
            case 444:
                handleMenuInput();
                bottomHintId = 9;
                commandPrimary = 120;
                return;
            case 555:
                handleMenuInput();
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
     * Mode 0 fills every band: rows 0 to 99, the 5-row bar at barTop and the 18-row band at
     * barBottomY. It then falls through to mode 1. Other modes only ensure the image exists.
     */
    public final void prepareGradient(int mode) {
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(4, offscreenHeight);
        }
        switch (mode) {
            case 0:
                fillGradient(offscreenImage, 0, 0, 4, 100, 0, 4612746);
                fillGradient(offscreenImage, 0, barTop, 4, 5, 13487821, 6184541);
                fillGradient(offscreenImage, 0, barBottomY, 4, 18, 0, 4612746);
                // falls through: the middle band is rebuilt as well
            case 1:
                // The middle band is two mirrored 68-row halves from row 100, whose colours depend
                // on hardMode, so mode 1 alone refreshes everything that changes with hardMode.
                fillGradient(offscreenImage, 0, 100, 4, halfScreenWidth - 36, hardMode ? 2850 : 2228224, hardMode ? 5131882 : 12058624);
                fillGradient(offscreenImage, 0, 100 + halfScreenWidth - 36, 4, halfScreenWidth - 36, hardMode ? 5131882 : 12058624, hardMode ? 2850 : 2228224);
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
            sourceY = barBottomY;
            height = 18;
        } else if (band == 1) {
            sourceY = 100;
            height = halfScreenWidth - 36 << 1;
        } else if (band == 2) {
            sourceY = barTop;
            height = 5;
        } else if (band == 3) {
            height = 100;
        }
        drawImageRegion(offscreenImage, 0, sourceY, 4, height, graphics, x, y);
    }
}
