/*
 * Holds the game's shared state as static fields and fills it in two ways: a staged loader that
 * builds menus, levels and sprite sets, and per-frame helpers that turn input and entity changes
 * into flags and slot animations. runLoadStage does the work of the stage in loadStage and then
 * always advances loadStage by one, so a caller walks through the stages with repeated calls, and
 * the pass value picks which part of each stage runs. updateKeys reads the canvas key bit sets
 * once per frame into the static key flags that the rest of the game polls. The state setters
 * store a numeric state in an array and start the matching animation on that entity's sprite slot
 * through setSlotAnimation, with extra bookkeeping for enemies, bosses, collectibles and damage.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    /**
     * Frame and clock counters shared through static access like the rest of the game state.
     */
    public static int gameFrame;
    public static int gameClock;
    // key states, filled by updateKeys()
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
    public static boolean keySelectPressed;
    /**
     * Screen size in pixels; the view fields below derive from these in static initialisation
     * order, so they must stay declared after them.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public String[] languageNames = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};
    public String[] languageMenu = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};
    public String[] languageFiles = {"EN.utf", "FR.utf", "IT.utf", "DE.utf", "ES.utf", "PO.utf"};
    public Image arrowUpImage = null;
    public Image arrowDownImage = null;
    /**
     * viewCenterX and viewQuarterHeight are computed once at class load (88 and 47 with the
     * defaults), so later changes to viewWidth or viewHeight do not move them.
     */
    public static int viewWidth = screenWidth;
    public static final int viewCenterX = viewWidth >> 1;
    /**
     * The view is the screen minus 20 rows: 208 - 20 gives 188.
     */
    public static int viewHeight = screenHeight - 20;
    public static final int viewQuarterHeight = viewHeight >> 2;
    /**
     * Next free sprite slot index; loaders hand out slots from here by post-increment, so slots
     * given to collectibles and NPCs follow one another within a load.
     */
    public int nextSpriteSlot = 10;
    public static boolean cameraFrozen;
    public static boolean gamePaused;
    public static int cursorX;
    public static int cursorY;
    public static int currentScore;
    public static int displayedScore;
    public static int bonusScore;
    public static int hitCount;
    public static int flashTimer;
    public static int shakeTimer;
    public static int blinkTimer;
    public static Random random = new Random();
    public static int gameState;
    public static int gameSubState;
    public static int loadStage;
    public static int menuArrowRightX;
    public static int menuArrowLeftX;
    public static Image tileImage = null;
    public static int currentLevel = 1;
    public static int mapTheme;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * One byte per map cell in row-major order, so cell (col, row) sits at row * mapWidth + col;
     * bytes index tileTypes and tileRemap during map building.
     */
    public static byte[] mapTiles;
    public static Image hudImage;
    public static Sprite[] finaleSprites;
    public static Sprite[] hudSprites;
    public static Sprite[] extraSprites;
    public static Sprite[] menuSprites;
    public static Sprite[] titleSprites;
    public static Sprite[] playerEffectSprites;
    public static boolean altCostumeLoaded = false;
    public static Sprite[] playerSprites;
    public static Sprite[] playerAltSprites;
    public static Sprite[] playerExtraSprites;
    public static Sprite[] tileObjectSprites;
    public static Sprite[] bossSprites;
    public static Sprite[] ambientSprites;
    public static Sprite[] collectibleSprites;
    public static Sprite[] bossExtraSprites;
    public static Sprite[] bossEffectSprites;
    public static Sprite[] commonEnemySprites;
    public static Sprite[] enemySprites;
    public static Sprite[] enemyPatchSprites;
    public static Sprite[] enemyAltSprites;
    public static Sprite[] npcSprites;
    public static Sprite[] npcExtraSprites;
    public static Sprite[] propSprites;
    public static boolean enemySpritesNeeded;
    public static boolean altEnemySpritesNeeded;
    public static boolean npcSpritesNeeded;
    public static boolean npcExtrasNeeded;
    public static boolean propsNeeded;
    public static boolean bossLevel;
    public static int bossInitialCounter;
    public static int bossType;
    public static int bossTargetIndex;
    public static int bossTargetX;
    public static int bossTargetY;
    public static int bossAttackIndex;
    public static boolean bossAttacking;
    public static int bossSlot;
    public static int bossEffectSlot;
    public static int bossTimer;
    public static int bossPhase;
    public static short[] bossTargetXs;
    public static short[] bossTargetYs;
    public static int playerBaseAnim;
    public static int playerAnim;
    public static int playerX;
    public static int playerY;
    public static boolean playerUsingAltSprites;
    public static boolean playerFacingRight;
    public static int playerFlags;
    public static Sprite[] playerCurrentSprites;
    public static int enemyCount;
    public static short[] enemyCounters;
    public static short[] enemySlots;
    public static byte[] enemyKinds;
    public static byte[] enemyStates;
    public static int npcCount;
    public static int npcSeed;
    public static short[] npcSlots;
    public static short[] npcTargets;
    public static int propCount;
    public static short[] propSlots;
    public static int objectCount;
    public static short[] objectTypes;
    public static short[] objectXs;
    public static short[] objectYs;
    public static boolean ambientEnabled;
    public static Sprite[] hazardSprites;
    public static Sprite[] trapSprites;
    public static Sprite[] bombSprites;
    public static Sprite[] debrisSprites;
    /**
     * Per-level feature switches, cleared at the start of each level load; entries 4, 7, 8 and 9
     * decide which optional sprite sets stage 4 loads.
     */
    public static boolean[] levelFeatures = new boolean[10];
    public static int itemCount;
    public static byte[] itemStates;
    public static boolean collectMode;
    public static int collectRemaining;
    /**
     * Sprite slots for the six collectibles, assigned in stage 6 only on level 6.
     */
    public static int[] collectibleSlots = new int[6];
    public static int rescueRemaining;
    public static boolean rescueMode;
    public static boolean costumeForced;
    public static boolean altCostume;
    public static boolean altCostumeSaved;
    public static boolean tutorialEnabled = true;
    public static SoundPlayer soundPlayer;
    public static boolean firstRunDone = false;
    public static boolean[] tutorialKeysAllowed = new boolean[6];
    public static boolean levelComplete;
    public static boolean extraSpritesNeeded;
    public static spiderman3MIDlet midlet;
    public static int levelTime;
    public static boolean tutorialHintPending;
    /**
     * Zero means English by default; values above zero select languageFiles[languageIndex - 1].
     */
    public static int languageIndex = 0;
    public String getGamesProperty = null;
    public String getGamesText = null;
    public Image moreGamesSplash = null;
    public String langProperty = null;
    /**
     * Starts at -2 so that, without a "lang" application property, the negative value makes the
     * loader fall through to English.
     */
    public long langCode = -2L;
    public static int languageCount;
    public static boolean cameraEnabled = false;
    public static boolean dialogActive;
    public static int dialogOffset;
    public static int dialogTarget;
    public static boolean inputEnabled;
    public static int[] menuEntries;
    public static int menuSelection;
    public static boolean progressSaved;
    public static boolean levelFailed;
    public int firstRunPrompt = 0;
    public static int[] dialogParams;
    public static int[] dialogTexts;
    public static boolean dialogPausesGame;
    public static int levelTimeLimit;
    public static int levelTarget;
    public static int collectTimeLimit;
    public static int bonusTimer;
    public static boolean bonusStarted;
    public static boolean bonusFinished;
    public static int bonusStep;
    public static String objectiveText;
    public static boolean saveNoticePending;
    public static Sprite[] menuIconSprites;
    public static StringBuffer textBuffer;
    public int mapVariant;
    public static int[] tileTypes;
    /**
     * Object records read before the final object arrays are built; stage 2 copies a middle run
     * and a tail run of them into objectTypes/Xs/Ys and then drops these arrays.
     */
    public static short[] pendingObjectTypes;
    public static short[] pendingObjectXs;
    public static short[] pendingObjectYs;
    public static int pendingObjectCount;
    public static int pendingObjectStart;
    public static int leadingStaticCount;
    public static int trailingStaticCount;
    public static int pendingObjectTail;
    /**
     * Tile overrides applied to mapTiles in stage 2 after the objects are placed; these arrays are
     * released afterwards.
     */
    public static short[] tilePatchXs;
    public static short[] tilePatchYs;
    public static byte[] tilePatchValues;
    public static byte[] tileRemap;
    public static boolean demoRecording;
    public static boolean tutorialSkipped;

    // Runs one loading stage; the pass number selects what part of the stage is done.
    public final void runLoadStage(int pass) {
        boolean initPass = pass == 2;
        boolean idlePass = pass == 7 || pass == 10;
        boolean finalPass = pass == 17;
        Heap.collect();
        switch (loadStage) {
            case 0:
                if (initPass) {
                    // Each menu entry is a 4-byte big-endian int, so the resource length divided
                    // by 4 gives the entry count; bytes 00 01 02 03 decode to 0x00010203.
                    byte[] data = loadBytes(1028);
                    int count = data.length >> 2;
                    menuEntries = new int[count];
                    for (int idx = count - 1; idx >= 0; idx--) {
                        int offset = idx << 2;
                        // Masking each byte with 0xff keeps signed bytes such as -1 from spreading
                        // ones into the higher bits of the sum.
                        menuEntries[idx] = ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16)
                                + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
                    }
                    setMenuPage(0);
                    titleSprites = loadSprites(1032);
                    break;
                }
                // Level start: clears items, features, enemies, player and objects before the
                // level data is read, so nothing from the previous level survives into the new
                // one.
                if (finalPass) {
                    soundPlayer.reset(0);
                    itemCount = 0;
                    for (int idx = 0; idx < levelFeatures.length; idx++) {
                        levelFeatures[idx] = false;
                    }
                    enemyCount = 0;
                    resetPlayer();
                    resetEnemies();
                    resetObjects();
                    levelTime = 0;
                    gameSubState = 0;
                    levelComplete = false;
                    // Level resources are numbered from 5120, so level 1 reads resource 5120 and
                    // level 5 reads 5124.
                    loadLevelData(loadBytes(currentLevel + 5120 - 1));
                    // Unless a costume is forced, the player returns to the saved costume choice
                    // at each level start.
                    if (!costumeForced) {
                        altCostume = altCostumeSaved;
                    }
                    // Level 5 is a rescue level with six to rescue; since rescueRemaining was just
                    // set to 6, the objective reads the text for id 160 followed by "0 / 6".
                    if (currentLevel == 5) {
                        rescueRemaining = 6;
                        rescueMode = true;
                        clearTextBuffer();
                        textBuffer.append(getText(160)).append(6 - rescueRemaining).append(" / ").append(6);
                        objectiveText = textBuffer.toString();
                    }
                }
                break;
            case 1:
                {
                    // The final pass builds the tile map; the init and idle passes fall through to
                    // the menu setup below, and other passes do nothing.
                    if (!initPass && !idlePass) {
                        if (finalPass) {
                            loadMap(mapTheme, mapVariant);
                            createTileMap(mapWidth, mapHeight, tileImage, 16, 16);
                            int tile = 0;
                            for (int row = 0; row < mapHeight; row++) {
                                for (int col = 0; col < mapWidth; col++) {
                                    // Walks the cells in row-major order with a running index, so
                                    // tile equals row * mapWidth + col; tile values are the cell's
                                    // type plus one.
                                    setTile(col, row, 1 + tileTypes[mapTiles[tile]]);
                                    tile++;
                                }
                            }
                            byte firstTile = mapTiles[0];
                            if (mapTheme == 2) {
                                // tiles of type 5 stacked on each other: the lower one becomes the first tile
                                for (int idx = 0; idx < mapTiles.length - mapWidth; idx++) {
                                    int type = tileTypes[mapTiles[idx]];
                                    int below = tileTypes[mapTiles[idx + mapWidth]];
                                    if (type == 5 && type == below) {
                                        mapTiles[idx + mapWidth] = firstTile;
                                    }
                                }
                            }
                            // Remapping happens after setTile, so the tile layer shows the
                            // type-based values while mapTiles keeps the remapped ones; tileTypes
                            // is released afterwards and cannot be used by later stages.
                            for (int idx = 0; idx < mapTiles.length; idx++) {
                                mapTiles[idx] = tileRemap[mapTiles[idx]];
                            }
                            tileTypes = null;
                        }
                        break;
                    }
                    // Language selection runs on the init pass only; idle passes skip straight to
                    // rebuilding the menu.
                    if (initPass) {
                        if (midlet.getAppProperty("lang") != null) {
                            langProperty = midlet.getAppProperty("lang");
                            // Integer.parseInt throws NumberFormatException on a non-numeric
                            // property, and nothing here catches it.
                            langCode = Integer.parseInt(langProperty);
                        }
                        // Codes 2 to 6 pick one fixed language, 0 keeps the full six-language
                        // menu, other positive values list menu languages digit by digit, and 1 or
                        // a missing property gives English.
                        if (langCode >= 0L && langCode != 1L) {
                            if (langCode == 2L) {
                                loadLanguage("FR.utf");
                            } else if (langCode == 3L) {
                                loadLanguage("IT.utf");
                            } else if (langCode == 4L) {
                                loadLanguage("DE.utf");
                            } else if (langCode == 5L) {
                                loadLanguage("ES.utf");
                            } else if (langCode == 6L) {
                                loadLanguage("PO.utf");
                            } else if (langCode == 0L) {
                                if (languageIndex > 0) {
                                    loadLanguage(languageFiles[languageIndex - 1]);
                                } else {
                                    loadLanguage("EN.utf");
                                }
                                languageCount = 6;
                            } else if (langCode != 0L) {
                                // each digit of the property picks one language for the menu
                                languageCount = langProperty.length();
                                for (int idx = 0; idx < languageCount; idx++) {
                                    char digit = langProperty.charAt(idx);
                                    int code = Integer.parseInt(new StringBuffer().append(digit).append("")
                                            .toString());
                                    for (int lang = 1; lang <= languageNames.length; lang++) {
                                        if (lang == code) {
                                            languageMenu[idx] = languageNames[lang - 1];
                                        }
                                    }
                                }
                                if (languageIndex > 0) {
                                    loadLanguage(languageFiles[languageIndex - 1]);
                                } else {
                                    loadLanguage("EN.utf");
                                }
                            }
                        } else {
                            loadLanguage("EN.utf");
                        }
                    }
                    menuSprites = loadSprites(1030);
                    menuIconSprites = loadSprites(1034);
                    initMenu(16);
                    // The arrows sit 20 pixels beyond each side of the centred label of the
                    // current entry: a label 60 wide gives halfWidth 30, so the right arrow is at
                    // 88 + 30 + 20 = 138 and the left one at 88 - 30 - 20 = 38.
                    int halfWidth = textWidth(getText(menuEntries[menuSelection] & 0xff)) >> 1;
                    menuArrowRightX = viewCenterX + halfWidth + 20;
                    menuArrowLeftX = viewCenterX - halfWidth - 20;
                    // Missing arrow images are ignored and the fields stay as they were, so
                    // drawing code has to allow for null images.
                    try {
                        arrowUpImage = Image.createImage("/up.png");
                        arrowDownImage = Image.createImage("/down.png");
                    } catch (Exception e1) {}
                    // The first-run prompt is requested only until firstRunDone becomes true.
                    if (!firstRunDone) {
                        firstRunPrompt = 1;
                    } else {
                        firstRunPrompt = 0;
                    }
                    if (midlet.getAppProperty("GetGames") != null) {
                        getGamesProperty = midlet.getAppProperty("GetGames");
                        // With GetGames set to "ON" a text link is used and the break leaves the
                        // switch before the splash image is loaded; any other value loads the
                        // splash image instead. loadStage still advances after the break.
                        if (getGamesProperty != null && getGamesProperty.equals("ON")) {
                            getGamesText = getText(294);
                            break;
                        }
                        try {
                            moreGamesSplash = Image.createImage("/MoreGamesSplash.png");
                        } catch (Exception e1) {}
                    }
                    break;
                }
            case 2:
                {
                    if (initPass || !finalPass) {
                        break;
                    }
                    // The final object list puts the last pendingObjectTail pending records first
                    // and then objectCount records taken from pendingObjectStart. With 10 pending
                    // records, start 3, objectCount 4 and tail 2, the total is 6: slots 2 to 5 get
                    // pending 3 to 6 and slots 0 to 1 get pending 8 to 9.
                    int total = objectCount + pendingObjectTail;
                    objectTypes = new short[total];
                    objectXs = new short[total];
                    objectYs = new short[total];
                    System.arraycopy(pendingObjectTypes, pendingObjectStart, objectTypes, total - objectCount, objectCount);
                    System.arraycopy(pendingObjectXs, pendingObjectStart, objectXs, total - objectCount, objectCount);
                    System.arraycopy(pendingObjectYs, pendingObjectStart, objectYs, total - objectCount, objectCount);
                    System.arraycopy(pendingObjectTypes, pendingObjectCount - pendingObjectTail, objectTypes, 0, pendingObjectTail);
                    System.arraycopy(pendingObjectXs, pendingObjectCount - pendingObjectTail, objectXs, 0, pendingObjectTail);
                    System.arraycopy(pendingObjectYs, pendingObjectCount - pendingObjectTail, objectYs, 0, pendingObjectTail);
                    objectCount = total;
                    // Static sprites come from the first leadingStaticCount pending records and
                    // from the trailingStaticCount records just before pendingObjectStart, walking
                    // backwards from pendingObjectStart - 1; they are placed here because the
                    // pending arrays are dropped right after.
                    reserveStaticSprites(leadingStaticCount + trailingStaticCount);
                    for (int idx = 0; idx < leadingStaticCount; idx++) {
                        addStaticSprite(tileObjectSprites[pendingObjectTypes[idx]], pendingObjectXs[idx], pendingObjectYs[idx], 0);
                    }
                    for (int idx = 0; idx < trailingStaticCount; idx++) {
                        int source = pendingObjectStart - 1 - idx;
                        addStaticSprite(tileObjectSprites[pendingObjectTypes[source]], pendingObjectXs[source], pendingObjectYs[source], 0);
                    }
                    if (tilePatchXs != null) {
                        // Patches are applied from last to first, so when two patches hit the same
                        // cell the one with the lower index is written last and wins.
                        for (int idx = tilePatchXs.length - 1; idx >= 0; idx--) {
                            int tile = tileIndex(tilePatchXs[idx], tilePatchYs[idx]);
                            mapTiles[tile] = tilePatchValues[idx];
                        }
                    }
                    pendingObjectTypes = null;
                    pendingObjectXs = null;
                    pendingObjectYs = null;
                    tilePatchXs = null;
                    tilePatchYs = null;
                    tilePatchValues = null;
                    Heap.collect();
                    break;
                }
            case 3:
                if (!initPass && !idlePass && finalPass) {
                    // Player sprite sets are reloaded only when the wanted costume differs from
                    // the one already loaded; if they match, only the animations are reset.
                    boolean loadAlt = altCostume && !altCostumeLoaded;
                    boolean restoreNormal = !altCostume && altCostumeLoaded;
                    if (loadAlt || restoreNormal) {
                        playerSprites = loadPatchedSprites(13316, loadBytes(loadAlt ? 13324 : 13329));
                        playerAltSprites = loadPatchedSprites(13317, loadBytes(loadAlt ? 13325 : 13326));
                        playerExtraSprites = loadPatchedSprites(13318, loadBytes(loadAlt ? 13327 : 13328));
                        if (restoreNormal) {
                            // Going back to the normal costume fills entries 247 to 256 with entry
                            // 268, the same step stage 12 takes after its first load.
                            for (int idx = 247; idx <= 256; idx++) {
                                playerSprites[idx] = playerSprites[268];
                            }
                        }
                        altCostumeLoaded = loadAlt;
                        playerEffectSprites = loadPatchedSprites(13315, loadAlt ? loadBytes(13323) : null);
                        prepareSpriteSet(13312);
                        prepareSpriteSet(13313);
                    }
                    playerBaseAnim = altCostume ? 1 : 0;
                    setSlotAnimation(7, 13312, 25);
                    // Level 14 always uses base animation 1, whatever the costume.
                    playerBaseAnim = currentLevel == 14 ? 1 : playerBaseAnim;
                    playerAnim = playerBaseAnim;
                    setSlotAnimation(7, 13312, 25);
                    setPlayerAnimation(playerAnim);
                }
                break;
            case 4:
                if (initPass) {
                    // The sound player is created on the init pass; level loads call reset on it
                    // in stage 0, so this stage must have run on the init pass before any level
                    // load.
                    soundPlayer = new SoundPlayer(this, 15);
                    break;
                }
                if (finalPass) {
                    // Each optional hazard set loads only if the level data turned on its feature
                    // flag.
                    if (levelFeatures[4]) {
                        hazardSprites = loadSprites(6148);
                        prepareSpriteSet(6144);
                    }
                    if (levelFeatures[7]) {
                        trapSprites = loadSprites(6149);
                        prepareSpriteSet(6145);
                    }
                    if (levelFeatures[8]) {
                        bombSprites = loadSprites(6150);
                        prepareSpriteSet(6146);
                    }
                    if (levelFeatures[9]) {
                        debrisSprites = loadSprites(6151);
                        prepareSpriteSet(6147);
                    }
                }
                break;
            case 5:
                if (initPass) {
                    hudSprites = loadSprites(1031);
                    nextSpriteSlot = 10;
                    resetEffects();
                    resetObjects();
                    resetHud();
                    break;
                }
                if (finalPass) {
                    if (enemySpritesNeeded) {
                        enemySprites = loadPatchedSprites(15363, loadBytes(15369));
                        enemyPatchSprites = loadSprites(15364);
                        // Entries 135 to 148 of the enemy set (14 sprites) are replaced by patch
                        // sprites 0 to 13.
                        int target = 135;
                        int source = 0;
                        while (target <= 148) {
                            enemySprites[target] = enemyPatchSprites[source];
                            target++;
                            source++;
                        }
                    }
                    if (altEnemySpritesNeeded) {
                        enemyAltSprites = loadSprites(15365);
                        prepareSpriteSet(15362);
                    }
                    if (extraSpritesNeeded) {
                        extraSprites = loadSprites(22528);
                    }
                }
                break;
            case 6:
                // As in stage 1, the final pass does the level work, the init pass loads the
                // common enemy sprites, and idle or other passes do nothing.
                if (!initPass && !idlePass) {
                    if (finalPass) {
                        // Level 6 is the collecting level: it takes six sprite slots for
                        // collectibles, aims for 10 items (objective text for id 162 followed by
                        // "0 / 10") and makes sure six NPCs exist.
                        if (currentLevel == 6) {
                            collectibleSprites = loadSprites(17409);
                            prepareSpriteSet(17408);
                            for (int idx = 0; idx < 6; idx++) {
                                collectibleSlots[idx] = nextSpriteSlot++;
                            }
                            collectTimeLimit = 10000;
                            collectMode = true;
                            collectRemaining = 10;
                            clearTextBuffer();
                            textBuffer.append(getText(162)).append(10 - collectRemaining).append(" / ").append(10);
                            objectiveText = textBuffer.toString();
                            if (npcCount == 0) {
                                createNpcs(6);
                            }
                            npcExtrasNeeded = true;
                            npcSpritesNeeded = true;
                            // The mask keeps the low 12 bits, so the seed is in 0 to 4095.
                            npcSeed = random.nextInt() & 0xfff;
                            if (altCostume != altCostumeSaved) {
                                changeCostume(0);
                            }
                            bonusStarted = false;
                            bonusFinished = false;
                            bonusTimer = 30000;
                            bonusStep = 1000;
                        }
                        if (currentLevel == 9) {
                            levelTimeLimit = 6000;
                            levelTarget = 15;
                        }
                        if (npcCount > 0) {
                            if (npcSpritesNeeded) {
                                byte[] patch = null;
                                if (currentLevel == 14) {
                                    patch = loadBytes(18438);
                                }
                                npcSprites = loadPatchedSprites(18434, patch);
                                prepareSpriteSet(18432);
                            }
                            if (npcExtrasNeeded) {
                                npcExtraSprites = loadSprites(18435);
                                prepareSpriteSet(18433);
                            }
                            // NPC slots are handed out after any collectible slots; each NPC
                            // starts with no target (-1) and in state 0.
                            for (int idx = 0; idx < npcCount; idx++) {
                                npcSlots[idx] = (short) nextSpriteSlot++;
                                npcTargets[idx] = -1;
                                setNpcState(idx, 0);
                            }
                            // On level 14 the first NPC starts in state 6 instead of 0.
                            if (currentLevel == 14) {
                                setNpcState(0, 6);
                            }
                        }
                    }
                    break;
                }
                if (initPass) {
                    commonEnemySprites = loadSprites(15363);
                    prepareSpriteSet(15360);
                }
                break;
            case 7:
                if (finalPass) {
                    for (int idx = 0; idx < enemyCount; idx++) {
                        // Enemies of kind 0 start in state 0 and every other kind in state 1.
                        setEnemyState(idx, enemyKinds[idx] == 0 ? 0 : 1);
                    }
                    for (int idx = 0; idx < itemCount; idx++) {
                        setItemState(idx, itemStates[idx]);
                    }
                    // On level 4, enemy 3 starts in state 18, which setEnemyState marks as down.
                    if (currentLevel == 4) {
                        setEnemyState(3, 18);
                    }
                }
                break;
            case 8:
                if (finalPass) {
                    setSlotAnimation(8, 1026, 0);
                    cameraFrozen = false;
                    cameraEnabled = false;
                    // The camera is centred 32 pixels ahead of the player in the facing direction
                    // while camera updates are off, then updated once, so the first frame starts
                    // already in place.
                    centerCamera(playerX + (playerFacingRight ? 32 : -32), playerY);
                    updateCamera();
                    cameraEnabled = true;
                }
                break;
            case 9:
                if (finalPass) {
                    if (propsNeeded) {
                        propSprites = loadSprites(16385);
                        prepareSpriteSet(16384);
                    }
                    for (int idx = 0; idx < propCount; idx++) {
                        setSlotAnimation(propSlots[idx], 16384, 0);
                    }
                }
                break;
            case 10:
                if (initPass || !finalPass || !ambientEnabled) {
                    break;
                }
                ambientSprites = loadSprites(21504);
                break;
            case 11:
                // Only boss levels use this stage; bossType picks one of three loaders, and any
                // other value loads nothing.
                if (finalPass && bossLevel) {
                    if (bossType == 0) {
                        bossSprites = loadSprites(12289);
                        prepareSpriteSet(12288);
                        setFirstBossAnimation(9);
                        setSlotAnimation(bossSlot, 12288, 14);
                        enemyKinds[0] = 2;
                        enemyCounters[0] = 0;
                        if (currentLevel == 3) {
                            // Level 3 picks target 0 or 1 at random from the lowest bit of the
                            // next random int.
                            bossTargetIndex = random.nextInt() & 1;
                            bossTargetX = bossTargetXs[bossTargetIndex];
                            bossTargetY = bossTargetYs[bossTargetIndex];
                        }
                        break;
                    }
                    if (bossType == 1) {
                        bossSprites = loadSprites(10241);
                        prepareSpriteSet(10240);
                        setSecondBossAnimation(2);
                        enemyKinds[0] = 0;
                        enemyCounters[0] = (short) bossInitialCounter;
                        bossTargetIndex = 1;
                        bossTargetX = bossTargetXs[bossTargetIndex];
                        bossTargetY = bossTargetYs[bossTargetIndex];
                        bossAttacking = false;
                        bossAttackIndex = -1;
                        break;
                    }
                    if (bossType == 2) {
                        bossSprites = loadPatchedSprites(13316, loadBytes(11269));
                        bossExtraSprites = loadSprites(11266);
                        // Entries 222 to 242 of the boss set (21 sprites) are replaced by extra
                        // sprites 0 to 20.
                        int target = 222;
                        int source = 0;
                        while (target <= 242) {
                            bossSprites[target] = bossExtraSprites[source];
                            target++;
                            source++;
                        }
                        bossEffectSprites = loadSprites(11265);
                        prepareSpriteSet(11264);
                        setThirdBossAnimation(59);
                        bossAttacking = false;
                        enemyKinds[0] = 2;
                        bossTimer = 8000;
                        bossPhase = -1;
                    }
                }
                break;
            case 12:
                if (initPass) {
                    // On the init pass the player sets are loaded for whichever costume is
                    // current, and altCostumeLoaded records it so stage 3 can skip the reload when
                    // nothing changed.
                    altCostumeLoaded = altCostume;
                    playerSprites = loadPatchedSprites(13316, loadBytes(altCostumeLoaded ? 13324 : 13329));
                    playerAltSprites = loadPatchedSprites(13317, loadBytes(altCostumeLoaded ? 13325 : 13326));
                    playerExtraSprites = loadPatchedSprites(13318, loadBytes(altCostumeLoaded ? 13327 : 13328));
                    playerEffectSprites = loadPatchedSprites(13315, altCostume ? loadBytes(13323) : null);
                    for (int idx = 247; idx <= 256; idx++) {
                        playerSprites[idx] = playerSprites[268];
                    }
                    prepareSpriteSet(13312);
                    prepareSpriteSet(13313);
                    prepareSpriteSet(13314);
                    setSlotAnimation(7, 13312, 25);
                }
                break;
            case 13:
                // The final pass resets the level state and saves progress; the init and idle
                // passes load the finale sprites instead.
                if (!initPass && !idlePass) {
                    if (finalPass) {
                        resetLevelState();
                        levelFailed = false;
                        // Progress is saved only when the costume in use matches the saved choice.
                        if (altCostume == altCostumeSaved) {
                            queueEvent(8194);
                            saveProgress(currentLevel, true);
                            progressSaved = true;
                            saveNoticePending = true;
                        }
                        updateCounters();
                    }
                    break;
                }
                finaleSprites = loadPatchedSprites(23552, loadBytes(23554));
                break;
            case 15:
                {
                    if (initPass) {
                        hudImage = loadImage(7168);
                    }
                    // Runs on every pass that reaches this stage, not just the init or final pass.
                    readResources((DataInputStream) null);
                    Heap.collect();
                    if (finalPass) {
                        setViewport(screenWidth, viewHeight);
                    }
                    break;
                }
            default:
                break;
        }
        loadStage++;
    }

    // Translates the raw key bit sets into the key flags; in the first level's tutorial
    // a key that is not allowed yet brings up a hint dialog.
    public final void updateKeys() {
        int down = this.keysDown;
        int released = this.keysReleased;
        int pressed = this.keysPressed;
        boolean upAllowed = true;
        boolean downAllowed = true;
        boolean leftAllowed = true;
        boolean rightAllowed = true;
        boolean fireAllowed = true;
        // The permissions apply only while the tutorial has not been skipped, in state 17 on level
        // 1 with sub-state 0; everywhere else every key is allowed.
        if (!tutorialSkipped && gameState == 17 && currentLevel == 1 && gameSubState == 0) {
            upAllowed = tutorialKeysAllowed[1];
            downAllowed = tutorialKeysAllowed[2];
            leftAllowed = tutorialKeysAllowed[3];
            rightAllowed = tutorialKeysAllowed[4];
            fireAllowed = tutorialKeysAllowed[5];
            // For each allowed key, the test is true when the pressed set holds a bit outside that
            // key's own mask; 0xfeffffbf is the inverse of the down mask. A hint shows at most
            // once, because tutorialHintPending is cleared whether or not the dialog opened.
            if ((upAllowed && (pressed & ~0x40002) > 0 || downAllowed && (pressed & 0xfeffffbf) > 0
                    || leftAllowed && (pressed & ~0x100004) > 0 || rightAllowed && (pressed & ~0x400020) > 0
                    || fireAllowed && (pressed & ~0x200100) > 0) && tutorialHintPending) {
                if (tutorialEnabled) {
                    // Input is disabled and the game paused before the dialog opens with text 231;
                    // sub-state 1 also stops this check from running again.
                    inputEnabled = false;
                    pauseGame();
                    dialogTexts[0] = 231;
                    gameSubState = 1;
                    dialogActive = true;
                    dialogPausesGame = true;
                    showDialog(dialogParams, dialogTexts);
                    dialogTarget = 0;
                    dialogOffset = dialogTarget;
                    openDialog();
                }
                tutorialHintPending = false;
            }
        }
        keyLeftHeld = leftAllowed && (down & 0x100004) != 0;
        keyRightHeld = rightAllowed && (down & 0x400020) != 0;
        keyUpHeld = upAllowed && (down & 0x40002) != 0;
        keyDownHeld = downAllowed && (down & 0x1000040) != 0;
        keyLeftReleased = (released & 0x100004) != 0;
        keyRightReleased = (released & 0x400020) != 0;
        keyUpReleased = (released & 0x40002) != 0;
        keyDownReleased = (released & 0x1000040) != 0;
        keyLeftPressed = leftAllowed && (pressed & 0x100004) != 0;
        keyRightPressed = rightAllowed && (pressed & 0x400020) != 0;
        keyUpPressed = upAllowed && (pressed & 0x40002) != 0;
        keyDownPressed = downAllowed && (pressed & 0x1000040) != 0;
        keyFirePressed = fireAllowed && (pressed & 0x200100) != 0;
        keySoftPressed = (pressed & 0x20000000) != 0;
        keySelectPressed = (pressed & 0x8008010) != 0;
        // The raw pressed bits are recorded, not the filtered flags.
        if (demoRecording) {
            recordKeys(pressed);
        }
    }

    /**
     * Animations above 7 always switch back to the normal sprite set. When the normal set is in
     * use, bit 0 of playerFlags is cleared so that the flag stays linked to the alternate set.
     */
    public final void setPlayerAnimation(int anim) {
        if (anim > 7 && playerUsingAltSprites) {
            playerUsingAltSprites = false;
        }
        playerAnim = anim;
        setSlotAnimation(5, playerUsingAltSprites ? 13313 : 13312, anim);
        playerCurrentSprites = playerUsingAltSprites ? playerAltSprites : playerSprites;
        if (!playerUsingAltSprites) {
            playerFlags &= ~1;
        }
    }

    /**
     * Each boss setter stores the animation as enemy 0's state and plays it on enemy 0's slot with
     * that boss's animation set.
     */
    public final void setFirstBossAnimation(int anim) {
        enemyStates[0] = (byte) anim;
        setSlotAnimation(enemySlots[0], 12288, anim);
    }

    public final void setSecondBossAnimation(int anim) {
        enemyStates[0] = (byte) anim;
        setSlotAnimation(enemySlots[0], 10240, anim);
    }

    /**
     * Animations 63 to 65 also play effect animations 0 to 2 on the boss effect slot; for example,
     * anim 64 plays effect 1.
     */
    public final void setThirdBossAnimation(int anim) {
        enemyStates[0] = (byte) anim;
        setSlotAnimation(enemySlots[0], 13312, anim);
        if (anim >= 63 && anim <= 65) {
            setSlotAnimation(bossEffectSlot, 11264, anim - 63);
        }
    }

    /**
     * States 17 and 18 mark the enemy as down and refresh the counters. An attack state sets mode
     * 7 and returns early, so states 17 to 19 set mode 8 only when isAttackState is false for
     * them.
     */
    public final void setEnemyState(int enemy, int state) {
        enemyStates[enemy] = (byte) state;
        setSlotAnimation(enemySlots[enemy], enemyAnimSets[enemyTypeIds[enemy]], state);
        enemyDown[enemy] = state == 18 || state == 17;
        if (enemyDown[enemy]) {
            updateCounters();
        }
        // Stores the enemy's kind at the time of this state change.
        enemyPrevKinds[enemy] = enemyKinds[enemy];
        if (isAttackState(state)) {
            setEnemyMode(enemy, 7);
            return;
        }
        if (state >= 17 && state <= 19) {
            setEnemyMode(enemy, 8);
        }
    }

    public final void setNpcState(int npc, int state) {
        npcStates[npc] = (byte) state;
        setSlotAnimation(npcSlots[npc], npcAnimSets[npcTypeIds[npc]], state);
    }

    /**
     * The animation played is the collectible's base frame plus its state, so base 4 with state 2
     * plays animation 6; state 2 also plays sound 13.
     */
    public final void setCollectibleState(int index, byte state) {
        collectibleStates[index] = state;
        setSlotAnimation(collectibleSlots[index], 17408, collectibleBaseFrames[index] + state);
        if (state == 2) {
            playSound(13);
        }
    }

    /**
     * Health can go below zero; only an enemy in state 22 or 23 moves to state 38 when its health
     * reaches zero or less.
     */
    public final void damageEnemy(int enemy, int damage) {
        enemyHealth[enemy] -= damage;
        if (enemyHealth[enemy] <= 0 && (enemyStates[enemy] == 22 || enemyStates[enemy] == 23)) {
            setEnemyState(enemy, 38);
        }
        // In the alternate costume every hit also drains the player's energy. With attackType 15,
        // damage of 40 or more costs three times its value (50 costs 150). Otherwise, damage of 60
        // or more costs double (60 costs 120), and smaller damage costs its own value.
        if (altCostume) {
            if (attackType == 15) {
                addEnergy(-(damage >= 40 ? damage * 3 : damage), false, false);
                return;
            }
            addEnergy(-(damage >= 60 ? damage << 1 : damage), false, false);
        }
    }
}
