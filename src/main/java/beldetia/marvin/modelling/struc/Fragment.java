/*
 * Treats a subset of a base molecule as a standalone fragment and runs geometry work on coordinate
 * arrays indexed by fragment atom: energy and gradient evaluation, gradient minimisation, a short
 * molecular dynamics run, stereo checks with automorphism permutation, and steric checks that
 * return bit flags. getFragMol builds the fragment molecule from the atom list and anchor list,
 * turning each anchor into a hydrogen. The energy, optimizer, stereo and steric methods reach the
 * fragment through getFragMol, so its atom order sets the row order of every coordinate array
 * passed in. The force field, optimizers, 1,3 tables and substructure searches are built on first
 * use and then kept. optimizeDreiding copies coordinates into the cached function and writes the
 * result back into the caller's array. Debug output and instrumentation flags are produced only
 * when a CleanArgs debug printout or a CleanSettings instrumentation object exists.
 */
package beldetia.marvin.modelling.struc;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.ForceFieldChecker;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.forcefield.MMFF94Exception;
import beldetia.marvin.modelling.linalg.FunctionAdapter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.modelling.mm.DefaultForceField;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.IntVector;

import java.io.FileOutputStream;
import java.util.BitSet;

/**
 * One instance per fragment; its caches tie it to one fixed topology, so a different atom list
 * needs a new instance.
 */
public class Fragment {
	/**
	 * Source molecule; atomlist and anchors hold atom indices into this molecule.
	 */
	private myMolecule basemol = null;
	/**
	 * Maps each fragment atom index to its base molecule atom index, so its length is the fragment
	 * atom count.
	 */
	private int atomlist[] = null;
	/**
	 * Base molecule atom indices that are replaced by hydrogens in the fragment; null means there
	 * are no anchors.
	 */
	private int anchors[] = null;

	private CleanSettings cleanSettings = null;


	/**
	 * Fragment molecule, built lazily by getFragMol; all coordinate arrays used here follow its
	 * atom order.
	 */
	myMolecule fragMol = null;
	private Opt3D.Dreiding dreiding = null;
	/**
	 * Cached force field, chosen once by getForceField; the optimizer built by getGOpt works on
	 * this same object.
	 */
	private ForceField ff = null;

	/**
	 * Flag handed on by the calcDreiding overloads that take no disableHB argument.
	 */
	boolean useHBondsInDreiding = false;

	/**
	 * Cached optimizer for the old Dreiding path, and for the gradient optimizer path below it.
	 */
	Optimization opt = null;
	GradientOptimization gopt = null;

	/**
	 * Lazy tables indexed by fragment atom: each pair sharing a neighbour, such pairs that share
	 * two neighbours (4-rings), and pairs two steps apart in a 5-membered SSSR ring.
	 */
	BitSet atom13position[] = null;
	BitSet atom13positionInRing4[] = null;
	BitSet atom13positionInRing5[] = null;

	public CleanSettings getCleanSettings() {
		return cleanSettings;
	}

	/**
	 * Fills all three 1,3 tables on the first call and returns the first table; the two getters
	 * below rely on this single pass.
	 */
	public BitSet[] getAtom13position() {
		if (atom13position == null) {
			myMolecule fragMol = getFragMol();
			atom13position = new BitSet[fragMol.a];
			atom13positionInRing4 = new BitSet[fragMol.a];
			atom13positionInRing5 = new BitSet[fragMol.a];
			for (int i = 0; i < fragMol.a; i++) {
				atom13position[i] = new BitSet(fragMol.a);
				atom13positionInRing4[i] = new BitSet(fragMol.a);
				atom13positionInRing5[i] = new BitSet(fragMol.a);
			}

			// Every ordered pair of neighbours of atom i is marked, including a neighbour paired
			// with itself.
			for (int i = 0; i < fragMol.a; i++) {
				for (int j = 0; j < fragMol.ctab[i].length; j++)
					for (int k = 0; k < fragMol.ctab[i].length; k++) {
						int at1j = fragMol.ctab[i][j];
						int at1k = fragMol.ctab[i][k];
						// A pair already marked from another common neighbour shares two
						// neighbours, which means a 4-ring. Example: x and y both bonded to i and
						// i': the pass over i marks x-y, and the pass over i' finds it set and
						// marks ring4.
						if (atom13position[at1j].get(at1k))
							atom13positionInRing4[at1j].set(at1k);
						atom13position[at1j].set(at1k);
					}
			}

			// With no SSSR data the 5-ring table stays all clear.
			if (fragMol.SSSR != null)
				for (int i = 0; i < fragMol.SSSR.length; i++) {
					if (fragMol.SSSR[i].length != 5)
						continue;
					for (int j = 0; j < fragMol.SSSR[i].length; j++) {
						int at1j = fragMol.SSSR[i][j];
						// Pairs each ring atom with the atom two steps ahead, wrapping round. In a
						// 5-ring [a0..a4], j=3 gives index (3+2)%5=0, so a3 pairs with a0; both
						// directions are set.
						int at1k =
							fragMol.SSSR[i][(j + 2) % fragMol.SSSR[i].length];
						atom13positionInRing5[at1j].set(at1k);
						atom13positionInRing5[at1k].set(at1j);
					}
				}
		}
		return atom13position;
	}

	/**
	 * Triggers the shared fill in getAtom13position when the table is still null.
	 */
	public BitSet[] getAtom13positionInRing4() {
		if (atom13positionInRing4 == null)
			getAtom13position();
		return atom13positionInRing4;
	}

	public BitSet[] getAtom13positionInRing5() {
		if (atom13positionInRing5 == null)
			getAtom13position();
		return atom13positionInRing5;
	}

	// Constructor from mol input 
	public Fragment(
		Molecule input,
		CleanSettings cleanSettings) {
		super();
		// The whole input molecule is the fragment: the identity atom list and no anchors, so
		// getFragMol returns this molecule without rebuilding it.
		basemol = new myMolecule(input, cleanSettings);
		fragMol = basemol;
		atomlist = U.gen(fragMol.a);
		anchors = null;
		stereo = null;
		this.cleanSettings = cleanSettings;
	}

	// Constructor from properties
	public Fragment(
		myMolecule basemol,
		int atomlist[],
		int anchors[],
		StereoCriteriaList stereo,
		CleanSettings cleanSettings) {
		super();
		// fragMol stays null here, so the first getFragMol call builds the fragment from atomlist
		// and anchors.
		this.basemol = basemol;
		this.atomlist = atomlist;
		this.anchors = anchors;
		this.stereo = stereo;
		this.cleanSettings = cleanSettings;
	}

	// Constructor from a prepared molecule
	public Fragment(myMolecule input, CleanSettings cleanSettings) {
		super();
		// The prepared molecule serves as both base and fragment, with an identity atom list;
		// stereo keeps its default of null.
		this.basemol = input;
		atomlist = U.gen(input.a);
		anchors = null;
		this.fragMol = input;
		this.cleanSettings = cleanSettings;
	}

	/**
	 * Stereo criteria in fragment atom indices; null or empty makes checkStereo report OK at once.
	 */
	StereoCriteriaList stereo = null;

	public void setStereo(StereoCriteriaList stereo) {
		this.stereo = stereo;
	}

	public StereoCriteriaList getStereo() {
		return stereo;
	}

	public int[] getAtomList() {
		return atomlist;
	}

	/**
	 * Number of fragment atoms, which is also the row count expected in coordinate arrays.
	 */
	public int getAtomCount() {
		return atomlist.length;
	}

	public int[] getAnchors() {
		return anchors;
	}

	public myMolecule getBaseMol() {
		return basemol;
	}

	private Opt3D.Dreiding getDreiding() {
		return getDreiding(false, false);
	}

	/**
	 * Built once and reused. A failed MMFF setup falls back to the generic force field, and any
	 * other default type leaves the result null.
	 */
	public ForceField getForceField() {
		if (ff == null) {
			switch (DefaultForceField.getDefaultForceFieldType()) {
				case 0 :
					ff = getFragMol().getForceField(cleanSettings);
					break;
				case 1 :
					try {
						ff = getFragMol().getMMFF();
					} catch (MMFF94Exception e) {
						ff = getFragMol().getForceField(cleanSettings);
					}
					break;
			}
		}
		return ff;
	}

	/**
	 * keeppos clears the held object first; when none is held, this throws
	 * UnsupportedOperationException.
	 */
	private Opt3D.Dreiding getDreiding(boolean keeppos, boolean top) {
		if (keeppos)
			dreiding = null;
		if (dreiding == null) {
			throw new UnsupportedOperationException();
		}
		return dreiding;
	}

	/**
	 * Casts the Dreiding object's molecule, so a molecule of any other class raises
	 * ClassCastException.
	 */
	public static myMolecule retrieveMolceuleFromDreiding(Opt3D.Dreiding mm) {
		return (myMolecule) mm.getMol();
	}

