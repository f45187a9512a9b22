/*
 * Builds conformers for one fragment of a molecule and accumulates them across repeated build()
 * calls. build() lazily creates the fragment pools and gets candidates from the subclass, either
 * through fetchCoordinates() or, when proximity and bond-length checks are skipped, directly
 * through callInvokeBuild(). Subclasses hand raw results back through
 * registerCoordinates()/registerEnergies(), and fillRawPool() turns them into pool entries.
 * callInvokeBuild() then removes duplicates, sorts by energy and sterically filters them into the
 * filtered pool, from which reportFilteredConformers() moves the lowest-energy ones into
 * coordinates/energies. When a build fails with no coordinates and the effort permits it, a direct
 * build command becomes the fallback, and every later call delegates to it. A shared canceller is
 * polled at several points, and getState() refuses to answer while build() runs.
 */
package beldetia.marvin.modelling.build;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.FragmentConformer;
import beldetia.marvin.modelling.struc.FragmentPool;
import beldetia.marvin.modelling.struc.Multiconformer;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.ProgressTools;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * Base of the build commands. This abstract class is responsible for the main build algorithm; subclasses provide the
 * actual conformer generation.
 */
public abstract class BuildCommandBase implements Multiconformer {

	/**
	 * Only takes effect if set before the first getFragment() call, because the flag is copied
	 * into the fragment when it is created.
	 */
	private boolean useHBonds = false;

	public void setUseHBonds(boolean useHBonds) {
		this.useHBonds = useHBonds;
	}

	/**
	 * Created lazily by getFragment() and reused afterwards, so every pool built for this command
	 * refers to the same Fragment.
	 */
	Fragment fragment = null;
	abstract myMolecule getOrigMol();
	abstract BuildSequence.Build getCommand();

	/**
	 * Builds the Fragment on first use from the command's atoms, anchor atoms and fragment stereo
	 * under cleanSettings; later calls return the cached instance, so later changes to settings or
	 * useHBonds are not applied to it.
	 */
	public Fragment getFragment() {
		if (fragment == null) {
			fragment = new Fragment(getOrigMol(), getCommand().getAtoms(), getCommand().getAnchAtoms(),
				getCommand().getFragmentStereo(cleanSettings), cleanSettings);
			this.fragment.setUseHBondsInDreiding(useHBonds);
		}

		return fragment;
	}

	public int[] getAtomList() {
		return getCommand().getAtoms();
	}

	/**
	 * RMSD threshold below which two conformers count as equivalent; used by duplicate removal, by
	 * the filtered pool and by the equivalence test in doHyperfine().
	 */
	private double minrmsd = 0.1;

	public void setMinRMSD(double minrmsd) {
		this.minrmsd = minrmsd;
	}

	public double getMinRMSD() {
		return minrmsd;
	}
	/**
	 * Read only when build() first creates the filtered pool; changing it after that pool exists
	 * does not affect that pool.
	 */
	private double optLimit = CleanSettings.BUILDCOMMAND_DEFAULTOPTLIMITVALUE;

	public double getOptLimit() {
		return optLimit;
	}

	public void setOptLimit(double ol) {
		optLimit = ol;
	}

	/**
	 * Energy window passed to duplicate removal and to the filtered pool along with the minimum
	 * RMSD.
	 */
	private double denergylimit = 200;

	public void setDenergyLimit(double de) {
		denergylimit = de;
	}

	public double getDenergyLimit() {
		return denergylimit;
	}
	/**
	 * When true, build() calls callInvokeBuild() directly, generated conformers go straight into
	 * the filtered pool without duplicate removal or steric filtering, and the filtered pool is
	 * created with its optimization flags off.
	 */
	private boolean skipProxBlenEqCheck = false;

	public boolean getSkipProxBlenEqCheck() {
		return skipProxBlenEqCheck;
	}

	/**
	 * One-way switch: nothing in this class sets the flag back to false.
	 */
	public void doSkipProxBlenEqCheck() {
		skipProxBlenEqCheck = true;
		debugPrintout dp = CleanArgs.getDebug();
		if (dp != null) {
			dp.printB("Set doSkipProx....");
		}
	}
	/////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////
	private int state = 0;

	public static final int STATE_CREATED = 0; // Command is just created; build not invoked by yet
	public static final int STATE_SUCCES = 1; // Build invoked, successfull; getCoordinates() is ready
	public static final int STATE_FAIL = 2; // Build invoked, fail; no valid coordinates
	public static final int STATE_CANCEL = 3; // CANCELLED

	/**
	 * True for the whole body of build(); while set, getState() throws, and so do
	 * getStateString(), getMoreCoordinates() and getMoreEnergies(), which all call it.
	 */
	private boolean buildInProgress = false;

	/**
	 * Only the most recent batch is dropped on FAIL or CANCEL; coordinates and energies
	 * accumulated by earlier successful builds are kept.
	 */
	private void setState(int s) {
		// Clear last reported data before returning report-fail state
		if (s == STATE_CANCEL || s == STATE_FAIL) {
			lastCoordinates = null;
			lastEnergies = null;
		}
		state = s;
	}

	/**
	 * Code running inside build(), such as a subclass's fetchCoordinates(), must not call this,
	 * since the flag is still set then.
	 */
	public int getState() {
		if (buildInProgress) {
			throw new UnsupportedOperationException("Build in progress");
		}

		return state;
	}

	public String getStateString() {
		return getStateString(getState());
	}

