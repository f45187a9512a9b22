/*
 * Decides, ring by ring, whether the smallest rings of a generic (Markush) query molecule are
 * aromatic, and enumerates its expansions when the answer depends on them. aromatize drives the
 * work: rings whose bonds are all aromatic are counted, and other rings get a Daylight-style test
 * from Aromata. A ring that test cannot decide is rebuilt as a base structure, marked with
 * BASE_RING_PROP and passed to isDaylightAromaticByEnumeration, which recurses into expansions
 * that are still undecided. Results are coded -1 aliphatic, -2 aromatic and -3 unknown, and rings
 * left unknown keep a numbered AMBIG_RING atom tag. The marker and currentCount fields carry state
 * from aromatize into the recursion, and the static save, load and clear methods move those tags
 * to and from molecule properties.
 */
package beldetia.enumeration.supergraph;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.MolEnumerator;
import beldetia.formats.MolExporter;
import beldetia.marvin.modules.Aromata;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.BitSet;

public class MarkushAromata {
    /**
     * When non-null, each stage writes a marked copy of the molecules it examines to this exporter
     * and prints stack traces; when null, all of that is skipped.
     */
    private MolExporter exporter = null;

    public static final long MAX_ENUMERATION_COUNT = 100;
    public static final String BASE_RING_PROP = "AMBIG_RING";
    public static final int AROM_ORIG = 0;
    public static final int AROM_ANY = 1;
    public static final int AROM_SAME = 2;
    public static final int AROM_IMPLIES_AROM = 3;
    public static final int NONAROM_IMPLIES_NONAROM = 4;
    /**
     * Reused by every enumeration step: setMolecule is called before each count, so it only holds
     * the molecule of the latest call.
     */
    private ExpansionCounter expansionCounter = new ExpansionCounter();
    /**
     * Per-ring atom tag, BASE_RING_PROP plus the ring's prospective position in the ambiguous
     * list; set in aromatize and read throughout the recursive enumeration of that ring.
     */
    private String marker = null;
    /**
     * Structure budget for one ring; a value of 0 or less turns enumeration off in aromatize.
     */
    private long maxCount = MAX_ENUMERATION_COUNT;
    /**
     * Running number of structures: each enumeration step removes the one structure it expands and
     * adds its expansion count.
     */
    private long currentCount = 0;

