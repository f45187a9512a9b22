/*
 * Computes circular atom-environment fingerprints. Each atom first gets an integer identifier
 * hashed from chosen atom properties. Then, for each iteration up to half the diameter, the atom
 * gets a new identifier hashed from its previous one and its sorted (bond type, neighbour
 * identifier) pairs, together with the set of bonds the feature covers. generateInitialIdentifiers
 * must run first because it sets the per-call fields; performIterations fills the later rows, and
 * removeDuplications or generateAllIdentifiers reads the result. generate standardizes the
 * molecule, stores the deduplicated identifier set in the ECFP descriptor and optionally updates
 * statistics.
 */
package beldetia.descriptors;

import beldetia.jep.ChemJEP;
import beldetia.jep.context.AtomContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondClassifier;
import beldetia.util.iterator.IteratorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * Generator for the various ECFP/FCFP descriptors implemented as
 * {@link beldetia.descriptors.ECFP} class.
 * 
 */
public class ECFPGenerator extends MDGenerator implements Licensable {

    /**
     * Number of iterations, the diameter divided by two with integer division, so diameter 4 or 5
     * both give 2 and rows 0 to 2 exist.
     */
    private int maxIter;
    private int atomCount;
    private int bondCount;
    /**
     * True when bondCount is at most 64, so every bond index from 0 to 63 fits one bit of a long
     * mask.
     */
    private boolean smallFeatures;
    /**
     * Neighbour count per atom index, filled in step 0 and read by properties 1, 2 and 9 and to
     * size the ligand arrays; dropped after the iterations.
     */
    private int[] nbCount;
    /**
     * Flat feature table: row r starts at r * atomCount, and within a row the slot is the atom's
     * molecule index.
     */
    private Feature[] features;
    /**
     * Built only when standard property 10 (ring atom) is requested.
     */
    private BondClassifier classifier;
    private IteratorFactory itFactory;

