import java.io.InputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends a high score to the score server, on its own thread.
 * GET url?g=game&n=name&s=score&c=count answers the ranking as "sender's rank,count,rank,name,score,...".
 * The handler gets 1 and the ranking, or -1 server not reached, -2 score refused (an HTTP error),
 * -3 invalid answer, -4 connection not allowed.
 */
public class ScoreSubmitter implements Runnable {
    private ActionHandler handler;
    private String request;

    public ScoreSubmitter(ActionHandler handler) {
        this.handler = handler;
    }

    public void submit(String url, String game, String name, int score, int count) {
        this.request = new StringBuffer().append(url).append("?g=").append(game).append("&n=").append(name.replace(' ', '+'))
                .append("&s=").append(score).append("&c=").append(count).toString();
        new Thread(this).start();
    }

    public void run() {
        HttpConnection conn = null;
        InputStream in = null;
        byte code;
        // the game keeps the ranking and saves it with writeUTF: a failure answers "", not null
        String result = "";
        try {
            conn = (HttpConnection) Connector.open(this.request);
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                code = -2;
            } else {
                in = conn.openInputStream();
                StringBuffer sb = new StringBuffer();
                int c;
                while ((c = in.read()) != -1) {
                    sb.append((char) c);
                }
                String answer = sb.toString();
                // sender's rank, count, then count rank/name/score triples
                int fields = 1;
                for (int i = answer.indexOf(','); i != -1; i = answer.indexOf(',', i + 1)) {
                    ++fields;
                }
                int first = answer.indexOf(',') + 1;
                int second = answer.indexOf(',', first);
                if (fields == 2 + 3 * Integer.parseInt(answer.substring(first, second < 0 ? answer.length() : second))) {
                    code = 1;
                    result = answer;
                } else {
                    code = -3;
                }
            }
        } catch (SecurityException e) {
            code = -4;
        } catch (IOException e) {
            code = -1;
        } catch (RuntimeException e) {
            code = -3;
        } finally {
            try {
                if (in != null) in.close();
                if (conn != null) conn.close();
            } catch (IOException e) {
            }
        }
        this.handler.setResult(code, result);
    }
}
