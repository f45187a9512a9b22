/*
 * Builds a molecule list editor that switches a card layout held by the parent class between its
 * list view and a sketch pane. The constructor configures the sketch settings and then calls
 * initialize(). That method adds the optional north panel, which holds the toolbar above the
 * parent's top panel, and registers the sketch panel as a card. showEditor and hideEditor flip
 * between the two cards, hide or show the north panel, toggle this component's enabled state and
 * announce the change through the notifier. close saves the sketch settings before the parent
 * closes.
 */
package beldetia.alchemist.utils;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Simple MoleculeEditor.
 * <p>
 * Contains only Add, Edit sketch and Remove molecule functions.
 */
public class AlchemistMoleculeEditor extends AbstractAlchemistMoleculeEditor {
    private JPanel sketchPanel = null;
    private JPanel buttonHolderPanel = null;
    private JButton applyEditButton = null;
    private JButton cancelEditButton = null;
    private JButton addMoleculeButton = null;
    private JButton editMoleculeButton = null;
    private JButton removeMoleculeButton = null;
    /**
     * Settings tied to a named properties file; they are written back in close().
     */
    private final UserSettings sketchUserSettings = new UserSettings("AlchemistMoleculeEditor_Marvin.properties");
    private JPanel northPanel = null;
    private JToolBar toolBar = null;
    public static final String PROPERTY_KEY_EXAMPLE_EDITED = "ReactionExampleEditor_ExampleEdited";
    public static final String PROPERTY_KEY_EXAMPLE_ADDED = "ReactionExampleEditor_ExampleAdded";    
    
    private static final long serialVersionUID = 3614400467166560723L;

    /**
     * Constructor.
     * @param defaultRowNum The default number of rows of the JList.
     * @param defaultColNum The default number of columns of the JList.
     * @param isToolbarVisible Indicates if the editor has the toolbar with the editor buttons displayed.
     * @param notifier For communication with outside classes.
     */    
    public AlchemistMoleculeEditor(int defaultRowNum, int defaultColNum, boolean isToolbarVisible, SwingPropertyChangeSupport notifier) {
        // Uses 15 as both the maximum row and the maximum column count.
        this(defaultRowNum, defaultColNum, 15, 15, isToolbarVisible, notifier);
    }

    /**
     * Constructor.
     * @param defaultRowNum The default number of rows of the JList.
     * @param defaultColNum The default number of columns of the JList.
     * @param maxRowNum The maximum number of rows of the JList.
     * @param maxColNum The maximum number of columns of the JList.
     * @param isToolbarVisible Indicates if the editor has the toolbar with the editor buttons displayed.
     * @param notifier For communication with outside classes.
     */     
    public AlchemistMoleculeEditor(int defaultRowNum, int defaultColNum, int maxRowNum, int maxColNum, boolean isToolbarVisible, SwingPropertyChangeSupport notifier) {
        super(defaultRowNum, defaultColNum, maxRowNum, maxColNum, notifier, new MSketchPane());
        sketchUserSettings.setCheckerConfigFileName("AlchemistMoleculeEditor_MarvinSketch_checkerconfig.xml");
        sketch.setUserSettings(sketchUserSettings);
        // This must be assigned before initialize(), because initialize and getSketchPanel read it
        // to decide whether the north panel and the Apply/Cancel buttons are built.
        this.isToolbarVisible = isToolbarVisible;
        initialize();
    }

    private void initialize() {
        if (isToolbarVisible) {
            this.add(getNorthPanel(), BorderLayout.NORTH);
        }
        // The panel's name, "sketchPanel", is the card key; showEditor passes the same name to
        // CardLayout.show.
        holderPanel.add(getSketchPanel(), getSketchPanel().getName());        
    }

    private JPanel getSketchPanel() {
        if (sketchPanel == null) {
            sketchPanel = new JPanel();
            sketchPanel.setLayout(new BorderLayout());
            sketchPanel.setName("sketchPanel");
            sketchPanel.add(sketch, BorderLayout.CENTER);
            // The sketch starts with an empty molecule.
            sketch.setMol(new Molecule());
            // Apply and Cancel appear only with the toolbar, so with the toolbar hidden the sketch
            // has no buttons of its own.
            if (isToolbarVisible) {
                sketchPanel.add(getButtonHolderPanel(), BorderLayout.SOUTH);                
            }
        }
        return sketchPanel;
    }

