package beldetia.marvin.sketch.modules;

import java.util.ArrayList;
import java.util.List;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.Expandable;

/**
 * Adjusts a selection before an S-group is created from it, and the atoms of
 * the S-groups after their brackets were moved.
 */
public class SgroupUpdate {

    private SgroupUpdate() {
    }

    /**
     * Extends the selection so that it does not cut an expandable S-group
     * (superatom or multiple group): a partly selected one is selected as a
     * whole. The bonds between the selected atoms are selected too.
     *
     * @param selectedMol  the selection graph
     * @param selectionDoc the selection document
     * @param mol          the molecule of the selected atoms
     */
    public static void extendSgroupSelectionToSubgraph(MoleculeGraph selectedMol, MDocument selectionDoc, Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof Expandable && sg.isPartSelected(selectedMol)) {
                MolAtom[] atoms = sg.getAtomArray();
                for (int j = 0; j < atoms.length; j++) {
                    MolEditor.selectAtom(atoms[j], selectedMol);
                }
            }
        }
        MolAtom[] sel = selectedMol.getAtomArray();
        for (int i = 0; i < sel.length; i++) {
            MolEditor.selectAtom(sel[i], selectedMol);
        }
    }

    /**
     * Extends the selection to the whole fragments of the selected atoms.
     *
     * @param selectedMol  the selection graph
     * @param selectionDoc the selection document
     * @param mol          the molecule of the selected atoms
     */
    public static void extendSgroupSelectionToWholeFragments(MoleculeGraph selectedMol, MDocument selectionDoc, Molecule mol) {
        MolAtom[] sel = selectedMol.getAtomArray();
        for (int i = 0; i < sel.length; i++) {
            int index = mol.indexOf(sel[i]);
            if (index < 0) {
                continue;
            }
            SelectionMolecule frag = new SelectionMolecule();
            mol.findFrag(index, frag);
            for (int j = 0; j < frag.getAtomCount(); j++) {
                MolEditor.selectAtom(frag.getAtom(j), selectedMol);
            }
        }
    }

    /**
     * Makes the atoms of an S-group with one bracket the atoms of the molecule
     * inside the bracket.
     *
     * @param mol the molecule
     * @param sg  the S-group
     */
    public static void adjustSgroupContentToBrackets(Molecule mol, Sgroup sg) {
        if (sg.getBracketCount() != 1) {
            return;
        }
        MObject o = sg.getBrackets().get(0);
        if (!(o instanceof MBracket)) {
            return;
        }
        MBracket bracket = (MBracket) o;
        List<MolAtom> outside = new ArrayList<MolAtom>();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            if (!bracket.containsAtom(sg.getAtom(i))) {
                outside.add(sg.getAtom(i));
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (bracket.containsAtom(atom) && sg.indexOf(atom) == -1) {
                sg.add(atom);
            }
        }
        for (MolAtom atom : outside) {
            if (sg.getAtomCount() > 1) {
                sg.removeAtom(atom);
            }
        }
    }
}
