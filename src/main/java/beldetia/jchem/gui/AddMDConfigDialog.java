/*
 * Lets the user register a named molecular descriptor configuration, read from an XML file, for
 * the descriptor given at construction, stored through MDUtilities against the given table. The
 * constructor builds a modal dialog with a name field, a read-only path field filled from a file
 * chooser, and an Add button. Add reads both fields back by their component names, validates them
 * and writes the configuration. On success the name is kept for getConfigurationName and the
 * dialog closes; on failure a message is shown and the dialog stays open for another try.
 */
package beldetia.jchem.gui;

import beldetia.descriptors.MDGeneratorException;
import beldetia.jchem.db.MDUtilities;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

public class AddMDConfigDialog extends JDialog {

	private ConnectionHandler conh;
	private String tableName;
	private String descName;
	/**
	 * Set only after MDUtilities.addConfiguration returns without an exception, so it stays null
	 * when the dialog is closed without a successful add.
	 */
	private String confName;
	
	public AddMDConfigDialog(Frame parent, ConnectionHandler conh,
			String tableName, String descName) throws SQLException {
		// Modal: once the caller makes the dialog visible, that call blocks until the dialog is
		// hidden, and only then can getConfigurationName be read.
		super(parent, true);
		setTitle("Add configuration");
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				AddMDConfigDialog.this.setVisible(false);
				AddMDConfigDialog.this.dispose();
			}
		});
		this.conh = conh;
		this.tableName = tableName;
		this.descName = descName;
		displayAddConfigPanel();
		pack();
	}
	
	public String getConfigurationName() {
		return confName;
	}
	
	/**
	 * Lays out four grid rows on one panel: name label and field (row 0), file label (row 1), path
	 * field with Browse beside it (row 2), and Add anchored east (row 3). The one constraints
	 * object is reused, so each component inherits any gridx, gridwidth, anchor or insets value
	 * not reset before it is added.
	 */
	private void displayAddConfigPanel() throws SQLException {
		JPanel addConfigPanel = new JPanel();
		GridBagConstraints gc = new GridBagConstraints();

		addConfigPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		addConfigPanel.setLayout(new GridBagLayout());

		// Configuration name label
		JLabel confNameLabel;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 1;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(5, 5, 5, 5);
		gc.insets = new Insets(20, 10, 5, 5);
		confNameLabel = new JLabel("Configuration Name:");
		addConfigPanel.add(confNameLabel, gc);

		// Configuration name text field
		final JTextField nameTextField;
		gc.gridx = 1;
		gc.gridwidth = 3;
		nameTextField = new JTextField();
		// addConfiguration finds this field by this exact name, so the two strings must stay in
		// step.
		nameTextField.setName("ConfigNameTextField");
		nameTextField.setToolTipText("Name of the configuration");
		nameTextField.setText("");
		nameTextField.setPreferredSize(new Dimension(130, 20));
		addConfigPanel.add(nameTextField, gc);

		
		final JTextField fileNameTextField;
		
		gc.gridy++;
		gc.gridx = 0;
		gc.gridwidth = 2;
		gc.insets = new Insets(10, 10, 5, 5);
		JLabel fileLabel = new JLabel("Configuration XML file:");
			addConfigPanel.add(fileLabel, gc);

		gc.insets = new Insets(5, 10, 5, 5);
		gc.gridy++;
		fileNameTextField = new JTextField();
		fileNameTextField.setName("ConfigFileNameTextField");
		fileNameTextField.setToolTipText("Path of configuration file");
		fileNameTextField.setText("");
		fileNameTextField.setPreferredSize(new Dimension(150, 20));
		// Disabled so the path can only be set through the Browse chooser, not typed.
		fileNameTextField.setEnabled(false);
		addConfigPanel.add(fileNameTextField, gc);

		// Browse button
		gc.gridx = 2;
		gc.anchor = GridBagConstraints.WEST;
		JButton browseButton = new JButton();
		browseButton.setName("BrowseButton");
		browseButton.setText("Browse");
		browseButton.setPreferredSize(new Dimension(80, 25));
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				JFileChooser fc = new JFileChooser();

				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

				StructureFileFilter filter = new StructureFileFilter(
						new String[] { "xml" },
						"Molecular descriptor configurtation files");
				fc.addChoosableFileFilter(filter);

				try {
					fc.setAcceptAllFileFilterUsed(false);
				} catch (Exception e) {
				}

				fc.showOpenDialog(null);

				// Only a non-null selection replaces the current path text.
				if (fc.getSelectedFile() != null) {
					fileNameTextField.setText(fc.getSelectedFile().getPath());
				}
			}
		});
		addConfigPanel.add(browseButton, gc);

		// Add button
		gc.gridy++;
		gc.gridwidth = 3;
		gc.anchor = GridBagConstraints.EAST;
		gc.insets = new Insets(25, 5, 5, 5);
		JButton addButton = new JButton();
		addButton.setName("AddButton");
		addButton.setText("Add");
		addButton.setPreferredSize(new Dimension(60, 25));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Success closes the dialog; each failure shows its message and leaves the dialog
				// open with the entered values. Validation errors (IllegalArgumentException) print
				// no stack trace, and an IOException from the write reaches the generic Exception
				// handler.
				try {
					addConfiguration();
					MessageDialog.showMessage(AddMDConfigDialog.this.getParent(),
						"Configuration has been added successfully.");
					AddMDConfigDialog.this.setVisible(false);
					AddMDConfigDialog.this.dispose();
				} catch (MDGeneratorException e) {
					e.printStackTrace();
					MessageDialog.showMessage(AddMDConfigDialog.this.getParent(), e.getMessage());
				} catch (SQLException e) {
					e.printStackTrace();
					MessageDialog.showMessage(AddMDConfigDialog.this.getParent(), e.getMessage());

				} catch(IllegalArgumentException e) {
					MessageDialog.showMessage(AddMDConfigDialog.this.getParent(), e.getMessage());

				} catch (Exception e) {
					MessageDialog.showErrorMessage(AddMDConfigDialog.this.getParent(), e);
				}
			}
		});

		addConfigPanel.add(addButton, gc);

		getContentPane().add(addConfigPanel, BorderLayout.NORTH);
	}
	
	/**
	 * Checks the name first and then the path, throwing IllegalArgumentException with a message
	 * for the first empty one; a name made only of spaces passes because nothing is trimmed.
	 * confName is assigned last, after the database call succeeds.
	 */
	private void addConfiguration() throws MDGeneratorException, SQLException, IOException {
		Component comp = JChemFrame.getComponentByName(this,
				"ConfigNameTextField");
		String configName = ((JTextField) comp).getText();
		if (configName.equals("") )
			throw new IllegalArgumentException("Configuration name is empty");
		
		comp = JChemFrame.getComponentByName(this,
			"ConfigFileNameTextField");
		String filePath = ((JTextField) comp).getText();
		if (filePath.equals(""))
			throw new IllegalArgumentException("Descriptor file is not given");
		
		MDUtilities mdu = new MDUtilities(conh, tableName);

		mdu.addConfiguration(descName, configName, filePath);
		confName = configName;
	}
}
