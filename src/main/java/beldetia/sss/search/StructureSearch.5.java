package beldetia.sss.search;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.BondClassifier;
import beldetia.util.Dumper;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;
import beldetia.util.RingClassifier;
import java.util.logging.Level;
import java.util.logging.Logger;

class StructureSearch extends Search {

    /**
     * init mode; 2: query (pseudoatoms are initialized too)
     */
    private int initMode = 1;

    /**
     * atom types
     */
    int[] matom;

    /**
     * #atoms INCLUDING pseudoatoms
     */
    protected int matomLength = -1;

    /**
     * map between query and target atoms (queryAtoms * strAtoms dimensional)
     */
    private boolean[] map;
    private IntVector zeroedMapIdx;
    private int[] zmapIdxPos;

    /**
     * index of actual atom mapping
     */
    protected int[] idx;

    boolean hasQueryProperty = false;

    /**
     * original atoms
     */
    MolAtom[] atoms;
    int atomsLength = -1;

    /**
     * translation between the atom and atom indices (atom(i) == atoms[atom_indices[i]])
     */
    int[] atomIdxInAtomsArray;
    protected int[] idxAtomInMatomArray;
    protected int idxAtomInMatomArrayLength = -1;

    /**
     * information about bond(i)
     */
    int[] bondidx;

    /**
     * atoms incidental to bond(i)
     */
    int[] bto;

    /**
     * number of elements in the atom list of each atom
     */
    private int[] lstcnt;

    /**
     * number of hydrogens
     */
    int[] hcount;
    protected int hcountLength = -1;

    /**
     * number of connections of each atom
     */
    int[] connection;
    private int connectionLength = -1;

    //for subsitutent atom counts
    int[] explConnection;
    private int explConnectionLength = -1;

    /**
     * valence of each atom
     */
    int[] valence;
    private int valenceLength = -1;
    //--------- query property vectors

    /**
     * ring count of each atom
     */
    int[] ringCount;
    private int ringCountLength = -1;

    /**
     * smallest ring each atom is member of
     */
    int[] smallestRingSize;
    private int smallestRingSizeLength = -1;

    /**
     * substitution count of each atom
     */
    private int[] substCount;
    private int substCountLength = -1;

    /**
     * ring atom bond count of each atom
     */
    int[] ringBondCount;
    private int ringBondCountLength = -1;

    /**
     * number of target atoms (columns of the map)
     */
    protected int strAtoms = 0;

    /**
     * real number of query atoms
     */
    int qryAtoms = 0;

    /**
     * the query side of the search
     */
    protected StructureSearch sub;

    /**
     * depth in seaching ..
     */
    int depth;

    /**
     * true if this structure is the query
     */
    protected boolean _IAmTheQuery = false;

    /**
     * is set to true during start of a recursion step, and is false if any match is found
     */
    protected boolean foundZeroLineInMap = false;

    /**
     * When false, a query row with no candidates does not stop initMaps.
     */
    boolean isZeroLineProhibited = true;

    /**
     * reference to the molecule
     */
    protected Molecule molecule;

    private boolean optIsPerfectSearch = false;
    private boolean optIsExactQueryAtomMatching = false;

    /**
     * indicates which features are needed during target atom initalization
     */
    InitializationIndicator targetInit = new InitializationIndicator();

    RingClassifier targetRingClassifier = null;

    private int[] componentLevelGrouping = null;
    private int componentLevelGroupingLength = -1;

    /**
     * in some cases where stereo-matches are present: with relabled hydrogens this will help
     */
    boolean needToRepeatChiralCheck = false;

    /**
     * original query molecule before rearranging (null if the query was not rearranged)
     */
    private Molecule origQuery;

    /**
     * queryRearrangedToOrig[i] = j  ...  i. moleculaban (degree sorted order) levo atom eredetileg j.
     */
    private int[] queryRearrangedToOrig;

    /**
     * queryOrigToRearranged[i] = j  ...  i. atommolekulaban szerepelo atom he a degree-sorted order-ben j.
     */
    private int[] queryOrigToRearranged;

    /**
     * <code>true</code> if a search operation is interrupted by e.g. timeout.
     */
    protected volatile boolean stopping = false;
    private int[] lPCount;
    private IntVector lpIndices;
    private static final Logger logger = Logger.getLogger(StructureSearch.class.getName() + ".general");
    private static final Logger duplicateLogger = Logger.getLogger(StructureSearch.class.getName() + ".duplicate");


