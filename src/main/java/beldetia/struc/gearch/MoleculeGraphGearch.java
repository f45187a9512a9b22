package beldetia.struc.gearch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

/**
* Gearch (Generalized search) data model for Molecule-s. This class keeps
* almost static data of the Smolecule (eg: rings), and contains these data
* in a live cache. This cache is used to cut down the time to create
* actual search targets for subsequent queries. Most importantly, WSmolecule-s
* (that are used internally to as the actual search targets) have a
* pretty long startup time, which can be sped up greatly if their
* construction is based on the contents of the cache of a MoleculeGearch).
*/
public class MoleculeGraphGearch extends SmoleculeGearch
{
    /**
     * The graph whose smol() backs the parent; ring and grinv queries run on it.
     */
    private MoleculeGraph molecule;

    private transient MarvinModule grinvModule = null;
    protected transient int[] grinv;
    protected int grinvOptions;
    protected transient int nGrinv;


    //////////////////// Constructors ////////////////////////////
    public MoleculeGraphGearch(MoleculeGraph moleculeGraph) {
        super(moleculeGraph.smol());

        this.molecule = moleculeGraph;

        this.grinv = null;
        this.grinvOptions = moleculeGraph.getGrinvOptions();
        this.nGrinv = 0;
    }

    /**
     * The grinv array is copied so the two gearches never share it.
     */
    public MoleculeGraphGearch(MoleculeGraphGearch other, MoleculeGraph moleculeGraph, boolean cacheClearedOnCopy) {
        super(other, moleculeGraph.smol(), cacheClearedOnCopy);

        this.molecule = moleculeGraph;

        if (other.grinv != null) {
            this.grinv = new int[other.grinv.length];
            System.arraycopy(other.grinv, 0, this.grinv, 0,
                             other.grinv.length);
        } else {
            this.grinv = null;
        }
        this.grinvOptions = other.grinvOptions;
        this.nGrinv = other.nGrinv;
    }

    /**
     * Returns the connected component IDs array for the molecule. The atoms
     * are indexed from 0 (same as in the molecule). This array can be used for
     * determining the connected component for a given atom. For the connected
     * component of atom <code>i</code> call:
     * <pre>
     * int[] fids = gearch.getFragIds(mode);
     * int cid = fids[i];
     * </pre>
     *
     * @param mode the connected component mode
     * @return the connected component IDs (also known as fragment IDs) for the
     * molecule
     */
    public final int[] getFragIds(int mode) {
        if (connComps[mode] == null) {
            regenFragIds(mode);
        }
        return connComps[mode].getCCArray();
    }

    /**
     * Returns the Smallest Set of Smallest Rings (SSSR) for a molecule. The
     * SSSR of a molecule is a list of cycles, where the look and size of
     * the cycles is uniquely defined. It can be used to count the number
     * of cycles in a molecule and to look for shared structures (eg: for
     * looking for Benzene rings harder one would take ANY benzene ring
     * in a molecule, while using SSSR it is very easy to decide if any two
     * benzenes belong to the same ring structure).
     *
     * @return the SSSR of the molecule wrapped by the Gearch object, given
     * as a list of cycles. the cycles are listed as lists of atom indexes.
     */
    public final int[][] getSSSR() {
        if (sssr == null) {
            regenSSSR();
        }
        return sssr;
    }

    /**
     * Returns the CSSR of the molecule. The result is cached until the
     * cache is cleared.
     *
     * @return the CSSR of the molecule wrapped by the Gearch object, given
     * as a list of cycles. the cycles are listed as lists of atom indexes.
     */
    public final int[][] getCSSR() {
        // The CSSR comes from the same module state that regenCSSR set up. That call also
        // overwrites sssr.
        if (cssr == null) {
            regenCSSR();
            /* regenCSSR will set sssr too ! */
            cssr = (int[][])sssrModule.callback("getCSSR", null);
        }
        return cssr;
    }


    protected synchronized void regenCSSR() {
        if (sssrModule == null) {
            sssrModule = (CallbackIface)MarvinModule.load("SSSR", null);
        }

        sssrModule.callback("setGraph", molecule.smol());
        // true selects the CSSR-capable search; regenSSSR passes false.
        sssrModule.callback("startRingSearch", new Boolean(true));
        sssr = (int[][])sssrModule.callback("getSSSR", null);
    }

    // recalculates the SSSR and returns its rings as lists of bond indexes
    public final int[][] getSSSRBonds() {
        // Runs the ring search again on every call, because the module returns bond indexes only
        // from its current state.
        regenSSSR();

        return (int[][])sssrModule.callback("getSSSRBondIndexes", null);
    }


