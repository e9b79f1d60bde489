/*
 * Calls the static menu and text-entry methods of MenuScreen2 and TextInput directly on made-up
 * rows, with no MIDlet running.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the menus rest on, without a running game. */
public class MenuRulesTest {

    @Test
    public void moveCursorAndFindItemIndexSkipEmptyAndDisabledEntries() {
        TextInput.allocateRows(24);
        MenuScreen2.currentGroup = 20;
        MenuScreen2.itemRows[20] = new Object[] {"A", null, "C", "D"};
        MenuScreen2.disabledRows[20] = new boolean[] {false, false, false, true};
        MenuScreen2.cursorIndex = 0;
        // From row 0, moving with 64 skips the null row 1 to reach 2, then skips the disabled row
        // 3 and wraps to 0; moving with 2 from row 0 wraps past row 3 to 2.
        MenuScreen2.moveCursor(64);
        assertEquals(2, MenuScreen2.cursorIndex);
        MenuScreen2.moveCursor(64);
        assertEquals(0, MenuScreen2.cursorIndex);
        MenuScreen2.moveCursor(2);
        assertEquals(2, MenuScreen2.cursorIndex);
        // TextBundle entry 0 is "C", which sits at row 2.
        TextBundle.texts = new String[] {"C"};
        assertEquals(2, MenuScreen2.findItemIndex(0));
    }

    @Test
    public void multiTapCyclesTheKeysLettersAndTheCursorWraps() {
        TextInput.allocateRows(24);
        TextInput.inputRows[6] = true;
        MenuScreen2.currentGroup = 6;
        TextInput.init();
        StringBuilder typed = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Five presses of key 2 give A, B, C, the digit 2 and A again in the first cell.
            TextInput.processKey(TextInput.flags('2', 0));
            typed.append(TextInput.buffer[0]);
        }
        assertEquals("ABC2A", typed.toString());
        // The cursor wraps from cell 0 back to cell 6 and then forward to 0; '#' writes a space
        // and moves on.
        TextInput.processKey(TextInput.flags(0, 2));
        assertEquals(6, TextInput.cursorPos);
        TextInput.processKey(TextInput.flags(0, 5));
        assertEquals(0, TextInput.cursorPos);
        TextInput.processKey(TextInput.flags('#', 0));
        assertEquals(' ', TextInput.buffer[0]);
        assertEquals(1, TextInput.cursorPos);
    }
}
