/**
 * The network worker of the "More games" screen.
 */
public class NetworkThread extends Thread {
    public static int activeRequest = -1;
    public int timeLeft;
    public boolean cancelled;
    public int progressTotal;
    public int progressDone;
    public Object[] pendingRequest;
    private MenuScreen screen;

    public NetworkThread(MenuScreen screen, String networkUrl, String directUrl, String directKey) {
        this.screen = screen;
    }

    public void request(byte type, Object[] item) {
    }

    public void shutdown() {
    }
}