    /**
     * Maps each atom to the indexes of the SSSR rings that contain it. Atoms in no ring get an
     * empty array. Cached until cleared.
     */
    public int[][] getSSSRIdxesForAtoms() {
        int i,j,size;
        int counter[];

        if (sssr2idx != null) {
            return sssr2idx;
        }

        if (sssr == null) sssr = getSSSR();

        size = sssr.length;

        sssr2idx = new int[molecule.getAtomCount()][];


        // Two passes: count the rings per atom to size the arrays, then reset the counters and use
        // them as fill positions.
        counter = new int[molecule.getAtomCount()];

        for (i=0; i<size; i++) {
            int[] ring = sssr[i];
            int sz = ring.length;
            for (j=0; j<sz; j++) {
                counter[ring[j]]++;
            }
        }

        for (i=0; i<sssr2idx.length; i++) {
            sssr2idx[i] = new int[counter[i]];
            counter[i] = 0;
        }
        for (i=0; i<size; i++) {
            int[] ring = sssr[i];
            for (int idx : ring) {
                sssr2idx[idx][counter[idx]] = i;
                counter[idx]++;
            }


        }

        return sssr2idx;
    }


    public int[] getSSSRBondSet() {
        regenSSSR();

        return (int[])sssrModule.callback("getSSSRBondSetInt", null);
    }

    public long[] getSSSRBondSetInLong() {
        if (sssrBondSetInLong == null) {
            regenSSSR();
            sssrBondSetInLong = (long[])sssrModule.callback("getSSSRBondSet", null);
        }

        return sssrBondSetInLong;
    }

    /**
     * For each atom, the size of the smallest SSSR ring it belongs to, or 0 if it is in no ring.
     * Example: a fused atom in rings of 6 and 5 gets 5.
     */
    public int[] getSmallestRingSizeForIdx() {
        int i,j,size;

        if (sssrl2idx != null) {
            return sssrl2idx;
        }

        if (sssr == null) sssr = getSSSR();

        size = sssr.length;

        sssrl2idx = new int[molecule.getAtomCount()];

        for (i=0; i<size; i++) {
            int[] ring = sssr[i];
            int sz = ring.length;
            for (j=0; j<sz; j++) {
                int k = ring[j];
                // 0 means "not set yet", so the first ring always wins and later rings win only if
                // they are smaller.
                sssrl2idx[k] = (sssrl2idx[k] != 0 && sssrl2idx[k]<=sz)?sssrl2idx[k]:sz;
            }
        }

        return sssrl2idx;
    }

    /**
     * gets the information whatever the bond specified by index is ring bond of molecule
     * @param bondIndex idx of bond
     * @return <code>true</code> if the bond is ring bond otherwise <code>false</code>.
     */
    public boolean isRingBond(int bondIndex) {
        if ((sssrModule == null) || (sssrBondSetInLong == null)) {
            getSSSRBondSetInLong();
        }

        // The bit set is big-endian within each long: bond 0 is the top bit of word 0, and bond 65
        // is bit 62 of word 1.
        return (sssrBondSetInLong[bondIndex / 64] & ((long) 1 << (63 - (bondIndex % 64)))) != 0;
    }

    protected MoleculeGraph getMoleculeGraphForGrinv() {
        return molecule;
    }

    public final synchronized int getGrinv(int[] grinv_result, int options) {
        MoleculeGraph mg = getMoleculeGraphForGrinv();
        // Only the option bits in mask 0x27 affect the result; a cached value with equal masked
        // bits is reused.
        if ((grinv == null) || ((grinvOptions & 0x27) != (options & 0x27))) {
            int n;

            if (grinv_result == null) {
                grinv_result = new int[mg.getAtomCount()];
            }

            MarvinModule grinvm = getGrinvModule();

            // The module fills grinv_result and returns the invariant count n.
            n = ((Integer)grinvm.modfunc(new Object[]{mg, grinv_result, new Integer(options)})).intValue();

            // bit 8 disables updating the cache
            if ((options & 8) == 0) {
                if (grinv == null) {
                    grinv = new int[mg.getAtomCount()];
                }

                // Copies rather than keeps grinv_result, so the cache never aliases a caller's
                // array.
                System.arraycopy(grinv_result, 0, grinv, 0, grinv.length);

                grinvOptions = options;
                nGrinv = n;
            }

            return n;
        } else {
            // cached!!!
            if (grinv_result != null) {
                System.arraycopy(grinv, 0, grinv_result, 0, grinv.length);
            }

            return nGrinv;
        }
    }

    public final int[] getGrinv() {
        if (grinv == null) {
            getGrinv(null, grinvOptions);
        }

        return grinv;
    }

    public void clearResults() {
        for (int i = 0; i < connComps.length; i++)
            connComps[i] = null;
        grinv = null;
        nGrinv = 0;
        sssr = null;
        cssr = null;
        sssrl2idx = null;
        sssr2idx = null;
    }

    protected boolean isGrinvCCValid() {
        return true;
    }

    public void resetGrinv() {
        super.resetGrinv();
        grinv = null;
        nGrinv = 0;
    }

