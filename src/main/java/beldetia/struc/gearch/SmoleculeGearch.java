package beldetia.struc.gearch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Gearch;
import beldetia.struc.Smolecule;
import beldetia.struc.WSmolecule;

/**
* Gearch (Generalized search) data model for Smolecule-s. This class keeps
* almost static data of the Smolecule (eg: rings), and contains these data
* in a live cache. This cache is used to cut down the time to create
* actual search targets for subsequent queries. Most importantly, WSmolecule-s
* (that are used internally to as the actual search targets) have a
* pretty long startup time, which can be sped up greatly if their
* construction is based on the contents of the cache of a MoleculeGearch).
*/
public class SmoleculeGearch implements Gearch {

    private Smolecule smolecule;

    protected ConnectedComponents[] connComps;

    protected transient int[][] sssr = null;
    protected transient int[][] cssr = null;
    protected transient int[] sssrl2idx = null;
    protected transient int[][] sssr2idx = null;
    protected transient CallbackIface sssrModule = null;
    protected transient long[] sssrBondSetInLong = null;

    //////////////////// Constructors ////////////////////////////

    public SmoleculeGearch(Smolecule smolecule) {
        // Two slots, one per fragment mode (0 and 1). Each is filled lazily and set back to null
        // to mark it stale.
        this.connComps = new ConnectedComponents[2];
        this.smolecule = smolecule;
    }

    /**
     * Component data is always copied. Ring caches are deep-copied only when cacheClearedOnCopy is
     * false.
     */
    public SmoleculeGearch(SmoleculeGearch other, Smolecule smolecule, boolean cacheClearedOnCopy) {
        this.connComps = new ConnectedComponents[2];
        this.smolecule = smolecule;

        for (int i = 0; i < connComps.length; i++)
            this.connComps[i] = (other.connComps[i] != null) ? new ConnectedComponents(other.connComps[i]) : null;

        if (other.sssr != null && !cacheClearedOnCopy) {
            int n = other.sssr.length;
            this.sssr = new int[n][];
            for (int i = 0; i < n; i++) {
                int l = other.sssr[i].length;
                this.sssr[i] = new int[l];
                System.arraycopy(other.sssr[i], 0, this.sssr[i], 0, l);
            }
        }
        if (other.cssr != null && !cacheClearedOnCopy) {
            int n = other.cssr.length;
            this.cssr = new int[n][];
            for (int i = 0; i < n; i++) {
                int l = other.cssr[i].length;
                this.cssr[i] = new int[l];
                System.arraycopy(other.cssr[i], 0, this.cssr[i], 0, l);
            }
        }

        if (this.sssrl2idx != null && !cacheClearedOnCopy) {
            int n = other.sssrl2idx.length;
            this.sssrl2idx = new int[n];
            System.arraycopy(other.sssrl2idx, 0, this.sssrl2idx, 0, n);
        }
        if (this.sssr2idx != null && !cacheClearedOnCopy) {
            int n = other.sssr2idx.length;
            this.sssr2idx = new int[n][];
            for (int i = 0; i < n; i++) {
                int l = other.sssr2idx[i].length;
                this.sssr2idx[i] = new int[l];
                System.arraycopy(other.sssr2idx[i], 0, this.sssr2idx[i], 0, l);
            }
        }
    }

    ///////////////////// private support methods ///////////////////////
    private void initConnComps(int mode) {
        if (connComps[mode] == null) {
            regenFragIds(mode);
        }
    }

    ////////////////////////// gearch methods /////////////////////////////////
    /**
     * Returns the number of fragment for the given Smolecule.
     *
     * @param mode the mode can be CC_VISIBLE or CC_ANY.
     * @return the number of fragments in the molecule wrapped
     * by the Gearch object.
     */
    public final int fragCount(int mode) {
        initConnComps(mode);
        return connComps[mode].count();
    }

     /**
     * Returns the fragment id for the given atom. Fragment numbers are in
     * range from 0 up to the number of fragments minus one.
     *
     * @param mode the mode can be CC_VISIBLE or CC_ANY.
     * @param atno the index of the atom we search for.
     * @return the index of the fragment/conn. component the given atom
     * belongs to.
     */
    public final int fragId(int mode, int atno) {
        initConnComps(mode);
        return connComps[mode].getCC(atno);
    }

    public int fragSize(int mode, int fragId) {
        initConnComps(mode);
        return connComps[mode].getSize(fragId);
    }

