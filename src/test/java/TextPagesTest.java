import static org.junit.Assert.*;

import org.junit.Test;

public class TextPagesTest {
    @Test
    public void helpAndStoryScrollAndCloseToTheirMenus() throws Exception {
        GameScreen game = Phone.toMainMenu();
        // Help: the main menu's fourth row.
        for (int i = 0; i < 3; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(9, 5);
        assertEquals(5, GameScreen.headerTextId);
        scrollDownAndUp(game);
        // The left soft key (its label "back") closes the page.
        Phone.tap(Phone.LEFT_SOFT);
        Phone.until(7, 5);
        // The story: extras, one row up, then its first row.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(89, 5);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(8, 5);
        assertEquals(20, GameScreen.headerTextId);
        scrollDownAndUp(game);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.until(89, 5);
        assertEquals(0, Phone.failedFrames);
    }

    /**
     * A word wider than its box, first in the text and after a break, is broken inside it: every
     * line fits the box and the lines hold the whole text.
     */
    @Test
    public void aWordWiderThanItsBoxBreaksInsideIt() throws Exception {
        GameScreen game = Phone.start();
        String word = "Abcdefghijklmnopqrstuvwxyz";
        GameScreen.dialogLines[0] = word + " " + word;
        game.layoutText(new int[] {-3}, new byte[] {0}, 10, 10, 60, 100, false, false, 0);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.wrappedLineCount; i++) {
            assertTrue(GameScreen.lineLabels[i].length() > 0);
            assertTrue(game.textWidth(GameScreen.lineLabels[i]) <= 60);
            text.append(GameScreen.lineLabels[i]);
        }
        assertEquals(word + word, text.toString());
    }

    /**
     * A page longer than its box: holding down scrolls it to its end, holding up back to the top.
     */
    private static void scrollDownAndUp(GameScreen game) {
        assertTrue(GameScreen.contentHeight > GameScreen.textHeight);
        assertEquals(0, GameScreen.scrollPos);
        game.keyPressed(Phone.DOWN);
        // A 10 ms frame gives the step no distance: the page stays at its top.
        game.runFrame(10);
        assertEquals(0, GameScreen.scrollPos);
        Phone.frames(2);
        assertTrue(GameScreen.scrollPos > 0);
        Phone.frames(40);
        game.keyReleased(Phone.DOWN);
        assertTrue(GameScreen.scrollPos >= GameScreen.scrollMax);
        game.keyPressed(Phone.UP);
        Phone.frames(40);
        game.keyReleased(Phone.UP);
        assertEquals(0, GameScreen.scrollPos);
    }
}
