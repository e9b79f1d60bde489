/*
 * Builds the game's texts for one language: exactly "de" gives German, and any other code gives
 * English. The constructor fills the static `texts` table and the menu rows. It also writes menu
 * headers and items into `MenuScreen2`'s row tables and creates the help and message pages in
 * `ListView`. Because all of these are static, constructing a new bundle switches every screen to
 * the new language at once. `wrapList` is used separately to break page lines to a pixel width,
 * keeping the "%C%" centring marker on each piece.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The texts and menus of one language.
 */
public class TextBundle {
    /**
     * Sparse table addressed by fixed numbers. Only the indices set in the constructor hold text
     * and the rest stay null. It is static, so each new bundle replaces it for every reader.
     */
    public static String[] texts;
    /**
     * Six rows, of which only rows 4 and 5 are set here as one-line prompts. Rows 0 to 3 stay
     * null.
     */
    public static String[][] menuLists;
    public String title1;
    public String title2;
    /**
     * The code passed to the constructor, returned unchanged by `getTitle`.
     */
    private String language;

    /**
     * `language` must not be null, since `equals` is called on it. `MenuScreen2.textRows` and
     * `itemRows` must already exist with room for index 23, because the constructor writes into
     * them but does not create them.
     */
    public TextBundle(String language, boolean moreGamesAvailable, boolean highScoresEnabled) {
        this.language = language;
        // The comparison is case-sensitive, so "DE" or "fr" both produce the English texts.
        boolean de = language.equals("de");
        // 131 slots, so that the highest index used, 130, fits.
        texts = new String[131];
        texts[18] = de ? "KEIN BONUS" : "NO BONUS";
        texts[39] = "BONUS";
        texts[53] = de ? "LIZENZ GEPR\u00dcFT" : "LICENCE CHECKED";
        texts[56] = de ? "JA" : "YES";
        texts[57] = de ? "NEIN" : "NO";
        texts[58] = de ? "W\u00c4HLEN" : "SELECT";
        texts[59] = de ? "NAME EINGEBEN" : "ENTER NAME";
        texts[60] = de ? "PUNKTE SENDEN" : "SUBMIT SCORE";
        texts[62] = de ? "LIZENZ WIRD GEPR\u00dcFT" : "CHECKING LICENCE";
        texts[63] = de ? "BITTE WARTEN..." : "PLEASE WAIT...";
        texts[64] = de ? "LIZENZ UNG\u00dcLTIG" : "LICENCE REFUSED";
        texts[65] = de ? "ERWISCHT!" : "CAUGHT!";
        texts[66] = de ? "NEIN" : "NO";
        texts[67] = de ? "SPIEL KANN NICHT STARTEN" : "THE GAME CANNOT START";
        texts[68] = de ? "PR\u00dcFUNG FEHLGESCHLAGEN" : "LICENCE CHECK FAILED";
        texts[69] = de ? "UNG\u00dcLTIGE ANTWORT" : "INVALID SERVER ANSWER";
        texts[70] = de ? "NETZWERKFEHLER" : "NETWORK ERROR";
        texts[71] = de ? "SERVER NICHT ERREICHBAR" : "SERVER NOT REACHABLE";
        texts[76] = "PAC-MAN";
        texts[77] = "PAUSE";
        texts[78] = de ? "ZUR\u00dcCK" : "BACK";
        texts[79] = de ? "ENDE" : "EXIT";
        texts[80] = de ? "MEN\u00dc" : "MENU";
        texts[81] = de ? "REKORD" : "HI-SCORE";
        texts[82] = de ? "RANGLISTE" : "RANKING";
        texts[91] = de ? "BEENDEN" : "QUIT";
        texts[98] = de ? "WEITER" : "CONTINUE";
        texts[101] = de ? "OPTIONEN" : "OPTIONS";
        texts[102] = de ? "PUNKTE L\u00d6SCHEN" : "RESET SCORES";
        texts[103] = de ? "SPRACHE" : "LANGUAGE";
        texts[104] = de ? "TON AN" : "SOUND ON";
        texts[105] = de ? "TON AUS" : "SOUND OFF";
        texts[117] = de ? "MEHR SPIELE" : "MORE GAMES";
        texts[118] = de ? "SPIELEN" : "PLAY";
        texts[119] = de ? "HILFE" : "HELP";
        texts[120] = "GAME OVER";
        texts[128] = de ? "RANGLISTE" : "VIEW RANKING";
        texts[129] = de ? "SPIELER EINS" : "PLAYER ONE";
        texts[130] = de ? "BEREIT!" : "READY!";
        // The German `title1` repeats the wording of `texts[53]`. `title2` is the greeting that
        // goes with it.
        title1 = de ? "LIZENZ GEPR\u00dcFT" : "LICENCE CHECKED";
        title2 = de ? "VIEL SPASS!" : "ENJOY THE GAME!";

        menuLists = new String[6][];
        menuLists[4] = new String[] {de ? "DR\u00dcCKE FEUER ZUM STARTEN" : "PRESS FIRE TO START"};
        menuLists[5] = new String[] {de ? "WARTE AUF DIE ANDEREN SPIELER..." : "WAITING FOR THE OTHER PLAYERS..."};

        // menu pages: headers and items
        String[] yesNo = {texts[56], texts[66]};
        // The main menu is assembled in a `Vector` so that optional entries shift the ones after
        // them. With both flags true it holds PLAY, OPTIONS, HELP, SUBMIT SCORE, MORE GAMES, QUIT
        // (6 items). With both false it holds 4 items, with QUIT at index 3. An item's index
        // therefore depends on the flags.
        Vector main = new Vector();
        main.addElement(texts[118]);
        main.addElement(texts[101]);
        main.addElement(texts[119]);
        if (highScoresEnabled) {
            main.addElement(texts[60]);
        }
        if (moreGamesAvailable) {
            main.addElement(texts[117]);
        }
        main.addElement(texts[91]);
        MenuScreen2.textRows[1] = new String[] {de ? "HAUPTMEN\u00dc" : "MAIN MENU"};
        // The row is sized from the `Vector` and then filled by `copyInto`, which requires the
        // array to be at least that long.
        MenuScreen2.itemRows[1] = new String[main.size()];
        main.copyInto(MenuScreen2.itemRows[1]);
        MenuScreen2.textRows[2] = new String[] {"PAUSE"};
        MenuScreen2.itemRows[2] = new String[] {texts[98], texts[101], texts[119], texts[91]};
        MenuScreen2.textRows[4] = new String[] {de ? "SPIEL BEENDEN?" : "QUIT THE GAME?"};
        MenuScreen2.itemRows[4] = yesNo;
        MenuScreen2.textRows[6] = new String[] {de ? "DEIN NAME:" : "YOUR NAME:"};
        // The name entry page has a header but no items, so it gets an empty array rather than
        // null.
        MenuScreen2.itemRows[6] = new Object[0];
        MenuScreen2.textRows[13] = new String[] {de ? "PAC-MAN BEENDEN?" : "EXIT PAC-MAN?"};
        MenuScreen2.itemRows[13] = yesNo;
        MenuScreen2.textRows[14] = new String[] {de ? "TON EINSCHALTEN?" : "TURN THE SOUND ON?"};
        MenuScreen2.itemRows[14] = yesNo;
        MenuScreen2.textRows[15] = new String[] {texts[101]};
        MenuScreen2.itemRows[15] = new String[] {texts[104], texts[59], texts[103], texts[102]};
        MenuScreen2.textRows[16] = new String[] {de ? "ALLE PUNKTE L\u00d6SCHEN?" : "RESET ALL SCORES?"};
        MenuScreen2.itemRows[16] = yesNo;
        // This header has two lines: the sending notice, then the `texts[63]` wait message.
        MenuScreen2.textRows[23] = new String[] {de ? "PUNKTE WERDEN GESENDET" : "SENDING SCORE", texts[63]};

        // list screens: help topics 0..3, messages 10 and 15..19
        ListView.titles = new String[20];
        ListView.lines = new String[20][];
        ListView.fontApplied = new boolean[20];
        if (de) {
            ListView.titles[0] = "STEUERUNG";
            ListView.lines[0] = new String[] {"Steuere Pac-Man mit dem Joystick oder den Tasten 2, 4, 6 und 8.", "",
                    "Die linke Softtaste h\u00e4lt das Spiel an.", "", "In den Men\u00fcs w\u00e4hlst du mit Feuer oder 5."};
            ListView.titles[1] = "PUNKTE";
            ListView.lines[1] = new String[] {"Punkt: 10", "Kraftpille: 50", "Geister: 200, 400, 800, 1600",
                    "Fr\u00fcchte: 100 und mehr", "", "Bei 10000 Punkten gibt es ein Extraleben."};
            ListView.titles[2] = "GEISTER";
            ListView.lines[2] = new String[] {"Vier Geister jagen Pac-Man. Ber\u00fchrt ihn einer, verliert er ein Leben.", "",
                    "Nach einer Kraftpille werden die Geister blau und k\u00f6nnen eine Weile gefressen werden. Ihre Augen kehren dann ins Geisterhaus zur\u00fcck.", "",
                    "Der rote Geist jagt Pac-Man direkt.", "Der rosa Geist zielt vor Pac-Man.",
                    "Der blaue Geist zielt \u00fcber den roten hinweg.", "Der orange Geist flieht, wenn er Pac-Man nahe kommt.", "",
                    "Von Zeit zu Zeit ziehen sich alle Geister in ihre Ecken zur\u00fcck, bevor sie die Jagd wieder aufnehmen.", "",
                    "Im Tunnel sind die Geister langsamer."};
            ListView.titles[3] = "SPIELZIEL";
            ListView.lines[3] = new String[] {"Friss alle Punkte im Labyrinth, um die n\u00e4chste Runde zu erreichen.", "",
                    "Das Spiel endet, wenn Pac-Man kein Leben mehr hat."};
            ListView.titles[10] = "GAME OVER";
            // A leading "%C%" marks a centred line. `wrapList` strips it for measuring and puts it
            // back on every wrapped piece.
            ListView.lines[10] = new String[] {"%C%Das Spiel wurde abgebrochen."};
            ListView.titles[15] = "NETZWERK";
            ListView.lines[15] = new String[] {"%C%Die Verbindung wurde nicht erlaubt."};
            ListView.titles[16] = "NETZWERK";
            ListView.lines[16] = new String[] {"%C%Der Server hat ung\u00fcltig geantwortet."};
            ListView.titles[17] = "NETZWERK";
            ListView.lines[17] = new String[] {"%C%Der Server ist nicht erreichbar. Bitte sp\u00e4ter erneut versuchen."};
            ListView.titles[18] = "NETZWERK";
            ListView.lines[18] = new String[] {"%C%Der Server hat die Punkte abgelehnt."};
            // Page 19 takes its title from `texts[60]`, so it matches the submit menu item.
            ListView.titles[19] = texts[60];
            ListView.lines[19] = new String[] {"%C%Keine neuen Punkte zum Senden. Stelle erst einen neuen Rekord auf."};
        } else {
            ListView.titles[0] = "CONTROLS";
            ListView.lines[0] = new String[] {"Steer Pac-Man with the joystick or the keys 2, 4, 6 and 8.", "",
                    "The left soft key pauses the game.", "", "In the menus, press fire or 5 to select."};
            ListView.titles[1] = "SCORING";
            ListView.lines[1] = new String[] {"Dot: 10", "Power pellet: 50", "Ghosts: 200, 400, 800, 1600",
                    "Fruit: 100 and more", "", "You get an extra life at 10000 points."};
            ListView.titles[2] = "GHOSTS";
            ListView.lines[2] = new String[] {"Four ghosts hunt Pac-Man. If one touches him, he loses a life.", "",
                    "After a power pellet the ghosts turn blue and can be eaten for a while. Their eyes then return to the ghost house.", "",
                    "The red ghost chases Pac-Man directly.", "The pink ghost aims ahead of Pac-Man.",
                    "The blue ghost aims past the red one.", "The orange ghost turns away when it comes close to Pac-Man.", "",
                    "From time to time all ghosts retreat to their corners before they hunt again.", "",
                    "In the tunnel the ghosts are slower."};
            ListView.titles[3] = "GOAL";
            ListView.lines[3] = new String[] {"Eat all the dots in the maze to reach the next round.", "",
                    "The game ends when Pac-Man has no lives left."};
            ListView.titles[10] = "GAME OVER";
            ListView.lines[10] = new String[] {"%C%The game was aborted."};
            ListView.titles[15] = "NETWORK";
            ListView.lines[15] = new String[] {"%C%The connection was not allowed."};
            ListView.titles[16] = "NETWORK";
            ListView.lines[16] = new String[] {"%C%The server sent an invalid answer."};
            ListView.titles[17] = "NETWORK";
            ListView.lines[17] = new String[] {"%C%The server cannot be reached. Please try again later."};
            ListView.titles[18] = "NETWORK";
            ListView.lines[18] = new String[] {"%C%The server refused the score."};
            ListView.titles[19] = texts[60];
            ListView.lines[19] = new String[] {"%C%There is no new score to submit. Set a new high score first."};
        }
        // The help menu is built after the language branch because its items copy
        // `ListView.titles[0]` to `[3]`. Built earlier, those entries would still be null.
        MenuScreen2.textRows[17] = new String[] {texts[119]};
        MenuScreen2.itemRows[17] = new String[] {ListView.titles[0], ListView.titles[1], ListView.titles[2], ListView.titles[3]};
    }

