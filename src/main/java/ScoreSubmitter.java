/**
 * Sends a high score to the score server.
 */
public class ScoreSubmitter {
    private ActionHandler handler;

    public ScoreSubmitter(ActionHandler handler) {
        this.handler = handler;
    }

    public void submit(String url, String game, String name, int score, int count) {
    }
}
