/*
 * Holds the work of placing one atom back into a fragment system, one conformer at a time:
 * initStore creates one fuse item per fragment conformer in nodes, and each finalizeAtom call
 * marks a node ready and appends a final item to finals, which may offer several selections. The
 * state field of a final item decides how the placed atom's and the fragment atoms' coordinates,
 * dimension and metric are derived, so the getFinal* methods must agree case by case.
 * mergeFinalAtoms writes the chosen finals back into the shared FragmentStore, overwriting
 * conformer coordinates, dimensions, metrics and conformer counts. The nested FinalDescriptorArray
 * lists candidate (final, selection) pairs and filters them: overlaps, non-finite energies and
 * duplicates are removed, then the proximity and stereo flags and energies are filled, the entries
 * sorted and the tail clipped. initStore must run before any get or finalizeAtom call, and the
 * sort must follow fillStereoOk and fillProxOK because it reads their fields.
 */
package beldetia.marvin.modelling.build;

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

/**
 * This class is designed to hold data about a particular fragment
 * and atom that is being set back in the fragment system.
 * It is able to set up required parameters of the fuse process (conformer count, 
 * max variants) and store the results of this process.
 */

public class FragmentAtomFuseStore{

    /**
     * Data storage of all the fragments (with all the conformers). The FragmentAtomFuseStore stores
     * (among others) results of one iteration of fuses to one particular atom.
     */
	public FragmentStore frags = null;
	
	/**
	 * The sequence of fuse commands.
	 */
	public FuseCommandSequence seq = null;
	
	
	/**
	 * mother wishlist for all fused fragments
	 */
	public WishList wl = null;
	
	/**
	 * Molecule atom indices of the fragment being fused to, from seq.getAtomsForCommand(fragNo);
	 * the position in this list is the "fragment atom" index used by the BitSets, mc,
	 * getFinalFragmentCoord and the extrac rows.
	 */
	public int fragmentAtomList[] = null;
	
	/**
	 * Maps a molecule atom index to its position in fragmentAtomList, or to a negative value when
	 * the atom is not in the fragment; the placed atom atomNo takes the negative branch in
	 * fillMoleculeFragmentCoordinates and the writers.
	 */
	public int[] atomToFragmentA = null;
	
	/**
	 * final coordinate atom array to be given to Fragment constructor
	 */
	public int[] finalCoordArrayAtoms = null;
	
	/**
	 * Copied in the constructor from frags.confs of the first fragment atom, and it stays 0 when
	 * that list is empty; initStore creates exactly this many fuse items.
	 */
	public int conformers = 0;
	/**
	 * number of atom to be placed back in fragment
	 */
	public int atomNo;
	/**
	 * Index of the fuse command whose atoms make up fragmentAtomList.
	 */
	public int fragNo;
	/**
	 * max number of conformers to list on output
	 */
	public int maxVariants = 0;
	/**
	 * list of primal fragment conformers.
	 */
	public myList nodes = null;
	/**
	 * list of the final items
	 */
	public myList finals = null;
	
	/**
	 * The final fragment.
	 */
	private Fragment frag = null;


	/**
	 * Delegates to the wish with the item's conformer coordinates, the molecule, the metric at the
	 * wish's target atom and the atom table; the value is the required metric that proximityCheck
	 * compares with the present one.
	 */
	public double getDistanceM(WishListItem wish, int targNeighbor, FragmentAtomFuseItem item) {
		return wish.getDistanceM(targNeighbor, frags.coords[item.confNo], null, frags.seq.mol, frags.getMetric(item.confNo, wish.getTargetAtom()), atomToFragmentA);
	}
	
	/**
	 * get metric of the conformer at the given pattern atom-fused.
	 */
	public double[] getFragmentMetric(FragmentAtomFuseItem item) {
		// Uses the first fragment atom as the representative of the whole conformer, so the
		// fragment list must not be empty.
		return frags.getMetric(item.confNo, fragmentAtomList[0]);
	}
	
	
	/**
	 * Returns null for atoms outside the fragment; otherwise it copies only the first
	 * dims[conf][atom] components, so the array length equals that atom's dimensionality in this
	 * conformer.
	 */
	public double[] getAtomCoord(int targetAtom, FragmentAtomFuseItem item) {
		if(atomToFragmentA[targetAtom] < 0) return null;
		double[] r = new double[0 + frags.dims[item.confNo][targetAtom]];
		for(int i = 0; i < frags.dims[item.confNo][targetAtom]; i++) r[i] = frags.coords[item.confNo].getV(targetAtom, i);
		return r;
	}
	
	/**
	 * Proximity taken from item.coord, if coord is not null, then it is NOT added up with item.coord.
	 * The result is a bit set: 1 - too small metric to a non-wish atom, 2 - violated wish,
	 * 4 - overlapped atoms.
	 */
	public int proximityCheck(FragmentAtomFuseItem item, double[] coord, double offset, 
								WishList wishList, BitSet processedWEMSet, 
								BitSet fragmentMetridBadList, BitSet wishMetridBadList, double[] mc, debugPrintout db) {
		// Opens a nested debug level that is closed by decLevel before the return.
		if(db != null) {
			db.incLevel("Proximity check invoked");
			db.printBC("Proximity check");
		}
		// When no explicit coordinate is given, distances are measured from the item's own
		// coordinate.
		if(coord == null) coord = item.coord;
		// Only the first fragmentAtomList.length bits are cleared, so caller-supplied sets can be
		// reused between calls without carrying over stale marks.
		if(fragmentMetridBadList != null) for(int fi = 0; fi < fragmentAtomList.length; fi++) fragmentMetridBadList.clear(fi);
		if(wishMetridBadList != null) for(int fi = 0; fi < fragmentAtomList.length; fi++) wishMetridBadList.clear(fi);
		// mc receives a signed deviation per fragment atom: required minus present for wish atoms,
		// the shortfall below the minimum for crowded non-wish atoms, and zero otherwise.
		if(mc != null) {
			if(mc.length < fragmentAtomList.length) System.err.println("CONSISTENCY: mc vector too sort.");
			for(int fi = 0; fi < fragmentAtomList.length; fi++) mc[fi] = 0.0;
		}
		int result = 0;
		// Marks fragment atoms that are governed by a wish, so the second loop does not also judge
		// them against the generic minimum.
		if(processedWEMSet == null) processedWEMSet = new BitSet(fragmentAtomList.length);
		else for(int fi = 0; fi < fragmentAtomList.length; fi++) processedWEMSet.clear(fi);
		if(db != null) db.printBC("Fill and check metrid set pattern");
		// First pass: each processed wish gives a required metric for its target atom, compared
		// with the metric-weighted square of the offset from coord under the item's base metric,
		// plus offset.
		int processedWishes = item.getProcessedWishes();
		for(int wi = 0; wi < processedWishes; wi++) {
			int wn = item.getProcessedWish(wi);
			if(wn < 0) System.err.println("CONSISTENCY: WN<0 in proximity check.");
			WishListItem wish = wishList.getWish(wn);
			if(wish == null) System.err.println("CONSISTENCY: w == null in proximity check.");
			int targetAtom = wish.getTargetAtom();
			if(targetAtom < 0 || targetAtom >= atomToFragmentA.length) System.err.println("CONSISTENCY: target atom out of range.");
			int fragAtom = atomToFragmentA[targetAtom];
			if(fragAtom < 0) System.err.println("CONSISTENCY: target atom is not in the fragment!");
			processedWEMSet.set(fragAtom);
			// The item's choice for this wish selects which target neighbour the wish measures to.
			double mreq = getDistanceM(wish, item.getChoice(wi), item);
			double mpres = V.dotUsingMetric(V.minus(getAtomCoord(targetAtom, item), coord), item.base.getM()) + offset;
			if(mc != null) {
				mc[fragAtom] = mreq - mpres;
			}
			// Absolute tolerance: for example mreq 2.25 and mpres 2.2501 differ by 0.0001, which
			// is not above the limit, so bit 2 stays clear.
			if(Math.abs(mreq - mpres) > 0.0001) {
				result |= 2;
				if(wishMetridBadList != null) wishMetridBadList.set(fragAtom);
			}
			if(db != null) {
				db.Tstart();
				db.Trow(); db.TprintBC(3, "Processed wish:");
				db.Trow(); db.Tprint(""); db.TprintBC("#"); db.Tprint("" + wi);
				db.Trow(); db.Tprint(""); db.TprintBC("Target atom"); db.Tprint("" + targetAtom);
				db.Trow(); db.Tprint(""); db.TprintBC("Fragment atom"); db.Tprint("" + fragAtom);
				db.Trow(); db.Tprint(""); db.TprintBC("Mreq"); db.Tprint("" + mreq);
				db.Trow(); db.Tprint(""); db.TprintBC("Mpres"); db.Tprint("" + mpres);
				db.Tstop();
				db.println("");
			}
				
		}// for all wishes
		if(db != null) db.printBC("Check proximity");
		// Second pass: fragment atoms not covered by a wish must stay at least
		// Clean3D.OPT_CP_MINMET away; for example mpres 0.00005 sets bit 1 and also bit 4, giving
		// result 5.
		for(int fi = 0; fi < fragmentAtomList.length; fi++) {
			if(processedWEMSet.get(fi)) continue;
			double mpres = V.dotUsingMetric( V.minus(getAtomCoord(fragmentAtomList[fi], item), coord), item.base.getM()) + offset;
			if(mpres < Clean3D.OPT_CP_MINMET) {
				result |= 1;
				if(mc != null) {
					mc[fi] = Clean3D.OPT_CP_MINMET - mpres;
				}
				if(fragmentMetridBadList != null)  fragmentMetridBadList.set(fi);
				if(mpres < 0.0001) result |= 4;
			}
		}
		if(db != null) db.decLevel();
		return result;
	}
	
