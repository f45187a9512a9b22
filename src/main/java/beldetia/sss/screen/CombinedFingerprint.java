package beldetia.sss.screen;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphFindAllRings;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jep.FingerprintGenerator;
import beldetia.marvin.modules.FindAllRings;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Combines similar and structural keys to create a fingerprint.
 * <pre>
 *
 * Example:
 *
 *  CombinedFingerprint cFP = new CombinedFingerprint(2, config, null, 32, 6, 2);
 *  int[] fp = cFP.getCombinedFingerprint(mh, null, false, true);
 *
 * </pre>
 *
 */
public final class CombinedFingerprint implements FingerprintGenerator {

    /** Number of integers (32 bits) stored in the structure keys fingerprint */
    private int numberOfInts = 0;

    /** Number of bits stored in the structure keys fingerprint */
    private int numberOfBits = 0;

    /** Number of structure keys in the fingerprint */
    private int keys = 0;

    /**
     * Bit  combined fingerprint vector, calculated using ring information
     */
    private int[] cfp = null;

    /**
     * Bit  combined fingerprint vector, calculated without using ring information.
     */
    private int[] cfp_noRings = null;

    /**
     * <t>true</t> if ring info was not calculated for the last molecule,
     * or the ring search reached its timeout.
     * <t>false</t> if ring info was calculated within the timeout.
     */
    private boolean ringInfoIncomplete = false;

    private boolean reactionMappingIncomplete = false;

    /** List of predefined molecules for bit-vector creation: Molecule objects */
    private ArrayList molecules = new ArrayList();
    /** List of predefined molecules for bit-vector creation: SMILES or SMARTS strings*/
    private ArrayList molStrings = new ArrayList();
    /** List of fingerprints for the predefined set of structures, one for with ring info, one without */
    private ArrayList fingerprints = new ArrayList();
    /** List of MolSearch objects to match the predefined molecules in the set. */
    private ArrayList searchers = new ArrayList();

    /** Number of 32bit integers in the combined fingerprint */
    private int cFPInts = 0;

    /** Number of backbone atoms for path counting */
    private int cFPPath = 0;

    /** Number of bits set for each path */
    private int cFPBits = 0;

    /**
     * Set to 'true' is the query is found to be an exact match
     * among the predefined set.
     * @see #getStructuralKeys(Molecule,String,boolean,boolean)
     */
    private boolean queryIsKey;

    /**
     * Set to <code>true</code> if the molecules in the dataset are to be treated as
     * queries.
     */
    private boolean smartsMode;

    private boolean reactionFP = false;


    /**
     * Constructor
     * @param numberOfInts The number of integers (32 bits) to be used for the structure prescreen fingerprint
     * @param config the structure key configuration
     * @param std Standardizer instance
     * @param cFPInts The number of 32 bit integers in the dynamic fingerprint.
     * @param cFPPath Max number of atoms defining a path
     * @param cFPBits Number of bits set for each path
     *
     * @throws java.io.IOException if an IOException occur while reading the configuration.
     */
    public CombinedFingerprint(int numberOfInts, String config, Standardizer std,
            int cFPInts, int cFPPath, int cFPBits) throws IOException {
        StrucFPConfig sc = new StrucFPConfig();
        sc.parseConfig(config);
        init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
    }

    public CombinedFingerprint(int numberOfInts, String config, Standardizer std,
            int cFPInts, int cFPPath, int cFPBits, boolean reactionFP) throws IOException {
        StrucFPConfig sc = new StrucFPConfig();
        sc.parseConfig(config);
        this.reactionFP = reactionFP;
        init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
    }

    /**
     * Constructor
     * @param numberOfInts The number of integers (32 bits) to be used for the structure prescreen fingerprint
     * @param structures InputStream with structures to build the structure keys
     * @param std Standardizer instance
     * @param smartsMode if the molecules read from file should be treated as queries
     * @param cFPInts The number of 32 bit integers in the dynamic fingerprint.
     * @param cFPPath Max number of atoms defining a path
     * @param cFPBits Number of bits set for each path
     *
     * @throws java.io.IOException if an IOException occur while reading the configuration.
     */
    public CombinedFingerprint(int numberOfInts, InputStream structures, Standardizer std,
            int cFPInts, int cFPPath, int cFPBits, boolean smartsMode) throws IOException {
        StrucFPConfig sc = new StrucFPConfig();
        sc.readMolecules(structures, smartsMode);
        init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
    }

