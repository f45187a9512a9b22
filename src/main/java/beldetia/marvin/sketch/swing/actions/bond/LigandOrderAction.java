/*
 * Builds a popup submenu of radio items that choose the ligand order of an R-group atom on the
 * selected bond. createActions puts the end with the smaller getRgroup value first. For each end
 * that isRGroup accepts, addActions adds one Delegate for every order from 1 to that atom's bond
 * count, with a null separator between the two ends. Each Delegate is marked selected when its
 * order equals the atom's current ligand order toward the other end. When chosen, a Delegate
 * passes its atom, bond and order to the canvas.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.util.swing.NullAction;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class LigandOrderAction extends AbstractDynamicAction implements PopupActionProvider {

    /**
     * Shared placeholder returned when there is no bond or neither end is an R-group, so the menu
     * shows one entry instead of none.
     */
    private static final Action[] EMPTY_ARRAY = new Action[] {
        new NullAction("(none applicable)", false)
    };

    protected Action[] createActions(Object singleSelection) {
        MolBond bond = (MolBond)singleSelection;
        if (bond == null || !hasRGroup(bond)) {
            return EMPTY_ARRAY;
        } else {
            // Ties choose atom2. For example, if atom1 has R-group 2 and atom2 has R-group 1,
            // atom2 comes first.
            MolAtom first = bond.getAtom1().getRgroup() < 
                            bond.getAtom2().getRgroup() ?
                            bond.getAtom1() : bond.getAtom2();
            List<Action> actions = new ArrayList<Action>();
            addActions(first, bond, actions);
            // The other end is always passed, and addActions drops it when it is not an R-group,
            // so a bond with one R-group end gives one block of items.
            addActions(bond.getOtherAtom(first), bond, actions);
            return actions.toArray(new Action[actions.size()]);
        }
    }

    /**
     * The old actions are discarded and rebuilt from the current bond, so labels and selected
     * states always match the current molecule.
     */
    protected Action[] updateActions(Action[] oldActions, Object singleSelection) {
        return createActions(singleSelection);
    }

    protected Object getSelection() {
        return getSelectedBond();
    }

    private void addActions(MolAtom atom, MolBond bond, List<Action> targetList) {
        if (!isRGroup(atom)) {
            return;
        }
        addSeparator(targetList);
        // Orders run from 1 to the bond count inclusive: an atom with R-group 1 and 3 bonds yields
        // "R1 - 1", "R1 - 2" and "R1 - 3".
        for (int i = 1; i <= atom.getBondCount(); i++) {
            targetList.add(new Delegate(getCanvas(), atom, bond, i));
       }
    }

    private boolean hasRGroup(MolBond b) {
        return isRGroup(b.getAtom1()) || isRGroup(b.getAtom2());
    }

    private static void addSeparator(List<Action> targetList) {
        if (!targetList.isEmpty()) {
            // A null entry stands for a separator, and none is added to an empty list, so the list
            // never starts with one.
            targetList.add(null);
        }
    }

    /**
     * Returns this action itself when the editor's selection is non-empty and its selected bond
     * has an R-group end. Otherwise it tries the bond found from the popup context, and returns
     * null if there is none or it has no R-group end.
     */
    public Action createLocalInstance(Context context) {
        if (!getSelectionDocument().isEmpty() && getSelectedBond() != null 
                && hasRGroup(getSelectedBond())) {
            return this;
        }
        MolBond bond = lookupBond(context);
        return bond != null && hasRGroup(bond) ? createLocalInstance(bond) : null;
    }

    private static class Delegate extends AbstractAction {
        private final SketchCanvas canvas;
        private final MolBond bond;
        private final MolAtom atom;
        private final int order;

        public Delegate(SketchCanvas viewer, MolAtom from, MolBond bond, int order) {
            this.atom = from;
            this.bond = bond;
            this.order = order;
            this.canvas = viewer;
            putValue(Action.NAME, getLabel(from, order));
            AbstractExtendedAction.setRadio(this, true);
            // The radio item is selected only when the atom's stored ligand order toward the
            // bond's other end equals this item's order.
            AbstractExtendedAction.setSelected(this, from.getLigandOrder(bond.getOtherAtom(from)) == order);
        }

        private static String getLabel(MolAtom from, int order) {
            // R-group 0 gives an empty number, so order 2 reads "R - 2", while R-group 3 reads "R3
            // - 2".
            String r = from.getRgroup() == 0 ? "" : Integer.toString(from.getRgroup());
            return "R" + r + " - " + order;
        }

        public void actionPerformed(ActionEvent event) {
            canvas.setLigandOrder(atom, bond, order);
        }
    }

}
