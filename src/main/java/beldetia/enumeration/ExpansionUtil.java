/*
 * Static helpers that rewrite a molecule graph in place while a generic structure is expanded into
 * concrete ones. They cover putting a fragment in place of a reference atom, unrolling a link node
 * into a chain of copies, unrolling a repeating-unit sgroup, and copying aromatic bond types along
 * paths inside inserted fragments. State passes between calls through per-atom query properties
 * and per-fragment property objects stored under the string keys below. initAromatize must run
 * before aromatize or markushAromatize, since both read what it stores, and finishAromatize drops
 * the stored paths. storeData is called before bonds are removed and restoreData after the new
 * bonds are added, so link-node outer-bond indexes point at the right bonds again.
 */
package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;
import beldetia.util.ShortestPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ExpansionUtil {

    public static final int MAX_ENUM_COUNT = 10;

    /**
     * Keys for temporary data kept on atoms or fragments; each key is written by one method and
     * read by another, so both sides must use the same constant.
     */
    private static final String MARKED = "MARKED";
    private static final String ORIGINDEX = "ORIGINDEX";
    private static final String SHORTEST_PATH = "SHORTEST_PATH";
    private static final String ATTACHMENT_PAIRS = "ATTACHMENT_PAIRS";
    /**
     * Set to 1 by markushAromatize on fragment atoms that lie on the chosen path; only a non-null
     * value is tested when ligands are checked.
     */
    public static final String BASE_RING_PROP = "AMBIG_RING";
    private static final String LINKNODE_ALLBONDS = "LINKNODE_ALLBONDS";
    private static final String LINKNODE_OUTERBONDS = "LINKNODE_OUTERBONDS";
    private static final String LINKNODE_REPETITIONS = "LINKNODE_REPETITIONS";
    private static final String HELPER = "HELPER";

    /**
     * Maps each bond type from 0 to 15 to an array of types. Indexes 0, 5, 6 and 7 get two or
     * three entries, and the static block gives every other index a one-element array holding
     * itself. isMarkushMolecule counts a bond as variable when its entry has more than one
     * element.
     */
    public static final int[][] BOND_TYPES = new int[16][];

    static {
        BOND_TYPES[0] = new int[] {1, 2, 3};
        BOND_TYPES[5] = new int[] {1, 2};
        BOND_TYPES[6] = new int[] {4, 1};
        BOND_TYPES[7] = new int[] {4, 2};

        // Runs after the explicit entries so it fills only the slots still null.
        for(int i=0; i<16; i++) {
            if (BOND_TYPES[i] == null) BOND_TYPES[i] = new int[] {i};
        }

    }

    /**
     * Clears MARKED to 0 on every atom of the graph union, then sets it to -1 on the given 0-based
     * indexes. The error message reports 1-based numbers: in a 5-atom union, index 5 is reported
     * as "[1,5]: 6". An out-of-range index throws after the reset and after any earlier indexes
     * were already marked.
     */
    public static void markUnionAtoms(Molecule m, int[] atoms) {
        MoleculeGraph union = m.getGraphUnion();
        int atomCount = union.getAtomCount();
        // Resetting first keeps marks from an earlier call from leaking into this selection.
        for (int i=atomCount-1; i>=0; i--) {
            union.getAtom(i).setQProp(MARKED, 0);
        }
        for (int i=0; i<atoms.length; i++) {
            if ((atoms[i]>=atomCount) || (atoms[i]<0)) {
                throw new IllegalArgumentException("Selected atom index is out of range [1," + atomCount + "]: " + (atoms[i] + 1));
            }
            union.getAtom(atoms[i]).setQProp(MARKED, -1);
        }
    }

    /**
     * -1 is the only value isMarkedAtom accepts as marked.
     */
    public static void markAtom(MolAtom a) {
        a.setQProp(MARKED, -1);
    }

    /**
     * Sets MARKED to -1 on every atom of the graph union, so isMarkedAtom then returns true for
     * all of them.
     */
    public static void unmarkUnionAtoms(Molecule m) {
        MoleculeGraph union = m.getGraphUnion();
        for (int i=union.getAtomCount()-1; i>=0; i--) {
            union.getAtom(i).setQProp(MARKED, -1);
        }
    }

    public static boolean isMarkedAtom(MolAtom a) {
        return a.getQPropAsInt(MARKED) == -1;
    }

    /**
     * Returns true only when every atom of the sgroup is marked; an sgroup with no atoms gives
     * true.
     */
    public static boolean isMarkedSgroup(Sgroup s) {
        for (int i=s.getAtomCount()-1; i>=0; i--) {
            if (!isMarkedAtom(s.getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies bond b onto new ends and keeps its direction. If src_ai was atom 1 of b, ai becomes
     * atom 1 of the copy; otherwise aj does. Example: b runs X to Y and src_ai is Y, so the copy
     * is built as (aj, ai).
     */
    public static MolBond cloneBond(MolBond b, MolAtom src_ai, MolAtom ai, MolAtom aj) {
        if (b.getAtom1() == src_ai){
            return b.cloneBond(ai, aj);
        } else {
            return b.cloneBond(aj, ai);
        }
    }

    public static int countAttachments(Molecule m) {
        return MolImportUtil.countAttachments(m);
    }

    /**
     * Counts, one per bond, the ligands whose atomic number is 138.
     */
    public static int countAttachments(MolAtom a) {
        int acount = 0;
        for (int i=a.getBondCount()-1; i>=0; i--) {
            if (a.getLigand(i).getAtno() == 138) {
                acount++;
            }
        }
        return acount;
    }

    /**
     * Prepares data for aromatize and markushAromatize. First, every R-group member whose
     * attachment atoms are not all the same atom gets a ShortestPath stored under SHORTEST_PATH.
     * Then each marked atom with atomic number 134 and more than one bond gets, for each smallest
     * ring that holds it, the pair of ligand positions in ring order, stored as ATTACHMENT_PAIRS.
     * Example: ligands in order [A, B, C] and a ring holding A and C gives {0, 2}.
     */
    public static void initAromatize(RgMolecule m) {
        ShortestPath longestPath;
        for (int i=m.getRgroupCount()-1; i>=0; i--) {
            for (int j=m.getRgroupMemberCount(i)-1; j>=0; j--) {
                Molecule fragment = m.getRgroupMember(i, j);
                MolAtom[] atts = MolImportUtil.getAttachments(fragment);
                // allTheSame is true for empty or one-element arrays, so fragments with fewer than
                // two attachments get no path.
                if (!allTheSame(atts)) {
                    longestPath = new ShortestPath();
                    longestPath.calculate(fragment);
                    fragment.setPropertyObject(SHORTEST_PATH, longestPath);
                }
            }
        }

        MoleculeGraph union = m.getGraphUnion();
        int[][] ssr = union.getSSSR();
        // With no rings in the union, no atom gets ATTACHMENT_PAIRS and aromatize returns early
        // for every atom.
        if (ssr.length > 0) {
            for (int i=union.getAtomCount()-1; i>=0; i--) {
                MolAtom a = union.getAtom(i);
                if ((isMarkedAtom(a)) && (a.getAtno() == 134) && (a.getBondCount()>1)) {
                    MolAtom[] ligands = MolImportUtil.getLigandsInOrder(a);
                    // Ligand atoms become union indexes so they can be compared with the ring
                    // member lists, which hold indexes.
                    int[] ligandIndixes = getAtomIndexes(union, ligands);
                    ArrayList pairs = new ArrayList();
                    for (int j=0; j<ssr.length; j++) {
                        // Only rings that pass through this atom give a pair.
                        if (contains(ssr[j], i)) {
                            int from = -1;
                            int to = -1;
                            for (int k=0; k<ligandIndixes.length; k++) {
                                if (contains(ssr[j], ligandIndixes[k])) {
                                    if (from == -1) {
                                        // The first ligand found in the ring sets both ends, so a
                                        // ring with only one of the atom's ligands gives a pair
                                        // like {k, k}.
                                        from = to = k;
                                    } else {
                                        to = k;
                                        break;
                                    }
                                }
                            }
                            // A ring through atom i passes through at least one of its neighbours,
                            // so from is set; with assertions disabled this is not checked.
                            assert (from != -1);
                            pairs.add(new int[] {from, to});
                        }
                    }
                    int[][] pairArray = new int[pairs.size()][];
                    pairs.toArray(pairArray);
                    a.setQProp(ATTACHMENT_PAIRS, pairArray);
                }
            }
        }
    }

    /**
     * Drops only SHORTEST_PATH from the members; ATTACHMENT_PAIRS stays on the atoms.
     */
    public static void finishAromatize(RgMolecule m) {
        for (int i=m.getRgroupCount()-1; i>=0; i--) {
            for (int j=m.getRgroupMemberCount(i)-1; j>=0; j--) {
                m.getRgroupMember(i, j).setPropertyObject(SHORTEST_PATH, null);
            }
        }
    }

    /**
     * Returns null as soon as any entry is null, not a partly filled array.
     */
    private static int[] getAtomIndexes(MoleculeGraph g, MolAtom[] ai) {
        int[] result = new int[ai.length];
        for (int i=0; i<ai.length; i++) {
            if (ai[i] == null) return null;
            result[i] = g.indexOf(ai[i]);
        }
        return result;
    }

    private static boolean contains(int[] ai, int i) {
        for (int j=0; j<ai.length; j++) {
            if (ai[j] == i) return true;
        }
        return false;
    }

    /**
     * Compares by identity with the first entry; true for empty and one-element arrays.
     */
    private static boolean allTheSame(MolAtom[] a) {
        for (int i=1; i<a.length; i++) {
            if (a[i] != a[0]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies aromatic bonds from reference atom a into fragment. For each stored ring pair where
     * both ligand positions are bonded to a aromatically, it walks the shortest path in fragment
     * between the matching attachment atoms and makes each bond on it aromatic. Ligand position k
     * is matched to attachment k, so pair {0, 2} links atts[0] and atts[2].
     */
    public static void aromatize(MolAtom a, Molecule fragment) {
        // Don't bother if molecule is 0 bond, or if atom has no aromatic bonds
        if (fragment.getBondCount() == 0) return;
        if (!hasAromaticBond(a)) return;

        int[][] pairs = (int[][])a.getQProp(ATTACHMENT_PAIRS);
        if ((pairs == null) || (pairs.length == 0)) return;
        // initAromatize stores this only for fragments whose attachments differ, and the
        // allTheSame check below returns before the path is used in the other case.
        ShortestPath sp = (ShortestPath)fragment.getPropertyObject(SHORTEST_PATH);

        // Don't aromatize fragments where all attachments point to same atom.
        MolAtom[] atts = MolImportUtil.getAttachments(fragment);
        if (allTheSame(atts)) return;

        MolAtom[] ailig = MolImportUtil.getLigandsInOrder(a);

        // Find ligand indexes that have aromatic bonds
        IntVector ligandsWithAromaticBonds = new IntVector();
        for (int j=0; j<ailig.length; j++) {
            // Positions are taken in ligand order, the same order ATTACHMENT_PAIRS was built in.
            if (a.getBondTo(ailig[j]).getType() == MolBond.AROMATIC) {
                ligandsWithAromaticBonds.add(j);
            }
        }

        // Path to travers atoms and bonds
        int[] path = new int[fragment.getAtomCount()];
        for (int pt=0; pt<pairs.length; pt++) {
            int[] pair = pairs[pt];
            // If both ends of the attachment pair are in the aromatic ligand list ...
            if ((ligandsWithAromaticBonds.contains(pair[0])) && (ligandsWithAromaticBonds.contains(pair[1]))) {
                // The value returned by getPath, minus one, is the index of the last path entry,
                // so the loop pairs path[j] with path[j-1] for each step. Example: a three-atom
                // path gives j = 2 and 1, which sets two bonds.
                int pathLength = sp.getPath(fragment.indexOf(atts[pair[0]]),
                        fragment.indexOf(atts[pair[1]]),
                        path) - 1;
                for (int j=pathLength; j>=1; j--) {
                    MolAtom path_atom0 = fragment.getAtom(path[j]);
                    MolAtom path_atom1 = fragment.getAtom(path[j-1]);
                    path_atom0.getBondTo(path_atom1).setType(MolBond.AROMATIC);
                }
            }
        }
    }

    /**
     * Sets BASE_RING_PROP on fragment atoms that continue a ring through reference atom a. A
     * one-atom fragment gets that atom set. When all attachments are the same atom, only that atom
     * is set, or nothing if there are none. Otherwise the first two ligands of a that already
     * carry the property choose two attachment atoms, and every atom on the shortest path between
     * them is set.
     */
    public static void markushAromatize(MolAtom a, Molecule m) {
        if (m.getAtomCount() == 1) {
            m.getAtom(0).setQProp(BASE_RING_PROP, 1);
            return;
        }

        MolAtom[] atts = MolImportUtil.getAttachments(m);
        if (allTheSame(atts)) {
            if (atts.length != 0) {
                atts[0].setQProp(BASE_RING_PROP, 1);
            }
            return;
        }

        MolAtom[] ailig = MolImportUtil.getLigandsInOrder(a);
        int start = -1;
        int end = -1;
        for (int j=0; j<ailig.length; j++) {
            if (ailig[j].getQProp(BASE_RING_PROP) != null) {
                if (start == -1) {
                    // Ligand position j is matched to attachment j, the same as in aromatize.
                    start = m.indexOf(atts[j]);
                } else {
                    end = m.indexOf(atts[j]);
                    break;
                }
            }
        }
        // These hold only with assertions on; with fewer than two flagged ligands, start or end
        // stays -1 when the path is read.
        assert (start != -1);
        assert (end != -1);
        ShortestPath sp = (ShortestPath)m.getPropertyObject(SHORTEST_PATH);
        // The array is sized minDist + 1 and each entry is then read as an atom index, so both
        // ends of the path are flagged along with the atoms between them.
        int[] path = new int[sp.minDist(start, end) + 1];
        sp.getPath(start, end, path);
        for (int j=0; j<path.length; j++) {
            m.getAtom(path[j]).setQProp(BASE_RING_PROP, 1);
        }
    }

    public static boolean hasAromaticBond(MolAtom a) {
        for (int i=a.getBondCount()-1; i>=0; i--) {
            if (a.getBond(i).getType()==MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces reference atom ref in result with fragment fr. It refuses refs that belong to a
     * multicenter sgroup, with a 1-based atom number in the message. The bonds of ref are first
     * put in ref's ligand order, which is 1-based, hence the minus one. Example: ligand order 2
     * goes to slot 1. Link-node data of the neighbours is saved before ref and its bonds are
     * removed and restored after the new bonds exist.
     */
    public static void insertRgroupMember(Molecule result, MolAtom ref, Molecule fr, boolean transform) throws IllegalArgumentException {
        if (getMulticenterSgroups(result, ref).length > 0) {
            throw new IllegalArgumentException("R-atom in multicenter group: " + (result.getGraphUnion().indexOf(ref) + 1));
        }
        MolBond[] bonds = new MolBond[ref.getBondCount()];
        MolAtom[] ai = new MolAtom[bonds.length];
        MolAtom[][] ailig = new MolAtom[bonds.length][];
        for (int i = 0; i < bonds.length; i++) {
            int idx = ref.getLigandOrder(ref.getLigand(i)) - 1;
            bonds[idx] = ref.getBond(i);
            ai[idx] = ref.getLigand(i);
            // Neighbours with atomic number 134 keep their ligand order, so ref's slot in it can
            // later be given to the inserted atom.
            if (ai[idx].getAtno() == 134) {
                ailig[idx] = MolImportUtil.getLigandsInOrder(ai[idx]);
            }
            storeData(result, ai[idx]);
        }
        Sgroup sg = result.findSgroupOf(ref);
        // A DataSgroup holding ref is not made the parent of the inserted atoms.
        if (sg instanceof DataSgroup) sg = null;
        result.removeAtom(ref);
        insertRgroupMember(result, ref, fr, bonds, ailig, transform, sg);
        for (int i=0; i<ai.length; i++) {
            if (ai[i] != null) restoreData(result, ai[i]);
        }
    }

    /**
     * Bonds fragment fr into result in place of the already removed ref. Bond i goes to attachment
     * i of fr. If fr has at least as many attachment atoms as bonds, each neighbour bonds to the
     * single ligand of its attachment atom, and extra attachment atoms are dropped. If fr has
     * fewer attachments but exactly one other atom, every bond goes to that atom through new
     * attachment points numbered 1 to n. Any other shape throws.
     */
    public static void insertRgroupMember(Molecule result, MolAtom ref, Molecule fr, MolBond[] bonds, MolAtom[][] rgroupNexts, boolean transform, Sgroup sg) throws IllegalArgumentException {
        int i;
        int j;
        MolAtom ai;
        MolAtom[] aj;
        MolAtom key;
        MolAtom[] ref_nbr = new MolAtom[bonds.length];
        for (i = 0; i < ref_nbr.length; i++) {
            // ref only supplies the far end of each saved bond here; it is no longer in result.
            ref_nbr[i] = bonds[i].getOtherAtom(ref);
        }

        MolAtom[] atts = MolImportUtil.getAttachments(fr);
        MolAtom[] frag_nbr = new MolAtom[ref_nbr.length];
        if (atts.length >= ref_nbr.length) {
            for (i = 0; i < ref_nbr.length; i++) {
                // The first ligand of an attachment atom is the fragment atom it hangs from.
                frag_nbr[i] = atts[i].getLigand(0);
            }
            // Example: three attachments and two bonds, so atts[2] is removed from fr.
            for (i = ref_nbr.length; i < atts.length; i++) {
                fr.removeAtom(atts[i]);
            }
        } else if (fr.getAtomCount() - atts.length == 1) {
            for (i = 0; i < atts.length; i++) {
                fr.removeAtom(atts[i]);
            }
            key = fr.getAtom(0);
            Arrays.fill(frag_nbr, key);
            atts = new MolAtom[frag_nbr.length];
            for (i = 0; i < atts.length; i++) {
                atts[i] = key.addRgroupAttachmentPoint(i + 1, 1);
            }
        } else {
            throw new IllegalArgumentException("Inconsistent R-group attachment data for R" + ref.getRgroup() + "\n"
                    + "attachments.length = " + atts.length + "\n"
                    + "innerAtoms.length = " + frag_nbr.length + "\n"
                    + "outerAtoms.length = " + ref_nbr.length);
        }
        // Moving is skipped when ref had no bonds, since there is nothing to line up with.
        if (transform && (frag_nbr.length != 0) && (ref_nbr.length != 0)) {
            transformRgroupMember(result, ref, fr, frag_nbr, ref_nbr);
        }
        result.fuse(fr, false);
        // Each inserted atom is put under the sgroup that held ref, so the fragment joins that
        // sgroup.
        if (sg != null) {
            for (j=fr.getAtomCount()-1; j>=0; j--) {
                result.setSgroupParent(fr.getAtom(j), sg, true);
            }
        }
        for (i = 0; i < bonds.length; i++) {
            ai = frag_nbr[i];
            MolAtom[] ailig = null;
            // The ligand order is read before the attachment atom is removed, because the removal
            // changes ai's ligand list. The outer neighbour then takes the attachment's slot in
            // that order.
            if (ai.getAtno() == 134) ailig = MolImportUtil.getLigandsInOrder(ai);
            result.removeAtom(atts[i]);
            // The original bond is copied with its direction, from the outer neighbour to the
            // fragment atom.
            result.add(cloneBond(bonds[i], ref_nbr[i], ref_nbr[i], ai));
            if (ailig != null) {
                key = ref_nbr[i];
                replace(ailig, atts[i], key);
                boolean b = MolImportUtil.setLigandOrders(ai, ailig);
                assert b;
            }
            // A neighbour with atomic number 134 had ref in its ligand order; ref's slot there
            // goes to the fragment atom.
            if ((rgroupNexts != null) && (rgroupNexts[i] != null)) {
                aj = rgroupNexts[i];
                key = ref;
                replace(aj, key, ai);
                boolean b = MolImportUtil.setLigandOrders(ref_nbr[i], aj);
                assert b;
            }
        }
        // When the first two bonds land on the same fragment atom, that atom lowers its implicit H
        // count by one, never below zero, if isSpecialAromatic accepts it.
        if ((frag_nbr.length >= 2) && (frag_nbr[0].equals(frag_nbr[1]))) {
            ai = frag_nbr[0];
            if (isSpecialAromatic(ai)) {
                int iHcount = ai.getImplicitHcount();
                ai.setImplicitHcount(Math.max(iHcount - 1, 0));
            }
        }
    }

    /**
     * Replaces only the first identity match and returns its index, or -1 if key is absent; later
     * duplicates stay as they are.
     */
    public static int replace(MolAtom[] ai, MolAtom key, MolAtom value) {
        for (int i=0; i<ai.length; i++) {
            if (ai[i] == key) {
                ai[i] = value;
                return i;
            }
        }
        return -1;
    }

    /**
     * True only for an atom with atomic number 7 or 15, or 6 with charge -1, that has at least two
     * aromatic bonds; any other atom returns false without counting.
     */
    private static boolean isSpecialAromatic(MolAtom a) {
        int atno = a.getAtno();
        int arocnt = 0;
        if (atno == 7 || atno == 15 || (atno == 6 && a.getCharge() == -1)) {
            for (int k = a.getBondCount() - 1; k >= 0; k--) {
                int type = a.getBond(k).getType();
                if (type == MolBond.AROMATIC) {
                    arocnt++;
                }
            }
        }
        return arocnt >= 2;
    }

    /**
     * Moves fr so that its first inner neighbour lands on ref's position; if that atom is in a
     * superatom sgroup, the superatom is used instead. With several bonds, a neighbour of ref that
     * is in a different result fragment from the first non-null neighbour has its whole fragment
     * moved by the offset of fragment atom j from ref. Example: ref at (0,0,0) and frag_nbr[j] at
     * (1.5,0,0) shift that fragment by +1.5 in x.
     */
    private static void transformRgroupMember(Molecule result, MolAtom ref, Molecule fr, MolAtom[] frag_nbr, MolAtom[] ref_nbr) {
        SuperatomSgroup sg = MolImportUtil.getContainingSuperatomSgroup(frag_nbr[0]);
        MolAtom nbr0 = (sg != null) ? sg.getSuperAtom() : frag_nbr[0];
        CTransform3D tr = new CTransform3D();
        tr.setTranslation(ref.getX() - nbr0.getX(), ref.getY() - nbr0.getY(), ref.getZ() - nbr0.getZ());
        fr.transform(tr);
        if (ref_nbr.length > 1) {
            // Fragment ids are taken once before any fragment is moved.
            int[] fragIds = result.getFragIds();
            int i=0;
            // Skips leading null neighbours; if all are null, only the first translation is done.
            for (; (i<ref_nbr.length) && (ref_nbr[i] == null); i++);
            if (i==ref_nbr.length) {
                return;
            }
            int fragId = fragIds[result.indexOf(ref_nbr[i])];
            for (int j=i+1; j<ref_nbr.length; j++) {
                if (ref_nbr[j] != null) {
                    int nextFragId = fragIds[result.indexOf(ref_nbr[j])];
                    if (nextFragId != fragId) {
                        SelectionMolecule resfrag = new SelectionMolecule();
                        result.findFragById(nextFragId, resfrag);
                        CTransform3D ytr = new CTransform3D();
                        ytr.setTranslation(frag_nbr[j].getX() - ref.getX(), frag_nbr[j].getY() - ref.getY(), frag_nbr[j].getZ() - ref.getZ());
                        resfrag.transform(ytr);
                    }
                }
            }
        }
    }

    /**
     * Returns the bonds to the link node's two outer atoms, plus a third entry holding whichever
     * of them has the smaller type, or the first bond on a tie. Example: types 2 and 1 make the
     * third entry the second bond. insertLinkPart uses that third entry as the model for the bonds
     * between copies.
     */
    public static MolBond[] getLinkBonds(Molecule m, MolAtom a) {
        MolBond[] result = new MolBond[3];

        result[0] = a.getBond(a.getLinkNodeOuterAtom(0));
        result[1] = a.getBond(a.getLinkNodeOuterAtom(1));
        result[2] = result[0];
        if (result[2].getType() > result[1].getType()) {
            result[2] = result[1];
        }

        return result;
    }

    public static void insertLinkPart(Molecule result, MolAtom ref, int count) throws IllegalArgumentException {
        insertLinkPart(result, ref, count, null);
    }

    public static void insertLinkPart(Molecule result, MolAtom ref, int count, boolean bSetSequence) throws IllegalArgumentException {
        insertLinkPart(result, ref, count, null, bSetSequence);
    }

    public static void insertLinkPart(Molecule result, MolAtom ref, int count, SelectionMolecule union) throws IllegalArgumentException {
        insertLinkPart(result, ref, count, union, false);
    }

    /**
     * Unrolls link node ref into a chain of count units of its fragment. With both outer bonds
     * detached, ref's fragment is copied and the copies are chained with bonds copied from the
     * smaller-typed outer bond. The first outer bond goes back onto ref and the second onto the
     * last unit. Example: count 3 gives aj0–ref, ref–copy1, copy1–copy2, copy2–aj1. A count of 1
     * or less adds no copies and puts both outer bonds back on ref.
     */
    public static void insertLinkPart(Molecule result, MolAtom ref, int count, SelectionMolecule union, boolean bSetSequence) throws IllegalArgumentException {
        MolBond[] linkBonds = getLinkBonds(result, ref);
        MolBond b0 = linkBonds[0];
        MolBond b1 = linkBonds[1];
        MolBond b = linkBonds[2];
        MolAtom aj0 = b0.getOtherAtom(ref);
        MolAtom aj1 = b1.getOtherAtom(ref);

        int refidx = result.indexOf(ref);
        int jidx0 = result.indexOf(aj0);
        int jidx1 = result.indexOf(aj1);

        MolAtom[] ailig0 = aj0.getAtno() == 134 ? MolImportUtil.getLigandsInOrder(aj0) : null;
        MolAtom[] ailig1 = aj1.getAtno() == 134 ? MolImportUtil.getLigandsInOrder(aj1) : null;

        // If ref has atomic number 134, its ligand order is rebuilt for each unit, so ligand
        // positions are recorded here.
        MolAtom[] ailig = ref.getAtno() == 134 ? MolImportUtil.getLigandsInOrder(ref) : null;
        int rgroupIdx0 = -1;
        int rgroupIdx1 = -1;
        if (ailig != null) {
            for (int k=0; k<ailig.length; k++) {
                if (ailig[k] == aj0) {
                    rgroupIdx0 = k;
                } else if (ailig[k] == aj1) {
                    rgroupIdx1 = k;
                } else {
                    // Ligands other than the two outer ones are tagged with their position; the
                    // step that rebuilds each copy's order reads this tag on the copy's ligands,
                    // so it must still be present on copied atoms.
                    ailig[k].putProperty("LIGAND_INDEX", k);
                }
            }
        }
        // ref is made a plain atom with one repetition and no outer atoms, so the copies carry no
        // link-node settings.
        ref.setMaxRepetitions(1);
        ref.setMinRepetitions(1);
        ref.setLinkNodeOuterAtom(0, -1);
        ref.setLinkNodeOuterAtom(1, -1);

        // Outer-atom link data is saved before the bonds are removed, so restoreData can find the
        // outer bonds again at the end.
        storeData(result, aj0);
        storeData(result, aj1);
        result.removeBond(b0);
        result.removeBond(b1);

        MulticenterSgroup[] mcsgs = getMulticenterSgroups(result, ref);
        boolean[] internalMcsgFlags = new boolean[mcsgs.length];

        // The clone is taken after the outer bonds are removed, and ref_clone is looked up by
        // ref's index.
        Molecule orig = result.cloneMolecule();
        MolAtom ref_clone = orig.getAtom(refidx);
        MulticenterSgroup[] orig_mcsgs = getMulticenterSgroups(orig, ref_clone);

        // Both arrays are indexed together, so they must list matching sgroups in the same order.
        // ref and its clone are left out of them while fragments are collected and added back
        // afterwards.
        for (int i=0; i<mcsgs.length; i++) {
            mcsgs[i].removeAtom(ref);
            orig_mcsgs[i].removeAtom(ref_clone);
        }

        Sgroup sg = result.findSgroupOf(ref);
        if (sg instanceof DataSgroup) sg = null;

        int[] fragids = result.getFragIds();
        int j0 = fragids[refidx];
        int j1 = fragids[jidx0];
        int j2 = fragids[jidx1];
        // If ref still shares a fragment with an outer atom, for example because they are joined
        // through a ring, there is no separate unit to copy.
        if ((j0 == j1) || (j0 == j2)) {
            throw new IllegalArgumentException("Link-node repetition fragment is not well defined.");
        }
        Molecule fixed = new Molecule();
        orig.findFrag(refidx, fixed);
        // An sgroup that lies wholly inside the unit goes with the copies; otherwise each copy's
        // atoms are attached to it as its children.
        if ((sg != null) && containedInMolecule(sg, fixed)) {
            sg = null;
        }
        // Sgroups that reach outside the unit are collected first and ungrouped afterwards, so the
        // sgroup list is not changed while it is being read.
        ArrayList nests = new ArrayList();
        for (int i=fixed.getSgroupCount()-1; i>=0; i--) {
            if (!containedInMolecule(fixed.getSgroup(i), fixed)) {
                nests.add(fixed.getSgroup(i));
            }
        }
        for (Iterator it = nests.iterator(); it.hasNext();) {
            Sgroup os = (Sgroup)it.next();
            fixed.ungroupSgroup(os);
        }

        // Atoms of the unit with set sequence 0 take ref's, every bond gets 63, and superatoms of
        // superatom sgroups take ref's.
        if (bSetSequence) {
            int setSeq = ref.getSetSeq();
            for (int i=fixed.getAtomCount()-1; i>=0; i--) {
                 if (fixed.getAtom(i).getSetSeq() == 0) {
                      fixed.getAtom(i).setSetSeq(setSeq);
                 }
            }
            for (int i=fixed.getBondCount()-1; i>=0; i--) {
                 fixed.getBond(i).setSetSeq(63);
            }
            for (int i=fixed.getSgroupCount()-1; i>=0; i--) {
                 Sgroup s = fixed.getSgroup(i);
                 if (s instanceof SuperatomSgroup) {
                     ((SuperatomSgroup)s).getSuperAtom().setSetSeq(setSeq);
                 }
            }
        }

        // A multicenter sgroup counts as internal if any of its atoms is in the unit; one with
        // atoms both inside and outside throws. The flag is set when at least one sgroup has no
        // atom in the unit.
        boolean internalMcsgs = false;
        for (int i=0; i<orig_mcsgs.length; i++) {
            boolean hasOuterAtoms = false;
            for (int j=orig_mcsgs[i].getAtomCount()-1; j>=0; j--) {
                if (fixed.indexOf(orig_mcsgs[i].getAtom(j)) != -1) {
                    internalMcsgFlags[i] = true;
                } else {
                    hasOuterAtoms = true;
                }
            }
            if (hasOuterAtoms && internalMcsgFlags[i]) {
                throw new IllegalArgumentException("Illegal multicenter sgroup: contains both link fragment atom and outer atom.");
            }
            if (!internalMcsgFlags[i]) {
                internalMcsgs = true;
            }
        }
        SelectionMolecule diff0 = null;
        // diff0 is ref's fragment in result; it is needed only when the flag is set or union is
        // given.
        if (internalMcsgs || (union != null)) {
            diff0 = new SelectionMolecule();
            result.findFrag(refidx, diff0);
        }

        // Each unit has its counterpart of ref at this same index.
        int nextIdx = fixed.indexOf(ref_clone);
        MolAtom prev = ref;
        for (int i=0; i<mcsgs.length; i++) {
            mcsgs[i].add(ref);
            orig_mcsgs[i].add(ref_clone);
        }
        if (union != null) {
             union.fuse(diff0, false);
        }
        result.add(b0);

        if (ailig0 != null) {
            MolImportUtil.setLigandOrders(aj0, ailig0);
        }

        // Iteration i builds unit i, so count - 1 units are added after ref itself.
        for (int i=1; i<count; i++) {
            // The last iteration uses fixed itself instead of cloning it again.
            Molecule ai = (i<count-1) ? fixed.cloneMolecule() : fixed;
            MolAtom next = ai.getAtom(nextIdx);
            // The linking bond is copied from the smaller-typed outer bond, running from the new
            // unit to the previous one.
            MolBond bi = b.cloneBond(next, prev);
            bi.setFlags(0, 48);
            if (union != null) {
                union.fuse(ai, false);
            }
            result.fuse(ai, false);
            result.add(bi);
            if (ailig != null) {
                // The previous unit gets its ligand order, with the new unit in the slot aj1 had.
                ailig[rgroupIdx1] = next;
                MolImportUtil.setLigandOrders(prev, ailig);
            }
            if (sg != null) {
                 for (int k=ai.getAtomCount()-1; k>=0; k--) {
                     result.setSgroupParent(ai.getAtom(k), sg, true);
                 }
            }
            // Sgroups with no atom in the unit gain each new unit's counterpart of ref.
            for (int k=0; k<mcsgs.length; k++) {
                if (!internalMcsgFlags[k]) {
                    mcsgs[k].add(next);
                }
            }
            if (ailig != null) {
                // The new unit's order starts with the previous unit in aj0's slot, and its other
                // ligands go back to their tagged positions; aj1's slot is filled on the next
                // step.
                ailig[rgroupIdx0] = prev;
                for (int k=next.getBondCount()-1; k>=0; k--) {
                    MolAtom aj = next.getLigand(k);
                    if (aj != prev) {
                        ailig[((Integer)aj.getProperty("LIGAND_INDEX")).intValue()] = aj;
                    }
                }
            }
            prev = next;
        }
        // The second outer bond goes onto the last unit and keeps its direction.
        result.add(cloneBond(b1, aj1, aj1, prev));
        if (ailig != null) {
             ailig[rgroupIdx1] = aj1;
             MolImportUtil.setLigandOrders(prev, ailig);
             // Position tags are removed from every atom, copies included.
             for (int k=result.getAtomCount()-1; k>=0; k--) {
                 result.getAtom(k).putProperty("LIGAND_INDEX", null);
             }
        }
        // aj1's ligand order has ref's slot given to the last unit.
        if (ailig1 != null) {
            MolAtom key = ref;
            MolAtom value = prev;
            replace(ailig1, key, value);
            MolImportUtil.setLigandOrders(aj1, ailig1);
        }
        restoreData(result, aj0);
        restoreData(result, aj1);
    }

    /**
     * Returns {xbonds, oldXbonds} for a repeating unit. With no stored bond correspondence and
     * exactly two crossing bonds, connectivity 1 makes each array repeat one bond; any other
     * connectivity gives both arrays as the two crossing bonds. Any other number of crossing bonds
     * leaves both null. With a stored correspondence, xbonds is a four-entry array from the tail
     * crossing bonds, chosen by which head bond matches the second stored entry.
     */
    public static MolBond[][] getXBonds(RepeatingUnitSgroup rusg)
    {
        MolBond[] xbonds=null;
        MolBond[] oldXbonds = rusg.getBondCorrespondence();
        if(oldXbonds==null){
            MolBond[] crossing = rusg.findCrossingBonds();
            if(crossing.length==2){
                if(rusg.getConnectivity()==1){
                    xbonds = new MolBond[]{crossing[1], crossing[1]};
                    oldXbonds = new MolBond[]{crossing[0], crossing[0]};
                }else{
                    xbonds = new MolBond[]{crossing[0], crossing[1]};
                    oldXbonds = new MolBond[]{crossing[0], crossing[1]};
                }
            }
        }else{
            MolBond[] headXbonds = rusg.getHeadCrossingBonds();
            MolBond[] tailXbonds = rusg.getTailCrossingBonds();
            if(oldXbonds[1]==headXbonds[0]){
                xbonds = new MolBond[]{tailXbonds[0],tailXbonds[0],tailXbonds[1],tailXbonds[1]};
            }else if(oldXbonds[1]==headXbonds[1]){
                xbonds = new MolBond[]{tailXbonds[0],tailXbonds[1],tailXbonds[1],tailXbonds[0]};
            }else{
                xbonds = new MolBond[]{oldXbonds[0],oldXbonds[1],oldXbonds[2],oldXbonds[3]};
            }
        }
        return new MolBond[][]{xbonds,oldXbonds};
    }
    /**
     * True when every atom of sg is found in m; an sgroup with no atoms counts as contained.
     */
    private static boolean containedInMolecule(Sgroup sg, Molecule m) {
        for (int i=sg.getAtomCount()-1; i>=0; i--) {
            if (m.indexOf(sg.getAtom(i)) == -1) {
                return false;
            }
        }
        return true;
    }

    public static void insertRepeatingPart(Molecule m, RepeatingUnitSgroup group, int repeats) throws IllegalArgumentException {
        insertRepeatingPart(m, group, repeats, null);
    }

    /**
     * The crossing atoms and the unit's atom graph are read before the sgroup is ungrouped, while
     * the sgroup still exists.
     */
    public static void insertRepeatingPart(Molecule m, RepeatingUnitSgroup group, int repeats, SelectionMolecule union) throws IllegalArgumentException {
        MolBond[][] bondss = getXBonds(group);
        MolBond[] bondx0 = bondss[0];
        MolBond[] bondx1 = bondss[1];
        SelectionMolecule union0 = group.getSgroupGraph();

        MolAtom[] atx0 = bondx0 != null ? group.getCrossingAtoms(bondx0) : null;
        MolAtom[] atx1 = bondx1 != null ? group.getCrossingAtoms(bondx1) : null;

        // Remove the repeating unit sgroup
        m.ungroupSgroup(group, 0);

        insertRepeatingPart(m, union0, repeats, union, bondx0, atx0, bondx1, atx1);
    }

    /**
     * Replaces a repeating unit with repeats units in a chain. A null bondx0 marks a unit with no
     * crossing bonds, and four entries mark a double-crossed unit with a second strand. The bond
     * at index 1 (and 3) is cut, and copies are spliced into the gap, alternating between the
     * bondx0 and bondx1 layouts. Example with repeats 3: unit U, then copies C1 and C2, with the
     * last bond closing back to the atom that was cut off. With repeats 0, the unit is removed and
     * its outer neighbours are joined directly.
     */
    public static void insertRepeatingPart(Molecule m, MoleculeGraph graph, int repeats, SelectionMolecule union, MolBond[] bondx0, MolAtom[] atx0, MolBond[] bondx1, MolAtom[] atx1) throws IllegalArgumentException {

        MolBond b0 = null;
        MolBond b1 = null;
        for (int i=graph.getAtomCount()-1; i>=0; i--) {
            // Each unit atom is tagged with its position in graph, so atoms of a copy can be
            // mapped back to that position.
            graph.getAtom(i).setQProp(ORIGINDEX, i);
        }
        int[] m02x = null;
        int[] m12x = null;
        int[] src2new = new int[graph.getAtomCount()];
        boolean terminal = bondx0 == null;
        boolean cyclic = (!terminal) && (bondx0.length == 4);
        ArrayList changedAtoms = new ArrayList();
        // Link-node data of the crossing atoms is saved only when units remain to be rebuilt.
        if (repeats > 0) {
            if (!terminal) {
                storeData(m, atx1[0]);
                changedAtoms.add(atx1[0]);
                storeData(m, atx0[1]);
                changedAtoms.add(atx0[1]);
            }
            if (cyclic) {
                storeData(m, atx1[2]);
                changedAtoms.add(atx1[2]);
                storeData(m, atx0[3]);
                changedAtoms.add(atx0[3]);
            }
        }

        MolAtom nust0 = null;
        if (!terminal) {
            // nust0 is the atom cut off by removing bondx0[1]; the last iteration bonds back to
            // it.
            nust0 = bondx0[1].getOtherAtom(atx0[1]);
            storeData(m, nust0);
            m.removeBond(bondx0[1]);
        }
        MolAtom aln3 = null;
        if (cyclic) {
            aln3 = bondx0[3].getOtherAtom(atx0[3]);
            storeData(m, aln3);
            m.removeBond(bondx0[3]);
        }

        if ((repeats > 0) && (union != null)) {
            union.fuse(graph, false);
        }

        boolean useFirstX = true;
        Molecule cp = null;
        // aj0 and aln3_1 are the atoms the next copy is bonded to
        MolAtom aj0 = terminal ? null : atx0[1];
        MolAtom aln3_1 = cyclic ? atx0[3] : null;
        MolAtom al1 = null;
        MolAtom nust1 = null;
        MolBond bx0 = null;
        MolBond bx1 = null;
        int[] al12x = null;
        // With no repeats, the unit's atoms go, and bonds copied from the cut bonds join the outer
        // atoms, unless both ends are the same atom.
        if (repeats == 0) {
            for (int i=graph.getAtomCount()-1; i>=0; i--) {
                m.removeAtom(graph.getAtom(i));
            }
            if (!terminal) {
                 aj0 = bondx0[0].getOtherAtom(atx0[0]);
                 al1 = nust0;
                 if (cyclic) {
                     aln3_1 = bondx0[2].getOtherAtom(atx0[2]);
                     nust1 = aln3;
                 }
                 if (!((aj0 == al1) ||
                   (cyclic && (aln3_1 == al1)))) {
                     b0 = bondx0[1].cloneBond(aj0, al1);
                     b0.setFlags(0, 48);
                     b0.setSetSeq(0);
                 }
                 if (!((aln3_1 == nust1) ||
                   (aln3_1 == al1))) {
                     b1 = bondx0[3].cloneBond(aln3_1, nust1);
                     b1.setFlags(0, 48);
                     b1.setSetSeq(0);
                 }
                 if(b0 != null) {
                    m.add(b0);
                 }
                 if(cyclic && b1 != null) {
                    m.add(b1);
                 }
            }
        }
       for (int i=repeats; i>0; i--) {
            if (i>1) {
                // The map from unit positions to m indexes is rebuilt before each copy, so it
                // follows m's current atom order.
                getAtomIndexes(src2new, graph, m);
                cp = new Molecule();
                // Copying goes through the root of an RgMolecule.
                Molecule orig_root = m instanceof RgMolecule ? ((RgMolecule)m).getRoot() : m;
                orig_root.clonecopy(src2new, cp);
                // Every copy has the same layout, so the map from unit position to copy index is
                // built once, from the first copy's position tags.
                if (!terminal && (m02x == null)) {
                    m02x = new int[cp.getAtomCount()];
                    for (int j=cp.getAtomCount()-1; j>=0; j--) {
                        m02x[cp.getAtom(j).getQPropAsInt(ORIGINDEX)] = j;
                    }
                    al12x = getAtomIndexes(atx0, cp, m02x);
                    m12x = getAtomIndexes(atx1, cp, m02x);
                }
                if (!terminal) {
                    // The copy's entry atom alternates between the atx0 and atx1 sides on
                    // successive iterations.
                    al1 = useFirstX ? cp.getAtom(al12x[0]) : cp.getAtom(m12x[0]);
                }
            } else {
                // The final iteration bonds back to nust0, the atom cut off at the start.
                al1 = nust0;
            }
            if (!terminal) {
                bx0 = useFirstX ? bondx0[1] : bondx1[1];
                // New linking bonds get set sequence 0.
                b0 = bx0.cloneBond(aj0, al1);
                b0.setFlags(0, 48);
                b0.setSetSeq(0);
            }
            if (cyclic) {
                MolAtom al12;

                if (i>1) {
                    al12 = useFirstX ? cp.getAtom(al12x[2]) : cp.getAtom(m12x[2]);
                } else {
                    al12 = aln3;
                }
                bx1 = useFirstX ? bondx0[3] : bondx1[3];
                b1 = bx1.cloneBond(aln3_1, al12);
                b1.setFlags(0, 48);
                b1.setSetSeq(0);
            }
            if (i>1) {
                if (!terminal) {
                    // The next link starts from the copy's far end, again on alternating sides.
                    aj0 = useFirstX ? cp.getAtom(m12x[1]) : cp.getAtom(al12x[1]);
                    aln3_1 = cyclic ? (useFirstX ? cp.getAtom(m12x[3]) : cp.getAtom(al12x[3])) : null;
                    // Link-node data is carried over to the copy's crossing atoms, and those atoms
                    // are queued for restoring.
                    updateData(atx1[0], graph, cp.getAtom(m12x[0]), cp, m02x, changedAtoms);
                    updateData(atx0[1], graph, cp.getAtom(al12x[1]), cp, m02x, changedAtoms);
                    if (cyclic) {
                        updateData(atx1[2], graph, cp.getAtom(m12x[2]), cp, m02x, changedAtoms);
                        updateData(atx0[3], graph, cp.getAtom(al12x[3]), cp, m02x, changedAtoms);
                    }
                }
                m.fuse(cp, false);
                if (union != null) {
                    union.fuse(cp, false);
                }
            }
            if (!terminal) {
                m.add(b0);
                if (cyclic) {
                    m.add(b1);
                }
            }
            // Each iteration flips the layout so that consecutive units alternate.
            useFirstX = !useFirstX;
        }
        if (!terminal) {
            for (int j=0; j<changedAtoms.size(); j++) {
                restoreData(m, (MolAtom)changedAtoms.get(j));
            }
            restoreData(m, nust0);
            if (aln3 != null) {
                restoreData(m, aln3);
            }
        }
        // Position tags are removed from every atom of m, copies included.
        for (int i=m.getAtomCount()-1; i>=0; i--) {
            MolAtom a = m.getAtom(i);
            if (a != null) {
                a.setQProp(ORIGINDEX, null);
            }
        }
    }

    /**
     * Maps each atom through its position tag and indexMap to an index in the copy.
     */
    private static int[] getAtomIndexes(MolAtom[] ai, MoleculeGraph graph, int[] indexMap) {
        int[] result = new int[ai.length];
        for (int i=0; i<ai.length; i++) {
            result[i] = indexMap[ai[i].getQPropAsInt(ORIGINDEX)];
        }
        return result;
    }

    /**
     * Fills indexMap[i] with dest's index of src atom i.
     */
    public static void getAtomIndexes(int[] indexMap, MoleculeGraph src, Molecule dest) {
        for (int i=src.getAtomCount()-1; i>=0; i--) {
            indexMap[i] = dest.indexOf(src.getAtom(i));
        }
    }

    /**
     * Returns the first ligand unless it is aj, in which case the second ligand.
     */
    private static MolAtom getOtherLigand(MolAtom a, MolAtom aj) {
        MolAtom result = a.getLigand(0);
        if (result != aj) {
            return result;
        } else {
            return a.getLigand(1);
        }
    }

    public static MolAtom createHelperAtom(int setSeq) {
        MolAtom result = createHelperAtom();
        result.setSetSeq(setSeq);
        return result;
    }
    
    /**
     * Makes an atom with atomic number 131 that carries the HELPER tag; isHelperAtom checks only
     * that the tag is present, not its value.
     */
    public static MolAtom createHelperAtom() {
        MolAtom result = new MolAtom(131);
        result.setQProp(HELPER, "true");
        return result;
    }

    public static boolean isHelperAtom(MolAtom a) {
        return a.getQProp(HELPER) != null;
    }

    /**
     * Puts ref at the midpoint of bond and replaces the bond with ai→ref and ref→aj copies,
     * keeping its direction. The first half gets set sequence 1 unless it already had 2, and the
     * second half gets 3 minus that. Example: 2 gives halves 2 and 1, and any other value gives 1
     * and 2. In the ligand orders of ai and aj, ref takes the slot of the far end.
     */
    public static void splitBond(Molecule parent, MolBond bond, MolAtom ref, RgMolecule rg) {
        MolBond bondi;
        MolBond bondj;
        MolAtom aj;
        MolAtom ai = bond.getAtom1();
        aj = bond.getAtom2();
        ai.getLigandOrder(aj);
        aj.getLigandOrder(ai);
        ref.setXYZ((ai.getX() + aj.getX()) / 2.0D, (ai.getY() + aj.getY()) / 2.0D, (ai.getZ() + aj.getZ()) / 2.0D);
        bondi = cloneBond(bond, ai, ai, ref);
        int setseqi = bondi.getSetSeq();
        if (setseqi != 2) {
            setseqi = 1;
            bondi.setSetSeq(setseqi);
        }
        bondj = cloneBond(bond, aj, aj, ref);
        bondj.setSetSeq(3 - setseqi);
        MolAtom[] ailig = MolImportUtil.getLigandsInOrder(ai);
        MolAtom[] ajlig = MolImportUtil.getLigandsInOrder(aj);
        parent.removeBond(bond);
        parent.add(bondi);
        parent.add(bondj);
        replace(ailig, aj, ref);
        replace(ajlig, ai, ref);
        MolImportUtil.setLigandOrders(ai, ailig);
        MolImportUtil.setLigandOrders(aj, ajlig);
    }

    /**
     * Reverses splitBond. The two ligands' slots for ref are read before ref and its bonds are
     * removed, then ai and aj are joined by a copy of ref's first bond with set sequence 0. Each
     * neighbour gets the other in ref's old slot.
     */
    public static void unsplitBond(Molecule mol, MolAtom ref, RgMolecule rg) {
        assert ref.getBondCount() == 2;
        MolAtom ai = ref.getLigand(0);
        MolAtom aj = ref.getLigand(1);
        int idxi = ai.getLigandOrder(ref);
        int idxj = aj.getLigandOrder(ref);
        MolBond bondi = ref.getBond(0);
        mol.removeAtom(ref);
        MolBond bond = bondi.cloneBond(ai, aj);
        bond.setSetSeq(0);
        mol.add(bond);
        ai.setLigandOrder(idxi, aj);
        aj.setLigandOrder(idxj, ai);
    }

    /**
     * Returns the given id plus, with an RgMolecule, the ids of every atom with atomic number 134
     * found in its members, followed recursively; duplicates are kept.
     */
    private static int[] getImpliedRgroupIDs(int rgroup, RgMolecule m) {
        if (m == null) {
            return new int[] {rgroup};
        }
        IntVector rgroupids = new IntVector();
        rgroupids.add(rgroup);
        getImpliedRgroupIDs(rgroupids, rgroup, m);
        return rgroupids.toArray();
    }

    private static void getImpliedRgroupIDs(IntVector rgroupids, int rgroupid, RgMolecule m) {
        int rgroupidx = m.findRgroupIndex(rgroupid);
        if (rgroupidx != -1) {
            for (int i=m.getRgroupMemberCount(rgroupidx)-1; i>=0; i--) {
                Molecule memi = m.getRgroupMember(rgroupidx, i);
                for (int j=memi.getAtomCount()-1; j>=0; j--) {
                    MolAtom atj = memi.getAtom(j);
                    if (atj.getAtno() == 134) {
                        int nuid = atj.getRgroup();
                        rgroupids.add(nuid);
                        getImpliedRgroupIDs(rgroupids, nuid, m);
                    }
                }
            }
        }
    }

    /**
     * Acts only on link nodes: it saves all current bonds, the two outer bonds and the min and max
     * repetitions. Other atoms get nothing, so restoreData leaves them as they are.
     */
    private static void storeData(Molecule m, MolAtom a) {
        if (a.isLinkNode() == true) {
            a.setQProp(LINKNODE_ALLBONDS, getBonds(a));
            a.setQProp(LINKNODE_OUTERBONDS, new MolBond[] {a.getBond(a.getLinkNodeOuterAtom(0)),
                                                              a.getBond(a.getLinkNodeOuterAtom(1))});
            a.setQProp(LINKNODE_REPETITIONS, new int[] {a.getMinRepetitions(), a.getMaxRepetitions()});
        }
    }

    /**
     * Moves saved link-node data from original atom fr to its copy, turning the saved bonds into
     * the copy's bonds through atomMap. The repetitions are copied even when no bonds were saved,
     * and the copy is queued for restoreData.
     */
    private static void updateData(MolAtom fr, MoleculeGraph src, MolAtom to, MoleculeGraph cp, int[] atomMap, ArrayList changedAtoms) {
        MolBond[] oldBonds = (MolBond[])fr.getQProp(LINKNODE_OUTERBONDS);
        if (oldBonds != null) {
            MolBond[] oldAllBonds = (MolBond[])fr.getQProp(LINKNODE_ALLBONDS);
            MolBond[] newBondData = transformBondData(oldBonds, src, cp, atomMap);
            MolBond[] newAllBonds = transformBondData(oldAllBonds, src, cp, atomMap);
            to.setQProp(LINKNODE_OUTERBONDS, newBondData);
            to.setQProp(LINKNODE_ALLBONDS, newAllBonds);
        }
        to.setQProp(LINKNODE_REPETITIONS, fr.getQProp(LINKNODE_REPETITIONS));
        changedAtoms.add(to);
    }

    /**
     * For each bond with both ends in src, finds the bond between the matching copy atoms; a bond
     * with an end outside src becomes null.
     */
    private static MolBond[] transformBondData(MolBond[] a, MoleculeGraph src, MoleculeGraph cp, int[] atomMap) {
        MolBond[] result = new MolBond[a.length];
        for (int i=0; i<result.length; i++) {
            int idx0 = src.indexOf(a[i].getAtom1());
            if (idx0 != -1) {
                int idx1 = src.indexOf(a[i].getAtom2());
                if (idx1 != -1) {
                    result[i] = cp.getAtom(atomMap[idx0]).getBondTo(cp.getAtom(atomMap[idx1]));
                }
            }
        }
        return result;
    }

    /**
     * Finds the outer-bond slots again from the saved bonds. A current bond identical to a saved
     * outer bond gets its slot. A bond absent from the saved list is new and fills the first empty
     * outer slot; if several are new, the lowest index wins. Example: bonds [p, q, s] with saved
     * outer bonds q and r make s the new outer bond in r's slot. The saved data is then cleared.
     */
    private static void restoreData(Molecule m, MolAtom a) {
        MolBond[] oldBonds = (MolBond[])a.getQProp(LINKNODE_OUTERBONDS);
        if (oldBonds != null) {
            MolBond[] oldAllBonds = (MolBond[])a.getQProp(LINKNODE_ALLBONDS);
            int unknown = -1;
            a.setLinkNodeOuterAtom(0, -1);
            a.setLinkNodeOuterAtom(1, -1);
            for (int i=a.getBondCount()-1; i>=0; i--) {
                MolBond b = a.getBond(i);
                if (b == oldBonds[0]) {
                    a.setLinkNodeOuterAtom(0, i);
                } else if (b == oldBonds[1]) {
                    a.setLinkNodeOuterAtom(1, i);
                } else if (indexOf(oldAllBonds, b) == -1) {
                    unknown = i;
                }
            }
            if (unknown != -1) {
                if (a.getLinkNodeOuterAtom(0) == -1) {
                    a.setLinkNodeOuterAtom(0, unknown);
                } else if (a.getLinkNodeOuterAtom(1) == -1) {
                    a.setLinkNodeOuterAtom(1, unknown);
                }
            }
            int[] repeats = (int[])a.getQProp(LINKNODE_REPETITIONS);
            a.setMinRepetitions(repeats[0]);
            a.setMaxRepetitions(repeats[1]);
            a.setQProp(LINKNODE_OUTERBONDS, null);
            a.setQProp(LINKNODE_ALLBONDS, null);
            a.setQProp(LINKNODE_REPETITIONS, null);
        }
    }

    /**
     * Identity search; returns the first match or -1.
     */
    private static <T> int indexOf(T[] a, T key) {
        for (int i=0; i<a.length; i++) {
            if (a[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Identity membership test.
     */
    private static boolean containsBond(MolBond[] ba, MolBond b) {
        for (int i=0; i<ba.length; i++) {
            if (b == ba[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the bond list at this moment, so later edits to the atom do not change it.
     */
    private static MolBond[] getBonds(MolAtom a) {
        MolBond[] result = new MolBond[a.getBondCount()];
        for (int i=0; i<result.length; i++) {
            result[i] = a.getBond(i);
        }
        return result;
    }

    /**
     * Keeps only the R-group definitions reachable from atoms with atomic number 134 in m, and
     * returns the root when there are none. The loop bound is taken once, so only the first set
     * found is looped over, and the recursion adds definitions reached from those. The root is
     * then fused into a fresh instance holding just the kept definitions, and the simplified
     * result is returned.
     */
    public static Molecule fixRgroupDefs(RgMolecule m) {
        if (m.getRgroupCount() == 0) {
            return m.getRoot();
        }
        IntVector v = new IntVector();
        for (int i=m.getAtomCount()-1; i>=0; i--) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 134) {
                int j = m.findRgroupIndex(a.getRgroup());
                if ((j != -1) && (!v.contains(j))) {
                    v.addElement(j);
                }
            }
        }
        for (int i=0, size=v.size(); i<size; i++) {
            addReferencedRgroupIndexes(v.elementAt(i), v, m);
        }
        RgMolecule result = (RgMolecule)m.newInstance();
        for (int i=0; i<v.size(); i++) {
            int idx = v.elementAt(i);
            int rgroup = m.getRgroupId(idx);
            for (int j=0, count=m.getRgroupMemberCount(idx); j<count; j++) {
                result.addRgroup(rgroup, m.getRgroupMember(idx, j));
            }
        }
        result.fuse(m.getRoot(), false);
        return result.getSimplifiedMolecule();
    }

    /**
     * Depth-first walk; the contains check keeps an index from being added twice, so cyclic
     * references end.
     */
    private static void addReferencedRgroupIndexes(int rgroupidx, IntVector v, RgMolecule m) {
        for (int i=m.getRgroupMemberCount(rgroupidx)-1; i>=0; i--) {
            Molecule mem = m.getRgroupMember(rgroupidx, i);
            for (int j=mem.getAtomCount()-1; j>=0; j--) {
                MolAtom a = mem.getAtom(j);
                if (a.getAtno() == 134) {
                    int k = m.findRgroupIndex(a.getRgroup());
                    if ((k != -1) && (!v.contains(k))) {
                        v.addElement(k);
                        addReferencedRgroupIndexes(k, v, m);
                    }
                }
            }
        }
    }

    public static MulticenterSgroup[] getMulticenterSgroups(Molecule m) {
        return getMulticenterSgroups(m, null);
    }

    /**
     * Collects sgroups of type 14, last index first; with a given atom, only those that contain it
     * or have it as the central atom.
     */
    public static MulticenterSgroup[] getMulticenterSgroups(Molecule m, MolAtom a) {
        int count = m.getSgroupCount();
        ArrayList sglist = new ArrayList(count);
        for (int i=m.getSgroupCount()-1; i>=0; i--) {
            Sgroup sg = m.getSgroup(i);
            if (sg.getType() == 14) {
                if ((a == null) || (sg.hasAtom(a) || ((MulticenterSgroup)sg).getCentralAtom() == a)) {
                    sglist.add(sg);
                }
            }
        }
        MulticenterSgroup[] result = new MulticenterSgroup[sglist.size()];
        sglist.toArray(result);
        return result;
    }

    /**
     * True for an RgMolecule with R-group definitions, or an atom with atomic number 128 or a link
     * node. It is also true for a bond whose type maps to several BOND_TYPES entries, a bond of
     * any type but 9 touching atomic number 137, homology content, or a repeating unit. Otherwise
     * false.
     */
    public static boolean isMarkushMolecule(Molecule m) {
        if ((m instanceof RgMolecule) && (((RgMolecule)m).getRgroupCount() > 0)) {
            return true;
        }
        int i;
        int count;
        for (i=0, count=m.getAtomCount(); i<count; i++) {
            MolAtom a = m.getAtom(i);
            if ((a.getAtno() == 128) || (a.isLinkNode())) {
                return true;
            }
        }
        for (i=0, count=m.getBondCount(); i<count; i++) {
            MolBond b = m.getBond(i);
            int type = b.getType();
            if (BOND_TYPES[type].length != 1) {
                return true;
            }
            if ((type != 9) &&
                       ((b.getAtom1().getAtno() == 137) ||
                             (b.getAtom2().getAtno() == 137))) {
                return true;
            }
        }

        if (HomologyConstants.containsHomology(m)) return true;
        if (RepeatingUnitEnumerator.findRepeatingUnit(m) != -1) return true;
        return false;
    }

}
