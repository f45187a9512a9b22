/*
 * Handles an eraser press in the sketch editor through a string-keyed callback: init stores the
 * editor, and buttonDown erases whatever the pointer is on. Depending on the pointed object, it
 * removes a bond, an atom or the atoms of an Sgroup, ungroups a data Sgroup, or passes a graphics
 * object to the editor's edit call; with nothing pointed at, it hands the press to selectUtil. The
 * neighbour atoms of whatever was removed then go through handleAtoms, which may delete atoms left
 * without bonds and rechecks valence and stereo groups. History is off during the edits, and one
 * history step is recorded at the end.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SelectUtil;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Rubber callback implementation.
 *
 * Rubber should:
 * Delete a bond
 * Delete an atom
 * Delete bracket
 * Delete a selection object
 */
public class RubberUtil implements CallbackIface {

    /**
     * Set by the init callback; buttonDown uses it, so init must come first.
     */
    private MolEditor medit;
    /**
     * Supplied with each buttonDown callback and used only when nothing is under the pointer.
     */
    private SelectUtil selectUtil;


    /**
     * For buttonDown, argument must be an Object[] holding the SelectUtil, a Boolean for button2
     * and an Integer for the modifiers; the result is the return code boxed as an Integer. Any
     * other signature returns null.
     */
    public Object callback(String signature, Object argument) {
        Object result = null;

        if (signature.equals("init")) {
            medit = (MolEditor)argument;
        } else if (signature.equals("buttonDown")) {
            Object[] args = (Object[])(Object[])argument;
            selectUtil = (SelectUtil)args[0];
            int rc = buttonDown((Boolean)args[1], (Integer)args[2]);
            result = new Integer(rc);
        }
        return result;
    }


    public int buttonDown(boolean button2, int modifiers) {
        // Returns 0 at once when move mode is persistent, without touching the structure.
        if (medit.isMoveModePersistent()) {
            return 0;
        }
        int rc = 0;
        Molecule mol = medit.getMol();
        SelectionMolecule selmol = medit.getSelectionMolecule();
        boolean validate = false;
        medit.setMoveMode(0, false);
        // Historization stays off during the edits, and the setting returned here is restored
        // afterwards, so a whole erase ends in a single history step.
        boolean histOff = medit.setHistorizeEnabled(false);
        RxnMolecule react = RxnMolecule.getReaction(mol);
        Molecule changedMol = null;

        // All structural changes happen under the molecule's lock; the reaction split and the
        // history step follow after the lock is released.
        synchronized(mol.getLock()) {
            PointedObject po = medit.getPointedObject();
            if (po == null) {
                // With nothing under the pointer, the press goes to selectUtil.begRS() and the
                // return code stays 0.
                selectUtil.begRS();
            } else if (po instanceof BondPO) {
                MolBond bond = ((BondPO)po).getBond();
                MolAtom a1 = bond.getAtom1();
                MolAtom a2 = bond.getAtom2();
                // The reaction component is looked up before removal, while the bond still belongs
                // to it.
                if (react != null) {
                    long reactantID = -1;
                    long compID;
                    if ((compID = react.getComponentID(bond)) != -1) {
                        changedMol = react.getComponent(compID);
                    }
                }
                selmol.removeBond(bond);
                medit.ungroupSgroupOf(bond);
                mol.removeBond(bond);
                medit.setPntbond(null);
                // Both former end atoms are checked, since either one may now lack bonds or need a
                // valence update.
                List lonelyAtoms = new ArrayList(2);
                lonelyAtoms.add(a1);
                lonelyAtoms.add(a2);
                handleAtoms(modifiers, lonelyAtoms);
                validate = true;
                rc = 2;
            } else if (po instanceof AtomPO) {
                MDocument doc = medit.getDocument();
                MolAtom atom = ((AtomPO)po).getAtom();
                if (react != null) {
                    long compID;
                    if ((compID = react.getComponentID(atom)) != -1) {
                        changedMol = react.getComponent(compID);
                    }
                }
                // Neighbours are collected before the atom is removed, while its ligands can still
                // be read.
                Vector v = new Vector();
                medit.ungroupSgroupOf(atom, true);
                for (int j = 0; j < atom.getBondCount(); j++) {
                    MolAtom a = atom.getLigand(j);
                    if (a != null) {
                        v.addElement(a);
                    }
                }
                selmol.removeAtom(atom);
                medit.removeBrokenSgroup(atom);
                medit.updateAttachmentPointOrder(atom);
                medit.removeAtom(doc, atom);
                medit.setPointedObject(null);
                handleAtoms(modifiers, v);
                validate = true;
                rc = 2;
            } else if (po instanceof SgroupPO) {
                MDocument doc = medit.getDocument();
                Sgroup sg = ((SgroupPO)po).getSgroup();
                Molecule m = sg.getParentMolecule();
                if (react != null) {
                    long compID;
                    if ((compID = react.getComponentID(m)) != -1) {
                        changedMol = react.getComponent(compID);
                    }
                }
                Vector v = new Vector();
                // A pointed data Sgroup is only ungrouped, so its atoms stay; otherwise every atom
                // of the pointed Sgroup is removed.
                DataSgroup dsg = medit.getPointedDataSgroup();
                if (dsg != null) {
                    Molecule dm = dsg.getParentMolecule();
                    dm.ungroupSgroup(dsg);
                    
                } else {
                    // Loops until the Sgroup is empty and always takes atom 0, so it depends on
                    // removeAtom dropping that atom from sg.
                    while (sg.getAtomCount() > 0) {
                        MolAtom atom = sg.getAtom(0);
                        for (int j = 0; j < atom.getBondCount(); j++) {
                            MolAtom a = atom.getLigand(j);                            
                            // The contains check keeps each neighbour only once when several
                            // removed atoms share it.
                            if (a != null && !v.contains(a)) {
                                v.addElement(a);
                            }
                        }
                        selmol.removeAtom(atom);
                        medit.removeAtom(doc, atom);
                    }
                }
                medit.setPointedObject(null);
                // An empty array leaves no removed Sgroup marked as pointed.
                medit.pntSgroups = new Sgroup[0];
                handleAtoms(modifiers, v);
                validate = true;
                rc = 2;
            } else if (po instanceof MObjectPO) {
                MObject mobj = ((MObjectPO)po).getMObject();
                medit.edit(1, mobj, 0);
                validate = true;
                rc = 2;
            }
        }
        // If a reaction component was edited, its ID is looked up again after the edits, and any
        // part of it that became disconnected is split off.
        if (changedMol != null) {
            long reactantID = react.getComponentID(changedMol);
            if (reactantID != -1) {
                react.splitDisconnectedComponent(reactantID);
            }
        }

        medit.setHistorizeEnabled(histOff);

        if (validate) {
            // When the erase leaves the editor empty, the view transform is reset before the
            // history step.
            if (medit.isEmpty()) {
                medit.setIdentityTransform();
            }
            medit.historize();
        }

        return rc;
    }


