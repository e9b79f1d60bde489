/*
 * Starts the MIDlet through GameHarness and walks its first screens by key presses, checking the
 * game state after each step. The first test expects the first start to ask for language and
 * sound, and the second start in the same test to skip the language question. The other two start
 * straight at the title and check which keys open, leave or quit the menus.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The start, the title screen and the main menu. */
public class StartTest {

    /** Records each state the game passes through until it reaches the one awaited. */
    private static List<Integer> statesUntil(int last) {
        // Polls the state and adds it only when it differs from the last one recorded, so a state
        // held over many polls appears once; a state passed between two polls is missed, and after
        // twenty seconds the list is returned even if last never came.
        List<Integer> seen = new ArrayList<Integer>();
        GameHarness.waitFor(() -> {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != GameHarness.state()) {
                seen.add(GameHarness.state());
            }
            return GameHarness.state() == last;
        }, 20000);
        return seen;
    }

    @Test
    public void firstStartAsksLanguageAndSoundThenSecondStartSpeaksTheSavedLanguage() throws Exception {
        GameHarness.start();
        List<Integer> seen = statesUntil(0);
        // Before reaching state 0 the first start passes through states 2 and 50.
        assertTrue(seen.toString(), seen.contains(2) && seen.contains(50));
        assertArrayEquals(new Object[] {"ENGLISH", "DEUTSCH"}, MenuScreen2.itemRows[0]);
        // DOWN on the first of the two languages leaves the cursor on it.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, MenuScreen2.cursorIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(51);
        assertEquals("en", Pacman.canvas.getTitle());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(3);
        assertEquals(10, PacmanCanvas.regs[47]);

        GameHarness.start();
        // The saved language is used: the second start reaches 51 without passing state 0.
        assertFalse(statesUntil(51).contains(0));
        assertEquals("en", Pacman.canvas.getTitle());
    }

    @Test
    public void titleOpensMenuStartsGameAndQuitsOnlyOnYes() throws Exception {
        PacmanCanvas canvas = GameHarness.startToTitle();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(4);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(10);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(11);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(18);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(3);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(14);
        // In the quit question DOWN then FIRE keeps the game running and returns to state 3; FIRE
        // without DOWN ends it.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(3);
        assertTrue(canvas.running);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(14);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> !canvas.running, 5000));
    }

    @Test
    public void mainMenuWrapsAndOpensItsEntries() throws Exception {
        GameHarness.startToTitle();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(4);
        // UP from the first row wraps to the last, and DOWN from the last wraps to the first.
        int last = MenuScreen2.itemRows[1].length - 1;
        GameHarness.press(GameHarness.UP);
        assertEquals(last, MenuScreen2.cursorIndex);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, MenuScreen2.cursorIndex);
        // The second entry opens state 52 and the third 54; SOFT_RIGHT returns to the menu with
        // the cursor where it was, and from the menu to the title.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(52);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(4);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(54);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(4);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(3);
    }
}
