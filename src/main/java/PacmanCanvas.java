/*
 * Runs a maze-chase arcade game on a full-screen MIDP canvas that also acts as the game thread.
 * run() loads resources behind a progress bar, plays a splash, asks for language and sound, and
 * then loops: updateFrame advances logic for the screen chosen by regs[3], paint draws that
 * screen, and the loop sleeps to a fixed frame time while countdowns such as regs[85] drain by the
 * measured milliseconds. In play, advanceState steps the round through its phases in regs[1],
 * while movePacman, moveGhosts and checkCollisions move the actors in units of eight per maze cell
 * over tileMap. Key events are stored in lastKeyCode and pendingKey, and soft keys arrive as
 * pendingCommand; pollKeys and applyInput turn these into bit masks and queued directions.
 * Per-player progress is packed into byte buffers with writeBits and readBits, and settings, best
 * scores and the player name go into a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One object serves as the drawing surface, as the Runnable whose run() drives the whole game, and
 * as the host that the menu and score-submission helpers call back through DisplayHost and
 * ActionHandler; most of its state sits in public fields and in the static regs array so those
 * helpers can read it.
 */
public class PacmanCanvas extends Canvas
        implements Runnable, DisplayHost, ActionHandler {
    /**
     * Owns a separate menu mode; while isRunning() reports true, the main loop in run() stops the
     * game logic and only polls keys.
     */
    private MenuScreen menuController;
    /**
     * Uploads a score and later reports the outcome through setResult.
     */
    private ScoreSubmitter scoreSubmitter;
    /**
     * Set by code outside this file and consumed and cleared here by the splash loop, the title
     * screen, the end of loading and the maze chooser, each treating it as a press of fire.
     */
    public static boolean actionPending;
    /**
     * While true, updateFrame only polls keys and leaves the edge mask regs[9] untouched, so a key
     * still held from the last screen does not act on the new one; keyPressed clears it on the
     * next real press.
     */
    public static boolean resetRequested;
    /**
     * Changes how the pause and end-game menus react to keys and soft keys when more than one
     * player is active.
     */
    public static boolean twoPlayerMode;
    /**
     * Remembers whether the name buffer was blank on the previous frame, so name entry forces a
     * redraw only when blankness flips.
     */
    private boolean lastNameBlank;
    public TextBundle strings;
    public boolean loading = false;
    public AuthStore authChecker;
    /**
     * Replaced during loading by a copy wrapped to fit a 320-wide area.
     */
    public String[] suspendMessage = {"GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."};
    public static final String[] hudLabels = {"%C%*-----", "%C%-*----", "%C%--*---", "%C%---*--", "%C%----*-", "%C%-----*"};
    /**
     * Label drawn beside the score in the HUD when there is a single player.
     */
    public static final char[] oneUpLetters = {'1', 'U', 'P'};
    /**
     * Label drawn above a ghost that no player controls.
     */
    public static final char[] comLetters = {'(', 'C', 'O', 'M', ')'};
    public SoundPlayer sound;
    /**
     * Alternates between sounds 2 and 1: ~2 & 3 is 1 and ~1 & 3 is 2, so successive dots switch
     * between the two chomp sounds.
     */
    public int chompSound = 2;
    /**
     * Checked by every loop in run(); stop() clears it, which ends the main loop and leads to
     * notifyDestroyed.
     */
    public boolean running = true;
    public boolean authEnabled;
    /**
     * Threshold for uploading a score, held in tens because all scores here are stored divided by
     * ten.
     */
    public int upscoreThreshold;
    public String upscoreHtml;
    public boolean upscoreEnabled;
    private Command backCommand;
    private Command pauseCommand;
    private Command quitCommand;
    private Command menuCommand;
    private Command noCommand;
    /**
     * A command whose label is a single space; drawSoftKeys skips labels equal to " ", so this
     * fills a soft-key slot that shows nothing.
     */
    private Command blankCommand = new Command(" ", Command.SCREEN, 2);
    /**
     * Last soft-key command chosen; updateFrame compares it against the known commands for the
     * current screen and sets it back to null once handled.
     */
    private Command pendingCommand;
    private Command settingsCommand;
    private Command yesCommand;
    private Command selectCommand;
    private Command okLabelCommand;
    /**
     * Twelve pixel offsets read from the start of /g.dat; they place fruit, player and ghost
     * sprites relative to their logical positions and size the ghost-house door bar.
     */
    public static final byte[] spriteOffsets = new byte[12];
    /**
     * 99 sprite regions, four shorts each (x, y, width, height) within the sprite sheet, read as
     * big-endian pairs from /g.dat; drawSymbol reads region n at index n * 4.
     */
    public static final short[] frameRegions = new short[396];
    /**
     * Maze size in cells as read from the level file; each row of tileMap also has two extra cells
     * used for horizontal wrap-around.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Maze size in screen pixels, at seven pixels per cell.
     */
    public static int pixelWidth;
    public static int pixelHeight;
    /**
     * Number of dot and power-pellet cells in the maze, read as a 16-bit value from the level
     * file.
     */
    public static int dotCount;
    /**
     * Small per-level tables from the level file: row 1 is the fruit cell, row 2 the ghost-house
     * door cell, row 3 the dot counts that make fruit appear, row 4 the player start cell, row 5
     * the text rows, row 6 the power-pellet columns and rows, rows 7 and 8 each ghost's corner
     * target, rows 9 and 10 each ghost's start cell, and row 0 the number of rows above the door
     * that returning eyes aim for.
     */
    public static final short[][] mapData = new short[11][];
    public int menuTarget;
    public int menuTargetPage;
    public int menuSelectedIndex;
    public boolean scoreSubmitted;
    /**
     * 24 regions of four shorts (x, y, width, height) in the cutscene sheet, indexed by
     * drawCutsceneSprite.
     */
    public static final short[] cutsceneRegions =
            {0, 32, 16, 16, 16, 32, 16, 16, 32, 32, 16, 16, 16, 32, 16, 16, 0, 0, 32, 32, 32, 0, 32, 32,
                    64, 0, 32, 32, 32, 0, 32, 32, 96, 0, 16, 16, 112, 0, 16, 16, 128, 0, 16, 16, 144, 0, 16, 16, 128, 16, 16, 16,
                    144, 16, 16, 16, 96, 16, 16, 16, 112, 16, 16, 16, 48, 41, 22, 11, 70, 41, 22, 11, 48, 32, 13, 9, 61, 32, 13, 9,
                    74, 32, 13, 9, 87, 32, 13, 9, 100, 32, 13, 9, 113, 32, 13, 9};
    /**
     * Regions of four shorts; drawHud uses only entry 10 as the smallest x for the HUD label.
     */
    public static final short[] cornerRegions =
            {0, 0, 240, 107, 0, 107, 140, 16, 140, 107, 12, 7};
    /**
     * Two regions in the maze image: loadLevel sets region 0 to (0, 0, w, h) and region 1 to (w,
     * 0, w, h), so the image holds two copies of the maze side by side and drawMaze picks one to
     * make the maze flash.
     */
    public static final short[] mazeRegions = new short[8];
    /**
     * Regions of four shorts in the parts sheet for drawPart; region 17 onward holds the 8x8 fruit
     * icons (entries 70 and 71 are their width and height), and region 25 is the life icon.
     */
    public static final short[] partRegions = {64, 33, 8, 7, 72, 33, 8, 7, 80, 33, 8, 7, 88, 34, 8, 7, 96, 34, 8, 7, 104, 34,
            7, 7, 103, 20, 14, 14, 117, 20, 14, 14, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 111, 0, 20, 20, 51, 20,
            13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 0, 0, 51, 30, 103, 20, 14, 14, 0, 31, 8, 8, 8, 31, 8, 8, 16, 31, 8, 8,
            24, 31, 8, 8, 32, 31, 8, 8, 40, 31, 8, 8, 48, 33, 8, 8, 56, 33, 8, 8, 111, 34, 7, 7, 118, 34, 13, 7, 4, 41, 100,
            104, 0, 145, 112, 112, 114, 41, 17, 11};
    /**
     * Cutscene lengths in milliseconds, indexed by cutscene number minus one.
     */
    public static final int[] delayMs = {12500, 12000, 12000};
    /**
     * Settings and best scores, written as a 42-byte block followed by the score list as a UTF
     * string in record 1 of the record store.
     */
    public static byte[] saveData = new byte[42];
    /**
     * Tile kinds of the current maze packed as nibbles, two cells per byte with the high nibble
     * first; kept across levels and regrown only when a larger maze is loaded.
     */
    public static byte[] tileData;
    /**
     * Per-level parameter rows, indexed by level capped at 20: [0] fruit kind, [1] and [2]
     * dots-left thresholds that speed up ghost 0, [3] row offset for mode-switch timing, [4]
     * fright time in seconds, [5] fruit value in tens, [6] speed row, [7] row of ghost-release
     * counts.
     */
    public byte[][] levelTable;
    /**
     * Filled column by column from data.dat, so each parameter is stored for all 21 levels before
     * the next parameter.
     */
    public byte[][] levelData = new byte[21][8];
    /**
     * Shares rows 1 to 20 with levelData but has its own row 0, whose speed row [6] is forced to
     * 1.
     */
    public byte[][] altLevelData = new byte[21][];
    /**
     * Eleven rows of four bytes from data.dat: rows 3 to 6 are the player's animation frames per
     * direction, rows 7 and 8 are column and row steps per direction, row 9 the ghosts' start
     * directions, and row 10 plus the row chosen by levelParams[7] give dot counts for releasing
     * ghosts.
     */
    public byte[][] dirTable = new byte[11][4];
    /**
     * Rows 0 to 3 give movement speed per speed index and are added to a 32-step accumulator each
     * tick; rows 4 to 6 give the seconds per ghost mode stage.
     */
    public byte[][] speedTable = new byte[7][8];
    public byte[] dirColOffsets;
    public byte[] dirRowOffsets;
    /**
     * Shared game registers. Among them: [0] redraw flags, [1] round phase, [3] current screen,
     * [7], [8] and [9] current, previous and newly pressed key bits, [11] score in tens, [15]
     * phase that follows a wait, [16] and [17] player position, [25] level, [28] lives, [42]
     * loading percent, [59] and [60] play-area size, [70] and [71] maze origin on screen, [85]
     * millisecond countdown.
     */
    public static int[] regs = new int[99];
    /**
     * Sixteen values per ghost: [0] and [1] position, [2] x folded for drawing, [3] and [4] draw
     * position, [5] direction, [6] sprite, [7] mode (1 normal, 2 frightened, 3 eyes), [8]
     * behaviour (1 corner target, 2 chase, 3 random, 4 return home, 5 to 10 ghost-house moves, 11
     * just eaten), [9] fright pending, [10] reverse pending, [11] release stage, [12] fright time
     * left, [13] speed accumulator, [14] in house, [15] bonus-speed time.
     */
    public int[][] ghostStates = new int[4][16];
    /**
     * Milliseconds taken by the previous frame; the main loop subtracts it from every running
     * timer.
     */
    public int frameTicks;
    public long lastTickMillis;
    public long elapsedMs;
    /**
     * Movement shift from an application property: each step moves by a direction offset shifted
     * left by this, so a value of 1 makes steps of 2 units.
     */
    public int shiftBits;
    public int stepUnit;
    public Pacman midlet;
    /**
     * One int per cell, two wrap columns per row included: the low nibble is the tile kind (0
     * open, 1 dot, 2 power pellet, 3 or more wall), bit 0x10 marks cells where ghosts slow down
     * and bit 0x20 marks cells where ghosts may not turn up.
     */
    public int[] tileMap;
    public String titleLine1;
    public String titleLine2;
    /**
     * Draws into frameImage, the off-screen picture of the maze with its dots; eaten dots are
     * erased here so the maze need not be redrawn each frame.
     */
    public Graphics backBuffer;
    /**
     * The screen Graphics passed to the latest paint call; the game's drawing methods use it
     * between paint calls' start and end.
     */
    public Graphics frameGraphics;
    public Image spriteSheet;
    public Image partsSheet;
    public Image mazeImage;
    public Image cutsceneSheet;
    public Image frameImage;
    public Image bwIcon;
    public Image colorIcon;
    public final String[] splashFiles = {"BNG_logo.png"};
    public final int[] splashFadeMs = {800, 800, 800};
    public final int[] splashHoldMs = {1000, 1000, 1000};
    public final int[] splashBackgrounds = {16777215, 16777215, 16777215};
    /**
     * Pairs of x and y pixel shifts added to each centred splash image.
     */
    public final int[] splashOffsets = {0, 0, 5, 0, 0, 0};
    public final boolean[] splashSkippable = {true, true, true};
    /**
     * Only the first image is loaded up front; updateSplash loads the rest when their turn comes.
     */
    public Image[] splashImages;
    private int splashIndex;
    private int splashPhase;
    private int splashAlpha;
    private int splashOffset;
    private int splashTotal;
    /**
     * Loading-animation frames; run() makes slot 3 share slot 1's image so the cycle shows the
     * files in the order s1, s3, s2, s3.
     */
    public Image[] frames = new Image[4];
    public int frameIndex = 0;
    /**
     * Requested direction bits set by keyPressed: 1 up, 2 down, 4 left, 8 right, 16 fire.
     */
    public int pendingKey;
    public int savedPendingKey;
    public Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public Font mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Random random;
    public byte[] levelParams;
    /**
     * Requested direction per slot, 0 right, 1 down, 2 left, 3 up: slots 0 to 3 are the ghosts and
     * slot 4 the player's piece, and slots 5 to 9 are the same roles when several players share
     * the game; bit 8 marks a menu request.
     */
    public int[] ghostDirections = new int[10];
    /**
     * ARGB colours per ghost slot; index 4 is used for the current player's ghost in multi-player
     * games.
     */
    public int[] ghostColors = {-65536, -18210, -16711714, -18361, -16712192};
    public int[] bonusColors = {-16776968, -3663618, -124728, -2090984};
    /**
     * True for each ghost that playerForGhost maps to no player, refreshed by updateControl.
     */
    public boolean[] computerControlled = new boolean[4];
    public int focusGhost;
    public String bonusTitle;
    public String bonusText;
    /**
     * currentPlayer is whose turn it is, activePlayer the slot whose input this device writes, and
     * selectedPlayer the player this device represents.
     */
    public int playerCount;
    public int currentPlayer;
    public int activePlayer;
    public int selectedPlayer;
    public int activeSave;
    /**
     * Integer.MAX_VALUE means not paused; any other value makes the multi-player screens wait and
     * stops the main loop's timers.
     */
    public int pauseTimer;
    public byte[] saveBufferA;
    public byte[] saveBufferB;
    /**
     * Seven characters per player, padded with trailing spaces; labels trim those spaces before
     * drawing.
     */
    public char[] playerNames;
    public int[] moveQueue;
    /**
     * Chosen maze on a 2x2 grid (0 to 3), which also picks the best-score slot in saveData.
     */
    public int menuCursor;
    public int loadedLevel = -1;
    public int loadedFrameId = -1;
    /**
     * Five buffers of 98 bytes, one per player, in the layout written by saveState.
     */
    public byte[][] playerStates = new byte[5][];
    /**
     * Set by showNotify and hideNotify and cleared by onHide, so the main loop handles focus
     * changes on its own thread.
     */
    public boolean focusLost = false;
    private boolean highScoresEnabled;
    public int retryCounter;
    public boolean keyConsumed;
    public boolean resumeFromPause = false;
    public int loopCount;
    public long lastFrameMillis = 0L;
    public boolean visible = true;
    public int[] ghostDrawX = new int[4];
    public int[] ghostDrawY = new int[4];
    public int spareTicks = 0;
    public boolean spareToggle = false;
    public int savedPage;
    public int savedGroup;
    public Vector scoreEntries = new Vector(10, 1);
    /**
     * 9999 stands for no key held.
     */
    public int lastKeyCode = 9999;
    public int lastKey;
    public int spareCount = 0;
    /**
     * Extra key bits ORed into each polled key state; during name entry it carries the flags
     * reported by TextInput.
     */
    public int keyMask;
    public boolean menuOpen;
    public boolean keyPolled = false;
    public boolean keyUpSeen = false;
    /**
     * The soft-key commands in slot order: the first element belongs to the left soft key and the
     * last to the right one.
     */
    public Vector commandVector = new Vector(5, 1);
    public String[] languageCodes;
    /**
     * Triples of language code, language name and the word for "language" in that language;
     * loadLanguages and selectLanguage search it in steps of three.
     */
    public final String[] languageTable =
            {"en", "ENGLISH", "LANGUAGE", "de", "DEUTSCH", "SPRACHE", "es", "ESPA\u00d1OL", "IDIOMA", "fr",
                    "FRAN\u00c7AIS", "LANGUE", "it", "ITALIANO", "LINGUA", "nl", "NEDERLANDS", "TAAL", "da", "DANSK", "?!?!",
                    "pt", "PORTUGUESE", "IDIOMA"};
    /**
     * Both start at values no screen uses, so the first call of setCommandsForState and
     * updateMenuState always acts.
     */
    public int lastCommandState = 9999;
    public int lastPage = -999;
    public String[] debugLines = null;
    public final int lineLimit = 10;
    private String scoreList = "";
    /**
     * Zero while a score upload is outstanding; setResult stores 1 for success or a negative code
     * for failure.
     */
    private byte pendingResult = 0;
    /**
     * True when name entry was opened to upload a score, so finishing it starts the upload instead
     * of returning to the options.
     */
    private boolean submitAfterNameEntry = false;

    /**
     * Loads only the first splash image; a failure is swallowed and leaves that slot null.
     */
    public void loadSplashImages() {
        try {
            int nImages = this.splashFiles.length;
            if (nImages == 0) return;
            this.splashImages = new Image[nImages];
            this.splashImages[0] = Image.createImage(new StringBuffer().append("/").append(this.splashFiles[0]).toString());
        } catch (Exception e) {
        }
    }

    /**
     * Finds where elapsed falls in the splash timeline, in which each image fades in, holds, then
     * fades out, and stores the image, phase, offset into the phase and alpha. With fades of 800
     * and holds of 1000, elapsed 1200 gives phase 1 at offset 400, and elapsed 2000 gives phase 2
     * at offset 200 with alpha 255 - 200 * 255 / 800 = 192. Returns false once the last image has
     * faded out.
     */
    public boolean updateSplash(int elapsed) {
        // Starting the walk at minus the skipped time makes the timeline appear later by the
        // amount skipSplash has added.
        int t = -this.splashTotal;
        int n = this.splashFiles.length;
        if (n == 0) return false;

        for (int i = 0; i < n; i++) {
            this.splashIndex = i;
            // Find which phase we're in
            if (t + this.splashFadeMs[i] > elapsed) {
                this.splashPhase = 0;
                break;
            }
            t += this.splashFadeMs[i];
            if (t + this.splashHoldMs[i] > elapsed) {
                this.splashPhase = 1;
                break;
            }
            t += this.splashHoldMs[i];
            if (t + this.splashFadeMs[i] > elapsed) {
                this.splashPhase = 2;
                break;
            }
            // Between images the start point moves past this image's fade-out; for the last image
            // the loop instead ends the splash once elapsed is beyond its whole span.
            if (i != n - 1) {
                t += this.splashFadeMs[i];
            } else if (t + this.splashFadeMs[i] * 2 + this.splashHoldMs[i] < elapsed) {
                return false;
            }
        }

        // Offset into the phase found above, in milliseconds; skipSplash uses it to jump to the
        // end of the current image.
        this.splashOffset = elapsed - t;

        if (this.splashIndex == n - 1 && this.splashPhase == 2 && this.splashOffset > this.splashFadeMs[this.splashIndex])
            return false;

        // Images after the first are loaded when first needed; a failed load leaves the slot null.
        if (this.splashImages[this.splashIndex] == null) {
            if (this.splashIndex != 0) {
                this.splashImages[this.splashIndex] = null;
                System.gc();
            }
            try {
                this.splashImages[this.splashIndex] = Image.createImage(new StringBuffer().append("/").append(this.splashFiles[this.splashIndex]).toString());
            } catch (Exception e) {
            }
        }

        // Alpha ramps from 0 to 255 during fade-in, stays 255 while holding, and falls back to 0
        // during fade-out.
        if (this.splashPhase == 0) this.splashAlpha = ((elapsed - t) * 255) / this.splashFadeMs[this.splashIndex];
        if (this.splashPhase == 1) this.splashAlpha = 255;
        if (this.splashPhase == 2) this.splashAlpha = 255 - ((elapsed - t) * 255) / this.splashFadeMs[this.splashIndex];
        return true;
    }

    /**
     * Fills the 240x320 screen with the image's background colour and draws the image centred plus
     * its own offset pair; returns false once the last image has finished.
     */
    public boolean drawSplash(Graphics g) {
        if (this.splashFiles.length == 0) return false;
        if (this.splashIndex == this.splashFiles.length - 1
                && this.splashPhase == 2
                && this.splashOffset > this.splashFadeMs[this.splashIndex])
            return false;

        int bg = this.splashBackgrounds[this.splashIndex];

        int w = 240, h = 320;
        g.setClip(0, 0, w, h);
        g.setColor(bg);
        g.fillRect(0, 0, w, h);

        Image img = this.splashImages[this.splashIndex];
        int x = ((w - img.getWidth()) >> 1) + this.splashOffsets[this.splashIndex * 2 + 0];
        int y = ((h - img.getHeight()) >> 1) + this.splashOffsets[this.splashIndex * 2 + 1];
        g.drawImage(img, x, y, 0);
        return true;
    }

    /**
     * Moves splashTotal forward so the timeline jumps to the end of the current image. In phase 1
     * at offset 300 with hold 1000 and fade 800 it adds 700 + 800 = 1500 ms. A press during
     * fade-in counts only once alpha exceeds 15, and only for skippable images.
     */
    public void skipSplash() {
        if (this.splashPhase == 0 && this.splashSkippable[this.splashIndex] && this.splashAlpha > 15)
            this.splashTotal += this.splashHoldMs[this.splashIndex] + (2 * this.splashFadeMs[this.splashIndex] - this.splashOffset);
        if (this.splashPhase == 1)
            this.splashTotal += this.splashHoldMs[this.splashIndex] - this.splashOffset + this.splashFadeMs[this.splashIndex];
        if (this.splashPhase == 2)
            this.splashTotal += this.splashFadeMs[this.splashIndex] - this.splashOffset;
    }

    /**
     * Reads /m<level>.dat: width, height, a big-endian 16-bit dot count, 31 bytes for the mapData
     * rows, then the packed tiles. The maze image is reloaded when the level changes or the sprite
     * data has not been marked loaded (loadedFrameId 7), and the off-screen frame is rebuilt and
     * recentred when its size changes. Any exception is swallowed, leaving earlier state in place.
     */
    private void loadLevel(int level) {
        try {
            // Skipping the file when the level is already loaded keeps tileData and mapData as
            // they are.
            if (level != this.loadedLevel) {
                // Allocated once; sizes never change
                if (mapData[10] == null) {
                    mapData[0] = new short[1];
                    mapData[1] = new short[2];
                    mapData[2] = new short[2];
                    mapData[3] = new short[2];
                    mapData[4] = new short[2];
                    mapData[5] = new short[2];
                    mapData[6] = new short[4];
                    mapData[7] = new short[4];
                    mapData[8] = new short[4];
                    mapData[9] = new short[4];
                    mapData[10] = new short[4];
                }
                InputStream in = this.getClass().getResourceAsStream(new StringBuffer().append("/m").append(level).append(".dat").toString());
                // Read map dimensions
                mapWidth = in.read();
                mapHeight = in.read();
                // Two bytes combine high byte first: 0x01 then 0x04 gives 260 dots.
                dotCount = (in.read() << 8) | in.read();

                // Read map data arrays
                for (int i = 0; i <= 10; i++) {
                    for (int j = 0; j < mapData[i].length; j++) {
                        mapData[i][j] = (short) in.read();
                        // Row 8 holds signed bytes, so 0xF0 is sign-extended to -16 and a corner
                        // target may lie above the maze.
                        if (i == 8 && (mapData[i][j] & 0x80) != 0) mapData[i][j] = (short) (mapData[i][j] | 0xFFFFFF00);
                    }
                }

                // Tile IDs are packed as 4-bit nibbles
                int packedSize = ((mapWidth + 2) >> 1) * mapHeight;
                // Buffers are reused when big enough; tileMap holds one int per nibble, so it is
                // twice the packed size. A 28-wide, 31-high maze packs 15 bytes per row, 465 in
                // all, for 930 cells.
                if (tileData == null || tileData.length < packedSize) {
                    tileData = new byte[packedSize];
                    tileMap = new int[packedSize << 1];
                }
                in.read(tileData, 0, packedSize);
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                }
            }
            // Logic uses eight units per cell but the screen uses seven pixels per cell, so
            // drawing scales positions by 7/8.
            pixelWidth = mapWidth * 7;
            pixelHeight = mapHeight * 7;
            if (level != this.loadedLevel || 7 != this.loadedFrameId) {
                mazeImage = this.loadImage(new StringBuffer().append("/m").append(level).append(".png").toString());
                // The second region starts at x = pixelWidth, so the image must hold two copies of
                // the maze side by side.
                mazeRegions[2] = mazeRegions[4] = mazeRegions[6] = (short) pixelWidth;
                mazeRegions[3] = mazeRegions[7] = (short) pixelHeight;
            }
            this.loadedLevel = level;
            if (frameImage == null || frameImage.getWidth() != pixelWidth || frameImage.getHeight() != pixelHeight) {
                frameImage = Image.createImage(pixelWidth, pixelHeight);
                backBuffer = frameImage.getGraphics();
                // Horizontal screen origin of the maze, centring it within the play-area width in
                // regs[59].
                regs[70] = (regs[59] - pixelWidth) >> 1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Packs one player's state: [0] phase, [1-2] dots eaten, [3-4] dots since the last ghost
     * release, [5] next phase, [6-8] score in tens, [9] fruit count in bits 0-1, lives in bits
     * 2-3, the extra-life flag in bit 4 and the life-loss cause in bits 5-6, [10] level, [11-12]
     * countdown, [13] text flags, [14-17] movement accumulator, then one bit per dot from byte 18.
     */
    public void saveState(byte[] buf) {
        // Packs the current player's state and the eaten-dot bitmap (from byte 18 on)
        buf[0] = (byte) regs[1];
        this.writeBits(regs[4], buf, 1, 2);
        this.writeBits(regs[5], buf, 3, 2);
        buf[5] = (byte) regs[15];
        this.writeBits(regs[11], buf, 6, 3);
        buf[9] = (byte) regs[23];
        buf[9] |= regs[28] << 2;
        buf[9] |= regs[37] << 4;
        buf[9] |= (regs[38] & 3) << 5;
        buf[10] = (byte) regs[25];
        this.writeBits(regs[85], buf, 11, 2);
        buf[13] = (byte) regs[72];
        buf[13] |= regs[73] << 1;
        buf[13] |= regs[75] << 2;
        this.writeBits(regs[35], buf, 14, 4);

        // With 98-byte buffers, bytes 18 to 97 hold 640 dot bits, so a maze may have at most 640
        // dots.
        int bufIndex = 18;
        int bitBuf = 0;
        int nibblePos = 0;
        // Dots are matched to cells in tileData order by skipping to the next cell whose original
        // kind is 1, 2 or 7, the kinds that carry a dot.
        for (int dot = 0; dot < dotCount; dot++) {
            int tileVal;
            do {
                tileVal = tileData[nibblePos >> 1];
                if ((nibblePos & 1) == 0) tileVal >>= 4;
                tileVal &= 0xF;
                ++nibblePos;
            } while (tileVal != 1 && tileVal != 2 && tileVal != 7);
            // A set bit means the dot is still on the board
            int current = tileMap[nibblePos - 1] & 0xF;
            // The set bit enters at 0x80 and shifts right once per dot, so after eight dots the
            // first dot of the group sits in bit 0.
            if (current == 1 || current == 2) bitBuf |= 0x80;
            // The last, partial byte is shifted down so its first dot also lands in bit 0. With
            // ten dots, dot 8 is at 0x40 and dot 9 at 0x80 before the final shift of 6, leaving
            // them at bits 0 and 1.
            if (dot == dotCount - 1 && ((dotCount - 1) & 7) != 7) bitBuf >>>= 7 - ((dotCount - 1) & 7);
            if ((dot & 7) != 7 && dot != dotCount - 1) {
                bitBuf >>>= 1;
            } else {
                buf[bufIndex++] = (byte) (0xFF & bitBuf);
                bitBuf = 0;
            }
        }
    }

    /**
     * Reverses saveState into regs and tileMap, then reloads the level parameters and requests a
     * full redraw; the board must already hold the level the buffer was saved from.
     */
    public void restoreState(byte[] buf) {
        regs[1] = buf[0];
        regs[4] = this.readBits(buf, 1, 2);
        regs[5] = this.readBits(buf, 3, 2);
        regs[15] = buf[5];
        regs[11] = this.readBits(buf, 6, 3);
        regs[23] = buf[9] & 0x3;
        regs[28] = (buf[9] >> 2) & 0x3;
        regs[37] = (buf[9] >> 4) & 0x1;
        regs[38] = (buf[9] >> 5) & 0x3;
        regs[25] = 0xFF & buf[10];
        regs[85] = this.readBits(buf, 11, 2);
        regs[72] = buf[13] & 0x1;
        regs[73] = (buf[13] >> 1) & 0x1;
        regs[75] = (buf[13] >> 2) & 0x1;
        regs[35] = this.readBits(buf, 14, 4);

        // Restore the dots from the bitmap into tileMap
        int bufIndex = 18;
        // A fresh byte is read every eighth dot and shifted right in between, so dot n of a group
        // is tested at bit 0 after n shifts.
        int bitBuf = 0;
        int nibblePos = 0;
        for (int dot = 0; dot < dotCount; dot++) {
            if ((dot & 7) == 0) {
                bitBuf = buf[bufIndex++];
            } else {
                bitBuf >>>= 1;
            }
            int tileVal;
            do {
                tileVal = tileData[nibblePos >> 1];
                if ((nibblePos & 1) == 0) tileVal >>= 4;
                tileVal &= 0xF;
                ++nibblePos;
            } while (tileVal != 1 && tileVal != 2 && tileVal != 7);
            // Only the low two bits change: a remaining dot gets bit 0x2 on a power-pellet cell
            // and 0x1 elsewhere, an eaten one loses both, and the flag bits 0x10 and 0x20 stay.
            int existingLow = tileMap[nibblePos - 1] & 0xF;
            int newLow;
            if ((bitBuf & 1) != 0) {
                // Dot still present: power pellet or normal dot
                newLow = (tileVal == 2) ? (existingLow | 0x2) : (existingLow | 0x1);
            } else {
                // Dot already eaten
                newLow = existingLow & ~3;
            }
            tileMap[nibblePos - 1] = (tileMap[nibblePos - 1] & ~0xF) | newLow;
        }
        // Level parameters are capped at row 20, so every level past 20 plays with row 20.
        regs[34] = regs[25];
        if (regs[34] > 20) regs[34] = 20;
        levelParams = this.levelTable[regs[34]];
        regs[0] = 2;
        MenuScreen2.redrawFrames = 1;
    }

    /**
     * Saves the current player, then tries each next player in turn, wrapping round, until one
     * whose saved phase is not 26 is found. With three players and player 0 current it tries 1, 2,
     * then 0; if all are at phase 26 the loop ends with regs[1] still 26, which advanceState
     * treats as the end of the game.
     */
    public void switchPlayer() {
        this.saveState(this.playerStates[this.currentPlayer]);
        for (int i = this.playerCount - 1; i >= 0; --i) {
            ++this.currentPlayer;
            if (this.currentPlayer >= this.playerCount) {
                this.currentPlayer = 0;
            }
            this.restoreState(this.playerStates[this.currentPlayer]);
            if (regs[1] != 26) {
                break;
            }
        }
        this.updateControl();
    }

    /**
     * Reads n bytes at offset as one big-endian unsigned number: 0x01 then 0x2C gives 300.
     */
    public int readBits(byte[] buf, int offset, int n) {
        int value = 0;
        while (n > 0) {
            value = (value << 8) | (0xFF & buf[offset++]);
            --n;
        }
        return value;
    }

    /**
     * Writes the low n bytes of value big-endian, last byte first; higher bits are dropped, so 300
     * into two bytes gives 0x01, 0x2C.
     */
    public void writeBits(int value, byte[] buf, int offset, int n) {
        int idx = offset + n;
        while (n > 0) {
            --idx;
            buf[idx] = (byte) value;
            value >>>= 8;
            --n;
        }
    }

    /**
     * Resets the tick base if the clock went backwards, and sets focusLost so the main loop calls
     * onHide, which pauses play and clears held keys after the canvas returns.
     */
    public void showNotify() {
        if (System.currentTimeMillis() < this.lastTickMillis) {
            this.lastTickMillis = System.currentTimeMillis();
        }
        this.focusLost = true;
        MenuScreen2.redrawFrames = 3;
        this.visible = true;
    }

    /**
     * Only flags the change; the main loop does the pausing on its own thread.
     */
    public void hideNotify() {
        this.focusLost = true;
        this.visible = false;
    }

    /**
     * Overwrites record 1 with the 42 settings bytes followed by the score list, so it needs the
     * record that loadRecords creates on first run. Failures are swallowed.
     */
    private void saveHighScore() {
        DataOutputStream out = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("vs_pacman", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);
            out.write(saveData, 0, 42);
            out.writeUTF(this.scoreList);
            byte[] record = baos.toByteArray();
            store.setRecord(1, record, 0, record.length);
        } catch (Exception e) {
        } finally {
            try {
                if (out != null) out.close();
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Must run after initGame, since the play-area height is 320 minus the font height that
     * initGame stores in regs[92]; that row below the play area holds the soft-key labels.
     */
    public void initComponents() {
        regs[60] = 320 - regs[92];
        regs[59] = 240;
        this.menuController = new MenuScreen(this);
        this.scoreSubmitter = new ScoreSubmitter(this);
        // High-score screens are offered only when the "High-Scores" application property is
        // exactly "true".
        if ("true".equals(Pacman.canvas.midlet.getAppProperty("High-Scores"))) {
            this.highScoresEnabled = true;
        } else {
            this.highScoresEnabled = false;
        }
    }

    /**
     * regs[3] = -2 makes paint show only the loading bar until run() picks a real screen.
     */
    public PacmanCanvas(Pacman midlet) {
        this.setFullScreenMode(true);
        regs[3] = -2;
        this.midlet = midlet;
    }

    /**
     * Each repaint and serviceRepaints pair here advances the loading bar by 10, since paint adds
     * 10 to regs[42] while regs[3] is -2. The numeric application properties read here must be
     * present and numeric, or parseInt throws out of run().
     */
    public void initGame() {
        this.sound = new SoundPlayer();
        FontManager.instance.loadFontStyle(1);
        this.repaint();
        this.serviceRepaints();
        FontManager.instance.loadFontStyle(2);
        this.repaint();
        this.serviceRepaints();
        FontManager.instance.loadFontStyle(3);
        this.repaint();
        this.serviceRepaints();
        regs[92] = FontManager.instance.getHeight((byte) 1);
        // Movement shift and step size: a shift of 1 gives a step of 2 units.
        this.shiftBits = Integer.parseInt(this.getAppProperty("NAMCO-DDSS"));
        this.stepUnit = 1 << this.shiftBits;
        // Number of empty busy-wait iterations run after each frame's sleep.
        this.loopCount = Integer.parseInt(this.getAppProperty("NAMCO-PRECISION-LACK-LOOP-COUNT"));
        this.upscoreHtml = this.getAppProperty("NAMCO-UPSCORE-HTML");
        if (this.upscoreHtml != null) {
            // Uploading is enabled unless the property starts with n or N.
            char firstChar = this.upscoreHtml.charAt(0);
            this.upscoreEnabled = (firstChar != 'n' && firstChar != 'N');
        }
        this.authEnabled = this.getAppProperty("NAMCO-AUTHON").equals("Y");
        this.authChecker = new AuthStore(this.getAppProperty("NAMCO-AUTHON"),
                this.getAppProperty("NAMCO-URL"),
                new StringBuffer().append(this.getAppProperty("NAMCO-AUTH-HTML")).append("&v=").append(this.getAppProperty("MIDlet-Version")).toString(),
                this.getAppProperty("NAMCO-AUTH-CMAX"),
                this.getAppProperty("NAMCO-AUTH-TMAX"));
        // The property is in points and is divided by ten to match the stored scores.
        this.upscoreThreshold = Integer.parseInt(this.getAppProperty("NAMCO-HISCORE")) / 10;

        // One buffer per possible player, sized for the 18-byte header plus 640 dot bits.
        for (int i = 4; i >= 0; --i) {
            this.playerStates[i] = new byte[98];
        }
        // These alias rows 7 and 8 of dirTable; run() fills the same row arrays later, so the
        // aliases see the loaded values.
        this.dirColOffsets = this.dirTable[7];
        this.dirRowOffsets = this.dirTable[8];
        this.lastTickMillis = System.currentTimeMillis();
        this.random = new Random();
        this.titleLine2 = "";
        this.titleLine1 = "";
        this.okLabelCommand = new Command("OK", Command.OK, 2);
    }

    /**
     * Resets the settings block to defaults, leaving the sound setting in byte 0 and the
     * pending-score level in bytes 17-18 untouched.
     */
    private void fillSaveHeader() {
        // saveData: [0] sound, [1-16] four best scores, [17-18] level of the pending score,
        // [25] score awaiting upload, [26] score uploaded, [27] language, [28-41] player name
        saveData[27] = -1;
        // Seven spaces, stored as the blank player name.
        char[] nameChars = new char[7];
        for (int i = 6; i >= 0; --i) {
            nameChars[i] = ' ';
        }
        // All four best-score slots are zeroed.
        for (int i = 0; i < 4; i++) {
            this.writeBits(0, saveData, 1 + (i << 2), 4);
        }
        // With uploading enabled, slot 0 starts at the upload threshold, so only a score above it
        // becomes the best on maze 0 and can be marked for upload.
        if (this.upscoreEnabled) {
            this.writeBits(this.upscoreThreshold, saveData, 1, 4);
        }
        saveData[25] = 0;
        saveData[26] = 0;
        this.copyCharsToBytes(nameChars, 0, saveData, 28);
    }

    /**
     * On first run writes a default record with sound on; otherwise reads the settings and score
     * list from record 1. Either way regs[40] ends up holding the sound setting, 2 for on and 1
     * for off.
     */
    private void loadRecords() {
        int recordCount = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("vs_pacman", true);
            recordCount = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception e) {
        }
        if (recordCount == 0) {
            saveData[0] = 2;
            regs[40] = 2;
            this.fillSaveHeader();
            DataOutputStream out = null;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                out = new DataOutputStream(baos);
                out.write(saveData, 0, 42);
                out.writeUTF(this.scoreList);
                byte[] record = baos.toByteArray();
                RecordStore store = RecordStore.openRecordStore("vs_pacman", true);
                store.addRecord(record, 0, record.length);
                store.closeRecordStore();
            } catch (Exception e) {
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception e) {
                }
            }
        } else {
            DataInputStream in = null;
            try {
                RecordStore store = RecordStore.openRecordStore("vs_pacman", true);
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                if (record != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(record);
                    in = new DataInputStream(bais);
                    in.read(saveData, 0, 42);
                    this.scoreList = in.readUTF();
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (in != null) in.close();
                } catch (Exception e) {
                }
            }
            // Loads the sound setting from the stored byte.
            regs[40] = saveData[0];
        }
    }

    /**
     * Runs the whole game: setup with a progress bar, the splash, loading of images, data and
     * sounds, language and sound choice, the title screen, then the endless frame loop until
     * running is cleared.
     */
    public void run() {
        this.repaint();
        this.serviceRepaints();
        this.initGame();
        this.repaint();
        this.serviceRepaints();
        this.initComponents();
        this.repaint();
        this.serviceRepaints();
        this.loadRecords();
        this.repaint();
        this.serviceRepaints();
        this.loadSplashImages();
        this.repaint();
        this.serviceRepaints();
        // The startup bar is shown at 90 percent before the splash starts.
        regs[42] = 90;
        this.repaint();
        this.serviceRepaints();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        // The screen is switched to the splash (2) for its duration and restored afterwards.
        int savedMode = regs[3];
        regs[3] = 2;
        this.pollKeys();
        regs[8] = regs[7] = regs[9] = 0;
        int splashStart = (int) System.currentTimeMillis();
        // Each pass computes key edges as (current ^ previous) & current: with previous 0x100 and
        // current 0x102, only 0x002 is new.
        while (this.running && this.updateSplash((int) System.currentTimeMillis() - splashStart)) {
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            regs[8] = regs[7];
            regs[7] = this.pollKeys() | keyMask;
            regs[9] = (regs[7] ^ regs[8]) & regs[7];
            // Only a fresh fire press (0x100) or a pending action skips the current splash image.
            if ((regs[9] & 0x100) == 0 && !actionPending) {
                continue;
            }
            actionPending = false;
            this.skipSplash();
        }
        regs[3] = savedMode;
        regs[8] = regs[7] = regs[9] = 0;
        keyConsumed = false;
        keyMask = 0;
        regs[42] = 0;
        // Screen 50 shows the animated loading frames while the rest loads.
        regs[3] = 50;
        try {
            // The files are loaded in the order s1, s3, s2, and slot 3 then repeats slot 1, giving
            // the shown cycle s1, s3, s2, s3.
            String[] frameFiles = {"/s1.png", "/s3.png", "/s2.png"};
            for (int i = 0; i < frameFiles.length; i++) {
                frames[i] = this.loadImage(frameFiles[i]);
                regs[42] += 10;
                this.frameIndex = i;
                this.repaint();
                this.serviceRepaints();
            }
            frames[3] = frames[1];
        } catch (Exception e) {
        }
        // Start of the minimum two-second loading display checked below.
        long loadStart = System.currentTimeMillis();
        regs[8] = regs[7] = regs[9] = 0;
        this.repaint();
        this.serviceRepaints();
        if (this.running) {
            try {
                if (this.running) {
                    try {
                        // The suspend message is wrapped to fit a 320-wide area.
                        this.suspendMessage = TextBundle.wrapList(this.suspendMessage, this.mainFont, 320, 240);
                        MenuScreen2.itemBar = this.loadImage("/menu_buttons.png");
                        MenuScreen2.titleBar = this.loadImage("/menu_header.png");
                        this.repaint();
                        this.serviceRepaints();

                        MenuScreen2.leftBorder = this.loadImage("/menu_left_border.png");
                        MenuScreen2.rightBorder = this.loadImage("/menu_right_border.png");
                        this.repaint();
                        this.serviceRepaints();

                        MenuScreen2.softKeyBar = this.loadImage("/menu_softkeys.png");
                        MenuScreen2.topBanner = this.loadImage("/menu_top.png");
                        this.repaint();
                        this.serviceRepaints();

                        MenuScreen2.scrollMarker = this.loadImage("/scroll_arrows.png");
                        MenuScreen2.titleImage = this.loadImage("/tilte_screen.png");
                        this.repaint();
                        this.serviceRepaints();

                        MenuScreen2.logoImage = this.loadImage("/NAMCO_logo.png");
                    } catch (Exception e) {
                    }
                    regs[42] += 10;
                    this.repaint();
                    this.serviceRepaints();
                }
                if (this.running) {
                    this.partsSheet = this.loadImage("/mp.png");
                    regs[42] += 10;
                    this.repaint();
                    this.serviceRepaints();
                }
                if (this.running) {
                    this.cutsceneSheet = this.loadImage("/cb.png");
                    regs[42] += 5;
                    this.repaint();
                    this.serviceRepaints();
                }
                if (this.running) {
                    try {
                        // Two bytes per region entry.
                        byte[] regionData = new byte[frameRegions.length << 1];
                        InputStream in = this.getClass().getResourceAsStream("/g.dat");
                        in.read(spriteOffsets);
                        in.read(regionData);
                        try {
                            if (in != null) in.close();
                        } catch (IOException e) {
                        }
                        // Each pair is a big-endian short: 0x00 then 0x40 gives 64.
                        for (int fi = 0; fi < frameRegions.length; ++fi) {
                            frameRegions[fi] = (short) this.readBits(regionData, fi << 1, 2);
                        }
                        this.spriteSheet = this.loadImage("/g.png");
                        // loadLevel compares against this value before reusing the maze image.
                        this.loadedFrameId = 7;
                    } catch (Exception e) {
                    }
                }
                regs[42] += 10;
                this.repaint();
                this.serviceRepaints();
                if (this.running) {
                    // data.dat holds exactly 268 bytes: 11 x 4 direction bytes, 7 x 8 speed bytes
                    // and 8 x 21 level bytes (44 + 56 + 168).
                    byte[] dataBlob = new byte[268];
                    InputStream in2 = this.getClass().getResourceAsStream("/data.dat");
                    in2.read(dataBlob);
                    in2.close();
                    int offset = 0;
                    for (int p = 0; p < 11; p++) {
                        for (int q = 0; q < 4; q++) {
                            this.dirTable[p][q] = dataBlob[offset++];
                        }
                    }
                    for (int p = 0; p < 7; p++) {
                        for (int q = 0; q < 8; q++) {
                            this.speedTable[p][q] = dataBlob[offset++];
                        }
                    }
                    // Level parameters are stored parameter-major: all 21 levels' first value come
                    // first, then all second values, and so on.
                    for (int p = 0; p < 8; p++) {
                        for (int q = 0; q < 21; q++) {
                            this.levelData[q][p] = dataBlob[offset++];
                        }
                    }
                    // Rows 1 to 20 are shared by reference, while row 0 is copied so that changing
                    // its speed row does not alter levelData.
                    System.arraycopy(this.levelData, 1, this.altLevelData, 1, 20);
                    this.altLevelData[0] = new byte[8];
                    System.arraycopy(this.levelData[0], 0, this.altLevelData[0], 0, 8);
                    this.altLevelData[0][6] = 1;
                    regs[42] += 10;
                    this.repaint();
                    this.serviceRepaints();
                    // Eight MIDI files, snd/p0.mid to snd/p7.mid, are loaded with these timings,
                    // volumes and priorities.
                    int[] timerOffsets = {1, 0, 0, 2, 4, 2, 3, 1};
                    int[] volumes = {1, 1, 1, 1, 1, 1, 1, 1};
                    int[] priorities = {0, 0, 0, 0, 0, 0, 0, 0};
                    String[] soundFiles = new String[8];
                    this.repaint();
                    this.serviceRepaints();
                    for (int si = 0; si < 8; ++si) {
                        soundFiles[si] = new StringBuffer().append("snd/p").append(si).append(".mid").toString();
                    }
                    this.repaint();
                    this.serviceRepaints();
                    this.sound.load(soundFiles, priorities, timerOffsets, volumes);
                    this.repaint();
                    this.serviceRepaints();
                    int pending = 1;
                    // Waits until the sound player reports nothing left to load, creeping the bar
                    // by 3 per pass until it reaches 100.
                    while (this.running && pending > 0) {
                        try {
                            pending = this.sound.getSoundCount();
                        } catch (Exception e) {
                        }
                        if (regs[42] < 100) {
                            regs[42] += 3;
                        }
                        this.repaint();
                        this.serviceRepaints();
                    }
                    this.repaint();
                    this.serviceRepaints();
                }
            } catch (Exception e) {
            }
            if (this.running) {
                regs[42] = 100;
                // The loading screen stays for at least two seconds from loadStart, unless a
                // pending action cuts it short.
                while (System.currentTimeMillis() - loadStart < 2000L) {
                    this.repaint();
                    this.serviceRepaints();
                    if (actionPending) {
                        actionPending = false;
                        break;
                    }
                }
                // Sets up the menu panel image and reserves 24 text-input rows, marking row 6.
                MenuScreen2.setPanelImage(null, 104, 0, 8, 8);
                TextInput.allocateRows(24);
                TextInput.inputRows[6] = true;
                this.loadLanguages();
                String localize;
                String language;
                // With runtime localisation enabled, the device locale's first two letters are
                // tried; a code not in the available list falls back to the default-language
                // property.
                if ((localize = this.getAppProperty("NAMCO-RUNTIME-LOCALIZE")) != null && localize.charAt(0) == 'Y') {
                    language = System.getProperty("microedition.locale");
                } else {
                    language = null;
                }
                if (language != null) {
                    language = language.substring(0, 2);
                }
                if (language == null || this.getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(language) == -1) {
                    language = this.getAppProperty("NAMCO-DEFAULT-LANGUAGE");
                }
                // A language from the properties wins; otherwise a valid stored choice is used;
                // only when neither exists does the interactive selection on screen 0 run.
                if (language != null) {
                    this.strings = new TextBundle(language, this.menuController.isAvailable(), this.highScoresEnabled);
                } else if (saveData[27] < this.languageCodes.length && saveData[27] != -1) {
                    this.strings = new TextBundle(this.languageCodes[saveData[27]], this.menuController.isAvailable(), this.highScoresEnabled);
                } else {
                    regs[3] = 0;
                    this.selectLanguage();
                }
                this.buildCommands();
                // The high-score row of the main menu shows text 128 once a score has been
                // uploaded (saveData[26] is 1) and text 60 otherwise; the row is found under
                // either label.
                if (this.highScoresEnabled) {
                    int prevPage = MenuScreen2.currentGroup;
                    MenuScreen2.currentGroup = 1;
                    MenuScreen2.findItemIndex(60);
                    MenuScreen2.currentGroup = prevPage;
                    // Gives the main-menu group a fresh set of eight disabled flags, all false.
                    MenuScreen2.disabledRows[1] = new boolean[8];
                    prevPage = MenuScreen2.currentGroup;
                    MenuScreen2.currentGroup = 1;
                    int itemIndex = MenuScreen2.findItemIndex(128);
                    if (itemIndex == -1) {
                        itemIndex = MenuScreen2.findItemIndex(60);
                    }
                    if (saveData[26] == 1) {
                        MenuScreen2.itemRows[1][itemIndex] = TextBundle.texts[128];
                    } else {
                        MenuScreen2.itemRows[1][itemIndex] = TextBundle.texts[60];
                    }
                    MenuScreen2.currentGroup = prevPage;
                    MenuScreen2.resetOffsets();
                }
                if (this.running) {
                    // With authentication on, screen 19 shows two lines of text while validation
                    // runs.
                    if (this.authEnabled) {
                        this.titleLine1 = TextBundle.texts[62];
                        this.titleLine2 = TextBundle.texts[63];
                        regs[3] = 19;
                        this.repaint();
                    }
                    // Status -3 means validation is still in progress, so validate() is called
                    // until it reports something else.
                    while (this.authChecker.status == -3) {
                        this.authChecker.validate();
                    }
                    // A status of 0 or below shows one of three failure messages and the thread
                    // then idles until stop() clears running, so the game never starts.
                    if (this.authChecker.status <= 0) {
                        switch (this.authChecker.status) {
                            case -2: {
                                this.titleLine1 = TextBundle.texts[68];
                                this.titleLine2 = TextBundle.texts[69];
                                break;
                            }
                            case -1: {
                                this.titleLine1 = TextBundle.texts[70];
                                this.titleLine2 = TextBundle.texts[71];
                                break;
                            }
                            case 0: {
                                this.titleLine1 = TextBundle.texts[64];
                                this.titleLine2 = TextBundle.texts[67];
                                break;
                            }
                            default:
                                break;
                        }
                        this.repaint();
                        this.serviceRepaints();
                        while (this.running) {
                            Thread.yield();
                        }
                    } else if (this.authChecker.status == 2) {
                        this.titleLine1 = this.strings.title1;
                        this.titleLine2 = this.strings.title2;
                        this.repaint();
                        this.serviceRepaints();
                        try {
                            Thread.sleep(4000L);
                        } catch (InterruptedException ie) {
                        }
                    }
                    // Menu rows are wrapped to the play-area width less two pixels, and the two
                    // text lists to that width less 34.
                    int width = regs[59];
                    int height = regs[60];
                    MenuScreen2.wrapAllRows(this.mainFont, width - 2, height);
                    TextBundle.menuLists[4] = TextBundle.wrapList(TextBundle.menuLists[4], this.mainFont, width - 34, height);
                    TextBundle.menuLists[5] = TextBundle.wrapList(TextBundle.menuLists[5], this.mainFont, width - 34, height);

                    // Text 53 appears as the second title line only when authentication is on.
                    this.titleLine1 = TextBundle.texts[76];
                    this.titleLine2 = this.getAppProperty("NAMCO-AUTHON");
                    if (this.titleLine2 != null && this.titleLine2.charAt(0) == 'Y') {
                        this.titleLine2 = TextBundle.texts[53];
                    } else {
                        this.titleLine2 = "";
                    }
                }
                // Group 14 on screen 51 asks whether sound should be on.
                MenuScreen2.currentGroup = 14;
                MenuScreen2.cursorIndex = 0;
                regs[3] = 51;
                MenuScreen2.redrawFrames = 3;
                Thread.yield();
                this.lastKeyCode = 9999;
                this.keyConsumed = false;
                this.pollKeys();
                // Sound on/off question
                while (this.running) {
                    this.repaint();
                    this.serviceRepaints();
                    Thread.yield();
                    regs[8] = regs[7];
                    regs[7] = this.pollKeys() | keyMask;
                    regs[9] = (regs[7] ^ regs[8]) & regs[7];
                    int nav = regs[9];
                    if (this.pendingCommand == this.selectCommand) {
                        nav = 256;
                    }
                    // The loop goes on until moveCursor reports a choice.
                    if (!MenuScreen2.moveCursor(nav)) {
                        continue;
                    }
                    this.pendingCommand = null;
                    // Row 0 turns sound on; the options menu label in group 15 is set to match the
                    // choice.
                    if (MenuScreen2.cursorIndex == 0) {
                        regs[40] = 2;
                        MenuScreen2.itemRows[15][0] = TextBundle.texts[104];
                        this.sound.unmute();
                        saveData[0] = (byte) regs[40];
                    } else {
                        regs[40] = 1;
                        MenuScreen2.itemRows[15][0] = TextBundle.texts[105];
                        this.sound.mute();
                        saveData[0] = (byte) regs[40];
                    }
                    break;
                }
                this.lastKeyCode = 9999;
                this.keyConsumed = false;
                regs[8] = regs[7] = regs[9] = 0;
                // Cleared key state plus resetRequested keep the answer key from also acting on
                // the title screen.
                resetRequested = true;
                regs[6] = 0;
                this.resetToMenu();
                // The loading frames are not needed again and are dropped to free memory.
                if (this.frames != null) {
                    for (int fi = 0; fi < this.frames.length; ++fi) {
                        this.frames[fi] = null;
                    }
                }
                this.frames = null;
                System.gc();
            }
        }
        // Each pass runs logic, paints, then waits for the frame time; timers advance only when
        // the game is not paused.
        while (this.running) {
            // While the separate menu mode runs, game logic stops; key polling keeps the key state
            // from going stale.
            if (this.menuController.isRunning()) {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
                this.pollKeys();
                MenuScreen2.listOffset = 0;
                this.retryCounter = 0;
                MenuScreen2.redrawFrames = 2;
                continue;
            }
            this.visible = this.isShown();
            // onHide runs when the canvas is hidden outside the menu mode or after a notify
            // flagged a focus change.
            if ((!this.menuController.isRunning() && !this.visible) || this.focusLost) {
                this.onHide();
            }
            if (this.visible) {
                // After a pause a full redraw is forced, since the screen may have been
                // overwritten.
                if (this.resumeFromPause) {
                    regs[0] = 2;
                    MenuScreen2.redrawFrames = 1;
                    this.resumeFromPause = false;
                }
                this.updateFrame();
                this.updateMenuState();
                this.repaint();
                this.serviceRepaints();
                // Sleeps in 10 ms steps until regs[86] ms have passed since the last tick, the
                // frame time from the wait property; while activeSave is nonzero it sleeps only
                // once.
                do {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                    }
                } while (this.activeSave == 0 && (this.elapsedMs = System.currentTimeMillis() - this.lastTickMillis) < regs[86]);
                for (int spin = 0; spin < this.loopCount; ++spin) {
                }
                // Timers advance only when not paused, and a frame of 3000 ms or more, such as
                // after a suspension, is not subtracted at all.
                if (this.pauseTimer == Integer.MAX_VALUE) {
                    regs[98] = 0;
                    regs[49] = 0;
                    if (this.frameTicks < 3000) {
                        switch (regs[3]) {
                            case 10: {
                                // While regs[13] marks the pause after a ghost is eaten, every
                                // play timer except regs[85] is frozen.
                                if (regs[13] == 0) {
                                    for (int gi = 0; gi < 4; ++gi) {
                                        int[] state = this.ghostStates[gi];
                                        if (state[12] > 0) {
                                            // Fright time runs down to zero but not below it.
                                            state[12] -= this.frameTicks;
                                        }
                                        if (state[12] < 0) {
                                            state[12] = 0;
                                        }
                                    }
                                    // regs[24] is the fruit timer.
                                    if (regs[24] > 0) {
                                        regs[24] -= this.frameTicks;
                                    }
                                    if (regs[24] < 0) {
                                        regs[24] = 0;
                                    }
                                    // regs[29] counts time since the last dot while fewer than
                                    // three ghosts have been released; it triggers a release once
                                    // it passes a limit.
                                    if (regs[12] < 3) {
                                        regs[29] += this.frameTicks;
                                    }
                                    // regs[32] times the current ghost mode stage, up to seven
                                    // stages.
                                    if (regs[31] < 7) {
                                        regs[32] += this.frameTicks;
                                    }
                                    // regs[97] times the automatic dot removal of the multi-player
                                    // endgame.
                                    if (regs[1] == 24 && regs[97] > 0) {
                                        regs[97] -= this.frameTicks;
                                    }
                                    for (int gi = 3; gi >= 0; --gi) {
                                        this.ghostStates[gi][15] -= this.frameTicks;
                                        if (this.ghostStates[gi][15] < 0) {
                                            this.ghostStates[gi][15] = 0;
                                        }
                                    }
                                }
                                // regs[85] drains on the play screen and on the cutscene,
                                // turn-change and other timed screens listed below.
                                if (regs[85] > 0) {
                                    regs[85] -= this.frameTicks;
                                }
                                if (regs[85] < 0) {
                                    regs[85] = 0;
                                }
                                break;
                            }
                            case 12:
                            case 13:
                            case 25:
                            case 26:
                            case 29:
                            case 33:
                            case 34:
                            case 35:
                            case 36: {
                                if (regs[85] > 0) {
                                    regs[85] -= this.frameTicks;
                                }
                                if (regs[85] < 0) {
                                    regs[85] = 0;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // frameTicks is measured after the timers used the previous value, so each
                    // frame subtracts the length of the frame before it.
                    if (this.activeSave == 0 || this.moveQueue == null) {
                        this.frameTicks = (int) (System.currentTimeMillis() - this.lastTickMillis);
                    }
                    this.lastTickMillis = System.currentTimeMillis();
                    // regs[6] counts frames; blinking and animation test its low bits.
                    regs[6]++;
                }
            }
        }
        this.midlet.notifyDestroyed();
    }

    /**
     * Resets the per-game registers, loads maze level, places the player and ghosts, rebuilds the
     * dots, gives three lives and enters play. Every player's buffer then receives this same
     * starting state.
     */
    private void startLevel(int level) {
        regs[1] = 0;
        regs[35] = 0;
        regs[75] = 0;
        regs[6] = 0;
        regs[4] = 0;
        regs[25] = 0;
        regs[34] = 0;
        regs[52] = 0;
        regs[11] = 0;
        regs[37] = 0;
        regs[23] = 0;
        this.currentPlayer = 0;
        this.levelParams = this.levelTable[0];
        this.loadLevel(level);
        this.updateControl();
        this.resetPlayer();
        this.resetGhosts(0);
        this.buildTileMap();
        regs[28] = 3;
        regs[21] = 0;
        regs[3] = 10;
        regs[0] = 2;

        for (int i = this.playerCount - 1; i >= 0; --i) {
            this.saveState(this.playerStates[i]);
        }

        // Vertical centring of maze, fruit row and HUD: with a 217-pixel maze, 8-pixel fruit icons
        // and one player, the block is 217 + 10 + 8 = 235, so a 305-high area gives (305 - 235) >>
        // 1 = 35, plus 8 is 43.
        int totalHeight = pixelHeight + partRegions[71] + 2;
        int extra = this.playerCount == 1 ? 8 : 40;
        regs[71] = (regs[60] - (totalHeight + extra)) >> 1;
        regs[71] += 8;
    }

    private void noop() {
    }

    /**
     * Steps the round through its phases in regs[1]. Most phases set a delay in regs[85] and the
     * next phase in regs[15], then enter phase 23, which waits for the countdown to reach zero.
     * Nothing changes while regs[13] marks the pause after a ghost is eaten.
     */
    public void advanceState() {
        if (regs[13] != 0) return;
        switch (regs[1]) {
            // Start of a game: shows both start texts, plays sound 0, and after 2300 ms enters
            // phase 1 with cause 0.
            case 0: {
                regs[73] = 1;
                regs[72] = 1;
                this.sound.play(0, true);
                regs[38] = 0;
                regs[15] = 1;
                regs[85] = 2300;
                regs[1] = 23;
                break;
            }
            // Start of a life: cause 2 resumes a player after a turn change with the board as
            // saved; cause 0 takes a life; cause 1 starts the next level with a fresh board and
            // parameters.
            case 1: {
                regs[73] = 0;
                this.resetGhosts(1);
                this.resetPlayer();
                regs[27] = 1;
                regs[72] = 1;
                if (regs[38] == 2) {
                    regs[12] = 0;
                    regs[0] = 2;
                } else {
                    regs[4] = 0;
                    regs[14] = 0;
                    regs[23] = 0;
                    regs[0] = 16;
                    this.activateGhosts();
                    // Cause 0 is also what phase 0 leaves, so the first life of a game also takes
                    // one from the three given by startLevel.
                    if (regs[38] == 0) {
                        --regs[28];
                        regs[0] = 16;
                    } else {
                        this.buildTileMap();
                        regs[0] = 2;
                        ++regs[25];
                        regs[34] = regs[25];
                        if (regs[34] > 20) {
                            regs[34] = 20;
                        }
                        this.levelParams = this.levelTable[regs[34]];
                        this.sound.stopAll();
                    }
                }
                this.pendingKey = 0;
                // Slots 0, 1 and 3 (and 5, 6, 8) start heading left (2), slot 2 (and 7) right (0),
                // and the player slots 4 and 9 left.
                for (int i = 3; i >= 0; --i) {
                    ghostDirections[5 + i] = ghostDirections[i] = (i == 2) ? 0 : 2;
                }
                ghostDirections[9] = ghostDirections[4] = 2;
                regs[5] = 0;
                regs[13] = 0;
                regs[85] = 2500;
                regs[15] = 2;
                regs[1] = 23;
                regs[3] = 10;
                break;
            }
            // Play begins: ghost 0 starts outside heading for its corner, ghost 1 waits to rise
            // (7), ghosts 2 and 3 wait inside (5), and the mode and release timers restart.
            case 2: {
                regs[72] = 0;
                regs[27] = 2;
                this.ghostStates[0][8] = 1;
                this.ghostStates[0][14] = 0;
                this.ghostStates[1][8] = 7;
                this.ghostStates[2][8] = 5;
                this.ghostStates[3][8] = 5;
                // In multi-player games with fewer than 16 dots left, the automatic dot removal
                // timer restarts.
                if (this.playerCount > 1 && regs[4] > dotCount - 16) {
                    regs[97] = 1800;
                }
                regs[1] = 24;
                regs[31] = 0;
                regs[32] = 0;
                regs[62] = 0;
                regs[29] = 0;
                break;
            }
            // Level cleared: ghosts stop, and after 2000 ms phase 4 begins.
            case 3: {
                this.noop();
                regs[27] = 1;
                this.ghostStates[0][8] = 0;
                this.ghostStates[1][8] = 0;
                this.ghostStates[2][8] = 0;
                this.ghostStates[3][8] = 0;
                regs[85] = 2000;
                regs[15] = 4;
                regs[1] = 23;
                break;
            }
            // Phase 4 also resets the ghosts, then falls into the maze-flash phases.
            case 4: {
                regs[21] = 0;
                this.resetGhosts(0);
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                // Phases 4 to 11 alternate redraw flags 4 and 5, which draw the two maze copies,
                // for 500 ms each, then lead to phase 12.
                regs[0] = 4 + (regs[1] & 0x1);
                regs[85] = 500;
                regs[15] = regs[1] + 1;
                regs[1] = 23;
                break;
            }
            // After level 1, 4, or 8, 12 and 16, a cutscene numbered 1, 2 or 3 plays; other levels
            // go straight to the next life with cause 1. Level 8 counts up through both
            // fall-throughs: 1, 2, then 3.
            case 12: {
                regs[76] = 0;
                switch (regs[25]) {
                    case 1:
                        break;
                    case 8:
                    case 12:
                    case 16:
                        regs[76]++;
                    case 4:
                        regs[76]++;
                        break;
                    default:
                        regs[38] = 1;
                        regs[1] = 1;
                        regs[0] = 2;
                        return;
                }
                regs[76]++;
                regs[38] = 1;
                regs[1] = 27;
                break;
            }
            // Death: after 1000 ms the dying animation begins.
            case 13: {
                this.noop();
                regs[85] = 1000;
                regs[15] = 14;
                regs[1] = 23;
                break;
            }
            // The animation starts at frame 9 with the ghosts hidden and sound 4 playing.
            case 14: {
                regs[21] = 9;
                this.ghostStates[0][7] = 0;
                this.ghostStates[1][7] = 0;
                this.ghostStates[2][7] = 0;
                this.ghostStates[3][7] = 0;
                regs[24] = 0;
                regs[85] = 100;
                regs[15] = 15;
                regs[1] = 23;
                regs[0] = 2;
                this.sound.play(4, true);
                break;
            }
            // Each 100 ms the frame advances and the same phase repeats; frame 19 ends it with an
            // extra 100 ms before phase 19.
            case 15:
            case 16:
            case 17:
            case 18: {
                ++regs[21];
                regs[85] = 100;
                if (regs[21] >= 19) {
                    regs[85] += 100;
                    regs[15] = 19;
                } else {
                    regs[15] = regs[1];
                }
                regs[1] = 23;
                break;
            }
            // Takes a life; below zero the game is over (phase 20), otherwise play passes to the
            // next player with cause 2.
            case 19: {
                regs[27] = 0;
                --regs[28];
                if (regs[28] < 0) {
                    regs[27] = 0;
                    this.resetGhosts(0);
                    regs[1] = 20;
                    regs[28] = 0;
                    break;
                }
                regs[38] = 2;
                regs[1] = 1;
                this.switchPlayer();
                if (this.playerCount > 1) {
                    this.showTurnChange();
                }
                break;
            }
            // Game over: shows its text and, in single player, records a new best for the chosen
            // maze; a best at or above the upload threshold on maze 0 is marked for upload with
            // its level.
            case 20: {
                regs[27] = 0;
                regs[0] = 9;
                regs[75] = 1;
                int score = regs[11];
                if (regs[47] < score && this.playerCount <= 1) {
                    regs[47] = score;
                    if (this.upscoreEnabled && score >= this.upscoreThreshold && this.menuCursor == 0) {
                        saveData[25] = 1;
                        saveData[26] = 0;
                        this.scoreSubmitted = false;
                        if (this.highScoresEnabled) {
                            int prevPage = MenuScreen2.currentGroup;
                            MenuScreen2.currentGroup = 1;
                            int itemIndex = MenuScreen2.findItemIndex(128);
                            if (itemIndex == -1) {
                                itemIndex = MenuScreen2.findItemIndex(60);
                            }
                            MenuScreen2.itemRows[1][itemIndex] = TextBundle.texts[60];
                            MenuScreen2.currentGroup = prevPage;
                        }
                        MenuScreen2.resetOffsets();
                        // Stores the level at which the upload-pending score was reached.
                        this.writeBits(regs[25], saveData, 17, 2);
                    }
                    this.writeBits(score, saveData, 1 + (this.menuCursor << 2), 4);
                    this.saveHighScore();
                }
                regs[85] = 2000;
                regs[15] = 26;
                regs[1] = 23;
                break;
            }
            // Waits for a frame count in regs[2] instead of time.
            case 22: {
                --regs[2];
                if (regs[2] == 0) {
                    regs[1] = regs[15];
                }
                break;
            }
            case 23: {
                if (regs[85] == 0) {
                    regs[1] = regs[15];
                }
                break;
            }
            // A finished player: if every player is now finished, a single player returns to the
            // title and several players get a ranking.
            case 26: {
                this.switchPlayer();
                if (regs[1] == 26) {
                    if (this.playerCount <= 1) {
                        this.resetToMenu();
                        break;
                    }
                    regs[10] = 0;
                    int[] playerScores = new int[this.playerCount];
                    int lowest = 0;
                    for (int i = this.playerCount - 1; i >= 0; --i) {
                        playerScores[i] = this.readBits(this.playerStates[i], 6, 3);
                    }
                    // Ranking: three bits per player, lowest score first
                    for (int i = this.playerCount - 1; i >= 0; --i) {
                        regs[10] <<= 3;
                        int lowestScore = Integer.MAX_VALUE;
                        for (int j = this.playerCount - 1; j >= 0; --j) {
                            if (playerScores[j] < lowestScore) {
                                lowest = j;
                                lowestScore = playerScores[j];
                            }
                        }
                        regs[10] |= lowest;
                        playerScores[lowest] = Integer.MAX_VALUE;
                    }
                    // Screen 37 shows the ranking with sound 15.
                    regs[3] = 37;
                    this.sound.play(15, true);
                    this.pendingKey = 0;
                    this.menuOpen = true;
                    break;
                }
                if (this.playerCount > 1) {
                    this.showTurnChange();
                }
                break;
            }
            // Cutscene start: the frame time is switched to a cutscene-specific value and restored
            // in phase 29, and the length comes from delayMs for cutscene regs[76].
            case 27: {
                regs[46] = regs[86];
                regs[86] = Integer.parseInt(this.getAppProperty("NAMCO-CBWT"));
                this.sound.play(7, true);
                regs[85] = delayMs[regs[76] - 1];
                regs[1] = 29;
                regs[77] = 0;
                regs[3] = 13;
                regs[0] = 2;
                break;
            }
            case 29: {
                if (regs[85] == 0) {
                    regs[1] = 1;
                    regs[86] = regs[46];
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the turn-change screen for four seconds.
     */
    private void showTurnChange() {
        regs[85] = 4000;
        regs[3] = 35;
    }

    /**
     * Returns to the title screen (3) with single-player defaults, reloads the movement substeps
     * and frame time from the properties, and shows the maze-0 best score.
     */
    private void resetToMenu() {
        this.playerCount = 1;
        this.savedPendingKey = -1;
        this.menuOpen = false;
        this.pauseTimer = Integer.MAX_VALUE;
        regs[87] = Integer.parseInt(this.getAppProperty("NAMCO-LOOP"));
        regs[86] = Integer.parseInt(this.getAppProperty("NAMCO-WAIT"));
        ListView.scrollStep = 2048;
        regs[1] = 0;
        regs[3] = 3;
        this.sound.stopAll();
        regs[27] = 0;
        regs[0] = 1;
        MenuScreen2.redrawFrames = 1;
        regs[35] = 0;
        MenuScreen2.quickStart = false;
        this.pendingCommand = null;
        MenuScreen2.fromMainMenu = true;
        MenuScreen2.showFrame = true;
        regs[47] = this.readBits(saveData, 1, 4);
    }

    private void abortGame() {
        this.finishGame();
    }

    /**
     * Ends a game from outside the phase machine and shows list page 10 on screen 31.
     */
    private void finishGame() {
        this.pauseTimer = Integer.MAX_VALUE;
        this.menuOpen = false;
        this.sound.stopAll();
        this.closeSession();
        this.releaseSession();
        ListView.current = 10;
        regs[3] = 31;
    }

    /**
     * Unpacks tileData into tileMap, which restores every dot. Kind 5 becomes 0x10 (a slow cell
     * for ghosts), kind 6 becomes 0x20 (ghosts may not turn up), and kind 7 becomes 0x21, that
     * flag with a dot.
     */
    public void buildTileMap() {
        int total = (mapWidth + 2) * mapHeight;
        for (int idx = 0; idx < total; ++idx) {
            int raw = tileData[idx >> 1];
            if ((idx & 0x1) == 0x0) {
                raw >>= 4;
            }
            raw &= 0xF;
            if (raw == 5) {
                raw = 16;
            }
            if (raw == 6) {
                raw = 32;
            }
            if (raw == 7) {
                raw = 33;
            }
            this.tileMap[idx] = raw;
        }
    }

    /**
     * Releases ghosts 1 up to regs[12], which is level + 1 capped at 3: level 0 frees ghost 1
     * only, level 2 or later frees ghosts 1 to 3.
     */
    public void activateGhosts() {
        regs[12] = regs[25] + 1;
        if (regs[12] > 3) {
            regs[12] = 3;
        }
        for (int i = 1; i <= regs[12]; ++i) {
            this.ghostStates[i][11] = 1;
        }
    }

    /**
     * Puts each ghost on its start cell; x adds half a cell more than the cell centre, so ghosts
     * start between two cells.
     */
    public void resetGhosts(int mode) {
        for (int i = 0; i < 4; ++i) {
            int[] state = this.ghostStates[i];
            state[0] = mapData[9][i] * 8 + 4 + 4;
            state[1] = mapData[10][i] * 8 + 4;
            state[2] = state[0];
            state[3] = state[2];
            state[4] = state[1];
            state[5] = this.dirTable[9][i];
            // Sprite index: 32 for the current player's ghost in multi-player, otherwise 8 per
            // ghost, plus 2 per direction.
            state[6] = (this.playerCount != 1 && i == this.currentPlayer ? 32 : i * 8) + (state[5] << 1);
            state[7] = mode;
            state[8] = 0;
            state[11] = 0;
            state[10] = 0;
            state[9] = 0;
            state[12] = 0;
            state[13] = 0;
            state[14] = 1;
            state[15] = 0;
        }
        regs[90] = regs[89] = 49;
    }

    /**
     * For each ghost, adds a speed value to an accumulator and takes one step each time it passes
     * 32, handles house, mode and reversal changes, steers, moves and wraps. A speed of 24 steps
     * on three ticks out of four.
     */
    public void moveGhosts() {
        for (int gi = 0; gi < 4; ++gi) {
            boolean stalled = false;
            boolean computer = this.computerControlled[gi];
            int[] state = this.ghostStates[gi];
            // During the pause after eating a ghost, only eyes heading home keep moving.
            if (regs[13] != 0 && state[7] != 3) {
                continue;
            }
            // A ghost eaten this frame turns into eyes returning home.
            if (state[8] == 11) {
                state[8] = 4;
                state[7] = 3;
                continue;
            }
            int tile = this.tileAt(state[0], state[1]);
            // Eyes gain 32 per call, so they step on every call.
            if (state[7] == 3) {
                state[13] += 32;
            } else {
                int speedIdx;
                // Speed index: 6 on slow cells, 1 + regs[14] for ghost 0 when sped up, 3 during
                // bonus speed, otherwise 3 + mode.
                if ((tile & 0x10) != 0) {
                    speedIdx = 6;
                } else if (gi == 0 && regs[14] != 0 && state[7] != 2) {
                    speedIdx = 1 + regs[14];
                } else if (state[15] > 0 && state[7] != 2) {
                    speedIdx = 3;
                } else {
                    speedIdx = 3 + state[7];
                }
                int speedRow = this.levelParams[6];
                // Player-controlled ghosts use the next speed row, capped at row 3.
                if (!computer && ++speedRow > 3) {
                    speedRow = 3;
                }
                state[13] += this.speedTable[speedRow][speedIdx];
                if (state[15] > 0 && state[7] == 2) {
                    state[13] += 2;
                }
            }
            if (state[13] < 32) {
                continue;
            }
            state[13] -= 32;
            // A power pellet was eaten: fright time is set from the level, and ghosts outside the
            // house in behaviours 1 to 3 reverse. With zero fright time the mode is unchanged and
            // they only reverse.
            if (state[9] == 1) {
                state[9] = 0;
                state[10] = 0;
                if (state[7] != 3) {
                    state[12] = this.levelParams[4] * 1000;
                    if (state[8] >= 1 && state[8] <= 3) {
                        if (state[12] != 0) {
                            state[8] = 3;
                        }
                        if (state[14] == 0 && state[7] != 3 && computer) {
                            state[5] ^= 2;
                        }
                    }
                    if (state[12] != 0) {
                        state[7] = 2;
                    }
                }
            } else if (state[10] == 1) {
                // A mode switch requested a reversal, which applies only to computer ghosts
                // outside the house in behaviour 1 or 2.
                state[10] = 0;
                if ((state[8] == 1 || state[8] == 2) && state[14] == 0 && state[7] != 3 && computer) {
                    state[5] ^= 2;
                }
            }
            if (state[8] != 0) {
                if (state[14] == 1) {
                    // Inside or leaving the ghost house
                    switch (state[8]) {
                        // Waiting inside: the ghost bobs between two rows below the door and, once
                        // released and on the middle row, moves sideways toward the door column.
                        case 5:
                            if (state[11] == 1 && (mapData[2][1] + 2 << 3) + 4 == state[1]) {
                                state[11] = 2;
                                state[8] = 6;
                                if (gi == 2) {
                                    state[5] = 0;
                                }
                                if (gi == 3) {
                                    state[5] = 2;
                                }
                                break;
                            }
                            if (state[1] < mapData[2][1] + 2 << 3) {
                                state[5] = 1;
                                break;
                            }
                            if (state[1] > mapData[2][1] + 3 << 3) {
                                state[5] = 3;
                            }
                            break;
                        // At the door column the ghost turns up to leave.
                        case 6:
                            if ((mapData[2][0] << 3) + 4 + 2 == state[0]) {
                                state[8] = 7;
                                state[5] = 3;
                            }
                            break;
                        // Rising: once above the door the ghost leaves the house, takes its mode,
                        // and moves 2 units left onto a cell centre. Unreleased ghosts in this
                        // behaviour bob instead.
                        case 7:
                            if (state[11] != 0) {
                                if (state[11] < 3) {
                                    state[5] = 3;
                                }
                                state[11] = 3;
                                if (state[1] <= (mapData[2][1] - 1 << 3) + 4) {
                                    state[1] = (mapData[2][1] - 1 << 3) + 4;
                                    state[11] = 0;
                                    state[14] = 0;
                                    this.setGhostMode(gi, false);
                                    state[0] -= 2;
                                    if (!computer && (this.ghostDirections[gi] & 1) == 0) {
                                        this.checkGhostBlocked(gi);
                                        break;
                                    }
                                    state[5] = 2;
                                }
                                break;
                            }
                            if (state[1] < (mapData[2][1] + 1 << 3) + 4 + 2) {
                                state[5] = 1;
                                break;
                            }
                            if (state[1] > (mapData[2][1] + 3 << 3) + 4 - 2) {
                                state[5] = 3;
                            }
                            break;
                        // Eyes reaching the middle row: ghosts 0 and 1 rise again at once, ghost 2
                        // goes left and ghost 3 right to their waiting places.
                        case 8:
                            if (state[1] == (mapData[2][1] + 2 << 3) + 4) {
                                switch (gi) {
                                    case 0:
                                    case 1:
                                        state[8] = 7;
                                        state[7] = 1;
                                        state[11] = 1;
                                        break;
                                    case 2:
                                        state[5] = 2;
                                        state[8] = 9;
                                        break;
                                    case 3:
                                        state[5] = 0;
                                        state[8] = 10;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Ghosts 2 and 3 reach their side, two cells from the door column, and
                        // then wait to be released again.
                        case 9:
                            if (state[0] == (mapData[2][0] - 2 << 3) + 4 + 2) {
                                state[8] = 5;
                                state[7] = 1;
                                state[5] = 0;
                                state[11] = 1;
                            }
                            break;
                        case 10:
                            if (state[0] == (mapData[2][0] + 2 << 3) + 4 + 2) {
                                state[8] = 5;
                                state[7] = 1;
                                state[5] = 2;
                                state[11] = 1;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (!computer && state[8] > 0 && state[8] < 4) {
                    // Player-controlled ghosts outside the house follow their input instead of the
                    // targeting below.
                    stalled = this.checkGhostBlocked(gi);
                } else if ((state[0] & 7) == 4 && (state[1] & 7) == 4) {
                    // Computer ghosts choose a new direction only at a cell centre, where both
                    // coordinates are 4 modulo 8.
                    switch (state[8]) {
                        case 1:
                            // Behaviour 1 heads for the ghost's fixed corner target.
                            state[5] = this.chooseDirectionToward(state[0], state[1], mapData[7][gi] * 8, mapData[8][gi] * 8, state[5], tile);
                            break;
                        case 2:
                            switch (gi) {
                                case 0:
                                    state[5] = this.chooseDirectionToward(state[0], state[1], regs[16], regs[17], state[5], tile);
                                    break;
                                // Ghost 1 aims three cells ahead of the player in the player's
                                // direction.
                                case 1:
                                    state[5] = this.chooseDirectionToward(state[0], state[1], regs[16] + this.dirColOffsets[regs[20]] * 3 * 8,
                                            regs[17] + this.dirRowOffsets[regs[20]] * 3 * 8, state[5], tile);
                                    break;
                                // Ghost 2 aims at the player's position mirrored through ghost 0:
                                // player (100, 60) and ghost 0 at (80, 40) give a target of (120,
                                // 80).
                                case 2:
                                    state[5] = this.chooseDirectionToward(state[0], state[1], regs[16] * 2 - this.ghostStates[0][0], regs[17] * 2 - this.ghostStates[0][1], state[5],
                                            tile);
                                    break;
                                case 3:
                                    // Ghost 3 wanders at random within 64 units (eight cells) of
                                    // the player on both axes, and chases the player otherwise.
                                    if (state[0] - regs[16] > -64 && state[0] - regs[16] < 64 && state[1] - regs[17] > -64
                                            && state[1] - regs[17] < 64) {
                                        state[5] = this.chooseDirection(gi, tile & 0x20);
                                        break;
                                    }
                                    state[5] = this.chooseDirectionToward(state[0], state[1], regs[16], regs[17], state[5], tile);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            state[5] = this.chooseDirection(gi, 0);
                            break;
                        // Returning eyes head for a cell above the door; on reaching the door they
                        // enter the house, 2 units right of the centre.
                        case 4:
                            if (state[0] == (mapData[2][0] << 3) + 4 && state[1] == (mapData[2][1] - 1 << 3) + 4) {
                                state[8] = 8;
                                state[5] = 1;
                                state[14] = 1;
                                state[0] += 2;
                                break;
                            }
                            state[5] = this.chooseDirectionToward(state[0], state[1], mapData[2][0] << 3, mapData[2][1] - mapData[0][0] << 3, state[5], tile);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Sprite by mode: 32 or 8 per ghost plus 2 per direction when normal, 48 when
            // frightened and 50 during the last 3000 ms, flashing every 512 ms in play, and 40
            // plus 2 per direction for eyes. When fright ends the ghost reverts to normal.
            switch (state[7]) {
                case 1:
                    state[6] = (this.playerCount != 1 && gi == this.currentPlayer ? 32 : gi * 8) + (state[5] << 1);
                    break;
                case 2:
                    if (state[12] < 3000 && ((int) System.currentTimeMillis() & 0x200) == 0 && regs[1] == 24) {
                        state[6] = 50;
                    } else {
                        state[6] = 48;
                    }
                    if (state[12] == 0) {
                        state[7] = 1;
                        if (state[8] == 3) {
                            this.setGhostMode(gi, false);
                        }
                    }
                    break;
                case 3:
                    state[6] = 40 + (state[5] << 1);
                    break;
                default:
                    break;
            }
            // Animation frame alternates with frame parity during play and during the pause before
            // the dying animation.
            if (!stalled && regs[1] == 24 || regs[1] == 23 && regs[15] == 14) {
                state[6] += regs[6] & 1;
            }
            if (state[8] != 0 && !stalled) {
                // Step length is the direction offset shifted by shiftBits.
                state[0] += this.dirTable[7][state[5]] << this.shiftBits;
                state[1] += this.dirTable[8][state[5]] << this.shiftBits;
                // Player-controlled ghosts are pulled onto the lane centre: moving sideways with y
                // = 61, 61 & 7 = 5, so y becomes 60.
                if (!computer && state[14] == 0) {
                    // Keep player ghosts centred on the lane
                    if ((state[5] & 1) == 0) {
                        state[1] -= (state[1] & 7) - 4;
                    } else {
                        state[0] -= (state[0] & 7) - 4;
                    }
                }
            }
            // Horizontal wrap keeps x - 8 within one full row of mapWidth + 2 cells: with mapWidth
            // 28 the row spans 240 units, so x = 250 becomes 10.
            if (state[0] - 8 >= mapWidth + 2 << 3) {
                state[0] -= mapWidth + 2 << 3;
            }
            if (state[0] - 8 < 0) {
                state[0] += mapWidth + 2 << 3;
            }
            // The drawing x is folded back into the visible range while the ghost is in the wrap
            // columns.
            if (state[0] - 8 > mapWidth << 3) {
                state[2] = state[0] - (mapWidth + 2 << 3);
            } else {
                state[2] = state[0];
            }
            // A player-controlled ghost can take the fruit: the points go to its owner's saved
            // score and it gets 12 seconds of bonus speed.
            if (!computer && regs[88] == 2 && state[0] == mapData[1][0] * 8 + 4 && state[1] == mapData[1][1] * 8 + 4 && state[7] != 3) {
                regs[24] = 3000;
                regs[88] = 1;
                int player = this.playerForGhost(gi);
                this.writeBits(this.readBits(this.playerStates[player], 6, 3) + this.levelParams[5] * 10, this.playerStates[player], 6, 3);
                regs[0] = 2;
                state[15] = 12000;
                this.sound.play(5, true);
            }
        }
    }

    /**
     * Places the player at the start cell, half a cell right of centre like the ghosts, facing
     * left, and clears fruit, movement and animation state.
     */
    public void resetPlayer() {
        System.gc();
        regs[24] = 0;
        regs[88] = 0;
        regs[33] = 0;
        regs[16] = mapData[4][0] * 8 + 4 + 4;
        regs[17] = mapData[4][1] * 8 + 4;
        regs[22] = regs[16];
        regs[18] = regs[22];
        regs[19] = regs[17];
        regs[20] = 2;
        regs[21] = 0;
        regs[43] = 0;
        regs[29] = 0;
        regs[36] = 0;
        regs[63] = 0;
    }

    /**
     * Turns the ghost to its requested direction when that cell is open (kind below 3), and
     * reports it blocked when the cell ahead in its final direction is a wall. No request
     * (negative) leaves it unblocked.
     */
    public boolean checkGhostBlocked(int id) {
        boolean blocked = false;
        int[] st = this.ghostStates[id];
        int queued = this.ghostDirections[id];
        if (queued >= 0) {
            int tile;
            if ((tile = this.tileInDirection(st[0], st[1], queued) & 0xF) < 3) {
                st[5] = queued;
            }
            if (queued != st[5]) {
                tile = this.tileInDirection(st[0], st[1], st[5]) & 0xF;
            }
            if (tile >= 3) {
                blocked = true;
            }
        }
        return blocked;
    }

    /**
     * Adds the speed for the current level and state to the accumulator and moves one step each
     * time it passes 32; the player moves only while regs[27] is 2 and not during the pause after
     * a ghost is eaten.
     */
    public void movePacman() {
        regs[35] += this.speedTable[this.levelParams[6]][regs[33]];
        if (regs[35] < 32) {
            return;
        }
        regs[35] -= 32;
        if (regs[13] != 0) {
            regs[21] = 0;
            return;
        }
        if (regs[27] == 2) {
            int requested = this.ghostDirections[4];
            // A requested direction is taken only when the neighbouring cell is open.
            if (requested >= 0 && (this.tileInDirection(regs[16], regs[17], requested) & 0xF) < 3) {
                regs[20] = requested;
            }
            int ahead = this.tileInDirection(regs[16], regs[17], regs[20]) & 0xF;
            // Moving vertically, the player advances unless a wall is ahead at the cell centre,
            // and is eased one step toward the lane centre on the other axis; this lets turns be
            // taken slightly early.
            if ((regs[20] & 1) != 0) {
                if (ahead < 3 || (regs[17] & 7) != 4) {
                    regs[17] += this.dirTable[8][regs[20]] << this.shiftBits;
                }
                if ((regs[16] & 7) != 4) {
                    if ((regs[16] & 7) < 4) {
                        regs[16] += this.stepUnit;
                    } else {
                        regs[16] -= this.stepUnit;
                    }
                }
            } else {
                if (ahead < 3 || (regs[16] & 7) != 4) {
                    regs[16] += this.dirTable[7][regs[20]] << this.shiftBits;
                }
                if ((regs[17] & 7) != 4) {
                    if ((regs[17] & 7) < 4) {
                        regs[17] += this.stepUnit;
                    } else {
                        regs[17] -= this.stepUnit;
                    }
                }
            }
            // Same horizontal wrap as for ghosts, with regs[22] holding the folded x for drawing.
            if (regs[16] - 8 >= mapWidth + 2 << 3) {
                regs[16] -= mapWidth + 2 << 3;
            }
            if (regs[16] - 8 < 0) {
                regs[16] += mapWidth + 2 << 3;
            }
            if (regs[16] - 8 > mapWidth << 3) {
                regs[22] = regs[16] - (mapWidth + 2 << 3);
            } else {
                regs[22] = regs[16];
            }
            int tile = this.tileAt(regs[16], regs[17]);
            int base = tile & 0xF;
            // Entering a dot or power-pellet cell counts it, resets the idle release timer, clears
            // the dot while keeping the cell's flags, and erases it on the maze picture by drawing
            // symbol 0 at seven pixels per cell.
            if (base == 1 || base == 2) {
                regs[4]++;
                if (this.playerCount > 1 && regs[4] > dotCount - 16) {
                    regs[97] = 1800;
                }
                regs[5]++;
                regs[29] = 0;
                regs[52] = 1;
                int col = regs[16] >> 3;
                int row = regs[17] >> 3;
                if (col >= mapWidth + 2) {
                    col = 0;
                }
                if (col < 0) {
                    col = mapWidth + 1;
                }
                this.tileMap[row * (mapWidth + 2) + col] = tile & 0xF0;
                this.drawSymbol(this.backBuffer, 0, col * 7, row * 7);
                // A new chomp starts only when the last one has finished, switching between the
                // two chomp sounds.
                if (!this.sound.isPlaying(this.chompSound)) {
                    this.chompSound = ~this.chompSound & 3;
                    this.sound.play(this.chompSound, true);
                }
                // A dot is worth 1 (10 points); a power pellet 5 (50 points), restarts the
                // eaten-ghost chain and flags every ghost for fright.
                if (base == 1) {
                    regs[11]++;
                    regs[36] = 2;
                } else if (base == 2) {
                    regs[11] += 5;
                    regs[43] = 0;
                    regs[30] = 0;
                    regs[33] = 1;
                    regs[36] = 7;
                    this.ghostStates[0][9] = 1;
                    this.ghostStates[1][9] = 1;
                    this.ghostStates[2][9] = 1;
                    this.ghostStates[3][9] = 1;
                }
            }
            // Fruit appears for 10 seconds when the dots eaten reach the first or second count in
            // mapData[3].
            if (regs[23] == 0 && mapData[3][0] == regs[4] || regs[23] == 1 && mapData[3][1] == regs[4]) {
                regs[24] = 10000;
                regs[88] = 2;
                regs[23]++;
            }
            // Eating the fruit adds its level value times ten (in tens) and shows its points for
            // three seconds.
            if (regs[88] == 2 && regs[16] == mapData[1][0] * 8 + 4 && regs[17] == mapData[1][1] * 8 + 4) {
                regs[24] = 3000;
                regs[88] = 1;
                regs[11] += this.levelParams[5] * 10;
                regs[52] = 1;
                this.sound.play(5, true);
            }
            // Records what lies ahead so paintGame can stop the mouth animation at a wall.
            regs[63] = ahead;
        }
    }

    /**
     * Tests each ghost outside the house against the player: a hit is within 0 to 3 units right
     * and below, or in the same cell. A dangerous ghost starts a death, one step later; a
     * frightened ghost is eaten. At most one ghost is eaten per call.
     */
    public void checkCollisions() {
        if (regs[13] != 0) {
            return;
        }
        for (int gi = 0; gi < 4; ++gi) {
            int[] st = this.ghostStates[gi];
            int dx = st[0] - regs[16];
            int dy = st[1] - regs[17];
            boolean hit = false;
            if (dx >= 0 && dx < 4 && dy >= 0 && dy < 4) {
                hit = true;
            }
            if (st[0] >> 3 == regs[16] >> 3 && st[1] >> 3 == regs[17] >> 3) {
                hit = true;
            }
            if (hit && st[14] == 0) {
                // Dangerous means neither frightened nor a normal ghost with fright pending.
                if (st[7] != 2 && (st[7] != 1 || st[9] != 1)) {
                    // Only the first hit starts a death; the ghost's owner in a multi-player game
                    // earns half the remaining dots plus the fruit value. With 40 dots left and a
                    // fruit value of 10, that is 40 * 5 / 10 + 100 = 120 tens, shown as "1200!".
                    if (st[7] == 1 && regs[43] == 0) {
                        regs[43] = 1;
                        this.focusGhost = this.playerForGhost(gi);
                        if (this.focusGhost != -1) {
                            int amount = (dotCount - regs[4]) * 5 / 10 + this.levelParams[5] * 10;
                            this.writeBits(this.readBits(this.playerStates[this.focusGhost], 6, 3) + amount, this.playerStates[this.focusGhost], 6, 3);
                            this.bonusTitle = TextBundle.texts[39];
                            this.bonusText = new StringBuffer().append(Integer.toString(amount)).append("0!").toString();
                            regs[0] = 2;
                        } else {
                            this.bonusTitle = TextBundle.texts[65];
                            this.bonusText = TextBundle.texts[18];
                        }
                        this.focusGhost = gi;
                    }
                } else {
                    // Eating a ghost pauses play for 1000 ms. The chain count grows by one, or by
                    // two for a player's ghost, and the score adds 20 << (count - 1): 20, 40, 80
                    // then 160 tens for four computer ghosts.
                    regs[85] = 1000;
                    regs[13] = 1;
                    regs[30]++;
                    if (!this.computerControlled[gi]) {
                        regs[30]++;
                    }
                    regs[11] += 20 << regs[30] - 1;
                    regs[52] = 1;
                    st[8] = 11;
                    st[12] = 0;
                    st[7] = 0;
                    this.sound.play(3, true);
                }
            }
            if (regs[13] != 0) {
                break;
            }
        }
        // The death counter grows each call once set, so the death phase starts on the call after
        // the hit.
        if (regs[43] > 0) {
            regs[43]++;
        }
        if (regs[43] > 1 && regs[1] == 24) {
            regs[1] = 13;
            regs[27] = 3;
            this.ghostStates[0][8] = 0;
            this.ghostStates[1][8] = 0;
            this.ghostStates[2][8] = 0;
            this.ghostStates[3][8] = 0;
        }
    }

    /**
     * Cell value next to position (x, y) in direction dir; columns wrap round through the extra
     * columns but rows do not, so the caller must not look above or below the maze.
     */
    public int tileInDirection(int x, int y, int dir) {
        int col = (x >> 3) + this.dirColOffsets[dir];
        if (col >= mapWidth + 2) {
            col = 0;
        }
        if (col < 0) {
            col = mapWidth + 1;
        }
        return this.tileMap[((y >> 3) + this.dirRowOffsets[dir]) * (mapWidth + 2) + col];
    }

    /**
     * Cell value under position (x, y), with the same column wrap as tileInDirection.
     */
    public int tileAt(int x, int y) {
        int col = x >> 3;
        if (col >= mapWidth + 2) {
            col = 0;
        }
        if (col < 0) {
            col = mapWidth + 1;
        }
        return this.tileMap[(y >> 3) * (mapWidth + 2) + col];
    }

    /**
     * Scans backward from the last cell and returns the index of the last cell still holding a dot
     * or power pellet, or -1 when none remain.
     */
    public int findDot() {
        int cell;
        int kind;
        for (cell = (mapWidth + 2) * mapHeight - 1; cell >= 0 && (kind = this.tileMap[cell] & 0xF) != 1 && kind != 2; cell--) {
        }
        return cell;
    }

    /**
     * Starts from the ghost's random request and turns clockwise (dir + 1 & 3) past the reverse
     * direction, walls and, where noUp is set, up; it relies on the cell having some other exit.
     */
    public int chooseDirection(int i, int noUp) {
        int dir = this.ghostDirections[i];
        int[] st = this.ghostStates[i];
        int currDir = st[5];
        int sx = st[0];
        int sy = st[1];
        while (dir == (currDir ^ 2) || (this.tileInDirection(sx, sy, dir) & 0xF) >= 3 || noUp != 0 && dir == 3) {
            dir = dir + 1 & 3;
        }
        return dir;
    }

    /**
     * Picks the allowed direction whose next cell is nearest the target by squared cell distance.
     * Because of >=, a tie goes to the later direction, so up beats left beats down beats right.
     * With no allowed direction the result is 0.
     */
    public int chooseDirectionToward(int sx, int sy, int tx, int ty, int currDir, int tile) {
        int bestDist = 100000;
        int bestDir = 0;
        int noUp = tile & 0x20;
        for (int dir = 0; dir < 4; ++dir) {
            if ((currDir ^ 2) != dir && (this.tileInDirection(sx, sy, dir) & 0xF) < 3 && (noUp == 0 || dir != 3)) {
                int dx = (sx >> 3) + this.dirColOffsets[dir] - (tx >> 3);
                int dy = (sy >> 3) + this.dirRowOffsets[dir] - (ty >> 3);
                int dist = dx * dx + dy * dy;
                if (bestDist >= dist) {
                    bestDist = dist;
                    bestDir = dir;
                }
            }
        }
        return bestDir;
    }

    /**
     * Ghost 0 while sped up always chases; otherwise odd mode stages chase and even ones head for
     * the corner. pendingTurn asks a normal ghost to reverse.
     */
    public void setGhostMode(int i, boolean pendingTurn) {
        int[] st = this.ghostStates[i];
        if (regs[14] != 0 && i == 0) {
            st[8] = 2;
        } else if ((regs[31] & 1) == 1) {
            st[8] = 2;
        } else {
            st[8] = 1;
        }
        if (pendingTurn && st[7] == 1) {
            st[10] = 1;
        }
    }

    /**
     * Returns true when play may go on; a pause that has just ended requests a full redraw.
     */
    public boolean waitForInput() {
        int prevTimer = this.pauseTimer;
        this.readDirectionInput();
        if (this.isInputBlocked()) {
            this.abortGame();
            return false;
        }
        if (this.pauseTimer != Integer.MAX_VALUE) {
            return false;
        }
        if (prevTimer != Integer.MAX_VALUE) {
            regs[0] = 2;
        }
        return true;
    }

    /**
     * Updates the key registers and then runs the handler for the current screen in regs[3].
     */
    public void updateFrame() {
        if (!resetRequested) {
            regs[8] = regs[7];
            if (regs[3] == 10) {
                this.pollKeys();
            }
            if (regs[3] != 23) {
                regs[7] = this.pollKeys() | keyMask;
                regs[9] = (regs[7] ^ regs[8]) & regs[7];
            } else {
                // During name entry the key state comes only from keyMask: bits 1 to 24 are
                // edge-detected, while bit 0 and bits 25 to 31 are reported whenever they change.
                regs[7] = keyMask;
                int prev = regs[8] & 0x1FFFFFE;
                int curr = keyMask & 0x1FFFFFE;
                regs[9] = (curr ^ prev) & curr;
                int prevHigh = regs[8] & 0xFE000001;
                int currHigh = keyMask & 0xFE000001;
                if (currHigh != prevHigh) {
                    regs[9] |= currHigh;
                }
            }
        } else {
            this.pollKeys();
        }
        switch (regs[3]) {
            // Title: quit asks for confirmation (14), the menu command opens the main menu (4),
            // and fire, select or a pending action starts a game.
            case 3: {
                if (this.pendingCommand == this.quitCommand) {
                    MenuScreen2.currentGroup = 13;
                    MenuScreen2.cursorIndex = 0;
                    regs[3] = 14;
                    this.pendingCommand = null;
                    break;
                }
                if (this.pendingCommand == this.menuCommand) {
                    MenuScreen2.currentGroup = 1;
                    MenuScreen2.cursorIndex = 0;
                    regs[3] = 4;
                    this.pendingCommand = null;
                    MenuScreen2.fromMainMenu = true;
                    break;
                }
                if ((regs[9] & 0x100) == 0 && this.pendingCommand != this.selectCommand && !actionPending) {
                    break;
                }
                this.startGame();
                break;
            }
            // Main menu: each row is recognised by its text, so rows can be reordered without
            // changing this code.
            case 4: {
                int nav = regs[9];
                if (this.pendingCommand == this.selectCommand) {
                    nav = 256;
                }
                if (this.pendingCommand == this.backCommand) {
                    this.pendingCommand = null;
                    this.resetToMenu();
                    break;
                }
                if (MenuScreen2.moveCursor(nav)) {
                    this.pendingCommand = null;
                    String sel = (String) MenuScreen2.itemRows[MenuScreen2.currentGroup][MenuScreen2.cursorIndex];
                    if (sel.equals(TextBundle.texts[91])) {
                        this.resetToMenu();
                        break;
                    }
                    if (sel.equals(TextBundle.texts[118])) {
                        MenuScreen2.quickStart = true;
                        this.startGame();
                        break;
                    }
                    if (sel.equals(TextBundle.texts[101])) {
                        regs[3] = 52;
                        MenuScreen2.currentGroup = 15;
                        MenuScreen2.showFrame = true;
                        MenuScreen2.cursorIndex = 0;
                        break;
                    }
                    if (sel.equals(TextBundle.texts[119])) {
                        regs[3] = 54;
                        MenuScreen2.currentGroup = 17;
                        MenuScreen2.cursorIndex = 0;
                        break;
                    }
                    // With an upload pending, the high-score row first asks for the player's name
                    // and then submits.
                    if (sel.equals(TextBundle.texts[60]) && this.highScoresEnabled) {
                        if (saveData[25] != 0) {
                            this.submitAfterNameEntry = true;
                            regs[15] = 4;
                            MenuScreen2.currentGroup = 6;
                            MenuScreen2.cursorIndex = 0;
                            this.openNameEntry();
                            break;
                        }
                        regs[3] = 57;
                        ListView.current = 19;
                        break;
                    }
                    if (sel.equals(TextBundle.texts[128])) {
                        this.setScoreList(this.scoreList);
                        regs[3] = 58;
                        break;
                    }
                    if (sel.equals(TextBundle.texts[117])) {
                        this.menuController.initialize();
                    }
                }
                break;
            }
            // Falls through into the list-view screens after handling multi-player input.
            case 17: {
                if (this.playerCount > 1) {
                    this.readDirectionInput();
                    if (this.isInputBlocked()) {
                        this.abortGame();
                        break;
                    }
                    if (this.pauseTimer != Integer.MAX_VALUE) {
                        break;
                    }
                    if (this.readActionKeys() == 256) {
                        this.pendingCommand = this.backCommand;
                    }
                }
            }
            case 5:
            case 32: {
                if (!MenuScreen2.fromMainMenu && this.playerCount > 1) {
                    this.waitForInput();
                }
                // Back returns to the saved screen; an index of -1 selects the top row, -2 keeps
                // the cursor, and any other value is a text id to find.
                if (this.pendingCommand == this.backCommand) {
                    MenuScreen2.currentGroup = this.menuTargetPage;
                    if (this.menuSelectedIndex == -1) {
                        MenuScreen2.cursorIndex = 0;
                    } else if (this.menuSelectedIndex != -2) {
                        MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(this.menuSelectedIndex);
                    }
                    regs[3] = this.menuTarget;
                    ListView.scrollY = 0;
                    this.pendingCommand = null;
                } else {
                    ListView.scroll(regs[7]);
                }
                break;
            }
            // Submission prompt: row 0 uploads the maze-0 best score in points; any choice returns
            // to the main menu with the cursor on row 7 while an upload is still pending.
            case 6: {
                int nav = regs[9];
                if (this.pendingCommand == this.selectCommand) {
                    nav = 256;
                }
                if (!MenuScreen2.moveCursor(nav) && this.pendingCommand != this.selectCommand) {
                    break;
                }
                this.pendingCommand = null;
                if (MenuScreen2.cursorIndex == 0) {
                    ListView.current = 15;
                    regs[3] = 56;
                    this.repaint();
                    this.serviceRepaints();
                    int score = this.readBits(saveData, 1, 4) * 10;
                    this.pendingResult = 0;
                    this.scoreSubmitter.submit(this.upscoreHtml, "pacman", "qwe", score, 10);
                } else {
                    regs[3] = 4;
                }
                MenuScreen2.cursorIndex = saveData[25] != 0 ? 7 : 0;
                MenuScreen2.currentGroup = 1;
                break;
            }
            // Play: the pause command opens the pause menu in single player; otherwise the phase
            // machine, random ghost input, movement and the play rules run.
            case 10: {
                if (this.playerCount == 1 && this.pendingCommand == this.pauseCommand) {
                    this.sound.pause();
                    MenuScreen2.currentGroup = 2;
                    MenuScreen2.cursorIndex = 0;
                    regs[3] = 11;
                    MenuScreen2.fromMainMenu = false;
                    this.pendingCommand = null;
                    this.pollKeys();
                    this.lastKeyCode = 9999;
                    this.keyConsumed = false;
                    regs[8] = regs[7] = regs[9] = 0;
                    resetRequested = true;
                    break;
                }
                if (this.pauseTimer == Integer.MAX_VALUE) {
                    this.advanceState();
                }
                if (this.activeSave == 0) {
                    // Random directions for the computer-controlled ghosts
                    int rIdx = this.playerCount - 1;
                    // Refreshes random requests for the computer-controlled slots: 0 to 3 in
                    // single player, and from 5 + playerCount - 1 up to 8 with several players.
                    int rMax = 3;
                    if (this.playerCount > 1) {
                        rIdx += 5;
                        rMax += 5;
                    }
                    while (rIdx <= rMax) {
                        this.ghostDirections[rIdx++] = Math.abs(this.random.nextInt()) & 3;
                    }
                }
                if (this.pauseTimer == Integer.MAX_VALUE) {
                    // regs[87] is the number of movement substeps per frame, each running player,
                    // ghosts and collision in that order; exceptions from movement are swallowed.
                    for (int mi = 0; mi < regs[87]; ++mi) {
                        if (this.playerCount <= 1) {
                            this.applyInput();
                        }
                        try {
                            this.movePacman();
                        } catch (Exception e) {
                        }
                        try {
                            this.moveGhosts();
                        } catch (Exception e) {
                        }
                        this.checkCollisions();
                    }
                    // One extra life at 1000 tens (10,000 points), in single player only.
                    if (this.playerCount == 1 && regs[37] == 0 && regs[11] >= 1000) {
                        regs[28]++;
                        regs[0] = 2;
                        regs[37]++;
                        this.sound.play(6, true);
                    }
                    // The fruit leaves when its timer ends, and the eaten-ghost pause ends when
                    // the countdown does.
                    if (regs[13] == 0) {
                        if (regs[88] != 0 && regs[24] == 0) {
                            regs[88] = 0;
                        }
                    } else if (regs[85] == 0) {
                        regs[13] = 0;
                        regs[0] = 2;
                    }
                    int pellet;
                    // Multi-player endgame: with fewer than 16 dots left, one dot disappears every
                    // 1800 ms, and the next one blinks meanwhile unless it is a power pellet.
                    if (this.playerCount > 1 && regs[1] == 24 && regs[4] > dotCount - 16 && (pellet = this.findDot()) > 0) {
                        if (regs[97] <= 0) {
                            this.tileMap[pellet] &= ~3;
                            this.drawSymbol(this.backBuffer, 0, pellet % (mapWidth + 2) * 7, pellet / (mapWidth + 2) * 7);
                            regs[4]++;
                            regs[5]++;
                            regs[52] = 1;
                            regs[97] = 1800;
                        } else if ((this.tileMap[pellet] & 3) != 2) {
                            if ((regs[6] & 3) == 0) {
                                this.drawSymbol(this.backBuffer, 1, pellet % (mapWidth + 2) * 7, pellet / (mapWidth + 2) * 7);
                            } else if ((regs[6] & 3) == 2) {
                                this.drawSymbol(this.backBuffer, 0, pellet % (mapWidth + 2) * 7, pellet / (mapWidth + 2) * 7);
                            }
                        }
                    }
                    // All dots eaten clears the level.
                    if ((regs[1] == 13 || regs[1] == 24) && regs[4] == dotCount) {
                        regs[43] = 0;
                        regs[1] = 3;
                    }
                    // A ghost is released when the dots since the last release reach its table
                    // value or the idle time passes the limit: 200 ms while fewer than playerCount
                    // - 1 are out, 4000 on levels 0 and 1, and 3000 later.
                    if (regs[12] < 3) {
                        int limit;
                        if (regs[12] < this.playerCount - 1) {
                            limit = 200;
                        } else if (regs[25] < 2) {
                            limit = 4000;
                        } else {
                            limit = 3000;
                        }
                        // After a turn change the fixed release row 10 replaces the level's own
                        // row.
                        if (regs[38] == 2) {
                            if (regs[5] >= this.dirTable[10][regs[12]] || regs[29] >= limit) {
                                this.ghostStates[1 + regs[12]++][11] = 1;
                                regs[29] = 0;
                            }
                        } else if (regs[5] >= this.dirTable[this.levelParams[7]][regs[12]] || regs[29] >= limit) {
                            this.ghostStates[1 + regs[12]++][11] = 1;
                            regs[29] = 0;
                        }
                    }
                    // When the current stage's seconds have passed, the next of up to seven mode
                    // stages begins and ghosts heading for a corner or chasing turn round.
                    if (regs[31] < 7 && regs[32] >= this.speedTable[this.levelParams[3] + 4][regs[31]] * 1000) {
                        regs[31]++;
                        for (int gi = 0; gi < 4; ++gi) {
                            if (this.ghostStates[gi][8] == 1 || this.ghostStates[gi][8] == 2) {
                                this.setGhostMode(gi, true);
                            }
                        }
                    }
                    // The player uses the speed index for fright while any ghost is frightened.
                    int fear = 0;
                    for (int fi = 0; fi < 4; ++fi) {
                        if (this.ghostStates[fi][7] == 2) {
                            fear = 1;
                        }
                    }
                    regs[33] = fear;
                    int inHouse = 0;
                    for (int di = 0; di < 4; ++di) {
                        inHouse += this.ghostStates[di][14];
                    }
                    regs[14] = 0;
                    // Ghost 0 speeds up only in multi-player games with no ghost in the house, at
                    // level 1 once dots eaten reach the first threshold and level 2 at the second.
                    if (this.playerCount > 1 && inHouse == 0) {
                        for (int bi = 1; bi < 3; ++bi) {
                            if (regs[4] >= dotCount - this.levelParams[bi]) {
                                regs[14] = bi;
                            }
                        }
                    }
                    // Each frame regs[89] and regs[90] move one step toward 49 or 77, chosen by
                    // the active slot's ghost behaviour and bonus-speed timer.
                    if (this.activePlayer != 4) {
                        int target;
                        if (this.ghostStates[this.activePlayer][8] != 1 && this.ghostStates[this.activePlayer][8] != 2 && this.ghostStates[this.activePlayer][8] != 3) {
                            target = 49;
                        } else {
                            target = 77;
                        }
                        int value = regs[89];
                        if (value < target) {
                            value++;
                        } else if (value > target) {
                            value--;
                        }
                        regs[89] = value;
                        int target2;
                        if (this.ghostStates[this.activePlayer][15] > 0) {
                            target2 = 77;
                        } else {
                            target2 = 49;
                        }
                        int value2 = regs[90];
                        if (value2 < target2) {
                            value2++;
                        } else if (value2 > target2) {
                            value2--;
                        }
                        regs[90] = value2;
                    }
                }
                break;
            }
            // Pause menu: back or the resume row returns to play with the sound resumed, and the
            // exit row opens the end-game confirmation.
            case 11: {
                if (this.playerCount > 1) {
                    int prevTimer = this.pauseTimer;
                    this.readDirectionInput();
                    if (this.isInputBlocked()) {
                        this.abortGame();
                        break;
                    }
                    if (this.pauseTimer != Integer.MAX_VALUE) {
                        break;
                    }
                    if (prevTimer != Integer.MAX_VALUE) {
                        regs[0] = 2;
                    }
                    int action = this.readActionKeys();
                    if (action == 32) {
                        this.pendingCommand = this.backCommand;
                    } else if (action == 4) {
                        this.pendingCommand = this.selectCommand;
                    }
                }
                if (this.pendingCommand == this.backCommand) {
                    this.pendingCommand = null;
                    this.menuOpen = false;
                    this.frameTicks = 0;
                    if (this.playerCount > 1) {
                        this.pendingKey = this.savedPendingKey;
                        this.savedPendingKey = -1;
                    }
                    regs[3] = 10;
                    regs[0] = 2;
                    this.sound.resumeAll();
                    this.pendingCommand = null;
                    break;
                }
                int nav = regs[9];
                if (this.pendingCommand == this.selectCommand) {
                    nav = 256;
                }
                if (MenuScreen2.moveCursor(nav)) {
                    this.pendingCommand = null;
                    String sel = (String) MenuScreen2.itemRows[MenuScreen2.currentGroup][MenuScreen2.cursorIndex];
                    if (sel.equals(TextBundle.texts[98])) {
                        this.menuOpen = false;
                        this.frameTicks = 0;
                        if (this.playerCount > 1) {
                            this.pendingKey = this.savedPendingKey;
                            this.savedPendingKey = -1;
                        }
                        regs[3] = 10;
                        regs[0] = 2;
                        this.sound.resumeAll();
                        this.pendingCommand = null;
                        break;
                    }
                    if (sel.equals(TextBundle.texts[101])) {
                        regs[3] = 52;
                        MenuScreen2.currentGroup = 15;
                        MenuScreen2.showFrame = true;
                        MenuScreen2.cursorIndex = 0;
                        break;
                    }
                    if (sel.equals(TextBundle.texts[119])) {
                        regs[3] = 54;
                        MenuScreen2.currentGroup = 17;
                        MenuScreen2.cursorIndex = 0;
                        break;
                    }
                    if (sel.equals(TextBundle.texts[91])) {
                        MenuScreen2.currentGroup = 4;
                        MenuScreen2.cursorIndex = 0;
                        regs[3] = 18;
                        regs[8] = regs[7] = regs[9] = 0;
                        resetRequested = true;
                        this.pollKeys();
                    }
                }
                break;
            }
            // Maze chooser: moves the 2x2 cursor until a choice is made, then starts the chosen
            // maze once the 2000 ms countdown ends.
            case 12: {
                if (this.playerCount > 1) {
                    this.readDirectionInput();
                    if (this.isInputBlocked()) {
                        this.abortGame();
                        break;
                    }
                    if (this.pauseTimer != Integer.MAX_VALUE) {
                        break;
                    }
                    regs[9] = this.readActionKeys();
                }
                if (this.pendingCommand == this.selectCommand) {
                    regs[9] = 256;
                    this.pendingCommand = null;
                }
                if (this.pendingCommand == this.backCommand) {
                    this.colorIcon = null;
                    this.bwIcon = null;
                    System.gc();
                    this.resetToMenu();
                    break;
                }
                if (regs[85] > 2000) {
                    // Maze selection on a 2x2 grid
                    int keys = regs[9];
                    // Cursor bit 0 is the column and bit 1 the row; arrows move it only within the
                    // grid, and raw key codes are checked as well as edges.
                    int lastCursor = this.menuCursor;
                    if ((keys & 0x100) == 0 && !actionPending) {
                        if ((keys & 0x2) == 0 && this.lastKeyCode != -1) {
                            if ((keys & 0x40) == 0 && this.lastKeyCode != -2) {
                                if ((keys & 0x4) == 0 && this.lastKeyCode != -3) {
                                    if (((keys & 0x20) != 0 || this.lastKeyCode == -4) && (this.menuCursor & 1) == 0) {
                                        this.menuCursor++;
                                    }
                                } else if ((this.menuCursor & 1) != 0) {
                                    this.menuCursor--;
                                }
                            } else if (this.menuCursor < 2) {
                                this.menuCursor += 2;
                            }
                        } else if (this.menuCursor > 1) {
                            this.menuCursor -= 2;
                        }
                    } else {
                        // A choice sets the countdown to 2000 so the selection blinks before play
                        // starts.
                        actionPending = false;
                        regs[85] = 2000;
                    }
                    // Moving the cursor shows that maze's best score.
                    if (lastCursor != this.menuCursor) {
                        regs[47] = this.readBits(saveData, 1 + (this.menuCursor << 2), 4);
                    }
                    break;
                }
                if (regs[85] == 0) {
                    this.startLevel(this.menuCursor);
                    if (this.playerCount > 1) {
                        this.menuOpen = false;
                        this.showTurnChange();
                    }
                    this.colorIcon = null;
                    this.bwIcon = null;
                    System.gc();
                }
                break;
            }
            // Cutscene: the phase machine still runs so the cutscene ends on its timer.
            case 13: {
                if (this.pauseTimer == Integer.MAX_VALUE) {
                    this.advanceState();
                }
                if (this.playerCount > 1) {
                    int prevTimer = this.pauseTimer;
                    this.readDirectionInput();
                    if (this.isInputBlocked()) {
                        this.abortGame();
                        break;
                    }
                    if (this.pauseTimer == Integer.MAX_VALUE && prevTimer != Integer.MAX_VALUE) {
                        regs[0] = 2;
                    }
                }
                break;
            }
            // Quit confirmation: row 0 stops the game, anything else returns to the title.
            case 14: {
                int nav = regs[9];
                if (this.pendingCommand == this.selectCommand) {
                    nav = 256;
                }
                if (this.pendingCommand == this.backCommand) {
                    this.pendingCommand = null;
                    regs[3] = 3;
                }
                if (MenuScreen2.moveCursor(nav)) {
                    this.pendingCommand = null;
                    if (MenuScreen2.cursorIndex == 0) {
                        this.stop(true);
                        break;
                    }
                    this.resetToMenu();
                }
                break;
            }
            // Second pause menu, handled like screen 11 but without clearing keys on exit.
            case 16: {
                if (this.playerCount > 1) {
                    this.readDirectionInput();
                    if (this.isInputBlocked()) {
                        this.abortGame();
                        break;
                    }
                    if (this.pauseTimer != Integer.MAX_VALUE) {
                        break;
                    }
                    regs[9] = this.readActionKeys();
                }
                int nav = regs[9];
                if (this.pendingCommand == this.selectCommand) {
                    nav = 256;
                }
                if (this.pendingCommand == this.backCommand) {
                    this.pendingCommand = null;
                    this.menuOpen = false;
                    this.frameTicks = 0;
                    if (this.playerCount > 1) {
                        this.pendingKey = this.savedPendingKey;
                        this.savedPendingKey = -1;
                    }
                    regs[3] = 10;
                    regs[0] = 2;
                    this.sound.resumeAll();
                    this.pendingCommand = null;
                    break;
                }
                if (MenuScreen2.moveCursor(nav)) {
                    this.pendingCommand = null;
                    String sel = (String) MenuScreen2.itemRows[MenuScreen2.currentGroup][MenuScreen2.cursorIndex];
                    if (sel.equals(TextBundle.texts[98])) {
                        this.menuOpen = false;
                        this.frameTicks = 0;
                        if (this.playerCount > 1) {
                            this.pendingKey = this.savedPendingKey;
                            this.savedPendingKey = -1;
                        }
                        regs[3] = 10;
                        regs[0] = 2;
                        this.sound.resumeAll();
                        this.pendingCommand = null;
                        break;
                    }
                    if (sel.equals(TextBundle.texts[101])) {
                        regs[3] = 52;
                        MenuScreen2.currentGroup = 15;
                        MenuScreen2.showFrame = true;
                        MenuScreen2.cursorIndex = 0;
                        break;
                    }
                    if (sel.equals(TextBundle.texts[119])) {
                        regs[3] = 54;
                        MenuScreen2.currentGroup = 17;
                        MenuScreen2.cursorIndex = 0;
                        break;
                    }
                    if (sel.equals(TextBundle.texts[91])) {
                        MenuScreen2.currentGroup = 4;
                        MenuScreen2.cursorIndex = 0;
                        regs[3] = 18;
                    }
                }
                break;
            }
            // End-game confirmation: row 0 ends the game, anything else returns to the pause menu
            // on its exit row.
            case 18: {
                if (this.playerCount > 1) {
                    this.readDirectionInput();
                    if (this.isInputBlocked()) {
                        this.abortGame();
                        break;
                    }
                    if (this.pauseTimer != Integer.MAX_VALUE) {
                        break;
                    }
                    int action = this.readActionKeys();
                    if (!twoPlayerMode && (action & 0x20) != 0) {
                        this.menuOpen = false;
                        this.frameTicks = 0;
                        if (this.playerCount > 1) {
                            this.pendingKey = this.savedPendingKey;
                            this.savedPendingKey = -1;
                        }
                        regs[3] = 10;
                        regs[0] = 2;
                        this.sound.resumeAll();
                        this.pendingCommand = null;
                        break;
                    }
                }
                int nav = regs[9];
                if (this.pendingCommand == this.selectCommand) {
                    nav = 256;
                }
                if (this.pendingCommand == this.backCommand) {
                    this.pendingCommand = null;
                    if (!twoPlayerMode && this.playerCount != 1) {
                        MenuScreen2.currentGroup = 18;
                    } else {
                        MenuScreen2.currentGroup = 2;
                    }
                    MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(91);
                    regs[3] = 11;
                }
                if (MenuScreen2.moveCursor(nav)) {
                    this.pendingCommand = null;
                    if (MenuScreen2.cursorIndex == 0) {
                        if (this.playerCount > 1) {
                            this.closeSession();
                            this.releaseSession();
                        }
                        this.resetToMenu();
                        break;
                    }
                    if (!twoPlayerMode && this.playerCount != 1) {
                        MenuScreen2.currentGroup = 18;
                    } else {
                        MenuScreen2.currentGroup = 2;
                    }
                    MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(91);
                    regs[3] = 11;
                    MenuScreen2.fromMainMenu = false;
                }
                break;
            }
            // Name entry: back returns to where entry was opened; fire or OK with a non-blank name
            // saves it.
            case 23: {
                if (this.pendingCommand == this.backCommand) {
                    regs[8] = regs[7] = regs[9] = 0;
                    resetRequested = true;
                    if (regs[15] == 52) {
                        MenuScreen2.currentGroup = 15;
                        MenuScreen2.showFrame = true;
                        MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(59);
                        regs[3] = 52;
                    } else if (this.submitAfterNameEntry) {
                        this.submitAfterNameEntry = false;
                        MenuScreen2.currentGroup = 1;
                        MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(60);
                        regs[3] = 4;
                    } else {
                        MenuScreen2.currentGroup = 5;
                        MenuScreen2.cursorIndex = 1;
                        regs[3] = 22;
                    }
                    this.pendingCommand = null;
                    break;
                }
                boolean blank = this.isNameBlank();
                if (blank != this.lastNameBlank) {
                    MenuScreen2.redrawFrames = 1;
                }
                this.lastNameBlank = blank;
                // The left soft key shows nothing while the name is blank and OK otherwise.
                if (blank && this.commandVector.firstElement() != this.blankCommand) {
                    this.replaceCommands(this.blankCommand, this.backCommand);
                } else if (!blank && this.commandVector.firstElement() == this.blankCommand) {
                    this.replaceCommands(this.okLabelCommand, this.backCommand);
                }
                int keys = regs[9];
                if (this.pendingCommand == this.okLabelCommand) {
                    keys = 256;
                }
                // Keys go to the text input until OK, fire or select arrives; a blank name is
                // never accepted.
                if (this.pendingCommand != this.okLabelCommand && (regs[9] & 0x100) == 0 && !MenuScreen2.selectPressed || blank) {
                    TextInput.processKey(keys);
                    this.pendingCommand = null;
                    break;
                }
                this.pendingCommand = null;
                regs[8] = regs[7] = regs[9] = 0;
                resetRequested = true;
                char[] chars = TextInput.buffer;
                // The name is trimmed and written back left-aligned over seven spaces, then saved
                // at bytes 28 to 41.
                String name = new String(chars).trim();
                for (int i = 6; i >= 0; i--) {
                    chars[i] = ' ';
                }
                name.getChars(0, name.length(), chars, 0);
                keyMask = 0;
                this.copyCharsToBytes(chars, 0, saveData, 28);
                this.saveHighScore();
                // When entry was opened for an upload, the best score on maze 0 is sent in points
                // with the new name.
                if (this.submitAfterNameEntry && this.highScoresEnabled) {
                    MenuScreen2.showFrame = false;
                    MenuScreen2.currentGroup = 23;
                    MenuScreen2.cursorIndex = 0;
                    regs[3] = 56;
                    MenuScreen2.redrawFrames = 2;
                    this.repaint();
                    this.serviceRepaints();
                    int score = this.readBits(saveData, 1, 4) * 10;
                    this.pendingResult = 0;
                    this.scoreSubmitter.submit(this.upscoreHtml, "pacman", name, score, 10);
                    break;
                }
                if (regs[15] == 52) {
                    MenuScreen2.currentGroup = 15;
                    MenuScreen2.showFrame = true;
                    MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(59);
                    regs[3] = 52;
                    if (regs[1] == 23) {
                        regs[15] = 2;
                    }
                    break;
                }
                MenuScreen2.currentGroup = 7;
                MenuScreen2.cursorIndex = 0;
                regs[3] = 24;
                break;
            }
            // Options: toggles sound, opens name entry, language and reset, and returns to the
            // menu it came from.
            case 52: {
                if (!MenuScreen2.fromMainMenu && this.playerCount > 1 && !this.waitForInput()) {
                    break;
                }
                int nav = regs[9];
                if (this.pendingCommand == this.selectCommand) {
                    nav = 256;
                    this.pendingCommand = null;
                }
                if (this.pendingCommand == this.backCommand) {
                    MenuScreen2.currentGroup = MenuScreen2.fromMainMenu ? 1 : 2;
                    MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(101);
                    regs[3] = MenuScreen2.fromMainMenu ? 4 : 11;
                    this.pendingCommand = null;
                    break;
                }
                if (MenuScreen2.moveCursor(nav)) {
                    String sel = (String) MenuScreen2.itemRows[MenuScreen2.currentGroup][MenuScreen2.cursorIndex];
                    if (sel.equals(TextBundle.texts[104])) {
                        MenuScreen2.itemRows[15][MenuScreen2.cursorIndex] = TextBundle.texts[105];
                        MenuScreen2.resetOffsets();
                        regs[40] = 1;
                        this.sound.mute();
                        saveData[0] = (byte) regs[40];
                        break;
                    }
                    // Turning sound on plays sound 3 as a sample.
                    if (sel.equals(TextBundle.texts[105])) {
                        MenuScreen2.itemRows[15][MenuScreen2.cursorIndex] = TextBundle.texts[104];
                        MenuScreen2.resetOffsets();
                        regs[40] = 2;
                        this.sound.unmute();
                        saveData[0] = (byte) regs[40];
                        this.sound.stopAll();
                        this.sound.play(3, true);
                        break;
                    }
                    if (sel.equals(TextBundle.texts[59])) {
                        regs[15] = 52;
                        if (this.highScoresEnabled) {
                            this.submitAfterNameEntry = false;
                        }
                        this.openNameEntry();
                        break;
                    }
                    if (sel.equals(TextBundle.texts[103])) {
                        regs[3] = 55;
                        MenuScreen2.textRows[0] = new String[]{TextBundle.texts[103]};
                        MenuScreen2.currentGroup = 0;
                        // The language cursor starts on the stored language, or row 1 when none is
                        // stored.
                        if (saveData[27] != -1 && saveData[27] < this.languageCodes.length) {
                            MenuScreen2.cursorIndex = saveData[27];
                            break;
                        }
                        MenuScreen2.cursorIndex = 1;
                        break;
                    }
                    if (sel.equals(TextBundle.texts[102])) {
                        regs[3] = 53;
                        MenuScreen2.currentGroup = 16;
                        MenuScreen2.cursorIndex = 0;
                    }
                }
                break;
            }
            // Reset confirmation: yes clears scores, name, language and the score list and returns
            // to the title.
            case 53: {
                int nav = regs[9];
                if (this.pendingCommand == this.selectCommand) {
                    nav = 256;
                }
                if (this.pendingCommand == this.backCommand) {
                    MenuScreen2.currentGroup = 15;
                    MenuScreen2.showFrame = true;
                    MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(102);
                    regs[3] = 52;
                    this.pendingCommand = null;
                    break;
                }
                if (MenuScreen2.moveCursor(nav)) {
                    String sel = (String) MenuScreen2.itemRows[MenuScreen2.currentGroup][MenuScreen2.cursorIndex];
                    if (sel.equals(TextBundle.texts[56])) {
                        if (this.highScoresEnabled) {
                            this.scoreList = "";
                            for (int pi = 0; pi < MenuScreen2.itemRows[1].length; ++pi) {
                                if (MenuScreen2.itemRows[1][pi].equals(TextBundle.texts[128])) {
                                    MenuScreen2.itemRows[1][pi] = TextBundle.texts[60];
                                    break;
                                }
                            }
                        }
                        this.fillSaveHeader();
                        this.saveHighScore();
                        this.resetToMenu();
                        break;
                    }
                    if (sel.equals(TextBundle.texts[66])) {
                        MenuScreen2.currentGroup = 15;
                        MenuScreen2.showFrame = true;
                        MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(102);
                        regs[3] = 52;
                    }
                }
                break;
            }
            // Help topics: a choice opens that list page with back returning here, cursor
            // unchanged.
            case 54: {
                if (!MenuScreen2.fromMainMenu && this.playerCount > 1 && !this.waitForInput()) {
                    break;
                }
                int nav = regs[9];
                if (this.pendingCommand == this.selectCommand) {
                    nav = 256;
                }
                if (this.pendingCommand == this.backCommand) {
                    MenuScreen2.currentGroup = MenuScreen2.fromMainMenu ? 1 : 2;
                    MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(119);
                    regs[3] = MenuScreen2.fromMainMenu ? 4 : 11;
                    this.pendingCommand = null;
                    break;
                }
                if (MenuScreen2.moveCursor(nav)) {
                    ListView.current = MenuScreen2.cursorIndex;
                    this.menuTargetPage = 17;
                    this.menuSelectedIndex = -2;
                    this.menuTarget = 54;
                    regs[3] = 5;
                }
                break;
            }
            // Language choice: a new language rebuilds texts, commands and wrapped rows, and
            // restores the labels that depend on sound and upload state.
            case 55: {
                if (!MenuScreen2.fromMainMenu && this.playerCount > 1 && !this.waitForInput()) {
                    break;
                }
                int nav = regs[9];
                if (this.pendingCommand == this.selectCommand) {
                    nav = 256;
                }
                if (this.pendingCommand == this.backCommand) {
                    MenuScreen2.currentGroup = 15;
                    MenuScreen2.showFrame = true;
                    MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(103);
                    regs[3] = 52;
                    this.pendingCommand = null;
                    break;
                }
                if (MenuScreen2.moveCursor(nav)) {
                    this.loading = true;
                    regs[42] = 0;
                    this.repaint();
                    this.serviceRepaints();
                    if (saveData[27] != MenuScreen2.cursorIndex) {
                        saveData[27] = (byte) MenuScreen2.cursorIndex;
                        this.saveHighScore();
                        this.repaint();
                        this.serviceRepaints();
                        this.strings = new TextBundle(this.languageCodes[MenuScreen2.cursorIndex], this.menuController.isAvailable(), this.highScoresEnabled);
                        this.repaint();
                        this.serviceRepaints();
                        this.buildCommands();
                        this.repaint();
                        this.serviceRepaints();
                        int width = regs[59];
                        int height = regs[60];
                        MenuScreen2.wrapAllRows(this.mainFont, width - 2, height);
                        TextBundle.menuLists[4] = TextBundle.wrapList(TextBundle.menuLists[4], this.mainFont, width - 34, height);
                        TextBundle.menuLists[5] = TextBundle.wrapList(TextBundle.menuLists[5], this.mainFont, width - 34, height);
                        if (regs[40] == 2) {
                            MenuScreen2.itemRows[15][0] = TextBundle.texts[104];
                        } else {
                            MenuScreen2.itemRows[15][0] = TextBundle.texts[105];
                        }
                        if (this.highScoresEnabled) {
                            int prevPage = MenuScreen2.currentGroup;
                            MenuScreen2.currentGroup = 1;
                            int itemIndex = MenuScreen2.findItemIndex(128);
                            if (itemIndex == -1) {
                                itemIndex = MenuScreen2.findItemIndex(60);
                            }
                            if (saveData[26] == 1) {
                                MenuScreen2.itemRows[1][itemIndex] = TextBundle.texts[128];
                            } else {
                                MenuScreen2.itemRows[1][itemIndex] = TextBundle.texts[60];
                            }
                            MenuScreen2.currentGroup = prevPage;
                        }
                        MenuScreen2.resetOffsets();
                    }
                    MenuScreen2.currentGroup = 15;
                    MenuScreen2.showFrame = true;
                    MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(103);
                    regs[3] = 52;
                    this.pendingCommand = null;
                    MenuScreen2.redrawFrames = 1;
                    this.loading = false;
                }
                break;
            }
            // Waits for the upload result: 1 shows the returned list, and each negative code picks
            // its own error page.
            case 56: {
                if (this.pendingCommand == this.backCommand) {
                    MenuScreen2.showFrame = true;
                    this.pendingCommand = null;
                    MenuScreen2.currentGroup = 1;
                    MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(60);
                    regs[3] = 4;
                }
                if (this.pendingResult != 0) {
                    MenuScreen2.showFrame = true;
                    if (this.pendingResult == 1) {
                        saveData[25] = 0;
                        saveData[26] = 1;
                        this.scoreSubmitted = true;
                        this.setScoreList(this.scoreList);
                        regs[3] = 58;
                    } else {
                        this.menuTarget = 4;
                        this.menuSelectedIndex = 60;
                        this.menuTargetPage = 1;
                        regs[3] = 5;
                        if (this.pendingResult == -1) {
                            ListView.current = 17;
                        } else if (this.pendingResult == -2) {
                            ListView.current = 18;
                        } else if (this.pendingResult == -3) {
                            ListView.current = 16;
                        } else if (this.pendingResult == -4) {
                            ListView.current = 15;
                        } else {
                            ListView.current = 17;
                        }
                    }
                    this.saveHighScore();
                }
                break;
            }
            case 57: {
                if (this.pendingCommand == this.backCommand) {
                    MenuScreen2.currentGroup = 1;
                    MenuScreen2.cursorIndex = MenuScreen2.findItemIndex(60);
                    regs[3] = 4;
                    this.pendingCommand = null;
                }
                break;
            }
            case 58: {
                if (this.pendingCommand == this.backCommand) {
                    MenuScreen2.currentGroup = 1;
                    int itemIndex = MenuScreen2.findItemIndex(60);
                    if (itemIndex == -1) {
                        itemIndex = MenuScreen2.findItemIndex(128);
                    }
                    MenuScreen2.itemRows[1][itemIndex] = TextBundle.texts[128];
                    MenuScreen2.cursorIndex = itemIndex;
                    MenuScreen2.resetOffsets();
                    regs[3] = 4;
                    this.pendingCommand = null;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Starts a single-player game on maze 0 with the main level table.
     */
    public void startGame() {
        actionPending = false;
        this.pendingCommand = null;
        this.levelTable = this.levelData;
        this.playerCount = 1;
        this.activeSave = 0;
        this.frameTicks = 50;
        this.menuCursor = 0;
        this.openLevelSelect(false);
    }

    /**
     * Blank means all seven characters are spaces or NUL.
     */
    private boolean isNameBlank() {
        boolean blank = true;
        char[] buf = TextInput.buffer;
        for (int i = 6; i >= 0; i--) {
            if (buf[i] != ' ' && buf[i] != '\0') {
                blank = false;
                break;
            }
        }
        return blank;
    }

    /**
     * Loads the two preview images, then either opens the chooser for several players (34) or
     * starts maze 0 at once.
     */
    private void openLevelSelect(boolean multiPlayer) {
        regs[47] = this.readBits(saveData, 1 + (this.menuCursor << 2), 4);
        try {
            this.bwIcon = this.loadImage("/ms_bw.png");
            this.colorIcon = this.loadImage("/ms_c.png");
        } catch (IOException e) {
        }
        regs[85] = Integer.MAX_VALUE;
        if (multiPlayer) {
            regs[3] = 34;
            this.pendingKey = 0;
            this.menuOpen = true;
        } else {
            this.menuCursor = 0;
            this.startLevel(this.menuCursor);
        }
    }

    /**
     * Loads the saved name into the text buffer and opens name entry with no row selected.
     */
    private void openNameEntry() {
        this.copyNameToChars(saveData, 28, TextInput.buffer, 0);
        MenuScreen2.currentGroup = 6;
        MenuScreen2.cursorIndex = -1;
        TextInput.init();
        regs[3] = 23;
    }

    /**
     * Seven characters of two bytes each, big-endian, from 14 bytes at srcOff.
     */
    private void copyNameToChars(byte[] src, int srcOff, char[] dst, int dstOff) {
        for (int idx = 6; idx >= 0; --idx) {
            dst[dstOff + idx] = (char) this.readBits(src, srcOff + (idx << 1), 2);
        }
    }

    private void copyCharsToBytes(char[] src, int srcOff, byte[] dst, int dstOff) {
        for (int idx = 6; idx >= 0; --idx) {
            this.writeBits(src[srcOff + idx], dst, dstOff + (idx << 1), 2);
        }
    }

    /**
     * Bar width is regs[42] * 177 / 100, so 50 percent gives 88 pixels.
     */
    public void drawProgress(Graphics g) {
        int barWidth = regs[42] * 177 / 100;
        int barY = 150;
        g.setClip(0, 0, 240, 320);
        g.setColor(-16777216);
        g.fillRect(0, 0, 240, 320);
        g.setColor(-1);
        int barX = 30;
        g.drawRect(barX, barY, 180, 20);
        barY += 2;
        barX += 2;
        g.fillRect(barX, barY, barWidth, 17);
    }

    /**
     * Swaps the current player's slot with slot 4: with player 1 current, 1 maps to 4, 4 maps to
     * 1, and others stay.
     */
    private int mapSlot(int slot) {
        if (slot == this.currentPlayer) {
            slot = 4;
        } else if (slot >= 4) {
            slot = this.currentPlayer;
        }
        return slot;
    }

    /**
     * The player's piece (ghost 4) belongs to the current player; the current player's own ghost
     * slot belongs to player 4 only when there are more than four players; other ghosts belong to
     * their index if that player exists, else -1.
     */
    private int playerForGhost(int ghostIdx) {
        int result = -1;
        if (ghostIdx == 4) {
            result = this.currentPlayer;
        } else if (ghostIdx == this.currentPlayer) {
            if (this.playerCount > 4) {
                result = 4;
            }
        } else if (ghostIdx < this.playerCount) {
            result = ghostIdx;
        }
        return result;
    }

    /**
     * Recomputes this device's slot and which ghosts the computer drives; it must run after
     * currentPlayer changes.
     */
    private void updateControl() {
        this.activePlayer = this.mapSlot(this.selectedPlayer);
        for (int i = 3; i >= 0; --i) {
            this.computerControlled[i] = this.playerForGhost(i) == -1;
        }
    }

    public void setLightAlpha(int alpha) {
    }

    /**
     * Redraw flags choose what to rebuild: 2 and 10 redraw HUD, maze with dots, fruit and lives,
     * bit 0x10 redraws HUD without the maze, and 4 or 5 draw a maze copy without dots. The maze
     * picture is then drawn at the origin in regs[70] and regs[71].
     */
    public void paintGame(Graphics graphics) {
        if (regs[0] == 2) {
            this.drawHud(this.frameGraphics);
            this.drawMaze(this.backBuffer, 2);
            this.drawFruits(this.frameGraphics);
            this.drawLives(this.frameGraphics, this.currentPlayer);
            regs[52] = 1;
        }
        if ((regs[0] & 0x10) != 0) {
            this.drawHud(this.frameGraphics);
            this.drawLives(this.frameGraphics, this.currentPlayer);
            this.drawFruits(this.frameGraphics);
            regs[52] = 1;
        }
        if (regs[0] == 10) {
            this.drawHud(this.frameGraphics);
            this.drawFruits(this.frameGraphics);
            this.drawMaze(this.backBuffer, 2);
            this.drawLives(this.frameGraphics, this.currentPlayer);
            regs[52] = 1;
        }
        if (regs[0] == 4) {
            this.drawMaze(this.backBuffer, 1);
        }
        if (regs[0] == 5) {
            this.drawMaze(this.backBuffer, 0);
        }
        // Translates by the difference from the current translation, so the origin lands on the
        // maze whatever it was before.
        this.frameGraphics.translate(regs[70] - this.frameGraphics.getTranslateX(), regs[71] - this.frameGraphics.getTranslateY());
        this.frameGraphics.setClip(0, 0, pixelWidth, pixelHeight);
        this.frameGraphics.drawImage(this.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // From paint, graphics is the same object as frameGraphics, so the start texts are placed
        // relative to the maze.
        if (regs[73] == 1) {
            if (this.playerCount <= 1) {
                String ready = TextBundle.texts[129];
                graphics.setColor(-16711681);
                FontManager.instance.drawString(graphics, ready, 0, ready.length(), pixelWidth >> 1, mapData[5][0] * 7 - 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                int textStart = this.currentPlayer * 7;
                int textEnd = textStart + 7;
                // Trailing spaces of the player's name are skipped.
                while (this.playerNames[--textEnd] == ' ') {
                }
                textEnd++;
                graphics.setColor(this.ghostColors[this.currentPlayer]);
                FontManager.instance.drawString(graphics, this.playerNames, textStart, textEnd - textStart, pixelWidth >> 1, mapData[5][0] * 7 - 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (regs[72] == 1) {
            graphics.setColor(this.playerCount <= 1 ? -256 : this.ghostColors[this.currentPlayer]);
            FontManager.instance.drawString(graphics, TextBundle.texts[130], pixelWidth >> 1, mapData[5][1] * 7 - 1, Graphics.TOP | Graphics.HCENTER);
        }
        this.drawPowerPellets(this.frameGraphics, mapData[6][0], mapData[6][2], mapData[6][1], mapData[6][3]);
        if (regs[75] == 1) {
            this.drawGameOver(this.frameGraphics);
        }
        // Flag 1 shows the fruit's points after eating and flag 2 the fruit itself.
        if (regs[88] == 1) {
            int fruitId = 83 + this.levelParams[0];
            this.drawSymbol(this.frameGraphics, fruitId, pixelWidth - frameRegions[(fruitId << 2) + 2] >> 1, mapData[1][1] * 7 + spriteOffsets[2]);
        } else if (regs[88] == 2) {
            this.drawSymbol(this.frameGraphics, 75 + this.levelParams[0], pixelWidth - spriteOffsets[0] >> 1, mapData[1][1] * 7 + spriteOffsets[1]);
        }
        // Frightened ghosts and eyes are drawn before the player and normal ghosts after, so
        // normal ghosts appear on top. Positions scale by 7/8: x = 100 is drawn at 87.
        if (regs[27] != 0) {
            for (int i = 0; i < 4; ++i) {
                int[] st = this.ghostStates[i];
                st[3] = st[2];
                st[4] = st[1];
                this.ghostDrawX[i] = (st[3] * 7 >> 3) + spriteOffsets[5];
                this.ghostDrawY[i] = (st[4] * 7 >> 3) + spriteOffsets[6];
                if (this.ghostStates[i][7] > 1) {
                    this.drawSymbol(this.frameGraphics, 23 + st[6], this.ghostDrawX[i], this.ghostDrawY[i]);
                }
            }
            // During the eaten-ghost pause the chain's points sprite replaces the player.
            if (regs[13] != 0) {
                int scoreSprite = regs[30] + 91 - 1;
                this.drawSymbol(this.frameGraphics, scoreSprite, (regs[18] * 7 >> 3) - (frameRegions[(scoreSprite << 2) + 2] >> 1), (regs[19] * 7 >> 3) - (frameRegions[(scoreSprite << 2) + 3] >> 1));
            } else {
                if (regs[27] == 1) {
                    regs[21] = this.dirTable[3][0];
                } else if (regs[1] == 24 && regs[3] == 10) {
                    // The mouth animation holds while a wall is ahead and otherwise advances each
                    // frame, or every second frame when regs[87] is 3 or less.
                    if (regs[63] >= 3) {
                        if (regs[61] == 0) {
                            regs[61] = 2;
                        }
                    } else if (regs[6] % (regs[87] > 3 ? 1 : 2) == 0) {
                        regs[61] = regs[61] + 1 & 3;
                    }
                    regs[21] = this.dirTable[regs[20] + 3][regs[61]];
                }
                regs[18] = regs[22];
                regs[19] = regs[17];
                this.drawSymbol(this.frameGraphics, 3 + regs[21], (regs[18] * 7 >> 3) + spriteOffsets[3], (regs[19] * 7 >> 3) + spriteOffsets[4]);
            }
            for (int i = 0; i < 4; ++i) {
                if (this.ghostStates[i][7] == 1) {
                    this.drawSymbol(this.frameGraphics, 23 + this.ghostStates[i][6], this.ghostDrawX[i], this.ghostDrawY[i]);
                }
            }
        }
        this.frameGraphics.translate(-this.frameGraphics.getTranslateX(), -this.frameGraphics.getTranslateY());
        this.frameGraphics.setClip(0, 0, regs[59], regs[60]);
        // In the last 15 dots the light alpha steps down by 32 from regs[95].
        if (this.currentPlayer != this.selectedPlayer && regs[1] == 24) {
            int lightAlpha = dotCount - regs[4] <= 15 ? regs[95] - 32 : 255;
            if (lightAlpha < 0) {
                lightAlpha = 0;
            }
            if (lightAlpha != 0 && lightAlpha != regs[95]) {
                this.setLightAlpha(lightAlpha);
            }
        }
        // During a wait phase, the phase it leads to decides what is shown.
        int displayState = regs[1];
        if (displayState == 23) {
            displayState = regs[15];
        }
        if (this.playerCount > 1 && (displayState == 24 || displayState >= 13 && displayState <= 19)) {
            // Name labels above the player-controlled ghosts
            for (int i = 3; i >= 0; --i) {
                int[] st = this.ghostStates[i];
                boolean stopped = displayState != 24;
                boolean drawLabel = false;
                if (st[7] == 2) {
                    if (!stopped) {
                        drawLabel = true;
                    }
                } else if (st[7] == 1) {
                    if (this.computerControlled[i]) {
                        if (stopped && this.focusGhost == i) {
                            drawLabel = true;
                        }
                    } else if (!stopped || this.focusGhost == i) {
                        drawLabel = true;
                    }
                }
                if (drawLabel) {
                    this.frameGraphics.setColor(this.ghostColors[this.playerCount != 1 && i == this.currentPlayer ? 4 : i]);
                    boolean showBonus = stopped && this.focusGhost == i;
                    char[] label;
                    int labelOff;
                    int labelLen;
                    if (this.computerControlled[i]) {
                        label = comLetters;
                        labelOff = 0;
                        labelLen = comLetters.length;
                    } else {
                        label = this.playerNames;
                        labelOff = i * 7;
                        for (labelLen = 6; this.playerNames[labelOff + labelLen] == ' '; labelLen--) {
                        }
                        labelLen++;
                    }
                    // Label width is estimated as character count times the font height.
                    int halfWidth = labelLen * FontManager.instance.getHeight((byte) 1) >> 1;
                    int labelX = this.ghostDrawX[i] + 7;
                    int anchor = Graphics.HCENTER;
                    // Labels are kept inside the maze edges unless a bonus text is shown under
                    // them.
                    if (!showBonus) {
                        if (labelX + halfWidth >= pixelWidth) {
                            labelX = pixelWidth;
                            anchor = Graphics.RIGHT;
                        } else if (labelX - halfWidth < 0) {
                            labelX = 0;
                            anchor = Graphics.LEFT;
                        }
                    }
                    int labelY = this.ghostDrawY[i] - 1;
                    // A label that would rise above the top is moved below the ghost.
                    if (!showBonus && labelY < FontManager.instance.getHeight((byte) 1)) {
                        labelY += 15 + FontManager.instance.getHeight((byte) 1);
                    }
                    int screenX = labelX + regs[70];
                    int screenY = labelY + regs[71];
                    FontManager.instance.drawString(this.frameGraphics, label, labelOff, labelLen, screenX, screenY, anchor | Graphics.BOTTOM);
                    if (showBonus) {
                        int bonusY = screenY + (14 + FontManager.instance.getHeight((byte) 1));
                        FontManager.instance.drawString(this.frameGraphics, this.bonusTitle, screenX, bonusY, Graphics.BOTTOM | Graphics.HCENTER);
                        bonusY++;
                        FontManager.instance.drawString(this.frameGraphics, this.bonusText, screenX, bonusY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        }
        this.drawScore();
    }

    /**
     * Always clears the screen, then draws banner, soft keys, side tiles, the title image and logo
     * centred with equal padding, and on the title screen the instructions in red for 65 of every
     * 128 frames, otherwise the best score.
     */
    public void paintTitle(Graphics g) {
        MenuScreen2.redrawFrames = 1;
        if (MenuScreen2.redrawFrames != 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        MenuScreen2.drawY = 0;
        MenuScreen2.drawBanner(g);
        MenuScreen2.drawSoftKeys(g);
        MenuScreen2.drawSideTiles(g);
        int totalH = 320 - MenuScreen2.softKeyBar.getHeight() - MenuScreen2.topBanner.getHeight();
        int lineCount = TextBundle.menuLists[4].length;
        int topPad = (totalH - (lineCount * FontManager.instance.getHeight((byte) 1) + (lineCount - 1)) - 16
                - MenuScreen2.titleImage.getHeight() - MenuScreen2.logoImage.getHeight()) / 2;
        int titleX = 240 - MenuScreen2.titleImage.getWidth() >> 1;
        int top = MenuScreen2.topBanner.getHeight() + topPad;
        g.setClip(0, 0, 240, 320);
        g.drawImage(MenuScreen2.titleImage, titleX, top, 0);
        int logoY = top + MenuScreen2.titleImage.getHeight() + topPad;
        g.drawImage(MenuScreen2.logoImage, 240 - MenuScreen2.logoImage.getWidth() >> 1, logoY, 0);
        int textY = logoY + MenuScreen2.logoImage.getHeight() + 8;
        if (regs[3] == 3) {
            if ((regs[6] & 0x7F) < 65) {
                this.frameGraphics.setColor(-65536);
                for (int i = 0; i < TextBundle.menuLists[4].length; ++i) {
                    FontManager.instance.drawString(this.frameGraphics, TextBundle.menuLists[4][i], regs[59] >> 1, textY + i * (FontManager.instance.getHeight((byte) 1) + 1), Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                this.frameGraphics.setColor(-1);
                FontManager.instance.drawString(this.frameGraphics, new StringBuffer().append(TextBundle.texts[81]).append(" ").append(regs[47] * 10).toString(), regs[59] >> 1, textY, Graphics.TOP | Graphics.HCENTER);
            }
        }
        this.frameGraphics.setColor(-1);
    }

    /**
     * A centred box 16 pixels from each side with one line per entry, 8 pixels of padding and one
     * pixel between lines.
     */
    public void drawTextBox(Graphics g, String[] lines) {
        g.setClip(0, 0, 240, 320);
        int lineH = FontManager.instance.getHeight((byte) 1);
        int boxH = 16 + (lineH + 1) * lines.length - 1;
        int boxY = 320 - boxH >> 1;
        int boxX = 16;
        int boxW = 240 - (boxX << 1);
        g.setColor(0);
        g.fillRect(boxX, boxY, boxW, boxH);
        g.setColor(65751);
        g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
        g.setColor(65535);
        boxY += 8;
        for (int li = 0; li < lines.length; ++li) {
            FontManager.instance.drawString(g, lines[li], regs[59] >> 1, boxY, Graphics.TOP | Graphics.HCENTER);
            boxY += lineH + 1;
        }
    }

    /**
     * Blinks the pressed state every 125 ms for 550 ms, then clears all key state so the pressing
     * key does not act again.
     */
    public void blinkSelection() {
        long blinkStart = System.currentTimeMillis();
        long blinkTime = blinkStart;
        MenuScreen2.pressState = 1;
        while (blinkTime - blinkStart < 550L) {
            if (MenuScreen2.blinking) {
                MenuScreen2.redrawFrames = 1;
            }
            this.repaint();
            this.serviceRepaints();
            blinkTime = System.currentTimeMillis();
            if ((blinkTime - blinkStart) % 250L > 125L) {
                MenuScreen2.pressState = 2;
                continue;
            }
            MenuScreen2.pressState = 1;
        }
        MenuScreen2.pressState = 0;
        this.pollKeys();
        MenuScreen2.redrawFrames = 2;
        this.lastKeyCode = 9999;
        this.keyConsumed = false;
        regs[8] = regs[7] = regs[9] = 0;
        resetRequested = true;
        this.pendingCommand = null;
    }

    /**
     * Screen -2 only advances the loading bar by 10 per call; other screens reset translation and
     * clip, update the soft keys and draw the screen in regs[3].
     */
    public void paint(Graphics g) {
        if (regs[3] == -2) {
            regs[42] += 10;
            if (regs[42] > 100) {
                regs[42] = 100;
            }
            this.drawProgress(g);
            return;
        }
        // Translation and clip are reset because the Graphics may still carry them from earlier
        // drawing.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setFont(this.mainFont);
        this.frameGraphics = g;
        this.setCommandsForState(regs[3]);
        switch (regs[3]) {
            // A plain message screen with the first title line.
            case -1: {
                g.setClip(0, 0, 240, 320);
                g.setColor(-16777216);
                g.fillRect(0, 0, regs[59], regs[60]);
                g.setColor(-1);
                int y = regs[60] - ((regs[92] << 1) + 6) >> 1;
                g.drawString(this.titleLine1, regs[59] >> 1, y, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            // Language choice: once a language has been chosen the loading bar shows while texts
            // are built.
            case 0: {
                if (this.strings != null) {
                    regs[42] += 5;
                    if (regs[42] > 100) {
                        regs[42] = 100;
                    }
                    this.drawProgress(g);
                    return;
                }
                MenuScreen2.paint(g, this.mainFont);
                return;
            }
            case 1: {
                this.drawProgress(this.frameGraphics);
                break;
            }
            case 2: {
                this.drawSplash(this.frameGraphics);
                break;
            }
            case 3: {
                this.paintTitle(this.frameGraphics);
                break;
            }
            case 4:
            case 6:
            case 11:
            case 14:
            case 16:
            case 18:
            case 22:
            case 24:
            case 27:
            case 28:
            case 30:
            case 38:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56: {
                // On options, the name and reset rows are disabled when opened from the pause
                // menu, and row 1 when high scores are off.
                if (regs[3] == 52) {
                    if (MenuScreen2.disabledRows[15] == null) {
                        MenuScreen2.disabledRows[15] = new boolean[5];
                    }
                    if (MenuScreen2.fromMainMenu) {
                        MenuScreen2.disabledRows[15][MenuScreen2.findItemIndex(59)] = false;
                        MenuScreen2.disabledRows[15][MenuScreen2.findItemIndex(102)] = false;
                    } else {
                        MenuScreen2.disabledRows[15][MenuScreen2.findItemIndex(59)] = true;
                        MenuScreen2.disabledRows[15][MenuScreen2.findItemIndex(102)] = true;
                    }
                    if (!this.highScoresEnabled) {
                        MenuScreen2.disabledRows[15][1] = true;
                    }
                }
                if (regs[3] == 55 && this.loading) {
                    regs[42] += 10;
                    if (regs[42] > 100) {
                        regs[42] = 100;
                    }
                    this.drawProgress(g);
                    break;
                }
                MenuScreen2.paint(this.frameGraphics, this.mainFont);
                break;
            }
            case 5:
            case 7:
            case 17:
            case 25:
            case 26:
            case 29:
            case 31:
            case 32:
            case 57: {
                ListView.drawScreen(this.frameGraphics);
                break;
            }
            case 10: {
                this.paintGame(this.frameGraphics);
                break;
            }
            // Maze chooser: draws the grey preview and over it the chosen quadrant in colour, then
            // a blinking red frame once a choice is made.
            case 12:
            case 34: {
                this.frameGraphics.setColor(ListView.barColor);
                this.frameGraphics.fillRect(0, 0, regs[59], this.getHeight());
                this.frameGraphics.setColor(ListView.textColor);
                int top = regs[60] - (FontManager.instance.getHeight((byte) 1) + 25 + this.colorIcon.getHeight()) >> 1;
                MenuScreen2.drawY = 0;
                MenuScreen2.drawBanner(g);
                MenuScreen2.drawSoftKeys(g);
                MenuScreen2.drawSideTiles(g);
                int iconY = top + (FontManager.instance.getHeight((byte) 1) + 25);
                int iconX = regs[59] - this.colorIcon.getWidth() >> 1;
                this.frameGraphics.drawImage(this.bwIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                int offY = 0;
                int offX = 0;
                // Each quadrant is (icon width - 14) / 2 wide: a 100-pixel icon gives 43, and the
                // second row or column starts 51 pixels in.
                int cell = (this.colorIcon.getWidth() - 2 - 12) / 2;
                if (this.menuCursor > 1) {
                    offY = cell + 2 + 6;
                }
                if ((this.menuCursor & 1) != 0) {
                    offX = cell + 2 + 6;
                }
                // Selected maze shown in colour over the grey preview
                this.frameGraphics.drawRegion(this.colorIcon, offX, offY, cell + 6, cell + 6, 0, iconX + offX, iconY + offY, Graphics.TOP | Graphics.LEFT);
                if (regs[85] <= 2000 && (regs[6] & 7) < 4) {
                    g.setColor(16711680);
                    g.fillRect(iconX + offX, iconY + offY, cell + 3, 3);
                    g.fillRect(iconX + offX, iconY + offY + cell + 3, cell + 3, 3);
                    g.fillRect(iconX + offX, iconY + offY, 3, cell + 3);
                    g.fillRect(iconX + offX + cell + 3, iconY + offY, 3, cell + 3 + 3);
                }
                if (this.activeSave == 0) {
                    break;
                }
                this.drawTextBox(this.frameGraphics, TextBundle.menuLists[5]);
                break;
            }
            // Cutscene: clears a 32-pixel band across the middle of the maze picture and moves
            // sprites whose x is held in sixteenths of a pixel.
            case 13: {
                if (regs[0] == 2) {
                    this.drawHud(this.frameGraphics);
                    this.backBuffer.setColor(-16777216);
                    this.backBuffer.fillRect(0, 0, pixelWidth, pixelHeight);
                    this.drawFruits(this.frameGraphics);
                    regs[52] = 1;
                    regs[0] = 0;
                }
                this.backBuffer.translate(regs[68] - this.backBuffer.getTranslateX(), regs[69] - this.backBuffer.getTranslateY());
                this.backBuffer.setColor(-16777216);
                this.backBuffer.fillRect(0, pixelHeight / 2 - 16, pixelWidth, 32);
                // Coffee-break cutscenes
                cutscene:
                switch (regs[76]) {
                    case 1:
                        switch (regs[77]) {
                            // Stage 0 places the runner at the right edge and the chaser 50 pixels
                            // further right; the code after this inner switch then moves them left
                            // on every pass until stage 1 ends.
                            case 0:
                                regs[78] = pixelWidth << 4;
                                regs[79] = pixelHeight / 2;
                                regs[80] = 0;
                                regs[81] = pixelWidth + 50 << 4;
                                regs[82] = pixelHeight / 2;
                                regs[83] = 8;
                                regs[77]++;
                                break;
                            case 1:
                                break;
                            // The return run starts both sprites left of the maze and falls into
                            // stage 3, moving them right.
                            case 2:
                                regs[78] = -1952;
                                regs[79] = pixelHeight / 2 - 16;
                                regs[80] = 4;
                                regs[81] = -896;
                                regs[82] = pixelHeight / 2;
                                regs[83] = 10;
                                regs[77]++;
                            case 3:
                                this.drawCutsceneSprite(this.backBuffer, regs[83], regs[81] >> 4, regs[82]);
                                this.drawCutsceneSprite(this.backBuffer, regs[80], regs[78] >> 4, regs[79]);
                                regs[78] += 110;
                                regs[81] += 97;
                                regs[80]++;
                                if (regs[80] == 8) {
                                    regs[80] = 4;
                                }
                                regs[83]++;
                                if (regs[83] == 12) {
                                    regs[83] = 10;
                                }
                                break cutscene;
                            default:
                                break cutscene;
                        }
                        this.drawCutsceneSprite(this.backBuffer, regs[80], regs[78] >> 4, regs[79]);
                        this.drawCutsceneSprite(this.backBuffer, regs[83], regs[81] >> 4, regs[82]);
                        regs[78] -= 92;
                        regs[81] -= 105;
                        regs[80]++;
                        if (regs[80] == 4) {
                            regs[80] = 0;
                        }
                        regs[83]++;
                        if (regs[83] == 10) {
                            regs[83] = 8;
                        }
                        // -256 sixteenths is 16 pixels left of the maze edge.
                        if (regs[81] < -256) {
                            regs[77]++;
                        }
                        break;
                    case 2:
                        switch (regs[77]) {
                            case 0:
                                regs[78] = pixelWidth << 4;
                                regs[79] = pixelHeight / 2;
                                regs[80] = 0;
                                regs[81] = pixelWidth + (regs[59] >> 1) << 4;
                                regs[82] = pixelHeight / 2;
                                regs[83] = 8;
                                regs[77]++;
                                break;
                            case 1:
                                break;
                            // Second cutscene: after the chaser stops at the centre, a fixed count
                            // of frames in regs[84] plays each step.
                            case 2:
                                this.drawCutsceneSprite(this.backBuffer, regs[80], regs[78] >> 4, regs[79]);
                                this.drawCutsceneSprite(this.backBuffer, regs[84] / 6 + 18, (regs[59] >> 1) + 8, pixelHeight / 2 + 6);
                                this.drawCutsceneSprite(this.backBuffer, regs[83], regs[81] >> 4, regs[82]);
                                regs[78] -= 63;
                                regs[81] -= 12;
                                regs[80]++;
                                if (regs[80] == 4) {
                                    regs[80] = 0;
                                }
                                if ((regs[84] & 1) == 0) {
                                    regs[83]++;
                                }
                                if (regs[83] == 10) {
                                    regs[83] = 8;
                                }
                                regs[84]++;
                                if (regs[84] == 23) {
                                    regs[77]++;
                                    regs[84] = 0;
                                }
                                break cutscene;
                            case 3:
                                this.drawCutsceneSprite(this.backBuffer, 22, (regs[59] >> 1) + 8, pixelHeight / 2 + 6);
                                this.drawCutsceneSprite(this.backBuffer, regs[83], regs[81] >> 4, regs[82]);
                                regs[84]++;
                                if (regs[84] == 16) {
                                    regs[77]++;
                                    regs[84] = 0;
                                }
                                break cutscene;
                            case 4:
                                this.drawCutsceneSprite(this.backBuffer, 23, (regs[59] >> 1) + 8, pixelHeight / 2 + 6);
                                this.drawCutsceneSprite(this.backBuffer, 12, regs[81] >> 4, regs[82]);
                                regs[84]++;
                                if (regs[84] == 13) {
                                    regs[77]++;
                                    regs[84] = 0;
                                }
                                break cutscene;
                            case 5:
                                this.drawCutsceneSprite(this.backBuffer, 23, (regs[59] >> 1) + 8, pixelHeight / 2 + 6);
                                this.drawCutsceneSprite(this.backBuffer, 13, regs[81] >> 4, regs[82]);
                                break cutscene;
                            default:
                                break cutscene;
                        }
                        this.drawCutsceneSprite(this.backBuffer, 18, (regs[59] >> 1) + 8, pixelHeight / 2 + 6);
                        this.drawCutsceneSprite(this.backBuffer, regs[80], regs[78] >> 4, regs[79]);
                        this.drawCutsceneSprite(this.backBuffer, regs[83], regs[81] >> 4, regs[82]);
                        regs[78] -= 63;
                        regs[81] -= 78;
                        regs[80]++;
                        if (regs[80] == 4) {
                            regs[80] = 0;
                        }
                        regs[83]++;
                        if (regs[83] == 10) {
                            regs[83] = 8;
                        }
                        // The chaser stops at the middle of the play area, where the next stage
                        // begins.
                        if (regs[81] >> 4 <= (regs[59] >> 1) + 8) {
                            regs[81] = (regs[59] >> 1) + 8 << 4;
                            regs[77]++;
                            regs[84] = 6;
                        }
                        break;
                    case 3:
                        switch (regs[77]) {
                            case 0:
                                regs[78] = pixelWidth << 4;
                                regs[79] = pixelHeight / 2;
                                regs[80] = 0;
                                regs[81] = pixelWidth + 50 << 4;
                                regs[82] = pixelHeight / 2;
                                regs[83] = 8;
                                regs[77]++;
                                break;
                            case 1:
                                break;
                            case 2:
                                regs[81] = -896;
                                regs[82] = pixelHeight / 2;
                                regs[83] = 10;
                                regs[77]++;
                                regs[84] = 0;
                            case 3:
                                this.drawCutsceneSprite(this.backBuffer, regs[83], regs[81] >> 4, regs[82]);
                                if ((regs[84] & 1) == 0) {
                                    regs[81] += 130;
                                } else {
                                    regs[81] += 66;
                                }
                                regs[83]++;
                                if (regs[83] == 18) {
                                    regs[83] = 16;
                                }
                                regs[84]++;
                                break cutscene;
                            default:
                                break cutscene;
                        }
                        this.drawCutsceneSprite(this.backBuffer, regs[80], regs[78] >> 4, regs[79]);
                        this.drawCutsceneSprite(this.backBuffer, regs[83], regs[81] >> 4, regs[82]);
                        regs[78] -= 105;
                        regs[81] -= 105;
                        regs[80]++;
                        if (regs[80] == 4) {
                            regs[80] = 0;
                        }
                        regs[83]++;
                        if (regs[83] == 16) {
                            regs[83] = 14;
                        }
                        if (regs[81] < -256) {
                            regs[77]++;
                        }
                        break;
                    default:
                        break;
                }
                // The cutscene is drawn into the maze picture, which is then shown at the maze
                // origin.
                this.frameGraphics.drawImage(this.frameImage, regs[70], regs[71], Graphics.TOP | Graphics.LEFT);
                this.backBuffer.translate(-regs[68], -regs[69]);
                this.drawScore();
                break;
            }
            case 19: {
                this.frameGraphics.setColor(-16777216);
                this.frameGraphics.fillRect(0, 0, regs[59], regs[60]);
                this.frameGraphics.setColor(-1);
                int y = regs[60] - ((regs[92] << 1) + 6) >> 1;
                FontManager.instance.drawString(this.frameGraphics, this.titleLine1, regs[59] >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += regs[92] + 6;
                FontManager.instance.drawString(this.frameGraphics, this.titleLine2, regs[59] >> 1, y, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 23: {
                TextInput.paint(this.frameGraphics, this.mainFont);
                break;
            }
            // Loading animation: a new frame shows after more than 90 ms.
            case 50: {
                int w = 240;
                int h = 320;
                this.frameGraphics.setColor(-16777216);
                this.frameGraphics.setClip(0, 0, w, h);
                this.frameGraphics.fillRect(0, 0, w, h);
                if (this.frames[this.frameIndex] == null) {
                    break;
                }
                int tx = w - this.frames[this.frameIndex].getWidth() >> 1;
                int ty = h - (this.frames[this.frameIndex].getHeight() + 48) >> 1;
                this.frameGraphics.setColor(-1);
                this.frameGraphics.fillRect(0, ty + 83, regs[59], 27);
                this.frameGraphics.drawImage(this.frames[this.frameIndex], tx, ty, Graphics.TOP | Graphics.LEFT);
                if (System.currentTimeMillis() - this.lastFrameMillis <= 90L && this.lastFrameMillis != 0L) {
                    break;
                }
                this.frameIndex = (this.frameIndex + 1) % 4;
                this.lastFrameMillis = System.currentTimeMillis();
                break;
            }
            case 51: {
                MenuScreen2.paint(g, this.mainFont);
                return;
            }
            case 58: {
                this.paintHighScores(this.frameGraphics);
                break;
            }
            // Multi-player pause overlay: when the pause ends the saved screen returns, and play
            // resumes its sound.
            case 59: {
                MenuScreen2.paint(this.frameGraphics, this.mainFont);
                this.readDirectionInput();
                if (this.isInputBlocked()) {
                    this.abortGame();
                    break;
                }
                if (this.pauseTimer == Integer.MAX_VALUE) {
                    regs[3] = this.savedPage;
                    MenuScreen2.currentGroup = this.savedGroup;
                    if (regs[3] == 10) {
                        this.sound.resumeAll();
                        regs[0] = 2;
                    }
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
        // After drawing a game or menu screen the redraw flags are cleared; loading and splash
        // screens keep them.
        if (regs[3] != 0 && regs[3] != -1 && regs[3] != 1 && regs[3] != 2 && regs[3] != 50) {
            regs[0] = 0;
        }
        // A multi-player pause switches to the overlay, saving the screen and menu group to return
        // to.
        if (this.playerCount > 1 && this.pauseTimer != Integer.MAX_VALUE && regs[3] != 7 && regs[3] != 31 && regs[3] != 59) {
            this.clearCommands();
            this.savedPage = regs[3];
            this.savedGroup = MenuScreen2.currentGroup;
            regs[3] = 59;
            MenuScreen2.currentGroup = 12;
            this.repaint();
        }
        if (!ListView.drawn) {
            ListView.scrollY = 0;
        }
        ListView.drawn = false;
        this.drawDebugLines(this.frameGraphics);
    }

    /**
     * Splits at each ch, keeping empty pieces between separators but not after a final one:
     * "a,,b," gives "a", "", "b".
     */
    public Vector splitString(String string, char ch) {
        Vector tokens = new Vector();
        if (string != null && string != "") {
            int start;
            int pos;
            for (start = 0; (pos = string.indexOf(ch, start)) >= 0; start = pos + 1) {
                tokens.addElement(string.substring(start, pos));
            }
            if (start < string.length()) {
                tokens.addElement(string.substring(start));
            }
            return tokens;
        }
        return tokens;
    }

    public void setScoreList(String list) {
        this.scoreEntries = this.splitString(list, ',');
    }

    /**
     * The list holds the highlighted rank, the count, then rank, name and points triples; with
     * fewer than two entries only the heading is drawn.
     */
    public void paintHighScores(Graphics g) {
        MenuScreen2.redrawFrames = 1;
        g.setColor(0);
        g.setClip(0, 0, regs[59], regs[60]);
        g.fillRect(0, 0, regs[59], regs[60]);
        MenuScreen2.drawY = 0;
        MenuScreen2.drawBanner(g);
        MenuScreen2.drawTextBox(g, new String[]{TextBundle.texts[82]});
        if (this.scoreEntries.size() < 2) {
            return;
        }
        // Entries: highlighted rank, count, then rank/name/score triples
        int y = MenuScreen2.drawY + 12 + 1;
        String highlighted = (String) this.scoreEntries.elementAt(0);
        int count = Integer.parseInt((String) this.scoreEntries.elementAt(1));
        int rankWidth = 0;
        // Ranks are right-aligned to the widest rank label, and points to 18 pixels from the right
        // edge.
        for (int i = 0; i < count; ++i) {
            String rankLabel = new StringBuffer().append((String) this.scoreEntries.elementAt(2 + i * 3 + 0)).append(". ").toString();
            int width = FontManager.instance.getStringWidth(rankLabel, (byte) 1);
            if (width > rankWidth) {
                rankWidth = width;
            }
        }
        for (int i = 0; i < count; ++i) {
            String rank = (String) this.scoreEntries.elementAt(2 + i * 3 + 0);
            if (rank.equals(highlighted)) {
                g.setColor(16711680);
            } else {
                g.setColor(MenuScreen2.colorWhite);
            }
            String rankLabel = new StringBuffer().append(rank).append(". ").toString();
            String name = (String) this.scoreEntries.elementAt(2 + i * 3 + 1);
            String points = (String) this.scoreEntries.elementAt(2 + i * 3 + 2);
            int rankX = 19 + rankWidth - FontManager.instance.getStringWidth(rankLabel, (byte) 1);
            FontManager.instance.drawString(g, rankLabel, rankX, y, 0);
            FontManager.instance.drawString(g, name, 19 + rankWidth, y, 0);
            int pointsX = regs[59] - 2 - 17 + 1 - FontManager.instance.getStringWidth(points, (byte) 1);
            FontManager.instance.drawString(g, points, pointsX, y, 0);
            y += FontManager.instance.getHeight((byte) 1) + 6;
        }
        MenuScreen2.drawSoftKeys(g);
        MenuScreen2.drawSideTiles(g);
    }

    /**
     * Draws the score only when regs[52] marks a change, in the current player's colour,
     * right-aligned above the maze.
     */
    public void drawScore() {
        if (regs[52] == 1) {
            int y = regs[71] - 8 - 1;
            this.frameGraphics.setColor(this.ghostColors[this.currentPlayer]);
            this.drawDigits(this.frameGraphics, regs[11] * 10, regs[70] + pixelWidth - 9, y);
            regs[52] = 0;
        }
    }

    /**
     * Draws sprite index from the sprite sheet at its region in frameRegions.
     */
    public void drawSymbol(Graphics g, int index, int x, int y) {
        int base = index << 2;
        g.drawRegion(this.spriteSheet, frameRegions[base++], frameRegions[base++], frameRegions[base++], frameRegions[base], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawCutsceneSprite(Graphics g, int index, int x, int y) {
        int base = index << 2;
        g.drawRegion(this.cutsceneSheet, cutsceneRegions[base++], cutsceneRegions[base++], cutsceneRegions[base++], cutsceneRegions[base], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawPart(Graphics g, int index, int x, int y) {
        int base = index << 2;
        g.setClip(0, 0, 240, 320);
        g.drawRegion(this.partsSheet, partRegions[base++], partRegions[base++], partRegions[base++], partRegions[base], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawMazeRegion(Graphics g, int index, int x, int y) {
        int base = index << 2;
        g.drawRegion(this.mazeImage, mazeRegions[base++], mazeRegions[base++], mazeRegions[base++], mazeRegions[base], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws right to left, eight pixels per digit, so 1230 draws 0, 3, 2, 1 leftwards; zero still
     * draws one digit.
     */
    public void drawDigits(Graphics g, int value, int x, int y) {
        do {
            int digit = value % 10;
            value /= 10;
            FontManager.instance.drawSymbol(g, x, y, digit);
            x -= 8;
        } while (value != 0);
    }

    /**
     * Bit 0 of flags picks which maze copy is drawn; bit 1 draws each open, dot or pellet cell and
     * then the door bar.
     */
    public void drawMaze(Graphics g, int flags) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if ((flags & 0x1) == 0) {
            this.drawMazeRegion(g, 0, 0, 0);
        } else {
            this.drawMazeRegion(g, 1, 0, 0);
        }
        if ((flags & 0x2) == 0x2) {
            int idx = 0;
            for (int row = 0; row < mapHeight; ++row) {
                for (int col = 0; col < mapWidth; ++col) {
                    if ((this.tileMap[idx] & 0xF) < 3) {
                        this.drawSymbol(g, this.tileMap[idx] & 0xF, col * 7, row * 7);
                    }
                    ++idx;
                }
                // Skips the two wrap columns at the end of each row.
                idx += 2;
            }
            g.setColor(-82434);
            g.fillRect(mapData[2][0] * 7 + spriteOffsets[7], mapData[2][1] * 7 + spriteOffsets[8], spriteOffsets[9], spriteOffsets[10]);
        }
    }

    /**
     * Clears the screen and draws the soft keys, then the scores and labels for the player slots.
     */
    public void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(-16777216);
        g.fillRect(0, 0, 240, 320);
        this.drawSoftKeys(g);
        for (int pi = (this.playerCount == 1) ? 0 : 4; pi >= 0; --pi) {
            int y = regs[71] - 8 - 1;
            int color = this.ghostColors[pi];
            g.setColor(color);
            if (pi < this.playerCount) {
                this.drawDigits(g, this.readBits(this.playerStates[pi], 6, 3) * 10, regs[70] + pixelWidth - 9, y);
                this.drawLives(g, pi);
            } else {
                FontManager.instance.drawSymbol(g, regs[70] + pixelWidth - 9, y, 52);
            }
            int x = cornerRegions[10] + 1;
            if (x < regs[70]) {
                x = regs[70];
            }
            char[] label;
            int off;
            int len;
            if (this.playerCount == 1) {
                label = oneUpLetters;
                off = 0;
                len = oneUpLetters.length;
            } else {
                label = this.playerNames;
                off = pi * 7;
                len = 7;
                this.drawPart(g, pi == this.currentPlayer ? 5 : pi, x, y + 1);
                x += 8;
            }
            g.setColor(color);
            FontManager.instance.drawString(g, label, off, len, x + 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawGameOver(Graphics g) {
        g.setColor((this.playerCount < 2) ? -65536 : this.ghostColors[this.currentPlayer]);
        FontManager.instance.drawString(g, TextBundle.texts[120], pixelWidth >> 1, mapData[5][1] * 7 - 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The current player's lives come from regs[28]; others come from bits 2-3 of their saved byte
     * 9, plus one if their phase is neither 26 nor 0. At most three icons are drawn, right to
     * left.
     */
    public void drawLives(Graphics g, int pi) {
        if (pi < this.playerCount) {
            int x = regs[70] + 16 + 1;
            int lives;
            if (pi == this.currentPlayer) {
                lives = regs[28];
            } else {
                lives = this.playerStates[pi][9] >> 2 & 3;
                byte state = this.playerStates[pi][0];
                if (state != 26 && state != 0) {
                    ++lives;
                }
            }
            if (lives > 3) {
                lives = 3;
            }
            int y = regs[71] + pixelHeight + 1;
            g.setColor(-16777216);
            g.setClip(x - 16, y, 24, 8);
            g.fillRect(x - 16, y, 24, 8);
            for (; lives > 0; lives--) {
                this.drawPart(g, 25, x, y);
                x -= 8;
            }
        }
    }

    /**
     * Shows the fruit of the current level and up to six before it, right to left, nine pixels
     * apart; level 10 shows levels 4 to 10.
     */
    public void drawFruits(Graphics g) {
        int first = regs[25] - 6;
        if (first < 0) {
            first = 0;
        }
        for (int i = first; i <= regs[25]; ++i) {
            int level = i;
            if (level > 20) {
                level = 20;
            }
            this.drawPart(g, 17 + this.levelTable[level][0], regs[70] + pixelWidth - (partRegions[70] + 1) * (1 + (i - first)), regs[71] + pixelHeight + 1);
        }
    }

    /**
     * Power pellets blink every 256 ms during play; each corner cell is drawn only while it still
     * holds a pellet.
     */
    public void drawPowerPellets(Graphics g, int colA, int rowA, int colB, int rowB) {
        int tile;
        if (((int) System.currentTimeMillis() & 0x100) != 0 && regs[27] >= 2 && regs[3] == 10) {
            tile = 0;
        } else {
            tile = 2;
        }
        if ((this.tileMap[rowA * (mapWidth + 2) + colA] & 0xF) == 2) {
            this.drawSymbol(g, tile, colA * 7, rowA * 7);
        }
        if ((this.tileMap[rowA * (mapWidth + 2) + colB] & 0xF) == 2) {
            this.drawSymbol(g, tile, colB * 7, rowA * 7);
        }
        if ((this.tileMap[rowB * (mapWidth + 2) + colA] & 0xF) == 2) {
            this.drawSymbol(g, tile, colA * 7, rowB * 7);
        }
        if ((this.tileMap[rowB * (mapWidth + 2) + colB] & 0xF) == 2) {
            this.drawSymbol(g, tile, colB * 7, rowB * 7);
        }
    }

    /**
     * Forces the arrow and select codes -1 to -5 and the number keys 2, 4, 5, 6 and 8 to fixed
     * actions over whatever the device reports.
     */
    public int getGameAction(int key) {
        int act = -28263;
        try {
            act = super.getGameAction(key);
        } catch (Exception e) {
        }
        if (key == -1) {
            act = UP;
        } else if (key == -4) {
            act = RIGHT;
        } else if (key == -2) {
            act = DOWN;
        } else if (key == -3) {
            act = LEFT;
        } else if (key == -5) {
            act = FIRE;
        }
        if (key == KEY_NUM2) {
            act = UP;
        } else if (key == KEY_NUM6) {
            act = RIGHT;
        } else if (key == KEY_NUM8) {
            act = DOWN;
        } else if (key == KEY_NUM4) {
            act = LEFT;
        } else if (key == KEY_NUM5) {
            act = FIRE;
        }
        return act;
    }

    /**
     * Records the key, turns soft keys into commands, and sets direction bits in pendingKey.
     */
    public void keyPressed(int key) {
        resetRequested = false;
        this.lastKeyCode = key;
        this.lastKey = key;
        this.keyPolled = false;
        this.keyUpSeen = false;
        // In the pause and end-game menus of a multi-player game, only soft keys act unless
        // twoPlayerMode is on.
        if (regs[3] != 11 && regs[3] != 18 || this.playerCount <= 1 || twoPlayerMode || key == -22 || key == -21) {
            Command command = null;
            try {
                if (key == -21) {
                    command = (Command) this.commandVector.firstElement();
                } else if (this.commandVector.size() > 1 && key == -22) {
                    command = (Command) this.commandVector.lastElement();
                }
                // In the chooser and screen 38, the select soft key acts as a fire press instead.
                if (command == this.selectCommand && (regs[3] == 34 || regs[3] == 38)) {
                    command = null;
                    key = -5;
                }
                // Commands are delivered except during multi-player play screens 10 and 17.
                if (command != null && command != this.blankCommand && (this.playerCount < 2 || regs[3] != 10 && regs[3] != 17)) {
                    if (this.playerCount > 1 && twoPlayerMode) {
                        if (regs[3] == 11) {
                            if (command != this.backCommand && (command != this.selectCommand || MenuScreen2.cursorIndex != MenuScreen2.findItemIndex(98))) {
                                if (command == this.selectCommand) {
                                    this.setCommand(command, null);
                                }
                            } else {
                                this.pendingKey = 8;
                            }
                        } else {
                            this.setCommand(command, null);
                        }
                    } else {
                        this.setCommand(command, null);
                    }
                    return;
                }
            } catch (Exception e) {
            }
            // While a save is active, the chooser ignores every key except back.
            if (regs[3] == 34 && this.activeSave != 0 && command != this.backCommand) {
                this.lastKeyCode = 9999;
                this.keyConsumed = false;
                return;
            }
            int act = 0;
            try {
                act = this.getGameAction(key);
            } catch (IllegalArgumentException e) {
            }
            // Clears bit 0 and bits 25 to 31 of keyMask, leaving bits 1 to 24.
            keyMask &= 0x1FFFFFE;
            if (regs[3] == 23) {
                keyMask |= TextInput.flags(key, act);
            }
            if (this.playerCount > 1 && regs[3] == 11 && (key == -21 || key == -5 || act == FIRE) && twoPlayerMode) {
                if (MenuScreen2.cursorIndex == MenuScreen2.findItemIndex(98)) {
                    this.pendingKey = 8;
                    this.lastKeyCode = 9999;
                    this.keyConsumed = false;
                }
            } else if (act == LEFT && regs[3] != 11 && regs[3] != 52 && regs[3] != 55) {
                // Left and right do nothing in the pause, options and language menus.
                this.pendingKey = 4;
            } else if (act == RIGHT && regs[3] != 11 && regs[3] != 52 && regs[3] != 55) {
                this.pendingKey = 8;
            } else if (act == UP) {
                this.pendingKey = 1;
            } else if (act == DOWN) {
                this.pendingKey = 2;
            } else if (act == FIRE && (this.playerCount < 2 || regs[3] != 10 && regs[3] != 17)) {
                this.pendingKey = 16;
            } else if (key == -21 && this.playerCount > 1 && (regs[3] == 10 || regs[3] == 17)) {
                // In multi-player play the left soft key opens the menu, remembering the current
                // request.
                if (regs[3] == 10) {
                    this.savedPendingKey = this.pendingKey;
                }
                this.menuOpen = true;
                this.pendingKey = 16;
            }
        }
    }

    public void keyRepeated(int key) {
    }

    /**
     * A release after the key was polled forgets the key at once; a release before polling is
     * noted so pollKeys reports a short tap once.
     */
    public void keyReleased(int key) {
        if (this.keyPolled) {
            this.lastKeyCode = 9999;
        } else {
            this.keyUpSeen = true;
        }
        int act = 0;
        try {
            act = this.getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        if (regs[3] == 23) {
            keyMask &= ~TextInput.flags(key, act);
        }
    }

    /**
     * Turns pendingKey into a direction request with priority right, left, down, up; in single
     * player activePlayer maps to slot 4, which movePacman reads. The request stays until another
     * key.
     */
    public void applyInput() {
        int dir = -1;
        if (this.menuOpen && (this.pendingKey & 0x10) != 0) {
            dir = 4;
        } else if ((this.pendingKey & 0x8) != 0) {
            dir = 0;
        } else if ((this.pendingKey & 0x4) != 0) {
            dir = 2;
        } else if ((this.pendingKey & 0x2) != 0) {
            dir = 1;
        } else if ((this.pendingKey & 0x1) != 0) {
            dir = 3;
        }
        if (dir != -1) {
            // A menu request sets bit 8 and clears the key so it is sent once.
            if (this.menuOpen) {
                dir |= 8;
                this.pendingKey = 0;
            }
            this.ghostDirections[this.activePlayer + ((this.playerCount > 1) ? 5 : 0)] = dir;
        }
    }

    /**
     * Returns the held key as bits 2 up, 4 left, 32 right, 64 down, 256 fire; raw key codes
     * override the game action.
     */
    public int pollKeys() {
        int state = 0;
        try {
            if (this.lastKeyCode != 9999) {
                switch (this.getGameAction(this.lastKeyCode)) {
                    case UP:
                        state = 2;
                        break;
                    case LEFT:
                        state = 4;
                        break;
                    case RIGHT:
                        state = 32;
                        break;
                    case DOWN:
                        state = 64;
                        break;
                    case FIRE:
                        state = 256;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        switch (this.lastKeyCode) {
            case -5:
                state = 256;
                break;
            case -4:
                state = 32;
                break;
            case -3:
                state = 4;
                break;
            case -2:
                state = 64;
                break;
            case -1:
                state = 2;
                break;
            case KEY_NUM2:
                state = 2;
                break;
            case KEY_NUM4:
                state = 4;
                break;
            case KEY_NUM5:
                state = 256;
                break;
            case KEY_NUM6:
                state = 32;
                break;
            case KEY_NUM8:
                state = 64;
                break;
            default:
                break;
        }
        // A release seen before this poll clears the key after reporting it.
        if (this.keyUpSeen) {
            this.lastKeyCode = 9999;
            this.keyConsumed = false;
        }
        this.keyPolled = true;
        return state;
    }

    /**
     * Returns the key bit of the first player, from the last one down, with an action.
     */
    private int readActionKeys() {
        int result = 0;
        for (int i = this.playerCount - 1; i >= 0; --i) {
            switch (this.readPlayerAction(i)) {
                case 0:
                    result = 32;
                    break;
                case 1:
                    result = 64;
                    break;
                case 2:
                    result = 4;
                    break;
                case 3:
                    result = 2;
                    break;
                case 4:
                    result = 256;
                    break;
                default:
                    break;
            }
            if (result != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Bit 4 << slot of byte 0 marks an action for slot; bit 0x80 makes it fire (4), otherwise its
     * queued direction.
     */
    private int readPlayerAction(int idx) {
        int action = -1;
        byte[] buf = (this.activeSave == 0) ? this.saveBufferB : this.saveBufferA;
        int slot = this.mapSlot(idx);
        if ((buf[0] & 4 << slot) != 0) {
            if ((buf[0] & 0x80) != 0) {
                action = 4;
            } else {
                action = this.ghostDirections[slot];
            }
        }
        return action;
    }

    /**
     * Stores the command for updateFrame; quit outside the title stops the game at once.
     */
    public void setCommand(Command c, Displayable s) {
        this.pendingCommand = c;
        if (c != this.blankCommand) {
            if (c == this.quitCommand && regs[3] != 3) {
                this.stop(true);
            } else {
                this.pendingCommand = c;
            }
        }
    }

    /**
     * Only the command list used for the soft-key labels is changed.
     */
    public void clearCommands() {
        this.removeCommand(this.backCommand);
        this.removeCommand(this.pauseCommand);
        this.removeCommand(this.quitCommand);
        this.removeCommand(this.menuCommand);
        this.removeCommand(this.blankCommand);
        this.removeCommand(this.noCommand);
        this.removeCommand(this.yesCommand);
        this.removeCommand(this.settingsCommand);
        this.removeCommand(this.selectCommand);
        this.removeCommand(this.okLabelCommand);
        this.commandVector.removeAllElements();
    }

    public void addCommand(Command c) {
        try {
            this.commandVector.addElement(c);
        } catch (Exception e) {
        }
    }

    public void removeCommand(Command c) {
        try {
            this.commandVector.removeElement(c);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the left label at x = 1 and the right label right-aligned at x = 240, just below the
     * play area; " " labels are skipped.
     */
    private void drawSoftKeys(Graphics g) {
        if (g == null) {
            return;
        }
        int y = regs[60] + 1;
        if (this.commandVector.size() == 0) {
            return;
        }
        g.setFont(this.mainFont);
        g.setColor(65535);
        String leftLabel = ((Command) this.commandVector.firstElement()).getLabel();
        String rightLabel = ((Command) this.commandVector.lastElement()).getLabel();
        if (!leftLabel.equals(" ")) {
            FontManager.instance.drawString(g, leftLabel, 1, y, 0);
        }
        if (!rightLabel.equals(" ")) {
            int rw = FontManager.instance.getStringWidth(rightLabel, (byte) 1);
            FontManager.instance.drawString(g, rightLabel, 240 - (rw + 1), y, 0);
        }
    }

    /**
     * The property lists codes three characters apart, so "en,de,fr" (length 8) gives 8 / 3 + 1 =
     * 3 codes; each code's name becomes a row of group 0.
     */
    public void loadLanguages() {
        String langs = this.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
        this.languageCodes = new String[langs.length() / 3 + 1];
        MenuScreen2.itemRows[0] = new String[this.languageCodes.length];
        for (int i = 0; i < this.languageCodes.length; ++i) {
            this.languageCodes[i] = langs.substring(i * 3, 2 + i * 3);
            int j;
            for (j = 0; !this.languageTable[j].equals(this.languageCodes[i]); j += 3) {
            }
            MenuScreen2.itemRows[0][i] = this.languageTable[j + 1];
            MenuScreen2.textRows[0] = new String[]{this.languageTable[j + 2]};
        }
    }

    /**
     * Blocks until a language is chosen, unless one is already set or no languages are listed
     * (then English).
     */
    public void selectLanguage() {
        if (this.strings != null) {
            return;
        }
        if (this.getAppProperty("NAMCO-AVAILABLE-LANGUAGES") == null) {
            this.strings = new TextBundle("en", this.menuController.isAvailable(), this.highScoresEnabled);
            return;
        }
        if (saveData[27] < this.languageCodes.length && saveData[27] != -1) {
            MenuScreen2.cursorIndex = saveData[27];
        } else {
            MenuScreen2.cursorIndex = 1;
        }
        int firstPass = 1;
        this.pollKeys();
        while (this.strings == null) {
            Thread.yield();
            regs[8] = regs[7];
            regs[7] = this.pollKeys() | keyMask;
            regs[9] = (regs[7] ^ regs[8]) & regs[7];
            int nav = regs[9];
            if (this.pendingCommand == this.okLabelCommand) {
                nav = 256;
            }
            if (MenuScreen2.moveCursor(nav)) {
                if (saveData[27] != MenuScreen2.cursorIndex) {
                    saveData[27] = (byte) MenuScreen2.cursorIndex;
                }
                this.saveHighScore();
                regs[42] = 0;
                this.strings = new TextBundle(this.languageCodes[MenuScreen2.cursorIndex], this.menuController.isAvailable(), this.highScoresEnabled);
            }
            // The header word is refreshed on the first pass and after up or down.
            if (firstPass != 0 || (nav & 0x2) != 0 || (nav & 0x40) != 0) {
                // Header shows the word "language" in the highlighted language
                int i;
                for (i = 0; !this.languageTable[i * 3 + 1].equals(MenuScreen2.itemRows[0][MenuScreen2.cursorIndex]); i++) {
                }
                MenuScreen2.textRows[0][0] = this.languageTable[i * 3 + 2];
                MenuScreen2.redrawFrames = 1;
            }
            firstPass = 0;
            this.repaint();
            this.serviceRepaints();
        }
    }

    public void replaceCommands(Command c0, Command c1) {
        this.clearCommands();
        this.addCommand(c0);
        this.addCommand(c1);
    }

    /**
     * Rebuilds the two soft-key commands only when the screen changes.
     */
    public void setCommandsForState(int state) {
        if (state == this.lastCommandState) {
            return;
        }
        this.lastCommandState = state;
        switch (state) {
            case -1: {
                this.replaceCommands(this.blankCommand, this.quitCommand);
                break;
            }
            case 0: {
                this.replaceCommands(this.okLabelCommand, this.blankCommand);
                break;
            }
            case 1:
            case 2:
            case 8:
            case 9:
            case 13:
            case 15:
            case 19:
            case 33:
            case 35:
            case 36:
            case 37:
            case 50: {
                this.replaceCommands(this.blankCommand, this.blankCommand);
                break;
            }
            case 3: {
                this.replaceCommands(this.menuCommand, this.quitCommand);
                break;
            }
            case 4:
            case 12:
            case 14:
            case 16:
            case 18:
            case 22:
            case 24:
            case 27:
            case 28:
            case 30:
            case 52:
            case 53:
            case 54:
            case 55: {
                this.replaceCommands(this.selectCommand, this.backCommand);
                break;
            }
            case 5:
            case 6:
            case 17:
            case 25:
            case 26:
            case 29:
            case 31:
            case 32:
            case 56:
            case 57:
            case 58:
            case 59: {
                this.replaceCommands(this.blankCommand, this.backCommand);
                break;
            }
            case 7: {
                this.replaceCommands(this.blankCommand, this.noCommand);
                break;
            }
            case 10: {
                this.replaceCommands(this.pauseCommand, this.blankCommand);
                break;
            }
            case 11: {
                if (this.playerCount > 1 && !twoPlayerMode) {
                    this.replaceCommands(this.selectCommand, this.blankCommand);
                    break;
                }
                this.replaceCommands(this.selectCommand, this.backCommand);
                break;
            }
            case 23: {
                if (this.isNameBlank()) {
                    this.replaceCommands(this.blankCommand, this.backCommand);
                    break;
                }
                this.replaceCommands(this.okLabelCommand, this.backCommand);
                break;
            }
            case 34: {
                if (this.activeSave == 0) {
                    this.replaceCommands(this.selectCommand, this.backCommand);
                    break;
                }
                this.replaceCommands(this.blankCommand, this.backCommand);
                break;
            }
            case 38: {
                this.replaceCommands(this.selectCommand, this.blankCommand);
                break;
            }
            case 51: {
                this.replaceCommands(this.selectCommand, this.quitCommand);
                break;
            }
            default:
                break;
        }
    }

    /**
     * On entering a screen, resets its list offset or scroll and forces a full redraw.
     */
    public void updateMenuState() {
        this.pollKeys();
        if (this.lastPage != regs[3]) {
            switch (regs[3]) {
                case 0:
                case 4:
                case 6:
                case 11:
                case 14:
                case 16:
                case 18:
                case 22:
                case 23:
                case 24:
                case 27:
                case 28:
                case 30:
                case 38:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56: {
                    MenuScreen2.listOffset = 0;
                    this.retryCounter = 0;
                    MenuScreen2.redrawFrames = 2;
                    break;
                }
                case 5:
                case 7:
                case 17:
                case 25:
                case 26:
                case 29:
                case 31:
                case 32:
                case 57:
                case 60: {
                    ListView.scrollY = 0;
                    MenuScreen2.redrawFrames = 2;
                    break;
                }
                case 12:
                case 34: {
                    MenuScreen2.listOffset = 0;
                    this.retryCounter = 0;
                    MenuScreen2.redrawFrames = 2;
                    break;
                }
                case 59: {
                    MenuScreen2.listOffset = 0;
                    this.retryCounter = 0;
                    MenuScreen2.redrawFrames = 2;
                    break;
                }
                default:
                    break;
            }
        }
        this.lastPage = regs[3];
    }

    /**
     * Draws each debug line on a dark strip, null lines shown as "<null>".
     */
    public void drawDebugLines(Graphics g) {
        if (this.debugLines != null) {
            int y = 1;
            int x = 1;
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int h = f.getHeight();
            for (int i = 0; i < this.debugLines.length; ++i) {
                String line = "<null>";
                if (this.debugLines[i] != null) {
                    line = this.debugLines[i];
                }
                int w = f.stringWidth(line);
                g.setClip(0, 0, 240, 320);
                g.setColor(131584);
                g.fillRect(x, y + 1, w + 150, h - 2);
                g.setColor(16777215);
                g.drawString(line, x, y, 0);
                y += h - 1;
            }
        }
    }

    /**
     * Does nothing here; the multi-player branches still call it before checking pauseTimer.
     */
    public void readDirectionInput() {
    }

    public void closeSession() {
    }

    public void releaseSession() {
    }

    /**
     * Always false here, so the abort branches never run.
     */
    public boolean isInputBlocked() {
        return false;
    }

    /**
     * Commands are rebuilt after each language change, since their labels come from the current
     * texts.
     */
    public void buildCommands() {
        this.quitCommand = new Command(TextBundle.texts[79], Command.SCREEN, 3);
        this.menuCommand = new Command(TextBundle.texts[80], Command.SCREEN, 2);
        this.backCommand = new Command(TextBundle.texts[78], Command.BACK, 3);
        this.pauseCommand = new Command(TextBundle.texts[77], Command.SCREEN, 1);
        this.noCommand = new Command(TextBundle.texts[57], Command.SCREEN, 2);
        this.yesCommand = new Command(TextBundle.texts[56], Command.SCREEN, 1);
        this.settingsCommand = new Command(TextBundle.texts[66], Command.SCREEN, 2);
        this.selectCommand = new Command(TextBundle.texts[58], Command.SCREEN, 1);
    }

    public String getTitle() {
        // MicroEmulator's Displayable asks for the title when the canvas is shown, before a language is chosen
        return this.strings == null ? null : this.strings.getTitle();
    }

    public String getProperty(String key) {
        return this.getAppProperty(key);
    }

    public Display getDisplay() {
        return Display.getDisplay(this.midlet);
    }

    public void exitApp() {
        this.stop(true);
        this.midlet.notifyDestroyed();
    }

    public void platformRequest(String url) {
        try {
            this.midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    /**
     * Called back with the upload outcome; the upload screen acts on it on its next update.
     */
    public void setResult(byte resultCode, String result) {
        this.pendingResult = resultCode;
        this.scoreList = result;
    }

    /**
     * Leaving the menu mode resumes the cutscene's sound, then marks play for a full redraw on
     * resume.
     */
    public void onMenuBack() {
        switch (regs[3]) {
            case 13:
                this.sound.resumeAll();
            case 10:
            case 11:
                this.resumeFromPause = true;
                break;
            default:
                break;
        }
        MenuScreen2.redrawFrames = 3;
    }

    /**
     * Pauses what the current screen needs, then clears held keys and commands.
     */
    public void onHide() {
        switch (regs[3]) {
            case 7:
            case 29: {
                if (this.activeSave != 0) {
                    // During an active save an hour is set on the countdown.
                    regs[85] = 3600000;
                }
                break;
            }
            case 10: {
                if (this.playerCount == 1) {
                    MenuScreen2.currentGroup = 2;
                    MenuScreen2.cursorIndex = 0;
                    regs[3] = 11;
                    MenuScreen2.fromMainMenu = false;
                    this.resumeFromPause = true;
                }
                regs[0] = 2;
                this.sound.pause();
                break;
            }
            case 11: {
                regs[0] = 2;
                this.resumeFromPause = true;
                break;
            }
            case 13: {
                regs[0] = 2;
                this.sound.pause();
                break;
            }
            default:
                break;
        }
        regs[98] = 0;
        regs[8] = 0;
        regs[7] = 0;
        regs[9] = 0;
        keyMask = 0;
        MenuScreen2.redrawFrames = 3;
        this.pendingCommand = null;
        this.focusLost = false;
    }

    /**
     * Clearing running ends every loop in run().
     */
    public void stop(boolean fromMenu) {
        this.closeSession();
        this.releaseSession();
        this.running = false;
    }

    private String getAppProperty(String key) {
        return this.midlet.getAppProperty(key);
    }

    public Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }
}