	/**
	 * The variant limit v_ is also the initial capacity of both lists; the atom table is derived
	 * from the atom list, so both describe the same fragment.
	 */
	public FragmentAtomFuseStore(FragmentStore store_, FuseCommandSequence seq_, WishList wl_, int a_, int f_, int v_) {
		nodes = new myList(v_);
		finals = new myList(v_);
		frags = store_;
		seq = seq_;
		wl = wl_;
		atomNo = a_;
		fragNo = f_;
		maxVariants = v_;
		// fragmentAtomList is not a final array!!!
		fragmentAtomList = seq.getAtomsForCommand(fragNo);
		atomToFragmentA = seq.getAtomsToFragAtomsTable(fragmentAtomList);
		// An empty fragment leaves conformers at 0, and initStore then creates no items.
		if(fragmentAtomList.length > 0) 	conformers = frags.confs[fragmentAtomList[0]];
	}
	
	/**
	 * Creates one fuse item per conformer; storeID equals the item's index in nodes, which
	 * get(int) and the final items' no field rely on.
	 */
	public void initStore(boolean _hin2, boolean _hin3) {
		for(int ci = 0; ci < conformers; ci++) {
			FragmentAtomFuseItem ii = new FragmentAtomFuseItem(ci, wl.getSize());
			ii.Hin2Hgroup = _hin2;
			ii.Hin3Hgroup = _hin3;
			nodes.add(ii);
			ii.storeID = nodes.size() - 1;
		}
	}
	
	
	/**
	 * Built once and cached: fragment atoms in list order followed by atomNo last, for example
	 * list {4,7,9} and atomNo 12 give {4,7,9,12}; later changes to fragmentAtomList are not
	 * reflected.
	 */
	public int[] getFinalCoordArrayAtoms() {
		if(finalCoordArrayAtoms != null) return finalCoordArrayAtoms;
		int fas = fragmentAtomList.length; 
		int[] result = new int[fas + 1];
		for(int fi = 0; fi < fas; fi++) result[fi] = fragmentAtomList[fi];
		result[result.length - 1] = atomNo;
		finalCoordArrayAtoms = result;
		return result;
	}
	
	/**
	 * Flattens the final coordinates to x,y,z per atom in the order of getFinalCoordArrayAtoms and
	 * throws if carray does not have exactly three slots per atom.
	 */
	private void fillMoleculeFragmentCoordinates(FragmentAtomFinalItem item, int fs, double[] carray) {
		int ca[] = getFinalCoordArrayAtoms();
		if(ca.length * 3 != carray.length) throw new UnsupportedOperationException();
		for(int a = 0; a < ca.length; a++) {
			int ba = atomToFragmentA[ca[a]]; 
         	// A negative table entry means the placed atom, whose coordinate comes from
         	// getFinalAtomCoord; the rest are looked up by fragment position.
         	double[] c = ba < 0 ? getFinalAtomCoord(item, fs) : getFinalFragmentCoord(item, fs, ba);
			// Longer coordinates are truncated to three and shorter ones padded with zeros, for
			// example {1.0, 2.0} is written as 1, 2, 0.
			for(int ai = 0; ai < 3 && ai < c.length; ai++) carray[3 * a + ai] = c[ai];
			for(int ai = c.length; ai < 3; ai++) carray[3 * a + ai] = 0.0;
		}	
	}
	
	/**
	 * carray is a 1D array of size (A + 1)*3
	 */
	public void fillMoleculeFragmentCoordinates(FragmentAtomFinalItem item, int fs, myMolecule m) {
		// Rows of m.coord follow the order of getFinalCoordArrayAtoms, so m must have at least
		// that many atoms with three columns each.
		double[] carray = new double[3 * getFinalCoordArrayAtoms().length];
		fillMoleculeFragmentCoordinates(item, fs, carray);
		for(int i = 0; i < carray.length; i++) m.coord[i / 3][i % 3] = carray[i];
	}
	
	/**
	 * Returns the new fragment.
	 */
	public Fragment getFragment(StereoCriteriaList scl, CleanSettings pp) {
		// Built on the first call and cached, so later calls return the same Fragment and ignore
		// their scl and pp arguments.
		if(frag == null) {
			debugPrintout debug = CleanArgs.getDebug();
			// build up the indices prepared for the fuse result Fragment
			int[] ca = getFinalCoordArrayAtoms();
			// Inverse of ca over all molecule atoms, used to project the stereo criteria from
			// molecule indices onto positions in the new fragment.
			int fcainv[] = U.genInverse(ca, frags.seq.mol.a);
			if(debug != null) {
				debug.incLevel("Construct stereo");
				debug.println("finalCoordArrayAtoms: " + U.sel(ca));
				debug.println("fcainv: " + U.sel(fcainv));
			}

			StereoCriteriaList result = scl.cloneWithProjection(fcainv, null, (int[][]) null, debug);
			if(debug != null) debug.decLevel();
			frag =  new Fragment(frags.seq.mol, ca, null, result, pp);
		}
		return frag;
	}
	
	
	/**
	 * Return the final set of coordinates in a 2D array, guaranteeing that all the coordinate 
	 * arrays have the same length.
	 * @param fs specifies the selection within the final array stored in this item
	 */
	public double[][] getFinalCoordArray(FragmentAtomFinalItem item, int fs) {
		// Every row gets the width of getFinalAtomDim, so the placed atom and the fragment atoms
		// share one length; the placed atom is the last row.
		int fas = fragmentAtomList.length;
		double[][] result = new double[fas + 1][getFinalAtomDim(item)];
		for(int fi = 0; fi < fas; fi++) {
			V.copyV(result[fi], getFinalFragmentCoord(item, fs, fi));
		}
		
		V.copyV(result[result.length - 1], getFinalAtomCoord(item, fs));
		return result;
	}
	
	
	/**
	 * Fixed width of three; a placed-atom coordinate of another length only triggers a warning.
	 */
	public double[][] getFinalCoordArray3D(FragmentAtomFinalItem item, int fs) {
		int fas = fragmentAtomList.length;
		double[][] result = new double[fas + 1][3];
		for(int fi = 0; fi < fas; fi++) V.copyV(result[fi], getFinalFragmentCoord(item, fs, fi));
		double[] lfac = getFinalAtomCoord(item, fs);
		if(lfac.length != 3) System.err.println("Non3D structure");
		V.copyV(result[result.length - 1], lfac);
		return result;
	}
	
	
	/**
	 * Sums the metric-weighted squared difference over every unordered pair of rows; three
	 * fragment atoms plus the placed atom give four rows and six pairs.
	 */
	public double getFinalMetridSum(FragmentAtomFinalItem item, int fs) {
		double[] m = getFinalMetric(item);
		double[][] coords = getFinalCoordArray(item, fs);
		double result = 0.0;
		for(int a1 = 0; a1 < coords.length; a1++) 
			for(int a2 = a1 + 1; a2 < coords.length; a2++)
				result += V.dotUsingMetric(V.minus(coords[a1], coords[a2]), m);
		return result;
	}
	
	
	public int getFinalSize() {
		return finals.size();
	}
	
	public int getSize() {
		return nodes.size();
	}
	
	public FragmentAtomFinalItem getFinal(int i) {
		return ((FragmentAtomFinalItem)finals.get(i));
	}
	
	public FragmentAtomFinalItem getLastFinal() {
		return getFinal(getFinalSize() - 1);
	}
	
	/**
	 * Return the maximal coordinate dimensionality of the fragment system which is going to fuse 
	 * occupied by the endpoint atom in given item
	 */
	public int getFuseSystemRealDim(FragmentAtomFuseItem item) {
		// The pass with a == -1 examines the item's own coordinates, then each fragment atom in
		// this conformer; mpos is the index of the last nonzero component.
		int result = -1;
		for(int a = -1; a < fragmentAtomList.length; a++) {
			double c[];
			if(a == -1) c = item.getCoordinates(); else c = frags.getCoordinate(item.confNo, fragmentAtomList[a]);
			int mpos = 0; // last nonzero coordinate index
			for(int i = 0; i < c.length; i++) if(c[i] != 0.0) mpos = i;
			if(mpos > result) result = mpos;
		}
		// Converts the highest index to a count: {1, 0, 2, 0} gives index 2 and dimension 3, while
		// all-zero coordinates give 1.
		return result + 1;
	}
	
	/**
	 * State 1 returns the fuse item's coordinates, state 2 adds the orthoBase combination of row
	 * fs of orthoC, states 3 and 4 append extra dimensions, state 5 takes the last row of
	 * optimizedC; any other state yields null.
	 */
	public double[] getFinalAtomCoord(FragmentAtomFinalItem item, int fs) {
		FragmentAtomFuseItem n = get(item.no);
		switch(item.state) {
			case 1: return n.getCoordinates();                    
			case 2: return V.plus(n.getCoordinates(), item.orthoBase.linearCombine(item.orthoC.getV(fs))); 
			case 3:
			case 4: {
				// For example n.dim 2 and extrac.getD() 1 give length 3; with state 4, fs 1 and
				// extraAtomC {0.8}, the third component becomes -0.8, the mirror image.
				double[] r1 = new double[n.dim + item.extrac.getD()];
				double[] r2 = n.getCoordinates();
				for(int i = 0; i < n.dim; i++) r1[i] = r2[i];
				for(int i = 0; i < item.extrac.getD(); i++) r1[n.dim + i] = 
					(item.state == 4 && fs == 1 ? -1 : 1) * item.extraAtomC[i];
				return r1; 
			}
			case 5: return item.optimizedC[item.optimizedC.length - 1];
		}
		return null;
	}
	
	/**
	 * Must agree with the lengths produced by getFinalAtomCoord and getFinalMetric for the same
	 * state; -1 marks an unknown state.
	 */
	public int getFinalAtomDim(FragmentAtomFinalItem item) {
		FragmentAtomFuseItem n = get(item.no);
		switch(item.state) {
			case 1: 
			case 2: return n.dim;
			case 3: 
			case 4: return n.dim + item.extrac.getD();
			case 5: return item.optimizedM.length;

		}
		return -1; // should not happen
	}
	
