/*
 * Paints the front-end menus of a MIDP canvas and handles their keys in the same call. A switch on
 * the shared static stage value picks a list of text rows to draw. It marks the selected row with
 * a cursor sprite and a coloured bar, then reads the static key flags to move that selection or
 * act on it. Acting mostly means writing new values into static fields such as stage, nextState,
 * commandType and bottomHintId, or calling inherited helpers such as showDialog, showOptionsMenu
 * and loadTextScreen, so the next paint shows another menu. Each menu keeps its own selection
 * field between paints, so a screen reopens on its last row unless the transition into it resets
 * that field.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most menu state lives in static fields, so all instances share one copy. Only the per-menu
 * selections, the two corner images, the language labels and a few flags belong to the instance.
 */
public final class GameScreen extends BaseCanvas {

    public static int animStep;
    public static int dmgFlash;

    /**
     * Key flags that paintMenu reads once per paint. gameOver2 moves the highlight one row up and
     * leftHeld moves it one row down. ready or charged confirms the highlighted row, and
     * backPressed leaves the menu. Only one of these is handled per paint, in that priority,
     * except on stage 22, where a move and a confirm can both apply in the same paint.
     */
    public static boolean rightHeld;
    public static boolean firePressed;
    public static boolean softKeyPressed;
    public static boolean gameOver2;
    public static boolean leftHeld;
    public static boolean ready;
    public static boolean charged;
    public static boolean backPressed;

