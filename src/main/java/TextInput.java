import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Menu screen whose rows may be 7-character text inputs, typed by pressing a key repeatedly to
 * cycle its letters.
 */
public
class TextInput extends MenuScreen2 {

  /** whether each row is a text input */
  public static boolean[] inputRows;

  /** just cursor pointer */
  public static int cursorPos;
  /** color for drawing the cursor */
  public static int cursorColor = 0x00707070;
  /**
   * Toggled every 500ms to blink the cursor
   */
  public static boolean cursorVisible;
  /**
   * Milliseconds accumulated since the cursor was last toggled
   */
  public static long blinkTime;
  /** time of the last key handling, in milliseconds */
  public static long lastTime;
  /** entered characters */
  public static char[] buffer = new char[7];
  /** characters cycled through by each key */
  public static final char keyChars[][] = {
  { '0', }, { '1', }, { 'A', 'B', 'C', '2', }, { 'D', 'E', 'F', '3', },
      { 'G', 'H', 'I', '4', }, { 'J', 'K', 'L', '5', },
      { 'M', 'N', 'O', '6', }, { 'P', 'Q', 'R', 'S', '7', },
      { 'T', 'U', 'V', '8', }, { 'W', 'X', 'Y', 'Z', '9', }, { ' ', }, };
  /** position in the characters of the last key */
  public static int charCycle;
  /** last pressed key, -1 if none */
  public static int lastKey;
  public static int spare;
  /** text row position and left edge set by MenuScreen2.drawItems */
  public static int cursorY;
  public static int textLeft;

  static {
    // Spaces mark empty cells and are not drawn.
    for (int i = 0; i < 7; i++)
      buffer[i] = ' ';
  }

  /** to initialize */
  public static void init() {
    blinkTime = lastTime = 0;
    cursorVisible = true; // cursor initial display
    cursorPos = 0;
    lastKey = -1;
    charCycle = -1;
  }

  /**
   * Allocates the menu rows and the text input flag of each row.
   * 
   * @param length
   *          number of rows
   */
  public static void allocateRows(int length) {
    MenuScreen2.allocateRows(length);
    inputRows = new boolean[length];
  }

  private static void rightArrow() {
    int hTemp = cursorPos + 1;

    // The cursor wraps from the last cell to the first.
    cursorPos = (hTemp < buffer.length ? hTemp : 0);

    charCycle = -1;
    lastKey = -1;
  }

  private static void leftArrow() {
    int hTemp = cursorPos - 1;

    cursorPos = (hTemp >= 0 ? hTemp : buffer.length - 1);

    charCycle = -1;
    lastKey = -1;
  }

  public static int flags(int pressedKey, int gameAction) {
    // '0'..'9' and '#' become 1..11
    int flags = (pressedKey == GameCanvas.KEY_POUND ? 58 : pressedKey) - 47; 
    if ((flags > 0) && (flags < 12)) {
      // the key number is packed into the top bits
      flags = (flags & 0xFFFFFFFE) << 28 | (flags & 0x00000001);
    } else {
      flags = 0;
      switch (gameAction) { 
      case GameCanvas.FIRE:
        flags |= GameCanvas.FIRE_PRESSED;
        break;
      case GameCanvas.RIGHT:
        flags |= GameCanvas.RIGHT_PRESSED;
        break;
      case GameCanvas.DOWN:
        flags |= GameCanvas.DOWN_PRESSED;
        break;
      case GameCanvas.UP:
        flags |= GameCanvas.UP_PRESSED;
        break;
      case GameCanvas.LEFT:
        flags |= GameCanvas.LEFT_PRESSED;
        break;
      }
    }
    return flags;
  }

