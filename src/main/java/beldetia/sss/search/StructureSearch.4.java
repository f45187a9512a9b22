package beldetia.sss.search;

import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.BondClassifier;
import beldetia.util.Dumper;
import beldetia.util.MolHandler;

class StructureSearch extends Search
{


    /**
     * Mode 2 makes initAromatic mark the entries beyond atomsLength as aliphatic.
     */
    private int initMode = 1;



    //Match arrays
    /**
     * Length of the matched-atom arrays.
     */
    protected int matomLength = -1;

    /**
     * True if the molecule has at least one query property.
     */
    boolean hasQueryProperty = false;

    /**
     * If true the query properties of the molecule are finalized.
     */
    private boolean queryPropertiesInitialized = false;

    /**
     * If true the chiral properties of the molecule are finalized.
     */
    private boolean chiralityInitialized = false;

    /**
     * The MolAtom objects of the search target/query.
     */
    MolAtom atoms[];
    /**
     * Length of the {@link #atoms atoms} array.
     */
    int atomsLength = -1;

    /**
     * Index in the {@link #atoms atoms} array of each matched atom.
     */
    int atomIdxInAtomsArray[];

    /**
     * Index of each atom of the {@link #atoms atoms} array in the matched-atom arrays, -1 if the atom is left out.
     */
    protected int idxAtomInMatomArray[];
    /**
     * Number of bonds of each atom.
     */
    int abonds[];
    /**
     * direct indices for bond arrays (<tt>bto[], btyp[], ...</tt>) : atom <tt> i </tt> for example has
     * bonds in elements of arrays which follow the i_th element in <tt>bondidx</tt>.
     * Number of those elements in <tt>abonds[i]</tt>.
     */
    int bondidx[];
    /**
     * Types of the bonds, indexed through {@link #bondidx bondidx}.
     */
    int btyp[];
    /**
     * Neighbour atom indices of the bonds, indexed through {@link #bondidx bondidx}.
     */
    int bto[];

    /**
     * X - <b>Connection number including implicit hydrogens </b>.
     * Default value is -1.
     */
    int connection[];
    /**
     * Each xxxLength of -1 means the array was not built in the current initialization. It is set
     * to matomLength once the array is allocated.
     */
    private int connectionLength = -1;
     /**
     * D -<b> Explicit Connection number excluding implicit hydrogens </b>.
     */
    int explConnection[];
    private int explConnectionLength = -1;
    /**
     * v - <b>Valence</b>.
     */
    int valence[];
    private int valenceLength = -1;
    /**
     * H - <b>Number of (total) hydrogens</b>.
     */
    int hydrogen[];
    private int hydrogenLength = -1;
    /**
     * Comparison operator used for the H property.
     */
    private int[] hydrogenGreaterRelation;
    /**
     * h - <b>Implicit hydrogens</b>.
     */
    int implH[];
    private int implHLength = -1;

    /**
     * atom Aromaticity (aromaticity == 1, is aliphatic == 2, is undefined == 3 )
     */
    int aromatic[];
    private int aromaticLength = -1;
    /**
     * R - <b>Ring count</b>.
     */
    int ringCount[];
    private int ringCountLength = -1;
    /**
     * r - <b>Smallest ring size</b>.
     */
    int smallestRingSize[];
    private int smallestRingSizeLength = -1;
    /**
     * s - <b>Substitution number</b>, the number of those incident atoms which are not plain H.
     */
    private int substCount[];
    private int substCountLength = -1;
    /**
     * rb - <b>Number of ring bonds</b>,
     */
    int ringBondCount[];
    private int ringBondCountLength = -1;

    /**
     * True if a query atom has the u (unsaturation) property.
     */
    private boolean hasUnSaturatedFlag = false;

    // Stereo and parity fields
    /**
     * Stereo information of the matched atoms, 0 means no stereo.
     */
    int atomStereo[];

    private boolean hasAtomStereo;

    /** Resolving the relative stereochemistry. The atoms which are in the same stereo group should have same stereo group type and same
     *  stereo group index.*/
    private int[] stereoGroupType;

    private int[] stereoGroupNumber;

    /**
     * For each chiral matched atom, the earlier chiral atom of the same stereo group, or -1.
     */
    private int[] prevIndexInStereoGroup;


    /**
     * Parities of the matched atoms.
     */
    int parity[];
    /**
     * Length of the parity array.
     */
    private int parityLength = -1;

    /**
     * The counterpart structure search instance.
     */
    protected StructureSearch sub;

