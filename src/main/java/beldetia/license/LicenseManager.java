package beldetia.license;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import beldetia.util.NetUtil;

/**
 * Licence functions for the graphical programs: licence checks, setting the licence file,
 * and the panel that tells the user a licence is missing.
 */
public class LicenseManager {

    private LicenseManager() {
    }

    /**
     * Tells whether a product is licensed.
     */
    public static boolean isLicensed(String product) {
        return LicenseHandler.getInstance().isLicensed(product);
    }

    /**
     * Reads the licences again.
     */
    public static void refresh() {
        LicenseHandler.getInstance().refresh();
    }

    /**
     * Sets the licence file.
     */
    public static void setLicenseFile(String path) {
        LicenseHandler.getInstance().setLicenseFile(path);
    }

    /**
     * Sets the licence from the content of a licence file.
     */
    public static void setLicense(String licenseFileContent) {
        LicenseHandler.getInstance().setLicense(licenseFileContent);
    }

    /**
     * Returns a panel that explains the licence problem of an exception.
     */
    public static JComponent getLicenseExceptionPanel(LicenseException e) {
        String product = e.getProduct();
        if (product != null) {
            return getLicenseExceptionPanel(product);
        }
        return createPanel(escape(e.getMessage()).replace("\n", "<br>\n"));
    }

    /**
     * Returns a panel telling that no valid licence was found for a product.
     */
    public static JComponent getLicenseExceptionPanel(String product) {
        LicenseExceptionHandler h = LicenseExceptionHandler.getInstance();
        String html = escape(h.getProblemMessage()) + ".<br>\n"
            + "Product name: " + escape(product) + "<br>\n"
            + "License path: <em>" + escape(LicenseHandler.getInstance().getLastLicensePath())
            + "</em><br>\n"
            + LicenseExceptionHandler.LICENSE_CONTACT_HTML;
        return createPanel(html);
    }

    private static JComponent createPanel(String html) {
        JEditorPane pane = new JEditorPane("text/html", "<html><body>" + html + "</body></html>");
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setBackground(UIManager.getColor("Panel.background"));
        pane.addHyperlinkListener(ev -> {
            if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED && ev.getURL() != null) {
                NetUtil.openURL(ev.getURL().toString());
            }
        });
        return pane;
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
