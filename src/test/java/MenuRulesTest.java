import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the menus rest on, without a running game. */
public class MenuRulesTest {

    @Test
    public void moveCursorSkipsEmptyAndDisabledEntries() {
        TextInput.allocateRows(24);
        MenuScreen2.currentGroup = 20;
        MenuScreen2.itemRows[20] = new Object[] {"A", null, "C", "D"};
        MenuScreen2.disabledRows[20] = new boolean[] {false, false, false, true};
        MenuScreen2.cursorIndex = 0;
        MenuScreen2.moveCursor(64);
        assertEquals(2, MenuScreen2.cursorIndex);
        MenuScreen2.moveCursor(64);
        assertEquals(0, MenuScreen2.cursorIndex);
        MenuScreen2.moveCursor(2);
        assertEquals(2, MenuScreen2.cursorIndex);
    }
}
