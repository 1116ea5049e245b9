import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class StorageErrorTest {
    /**
     * On a phone whose memory is full every record write is refused: the first save shows the
     * storage-error screen (text 283), and its soft key leaves the game.
     */
    @Test
    public void aRefusedWriteShowsTheStorageErrorAndItsKeyLeaves() throws Exception {
        GameScreen game = Phone.start();
        Phone.until(5, 400);
        Phone.frames(5);
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        // Answering the sound prompt starts the menu music and saves the settings.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(Player.STARTED, GameScreen.soundManager.players[0].getState());
        Phone.until(24, 20);
        assertFalse(GameScreen.soundManager.players[0].getState() == Player.STARTED);
        assertEquals(game.getText(283), GameScreen.dialogLines[0]);
        // The right soft key is labelled with text 6.
        assertEquals(6, GameScreen.commandPrimary);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(24, GameScreen.gameState);
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(Phone.loopEndsTheMidlet());
    }
}
