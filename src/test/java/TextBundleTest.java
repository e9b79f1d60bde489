/*
 * Checks TextBundle's wrapping and the language switch on a MIDlet started to the title once for
 * the whole class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextBundleTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startToTitle();
    }

    @Test
    public void wrapKeepsWordsWholeAndCentring() {
        int width = FontManager.instance.getStringWidth("aaa bbb", (byte) 1);
        // At the width of "aaa bbb" the third word wraps and the %C% prefix is repeated on the new
        // line; an empty string stays one empty line and a word wider than the width stays whole.
        assertArrayEquals(new String[] {"%C%aaa bbb", "%C%ccc", "", "abcdefgh"},
                TextBundle.wrapList(new String[] {"%C%aaa bbb ccc", "", "abcdefgh"}, null, width, 0));
        assertArrayEquals(new String[] {"abcdefgh"}, TextBundle.wrapList(new String[] {"abcdefgh"}, null, 5, 0));
    }

    @Test
    public void germanReplacesTheMenuTexts() {
        // Expects English at the start and leaves German behind.
        assertEquals("en", Pacman.canvas.getTitle());
        GameHarness.openFromMainMenu(1, 52);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(55);
        // From state 55 the second option returns to 52 with the rows of list 15 and the main
        // menu's first row in German.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(52);
        assertArrayEquals(new Object[] {"TON AN", "NAME EINGEBEN", "SPRACHE", "PUNKTE L\u00d6SCHEN"}, MenuScreen2.itemRows[15]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(4);
        assertEquals("SPIELEN", MenuScreen2.itemRows[1][0]);
    }
}
