package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Open panel for reaction tab. The structures view panel will shown up at the right
 * side. The panel contains the opened file's path and the progress bar.
 */
public class ReactorReactantPanel extends AlchemistPage implements PropertyChangeListener {

	private static final long serialVersionUID = -5557537175506748756L;

	/**
     * The upper panel with the file path and the "Browse" button
     */
    private JPanel pnlCommand = null;

    /**
     * The "Browse" button.
     */
    private JButton openReactantButton = null;

    /**
     * The small panel on the right side of the viewer
     */
    private JPanel pnlOrder = null;

    /**
     * Panel holding the structure viewer and the built-in checkbox
     */
    private JPanel viewerPanel = null;

    /**
     * Structures view component
     */
    private AlchemistMoleculeView viewer = null;
    
    private AlchemistFileChooser openDialog = null;

    /**
     * The text area for the opened file's path
     */
    private JTextField reactantFilePath = null;

    /**
     * The folder path for the opening dialog
     */
    private String openDialogPath = "";

    /**
     * Checkbox to load built in examples if there are any. 
     */
    private JCheckBox builtInReactant = null;

    /**
     * The selected reaction in a compatible form
     */
    private RxnMolecule reaction = null;

    /**
     * Current reactant's order number
     */
    private int number = 0;
    
    /**
     * The file path shown before the built-in examples were loaded
     */
    private String oldPath = "";
    
    private String reactantPath = "";
    
    private final boolean reversed;
    
    /**
     * Flag to use the built-in examples as reactant structures. 
     */
    public static final String BUILT_IN = "BUILT-IN";
    
    /**
     * Flags that signalize that the file is loading.
     */
    private boolean isLoading = false;
    
