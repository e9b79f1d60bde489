/*
 * Tests sending a pending high score from the main menu and viewing the ranking, then
 * ScoreSubmitter's failure codes. The tests share one record store and run in name order, so each
 * relies on what the earlier ones left: test2 leaves a score of 300 pending under the name A,
 * test3 sends it to a score server process on port 8702 and then sends 500 under B, and test4
 * reads back the ranking this produced. test5 uses its own in-process HTTP server and a refused
 * connection scheme.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import javax.microedition.io.Connection;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import com.sun.net.httpserver.HttpServer;

/** The record store carries over from test to test (one home per JVM): they run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreSubmitTest {

    private static void toMainMenu() throws Exception {
        GameHarness.startToTitle();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(4);
    }

    private static void select(int text) {
        // Puts the cursor straight on the row showing the given text, so no key presses depend on
        // the menu's order, then opens it.
        MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(text);
        GameHarness.press(GameHarness.FIRE);
    }

    private static void setPending(PacmanCanvas c, int score) {
        // Stores the score divided by ten, so 300 is written as 30, and sets bytes 25 and 26; byte
        // 25 is the one test2 and test3 check to see the score still pending.
        c.writeBits(score / 10, PacmanCanvas.saveData, 1, 4);
        PacmanCanvas.saveData[25] = 1;
        PacmanCanvas.saveData[26] = 0;
    }

    @Test
    public void test1NothingToSend() throws Exception {
        toMainMenu();
        // With nothing pending, the entry opens state 57 with list view 19 instead of the name
        // input.
        select(60);
        GameHarness.waitState(57);
        assertEquals(19, ListView.current);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(4);
    }

    @Test
    public void test2ServerDown() throws Exception {
        toMainMenu();
        setPending(Pacman.canvas, 300);
        select(60);
        GameHarness.waitState(23);
        // Puts A in the first slot of the input buffer; with no server running the send fails into
        // state 5, and the score stays pending.
        TextInput.buffer[0] = 'A';
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(5);
        assertEquals(17, ListView.current);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(4);
        assertEquals(1, PacmanCanvas.saveData[25]);
    }

    @Test
    public void test3Submit() throws Exception {
        Process server = GameHarness.startStub("score_server.py", 8702, null);
        try {
            toMainMenu();
            // the score left pending by the server-down test, read back from the record store
            assertEquals(1, PacmanCanvas.saveData[25]);
            select(60);
            GameHarness.waitState(23); // filled with the name entered in the server-down test
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitState(58);
            assertEquals("[1, 1, 1, A, 300]", Pacman.canvas.scoreEntries.toString());
            GameHarness.press(GameHarness.SOFT_RIGHT);
            GameHarness.waitState(4);
            // After a send the cursor sits on the row for text 128.
            assertEquals(MenuScreen2.findItemIndex(128), MenuScreen2.cursorIndex);
            // a better game (as advanceState leaves it), sent under another name
            setPending(Pacman.canvas, 500);
            // That row now shows text 128, so its text is set back to 60 for select(60) to find it
            // again.
            MenuScreen2.itemRows[1][MenuScreen2.cursorIndex] = TextBundle.texts[60];
            select(60);
            GameHarness.waitState(23);
            // The input still holds the A of the last send before it is changed to B.
            assertEquals('A', TextInput.buffer[0]);
            TextInput.buffer[0] = 'B';
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitState(58);
            // The server's answer now lists two entries, B with 500 ahead of A with 300.
            assertEquals("[1, 2, 1, B, 500, 2, A, 300]", Pacman.canvas.scoreEntries.toString());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void test4ViewRanking() throws Exception {
        toMainMenu();
        // No server runs here, so the ranking shown must come from what test3 left stored.
        select(128);
        GameHarness.waitState(58);
        assertEquals("[1, 2, 1, B, 500, 2, A, 300]", Pacman.canvas.scoreEntries.toString());
    }

    private static byte submitTo(String url) {
        // A one-slot array lets the callback lambda write the code; 0 means no answer yet, and it
        // stays 0 if none comes within five seconds.
        byte[] code = new byte[1];
        new ScoreSubmitter((c, r) -> code[0] = c).submit(url, "pacman", "A", 10, 10);
        GameHarness.waitFor(() -> code[0] != 0, 5000);
        return code[0];
    }

    @Test
    public void test5FailureCodes() throws Exception {
        // Port 0 lets the system pick a free port, read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // "/refuse" answers an error status, anything else a ranking whose lines don't match its count
            byte[] body = "1,2,1,A,10".getBytes();
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/refuse") ? 500 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // An error status gives code -2, and a body the submitter rejects gives -3.
        assertEquals(-2, submitTo(base + "/refuse"));
        assertEquals(-3, submitTo(base + "/score"));
        server.stop(0);
        // the phone refuses the connection (MicroEmulator's hook for a connection scheme)
        ImplFactory.registerGCF("denied", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                throw new SecurityException();
            }
        });
        assertEquals(-4, submitTo("denied://127.0.0.1/score"));
    }
}