	/**
	 * Unknown values produce an error label instead of an exception, so this is safe for logging
	 * any int.
	 */
	public static String getStateString(int s) {
		switch (s) {
			case STATE_CREATED:
				return "CREATED";
			case STATE_SUCCES:
				return "SUCCES";
			case STATE_FAIL:
				return "FAIL";
			case STATE_CANCEL:
				return "CANCEL";
			default:
				return "ERROR: nuknown state " + s;
		}
	}

	/**
	 * The canceller starts as the settings' canceller; setCanceller() can replace it later and
	 * pass the replacement to subtrees.
	 */
	public BuildCommandBase(CleanSettings cs) {
		cleanSettings = cs;
		canceller = cs.getCanceller();
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	private double[][][] coordinates;
	/**
	 * Batch added by the latest reportFilteredConformers() or copied from the fallback;
	 * coordinates and energies hold every conformer reported so far, in report order.
	 */
	private double[][][] lastCoordinates;
	private double[] energies;
	private double[] lastEnergies;

	public double[][][] getCoordinates() {
		return coordinates;
	}

	public double[] getEnergies() {
		return energies;
	}

	/**
	 * Results change only through build(), reportFilteredConformers() and doHyperfine(); this
	 * accessor and the Multiconformer mutators below all throw.
	 */
	public int getAtomCount() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Zero until the first successful report, because coordinates stays null until then.
	 */
	public int getConfCount() {
		if (coordinates == null) {
			return 0;
		}

		return coordinates.length;
	}

	/**
	 * Before any conformer is reported, coordinates is null and this throws NullPointerException;
	 * check getConfCount() first.
	 */
	public double[][] getCoordinates(int index) {
		return coordinates[index];
	}

	public void applyConfPerm(int[] perm) {
		throw new UnsupportedOperationException();
	}

	public void setCoordinates(double[][][] c) {
		throw new UnsupportedOperationException();
	}

	public void setEnergies(double[] e) {
		throw new UnsupportedOperationException();
	}

	public void removeConformer(int index) {
		throw new UnsupportedOperationException();
	}
	/**
	 * Handoff buffers that a subclass fills during invokeBuild() and that fillRawPool() drains and
	 * resets to null.
	 */
	private double[][][] lastReportedCoordinates = null;
	private double[] lastReportedEnergies = null;

	/**
	 * Accepts one batch per invokeBuild() cycle; a second call before fillRawPool() clears the
	 * buffer prints a warning and throws.
	 */
	protected void registerCoordinates(double crds[][][]) {
		if (lastReportedCoordinates != null) {
			System.err.println("WARNING: Multiple invocation of registerCoordinates()");
			throw new UnsupportedOperationException();
		}
		lastReportedCoordinates = crds;
	}

	protected void registerEnergies(double[] nrgs) {
		if (lastReportedEnergies != null) {
			System.err.println("WARNING: Multiple invocation of registerEnergies()");
			throw new UnsupportedOperationException();
		}
		lastReportedEnergies = nrgs;
		// The count check runs only if coordinates were registered first. Example: 5 coordinate
		// sets followed by 4 energies throws here; energies registered before coordinates are
		// never compared.
		if (lastReportedCoordinates != null && lastReportedCoordinates.length != lastReportedEnergies.length) {
			System.err.println("WARNING: Reported coordinate and energy count and mismatch.");
			throw new UnsupportedOperationException();
		}
	}
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	public double[][][] getMoreCoordinates() {
		// Exposes only the newest batch, and only after a successful build; a failed or cancelled
		// build leaves null here because setState() cleared it.
		if (getState() != STATE_SUCCES) {
			return null;
		}
		return lastCoordinates;
	}

	public double[] getMoreEnergies() {
		if (getState() != STATE_SUCCES) {
			return null;
		}
		return lastEnergies;
	}

	/**
	 * Moves the n lowest energy conformers of the filtered pool to the last reported conformers and appends them to the
	 * coordinates already reported.
	 */
	protected void reportFilteredConformers(int n) {

		// Precondition: n must not exceed the filtered pool size, because each iteration removes
		// index 0.
		debugPrintout dp = CleanArgs.getDebug();

		lastCoordinates = new double[n][][];
		lastEnergies = new double[n];

		// Sorting first makes remove(0) take the lowest energy each time; the taken conformers
		// leave the pool, so a later build reports new ones instead of repeating them.
		poolFilteredConformers.sortByEnergy();
		for (int i = 0; i < n; i++) {
			FragmentConformer fconf = poolFilteredConformers.remove(0);
			lastCoordinates[i] = fconf.getCoordinates();
			lastEnergies[i] = fconf.getEnergy();
		}
		// On the first report, coordinates and lastCoordinates become the same array object.
		// Otherwise the old entries come first: with 3 stored and n=2, the result has 5 entries,
		// and the new ones sit at indices 3 and 4.
		if (coordinates == null) {
			if (dp != null) {
				dp.println("coordinates = lastCoordinates");
			}
			coordinates = lastCoordinates;
			energies = lastEnergies;
		} else {
			if (dp != null) {
				dp.println("merge lasts");
			}
			if (coordinates.length != energies.length) {
				System.err.println("WARNING! coordinates-energy size inconsistency!");
			}
			double newcc[][][] = new double[coordinates.length + n][][];
			double newne[] = new double[energies.length + n];
			int k = 0;
			for (int i = 0; i < coordinates.length; i++) {
				newcc[k] = coordinates[i];
				newne[k++] = energies[i];
			}
			for (int i = 0; i < lastCoordinates.length; i++) {
				newcc[k] = lastCoordinates[i];
				newne[k++] = lastEnergies[i];
			}
			coordinates = newcc;
			energies = newne;
		}
	}
	/**
	 * Stores explicitly provided coordinates to be used by future conformer requests.
	 */
	private Vector registeredConformers = null;

	/**
	 * Explicit registration of fragments conformers. They are imported to the raw pool by the next fillRawPool() call.
	 * Use only if you know what you are doing!
	 */
	public void registerConformer(FragmentConformer f) {
		// Queued conformers go into whichever pool the next fillRawPool() call fills, after the
		// reported coordinates; the vector is emptied but kept.
		if (registeredConformers == null) {
			registeredConformers = new Vector();
		}
		registeredConformers.add(f);
	}

	/////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns: number of imported conformers.
	 */
	private int fillRawPool(FragmentPool pool) {
		// Returns how many conformers were imported in this call: reported coordinate sets plus
		// queued registered conformers. For example, 4 reported and 2 registered return 6, which
		// callInvokeBuild() uses as its success count.
		debugPrintout dp = CleanArgs.getDebug();
		if (dp != null) {
			dp.printB("fillRawPool(). Size before: " + pool.size());
		}
		// With nothing reported or queued, the result 0 makes callInvokeBuild() treat the run as
		// failed.
		if (lastReportedCoordinates == null && registeredConformers == null) {
			if (dp != null) {
				dp.println("no last reported");
			}
			return 0;
		}

		int n = 0;

		if (lastReportedCoordinates != null) {
			n = lastReportedCoordinates.length;

			for (int i = 0; i < lastReportedCoordinates.length; i++) {
				FragmentConformer fc = null;
				// Reported coordinates without energies are wrapped without an energy value.
				if (lastReportedEnergies == null) {
					fc = new FragmentConformer(getFragment(), lastReportedCoordinates[i]);
				} else {
					fc = new FragmentConformer(getFragment(), lastReportedCoordinates[i], lastReportedEnergies[i]);
				}
				pool.addConformer(fc);
			}
		}
		if (registeredConformers != null) {
			for (int j = 0; j < registeredConformers.size(); j++) {
				pool.addConformer((FragmentConformer) registeredConformers.get(j));
			}
			n += registeredConformers.size();
			// Emptied so the same registered conformers are not imported again on the next fill.
			registeredConformers.removeAllElements();
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("Additional registered conformers added");
			}
		}


		if (dp != null) {
			pool.printout("Last repored coordinates (" + pool.size() + ")", dp);
		}
		// Clearing the buffers lets the next invokeBuild() register again without tripping the
		// multiple-invocation check.
		lastReportedCoordinates = null;
		lastReportedEnergies = null;
		return n;
	}

