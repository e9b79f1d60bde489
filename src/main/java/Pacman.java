import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas, shows it and starts its thread.
 */
public class Pacman extends MIDlet {
    public static PacmanCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new PacmanCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop(true);
        canvas = null;
    }
}
