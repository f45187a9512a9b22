/*
 * Gathers the search state for placing one constructed atom (atomNo) onto a fused fragment, and
 * turns the results into new conformer coordinates. The constructor reads the fragment's atom list
 * and translation table from the command sequence. initStore then seeds one FragmentAtomFuseItem
 * per conformer into nodes, and the finalizeAtom overloads append finished items to finals, whose
 * coordinates the getFinal* accessors assemble according to each final's state. mergeFinalAtoms
 * writes the chosen finals back into the shared FragmentStore tables. FinalDescriptorArray lists
 * every (final, selection) pair, drops overlapping and duplicate structures, fills stereo,
 * proximity and energy fields, then sorts and clips the list; FinalDescriptor holds one entry of
 * it.
 */
package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntegerBuffer;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Vector;

/**
 * frags, seq and wl are shared with the callers; among the methods here, only the two
 * mergeFinalAtoms overloads write into frags (coords, dims, confs, denergy). nodes grows only
 * through initStore, and finals only through the finalizeAtom overloads.
 */
public class FragmentAtomFuseStore {

    /** fuseable fragments */
    public FragmentStore frags = null;
    /** command sequence -- shared store */
    public FuseCommandSequence seq = null;
    /** wishes -- shared store  */
    public WishList wl = null;
    /** the list of atoms in the given fragment */
    public int[] fragmentAtomList = null;
    /** translate table atom no to fragment atom no */
    public int[] atomToFragmentA = null;
    /** atoms composing final coordinate table of the fragment */
    public int[] finalCoordArrayAtoms = null;
    /** number of conformers */
    public int conformers = 0;
    /** atom to fuse */
    public int atomNo;
    /** fragment to fuse it to */
    public int fragNo;
    /** maximal branching allowed in tree search */
    public int maxVariants = 0;
    /** current list for tree buildup */
    public myList nodes = null;
    /** final items list */
    public myList finals = null;
    /** Fragment cached constructed */
    private Fragment frag = null;


    /** calculate distance between atom with given number and wish */
    public double getDistanceM(WishListItem w, int choice, FragmentAtomFuseItem p) {
        // Delegates to the wish item, passing the coordinate table of the conformer p was seeded
        // from, the sequence molecule and atomToFragmentA, so the required value depends on p's
        // conformer; choice is passed through unchanged.
        return w.getDistanceM(choice, frags.coords[p.confNo], null, frags.seq.mol, atomToFragmentA);
    }

    /** returns coordinate for atom atno */
    public double[] getAtomCoord(int atno, FragmentAtomFuseItem p) {
        // A negative translation entry marks an atom outside the fragment and yields null. The row
        // is read from frags.coords by the absolute atom number atno, not by fno, and only
        // dims[confNo][atno] values are copied, so the length follows the conformer's recorded
        // dimension for that atom, e.g. 2 values when dims holds 2.
        int fno = atomToFragmentA[atno];
        if (fno < 0) return null;
        double[] ret = new double[0 + frags.dims[p.confNo][atno]];
        for (int i = 0; i < frags.dims[p.confNo][atno]; i++)
            ret[i] = frags.coords[p.confNo].getV(atno, i);
        return ret;
    }

    /** determines violations in proximity rule; returns a bit mask of the violations found */
    public int proximityCheck(FragmentAtomFuseItem p, double[] coords, double denergy, WishList wl, BitSet metrO, BitSet cMetropt, BitSet cMetrpess, double[] mcVector, debugPrintout debug) {
        // Builds a bit mask: 0x02 marks a processed wish whose present value differs from the
        // required one by more than 0.0001, 0x01 a value below Clean3D.OPT_CP_MINMET, and 0x04 a
        // value below 0.0001. Fragment atoms are checked in two passes: first the wish targets,
        // then every fragment atom that no processed wish touched.
        if (debug != null) {
            debug.incLevel("Proximity check invoked");
            debug.printBC("Proximity check");
        }
        int wf;
        // A null coords argument probes the fuse item's own position p.coord.
        if (coords == null) coords = p.coord;
        // Only the first fragmentAtomList.length bits are cleared, so the callers' bit sets are
        // indexed by fragment atom position and any bits beyond that range are left as they were.
        if (cMetropt != null)
            for (wf = 0; wf < fragmentAtomList.length; wf++) cMetropt.clear(wf);
        if (cMetrpess != null)
            for (wf = 0; wf < fragmentAtomList.length; wf++) cMetrpess.clear(wf);
        // mcVector receives one correction per fragment atom: 0 for atoms without an issue, Mreq -
        // Mpres for wish targets, and OPT_CP_MINMET - Mpres for atoms that fall below the minimum.
        // A vector that is too short is only reported on stderr.
        if (mcVector != null) {
            if (mcVector.length < fragmentAtomList.length)
                System.err.println("CONSISTENCY: mc vector too sort.");
            for (wf = 0; wf < fragmentAtomList.length; wf++) mcVector[wf] = 0d;
        }
        int wi; // wish list index
        WishListItem wp;
        int ret = 0x00;
        // m records which fragment atoms are wish targets, so the second pass skips them; a new
        // BitSet is made when the caller passes none.
        BitSet m = metrO;
        if (m == null)
            m = new BitSet(fragmentAtomList.length);
        else for (wf = 0; wf < fragmentAtomList.length; wf++) m.clear(wf);
        if (debug != null) debug.printBC("Fill and check metrid set pattern");
        // Only the wishes p has already processed are visited, in p's own order, and getChoice(wi)
        // uses that same index wi.
        for (wi = 0; wi < p.getProcessedWishes(); wi++) {
            int wn = p.getProcessedWish(wi);
            // These consistency checks only print to stderr; execution continues with the value
            // found.
            if (wn < 0) System.err.println("CONSISTENCY: WN<0 in proximity check.");
            wp = wl.getWish(wn);
            if (wp == null) System.err.println("CONSISTENCY: w == null in proximity check.");

            int t = wp.getTargetAtom();
            if ((t < 0) || (t >= atomToFragmentA.length))
                System.err.println("CONSISTENCY: target atom out of range.");
            wf = atomToFragmentA[t];
            if (wf < 0)
                System.err.println("CONSISTENCY: target atom is not in the fragment!");
            m.set(wf);

            // Mreq is the value the wish asks for, and Mpres is V.dot of the difference between
            // target and probed coordinates plus denergy. For example, Mreq 2.25 and Mpres 2.10
            // give disp 0.15, which sets bit 0x02, sets the target in cMetrpess and leaves 0.15 in
            // mcVector.
            double Mreq = getDistanceM(wp, p.getChoice(wi), p);
            double Mpres = V.dot(V.minus(getAtomCoord(t, p), coords)) + denergy;
            if (mcVector != null) mcVector[wf] = Mreq - Mpres;
            double disp = Mreq - Mpres;
            if (Math.abs(disp) > 0.0001) {
                ret = ret | 0x02;
                if (cMetrpess != null) cMetrpess.set(wf);
                // A mismatched target that also lies below OPT_CP_MINMET has its mcVector entry
                // replaced by the shortfall to that minimum. Bit 0x04 is reachable only inside
                // this branch, so a wish that matches within 0.0001 never sets it.
                if ((Mpres < Clean3D.OPT_CP_MINMET)) {
                    ret = ret | 0x01;
                    if (mcVector != null) mcVector[wf] = Clean3D.OPT_CP_MINMET - Mpres;
                    if (Mpres < 0.0001)
                        ret = ret | 0x04;
                }
            }
            if (debug != null) {
                debug.Tstart();
                debug.Trow();
                debug.TprintBC(3, "Processed wish:");
                debug.Trow();
                debug.Tprint("");
                debug.TprintBC("#");
                debug.Tprint("" + wi);
                debug.Trow();
                debug.Tprint("");
                debug.TprintBC("Target atom");
                debug.Tprint("" + t);
                debug.Trow();
                debug.Tprint("");
                debug.TprintBC("Fragment atom");
                debug.Tprint("" + wf);
                debug.Trow();
                debug.Tprint("");
                debug.TprintBC("Mreq");
                debug.Tprint("" + Mreq);
                debug.Trow();
                debug.Tprint("");
                debug.TprintBC("Mpres");
                debug.Tprint("" + Mpres);
                debug.Tstop();
                debug.println("");
            }
        }
        if (debug != null) debug.printBC("Check proximity");
        // In the second pass, atoms without a wish are tested only against the lower limit; they
        // mark cMetropt and bits 0x01 and 0x04, while cMetrpess is set only in the first pass.
        for (wf = 0; wf < fragmentAtomList.length; wf++) {
            if (!m.get(wf)) {
                double Mpres = V.dot(V.minus(getAtomCoord(fragmentAtomList[wf], p), coords)) + denergy;
                if ((Mpres < Clean3D.OPT_CP_MINMET)) {
                    ret = ret | 0x01;
                    if (mcVector != null) mcVector[wf] = Clean3D.OPT_CP_MINMET - Mpres;
                    if (cMetropt != null) cMetropt.set(wf);
                    if (Mpres < 0.0001)
                        ret = ret | 0x04;
                }
            }
        }

        // Balances the incLevel at entry; no return lies between the two.
        if (debug != null) {
            debug.decLevel();
        }
        return ret;
    }

    /**
     * Reads the fragment atoms of command fragNo from the sequence and derives the
     * absolute-to-fragment translation table from them. nodes stays empty until initStore runs, so
     * get and finalizeAtom need initStore first.
     */
    public FragmentAtomFuseStore(FragmentStore aFrags, FuseCommandSequence aSeq, WishList aWl, int aAtomNo, int aFragNo, int aMaxVariants) {
        nodes = new myList(aMaxVariants);
        finals = new myList(aMaxVariants);
        frags = aFrags;
        seq = aSeq;
        wl = aWl;
        atomNo = aAtomNo;
        fragNo = aFragNo;
        maxVariants = aMaxVariants;
        // Code in this class treats a negative entry in atomToFragmentA (the writers test -1) as
        // an atom outside the fragment; the constructed atom atomNo is handled that way too.
        fragmentAtomList = seq.getAtomsForCommand(fragNo);
        atomToFragmentA = seq.getAtomsToFragAtomsTable(fragmentAtomList);
        // The conformer count comes from the first fragment atom and stays 0 for an empty
        // fragment, in which case initStore seeds nothing.
        if (fragmentAtomList.length > 0)
            conformers = frags.confs[fragmentAtomList[0]];
    }

    /** initialise store */
    public void initStore(boolean aHin2Hgroup, boolean aHin3Hgroup) {
        // One fuse item per conformer, each sized by the wish list; the item index ci is its
        // conformer number, and storeID records the item's position in nodes.
        for (int ci = 0; ci < conformers; ci++) {
            FragmentAtomFuseItem ni = new FragmentAtomFuseItem(ci, wl.getSize());

            ni.Hin2Hgroup = aHin2Hgroup;
            ni.Hin3Hgroup = aHin3Hgroup;
            nodes.add(ni);
            ni.storeID = nodes.size() - 1;
        }
    }

