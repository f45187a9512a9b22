package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.BuildSequence.Build;
import beldetia.marvin.modelling.build.BuildSequence.BuildFrag;
import beldetia.marvin.modelling.build.BuildSequence.BuildFuse;
import beldetia.marvin.modelling.build.BuildSequence.ProxyBuild;
import beldetia.marvin.modelling.build.BuildSequence.SimpleBuild;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.interfacing.CalculationAbortedException;
import beldetia.marvin.modelling.interfacing.CalculationFailedException;
import beldetia.marvin.modelling.interfacing.CalculationInput;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.marvin.modelling.interfacing.MultipleConformersResultImpl;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.MultiConformerImpl;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Clean3D;

import java.util.Vector;

/**
 * Functions for building. 
 */
public class FragClean {

	/**Thread local stores the constructed proxy targets.*/
	static ThreadLocal<Vector<BuildCommand>> proxyTargetsTL = 
		new ThreadLocal<Vector<BuildCommand>>() {
		@Override
		protected Vector<BuildCommand> initialValue() {
			return new Vector<BuildCommand>();
		}
	};

	public static MultipleConformerResult startCleanOnSingleFragment(CalculationInput input, 
				CleanSettings settings, boolean singleConfCall) throws CalculationFailedException, CalculationAbortedException {
		int generatedConfCount, resultLen;
		
		CxnMoleculeInput inp = (CxnMoleculeInput) input;
		Fragment frag0 = inp.getSelMolFrag(true, settings);

		StereoCriteriaList stereo = frag0.getStereo();
		
		VerbosePrinter vp = settings.getVerbosePrinter("startCleanOnSingleFragment()");
		
		debugPrintout debug = CleanArgs.getDebug();
		
		// The proxy target cache is per thread and cleared before each run, so build commands from
		// a previous molecule are never reused.
		getProxyTargets().clear();
		
		generatedConfCount = settings.getGeneratedConformerCount();
		int reportedConfCount = settings.getReportedConformerCount();
		// A single-conformer call reports only the best conformer, whatever the settings ask for.
		if (singleConfCall)
			reportedConfCount = 1;

		if (vp!=null) 
			vp.print("Init fragment build tree");
		
		if (debug != null)
			debug.incLevel("Init fragment build tree");
		
		if (CleanArgs.doVerbose()) {
			CleanArgs.verboseInc("Stereo requirements for fragment");
			if (stereo != null)
				for (int i = 0; i < stereo.getSize(); i++)
					CleanArgs.verbose(stereo.get(i).toString());
			CleanArgs.verboseDec("");
		}
			
		if (debug != null) {
			if (debug != null) 
	            debug.println("Debug null " + (CleanArgs.getDebug() == null));
			
			myMolecule m = frag0.getFragMol();
			m.placeApplet("Molecule");

	        if (debug != null) 
	            debug.println("Debug null " + (CleanArgs.getDebug() == null));
			
			debug.incLevel("Molecule details");

	        if (debug != null) 
	            debug.println("Debug null " + (CleanArgs.getDebug() == null));

			// Dump the molecule
			m.printout(debug);

	        if (debug != null) 
	            debug.println("Debug null " + (CleanArgs.getDebug() == null));

			debug.decLevel();
		}
		if (debug != null) 
			debug.println("Invoke BuildSequence constructor");
	    
			BuildSequence buildSequence = new BuildSequence(frag0.getFragMol(), stereo, settings, true);
			if (debug != null) 
				debug.printBC("Build seq -> build tree");
			
			BuildCommand root = createRootBuildCommand(
					buildSequence.getTree(), settings, frag0.getFragMol(), debug);

		if (debug != null)
			debug.decLevel();

		if (Clean3D.OPT_DEBUG_SKIPBUILD) {
			throw new CalculationFailedException();
		}

		if (debug != null) 
			debug.printBC("Start cleaning");
	
		// Only the root may fall back to the fast mode; the limits below set the final-stage
		// criteria for the whole tree.
		root.canFallFAST = true;
		root.setUseHBonds(true);
		root.setMinRMSD(settings.getFinalRMSDLimit());
		root.setDenergyLimit(settings.getFinalDEnergy());
		root.setOptLimit(settings.getOptLimitFinaloptValue());

		if (debug != null) 
			debug.println("Invoke startBuild in subtree");
		
		BuildCommandBase.BuildEffort effort =
				new BuildCommandBase.BuildEffort(false, false, false, false, settings.getCanceller());
		int r = root.build(
				generatedConfCount, false, false, true, effort.HEAVYEST);
		
		// 3: cancelled, 2: failed, 1: ok
		if (r == 3) {
			throw new CalculationAbortedException();
		} 
		if (r == 2) {
			throw new CalculationFailedException();
		}
		
		if (r == 1 && settings.isOptionHyperfineGiven()) {
			root.doHyperfine();
		}
		
		MultiConformerImpl mco = new MultiConformerImpl();
		mco.setCoordinates(root.getCoordinates());
		mco.setEnergies(root.getEnergies());
		// Sorting before the reorder puts the lowest-energy conformers first, so truncating to
		// resultLen keeps the best ones.
		mco.sortByEnergy();
		double[][][] coords = mco.getCoordinates();
		
		// Get atom list (should be the same set as the molecule atom count)
		int []ci = root.getAtomList();
		
		// Adjust coordinate list
		double [][][] newCoords = new double[coords.length][][];
		
		for (int i = 0; i < newCoords.length; i++) {
			newCoords[i] = new double[coords[i].length][];
			// Each conformer must have exactly one coordinate per build atom; otherwise the index
			// map below would not line up.
			if (coords[i].length != ci.length) {
				throw new UnsupportedOperationException();
			}
			for (int j = 0; j < newCoords[i].length; j++) {
				// Scatters from build order into molecule order: coordinate j belongs to atom
				// ci[j]. Example: ci = {2,0,1} puts coords[i][0] at index 2.
				newCoords[i][ci[j]] = coords[i][j];
			}
		}
		
		double [] energies = mco.getEnergies();

		// Evaluate conformer count
		resultLen = coords.length;
		// A reported count of 0 or less means all generated conformers are reported.
		if (reportedConfCount > 0)
			resultLen = Math.min(reportedConfCount, newCoords.length);
		
		// Create result object
		MultipleConformersResultImpl result = 
				new MultipleConformersResultImpl(input, newCoords, energies, inp.getAtomCount(), resultLen);

				
		if (vp != null) {
			vp.close();
		}
				
		return result;
	}
    
