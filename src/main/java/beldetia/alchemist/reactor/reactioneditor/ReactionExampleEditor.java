package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.utils.AbstractAlchemistMoleculeEditor;
import beldetia.alchemist.utils.AlchemistMoleculeEditor;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * The Examples tab of the reaction library editor: a grid of example molecules of the selected
 * reaction, kept in the reaction's EXAMPLE property as one MRV document. Adding or editing an
 * example is reported to the listener as "ReactionExampleEditor_ExampleAdded" or
 * "ReactionExampleEditor_ExampleEdited"; the molecule editor's other events are passed on as they
 * are.
 */
public class ReactionExampleEditor {

    private static final String EXAMPLE_PROPERTY = "EXAMPLE";

    private static final int DEFAULT_ROWS = 2;
    private static final int DEFAULT_COLS = 3;

    private final SwingPropertyChangeSupport notifier = new SwingPropertyChangeSupport(this);

    /**
     * The grid of examples; the editor panel reads and sets its size.
     */
    final AlchemistMoleculeEditor moleculeEditor;

    private JPanel examplePanel = null;

    public ReactionExampleEditor(final PropertyChangeListener listener) {
        notifier.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String name = evt.getPropertyName();
                if (AbstractAlchemistMoleculeEditor.PROPERTY_KEY_ADDED.equals(name)) {
                    name = AlchemistMoleculeEditor.PROPERTY_KEY_EXAMPLE_ADDED;
                } else if (AbstractAlchemistMoleculeEditor.PROPERTY_KEY_EDITED.equals(name)) {
                    name = AlchemistMoleculeEditor.PROPERTY_KEY_EXAMPLE_EDITED;
                }
                listener.propertyChange(new PropertyChangeEvent(ReactionExampleEditor.this, name,
                        evt.getOldValue(), evt.getNewValue()));
            }
        });
        moleculeEditor = new AlchemistMoleculeEditor(DEFAULT_ROWS, DEFAULT_COLS, false, notifier);
        moleculeEditor.addPropertyChangeListener(
                AbstractAlchemistMoleculeEditor.PROPERTY_KEY_SELECTED_MOLECULE_INDEX_CHANGED, listener);
    }

    /**
     * @return the panel of the Examples tab
     */
    public JPanel getExamplePanel() {
        if (examplePanel == null) {
            examplePanel = new JPanel(new BorderLayout());
            examplePanel.add(moleculeEditor, BorderLayout.CENTER);
        }
        return examplePanel;
    }

    /**
     * Shows the examples stored in the reaction; null or a reaction without examples leaves the
     * grid empty.
     *
     * @param reaction the selected reaction
     */
    public void refreshInformations(Molecule reaction) {
        String examples = (reaction == null) ? null : reaction.getProperty(EXAMPLE_PROPERTY);
        if (examples == null || examples.trim().length() == 0) {
            moleculeEditor.clear();
        } else {
            moleculeEditor.importMolecules(new ByteArrayInputStream(examples.getBytes()));
        }
    }

    /**
     * Empties the grid.
     */
    public void clearInformations() {
        moleculeEditor.clear();
    }

    /**
     * @return the examples as they stand in the grid, edits included
     */
    public Molecule[] getMolecules() {
        return moleculeEditor.getMolecules();
    }

    /**
     * @return true if an example is selected in the grid
     */
    public boolean isExampleSelected() {
        return moleculeEditor.isMoleculeSelected();
    }

    public AbstractAction getADD_MOLECULE_ACTION() {
        return moleculeEditor.getADD_MOLECULE_ACTION();
    }

    public AbstractAction getEDIT_MOLECULE_ACTION() {
        return moleculeEditor.getEDIT_MOLECULE_ACTION();
    }

    public AbstractAction getAPPLY_MOLECULE_EDIT_ACTION() {
        return moleculeEditor.getAPPLY_MOLECULE_EDIT_ACTION();
    }

    public AbstractAction getCANCEL_MOLECULE_EDIT_ACTION() {
        return moleculeEditor.getCANCEL_MOLECULE_EDIT_ACTION();
    }

    public AbstractAction getREMOVE_MOLECULE_ACTION() {
        return moleculeEditor.getREMOVE_MOLECULE_ACTION();
    }
}
