package beldetia.struc;

/**
 * Interface for a graph searcher class.
 * This class is always associated with a query molecule.
 */
public interface Gearch {
    /** Fragments have same size as query. */
    int FRAG_BASIC = 0;
    /** Fragments don't have reaction features but keep s-groups. */
    int FRAG_KEEPING_SGROUPS = 1;
    /** Invariants don't contain hydrogen atoms. */
    int GRINV_NOHYDROGEN = 1;
    /** Invariants contain stereo features. */
    int GRINV_STEREO = 2;
    /** Invariants contain details of old stereo features. */
    int GRINV_OLDSTEREO = 4;
    /** Invariants use the 'map' property of the atoms. */
    int GRINV_USEMAPS = 8 << 2;
    /** Invariant's data won't be used, therefore don't store it.
     * If used, no static data will be stored for the future
     */
    int GRINV_DONT_STORE = 2 << 2;
    /** Mask of the options that affect the invariant value. */
    int GRINV_VALUE_OPTIONS = 39;

    /** Returns the count of structure fragments of the query molecule. */
    int fragCount(int typeRef);

    /** Returns the atom mapping id of a query fragment. */
    int fragId(int typeRef, int idx);

    /** Returns the atom count of a query fragment. */
    int fragSize(int typeRef, int idx);

    /**
     * Returns the graph invariant of the query molecule.
     * First call of this function might be slow.  
     * ref may be a conjunction of the following constants: 
     * GRINV_NOHYDROGEN, GRINV_STEREO, GRINV_OLDSTEREO, GRINV_USEMAPS, GRINV_DONT_STORE.
     * Details can be found at the constants' documentation.
     * @param array filled with the invariant values. null if not needed, i.e. when only the value is used.
     * @return hash value of the invariant
     */
    int getGrinv(int [] array, int ref);

    /**
     * Finds substructures in a molecule.
     * @param typeRef the returned fragments form is decided by typeRef: FRAG_BASIC, FRAG_KEEPING_SGROUPS
     * @return an array of substructures, containing all hits (data may be larger than the number of hits)
     */
    public Smolecule[] findFrags(int typeRef, WSmolecule next, int maxcount);
    
    /** Returns the size of SSSR set (Smallest Set of Smallest Rings). */
    public int getSSSRCount();
    
    /** Returns size of an SSSR ring. */
    public int getSSSRAtomCount(int ridx);

    /** Returns stored atom index of an SSSR ring. */
    public int getSSSRAtom(int ridx, int idx);
    
}
