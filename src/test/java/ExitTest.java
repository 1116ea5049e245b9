import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    /**
     * From the main menu, the fail menu and the pause menu, exit asks first; "no" goes back, and
     * "yes" saves settings and progress and ends the MIDlet.
     */
    @Test
    public void exitAsksThenSavesAndEndsTheMidlet() throws Exception {
        GameScreen game = Phone.toMainMenu();
        // Main menu: back, then its last row.
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(13, GameScreen.gameState);
        assertEquals(game.getText(93), GameScreen.dialogLines[0]);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(7, GameScreen.gameState);
        for (int i = 0; i < 4; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(13, GameScreen.gameState);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(7, GameScreen.gameState);
        for (int i = 0; i < 4; i++) {
            Phone.tap(Phone.UP);
        }

        // Out of energy, as a hit that takes it all: the fail menu, its last row.
        Phone.playStage(1);
        Phone.frames(20);
        game.takeDamage(1024, true, true);
        Phone.until(19, 200);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(13, GameScreen.gameState);
        assertEquals(game.getText(93), GameScreen.dialogLines[0]);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(19, GameScreen.gameState);
        // Retry, then the pause menu's last row.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(17, 100);
        Phone.frames(20);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(6, GameScreen.gameState);
        for (int i = 0; i < 5; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(13, GameScreen.gameState);
        assertNull(Phone.record(1));
        Phone.tap(Phone.RIGHT_SOFT);

        byte[] settings = Phone.record(2);
        assertEquals(7, settings.length);
        assertEquals(GameScreen.soundEnabled ? 1 : 0, settings[2]);
        byte[] progress = Phone.record(1);
        assertEquals(42, progress.length);
        // lastPlayedStage (the last stage played) and highestUnlocked.
        assertEquals(1, progress[3]);
        assertEquals(1, progress[4]);
        assertTrue(Phone.loopEndsTheMidlet());
    }
}