	/// DREIDING
	public double calcDreiding(double c[][]) {
		// Energy for one conformer, using the useHBondsInDreiding field as the hydrogen bond flag.
		return calcDreiding(c, useHBondsInDreiding);
	}

	/**
	 * Loads the coordinates into the Dreiding molecule in place, then evaluates the energy. The
	 * static Opt3D.dodebug switch is saved, set from the debug printout's presence, and restored
	 * afterwards.
	 */
	private double calcDreiding_Opt3D_Dreiding(double c[][], boolean disableHB) {
		Opt3D.Dreiding mm = getDreiding();
		mm.clearCorrupted();
		mm.setDisableHBond(!disableHB);
		myMolecule fm = retrieveMolceuleFromDreiding(mm);
		if (c == null) {
			System.err.println("c==null");
		}
		if (fm == null) {
			System.err.println("fm==null");
		}
		if (c.length != fm.a)
			System.err.println("Consystency error in calcDreiding().");
		// Copies as many rows as the Dreiding molecule has atoms; a shorter c array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fm.a; i++)
			for (int j = 0; j < 3; j++)
				fm.coord[i][j] = c[i][j];
		int nodeid = -1;
		if (CleanArgs.cltracer != null) {
			nodeid = CleanArgs.cltracer.getNodeID();
			CleanArgs.cltracer.incDetail(11);
		}
		double ret = 0;
		debugPrintout db = CleanArgs.getDebug();
		boolean dododebug = Opt3D.dodebug;
		Opt3D.dodebug = (db == null ? false : true);
		if (db != null)
			db.incLevel("Invoke Dreiding energy");
		ret = mm.getEnergy();
		if (db != null)
			db.decLevel();
		if (db != null)
			db.println("Energy: " + ret);
		Opt3D.dodebug = dododebug;
		if (CleanArgs.cltracer != null)
			CleanArgs.cltracer.decDetail(nodeid);
		return ret;
	}

	/**
	 * Same setup as the energy routine, but it asks for derivatives and returns the derivative
	 * array instead of the energy.
	 */
	public double[][] calcDreidingGrad_Opt3D_Dreiding(
		double c[][],
		boolean disableHB) {
		Opt3D.Dreiding mm = getDreiding();
		mm.clearCorrupted();
		mm.setDisableHBond(!disableHB);
		myMolecule fm = retrieveMolceuleFromDreiding(mm);
		if (c == null) {
			System.err.println("c==null");
		}
		if (fm == null) {
			System.err.println("fm==null");
		}
		if (c.length != fm.a)
			System.err.println("Consystency error in calcDreiding().");
		for (int i = 0; i < fm.a; i++)
			for (int j = 0; j < 3; j++)
				fm.coord[i][j] = c[i][j];
		int nodeid = -1;
		if (CleanArgs.cltracer != null) {
			nodeid = CleanArgs.cltracer.getNodeID();
			CleanArgs.cltracer.incDetail(11);
		}
		double ret = 0;
		debugPrintout db = CleanArgs.getDebug();
		boolean dododebug = Opt3D.dodebug;
		Opt3D.dodebug = (db == null ? false : true);
		if (db != null)
			db.incLevel("Invoke Dreiding energy");
		ret = mm.getEnergy(true);
		double g[][] = mm.getDeriv();
		if (db != null)
			db.decLevel();
		if (db != null)
			db.println("Energy: " + ret);
		Opt3D.dodebug = dododebug;
		if (CleanArgs.cltracer != null)
			CleanArgs.cltracer.decDetail(nodeid);
		return g;
	}

	/**
	 * Flattens rows into the force field's variable vector as x0,y0,z0,x1,... so atom 1's z goes
	 * to var[5]; disableHB does not change the result here.
	 */
	private double calcDreiding_MM(double c[][], boolean disableHB) {
		ForceField ff = getForceField();
		double var[] = ff.getVariables();
		int pos = 0;
		for (int i = 0; i < c.length; i++)
			for (int j = 0; j < 3; j++)
				var[pos++] = c[i][j];
		ff.setCrd(var);
		double ret = ff.getEnergy();
		return ret;
	}

	public double getEquilibriumBondLength(int a1, int a2) {
		return getForceField().getEqulibriumBondLength(a1, a2);
	}

	/**
	 * Public single-conformer energy entry point; it always goes through the force field path.
	 */
	public double calcDreiding(double c[][], boolean disableHB) {
		return calcDreiding_MM(c, disableHB);
	}

	/**
	 * Same flattening as the energy routine, then returns the analytic gradient in the flat x,y,z
	 * order.
	 */
	public double[] calcDreidingGradient(double c[][], boolean disableHB) {
		ForceField ff = getForceField();
		double var[] = ff.getVariables();
		int pos = 0;
		for (int i = 0; i < c.length; i++)
			for (int j = 0; j < 3; j++)
				var[pos++] = c[i][j];
		ff.setCrd(var);
		double ret[] = ff.getFunctionGradient();
		return ret;
	}

	/**
	 * Finite difference gradient with the given step, in the same flat order; used to compare with
	 * the analytic one.
	 */
	public double[] calcDreidingNumericGradient(
		double c[][],
		double step,
		boolean disableHB) {
		ForceField ff = getForceField();
		double var[] = ff.getVariables();
		int pos = 0;
		for (int i = 0; i < c.length; i++)
			for (int j = 0; j < 3; j++)
				var[pos++] = c[i][j];
		ff.setCrd(var);
		double ret[] =
			beldetia.marvin.modelling.debug.ForceFieldChecker.getNumericGradient(
				ff,
				step);
		return ret;
	}

	public double[] calcDreiding(double c[][][]) {
		return calcDreiding(c, useHBondsInDreiding);
	}

	/**
	 * Evaluates each conformer in turn through the shared force field, so coordinates left in the
	 * force field are those of the last conformer.
	 */
	public double[] calcDreiding(double c[][][], boolean disableHB) {
		double ret[] = new double[c.length];
		for (int i = 0; i < c.length; i++) {
			ret[i] = calcDreiding(c[i], disableHB);
		}
		return ret;
	}

	private Optimization getOpt() {
		return getOpt(false, false, false);
	}

	private GradientOptimization getGOpt() {
		return getGOpt(false, false, false);
	}

	/**
	 * Builds a GradientOptimization over the cached force field; reinit drops the old instance
	 * first. The caller's cancel handler is attached before construction.
	 */
	private GradientOptimization getGOpt(
		boolean reinit,
		boolean keeppos,
		boolean top) {
		if (reinit) {
			gopt = null;
		}
		if (gopt == null) {
			debugPrintout db = CleanArgs.getDebug();
			if (db != null)
				db.incLevel("Construct optimization");
			if (db != null)
				db.println("Aquire ForceField");
			ForceField ff = getForceField();
			ff.setCanceller(cleanSettings.getCanceller());
			if (db != null)
				db.printBC("Construct GradientOptimization");
			// With gradient checking on, the force field is wrapped in a ForceFieldChecker, which
			// invokeNewOptim unwraps again.
			if (cleanSettings.isOptionCheckGradientsGiven()) {
				Molecule sourceMol = null;
				boolean checkFull = false;
				// Behavior 3 falls through to 2, so both take the original molecule copy as a
				// source and only 3 sets checkFull. Other values pass a null molecule and no full
				// check.
				switch (cleanSettings.getCheckGradientBehavior()) {
					case 3 : //Fall through
						checkFull = true;
					case 2 :
						sourceMol = getFragMol().getOriginalMolCopy();
						break;
					default :
						break;
				}
				gopt =
					new GradientOptimization(
						new ForceFieldChecker(
							ff,
							sourceMol,
							checkFull,
							cleanSettings.isCheckGradientSkipNum()));
			} else {
				gopt = new GradientOptimization(ff);
			}
			if (db != null)
				db.decLevel();
		}
		return gopt;
	}

