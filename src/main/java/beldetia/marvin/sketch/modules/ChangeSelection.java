/*
 * Callback module that rewrites the editor's current selection from a template molecule holding
 * one atom or one bond. The "init" call must come first, because it stores the editor that
 * "changeSelection" reads; any other signature returns null. The changes run under the molecule's
 * lock, and the result tells whether any atom or bond was altered.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Changes the selected atoms to the chosen atom, or the selected bonds to the
 * chosen bond type.
 * <ul>
 * <li>"init": the argument is the editor;</li>
 * <li>"changeSelection": the argument is a molecule of one atom or one bond,
 *     the result tells whether the molecule changed.</li>
 * </ul>
 */
public class ChangeSelection implements CallbackIface {

    private MolEditor medit;

    public Object callback(String signature, Object argument) {
        if (signature.equals("init")) {
            medit = (MolEditor) argument;
        } else if (signature.equals("changeSelection")) {
            return Boolean.valueOf(changeSelection((Molecule) argument));
        }
        return null;
    }

    private boolean changeSelection(Molecule piece) {
        Molecule mol = medit.getMol();
        MoleculeGraph sel = medit.getSelectionMolecule();
        boolean changed = false;
        synchronized (mol.getLock()) {
            if (piece.isAtom()) {
                MolAtom template = piece.getAtom(0);
                MolAtom[] atoms = sel.getAtomArray();
                for (int i = 0; i < atoms.length; i++) {
                    MolAtom a = atoms[i];
                    // Sgroup atoms are never overwritten, and an Sgroup-atom template changes
                    // nothing at all.
                    if (a instanceof SgroupAtom || template instanceof SgroupAtom) {
                        continue;
                    }
                    a.set(template);
                    changed = true;
                }
                // Valences are rechecked only after every atom is set, so each neighbour sees the
                // final state; the check also covers skipped selected atoms.
                if (changed) {
                    for (int i = 0; i < atoms.length; i++) {
                        atoms[i].valenceCheck();
                        for (int j = 0; j < atoms[i].getBondCount(); j++) {
                            atoms[i].getLigand(j).valenceCheck();
                        }
                    }
                }
            } else if (piece.isBond()) {
                MolBond template = piece.getBond(0);
                MolBond[] bonds = sel.getBondArray();
                for (int i = 0; i < bonds.length; i++) {
                    MolBond b = bonds[i];
                    MolBond nb;
                    // A query-bond template replaces each selected bond with a copy between the
                    // same atoms, in both the molecule and the selection, so the selection keeps
                    // the new bonds.
                    if (template instanceof QueryBond) {
                        nb = template.cloneBond(b.getAtom1(), b.getAtom2());
                        mol.replaceBond(b, nb);
                        medit.getSelectionMolecule().replaceBond(b, nb);
                    } else if (b instanceof QueryBond || b.getFlags() != template.getFlags()) {
                        nb = medit.setBondFlags(b, template.getFlags());
                    } else {
                        continue;
                    }
                    nb.getAtom1().valenceCheck();
                    nb.getAtom2().valenceCheck();
                    changed = true;
                }
            }
        }
        return changed;
    }
}
