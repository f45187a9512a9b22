/*
 * Reorders the first len entries of an object array by depth. Entries can be atoms, bonds, atom
 * pairs, MObjects or molecule graphs. modfunc unpacks an argument array and calls zsort. zsort
 * builds one sortable long per object and sorts the longs with a quicksort that hands small ranges
 * to brute. It then reads each original index back out of the sorted keys to permute arr in place.
 * The key and object buffers are instance fields reused across calls, and zsort is synchronized on
 * them.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

public class Threedim extends MarvinModule {
    /**
     * A key holds the array index in its low 31 bits, a kind flag in bit 31, and the shifted z in
     * bits 32 to 62; masking z to 31 bits keeps the sign bit clear, so every key is non-negative.
     */
    private static final int INDEX_NBITS = 31;
    private static final long INDEX_MASK = (1L << INDEX_NBITS) - 1;
    private static final long Z_MASK = (1L << 31) - 1;
    private static final double Z_MIN = -1.0737418245E9;

    /**
     * Grown on demand and kept between calls; only zsort touches these buffers.
     */
    private Object[] zobjtmp = null;
    /**
     * Never written after allocation, so its entries stay null; it is copied over zobjtmp to drop
     * references after each sort.
     */
    private Object[] zobjclean = null;
    private long[] zranks = null;

    /**
     * Expects a five-element Object[] in zsort's parameter order, with len boxed as an Integer;
     * any other argument is ignored, and the result is always null.
     */
    public Object modfunc(Object obj) {
        if (obj instanceof Object[]) {
            Object[] objs = (Object[])obj;
            zsort((MoleculeGraph)objs[0], (DPoint3[])objs[1],
                  ((Integer)objs[2]).intValue(), (Object[])objs[3],
                  (CTransform3D)objs[4]);
        }
        return null;
    }

    /**
       <i>public synchronized void zsort(MoleculeGraph mol, DPoint3[]
       coord, int len, Object[] arr, CTransform3D mxorig)</i>
        <p>sorts <i>arr</i> in increasing Z coordinates order. The Z coordinate
       and the array index of each object are combined into a single long key.
       @param mol molecule
       @param coord atom coordinates
       @param len length of <i>arr</i>
       @param arr array to be sorted
       @param mxorig transformation applied to the centers of groups
    */
    /* NOTE: the bit below the index is set for groups of objects and
       cleared for MolAtoms */
    public synchronized void zsort(MoleculeGraph mol, DPoint3[] coord, int len,
                                   Object[] arr, CTransform3D mxorig) {
        // Reallocated only when too short, so ranks may be longer than len; entries past len are
        // left over from earlier calls and are never sorted.
        if (zranks == null || zranks.length < len) {
            zranks = new long[len];
        }
        long[] ranks = zranks;
        DPoint3 tmp = new DPoint3();
        if (ranks != null) {
            for (int i = 0; i < len; ++i) {
                Object currobj = arr[i];
                if (currobj instanceof MolAtom) {
                    MolAtom a = (MolAtom) currobj;
                    int ai = mol.indexOf(a);
                    // Subtracting Z_MIN shifts z up before the cast truncates it to a whole
                    // number; index 5 with a shifted z truncating to 7 gives 7<<32 | 5, with the
                    // flag bit clear.
                    ranks[i] = (((long) (coord[ai].z - Z_MIN)) & Z_MASK) << 32 | i;
                } else if (currobj instanceof MolBond ||
                           currobj instanceof MolAtom[]) {
                    MolAtom a1 = null;
                    MolAtom a2 = null;
                    if (currobj instanceof MolBond) {
                        MolBond b = (MolBond) currobj;
                        a1 = b.getAtom1();
                        a2 = b.getAtom2();
                    } else {
                        MolAtom[] as = (MolAtom[]) arr[i];
                        a1 = as[0];
                        a2 = as[1];
                    }

                    // Depth is the mean z of the non-null ends; if both ends are null it stays
                    // 0.0.
                    int acnt = 0;
                    double zc = 0.0;
                    if (a1 != null) {
                        zc += coord[mol.indexOf(a1)].z;
                        ++acnt;
                    }
                    if (a2 != null) {
                        zc += coord[mol.indexOf(a2)].z;
                        ++acnt;
                    }
                    if (acnt != 0) {
                        zc /= acnt;
                    }
                    // Same z field as for atoms but with bit 31 set: index 5 at truncated z 7
                    // gives (15<<31) | 5, which is 2^31 above an atom there. At equal truncated z,
                    // atoms and graphs therefore sort first, and the index breaks the remaining
                    // ties.
                    ranks[i] = ((((long) (zc - Z_MIN)) & Z_MASK) << 1 | 0x01L) << INDEX_NBITS | (i);

                } else if (currobj instanceof MObject) {
                    ((MObject)currobj).calcCenter(tmp, mxorig);
                    ranks[i] = ((((long) (tmp.z - Z_MIN)) & Z_MASK) << 1 | 0x01L) << INDEX_NBITS | (i);
                } else { // assumed MoleculeGraph
                    // Every other entry is cast here, so other types fail the cast; mxorig is
                    // applied after calcCenter, while the MObject branch passes it into
                    // calcCenter.
                    MoleculeGraph group = (MoleculeGraph) currobj;
                    group.calcCenter(tmp);
                    mxorig.transform(tmp);
                    ranks[i] = (((long) (tmp.z - Z_MIN)) & Z_MASK) << 32 | i;
                }
            }
        } // no else needed
        // All keys differ because their low bits hold distinct indices; with len 0 this reaches
        // brute with a negative span, which does nothing.
        qsort(ranks, 0, len-1);
        if (zobjtmp == null || zobjtmp.length < len) {
            zobjtmp = new Object[len];
            zobjclean = new Object[len];
        }
        for (int i = 0; i < len; ++i) {
            // The low 31 bits of the i-th smallest key give the position of the object that
            // belongs at i.
            zobjtmp[i] = arr[(int)(ranks[i] & INDEX_MASK)];
        }
        System.arraycopy(zobjtmp, 0, arr, 0, len);
        // Clears the scratch copy so it keeps no objects from this call.
        System.arraycopy(zobjclean, 0, zobjtmp, 0, len);
    }

    /**
     * Partitions around the middle key and recurses; ranges of up to four keys go to brute.
     */
    private static final void qsort(long[] arr, int lo, int hi) {
        int i = lo;
        int j = hi;
        if (hi-lo <= 3) { brute(arr, lo, hi); return; }
        long x = arr[(lo+hi)/2];
        while (i < j) {
            while (i < j && arr[i] < x) { ++i; }
            while (i < j && arr[j] > x) { --j; }
            if (i < j) {
                long w = arr[i];
                arr[i] = arr[j];
                arr[j] = w;
            }
        }
        if (j < i) { i = j; }
        qsort(arr, lo, i);
        // When the split lands on lo, the right call starts after it and so covers a shorter
        // range.
        qsort(arr, (i == lo ? i+1 : i), hi);
    }

    /**
     * Sorts two to four keys by hand; a span below one does nothing.
     */
    private static final void brute(long[] arr, int floor, int ceil) {
        int li, ui;
        final int diff = ceil-floor;
        if (diff == 1) {
            if (arr[ceil] < arr[floor]) {
                long w = arr[floor];
                arr[floor] = arr[ceil];
                arr[ceil] = w;
            }
        } else if (diff == 2) {
            // Moves the smallest of three to the front and leaves the last two to the two-key
            // case.
            li = (arr[floor] < arr[floor+1] ? floor : floor+1);
            if (arr[li] >= arr[floor+2]) { li = floor+2; }
            if (li != floor) {
                long w = arr[floor];
                arr[floor] = arr[li];
                arr[li] = w;
            }
            brute(arr, floor+1, ceil);
        } else if (diff == 3) {
            /* move the smallest element to the front and the largest to the end */
            li = (arr[floor] < arr[floor+1] ? floor : floor+1);
            if (arr[li] >= arr[floor+2]) { li = floor+2; }
            if (arr[li] >= arr[floor+3]) { li = floor+3; }
            if (li != floor) {
                long w = arr[floor];
                arr[floor] = arr[li];
                arr[li] = w;
            }
            // The smallest is already at floor, so the largest lies among the last three; once it
            // is placed, only the middle pair remains.
            ui = (arr[ceil] > arr[ceil-1] ? ceil : ceil-1);
            if (arr[ui] <= arr[ceil-2]) { ui = ceil-2; }
            if (ui != ceil) {
                long w = arr[ceil];
                arr[ceil] = arr[ui];
                arr[ui] = w;
            }
            /* sort the rest */
            brute(arr, floor+1, ceil-1);
        }
    }
}
