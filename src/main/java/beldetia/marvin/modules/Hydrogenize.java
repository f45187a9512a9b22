/*
 * Converts between implicit and explicit hydrogens, and adds or removes lone pairs, on a molecule
 * graph through a string-dispatched callback. The callback sends "add" to addHTo in 2D or to addTo
 * otherwise, "rm" to implicitizeHydrogens, and the lone-pair commands to addTo and removeFrom with
 * atomic number 130. All edits act on the graph union. New atoms are wired into the parent
 * molecule and its S-groups through addH. On the 2D and 0D paths, parities are snapshotted before
 * the edit and set again afterwards; when that fails, the change is rolled back and the callback
 * returns null. In 3D, hydrogen positions are saved in the "mrv_H_3d_coordinates" property when
 * hydrogens are removed and reused when they are added.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.sgroup.MultipleSgroup;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Adds/removes explicit hydrogens and lone pairs. It hydrogenizes the valid atoms in
 * a parent molecule when called with a null atom array, or only the specified atoms
 * otherwise.<br> It tries to keep the three dimensional cages for hydrogens at the
 * stored positions.
 */
public class Hydrogenize implements CallbackIface, StereoConstants {
    // whether a partial clean is run on the hydrogens added in 2D
    private boolean partialCleanNeed = true;

    /**
     * Slot 0 of args holds the graph, slot 1 an Integer option, slot 2 an optional atom array and
     * slot 3 an optional Boolean for "rm". Returns the same graph on success, or null on failure,
     * on an empty atom array or on an unknown command.
     */
    public Object callback(String m, Object args1) {
        Object[] args = (Object[]) args1;
        MoleculeGraph mgraph = (MoleculeGraph) args[0];
        // A missing third slot is treated like a null array, which later means every atom of the
        // graph union.
        MolAtom[] atoms = args.length > 2 ? (MolAtom[]) args[2] : null;

        // An empty array means nothing to do, and it returns null just like a failed operation.
        if (atoms != null && atoms.length == 0) {
            return null;
        }

        // The GUI-contracted flag is cleared for the whole edit and restored in the finally block,
        // even when an exception escapes.
        Molecule mol = getMolecule(mgraph);
        boolean guiContracted = false;

        if (mol != null) {
            guiContracted = mol.isGUIContracted();
            mol.setGUIContracted(false);
        }

        try {
            // The field lives on the instance and persists between calls, so it is reset here;
            // otherwise one earlier "add" with option 1 would disable the clean for every later
            // call.
            partialCleanNeed = true;

            if (m.equals("add")) {
                if (mgraph.getDim() == 2) {
                    // Only an Integer equal to 1 skips the partial clean; null, any other value or
                    // any other type keeps it on.
                    if (args.length > 1 && args[1] != null &&
                            (args[1] instanceof Integer) &&
                            ((Integer) args[1]).intValue() == 1) {
                        partialCleanNeed = false;
                    }

                    return addHTo(mgraph, atoms) ? mgraph : null;
                } else {
                    // The non-2D add path skips the parity snapshot and rollback, and it always
                    // reports success.
                    addTo(mgraph, atoms, 1);

                    return mgraph;
                }
            } else if (m.equals("rm")) {
                // For "rm", args[1] is the flag word passed to isImplicitizableH and must be an
                // Integer. A missing slot 3 defaults to true, which makes atoms outside the graph
                // throw.
                return implicitizeHydrogens(mgraph, atoms, ((Integer) args[1]).intValue(),
                                            args.length > 3
                                            ? ((Boolean) args[3]).booleanValue() : true)
                        ? mgraph : null;
            } else if (m.equals("addLP")) {
                // Lone pairs use atomic number 130 on both the add and the remove side.
                addTo(mgraph, atoms, 130);

                return mgraph;
            } else if (m.equals("rmLP")) {
                // The atom array is not passed on, so every atom with number 130 in the graph
                // union is removed.
                removeFrom(mgraph, 130);

                return mgraph;
            }

            return null;
        } finally {
            if (mol != null) {
                mol.setGUIContracted(guiContracted);
            }
        }
    }

    /**
     * Maps each atom to its index in the graph union, keeping the array order. A null array gives
     * null, and an atom that is not in the union gets indexOf's -1, which implicitizeHydrogens
     * checks for.
     */
    private static int[] createAtomIndices(MoleculeGraph mgraph,
                                           MolAtom[] atoms) {
        if (atoms != null) {
            int[] indices = new int[atoms.length];
            MoleculeGraph mg = mgraph.getGraphUnion();

            for (int i = 0; i < atoms.length; i++) {
                indices[i] = mg.indexOf(atoms[i]);
            }

            return indices;
        } else {
            return null;
        }
    }

