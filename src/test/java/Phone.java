/*
 * Starts the game's MIDlet once per test run in MicroEmulator's headless device, stops its frame
 * loop, and lets a test drive frames and keys itself.
 */
import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

public final class Phone {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    private static GameScreen screen;

    /**
     * The running game, started from its MIDlet, with its frame loop stopped.
     */
    public static synchronized GameScreen start() throws Exception {
        return start("src/main/jad/game.jad");
    }

    /**
     * The running game as start() gives it, the MIDlet reading its properties from the given JAD
     * file; only the first start of a test run reads it.
     */
    public static synchronized GameScreen start(final String jad) throws Exception {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--propertiesjad", jad, "spiderman3MIDlet"});
                }
            });
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 500 && (GameScreen.midlet == null || GameScreen.midlet.screen == null); i++) {
                Thread.sleep(20);
            }
            screen = GameScreen.midlet.screen;
            // The MIDlet starts the frame loop right after it shows the screen: once the loop has
            // run its first frame, it is stopped and the test drives the frames.
            for (int i = 0; i < 500 && GameScreen.gameState == 0; i++) {
                Thread.sleep(10);
            }
            screen.stop();
        }
        return screen;
    }

    /**
     * Ends the running MIDlet and starts a new one, as a restart of the application does: the
     * record store stays, the screen is built anew.
     */
    public static synchronized GameScreen restart() throws Exception {
        spiderman3MIDlet old = GameScreen.midlet;
        old.destroyApp(true);
        spiderman3MIDlet midlet = new spiderman3MIDlet();
        midlet.startApp();
        screen = midlet.screen;
        screen.stop();
        return screen;
    }

    /**
     * Runs frames until the game is in the given state, failing after max frames.
     */
    public static void until(int state, int max) {
        for (int i = 0; i < max && GameScreen.gameState != state; i++) {
            frames(1);
        }
        if (GameScreen.gameState != state) {
            throw new AssertionError("state " + GameScreen.gameState + " instead of " + state + "; states: " + trail);
        }
    }

    /**
     * The game from its start, answered at the sound prompt, up to the main menu.
     */
    public static GameScreen toMainMenu() throws Exception {
        GameScreen game = start();
        until(5, 400);
        tap(RIGHT_SOFT);
        until(7, 20);
        return game;
    }

    /**
     * From the main menu: start, the first difficulty, stage `stage` in stage select, the
     * briefing skipped and the loading prompt answered, up to play.
     */
    public static void playStage(int stage) {
        tap(FIRE);
        until(22, 20);
        tap(FIRE);
        until(10, 20);
        while (GameScreen.currentStage > 1) {
            tap(LEFT);
        }
        for (int i = 1; i < stage; i++) {
            tap(RIGHT);
        }
        tap(RIGHT_SOFT);
        until(16, 20);
        tap(RIGHT_SOFT);
        until(20, 100);
        // The loading bar, then its prompt: 5 goes on.
        for (int i = 0; i < 100 && GameScreen.gameState != 17; i++) {
            tap('5');
            frames(4);
        }
        until(17, 1);
    }

    /**
     * From play: the pause menu (opened on its first row), its fifth row (Main menu) and the
     * confirm dialog.
     */
    public static void quitToMainMenu() {
        tap(LEFT_SOFT);
        until(6, 20);
        for (int i = 0; i < 4; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        until(13, 20);
        tap(RIGHT_SOFT);
        until(7, 40);
    }

    /**
     * Hands the frames back to the game's own loop, as after a key that leaves the game, and
     * waits for the loop to end the application: true once the MIDlet has called
     * notifyDestroyed (the emulator's MIDlet keeps that in its field "destroyed").
     */
    public static boolean loopEndsTheMidlet() throws Exception {
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        MIDlet midlet = GameScreen.midlet;
        screen.start();
        for (int i = 0; i < 100 && !destroyed.getBoolean(midlet); i++) {
            Thread.sleep(20);
        }
        return destroyed.getBoolean(midlet);
    }

    /**
     * Record id of the game's record store as the phone holds it, null when empty or missing.
     */
    public static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("game", true);
        try {
            return id < store.getNextRecordID() ? store.getRecord(id) : null;
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Frames that ended in an exception; the frame loop prints such an exception and goes on.
     */
    public static int failedFrames;
    private static StringBuffer trail = new StringBuffer();

    /**
     * Runs n frames of 50 ms each, as the frame loop does.
     */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            if (trail.length() > 300) {
                trail.delete(0, 100);
            }
            trail.append(GameScreen.gameState).append(' ');
            try {
                screen.runFrame(50);
            } catch (RuntimeException e) {
                e.printStackTrace();
                failedFrames++;
            }
        }
    }

    /**
     * Presses and releases a key between two frames, as a quick tap does.
     */
    public static void tap(int keyCode) {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        frames(1);
    }

    /**
     * The pixels of the screen rows y to y + height - 1, as the screen shows them.
     */
    public static int[] rows(int y, int height) throws Exception {
        Field buffer = BaseCanvas.class.getDeclaredField("buffer");
        buffer.setAccessible(true);
        int[] rgb = new int[176 * height];
        ((Image) buffer.get(screen)).getRGB(rgb, 0, 176, 0, y, 176, height);
        return rgb;
    }
}