    private String licenseEnvironment = "";

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("ECFP/FCFP", 
            licenseEnvironment);
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(
            "ECFP/FCFP", licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Always returns null; the result is written into descr itself, which must be an ECFP whose
     * parameters are ECFPParameters, or the casts fail.
     */
    @Override
    public String[] generate(Molecule mol, MolecularDescriptor descr) 
        throws MDGeneratorException {

        ECFPParameters params = (ECFPParameters) descr.getParameters();
        ECFP ecfp = (ECFP) descr;

        Molecule stdMol = params.standardize(mol);

        ecfp.fromIdentiferSet(generateIdentifierSet(stdMol, params));

        if (createStatistics) {
            updateStatistics(descr);
        }

        return null;
    }

    /**
     * Reads the identifier as an unsigned 32-bit value before the modulo, so negative hashes still
     * give non-negative positions; for example, id -1 becomes 4294967295, and modulo 1024 gives
     * 1023.
     */
    static int getBitPosition(int id, ECFPParameters params) {
        return (int) (((long)id & 0xFFFFFFFFL) % params.getModulo());
    }

    /**
     * Counts each set bit of the binary fingerprint; the mask starts at the lowest bit while b
     * counts down from 31, so bit 0 of word i is tallied at position 32*i+31.
     */
    @Override
    protected int calcFreqCount(MolecularDescriptor d) {
        ECFP ecfp = (ECFP) d;

        ecfp.requireBinaryVector();

        for (int i = 0; i < ecfp.fp.length; ++i) {
            int bi = 1;
            for (int b = 31; b >= 0; --b) {
                if ((ecfp.fp[i] & bi) != 0) {
                    freqCount[32 * i + b]++;
                }
                bi <<= 1;
            }
        }
    
        return ecfp.getBrightness();
    }

    /**
     * Seeds with the length, then for each element multiplies by 691 and XORs the element in,
     * letting int overflow wrap; the order of elements changes the result. For example, [1, 2]
     * gives 2, then 1383, then 955655.
     */
    private static int getHashCode(int[] array) {
        int result = array.length;
        for (int i : array) {
            result = (result * 691) ^ i;
        }
        return result;
    }

    /**
     * Same formula as the array version, applied to the list of initial atom properties.
     */
    private static int getHashCode(ArrayList<Integer> array) {
        int result = array.size();
        for (Integer i : array) {
            result = (result * 691) ^ i;
        }
        return result;
    }

    /**
     * Maps a property code to an integer for atom a at molecule index ix; an unknown code yields 0
     * but still adds an entry to the hashed list.
     */
    private int getStandardAtomProperty(int i, MolAtom a, int ix) {
        switch (i) {
            case 0:
                return a.getAtno();
            case 1:
                return nbCount[ix] + a.getImplicitHcount();
            case 2:
                return nbCount[ix] - a.getExplicitHcount();
            case 3:
                return a.getExplicitHcount() + a.getImplicitHcount();
            case 4:
                return a.getValence();
            case 5:
                return a.getCharge();
            case 6:
                // The mass is truncated toward zero, so 12.011 contributes 12.
                return (int) a.getMass();
            case 7:
                return a.getMassno();
            case 8:
                return a.hasAromaticBond() ? 1 : 0;
            case 9:
                return (nbCount[ix] == 1) ? 1 : 0;
            case 10:
                // Depends on classifier, which startInitialAtomIdCalc creates only when code 10 is
                // in the parameters.
                return classifier.isRingAtom(ix) ? 1 : 0;
            case 11:
                int mask = 64;
                return ((a.getFlags() & mask) != 0) ? 1 : 0;
            default:
                return 0;
        }
    }

    /**
     * Evaluates the expression against a fresh context for this atom; any exception leaves 0, and
     * the cast truncates toward zero, so 2.7 gives 2 and -1.5 gives -1.
     */
    private int getCustomAtomProperty(ChemJEP jep, Molecule m, int ix) {
        AtomContext ctx = new AtomContext();
        ctx.setMolecule(m);
        ctx.setAtom(ix);
        
        double val = 0;
        try {
            val = jep.evaluate_double(ctx);
        } catch (Exception e) {
            // evaluation failed: the property value stays 0
        }
        return (int) val;
    }

    // initialize bond classifier only if it will be needed
    private void startInitialAtomIdCalc(Molecule mol, 
        ECFPParameters params) {

        // Stops at the first code 10, so the molecule is classified only once.
        for (Integer i : params.stdProperties) {
            if (i == 10) {
                classifier = new BondClassifier();
                classifier.classify(mol);
                break;
            }
        }
    }

    // generate the initial atom identifier of an atom
    private int getInitialAtomId(Molecule mol, MolAtom atom, int index, 
        ECFPParameters params) {

        // Standard properties come first and custom ones after, each in parameter order;
        // reordering them changes every identifier.
        ArrayList<Integer> array = new ArrayList<Integer>();

        for (Integer i : params.stdProperties) {
            array.add(new Integer(getStandardAtomProperty(i, atom, index)));
        }
        for (ChemJEP jep : params.customProperties) {
            array.add(new Integer(getCustomAtomProperty(jep, mol, index)));
        }

        return getHashCode(array);
    }

    // data object to store neighbour data
    private static class LigandData implements Comparable {

        /**
         * Orders by bond type first and then by neighbour identifier, so the hashed neighbour list
         * does not depend on the order in which the atoms are stored.
         */
        int bond;
        int id;

        public LigandData(int bond, int id) {
            this.bond = bond;
            this.id   = id;
        }

        public int compareTo(Object o) {
            LigandData other = (LigandData) o;

            if (bond != other.bond) {
                return bond - other.bond;
            }
            if (id != other.id) {
                return (id < other.id) ? -1 : 1;
            }
            return 0;
        }
    }

    /*
     * A feature stores the set of bond indices it covers. Two kinds
     * are used:
     *
     *    - if the number of bonds is at most 64, all the bonds
     *      within a feature are stored in a single long number.
     *
     *    - otherwise a TreeSet stores the bond indices.
     */

    private static class Feature implements Comparable {

        /**
         * iter is the row, atom the molecule index and value the hashed identifier; both
         * subclasses override the set and compare methods.
         */
        int iter;
        int atom;
        int value;

        public Feature(int iter, int atom, int value) {
            this.iter  = iter;
            this.atom  = atom;
            this.value = value;
        }

        public void addToSet(int bond) {}
        public void addToSet(Feature other) {}

        public int compareTo(Object o) {
            return 0;
        }
    }

    private static class GeneralFeature extends Feature {

        TreeSet<Integer> set;
        /**
         * Hash of the bond set, left at 0 until updateHashCode runs just before sorting.
         */
        int hash;

        public GeneralFeature(int iter, int atom, int value) {
            super(iter, atom, value);

            set = new TreeSet<Integer>();
            hash = 0;
        }

        @Override
        public void addToSet(int bond) {
            set.add(bond);
        }

        @Override
        public void addToSet(Feature other) {
            // The other feature is always the same subclass, because smallFeatures is fixed for
            // the whole call.
            set.addAll(((GeneralFeature)other).set);
        }

        @Override
        public int compareTo(Object o) {
            GeneralFeature other = (GeneralFeature) o;

            // Sorting by hash first places equal bond sets next to each other, but unequal sets
            // can share a hash; step V resolves that by comparing the sets themselves.
            if (hash != other.hash) { return (hash < other.hash) ? -1 : 1; }
            if (iter != other.iter) { return iter - other.iter;            }
            if (value != other.value) {
                return (value < other.value) ? -1 : 1;
            }

            return 0;
        }

        /**
         * Uses the same 691 multiply-XOR formula over the bond indices in ascending order, seeded
         * with the set size.
         */
        public void updateHashCode() {
            hash = set.size();        
            for (Integer x : set) {   
                hash = (hash * 691) ^ x;
            }
        }
    }

    private static class SmallFeature extends Feature {

        long set;

        public SmallFeature(int iter, int atom, int value) {
            super(iter, atom, value);

            set = 0;
        }

        @Override
        public void addToSet(int bond) {
            // The index must be below 64, which smallFeatures guarantees; for example, bonds 0 and
            // 3 give mask 9.
            set = set | (1L << bond);
        }

        @Override
        public void addToSet(Feature other) {
            set = set | ((SmallFeature) other).set;
        }

        @Override
        public int compareTo(Object o) {
            SmallFeature other = (SmallFeature) o;

            // The masks are compared as signed longs, so a set holding bond 63 sorts first; equal
            // masks still end up adjacent.
            if (set != other.set) { return (set < other.set) ? -1 : 1; }
            if (iter != other.iter) { return iter - other.iter;        }
            if (value != other.value) {
                return (value < other.value) ? -1 : 1;
            }

            return 0;
        }
    }

    /* 
     * Step 0:
     * =======
     *
     *     init phase: count the neighbours of every atom and store
     *                 the initial atom identifiers as the features
     *                 of iteration 0
     *
     *     returns false if there are no atoms or the diameter
     *     is negative
     */

    private boolean generateInitialIdentifiers(Molecule mol, 
        ECFPParameters params) {

        // Runs before any state is touched, so the fields keep their previous values if it throws.
        checkLicense();

        maxIter = params.getDiameter() / 2;
        atomCount = mol.getAtomCount();
        bondCount = mol.getBondCount();
        smallFeatures = (bondCount <= 64);

        // maxIter is already set here, so generateAllIdentifiers can tell the two cases apart;
        // because integer division truncates toward zero, only a diameter of -2 or lower makes
        // maxIter negative.
        if (atomCount <= 0 || maxIter < 0) {
            return false;
        }

        itFactory = new IteratorFactory(mol, 14, 0);

        // For example, 10 atoms and diameter 4 give 3 rows of 10 slots; slots of atoms the
        // iterator does not yield stay null.
        features = new Feature[(maxIter + 1) * atomCount];
        Arrays.fill(features, null);

        nbCount = new int[atomCount];
        Arrays.fill(nbCount, 0);

        startInitialAtomIdCalc(mol, params);

        IteratorFactory.AtomIterator ait = itFactory.createAtomIterator();

        while (ait.hasNext()) {
            MolAtom a = ait.next();
            // Slots are addressed by molecule index, not by iteration order.
            int i = mol.indexOf(a);

            // The neighbour count must be stored before getInitialAtomId, because properties 1, 2
            // and 9 read nbCount[i].
            int cnt = 0;
            IteratorFactory.BondNeighbourIterator nit =
                itFactory.createBondNeighbourIterator(a);

            while (nit.hasNext()) {
                cnt++;
                nit.next();
            }
            nbCount[i] = cnt;

            int initId = getInitialAtomId(mol, a, i, params);

            // Iteration-0 features get an empty bond set.
            if (smallFeatures) {
                features[i] = new SmallFeature(0, i, initId);
            } else {
                features[i] = new GeneralFeature(0, i, initId);
            }
        }

        return true;
    }
    
    /*
     * Step I:
     * =======
     *
     *     iter phase: in each iteration a new feature is created for
     *                 every atom from its feature of the previous
     *                 iteration and the features of its neighbours
     */

    private void performIterations(Molecule mol) {

        // base points to the previous row and curr to the row being built; with 10 atoms,
        // iteration 2 reads from slot 10 and writes from slot 20.
        for (int iter = 1, base = 0, curr = atomCount; 
             iter <= maxIter;
             ++iter, base += atomCount, curr += atomCount) {

            IteratorFactory.AtomIterator ait = itFactory.createAtomIterator();

            while (ait.hasNext()) {
                MolAtom a = ait.next();
                int i = mol.indexOf(a);

                // Sized from step 0's count, which assumes the neighbour iterator yields the same
                // bonds again.
                LigandData[] ldata = new LigandData[nbCount[i]];
                int nc = 0;

                IteratorFactory.BondNeighbourIterator nit =
                    itFactory.createBondNeighbourIterator(a);

                while (nit.hasNext()) {
                    MolBond nb = nit.next();
                    MolAtom na = nb.getOtherAtom(a);

                    // Neighbour identifiers come from the previous row, so every atom in an
                    // iteration sees the same generation of values.
                    ldata[nc++] = new LigandData(
                        nb.getType(), features[base + mol.indexOf(na)].value);
                }
                Arrays.sort(ldata);

                /*
                 * Step II:
                 * ========
                 *
                 *     iter phase: the new identifier is the hash of the
                 *                 iteration number, the previous
                 *                 identifier of the atom and the sorted
                 *                 (bond type, neighbour identifier) pairs
                 */

                int[] hdata = new int[2 + 2 * ldata.length];
                
                // Including the iteration number keeps equal inputs at different radii apart; with
                // 3 neighbours the array holds 8 values.
                hdata[0] = iter;
                hdata[1] = features[base + i].value;

                for (int j = 0; j != ldata.length; ++j) {
                    hdata[2 * j + 2] = ldata[j].bond;
                    hdata[2 * j + 3] = ldata[j].id;
                }

                if (smallFeatures) {
                    features[curr + i] = new SmallFeature(iter, i, 
                        getHashCode(hdata));
                } else {
                    features[curr + i] = new GeneralFeature(iter, i, 
                        getHashCode(hdata));
                }

                /*
                 * Step III:
                 * =========
                 *
                 *     iter phase: the bond set of the new feature holds
                 *                 the bonds to the neighbours and the
                 *                 bond sets of the neighbours' features
                 *                 from the previous iteration
                 */

                IteratorFactory.BondNeighbourIterator nit1 =
                    itFactory.createBondNeighbourIterator(a);

                // Adds each direct bond plus the neighbour's bond set from the previous row, so
                // after iteration n the set holds every bond reachable within n bonds; at
                // iteration 1 the neighbour sets are still empty.
                while (nit1.hasNext()) {
                    MolBond nb = nit1.next();
                    MolAtom na = nb.getOtherAtom(a);

                    features[curr + i].addToSet(mol.indexOf(nb));
                    features[curr + i].addToSet(features[base + mol.indexOf(na)]);
                }
            }
        }
        // Cleared so that a later call rebuilds them, since startInitialAtomIdCalc assigns
        // classifier only when property 10 is present.
        nbCount = null; // release data no longer needed
        classifier = null;
    }

    /*
     * Step IV:
     * ========
     *
     *     final phase: collect the non-null features of all iterations
     *
     *     final phase: sort them by bond set (by the hash of the bond
     *                  set for general features), iteration and
     *                  identifier
     */

    private Set<Integer> removeDuplications() {

        int cnt = 0;
        for (Feature f : features) {
            if (f != null) {
                cnt++;
            }
        }

        // The hashes must be filled in before sorting, because GeneralFeature.compareTo reads
        // them.
        if (!smallFeatures) {
            for (Feature f : features) {
                if (f != null) {
                    ((GeneralFeature)f).updateHashCode();
                }
            }
        }
        
        Feature[] sortedFeatures = null;

        // When every slot is filled, the table is sorted in place, so row and atom indexing no
        // longer hold afterwards; nothing later in this call reads the table by slot.
        if (cnt == features.length) {
            sortedFeatures = features;
        } else {
            // copy only the non-null features
            sortedFeatures = new Feature[cnt];
            cnt = 0;
            for (Feature f : features) {
                if (f != null) {
                    sortedFeatures[cnt++] = f;
                }
            }
        }

        if (sortedFeatures.length == 0) {
            return new TreeSet<Integer>();
        }
        Arrays.sort(sortedFeatures);

        /*
         * Step V:
         * =======
         *
         *     final phase: drop features whose non-empty bond set
         *                  equals the bond set of an earlier feature
         *
         *     final phase: always keep the first encountered feature
         */

        Feature[] farray = new Feature[sortedFeatures.length];

        // Equal masks are adjacent after sorting, so comparing with the last kept feature is
        // enough; the first kept feature is the one with the lowest iteration, then the lowest
        // value.
        if (smallFeatures) {
            cnt = 0;
            farray[cnt++] = sortedFeatures[0];

            for (int i = 1; i != sortedFeatures.length; ++i) {
                Feature cf = sortedFeatures[i];

                // Features with an empty mask, those of iteration 0, are always kept.
                if (((SmallFeature) cf).set == 0 ||
                    (((SmallFeature) cf).set !=
                     ((SmallFeature) farray[cnt - 1]).set)) {
                    farray[cnt++] = cf;
                }
            }
        } else {
            cnt = 0;

            // block marks where the kept features sharing the current hash begin; each candidate
            // is compared against all of them to rule out a hash collision.
            int block = 0;
            farray[cnt++] = sortedFeatures[0];

            for (int i = 1; i != sortedFeatures.length; ++i) {
                Feature cf = sortedFeatures[i];

                if (((GeneralFeature) cf).hash ==
                    ((GeneralFeature) farray[block]).hash) {

                    if (!((GeneralFeature) cf).set.isEmpty()) {
                        boolean ins = true;

                        for (int j = block; j != cnt; ++j) {
                            if (((GeneralFeature) cf).set.equals(
                                    ((GeneralFeature) farray[j]).set)) {
                                ins = false;
                                break;
                            }
                        }

                        if (ins) {
                            farray[cnt++] = cf;
                        }
                    } else { 
                        // Empty bond sets are never treated as duplicates.
                        farray[cnt++] = cf; 
                    }
                } else {
                    // A new hash starts a new block.
                    block = cnt;
                    farray[cnt++] = cf;
                }
            }
        }

        /*
         * Step VI:
         * ========
         *
         *     final phase: insert final identifiers into the fset
         */

        TreeSet<Integer> fset = new TreeSet<Integer>();

        // Duplicate identifier values collapse here because the set keeps one of each.
        for (int i = 0; i != cnt; ++i) {
            fset.add(new Integer(farray[i].value));
        }

        return fset;
    }

    /**
     * Returns an empty set when there are no atoms or maxIter is negative.
     */
    Set<Integer> generateIdentifierSet(Molecule mol, ECFPParameters params) {
        if (!generateInitialIdentifiers(mol, params)) {
            return new TreeSet<Integer>();
        }
        performIterations(mol);
        
        Set<Integer> result = removeDuplications();
        return result;
    }

    /**
     * Returns one row per iteration with each atom's identifier before any deduplication; slots of
     * atoms that were never visited stay null.
     */
    Integer[][] generateAllIdentifiers(Molecule mol, ECFPParameters params) {
        if (!generateInitialIdentifiers(mol, params)) {
            // With a negative maxIter there are no rows; with no atoms there are maxIter + 1 empty
            // rows.
            if (maxIter < 0) return new Integer[0][0];

            Integer[][] result = new Integer[maxIter + 1][];
            for (int i = 0; i <= maxIter; i++) {
                result[i] = new Integer[0];
            }

            return result;
        }
        performIterations(mol);

        Integer[][] result = new Integer[maxIter + 1][];
        // base advances by one row per iteration, reading the same flat layout that
        // performIterations wrote.
        for (int i = 0, base = 0; i <= maxIter; i++, base += atomCount) {
            result[i] = new Integer[atomCount];

            for (int a = 0; a < atomCount; a++) {
                result[i][a] = 
                    (features[base + a] == null) ? 
                    null : new Integer(features[base + a].value);
            }
        }

        return result;
    }
}