    //############################################################################################################
    // adding
    //############################################################################################################

    /**
     * Add hydrogens to the specified atoms of the molecule
     *
     * @param mgraph a molecule
     * @param atoms the atoms to hydrogenize, or null for all atoms
     *
     * @return false if the parities could not be kept and the added hydrogens
     * were removed, true otherwise
     */
    private boolean addHTo(MoleculeGraph mgraph, MolAtom[] atoms) {
        // All work happens on the union, so a selection's hydrogens are placed in context with the
        // whole structure.
        MoleculeGraph mg = mgraph.getGraphUnion();

        if (atoms == null) {
            atoms = mg.getAtomArray();
        }

        //maintain original parity values (partialClean may destroy some of it)
        int atomcount = mg.getAtomCount();
        // atArray lists every original index 0..n-1 so that the partial clean may move any
        // original atom, not only the new hydrogens.
        int[] atArray = new int[atomcount];
        int[] origPf = new int[atomcount];

        for (int i = 0; i < atomcount; i++) {
            atArray[i] = i;
            // Parities are read before any hydrogen exists, because the clean below can change
            // them.
            origPf[i] = mg.getLocalParity(i);
        }

        // add hydrogens
        //a valid 3D cage for hydrogens is provided by MHCoords3DProp
        ArrayList added = addTo(mg, atoms, 1); // generated hydrogens

        // ... and set parities
        int[] pf = new int[mg.getAtomCount()];
        // pf is sized to the grown atom count; the original parities fill the first atomcount
        // slots and the remaining slots stay 0.
        System.arraycopy(origPf, 0, pf, 0, origPf.length);

        // Option 2 over all original atoms; this is skipped when the callback received option 1.
        if (partialCleanNeed) {
            mg.partialClean(2, atArray, "pf");
        }

        // Parities are only re-applied below 3D, so a 3D graph always returns true here.
        if (mg.getDim() < 3) {
            boolean parResult;

            // The graph flag decides between local parity and full parity; both are called with
            // the same snapshot.
            if (mgraph.isOnlyFirstAtomInStereoCalculation()) {
                parResult = mg.setLocalParity(pf, true);
            } else {
                parResult = mg.setParity(pf, true);
            }

            // Rollback happens only when the atom count is exactly the original count plus the
            // added hydrogens. With any other count, a failed parity setting falls through and the
            // method returns true.
            if (!parResult && (atomcount + added.size() == mg.getAtomCount())) {
                // error: throwing out added H-s to leave the graph intact.
                Molecule mol = getMolecule(mgraph);

                // remove all the added hydrogens
                for (int i = added.size() - 1; i >= 0; i--) {
                    // Hydrogens are removed in the reverse order of their addition.
                    MolAtom h = (MolAtom) added.get(i);

                    if (mgraph != null) {
                        // The hydrogen is taken out of a multiple group's repeating unit first.
                        // Then its membership is cleared in the smallest S-group and in every
                        // ancestor group, mirroring what addH set up.
                        Sgroup lastsg = mol.findSmallestSgroupContaining(h);

                        if (lastsg != null) {
                            if (lastsg.getType() == 1) { // multiple group
                                ((MultipleSgroup) lastsg).removeRepeatingUnitAtom(h);
                            }

                            while (lastsg != null){
                                mol.setSgroupParent(h, lastsg, false);
                                lastsg = lastsg.getParentSgroup();
                            }
                        }

                        // Removal type 3 is passed unchanged to the graph.
                        mg.removeAtom(h, 3);
                    }
                }

                // A false result makes the callback return null, so the caller sees the 2D add as
                // having failed.
                return false;
            }
        }

        return true;
    }

