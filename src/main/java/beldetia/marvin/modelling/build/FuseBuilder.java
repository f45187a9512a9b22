/*
 * Generates 3D coordinates for a molecule of two or more atoms by running a fuse command sequence
 * one step at a time, with trivial handling of empty and one-atom molecules in the entry method
 * makeCoords2. An atom-atom step seeds two atoms on the x axis. An atom-fragment step places one
 * atom onto the built part by triangulation, in-space placement and RICT rounds, then scores,
 * sorts, selects and may optimize the candidates before merging them into the fragment store. The
 * builder keeps the molecule, the stereo criteria, a command sequence built on first use, and the
 * last coordinates, energies and status, which the getters read after a run. A canceller is polled
 * between stages, and any cancel or failure returns early without touching the previous
 * coordinates.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Clean3D;

/**
 * Building of coordinates by the Fuse method.
 * The relevant settings must be
 * put to the CleanArgs before the invocation. <BR>
 *
 * Uses one molecule instance - the molecule is changing during the
 * coordinate generation process.<BR>
 * The conformational analysis is switchable in the makeCoords() method.
 */
public class FuseBuilder {

	/**
	 * Molecule being built. Its atom count picks the trivial or the full path, and on success the
	 * first conformer is written back into its coord array.
	 */
	myMolecule mol = null;
	/**
	 * Stereo criteria handed to the command sequence and used for phantom atoms during
	 * optimization. When null, the debug parameter dump prints a placeholder instead of the list.
	 */
	StereoCriteriaList stereo = null;

	/** last status code */
	int lastResult = 0;

	/** Status codes */
	public static final int MAKECOORDS_OK = 1;
	/**
	 * FAILED is returned in four cases: no final item survives a step, no stereo-OK candidate
	 * heads the sorted table, no candidate survives the filtering, or a bond ends up more than
	 * twice its reference length. CANCELLED is returned whenever the canceller reports
	 * cancellation at one of the polling points.
	 */
	public static final int MAKECOORDS_FAILED = 2;
	public static final int MAKECOORDS_CANCELLED = 3;

	/** Last generated coordinats */
	double[][][] lastCoords = null;
	/** Last generated energy */
	double[] lastEnergy = null;

	/**
	 * Set when, during the energy-window count of some atom-fragment step, a row past index 3 is
	 * reached after the count already exceeds the step's conformer limit. Reset at the start of
	 * each makeCoords2_0 run.
	 */
	private boolean maxConfCountReached = false;
	/**
	 * Once switched on by the setter, nothing in this class switches it off. All later
	 * optimizations of this builder therefore use the overridden force limit.
	 */
	private boolean overrideOptimizationLimit = false;
	private double overridenOptimizationLimit = -1.0;

	/**
	 * Replaces the force limit chosen per step: the pre-optimization limit, the last-step limit,
	 * and the last-step limit with conformational analysis. The replacement holds for every later
	 * run of this builder.
	 */
	public void setOverridenOptimizationLimit(double optimizationLimit) {
		overrideOptimizationLimit = true;
		overridenOptimizationLimit = optimizationLimit;
	}

	/**
	 * @return The last calculated conformer energies,
	 *   or null if no coordinates are generated yet.
	 */
	public double[] getEnergies() {
		// Returns the stored array itself. After a one-atom run it holds a single zero energy;
		// after an empty-molecule run it is null.
		return lastEnergy;
	}

	/**
	 * @return The last calculated coordinates for all conformers,
	 *   or null if no coordinates are generated yet.
	 */
	public double[][][] getCoordinates() {
		// After a one-atom run this holds one conformer with one atom at the origin; after an
		// empty-molecule run it is null.
		return lastCoords;
	}

	/**
	 * Returns the last coordinates for one conformer (zero based numbering) <BR>
	 */
	public double[][] getCoordinates(int conf) {
		// conf must lie below getConfCount(), and a run on a non-empty molecule must have
		// completed, since lastCoords is indexed directly.
		return lastCoords[conf];
	}

	public int getAtomCount() {
		// Counts the atoms of the molecule given to the constructor, whether or not coordinates
		// have been generated.
		return mol.a;
	}

	/**
	 * @return The number of the last calculated conformers.
	 */
	public int getConfCount() {
		// Needs lastCoords to be set, so it is only usable after a successful run on a non-empty
		// molecule; a one-atom run gives 1.
		return lastCoords.length;
	}

	/**
	 * Only stores the references; no sequence or store is built until makeCoords2 runs.
	 */
	public FuseBuilder(myMolecule _mol, StereoCriteriaList _stereo) {
		mol = _mol;
		stereo = _stereo;
	}

	public int getLastResult() {
		return lastResult;
	}

