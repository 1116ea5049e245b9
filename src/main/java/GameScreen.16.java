/*
 * Draws every screen of the game from one shared static state machine, and also answers tile-map
 * collision queries and lays out scrolling text. drawScreen switches on stage. It repaints
 * backgrounds, bars and hints only when isFullDraw is set, then draws the parts that change each
 * frame, such as menus, arrows and loading bars. traceRay and mapIndexAt read tileData as a grid
 * rowStride cells wide with 16-pixel cells, and pass each cell's pixel origin back through the
 * shared statics ceilingX and groundY. layoutText splits text entries into lineLabels and
 * lineCodes and sets the scroll limits that scrollText animates toward. saveTextState and
 * restoreTextState snapshot that layout so it can be swapped out and later put back.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static and shared by every instance; only the language tables, the three
 * images, confirmSelection and hasSavedText belong to an instance.
 */
public final class GameScreen extends BaseCanvas {
    public static int counter;
    public static int frameDelta;
    public static boolean paused;
    public static boolean dirty;
    public static boolean gameInPlay;
    public static boolean noBanner;
    public static boolean buildingSprite;
    public static boolean playAgain;
    public static boolean optionFlag;
    public static boolean pendingFlag;
    public static boolean extraFlag;
    /**
     * The 176 by 208 screen size seeds every derived size below; static initialisers run top to
     * bottom, so those values are taken from it once at class load.
     */
    public static int SCREEN_WIDTH = 176;
    public static int SCREEN_HEIGHT = 208;
    public String[] languageLabels = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};
    public String[] languageFiles = {"EN.utf", "FR.utf", "IT.utf", "DE.utf", "ES.utf", "PO.utf"};
    public Image backgroundImage3 = null;
    public Image logoImage = null;
    /**
     * 208 >> 1, so 104 with the defaults.
     */
    public static int halfScreenHeight = SCREEN_HEIGHT >> 1;
    public static int viewWidth = SCREEN_WIDTH;
    /**
     * CENTER_X is final and computed once from viewWidth, so later changes to viewWidth do not
     * move it; with the defaults it is 88.
     */
    public static final int CENTER_X = viewWidth >> 1;
    /**
     * Leaves a 20-pixel strip under the view, 188 pixels high, where drawScreen draws the loading
     * bar and prompt; CENTER_Y is 94.
     */
    public static int viewHeight = SCREEN_HEIGHT - 20;
    public static final int CENTER_Y = viewHeight >> 1;
    /**
     * Twice the view size, 352 by 376, is the box inHitArea tests from cameraOffsetX and
     * cameraOffsetY.
     */
    public static final int doubleWidth = viewWidth << 1;
    public static final int doubleHeight = viewHeight << 1;
    public static boolean gameStarted;
    public static int modeIndex;
    public static int auxIndex;
    public static int auxValue;
    /**
     * Takes CENTER_X, 88, not a vertical value.
     */
    public static final int centerY2 = CENTER_X;
    public static Random random = new Random();
    public static int stage;
    public static int itemCursor;
    public static int pendingAction;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int cameraX3;
    public static int cameraY3;
    public static int cameraX4;
    public static int animStep;
    public static int attemptCount;
    public static int lastScreenTag;
    public static short[] keyBuffer = new short[14];
    /**
     * Both start at 1; the stage-select view enables its left arrow while currentStage is above 1
     * and its right arrow while it is below highestUnlocked.
     */
    public static int currentStage = 1;
    public static int highestUnlocked = 1;
    public static int comboCount2;
    /**
     * tileData is a row-major grid rowStride cells wide and mapHeight2 rows tall; traceRay tests
     * each byte against a bit mask.
     */
    public static int rowStride;
    public static int mapHeight2;
    public static byte[] tileData;
    public static Image backdrop;
    public static Sprite[] menuSprites;
    public static Sprite[] enemySprites2;
    public static int animState;
    public static boolean isLoaded;
    public static int checkpointX;
    public static int checkpointY;
    public static int anchorX;
    public static int anchorY;
    public static int mapIndex;
    /**
     * Side outputs of mapIndexAt, the pixel x and y of the last cell looked up; traceRay also
     * steps them by 16 as it scans.
     */
    public static int ceilingX;
    public static int groundY;
    public static boolean hasItem;
    public static boolean hardMode;
    /**
     * Seven flags indexed by slot; case 11 of drawScreen only reads the neighbours of
     * selectedSlot, for slots 0 to 3.
     */
    public static boolean[] unlockedFlags = new boolean[7];
    public static spiderman3MIDlet midlet;
    public static boolean exitRequested = false;
    public static boolean screenBlanked = false;
    public static int pauseTimer;
    public Image backgroundImage2 = null;
    public static boolean endingStarted;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    public static int camOffsetY;
    public static boolean isTitleShown;
    public static boolean bottomPanelShown;
    public static int hudMode;
    public static boolean isFadeReady;
    public static boolean alertShown;
    public static int selectedSlot;
    public static boolean isNewGame;
    public static boolean isFinishedLevel;
    public int confirmSelection = 0;
    public static String clockText;
    public static boolean dirtyFlag;
    public static boolean frameReady;
    public static boolean finished;
    public static boolean flagID;
    public static int commandType;
    public static Sprite[] fontSprites;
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
    public static boolean savedWrapMode;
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
    public static StringBuffer textBuffer;

    /**
     * Paints one frame. A blanked screen overrides everything else. A running pause timer paints
     * nothing and only marks the game as started. Otherwise stage picks the layout, and a pending
     * exit request finally covers the frame with black and calls refreshScreen.
     */
    public final void drawScreen(Graphics g) {
        if (screenBlanked) {
            g.setColor(0x000000);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            return;
        }

        // Only the colour is set and nothing is filled, so the previous frame's pixels stay on
        // screen while pauseTimer is positive.
        if (pauseTimer > 0) {
            if (!gameStarted) {
                gameStarted = true;
            }
            g.setColor(0x000000);
            return;
        }
        // Stages -5, 99, 444 and 555 draw identical screens with commandType 4; 89 differs only in
        // commandType 3 and a last drawMenu argument of 3.
        switch (stage) {
            case -5: {
                drawBackground(g);
                commandType = 4;
                drawTopBar(g, false);
                drawHud(g);
                paintHints(g);
                drawMenu(g, CENTER_Y, 12, 5);
                break;
            }
            case 1:
            case 2: {
                // On a full draw, stage 2 centres backdrop in a 204-pixel-high area; partial draws
                // use the full 208. The minus binds before the shift, so a 120-pixel-wide image
                // lands at x (176 - 120) >> 1 = 28. 0x14 is Graphics.TOP | Graphics.LEFT.
                if (isFullDraw) {
                    if (stage == 1)
                        paintMenuBars(g);
                    else
                        g.drawImage(backdrop, 176 - backdrop.getWidth() >> 1,
                                204 - backdrop.getHeight() >> 1, 0x14);
                } else
                    g.drawImage(backdrop, SCREEN_WIDTH - backdrop.getWidth() >> 1,
                            SCREEN_HEIGHT - backdrop.getHeight() >> 1, 0x14);
                break;
            }
            case 5: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawTopBar(g, false);
                    drawHud(g);
                    paintHints(g);
                }
                drawMenu(g, CENTER_Y, 30, 2);
                break;
            }
            case 6: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawTopBar(g, true);
                    drawHud(g);
                    paintHints(g);
                }
                drawMenu(g, CENTER_Y, 30, 6);
                break;
            }
            case 7: {
                // Loaded lazily and cached; case 17 sets menuSprites back to null, so the next
                // visit reloads it.
                if (menuSprites == null) {
                    menuSprites = loadSprites(23552, readResource(23554));
                }
                if (isFullDraw) {
                    if (hudMode != 6 && hudMode != 12) {
                        menuSprites[0].draw(g, 0, 0, 0);
                        menuSprites[1].draw(g, 0, 0, 0);
                        menuSprites[2].draw(g, 0, 0, 0);
                        // The clip limits the repeat to the 4-pixel strip from y 184 to 188, where
                        // sprites 1 and 2 are drawn again 4 pixels lower; the clip must be reset
                        // to the full screen before the HUD is drawn.
                        g.setClip(0, 184, 176, 4);
                        menuSprites[1].draw(g, 0, 4, 0);
                        menuSprites[2].draw(g, 0, 4, 0);
                        g.setClip(0, 0, 176, 208);
                    } else {
                        drawBackground(g);
                        drawTopBar(g, false);
                    }
                    drawHud(g);
                    paintHints(g);
                }
                drawMenu(g, Layout.menuCenterY, 12, 5);
                break;
            }
            case 8:
            case 9:
            case 13: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawTopBar(g, false);
                    drawHud(g);
                    paintHints(g);
                    paintList(g);
                }
                break;
            }
            case 10: {
                if (isFullDraw) {
                    drawPanel(g, 18);
                    // Panel pieces are 4 pixels wide, so 44 calls cover the 176-pixel width, 18
                    // pixels above the bottom of the view.
                    for (int x = 0; x < SCREEN_WIDTH; x += 4) {
                        drawPanelPart(g, x, viewHeight - 18, 4);
                    }
                    drawTopBar(g, false);
                    drawHud(g);
                    paintHints(g);
                    drawStageSelect(g);
                }
                // The arrow areas are blacked out every frame before drawLifeIcons redraws them,
                // so a disabled arrow disappears; with currentStage 1 and highestUnlocked 3 only
                // the right one shows.
                g.setColor(0);
                g.fillRect(-5, Layout.arrowY - 10, 25, 20);
                g.fillRect(Layout.rightArrowX - 15, Layout.arrowY - 10, 25, 20);
                drawLifeIcons(g, currentStage > 1, currentStage < highestUnlocked);
                break;
            }
            case 11: {
                if (isFullDraw) {
                    drawPanel(g, 18);
                    for (int x = 0; x < SCREEN_WIDTH; x += 4) {
                        drawPanelPart(g, x, viewHeight - 18, 4);
                    }
                    drawTopBar(g, false);
                    drawHud(g);
                    paintHints(g);
                } else
                    drawPanel(g, 18);
                // The later call paints on top. At animState 77 heroes cover pickups and the boss
                // is skipped; otherwise pickups cover heroes and the boss is drawn last.
                if (animState == 77) {
                    paintPickups(g);
                    paintHeroes(g);
                } else {
                    paintHeroes(g);
                    paintPickups(g);
                    paintBoss(g);
                }
                // World coordinates become screen coordinates by subtracting the camera origin
                // cameraX3, cameraY3.
                if (isLoaded)
                    drawShadowLine(g, checkpointX - cameraX3, checkpointY - cameraY3,
                            anchorX - cameraX3, anchorY - cameraY3, true);
                paintList(g);
                // Each arrow needs a new game and an unlocked neighbour slot; the selectedSlot > 0
                // and < 3 tests keep the indexes selectedSlot - 1 and selectedSlot + 1 in range.
                drawLifeIcons(g, isNewGame && selectedSlot > 0 && unlockedFlags[selectedSlot - 1],
                        isNewGame && selectedSlot < 3 && unlockedFlags[selectedSlot + 1]);
                break;
            }
            case 12: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawTopBar(g, false);
                    drawHud(g);
                    paintHints(g);
                }
                // Precedence makes this (88 - width) >> 1, centring the first image in the left
                // half; the second image sits at the same offset in the right half.
                int offsetX = CENTER_X - enemySprites2[0].width >> 1;
                enemySprites2[0].draw(g, offsetX, 60, 0);
                enemySprites2[1].draw(g, offsetX + CENTER_X, 60, 0);
                int frameX = offsetX + (hardMode ? CENTER_X : 0);
                // pulsing highlight around the selected option
                g.setColor(0xa00000 | Math.abs((frameDelta >> 1 & 0xff) - 128) << 8);
                // The green channel is abs((frameDelta >> 1 & 0xff) - 128), from 0 to 128. At
                // frameDelta 0 the colour is 0xA08000 and at 256 it is 0xA00000, so the two nested
                // rectangles, a 2-pixel border, pulse around the hardMode choice.
                g.drawRect(frameX, 60, enemySprites2[0].width - 1, enemySprites2[0].height - 1);
                g.drawRect(frameX + 1, 61, enemySprites2[0].width - 3, enemySprites2[0].height - 3);
                break;
            }
            case 16: {
                if (isFullDraw) {
                    paintGauge(g);
                    if (isFadeReady) {
                        paintScene(g);
                    } else if (endingStarted)
                        drawTextWindow(g);
                    paintHud(g);
                    paintHints(g);
                }
                if (endingStarted) {
                    drawScrollArrows(g, canScrollUp, canScrollDown);
                }
                break;
            }

            case 17: {
                // Clearing the cached sprites forces case 7 to reload them. The four flags raised
                // on a full draw choose which parts below are painted.
                menuSprites = null;
                confirmSelection = 0;
                if (isFullDraw) {
                    dirtyFlag = true;
                    frameReady = true;
                    finished = true;
                    flagID = true;
                }

                if (frameReady) {
                    drawSideBars(g);
                    if (pendingAction == 0 && !alertShown) {
                        if (currentStage == 6) {
                            // Wrapped text is drawn only while no action is pending and no alert
                            // is shown, and only for stage 6, which also shows clockText, or for
                            // stage 5 when hasItem is set.
                            drawWrappedText(g, 1, 0, 0x14);
                            setTextFont(0);
                            drawLabel(g, clockText, viewWidth - 5, 5, 24);
                        }
                        if (currentStage == 5 && hasItem) {
                            drawWrappedText(g, 1, 0, 0x14);
                        }
                    }
                    if (isTitleShown) {
                        paintList(g);
                    }
                }

                // flagID is cleared after use, so paintHud runs once per full draw while an alert
                // is shown.
                if (alertShown && flagID) {
                    flagID = false;
                    paintHud(g);
                }
                if (dirtyFlag) {
                    drawSummary(g);
                    drawHud(g);
                }
                if (endingStarted) {
                    // Text and arrows are clipped to the top camOffsetY + 1 rows; the clip stays
                    // set for the rest of this frame.
                    g.setClip(0, 0, viewWidth, camOffsetY + 1);
                    if (finished)
                        drawTextWindow(g);

                    drawScrollArrows(g, canScrollUp, canScrollDown);
                }
                // A 52-pixel black panel, from y 136 to the bottom of the view with the defaults,
                // with a grey line along its top edge.
                if (!endingStarted && bottomPanelShown) {
                    g.setColor(0x000000);
                    g.fillRect(0, viewHeight - 52, viewWidth, 52);
                    g.setColor(0x808080);
                    g.drawLine(0, viewHeight - 52, viewWidth, viewHeight - 52);
                    paintList(g);
                }
                break;
            }

            case 18: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawTopBar(g, false);
                    drawHud(g);
                    paintHints(g);
                } else
                    drawBackground(g);

                drawStats(g);
                break;
            }
            case 19: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawTopBar(g, true);
                    drawHud(g);
                    paintHints(g);
                }

                drawMenu(g, CENTER_Y, 40, 3);
                break;
            }
            case 20: {
                if (isFullDraw) {
                    // itemCursor holds stage numbers: 1, 6, 16, 18 and 19 repaint what those
                    // stages draw, so the loading bar appears over the previous screen; 13 and 23
                    // give a black screen.
                    switch (itemCursor) {
                        case 1: {
                            paintMenuBars(g);
                            break;
                        }
                        case 6:
                        case 19: {
                            drawBackground(g);
                            drawTopBar(g, true);
                            drawHud(g);
                            paintHints(g);
                            if (itemCursor == 6)
                                drawMenu(g, CENTER_Y, 30, 6);
                            else
                                drawMenu(g, CENTER_Y, 40, 3);
                            break;
                        }
                        case 13:
                        case 23: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
                            drawTopBar(g, false);
                            drawStats(g);
                            break;
                        }
                        default:
                            break;
                    }
                }

                // Up to 16, a progress bar shows attemptCount of 16 segments lit; above 16 the
                // strip is cleared for the prompt, which appears only when isFinishedLevel is set.
                if (attemptCount <= 16) {
                    g.setColor(0x000000);
                    g.fillRect(0, SCREEN_HEIGHT - 20, SCREEN_WIDTH, 20);
                    drawSegmentBar(g, attemptCount, 16, true);
                } else {
                    g.setColor(0x000000);
                    g.fillRect(0, SCREEN_HEIGHT - 20, SCREEN_WIDTH, 20);
                    // Flags 16 select spriteList in setTextFont.
                    setTextFont(16);
                    // blinking prompt
                    if (isFinishedLevel && (frameDelta % 1200 > 500)) {
                        // Visible while frameDelta % 1200 is 501 to 1199, which is 699 of every
                        // 1200 units.
                        drawLabel(g, getText(85), CENTER_X, viewHeight + 5, 17);
                    }
                }
                break;
            }
            case 22: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawTopBar(g, false);
                    drawHud(g);
                    paintHints(g);
                }
                drawMenu(g, CENTER_Y, 30, 3);
                break;
            }
            case 23: {
                if (isFullDraw) {
                    drawBackground(g);
                    drawTopBar(g, false);
                    drawHud(g);
                    paintHints(g);
                    paintList(g);
                }
                break;
            }
            case 24: {
                if (isFullDraw) {
                    g.setColor(0x0000ff);
                    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    paintList(g);
                    paintHints(g);
                }
                break;
            }
            case 89:
                drawBackground(g);
                commandType = 3;
                drawTopBar(g, false);
                drawHud(g);
                paintHints(g);
                drawMenu(g, CENTER_Y, 12, 3);
                break;
            case 99: {
                drawBackground(g);
                commandType = 4;
                drawTopBar(g, false);
                drawHud(g);
                paintHints(g);
                drawMenu(g, CENTER_Y, 12, 5);
                break;
            }
            case 420: {
                g.drawImage(backgroundImage2, 0, 0, 0);
                break;
            }
            case 444: {
                drawBackground(g);
                commandType = 4;
                drawTopBar(g, false);
                drawHud(g);
                paintHints(g);
                drawMenu(g, CENTER_Y, 12, 5);
                break;
            }
            case 555: {
                drawBackground(g);
                commandType = 4;
                drawTopBar(g, false);
                drawHud(g);
                paintHints(g);
                drawMenu(g, CENTER_Y, 12, 5);
                break;
            }
            case 785: {
                try {
                    // Any exception from reading the property or making the platform request is
                    // ignored, so goToScreen(3) always runs; when the property is absent nothing
                    // is requested.
                    if (midlet.getAppProperty("GetGamesLink") != null) {
                        String url = midlet.getAppProperty("GetGamesLink");
                        midlet.platformRequest(url);
                    }
                } catch (Exception e) {
                }
                goToScreen(3);
                break;
            }
            default:
                break;
        }
        // Drawn last so the black fill covers whatever the stage painted.
        if (exitRequested) {
            g.setColor(0x000000);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            refreshScreen();
        }
    }

    /**
     * Draws total segments, each 4 pixels wide and 6 apart, in a framed bar centred below the
     * view. With total 16 the width is 16 * 4 + 17 * 2 - 1 = 97 and barX is (176 - 97) >> 1 = 39,
     * at y viewHeight + 8 = 196. When fractional, the first filled segments form a gradient and
     * the rest are black; otherwise every segment is black except the one at index filled.
     */
    public static final void drawSegmentBar(Graphics g, int filled,
                                            int total, boolean fractional) {
        int barY = viewHeight + 8;
        int totalWidth = total * 4 + (total + 1) * 2 - 1;
        int barX = SCREEN_WIDTH - totalWidth >> 1;
        // setColor ignores the top byte, so this is black; it clears an 11-pixel-high area one
        // pixel around the frame.
        g.setColor(0xFF000000);
        g.fillRect(barX - 1, barY - 1, totalWidth + 3, 11);
        g.setColor(hardMode ? 0x9D9DCD : 0xFF4D4D);
        g.drawRect(barX, barY, totalWidth, 8);
        g.setColor(hardMode ? 0x000040 : 0x400000);
        int y = barY + 2;
        int x = barX + 2;
        if (fractional) {
            int color = hardMode ? 0x000040 : 0x400000;
            for (int i = 0; i < filled; i++) {
                g.setColor(color);
                g.fillRect(x, y, 4, 5);
                x += 6;
                // Each lit segment is brighter than the last: red runs 0x40, 0x4B and so on, so
                // the 16th of 16 is 0xE50000 (0x40 + 15 * 0x0B); in hardMode all three channels
                // step up from 0x000040.
                color += hardMode ? 0x0B0B0B : 0x0B0000;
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
                                     int w2,
                                     int h2,
                                     int w,
                                     boolean isX,
                                     boolean steps,
                                     int h) {
        // h becomes the last pixel offset inside the probe, so a 16-pixel probe ends at x + 15 and
        // stays in one cell when aligned.
        h--;
        // Long steps are halved until neither component exceeds 16 pixels, one cell, while passes
        // grows by 1, 2, 4 and so on. A step of (40, 10) becomes (20, 5) with 3 passes, then (10,
        // 2) with 5 passes.
        int span = Math.max(Math.abs(w2), Math.abs(h2));
        int passes = 2;
        int increment = 1;
        while (span > 16) {
            w2 >>= 1;
            h2 >>= 1;
            passes += increment;
            increment <<= 1;
            span = Math.max(Math.abs(w2), Math.abs(h2));
        }

        for (int i = passes; i > 0; i--) {
            mapIndex = mapIndexAt(x, y);
            // edge is read from the start cell before the end lookup below overwrites ceilingX and
            // groundY: its top y for a horizontal scan, its left x for a vertical one.
            int edge = isX ? groundY : ceilingX;
            int end;
            if (isX)
                end = mapIndexAt(x + (steps ? h : -h), y) + (steps ? 1 : -1);
            else end = mapIndexAt(x, y + (steps ? h : -h))
                    + (steps ? rowStride : -rowStride);

            while (mapIndex != end) {
                byte cell = tileData[mapIndex];
                // Any bit shared with the mask w stops the ray, and this pass's edge is returned.
                if ((cell & w) > 0)
                    return edge;
                if (steps) {
                    if (isX) {
                        mapIndex++;
                        ceilingX += 16;
                    } else {
                        mapIndex += rowStride;
                        groundY += 16;
                    }
                } else {
                    if (isX) {
                        mapIndex--;
                        ceilingX -= 16;
                    } else {
                        mapIndex -= rowStride;
                        groundY -= 16;
                    }
                }
                // Running past the end of tileData ends the trace as a miss.
                if (mapIndex >= tileData.length) return -1;
            }
            // The next pass starts one reduced step further along.
            x += w2;
            y += h2;
        }
        return -1;
    }

    /**
     * True when an end of B's span, startB or startB + heightB, lies within A's span from startA
     * to endA (in either order), and heightA lies from endB to endB + minGap. For A 10..30, B
     * 25..35, heightA 50, endB 48 and minGap 4 it is true. A B that encloses A with both ends
     * outside does not count.
     */
    public static final boolean rangeOverlaps(int startA, int endA,
                                              int heightA, int startB, int endB,
                                              int heightB, int minGap) {
        int minA = Math.min(startA, endA);
        int maxA = Math.max(startA, endA);
        int maxB = startB + heightB;
        return ((startB >= minA && startB <= maxA) || (maxB >= minA && maxB <= maxA))
                && heightA >= endB
                && heightA <= endB + minGap;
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
     * Tests a rectangle against the view at cameraX3, cameraY3, viewWidth by viewHeight in size,
     * edges inclusive.
     */
    public static final boolean hitsCamera(int x, int y, int w, int h) {
        return x + w >= cameraX3
                && x <= cameraX3 + viewWidth
                && y + h >= cameraY3
                && y <= cameraY3 + viewHeight;
    }

    /**
     * Tests a point against the 352 by 376 box from cameraOffsetX, cameraOffsetY, twice the view
     * size, edges inclusive.
     */
    public static final boolean inHitArea(int x, int y) {
        return x >= cameraOffsetX
                && x <= cameraOffsetX + doubleWidth
                && y >= cameraOffsetY
                && y <= cameraOffsetY + doubleHeight;
    }

    /**
     * Converts pixels to a tileData index. Negative coordinates count as 0, and an index or cell
     * outside the map gives 0. It always leaves the cell's pixel origin in ceilingX and groundY
     * for traceRay.
     */
    public static final int mapIndexAt(int x, int y) {
        // x * 4097 >> 16 is roughly x / 16
        int tx = x > 0 ? x * 4097 >> 16 : 0;
        int ty = y > 0 ? y * 4097 >> 16 : 0;
        // x 15 gives 0 and x 16 gives 1; with rowStride 30, pixel (320, 40) is cell (20, 2) and
        // index 2 * 30 + 20 = 80.
        int index = ty * rowStride + tx;
        if (index >= tileData.length)
            index = 0;
        // Set before the range test, so an out-of-map lookup still updates them even though it
        // returns 0.
        ceilingX = tx * 16;
        groundY = ty * 16;
        if (tx < rowStride && ty < mapHeight2) return index;
        return 0;
    }

    /**
     * Copies array references, not contents; layoutText always allocates new arrays, so a later
     * layout leaves the snapshot intact.
     */
    public final void saveTextState() {
        savedLines = lineLabels;
        savedLineData = lineCodes;
        savedWrapMode = highlightOn;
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
        highlightOn = savedWrapMode;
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
     * Lays out a scrolling text page at Layout.textX, 38, 140 pixels wide and 208 - 20 - 30 - 16 =
     * 142 high, with highlightOn off.
     */
    public final void loadTextScreen(int[] textIds, byte[] fontIds) {
        centerContent = false;
        layoutText(textIds, fontIds, Layout.textX, 38, 140, SCREEN_HEIGHT - 20 - 30 - 16,
                false, true, 0x050520);
    }

    /**
     * StringBuffer.delete stops at the buffer length, so this empties a buffer of up to 100
     * characters; longer contents keep their tail.
     */
    public static final void clearLog() {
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
        refreshScreen();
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
                                 int boxWidth, int boxHeight, boolean wrap,
                                 boolean allowScroll, int highlightRgb) {
        firstVisible = 0;
        textX = startX;
        textY = startY;
        textWidth = boxWidth;
        textHeight = boxHeight;
        // Resetting scrollPos and contentHeight makes every layout start at the top.
        scrollPos = 0;
        contentHeight = 0;
        highlightOn = wrap;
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
                            // no space in this line: break inside the word
                            if (wrapIndex < lineStart) {
                                wrapIndex = ch;
                                wordWidth = 0;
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
}
