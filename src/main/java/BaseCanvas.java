/*
 * The canvas framework under GameScreen: the frame loop on its own thread, an off-screen buffer that
 * keeps the last frame between partial paints, the key bit sets, the lifecycle events, text in the
 * device font, resources by numeric id (pack << 10 | entry), the record store and the animation
 * slots. Resource id N is the file /N.bin (raw bytes), /N.png (image), /N.spr (sprite set) or
 * /N.ani (animation set) under the resources.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas implements Runnable {
    /**
     * The game state of the last frame; GameScreen writes it at the start of every frame.
     */
    public static int lastState;
    /**
     * Target milliseconds per frame, and the most that frameTime may report for one frame.
     */
    public int timerDelay = 20;
    public int timerLimit = 120;
    /**
     * Milliseconds since the previous frame, at most timerLimit; set before each updateFrame.
     */
    public int frameTime;
    /**
     * Keys held now, keys that went down and keys that went up since the previous frame. Bit
     * 1 << gameAction for UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8; digits 0..9 set bits 16..25;
     * the right soft key sets 0x20000000 and the left soft key 0x08000000.
     */
    public int keysDown;
    public int keysPressed;
    public int keysReleased;
    /**
     * True during a paint that must redraw everything.
     */
    public boolean isFullDraw;
    /**
     * The movement of the frames that the last advanceAnimation call entered.
     */
    public int animDeltaX;
    public int animDeltaY;

    public MIDlet app;
    private Thread thread;
    private boolean running;
    private boolean exitRequested;
    private boolean fullDrawPending = true;
    private int pendingPressed;
    private int pendingReleased;
    private int[] events = new int[8];
    private int eventCount;
    private Image buffer;
    private Graphics bufferGraphics;

    private String[] texts = new String[0];
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int textColor = -1;

    private Hashtable animationSets = new Hashtable();
    private short[][][] slotFrames = new short[64][][];
    private boolean[] slotLoops = new boolean[64];
    private int[] slotFrame = new int[64];
    private int[] slotTime = new int[64];
    private boolean[] slotEntered = new boolean[64];

    private TiledLayer tileMap;
    private int viewWidth = 176;
    private int viewHeight = 208;
    private Sprite[] staticSprites = new Sprite[0];
    private short[] staticX = new short[0];
    private short[] staticY = new short[0];
    private byte[] staticFlags = new byte[0];
    private int staticCount;

    public BaseCanvas(MIDlet app) {
        this.app = app;
        setFullScreenMode(true);
        buffer = Image.createImage(176, 208);
        bufferGraphics = buffer.getGraphics();
    }

    public abstract void updateFrame();

    public abstract void drawScreen(Graphics g);

    /**
     * Starts the frame loop, or resumes it after a pause.
     */
    public void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Ends the frame loop without leaving the application, once its current frame is done.
     */
    public void stop() {
        Thread t = thread;
        running = false;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {}
        }
    }

    public void run() {
        long last = System.currentTimeMillis() - timerDelay;
        while (running && !exitRequested) {
            long start = System.currentTimeMillis();
            try {
                runFrame((int) (start - last));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            last = start;
            long spent = System.currentTimeMillis() - start;
            try {
                Thread.sleep(Math.max(1, timerDelay - spent));
            } catch (InterruptedException e) {}
        }
        if (exitRequested) {
            ((spiderman3MIDlet) app).destroyApp(true);
            app.notifyDestroyed();
        }
    }

    /**
     * One frame, elapsed ms after the previous one: the key edges, the queued lifecycle events,
     * then updateFrame and a paint.
     */
    public final void runFrame(int elapsed) {
        frameTime = Math.min(Math.max(elapsed, 0), timerLimit);
        synchronized (this) {
            keysPressed = pendingPressed;
            keysReleased = pendingReleased;
            pendingPressed = 0;
            pendingReleased = 0;
        }
        dispatchEvents();
        updateFrame();
        render();
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the frame into the off-screen buffer on the game's own thread, so that the drawing
     * code (which also reads keys in the menus) never runs beside updateFrame.
     */
    private void render() {
        isFullDraw = fullDrawPending;
        fullDrawPending = false;
        bufferGraphics.translate(-bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());
        bufferGraphics.setClip(0, 0, 176, 208);
        drawScreen(bufferGraphics);
        isFullDraw = false;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 208, getWidth(), getHeight() - 208);
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Asks for the next paint to redraw everything.
     */
    public void invalidate() {
        fullDrawPending = true;
    }

    /**
     * Event 0: the canvas was hidden, 1: the application was paused (also sent on hiding, so that
     * play stops while hidden), 2: it is shown again,
     * 3: leave the application (the loop ends and the MIDlet is destroyed).
     */
    public void handleLifecycleEvent(int event) {
        if (event == 0 || event == 1) {
            keysDown = 0;
        } else if (event == 2) {
            invalidate();
        } else if (event == 3) {
            exitRequested = true;
        }
    }

    /**
     * Queues a lifecycle event from another thread; the frame loop hands it to
     * handleLifecycleEvent before its next frame.
     */
    public synchronized void postEvent(int event) {
        if (eventCount < events.length) {
            events[eventCount++] = event;
        }
    }

    private void dispatchEvents() {
        int[] queued;
        int count;
        synchronized (this) {
            queued = events;
            count = eventCount;
            events = new int[8];
            eventCount = 0;
        }
        for (int i = 0; i < count; i++) {
            handleLifecycleEvent(queued[i]);
        }
    }

    public void leaveGame(int event) {
        handleLifecycleEvent(event);
    }

    protected void hideNotify() {
        postEvent(0);
        postEvent(1);
    }

    protected void showNotify() {
        postEvent(2);
    }

    public final int keyBits(int keyCode) {
        if (keyCode == -7) {
            return 0x20000000;
        }
        if (keyCode == -6) {
            return 0x08000000;
        }
        if (keyCode == -8) {
            return 0x8000;
        }
        int bits = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            bits = 1 << (keyCode - 32);
        }
        try {
            int action = getGameAction(keyCode);
            if (action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE) {
                bits |= 1 << action;
            }
        } catch (IllegalArgumentException e) {}
        return bits;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        keysDown |= bits;
        pendingPressed |= bits;
    }

    protected synchronized void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        keysDown &= ~bits;
        pendingReleased |= bits;
    }

    /**
     * Forgets the key edges of this frame, so a key already handled is not handled again.
     */
    public synchronized void clearInput() {
        keysPressed = 0;
        keysReleased = 0;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    /**
     * True when a key was pressed this frame: the splash is skipped.
     */
    public boolean anyKeyPressed() {
        return keysPressed != 0;
    }

    // Text: one line per text id in a UTF-8 file, drawn in the device font.

    public void loadLanguage(String file) {
        byte[] data = readResource(file.startsWith("/") ? file : "/" + file);
        if (data == null) {
            return;
        }
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (Exception e) {
            all = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= all.length(); i++) {
            if (i == all.length() || all.charAt(i) == '\n') {
                int end = i > start && all.charAt(i - 1) == '\r' ? i - 1 : i;
                lines.addElement(all.substring(start, end));
                start = i + 1;
            }
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public String getText(int id) {
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /**
     * The bitmap glyphs are placeholders: a glyph set gives the text its colour (that of its
     * first glyph) and the device font draws it.
     */
    public void setFontSprites(Sprite[] glyphs) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textColor = glyphs != null && glyphs.length > 0 ? glyphs[0].color & 0xFFFFFF : -1;
    }

    /**
     * The second text mode: the device font, bold for variant 0, in the colour the caller sets.
     */
    public void applyFont(int variant) {
        font = Font.getFont(Font.FACE_SYSTEM, variant == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textColor = -1;
    }

    public int computeLineHeight() {
        return font.getHeight();
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int textWidth(String s) {
        return font.stringWidth(s);
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.setFont(font);
        if (textColor >= 0) {
            g.setColor(textColor);
        }
        g.drawString(s, x, y, anchor);
    }

    public void restoreClip(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    // Resources by id.

    public final byte[] readResource(String name) {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            byte[] data = new byte[1024];
            int length = 0;
            for (int n; (n = in.read(data, length, data.length - length)) > 0; ) {
                length += n;
                if (length == data.length) {
                    byte[] bigger = new byte[length * 2];
                    System.arraycopy(data, 0, bigger, 0, length);
                    data = bigger;
                }
            }
            in.close();
            byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] loadBytes(int id) {
        return readResource("/" + id + ".bin");
    }

    public Image loadImage(int id) {
        try {
            return Image.createImage("/" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Image id with a patch applied: the patch holds replacement colours as RGB triples, and
     * colour i of the image's own palette (its colours in order of first appearance) becomes
     * triple i. A null patch gives the image as it is.
     */
    public Image createImage(int id, byte[] patch) {
        Image image = loadImage(id);
        if (image == null || patch == null || patch.length < 3) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int[] seen = new int[patch.length / 3];
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] >>> 24) == 0) {
                continue;
            }
            int k = 0;
            while (k < count && seen[k] != rgb[i]) {
                k++;
            }
            if (k == count && count < seen.length) {
                seen[count++] = rgb[i];
            }
            if (k < count) {
                rgb[i] = 0xFF000000 | (patch[k * 3] & 255) << 16 | (patch[k * 3 + 1] & 255) << 8 | patch[k * 3 + 2] & 255;
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    public Sprite[] loadSprites(int id) {
        return loadPatchedSprites(id, null);
    }

    /**
     * A sprite set: a count, then width, height, offsetX, offsetY (shorts) and an ARGB colour
     * per sprite. A patch gives new RGB colours: sprite i takes triple i, the triples repeating
     * when there are fewer of them than sprites.
     */
    public Sprite[] loadPatchedSprites(int id, byte[] patch) {
        byte[] data = readResource("/" + id + ".spr");
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            Sprite[] sprites = new Sprite[in.readShort()];
            for (int i = 0; i < sprites.length; i++) {
                Sprite s = new Sprite();
                s.width = in.readShort();
                s.height = in.readShort();
                s.offsetX = in.readShort();
                s.offsetY = in.readShort();
                s.color = in.readInt();
                if (patch != null && patch.length >= 3 && (s.color >>> 24) != 0) {
                    int k = i % (patch.length / 3) * 3;
                    s.color = 0xFF000000 | (patch[k] & 255) << 16 | (patch[k + 1] & 255) << 8 | patch[k + 2] & 255;
                }
                sprites[i] = s;
            }
            return sprites;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Nothing stays open between loads, so there is no stream to release.
     */
    public void releaseStream(DataInputStream stream) {
    }

    // Records: one store, record 1 is the progress and record 2 the settings.

    public byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            try {
                return id < store.getNextRecordID() ? store.getRecord(id) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public boolean writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            try {
                while (store.getNextRecordID() < id) {
                    store.addRecord(new byte[0], 0, 0);
                }
                if (id < store.getNextRecordID()) {
                    store.setRecord(id, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Graphics helpers.

    public void fillGradient(Image img, int x, int y, int w, int h, int rgbTop, int rgbBottom) {
        Graphics g = img.getGraphics();
        for (int i = 0; i < h; i++) {
            int r = ((rgbTop >> 16 & 255) * (h - i) + (rgbBottom >> 16 & 255) * i) / h;
            int gr = ((rgbTop >> 8 & 255) * (h - i) + (rgbBottom >> 8 & 255) * i) / h;
            int b = ((rgbTop & 255) * (h - i) + (rgbBottom & 255) * i) / h;
            g.setColor(r, gr, b);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    public void drawImageRegion(Image src, int sx, int sy, int w, int h, Graphics g, int dx, int dy) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(dx, dy, w, h);
        g.drawImage(src, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    // Tile layer and the static sprites of the level's back layer.

    public void createTileMap(int cols, int rows, Image tiles, int tileWidth, int tileHeight) {
        tileMap = new TiledLayer(cols, rows, tiles, tileWidth, tileHeight);
    }

    /**
     * Sets one cell; a tile the tile image does not hold stays empty.
     */
    public void setTile(int col, int row, int tile) {
        try {
            tileMap.setCell(col, row, tile);
        } catch (RuntimeException e) {}
    }

    public void setViewport(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public void moveCamera(int x, int y) {
        if (tileMap != null) {
            tileMap.setPosition(x, y);
        }
    }

    /**
     * Moves the tile layer's origin; (-1, -1) parks it while no level is loaded.
     */
    public void moveTileLayer(int x, int y) {
        moveCamera(x, y);
    }

    /**
     * Drops the level's tile layer.
     */
    public void dropTileMap() {
        tileMap = null;
    }

    public void reserveStaticSprites(int n) {
        staticSprites = new Sprite[n];
        staticX = new short[n];
        staticY = new short[n];
        staticFlags = new byte[n];
        staticCount = 0;
    }

    public void addStaticSprite(Sprite s, int x, int y, int flags) {
        if (staticCount < staticSprites.length) {
            staticSprites[staticCount] = s;
            staticX[staticCount] = (short) x;
            staticY[staticCount] = (short) y;
            staticFlags[staticCount++] = (byte) flags;
        }
    }

    /**
     * Paints the tile layer and the static sprites at the camera that moveCamera set.
     */
    public void paintTileMap(Graphics g) {
        if (tileMap == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(0, 0, viewWidth, viewHeight);
        tileMap.paint(g);
        for (int i = 0; i < staticCount; i++) {
            if (staticSprites[i] != null) {
                staticSprites[i].draw(g, staticX[i] + tileMap.getX(), staticY[i] + tileMap.getY(), staticFlags[i]);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    // Animation slots: slots 0..9 are fixed, entity slots come from GameScreen's idCounter.

    /**
     * An animation set: a count, then per animation a loop flag (byte) and a frame count
     * (short), then per frame the sprite index, the duration in ms, the movement dx, dy and the
     * reference point x, y (shorts).
     */
    public void prepareSpriteSet(int id) {
        Integer key = new Integer(id);
        if (animationSets.get(key) != null) {
            return;
        }
        Object[] set = new Object[0];
        byte[] data = readResource("/" + id + ".ani");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
                set = new Object[in.readShort()];
                for (int a = 0; a < set.length; a++) {
                    boolean loop = in.readByte() != 0;
                    short[][] frames = new short[in.readShort()][6];
                    for (int f = 0; f < frames.length; f++) {
                        for (int k = 0; k < 6; k++) {
                            frames[f][k] = in.readShort();
                        }
                    }
                    set[a] = new Object[] {loop ? Boolean.TRUE : Boolean.FALSE, frames};
                }
            } catch (Exception e) {}
        }
        animationSets.put(key, set);
    }

    private static final short[][] DEFAULT_FRAMES = {{0, 100, 0, 0, 0, 0}};

    public void setSlotAnimation(int slot, int setId, int anim) {
        if (slot < 0) {
            return;
        }
        if (slot >= slotFrames.length) {
            int n = Math.max(slot + 1, slotFrames.length * 2);
            short[][][] frames = new short[n][][];
            System.arraycopy(slotFrames, 0, frames, 0, slotFrames.length);
            slotFrames = frames;
            slotLoops = grow(slotLoops, n);
            slotEntered = grow(slotEntered, n);
            int[] f = new int[n];
            System.arraycopy(slotFrame, 0, f, 0, slotFrame.length);
            slotFrame = f;
            int[] t = new int[n];
            System.arraycopy(slotTime, 0, t, 0, slotTime.length);
            slotTime = t;
        }
        prepareSpriteSet(setId);
        Object[] set = (Object[]) animationSets.get(new Integer(setId));
        if (anim >= 0 && anim < set.length && set[anim] != null) {
            Object[] a = (Object[]) set[anim];
            slotLoops[slot] = a[0] == Boolean.TRUE;
            slotFrames[slot] = (short[][]) a[1];
        } else {
            slotLoops[slot] = false;
            slotFrames[slot] = DEFAULT_FRAMES;
        }
        slotFrame[slot] = 0;
        slotTime[slot] = 0;
        slotEntered[slot] = false;
    }

    private static boolean[] grow(boolean[] a, int n) {
        boolean[] b = new boolean[n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * Advances the slot by dt ms. The movement of each frame entered (the first frame too, even
     * with dt 0) goes to animDeltaX/animDeltaY. Returns false when a one-shot animation has ended
     * or a looping one wrapped round, true while it runs.
     */
    public boolean advanceAnimation(int slot, int dt) {
        animDeltaX = 0;
        animDeltaY = 0;
        if (slot < 0 || slot >= slotFrames.length || slotFrames[slot] == null) {
            return false;
        }
        short[][] frames = slotFrames[slot];
        if (!slotEntered[slot]) {
            slotEntered[slot] = true;
            animDeltaX += frames[slotFrame[slot]][2];
            animDeltaY += frames[slotFrame[slot]][3];
        }
        slotTime[slot] += dt;
        boolean running = true;
        while (slotTime[slot] >= Math.max(1, frames[slotFrame[slot]][1])) {
            if (slotFrame[slot] + 1 >= frames.length) {
                running = false;
                if (!slotLoops[slot]) {
                    slotTime[slot] = 0;
                    break;
                }
                slotTime[slot] -= Math.max(1, frames[slotFrame[slot]][1]);
                slotFrame[slot] = 0;
            } else {
                slotTime[slot] -= Math.max(1, frames[slotFrame[slot]][1]);
                slotFrame[slot]++;
            }
            animDeltaX += frames[slotFrame[slot]][2];
            animDeltaY += frames[slotFrame[slot]][3];
        }
        return running;
    }

    public void drawSprite(Graphics g, Sprite[] sheet, int slot, int x, int y, int flags) {
        if (sheet == null || slot < 0 || slot >= slotFrames.length || slotFrames[slot] == null) {
            return;
        }
        int index = slotFrames[slot][slotFrame[slot]][0];
        if (index >= 0 && index < sheet.length && sheet[index] != null) {
            sheet[index].draw(g, x, y, flags);
        }
    }

    /**
     * out[0] is the slot's current sprite index, out[1] and out[2] the frame's reference point,
     * mirrored as the flags mirror the sprite (2: in x, 1: in y).
     */
    public void computeOffsets(short[] out, int slot, int flags) {
        short[] frame = slot >= 0 && slot < slotFrames.length && slotFrames[slot] != null
                ? slotFrames[slot][slotFrame[slot]] : DEFAULT_FRAMES[0];
        out[0] = frame[0];
        out[1] = (short) ((flags & 2) != 0 ? -frame[4] : frame[4]);
        out[2] = (short) ((flags & 1) != 0 ? -frame[5] : frame[5]);
    }
}