    /**
     * @return the proxyTargets created currently for the processed molecule
     */
    public static Vector<BuildCommand> getProxyTargets() {
        return proxyTargetsTL.get();
    }
    
	/**
	 * Factory function for building proxy command objects. These objects actually use 
	 * another command object  for the build to go on, if a proxy for that target has yet to
	 * be created a new target object will be created using FragClean.createBuildCommand() 
	 * (and this will be saved in the 'proxyTargets' Vector for later use). 
	 * 
	 * It will then construct a proxy for the target according to the given ProxyBuild instance.
	 * 
	 * @param command The parent of BuildCommandProxy
	 * @param set     CleanSettings that provide, among others, the canceller 
	 * @param proxy   The BuildSequence.ProxyBuild instance requiring this BuildCommandProxy
	 * @param m       The myMolecule being processed in this run
	 * @param debug   The debugPrintout for printing debug/informational messages
	 * @return BuildCommand
	 */
	static BuildCommand createProxyBuildCommand(BuildCommand command, CleanSettings set, 
			ProxyBuild proxy, myMolecule m, debugPrintout debug) {
		if (debug!=null) 
			debug.println("Cerate Proxy");
		
		Build build = proxy.getBase();
		BuildCommand proxiedSrc = null;

		Vector<BuildCommand> v = getProxyTargets(); 
		// Proxies that refer to the same Build share one target command, so each shared build is
		// created only once per run.
		for (int i = 0; i < v.size(); i++) {
			if (((BuildCommand) v.get(i)).getCommand().equals(build)) {
				proxiedSrc = (BuildCommand) v.get(i);
				break;
			}
		}

		if (proxiedSrc == null) {
			// Targets are created without a parent; the proxy that wraps them gives the parent
			// link.
			proxiedSrc = createBuildCommand(null, set, build, m, debug);
			v.add(proxiedSrc);
		}

		return new BuildCommandProxy(command, proxiedSrc, proxy);
	}

	
	/**
	 * Factory function for building direct build command objects for the source "BuildFrag" objects
	 * inside a BuildSequence 
	 * 
	 * Note: If the frag already has an other command attached, that one is returned.
	 * 
	 * @param command The parent command
	 * @param set     CleanSettings that provide, among others, the canceller 
	 * @param frag    The BuildSequence.BuildFrag instance requiring this new object
	 * @param m       The myMolecule being processed in this run			
	 * @param debug   The debugPrintout for printing debug/informational messages
	 * @return BuildCommand
	 */
	static BuildCommand createDirectBuildCommand(BuildCommand command, CleanSettings set, 
			BuildFrag frag, myMolecule m, debugPrintout debug) {
		// A fragment that already has a command attached reuses it, so no second
		// DirectFragmentBuildCommand is made for it.
		if (frag.getOtherCommand() != null) {
			if (debug != null) {
				debug.println("Fragment query");
				frag.printout(debug, m);
			}
			return frag.getOtherCommand();
		}
		return new DirectFragmentBuildCommand(command, set, frag, debug);
	}