    private JPanel getButtonHolderPanel() {
        if (buttonHolderPanel == null) {
            buttonHolderPanel = new JPanel();
            buttonHolderPanel.setOpaque(false);
            buttonHolderPanel.setLayout(new BoxLayout(buttonHolderPanel, BoxLayout.X_AXIS));
            // Both buttons run the parent's apply and cancel actions; setText then replaces the
            // label each action supplies.
            applyEditButton = new JButton(APPLY_MOLECULE_EDIT_ACTION);
            applyEditButton.setText("Apply");
            cancelEditButton = new JButton(CANCEL_MOLECULE_EDIT_ACTION);
            cancelEditButton.setText("Cancel");
            buttonHolderPanel.add(applyEditButton);
            buttonHolderPanel.add(cancelEditButton);
        }
        return buttonHolderPanel;
    }

    /**
     * Built only when the toolbar is visible; hideEditor and showEditor check the same flag before
     * touching it.
     */
    private JPanel getNorthPanel() {
        if (northPanel == null) {
            northPanel = new JPanel();
            northPanel.setLayout(new BorderLayout());
            northPanel.add(getToolBar(), BorderLayout.NORTH);
            northPanel.add(getTopPanel(), BorderLayout.CENTER);
        }
        return northPanel;
    }

    /**
     * Built lazily, so repeated calls return the same toolbar. Buttons are added in the order Add,
     * Remove, Edit, which sets their left-to-right order.
     */
    public JToolBar getToolBar() {
        if (toolBar == null) {
            toolBar = new JToolBar();
            toolBar.add(getAddMoleculeButton());
            toolBar.add(getRemoveMoleculeButton());
            toolBar.add(getEditMoleculeButton());
            toolBar.setFloatable(false);
            toolBar.setRollover(true);
            toolBar.setBorder(null);
        }
        return toolBar;
    }
    
    @Override
    protected void showEditor() {
        ((CardLayout) holderPanel.getLayout()).show(holderPanel, sketchPanel.getName());
        if (isToolbarVisible) {
            getNorthPanel().setVisible(false);            
        }
        if (notifier != null) {
            // Old and new values differ, so the event is always delivered; true to false tells
            // listeners to disable themselves while the sketch is open.
            notifier.firePropertyChange("Alchemist_Enable", true, false);
        }
        // Disables this component while the sketch is shown; hideEditor re-enables it.
        this.setEnabled(false);
    }

    @Override
    protected void hideEditor() {
        ((CardLayout) holderPanel.getLayout()).show(holderPanel, view.getName());
        if (isToolbarVisible) {
            getNorthPanel().setVisible(true);            
        }
        if (notifier != null) {
            // The values are reversed from showEditor, so listeners re-enable themselves.
            notifier.firePropertyChange("Alchemist_Enable", false, true);
        }
        this.setEnabled(true);
    }    
    
    private JButton getAddMoleculeButton() {
        if (addMoleculeButton == null) {
            addMoleculeButton = new JButton(ADD_MOLECULE_ACTION);
            addMoleculeButton.setToolTipText("Add a molecule to the list");
            addMoleculeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/addmolecule.gif")));
        }
        return addMoleculeButton;
    }

    private JButton getEditMoleculeButton() {
        if (editMoleculeButton == null) {
            editMoleculeButton = new JButton(EDIT_MOLECULE_ACTION);
            editMoleculeButton.setToolTipText("Edit the selected molecule");
            editMoleculeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/editmolecule.gif")));
        }
        return editMoleculeButton;
    }
    
    private JButton getRemoveMoleculeButton() {
        if (removeMoleculeButton == null) {
            removeMoleculeButton = new JButton(REMOVE_MOLECULE_ACTION);
            removeMoleculeButton.setToolTipText("Removes the selected molecule from the list");
            removeMoleculeButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/toolbar/removemolecule.gif")));
        }
        return removeMoleculeButton;
    }
    
    @Override
    public void close() {
        try {
            // A failed save is ignored so that super.close() still runs.
            sketchUserSettings.save("Save");                        
        }
        catch(IOException ioe) {
            //Does nothing
        }
        super.close();
    }
}
