/*
 * Modal dialog that adds a molecular descriptor to a table. The user gives a name, a descriptor
 * kind and a descriptor XML file, and Add runs the generation on a separate thread. The display
 * labels and the short codes are parallel arrays: the combo index of the chosen label picks the
 * code passed to MDUtilities. addDescriptor sizes a ProgressReporter from the row count, starts
 * the generator thread and polls its counter until it stops or the user cancels. Its finally block
 * then closes the generator, reports the outcome and disposes the dialog. getDescriptorName
 * exposes the entered name, which is cleared on cancel or error.
 */
package beldetia.jchem.gui;

import beldetia.descriptors.MDGeneratorException;
import beldetia.jchem.db.DBUtil;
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
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog to add a molecular descriptor.
 */
public class AddDescriptorDialog extends JDialog {

    private ConnectionHandler conh;
    private String tableName;
    /**
     * Kept in the same order and length as shortTypes (11 each). For example, index 3, "BCUT
     * descriptors", maps to "BCUT".
     */
    private String[] componentTypes = {"Chemical Fingerprint",
    	"Pharmacophore Fingerprint", "Reaction Fingerprint",
    	"BCUT descriptors",
    	"Hydrogen bond Donor count",
    	"Hydrogen bond Acceptor count",
    	"octanol-water distribution coefficient",
    	"octanol-water partition coefficient",
    	"Topological Polar Surface Area",
    	"Mass of molcule",
    	"number of Heavy atoms" };
    private String[] shortTypes = {"CF", "PF", "RF", "BCUT",
    	"HDon", "HAcc", "LogD", "LogP", "TPSA", "Mass", "Heavy" };
	/**
	 * Set from the name field when generation starts and reset to null on cancel or error. It
	 * stays null if Add was never run.
	 */
	private String descriptorName;

