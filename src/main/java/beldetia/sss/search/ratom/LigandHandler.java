/*
 * Splits a clone of the target into the pieces matched by undefined query R-atoms and the
 * remaining scaffold, after an optional 2D alignment of the target to the query. convertToLigands
 * drives the work. It tags every target atom of an R-atom group with the query index in a FRAGID
 * query property, then cuts the bonds between those atoms and the target atoms matched by the
 * R-atom's query neighbours, then splits the result into fragments. Cutting marks the
 * scaffold-side atom and, depending on attachmentType, decorates the ligand side, so fragments are
 * later told apart by FRAGID or by the attachment marker. setQuery and setTarget must come before
 * conversion, and setAlign must come before setQuery for the query to be cleaned.
 */
package beldetia.sss.search.ratom;

import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A routine to convert the target parts matched by undefined query R-atoms to rligands:
 *
 * - Attached ligand atoms are marked by ATTACHMENT_MARKER and ATTACH_QUERY_INDEX
 *   query properties
 * - Atom fragment ids are stored as QProps
 * - Bonds between the fragments and the rest of the target are cut
 * - Fragments with attachments are added to the scaffold
 * - If the search runs full match, a fragment that is neither a ligand nor
 *   attached makes the conversion fail.
 *
 */
public class LigandHandler {

    /**
     * Query property key whose value is an IntVector of the R-atom query indexes whose group
     * contains the atom; an atom shared by several groups collects several indexes.
     */
    private static final String FRAGID = "FRAGID";
    /**
     * Query property key holding the query index of the R-atom neighbour whose bond was cut.
     */
    private static final String ATTACH_QUERY_INDEX = "ATTACH_QUERY_INDEX";
    /**
     * Query property key set to "true" by setAttachmentAtom; only its presence is tested.
     */
    private static final String ATTACHMENT_MARKER = "ATTACHMENT_MARKER";

    private Molecule target = null;

    private Molecule query = null;
    private int[] excludedQueryAtoms = null;
    /**
     * Selects how setAttachment decorates the ligand side of a cut bond; values 1 to 5 are
     * handled, and any other value only marks the scaffold-side atom.
     */
    private int attachmentType = 4;
    private boolean align = false;

    /**
     * Indexed by query atom index; entries stay null for atoms that are not undefined R-atoms, or
     * whose group yields neither a hydrogen ligand nor a fragment.
     */
    private Molecule[] queryToRLigand = null;
    private Molecule scaffold = null;

    public LigandHandler() {
    }

    public void setQuery(Molecule query) {
        this.query = query;
        // Reacts only to the flag as it is at this moment, so setAlign has to be called first.
        if (align) {
            if (query.getDim() != 2) {
                query.clean(2, null);
            }
        }
    }

