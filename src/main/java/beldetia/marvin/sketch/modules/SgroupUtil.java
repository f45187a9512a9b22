/*
 * Handles editor callbacks that contract, expand, ungroup or remove Sgroups of the molecule held
 * by a MolEditor. The editor arrives with the "init" request and must be set before any other
 * request, because every operation reads the molecule and selection through it. Bulk operations
 * act on the selected atoms when a selection exists, otherwise on the whole molecule, and then
 * translate the molecule so its calculated center stays where it was. Single-group edits first
 * dissolve an expanded MultipleSgroup parent, then change the group and clear the editor's
 * highlighted Sgroups and selection.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Module utility class to expand, collapse or ungroup Sgroups.
 */
public class SgroupUtil implements CallbackIface {

    /**
     * Editor received through the "init" callback; it stays null until then.
     */
    private MolEditor medit = null;


    @Override
    public Object callback(String name, Object input) {
        // Requests are matched by name. "init", an unknown name and a failed expand-or-ungroup
        // return null; the other requests return the Boolean result of their operation.
        if (name.equals("init")) {
            medit = (MolEditor) input;
        } else if (name.equals("contractAll")) {
            return new Boolean(contractAll());
        } else if (name.equals("expandOrUngroupAll")) {
            try {
                // The input must be an Integer mode; a wrong input type or any error during the
                // operation is passed to internalError.
                int mode = ((Integer) input).intValue();
                return
                    new Boolean(expandOrUngroupAll(mode));
            } catch (Throwable thr) {
                medit.internalError(thr);
            }
            return null;
        } else if (name.equals("editSgroup")) {
            // The input array holds the operation code at index 0 and the Sgroup index at index 1.
            int[] args = (int[]) input;
            return new Boolean(editSgroup(args[0], args[1]));
        }
        return null;
    }


    /**
     * With a selection, it contracts the expanded groups touched by it and returns true if any
     * contraction reported a change. Without one, the result comes from contractSgroups, which is
     * true only when every contraction succeeded, and so is also true when there is nothing to
     * contract.
     */
    private boolean contractAll() {
        Molecule mol = medit.getMol();
        boolean bChanged = false;

        // The center is measured before and after so the final translation undoes the shift; for
        // example, a center moving from (2,0,0) to (1,0,0) gives a translation of (1,0,0).
        DPoint3 center = mol.calcCenter();
        try {
            if (medit.hasSelection()) {
                Expandable[] glist = getSelectedNonContractedSgroups();
                for (int i = 0; i < glist.length; i++) {
                    bChanged |= glist[i].contract(0);
                }
                if (bChanged) {
                    // The selection is cleared only when at least one group actually contracted.
                    medit.unselect();
                }
            } else {
                bChanged = contractSgroups(mol);
            }
        } catch (Throwable thr) {
            medit.internalError(thr);
            // On error the recentring step is skipped.
            return false;
        }
        DPoint3 center1 = mol.calcCenter();

        CTransform3D trans = new CTransform3D();
        trans.setTranslation(center.x - center1.x, center.y - center1.y,
                             center.z - center1.z);
        mol.transform(trans);
        return bChanged;
    }