    /**
     * Initializes the target arrays needed by the query properties of {@link #sub} (e.g. H count,
     * ring count, substitution count).
     */
    private void initTargetForQueryProperties() throws SearchException {
        //do nothing if no query atom propery in the query
        if (!sub.hasQueryProperty) {
            // With no query properties in the query, none of these target arrays are built or
            // refreshed, and their length fields keep their earlier values.
            return;
        }

        //ok, do query property init

        //CONNECTION
        if (targetInit.isConnectionNeeded) {
            connection = ArrayTools.initArray(connection, matomLength);
            connectionLength = matomLength;
        }
        //VALENCE
        if (targetInit.isValenceNeeded) {
            valence = ArrayTools.initArray(valence, matomLength);
            valenceLength = matomLength;
        }
        //HYDROGEN COUNT
        if (targetInit.isHydrogenCountNeeded) {
            hcount = ArrayTools.initArray(hcount, matomLength);
            hcountLength = matomLength;
        }
        //RING COUNT
        if (targetInit.isRingCountNeeded) {
            // These arrays are zero-filled because they are built by counting or use 0 as "not yet
            // set"; the arrays above are written directly per atom.
            ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, 0);
            ringCountLength = matomLength;
        }
        //SMALLEST RING SIZE
        if (targetInit.isRingSizeNeeded) {
            smallestRingSize = ArrayTools.initArrayAndFill(smallestRingSize, matomLength, 0);
            smallestRingSizeLength = matomLength;
        }
        //SUBSTITUENT ATOM COUNT
        if (sub.substCountLength != -1) {//if in query included - it will be created here
            substCount = ArrayTools.initArrayAndFill(substCount, matomLength, 0);
            substCountLength = matomLength;
        }
        //EXPLICIT SUBSTITUENT ATOM COUNT
        if (sub.explConnectionLength != -1) {//if in query included - it will be created here
            explConnection = ArrayTools.initArrayAndFill(explConnection, matomLength, 0);
            explConnectionLength = matomLength;
        }
        //RBC
        if ((sub.ringBondCountLength != -1) || (targetInit.isRingBondCountNeeded)) {
            ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, matomLength, 0);
            ringBondCountLength = matomLength;
        }
        //if neither RING COUNT nor RING SIZE needed, no need to calculate SSSR rings
        int[][] rings = (targetInit.isRingCountNeeded || targetInit.isRingSizeNeeded) ? molecule.getSSSR() : null;
        //
        //COMPONENT LEVEL GROUPING
        if (targetInit.isComponentNumberNeeded) {
            componentLevelGrouping = ArrayTools.initArrayAndFill(componentLevelGrouping, matomLength, -1);
            componentLevelGroupingLength = matomLength;

            //target
            int[] fragIds = molecule.getFragIds();

            // A pseudoatom has no fragment of its own, so it takes the fragment id of the atom at
            // the other end of its bond. A pseudoatom bonded to another pseudoatom cannot be
            // placed and stops the search.
            for (int l = 0; l < componentLevelGroupingLength; l++) {
                if (atomIdxInAtomsArray[l] == -1) {//pseudoatom

                    int nextAtom = bto[bondidx[l]];

                    //pseudoatom is disconnected
                    if (atomIdxInAtomsArray[nextAtom] == -1) {

                        throw new SearchException("Error at CLG.");

                    }

                    componentLevelGrouping[l] = fragIds[atomIdxInAtomsArray[nextAtom]];

                } else {
                    componentLevelGrouping[l] = fragIds[atomIdxInAtomsArray[l]];
                }
            }

        }

        //TARGET ring matrix
        if (targetInit.isRingMembershipNeeded) {
            targetRingClassifier = getTargetRingClassifier();
            targetRingClassifier.classify(molecule);
        }


        if (sub.hasLP) {
            initLPTarget();
        }


        //FILL UP ARRAYS
        int j = 0;
        // j advances only for atoms that are not skipped, so the property arrays are packed by
        // that running count, not by atom index i.
        for (int i = 0; i < atomsLength; i++) {
            MolAtom atom = atoms[i];

            if ((idxAtomInMatomArray[i] == -1) || isNonInitH(atom.getAtno())) {
                continue;
            }

            //connection
            if (targetInit.isConnectionNeeded) {
                // Implicit hydrogens count as connections here, so a carbon with no explicit bonds
                // and 4 implicit hydrogens gets 4.
                connection[j] = atom.getBondCount() + atom.getImplicitHcount();
            }
            //valence
            if (targetInit.isValenceNeeded) {
                valence[j] = atom.getValence();
            }
            //hcount
            if (targetInit.isHydrogenCountNeeded) {
                hcount[j] = atom.getImplicitHcount() + atom.getExplicitHcount();
            }

            if (rings != null) {
                for (int k = 0; k < rings.length; k++) {
                    int m = 0;
                    for (; m < rings[k].length; m++) {
                        // Ring entries are molecule atom indices, which match i because atoms[i]
                        // is molecule.getAtom(i). The break counts each ring at most once per
                        // atom.
                        if (rings[k][m] == i) {
                            if (targetInit.isRingCountNeeded) {
                                ringCount[j]++;
                            }
                            if (targetInit.isRingSizeNeeded) {
                                // The size is written only while it is still 0, so the first ring
                                // in getSSSR order that holds the atom sets the value. Atoms in no
                                // ring keep 0.
                                if (smallestRingSize[j] == 0) {
                                    smallestRingSize[j] = rings[k].length;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            //fill substitution array at last
            if (substCountLength > 0) {
                substCount[j] = getSubstitutionCount(atom);
            }

            //fill subsitution array at last
            if (explConnectionLength > 0) {
                explConnection[j] = getSubstitutionCount(atom);
            }

            //RBC
            if (ringBondCountLength > 0) {
                ringBondCount[j] = 0;

                int bondCount = atom.getBondCount();
                for (int l = 0; l < bondCount; l++) {
                    int atomidx = molecule.indexOf(atom);
                    int neighidx = molecule.indexOf(atom.getLigand(l));
                    if (targetRingClassifier.isRingBond(atomidx, neighidx)) {
                        ringBondCount[j]++;
                    }
                }

            }

            j++;
        }

        //PSEUDOATOMS
        if (initMode == 2) {//ie query

            // In query mode pseudoatoms occupy the matom slots after the real atoms and count as
            // one connection with valence 1.
            for (int i = atomsLength; i < matomLength; i++) {
                //connection
                if (targetInit.isConnectionNeeded) {
                    connection[i] = 1;
                }
                //valence
                if (targetInit.isValenceNeeded) {
                    valence[i] = 1;
                }
            }

        }


    }

    /**
     * Counts every neighbour except plain hydrogen (atomic number 1 with mass number 0), so
     * isotopic hydrogen such as [2H] does count. A carbon bonded to two carbons, one H and one
     * [2H] gives 3. Implicit hydrogens are not in the connection table and never count.
     */
    int getSubstitutionCount(MolAtom atom) throws SearchException {
        int ret = 0;
        int atomiInMol = molecule.indexOf(atom);
        int[] ctabForAtom = molecule.getCtab()[atomiInMol];
        for (int l = 0; l < ctabForAtom.length; l++) {
            MolAtom nAtom = molecule.getAtom(ctabForAtom[l]);
            if (nAtom.getAtno() != 1 || nAtom.getMassno() != 0) {//[1H]
                ret++;
            }
        }
        return ret;
    }


    protected RingClassifier getTargetRingClassifier() {
        return new BondClassifier();
    }


    /**
     * Each explicit lone-pair atom adds one to every neighbour that has a matom slot. Setting
     * hasQueryProperty makes the target build its property arrays.
     */
    private void initLPQuery() {
        hasQueryProperty = true;

        lPCount = ArrayTools.initArrayAndFill(lPCount, matomLength, 0);

        for (int l = 0; l < lpIndices.size(); l++) {
            int i1 = lpIndices.elementAt(l);
            MolAtom atom = atoms[i1];
            int edgeCount = atom.getBondCount();
            // An isolated lone pair only triggers a warning and adds nothing.
            if (edgeCount == 0) {
                System.err.println("Structural Search: WARNING! Isolated lone pair is not supported!");
            }
            int nIndex, nIndInMatom;
            for (int i = 0; i < edgeCount; i++) {
                nIndex = molecule.indexOf(atom.getLigand(i));
                nIndInMatom = idxAtomInMatomArray[nIndex];
                if (nIndInMatom != -1) {
                    lPCount[nIndInMatom]++;
                }
            }

        }

    }


    /**
     * Starts from the lone pair count the molecule reports per atom, then adds one per explicit
     * lone-pair neighbour, so both kinds are summed. Entries are indexed by matom position, and
     * slots without an atom index start at 0.
     */
    private void initLPTarget() {
        lPCount = ArrayTools.initArrayAndFill(lPCount, matomLength, 0);

        for (int i = 0; i < matomLength; i++) {
            int atomIdx = atomIdxInAtomsArray[i];
            if (atomIdx >= 0) {
                lPCount[i] = molecule.getLonePairCount(atomIdx);
            }
        }

        //based on the explicitly defined lone pairs in the molecule
        if (lpIndices != null) {
            for (int l = 0; l < lpIndices.size(); l++) {
                int i1 = lpIndices.elementAt(l);
                MolAtom atom = atoms[i1];
                int edgeCount = atom.getBondCount();
                if (edgeCount == 0) {
                    System.err.println("Structural Search: WARNING! Isolated lone pair is not supported!");
                }
                int nIndex, nIndInMatom;
                for (int i = 0; i < edgeCount; i++) {
                    nIndex = molecule.indexOf(atom.getLigand(i));
                    nIndInMatom = idxAtomInMatomArray[nIndex];
                    if (nIndInMatom != -1) {
                        lPCount[nIndInMatom]++;
                    }
                }

            }
        }
    }


    /**
     * Inits the atoms - in query mode the query atoms are rearranged first unless the query order is to be kept.
     */
    private void initAtoms() throws SearchException {
        // The query is rearranged at most once, because origQuery stays set after the first call;
        // keepQueryOrder skips the step entirely.
        if ((_IAmTheQuery) && (origQuery == null) && !searchOptions.isKeepQueryOrder()) { //still not rearranged

            //original order in atom array
            AtomRearranger ar = new AtomRearranger(molecule);
            this.origQuery = molecule;
            Molecule mol = ar.getRearrangedMolecule();
            // When the rearranger returns the same molecule, all mapping arrays stay null, so
            // later lookups treat the query as not rearranged.
            if (mol == this.molecule) { //do not rearrange
                this.origQuery = null;
                this.queryRearrangedToOrig = null;
                this.queryOrigToRearranged = null;
            } else {
                //rearrange
                this.molecule = mol;

                this.queryRearrangedToOrig = ar.getNewToOld();
                this.queryOrigToRearranged = ar.getOldToNew();

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Orig->Rearranged (0-based): " + Dumper.dumpIntArray(this.queryOrigToRearranged));
                }

            }

        } // if

        int ac = molecule.getAtomCount();

        // The atom array is reused when it is large enough. The tail past the atom count is nulled
        // so no atom of an earlier, larger molecule lingers.
        if ((atomsLength == -1) || (atoms.length < ac)) {
            atoms = new MolAtom[ac];
        }

        atomsLength = ac;

        for (int i = 0; i < ac; i++) {
            atoms[i] = molecule.getAtom(i);
        }

        for (int j = ac; j < atoms.length; j++) {
            atoms[j] = null;
        }

        if (_IAmTheQuery) {
            if (!optIsExactQueryAtomMatching) {
                try {
                    // Parse errors while building the SMARTS trees are rethrown as
                    // SearchException. Exact query atom matching skips this step.
                    SmartsAtomMatcher.prepareSMARTSTrees(this);
                    SmartsAtomMatcher.analyseTrees(this, targetInit);
                } catch (ParseException e) {
                    throw new SearchException(e);
                }
            }
        }
    }


    /**
     * A negative value keeps the buffer content and only pads it; value 7 with length 3 gives "7
     * ".
     */
    private void fillWithSpaces(StringBuffer sb, int value, int length) {
        if (value >= 0) {
            sb.setLength(0);
            sb.append(value);
        }
        while (sb.length() < length) {
            sb.append(" ");
        }
    }


    /**
     * Without a logger the map goes to standard error piece by piece; with one it is built into a
     * single string and logged at FINEST. In perfect search mode, diagonal cells print as "(T)" or
     * "(.)".
     */
    private void printMap(Logger maplogger) {
        int itemLength = 3;

        StringBuffer sb = new StringBuffer(itemLength + 3);
        StringBuffer wholeSb = maplogger != null ? new StringBuffer() : null;

        print("\n", wholeSb);
        sb.setLength(0);
        fillWithSpaces(sb, -1, itemLength);
        print("  " + sb + " Target atoms\n", wholeSb);
        print("  " + sb + " [ ", wholeSb);
        for (int i = 0; i < strAtoms; i++) {
            fillWithSpaces(sb, i, itemLength);
            print(sb + " ", wholeSb);
        }
        print("]\n", wholeSb);

        //MAP
        print("Query atoms\n", wholeSb);
        for (int i = 0; i < qryAtoms; i++) {

            fillWithSpaces(sb, i, itemLength);
            print("  " + sb + " [ ", wholeSb);
            for (int j = 0; j < strAtoms; j++) {
                sb.setCharAt(0, getMap(i, j) ? 'T' : '.');
                sb.setLength(1);

                //print additional info for perfect search mode
                if (optIsPerfectSearch) {
                    if (i == j) {
                        sb.append(')');
                        sb.insert(0, '(');
                    } else {
                        sb.insert(0, ' ');
                    }
                }

                fillWithSpaces(sb, -1, itemLength);
                print(sb + " ", wholeSb);
            }
            print("]\n", wholeSb);
        }

        print("\n", wholeSb);

        //IDX
        print("depth = " + depth + "\n", wholeSb);
        print("idx = [", wholeSb);
        for (int l = 0; l < depth; l++) {
            print(idx[l] + " ", wholeSb);
        }
        print("]\n", wholeSb);

        if ((maplogger != null) && (wholeSb != null)) {
            maplogger.finest(wholeSb.toString());
        }
    }


    private void print(String string, StringBuffer wholeSb) {
        if (wholeSb == null) {
            System.err.print(string);
        } else {
            wholeSb.append(string);
        }
    }


    protected void initMaps() throws SearchException
    {
        // InitMaps() fills up idx and map map structures

        idx = ArrayTools.initArray(idx, qryAtoms);

        // The map is a row-major matrix: pair (i, j) sits at i * strAtoms + j. With 3 query and 5
        // target atoms it has 15 entries, and pair (1, 2) is at index 7. The fill loop below walks
        // k in this same order.
        int mapLength = qryAtoms * strAtoms;

        // MAP (queryAtoms * strAtoms dimensional)
        map = ArrayTools.initArray(map, mapLength);

        initMapStack();
        needToRepeatChiralCheck = false;

        // Every pair starts as a candidate. Pre-match clearing then turns pairs off, and the fill
        // loop compares only pairs that are still true, so those exclusions survive.
        for (int i = 0; i < mapLength; i++) {
            map[i] = true;
        }

        //clear preset pairs
        for (int i = 0; i < preMatchLength; i++) {
            int tAtom = preMatchTargetAtoms[i];
            int qAtom = preMatchQueryAtoms[i];

            if ((qAtom >= sub.idxAtomInMatomArrayLength) || (qAtom < 0)) {
                continue;
            }
            if ((tAtom >= idxAtomInMatomArrayLength) || (tAtom < 0)) {
                continue;
            }

            // Pre-match query indices come in the original query order, so they must be turned
            // into the rearranged order before the matom lookup. The range check above runs on the
            // untranslated index.
            if (sub.origQuery != null) { //in case the query was rearranged
                qAtom = sub.queryOrigToRearranged[qAtom];
            }

            qAtom = sub.idxAtomInMatomArray[qAtom];
            tAtom = idxAtomInMatomArray[tAtom];

            if ((-1 != qAtom) && (-1 != tAtom))//in case the given atom is a pseudoatom than no need for clearing
            {
                clearRowColumn(qAtom, tAtom);
            }
        }

        //filling up map from the atoms by comparing query[ i ] to the target's each (j) atom
        int k = 0;
        for (int i = 0; i < qryAtoms; i++) {

            idx[i] = 0;
            foundZeroLineInMap = true;

            // The volatile flag is polled once per query row, and returning here leaves the map
            // incomplete.
            if (stopping) {
                return;
            }

            for (int j = 0; j < strAtoms; j++) {

                if (map[k]) {
                    map[k] = compareAtoms(i, j);
                }

                if (map[k]) {
                    map[k] = compareHydrogens(i, j);
                }

                logDuplicateFailure(i, j);

                if (map[k]) {
                    foundZeroLineInMap = false;
                }

                k++;
            }

            // A query row with no candidate target means no mapping can exist. The method returns
            // with the map half filled and without running initHomology or pushMap.
            if (foundZeroLineInMap && isZeroLineProhibited) {//Exit from map filling if there is a zeroline
                if (searchOptions.verbose) {
                    System.err.println("Found zero line during filling. Exiting..");
                    printMap(null);
                }
                return;
            }

        }

        //dump matrix at highest log level
        if (searchOptions.verbose || logger.isLoggable(Level.FINEST)) {
            String[] str = new String[]{
                                "Query:" + getQueryAsString(),
                                "Target:" + getTargetAsString(),
                                "",
                                "Compared atoms:"
                        };

            for (String logStr : str) {
                if (searchOptions.verbose) {
                    System.err.println(logStr);
                }
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(logStr);
                }
            }

            if (searchOptions.verbose) {
                printMap(null);
            }
            if (logger.isLoggable(Level.FINEST)) {
                printMap(logger);
            }
        }

        //************************************* Refining ('till we can)
        while (refine()) {
            ;
        }
        if (searchOptions.verbose) {
            System.err.println("Refined:");
            printMap(null);
        }
        //************************************* Refined

        //Exit from map filling if there is a zeroline (i.e. after refining) ..

        if (foundZeroLineInMap && isZeroLineProhibited)
        {
            if (searchOptions.verbose) {
                System.err.println("Found zero line during refining. Exiting..");
            }
            return;
        }
        //************************************* INITIALIZING ZERO LINE i.e. D = 0
        this.initHomology();
        if (searchOptions.verbose) {
            System.err.println("After HomologyInit:");
            printMap(null);
        }
        // Only a fully filled and refined map is saved; every early return above skips this.
        this.pushMap();
        //*************************************

    }


    private void logDuplicateFailure(int i, int j) {
        // Only diagonal pairs are checked, which pair an atom with the atom of the same index;
        // indices are printed 1-based.
        if ((i == j) && (!getMap(i, j)) && duplicateLogger.isLoggable(Level.FINER)) { //identical atoms does not match

            int qAtomIdx = sub.atomIdxInAtomsArray[i];
            int tAtomIdx = atomIdxInAtomsArray[j];

            duplicateLogger.fine("Atom " + (qAtomIdx + 1) + " (" + (atoms[tAtomIdx]).toString() +
                                 ") doesn't match atom " + (tAtomIdx + 1));

            if (duplicateLogger.isLoggable(Level.FINEST)) {
                duplicateLogger.finest("Target molecule: " + molecule.toFormat("mrv"));
                duplicateLogger.finest("Query molecule: " + sub.molecule.toFormat("mrv"));
            }
        }
    }


    protected void initHomology() {
    }


    /**
     * The pre-matched pair's current value is saved, its row and column are cleared, and then the
     * value is put back. Afterwards this pair is the only one left in row qAtom and, from depth
     * on, in column tAtom.
     */
    protected void clearRowColumn(int qAtom, int tAtom) {
        //pre-matched
        boolean interSect = getMap(qAtom, tAtom);
        for (int i = 0; i < strAtoms; i++) {
            setMap(qAtom, i, false);
        }
        clearColumn(tAtom);
        setMap(qAtom, tAtom, interSect);
    }


    //we need this for preMatch
    protected final void clearColumn(int tAtom) {
        // Rows before depth already have their assignment, so only rows from depth onward are
        // cleared.
        for (int i = depth; i < qryAtoms; i++) {
            setMap(i, tAtom, false);
        }
    }


    private void initMapStack() {
        // The stack gets room for every map cell plus three slots per query atom, so a 3 by 5 map
        // gives 15 + 9 = 24.
        zeroedMapIdx = new IntVector(map.length + 3 * qryAtoms);
        zmapIdxPos = ArrayTools.initArrayAndFill(zmapIdxPos, qryAtoms, -1);
    }


    protected boolean compareAtomTypes(int queryAtom, int targetAtom) {
/* compare atom types - depends on the config */
        int l;
        // In exact mode the types must be equal, and the query strings must both be null or be
        // equal.
        if (optIsExactQueryAtomMatching) {
            if (sub.matom[queryAtom] == matom[targetAtom]) {
                switch (sub.matom[queryAtom]) {
                case 128:
                case 129:
                    if (sub.lstcnt[queryAtom] != lstcnt[targetAtom]) {
                        return false;
                    }
                    for (l = 0; l < sub.lstcnt[queryAtom]; l++) {
                        int m;
                        for (m = 0; m < lstcnt[targetAtom]; m++) {
                            if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
                                break;
                            }
                        }
                        if (m != lstcnt[targetAtom]) {
                            return false;
                        }
                    }
                    break;
                case 134: {
                    if (sub.atoms[sub.atomIdxInAtomsArray[queryAtom]].getRgroup() !=
                        atoms[atomIdxInAtomsArray[targetAtom]].getRgroup()) {
                        return false;
                    }
                    break;
                }
                case 136: {
                    if (!this.isPseudoMatching(queryAtom, targetAtom)) {
                        return false;
                    }
                    break;
                }
                default:
                    break;
                }


                int queryAtomsIndex = sub.atomIdxInAtomsArray[queryAtom];
                String qs = (queryAtomsIndex != -1) ? sub.atoms[queryAtomsIndex].getQuerystr() : null;
                int targetAtomsIndex = atomIdxInAtomsArray[targetAtom];
                String ts = (targetAtomsIndex != -1) ? atoms[targetAtomsIndex].getQuerystr() : null;

                if (qs == null) {
                    return ts == null;
                }
                return qs.equals(ts);
            } else {
                return false;
            }

        } else {
            // Otherwise the query atom type decides which target types are accepted.
            switch (sub.matom[queryAtom]) {

            case 128: {
                for (l = 0; l < sub.lstcnt[queryAtom]; l++) {
                    if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
                        break;
                    }
                }
                if (l == sub.lstcnt[queryAtom]) {
                    return false;
                }
                break;
            }

            // A target whose type is listed is rejected, and a plain hydrogen target is accepted
            // only if the query atom may match hydrogen.
            case 129: {
                for (l = 0; l < sub.lstcnt[queryAtom]; l++) {
                    if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
                        return false;
                    }
                }
                if (isPlainH(targetAtom)) {
                    if (!sub.canMatchToH(queryAtom, true)) {
                        return false;
                    }
                }
                break;
            }

            // Type 132 rejects target type 6 and then applies all of the type 131 rules.
            case 132:
                if (matom[targetAtom] == 6) {
                    return false;
                }
                // falls through
            case 131: {
                String anyMatch = searchOptions.getExactSpecialAtomMatching();

                // If the comma-separated exact special atom option holds "A" in either case, only
                // a target of type 131 matches, even for type 132.
                if ((anyMatch != null) && (anyMatch.length() > 0)) {
                    String[] list = anyMatch.split(",");
                    for (int i = 0; i < list.length; i++) {
                        if ("A".equalsIgnoreCase(list[i])) {
                            return matom[targetAtom] == 131;
                        }
                    }
                }

                // Non-hydrogen targets pass. A plain H needs the query atom to allow hydrogen, and
                // any other hydrogen needs Daylight input format or an H reference in the SMARTS.
                if (matom[targetAtom] != 1) {
                    // non-hydrogen
                    break;
                    // H atoms
                } else if (isPlainH(targetAtom)) {
                    // implicit H
                    if (!sub.canMatchToH(queryAtom, true)) {
                        return false;
                    }

                } else if (!MolHandler.isDaylightFormat(this.getQuery().getInputFormat())
                        && !sub.hasHReferenceInSMARTS(queryAtom)) {
                    return false;
                }

                break;
            }

            case 133: {
                String starMatch = searchOptions.getExactSpecialAtomMatching();
                // If the option contains "*", type 133 matches only a target of type 133.
                if ((starMatch != null) && starMatch.contains("*")) {
                    return matom[targetAtom] == 133;
                }

                break;
            }
            case 134: {
                // Option value 1 accepts only target type 134; any other value accepts every
                // target.
                switch (searchOptions.getUndefinedRAtom()) { //undefined R atom
                case 0:
                    break;
                case 1: {
                	if (matom[targetAtom] != 134) {
                		return false;
                	} else {
                		break;
                	}
                }
                default:
                    break;
                } //SWITCH

                break;
            }


            // Type 138 accepts any target.
            case 138: {
                // matches all
                break;
            }

            case 136: {
                if (!this.isSpecialPseudoMatching(queryAtom, targetAtom)) {
                    return false;
                }
                break;
            }

            // All other types must be identical.
            default: {
                if (sub.matom[queryAtom] != matom[targetAtom]) {
                    return false;
                }
                break;
            }

            } // case (end)
        }

        return true;
    }


}
