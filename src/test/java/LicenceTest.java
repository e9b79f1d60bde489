/*
 * Starts the game with NAMCO-AUTHON: Y and checks where the licence check leaves it. With the
 * licence_server.py stub listening on port 8701, the answer is status 0 with text 64. With nothing
 * listening, it is status -1 with text 70. In both cases the game stays in state 19.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The licence check as shipped: NAMCO-AUTHON Y asks the licence server's stand-in, which refuses. */
public class LicenceTest {

    private static void startToLicenceAnswer() throws Exception {
        GameHarness.start("NAMCO-AUTHON: Y");
        // State 0, the first start's question, is answered with FIRE.
        GameHarness.waitFor(() -> GameHarness.state() == 0 || GameHarness.state() == 19, 20000);
        if (GameHarness.state() == 0) {
            GameHarness.press(GameHarness.FIRE);
        }
        // Once the status leaves -3, waiting a further second shows that the game does not move on
        // from state 19.
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 19 && Pacman.canvas.authChecker.status != -3, 10000));
        GameHarness.sleep(1000);
        assertEquals(19, GameHarness.state());
    }

    @Test
    public void standInRefusesAndTheGameGoesNoFurther() throws Exception {
        Process server = GameHarness.startStub("licence_server.py", 8701, null);
        try {
            startToLicenceAnswer();
            assertEquals(0, Pacman.canvas.authChecker.status);
            assertEquals(TextBundle.texts[64], Pacman.canvas.titleLine1);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void unreachableServerIsTheNetworkRefusal() throws Exception {
        startToLicenceAnswer();
        assertEquals(-1, Pacman.canvas.authChecker.status);
        assertEquals(TextBundle.texts[70], Pacman.canvas.titleLine1);
    }
}
