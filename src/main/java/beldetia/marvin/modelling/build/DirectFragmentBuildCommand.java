package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.BuildCommandBase.BuildEffort;
import beldetia.marvin.modelling.build.BuildSequence.Build;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder.CleanParams;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder.CleanPreferences;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;

/**
 * Command node for direct fragment (fragment contents known) fuse/build.
 */
public class DirectFragmentBuildCommand extends BuildCommand {

	myMolecule mol,
			   origmol;

	FuseBuilder builder;
	
	/**The actual parameter for cleaner*/
	CleanParams  actualParam;
	
	/**The preferences for cleaner*/
	CleanPreferences cleanPref = null;
	
	/**The build command from the BuildSequence this class responsible*/
	Build cmd = null;

	/**Caching if this command invoked cleaner, the result*/
	boolean cleanFailed = false;
	
	/**the selected and anchor atoms of the build command*/
	int[] selAtoms, anchAtoms;

	/**firstInvoke - this variable is true until the first invocation happens*/
	boolean firstInvoke = true;

    /**fallbackDoneToSFAST - if true, the build is not repeated and fails.*/
    boolean fallbackDoneToSFAST = false;

    /**Set once the build generated coordinates successfully.*/
    boolean coordinatesGenerated = false;


	/**
	 * @return the cmd
	 */
	@Override
	Build getCommand() {
		return cmd;
	}

	@Override
    boolean hasDirectBuildChildFailed() {
	   // Reports a failure only when this node ended in state 2 and no coordinates were
	   // registered, so a failed node that still holds earlier coordinates does not count as
	   // failed.
	   return (getState() == 2) && (getCoordinates() == null || getCoordinates().length == 0);
    }

    /**
	 * Constructs a direct fragment build command.
	 * 
	 * @param command
	 * @param settings
	 * @param cmd
	 * @param printout
	 */
	public DirectFragmentBuildCommand(
			BuildCommand command, CleanSettings settings, Build cmd,
			debugPrintout printout) {
		super(settings);
		
		setParentCommand(command);
		
		this.cmd = cmd;

		// A null parameter makes the first iterateActualParam call in invokeClean start from the
		// first parameter set.
		actualParam = null;
		cleanPref = new CleanPreferences();
		
		selAtoms = cmd.getAtoms();
		// anchAtoms may be null; no code here dereferences it.
		anchAtoms = cmd.getAnchAtoms(); // Thic may be an array null, that's OK
		origmol = cmd.getMol();

		if (printout != null)
			printout.incLevel("Direct fragment build init");
		
    	if (CleanArgs.doVerbose())
    		CleanArgs.verbose("Direct fragment build init");

    	mol = getFragment().getFragMol();
		
		if (printout != null) {
			printout.printBC("Molecule"); 
			mol.printout(printout);
		}
		
		builder = new FuseBuilder(mol, getFragment().getStereo());
		
		if (printout != null) {
			printout.decLevel();
			mol.placeApplet("Fragment");
		}
		
		// Direct fragment builds run without fallback; a failed clean is final, see cleanFailed in
		// invokeBuild.
		disableFallback();
	}
	
	@Override
    void initProgressMonitor() {
        // Does nothing.
}