    /** construct array of atoms in final coordinate table */
    public int[] getFinalCoordArrayAtoms() {
        // Built once and cached: fragment atoms in fragmentAtomList order with atomNo appended.
        // Fragment {4, 7, 9} and atomNo 12 give {4, 7, 9, 12}, and every final coordinate table
        // here uses this row order.
        if (finalCoordArrayAtoms != null) return finalCoordArrayAtoms;
        int[] ret = new int[fragmentAtomList.length + 1];
        for (int i = 0; i < ret.length - 1; i++) ret[i] = fragmentAtomList[i];
        ret[ret.length - 1] = atomNo; // the constructed atom goes last
        finalCoordArrayAtoms = ret;
        return ret;
    }

    private void fillMoleculeFragmentCoordinates(FragmentAtomFinalItem fn, int choice, double[] coords) {
        int[] atoms = getFinalCoordArrayAtoms();
        // coords must hold exactly three values per entry of the final atom array; any other
        // length throws UnsupportedOperationException.
        if (atoms.length * 3 != coords.length) throw new UnsupportedOperationException();
        for (int ai = 0; ai < atoms.length; ai++) {
            // An atom with a negative fragment index (the constructed atom) takes the final atom
            // coordinate; the others use their fragment position faa.
            int faa = atomToFragmentA[atoms[ai]];
            double[] cp = null;
            if (faa < 0)
                cp = getFinalAtomCoord(fn, choice);
            else
                cp = getFinalFragmentCoord(fn, choice, faa);
            int m;
            // Only the first three coordinates are kept and shorter vectors are padded with zeros,
            // so {1.0, 2.0} becomes 1.0, 2.0, 0.0.
            for (m = 0; m < 3; m++) {
                if (m < cp.length) coords[ai * 3 + m] = cp[m];
            }
            for (m = cp.length; m < 3; m++) coords[ai * 3 + m] = 0d;
        }
    }

    /** fills coordinates */
    public void fillMoleculeFragmentCoordinates(FragmentAtomFinalItem fn, int choice, myMolecule mol) {
        // Flat index i goes to row i/3, column i%3, so i = 7 fills mol.coord[2][1]. mol therefore
        // needs one row of at least three columns per final atom, with its atoms in
        // getFinalCoordArrayAtoms order.
        int[] atoms = getFinalCoordArrayAtoms();
        double[] c = new double[atoms.length * 3];

        fillMoleculeFragmentCoordinates(fn, choice, c);

        for (int i = 0; i < c.length; i++)
            mol.coord[i / 3][i % 3] = c[i];

    }

    /** construct Fragment out of molecule specified */
    public Fragment getFragment(StereoCriteriaList stCL, CleanSettings aCleanSettings) {
        // The Fragment is built on the first call and reused afterwards, so later calls ignore
        // their stCL and aCleanSettings arguments.
        if (frag == null) {
            debugPrintout debug = CleanArgs.getDebug();
            int[] atoms = getFinalCoordArrayAtoms();
            int[] fcainv = U.genInverse(atoms, frags.seq.mol.a);
            if (debug != null) {
                debug.incLevel("Construct stereo");
                debug.println("finalCoordArrayAtoms: " + U.sel(atoms));
                debug.println("fcainv: " + U.sel(fcainv));
            }
            // The stereo criteria are cloned through cloneWithProjection with fcainv, which is
            // derived from the final atom array and the molecule's atom count. The Fragment is
            // built over that same array, so both follow the order fragment atoms first,
            // constructed atom last.
            StereoCriteriaList nstCL = stCL.cloneWithProjection(fcainv, null, (int[][]) null, debug);
            if (debug != null)
                debug.decLevel();
            frag = new Fragment(frags.seq.mol, atoms, null, nstCL, aCleanSettings);
        }
        return frag;
    }

    /** builds the final coordinate table, fragment atoms first, constructed atom last */
    public double[][] getFinalCoordArray(FragmentAtomFinalItem fn, int choice) {
        // Every row has the width getFinalAtomDim(fn); row ai holds fragment atom ai and the last
        // row holds the constructed atom.
        int nfas = fragmentAtomList.length;
        double ret[][] = new double[nfas + 1][getFinalAtomDim(fn)];
        for (int ai = 0; ai < nfas; ai++) { // all atoms except last one from fragment field
            V.copyV(ret[ai], getFinalFragmentCoord(fn, choice, ai));
        }
        V.copyV(ret[ret.length - 1], getFinalAtomCoord(fn, choice));
        return ret;
    }

    /** final coordinate table with three coordinates per atom */
    public double[][] getFinalCoordArray3D(FragmentAtomFinalItem fn, int choice) {
        // Same layout as getFinalCoordArray but with three columns per row; a constructed-atom
        // vector of another length is only reported on stderr.
        int nfas = fragmentAtomList.length;
        double ret[][] = new double[nfas + 1][3];
        for (int ai = 0; ai < nfas; ai++) {
            V.copyV(ret[ai], getFinalFragmentCoord(fn, choice, ai));
        }
        double[] cp = getFinalAtomCoord(fn, choice);
        if (cp.length != 3) System.err.println("Non3D structure");
        V.copyV(ret[ret.length - 1], cp);
        return ret;
    }

    /** gets metrid sum -- used to check metrid matrixes when debugging */
    public double getFinalMetridSum(FragmentAtomFinalItem fn, int choice) {
        // Adds V.dot of the row difference over every unordered pair of rows, so four rows (three
        // fragment atoms plus the constructed atom) give six terms, summed into one number for
        // comparing tables.
        double[][] c = getFinalCoordArray(fn, choice);
        double reta = 0d;
        for (int ai = 0; ai < c.length; ai++)
            for (int bi = ai + 1; bi < c.length; bi++)
                reta += V.dot(V.minus(c[ai], c[bi]));
        return reta;
    }

    /** number of final fields optimization cycle produced */
    public int getFinalSize() {
        return finals.size();
    }

    /** number of produced structures */
    public int getSize() {
        // nodes holds the seeded fuse items; a final's no field indexes back into this list
        // through get.
        return nodes.size();
    }

    /** get final with given number */
    public FragmentAtomFinalItem getFinal(int i) {
        return (FragmentAtomFinalItem) finals.get(i);
    }

    /** get final with largest number */
    public FragmentAtomFinalItem getLastFinal() {
        // The final appended by the most recent finalizeAtom call of any overload.
        return getFinal(getFinalSize() - 1);
    }

    /** returns the number of leading coordinates needed to hold every non-zero coordinate of the fuse system */
    public int getFuseSystemRealDim(FragmentAtomFuseItem p) {
        // Index -1 stands for the constructed atom's own coordinates, and 0 onward for the
        // fragment atoms in p's conformer. The result is one more than the highest index holding a
        // non-zero value across all of them: {1.2, 0, 0.5, 0} for the constructed atom, with
        // fragment atoms non-zero only up to index 1, gives 3. Because maxj starts at 0, the
        // result is at least 1.
        int maxi = -1;
        for (int i = -1; i < fragmentAtomList.length; i++) {
            double[] cp;
            if (i == -1) cp = p.getCoordinates();
            else cp = frags.getCoordinate(p.confNo, fragmentAtomList[i]);
            int maxj = 0;
            for (int j = 0; j < cp.length; j++) {
                if (cp[j] != 0d) maxj = j;
            }
            if (maxj > maxi) maxi = maxj;
        }
        return maxi + 1;
    }

    /** gets coordinates of final atom state FragmentAtomFinal */
    public double[] getFinalAtomCoord(FragmentAtomFinalItem fn, int choice) {
        // fn.no selects the fuse item the final came from, and fn.state chooses how the coordinate
        // is assembled; a state outside 1 to 5 returns null.
        FragmentAtomFuseItem p = get(fn.no);
        switch (fn.state) {
            case 1:
                // State 1 returns the fuse item's coordinates as they are.
                return p.getCoordinates();
            case 2:
                // State 2 adds fn.orthoBase.linearCombine of row choice of fn.orthoC, so choice
                // selects one of the stored offsets.
                return V.plus(p.getCoordinates(), fn.orthoBase.linearCombine(fn.orthoC.getV(choice)));
            case 3:
            case 4:
                // States 3 and 4 keep the first p.dim coordinates and append fn.extrac.getD()
                // values from fn.extraAtomC, negated only for state 4 with choice 1. With p.dim 2
                // and one extra value 0.7, state 4 gives {pc[0], pc[1], -0.7} for choice 1 and
                // +0.7 for choice 0.
                double[] ret = new double[p.dim + fn.extrac.getD()];
                double[] pc = p.getCoordinates();
                for (int i = 0; i < p.dim; i++) // first orthogonal
                    ret[i] = pc[i];
                for (int i = 0; i < fn.extrac.getD(); i++) // rest fast orthogonal
                    ret[p.dim + i] = ((fn.state == 4) && (choice == 1) ? -1 : 1) * fn.extraAtomC[i];
                return ret;
            case 5:
                // State 5 takes the last row of fn.optimizedC, matching the final array order in
                // which the constructed atom comes last.
                return fn.optimizedC[fn.optimizedC.length - 1];
        }
        return null;
    }

    /** get dimension of given final atom */
    public int getFinalAtomDim(FragmentAtomFinalItem fn) {
        // The dimension matches the coordinate length: p.dim for states 1 and 2, p.dim plus the
        // extra count for states 3 and 4, the length of fn.optimizedM for state 5, and -1 for any
        // other state.
        FragmentAtomFuseItem p = get(fn.no);
        switch (fn.state) {
            case 1:
            case 2:
                return p.dim;
            case 3:
            case 4:
                return p.dim + fn.extrac.getD();
            case 5:
                return fn.optimizedM.length;
        }
        return -1;
    }

    /** gets coordinates of fragment atom -- picks it from newly constructed tables */
    public double[] getFinalFragmentCoord(FragmentAtomFinalItem fn, int choice, int faa) {
        // faa is a position in fragmentAtomList, not an absolute atom number. In states 1 and 2
        // the fragment atoms stay where the conformer had them; only the constructed atom moves.
        FragmentAtomFuseItem p = get(fn.no);
        switch (fn.state) {
            case 1:
            case 2:
                return frags.getCoordinate(p.confNo, fragmentAtomList[faa]);
            case 3:
            case 4:
                double[] ret = new double[p.dim + fn.extrac.getD()];
                // States 3 and 4 read the conformer row of the absolute atom, then append row faa
                // of fn.extrac, negated for state 4 with choice 1 just as for the constructed
                // atom, so fragment and constructed atom flip together.
                double[] pc = frags.coords[p.confNo].getV(fragmentAtomList[faa]);
                for (int i = 0; i < p.dim; i++) // first orthogonal
                    ret[i] = pc[i];
                for (int i = 0; i < fn.extrac.getD(); i++) // rest fast orthogonal
                    ret[p.dim + i] = ((fn.state == 4) && (choice == 1) ? -1 : 1) * fn.extrac.getV(faa, i);
                return ret;
            case 5:
                // State 5 reads row faa of the same optimizedC table whose last row is the
                // constructed atom.
                return fn.optimizedC[faa];
        }
        return null;
    }

