package beldetia.marvin.modules;
import beldetia.marvin.modelling.debug.debugPrintout;

import java.util.BitSet;

public class Optimization {
    static debugPrintout debug;

    public static interface Sortable {
        public boolean isGreater(int i, int j);

        public void swap(int i, int j);
    }

    public static interface SortableGetter {
        public String get(int n);
    }

    public static interface SortableCallback {
        public void invoked(int a, int b);

        public void setBase(int pos);

        public void swapped(int p1, int p2);

        public void swapsdone(int a, int b);

        public void newrun(int a, int b);

        public void returned(int a, int b);

        public void done(int a, int b);
    }

    /**
     * Cyclic Jacobi sweeps: eigenvalues end up on the diagonal of aMtx.aEVa, and rotations are
     * accumulated into aMtx.aLEV.
     */
    public static void matrixJacobiDiagonalize(Matrix aMtx) {
        double aEPS = 1.0e-5;
        int maxiter = 50;
        double[] ssq = new double[1];
        double t;
        int nrot;

        // Only square matrices are handled; any other shape returns with nothing attached to aMtx.
        if (aMtx.nCols != aMtx.nRows) {
            return;
        }

        int n = aMtx.nCols;
        // Rotations run on a copy, so aMtx keeps its values; only the upper triangle of the copy
        // is read and updated.
        double[][] a = cpMatrixDB(aMtx);
        double[] d = new double[n];
        double[] z = new double[n];
        Matrix aEVe;
        // An eigenvector matrix already on aMtx is reused, but only its diagonal is set to 1 here,
        // so off-diagonal values left in it stay in place.
        if (aMtx.aLEV == null) {
            aEVe = new Matrix(n, n);
            aEVe.mType.set(5);
            aMtx.aLEV = aEVe;
        } else {
            aEVe = aMtx.aLEV;
        }
        for (int amb_a = 0; amb_a < n; amb_a++) {
            aEVe.setElement(amb_a, amb_a, 1.0);
        }
        Matrix aEVa;
        if (aMtx.aEVa == null) {
            BitSet aBitSet = new BitSet(8);
            aBitSet.set(4);
            aEVa = new Matrix(n, n, aBitSet);
            aMtx.aEVa = aEVa;
        } else {
            aEVa = aMtx.aEVa;
        }
        nrot = 0;
        for (int amb_a = 0; amb_a < n; amb_a++) {
            d[amb_a] = a[amb_a][amb_a];
            aEVa.setElement(amb_a, amb_a, d[amb_a]);
        }
        for (int amb_a = 1; amb_a <= maxiter; amb_a++) {
            double sm = 0.0;
            for (int i = 0; i < n - 1; i++) {
                for (int j = i + 1; j < n; j++) sm += Math.abs(a[i][j]);
            }
            // The loop stops once the summed absolute upper off-diagonal falls under aEPS; after
            // maxiter sweeps it returns without reaching it and keeps the last state.
            if (Math.abs(sm) < aEPS)
                //finished
                return;
            // Sweeps 1 to 3 use a threshold of 0.2*sm/n^2; for example n=3 with sm=0.9 gives 0.02,
            // so smaller elements wait for later sweeps.
            if (amb_a < 4)
                // on the first three sweeps, rotate only above a nonzero threshold
                ssq[0] = 0.2 * sm / (n * n);
            else
                // set convergence threshold to zero
                ssq[0] = 0.0;
            for (int i = 0; i < n - 1; i++) {
                for (int j = i + 1; j < n; j++) {
                    double g = 100.0 * Math.abs(a[i][j]);
                    // after four sweeps, a negligible off-diagonal element is just set to 0
                    double a_i_i = aEVa.getElement(i, i);
                    double a_j_j = aEVa.getElement(j, j);
                    // Past the fourth sweep an element is zeroed without rotating when g =
                    // 100*|a[i][j]| no longer changes |a_ii| or |a_jj| in floating point, that is,
                    // it is below their precision.
                    if (amb_a > 4 && Math.abs(a_i_i) + g == Math.abs(a_i_i) && Math.abs(a_j_j) + g == Math.abs(a_j_j))
                        a[i][j] = 0.0;
                    else if (Math.abs(a[i][j]) > ssq[0]) {
                        double h = a_j_j - a_i_i;
                        // When h is large next to a[i][j], t is approximated as a[i][j]/h, which
                        // keeps theta*theta from overflowing.
                        if (Math.abs(h) + g == Math.abs(h))
                            t = a[i][j] / h;
                        else {

                            double theta = 0.5 * h / a[i][j];
                            // Choosing the root of smaller magnitude keeps the rotation angle at
                            // or below pi/4.
                            t = 1.0 / (Math.abs(theta) + Math.sqrt(1.0 + theta * theta));
                            if (theta < 0.0) t = -t;
                        }
                        double c = 1.0 / Math.sqrt(1.0 + t * t);
                        double s = t * c;
                        // Updating through tau = s/(1+c) instead of c directly loses less
                        // precision when the angle is small.
                        double tau = s / (1.0 + c);
                        h = t * a[i][j];
                        // z collects this sweep's diagonal shifts, and d is then brought up to
                        // date from z after the sweep.
                        z[i] -= h;
                        z[j] += h;
                        // Update diagonal elements and set a[i][j]=0
                        aEVa.setElement(i, i, a_i_i - h);
                        aEVa.setElement(j, j, a_j_j + h);
                        a[i][j] = 0.0;
                        // The three loops visit the upper triangle only, so each pair of indices
                        // is ordered row <= column.
                        for (int k = 0; k <= i - 1; k++) {
                            rotate(a, k, i, k, j, tau, s);
                        }
                        for (int k = i + 1; k <= j - 1; k++) {
                            rotate(a, i, k, k, j, tau, s);
                        }
                        for (int k = j + 1; k < n; k++) {
                            rotate(a, i, k, j, k, tau, s);
                        }
                        for (int k = 0; k < n; k++) {
                            // The eigenvector rotation mixes rows i and j of aEVe, so eigenvectors
                            // are held as rows.
                            rotate(aEVe, i, k, j, k, tau, s);
                        }
                        nrot++;
                    }
                }
            }
            // The diagonal is rebuilt from d+z, replacing the values set during the sweep, and z
            // is cleared for the next sweep.
            for (int i = 0; i < n; i++) {
                d[i] = d[i] + z[i];
                aEVa.setElement(i, i, d[i]);
                z[i] = 0.0;
            }
        }
    }