    /**
     * Constructs a new add descriptor dialog.
     */
    public AddDescriptorDialog(Frame parent, ConnectionHandler conh, String tableName) throws SQLException {
        // The true flag makes the dialog modal.
        super(parent, true);
        setTitle("Add molecular descriptor");
        setResizable(false);
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                setVisible(false);
                dispose();
            }
        });
        this.conh = conh;
        this.tableName = tableName;
        displayAddDescriptorPanel();
        pack();
    }

    public String getDescriptorName() {
		return descriptorName;
	}

	/**
     * Displays the field dialog panel.
     */
    private void displayAddDescriptorPanel() throws SQLException {
        JPanel descPanel = new JPanel();
        
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(20, 10, 5, 5);
        descPanel.setLayout(new GridBagLayout());

        // Name of field
        JLabel nameLabel = new JLabel("Name:");
        descPanel.add(nameLabel, gc);
        gc.gridx = 1;
        gc.gridwidth = 3;
        JTextField nameTextField = new JTextField();
        nameTextField.setName("NameTextField");
        nameTextField.setToolTipText("Name of the descriptor");
        nameTextField.setText("");
        nameTextField.setPreferredSize(new Dimension(190, 20));
        descPanel.add(nameTextField, gc);

        // Type of field
        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 1;
        gc.insets = new Insets(10, 10, 5, 5);
        JLabel typeLabel = new JLabel("Type:");
        descPanel.add(typeLabel, gc);
        gc.gridx = 1;
        gc.gridwidth = 3;
        JComboBox descTypeComboBox = new JComboBox();
        descTypeComboBox.setName("DescTypeComboBox");
        descTypeComboBox.setToolTipText("Select type");
        descTypeComboBox.setPreferredSize(new Dimension(190, 25));
        // Items are added in array order so that getSelectedIndex lines up with shortTypes.
        for (String type : componentTypes) {
			descTypeComboBox.addItem(type);
		}
        descTypeComboBox.setSelectedItem(componentTypes[0]);
        descPanel.add(descTypeComboBox, gc);
        
        // File name
        gc.gridy++;
        gc.gridx = 0;
        gc.gridwidth = 2;
        gc.insets = new Insets(20, 10, 5, 5);
		JLabel fileLabel = new JLabel("Descriptor XML file:");
		descPanel.add(fileLabel, gc);
        gc.insets = new Insets(5, 10, 5, 5);
        gc.gridy++;
        JTextField fileNameTextField = new JTextField();
        fileNameTextField.setName("FileNameTextField");
        fileNameTextField.setToolTipText("Path of molecular descriptor file");
        fileNameTextField.setText("");
        fileNameTextField.setPreferredSize(new Dimension(150, 20));
        // The field is disabled, so the path can be set only through Browse. getText still reads
        // it.
        fileNameTextField.setEnabled(false);
        descPanel.add(fileNameTextField, gc);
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
                StructureFileFilter filter =
                    new StructureFileFilter(
                        new String[] { "xml" },
                        "Molecular descriptor files");
                fc.addChoosableFileFilter(filter);
                try {
                    // Any exception from disabling the accept-all filter is ignored, and the
                    // chooser is still shown.
                    fc.setAcceptAllFileFilterUsed(false);
                } catch (Exception ex) {};
                // The dialog's return value is not checked. A non-null selected file is taken as
                // the choice, and the chooser is new each time.
                fc.showOpenDialog(null);
                if (fc.getSelectedFile() != null) {
                	fileNameTextField.setText(fc.getSelectedFile().getPath());
                }
			}
		});
		descPanel.add(browseButton, gc);
		
		// add button
        gc.gridy++;
        gc.anchor = GridBagConstraints.EAST;
        gc.insets = new Insets(40, 5, 5, 5);
		JButton addButton = new JButton();
		addButton.setName("AddButton");
		addButton.setText("Add");
        addButton.setPreferredSize(new Dimension(60, 25));
		addButton.addActionListener(new ActionListener() {
		
		    public void actionPerformed(ActionEvent evt) {
		    	// run the generation off the event thread so the progress can be shown
		    	new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The IllegalArgumentException that addDescriptor throws for an empty name
						// or file is not caught here, so it ends this worker thread and the dialog
						// stays open.
						addDescriptor();
					}
				}).start();
		    }
		});
    	descPanel.add(addButton, gc);

        getContentPane().add(descPanel, BorderLayout.NORTH);
    
    }
    
    /**
     * Adds descriptor
     */
    private void addDescriptor() {
        // Both checks run before the progress reporter and the try block, so a failed check skips
        // the finally block and leaves the dialog open.
        Component comp = JChemFrame.getComponentByName(this, "NameTextField");
        String descName = ((JTextField) comp).getText();
        if (descName.equals("")) {
            throw new IllegalArgumentException("Descriptor name is empty");
        }
        comp = JChemFrame.getComponentByName(this, "DescTypeComboBox");
        int descType = ((JComboBox) comp).getSelectedIndex();
        comp = JChemFrame.getComponentByName(this, "FileNameTextField");
		String filePath = ((JTextField) comp).getText();
		if (filePath.equals("")) {
			throw new IllegalArgumentException("Descriptor file is not given");
		}
		descriptorName = descName;
    	// Show progress info & wait:
	    ProgressReporter pr = new ProgressReporter(this, "Adding Molecular Descriptors ...", "",
                true, 1L, 1L);
        MDUtilities.GeneratorThread gt = null;
		try {
	        // The row count sets the progress maximum; for example, 500 rows make the bar complete
	        // at 500.
	        int molNumber = DBUtil.getRowCount(conh.getConnection(), tableName);
			if (pr != null) {
				pr.reset();
				pr.setMaximum(molNumber);
			}
			MDUtilities mdu = new MDUtilities(conh, tableName);
			// shortTypes[descType] turns the combo index into the code the generator expects.
			gt = mdu.getThreadForAddingDescriptor(shortTypes[descType], descriptorName, filePath, pr);
			gt.start();
			// The loop polls without pausing. It ends only when isRunning becomes false or the
			// reporter reports a cancel, and each pass copies the generator's counter into the bar
			// and the note.
			gt.isRunning = true;
			while (gt.isRunning) {
				if (pr != null && pr.isCanceled()) {
					break;
				}
				if (pr != null) {
					int count = gt.generator.getCounter();
					pr.setProgress(count);
					pr.setNote("Molecule count: " + count);
				}
			}
		} catch (MDGeneratorException e) {
			e.printStackTrace();
			MessageDialog.showMessage(this, e.getMessage());
			return;
		} catch (SQLException e) {
			e.printStackTrace();
			MessageDialog.showMessage(this, e.getMessage());
			return;
		} finally {
			// Runs after success, cancel or the two caught errors. It closes the generator when
			// one was created, picks one final message, then closes the reporter and disposes the
			// dialog.
			if (gt != null) {
				try {
					gt.generator.close();
				} catch (Exception e) {
					e.printStackTrace();
					MessageDialog.showMessage(this, e.getMessage());
				}
			}
			String msg = "";
			// if all threads are finished and no errors occured:
        	if (pr.isCanceled()) {
        		descriptorName = null;
	        	msg = "Molecular Descriptor generation has been cancelled.";
			} else {
				// A null gt means a SQLException or MDGeneratorException came before the thread
				// existed. In that case the error message is followed by this general error
				// message.
				if (gt == null || gt.wasError) {
					descriptorName = null;
					msg = "Errors have occured during the descriptor generation." +
							" Please, check the console output.";
				} else {
		        	msg = "Molecular Descriptor has been generated successfully.";
				}
        	}
            MessageDialog.showMessage(this, msg);

		    if (pr != null) {
	    		pr.close();
		    }
            setVisible(false);
            dispose();
		}
    }
}