    /**
     * Example: with terminal-atom removal on and the bit-8 modifier held, true ^ true is false, so
     * atoms without bonds are kept and only checked.
     */
    private void handleAtoms(int modifiers, Collection<MolAtom> atoms) {
        // The modifier key inverts the terminal atom removal setting.
        if ((modifiers & 8) != 0 ^ medit.isDeleteRemovesTerminalAtoms()) {
            atoms = removeLonelyAtoms(atoms);
        }
        valanceCheckAtoms(atoms);
    }

    /**
     * Removes each atom in the collection that has no bonds and an atomic number other than 137,
     * using the same removal steps as an atom erase. It also drops that atom from the collection
     * through the iterator, so the same collection, returned, holds only the atoms kept for the
     * valence check.
     */
    private Collection<MolAtom> removeLonelyAtoms(Collection<MolAtom> atoms) {
        MDocument mdoc = medit.getDocument();
        MoleculeGraph selmol = medit.getSelectionDocument().getMainMoleculeGraph();

        for (Iterator it = atoms.iterator(); it.hasNext();) {
            MolAtom a = (MolAtom)it.next();
            if (a.getBondCount() == 0 && a.getAtno() != 137) {
                selmol.removeAtom(a);
                medit.removeBrokenSgroup(a);
                medit.removeAtom(mdoc, a);
                it.remove();
            }
        }

        return atoms;
    }

    /**
     * Rechecks each atom's valence. For an atom in a stereo group that is still in the molecule,
     * it reads the atom's chirality with GUI contraction off, and a parity of 0 resets the atom to
     * stereo group type 0, number 1.
     */
    private void valanceCheckAtoms(Collection<MolAtom> atoms) {
        for (Iterator it = atoms.iterator(); it.hasNext();) {
            MolAtom a = (MolAtom)it.next();
            a.valenceCheck();
            if (a.getStereoGroupType() != 0) {
                Molecule mol = medit.getMol();
                if (mol.contains(a)) {
                    int parity = 0;
                    // The finally block sets GUI contraction back to true even when the chirality
                    // lookup throws.
                    try {
                        mol.setGUIContracted(false);
                        int idx = mol.indexOf(a);
                        if (idx >= 0) {
                            parity = mol.getChirality(idx);
                        }                        
                    } finally {
                        mol.setGUIContracted(true);
                    }
                    if (parity == 0) {
                        a.setStereoGroupType(0);
                        a.setStereoGroupNumber(1);
                    }
                }
            }
        }
        // Runs once, after all atoms have been checked.
        medit.restoreNonReactionIfPossible();
    }
}
