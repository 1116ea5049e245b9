import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
    private static final String LINK = "http://example.com/games";

    @Test
    public void moreGamesRowRequestsTheLinkAndLeaves() throws Exception {
        // Headless, MicroEmulator answers a platform request with an info message naming the URL.
        final StringBuffer requests = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                if (text != null && text.endsWith(LINK)) {
                    synchronized (requests) {
                        requests.append('*');
                    }
                }
            }
        });
        GameScreen game = Phone.start("src/test/resources/getgames.jad");
        Phone.toMainMenu();
        // Six rows with GetGames ON: down reaches row 5 (exit); row 4 is more games.
        for (int i = 0; i < 6; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals(5, game.mainSelection);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(13, 5);
        assertEquals(785, GameScreen.targetState);

        // Yes, with the game's own frame loop running again: the link is requested once and the
        // loop ends, destroying the MIDlet.
        spiderman3MIDlet midlet = GameScreen.midlet;
        game.start();
        game.keyPressed(Phone.RIGHT_SOFT);
        game.keyReleased(Phone.RIGHT_SOFT);
        for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(10);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        Thread.sleep(300);
        assertEquals("*", requests.toString());
    }
}
