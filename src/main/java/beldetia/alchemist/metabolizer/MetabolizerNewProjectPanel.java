/*
 * Collects the starting substrate molecules for a new metabolism in an inner dialog built around a
 * molecule editor, an import button and a startup checkbox. The panel creates a
 * SwingPropertyChangeSupport notifier, registers itself as its listener and hands it to the
 * editor. As a result, whatever the editor fires, plus the import action's folder event, comes
 * back through propertyChange, which tracks an "Alchemist_Enable" flag and then calls
 * updateButtons. isCorrect accepts only when the editor holds at least one molecule and that flag
 * is true, and the same flag also gates closing and the import action.
 */
package beldetia.alchemist.metabolizer;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.utils.AlchemistApplicationInnerDialog;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistMoleculeEditor;
import beldetia.struc.Molecule;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * This panel is used for entering the initial substrates of a new metabolism.
 * It contains an AlchemistMoleculeEditor Panel.
 * 
 */
@SuppressWarnings("serial")
public class MetabolizerNewProjectPanel extends AlchemistApplicationInnerDialog implements PropertyChangeListener {
  
  /**
   * Passed to showOpenDialog as the key for this panel's file dialog.
   */
  public static String PANEL_ID = "MetabolizerNewProjectPanel";
  public static String PROPERTY_KEY_SUBSTRATE_FILE_PATH = "MetabolizerInteractiveViewNewDialog_SubstrateFilePath";

  private static final long                    serialVersionUID              = 5196694176037791630L;

  private JPanel                               contentPanel                  = null;

  private AlchemistMoleculeEditor              alchemistMoleculeEditor       = null;

  /**
   * Created in the constructor before initialize, so the molecule editor receives a non-null
   * notifier when it is built.
   */
  private SwingPropertyChangeSupport           notifier                      = null;

  private JCheckBox                            autoShowCheckBox              = null;

  private JButton importButton     = null;

  /**
   * Starts true and changes only when an "Alchemist_Enable" event arrives in propertyChange.
   */
  private boolean isEnabled = true;

  /**
   * The app
   */
  private AlchemistApplication app;
  
  private Action importAction = new AbstractAction() {

    private static final long serialVersionUID = 2898533477552426251L;

    @Override
    public void actionPerformed(ActionEvent e) {
      // A null path means no file was chosen, so nothing is imported and no event is fired.
      String path = app.showOpenDialog(PANEL_ID);
      if (path != null) {
        getAlchemistMoleculeEditor().importMolecules(path);
        // With a null old value the event always fires. It carries the parent folder, not the
        // file: choosing /data/subs/a.mol sends /data/subs. Since this panel listens on notifier,
        // the event also triggers updateButtons.
        notifier.firePropertyChange(
            PROPERTY_KEY_SUBSTRATE_FILE_PATH, 
            null, 
            new File(path).getParentFile().getAbsolutePath());
      }
    }
  };

  /**
   * Creates the panel for specifying the initial substrates.
   * 
   * @param application
   * @param acceptAction
   * @param cancelAction
   * 
   */
  public MetabolizerNewProjectPanel(AlchemistApplication application, Action acceptAction, Action cancelAction) {
    super(application, acceptAction, cancelAction);
    app = application;
    // The notifier must exist before initialize runs, because getContentPanel builds the editor
    // and passes the notifier to it.
    notifier = new SwingPropertyChangeSupport(this);
    notifier.addPropertyChangeListener(this);

    initialize();
  }

  /**
   * Inner method.
   */
  private void initialize() {
    setTopText("New Metabolism", "Specify initial substrates.");
    setTopTextVisible(true);
    setMainComponent(getContentPanel());
    updateButtons();
  }

