import static org.junit.Assert.*;

import org.junit.Test;

public class FailTest {
    /**
     * Runs frames until the fail message opens over play; checks it and the iris that closes on
     * the player, and ends at the fail menu on its first row.
     */
    static void failsWith(GameScreen game, int text, int max) {
        for (int i = 0; i < max && !GameScreen.cameraLocked; i++) {
            Phone.frames(1);
        }
        assertEquals(17, GameScreen.gameState);
        assertEquals(game.getText(text), GameScreen.objectiveText);
        // The window opens 30 pixels around the player on the screen, then closes onto one point.
        int x = GameScreen.popupLeft + 30;
        assertEquals(x, GameScreen.popupRight - 30);
        boolean closed = false;
        for (int i = 0; i < 200 && GameScreen.gameState == 17; i++) {
            Phone.frames(1);
            closed |= GameScreen.panX == GameScreen.panEndXCurrent && GameScreen.panX == x;
        }
        assertTrue(closed);
        assertEquals(19, GameScreen.gameState);
        assertEquals(0, game.confirmSelection);
    }

    @Test
    public void failingAStageOpensTheFailMenu() throws Exception {
        GameScreen game = Phone.toMainMenu();
        GameScreen.highestUnlocked = 14;
        // Stage 3: the boss hits the player until the energy is out.
        Phone.playStage(3);
        failsWith(game, 285, 4000);
        assertEquals(0, GameScreen.energy);
        // Main menu and exit each ask first; back returns to the fail menu.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(13, GameScreen.gameState);
        assertEquals(game.getText(94), GameScreen.dialogLines[0]);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(19, GameScreen.gameState);
        Phone.tap(Phone.DOWN);
        assertEquals(2, game.confirmSelection);
        Phone.tap(Phone.FIRE);
        assertEquals(13, GameScreen.gameState);
        assertEquals(game.getText(93), GameScreen.dialogLines[0]);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(19, GameScreen.gameState);
        // Retry reloads the stage: full energy, play goes on.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.until(17, 100);
        assertEquals(3, GameScreen.currentStage);
        assertEquals(1024, GameScreen.energy);
        assertFalse(GameScreen.cameraLocked);
        Phone.frames(20);
        assertEquals(17, GameScreen.gameState);
        // Failing again; main menu, yes.
        failsWith(game, 285, 4000);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(7, 40);
        // Stage 6 is timed: the clock runs out. Then exit, yes.
        Phone.playStage(6);
        assertTrue(GameScreen.timeLimit > 0);
        failsWith(game, 287, 6000);
        assertTrue(GameScreen.timeLimit < 0);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(13, GameScreen.gameState);
        assertEquals(game.getText(93), GameScreen.dialogLines[0]);
        // Yes: settings and progress are saved and state 21 asks the MIDlet to leave.
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(21, GameScreen.gameState);
    }
}