    private void init(int numberOfInts, StrucFPConfig sc, Standardizer std,
            int cFPInts, int cFPPath, int cFPBits) {
        this.numberOfInts = numberOfInts;
        this.numberOfBits = FingerprintHandler.translateIntCountToBitCount(numberOfInts);
        this.cFPInts = cFPInts;
        this.cFPPath = cFPPath;
        this.cFPBits = cFPBits;

        molecules = sc.getMolecules();
        molStrings = sc.getMolStrings();
        smartsMode = sc.getSmartsMode();

        // Each key gets its fingerprints and a MolSearch at the same index, so molecules,
        // fingerprints, searchers and molStrings stay aligned by key index.
        for (int x = 0; x < molecules.size(); x++) {
            Molecule mol = (Molecule) molecules.get(x);
            //Standardize the key molecule in the same way as the target molecules will be standardized
            TableInfo.standardize(mol, std, false);
            // Key fingerprints are always computed with rings, but slot 0 still holds the no-ring
            // variant, so either one can be compared against a target.
            int[][] fingerprint = getFingerprints(mol, true, false);
            fingerprints.add(fingerprint);

            MolSearch ms = new MolSearch();
            ms.setQuery(mol);
            searchers.add(ms);
        }
        keys = molecules.size();
    }


    private int[][] getFingerprints(Molecule mol, boolean calcWithRings, boolean withBranchCalculation) {
        if (mol instanceof Supergraph) {
            calcWithRings = false;
            if (HomologyConstants.containsHomology(mol, false)) {
                // A supergraph with homology groups gets an all-ones (-1) fingerprint in both
                // slots, so it can never be screened out; ring search is also skipped for any
                // supergraph.
                int[][] res = new int[2][this.cFPInts];
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < this.cFPInts; j++) {
                        res[i][j] = -1;
                    }
                }
                return res;
            }
        }

        MulticenterTransform mct = new MulticenterTransform();
        mct.transformMulticenters(mol);

        // ScreenMol is given the size in bytes: 4 bytes per 32 bit int, so 16 ints become 64
        // bytes.
        ScreenMol screen = new ScreenMol(mol, this.cFPInts * 4);
        if (calcWithRings) {
            //Getting ring info
            FindAllRings allRingsSearcher = new SupergraphFindAllRings();
            allRingsSearcher.setGraph(mol);
            // The ring search results replace ringInfoIncomplete on every call; when the timeout
            // is reached, callers of getStructuralKeys compare no-ring fingerprints.
            allRingsSearcher.startRingSearch(14, false, 0, 50);
            int[][][] r = allRingsSearcher.getAromaticAndAliphaticRings();

            ringInfoIncomplete = allRingsSearcher.timeoutReached();

            screen.setRings(r[1], r[0]);
        } else {
            // Without a ring search the ring slot cannot be trusted, so the structural key step
            // falls back to the no-ring fingerprints.
            ringInfoIncomplete = true;
        }

        byte[][] fingerprints = screen.getFingerprints(this.cFPPath, this.cFPBits);
        // Multicenters are restored only after the fingerprint is built, because the caller's
        // molecule is changed in place during the calculation.
        mct.restoreMulticenters(mol);

        int[][] result = new int[2][];
        result[0] = convertBytesToInts(fingerprints[0]);
        result[1] = convertBytesToInts(fingerprints[1]);

        return result;
    }

    public static int[] convertBytesToInts(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // A trailing partial group of fewer than 4 bytes is dropped; null input gives null.
        int intCount = bytes.length / 4;
        int[] ints = new int[intCount];
        for (int i = 0; i < intCount; i++) {
            ints[i] = FingerprintHandler.getFingerprintInInt(bytes, i);
        }
        return ints;
    }

    public boolean queryIsKey() {
        return this.queryIsKey;
    }

    /**
     *
     * @param isSmarts treat molecule as SMARTS or not
     * @return the structural key bits matched by the molecule
     */
    public int[] getStructuralKeys(Molecule mol, String molString, boolean isSmarts, boolean queryMode) {
        // queryIsKey is reset on every call, so it only describes the most recent molecule.
        this.queryIsKey = false;
        int[] strucFP = new int[this.numberOfInts];
        int[] targetFP = null;

        if (this.reactionFP) {
            targetFP = new int[this.numberOfInts];
            // For reactions the target is a hashed form of the ring slot, and the ring flag is not
            // used to pick the target.
            targetFP = ReactionFingerprint.getChemicalHashedFingerprint(this.cfp, this.cfp.length);
        } else {
            // Slot 0 of each stored fingerprint is the no-ring variant and slot 1 the ring
            // variant; key and target must use the same variant, otherwise ring bits would make
            // the containment test fail falsely.
            targetFP = this.ringInfoIncomplete ? this.cfp_noRings : this.cfp;
        }

        for (int x = 0; x < keys; x++) {
            int[][] keyFPs = (int[][]) this.fingerprints.get(x);
            int[] keyFP = this.ringInfoIncomplete ? keyFPs[0] : keyFPs[1];
            // The cheap bit containment test runs first; the costlier string or substructure check
            // runs only for keys whose fingerprint could be contained.
            if (FingerprintHandler.targetContainsQuery(keyFP, targetFP)) {
                boolean hit = false;
                // An exact string match counts only when the string kind (SMARTS or not) agrees
                // with how the keys were read, and it marks the query as a key without running a
                // search.
                if (molString != null && isSmarts == this.smartsMode && molString.trim().equals(((
                        String) this.molStrings.get(x)).trim())) {
                    //found a match by exact string matching
                    hit = true;
                    this.queryIsKey = true;
                } else {
                    //Query Molecule comparison with the prescreen set
                    MolSearch ms = (MolSearch) this.searchers.get(x);
                    try {
                        // Query molecules are matched with exact query atom and bond matching so a
                        // key only hits when its query features are equal, not merely compatible.
                        if (mol.isQuery()) {
                            ms.setExactQueryAtomMatching(true);
                            ms.setExactBondMatching(true);
                        } else {
                            ms.setExactQueryAtomMatching(false);
                            ms.setExactBondMatching(false);
                        }

                        ms.setTarget(mol);
                        hit = ms.isMatching();

                        if (queryMode && hit && !this.queryIsKey) {
                            //check for an exact match
                            ms.setSearchType(5);

                            if (ms.isMatching()) {
                                this.queryIsKey = true;
                            }
                            ms.setSearchType(2);
                        }
                    } catch (SearchException e) {
                        e.printStackTrace();
                    }
                }

                if (hit) {
                    // Key index x wraps modulo the bit count, so with more keys than bits, several
                    // keys share one bit. For example, with 64 bits, key 70 sets bit 6 of int 0.
                    int bitToSet = x % this.numberOfBits;
                    int intToSet = bitToSet / 32;
                    int bitIndex = bitToSet % 32;

                    int theInt = strucFP[intToSet];
                    theInt |= (1 << bitIndex);
                    strucFP[intToSet] = theInt;
                }
            }
        }

        return strucFP;
    }

    /**
     * Returns the full Combined Fingerprint, which is the concatenation
     * of the dynamic and structural fields.
     * @param mol the molecule to create the fingerprint for
     * @return the combined fingerprint
     */
    public int[] getFingerprint(Molecule mol) {
        return getCombinedFingerprint(mol, null, false, true, true);
    }

    /**
     * Builds a fingerprint for the molecule using the BeldeTia internal bond path counter.
     * If there are predefined molecules for structural keys, then the keys are appended to the
     * returned array.
     *
     * @param mh The molecule for which the bitset to be return
     * @param queryMode if true, also checks whether the molecule is an exact match of a key.
     * if false only true or false SSS is performed.
     * @return the fingerprint
     */
    public int[] getCombinedFingerprint(MolHandler mh, String molString, boolean isSmarts, boolean queryMode) {
        return getCombinedFingerprint(mh.getMolecule(), molString, isSmarts, queryMode, true);
    }

    public int[] getCombinedFingerprint(Molecule mol, String molString, boolean isSmarts, boolean queryMode,
            boolean withBranchCalculation) {
        int[][] cfp = getCombinedFingerprints(mol, molString, isSmarts, queryMode, true, withBranchCalculation);
        // Only the ring variant (slot 1) is returned.
        return cfp[1];
    }

    /**
     *Use queryIsKey() to check if a query was a key immediately after computing
     * the combined fingerprint.
     *
     * @param molString string representation of the the molecule for which the fingerprint needs to be created.
     * @param isSmarts are the string SMARTS or not.
     * @return the dynamic fingerprint without and with ring information, each concatenated
     * with the bits representing the matched structural keys if structural keys are used.
     */
    public int[][] getCombinedFingerprints(Molecule mol, String molString, boolean isSmarts, boolean queryMode,
            boolean withRings, boolean withBranchCalculation) {
        int[][] fingerprints = null;
        reactionMappingIncomplete = false;
        //fingerprint needs the molecule, but the string match only uses the string!
        mol = transformPolymers(mol);
        if (this.reactionFP) {
            fingerprints = getReactionFingeprints(mol);
        } else {
            fingerprints = getFingerprints(mol, withRings, withBranchCalculation);
        }
        // Both results are kept in fields because getStructuralKeys reads them instead of taking
        // them as arguments, so this assignment must come first.
        this.cfp = fingerprints[1];
        this.cfp_noRings = fingerprints[0];

        // With no structural key ints, the dynamic fingerprints are returned alone and no key is
        // checked.
        if (this.numberOfInts < 1) {
            this.queryIsKey = false;
            return fingerprints;
        }

        int[] strucFP = getStructuralKeys(mol, molString, isSmarts, queryMode);
        // Each result is the dynamic part followed by the same structural key ints; slot 0 is the
        // no-ring variant and slot 1 the ring variant.
        int[] result0 = new int[this.cfp_noRings.length + strucFP.length];
        System.arraycopy(this.cfp_noRings, 0, result0, 0, cfp_noRings.length);
        System.arraycopy(strucFP, 0, result0, this.cfp_noRings.length, strucFP.length);

        int[] result1 = new int[cfp.length + strucFP.length];
        System.arraycopy(this.cfp, 0, result1, 0, cfp.length);
        System.arraycopy(strucFP, 0, result1, this.cfp.length, strucFP.length);

        int[][] result = new int[2][];
        result[0] = result0;
        result[1] = result1;
        return result;
    }

    /**
     * The concatenated Combined Fingerprint can be re-calculated using the lower
     * level getters like {@link #getCombinedFingerprint(Molecule, String, boolean, boolean, boolean)}.
     * In order to re-calculate a full FP matching the previous one the molecule has to be cloned
     * and transformed with the polymer matcher.
     * @param originalMol the original mol in the FP cache
     * @return the transformed molecule or the original if it has no polymer Sgroup.
     */
    private Molecule transformPolymers(Molecule originalMol) {
        if (PolymerUtil.hasPolymerSgroup(originalMol)) {
            Molecule transformedMol = originalMol.cloneMolecule();
            PolymerMatcher pm = new PolymerMatcher();
            pm.setQuery(transformedMol);
            pm.setFingerprintOptions();
            pm.transform(true);
            return transformedMol;
        }
        return originalMol;
    }

    private int[][] getReactionFingeprints(Molecule mol) {
        ReactionFingerprint rfp = new ReactionFingerprint();
        RFParameters rfParam = new RFParameters();
        rfParam.setBitCount(this.cFPBits);
        rfParam.setBondCount(this.cFPPath);
        // Length is in bits: 32 per int, so with 16 ints the fingerprint has 512 bits.
        rfParam.setLength(this.cFPInts * 32);
        rfp.setParameters(rfParam);
        try {
            rfp.generate(mol);
        } catch (MDGeneratorException e) {
            e.printStackTrace();
            // A generator failure is rethrown unchecked with only the message kept.
            throw new RuntimeException(e.getMessage());
        }
        reactionMappingIncomplete = rfp.isReactionMappingIncomplete();
        byte[] fpByte = rfp.toData();
        int[] fp = convertBytesToInts(fpByte);
        // A reaction fingerprint has no ring variant, so the same array fills both slots.
        return new int[][]{fp, fp};
    }

    public boolean isRingInfoIncomplete() {
        return ringInfoIncomplete;
    }

    public boolean isReactionMappingIncomplete() {
        return reactionMappingIncomplete;
    }

    private static void printFP(int[] fp) {
        for (int x = 0; x < fp.length * 32; x++) {
            int idx = x / 32;
            int bitIdx = x % 32;
            // Bits print from the high bit of each int down, so the output order is the reverse of
            // the setting order used in getStructuralKeys.
            int bit = (fp[idx] & (1 << (31 - bitIdx))) > 0 ? 1 : 0;
            System.err.print(bit);
        }
        System.err.println("");
    }

    public static void main(String[] args) throws Exception {
        String keysFile = args[0];
        String molsFile = args[1];

        // One int of structural keys (32 bits) is used, with keys read in SMARTS mode and a 16 int
        // dynamic part.
        CombinedFingerprint sk = new CombinedFingerprint(1, new FileInputStream(keysFile), null, 16, 6, 2, true);

        MolInputStream mis = new MolInputStream(new FileInputStream(molsFile));
        MolImporter molimp = new MolImporter(mis);

        while (true) {
            Molecule mol = new RgMolecule();
            if (!molimp.read(mol)) {
                break;
            }
            TableInfo.standardize(mol, null, true);
            int[] fp = sk.getCombinedFingerprint(new MolHandler(mol), null, false, true);
            printFP(fp);
        }
    }
}