    /**
     * Stores each AMBIG_RING atom tag as a molecule property listing graph-union atom indexes, so
     * loadRingProperties can rebuild the tags; old AMBIG_RING properties are cleared first, so
     * indexes are not appended twice.
     */
    public static void saveRingProperties(Molecule mol) {
        clearRingProperties(mol);

        MoleculeGraph union = mol.getGraphUnion();
        int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            String[] props = atom.getQPropNames();
            for (int j = 0; j < props.length; j++) {
                if (props[j].startsWith(BASE_RING_PROP)) {
                    String value = mol.getProperty(props[j]);
                    if (value == null) {
                        value = "";
                    }
                    // Example: atoms 2, 3 and 7 tagged AMBIG_RING0 give the property value
                    // "2;3;7;", with each index followed by a semicolon.
                    value += union.indexOf(atom) + ";";
                    mol.setProperty(props[j], value);
                }
            }
        }
    }

    /**
     * Removes every molecule property whose name starts with AMBIG_RING by setting it to null;
     * atom tags are left as they are.
     */
    public static void clearRingProperties(Molecule mol) {
        ArrayList list = new ArrayList();
        String[] props = mol.properties().getKeys();
        for (int i = 0; i < props.length; i++) {
            String prop = props[i];
            if (prop.startsWith(BASE_RING_PROP)) {
                list.add(prop);
            }
        }
        for (int i = list.size() - 1; i >= 0 ; i--) {
            String prop = (String)list.get(i);
            mol.setProperty(prop, null);
        }
    }

    /**
     * Inverse of saveRingProperties: parses each "i;j;...;" list and tags atom i with the property
     * name and the value 1.
     */
    public static void loadRingProperties(Molecule mol) {
        String[] props = mol.properties().getKeys();
        for (int i = 0; i < props.length; i++) {
            String prop = props[i];
            if (prop.startsWith(BASE_RING_PROP)) {
                int k = -1;
                String pv = mol.getProperty(prop);
                // Reads each index up to the next semicolon, so text after the last semicolon is
                // ignored, and a non-numeric entry makes parseInt throw NumberFormatException.
                for (int start = 0; (k = pv.indexOf(";", start)) != -1; start = k + 1) {
                    int index = Integer.parseInt(pv.substring(start, k));
                    mol.getAtom(index).setQProp(prop, 1);
                }
            }
        }
    }

    /**
     * Like clearRingProperties, but also removes the AMBIG_RING tags from every atom by setting
     * them to null.
     */
    public static void clearAllRingProperties(Molecule mol) {
        clearRingProperties(mol);

        mol.getGraphUnion();
        int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            String[] props = atom.getQPropNames();
            for (int j = 0; j < props.length; j++) {
                if (props[j].startsWith(BASE_RING_PROP)) {
                    atom.setQProp(props[j], null);
                }
            }
        }
    }

    public void setDebug(MolExporter exporter) {
        this.exporter = exporter;
    }

    public int[][] aromatize(Molecule mol) {
        return aromatize(mol, MAX_ENUMERATION_COUNT);
    }

    /**
     * Changes mol in place: bonds of rings found aromatic become type 4, and atoms of rings left
     * ambiguous keep their numbered tags. Returns one array of graph-union atom indexes per
     * ambiguous ring, in SSSR order.
     */
    public int[][] aromatize(Molecule mol, long enumerationCount) {
        mol.aromatize(2, true);
        debugMol(mol);
        maxCount = enumerationCount;

        MoleculeGraph union = mol.getGraphUnion();
        ArrayList ambiguousList = new ArrayList();
        int atomCount = union.getAtomCount();
        int[][] SSSR = union.getSSSR();
        // Checked once over all ring atoms; if EnumeratorFactory rejects them, rings that are not
        // already aromatic are skipped entirely.
        boolean enumerable = isEnumerable(mol, SSSR);
        boolean[] allRingAtomIdxes = new boolean[atomCount];
        Aromata.setAllRingAtomIdxes(allRingAtomIdxes, SSSR);
        int aromcount = 0;
        for (int i = 0; i < SSSR.length; i++) {
            int[] r = SSSR[i];
            // A ring counts as aromatic only when every bond, including the one closing the ring,
            // has type 4.
            if (isAromatic(union, r)) {
                aromcount++;
            } else if (enumerable) {
                BitSet s = new BitSet(atomCount);
                for (int j = 0; j < r.length; j++) {
                    s.set(r[j]);
                }
                // The number is the current list size, so only rings that end up ambiguous use one
                // up. With rings A (ambiguous), B (found aromatic) and C (ambiguous), A gets
                // AMBIG_RING0, B is tested as AMBIG_RING1 and then unmarked, and C reuses
                // AMBIG_RING1.
                int k = ambiguousList.size();
                marker = BASE_RING_PROP + k;
                int[] edonation = new int[atomCount];
                int dlArom = Aromata.isDaylightAromatic(s, union, allRingAtomIdxes,
                                                        edonation, marker);
                // Only an undecided ring (-3) is enumerated, and only with a positive budget; the
                // work is done on a clone, so mol keeps its own atoms and tags.
                if ((maxCount > 0) && (dlArom == -3)) {
                    // The base structure counts as one structure; isDaylightAromaticByEnumeration
                    // subtracts it again before adding its expansions.
                    currentCount = 1L;
                    Molecule m = (Molecule)mol.cloneMolecule();
                    int[] r0 = new int[r.length];
                    // buildBaseStructure rewrites its index array in place, so the copy keeps r
                    // intact for the union updates below.
                    System.arraycopy(r, 0, r0, 0, r.length);
                    int[] indexes = buildBaseStructure(m, r0);
                    markRing(m, r0);
                    if (exporter != null) {
                        m.setProperty("AROM", getAromString(dlArom));
                        debugProp(m, BASE_RING_PROP, 1, indexes);
                    }
                    dlArom = isDaylightAromaticByEnumeration(indexes, m);
                }
                // A result of -2 turns the ring's bonds aromatic and drops the tag; -3 keeps the
                // tag and reports the ring; any other result, including -1, only drops the tag.
                if (dlArom == -2) {
                    unmarkRing(union, r, marker);
                    setAromatic(union, r, aromcount++);
                } else if (dlArom == -3) {

                    markRing(union, r, marker);
                    ambiguousList.add(r);
                } else {
                    unmarkRing(union, r, marker);
                }

            }
        }
        // Clears the BASE_RING_PROP marks on all union atoms; the numbered tags of ambiguous rings
        // stay.
        unmark(union);

        int[][] ambiguous = new int[ambiguousList.size()][];
        ambiguousList.toArray(ambiguous);

        debugAmbiguous(mol, ambiguous, 2);

        return ambiguous;
    }

    /**
     * Collects the arom flag of all the ambiguous aromatic rings
     * in mol, specified with a set of marker atoms <code>indexes</code>.
     *
     * @param indexes Specifies the ring to be enumerated.
     * @param mol Molecule to be enumerated with an aromatic ring
     * @return the aromaticity shared by all enumerated structures,
     *         or -3 (unknown) if they differ, the expansion fails
     *         or the enumeration count exceeds the limit.
     */
    private int isDaylightAromaticByEnumeration(int[] indexes, Molecule mol) {
        // feature set
        expansionCounter.setMolecule(mol, indexes);

        // Replaces this one structure with its expansions. Example: starting from 1, a ring with 8
        // expansions gives 8; recursing into one of them with 4 expansions gives 8 - 1 + 4 = 11,
        // which is then compared with maxCount.
        currentCount--;

        try {
            long count = expansionCounter.countExpansions();

            // A single expansion that EnumeratorFactory also rejects is treated as a failure and
            // reported as unknown, like the other errors.
            if ((count == 1) && !EnumeratorFactory.isEnumerable(mol, indexes)) {
                throw new SupergraphException("Molecule is not enumerable.");
            }
            currentCount += count;
        } catch (ExpansionException e) {
            if (exporter != null) {
                e.printStackTrace();
            }
            return -3;
        } catch (SupergraphException e) {
            if (exporter != null) {
                e.printStackTrace();
            }
            return -3;
        } catch (ExpansionCounter.ArithmeticOverflowException e) {
            if (exporter != null) {
                e.printStackTrace();
            }
            return -3;
        }

        // Over budget, the result is unknown and nothing is enumerated.
        if (currentCount > maxCount) {
            return -3;
        }

        int result = -3;
        ArrayList indexList = new ArrayList();
        ArrayList molList = new ArrayList();
        // Each expansion is aromatized and its ring, found through the BASE_RING_PROP marks, is
        // classified; the first decided value becomes the result, and any differing decided value
        // ends the search with -3.
        MolEnumerator e = EnumeratorFactory.createMarkushEnumerator(mol, indexes);
        while (e.hasMoreElements()) {
            Molecule eMol = (Molecule)e.nextElement();

            eMol.aromatize();
            // Ring atoms come back in walking order, as isAromatic needs.
            int[] eRing = getMarkedRing(eMol);

            int dlArom = -3;
            if (isAromatic(eMol, eRing)) {
                dlArom = -2;
            } else {
                int atomCount = eMol.getAtomCount();
                int[][] SSSR = eMol.getSSSR();
                // An expansion whose rings offer nothing more to enumerate, and whose ring is not
                // aromatic, is taken as aliphatic without calling Aromata.
                if (!isEnumerable(eMol, SSSR)) {
                    dlArom = -1;
                } else {
                    boolean[] allRingAtomIdxes = new boolean[atomCount];
                    Aromata.setAllRingAtomIdxes(allRingAtomIdxes, SSSR);

                    BitSet s = new BitSet(atomCount);
                    for (int j = 0; j < eRing.length; j++) {
                        s.set(eRing[j]);
                    }

                    int[] edonation = new int[atomCount];
                    dlArom = Aromata.isDaylightAromatic(s, eMol, allRingAtomIdxes,
                                                        edonation, marker);
                }
            }
            if (exporter != null) {
                eMol.setProperty("AROM", getAromString(dlArom));
            }
            // Undecided expansions are set aside: the ring atoms still tagged with marker become
            // the index set for a deeper enumeration, and their tags are cleared.
            if (dlArom == -3) {
                int[] eIndexes = getClearMarked(eMol, eRing, marker);
                molList.add(eMol);
                indexList.add(eIndexes);

                debugProp(eMol, BASE_RING_PROP, 3, eIndexes);

            } else {
                // determined aromaticity
                debugProp(eMol, BASE_RING_PROP, 3, null);
                if (result == -3) {
                    result = dlArom;
                } else if (result != dlArom) {
                    return -3;
                }
            }
        }

        // Set-aside expansions are resolved only after all direct ones agree, each one recursively
        // and within the same currentCount budget; any unknown or disagreeing answer makes the
        // ring unknown.
        for (int i = molList.size() - 1; i >= 0; i--) {
            Molecule eMol = (Molecule)molList.get(i);
            int[] eIndexes = (int[])indexList.get(i);
            int dlArom = isDaylightAromaticByEnumeration(eIndexes, eMol);
            if (dlArom == -3) {
                return -3;
            } else {
                if (result == -3) {
                    result = dlArom;
                } else if (result != dlArom) {
                    return -3;
                }
            }
        }
        // Stays -3 if the enumerator produced no structures.
        return result;
    }

    /** assume that r.length > 0 */
    private int[] buildBaseStructure(Molecule mol, int[] r) {
        MoleculeGraph union = mol.getGraphUnion();
        // With a single fragment, the molecule already is the base structure, and r is returned
        // unchanged with its marker tags left in place.
        if (union.getFragCount() == 1) {
            return r;
        }
        union = (MoleculeGraph)union.clone();
        MolAtom[] a = new MolAtom[r.length];
        for (int i = 0; i < r.length; i++) {
            a[i] = union.getAtom(r[i]);
        }
        Molecule structure = new Molecule();
        // Only the fragment holding the ring's first atom is kept; for an RgMolecule it becomes
        // the root, otherwise it replaces the molecule's content.
        union.findFrag(r[0], structure);
        if (mol instanceof RgMolecule) {
            ((RgMolecule)mol).setRoot(structure);
        } else {
            mol.clear();
            mol.fuse(structure);
        }
        unmark(mol);
        // r is rewritten in place with the ring atoms' new positions, found through the atom
        // objects captured above.
        for (int i = 0; i < r.length; i++) {
            r[i] = mol.indexOf(a[i]);
        }
        // Returns the ring atoms that carried marker, then clears marker from every atom.
        int[] indexes = getClearMarked(mol, r, marker);
        unmark(mol.getGraphUnion(), marker);

        return indexes;
    }

    /** assume that marker and r.length > 0 */
    private static int[] getClearMarked(Molecule mol, int[] r, String marker) {
        // Keeps, in r's order, only the atoms that carry marker, and sets the tag on each kept
        // atom to -1. Example: r = {4,5,6} with only 5 and 6 tagged gives {5,6}.
        IntVector v = new IntVector(r.length);
        for (int i = 0; i < r.length; i++) {
            MolAtom a = mol.getAtom(r[i]);
            if (a.getQProp(marker) != null) {
                v.addElement(r[i]);
                a.setQProp(marker, -1);
            }
        }
        return v.toArray();
    }

    /** assume that BASE_RING_PROP exists at the molecule */
    private static int[] getMarkedRing(Molecule mol) {
        // Scans from the last atom, so the walk starts at the highest-indexed marked atom; returns
        // null when no atom is marked.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getQProp(BASE_RING_PROP) != null) {
                return getMarkedRing(mol, atom);
            }
        }
        return null;
    }

    /** assume that BASE_RING_PROP exists at the molecule */
    private static int[] getMarkedRing(Molecule mol, MolAtom atom) {
        IntVector v = new IntVector();
        v.addElement(mol.indexOf(atom));
        MolAtom head = atom;
        MolAtom prev = null, next = null;
        // Steps to a marked neighbour other than the atom just left, until the walk returns to the
        // start, adding each atom index once.
        while ((next = getNextMarkedAtom(atom, prev)) != head) {
            prev = atom;
            atom = next;
            v.addElement(mol.indexOf(atom));
        }
        return v.toArray();
    }

    /** assume that BASE_RING_PROP exists at the molecule */
    private static MolAtom getNextMarkedAtom(MolAtom atom, MolAtom prev) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolAtom next = atom.getLigand(i);
            if ((next != prev) && (next.getQProp(BASE_RING_PROP) != null)) {
                return next;
            }
        }
        return null;
    }

    /**
     * Passes the indexes of every atom of every smallest ring to EnumeratorFactory; atoms shared
     * by fused rings appear more than once.
     */
    private static boolean isEnumerable(Molecule mol, int[][] SSSR) {
        IntVector v = new IntVector();
        for (int i = 0; i < SSSR.length; i++) {
            for (int j = 0; j < SSSR[i].length; j++) {
                v.addElement(SSSR[i][j]);
            }
        }
        int[] indexes = v.toArray();
        return EnumeratorFactory.isEnumerable(mol, indexes);
    }

    // assume that r contains a simple, direct or simple-opposite ring
    private static boolean isAromatic(MoleculeGraph union, int[] r) {
        // Pairs each atom with the one before it, starting from the last, so the closing bond is
        // checked too: for r = {3,5,7}, the bonds 7-3, 3-5 and 5-7 are tested, which needs r in
        // ring order.
        int j = r.length - 1;
        for (int i = 0; i < r.length; i++) {
            MolBond bond = union.getAtom(r[j]).getBondTo(union.getAtom(r[i]));
            if (bond.getType() != 4) {
                return false;
            }
            j = i;
        }
        return true;
    }

    // assume that r contains a simple, direct or simple-opposite ring
    private static void setAromatic(MoleculeGraph union, int[] r, int index) {
        int j = r.length - 1;
        for (int i = 0; i < r.length; i++) {
            MolBond bond = union.getAtom(r[j]).getBondTo(union.getAtom(r[i]));
            bond.setType(4);
            j = i;
        }
    }

    private static void markRing(MoleculeGraph union, int[] r) {
        markRing(union, r, BASE_RING_PROP);
    }

    /**
     * Marks with the value 1, the same value loadRingProperties uses; the unmark helpers write -1
     * instead.
     */
    private static void markRing(MoleculeGraph union, int[] r, String prop) {
        for (int i = 0; i < r.length; i++) {
            union.getAtom(r[i]).setQProp(prop, 1);
        }
    }

    private static void unmarkRing(MoleculeGraph union, int[] r, String prop) {
        for (int i = 0; i < r.length; i++) {
            union.getAtom(r[i]).setQProp(prop, -1);
        }
    }

    private static void unmark(MoleculeGraph union) {
        unmark(union, BASE_RING_PROP);
    }

    private static void unmark(MoleculeGraph union, String prop) {
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            union.getAtom(i).setQProp(prop, -1);
        }
    }

    /**
     * Debug only: writes a clone with the atoms of every ambiguous ring placed in atom set 'set'
     * and a RESULT property; export errors are printed, not thrown.
     */
    private void debugAmbiguous(Molecule mol, int[][] ambiguous, int set) {
        if (exporter != null) {
            mol = (Molecule)mol.cloneMolecule();
            MoleculeGraph union = mol.getGraphUnion();
            for (int i = 0; i < ambiguous.length; i++) {
                for (int j = 0; j < ambiguous[i].length; j++) {
                    union.getAtom(ambiguous[i][j]).setSetSeq(set);
                }
            }
            try {
                mol.clean(2, null);
                mol.setProperty("RESULT", "molecule");
                exporter.write(mol);
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }

    private void debugMol(Molecule mol) {
        if (exporter != null) {
            mol = (Molecule)mol.cloneMolecule();
            mol.setProperty("INPUT", "molecule");
            try {
                exporter.write(mol);
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a clone with every atom carrying prop placed in atom set 'set' and the atoms in
     * indexes given map number 1; callers use set 1 for the base structure and set 3 for
     * expansions.
     */
    private void debugProp(Molecule mol, String prop, int set, int[] indexes) {
        if (exporter != null) {
            mol = (Molecule)mol.cloneMolecule();
            MoleculeGraph union = mol.getGraphUnion();
            for (int i = union.getAtomCount() - 1; i >= 0; i--) {
                if (union.getAtom(i).getQProp(prop) != null) {
                    union.getAtom(i).setSetSeq(set);
                }
            }
            if (indexes != null) {
                for (int i = 0; i < indexes.length; i++) {
                    union.getAtom(indexes[i]).setAtomMap(1);
                }
            }
            try {
                mol.clean(2, null);
                exporter.write(mol);
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Names the result codes for the debug AROM property; any other value gives null.
     */
    private static String getAromString(int dlArom) {
        switch (dlArom) {
        case -1:
            return "Aliphatic";
        case -2:
            return "Aromatic";
        case -3:
            return "Unknown";
        }
        return null;
    }

}