	/**
	 * Main fuse coordinate generation interface.
	 * Calls the makeCoords2_0().
	 * Handles the empty and one-atom molecules itself.
	 *
	 * @param doConfAnal If true, all conformer is kept, otherwise only the
	 * most stable one after optimization.
	 * @return MAKECOORDS_OK, MAKECOORDS_FAILED or MAKECOORDS_CANCELLED
	 */
	public int makeCoords2(CleanParams params, ProgressMonitor monitor,
			CleanSettings settings,
			boolean doConfAnal)
	{

		// Optional stopwatch around the whole call. Every early return inside makeCoords2_0 still
		// comes back through here, so it is stopped before returning.
		if (settings.OPT_stopper_Fusebuilder_makecoords != null)
			settings.OPT_stopper_Fusebuilder_makecoords.start();

		// Cleared first so that a status from an earlier run does not persist if this one stops
		// early.
		lastResult = 0;

		// 1 equals MAKECOORDS_OK, which is the value returned for the empty and one-atom cases
		// that never call makeCoords2_0.
		int ret = 1;
		// An empty molecule has nothing to place. It counts as success, but the coordinate and
		// energy arrays become null.
		if (mol.a == 0) {
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("Empty structure");
			}
			lastResult = 1;
			lastCoords = null;
			lastEnergy = null;
		}
		else if (mol.a == 1) {
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("One-atom structure");
			}
			// A single atom is put at the origin. The result is one conformer made of one zero
			// vector with energy 0, allocated fresh rather than read from mol.
			mol.coord[0][0] = 0.0;
			mol.coord[0][1] = 0.0;
			mol.coord[0][2] = 0.0;
			lastResult = 1;
			lastCoords = new double[1][1][3];
			lastEnergy = new double[1];
		}
		else {
			if (CleanArgs.doVerbose()) {
				CleanArgs.verboseInc("Entering method makeCoords2_0()");
			}
			// Molecules with two or more atoms go through the full fuse run, whose status becomes
			// the result.
			ret = makeCoords2_0(params, monitor, settings, doConfAnal);
			if (CleanArgs.doVerbose()) {
				CleanArgs.verboseDec("Method makeCoords2_0() returned with " + ret);
			}
			lastResult = ret;
		}

		if (settings.OPT_stopper_Fusebuilder_makecoords != null)
			settings.OPT_stopper_Fusebuilder_makecoords.stop();

		return ret;
	}

	/** Last generated sequence of commands. */
	FuseCommandSequence seq = null;

	/**
	 * The above core routine (which only valid for the structure with at least
	 * two atoms)
	 */
	int makeCoords2_0(CleanParams params, ProgressMonitor monitor,
			CleanSettings settings, boolean doConfAnal)
	{

		debugPrintout debug = CleanArgs.getDebug();

		// Reset so the flag reflects only this run's selection steps.
		maxConfCountReached = false;

		// Polled here and between most later stages. Each cancel sets the status and returns at
		// once, leaving lastCoords and lastEnergy from any earlier run in place.
		SimpleCanceller canceller = settings.getCanceller();
		if (canceller != null) {
			if (canceller.isCancelled()) {
				lastResult = MAKECOORDS_CANCELLED;
				return MAKECOORDS_CANCELLED;
			}
		}

		//make sure to print the parameters
		if ((debug != null) && debug.getWillPrint()) {
			debug.incLevel("Parameters");
			params.printout(debug);
			debug.decLevel();
			debug.println("doConfAnal=" + doConfAnal);
			if (stereo != null)
				stereo.printout(debug, mol);
			else
				debug.println("Stereo = null");
		}

		// The command sequence is cached in the field and reused by later calls on this builder. A
		// second call therefore fuses in the same order without rebuilding it.
		if (seq == null) {
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("Construct FuseCommandSequence");
			}
			seq = new FuseCommandSequence(mol, stereo, debug, 3);
		}

		if ((debug != null) && debug.getWillPrint()) {
			debug.incLevel("Given molecule");
			mol.printout(debug);
			debug.decLevel();

			// dump the derived information
			debug.incLevel("Generated sequence:");
			seq.printout(debug);
			debug.decLevel();
		}

		if (canceller != null) {
			if (canceller.isCancelled()) {
				lastResult = MAKECOORDS_CANCELLED;
				return MAKECOORDS_CANCELLED;
			}
		}

		//construct and initialize the fragment store
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("Construct FragmentStore for " + params.OPT_CP_FRAGMULTI_MAX);
		}
		// A fresh fragment store is built for every run, sized by the maximal multiplicity, so no
		// conformers carry over between calls.
		FragmentStore store = new FragmentStore(seq, params.OPT_CP_FRAGMULTI_MAX);

		if ((debug != null) && debug.getWillPrint()) {
			debug.printBC("Start fusing");
		}

		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("Start fusing");
		}

		if (monitor != null) {
			// The monitor spans the command count and is advanced to i+1 after each completed
			// step, so it reaches seq.cmds when the loop ends.
			monitor.init(seq.cmds);
			monitor.set(0);
		}

		// Doing all fusing operations
		if (!Clean3D.OPT_DEBUG_SKIPBUILD) {

		// execute all the commands in the sequence one-by-one
		for (int i = 0; i < seq.cmds; i++) {

			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("Fuse step " + i);
			}

			// Start time of the step, used only for the step duration printed to the debug output.
			long time1 = System.currentTimeMillis();

			if (canceller != null) {
				if (canceller.isCancelled()) {
					lastResult = MAKECOORDS_CANCELLED;
					return MAKECOORDS_CANCELLED;
				}
			}

			if ((debug != null) && debug.getWillPrint()) {
				debug.printHR();
			}

			// if the build type is atom-atom
			if (seq.OP_Type[i] == -1) {
				// Seeds the first two atoms; this step has no candidates, selection or
				// optimization.
				doAtomAtomFusingStep(seq, store, debug, i);
			}

			// if the build type is atom-fragment
			if (seq.OP_Type[i] == -2) {

				// Build the fragment on the atom
				// the base fragment is given by the fragment number OP2_Ref
				// the atom to build on is given by the atom number OP1_Ref
				int bfr = seq.OP1_Ref[i];		//atom
				// bfr is the atom being added. bto is passed to getAtomsForCommand to obtain the
				// atoms of the base fragment.
				int bto = seq.OP2_Ref[i];		//fragment

				// The tracer node is saved so that each exit from this step, including the failure
				// returns, can restore the detail level with decDetail.
				int oldLastPlusHID = 0;
				if (CleanArgs.cltracer != null) {
					oldLastPlusHID = CleanArgs.cltracer.getNodeID();
					CleanArgs.cltracer.incDetail(5, Tracer.getNewIntID());
					debug = CleanArgs.getDebug();
				}

				if ((debug != null) && debug.getWillPrint()) {
					debug.println("Fuse atom " + bfr);
					debug.println("To fragment " + bto);
					debug.printHR();
					debug.println("<CENTER><B>Initialization</B></CENTER>");
				}

				//Starting initializations for main step

				WishList w;

				if ((debug != null) && debug.getWillPrint()) {
					debug.incLevel("Generate wishlists info");
				}
				// The WishList is built from the molecule, the new atom, the target and the store.
				// It then drives triangulation, in-space placement, RICT and RMSD filling below;
				// its participants are saved right away.
				w = new WishList(mol, bfr, bto, store, debug);
				w.saveParticipants();
				if ((debug != null) && debug.getWillPrint()) {
					debug.decLevel();
				}

				//Out from the initialization state

				int rictsLocal = 0, newdsLocal = 0, optsLocal = 0;

				if ((debug != null) && debug.getWillPrint()) {
					debug.incLevel("Whistlist generated:");
					w.printout();
					debug.decLevel();
				}

				if (canceller != null) {
					if (canceller.isCancelled()) {
						lastResult = MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
				}

				// Candidate store for this atom, sized to twelve times the store multiplicity. The
				// fragment it returns is used later for Dreiding energies, stereo checks and
				// optimization.
				FragmentAtomFuseStore astore = new FragmentAtomFuseStore(store, seq, w, bfr, bto, store.multi * 12);
				Fragment frag = astore.getFragment(stereo, settings);

				int[] ai = seq.getAtomsForCommand(bto);
				// This FuseStep and its base coordinates are read only by the debug output below.
				FuseStep fs = new FuseStep(mol, ai, bfr);

				fs.setBaseFragmentCoordinates(store.getCoordinateArray(ai));

				if ((debug != null) && debug.getWillPrint()) {
					fs.getBaseFrag(settings).placeApplet("Base fragment 2D");
					fs.getBaseFrag(settings).getFragMol().place3DApplets("Base Fragment 3D", fs.getBaseFragmentCoordinates(), null);
				}

				/* ************************************************      */
				/* Hin2/3 hack initialization                             */
				/* **************************************************     */
				boolean hinaw_hack = false;
				boolean hinaw_hack3 = false;

				if (debug != null) debug.incLevel("Look for Hin2/3 hack");

				// Looks for a terminal hydrogen (atomic number 1, one neighbour) being placed. It
				// counts terminal hydrogens on that neighbour whose bond has bit 1 set in bdesc, a
				// count that can include the new atom itself. Two such hydrogens set hinaw_hack.
				// Three, on a neighbour with exactly four neighbours as on a methyl carbon, set
				// hinaw_hack3. Both flags go to initStore.
				if ((mol.anum[bfr] == 1) && (mol.ctab[bfr].length == 1)) {
					if (debug != null) debug.println("This is an H atom with 1 neighbor");

					// count the single bonded terminal H atoms on the neighbor
					int nh = 0; // count
					int keyatom = mol.ctab[bfr][0]; // the neighbor to count
					// blist[keyatom][k2] is the bond index matching the neighbour
					// ctab[keyatom][k2], so both arrays are walked with the same index.
					for (int k2 = 0; k2 < mol.ctab[keyatom].length; k2++) {
						if ((mol.anum[mol.ctab[keyatom][k2]] == 1) &&
								(mol.ctab[mol.ctab[keyatom][k2]].length == 1) &&
								((mol.bdesc[mol.blist[keyatom][k2]] & 1) != 0))
							nh++;
					}
					if (debug != null) debug.println("Hcount=" + nh);
					if (nh == 2) hinaw_hack = true;
					if ((nh == 3) && (mol.ctab[keyatom].length == 4)) hinaw_hack3 = true;
				}

				if (debug != null) debug.decLevel();

				astore.initStore(hinaw_hack, hinaw_hack3);

				/* New ring closure strategy */
				if (seq.OP_Flags[i] == 3) {

					// Only for ring-closing steps (flag 3). Wishes are grouped by target only when
					// every SSSR ring containing the new atom has five or more members; a single
					// three- or four-membered ring skips the grouping.
					boolean not5check = false;
					for (int m = 0; m < seq.mol.atomToRing[bfr].length; m++)
						if (seq.mol.SSSR[seq.mol.atomToRing[bfr][m]].length < 5)
							not5check = true;

					if (!not5check) {

						if ((debug != null) && debug.getWillPrint()) {
							debug.incLevel("Make wish group:");
						}
						w.groupByTarget(debug, astore);
						if ((debug != null) && debug.getWillPrint()) {
							debug.decLevel();
							debug.incLevel("Wishlist after");
							w.printout();
							debug.decLevel();
						}
					}
				}


				// Switches the tracer to the placement task and refetches the debug sink, since it
				// may differ per task.
				if (CleanArgs.cltracer != null) {
					CleanArgs.cltracer.changeTaskID(6);
					debug = CleanArgs.cltracer.getDebug();
				}

				// Out from the hinaw hack initialization state
				if ((debug != null) && debug.getWillPrint()) {
					debug.printHR();
					debug.println("<CENTER><B>Start atom placement</B></CENTER>");
					debug.printBC("ROUND I: triangulations (and in-space place)");
					debug.Tstart();
					debug.Trow();
					debug.TprintBC("#");
					debug.TprintBC("Conf");
					debug.TprintBC("Ready");
					debug.TprintBC("Optreq");
					debug.TprintBC("Fin.");
				}

				//round 1, try triangulation + in space placement
				for (int a = 0; a < astore.getSize(); a++) {

					// Round I: each candidate item first tries triangulation, then in-space
					// placement. Items that become ready get their newest final item printed from
					// the store.
					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					if ((debug != null) && debug.getWillPrint())
						debug.Trow();

					FragmentAtomFuseItem faf = astore.get(a);

					if ((debug != null) && debug.getWillPrint()) {
						debug.TprintBC("" + a);
						debug.print("<TD><CENTER>");
						debug.incLevel("" + faf.confNo);
						debug.print("</CENTER></TD>");
					}

					if ((debug != null) && debug.getWillPrint()) {
						debug.println("<CENTER><B>Start triangulation</B></CENTER>");
					}
					faf.doTriangulation(w, astore, debug);
					faf.doInSpacePlacement(astore, w, debug);

					if ((debug != null) && debug.getWillPrint()) {
						debug.decLevel();
					}

					if ((debug != null) && debug.getWillPrint()) {
						debug.TprintC("" + faf.getReady());
					}

					if (faf.getReady()) {


						if ((debug != null) && debug.getWillPrint()) {
							debug.TprintBC("" + astore.getLastFinal().isOptRequired());
						}

						FragmentAtomFinalItem ff = astore.getLastFinal();

						if ((debug != null) && debug.getWillPrint())
							debug.print("<TD><CENTER>");
						if ((debug != null) && debug.getWillPrint()) {
							debug.incLevel("" + (astore.getFinalSize() - 1));
						}
						if ((debug != null) && debug.getWillPrint())
							ff.printout(debug);
						if ((debug != null) && debug.getWillPrint()) {
							debug.decLevel();
						}
						if ((debug != null) && debug.getWillPrint())
							debug.print("</CENTER></TD>");

					}
					else {
						if ((debug != null) && debug.getWillPrint()) {
							debug.TprintBC("");
						}
						if ((debug != null) && debug.getWillPrint()) {
							debug.TprintBC("");
						}
					}

				}

				if ((debug != null) && debug.getWillPrint())
					debug.Tstop();

				if ((debug != null) && debug.getWillPrint())
					debug.printBC("ROUND II: Place +/- mres in space");

				for (int a = 0; a < astore.getSize(); a++) {

					FragmentAtomFuseItem faf = astore.get(a);

					if (!faf.getReady()) {

						if ((debug != null) && debug.getWillPrint()) {
							debug.incLevel("Step: " + a);
						}

						faf.placeMresInSpace(astore, debug);

						if ((debug != null) && debug.getWillPrint()) {
							debug.decLevel();
						}
					}
				}

				if ((debug != null) && debug.getWillPrint())
					debug.printBC("ROUND II-2: try RICT finalization");

				if ((debug != null) && debug.getWillPrint())
					debug.printB("Create list");
				/* *************************************************************/
				/* Step II-2                                                    */
				/* Create and sort RICT list                                    */
				/* *************************************************************/
				FragmentAtomFuseItem.RICTdescList fdl = new FragmentAtomFuseItem.RICTdescList(astore);
				// Each RICT entry gets an RMSD from the wishlist and the store and is sorted by
				// it. The RICT loop below then tries only the first valids entries in that order.
				fdl.fillRMSDs(astore, w, store);
				fdl.sortByRMSD();

				if ((debug != null) && debug.getWillPrint()) {
					debug.incLevel("RICT list");
					fdl.printout(debug);
					debug.decLevel();
				}

				if ((debug != null) && debug.getWillPrint()) {
					debug.incLevel("RICT list after clip");
					fdl.printout(debug);
					debug.decLevel();
				}

				if ((debug != null) && debug.getWillPrint()) {
					debug.printBC("ROUND II-2: try RICT finalization");
					debug.Tstart();
					debug.Trow();
					debug.TprintBC("A#");
					debug.TprintBC("Conf");
					debug.TprintBC("Success");
				}

				for (int a = 0; a < fdl.valids; a++) {

					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					// Each list entry names an item in the candidate store. Items that became
					// ready earlier are skipped, and rictsLocal counts those made ready here,
					// which is used only in the debug summary.
					int ai2 = fdl.it[a].a;

					FragmentAtomFuseItem faf = astore.get(ai2);

					if (!faf.getReady()) {

						if ((debug != null) && debug.getWillPrint()) {
							debug.Trow();
							debug.TprintBC("" + ai2);
							debug.TprintBC("" + faf.confNo);
							debug.print("<TD><CENTER>");
							debug.incLevel("xxxx");
						}

						int steps = faf.doRICT(seq, store, astore, w, debug);

						fdl.it[a].steps = steps;

						if ((debug != null) && debug.getWillPrint()) {
							debug.decLevel("" + (faf.getReady() ? ("in " + steps) : "-"));
							debug.print("</CENTER></TD>");
						}

						if (faf.getReady()) rictsLocal++;
					}
				}

				if ((debug != null) && debug.getWillPrint())
					debug.Tstop();

				if ((debug != null) && debug.getWillPrint()) {
					debug.incLevel("RICT list after RICTS");
					fdl.printout(debug);
					debug.decLevel();
				}

				// If none of the three rounds produced a final item, the atom cannot be placed,
				// and the whole build fails at this step.
				if (astore.getFinalSize() == 0) {
					if (CleanArgs.cltracer != null) {
						CleanArgs.cltracer.reportError(5, "Makecoords failed");
						CleanArgs.cltracer.decDetail(oldLastPlusHID);
						CleanArgs.getDebug();
					}
					lastResult = MAKECOORDS_FAILED;
					return MAKECOORDS_FAILED;
				}

				if ((debug != null) && debug.getWillPrint()) {
					debug.println("Atom candidates placed.");
				}

				if (CleanArgs.cltracer != null) {
					// Switches the tracer to the selection task.
					CleanArgs.cltracer.changeTaskID(7);
					debug = CleanArgs.getDebug();
				}

				if ((debug != null) && debug.getWillPrint()) {
					debug.printHR();
				}

				if ((debug != null) && debug.getWillPrint()) {
					debug.printBC("Selection");
				}

				if ((debug != null) && debug.getWillPrint()) {
					debug.incLevel("Merged candidates");
					for (int k = 0; k < astore.getFinalSize(); k++) {
						debug.incLevel(k + "Merged candidate");
						astore.getFinal(k).printout(debug);
						debug.decLevel();
					}
					debug.decLevel();
				}

				if ((debug != null) && debug.getWillPrint()) {
					store.writeConformersApplet(null, "State of fragment store");
				}

				/* **************************************************/
				/* Write applet with all merged states              */
				/* ************************************************ */
				if ((debug != null) && debug.getWillPrint()) {
					astore.writeFinalConformersApplet(debug, bfr + "", "All merged final items");
				}

				// Number of conformers to keep for this step. Flags outside 1–5 leave it at 1.
				int newn = 1;
				/* Choose the number of returned conformers */

				if ((debug != null) && debug.getWillPrint()) {
					debug.printB("OP flag: " + seq.OP_Flags[i]);
				}

				// Chain-type steps (flags 1 and 4) use the chain multiplicity. Ring steps (2, 3,
				// 5) look for the next ring-closing command after this one: at step 10, a close at
				// step 13 gives lookAhead 3 and the before-close multiplicity. A close at step 16
				// (lookAhead 6), or none (lookAhead -1), gives the plain ring multiplicity.
				switch (seq.OP_Flags[i]) {
					case 1:
					case 4:
						newn = params.OPT_CP_FRAGMULTI_CHAIN;
						if ((debug != null) && debug.getWillPrint()) {
							debug.println("Chain multiplicity:" + newn);
						}
						break;
					case 2:
					case 3:
					case 5:
						int lookAhead = -1;

						/* Find how far to the next ring close */
						for (int j = i + 1; j < seq.cmds; j++) {
							if (seq.OP_Flags[j] == 3) {
								lookAhead = j - i;
								break;
							}
						}

						/* If it's far away (or not found) thin chains */
						if ((lookAhead > 0) && (lookAhead < 5)) {
							newn = params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE;
						}
						else {
							newn = params.OPT_CP_FRAGMULTI_RING;
						}

						if ((debug != null) && debug.getWillPrint()) {
							debug.println("Ring multiplicity:" + newn + " Next ring close: " + lookAhead);
						}

						break;
					default:
						break;
				}

				boolean hasmetricpref = false;

				int rcheadcount = 0;
				int[] rcfb = null;
				double[] rclow = null;
				double[] rcmid = null;
				double[] rchigh = null;

				// For ring steps, a target distance window (low, mid, high) is estimated for each
				// ring of the new atom. It is measured from the new atom to the first already
				// placed ring member in the build direction, and later scores the candidates.
				if ((seq.OP_Flags[i] == 2) ||
						(seq.OP_Flags[i] == 3) ||
						(seq.OP_Flags[i] == 5)) {

					double chordlength = -1.0;

					if ((debug != null) && debug.getWillPrint()) {
						debug.printHR();
						debug.printBC("Ring close look ahead");
					}

					/* Count forward steps until closing is found */

					rcheadcount = mol.rings[bfr];

					if ((debug != null) && debug.getWillPrint()) {
						debug.println("Rings: " + rcheadcount);
					}

					rcfb = new int[rcheadcount];

					int[] rcfs = new int[rcheadcount];
					int[] rcbs = new int[rcheadcount];
					int[] rcmax = new int[rcheadcount];
					int[] rcmaxb = new int[rcheadcount];

					rclow = new double[rcheadcount];
					rcmid = new double[rcheadcount];
					rchigh = new double[rcheadcount];

					if ((debug != null) && debug.getWillPrint())
						debug.printB("Run through rings");
					for (int k = 0; k < rcheadcount; k++) {		/* Loop through rings */

						// The walk direction is chosen per ring. It follows the next pointers when
						// the next ring neighbour has no fragment yet (atomToFragmentA is -1),
						// otherwise the previous pointers, so it heads into the unplaced part.
						int rid = mol.atomToRing[bfr][k];

						if ((debug != null) && debug.getWillPrint()) {
							debug.println("Ring: " + k + " " +
									"(SSSR #:" + rid + ")");
						}

						/* Look in the direction of the not yet placed atoms */
						boolean lookp = astore.atomToFragmentA[mol.atomToRingNextP[bfr][k]] == -1;

						// the ring member latest in the build order
						rcmax[k] = bfr;
						rcmaxb[k] = seq.ATOM_Ref[rcmax[k]];
						// the first ring members visited from the start atom
						int[] rcfirst = new int[4];
						int rcfirstcount = 0;
						int refAtom = bfr;
						// Walks around the ring, counting steps in rcfs, recording up to four
						// first members in rcfirst, and tracking the member with the largest
						// ATOM_Ref. It stops at the first member already in a fragment, or back at
						// bfr. For example, two unplaced atoms followed by a placed one give rcfs
						// 3.
						do {
							// save the current and then take the next
							if (rcfirstcount < rcfirst.length) rcfirst[rcfirstcount++] = refAtom;

							// The index search has no bound, so every visited atom must list rid
							// among its rings; this holds because the walk only follows pointers
							// of that ring.
							int idr;
							// find the position of the current ring in the atom's ring list
							for (idr = 0; mol.atomToRing[refAtom][idr] != rid; idr++) {
							}

							// depending on the direction, take next or prev
							if (lookp)
								refAtom = mol.atomToRingNextP[refAtom][idr];
							else
								refAtom = mol.atomToRingPrevP[refAtom][idr];

							rcfs[k]++;
							if (rcmaxb[k] < seq.ATOM_Ref[refAtom]) {
								rcmax[k] = refAtom;
								rcmaxb[k] = seq.ATOM_Ref[rcmax[k]];
							}

						} while (astore.atomToFragmentA[refAtom] == -1 && (refAtom != bfr));

						// first already placed ring member
						rcfb[k] = refAtom;

						// count the steps back to the start atom
						while (refAtom != bfr) {
							// Continues in the same direction from the placed member until bfr is
							// reached again. rcbs counts those steps, so rcfs + rcbs equals the
							// ring size whenever a placed member was met.
							int idr;
							for (idr = 0; mol.atomToRing[refAtom][idr] != rid; idr++) {
							}

							if (lookp)
								refAtom = mol.atomToRingNextP[refAtom][idr];
							else
								refAtom = mol.atomToRingPrevP[refAtom][idr];

							rcbs[k]++;
						}

						// rcbs is 0 when the walk came back to bfr without meeting a placed
						// member. With rcfs 1 the placed member is a direct neighbour, so the bond
						// itself closes the ring. In both cases the window is set to -1 and no
						// preference applies.
						if ((rcbs[k] == 0) || (rcfs[k] == 0)) {
							if ((debug != null) && debug.getWillPrint())
								debug.println("No metrid preference");
							rcmid[k] = -1;
							rclow[k] = -1;
							rchigh[k] = -1;
						}
						else if (rcfs[k] == 1) {
							if ((debug != null) && debug.getWillPrint())
								debug.println("Ring closed, no metrid preference");
							rcmid[k] = -1;
							rclow[k] = -1;
							rchigh[k] = -1;
						}
						else if (rcfs[k] == 2) {
							if ((debug != null) && debug.getWillPrint())
								debug.println("Bond angle preference");

							// Law of cosines with the member latest in build order as apex. Bond
							// lengths 1.5 and 1.5 with angle 109.5 give a chord of about sqrt(4.5
							// + 1.5) ≈ 2.45, so the window is 1.72 to 3.18.
							int a0 = bfr; 				//bfr always the start
							int a1 = rcmax[k];

							//three atoms for bond angle set up
							int a2 = rcfb[k];

							if ((debug != null) && debug.getWillPrint()) {
								debug.println("   angle: " + a0 + " " + a1 + " " + a2);
							}

							double bl01 = seq.mol.getBlen(a0, a1);
							double bl12 = seq.mol.getBlen(a1, a2);

							double fi = seq.mol.getBangl(a0, a1, a2);

							chordlength = Math.sqrt(M.sqr(bl01) + M.sqr(bl12) -
									2 * bl01 * bl12 * Math.cos(M.deg2rad(fi)));

							rclow[k] = 0.7 * chordlength;
							rcmid[k] = chordlength;
							rchigh[k] = 1.3 * chordlength;

							if ((debug != null) && debug.getWillPrint()) {
								debug.println("   params: a0-a1-a2:" + a0 + "-" + a1 + "-" + a2 +
										" bl1,bl2:" + bl01 + "," + bl12 +
										" fi:" + fi);
								debug.println("   result: " + rclow[k] + ":" + rcmid[k] + ":" + rchigh[k]);
							}
						}
						else if (rcfs[k] == 3) {
							if ((debug != null) && debug.getWillPrint())
								debug.println("Torsion preference");

							// Three steps: bfr, the next two members and the placed member form a
							// 1-4 arrangement. The low bound uses 0.9-scaled lengths and angles
							// with torsion 0. The mid bound uses the real values with torsion 60,
							// or 0 in an aromatic ring. The high bound uses 1.1-scaled values with
							// torsion 180, and angles above 165 become 180 (for example 120
							// becomes 132, 170 becomes 180).
							int b0 = rcfirst[0]; 	//bfr always the start
							int b1 = rcfirst[1];
							int b2 = rcfirst[2];
							int b3 = rcfb[k];

							double bond01 = seq.mol.getBlen(b0, b1);
							double bond12 = seq.mol.getBlen(b1, b2);
							double bond23 = seq.mol.getBlen(b2, b3);

							double adig = seq.mol.getBangl(b0, b1, b2);
							double adidih = seq.mol.getBangl(b1, b2, b3);

							// calculate min torsion
							double dist13 = 0.9 * bond01;
							double dist03 = 0.9 * bond12;
							double dist12 = 0.9 * bond23;
							double diha503 = 0.9 * adig;
							double dihb512 = 0.9 * adidih;

							rclow[k] = WishListItem.calcTorsion14MD(dist13, dist03, dist12, diha503, dihb512, 0);
							double diha523 = 60.0;

							// is this in aromatic ring???
							if ((seq.mol.ringflags[rid] & myMoleculeConstants.R_AROMATIC) != 0) {
								if ((debug != null) && debug.getWillPrint())
									debug.println("Aromatic!");
								diha523 = 0.0;
							}

							rcmid[k] = WishListItem.calcTorsion14MD(bond01, bond12, bond23, adig, adidih, diha523);


							// calculate max torsion
							dist13 = 1.1 * bond01;
							dist03 = 1.1 * bond12;
							dist12 = 1.1 * bond23;

							diha503 = adig > 165 ? 180 : adig * 1.1;
							dihb512 = adidih > 165 ? 180 : adidih * 1.1;

							double dihc513 = 180;

							rchigh[k] = WishListItem.calcTorsion14MD(dist13, dist03, dist12, diha503, dihb512, dihc513);
						}
						else {
							if ((debug != null) && debug.getWillPrint())
								debug.println("General chord estimation preference");

							/* More distant farther out from the ring, looking in the same direction */
							rclow[k] = 1.0;

							chordlength = (rcbs[k] + rcfs[k]) * Math.sin(Math.PI * rcfs[k] / (rcfs[k] + rcbs[k])) / Math.PI;
							rcmid[k] = chordlength;
							rchigh[k] = 1.3 * rcfs[k] + 2.0;
						}
					}

					// The preference is used only if at least one ring produced a mid value; rings
					// marked -1 are skipped.
					hasmetricpref = false;
					for (int k = 0; k < rcheadcount; k++) {
						if (rcmid[k] != -1.0)
							hasmetricpref = true;
					}

					if ((debug != null) && debug.getWillPrint()) {

						debug.Tstart();
						debug.Trow();
						debug.TprintBC(5, "Ring close heuristic");
						debug.Trow();
						debug.TprintBC("#");
						debug.TprintBC("a2");
						debug.TprintBC("npb");
						debug.TprintBC("plb");
						debug.TprintBC("rca");
						debug.TprintBC("rcafc");
						debug.TprintBC("mind");
						debug.TprintBC("bestd");
						debug.TprintBC("maxd");
						for (int k = 0; k < rcheadcount; k++) {
							debug.Trow();
							debug.Tprint("" + k);
							debug.Tprint("" + rcfb[k]);
							debug.Tprint("" + rcfs[k]);
							debug.Tprint("" + rcbs[k]);
							debug.Tprint("" + rcmax[k]);
							debug.Tprint("" + rcmaxb[k]);
							debug.Tprint(debugPrintout.formatNumber(rclow[k]));
							debug.Tprint(debugPrintout.formatNumber(rcmid[k]));
							debug.Tprint(debugPrintout.formatNumber(rchigh[k]));
						}
						debug.Tstop();
						debug.printHR();
					}
				}

				if ((debug != null) && debug.getWillPrint())
					debug.printHR();

				// fill with the doubles
				int[] filledI = null;
				int[] filledF = null;
				boolean[] closefault = null;
				int[] conffrom = null;
				int[] targetconf = null;
				double[] m2sum = null;

				boolean[] ricted = null;
				double[] dreidingE = null;
				boolean[] stereook = null;
				boolean[] optreq_sel = null;

				/* Begin to save the state after atom placement, create empty molecule */
				myMolecule f1 = null;

				if ((debug != null) && debug.getWillPrint())
					debug.printB("Init Dreiding energy calculations");

				if ((debug != null) && debug.getWillPrint())
					debug.incLevel("Create molecule fragment");

				// Scratch molecule for the final coordinate atoms. The loop below refills it for
				// every candidate, and it later supplies the bond table and atomic numbers for the
				// proximity check.
				f1 = new myMolecule(astore.getFinalCoordArrayAtoms(), null, seq.mol, debug);

				if ((debug != null) && debug.getWillPrint())
					debug.decLevel();

				if ((debug != null) && debug.getWillPrint()) {
					debug.incLevel("Molecule fragment");
					f1.printout(debug);
					debug.decLevel();
				}

				if ((debug != null) && debug.getWillPrint())
					debug.incLevel("Invoke Dreiding constructor");
				if ((debug != null) && debug.getWillPrint())
					debug.decLevel();

				if (canceller != null) {
					if (canceller.isCancelled()) {
						lastResult = MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
				}

				if ((debug != null) && debug.getWillPrint()) {
					debug.printHR();
				}

				if ((debug != null) && debug.getWillPrint())
					debug.printB("Build selection tables");


				int astoreSize = astore.getSize();

				//final coordinate array description
				FragmentAtomFuseStore.FinalDescriptorArray fda =
						new FragmentAtomFuseStore.FinalDescriptorArray(astore);

				if ((debug != null) && debug.getWillPrint()) {
					debug.incLevel("Created final descriptors");
					fda.printout(debug);
					debug.decLevel();
				}

				// Count of valid (final item, selection) pairs. Every per-candidate array below is
				// indexed in parallel with filledI and filledF.
				int oldN = fda.valids;

				if ((debug != null) && debug.getWillPrint())
					debug.println("Total items: " + oldN);

				filledI = fda.getSelA();
				filledF = fda.getSelC();
				conffrom = new int[oldN];
				closefault = new boolean[oldN];
				targetconf = new int[oldN];
				m2sum = new double[oldN]; // ring closure metric score, or the negative Dreiding energy

				ricted = new boolean[oldN];
				dreidingE = new double[oldN];
				stereook = new boolean[oldN];
				optreq_sel = new boolean[oldN];

				if ((debug != null) && debug.getWillPrint())
					debug.incLevel("Fill selection table");

				// for all the conformers
				for (int b = 0; b < oldN; b++) {

					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					// Each row pairs a final item index with one of its coordinate selections.
					int cbi2 = filledI[b];
					int cbf2 = filledF[b];

					FragmentAtomFinalItem fi1 = astore.getFinal(cbi2);
					int cbf = cbf2;

					if ((debug != null) && debug.getWillPrint())
						debug.printB("n: fin=" + cbi2 + " sel=" + cbf2);

					myMolecule mf = f1;
					astore.fillMoleculeFragmentCoordinates(fi1, cbf, mf);

					if ((debug != null) && debug.getWillPrint()) {
						debug.incLevel("molf for Dreiding");
						mf.printout(debug);
						debug.decLevel();
					}

					double[][] coord2 = astore.getFinalCoordArray(fi1, cbf);

					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("Invoke Dreiding energy");
					// Dreiding energy of the candidate's coordinates on the fragment; it decides
					// the ranking of fault-free rows and the energy window below.
					dreidingE[b] = frag.calcDreiding(coord2);
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();

					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("Check stereo");
					// checkStereo returns 1 for OK, with 0.1 as tolerance; any other value counts
					// as stereo not OK.
					boolean stereook2 = frag.checkStereo(coord2, false, 0.1, debug) == 1;
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel("Stereo OK:" + stereook2);

					stereook[b] = stereook2;

					// Dimension of the placed atom (the Dim column); the sort moves rows with a
					// dimension above 3 behind smaller ones.
					conffrom[b] = astore.getFinalAtomDim(fi1);
					targetconf[b] = astore.get(fi1.no).confNo; // the conformer number in the fragment store
					// True when the source item's state is 3, shown as RICTED in the tables.
					ricted[b] = astore.get(fi1.no).state == 3;

					// after the last round these become the final optimization targets
					if (i == seq.cmds - 1) {
						// At the last command every selection is marked as requiring optimization,
						// so the final step optimizes all chosen candidates.
						fi1.setOptRequired(cbf);
					}
					optreq_sel[b] = fi1.isOptRequired(cbf);

					if (hasmetricpref) {
						// For each ring with a positive mid value, the metric distance squared m2
						// is compared with mid squared. The score drops by (m2 - mid²)², so mid²
						// 6.0 and m2 6.5 cost 0.25. m2 outside [low², high²] marks a close fault.
						// The score is kept only for faulted rows; the others are ranked by
						// negated energy.
						m2sum[b] = 0.0;
						for (int r = 0; r < rcheadcount; r++) {
							if (rcmid[r] > 0) {
								double[] dm = V.minus(astore.getFinalAtomCoord(fi1, cbf), astore.getFinalFragmentCoord(fi1, cbf, astore.atomToFragmentA[rcfb[r]]));
								double m2 = V.dotUsingMetric(dm, astore.getFinalMetric(fi1));
								m2sum[b] -= M.sqr(m2 - M.sqr(rcmid[r]));
								if ((m2 > M.sqr(rchigh[r])) || (m2 < M.sqr(rclow[r]))) {
									closefault[b] = true;
								}
							}
						}
					}
					// without a close fault the negative energy is used
					if (!closefault[b])
						m2sum[b] = -dreidingE[b];


				}

				if ((debug != null) && debug.getWillPrint())
					debug.decLevel();

				/* Table of selection alternatives */
				if ((debug != null) && debug.getWillPrint()) {
					debug.incLevel("Selection table");
					debug.Tstart();
					debug.Trow();
					debug.TprintBC("line");
					debug.TprintBC("#");
					debug.TprintBC("Sel");
					debug.TprintBC("Target Conf");
					debug.TprintBC("Dim");
					debug.TprintBC("Close fault");
					debug.TprintBC("M<SUP>2</SUP>SUM");
					debug.TprintBC("RICTED");
					debug.TprintBC("Dreiding E");
					debug.TprintBC("Stereo OK");
					debug.TprintBC("Opt req");
					for (int q = 0; q < filledI.length; q++) {
						debug.Trow();
						debug.Tprint("" + q);
						debug.Tprint("" + (filledI[q]));
						debug.Tprint("" + filledF[q]);
						debug.Tprint("" + targetconf[q]);
						debug.Tprint("" + conffrom[q]);
						debug.Tprint("" + (closefault[q]));
						debug.Tprint(TextUtils.formatNumber(m2sum[q]));
						debug.Tprint("" + ricted[q]);
						debug.Tprint(TextUtils.formatNumber(dreidingE[q]));
						debug.Tprint("" + stereook[q]);
						debug.Tprint("" + optreq_sel[q]);
					}
					debug.Tstop();
					debug.decLevel();
				}

				if ((debug != null) && debug.getWillPrint())
					debug.printB("Sort selection table");

				//Sort the candidates by dimension, stereo, close fault and m2sum
				int f, g;
				// Bubble sort over the rows. A row with dimension above 3 moves behind a smaller
				// one (dims 4 and 2 swap, 3 and 2 do not). At equal dimension, stereo OK comes
				// first, then rows without close fault, then a higher m2sum. Since && binds
				// tighter than ||, each line is one alternative.
				boolean didmove = true;
				int oldn = filledI.length - 1;
				while (didmove) {
					didmove = false;
					for (f = 0; f < oldn; f++) { // for all candidates
						if (canceller != null) {
							if (canceller.isCancelled()) {
								lastResult = MAKECOORDS_CANCELLED;
								return MAKECOORDS_CANCELLED;
							}
						}

						g = f + 1;
						boolean down = false;

						// smaller fragments to the front
						down = (((conffrom[f] > conffrom[g]) && (conffrom[f] > 3))
							// stereo not ok
								|| (conffrom[f] == conffrom[g]) && (!stereook[f]) && stereook[g]
							// close fault
								|| (conffrom[f] == conffrom[g]) && (stereook[f] == stereook[g]) && (closefault[f]) && (!closefault[g])
							// better metric score
								|| (conffrom[f] == conffrom[g]) && (closefault[f] == closefault[g]) && (stereook[f] == stereook[g]) && (m2sum[f] < m2sum[g]));

						if (down) {

							didmove = true;

							int itmp2 = filledI[f];
							filledI[f] = filledI[g];
							filledI[g] = itmp2;

							itmp2 = filledF[f];
							filledF[f] = filledF[g];
							filledF[g] = itmp2;

							double dbltmp = m2sum[f];
							m2sum[f] = m2sum[g];
							m2sum[g] = dbltmp;

							dbltmp = dreidingE[f];
							dreidingE[f] = dreidingE[g];
							dreidingE[g] = dbltmp;

							itmp2 = conffrom[f];
							conffrom[f] = conffrom[g];
							conffrom[g] = itmp2;

							boolean bool = closefault[f];
							closefault[f] = closefault[g];
							closefault[g] = bool;

							bool = ricted[f];
							ricted[f] = ricted[g];
							ricted[g] = bool;

							bool = stereook[f];
							stereook[f] = stereook[g];
							stereook[g] = bool;

							bool = optreq_sel[f];
							optreq_sel[f] = optreq_sel[g];
							optreq_sel[g] = bool;


						}
					}
				}


				if (canceller != null) {
					if (canceller.isCancelled()) {
						lastResult = MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
				}

				// keep the RICTED status only up to the last
				// stereo ok, close fault free, not RICTED candidate
				boolean foundnot3 = false;

				// Scanning from the end, the first row found that is not RICTED, stereo OK and
				// fault free stops the search. Every row before it has RICTED cleared, so the flag
				// survives only on that row and the rows after it.
				for (f = oldn; f >= 0; f--) {
					if (foundnot3)
						ricted[f] = false;
					else if (!ricted[f] && stereook[f] && !closefault[f])
						foundnot3 = true;
				}


				// array bounds for various properties
				int særra = 0;

				// Each counter grows only while it equals f, so it measures the leading run of
				// rows meeting its test. clOK counts rows that are fault free and stereo OK. fR
				// counts rows of dimension 3 or less that are stereo OK and not both RICTED and
				// opt-required. fsOK counts stereo-OK rows.
				int clOK = 0;
				int fR = 0;

				int fsOK = 0;
				int fEOK = 0;

				// Look for the current optimal counts
				for (f = 0; f < filledI.length; f++) {

					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					if ((conffrom[f] <= 3) && (særra == f)) {
						særra++;
					}

					if (!closefault[f] && stereook[f] && (clOK == f)) clOK++;

					if (!ricted[f] || (!optreq_sel[f])) {
						if (conffrom[f] <= 3 && stereook[f] && (fR == f)) fR++;
					}


					if (stereook[f] && (f == fsOK)) fsOK++;

					/* selection of the conformer to final optimization */
					if (f < 4) {
						// fEOK always takes the first four rows, then rows within 2000 of row 3's
						// energy while it is at most newn, and within 500 afterwards. For example,
						// with newn 20, row 4 at +1500 counts. Unlike the other counters, it needs
						// no unbroken run.
						fEOK++;
					}
					else
						if (fEOK <= newn) {
							if ((dreidingE[f] - dreidingE[3]) < 2000) fEOK++;
						}
						else {
							maxConfCountReached = true;
							if ((dreidingE[f] - dreidingE[3]) < 500) fEOK++;
						}


				}

				// fsOK is 0 exactly when the top row is not stereo OK, so the step fails unless
				// stereo-NOK results are accepted.
				if ((fsOK == 0) && (!params.ACCEPT_STEREO_NOK)) {

					if (CleanArgs.cltracer != null) {
						CleanArgs.cltracer.reportError(5, "Makecoords failed - no stereo ok");
						CleanArgs.cltracer.decDetail(oldLastPlusHID);
						CleanArgs.cltracer.getDebug();
					}

					lastResult = MAKECOORDS_FAILED;
					return MAKECOORDS_FAILED;

				}

				if ((debug != null) && debug.getWillPrint()) {
					debug.printB("Counts:");
					debug.println("conf3Dno=" + særra);
					debug.println("noclosefault=" + clOK);
					debug.println("nonricted3D=" + fR);
					debug.println("stereoOKs=" + fsOK);
					debug.println("energyOK=" + fEOK);
					debug.incLevel("Sorted selection table");
					debug.Tstart();
					debug.Trow();
					debug.TprintBC("line");
					debug.TprintBC("#");
					debug.TprintBC("Sel");
					debug.TprintBC("Target Conf");
					debug.TprintBC("Dim");
					debug.TprintBC("Close fault");
					debug.TprintBC("M<SUP>2</SUP>SUM");
					debug.TprintBC("RICTED");
					debug.TprintBC("StereoOK");
					debug.TprintBC("opt req");
					for (int a = 0; a < filledI.length; a++) {
						debug.Trow();
						debug.Tprint("" + a);
						debug.Tprint("" + (filledI[a]));
						debug.Tprint("" + filledF[a]);
						debug.Tprint("" + targetconf[a]);
						debug.Tprint("" + conffrom[a]);
						debug.Tprint("" + (closefault[a]));
						debug.Tprint(TextUtils.formatNumber(m2sum[a]));
						debug.Tprint("" + ricted[a]);
						debug.Tprint("" + stereook[a]);
						debug.Tprint("" + optreq_sel[a]);
					}
					debug.Tstop();
					debug.decLevel();
				}

				// how far into the selection table we shall try
				int maxsel;
				// maxsel is the first index equal to any positive counter among særra, fR, fsOK
				// and fEOK; clOK plays no part. Counters 5, 3, 7 and 10 give maxsel 3. With all
				// counters zero, the whole table is used.
				for (maxsel = 0; maxsel < filledI.length; maxsel++) {

					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					if ((særra > 0) && (maxsel == særra) ||
							(fR > 0) && (maxsel == fR) ||
							(fsOK > 0) && (maxsel == fsOK) ||
							(fEOK > 0) && (maxsel == fEOK))
						break;
				}

				if ((debug != null) && debug.getWillPrint())
					debug.printHR();

				//make the diagonal sort
				if ((debug != null) && debug.getWillPrint())
					debug.printB("Diagonal sort");

				// next free position for each target conformer
				int noca = astore.conformers;
				int[] strA = new int[noca];
				for (int a = 0; a < strA.length; a++) strA[a] = a;

				// pick next number from array
				int[] tconffrom = new int[maxsel];
				for (int a = 0; a < tconffrom.length; a++) {
					tconffrom[a] = strA[targetconf[a]];
					strA[targetconf[a]]++;
				}

				//fill in the permutation
				int[] fperm = new int[maxsel];
				for (int a = 0; a < fperm.length; a++) fperm[a] = a;

				if ((debug != null) && debug.getWillPrint()) {
					debug.incLevel("Initial diagonal permution");
					debug.Tstart();
					debug.Trow();
					debug.TprintBC("line");
					debug.TprintBC("#");
					debug.TprintBC("Sel");
					debug.TprintBC("Target Conf");
					debug.TprintBC("Dim");
					debug.TprintBC("Close fault");
					debug.TprintBC("M<SUP>2</SUP>SUM");
					debug.TprintBC("dpt");
					debug.TprintBC("slc");
					for (int a = 0; a < maxsel; a++) {
						int b = a;
						debug.Trow();
						debug.Tprint("" + b);
						debug.Tprint("" + (filledI[b]));
						debug.Tprint("" + filledF[b]);
						debug.Tprint("" + targetconf[b]);
						debug.Tprint("" + conffrom[b]);
						debug.Tprint("" + (closefault[b]));
						debug.Tprint(TextUtils.formatNumber(m2sum[b]));
						debug.Tprint("" + fperm[a]);
						debug.Tprint("" + tconffrom[a]);
					}
					debug.Tstop();
					debug.decLevel();
				}

				// sort them by earlier generated position preference
				didmove = true;
				// Sorts by slot, and equal slots by target. In the example the order becomes row
				// 0, row 1, row 2, interleaving the targets. Because the last position is fixed
				// after each pass, oldn shrinks by one per pass.
				oldn = tconffrom.length - 1;
				while (didmove) {
					didmove = false;
					for (f = 0; f < oldn; f++) { // for all candidates
						g = f + 1;
						boolean down = (tconffrom[f] > tconffrom[g]) ||
								(tconffrom[f] == tconffrom[g]) && (targetconf[fperm[f]] > targetconf[fperm[g]]);

						if (down) {
							didmove = true;
							int itmp2 = tconffrom[f];
							tconffrom[f] = tconffrom[g];
							tconffrom[g] = itmp2;
							itmp2 = fperm[f];
							fperm[f] = fperm[g];
							fperm[g] = itmp2;
						} // move
					} // for f

					oldn--;
				}

				if ((debug != null) && debug.getWillPrint()) {
					debug.incLevel("Permutated table");
					debug.Tstart();
					debug.Trow();
					debug.TprintBC("line");
					debug.TprintBC("Selection table row");
					debug.TprintBC("#");
					debug.TprintBC("Sel");
					debug.TprintBC("Target Conf");
					debug.TprintBC("Dim");
					debug.TprintBC("Close fault");
					debug.TprintBC("M<SUP>2</SUP>SUM");
					debug.TprintBC("slc");
					for (int a = 0; a < maxsel; a++) {
						int b = fperm[a];
						debug.Trow();
						debug.Tprint("" + a);
						debug.Tprint("" + b);
						debug.Tprint("" + (filledI[b]));
						debug.Tprint("" + filledF[b]);
						debug.Tprint("" + targetconf[b]);
						debug.Tprint("" + conffrom[b]);

						debug.Tprint("" + (closefault[b]));
						debug.Tprint(TextUtils.formatNumber(m2sum[b]));
						debug.Tprint("" + tconffrom[a]);
					}
					debug.Tstop();
					debug.decLevel();
				}


				// Add the selected elements into the table
				int[] fseli = new int[newn];
				// Takes rows in diagonal order up to newn, the table length and maxsel. nsel is
				// the number actually taken.
				int[] fselc = new int[newn];

				// only the top newn
				int nsel;
				for (nsel = 0; nsel < fseli.length && nsel < filledI.length && nsel < maxsel; nsel++) {
					int newf = fperm[nsel];

					fseli[nsel] = filledI[newf];
					fselc[nsel] = filledF[newf];

				}

				if ((debug != null) && debug.getWillPrint()) {
					debug.printHR();
					debug.printB("State:");
					store.printOut(debug);
					store.printInnerCoordinates(debug);
					debug.println("Max conf: " + newn);
					debug.println("Final candidates: " + astoreSize);
					debug.println("Valid conformers: " + maxsel);
					debug.println("Conformer storage: " + filledI.length);
					debug.println("Selected conformers: " + nsel);
					debug.printHR();
					debug.println("Check for optimization");
				}

				// Count before the last-step clip to one conformer. Rows between nsel and this
				// count are reserves, pulled in when an optimized candidate fails its checks.
				int nbeforeoptcheck = nsel;

				// only one conformer is kept after the last step without conformational analysis
				if ((i == (seq.cmds - 1)) && (!doConfAnal)) {
					if (nsel > 1) nsel = 1;
					if ((debug != null) && debug.getWillPrint())
						debug.printB("Set conformer count to 1.");
				}

				// True only when none of the chosen final items needs optimization; in that case
				// the cheaper path without optimization is taken.
				boolean firstConf = true;
				for (int afr2 = 0; afr2 < nbeforeoptcheck; afr2++) {
					if (astore.getFinal(fseli[afr2]).opt_required)
						firstConf = false;
				}

				double[] finafinaE = null;

				if (!firstConf) {

					// Descriptor over all chosen rows, reserves included. After the optimization
					// loop it is replaced by one built over nsel rows.
					FragmentAtomFuseStore.FinalDescriptorArray fda2 =
							new FragmentAtomFuseStore.FinalDescriptorArray(
									nbeforeoptcheck, fseli, fselc, null);

					fda2.fillStereoOk(astore, f1, frag, debug, settings);

					if ((debug != null) && debug.getWillPrint()) {
						debug.printB("Opt. required!");
						debug.incLevel("Init final descriptors");
						fda2.printout(debug);
						debug.decLevel();
					}

					//optimisation
					double[][] ro0 = null;

					CleanDebug.MolAppletRecorder aball = null;
					if ((debug != null) && debug.getWillPrint())
						aball = new CleanDebug.MolAppletRecorder("Optimization states", "Optimization states");

					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					// The fragment is extended with phantom atoms from the stereo list.
					// Optimization runs on the extended coordinates, and only the first
					// coord2.length rows are copied back. phener is allocated for the first
					// optimized candidate and refilled for later ones.
					StereoCriteriaList.PhantomAtomList phallist = stereo.constructPhantomAtomList(frag.getAtomList());
					Fragment fph = new Fragment(phallist.extendMol(frag.getFragMol().getOriginalMolCopy()), settings);
					double[][] phener = null;

					if ((debug != null) && debug.getWillPrint()) {
						debug.println("Phantom atom list constructed");
						phallist.printout(debug);
						fph.placeApplet("Frgament with phantoms");
					}

					// 1 for the optimized selections, -1 otherwise
					int[] optimized = new int[nbeforeoptcheck];

					if ((debug != null) && debug.getWillPrint())
						debug.println("Optimization loop for " + nsel);
					for (int k1 = 0; k1 < nsel; k1++) {

						optimized[k1] = -1;
						if ((debug != null) && debug.getWillPrint())
							debug.println("Optimization for " + k1);

						// find the corresponding FA
						FragmentAtomFinalItem ap = astore.getFinal(fseli[k1]);

						// only optimize those that need to be
						if ((seq.OP_Flags[i] == 2) && (seq.OP_Desc[i] & 2) == 0 ||
								!ap.isOptRequired(fselc[k1])) {
							if ((debug != null) && debug.getWillPrint())
								debug.println(" Optimization delayed...");
						}
						else {

							int j1 = k1;

							if ((debug != null) && debug.getWillPrint())
								debug.printB("Optimize selection " + j1);

							if ((debug != null) && debug.getWillPrint()) {
								debug.println("Get coordinates");
							}

							astore.getFinalMetric(ap);
							double[][] coord2 = astore.getFinalCoordArray(ap, fselc[j1]);

							if (phener == null)
								phener = phallist.getExtendedCoordinates(coord2);
							else
								phallist.fillExtendedCoordinates(coord2, phener);

							if ((debug != null) && debug.getWillPrint()) {
								frag.getFragMol().place3DApplet("Coordinates", coord2);
								fph.getFragMol().place3DApplet("With phantoms", phener);
							}

							// Intermediate steps use the pre-optimization limit. The last step
							// uses the conformational-analysis limit or the plain last-step limit,
							// and an override set on the builder replaces all three.
							double forcelimit = CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_PREOPT];

							if (i == (seq.cmds - 1)) {
								if (doConfAnal)
									forcelimit = CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_LASTOPTCA];
								else
									forcelimit = CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_LASTOPT];
							}

							if (overrideOptimizationLimit) {
								forcelimit = overridenOptimizationLimit;
							}

							// move apart coinciding atoms
							for (int f9 = 1; f9 < phener.length; f9++) {
								for (int b9 = 0; b9 < f9; b9++) {
									double Len9 = V.vectLenSquare(phener[f9], phener[b9]);
									if (Len9 < 0.001) {
										phener[f9][0] += 0.100;
									}
								}
							}

							fph.optimizeDreiding(phener, forcelimit);

							if ((debug != null) && debug.getWillPrint())
								fph.getFragMol().place3DApplet("After opt with phantoms", phener);

							// only for the structure
							double[] ri = {1, 1, 1};

							ro0 = new double[coord2.length][3];
							U.copyToFirstItems(phener, ro0);

							if (canceller != null) {
								if (canceller.isCancelled()) {
									lastResult = MAKECOORDS_CANCELLED;
									return MAKECOORDS_CANCELLED;
								}
							}

							// only when skippable candidates exist
							if (nbeforeoptcheck > nsel) {
								//Check the 2d metric (mirror)
								if ((debug != null) && debug.getWillPrint())
									debug.incLevel("Stereo check");
								// With reserves available, the optimized structure is checked for
								// stereo and for non-bonded pairs closer than 2.0, or 1.0 for two
								// hydrogens. A failure raises nsel to try one more reserve, while
								// the failed candidate is still recorded.
								boolean ster2 = frag.checkStereo(ro0, false, 0.1, debug) == 1;
								if ((debug != null) && debug.getWillPrint())
									debug.decLevel();
								if ((debug != null) && debug.getWillPrint())
									debug.println("Stereo OK:" + ster2);

								boolean problem = false;
								//Check the proximity of the non-bonded atoms
								for (int g9 = 0; g9 < f1.a; g9++) {
									for (int h9 = g9 + 1; h9 < f1.a; h9++) {
										if (f1.bonds[g9][h9] == -1) {
											double ga = V.dot(V.minus(ro0[g9], ro0[h9]));
											double lim9 = 2.;
											if ((f1.anum[g9] == 1) && (f1.anum[h9] == 1)) lim9 = 1.0;
											if (ga < lim9)
												problem = true;
										}
									}
								}

								if ((debug != null) && debug.getWillPrint())
									debug.println("Proximity failed: " + problem);

								// take one more candidate
								if ((!ster2) || (problem)) {
									nsel++;
								}
							}

							// The optimized coordinates become a new final item with a unit
							// metric. The selection is redirected to it as the last final item,
							// with its only selection 0.
							FragmentAtomFinalItem nfi2 = new FragmentAtomFinalItem(ap.no, ro0, ri);
							astore.finals.add(nfi2);

							optsLocal++;
							fseli[j1] = astore.finals.size() - 1;
							fselc[j1] = 0; 			//there is only one
							optimized[j1] = 1;

						}       //end else of non delayed optimizations

					}

					if (aball != null) {
						aball.placeButtonApplet(debug);
					}

					if ((debug != null) && debug.getWillPrint())
						debug.printBC("Stereo backcheck");

					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("Init final descriptors");

					// Rebuilt over the final nsel rows with their optimized flags. The stereo,
					// proximity, NaN and duplicate filters then run in order, since the sorts and
					// clips read the flags the fills set.
					fda2 = new FragmentAtomFuseStore.FinalDescriptorArray(
							nsel, fseli, fselc, optimized);

					if ((debug != null) && debug.getWillPrint())
						fda2.printout(debug);
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();

					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("Stereo check");
					// Check if there is still stereo NOK
					fda2.fillStereoOk(astore, f1, frag, debug, settings);
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();

					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					// proximity check in the last step
					if (!params.ACCEPT_STEREO_NOK)
						if (i == (seq.cmds - 1)) {

							if ((debug != null) && debug.getWillPrint())
								debug.incLevel("Proximity check");
							// Proximity is checked only at the last command and only when
							// stereo-NOK results are rejected; the matching clip is guarded the
							// same way.
							fda2.fillProxOK(astore, f1, debug);

							if ((debug != null) && debug.getWillPrint())
								debug.decLevel();

						}

					if ((debug != null) && debug.getWillPrint()) {
						debug.incLevel("After stereo and proximity check");
						fda2.printout(debug);
						debug.decLevel();
					}

					//continue the filtering cycle of the candidates
					fda2.SortByStereoOK();

					if ((debug != null) && debug.getWillPrint()) {
						debug.incLevel("After stereook sort");
					}
					if ((debug != null) && debug.getWillPrint())
						fda2.printout(debug); //already sorted
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();

					fda2.ClipStereoNOK(params.ACCEPT_STEREO_NOK);

					if (!params.ACCEPT_STEREO_NOK) {
						if (i == seq.cmds - 1) {
							fda2.ClipProxNOK();
						}
					}

					if ((debug != null) && debug.getWillPrint()) {
						debug.incLevel("After clipping stereo (and proximity) NOK");
						fda2.printout(debug);
						debug.decLevel();
					}

					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					//Remove NANs from the selection list in any case!

					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("Remove NANs");
					fda2.removeNANs(astore, f1, debug);
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();

					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("Remove duplicates");
					fda2.removeDuplicates(astore, f1, debug, null, false, settings);
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();

					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					if ((debug != null) && debug.getWillPrint()) {
						debug.incLevel("After removed duplicates");
						fda2.printout(debug);
						debug.decLevel();
					}

					// The surviving rows become the selection to merge. If none survive, the step
					// and the build fail.
					newn = fda2.getn();
					fseli = fda2.getSelA();
					fselc = fda2.getSelC();
					finafinaE = fda2.getDreidingE();


					if (newn == 0) {
						if (CleanArgs.cltracer != null) {
							CleanArgs.cltracer.reportError(5, "Makecoords failed");
							CleanArgs.cltracer.decDetail(oldLastPlusHID);
							CleanArgs.getDebug();
						}
						lastResult = MAKECOORDS_FAILED;
						return MAKECOORDS_FAILED;
					}

				}
				else {

					if ((debug != null) && debug.getWillPrint())
						debug.printBC("No optimization");

					if ((debug != null) && debug.getWillPrint())
						debug.println("Remove duplicateds");

					// Without optimization the chosen rows are only checked for stereo and energy
					// and then deduplicated; here the duplicate removal gets true where the
					// optimized path passes false.
					FragmentAtomFuseStore.FinalDescriptorArray fda2 =
							new FragmentAtomFuseStore.FinalDescriptorArray(nsel, fseli, fselc, null);

					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("Fill stereoOK and energy");
					fda2.fillStereoOk(astore, f1, frag, debug, settings);
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();

					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("Filled table");
					if ((debug != null) && debug.getWillPrint())
						fda2.printout(debug);
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();

					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("Remove duplicates");
					fda2.removeDuplicates(astore, f1, debug, null, true, settings);
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();

					if (canceller != null) {
						if (canceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
					}

					if ((debug != null) && debug.getWillPrint())
						debug.incLevel("After remove");
					if ((debug != null) && debug.getWillPrint())
						fda2.printout(debug);
					if ((debug != null) && debug.getWillPrint())
						debug.decLevel();

					if ((debug != null) && debug.getWillPrint())
						debug.println("New n: " + nsel);

					newn = fda2.getn();
					fseli = fda2.getSelA();
					fselc = fda2.getSelC();
					finafinaE = fda2.getDreidingE();


					if (newn == 0) {
						if (CleanArgs.cltracer != null) {
							CleanArgs.cltracer.reportError(5, "Makecoords failed");
							CleanArgs.cltracer.decDetail(oldLastPlusHID);
							CleanArgs.getDebug();
						}
						lastResult = MAKECOORDS_FAILED;
						return MAKECOORDS_FAILED;
					}
				}

				if ((debug != null) && debug.getWillPrint())
					debug.printHR();

				if ((debug != null) && debug.getWillPrint())
					debug.printB("Do merge");

				// Merges the surviving selections, with their energies, into the fragment store.
				// Only then is the conformer reference for this command updated.
				astore.mergeFinalAtoms(newn, fseli, fselc, finafinaE, debug);

				//update conformer reference
				store.updateFcmd(i);

				if ((debug != null) && debug.getWillPrint()) {
					store.printOut(debug);
					store.printInnerCoordinates(debug);
				}

				if (CleanArgs.cltracer != null) {
					// Restores the tracer detail level saved at the start of this atom-fragment
					// step.
					CleanArgs.cltracer.decDetail(oldLastPlusHID);
					debug = CleanArgs.getDebug();
				}

				if ((debug != null) && debug.getWillPrint()) {
					debug.println("Confs: <B>" + astore.conformers + "</B>");
					debug.println("Finals: <B>" + astore.getFinalSize() + "</B>");
					debug.println("Mergeds: <B>" + store.confs[bfr] + "</B>");

					switch (seq.OP_Flags[i]) {
						case 1:
							debug.println("<B>Chain</B>");
							break;
						case 2:
							debug.println("<B>Ring</B>");
							break;
						case 3:
							debug.println("<B>Ring close</B>");
							break;
						case 4:
							debug.println("<B>Interring BB</B>");
							break;
						case 5:
							debug.println("<B>Ringset center</B>");
							break;
						default:
							break;
					}
					if (rictsLocal != 0) debug.println("RICTs: " + (rictsLocal));
					if (newdsLocal != 0) debug.println("NEWDs: " + (newdsLocal));
					if (optsLocal != 0) debug.println("OPTs: " + (optsLocal));
				}

				if (canceller != null) {
					if (canceller.isCancelled()) {
						lastResult = MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
				}

			} // buildup fragment + atom

			// if the build type is fragment-fragment
			if (seq.OP_Type[i] == -3) {
				// Fragment-fragment steps only print the store state; no coordinates or conformers
				// are changed.
				int ffr = seq.OP1_Ref[i];
				int fto = seq.OP2_Ref[i];

				if ((debug != null) && debug.getWillPrint()) {
					debug.incLevel("FUSE step " + i + " F " + ffr + " - F " + fto);
				}
				if ((debug != null) && debug.getWillPrint()) {
					debug.println("NOT IMPLEMENTED.");
				}
				if ((debug != null) && debug.getWillPrint()) {
					store.printInnerCoordinates(debug);
				}
				if ((debug != null) && debug.getWillPrint()) {
					store.printOut(debug);
				}
				if ((debug != null) && debug.getWillPrint()) {
					debug.decLevel();
				}
			}

			String stepAtom = null;
			if (seq.OP_Type[i] == -2) {
				// For atom-fragment steps, the atom just placed is passed to the store
				// visualisation.
				stepAtom = "" + seq.OP1_Ref[i];
			}

			if (CleanArgs.cltracer != null) {
				// Returns the tracer to the per-step task, tagged with the step index.
				CleanArgs.cltracer.changeTaskID(4, i);
				CleanArgs.getDebug();
			}

			if ((CleanArgs.cltracer != null) && CleanArgs.cltracer.getVisualisationState() &&
					(debug != null) && debug.getWillPrint()) {
				store.writeConformersApplet(stepAtom, "State of fragment store after fuseStep <B>" + i + "</B>:");
			}

			long time2 = System.currentTimeMillis();

			if ((debug != null) && debug.getWillPrint()) {
				debug.println("Last step time: " + (time2 - time1));
			}

			if (monitor != null) {
				// Reports the number of commands completed so far.
				monitor.set(i + 1);
			}
		}
		}

		if ((debug != null) && debug.getWillPrint()) {
			debug.printHR();
			debug.println("Fuse sequence processed");
			store.printOut(debug);
			store.printInnerCoordinates(debug);
		}

		/* Check the bond */
		if (!params.ACCEPT_STEREO_NOK) {
			// Checks every bond in the first conformer: the difference value is compared against
			// 4·blen², so a bond of 1.5 fails beyond a length of 3.0. The check is skipped when
			// stereo-NOK results are accepted.
			for (int f = 0; f < seq.mol.b; f++) {
				int f1 = seq.mol.bat[0][f];
				int f2 = seq.mol.bat[1][f];

				double blen = seq.mol.blen[f];
				double d = V.dot(V.minus(store.getCoordinate(0, f1),
						store.getCoordinate(0, f2)));

				if (d > (blen * blen * 4.0)) {
					System.err.println("Metrid (bond) mismatch: " + f1 + " " + f2);
					if (CleanArgs.cltracer != null) {
						CleanArgs.cltracer.reportError(5, "Makecoords failed - bond length error");
					}

					lastResult = MAKECOORDS_FAILED;
					return MAKECOORDS_FAILED;
				}
			}
		}

		// copy the first conformer coordinates to the molecule
		lastCoords = store.getCoordArray();
		lastEnergy = store.getEnergyArray();
		// All conformers stay available through lastCoords; only conformer 0 is written into the
		// molecule's own coordinates.
		for (int x1 = 0; x1 < mol.a; x1++) {

			mol.coord[x1][0] = store.coords[0].getV(x1, 0);
			mol.coord[x1][1] = store.coords[0].getV(x1, 1);
			mol.coord[x1][2] = store.coords[0].getV(x1, 2);

		}

		lastResult = MAKECOORDS_OK;
		return MAKECOORDS_OK;
	}

	/**
	 * Add one atom to other one.
	 * The bond is constructed based on the proper bond distance
	 *
	 * @param seq The whole command sequence
	 * @param fs The fragment store
	 *  @param debug debug interface if necessary
	 * @param i Number of the step to be executed
	 */
	private void doAtomAtomFusingStep(FuseCommandSequence seq,
			FragmentStore fs, debugPrintout debug,
			int i) {
		// Guards against being called for any other step type.
		if (seq.OP_Type[i] != -1) {
			throw new UnsupportedOperationException("Not an atom-atom fuse step");
		}

		// place two atoms from scratch

		int afr = seq.OP1_Ref[i];
		int ato = seq.OP2_Ref[i];

		int bnum = seq.mol.bonds[afr][ato];
		// Uses the reference length of the bond between the two atoms, or 1.5 when the bond table
		// has no bond (a negative entry).
		double blen = 1.5;
		if (bnum >= 0)
			blen = seq.mol.blen[bnum];

		// Both atoms get one conformer of dimension 3 before the command reference is updated. The
		// first atom sits at the origin and the second at (blen, 0, 0), both with a unit metric.
		fs.confs[afr] = 1;
		fs.confs[ato] = 1;

		fs.dims[0][afr] = 3;
		fs.dims[0][ato] = 3;
		fs.updateFcmd(i);

		fs.coords[0].putV(afr, 0, 0.0);
		fs.coords[0].putV(afr, 1, 0.0);
		fs.coords[0].putV(afr, 2, 0.0);

		fs.coords[0].putV(ato, 0, blen);
		fs.coords[0].putV(ato, 1, 0.0);
		fs.coords[0].putV(ato, 2, 0.0);

		fs.setMetric(0, afr, 0, 1.0);
		fs.setMetric(0, afr, 1, 1.0);
		fs.setMetric(0, afr, 2, 1.0);

		fs.setMetric(0, ato, 0, 1.0);
		fs.setMetric(0, ato, 1, 1.0);
		fs.setMetric(0, ato, 2, 1.0);

		if ((debug != null) && debug.getWillPrint()) {
			debug.incLevel("FUSE step " + i + " A " + afr + " - A " + ato);
			debug.println("Bond number: " + bnum);
			debug.println("Bond length: " + blen);
			debug.println("A " + afr + " - A " + ato);
			fs.printOut(debug);
			fs.printInnerCoordinates(debug);
			debug.decLevel();
		}
	}

	public boolean isMaxConfCountReached() {
		// Reports the flag from the latest makeCoords2_0 run; the trivial one- and zero-atom paths
		// do not touch it.
		return maxConfCountReached;
	}

	/** Parameters to fill the generated conformer table. */
	public static class CleanParams implements Cloneable {

		/** Multiplicity in the final placement */
		public int OPT_CP_FRAGMULTI_MAX = 50;

		/** Multiplicity at the ring-inclusive atom placement
	 * that would close the outgoing rings  */
		public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 50;

		/** Multiplicity at a ring-inclusive atom placement */
		public int OPT_CP_FRAGMULTI_RING = 50;

		/** Multiplicity at a chain atom placement */
		public int OPT_CP_FRAGMULTI_CHAIN = 20;

		/**
		 * Set this to true if you want all the stereo NOK conformers too. */
		public boolean ACCEPT_STEREO_NOK = false;

		public void setAllConfCount(int a) {
			// Sets every multiplicity to the same value, so chain, ring, before-close and maximal
			// placements all keep a conformers.
			OPT_CP_FRAGMULTI_CHAIN = a;
			OPT_CP_FRAGMULTI_MAX = a;
			OPT_CP_FRAGMULTI_RING = a;
			OPT_CP_FRAGMULTI_RINGBEFORECLOSE = a;
		}

		public int getMaxConfCount() {
			// The maximal multiplicity, which CleanPreferences grows between iterations.
			return OPT_CP_FRAGMULTI_MAX;
		}

		public Object clone() {
			try {
				// Object.clone copies the fields; since they are all primitives, the copy is
				// independent. Null is returned if cloning throws.
				return super.clone();
			} catch (Exception e) {
				return null;
			}
		}

		public void printout(debugPrintout debug) {
			// Prints chain, ring, before-close and the stereo flag; the maximal multiplicity is
			// not included.
			debug.printB("CleanParams:");
			debug.println("FRAGMULTI CHAIN: " + OPT_CP_FRAGMULTI_CHAIN);
			debug.println("FRAGMULTI RING: " + OPT_CP_FRAGMULTI_RING);
			debug.println("FRAGMULTI RING before close: " + OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
			debug.println("Accept stereo NOK: " + ACCEPT_STEREO_NOK);
		}
	}

	/**
	 * Allow iterative approach to increase the number of calculated conformers
	 */
	public static class CleanPreferences {
		/** Initial conformers count */
		int initialConformersCount = CleanArgs.OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT;

		/** Conformer count multiplication factor */
		int conformerMultiplication = 3;

		/** Maximal conformer count */
		int maxConfCount = CleanArgs.OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT;

		/**
		 * Construct clean actual parameters from the previous set.
		 * Create new CleanParams() if oldParam is equal to null.
		 * @param oldParam previous approximation of actual parameters
		 * @return New param (with new max_conf count) or null if the old count already reached the maximum
		 */
		public CleanParams iterateActualParam(CleanParams oldParam, int molAtomCount) {
			// First call: the count is the larger of the initial count and the atom count, capped
			// at the maximum. Later calls return null once the old count reaches the maximum;
			// otherwise the count triples, is raised to at least the atom count, and is capped.
			// With a maximum of 100, 20 becomes 60, 60 becomes 100, and 100 gives null.
			CleanParams newParam = null;

			if (oldParam == null) {
				newParam = new CleanParams();
				int nconf = initialConformersCount;
				if (nconf < molAtomCount) nconf = molAtomCount;
				if (nconf >= maxConfCount) nconf = maxConfCount;

				newParam.setAllConfCount(nconf);
			}
			else {
				int oldConf = oldParam.getMaxConfCount();
				// if oldConf==maxConf then do not make new calculation ...
				if (oldConf >= maxConfCount) {
					return null;
				}
				int nseq = oldConf * conformerMultiplication;
				if (nseq < molAtomCount) nseq = molAtomCount;
				if (nseq >= maxConfCount) nseq = maxConfCount;

				newParam = new CleanParams();
				newParam.setAllConfCount(nseq);
			}

			return newParam;
		}
	}
}
