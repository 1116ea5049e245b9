import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void keyEventsBecomeTheKeyFlags() throws Exception {
        Phone.start();
        // A new start: the first frames load the game, and no menu consumes the keys yet.
        GameScreen game = Phone.restart();
        game.keyPressed(Phone.LEFT);
        Phone.frames(1);
        assertTrue(GameScreen.keyLeftHeld);
        assertTrue(GameScreen.keyLeftPressed);
        Phone.frames(1);
        assertTrue(GameScreen.keyLeftHeld);
        assertFalse(GameScreen.keyLeftPressed);
        game.keyReleased(Phone.LEFT);
        Phone.frames(1);
        assertFalse(GameScreen.keyLeftHeld);
        assertTrue(GameScreen.keyLeftReleased);
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(GameScreen.keySoftPressed);
        assertFalse(GameScreen.keySelectPressed);
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(GameScreen.keySelectPressed);
        Phone.tap(Phone.FIRE);
        assertTrue(GameScreen.keyFirePressed);
        Phone.tap('8');
        assertTrue(GameScreen.keyDownPressed);
    }
}