    /**
     * Applies the Jacobi rotation to the pair a[i][j], a[k][l]; both new values come from the old
     * g and h.
     */
    static void rotate(double[][] a, int i, int j, int k, int l, double tau, double s) {
        double g = a[i][j];
        double h = a[k][l];
        a[i][j] = g - s * (h + g * tau);
        a[k][l] = h + s * (g - h * tau);
    }

    /**
     * Same rotation done on the flat backing array, with row-major offset pShft + row*nCols + col.
     */
    static void rotate(Matrix aMtx, int i, int j, int k, int l, double tau, double s) {
        double g = aMtx.aVec[aMtx.pShft + (i * aMtx.nCols) + j];
        double h = aMtx.aVec[aMtx.pShft + (k * aMtx.nCols) + l];
        aMtx.aVec[aMtx.pShft + (i * aMtx.nCols) + j] = g - s * (h + g * tau);
        aMtx.aVec[aMtx.pShft + (k * aMtx.nCols) + l] = h + s * (g - h * tau);
    }


    /**
     * Cross product a x b of the 3D vectors starting at aindex and bindex; the result is a new array.
     */
    static double[] OuterProduct3D(double[] a, int aindex, double[] b, int bindex) {
        return OuterProduct3D(a, aindex, b, bindex, null, 0);
    }