    /**
	 * Invoke clean
	 * 	
	 * @param level passed to the iteration of the cleaner parameters
	 * 
	 * @return One of the cleaner return states 1 (ok), 2 (failed), 3 (cancelled)
	 */
	private int invokeClean(int level) {
		// Starts as failed, so failure is returned when the parameter iteration yields nothing at
		// all.
		int res = 2;

    	int tracerNodeId = -1;
    	if (CleanArgs.cltracer != null) {
            tracerNodeId = CleanArgs.cltracer.getNodeID();
            CleanArgs.cltracer.incDetail(10);	
    	}
		
		debugPrintout debug = CleanArgs.getDebug();
		
		// actualParam is a field, so the iteration position carries over between calls and a later
		// call resumes after the last tried parameter set instead of restarting.
		while ((actualParam = cleanPref.iterateActualParam(actualParam, level)) != null) {
			if (debug != null)
				debug.printB("New iteration");

        	if (CleanArgs.doVerbose())
        		CleanArgs.verbose("New iteration on parameters");

        	if (CleanArgs.doVerbose())
        		CleanArgs.verbose("Invoke makeCoords2()");
        	
        	int cleanResult = builder.makeCoords2(actualParam, null, cleanSettings, true);
            
        	if (CleanArgs.doVerbose())
        		CleanArgs.verbose("MakeCoords2() returned with " + cleanResult);
        	
        	if (debug != null && debug.getWillPrint()) {
				debug.printB("Cleaner result:");
				switch (cleanResult) {
					case 1:
						debug.println("OK.");
						debug.println("Max conf count reached: " + builder.isMaxConfCountReached());
						break;
					case 2:
						debug.println("FAILED.");
						break;
					case 3:
						debug.println("CANCELLED.");
						break;
					default:
						break;
				}
				debug.println("Max conf count reached: " + builder.isMaxConfCountReached());
			}			
    		
			res = cleanResult;
			
			// Success (1) or cancel (3) ends the search at once; only failure (2) can try the next
			// parameter set.
			if (res != 2)
    			break;
			
			// a failed run is retried only if the max conf count was reached
			if (!builder.isMaxConfCountReached()) {
				break;
			}
		}

		if (debug != null)
			debug.printB("Return status=" + res);
		
    	// Restores the tracer detail level raised above; it must run on every exit path of the
    	// loop, so there is no early return inside it.
    	if (CleanArgs.cltracer != null) {
    		CleanArgs.cltracer.decDetail(tracerNodeId);
    	}

		return res;
	}
	
	@Override
    myMolecule getOrigMol() {
		return origmol;
	}
	
	@Override
    int invokeBuild(int level, BuildEffort effort) {
    	if (CleanArgs.doVerbose())
    		CleanArgs.verbose("invokeBuild in direct fragment build");
		
		// Once a clean has failed, later calls fail at once without running the cleaner again.
		if (cleanFailed) 
			return 2;
		
		if (fallbackDoneToSFAST==true) {
        	if (CleanArgs.doVerbose())
        		CleanArgs.verbose("Fallback done to S{fast}=true; return state fail");
			return 2;
		}

		if (CleanArgs.verboseLevel > 0)
			 CleanArgs.verbose("Invoking direct build.");
		
		int r = runBuild(level, effort);

		if (r == 1) {
			coordinatesGenerated = true;
		}
		
		
		// Only a real failure is cached; a cancel (3) leaves the command able to run again.
		if (r == 2) {
			cleanFailed = true;
		}
		
		if (r == 1 || r == 3) {
			return r;
		}
		

		// Any unknown result code is reported as failure.
		return 2;
	}
	
	/** Run the build to get one or more variants of coordinates. 
	 * @param level passed to the cleaner invocation
	 * @param effort the build effort
	 * @return One of 1 (ok), 2 (fail) and 3 (cancel)
	 */
	int runBuild(int level, BuildEffort effort) {
		if (firstInvoke) {
			firstInvoke = false;
		}
		
		builder.setOptimizationLimit(0.01);
		// The cleaner runs only before its first result (0) or when the last run stopped at the
		// max conformer count; otherwise there is nothing new to generate and the build fails.
		if (builder.getLastResult() == 0 || builder.isMaxConfCountReached()) {
			
			if (CleanArgs.verboseLevel > 0)
				CleanArgs.verboseInc("Incoking Direct fragment build "
						+ " - method invokeClean()");
			
			int tmp = invokeClean(level);
			
			if (CleanArgs.verboseLevel > 0)
				CleanArgs.verboseDec("returned:" + tmp);
			
			switch (tmp) {
				case 2:
					{
						return 2;
					}
				case 3:
					{
						return 3;
					}
				case 1:
					// Coordinates are registered only on success, so failed or cancelled runs
					// leave the stored coordinates unchanged.
					registerCoordinates(builder.getCoordinates());
					return 1;
			}
			// Only reached if invokeClean returns a code other than 1, 2 or 3.
			System.err.println("ERROR: wrong return state from invokeClean()");
			return 2;
		}
		
		return 2;
		
	}

}