    /** gets coordinates of fragment atom -- picks it from the given coordinate table */
    public double[] getFinalFragmentCoord(FragmentAtomFinalItem fn, int choice, int faa, multiDim mdim) {
        // Differs from the overload above only in taking the base values for states 1 to 4 from
        // row faa of mdim, indexed by fragment position. mergeFinalAtoms passes its snapshot of
        // the old conformer here, so its writes to frags.coords do not affect what is read.
        FragmentAtomFuseItem p = get(fn.no);
        switch (fn.state) {
            case 1:
            case 2:
                // States 1 and 2 return a fresh array of the first p.dim values instead of the
                // table row itself.
                double[] ret = new double[p.dim];
                double[] pc = mdim.getV(faa);
                for (int i = 0; i < p.dim; i++) // first orthogonal
                    ret[i] = pc[i];
                return ret;
            case 3:
            case 4:
                ret = new double[p.dim + fn.extrac.getD()];
                pc = mdim.getV(faa);
                for (int i = 0; i < p.dim; i++) // first orthogonal
                    ret[i] = pc[i];
                for (int i = 0; i < fn.extrac.getD(); i++) // rest fast orthogonal
                    ret[p.dim + i] = ((fn.state == 4) && (choice == 1) ? -1 : 1) * fn.extrac.getV(faa, i);
                return ret;
            case 5:
                return fn.optimizedC[faa];
        }
        return null;
    }

    /** get item at given position */
    public FragmentAtomFuseItem get(int i) {
        return (FragmentAtomFuseItem) nodes.get(i);
    }

    /** places m points in one dimension for the given metric value fi1 */
    public static void mPlace1D(double fi1, int m, double[] d, multiDim coords, double[] sum) {
        // coords is reset to m points of dimension 1; the sign stored with putM is +1 for positive
        // fi1 and -1 for zero or negative fi1.
        coords.n = m;
        coords.d = 1;
        if (fi1 > 0d) // positive direction place there
            coords.putM(0, +1d);
        else // negative direction place there (if ff -- zero)
            coords.putM(0, -1d);
        // Every point gets first coordinate sumi, and sum[0] receives sumi plus the square root of
        // |fi1|, so sum lies that square root beyond each point along the single axis.
        double sumi = -1 / (m + 1) * Math.sqrt(Math.abs(fi1));

        sum[0] = sumi + Math.sqrt(Math.abs(fi1));

        for (int i = 0; i < m; i++) coords.putV(i, 0, sumi);
    }

    /** places m points in two dimensions for the given metric value fi2 */
    public static void mPlace2D(double fi2, int m, double[] d, multiDim coords, double[] sum) {
        // The two axes carry signs +1 and -1. In both branches sum[0]^2 - sum[1]^2 = 4*absr*rr =
        // fi2, each point (-dd, dd) gives dd^2 - dd^2 = 0, and sum minus point i gives fi2 + d[i]
        // under the same signs.
        coords.n = m;
        coords.d = 2;
        coords.putM(0, +1d); // plus here, minus there...
        coords.putM(1, -1d);

        // For near-zero fi2, rr would be close to 0 and unusable as a divisor, so the points are
        // scaled by absr, half the fourth root of the sum of d[i]^2. Example with fi2 0 and d {4}:
        // absr 1, rr 0, sum {1, 1}, point (-1, 1), and the difference (2, 0) gives 4 - 0 = 4 =
        // d[0].
        if (Math.abs(fi2) < 0.0001) {
            double absr = 0d;
            for (int i = 0; i < m; i++) {
                double ii = d[i];
                absr += ii * ii;
            }
            absr = Math.sqrt(Math.sqrt(absr));
            absr = absr / 2;
            double rr = fi2 / (4 * absr);
            // coord: first main
            sum[0] = absr + rr;
            sum[1] = absr - rr;
            // coord: rest fast
            for (int i = 0; i < m; i++) {
                double dd = d[i] / (4 * absr);
                coords.putV(i, 0, -dd);
                coords.putV(i, 1, dd);
            }

        } else {
            // Otherwise absr is the fourth root of the sum of (d[i] - fi2)^2 divided by 16, and
            // the points are scaled by rr. Example with fi2 2 and d {6}: absr 1, rr 0.5, sum {1.5,
            // -0.5} with 2.25 - 0.25 = 2, dd 3, point (-3, 3), and the difference (4.5, -3.5)
            // gives 20.25 - 12.25 = 8 = fi2 + d[0].
            double absr = 0d;
            for (int i = 0; i < m; i++) {
                double ii = d[i] - fi2;
                absr += ii * ii;
            }
            absr = Math.sqrt(Math.sqrt(absr / 16));

            double rr = fi2 / (4 * absr);
            // coord: first main
            sum[0] = rr + absr;
            sum[1] = rr - absr;
            // coord: rest fast
            for (int i = 0; i < m; i++) {
                double dd = d[i] / (4 * rr);
                coords.putV(i, 0, -dd);
                coords.putV(i, 1, dd);
            }
        }
    }

    /** write down conformer */
    public void writeFusingConformer(String filename, FragmentAtomFuseItem fa, double[] coords, int[] mapTable) {
        // Copies the original molecule, reduces it to the fragment plus the constructed atom and
        // appends one mol-format record to filename.
        int atno = -1;
        try {
            Molecule mm = new Molecule();
            seq.mol.getOriginalMolCopy().clonecopy(mm);
            // Bonds are walked from the last index down, so removing one does not shift the
            // indices still to be visited. A bond is removed when either end is neither atomNo nor
            // a fragment atom.
            for (int bi = mm.getBondCount() - 1; bi >= 0; bi--) {
                int a1 = mm.indexOf(mm.getBond(bi).getAtom1());
                int a2 = mm.indexOf(mm.getBond(bi).getAtom2());
                if (((a1 != atomNo) && (atomToFragmentA[a1] == -1)) || ((a2 != atomNo) && (atomToFragmentA[a2] == -1)))
                    mm.removeBond(mm.getBond(bi));
            }

            // The stream opens in append mode, so repeated calls add records to the same file.
            PrintStream mls = new PrintStream(new FileOutputStream(filename, true));

            // Atoms outside the fragment are all placed on the first fragment atom's coordinates
            // in fa's conformer; missing y or z values default to 0.
            double[] lastt = frags.getCoordinate(fa.confNo, fragmentAtomList[0]);
            double ltx = lastt[0], lty = 0d, ltz = 0d;
            if (lastt.length > 1) lty = lastt[1];
            if (lastt.length > 2) ltz = lastt[2];

            for (int i = 0; i < seq.mol.a; i++) {
                MolAtom atom = mm.getAtom(i);
                if ((i != atomNo) && (atomToFragmentA[i] == -1)) {
                    // atoms outside the fragment are collapsed onto the first fragment atom
                    atom.setX(ltx);
                    atom.setY(lty);
                    atom.setZ(ltz);
                } else {
                    // When mapTable is given, entry i is the offset of three consecutive values in
                    // coords, so mapTable[i] = 6 reads coords[6..8]. Without mapTable, or for
                    // entry -1, the constructed atom takes the fuse item's coordinates and the
                    // other atoms their stored conformer coordinates.
                    double[] fp = ((mapTable != null) && (mapTable[i] != -1)) ?
                            new double[]{coords[mapTable[i]], coords[mapTable[i] + 1], coords[mapTable[i] + 2]} :
                            (i == atomNo) ?  // this is the constructed atom
                                    fa.getCoordinates() :
                                    frags.getCoordinate(fa.confNo, i);
                    // A mol record holds three coordinates, so higher ones are dropped and missing
                    // ones set to 0.
                    atom.setX(fp[0]);
                    atom.setY((fp.length > 1) ? fp[1] : 0d);
                    atom.setZ((fp.length > 2) ? fp[2] : 0d);
                }
            }
            mm.setDim(3);
            // write mm
            String molfs = mm.toFormat("mol");
            mls.print(molfs);
        } catch (Exception e) {
            // An exception is printed and swallowed, so the caller carries on.
            System.err.println("Exception in debug code");
            e.printStackTrace();
        }
    }

    /** write down conformer */
    public void writeFusingConformerApplet(debugPrintout debug, FragmentAtomFuseItem fa, String fname, String fg, String titleM, double[] coords, int[] mapTable, CleanDebug.MolAppletRecorder recorder) {
        // Each call writes a new file DEBUG/struc/<id>_conf.mol under an id from
        // CleanDebug.getNewStringID and shows it with a caption of the item's dim, d2res and ready
        // flag; a present recorder gets the same file name, group and caption.
        String fname2 = CleanDebug.getNewStringID();
        String fname2Mol = fname2 + "_conf.mol";
        String htmlfn = "DEBUG/struc/" + fname2Mol;
        writeFusingConformer(htmlfn, fa, coords, mapTable);
        String msg = "D: " + fa.dim + " Mres=" + fa.d2res + " Ready: " + (fa.getReady() ? "true" : "false");
        if (recorder != null) recorder.add(fname2Mol, fg, msg);
        Printouts.placeApplet(new String[]{fname2Mol}, titleM, new String[]{msg}, new String[]{fg}, 1, "Show fusing", debug);
    }

