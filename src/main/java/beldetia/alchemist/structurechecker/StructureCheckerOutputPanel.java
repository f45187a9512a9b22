/*
 * Wizard page that collects where the structure checker writes its results: one output file, or in
 * separated mode an accepted file plus a discarded (problem) file, along with two error-handling
 * checkboxes. enterPage pulls the last used directory, the input file list and the report path
 * from the shared AlchemistState, and leavePage writes the chosen paths, formats and flags back.
 * Both path boxes share one save chooser and are built with the page notifier and their path
 * property keys. A listener on that notifier records the chosen format and warns about clashes
 * between input, output, problem and report files. isCorrect applies the same clash checks to
 * decide whether the page is complete, so enterPage must have run for input and report clashes to
 * count.
 */
package beldetia.alchemist.structurechecker;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistFileTextBox;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class StructureCheckerOutputPanel extends AlchemistPage {

	private static final long serialVersionUID = 1899260676690596202L;

	/**
	 * State keys for this page. PROPERTY_KEY_OUTPUT_MODE is only fired through the notifier by the
	 * radio buttons, with PROPERTY_VALUE_SINGLE or PROPERTY_VALUE_SEPARATED as the new value. The
	 * last used directory is stored as a persistent property, and the remaining keys are written
	 * as plain properties in leavePage.
	 */
	public static final String PROPERTY_KEY_LAST_USED_DIR = "LastUsedOutputDir";
	public static final String PROPERTY_KEY_OUTPUT_FILE_PATH = "OutputFilePath";
	public static final String PROPERTY_KEY_PROBLEM_FILE_PATH = "ProblemFilePath";
	public static final String PROPERTY_KEY_OUTPUT_FILE_FORMAT = "OutputFormat";
	public static final String PROPERTY_KEY_PROBLEM_FILE_FORMAT = "ProblemFormat";
	public static final String PROPERTY_KEY_IGNORE_ERRORS = "IgnoreErrors";
	public static final String PROPERTY_KEY_OUTPUT_MODE = "OutputMode";
	public static final String PROPERTY_VALUE_SINGLE = "Single";
	public static final String PROPERTY_VALUE_SEPARATED = "Separated";
	public static final String PROPERTY_KEY_IGNORE_OCR_ERRORS = "IgnoreOCRErrors";
	/**
	 * Titles and messages for the warning dialogs shown by the notifier listener; each pair names
	 * one of the file clashes checked below.
	 */
	private static final String OUTPUT_MATCHES_INPUT_TITLE = "Invalid output file";
	private static final String OUTPUT_MATCHES_INPUT_MESSAGE = "Input and output can not be the same file.";
	private static final String OUTPUT_MATCHES_PROBLEM_TITLE = "Invalid output file";
	private static final String OUTPUT_MATCHES_PROBLEM_MESSAGE = "Output and problem can not be the same file.";
	private static final String PROBLEM_MATCHES_INPUT_TITLE = "Invalid problem file";
	private static final String PROBLEM_MATCHES_INPUT_MESSAGE = "Input and problem can not be the same file.";
	private static final String LOG_MATCHES_OUTPUT_TITLE = "Invalid report file";
	private static final String LOG_MATCHES_OUTPUT_MESSAGE = "Output and report can not be the same file.";
	private static final String LOG_MATCHES_PROBLEM_TITLE = "Invalid report file";
	private static final String LOG_MATCHES_PROBLEM_MESSAGE = "Problem and report can not be the same file.";
	
	private JPanel mainPanel = null;
	/**
	 * One chooser shared by both path boxes, so its current filter and selected file reflect
	 * whichever box used it last.
	 */
	private AlchemistFileChooser saveDialog = null;
	private JPanel singleOutputConfigPanel = null;
	private JPanel doubleOutputConfigPanel = null;
	private JLabel outputFileLabel = null;
	private JLabel problemFileLabel = null;
	private AlchemistFileTextBox outputFileText = null;
	private AlchemistFileTextBox problemFileText = null;
	/**
	 * Format ids taken from the chooser's filter when the matching path property changes; they
	 * stay null until then.
	 */
	private String outputFormat = null;
	private String problemFormat = null;
	private JRadioButton singleOutputRadio = null;
	private JRadioButton doubleOutputRadio = null;
	private JCheckBox ignoreErrorsCheck = null;
	private JCheckBox ignoreOCRErrors = null;
	/**
	 * Set in enterPage from the shared state. inputFiles entries are turned into paths with
	 * toString, and a null array or report path disables the checks that use them.
	 */
	private Object[] inputFiles = null;
	private String logFilePath = null;
	
	public StructureCheckerOutputPanel() {
		super();
        initialize();
	}

	private void initialize() {
		try {
			saveDialog = new AlchemistFileChooser(true);
			saveDialog.addDefaultSaveFileFilters();
			saveDialog.setDialogTitle("Save results");
		} catch (Exception exc) {
		}
		setLayout(new BorderLayout());
		add(getMainPanel(), BorderLayout.CENTER);
		
		getNotifier().addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Matched case-insensitively against the property keys the two path boxes were
				// built with.
				if (PROPERTY_KEY_OUTPUT_FILE_PATH.equalsIgnoreCase(evt.getPropertyName())) {
					// The cast requires the shared chooser's current filter to be a MolFileFilter.
					// Only the first clash in the else-if chain is reported, so an output equal to
					// both an input and the problem file shows just the input warning.
					outputFormat = ((MolFileFilter)saveDialog.getFileFilter()).getFormat();
					if (isOutputMatchesInput()) {
						JOptionPane.showMessageDialog(StructureCheckerOutputPanel.this, OUTPUT_MATCHES_INPUT_MESSAGE, OUTPUT_MATCHES_INPUT_TITLE, JOptionPane.WARNING_MESSAGE);
					} else if (isOutputMatchesProblem()) {
						JOptionPane.showMessageDialog(StructureCheckerOutputPanel.this, OUTPUT_MATCHES_PROBLEM_MESSAGE, OUTPUT_MATCHES_PROBLEM_TITLE, JOptionPane.WARNING_MESSAGE);
					} else if (isLogMatchesOutput()) {
						JOptionPane.showMessageDialog(StructureCheckerOutputPanel.this, LOG_MATCHES_OUTPUT_MESSAGE, LOG_MATCHES_OUTPUT_TITLE, JOptionPane.WARNING_MESSAGE);
					}
				} else if (PROPERTY_KEY_PROBLEM_FILE_PATH.equalsIgnoreCase(evt.getPropertyName())) {
					// Reads the same shared chooser, so the problem format follows the filter last
					// selected there, even if it was picked while editing the output box.
					problemFormat = ((MolFileFilter)saveDialog.getFileFilter()).getFormat();
					if (isProblemMatchesInput()) {
						JOptionPane.showMessageDialog(StructureCheckerOutputPanel.this, PROBLEM_MATCHES_INPUT_MESSAGE, PROBLEM_MATCHES_INPUT_TITLE, JOptionPane.WARNING_MESSAGE);
					} else if (isOutputMatchesProblem()) {
						JOptionPane.showMessageDialog(StructureCheckerOutputPanel.this, OUTPUT_MATCHES_PROBLEM_MESSAGE, OUTPUT_MATCHES_PROBLEM_TITLE, JOptionPane.WARNING_MESSAGE);
					} else if (isLogMatchesProblem()) {
						JOptionPane.showMessageDialog(StructureCheckerOutputPanel.this, LOG_MATCHES_PROBLEM_MESSAGE, LOG_MATCHES_PROBLEM_TITLE, JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});
	}

	/**
	 * Built once; the radios share a ButtonGroup so only one output mode is selected at a time.
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			CellConstraints cc = new CellConstraints();
			
			ButtonGroup output = new ButtonGroup();
			output.add(getSingleOutputRadio());
			output.add(getDoubleOutputRadio());
			
			// Four columns with insets on both sides; each section spans columns 2 and 3, and the
			// sections sit in rows 2, 4, 6 and 8 with gap rows between them.
			mainPanel = new JPanel(new FormLayout(
					"4dlu, pref, fill:min:grow, 4dlu",
					"4dlu, fill:pref, 2dlu, fill:pref, 2dlu, " +
					"min, 4dlu, min, 4dlu"
					));
			
			mainPanel.add(getSingleOutputConfigPanel(), cc.xyw(2, 2, 2));
			mainPanel.add(getDoubleOutputConfigPanel(), cc.xyw(2, 4, 2));
			mainPanel.add(getIgnoreErrorsCheck(), cc.xyw(2, 6, 2));
			mainPanel.add(getIgnoreOCRErrors(), cc.xyw(2, 8, 2));
			// setSelected raises no action event, so no output-mode property is fired for this
			// default. mainPanel is already assigned at this point, so updateLayout's call back
			// into getMainPanel returns it instead of rebuilding.
			getSingleOutputRadio().setSelected(true);
			updateLayout();
		}
		return mainPanel;
	}

	/**
	 * Both paths must be non-blank; e.g. a report path of three spaces never counts as a clash.
	 * File.equals compares the abstract pathnames as given rather than resolving them, so a
	 * relative and an absolute spelling of one file are treated as different.
	 */
	private boolean isLogMatchesOutput() {
		if (getOutputFileText().getFilePath() == null || getOutputFileText().getFilePath().trim().length() == 0) {
			return false;
		} else if (logFilePath == null || logFilePath.trim().length() == 0) {
			return false;
		}
		File output = new File(getOutputFileText().getFilePath());
		File log = new File(logFilePath);
		return output.equals(log);
	}
	
	private boolean isLogMatchesProblem() {
		if (getProblemFileText().getFilePath() == null || getProblemFileText().getFilePath().trim().length() == 0) {
			return false;
		} else if (logFilePath == null || logFilePath.trim().length() == 0) {
			return false;
		}
		File problem = new File(getProblemFileText().getFilePath());
		File log = new File(logFilePath);
		return problem.equals(log);
	}
	
	/**
	 * Returns false when enterPage found no input list; otherwise it returns true as soon as any
	 * input path equals the output path. Unlike the log and problem checks, it does not test for a
	 * blank output path first.
	 */
	private boolean isOutputMatchesInput() {
		if (inputFiles != null) {
			File output = new File(getOutputFileText().getFilePath());
			for (int i = 0; i < inputFiles.length; i++) {
				File input = new File(inputFiles[i].toString());
				if (output.equals(input)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean isProblemMatchesInput() {
		if (inputFiles != null) {
			File output = new File(getProblemFileText().getFilePath());
			for (int i = 0; i < inputFiles.length; i++) {
				File input = new File(inputFiles[i].toString());
				if (output.equals(input)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Both paths must be non-blank before comparing, so an empty problem box never clashes with
	 * the output.
	 */
	private boolean isOutputMatchesProblem() {
		if (getOutputFileText().getFilePath() == null || getOutputFileText().getFilePath().trim().length() == 0) {
			return false;
		} else if (getProblemFileText().getFilePath() == null || getProblemFileText().getFilePath().trim().length() == 0) {
			return false;
		}
		File output = new File(getOutputFileText().getFilePath());
		File problem = new File(getProblemFileText().getFilePath());
		return output.equals(problem);
	}
	
	private JRadioButton getSingleOutputRadio() {
		if (singleOutputRadio == null) {
			singleOutputRadio = new JRadioButton(new AbstractAction(
					"<html>"+
					"<b>Single Output</b><br>" +
					"Both fixed and unfixed structures will be saved to a single output file." +
					"</html>") {
				@Override public void actionPerformed(ActionEvent e) {
					// The old value is always the empty string, which differs from both mode
					// values, so the mode is sent each time a radio is chosen; then the output row
					// is moved.
					getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_MODE, "", PROPERTY_VALUE_SINGLE);
					updateLayout();
				}
			});
			singleOutputRadio.setFocusPainted(false);
			singleOutputRadio.setOpaque(false);
		}
		return singleOutputRadio;
	}
	
	private JRadioButton getDoubleOutputRadio() {
		if (doubleOutputRadio == null) {
			doubleOutputRadio = new JRadioButton(new AbstractAction(
					"<html>"+
					"<b>Separated Output</b><br>" +
					"Fixed and Unfixed structures will be saved to separate output files." +
					"</html>") {
				@Override public void actionPerformed(ActionEvent e) {
					getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_MODE, "", PROPERTY_VALUE_SEPARATED);
					updateLayout();
				}
			});
			doubleOutputRadio.setFocusPainted(false);
			doubleOutputRadio.setOpaque(false);
		}
		return doubleOutputRadio;
	}
	
	private JCheckBox getIgnoreErrorsCheck() {
		if (ignoreErrorsCheck == null) {
			// Errors are ignored by default, while OCR errors are kept unless the user ticks the
			// second box.
			ignoreErrorsCheck = new JCheckBox("Ignore errors and continue with next structure");
			ignoreErrorsCheck.setSelected(true);
		}
		return ignoreErrorsCheck;
	}
	
	private JCheckBox getIgnoreOCRErrors() {
		if (ignoreOCRErrors == null) {
			ignoreOCRErrors = new JCheckBox("Discard OCR errors");
			ignoreOCRErrors.setSelected(false);
		}
		return ignoreOCRErrors;
	}
	
	private JPanel getSingleOutputConfigPanel() {
		if (singleOutputConfigPanel == null) {
			CellConstraints cc = new CellConstraints();
			
			singleOutputConfigPanel = new JPanel(
				new FormLayout("min, 2dlu, fill:min:grow", 
						"fill:pref, 4dlu, fill:pref:grow"));
			// Row 3 is left empty here; updateLayout puts the output label and box there in single
			// mode.
			singleOutputConfigPanel.add(getSingleOutputRadio(), cc.xyw(1, 1, 3));
		}
		return singleOutputConfigPanel;
	}
	
	private JPanel getDoubleOutputConfigPanel() {
		if (doubleOutputConfigPanel == null) {
			CellConstraints cc = new CellConstraints();
			doubleOutputConfigPanel = new JPanel(
				new FormLayout("min, 2dlu, fill:min:grow", 
						"fill:pref, 4dlu, fill:pref, 2dlu, fill:pref:grow"));
			// Row 3 receives the output row from updateLayout in separated mode; the problem row
			// sits at row 5.
			doubleOutputConfigPanel.add(getDoubleOutputRadio(), cc.xyw(1, 1, 3));
			doubleOutputConfigPanel.add(getProblemFileLabel(), cc.xy(1, 5));
			doubleOutputConfigPanel.add(getProblemFileText(), cc.xy(3, 5));
		}
		return doubleOutputConfigPanel;
	}
	
	private JLabel getOutputFileLabel() {
		if (outputFileLabel == null) {
			outputFileLabel = new JLabel("Output file");
			outputFileLabel.setOpaque(false);
		}
		return outputFileLabel;
	}
	
	private JLabel getProblemFileLabel() {
		if (problemFileLabel == null) {
			problemFileLabel = new JLabel("Discarded");
			problemFileLabel.setOpaque(false);
		}
		return problemFileLabel;
	}
	
	private AlchemistFileTextBox getOutputFileText() {
		if (outputFileText == null) {
			// Both boxes get the shared chooser and the page notifier; the final argument is the
			// property key the listener in initialize matches on.
			outputFileText = new AlchemistFileTextBox(1, saveDialog,
					getNotifier(), 
					"",
					false,
					PROPERTY_KEY_OUTPUT_FILE_PATH);
			outputFileText.setOpaque(false);
			outputFileText.setBorder(null);
		}
		return outputFileText;
	}
	
	private AlchemistFileTextBox getProblemFileText() {
		if (problemFileText == null) {
			problemFileText = new AlchemistFileTextBox(1, saveDialog,
					getNotifier(), 
					"",
					false,
					PROPERTY_KEY_PROBLEM_FILE_PATH);
			problemFileText.setOpaque(false);
			problemFileText.setBorder(null);
		}
		return problemFileText;
	}
	
	// Moves the shared output file row into the panel of the selected output mode.
	private void updateLayout() {
		// Adding a component to a second container removes it from its old parent in Swing, so the
		// single output label and box appear only in the panel of the selected mode.
		CellConstraints cc = new CellConstraints();
		if (getSingleOutputRadio().isSelected()) {
			// In single mode the problem row is hidden, and its path is also left out of leavePage
			// and of most checks in isCorrect.
			getOutputFileLabel().setText("Output file");
			getProblemFileLabel().setVisible(false);
			getProblemFileText().setVisible(false);
			getSingleOutputConfigPanel().add(getOutputFileLabel(), cc.xy(1, 3));
			getSingleOutputConfigPanel().add(getOutputFileText(), cc.xy(3, 3));
		} else if (getDoubleOutputRadio().isSelected()) {
			getOutputFileLabel().setText("Accepted");
			getProblemFileLabel().setVisible(true);
			getProblemFileText().setVisible(true);
			getDoubleOutputConfigPanel().add(getOutputFileLabel(), cc.xy(1, 3));
			getDoubleOutputConfigPanel().add(getOutputFileText(), cc.xy(3, 3));
		}
		// Revalidating recomputes the form layout after the output row has moved between panels.
		getMainPanel().revalidate();
	}
	
	@Override
	public boolean isCorrect() {
		// Output needs a non-blank path that is not one of the inputs. Separated mode additionally
		// needs a non-blank problem path that differs from the output.
		boolean outputOk = 
			getOutputFileText().getFilePath() != null && 
			getOutputFileText().getFilePath().trim().length() > 0 &&
			!isOutputMatchesInput()
			;
		if (outputOk && getDoubleOutputRadio().isSelected()) {
				outputOk = 
					!isOutputMatchesProblem() &&
					getProblemFileText().getFilePath() != null && 
					getProblemFileText().getFilePath().trim().length() > 0;
		}
		// The problem-versus-input and problem-versus-report checks apply only in separated mode;
		// e.g. in single mode a leftover problem path equal to the report path still passes.
		boolean problemOk = true; 
		if (getDoubleOutputRadio().isSelected()) {
			problemOk = !isProblemMatchesInput();
		}
		// The report must never equal the output path, whatever the mode.
		boolean logOk = !isLogMatchesOutput();
		if (logOk && isLogMatchesProblem() && getDoubleOutputRadio().isSelected()) {
			logOk = false;
		}
		return outputOk && problemOk && logOk;
	}
	
	@Override
	public void enterPage(AlchemistState state) {
		// Restores the chooser's directory from the last used directory when one was saved.
		String fileName = (String)state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
		if (fileName != null) {
			saveDialog.setCurrentDirectory(new File(fileName));
		}
		// These keys are filled elsewhere; the casts expect an Object[] and a String.
		inputFiles = (Object[])state.getProperty("FileListHandlerPanel_InputFileList");
		logFilePath = (String)state.getProperty("LogFilePath");
	}
	
	@Override
	public void leavePage(AlchemistState state) {
		// Stores the parent directory of the chooser's last selected file, e.g. /data for
		// /data/out.sdf, or null when nothing was selected.
		state.setPersistentProperty(
				PROPERTY_KEY_LAST_USED_DIR,
				(saveDialog != null && saveDialog.getSelectedFile() != null) ? 
						saveDialog.getSelectedFile().getParent() : null);
		state.setProperty(PROPERTY_KEY_OUTPUT_FILE_PATH, getOutputFileText().getFilePath());
		state.setProperty(PROPERTY_KEY_OUTPUT_FILE_FORMAT, outputFormat);
		// Single mode writes null here so later steps see no problem file, while the problem
		// format is written unchanged.
		state.setProperty(PROPERTY_KEY_PROBLEM_FILE_PATH, 
				getDoubleOutputRadio().isSelected() ?
				getProblemFileText().getFilePath() : null
				);
		state.setProperty(PROPERTY_KEY_PROBLEM_FILE_FORMAT, problemFormat);
		// The checkbox states are stored as boxed Boolean values.
		state.setProperty(PROPERTY_KEY_IGNORE_ERRORS, getIgnoreErrorsCheck().isSelected());
		state.setProperty(PROPERTY_KEY_IGNORE_OCR_ERRORS, getIgnoreOCRErrors().isSelected());
	}
}