    /**
     * Cross product a x b written into dest at destindex. A new array is returned when dest is null;
     * when dest starts where a or b starts, the result is computed in a temporary array first.
     */
    static double[] OuterProduct3D(double[] a, int aindex, double[] b, int bindex, double[] dest, int destindex) {
        boolean dst_free = false;
        double[] ddst = dest;
        int dddstindex = destindex;
        // A dest that starts exactly where an input starts would be overwritten before the
        // remaining components are read, so a temporary array is used; partial overlap at other
        // offsets is not caught.
        if ((dest == null) ||
                (dest == a && destindex == aindex) ||
                (dest == b && destindex == bindex)) {
            if (dest != null) dst_free = true;
            ddst = new double[3];
            dddstindex = 0;
            // When dest is null the new temporary array becomes the result itself, at index 0.
            if (!dst_free) {
                dest = ddst;
                destindex = dddstindex;
            }
        }
        ddst[dddstindex] = a[aindex + 1] * b[bindex + 2] - a[aindex + 2] * b[bindex + 1];
        ddst[dddstindex + 1] = a[aindex + 2] * b[bindex] - a[aindex] * b[bindex + 2];
        ddst[dddstindex + 2] = a[aindex] * b[bindex + 1] - a[aindex + 1] * b[bindex];
        if (dst_free) {
            VectCopy(3, ddst, dddstindex, dest, destindex);
            ddst = dest;
            dddstindex = destindex;
        }
        return dest;
    }


    /**
     * Checks whether the given part of the array is sorted in the specified way.
     * <p>The result is true if and only if sorted[i] is always less or equal than sorted[i+1], for any i in the
     * range (From, to)</p>
     *
     * @param From   the first position in the range specified
     * @param to     the last position in the range
     * @param sooner The Sortable object who stores the data, and can tell which of two data elements is the 'lesser'
     *               one.
     */
    public static boolean isSorted(int From, int to, Sortable sooner) {
        // From == to or From > to gives true; the range is inclusive and compares the neighbours
        // i, i+1.
        for (int i = From; i < to; i++) {
            if (sooner.isGreater(i, i + 1)) return false;
        }
        return true;
    }

    /**
     * Quicksort over any indexed data reached through a {@link Sortable}.
     *
     * @param From   the first index of the range to sort
     * @param to     the last index of the range to sort (inclusive)
     * @param sooner compares and swaps the elements of the sorted data
     */
    public static void quickSort(int From, int to, final Sortable sooner) {
        quickSort(From, to, sooner, null);
    }

    /**
     * Hoare-style partition around a pivot index rather than a pivot value; the index follows its
     * element when a swap moves it.
     */
    public static void quickSort(int From, int to, final Sortable sooner, final SortableCallback callback) {
        int left = From;
        int right = to;
        int pivot = (left + right) / 2;

        // the optional callback is notified of each step, e.g. to make an algorithm trace
        if (callback != null) {
            callback.invoked(From, to);
            callback.setBase(pivot);
        }

        while (true) {

            // The scans stop at the pivot element itself, because isGreater(pivot, pivot) must be
            // false, so they never run out of the range.
            while (sooner.isGreater(pivot, left)) {
                left++; // increase left to find the first one to exchange
            }

            while (sooner.isGreater(right, pivot)) {
                right--; // decrease right to find the first one to exchange (to lesser)
            }
            if (left <= right) {
                if (left != right) { // left may equal right; no swap is needed then

                    sooner.swap(left, right);
                    if (callback != null) {
                        callback.swapped(left, right);
                    }

                    // If the pivot element was swapped, pivot is moved to its new place so later
                    // comparisons still refer to the same value.
                    if (pivot == left) {

                        pivot = right;
                        if (callback != null) {
                            callback.setBase(pivot);
                        }

                    } else if (pivot == right) {
                        pivot = left;

                        if (callback != null) {
                            callback.setBase(pivot);
                        }
                    }
                }
                // Both bounds move past the swapped pair even when left==right, so the loop always
                // ends with left > right.
                left++;
                right--;
            }
            if (left > right) {

                if (callback != null) {
                    callback.swapsdone(From, to);
                }

                break;
            }
        }
        // Recursion happens only on subranges with at least two elements; the depth can grow with
        // the range length when splits are uneven.
        if (From < right) {
            if (callback != null) {
                callback.newrun(From, right);
            }
            quickSort(From, right, sooner, callback);

            if (callback != null) {
                callback.returned(From, right);
            }
        }

        if (left < to) {
            if (callback != null) {
                callback.newrun(left, to);
            }
            quickSort(left, to, sooner, callback);

            if (callback != null) {
                callback.returned(left, to);
            }
        }

        if (callback != null) {
            callback.done(From, to);
        }
    }