	/**
	 * @param i index of atom in FragmentAtomList
	 * @return coordinates in the new system for an atom in the fragment
	 */
	public double[] getFinalFragmentCoord(FragmentAtomFinalItem item, int fs, int i) {
		FragmentAtomFuseItem n = get(item.no);
		switch(item.state) {
			case 1: 
			case 2: return frags.getCoordinate(n.confNo, fragmentAtomList[i]);   
			case 3: 
			case 4: {
				double[] r1 = new double[n.dim + item.extrac.getD()];
				double[] r2 = frags.coords[n.confNo].getV(fragmentAtomList[i]);
				for(int ai = 0; ai < n.dim; ai++) r1[ai] = r2[ai];
				for(int ai = 0; ai < item.extrac.getD(); ai++) r1[n.dim + ai] =
					(item.state == 4 && fs == 1 ? -1 : 1) * item.extrac.getV(i, ai); 
				return r1; 
			}
			case 5: return item.optimizedC[i];
		}
		return null;
	}
	
	/**
	 * Same as the three-argument form but takes the prefix from the supplied newDim snapshot
	 * rather than from frags, which mergeFinalAtoms needs because it overwrites frags.coords while
	 * still reading old conformers.
	 */
	public double[] getFinalFragmentCoord(FragmentAtomFinalItem item, int fs, int i, multiDim newDim) {
		FragmentAtomFuseItem n = get(item.no);
		switch(item.state) {
			case 1: 
			case 2: {
				double[] r1 = new double[n.dim];
				double[] r2 = newDim.getV(i);
				for(int ai = 0; ai < n.dim; ai++) r1[ai] = r2[ai];
				return r1;
			}
			case 3: 
			case 4: {
				double[] r1 = new double[n.dim + item.extrac.getD()];
				double[] r2 = newDim.getV(i);
				for(int ai = 0; ai < n.dim; ai++) r1[ai] = r2[ai];
				for(int ai = 0; ai < item.extrac.getD(); ai++) r1[n.dim + ai] =  
					(item.state == 4 && fs == 1 ? -1 : 1) * item.extrac.getV(i, ai); 
				return r1; 
			}
			case 5: return item.optimizedC[i];
		}
		return null;
	}
	
	
	/**
	 * States 1 and 2 use the fuse item's base metric, states 3 and 4 extend it with the extrac
	 * metric entries, and state 5 uses optimizedM.
	 */
	public double[] getFinalMetric(FragmentAtomFinalItem item) {
		FragmentAtomFuseItem n = get(item.no);
		switch(item.state) {
			case 1: 
			case 2: return n.base.getM();
			case 3:
			case 4: {
				double[] r1 = new double[n.dim + item.extrac.getD()];
				double[] r2 = n.base.getM();
				for(int i = 0; i < n.dim; i++) r1[i] = r2[i];
				for(int i = 0; i < item.extrac.getD(); i++) r1[n.dim + i] = item.extrac.getM(i); 
				return r1; 
			}
			case 5: return item.optimizedM; 
		}
		return null;
	}
	
	/**
	 * The index is a storeID as set in initStore.
	 */
	public FragmentAtomFuseItem get(int i) {
		return ((FragmentAtomFuseItem)nodes.get(i));
	}
	
	
	/** 
	 * Mplace in 1D
	 */
	public static void mPlace1D(double d2res, int n, double[] mlambda, multiDim olambda, double[] elambda) {
		olambda.n = n;
		olambda.d = 1;
		if(d2res > 0) olambda.putM(0, 1);
		else olambda.putM(0, -1);

		double element = -1 / (n + 1) * Math.sqrt(Math.abs(d2res)); 
		elambda[0] = Math.sqrt(Math.abs(d2res)) + element;
		for(int fi = 0; fi < n; fi++) {
			olambda.putV(fi, 0, element);
		}
	}
	
	/** 
	 * Mplace in 2D
	 */
	public static void mPlace2D(double d2res, int n, double[] mlambda, multiDim olambda, double[] elambda) {
		// The two columns get metrics +1 and -1, and both branches choose elambda so that
		// elambda[0]^2 - elambda[1]^2 = 4 * l * addition = d2res.
		olambda.n = n;
		olambda.d = 2;
		olambda.putM(0, 1.0);
		olambda.putM(1, -1.0);
		// Near-zero branch: l is half the fourth root of the sum of squares of mlambda; for
		// mlambda {4} and d2res 0, metsqr is 16, l is 1, elambda is {1, 1} and the row is -1, +1.
		if(Math.abs(d2res) < 0.0001) {
			// starting result:
			double metsqr = 0.0;                  // calculate length of the axis
			for(int fi = 0; fi < n; fi++) metsqr += mlambda[fi] * mlambda[fi];


			double l = Math.sqrt(Math.sqrt(metsqr)) / 2.0;       

			double addition = d2res /(4.0 * l);

			elambda[0] = l + addition;
			elambda[1] = l - addition;

			for(int fi = 0; fi < n; fi++) {
				double element = mlambda[fi] / (4.0 * l);
				olambda.putV(fi, 0, -element);
				olambda.putV(fi, 1, element);
			}
		}
		else {
			// Other branch, for example n 1, mlambda {3} and d2res 1: metsqr 4, l ≈ 0.7071,
			// addition ≈ 0.3536, elambda ≈ {1.0607, -0.3536}, whose squares differ by 1.0.
			double metsqr = 0;
			for(int fi = 0; fi < n; fi++) 
				metsqr += (mlambda[fi] - d2res) * (mlambda[fi] - d2res);
			
			double l = Math.sqrt(Math.sqrt(metsqr/16.0));

			double addition = d2res / (4.0 * l);

			elambda[0] = addition + l;
			elambda[1] = addition - l;

			for(int fi = 0; fi < n; fi++) {
				double element = mlambda[fi] / (4.0 * addition);
				olambda.putV(fi, 0, -element);
				olambda.putV(fi, 1, element);
			}
		}
	} // mplace2D
	
