/*
 * Runs a MenuScreen's network requests on its own thread, one at a time. request() puts a request
 * into a single slot guarded by the screen's lock and wakes run(). run() takes the request,
 * performs it over HTTP through perform() and fetch(), and reports through the screen's
 * requestResult (0 done, 1 failed, 2 cancelled) and finishedRequest. shutdown() sets cancelled and
 * stopped and wakes the loop so that it ends.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The network worker of the "More games" screen: waits on the screen's lock for a request, runs it
 * over HTTP against the catalog server and answers through the screen.
 * Requests: 0 the catalog (networkUrl + "catalog?l=LANG": the group list, then lines
 * "group|key|title|extra text|extra link|icon", "game|key|title|text|link|icon|picture" and
 * "list|group,game,game,..."), 1 a game's text (networkUrl + "game?l=LANG&id=KEY"), 2 a game's picture
 * (networkUrl + "picture?id=KEY", a PNG), 3 the game's link sent to a phone number
 * (directUrl + "?from=DIRECTKEY&id=KEY&to=NUMBER&link=LINK", 200 when sent).
 */
public class NetworkThread extends Thread {
    /**
     * The type of the request posted or running, or -1 when there is none; it is static, so every
     * instance shares it.
     */
    public static int activeRequest = -1;
    public int timeLeft;
    /**
     * Checked after each read in fetch(); once it is true, run() reports 2 whatever perform() did.
     */
    public boolean cancelled;
    /**
     * The length of the download under way and the bytes read of it so far. Only request() resets
     * them, so fetch() relies on each request making a single download.
     */
    public int progressTotal;
    public int progressDone;
    /**
     * The waiting request as {Byte type, item}. A second request() before run() takes the first
     * one overwrites it.
     */
    public Object[] pendingRequest;
    private MenuScreen screen;
    private String networkUrl;
    private String directUrl;
    private String directKey;
    private boolean stopped;

    public NetworkThread(MenuScreen screen, String networkUrl, String directUrl, String directKey) {
        this.screen = screen;
        this.networkUrl = networkUrl;
        this.directUrl = directUrl;
        this.directKey = directKey;
    }

    public void request(byte type, Object[] item) {
        synchronized (screen.lock) {
            pendingRequest = new Object[] {new Byte(type), item};
            activeRequest = type;
            timeLeft = 20000;
            cancelled = false;
            progressTotal = 0;
            progressDone = 0;
            screen.lock.notify();
        }
    }

    /**
     * cancelled is set before the lock is taken, so a download in progress, which does not hold
     * the lock, stops at its next read; notify() then wakes a waiting run() so that it sees
     * stopped.
     */
    public void shutdown() {
        cancelled = true;
        synchronized (screen.lock) {
            stopped = true;
            screen.lock.notify();
        }
    }

    public void run() {
        while (!stopped) {
            Object[] next;
            synchronized (screen.lock) {
                // Waits only when nothing is pending, so a request posted while the previous one
                // ran is taken at once. After an interrupt or a stop the slot may still be null,
                // which the check below skips.
                if (pendingRequest == null && !stopped) {
                    try {
                        screen.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                next = pendingRequest;
                pendingRequest = null;
            }
            if (next != null) {
                byte type = ((Byte) next[0]).byteValue();
                activeRequest = type;
                byte result = 0;
                try {
                    perform(type, (Object[]) next[1]);
                } catch (Exception e) {
                    // Any exception counts as a failure, including a status other than 200 and a
                    // malformed catalog line.
                    result = 1;
                }
                screen.requestResult = cancelled ? 2 : result;
                screen.finishedRequest = type;
                activeRequest = -1;
            }
        }
    }

    private void perform(byte type, Object[] item) throws Exception {
        if (type == 0) {
            String[] lines = MenuScreen.vectorToArray(MenuScreen.splitString(new String(fetch(networkUrl + "catalog?l=" + screen.language), "UTF-8"), '\n'));
            Vector games = new Vector();
            Vector groups = new Vector();
            Vector lists = new Vector();
            for (int i = 1; i < lines.length; i++) {
                Vector fields = MenuScreen.splitString(lines[i], '|');
                if ("list".equals(fields.elementAt(0))) {
                    lists.addElement(fields.elementAt(1));
                } else {
                    // The fields after the kind fill the slots in order, with empty fields as
                    // null: "game|K|T||L|I|P" gives {K, T, null, L, I, P}. More than six fields
                    // after the kind throws. Any kind other than game goes to groups.
                    Object[] entry = new Object[6];
                    for (int j = 1; j < fields.size(); j++) {
                        entry[j - 1] = "".equals(fields.elementAt(j)) ? null : fields.elementAt(j);
                    }
                    ("game".equals(fields.elementAt(0)) ? games : groups).addElement(entry);
                }
            }
            screen.buildMenu(toArray(games), toArray(groups), lines[0], toArray(lists));
        } else if (type == 1) {
            screen.checkTarget(type, item);
            item[2] = new String(fetch(networkUrl + "game?l=" + screen.language + "&id=" + item[0]), "UTF-8");
        } else if (type == 2) {
            screen.checkTarget(type, item);
            screen.resetOtherImages();
            // a picture that can't be had shows the lock icon instead of being asked for again
            item[5] = "not";
            item[5] = fetch(networkUrl + "picture?id=" + item[0]);
        } else {
            // Any other type sends the link: the number typed in screen.input and the game's link
            // (item[3]) are percent-encoded. Only the 200 status matters, and the body is ignored.
            fetch(directUrl + "?from=" + directKey + "&id=" + item[0] + "&to=" + encode(screen.input.getString()) + "&link=" + encode((String) item[3]));
        }
    }

    /** The value percent-encoded for a query, as UTF-8. */
    private static String encode(String value) throws IOException {
        StringBuffer encoded = new StringBuffer();
        byte[] bytes = value.getBytes("UTF-8");
        for (int i = 0; i < bytes.length; i++) {
            // Masked to 0-255 so that bytes of multi-byte characters are not sign-extended: é is
            // C3 A9 in UTF-8 and becomes %C3%A9, and a space becomes %20.
            char c = (char) (bytes[i] & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) {
                encoded.append(c);
            } else {
                encoded.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return encoded.toString();
    }

    private byte[] fetch(String url) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        InputStream in = null;
        try {
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            progressTotal = (int) connection.getLength();
            byte[] data = new byte[progressTotal];
            in = connection.openInputStream();
            while (progressDone < progressTotal) {
                int count = in.read(data, progressDone, progressTotal - progressDone);
                // A stream that ends before the declared length, or a cancel, aborts the download;
                // the finally block still closes both the stream and the connection.
                if (count < 0 || cancelled) {
                    throw new IOException();
                }
                progressDone += count;
            }
            return data;
        } finally {
            if (in != null) {
                in.close();
            }
            connection.close();
        }
    }

    private static Object[] toArray(Vector v) {
        Object[] array = new Object[v.size()];
        v.copyInto(array);
        return array;
    }
}
