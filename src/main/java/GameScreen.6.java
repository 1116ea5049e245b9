/*
 * Holds the running game's state in static fields, runs a level script of short command codes,
 * switches between screens, totals the score at the end of a stage and moves a menu cursor over a
 * table of packed node words. runScriptStep reads one command at dataPos from levelData and stores
 * positions, targets and camera moves into the shared arrays. The screen methods set stage,
 * bottomHintId, commandPrimary and commandType, and usually end with clearLog. updateMovement,
 * setCursorIndex and handleActionKey read and change currentIndex, hudMode, savedY and nextState,
 * and what they do depends on the current stage. All of this state is shared through static
 * fields, so the order in which these methods run decides what each one sees.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    public static int frameDelta;
    public static int lives;
    public static boolean soundOn;
    public static boolean paused;
    public static boolean dirty;
    public static boolean downPressed;
    public static boolean gameOver;
    public static boolean inputLocked2;
    public static boolean attackHeld;
    public static boolean gameOver2;
    public static boolean dashHeld;
    public static boolean ready;
    public static boolean charged;
    public static boolean backPressed;
    public static int screenHeight = 208;
    /**
     * Parallel to languageFiles: the same index gives a language's display name and its text file.
     */
    public String[] languageNames = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};
    public String[] languageFiles = {"EN.utf", "FR.utf", "IT.utf", "DE.utf", "ES.utf", "PO.utf"};
    /**
     * Static initialisers run in the order they appear, so viewWidth takes screenWidth first and
     * the constants below are fixed once. With screenHeight 208, viewHeight is 188, centerY is 94
     * and panelY is 47. Changing screenHeight later does not update them.
     */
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
    public static final int[] buttonIconIds = {0x3c00, 0x3c00, 0x3c02};
    public static final int[] menuIconIds = {0x4800, 0x4801};
    public static int levelIndex;
    public static int menuSelection;
    public static int dangerRangeB;
    public static int dangerRangeA;
    public static int cameraX2;
    public static int cameraY2;
    public static int stage;
    public static int itemCursor;
    public static int pendingAction;
    public static int nextScreen;
    public static int animStep;
    public static int attemptCount;
    public static int cameraX5;
    public static int cameraY4;
    /**
     * Best score per stage, indexed by currentStage - 1 (stages 1 to 14). calculateScore writes it
     * and showStageInfo reads it.
     */
    public static short[] keyBuffer = new short[14];
    public static int currentStage = 1;
    public static int difficultyLevel = 1;
    public static int highestUnlocked = 1;
    public static int comboCount2;
    public static boolean active;
    public static int dialogueIndex;
    public static int animState;
    public static int energy;
    public static int playerX;
    public static int playerY;
    public static boolean attacking3;
    public static boolean facingRight;
    public static int flags;
    public static boolean isLoaded;
    public static int anchorX;
    public static int anchorY;
    public static int loadedGroup;
    public static short[] enemyIds;
    public static byte[] cellType;
    public static short[] enemyX;
    public static short[] posY;
    public static short[] boundsX;
    public static short[] boundsY;
    public static short[] enemyState;
    public static short[] bulletVxs;
    public static short[] bulletVys;
    public static boolean[] bulletHits;
    public static short[] actorX;
    public static short[] actorY;
    public static boolean alerted;
    public static boolean freeCamera;
    public static int bossTimer2;
    public static int activeEnemies;
    /**
     * The next three arrays hold six slots each, indexed by slot operands in the level script.
     */
    public static int[] enemyX2 = new int[6];
    public static int[] enemyY2 = new int[6];
    public static byte[] directionStates = new byte[6];
    public static boolean hardMode;
    public static boolean hasTimer;
    public static SoundPlayer soundPlayer;
    public static boolean creditsShown = false;
    public static boolean[] unlocked = new boolean[6];
    /**
     * advanceLevel sets entries 0 to 3 the first time stages 2, 5, 6 and 7 end. updateMovement
     * reads entry 0.
     */
    public static boolean[] unlockedFlags = new boolean[7];
    public static boolean exitRequested2;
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
    public static int elapsedFrames;
    public static boolean isRedrawPending = false;
    public static int pauseTimer;
    public static int difficulty2 = 15;
    public Image backgroundImage2 = null;
    public static boolean dragActive = false;
    public static boolean endingStarted;
    public static int camOffsetX;
    public static int camOffsetY;
    public static int camTargetY;
    public static int cursorRow;
    public static int cursorCol;
    /**
     * Each node word packs a type in bits 26 and up, a jump target in bits 8-15 and an action or
     * hint in the low byte. Bit 22 stops a forward search, bit 23 stops a backward search, and bit
     * 25 ends either search after one step.
     */
    public static int[] passwordTable;
    public static int hudMode;
    public static int currentIndex;
    public static int menuPhase;
    public static int dataPos;
    public static int pauseTimer2;
    public static boolean isFadeReady;
    public static boolean isFading;
    public static boolean isScriptLooping;
    public static short[] levelData;
    public static boolean alertShown;
    public static boolean bannerPending;
    public static int keyA;
    public static int enemyTarget;
    public static int coinTarget;
    public static int gemTarget;
    public static int enemyHitIndex;
    public static int itemHitIndex;
    public static boolean isInitialized;
    public static int selectedSlot;
    public static boolean isNewGame;
    public static final byte[] labelKeys;
    public static final int[] labelValues;
    public static boolean isFinishedLevel;
    public static boolean exitRequested3;
    public static int savedY;
    public static int nextState;
    public int stepCount = 0;
    public boolean hasFocusRegion = false;
    public static int[] codesA;
    public static int[] codesB;
    public static boolean dialogOpen;
    public static boolean isDialogShown;
    public static boolean flagID;
    public static int commandPrimary;
    public static int bottomHintId;
    public static int commandType;
    public static final int[] helpTextIds;
    public static final byte[] helpTextBytes;
    public static final int[] menuIdsB;
    public static final byte[] menuBytesB;
    public static final int[] menuIdsC;
    public static final byte[] menuBytesC;
    public static String[] dialogLines;
    public static boolean centerContent;
    public static StringBuffer textBuffer;

    // Runs one command of the level script; returns false once the script has ended.
    public final boolean runScriptStep() {
        if (dataPos >= levelData.length) {
            return false;
        }
        // Takes the command and moves dataPos past it. Each case below then reads its own operands
        // in order, so the number of operands a case reads must match the data exactly, or every
        // later command is decoded out of step.
        int i = dataPos;
        dataPos = i + 1;
        short code = levelData[i];
        // After command -46, script coordinates count in units of 16 until -47 turns scaling off.
        // For example, an operand of 5 gives 80 while scaling is on and 5 while it is off.
        int scaleX = isInitialized ? 16 : 1;
        int scaleY = isInitialized ? 16 : 1;
        switch (code) {
            case -10001:
                return false;
            case -48:
                int i2 = dataPos;
                dataPos = i2 + 1;
                // Each single-operand case uses the same pattern: read levelData at dataPos, then
                // step dataPos by one.
                dialogueIndex = levelData[i2];
                break;
            case -47:
                isInitialized = false;
                break;
            case -46:
                isInitialized = true;
                break;
            case -45:
                enemyHitIndex = -1;
                itemHitIndex = -1;
                anchorX = 0;
                anchorY = 0;
                break;
            case -44:
                int i3 = dataPos;
                dataPos = i3 + 1;
                anchorX = levelData[i3] * scaleX;
                int i4 = dataPos;
                dataPos = i4 + 1;
                anchorY = levelData[i4] * scaleY;
                break;
            case -43:
                int i5 = dataPos;
                dataPos = i5 + 1;
                itemHitIndex = levelData[i5];
                break;
            case -42:
                int i6 = dataPos;
                dataPos = i6 + 1;
                enemyHitIndex = levelData[i6];
                break;
            case -41:
                int i7 = dataPos;
                dataPos = i7 + 1;
                dialogOpen = levelData[i7] == 1;
                break;
            case -40:
                // Java evaluates arguments from left to right, so the five operands are read in
                // stream order. Only the first two are scaled.
                spawnProjectile(levelData[dataPos++] * scaleX, levelData[dataPos++] * scaleY, levelData[dataPos++], levelData[dataPos++], (byte) levelData[dataPos++]);
                break;
            case -39:
                int i10 = dataPos;
                dataPos = i10 + 1;
                setCameraDelay(levelData[i10]);
                break;
            case -38:
                int i11 = dataPos;
                dataPos = i11 + 1;
                pauseTimer2 = levelData[i11];
                break;
            case -37:
                isScriptLooping = false;
                break;
            case -36:
                isScriptLooping = true;
                break;
            case -35:
                dragActive = false;
                break;
            case -34:
                dragActive = true;
                break;
            case -33:
                isLoaded = true;
                break;
            case -32:
            case -31:
                // Both codes clear all four targets and the alert. Only -31 leaves freeCamera set.
                keyA = -1;
                enemyTarget = -1;
                coinTarget = -1;
                gemTarget = -1;
                alerted = false;
                freeCamera = code == -31;
                break;
            case -30:
                alerted = true;
                break;
            case -29:
                int i12 = dataPos;
                dataPos = i12 + 1;
                gemTarget = levelData[i12];
                break;
            case -28:
                int i13 = dataPos;
                dataPos = i13 + 1;
                coinTarget = levelData[i13];
                break;
            case -27:
                int i14 = dataPos;
                dataPos = i14 + 1;
                enemyTarget = levelData[i14];
                break;
            case -26:
                int i15 = dataPos;
                dataPos = i15 + 1;
                keyA = levelData[i15];
                break;
            case -25:
                // Always multiplies by 16, whatever isInitialized says, then subtracts the view
                // centre so the given cell ends up in the middle. Cell (10, 4) gives setCamera(160
                // - centerX, 64 - 94).
                setCamera(levelData[dataPos++] * 16 - centerX, levelData[dataPos++] * 16 - centerY);
                freeCamera = true;
                break;
            case -24:
                setCamera(playerX - centerX, playerY - centerY);
                freeCamera = true;
                break;
            case -23: {
                // The slot operand must be a valid index into actorX and actorY. The next three
                // cases follow the same rule for their own arrays.
                short slot = levelData[dataPos++];
                setCamera(actorX[slot] - centerX, actorY[slot] - centerY);
                freeCamera = true;
                break;
            }
            case -22: {
                short slot2 = levelData[dataPos++];
                setCamera(enemyX2[slot2] - centerX, enemyY2[slot2] - centerY);
                freeCamera = true;
                break;
            }
            case -21: {
                short slot3 = levelData[dataPos++];
                setCamera(bulletVxs[slot3] - centerX, bulletVys[slot3] - centerY);
                freeCamera = true;
                break;
            }
            case -20: {
                short slot4 = levelData[dataPos++];
                setCamera(enemyX[slot4] - centerX, posY[slot4] - centerY);
                freeCamera = true;
                break;
            }
            case -19:
                int i21 = dataPos;
                dataPos = i21 + 1;
                flags = levelData[i21];
                // Bit 1 of flags clear means facing right. For example, flags 3 turns the player
                // to face left.
                facingRight = (flags & 2) == 0;
                break;
            case -18: {
                short slot5 = levelData[dataPos++];
                // As with flags, a clear bit 1 in the second operand sets the entry to true.
                bulletHits[slot5] = (levelData[dataPos++] & 2) == 0;
                break;
            }
            case -17: {
                short slot6 = levelData[dataPos++];
                enemyState[slot6] = levelData[dataPos++];
                break;
            }
            case -16:
                // Sets the player's frame, steps sprite 5 once, then moves the player by the
                // animation delta. The x step is mirrored when the player faces left.
                setFrame(levelData[dataPos++]);
                animateSprite(5, 0);
                setPlayerX(playerX + (facingRight ? animDeltaX : -animDeltaX));
                setPlayerY(playerY + animDeltaY);
                if (animState == 56) {
                    setSpriteAnimation(6, 13314, 1);
                    animateSprite(6, 0);
                }
                break;
            case -15:
                setMonsterState(levelData[dataPos++], (byte) levelData[dataPos++]);
                break;
            case -14: {
                activeEnemies = 1;
                short slot8 = levelData[dataPos++];
                short slot9 = levelData[dataPos++];
                // Splits the operand into a multiple of three and a remainder. For example, 7
                // stores 6 in directionStates and passes 1 to setSlotState.
                directionStates[slot8] = (byte) ((slot9 / 3) * 3);
                setSlotState(slot8, (byte) (slot9 % 3));
                break;
            }
            case -13:
                setEntityState(levelData[dataPos++], (byte) levelData[dataPos++]);
                break;
            case -12: {
                short slot11 = levelData[dataPos++];
                // When active, the current stage chooses which action setter takes the second
                // operand. In any other stage an active command reads no second operand, so
                // dataPos moves past the slot only.
                if (active) {
                    if (currentStage == 3 || currentStage == 10) {
                        int i27 = dataPos;
                        dataPos = i27 + 1;
                        setActionA((byte) levelData[i27]);
                    } else if (currentStage == 12 || currentStage == 13) {
                        int i29 = dataPos;
                        dataPos = i29 + 1;
                        setActionB((byte) levelData[i29]);
                    } else if (currentStage == 14) {
                        int i31 = dataPos;
                        dataPos = i31 + 1;
                        setActionC((byte) levelData[i31]);
                    }
                } else {
                    int i33 = dataPos;
                    dataPos = i33 + 1;
                    setState(slot11, (byte) levelData[i33]);
                }
                animateSprite(enemyIds[slot11], 0);
                // Bit 1 of enemyState mirrors the horizontal step. The bounds are then recomputed
                // at a fixed offset of 19 and 38 from the new position, the same offset command -7
                // uses.
                enemyX[slot11] += (enemyState[slot11] & 2) != 0 ? -animDeltaX : animDeltaX;
                posY[slot11] += animDeltaY;
                boundsX[slot11] = (short) (enemyX[slot11] - 19);
                boundsY[slot11] = (short) (posY[slot11] - 38);
                break;
            }
            case -11: {
                short slot16 = levelData[dataPos++];
                int targetY = levelData[dataPos++] * scaleY;
                // An x operand of -1000 is tested before scaling and keeps the player's current x.
                // The y value is always applied.
                if (slot16 != -1000) {
                    setPlayerX(slot16 * scaleX);
                }
                setPlayerY(targetY);
                break;
            }
            case -10: {
                short slot17 = levelData[dataPos++];
                // The scaled values are cast to short, so they must fit in 16 bits. The int arrays
                // used by -9 need no cast.
                actorX[slot17] = (short) (levelData[dataPos++] * scaleX);
                actorY[slot17] = (short) (levelData[dataPos++] * scaleY);
                break;
            }
            case -9: {
                short slot18 = levelData[dataPos++];
                enemyX2[slot18] = levelData[dataPos++] * scaleX;
                enemyY2[slot18] = levelData[dataPos++] * scaleY;
                break;
            }
            case -8: {
                short slot21 = levelData[dataPos++];
                bulletVxs[slot21] = (short) (levelData[dataPos++] * scaleX);
                bulletVys[slot21] = (short) (levelData[dataPos++] * scaleY);
                break;
            }
            case -7: {
                short slot23 = levelData[dataPos++];
                enemyX[slot23] = (short) (levelData[dataPos++] * scaleX);
                posY[slot23] = (short) (levelData[dataPos++] * scaleY);
                // The bounds are kept at the same offset from the position as in command -12.
                boundsX[slot23] = (short) (enemyX[slot23] - 19);
                boundsY[slot23] = (short) (posY[slot23] - 38);
                break;
            }
            case -4: {
                cursorRow = 0;
                cursorCol = 0;
                endingStarted = true;
                clearCounters();
                // up to five value pairs, ended early by -1
                for (int i50 = 0; i50 < 5; i50++) {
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
                    codesA[i50] = choice;
                    codesB[i50] = param;
                }
                isDialogShown = false;
                unpackItems(codesA, codesB);
                pendingAction = 1;
                endingStarted = true;
                commandPrimary = 121;
                camOffsetX = 0;
                camTargetY = 36;
                // Starting camOffsetY at the target value means the camera does not slide in.
                camOffsetY = camTargetY;
                prepareMenuItem();
                break;
            }
            default:
                break;
        }
        return true;
    }

    public final void resetLevel(boolean z) {
        // Passing true reloads the stage from scratch through loadLevel(8193) and prepareStage.
        // Passing false only calls prepareRestart.
        buildBarImage(1);
        if (z) {
            clearCounters();
            loadLevel(8193);
            prepareStage(currentStage);
            menuPhase = 0;
            isFadeReady = false;
            isFading = false;
            endingStarted = false;
            bottomHintId = 121;
            commandPrimary = 173;
        } else {
            prepareRestart();
        }
        stage = 16;
        dialogOpen = false;
        // These assignments run after either branch, so the hint and primary command set in the
        // true branch end up at -1.
        bottomHintId = -1;
        commandPrimary = -1;
        commandType = -1;
        pendingAction = 0;
        isDialogShown = false;
        clearLog();
        isRedrawPending = true;
    }

    public final void showLevelIntro(boolean isNewGame2, int levelIndex2) {
        pendingAction = 0;
        endingStarted = false;
        commandPrimary = -1;
        // commandType is 21 for a new game and 163 otherwise.
        int i4 = 21;
        bottomHintId = 9;
        stage = 11;
        if (!isNewGame2) {
            i4 = 163;
        }
        commandType = i4;
        isNewGame = isNewGame2;
        gameStarted = true;
        alertShown = true;
        cameraX5 = 5;
        cameraY4 = UiConst.slideStart;
        setSpriteAnimation(0, 1024, 1);
        setSpriteAnimation(1, 1024, 0);
        // The world is cleared and two enemy slots are allocated only when group 2 is not already
        // loaded. Repeat calls reuse the existing slots.
        if (loadedGroup != 2) {
            clearWorld();
            allocEnemies(2);
            loadedGroup = 2;
        }
        cellType[0] = 0;
        applySlotState(0, 0);
        cellType[1] = 0;
        applySlotState(1, 0);
        dialogLines[0] = getText(isNewGame ? 173 : 164);
        // levelIndex2 selects consecutive text ids. advanceLevel passes 0 to 3, which gives ids
        // 165 to 168 here and 169 to 172 on the next line.
        dialogLines[1] = getText(levelIndex2 + 165);
        dialogLines[2] = getText(levelIndex2 + 169);
        loadTextScreen(labelValues, labelKeys);
        resetCamera();
        selectedSlot = levelIndex2;
        // The level is loaded before seeking the marker for the selected slot, and runStep runs
        // after that seek, so the first step starts at that marker.
        loadLevel(8192);
        seekMarkerIndex(selectedSlot);
        runStep();
        clearLog();
    }

    /**
     * Starts a transition: stage 20 holds the screen while returnToMenu later moves to nextScreen.
     * Action 16 resets at once, while any other action waits out a pauseTimer of 4.
     */
    public final void changeScreen(int action, int targetScreen, boolean finished) {
        if (soundPlayer != null) {
            // stop(-1) is called before every screen change here, in returnToMenu and in
            // advanceLevel.
            soundPlayer.stop(-1);
        }
        if (action == 16) {
            resetForState(action);
        } else {
            pauseTimer = 4;
        }
        itemCursor = action;
        stage = 20;
        nextScreen = targetScreen;
        isFinishedLevel = finished;
    }

    public final void returnToMenu() {
        attemptCount = 0;
        // Takes the screen saved by changeScreen. updateScreen runs only after stage is set, and
        // stage 10 also rebuilds the stage info text.
        stage = nextScreen;
        if (soundPlayer != null) {
            soundPlayer.stop(-1);
        }
        updateScreen();
        if (stage == 10) {
            showStageInfo();
        }
        clearLog();
        isRedrawPending = true;
    }

    public final void showStageInfo() {
        // A stored best score above 0 chooses both the command and the second line. A best of 1500
        // shows text 32 followed by "1500", while no score shows text 173. currentStage must be
        // between 1 and 14.
        commandPrimary = keyBuffer[currentStage - 1] > 0 ? 47 : 86;
        bottomHintId = 9;
        commandType = 35;
        dialogLines[0] = getText(252 + (currentStage - 1));
        if (keyBuffer[currentStage - 1] > 0) {
            resetTextBuffer();
            textBuffer.append(getText(32)).append(String.valueOf(keyBuffer[currentStage - 1]));
            dialogLines[1] = textBuffer.toString();
        } else {
            dialogLines[1] = getText(173);
        }
        cameraX5 = 5;
        cameraY4 = UiConst.slideStart;
        setSpriteAnimation(0, 1024, 1);
        setSpriteAnimation(1, 1024, 0);
        centerContent = false;
        layoutText(menuIdsC, menuBytesC, UiConst.textStyle, (screenHeight >> 1) + 10, 114, 62, false, false, 0);
        clearLog();
    }

    public final void showDialog(int textId, int item, int next) {
        commandPrimary = 92;
        bottomHintId = 91;
        stage = 13;
        itemCursor = item;
        nextScreen = next;
        // textId 1024 is mapped to text 96. Every other id is looked up directly.
        dialogLines[0] = textId == 1024 ? getText(96) : getText(textId);
        commandType = -1;
        loadTextScreen(helpTextIds, helpTextBytes);
        clearLog();
    }

    public final void showPauseMenu() {
        stage = 22;
        commandType = 14;
        // Index 27 is below 28, so setCursorIndex uses it unchanged. The assignments of 28 and 29
        // below skip that function's index adjustment.
        setCursorIndex(27);
        if (difficulty2 == 17) {
            currentIndex = 29;
            // setCursorIndex has already set nextState to 105 for stage 22, so savedY starts at
            // 105 and the cursor does not ease in.
            savedY = nextState;
        } else if (difficulty2 == 16) {
            currentIndex = 28;
            savedY = nextState;
        }
        nextState = 105;
        bottomHintId = 9;
        commandPrimary = 120;
        clearLog();
    }

    public final void showOptionsMenu(boolean select) {
        stage = 7;
        clearLog();
        if (select) {
            setCursorIndex(0);
        }
        // The hint is 6 while the cursor is at node 5 or before, and 9 after that.
        bottomHintId = currentIndex <= 5 ? 6 : 9;
        commandPrimary = 120;
    }

    public static final void clearKeyStates() {
        // Clears only the six entries of unlocked. unlockedFlags is left as it is.
        for (int i = 0; i < 6; i++) {
            unlocked[i] = false;
        }
    }

    public final void showGameOver(boolean select) {
        gameStarted = true;
        bottomHintId = -1;
        commandPrimary = 120;
        stage = 19;
        commandType = -1;
        clearKeyStates();
        clearLog();
        if (select) {
            setCursorIndex(24);
        }
    }

    public final void showHighScore(boolean select) {
        gameStarted = true;
        bottomHintId = 9;
        commandPrimary = 120;
        stage = 6;
        commandType = -1;
        clearKeyStates();
        clearLog();
        if (select) {
            setCursorIndex(17);
        }
    }

    public final void showTitleMenu(boolean select) {
        bottomHintId = 6;
        commandPrimary = 120;
        stage = 5;
        commandType = 25;
        if (select) {
            setCursorIndex(15);
            if (!creditsShown) {
                currentIndex = 16;
                nextState = 75;
                savedY = nextState;
            }
        }
        clearLog();
    }

    public final void calculateScore() {
        gameStarted = true;
        bottomHintId = 48;
        commandPrimary = 63;
        stage = 18;
        commandType = 81;
        loadTextScreen(menuIdsB, menuBytesB);
        clearKeyStates();
        // Worked example: stage 3, energy 1024 and elapsedFrames 65536 give a base of 300, an
        // energy bonus of (1024*500)>>10 = 500 and a time penalty of (65536*66)>>16 = 66.
        levelBaseScore = currentStage * 100;
        hiScore = (energy * 500) >> 10;
        lastDelta = (elapsedFrames * 66) >> 16;
        // The time penalty is capped at 3600, so a slow run loses at most that many points.
        if (lastDelta > 3600) {
            lastDelta = 3600;
        }
        updateClock(elapsedFrames);
        enemyKillScore = enemyKillCount * 80;
        comboScore = comboCount3 * 120;
        statsHits = statsShots * 200;
        livesB = killCount * 500;
        bonusB = bonusA * 30;
        ammoScore = ammoCount * 40;
        totalScore = ((((((levelBaseScore + hiScore) - lastDelta) + enemyKillScore) + comboScore) + statsHits) + livesB) + bonusB + ammoScore;
        // A large penalty can make the sum negative, and it is raised to 0 here.
        if (totalScore < 0) {
            totalScore = 0;
        }
        // The best score is stored only when it is beaten, and pauseTimer is then set to 1.
        if (totalScore > keyBuffer[currentStage - 1]) {
            keyBuffer[currentStage - 1] = (short) totalScore;
            pauseTimer = 1;
        }
        // After an exit, difficultyLevel records the stage just finished. currentStage advances
        // until it reaches 14. highestUnlocked rises only when the highest unlocked stage was the
        // one finished.
        if (exitRequested2) {
            difficultyLevel = currentStage;
            if (currentStage < 14) {
                if (currentStage == highestUnlocked) {
                    highestUnlocked++;
                }
                currentStage++;
            }
        }
        clearLog();
    }

    public final void advanceLevel() {
        bossTimer2 = 0;
        // The first call only raises the banner and ends any attack. If hardMode equals hasTimer,
        // it also places the stage marker and returns. Later calls, or a first call where the two
        // flags differ, go on to the unlock and score logic below.
        if (!bannerPending) {
            bannerPending = true;
            flagID = true;
            if (attacking3) {
                attacking3 = false;
                // Clears bit 0 of flags. For example, 5 becomes 4.
                flags &= -2;
                setFrame(0);
            }
            if (hardMode == hasTimer) {
                // Stage 1 spawns objects only while loadedGroup is 0 or 1. Group 0 gets both
                // objects and group 1 gets only the second.
                if (currentStage == 1 && loadedGroup < 2) {
                    if (loadedGroup == 0) {
                        spawnObject(-1, 0, 0, 0, 100, 0, 0, 1, 1, true);
                    }
                    spawnObject(-1, 0, 0, 1, 100, 0, 0, 1, 1, true);
                }
                seekMarkerPair(currentStage, false);
                alertShown = true;
                return;
            }
        }
        // Stages 2, 5, 6 and 7 each unlock their own flag, 0 to 3, once. When a flag is newly set,
        // the intro for that index is shown instead of the score screen.
        int i = -1;
        exitRequested3 = false;
        if (currentStage == 2) {
            if (!unlockedFlags[0]) {
                i = 0;
            }
        } else if (currentStage == 5) {
            if (!unlockedFlags[1]) {
                i = 1;
            }
        } else if (currentStage == 6) {
            if (!unlockedFlags[2]) {
                i = 2;
            }
        } else if (currentStage == 7 && !unlockedFlags[3]) {
            i = 3;
        }
        if (i >= 0) {
            unlockedFlags[i] = true;
            exitRequested3 = true;
            hasFocusRegion = true;
        }
        if (exitRequested3) {
            showLevelIntro(false, i);
        } else {
            calculateScore();
        }
        if (soundPlayer != null) {
            soundPlayer.stop(-1);
        }
        pauseTimer = 1;
    }

    public static final int findNextNode(int current) {
        // Moves forward until the node has bit 22 set. After each step it also stops at a node
        // with bit 25. A start node that already has bit 22 is returned unchanged. The table must
        // hold a stopping node before its end, or the index runs past it.
        while ((passwordTable[current] & 4194304) == 0) {
            current++;
            if ((passwordTable[current] & 33554432) != 0) {
                break;
            }
        }
        return current;
    }

    public static final int findPrevNode(int current) {
        // Mirror of findNextNode: moves backward until bit 23 is set, stopping early at a node
        // with bit 25.
        while ((passwordTable[current] & 8388608) == 0) {
            current--;
            if ((passwordTable[current] & 33554432) != 0) {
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
        while ((passwordTable[node] & 8388608) == 0 && next < 7) {
            node = findPrevNode(node);
            next++;
        }
        return node;
    }

    public final void updateMovement() {
        int diff;
        updateScroll();
        // Gaps larger than 2 are closed by frameDelta/128 of the gap, but never by less than 2 at
        // a time. Smaller gaps are closed at once. With frameDelta 64 and a gap of 105, savedY
        // moves 52, then 26. When a gap of 3 would give a step of 1, savedY snaps the rest of the
        // way.
        if ((diff = nextState - savedY) < -2 || diff > 2) {
            diff = (frameDelta * diff) >> 7;
            if (diff < 2 && diff > -2) {
                diff = nextState - savedY;
            }
        }
        savedY += diff;
        int next = currentIndex;
        int node = passwordTable[currentIndex];
        // Unpacks the node: type from bits 26 and up, target from bits 8-15 and the low byte as
        // the hint.
        int type = node >> 26;
        int target = (node >> 8) & 255;
        int hint = node & 255;
        // With no confirm input, the back and forward keys move one node. hudMode is kept so the
        // current node stays within the window that findFarNode measures.
        if (!ready && !charged) {
            if (gameOver2) {
                if (stage == 7) {
                    stepCount--;
                }
                next = findPrevNode(next);
                if (next < hudMode) {
                    hudMode = next;
                }
            } else if (dashHeld) {
                if (stage == 7) {
                    stepCount++;
                }
                next = findNextNode(next);
                int back = findFarNode(next);
                if (back > hudMode) {
                    hudMode = back;
                }
            }
        } else {
            switch (type) {
                case 1:
                case 2:
                    // Confirming a type 1 or type 2 node jumps to its target. The bottom hint is 9
                    // for type 2 and 6 for type 1.
                    next = target;
                    hudMode = findFarNode(next);
                    int i = type == 2 ? 9 : 6;
                    bottomHintId = i;
                    commandType = hint;
                    // Bits 24 and 25 of node 13 follow unlockedFlags[0]: they are cleared while it
                    // is false and set once it is true.
                    int entry = passwordTable[13];
                    if (!unlockedFlags[0]) {
                        passwordTable[13] = entry & -50331649;
                        break;
                    } else {
                        passwordTable[13] = entry | 50331648;
                        break;
                    }
                default:
                    break;
            }
        }
        // Any navigation or confirm input restarts the cursor easing from 0 towards the resting
        // value for the current stage.
        if (dirty || downPressed || charged || ready) {
            clearLog();
            savedY = 0;
            if (stage == 7) {
                nextState = 105;
            } else if (stage == -5) {
                nextState = 168;
            } else if (stage == 99) {
                nextState = 168;
            } else if (stage == 89) {
                nextState = 100;
            } else if (stage == 6) {
                nextState = 168;
            } else if (stage == 22) {
                nextState = 105;
            } else if (stage == 5) {
                nextState = 75;
            } else if (stage == 19) {
                nextState = 130;
            }
        }
        // currentIndex is written last, so the node read at the top of this method is the one from
        // before the move.
        currentIndex = next;
    }

    public final void handleCommand(int commandType2) {
        switch (commandType2) {
            case 5:
                showTitleMenu(false);
                return;
            case 6:
                showHighScore(false);
                return;
            case 7:
                showOptionsMenu(false);
                return;
            case 19:
                showGameOver(false);
                return;
            case 21:
                // Settings are saved before progress, and only then does the stage change to 21.
                saveSettings();
                saveProgress();
                stage = 21;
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
        hudMode = value;
        currentIndex = value;
        // The resting value depends on stage, so stage must be set before this call. savedY is set
        // to match, so the cursor appears without easing.
        if (stage == 7) {
            if (hudMode == 6) {
                nextState = 168;
            } else if (hudMode == 12) {
                nextState = 100;
            } else {
                nextState = 105;
            }
        } else if (stage == 6) {
            nextState = 150;
        } else if (stage == 22) {
            nextState = 105;
        } else if (stage == 5) {
            nextState = 75;
        } else if (stage == 19) {
            nextState = 130;
        } else if (stage == 20 && nextScreen == 7) {
            nextState = 105;
        }
        savedY = nextState;
    }

    public final void updateScroll() {
        // Each animateSprite call is followed straight away by a read of animDeltaX, so each
        // camera value takes the step from the sprite just animated.
        animateSprite(0, frameDelta);
        cameraX5 += animDeltaX;
        animateSprite(1, frameDelta);
        cameraY4 += animDeltaX;
    }

    public final void handleActionKey() {
        int action;
        if (ready || charged) {
            // Only stage 5 handles confirm here. The low byte of the current node is the chosen
            // action, and action 18 sets creditsShown.
            action = passwordTable[currentIndex] & 255;
            savedY = nextState;
            switch (stage) {
                case 5:
                    creditsShown = action == 18;
                    // When backgroundImage2 is loaded, stage moves to 420 instead of opening the
                    // options menu.
                    if (backgroundImage2 != null) {
                        stage = 420;
                    } else {
                        showOptionsMenu(true);
                    }
                    sendEvent(0);
                    pauseTimer = 2;
                    break;
            }
        } else if (backPressed) {
            switch (stage) {
                case 5:
                    // Back on the title screen asks for confirmation with text 93. The dialog
                    // stores 5 and 21 as the item and the next screen.
                    showDialog(93, 5, 21);
                    break;
                case 6:
                    // Back on stage 6 moves to stage 17 and restores the text state.
                    setSpriteAnimation(8, 1026, 0);
                    gameStarted = false;
                    stage = 17;
                    restoreTextState();
                    clearLog();
                    break;
            }
        }
    }
}
