import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game: play, lives, levels and sound through the real MIDlet, then the rules they rest on. */
public class GameplayTest {
    /**
     * The same array as the game's registers, so writes here reach the running game.
     */
    private static final int[] r = PacmanCanvas.regs;
    private static final int W = 30; // a row of the tile map: the 28 columns of the maze and the 2 hidden tunnel columns
    private PacmanCanvas c;

    private static void until(BooleanSupplier condition, long ms) {
        assertTrue(GameHarness.waitFor(condition, ms));
    }

    /** Starts a game from the title and waits until Pac-Man may move. */
    private void startGame() throws Exception {
        c = GameHarness.startToTitle();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(10);
        until(() -> r[1] == 24, 8000);
    }

    private static void pause() {
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(11);
    }

    private static void resume() {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(10);
    }

    /** Puts Pac-Man at a position (8 units a tile), heading in a direction (0 right, 1 down, 2 left, 3 up). */
    private void pacmanAt(int x, int y, int dir) {
        r[16] = r[22] = x;
        r[17] = y;
        r[20] = c.ghostDirections[4] = dir;
        c.pendingKey = 0;
    }

    /** Puts a ghost on Pac-Man, both at the centre of his tile, so that their next steps keep them on it. */
    private void ghostOnPacman(int ghost) {
        // & ~7 | 4 moves a coordinate to its tile's centre: 101 becomes 96 | 4 = 100.
        pacmanAt(r[16] & ~7 | 4, r[17] & ~7 | 4, r[20]);
        c.ghostStates[ghost][0] = c.ghostStates[ghost][2] = r[16];
        c.ghostStates[ghost][1] = r[17];
    }

    private void steps(int n) {
        for (; n > 0; n--) {
            c.movePacman();
        }
    }

    @Test
    public void play() throws Exception {
        c = GameHarness.startToTitle();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(10);
        until(() -> r[73] == 1 && r[72] == 1, 3000); // PLAYER ONE, READY!
        until(() -> r[1] == 24, 8000);
        assertEquals(1, c.ghostStates[0][8]); // Blinky scatters
        // Pac-Man sets off left, eats the 7 dots of his row, 10 points each, and stops at the wall
        until(() -> r[16] == 6 * 8 + 4 && r[63] >= 3, 4000);
        assertEquals(7, r[4]);
        assertEquals(7, r[11]);
        GameHarness.press(GameHarness.UP);
        until(() -> r[17] < 23 * 8, 1000);
        assertEquals(0, c.ghostStates[1][14]); // Pinky has left the house
        // the tunnel takes him to the other side
        pause();
        // Column 2 of row 14, heading left into the tunnel. He must come out between columns 22
        // and 28.
        pacmanAt(2 * 8 + 4, 14 * 8 + 4, 2);
        resume();
        until(() -> r[16] > 22 * 8 && r[16] < 28 * 8, 2000);
        // the chase follows the first 7 seconds of scatter
        pause();
        r[32] = 7000;
        resume();
        until(() -> c.ghostStates[0][8] == 2, 1000);
        // a power pellet: 50 points and the ghosts turn blue; a blue ghost caught gives 200 and goes home as eyes
        pause();
        // Just above row 23 in column 26, heading down onto the pellet. 5 in the register is 50
        // points and 20 is 200.
        pacmanAt(26 * 8 + 4, 23 * 8 - 1, 1);
        int score = r[11];
        resume();
        until(() -> c.ghostStates[0][7] == 2, 1000);
        assertEquals(score + 5, r[11]);
        pause();
        ghostOnPacman(0);
        resume();
        until(() -> c.ghostStates[0][7] == 3, 3000);
        assertEquals(score + 5 + 20, r[11]);
        until(() -> c.ghostStates[0][14] == 1, 8000);
    }

    @Test
    public void lives() throws Exception {
        startGame();
        int best = r[47];
        until(() -> r[4] >= 2, 2000);
        pause();
        ghostOnPacman(0);
        resume();
        until(() -> r[27] == 3, 1000); // caught
        int eaten = r[4];
        assertTrue(eaten > 0);
        until(() -> r[1] == 24, 10000); // the round restarts with a life less and the eaten dots kept
        // Two spare lives at the start, so one is left after a death.
        assertEquals(1, r[28]);
        assertEquals(eaten, r[4]);
        // The low two bits of a tile hold its dot. The dot at column 12 of row 23 stays eaten
        // across the restart.
        assertEquals(0, c.tileAt(12 * 8 + 4, 23 * 8 + 4) & 3);
        pause();
        // No spare life left, so this catch ends the game.
        r[28] = 0;
        ghostOnPacman(0);
        resume();
        until(() -> r[75] == 1, 8000); // GAME OVER
        best = Math.max(best, r[11]);
        GameHarness.waitState(3);
        assertEquals(best, r[47]);
        GameHarness.startToTitle();
        // The best score outlasts both the game over and a restart, through the record store.
        assertEquals(best, r[47]);
    }

