/*
 * Drives options, help and the pause menu of the running MIDlet with GameHarness key presses. It
 * checks the menu rows, the sound flags, the list offset and the player name kept in
 * PacmanCanvas.saveData, which savedName() reads back so that its survival across a restart and
 * its blanking by the reset can be shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Options, help and the pause menu, through the real MIDlet. */
public class MenusTest {

    private static String savedName() {
        char[] name = new char[7];
        for (int i = 0; i < 7; i++) {
            // Character i is read from position 28 + 2i with width 2, so the seven characters span
            // positions 28 to 41.
            name[i] = (char) Pacman.canvas.readBits(PacmanCanvas.saveData, 28 + 2 * i, 2);
        }
        return new String(name);
    }

    @Test
    public void optionsSwitchSoundSaveTheNameAndResetAfterAsking() throws Exception {
        PacmanCanvas canvas = GameHarness.startToTitle();
        GameHarness.openFromMainMenu(1, 52);
        // FIRE on the first row toggles sound, and the row's text switches between text 105
        // (muted) and text 104.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(TextBundle.texts[105], MenuScreen2.itemRows[15][0]);
        assertTrue(canvas.sound.muted);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(TextBundle.texts[104], MenuScreen2.itemRows[15][0]);
        assertFalse(canvas.sound.muted);

        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(23);
        // The second press of 2 turns A into B in the same cell, and 3 starts the next cell with
        // D; the other five cells stay blank.
        GameHarness.press('2');
        GameHarness.press('2');
        GameHarness.press('3');
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(52);
        assertEquals("BD     ", savedName());

        canvas = GameHarness.startToTitle();
        assertEquals("BD     ", savedName());
        GameHarness.openFromMainMenu(1, 52);
        // UP from the first row wraps to the reset row, which asks in state 53. DOWN then FIRE
        // declines and returns to 52; FIRE then FIRE confirms, returns to the title (3) and blanks
        // the name.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(53);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(52);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(53);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(3);
        assertEquals("       ", savedName());
    }

    @Test
    public void listScrollsByTheRowsItShows() throws Exception {
        GameHarness.startToTitle();
        MenuScreen2.itemRows[20] = new String[12];
        MenuScreen2.disabledRows[20] = new boolean[12];
        for (int i = 0; i < 12; i++) {
            MenuScreen2.itemRows[20][i] = "ROW " + i;
            MenuScreen2.disabledRows[20][i] = i < 6;
        }
        MenuScreen2.currentGroup = 20;
        MenuScreen2.cursorIndex = 11;
        MenuScreen2.listOffset = 0;
        MenuScreen2.drawY = 60;
        // the six rows shown fit the page, so the list is not scrolled
        MenuScreen2.drawItems(Image.createImage(240, 320).getGraphics(), MenuScreen2.itemRows[20]);
        assertEquals(0, MenuScreen2.listOffset);
    }

    @Test
    public void blankNameCannotBeConfirmed() throws Exception {
        GameHarness.startToTitle();
        GameHarness.openFromMainMenu(1, 52);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(23);
        GameHarness.press(GameHarness.SOFT_LEFT);
        // While the name is blank, confirming leaves the game in state 23.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(23, GameHarness.state());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(52);
    }

    @Test
    public void helpTopicScrollsWithinItsTextAndReturns() throws Exception {
        GameHarness.startToTitle();
        // Help is main-menu entry 2. Twenty DOWN presses stop at contentHeights[2], and twenty UP
        // presses stop at 0.
        GameHarness.openFromMainMenu(2, 54);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(5);
        assertEquals(2, ListView.current);
        GameHarness.presses(GameHarness.DOWN, 20);
        assertTrue(ListView.scrollY > 0);
        assertEquals(ListView.contentHeights[2], ListView.scrollY);
        GameHarness.presses(GameHarness.UP, 20);
        assertEquals(0, ListView.scrollY);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(54);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(4);
    }

    @Test
    public void pauseMenuContinuesLeavesOutNameAndResetAndQuitsAfterAsking() throws Exception {
        PacmanCanvas canvas = GameHarness.startToTitle();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(10);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(11);
        // The pause menu (11) disables sound, and continuing turns it back on.
        assertFalse(canvas.sound.enabled);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(52);
        // Options opened from pause leave out rows 1 and 3, so DOWN goes from 0 to 2 and then
        // wraps to 0.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(2, MenuScreen2.cursorIndex);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, MenuScreen2.cursorIndex);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(11);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(10);
        assertTrue(canvas.sound.enabled);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(11);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        // UP from the first row reaches quit, which asks in 18. DOWN then FIRE declines back to
        // 11, and FIRE twice quits to the title.
        GameHarness.waitState(18);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(11);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(18);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(3);
    }
}
