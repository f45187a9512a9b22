/*
 * Lets the user choose the reaction library a metabolism run needs by wrapping a ReactorInputPanel
 * in an inner dialog. This panel listens on the reactor panel's notifier. A last-used-file event
 * records the library's absolute path, an initialized event triggers a repaint and is re-fired
 * through getNotifier, and every event ends in updateButtons. isCorrect accepts only when the
 * recorded path names a readable regular file and the reactor panel is in its normal state;
 * closing needs only that normal state. The path getter and setter and the reaction list are
 * forwarded to the reactor panel.
 */
package beldetia.alchemist.metabolizer;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.reactor.ReactorInputPanel;
import beldetia.alchemist.utils.AlchemistApplicationInnerDialog;
import beldetia.struc.RxnMolecule;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * This class represents a metabolizer option selection panel.
 * 
 * 
 */
@SuppressWarnings("serial")
public class MetabolizerOptionsPanel extends AlchemistApplicationInnerDialog implements PropertyChangeListener {

  private static final long              serialVersionUID              = -3576766120840731019L;

  //The file path property identifier for the one used during last reading of options
  public static String PROPERTY_KEY_LIBRARY_FILE_PATH      = "MetabolizerInteractiveViewNewDialog_LibraryFilePath";
  
  private SwingPropertyChangeSupport     notifier                      = null;

  private static final String OPTIONS_DEFAULT_HELP_TITLE    = "Interactive Metabolizer Options";
  private static final String OPTIONS_DEFAULT_HELP_TEXT     = "You have to specify a reaction library to run metabolic processes. " +
      "The reaction library contains all the possible reactions used to generate metabolites.";
  
  private ReactorInputPanel reactorInputPanel = null;

  private JPanel controlPanel = null;

  /**
   * Remains null until the reactor panel reports a used reaction file, so isCorrect returns false
   * until then.
   */
  private String lastLibraryPath = null;

  /**
   * Creates the panel for selecting the reaction library.
   */
  public MetabolizerOptionsPanel(AlchemistApplication application, Action acceptAction, Action cancelAction) {
    super(application, acceptAction, cancelAction);
    
    notifier = new SwingPropertyChangeSupport(this);
    notifier.addPropertyChangeListener(this);
    
    initialize();
  }
  
  /**
   * Inner method
   */
  private void initialize()
  {
    setTopText(OPTIONS_DEFAULT_HELP_TITLE, OPTIONS_DEFAULT_HELP_TEXT);
    setTopTextVisible(true);

    setMainComponent(getControlPanel());
    updateButtons();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCorrect() {
    // For example, if /libs/rx.mrv exists and is readable but the reactor panel state is not
    // PANEL_NORMAL, the result is false; a null path, a directory or an unreadable file also give
    // false.
    File file = null;
    if(this.lastLibraryPath != null)
      file = new File(this.lastLibraryPath);
    
    if(file != null && file.isFile() && file.canRead())
    {
      return this.getReactorInputPanel().getPanelState().equals(ReactorInputPanel.PANEL_NORMAL)
             && new File(this.lastLibraryPath).canRead() && new File(this.lastLibraryPath).isFile();
    }
    
    return false;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isClosable() {
    return this.getReactorInputPanel().getPanelState().equals(ReactorInputPanel.PANEL_NORMAL);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if(evt.getPropertyName().equalsIgnoreCase("ReactorInputPanel_LastUsedReactionFile"))
    {
      File file = new File((String) evt.getNewValue());
      // A relative path is resolved against the working directory before it is stored.
      this.lastLibraryPath = file.getAbsolutePath();
    }
    else if(evt.getPropertyName().equalsIgnoreCase("ReactorInputPanel_Initialized"))
    {
      this.repaint();
      
      //Pass the event forwards
      this.getNotifier().firePropertyChange(evt);
    }
      
    // Runs after every reactor panel event, so the buttons follow both path changes and state
    // changes.
    updateButtons();
  }
  
  /**
   * 
   * @return ReactorInputPanel
   */
  private ReactorInputPanel getReactorInputPanel()
  {
    if (reactorInputPanel == null) {
      reactorInputPanel = new ReactorInputPanel();
      // The listener is attached when the panel is first created, so no event from the reactor
      // panel is missed.
      reactorInputPanel.getNotifier().addPropertyChangeListener(this);
    }
    return reactorInputPanel;
  }
  
  /**
   * Forwards the request for MetabolizerInteractiveView
   * 
   * @param path String
   */
  public void setReactionFilePath(String path)
  {
    // The path is forwarded only when it differs from the current one, ignoring case, so setting
    // the same library again does not reload it.
    if(!path.equalsIgnoreCase(this.getReactorInputPanel().getReactionFilePath()))
      this.getReactorInputPanel().setReactionFilePath(path);
    
    updateButtons();
  }
  
  /**
   * Forwards the request for MetabolizerInteractiveView
   * 
   * @return String
   */
  public String getReactionFilePath()
  {
    return this.getReactorInputPanel().getReactionFilePath();
  }
  
  /**
   * Sets up the panel holding the reactor input panel
   * 
   * @return JPanel
   */
  private JPanel getControlPanel()
  {
    if(controlPanel == null)
    {
      GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
      // The single cell fills both directions with full weights, so the reactor panel takes all
      // available space.
      gridBagConstraints1.fill = GridBagConstraints.BOTH;
      gridBagConstraints1.weighty = 1.0;
      gridBagConstraints1.gridwidth = 3;
      gridBagConstraints1.weightx = 1.0;
      
      controlPanel = new JPanel();
      controlPanel.setLayout(new GridBagLayout());
    
      controlPanel.add(getReactorInputPanel(), gridBagConstraints1);
    }
    
    return controlPanel;
  }
  
  /**
   * Returns the reactions of the loaded reaction library.
   * 
   * @return RxnMolecule[]
   */
  public RxnMolecule[] getReactions() {

    // This reads the field directly; it is non-null because the constructor's initialize builds
    // the control panel, which creates the reactor panel.
    return this.reactorInputPanel.getReactions();
  }
}