	/**
	 * Builds the old optimizer around a Dreiding object from getDreiding.
	 */
	private Optimization getOpt(boolean reinit, boolean keeppos, boolean top) {
		Optimization refopt = opt;
		if (reinit) {
			opt = null;
		}
		// Reached on the first call or after reinit; building fails when getDreiding throws.
		if (opt == null) {
			System.err.println("Warning! Using isopt with old dreiding!");
			Opt3D.Dreiding mm;
			Opt3D.MMOptimization funct;
			debugPrintout db = CleanArgs.getDebug();
			if (db != null)
				db.incLevel("Construct optimization");
			if (db != null)
				db.printBC("Aquire Dreiding object");
			mm = getDreiding(keeppos, top);
			if (db != null)
				db.printBC("Aquire fragMol");
			retrieveMolceuleFromDreiding(mm);
			if (db != null)
				db.printBC("Invoke MMOptimization constructor");
			if (db == null)
				Opt3D.dodebug = false;
			funct = new Opt3D.MMOptimization(mm, db);
			if (db != null)
				db.printBC("Invoke Optimization constructor");
			opt = new Optimization(funct, cleanSettings.getCanceller());
			if (db != null)
				db.decLevel();
		}

		// With reinit and an earlier optimizer, the new one is used only to check that the
		// topology is unchanged; any mismatch throws, and otherwise the earlier optimizer is kept.
		if (refopt != null && reinit) {
			Opt3D.MMOptimization rfunct = (Opt3D.MMOptimization) refopt.getFunct();
			Opt3D.MMOptimization cfunct = (Opt3D.MMOptimization) opt.getFunct();
			Opt3D.Dreiding rdr = rfunct.MM;
			Opt3D.Dreiding cdr = cfunct.MM;
			if (!U.equals(rdr.getAnum(), cdr.getAnum())) {
				throw new UnsupportedOperationException();
			}
			if (!U.equals(rdr.getBAtom1(), cdr.getBAtom1())) {
				throw new UnsupportedOperationException();
			}
			if (!U.equals(rdr.getBAtom2(), cdr.getBAtom2())) {
				throw new UnsupportedOperationException();
			}
			if (!U.equals(rdr.getBList(), cdr.getBList())) {
				throw new UnsupportedOperationException();
			}
			if (!U.equals(rdr.getBOList(), cdr.getBOList())) {
				throw new UnsupportedOperationException();
			}
			if (!U.equals(rdr.getBondOrders(), cdr.getBondOrders())) {
				throw new UnsupportedOperationException();
			}
			if (!U.equals(rdr.getCTab(), cdr.getCTab())) {
				throw new UnsupportedOperationException();
			}
			opt = refopt;
		}
		return opt;
	}

	public boolean optimizeDreiding(double c[][]) {
		return optimizeDreiding(c, 1e-3);
	}

	/**
	 * Loads cc into a freshly built optimizer's function, runs it, and copies the result back into
	 * cc whether or not it converged; returns the converged flag, which stays false after an
	 * exception.
	 */
	private boolean invokeNewOptim(
		double cc[][],
		double gradlim,
		debugPrintout db) {
		VerbosePrinter vp = null;
		if (db != null) {
			vp = cleanSettings.getVerbosePrinter("Invoke new optim");
		}
		FunctionAdapter df = null;
		ForceField mmff = null;

		if (vp != null) {
			vp.print("invokeNewOptim()");
			vp.print("call getGOpt()");
		}

		// reinit is true, so each call gets a new GradientOptimization over the same cached force
		// field.
		GradientOptimization go = getGOpt(true, false, false);
		if (vp != null) {
			vp.print("call o.getFunction");
		}
		GradientOptimization.FunctionToMinimize ftm = go.getFunction();

		// A checker wraps the real function; the coordinates must go into the wrapped one.
		if (ftm instanceof ForceFieldChecker) { // If ForceFieldChecker, then extract base
			ftm = ((ForceFieldChecker) ftm).getBase();
		}

		// Only FunctionAdapter and ForceField functions are supported; anything else throws before
		// the optimizer runs.
		if (ftm instanceof FunctionAdapter) {
			if (vp != null)
				vp.print("Fill FunctionAdapter coordinates");
			df = (FunctionAdapter) ftm;
			myMolecule m = df.getMyMol();
			df.invalidate();

			for (int i = 0; i < cc.length; i++)
				for (int j = 0; j < 3; j++)
					m.coord[i][j] = cc[i][j];
		} else if (ftm instanceof ForceField) {
			if (vp != null)
				vp.print("Fill ForceField coordinates");
			mmff = (ForceField) ftm;
			double crd[] = mmff.getVariables();
			// The flat vector must hold exactly three values per row: 10 atoms need 30 variables.
			if (cc.length * 3 != crd.length)
				throw new UnsupportedOperationException();
			int ind = 0;
			for (int i = 0; i < cc.length; i++)
				for (int j = 0; j < 3; j++)
					crd[ind++] = cc[i][j];

			mmff.setCrd(crd);

		} else {
			throw new UnsupportedOperationException();
		}

		double e = 0;
		boolean ret_isConverged = false;
		boolean opterror = false;
		try {
			int vlev = CleanArgs.getVerboseLevel();
			// A debug printout forces the most detailed verbose level, whatever the global
			// setting.
			if (db != null)
				vlev = 4;
			if (vp != null)
				vp.print("Set verbose level to: " + vlev);
			go.setVerboseLevel(vlev);
			// The same RMS gradient limit serves as both the working and the final convergence
			// threshold.
			go.setGradientRMSLimit(gradlim);
			go.setFinishGradientRMSLimit(gradlim);

			// Clears any corrupted state left by earlier evaluations so the run starts from the
			// loaded coordinates.
			if (df != null) {
				df.clearDreidingCorrupted();
			}
			if (mmff != null) {
				mmff.clearForceFieldCorrupted();
			}

			if (db != null && vp != null) {
				go.setVerbosePrinter(
					new GradientOptimization.VerbosePrinterAdapter(
						vp.incDetail("Run optimization")));
			} else {
				// Adds a default printer only when verbose output is wanted and none is set yet.
				if (go.getVerboseLevel() != 0 && !go.isVerbosePrinterNotNull()) {
					go
						.setVerbosePrinter(
							new GradientOptimization.VerbosePrinterImplementation());
				}
				if (vp != null)
					vp.print("Run optimization");
			}
			// Runs the minimisation; the coordinates are updated inside df's molecule or mmff's
			// variable vector.
			ret_isConverged = go.run();

			if (vp != null)
				vp.print(
					"Optimization returned. Converged=" + ret_isConverged);
			// Non-convergence is reported and flagged but does not throw; the partial result is
			// still written back below.
			if (!ret_isConverged) {
				opterror = true;
				CleanArgs.reportError("Optimizer not converged");
				if (cleanSettings.getInst() != null) {
					cleanSettings.getInst().addFlag(
						new Instrumentation.OptimizerNotConvergedFlag());
					System.err.println("Stack trace:");
					Thread.dumpStack();
				}
				if (db != null)
					db.reportError("Optimizer not converged");
			} else {
				if (CleanArgs.doVerbose()) {
					CleanArgs.verbose("Optimizer returned; converged");
				}
			}

		} catch (Exception ex) {
			// Exceptions from the optimizer are caught here, so callers see only the false return.
			opterror = true;
			CleanArgs.reportException("Optimizer exception", ex);
			if (cleanSettings.getInst() != null) {
				cleanSettings.getInst().addFlag(
					new Instrumentation.OptimizerExceptionFlag());
				cleanSettings.getInst().addFlag(
					new Instrumentation.ExceptionReported(ex));
			}
			ex.printStackTrace();
		}

		// Copies the optimized coordinates from whichever function was filled above back into the
		// caller's array.
		if (df != null) {
			// Write back changed coordinate
			myMolecule m = df.getMyMol();
			for (int i = 0; i < cc.length; i++)
				for (int j = 0; j < 3; j++)
					cc[i][j] = m.coord[i][j];
		} else if (mmff != null) {
			double crd[] = mmff.getVariables();
			int ind = 0;
			for (int i = 0; i < cc.length; i++)
				for (int j = 0; j < 3; j++)
					cc[i][j] = crd[ind++];
		} else {
			throw new UnsupportedOperationException();
		}

		return ret_isConverged;
	}

	/**
	 * Old path: loads c into the Dreiding molecule, runs GradOpt and copies the result back;
	 * returns true when the returned value is finite.
	 */
	private boolean invokeOldOptim(
		double c[][],
		double gradlim,
		debugPrintout db) {
		boolean opterror = false;
		if (db != null)
			db.printBC("Aquire Optimization object");
		Optimization o = getOpt();
		if (db != null)
			db.printBC("Aquire myMolecule object");
		Opt3D.MMOptimization funct = (Opt3D.MMOptimization) o.getFunct();
		// The Dreiding molecule is the same object the optimizer reads, so writing its coordinates
		// sets the start point.
		myMolecule m = (myMolecule) funct.MM.getMol();
		funct.MM.setDisableHBond(!useHBondsInDreiding);

		if (db != null)
			db.printBC("update coordinates");
		if (c.length != m.a)
			throw new IndexOutOfBoundsException("Coordinates size mismatch.");
		// The row count was checked just above, so each row maps to one Dreiding atom.
		for (int i = 0; i < c.length; i++)
			for (int j = 0; j < 3; j++)
				m.coord[i][j] = c[i][j];

		// Refreshes the optimizer's variable vector from the molecule coordinates just written;
		// without it the old vector would be used.
		funct.initVar();

		if (db != null) {
			m.place3DApplet("Before optimization", c);
			Printouts.place3DApplet(
				"Molecule from Dreiding",
				funct.MM.getTopologyMol(false));
			Printouts.place3DApplet(
				"Molecule from Dreiding Top",
				funct.MM.getTopologyMol(true));
		}

		((Opt3D.MMOptimization) o.getFunct()).debug = db;
		if (db == null)
			Opt3D.dodebug = false;

		if (db != null) {
			db.println("Invoke optimization");
			final Opt3D.Dreiding fdr = funct.MM;
			Pinger afterstep = new Pinger() {
				public void ping() {
					Printouts.place3DApplet("After step", fdr.getTopologyMol(true));
				}
			};
			Pinger fep = new Pinger() {
				public void ping() {
					Printouts.place3DApplet("Funct eval", fdr.getTopologyMol(true));
				}
			};
			funct.setMolUpdatePing(afterstep);
			funct.setFunctEvalPing(fep);
		}
		double e = 0;
		// A NaN or infinite return marks an optimizer error.
		opterror = !U.isDoubleOK(o.GradOpt(48, gradlim));
		funct.setMolUpdatePing(null);
		if (db != null)
			db.println("Returned. Energy: " + e);

		if (db != null) {
			m.place3DApplet("After optimization", m.coord);
			Printouts.place3DApplet(
				"Molecule from Dreiding",
				funct.MM.getTopologyMol(false));
			Printouts.place3DApplet(
				"Molecule from Dreiding Top",
				funct.MM.getTopologyMol(true));
		}
		// Write back changed coordinates
		for (int i = 0; i < c.length; i++)
			for (int j = 0; j < 3; j++)
				c[i][j] = m.coord[i][j];
		return ! opterror;
	}