    protected boolean _IAmTheQuery = false;

    /**
     * The molecule of this search instance.
     */
    protected Molecule molecule;

    private boolean optIsExactQueryAtomMatching = false;

    public SimpleNode[] smartsAtomTrees = null;

    InitializationIndicator targetInit = new InitializationIndicator();

    int[] bondTopology = null;

    public SimpleNode[] smartsBondTrees = null;

    private int[] componentLevelGrouping = null;

    private int componentLevelGroupingLength = -1;



    private int[] chiralAtoms;

    private int[] chiralAtomWaitsFor;

    /**
     * Number of valid entries at the start of chiralAtoms and chiralAtomWaitsFor.
     */
    private int chiralAtomsLenght;

    private boolean hasLP;

    private boolean hasSpecificAtomStereo = false;

    /**
     * Reset to false at each aromaticity initialization.
     */
    protected boolean hasAmbigArom = false;


    /**
     * initialize chirality for atoms (atomStereo [] and parity [] arrays) and the stereo groups.
     * For the query the chiral atoms are also sorted by the largest neighbour index they wait for.
     */
    private void initChirality()
    {
        int ac = atomsLength;

        atomStereo = ArrayTools.initArray( atomStereo,  matomLength );
        parity = ArrayTools.initArray( parity, matomLength );
        parityLength = matomLength;
        hasAtomStereo = false;
        hasSpecificAtomStereo = false;
        stereoGroupType = null;
        stereoGroupNumber = null;

        int[] atomsStereoGroupType = null;
        int [] atomsStereoGroupNumber = null;

        atomsStereoGroupType = ArrayTools.initArrayAndFill(atomsStereoGroupType, atomsLength, -1);
        atomsStereoGroupNumber = ArrayTools.initArrayAndFill(atomsStereoGroupNumber, atomsLength, -1);

        prevIndexInStereoGroup = null;


        int i;
        int k = 0;
        for ( i = 0; i < ac; i++ )
        {
            if ( idxAtomInMatomArray[i] != -1 )
            {
                parity[k] = getParity( i );

                // Must run before getAtomStereo, because it may change parity[k] and so the stereo
                // value taken from it.
                correctSingleAtomEnh(k, i, atomsStereoGroupType, atomsStereoGroupNumber);

                atomStereo[k] = getAtomStereo( atoms[i], parity[k] );
                if( 0 != atomStereo[k] )
                {
                    if ( !hasAtomStereo)
                    {
                        hasAtomStereo = true;



                       // Built only on the first stereo atom found, since stereoGroupType and
                       // stereoGroupNumber were reset to null above and are written just below.
                       initEnhStereoArrays();
                    }
                    // Parity bit 4 clear means a specific configuration, not an either one.
                    if ( (parity[k] & 4) == 0 )
                    {
                        hasSpecificAtomStereo = true;
                    }


                    MolAtom ma = molecule.getAtom(i);
                    int sgt = ma.getStereoGroupType();
                    int sgtn = -1;
                    // Only group types 2 and 3 carry a group number; all other types keep -1.
                    if( sgt == 2 || sgt == 3 )
                    {
                        sgtn = ma.getStereoGroupNumber();
                    }

                    // An atom without an enhanced group number is handled like an unspecified one
                    // when the stereo search type is 4.
                    boolean enantiomerAndNoEnh = sgtn == -1 && searchOptions.getStereoSearchType() == 4;
                    if (0 == sgt || enantiomerAndNoEnh)
                    {
                        // Unspecified atoms get type 3 with the shared number -2 when neither the
                        // molecule nor the target option is absolute; otherwise they get type 1.
                        // The enantiomer case always takes the first branch.
                        if (!molecule.isAbsStereo() && !searchOptions.isTargetAbsoluteStereo() || enantiomerAndNoEnh)
                        {
                            sgt = 3;
                            sgtn = -2;
                        }
                        else
                        {
                            sgt = 1;
                        }
                    }


                    stereoGroupType[k] = sgt;
                    stereoGroupNumber[k] = sgtn;
                }
                k++;
            }
        }
         // filling the rest of the arrays - those corresponding to implicit H's
        for (i = ac; i < parityLength; i++)
        {
            atomStereo[i] = 0;
            parity[i] = 0;
        }
        if(_IAmTheQuery) {
            // The query must have stereo arrays whenever the target side needs chirality, even
            // when no query atom has stereo.
            if(targetInit.isChiralityNeeded && !hasAtomStereo ) {
                hasAtomStereo = true;
                initEnhStereoArrays();
            }
            if (hasAtomStereo)
            {
                chiralAtoms = new int[matomLength];
                chiralAtomWaitsFor = new int[matomLength];
                chiralAtomsLenght = 0;
                for (int j = 0; j < matomLength; j++)
                {
                    if ( atomStereo[j] != 0 )
                    {   //finding waitsFor
                        // Each chiral atom waits for the largest index among itself and its bonded
                        // neighbours, and chiralAtoms is kept sorted ascending by that value. For
                        // example, atom 3 bonded to atoms 1 and 6 waits for 6, and atom 5 bonded
                        // to atom 2 waits for itself, 5.
                        int max = j; // may wait for itself
                        for (int l = 0; l < abonds[j]; l++)
                        {
                            int neigh = bto[bondidx[j] + l];
                            if (neigh > max)
                            {
                                max = neigh;
                            }
                        }
                        //inserting into the array with sorting...
                        int insertionPoint = ArrayTools.binarySearch( chiralAtomWaitsFor, max, 0, chiralAtomsLenght - 1 );
                        if (insertionPoint < 0)
                        {
                            // A negative search result is turned into the insertion point with -1
                            // - r. For example, inserting 6 into waits-for values 2, 5, 7 gives
                            // -3, so the new entry goes at position 2 and the later entries shift
                            // right.
                            insertionPoint = - 1 - insertionPoint;
                        }
                        System.arraycopy( chiralAtoms, insertionPoint, chiralAtoms, insertionPoint + 1, chiralAtomsLenght - insertionPoint );
                        System.arraycopy( chiralAtomWaitsFor, insertionPoint, chiralAtomWaitsFor, insertionPoint + 1, chiralAtomsLenght - insertionPoint );
                        chiralAtoms[insertionPoint] = j;
                        chiralAtomWaitsFor[insertionPoint] = max;
                        chiralAtomsLenght++;
                    }
                }

                if(searchOptions.verbose) {
                    System.err.println("chiralAtomsLength = "+chiralAtomsLenght);
                    System.err.println("chiralAtoms:"+Dumper.dumpIntArray(chiralAtoms));
                    System.err.println("chiralAtomWaitsFor:"+Dumper.dumpIntArray(chiralAtomWaitsFor));
                }

                //find the ones which are in the same stereo group.

                if (hasAtomStereo) {
                    // Starts at 1 because the first chiral atom in sorted order can have no
                    // earlier atom in its group. Types 0 and 1 never get a link.
                    for(i = 1;i < chiralAtomsLenght;i++) {
                        int chAtom = chiralAtoms[i];
                        int stGT = stereoGroupType[chAtom];
                        if( stGT != 0 && stGT != 1 ) {
                            int otherChIdx = 0;
                            int otherChAtom = chiralAtoms[otherChIdx];
                            // This scan always ends, because chAtom is itself in chiralAtoms and
                            // matches at the latest there. So prevIndexInStereoGroup points to the
                            // first atom of the same group and number in waits-for order, and
                            // stays -1 for that first atom.
                            while (stereoGroupType[otherChAtom] != stereoGroupType[chAtom] ||
                                   stereoGroupNumber[otherChAtom] != stereoGroupNumber[chAtom]) {
                                otherChAtom = chiralAtoms[++otherChIdx];
                            }
                            if (otherChAtom != chAtom) {
                                prevIndexInStereoGroup[chAtom] = otherChAtom;
                            }
                        }
                    }

                    for(int j = 0;j < matomLength;j++) {
                    }
                }
            }
        }

        if(searchOptions.verbose) {
            System.err.println("parity:"+Dumper.dumpIntArray(parity));
        }
        chiralityInitialized = true;
    }