    /**
     * Screen size in pixels, 176 by 208. Every highlight bar runs from the cursor sprite's right
     * edge up to x = screenWidth.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;

    /**
     * Labels for the language lists on stages -5, 444 and 555, in selection order. Confirming a
     * row builds a file name from the first two characters of its label, so each label needs at
     * least two characters.
     */
    public String[] languageLabels = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};

    public Image backgroundImage3 = null;
    public Image logoImage = null;

    /**
     * These are computed from screenWidth and screenHeight when the class is initialised, so later
     * changes to those fields do not reach them. viewHeight is 208 - 20 = 188, and several menus
     * black out the 20-pixel strip from y = 188 to 207 before paintHints draws into it.
     */
    public static int viewWidth = screenWidth;
    public static int viewHeight = screenHeight - 20;

    public int idCounter = 10;
    public static boolean startNew;
    public static boolean dead;
    public static int menuSelection;
    public static int cameraX2;
    public static int stage;
    public static int stateCounter;
    public static short[] keyBuffer = new short[14];
    public static int currentStage = 1;
    public static int difficultyLevel = 1;
    public static int cursorX;
    public static int cursorY;
    public static Sprite[] cursorSprites;

    /**
     * Toggled by the second row of the stage 99 option list and the fourth row of the stage 6
     * list. While it is false, those rows show text 325 instead of their usual text.
     */
    public static boolean soundOn2 = true;

    public static SoundPlayer soundPlayer;
    /**
     * Toggled by confirming on stage 5 and by the first option row of stage 99 and the third row
     * of stage 6. Switching it off calls soundPlayer.stop(-1) at once. While it is false, the rows
     * that reflect it on stages 99 and 6 read text 323.
     */
    public static boolean creditsShown = false;
    public static int pauseTimer;
    public static int continues = 0;
    /**
     * Starts at 15 and is replaced by a difficultyTable value when a difficulty is confirmed on
     * stage 22. The start-game row of stage 7 checks it for 16 or 17 to choose currentIndex 28 or
     * 29.
     */
    public static int difficulty2 = 15;
    /**
     * Only the exact text "ON" switches stage 7 to its six-entry list. Null or any other value
     * keeps the five-entry list, and the null check runs first so equals is never called on null.
     */
    public String getGamesFlag = null;
    /**
     * Refilled from getText(147) each time the six-entry list draws entry 4. It is drawn as
     * returned, without the upper-casing the other rows get.
     */
    public String getGamesText = null;

    /**
     * Chooses between layouts on stages 99 and 6. Stage 99 shows its five-row option list only
     * when this is 0 or at least 7. Stage 6 uses its raised layout when this is 0 or at least 2.
     * The starting value -2 selects the four-row option list and the plain settings layout.
     */
    public long langValue = -2L;

    /**
     * Number of language rows drawn, and the upper clamp for langSelection and gameSelection. The
     * loops index languageLabels directly, so it must not exceed the six labels. With 0, a down
     * press clamps the selection to -1, and a confirm would then index the labels at -1.
     */
    public static int langLength;

    /**
     * Read on stage 22 at index difficultySelection + 27, so it needs at least 30 entries.
     */
    public static int[] difficultyTable;
    public static int currentIndex;

    public static boolean exitRequested3;

    /**
     * Plays two roles here. The start-game row copies nextState into it. Every menu also subtracts
     * it from screenWidth to place the cursor sprite, so the highlight bar is exactly savedY
     * pixels wide on all menus.
     */
    public static int savedY;

    /**
     * Written by most transitions (105, 100, 168, 75). In this method it is read only when the
     * start-game row copies it into savedY.
     */
    public static int nextState;
    /**
     * Set after every toggle of creditsShown or soundOn2. This method only sets it and never
     * clears it.
     */
    public static boolean rebootPending;

    public static boolean continueAvailable;

    /**
     * One selection per menu, so a screen reopens on the row last highlighted. The transitions
     * into stages 22, 99, 89 and 555 reset the matching field first.
     */
    public int soundPromptSelection = 0;
    public int mainSelection = 0;
    public int difficultySelection = 0;
    public int optionSelection = 0;
    public int subSelection = 0;
    /**
     * Starts at 2 and stays within 2..4. It drives the second form of stage 89, whose rows are
     * numbered 2 to 4, so it can be compared with the loop index directly.
     */
    public int subSelectionAlt = 2;
    public int settingsSelection = 0;
    public int confirmSelection = 0;
    public int langSelection = 0;
    public int gameSelection = 0;
    /**
     * Picks which form stage 89 shows. false gives the two-row list driven by subSelection, and
     * true gives the three-row list driven by subSelectionAlt.
     */
    public boolean hasFocusRegion = false;
    /**
     * Set only by the back action of stage 22. The next paint consumes it before the switch.
     */
    public boolean jumpConsumed = false;

    /**
     * Remembers which end of the six-entry stage 7 list was last reached: 0 after the top row, 1
     * after the bottom row. It decides whether rows 0..4 or 1..5 are shown, and whether logoImage
     * or backgroundImage3 is drawn in the corner.
     */
    private int soundToggle = 0;

    /**
     * Set by the transitions below for the next screen. Entering a text screen sets commandPrimary
     * to -1 and bottomHintId to 9, and stage 6 sets commandPrimary to 120 and bottomHintId to 9 on
     * every paint.
     */
    public static int commandPrimary;
    public static int bottomHintId;
    public static int commandType;
    public static int[] helpTextIds;
    public static byte[] helpTextData;
    public static int[] introTextIds;
    public static byte[] introTextData;
    /**
     * setFont receives fontSprites just before the cursor of the highlighted row is drawn. Rows
     * are spaced lineHeight + 2 pixels apart.
     */
    public static Sprite[] fontSprites;
    public static int lineHeight;

    // Draws the menu of the current stage and handles its navigation keys.
    public final void paintMenu(Graphics g, int flagLogoXPos, int flagLogoXPos2, int flagLogoSpace) {
        // Shifts all drawing up 6 pixels for the whole method. The matching translate(0, 6) at the
        // end has to run on every path, or later drawing with this Graphics would stay shifted.
        // The single switch with breaks and no early return makes sure it does.
        g.translate(0, -6);

        this.setTextFont(0);
        // Centres the list on flagLogoXPos by subtracting half the height of flagLogoSpace items.
        // For example, flagLogoXPos 100, an item height of 18 and 5 items give 100 - (90 >> 1) =
        // 55 for the first row. The first row's x is screenWidth - flagLogoXPos2.
        int menuY = flagLogoXPos - (getMenuItemHeight() * flagLogoSpace >> 1);

        // every entry is drawn 4 pixels further left than the one above it
        int menuX = screenWidth - flagLogoXPos2;

        // Runs on the first paint after stage 22's back press, before any menu reads the key
        // flags. Clearing the flag here means clearInput and updateFlags run only on that one
        // paint.
        if (this.jumpConsumed) {
            clearInput();
            updateFlags();
            this.jumpConsumed = false;
        }

        int k;

        // stage selects the menu. A value with no case draws nothing and handles no keys, so only
        // the translate pair runs.
        switch (stage) {

            // Two-row list with texts 288 and 289, driven by soundPromptSelection. A confirm acts
            // the same whichever row is highlighted.
            case 5:
                k = 0;

                // Every menu except the six-entry form of stage 7 draws its rows first and reads
                // keys afterwards. A selection change made in this paint is therefore highlighted
                // only on the next one.
                while (k < 2) {
                    tickAnimation();

                    String S = this.getText(k + 288).toUpperCase();

                    // The highlight is the cursor sprite followed by a bar 18 pixels tall: a
                    // one-pixel line, 15 rows of fill, then a 2-pixel band starting at offsetY1 +
                    // 16. The bar and the row text both start at menuY - 3.
                    if (this.soundPromptSelection == k) {
                        this.setFont(fontSprites);
                        int offsetY1 = menuY - 3;
                        // With savedY 40 and a 16-pixel-wide cursor sprite, the cursor sits at x =
                        // 176 - 40 - 16 = 120. The bar then covers x = 136 to 175, a width of 40,
                        // which equals savedY.
                        int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                        cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                        final int WIDTH_CHAR = cursorSprites[0].width;
                        final int WIDTH_LINE = screenWidth;
                        g.setColor(0x0764BA);
                        g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                        g.setColor(0x044592);
                        g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                        g.setColor(0x05080B);
                        g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                    }

                    // 24 equals Graphics.TOP | Graphics.RIGHT (16 + 8).
                    this.drawText(g, S, menuX, menuY - 3, 24);
                    // With lineHeight 14, for example, each row lies 16 pixels below the previous
                    // one and 4 pixels further left.
                    menuY += lineHeight + 2;
                    menuX -= 4;
                    ++k;
                }

                // Selections are clamped, not wrapped. Moving up from row 0 or down from row 1
                // leaves the selection where it is.
                if (gameOver2) {
                    --this.soundPromptSelection;
                    if (this.soundPromptSelection < 0) {
                        this.soundPromptSelection = 0;
                    }
                } else if (leftHeld) {
                    ++this.soundPromptSelection;
                    if (this.soundPromptSelection > 1) {
                        this.soundPromptSelection = 1;
                    }
                } else if (ready || charged) {
                    // Switching creditsShown off stops soundPlayer with -1 at once. Switching it
                    // on calls restartMusic only when stage reads 7 at that moment.
                    creditsShown = !creditsShown;
                    tickAnimation();
                    if (!creditsShown) {
                        soundPlayer.stop(-1);
                    } else if (stage == 7) {
                        restartMusic();
                    }
                    // Set whether the toggle turned creditsShown on or off.
                    rebootPending = true;
                } else if (backPressed) {
                    // Back makes the same showDialog(93, 7, 21) call that stage 7 uses for its
                    // last row and its back key.
                    showDialog(93, 7, 21);
                }
                break;

            case 7:
                if (getGamesFlag != null && getGamesFlag.equals("ON")) {
                    // This six-entry form reads the keys before drawing the rows, so a move is
                    // highlighted in the same paint.
                    if (gameOver2) {
                        mainSelection--;
                        if (mainSelection < 0) {
                            mainSelection = 0;
                        }
                        // Row 0 sets soundToggle to 0 and row 5 sets it to 1, and rows in between
                        // keep the last value. Moving down from 0 to 4 keeps rows 0..4 on screen.
                        // One more press reaches 5 and shows rows 1..5, and moving back up keeps
                        // rows 1..5 until row 0 is reached.
                        if (mainSelection == 0) {
                            soundToggle = 0;
                        }
                    } else if (leftHeld) {
                        mainSelection++;
                        if (mainSelection > 5) {
                            mainSelection = 5;
                        }
                        if (mainSelection == 5) {
                            soundToggle = 1;
                        }
                    } else if (ready || charged) {
                        // Rows 0 to 3 act as in the five-entry form below. Row 4 calls
                        // showDialog(93, 7, 785), and row 5 makes the same call as back.
                        if (mainSelection == 0) {
                            // Start game
                            stage = 22;
                            commandType = 14;
                            setCursorIndex(27);
                            // savedY takes the old nextState here, before nextState is overwritten
                            // with 105; putting the assignment after that line would store 105
                            // instead. Any other difficulty2 value leaves currentIndex and savedY
                            // unchanged.
                            if (difficulty2 == 17) {
                                currentIndex = 29;
                                savedY = nextState;
                            } else if (difficulty2 == 16) {
                                currentIndex = 28;
                                savedY = nextState;
                            }
                            nextState = 105;
                            bottomHintId = 9;
                            tickAnimation();
                            difficultySelection = 0;
                        } else if (mainSelection == 1) {
                            // Options
                            stage = 99;
                            optionSelection = 0;
                            nextState = 168;
                        } else if (mainSelection == 2) {
                            stage = 89;
                            subSelection = 0;
                            subSelectionAlt = 2;
                            nextState = 100;
                        } else if (mainSelection == 3) {
                            // Row 3 opens the help text screen. It sets commandPrimary -1,
                            // bottomHintId 9, stage 9 and commandType 5, then passes helpTextIds
                            // and helpTextData to loadTextScreen.
                            commandPrimary = -1;
                            bottomHintId = 9;
                            stage = 9;
                            commandType = 5;
                            loadTextScreen(helpTextIds, helpTextData);
                            tickAnimation();
                        } else if (mainSelection == 4) {
                            showDialog(93, 7, 785);
                        } else if (mainSelection == 5) {
                            showDialog(93, 7, 21);
                        }
                    } else if (backPressed) {
                        showDialog(93, 7, 21);
                    }
                    // once the last entry has been reached the list is shown shifted down by one
                    if (mainSelection >= 1 && soundToggle != 0) {
                        // Rows 1..5 show texts 291, 292, 293, getText(147) and 294. Each row keeps
                        // its own index, so comparing mainSelection with ii still picks the right
                        // highlight. All stage 7 rows are drawn 15 pixels right of menuX.
                        for (int ii = 1; ii < 6; ii++) {
                            tickAnimation();
                            final String ttt;
                            if (ii <= 3) {
                                ttt = getText(ii + 290).toUpperCase();
                            } else if (ii > 4) {
                                ttt = getText(ii + 290 - 1).toUpperCase();
                            } else {
                                getGamesText = getText(147);
                                ttt = getGamesText;
                            }
                            if (mainSelection == ii) {
                                setFont(fontSprites);
                                int offsetY1 = menuY - 3;
                                int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                                cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                                final int WIDTH_CHAR = cursorSprites[0].width;
                                final int WIDTH_LINE = screenWidth;
                                g.setColor(0x0764BA);
                                g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                                g.setColor(0x044592);
                                g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                                g.setColor(0x05080B);
                                g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                            }
                            this.drawText(g, ttt, menuX + 15, menuY - 3, 24);
                            menuY += lineHeight + 2;
                            menuX -= 4;
                        }
                    } else {
                        // Rows 0..4 show texts 290, 291, 292, 293 and getText(147).
                        for (int ii = 0; ii < 5; ii++) {
                            tickAnimation();
                            final String ttt;
                            if (ii <= 3) {
                                ttt = getText(ii + 290).toUpperCase();
                            } else if (ii > 4) {
                                ttt = getText(ii + 290 - 1).toUpperCase();
                            } else {
                                getGamesText = getText(147);
                                ttt = getGamesText;
                            }
                            if (mainSelection == ii) {
                                setFont(fontSprites);
                                int offsetY1 = menuY - 3;
                                int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                                cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                                final int WIDTH_CHAR = cursorSprites[0].width;
                                final int WIDTH_LINE = screenWidth;
                                g.setColor(0x0764BA);
                                g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                                g.setColor(0x044592);
                                g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                                g.setColor(0x05080B);
                                g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                            }
                            this.drawText(g, ttt, menuX + 15, menuY - 3, 24);
                            menuY += lineHeight + 2;
                            menuX -= 4;
                        }
                    }
                    // The corner image follows the window. With soundToggle 0, logoImage is drawn
                    // at (166, 181). With 1, backgroundImage3 is drawn at (166, 175). Both use
                    // anchor 0, which MIDP treats as TOP | LEFT.
                    if (soundToggle == 0) {
                        g.drawImage(logoImage, screenWidth - 10, screenHeight - 27, 0);
                    } else if (soundToggle == 1) {
                        g.drawImage(backgroundImage3, screenWidth - 10, screenHeight - 33, 0);
                    }
                } else {
                    // Five-entry form: rows 0..4 show texts 290 to 294, and the selection is
                    // clamped to 0..4. Its actions match the six-entry form, except that row 4
                    // calls showDialog(93, 7, 21) like back.
                    k = 0;

                    while (k < 5) {
                        tickAnimation();
                        String ttt = this.getText(k + 290).toUpperCase();

                        if (this.mainSelection == k) {
                            this.setFont(fontSprites);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                            cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = cursorSprites[0].width;
                            final int WIDTH_LINE = screenWidth;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, ttt, menuX + 15, menuY - 3, 24);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++k;
                    }

                    // Here the keys are read after drawing, unlike the six-entry form above.
                    if (gameOver2) {
                        --this.mainSelection;
                        if (this.mainSelection < 0) {
                            this.mainSelection = 0;
                        }
                    } else if (leftHeld) {
                        ++this.mainSelection;
                        if (this.mainSelection > 4) {
                            this.mainSelection = 4;
                        }
                    } else if (ready || charged) {
                        if (this.mainSelection == 0) {
                            stage = 22; // start game
                            commandType = 14;
                            setCursorIndex(27);
                            if (difficulty2 == 17) {
                                currentIndex = 29;
                                savedY = nextState;
                            } else if (difficulty2 == 16) {
                                currentIndex = 28;
                                savedY = nextState;
                            }
                            nextState = 105;
                            bottomHintId = 9;
                            tickAnimation();
                            this.difficultySelection = 0;
                        } else if (this.mainSelection == 1) {
                            stage = 99;
                            this.optionSelection = 0;
                            nextState = 168;
                        } else if (this.mainSelection == 2) {
                            stage = 89;
                            this.subSelection = 0;
                            subSelectionAlt = 2;
                            nextState = 100;
                        } else if (this.mainSelection == 3) {
                            commandPrimary = -1;
                            bottomHintId = 9;
                            stage = 9;
                            commandType = 5;
                            loadTextScreen(helpTextIds, helpTextData);
                            tickAnimation();
                        } else if (this.mainSelection == 4) {
                            showDialog(93, 7, 21);
                        }
                    } else if (backPressed) {
                        showDialog(93, 7, 21);
                    }
                }
                break;

            // Three-row list with texts 320 to 322, drawn 25 pixels right of menuX. It has no back
            // action.
            case 19:
                k = 0;

                while (k < 3) {
                    tickAnimation();

                    String S = this.getText(k + 320).toUpperCase();

                    if (this.confirmSelection == k) {
                        this.setFont(fontSprites);
                        int offsetY1 = menuY - 3;
                        int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                        cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                        final int WIDTH_CHAR = cursorSprites[0].width;
                        final int WIDTH_LINE = screenWidth;
                        g.setColor(0x0764BA);
                        g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                        g.setColor(0x044592);
                        g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                        g.setColor(0x05080B);
                        g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                    }

                    this.drawText(g, S, menuX + 25, menuY - 3, 24);
                    menuY += lineHeight + 2;
                    menuX -= 4;
                    ++k;
                }

                if (gameOver2) {
                    --this.confirmSelection;
                    if (this.confirmSelection < 0) {
                        this.confirmSelection = 0;
                    }
                } else if (leftHeld) {
                    ++this.confirmSelection;
                    if (this.confirmSelection > 2) {
                        this.confirmSelection = 2;
                    }
                } else if (ready || charged) {
                    // Row 0 copies currentStage into difficultyLevel before calling
                    // changeScreen(19, 17, false). Rows 1 and 2 open dialogs 94 and 93, both with
                    // 19 as the second argument.
                    if (this.confirmSelection == 0) {
                        difficultyLevel = currentStage;
                        changeScreen(19, 17, false);
                        tickAnimation();
                    } else if (this.confirmSelection == 1) {
                        showDialog(94, 19, 7);
                    } else if (this.confirmSelection == 2) {
                        showDialog(93, 19, 21);
                    }
                }
                break;
            // Difficulty list with texts 295 to 297, reached from the start-game row of stage 7,
            // which resets difficultySelection to 0.
            case 22:
                k = 0;

                while (k < 3) {
                    tickAnimation();

                    String S = this.getText(k + 295).toUpperCase();

                    if (this.difficultySelection == k) {
                        this.setFont(fontSprites);
                        int offsetY1 = menuY - 3;
                        int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                        cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                        final int WIDTH_CHAR = cursorSprites[0].width;
                        final int WIDTH_LINE = screenWidth;
                        g.setColor(0x0764BA);
                        g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                        g.setColor(0x044592);
                        g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                        g.setColor(0x05080B);
                        g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                    }

                    this.drawText(g, S, menuX, menuY - 3, 24);
                    menuY += lineHeight + 2;
                    menuX -= 4;
                    ++k;
                }

                // The move and the confirm below are separate checks, so one paint can both move
                // and confirm, and the confirm then uses the moved selection. For example, from
                // row 1 with leftHeld and ready both set, the row becomes 2 and index 29 is read.
                if (gameOver2) {
                    --this.difficultySelection;
                    if (this.difficultySelection < 0) {
                        this.difficultySelection = 0;
                    }
                } else if (leftHeld) {
                    ++this.difficultySelection;
                    if (this.difficultySelection > 2) {
                        this.difficultySelection = 2;
                    }
                }

                // Back goes through showOptionsMenu(true), sets bottomHintId to 6 and sets
                // jumpConsumed. The next paint then runs clearInput and updateFlags before any
                // menu reads keys.
                if (!ready && !charged) {
                    if (backPressed) {
                        showOptionsMenu(true);
                        bottomHintId = 6;
                        this.jumpConsumed = true;
                    }
                } else {
                    // The & 0xff keeps only the low 8 bits of the int entry, giving 0..255. Rows
                    // 0, 1 and 2 read indexes 27, 28 and 29.
                    difficulty2 = difficultyTable[this.difficultySelection + 27] & 0xff;
                    System.out.println("difficulty" + difficulty2);
                    stage = 10;
                    this.showLevelResult();
                }
                break;

            // Two forms chosen by hasFocusRegion, each with its own selection field. In both, back
            // and the last row return to stage 7 through showOptionsMenu(true).
            case 89:
                if (!this.hasFocusRegion) {
                    k = 0;

                    while (k < 2) {
                        tickAnimation();

                        String S = this.getText(k + 307).toUpperCase();

                        if (this.subSelection == k) {
                            this.setFont(fontSprites);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                            cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = cursorSprites[0].width;
                            final int WIDTH_LINE = screenWidth;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, S, menuX, menuY - 3, 24);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++k;
                    }

                    if (gameOver2) {
                        --this.subSelection;
                        if (this.subSelection < 0) {
                            this.subSelection = 0;
                        }
                    } else if (leftHeld) {
                        ++this.subSelection;
                        if (this.subSelection > 1) {
                            this.subSelection = 1;
                        }
                    } else if (ready || charged) {
                        // Row 0 here and row 2 in the other form do the same thing. Each clears
                        // continueAvailable and opens the intro text screen with stage 8 and
                        // commandType 20.
                        if (this.subSelection == 0) {
                            continueAvailable = false;
                            commandPrimary = -1;
                            bottomHintId = 9;
                            stage = 8;
                            commandType = 20;
                            loadTextScreen(introTextIds, introTextData);
                            tickAnimation();
                        } else if (this.subSelection == 1) {
                            stage = 7;
                            tickAnimation();
                            this.showOptionsMenu(true);
                        }
                    } else if (backPressed) {
                        stage = 7;
                        tickAnimation();
                        this.showOptionsMenu(true);
                    }
                } else if (this.hasFocusRegion) {
                    // Starting k at 2 lets the rows use texts 309 to 311 with the same k + 307
                    // formula. It also lets subSelectionAlt, kept in 2..4, be compared with k
                    // directly.
                    k = 2;

                    while (k < 5) {
                        tickAnimation();

                        String S = this.getText(k + 307).toUpperCase();

                        if (this.subSelectionAlt == k) {
                            this.setFont(fontSprites);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                            cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = cursorSprites[0].width;
                            final int WIDTH_LINE = screenWidth;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, S, menuX, menuY - 3, 24);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++k;
                    }

                    // The lower clamp is 2, not 0, because this form's rows are numbered from 2.
                    if (gameOver2) {
                        --this.subSelectionAlt;
                        if (this.subSelectionAlt < 2) {
                            this.subSelectionAlt = 2;
                        }
                    } else if (leftHeld) {
                        ++this.subSelectionAlt;
                        if (this.subSelectionAlt > 4) {
                            this.subSelectionAlt = 4;
                        }
                    } else if (ready || charged) {
                        if (this.subSelectionAlt == 2) {
                            continueAvailable = false;
                            commandPrimary = -1;
                            bottomHintId = 9;
                            stage = 8;
                            commandType = 20;
                            loadTextScreen(introTextIds, introTextData);
                            tickAnimation();
                        } else if (this.subSelectionAlt == 3) {
                            // Row 3 clears exitRequested3 before calling showLevelIntro(true, 0).
                            exitRequested3 = false;
                            showLevelIntro(true, 0);
                        } else if (this.subSelectionAlt == 4) {
                            stage = 7;
                            tickAnimation();
                            this.showOptionsMenu(true);
                        }
                    } else if (backPressed) {
                        stage = 7;
                        tickAnimation();
                        this.showOptionsMenu(true);
                    }
                }

                break;

            // Option list with two layouts chosen by langValue. Both black out the 20-pixel strip
            // at viewHeight and paint the hints before drawing the rows.
            case 99:
                int g7;

                // True for langValue 0 or 7 and above. The starting value -2 and the values 1 to 6
                // take the four-row layout in the else branch.
                if (this.langValue >= 0L && this.langValue != 1L && this.langValue != 2L && this.langValue != 3L && this.langValue != 4L && this.langValue != 5L && this.langValue != 6L) {
                    g.setColor(0);
                    g.fillRect(0, viewHeight, viewWidth, 20);
                    paintHints(g);

                    this.setTextFont(0);
                    g7 = 0;

                    // Row texts: row 0 is 298, or 323 while creditsShown is false. Row 1 is 300,
                    // or 325 while soundOn2 is false. Rows 2, 3 and 4 are 301, 302 and 303, from
                    // g7 + 299.
                    while (g7 < 5) {
                        tickAnimation();
                        String S = null;
                        S = this.getText(g7 + 298).toUpperCase();

                        if (g7 == 0 && !creditsShown) {
                            S = getText(g7 + 323).toUpperCase();
                        }
                        if (g7 == 1 && !soundOn2) {
                            S = getText(g7 + 323 + 1).toUpperCase();
                        } else if (g7 == 1) {
                            S = getText(g7 + 298 - 1 + 2).toUpperCase();
                        }
                        if (g7 == 2) {
                            S = getText(g7 + 298 - 1 + 2).toUpperCase();
                        }
                        if (g7 == 3) {
                            S = getText(g7 + 298 - 1 + 2).toUpperCase();
                        }
                        if (g7 == 4) {
                            S = getText(g7 + 298 - 1 + 2).toUpperCase();
                        }

                        if (this.optionSelection == g7) {
                            this.setFont(fontSprites);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                            cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = cursorSprites[0].width;
                            final int WIDTH_LINE = screenWidth;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, S, menuX + 16, menuY - 3, 24);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++g7;
                    }

                    if (gameOver2) {
                        --this.optionSelection;
                        if (this.optionSelection < 0) {
                            this.optionSelection = 0;
                        }
                    } else if (leftHeld) {
                        ++this.optionSelection;
                        if (this.optionSelection > 4) {
                            this.optionSelection = 4;
                        }

                    } else if (ready || charged) {
                        // Row 0 toggles creditsShown and row 1 toggles soundOn2, and both set
                        // rebootPending. Turning creditsShown on restarts music when stage reads 7
                        // or 99.
                        if (this.optionSelection == 0) {
                            creditsShown = !creditsShown;
                            if (!creditsShown) {
                                soundPlayer.stop(-1);
                            } else if (stage == 7 || stage == 99) {
                                restartMusic();
                            }
                            rebootPending = true;
                            System.out.println("enableSound: " + creditsShown);
                        } else if (this.optionSelection == 1) {
                            soundOn2 = !soundOn2;
                            tickAnimation();
                            rebootPending = true;
                        } else if (this.optionSelection == 2) { // change language
                            // Row 2 opens the language list of stage 555 on its first row.
                            stage = 555;
                            langSelection = 0;
                            nextState = 100;
                        } else if (this.optionSelection == 3) {
                            // Row 3 calls showDialog(95, 99, 99). Row 4 and back both return to
                            // stage 7 through showOptionsMenu(true).
                            showDialog(95, 99, 99);
                            tickAnimation();
                        } else if (this.optionSelection == 4) {
                            stage = 7;
                            tickAnimation();
                            this.showOptionsMenu(true);
                        }
                    } else if (backPressed) {
                        stage = 7;
                        tickAnimation();
                        this.showOptionsMenu(true);
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(0, viewHeight, viewWidth, 20);

                    paintHints(g);

                    this.setTextFont(0);
                    g7 = 0;

                    // Four-row layout without the language row. Texts are 298 or 323, 300 or 325,
                    // then 302 and 303. Rows 2 and 3 here therefore show what rows 3 and 4 show in
                    // the five-row layout, and their confirm actions shift the same way.
                    while (g7 < 4) {
                        tickAnimation();
                        String S = null;
                        S = this.getText(g7 + 298).toUpperCase();

                        if (g7 == 0 && !creditsShown) {
                            S = getText(323).toUpperCase();
                        }
                        if (g7 == 1 && !soundOn2) {
                            S = getText(325).toUpperCase();
                        } else if (g7 == 1) {
                            S = getText(g7 + 298 - 1 + 2).toUpperCase();
                        }
                        if (g7 == 2) {
                            S = getText(g7 + 298 + 2).toUpperCase();
                        }
                        if (g7 == 3) {
                            S = getText(g7 + 298 + 2).toUpperCase();
                        }

                        if (this.optionSelection == g7) {
                            this.setFont(fontSprites);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                            cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = cursorSprites[0].width;
                            final int WIDTH_LINE = screenWidth;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, S, menuX + 16, menuY - 3, 24);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++g7;
                    }

                    if (gameOver2) {
                        --this.optionSelection;
                        if (this.optionSelection < 0) {
                            this.optionSelection = 0;
                        }
                    } else if (leftHeld) {
                        ++this.optionSelection;
                        if (this.optionSelection > 3) {
                            this.optionSelection = 3;
                        }

                    } else if (ready || charged) {
                        if (this.optionSelection == 0) {
                            creditsShown = !creditsShown;
                            if (!creditsShown) {
                                soundPlayer.stop(-1);
                            } else if (stage == 7 || stage == 99) {
                                restartMusic();
                            }
                            rebootPending = true;
                            System.out.println("enableSound: " + creditsShown);
                        } else if (this.optionSelection == 1) {
                            soundOn2 = !soundOn2;
                            tickAnimation();
                            rebootPending = true;
                        } else if (this.optionSelection == 2) {
                            showDialog(95, 99, 99);
                            tickAnimation();
                        } else if (this.optionSelection == 3) {
                            stage = 7;
                            tickAnimation();
                            this.showOptionsMenu(true);
                        }
                    } else if (backPressed) {
                        stage = 7;
                        tickAnimation();
                        this.showOptionsMenu(true);
                    }
                }

                break;
            // Language list that shares langSelection with stage 555 and has no back action.
            case -5: { // language selection
                    g.setColor(0);
                    g.fillRect(0, viewHeight, viewWidth, 20);
                    paintHints(g);

                    this.setTextFont(0);

                    // Draws langLength labels straight from languageLabels rather than from
                    // getText.
                    for (int i = 0; i < langLength; i++) {
                        tickAnimation();
                        String label = languageLabels[i];

                        if (langSelection == i) {
                            this.setFont(fontSprites);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                            cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int xCursor = cursorSprites[0].width;
                            final int width = screenWidth;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + xCursor, offsetY1, width, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + xCursor, offsetY1 + 1, width - (offsetX1 + xCursor), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + xCursor, offsetY1 + 15 + 1, width - (offsetX1 + xCursor), 2);
                        }
                        drawText(g, label, menuX + 5, menuY - 3, 24);
                        menuY += (lineHeight + 2);
                        menuX -= 4;

                    }

                    if (gameOver2) {
                        langSelection--;
                        if (langSelection < 0) {
                            langSelection = 0;
                        }

                    } else if (leftHeld) {
                        langSelection++;
                        // Clamped to the last label index rather than wrapping, so with langLength
                        // 6 it stops at 5.
                        if (langSelection > langLength - 1) {
                            langSelection = langLength - 1;
                        }

                    } else if (ready || charged) {
                        String m;

                        // Builds a file name from the label's first character followed by its
                        // second: "ENGLISH" gives "EN.utf" and "DEUTSCH" gives "DE.utf". Here the
                        // name is only passed to logMessage.
                        m = (String.valueOf(languageLabels[langSelection].charAt(1)) + ".utf");
                        m = String.valueOf(languageLabels[langSelection].charAt(0)) + m;

                        // Every row does the same except for the value written to continues, which
                        // is the row index plus one: row 0 gives 1 and row 5 gives 6. continues,
                        // pauseTimer 2 and nextState 75 are written after showTitleMenu(true) has
                        // run.
                        if (langSelection == 0) {
                            logMessage(m);

                            showTitleMenu(true);
                            tickAnimation();

                            continues = 1;
                            pauseTimer = 2;
                            nextState = 75;

                        } else if (langSelection == 1) {
                            logMessage(m);

                            showTitleMenu(true);
                            tickAnimation();

                            continues = 2;
                            pauseTimer = 2;
                            nextState = 75;

                        } else if (langSelection == 2) {
                            logMessage(m);

                            showTitleMenu(true);
                            tickAnimation();

                            continues = 3;
                            pauseTimer = 2;
                            nextState = 75;

                        } else if (langSelection == 3) { // deutsch
                            logMessage(m);

                            showTitleMenu(true);
                            tickAnimation();

                            continues = 4;
                            pauseTimer = 2;
                            nextState = 75;

                        } else if (langSelection == 4) { // espagnol
                            logMessage(m);

                            showTitleMenu(true);
                            tickAnimation();

                            continues = 5;
                            pauseTimer = 2;
                            nextState = 75;

                        } else if (langSelection == 5) { // portoguese
                            logMessage(m);

                            showTitleMenu(true);
                            tickAnimation();

                            continues = 6;
                            pauseTimer = 2;
                            nextState = 75;
                        }
                    }
                break;
            }

            // Six-row settings list. On every paint it sets commandPrimary 120 and bottomHintId 9
            // and paints the hints before its layout is chosen.
            case 6:
                commandPrimary = 120;
                bottomHintId = 9;

                paintHints(g);

                // Taken for langValue 0 or 2 and above. This layout draws the bar 11 pixels
                // higher, and the text 25 pixels right and 11 pixels higher, than the else branch.
                // Keys and actions are the same in both.
                if (langValue >= 0L && langValue != 1L) {
                    this.paintHints(g);
                    this.setTextFont(0);

                    k = 0;

                    while (k < 6) {
                        tickAnimation();

                        // Row texts: 312, 313, then 314 or 323 while creditsShown is false, 316 or
                        // 325 while soundOn2 is false, then 318 and 319. Texts 315 and 317 are not
                        // used.
                        String S = this.getText(k + 312).toUpperCase();
                        if (k == 2 && !creditsShown) {
                            S = getText(323).toUpperCase();
                        }
                        if (k == 3 && !soundOn2) {
                            S = getText(325).toUpperCase();
                        } else if (k == 3) {
                            S = getText(k + 312 + 1).toUpperCase();
                        }
                        if (k == 4) {
                            S = getText(k + 312 + 2).toUpperCase();
                        }
                        if (k == 5) {
                            S = getText(k + 312 + 2).toUpperCase();
                        }

                        if (this.settingsSelection == k) {
                            this.setFont(fontSprites);
                            int offsetY1 = menuY - 3 - 11;
                            int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                            cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = cursorSprites[0].width;
                            final int WIDTH_LINE = screenWidth;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, S, menuX + 25, menuY - 14, 24);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++k;
                    }

                    // Clamped to 0..5 like the other lists. There is no back action on this stage.
                    if (gameOver2) {
                        --this.settingsSelection;
                        if (this.settingsSelection < 0) {
                            this.settingsSelection = 0;
                        }
                    } else if (leftHeld) {
                        ++this.settingsSelection;
                        if (this.settingsSelection > 5) {
                            this.settingsSelection = 5;
                        }
                    } else if (ready || charged) {
                        if (this.settingsSelection == 0) {
                            // Row 0 calls enterScreen(8, 1026, 0), clears startNew and sets stage
                            // 17, then calls restoreTextState.
                            this.enterScreen(8, 1026, 0);
                            startNew = false;
                            stage = 17;
                            tickAnimation();
                            this.restoreTextState();
                        } else if (this.settingsSelection == 1) {
                            showDialog(1024, 6, 512);
                        } else if (this.settingsSelection == 2) {
                            // Rows 2 and 3 are the same creditsShown and soundOn2 toggles as on
                            // stage 99. Row 5 uses dialog 93 with 6 as its second argument.
                            creditsShown = !creditsShown;
                            if (!creditsShown) {
                                soundPlayer.stop(-1);
                            } else if (stage == 7 || stage == 99) {
                                restartMusic();
                            }
                            rebootPending = true;
                        } else if (this.settingsSelection == 3) {
                            soundOn2 = !soundOn2;
                            tickAnimation();
                            rebootPending = true;
                        } else if (this.settingsSelection == 4) {
                            this.showDialog(94, 6, 7);
                        } else if (this.settingsSelection == 5) {
                            showDialog(93, 6, 21);
                        }
                    }
                } else {
                    // Same rows and actions as the branch above, drawn at menuX and menuY - 3 like
                    // the other menus.
                    this.paintHints(g);
                    this.setTextFont(0);

                    k = 0;

                    while (k < 6) {
                        tickAnimation();

                        String S = this.getText(k + 312).toUpperCase();
                        if (k == 2 && !creditsShown) {
                            S = getText(323).toUpperCase();
                        }
                        if (k == 3 && !soundOn2) {
                            S = getText(325).toUpperCase();
                        } else if (k == 3) {
                            S = getText(k + 312 + 1).toUpperCase();
                        }
                        if (k == 4) {
                            S = getText(k + 312 + 2).toUpperCase();
                        }
                        if (k == 5) {
                            S = getText(k + 312 + 2).toUpperCase();
                        }

                        if (this.settingsSelection == k) {
                            this.setFont(fontSprites);
                            int offsetY1 = menuY - 3;
                            int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                            cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                            final int WIDTH_CHAR = cursorSprites[0].width;
                            final int WIDTH_LINE = screenWidth;
                            g.setColor(0x0764BA);
                            g.drawLine(offsetX1 + WIDTH_CHAR, offsetY1, WIDTH_LINE, offsetY1);
                            g.setColor(0x044592);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 15);
                            g.setColor(0x05080B);
                            g.fillRect(offsetX1 + WIDTH_CHAR, offsetY1 + 15 + 1, WIDTH_LINE - (offsetX1 + WIDTH_CHAR), 2);
                        }

                        this.drawText(g, S, menuX, menuY - 3, 24);
                        menuY += lineHeight + 2;
                        menuX -= 4;
                        ++k;
                    }

                    if (gameOver2) {
                        --this.settingsSelection;
                        if (this.settingsSelection < 0) {
                            this.settingsSelection = 0;
                        }
                    } else if (leftHeld) {
                        ++this.settingsSelection;
                        if (this.settingsSelection > 5) {
                            this.settingsSelection = 5;
                        }
                    } else if (ready || charged) {
                        if (this.settingsSelection == 0) {
                            this.enterScreen(8, 1026, 0);
                            startNew = false;
                            stage = 17;
                            tickAnimation();
                            this.restoreTextState();
                        } else if (this.settingsSelection == 1) {
                            showDialog(1024, 6, 512);
                        } else if (this.settingsSelection == 2) {
                            creditsShown = !creditsShown;
                            if (!creditsShown) {
                                soundPlayer.stop(-1);
                            } else if (stage == 7 || stage == 99) {
                                restartMusic();
                            }
                            rebootPending = true;
                        } else if (this.settingsSelection == 3) {
                            soundOn2 = !soundOn2;
                            tickAnimation();
                            rebootPending = true;
                        } else if (this.settingsSelection == 4) {
                            this.showDialog(94, 6, 7);
                        } else if (this.settingsSelection == 5) {
                            showDialog(93, 6, 21);
                        }
                    }
                }

                break;

            // Language list that returns to stage 6. Its selection, gameSelection, is never reset
            // in this method, so it reopens on the last row chosen.
            case 444: {
                g.setColor(0);
                g.fillRect(0, viewHeight, viewWidth, 20);

                paintHints(g);

                this.setTextFont(0);

                for (int i = 0; i < langLength; i++) {
                    tickAnimation();
                    String label = languageLabels[i];

                    if (gameSelection == i) {
                        this.setFont(fontSprites);
                        int offsetY1 = menuY - 3;
                        int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                        cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                        final int xCursor = cursorSprites[0].width;
                        final int width = screenWidth;
                        g.setColor(0x0764BA);
                        g.drawLine(offsetX1 + xCursor, offsetY1, width, offsetY1);
                        g.setColor(0x044592);
                        g.fillRect(offsetX1 + xCursor, offsetY1 + 1, width - (offsetX1 + xCursor), 15);
                        g.setColor(0x05080B);
                        g.fillRect(offsetX1 + xCursor, offsetY1 + 15 + 1, width - (offsetX1 + xCursor), 2);
                    }
                    drawText(g, label, menuX + 5, menuY - 3, 24);
                    menuY += (lineHeight + 2);
                    menuX -= 4;

                }

                if (gameOver2) {
                    gameSelection--;
                    if (gameSelection < 0) {
                        gameSelection = 0;
                    }

                } else if (leftHeld) {
                    gameSelection++;
                    if (gameSelection > langLength - 1) {
                        gameSelection = langLength - 1;
                    }

                } else if (ready || charged) {
                    String m;

                    m = (String.valueOf(languageLabels[gameSelection].charAt(1)) + ".utf");
                    m = String.valueOf(languageLabels[gameSelection].charAt(0)) + m;

                    // As on stage 555, each row writes its index plus one to continues and sets
                    // pauseTimer 2 and nextState 168, but returns to stage 6 instead of 99.
                    if (gameSelection == 0) {
                        logMessage(m);
                        stage = 6;
                        continues = 1;
                        pauseTimer = 2;
                        tickAnimation();
                        nextState = 168;
                    } else if (gameSelection == 1) {
                        logMessage(m);
                        stage = 6;
                        continues = 2;
                        pauseTimer = 2;
                        tickAnimation();
                        nextState = 168;
                    } else if (gameSelection == 2) {
                        logMessage(m);
                        stage = 6;
                        continues = 3;
                        pauseTimer = 2;
                        tickAnimation();
                        nextState = 168;

                    } else if (gameSelection == 3) { // deutsch
                        logMessage(m);
                        stage = 6;
                        continues = 4;
                        pauseTimer = 2;
                        tickAnimation();
                        nextState = 168;

                    } else if (gameSelection == 4) { // espagnol
                        logMessage(m);
                        stage = 6;
                        continues = 5;
                        pauseTimer = 2;
                        tickAnimation();
                        nextState = 168;

                    } else if (gameSelection == 5) { // portoguese
                        logMessage(m);
                        stage = 6;
                        continues = 6;
                        pauseTimer = 2;
                        tickAnimation();
                        nextState = 168;
                    }
                } else if (backPressed) {
                    // Back returns to stage 6 without writing continues, pauseTimer or nextState.
                    stage = 6;
                    tickAnimation();
                }

                break;
            }

            // Language list opened from stage 99's language row. Confirm and back both return to
            // stage 99.
            case 555:
                g.setColor(0);
                g.fillRect(0, viewHeight, viewWidth, 20);

                paintHints(g);

                this.setTextFont(0);

                for (int i = 0; i < langLength; i++) {
                    tickAnimation();
                    String label = languageLabels[i];

                    if (langSelection == i) {
                        this.setFont(fontSprites);
                        int offsetY1 = menuY - 3;
                        int offsetX1 = screenWidth - savedY - cursorSprites[0].width;
                        cursorSprites[0].draw(g, offsetX1, offsetY1, 0);
                        final int xCursor = cursorSprites[0].width;
                        final int width = screenWidth;
                        g.setColor(0x0764BA);
                        g.drawLine(offsetX1 + xCursor, offsetY1, width, offsetY1);
                        g.setColor(0x044592);
                        g.fillRect(offsetX1 + xCursor, offsetY1 + 1, width - (offsetX1 + xCursor), 15);
                        g.setColor(0x05080B);
                        g.fillRect(offsetX1 + xCursor, offsetY1 + 15 + 1, width - (offsetX1 + xCursor), 2);
                    }
                    drawText(g, label, menuX + 5, menuY - 3, 24);
                    menuY += (lineHeight + 2);
                    menuX -= 4;

                }

                if (gameOver2) {
                    langSelection--;
                    if (langSelection < 0) {
                        langSelection = 0;
                    }

                } else if (leftHeld) {
                    langSelection++;
                    if (langSelection > langLength - 1) {
                        langSelection = langLength - 1;
                    }

                } else if (ready || charged) {
                    String m;

                    m = (String.valueOf(languageLabels[langSelection].charAt(1)) + ".utf");
                    m = String.valueOf(languageLabels[langSelection].charAt(0)) + m;

                    // Each row logs its file name, returns to stage 99, and writes continues = row
                    // + 1, pauseTimer 2 and nextState 168. For example, row 3 ("DEUTSCH") logs
                    // "DE.utf" and sets continues to 4.
                    if (langSelection == 0) {
                        logMessage(m);
                        stage = 99;
                        continues = 1;
                        pauseTimer = 2;
                        tickAnimation();
                        nextState = 168;
                    } else if (langSelection == 1) {
                        logMessage(m);
                        stage = 99;
                        continues = 2;
                        pauseTimer = 2;
                        tickAnimation();
                        nextState = 168;
                    } else if (langSelection == 2) {
                        logMessage(m);
                        stage = 99;
                        continues = 3;
                        pauseTimer = 2;
                        tickAnimation();
                        nextState = 168;

                    } else if (langSelection == 3) { // deutsch
                        logMessage(m);
                        stage = 99;
                        continues = 4;
                        pauseTimer = 2;
                        tickAnimation();
                        nextState = 168;

                    } else if (langSelection == 4) { // espagnol
                        logMessage(m);
                        stage = 99;
                        continues = 5;
                        pauseTimer = 2;
                        tickAnimation();
                        nextState = 168;

                    } else if (langSelection == 5) { // portoguese
                        logMessage(m);
                        stage = 99;
                        continues = 6;
                        pauseTimer = 2;
                        tickAnimation();
                        nextState = 168;
                    }
                } else if (backPressed) {
                    // Back returns to stage 99 and leaves continues, pauseTimer and nextState as
                    // they were.
                    stage = 99;
                    tickAnimation();
                }

                break;
        }

        // Undoes the translate(0, -6) made on entry.
        g.translate(0, 6);
    }

}
