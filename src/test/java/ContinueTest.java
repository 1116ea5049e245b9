import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    /**
     * Progress saved when the game is left (stages 1..4 open, last played 3, a best score on 2)
     * comes back after a restart in stage select, and an unlocked stage can be played.
     */
    @Test
    public void savedProgressComesBackInStageSelect() throws Exception {
        GameScreen game = Phone.toMainMenu();
        GameScreen.highestUnlocked = 4;
        GameScreen.lastPlayedStage = 3;
        GameScreen.stageRecords[1] = 2500;
        // Exit from the main menu: back, yes; leaving saves settings and progress.
        Phone.tap(Phone.LEFT_SOFT);
        Phone.until(13, 20);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(21, 20);
        GameScreen.highestUnlocked = 1;
        GameScreen.lastPlayedStage = 1;
        GameScreen.currentStage = 1;
        GameScreen.stageRecords[1] = 0;

        Phone.restart();
        Phone.toMainMenu();
        Phone.tap(Phone.FIRE);
        Phone.until(22, 20);
        Phone.tap(Phone.FIRE);
        Phone.until(10, 20);
        assertEquals(3, GameScreen.currentStage);
        assertEquals(game.getText(254), GameScreen.dialogLines[0]);
        Phone.tap(Phone.LEFT);
        assertEquals(2, GameScreen.currentStage);
        assertEquals(game.getText(253), GameScreen.dialogLines[0]);
        assertEquals(game.getText(32) + "2500", GameScreen.dialogLines[1]);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        assertEquals(4, GameScreen.currentStage);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT);

        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(16, 20);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(20, 100);
        Phone.frames(40);
        Phone.tap('5');
        Phone.until(17, 5);
        Phone.frames(30);
        assertEquals(2, GameScreen.currentStage);
        assertTrue(GameScreen.playerX > 16);
    }
}