	/**
	 * Factory function for building full build/fuse command objects for the source "BuildFuse" objects
	 * inside a BuildSequence 
	 * 
	 * Note: If the fuse has resolved overlapping anchors or ghost bonds, an OABuildCommand is created.
	 * 
	 * @param command The parent command
	 * @param set     CleanSettings that provide, among others, the canceller 
	 * @param fuse    The BuildSequence.BuildFuse instance requiring this new object
	 * @param m       The myMolecule being processed in this run			
	 * @param debug   The debugPrintout for printing debug/informational messages
	 * @return BuildCommand
	 */
	static BuildCommand createFuseBuildCommand(BuildCommand command, CleanSettings set, 
			BuildFuse fuse, myMolecule m, debugPrintout debug) {
		BuildCommand ret = null;

		int [] ra = fuse.getResolvedOA();
		int [][] rb = fuse.getGhostBonds();

		// Either resolved overlapping anchors or ghost bonds are enough to need the OA command;
		// null and empty arrays are both treated as absent.
		if ((ra != null && ra.length > 0) ||
			(rb != null && rb.length > 0)) {
			if (debug != null) 
				debug.println("Resolve overlapping anch/ghost bonds");
			
			if (set.getInst() != null) {
				set.getInst().addFlag(new Instrumentation.OABuildCommandFoundFlag());
			}
			
			ret = new OABuildCommand(command, set, fuse);
		} else {
			ret = new FragFragFuseBuildCommand(command, set, fuse, m, debug);
		}
		return ret;
	}
	
	
	/**
	 * This is a "waypoint" only, it creates the proper objects for different
	 * Build class instances and returns them.
	 * @param parent  The parent of this command
	 * @param set     CleanSettings that provide, among others, the canceller 
	 * @param build   The source BuildSequence.Build object requiring and defining this BuildCommand object
	 * @param m       The myMolecule being processed in this run
	 * @param debug   The debugPrintout for printing debug/informational messages
	 * @return BuildCommand
	 */
	public static BuildCommand createBuildCommand(
			BuildCommand parent, CleanSettings set, 
			Build build, myMolecule m, debugPrintout debug) {
		if (BuildFrag.class.isInstance(build)) {
			return createDirectBuildCommand(
					parent, set, (BuildFrag) build, m, debug);
		} else if (BuildFuse.class.isInstance(build)) {
			BuildFuse fuse;
			// Follows the redirect chain to its last fuse, so the command is built for the final
			// target of the chain.
			for (fuse = (BuildFuse)build; fuse.getRedirect()!=null; fuse=fuse.getRedirect());
			return createFuseBuildCommand(parent, set, fuse, m, debug);
		} else if (SimpleBuild.class.isInstance(build)) {
			return ((SimpleBuild)build).getOtherCommand();
		} else {
			// it is a ProxyBuild
			return createProxyBuildCommand(parent, set, 
					(ProxyBuild) build, m, debug);
		}
	}

	/**
	 * Creates the root build command object, to which a full BuildSequence will point.
	 * @param build   The "tail" Build object granting access to the whole BuildSequence
	 * @param settings CleanSettings that provide, among others, the canceller 
	 * @param m       The myMolecule being processed in this run
	 * @param debug   The debugPrintout for printing debug/informational messages
	 * @return the root build command
	 */
	public static BuildCommand createRootBuildCommand(Build build, CleanSettings settings, myMolecule m, debugPrintout debug) {
        if (debug != null) {
        	debug.printB("Create root build command");
        	debug.print("<UL><LI>");
        }
	    
	    BuildCommand ret = createBuildCommand(null, settings, build, m, debug);
	    
        if (debug != null) {
        	debug.print("</UL>");
        }
	    
	    // The cache is only needed while the tree is being built; clearing it afterwards keeps
	    // command objects from staying alive in the thread-local.
	    getProxyTargets().clear();
	    
	    return ret;
	}
	
}