    // The progress timer. Its task is set the percent value of the progress bar.
	private Timer progressTimer = new Timer(500, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (isLoading) {
				updateProgressBar(viewer.getProgressPercentage());
			} else {
				hideProgressBar();
				setBottomTextVisible(false);
				progressTimer.stop();
			}
		}
	});
	
	/**
	 * Action to load examples
	 */
	private AbstractAction LOAD_EXAMPLES_ACTION = new AbstractAction() {
		
		private static final long serialVersionUID = -7914218188279616330L;

		public void actionPerformed(ActionEvent e) {
			// Toggles between built-in examples and the file chosen before. oldPath is captured in
			// loadReactantFromExample, so unticking restores the path that was shown before the
			// examples were loaded.
			resetViewer();
			if (builtInReactant.isSelected()) {
				loadReactantFromExample();
			} else {
				// Restore the previously selected file path
				reactantFilePath.setText(oldPath);
				reactantPath = oldPath;
				// An empty path needs no work. A BUILT_IN path has no file behind it, so it is
				// cleared instead of being imported.
				if (reactantPath.equalsIgnoreCase("") || reactantPath.equalsIgnoreCase(BUILT_IN)) {
					if (reactantPath.equalsIgnoreCase(BUILT_IN)) {
						reactantPath = "";
						reactantFilePath.setText("");
						getViewer().clear();
					}
				} else {
					try {
						isLoading = true;
						setBottomTextVisible(true);
						showProgressBar("Loading molecules");
						progressTimer.start();
						// Disables the wizard until the import thread finishes. It is re-enabled
						// through invokeLater so the event fires on the event thread.
						getNotifier().firePropertyChange("Alchemist_Enable", true, false);
					
						Thread thread = new Thread(new Runnable() {
							public void run() {
								getViewer().importMolecules(reactantPath);
								isLoading = false;
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										getNotifier().firePropertyChange("Alchemist_Enable", false, true);
									}
								});
							}
						});
						// Lower priority keeps the UI responsive while molecules are read.
						thread.setPriority(Thread.NORM_PRIORITY - 1);
						thread.start();
						
					} catch (Exception e1) {
						AlchemistError.showError(e1);
					}
				}
			}
			// Fired with null old and new values so listeners always re-read the reactant filename
			// list.
			getNotifier().firePropertyChange("ReactorReactantSelector_ReactantFilenameArray", null, null);
		}
	};
    
    /**
     * Create a reactant viewer panel.
     *
     * @param reaction to choose for the desired reactant.
     * @param number reactant's order number.
     *
     * @param listener Listens the propertyChange events.
     * the setter listener is added to this notifier.
     */
    public ReactorReactantPanel(PropertyChangeListener listener, RxnMolecule reaction,
                                int number) {
    	// Delegates with reversed = false, so reactants are taken from the reaction rather than
    	// products.
    	this(listener, reaction, number, false);
    }   
    
    
    /**
     * Create a reactant viewer panel.
     *
     * @param reaction to choose for the desired reactant.
     * @param number reactant's order number.
     *
     * @param listener Listens the propertyChange events.
     * @param reversed flag for reversed reactions
     * the setter listener is added to this notifier.
     */
    public ReactorReactantPanel(PropertyChangeListener listener, RxnMolecule reaction,
                                int number, boolean reversed) {
    	this.reversed = reversed;
    	
        // Registers the external listener and this panel, which must see "Alchemist_Enable" to
        // toggle its own controls.
        getNotifier().addPropertyChangeListener(listener);
        getNotifier().addPropertyChangeListener(this);

        this.reaction = reaction;
        this.number = number;

        initialize();
    }

    /**
     * Init the panel.
     *
     */
    private void initialize() {
        setLayout(new BorderLayout());
        setSize(new Dimension(318,252));
        add(getPnlCommand(), BorderLayout.NORTH);
        add(getPnlOrder(), BorderLayout.EAST);
        add(getViewerPanel(), BorderLayout.CENTER);
        
        try {
			// If the chooser can't be created, openDialog stays null and Browse does nothing.
			openDialog = new AlchemistFileChooser(true);
			openDialog.addDefaultOpenFileFilters();
		} catch (Exception e) {}
    }

    /**
     * createViewerPanel
     * This is the combined viewer of the reactants.
     * @return javax.swing.JPanel
     */
    private JPanel getViewerPanel(){
        if (viewerPanel == null){
            viewerPanel = new JPanel();
            viewerPanel.setLayout(new BorderLayout());
            viewerPanel.add(getViewer(), BorderLayout.CENTER);
            viewerPanel.add(getBuiltInReactant(), BorderLayout.NORTH);
        }
        return viewerPanel;
    }

    /**
     * createViewer
     *
     * @return beldetia.alchemist.utils.AlchemistMoleculeView
     */
    private AlchemistMoleculeView getViewer(){
        if (viewer == null) {
            viewer = new AlchemistMoleculeView(2, 1, 10, 10, true);
        }
        return viewer;
    }

    /* (non-Javadoc)
     * @see beldetia.alchemist.AlchemistPage#enterPage(beldetia.alchemist.utils.AlchemistState)
     */
    public void enterPage(AlchemistState state) {
        // DO NOTHING
    }

    /* (non-Javadoc)
     * @see beldetia.alchemist.AlchemistPage#leavePage(beldetia.alchemist.utils.AlchemistState)
     */
    public void leavePage(AlchemistState state) {
        // DO NOTHING
    }

    /**
     * The top panel for file selection.
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPnlCommand(){
        if (pnlCommand == null) {
            pnlCommand = new JPanel();            
            // The recursive getter call is safe because pnlCommand is already assigned above, so
            // it returns the same panel.
            pnlCommand.setLayout(new BoxLayout(getPnlCommand(), BoxLayout.X_AXIS));            
            pnlCommand.add(getReactantFilePath(), null);
            pnlCommand.add(getOpenReactantButton(), null);
        }
        return pnlCommand;
    }

    /**
     * The open button.
     *
     * @return javax.swing.JButton
     */
    private JButton getOpenReactantButton() {
        if (openReactantButton == null) {
            openReactantButton = new JButton();
            openReactantButton.setText("Browse...");
            openReactantButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                	if (openDialog != null) {
	                    // The dialog starts in the last used folder.
	                    File lastDir = new File(openDialogPath);
	                    if (lastDir.isDirectory() && lastDir.exists()) {
	                    	openDialog.setCurrentDirectory(lastDir);
	                    }
	                    if (openDialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
	                    	resetViewer();
	                    	getBuiltInReactant().setSelected(false);
	                    	// Final so the loader thread can capture it.
	                    	final String selectedFile = openDialog.getSelectedFile().getAbsolutePath();
	                    	
	                    	try {
								isLoading = true;								
								setBottomTextVisible(true);
								showProgressBar("Load molecules");
								progressTimer.start();
								getNotifier().firePropertyChange("Alchemist_Enable", true, false);
								Thread thread = new Thread(new Runnable() {
									public void run() {
										getViewer().importMolecules(selectedFile);
										isLoading = false;
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												getNotifier().firePropertyChange("Alchemist_Enable", false, true);
											}
										});
									}
								});
								thread.setPriority(Thread.NORM_PRIORITY - 1);
								thread.start();
							} catch (Exception e1) {
								resetViewer();
								AlchemistError.showError(e1);
							}
	                    	
	                        // Remember the current folder.
	                    	openDialogPath = openDialog.getCurrentDirectory().getAbsolutePath();
	                        // Refresh the user interface
	                        reactantFilePath.setText(selectedFile);
	                        reactantPath = selectedFile;
	                        getNotifier().firePropertyChange("ReactorReactantSelector_ReactantFilenameArray", null, null);
	                    }
                    }
                    // Runs even when openDialog is null, which would throw here.
                    openDialog.clear();
                }
            });
        }
        return openReactantButton;
    }

    /**
     * The small panel on right side of the viewer.
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPnlOrder() {
        if (pnlOrder == null) {
            pnlOrder = new JPanel();
            pnlOrder.setLayout(new BoxLayout(getPnlOrder(), BoxLayout.Y_AXIS));
        }
        return pnlOrder;
    }

    /* (non-Javadoc)
     * @see beldetia.alchemist.AlchemistPage#isCorrect()
     */
    public boolean isCorrect() {
    	// If a file is selected, then it must be able to read it.
    	File selectedFile = new File(reactantFilePath.getText());
    	// The page is valid only for a readable file or the BUILT_IN marker, and never while an
    	// import is in progress.
    	return (selectedFile.canRead() || 
    			getReactantFilePath().getText().equalsIgnoreCase(BUILT_IN))
    		   && !isLoading;
    }

    /**
     * Returns THE path refers to the loaded file.
     * @return the path of the loaded reactant file
     */
    public String getReactantPath() {
    	return reactantPath;
    }

    /**
     * reactantFilePath
     * This is the path of the current structure file.
     * @return javax.swing.JTextField
     */
    private JTextField getReactantFilePath() {
        if (reactantFilePath == null) {
            reactantFilePath = new JTextField();
            reactantFilePath.setEditable(true);
            reactantFilePath.setEnabled(false);
        }
        return reactantFilePath;
    }

    /**
     * Returns the last folder path where the reactant files may have been searched.
     *
     * @return The full path of the folder which is used by the opening dialog.
     */
    public String getOpenDialogPath() {
        return openDialogPath;
    }

    /**
     * Set the default directory for the opening dialog.
     *
     * @param openDialogPath The default directory.
     */
    public void setOpenDialogPath(String openDialogPath) {
        if (openDialogPath != null) {
            this.openDialogPath = openDialogPath;
        }
    }
    
    /**
     * The <code>builtInReactant</code> checkbox to load built in examples. If there are no
     * examples exist then it is disabled.
     */
    private JCheckBox getBuiltInReactant() {
    	if (builtInReactant == null) {
    		builtInReactant = new JCheckBox(LOAD_EXAMPLES_ACTION);
    		builtInReactant.setText("Load reactants from the reaction examples");
    		// Enabled only when the reaction has a non-empty EXAMPLE property.
    		builtInReactant.setEnabled(reaction != null && reaction.getProperty("EXAMPLE") != null && 
    								   !reaction.getProperty("EXAMPLE").equalsIgnoreCase(""));
    	}
    	return builtInReactant;
    }
    
    public boolean isBuiltInReactant() {
    	return getBuiltInReactant().isSelected(); 
    }
    
    private void resetViewer() {
    	viewer.clear();
    }
    
    /**
     * Loads reactants from the reaction examples. The matching reactants are
     * written to a temporary file and the viewer reads from that file.
     */
    private void loadReactantFromExample() {
    	MolImporter importer = null;
    	MolExporter exporter = null;
    	FileOutputStream outputStream = null;
    	try {
			// The file name embeds the reactant number so each panel writes its own file. It is
			// removed when the JVM exits.
			File tempfile = File.createTempFile("reactant" + number, "tmp");
			tempfile.deleteOnExit();

			reactantPath = tempfile.getAbsolutePath();
			
			oldPath = getReactantFilePath().getText();
			getReactantFilePath().setText(BUILT_IN);

			outputStream = new FileOutputStream(tempfile);
			exporter = new MolExporter(outputStream, "mrv");
			
			String examples = reaction.getProperty("EXAMPLE");
	        if (examples != null) {
	    		RxnMolecule reaction = null;
	    		Molecule tempMolecule = null;
	    		// Uses the platform default charset to turn the example text into bytes.
	    		importer = new MolImporter(new ByteArrayInputStream(examples.getBytes()));
				while ((tempMolecule = importer.read()) != null) {
					reaction = RxnMolecule.getReaction(tempMolecule);
					if (reaction != null) {
						// For a reversed reaction this side's molecules are products, so the
						// example's product at index number is taken. Examples whose side count
						// differs from the selected reaction are skipped, which keeps that index
						// in range.
						if (reversed) {
							if (this.reaction.getProductCount() == reaction.getProductCount()) {
								exporter.write(reaction.getProduct(number));
							}
						} else {
							if (this.reaction.getReactantCount() == reaction.getReactantCount()) {
								exporter.write(reaction.getReactant(number));
							}
						}
					}
				}
	        }
	        // The exporter is closed before importing so the temp file is complete. The finally
	        // block closes it again, ignoring any error.
	        exporter.close(); 
	        outputStream.close();
	        
	        getViewer().importMolecules(tempfile.getAbsolutePath());
			
		} catch (IOException e1) {
			getReactantFilePath().setText("");
			AlchemistError.showError(
					"An error has occured while trying to create tempfile for examples." +
					" Examples could not loaded.", e1);
		} finally {
			try {if (importer != null) importer.close();} catch (IOException e) {}
			try {if (exporter != null) exporter.close();} catch (IOException e) {}
			try {if (outputStream != null) outputStream.close();} catch (IOException e) {}
		}
    }
    
    public void closeViewer() {
    	// Detaches the viewer and frees its molecules. initViewer reattaches it and reloads from
    	// the examples or reactantPath.
    	viewerPanel.remove(getViewer());
    	viewer.clear();
    }
    
    public void initViewer() {
    	// Hidden while loading. The import runs synchronously on the calling thread here.
    	viewerPanel.setVisible(false);
    	viewerPanel.add(getViewer());
    	
    	if (builtInReactant.isSelected()) {
			loadReactantFromExample();
		} else {
			if (!reactantPath.equalsIgnoreCase("")) {
				getViewer().importMolecules(reactantPath);
			}
		}
    	
    	viewerPanel.setVisible(true);
    }

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Toggles the controls in step with the wizard-wide enable flag fired before and after
		// background imports.
		if (evt.getPropertyName().equalsIgnoreCase("Alchemist_Enable")) {
			boolean enabled = ((Boolean)evt.getNewValue()).booleanValue();
			viewer.setEnabled(enabled);
			builtInReactant.setEnabled(enabled);
			openReactantButton.setEnabled(enabled);
		}
	}

}