    @Test
    public void levels() throws Exception {
        startGame();
        pause();
        r[25] = 1; // level 2: an intermission follows it
        for (int i = 0; i < c.tileMap.length; i++) {
            // Every dot and pellet but the one at column 6 of row 23 is cleared, so a single step
            // finishes the maze.
            if (i != 23 * W + 6 && ((c.tileMap[i] & 0xF) == 1 || (c.tileMap[i] & 0xF) == 2)) {
                c.tileMap[i] &= ~3;
            }
        }
        r[4] = PacmanCanvas.dotCount - 1;
        resume();
        until(() -> r[4] == PacmanCanvas.dotCount, 3000);
        until(() -> r[15] == 8, 5000); // the maze flashes
        until(() -> r[3] == 13, 5000);
        assertEquals(1, r[76]);
        assertEquals(7, c.sound.currentIndex);
        until(() -> r[3] == 10, 15000);
        assertEquals(2, r[25]);
        assertEquals(0, r[4]);
        assertSame(c.levelTable[2], c.levelParams);
        assertEquals(1, c.levelParams[6]); // level 3 runs at the speeds of levels 2 to 4
        // The new level rebuilds the maze, which brings that dot back.
        assertEquals(1, c.tileMap[23 * W + 6]);
        // the intermissions: after levels 2, 5, 9, 13 and 17
        pause();
        // Levels count from 0, so r[25] values 1, 4, 8, 12 and 16 are levels 2, 5, 9, 13 and 17.
        // From state 12, advanceState goes to 27 for an intermission and to 1 otherwise.
        for (int level = 0; level <= 20; level++) {
            r[1] = 12;
            r[25] = level;
            c.advanceState();
            int expected = level == 1 ? 1 : level == 4 ? 2 : level == 8 || level == 12 || level == 16 ? 3 : 0;
            assertEquals(expected == 0 ? 1 : 27, r[1]);
            if (expected != 0) {
                assertEquals(expected, r[76]);
            }
        }
    }

    @Test
    public void sound() throws Exception {
        startGame();
        assertEquals(0, c.sound.currentIndex); // the start tune
        assertNotNull(c.sound.player);
        pause();
        // Blue, with 5000 ms left, so the catch eats the ghost.
        c.ghostStates[0][7] = 2;
        c.ghostStates[0][12] = 5000;
        ghostOnPacman(0);
        resume();
        until(() -> c.sound.currentIndex == 3, 1000); // a ghost eaten
        pause();
        // 999 tens is 9990 points; one more dot reaches 10000.
        r[11] = 999;
        pacmanAt(6 * 8, 5 * 8 + 4, 2);
        resume();
        until(() -> c.sound.currentIndex == 6, 3000); // the extra life
        pause();
        // A fruit showing for 5000 ms. Pac-Man starts just right of the centre of column 13 on row
        // 17 and walks onto it.
        r[88] = 2;
        r[24] = 5000;
        pacmanAt(13 * 8 + 6, 17 * 8 + 4, 2);
        resume();
        until(() -> c.sound.currentIndex == 5, 1000); // the fruit
        pause();
        // A normal ghost out of the house, so this catch kills Pac-Man.
        c.ghostStates[1][7] = 1;
        c.ghostStates[1][14] = 0;
        ghostOnPacman(1);
        resume();
        until(() -> c.sound.currentIndex == 4, 3000); // caught
        // switched off, nothing plays
        GameHarness.start();
        GameHarness.waitState(51);
        // DOWN at the sound question picks off.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(3);
        c = Pacman.canvas;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(10);
        until(() -> r[1] == 24, 8000);
        pause();
        ghostOnPacman(0);
        resume();
        until(() -> r[15] == 15, 3000); // the death has begun
        assertNull(c.sound.player);
    }

    @Test
    public void boardIsSavedAndRestored() throws Exception {
        startGame();
        pause();
        c.tileMap[c.findDot()] &= ~3; // the last dot: the last, partly filled byte of the dot bitmap
        c.tileMap[23 * W + 1] &= ~3;  // a power pellet
        r[11] = 1234;
        r[25] = 4;
        r[23] = 1;
        r[37] = 1;
        int[] board = c.tileMap.clone();
        byte[] saved = new byte[98];
        c.saveState(saved);
        c.buildTileMap();
        r[11] = r[25] = r[23] = r[37] = 0;
        c.restoreState(saved);
        assertArrayEquals(board, c.tileMap);
        assertEquals(1234, r[11]);
        assertEquals(4, r[25]);
        assertEquals(1, r[23]);
        assertEquals(1, r[37]);
        assertSame(c.levelTable[4], c.levelParams);
    }