	/**
	 * Appends one mol-format record to the file (the stream opens in append mode), so repeated
	 * calls collect several structures in one file.
	 */
	public void writeFusingConformer(String filename, FragmentAtomFuseItem item, double[] c, int[] map) {
		try {
			Molecule m = new Molecule();
			seq.mol.getOriginalMolCopy().clonecopy(m);

			//remove undefined bonds
			for(int bi = m.getBondCount() - 1; bi >= 0; bi--) {
				int a1 = m.indexOf(m.getBond(bi).getAtom1());
				int a2 = m.indexOf(m.getBond(bi).getAtom2());
				// && binds tighter than ||, so a bond is dropped when either end lies outside the
				// fragment and is not the placed atom.
				if(a1 != atomNo && atomToFragmentA[a1] == -1 || a2 != atomNo && atomToFragmentA[a2] == -1) {
					m.removeBond(m.getBond(bi));
				}
			}

			PrintStream fmol = new PrintStream(new FileOutputStream(filename, true));
			// atoms outside the fragment are put at the position of the first fragment atom
			double[] scoord = frags.getCoordinate(item.confNo, fragmentAtomList[0]);
			// Components missing from lower-dimensional coordinates are written as zero.
			double x, y, z;
			x = scoord[0];
			y = (scoord.length > 1 ? scoord[1] : 0.0);
			z = (scoord.length > 2 ? scoord[2] : 0.0);
			for(int ai = 0; ai < seq.mol.a; ai++) {
				MolAtom a = m.getAtom(ai);
				if(ai != atomNo && atomToFragmentA[ai] == -1) {
					a.setX(x);
					a.setY(y);
					a.setZ(z);
				}
				else {
					double[] ac;
					// With a map, each atom's three values are read from consecutive entries of
					// the flat array c at the mapped offset; otherwise the placed atom uses the
					// item's coordinates and fragment atoms use their conformer coordinates.
					if(map != null && map[ai] != -1) {
						ac = new double[3];
						ac[0] = c[map[ai]];
						ac[1] = c[map[ai] + 1];
						ac[2] = c[map[ai] + 2]; 
					}
					else ac = (ai == atomNo ? item.getCoordinates() : frags.getCoordinate(item.confNo, ai));

					a.setX(ac[0]);
					a.setY(ac.length > 1 ? ac[1] : 0.0);
					a.setZ(ac.length > 2 ? ac[2] : 0.0);
				}
			}
			// The record is always declared three-dimensional, since every coordinate has been
			// padded or cut to three components.
			m.setDim(3);
			fmol.print(m.toFormat("mol"));
		}
		catch(Exception e) {
			System.err.println("Exception in debug code");
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the structure under a fresh identifier in DEBUG/struc/, labels it with the item's
	 * dimension, d2res and ready flag, records it in mar when given and then places an applet.
	 */
	public void writeFusingConformerApplet(debugPrintout db, FragmentAtomFuseItem item, String seqstr, String ckey, String id, double c[], int[] map, CleanDebug.MolAppletRecorder mar) {
		String innerid = CleanDebug.getNewStringID();
		String fname = innerid + "_conf.mol";
		writeFusingConformer("DEBUG/struc/" + fname, item, c, map);
		String id2 =  "D: " + item.dim + " Mres=" + item.d2res + " Ready: " + item.getReady();
		if(mar != null) mar.add(fname, ckey, id2);
		Printouts.placeApplet(new String[] {fname}, id, new String[] {id2}, new String[] {ckey}, 1, "Show fusing", db);
	}
	
	/**
	 * Same layout as writeFusingConformer but uses the final coordinates for selection fs; returns
	 * the final dimension on success and -1 when writing failed.
	 */
	public int writeConformer(String filename, FragmentAtomFinalItem item, int fs) {
		int result = -1;
		try {
			Molecule m = new Molecule();
			seq.mol.getOriginalMolCopy().clonecopy(m);
			
		//remove undefined bonds
		for(int bi = m.getBondCount() - 1; bi >= 0; bi--) {
			int a1 = m.indexOf(m.getBond(bi).getAtom1());
			int a2 = m.indexOf(m.getBond(bi).getAtom2());
			if(a1 != atomNo && atomToFragmentA[a1] == -1 || a2 != atomNo && atomToFragmentA[a2] == -1) {
				m.removeBond(m.getBond(bi));
			}
		}	
			
			
			PrintStream fmol = new PrintStream(new FileOutputStream(filename, true));
			// Atoms outside the fragment are parked on the first fragment atom's final coordinate.
			double[] scoord = getFinalFragmentCoord(item, fs, 0);
			double x, y, z;
			x = scoord[0];
			y = (scoord.length > 1 ? scoord[1] : 0.0);
			z = (scoord.length > 2 ? scoord[2] : 0.0);
			for(int ai = 0; ai < seq.mol.a; ai++) {
				MolAtom a = m.getAtom(ai);
				if(ai != atomNo && atomToFragmentA[ai] == -1) {
					a.setX(x);
					a.setY(y);
					a.setZ(z);
				}
				else {
					// atomToFragmentA converts the molecule index into the fragment position that
					// getFinalFragmentCoord expects.
					double[] ac = (ai == atomNo ? getFinalAtomCoord(item, fs) : getFinalFragmentCoord(item, fs, atomToFragmentA[ai]));
					a.setX(ac[0]);
					a.setY(ac.length > 1 ? ac[1] : 0.0);
					a.setZ(ac.length > 2 ? ac[2] : 0.0);
				}
			}
			m.setDim(3);
			fmol.print(m.toFormat("mol"));
			result = getFinalAtomDim(item);
		}   
		catch(Exception e) {
			System.err.println("Exception when writing conformer: " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * The conformer of the source fuse item that this final was built from.
	 */
	public int getTargetConfNo(FragmentAtomFinalItem item) {
		return get(item.no).confNo;
	}
	
	public void writeFinalConformersApplet(debugPrintout db, String seqstr, String msg) {
		writeFinalConformersApplet(db, null, seqstr, msg);
	}
	
	/**
	 * Writes the final conformers and places an applet showing them.
	 */
	public void writeFinalConformersApplet(debugPrintout db, String key, String seqstr, String msg) {
		// ns counts every selection of every final, which sizes the name and label arrays.
		int ns = 0;
		for(int fi = 0; fi < getFinalSize(); fi++) ns += getFinal(fi).getSelections();
		debugPrintout test_db = CleanArgs.getDebug();
		// Without an active debug printout nothing is written.
		if(test_db == null) return;
		String[] fnames = new String[ns];
		String[] id1 = new String[ns];
		String[] id2 = new String[ns];
		String iid = CleanDebug.getNewStringID();
		
		int outcnt = 0;
		for(int fi = 0; fi < getFinalSize(); fi++) {
			FragmentAtomFinalItem ff = getFinal(fi);
			int ffs = ff.getSelections();
			for(int fsi = 0; fsi < ffs; fsi++) {
				// Files get the shared identifier plus a running counter, so each selection gets
				// its own file.
				fnames[outcnt] = iid + "_conf" + outcnt + ".mol";
				int d = writeConformer("DEBUG/struc/" + fnames[outcnt], ff, fsi);
				id1[outcnt] = "Fin#: " + fi + " c: " + fsi + " D=" + d + " targ.conf.: " + getTargetConfNo(ff);
				id2[outcnt] = seqstr;
				outcnt++;
			}
		}
		Printouts.placeApplet(fnames, msg, id1, id2, ns, "Show fragments", test_db);
	}
	
	
	// The item is derived from the item with given atom, just the atom field 
	// in the item must be filled.
	public FragmentAtomFinalItem finalizeAtom(int n) {
		get(n).setReady(true);
		// The source node is marked ready first; the new final is appended last, so getLastFinal
		// returns it, and n must be a valid nodes index.
		FragmentAtomFinalItem fInit = new FragmentAtomFinalItem(n);
		finals.add(fInit);
		return fInit;
	}
	
	/**
	 * Same as above, but the final item carries coordinates, lambda values and a flip flag.
	 */
	public FragmentAtomFinalItem finalizeAtom(int n, multiDim c, double[] lambda, boolean flipable) {
		get(n).setReady(true);
		FragmentAtomFinalItem fInit = new FragmentAtomFinalItem(n, c, lambda, flipable);
		finals.add(fInit);
		return fInit;
	}
	
	/**
	 * Same as above, with the coordinates and a combined molecule vector and metric.
	 */
	public FragmentAtomFinalItem finalizeAtom(int n, multiDim c, multiDim moleculeVectorandM) {
		get(n).setReady(true);
		FragmentAtomFinalItem fInit = new FragmentAtomFinalItem(n, c, moleculeVectorandM);
		finals.add(fInit);
		return fInit;
	}  
	
	/**
	 * Builds the new conformers of the fragment system from the selected final items.
	 * @param cc number of result conformers
	 * @param fnos vector of final item numbers, whose size is the number of new constructed conformers
	 * @param fsel vector of final item selections, whose size is the number of new constructed conformers
	 * @param energies Dreiding energies of the new conformers, may be null
	 */
	public void mergeFinalAtoms(int cc, int fnos[], int[] fsel, double[] energies, debugPrintout db) {
		// The table lists, for each new conformer, the final item, its selection and its energy.
		if(db != null) {
			db.incLevel("Merging finals");
			db.Tstart();
				db.Trow(); db.TprintBC(1 + cc, "Parameters:");
				db.Trow(); db.TprintB("New conformer count:"); db.Tprint(cc, "" + cc);
				db.Trow(); db.TprintB("Conformer:");
				for(int i = 0; i < cc; i++) db.TprintBC("" + i);
				db.Trow(); db.TprintB("Finalized atom:");
				for(int i = 0; i < cc; i++) db.Tprint("" + fnos[i]);
				db.Trow(); db.TprintB("Choice:");
				for(int i = 0; i < cc; i++) db.Tprint("" + fsel[i]);
				db.Trow(); db.TprintB("Denergy:");
				for(int i = 0; i < cc; i++) db.Tprint("" + (energies == null ? "N/A" : debugPrintout.formatNumber(energies[i])));
			db.Tstop();
		}
		// Clamps to the shortest input: cc 5 with four entries in fnos and six in fsel yields 4
		// new conformers.
		int cc1 = Math.min(fnos.length, Math.min(fsel.length, cc));
		// Energies replace frags.denergy only when given; otherwise the previous values stay.
		if(energies != null) {
			frags.denergy = new double[cc1];
			for(int i = 0; i < cc1; i++) frags.denergy[i] = energies[i];
		}
		// Snapshots every old conformer's fragment coordinates before the loop below overwrites
		// frags.coords, since a new conformer ci may be built from an old conformer whose slot was
		// already rewritten.
		int anc = frags.confs[fragmentAtomList[0]]; // conformer count
		multiDim[] ofrags = new multiDim[anc]; // old fragments
		int[] oldFragDims = new int[anc];  // old fragment dimensionalities
		for(int i = 0; i < ofrags.length; i++) {
			oldFragDims[i] = frags.dims[i][fragmentAtomList[0]];
			ofrags[i] = new multiDim(fragmentAtomList.length, frags.dims[i][fragmentAtomList[0]]);
			for(int ai = 0; ai < fragmentAtomList.length; ai++) {
				ofrags[i].putV(ai, frags.getCoordinate(i, fragmentAtomList[ai]));  
				// Dimensions are taken from the first fragment atom; any other atom with a
				// different dimension only triggers a warning.
				if(oldFragDims[i] != frags.dims[i][fragmentAtomList[ai]]) System.err.println("CONSISTENCY: merge dimensionality incosistence");
			}
		} 

		// New conformer ci goes into slot ci, so frags.coords and frags.dims must have at least
		// cc1 slots.
		for(int ci = 0; ci < cc1; ci++) {  // for all conformers
			if(db != null) {
				db.printHR();
				db.println("Place new conformer # " + ci);
			}
			FragmentAtomFinalItem cf = getFinal(fnos[ci]);
			multiDim ofrag;
			int oldD;
			multiDim newFrag;
			int finalD;
			double[] finalMetric;
			{
				// The source conformer is found through the fuse item the final was built from.
				int conformerNo = get(cf.no).confNo;
				ofrag = ofrags[conformerNo];   
				newFrag = frags.coords[ci];
				oldD = oldFragDims[conformerNo];
				finalD = getFinalAtomDim(cf);
				if(db != null) {
					db.println("Old target dimensionality " + oldD);
					db.println("New dimensionality " + finalD);
					db.println("Atom under place " + atomNo);
				}
			}
			// The placed atom's coordinate, dimension and the conformer count are set here; the
			// count is the same cc1 on every pass.
			newFrag.putV(atomNo, getFinalAtomCoord(cf, fsel[ci]));
			frags.dims[ci][atomNo] = finalD;
			frags.confs[atomNo] = cc1;
			finalMetric = getFinalMetric(cf);
			if(db != null) {
				db.println("Final metric:");
				db.printVector(finalMetric);
			}
			// All atoms of the new conformer share the final metric, written for the first finalD
			// components.
			for(int i = 0; i < finalD; i++) 
				frags.setMetric(ci, atomNo, i, finalMetric[i]);
			for(int ai = 0; ai < fragmentAtomList.length; ai++) {
				// Reads from the snapshot ofrag, not from frags.coords, for the reason given at
				// the snapshot step.
				double[] appended_coord = getFinalFragmentCoord(cf, fsel[ci], ai, ofrag);
				for(int j = 0; j < finalD; j++) {
					newFrag.putV(fragmentAtomList[ai], j, appended_coord[j]);
					frags.setMetric(ci, fragmentAtomList[ai], j, finalMetric[j]);
				}
				frags.dims[ci][fragmentAtomList[ai]] = finalD;
				frags.confs[fragmentAtomList[ai]] = cc1;
			}
		} // for all new conformers
		if(db != null) db.decLevel();
	}
	
	/**
	 * List of candidate (final index, selection) descriptors; only the first valids entries count,
	 * and removed entries are nulled by removeStructure and closed up by compactRemoveds.
	 */
	public static class FinalDescriptorArray {
		public FinalDescriptor[] fda = null;
		/**
		 * How many members of fda are filled = are valid. The rest should contain null.
		 */
		public int valids = -1;
		
		
		
		/**
		 * Builds from parallel arrays with at least n_ entries each; without os the optimization
		 * step count is -1.
		 */
		public FinalDescriptorArray(int n_, int[] fn, int[] fs, int[] os) {
			fda = new FinalDescriptor[n_];
			for(int i = 0; i < n_; i++) fda[i] = 
				new FinalDescriptor(fn[i], fs[i], os != null ? os[i] : -1);  
			valids = n_;
		}
		
		/**
		 * Get all the members as concrete atomic conformers. The atom is not specified.
		 */
		public FinalDescriptorArray(FragmentAtomFuseStore fa) {
			// Enumerates every selection of every final, then drops candidates in which a fragment
			// atom coincides with the placed atom, which is the last row of the coordinate array.
			int s = 0;
			for(int fi = 0; fi < fa.getFinalSize(); fi++) s += fa.getFinal(fi).getSelections(); 
			int i = 0;
			fda = new FinalDescriptor[s];
			for(int fi = 0; fi < fa.getFinalSize(); fi++) for(int fc = 0; fc < fa.getFinal(fi).getSelections(); fc++)
				fda[i++] = new FinalDescriptor(fi, fc, -1);
			valids = i;
			
			/* remove the candidates where some atom overlaps the endpoint atom
			 */
			debugPrintout db = CleanArgs.getDebug();
			if(db != null) db.println("Check for overlapped atoms");
			for(int fi = 0; fi < valids; fi++) {
				double[][] ca = fa.getFinalCoordArray(fa.getFinal(fda[fi].fn), fda[fi].fs);
				boolean overlapped = false;
				for(int i2 = 0; i2 < ca.length - 1; i2++) {
					// Uses the summed absolute differences of the first three components:
					// differences 0.0003, 0.0002 and 0.0004 sum to 0.0009, below 0.001, so the
					// pair overlaps.
					if(Math.abs(ca[i2][0] - ca[ca.length - 1][0]) + 
					   Math.abs(ca[i2][1] - ca[ca.length - 1][1]) + 
					   Math.abs(ca[i2][2] - ca[ca.length - 1][2])
					   < 0.001) {
						if(db != null) db.println("Valid " + fi + " has collision");
						overlapped = true;
						break;
					}
				}
				if(overlapped) {
					// Rebuilds the array without entry fi, shifting the later entries down by one.
					FinalDescriptor[] fda1 = new FinalDescriptor[valids - 1];
					int i2 = 0;
					for(i = 0; i < fda1.length; i++) {
						if(i2 == fi) i2++;
						fda1[i] = fda[i2]; i2++;
					}
					fda = fda1;
					valids--;
				}
			}
		}

		/**
		 * Check the identity of atomic groups based on the dihedral angles.
		 */
		public boolean checkDihedrals(double[][] ac1, double[][] ac2, int[][] bondTable, int[][] connections, debugPrintout db) {
			// For each bond whose ends are bondTable[0][i] and bondTable[1][i], every pair of
			// distinct neighbours of its two ends defines a dihedral, which is compared between
			// the two coordinate sets.
			for(int i = 0; i < bondTable.length; i++) {
				int a1i = bondTable[0][i];
				int a2i = bondTable[1][i];
				for(int fii = 0; fii < connections[a1i].length; fii++) {
					int fi1i = connections[a1i][fii];
					for(int lii = 0; lii < connections[a2i].length; lii++) {
						int la1i = connections[a2i][lii];
						if(fi1i == la1i) continue;
						double fi1 = WishListItem.calcDihedralAngle(ac1[fi1i], ac1[a1i], ac1[a2i], ac1[la1i]);
						double fi2 = WishListItem.calcDihedralAngle(ac2[fi1i], ac2[a1i], ac2[a2i], ac2[la1i]);
						// The difference is wrapped into the range -180 to 180 before the test:
						// 170 and -170 give 340, which wraps to -20.
						double dfi = fi1 - fi2;
						while(dfi > 180) dfi -= 360;
						while(dfi < -180) dfi += 360;
						// Fails when the wrapped difference is above 20, for example 30 against 0.
						if(dfi > 20.0) {
							if(db != null && db.getWillPrint()) {
								db.println("Failed dihedral: " + fi1i + "-" + a1i + "-" + a2i + "-" + la1i + " fi1: " + fi1 + " fi2: " + fi2 + " dfi " + dfi);
							}
							return false;
						}
					}
				}
			}
			return true;
		}
		
		/**
		 * Marks the member (via reference to null) as the removed one.
		 */
		public void removeStructure(int i1) {
			// Only nulls the slot; valids shrinks when compactRemoveds runs.
			fda[i1] = null;
		}
		
		/**
		 * Compact the array free space between members of the array. 
		 * This routine guarantees that all the members from the start of the array up to valids
		 * position will have valid references (non-null).
		 */
		public void compactRemoveds() {
			// i1 finds the first hole and i2 the next non-null after it, which is then moved into
			// the hole; [A, null, B, null] with valids 4 becomes [A, B, null, null] with valids 2,
			// and valids 0 stays 0.
			int i1 = 0;
			int i2 = 0;
			while(i2 < valids) {
				while(i1 < valids && fda[i1] != null) i1++;
				i2 = i1;
				while(i2 < valids && fda[i2] == null) i2++;
				if(i2 < valids) {
					fda[i1] = fda[i2];
					fda[i2] = null;
				}
			}
			valids = i1;
		}
		
		/**
		 * Compares the first three components of the two distances; with reject true only pairs
		 * where either distance is below 4.0 are tested.
		 */
		public boolean isDistancesOK(double[] a1_1, double[] a1_2, double[] a2_1, double[] a2_2, boolean reject, StringBuffer msgdump) {
			double da1 = Math.sqrt(M.sqr(a1_1[0] - a1_2[0]) + M.sqr(a1_1[1] - a1_2[1]) + M.sqr(a1_1[2] - a1_2[2]));
			double da2 = Math.sqrt(M.sqr(a2_1[0] - a2_2[0]) + M.sqr(a2_1[1] - a2_2[1]) + M.sqr(a2_1[2] - a2_2[2]));
			if(!reject || da1 < 4.0 || da2 < 4.0) {
				// Relative deviation in per mille: distances 2.0 and 2.05 give about 24.4, which
				// fails; two zero distances give NaN, which fails no test and so passes.
				double sclda1 = 1000.0 * Math.abs(da1 - da2) / Math.max(da1, da2);
				if(sclda1 > 20.0) {  // relative deviation in per mille
					if(msgdump != null) msgdump.append("da:" + debugPrintout.formatNumber(da1) + " db:" + debugPrintout.formatNumber(da2) + " dev: " + debugPrintout.formatNumber(sclda1));
					return false;
				}
			}
			return true;
		}
		
		/**
		 * v1-2 are edge of the tetrahedron,
		 * v3 belongs to the pyramide plane.
		 * Returns true when the fourth point lies sufficiently out of that plane.
		 */
		public static boolean findBigTetrahedron(double[][] ac, IntegerBuffer iv1, IntegerBuffer iv2, IntegerBuffer iv3, IntegerBuffer iv4) {
			// Picks the farthest pair as the axis, then the point farthest from that axis, then
			// the point whose direction from the first point is most out of the plane of the
			// three.
			double dmax = -1.0;
			int ai1 = 0;
			int ai2 = 0;
			for(int ai = 0; ai < ac.length; ai++) {
				for(int bi = ai + 1; bi < ac.length; bi++) {
					double d2 = V.dot(V.minus(ac[ai], ac[bi]));
					if(d2 > dmax) {
						ai1 = ai;
						ai2 = bi;
						dmax = d2;
					}
				}
			}
			iv1.v = ai1;
			iv2.v = ai2;
			// look for bigTetrahedron axis - a3
			double[] a0 = V.minus(ac[ai2], ac[ai1]);
			double[] a = V.dot(1 / Math.sqrt(V.dot(a0)), a0);
			int ai3 = -1;
			double dmax1 = -1.0;
			double[] ca3 = null;
			for(int ai = 0; ai < ac.length; ai++) {
				if(ai != ai1 && ai != ai2) {
					double[] c = V.minus(ac[ai], ac[ai1]);
					// With a unit axis vector, |c|^2 minus the squared projection is the squared
					// distance from the axis.
					double d2 = V.dot(c) - M.sqr(V.dot(a, c));
					if(d2 > dmax1) {
						dmax1 = d2;
						ai3 = ai;
						ca3 = c;
					}
				}
			}
			iv3.v = ai3;
			a = V.vectProd(a0, ca3);
			a = V.dot(1 / Math.sqrt(V.dot(a)), a);
			double dmax2 = 0.0;
			int ai4 = -1;
			for(int ai = 0; ai < ac.length; ai++) {
				if(ai != ai1 && ai != ai2 && ai != ai3) {
					double[] c = V.minus(ac[ai], ac[ai1]);
					// Normalising c makes d2 a cosine independent of distance: a point 0.1 out of
					// the plane at distance 10 gives 0.01, above the 0.005 threshold.
					c = V.dot(1 / Math.sqrt(V.dot(c)), c);
					double d2 = V.dot(a, c);
					if(Math.abs(d2) > dmax2) {
						dmax2 = Math.abs(d2);
						ai4 = ai;
					}
				}
			}
			// With fewer than four points no fourth point is found, dmax2 stays 0 and the result
			// is false.
			iv4.v = ai4;
			if(dmax2 > 0.005) return true;
			return false;
		}
		
		/**
		 * @return true if it is definitely OK
		 */
		public boolean deepCheck(double[][] fc1, double[][] fc2, 
								int[][] bondTable, int[][] connections, boolean checkDistances, debugPrintout db) {
			// Runs from coarse to fine: dihedrals first, then handedness, then all pairwise
			// distances.
			if(!checkDihedrals(fc1, fc2, bondTable, connections, db)) {
				if(db != null && db.getWillPrint()) {
					db.println("Dihedrals failed.");
				}
				return false;
			}
			IntegerBuffer a1 = new IntegerBuffer();
			IntegerBuffer a2 = new IntegerBuffer();
			IntegerBuffer a3 = new IntegerBuffer();
			IntegerBuffer a4 = new IntegerBuffer();
			// The tetrahedron is chosen from fc1 and the same indices are applied to fc2; opposite
			// parities, for example 0.5 and -0.4 with product -0.2, mean mirror images.
			if(findBigTetrahedron(fc1, a1, a2, a3, a4)) {
				double gp1 = WishListItem.calcGeneralParity(fc1[a1.v], fc1[a2.v], fc1[a3.v], fc1[a4.v]);
				double gp2 = WishListItem.calcGeneralParity(fc2[a1.v], fc2[a2.v], fc2[a3.v], fc2[a4.v]);
				if(db != null && db.getWillPrint()) {
					db.println("The big tetrahedron: " + a1.v + " " + a2.v + " " + a3.v + " " + a4.v);
					db.println("General parities: " + gp1 + " " + gp2);
				}
				if(gp1 * gp2 < -0.1) return false;
			}
			for(int i1 = 1; i1 < fc1.length; i1++) for(int i2 = 0; i2 < i1; i2++) {
				StringBuffer msgdump = null;
				if(db != null && db.getWillPrint()) msgdump = new StringBuffer();
				// checkDistances is passed as the reject flag, so with it set only distances under
				// 4.0 are compared.
				if(!isDistancesOK(fc1[i1], fc1[i2], fc2[i1], fc2[i2], checkDistances, msgdump)) {
					if(msgdump != null) db.println("Mismatch. a1: " + i1 + " a2: " + i2 + " " + msgdump.toString());
					return false;
				}
			}
			return true;
		}
		
		public void removeNANs(FragmentAtomFuseStore fa, myMolecule newm, debugPrintout db) {
			if(db != null) db.printBC("Remove NANs");
			// Only marks entries with infinite or NaN energy; compactRemoveds must run before the
			// array is read by valids again.
			for(int vi = 0; vi < valids; vi++) {
				if(fda[vi] == null) continue;
				double d = fda[vi].denergy;
				if(Double.isInfinite(d) || Double.isNaN(d)) {
					removeStructure(vi);
					if(db != null) db.println("Remove " + vi);
				}
			}
		}
		
		/**
		 * From a set of possible conformers (members of an array) remove a conformers
		 * whose coordinates are equal with other different conformers. The conformers are not checked
		 * in a group. Every pair of conformers with similar energy is checked. The compacting routine is run at the end, so 
		 * as a result new array has shorter length and its members are more packed from the start. 
		 */
		public void removeDuplicates(final FragmentAtomFuseStore fa, myMolecule newm, debugPrintout db, String seqstr, boolean reject, CleanSettings pp) {
			// The optional stopper measures the time spent in the duplicate search.
			if(pp.OPT_stopper_equivalences != null) pp.OPT_stopper_equivalences.start();
			removeDuplicates_0(fa, newm, db, seqstr, reject, pp);
			if(pp.OPT_stopper_equivalences != null) pp.OPT_stopper_equivalences.stop();
		}
		
		public void removeDuplicates_0(final FragmentAtomFuseStore fa, myMolecule newm, 
										debugPrintout db, String seqstr, boolean reject, CleanSettings pp) {
			boolean du = db != null && db.getWillPrint();
			SimpleCanceller canceller = pp.getCanceller();
			if(du) {
				db.printBC("Remove duplicate structures");
				db.incLevel("Set up Grinv groups");
			}
			if(du) newm.writeMoleculeApplet(myMolecule.constructMolecule(newm), db, null, "Show fragment", "msg", null);
			// Groups atoms by their grinv value, since only atoms in the same group may map onto
			// each other between two structures.
			int[] pos_atoms = fa.getFinalCoordArrayAtoms();
			int[] eqgroups = new int[pos_atoms.length];
			int eqgc = 0; // Group count
			int[] eqgac = new int[pos_atoms.length]; // equivalence groups atom count
			// newm.a must equal the number of positioned atoms, because the arrays here are sized
			// by the latter.
			if(newm.a != pos_atoms.length) System.err.println("Consistency error in removeDuplicates()");
			// count equivalence groups:
			for(int i = 0; i < newm.a; i++) {
				// eqgroups keeps the distinct grinv values in first-seen order; grinv {5,3,5,3,7}
				// gives values {5,3,7} and counts {2,2,1}.
				int j = 0;
				while(j < eqgc && eqgroups[j] != newm.grinv[i]) j++;
				if(j < eqgc) {
					eqgac[j]++;
				}
				else {
					eqgc++;
					eqgac[j]++;
					eqgroups[j] = newm.grinv[i];
				}
			}
			// form groups:
			int[][] eqg = new int[eqgc][];
			// Second pass: the counters are reset and reused as fill positions, ending equal to
			// the group sizes again.
			for(int i = 0; i < eqgc; i++) {
				eqg[i] = new int[eqgac[i]];
				eqgac[i] = 0;
			}
			for(int i = 0; i < newm.a; i++) {
				int j = 0;
				while(j < eqgc && eqgroups[j] != newm.grinv[i]) j++;
				if(j < eqgc) {
					eqg[j][eqgac[j]] = i;
					eqgac[j]++;
				}
				else System.err.println("Error in handling grinv groups.");
			}
			if(du) {
				db.printB("Eqgroups before sort");
				db.Tstart();
				db.Trow(); db.TprintBC("Group#"); db.TprintBC("Atoms in group");
				for(int i = 0; i < eqgc; i++) {
					db.Trow(); db.TprintBC("" + i);
					String s = "";
					for(int j = 0; j < eqgac[i]; j++) s += eqg[i][j] + " ";
					db.Tprint(s);
				}
				db.Tstop();
			}
			
			// SORT groups:
			{
				// g2eg maps each atom back to its group index.
				int[] g2eg = new int[newm.a];
				for(int i = 0; i < eqg.length; i++) for(int j = 0; j < eqg[i].length; j++) g2eg[eqg[i][j]] = i;
				if(du) {
					db.printB("Atom to EQgroup association");
					db.Tstart();
						db.Trow(); db.TprintBC("Atom"); 
						for(int i2 = 0; i2 < newm.a; i2++) db.TprintC("" + i2);
						db.Trow(); db.TprintBC("EQgroup"); 
						for(int i2 = 0; i2 < newm.a; i2++) db.TprintC("" + g2eg[i2]);
					db.Tstop();
				}
				// Bits combine between the loops: a pair of groups that are bonded and also share
				// a common neighbour ends up as 4 | 2 = 6.
				int eqbm[][] = new int[eqg.length][eqg.length]; // EQgroup bond matrix: 4 - bonded, 2 - common neighbour, 1 - neighbours of bonded atoms
				for(int i = 0; i < newm.b; i++) {
					int a1 = newm.bat[0][i];
					int a2 = newm.bat[1][i];
					int g2 = g2eg[a1];
					int g3 = g2eg[a2];
					if(g2 != g3) {
						eqbm[g2][g3] = 4;
						eqbm[g3][g2] = 4;
					}
				}
				for(int a1 = 0; a1 < newm.a; a1++) { 
					for(int fii = 0; fii < newm.ctab[a1].length; fii++) {
						int g2 = g2eg[newm.ctab[a1][fii]];
						for(int lii = fii + 1; lii < newm.ctab[a1].length; lii++) {
							int g3 = g2eg[newm.ctab[a1][lii]];
							if(g2 != g3) {
								eqbm[g2][g3] |= 2;
								eqbm[g3][g2] |= 2;
							}
						}
					}
				}
				for(int i = 0; i < newm.b; i++) {
					int a1 = newm.bat[0][i];
					int a2 = newm.bat[1][i];
					for(int na1 = 0; na1 < newm.ctab[a1].length; na1++) {
						int g2 = g2eg[newm.ctab[a1][na1]];
						for(int na2 = 0; na2 < newm.ctab[a2].length; na2++) {
							int g3 = g2eg[newm.ctab[a2][na2]];
							if(g2 != g3) {
								eqbm[g2][g3] |= 1;
								eqbm[g3][g2] |= 1;
							}
						}
					}
				}
				if(du) {
					db.printB("EQgroups bond matrix");
					db.Tstart();
					db.Trow(); db.TprintBC("");
					for(int gi2 = 0; gi2 < eqg.length; gi2++) db.TprintC("" + gi2);
					for(int gi2 = 0; gi2 < eqg.length; gi2++) {
						db.Trow();
						db.TprintC("" + gi2);
						for(int gi3 = 0; gi3 < eqg.length; gi3++) db.TprintC("" + eqbm[gi2][gi3]);
					}
					db.Tstop();
				}
				
				
				
				// Single-atom groups go first, since they need no permutation.
				int eqgsort[] = new int[eqg.length];
				int eqgsortnum = 0;
				boolean eqgsorted[] = new boolean[eqg.length];
				for(int i = 0; i < eqg.length; i++) {
					eqgsorted[i] = false;
					if(eqg[i].length == 1) {
						eqgsorted[i] = true;
						eqgsort[eqgsortnum++] = i;
					}
				}
				// Greedily picks the unsorted group with the strongest link to the groups already
				// sorted, breaking ties by fewer atoms; the starting values -1 and 9999 ensure the
				// first candidate is always taken. Among candidates with link 6 and sizes 3 and 2,
				// the size-2 group wins.
				while(eqgsortnum < eqg.length) {
					int bestGroup = -1;
					int bestNoatoms = 9999;
					int bestConnections = -1;
					for(int i = 0; i < eqg.length; i++) {
						if(eqgsorted[i]) continue;
						int noatoms = eqg[i].length;
						int maxcon = 0;
						for(int ei = 0; ei < eqgsortnum; ei++) {
							if(eqbm[i][eqgsort[ei]] > maxcon) maxcon = eqbm[i][eqgsort[ei]];
						}
						if(maxcon > bestConnections || (maxcon == bestConnections && bestNoatoms > noatoms)) {
							bestGroup = i;
							bestNoatoms = noatoms;
							bestConnections = maxcon;
						}
					}
					eqgsorted[bestGroup] = true;
					eqgsort[eqgsortnum++] = bestGroup;
				}

				// Reorders the groups and their sizes by the chosen order, so that well-anchored
				// groups are fixed early and mismatches prune the search sooner.
				int eqg1[][] = eqg;
				int eqgac1[] = eqgac;
				eqg = new int[eqg1.length][];
				eqgac = new int[eqgac1.length];
				for(int egi = 0; egi < eqg.length; egi++) {
					eqg[egi] = eqg1[eqgsort[egi]];
					eqgac[egi] = eqgac1[eqgsort[egi]];
				}
				if(du) {
					db.printB("Eqgroups after sort");
					db.Tstart();
					db.Trow(); db.TprintBC("Group#"); db.TprintBC("Atoms in group");
					for(int i = 0; i < eqgc; i++) {
						db.Trow(); db.TprintBC("" + i);
						String s = "";
						for(int j = 0; j < eqgac[i]; j++) s += eqg[i][j] + " ";
						db.Tprint(s);
					}
					db.Tstop();
					db.decLevel();
				}
			}
			// enumerate permutationgroups:
			int eqgel[][] = new int[eqgc][]; // EQGroup element
			for(int i = 0; i < eqgc; i++) eqgel[i] = new int[eqgac[i]];  // could be eqg[i].length
			// Each later candidate is compared with every earlier one; comparison needs both
			// present and energies differing by less than 10, so 12.3 and 20.0 are compared but
			// 12.3 and 25.0 are not, and a NaN energy never compares.
			for(int ai = 1; ai < valids; ai++) {
				FragmentAtomFinalItem fianext = null;
				double[][] ali = null;
				for(int ai2 = 0; ai2 < ai; ai2++) {
					if(fda[ai2] == null || fda[ai] == null || !(Math.abs(fda[ai].denergy - fda[ai2].denergy) < 10)) continue;
					// The coordinates of ai are fetched once, on its first comparison.
					if(fianext == null) {
						fianext = fa.getFinal(fda[ai].fn);
						ali = fa.getFinalCoordArray3D(fianext, fda[ai].fs);
					}
					double[][] ali2 = fa.getFinalCoordArray3D(fa.getFinal(fda[ai2].fn), fda[ai2].fs);
					String msg = "Comp: " + ai + "-" + ai2;
					if(du) db.incLevel(msg);

					// Depth-first search state: eqgp is the group level and eqgep the position
					// within it, starting from member 0 of the first group.
					int eqgp = 0; //eqg index level
					int eqgep = 0; // eqg element index inside the level
					eqgel[eqgp][eqgep] = 0;
					int state = 0; // 0 - undecided, 1 - match found, 2 - all permutations tried
					if(canceller != null && canceller.isCancelled()) return;
					while(true) {
						int matchstate = 0; //2-mismatch(not found permutation result...), 1 - perfect match
						while(true) {
							if(canceller != null && canceller.isCancelled()) return;
							if(du) {
								db.printB("Check permutation at gp=" + eqgp + " gep=" + eqgep);
								db.Tstart();
								db.Trow(); db.TprintB("EQgroup #");
								for(int i = 0; i <= eqgp; i++) db.TprintBC(i == eqgp ? eqgep + 1 : eqgel[i].length, "" + i);

								db.Trow(); db.TprintB("Atom in i");
								for(int i = 0; i <= eqgp; i++)
									for(int i2 = 0; i2 < (i == eqgp ? eqgep + 1 : eqgel[i].length); i2++) db.TprintC("" + eqg[i][eqgel[i][i2]]);
								db.Trow(); db.TprintB("Atom in j");
								for(int i = 0; i <  eqgel.length; i++) 
									for(int i2 = 0; i2 < (i == eqgp ? eqgep + 1 : eqgel[i].length); i2++) db.TprintC("" + eqg[i][i2]);
								db.Tstop();
							}

							// Check current state of eqgvector vs. the original
							boolean metridSchecked = true;
							int a1i, a2i, a1j, a2j;
							// The newly paired atoms are checked against every pair fixed earlier,
							// so a wrong choice is rejected as soon as one distance disagrees.
							a1i = eqg[eqgp][eqgel[eqgp][eqgep]];
							a1j = eqg[eqgp][eqgep];
							for(int a1i0 = 0; metridSchecked && a1i0 <= eqgp; a1i0++)
								for(int a2i0 = 0; metridSchecked && a2i0 < (a1i0 == eqgp ? eqgep : eqgel[a1i0].length); a2i0++) {
									a2i = eqg[a1i0][eqgel[a1i0][a2i0]];
									a2j = eqg[a1i0][a2i0];
									StringBuffer msgdump = null;
									if(du) msgdump = new StringBuffer();
									if(!isDistancesOK(ali[a1i], ali[a2i], ali2[a1j], ali2[a2j], reject, msgdump)) {
										metridSchecked = false;
										if(msgdump != null) db.println("Mismatch. a1i: " + a1i +
											 " a2i: " + a2i + " a1j: " + a1j + " a2j: " + a2j + " " + msgdump.toString());

									}
								}

							if(!metridSchecked) {
								matchstate = 2;
								break;
							}
							// forward permutistep:
							if(eqgp == eqgel.length - 1 && eqgep == eqgel[eqgp].length - 1) {
								matchstate = 1;
								break;
							}
							else {
								// A new level starts at member 0; within a level the next position
								// takes the smallest member not used by earlier positions of that
								// level.
								if(eqgep == eqgel[eqgp].length - 1) {  // move to different level
									eqgp++;
									eqgep = 0;
									eqgel[eqgp][eqgep] = 0;
								}
								else { // move forward within the level
									eqgep++;
									eqgel[eqgp][eqgep] = 0;
									boolean selectOK = true;
									do {
										selectOK = true;
										for(int i = 0; i < eqgep; i++) 
											if(eqgel[eqgp][eqgep] == eqgel[eqgp][i]) {
												selectOK = false;
												eqgel[eqgp][eqgep]++;
												break;
											}
									} while(!selectOK);
								}
							} // next permutation forward stepping
						} // compare forward
						// Backward permutistep
						if(canceller != null && canceller.isCancelled()) return;
						if(matchstate == 1) {
							if(du) {
								db.printHR();
								db.println("Entering deep check");
								db.println("Permutation table:");
								db.Tstart();
								db.Trow(); db.TprintB("EQgroup #");
								for(int i = 0; i < eqgel.length; i++) db.TprintBC(eqgel[i].length, "" + i);

								db.Trow(); db.TprintB("Atom in i");
								for(int i = 0; i <  eqgel.length; i++)
									for(int i2 = 0; i2 < eqgel[i].length; i2++) db.TprintC("" + eqg[i][eqgel[i][i2]]);
								db.Trow(); db.TprintB("Atom in j");
								for(int i = 0; i <  eqgel.length; i++)
									for(int i2 = 0; i2 < eqgel[i].length; i2++) db.TprintC("" + eqg[i][i2]);
								db.Tstop();
							}
							// Turns the complete assignment into an atom translation and reorders
							// the coordinates of ai to match the atom order of ai2 before the full
							// comparison.
							int atomTrans[] = new int[ali.length];
							for(int i = 0; i < atomTrans.length; i++) atomTrans[i] = i;
							for(int i = 0; i < eqgel.length; i++) 
								for(int i2 = 0; i2 < eqgel[i].length; i2++) 
									atomTrans[eqg[i][i2]] = eqg[i][eqgel[i][i2]];
							double[][] ac1f = new double[ali.length][];
							for(int i = 0; i < ali.length; i++) ac1f[i] = ali[atomTrans[i]];
							if(deepCheck(ac1f, ali2, newm.bat, newm.ctab, reject, db)) {
								state = 1;
								break;
							}
						}// direct backwards
						if(canceller != null && canceller.isCancelled()) return;
						// Backtracking: the current position advances to the next unused member
						// when it can; otherwise the search steps back one position or one level.
						// The last position of a level is never advanced, since the others fix it.
						boolean enableStep = true;
						boolean exhausted = false;
						while(true) {
							if(canceller != null && canceller.isCancelled()) return;
							enableStep = true;
							boolean selectOK = true;
							do {
								selectOK = true;
								enableStep = enableStep && eqgep < eqgel[eqgp].length - 1 && 
													eqgel[eqgp][eqgep] < eqgel[eqgp].length - 1;   
								if(enableStep) {
									eqgel[eqgp][eqgep]++;
									for(int i = 0; i < eqgep; i++) if(eqgel[eqgp][i] == eqgel[eqgp][eqgep]) {selectOK = false; break;};
								}
							} while(!selectOK && enableStep);
							if(enableStep) break;
							// Being back at the first position with no step left means every
							// permutation was tried without a match.
							if(eqgp == 0 && eqgep == 0) {
								exhausted = true;
								break;
							}
							if(eqgep == 0) {
								eqgp--;
								eqgep = eqgel[eqgp].length - 1;
							}
							else eqgep--;
						} // backward permutistep
						if(canceller != null && canceller.isCancelled()) return;
						if(exhausted) {
							state = 2; // We have gone through all the permutations
							break;
						}
					} // deep check tests
					if(canceller != null && canceller.isCancelled()) return;
					// On a match the later structure ai is removed and the earlier one kept; the
					// following comparisons skip ai because its slot is now null.
					if(state == 1) {
						if(du) {
							db.printBC(" MATCH");
							msg = msg + "MATCH, remove " + ai;
						}
						removeStructure(ai);
					}
					if(du) {
						if(state == 1) db.decLevel(msg); else db.decLevel();
					}
				} // for ai2
			} // for ai
			if(du) {
				db.println("End of eqcheck");
				for(int i = 0; i < valids; i++) db.println("fda[ " + i + " ] is " + (fda[i] == null ? "null" : "not null"));
			}
			// Compacting only at the end keeps the indices stable during the comparison loops.
			compactRemoveds();
		}
		
		
		
		/**
		 * Puts each candidate structure into the fragment molecule, checks the metric
		 * between all non-bonded atom pairs against the limits and stores the result
		 * in the proximityOK fields of the final descriptors.
		 */
		public void fillProxOK(final FragmentAtomFuseStore fa, myMolecule newm, debugPrintout db) {
			boolean dprint = db != null && db.getWillPrint();
			if(dprint) db.printB("Fill proximity OK fields");
			// ctab2 marks every pair of atoms that share a common neighbour, which are the 1-3
			// pairs.
			boolean[][] ctab2 = new boolean[newm.a][newm.a];
			int[][] ctab = newm.getCtab();
			for(int i = 0; i < newm.a; i++) for(int i2 = 0; i2 < ctab[i].length; i2++) for(int i3 = 0; i3 < ctab[i].length; i3++) {
				ctab2[ctab[i][i2]][ctab[i][i3]] = true;
			}
			for(int fi = 0; fi < valids; fi++) {
				if(dprint) db.printB("Check: final item: " + fda[fi].fn + " sel: " + fda[fi].fs);
				// Writes the candidate's coordinates into newm, overwriting the previous
				// candidate's.
				fa.fillMoleculeFragmentCoordinates(fa.getFinal(fda[fi].fn), fda[fi].fs, newm);
				boolean prox_ok = true;
				for(int ai1 = 0; ai1 < newm.a; ai1++) for(int ai2 = ai1 + 1; ai2 < newm.a; ai2++) {
					// Only non-bonded pairs are tested; a non-finite squared distance fails at
					// once.
					if(newm.bonds[ai1][ai2] == -1) {
						double distsqr = V.dot(V.minus(newm.coord[ai1], newm.coord[ai2]));
						if(Double.isInfinite(distsqr) || Double.isNaN(distsqr)) {
							prox_ok = false;
							if(dprint && db.getWillPrint()) db.printB("Failed: " + ai1 + "-" + ai2 + "; M=" + distsqr);
							continue;
						}
						// The limit is 2.0 by default, 1.0 for two hydrogens and 1.5 for a 1-3
						// pair with one hydrogen; a C–H 1-3 pair at 1.8 passes, the same pair not
						// in a 1-3 relation fails.
						double hydro_metrid_limit = 2.0;
						if(newm.anum[ai1] == 1 && newm.anum[ai2] == 1) hydro_metrid_limit = 1.0;
						if(ctab2[ai1][ai2] && hydro_metrid_limit > 1) 
							if(newm.anum[ai1] == 1 || newm.anum[ai2] == 1) hydro_metrid_limit = 1.5;
						if(distsqr < hydro_metrid_limit) {
							prox_ok = false;
							if(dprint && db.getWillPrint()) db.printB("Failed: " + ai1 + "-" + ai2 + "; M=" + distsqr + " limit=" + hydro_metrid_limit + " Atoms13=" + ctab2[ai1][ai2]);
						}
					}
				}
				fda[fi].proximityOK = prox_ok;
			}
		}
		
		/**
		 * Fills the stereoook fields and also calculates the Dreiding energy
		 * and the list positions by energy.
		 */
		public void fillStereoOk(FragmentAtomFuseStore fa, myMolecule newm, Fragment frg, debugPrintout db, CleanSettings pp) {
			boolean dp = db != null && db.getWillPrint();
			if(dp) {
				db.printB("Fill stereoOK and Dreiding energy fields");
				db.incLevel("Molecule fragment:");
					newm.printout(db);
				db.decLevel();
				db.println("Init force dield");
			}
			for(int fi = 0; fi < valids; fi++) {
				if(dp) db.printB("Check: final item: " + fda[fi].fn + " sel: " + fda[fi].fs);
				double[][] c = fa.getFinalCoordArray3D(fa.getFinal(fda[fi].fn), fda[fi].fs);
				if(dp) db.incLevel("Check stereo");
				// Only a checkStereo result of exactly 1 counts as stereo OK.
				int stck = frg.checkStereo(c, false, 0.1, db);
				boolean sok = stck == 1;
				if(dp) db.decLevel();
				if(dp) db.println("Stereo OK:" + sok);
				fda[fi].stereook = sok;
				// The Dreiding energy computed here is what removeDuplicates, removeNANs and the
				// sort later read.
				fda[fi].denergy = frg.calcDreiding(c, false);
			}
			// listpos counts the other entries with energy at or below this one, so ties share a
			// rank: energies {3, 1, 3} give {2, 0, 2}.
			for(int fi = 0; fi < valids; fi++) {
				fda[fi].listpos = 0;
				for(int fi2 = 0; fi2 < valids; fi2++) {
					if(fi == fi2) continue;
					if(fda[fi2].denergy <= fda[fi].denergy) fda[fi].listpos++;
				}
			}
		}														
		
		/**
		 * Returns the number of valid members
		 */
		public int getn() { return valids; }
		
		/**
		 * Returns final indices in entry order, parallel to getSelC and getDreidingE, matching the
		 * fnos, fsel and energies arguments of mergeFinalAtoms.
		 */
		public int[] getSelA() {
			int[] result = new int[valids];
			for(int i = 0; i < valids; i++) result[i] = fda[i].fn;
			return result;
		}
		
		
		public int[] getSelC() {
			int[] result = new int[valids];
			for(int i = 0; i < valids; i++) result[i] = fda[i].fs; 
			return result;
		}
		
		public double[] getDreidingE() {
			double[] result = new double[valids];
			for(int i = 0; i < valids; i++) result[i] = fda[i].denergy;
			return result;
		}
		
		/**
		 * Depends solely on fda members (doesn't swap elsewhere)
		 */
		public void swapItems(int i1, int i2) {
			// Swaps only fda references; the sort relies on it to reorder the entries.
			FinalDescriptor swp = fda[i1];
			fda[i1] = fda[i2];
			fda[i2] = swp;
		}
		
		/**
		 * Sort structures: the ones with stereook == true stand earlier, then among them
		 * the ones with proximityOK == true, then by increasing Dreiding energy.
		 */
		public void SortByStereoOK() {
			// Non-finite energies only trigger a warning; sorting still proceeds.
			for(int i = 0; i < valids; i++) 
				if(!U.isDoubleOK(fda[i].denergy)) System.err.println("Invalid energy in SortByStereoOk()");
			// Sortable class:
			class FinalDescriptorSort implements Optimization.Sortable  {
				/**
				 * i1 must go after i2 when only i2 has good stereo, or when stereo ties and only
				 * i2 has proximity OK, or when both flags tie and i1 has higher energy; a
				 * stereo-OK, proximity-bad entry at 1.0 goes after a stereo-OK, proximity-OK entry
				 * at 5.0.
				 */
				public boolean isGreater(int i1, int i2) {
					boolean prox_swap = 
						((!fda[i1].stereook && fda[i2].stereook) ||
							fda[i1].stereook == fda[i2].stereook && 
							(!fda[i1].proximityOK && fda[i2].proximityOK))
							;

					boolean energSwapNonvisualatomN = 
					fda[i1].stereook ==  fda[i2].stereook 
					&& fda[i1].proximityOK == fda[i2].proximityOK 
					&& fda[i1].denergy > fda[i2].denergy;
					return prox_swap || energSwapNonvisualatomN;
				}
				
				public void swap(int i1, int i2) {
					swapItems(i1, i2);			
				}
			}
			// Only the valid range is sorted.
			Optimization.quickSort(0, valids - 1,  new FinalDescriptorSort());
		}
		
		/**
		 * Expects the sorted order and reads fda[0], so at least one entry must exist; the leading
		 * stereo-OK run is kept, and with none, all entries are kept when incompletes is set and
		 * cleared otherwise.
		 */
		public void ClipStereoNOK(boolean incompletes) {
			if(fda[0].stereook) {
				int i;
				for(i = 0; i < valids; i++) if(!fda[i].stereook) break;
				valids = i;
			}
			else if(!incompletes) valids = 0; // there are no stereook elements
		}
		
		/**
		 * Same cut for proximity, but with no proximity-OK leader the list is always emptied;
		 * after ClipStereoNOK the sort order keeps proximity-OK entries at the front.
		 */
		public void ClipProxNOK() {
			if(fda[0].proximityOK) {
				int i;
				for(i = 0; i < valids; i++) if(!fda[i].proximityOK) break;
				valids = i;
			}
			else valids = 0; // there are no proximityOK elements
		}
		
		public void printout(debugPrintout db) {
			// Prints nothing unless debug output is active.
			if(db == null || !db.getWillPrint()) return;
			db.Tstart();
			FinalDescriptor.printoutHeaderRow(db);
			for(int i = 0; i < valids; i++) fda[i].printoutRow(i, db);
			db.Tstop();
		}
		
	} // FinalDescriptorArray
	
	
	/**
	 * One candidate: fn indexes finals and fs is the selection within it; energy, flags and
	 * listpos are filled by the FinalDescriptorArray methods.
	 */
	public static class FinalDescriptor implements Serializable {
		public int fn = -1;
		public int fs = -1;
		public double denergy = 0;
		
		public boolean stereook = false;
		public boolean proximityOK = false;
		public int listpos = -1;
		
		/**
		 * Number of optimization steps done.
		 */
		public int optSteps = -1;
		
		/**
		 * Flags start false and energy 0 until the fill methods run.
		 */
		public FinalDescriptor(int fn_, int fs_, int optSteps_) {
			fn = fn_;
			fs = fs_;
			optSteps = optSteps_;
		}

		/**
		 * The column order must match printoutRow.
		 */
		public static void printoutHeaderRow(debugPrintout db) {
			db.Trow(); db.TprintBC("Final descriptors");
			db.Trow(); db.TprintBC("#"); db.TprintBC("Final no"); db.TprintBC("Final sel"); db.TprintBC("Energy"); db.TprintBC("Stereo OK"); db.TprintBC("prox OK"); db.TprintBC("Opt steps");
			db.TprintBC("List pos.");
		}
		
		public void printoutRow(int i, debugPrintout db) {
			db.Trow(); db.TprintBC("" + i); db.TprintC("" + fn); db.TprintC("" + fs); db.TprintC(debugPrintout.formatNumber(denergy)); db.TprintC("" + stereook); db.TprintC("" + proximityOK); db.TprintC("" + optSteps);
			db.TprintC("" + listpos);
		}
	} // final descriptor
	
}
