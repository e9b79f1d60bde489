import javax.microedition.lcdui.Display;

/**
 * Host of the application's display and texts
 *
 */
public interface DisplayHost {  
    public String getTitle();
    /**
     * Looks up a property of the host application by its key.
     */
    public String getProperty(String key);
    public Display getDisplay();
    public void exitApp();
    public void platformRequest(String url);
}
