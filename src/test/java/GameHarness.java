import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in this JVM, the way MicroEmulator runs it, and presses its keys.
 * The descriptor is a copy of the shipped one with NAMCO-AUTHON: N unless a test overrides it.
 * Record stores are files in a home folder of this JVM's own, so a restart reads what was saved.
 */
public class GameHarness {
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static File home;

    /** Starts the MIDlet; each override is a whole descriptor line such as "NAMCO-AUTHON: Y", or a key alone ("NAMCO-MG-URL:") to leave it out. */
    public static PacmanCanvas start(String... overrides) throws Exception {
        if (home == null) {
            // The home folder is made once per JVM, and user.home points at it. The file record
            // stores then outlast a restart within the run.
            home = Files.createTempDirectory("pacman-home").toFile();
            System.setProperty("user.home", home.getPath());
        }
        List<String> lines = new ArrayList<String>();
        List<String> extra = new ArrayList<String>();
        extra.add("NAMCO-AUTHON: N");
        for (String o : overrides) {
            extra.add(o);
        }
        for (String line : Files.readAllLines(Paths.get("src/main/jad/Pacman.jad"))) {
            // The key keeps its colon, so "NAMCO-MG-URL: x" does not replace a "NAMCO-MG:" line. A
            // line without ':' gets the empty key, which every override starts with. extra is
            // never empty, so such a line is always left out.
            String key = line.substring(0, line.indexOf(':') + 1);
            boolean replaced = false;
            for (String o : extra) {
                replaced |= o.startsWith(key);
            }
            if (!replaced) {
                lines.add(line);
            }
        }
        for (String o : extra) {
            // A key alone only removes its line; nothing is added for it.
            if (!o.endsWith(":")) {
                lines.add(o);
            }
        }
        File jad = File.createTempFile("pacman", ".jad", home);
        Files.write(jad.toPath(), lines);
        PacmanCanvas previous = Pacman.canvas;
        if (previous != null) {
            // a restart: the running game ends first, as when the user leaves it
            previous.stop(true);
            // Half a second for the old game to stop before its statics are reset under it.
            Thread.sleep(500);
            Pacman.canvas = null;
            // a phone starts each MIDlet in a new VM: the fonts, the maze and the registers are made anew
            // and the menus start on page 0
            FontManager.instance = new FontManager();
            MenuScreen2.currentGroup = 0;
            PacmanCanvas.tileData = null;
            Arrays.fill(PacmanCanvas.regs, 0);
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.getPath(), "Pacman"});
        // Waits for a new canvas, not the one of the run before.
        waitFor(() -> Pacman.canvas != null && Pacman.canvas != previous, 5000);
        return Pacman.canvas;
    }

    /** Starts the MIDlet and answers the first start's questions (English, sound on) up to the title screen. */
    public static PacmanCanvas startToTitle(String... overrides) throws Exception {
        PacmanCanvas canvas = start(overrides);
        // State 0 comes only on a first start, when nothing is saved. 51 is the sound question.
        waitFor(() -> state() == 0 || state() == 51, 15000);
        if (state() == 0) {
            press(UP);
            press(FIRE);
        }
        waitState(51);
        press(FIRE);
        waitState(3);
        return canvas;
    }

    /** Starts a stand-in of stubs/ and waits until it listens on its loopback port; its output goes to the log, or here. */
    public static Process startStub(String script, int port, File log) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/" + script).redirectErrorStream(true);
        Process server = (log == null ? builder.inheritIO() : builder.redirectOutput(log)).start();
        boolean listening = waitFor(() -> {
            // A connection that opens shows that the stub listens.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        if (!listening) {
            throw new AssertionError(script + " does not listen on " + port);
        }
        return server;
    }

    /** From the title screen: opens the main menu, selects its entry at the index and waits for the state it opens. */
    public static void openFromMainMenu(int index, int state) {
        press(SOFT_LEFT);
        waitState(4);
        presses(DOWN, index);
        press(FIRE);
        waitState(state);
    }

    /** Presses the key the number of times. */
    public static void presses(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public static int state() {
        return PacmanCanvas.regs[3];
    }

    public static void press(int key) {
        Pacman.canvas.keyPressed(key);
        // held until the game has read it, and a few frames more, as a finger holds a key
        waitFor(() -> Pacman.canvas.keyPolled, 5000);
        sleep(100);
        Pacman.canvas.keyReleased(key);
        // a selection blinks for 550 ms before it acts
        sleep(key == FIRE ? 750 : 150);
    }

    /** Waits until the game is in the state and has painted it, as a user sees it before pressing a key. */
    public static void waitState(int state) {
        // Both the state register and the last painted state must match; the register alone may
        // run ahead of the screen.
        if (!waitFor(() -> state() == state && Pacman.canvas.lastCommandState == state, 10000)) {
            throw new AssertionError("state " + state() + ", expected " + state);
        }
    }

    /**
     * Polls every 20 ms and returns false when the time runs out, without throwing; each caller
     * decides what a timeout means.
     */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
