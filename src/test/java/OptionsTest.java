import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest {
    static boolean playing(int track) {
        Player p = GameScreen.soundManager.players[track];
        return p != null && p.getState() == Player.STARTED;
    }

    @Test
    public void soundHintsAndResetProgressFromOptionsAndSoundFromPause() throws Exception {
        GameScreen game = Phone.start();
        // Some progress to reset.
        GameScreen.highestUnlocked = 5;
        GameScreen.stageRecords[0] = 900;
        game.saveProgress();
        // The sound prompt: yes. The menu music plays.
        Phone.until(5, 400);
        Phone.frames(2);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(7, 20);
        assertTrue(playing(0));

        // Options (the JAD's lang 1 gives four rows: sound, hints, reset, back). Sound off stops
        // the music at once, on starts it again; hints off; reset, yes; back.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(99, 5);
        Phone.tap(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.soundEnabled);
        assertFalse(playing(0));
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(GameScreen.soundEnabled);
        assertTrue(playing(0));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.messagesEnabled);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(13, 5);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(99, 5);
        assertEquals(1, GameScreen.highestUnlocked);
        assertEquals(0, GameScreen.stageRecords[0]);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(7, 5);

        // Stage 1 (the main menu kept its options row): the stage music plays.
        Phone.tap(Phone.UP);
        Phone.playStage(1);
        assertTrue(playing(1));
        // Hints off: walking right past the stage's tutorial trigger (x 96..128) opens no dialog.
        game.keyPressed(Phone.RIGHT);
        for (int i = 0; i < 40 && !GameScreen.dialogActive; i++) {
            Phone.frames(1);
        }
        game.keyReleased(Phone.RIGHT);
        Phone.frames(1);
        assertTrue(GameScreen.playerX > 128);
        assertFalse(GameScreen.dialogActive);
        // The pause menu's sound row: the stage music stops at once.
        Phone.tap(Phone.LEFT_SOFT);
        Phone.until(6, 20);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.soundEnabled);
        assertFalse(playing(1));

        // All of it was saved.
        Phone.frames(6);
        GameScreen.soundEnabled = true;
        GameScreen.messagesEnabled = true;
        GameScreen.highestUnlocked = 5;
        GameScreen.stageRecords[0] = 900;
        Phone.restart();
        Phone.frames(1);
        assertFalse(GameScreen.soundEnabled);
        assertFalse(GameScreen.messagesEnabled);
        assertEquals(1, GameScreen.highestUnlocked);
        assertEquals(0, GameScreen.stageRecords[0]);
    }
}
