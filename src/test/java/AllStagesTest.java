import static org.junit.Assert.*;

import org.junit.Test;

public class AllStagesTest {
    /**
     * A new game played through all 14 stages in order, each chosen in stage select as the game
     * offers it: the door stages (1, 2, 4, 7, 8, 11) by knocking out every thug and walking into
     * the door, stage 5 by rescuing six people, stage 6 by catching ten, the wave stage 9 by
     * knocking out thugs until none is left to come, the boss stages 3, 12, 13 and 14 by striking
     * the boss down and stage 10 by swinging into its hovering boss, then slamming and striking it
     * on the ground. Every stage ends through the banner, the unlock screen on the first finish
     * of 2, 5, 6 and 7, and the results, and opens the next one; after stage 14 fire shows the
     * ending, then the main menu.
     */
    @Test
    public void everyStageIsPlayedToItsEnd() throws Exception {
        GameScreen game = Phone.toMainMenu();
        // The game's random choices (finishing keys, spawns) repeat from run to run.
        GameScreen.random.setSeed(Long.getLong("seed", 1));
        Phone.playStage(1);
        for (int stage = 1; stage <= 14; stage++) {
            String at = "stage " + stage;
            assertEquals(at, stage, GameScreen.currentStage);
            assertEquals(at, 17, GameScreen.gameState);
            Play.banner = null;
            switch (stage) {
                case 1:
                    Play.tutorial(2000);
                    break;
                case 5:
                    Play.rescue(3000);
                    assertEquals(at, 0, GameScreen.rescueRemaining);
                    break;
                case 6:
                    Play.collect(6000);
                    assertEquals(at, 0, GameScreen.collectRemaining);
                    break;
                case 3:
                case 12:
                case 13:
                case 14:
                    Play.boss(6000);
                    assertTrue(at, GameScreen.enemyHealth[0] <= 0);
                    break;
                case 9:
                    Play.wave(6000);
                    assertTrue(at, GameScreen.enemyBudget <= 0);
                    assertEquals(at, 0, GameScreen.enemyCount);
                    break;
                case 10:
                    Play.hoverBoss(2000);
                    assertTrue(at, GameScreen.enemyHealth[0] <= 0);
                    break;
                default:
                    Play.toDoor(3000);
            }
            assertEquals(at, game.getText(187 + stage), Play.banner);
            if (stage == 2 || stage == 5 || stage == 6 || stage == 7) {
                int move = stage == 2 ? 0 : stage - 4;
                assertEquals(at, 11, GameScreen.gameState);
                assertTrue(at, GameScreen.unlockedFlags[move]);
                Phone.tap(Phone.LEFT_SOFT);
            }
            Phone.until(18, 5);
            assertEquals(at, GameScreen.totalScore, GameScreen.stageRecords[stage - 1]);
            assertEquals(at, Math.min(stage + 1, 14), GameScreen.highestUnlocked);
            Phone.tap(Phone.FIRE);
            if (stage < 14) {
                Phone.until(10, 40);
                Play.startShownStage();
            }
        }
        Phone.until(23, 5);
        assertTrue(GameScreen.fightMode);
        Phone.tap(Phone.FIRE);
        Phone.until(7, 40);
    }
}
