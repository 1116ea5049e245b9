import static org.junit.Assert.*;

import org.junit.Test;

public class StageEndTest {
    /**
     * A new game: stage 1 ends at its door, stage 2 at its door once both thugs are knocked out.
     * Each end shows the stage's banner, then (stage 2's first finish) the unlocked move, then the
     * results with the score calculateScore adds up; the best score and the next stage are kept
     * and saved, fire goes on to stage select and the left soft key to the main menu.
     */
    @Test
    public void aFinishedStageShowsBannerUnlockResultsAndSavesTheNextStage() throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.playStage(1);
        Play.banner = null;
        Play.tutorial(1500);
        assertEquals("stage 1's banner", game.getText(188), Play.banner);
        assertEquals(18, GameScreen.gameState);
        assertTrue(GameScreen.levelComplete);
        int score = 100 + (GameScreen.energy * 500 >> 10) - Math.min(GameScreen.levelTime * 66 >> 16, 3600)
                + GameScreen.enemyKillCount * 80 + GameScreen.tierOneKillCount * 120 + GameScreen.tierTwoKillCount * 200
                + GameScreen.bossKillCount * 500 + GameScreen.bonusCount * 30 + GameScreen.knockoutCount * 40;
        assertEquals(Math.max(score, 0), GameScreen.totalScore);
        assertEquals(GameScreen.totalScore, GameScreen.stageRecords[0]);
        assertEquals(2, GameScreen.highestUnlocked);
        assertEquals(2, GameScreen.currentStage);
        // Fire: stage select, on stage 2 now.
        Phone.tap(Phone.FIRE);
        Phone.until(10, 40);
        assertEquals(2, GameScreen.currentStage);
        assertEquals(game.getText(253), GameScreen.dialogLines[0]);

        Play.startShownStage();
        assertEquals(2, GameScreen.enemyCount);
        assertFalse(GameScreen.doorOpen);
        Play.banner = null;
        Play.toDoor(800);
        assertEquals("stage 2's banner", game.getText(189), Play.banner);
        // The first finish of stage 2 unlocks move 0 and shows it before the results.
        assertEquals(11, GameScreen.gameState);
        assertTrue(GameScreen.unlockedFlags[0]);
        assertEquals(game.getText(165), GameScreen.dialogLines[1]);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.until(18, 5);
        // Both thugs (type 0) were knocked out: 80 points each in the score.
        assertEquals(2, GameScreen.enemyKillCount);
        assertEquals(GameScreen.totalScore, GameScreen.stageRecords[1]);
        assertTrue(GameScreen.totalScore > 200);
        assertEquals(3, GameScreen.highestUnlocked);
        // The left soft key: the main menu.
        Phone.tap(Phone.LEFT_SOFT);
        Phone.until(7, 40);

        // The progress record holds both best scores, the unlocked move and the next stage.
        short first = GameScreen.stageRecords[0];
        short second = GameScreen.stageRecords[1];
        Phone.restart();
        Phone.frames(1);
        assertEquals(3, GameScreen.highestUnlocked);
        // The last stage played comes back as the stage shown in stage select.
        assertEquals(2, GameScreen.currentStage);
        assertEquals(first, GameScreen.stageRecords[0]);
        assertEquals(second, GameScreen.stageRecords[1]);
        assertTrue(GameScreen.unlockedFlags[0]);
    }
}