    /** write down conformer using finalization parameters */
    public int writeConformer(String filename, FragmentAtomFinalItem fa, int choice) {
        // Same reduction as writeFusingConformer, but every coordinate comes from final fa under
        // selection choice. Returns the final's atom dimension after a successful write and -1
        // when an exception was caught.
        int ret = -1;
        try {
            Molecule mm = new Molecule();
            seq.mol.getOriginalMolCopy().clonecopy(mm);
            for (int bi = mm.getBondCount() - 1; bi >= 0; bi--) {
                int a1 = mm.indexOf(mm.getBond(bi).getAtom1());
                int a2 = mm.indexOf(mm.getBond(bi).getAtom2());
                if (((a1 != atomNo) && (atomToFragmentA[a1] == -1)) || ((a2 != atomNo) && (atomToFragmentA[a2] == -1)))
                    mm.removeBond(mm.getBond(bi));
            }

            PrintStream mls = new PrintStream(new FileOutputStream(filename, true));

            // Atoms outside the fragment are stacked on fragment atom 0 as computed for this final
            // and choice.
            double[] lastt = getFinalFragmentCoord(fa, choice, 0);
            double ltx = lastt[0], lty = 0d, ltz = 0d;
            if (lastt.length > 1) lty = lastt[1];
            if (lastt.length > 2) ltz = lastt[2];

            for (int i = 0; i < seq.mol.a; i++) {
                MolAtom atom = mm.getAtom(i);
                if ((i != atomNo) && (atomToFragmentA[i] == -1)) {
                    atom.setX(ltx);
                    atom.setY(lty);
                    atom.setZ(ltz);
                } else {
                    // Fragment atoms are passed by their fragment position from atomToFragmentA,
                    // which getFinalFragmentCoord expects.
                    double[] fp = (i == atomNo) ?  // this is the constructed atom
                            getFinalAtomCoord(fa, choice)
                            : getFinalFragmentCoord(fa, choice, atomToFragmentA[i]);
                    atom.setX(fp[0]);
                    atom.setY((fp.length > 1) ? fp[1] : 0d);
                    atom.setZ((fp.length > 2) ? fp[2] : 0d);
                }
            }
            mm.setDim(3);
            // write mm
            String molfs = mm.toFormat("mol");
            mls.print(molfs);
            ret = getFinalAtomDim(fa);
        } catch (Exception e) {
            System.err.println("Exception when writing conformer: " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /** get target conformer number for given */
    public int getTargetConfNo(FragmentAtomFinalItem fn) {
        // fn.no indexes nodes, and that node's confNo is the conformer the final grew from.
        return get(fn.no).confNo;
    }

    /** writes down final structures info */
    public void writeFinalConformersApplet(debugPrintout debug, String fg, String titleM) {
        // Same as the four-argument form with a null name.
        writeFinalConformersApplet(debug, null, fg, titleM);
    }

    /** writes down final structures info */
    public void writeFinalConformersApplet(debugPrintout debug, String name, String fg, String titleM) {
        // Each final contributes getSelections() structures, so finals with 2 and 1 selections
        // give three files, numbered 0 to 2 by one running counter csumi.
        int nfin = getFinalSize();
        int csum = 0;
        for (int i = 0; i < nfin; i++) csum += getFinal(i).getSelections();
        // Output goes through the printout from CleanArgs.getDebug(), not the debug argument; when
        // that is null nothing is written, though the selections have already been counted.
        debugPrintout dbg = CleanArgs.getDebug();
        if (dbg == null) return;

        String[] result = new String[csum]; // conformer file names
        String[] info = new String[csum];
        String[] group = new String[csum];
        String fname2 = CleanDebug.getNewStringID();
        int csumi = 0;
        for (int i = 0; i < nfin; i++) {
            FragmentAtomFinalItem fn = getFinal(i);
            int dims = -1;
            for (int c = 0; c < fn.getSelections(); c++, csumi++) {
                result[csumi] = fname2 + "_conf" + csumi + ".mol";
                String htmlfn = "DEBUG/struc/" + result[csumi];
                // writeConformer returns the final's dimension or -1 on failure, and the caption
                // shows that value either way.
                if ((dims = writeConformer(htmlfn, fn, c)) > 1)
                    info[csumi] = "Fin#: " + i + " c: " + c + " D=" + dims + " targ.conf.: " + getTargetConfNo(fn);
                else
                    info[csumi] = "Fin#: " + i + " c: " + c + " D=" + dims + " targ.conf.: " + getTargetConfNo(fn);
                group[csumi] = fg;
            }
        }
        Printouts.placeApplet(result, titleM, info, group, csum, "Show fragments", dbg);
    }

    /** finalize with no coordinates -- used for dihedrals or other specials */
    public FragmentAtomFinalItem finalizeAtom(int conformerNo) {
        // Marks node conformerNo ready and appends a final built from the node index alone, so its
        // state and coordinates are whatever FragmentAtomFinalItem's constructor sets; the new
        // final is then getLastFinal().
        FragmentAtomFuseItem p = get(conformerNo);
        p.setReady(true);
        FragmentAtomFinalItem fn = new FragmentAtomFinalItem(conformerNo);
        finals.add(fn);
        return fn;
    }

    /** finalize atoms */
    public FragmentAtomFinalItem finalizeAtom(int atom, multiDim c, double[] o, boolean t) {
        // Same pattern with coordinate table c, vector o and flag t handed to the final's
        // constructor; the node is marked ready first.
        FragmentAtomFuseItem p = get(atom);
        p.setReady(true);
        FragmentAtomFinalItem fn = new FragmentAtomFinalItem(atom, c, o, t);
        finals.add(fn);
        return fn;
    }

    /** FragmentAtomFuseItem of given number processed */
    public FragmentAtomFinalItem finalizeAtom(int atom, multiDim aco, multiDim so) {
        // Same pattern with the two tables aco and so handed to the final's constructor.
        FragmentAtomFuseItem p = get(atom);
        p.setReady(true);
        FragmentAtomFinalItem fn = new FragmentAtomFinalItem(atom, aco, so);
        finals.add(fn);
        return fn;
    }

    /** merge input coordinate table with original fuse store */
    public void mergeFinalAtoms(int nfs /* nonegative */, int[] fai, int[] sei, double[] energy, debugPrintout debug) {
        // fai holds final indices and sei the selection for each; new conformer fno is built from
        // getFinal(fai[fno]) with choice sei[fno].
        if (debug != null) {
            debug.incLevel("Merging finals");
            debug.Tstart();
            debug.Trow();
            debug.TprintBC(1 + nfs, "Parameters:");
            debug.Trow();
            debug.TprintB("New conformer count:");
            debug.Tprint(nfs, "" + nfs);
            debug.Trow();
            debug.TprintB("Conformer:");
            for (int i = 0; i < nfs; i++) debug.TprintBC("" + i);
            debug.Trow();
            debug.TprintB("Finalized atom:");
            for (int i = 0; i < nfs; i++) debug.Tprint("" + fai[i]);
            debug.Trow();
            debug.TprintB("Choice:");
            for (int i = 0; i < nfs; i++) debug.Tprint("" + sei[i]);
            debug.Trow();
            debug.TprintB("Denergy:");
            for (int i = 0; i < nfs; i++) debug.Tprint((energy == null) ? "N/A" : debugPrintout.formatNumber(energy[i]));
            debug.Tstop();
        }

        // The number of new conformers is the smallest of the three inputs: fai of length 4, sei
        // of length 3 and nfs 5 give 3. With fai {0, 0, 1} and sei {0, 1, 0}, conformers 0 and 1
        // are the two selections of final 0 and conformer 2 is final 1 with choice 0.
        int confn = Math.min(fai.length, Math.min(sei.length, nfs));
        // When energies are given, frags.denergy is replaced by a new array with exactly one entry
        // per new conformer.
        if (energy != null) {
            // limit energy array length
            frags.denergy = new double[confn];
            for (int i = 0; i < confn; i++) {
                frags.denergy[i] = energy[i];
            }
        }

        // The old conformer count is read from the first fragment atom, so the fragment must not
        // be empty.
        int numbers = frags.confs[fragmentAtomList[0]];
        multiDim[] ar = new multiDim[numbers];
        int[] darray = new int[ar.length];
        // Before anything is overwritten, each old conformer's fragment coordinates are copied
        // into ar, indexed by fragment position, with its dimension kept in darray. New conformer
        // fno is written into frags.coords[fno], which may be the table of an old conformer that a
        // later new conformer still reads; the snapshot keeps those reads at the old values.
        for (int cno = 0; cno < ar.length; cno++) {
            darray[cno] = frags.dims[cno][fragmentAtomList[0]];
            ar[cno] = new multiDim(fragmentAtomList.length, frags.dims[cno][fragmentAtomList[0]]);
            for (int fa = 0; fa < fragmentAtomList.length; fa++) {
                double[] c = frags.getCoordinate(cno, fragmentAtomList[fa]);
                ar[cno].putV(fa, c);
                // A fragment atom whose dimension differs from the first atom's is only reported.
                if (darray[cno] != frags.dims[cno][fragmentAtomList[fa]])
                    System.err.println("CONSISTENCY: merge dimensionality incosistence");
            }
        }
        for (int fno = 0; fno < confn; fno++) {
            if (debug != null) {
                debug.printHR();
                debug.println("Place new conformer # " + fno);
            }
            FragmentAtomFinalItem fn = getFinal(fai[fno]);
            int cno = get(fn.no).confNo;
            multiDim coords = ar[cno];
            // The target table is frags.coords[fno], so frags.coords must already hold at least
            // confn tables.
            multiDim acoords = frags.coords[fno];
            int old_dim = darray[cno];
            int new_dim = getFinalAtomDim(fn);
            if (debug != null) {
                debug.println("Old target dimensionality " + old_dim);
                debug.println("New dimensionality " + new_dim);
                debug.println("Atom under place " + atomNo);
            }
            // The constructed atom goes into its absolute row atomNo, and the new dimension and
            // shared conformer count confn are recorded for it and for every fragment atom.
            acoords.putV(atomNo, getFinalAtomCoord(fn, sei[fno]));
            frags.dims[fno][atomNo] = new_dim;
            frags.confs[atomNo] = confn;
            for (int i = 0; i < fragmentAtomList.length; i++) {
                // Fragment coordinates come from the snapshot of source conformer cno and only the
                // first new_dim values are stored; dims records new_dim, so readers that honour
                // dims see just those values.
                double[] xy = getFinalFragmentCoord(fn, sei[fno], i, coords);
                for (int j = 0; j < new_dim; j++) {
                    acoords.putV(fragmentAtomList[i], j, xy[j]);
                }
                frags.dims[fno][fragmentAtomList[i]] = new_dim;
                frags.confs[fragmentAtomList[i]] = confn;
            }
        }
        if (debug != null)
            debug.decLevel();
    }

    /** reform final coordinates if using vector of selection table items */
    public void mergeFinalAtoms(Vector<SelectionTableItem> fv, debugPrintout debug) {
        // Each SelectionTableItem supplies its energy and a coordinate table whose rows follow
        // getFinalCoordArrayAtoms; item fno becomes conformer fno.
        if (debug != null) {
            debug.incLevel("Merging finals from selectionTable vector (size=" + fv.size() + ")");
        }
        int confn = fv.size();

        // re-limit energy array size
        frags.denergy = new double[confn];
        for (int i = 0; i < confn; i++) {
            frags.denergy[i] = fv.get(i).getEnergy();
        }

        for (int fno = 0; fno < confn; fno++) {
            if (debug != null) {
                debug.printHR();
                debug.println("Place new conformer # " + fno);
            }
            multiDim coords = frags.coords[fno];
            double[][] stc = fv.get(fno).getCoordinates();
            int[] atoms = getFinalCoordArrayAtoms();
            if (debug != null) {
                debug.println("Atom under place " + atomNo);
                debug.println("Atoms: " + U.sel(atoms));
            }
            // A row count other than the fragment size plus one throws
            // UnsupportedOperationException, after the earlier items have already been written.
            if (stc.length != atoms.length)
                throw new UnsupportedOperationException("Atom count mismatch");
            frags.confs[atomNo] = confn;
            // hard coded three-dimensional unit metric
            double[] metric = new double[]{1d, 1d, 1d};
            if (debug != null) {
                debug.println("Final metric:");
                debug.printVector(metric);
            }
            for (int i = 0; i < atoms.length; i++) {
                for (int j = 0; j < metric.length; j++) {
                    coords.putV(atoms[i], j, metric[j] * stc[i][j]);
                }
                frags.dims[fno][atoms[i]] = metric.length;
                frags.confs[atoms[i]] = confn;
            }
        }
        if (debug != null)
            debug.decLevel();
    }

    /**
     * Holds one FinalDescriptor per candidate structure, and only the first valids entries count.
     * removeStructure leaves null holes that compactRemoveds closes, and the clip methods shorten
     * valids after sorting without touching the slots beyond it.
     */
    public static class FinalDescriptorArray {
        /** final descriptor array */
        public FinalDescriptor[] fda = null;
        /** number of valid structures in the field */
        public int valids = -1;


        /** build from given parameters */
        public FinalDescriptorArray(int ntarget, int[] finals, int[] selections, int[] steps) {
            // Entry i refers to final finals[i] with selection selections[i]; a null steps array
            // records -1 steps, and all ntarget entries start valid.
            fda = new FinalDescriptor[ntarget];
            for (int i = 0; i < ntarget; i++) fda[i] = new FinalDescriptor(finals[i], selections[i], (steps == null) ? -1 : steps[i]);
            valids = ntarget;
        }

        /** build new structure from fuse store */
        public FinalDescriptorArray(FragmentAtomFuseStore fas) {
            // Counts one entry per selection of every final, then lists them final by final:
            // finals with 2 and 3 selections give (0,0), (0,1), (1,0), (1,1), (1,2).
            int ntarget = 0;
            for (int i = 0; i < fas.getFinalSize(); i++) ntarget += fas.getFinal(i).getSelections();
            int ti = 0;
            fda = new FinalDescriptor[ntarget];
            for (int i = 0; i < fas.getFinalSize(); i++) {
                for (int si = 0; si < fas.getFinal(i).getSelections(); si++) fda[ti++] = new FinalDescriptor(i, si, -1);
            }
            valids = ti;
            debugPrintout dbg = CleanArgs.getDebug();
            if (dbg != null) dbg.println("Check for overlapped atoms");
            // remove coordinate tables where the constructed atom overlaps a fragment atom
            for (int i = 0; i < valids; i++) {
                double[][] xy = fas.getFinalCoordArray(fas.getFinal(fda[i].fn), fda[i].fs);
                boolean ocheck = false;
                for (int j = 0; !ocheck && (j < xy.length - 1); j++)
                    if ((Math.abs(xy[j][0] - xy[xy.length - 1][0])
                            + Math.abs(xy[j][1] - xy[xy.length - 1][1])
                            + Math.abs(xy[j][2] - xy[xy.length - 1][2]))
                            < 0.001) {
                        ocheck = true;
                        if (dbg != null) dbg.println("Valid " + i + " has collision");
                    }
                if (ocheck) {
                    FinalDescriptor[] fda2 = new FinalDescriptor[valids - 1];
                    // ai skips index i while aj fills fda2, so the other entries keep their order.
                    for (int ai = 0, aj = 0; aj < fda2.length; /* both incremented in the body */) {
                        if (ai == i) ai++;
                        fda2[aj++] = fda[ai++];
                    }
                    fda = fda2;
                    valids--;
                }
            }
        }

        /** checks dihedrals around bonds, allows deviations up to 20 degrees */
        public boolean checkDihedrals(double[][] tested, double[][] cmpd, int[][] bat, int[][] ctab, debugPrintout debug) {
            // Bond ends are read from column bi of bat and their neighbours from ctab. For each
            // pair of neighbours of the two ends that are different atoms, the dihedral is
            // computed in both tables with WishListItem.calcDihedralAngle.
            for (int bi = 0; bi < bat.length; bi++) {
                int ab2 = bat[0][bi];
                int ab3 = bat[1][bi];
                for (int a1i = 0; a1i < ctab[ab2].length; a1i++) {
                    int a1a = ctab[ab2][a1i];
                    for (int a2i = 0; a2i < ctab[ab3].length; a2i++) {
                        int a2a = ctab[ab3][a2i];
                        if (a1a == a2a) continue;
                        // compare dihedrals
                        double tt = WishListItem.calcDihedralAngle(tested[a1a], tested[ab2], tested[ab3], tested[a2a]);
                        double cc = WishListItem.calcDihedralAngle(cmpd[a1a], cmpd[ab2], cmpd[ab3], cmpd[a2a]);
                        // The difference is wrapped into the range -180 to 180: 170 against -175
                        // gives 345, then -15, and passes, while 30 against 5 gives 25 and fails
                        // at the first such pair.
                        double tc = tt - cc;
                        while (tc > 180d) tc = tc - 360d;
                        while (tc < -180d) tc = tc + 360d;
                        if (tc > 20) {
                            if (debug != null && debug.getWillPrint())
                                debug.println("Failed dihedral: " + a1a + "-" + ab2 + "-" + ab3 + "-" + a2a + " fi1: " + tt + " fi2: " + cc + " dfi " + tc);
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /** remove descriptor array */
        public void removeStructure(int p1) {
            // Only nulls the slot; valids and the order of the others stay as they are until
            // compactRemoveds runs.
            fda[p1] = null;
        }

        /** reform registration table skipping nulls */
        public void compactRemoveds() {
            // i2 finds the next null hole and i1 the next entry after it, which moves into the
            // hole, so survivors keep their order. With valids 5 and [A, null, B, null, C], B
            // moves to 1 and C to 2, valids becomes 3, and slots 3 and 4 are null.
            int i2 = 0, i1 = 0;
            while (i1 < valids) {
                while ((i2 < valids) && (fda[i2] != null)) i2++;
                i1 = i2;
                while ((i1 < valids) && (fda[i1] == null)) i1++;
                if (i1 < valids) {
                    fda[i2] = fda[i1];
                    fda[i1] = null;
                }
            }
            valids = i2;
        }

        /** check is distances between atoms i and j agree between tested and compared system;
         * the distances may differ at most by 2% of the longer one;
         * with allDists set only pairs closer than 4 in either system are checked
         */
        public boolean isDistancesOK(double[] i_tested, double[] j_tested, double[] i_constructed, double[] j_constructed, boolean allDists, StringBuffer whyNot) {
            // Euclidean distances over the first three coordinates of each structure.
            double dx = i_tested[0] - j_tested[0];
            double dy = i_tested[1] - j_tested[1];
            double dz = i_tested[2] - j_tested[2];
            double dri = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double ex = i_constructed[0] - j_constructed[0];
            double ey = i_constructed[1] - j_constructed[1];
            double ez = i_constructed[2] - j_constructed[2];
            double drj = Math.sqrt(ex * ex + ey * ey + ez * ez);
            // With allDists false every pair is checked; with it true, only pairs shorter than 4.0
            // in at least one of the two structures are checked.
            if (!allDists || dri < 4.0 || drj < 4.0) {
                // afi is the deviation in parts per thousand of the longer distance, and anything
                // above 20 (2%) fails: 1.50 against 1.54 gives about 26 and fails, 1.50 against
                // 1.52 about 13 and passes. Two coincident pairs give 0/0, which is NaN, not above
                // 20, and so pass.
                double afi = 1000d * Math.abs(dri - drj) / Math.max(dri, drj);
                if (afi > 20) {
                    if (whyNot != null)
                        whyNot.append("da:" + debugPrintout.formatNumber(dri) + " db:" + debugPrintout.formatNumber(drj) + " dev: " + debugPrintout.formatNumber(afi));
                    return false;
                }
            }
            return true;
        }

        /** finds big enough tetrahedron among the points
         * @param fda point coordinates
         * @param a1 first vertex of the big tetrahedron
         * @param a2 second vertex of the big tetrahedron
         * @param a3 third vertex of the big tetrahedron
         * @param a4 fourth vertex of the big tetrahedron
         * @return true if found, false if does not
         */
        public static boolean findBigTetrahedron(double[][] fda, IntegerBuffer a1, IntegerBuffer a2, IntegerBuffer a3, IntegerBuffer a4) {
            // Chooses the four indices step by step and returns them through the IntegerBuffer
            // values.
            boolean ret = false;
            double minc = -1;
            int a = 0, b = 0;
            // The first pair a, b is the one with the largest V.dot of their difference; minc
            // starts at -1, so with two or more points a pair is always taken.
            for (int i = 0; i < fda.length; i++) {
                for (int j = i + 1; j < fda.length; j++) {
                    double mi = V.dot(V.minus(fda[i], fda[j]));
                    if (mi > minc) {
                        minc = mi;
                        a = i;
                        b = j;
                    }
                }
            }
            a1.v = a;
            a2.v = b;
            // directed vector 1 is a-b, directed unitary is vu1
            double[] v1 = V.minus(fda[b], fda[a]);
            // vu1 is v1 scaled by the reciprocal square root of V.dot(v1).
            double[] vu1 = V.dot(1 / Math.sqrt(V.dot(v1)), v1);
            // vector 2 is the far most to v1
            int ci = -1;
            double fth = -1;
            double[] v2 = null;
            // The third point has the largest l2: V.dot of its offset from a minus the squared
            // V.dot of that offset with vu1.
            for (int j = 0; j < fda.length; j++) {
                if ((j == a) || (j == b)) continue;
                double[] vj = V.minus(fda[j], fda[a]);
                double l2 = V.dot(vj) - M.sqr(V.dot(vu1, vj));
                if (l2 > fth) {
                    fth = l2;
                    ci = j;
                    v2 = vj;
                }
            }
            a3.v = ci;
            // now v3 is the vector product v1 x v2
            double[] v3 = V.vectProd(v1, v2);
            // vu3 comes from V.vectProd of v1 and v2, scaled the same way as vu1. The fourth point
            // has the largest absolute V.dot between vu3 and its own normalized offset from a.
            double[] vu3 = V.dot(1 / Math.sqrt(V.dot(v3)), v3);
            // the fourth point is the one farthest out of the plane
            double maxl4 = 0;
            int dpos = -1;
            for (int j = 0; j < fda.length; j++) {
                if ((j == a) || (j == b) || (j == ci)) continue;
                double[] vj = V.minus(fda[j], fda[a]);
                vj = V.dot(1 / Math.sqrt(V.dot(vj)), vj);
                double vp3 = V.dot(vu3, vj); // magnitude of third vector
                if (Math.abs(vp3) > maxl4) {
                    maxl4 = Math.abs(vp3);
                    dpos = j;
                }
            }
            a4.v = dpos;
            // Only a fourth point scoring above 0.005 counts as found; otherwise all four indices
            // are still set, but false is returned.
            if (maxl4 > 0.005)
                ret = true;

            return ret;
        }

        /** check dihedrals, parities and distances */
        public boolean deepCheck(double[][] tested, double[][] cmpd, int[][] bat, int[][] ctab, boolean allDists, debugPrintout debug) {
            // Runs three tests and stops at the first failure: dihedrals around bonds, then the
            // general parity of the large tetrahedron, then every atom-pair distance.
            if (!checkDihedrals(tested, cmpd, bat, ctab, debug)) {
                if ((debug != null) && (debug.getWillPrint()))
                    debug.println("Dihedrals failed.");
                return false;
            }
            IntegerBuffer a1 = new IntegerBuffer(), a2 = new IntegerBuffer(), a3 = new IntegerBuffer(), a4 = new IntegerBuffer();
            if (findBigTetrahedron(tested, a1, a2, a3, a4)) {
                double ptst = WishListItem.calcGeneralParity(tested[a1.v], tested[a2.v], tested[a3.v], tested[a4.v]);
                double pcmpd = WishListItem.calcGeneralParity(cmpd[a1.v], cmpd[a2.v], cmpd[a3.v], cmpd[a4.v]);
                if ((debug != null) && (debug.getWillPrint())) {
                    debug.println("The big tetrahedron: " + a1.v + " " + a2.v + " " + a1.v + " " + a4.v);
                    debug.println("General parities: " + ptst + " " + pcmpd);
                }
                // A parity product below -0.1 (opposite signs) rejects the match, while a product
                // between -0.1 and 0 does not; when no tetrahedron is found the parity test is
                // skipped.
                if (ptst * pcmpd < -0.1)
                    return false;
            }
            // Every pair a2i < a1i is checked with isDistancesOK, using allDists as given.
            for (int a1i = 1; a1i < tested.length; a1i++) {
                for (int a2i = 0; a2i < a1i; a2i++) {
                    StringBuffer sb = ((debug != null) && (debug.getWillPrint())) ? new StringBuffer() : null;
                    if (!isDistancesOK(tested[a1i], tested[a2i], cmpd[a1i], cmpd[a2i], allDists, sb)) {
                        if (sb != null) debug.println("Mismatch. a1: " + a1i + " a2: " + a2i + " " + sb.toString());
                        return false;
                    }
                }
            }
            return true;
        }

        /** remove if denergy is NAN or infinity */
        public void removeNANs(FragmentAtomFuseStore fas, myMolecule mol, debugPrintout debug) {
            if (debug != null) debug.printBC("Remove NANs");
            // Nulls entries whose denergy is NaN or infinite without moving the others, so
            // compactRemoveds must follow before valids counts only usable entries.
            for (int i = 0; i < valids; i++) {
                if (fda[i] == null) continue;
                double dei = fda[i].denergy;
                if (Double.isInfinite(dei) || Double.isNaN(dei)) {
                    removeStructure(i);
                    if (debug != null) debug.println("Remove " + i);
                }
            }
        }

        /** Removes structures that have been equal
         * @param fas fuse store
         * @param mol fragment molecule
         * @param allDists check distances only for pairs closer than 4 */
        public void removeDuplicates(FragmentAtomFuseStore fas, myMolecule mol, debugPrintout debug, String fcAtNo, boolean allDists, CleanSettings aCleanSettings) {
            // When a stopper is configured it times the inner call; its stop still runs when
            // removeDuplicates_0 returns early on cancellation.
            if (aCleanSettings.OPT_stopper_equivalences != null)
                aCleanSettings.OPT_stopper_equivalences.start();
            removeDuplicates_0(fas, mol, debug, fcAtNo, allDists, aCleanSettings);
            if (aCleanSettings.OPT_stopper_equivalences != null) aCleanSettings.OPT_stopper_equivalences.stop();
        }

        /** compares structures over permutations of equivalent atoms and removes the duplicates */
        public void removeDuplicates_0(FragmentAtomFuseStore fas, myMolecule mol, debugPrintout debug, String fcAtomNo, boolean allDists, CleanSettings aCleanSettings) {
            // Two candidates count as duplicates when some mapping that only permutes atoms with
            // equal mol.grinv values makes all pairwise distances agree and passes deepCheck. mol
            // must list its atoms in getFinalCoordArrayAtoms order.
            boolean printOut = (debug != null) && (debug.getWillPrint());
            SimpleCanceller canceller = aCleanSettings.getCanceller();
            if (printOut) {
                debug.printBC("Remove duplicate structures");
                debug.incLevel("Set up Grinv groups");
            }
            if (printOut) {
                mol.writeMoleculeApplet(myMolecule.constructMolecule(mol), debug, null, "Show fragment", "msg", null /* dictId */);
            }

            // setup structure to store eqgroups; arrays will be oversized...
            int ngrinvs = 0;
            // grinv and gcount get one slot per atom, enough when every value is distinct; a mol
            // whose atom count differs from the final array is only reported.
            int[] a_eqiv = fas.getFinalCoordArrayAtoms();
            int[] grinv = new int[a_eqiv.length];
            int[] gcount = new int[a_eqiv.length];
            int[][] eqiv = null;
            // first stage - get eqiv-groups by Grinvs
            if (mol.a != a_eqiv.length)
                System.err.println("Consistency error in removeDuplicates()");
            // The first pass counts atoms per distinct grinv value, numbering groups by first
            // appearance: grinv {5, 7, 5, 9} gives group 0 (value 5, two atoms), group 1 and group
            // 2.
            for (int a = 0; a < mol.a; a++) {
                int eq3a = 0; // eq index
                while ((eq3a < ngrinvs) && (grinv[eq3a] != mol.grinv[a])) eq3a++; // find if exists
                // now eq3a is either position to eqiv or position of next free eqiv
                if (eq3a < ngrinvs) // exists
                    gcount[eq3a]++;
                else {
                    ngrinvs++;
                    gcount[eq3a]++;
                    grinv[eq3a] = mol.grinv[a];
                }
            }
            // now build tables
            eqiv = new int[ngrinvs][];
            // The second pass sizes the tables, resets the counters and fills each group with its
            // atoms in ascending order, here {0, 2}, {1} and {3}.
            for (int a = 0; a < ngrinvs; a++) {
                eqiv[a] = new int[gcount[a]]; // init tables
                gcount[a] = 0;
            }
            for (int a = 0; a < mol.a; a++) {
                int eq3a = 0; // eq index
                while ((eq3a < ngrinvs) && (grinv[eq3a] != mol.grinv[a])) eq3a++; // find if exists
                if (eq3a < ngrinvs) { // exists
                    eqiv[eq3a][gcount[eq3a]] = a;
                    gcount[eq3a]++;
                } else
                    System.err.println("Error in handling grinv groups.");
            }
            if (printOut) {
                debug.printB("Eqgroups before sort");
                debug.Tstart();
                debug.Trow();
                debug.TprintBC("Group#");
                debug.TprintBC("Atoms in group");
                for (int gi = 0; gi < ngrinvs; gi++) {
                    debug.Trow();
                    debug.TprintBC("" + gi);
                    String s1 = "";
                    for (int ai = 0; ai < gcount[gi]; ai++) s1 = s1 + eqiv[gi][ai] + " ";
                    debug.Tprint(s1);
                }
                debug.Tstop();
            }
            // preliminary: translate atoms to their groups
            int[] g_eqiv = new int[mol.a];
            // g_eqiv maps each atom to its group and is only read while building gmat.
            for (int ei = 0 /* eqiv group index */; ei < eqiv.length; ei++)
                for (int ai = 0; ai < eqiv[ei].length; ai++) {
                    int aa = eqiv[ei][ai]; // absolute atom number
                    g_eqiv[aa] = ei;
                }
            if (printOut) {
                debug.printB("Atom to EQgroup association");
                debug.Tstart();
                debug.Trow(); debug.TprintBC("Atom");
                for (int ai = 0; ai < mol.a; ai++) debug.TprintC("" + ai);
                debug.Trow();
                debug.TprintBC("EQgroup");
                for (int ai = 0; ai < mol.a; ai++) debug.TprintC("" + g_eqiv[ai]);
                debug.Tstop();
            }
            // prepare group-to-group bond existence table
            int[][] gmat = new int[eqiv.length][eqiv.length];
            // bonded groups
            for (int q = 0; q < mol.b; q++) {
                // gmat codes how two groups are linked: 4 when atoms of them are bonded, OR 2 when
                // they share a common neighbour, OR 1 when they sit at the two ends of a bond, so
                // 0 means unlinked and 7 is the highest code. Pairs inside one group are skipped.
                int ai = mol.bat[0][q];
                int aj = mol.bat[1][q];
                int gi = g_eqiv[ai];
                int gj = g_eqiv[aj];
                if (gi == gj) continue;
                gmat[gi][gj] = 4;
                gmat[gj][gi] = 4;
            }
            // groups sharing a common neighbour
            for (int q = 0; q < mol.a; q++) {
                // Every pair of neighbours of atom q belongs to groups that share q as a common
                // neighbour.
                for (int qi = 0; qi < mol.ctab[q].length; qi++) {
                    int gi = g_eqiv[mol.ctab[q][qi]];
                    for (int qj = qi + 1; qj < mol.ctab[q].length; qj++) {
                        int gj = g_eqiv[mol.ctab[q][qj]];
                        if (gi == gj) continue;
                        gmat[gi][gj] = gmat[gi][gj] | 2;
                        gmat[gj][gi] = gmat[gj][gi] | 2;
                    }
                }
            }
            // groups attached to the two ends of a bond
            for (int q = 0; q < mol.b; q++) {
                // Neighbours of the two ends of bond q belong to groups attached to opposite ends
                // of that bond.
                int ai = mol.bat[0][q];
                int aj = mol.bat[1][q];
                for (int qi = 0; qi < mol.ctab[ai].length; qi++) {
                    int gi = g_eqiv[mol.ctab[ai][qi]];
                    for (int qj = 0; qj < mol.ctab[aj].length; qj++) {
                        int gj = g_eqiv[mol.ctab[aj][qj]];
                        if (gi == gj) continue;
                        gmat[gi][gj] = gmat[gi][gj] | 1;
                        gmat[gj][gi] = gmat[gj][gi] | 1;
                    }
                }
            }
            if (printOut) {
                debug.printB("EQgroups bond matrix");
                debug.Tstart();
                debug.Trow();
                debug.TprintBC("");
                for (int gi = 0; gi < eqiv.length; gi++) debug.TprintC("" + gi);
                for (int gi = 0; gi < eqiv.length; gi++) {
                    debug.Trow();
                    debug.TprintC("" + gi);
                    for (int gj = 0; gj < eqiv.length; gj++) {
                        debug.TprintC("" + gmat[gi][gj]);
                    }
                }
                debug.Tstop();
            }
            int[] erank = new int[eqiv.length];
            // now sort: single atom groups first, then by connection to the already ranked ones
            int ei = 0;
            boolean[] eflags = new boolean[eqiv.length];
            // Single-atom groups take the first ranks, in their original order.
            for (int i = 0; i < eqiv.length; i++) {
                eflags[i] = false;
                if (eqiv[i].length == 1) {
                    eflags[i] = true;
                    erank[ei++] = i;
                }
            }
            // Each further rank goes to the unranked group with the highest gmat code to any
            // ranked group, with ties going to the smaller group and then the lower index; for
            // sizes {2, 1, 1}, groups 1 and 2 rank first and group 0 last. Without any single-atom
            // group, the first pick is the smallest group. Because the search compares each new
            // atom with all atoms already placed, this order puts linked groups next to groups
            // already fixed.
            while (ei < eqiv.length) {
                int moring = -1; // group to put next in the group vector
                int mcount = 9999;
                /** max of connectivity tables to current group position */
                int mmatrix = -1;
                for (int ti = 0; ti < eqiv.length; ti++) {
                    if (eflags[ti]) continue;
                    int tcount = eqiv[ti].length;
                    /** strongest connection to the ranked groups */
                    int conbonds = 0;
                    for (int ci = 0; ci < ei; ci++) {
                        if (gmat[ti][erank[ci]] > conbonds) conbonds = gmat[ti][erank[ci]];
                    }
                    if ((conbonds > mmatrix) ||
                            ((conbonds == mmatrix) &&
                            (mcount > tcount))) { // prefer smaller group
                        mmatrix = conbonds;
                        mcount = tcount;
                        moring = ti;
                    }
                }
                eflags[moring] = true;
                erank[ei++] = moring;
            }
            // now replace the groups
            int[][] teqiv = eqiv;
            // eqiv and gcount are reordered by erank; g_eqiv and gmat keep the old numbering but
            // are not read after this point.
            int[] tgcount = gcount;
            eqiv = new int[teqiv.length][];
            gcount = new int[tgcount.length];
            for (int eqi = 0; eqi < eqiv.length; eqi++) {
                eqiv[eqi] = teqiv[erank[eqi]];
                gcount[eqi] = tgcount[erank[eqi]];
            }
            if (printOut) {
                debug.printB("Eqgroups after sort");
                debug.Tstart();
                debug.Trow();
                debug.TprintBC("Group#");
                debug.TprintBC("Atoms in group");
                for (int gi = 0; gi < ngrinvs; gi++) {
                    debug.Trow();
                    debug.TprintBC("" + gi);
                    String s1 = "";
                    for (int ai = 0; ai < gcount[gi]; ai++) s1 = s1 + eqiv[gi][ai] + " ";
                    debug.Tprint(s1);
                }
                debug.Tstop();
                debug.decLevel();
            }

            // permutation tables, one per eqgroup
            int[][] perm = new int[ngrinvs][];
            // perm[g][k] = p means atom eqiv[g][p] of structure i is matched with atom eqiv[g][k]
            // of structure j, and each row must end up a permutation of 0 to its size minus 1.
            for (int gi = 0; gi < ngrinvs; gi++) perm[gi] = new int[gcount[gi]];

            // Only pairs j < i are compared and i is dropped on its first match, so of a set of
            // duplicates the lowest-index entry survives.
            for (int i = 1; i < valids; i++) {
                FragmentAtomFinalItem fn = null;
                double[][] coordsi = null;
                for (int j = 0; j < i; j++) {
                    if ((fda[j] == null) || (fda[i] == null)) continue;
                    // Only candidates whose denergy values differ by less than 10 are compared.
                    if (Math.abs(fda[i].denergy - fda[j].denergy) >= 10d) continue;
                    // The coordinates of i are built once per i, and only when some j passes the
                    // filters.
                    if (fn == null) {
                        fn = fas.getFinal(fda[i].fn);
                        coordsi = fas.getFinalCoordArray3D(fn, fda[i].fs);
                    }
                    double[][] coordsj = fas.getFinalCoordArray3D(fas.getFinal(fda[j].fn), fda[j].fs);

                    String msgi = "Comp: " + i + "-" + j;
                    if (printOut) debug.incLevel(msgi);

                    // The search starts with atom 0 of group 0 paired with itself.
                    int gp = 0; // current group
                    int gep = 0; // current position in the group
                    perm[gp][gep] = 0;
                    int result = 0; // 0: searching, 1: match, 2: no more permutations
                    // Cancellation is checked before each pair and inside every loop of the
                    // search; returning leaves removed entries as null holes with valids
                    // unchanged.
                    if (canceller != null && canceller.isCancelled()) return;
                    while (result == 0) {
                        int state = 0; // 0: extending, 1: complete permutation, 2: mismatch
                        while (state == 0) {
                            if (canceller != null && canceller.isCancelled()) return;
                            if (printOut) {
                                debug.printB("Check permutation at gp=" + gp + " gep=" + gep);
                                debug.Tstart();
                                debug.Trow();
                                debug.TprintB("EQgroup #");
                                for (int zz = 0; zz <= gp; zz++)
                                    debug.TprintBC(zz == gp ? gep + 1 : perm[zz].length, "" + zz);
                                debug.Trow();
                                debug.TprintB("Atom in i");
                                for (int zz = 0; zz <= gp; zz++)
                                    for (int ww = 0; ww < (zz == gp ? gep + 1 : perm[zz].length); ww++)
                                        debug.TprintC("" + eqiv[zz][perm[zz][ww]]);
                                debug.Trow();
                                debug.TprintB("Atom in j");
                                for (int zz = 0; zz < perm.length; zz++)
                                    for (int ww = 0; ww < (zz == gp ? gep + 1 : perm[zz].length); ww++)
                                        debug.TprintC("" + eqiv[zz][ww]);
                                debug.Tstop();
                            }
                            // compare the newly placed atom to all atoms placed before it
                            boolean cmatch = true;
                            // mi and mj are the atoms just paired; their distances to each earlier
                            // pair (mk, ml) must agree between i and j, so a wrong choice is
                            // rejected as soon as it is made, before the full permutation exists.
                            int mi = eqiv[gp][perm[gp][gep]];
                            int mj = eqiv[gp][gep];
                            for (int ekj = 0; cmatch && ekj <= gp; ekj++) {
                                for (int pkj = 0; cmatch && pkj < (ekj == gp ? gep : perm[ekj].length); pkj++) {
                                    int mk = eqiv[ekj][perm[ekj][pkj]];
                                    int ml = eqiv[ekj][pkj];
                                    StringBuffer sb = ((debug != null) && (debug.getWillPrint())) ? new StringBuffer() : null;
                                    if (!isDistancesOK(coordsi[mi], coordsi[mk], coordsj[mj], coordsj[ml], allDists, sb)) {
                                        cmatch = false;
                                        if (sb != null) debug.println("Mismatch. a1i: " + mi + " a2i: " + mk
                                                + " a1j: " + mj + " a2j: " + ml + " " + sb.toString());
                                    }
                                }
                            }
                            if (!cmatch) {
                                state = 2;
                                break;
                            }
                            // Filling the last slot of the last group completes the permutation.
                            if (gp == perm.length - 1 && gep == perm[gp].length - 1) {
                                state = 1;
                                break;
                            }
                            // A new group starts at value 0, which cannot clash because it is that
                            // group's first position.
                            if (gep == perm[gp].length - 1) {
                                gp++;
                                gep = 0;
                                perm[gp][gep] = 0;
                                continue;
                            }
                            // A further position within a group starts at the lowest value not
                            // used at earlier positions: with [2, 0] placed, the third position
                            // becomes 1.
                            gep++;
                            perm[gp][gep] = 0;
                            // take the lowest value not used before in this group
                            boolean unique;
                            do {
                                unique = true;
                                for (int k = 0; k < gep; k++) {
                                    if (perm[gp][gep] == perm[gp][k]) {
                                        unique = false;
                                        perm[gp][gep]++;
                                        break;
                                    }
                                }
                            } while (!unique);
                        }
                        if (canceller != null && canceller.isCancelled())
                            return;
                        if (state == 1) {
                            if (printOut) {
                                debug.printHR();
                                debug.println("Entering deep check");
                                debug.println("Permutation table:");
                                debug.Tstart();
                                debug.Trow(); debug.TprintB("EQgroup #");
                                for (int zz = 0; zz < perm.length; zz++) debug.TprintBC(perm[zz].length, "" + zz);
                                debug.Trow(); debug.TprintB("Atom in i");
                                for (int zz = 0; zz < perm.length; zz++) for (int ww = 0; ww < perm[zz].length; ww++)
                                    debug.TprintC("" + eqiv[zz][perm[zz][ww]]);
                                debug.Trow(); debug.TprintB("Atom in j");
                                for (int zz = 0; zz < perm.length; zz++) for (int ww = 0; ww < perm[zz].length; ww++)
                                    debug.TprintC("" + eqiv[zz][ww]);
                                debug.Tstop();
                            }
                            // generate atom mapping from the permutation table
                            int[] inverse = new int[coordsi.length];
                            for (int ii = 0; ii < inverse.length; ii++) inverse[ii] = ii;
                            for (int eki = 0; eki < perm.length; eki++)
                                for (int pki = 0; pki < perm[eki].length; pki++)
                                    inverse[eqiv[eki][pki]] = eqiv[eki][perm[eki][pki]];
                            double[][] permuted = new double[coordsi.length][];
                            for (int ii = 0; ii < coordsi.length; ii++) permuted[ii] = coordsi[inverse[ii]];
                            // The full check adds dihedrals and tetrahedron parity, and the first
                            // permutation that passes it ends the search for this pair.
                            if (deepCheck(permuted, coordsj, mol.bat, mol.ctab, allDists, debug)) {
                                result = 1;
                                break;
                            }
                        }
                        if (canceller != null && canceller.isCancelled())
                            return;
                        // step to the next permutation, backtracking if needed
                        int next = 0; // 0: searching, 1: exhausted, 2: found
                        // Moves the value at the current position up to the next one not used
                        // earlier in its group; when none is left, it steps back a position,
                        // crossing into the previous group's last slot, until something can move
                        // or position (0, 0) is exhausted. For one group of three this walks
                        // [0,1,2], [0,2,1], [1,0,2] and onward.
                        while (next == 0) {
                            if (canceller != null && canceller.isCancelled())
                                return;
                            boolean canInc = true;
                            boolean unique;
                            do {
                                unique = false;
                                // The last position of a group is never incremented, because once
                                // all earlier positions are fixed only one value remains for it.
                                canInc = canInc && gep < perm[gp].length - 1 && perm[gp][gep] < perm[gp].length - 1;
                                if (canInc) {
                                    unique = true;
                                    perm[gp][gep]++;
                                    for (int k = 0; k < gep; k++) {
                                        if (perm[gp][k] == perm[gp][gep]) {
                                            unique = false;
                                            break;
                                        }
                                    }
                                }
                            } while (!unique && canInc);
                            if (canInc) {
                                next = 2;
                                break;
                            }
                            // Reaching the first position with nothing left means no permutation
                            // matched, giving result 2.
                            if (gp == 0 && gep == 0) {
                                next = 1;
                                break;
                            }
                            if (gep == 0) {
                                gp--;
                                gep = perm[gp].length - 1;
                                continue;
                            }
                            gep--;
                        }
                        if (canceller != null && canceller.isCancelled())
                            return;
                        if (next == 1) {
                            result = 2;
                            break;
                        }
                    }
                    if (canceller != null && canceller.isCancelled())
                        return;
                    boolean found = result == 1;
                    // On a match, structure i is nulled, and the remaining j values skip it
                    // through the null test.
                    if (found) {
                        if (printOut) {
                            debug.printBC(" MATCH");
                            msgi = msgi + "MATCH, remove " + i;
                        }
                        removeStructure(i);
                    }
                    if (printOut) {
                        if (found) debug.decLevel(msgi);
                        else debug.decLevel();
                    }
                }
            }
            if (printOut) {
                debug.println("End of eqcheck");
                for (int i = 0; i < valids; i++)
                    debug.println("fda[ " + i + " ] is " + ((fda[i] == null) ? "null" : "not null"));
            }
            // Closes the holes left by removed duplicates and sets valids to the survivors.
            compactRemoveds();
        }

        /** fill proximityOK fields
         * @param aFuseStore  FAF data model */
        public void fillProxOK(FragmentAtomFuseStore aFuseStore, myMolecule mol, debugPrintout debugPrintout) {
            // A printout that will not print is treated as none.
            if (debugPrintout != null && !debugPrintout.getWillPrint()) {
                debugPrintout = null;
            }
            if (debugPrintout != null) {
                debugPrintout.printB("Fill proximity OK fields");
            }
            // isOnLoop13[x][y] is true when x and y share a neighbour in ctab.
            boolean isOnLoop13[][] = new boolean[mol.a][mol.a];
            int ctab[][];
            ctab = mol.getCtab();
            // mark atom pairs sharing a common neighbour
            for (int i = 0; i < mol.a; i++)
                for (int j = 0; j < ctab[i].length; j++)
                    for (int k = 0; k < ctab[i].length; k++)
                        isOnLoop13[ctab[i][j]][ctab[i][k]] = true;

            for (int i = 0; i < valids; i++) {
                if (debugPrintout != null)
                    debugPrintout.printB("Check: final item: " + fda[i].fn + " sel: " + fda[i].fs);
                // mol's coordinates are overwritten with candidate i, so mol must list its atoms
                // in getFinalCoordArrayAtoms order, and it keeps the last candidate's coordinates
                // afterwards.
                aFuseStore.fillMoleculeFragmentCoordinates(aFuseStore.getFinal(fda[i].fn), fda[i].fs, mol);

                boolean has_met_viols = false;
                for (int j = 0; j < mol.a; j++) {
                    for (int k = j + 1; k < mol.a; k++) {
                        // Only pairs whose bond entry is -1 are tested.
                        if (mol.bonds[j][k] == -1) { // non bonded
                            double m2 = V.dot(V.minus(mol.coord[j], mol.coord[k]));
                            // A non-finite value counts as a violation by itself.
                            if (Double.isInfinite(m2) || Double.isNaN(m2)) {
                                has_met_viols = true;
                                if (debugPrintout != null && debugPrintout.getWillPrint())
                                    debugPrintout.printB("Failed: " + j + "-" + k + "; M=" + m2);
                                continue;
                            }
                            // The lower limit for V.dot of the difference is 2 in general, 1 when
                            // both atoms have anum 1, and 1.5 when exactly one has anum 1 and the
                            // pair shares a neighbour. A value of 1.7 therefore passes for such a
                            // 1-3 pair but fails for an unrelated pair without anum-1 atoms.
                            double m2l = 2d;
                            if ((mol.anum[j] == 1) &&
                                    (mol.anum[k] == 1))
                                m2l = 1d;
                            if (isOnLoop13[j][k] && m2l > 1d && ((mol.anum[j] == 1) || (mol.anum[k] == 1)))
                                m2l = 1.5d;
                            if (m2 < m2l) {
                                has_met_viols = true;
                                if (debugPrintout != null && debugPrintout.getWillPrint())
                                    debugPrintout.printB("Failed: " + j + "-" + k + "; M=" + m2 + " limit=" + m2l + " Atoms13=" + isOnLoop13[j][k]);
                            }
                        }
                    }
                }
                // A candidate is proximity OK only when no pair violated its limit.
                fda[i].proximityOK = !has_met_viols;

            }
        }

        /**
         * For each valid candidate, stereook is set when Fragment.checkStereo on its 3D table,
         * called with false and 0.1, returns 1, and denergy is replaced by Fragment.calcDreiding
         * on the same table.
         */
        public void fillStereoOk(FragmentAtomFuseStore fas, myMolecule molfr, Fragment f, debugPrintout debug, CleanSettings aCleanSettings) {
            if ((debug != null) && (debug.getWillPrint())) {
                debug.printB("Fill stereoOK and Dreiding energy fields");
                debug.incLevel("Molecule fragment:");
                molfr.printout(debug);
                debug.decLevel();
                debug.println("Init force dield");
            }
            for (int i = 0; i < valids; i++) {
                if ((debug != null) && (debug.getWillPrint()))
                    debug.printB("Check: final item: " + fda[i].fn + " sel: " + fda[i].fs);
                double[][] stc = fas.getFinalCoordArray3D(fas.getFinal(fda[i].fn), fda[i].fs);

                if ((debug != null) && (debug.getWillPrint())) debug.incLevel("Check stereo");

                boolean stereoi = f.checkStereo(stc, false, 0.1, debug) == 1;
                if ((debug != null) && (debug.getWillPrint())) debug.decLevel();
                if ((debug != null) && (debug.getWillPrint())) debug.println("Stereo OK:" + stereoi);
                fda[i].stereook = stereoi;
                fda[i].denergy = f.calcDreiding(stc, false);
            }
            // position in the list by Dreiding energy
            for (int i = 0; i < valids; i++) {
                fda[i].listpos = 0;
                for (int j = 0; j < valids; j++) {
                    if ((i != j) && (fda[j].denergy <= fda[i].denergy)) fda[i].listpos++;
                }
            }
        }

        /**
         * Number of entries currently counted as valid.
         */
        public int getn() {
            return valids;
        }

        /**
         * Reads fn of each of the first valids entries, which must not be null, so compactRemoveds
         * has to run after any removal.
         */
        public int[] getSelA() {
            int[] r = new int[valids];
            for (int i = 0; i < valids; i++) r[i] = fda[i].fn;
            return r;
        }

        /**
         * Selection of each valid entry, parallel to getSelA.
         */
        public int[] getSelC() {
            int[] r = new int[valids];
            for (int i = 0; i < valids; i++) r[i] = fda[i].fs;
            return r;
        }

        /**
         * Energy of each valid entry, parallel to getSelA.
         */
        public double[] getDreidingE() {
            double[] r = new double[valids];
            for (int i = 0; i < valids; i++) r[i] = fda[i].denergy;
            return r;
        }

        /**
         * Used by the sort's swap callback.
         */
        public void swapItems(int p1, int p2) {
            FinalDescriptor fdi = fda[p1];
            fda[p1] = fda[p2];
            fda[p2] = fdi;
        }

        /** Sort: stereo OK first, then proximity OK, then by energy */
        public void SortByStereoOK() {
            // checks
            for(int i=0; i<valids; i++) {
                // Non-finite energies are only reported on stderr before sorting.
                if (!U.isDoubleOK(fda[i].denergy))
                    System.err.println("Invalid energy in SortByStereoOk()");
            }
            // Sorts the first valids entries with Optimization.quickSort. isGreater ranks p1 after
            // p2 when p1 fails stereo and p2 passes, when p1 fails proximity and p2 passes, or
            // when both flags agree and p1 has the higher energy.
            Optimization.quickSort(0, valids - 1, new Optimization.Sortable() {

                public boolean isGreater(int p1, int p2) {
                    boolean naN1 = !U.isDoubleOK(fda[p1].denergy);
                    boolean naN2 = !U.isDoubleOK(fda[p2].denergy);
                    boolean naN1p2 = naN1 && !naN2;
                    boolean conditionA = (fda[p1].stereook==false && fda[p2].stereook==true);
                    boolean conditionB = (fda[p1].stereook == fda[p2].stereook);
                    boolean conditionC = (fda[p1].proximityOK == false && fda[p2].proximityOK == true);
                    boolean conditionD = (fda[p1].proximityOK == fda[p2].proximityOK);
                    boolean conditionE = conditionA||conditionC||(conditionB && conditionD && fda[p1].denergy>fda[p2].denergy);
                    return conditionE;
                }

                public void swap(int p1, int p2) {
                    swapItems(p1, p2);
                }
            });
        }

        /**
         * Clips the sorted list after the last stereo OK item.
         * If the first item is not stereo OK, the list is cleared unless keepNoStereo is set.
         *
         * @param keepNoStereo keeps the list if no item is stereo OK */
        public void ClipStereoNOK(boolean keepNoStereo) {
            // Relies on the sorted order and on fda holding at least one entry; valids becomes the
            // length of the leading run of stereo OK entries, so flags {true, true, false, true}
            // give 2.
            if (fda[0].stereook) {
                // set valids to the first falsified stereook
                int i = 0;
                while (i < valids && fda[i].stereook) i++;
                valids = i;
            } else {
                if (!keepNoStereo) valids = 0;
            }
        }

        /**
         * Clips the sorted list after the last proximity OK item.
         * If the first item is not proximity OK, the list is cleared.
         */
        public void ClipProxNOK() {
            // Same clipping by proximityOK, except a failing first entry always clears the list:
            // flags {true, false, true} give 1.
            if (fda[0].proximityOK) {
                // set valids to the first falsified proximityOK
                int i = 0;
                while (i < valids && fda[i].proximityOK) i++;
                valids = i;
            } else {
                valids = 0;
            }
        }

        /** print array */
        public void printout(debugPrintout debug) {
            // Prints one table row per valid entry, under the header row.
            if ((debug != null) && (debug.getWillPrint())) {
                debug.Tstart();
                FinalDescriptor.printoutHeaderRow(debug);
                for (int i = 0; i < valids; i++) {
                    fda[i].printoutRow(i, debug);
                }
                debug.Tstop();
            }
        }

    }

    /** descriptor of one final structure */
    public static class FinalDescriptor implements Serializable {
        /** finali from params */
        public int fn = -1;
        /** fusei from params */
        public int fs = -1;
        /** dreiding energy */
        public double denergy = 0d;
        /** is this structure stereochemically OK ? */
        public boolean stereook = false;
        /** is this structure proximity rule OK ? */
        public boolean proximityOK = false;
        /** position in the list */
        public int listpos = -1;
        /** number of optimisation steps for the given fragment */
        public int optSteps = -1;

        /**
         * constructor */
        public FinalDescriptor(int p1, int p2, int optSteps) {
            // p1 is the index of a final in the fuse store and p2 the selection passed as choice
            // to its coordinate getters; denergy, the flags and listpos keep their defaults until
            // the fill methods set them.
            fn = p1;
            fs = p2;
            this.optSteps = optSteps;
        }

        /** print header row */
        public static void printoutHeaderRow(debugPrintout debug) {
            // The column order matches the cells written by printoutRow.
            debug.Trow();
            debug.TprintBC("Final descriptors");
            debug.Trow();
            debug.TprintBC("#");
            debug.TprintBC("Final no");
            debug.TprintBC("Final sel");
            debug.TprintBC("Energy");
            debug.TprintBC("Stereo OK");
            debug.TprintBC("prox OK");
            debug.TprintBC("Opt steps");
            debug.TprintBC("List pos.");
        }

        /** print one row */
        public void printoutRow(int i, debugPrintout debug) {
            // Index, final number, selection, energy, both flags, optimisation steps and list
            // position, in header order.
            debug.Trow();
            debug.TprintBC("" + i);
            debug.TprintC("" + fn);
            debug.TprintC("" + fs);
            debug.TprintC(debugPrintout.formatNumber(denergy));
            debug.TprintC("" + stereook);
            debug.TprintC("" + proximityOK);
            debug.TprintC("" + optSteps);
            debug.TprintC("" + listpos);
        }
    }

}