    public Molecule getQuery() {
        return query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    public Molecule getTarget() {
        return target;
    }

    public void setExcludedQueryAtoms(int[] excludedQueryAtoms) {
        this.excludedQueryAtoms = excludedQueryAtoms;
    }

    public void setAttachmentType(int attachmentType) {
        this.attachmentType = attachmentType;
    }

    public int getAttachmentType() {
        return attachmentType;
    }

    public void setAlign(boolean align) {
        this.align = align;
    }

    public Molecule[] getQueryToRLigand() {
        return queryToRLigand;
    }

    public Molecule getScaffold() {
        return scaffold;
    }

    /**
     * ASSUMPTIONS:
     *<pre>
     * - state of query is consistent with groupHit
     *</pre>
     */
    public boolean convertToLigands(int[][] groupHit, boolean fullSearch) {
        // Clears results of an earlier call; on a false return the arrays built so far stay in
        // place.
        queryToRLigand = null;
        scaffold = null;

        // Alignment rewrites coordinates of the target itself before cloning, so the clone and all
        // fragments inherit them.
        if (align) {
            alignTarget(groupHit);
        }

        // Bonds are cut and properties set only on this clone, so the target's connectivity is
        // kept.
        Molecule mol = target.cloneMolecule();
        queryToRLigand = new Molecule[groupHit.length];
        scaffold = (Molecule) mol.newInstance();

        final RgMolecule rgmol = (query instanceof RgMolecule) ? (RgMolecule) query : null;

        for (int i = 0; i < queryToRLigand.length; i++) {
            MolAtom queryAtom = query.getAtom(i);
            if (SearchUtil.isUndefinedRAtom(queryAtom, rgmol)) {
                // An R-atom matched to nothing gets an empty ligand rather than null.
                if (groupHit[i].length == 0) {
                    queryToRLigand[i] = new Molecule();
                } else {
                    // A single negative entry codes one target atom the R-atom stands on; the
                    // ligand is then a lone hydrogen attached to that atom, with a single bond
                    // type because no target bond exists.
                    int heavyAtomIndex = getHeavyAtomIndex(groupHit[i]);
                    if (heavyAtomIndex != -1) {
                        // With exactly one bond, getLigand(0) is the R-atom's only neighbour, and
                        // its query index becomes the attachment index.
                        assert queryAtom.getBondCount() == 1;
                        Molecule rligand = new Molecule();
                        MolAtom targetAtom = mol.getAtom(heavyAtomIndex);
                        MolAtom queryNeighbor = queryAtom.getLigand(0);
                        MolAtom hydrogen = new MolAtom(1);
                        rligand.add(hydrogen);
                        setAttachment(rligand, targetAtom, hydrogen, null, queryAtom, query.indexOf(queryNeighbor));
                        if (align) {
                            rligand.clean(2, null);
                        }
                        queryToRLigand[i] = rligand;
                    }
                }
            }
        }

        // Ids must be set before breakBonds, which uses them to choose the bonds to cut, and both
        // must run before convertToFrags so the pieces come apart.
        setFragIds(mol, groupHit);
        breakBonds(mol, groupHit);
        Molecule[] frags = mol.convertToFrags();

        for (Molecule frag : frags) {
            // Only the first atom is checked. Every atom of an R-atom piece carries FRAGID, and
            // attachment atoms added by types 1 and 4 copy it from their ligand.
            int[] fragIds = getFragIds(frag.getAtom(0));
            if (fragIds != null) {
                // Ids are removed so the returned ligand carries no search bookkeeping.
                clearFragIds(frag);
                for (int fragId : fragIds) {
                    // A piece whose atoms lie in several R-atom groups becomes the ligand of each
                    // of those R-atoms.
                    queryToRLigand[fragId] = frag;
                }
            } else if (hasAttachment(frag)) {
                scaffold.fuse(frag, false);
            } else if (fullSearch) {
                return false;
            }
        }

        if (align) {
            arrangeLigandAttachments(frags);
        }

        return true;
    }

    /**
     * Adds the query index as FRAGID query property to the target atoms
     * mapped to undefined query R-atoms.
     */
    private void setFragIds(Molecule mol, int[][] groupHit) {
        final RgMolecule rgmol = (query instanceof RgMolecule) ? (RgMolecule) query : null;

        for (int i = 0; i < groupHit.length; i++) {
            if (SearchUtil.isUndefinedRAtom(query.getAtom(i), rgmol)) {
                for (int k : groupHit[i]) {
                    // Negative entries code single target atoms handled in convertToLigands, and
                    // they get no id.
                    if (k >= 0) {
                        setFragId(mol.getAtom(k), i);
                    }
                }
            }
        }
    }

    /**
     * Appends rather than replaces, so an atom in two groups keeps both indexes.
     */
    private void setFragId(MolAtom atom, int fragId) {
        IntVector fragIds = (IntVector) atom.getQProp(FRAGID);
        if (fragIds == null) {
            fragIds = new IntVector();
            atom.setQProp(FRAGID, fragIds);
        }
        fragIds.add(fragId);
    }

    /**
     * Decodes a group of exactly one negative entry into a target index. For example, -5 in a
     * 10-atom target yields 5, and Integer.MIN_VALUE stands for index 0, since -0 would be 0.
     * Entries of -atomCount or lower, non-negative entries and groups of other lengths give -1.
     */
    private int getHeavyAtomIndex(int[] group) {
        if (group.length != 1) {
            return -1;
        }
        int x = group[0];
        if (x == Integer.MIN_VALUE) {
            return 0;
        }
        if (x < 0 && x > -target.getAtomCount()) {
            return -x;
        }
        return -1;
    }

    /**
     * Iterates over query R-atoms and their ligands and cuts each target bond
     * between the target atom of the query ligand and an atom belonging to
     * the fragment of the R-atom.
     * Also adds ATTACH_QUERY_INDEX with the query index as value and
     * ATTACHMENT_MARKER as qprops to the attached target atom.
     */
    private void breakBonds(Molecule mol, int[][] groupHit) {
        processAttachments(mol, groupHit, ACTION_BREAK_BONDS);
    }

    private static final int ACTION_BREAK_BONDS = 0;
    private static final int ACTION_REORDER_GROUPS = 1;

    /**
     * For each non-excluded undefined R-atom, moves one group entry bonded to the target atom of a
     * query neighbour to the front of its group.
     */
    void reorderGroups(Molecule mol, int[][] groupHit) {
        processAttachments(mol, groupHit, ACTION_REORDER_GROUPS);
    }

    /**
     * Walks every non-excluded undefined R-atom and each of its query neighbours, both in
     * descending index order, and applies the chosen action to the target atom matched by that
     * neighbour.
     */
    private void processAttachments(Molecule mol, int[][] groupHit, int action) {
        final RgMolecule rgmol = (query instanceof RgMolecule) ? (RgMolecule) query : null;

        for (int i = query.getAtomCount() - 1; i >= 0; i--) {
            MolAtom queryAtom = query.getAtom(i);
            if (SearchUtil.isUndefinedRAtom(queryAtom, rgmol)
                    && !isExcludedQueryAtomIndex(i)) {
                ligandLoop:
                for (int j = queryAtom.getBondCount() - 1; j >= 0; j--) {
                    MolAtom queryLigand = queryAtom.getLigand(j);
                    int queryIndex = query.indexOf(queryLigand);
                    // Each neighbour of an R-atom must match exactly one target atom; negative
                    // entries are passed over.
                    assert groupHit[queryIndex].length == 1;
                    int targetIndex = groupHit[queryIndex][0];
                    if (targetIndex >= 0) {
                        MolAtom targetLigand = mol.getAtom(targetIndex);
                        switch (action) {
                            case ACTION_BREAK_BONDS: breakBonds(mol, targetLigand, i, queryAtom, queryIndex); break;
                            // Once a group has been reordered, the remaining neighbours of that
                            // R-atom are skipped.
                            case ACTION_REORDER_GROUPS: if (reorderGroup(groupHit[i], mol, targetLigand)) break ligandLoop; break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses Arrays.binarySearch, so the group must be sorted ascending on entry. A hit at position
     * p > 0 shifts entries 0..p-1 one step right and puts the hit first, so {3, 7, 9} with
     * neighbour 9 becomes {9, 3, 7}. A hit already at position 0 does not count, and the search
     * moves on to the next neighbour.
     */
    private boolean reorderGroup(int[] group, Molecule mol, MolAtom atom) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            int ligandIndex = mol.indexOf(ligand);
            int groupIndex = Arrays.binarySearch(group, ligandIndex);
            if (groupIndex > 0) {
                for (int j = groupIndex; j >= 1; j--) {
                    group[j] = group[j - 1];
                }
                group[0] = ligandIndex;
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the bond list from the end, so removing the current bond does not shift bonds still to
     * be visited; only bonds leading into the fragment of fragId are cut.
     */
    private void breakBonds(Molecule mol, MolAtom atom, int fragId, MolAtom ratom, int attachQueryIndex) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = atom.getBond(i);
            MolAtom ligand = bond.getOtherAtom(atom);
            if (containedInFrag(ligand, fragId)) {
                // Runs before removal so the bond's type can still be read or cloned.
                setAttachment(mol, atom, ligand, bond, ratom, attachQueryIndex);
                mol.removeBond(bond);
            }
        }
    }

    /**
     * Always marks atom, the scaffold-side end, with the attachment query index, then decorates
     * ligand, the fragment-side end, according to attachmentType.
     */
    private void setAttachment(Molecule mol, MolAtom atom, MolAtom ligand,
            MolBond bond, MolAtom ratom, int attachQueryIndex) {
        setAttachmentAtom(atom, attachQueryIndex);
        int rid = ratom.getRgroup();
        MolAtom rligandAtom = query.getAtom(attachQueryIndex);
        switch (attachmentType) {
            case 1: {
                // Type 1 adds an attachment point to the ligand. Its order is the R-atom's ligand
                // order toward the attaching neighbour, it sits at the scaffold atom's
                // coordinates, and it gets the ligand's FRAGID so the fragment is still
                // recognised.
                int order = getAttachmentOrder(ratom, attachQueryIndex);
                int type = bond != null ? bond.getType() : 1;
                MolAtom attachment = ligand.addRgroupAttachmentPoint(order, type);
                attachment.setXYZ(atom.getX(), atom.getY(), atom.getZ());
                setAttachmentAtom(attachment, attachQueryIndex);
                attachment.setQProp(FRAGID, ligand.getQProp(FRAGID));
                break;
            }
            // Types 2, 3 and 5 mark the ligand atom itself and show the R-group number as atom
            // map, extra label or "R" label; a non-positive number gives a bare "R" in type 5.
            case 2:
                setAttachmentAtom(ligand, attachQueryIndex);
                ligand.setAtomMap(rid);
                break;
            case 3:
                setAttachmentAtom(ligand, attachQueryIndex);
                ligand.setExtraLabel("" + rid);
                break;
            // Type 4 adds a new atom of atomic number 131 at the scaffold atom's position, bonded
            // to the ligand by a copy of the cut bond or a new bond, so the piece keeps a
            // placeholder where the scaffold was.
            case 4: {
                MolAtom anyAtom = new MolAtom(131, atom.getX(), atom.getY(), atom.getZ());
                setAttachmentAtom(anyAtom, attachQueryIndex);
                anyAtom.setQProp(FRAGID, ligand.getQProp(FRAGID));
                anyAtom.setExtraLabel(rid > 0 ? "" + rid : "");
                MolBond attachmentBond = bond != null ?
                    bond.cloneBond(ligand, anyAtom) : new MolBond(ligand, anyAtom);
                mol.add(anyAtom);
                mol.add(attachmentBond);
                break;
            }
            case 5:
                setAttachmentAtom(ligand, attachQueryIndex);
                ligand.setExtraLabel("R" + (rid > 0 ? "" + rid : ""));
                break;
        }
    }

    static int getAttachQueryIndex(MolAtom atom) {
        return atom.getQPropAsInt(ATTACH_QUERY_INDEX);
    }

    /**
     * Set positions of fixed search atoms to respective query atom positions,
     * then partially clean the target keeping the fixed atoms.
     *
     * If there are bridges or the fixed atoms are not connected, clean the
     * target in 2D unless it is already 2D.
     */
    private void alignTarget(int[][] groupHit) {
        // fixed and qatoms grow together, so position k in one pairs with position k in the other.
        IntVector   fixed    = new IntVector();
        ArrayList<MolAtom>  qatoms   = new ArrayList<MolAtom>();
        IntVector   bridge   = new IntVector();
        boolean     bridging = false;

        for (int i = 0; i < groupHit.length; i++) {
            if ((groupHit[i].length == 1) && (groupHit[i][0] >= 0)) {
                MolAtom qatom = query.getAtom(i);
                fixed.add(groupHit[i][0]);
                qatoms.add(qatom);
            } else if (!bridging && (groupHit[i].length > 1)) {
                if (bridge.contains(groupHit[i][0])) {
                    bridging = true;
                } else {
                    bridge.add(groupHit[i][0]);
                }
            }
        }

        int[] fixedInds = fixed.toArray();

        // With bridging, or with fixed atoms in more than one component, query positions are not
        // copied, and a 2D target is left as it is.
        if (bridging || ! isConnected(target, fixedInds)) {
            if (target.getDim() != 2) {
                target.clean(2, null);
            }
        } else {
            for (int i = 0; i < fixedInds.length; i++) {
                MolAtom qatom = qatoms.get(i);
                target.getAtom(fixedInds[i]).setXYZ(qatom.getX(), qatom.getY(), qatom.getZ());
            }
            // Query coordinates are copied first, so partialClean lays out the rest around the
            // fixed atoms.
            target.partialClean(2, fixedInds, null);
        }
    }

    /**
     * True when all given atoms share one component id; empty or single-atom input counts as
     * connected.
     */
    private static boolean isConnected(Molecule mol, int[] inds) {
        int[] compIds = mol.findComponentIds(inds);
        for (int i = compIds.length - 1; i >= 1; i--) {
            if (compIds[i] != compIds[i -1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cleans the fragments in the target dimension: all of them if the target
     * is 3D, otherwise those without coordinates and hydrogen-like ligands.
     *
     * Note: only done for attachment types 1 and 4, and not if the target has
     * no coordinates.
     */
    private void arrangeLigandAttachments(Molecule[] frags) {
        // Only types 1 and 4 add atoms to the pieces; other types return here.
        if (attachmentType != 4 && attachmentType != 1) {
            return;
        }
        int dim = target.getDim();
        if (dim == 0) {
            return;
        }
        for (Molecule mol : frags) {
            if (mol != null) {
                // A 3D target gets every piece cleaned; otherwise only pieces without coordinates,
                // or made only of hydrogens and attachment atoms, are cleaned.
                if (dim == 3) {
                    mol.clean(3, null);
                } else if (mol.getDim() == 0) {
                    mol.clean(dim, null);
                } else if (isHLigand(mol)) {
                    mol.clean(dim, null);
                }
            }
        }
    }

    /**
     * True for pieces of at most two atoms that are all hydrogens or attachment atoms, such as a
     * hydrogen with its placeholder; an empty molecule also gives true.
     */
    private static boolean isHLigand(Molecule mol) {
        int count = mol.getAtomCount();
        if (count > 2) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (!QueryModifier.isH(atom) && ! isAttachmentAtom(atom)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null means the atom has no FRAGID, which convertToLigands reads as not an R-atom piece.
     */
    private int[] getFragIds(MolAtom atom) {
        IntVector fragIds = (IntVector) atom.getQProp(FRAGID);
        return fragIds != null ? fragIds.toArray() : null;
    }

    private boolean containedInFrag(MolAtom atom, int fragId) {
        IntVector fragIds = (IntVector) atom.getQProp(FRAGID);
        return fragIds != null ? fragIds.contains(fragId) : false;
    }

    private static void clearFragIds(Molecule mol) {
        clearQProp(FRAGID, mol);
    }

    public static void clearAttachQueryIndexes(Molecule mol) {
        clearQProp(ATTACH_QUERY_INDEX, mol);
    }

    /**
     * Empties the list first, then adds attachment atoms in descending index order.
     */
    static void getAttachmentAtoms(ArrayList<MolAtom> attachmentAtoms, Molecule mol) {
        attachmentAtoms.clear();
        for (int i = mol.getAtomCount() - 1; i >= 0; i--){
            MolAtom atom = mol.getAtom(i);
            if (isAttachmentAtom(atom)) {
                attachmentAtoms.add(atom);
            }
        }
    }

    private static void setAttachmentAtom(MolAtom attachAtom, int attachQueryIndex) {
        attachAtom.setQProp(ATTACHMENT_MARKER, "true");
        attachAtom.setQProp(ATTACH_QUERY_INDEX, attachQueryIndex);
    }

    /**
     * Atoms of atomic number 138 always count; those of 131 count only with the marker.
     */
    public static boolean isAttachmentAtom(MolAtom atom) {
        return atom.getAtno() == 138 ||
            (atom.getAtno() == 131 && hasAttachment(atom));
    }

    private static boolean hasAttachment(MolAtom atom) {
        return atom.getQProp(ATTACHMENT_MARKER) != null;
    }

    /**
     * A single marked atom makes the whole molecule count as attached.
     */
    private static boolean hasAttachment(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (hasAttachment(mol.getAtom(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when no neighbour of the R-atom has the given query index.
     */
    private int getAttachmentOrder(MolAtom ratom, int attachQueryIndex) {
        MolAtom[] rligands = ratom.getLigands();
        for (int i = 0; i < rligands.length; i++) {
            if (query.indexOf(rligands[i]) == attachQueryIndex) {
                return ratom.getLigandOrder(rligands[i]);
            }
        }
        return 0;
    }

    boolean isExcludedQueryAtomIndex(int i) {
        return contains(excludedQueryAtoms, i);
    }

    private static void clearQProp (String prop, Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            mol.getAtom(i).setQProp(prop, null);
        }
    }

    /**
     * A null array contains nothing, so with no excluded atoms set, every R-atom is processed.
     */
    private static boolean contains(int[] indexes, int index) {
        if (indexes == null) {
            return false;
        }
        for (int x : indexes) {
            if (x == index) {
                return true;
            }
        }
        return false;
    }
}
