import static org.junit.Assert.*;

import org.junit.Test;

public class MovesBrowserTest {
    @Test
    public void unlockedMovesOpenFromExtrasAndStepOverUnlockedOnes() throws Exception {
        GameScreen game = Phone.toMainMenu();
        // Nothing unlocked: extras has two rows, the second goes back.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(89, 5);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(7, 5);

        // The first two moves unlocked in the saved progress, as stages 2 and 5 leave it.
        GameScreen.unlockedFlags[0] = true;
        GameScreen.unlockedFlags[1] = true;
        game.saveProgress();
        game = Phone.restart();
        Phone.toMainMenu();
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(89, 5);
        // Now the second row opens the moves.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(11, 5);
        assertEquals(21, GameScreen.headerTextId);
        assertEquals(game.getText(165), GameScreen.dialogLines[1]);
        // The demo script plays the move: the demo player leaves its standing action.
        int action = GameScreen.playerAction;
        boolean moved = false;
        for (int i = 0; i < 60 && !moved; i++) {
            Phone.frames(1);
            moved = GameScreen.playerAction != action;
        }
        assertTrue(moved);
        Phone.tap(Phone.RIGHT);
        assertEquals(1, GameScreen.selectedSlot);
        assertEquals(game.getText(166), GameScreen.dialogLines[1]);
        // The third move is locked: right stays.
        Phone.tap(Phone.RIGHT);
        assertEquals(1, GameScreen.selectedSlot);
        Phone.tap(Phone.LEFT);
        assertEquals(0, GameScreen.selectedSlot);
        assertEquals(game.getText(165), GameScreen.dialogLines[1]);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.until(89, 5);
        assertEquals(0, Phone.failedFrames);
    }
}