	/**
	 * Rejects non-finite input and runs the selected optimizer on c in place. Afterwards it
	 * restores the input coordinates when the energy or coordinates are no longer finite, and
	 * raises instrumentation flags from a steric check.
	 */
	public boolean optimizeDreiding(double c[][], double gradlim) {
		// C L O C K
		if (cleanSettings != null && cleanSettings.OPT_stopper_Optimization != null)
			cleanSettings.OPT_stopper_Optimization.start();
		// C L O C K
		boolean opterror = false;
		debugPrintout db = CleanArgs.getDebug();
		// Non-finite input throws UnsupportedOperationException before any optimizer state is
		// touched.
		if (!U.isDoubleOK(c)) {
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("Optimization invoked on flawed structure");
			}
			if (db != null) {
				if (db.getWillPrint()) {
					db.println("Flawed structure before optimization: ");
					U.toString(c);
				}
			}
			opterror = false;
			throw new UnsupportedOperationException(
				"Optimization invoked on flawed structure");
		}

		double e = 0;

		double prevc[][] = null;
		// Copy of the input used to restore c when the optimized structure turns out flawed.
		double origc[][] = U.clone(c);
		long energyt = 0;
		double prevenergy = 0;
		int prevmolid = 0;
		int nodeid = -1;
		if (CleanArgs.cltracer != null) {
			nodeid = CleanArgs.cltracer.getNodeID();
			CleanArgs.cltracer.incDetail(9);
		}

		debugPrintout dbg = CleanArgs.getDebug();
		// Setting 1 selects the Dreiding optimizer; any other value selects the force field
		// gradient optimizer.
		if (CleanArgs.OPT_OPTIMIZERTOUSE == 1) {
			opterror = !invokeOldOptim(c, gradlim, dbg);
		} else {
			opterror = !invokeNewOptim(c, gradlim, dbg);
		}
		if (CleanArgs.cltracer != null)
			CleanArgs.cltracer.decDetail(nodeid);