	/////////////////////////////////////////////////////////////////////////////
	private int stateLastInvokeBuild = STATE_CREATED;
	/**
	 * Effort of the last invokeBuild(); a failed run is retried only with an effort that allows
	 * something this one did not.
	 */
	private BuildEffort lastInvokeBuildEffort = null;

	protected int getStateLastInvokeBuild() {
		return stateLastInvokeBuild;
	}

	/**
	 * Returns the number of conformers imported, or 0 when the call is skipped or fails. When
	 * cancellation is seen after invokeBuild(), it returns the STATE_CANCEL value instead of a
	 * count.
	 */
	protected int callInvokeBuild(int expectedConformers, BuildEffort effort, boolean needAdditionalConfs) {

		debugPrintout dp = CleanArgs.getDebug();
		if (dp != null) {
			dp.printB("callInvokeBuild( " + expectedConformers + "," + effort.toString() + ")");
		}
		// Once a run has been cancelled, every later call returns 0 without invoking the builder
		// again.
		if (stateLastInvokeBuild == STATE_CANCEL || effort.isCancelled()) {
			if (dp != null) {
				dp.println("return state cancelled");
			}
			return 0;
		}

		// Example: a run that failed with optimization only is retried when the new effort adds
		// MD, but the same effort again returns 0 at once.
		if (stateLastInvokeBuild == STATE_FAIL && !lastInvokeBuildEffort.isNarrowerThan(effort)) {
			if (dp != null) {
				dp.println("return fail. previous failed on " + lastInvokeBuildEffort.toString());
			}
			return 0;
		}
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("Pools state", poolStateToString());
		}
		stateLastInvokeBuild = invokeBuild(expectedConformers, effort);
		lastInvokeBuildEffort = effort;

		if (stateLastInvokeBuild == STATE_CANCEL || effort.isCancelled()) {
			if (dp != null) {
				dp.println("Cancelled");
			}
			return STATE_CANCEL;
		}

