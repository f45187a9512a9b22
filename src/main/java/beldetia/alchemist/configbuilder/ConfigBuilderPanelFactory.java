package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.configbuilder.structurechecker.StructureCheckerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.config.struct.XMLFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Factory class to create Standardizer and StructureChecker configuration
 * panels.
 * 
 */
public class ConfigBuilderPanelFactory {

	/**
	 * This key is shared by the Standardizer and StructureChecker panels, so both remember one
	 * common last folder in the profile.
	 */
	private static final String PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER = "LastUsedConfibuilderDir";
	/**
	 * Classpath resource paths; they are passed on to ConfigBuilderPanel as the element
	 * configuration path.
	 */
	public static final String DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH = "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml";
	public static final String DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH = "/beldetia/alchemist/configbuilder/structurechecker/StructureCheckerConfiguration.xml";

	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * default StandardizerConfiguration.xml file, using a default
	 * temporary AlchemistProfile and no file open-save support.
	 * 
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStandardizerPanel() throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(false);
	}

	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * default StandardizerConfiguration.xml file, using the given
	 * AlchemistProfile and no file open-save support.
	 * 
	 * @param profile
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStandardizerPanel(AlchemistProfile profile) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(profile,false);
	}

	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * default StandardizerConfiguration.xml file without the elements
	 * with the given names, using a default temporary AlchemistProfile
	 * and no file open-save support.
	 * 
	 * @param excludedElements
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStandardizerPanel(String[] excludedElements) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(excludedElements, false);
	}

	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * default StandardizerConfiguration.xml file without the elements
	 * with the given names, using the given AlchemistProfile
	 * and no file open-save support.
	 * 
	 * @param excludedElements
	 * @param profile
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStandardizerPanel(String[] excludedElements, AlchemistProfile profile) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(excludedElements, profile, false);
	}
	
	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * default StandardizerConfiguration.xml file, using a default
	 * temporary AlchemistProfile and with file open-save support
	 * depending on the boolean argument.
	 * 
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStandardizerPanel(boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH, fileOpenSaveSupport);
	}

	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * default StandardizerConfiguration.xml file using the given
	 * AlchemistProfile and with file open-save support depending on
	 * the boolean argument.
	 * 
	 * @param profile
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStandardizerPanel(AlchemistProfile profile, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH, profile, fileOpenSaveSupport);
	}

	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * default StandardizerConfiguration.xml file without the elements
	 * with the given names, using a default temporary AlchemistProfile
	 * and with file open-save support depending on the boolean
	 * argument.
	 * 
	 * @param excludedElements
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStandardizerPanel(String[] excludedElements, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		// A fresh profile is created here, so the last-used folder is not kept between panels made
		// this way.
		return createStandardizerPanel(DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH, excludedElements, new AlchemistProfile(), fileOpenSaveSupport);
	}

	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * default StandardizerConfiguration.xml file without the elements
	 * with the given names, using the given AlchemistProfile and with
	 * file open-save support depending on the boolean argument.
	 * 
	 * @param excludedElements
	 * @param profile
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStandardizerPanel(String[] excludedElements, AlchemistProfile profile, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH, excludedElements, profile, fileOpenSaveSupport);
	}

	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * contents given in the element configuration file path parameter,
	 * using a default temporary AlchemistProfile and no file open-save
	 * support.
	 * 
	 * @param elementConfigurationPath
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(elementConfigurationPath, false);
	}

	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * contents given in the element configuration file path parameter,
	 * using the given AlchemistProfile and no file open-save support.
	 * 
	 * @param elementConfigurationPath
	 * @param profile
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath, AlchemistProfile profile) throws MarshalException, ValidationException, FileNotFoundException {
		return createStandardizerPanel(elementConfigurationPath, profile, false);
	}

	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * contents given in the element configuration file path parameter,
	 * using a default temporary AlchemistProfile and with file
	 * open-save support depending on the boolean argument.
	 * 
	 * @param elementConfigurationPath
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		// A fresh, temporary profile is created for each call, so nothing stored in it lasts
		// beyond this panel.
		return createStandardizerPanel(elementConfigurationPath, new AlchemistProfile(), fileOpenSaveSupport);
	}

	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * contents given in the element configuration file path parameter,
	 * using the given AlchemistProfile and with file open-save support
	 * depending on the boolean argument.
	 * 
	 * @param elementConfigurationPath
	 * @param profile
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath, AlchemistProfile profile, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		// Null means no elements are excluded.
		return createStandardizerPanel(elementConfigurationPath, null, profile, fileOpenSaveSupport);
	}

	/**
	 * Creates a ConfigBuilderPanel for the Standardizer with the
	 * contents given in the element configuration file path parameter
	 * and without the elements with the given names, using the given
	 * AlchemistProfile and with file open-save support depending on
	 * the boolean argument.
	 * 
	 * @param elementConfigurationPath
	 * @param excludedElements
	 * @param profile
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the Standardizer
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	private static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath, String[] excludedElements, AlchemistProfile profile, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		ConfigBuilderPanel panel;
		// This constructor can throw the declared Castor and file exceptions, which go to the
		// caller; only the file support set-up below is guarded.
		panel=new ConfigBuilderPanel(elementConfigurationPath, profile);
		// Excluded elements are removed before the file actions are set up, so they never appear
		// in the panel.
		if(excludedElements!=null) {
			panel.removeConfigElements(excludedElements);
		}
		if(fileOpenSaveSupport) {
			try {
				final AlchemistFileChooser fileChooser = new AlchemistFileChooser(false);
				// The profile must not be null when file support is requested. A
				// NullPointerException here, or a non-String value causing ClassCastException, is
				// caught below and turns file support off.
				String lastPath = (String) profile.get(PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER);
				if(lastPath!=null) {
					File file = new File(lastPath);
					// A stored folder that can no longer be read is ignored, and the chooser keeps
					// its default directory.
					if(file.canRead()) {
						fileChooser.setCurrentDirectory(file);
					}
				}
				fileChooser.setFileFilter(new XMLFileFilter());
				fileChooser.setMultiSelectionEnabled(false);
				// Final copies are needed so the anonymous actions can capture the panel and the
				// profile.
				final ConfigBuilderPanel thisPanel = panel;
				final AlchemistProfile thisProfile = profile;
				Action openFileAction = new AbstractAction() {
					private static final long serialVersionUID = -7222996678969846074L;
					public void actionPerformed(ActionEvent arg0) {
						fileChooser.setDialogTitle("Open Standardizer configuration file");
						// One chooser is shared by both actions, which is why each action sets its
						// own dialog title before showing the dialog.
						if(fileChooser.showOpenDialog(thisPanel)==JFileChooser.APPROVE_OPTION) {
							// The folder is remembered only after an approved open, and before
							// reading, so it is stored even if reading the file then fails.
							thisProfile.put(PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER,fileChooser.getCurrentDirectory().getAbsolutePath());
							try {
								thisPanel.readConfiguration(ConfigurationReaderFactory.createStandardizerConfigurationReader(fileChooser.getSelectedFile()));
							} catch (FileNotFoundException e1) {
								// Only FileNotFoundException is handled here; other runtime
								// failures while reading pass to the event thread.
								AlchemistError.showError("Could not open file", e1);
							}
						}
					}
				};
				Action saveFileAction = new AbstractAction() {
					private static final long serialVersionUID = 4727775378533727484L;
					public void actionPerformed(ActionEvent arg0) {
						fileChooser.setDialogTitle("Save Standardizer configuration");
						if(fileChooser.showSaveDialog(thisPanel)==JFileChooser.APPROVE_OPTION) {
							try {
								// An existing file is overwritten without asking. The stream is
								// handed to the writer and is not closed in this code.
								thisPanel.writeConfiguration(new StandardizerConfigurationWriter(new FileOutputStream(fileChooser.getSelectedFile())));
							} catch (IOException e1) {
								// An IOException from opening or writing the file is shown to the
								// user, and the panel stays as it is.
								AlchemistError.showError("Could not save file", e1);
							}
						}
					}
				}; 
				openFileAction.putValue(Action.SHORT_DESCRIPTION, "Open configuration file");
				openFileAction.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/opendocument.gif"));
				saveFileAction.putValue(Action.SHORT_DESCRIPTION, "Save configuration file");
				saveFileAction.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/savedocument.gif"));
				// The actions are attached before file support is enabled, so enabling never runs
				// without both actions set.
				panel.setOpenFileAction(openFileAction);
				panel.setSaveFileAction(saveFileAction);
				panel.setFileSupportEnabled(true);
			} catch (Exception e) {
				panel.setFileSupportEnabled(false);
			}
		}
		return panel;
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * default StructureCheckerConfiguration.xml file, using a default
	 * temporary AlchemistProfile and no file open-save support.
	 * 
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel() throws MarshalException, ValidationException, FileNotFoundException {
		return createStructureCheckerPanel(false);
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * default StructureCheckerConfiguration.xml file using the given
	 * AlchemistProfile and no file open-save support.
	 * 
	 * @param profile
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(AlchemistProfile profile) throws MarshalException, ValidationException, FileNotFoundException {
		return createStructureCheckerPanel(profile,false);
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * default StructureCheckerConfiguration.xml file without the
	 * elements with the given names, using a default temporary
	 * AlchemistProfile and no file open-save support.
	 * 
	 * @param excludedElements
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(String[] excludedElements) throws MarshalException, ValidationException, FileNotFoundException {
		return createStructureCheckerPanel(excludedElements, false);
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * default StructureCheckerConfiguration.xml file without the
	 * elements with the given names, using the given AlchemistProfile
	 * and no file open-save support.
	 * 
	 * @param excludedElements
	 * @param profile
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(String[] excludedElements, AlchemistProfile profile) throws MarshalException, ValidationException, FileNotFoundException {
		return createStructureCheckerPanel(excludedElements, profile, false);
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * default StructureCheckerConfiguration.xml file, using a default
	 * temporary AlchemistProfile and with file open-save support
	 * depending on the boolean argument.
	 * 
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		return createStructureCheckerPanel(DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH, fileOpenSaveSupport);
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * default StructureCheckerConfiguration.xml file using the given
	 * AlchemistProfile and with file open-save support depending on
	 * the boolean argument.
	 * 
	 * @param profile
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(AlchemistProfile profile, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		return createStructureCheckerPanel(DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH, profile, fileOpenSaveSupport);
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * default StructureCheckerConfiguration.xml file without the
	 * elements with the given names, using a default temporary
	 * AlchemistProfile and with file open-save support depending on
	 * the boolean argument.
	 * 
	 * @param excludedElements
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(String[] excludedElements, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		// A fresh profile is created here, so the last-used folder is not kept between panels made
		// this way.
		return createStructureCheckerPanel(DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH, excludedElements, new AlchemistProfile(), fileOpenSaveSupport);
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * default StructureCheckerConfiguration.xml file without the
	 * elements with the given names, using the given AlchemistProfile
	 * and with file open-save support depending on the boolean
	 * argument.
	 * 
	 * @param excludedElements
	 * @param profile
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(String[] excludedElements, AlchemistProfile profile, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		return createStructureCheckerPanel(DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH, excludedElements, profile, fileOpenSaveSupport);
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * contents given in the element configuration file path parameter,
	 * using a default temporary AlchemistProfile and no file open-save
	 * support.
	 * 
	 * @param elementConfigurationPath
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(String elementConfigurationPath) throws MarshalException, ValidationException, FileNotFoundException {
		return createStructureCheckerPanel(elementConfigurationPath, false);
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * contents given in the element configuration file path parameter,
	 * using the given AlchemistProfile and no file open-save support.
	 * 
	 * @param elementConfigurationPath
	 * @param profile
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(String elementConfigurationPath, AlchemistProfile profile) throws MarshalException, ValidationException, FileNotFoundException {
		return createStructureCheckerPanel(elementConfigurationPath, profile, false);
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * contents given in the element configuration file path parameter,
	 * using a default temporary AlchemistProfile and with file
	 * open-save support depending on the boolean argument.
	 * 
	 * @param elementConfigurationPath
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(String elementConfigurationPath, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		// A fresh, temporary profile is created for each call, so nothing stored in it lasts
		// beyond this panel.
		return createStructureCheckerPanel(elementConfigurationPath, new AlchemistProfile(), fileOpenSaveSupport);
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * contents given in the element configuration file path parameter,
	 * using the given AlchemistProfile and with file open-save support
	 * depending on the boolean argument.
	 * 
	 * @param elementConfigurationPath
	 * @param profile
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(String elementConfigurationPath, AlchemistProfile profile, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		// Null means no elements are excluded.
		return createStructureCheckerPanel(elementConfigurationPath, null, profile, fileOpenSaveSupport);
	}

	/**
	 * Creates a ConfigBuilderPanel for the StructureChecker with the
	 * contents given in the element configuration file path parameter
	 * and without the elements with the given names, using the given
	 * AlchemistProfile and with file open-save support depending on
	 * the boolean argument.
	 * 
	 * @param elementConfigurationPath
	 * @param excludedElements
	 * @param profile
	 * @param fileOpenSaveSupport
	 * @return a ConfigBuilderPanel for the StructureChecker
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	private static ConfigBuilderPanel createStructureCheckerPanel(String elementConfigurationPath, String[] excludedElements, AlchemistProfile profile, boolean fileOpenSaveSupport) throws MarshalException, ValidationException, FileNotFoundException {
		ConfigBuilderPanel panel;
		panel=new ConfigBuilderPanel(elementConfigurationPath, profile);
		// Only the StructureChecker panel sets this help text; the Standardizer panel keeps the
		// panel's default.
		panel.setDefaultHelpText("Select a checker from the list on the left, and press 'Add >' button to append it to the checking queue on the right. You can change the order of checkers with the up and down arrow buttons on the right side. The current configuration can be saved for future use.\n\nSome checkers have options that can be set if you select the corresponding checkers in the checking queue on the right. You can also select what action to perform in case of an issue. Automatic fixers are provided for many cases, but manual modification is available as an option as well.");
		// Excluded elements are removed before the file actions are set up, so they never appear
		// in the panel.
		if(excludedElements!=null) {
			panel.removeConfigElements(excludedElements);
		}
		if(fileOpenSaveSupport) {
			try {
				final AlchemistFileChooser fileChooser = new AlchemistFileChooser(false);
				// The profile must not be null when file support is requested. A failure here is
				// caught below and turns file support off.
				String lastPath = (String) profile.get(PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER);
				if(lastPath!=null) {
					File file = new File(lastPath);
					// A stored folder that can no longer be read is ignored, and the chooser keeps
					// its default directory.
					if(file.canRead()) {
						fileChooser.setCurrentDirectory(file);
					}
				}
				fileChooser.setFileFilter(new XMLFileFilter());
				fileChooser.setMultiSelectionEnabled(false);
				// Final copies are needed so the anonymous actions can capture the panel and the
				// profile.
				final ConfigBuilderPanel thisPanel = panel;
				final AlchemistProfile thisProfile = profile;
				Action openFileAction = new AbstractAction() {
					private static final long serialVersionUID = 3217071483141808308L;
					public void actionPerformed(ActionEvent arg0) {
						fileChooser.setDialogTitle("Open Structure Checker configuration file");
						// One chooser is shared by both actions, so each action sets its own
						// dialog title before showing the dialog.
						if(fileChooser.showOpenDialog(thisPanel)==JFileChooser.APPROVE_OPTION) {
							// The folder is remembered only after an approved open, even if
							// reading the file then fails.
							thisProfile.put(PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER,fileChooser.getCurrentDirectory().getAbsolutePath());
							try {
								thisPanel.readConfiguration(ConfigurationReaderFactory.createStructureCheckerConfigurationReader(fileChooser.getSelectedFile()));
							} catch (FileNotFoundException e1) {
								// Only FileNotFoundException is handled here; other runtime
								// failures while reading pass to the event thread.
								AlchemistError.showError("Could not open file", e1);
							}
						}
					}
				};
				Action saveFileAction = new AbstractAction() {
					private static final long serialVersionUID = 3014835676759109925L;
					public void actionPerformed(ActionEvent arg0) {
						fileChooser.setDialogTitle("Save Structure Checker configuration");
						if(fileChooser.showSaveDialog(thisPanel)==JFileChooser.APPROVE_OPTION) {
							try {
								// An existing file is overwritten without asking. The stream is
								// handed to the writer and is not closed in this code.
								thisPanel.writeConfiguration(new StructureCheckerConfigurationWriter(new FileOutputStream(fileChooser.getSelectedFile())));
							} catch (IOException e1) {
								// An IOException from opening or writing the file is shown to the
								// user, and the panel stays as it is.
								AlchemistError.showError("Could not save file", e1);
							}
						}
					}
				}; 
				openFileAction.putValue(Action.SHORT_DESCRIPTION, "Open configuration file");
				openFileAction.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/opendocument.gif"));
				saveFileAction.putValue(Action.SHORT_DESCRIPTION, "Save configuration file");
				saveFileAction.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/savedocument.gif"));
				// The actions are attached before file support is enabled.
				panel.setOpenFileAction(openFileAction);
				panel.setSaveFileAction(saveFileAction);
				panel.setFileSupportEnabled(true);
			} catch (Exception e) {
				panel.setFileSupportEnabled(false);
			}
		}
		return panel;
	}
}
