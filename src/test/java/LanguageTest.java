import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

public class LanguageTest {
    /**
     * Line id of a language file, as the game ships it.
     */
    static String line(String lang, int id) throws Exception {
        InputStream in = LanguageTest.class.getResourceAsStream("/" + lang + ".utf");
        byte[] data = new byte[in.available()];
        in.read(data);
        return new String(data, "UTF-8").split("\r?\n")[id];
    }

    @Test
    public void theLanguageChosenAtFirstRunOrInOptionsGivesTheTextsAndIsKept() throws Exception {
        // lang 135: the first run lists English, Italian and Spanish.
        GameScreen game = Phone.start("src/test/resources/lang135.jad");
        Phone.until(-5, 400);
        Phone.frames(2);
        assertEquals(3, GameScreen.languageCount);
        assertEquals("ITALIAN", game.languageLabels[1]);
        assertEquals("ESPAÑOL", game.languageLabels[2]);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(5, 5);
        assertEquals(line("IT", 288), game.getText(288));
        assertFalse(line("EN", 288).equals(game.getText(288)));

        // Options, language row (the third), the list's third row: Spanish.
        Phone.frames(2);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(7, 20);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(99, 5);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(555, 5);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.until(99, 5);
        assertEquals(line("ES", 298), game.getText(298));

        // The choice is saved: the next start has no language list and speaks Spanish.
        Phone.frames(2);
        GameScreen.savedLanguage = 0;
        game = Phone.restart();
        Phone.until(5, 400);
        assertEquals(3, GameScreen.savedLanguage);
        assertEquals(line("ES", 288), game.getText(288));
    }
}