		int n = 0;
		//// Run Filling
		if (skipProxBlenEqCheck) {
			n = fillRawPool(poolFilteredConformers);
		} else {
			n = fillRawPool(poolRawGeneratedConformers);
		}
		// A FAIL state or zero imported conformers both count as failure; conformers already added
		// to a pool stay there.
		if (stateLastInvokeBuild == STATE_FAIL || n == 0) {
			if (dp != null) {
				dp.println("Fail: state=" + stateLastInvokeBuild + " n=" + n);
			}
			return 0;
		}
		////////////
		if (skipProxBlenEqCheck) {
			return n;
		}
		// Duplicates are judged by the energy window and minimum RMSD, and only within the raw
		// pool.
		int nn = poolRawGeneratedConformers.removeDuplicates(this, null, getDenergyLimit(), getMinRMSD(), cleanSettings);
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("Removed " + nn + " duplicates from raw pool");
		}
		// Sorted so filterSteric sees the lowest energies first; it sends each raw conformer to
		// the filtered pool or to a soft, hard or stereo error pool. Its limit is
		// expectedConformers only when no extra conformers are wanted and the filtered pool
		// optimizes on addition; otherwise it is -1.
		poolRawGeneratedConformers.sortByEnergy();
		///// Prefilter

		poolRawGeneratedConformers.filterSteric(poolFilteredConformers,
			poolSoftErrorBeforeOptimization, poolHardError, poolStereoError, effort.canceller,
			(!needAdditionalConfs && poolFilteredConformers.getOptimizeOnAddon()) ? expectedConformers : -1, cleanSettings);

		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("Pools state", poolStateToString());
		}

		return n;
	}
	/////////////////
	private boolean fallbackEnabled = true;
	/**
	 * Once set, every later build() skips this command's own generation and takes its results from
	 * this command.
	 */
	private BuildCommandBase fallbackCommand = null;
	/**
	 * Set by build() when it fails without any coordinates and the effort allows fallback; cleared
	 * only when a fallback command is created.
	 */
	boolean requestFallback = false;

	/**
	 * Called on the newly created fallback so that it cannot spawn a fallback of its own.
	 */
	public void disableFallback() {
		if (CleanArgs.verboseLevel > 0) {
			CleanArgs.verbose("Disable fallback.");
		}
		fallbackEnabled = false;
	}

	/**
	 * Lines are separated by <BR> to match the other verbose output; a pool not yet created prints
	 * as NULL.
	 */
	public String poolStateToString() {
		StringBuilder sb = new StringBuilder();

		sb.append("poolFiltered: ").append(poolFilteredConformers == null ? "NULL" : poolFilteredConformers.size() + " conf");
		sb.append("<BR>");
		sb.append("poolRawGenerated: ").append(poolRawGeneratedConformers == null ? "NULL" : poolRawGeneratedConformers.size() + " conf");
		sb.append("<BR>");
		sb.append("poolSoftEBefore:  ").append(poolSoftErrorBeforeOptimization == null ? "NULL" : poolSoftErrorBeforeOptimization.size() + " conf");
		sb.append("<BR>");
		sb.append("poolSoftEAfter:   ").append(poolSoftErrorAfterOptimization == null ? "NULL" : poolSoftErrorAfterOptimization.size() + " conf");
		sb.append("<BR>");
		sb.append("poolHardE:        ").append(poolHardError == null ? "NULL" : poolHardError.size() + " conf");
		sb.append("<BR>");
		sb.append("poolStereoE:      ").append(poolStereoError == null ? "NULL" : poolStereoError.size() + " conf");

		return sb.toString();
	}

	abstract boolean hasDirectBuildChildFailed();

	/**
	 * Follows the fallback chain, so the answer comes from the command that actually builds.
	 */
	protected boolean hasDirectFragmentBuildChildFailed_0() {
		if (fallbackCommand != null) {
			return fallbackCommand.hasDirectFragmentBuildChildFailed_0();
		} else {
			return hasDirectBuildChildFailed();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//////////  Filling of FragmentPools  //////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	FragmentPool poolRawGeneratedConformers = null; // Only builderGenerated raw conformers
	/**
	 * Holds conformers that passed filtering; reportFilteredConformers() removes the ones it
	 * reports.
	 */
	FragmentPool poolFilteredConformers = null;

	/**
	 * Error pools collect conformers rejected by filterSteric; the stereo pool is created only
	 * when the fragment has specified stereo.
	 */
	FragmentPool poolSoftErrorBeforeOptimization = null;
	FragmentPool poolSoftErrorAfterOptimization = null;
	FragmentPool poolHardError = null;
	FragmentPool poolStereoError = null;
	/**
	 * Shared with the Fragment, the pools, duplicate removal and any fallback command created by
	 * build().
	 */
	CleanSettings cleanSettings = null;

	/**
	 * Must return with the resulting build state.
	 */
	protected abstract int fetchCoordinates(int expectedConformers, boolean reportAll,
		boolean flushPreselect, boolean optimizeAll, debugPrintout dp, BuildEffort effort);

	/**
	 * Runs the subclass generator. It hands results back through
	 * registerCoordinates()/registerEnergies() and returns one of the STATE_ values.
	 */
	abstract int invokeBuild(int expectedConformers, BuildEffort effort);

	/** * BUILD RELATED FUNCTIONS */
	public int build(int n, BuildEffort be) {
		// Shorthand that reports at most n conformers with flushPreselect and optimizeAll off.
		return build(n, false, false, false, be);
	}

	/**
	 * Returns the final state. On success, up to expectedConformers new conformers (all of them if
	 * reportAll) are appended to coordinates, and the same batch is available from
	 * getMoreCoordinates().
	 */
	public int build(int expectedConformers, boolean reportAll, boolean flushPreselect, boolean optimizeAll, BuildEffort effort) {
		buildInProgress = true;
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("build( " + expectedConformers + ", ... )", "expectedConformers=" + expectedConformers + "<BR>" +
				"reportAll=" + reportAll + "<BR>" +
				"flushPreselect=" + flushPreselect + "<BR>" +
				"optimizeAll=" + optimizeAll + "<BR>" +
				"effort=" + effort.toString());
		}

		debugPrintout dp = CleanArgs.getDebug();
		// Starting at FAIL gives every early return a failure state and drops the previous batch.
		setState(STATE_FAIL);

		if (canceller != null && canceller.isCancelled()) {
			setState(STATE_CANCEL);
			// The flag must be cleared before getState(), which would otherwise throw.
			buildInProgress = false;
			return getState();
		}

		// -1 means no limit; a nonnegative value is a budget spent one per call. For example, 2
		// allows two builds, and the third returns FAIL and records an instrumentation flag if
		// instrumentation is present.
		if (maxBuildCounter >= 0) {
			if (maxBuildCounter == 0) {
				if (dp != null) {
					dp.println("MAXBUILDCOUNTER=0, report fail");
				}
				if (cleanSettings.getInst() != null) {
					cleanSettings.getInst().addFlag(new Instrumentation.MaxBuildCounterReachedFlag());
				}
				setState(STATE_FAIL);
				buildInProgress = false;
				return getState();
			}
			maxBuildCounter--;

			if (dp != null) {
				dp.println("MAXBUILDCOUNTER=" + maxBuildCounter);
			}

		}
		int eLevel = 0;
		long et = 0;
		if (dp != null) {
			eLevel = dp.beginGroup();
			dp.incLevel(U.calcClassShortName(this));
			et = System.currentTimeMillis();
		}

		if (fallbackCommand == null) { // Invoke filter only if no fallback is applied yet
			// Pools are created on the first build and reused, so the filtered pool's optimization
			// setup reflects only the first call's optimizeAll.
			if (poolFilteredConformers == null) {
				poolFilteredConformers = new FragmentPool(getFragment(), optimizeAll && !getSkipProxBlenEqCheck(),
					getOptLimit(), optimizeAll && !getSkipProxBlenEqCheck(), getDenergyLimit(), getMinRMSD(), true);
			}
			if (poolRawGeneratedConformers == null) {
				poolRawGeneratedConformers = new FragmentPool(getFragment());
			}
			if (getFragment().isStereoSpecified() && poolStereoError == null) {
				poolStereoError = new FragmentPool(getFragment());
			}
			int state = STATE_FAIL;
			// On this path, success simply means callInvokeBuild() returned a positive number.
			if (getSkipProxBlenEqCheck()) {
				if (CleanArgs.doVerbose()) {
					CleanArgs.verbose("Skip checks, call invoke build directly");
				}
				int res = callInvokeBuild(expectedConformers, effort, reportAll);
				if (res > 0) {
					state = STATE_SUCCES;
				} else {
					state = STATE_FAIL;
				}
			} else {
				state = fetchCoordinates(
					expectedConformers, reportAll, flushPreselect, optimizeAll, dp, effort);
			}
			setState(state);
			// All filtered conformers are reported if reportAll is set; otherwise at most
			// expectedConformers. For example, a pool of 12 with 5 expected reports 5, and 7
			// remain for later calls.
			if (state == STATE_SUCCES) {
				int reportConf = poolFilteredConformers.size();
				poolFilteredConformers.sortByEnergy();
				if (!reportAll && reportConf > expectedConformers) {
					reportConf = expectedConformers;
				}
				if (CleanArgs.doVerbose()) {
					CleanArgs.verbose("Report filtered conformers " + reportConf);
				}
				reportFilteredConformers(reportConf);
			}

			// Request fallback
			if (state == STATE_FAIL && (getCoordinates() == null || getCoordinates().length == 0)) {
				if (CleanArgs.doVerbose()) {
					CleanArgs.verbose("Fail before any valid structure");
				}
				// Only records the request; the fallback command is created further down, after
				// the cancellation check.
				if (effort.isAllowFusebuildFB()) {
					if (CleanArgs.doVerbose()) {
						CleanArgs.verbose("Effort enables fallback, sign require. FallbackEnabled=" + fallbackEnabled);
					}
					requestFallback = true;
				} else {
					if (CleanArgs.doVerbose()) {
						CleanArgs.verbose("Effort disables fallback.");
					}
				}
			}
		} else {
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("Fallback required, skip fetchCoordinates");
			}
		}
		// Checked again after generation so a cancelled build does not go on to create or run a
		// fallback.
		if (canceller != null && canceller.isCancelled()) {
			setState(STATE_CANCEL);
			buildInProgress = false;
			return getState();
		}
		// Process fallback request
		if (requestFallback && fallbackEnabled) {
			if (CleanArgs.verboseLevel > 0) {
				CleanArgs.verbose("Processing fallback request.");
			}
			// If a direct fragment build child has already failed, no direct-build fallback is
			// tried, and requestFallback stays set.
			if (!hasDirectFragmentBuildChildFailed_0()) {
				if (CleanArgs.verboseLevel > 0) {
					CleanArgs.verbose("Fallback situation in structure: ");
					try {
						// The SMILES printing is diagnostic only; its exceptions are caught so
						// that they never stop the fallback.
						CleanArgs.verbose(getOrigMol().getOriginalMolCopy().toFormat("smiles"));
					} catch (Exception e) {
						System.err.println("Structure print failed.");
						if (e.getMessage() != null) {
							System.err.println("Exception: " + e.getMessage());
						}
						e.printStackTrace();
					}
					CleanArgs.verbose("Actual fragment: ");
					try {
						CleanArgs.verbose(getFragment().getFragMol().getOriginalMolCopy().toFormat("smiles"));
					} catch (Exception e) {
						System.err.println("Structure print failed.");
						if (e.getMessage() != null) {
							System.err.println("Exception: " + e.getMessage());
						}
						e.printStackTrace();
					}
				}

				requestFallback = false;
				if (dp != null) {
					dp.printBC("Create fallback command");
				}
				// The fallback covers the same atoms, anchor atoms, non-anchor atoms, molecule and
				// stereo as this command.
				BuildSequence.BuildFrag bfr = new BuildSequence.BuildFrag(new IntSet(getCommand().getAtoms()), new IntSet(getCommand().getAnchAtoms()), new IntSet(getCommand().getNonAnchAtoms()), getCommand().getMol(), getCommand().getWholeStereo());
				if (dp != null) {
					dp.printBC("Create build command");
				}
				fallbackCommand = FragClean.createDirectBuildCommand(null, cleanSettings, bfr, getCommand().getMol(), dp);
				fallbackCommand.disableFallback();
				if (fallbackCommand == null) {
					if (CleanArgs.verboseLevel > 0) {
						CleanArgs.verbose("Fallback command not created.");
					}
					setState(STATE_FAIL);
					buildInProgress = false;
					return getState();
				}
			} else {
				if (CleanArgs.verboseLevel > 0) {
					CleanArgs.verbose("Will not fall back to direct build: direct fragment build child failed");
				}
				if (dp != null) {
					dp.printBC("No fall back to direct build");
				}
			}
		}
		// Results are replaced wholesale by the fallback's, and its returned state becomes this
		// command's state; a FAIL or CANCEL there also clears the copied batch.
		if (fallbackCommand != null) {
			int re = fallbackCommand.build(expectedConformers, reportAll, flushPreselect, optimizeAll, effort);
			coordinates = fallbackCommand.getCoordinates();
			energies = fallbackCommand.getEnergies();
			lastCoordinates = fallbackCommand.getMoreCoordinates();
			lastEnergies = fallbackCommand.getMoreEnergies();
			setState(re);
		}

		// Cleared before the debug block because getStateString() and getMoreCoordinates() call
		// getState().
		buildInProgress = false;
		if (dp != null) {
			dp.decLevel();
			dp.println("<B>" + getStateString() + "</B> in <B>" + (System.currentTimeMillis() - et) + "</B> ms");
			if (getState() == STATE_SUCCES) {
				getFragment().getFragMol().place3DApplets("All coordinates", getCoordinates(), null);
				if (getCoordinates().length != getMoreCoordinates().length) {
					getFragment().getFragMol().place3DApplets("More coordinates", getMoreCoordinates(), null);
				}
			}
			dp.endGroup(eLevel);
		}
		return getState();
	}
	//////////////////////////////////////////////////////////////////////////

	public int doHyperfine() {
		// Refines the current conformers. Each one is repeatedly run through controlled MD and a
		// tight optimization; results that are new by minrmsd are kept, and an equivalent result
		// with lower energy replaces the stored one. On completion, the kept set replaces
		// coordinates and energies; coordinates must be non-null on entry.
		VerbosePrinter hypo = cleanSettings.getVerbosePrinter("Hyperfine", false);
		MolExporter mef = null;	 // Exporter File writer for debug puproses


		// Cleared so getMoreCoordinates() does not return a batch from before refinement.
		lastCoordinates = null;
		lastEnergies = null;
		Fragment frag = getFragment();
		myMolecule origmol = frag.getFragMol();
		Vector vcc = new Vector();
		Vector venergy = new Vector();

		debugPrintout dp = CleanArgs.getDebug();
		double c[][][] = getCoordinates();
		if (hypo != null) {
			hypo.print("Entering hyperfine with " + c.length + " conformers");
		}
		// Energies of the starting conformers, used only in progress messages.
		double[] e = frag.calcDreiding(c);
		for (int i = 0; i < c.length; i++) {
			VerbosePrinter ssp = null;
			if (hypo != null) {
				ssp = hypo.incDetail("Process conformer " + i + " E=" + e[i]);
			}
			if (dp != null) {
				origmol.place3DApplet("Conformer " + i + " E=" + e[i], c[i]);
			}
			if (mef != null) {
				Molecule mtmp = origmol.getOriginalMolCopy().cloneMolecule();
				mtmp.setProperty("CLEAN3D.HYPERFINE", "Original conformer " + i + " with energy " + e[i]);
				ConformersDescriptor.writeCoords(mtmp, c[i]);
				try {
					mef.write(mtmp);
				} catch (Exception mefe) {
					System.err.println("Unable to append to file");
				}
			}
			// Keeps running while the last checked conformer was new, or fewer than 4 runs passed since the last new one
			boolean newconf = false;
			int cadv = 0;
			// Example: if runs 1 to 3 find only known structures and run 4 finds a new one, cadv
			// resets to 0 and at least four more runs follow. A run that does not converge still
			// counts but leaves newconf unchanged.
			while (newconf || cadv < 4) {
				cadv++;
				// Every run starts from a copy of the original conformer, not from the previous
				// run's result.
				double[][] cmd = U.clone(c[i]);
				if (ssp != null) {
					ssp.print("Run MD #" + cadv);
				}
				frag.runControlledMD(cmd, cleanSettings.getHyperfineMDSterpCount(), cleanSettings.getHyperfineMDTemperature(), cleanSettings);
				if (mef != null) {
					Molecule mtmp = origmol.getOriginalMolCopy().cloneMolecule();
					mtmp.setProperty("CLEAN3D.HYPERFINE", "After MM returnerd");
					ConformersDescriptor.writeCoords(mtmp, cmd);
					try {
						mef.write(mtmp);
					} catch (Exception mefe) {
						System.err.println("Unable to append to file");
					}
				}
				if (ssp != null) {
					ssp.print("MD returned. E=" + frag.calcDreiding(cmd));
				}
				// Uses the tighter of 0.0001 and the configured final-optimization limit; a table
				// value of 0.001 would leave 0.0001.
				double opl = 0.0001;
				double ol = CleanArgs.OPT_LIMITS_VALUES[cleanSettings.getOptLimitFinalopt()];
				if (ol < opl) {
					opl = ol;
				}
				if (ssp != null) {
					ssp.print("Optimize with limit=" + opl);
				}
				boolean converged = frag.optimizeDreiding(cmd, opl);
				if (!converged) {
					if (ssp != null) {
						ssp.print("Optimizer not converged.");
					}
					continue;
				}
				if (mef != null) {
					Molecule mtmp = origmol.getOriginalMolCopy().cloneMolecule();
					mtmp.setProperty("CLEAN3D.HYPERFINE", "After optimized. Converged=" + converged);
					ConformersDescriptor.writeCoords(mtmp, cmd);
					try {
						mef.write(mtmp);
					} catch (Exception mefe) {
						System.err.println("Unable to append to file");
					}
				}

				double ce = frag.calcDreiding(cmd);
				if (ssp != null) {
					ssp.print("Optimized. E=" + ce);
				}
				if (dp != null) {
					origmol.place3DApplet("After OPT E=" + ce, cmd);
				}
				// Cancellation returns at once: coordinates keep their pre-refinement values, and
				// the structures found so far are discarded.
				if (canceller != null && canceller.isCancelled()) {
					if (hypo != null) {
						hypo.print("CANCEL, return");
					}
					//leave the for loops as well,
					if (mef != null) {
						try {
							mef.close();
						} catch (Exception mefe) {
							System.err.println("Unable to close MolExproter.");
						}
					}
					setState(STATE_CANCEL);
					return getState();
				}

				if (ssp != null) {
					ssp.print("Check for equivalences");
				}
				// Only the first equivalent stored structure is compared, and the loop stops
				// there.
				newconf = true;
				int k = 0;
				for (; k < vcc.size(); k++) {
					boolean eq = frag.isEquivalent(cmd, (double[][]) vcc.get(k), minrmsd);
					if (!eq) {
						continue;
					}
					double ee = ((Double) venergy.get(k)).doubleValue();
					if (ssp != null) {
						ssp.print("Equivalent with previously found #" + k + " previous E=" + ee + " new E=" + ce);
					}
					newconf = false;
					boolean repl = false;
					if (ee > ce) {
						repl = true;
						vcc.set(k, cmd);
						venergy.set(k, new Double(ce));
						if (ssp != null) {
							ssp.print("Overwritten previous with smaller energy new");
						}
					}
					break;
				}
				if (newconf) {
					vcc.add(cmd);
					venergy.add(new Double(ce));
					// A new structure resets the counter, which extends the search around this
					// starting conformer.
					cadv = 0;
					if (ssp != null) {
						ssp.print("New conformer; add as " + vcc.size());
					}
				}
			}
		}
		// Conformers are kept in discovery order, and the energies are recalculated for the whole
		// set rather than taken from venergy.
		this.coordinates = new double[vcc.size()][][];
		for (int i = 0; i < vcc.size(); i++) {
			coordinates[i] = (double[][]) vcc.get(i);
		}
		energies = frag.calcDreiding(coordinates);
		if (dp != null) {
			dp.decLevel();
			frag.getFragMol().place3DApplets("Results", coordinates, null);
		}
		if (hypo != null) {
			hypo.print("Hyperfine done. Generated " + vcc.size() + " coordinates");
		}

		if (mef != null) {
			try {
				mef.close();
			} catch (Exception mefe) {
				System.err.println("Unable to close MolExproter.");
			}
		}



		// The state is left as it was before refinement unless cancellation set it.
		return getState();

	}

	//////////////////////////////////////////////////////////////////////////
	//// Progress Measurement
	abstract void initProgressMonitor();

	/**
	 * initProgressMonitor() runs first, then pm is split between the subtrees and this command,
	 * whose own weight takes the last slot. Each subtree needs a weight in subtreeWeights at the
	 * same index.
	 */
	public void setProgressMonitor(ProgressMonitor pm) {
		this.pm = pm;
		initProgressMonitor();
		if (subtrees != null) {
			int n = 1 + subtrees.size();
			double wgl[] = new double[n];
			wgl[n - 1] = ownWeight;
			for (int i = 0; i < n - 1; i++) {
				wgl[i] = ((Double) subtreeWeights.get(i)).doubleValue();
			}
			ProgressMonitor pml[] = ProgressTools.forkPM(pm, wgl, null);
			ownpm = pml[n - 1];
			for (int i = 0; i < n - 1; i++) {
				((BuildCommand) subtrees.get(i)).setProgressMonitor(pml[i]);
			}
		}
	}
	//////////////////////////////////////////////////////////////////////////
	/// Helper flag to the body of build  - do no let to build an unlimited amount of commands
	private int maxBuildCounter = -1;
	/// Helper variable
	private ProgressMonitor pm = null;
	/// Own share of the forked progress monitor
	private ProgressMonitor ownpm = null;
	///////////////////////////////////////////////////////////
	//// Helper progress measurement variables
	private Vector subtreeWeights = new Vector();
	private double ownWeight;

	//////////////////////////////////////////////////////////////////////////
	///////////// Cancel Related Function   //////////////////////////////////
	private SimpleCanceller canceller = null;

	/**
	 * The same canceller is passed down to every subtree, which passes it to its own subtrees in
	 * turn.
	 */
	public void setCanceller(SimpleCanceller canceller) {
		this.canceller = canceller;
		if (subtrees != null) {
			for (int i = 0; i < subtrees.size(); i++) {
				((BuildCommand) subtrees.get(i)).setCanceller(this.canceller);
			}
		}
	}

	/**
	 * When cancellation is seen, it also sets the state to CANCEL, which drops the last batch; the
	 * build-in-progress flag is not consulted.
	 */
	public boolean isCancelled() {
		if (canceller != null && canceller.isCancelled()) {
			if (CleanArgs.verboseLevel > 0) {
				CleanArgs.verbose("Cancelled");
			}
			setState(STATE_CANCEL);
			return true;
		}
		return false;
	}

	public SimpleCanceller getCanceller() {
		return canceller;
	}
	/////////////////////////////////////////////////////////////////////////
	/// Tree related items
	private BuildCommand parentCommand = null;

	/**
	 * A second call prints an error but still replaces the parent.
	 */
	protected void setParentCommand(BuildCommand pc) {
		if (parentCommand != null) {
			System.err.println("ERROR! Reinvoking setParentCommand()");
		}
		parentCommand = pc;
	}

	public BuildCommand getParentCommand() {
		return parentCommand;
	}
	/////////////////////////////////////////////////////////////////////////////
	////////////////////                DEPTH OF BUILD /////////////////////////
	/////////////////////////////////////////////////////////////////////////////
	Vector subtrees = new Vector();

	/**
	 * Order matters: setProgressMonitor() pairs each subtree with the weight at the same index.
	 */
	protected void addSubtree(BuildCommand ss) {
		subtrees.add(ss);
	}
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////

	public static class BuildEffort implements SimpleCanceller {

		/**
		 * Set by the public constructor to a fresh pair that shares this effort's canceller;
		 * efforts from the protected constructor take whatever pair is passed in.
		 */
		public BuildEffort LIGHTEST;  // nothing allowed
		public BuildEffort HEAVYEST; // everything allowed
		//.....................
		private boolean allowNewBuildRun = false;
		private boolean allowFusebuildFB = false;
		private boolean allowOptimization = false;
		private boolean allowMD = false;
		//.....................
		private SimpleCanceller canceller = null;

		/**
		 * Besides configuring this effort, it builds all-false and all-true presets through the
		 * protected constructor, which creates no further presets, and wires each preset to point
		 * at both.
		 */
		public BuildEffort(boolean newBuild, boolean opt, boolean md, boolean fallb, SimpleCanceller canceller) {
			this(newBuild, opt, md, fallb, canceller, null, null);
			LIGHTEST = new BuildEffort(false, false, false, false, canceller, null, null);
			HEAVYEST = new BuildEffort(true, true, true, true, canceller, null, null);
			LIGHTEST.LIGHTEST = LIGHTEST;
			LIGHTEST.HEAVYEST = HEAVYEST;
			HEAVYEST.LIGHTEST = LIGHTEST;
			HEAVYEST.HEAVYEST = HEAVYEST;
		}

		protected BuildEffort(boolean newBuild, boolean opt, boolean md, boolean fallb, SimpleCanceller canceller, BuildEffort lightest, BuildEffort heavyest) {
			allowMD = md;
			allowNewBuildRun = newBuild;
			allowOptimization = opt;
			// the fallback flag is ignored; fallback stays disabled
			allowFusebuildFB = false;
			this.canceller = canceller;
			this.LIGHTEST = lightest;
			this.HEAVYEST = heavyest;
		}

		/**
		 * Always permits rethrowing, whatever the flags.
		 */
		public boolean isAllowReThrow() {
			return true;
		}

		public boolean isAllowMD() {
			return allowMD;
		}

		public boolean isAllowNewBuildRun() {
			return allowNewBuildRun;
		}

		public boolean isAllowOptimization() {
			return allowOptimization;
		}

		public boolean isAllowFusebuildFB() {
			return allowFusebuildFB;
		}

		@Override
		public String toString() {
			String ret = "";
			// equals compares only the four flags, so any effort with matching flags gets the
			// label, not only the preset objects themselves.
			if (equals(HEAVYEST)) {
				ret += "HEAVYEST: ";
			}
			if (equals(LIGHTEST)) {
				ret += "LIGHTEST: ";
			}
			if (isAllowOptimization()) {
				ret += "+optimization ";
			}
			if (isAllowMD()) {
				ret += "+MD ";
			}
			if (isAllowFusebuildFB()) {
				ret += "+FusebuildFB ";
			}
			if (isAllowNewBuildRun()) {
				ret += "+NewBuildRun ";
			}
			return ret;
		}

		/**
		 * True when test allows at least one capability this effort lacks. Examples: {opt} vs
		 * {opt, MD} gives true; {opt, MD} vs {opt} gives false; {MD} vs {opt} also gives true.
		 */
		public boolean isNarrowerThan(BuildEffort test) {
			if (!isAllowMD() && test.isAllowMD()) {
				return true;
			}
			if (!isAllowNewBuildRun() && test.isAllowNewBuildRun()) {
				return true;
			}
			if (!isAllowOptimization() && test.isAllowOptimization()) {
				return true;
			}
			if (!isAllowFusebuildFB() && test.isAllowFusebuildFB()) {
				return true;
			}
			return false;
		}

		///////////// HASH ///////////////////////////////////////////////////
		@Override
		public int hashCode() {
			// Built from the same four flags that equals compares; the canceller and the presets
			// are ignored.
			int hash = 7;
			hash = 79 * hash + (this.allowNewBuildRun ? 1 : 0);
			hash = 79 * hash + (this.allowOptimization ? 1 : 0);
			hash = 79 * hash + (this.allowMD ? 1 : 0);
			hash = 79 * hash + (this.allowFusebuildFB ? 1 : 0);
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof BuildEffort)) {
				return false;
			}
			BuildEffort be = (BuildEffort) o;
			if (isAllowMD() != be.isAllowMD()) {
				return false;
			}
			if (isAllowNewBuildRun() != be.isAllowNewBuildRun()) {
				return false;
			}
			if (isAllowOptimization() != be.isAllowOptimization()) {
				return false;
			}
			if (isAllowFusebuildFB() != be.isAllowFusebuildFB()) {
				return false;
			}
			return true;
		}

		/**
		 * A null canceller means never cancelled; callInvokeBuild() checks this as well as the
		 * state of the last run.
		 */
		public boolean isCancelled() {
			if (canceller == null) {
				return false;
			}
			return canceller.isCancelled();
		}
	}
}
