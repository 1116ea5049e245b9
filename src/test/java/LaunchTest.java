import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;

public class LaunchTest {
    /**
     * True while sound id plays.
     */
    static boolean playing(int id) {
        Player p = GameScreen.soundManager.players[id];
        return p != null && p.getState() == Player.STARTED;
    }

    /**
     * With GetGames set to another value than ON: splash, loading bar, splash picture, the sound
     * prompt, the more-games picture and the main menu; then the music each state picks.
     */
    @Test
    public void launchShowsItsScreensAndEachStatePlaysItsMusic() throws Exception {
        Phone.start("src/test/resources/getgames-off.jad");
        String seen = "" + GameScreen.gameState;
        for (int i = 0; i < 400 && GameScreen.gameState != 5; i++) {
            int before = GameScreen.gameState;
            Phone.frames(1);
            if (GameScreen.gameState != before) {
                seen += " " + GameScreen.gameState;
            }
            if (GameScreen.gameState == 2) {
                assertNotNull(GameScreen.backdrop);
            }
        }
        assertEquals("1 20 2 5", seen);
        assertFalse(playing(0));
        Phone.frames(5);
        // Yes: sound on and the menu music, over the more-games picture, then the main menu.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(420, GameScreen.gameState);
        assertTrue(playing(0));
        Phone.until(7, 400);
        assertTrue(playing(0));
        Phone.playStage(1);
        assertTrue(playing(1));
        assertFalse(playing(0));
        Phone.quitToMainMenu();
        assertTrue(playing(0));
        assertFalse(playing(1));
        assertEquals(0, Phone.failedFrames);
        // Stage 3 is a boss stage.
        GameScreen.highestUnlocked = 3;
        Phone.playStage(3);
        assertTrue(playing(3));
        assertFalse(playing(0));
    }
}