    /**
     * Sets the parity of an atom to 2 if it has no parity 1 or 2 and it is the only atom of its
     * stereo group.
     */
    private void correctSingleAtomEnh(int matomInd, int atInd, int [] atomsStereoGroupType, int []atomsStereoGroupNumber ) {
        // The caller fills both arrays with -1, so the first call reads the stereo groups of all
        // atoms once and later calls reuse them.
        if(atomsStereoGroupType[0] == -1) {
            // not filled yet: read the stereo groups of all atoms
            for (int i = 0; i < atomsLength; i++) {
                MolAtom atom = molecule.getAtom(i);
                atomsStereoGroupNumber[i] = atom.getStereoGroupNumber();
                atomsStereoGroupType[i] = atom.getStereoGroupType();
            }
        }

        if( (parity[matomInd]!= 2) &&
            (parity[matomInd]!= 1) &&
            (atomsStereoGroupType[atInd] != 0)
            ) {
            for (int i = 0; i < atomsLength; i++) {
                if (i != atInd) {
                    if (atomsStereoGroupNumber[i] == atomsStereoGroupNumber[atInd] && atomsStereoGroupType[i] == atomsStereoGroupType[atInd]) {
                        return;
                    }
                }
            }
            // Reached only when no other atom has the same group type and number, so a lone group
            // member without parity 1 or 2 is given parity 2.
            parity[matomInd] = 2;
        }
    }