     /**
     * Generates fragment ids for this base. Generating fragids doesn't really
     * depends on the Smolecule subclass, so this method is implemented here.
     * However, Molecule (and children by recommendation except
     * SelectionMolecule) need to override the method because of the
     * pseudo-atoms problem (see the SelectionMolecule overriding code for
     * more info). To be able te be able to take care of the special stuff
     * related to these pseudos, a mode parameter is provided to determine
     * the visibility of the pseudo-atoms.
     *
     * @param mode the mode can be CC_VISIBLE or CC_ANY. Consequently, some
     *             atoms might have "visible" and/or "hidden" connected
     *             components. This parameter is just a spelt-out constant
     *             with no side-effect. It is passed to children to be able
     *             to define individual behavior.
     */
    protected void regenFragIds(int mode) {
        // Always rebuilds from scratch. Subclasses call this first, then apply their mode 1 merges
        // on the fresh result.
        connComps[mode] = new ConnectedComponents(smolecule);

        if (mode == 1) {
            mergeFrags();
        }
    }
    // plain Smolecules have no fragments to merge
    private void mergeFrags() {
    }

    /**
    * Gets the Graph invariants.
    * @skip
    * @nodoc
    */
    public int getGrinv(int[] array, int opts) {
        throw new RuntimeException("getGrinv is not implemented");
    }

    /**
     * Returns a list of WSmolecules that represent the fragments of the
     * given mode for the given target Smolecule. Fragement WSmolecules
     * will be of the type of the target Smolecule.
     *
     * @param mode the fragmentation mode.
     * @param target is the WSmolecule whoose type identifies
     *        the type of fragment WSmolecules.
     * @param options the processing options.
     * @return the list of fragments in the molecule wrapped
     * by the Gearch object.
     */
    public final Smolecule[] findFrags(int mode, WSmolecule target,
                                       int options) {
        return findFrags(this, smolecule, mode, target, options);
    }


    /**
     * Builds one fragment per component. Each atom's index in its fragment is recorded in
     * oldNewIdsMapping.
     */
    static Smolecule[] findFrags(Gearch gearch, Smolecule mgraph,
                                 int mode, WSmolecule target, int opt) {
        int natoms = mgraph.getAtomCount();

        // init frag WSmolecules
        int nfrags = gearch.fragCount(mode);
        WSmolecule[] frags = new WSmolecule[nfrags];

        for (int i = 0; i < frags.length; i++) {
            int fragSize = gearch.fragSize(mode, i);
            frags[i] = target.newInstance(fragSize, fragSize, opt);
        }

        // add atoms and bonds
        int[] oldNewIdsMapping = new int[natoms];
        for (int a = 0; a < natoms; a++) { // foreach atom
            int fid = gearch.fragId(mode, a);
            WSmolecule ws = frags[fid];

            // Atoms are visited in increasing order, so this is the next free slot in the
            // fragment.
            oldNewIdsMapping[a] = ws.getAtomCount();

            // add atom to frag
            ws.addAtom(mgraph, a);

            // add bonds to frag if option bit 1 is set
            if ((opt & 1) != 0) {
                int max = mgraph.getNeighborCount(a);
                for (int j = 0; j < max; j++) {
                    int n = mgraph.getNeighbor(a, j);
                    // n < a adds each bond once and only after both ends have their new index
                    // mapped.
                    if ((n < a) && (gearch.fragId(mode, n) == fid)) {
                        int t = mgraph.getBondType(a, n);
                        ws.addBond(oldNewIdsMapping[a], oldNewIdsMapping[n], t);
                    }
                }
            }
        }

        return frags;
    }

    /**
     * Returns the number of rings in the SSSR.
     */
    public final int getSSSRCount() {
        if (sssr == null) {
            regenSSSR();
        }
        return sssr.length;
    }

    /**
     * Returns the number of atoms in the given SSSR ring.
     */
    public final int getSSSRAtomCount(int cycleIndex) {
        if (sssr == null) {
            regenSSSR();
        }
        return sssr[cycleIndex].length;
    }

    /**
     * Returns the atom index at the given position of the given SSSR ring.
     */
    public final int getSSSRAtom(int cycleIndex, int atomIndex) {
        if (sssr == null) {
            regenSSSR();
        }
        return sssr[cycleIndex][atomIndex];
    }

     /**
     * Recalculates the Smallest Set of Smallest Rings (SSSR) of the wrapped
     * Smolecule. The SSSR of a molecule is a list of cycles, where the look
     * and size of the cycles is uniquely defined. The result is stored as a
     * list of cycles, the cycles are listed as lists of atom indexes.
     */
    protected synchronized void regenSSSR() {
        if (sssrModule == null) {
            sssrModule = (CallbackIface)MarvinModule.load("SSSR", null);
        }

        sssrModule.callback("setGraph", smolecule);
        // false selects the plain SSSR search; regenCSSR uses true.
        sssrModule.callback("startRingSearch", new Boolean(false));
        sssr = (int[][])sssrModule.callback("getSSSR", null);
    }

    /**
     * Clears the cached ring data.
     */
    public void resetGrinv() {
        sssr = null;
        cssr = null;
        sssrl2idx = null;
        sssr2idx = null;
        sssrBondSetInLong = null;
    }
}
