import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest {
    /**
     * Types the cheat code on the keypad: 9, 1, 1, then the digit that picks the cheat.
     */
    static void cheat(char digit) {
        Phone.tap('9');
        Phone.tap('1');
        Phone.tap('1');
        Phone.tap(digit);
    }

    @Test
    public void theCheatCodeWorksWhenTheJadTurnsItOn() throws Exception {
        GameScreen game = Phone.start("src/test/resources/cheat.jad");
        Phone.toMainMenu();
        assertTrue(GameScreen.cheatMode);
        // 2: every move unlocked; the extras menu gets its move-demo row.
        cheat('2');
        for (int i = 0; i < 4; i++) {
            assertTrue(GameScreen.unlockedFlags[i]);
        }
        assertTrue(game.movesUnlocked);
        assertEquals(0x3000000, GameScreen.menuEntries[14] & 0x3000000);
        Phone.playStage(1);
        // 8: the tutorial no longer holds keys back, and running out of energy is no fail.
        cheat('8');
        assertTrue(GameScreen.debugDisplay);
        Phone.tap(Phone.LEFT);
        assertTrue(GameScreen.keyLeftPressed);
        // 5: the player's energy drops to 0 at once.
        cheat('5');
        assertEquals(0, GameScreen.energy);
        Phone.frames(100);
        assertEquals(17, GameScreen.gameState);
        assertFalse(GameScreen.cameraLocked);
        cheat('8');
        assertFalse(GameScreen.debugDisplay);
        cheat('5');
        Phone.until(19, 200);
        assertEquals(game.getText(285), GameScreen.objectiveText);
        Phone.tap(Phone.FIRE);
        Phone.until(17, 100);
        // 6 sets cheatWin, which nothing reads; 7 is no cheat. Play goes on.
        cheat('6');
        assertTrue(GameScreen.cheatWin);
        cheat('7');
        assertEquals(0, GameScreen.cheatIndex);
        Phone.frames(20);
        assertEquals(17, GameScreen.gameState);
        // 3: the stage ends as if its exit were reached: banner, results, next stage open.
        cheat('3');
        for (int i = 0; i < 100 && GameScreen.gameState == 17; i++) {
            Phone.tap(Phone.FIRE);
            Phone.frames(4);
        }
        Phone.until(18, 100);
        assertEquals(2, GameScreen.highestUnlocked);
        // 4: the outfit choice before a stage, as after the last stage.
        cheat('4');
        assertTrue(GameScreen.fightMode);
        Phone.tap(Phone.FIRE);
        Phone.until(10, 100);
        Phone.frames(2);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(12, GameScreen.gameState);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(10, GameScreen.gameState);
        // 1: the last stage is stored as the one to go on from; after an exit and a new start,
        // stage select opens on stage 14.
        cheat('1');
        assertEquals(14, GameScreen.lastPlayedStage);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.until(22, 20);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.until(7, 20);
        Phone.frames(2);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(13, GameScreen.gameState);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(21, GameScreen.gameState);
        Phone.restart();
        Phone.until(5, 400);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(7, 20);
        Phone.tap(Phone.FIRE);
        Phone.until(22, 20);
        Phone.tap(Phone.FIRE);
        Phone.until(10, 20);
        assertEquals(14, GameScreen.currentStage);
        assertEquals(game.getText(265), GameScreen.dialogLines[0]);
    }
}