    // generates explicit hydrogens or lone pairs
    // returns list of the added atoms
    private ArrayList<MolAtom> addTo(MoleculeGraph mgraph, MolAtom[] atoms,
                                     int atno) {
        // Lone-pair and hydrogen counts are computed for the atoms array, and hcount[i] is paired
        // with atoms[i] in the loop below.
        MoleculeGraph mg = mgraph.getGraphUnion();
        ArrayList<MolAtom> added = new ArrayList<MolAtom>();
        int[] atIndices = null;

        if (atoms != null) {
            atIndices = createAtomIndices(mg, atoms);
        } else {
            atoms = mg.getAtomArray(); // not cloned

            int n = mg.getAtomCount();
            atIndices = new int[n];

            for (int i = 0; i < n; i++) {
                atIndices[i] = i;
            }
        }

        // The connection table is taken before any atom is added, so row indices refer to the
        // original atoms.
        int[][] conn_tab = mg.getCtab();
        int dim = mg.getDim();
        int[] hcount = new int[atoms.length];
        MHCoords3DProp prop = null;

        if (atno == 1) {
            for (int i = 0; i < hcount.length; i++) {
                // The implicit hydrogen count is used first. When it is zero, the valence property
                // minus the bond-order sum is used instead. For example, a valence property of 4
                // with three single bonds (twicesumbonds 6, halved to 3) gives 1 hydrogen.
                hcount[i] = atoms[i].getImplicitHcount();

                if (hcount[i] == 0) {
                    hcount[i] = atoms[i].getValenceProp()
                            - atoms[i].twicesumbonds(true, false) / 2;
                }
            }

            // In 3D, the stored hydrogen cages are used only while the property container still
            // reports the property as valid.
            if (dim == 3) {
                MPropertyContainer pc = mgraph.properties();
                prop = (MHCoords3DProp) (pc.get("mrv_H_3d_coordinates"));

                if (prop != null) {
                    if (!pc.isValid(prop)) {
                        prop = null;
                    }
                }
            }
        } else {
            // Lone-pair counts come from the LonePairCounter module as an array indexed like the
            // graph's atoms.
            hcount = callLonePairCounter(mg);
        }

        // The map goes from a heavy atom to an array of stored hydrogen positions.
        Map propmap = (prop != null) ? prop.getMap(mg) : null;

        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = atoms[i];

            // Atoms without a Molecule parent, and atoms of a multiple group that are not in its
            // repeating unit, get nothing.
            if (!isHAdditionPossible(atom)) {
                continue;
            }

            int indx = mg.indexOf(atom);

            // Atoms that already carry the target atomic number are skipped, so hydrogens get no
            // hydrogens and lone pairs get no lone pairs.
            if (atom.getAtno() != atno) {
                added.addAll(addHToAtom(mg, conn_tab, indx,
                          atno, // H, LP
                          hcount[i], // hcount
                          propmap, dim));
            }
        }

