/*
 * Writes the settings with saveSettings and the progress with saveProgress, then overwrites every
 * saved field in memory. It restarts the game and checks that each value comes back from storage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void settingsAndProgressComeBackAfterARestart() throws Exception {
        GameScreen game = Phone.start();
        GameScreen.soundEnabled = true;
        GameScreen.messagesEnabled = false;
        GameScreen.optionLevel = 17;
        GameScreen.savedLanguage = 3;
        game.saveSettings();
        GameScreen.altCostume = true;
        GameScreen.lastPlayedStage = 4;
        GameScreen.highestUnlocked = 5;
        GameScreen.unlockedFlags[2] = true;
        GameScreen.stageRecords[3] = 1234;
        game.saveProgress();
        // Each field gets a different value in memory, so the checks after the restart can only
        // pass if the values were read back from the stored records.
        GameScreen.soundEnabled = false;
        GameScreen.messagesEnabled = true;
        GameScreen.optionLevel = 15;
        GameScreen.savedLanguage = 0;
        GameScreen.altCostume = false;
        GameScreen.lastPlayedStage = 1;
        GameScreen.highestUnlocked = 1;
        GameScreen.unlockedFlags[2] = false;
        GameScreen.stageRecords[3] = 0;

        Phone.restart();
        Phone.frames(1);

        assertTrue(GameScreen.soundEnabled);
        assertFalse(GameScreen.messagesEnabled);
        assertEquals(17, GameScreen.optionLevel);
        assertEquals(3, GameScreen.savedLanguage);
        assertTrue(GameScreen.altCostume);
        assertEquals(4, GameScreen.lastPlayedStage);
        // currentStage is never set before the save here; after the restart it takes the saved
        // lastPlayedStage, 4, as the stage shown.
        assertEquals(4, GameScreen.currentStage);
        assertEquals(5, GameScreen.highestUnlocked);
        assertTrue(GameScreen.unlockedFlags[2]);
        assertEquals(1234, GameScreen.stageRecords[3]);
    }
}
