import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    /**
     * A new game: start, a difficulty, stage 1 (the only one open), the briefing, the loading bar
     * and its prompt, then play; once with Easy and once with Hard, whose presets reach play.
     */
    @Test
    public void newGameAppliesTheChosenDifficultyAndPlaysStageOne() throws Exception {
        Phone.toMainMenu();
        startWithDifficulty(0);
        assertEquals(15, GameScreen.optionLevel);
        assertEquals(3000, GameScreen.baseTimer);
        assertEquals(240000, GameScreen.timeLimit);

        Phone.quitToMainMenu();
        startWithDifficulty(2);
        assertEquals(17, GameScreen.optionLevel);
        assertEquals(1200, GameScreen.baseTimer);
        assertEquals(120000, GameScreen.timeLimit);
        assertEquals(18000, GameScreen.patrolTime);
    }

    private static void startWithDifficulty(int row) {
        Phone.tap(Phone.FIRE);
        Phone.until(22, 20);
        for (int i = 0; i < row; i++) {
            Phone.tap(Phone.DOWN);
        }
        int before = GameScreen.baseTimer;
        Phone.tap(Phone.FIRE);
        Phone.until(10, 20);
        // Stage select on a fresh save: stage 1 only, its name in the info box.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.LEFT);
        assertEquals(1, GameScreen.currentStage);
        assertEquals(GameScreen.midlet.screen.getText(252), GameScreen.dialogLines[0]);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(16, 20);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(20, 100);
        // The preset is copied while the stage loads, before play.
        assertEquals(before, GameScreen.baseTimer);
        Phone.frames(40);
        assertEquals("the loading prompt waits", 20, GameScreen.gameState);
        assertTrue(GameScreen.isFinishedLevel);
        Phone.tap('5');
        Phone.until(17, 5);
        Phone.frames(30);
        assertEquals(1, GameScreen.currentStage);
        assertEquals(48, GameScreen.playerX);
    }
}
