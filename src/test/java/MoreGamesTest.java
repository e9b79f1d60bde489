/*
 * Drives the More games catalog through the running MIDlet and checks what MenuScreen shows and
 * what NetworkThread fetches or sends. Before each test a local server process from
 * catalog_server.py is started on port 8703, writing to a fresh temp log that sendToPhone reads
 * back, and after each test it is destroyed and awaited. Each test calls open(), which leaves the
 * catalog in screen; key() then feeds it key codes and waits on its state field, while text() and
 * items() read its private titleLines and itemLines by reflection. The catalog's own state numbers
 * are separate from GameHarness.state(), the game's state.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Main menu, More games: the catalog (MenuScreen, NetworkThread) with the catalog server's stand-in. */
public class MoreGamesTest {
    private Process server;
    private File serverLog;
    private MenuScreen screen;

    @Before
    public void startServer() throws Exception {
        serverLog = File.createTempFile("catalog", ".log");
        server = GameHarness.startStub("catalog_server.py", 8703, serverLog);
    }

    @After
    public void stopServer() throws Exception {
        // serverDown and backFromAGroupOfOneGameGoesToTheNextGroup call this themselves first; a
        // second destroy on an ended process has no effect and waitFor returns at once.
        server.destroy();
        server.waitFor();
    }

    /** Starts the MIDlet, with these descriptor lines, and opens Main menu, More games. */
    private void open(String... overrides) throws Exception {
        GameHarness.startToTitle(overrides);
        GameHarness.sleep(500);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(4);
        // Steps down the main menu until the row under the cursor is text 117; the loop has no
        // bound, so that entry must be in the menu.
        while (!MenuScreen2.itemRows[1][MenuScreen2.cursorIndex].equals(TextBundle.texts[117])) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        // Waits up to five seconds for a MenuScreen to be current and in state 2, the state every
        // test expects the catalog to open in.
        assertTrue(GameHarness.waitFor(() -> current() instanceof MenuScreen && ((MenuScreen) current()).state == 2, 5000));
        screen = (MenuScreen) current();
    }

    private static Object current() {
        // The screen the emulator shows now, which is Pacman.canvas once the catalog is left.
        return Display.getDisplay(Pacman.canvas.midlet).getCurrent();
    }

