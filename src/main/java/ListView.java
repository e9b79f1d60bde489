import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Scrollable list of text lines shown on a menu screen.
 */
public
class ListView {
  
  /** Names of the menu screens */
  public static String titles[];
  /** Text lines of menu screens (lists views) */
  public static String[][] lines;
  /** Whether the font was applied to the list */
  public static boolean fontApplied[];
  /** content heights of the lists (shifted by 8 bits) */
  public static int contentHeights[];
  /** Number of the active menu screen */
  public static int current;
  /** Set once the screen has been drawn */
  public static boolean drawn;
  /** Current scroll offset (to take shifted by 8 bits) */
  public static int scrollY;
  /** scroll step */
  public static int scrollStep = 1 << 10;
  /** color of the bars at the edges of the list */
  public static int barColor;
  /** text color */
  public static int textColor = 0x00FFFFFF;
  /** frame color */
  public static int frameColor = 0x00FFFFFF;
  /** standard font type, which will be used for drawing */
  public static Font listFont;
  /** width of the list view */
  public static int viewWidth;
  /** height of the list view */
  public static int viewHeight;
  /** height of the scroll bar thumb */
  public static int thumbHeight;

  /**
   * Scrolling the active list
   * 
   * @param flags
   *          pressed key bits, up scrolls back, down scrolls forward
   */
  public static void scroll(int flags) {
    int direction = 0;

    if ((flags & GameCanvas.UP_PRESSED) != 0) {
      // scrollY is in 8-bit fixed point, so a step of 1 << 10 moves 4 pixels. UP wins when both
      // keys are set.
      direction = -scrollStep;
    } else {
      if ((flags & GameCanvas.DOWN_PRESSED) != 0)
        direction = scrollStep;
    }

    if (direction > 0) {
      int gTemp = scrollY + direction;
      // This relies on setContentHeight having been run for this list, which drawList does.
      scrollY = (gTemp < contentHeights[current] ? gTemp : contentHeights[current]);
    } else {
      int gTemp = scrollY + direction;
      scrollY = (gTemp > 0 ? gTemp : 0);
    }
  }

  public static void setContentHeight(int i, int visibleHeight) {
    int FONT_HEIGHT = FontManager.instance.getHeight((byte) 1);
    int hOfView = 0;

    // The array is sized once from lines.length.
    if (contentHeights == null)
      contentHeights = new int[lines.length];

    int tLen = lines[i].length;
    int interLineOffset = 1;

    // For example, 10 lines of height 12 take 10*12 + 9 = 129. With a view of 100 this leaves 29,
    // plus 2 gives 31, stored as 31 << 8.
    hOfView = tLen * FONT_HEIGHT + (tLen - 1) * interLineOffset;
    hOfView -= visibleHeight;

    contentHeights[i] = ((hOfView >= 0) ? hOfView : 0);

    // The 2-pixel margin is added only when the list overflows the view.
    if (contentHeights[i] != 0)
      contentHeights[i] += 2;

    contentHeights[i] = contentHeights[i] << 8;
  }

  public static void applyFont(int i, Font font) {
    if (lines[i] == null)
      return;
    listFont = font;
    lines[i] = TextBundle.wrapList(lines[i], font, 201, 320);
  }

  public static void drawList(Graphics g) {
    // Wrapping happens once per list; later draws reuse the wrapped lines.
    if (!fontApplied[current]) {
      applyFont(current, listFont);

      fontApplied[current] = true;
    }

    int lineHeightPixels = FontManager.instance.getHeight((byte) 1);

    // This leaves room for the 10-pixel top bar drawn at minY - 12.
    MenuScreen2.drawY += 12;

    viewWidth = 207;
    viewHeight = 320 - MenuScreen2.softKeyBar.getHeight() - MenuScreen2.drawY - 10;
    g.setColor(0x00000000); 
    g.setClip(0, 0, 240, 320);
    g.fillRect(17, MenuScreen2.drawY - 2, viewWidth, viewHeight + 2);

    setContentHeight(current, viewHeight);

    int minY = MenuScreen2.drawY;
    int maxY = MenuScreen2.drawY + viewHeight;
    int lineY = MenuScreen2.drawY - (scrollY >> 8);
    int i = 0;

    // draw text
    g.setColor(textColor);

    while ((i < lines[current].length) && (lineY < maxY)) {
      // Lines above the view are skipped but still advance lineY, and the loop ends at the first
      // line starting below the view.
      if (lineY + lineHeightPixels >= minY) {
        final String str = lines[current][i];

        // normal string
        if (str.indexOf("%C%") != 0) // if not centered, drawn from the left
                                        // edge
          FontManager.instance.drawString(g, str, 17, lineY, Graphics.TOP
              | Graphics.LEFT);
        else { // otherwise it is centered on the screen
          final String sub = str.substring("%C%".length());
          FontManager.instance.drawString(g, sub, 120, lineY,
              Graphics.TOP | Graphics.HCENTER);
        }
      }

      lineY += lineHeightPixels + 1;
      i++;
    }

    // draw bars-strip
    g.setColor(barColor);
    g.setClip(0, 0, 240, 320);
    g.fillRect(17, minY - 12, viewWidth, 10);
    g.fillRect(17, maxY, viewWidth, 10); 

    // draw scroll bar

    // scrollbar parameters - fixed width, variable height
    // proportional to the size of the scroll area
    // The starting position - changes, depending on the position of the scroll

    int contentHeight = contentHeights[current] >> 8;
    int ypos = scrollY >> 8;

    if (contentHeight > 0) {
      // For example, a view of 200 and content of 100 give 100. The result is then kept between
      // two lines and 2/3 of the view.
      thumbHeight = ((50 * (viewHeight) / contentHeight));
      // the thumb is kept between two lines and 2/3 of the view
      if (thumbHeight < lineHeightPixels * 2)
        thumbHeight = lineHeightPixels * 2;
      if (thumbHeight > ((viewHeight) * 2 / 3))
        thumbHeight = ((viewHeight) * 2 / 3);

      int scrollbarRightShift = 5;
      int scrollbarX = 17 + viewWidth - scrollbarRightShift;
      // The thumb top moves from drawY to drawY + view - thumb as ypos goes from 0 to
      // contentHeight.
      int scrollbarY = (MenuScreen2.drawY + ((viewHeight) - thumbHeight) * ypos
          / contentHeight);
      int scrollbarWidth = 5;

      g.setColor(0x00FFFFFF);
      g
          .fillRect(scrollbarX, scrollbarY, scrollbarWidth,
              thumbHeight);
			  
      g.fillRect(scrollbarX + 2, MenuScreen2.drawY, 1, viewHeight); 
    }
  }

  public static void drawScreen(Graphics g) {
    // The full screen is cleared only while redrawFrames counts down to 0.
    if (MenuScreen2.redrawFrames != 0) { // clear the screen while redrawFrames counts down
      g.setClip(0, 0, 240, 320);
      g.setColor(0x00000000);
      g.fillRect(0, 0, 240, 320);
    }
    MenuScreen2.drawY = 0;
    MenuScreen2.drawBanner(g);
    String s[] = new String[1];
    s[0] = ListView.titles[current];
    MenuScreen2.drawTextBox(g, s);
    MenuScreen2.drawSideTiles(g);
    drawList(g);
    MenuScreen2.drawSoftKeys(g);
    if (MenuScreen2.redrawFrames != 0)
      MenuScreen2.redrawFrames--;
    drawn = true;
    g.setClip(0, 0, 240, 320);
  }
}