    public static void quickSortWithDebug(final int From, int to, final Sortable sooner, final debugPrintout debug, final SortableGetter getter) {
        // Tracing happens only when debug will print and a getter is given; otherwise the plain
        // sort runs with no callback.
        if (debug != null && debug.getWillPrint() && getter != null) {
            debug.Tstart();
            // Columns: one per element of From..to plus one for the label.
            debug.TprintBC(to - From + 2, "Detailed quicksort trace");

            quickSort(From, to, sooner, new SortableCallback() {
                @Override
                public void newrun(int a, int b) {
                }

                @Override
                public void returned(int a, int b) {
                }

                @Override
                public void swapsdone(int a, int b) {
                    debug.Trow();
                    debug.TprintBC("Swaps done");
                    // Empty cells before index a line each row's values up under their column.
                    for (int i = From; i < a; i++) {
                        debug.Tprint("");
                    }
                    for (int i = a; i <= b; i++) {
                        debug.Tprint(getter.get(i));
                    }
                }

                @Override
                public void invoked(int a, int b) {
                    debug.Trow();
                    debug.TprintBC("Invoked");
                    for (int i = From; i < a; i++) {
                        debug.Tprint("");
                    }
                    for (int i = a; i <= b; i++) {
                        debug.Tprint(getter.get(i));
                    }
                }

                @Override
                public void done(int a, int b) {
                    debug.Trow();
                    debug.TprintBC("Done");
                    for (int i = From; i < a; i++) {
                        debug.Tprint("");
                    }
                    for (int i = a; i <= b; i++) {
                        debug.Tprint(getter.get(i));
                    }
                }

                @Override
                public void setBase(int pos) {
                    debug.Trow();
                    debug.TprintBC("Set base");
                    for (int i = From; i < pos; i++) {
                        debug.Tprint("");
                    }
                    debug.Tprint(getter.get(pos));
                }

                @Override
                public void swapped(int a, int b) {
                    debug.Trow();
                    debug.TprintBC("swap");
                    // swapped can be called with either order of indices, so they are sorted
                    // before the cells are printed.
                    int aa = Math.min(a, b);
                    int bb = Math.max(a, b);

                    for (int i = From; i < aa; i++) {
                        debug.Tprint("");
                    }
                    debug.Tprint(getter.get(aa));
                    if (bb > aa) {
                        for (int i = aa + 1; i < bb; i++) {
                            debug.Tprint("");
                        }
                        debug.Tprint(getter.get(bb));
                    }
                }
            });
            debug.Tstop();

        } else {
            quickSort(From, to, sooner);
        }
    }

    public static class RICTStep {
        public static final int FLAG_SUCCESS = 0;
        public static final int FLAG_FAILED = 1;
        public static final int FLAG_STEPLIMITREACH = 2;
        public static debugPrintout debug = null;
        public int maxstep = 40;
        public int laststeps = -1;
        public double convLimit = 0.000001;
        public double dXMaxAllowed = 0.2;

