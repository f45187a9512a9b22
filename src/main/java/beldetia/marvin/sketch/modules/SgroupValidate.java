package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

/**
 * Rules telling which S-groups can be created from the selection of the
 * editor, and which properties an S-group type has.
 */
public class SgroupValidate {

    private SgroupValidate() {
    }

    /**
     * Tells whether an S-group of the given type changes the structure: a
     * superatom contracts its atoms, a multiple group repeats them, and the
     * repeating unit groups get star atoms.
     */
    public static boolean isStructureChanging(int type) {
        switch (type) {
            case Sgroup.ST_SUPERATOM:
            case Sgroup.ST_MULTIPLE:
            case Sgroup.ST_SRU:
            case Sgroup.ST_COPOLYMER:
            case Sgroup.ST_CROSSLINK:
            case Sgroup.ST_MODIFICATION:
            case Sgroup.ST_ANY:
            case Sgroup.ST_GRAFT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Tells whether the S-group type has an editable subscript: the name of a
     * superatom, the repeat count of a multiple group, the label of a
     * repeating unit and the order of a component.
     */
    public static boolean canHaveSubScript(int type) {
        return type == Sgroup.ST_SUPERATOM || type == Sgroup.ST_MULTIPLE
            || type == Sgroup.ST_SRU || type == Sgroup.ST_COMPONENT;
    }

    /**
     * Tells whether a polymer superscript (the head-to-tail, head-to-head or
     * either/unknown connectivity) can be given: the type must be a repeating
     * unit with connectivity and the unit must have exactly two crossing bonds.
     */
    public static boolean canHavePolymerSuperScript(SelectionMolecule graph, int type) {
        if (type != Sgroup.ST_SRU && type != Sgroup.ST_COPOLYMER && type != Sgroup.ST_ANY) {
            return false;
        }
        return graph != null && countCrossingBonds(graph) == 2;
    }

    /**
     * Tells whether the selection can form a group: it has atoms, all of them
     * in the same molecule.
     */
    public static boolean isCorrectGroupSelection(MolEditor editor) {
        MoleculeGraph sel = editor.getSelectionDocument().getMainMoleculeGraph();
        if (sel.getAtomCount() == 0) {
            return false;
        }
        MoleculeGraph parent = sel.getAtom(0).getParent();
        if (!(parent instanceof Molecule)) {
            return false;
        }
        for (int i = 1; i < sel.getAtomCount(); i++) {
            if (sel.getAtom(i).getParent() != parent) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether the group of the given creation command can be made of the
     * selection. A structure changing group must not cut an existing S-group:
     * each S-group of the molecule has to be fully selected, not selected, or
     * it has to contain the whole selection.
     */
    public static boolean isAllowedSgroupTypeToCreate(MolEditor editor, int createAction) {
        if (!isCorrectGroupSelection(editor)) {
            return false;
        }
        int type = MolEditor.getSgroupType(createAction);
        if (!isStructureChanging(type)) {
            return true;
        }
        MoleculeGraph sel = editor.getSelectionDocument().getMainMoleculeGraph();
        Molecule mol = (Molecule) sel.getAtom(0).getParent();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.isPartSelected(sel) && !sg.isTotalSelected(sel) && !containsAll(sg, sel)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether the given S-group can be turned into the group of the
     * given creation command: a group with child groups cannot become a
     * structure changing group of another type.
     */
    public static boolean isAllowedSgroupTypeToChangeTo(MolEditor editor, int createAction, Sgroup sgroup) {
        int type = MolEditor.getSgroupType(createAction);
        if (type == sgroup.getType()) {
            return true;
        }
        return !(isStructureChanging(type) && sgroup.getChildSgroupCount() > 0);
    }

    private static boolean containsAll(Sgroup sg, MoleculeGraph sel) {
        for (int i = 0; i < sel.getAtomCount(); i++) {
            if (sg.indexOf(sel.getAtom(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int countCrossingBonds(MoleculeGraph graph) {
        int n = 0;
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolAtom a = graph.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (!graph.contains(b.getOtherAtom(a))) {
                    n++;
                }
            }
        }
        return n;
    }
}
