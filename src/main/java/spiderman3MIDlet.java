/*
 * The application: creates the one GameScreen, shows it and runs its frame loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Builds one GameScreen on the first start and shows it; later starts queue a resume event, a
 * pause queues a pause event, and destroy ends the frame loop, then stops and unloads every sound.
 */
public class spiderman3MIDlet extends MIDlet {
    public GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
        } else {
            // Event 2 makes the next frame redraw everything.
            screen.postEvent(2);
        }
        screen.start();
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.postEvent(1);
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            // Waits for the loop thread unless the loop itself called this after a leave event.
            screen.stop();
        }
        if (GameScreen.soundManager != null) {
            GameScreen.soundManager.stop(-1);
            GameScreen.soundManager.unloadAll();
        }
    }
}