        // coordinate type in the low 4 bits of aQ[0]: 0-2 Cartesian x/y/z, 3 bond length,
        // 4 bond angle, 8 torsion; aQ[1..] are the atom indices
        double getQValue(int dim, double[] DXX, int[] aQ) {
            int ii1 = 0;
            int ii2 = 0;
            int ii3 = 0;
            int ii4 = 0;
            double res = 0;
            int atomc = 0;

            switch (aQ[0] & 0xF) {
                case 0:
                case 1:
                case 2:
                    atomc = 1;
                    break;
                case 3:
                    atomc = 2;
                    break;
                case 4:

                    atomc = 3;
                    break;
                case 8:
                    // torsional
                    atomc = 4;
                    break;
            }

            switch (aQ[0] & 0xF) {
                case 0:
                    res = DXX[aQ[1] * dim];
                    break;
                case 1:
                    res = DXX[aQ[1] * dim + 1];
                    break;
                case 2:
                    res = DXX[aQ[1] * dim + 2];
                    break;
                case 3:
                    ii1 = aQ[1] * dim;
                    ii2 = aQ[2] * dim;
                    // Bond length is the Euclidean distance between the two atoms; the difference
                    // is computed twice, once for each argument.
                    res = Math.sqrt(VDot(dim, VectSubstract(dim, DXX, ii2, DXX, ii1), 0, VectSubstract(dim, DXX, ii2, DXX, ii1), 0));
                    break;
                case 4:

                    ii1 = aQ[1] * dim;
                    ii2 = aQ[2] * dim;
                    ii3 = aQ[3] * dim;
                    // The cosine is clamped to [-1, 1] because rounding can push it just outside,
                    // and acos would then return NaN.
                    res = Math.acos(Math.max(-1.0,
                            Math.min(1.0,
                                    VDot(dim,
                                            VectUnit(dim,
                                                    VectSubstract(dim, DXX, ii2, DXX, ii1)
                                                    , 0, null), 0,
                                            VectUnit(dim,
                                                    VectSubstract(dim, DXX, ii2, DXX, ii3)
                                                    , 0, null), 0))));
                    break;
                case 8:
                    // torsional
                    double[] uv_ba, uv_bc, uv_cd, u_adjAxis, u_opAxis;
                    ii1 = aQ[1] * dim;
                    ii2 = aQ[2] * dim;
                    ii3 = aQ[3] * dim;
                    ii4 = aQ[4] * dim;
                    uv_ba = VectUnit(dim, VectSubstract(dim, DXX, ii1, DXX, ii2), 0, null);
                    uv_bc = VectUnit(dim, VectSubstract(dim, DXX, ii2, DXX, ii3), 0, null);
                    uv_cd = VectUnit(dim, VectSubstract(dim, DXX, ii3, DXX, ii4), 0, null);

                    u_adjAxis = VectUnit(dim, OuterProduct3D(uv_ba, 0, uv_bc, 0), 0, null);
                    u_opAxis = VectUnit(dim, OuterProduct3D(uv_bc, 0, uv_cd, 0), 0, null);
                    res = Math.acos(Math.max(-1.0,
                            Math.min(1.0,
                                    VDot(dim,
                                            u_adjAxis, 0,
                                            u_opAxis, 0))));

                    // The sign is set by the direction of the axis normals' cross product along
                    // the b-c bond, so the torsion lies in [-pi, pi].
                    if (VDot(dim, uv_bc, 0, OuterProduct3D(u_adjAxis, 0, u_opAxis, 0), 0) > 0) res = -res;
                    break;
            }
            return res;
        }

        double[] getQValues(int dim0, int dim, int N, double[] X, int[][] aQ, double[] dst) {
            if (dst == null) dst = new double[N];
            for (int i = 0; i < N; i++) {
                dst[i] = getQValue(dim, X, aQ[i]);
            }
            return dst;
        }

        double[] getDeltaQValues(int dimm0, int dimm, int N, double[] X, int[][] aQ, double[] Q, double[] dQ) {
            double dqMax = 0.05;

            if (dQ == null) dQ = new double[N];
            for (int i = 0; i < N; i++) {
                dQ[i] = Q[i] - getQValue(dimm, X, aQ[i]);
                // The full aQ[i][0] is compared with 8 here, so a torsion with flags in the high
                // bits is not wrapped.
                if (aQ[i][0] == 8) {
                    // torsions are periodic: bring the difference into [-pi, pi]
                    while (dQ[i] > Math.PI)
                        dQ[i] = dQ[i] - 2 * Math.PI;
                    while (dQ[i] < -Math.PI)
                        dQ[i] = dQ[i] + 2 * Math.PI;

                    // limit the torsion step to [-dqMax, dqMax]
                    dQ[i] = Math.max(Math.min(dqMax, dQ[i]), -dqMax);
                }
            }
            return dQ;
        }