    private void initEnhStereoArrays() {
        stereoGroupType = ArrayTools.initArrayAndFill( stereoGroupType,  matomLength, 0 );
        stereoGroupNumber = ArrayTools.initArrayAndFill( stereoGroupNumber, matomLength, -1 );
        prevIndexInStereoGroup = ArrayTools.initArrayAndFill(prevIndexInStereoGroup, matomLength, -1);
    }

    private final int getParity( int i )
    {
        // Stereo model 2 uses the molecule's parity; all other models use local parity.
        return ( searchOptions.getStereoModel() == 2 ) ?
                molecule.getParity( i ) :
                molecule.getLocalParity( i );
    }

    /**
     * Initializes the aromaticity array: from the query aromaticity properties for the query,
     * from the aromatic bonds for the target, if the target needs it.
     */
    private void initAromatic() {
        // -1 tells the counterpart search that the query set no aromaticity, which
        // isAromaticityNeededInTarget reads through sub.
        aromaticLength = -1;

        hasAmbigArom = false;

        // for query initialization
        if ( _IAmTheQuery || optIsExactQueryAtomMatching )
        {
            int j = 0;
            for ( int i = 0 ; i < atomsLength ; i++ )
            {
                MolAtom atom = atoms[i];
                if ( idxAtomInMatomArray[i] != -1 )
                {
                    int value = getQueryAromaticity( atom , j );
                    if ( value != 0 )
                    {
                        // The array is allocated, filled with 0, only when the first atom with an
                        // aromaticity value appears.
                        if ( aromaticLength < matomLength )
                        {
                            aromatic = ArrayTools.initArrayAndFill( aromatic , matomLength , 0 );
                            aromaticLength = matomLength;
                        }
                        targetInit.isAromaticityNeeded = true;
                        // Value 3 is stored as 0, the same as no constraint.
                        aromatic[j] = ( value == 3 ) ? 0 : value;
                    }
                    j++;

                }
            }
        }
        else
        {
            // A target builds aromaticity only if the query built an aromaticity array or flagged
            // the need.
            if(!isAromaticityNeededInTarget()) {
                return;
            }
            aromatic = ArrayTools.initArray( aromatic , matomLength );
            aromaticLength = matomLength;
            int j = 0;
            for ( int i = 0 ; i < atomsLength ; i++ )
            {
                if ( idxAtomInMatomArray[i] != -1 )
                {
                    aromatic[j] = getTargetAromaticity( j );
                    j++;
                }
            }
            // Only in init mode 2 are the entries beyond the real atoms filled, as aliphatic.
            if (initMode == 2)
            {
                for ( int i = atomsLength; i < matomLength; i++ )
                {
                    aromatic[i] = 2;
                }
            }
        }


    }

    protected boolean isAromaticityNeededInTarget() {
        return (sub.aromaticLength >=0 || targetInit.isAromaticityNeeded);
    }

    private int getQueryAromaticity( MolAtom atom , int atomIdx ) {
        int v = atom.getQueryAromaticity();
        if( v == 3 ) v=0;
        int vq = v;
        if ( optIsExactQueryAtomMatching )
        {
            // In exact matching the query value is kept twice, shifted by 5 and in the low bits.
            // For example, 1 becomes 33 and 2 becomes 66.
            v <<= 5;
            v |= vq;
        }
        if( vq == 1 || vq ==2) {
            return v;
        }
        // no aromaticity given in the query: add the aromaticity of the atom itself
        int ta =  getTargetAromaticity( atomIdx );
        // Only an aromatic target value is merged in, so with no query aromaticity an atom with an
        // aromatic bond yields 1 and any other yields 0.
        if( ta == 2 || ta == 3) {
            ta = 0;
        }
        return v | ta;
    }

