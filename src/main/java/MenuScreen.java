/*
 * Drives a full-screen menu on a MIDP canvas: it reads strings, images, byte blobs and nested
 * arrays from bundled resource files, draws text with bitmap fonts, and lets the user step through
 * rows of items, open an item's detail view and start network requests. The constructor and
 * isAvailable read host properties; initialize then loads assets in numbered steps, starts the
 * loop thread run, and either shows a language list or builds the menu and opens its first row.
 * Key and command callbacks store a pending command rather than acting; run, ticking about every
 * 100 ms, consumes it, polls the network worker's result fields and calls setState. setState
 * computes layout into shared fields (titleLines, panel bounds, list rows, scroll flags) that
 * drawScreen reads when paint renders into the back buffer, so a state's layout is in place before
 * it is painted. release frees everything and hands the display back to the screen shown before
 * initialize.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MenuScreen extends Canvas implements Runnable, CommandListener {

    /**
     * Picture shown in the detail view when an item has none; loaded lazily from shared resource
     * 21 in setState(3), and also stored into an item whose picture field holds the marker string
     * "not".
     */
    public Image lockIcon;
    /**
     * Per-font-slot line height; slot 0 is the system default font and later slots are bitmap
     * fonts filled by loadFont, so the arrays made in initialize hold three slots.
     */
    private int[] lineHeights;
    /**
     * Per-font-slot baseline offset from the top of a line, used by drawText for BASELINE
     * alignment and to seat each glyph.
     */
    private int[] baselines;
    /**
     * Per-font-slot packed glyph records, kept in character order so findGlyph can binary search
     * them; the bit layout is read in drawText.
     */
    private long[][] glyphs;
    private final int pageFirst = 0;
    private final int pageLast = pageFirst + 3;
    private Font font;
    /**
     * Padding around frames: a quarter of the body line height when that exceeds 10 pixels,
     * otherwise half, so 16 gives 4 and 8 also gives 4.
     */
    private int margin;
    /**
     * Per-font-slot glyph atlases indexed by colorMode; initialize supplies two atlases per font,
     * and drawList uses mode 1 for the header and the selected row, mode 0 elsewhere.
     */
    private Image[][] glyphImages;
    public Image frameImage;
    public Image highlightFrame;
    public Image markerImage;
    public Image tileImage;
    /**
     * Next free font slot; it starts at 1 because slot 0 means the system font, and release resets
     * it so fonts load again.
     */
    private byte nextFontSlot = 1;
    /**
     * Slot of the body font; 0 means not yet loaded, which makes initialize load it.
     */
    private byte bodyFontIndex = 0;
    private byte titleFontIndex = 0;
    /**
     * Two-letter code that picks the localized resource file; while it is null, loadResource falls
     * back to the English file.
     */
    public String language;
    /**
     * Monitor shared with the network worker; release clears the worker's pending request and
     * notifies while holding it.
     */
    public final Object lock = new Object();
    /**
     * Rows stepped through with left/right: element 0 is either a group record (fields 0 to 4:
     * key, header text, extra-row label, extra-row URL, extra-row icon) or, for a single-item row,
     * the item key itself; later elements are item keys into itemsByKey.
     */
    private Object[][] menuTree;
    /**
     * Index of the current row of menuTree; -1 until the first nextGroup moves it to 0.
     */
    private int groupIndex = -1;
    /**
     * Position inside the current row: 0 when the row is a single item, otherwise 1 or more, kept
     * equal to selectedIndex plus one while browsing a list.
     */
    private int itemIndex = 0;
    /**
     * Set by nextGroup and previousGroup and cleared when an item is opened from a list; while set
     * in state 3, back releases the screen and left/right change rows instead of items.
     */
    private boolean returning = false;
    /**
     * Item records by key: field 0 key, 1 title, 2 body text (null until fetched), 3 info property
     * value, 4 icon as path or Image, 5 picture as path, bytes, Image or the string "not".
     */
    public Hashtable itemsByKey;
    /**
     * URL that state 4 hands to exitWith when OK is pressed.
     */
    private String pendingUrl;
    /**
     * Off-screen image of the fixed layout size; paint draws the whole frame into it and then
     * copies it to the screen.
     */
    private Image backBuffer;
    private Command okCommand;
    private Command backCommand;
    /**
     * True when the host defines the network property read in initialize; it gates worker use and,
     * in buildMenu, whether items without text or picture are kept.
     */
    public boolean online = false;
    private NetworkThread worker;
    private boolean pendingCheck;
    /**
     * Up/down availability: in lists it follows the selection, in text views it lets up/down shift
     * firstVisible; drawScreen draws hints or triangles from these flags.
     */
    private boolean canScrollUp;
    private boolean canScrollDown;
    private int labelWidth;
    /**
     * Top of the softkey bar: screenHeight minus the taller of the two softkey images.
     */
    private int footerY;
    private int footerWidth;
    /**
     * Host property value: "off" makes isAvailable false, and "static" sends link actions to state
     * 5 instead of state 4.
     */
    private String displayMode;
    private boolean imagesEnabled = true;
    /**
     * Layout width, fixed at 240 with screenHeight 320 whatever the real canvas size; run compares
     * the real canvas shape against this one to detect rotation.
     */
    private int screenWidth;
    /**
     * Total and current steps of the loading bar drawn in state 0; initialize starts at 2 of 14
     * and increments as assets arrive.
     */
    private int loadStepCount;
    private int loadStep;
    /**
     * Comma-separated top-level keys from a host property; null when the property name or its
     * value is missing or empty, which makes isAvailable false and loadMenu do nothing.
     */
    private String groupKeys;
    /**
     * Most characters kept from the number entry box when OK is pressed.
     */
    private final byte textLimit = 12;
    public TextBox input;
    /**
     * Set from a "y"/"Y" host property in initialize; enables the hint block, the number entry
     * flow on key 0, and the Ok/Back commands.
     */
    private boolean extendedMode = true;
    /**
     * Frame 0 to 3 of the state 11 label slide; animOffset is the frame times animStep, the width
     * of ".".
     */
    private int animFrame;
    private int animStep;
    private int animOffset;
    private String label;
    private int hintWidth;
    private int hintHeight;
    private int[] hintX;
    private String[] hintLines;
    /**
     * Set once the user accepts the state 9 prompt, after which network actions run without asking
     * again; release clears it.
     */
    private boolean confirmed = false;
    /**
     * Value of a host property naming the group that gets an extra home row in its list.
     */
    private String homeKey;
    /**
     * Whether the current list has the home row and the extra link row appended after its items,
     * home first.
     */
    private boolean hasHomeEntry;
    private boolean hasExtraEntry;
    /**
     * Wrapped lines of the info notice in the detail view, built once and reused for every item.
     */
    private String[] infoLines;
    private int infoTop;
    private int infoWidth;
    private int infoHeight;
    private int[] infoX;
    private boolean hasInfo;
    /**
     * Blink state for the info notice, flipped every nine ticks of run.
     */
    private boolean blinkOn = false;
    private int blinkCounter = 0;
    /**
     * Per list row: wrapped text lines, icon, text x and height, rebuilt by setState for states 1
     * and 2.
     */
    private String[][] itemLines;
    private Image[] itemIcons;
    private int[] itemX;
    private int[] itemHeights;
    /**
     * Index of the first list row drawn; selectNext and the up command move it.
     */
    private int scrollIndex;
    /**
     * Lowest y a list row may reach; rows that would pass it are not drawn.
     */
    private int scrollBottom;
    /**
     * Shared by lists, the detail view and messages: x positions and wrapped lines of the header,
     * item body or message, replaced on each layout.
     */
    private int[] titleX;
    private String[] titleLines;
    /**
     * Width of the text column in the detail view; a field distinct from the textWidth method, and
     * set to 0 by showMessage.
     */
    private int textWidth;
    /**
     * Detail and message panel bounds; panelX is the left edge of the detail text column.
     */
    private int panelWidth;
    private int panelTop;
    private int panelBottom;
    private int panelX;
    /**
     * Index of the first visible text line, and how many lines fit between panelTop and
     * panelBottom.
     */
    private int firstVisible;
    private int visibleCount;
    /**
     * Y of the first visible text line; drawList also reuses it as a scratch value per row.
     */
    private int textY;
    private int itemGap;
    private int lineGap;
    /**
     * Y of the list header block; contentHeight is that block's height.
     */
    private int topY;
    private int contentHeight;
    private int bodyHeight;
    private int titleHeight;
    /**
     * Horizontal inset of list content from each screen edge, leaving room for the side arrows.
     */
    private int sideMargin;
    private int itemLeft;
    private int iconWidth;
    private int iconHeight;
    /**
     * Scroll hint image with two frames stacked vertically; drawing it one frame height higher
     * inside the clip shows the lower frame.
     */
    private Image scrollHint;
    private Image leftSoftkey;
    private Image rightSoftkey;
    /**
     * Pulse flag toggled every five ticks of run; hints and arrows shift back and forth with it.
     */
    private boolean animPhase = false;
    private int animCounter = 0;
    /**
     * Half a title line minus one pixel; the size of the scroll triangles in the detail view.
     */
    private int triangleSize;
    /**
     * Half the marker image width: the image holds four corner pieces in a two-by-two grid, and
     * each clip reveals one of them.
     */
    private int markerSize;
    /**
     * Same two-by-two corner scheme for frameImage and highlightFrame, sized from frameImage's
     * width.
     */
    private int cornerSize;
    /**
     * One seventh of the tile strip width: the strip holds seven frames used by drawProgressBar.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Picture shown in the detail box and its position; dialogLeft, dialogTop, dialogWidth and
     * dialogHeight describe the box itself, sized from shared resource 33.
     */
    private Image dialogImage;
    private int dialogX;
    private int dialogY;
    private int dialogLeft;
    private int dialogTop;
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Set by checkTarget: whether the worker's item is the one currently shown, so a late result
     * only redraws the view it belongs to.
     */
    private boolean onTarget;
    /**
     * True while a picture fetch started by setState(3) is running; drawScreen then shows a
     * progress bar in the box instead of the lock icon.
     */
    private boolean loadingImage;
    private int arrowCenterX;
    private int imageLoadKey;
    public DisplayHost host;
    private Displayable previousDisplay;
    /**
     * Time of the last key press, used by keyRepeated to space repeats at least 200 ms apart.
     */
    private long lastKeyTime = 0L;

    /**
     * Parses a bitmap font blob into the next free slot: a signed line-height byte, a signed
     * baseline byte, an unsigned record count (0 to 255), then that many 8-byte glyph records.
     * Returns the slot it filled; if reading fails the slot is still returned but nextFontSlot is
     * not advanced, so the next call reuses it.
     */
    public byte loadFont(Image[] images, byte[] data) {
        DataInputStream stream = null;
        byte slot = nextFontSlot;
        try {
            // Atlases are stored before parsing, indexed later by colorMode.
            glyphImages[nextFontSlot] = images;
            stream = new DataInputStream(new ByteArrayInputStream(data));
            lineHeights[nextFontSlot] = stream.readByte();
            baselines[nextFontSlot] = stream.readByte();
            int count = stream.readUnsignedByte();
            // Records must arrive in ascending character order for findGlyph's binary search.
            glyphs[nextFontSlot] = new long[count];
            for (int i = 0; i < count; i++) {
                glyphs[nextFontSlot][i] = stream.readLong();
            }
            nextFontSlot++;
        } catch (IOException e) {
            // ignore
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        // The slot was captured before the increment, so the caller gets the slot just filled.
        return slot;
    }

    /**
     * Binary search over the top 16 bits (the character) of the font's records; returns the record
     * index or -1. Example with records for A to Z at 0 to 25, looking up C: mid 12 (M) sets high
     * 12, mid 6 (G) high 6, mid 3 (D) high 3, mid 1 (B) low 1, then mid 2 matches and 2 is
     * returned.
     */
    private int findGlyph(char c, byte fontIndex) {
        int low = 0;
        int high = glyphs[fontIndex].length - 1;
        char first = (char) (glyphs[fontIndex][low] >> 48);
        char last = (char) (glyphs[fontIndex][high] >> 48);
        // Characters outside the table's range are rejected without searching.
        if (c < first || c > last) {
            return -1;
        }
        // The midpoint (low + high) / 2 rounds down and does not reach high, so the last record is
        // tested separately here.
        if (last == c) {
            return high;
        }
        int mid;
        for (mid = high / 2; (char) (glyphs[fontIndex][mid] >> 48) != c; mid = (low + high) / 2) {
            if (((char) (glyphs[fontIndex][mid] >> 48)) > c) {
                high = mid;
            } else {
                low = mid;
            }
            // Once the range is down to two neighbours and neither matches, the character falls in
            // a gap of the table.
            if (high - low <= 1 && (char) (glyphs[fontIndex][high] >> 48) != c && (char) (glyphs[fontIndex][low] >> 48) != c) {
                return -1;
            }
        }
        return mid;
    }

    /**
     * Converts the Graphics anchor into a top-left origin, then draws with the system font for
     * slot 0 or blits glyph by glyph; the clip rectangle passed in is restored at the end because
     * each glyph sets its own clip.
     */
    public void drawText(Graphics g, byte fontIndex, byte colorMode, String text, int x, int y, int align, int clipX, int clipY, int clipW, int clipH) {
        // BOTTOM, BASELINE and VCENTER are checked in that order, so only the first one present
        // applies; TOP leaves y unchanged.
        if ((align & Graphics.BOTTOM) != 0) {
            y -= lineHeights[fontIndex];
        } else if ((align & Graphics.BASELINE) != 0) {
            y -= baselines[fontIndex];
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= lineHeights[fontIndex] / 2;
        }
        if ((align & Graphics.RIGHT) != 0) {
            x -= textWidth(text, fontIndex);
        } else if ((align & Graphics.HCENTER) != 0) {
            x = x - (textWidth(text, fontIndex) / 2);
        }
        // Slot 0 ignores colorMode and draws in the current colour.
        if (fontIndex == 0) {
            g.setClip(clipX, clipY, clipW, clipH);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int len = text.length();
        int totalAdvance = 0;
        for (int i = 0; i < len; i++) {
            // The x offset grows only for glyphs that are found, so missing characters take no
            // space, matching charWidth.
            int cx = x + totalAdvance;
            char c = text.charAt(i);
            int index = findGlyph(c, fontIndex);
            if (index == -1) {
                // Falls back to the character 32 below; for lowercase ASCII letters that is the
                // uppercase letter, so a font can ship uppercase glyphs only.
                index = findGlyph((char) (c - 32), fontIndex);
            }
            if (index != -1) {
                // Record bits from high to low: character (16 bits), then 8 bits each for atlas x,
                // atlas y, width, height, signed extra advance and signed vertical offset.
                long glyphData = glyphs[fontIndex][index];
                int width = (int) ((glyphData >> 24) & 255);
                int height = (int) ((glyphData >> 16) & 255);
                // Seats the glyph's bottom on the baseline and then moves it by the signed offset;
                // e.g. y 100, baseline 12, height 10, offset 2 gives drawY 104.
                int drawY = y - height + (byte) (glyphData & 255) + baselines[fontIndex];
                // The clip exposes only the glyph's cell, and the whole atlas is drawn shifted so
                // that its atlas x, y point lands at cx, drawY.
                g.setClip(cx, drawY, width, height);
                g.drawImage(glyphImages[fontIndex][colorMode], cx - (int) ((glyphData >> 40) & 255), drawY - (int) ((glyphData >> 32) & 255), Graphics.LEFT | Graphics.TOP);
                // Advance is width plus signed spacing, the same sum charWidth returns, so
                // measured and drawn widths agree.
                totalAdvance += width + (byte) ((glyphData >> 8) & 255);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Pixel width of text; for bitmap fonts it is the sum of charWidth over every character.
     */
    public int textWidth(String text, byte fontIndex) {
        if (fontIndex == 0) {
            return font.stringWidth(text);
        }
        int len = text.length();
        int width = 0;
        for (int i = 0; i < len; i++) {
            width += charWidth(text.charAt(i), fontIndex);
        }
        return width;
    }

    /**
     * Advance of one character: glyph width plus signed spacing, with the same
     * lowercase-to-uppercase fallback as drawText; a character with no glyph counts as 0.
     */
    private int charWidth(char c, byte fontIndex) {
        if (fontIndex == 0) {
            return font.charWidth(c);
        }
        int index = findGlyph(c, fontIndex);
        if (index == -1) {
            index = findGlyph((char) (c - 32), fontIndex);
        }
        if (index == -1) {
            return 0;
        }
        long glyphData = glyphs[fontIndex][index];
        return (int) ((glyphData >> 24) & 255) + (byte) ((glyphData >> 8) & 255);
    }

    /**
     * Splits on newlines, then greedily breaks each too-wide line at spaces, replacing it in place
     * with its pieces. Example with every character 10 px wide and maxWidth 50: "aa bb cc" gives
     * "aa" and "bb cc". Empty text gives no lines, and a trailing newline adds no empty line.
     */
    public String[] wrapText(String text, int maxWidth, byte fontIndex) {
        Vector lines = splitString(text, '\n');
        // spaceWidth is counted before every word, the first included, so a piece's budget
        // reserves one space more than it prints.
        int spaceWidth = charWidth(' ', fontIndex);
        int i = 0;
        while (i < lines.size()) {
            String line = (String) lines.elementAt(i);
            // Lines that already fit stay as they are and i moves past them.
            if (textWidth(line, fontIndex) <= maxWidth) {
                i++;
                continue;
            }
            // The line is removed and its pieces are inserted at i, with i advanced past each, so
            // the outer loop resumes at the next original line.
            lines.removeElementAt(i);
            int start = 0;
            int end = 0;
            int currentWidth = 0;
            int lineLen = line.length();
            int pos = 0;
            while (pos < lineLen) {
                // A word ends at the next space or at the end of the line.
                int space = line.indexOf(' ', pos);
                if (space == -1) {
                    space = line.length();
                }
                int wordWidth = textWidth(line.substring(pos, space), fontIndex);
                // When the word does not fit, the piece built so far (start to end) is flushed if
                // non-empty and a new piece begins with this word.
                if (currentWidth + spaceWidth + wordWidth > maxWidth) {
                    if (end > start) {
                        lines.insertElementAt(line.substring(start, end), i);
                        i++;
                    }
                    currentWidth = wordWidth;
                    // start skips the space that ended the previous piece.
                    start = end + 1;
                    end = space;
                    // A word wider than maxWidth is cut just before the first prefix that no
                    // longer fits, and the rest starts the next piece.
                    if (wordWidth > maxWidth) {
                        // a single word wider than the line is cut where it stops fitting
                        for (space = pos + 1; space < end - 1; space++) {
                            if (textWidth(line.substring(pos, space), fontIndex) > maxWidth) {
                                break;
                            }
                        }
                        space--;
                        lines.insertElementAt(line.substring(pos, space), i);
                        i++;
                        start = space;
                        currentWidth = textWidth(line.substring(start, end), fontIndex);
                    }
                } else {
                    end = space;
                    currentWidth += wordWidth + spaceWidth;
                }
                pos = space + 1;
            }
            // Flushes the last piece of the line.
            if (start < lineLen) {
                lines.insertElementAt(line.substring(start, end), i);
                i++;
            }
        }
        // vectorToArray also empties lines.
        return vectorToArray(lines);
    }

    /**
     * Finds a resource by numeric id in the shared file or in the localized one for language.
     * Records follow each other as int id, byte type, int size, payload, and non-matching records
     * are skipped by size, so a record's size must cover its whole payload, nested records
     * included. Returns null when the id is absent (reading runs past the end) or reading fails.
     */
    public Object loadResource(int id, boolean shared) {
        String fileName = shared ? "/gs_resources.bin" : "/gs_resources_" + (language == null ? "en" : language) + ".bin";
        InputStream is = getClass().getResourceAsStream(fileName);
        DataInputStream dis = new DataInputStream(is);
        try {
            int key = dis.readInt();
            while (key != id) {
                // Skips the type byte so the size can be read.
                dis.skipBytes(1);
                int size = dis.readInt();
                dis.skipBytes(size);
                key = dis.readInt();
            }
            // readResource reads the type byte itself from the record's start.
            return readResource(dis);
        } catch (IOException e) {
            return null;
        } finally {
            // The underlying stream is closed on every path.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException io) {
            }
        }
    }

    /**
     * Decodes one record: type 0 is a UTF-8 string, 1 an image, 2 raw bytes, 3 an int count
     * followed by that many nested records returned as an Object array; other types give null.
     * Errors such as running out of memory are caught and turn into null.
     */
    private static Object readResource(DataInputStream dis) throws IOException {
        try {
            byte type = dis.readByte();
            // For arrays the size is read and not used here; only loadResource's skipping relies
            // on it.
            int size = dis.readInt();
            if (type == 0 || type == 1 || type == 2) {
                byte[] bytes = new byte[size];
                dis.read(bytes);
                if (type == 0) {
                    return new String(bytes, 0, size, "UTF-8");
                }
                if (type == 1) {
                    Image image = null;
                    try {
                        image = Image.createImage(bytes, 0, size);
                    } catch (Exception e) {
                        // A failed image decode yields null; the trace is printed only when the
                        // payload is longer than one byte.
                        if (bytes.length > 1) {
                            e.printStackTrace();
                        }
                    }
                    return image;
                }
                if (type == 2) {
                    return bytes;
                }
                return null;
            }
            if (type == 3) {
                int count = dis.readInt();
                Object[] array = new Object[count];
                for (int i = 0; i < count; i++) {
                    // Nested records are decoded recursively in order.
                    array[i] = readResource(dis);
                }
                return array;
            }
            return null;
        } catch (Error e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits s at each delimiter; empty segments between delimiters are kept but a trailing one is
     * not, e.g. "a,,b," gives "a", "", "b". Null gives an empty vector.
     */
    public static Vector splitString(String s, char delimiter) {
        Vector parts = new Vector();
        int pos = 0;
        if (s == null) {
            return parts;
        }
        for (int i = 0; (i = s.indexOf(delimiter, pos)) >= 0; pos = i + 1) {
            parts.addElement(s.substring(pos, i));
        }
        if (pos < s.length()) {
            parts.addElement(s.substring(pos));
        }
        return parts;
    }

    /**
     * Copies the vector's strings into an array and then empties the vector.
     */
    public static String[] vectorToArray(Vector v) {
        String[] arr = new String[v.size()];
        v.copyInto(arr);
        v.removeAllElements();
        return arr;
    }

    /**
     * Only reads configuration; assets load later in initialize. The layout size is fixed at 240
     * by 320.
     */
    public MenuScreen(DisplayHost display) {
        host = display;
        screenWidth = 240;
        screenHeight = 320;
        // The property name itself comes from shared resource 37.
        displayMode = display.getProperty((String) loadResource(37, true));
        String groupKeysKey = (String) loadResource(39, true);
        if (groupKeysKey == null) {
            groupKeys = null;
        } else {
            groupKeys = display.getProperty(groupKeysKey);
            // An empty group list counts the same as a missing one.
            if ("".equals(groupKeys)) {
                groupKeys = null;
            }
        }
    }

    /**
     * A null displayMode counts as on.
     */
    public boolean isAvailable() {
        return !"off".equals(displayMode) && groupKeys != null;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns at once if already running. Otherwise it loads assets in order, bumping loadStep for
     * the state 0 loading bar that the freshly started run thread draws, reads flags and network
     * settings from host properties, and then shows the language list (state 1) or builds the menu
     * and opens the first row. Any exception ends the sequence silently where it stood.
     */
    public void initialize() {
        if (running) {
            return;
        }
        System.gc();
        try {
            setFullScreenMode(true);
            if (tileImage == null) {
                tileImage = (Image) loadResource(24, true);
                // The tile strip holds seven frames side by side.
                tileWidth = tileImage.getWidth() / 7;
                tileHeight = tileImage.getHeight();
            }
            // Three slots: 0 for the system font, 1 and 2 for the two bitmap fonts.
            glyphImages = new Image[3][];
            glyphs = new long[3][];
            font = Font.getDefaultFont();
            lineHeights = new int[3];
            lineHeights[0] = font.getHeight();
            baselines = new int[3];
            baselines[0] = font.getBaselinePosition();
            // running is set before the thread starts so that its loop enters.
            running = true;
            loadStepCount = 14;
            loadStep = 2;
            state = 0;
            new Thread(this).start();
            // Remembers the current screen so release can return to it.
            previousDisplay = host.getDisplay().getCurrent();
            host.getDisplay().setCurrent(this);
            String dims = (String) loadResource(33, true);
            try {
                // Resource 33 holds WIDTHxHEIGHT; e.g. "200x120" gives 200 and 120. A parse
                // failure keeps the earlier values.
                dialogWidth = Integer.parseInt(dims.substring(0, dims.indexOf('x')));
                dialogHeight = Integer.parseInt(dims.substring(dims.indexOf('x') + 1, dims.length()));
            } catch (Exception e) {
            }
            String enableKey = (String) loadResource(23, true);
            String enableVal = host.getProperty(enableKey);
            // Only "y" or "Y" turns extended mode on.
            if ("y".equals(enableVal) || "Y".equals(enableVal)) {
                extendedMode = true;
            } else {
                extendedMode = false;
            }
            loadStep++;
            if (scrollHint == null) {
                scrollHint = (Image) loadResource(36, true);
            }
            if (arrowImage == null) {
                arrowImage = (Image) loadResource(44, true);
            }
            // The arrow image holds two frames side by side.
            arrowWidth = arrowImage.getWidth() / 2;
            arrowHeight = arrowImage.getHeight();
            loadStep++;
            if (scrollHint == null) {
                scrollHint = (Image) loadResource(36, true);
            }
            scrollHintWidth = scrollHint.getWidth();
            // The scroll hint image holds two frames stacked vertically.
            scrollHintHeight = scrollHint.getHeight() / 2;
            loadStep++;
            if (leftSoftkey == null) {
                leftSoftkey = (Image) loadResource(27, true);
            }
            loadStep++;
            if (rightSoftkey == null) {
                rightSoftkey = (Image) loadResource(28, true);
            }
            loadStep++;
            if (frameImage == null) {
                frameImage = (Image) loadResource(22, true);
                // The frame image holds four corners in a two-by-two grid of cornerSize squares.
                cornerSize = frameImage.getWidth() / 2;
            }
            loadStep++;
            if (highlightFrame == null) {
                highlightFrame = (Image) loadResource(18, true);
            }
            loadStep++;
            if (markerImage == null) {
                markerImage = (Image) loadResource(41, true);
                markerSize = markerImage.getWidth() / 2;
            }
            loadStep++;
            if (backBuffer == null) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
            }
            // Bar height and footer width come from the larger of the two softkey images;
            // rightSoftX right-aligns the right softkey.
            int barHeight = leftSoftkey.getHeight() > rightSoftkey.getHeight() ? leftSoftkey.getHeight() : rightSoftkey.getHeight();
            footerWidth = leftSoftkey.getWidth() > rightSoftkey.getWidth() ? leftSoftkey.getWidth() : rightSoftkey.getWidth();
            footerY = screenHeight - barHeight;
            leftSoftX = 0;
            rightSoftX = screenWidth - rightSoftkey.getWidth();
            loadStep++;
            // Fonts load once per run; release resets the indexes to 0 so a later initialize loads
            // them again. Each font gets two atlases, one per colorMode.
            if (bodyFontIndex == 0) {
                Image[] sizes = new Image[2];
                sizes[0] = (Image) loadResource(43, true);
                sizes[1] = (Image) loadResource(34, true);
                bodyFontIndex = loadFont(sizes, (byte[]) loadResource(30, true));
            }
            loadStep++;
            if (titleFontIndex == 0) {
                Image[] sizes = new Image[2];
                sizes[0] = (Image) loadResource(32, true);
                sizes[1] = (Image) loadResource(20, true);
                titleFontIndex = loadFont(sizes, (byte[]) loadResource(25, true));
            }
            loadStep++;
            titleHeight = lineHeights[titleFontIndex];
            bodyHeight = lineHeights[bodyFontIndex];
            margin = bodyHeight > 10 ? bodyHeight / 4 : bodyHeight / 2;
            triangleSize = titleHeight / 2 - 1;
            // One step of the state 11 label slide is the width of ".".
            animStep = textWidth(".", bodyFontIndex);
            String networkKey = (String) loadResource(42, true);
            String networkUrl = null;
            if (networkKey != null) {
                networkUrl = host.getProperty(networkKey);
            }
            // Network use is on exactly when the host defines the property named by shared
            // resource 42; a NetworkThread is then started with that URL plus a second URL and key
            // read the same way.
            if (networkUrl == null) {
                online = false;
            } else {
                online = true;
            }
            if (online) {
                String directUrl = host.getProperty((String) loadResource(38, true));
                String directKey = (String) loadResource(29, true);
                worker = new NetworkThread(this, networkUrl, directUrl, directKey);
                worker.start();
            }
            if (homeKey == null) {
                String homeKeyRaw = (String) loadResource(19, true);
                if (homeKeyRaw != null) {
                    homeKey = host.getProperty(homeKeyRaw);
                }
            }
            // The commands serve the number entry TextBox; the canvas only registers itself as
            // their listener here.
            if (extendedMode) {
                if (okCommand == null) {
                    okCommand = new Command("Ok", Command.OK, 1);
                }
                if (backCommand == null) {
                    backCommand = new Command("Back", Command.BACK, 1);
                }
                setCommandListener(this);
            }
            loadStep++;
            // The host title is matched against the supported codes; this list's order must match
            // the one in setState(1) and in run's language choice, since both index it by row.
            String[] usedLangs = vectorToArray(splitString("en,de,es,fr,it,pt,nl", ','));
            String currentLang = host.getTitle();
            int langIndex = -1;
            for (int i = 0; i < usedLangs.length; i++) {
                if (usedLangs[i].equals(currentLang)) {
                    langIndex = i;
                    i = usedLangs.length;
                }
            }
            // No match: the language list is shown, and prevState 1 makes a later declined prompt
            // move on to the next row.
            if (langIndex == -1) {
                prevState = 1;
                setState((byte) 1);
            } else {
                language = usedLangs[langIndex];
            }
            // loadMenu builds menuTree; nextGroup then moves groupIndex from -1 to 0 and opens
            // that row.
            if (language != null) {
                loadMenu();
                nextGroup();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tears down in order: clears the worker's request and notifies the shared monitor, stops the
     * worker, drops the menu, images, fonts and text, resets font slots and groupIndex so
     * initialize can start over, returns the display to the screen shown before initialize, and
     * clears running last so run exits.
     */
    private void release() {
        synchronized (lock) {
            if (worker != null) worker.pendingRequest = null;
            lock.notify();
        }
        online = true;
        confirmed = false;
        if (worker != null) worker.shutdown();
        worker = null;
        if (itemsByKey != null) {
            itemsByKey.clear();
            itemsByKey = null;
        }
        for (int i = 0; i < menuTree.length; i++) {
            for (int j = 0; j < menuTree[i].length; j++) {
                menuTree[i][j] = null;
            }
        }
        menuTree = null;
        if (itemIcons != null) {
            for (int i = 0; i < itemIcons.length; i++) {
                itemIcons[i] = null;
            }
            itemIcons = null;
        }
        itemHeights = null;
        displayMode = null;
        if (titleLines != null) {
            for (int i = 0; i < titleLines.length; i++) {
                titleLines[i] = null;
            }
            titleLines = null;
        }
        scrollHint = null;
        arrowImage = null;
        highlightFrame = null;
        frameImage = null;
        markerImage = null;
        rightSoftkey = null;
        leftSoftkey = null;
        tileImage = null;
        lockIcon = null;
        dialogImage = null;
        if (hintLines != null) {
            for (int i = 0; i < hintLines.length; i++) {
                hintLines[i] = null;
            }
            hintLines = null;
        }
        if (infoLines != null) {
            for (int i = 0; i < infoLines.length; i++) {
                infoLines[i] = null;
            }
            infoLines = null;
        }
        infoX = null;
        backBuffer = null;
        if (glyphImages != null) {
            for (int i = 0; i < glyphImages.length; i++) {
                glyphImages[i] = null;
            }
            glyphImages = null;
        }
        if (glyphs != null) {
            for (int i = 0; i < glyphs.length; i++) {
                glyphs[i] = null;
            }
            glyphs = null;
        }
        // Slot indexes back to 0 so initialize reloads both bitmap fonts.
        titleFontIndex = 0;
        bodyFontIndex = 0;
        nextFontSlot = 1;
        groupIndex = -1;
        System.gc();
        host.getDisplay().setCurrent(previousDisplay);
        running = false;
    }

    /**
     * Loop thread, one tick about every 100 ms while running: checks rotation, counts down the
     * worker's time budget, turns finished requests into state changes, runs the pending command,
     * advances animation counters and repaints. An exception in a tick is swallowed and the next
     * tick runs.
     */
    public void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            try {
                canvasWidth = getWidth();
                canvasHeight = getHeight();
                // The layout is portrait (240 by 320); when the real canvas turns landscape the
                // state is parked in 6 with the previous one saved, and turning back restores it.
                // The second clause covers a landscape layout shown on a portrait canvas.
                if ((screenWidth < screenHeight && canvasWidth > canvasHeight) || (screenWidth > screenHeight && canvasWidth < canvasHeight)) {
                    if (state != 6) {
                        prevState = state;
                        setState((byte) 6);
                    }
                } else if (state == 6) {
                    setState(prevState);
                }
                // While NetworkThread.activeRequest is non-negative, each tick takes 100 ms off
                // the worker's timeLeft and sets cancelled once it drops below zero.
                if (NetworkThread.activeRequest >= 0) {
                    worker.timeLeft -= 100;
                    if (worker.timeLeft < 0) {
                        worker.cancelled = true;
                    }
                }
                if (NetworkThread.activeRequest >= 0) {
                    // A timed-out request shown by a progress state returns to the state before
                    // it.
                    if (worker.timeLeft < 0 && (state == 7 || state == 8)) {
                        setState(prevState);
                    }
                } else if (state == 7 && finishedRequest == 0 && requestResult >= 0) {
                    if (requestResult == 1) {
                        setState((byte) 14);
                    } else {
                        setState(prevState);
                    }
                    // Both flags go back to -1 so each result is handled once.
                    requestResult = -1;
                    finishedRequest = -1;
                } else if (state == 8 && finishedRequest == 1 && requestResult >= 0) {
                    // For code 1, result 1 shows state 14, result 2 returns to prevState, and any
                    // other result opens the item in state 3, which now has its text.
                    if (requestResult == 1) {
                        setState((byte) 14);
                    } else if (requestResult == 2) {
                        setState(prevState);
                    } else {
                        setState((byte) 3);
                    }
                    requestResult = -1;
                    finishedRequest = -1;
                } else if (state == 3 && finishedRequest == 2 && requestResult >= 0) {
                    // A picture arriving for an item no longer shown leaves the view alone;
                    // onTarget comes from checkTarget.
                    if (onTarget) {
                        setState((byte) 3);
                    }
                    requestResult = -1;
                    finishedRequest = -1;
                }
                if (pendingCheck) {
                    pendingCheck = false;
                    if (state == 3 && onTarget) {
                        setState((byte) 3);
                    }
                }
                // Number-submit wait in state 11: a timeout of request 3 or a failed result shows
                // message resource 10, success (0) shows resource 7, both as state 12.
                if (extendedMode && state == 11) {
                    String msg = null;
                    if (NetworkThread.activeRequest == 3 && worker.timeLeft < 0) {
                        msg = (String) loadResource(10, false);
                    } else if (finishedRequest == 3) {
                        if (requestResult == 0) {
                            msg = (String) loadResource(7, false);
                        } else {
                            msg = (String) loadResource(10, false);
                        }
                    }
                    if (msg != null) {
                        showMessage(msg, lineHeights[bodyFontIndex] / 3, screenWidth - 20);
                        setState((byte) 12);
                    }
                    // The label advances one frame whenever the worker's remaining time is a
                    // multiple of 500, cycling through frames 0 to 3.
                    if (worker.timeLeft % 500 == 0) {
                        animFrame++;
                        if (animFrame == 4) {
                            animFrame = 0;
                        }
                        animOffset = animFrame * animStep;
                    }
                }
                // The command is consumed once; events arriving between ticks overwrite one
                // another.
                if (commandPending) {
                    commandPending = false;
                    switch (pendingCommand) {
                        case 1:             // ok/select
                            if (state == 1) {
                                // The selected row index maps back into the same code list used to
                                // build the language rows.
                                String[] langsAll = vectorToArray(splitString("en,de,es,fr,it,pt,nl", ','));
                                language = langsAll[selectedIndex];
                                loadMenu();
                                nextGroup();
                            } else if (state == 2) {
                                prevState = state;
                                // The home and extra rows follow the items, home first. Example: 3
                                // items plus both rows make 5 rows, home at index 3 (length - 2)
                                // and extra at 4 (length - 1); with home only, home is the last
                                // row.
                                if ((hasHomeEntry && hasExtraEntry && selectedIndex == itemLines.length - 2) || (hasHomeEntry && !hasExtraEntry && selectedIndex == itemLines.length - 1)) {
                                    // The home row runs request 0 in state 7, after the state 9
                                    // prompt unless already confirmed.
                                    if (!confirmed) {
                                        nextAction = 7;
                                        setState((byte) 9);
                                    } else {
                                        setState((byte) 7);
                                    }
                                } else if (hasExtraEntry && selectedIndex == itemLines.length - 1) {
                                    // The extra row opens the row's URL (group field 3) through a
                                    // message: state 5 when displayMode is "static", else state 4.
                                    pendingUrl = (String) ((Object[]) menuTree[groupIndex][0])[3];
                                    if ("static".equals(displayMode)) {
                                        setState((byte) 5);
                                    } else {
                                        setState((byte) 4);
                                    }
                                } else {
                                    // menuTree positions of items start at 1 because element 0 is
                                    // the group record.
                                    itemIndex = selectedIndex + 1;
                                    // Cleared so back from the item returns to this list instead
                                    // of leaving.
                                    returning = false;
                                    setState((byte) 3);
                                }
                            } else if (state == 3) {
                                // OK in the detail view acts only when the item has an info value,
                                // which becomes the URL to open.
                                if (hasInfo) {
                                    prevState = state;
                                    pendingUrl = (String) ((Object[]) itemsByKey.get(menuTree[groupIndex][itemIndex]))[3];
                                    if ("static".equals(displayMode)) {
                                        setState((byte) 5);
                                    } else {
                                        setState((byte) 4);
                                    }
                                }
                            } else if (state == 4) {
                                exitWith(pendingUrl);
                            } else if (state == 9) {
                                // Accepting the prompt continues with the action that raised it
                                // (7, 8 or 3).
                                confirmed = true;
                                setState(nextAction);
                            } else if (state == 10) {
                                // Input is cut to textLimit; empty input keeps the box on screen,
                                // otherwise state 11 submits it and the canvas comes back.
                                String code = input.getString();
                                if (input.getString().length() > textLimit) {
                                    code = code.substring(0, textLimit);
                                }
                                input.setString(code);
                                if (input.getString().length() > 0) {
                                    setState((byte) 11);
                                    setFullScreenMode(true);
                                    host.getDisplay().setCurrent(this);
                                }
                            } else if (state == 13) {
                                setState(nextAction);
                            }
                            break;
                        case 2:             // back/cancel
                            // Back from the language list, an item list, or a detail view reached
                            // by left/right tears the screen down.
                            if (state == 1 || state == 2 || (state == 3 && returning)) {
                                release();
                            } else if (state == 3) {
                                // From a detail opened through a list, back returns to the list
                                // with that item selected.
                                selectedIndex = itemIndex - 1;
                                setState((byte) 2);
                            } else if (state == 9) {
                                // Declining the prompt: when prevState is 1, as after the language
                                // list, it moves on to the next row instead of reopening the
                                // language list.
                                if (prevState == 1) {
                                    nextGroup();
                                } else {
                                    setState(prevState);
                                }
                            } else if (state == 7 || state == 8) {
                                // Cancels the worker only if its running request belongs to this
                                // screen, then returns to the row: via nextGroup for single-item
                                // rows, else to the list at the current selection.
                                if (state == 7 && NetworkThread.activeRequest == 0) {
                                    worker.cancelled = true;
                                } else if (state == 8 && NetworkThread.activeRequest == 1) {
                                    worker.cancelled = true;
                                }
                                if (menuTree[groupIndex].length <= 2) {
                                    nextGroup();
                                } else {
                                    itemIndex = selectedIndex + 1;
                                    setState((byte) 2);
                                }
                            } else if (state == 14) {
                                if (menuTree[groupIndex].length <= 2) {
                                    nextGroup();
                                } else {
                                    itemIndex = selectedIndex + 1;
                                    setState((byte) 2);
                                }
                            } else if (state == 10) {
                                setState(prevState);
                                setFullScreenMode(true);
                                host.getDisplay().setCurrent(this);
                            } else if (state != 6) {
                                setState(prevState);
                            }
                            break;
                        case 3:             // next group or next item
                            // In a list or a detail reached by left/right, next moves to the next
                            // row; inside a list's item it cycles items, wrapping from the last to
                            // 1. Example: a row of length 4 (group plus 3 items) at itemIndex 3
                            // goes to 1.
                            if (state == 2 || (state == 3 && returning)) {
                                nextGroup();
                            } else if (state == 3) {
                                if (itemIndex < menuTree[groupIndex].length - 1) {
                                    itemIndex++;
                                } else {
                                    itemIndex = 1;
                                }
                                selectedIndex = itemIndex - 1;
                                setState((byte) 3);
                            }
                            break;
                        case 4:             // previous group or previous item
                            // Mirror of case 3; item 1 wraps to the last item.
                            if (state == 2 || (state == 3 && returning)) {
                                previousGroup();
                            } else if (state == 3) {
                                if (itemIndex > 1) {
                                    itemIndex--;
                                } else {
                                    itemIndex = menuTree[groupIndex].length - 1;
                                }
                                selectedIndex = itemIndex - 1;
                                setState((byte) 3);
                            }
                            break;
                        case 5:             // up
                            if (state == 1 || state == 2) {
                                if (selectedIndex > 0) {
                                    // When the selected row is the first one drawn, scrollIndex
                                    // drops by one so the new selection stays visible.
                                    if (selectedIndex == scrollIndex) {
                                        scrollIndex--;
                                    }
                                    selectedIndex--;
                                    canScrollUp = scrollable && selectedIndex > 0;
                                    canScrollDown = scrollable && selectedIndex < itemHeights.length;
                                }
                            } else if (canScrollUp) {
                                firstVisible--;
                                canScrollUp = firstVisible > 0;
                                canScrollDown = firstVisible < titleLines.length - visibleCount;
                            }
                            break;
                        case 6:             // down
                            if (state == 1 || state == 2) {
                                // selectNext handles list scrolling; other states scroll the text
                                // down one line.
                                selectNext();
                            } else if (canScrollDown) {
                                firstVisible++;
                                canScrollDown = firstVisible < titleLines.length - visibleCount;
                                canScrollUp = firstVisible > 0;
                            }
                            break;
                        // Key 0 (MIDP KEY_NUM0 is 48, which keyPressed passes through) in the
                        // detail view shows message 13, whose OK opens number entry in state 10.
                        case KEY_NUM0:
                            if (extendedMode && state == 3) {
                                prevState = state;
                                nextAction = 10;
                                setState((byte) 13);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // A back command may have run release; stop before touching freed images.
                if (!running) {
                    return;
                }
                // animPhase flips every 5 ticks, blinkOn every 9.
                animCounter++;
                if (animCounter > 4) {
                    animPhase = !animPhase;
                    animCounter = 0;
                }
                blinkCounter++;
                if (blinkCounter > 8) {
                    blinkOn = !blinkOn;
                    blinkCounter = 0;
                }
                if (isShown()) {
                    repaint();
                }
            } catch (Exception e) {
            }
            long elapsed = System.currentTimeMillis();
            try {
                // Sleeps for the rest of the 100 ms period, e.g. a 30 ms tick sleeps 70 ms; a tick
                // of 100 ms or more only yields.
                if (elapsed - startTime < 100) {
                    Thread.sleep(100 - (elapsed - startTime));
                } else {
                    Thread.yield();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Draws a rounded, shaded box: the four corners come from the two-by-two corner image, the
     * sides and middle are filled in bands with the given colours, split at the vertical middle by
     * a 2-pixel band, and the bottom edge gets fixed shading lines. The box sits one pixel lower
     * than y, and the clip is reset to the full layout when done.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height, int borderColor, int fillColor, int grayColor, int midColor, int shadowColor, int darkColor, Image frame) {
        y++;
        // Each corner clip shows one quadrant; the image is offset by one corner for the right and
        // bottom quadrants.
        g.setClip(x, y, cornerSize, cornerSize);
        g.drawImage(frame, x, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(x, y + height - cornerSize, cornerSize, cornerSize);
        g.drawImage(frame, x, y + height - 2 * cornerSize, Graphics.LEFT | Graphics.TOP);
        g.setClip(x + width - cornerSize, y, cornerSize, cornerSize);
        g.drawImage(frame, x + width - 2 * cornerSize, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(x + width - cornerSize, y + height - cornerSize, cornerSize, cornerSize);
        g.drawImage(frame, x + width - 2 * cornerSize, y + height - 2 * cornerSize, Graphics.LEFT | Graphics.TOP);
        g.setClip(x, y, width, height);
        int topEdge = y + cornerSize;
        int bottomEdge = y + height - cornerSize;
        int midY = y + height / 2;
        // Side bands are skipped when the box is no taller than two corners, top and bottom bands
        // when it is no wider than two corners.
        if (topEdge < bottomEdge) {
            g.setColor(14869218);
            g.drawLine(x, topEdge, x, bottomEdge);
            g.setColor(borderColor);
            g.drawLine(x + 1, topEdge, x + 1, midY);
            g.drawLine(x + width - 1, topEdge, x + width - 1, midY);
            g.setColor(darkColor);
            g.drawLine(x + 1, bottomEdge, x + 1, midY);
            g.drawLine(x + width - 1, bottomEdge, x + width - 1, midY);
            g.setColor(fillColor);
            g.fillRect(x + 2, topEdge, width - 3, midY - topEdge);
            g.setColor(grayColor);
            g.fillRect(x + 2, midY, width - 3, 2);
            g.setColor(midColor);
            g.fillRect(x + 2, midY + 2, width - 3, bottomEdge - midY - 2);
        }
        int leftEdge = x + cornerSize;
        int rightEdge = x + width - cornerSize;
        if (rightEdge > leftEdge) {
            g.setColor(borderColor);
            g.drawLine(leftEdge, y, rightEdge, y);
            g.setColor(fillColor);
            g.fillRect(leftEdge, y + 1, rightEdge - leftEdge, midY - y - 1);
            g.setColor(grayColor);
            g.fillRect(leftEdge, midY, rightEdge - leftEdge, 2);
            g.setColor(midColor);
            g.fillRect(leftEdge, midY + 2, rightEdge - leftEdge, y + height - midY - 6);
            g.setColor(shadowColor);
            g.drawLine(leftEdge, y + height - 5, rightEdge, y + height - 5);
            g.setColor(darkColor);
            g.drawLine(leftEdge, y + height - 4, rightEdge, y + height - 4);
            g.setColor(11382189);
            g.drawLine(leftEdge, y + height - 3, rightEdge, y + height - 3);
            g.setColor(12763842);
            g.drawLine(leftEdge, y + height - 2, rightEdge, y + height - 2);
            g.setColor(14737632);
            g.drawLine(leftEdge, y + height - 1, rightEdge, y + height - 1);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the language list or a row's item list: pulsing scroll hints, the framed header, then
     * rows from scrollIndex down while they fit above scrollBottom, each with its text centred
     * vertically, the selected row in a highlight frame, and an optional icon in the left column.
     */
    private void drawList(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int offset = scrollHintHeight / 8;
        if (!animPhase) {
            offset = 0;
        }
        // Lower hint while the selection can still move down, upper hint while it can move up; the
        // lower hint shows the image's second frame.
        if (scrollable && selectedIndex < itemLines.length - 1) {
            g.setClip(screenWidth / 2 - scrollHintWidth / 2, screenHeight - 9 * scrollHintHeight / 8 - offset, scrollHintWidth, scrollHintHeight);
            g.drawImage(scrollHint, screenWidth / 2 - scrollHintWidth / 2, screenHeight - 9 * scrollHintHeight / 8 - offset - scrollHintHeight, Graphics.LEFT | Graphics.TOP);
        }
        if (scrollable && selectedIndex > 0) {
            g.setClip(screenWidth / 2 - scrollHintWidth / 2, listY - 9 * scrollHintHeight / 8 - bodyHeight / 2 + offset, scrollHintWidth, scrollHintHeight);
            g.drawImage(scrollHint, screenWidth / 2 - scrollHintWidth / 2, listY - 9 * scrollHintHeight / 8 - bodyHeight / 2 + offset, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, sideMargin - 2 * margin, topY - margin, screenWidth - 2 * sideMargin + 2 * margin, contentHeight + 2 * margin, 11150353, 16474624, 13581568, 14432768, 12527104, 5637638, frameImage);
        g.setColor(16579836);
        int y = topY;
        int i;
        for (i = 0; i < titleLines.length; i++) {
            drawText(g, bodyFontIndex, (byte) 1, titleLines[i], titleX[i], y, Graphics.TOP, 0, 0, screenWidth, screenHeight);
            y += bodyHeight + lineGap;
        }
        y = listY;
        int j = scrollIndex;
        while (j < itemHeights.length && y + itemHeights[j] <= scrollBottom) {
            // Centres a row's text block; e.g. a 40 px row with two lines of height 14 and gap 3
            // (block 31) starts at y + 20 - 15 = y + 5.
            textY = y + itemHeights[j] / 2 - (itemLines[j].length * (bodyHeight + lineGap) - lineGap) / 2;
            g.setClip(0, 0, screenWidth, screenHeight);
            if (j == selectedIndex) {
                drawFrame(g, sideMargin - 2 * margin, y - margin, screenWidth - 2 * sideMargin + 4 * margin, itemHeights[j] + 2 * margin, 7997960, 11408136, 11947842, 10957850, 12527104, 7081229, highlightFrame);
                g.setColor(16579836);
                // i doubles as the colorMode: 1 on the selected row, 0 otherwise.
                i = 1;
            } else {
                g.setColor(0);
                i = 0;
            }
            int lineIdx;
            for (lineIdx = 0; lineIdx < itemLines[j].length; lineIdx++) {
                // Row text is clipped to the list area from listY to scrollBottom.
                drawText(g, bodyFontIndex, (byte) i, itemLines[j][lineIdx], itemX[j], textY, 0, 0, listY, screenWidth, scrollBottom - listY);
                textY += bodyHeight + lineGap;
            }
            if (itemIcons != null && itemIcons[j] != null) {
                // The icon is centred in a column iconWidth wide starting at itemLeft.
                g.setClip(itemLeft, y, iconWidth, itemHeights[j]);
                g.drawImage(itemIcons[j], itemLeft + iconWidth / 2, y + itemHeights[j] / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            y += itemHeights[j] + itemGap;
            j++;
        }
    }

    /**
     * Draws a track of tile frames and, when asked, a fill over it. Track: frame 0 at the left
     * end, frame 1 in the middle, frame 2 at the right end. Fill: frame 3 at its left, 4 in its
     * middle, and at its end frame 6 when full or 5 otherwise. The clip is left on the last tile
     * drawn.
     */
    private void drawProgressBar(Graphics g, int x, int y, int width, boolean showProgress, int max, int current) {
        g.setClip(x, y, tileWidth, tileHeight);
        g.drawImage(tileImage, x, y, Graphics.LEFT | Graphics.TOP);
        int pos;
        for (pos = x + tileWidth; pos < x + width - 2 * tileWidth; pos += tileWidth) {
            g.setClip(pos, y, tileWidth, tileHeight);
            g.drawImage(tileImage, pos - tileWidth, y, Graphics.LEFT | Graphics.TOP);
        }
        pos = x + width - 2 * tileWidth;
        g.setClip(pos, y, tileWidth, tileHeight);
        g.drawImage(tileImage, pos - tileWidth, y, Graphics.LEFT | Graphics.TOP);
        pos += tileWidth;
        g.setClip(pos, y, tileWidth, tileHeight);
        g.drawImage(tileImage, pos - 2 * tileWidth, y, Graphics.LEFT | Graphics.TOP);
        if (showProgress && max > 0 && current > 0) {
            // Example: width 180 with 5 of 14 done gives 64 px. A fill within one tile of the end
            // snaps to full; a fill under two tiles is not drawn.
            int progress = width * current / max;
            if (width - progress < tileWidth) {
                progress = width;
            } else if (progress < 2 * tileWidth) {
                return;
            }
            g.setClip(x, y, tileWidth, tileHeight);
            g.drawImage(tileImage, x - 3 * tileWidth, y, Graphics.LEFT | Graphics.TOP);
            pos = x + tileWidth;
            while (pos < x + progress - tileWidth) {
                g.setClip(pos, y, tileWidth, tileHeight);
                g.drawImage(tileImage, pos - 4 * tileWidth, y, Graphics.LEFT | Graphics.TOP);
                pos += tileWidth;
            }
            pos = x + progress - tileWidth;
            g.setClip(pos, y, tileWidth, tileHeight);
            if (width == progress) {
                g.drawImage(tileImage, pos - 6 * tileWidth, y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(tileImage, pos - 5 * tileWidth, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Double buffering: the screen is drawn into backBuffer and copied in one call.
     */
    public void paint(Graphics g) {
        Graphics off = backBuffer.getGraphics();
        drawScreen(off);
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Renders the current state from the layout fields setState prepared. A failure while drawing
     * abandons the rest of the frame.
     */
    public void drawScreen(Graphics g) {
        // In state 10 the TextBox is on screen instead of the canvas.
        if (extendedMode && state == 10) {
            return;
        }
        g.setColor(16777215);
        try {
            // State 6 is laid out for the real, rotated canvas, so the whole canvas is cleared.
            if (state == 6) {
                g.fillRect(0, 0, canvasWidth, canvasHeight);
            } else {
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (state == 1 || state == 2) {
                drawList(g);
            } else if (state == 3) {
                int half = titleHeight / 2;
                if (imagesEnabled) {
                    // Without a picture an empty bordered box is drawn first; then comes the
                    // picture, a progress bar while one loads, or the lock icon.
                    if (dialogImage == null) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.fillRect(dialogLeft + 2, dialogTop + 2, dialogWidth - 4, dialogHeight - 4);
                        g.setColor(15592941);
                        g.drawRect(dialogLeft + 1, dialogTop + 1, dialogWidth - 1, dialogHeight - 1);
                        g.setColor(14540253);
                        g.drawLine(dialogLeft, dialogTop, dialogLeft, dialogTop + dialogHeight);
                        g.drawLine(dialogLeft, dialogTop, dialogLeft + dialogWidth, dialogTop);
                    }
                    if (dialogImage != null) {
                        g.drawImage(dialogImage, dialogX, dialogY, Graphics.LEFT | Graphics.TOP);
                    } else if (loadingImage) {
                        int barWidth = 4 * dialogWidth / 5;
                        // The fill is shown only when the fetch concerns the item on screen.
                        drawProgressBar(g, screenWidth / 2 - barWidth / 2, dialogTop + dialogHeight / 2 - tileHeight, barWidth, onTarget, worker.progressTotal, worker.progressDone);
                    } else {
                        g.drawImage(lockIcon, dialogX, dialogY, Graphics.LEFT | Graphics.TOP);
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // The info notice blinks: it is drawn only on the on half of the blink cycle.
                if (hasInfo && blinkOn) {
                    g.setColor(16711680);
                    g.fillRect(screenWidth / 2 - infoWidth / 2 - half / 2, infoTop - half / 2, infoWidth + half, infoHeight + half);
                    int infoY = infoTop;
                    g.setColor(16579836);
                    for (int i = 0; i < infoLines.length; i++) {
                        drawText(g, titleFontIndex, (byte) 1, infoLines[i], infoX[i], infoY, Graphics.TOP, 0, infoTop, screenWidth, infoHeight);
                        infoY += titleHeight + lineGap;
                    }
                }
                if (extendedMode) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawFrame(g, screenWidth / 2 - hintWidth / 2 - titleHeight / 2, hintTop - titleHeight / 2, hintWidth + titleHeight, hintHeight + titleHeight, 11150353, 16474624, 13581568, 14432768, 12527104, 5637638, frameImage);
                    g.setColor(16579836);
                    int hintY = hintTop;
                    for (int i = 0; i < hintLines.length; i++) {
                        drawText(g, titleFontIndex, (byte) 1, hintLines[i], hintX[i], hintY, 0, 0, 0, screenWidth, screenHeight);
                        hintY += lineHeights[titleFontIndex] + lineGap;
                    }
                }
                // Panel corners come from the two-by-two marker image, then two overlapping
                // rectangles fill the cross between them.
                g.setClip(panelX - half, panelTop - half, markerSize, markerSize);
                g.drawImage(markerImage, panelX - half, panelTop - half, Graphics.LEFT | Graphics.TOP);
                g.setClip(panelX - half, panelBottom + half - markerSize, markerSize, markerSize);
                g.drawImage(markerImage, panelX - half, panelBottom + half - 2 * markerSize, Graphics.LEFT | Graphics.TOP);
                g.setClip(panelX - half + panelWidth - markerSize, panelTop - half, markerSize, markerSize);
                g.drawImage(markerImage, panelX - half + panelWidth - 2 * markerSize, panelTop - half, Graphics.LEFT | Graphics.TOP);
                g.setClip(panelX - half + panelWidth - markerSize, panelBottom + half - markerSize, markerSize, markerSize);
                g.drawImage(markerImage, panelX - half + panelWidth - 2 * markerSize, panelBottom + half - 2 * markerSize, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(15000804);
                g.fillRect(panelX - half + markerSize, panelTop - half, panelWidth - 2 * markerSize, panelBottom - panelTop + 2 * half);
                g.fillRect(panelX - half, panelTop - half + markerSize, panelWidth, panelBottom - panelTop + 2 * half - 2 * markerSize);
                g.setColor(0);
                int y = textY;
                int endLine = firstVisible + visibleCount - 1;
                // The first titleX.length lines are the item title, centred and clipped to the
                // panel; later lines are body text drawn left-aligned at panelX.
                for (int i = firstVisible; i < titleLines.length && i <= endLine; i++) {
                    if (i < titleX.length) {
                        drawText(g, titleFontIndex, (byte) 0, titleLines[i], titleX[i], y, Graphics.TOP, panelX, panelTop, textWidth, panelBottom - panelTop);
                    } else {
                        drawText(g, titleFontIndex, (byte) 0, titleLines[i], panelX, y, 0, 0, 0, screenWidth, screenHeight);
                    }
                    y += titleHeight + lineGap;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                int shift = triangleSize / 3;
                if (!animPhase) {
                    shift = 0;
                }
                int arrowY;
                // Down marker: rows widening upward from the apex form a triangle pointing down,
                // shifted with animPhase.
                if (canScrollDown) {
                    arrowY = panelBottom - triangleSize - shift;
                    // In a short panel the down triangle moves down half its size to keep clear of
                    // the up one.
                    if (panelBottom - panelTop <= 3 * triangleSize) {
                        arrowY += triangleSize / 2;
                    }
                    for (int i = 0; i <= triangleSize; i++) {
                        g.drawLine(arrowCenterX - i, arrowY - i - shift, arrowCenterX + i, arrowY - i - shift);
                    }
                    g.drawLine(arrowCenterX, arrowY - shift, arrowCenterX - triangleSize / 2 - 1, arrowY - triangleSize - shift);
                    g.drawLine(arrowCenterX, arrowY - shift, arrowCenterX + triangleSize / 2 + 1, arrowY - triangleSize - shift);
                }
                // Up marker: rows widening downward from the apex form a triangle pointing up.
                if (canScrollUp) {
                    arrowY = panelTop + triangleSize / 2 + shift;
                    for (int i = 0; i <= triangleSize; i++) {
                        g.drawLine(arrowCenterX - i, arrowY + i + shift, arrowCenterX + i, arrowY + i + shift);
                    }
                    g.drawLine(arrowCenterX, arrowY + shift, arrowCenterX - triangleSize / 2 - 1, arrowY + triangleSize + shift);
                    g.drawLine(arrowCenterX, arrowY + shift, arrowCenterX + triangleSize / 2 + 1, arrowY + triangleSize + shift);
                }
            } else if (state == 4 || state == 5 || state == 6 || state == 9 || state == 14 || (extendedMode && state == 12) || (extendedMode && state == 13)) {
                g.setColor(0);
                int y = textY;
                // Message states draw the visible lines from firstVisible, with pulsing hints when
                // more text lies above or below.
                for (int i = firstVisible; i < titleLines.length && i < firstVisible + visibleCount; i++) {
                    drawText(g, bodyFontIndex, (byte) 0, titleLines[i], titleX[i], y, Graphics.TOP, 0, panelTop, screenWidth, panelBottom - panelTop);
                    y += bodyHeight + lineGap;
                }
                g.setClip(0, 0, canvasWidth, canvasHeight);
                int offset = scrollHintHeight / 8;
                if (!animPhase) {
                    offset = 0;
                }
                if (canScrollUp) {
                    g.setClip(screenWidth / 2 - scrollHintWidth / 2, panelTop - 5 * scrollHintHeight / 4 - bodyHeight / 2 + offset, scrollHintWidth, scrollHintHeight);
                    g.drawImage(scrollHint, screenWidth / 2 - scrollHintWidth / 2, panelTop - 5 * scrollHintHeight / 4 - bodyHeight / 2 + offset, Graphics.LEFT | Graphics.TOP);
                }
                if (canScrollDown) {
                    g.setClip(screenWidth / 2 - scrollHintWidth / 2, screenHeight - 5 * scrollHintHeight / 4 - offset, scrollHintWidth, scrollHintHeight);
                    g.drawImage(scrollHint, screenWidth / 2 - scrollHintWidth / 2, screenHeight - 5 * scrollHintHeight / 4 - offset - scrollHintHeight, Graphics.LEFT | Graphics.TOP);
                }
            } else if (state == 7 || state == 8) {
                // Request progress comes from the worker's progress counters.
                drawProgressBar(g, 30, footerY / 2 - tileHeight / 2, screenWidth - 60, true, worker.progressTotal, worker.progressDone);
            } else if (state == 0) {
                drawProgressBar(g, 30, screenHeight / 2 - tileHeight / 2, screenWidth - 60, true, loadStepCount, loadStep);
            } else if (extendedMode && state == 11) {
                g.setColor(0);
                // The label slides by animOffset and is clipped to its own width, centred.
                drawText(g, bodyFontIndex, (byte) 0, label, screenWidth / 2 + 3 * animStep - animOffset, footerY / 2 - bodyHeight / 2, Graphics.TOP | Graphics.HCENTER, screenWidth / 2 - labelWidth / 2, footerY / 2 - bodyHeight / 2, labelWidth, bodyHeight);
            }
            if (state != 6) {
                g.setClip(0, 0, screenWidth, screenHeight);
                // The left softkey is hidden in the states for which OK has no branch in run.
                if (state != 7 && state != 8 && state != 5 && state != 11 && state != 12 && state != 14 && state != 0) {
                    g.drawImage(leftSoftkey, leftSoftX, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                // The right softkey is drawn in every state except loading and the rotation
                // notice.
                if (state != 0) {
                    g.drawImage(rightSoftkey, rightSoftX, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            // Side arrows appear when left/right leads somewhere: a list with other rows, a
            // single-item row with other rows, or an item in a list of several.
            if ((state == 2 && menuTree.length > 1) || (state == 3 && itemIndex == 0 && menuTree.length > 1) || (state == 3 && itemIndex > 0 && menuTree[groupIndex].length > 2)) {
                int leftX = arrowWidth / 8;
                int rightX = screenWidth - 9 * arrowWidth / 8;
                int shift = arrowWidth / 8;
                if (!animPhase) {
                    shift = 0;
                }
                // The left arrow shows the image's first frame and the right arrow its second;
                // both move inward with animPhase.
                g.setClip(leftX + shift, arrowRowY, arrowWidth, arrowHeight);
                g.drawImage(arrowImage, leftX + shift, arrowRowY, Graphics.LEFT | Graphics.TOP);
                g.setClip(rightX - shift, arrowRowY, arrowWidth, arrowHeight);
                g.drawImage(arrowImage, rightX - shift - arrowWidth, arrowRowY, Graphics.LEFT | Graphics.TOP);
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when key is one whole entry of the comma-separated list: the entire list, its first, a
     * middle or its last entry. Example: "-4,54" contains "54" (",54" starts at 5 - 2 - 1 = 2) but
     * not "5" or "4".
     */
    public boolean listContains(String list, String key) {
        return list.equals(key) || list.indexOf(key + ",") == 0 || list.indexOf("," + key + ",") != -1 || (list.length() > key.length() && list.indexOf("," + key) == list.length() - key.length() - 1);
    }

    /**
     * Repeats count as presses only 200 ms after the last press, and not for the codes in the
     * "-22" and "-21" lists, which map to back and OK.
     */
    public void keyRepeated(int keyCode) {
        String numStr = "" + keyCode;
        if (System.currentTimeMillis() - lastKeyTime > 200 && !listContains("-22", numStr) && !listContains("-21", numStr)) {
            keyPressed(keyCode);
        }
    }

    /**
     * Turns a key code into a command code and leaves it for run to execute on its next tick.
     * Codes that match no list are stored unchanged and fall to run's default branch.
     */
    public void keyPressed(int keyCode) {
        lastKeyTime = System.currentTimeMillis();
        String numStr = "" + keyCode;
        // map key codes to commands: 1 ok, 2 back, 3 next, 4 previous, 5 up, 6 down
        if (listContains("-22", numStr)) {
            keyCode = 2;
        } else if (listContains("-21", numStr)) {
            keyCode = 1;
        } else if (listContains("-4,54", numStr)) {
            keyCode = 3;
        } else if (listContains("-3,52", numStr)) {
            keyCode = 4;
        } else if (listContains("-1,50", numStr)) {
            keyCode = 5;
        } else if (listContains("-2,56", numStr)) {
            keyCode = 6;
        } else if (listContains("-5,53", numStr)) {
            keyCode = 1;
        } else if (listContains("", numStr)) {
            keyCode = 2;
        } else if (listContains("48", numStr)) {
            keyCode = 48;
        }
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                keyCode = 5;
                break;
            case Canvas.KEY_NUM4:
                keyCode = 4;
                break;
            case Canvas.KEY_NUM5:
                keyCode = 1;
                break;
            case Canvas.KEY_NUM6:
                keyCode = 3;
                break;
            case Canvas.KEY_NUM8:
                keyCode = 6;
                break;
            default:
                break;
        }
        // Hand-off to the loop thread; only the latest unconsumed command is kept.
        pendingCommand = keyCode;
        commandPending = true;
    }

    /**
     * Moves the selection down one row unless it is on the last row, and scrolls when the new
     * row's bottom would pass scrollBottom, dropping rows from the top until the dropped height
     * (gaps not counted) reaches the new row's height. Example: heights 20, 30, 20 from
     * scrollIndex 0; selecting row 2 drops row 0 and scrollIndex becomes 1.
     */
    private void selectNext() {
        if (selectedIndex == itemHeights.length - 1) {
            return;
        }
        selectedIndex++;
        int y = listY;
        // Y of the new row is the sum of the rows and gaps above it, starting at the first row
        // drawn.
        for (int i = scrollIndex; i < selectedIndex; i++) {
            y += itemHeights[i] + itemGap;
        }
        if (y + itemHeights[selectedIndex] > scrollBottom && scrollIndex >= 0) {
            int amount = 0;
            while (amount < itemHeights[selectedIndex]) {
                amount += itemHeights[scrollIndex];
                scrollIndex++;
            }
        }
        canScrollUp = scrollable && selectedIndex > 0;
        canScrollDown = scrollable && selectedIndex < itemHeights.length - 1;
    }

    /**
     * Moves to the next row, wrapping to 0, and opens it: a row of at most two elements as a
     * detail view (itemIndex 0), a longer one as a list. With only one row, nothing changes while
     * a list or detail is showing. The first call finds groupIndex -1 and lands on row 0.
     */
    public void nextGroup() {
        // Set even when nothing changes, marking the view as reached by left/right.
        returning = true;
        if (menuTree.length == 1 && (state == 2 || state == 3)) {
            return;
        }
        selectedIndex = 0;
        if (groupIndex < menuTree.length - 1) {
            groupIndex++;
        } else {
            groupIndex = 0;
        }
        if (menuTree[groupIndex].length <= 2) {
            itemIndex = 0;
            setState((byte) 3);
        } else {
            itemIndex = 1;
            setState((byte) 2);
        }
    }

    /**
     * Mirror of nextGroup, wrapping from 0 to the last row.
     */
    public void previousGroup() {
        returning = true;
        if (menuTree.length == 1 && (state == 2 || state == 3)) {
            return;
        }
        selectedIndex = 0;
        if (groupIndex > 0) {
            groupIndex--;
        } else {
            groupIndex = menuTree.length - 1;
        }
        if (menuTree[groupIndex].length <= 2) {
            itemIndex = 0;
            setState((byte) 3);
        } else {
            itemIndex = 1;
            setState((byte) 2);
        }
    }

    /**
     * Reads item and group records from localized resources 3 and 4, replaces their property-name
     * fields with host property values, and builds menuTree from groupKeys with children read from
     * host properties.
     */
    private void loadMenu() {
        if (groupKeys == null) {
            return;
        }
        Object[] items = (Object[]) loadResource(3, false);
        for (int i = 0; i < items.length; i++) {
            Object[] item = (Object[]) items[i];
            // Empty body text becomes null so state 3 fetches it.
            if ("".equals(item[2])) {
                item[2] = null;
            }
            String key = (String) item[3];
            String value = null;
            if (key != null && key.length() > 0) {
                value = host.getProperty(key);
            }
            // Field 3 held a property name and now holds that property's value, or null.
            item[3] = value;
        }
        Object[] groups = (Object[]) loadResource(4, false);
        for (int j = 0; j < groups.length; j++) {
            Object[] group = (Object[]) groups[j];
            String infoKey = (String) group[3];
            String description = (String) group[2];
            // A group's URL field is kept only when the group also has an extra-row label; empty
            // values become null, so no extra row appears.
            if (infoKey != null && infoKey.length() > 0 && description != null && description.length() > 0) {
                group[3] = host.getProperty(infoKey);
                if ("".equals(group[3])) {
                    group[3] = null;
                }
            } else {
                group[3] = null;
            }
        }
        buildMenu(items, groups, groupKeys, null);
    }

    /**
     * Merges items into itemsByKey and rebuilds menuTree in groupKeys order. Each key becomes a
     * single-item row when it names an item, else a group row whose children come from groupLists
     * entries ("key,child1,child2") or, when groupLists is null, from a host property; only
     * children present in itemsByKey are kept. Keys naming neither are dropped. When menuTree
     * already exists, a group's earlier fields and children serve as fallbacks.
     */
    public void buildMenu(Object[] items, Object[] groups, String groupKeys, Object[] groupLists) {
        if (itemsByKey == null) {
            itemsByKey = new Hashtable();
        }
        int i;
        for (i = 0; i < items.length; i++) {
            Object[] item = (Object[]) items[i];
            // Items persist across calls; empty icon, picture or info fields inherit the values of
            // the earlier record with the same key.
            Object[] existing = (Object[]) itemsByKey.get(item[0]);
            if ("".equals(item[4])) {
                item[4] = null;
            }
            if (item[4] == null && existing != null) {
                item[4] = existing[4];
            }
            if ("".equals(item[5])) {
                item[5] = null;
            }
            if (item[5] == null && existing != null) {
                item[5] = existing[5];
            }
            if ("".equals(item[3])) {
                item[3] = null;
            }
            if (item[3] == null && existing != null) {
                item[3] = existing[3];
            }
            // Items are kept while online, or offline when they have body text or a picture;
            // others are removed.
            if (online || item[2] != null || item[5] != null) {
                itemsByKey.put(item[0], item);
            } else {
                itemsByKey.remove(item[0]);
            }
        }
        String[] allKeys = vectorToArray(splitString(groupKeys, ','));
        Object[][] tempTree = new Object[allKeys.length][];
        int index = 0;
        String urlPrefix = (String) loadResource(40, true);
        for (i = 0; i < allKeys.length; i++) {
            // A top-level key that names an item gives a one-element row holding that key.
            if (itemsByKey.containsKey(allKeys[i])) {
                tempTree[index] = new Object[1];
                tempTree[index][0] = allKeys[i];
                index++;
            } else {
                Object[] newGroup = null;
                // With several group records sharing a key, the last one wins.
                for (int j = 0; j < groups.length; j++) {
                    Object[] group = (Object[]) groups[j];
                    if (allKeys[i].equals(group[0])) {
                        newGroup = group;
                    }
                }
                int oldIndex = -1;
                if (menuTree != null) {
                    for (int j = 0; j < menuTree.length; j++) {
                        // Looks for this group's previous row; single-item rows, with a String at
                        // element 0, are skipped.
                        if (!(menuTree[j][0] instanceof String) && menuTree[j].length > 1 && ((Object[]) menuTree[j][0])[0].equals(allKeys[i])) {
                            if (newGroup == null) {
                                newGroup = (Object[]) menuTree[j][0];
                            }
                            oldIndex = j;
                            j = menuTree.length;
                        }
                    }
                }
                if (newGroup != null) {
                    Vector children = new Vector();
                    String childrenString = null;
                    if (groupLists != null) {
                        for (int j = 0; j < groupLists.length; j++) {
                            String data = (String) groupLists[j];
                            // Each entry starts with the group key before the first comma; e.g.
                            // "g1,a,b" gives children "a,b" for g1.
                            if (allKeys[i].equals(data.substring(0, data.indexOf(',')))) {
                                childrenString = data.substring(data.indexOf(',') + 1, data.length());
                                j = groupLists.length;
                            }
                        }
                    } else {
                        childrenString = host.getProperty(urlPrefix + allKeys[i]);
                    }
                    if (childrenString != null) {
                        String[] childKeys = vectorToArray(splitString(childrenString, ','));
                        for (int j = 0; j < childKeys.length; j++) {
                            if (childKeys[j] != null && itemsByKey.containsKey(childKeys[j])) {
                                children.addElement(childKeys[j]);
                            }
                        }
                    }
                    if (oldIndex >= 0) {
                        // Empty URL and icon fields are filled from the previous group record, and
                        // previous children missing from the new list are appended after the new
                        // ones.
                        Object[] copiedParent = (Object[]) menuTree[oldIndex][0];
                        if ("".equals(newGroup[3]) || newGroup[3] == null) {
                            newGroup[3] = copiedParent[3];
                        }
                        if ("".equals(newGroup[4]) || newGroup[4] == null) {
                            newGroup[4] = copiedParent[4];
                        }
                        Object[] oldGroup = menuTree[oldIndex];
                        for (int j = 1; j < oldGroup.length; j++) {
                            boolean duplicate = false;
                            for (int k = 0; k < children.size(); k++) {
                                if (oldGroup[j].equals(children.elementAt(k))) {
                                    duplicate = true;
                                    k = children.size();
                                }
                            }
                            if (!duplicate) {
                                children.addElement(oldGroup[j]);
                            }
                        }
                    }
                    // Rows with no children are dropped on the first build but kept on rebuilds.
                    if (children.size() > 0 || menuTree != null) {
                        tempTree[index] = new Object[children.size() + 1];
                        // A group with one child becomes a single-item row: element 0 holds the
                        // child key and the second element stays null, so nextGroup opens it as a
                        // detail view.
                        if (children.size() == 1) {
                            tempTree[index][0] = children.elementAt(0);
                        } else {
                            tempTree[index][0] = newGroup;
                            for (int j = 0; j < children.size(); j++) {
                                tempTree[index][j + 1] = children.elementAt(j);
                            }
                        }
                        index++;
                    }
                }
            }
        }
        // Trimmed to the rows actually filled.
        menuTree = new Object[index][];
        System.arraycopy(tempTree, 0, menuTree, 0, index);
    }

    /**
     * For request actions 1 and 2, records whether item is the one currently shown; arrays compare
     * by identity, so it must be the same record object held in itemsByKey.
     */
    public void checkTarget(byte action, Object[] item) {
        if (action == 1 || action == 2) {
            Object current = itemsByKey.get(menuTree[groupIndex][itemIndex]);
            onTarget = item.equals(current);
        }
    }

    /**
     * Drops the cached picture (an Image, bytes, or anything not a String) of every item except
     * the one shown, so those are fetched or decoded again; path strings and "not" stay. Then
     * collects garbage and pauses the calling thread for 500 ms.
     */
    public void resetOtherImages() {
        Object current = itemsByKey.get(menuTree[groupIndex][itemIndex]);
        Enumeration e = itemsByKey.elements();
        while (e.hasMoreElements()) {
            Object[] item = (Object[]) e.nextElement();
            if (!item.equals(current) && !(item[5] instanceof String)) {
                item[5] = null;
            }
        }
        System.gc();
        try {
            Thread.sleep(500);
        } catch (Exception e2) {
        }
    }

    /**
     * Prepares the layout for newState and sets state. Lists (1, 2), the detail view (3) and
     * message states fill the shared layout fields drawScreen reads; states 7, 8 and 11 start
     * worker requests; state 10 shows the TextBox. State 3 assigns state inside its own branch,
     * because that branch may instead redirect through a recursive setState to a prompt or fetch,
     * which a final assignment would overwrite. An exception leaves state unchanged unless it was
     * already assigned.
     */
    public void setState(byte newState) {
        try {
            canScrollDown = false;
            canScrollUp = false;
            if (newState == 1 || newState == 2) {
                // Side arrows sit just above the softkey bar.
                arrowRowY = footerY - arrowHeight;
                blinkOn = true;
                blinkCounter = 0;
                topY = 10 + bodyHeight / 2;
                lineGap = lineHeights[bodyFontIndex] / 4;
                itemGap = 3 * lineHeights[bodyFontIndex] / 4;
                int rowHeight = bodyHeight;
                String header;
                if (newState == 1) {
                    // The language list sits closer to the edges than item lists.
                    sideMargin = 3 * arrowWidth / 4 + itemGap;
                    header = (String) loadResource(31, true);
                } else {
                    sideMargin = arrowWidth;
                    header = (String) ((Object[]) menuTree[groupIndex][0])[1];
                }
                if (titleLines != null) {
                    for (int i = 0; i < titleLines.length; i++) {
                        titleLines[i] = null;
                    }
                    titleLines = null;
                }
                titleLines = wrapText(header, screenWidth - 2 * sideMargin, bodyFontIndex);
                titleX = new int[titleLines.length];
                for (int i = 0; i < titleLines.length; i++) {
                    titleX[i] = screenWidth / 2 - textWidth(titleLines[i], bodyFontIndex) / 2;
                }
                // E.g. two lines of height 14 with gap 3 give 2 * 17 - 3 = 31.
                contentHeight = titleLines.length * (bodyHeight + lineGap) - lineGap;
                if (itemLines != null) {
                    for (int i = 0; i < itemLines.length; i++) {
                        itemLines[i] = null;
                    }
                    itemLines = null;
                }
                itemX = null;
                itemHeights = null;
                itemIcons = null;
                int maxWidth = 0;
                int count;
                String[] itemDisplays;
                if (newState == 1) {
                    // Resource 35 lists codes each followed by its display name; a code that is
                    // missing or in last place shows as the code itself.
                    Object[] translatedObjs = (Object[]) loadResource(35, true);
                    String[] allLangs = vectorToArray(splitString("en,de,es,fr,it,pt,nl", ','));
                    count = allLangs.length;
                    itemDisplays = new String[count];
                    for (int i = 0; i < count; i++) {
                        int index = -1;
                        for (int j = 0; j < translatedObjs.length; j++) {
                            if (translatedObjs[j].equals(allLangs[i])) {
                                index = j;
                                j = translatedObjs.length;
                            }
                        }
                        if (index == -1 || index == translatedObjs.length - 1) {
                            itemDisplays[i] = allLangs[i];
                        } else {
                            itemDisplays[i] = (String) translatedObjs[index + 1];
                        }
                    }
                } else {
                    // Rows are the items of the current menu row, plus the home row and the extra
                    // row when present.
                    count = menuTree[groupIndex].length - 1;
                    Object[] group = (Object[]) menuTree[groupIndex][0];
                    if (group[0].equals(homeKey)) {
                        hasHomeEntry = true;
                        count++;
                    } else {
                        hasHomeEntry = false;
                    }
                    if (group[3] != null) {
                        count++;
                        hasExtraEntry = true;
                    } else {
                        hasExtraEntry = false;
                    }
                    itemDisplays = new String[count];
                    int i = 0;
                    for (int j = 0; j < menuTree[groupIndex].length - 1; j++) {
                        itemDisplays[j] = (String) ((Object[]) itemsByKey.get(menuTree[groupIndex][j + 1]))[1];
                        i++;
                    }
                    if (hasHomeEntry) {
                        itemDisplays[i] = (String) loadResource(9, false);
                        i++;
                    }
                    if (hasExtraEntry) {
                        itemDisplays[i] = (String) group[2];
                    }
                }
                itemHeights = new int[count];
                itemX = new int[count];
                itemLines = new String[count][];
                itemIcons = new Image[count];
                iconHeight = 0;
                iconWidth = 0;
                boolean hasIcons = false;
                int contentWidth = screenWidth - 2 * sideMargin;
                if (newState == 2) {
                    int i = 0;
                    for (int j = 0; j < menuTree[groupIndex].length - 1; j++) {
                        Object[] item = (Object[]) itemsByKey.get(menuTree[groupIndex][j + 1]);
                        if (imagesEnabled) {
                            if (item[4] instanceof String) {
                                try {
                                    // An icon path is loaded once and the Image replaces the path
                                    // in the record; a failed load clears it.
                                    item[4] = Image.createImage("/" + item[4]);
                                } catch (Exception io) {
                                    item[4] = null;
                                }
                            }
                            if (item[4] != null) {
                                itemIcons[j] = (Image) item[4];
                                iconWidth = itemIcons[j].getWidth() > iconWidth ? itemIcons[j].getWidth() : iconWidth;
                                iconHeight = itemIcons[j].getHeight() > iconHeight ? itemIcons[j].getHeight() : iconHeight;
                                hasIcons = true;
                            } else {
                                itemIcons[j] = null;
                            }
                        }
                        i++;
                    }
                    if (hasHomeEntry) {
                        itemIcons[i] = null;
                        i++;
                    }
                    Object[] group = (Object[]) menuTree[groupIndex][0];
                    if (hasExtraEntry && group[4] != null && group[4] instanceof String) {
                        try {
                            group[4] = Image.createImage("/" + group[4]);
                        } catch (Exception io) {
                            group[4] = null;
                        }
                    }
                    if (hasExtraEntry && group[4] != null) {
                        itemIcons[i] = (Image) group[4];
                        iconWidth = itemIcons[i].getWidth() > iconWidth ? itemIcons[i].getWidth() : iconWidth;
                        iconHeight = itemIcons[i].getHeight() > iconHeight ? itemIcons[i].getHeight() : iconHeight;
                        hasIcons = true;
                    }
                }
                if (hasIcons) {
                    // With icons, text width loses the icon column plus one line height of gap.
                    contentWidth -= rowHeight + iconWidth;
                }
                int total = 0;
                for (int i = 0; i < itemDisplays.length; i++) {
                    itemLines[i] = wrapText(itemDisplays[i], contentWidth, bodyFontIndex);
                    int h = itemLines[i].length * (bodyHeight + lineGap) - lineGap;
                    // Row height is the larger of the text block and the tallest icon.
                    itemHeights[i] = h > iconHeight ? h : iconHeight;
                    total += itemHeights[i] + itemGap;
                    if (newState == 1) {
                        for (int j = 0; j < itemLines[i].length; j++) {
                            int width = textWidth(itemLines[i][j], bodyFontIndex);
                            maxWidth = width > maxWidth ? width : maxWidth;
                        }
                    }
                }
                // The gap after the last row is not part of the list's height.
                total -= itemGap;
                int leftX = sideMargin;
                itemLeft = sideMargin;
                if (hasIcons) {
                    leftX += iconWidth + rowHeight;
                }
                for (int i = 0; i < itemX.length; i++) {
                    if (newState == 1) {
                        // Language names share one x, so they form a centred block with aligned
                        // left edges.
                        itemX[i] = screenWidth / 2 - maxWidth / 2;
                    } else {
                        itemX[i] = leftX;
                    }
                }
                // The list starts one body line below the header.
                listY = topY + contentHeight + bodyHeight;
                // Lists with side arrows stop above the arrow row, others above the softkey bar.
                if (newState == 2 && menuTree.length > 1) {
                    scrollBottom = arrowRowY - bodyHeight / 2;
                } else {
                    scrollBottom = footerY - bodyHeight / 2;
                }
                canScrollUp = false;
                // Scrolls when the rows exceed the space, leaving room for hints; otherwise the
                // list is centred: e.g. listY 80, scrollBottom 280 and total 120 move listY to 120
                // and scrollBottom to 240.
                canScrollDown = scrollable = total > scrollBottom - listY;
                if (scrollable) {
                    listY += 3 * scrollHintHeight / 2 - bodyHeight / 2;
                    if (newState == 2 && menuTree.length > 1) {
                        scrollBottom = arrowRowY < screenHeight - 3 * scrollHintHeight / 2 ? arrowRowY - bodyHeight / 2 : screenHeight - 3 * scrollHintHeight / 2 - bodyHeight / 2;
                    } else {
                        scrollBottom = screenHeight - footerY > 3 * scrollHintHeight / 2 ? footerY - bodyHeight / 2 : screenHeight - 3 * scrollHintHeight / 2 - bodyHeight;
                    }
                } else {
                    listY += (scrollBottom - listY - total) / 2;
                    scrollBottom = listY + total;
                }
                // Restores the selection at itemIndex - 1 by replaying selectNext from the top, so
                // scrolling ends as if the user had stepped down to it.
                if (itemIndex > 1) {
                    int steps = itemIndex - 1;
                    selectedIndex = 0;
                    scrollIndex = 0;
                    itemIndex = 1;
                    for (int i = 0; i < steps; i++) {
                        selectNext();
                    }
                } else {
                    itemIndex = selectedIndex = scrollIndex = 0;
                }
            } else if (newState == 7) {
                // Codes 0 and 1 are the ones run matches for states 7 and 8.
                worker.request((byte) 0, null);
            } else if (newState == 8) {
                Object[] item = (Object[]) itemsByKey.get(menuTree[groupIndex][itemIndex]);
                worker.request((byte) 1, item);
            } else if (newState == 3) {
                Object[] item = (Object[]) itemsByKey.get(menuTree[groupIndex][itemIndex]);
                hasInfo = item[3] != null;
                // No body text: online, it is fetched in state 8, after the prompt unless already
                // confirmed; offline nothing happens and the state stays as it was.
                if (item[2] == null) {
                    if (online) {
                        if (!confirmed) {
                            nextAction = 8;
                            setState((byte) 9);
                        } else {
                            setState((byte) 8);
                        }
                    }
                } else if (item[5] == null && !confirmed && online) {
                    nextAction = 3;
                    setState((byte) 9);
                } else {
                    lineGap = 2;
                    loadingImage = false;
                    onTarget = false;
                    dialogImage = null;
                    System.gc();
                    // The detail box sits 10 pixels from the top, centred horizontally.
                    dialogTop = dialogY = 10;
                    dialogLeft = dialogX = screenWidth / 2 - dialogWidth / 2;
                    if (lockIcon == null) {
                        lockIcon = (Image) loadResource(21, true);
                    }
                    if (imagesEnabled) {
                        if (item[5] != null) {
                            // "not" marks an item without picture; it gets the lock icon, cached
                            // in the record.
                            if ("not".equals(item[5])) {
                                dialogImage = lockIcon;
                                item[5] = lockIcon;
                            } else if (item[5] instanceof String) {
                                try {
                                    dialogImage = Image.createImage("/" + item[5]);
                                } catch (Exception e) {
                                    item[5] = null;
                                }
                            } else if (item[5] instanceof byte[]) {
                                byte[] imgBytes = (byte[]) item[5];
                                try {
                                    dialogImage = Image.createImage(imgBytes, 0, imgBytes.length);
                                } catch (Exception e) {
                                    item[5] = null;
                                }
                            } else {
                                dialogImage = (Image) item[5];
                            }
                        }
                        // Centres the picture, or else the lock icon, in the box.
                        if (dialogImage != null) {
                            dialogX = screenWidth / 2 - dialogImage.getWidth() / 2;
                            dialogY = dialogTop + dialogHeight / 2 - dialogImage.getHeight() / 2;
                        } else {
                            dialogX = screenWidth / 2 - lockIcon.getWidth() / 2;
                            dialogY = dialogTop + dialogHeight / 2 - lockIcon.getHeight() / 2;
                        }
                    }
                    // The text column is inset by one and a half arrow widths plus half a title
                    // line on each side.
                    int leftSide = 3 * arrowWidth / 2;
                    int half = titleHeight / 2;
                    textWidth = screenWidth - 2 * leftSide - 2 * half;
                    panelWidth = textWidth + 2 * half;
                    if (hasInfo && infoLines == null) {
                        infoLines = wrapText((String) loadResource(5, false), textWidth, titleFontIndex);
                        infoX = new int[infoLines.length];
                        int maxWidth = 0;
                        for (int i = 0; i < infoLines.length; i++) {
                            int w = textWidth(infoLines[i], titleFontIndex);
                            infoX[i] = screenWidth / 2 - w / 2;
                            maxWidth = maxWidth > w ? maxWidth : w;
                        }
                        infoWidth = maxWidth;
                    }
                    if (hasInfo) {
                        infoHeight = infoLines.length * (titleHeight + lineGap) - lineGap;
                    } else {
                        infoHeight = 0;
                    }
                    if (extendedMode) {
                        if (hintLines == null) {
                            hintLines = wrapText((String) loadResource(8, false), screenWidth - 2 * titleHeight, titleFontIndex);
                            hintX = new int[hintLines.length];
                            int maxWidth = 0;
                            for (int i = 0; i < hintLines.length; i++) {
                                int w = textWidth(hintLines[i], titleFontIndex);
                                hintX[i] = screenWidth / 2 - w / 2;
                                maxWidth = maxWidth > w ? maxWidth : w;
                            }
                            // The hint block is at least as wide as the text column.
                            hintWidth = maxWidth < textWidth ? textWidth : maxWidth;
                        }
                        hintHeight = hintLines.length * (titleHeight + lineGap) - lineGap;
                    }
                    // The info notice rises from the box bottom by one and a half times its
                    // height, clamped to the box top.
                    infoTop = dialogTop + dialogHeight - 3 * infoHeight / 2;
                    if (infoTop < dialogTop) {
                        infoTop = dialogTop;
                    }
                    panelTop = dialogTop + dialogHeight + 3 * half;
                    arrowRowY = footerY - arrowHeight;
                    if (extendedMode) {
                        hintTop = dialogTop + dialogHeight + 2 * half;
                        panelTop += hintHeight + 2 * half;
                        // If the hint block reaches down to the arrow row and is too wide to leave
                        // space for arrows beside it, the arrows move above the hint.
                        if (arrowRowY <= hintTop + hintHeight + titleHeight / 2 && screenWidth - (hintWidth + titleHeight) < 5 * arrowWidth / 2) {
                            arrowRowY = hintTop - arrowHeight - titleHeight / 2;
                        }
                    }
                    // Bottom margin is the larger of half a title line and 10 pixels.
                    if (10 < half) {
                        panelBottom = screenHeight - half;
                    } else {
                        panelBottom = screenHeight - 10;
                    }
                    String body = item[1] + "\n" + item[2];
                    panelX = leftSide + half;
                    titleLines = wrapText(body, textWidth, titleFontIndex);
                    visibleCount = (panelBottom - panelTop + lineGap) / (titleHeight + lineGap);
                    canScrollUp = false;
                    // When lines overflow, the column narrows by a triangle's width, text rewraps,
                    // and the triangles sit in the freed strip.
                    if (visibleCount < titleLines.length) {
                        canScrollDown = true;
                        textWidth -= 2 * triangleSize + 1;
                        titleLines = wrapText(body, textWidth, titleFontIndex);
                        arrowCenterX = panelX + textWidth + triangleSize + 1;
                    } else {
                        canScrollDown = false;
                    }
                    // Wrapping the title alone at the final width gives exactly the first lines of
                    // titleLines, since wrapText splits at the newline first; those lines get
                    // centred x positions.
                    String[] titleParts = wrapText((String) item[1], textWidth, titleFontIndex);
                    titleX = new int[titleParts.length];
                    for (int i = 0; i < titleParts.length; i++) {
                        titleX[i] = panelX + textWidth / 2 - textWidth(titleParts[i], titleFontIndex) / 2;
                    }
                    // Centres visibleCount lines vertically in the panel.
                    textY = panelTop + (panelBottom - panelTop - titleHeight * visibleCount - lineGap * (visibleCount - 1)) / 2;
                    firstVisible = 0;
                    canScrollUp = false;
                    blinkCounter = 0;
                    blinkOn = true;
                    // Starts request 2 for the picture when confirmed, online and none is cached;
                    // loadingImage switches the box to the progress bar.
                    if (imagesEnabled && online && confirmed && item[5] == null) {
                        worker.request((byte) 2, item);
                        loadingImage = true;
                    }
                    state = newState;
                }
            } else if (newState == 5) {
                String target = (String) loadResource(17, true);
                String targetUrl = "";
                if (target != null) {
                    targetUrl = host.getProperty(target);
                }
                int httpIndex = targetUrl.indexOf("http://");
                if (httpIndex != -1) {
                    targetUrl = targetUrl.substring(httpIndex + 7, targetUrl.length());
                }
                showMessage(loadResource(15, false) + targetUrl + loadResource(1, false), bodyHeight / 3, screenWidth - 20);
            } else if (newState == 6) {
                // Laid out for the real canvas width, since this message shows while rotated.
                showMessage((String) loadResource(16, false), bodyHeight / 3, canvasWidth - 20);
            } else if (newState == 4) {
                showMessage((String) loadResource(11, false), bodyHeight / 3, screenWidth - 20);
            } else if (newState == 13) {
                Object[] item = (Object[]) itemsByKey.get(menuTree[groupIndex][itemIndex]);
                String intro = (String) loadResource(6, false);
                String keyPrompt = (String) loadResource(12, false);
                String keyName = (String) item[3];
                showMessage(intro + "\n" + keyPrompt + keyName, bodyHeight / 3, screenWidth - 20);
            } else if (newState == 14) {
                showMessage((String) loadResource(14, false), bodyHeight / 3, screenWidth - 20);
            } else if (newState == 9) {
                showMessage((String) loadResource(2, false), bodyHeight / 3, screenWidth - 20);
            } else if (extendedMode && newState == 10) {
                if (input == null) {
                    // Created once; holds up to 13 characters with the phone-number constraint and
                    // reports to commandAction.
                    input = new TextBox("Enter number", "", 13, TextField.PHONENUMBER);
                    input.addCommand(okCommand);
                    input.addCommand(backCommand);
                    input.setCommandListener(this);
                }
                host.getDisplay().setCurrent(input);
            } else if (extendedMode && newState == 11) {
                if (label == null) {
                    label = (String) loadResource(13, false);
                    labelWidth = textWidth(label, bodyFontIndex);
                }
                Object[] item = (Object[]) itemsByKey.get(menuTree[groupIndex][itemIndex]);
                // Flags are cleared before the request so run does not act on an older result.
                requestResult = -1;
                finishedRequest = -1;
                worker.request((byte) 3, item);
            }
            // State 3 assigns state in its own branch.
            if (newState != 3) {
                state = newState;
            }
        } catch (Exception e) {
        }
    }

    private void showMessage(String message, int spacing, int width) {
        panelTop = 10;
        panelBottom = footerY;
        lineGap = spacing;
        if (titleLines != null) {
            for (int i = 0; i < titleLines.length; i++) {
                titleLines[i] = null;
            }
            titleLines = null;
        }
        titleLines = wrapText(message, width - 20, bodyFontIndex);
        titleX = new int[titleLines.length];
        textWidth = 0;
        for (int i = 0; i < titleX.length; i++) {
            titleX[i] = width / 2 - textWidth(titleLines[i], bodyFontIndex) / 2;
        }
        canScrollUp = false;
        visibleCount = (panelBottom - panelTop + spacing) / (bodyHeight + spacing);
        if (visibleCount > titleLines.length) {
            visibleCount = titleLines.length;
        }
        canScrollDown = visibleCount < titleLines.length;
        if (canScrollDown) {
            panelTop += 3 * scrollHintHeight / 2;
            // The bottom stays at the softkey bar when that bar is taller than one and a half hint
            // frames, else it moves up to leave that much room.
            panelBottom = screenHeight - footerY > 3 * scrollHintHeight / 2 ? footerY : screenHeight - 3 * scrollHintHeight / 2;
            visibleCount = (panelBottom - panelTop + spacing) / (bodyHeight + spacing);
            if (visibleCount > titleLines.length) {
                visibleCount = titleLines.length;
            }
            textY = panelTop;
        } else {
            textY = panelTop + (panelBottom - panelTop - bodyHeight * visibleCount - spacing * (visibleCount - 1)) / 2;
        }
        firstVisible = 0;
        canScrollUp = false;
    }

    /**
     * Pauses one second, asks the platform to open url, shows the state 5 message if that throws,
     * and exits the application either way.
     */
    public void exitWith(String url) {
        System.gc();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        try {
            host.platformRequest(url);
        } catch (Throwable e) {
            setState((byte) 5);
        }
        host.exitApp();
    }

    /**
     * Ok and Back from the TextBox become commands 1 and 2 through the same hand-off as keys;
     * ignored when extended mode is off.
     */
    public void commandAction(Command c, Displayable s) {
        if (!extendedMode) return;
        if (c == okCommand) {
            pendingCommand = 1;
            commandPending = true;
        } else if (c == backCommand) {
            pendingCommand = 2;
            commandPending = true;
        }
    }

    private int screenHeight;
    /**
     * Real canvas size, read on every tick of run.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Whether the current list's rows exceed the space between listY and scrollBottom.
     */
    private boolean scrollable;
    /**
     * Side arrow image with two frames side by side, each arrowWidth wide.
     */
    private Image arrowImage;
    private int arrowWidth;
    private int arrowHeight;
    private int scrollHintWidth;
    private int scrollHintHeight;
    /**
     * -1 before initialize; 0 loading, 1 language list, 2 item list, 3 detail, 6 rotation notice,
     * 7 and 8 request progress, 9 confirmation prompt, 10 number entry, 11 submit wait; 4, 5, 12,
     * 13 and 14 show messages.
     */
    public byte state = -1;
    /**
     * State to return to after messages, prompts, rotation and requests.
     */
    public byte prevState;
    private int leftSoftX;
    private int rightSoftX;
    /**
     * Written by key and command callbacks, read and cleared by run: 1 OK, 2 back, 3 next, 4
     * previous, 5 up, 6 down, 48 key 0.
     */
    private boolean commandPending = false;
    private int pendingCommand;
    /**
     * Polled by run, -1 meaning nothing pending: finishedRequest names the request code that ended
     * and requestResult its outcome.
     */
    public byte requestResult;
    public byte finishedRequest;
    /**
     * State entered when a prompt (9) or message (13) is accepted with OK.
     */
    public byte nextAction;
    private final int parseEnum = 1;
    private final int parseHex = 2;
    private final int parseBin = 3;
    private final int parseBinary = 4;
    private final int slotFive = 5;
    private final int slotSix = 6;
    private final int slotSeven = 7;
    private final int slotEight = 8;
    /**
     * Cleared by release to stop run's loop.
     */
    public boolean running = false;
    /**
     * Selected list row; also the row reselected when returning from a detail.
     */
    private int selectedIndex;
    /**
     * Y of the first list row.
     */
    private int listY;
    /**
     * Top of the hint block in the detail view.
     */
    private int hintTop;
    /**
     * Y of the side arrows.
     */
    private int arrowRowY;
}
