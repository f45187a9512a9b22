package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistError;
import beldetia.util.BrowserLauncher;

import java.io.IOException;

/**
 * Opens a page in the system's web browser for the Alchemist tools; a failure is shown to the user
 * in an error dialog.
 */
public class AlchemistBrowserLauncher {

    private AlchemistBrowserLauncher() {
    }

    /**
     * Opens the given URL in the system's web browser.
     *
     * @param url the page to open
     */
    public static void launchBrowser(String url) {
        try {
            BrowserLauncher.openURL(url);
        } catch (IOException e) {
            AlchemistError.showError("Cannot open the web browser for " + url, e);
        }
    }
}
