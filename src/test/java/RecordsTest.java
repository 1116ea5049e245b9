import static org.junit.Assert.*;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void settingsAndProgressComeBackAfterARestart() throws Exception {
        GameScreen game = Phone.start();
        GameScreen.creditsShown = true;
        GameScreen.messagesEnabled = false;
        GameScreen.optionLevel = 17;
        GameScreen.continues = 3;
        game.saveSettings();
        GameScreen.altCostume = true;
        GameScreen.difficultyLevel = 4;
        GameScreen.highestUnlocked = 5;
        GameScreen.unlockedFlags[2] = true;
        GameScreen.stageRecords[3] = 1234;
        game.saveProgress();
        GameScreen.creditsShown = false;
        GameScreen.messagesEnabled = true;
        GameScreen.optionLevel = 15;
        GameScreen.continues = 0;
        GameScreen.altCostume = false;
        GameScreen.difficultyLevel = 1;
        GameScreen.highestUnlocked = 1;
        GameScreen.unlockedFlags[2] = false;
        GameScreen.stageRecords[3] = 0;

        Phone.restart();
        Phone.frames(1);

        assertTrue(GameScreen.creditsShown);
        assertFalse(GameScreen.messagesEnabled);
        assertEquals(17, GameScreen.optionLevel);
        assertEquals(3, GameScreen.continues);
        assertTrue(GameScreen.altCostume);
        assertEquals(4, GameScreen.difficultyLevel);
        assertEquals(4, GameScreen.currentStage);
        assertEquals(5, GameScreen.highestUnlocked);
        assertTrue(GameScreen.unlockedFlags[2]);
        assertEquals(1234, GameScreen.stageRecords[3]);
    }
}
