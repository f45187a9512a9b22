package beldetia.alchemist.commonpages;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Simple progress panel for displaying the progress of running task.
 */
public class ProgressPanel extends AlchemistPage {
	private static final long serialVersionUID = -5032783126037811156L;
	public static final int STATE_SUMMARY = 0;
	public static final int STATE_PROGRESS = 1;
	public static final int STATE_RESULT = 2;
	protected int currentState = STATE_SUMMARY;
	public static final String DEFAULT_PROGRESS_CAPTION = "Operation in progress...";
	private final Action doneAction;
	private final Timer timer;
	public static final int DELAY = 500; // milliseconds.
	public static final String SHOW_RESULTS = "Show results";
	public static final String CLOSE_RESULTS = "Close results";
	//Progress panel
	private JPanel processingPanel = null;
	private JProgressBar progressBar = null;
	private JLabel statusLabel = null;
	private JButton cancelButton = null;
	//Summary panel
	private JPanel summaryPanel = null;
	private JLabel summaryCaption = null;
	private JScrollPane summaryScrollPane = null;
	private JTextArea summaryDetails = null;
	//Result panel
	private JPanel resultPanel = null;
	private JLabel resultCaption = null;
	private JScrollPane resultScrollPanel = null;
	private JTextArea resultDetails = null;
	protected JPanel dummyPanel;
	private AlchemistMoleculeView resultView = null;
	private JButton resultButton = null;
	private String outputFilePath = "";
	private JPanel contentPanel = null;
	protected final AlchemistTask task;
	protected AlchemistTask currentTask = null;
	/**
	 * Constructor of the progress panel.
	 * @param doneAction the action which is invoked after the task is done.
	 * @param task the executed task.
	 */
	public ProgressPanel(final Action doneAction, final AlchemistTask task) {
		this.doneAction = doneAction;
		this.task = task;
		timer = new Timer(DELAY, new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					refreshInformations();
					// currentTask is set by runTask before startRefresh starts the timer, so this
					// listener never runs before a task exists.
					if(currentTask.isDone() || currentTask.isCanceled()) {
						// Stopped before notifying doneAction so that the done action and the
						// switch to the result state happen once per run.
						timer.stop();
						doneAction.actionPerformed(new ActionEvent(this, 1, "DONE"));
						// Deferred so the result message and panel switch run after any refresh
						// queued by refreshInformations on this same tick.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								setMessage(currentTask.getMessage(), STATE_RESULT);
								setPanelState(STATE_RESULT);
							}
						});
					}
				}
			});
		initialize();
	}

	/**
	 * Initialize all visible components of the panel.
	 */
	protected void initialize() {
		// dummyPanel must be set before getContentPanel, which adds it to the content panel on
		// first creation.
		dummyPanel = getSummaryPanel();
		this.setLayout(new BorderLayout());
		this.setSize(new Dimension(328, 276));
		this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5,5,5,5), BorderFactory.createLineBorder(SystemColor.controlDkShadow, 1)));
		this.add(getContentPanel(), BorderLayout.CENTER);
		// Built eagerly so setCaption, setMessage and setPanelState can use statusLabel,
		// progressBar and resultCaption without null checks.
		getProcessingPanel();
		getResultPanel();
	}

	/**
	 * Initializes and runs the task at normal priority.
	 */
	public void runTask() {
		runTask(Thread.NORM_PRIORITY);
	}

	/**
	 * Initializes and runs the task at given priority.
	 * @param priority the priority of the task.
	 */
	public void runTask(final int priority) {
		//Always clone the task
		currentTask = (AlchemistTask)task.clone();
		currentTask.go(priority);
		startRefresh();
	}

	/**
	 * Sets up the progress panel for executing tasks.
	 */
	protected void startRefresh() {
		setProgressValue(0);
		// A length of zero means the total is unknown; the bar spins without a percentage, and
		// refreshInformations then skips the division by zero.
		if(currentTask.getLengthOfTask() == 0) {
			progressBar.setIndeterminate(true);
			progressBar.setStringPainted(false);
		} else {
			progressBar.setIndeterminate(false);
			progressBar.setStringPainted(true);
		}
		timer.start();
	}

	public boolean isCorrect() {
		// Only the summary state counts as correct, so the page is valid before a run starts and
		// not while progress or results are shown.
		return (currentState == STATE_SUMMARY);
	}

	public void enterPage(final AlchemistState state) {
		// The caption for the progress state is reset on entry so a caption left by a previous run
		// is not shown.
		setCaption(DEFAULT_PROGRESS_CAPTION, STATE_PROGRESS);
		setPanelState(STATE_SUMMARY);
		// Puts the text results back in the center in case leavePage removed the molecule view
		// from it.
		getResultPanel().add(getResultScrollPanel(), BorderLayout.CENTER);
	}

	public void leavePage(final AlchemistState state) {
		getResultButton().setText(SHOW_RESULTS);
		// The view is removed and cleared so the next visit starts with the text results and no
		// stale molecules.
		getResultPanel().remove(getResultView());
		getResultView().clear();
	}

	/**
	 * Returns the panel intended to display the running progress of the task.
	 * @return panel for displaying progress.
	 */
	protected JPanel getProcessingPanel() {
		if(processingPanel == null) {
			statusLabel = new JLabel();
			statusLabel.setText(DEFAULT_PROGRESS_CAPTION);
			statusLabel.setAlignmentX(0.5f);
			statusLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
			statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
			processingPanel = new JPanel();
			// The panel is not null here: the field was assigned on the line above, so the
			// recursive getter call returns it and the BoxLayout targets this same panel.
			processingPanel.setLayout(new BoxLayout(getProcessingPanel(), BoxLayout.Y_AXIS));
			processingPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));
			processingPanel.add(getProgressBar(), null);
			processingPanel.add(statusLabel, null);
			processingPanel.add(getCancelButton(), null);
			processingPanel.setBackground(Color.WHITE);
		}
		return processingPanel;
	}
	/**
	 * Returns the progress bar.
	 * @return progress bar.
	 */
	protected JProgressBar getProgressBar() {
		if(progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setStringPainted(true);
			progressBar.setAlignmentX(0.5f);
		}
		return progressBar;
	}

	/**
	 * Returns the cancel button.
	 * @return cancel button.
	 */
	private JButton getCancelButton() {
		if(cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.setAlignmentX(0.5f);
			cancelButton.addActionListener(new ActionListener() {

				public void actionPerformed(final ActionEvent e) {
					// The button stays disabled until setPanelState switches to the result state,
					// which enables it for the next run.
					currentTask.stop();
					cancelButton.setEnabled(false);
				}

			});
		}
		return cancelButton;
	}

	/**
	 * Switches the panel's state to given one (currently can be <b>STATE_SUMMARY</b>, <b>STATE_PROGRESS</b> and <b>STATE_RESULT</b>).
	 * @param state target state.
	 */
	public void setPanelState(final int state) {
		currentState = state;
		// Exactly one of the three state panels is in the content panel at a time; the old one is
		// taken out before the new one goes in.
		getContentPanel().remove(dummyPanel);
		switch(state) {
			case STATE_SUMMARY: {
				dummyPanel = getSummaryPanel();
					break;
			}
			case STATE_PROGRESS: {
				dummyPanel = getProcessingPanel();
					break;
			}
			case STATE_RESULT: {
				// The result state is reached after a run ends, so the cancel button is re-enabled
				// here for the next run.
				cancelButton.setEnabled(true);
				dummyPanel = getResultPanel();
				break;
			}
			// An unknown state puts the previous panel back, while currentState still holds the
			// unknown value.
			default: {
				break;
			}
		}
		getContentPanel().add(dummyPanel, BorderLayout.CENTER);
		validate();
		updateUI();
	}

	/**
	 * Displays the caption for given state (currently can be <b>STATE_SUMMARY</b>, <b>STATE_PROGRESS</b> and <b>STATE_RESULT</b>).
	 * @param caption the caption text.
	 * @param state the state in which the caption is displayed.
	 */
	public void setCaption(final String caption, final int state) {
		// These labels are created in initialize, so this must not be called before the
		// constructor finishes; unknown states are ignored.
		switch(state) {
			case STATE_SUMMARY: {
				summaryCaption.setText(caption);
				break;
			}
			case STATE_PROGRESS: {
				statusLabel.setText(caption);
				break;
			}
			case STATE_RESULT: {
				resultCaption.setText(caption);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Displays the detailed summary message for the given state (currently can be <b>STATE_SUMMARY</b> or <b>STATE_RESULT</b>).
	 * @param message the message.
	 * @param state the task's state.
	 */
	public void setMessage(final String message, final int state) {
		// The progress state has no detail area, so a message for it is ignored like any unknown
		// state.
		switch(state) {
			case STATE_SUMMARY: {
				summaryDetails.setText(message);
				break;
			}
			case STATE_RESULT: {
				resultDetails.setText(message);
				break;
			}
			default: {
				break;
			}
		}
	}

	protected void setProgressValue(final int percent) {
		progressBar.setValue(percent);
	}
	/**
	 * Creates the summary panel.
	 * @return summary panel.
	 */
	private JPanel getSummaryPanel() {
		if(summaryPanel == null) {
			summaryCaption = new JLabel();
			summaryCaption.setText("Summary");
			summaryCaption.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			summaryCaption.setFont(new Font("Tahoma", Font.BOLD, 14));
			summaryPanel = new JPanel();
			summaryPanel.setLayout(new BorderLayout());
			summaryPanel.setBackground(Color.WHITE);
			summaryPanel.setBorder(null);
			summaryPanel.add(summaryCaption, java.awt.BorderLayout.NORTH);
			summaryPanel.add(getSummaryScrollPane(), java.awt.BorderLayout.CENTER);
		}
		return summaryPanel;
	}

	/**
	 * Returns the scroll pane for the detailed summary of the whole process.
	 * @return summary detail panel.
	 */
	private JScrollPane getSummaryScrollPane() {
		if(summaryScrollPane == null) {
			summaryScrollPane = new JScrollPane();
			summaryScrollPane.setBorder(BorderFactory.createLineBorder(Color.white, 1));
			summaryScrollPane.setBackground(Color.WHITE);
			summaryScrollPane.setViewportView(getSummaryDetails());
		}
		return summaryScrollPane;
	}

	/**
	 * Returns the text area containing the details of the summary. This value can be set if the process has finished.
	 * @return summary text area.
	 */
	private JTextArea getSummaryDetails() {
		if(summaryDetails == null) {
			summaryDetails = new JTextArea();
			summaryDetails.setBackground(Color.WHITE);
			summaryDetails.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			summaryDetails.setWrapStyleWord(true);
			summaryDetails.setEditable(false);
			summaryDetails.setLineWrap(true);
		}
		return summaryDetails;
	}

	/**
	 * Creates the result panel. The result panel contains the result of the process.
	 * @return result panel.
	 */
	public JPanel getResultPanel() {
		if(resultPanel == null) {
			resultCaption = new JLabel();
			resultCaption.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			resultCaption.setFont(new Font("Tahoma", Font.BOLD, 14));
			resultCaption.setText("Results");
			resultPanel = new JPanel();
			resultPanel.setLayout(new BorderLayout());
			resultPanel.setBackground(Color.WHITE);
			resultPanel.setBorder(null);
			resultPanel.add(resultCaption, java.awt.BorderLayout.NORTH);
			resultPanel.add(getResultScrollPanel(), BorderLayout.CENTER);
		}
		return resultPanel;
	}

	/**
	 * Returns the result details panel. This panel contains the resulting message of the process.
	 * @return panel for result messages.
	 */
	public JScrollPane getResultScrollPanel() {
		if(resultScrollPanel == null) {
			resultScrollPanel = new JScrollPane();
			resultScrollPanel.setBorder(BorderFactory.createLineBorder(Color.white, 1));
			resultScrollPanel.setBackground(Color.white);
			resultScrollPanel.setViewportView(getResultDetails());
		}
		return resultScrollPanel;
	}

	/**
	 * Returns the text area where the resulting message will appear.
	 * @return result text area.
	 */
	private JTextArea getResultDetails() {
		if(resultDetails == null) {
			resultDetails = new JTextArea();
			resultDetails.setBackground(Color.WHITE);
			resultDetails.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			resultDetails.setEditable(false);
			resultDetails.setWrapStyleWord(true);
			resultDetails.setLineWrap(true);
		}
		return resultDetails;
	}

	/**
	 * Allows the setting and customizing the result panel.
	 * @param panel the custom result panel.
	 */
	public void setResultCustomPanel(final JPanel panel) {
		// Must be called after initialize. Each call adds to the south region, so a later panel
		// takes the place of an earlier one.
		resultPanel.add(panel, java.awt.BorderLayout.SOUTH);
		resultPanel.validate();
		resultPanel.updateUI();
	}

	/**
	 * Allows the adding of custom components to the processing panel.
	 * @param component the custom component.
	 */
	public void addProgressCustomComponent(final JComponent component) {
		// Components are appended below the cancel button in the vertical box layout.
		processingPanel.add(component);
		processingPanel.validate();
		processingPanel.updateUI();
	}

	/**
	 * Updates the progression of the task. Can be overwritten in subclasses.
	 */
	public void refreshInformations() {
		// The timer listener already runs on the event thread; this defers the task reads and the
		// bar update to a later event.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(!progressBar.isIndeterminate()) {
					final float num1 = currentTask.getCurrent();
					final float num2 = currentTask.getLengthOfTask();
					// Example: current 37 of length 50 gives 74 percent. The result is capped at
					// 100 because current may run past the length.
					final int percent = (int)((num1/num2)*100);
					setProgressValue((percent > 100 ? 100 : percent));
				}
			}
		});
	}

	/**
	 * Returns the result button.
	 * @return the button.
	 */
	protected JButton getResultButton() {
		if(resultButton == null) {
			resultButton = new JButton(SHOW_RESULTS);
			resultButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					// The button text doubles as its mode: Show results swaps the text area for
					// the molecule view, any other text swaps back.
					if(e.getActionCommand().equalsIgnoreCase(SHOW_RESULTS)) {
						resultButton.setText(CLOSE_RESULTS);
						// The panel is hidden while its center child is swapped and shown again
						// afterwards.
						getResultPanel().setVisible(false);
						getResultPanel().remove(getResultScrollPanel());
						getResultPanel().add(getInitializedResultView(), java.awt.BorderLayout.CENTER);
						getResultPanel().setVisible(true);
					}
					else {
						resultButton.setText(SHOW_RESULTS);
						getResultPanel().setVisible(false);
						getResultPanel().remove(getResultView());
						getResultView().clear();
						getResultPanel().add(getResultScrollPanel());
						getResultPanel().setVisible(true);
					}
				}
			});
		}
		return resultButton;
	}

	/**
	 * Returns the result view panel.
	 * @return default result view panel.
	 */
	protected AlchemistMoleculeView getResultView() {
		if(resultView == null)
			resultView = new AlchemistMoleculeView(4, 4, 10, 10, true);
		return resultView;
	}

	/**
	 * Initializes the result view panel for displaying molecular outputs.
	 * @return custom result panel.
	 */
	private AlchemistMoleculeView getInitializedResultView() {
		// Molecules are imported only when a non-empty output path was set; otherwise the view is
		// shown as it is.
		if(outputFilePath != null && !outputFilePath.equalsIgnoreCase(""))
			getResultView().importMolecules(outputFilePath);
		return getResultView();
	}

	/**
	 * Sets the output file path. This path indicates for the result view panel the output file to display. The output file should contain molecular data.
	 * @param outputFilePath target path.
	 */
	public void setOutputFilePath(final String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}

	protected JPanel getContentPanel() {
		if(contentPanel == null) {
			contentPanel = new JPanel();
			contentPanel.setLayout(new BorderLayout());
			contentPanel.add(dummyPanel, BorderLayout.CENTER);
		}
		return contentPanel;
	}
}
