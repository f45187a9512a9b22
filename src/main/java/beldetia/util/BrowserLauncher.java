package beldetia.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens web pages in the system's browser.
 */
public class BrowserLauncher {

    /**
     * A script that starts the browser with the URL as its argument, or null.
     */
    private static String scriptToRunBrowser = null;

    private BrowserLauncher() {
    }

    /**
     * Sets a script that starts the browser with the URL as its argument; it is used when the
     * file exists.
     */
    public static void setScriptToRunBrowser(String path) {
        scriptToRunBrowser = path;
    }

    /**
     * Opens a URL in the system's web browser.
     * @throws IOException if no browser can be started
     */
    public static void openURL(String url) throws IOException {
        String script = scriptToRunBrowser;
        if (script != null && new java.io.File(script).isFile()) {
            new ProcessBuilder(script, url.trim()).start();
            return;
        }
        try {
            if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url.trim()));
                return;
            }
            new edu.stanford.ejalbert.BrowserLauncher().openURLinBrowser(url.trim());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot open " + url + ": " + e.getMessage(), e);
        }
    }
}
