/*
 * GameScreen is a canvas subclass that keeps the game's shared state in static fields: ten
 * projectile slots, parallel platform and zone tables, pan and camera offsets, score counters, and
 * a level script decoded from bytes into 16-bit values. Level scripts are decoded by loadLevel and
 * positioned by the seekMarker variants, which count -10000 separators and reset per-run play
 * state. runStep then executes them through runScriptStep. Per-frame updaters such as
 * updateTransition and updateMenuState ease values toward targets by frameDelta-scaled fractions
 * and move the shared pendingAction phase forward, and the draw methods read those same fields.
 * findActiveZone and canMatchCell test the hit box and animState against per-platform rule codes.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

    /**
     * Scales every easing step (delta * frameDelta >> 7 or >> 6) and is subtracted from panTimer,
     * lockTimer and pauseTimer2, so it shares units with those timers.
     */
    public static int frameDelta;
    /**
     * Bit 512 decides whether drawStats adds text 85 at the bottom of the view.
     */
    public static int lives;
    public static boolean soundOn;
    public static boolean paused;
    public static boolean inputLocked2;
    public static boolean attackHeld;
    public static boolean charged;
    public static boolean gameOver2;
    public static boolean ready;
    public static boolean optionFlag;

    public String[] languageNames = new String[] { "ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S" };
    public String[] languageLabels = new String[] { "ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S" };

    public Image logoImage = null;
    public static int halfScreenWidth;
    public static int viewWidth;
    public static final int centerX;
    public static int viewHeight;
    public static final int centerY;
    public static final int panelY;
    public static final int doubleWidth;
    public static final int doubleHeight;
    public int idCounter = 10;
    public static int menuSelection;

    public static int cameraY;
    public static int cameraX2;
    public static int cameraY2;
    public static Random random;
    /**
     * Values 16 and 17 choose the arrow and top-bar layouts; other values draw no arrows.
     */
    public static int stage;
    /**
     * Phase counter shared by updateTransition and updateMenuState; each method gives the numbers
     * its own meaning and moves them forward as easing finishes.
     */
    public static int pendingAction;
    public static int cameraX3;
    public static int cameraY3;
    public static int cameraX4;
    public static int animStep;
    public static int attemptCount;
    public static int lastScreenTag;
    public static int cameraX5;
    public static int currentStage;
    public static Sprite[] enemySprites;
    public static Sprite[] enemySprites2;
    public static int lastCommand;
    public static int animState;
    public static int playerX;
    public static int playerY;
    public static int targetX;
    public static int targetY;
    public static int hitWidth;
    public static int hitHeight;
    public static boolean carrying;
    public static int flags;
    public static boolean actionPending;
    /**
     * Paired with enemyState by index; together they select the entry that fetchEntry writes into
     * offsets.
     */
    public static short[] enemyIds;
    public static short[] enemyState;
    public static boolean alerted;
    public static boolean freeCamera;
    public static boolean hardMode;
    public static boolean[] unlocked;
    public static boolean[] unlockedFlags;
    public static int projectileCount;
    /**
     * projX through projKind are parallel arrays with ten slots, indexes 0 to 9, all cleared by
     * resetSlots.
     */
    public static short[] projX;
    public static short[] projY;
    public static short[] projTimer;
    public static short[] projSprite;
    public static short[] projVelX;
    public static short[] projVelY;
    public static byte[] projKind;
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

    public static boolean dragActive;
    /**
     * Four-element scratch buffer that fetchEntry fills; the block and goal tests read only
     * element 0.
     */
    public static short[] offsets;
    public static int popupLeft;
    public static int popupTop;
    public static int panEndX;
    public static int panEndY;
    public static int panX;
    public static int panY;
    public static int panEndXCurrent;
    public static int panEndYCurrent;
    public static int panTimer;
    public static boolean endingStarted;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    public static int camOffsetX;
    public static int camOffsetY;
    public static int camTargetY;
    public static int camGoalX;
    public static int camGoalY;
    public static int menuSelection2;
    /**
     * Passed to layoutText together with hintTiles when a zone hint is shown.
     */
    public static final int[] menuLabelIds;

    public static final int[] titleSprites;

    public static final byte[] titleTiles;

    public static boolean isTitleShown;

    public static boolean isTitleActive;

    public static int lockTimer;

    public static int platformCount;
    /**
     * Index into the platform arrays of the zone the hit box is in, or -1 when there is none.
     */
    public static int activeZone;
    public static boolean zoneNeedsKey;
    public static boolean zoneAllowed;
    public static boolean hintShown;
    public static final byte[] hintTiles;

    /**
     * Parallel platform tables indexed 0 to platformCount-1; X, Y, Left and Top are handed to
     * rectsOverlap as the zone rectangle, and Width and Height serve as the position the player is
     * moved back to.
     */
    public static short[] platformX;
    public static short[] platformY;
    public static short[] platformWidth;
    public static short[] platformHeight;
    public static short[] platformLeft;
    public static short[] platformTop;
    /**
     * Indexes unlocked, which has six entries, so each kind must be in 0..5.
     */
    public static byte[] platformKinds;
    public static boolean[] platformActive;
    /**
     * Rule codes read by canMatchCell: DirX decides whether the zone is entered, and a nonzero
     * DirY marks a zone that needs a key.
     */
    public static byte[] platformDirX;
    public static byte[] platformDirY;
    public static byte[] platformPhase;

    public static int menuPhase;

    /**
     * Read cursor into levelData; the seek methods leave it just past a -10000 marker, or at
     * levelData.length when the marker is not found.
     */
    public static int dataPos;

    /**
     * While positive, runStep only counts it down by frameDelta and runs no script.
     */
    public static int pauseTimer2;

    public static boolean isFadeReady;

    public static boolean isFading;

    /**
     * Cleared by runStep before each batch; runStep keeps calling runScriptStep for as long as it
     * stays true.
     */
    public static boolean isScriptLooping;
    public static short[] levelData;
    /**
     * Index of the level held in levelData. As a static int it starts at 0, so loadLevel(0)
     * decodes nothing unless another level was loaded before.
     */
    public static int recordIndex;
    public static boolean alertShown;

    public static int keyA;

    public static int enemyTarget;

    public static int coinTarget;
    public static int gemTarget;

    public static int enemyHitIndex;
    public static int itemHitIndex;

    public static boolean isInitialized;

    public static boolean dialogOpen;

    public static boolean isNearExit;

    public static String clockText;

    public static boolean isLoaded;

    public static boolean finished;
    public static boolean attacking3;

    public static final int[] sideTiles;

    public static final byte[] sideTileTypes;

    public static String[] dialogLines;

    public static int lineHeight;
    public static int scrollMin;
    public static int scrollMax;
    public static boolean centerContent;
    public boolean hasSavedText = false;
    /**
     * Shared buffer that showMessage fills after clearLog.
     */
    public static StringBuffer textBuffer;

    static {
        // Layout values come from BaseCanvas's screen size: viewHeight is screenHeight minus 20,
        // and centerY and panelY are a half and a quarter of it. For example, screenHeight 208
        // gives viewHeight 188, centerY 94 and panelY 47.
        halfScreenWidth = ((GameScreen)null).screenHeight >> 1;
        viewWidth = ((GameScreen)null).screenWidth;
        centerX = ((GameScreen)null).viewWidth >> 1;
        viewHeight = ((GameScreen)null).screenHeight - 20;
        centerY = ((GameScreen)null).viewHeight >> 1;
        panelY = ((GameScreen)null).viewHeight >> 2;
        doubleWidth = ((GameScreen)null).viewWidth << 1;
        doubleHeight = ((GameScreen)null).viewHeight << 1;
        random = new Random();
        currentStage = 1;
        unlocked = new boolean[6];
        unlockedFlags = new boolean[7];
        projectileCount = 0;
        projX = new short[10];
        projY = new short[10];
        projTimer = new short[10];
        projSprite = new short[10];
        projVelX = new short[10];
        projVelY = new short[10];
        projKind = new byte[10];
        dragActive = false;
        offsets = new short[4];
        menuLabelIds = new int[] { -3 };
        titleSprites = new int[] { -3 };
        titleTiles = new byte[] { ((byte)(33)) };
        // -1 means no zone is active, which sends findActiveZone straight to its full scan.
        activeZone = -1;
    }

    /**
     * Walks the slots from 9 down to 0 and gives each one a new sprite id from idCounter, which
     * only grows. The first call gives slot 9 id 10 and slot 0 id 19, and the next call starts at
     * 20, so ids are never handed out twice.
     */
    public final void resetSlots() {
        projectileCount = 0;
        int j = 9;
        while (j >= 0) {
            projTimer[j] = 0;
            projKind[j] = 0;
            projVelX[j] = 0;
            projVelY[j] = 0;
            projX[j] = 0;
            projY[j] = 0;
            projSprite[j] = ((short)(this.idCounter++));
            --j;
        }
    }

    /**
     * Looks up the entry for this enemy's id and state through fetchEntry and treats a first value
     * of 0 as free; isBlockTouching below uses the same lookup and tests for 1.
     */
    public final boolean isBlockFree(int index) {
        this.fetchEntry(GameScreen.offsets, GameScreen.enemyIds[index], GameScreen.enemyState[index]);
        if (GameScreen.offsets[0] == 0)
            return true;
        return false;
    }

    public final boolean isGoalReached() {
        // Uses table 5 keyed by the current flags and compares the first value with 268.
        this.fetchEntry(GameScreen.offsets, 5, GameScreen.flags);
        if (GameScreen.offsets[0] == 268)
            return true;
        return false;
    }

    public final boolean isBlockTouching(int index) {
        this.fetchEntry(GameScreen.offsets, GameScreen.enemyIds[index], GameScreen.enemyState[index]);
        if (GameScreen.offsets[0] == 1)
            return true;
        return false;
    }

    public final void drawStats(Graphics graphics) {
        // Rows begin at y 38 and are lineHeight apart, with counts at leftColumnX+5 and values at
        // rightColumnX+20. Anchor 24 is Graphics.TOP|RIGHT, so values are right-aligned.
        this.setTextFont(16);
        int j = 0;
        int temp = 38;
        this.drawText(graphics, String.valueOf(levelBaseScore), GameConfig.rightColumnX + 20, temp, 24);
        temp += lineHeight;
        this.drawText(graphics, clockText, GameConfig.leftColumnX + 5, temp, 24);
        // lastDelta is drawn negated, so a stored -40 shows as 40.
        this.drawText(graphics, String.valueOf(-lastDelta), GameConfig.rightColumnX + 20, temp, 24);
        temp += lineHeight;
        this.drawText(graphics, String.valueOf(hiScore), GameConfig.rightColumnX + 20, temp, 24);
        temp += lineHeight;
        this.drawText(graphics, String.valueOf(enemyKillCount), GameConfig.leftColumnX + 5, temp, 24);
        this.drawText(graphics, String.valueOf(enemyKillScore), GameConfig.rightColumnX + 20, temp, 24);
        temp += lineHeight;
        this.drawText(graphics, String.valueOf(comboCount3), GameConfig.leftColumnX + 5, temp, 24);
        this.drawText(graphics, String.valueOf(comboScore), GameConfig.rightColumnX + 20, temp, 24);
        temp += lineHeight;
        this.drawText(graphics, String.valueOf(statsShots), GameConfig.leftColumnX + 5, temp, 24);
        this.drawText(graphics, String.valueOf(statsHits), GameConfig.rightColumnX + 20, temp, 24);
        temp += lineHeight;
        this.drawText(graphics, String.valueOf(killCount), GameConfig.leftColumnX + 5, temp, 24);
        this.drawText(graphics, String.valueOf(livesB), GameConfig.rightColumnX + 20, temp, 24);
        temp += lineHeight;
        this.drawText(graphics, String.valueOf(bonusA), GameConfig.leftColumnX + 5, temp, 24);
        this.drawText(graphics, String.valueOf(bonusB), GameConfig.rightColumnX + 20, temp, 24);
        temp += lineHeight;
        this.drawText(graphics, String.valueOf(ammoCount), GameConfig.leftColumnX + 5, temp, 24);
        this.drawText(graphics, String.valueOf(ammoScore), GameConfig.rightColumnX + 20, temp, 24);
        temp += lineHeight;
        // Two increments leave an empty row above totalScore.
        temp += lineHeight;
        this.drawText(graphics, String.valueOf(totalScore), GameConfig.rightColumnX + 20, temp, 24);
        if ((lives & 512) != 0) {
            // Anchor 33 is HCENTER|BOTTOM, which centres the line on the view just above its
            // bottom edge.
            this.drawText(graphics, this.getText(85), centerX, viewHeight - 5, 33);
        }
        this.paintList(graphics);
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
            GameScreen.isLoaded = true;
            int dx = popupLeft - panX;
            if (dx != 0 && Math.abs(dx) > 2)
                dx = dx * frameDelta >> 7;
            panX += dx;
            int dy = popupTop - panY;
            if (dy != 0 && Math.abs(dy) > 2)
                dy = dy * frameDelta >> 7;
            panY += dy;
            int dx2 = panEndX - panEndXCurrent;
            if (dx2 != 0 && Math.abs(dx2) > 2)
                dx2 = dx2 * frameDelta >> 7;
            panEndXCurrent += dx2;
            int dy2 = panEndY - panEndYCurrent;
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
                // The collapse point is the player position when animState is 48 and the hit-box
                // centre otherwise, in both cases made relative to cameraX3/cameraY3.
                if (GameScreen.animState == 48) {
                    tx = playerX - cameraX3;
                    ty = playerY - cameraY3;
                } else {
                    tx = targetX + (hitWidth >> 1) - cameraX3;
                    ty = targetY + (hitHeight >> 1) - cameraY3;
                }
                popupLeft = tx;
                panEndX = tx;
                popupTop = ty;
                panEndY = ty;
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
            graphics.fillRect(0, 0, panX, viewHeight);
            graphics.fillRect(panX, 0, panEndXCurrent - panX, panY);
            graphics.fillRect(panEndXCurrent, 0, viewWidth - panEndXCurrent, viewHeight);
            graphics.fillRect(panX, panEndYCurrent, panEndXCurrent - panX, viewHeight - panEndYCurrent);
        } else {
            graphics.fillRect(0, 0, viewWidth, viewHeight);
        }
    }

    public final void updateMenuState() {
        // Phase 1 opens the panel by growing camOffsetX/Y toward panelWidth and 70, phase 3
        // scrolls the dialog, and phase 2 shrinks the offsets back down. Effects 2 to 4 advance on
        // every call, phase 0 included.
        int dx = GameConfig.panelWidth - camOffsetX;
        int dy = 70 - camOffsetY;
        this.applyEffect(2, frameDelta);
        this.applyEffect(3, frameDelta);
        this.applyEffect(4, frameDelta);
        switch (pendingAction) {
        case 0:
            return;
        case 1: {
            GameScreen.finished = true;
            // The panel opens only once the camera (cameraX3, cameraY3) has reached its goal
            // (cameraX4, animStep); until then updateCamera keeps moving it with dragActive set.
            if (GameScreen.cameraX3 == GameScreen.cameraX4 && GameScreen.cameraY3 == GameScreen.animStep) {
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
                camOffsetX += dx;
                camOffsetY += dy;
                if (dx == 0 && dy == 0)
                    pendingAction = 3;
            } else {
                GameScreen.dragActive = true;
                updateCamera();
            }
            return;
        }
        case 2: {
            GameScreen.finished = true;
            int sx = camOffsetX;
            // Shrinks by frameDelta/64 of the remaining offset and takes the whole remainder
            // whenever the scaled step rounds to 0. With alertShown the vertical offset stops at
            // camTargetY rather than 0.
            if (camOffsetX > 2)
                sx = frameDelta * camOffsetX >> 6;
            int sy = camOffsetY - camTargetY;
            if (camOffsetY > 2)
                sy = frameDelta * (camOffsetY - camTargetY) >> 6;
            if (sx == 0)
                sx = camOffsetX;
            if (sy == 0) {
                sy = alertShown ? camOffsetY - camTargetY : camOffsetY;
            }
            camOffsetX -= sx;
            camOffsetY -= sy;
            if (camOffsetX <= 0 && camOffsetY <= (alertShown ? camTargetY : 0)) {
                // Once closed, the camera gets the new goal; if the camera is already there the
                // sequence ends in phase 0 and any saved text is restored, and otherwise
                // updateCamera runs again on later frames.
                GameScreen.cameraX4 = GameScreen.camGoalX;
                GameScreen.animStep = GameScreen.camGoalY;
                if (GameScreen.cameraX3 == GameScreen.cameraX4 && GameScreen.cameraY3 == GameScreen.animStep) {
                    pendingAction = 0;
                    endingStarted = false;
                    GameScreen.attacking3 = true;
                    if (hasSavedText)
                        this.restoreTextState();
                } else {
                    this.updateCamera();
                }
            }
            break;
        }
        case 3: {
            this.updateScroll2();
            // Arrow flags follow the scroll position: up while scrollMin is above 0, down while it
            // is below scrollMax.
            GameScreen.canScrollUp = GameScreen.scrollMin > 0;
            GameScreen.canScrollDown = GameScreen.scrollMin < GameScreen.scrollMax;
            if (GameScreen.ready || GameScreen.gameOver2) {
                // When a scroll call reports 0 and ready is set, prepareMenuItem may keep the
                // dialog open; if it does not, the dialog closes and phase 2 shrinks the panel.
                if (this.scrollText(false, 25) == 0 && GameScreen.ready) {
                    if (this.prepareMenuItem()) {
                        GameScreen.finished = true;
                        return;
                    }
                    closeDialog();
                    GameScreen.dialogOpen = false;
                    pendingAction = 2;
                }
            } else if (charged) {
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
        if (stage == 17) {
            graphics.setColor(0);
            graphics.fillRect(0 + GameConfig.arrowX - 10, 58, 20, 12);
            if (showDown) {
                this.drawSprite(graphics, GameScreen.enemySprites, 2, 0 + GameConfig.arrowX, 58, 0);
            } else {
                this.drawSprite(graphics, GameScreen.enemySprites, 4, 0 + GameConfig.arrowX, 58, 0);
            }
            if (showUp) {
                graphics.fillRect(0 + GameConfig.arrowX - 10, 0, 20, 12);
                this.drawSprite(graphics, GameScreen.enemySprites, 3, 0 + GameConfig.arrowX, 12, 0);
            }
        } else if (stage == 16) {
            if (showDown) {
                this.drawSprite(graphics, GameScreen.enemySprites, 2, 0 + GameConfig.arrowX, GameConfig.arrowTopY + 46, 0);
            } else {
                this.drawSprite(graphics, GameScreen.enemySprites, 4, 0 + GameConfig.arrowX, GameConfig.arrowTopY + 46, 0);
            }
            if (showUp) {
                this.drawSprite(graphics, GameScreen.enemySprites, 3, 0 + GameConfig.arrowX, GameConfig.arrowTopY, 0);
            }
        }
    }

    public final void drawTopBar(Graphics graphics) {
        if (camOffsetY <= 0)
            return;
        if (stage == 17) {
            graphics.setColor(0);
            // The black band is camOffsetY+1 tall so it also covers the row that the divider line
            // is drawn on.
            graphics.fillRect(0, 0, GameConfig.panelWidth, camOffsetY + 1);
            graphics.setColor(5465716);
            graphics.drawLine(0, camOffsetY, GameConfig.panelWidth, camOffsetY);
        }
        if (pendingAction == 3) {
            if (menuSelection2 >= 0) {
                // A negative menuSelection2 draws no frame; stage 17 puts the frame at (6, 15) and
                // other stages at (9, frameY).
                this.drawFrame(graphics, stage == 17 ? 6 : 9, stage == 17 ? 15 : GameConfig.frameY, menuSelection2);
            }
            this.paintList(graphics);
        }
    }

    /**
     * Draws a three-colour bevel around a 36-pixel cell whose top-left corner is (x, y) and paints
     * enemySprites2[index] inside it, so index must be a valid entry of that array.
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
        GameScreen.enemySprites2[index].paint(graphics, x, y, 0);
    }

    public final void showMessage(String label, int tag, int duration) {
        String upper = label.toUpperCase();
        clearLog();
        // Builds the text as upper-cased label, tag, slash and duration; for example ("Stage", 3,
        // 5) becomes "STAGE3/5".
        GameScreen.textBuffer.append(upper).append(tag).append("/").append(duration);
        GameScreen.dialogLines[0] = GameScreen.textBuffer.toString();
        GameScreen.centerContent = true;
        // The title box is titleBoxWidth wide, centred across viewWidth at y 75 and 36 tall, and
        // lockTimer keeps it up for 1500 time units.
        this.layoutText(titleSprites, titleTiles, (GameScreen.viewWidth - GameConfig.titleBoxWidth) >> 1, 75, GameConfig.titleBoxWidth, 36, false, false, 0);
        GameScreen.isTitleShown = true;
        GameScreen.isTitleActive = true;
        GameScreen.lockTimer = 1500;
    }

    /**
     * useA reads the platform's DirX code and otherwise its DirY code. Code 1 accepts animState
     * equal to lastCommand or 3 to 5, code 2 needs carrying and animState 0 to 3, codes 3 to 6
     * accept the listed states, code 7 always matches, and 0 or any other code never does.
     */
    public static final boolean canMatchCell(int index, boolean useA) {
        switch (useA ? GameScreen.platformDirX[index] : GameScreen.platformDirY[index]) {
        case 1:
            if (animState == lastCommand || animState == 3 || animState == 4 || animState == 5)
                return true;
            return false;
        case 2:
            if (GameScreen.carrying && (animState == 2 || animState == 3 || animState == 0 || animState == 1))
                return true;
            return false;
        case 3:
            if (animState == 8 || animState == 10 || animState == 19 || animState == 16 || animState == 22)
                return true;
            return false;
        case 4:
            if (animState == 71)
                return true;
            return false;
        case 5:
            if (animState == 18)
                return true;
            return false;
        case 6:
            if (animState == 17 || animState == 15)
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
            boolean inZone = rectsOverlap(targetX, targetY, hitWidth, hitHeight, GameScreen.platformX[activeZone], GameScreen.platformY[activeZone], GameScreen.platformLeft[activeZone], GameScreen.platformTop[activeZone]);
            if (zoneNeedsKey) {
                zoneAllowed = canMatchCell(activeZone, false);
                // For a key zone, leaving it while the DirY rule fails drops what is carried,
                // resets the frame to lastCommand and moves the player to the zone's stored
                // Width/Height position before the hit box is rebuilt.
                if (!inZone && !zoneAllowed) {
                    GameScreen.carrying = false;
                    this.setFrame(lastCommand);
                    this.setPlayerX(GameScreen.platformWidth[activeZone]);
                    this.setPlayerY(GameScreen.platformHeight[activeZone]);
                    this.updateHitBox();
                }
            }
            if (inZone && canMatchCell(activeZone, true)) {
                GameScreen.unlocked[GameScreen.platformKinds[activeZone]] = true;
                GameScreen.isNearExit = GameScreen.platformActive[activeZone];
                return;
            }
        }
        activeZone = -1;
        hintShown = false;
        // The scan runs from the last platform down, so where zones overlap the one with the
        // highest index wins.
        int i = GameScreen.platformCount - 1;
        while (i >= 0) {
            if (rectsOverlap(targetX, targetY, hitWidth, hitHeight, GameScreen.platformX[i], GameScreen.platformY[i], GameScreen.platformLeft[i], GameScreen.platformTop[i]) && canMatchCell(i, true)) {
                activeZone = i;
                GameScreen.unlocked[GameScreen.platformKinds[activeZone]] = true;
                GameScreen.zoneNeedsKey = GameScreen.platformDirY[activeZone] != 0;
                GameScreen.isNearExit = GameScreen.platformActive[i];
                // A positive phase shows text 226+phase in a box 52 pixels above the view bottom;
                // for example, phase 2 shows text 228.
                if (GameScreen.platformPhase[activeZone] > 0) {
                    hintShown = true;
                    centerContent = false;
                    GameScreen.dialogLines[0] = this.getText(226 + GameScreen.platformPhase[activeZone]);
                    this.layoutText(GameScreen.menuLabelIds, GameScreen.hintTiles, 10, (GameScreen.viewHeight - 52) + 10, GameConfig.hintBoxWidth, 50, false, false, 0);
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
        if (GameScreen.unlockedFlags[0] && hardMode) {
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
        this.layoutText(GameScreen.sideTiles, GameScreen.sideTileTypes, 10, GameScreen.panelY + 30, GameScreen.viewWidth - 20, GameScreen.centerY - 10, false, false, 0);
    }

    public static final void resetPlayState() {
        GameScreen.pauseTimer2 = 0;
        GameScreen.actionPending = false;
        // -1 marks each target and hit index as unset; every seek method calls this before it
        // moves dataPos.
        GameScreen.keyA = -1;
        GameScreen.enemyTarget = -1;
        GameScreen.coinTarget = -1;
        GameScreen.gemTarget = -1;
        GameScreen.freeCamera = false;
        GameScreen.alerted = false;
        GameScreen.enemyHitIndex = -1;
        GameScreen.itemHitIndex = -1;
        GameScreen.isInitialized = true;
    }

    public final void loadLevel(int levelIndex) {
        // dataPos is reset on every call, so loading the same level again restarts its script
        // without decoding it again.
        GameScreen.dataPos = 0;
        if (GameScreen.recordIndex != levelIndex) {
            GameScreen.recordIndex = levelIndex;
            byte[] data = readLevelData(levelIndex);
            GameScreen.levelData = new short[data.length >> 1];
            int i = GameScreen.levelData.length - 1;
            // pairs of bytes form big-endian 16-bit values
            while (i >= 0) {
                // For example, bytes 0xD8 and 0xF0 become 0xD8F0, which as a short is the -10000
                // marker. An odd trailing byte is dropped because length is halved.
                GameScreen.levelData[i] = (short)(((data[i << 1] & 255) << 8) + (data[(i << 1) + 1] & 255));
                --i;
            }
            this.readStream((DataInputStream)null);
        }
    }

    // -10000 separates the script blocks in levelData
    public static final void seekMarker(int markerIndex) {
        // Marker count is 1-based: markerIndex 1 lands just after the first -10000. An index of 0
        // or one past the number of markers leaves dataPos at levelData.length.
        int countd = 0;
        resetPlayState();
        for (GameScreen.dataPos = 0; GameScreen.dataPos < GameScreen.levelData.length; ++GameScreen.dataPos) {
            if (GameScreen.levelData[GameScreen.dataPos] == -10000 && ++countd == markerIndex) {
                ++GameScreen.dataPos;
                return;
            }
        }
    }

    public static final void seekMarkerPair(int pairIndex, boolean second) {
        int countd = 0;
        GameScreen.alertShown = true;
        resetPlayState();
        // Pair n covers markers 2n-1 and 2n, and second selects the earlier one; for example, pair
        // 3 gives marker 6, or 5 with second set. alertShown is also set, which changes where
        // updateMenuState stops shrinking.
        int target = pairIndex + pairIndex + (second ? -1 : 0);
        for (GameScreen.dataPos = 0; GameScreen.dataPos < GameScreen.levelData.length; ++GameScreen.dataPos) {
            if (GameScreen.levelData[GameScreen.dataPos] == -10000 && ++countd == target) {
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
        int countd = 0;
        resetPlayState();
        for (GameScreen.dataPos = 0; GameScreen.dataPos < GameScreen.levelData.length; ++GameScreen.dataPos) {
            if (GameScreen.levelData[GameScreen.dataPos] == -10000) {
                if (countd == markerIndex) {
                    ++GameScreen.dataPos;
                    return;
                }
                ++countd;
            }
        }
    }

    public static final void prepareRestart() {
        GameScreen.menuPhase = 2;
        GameScreen.endingStarted = false;
        GameScreen.isFadeReady = true;
        GameScreen.isFading = true;
    }

    public final boolean runStep() {
        // While the pause lasts the step reports true without running the script; in the frame
        // where it runs out, the script runs at once.
        if (GameScreen.pauseTimer2 > 0) {
            GameScreen.pauseTimer2 -= frameDelta;
            if (GameScreen.pauseTimer2 > 0)
                return  true;
        }
        GameScreen.isScriptLooping = false;
        int countd = 0;
        boolean run;
        // runScriptStep always runs at least once, and the result kept is that of the last step;
        // the hit box is then rebuilt from whatever that step changed.
        do {
            run = this.runScriptStep();
        } while (GameScreen.isScriptLooping);
        this.updateHitBox();
        return run;
    }
}
