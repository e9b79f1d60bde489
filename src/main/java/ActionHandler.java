/**
 * Receives the answer of a high score submission.
 */
public interface ActionHandler {
    public void setResult(byte resultCode, String result);
}