    /**
     * Recurses into the reaction components at indices 0, 1 and 2, or into the root and every
     * member of every Rgroup. A plain molecule contracts each of its Expandable Sgroups and ANDs
     * the results, starting from true.
     */
    private boolean contractSgroups(Molecule mol) {
        boolean bResult = true;
        if (mol instanceof RxnMolecule) {
            RxnMolecule rmol = (RxnMolecule)mol;
            for (int i = 0; i < rmol.getComponentCount(0); i++)
                bResult &= contractSgroups(rmol.getComponent(0,i));
            for (int i = 0; i < rmol.getComponentCount(1); i++)
                bResult &= contractSgroups(rmol.getComponent(1,i));
            for (int i = 0; i < rmol.getComponentCount(2); i++)
                bResult &= contractSgroups(rmol.getComponent(2,i));
        } else if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            bResult &= contractSgroups(rgmol.getRoot());
            for (int i = 0; i < rgmol.getRgroupCount(); i++)
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++)
                    bResult &= contractSgroups(rgmol.getRgroupMember(i, j));
        } else if (mol instanceof Molecule) {
            for (int j = 0; j < mol.getSgroupCount(); j++)
                if (mol.getSgroup(j) instanceof Expandable)
                    bResult &= contractSgroup(mol.getSgroup(j), mol);
        }
        return bResult;
    }



    /**
     * Looks up the Sgroup containing each selected atom and keeps the expanded Expandable ones;
     * the contains check stores each group once even when several selected atoms share it.
     */
    private Expandable[] getSelectedNonContractedSgroups() {
        MoleculeGraph sele = medit.getSelectionDocument().getMainMoleculeGraph();
        Molecule mol = (Molecule)medit.getMol();

        Vector v = new Vector();
        for (int i = 0; i < sele.getAtomCount(); i++) {
            Sgroup g = mol.findSgroupContaining(sele.getAtom(i));
            if (g != null && g instanceof Expandable &&
                ((Expandable)g).isExpanded()) {
                if (!v.contains(g))
                    v.addElement(g);
            }
        }
        Expandable[] groups  = new Expandable[v.size()];
        v.copyInto(groups);
        return groups;
    }


    /**
     * Expands the group behind the SgroupAtom. When atoms is not null, it also collects that
     * group's ordinary atoms and recurses into nested SgroupAtoms, expanding them too. Only the
     * outermost expand result is returned.
     */
    private boolean preexpand(SgroupAtom satom, HashSet atoms) {
        Sgroup g = satom.getSgroup();
        boolean expanded = ((Expandable)g).expand(0);
        if (atoms != null) {
            MolAtom[] ears = g.getAtomArray();
            for (int j = 0; j < ears.length; j++) {
                if (ears[j] instanceof SgroupAtom) {
                    preexpand((SgroupAtom)ears[j], atoms);
                } else {
                    atoms.add(ears[j]);
                }
            }
        }
        return expanded;
    }

    /**
     * Mode 24 queues groups in unl to be ungrouped; any other mode only expands collapsed groups.
     * Groups of type 14 or 10 are never queued and, in the selection path, are never expanded.
     */
    private boolean expandOrUngroupAll(int mode) {
        boolean bChanged = false;
        Molecule mol = medit.getMol();
        Sgroup[] unl = null;
        DPoint3 center = mol.calcCenter();

        Set atoms = medit.getSetOfAllOrSelectedAtoms();

        // For an Rgroup molecule, mode 24 first removes Rgroup atoms from the chosen set. If that
        // changed anything, the selection path below runs even when nothing is selected.
        if (mode == 24 && mol instanceof RgMolecule) {
            bChanged |= ((RgMolecule) mol).unRgroupAtoms(atoms) != 0;
        }

        // Whole-molecule path: it expands all groups and, in mode 24, queues every Sgroup whose
        // type is neither 14 nor 10.
        if (!medit.hasSelection() && !bChanged) {
            bChanged |= mol.expandSgroups();

            if (mode == 24) {
                ArrayList sgl = new ArrayList();
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    MolAtom at = mol.getAtom(i);
                    if (at instanceof SgroupAtom) {
                        // Passing null skips atom collection, so this only expands groups still
                        // hidden behind SgroupAtoms.
                        bChanged |= preexpand((SgroupAtom)at, null);
                    }
                }
                for (int i = 0; i < mol.getSgroupCount(); i++) {
                    Sgroup sgr = mol.getSgroup(i);
                    int sgrt = sgr.getType();
                    if (sgrt != 14 && sgrt != 10) {
                        sgl.add(sgr);
                    }
                }
                unl = new Sgroup[sgl.size()];
                sgl.toArray(unl);
            }
        } else {
            // Selection path: vu collects the groups to ungroup in mode 24.
            Vector vu = new Vector();

            Iterator it = atoms.iterator();

            // collect the real atoms, expanding sgroup atoms recursively
            HashSet preAtoms = new HashSet();
            while (it.hasNext()) {
                MolAtom at = (MolAtom)it.next();
                if (at instanceof SgroupAtom) {
                    bChanged |= preexpand((SgroupAtom)at, preAtoms);
                } else {
                    preAtoms.add(at);
                }
            }

            Object[] patoms = preAtoms.toArray();
            for (int i = 0; i < patoms.length; i++) {
                MolAtom at = (MolAtom)patoms[i];
                // Atoms outside any group are skipped.
                Sgroup g = mol.findSgroupContaining(at);
                if (g == null) continue;
                // checking sgroup type:
                int sgrt = g.getType();
                if (sgrt == 14 || sgrt == 10) {
                    continue;
                }
                if (mode == 24) {
                    if (!vu.contains(g)) {
                        vu.addElement(g);
                        // Nested child groups that also contain this atom are queued with the
                        // parent.
                        addChildSgroups(g, vu, at);
                    }
                } else {
                    // In the other modes, the first chosen atom of a collapsed group expands it;
                    // later atoms of the same group find it already expanded.
                    if (g instanceof Expandable &&
                        !((Expandable)g).isExpanded()) {
                        ((Expandable)g).expand(0);
                        bChanged = true;
                    }
                }
            }
            // Outside mode 24, vu stays empty, so the ungroup loop below changes nothing.
            unl = new Sgroup[vu.size()];
            vu.copyInto(unl);

            if (bChanged) {
                medit.unselect();
            }
        }

        // For each atom of the graph union, it walks up from the smallest group containing the
        // atom through the parent groups. When the current group is queued in unl, the atom is
        // released from it, and the walk goes on to that group's parent.
        if (unl != null) {
            MoleculeGraph gu = mol.getGraphUnion();
            for (int i = 0; i < gu.getAtomCount(); i++) {
                MolAtom at = gu.getAtom(i);
                Sgroup g = mol.findSmallestSgroupContaining(at);
                while (g != null) {
                    Sgroup ng = null;
                    for (int j = 0; j < unl.length; j++) {
                        Sgroup gj = unl[j];
                        if (g == gj) {
                            ng = g.getParentSgroup();
                            ungroupAtom(mol, gj, at);
                            bChanged = true;
                        }
                        else if (ng == null) {
                            ng = g.getParentSgroup();
                        }
                        // This runs for every queued group at each step and drops the child links
                        // of groups that are now empty.
                        updateChildAfterUngroup(gj);
                    }
                    g = ng;
                }
            }

            // After ungrouping, reaction components are split wherever they are disconnected.
            RxnMolecule rm = RxnMolecule.getReaction(mol);
            if (rm != null) {
                rm.splitAllDisconnectedComponents();
            }
        }
        DPoint3 center1 = mol.calcCenter();

        CTransform3D trans = new CTransform3D();
        trans.setTranslation(center.x - center1.x, center.y - center1.y,
                             center.z - center1.z);
        mol.transform(trans);

        return bChanged;
    }


    /**
     * Recursively adds to vu the child sgroups that contain the atom.
     * @param g the graph we are checking
     * @param vu vector of graphs
     * @param at atom we are checking
     */
    private void addChildSgroups(final Sgroup g, final Vector vu, MolAtom at) {
        // Children are visited from the last index down. The recursion enters every child, even
        // one that lacks the atom, so deeper descendants holding the atom are still found.
        for (int i = g.getChildSgroupCount()-1; i>=0; i--) {
            Sgroup cg = g.getChildSgroup(i);
            if (!vu.contains(cg) && cg.indexOf(at) > -1) {
                vu.addElement(cg);
            }
            //rec call
            addChildSgroups(cg, vu, at);
        }
    }

    /**
     * Codes 17 to 20 select contract, expand, ungroup or remove. Ungroup and remove always return
     * true, and an unknown code returns false.
     */
    private boolean editSgroup(int operation, int sgroupId) {
        Molecule mol = medit.getMol();
        switch (operation) {
        case 17:
            return contractSgroup(mol.getSgroup(sgroupId), mol);
        case 18:
            return expandSgroup(mol.getSgroup(sgroupId), mol);
        case 19:
            ungroupSgroup(mol.getSgroup(sgroupId), mol);
            break;
        case 20:
            removeSgroup(mol.getSgroup(sgroupId), mol);
            break;
        default:
            return false;
        }
        return true;
    }

    private boolean expandSgroup(Sgroup sgr, Molecule mol) {
        ungroupParentIfNeeded(sgr, mol);
        // If expand reports no change, it returns false and leaves the highlight and selection
        // untouched.
        if (!((Expandable)sgr).expand(4)) {
            return false;
        }
        medit.pntSgroups = new Sgroup[0];
        medit.unselect();
        return true;
    }

    private boolean contractSgroup(Sgroup sgr, Molecule mol) {
        ungroupParentIfNeeded(sgr, mol);
        // A type 0 group that is not visible is left as it is.
        if (sgr.getType() == 0 && !sgr.isVisible())
            return false;
        if (!((Expandable)sgr).contract(4))
            return false;
        medit.pntSgroups = new Sgroup[0];
        medit.unselect();
        return true;
    }

    /**
     * Before ungrouping, it records the reaction component of the group's first atom so that
     * component can be split afterwards. The group is expanded if collapsed, data-group editor
     * state is cleared, and repeating-unit star atoms are removed. Then each atom is released and
     * the group itself is ungrouped.
     */
    private void ungroupSgroup(Sgroup g, Molecule mol) {
        ungroupParentIfNeeded(g, mol);
        RxnMolecule rm = RxnMolecule.getReaction(mol);
        long cid = -1;
        if (rm != null) {
            // The group must have at least one atom here when the molecule belongs to a reaction.
            cid = rm.getComponentID(g.getAtom(0));
        }
        if (g instanceof Expandable) {
            Expandable ex = (Expandable)g;
            if (!ex.isExpanded()) {
                ex.expand(0);
            }
        }
        if (g instanceof DataSgroup) {
            medit.setDataSgroupObject(null);
        }
        if (g instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup)g).removeStarAtoms();
        }
        MolAtom[] ats = g.getAtomArray();
        for (int i = 0; i < ats.length; i++) {
            ungroupAtom(mol, g, ats[i]);
        }
        updateChildAfterUngroup(g);
        mol.ungroupSgroup(g, 0);
        if (cid != -1) {
            rm.splitDisconnectedComponent(cid);
        }
        medit.pntSgroups = new Sgroup[0];
        medit.unselect();
    }

    /**
     * Only an expanded MultipleSgroup parent is dissolved. Because ungroupSgroup calls back into
     * this method, a chain of such ancestors is dissolved from the outermost one inward.
     */
    private void ungroupParentIfNeeded(Sgroup g, Molecule mol) {
        Sgroup p = g.getParentSgroup();
        if (p != null && p instanceof MultipleSgroup &&
                ((MultipleSgroup)p).isExpanded()) {
            ungroupSgroup(p, mol);
        }
    }

    private static void updateChildAfterUngroup(final Sgroup g) {
        // Only a group left without atoms loses its child links; removing from the last index down
        // keeps the remaining indices valid.
        if (g.isEmpty()) {
            for (int i = g.getChildSgroupCount()-1; i>=0; i--) {
                g.removeChildSgroup(g.getChildSgroup(i));
            }
        }
    }


    /**
     * Each atom is removed from both the selection document's graph and the molecule; a superatom
     * group also loses its SgroupAtom.
     */
    private void removeSgroup(Sgroup sgr, Molecule mol) {
        MDocument mdoc = (MDocument)medit.getSelectionDocument();
        MoleculeGraph mg = mdoc.getMainMoleculeGraph();

        MolAtom[] atoms = sgr.getAtomArray();
        for (int i = 0; i < atoms.length; i++) {
            mg.removeAtom(atoms[i]);
            mol.removeAtom(atoms[i]);
        }

        if (sgr instanceof SuperatomSgroup) {
            SgroupAtom aa = ((SuperatomSgroup)sgr).getSuperAtom();
            mg.removeAtom(aa);
            mol.removeAtom(aa);
        }

        medit.pntSgroups = new Sgroup[0];
        medit.unselect();
    }


    /**
     * removes atom from sgroup. performs valence check if needed.
     */
    private static void ungroupAtom(Molecule mol, Sgroup sgroup, MolAtom atom) {
        // Once the group link is cleared, if the atom no longer lies in that group, a nonzero
        // attachment value is reset to 0 and the valence rechecked. A group emptied by this
        // release is itself ungrouped.
        mol.setSgroupParent(atom, sgroup, false);
        if (mol.findSgroupContaining(atom) != sgroup) {
            int attach = atom.getAttach();
            atom.setAttach(0);
            if (attach != 0)
                atom.valenceCheck();
        }
        if (sgroup.isEmpty())
            mol.ungroupSgroup(sgroup, 0);
    }


}
