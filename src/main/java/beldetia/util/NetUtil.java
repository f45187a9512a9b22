package beldetia.util;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Desktop;
import java.net.URI;

/**
 * Network helpers.
 */
public class NetUtil {

    private NetUtil() {
    }

    /**
     * Opens a URL in the system's web browser. Errors are reported on the standard error.
     */
    public static void openURL(String url) {
        if (url == null) {
            return;
        }
        try {
            if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url.trim()));
                return;
            }
        } catch (Exception e) {
            // the desktop could not open it; the browser launcher is tried below
        }
        try {
            new BrowserLauncher().openURLinBrowser(url.trim());
        } catch (Exception e) {
            System.err.println("Cannot open " + url + ": " + e.getMessage());
        }
    }
}
