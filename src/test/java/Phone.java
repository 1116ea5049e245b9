/*
 * Starts the game's MIDlet once per test run in MicroEmulator's headless device, stops its frame
 * loop, and lets a test drive frames and keys itself.
 */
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
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--propertiesjad", "src/main/jad/game.jad", "spiderman3MIDlet"});
                }
            });
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 500 && (GameScreen.midlet == null || GameScreen.midlet.screen == null); i++) {
                Thread.sleep(20);
            }
            screen = GameScreen.midlet.screen;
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

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            screen.runFrame();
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
}
