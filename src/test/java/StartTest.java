/*
 * Checks how key events become per-frame flags. A press sets held and pressed for one frame, the
 * next frame keeps only held, and a release clears held and sets released.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void keyEventsBecomeTheKeyFlags() throws Exception {
        GameScreen game = Phone.toMainMenu();
        // Two fire taps go from the main menu through state 22 to stage select, state 10.
        Phone.tap(Phone.FIRE);
        Phone.until(22, 20);
        Phone.tap(Phone.FIRE);
        // Stage select reads the flags in updateFrame and draws no menu that would consume them.
        Phone.until(10, 20);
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
        // A digit key, '8', also sets keyDownPressed.
        Phone.tap('8');
        assertTrue(GameScreen.keyDownPressed);
        Phone.tap(Phone.UP);
        assertTrue(GameScreen.keyUpPressed);
    }
}