    @Test
    public void ghostTurnsTowardItsTargetAtAJunction() throws Exception {
        startGame();
        pause();
        // above the ghost house, heading left, aiming up-right: up, unless the tile forbids going up; never back
        int x = 12 * 8 + 4, y = 11 * 8 + 4;
        // The last argument is the tile's flags. With 0 no way is forbidden; the tile above the
        // house forbids going up.
        assertEquals(3, c.chooseDirectionToward(x, y, 27 * 8, 0, 2, 0));
        assertEquals(2, c.chooseDirectionToward(x, y, 27 * 8, 0, 2, c.tileAt(x, y)));
        // heading up the left lane, aiming left: left
        assertEquals(2, c.chooseDirectionToward(6 * 8 + 4, 8 * 8 + 4, 0, 8 * 8, 3, 0));
    }

    @Test
    public void fruitComesAfter70And170DotsForItsTime() throws Exception {
        startGame();
        pause();
        // 69 dots and one more make 70, which brings a fruit for 10000 ms.
        r[4] = 69;
        pacmanAt(3 * 8, 5 * 8 + 4, 2);
        steps(4);
        assertEquals(70, r[4]);
        assertEquals(2, r[88]);
        assertEquals(10000, r[24]);
        int score = r[11];
        pacmanAt(13 * 8 + 6, 17 * 8 + 4, 2);
        steps(4);
        assertEquals(1, r[88]); // eaten: the cherry of level 1 scores 100
        // 10 tens is the cherry's 100 points.
        assertEquals(score + 10, r[11]);
        r[4] = 169;
        pacmanAt(8 * 8, 5 * 8 + 4, 2);
        steps(4);
        assertEquals(2, r[88]);
        // The fruit is gone and the count is back at 69, yet no third fruit comes.
        r[88] = 0;
        r[4] = 69;
        pacmanAt(12 * 8, 5 * 8 + 4, 2);
        steps(4);
        assertEquals(0, r[88]); // two fruits a level
        // it stays its 10 seconds, then goes
        r[88] = 2;
        r[24] = 10000;
        pacmanAt(14 * 8, 23 * 8 + 4, 2);
        resume();
        GameHarness.sleep(1000);
        pause();
        assertEquals(2, r[88]);
        // One second of play takes about 1000 ms off its time, allowing for frame timing.
        assertTrue(r[24] < 9500 && r[24] > 8000);
        r[24] = 100;
        resume();
        until(() -> r[88] == 0, 1000);
    }

    @Test
    public void extraLifeAt10000PointsOnce() throws Exception {
        startGame();
        pause();
        r[11] = 999;
        resume();
        // 1002 tens is 10020 points; the lives go from 2 to 3.
        until(() -> r[11] >= 1002, 3000);
        assertEquals(3, r[28]);
    }

    /** The pixels a drawing leaves on a white 40 x 16 image. */
    private static int[] drawnOnWhite(java.util.function.Consumer<Graphics> draw) {
        Image image = Image.createImage(40, 16);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 40, 16);
        draw.accept(g);
        int[] px = new int[40 * 16];
        image.getRGB(px, 0, 40, 0, 0, 40, 16);
        return px;
    }

    @Test
    public void fontDrawsAStringsSliceAndBlackText() throws Exception {
        GameHarness.startToTitle();
        int[] slice = drawnOnWhite(g -> {
            g.setColor(0xff0000);
            // Drawing 3 characters from index 3 of "PACMAN" must match drawing "MAN" whole.
            FontManager.instance.drawString(g, "PACMAN", 3, 3, 0, 0, 20);
        });
        int[] whole = drawnOnWhite(g -> {
            g.setColor(0xff0000);
            FontManager.instance.drawString(g, "MAN", 0, 0, 20);
        });
        assertArrayEquals(whole, slice);
        int[] black = drawnOnWhite(g -> {
            g.setColor(0);
            FontManager.instance.drawString(g, "A", 0, 0, 20);
        });
        // Black text stays black; colour 0 is drawn as given.
        assertEquals(0, black[0] & 0xffffff);
    }

    @Test
    public void scoreDigitsAnd1upFitTheBandAboveTheMaze() throws Exception {
        startGame();
        int y = r[71] - 8 - 1; // as drawHud and drawScore place them, one line above the maze
        Image band = Image.createImage(240, r[71] + 16);
        Graphics g = band.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 240, band.getHeight());
        g.setColor(0xff0000);
        c.drawDigits(g, 1234567890, 200, y);
        FontManager.instance.drawString(g, PacmanCanvas.oneUpLetters, 0, 3, 8, y, 20);
        int[] px = new int[240 * band.getHeight()];
        band.getRGB(px, 0, 240, 0, 0, 240, band.getHeight());
        int drawn = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) != 0x0000ff) {
                // Every drawn pixel lies between y and r[71], the top of the maze.
                assertTrue("pixel at row " + i / 240, i / 240 >= y && i / 240 < r[71]);
                drawn++;
            }
        }
        assertTrue(drawn > 0);
        for (char d = '0'; d <= '9'; d++) {
            assertTrue(FontManager.instance.getCharWidth(d) <= 8);
        }
    }
}
