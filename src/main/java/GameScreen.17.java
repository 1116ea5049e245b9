/*
 * Runs the level screen. loadMap decodes a packed bit stream through setBitSource and readBits,
 * with the lowest bit of each byte read first. It reads a level header, a tile palette and map,
 * per-tile flags and delta-coded groups of positions, and readObjects spreads each group into the
 * static parallel arrays for the player, enemies, objects, triggers, doors or markers, pickups,
 * layer tiles, decorations, boss, switches, platforms and goals. All of this lives in static
 * fields shared with the rest of the game, and setBitSource must reset the reader before any
 * readBits call. The class also scrolls and draws a clipped block of text lines with an optional
 * scrollbar, substitutes a token in strings, and follows a key sequence that unlocks cheats.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    public static int scrollInput;
    public static int inputState;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean keyLocked;
    public static boolean menuOpen;
    public static boolean optionsChanged;
    public static boolean levelComplete;
    public static boolean quitRequested;
    public static int screenHeight = 208;
    public String[] languageNames = {"ENGLISH", "FRAN?AIS", "ITALIAN", "DEUTSCH", "ESPA?OL", "PORTUGU?S"};
    /**
     * Taken from BaseCanvas once, at class initialization. The two final half values below are
     * also computed then, so later changes to viewWidth or screenHeight do not move them.
     */
    public static int viewWidth = GameScreen.screenWidth;
    public static final int halfViewWidth = viewWidth >> 1;
    /**
     * 20 pixels shorter than the screen, so with the default height of 208 the view is 188 tall
     * and halfViewHeight is 94.
     */
    public static int viewHeight = screenHeight - 20;
    public static final int halfViewHeight = viewHeight >> 1;
    /**
     * Ids are handed out in rising order from 10 as readObjects creates the player, companion or
     * vehicle, objects, door and goal; nothing in this class resets it.
     */
    public int nextEntityId = 10;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    public static int selectedItem;
    public static int itemCount;
    public static int frameCounter;
    public static int animationFrame;
    public static int animationTimer;
    public static int animationCount;
    public static int gameState;
    public static int stateTimer;
    public static Image tilesetImage = null;
    public static int currentLevel = 1;
    public static int nextLevel = 1;
    public static int mapType;
    public static int enemyCapacity;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapTiles;
    public static int scrollMinX;
    public static int scrollMargin;
    public static int scrollMaxX;
    public static SpriteSet[] tileSprites;
    public static boolean hasEnemyTypeOne;
    public static boolean hasEnemyTypeTwo;
    public static boolean hasPickupTypeZero;
    public static boolean hasPickupTypeOne;
    public static boolean hasGoal;
    public static boolean hasPlayer;
    public static int defaultObjectLink;
    public static int playerVariant;
    public static int companionId;
    public static int vehicleId;
    public static int markerCount;
    public static short[] markerX;
    public static short[] markerY;
    public static int bossFrameOffset;
    public static int bossHealth;
    public static boolean bossFlipped;
    public static int bossDirection;
    public static int enemyCount;
    public static boolean[] actorTriggered;
    public static short[] actorIds;
    public static short[] actorTargets;
    public static boolean[] actorHit;
    public static byte[] actorTypes;
    public static byte[] actorModes;
    public static byte[] actorInitialModes;
    public static byte[] actorStates;
    public static byte[] actorGroups;
    public static byte[] actorTimers;
    public static short[] actorHealth;
    public static short[] actorMaxHealth;
    public static short[] actorX;
    public static short[] actorY;
    public static short[] actorDrawX;
    public static short[] actorDrawY;
    public static short[] actorRange;
    public static short[] actorDirection;
    public static int pickupCount;
    public static byte[] pickupTypes;
    public static short[] pickupX;
    public static short[] pickupY;
    public static boolean[] pickupFlags;
    public static int goalCount;
    public static int goalTotal;
    public static byte[] goalStates;
    public static short[] goalIds;
    public static short[] goalX;
    public static short[] goalY;
    public static int frontLowCount;
    public static boolean hasDecorations;
    public static int decorationCount;
    public static short[] decorationTypes;
    public static short[] decorationX;
    public static short[] decorationY;
    /**
     * Set for each object kind that readObjects actually places in the object arrays.
     */
    public static boolean[] objectTypeUsed = new boolean[10];
    public static int objectCount;
    public static int objectCountBack;
    public static int objectCountFront;
    public static short[] objectIds;
    public static byte[] objectTypes;
    public static byte[] objectFrames;
    public static boolean[] objectActive;
    public static boolean[] objectFlags;
    public static short[] objectX;
    public static short[] objectY;
    public static short[] objectDrawX;
    public static short[] objectDrawY;
    public static short[] objectLinks;
    public static int triggerCount;
    public static byte[] triggerTypes;
    public static int[] triggerParams;
    public static int[] triggerValues;
    public static int[] triggerX;
    public static int[] triggerY;
    public static int[] triggerCameraX;
    public static int[] triggerCameraY;
    public static int[] triggerWidth;
    public static int[] triggerHeight;
    public static boolean[] triggerEnabled;
    public static int objectCapacity;
    public static boolean cheatUnlimited;
    public static boolean levelOption;
    public static boolean[] unlockedItems = new boolean[7];
    public static boolean skipRequested;
    public static boolean doorOpen;
    public static boolean hasDoor;
    public static int doorX;
    public static int doorY;
    public static int platformCount;
    public static short[] platformX;
    public static short[] platformY;
    public static short[] platformTargetX;
    public static short[] platformTargetY;
    public static short[] platformRangeX;
    public static short[] platformRangeY;
    public static byte[] platformTypes;
    public static boolean[] platformActive;
    public static byte[] platformSpeeds;
    public static byte[] platformDelays;
    public static byte[] platformPhases;
    public static int[] progressFlags;
    public boolean itemsChanged = false;
    public static boolean redrawRequested;
    public static String[] textLines;
    public static byte[] textAligns;
    public static boolean textColored;
    public static boolean scrolling;
    public static int firstLine;
    public static int lineHeight;
    public static int scrollPos;
    public static int scrollTarget;
    public static int scrollMax;
    public static int contentHeight;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static boolean showScrollbar;
    public static int textColor;
    public static int scrollSpeed;
    public static int thumbHeight;
    public static boolean centerText;
    public static int scrollStep;
    public static int bottomMargin;
    public int tileCount;
    public static int[] tilePalette;
    public int layerBits;
    public boolean alternateTiles = false;
    /**
     * Layer tiles share one set of arrays. Back entries use indices 0 to layerHalf - 1 and front
     * entries layerHalf to layerCapacity - 1. Each half grows from its low end (backStart,
     * frontStart) and its high end (backEnd, frontEnd) toward the middle.
     */
    public static short[] layerTiles;
    public static short[] layerX;
    public static short[] layerY;
    public static int layerCapacity;
    public static int layerHalf;
    public static int backStart;
    public static int backEnd;
    public static int frontStart;
    public static int frontEnd;
    public static int backLowCount;
    public static int backHighCount;
    public static int frontHighCount;
    public static short[] switchX;
    public static short[] switchY;
    public static byte[] switchFlags;
    /**
     * Bit reader state: bitIndex is the next byte to load, bitByte holds the current byte as 0 to
     * 255, and bitsLeft counts its high-order bits still unread.
     */
    public static byte[] bitData;
    public static int bitIndex;
    public static int bitByte;
    public static int bitsLeft;
    /**
     * One entry per palette index. Values 4 and 2 come from the map data, and an entry with
     * neither is set to 1 instead.
     */
    public static byte[] tileFlags;
    public static boolean debugDisplay;
    /**
     * Counts the steps of cheatSequence matched so far; once it equals the sequence length, the
     * next key chooses a cheat.
     */
    public static int cheatIndex;
    public static boolean cheatWin;
    /**
     * One key mask per step, which handleCheatKey must see in order.
     */
    public static final int[] cheatSequence;

    // Replaces the first occurrence of the token ("%1" when none is given) with the value.
    public static final String replaceToken(String text, String value, String token) {
        int indexOf;
        if (token == null) {
            indexOf = text.indexOf("%1");
        } else {
            indexOf = text.indexOf(token);
        }
        // Exactly two characters are skipped after the match, the length of "%1": "Score %1" with
        // "50" gives "Score 50". Text without the token comes back unchanged.
        if (indexOf >= 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(text.substring(0, indexOf));
            buffer.append(value);
            buffer.append(text.substring(indexOf + 2));
            return buffer.toString();
        }
        return text;
    }

    /**
     * While scrolling is set, moves scrollPos by one scrollStep in the direction of the requested
     * movement, then clears scrolling, so each further step needs another request.
     */
    public final void updateScroll() {
        if (scrolling) {
            // scrollInput is scaled by scrollSpeed in 8.8 fixed point: input 256 with speed 12
            // gives 12, and input -128 gives -6.
            int delta = scrollInput * scrollSpeed >> 8;
            // With a positive target, the movement is capped at the distance left to it; otherwise
            // it is kept inside 0 to scrollMax.
            if (scrollTarget > 0) {
                if (Math.abs(delta) > Math.abs(scrollTarget - scrollPos)) {
                    delta = scrollTarget - scrollPos;
                }
            } else {
                if (scrollPos + delta < 0) {
                    delta = -scrollPos;
                }
                if (scrollPos + delta > scrollMax) {
                    delta = scrollMax - scrollPos;
                }
            }
            // Only the sign of delta is used from here; the position changes by scrollStep
            // whatever the size of delta.
            if (delta > 0) {
                scrollPos += scrollStep;
                scrolling = false;
            } else {
                scrollPos -= scrollStep;
                scrolling = false;
            }
            // Stops at the top, within two steps of scrollMax, or on the target. With scrollMax
            // 100 and step 10, a position of 80 stops, since 80 + 20 reaches 100.
            if (scrollPos <= 0 || scrollPos + scrollStep * 2 >= scrollMax || scrollPos == scrollTarget) {
                scrolling = false;
            }
            // In state 17 only a redraw is flagged, and onScrollChanged is not called.
            if (gameState == 17) {
                redrawRequested = true;
                return;
            }
            onScrollChanged();
        }
    }

    /**
     * Draws the visible lines of textLines inside the box at textX, textY of textWidth by
     * textHeight, offset by scrollPos, then draws the scrollbar outside the text clip.
     */
    public final void drawText(Graphics graphics) {
        int y = textY - scrollPos;
        // Room for the scrollbar pulls the text six pixels to the left.
        int x = textX + (showScrollbar ? -6 : 0);
        // Content shorter than the box is centred vertically instead of scrolled: textHeight 100
        // and contentHeight 60 put the first line at textY + 20.
        if (centerText && contentHeight < textHeight) {
            y = textY + (textHeight - contentHeight >> 1);
        }
        if (textColored) {
            graphics.setColor(textColor);
        }
        // The clip reaches two pixels past the text column on each side and spans exactly the box
        // height.
        graphics.setClip(x - 2, textY, textWidth + 4, textHeight);
        int bottom = textY + textHeight - bottomMargin;
        // Drawing stops at the end of textLines or at the first line whose top reaches
        // bottomMargin above the box bottom.
        for (int line = firstLine; line < textLines.length && y < bottom; line++, y += lineHeight) {
            byte style = textAligns[line];
            // The style is applied before the visibility test, so lines scrolled above the box
            // still get it.
            applyTextStyle(style);
            // Lines entirely above the box are skipped; a line straddling the top edge is drawn
            // and clipped.
            if (y + lineHeight > textY) {
                int left = x;
                int align;
                int lineX;
                // The low four bits pick the anchor. 1 (Graphics.HCENTER) draws from the column's
                // middle, 8 (Graphics.RIGHT) from its right edge, and anything else from the left;
                // 0x10 (Graphics.TOP) is always added.
                if ((align = style & 0xf) == 1) {
                    lineX = left + (textWidth >> 1);
                } else {
                    lineX = left + (align == 8 ? textWidth : 0);
                }
                drawTextLine(graphics, textLines[line], lineX, y, align | 0x10);
            }
        }
        // The clip is restored first because the scrollbar lies to the right of the text column.
        restoreClip(graphics);
        if (showScrollbar) {
            graphics.setColor(textColor);
            // The thumb offset is scrollPos scaled by textHeight over contentHeight: scrollPos 50,
            // textHeight 100 and contentHeight 400 give textY + 13. contentHeight must be nonzero
            // here.
            int thumbY = textY + scrollPos * textHeight / contentHeight + 1;
            // Outline, track, thumb, then one-pixel lines on the thumb's left and top edges, in
            // that order so each fill overlays the earlier ones.
            graphics.drawRect(x + textWidth + 5 + 1, textY, 7, textHeight + 2);
            graphics.setColor(2963272);
            graphics.fillRect(x + textWidth + 5 + 2, textY + 1, 6, textHeight + 1);
            graphics.setColor(8224125);
            graphics.fillRect(x + textWidth + 5 + 2, thumbY, 6, thumbHeight);
            graphics.setColor(12369084);
            graphics.drawLine(x + textWidth + 5 + 2, thumbY, x + textWidth + 5 + 2, thumbY + thumbHeight - 1);
            graphics.setColor(15132390);
            graphics.drawLine(x + textWidth + 5 + 2, thumbY, x + textWidth + 5 + 7, thumbY);
        }
    }

    /**
     * Decodes one level from data. Bits are consumed in a fixed order, so every read here and in
     * readLevelHeader and readObjects must stay in step with the format.
     */
    public final void loadMap(byte[] data) {
        hasDecorations = false;
        setBitSource(data);
        // One leading bit is skipped. The 10-bit value is read before readLevelHeader runs, and
        // that method then ignores it.
        readBits(1);
        readLevelHeader(readBits(10));
        readBits(1);
        // Tile palette: a 16-bit count, a 4-bit entry width, then that many entries.
        int paletteSize = readBits(16);
        int entryBits = readBits(4);
        tilePalette = new int[paletteSize];
        for (int i = 0; i < paletteSize; i++) {
            tilePalette[i] = readBits(entryBits);
        }
        // Map cells store palette indices at the smallest width that holds them, so 5 palette
        // entries give 3 bits per cell.
        int indexBits = bitsFor(paletteSize);
        mapWidth = readBits(16);
        mapHeight = readBits(16);
        mapTiles = new byte[mapWidth * mapHeight];
        for (int i = 0; i < mapTiles.length; i++) {
            mapTiles[i] = (byte) readBits(indexBits);
        }
        // Eight bits are skipped before the per-tile flags.
        readBits(8);
        tileCount = paletteSize;
        tileFlags = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            // Two flag bits per tile: the first is worth 4 and the second 2, and a tile with
            // neither is marked 1.
            tileFlags[i] |= readBits(1) == 1 ? 4 : 0;
            tileFlags[i] |= readBits(1) == 1 ? 2 : 0;
            if ((tileFlags[i] & 4) == 0 && (tileFlags[i] & 2) == 0) {
                tileFlags[i] = 1;
            }
        }
        // Both branches give 6, so layer tile ids are always read as 6 bits.
        if (mapType != 1 && mapType != 0) {
            layerBits = 6;
        } else {
            layerBits = 6;
        }
        int groupCount = readBits(10);
        int rowWidth = mapWidth * 16;
        // Offsets must be able to reach every pixel of the map. A 20 by 15 tile map is 320 by 240
        // pixels, and bitsFor(76801) gives 17 bits per offset.
        int offsetBits = bitsFor(rowWidth * (mapHeight * 16) + 1);
        // Each group stores its objects as pixel offsets relative to the previous one.
        while (groupCount-- > 0) {
            int type = readBits(10);
            int count = readBits(16);
            int position = 0;
            int[] xs = new int[count];
            int[] ys = new int[count];
            int row = 0;
            for (int i = 0; i < count; i++) {
                // The running position folds into x and y by whole rows. With rowWidth 320,
                // offsets 5 then 700 give (5, 0), then position 705, reduced twice to (65, 2).
                // position and row carry over between records but restart with each group.
                position += readBits(offsetBits);
                while (position >= rowWidth) {
                    position -= rowWidth;
                    row++;
                }
                xs[i] = position;
                ys[i] = row;
            }
            readObjects(type, count, xs, ys);
        }
        // The stream is released once decoded, so readBits must not be called again before
        // setBitSource.
        bitData = null;
        mapPixelWidth = 16 * mapWidth;
        mapPixelHeight = 16 * mapHeight;
        // Horizontal scroll limits leave 16 pixels at the left edge and 32 at the right.
        scrollMinX = 16;
        scrollMargin = 32;
        scrollMaxX = mapPixelWidth - 32;
    }

    /**
     * Picks tileset resources for kind. Kinds 0 and 1 load image and sprite data from one of two
     * resource pairs, with 1 choosing the alternate pair. Kind 2 loads a different image and
     * sprite set directly, and any other kind loads nothing. The second parameter is not used.
     */
    public final void loadTileset(int kind, int unused) {
        alternateTiles = false;
        switch (kind) {
            case 0:
                break;
            case 1:
                alternateTiles = true;
                break;
            case 2:
                // Case 2 falls through to the default return, so it skips the shared loading
                // below.
                tilesetImage = loadImage(9219);
                tileSprites = loadSprites(9216);
            default:
                return;
        }
        byte[] imageData = loadResource(alternateTiles ? 4102 : 4104);
        byte[] spriteData = loadResource(alternateTiles ? 4101 : 4103);
        tilesetImage = createImage(4100, imageData);
        tileSprites = createSprites(4097, spriteData);
    }

    /**
     * Reads the header fields that follow the 10-bit value loadMap passes in; the parameter itself
     * is not used.
     */
    public final void readLevelHeader(int unused) {
        mapType = readBits(2);
        enemyCapacity = readBits(10);
        hasPlayer = readBits(1) == 1;
        levelOption = readBits(1) == 1;
        // The enemy arrays are allocated only for a positive capacity, and readObjects also writes
        // the player into slot 0 of them. When the player bit is set, enemyCount starts at 0.
        if (enemyCapacity > 0) {
            allocateEnemies(enemyCapacity);
            if (hasPlayer) {
                enemyCount = 0;
                return;
            }
        } else {
            clearEnemies();
        }
    }

    /**
     * Stores one delta-decoded group. type picks the record layout, xs and ys give each record's
     * pixel position, and any extra per-record fields are read from the bit stream in the exact
     * order below.
     */
    public final void readObjects(int type, int count, int[] xs, int[] ys) {
        switch (type) {
            // Player: slot 0 of the actor arrays, drawn from 19 pixels left of and 38 above its
            // position. Variant 0 also reserves a companion id and variant 2 a vehicle id.
            case 0:
                actorX[0] = (short) xs[0];
                actorY[0] = (short) ys[0];
                actorIds[0] = (short) nextEntityId++;
                actorGroups[0] = -1;
                playerVariant = (byte) readBits(2);
                if (playerVariant == 0) {
                    companionId = nextEntityId++;
                } else if (playerVariant == 2) {
                    vehicleId = nextEntityId++;
                }
                actorDrawX[0] = (short) (actorX[0] - 19);
                actorDrawY[0] = (short) (actorY[0] - 38);
                hasPlayer = true;
                actorMaxHealth[0] = (short) readBits(10);
                actorHealth[0] = actorMaxHealth[0];
                // A set bit gives direction 0 and a clear bit direction 2; enemies use the same
                // mapping, and the boss matches it through bossDirection.
                actorDirection[0] = (short) (readBits(1) == 1 ? 0 : 2);
                return;
            case 1:
                {
                    objectCapacity = count;
                    objectTypes = new byte[count];
                    objectFrames = new byte[count];
                    objectIds = new short[count];
                    objectActive = new boolean[count];
                    objectFlags = new boolean[count];
                    objectX = new short[count];
                    objectY = new short[count];
                    objectDrawX = new short[count];
                    objectDrawY = new short[count];
                    objectLinks = new short[count];
                    // Back objects fill the arrays from the end, front objects from the start.
                    int backSlot = count - 1;
                    int frontSlot = 0;
                    objectCount = 0;
                    // Every record's 7 bits are read before the kind test, so dropping kinds 0, 1,
                    // 2, 3, 5 and 6 keeps the stream in step. Dropped records leave unused slots
                    // between the front and back runs.
                    for (int i = 0; i < count; i++) {
                        int kind = readBits(4);
                        boolean animated = readBits(1) == 1;
                        boolean flag = readBits(1) == 1;
                        boolean back = readBits(1) == 1;
                        if (kind != 1 && kind != 3 && kind != 5 && kind != 6 && kind != 0 && kind != 2) {
                            int slot;
                            if (back) {
                                // objectCountBack and objectCountFront are not reset here, unlike
                                // objectCount.
                                objectCountBack++;
                                slot = backSlot;
                                backSlot--;
                            } else {
                                objectCountFront++;
                                slot = frontSlot;
                                frontSlot++;
                            }
                            objectCount++;
                            objectIds[slot] = (short) nextEntityId++;
                            objectX[slot] = (short) xs[i];
                            objectY[slot] = (short) ys[i];
                            objectDrawX[slot] = (short) (objectX[slot] - 15);
                            objectDrawY[slot] = (short) (objectY[slot] - 30);
                            objectTypes[slot] = (byte) kind;
                            // Animated objects start on frame 5.
                            objectFrames[slot] = (byte) (animated ? 5 : 0);
                            objectFlags[slot] = flag;
                            // Kind 8 takes defaultObjectLink as its link; all other kinds get -1.
                            objectLinks[slot] = (short) (objectTypes[slot] == 8 ? defaultObjectLink : -1);
                            objectTypeUsed[kind] = true;
                        }
                    }
                    return;
                }
            case 2:
                // Triggers: sizes and camera positions are read in tiles and stored in pixels.
                triggerCount = count;
                triggerTypes = new byte[triggerCount];
                triggerX = new int[triggerCount];
                triggerY = new int[triggerCount];
                triggerCameraX = new int[triggerCount];
                triggerCameraY = new int[triggerCount];
                triggerWidth = new int[triggerCount];
                triggerHeight = new int[triggerCount];
                triggerValues = new int[triggerCount];
                triggerParams = new int[triggerCount];
                triggerEnabled = new boolean[triggerCount];
                for (int i = 0; i < triggerCount; i++) {
                    triggerX[i] = xs[i];
                    triggerY[i] = ys[i];
                    triggerTypes[i] = (byte) readBits(3);
                    triggerWidth[i] = readBits(10) * 16;
                    triggerHeight[i] = readBits(10) * 16;
                    triggerParams[i] = readBits(15);
                    triggerValues[i] = readBits(30);
                    // The camera x is centred on the given tile column by subtracting half the
                    // view width; a result of exactly 0 is stored as -1 instead.
                    triggerCameraX[i] = readBits(10) * 16 - halfViewWidth;
                    if (triggerCameraX[i] == 0) {
                        triggerCameraX[i] = -1;
                    }
                    // With the default view height of 188, tile row 6 gives 96 - 94 = 2.
                    triggerCameraY[i] = readBits(10) * 16 - halfViewHeight;
                    if (triggerCameraY[i] == 0) {
                        triggerCameraY[i] = -1;
                    }
                    triggerEnabled[i] = readBits(1) == 1;
                }
                return;
            case 3:
                // Outside levels 3, 6, 10, 12 and 13, the group is one door, placed 16 pixels left
                // of and 48 above the first position, and it uses up an entity id. In those levels
                // every position becomes a marker.
                if (currentLevel != 3 && currentLevel != 10 && currentLevel != 12 && currentLevel != 13 && currentLevel != 6) {
                    doorOpen = false;
                    hasDoor = true;
                    nextEntityId++;
                    doorX = xs[0] - 16;
                    doorY = ys[0] - 48;
                    return;
                }
                markerCount = count;
                markerX = new short[markerCount];
                markerY = new short[markerCount];
                for (int i = 0; i < markerCount; i++) {
                    markerX[i] = (short) xs[i];
                    markerY[i] = (short) ys[i];
                }
                return;
            case 4:
                // Enemies fill actor slots from 0. Each record is 2 type bits, 1 mode bit, 10
                // health bits, 10 range bits in tiles, two 10-bit patrol values and 1 direction
                // bit.
                enemyCount = count;
                for (int i = 0; i < enemyCount; i++) {
                    int enemyType = readBits(2);
                    // These flags only ever become true in this method; it never clears them.
                    hasEnemyTypeOne = hasEnemyTypeOne || enemyType == 1;
                    hasEnemyTypeTwo = hasEnemyTypeTwo || enemyType == 2;
                    actorTypes[i] = (byte) enemyType;
                    actorStates[i] = 0;
                    actorTimers[i] = 0;
                    actorHit[i] = false;
                    actorTargets[i] = -1;
                    actorInitialModes[i] = (byte) readBits(1);
                    actorModes[i] = actorInitialModes[i];
                    actorTriggered[i] = false;
                    actorHealth[i] = (short) readBits(10);
                    actorMaxHealth[i] = actorHealth[i];
                    actorRange[i] = (short) (readBits(10) * 16);
                    actorX[i] = (short) xs[i];
                    actorY[i] = (short) ys[i];
                    actorDrawX[i] = (short) (actorX[i] - 19);
                    actorDrawY[i] = (short) (actorY[i] - 38);
                    // Java evaluates the two readBits arguments left to right, so the first patrol
                    // value comes first in the stream.
                    setEnemyPatrol(i, readBits(10), readBits(10));
                    actorDirection[i] = (short) (readBits(1) == 1 ? 0 : 2);
                }
                return;
            case 5:
                {
                    // These records are read only to skip over them.
                    for (int i = 0; i < count; i++) {
                        // 13 bits per record.
                        readBits(10);
                        readBits(2);
                        readBits(1);
                    }
                    return;
                }
            case 7:
                pickupCount = count;
                // Level 6 gets six pickup slots beyond those in the map; only the first
                // pickupCount are filled here.
                allocatePickups(pickupCount + (currentLevel == 6 ? 6 : 0));
                hasPickupTypeOne = false;
                hasPickupTypeZero = false;
                for (int i = 0; i < pickupCount; i++) {
                    pickupX[i] = (short) xs[i];
                    pickupY[i] = (short) ys[i];
                    int pickupType = readBits(1);
                    pickupTypes[i] = (byte) pickupType;
                    hasPickupTypeOne = hasPickupTypeOne || pickupType == 1;
                    hasPickupTypeZero = hasPickupTypeZero || pickupType == 0;
                    initPickup(i);
                    // initPickup runs before the flag bit is read, so the stored flag is this
                    // value whatever initPickup set.
                    pickupFlags[i] = readBits(1) == 1;
                }
                return;
            case 8:
            case 11:
                {
                    // The layer arrays are split in two halves, each filled from both ends.
                    layerCapacity = count << 2;
                    layerTiles = new short[layerCapacity];
                    layerX = new short[layerCapacity];
                    layerY = new short[layerCapacity];
                    // Each half holds twice count entries, so all records fit even at one end of
                    // one half. count 3 gives capacity 12, back slots 0 to 5 and front slots 6 to
                    // 11.
                    layerHalf = layerCapacity >> 1;
                    backStart = 0;
                    backEnd = layerHalf - 1;
                    frontStart = layerHalf;
                    frontEnd = layerCapacity - 1;
                    backLowCount = 0;
                    backHighCount = 0;
                    frontHighCount = 0;
                    for (int i = 0; i < count; i++) {
                        short tile = (short) readBits(layerBits);
                        boolean front = readBits(1) == 1;
                        boolean fromEnd = readBits(1) == 1;
                        int slot;
                        // The front bit picks the half and the fromEnd bit picks the end the entry
                        // takes; that end then moves one step inward.
                        if (!front) {
                            slot = fromEnd ? backEnd : backStart;
                        } else {
                            slot = fromEnd ? frontEnd : frontStart;
                        }
                        layerTiles[slot] = tile;
                        layerX[slot] = (short) xs[i];
                        layerY[slot] = (short) ys[i];
                        if (!front) {
                            if (fromEnd) {
                                backHighCount++;
                                backEnd--;
                            } else {
                                backLowCount++;
                                backStart++;
                            }
                        } else if (fromEnd) {
                            frontHighCount++;
                            frontEnd--;
                        } else {
                            // frontLowCount is not reset along with the other three counters.
                            frontLowCount++;
                            frontStart++;
                        }
                    }
                    return;
                }
            case 9:
                // Each decoration has a 4-bit type; loadMap clears hasDecorations before decoding,
                // so it is true only when this group is present.
                hasDecorations = true;
                decorationCount = count;
                decorationTypes = new short[decorationCount];
                decorationX = new short[decorationCount];
                decorationY = new short[decorationCount];
                for (int i = 0; i < decorationCount; i++) {
                    decorationTypes[i] = (short) readBits(4);
                    decorationX[i] = (short) xs[i];
                    decorationY[i] = (short) ys[i];
                }
                return;
            case 10:
                // Boss: only the first position is used.
                setBossX(xs[0]);
                setBossY(ys[0]);
                refreshBoss();
                bossFlipped = readBits(1) == 1;
                bossDirection = bossFlipped ? 0 : 2;
                // A set bit gives frame offset 19 and a clear bit gives 0.
                bossFrameOffset = readBits(1) == 0 ? 0 : 19;
                // Health is read as a percentage and scaled to 1024: 50 gives 512 and 100 gives
                // 1024.
                bossHealth = (short) (readBits(10) * 1024 / 100);
                return;
            case 12:
                switchX = new short[count];
                switchY = new short[count];
                switchFlags = new byte[count];
                for (int i = 0; i < count; i++) {
                    switchX[i] = (short) xs[i];
                    switchY[i] = (short) ys[i];
                    // Bit 1 is left clear, and the two data bits set 4 and 2, the same pair of
                    // values as tileFlags.
                    switchFlags[i] &= ~1;
                    switchFlags[i] |= readBits(1) == 1 ? 4 : 0;
                    switchFlags[i] |= readBits(1) == 1 ? 2 : 0;
                }
                return;
            case 13:
                platformCount = count;
                platformX = new short[platformCount];
                platformY = new short[platformCount];
                platformRangeX = new short[platformCount];
                platformRangeY = new short[platformCount];
                platformTypes = new byte[platformCount];
                platformActive = new boolean[platformCount];
                platformSpeeds = new byte[platformCount];
                platformDelays = new byte[platformCount];
                platformPhases = new byte[platformCount];
                platformTargetX = new short[platformCount];
                platformTargetY = new short[platformCount];
                // Each platform is 56 bits. The two 10-bit ranges and two 10-bit targets are in
                // tiles and converted to pixels, alongside 3 type bits, 1 active bit, 3 speed
                // bits, 3 delay bits and 6 phase bits.
                for (int i = 0; i < platformCount; i++) {
                    platformX[i] = (short) xs[i];
                    platformY[i] = (short) ys[i];
                    platformRangeX[i] = (short) (readBits(10) * 16);
                    platformRangeY[i] = (short) (readBits(10) * 16);
                    platformTypes[i] = (byte) readBits(3);
                    platformActive[i] = readBits(1) == 1;
                    platformSpeeds[i] = (byte) readBits(3);
                    platformDelays[i] = (byte) readBits(3);
                    platformPhases[i] = (byte) readBits(6);
                    platformTargetX[i] = (short) (readBits(10) * 16);
                    platformTargetY[i] = (short) (readBits(10) * 16);
                }
                return;
            case 14:
                {
                    // The arrays are sized to count, but only entry 0 is filled, and 3 bits are
                    // skipped once for the whole group. goalTotal rises by one per goal group and
                    // is not reset in this class.
                    goalCount = count;
                    goalTotal++;
                    goalX = new short[goalCount];
                    goalY = new short[goalCount];
                    goalStates = new byte[goalCount];
                    goalIds = new short[goalCount];
                    readBits(2);
                    readBits(1);
                    goalX[0] = (short) xs[0];
                    goalY[0] = (short) ys[0];
                    goalIds[0] = (short) nextEntityId++;
                    goalStates[0] = 2;
                    hasGoal = true;
                    break;
                }
            default:
                break;
        }
    }

    // Number of bits needed to store values from 0 to count - 1.
    public static final int bitsFor(int count) {
        int bits = -1;
        // bits rises until count - 1 shifted right by it is zero: count 5 gives 3, count 2 gives
        // 1, and count 1 or less gives 0.
        while (count - 1 >> ++bits > 0) {}
        return bits;
    }

    /**
     * Must run before readBits; it rewinds to the first byte and drops any partly read byte.
     */
    public static final void setBitSource(byte[] data) {
        bitData = data;
        bitIndex = 0;
        bitByte = 0;
        bitsLeft = 0;
    }

    // Reads an unsigned value of the given width, least significant bits first.
    public final int readBits(int count) {
        int value = 0;
        int taken;
        for (int remaining = count; remaining > 0; remaining -= taken) {
            if (bitsLeft == 0) {
                // A new byte is loaded only when the current one is used up; reading past the end
                // of bitData throws ArrayIndexOutOfBoundsException.
                bitByte = bitData[bitIndex++] & 0xff;
                bitsLeft = 8;
            }
            taken = Math.min(remaining, bitsLeft);
            // The unread high bits of the current byte are shifted down, masked to taken bits, and
            // placed above the bits already gathered. Byte 0xB4 read as 3 bits gives 4, and the
            // next 2 bits give 2. A value that spans bytes takes its low bits from the earlier
            // byte.
            value |= (bitByte >> 8 - bitsLeft & ~(-1 << taken)) << count - remaining;
            bitsLeft -= taken;
        }
        return value;
    }

    // Follows the key sequence in cheatSequence; once it is complete, the next key picks a cheat.
    public final void handleCheatKey(int keys) {
        // Calls with no key pressed change nothing, so gaps between presses do not break the
        // sequence.
        if (keys == 0) {
            return;
        }
        // keys is a bit mask, and a key matches a step when it shares any bit with it. A miss
        // restarts the sequence, and the same key is tried again as its first step.
        if (cheatIndex < cheatSequence.length) {
            if ((keys & cheatSequence[cheatIndex]) != 0) {
                cheatIndex++;
                return;
            }
            cheatIndex = 0;
            if ((keys & cheatSequence[cheatIndex]) != 0) {
                cheatIndex++;
                return;
            }
        } else {
            // After the full sequence, the first key bit found in this order selects one cheat.
            // cheatIndex then returns to 0, so the sequence must be entered again for another
            // cheat.
            if ((keys & 0x20000) != 0) {
                nextLevel = 14;
            } else if ((keys & 0x40000) != 0) {
                for (int i = 0; i <= 3; i++) {
                    unlockedItems[i] = true;
                    itemsChanged = true;
                }
                // Bits 0x3000000 are added to progressFlags[14], and its other bits are kept.
                progressFlags[14] = progressFlags[14] | 0x3000000;
            } else if ((keys & 0x80000) != 0) {
                // The skip, boss and win cheats act only in game state 17, yet in other states the
                // completed sequence is still used up.
                if (gameState == 17) {
                    skipRequested = true;
                    skipStage();
                }
            } else if ((keys & 0x100000) != 0) {
                cheatUnlimited = true;
            } else if ((keys & 0x200000) != 0) {
                if (gameState == 17) {
                    defeatBoss();
                    refreshBoss();
                    bossHealth = 0;
                }
            } else if ((keys & 0x400000) != 0) {
                if (gameState == 17) {
                    cheatWin = true;
                }
            } else if ((keys & 0x800000) == 0 && (keys & 0x1000000) != 0) {
                debugDisplay = !debugDisplay;
            }
            cheatIndex = 0;
        }
    }
}
