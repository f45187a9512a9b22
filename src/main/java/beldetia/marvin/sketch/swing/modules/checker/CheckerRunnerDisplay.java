package beldetia.marvin.sketch.swing.modules.checker;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.util.DotfileUtil;

/**
 * Runs the structure checkers on the molecule of the sketch panel. A check
 * that takes longer than half a second shows a dialog with its progress,
 * where it can be canceled. The checkers are those of the user's checker
 * configuration, or of the default one.
 */
public class CheckerRunnerDisplay {

    private static final String DEFAULT_CONFIG = "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml";
    private static final String IN_PROGRESS_MESSAGE = "Structure checking in progress, please wait...";
    private static final String PROGRESS_COMPLETED = "Checking completed.";
    private static final String DIALOG_TITLE = "Structure Checker";

    protected final SketchPanel sketch;
    protected CheckerRunner runner = null;
    /** Calls {@link #progressCheckPerformed()} while the dialog is shown. */
    protected final Timer progressCheckTimer;
    protected boolean runMode = false;
    protected boolean canceled = false;
    /** The results of the last check, null if it was canceled. */
    protected List<StructureCheckerResult> resultList = null;
    protected Runnable dialogDisplayerRunnable = null;

    private JDialog dialog;
    private JButton closeButton;
    private JProgressBar progressBar;
    private JLabel messageLabel;

    public CheckerRunnerDisplay(SketchPanel sketch) {
        this.sketch = sketch;
        progressCheckTimer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                progressCheckPerformed();
            }
        });
    }

    /**
     * Gets the runner of the checks, created from the checker configuration at
     * first use.
     */
    public synchronized CheckerRunner getRunner() {
        if (runner == null) {
            runner = new CheckerRunnerImpl(new XMLBasedConfigurationReader(openConfiguration()));
        }
        return runner;
    }

    /**
     * Drops the runner, so the configuration is read again by the next check.
     */
    public synchronized void resetRunner() {
        runner = null;
    }

    private InputStream openConfiguration() {
        File f = DotfileUtil.getDotFile("/" + sketch.getUserSettings().getCheckerConfigFileName());
        if (f != null && f.exists()) {
            try {
                return new FileInputStream(f);
            } catch (FileNotFoundException e) {
                // the default configuration is used
            }
        }
        return CheckerRunnerDisplay.class.getResourceAsStream(DEFAULT_CONFIG);
    }

    /**
     * Checks the molecule of the panel and waits for the end of the check.
     */
    public synchronized void start() {
        getRunner().setMolecule(sketch.getMol());
        canceled = false;
        setRunMode(true);
        getRunner().check();
        new Thread(getDialogDisplayerRunnable()).start();
        try {
            wait();
        } catch (InterruptedException e) {
        }
        if (runMode) {
            getDialog().setVisible(true);
        }
    }

    /**
     * Ends the check (canceling it if it still runs) and closes the dialog.
     */
    protected synchronized void stop() {
        if (getRunner().isChecking()) {
            getRunner().cancel();
        }
        progressCheckTimer.stop();
        setRunMode(false);
        resultList = canceled ? null : getRunner().getResultList();
        hideDialog();
        notify();
    }

    protected void setRunMode(boolean runMode) {
        this.runMode = runMode;
        getCloseButton().setText(runMode ? "Cancel" : "Close");
        getProgressBar().setVisible(runMode);
        getMessageLabel().setText(runMode ? IN_PROGRESS_MESSAGE : PROGRESS_COMPLETED);
    }

    protected String getDialogTitle() {
        return DIALOG_TITLE;
    }

    /**
     * Waits half a second; then a check still running gets its progress
     * dialog, and a finished one is closed.
     */
    protected Runnable getDialogDisplayerRunnable() {
        if (dialogDisplayerRunnable == null) {
            dialogDisplayerRunnable = new Runnable() {
                public void run() {
                    synchronized (CheckerRunnerDisplay.this) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                        } finally {
                            if (getRunner().isChecking()) {
                                progressCheckTimer.start();
                                CheckerRunnerDisplay.this.notify();
                            } else {
                                stop();
                            }
                        }
                    }
                }
            };
        }
        return dialogDisplayerRunnable;
    }

    /**
     * Shows the progress of the check; stops at its end.
     */
    protected void progressCheckPerformed() {
        CheckerRunner r = getRunner();
        if (r.isChecking()) {
            int length = r.getProgessLength();
            int percent = length > 0 ? (int) ((float) r.getCurrent() / length * 100) : 0;
            getProgressBar().setValue(percent);
            getProgressBar().setString("Processing: " + r.getCurrentCheckerName());
        } else {
            stop();
        }
    }

    protected JDialog getDialog() {
        if (dialog == null) {
            Window w = SwingUtilities.getWindowAncestor(sketch);
            dialog = new JDialog(w, getDialogTitle(), java.awt.Dialog.ModalityType.APPLICATION_MODAL);
            JPanel p = new JPanel(new BorderLayout(5, 5));
            p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            p.add(getMessageLabel(), BorderLayout.NORTH);
            p.add(getProgressBar(), BorderLayout.CENTER);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(getCloseButton());
            p.add(buttons, BorderLayout.SOUTH);
            dialog.setContentPane(p);
            dialog.pack();
            dialog.setLocationRelativeTo(sketch);
        }
        return dialog;
    }

    protected void hideDialog() {
        if (dialog != null) {
            dialog.setVisible(false);
        }
    }

    protected JButton getCloseButton() {
        if (closeButton == null) {
            closeButton = new JButton("Close");
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (runMode) {
                        canceled = true;
                        stop();
                    } else {
                        hideDialog();
                    }
                }
            });
        }
        return closeButton;
    }

    protected JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
        }
        return progressBar;
    }

    protected JLabel getMessageLabel() {
        if (messageLabel == null) {
            messageLabel = new JLabel(IN_PROGRESS_MESSAGE);
        }
        return messageLabel;
    }
}
