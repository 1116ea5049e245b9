import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest {
    /**
     * Stage 1 from a new game: right walks, the jump zone stops the walk and allows only up, a
     * refused key opens hint 231 once, the zone hint below the view changes as the player goes
     * on, and the door shows the stage's closing banner and ends the stage.
     */
    @Test
    public void stageOneTeachesStepByStep() throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.playStage(1);
        assertEquals(game.getText(227), GameScreen.dialogLines[0]);
        int startX = GameScreen.playerX;
        // Right walks up to the jump zone; the start's one-shot dialog is closed with fire.
        game.keyPressed(Phone.RIGHT);
        for (int i = 0; i < 200 && !GameScreen.keyHints[1]; i++) {
            if (GameScreen.pendingAction != 0) {
                Phone.tap(Phone.FIRE);
            } else {
                Phone.frames(1);
            }
        }
        game.keyReleased(Phone.RIGHT);
        Phone.frames(10);
        assertTrue(GameScreen.playerX > startX + 100);
        assertEquals(game.getText(232), GameScreen.dialogLines[0]);
        // Right is refused here: the first press opens hint 231, and the player does not move.
        int x = GameScreen.playerX;
        Phone.tap(Phone.RIGHT);
        assertEquals(1, GameScreen.pendingAction);
        assertEquals(game.getText(231), GameScreen.dialogLines[0]);
        for (int i = 0; i < 100 && GameScreen.pendingAction != 0; i++) {
            Phone.tap(Phone.FIRE);
        }
        assertEquals(0, GameScreen.pendingAction);
        // A second refused press opens no hint.
        Phone.tap(Phone.RIGHT);
        Phone.frames(5);
        assertEquals(0, GameScreen.pendingAction);
        assertEquals(x, GameScreen.playerX);
        // Up jumps; in the air right is allowed again and the next zones' hints follow.
        game.keyPressed(Phone.RIGHT);
        Phone.tap(Phone.UP);
        for (int i = 0; i < 10 && GameScreen.playerY == 192; i++) {
            Phone.frames(1);
        }
        assertTrue(GameScreen.playerY < 192);
        assertEquals(game.getText(250), GameScreen.dialogLines[0]);
        boolean attackHint = false;
        boolean banner = false;
        // On to the door: fire when a thug engages, then left throws the grabbed thug.
        for (int i = 0; i < 1500 && GameScreen.gameState == 17; i++) {
            attackHint |= game.getText(228).equals(GameScreen.dialogLines[0]);
            banner |= GameScreen.alertShown && game.getText(188).equals(GameScreen.dialogLines[0]);
            if (GameScreen.pendingAction != 0 || GameScreen.keyHints[5]) {
                Phone.tap(Phone.FIRE);
            } else if (GameScreen.keyHints[3]) {
                Phone.tap(Phone.LEFT);
            } else {
                Phone.frames(1);
            }
        }
        game.keyReleased(Phone.RIGHT);
        assertTrue(attackHint);
        assertTrue(banner);
        assertEquals(18, GameScreen.gameState);
    }
}
