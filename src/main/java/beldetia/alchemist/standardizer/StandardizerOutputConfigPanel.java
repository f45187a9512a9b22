/*
 * The wizard page where the user picks the file that standardized structures go to, and the format
 * they are written in. The text box reports its path through the page's notifier under
 * PROPERTY_KEY_SINGLE_FILE_PATH. The listener on that key takes the format from the save dialog's
 * current MolFileFilter and warns when the path names an input file. enterPage reads the input
 * list and the last used directory from the state. isCorrect is false while the path is blank or
 * equals an input, and leavePage writes the path, the format and the path's parent directory back
 * into the state.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistFileTextBox;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The output page of the Standardizer wizard: the file the standardized structures are written
 * to, in the format of the file filter chosen in the save dialog. The output may not be one of the
 * input files.
 */
public class StandardizerOutputConfigPanel extends AlchemistPage {

	private static final long serialVersionUID = -3102695385733102216L;

	public static final String PROPERTY_KEY_SINGLE_FILE_PATH = "StandardizerOutputConfigPanel_SingleFilePath";
	public static final String PROPERTY_KEY_FILE_FORMAT = "StandardizerOutputConfigPanel_FileFormat";
	/**
	 * Stored as a persistent property in leavePage and put back into the save dialog in enterPage.
	 */
	private static final String PROPERTY_KEY_LAST_USED_DIR = "StandardizerOutputConfigPanel_LastUsedDir";

	/**
	 * Written to the state unless a path change arrives while the dialog's filter is a
	 * MolFileFilter; the file name's extension is never consulted.
	 */
	private static final String DEFAULT_FORMAT = "mrv";

	private AlchemistFileChooser saveDialog = null;
	private AlchemistFileTextBox outputFileText = null;
	private String outputFormat = DEFAULT_FORMAT;
	/**
	 * Filled in by enterPage; while it is null, isOutputMatchesInput is false, so no path counts
	 * as an input.
	 */
	private Object[] inputFiles = null;

	public StandardizerOutputConfigPanel() {
		try {
			saveDialog = new AlchemistFileChooser(true);
			saveDialog.addDefaultSaveFileFilters();
			saveDialog.setDialogTitle("Save standardized structures");
		} catch (Exception exc) {
			// without a chooser the path is typed in
		}
		setLayout(new BorderLayout());
		CellConstraints cc = new CellConstraints();
		// Columns are margin, label, gap, a growing text box and margin; rows are margin, the
		// field row and a growing bottom row that keeps the field at the top.
		JPanel mainPanel = new JPanel(new FormLayout("4dlu, min, 2dlu, fill:min:grow, 4dlu", "4dlu, fill:pref, 4dlu:grow"));
		mainPanel.add(new JLabel("Output file"), cc.xy(2, 2));
		mainPanel.add(getOutputFileText(), cc.xy(4, 2));
		// The centre: the wizard's top text takes the north of the page
		add(mainPanel, BorderLayout.CENTER);

		getNotifier().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (PROPERTY_KEY_SINGLE_FILE_PATH.equals(evt.getPropertyName())) {
					// The format follows the filter selected at the moment the path changes;
					// without a dialog, or with a filter of another type, the previous format
					// stays.
					if (saveDialog != null && saveDialog.getFileFilter() instanceof MolFileFilter) {
						outputFormat = ((MolFileFilter) saveDialog.getFileFilter()).getFormat();
					}
					// Only a warning: the path is kept, and isCorrect keeps the page invalid until
					// it changes.
					if (isOutputMatchesInput()) {
						JOptionPane.showMessageDialog(StandardizerOutputConfigPanel.this,
								"Input and output can not be the same file.", "Invalid output file",
								JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});
	}

	private AlchemistFileTextBox getOutputFileText() {
		if (outputFileText == null) {
			// Created once and shared by the constructor and every check; the save dialog passed
			// here may be null if the chooser failed to build, and the key is the one the listener
			// watches.
			outputFileText = new AlchemistFileTextBox(AlchemistFileTextBox.SAVE_FILE_MODE, saveDialog,
					getNotifier(), "", false, PROPERTY_KEY_SINGLE_FILE_PATH);
			outputFileText.setOpaque(false);
			outputFileText.setBorder(null);
		}
		return outputFileText;
	}

	private boolean isOutputMatchesInput() {
		if (inputFiles != null && getOutputFileText().getFilePath() != null) {
			// Files are compared as File.equals compares them, by path name, so "a/x.mrv" and
			// "a/./x.mrv" count as different files.
			File output = new File(getOutputFileText().getFilePath());
			for (int i = 0; i < inputFiles.length; i++) {
				if (output.equals(new File(inputFiles[i].toString()))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isCorrect() {
		String path = getOutputFileText().getFilePath();
		// A path of only spaces is treated like no path.
		return path != null && path.trim().length() > 0 && !isOutputMatchesInput();
	}

	@Override
	public void enterPage(AlchemistState state) {
		String dir = (String) state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
		if (dir != null && saveDialog != null) {
			saveDialog.setCurrentDirectory(new File(dir));
		}
		inputFiles = (Object[]) state.getProperty("FileListHandlerPanel_InputFileList");
	}

	@Override
	public void leavePage(AlchemistState state) {
		String path = getOutputFileText().getFilePath();
		// The parent comes from the absolute file, so a bare file name still gives its directory;
		// a root path has no parent and leaves the stored directory as it was.
		if (path != null && new File(path).getAbsoluteFile().getParent() != null) {
			state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, new File(path).getAbsoluteFile().getParent());
		}
		// StandardizerAlchemistTask reads these two keys to open the output stream and the
		// exporter; the path is written even when null.
		state.setProperty(PROPERTY_KEY_SINGLE_FILE_PATH, path);
		state.setProperty(PROPERTY_KEY_FILE_FORMAT, outputFormat);
	}
}
