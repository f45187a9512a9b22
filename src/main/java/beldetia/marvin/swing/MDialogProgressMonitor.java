/*
 * Shows progress of a long operation in a Swing ProgressMonitor dialog that is created lazily on
 * the first progress value and closed when the value reaches the maximum or a new run starts.
 * Dialog calls go to the event thread with invokeLater; getMonitor and close are synchronized
 * around the monitor field, and cancellation is kept in a volatile flag that outlives the dialog.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * A progress monitor that shows a progress dialog (with a Cancel button) over a component when
 * the operation takes long.
 */
public class MDialogProgressMonitor implements MProgressMonitor {
    private final Component parent;
    private final String message;
    private ProgressMonitor monitor = null;
    private int min = 0;
    private int max = 100;
    private String note = null;
    private volatile boolean canceled = false;

    /**
     * @param parent  the component the dialog belongs to
     * @param message the message shown in the dialog
     */
    public MDialogProgressMonitor(Component parent, String message) {
        this.parent = parent;
        this.message = message;
    }

    public MProgressMonitor newInstance() {
        return new MDialogProgressMonitor(parent, message);
    }

    public void initProgressMonitor(String note, int min, int max) {
        this.note = note;
        this.min = min;
        this.max = max;
        // Closes the previous run's dialog and clears the cancel flag; the new note, min and max
        // take effect when getMonitor next creates a dialog.
        close();
        canceled = false;
    }

    private synchronized ProgressMonitor getMonitor() {
        // In a headless environment no dialog is made and getMonitor returns null, so progress
        // values are dropped.
        if (monitor == null && !java.awt.GraphicsEnvironment.isHeadless()) {
            monitor = new ProgressMonitor(parent, message, note, min, max);
        }
        return monitor;
    }

    public void setProgressValue(final int value) {
        final ProgressMonitor m = getMonitor();
        if (m == null) {
            return;
        }
        if (m.isCanceled()) {
            canceled = true;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m.setProgress(value);
            }
        });
        // With max 100, a value of 100 or more closes the dialog; a later value opens a new one.
        if (value >= max) {
            close();
        }
    }

    public int getMaximum() {
        return max;
    }

    public void setMaximum(int max) {
        this.max = max;
        ProgressMonitor m = monitor;
        if (m != null) {
            m.setMaximum(max);
        }
    }

    public boolean isCanceled() {
        ProgressMonitor m = monitor;
        if (m != null && m.isCanceled()) {
            canceled = true;
        }
        return canceled;
    }

    private synchronized void close() {
        if (monitor != null) {
            final ProgressMonitor m = monitor;
            monitor = null;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    m.close();
                }
            });
        }
    }
}