    /** Presses a key on the catalog and waits until the catalog took it and is in the state it leads to. */
    private void key(int code, int state) {
        screen.keyPressed(code);
        // The wait also needs commandPending to be false, so a matching state is not taken as done
        // while the catalog still marks a command as pending.
        assertTrue("state " + screen.state + ", expected " + state, GameHarness.waitFor(() -> {
            try {
                // Any reflection error makes this poll false, so waitFor tries again until its
                // five seconds run out and the assert reports the state it saw.
                return !(Boolean) field(screen, "commandPending") && screen.state == state;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        GameHarness.sleep(100);
    }

    private Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the name must be declared
        // there and not inherited; setAccessible lets private fields be read.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The title, the game's text or the message on the screen. */
    private String text() throws Exception {
        // Joins the wrapped lines with spaces, so a game page whose lines are "Galaga" and "Fight
        // off the alien swarm" reads back as one string beginning "Galaga Fight off the alien
        // swarm".
        return String.join(" ", (String[]) field(screen, "titleLines"));
    }

    /** The entries of the group's list. */
    private String items() throws Exception {
        List<String> items = new ArrayList<String>();
        // Each entry's wrapped lines are joined with spaces and the entries with "|", giving
        // strings like "Galaga|Dig Dug|Xevious|Refresh the catalog".
        for (String[] lines : (String[][]) field(screen, "itemLines")) {
            items.add(String.join(" ", lines));
        }
        return String.join("|", items);
    }

    @Test
    public void browse() throws Exception {
        open();
        assertEquals("Arcade classics", text());
        assertEquals("Galaga|Dig Dug|Xevious|Refresh the catalog", items());
        // RIGHT moves to the next group and LEFT back, both staying in state 2; FIRE on the first
        // entry, Galaga, then shows that game in state 3 with its picture loaded.
        key(GameHarness.RIGHT, 2);
        assertEquals("Puzzle games", text());
        key(GameHarness.LEFT, 2);
        key(GameHarness.FIRE, 3);
        assertTrue(text().startsWith("Galaga Fight off the alien swarm"));
        assertNotNull(field(screen, "dialogImage"));
        // In state 3, DOWN scrolls the game's text by one line (firstVisible 1) and RIGHT steps to
        // the next game of the group, Dig Dug.
        key(GameHarness.DOWN, 3);
        assertEquals(1, field(screen, "firstVisible"));
        key(GameHarness.RIGHT, 3);
        assertTrue(text().startsWith("Dig Dug"));
        // The first SOFT_RIGHT returns to the list in state 2; the second leaves the catalog, so
        // its state is no longer waited on and the test waits for the canvas instead.
        key(GameHarness.SOFT_RIGHT, 2);
        screen.keyPressed(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(() -> current() == Pacman.canvas, 3000));
        // After leaving, the main menu must still take keys: in game state 4, UP moves the cursor
        // up one from the row the catalog was opened from.
        int cursor = MenuScreen2.cursorIndex;
        GameHarness.press(GameHarness.UP);
        assertEquals(4, GameHarness.state());
        assertEquals(cursor - 1, MenuScreen2.cursorIndex);
    }

    @Test
    public void openAGamesLink() throws Exception {
        List<String> requests = new ArrayList<String>();
        // MicroEmulator reports the MIDlet's URL requests as messages; the listener collects their
        // texts so the test can wait for the link to Galaga.
        Message.addListener((level, title, text, e) -> requests.add(text));
        open();
        key(GameHarness.FIRE, 3);
        // On the Galaga page FIRE leads to catalog state 4, a notice that Pac-Man will close; a
        // further FIRE hands the URL to the device and the canvas stops running.
        key(GameHarness.FIRE, 4);
        assertTrue(text().contains("Pac-Man will close"));
        screen.keyPressed(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> requests.contains("MIDlet requests that the device handle the following URL: http://127.0.0.1:8703/get/galaga"), 5000));
        assertTrue(GameHarness.waitFor(() -> !Pacman.canvas.running, 3000));
    }

    @Test
    public void fromTheServer() throws Exception {
        open();
        // The second group's second entry is not shown at once: FIRE leads to state 9, asking to
        // connect, and only its confirmation shows Pac-Attack in state 3.
        key(GameHarness.RIGHT, 2);
        key(GameHarness.DOWN, 2);
        key(GameHarness.FIRE, 9);
        assertTrue(text().startsWith("Connect to the network?"));
        key(GameHarness.FIRE, 3);
        assertEquals("Pac-Attack Drop blocks and ghosts, then let Pac-Man eat the ghosts.", text());
        // The text is there with state 3, but the picture may come later, so the test waits up to
        // five seconds for dialogImage.
        assertTrue(GameHarness.waitFor(() -> {
            try {
                return field(screen, "dialogImage") != null;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    /**
     * Sends the current game's link to number and checks the answer shown: '0' opens state 13,
     * FIRE opens the input box in state 10, and the entry is submitted by calling commandAction
     * with the private okCommand, as a press of OK would. Expects state 3 on entry and leaves it
     * there.
     */
    private void sendLink(String number, String answer) throws Exception {
        key('0', 13);
        key(GameHarness.FIRE, 10);
        assertSame(screen.input, current());
        screen.input.setString(number);
        screen.commandAction((Command) field(screen, "okCommand"), screen.input);
        // No key is pressed here, so key() can't be used; the test waits for state 12, where the
        // answer is shown.
        assertTrue(GameHarness.waitFor(() -> screen.state == 12, 5000));
        assertEquals(answer, text());
        key(GameHarness.SOFT_RIGHT, 3);
    }

    @Test
    public void sendToPhone() throws Exception {
        open();
        key(GameHarness.FIRE, 3);
        sendLink("0123456", "The link was sent.");
        // The log is written by the server process, so this line shows the request reached it with
        // the number and the game's link.
        assertTrue(new String(Files.readAllBytes(serverLog.toPath())).contains("SMS to 0123456: pacman recommends http://127.0.0.1:8703/get/galaga"));
        // A number with a leading + and country code goes through the same way.
        sendLink("+49170123456", "The link was sent.");
        assertTrue(new String(Files.readAllBytes(serverLog.toPath())).contains("SMS to +49170123456: pacman recommends http://127.0.0.1:8703/get/galaga"));
    }

    @Test
    public void withoutANetworkBackLeavesTheCatalog() throws Exception {
        // The descriptor line NAMCO-MG-URL is given with nothing after the colon; the catalog
        // still opens on Arcade classics, and one SOFT_RIGHT from the list leaves straight for the
        // canvas.
        open("NAMCO-MG-URL:");
        assertEquals("Arcade classics", text());
        screen.keyPressed(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(() -> current() == Pacman.canvas, 3000));
    }

    @Test
    public void refreshTheCatalog() throws Exception {
        open();
        // Three DOWNs move from Galaga to the fourth entry, Refresh the catalog; FIRE asks to
        // connect in state 9 and the next FIRE returns to the list in state 2 with Mappy added
        // before the refresh entry.
        key(GameHarness.DOWN, 2);
        key(GameHarness.DOWN, 2);
        key(GameHarness.DOWN, 2);
        key(GameHarness.FIRE, 9);
        key(GameHarness.FIRE, 2);
        assertEquals("Galaga|Dig Dug|Xevious|Mappy|Refresh the catalog", items());
        // LEFT from the first group lands on Racing, a group the refresh brought.
        key(GameHarness.LEFT, 2);
        assertEquals("Racing", text());
        assertEquals("Ridge Racer|Pole Position", items());
    }

    @Test
    public void serverDown() throws Exception {
        // With the server stopped before open(), every fetch fails and leads to state 14 with the
        // failure message.
        stopServer();
        open();
        key(GameHarness.DOWN, 2);
        key(GameHarness.DOWN, 2);
        key(GameHarness.DOWN, 2);
        key(GameHarness.FIRE, 9);
        key(GameHarness.FIRE, 14);
        assertEquals("The connection failed. Please try again later.", text());
        key(GameHarness.SOFT_RIGHT, 2);
        // Back in the list, Puzzle's second entry now goes straight to state 14, without the
        // connection question of state 9 that fromTheServer passes.
        key(GameHarness.RIGHT, 2);
        key(GameHarness.DOWN, 2);
        key(GameHarness.FIRE, 14);
        key(GameHarness.SOFT_RIGHT, 2);
        // Another entry opens in state 3; the test waits until NetworkThread has no request in
        // flight, then finds slot 5 of cosmogang, the picture slot in the layout game() builds,
        // set to "not".
        key(GameHarness.DOWN, 2);
        key(GameHarness.FIRE, 3);
        assertTrue(GameHarness.waitFor(() -> NetworkThread.activeRequest == -1, 5000));
        assertEquals("not", ((Object[]) screen.itemsByKey.get("cosmogang"))[5]);
        // Sending a link fails the same way and shows the failure answer instead.
        sendLink("0123456", "The link could not be sent.");
    }

    @Test
    public void backFromAGroupOfOneGameGoesToTheNextGroup() throws Exception {
        stopServer();
        // The descriptor line makes puzzle a group of the single game pacattack, so RIGHT from
        // Arcade classics goes straight to that game's connection question in state 9; FIRE then
        // fails into state 14, and SOFT_RIGHT lands in the list on Arcade classics.
        open("NAMCO-MG-GROUP-puzzle: pacattack");
        key(GameHarness.RIGHT, 9);
        key(GameHarness.FIRE, 14);
        key(GameHarness.SOFT_RIGHT, 2);
        assertEquals("Arcade classics", text());
    }

    private static Object[] game(String key, String title, String picture) {
        // Entry layout that buildMenu takes: key, title, text, the link on the local server, null
        // in slot 4, and the picture file name or null.
        return new Object[] {key, title, "text", "http://127.0.0.1:8703/get/" + key, null, picture};
    }

    @Test
    public void buildMenuMergesARefresh() throws Exception {
        open();
        // Arguments: the refreshed games, the groups with Racing, the group order, and each
        // group's members as a comma list headed by the group key.
        screen.buildMenu(new Object[] {game("mappy", "Mappy", null), game("galaga", "Galaga II", null)},
                new Object[] {new Object[] {"racing", "Racing", null, null, null}}, "racing,arcade",
                new Object[] {"arcade,mappy,galaga", "racing,mappy"});
        List<String> menu = new ArrayList<String>();
        for (Object[] group : (Object[][]) field(screen, "menuTree")) {
            // A row's first slot is either a key string or an array whose first slot is the key;
            // the other slots are the members, appended with commas.
            String row = group[0] instanceof String ? (String) group[0] : (String) ((Object[]) group[0])[0];
            for (int i = 1; i < group.length; i++) {
                row += "," + group[i];
            }
            menu.add(row);
        }
        // a group of one game is the game itself; the refresh's games come first, then those the group had
        assertEquals("[mappy,null, arcade,mappy,galaga,digdug,xevious]", menu.toString());
        // The refresh replaced Galaga's title but, given a null picture, kept the one it had.
        Object[] galaga = (Object[]) screen.itemsByKey.get("galaga");
        assertEquals("Galaga II", galaga[1]);
        assertEquals("mg_galaga.png", galaga[5]);
    }

    @Test
    public void listContains() throws Exception {
        open();
        // Only whole comma-separated items match: "5" is not found in "-4,54" although it is a
        // substring, nor "4" inside "-4".
        assertTrue(screen.listContains("-4", "-4"));
        assertTrue(screen.listContains("-4,54", "-4"));
        assertTrue(screen.listContains("-1,-4,54", "-4"));
        assertTrue(screen.listContains("-4,54", "54"));
        assertFalse(screen.listContains("-4,54", "5"));
        assertFalse(screen.listContains("-4,54", "4"));
    }

    @Test
    public void wrapText() throws Exception {
        open();
        byte font = 1;
        // The width fits "Galaga Galaga" but not a third word, so the first paragraph breaks after
        // two words; the newline forces Dig Dug onto its own line.
        int width = screen.textWidth("Galaga Galaga Gal", font);
        String[] lines = screen.wrapText("Galaga Galaga Galaga\nDig Dug Xeviousxeviousxevious", width, font);
        assertEquals("Galaga Galaga", lines[0]);
        assertEquals("Galaga", lines[1]);
        assertEquals("Dig Dug", lines[2]);
        // A word wider than the width is cut into pieces that each fit and rejoin to the whole
        // word.
        for (int i = 3; i < lines.length; i++) {
            assertTrue(screen.textWidth(lines[i], font) <= width);
        }
        assertEquals("Xeviousxeviousxevious", String.join("", java.util.Arrays.copyOfRange(lines, 3, lines.length)));
    }
}
