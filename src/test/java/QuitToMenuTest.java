/*
 * Quits stage 1 through the pause menu's confirmation dialog and checks that starting stage 1
 * again puts play back at its start position.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitToMenuTest {
    /**
     * Pause, Main menu, yes: the main menu, and from there a new start into play.
     */
    @Test
    public void quitFromThePauseMenuReachesTheMainMenuAndStartsAgain() throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.playStage(1);
        Phone.frames(30);

        Phone.tap(Phone.LEFT_SOFT);
        Phone.until(6, 5);
        // Four downs bring the pause menu's highlight to its main-menu row, which reads back as
        // currentIndex 21.
        for (int i = 0; i < 4; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals(21, GameScreen.currentIndex);
        Phone.tap(Phone.FIRE);
        assertEquals(13, GameScreen.gameState);
        assertEquals(game.getText(94), GameScreen.dialogLines[0]);
        // The right soft key answers yes.
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(20, 5);
        Phone.until(7, 60);

        Phone.playStage(1);
        Phone.frames(30);
        assertEquals(17, GameScreen.gameState);
        assertEquals(1, GameScreen.currentStage);
        assertEquals(48, GameScreen.playerX);
    }
}
