import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws strings with bitmap fonts cut from PNG glyph sheets.
 */
public class FontManager {

    /** Enables debug output, should be "false" in release */
    public boolean debug = false;
    /** Font lattice */
    private Image sheets[];
    /** Font's characters mapping */
    private byte charIndex[];
    /** Glyph data of each font */
    private long glyphs[][];    
    /**
	 * Array of heights of fonts are drawn (in pixels)
	 */
    private int heights[];
		
    /**
     * Baseline position of each font.
     */
    private int baselines[];   
    /**
	 * Color by which each font is picked when drawing a string
	 */
    private int colors[];   
    /**
     * Standard font of the OS, used for font 0.
     */
    private Font font;
        
    
    /**
     * Index of the next font to load, font 0 is the standard font.
     */   
    private byte loadedCount = 1;          
    /**
     *  Public instance
     */    
    public static FontManager instance = new FontManager();  
    /**
     * Font 0 is the system font, so at most nine fonts can be loaded before the arrays overflow.
     */
    private final int maxSheets = 10;
    private final int zeroOffset = 0;  
    private final byte[] paletteTag;
        
    
    public FontManager() {        
        paletteTag = "PLTE".getBytes();
        // mosaic font and graphics
        sheets = new Image[maxSheets]; // 10        
        // Codes 0..1104 index directly, and slots 1105..1107 hold the codes 8220..8222 after
        // remapping.
        charIndex = new byte[1108];
        // -1 marks a code with no glyph; lookups then fall back to '?'.
        for (int i = 0; i < charIndex.length; i++)            
            charIndex[i] = -1;                        
        glyphs = new long[maxSheets][]; // [10]        
        heights = new int[maxSheets];
        baselines = new int[maxSheets];            
        colors = new int[maxSheets];                         
                
        font = Font.getDefaultFont();
        heights[0] = font.getHeight();
        baselines[0] = font.getBaselinePosition();               
        
    }
    private byte findColorIndex(int color) {
        int i = 1;
        // Only loaded slots are searched, because unused slots also hold 0, which equals black.
        // The first font with a matching colour wins.
        while(i < loadedCount) {
            if (colors[i] == color) {
                return (byte)i;
            }
            i++;
        }
        return -1;        
    }    
    /**
     * The text must be a String or a char[]; any other type throws ClassCastException.
     */
    public void drawString(Graphics g, Object text, int ofs, int len, int x, int y, int anchor) {
        if (text instanceof String) {
            drawString(g, ((String)text).substring(ofs, ofs + len), x, y, anchor);
        }
        else {
            drawString(g, new String((char[])text, ofs, len), x, y, anchor);
        }
    }    
    /**
     * Draws a string with the font that was loaded for the current color
     * of the graphics.
     * @param g graphics to draw on
     * @param strToDraw string to display
     * @param x coordinate on the x
     * @param y coordinate on the y
     * @param anchor anchoring
     */
    public void drawString(Graphics g, String strToDraw, int x, int y, int anchor) {
        // pick the font loaded for the current color
        byte fontID = findColorIndex(g.getColor());
        // A colour with no loaded font is drawn with font 1.
        if (fontID == -1) {
            fontID = 1;
        }
        // The current clip is passed on so it can be restored after the clip is narrowed for each
        // glyph.
        drawString(g, fontID, strToDraw, x, y, anchor, g.getClipX(), g.getClipY(), g.getClipWidth(),
                g.getClipHeight());
    }
    public void drawString(Graphics g, byte fontID, String strToDraw, int x, int y, int anchor, 
            int oldClipX, int oldClipY, int oldClipW, int oldClipH) {
        if(strToDraw==null) {
            if (debug) System.out.println("FontManager.drawString   NULL");
            return;
        }
        // restore the given clip
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        // convert the anchor to a top-left position
        if ( ( anchor & Graphics.BOTTOM ) != 0) y -= getHeight(fontID);
        else if ( ( anchor & Graphics.BASELINE ) != 0) y -= getBaseline(fontID);
        else if ( ( anchor & Graphics.VCENTER ) != 0) y -= getHeight(fontID)/2;
        if ( ( anchor & Graphics.RIGHT ) != 0) x -= getStringWidth(strToDraw, fontID);
        else if ( ( anchor & Graphics.HCENTER ) != 0) x -= getStringWidth(strToDraw, fontID)/2;
        // Font 0 is drawn by Graphics with its current font.
        if (fontID != 0) {
            int x0 = x;
            int y0 = y;            
            int advance = 0;
            byte char8idx;
            long glyphData;
            int chw;
            int chh;
            // draw each symbol of the line
            int stringLenght = strToDraw.length();
            long chStore[] = glyphs[fontID];
            for (int i = 0; i < stringLenght; i++) {
                //read glyph (the sign)
                int position;
                int ch = strToDraw.charAt(i);
                // 8220 becomes 1105 and 8222 becomes 1107; 8223 and above land past the table and
                // fall back to '?'.
                if(ch >= 8220) ch = 1105 + ch - 8220; // map the special symbols into the table
                position = x0 + advance;
                int lineY = 0 + y0;
                if(ch >= charIndex.length || ch < 0) {
                    char8idx = -1;
                }
                else char8idx = charIndex[ch];
                if (char8idx == -1) {
                    if (debug) System.out.println("Not found char = " + ch + " - '" + ch + "'");
                    // '?' must have a glyph, or the -1 index throws.
                    char8idx = charIndex['?'];
                }
                glyphData = chStore[char8idx];            
                // Glyph layout from the low bits: byte 0 is the signed y offset, byte 1 the signed
                // spacing, byte 2 the height, byte 3 the width, bytes 4 and 5 the sheet y and x,
                // and the top 16 bits the code.
                chw = (int)(0xff&(glyphData >> 24));
                chh = (int)(0xff&(glyphData >> 16));
                // Glyph top is the line top, minus the height, plus the offset, plus the baseline.
                // For example, 10 - 12 + 2 + 11 gives 11.
                int renderY = lineY - chh + (byte)(0xff&(glyphData >> 0));
                renderY += baselines[fontID];
                // Clipping to the glyph cell lets only this glyph of the whole sheet show.
                g.setClip(position, renderY, chw, chh);
                // fonts 1 and 4 are drawn over a box filled with the current color,
                // which covers the transparent parts of the sheet
                if (fontID == 1 || fontID == 4) {
                    g.fillRect(position, renderY, chw, chh);
                }
                // The sheet is shifted so that the glyph's sheet position lands at (position,
                // renderY).
                g.drawImage(sheets[fontID], position-(int)(0xff&(glyphData >> 40)), renderY-(int)(0xff&(glyphData>>32)), Graphics.LEFT|Graphics.TOP);
                // Spacing is signed, so a width of 7 with a spacing of -1 advances 6.
                advance += chw + (byte)(0xff&(glyphData >> 8)) + 0; //size
            }
            // restore clips
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        } else {
           g.drawString(strToDraw, x, y, Graphics.LEFT|Graphics.TOP);
        }
    }