        Matrix buildSingleAtomBtMatrix(int dim0, int dim, int cntBRows, int cntBCols, double[] XX, int[][] aQ, Matrix aB) {
            int maxsasize = 4;
            boolean venom = (debug != null);
            int ii1 = 0;
            int ii2 = 0;
            int ii3 = 0;
            int ii4 = 0;
            int atomc = 0;
            double[] aSa;
            // Columns are built only for 3 dimensions; any other row count returns null and aB is
            // not touched.
            if (cntBRows != 3) return null; // only 3D coordinates are handled

            if (aB == null) {
                aB = new Matrix(cntBRows, cntBCols);
            }
            // ax is computed but not read afterwards.
            int ax = cntBRows * dim0;
            aB.mType.clear(7);
            aB.nRows = cntBRows;
            aB.nCols = cntBCols;
            // aSa holds one 3-vector for each atom the coordinate refers to, at most 4, stored in
            // aQ order.
            aSa = new double[cntBRows * maxsasize];

            // we fill the columns for this atom
            for (int j = 0; j < cntBCols; j++) {
                double[] aRefA, aRefB, ualb;
                VectClear(aSa.length, aSa, 0);
                // number of atoms referenced by this coordinate

                switch (aQ[j][0] & 0xF) {
                    case 0:
                    case 1:
                    case 2:
                        atomc = 1;
                        break;
                    case 3:
                        atomc = 2;
                        break;
                    case 4:

                        atomc = 3;
                        break;
                    // Unknown types count 4 atoms but fill no entries, so any match copies zeros.
                    case 8:
                    default:
                        // torsional
                        atomc = 4;
                        break;
                }
                if ((aQ[j][0] & 0xF) == 0) // x coordinate
                {
                    aSa[0] = 1.0;
                }

                if ((aQ[j][0] & 0xF) == 1) // y coordinate
                {
                    aSa[1] = 1.0;
                }
                if ((aQ[j][0] & 0xF) == 2) // z coordinate
                {
                    aSa[2] = 1.0;
                }

                if ((aQ[j][0] & 0xF) == 3) {
                    // bond stretch
                    ii1 = aQ[j][1] * cntBRows;
                    double[] uab = VectUnit(cntBRows, // dimm
                            VectSubstract(cntBRows, // dimm
                                    XX, aQ[j][2] * cntBRows, XX, ii1), 0, null);
                    // first atom: aSa:=aSa-uab
                    VectSubstract(cntBRows, aSa, 0, uab, 0, aSa, 0);
                    // second atom: aSa:=aSa+uab
                    VectAdd(cntBRows, aSa, cntBRows, uab, 0, aSa, cntBRows);

                }

                // angle case
                if ((aQ[j][0] & 0xF) == 4) {

                    ii1 = aQ[j][1] * cntBRows;
                    ii2 = aQ[j][2] * cntBRows;

                    ii3 = aQ[j][3] * cntBRows;
                    aRefA = VectSubstract(cntBRows,
                            XX, ii2,
                            XX, ii1);
                    // squared length of aRefA
                    double absr1 = VDot(cntBRows, aRefA, 0, aRefA, 0);

                    aRefB = VectSubstract(cntBRows,
                            XX, ii2,
                            XX, ii3);
                    double absr2 = VDot(cntBRows, aRefB, 0, aRefB, 0);
                    // unit normal of the plane: e=(aRefA x aRefB)/|aRefA x aRefB|
                    ualb = VectUnit(cntBRows, OuterProduct3D(aRefA, 0, aRefB, 0), 0, null);
                    // aRefA x e
                    double[] uperpA = OuterProduct3D(aRefA, 0, ualb, 0);
                    // first atom: aSa=aSa-(aRefA x e)/absr1
                    VectScale(cntBRows, uperpA, 0, -1.0 / (absr1), uperpA, 0);
                    VectAdd(cntBRows,
                            aSa, 0,
                            uperpA, 0, aSa, 0);
                    // central atom: aSa=aSa+(aRefA x e)/absr1
                    VectSubstract(cntBRows,
                            aSa, cntBRows,
                            uperpA, 0, aSa, cntBRows);

                    // e x aRefB
                    double[] uperpB = OuterProduct3D(ualb, 0, aRefB, 0);
                    // third atom: aSa=aSa-(e x aRefB)/absr2
                    VectScale(cntBRows, uperpB, 0, -1.0 / (absr2), uperpB, 0);
                    VectAdd(cntBRows,
                            aSa, 2 * cntBRows,
                            uperpB, 0, aSa, 2 * cntBRows);
                    // central atom: aSa=aSa+(e x aRefB)/absr2
                    VectSubstract(cntBRows,
                            aSa, cntBRows,
                            uperpB, 0, aSa, cntBRows);
                }

                // Torsional
                if ((aQ[j][0] & 0xF) == 8) {
                    double[] uv_ba, uv_bc, uv_cd;
                    ii1 = aQ[j][1] * cntBRows;
                    ii2 = aQ[j][2] * cntBRows;
                    ii3 = aQ[j][3] * cntBRows;
                    ii4 = aQ[j][4] * cntBRows;
                    uv_ba = VectSubstract(cntBRows, XX, ii1, XX, ii2);
                    uv_bc = VectSubstract(cntBRows, XX, ii2, XX, ii3);
                    uv_cd = VectSubstract(cntBRows, XX, ii3, XX, ii4);
                    double absr1 = Math.sqrt(VDot(cntBRows, uv_ba, 0, uv_ba, 0));
                    double absr2 = Math.sqrt(VDot(cntBRows, uv_bc, 0, uv_bc, 0));
                    double absr3 = Math.sqrt(VDot(cntBRows, uv_cd, 0, uv_cd, 0));
                    VectScale(cntBRows, uv_ba, 0, 1 / (absr1), uv_ba, 0); // normalized...
                    VectScale(cntBRows, uv_bc, 0, 1 / (absr2), uv_bc, 0);
                    VectScale(cntBRows, uv_cd, 0, 1 / (absr3), uv_cd, 0);

                    double cw1 = VDot(cntBRows, uv_ba, 0, uv_bc, 0);
                    double sw1 = 1 - cw1 * cw1;
                    double cw2 = VDot(cntBRows, uv_bc, 0, uv_cd, 0);
                    double sw2 = 1 - cw2 * cw2;

                    double[] v1 = OuterProduct3D(uv_ba, 0, uv_bc, 0);
                    double[] v2 = OuterProduct3D(uv_bc, 0, uv_cd, 0);

                    // Wilson torsion terms; sw1 and sw2 are squared sines, so collinear atoms
                    // divide by zero.
                    double c1 = -1 / ((absr1) * sw1);
                    double c2 = 1 / ((absr3) * sw2);
                    double c3 = (cw1) / ((absr2) * sw1);
                    double c4 = (cw2) / ((absr2) * sw2);

                    VectScaleAndAdd(cntBRows, aSa, 0, c1, v1, 0, aSa, 0);
                    VectScaleAndAdd(cntBRows, aSa, cntBRows, -c1 + (c3), v1, 0, aSa, cntBRows);
                    VectScaleAndAdd(cntBRows, aSa, cntBRows, (c4), v2, 0, aSa, cntBRows);
                    VectScaleAndAdd(cntBRows, aSa, 2 * cntBRows, -c2 - (c4), v2, 0, aSa, 2 * cntBRows);
                    VectScaleAndAdd(cntBRows, aSa, 2 * cntBRows, (-c3), v1, 0, aSa, 2 * cntBRows);
                    VectScaleAndAdd(cntBRows, aSa, 3 * cntBRows, c2, v2, 0, aSa, 3 * cntBRows);
                }

                // now we take the correct components
                for (int i = 0; i < atomc; i++) {
                    // current atom is referenced
                    if (aQ[j][1 + i] == dim) {
                        // copy the i-th component
                        for (int k = 0; k < cntBRows; k++) {
                            aB.setElement(k, j, aSa[(cntBRows * i) + k]);
                        }
                    }
                }
            }
            return aB;
        }

    }

}
