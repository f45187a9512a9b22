/*
 * A progress page for the structure-checking task: on entry it reads the run settings from the
 * shared state, builds a text summary, and enables the report button only when a report
 * destination is set. Running clones the configured task on the event thread, can attach a
 * property-change listener, starts the clone and begins periodic refresh, which shows the task's
 * status text in the bottom line. The result area toggles between the inherited result list and a
 * log view with a clipboard-copy button, and leaving the page restores the list.
 */
package beldetia.alchemist.structurechecker;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.structurechecker.log.StructureCheckerLog;
import beldetia.alchemist.structurechecker.log.StructureCheckerLogView;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class StructureCheckerProgressPanel extends ProgressPanel {

    private static final long serialVersionUID = 6593349912834138251L;
    /**
     * These labels double as the action commands checked in the result button's listener: no
     * explicit command is set, so a JButton reports its current text.
     */
    private static final String SHOW_LOG = "Show Report";
    private static final String CLOSE_LOG = "Close Report";

    /**
     * Kept so that setEditorComponent can remove the previous component before adding a new one.
     */
    private JComponent editorComponent = null;
    private JPanel editorPanel = null;

    private JButton showLogButton = null;

    private JButton copyLogButton = null;

    private StructureCheckerLogView logView = null;

    public StructureCheckerProgressPanel(final Action _doneAction, final AlchemistTask _task) {
        super(_doneAction, _task);
    }

    /* (non-Javadoc)
     * @see beldetia.alchemist.commonpages.ProgressPanel#enterPage(beldetia.alchemist.utils.AlchemistState)
     */
    @Override
    public void enterPage(final AlchemistState _state) {
        super.enterPage(_state);

        // The casts assume earlier pages stored these types; inputFiles must be non-null and hold
        // File objects, since the loop below dereferences and casts every element.
        final Object[] inputFiles = (Object[]) _state.getProperty("FileListHandlerPanel_InputFileList");
        final String outputPath = (String) _state.getProperty("OutputFilePath");
        final String errorPath = (String) _state.getProperty("ProblemFilePath");
        Boolean ignoreFixers = (Boolean) _state.getProperty("IgnoreFixers");
        Boolean askOnProblem = (Boolean) _state.getProperty("AskOnProblem");
        final String logFilePath = (String) _state.getProperty("LogFilePath");
        final String logFieldName = (String) _state.getProperty("LogFieldName");
        final String operationMode = (String) _state.getProperty("OperationMode");
        final Integer checkerCount = (Integer) _state.getProperty("CheckerPanel_CheckerCount");

        // Missing flags fall back to defaults: fixers are not ignored and the user is asked on
        // problems.
        if (ignoreFixers == null) {
            ignoreFixers = false;
        }
        if (askOnProblem == null) {
            askOnProblem = true;
        }

        // Each path is prefixed by a tab and ends with a newline, so two files give "Input
        // files:\t/a\n\t/b\n".
        String message = "Input files:";
        for (int i = 0; i < inputFiles.length; i++) {
            message += "\t" + ((File) inputFiles[i]).getAbsolutePath() + "\n";
        }
        // Any non-null errorPath, even an empty one, selects "Separated" and the "Accepted file"
        // label, but the discarded line only appears when the path is not blank.
        message += "\nOutput type: \t" + (errorPath != null ? "Separated" : "Single") + "\n";
        message += (errorPath != null ? "\nAccepted file:\t" : "\nOutput file:\t") + outputPath + "\n";
        if (errorPath != null && errorPath.trim().length() > 0) {
            message += "\nDiscarded file: " + errorPath + "\n";
        }
        message += "\nOperation mode: " + operationMode + "\n";
        // A report file path takes precedence over a field name; with neither set, the report
        // button is disabled.
        if (logFilePath != null && logFilePath.trim().length() > 0) {
            message += "\nReport file: \t" + logFilePath + "\n";
            getResultButton().setEnabled(true);
        } else if (logFieldName != null && logFieldName.trim().length() > 0) {
            message += "\nReport will be saved to structure as \"" + logFieldName + "\" field.\n";
            getResultButton().setEnabled(true);
        } else {
            message += "\nNo report.\n";
            getResultButton().setEnabled(false);
        }
        // A missing checker count is printed as "null" by string concatenation.
        message += "\nNumber of checkers: " + checkerCount + "\n";

        setMessage(message, 0);
        setOutputFilePath(outputPath);

        // The horizontal glue pushes the copy and report buttons to the right edge, with a 5-pixel
        // gap between them.
        final JPanel customResult = new JPanel();
        customResult.setOpaque(false);
        customResult.setLayout(new BoxLayout(customResult, BoxLayout.X_AXIS));
        customResult.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        customResult.add(Box.createHorizontalGlue());
        customResult.add(getCopyLogButton());
        customResult.add(Box.createHorizontalStrut(5));
        customResult.add(getResultButton());

        setResultCustomPanel(customResult);

    }

    /**
     * Returns null until runTask has created the first clone.
     */
    StructureCheckerTask getCurrentTask() {
        return (StructureCheckerTask) currentTask;
    }

    @Override
    public void runTask() {
        runTask(Thread.NORM_PRIORITY);
    }

    @Override
    public void runTask(final int priority) {
        runTask(priority, null);
    }

    /**
     * Progress reset happens on the calling thread, while creating and starting the task is
     * deferred to the Swing event thread. Each run works on a fresh clone of the template task, so
     * the listener is attached only to that run.
     */
    public void runTask(final int priority, final PropertyChangeListener listener) {

        setProgressValue(0);
        setMessage("Initializing...", 1);
        setBottomText("Initializing...");

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                currentTask = (AlchemistTask) task.clone();
                if (listener != null) {
                    ((StructureCheckerTask) currentTask).getPropertyChangeSupport().addPropertyChangeListener(listener);
                }
                currentTask.go(priority);

                startRefresh();
            }
        });

    }

    /**
     * Changes the template task, not currentTask.
     */
    public void setDefaultOperation(final StructureCheckerTask.UserOperation _operation) {
        ((StructureCheckerTask) task).setDefaultUserOperation(_operation);
    }

    /**
     * Returns the editor panel.
     * 
     * @return the editor panel
     */
    protected JPanel getEditorPanel() {
        // Created once with BorderLayout so the editor component fills the centre.
        if (editorPanel == null) {
            editorPanel = new JPanel(new BorderLayout());
        }
        return editorPanel;
    }

    /**
     * Sets the panel below the progress panel available if editing a fixer
     * operation is needed.
     * 
     * @param _component
     *            the component that provide setting for fixers
     */
    public void setEditorComponent(final JComponent _component) {
        // Removing the old component keeps a single child in the centre slot.
        if (editorComponent != null) {
            getEditorPanel().remove(editorComponent);
        }
        editorComponent = _component;
        getEditorPanel().add(editorComponent, BorderLayout.CENTER);
    }

    public void showEditorPanel() {
        // dummyPanel is reassigned so that whatever later removes the centre panel removes the
        // editor panel.
        getContentPanel().remove(dummyPanel);
        dummyPanel = getEditorPanel();
        getContentPanel().add(dummyPanel, BorderLayout.CENTER);
        revalidate();
        updateUI();
    }

    public void hideEditorPanel() {
        // Returns to whatever layout the parent uses for the current state.
        setPanelState(currentState);
    }

    /*
     * (non-Javadoc)
     * @see
     * beldetia.alchemist.commonpages.ProgressPanel#refreshInformations()
     */
    @Override
    public void refreshInformations() {
        super.refreshInformations();
        // Assumes a task is running; refresh is only started after currentTask is set in runTask.
        setBottomText(((StructureCheckerTask) currentTask).getStatusText());
    }

    /*
     * (non-Javadoc)
     * @see
     * beldetia.alchemist.commonpages.ProgressPanel#setPanelState(int)
     */
    @Override
    public void setPanelState(final int _state) {
        super.setPanelState(_state);
        // The bottom text is shown only in state 1, and is blank when no task has been run yet.
        setBottomTextVisible(_state == 1);
        setBottomText(currentTask == null ? "" : ((StructureCheckerTask) currentTask).getStatusText());
    }

    @Override
    public void leavePage(final AlchemistState _state) {
        // Uses the field directly; it is non-null because enterPage already called
        // getResultButton. This mirrors the close branch so the next visit starts with the result
        // list rather than the report.
        showLogButton.setText(SHOW_LOG);
        getCopyLogButton().setVisible(false);
        getResultPanel().setVisible(false);
        getResultPanel().remove(getLogView());
        getResultView().clear();
        getResultPanel().add(getResultScrollPanel());
        getResultPanel().setVisible(true);
    }

    /**
     * @return log view
     */
    private StructureCheckerLogView getLogView() {
        if (logView == null) {
            logView = new StructureCheckerLogView();
        }
        return logView;
    }

    /**
     * @return log view showing the log of the current task
     */
    private StructureCheckerLogView getInitializedLogView() {
        // The log is reloaded from the current task each time the view opens, so it shows the log
        // as it is at that moment.
        getLogView().showLog(getCurrentTask().getLog());
        return getLogView();
    }

    /**
     * @return copy log button
     */
    private JButton getCopyLogButton() {
        if (copyLogButton == null) {
            copyLogButton = new JButton(new AbstractAction("Copy to Clipboard") {
                /* (non-Javadoc)
                 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                 */
                public void actionPerformed(final ActionEvent e) {
                    // saveLog writes the log into memory, and toString decodes it with the
                    // platform default charset; the StringSelection serves as both clipboard
                    // contents and owner.
                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try {
                        StructureCheckerLog.saveLog(output, getCurrentTask().getLog());
                        final StringSelection text = new StringSelection(output.toString());
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
                    } catch (final IOException e1) {
                        // nothing is copied if the log cannot be written
                    }

                }
            });
            // Stays hidden until the report view is opened.
            copyLogButton.setVisible(false);
        }
        return copyLogButton;
    }

    /* (non-Javadoc)
     * @see beldetia.alchemist.commonpages.ProgressPanel#getResultButton()
     */
    @Override
    protected JButton getResultButton() {
        // Overrides the parent's result button, so the parent places this toggle. It is created
        // once and reused across visits.
        if (showLogButton == null) {
            showLogButton = new JButton(SHOW_LOG);
            showLogButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    // Compares the button's current label, so the same button alternately opens
                    // and closes the report.
                    if (e.getActionCommand().equalsIgnoreCase(SHOW_LOG)) {
                        showLogButton.setText(CLOSE_LOG);
                        getCopyLogButton().setVisible(true);
                        getResultPanel().setVisible(false);
                        getResultPanel().remove(getResultScrollPanel());
                        getResultPanel().add(getInitializedLogView(), BorderLayout.CENTER);
                        getResultPanel().setVisible(true);
                    } else {
                        showLogButton.setText(SHOW_LOG);
                        getCopyLogButton().setVisible(false);
                        getResultPanel().setVisible(false);
                        getResultPanel().remove(getLogView());
                        // Clears the result list before putting its scroll panel back.
                        getResultView().clear();
                        getResultPanel().add(getResultScrollPanel());
                        getResultPanel().setVisible(true);
                    }
                }
            });
        }
        return showLogButton;
    }
}
