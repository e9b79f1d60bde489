/*
 * Lays out and paints a menu screen on a 240 by 320 canvas from shared static state: each group
 * holds wrapped text lines in textRows, selectable entries (String or char[]) in itemRows and
 * optional per-entry disable flags in disabledRows, and currentGroup picks the group shown. paint
 * works top to bottom, advancing drawY through banner, text box, scroll marker, side tiles, item
 * list and soft-key bar, so each step depends on the height the previous ones used. moveCursor
 * changes cursorIndex between paints, and drawItems then shifts listOffset to keep that entry in
 * view. Frame artwork is repainted only while redrawFrames is nonzero, and paint counts it down
 * once per call.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen2 {
  public static Image bgImage;
  public static int imageX;
  public static int imageY;
  public static int imageWidth;
  public static int imageHeight;
  public static int colorWhite = 16777215;
  public static int colorRed = -2237184;
  public static int colorDim = -8947968;
  public static int colorYellow = 16776960;
  public static int colorBlue = -16776968;
  /**
   * Per-group text lines drawn in the text box; allocateRows gives group 0 one null line and
   * leaves the other groups null.
   */
  public static String[][] textRows;
  /**
   * Per-group entries, each a String or a char[]; null entries are skipped by both cursor movement
   * and drawing.
   */
  public static Object[][] itemRows;
  /**
   * A null array for a group means none of its entries is disabled.
   */
  public static boolean[][] disabledRows;
  public static int currentGroup;
  public static int cursorIndex;
  public static int lastCursorIndex;
  /**
   * When 1, the selected row is drawn with the third strip of itemBar (highlight 2) instead of the
   * second.
   */
  public static int pressState = 0;
  /**
   * True draws entries as bars with icons; paint clears it only while it draws text lines as a
   * plain centred list.
   */
  public static boolean textMode = true;
  public static int[] rowOffsets;
  public static int[] rowSpeeds;
  public static boolean dirty;
  public static boolean visible = true;
  public static boolean active;
  public static boolean fromMainMenu;
  public static boolean quickStart;
  public static boolean showFrame;
  public static boolean blinking;
  public static boolean selectPressed;
  public static Image itemBar;
  public static Image titleBar;
  public static Image leftBorder;
  public static Image rightBorder;
  public static Image softKeyBar;
  public static Image topBanner;
  public static Image scrollMarker;
  public static Image titleImage;
  public static Image logoImage;
  /**
   * Vertical shift applied to the item list by drawItems; it only changes in whole row steps, and
   * a negative value moves rows up.
   */
  public static int listOffset;
  public static boolean showScrollbar;
  public static int drawY;
  /**
   * Number of paints still to repaint the background and frame images; paint sets it to 1 when a
   * full redraw is needed and decrements it after each call.
   */
  public static int redrawFrames;
  /**
   * Height of the last drawn text box, read by drawScrollMarker to centre the marker in it.
   */
  public static int textBoxHeight;
  /**
   * These three widths slice itemBar horizontally: left cap cellWidth wide, middle tiles cellStep
   * wide, right cap cellMargin wide.
   */
  private static int cellWidth = 8;
  private static int cellStep = 16;
  private static int cellMargin = 8;


  /**
   * Must run before the other methods, which all index these arrays; count must be at least 1, or
   * creating slot 0 throws ArrayIndexOutOfBoundsException.
   */
  public static void allocateRows(int count) {
    textRows = new String[count][];
    itemRows = new Object[count][];
    disabledRows = new boolean[count][];
    rowOffsets = new int[count];
    rowSpeeds = new int[count];
    textRows[0] = new String[1];
  }

  public static void setPanelImage(Image img, int x, int y, int visW, int visH) {
    bgImage = img;
    imageX = x;
    imageY = y;
    imageWidth = visW;
    imageHeight = visH;
  }

  /**
   * dir is a key bit mask checked in the order select (256), up (2), down (64), so select wins
   * when several bits are set. Only select returns true; moves return false, and a null or empty
   * group does nothing. Each move loops until it finds a non-null, enabled entry, so the group
   * must contain at least one such entry.
   */
  public static boolean moveCursor(int dir) {
    boolean consumed = false;
    if (itemRows[currentGroup] != null && itemRows[currentGroup].length > 0) {
      if ((dir & 256) != 0) {
        Pacman.canvas.blinkSelection();
        consumed = true;
        // Records the index that was confirmed by select.
        lastCursorIndex = cursorIndex;
      } else if ((dir & 2) != 0) {
        // move up, wrapping around and skipping empty or disabled entries
        do {
          if (cursorIndex > 0) {
            --cursorIndex;
            continue;
          } else {
            // Wraps from the first entry to the last, e.g. with 4 entries, up from 0 lands on 3
            // unless that entry is skipped.
            cursorIndex = itemRows[currentGroup].length - 1;
            continue;
          }
        } while (itemRows[currentGroup][cursorIndex] == null || disabledRows[currentGroup] != null && disabledRows[currentGroup][cursorIndex]);
      } else if ((dir & 64) != 0) {
        // move down, wrapping around and skipping empty or disabled entries
        do {
          if (cursorIndex < itemRows[currentGroup].length - 1) {
            ++cursorIndex;
            continue;
          } else {
            // Wraps from the last entry back to 0.
            cursorIndex = 0;
            continue;
          }
        } while (itemRows[currentGroup][cursorIndex] == null || disabledRows[currentGroup] != null && disabledRows[currentGroup][cursorIndex]);
      }
    }
    return consumed;
  }

  /**
   * Null checks let this run before allocateRows.
   */
  public static void resetOffsets() {
    if (rowSpeeds != null) {
      for (int i = 0; i < rowSpeeds.length; ++i) {
        rowSpeeds[i] = 0;
      }
    }
    if (rowOffsets != null) {
      for (int i = 0; i < rowOffsets.length; ++i) {
        rowOffsets[i] = 0;
      }
    }
  }

  /**
   * Replaces the row's lines with the lines returned by TextBundle.wrapList.
   */
  public static void wrapRow(int rowIndex, Font rowFont, int width, int height) {
    textRows[rowIndex] = TextBundle.wrapList(textRows[rowIndex], rowFont, 206, height);
  }

  /**
   * Walks rows from last to first, skipping null rows, and forces a repaint after each one so the
   * screen updates while wrapping proceeds.
   */
  public static void wrapAllRows(Font rowFont, int width, int height) {
    for (int row = textRows.length - 1; row >= 0; --row) {
      if (textRows[row] != null) {
        wrapRow(row, rowFont, width, height);
        Pacman.canvas.repaint();
        Pacman.canvas.serviceRepaints();
      }
    }
  }

  /**
   * Compares TextBundle.texts[itemId] with each entry using String.equals, so char[] entries never
   * match; returns the first match or -1.
   */
  public static int findItemIndex(int itemId) {
    int count = itemRows[currentGroup].length;
    String text = TextBundle.texts[itemId];
    for (int i = 0; i < count; ++i) {
      if (text.equals(itemRows[currentGroup][i])) {
        return i;
      }
    }
    return -1;
  }

  public static void drawBanner(Graphics graphics) {
    if (redrawFrames != 0) {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(topBanner, 0, 0, 0);
    }
    // drawY advances even when nothing is drawn, so the layout below stays identical on paints
    // that skip the frame.
    drawY += topBanner.getHeight();
  }

  /**
   * titleBar is cut into a top edge, an 8-pixel middle strip and a bottom edge, with edgeHeight =
   * (image height - 8) / 2, e.g. a 40-pixel image gives 16.
   */
  public static void drawTextBox(Graphics graphics, String[] textArray) {
    int edgeHeight = titleBar.getHeight() - 8 >> 1;
    int lineHeight = FontManager.instance.getHeight((byte)1);
    int lineCount = textArray != null ? textArray.length : 0;
    // Null, empty or single-empty-line arrays return without moving drawY or setting
    // textBoxHeight, so the items start right under the banner.
    if (lineCount == 0) {
      return;
    }
    if (textArray.length == 1 && (textArray[0] == null || "".equals(textArray[0]))) {
      return;
    }
    // body height rounded down to a multiple of the edge height
    int blockHeight = (lineCount * (lineHeight + 1) - 1 + 16) / edgeHeight * edgeHeight;
    // Text starts 8 pixels below the top edge.
    int textY = drawY + edgeHeight + 8;
    // In the example above, 32 + 32 - 8 = 56.
    textBoxHeight = blockHeight + (edgeHeight << 1) - (edgeHeight >> 1);
    if (redrawFrames != 0) {
      graphics.setClip(0, drawY, 240, edgeHeight);
      graphics.drawImage(titleBar, 0, drawY, 0);
    }
    drawY += edgeHeight;
    if (redrawFrames != 0) {
      int clipTrim = 0;
      // The body is tiled with 8-pixel strips taken from the image rows just below its top edge;
      // the last strip is clipped shorter when blockHeight is not a multiple of 8, e.g.
      // blockHeight 20 gives strips at 0, 8 and 16, the last one 4 pixels high.
      for (int offset = 0; offset < blockHeight; offset += 8) {
        if (offset > blockHeight - 8) {
          clipTrim = blockHeight - offset - 8;
        }
        graphics.setClip(0, drawY + offset, 240, 8 + clipTrim);
        graphics.drawImage(titleBar, 0, drawY + offset - edgeHeight, 0);
      }
    }
    drawY += blockHeight;
    if (redrawFrames != 0) {
      graphics.setClip(0, drawY, 240, edgeHeight);
      // Shifting the image up by 8 + edgeHeight puts its last edgeHeight rows, the bottom edge, at
      // drawY.
      graphics.drawImage(titleBar, 0, drawY - 8 - edgeHeight, 0);
    }
    drawY += edgeHeight;
    if (redrawFrames != 0) {
      graphics.setColor(colorWhite);
      for (int line = 0; line < lineCount; ++line) {
        // Lines are centred at x 120 and spaced one pixel apart.
        FontManager.instance.drawString(graphics, textArray[line], 120, textY, Graphics.TOP | Graphics.HCENTER);
        textY += lineHeight + 1;
      }
    }
  }

  /**
   * itemBar stacks three states of rowHeight each, and highlight 0, 1 or 2 selects one by shifting
   * the image up. Its columns 0 to 7 form the left cap at x 17, columns 8 to 23 are tiled from x
   * 25, and columns 24 to 31 form the right cap at x 216.
   */
  public static void drawSelectorRow(Graphics graphics, int selectY, int highlight, int iconIndex) {
    int left = 17;
    int right = left + 190;
    int rowHeight = itemBar.getHeight() / 3;
    graphics.setClip(left, selectY, cellWidth, rowHeight);
    graphics.drawImage(itemBar, left, selectY - highlight * rowHeight, 0);
    int offset = cellWidth;
    int clipTrim = 0;
    int middleWidth = right - cellWidth - cellMargin;
    // tile the middle part of the bar
    for (; offset < middleWidth + cellMargin; offset += cellStep) {
      // Offsets run 8, 24 up to 184; at 184 the trim is 183 - 184 = -1, so the last tile is 15
      // pixels wide and ends where the right cap starts.
      if (offset > middleWidth - cellMargin) {
        clipTrim = middleWidth - cellMargin - offset;
      }
      graphics.setClip(left + offset, selectY, cellStep + clipTrim, rowHeight);
      graphics.drawImage(itemBar, left + offset - cellMargin, selectY - highlight * rowHeight, 0);
    }
    graphics.setClip(left + (middleWidth + cellMargin), selectY, cellMargin, rowHeight);
    graphics.drawImage(itemBar, left + (middleWidth + cellMargin) - cellStep - cellMargin, selectY - highlight * rowHeight, 0);
    // frameRegions holds four ints per symbol, the third and fourth being width and height; the
    // clip is reset first because it still covers the right cap.
    int regionBase = iconIndex << 2;
    int iconWidth = PacmanCanvas.frameRegions[regionBase + 2];
    int iconHeight = PacmanCanvas.frameRegions[regionBase + 3];
    int iconLeft = left + 2;
    graphics.setClip(0, 0, 240, 320);
    Pacman.canvas.drawSymbol(graphics, iconIndex, iconLeft + iconWidth / 2, selectY + (rowHeight - iconHeight) / 2);
  }

  /**
   * First counts the visible entries before the cursor to find its y, adjusts listOffset, then
   * draws from drawY plus that offset. Rows above the top are skipped without drawing, and drawing
   * stops at the first row that would overlap the soft-key bar.
   */
  public static void drawItems(Graphics graphics, Object[] itemArray) {
    drawY += 4;
    int top = drawY;
    int rowHeight = itemBar.getHeight() / 3;
    int lineHeight = FontManager.instance.getHeight((byte)1);
    int count = itemArray != null ? itemArray.length : 0;
    int visibleHeight = 320 - softKeyBar.getHeight() - top;
    int rowStep = rowHeight + 4;
    int cursorY = top;
    // Always uses rowHeight + 4 per row, including when textMode is false.
    for (int item = 0; item < cursorIndex && item < count; ++item) {
      if (!(disabledRows[currentGroup] != null && disabledRows[currentGroup][item]) && itemArray[item] != null) {
        cursorY += rowHeight + 4;
      }
    }
    // scroll so that the selected row stays inside the visible area
    while (cursorY + listOffset < top) {
      // E.g. rowHeight 28 (step 32), cursor on the fifth visible row (cursorY = top + 128),
      // visibleHeight 100: the second loop lowers listOffset to -32, then -64, when 128 - 64 + 28
      // = 92 fits.
      listOffset += rowStep;
    }
    while (cursorY + listOffset + rowHeight > top + visibleHeight) {
      listOffset -= rowStep;
    }
    drawY += listOffset;
    if (count == 0) {
      // With no entries, only the text input position is placed on the first row.
      TextInput.cursorY = drawY + (rowHeight - lineHeight >> 1);
      TextInput.textLeft = 42;
    } else {
      for (int item = 0; item < count; ++item) {
        boolean disabled = disabledRows[currentGroup] != null && disabledRows[currentGroup][item];
        if (!disabled && itemArray[item] != null) {
          if (drawY < top) {
            drawY += rowHeight + 4;
          } else {
            if (drawY + rowHeight > top + visibleHeight) {
              return;
            }
            String text = null;
            char[] chars = null;
            if (itemArray[item] instanceof char[]) {
              chars = (char[])itemArray[item];
            } else {
              text = (String)itemArray[item];
            }
            // The default icon cycles through 75 to 82 by entry index; the comparisons below
            // replace it for particular texts.
            int iconIndex = 75 + item % 8;
            if (textMode && text != null) {
              if (text != null && TextBundle.texts != null) {
                if (text.equals(TextBundle.texts[118])) {
                  iconIndex = 4;
                } else if (text.equals(TextBundle.texts[101])) {
                  iconIndex = 82;
                } else if (text.equals(TextBundle.texts[104]) || text.equals(TextBundle.texts[105])) {
                  iconIndex = 81;
                } else if (text.equals(TextBundle.texts[91])) {
                  iconIndex = 22;
                } else if (text.equals(TextBundle.texts[99])) {
                  iconIndex = 73;
                } else if (text.equals(TextBundle.texts[100])) {
                  iconIndex = 71;
                }
              }
              int highlight = 0;
              if (cursorIndex == item) {
                ++highlight;
                if (pressState == 1) {
                  highlight = 2;
                }
              }
              drawSelectorRow(graphics, drawY, highlight, iconIndex);
            }
            int textX = 42;
            int textY = drawY + (rowHeight - lineHeight >> 1) + 1;
            if (text != null) {
              if (textMode) {
                graphics.setColor(colorYellow);
                // Entries equal to TextBundle.texts[117] are drawn in a different colour.
                if (TextBundle.texts != null && text.equals(TextBundle.texts[117])) {
                  graphics.setColor(16711680);
                }
                FontManager.instance.drawString(graphics, text, textX, textY, Graphics.TOP | Graphics.LEFT);
              } else {
                graphics.setColor(16777215);
                FontManager.instance.drawString(graphics, text, 120, textY, Graphics.TOP | Graphics.HCENTER);
              }
            } else {
              TextInput.textLeft = textX;
              // char[] entries get a bar and text only when regs[3] is not 23; the text input left
              // edge is set either way.
              if (PacmanCanvas.regs[3] != 23 && chars != null) {
                int highlight = 0;
                if (cursorIndex == item) {
                  ++highlight;
                  if (pressState == 1) {
                    highlight = 2;
                  }
                }
                drawSelectorRow(graphics, drawY, highlight, iconIndex);
                graphics.setColor(colorYellow);
                FontManager.instance.drawString(graphics, chars, 0, chars.length, textX, textY, Graphics.TOP | Graphics.LEFT);
              }
            }
            // Rows in textMode are bar height apart; plain text lines are font height apart.
            if (textMode) {
              drawY += rowHeight + 4;
            } else {
              drawY += lineHeight + 4;
            }
          }
        }
      }
    }
  }

  /**
   * The marker appears only in textMode, when all entries (null and disabled ones included) would
   * not fit in the space below drawY. It must run right after drawTextBox: drawY minus
   * textBoxHeight minus half an edge is then the top of the text box, so the marker is centred in
   * the box's height.
   */
  public static void drawScrollMarker(Graphics graphics) {
    int count = itemRows[currentGroup] != null ? itemRows[currentGroup].length : 0;
    int spaceLeft = 320 - softKeyBar.getHeight() - drawY - 4;
    int rowHeight = itemBar.getHeight() / 3;
    showScrollbar = spaceLeft < count * (rowHeight + 4) && textMode;
    if (showScrollbar) {
      int markerWidth = scrollMarker.getWidth();
      int markerHeight = scrollMarker.getHeight();
      int edgeHeight = titleBar.getHeight() - 8 >> 1;
      int markerX = 217 - markerWidth;
      int markerY = drawY - (edgeHeight >> 1) - textBoxHeight + (textBoxHeight - markerHeight >> 1);
      graphics.setClip(markerX, markerY, markerWidth, markerHeight);
      // dim the arrow half that points past the end of the list
      graphics.setColor(cursorIndex == 0 ? 8947712 : 16776960);
      graphics.fillRect(markerX, markerY, markerWidth, markerHeight >> 1);
      graphics.setColor(cursorIndex == count - 1 ? 8947712 : 16776960);
      graphics.fillRect(markerX, markerY + (markerHeight >> 1) + 1, markerWidth, markerHeight >> 1);
      graphics.drawImage(scrollMarker, markerX, markerY, 0);
    }
  }

  /**
   * Labels come from the first and last Command in commandVector, centred at x 68 and 172; with
   * one command, both positions use it.
   */
  public static void drawSoftKeys(Graphics graphics) {
    int barY = 320 - softKeyBar.getHeight();
    if (redrawFrames != 0) {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(softKeyBar, 0, barY, 0);
      graphics.setColor(16777215);
      String label;
      if (((Command)Pacman.canvas.commandVector.firstElement()).getLabel() != " ") {
        label = ((Command)Pacman.canvas.commandVector.firstElement()).getLabel();
        FontManager.instance.drawString(graphics, label, 68, 294, Graphics.TOP | Graphics.HCENTER);
      }
      if (((Command)Pacman.canvas.commandVector.lastElement()).getLabel() != " ") {
        label = ((Command)Pacman.canvas.commandVector.lastElement()).getLabel();
        FontManager.instance.drawString(graphics, label, 172, 294, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  public static void drawSideTiles(Graphics graphics) {
    if (redrawFrames == 0) {
      return;
    }
    int bottom = 320 - softKeyBar.getHeight();
    int startY = drawY;
    int leftX = 0;
    int rightX = 240 - rightBorder.getWidth();
    graphics.setClip(0, 0, 240, 320);
    // Border tiles are placed every 16 pixels from drawY, below the text box, down to the soft-key
    // bar.
    for (int tileY = startY; tileY < bottom; tileY += 16) {
      graphics.drawImage(leftBorder, leftX, tileY, 0);
      graphics.drawImage(rightBorder, rightX, tileY, 0);
    }
  }

  public static void paint(Graphics graphics, Font screenFont) {
    // showScrollbar still holds the previous paint's result here, so a full redraw is forced on
    // the paint after the scrollbar showed, and whenever regs[3] is 59.
    if (!showScrollbar) {
      if (PacmanCanvas.regs[3] == 59) {
        redrawFrames = 1;
      }
    } else {
      redrawFrames = 1;
    }
    if (redrawFrames != 0) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
    }
    drawY = 0;
    drawBanner(graphics);
    // An empty entry list gets a text box only when regs[3] is 23; a null group gets none.
    if (itemRows[currentGroup] != null) {
      if (itemRows[currentGroup].length == 0) {
        if (PacmanCanvas.regs[3] == 23) {
          drawTextBox(graphics, textRows[currentGroup]);
        }
      } else {
        drawTextBox(graphics, textRows[currentGroup]);
      }
    }
    drawScrollMarker(graphics);
    drawSideTiles(graphics);
    boolean itemsDrawn = false;
    if (itemRows[currentGroup] != null) {
      if (itemRows[currentGroup].length != 0) {
        drawItems(graphics, itemRows[currentGroup]);
        itemsDrawn = true;
      } else {
        if (PacmanCanvas.regs[3] == 23) {
          drawItems(graphics, itemRows[currentGroup]);
          itemsDrawn = true;
        }
      }
    }
    if (!itemsDrawn) {
      // no selectable items: show the text lines as a plain centred list
      textMode = false;
      // The plain list has no selection, so the offset and cursor are reset to start it under the
      // text box.
      listOffset = 0;
      cursorIndex = 0;
      drawItems(graphics, textRows[currentGroup]);
      textMode = true;
    }
    drawSoftKeys(graphics);
    // Counts down so a forced full redraw covers one paint.
    if (redrawFrames != 0) {
      --redrawFrames;
    }
  }
}
