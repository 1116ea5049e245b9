import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest {
    /**
     * Walks at the boss and strikes, fire every fourth frame, until play ends.
     */
    static void fightBoss(GameScreen game, int max) {
        int held = 0;
        for (int i = 0; i < max && GameScreen.gameState == 17; i++) {
            int dx = GameScreen.enemyX[0] - GameScreen.playerX;
            int want = dx < -20 ? Phone.LEFT : dx > 20 ? Phone.RIGHT : 0;
            if (want != held) {
                if (held != 0) {
                    game.keyReleased(held);
                }
                if (want != 0) {
                    game.keyPressed(want);
                }
                held = want;
            }
            if (i % 4 == 0) {
                game.keyPressed(Phone.FIRE);
            } else if (i % 4 == 1) {
                game.keyReleased(Phone.FIRE);
            }
            Phone.frames(1);
        }
        if (held != 0) {
            game.keyReleased(held);
        }
        game.keyReleased(Phone.FIRE);
    }

    /**
     * From stage select: stage 1, the outfit choice (left or right), start, up to play.
     */
    static void playWithChoice(int key) {
        assertEquals(10, GameScreen.gameState);
        while (GameScreen.currentStage > 1) {
            Phone.tap(Phone.LEFT);
        }
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(12, GameScreen.gameState);
        assertEquals(77, GameScreen.headerTextId);
        Phone.tap(key);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(16, GameScreen.gameState);
        Phone.until(20, 100);
        for (int i = 0; i < 100 && GameScreen.gameState != 17; i++) {
            Phone.tap('5');
            Phone.frames(4);
        }
        Phone.until(17, 1);
    }

    @Test
    public void finishingStage14ShowsTheEndingAndThenTheOutfitChoice() throws Exception {
        GameScreen game = Phone.toMainMenu();
        // Without the cheat property the cheat code does nothing.
        Phone.tap('9');
        Phone.tap('1');
        Phone.tap('1');
        Phone.tap('4');
        assertFalse(GameScreen.fightMode);
        GameScreen.highestUnlocked = 14;
        Phone.playStage(14);
        fightBoss(game, 4000);
        Phone.until(18, 200);
        assertEquals(14, GameScreen.currentStage);
        // Results, fire: the ending text, then the main menu.
        Phone.tap(Phone.FIRE);
        assertEquals(23, GameScreen.gameState);
        assertEquals(game.getText(158).toUpperCase(), GameScreen.dialogLines[0]);
        assertTrue(GameScreen.fightMode);
        Phone.tap(Phone.FIRE);
        Phone.until(7, 100);
        // Stage select now leads to the choice screen: left/right move the frame, back returns.
        Phone.tap(Phone.FIRE);
        Phone.until(22, 20);
        Phone.tap(Phone.FIRE);
        Phone.until(10, 20);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(12, GameScreen.gameState);
        Phone.tap(Phone.RIGHT);
        assertTrue(GameScreen.altCostume);
        Phone.tap(Phone.LEFT);
        assertFalse(GameScreen.altCostume);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(10, GameScreen.gameState);
        int failed = Phone.failedFrames;
        // Stage 1 in the usual outfit: the tutorial script runs, energy stays full.
        playWithChoice(Phone.LEFT);
        assertFalse(GameScreen.altCostume);
        Phone.frames(60);
        assertEquals(17, GameScreen.gameState);
        assertEquals(0, GameScreen.idleAction);
        assertEquals(1024, GameScreen.energy);
        Phone.quitToMainMenu();
        Phone.tap(Phone.FIRE);
        Phone.until(22, 20);
        Phone.tap(Phone.FIRE);
        Phone.until(10, 20);
        // Stage 1 in the other outfit: the other stance, and energy drains as time goes by.
        playWithChoice(Phone.RIGHT);
        assertTrue(GameScreen.altCostume);
        assertEquals(1, GameScreen.idleAction);
        int energy = GameScreen.energy;
        Phone.frames(60);
        assertEquals(17, GameScreen.gameState);
        assertTrue(GameScreen.altCostume);
        assertTrue(GameScreen.energy < energy);
        // Stage 1's open door is drawn in both.
        assertEquals(failed, Phone.failedFrames);
    }
}
