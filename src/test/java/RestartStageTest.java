/*
 * Walks right in stage 1, then opens the pause menu's restart confirmation, declines it once and
 * accepts it. It checks that the stage reloads with the start position, full energy of 1024 and a
 * new running clock.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RestartStageTest {
    /**
     * Pause, Restart, yes: the stage loads again and play starts over from the start position.
     */
    @Test
    public void restartFromThePauseMenuPlaysTheStageFromItsStart() throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.playStage(1);
        Phone.frames(30);
        // Holding key '6' for 15 frames moves the player right past x 60, so the later check on x
        // 48 shows a real reset.
        game.keyPressed('6');
        Phone.frames(15);
        game.keyReleased('6');
        Phone.frames(1);
        assertTrue(GameScreen.playerX > 60);

        Phone.tap(Phone.LEFT_SOFT);
        Phone.until(6, 5);
        // One down puts the highlight on the restart row, settingsSelection 1.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(13, GameScreen.gameState);
        assertEquals(game.getText(96), GameScreen.dialogLines[0]);
        // No: back to the pause menu on the same row.
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(6, GameScreen.gameState);
        assertEquals(1, game.settingsSelection);
        Phone.tap(Phone.FIRE);
        Phone.until(13, 5);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(20, 5);
        Phone.until(17, 60);
        Phone.frames(30);
        assertEquals(1, GameScreen.currentStage);
        assertEquals(48, GameScreen.playerX);
        assertEquals(192, GameScreen.playerY);
        assertEquals(1024, GameScreen.energy);
        assertFalse(GameScreen.dialogActive);
        int time = GameScreen.levelTime;
        assertTrue(time < 2000);
        // A levelTime that rises over ten more frames shows that play is running and is not held
        // by a dialog.
        Phone.frames(10);
        assertTrue("play goes on", GameScreen.levelTime > time);
    }
}
