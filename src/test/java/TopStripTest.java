import static org.junit.Assert.*;

import org.junit.Test;

public class TopStripTest {
    @Test
    public void theStripAboveThePlayViewShowsEachFramesTextAlone() throws Exception {
        Phone.toMainMenu();
        GameScreen.highestUnlocked = 14;
        // Stage 6: the count and the clock are drawn into the 36 rows above the sky band.
        Phone.playStage(6);
        Phone.frames(1);
        String clock = GameScreen.clockText;
        int time = GameScreen.timeLimit;
        int[] first = Phone.rows(0, 36);
        Phone.frames(50);
        assertFalse(clock.equals(GameScreen.clockText));
        // The clock set back one frame before: the same texts, drawn over the later ones.
        GameScreen.timeLimit = time + 50;
        Phone.frames(1);
        assertEquals(clock, GameScreen.clockText);
        assertArrayEquals("the count and the clock without the digits of the seconds since", first, Phone.rows(0, 36));
    }
}
