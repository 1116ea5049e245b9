/*
 * Loads each of the 14 stages in turn and checks, after 30 frames of play, that the stage number,
 * play state, player position, floor contact and full energy are right, then checks the goal that
 * stage's kind sets up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelsTest {
    /**
     * Every stage, chosen in stage select once all are unlocked, loads into play with the player
     * standing on the floor near the level's left end and the goal its rules count.
     */
    @Test
    public void everyStageLoadsIntoPlay() throws Exception {
        Phone.toMainMenu();
        GameScreen.highestUnlocked = 14;
        for (int stage = 1; stage <= 14; stage++) {
            if (stage > 1) {
                // Stage 1 starts from the main menu reached above; each later stage first leaves
                // play back to it.
                Phone.quitToMainMenu();
            }
            Phone.playStage(stage);
            Phone.frames(30);
            String at = "stage " + stage;
            assertEquals(at, stage, GameScreen.currentStage);
            assertEquals(at, 17, GameScreen.gameState);
            assertTrue(at, GameScreen.playerX > 16 && GameScreen.playerX < 160);
            // The map is sampled 8 pixels below the player's position.
            int below = GameScreen.mapIndexAt(GameScreen.playerX, GameScreen.playerY + 8);
            // Bit 4 of the tile value is the floor test here.
            assertTrue(at + " stands on a floor tile", (GameScreen.mapTiles[below] & 4) != 0);
            assertEquals(at, 1024, GameScreen.energy);
            switch (stage) {
                case 5:
                    assertEquals(at, 6, GameScreen.rescueRemaining);
                    break;
                case 6:
                    assertEquals(at, 10, GameScreen.collectRemaining);
                    break;
                case 3:
                case 10:
                case 12:
                case 13:
                case 14:
                    assertTrue(at, GameScreen.bossFight);
                    break;
                case 9:
                    assertTrue(at, GameScreen.enemyBudget > 0);
                    break;
                // Stages not listed above must have a door ahead of the player and at least one
                // enemy.
                default:
                    assertTrue(at, GameScreen.hasDoor);
                    assertTrue(at, GameScreen.doorX > GameScreen.playerX);
                    assertTrue(at, GameScreen.enemyCount > 0);
            }
        }
    }
}
