package beldetia.clustering.gui;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * The progress monitor popped up during a clustering when no progress panel is shown.
 */
public class JKProgressMonitor extends ProgressMonitor {

    public JKProgressMonitor(Component parent, String message, String note, int min, int max) {
        super(parent, message, note, min, max);
    }
}
