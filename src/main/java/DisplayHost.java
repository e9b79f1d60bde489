import javax.microedition.lcdui.Display;

/**
 * Host of the application's display and texts
 *
 */
public interface DisplayHost {  
    public String getTitle();
    public String translate(String s);
    public Display getDisplay();
    public void repaint2();
    public void showMessage(String messageStr);
}
