import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class PauseTest {
    /**
     * In play, the left soft key and hiding the application open the pause menu on its first row
     * (node 17, Resume); nothing moves while it is open; Resume and back continue play where it
     * stopped.
     */
    @Test
    public void pauseFreezesPlayAndResumeGoesOn() throws Exception {
        GameScreen game = Phone.toMainMenu();
        GameScreen.highestUnlocked = 2;
        Phone.playStage(2);
        walkRight(10);
        int[] hud = Phone.rows(188, 20);

        Phone.tap(Phone.LEFT_SOFT);
        assertPausedOnRow(0);
        String frozen = snapshot();
        game.keyPressed(Phone.RIGHT);
        Phone.frames(40);
        game.keyReleased(Phone.RIGHT);
        assertEquals(frozen, snapshot());
        // Rows and table nodes move together: row 2 is node 19.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertPausedOnRow(2);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals("Resume", 17, GameScreen.gameState);
        assertEquals(frozen, snapshot());
        Phone.frames(2);
        assertArrayEquals("the HUD without the menu's soft-key labels", hud, Phone.rows(188, 20));
        int x = GameScreen.playerX;
        walkRight(10);
        assertTrue(GameScreen.playerX > x);

        // Hidden by the phone: the pause menu opens on its first row, whatever row was used last.
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals("back", 17, GameScreen.gameState);
        game.hideNotify();
        Phone.frames(1);
        assertPausedOnRow(0);
        frozen = snapshot();
        Phone.frames(40);
        game.showNotify();
        Phone.frames(1);
        assertEquals(frozen, snapshot());
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals("back", 17, GameScreen.gameState);

        GameScreen.midlet.pauseApp();
        Phone.frames(1);
        assertPausedOnRow(0);
        Phone.tap(Phone.FIRE);
        assertEquals(frozen, snapshot());
        walkRight(10);
        assertTrue(GameScreen.playerX > x + 10);
    }

    private static void walkRight(int frames) {
        GameScreen.midlet.screen.keyPressed(Phone.RIGHT);
        Phone.frames(frames);
        GameScreen.midlet.screen.keyReleased(Phone.RIGHT);
        Phone.frames(10);
    }

    private static void assertPausedOnRow(int row) {
        assertEquals(6, GameScreen.gameState);
        assertEquals(row, GameScreen.midlet.screen.settingsSelection);
        assertEquals(17 + row, GameScreen.currentIndex);
    }

    private static String snapshot() {
        return GameScreen.playerX + "," + GameScreen.playerY + " t" + GameScreen.levelTime + " e" + GameScreen.energy
                + " cam " + GameScreen.viewX + "," + GameScreen.viewY + " enemies " + GameScreen.enemyCount
                + Arrays.toString(GameScreen.enemyX) + Arrays.toString(GameScreen.enemyY);
    }
}