    /**
     * Returns the language code given to the constructor, for example "de", not a display title.
     */
    public String getTitle() {
        return language;
    }

    /**
     * Word-wraps each line to the width measured with the bitmap font, a centred line ("%C%")
     * stays centred on every line it is wrapped to.
     */
    public static String[] wrapList(String[] lines, Font font, int width, int height) {
        Vector wrapped = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The marker is removed before measuring, so the width check covers only the visible
            // text. It is added back to every output line taken from this input line.
            String prefix = "";
            if (line.startsWith("%C%")) {
                prefix = "%C%";
                line = line.substring(3);
            }
            String current = "";
            int start = 0;
            // Using `<=` makes an empty line run the loop once. For "", `end` becomes 0, `word` is
            // "", and one "" row is output, so blank lines in the help pages are kept.
            while (start <= line.length()) {
                // Words are split at single spaces. Two spaces in a row yield an empty word, which
                // keeps an extra space in the joined text.
                int end = line.indexOf(' ', start);
                if (end == -1) {
                    end = line.length();
                }
                String word = line.substring(start, end);
                String joined = current.length() == 0 ? word : current + " " + word;
                // A break happens only when `current` already holds text. A single word wider than
                // `width` is therefore placed alone on its line, unsplit. Example: if "A B" fits
                // but "A B C" does not, the output is "A B", then "C".
                if (current.length() > 0 && FontManager.instance.getStringWidth(joined, (byte) 1) > width) {
                    // The prefix is reapplied here, so every wrapped piece of a centred line is
                    // centred as well.
                    wrapped.addElement(prefix + current);
                    current = word;
                } else {
                    current = joined;
                }
                start = end + 1;
            }
            // The last, partly filled line is always added, so each input line yields at least one
            // output line.
            wrapped.addElement(prefix + current);
        }
        // The result array is sized to the number of wrapped lines and filled in order, so blank
        // and centred rows keep their places.
        String[] result = new String[wrapped.size()];
        wrapped.copyInto(result);
        return result;
    }
}