  public static boolean processKey(int flags) {
    boolean handled = false;

    if (inputRows[currentGroup]) {
      long currTime = System.currentTimeMillis();
      long dt = currTime - lastTime;

      lastTime = currTime;

      // The blink advances only when keys are handled, and a backwards clock step is ignored.
      if (dt > 0)
        blinkTime += dt;
      if (blinkTime >= 500) { 
        cursorVisible = !cursorVisible;
        blinkTime = 0;
      }

      char buff[] = buffer;

      // This undoes the packing in flags; 11 becomes 10 | 1.
      int key = (flags >>> 28) | (flags & 0x00000001);

      if (key != 0) {
        // Keys 1..11 become indices 0..10 into keyChars, and the last one types a space.
        key--; 
        if ((key != lastKey) && (lastKey != -1)) {
          // another key was pressed: move on to the next cell
          rightArrow();
        }

        lastKey = key; 

        // After a reset charCycle is -1, so the first press gives the key's first character.
        charCycle++;
        if (charCycle >= keyChars[lastKey].length) {
          charCycle = 0; 
        }

        buff[cursorPos] = keyChars[lastKey][charCycle];

        // A space moves on at once and clears lastKey, so the next key does not advance again.
        if (buff[cursorPos] == ' ') {
           rightArrow();
        }
      } else if ((flags & GameCanvas.RIGHT_PRESSED) != 0) {
          rightArrow();
      } else if ((flags & GameCanvas.LEFT_PRESSED) != 0) {
          leftArrow();
      } else {
        handled = MenuScreen2.moveCursor(flags);
      }
    } else {
      handled = MenuScreen2.moveCursor(flags);

      // reset the input when moving onto a text input row
      if (inputRows[currentGroup] && pressState == 0)
        init();
    }

    return handled;
  }

  public static void paint(Graphics g, Font font) {
    MenuScreen2.paint(g, font);

    int listViewHeight = 320 - softKeyBar.getHeight()
        - topBanner.getHeight() - MenuScreen2.textBoxHeight;

    // The input row is centred vertically in the area below the banner and text box.
    int listViewTextPivotY = topBanner.getHeight() + MenuScreen2.textBoxHeight + ((listViewHeight - FontManager.instance.getHeight((byte) 1)) >> 1);

    if (inputRows[currentGroup]) {
      char buff[] = buffer;

      int FONT_HEIGHT = FontManager.instance.getHeight((byte) 1);
      int width = FontManager.instance.getCharWidth('W', (byte) 1); 
      int cellWidth = 2 + width;

      // The seven cells are centred. For example, a 'W' width of 10 gives cells of 12 and a left
      // edge of (240 - 84) / 2 = 78.
      int lineWidthOffset = (240 - ((buff.length) * cellWidth)) / 2;

      int textCellX = lineWidthOffset;
      int textCellY = listViewTextPivotY;

      // clear
      g.setColor(0x00000000);
      g.setClip(0, 0, 240, 320);

      g.fillRect(textCellX, textCellY - 1, width * 9, FONT_HEIGHT + 4);

      for (int i = 0; i < buff.length; i++) {
        // do not forget to reset the clip before painting in a new place
        g.setClip(0, 0, 240, 320);

        g.setColor(MenuScreen2.colorRed);
        g.fillRect(textCellX, textCellY + FONT_HEIGHT + 2, width, 1);

        if (cursorVisible && (cursorPos == i)) {
          g.setColor(cursorColor);
          g.fillRect(textCellX, textCellY - 1, width, FONT_HEIGHT + 2);
          if (buff[i] != ' ') {
            // The cursor cell uses font 2 and the others font 1. Each character is centred in the
            // width of 'W'.
            FontManager.instance.drawChar(g, (byte) 2, buff[i], textCellX + ((width - FontManager.instance.getCharWidth(buff[i])) >> 1), textCellY);
          }
        } else {
          g.setColor(MenuScreen2.colorRed);
          if (buff[i] != ' ') {
            FontManager.instance.drawChar(g, (byte) 1, buff[i], textCellX + ((width - FontManager.instance.getCharWidth(buff[i])) >> 1), textCellY);
          }
        }

        textCellX += cellWidth;
      }
    }
  }
}