        return added;
    }

    /**
     * Adds hcount atoms of number atno to one atom, choosing 2D layout, 3D layout or no
     * coordinates from dim. Returns the created atoms.
     */
    private ArrayList<MolAtom> addHToAtom(MoleculeGraph mg, int[][] contab, int ind,
                                          int atno, int hcount, Map propmap,
                                          int dim) {
        ArrayList<MolAtom> added = new ArrayList<MolAtom>();
        MolAtom atom = mg.getAtom(ind);
        // Dimensions other than 2 and 3 take the branch that adds atoms without coordinates.
        boolean flatdim = (dim == 2 || dim == 3);

        atom.valenceCheck();

        // Hydrogens are added only when the count is positive. Lone pairs always enter this block,
        // but a count of 0 makes the loops below do nothing.
        if ((atno == 1 && hcount > 0) || atno == 130) {
            if (flatdim) {
                // The bond length comes from the graph's desired-length lookup and is used as the
                // distance of every new atom.
                double bondlen = mg.getDesiredLength(atom.getAtno(), 1, 1);

                if (dim == 2) {
                    added.addAll(hydr2d(atno, mg, atom, hcount, bondlen,
                                            contab[ind]));
                } else { //dim == 3
                    boolean lreturn = false;

                    if (propmap != null) {
                        DPoint3[] plus_cage = (DPoint3[]) propmap.get(atom);

                        // A stored cage is used only if it holds at least hcount positions; the
                        // first hcount positions are taken.
                        if ((plus_cage != null) && hcount <= plus_cage.length) {
                            added.addAll(hydr3d(mg, atom, plus_cage, hcount));
                            lreturn = true;
                        }
                    }

                    if (!lreturn) {
                        // Without a usable cage, positions are computed from the current
                        // neighbours instead.
                        added.addAll(hydr3d(atno, mg, atom, hcount, bondlen));
                    }
                }
            } else {
                // without geometry
                for (int i = 0; i < hcount; i++) {
                    MolAtom hatom = new MolAtom(atno);
                    addH(atom, hatom, mg);
                    added.add(hatom);
                }
            }

            if (atno == 1) {
                // Once explicit hydrogens exist, the implicit count is zeroed so they are not
                // counted twice.
                atom.setImplicitHcount(0);
            }

            atom.valenceCheck();
        }

        return added;
    }

    private static int[] callLonePairCounter(MoleculeGraph mg) {
        // The module is loaded by name at run time, and the result is null when the load gives
        // nothing.
        CallbackIface lpcounter = (CallbackIface) MarvinModule.load("LonePairCounter",
                                                                    null);

        if (lpcounter != null) {
            return (int[]) lpcounter.callback("getLonePairCount", mg);
        } else {
            return null;
        }
    }

    //--- sub methods --------------------------------------------------
    private static void addH(MolAtom atom, MolAtom h, MoleculeGraph mg) {
        // Bonds new atom h to atom in graph mg, mirroring the change into the atom's parent graph
        // when mg is a selection and into the S-groups that contain the atom.
        Molecule mol = getMolecule(mg, atom);

        if (!isHAdditionPossible(atom)) {
            return;
        }

        mg.add(h);

        // In a selection, the hydrogen must also exist in the full parent molecule, so it is added
        // there as well.
        if (mg instanceof SelectionMolecule) {
            MoleculeGraph parent = atom.getParent();

            if (parent != mg) {
                parent.add(h);
            }
        }

        if (mol != null) {
            Sgroup lastsg = mol.findSmallestSgroupContaining(atom);

            if (lastsg != null) {
                if (lastsg.getType() == 1) { // multiple group
                    MultipleSgroup msg = (MultipleSgroup) lastsg;

                    if (!msg.isRepeatingUnitAtom(atom)) {
                        return;
                    }

                    // In a multiple group, the ancestors of the group are linked through
                    // setSgroupParent. The hydrogen is then added to the group itself as a
                    // repeating-unit atom.
                    lastsg = msg.getParentSgroup();

                    while (lastsg != null){
                        mol.setSgroupParent(h, lastsg, true);
                        lastsg = lastsg.getParentSgroup();
                    }

                    msg.addRepeatingUnitAtom(h);
                } else {
                    // For other S-groups, the hydrogen becomes a member of the smallest group and
                    // of every ancestor, so it moves and collapses with the atom.
                    while (lastsg != null){
                        mol.setSgroupParent(h, lastsg, true);
                        lastsg = lastsg.getParentSgroup();
                    }
                }
            }
        }

        // The bond is created only after the hydrogen is in both graphs. It goes into the parent
        // first and then into mg.
        MolBond bond = new MolBond(atom, h);

        if (mg instanceof SelectionMolecule) {
            MoleculeGraph parent = atom.getParent();

            if (parent != mg) {
                parent.add(bond);
            }
        }

        mg.add(bond);
    }

    /**
     * Requires that the atom's parent is a Molecule. An atom whose smallest S-group is a multiple
     * group must also be one of that group's repeating-unit atoms.
     */
    private static boolean isHAdditionPossible(MolAtom atom) {
        Molecule mol = null;

        if ((atom.getParent() != null) && atom.getParent().isMolecule()) {
            mol = (Molecule) atom.getParent();
        } else {
            return false;
        }

        Sgroup lastsg = null;

        if (mol != null) {
            lastsg = mol.findSmallestSgroupContaining(atom);

            if (lastsg != null) {
                if (lastsg.getType() == 1) { // multiple group
                    MultipleSgroup msg = (MultipleSgroup) lastsg;

                    if (!msg.isRepeatingUnitAtom(atom)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the graph itself when it is a Molecule; otherwise it returns the parent of the first
     * atom whose parent is a Molecule. An empty graph, or one with no such atom, gives null.
     */
    private static Molecule getMolecule(MoleculeGraph mg) {
        if (mg instanceof Molecule) {
            return ((Molecule) mg);
        }

        for (int i = 0; i < mg.getAtomCount(); i++) {
            MolAtom atom = mg.getAtom(i);

            if (atom.getParent() instanceof Molecule) {
                return (Molecule) atom.getParent();
            }
        }

        return null;
    }

    /**
     * Unlike the one-argument form, this checks only the given atom's parent.
     */
    private static Molecule getMolecule(MoleculeGraph mg, MolAtom atom) {
        if (mg instanceof Molecule) {
            return ((Molecule) mg);
        }

        if (atom.getParent() instanceof Molecule) {
            return ((Molecule) atom.getParent());
        }

        return null;
    }

    //------------------------------ removing --------------------------------
    // Returns: false when the parities could not be kept. In this case the
    // removed atoms and bonds are added back.
    private static boolean implicitizeHydrogens(MoleculeGraph mgraph,
                                                MolAtom[] atoms, int flags,
                                                boolean throwOnError) {
        // Removes the explicit hydrogens among atoms that pass isImplicitizableH(flags) and turns
        // each into an implicit count on its neighbour. Double-bond stereo and parities are kept,
        // and 3D positions are saved for a later add.
        MoleculeGraph mg = mgraph.getGraphUnion();
        MolAtom[] maparr = mg.getAtomArray(); // not cloned
        MPropertyContainer pc = mgraph.properties();
        Map propmap = null;
        // Get 3D coods of hydrogen atoms, if available
        MHCoords3DProp prop = (MHCoords3DProp) pc.get("mrv_H_3d_coordinates");

        if (prop != null) {
            if (pc.isValid(prop)) {
                propmap = prop.getMap(mg);
            }
        }

        // pf, removedb and removed are all indexed by the atom's original position in the union.
        int[] pf = new int[maparr.length];
        MolBond[] removedb = new MolBond[maparr.length];
        MolAtom[] removed = new MolAtom[maparr.length];

        for (int i = 0; i < maparr.length; i++) {
            pf[i] = mg.getLocalParity(i);
        }

        int removeType = -35;
        int hcount = 0;

        int dim = mgraph.getDim();
        // The connection table is needed only in 2D, to find the neighbour index of a removed
        // hydrogen.
        int[][] contab = (dim == 2) ? mg.getCtab() : null;

        // For 3D only. Stores the H-s and the adjacent heavy atoms they removed
        // from. The
        // list's contents: heavy1, H1, heavy2, H2 ...
        ArrayList pairs = (dim == 3) ? (new ArrayList()) : null;

        // create arrays of data for remove
        int[] indices = null;

        // A null array means every atom, sharing the graph's own array.
        if (atoms == null) {
            atoms = maparr; // not cloned
        }

        indices = createAtomIndices(mg, atoms);

        //calculating to reduce sorting in the loop
        boolean[] allowsremove = new boolean[atoms.length];

        // Removability is evaluated for every atom before the first removal, while all bonds are
        // still intact.
        for (int i = atoms.length - 1; i >= 0; i--) {
            allowsremove[i] = atoms[i].isImplicitizableH(flags);
        }

        BitSet cpar_ind = new BitSet(mg.getAtomCount());

        // Iterating backwards means that, when atoms is the graph's own array and i is used
        // directly as the index, each removal shifts only atoms that were already visited.
        for (int i = atoms.length - 1; i >= 0; i--) {
            // An atom outside the graph either aborts the whole call or is skipped, depending on
            // throwOnError.
            if (indices[i] == -1) {
                if (throwOnError) {
                    throw new RuntimeException("Atom " + i + " in atom array " +
                                               "does not belong to molecule.");
                }

                continue;
            }

            MolAtom atom = atoms[i];

            if (allowsremove[i]) {
                // The index is the loop position when iterating the graph's own array, and a fresh
                // lookup otherwise, because earlier removals can shift indices.
                int index = (atoms == maparr) ? i : mg.indexOf(atom);
                removed[indices[i]] = atom;

                // A hydrogen with no bonds is simply deleted, and no neighbour count changes.
                if (atom.getBondCount() == 0) {
                    removeAtom(mg, index, removeType);
                } else {
                    // A removable hydrogen is handled through its first ligand, which becomes the
                    // heavy atom that receives the implicit count.
                    MolAtom repatom = atom.getLigand(0);

                    if (dim == 2) {
                        //optimization for parity remove
                        cpar_ind.set(contab[indices[i]][0]);
                    }

                    // The heavy atom's valence before removal is saved so it can be put back after
                    // the valence check.
                    int oldvalprop = repatom.getValence();
                    MolBond bond = atom.getBond(0);
                    removedb[index] = bond;

                    //------- Backing up the cis/trans stereo of a neighbouring
                    //------- double bond that refers to the removed atom
                    MolBond ctbond = null;
                    MolBond db = null;

                    int db_flags = 0;

                    // Cis/trans backup runs only for 0D graphs where the heavy atom has three
                    // bonds. It looks for the first other bond with stereo bits under mask 0xc0
                    // whose far atom has at least two bonds.
                    if (dim == 0 && (repatom.getBondCount() == 3)) {
                        for (int bnum = 0; bnum < repatom.getBondCount() && ctbond == null;
                                     bnum++) {
                            MolBond ob = repatom.getBond(bnum);

                            if (ob == bond) {
                                continue;
                            }

                            db_flags = ob.getFlags() & 0x1c0;

                            boolean refreshstereo2slot =
                                    ((db_flags & 0xc0) != 0);
                            MolAtom nha = ob.getOtherAtom(repatom);

                            if (!refreshstereo2slot || nha.getBondCount() < 2) {
                                continue;
                            }

                            ctbond = ob;
                            MolAtom ca1 = ob.getCTAtom1();
                            MolAtom ca2 = ob.getCTAtom4();

                            // db is set only when the hydrogen is a cis/trans reference atom of
                            // that bond; otherwise the bond is found, but no flags are rewritten
                            // unless the next block sets them.
                            if (ca1 == atom || ca2 == atom) {
                                // the reference atom disappears: flip cis/trans
                                db_flags ^= 0xc0;
                                db = ctbond;
                            }
                        }
                    }

                    //---------- Backing up the double bond of the original heavy atom
                    if ((bond.getFlags() & 0x30) == 48 &&
                            repatom.getBondCount() == 3) {
                        for (int k = 0; k < repatom.getBondCount(); k++) {
                            MolBond b = repatom.getBond(k);

                            if ((b != bond) && (b.getType() == 2)) {
                                db = b;
                                db_flags = 192;

                                break;
                            }
                        }
                    }

                    // pairs holds the heavy atom and then its hydrogen, so entries are read two at
                    // a time below.
                    if (pairs != null) {
                        pairs.add(repatom);
                        pairs.add(atom);
                    }

                    // The implicit count and the valence-error flag are saved before removal. The
                    // count is then raised by one, and the error flag is written back unchanged.
                    int hcount1 = repatom.getImplicitHcount();
                    boolean valenceError = repatom.hasValenceError();
                    removeAtom(mg, index, removeType);
                    repatom.setImplicitHcount(hcount1 + 1);
                    repatom.setValenceError(valenceError);

                    /*---------- restoring the stereo of the double bond ----*/
                    if (db != null) {
                        // The stereo flags are written against the bond's current reference atoms,
                        // which may differ now that the hydrogen is gone.
                        db.setStereo2Flags(db.getCTAtom1(), db.getCTAtom4(), db_flags);
                    }

                    // Valence is rechecked only for atoms that had no valence error. If the
                    // recomputed valence differs, the pre-removal value is forced back as the
                    // property.
                    if (!valenceError) {
                        repatom.valenceCheck();

                        if (repatom.getValence() != oldvalprop) {
                            repatom.setValenceProp(oldvalprop);
                        }
                    }
                }

                // hcount counts every removed atom, including bondless ones, and sizes the
                // compacted parity array.
                hcount++;
            }
        }

        // set parities
        boolean keptParity = true;

        if (dim < 3) {
            boolean parResult;
            // In the local-parity path, only neighbours marked in cpar_ind are updated. Since
            // marks are set only in 2D, a 0D call passes empty arrays.
            if (mg.isOnlyFirstAtomInStereoCalculation()) {
                int newindex = 0;
                int[] indoldnew = new int[cpar_ind.cardinality()];
                int[] newpars = new int[cpar_ind.cardinality()];

                // old_ind counts only the surviving atoms, giving each one's index after removal.
                // For example, with 5 atoms where atom 1 was removed and atom 3 is marked, atom 3
                // maps to new index 2.
                for (int i = 0, old_ind = 0; i < maparr.length; i++) {
                    if (removed[i] == null) {
                        if (cpar_ind.get(i)) {
                            indoldnew[newindex] = old_ind;

                            //Chirality lost
                            if ((flags & 2) != 0 &&
                                    mg.getAtom(old_ind).getBondCount() < 3) {
                                pf[i] = 0;
                            }

                            newpars[newindex++] = pf[i];
                        }

                        old_ind++;
                    }
                }

                parResult = mg.setLocalParity(indoldnew, newpars, true);
            } else {
                // Survivor parities are packed in the original order, so the array length is the
                // original count minus the removed count.
                int newpars[] = new int[maparr.length - hcount];

                for (int i = 0, hcind = 0; i < maparr.length; i++) {
                    if (removed[i] == null) {
                        newpars[hcind++] = pf[i];
                    }
                }

                if ((flags & 2) != 0) {
                    for (int i = mg.getAtomCount() - 1; i >= 0; i--) {
                        if (mg.getAtom(i).getBondCount() < 3) {
                            newpars[i] = 0;
                        }
                    }
                }

                parResult = mg.setParity(newpars, true);
            }

            // On failure, every recorded atom and bond is added back in original index order, and
            // the method returns false.
            if (!parResult) {
                keptParity = false;

                // parities could not be kept:
                // add the removed atoms and bonds back
                for (int i = 0; i < maparr.length; i++) {
                    if (removed[i] != null) {
                        mg.add(removed[i]);
                    }

                    MolBond b = removedb[i];

                    if (b != null) {
                        mg.add(b);
                    }
                }
            }
        }

        // set projection cages
        if (pairs != null && pairs.size() != 0) {
            // New positions are merged into the existing cage map, or into a fresh one.
            if (propmap == null) {
                propmap = new HashMap();
            }

            for (int i = 0; i < pairs.size(); i += 2) {
                MolAtom a0 = (MolAtom) pairs.get(i);
                MolAtom a1 = (MolAtom) pairs.get(i + 1);
                DPoint3[] plus_coords = null;
                // The hydrogen's location is appended to the heavy atom's cage. For example, a
                // stored cage of 2 points becomes 3, with the new point last, which later lets
                // addHToAtom reuse it.
                Object sub_map = propmap.get(a0);

                if (sub_map == null) {
                    plus_coords = new DPoint3[1];
                    plus_coords[0] = a1.getLocation();
                } else {
                    DPoint3[] subarr = (DPoint3[]) sub_map;
                    plus_coords = new DPoint3[subarr.length + 1];
                    System.arraycopy(subarr, 0, plus_coords, 0, subarr.length);
                    plus_coords[subarr.length] = a1.getLocation();
                }

                propmap.put(a0, plus_coords);
            }

            // A new property object replaces the old one, so the container considers the cage
            // valid for the current graph.
            pc.set("mrv_H_3d_coordinates", new MHCoords3DProp(propmap, mg));
        }

        return keptParity;
    }

    /**
     * For a selection, the atom's bonds are removed from the selection and the atom is removed
     * from its parent before it is removed from the selection itself.
     */
    private static void removeAtom(MoleculeGraph mg, int indx, int removeType) {
        MolAtom atom;
        MoleculeGraph parent;

        if (mg instanceof SelectionMolecule) {
            atom = mg.getAtom(indx);
            parent = atom.getParent();

            for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                mg.removeBond(atom.getBond(i));
            }

            parent.removeAtom(atom, removeType);
        }

        mg.removeAtom(indx, removeType);
    }

    /**
     * Removes every atom of number atno from the graph union. For hydrogens, each neighbour's
     * implicit count is raised, and parities are re-applied afterwards.
     */
    private void removeFrom(MoleculeGraph mgraph, int atno) {
        MoleculeGraph mg = mgraph.getGraphUnion();
        int[][] contab = atno == 130 ? mg.getCtab() : null;
        MolAtom[] maparr = mg.getAtomArray(); // not cloned
        int[] pf = new int[maparr.length];
        MolBond[] removedb = new MolBond[maparr.length];
        MolAtom[] removed = new MolAtom[maparr.length];

        for (int i = 0; i < maparr.length; i++) {
            // Full parity values are captured here, not local parity as in the hydrogen removal
            // path.
            pf[i] = mg.getParity(i);
            int parity = pf[i] & 3;
        }

        // remove
        Vector repatoms = null;
        int hcount = 0;

        // Backward iteration over the graph's own array keeps unvisited indices stable as atoms
        // are removed.
        for (int i = maparr.length - 1; i >= 0; i--) {
            MolAtom atom = maparr[i];

            if (atom.getAtno() == atno) {
                // Every neighbour that is not of the removed kind is collected for a valence
                // check; a neighbour can appear more than once.
                for (int j = 0; j < atom.getBondCount(); j++) {
                    MolAtom rep = atom.getLigand(j);

                    if (rep.getAtno() != atno) {
                        if (repatoms == null) {
                            repatoms = new Vector(atom.getBondCount());
                        }

                        repatoms.add(rep);
                    }
                }

                removed[i] = atom;

                // Only hydrogens raise the neighbour's implicit count; lone pairs are removed
                // without a count change.
                if (atom.getBondCount() > 0) {
                    MolAtom repatom = atom.getLigand(0);
                    int hcount1 = repatom.getImplicitHcount();
                    removeH(atom, mgraph);

                    if (atno == 1) {
                        repatom.setImplicitHcount(hcount1 + 1);
                    }
                } else {
                    removeH(atom, mgraph);
                }

                hcount++;
            }
        }

        // valence of originally connected atoms is changed
        if (repatoms != null) {
            Enumeration enum1 = repatoms.elements();

            while (enum1.hasMoreElements()) {
                ((MolAtom) enum1.nextElement()).valenceCheck();
            }
        }

        // set parities
        int[] newpars = new int[maparr.length - hcount];

        // Surviving parities are compacted in the original order to match the shrunk graph.
        for (int i = 0, j = 0; i < maparr.length; i++) {
            if (removed[i] == null) {
                newpars[j++] = pf[i];
            }
        }

        // Parity restoring and rollback apply below 3D; a 3D graph keeps the removal as it is.
        if (mg.getDim() < 3 && !mg.setParity(newpars)) {
            // parities could not be kept:
            // add the removed atoms and bonds back
            for (int i = 0; i < maparr.length; i++) {
                if (removed[i] != null) {
                    mg.add(removed[i]);
                }

                MolBond b = removedb[i];

                if (b != null) {
                    mg.add(b);
                }
            }
        }
    }

    /**
     * In a selection, the atom is removed from its parent molecule before it is removed from the
     * selection.
     */
    private static void removeH(MolAtom atom, MoleculeGraph mgraph) {
        if (mgraph instanceof SelectionMolecule) {
            MoleculeGraph parent = atom.getParent();
            parent.removeAtom(atom);
        }

        mgraph.removeAtom(atom);
    }

    // generates 2D coords for hydrogens or lone pairs
    private static ArrayList<MolAtom> hydr2d(int atno, MoleculeGraph mg, MolAtom atom,
                                             int mulcount, double dist, int[] bonds) {
        ArrayList<MolAtom> genh = new ArrayList<MolAtom>();
        // angles[0] is a start angle and angles[1] an increment. The i-th atom, counting from 1,
        // sits at start + i*incr; for example, a start of 0 and an increment of π/2 place two
        // atoms at π/2 and at π.
        double[] angles = AtomBranchCoords.branchAngles2d(atom, mulcount);
        double start_angl = angles[0];
        double incr = angles[1];

        MolAtom rep = null;
        MolBond start_rep = null;

        MolBond mulbond = null;

        // treat double bond only
        int type3 = 0;

        for (int i = 1; i <= mulcount; ++i) {
            double angle = start_angl + i * incr;
            double nx = atom.getX() + dist * Math.cos(angle);
            double ny = atom.getY() + dist * Math.sin(angle);
            // The new atoms keep the heavy atom's z coordinate.
            double nz = atom.getZ();

            // The double bond and its stereo are read once, before any new atom changes the
            // neighbourhood.
            if (i == 1) {
                mulbond = getDoubleBondTo(atom);
                type3 = (mulbond != null)
                        ? mg.getStereo2(mulbond, mulbond.getCTAtom1(), mulbond.getCTAtom4())
                        : 0;
            }

            rep = new MolAtom(atno, nx, ny, nz);
            addH(atom, rep, mg);

            genh.add(rep);

            if (i == 1) {
                // The first new bond is kept so that it can carry the flag below.
                start_rep = rep.getBond(0);
            }
        }

        // setFlags(48, 48) sets both bits of mask 0x30, the same bits implicitizeHydrogens tests
        // on a removed hydrogen's bond before it restores double-bond flags.
        if (mulbond != null && (type3 == 0) && mg.canBeCT(mg.indexOf(mulbond.getAtom1()), mg.indexOf(mulbond.getAtom2()))) {
            // double bond without stereo information: flag the first new bond
            start_rep.setFlags(48, 48);
        }

        return genh;
    }

    /**
     * Generates 3D coords for hydrogens
     *
     * @param atno type of the hydrogens to generate
     * @param mgraph the molecule graph
     * @param atom the atom to hydrogenize
     * @param mulcount number of hydrogens to generate
     * @param dist distance of the hydrogens from the heavy atom
     *
     * @return a list of atoms
     */

    public static ArrayList<MolAtom> hydr3d(int atno, MoleculeGraph mgraph, MolAtom atom,
                                            int mulcount, double dist) {
        // Used when no stored cage fits; places up to mulcount atoms around the atom from its
        // current bond geometry.
        ArrayList<MolAtom> atomlist = new ArrayList<MolAtom>();
        int origbcount = atom.getBondCount();

        // The total is capped at four bonds. For example, an atom with 3 bonds asking for 2 gets
        // 1.
        if ((origbcount + mulcount) > 4) {
            mulcount = 4 - origbcount;
        }

        if (mulcount < 1) {
            return atomlist;
        }

        // For a single neighbour and a single new atom, three branch positions are requested and
        // only the first is used.
        DPoint3[] handlocs = 
                AtomBranchCoords.branchCoords3d(atom,
                    (origbcount == 1 && mulcount == 1) ? 3 : mulcount, dist);
        MolAtom h;

        for (int i = 0; i < mulcount; i++) {
            h = new MolAtom(atno, handlocs[i].x, handlocs[i].y, handlocs[i].z);
            addH(atom, h, mgraph);
            atomlist.add(h);
        }

        return atomlist;
    }

    // Specially used for 3D H projection cages
    private static ArrayList<MolAtom> hydr3d(MoleculeGraph mg, MolAtom atom, DPoint3[] coords,
                                             int mulcount) {
        // Always creates hydrogens (atomic number 1) at the first mulcount stored points. The
        // caller checks that the array is long enough.
        ArrayList<MolAtom> atomlist = new ArrayList<MolAtom>();
        MolAtom h;

        for (int i = 0; i < mulcount; i++) {
            DPoint3 loc = coords[i];
            h = new MolAtom(1, loc.x, loc.y, loc.z);
            addH(atom, h, mg);
            atomlist.add(h);
        }

        return atomlist;
    }

    /**
     * Returns the connected double bond if there is one.
     *
     * @param atom an atom
     *
     * @return the double bond
     */
    static MolBond getDoubleBondTo(MolAtom atom) {
        // Returns the first bond of type 2 in bond order, or null when there is none.
        int bcount = atom.getBondCount();

        for (int i = 0; i < bcount; i++) {
            MolBond bond = atom.getBond(i);

            if (bond.getType() == 2) {
                return bond;
            }
        }

        return null;
    }
}