  /**
   * The panel which contains the AlchemistMoleculeEditor Panel
   * 
   * @return JPanel
   */
  private JPanel getContentPanel() {
    if (contentPanel == null) {

      // The checkbox goes in row 2, anchored west across two columns, while the editor in row 1
      // below fills both directions and takes all extra space.
      GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
      gridBagConstraints5.gridx = 0;
      gridBagConstraints5.anchor = GridBagConstraints.WEST;
      gridBagConstraints5.gridwidth = 2;
      gridBagConstraints5.gridy = 2;

      GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
      gridBagConstraints4.gridx = 0;
      gridBagConstraints4.fill = GridBagConstraints.BOTH;
      gridBagConstraints4.weightx = 1.0;
      gridBagConstraints4.weighty = 1.0;
      gridBagConstraints4.gridwidth = 2;
      gridBagConstraints4.gridy = 1;

      GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
      gridBagConstraints3.gridx = 0;
      gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints3.weightx = 1.0;
      gridBagConstraints3.anchor = GridBagConstraints.NORTH;
      gridBagConstraints3.gridwidth = 2;
      gridBagConstraints3.gridy = 0;

      contentPanel = new JPanel();
      contentPanel.setLayout(new GridBagLayout());
      contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      contentPanel.add(getAlchemistMoleculeEditor(), gridBagConstraints4);
      contentPanel.add(getAutoShowCheckBox(), gridBagConstraints5);
    }

    return contentPanel;
  }

  /**
   * The editor which shows and edits the substrate molecules
   * 
   * @return AlchemistMoleculeEditor
   */
  private AlchemistMoleculeEditor getAlchemistMoleculeEditor() {
    if (alchemistMoleculeEditor == null) {
      // Receives the shared notifier, so any events the editor fires reach propertyChange and
      // refresh the buttons.
      alchemistMoleculeEditor = new AlchemistMoleculeEditor(
          1,
          1,
          true, 
          notifier);
      // The import button is added to the editor's own toolbar rather than to this panel's grid.
      alchemistMoleculeEditor.getToolBar().add(getImportButton());
     
    }

    return alchemistMoleculeEditor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCorrect() {
    // For example, two molecules with the panel disabled gives false, and zero molecules gives
    // false whatever the flag.
    return getAlchemistMoleculeEditor().getMoleculeCount() > 0 && isEnabled;
  }

  @Override
  protected boolean isClosable() {
    // While the "Alchemist_Enable" flag is false the dialog cannot be closed.
    return isEnabled;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {    
    if (evt.getPropertyName().equalsIgnoreCase("Alchemist_Enable")) {
      // The new value is cast to Boolean, and disabling the action also disables the import button
      // built on it.
      this.isEnabled = (Boolean) evt.getNewValue();
      importAction.setEnabled(isEnabled);
    }

    // Runs for every property name, not only the enable flag, so any event on the notifier
    // refreshes the buttons.
    updateButtons();
  }

  /**
   * Button for opening a molecule file
   * 
   * @return importButton
   */
  private JButton getImportButton() {
    if (importButton == null) {
      importButton = new JButton(importAction);
      importButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/opendocument.gif"));
      importButton.setToolTipText("Open a molecule file...");
    }
    return importButton;
  }

  /**
   * This check-box shows if this panel needs to be shown during the next
   * startups
   * 
   * @return autoShowCheckBox
   */
  private JCheckBox getAutoShowCheckBox() {
    if (autoShowCheckBox == null) {
      // Defaults to checked: any exception from the lookup, the cast or the unboxing is swallowed
      // and leaves value true.
      boolean value = true;
      try {
        value = (Boolean) app.getApplicationState().getProperty("AlchemistApplication_autoShowNewPanel");
      } catch (Exception e) {
      }

      autoShowCheckBox = new JCheckBox("Show this dialog on startup", value);
      // A ChangeListener fires on every button-model change (rollover, press, arm), not just
      // selection, so the same value may be persisted many times; write failures are ignored.
      autoShowCheckBox.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          try {
            app.getApplicationState().setPersistentProperty(
                "AlchemistApplication_autoShowNewPanel",
                getAutoShowCheckBox().isSelected());
          } catch (Exception e2) {

          }
        }
      });
    }
    return autoShowCheckBox;
  }

  /**
   * Returns with all molecules have been entered into the editor
   * 
   * @return Molecule[]
   */
  public Molecule[] getMolecules() {
    return getAlchemistMoleculeEditor().getMolecules();
  }

  /**
   * Restarts the panel
   */
  public void reset() {
    // The buttons are refreshed after clearing because isCorrect is now false with zero molecules.
    getAlchemistMoleculeEditor().clear();
    updateButtons();
  }
}
