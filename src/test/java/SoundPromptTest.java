import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;

public class SoundPromptTest {
    static void toPrompt() {
        Phone.until(5, 400);
        Phone.frames(5);
    }

    /**
     * The prompt's answer is the sound setting, saved in byte 2 of record 2; back asks to quit.
     */
    @Test
    public void promptSetsTheSoundAndBackAsksToQuit() throws Exception {
        GameScreen game = Phone.start();
        toPrompt();
        // First run: the prompt highlights "no", and confirming it turns the sound off.
        assertEquals(1, game.soundPromptSelection);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(7, GameScreen.gameState);
        Phone.frames(10);
        assertFalse(GameScreen.soundEnabled);
        assertNull(GameScreen.soundManager.players[0]);
        assertEquals(0, Phone.record(2)[2]);

        game = Phone.restart();
        toPrompt();
        assertEquals(1, game.soundPromptSelection);
        Phone.tap(Phone.UP);
        assertEquals(0, game.soundPromptSelection);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(7, GameScreen.gameState);
        Phone.frames(10);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(Player.STARTED, GameScreen.soundManager.players[0].getState());
        assertEquals(1, Phone.record(2)[2]);

        game = Phone.restart();
        toPrompt();
        // Sound is on: the prompt now highlights "yes".
        assertEquals(0, game.soundPromptSelection);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(13, GameScreen.gameState);
        assertEquals(game.getText(93), GameScreen.dialogLines[0]);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(5, GameScreen.gameState);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(13, GameScreen.gameState);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(21, GameScreen.gameState);
        Phone.frames(1);
        assertTrue(Phone.loopEndsTheMidlet());
    }
}
