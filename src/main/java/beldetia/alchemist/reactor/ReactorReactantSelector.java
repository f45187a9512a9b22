package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;

/**
 * The "Specify Reactants" page of Reactor: one reactant panel for each reactant of the selected
 * reaction (for each product when the reaction is run reversed), side by side in the order of the
 * scheme. On leaving, the chosen files go to the state as
 * "ReactorReactantSelector_ReactantFilenameArray" and the names shown (BUILT-IN for reaction
 * examples) as "ReactionReactantSelector_ReactantVisibleFilenameArray".
 */
public class ReactorReactantSelector extends AlchemistPage {

    private static final long serialVersionUID = 5829366119273052140L;

    public static final String PROPERTY_KEY_REACTANT_FILENAME_ARRAY = "ReactorReactantSelector_ReactantFilenameArray";

    public static final String PROPERTY_KEY_REACTANT_VISIBLE_FILENAME_ARRAY = "ReactionReactantSelector_ReactantVisibleFilenameArray";

    private static final String PROPERTY_KEY_OPEN_DIALOG_PATH = "ReactorReactantSelector_OpenDialogPath";

    private ReactorReactantPanel[] panels = new ReactorReactantPanel[0];

    /**
     * The reaction and direction the panels were made for; the panels are made again only when
     * either changes, so the files chosen stay when the user goes back and forth.
     */
    private Molecule shownReaction = null;
    private boolean shownReversed = false;

    /**
     * Passes the panels' events on to this page's listeners (the wizard's controller).
     */
    private final PropertyChangeListener forwarder = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            getNotifier().firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
    };

    public ReactorReactantSelector() {
        setLayout(new GridLayout(1, 1, 5, 5));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    public boolean isCorrect() {
        if (panels.length == 0) {
            return false;
        }
        for (int i = 0; i < panels.length; i++) {
            if (!panels[i].isCorrect()) {
                return false;
            }
        }
        return true;
    }

    public void enterPage(AlchemistState state) {
        Molecule reaction = (Molecule) state.getProperty("ReactorInputPanel_SelectedReaction");
        Boolean reversedValue = (Boolean) state.getProperty("ReactorInputPanel_Reversed");
        boolean reversed = (reversedValue != null) && reversedValue.booleanValue();
        if (reaction != shownReaction || reversed != shownReversed || panels.length == 0) {
            RxnMolecule rxn = (reaction == null) ? null : RxnMolecule.getReaction(reaction);
            int count = (rxn == null) ? 0 : (reversed ? rxn.getProductCount() : rxn.getReactantCount());
            for (int i = 0; i < panels.length; i++) {
                panels[i].closeViewer();
            }
            removeAll();
            panels = new ReactorReactantPanel[count];
            setLayout(new GridLayout(1, Math.max(count, 1), 5, 5));
            String openDialogPath = (String) state.getProperty(PROPERTY_KEY_OPEN_DIALOG_PATH);
            for (int i = 0; i < count; i++) {
                panels[i] = new ReactorReactantPanel(forwarder, rxn, i + 1, reversed);
                panels[i].setOpenDialogPath(openDialogPath);
                add(panels[i]);
            }
            shownReaction = reaction;
            shownReversed = reversed;
            revalidate();
            repaint();
        }
        for (int i = 0; i < panels.length; i++) {
            panels[i].enterPage(state);
        }
    }

    public void leavePage(AlchemistState state) {
        String[] files = new String[panels.length];
        String[] visibleNames = new String[panels.length];
        for (int i = 0; i < panels.length; i++) {
            panels[i].leavePage(state);
            files[i] = panels[i].getReactantPath();
            visibleNames[i] = panels[i].isBuiltInReactant() ? ReactorReactantPanel.BUILT_IN : files[i];
        }
        state.setProperty(PROPERTY_KEY_REACTANT_FILENAME_ARRAY, files);
        state.setProperty(PROPERTY_KEY_REACTANT_VISIBLE_FILENAME_ARRAY, visibleNames);
        if (panels.length > 0) {
            state.setPersistentProperty(PROPERTY_KEY_OPEN_DIALOG_PATH, panels[panels.length - 1].getOpenDialogPath());
        }
    }
}