    /**
     * Shares the grinv array with g instead of copying it; a later in-place change is seen by
     * both.
     */
    public void clonelesscopy(MoleculeGraphGearch g) {
        g.grinv = grinv;
        g.nGrinv = nGrinv;
        g.grinvOptions = grinvOptions;
    }

    public void setGrinvOptions(int grinvOptions) {
        this.grinvOptions = grinvOptions;
    }

    public int getGrinvOptions() {
        return grinvOptions;
    }

    private MarvinModule getGrinvModule() {
        MarvinModule grinvm = this.grinvModule;
        if (grinvm == null) {
            grinvm = (MarvinModule)MarvinModule.load("GraphInvariants", null);
            this.grinvModule = grinvm;
        }
        return grinvm;
    }

    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph moleculeGraph, boolean cacheClearedOnCopy) {
        return new MoleculeGraphGearch(this, moleculeGraph, cacheClearedOnCopy);
    }

    //////////////////// Cachoid-handling methods ////////////////////
    /**
     * Returns a transparent object representing the contents of the cache.
     * This allows for storing the cache somewhere, and using the contents,
     * if asked for the same (or simiar enough) matching query again. In this
     * case, the method {@link #restoreCache} can be used to restore the cache
     * to the state it once was.
     *
     * @return a cachoid object, that can later be pased to {@link
     * #restoreCache(Object)}.
     */
    public final Object saveCache() {
        List<Object> cachoid = new ArrayList<Object>();

        saveCache(cachoid);

        return cachoid;
    }

    /**
     * Restores the cache to the state it once was by {@link #saveCache}.
     *
     * @param cachoid A transparent cache object, that was previously returned
     *                by a call to {@link #saveCache}.
     */
    public final void restoreCache(Object cachoid) {
        restoreCache((List)cachoid);
    }

    ////////////////////// Protected cache-related methods ///////////////
    protected void saveCache(List<Object> cache) {
        // The order of entries here must match restoreCache exactly; it reads them back by
        // position.
        for (int i = 0; i < connComps.length; i++)
            cache.add(connComps[i]);
        cache.add(grinv);
        cache.add(new Integer(nGrinv));
        cache.add(sssr);
        cache.add(cssr);
        cache.add(sssrBondSetInLong);
    }

    /**
     * Returns how many entries it consumed, so subclasses can read their own entries after these.
     */
    protected int restoreCache(List<Object> cache) {
        int pos = 0;
        for (int i = 0; i < connComps.length; i++)
            connComps[i] = (ConnectedComponents)cache.get(pos++);
        grinv = (int[])cache.get(pos++);
        nGrinv = ((Integer)cache.get(pos++)).intValue();
        sssr = (int[][])cache.get(pos++);
        cssr = (int[][])cache.get(pos++);
        sssrBondSetInLong = (long[])cache.get(pos++);
        return pos;
    }

    /**
    * Clears the cached data depending on the given <code>flags</code>.
    * The cached connected component data is always cleared. The following
    * flags are used:
    * <pre>
    * 4    - the cached data about graph invariant ids are cleared
    * 0x10 - the cached data about SSSR are cleared
    * </pre>
    * @param flags the additional flags determining which cached data
    *        needs to be cleared.  If <code>flags<code> is 0, then all
    *        of these cached data are released.
    */

    public void clear(int flags) {
        // Every call drops the component data, whatever the flags.
        for (int i = 0; i < connComps.length; i++) {
            connComps[i] = null;
        }

        if ((flags == 0) || ((flags & 4) != 0)) {
            grinvModule = null;
            grinv = null;
            nGrinv = 0;
        }

        if ((flags == 0) || ((flags & 0x10) != 0)) {
            // Dropping the module forces it to be loaded again, and the ring search to rerun, on
            // the next bond-set query.
            sssrModule = null;
            sssrBondSetInLong = null;
        }
    }

    ///////////////////////// Internal updating methods, for Molecule editing. Not for public use! /////////////////
    /**
     * Merge the fragment of the bond connecting the specified atoms. After
     * the merge, the two once-separate fragments become a single
     * one. The op is idempotent (ie: mergin the same bond again has no effect).
     *
     * @param a1 the index of one end of the bond
     * @param a2 the index of the other end of the bond
     * @return the new ID of the coalescent (= result) fragment
     *         or -1 if the fragment has not changed
     */
    public int mergeFrags(int a1, int a2) {
        // Uses only mode 1 components. That data must already be built, otherwise connComps[1] is
        // null.
        int id1 = connComps[1].getCC(a1);
        int id2 = connComps[1].getCC(a2);

        return (id1 != id2) ? connComps[1].mergeFrags(id1, id2) : -1;
    }

    /**
     * Hands the merging to the molecule, which applies its own fragment rules.
     */
    public void mergeFrags() { // delegates fragment merging to the molecule
        molecule.mergeFrags();
    }

}