    /**
     * Returns 1 (aromatic) if the atom has an aromatic bond, otherwise 2 (aliphatic).
     * @param atomIdx the index of the atom
     * @return the aromaticity of the atom
     */
    protected int getTargetAromaticity(int atomIdx) {
        int bi = bondidx[atomIdx];
        for ( int i = 0; i < abonds[atomIdx]; i++ )
        {
            if ( btyp[bi + i] == 4 ) // aromatic
            {
                return 1;
            }
        }
        return 2;
    }

    /**
     * Initialize simple query property table for query and non-query (target) separately.
     * For the query the X, valence, H, h, D, R, r, c, s, rb and u atom properties are read.
     */
    private void initQueryProperties() throws SearchException {
        // -1 lengths make each property array be rebuilt on its first use in this pass. An array
        // that stays -1 means no query atom used that property.
        connectionLength=-1;
        valenceLength=-1;
        hydrogenLength=-1;
        ringCountLength=-1;
        smallestRingSizeLength=-1;
        implHLength=-1;
        explConnectionLength=-1;
        substCountLength=-1;
        ringBondCountLength=-1;

        hasUnSaturatedFlag = false;



        if ( _IAmTheQuery || optIsExactQueryAtomMatching )
        {
            hasQueryProperty = false;
            int j = 0;

            for ( int i = 0 ; i < atomsLength ; i++ )
            {
                MolAtom atom = atoms[i];
                if ( idxAtomInMatomArray[i] != -1 )
                {
                    if ( (smartsAtomTrees != null) && (smartsAtomTrees[i] != null) )
                    {
                        hasQueryProperty = true;
                    }
                    // j advances only for atoms not filtered out here, so the property arrays are
                    // filled in that order.
                    if ( !isNonInitH( atom.getAtno() ) )
                    {
                        int value = atom.getQPropAsInt( "X" );
                        if (value != -1) {
                            if (connectionLength < matomLength) {
                                connection = ArrayTools.initArrayAndFill( connection, matomLength, -1);
                                connectionLength = matomLength;
                            }
                            targetInit.isConnectionNeeded = true;
                            hasQueryProperty = true;
                            connection[j] = value;
                        }
                        value = atom.getValenceProp();
                        if (value != -1) {
                            if ( searchOptions.isValenceMatching() ) {
                                if (valenceLength < matomLength) {
                                    valence = ArrayTools.initArrayAndFill(valence, matomLength, -1);
                                    valenceLength = matomLength;
                                }
                                targetInit.isValenceNeeded = true;
                                hasQueryProperty = true;
                                valence[j] = value;
                            }
                        }
                        value = atom.getQPropAsInt("H");
                        if (value != -1) {
                            if (hydrogenLength < matomLength) {
                                hydrogen = ArrayTools.initArrayAndFill(hydrogen, matomLength, -1);
                                hydrogenGreaterRelation = ArrayTools.initArrayAndFill(hydrogenGreaterRelation,
                                                                                      matomLength, -1);
                                hydrogenLength = matomLength;
                            }
                            targetInit.isHydrogenCountNeeded = true;
                            hasQueryProperty = true;
                            hydrogen[j] = value;
                            if (searchOptions.getHCountMatching() != 1 &&
                                (searchOptions.getHCountMatching() != 0
                                || !MolHandler.isDaylightFormat(molecule.getInputFormat()))) {
                                if (hydrogen[j] == 0) {
                                    hydrogenGreaterRelation[j] = 61;
                                } else {
                                    hydrogenGreaterRelation[j] = 62;
                                }
                                hydrogen[j] += atoms[atomIdxInAtomsArray[j]].getExplicitHcount();
                            } else {
                                hydrogenGreaterRelation[j] = 61;
                            }
                        }
                        value = atom.getQPropAsInt( "h" );
                        if (value != -1) {
                            if (implHLength < matomLength) {
                                implH = ArrayTools.initArrayAndFill(implH, matomLength, -1);
                                implHLength = matomLength;
                            }
                            hasQueryProperty = true;
                            implH[j] = value;
                        }
                        value = atom.getQPropAsInt( "D" );
                        if (value != -1) {
                            if (explConnectionLength < matomLength) {
                                explConnection = ArrayTools.initArrayAndFill(explConnection, matomLength, -1);
                                explConnectionLength = matomLength;
                            }
                            hasQueryProperty = true;
                            explConnection[j] = value;
                        }
                        value = atom.getQPropAsInt( "R" );
                        if (value != -1) {
                            if (ringCountLength < matomLength) {
                                ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, -1);
                                ringCountLength = matomLength;
                            }
                            hasQueryProperty = true;
                            // R0 and R256 only need ring membership in the target; other values
                            // need the ring count.
                            if (value == 256 || value == 0) {
                                targetInit.isRingMembershipNeeded = true;
                            }
                            else {
                                targetInit.isRingCountNeeded = true;
                            }
                            ringCount[j] = value;
                        }
                        value = atom.getQPropAsInt( "r" );
                        if (value != -1) {
                            // r256 is stored in ringCount, not smallestRingSize, and only asks for
                            // ring membership.
                            if( value == 256 ) {
                                targetInit.isRingMembershipNeeded = true;
                                if (ringCountLength < matomLength) {
                                    ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, -1);
                                    ringCountLength = matomLength;
                                }
                                hasQueryProperty = true;
                                ringCount[j] = value;
                            }
                            else {
                                if (smallestRingSizeLength < matomLength) {
                                    smallestRingSize = ArrayTools.initArrayAndFill(smallestRingSize, matomLength, -1);
                                    smallestRingSizeLength = matomLength;
                                }
                                targetInit.isRingSizeNeeded = true;
                                hasQueryProperty = true;
                                smallestRingSize[j] = value;
                            }
                        }
                        value = atom.getQPropAsInt( "c" );
                        if (value != -1) {
                            if (componentLevelGroupingLength < matomLength) {
                                componentLevelGrouping= ArrayTools.initArrayAndFill(componentLevelGrouping, matomLength, -1);
                                componentLevelGroupingLength = matomLength;
                            }
                            hasQueryProperty = true;
                            targetInit.isComponentNumberNeeded = true;
                            componentLevelGrouping[j] = value;
                        }
                        value = atom.getQPropAsInt( "s" );
                        if (value != -1) {
                            if (substCountLength < matomLength) {
                                substCount = ArrayTools.initArrayAndFill(substCount, matomLength, -1);
                                substCountLength = matomLength;
                            }
                            hasQueryProperty = true;
                            if (value > 6) {
                                value = 6;
                            } else if (value == -2) {
                                int qSubst = 0;
                                int qCanBeH = 0;
                                // The bond arrays are indexed by the matched-atom index j, not by
                                // i.
                                for (int l = 0; l < abonds[j]; l++) {
                                    int n = bto[bondidx[j] + l];
                                    if ( ! isPlainH(n) ) {
                                        qSubst++;
                                        if (canMatchToH( n, true ) ) {
                                            qCanBeH++;
                                        }
                                    }
                                }
                                // encoded as 1000000 + 1000 * substituents + substituents that can match H
                                value = 1000000 + 1000 * qSubst + qCanBeH;
                            }
                            substCount[j] = value;
                        }
                        value = atom.getQPropAsInt( "rb" );

                        if (value != -1) {
                            if (ringBondCountLength < matomLength) {
                                ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, matomLength, -1);
                                ringBondCountLength = matomLength;
                            }
                            hasQueryProperty = true;
                            targetInit.isRingMembershipNeeded = true;
                            if (value == -2) {
                                // The -2 form is encoded as 1000 plus the number of query bonds
                                // that are ring bonds or carry topology bits 1024. For example,
                                // two such bonds give 1002. Plain values above 4 are capped at 4.
                                value = 1000;
                                BondClassifier qbc = new BondClassifier();
                                qbc.classify(molecule);

                                int atomiInMol = molecule.indexOf(atom);
                                int[] ctabForAtom = molecule.getCtab()[atomiInMol];
                                for (int l = 0; l < ctabForAtom.length; l++) {
                                    int n = ctabForAtom[l];
                                    MolBond bond = atom.getBond(l);
                                    int top = bond.getFlags() & 0xc00;
                                    if (qbc.isRingBond(atomiInMol, n) || top == 1024) {
                                        value++;
                                    }
                                }

                            }  else if (value > 4) {
                                value = 4;
                            }
                            ringBondCount[j] = value;
                        }
                        value = atom.getQPropAsInt("u") ; // u
                        if ( value != -1 ) {
                            hasUnSaturatedFlag = true;
                            hasQueryProperty = true;
                        }
                        j++;
                    }
                }
            }


            // Bond-level query features also mark the query as having query properties.
            if( bondTopology != null || smartsBondTrees != null ) {
                hasQueryProperty = true;
            }
            if (hasLP) {
                initLPQuery();
            }
        }
        else
        {
            // Targets compute only the properties requested through targetInit.
            initTargetForQueryProperties();
        }
        queryPropertiesInitialized = true;
    }

}