		// flawed after optimization
		boolean IS_FLAWED = !U.isDoubleOK(calcDreiding(c));
		IS_FLAWED = IS_FLAWED || !U.isDoubleOK(c);
		if (IS_FLAWED) {
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("Flawed after optimization");
			}
			if (cleanSettings != null && cleanSettings.getInst() != null)
				cleanSettings.getInst().addFlag(
					new Instrumentation.OptimizationFlawedFlag());
			// c is returned to its input values; the return value still reflects the optimizer's
			// own success.
			U.copyTo(origc,c); //RESTORE
		}

		//C L O C K
		if (energyt != 0) {
			long t = System.currentTimeMillis();
		}
		//C L O C K
		int steric = 0;
		boolean steric_checked = false;
		// The steric check runs only when instrumentation is present, and only the ring critical
		// and deformed SP3 bits are turned into flags.
		if (cleanSettings != null && cleanSettings.getInst() != null) {
			if (!steric_checked) {
				steric = checkSteric(c, true, db);
				steric_checked = true;
			}
			if ((steric & STERIC_FLAG_RINGCRITICAL) != 0)
				cleanSettings.getInst().addFlag(
					new Instrumentation.OptimizedToRC());
			if ((steric & STERIC_FLAG_DEFORMEDSP3) != 0)
				cleanSettings.getInst().addFlag(
					new Instrumentation.OptimizedToDefSP3());
		}
		// C L O C K
		if (cleanSettings != null && cleanSettings.OPT_stopper_Optimization != null)
			cleanSettings.OPT_stopper_Optimization.stop();
		// C L O C K
		return !opterror;
	}

	/**
	 * Appends the original molecule with before and/or after coordinates to files in the given
	 * format, copying props, a source SMILES and a millisecond time stamp into its properties. Any
	 * exception is printed and swallowed.
	 */
	public void appendToFileBeforeAfters(
		double bef[][],
		double aft[][],
		String befilename,
		String afterfilename,
		boolean incBefAfter,
		boolean writeBefore,
		String fileformat,
		String props[],
		String befaftprop,
		String datestampprop,
		String smilesprop,
		String optimizername,
		CleanSettings cls) {
		try {
			// Each side is written only when both its coordinates and its file name are given;
			// with neither, nothing is opened.
			boolean writeBef = (bef != null) && (befilename != null);
			boolean writeAft = (aft != null) && (afterfilename != null);
			if (!writeBef && !writeAft)
				return;
			System.err.print("Appending molecule to ");
			if (writeBef)
				System.err.print("\"" + befilename + "\"");
			if (writeAft)
				System.err.print(
					((writeBef) ? "/" : "") + "\"" + afterfilename + "\"");
			if (optimizername != null)
				System.err.print(" " + optimizername);
			System.err.println();

			FileOutputStream mbefore = null;
			FileOutputStream mafter = null;
			MolExporter mbe = null;
			MolExporter mae = null;
			if (writeBef) {
				// Files are opened in append mode, so repeated calls add records to the end.
				mbefore = new FileOutputStream(befilename, true);
				mbe = new MolExporter(mbefore, fileformat);
			}
			if (writeAft) {
				mafter = new FileOutputStream(afterfilename, true);
				mae = new MolExporter(mafter, fileformat);
			}

			// Works on a copy, so setting properties and coordinates leaves the fragment's
			// original molecule unchanged.
			Molecule mol = getFragMol().getOriginalMolCopy().cloneMolecule();

			if (props != null) {
				// props holds key/value pairs: props[0] is a name and props[1] its value, then the
				// next pair.
				for (int i = 0; i < props.length; i++, i++) {
					mol.setProperty(props[i], props[i + 1]);
				}
			}

			String smiles = null;
			if (cls != null && smilesprop != null) {
				smiles = cls.getSourceSmiles();
			}
			if (smiles != null) {
				mol.setProperty(smilesprop, smiles);
			}

			String dstamp = null;
			if (datestampprop != null) {
				dstamp = "" + System.currentTimeMillis();
			}
			if (datestampprop != null) {
				mol.setProperty(datestampprop, dstamp);
			}

			// With incBefAfter the before file receives three records: before, after, and both
			// structures overlaid in one molecule.
			if (writeBef && incBefAfter) {
				Molecule nm = mol.cloneMolecule();
				if (befaftprop != null) {
					nm.setProperty(befaftprop, "StructureBefore");
				}

				ConformersDescriptor.writeCoords(nm, bef);
				mbe.write(nm);

				if (befaftprop != null) {
					nm.setProperty(befaftprop, "StructureAfter");
				}
				ConformersDescriptor.writeCoords(nm, aft);
				mbe.write(nm);

				// Resets nm to the before geometry so the overlay record shows before and after
				// side by side.
				ConformersDescriptor.writeCoords(nm, bef);
				if (befaftprop != null) {
					nm.setProperty(befaftprop, "StructureBeforeAfterOverlap");
				}

				// The after coordinates are fitted onto the before ones with all atoms matched in
				// order, so the overlay is aligned.
				double a[][] = U.clone(aft);
				JQuatFit qf = new JQuatFit(bef);
				qf.quatfit(a, new int[][] { U.gen(bef.length), U.gen(bef.length)});
				Molecule nm2 = nm.cloneMolecule();
				ConformersDescriptor.writeCoords(nm2, a);
				// Appends the fitted copy's atoms and bonds to nm: a 10-atom molecule yields a
				// 20-atom overlay record.
				for (int i = 0; i < nm2.getAtomCount(); i++) {
					nm.add(nm2.getAtom(i));
				}
				for (int i = 0; i < nm2.getBondCount(); i++) {
					nm.add(nm2.getBond(i));
				}
				mbe.write(nm);
			} else if (writeBef && !incBefAfter) {
				ConformersDescriptor.writeCoords(mol, bef);
				mbe.write(mol);
			}
			if (writeAft) {
				// writeBefore makes the after file receive the before coordinates instead.
				if (writeBefore) {
					ConformersDescriptor.writeCoords(mol, bef);
				} else {
					ConformersDescriptor.writeCoords(mol, aft);
				}
				mae.write(mol);
			}
			// The exporter is closed before its stream is flushed and closed.
			if (mbefore != null) {
				mbe.close();
				mbefore.flush();
				mbefore.close();
			}
			if (mafter != null) {
				mae.close();
				mafter.flush();
				mafter.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void runControlledMD(double c[][], CleanSettings cls) {
		// Defaults of 300 steps at 350 K; with the 1 fs step set below that is 0.3 ps.
		runControlledMD(c, 300, 350, cls);
	}

	public void runControlledMD(
		double c[][],
		int stepNo,
		int temper,
		CleanSettings cls) {
		// C L O C K
		if (cls.OPT_stopper_MD != null)
			cls.OPT_stopper_MD.start();
		//C L O C K
		debugPrintout dbg = CleanArgs.getDebug();
		if (dbg != null)
			dbg.incLevel("Invoke molecular dynamics");

		if (dbg != null)
			dbg.printBC("Aquire fragMol()");
		Molecule m = getFragMol().getOriginalMolCopy();

		// MD runs on a copy of the original molecule carrying the current coordinates, and the
		// final coordinates are read back into c.
		ConformerEquivalenceUtils.setMolCoordinates(m, c);

		if (dbg != null)
			dbg.printBC("Aquire MolecularDynamics object");
		try {
			MolecularDynamics md;
			md = new MolecularDynamics(m);
			// The time step string is in femtoseconds, so stepNo counts femtoseconds of
			// simulation.
			md.setTimeStep("1"); // in fs 
			md.setStepNo(stepNo);
			md.setDebugLevel(0, "-");
			md.setTemperature(temper); //K
			md.setIntegrator("stabilizedvelocityverlet");
			md.InitMD();
			// On MDException m stays the input copy, so c is refilled with its own coordinates.
			m = md.RunMD();
		} catch (MDException ex) {
			System.err.println("FATAL MD ERROR: " + ex.getMessage());
			ex.printStackTrace();
		}

		if (dbg != null)
			dbg.printBC("Retreive coordinates");
		ConformerEquivalenceUtils.getMolCoordinates(m, c);
		if (dbg != null)
			dbg.decLevel();
		// C L O C K
		if (cls.OPT_stopper_MD != null)
			cls.OPT_stopper_MD.stop();
		// C L O C K
	}

	public void placeApplet(String str) {
		getFragMol().placeApplet(str);
	}

	public void placeApplet(String str, String atomlist) {
		getFragMol().placeApplet(str, atomlist);
	}

	public myMolecule getFragMol() {
		return getFragMol(false);
	}

	/**
	 * Builds the fragment molecule on first use, or again when reinit is set; with reinit and an
	 * earlier molecule, the new one is compared field by field and any difference throws.
	 */
	public myMolecule getFragMol(boolean reinit) {
		myMolecule ref = fragMol;
		if (reinit)
			fragMol = null;
		if (fragMol == null) {
			debugPrintout db = null;
			if (db != null)
				db.printBC("Constructing fragment molecule");
			Molecule nm = new Molecule();
			int atomlist[] = getAtomList();
			myMolecule sm = getBaseMol();
			// vec maps base atom index to fragment index, so bonds can be renumbered and bonds
			// leaving the fragment detected.
			int vec[] = U.genInverse(atomlist, sm.a);
			BitSet vfrom = U.createSets(getAnchors(), sm.a);
			for (int i = 0; i < atomlist.length; i++) {
				int a_src = atomlist[i];
				int atomnumber = sm.anum[a_src];
				// Anchor atoms become hydrogens, capping the cut bonds at the fragment's border.
				if (vfrom.get(a_src))
					atomnumber = 1; //Anchor!
				MolAtom ma = new MolAtom(atomnumber);
				nm.add(ma);
			}
			for (int b_src = 0; b_src < sm.bat[0].length; b_src++) { //Remove anchor-anchor bonds
				int f = sm.bat[0][b_src];
				int t = sm.bat[1][b_src];
				f = vec[f];
				t = vec[t];
				// A bond whose end lies outside the atom list is dropped.
				if (f == -1 || t == -1)
					continue;
				if (vfrom.get(sm.bat[0][b_src])
					&& vfrom.get(sm.bat[1][b_src])) {
					// Do not create bond, this is removed
				} else {
					MolAtom ma_from = nm.getAtom(f);
					MolAtom ma_to = nm.getAtom(t);
					int order = 1;
					// internal order codes mapped to MolBond types; anything else stays single
					int org = sm.getBondOrder(b_src);
					switch (org) {
						case 3 :
							order = 4;
							break;
						case 4 :
							order = 2;
							break;
						case 6 :
							order = 3;
							break;
						default :
							break;
					}
					// A non-single bond from an anchor to a non-anchor atom with more than four
					// neighbours is made single. Example: an anchor double bonded to a
					// five-coordinated atom gets a single bond.
					if (order != 1) { // Multiple or aromatic bond, check anchor delta
						boolean a1anchor = vfrom.get(sm.bat[0][b_src]);
						boolean a2anchor = vfrom.get(sm.bat[1][b_src]);
						boolean a1big = sm.ctab[sm.bat[0][b_src]].length > 4;
						boolean a2big = sm.ctab[sm.bat[1][b_src]].length > 4;
						if ((a1anchor && !a2anchor && a2big)
							|| (!a1anchor && a2anchor && a1big)) {
							order = 1;
							if (CleanArgs.doVerbose()) {
								CleanArgs.verbose("Anchor bond changed");
							}
						}

					}
					MolBond mb = new MolBond(ma_from, ma_to, order);
					nm.add(mb);
				}
			}

			SelectionMolecule refmol = new SelectionMolecule();
			nm.clonecopy(refmol);
			// Built through a SelectionMolecule clone so myMolecule derives its rings, bonds and
			// tables from the new structure.
			fragMol = new myMolecule(refmol, db, cleanSettings);
			if (db != null) {
				db.incLevel("Molecule fragment constructed");
				fragMol.printout(db);
				db.decLevel();
				fragMol.placeApplet(
					"Constructed molecule (anchors)",
					U.sel(getAnchors()));
			}

		}
		// The rebuilt molecule must match the previous one in every listed array, so cached force
		// fields and optimizers stay valid.
		if (ref != null && reinit) {
			if (!U.equals(fragMol.anum, ref.anum)) {
				System.err.println("anum");
				ErrPrint.errPrint("Old anum", ref.anum);
				ErrPrint.errPrint("New anum", fragMol.anum);
				throw new UnsupportedOperationException();
			}
			if (!U.equals(fragMol.bat, ref.bat)) {
				System.err.println("bat");
				throw new UnsupportedOperationException();
			}
			if (!U.equals(fragMol.bdesc, ref.bdesc)) {
				System.err.println("bdesc");
				throw new UnsupportedOperationException();
			}
			if (!U.equals(fragMol.atomFlag, ref.atomFlag)) {
				System.err.println("atomFlag");
				throw new UnsupportedOperationException();
			}
			if (!U.equals(fragMol.ctab, ref.ctab)) {
				System.err.println("ctab");
				throw new UnsupportedOperationException();
			}
			if (!U.equals(fragMol.getBAtom1(), ref.getBAtom1())) {
				System.err.println("getBatom1");
				throw new UnsupportedOperationException();
			}
			if (!U.equals(fragMol.getBAtom2(), ref.getBAtom2())) {
				System.err.println("getBatom2");
				throw new UnsupportedOperationException();
			}
			if (!U.equals(fragMol.getAtomNumbers(), ref.getAtomNumbers())) {
				System.err.println("getAtomNumbers");
				throw new UnsupportedOperationException();
			}
			if (!U.equals(fragMol.getBList(), ref.getBList())) {
				System.err.println("getBlist");
				throw new UnsupportedOperationException();
			}
			if (!U.equals(fragMol.getBOlist(), ref.getBOlist())) {
				System.err.println("getBOlist");
				throw new UnsupportedOperationException();
			}
			if (!U.equals(fragMol.getBondOrders(), ref.getBondOrders())) {
				System.err.println("getBOlist");
				throw new UnsupportedOperationException();
			}
			if (!U.equals(fragMol.getCtab(), ref.getCtab())) {
				System.err.println("getCtab");
				throw new UnsupportedOperationException();
			}
		}
		return fragMol;
	}

	public void setUseHBondsInDreiding(boolean in) {
		useHBondsInDreiding = in;
	}

	/**
	 * Substructure search cached by isEquivalent and kept across calls.
	 */
	Substructure3DSearch subs = null;

	public boolean isEquivalent(double x1c[][], double x2c[][]) {
		// Uses a 0.1 tolerance for aromatic hydrogen positions.
		return isEquivalent(x1c, x2c, 0.1 /*aromaticHydrogenTolerance*/);
	}

	/**
	 * True when the search finds a mapping of the molecule onto itself that matches x1c to x2c
	 * within the tolerance.
	 */
	public boolean isEquivalent(
		double x1c[][],
		double x2c[][],
		double aromaticHydrogenTolerance) {
		// Query and target are both copies of the original molecule, so only geometry can tell the
		// two conformers apart.
		if (subs == null) {
			subs = new Substructure3DSearch();
			subs.setMolecules(
				getFragMol().getOriginalMolCopy(),
				getFragMol().getOriginalMolCopy());
			subs.setIgnoreExactMatching(false);
		}
		subs.setIgnoreGeometryMatching(false, aromaticHydrogenTolerance);
		subs.setQueryCoordinates(x1c);
		subs.setTargetCoordinates(x2c);
		return subs.findFirst();
	}

	Substructure3DSearch gSSS = null;

	/**
	 * Search used by checkStereo to list automorphisms. Atoms named in any stereo criterion are
	 * matched first, so alternative mappings vary those atoms early.
	 */
	private Substructure3DSearch getGSSS() {
		if (gSSS == null) {
			gSSS = new Substructure3DSearch();
			Molecule m = getFragMol().getOriginalMolCopy();
			gSSS.setMolecules(m, m);
			gSSS.setIgnoreExactMatching(false);
			gSSS.setIgnoreGeometryConstraints(false);
			BitSet qat = new BitSet();
			if (stereo != null) {
				for (int i = 0, s = stereo.getSize(); i < s; i++) {
					int iat[] = stereo.get(i).getInvolvedAtoms();
					for (int j = 0; j < iat.length; j++) {
						qat.set(iat[j]);
					}
				}
			}

			gSSS.setHighPriorityQueryAtoms(U.collectSets(qat));
		}
		return gSSS;
	}

	/**
	 * Bit flags returned by checkStereo; they can be combined with bitwise OR.
	 */
	public static final int STEREO_FLAG_OK = 1;
	public static final int STEREO_FLAG_CTERROR = 2;
	public static final int STEREO_FLAG_PERROR = 4;
	public static final int STEREO_FLAG_PERMUTATED = 8;
	/**
	 * Error mask of 6, covering both error bits.
	 */
	public static final int STEREO_FLAG_ERROR =
		STEREO_FLAG_CTERROR | STEREO_FLAG_PERROR;

	/**
	 * Builds a space-separated list of set flag names, for example 9 gives "OK PERMUTATED";
	 * returns null when no known bit is set.
	 */
	public static String stereoResultsToString(int res) {
		String ret = null;
		if ((res & STEREO_FLAG_OK) != 0)
			ret = (ret == null ? "OK" : ret + " OK");
		if ((res & STEREO_FLAG_CTERROR) != 0)
			ret = (ret == null ? "CTERROR" : ret + " CTERROR");
		if ((res & STEREO_FLAG_PERROR) != 0)
			ret = (ret == null ? "PERROR" : ret + " PERROR");
		if ((res & STEREO_FLAG_PERMUTATED) != 0)
			ret = (ret == null ? "PERMUTATED" : ret + " PERMUTATED");
		return ret;
	}

	public boolean isStereoSpecified() {
		if (stereo == null || stereo.getSize() == 0)
			return false;
		else
			return true;
	}

	/**
	 * Checks the stereo criteria against coords. When allowed, it searches automorphisms for a
	 * relabelling that satisfies them, and reorders coords in place on success.
	 */
	public int checkStereo(
		double coords[][],
		boolean allowPermutations,
		double stereoChangeLimit,
		debugPrintout db) {
		if (!isStereoSpecified())
			return STEREO_FLAG_OK;
		// Direct check with no relabelling: either OK or the combined error mask.
		if (!allowPermutations) {
			boolean val = stereo.checkStereo(coords);
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("checkStereo: no permutation, ok=" + val);
			}
			return val ? STEREO_FLAG_OK : STEREO_FLAG_ERROR;
		} else {
			int permutat[] = new int[getFragMol().a];
			// permutat[0] of -1 means no permutation, so the query below returns coordinates
			// unchanged.
			permutat[0] = -1; //invalidate
			// Serves coordinates through the current permutation without copying; every atom
			// counts as placed.
			StereoCriteriaList.coordinateQuery cq =
				new StereoCriteriaList.coordinateQuery() {
				public double[] get(int ati) {
					int pi = ati;
					if (permutat[0] != -1)
						pi = permutat[ati];
					return coords[pi];
				}
				public boolean isPlaced(int ati) {
					return true;
				}
			};
			Substructure3DSearch ss3d = null;

			// Tries identity first, then each automorphism the search returns, until one passes or
			// the search is exhausted.
			boolean permiterror = true;
			do {
				boolean errorcand = false;
				if (permutat[0] != -1) {

					if (db != null)
						db.printB("Check permutation:");
					if (db != null)
						db.printVector(permutat);

					if (db != null)
						db.println("Check bonds");

					myMolecule m = getFragMol();
					// A permutation is suspect when it changes a bonded pair's squared distance by
					// more than 0.5, since relabelling must keep bonded geometry.
					for (int i = 0; i < m.b; i++) {
						int a1 = m.bat[0][i];
						int a2 = m.bat[1][i];
						double bpdiff =
							V.vectLenSquare(coords[a1], coords[a2]);

						double bpdiff2 =
							V.vectLenSquare(
								coords[permutat[a1]],
								coords[permutat[a2]]);
						double perror = Math.abs(bpdiff - bpdiff2);
						if (perror > 0.5) { // (fairly) Valid permutat must 
							// preserve intramolecular 
							// geometry for atoms here permutated.
							errorcand = true;
							if (CleanArgs.doVerbose()) {
								CleanArgs.verbose(
									"Invalid for bond "
										+ i
										+ " ("
										+ a1
										+ "-"
										+ a2
										+ ") "
										+ "error="
										+ perror);
							}
						}

					}
					if (db != null)
						db.println("Check done");
				}
				// The stereo check reads positions through cq, so the current permutation applies.
				permiterror = !stereo.checkStereo(cq, db);

				if (allowPermutations == false && permiterror == true) {
					if (CleanArgs.doVerbose()) {
						CleanArgs.verbose(
							"Permutations not allowed, "
								+ "stereo check failed, return with error");
					}
					return STEREO_FLAG_ERROR;
				}
				// A bond geometry mismatch counts as a failure even when the stereo criteria pass.
				permiterror = errorcand || permiterror;
				if (permiterror) {
					if (CleanArgs.doVerbose()) {
						CleanArgs.verbose("Try to permutate");
					}
					// First failure: searches with coords as the query and keeps the inverse of
					// the first mapping; no mapping at all throws.
					if (permutat[0] == -1) {
						ss3d = getGSSS();
						ss3d.setQueryCoordinates(coords);
						boolean fm = ss3d.findFirst();
						if (!fm) {
							System.err.println(
								"ERROR in stereo check! No auto map found.");
							throw new UnsupportedOperationException();
						}
						if (CleanArgs.verboseLevel > 0) {
							CleanArgs.verbose("Set first permutation");
						}
						if (db != null)
							db.printB("Set first permutation");
						int newperm[] = ss3d.getResult();

						U.copyTo(permutat, U.genInverse(newperm));
					} else {
						// Later failures advance to the next mapping; when none is left, permutat
						// is reset to -1, which ends the loop.
						if (ss3d.findNext()) {
							int newperm[] = ss3d.getResult();
							U.copyTo(permutat, U.genInverse(newperm));
							if (CleanArgs.verboseLevel > 0) {
								CleanArgs.verbose("Set next permutation");
								ErrPrint.errPrint("permutation", permutat);
							}
							if (db != null)
								db.printB("Set next permutation");
						} else {
							permutat[0] = -1; //invalidate
							if (db != null)
								db.printB("No next permutation");
							if (CleanArgs.verboseLevel > 0) {
								CleanArgs.verbose("No next permutation");
							}
						}
					}
				}
			} while (permiterror && permutat[0] != -1);
			// Ending with permutat at -1 after a failure gives the error mask.
			int ret = STEREO_FLAG_OK;
			if (permiterror == true) {
				ret = STEREO_FLAG_ERROR;
			}
			// Success through a permutation reorders rows: coords[i] takes the old
			// coords[permutat[i]], so [1,0,2] swaps rows 0 and 1.
			if (permiterror == false && permutat[0] != -1) {
				// Builds the new order first, so no row is overwritten before it is read.
				double tmpc[][] = new double[coords.length][];
				for (int i = 0; i < tmpc.length; i++)
					tmpc[i] = coords[permutat[i]];
				for (int i = 0; i < tmpc.length; i++)
					coords[i] = tmpc[i];
				ret = STEREO_FLAG_OK | STEREO_FLAG_PERMUTATED;
			}
			return ret;
		}
	}

	/**
	 * Bit flags returned by checkSteric; a result may combine several.
	 */
	public static final int STERIC_FLAG_PROXIMITY_SOFT = 1;
	public static final int STERIC_FLAG_PROXIMITY_HARD = 2;
	public static final int STERIC_FLAG_BONDLENGTH_SOFT = 4;
	public static final int STERIC_FLAG_BONDLENGTH_HARD = 8;
	public static final int STERIC_FLAG_RINGCRITICAL = 16;
	public static final int STERIC_FLAG_FLAWED = 32;
	/**
	 * Soft error mask: 16|4|1 = 21.
	 */
	public static final int STERIC_FLAG_SOFTERROR =
		STERIC_FLAG_RINGCRITICAL
			| STERIC_FLAG_BONDLENGTH_SOFT
			| STERIC_FLAG_PROXIMITY_SOFT;
	/**
	 * Hard error mask: 2|8 = 10; neither mask includes the deformed SP3 bit.
	 */
	public static final int STERIC_FLAG_HARDERROR =
		STERIC_FLAG_PROXIMITY_HARD | STERIC_FLAG_BONDLENGTH_HARD;
	public static final int STERIC_FLAG_DEFORMEDSP3 = 64;

	/**
	 * Logs and flags use of the steric check on non-finite coordinates; the caller returns at
	 * once.
	 */
	private void reportFlawed(CleanSettings cls) {
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("Warning! Steric check invoked on flawed structure");
		}
		if (cls.getInst() != null) {
			cls.getInst().addFlag(new Instrumentation.StereocheckOnFlawed());
		}
	}

	/**
	 * Scans coords for deformed SP3 centres, close non-bonded pairs, stretched or compressed
	 * bonds, and atoms or bond midpoints too near a ring centre, ORing one bit per problem type.
	 * Any non-finite value returns STERIC_FLAG_FLAWED alone.
	 */
	public int checkSteric(
		double coords[][],
		boolean checkBondLengths,
		debugPrintout db) {
		int ret = 0;

		// Ring and 1,3 tables are built once and lower the proximity limits for pairs that are
		// close by topology.
		BitSet[] prx13 = getAtom13position();
		BitSet[] prx13r4 = getAtom13positionInRing4();
		BitSet[] prx13r5 = getAtom13positionInRing5();

		IntVector soft_at = null;
		IntVector hard_at = null;
		IntVector sp3_at = null;
		myMolecule m = getFragMol();

		if (db != null) {
			if (hard_at != null)
				hard_at.clear();
			if (soft_at != null)
				soft_at.clear();
			if (sp3_at != null)
				sp3_at.clear();
		}

		// deformed SP3 centers
		for (int i = 0; i < m.a; i++) {
			// Only four-coordinated SP3 centres with atomic number 18 or less are tested; the
			// thresholds go to V.isSP3Deformed as given.
			if (!m.isHybSP3(i))
				continue;
			if (m.ctab[i].length != 4)
				continue; // only four-coordinated centers

			if (m.anum[i] > 18)
				continue;

			if (V
				.isSP3Deformed(
					coords[i],
					coords[m.ctab[i][0]],
					coords[m.ctab[i][1]],
					coords[m.ctab[i][2]],
					coords[m.ctab[i][3]],
					0.5,
					175 * Math.PI / 180,
					25 * Math.PI / 180)) {
				ret = ret | STERIC_FLAG_DEFORMEDSP3;
				if (db != null) {
					db.println("SP3 neighborhood deformed on " + i);
					if (sp3_at == null)
						sp3_at = new IntVector(m.a);
					sp3_at.add(i);
				}
			}

		}

		// pairwise proximity and bond length checks
		for (int ei24 = 0; ei24 < m.a; ei24++) {
			boolean big = m.ctab[ei24].length > 6;
			// A non-finite coordinate returns the flawed flag on its own, dropping bits already
			// found.
			for (int i = 0; i < 3; i++)
				if (!U.isDoubleOK(coords[ei24][i])) {
					if (db != null)
						db.println("Atom coordinate = NaN/Inf");
					reportFlawed(cleanSettings);
					return STERIC_FLAG_FLAWED;
				}
			for (int j = ei24 + 1; j < m.a; j++) {
				boolean big2 = m.ctab[j].length > 6;
				// bonds holds -1 for unbonded pairs, which picks the proximity test or the bond
				// length test.
				boolean bonded = (m.bonds[ei24][j] != -1);
				int prx_hard_i = -1;
				int prx_hard_j = -1;
				int prx_soft_i = -1;
				int prx_soft_j = -1;
				// Euclidean distance as the square root of the dot product of the difference with
				// itself.
				double dist = Math.sqrt(V.dot(V.minus(coords[ei24], coords[j])));
				if (!U.isDoubleOK(dist)) {
					if (db != null)
						db.println("Atom-Atom distance = NaN/Inf");
					reportFlawed(cleanSettings);
					return STERIC_FLAG_FLAWED;
				}
				if (!bonded) {
					// Below 0.2 counts as a hard clash for any unbonded pair; the soft test below
					// also applies.
					if (dist < 0.2) {
						ret = ret | STERIC_FLAG_PROXIMITY_HARD;
						prx_hard_i = ei24;
						prx_hard_j = j;
						if (db != null)
							db.println(
								"Hard px: ("
									+ ei24
									+ "-"
									+ j
									+ ") d="
									+ dist
									+ " < 0.2");
					}
					// The soft limit starts at 2.00 and each rule can only lower it. Example: C-H
					// in 1,3 position goes 2.00, then 1.80 for the hydrogen, then 1.35; H-H keeps
					// 1.05.
					double prsum = 2.00;
					if (m.anum[ei24] == 1 && m.anum[j] == 1) {
						prsum = 1.05;
					}

					if (prsum > 1.80
						&& (m.anum[ei24] == 1 || m.anum[j] == 1)) {
						prsum = 1.80;
					}
					if (prsum > 1.80 && prx13[ei24].get(j)) {
						prsum = 1.80;
					}
					if (prsum > 1.50 && prx13r4[ei24].get(j)) {
						prsum = 1.50;
					}
					if (prsum > 1.50 && prx13r5[ei24].get(j)) {
						prsum = 1.50;
					}
					if (prsum > 1.35
						&& prx13[ei24].get(j)
						&& (m.anum[ei24] == 1 || m.anum[j] == 1)) {
						prsum = 1.35;
					}
					// Below the limit is a soft clash, unless the 1,3 angle test below tolerates
					// it.
					if (dist < prsum) {
						// a 1,3 pair is tolerated if all angles at the common neighbors exceed 60 degrees
						boolean anglesOk = false;
						if (prx13[ei24].get(j)) {
							// Common neighbours of the pair; for a marked 1,3 pair there must be
							// one, otherwise the tables and ctab disagree and the method throws.
							int[] ctab13 =
								U.and(m.ctab[ei24], m.ctab[j]);
							if (ctab13 == null || ctab13.length == 0) {
								throw new UnsupportedOperationException(
									"Fragment consistency error");
							}
							anglesOk = true;
							for (int i = 0; i < ctab13.length; i++) {
								double angle =
									V.angle(
										coords[ei24],
										coords[ctab13[i]],
										coords[j],
										coords[ctab13[i]]);
								if (angle <= 60.0 * Math.PI / 180.0) {
									anglesOk = false;
								}
							}
							if (anglesOk && db != null) {
								db.println(
									"ANGLES OK in 1,3: ("
										+ ei24
										+ "-"
										+ j
										+ ") d="
										+ dist
										+ " < "
										+ prsum);
							}
						}
						// Non-1,3 pairs always get the soft flag once under the limit.
						if (!anglesOk) {
							ret = ret | STERIC_FLAG_PROXIMITY_SOFT;
							prx_soft_i = ei24;
							prx_soft_j = j;
							if (db != null)
								db.println(
									"Soft px: ("
										+ ei24
										+ "-"
										+ j
										+ ") d="
										+ dist
										+ " < "
										+ prsum);
						}
					}

				} else {
					// Bonded pairs are judged by relative deviation from the stored bond length.
					double orlen = m.getBlen(ei24, j);
					// Example: stored 1.5, distance 2.1 gives (2.1-1.5)/1.5 = 0.4, past the 0.35
					// soft limit.
					double errsteric = (dist - orlen) / orlen;
					// Hard beyond five times length (error > 4), under a quarter (error < -0.75),
					// or under 0.25 absolute.
					if (errsteric > 4.0 || errsteric < -0.75 || dist < 0.25) {
						ret = ret | STERIC_FLAG_BONDLENGTH_HARD;
						prx_hard_i = ei24;
						prx_hard_j = j;
						if (db != null)
							db.println(
								"Hard bl: ("
									+ ei24
									+ "-"
									+ j
									+ ") d="
									+ dist
									+ " des="
									+ orlen
									+ " deserr="
									+ errsteric);
					}
					// Independent of the hard test, so a bond past a hard ratio limit also sets
					// the soft bit.
					if (errsteric > 0.35 || errsteric < -0.2) {
						ret = ret | STERIC_FLAG_BONDLENGTH_SOFT;
						prx_soft_i = ei24;
						prx_soft_j = j;
						if (db != null) {
							double drlen = getEquilibriumBondLength(ei24, j);
							db.println(
								"Soft bl: ("
									+ ei24
									+ "-"
									+ j
									+ ") d="
									+ dist
									+ " des="
									+ orlen
									+ " deserr="
									+ errsteric
									+ " drlen="
									+ drlen);
						}
					}
				}
				// Atom indices are collected only for the debug picture.
				if (db != null) {
					if (prx_soft_i != -1) {
						if (soft_at == null)
							soft_at = new IntVector(m.a);
						soft_at.add(prx_soft_i);
						if (prx_soft_j != -1)
							soft_at.add(prx_soft_j);
					}
					if (prx_hard_i != -1) {
						if (hard_at == null)
							hard_at = new IntVector(m.a);
						hard_at.add(prx_hard_i);
						if (prx_hard_j != -1)
							hard_at.add(prx_hard_j);
					}
				}
			}
		}

		// RING CRITICAL
		StringBuffer ldbRER = null;
		if (db != null)
			ldbRER = new StringBuffer();
		// An atom or bond midpoint closer to a ring centre than 0.72 of the smallest ring radius
		// is ring critical.
		final double RINGALLOWED = 0.72;
		if (m.SSSR != null && m.SSSR.length > 0){
			double[][] ca = new double[m.SSSR.length][];
			double ramr[] = new double[m.SSSR.length];
			double rbmr[] = new double[m.SSSR.length];
			double raar[] = new double[m.SSSR.length];
			double rbar[] = new double[m.SSSR.length];

			for (int c = 0; c < m.SSSR.length; c++) { // For rings SSSR
				// Rings of more than 7 atoms are not checked.
				if(m.SSSR[c].length > 7) {
					ca[c] = null;
					continue;
				}
				// with bond length checking, rings without any stretched bond are skipped
				boolean ignore = false;
				// With bond length checking, a ring is checked only if one of its bonds is at
				// least 1.05 times its equilibrium length.
				if (checkBondLengths) {
					ignore = true;
					for (int i = 0; i < m.SSSR[c].length; i++) {
						int ei = m.SSSR[c][i];
						int ej = m.SSSR[c][(i + 1) % m.SSSR[c].length];
						double drval = getEquilibriumBondLength(ei, ej);
						if (V.vectLen(coords[ei], coords[ej]) / drval >= 1.05) {
							ignore = false;
							break;
						}
					}
				}

				if (!ignore) {
					// Centroid and four radius variants of the ring; the smallest is used below.
					ca[c] = V.avg(coords, m.SSSR[c]);
					ramr[c] = V.calcRadius(ca[c], coords, m.SSSR[c], false, false);
					rbmr[c] = V.calcRadius(ca[c], coords, m.SSSR[c], false, true);
					raar[c] = V.calcRadius(ca[c], coords, m.SSSR[c], true, false);
					rbar[c] = V.calcRadius(ca[c], coords, m.SSSR[c], true, true);
				} else
					ca[c] = null;
			}

			// bond midpoints
			double cca[][] = new double[m.b][];
			// Midpoints of all bonds, tested against each ring centre.
			for (int i = 0; i < m.b; i++) {
				cca[i] = V.avg(coords, m.bat[0][i], m.bat[1][i]);
			}

			for (int c = 0; c < ca.length; c++) {
				if (ca[c] == null)
					continue;
				// Example: smallest radius 1.39 gives a limit of 1.39 × 0.72 ≈ 1.0.
				double rsum1 = M.min(ramr[c], rbmr[c], raar[c], rbar[c]);
				double rsum = rsum1 * RINGALLOWED;
				for (int i = 0; i < m.a; i++) {  // FOR ATOMS
					// Ring members and terminal hydrogens are skipped.
					if (U.contains(m.SSSR[c], i)
						|| (m.anum[i] == 1 && m.ctab[i].length == 1))
						continue;
					double dst = V.vectLen(ca[c], coords[i]);
					if (dst < rsum) {
						ret = ret | STERIC_FLAG_RINGCRITICAL;
						if (ldbRER != null) {
							ldbRER.append(" d=" + TextUtils.formatNumber(dst) + "<"
										  + TextUtils.formatNumber(rsum) + "R: "
										  + U.sel(m.SSSR[c]) + " A " + i
										  +" raar: "+TextUtils.formatNumber(raar[c])
										  +" rbar: "+TextUtils.formatNumber(rbar[c]) 
										  +" ramr: "+TextUtils.formatNumber(ramr[c])
										  +" rbmr: "+TextUtils.formatNumber(rbmr[c])
										  +"\n");
						}
						if (db != null) {
							db.println(
								"Ring critical error: d="
									+ dst
									+ "<"
									+ rsum
									+ " ring: "
									+ U.sel(m.SSSR[c])
									+ " atom: "
									+ i);
							if (soft_at == null)
								soft_at = new IntVector(m.a);
							soft_at.add(i);
						}
					}
				} // END OF : FOR ATOMS

				for (int i = 0; i < cca.length; i++) {  // FOR CONNECTS
					// Bonds of ring c, bonds touching a ring atom, and bonds ending in a terminal
					// hydrogen are skipped.
					if (U.contains(m.bondToRing[i], c))
						continue;
					int k1 = m.bat[0][i];
					int k2 = m.bat[1][i];
					if (U.contains(m.SSSR[c], k1) || U.contains(m.SSSR[c], k2))
						continue;
					if ((m.anum[k1] != 1 || m.ctab[k1].length != 1)
						&& (m.anum[k2] != 1 || m.ctab[k2].length != 1)) {
						double dst = V.vectLen(ca[c], cca[i]);
						if (dst < rsum) {
							ret = ret | STERIC_FLAG_RINGCRITICAL;
							if (ldbRER != null) {
								ldbRER.append(
									" d="
										+ TextUtils.formatNumber(dst)
										+ "<"
										+ TextUtils.formatNumber(rsum)
										+ "R: "
										+ U.sel(m.SSSR[c])
										+ " B: "
										+ k1
										+ "-"
										+ k2
										+ " raar: "
										+ TextUtils.formatNumber(raar[c])
										+ " rbar: "
										+ TextUtils.formatNumber(rbar[c])
										+ " ramr: "
										+ TextUtils.formatNumber(ramr[c])
										+ " rbmr: "
										+ TextUtils.formatNumber(rbmr[c])
										+ "\n");
							}
							if (db != null) {
								db.println(
									"Ring critical error: d="
										+ dst
										+ "<"
										+ rsum
										+ " ring: "
										+ U.sel(m.SSSR[c])
										+ " bond: "
										+ m.bat[0][i]
										+ "-"
										+ m.bat[1][i]);
								if (soft_at == null)
									soft_at = new IntVector(m.a);
								soft_at.add(m.bat[0][i]);
								soft_at.add(m.bat[1][i]);
							}
						}
					}
				}

			}
		}

		// The collected ring critical details are printed only in verbose mode and when debug
		// output made the buffer.
		if (CleanArgs.doVerbose() && (ret & STERIC_FLAG_RINGCRITICAL) != 0) {
			if (ldbRER != null) {
				CleanArgs.verbose(ldbRER.toString());
			}
		}

		// Debug table: structure picture, then soft and hard error summaries built from the bits.
		if (db != null) {
			db.Tstart();
			db.Trow();
			db.TprintBC("Structure");

			db.TprintBC("Soft errors");
			db.TprintBC("Hard errors");
			db.Trow();
			db.print("<TD>");
			// With no bits set the structure is shown plainly; otherwise soft and hard atoms are
			// highlighted side by side.
			if (ret == 0) {
				m.place3DApplet("Structure", coords);
			} else {
				m.place3DApplets(
						"Structure (soft/hard)",
						new double[][][] { coords, coords },
						new String[] {
							U.sel(soft_at == null ? null : soft_at.toArray()),
							hard_at == null ? null : U.sel(hard_at.toArray())});
			}
			db.print("</TD>");
			String ss ="";
			if ((ret&STERIC_FLAG_BONDLENGTH_SOFT) != 0) ss = ""+ss+"BLEN ";
			if ((ret&STERIC_FLAG_PROXIMITY_SOFT) != 0) ss = ""+ss+"PROXIMITY";
			else ss = ""+ss+"-";
			if ((ret&STERIC_FLAG_DEFORMEDSP3) != 0) ss = ""+ss+" (+Deformed SP3)";
			db.Tprint(ss);

			ss ="";
			if ((ret&STERIC_FLAG_BONDLENGTH_HARD) != 0) ss = ""+ss+"BLEN ";
			if ((ret&STERIC_FLAG_PROXIMITY_HARD) != 0) ss = ""+ss+"PROXIMITY";
			else ss = ""+ss+"-";
			db.Tprint(ss+((ret&STERIC_FLAG_RINGCRITICAL) != 0 ? "RINGCRITICAL" : "-"));

			db.Tstop();
		}

		// ORed flags; 0 means no problem found.
		return ret;

	}
}
