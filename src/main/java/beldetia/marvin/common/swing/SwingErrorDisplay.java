package beldetia.marvin.common.swing;

import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.HourglassHandler;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows errors and warnings in message dialogs over a component (or on the standard error
 * output when there is no display).
 */
public class SwingErrorDisplay implements ErrorDisplay {
    private final Component parent;
    private final JApplet applet;

    /**
     * @param parent    the component the dialogs belong to
     * @param applet    the applet the component runs in, or null
     * @param owner     the panel that owns the component (its wait cursor handler)
     */
    public SwingErrorDisplay(Component parent, JApplet applet, HourglassHandler owner) {
        this.parent = parent;
        this.applet = applet;
    }

    public void error(String message, Throwable t) {
        show(message, t, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void error(Throwable t) {
        error(t.getClass().getName(), t);
    }

    public void warning(String message, Throwable t) {
        show(message, t, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    public void firewallError(SecurityException e, String what) {
        StringBuilder sb = new StringBuilder("Operation not permitted");
        if (what != null) {
            sb.append(": cannot access ").append(what);
        }
        if (applet != null) {
            sb.append("\nThe applet is not allowed to do this (security restriction).");
        }
        show(sb.toString(), e, "Security error", JOptionPane.ERROR_MESSAGE);
    }

    private void show(String message, Throwable t, final String title, final int type) {
        StringBuilder sb = new StringBuilder(message != null ? message : "");
        if (t != null && t.getMessage() != null && (message == null || message.indexOf(t.getMessage()) < 0)) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(t.getMessage());
        }
        final String text = sb.toString();
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + text);
            if (t != null) {
                t.printStackTrace();
            }
            return;
        }
        Runnable r = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(parent, text, title, type);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