    /**
     * Only valid for IDs already loaded; other slots hold 0 or throw.
     */
    public int getHeight(byte fontID) {
       return heights[fontID];
    }
    /**
     * Must follow the same lookup and fallback as drawString so that anchoring matches the drawn
     * width.
     */
    public int getStringWidth(String strToDraw, byte fontID) {
        int stringWidth = 0;
        int ch, char8idx;
        if(strToDraw == null) {
            if (debug) System.out.println("FontManager.getStringWidth   null!!");
            return 0;
        }
        if (fontID != 0) {
            long chStore[] = glyphs[fontID];
            // add up all the symbols in the line
            int stringLenght = strToDraw.length();
            long glyphData;            
            int chw;
            for (int i = 0; i < stringLenght; i++) {
                ch = strToDraw.charAt(i);
                if(ch >= 8220) ch = 1105 + ch - 8220; // map the special symbols into the table
                if (ch < 0 || ch >= charIndex.length) {
                    char8idx = -1;
                } else char8idx = charIndex[ch];
                if (char8idx == -1) {
                    char8idx = charIndex['?'];
                }
                glyphData = chStore[char8idx];   
                chw = (int)((0xff&(glyphData >> 24)));
                stringWidth += chw + ((byte)(0xff&(glyphData >> 8))) + 0;//size
            }
        } else {
            return font.stringWidth(strToDraw);
        }
        return stringWidth;
    }
    public int getBaseline(byte fontID) {
        return baselines[fontID];
    }
    /**
     * Loads the double size glyph sheet, the arguments are not used
     * @param choosenSheet
     * @param width
     * @param height
     * @return the sheet or null if it could not be loaded
     */
	public static Image createDoubledImage(Image choosenSheet, int width, int height)
	{
        try {
            return Image.createImage("/t0_double.png");
		} catch (Exception e)		{
        }        
        return null;
	}
    private byte loadDoubledFont() {
        // sheets[1] must already be loaded, or this throws NullPointerException.
        Image choosenSheet = createDoubledImage(sheets[1], sheets[1].getWidth()*2, sheets[1].getHeight()*2);   
        DataInputStream dstr = null;
        byte fontID = loadedCount;
        try {
            sheets[loadedCount] = choosenSheet;
            InputStream is = this.getClass().getResourceAsStream("/font.bin");
            byte[] data = new byte[is.available()];
            is.read(data);    
            is.close();
            dstr = new DataInputStream(new ByteArrayInputStream(data));
            if(dstr != null) {                
                // g.getColor has no alpha bits, so this colour never matches in findColorIndex.
                // The doubled font is used only by explicit ID.
                colors[loadedCount] = 0xff000000;
                // Values are doubled; for example, 12 becomes 24.
                heights[loadedCount] = dstr.readByte() * 2; // Base height font, doubled
                baselines[loadedCount] = dstr.readByte()*2; // Baseline, doubled
                int glyphsLength = dstr.readUnsignedByte(); // Number of glyphs
		glyphs[loadedCount] = new long[glyphsLength];                              
                // reads all the font glyphs, doubling their values
                for(int i = 0; i < glyphsLength; i++) {
                    long glyph = dstr.readLong();
                    // The top 16 bits hold the character code.
                    int ch = (short)((glyph >> 48) & 0xffff);
                    // The code is kept, and each of the six low bytes is doubled on its own and
                    // masked to 8 bits. A spacing of 0xff (-1) becomes 0xfe (-2), so signed values
                    // stay correct.
                    long doubled = glyph & 0xffff000000000000L;
                    for (int f = 0; f < 48; f += 8) {
                        doubled |= (((glyph >> f) * 2) & 0xff) << f;
                    }
                    glyph = doubled;
                    if(ch >= 8220)
                        ch = 1105 + ch - 8220;
                    // charIndex is shared by all fonts. Every font reads the same font.bin, so
                    // each code gets the same index again.
                    charIndex[ch] = (byte)i;                    
                    glyphs[loadedCount][i] = glyph;
                }           
                // On an IOException the count is not advanced, yet the same ID is returned and the
                // next load reuses the slot.
                loadedCount++;
            }
            
        } catch (IOException ex) {
            if (debug) ex.printStackTrace();
        } finally {
            try {
                if (dstr != null) {
                    dstr.close();
                }
            } catch (IOException ex) {
                if (debug) ex.printStackTrace();
            }
        }
        return fontID;  
    }  
    /**
	 * Load the font style
	 * @param opt 4 - double size font, 2 - yellow, 3 - red, otherwise black
	 * @return index of the loaded font
	 */
    public byte loadFontStyle(int opt) {
        // IDs are given in call order, and drawing code treats IDs 1 and 4 specially. The order of
        // these calls decides which style gets those IDs.
        if (opt == 4) {
            return loadDoubledFont();
        } else if (opt == 2) {
            return loadFont(opt, 0x00FFFF00, 0x00FFFF00);
        } else if (opt == 3) {
            return loadFont(opt, 0x00FF0000, 0x00FF0000);
        } else {
            return loadFont(1, 0x00000000, 0x00000000);
        }
    }  
    public byte loadFont(int mode, int colorSrc, int colorVal) {
        if(debug) System.out.println("FontManager.loadFont   fromColor=" + colorSrc + "    toColor=" + colorVal);
	// load the font
        DataInputStream dstr = null;
        byte fontID = loadedCount;
        try {
            // the glyph sheet of this colour
            Image choosenSheet = null;
            // Any other mode leaves the sheet null.
            if(mode==1) {
                choosenSheet = Image.createImage("/t0.png");
            } else if (mode == 3) {
                choosenSheet = Image.createImage("/t0_red.png");
            } else if (mode == 2) {
                choosenSheet = Image.createImage("/t0_yellow.png");
            }   
            sheets[loadedCount] = choosenSheet;
            InputStream is = this.getClass().getResourceAsStream("/font.bin");
            dstr = new DataInputStream(is);
            if(dstr != null) {                
                colors[loadedCount] = colorVal;
                // Height and baseline are read as signed bytes.
                heights[loadedCount] = dstr.readByte(); // Base height font
                baselines[loadedCount] = dstr.readByte(); // Baseline
                int glyphsLength = dstr.readUnsignedByte(); // Number of glyphs
		glyphs[loadedCount] = new long[glyphsLength];                              
                // reads all the font glyphs
                for(int i = 0; i < glyphsLength; i++) {
                    long glyph = dstr.readLong();
                    int ch = (short)((glyph >> 48) & 0xffff);
                    if(ch >= 8220)
                        ch = 1105 + ch - 8220; 
                    charIndex[ch] = (byte)i;                    
                    glyphs[loadedCount][i] = glyph;
                }           
                loadedCount++;
            }
        } catch (IOException ex) {
            if (debug) ex.printStackTrace();
        } finally {
            try {
                if (dstr != null) {
                    dstr.close();
                }
            } catch (IOException ex) {
                if (debug) ex.printStackTrace();
            }
        }
        return fontID;
    }
    public int getCharWidth(char symbol) {
        return getCharWidth(symbol, (byte) 1);
    }
    public int getCharWidth(char symbol, byte fontId) {
        int charWidth = 0;
        int ch, char8idx;
        ch = symbol;
        if(ch >= 8220) ch = 1105 + ch - 8220; // map the special symbols into the table
        // Unlike drawChar, a code with no glyph measures 0 rather than the width of '?'.
        if (ch < 0 || ch >= charIndex.length) {
        } else {
            char8idx = charIndex[ch];
            if (char8idx == -1) {
            } else {
                long chStore[] = glyphs[fontId];
                long glyphData;
                int chw;
                glyphData = chStore[char8idx];    
                chw = (int)(0xff&(glyphData >> 24));
                charWidth += chw + ((byte)(0xff&(glyphData >> 8))) + 0;//size
            }
        }
        return charWidth;
    }
    public int drawChar(Graphics g, byte fontID, char char8, int x, int y) {
        // Anchor 0 means TOP|LEFT, and the width comes from the same Graphics font that draws.
        if (fontID == 0) {
            g.drawChar(char8, x, y, 0);
            int charWidth = g.getFont().charWidth(char8);
            return charWidth;
        }
        byte char8idx;
        int chw, chh, pointY, pointX;
        int ch = char8;
        if(ch >= 8220) ch = 1105 + ch - 8220; // map the special symbols into the table
        pointY = y;
        pointX = x;
        if(ch >= charIndex.length || ch < 0 ) {
            char8idx = -1;
        } else char8idx = charIndex[ch];
        if (char8idx == (byte)-1) {
            if (debug) System.out.println("Not found char = " + ch + " - '" + (char)ch + "'");
            char8idx = charIndex['?'];
        }
        long chStore[] = glyphs[fontID];
        long glyph = chStore[char8idx];                
        chw = (int)(0xff&(glyph >> 24));
        chh = (int)(0xff&(glyph >> 16));
        int renderY = pointY - chh + (byte)(0xff&(glyph >> 0));
        renderY += baselines[fontID];
        g.setClip(pointX, renderY, chw, chh);
        // fonts 1 and 4 are drawn over a box filled with the current color,
        // which covers the transparent parts of the sheet
        if (fontID == 1 || fontID == 4) {
            g.fillRect(pointX, renderY, chw, chh);
        }
        g.drawImage(sheets[fontID], pointX-(int)(0xff&(glyph >> 40)), renderY-(int)(0xff&(glyph>>32)), Graphics.LEFT|Graphics.TOP);
        // Returns the advance for the next character, including the signed spacing.
        return chw + ((byte)(0xff&(glyph >> 8))) + 0;//size
    }    
    /**
     * Draws a symbol by its code with font 1 over a filled box
     */
    public void drawSymbol(Graphics g, int x, int y, int code) {
        char ch = '?';
        // Digits 0..9 map to '0'..'9', and a few codes map to arrows and marks. Any other code
        // gives '?'.
        switch (code) {
            case 12: ch = '<'; break;
            case 13: ch = '>'; break;
            case 52: ch = '-'; break;
            case 62: ch = '\u02c6'; break;
            case 63: ch = '\u02c7'; break;
            default:
                if (code >= 0 && code < 10) {
                    ch = (char)('0' + code);
                }                
        }
        byte char8idx;
        if(ch >= charIndex.length || ch < 0 ) char8idx = -1;
        else char8idx = charIndex[ch];
        // Nothing is drawn when the character has no glyph in font 1.
        if (char8idx != -1) {
            int chw;
            int chh;
            long chStore[] = glyphs[1];
            long glyph = chStore[char8idx];
            chw = (int)(0xff&(glyph >> 24));
            chh = (int)(0xff&(glyph >> 16));
            int renderY = y - chh + (byte)(0xff&(glyph >> 0));
            renderY += baselines[1];
            g.setClip(x, renderY, chw, chh);
            g.fillRect(x, renderY, chw, chh);                    
            // drawChar sets the same clip and leaves the clip on this glyph cell afterwards.
            drawChar(g, (byte) 1, ch, x, y);
        } 
    }
}
