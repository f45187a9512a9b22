/*
 * Three side-by-side molecule views chained as master and detail: selecting a molecule in the
 * first view loads the molecules stored in its "TOXICOPHORES" property into the second view.
 * Selecting a molecule in the second view loads its "TOXIC_PARENTS" property into the third view.
 * setToxicityFile fills the first view from a file, and getPanel hands out the container for
 * embedding.
 */
package beldetia.alchemist.toxicity;

import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AlchemistToxicityBrowser {

    private AlchemistMoleculeView moleculeView = new AlchemistMoleculeView(1, 1, false);
    private AlchemistMoleculeView toxicFragmentView = new AlchemistMoleculeView(1, 1, false);
    private AlchemistMoleculeView toxicParentView = new AlchemistMoleculeView(1, 1, false);
    private JPanel panel = new JPanel();

    /**
     * Reacts only to "SelectedMoleculeChanged" events whose new value is non-null, and refills the
     * fragment view from the selected molecule.
     */
    private PropertyChangeListener moleculeSelectionChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName() == "SelectedMoleculeChanged" && evt.getNewValue() != null) {
                handleMoleculeSelectionChange(moleculeView, toxicFragmentView, "TOXICOPHORES");
            }
        }
    };

    /**
     * The same pattern one level down, filling the parent view from the selected fragment.
     */
    private PropertyChangeListener toxicFragmentSelectionChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName() == "SelectedMoleculeChanged" && evt.getNewValue() != null) {
                handleMoleculeSelectionChange(toxicFragmentView, toxicParentView, "TOXIC_PARENTS");
            }
        }
    };

    /**
     * The target is cleared before importing so its contents are replaced, not added to. The
     * property text is turned into a byte stream for importMolecules. The selected molecule is
     * assumed to carry the property. With no selection the target is simply emptied.
     */
    private void handleMoleculeSelectionChange(AlchemistMoleculeView source, AlchemistMoleculeView target, String propertyKey) {
        Molecule molecule = source.getSelectedMolecule();
        if (molecule != null) {
            String molecules = molecule.getProperty(propertyKey);
            target.clear();
            target.importMolecules(new ByteArrayInputStream(molecules.getBytes()));
        } else {
            target.clear();
        }
    }

    public AlchemistToxicityBrowser(){
        super();
        initialize();
    }

    /**
     * Wires the two listeners and lays out the three labelled views left to right.
     */
    private void initialize() {
        moleculeView.addPropertyChangeListener(moleculeSelectionChangeListener);
        toxicFragmentView.addPropertyChangeListener(toxicFragmentSelectionChangeListener);

        JLabel molecules = new JLabel("Molecules",JLabel.CENTER);
        JPanel moleculeViewPanel = new JPanel(new BorderLayout());
        moleculeViewPanel.add(molecules, BorderLayout.NORTH);
        moleculeViewPanel.add(moleculeView, BorderLayout.CENTER);

        JLabel toxicFragments = new JLabel("Toxic fragments",JLabel.CENTER);
        JPanel toxicFragmentViewPanel = new JPanel(new BorderLayout());
        toxicFragmentViewPanel.add(toxicFragmentView, BorderLayout.CENTER);
        toxicFragmentViewPanel.add(toxicFragments, BorderLayout.NORTH);

        JLabel toxicParents = new JLabel("Toxic fragment parents",JLabel.CENTER);
        JPanel toxicParentViewPanel = new JPanel(new BorderLayout());
        toxicParentViewPanel.add(toxicParentView, BorderLayout.CENTER);
        toxicParentViewPanel.add(toxicParents, BorderLayout.NORTH);

        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(moleculeViewPanel);
        panel.add(toxicFragmentViewPanel);
        panel.add(toxicParentViewPanel);

    }

    /**
     * Delegates to the String overload with the file's absolute path.
     */
    public void setToxicityFile(File toxicityFile){
        setToxicityFile(toxicityFile.getAbsolutePath());
    }

    /**
     * Only the first view is loaded here; the other two are filled through selection.
     */
    public void setToxicityFile(String toxicityFilePath){
        validate();
        moleculeView.importMolecules(toxicityFilePath);
    }

    public JPanel getPanel() {
        return panel;
    }

    private void validate() {
    }
}
