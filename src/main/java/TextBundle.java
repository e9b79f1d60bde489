import javax.microedition.lcdui.Font;

/**
 * The texts and menus of one language.
 */
public class TextBundle {
    public static String[] texts;
    public static String[][] menuLists;
    public String title1;
    public String title2;
    private String language;

    public TextBundle(String language, boolean moreGamesAvailable, boolean highScoresEnabled) {
        this.language = language;
    }

    public String getTitle() {
        return language;
    }

    public static String[] wrapList(String[] lines, Font font, int width, int height) {
        return lines;
    }
}
