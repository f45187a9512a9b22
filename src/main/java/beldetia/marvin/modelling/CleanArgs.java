/*
 * Holds process-wide static state for a 3D structure cleaner: option values, a tracer, a start
 * time and verbosity settings. It also has helpers that print indented progress messages to
 * standard error and build help text for the option string. Progress output goes through verbose,
 * verboseInc and verboseDec, which write to System.err at the current indent and copy each line
 * into the tracer's debug printout when getDebug finds one that will print. getVerbosePrinter
 * keeps a shared printer chain in vp and hands out child printers for nested details. reset
 * restores the cleaning options and drops the tracer, while resetReinvokeDependents restores
 * verbosity and restarts the elapsed-time clock, so a full restart needs both calls.
 */
package beldetia.marvin.modelling;

import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.debug.StdErrVerbosePrinter;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modules.Clean3D;

/**
 * Used only through static members and never instantiated here, so every caller in the process
 * reads and writes the same fields.
 */
public class CleanArgs {

	public static boolean OPT_DOPROGRESSBAR_HACK = false;

	/**
	 * Source of the debug printout used by getDebug and the receiver of reportError and
	 * reportException; while null, those calls only print to standard error.
	 */
	public static Tracer cltracer = null;
	/**
	 * Base for getFormattedElapsedTime. It stays 0 until resetReinvokeDependents is called, and
	 * until then the elapsed time is measured from the epoch.
	 */
	public static long startTimeInMillis = 0;

	/**
	 * Threshold read by doVerbose; 0 means quiet, and doVerbose(l) is true once the level reaches
	 * l.
	 */
	public static int verboseLevel = 0;
	/**
	 * Number of spaces printIndents writes before each message; verboseInc and verboseDec change
	 * it in steps of two.
	 */
	private static int verboseIndent = 0;
	
	/**
	 * Root or current node of the verbose printer chain. getVerbosePrinter replaces it with its
	 * parent while it is closed, so it ends up as the nearest open ancestor or null.
	 */
	static StdErrVerbosePrinter vp = null;
	
	public static boolean CLEANER_REINVOKED = false;
	

	/**
	 * Clears only verbosity and the indent and restarts the clock. The option fields, the tracer
	 * and vp are left as they are.
	 */
	public static void resetReinvokeDependents() {
		verboseLevel = 0;
		verboseIndent = 0;
		startTimeInMillis = System.currentTimeMillis();
	}
	

	/**
	 * Puts the options back to their reset values and drops the tracer. The reset values are not
	 * all the declaration initializers: the initial conformer count becomes 9 instead of 3, and
	 * the maximum becomes 9*31 = 279 instead of 729. verboseLevel, vp, OPT_FUSEBUILD_DOHIN23HACK
	 * and CLEANER_REINVOKED are not touched.
	 */
	public static void reset() {
		cltracer = null;

		//build options
		OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT = 9;
		OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT	 = 9*31;
		

		//clean options
		OPT_CLEAN_SKIPDBLOOKUP = true;
		OPT_DEBUG_USEORIGCOORDINATES = true;
		OPT_LIMITS_LASTOPT = 1;
		OPT_LIMITS_LASTOPTCA = 1;
		OPT_LIMITS_PREOPT = 1;

		//other options
		OPT_DOPROGRESSBAR_HACK = false;
		OPT_OPTIMIZERTOUSE = OPTIMIZER_GRADOPT;
		OPT_FRAGSEQUENCE = FRAGSEQUENCE_ORIGINALBALANCEDFRAGS;

	}


	/**
	 * Splits the elapsed milliseconds into minutes, seconds and milliseconds. Minutes are not
	 * wrapped into hours. For 125345 ms, minutes = 2, the remainder 5345 gives seconds = 5 and
	 * milliseconds = 345, and these are passed to formatNumber with widths 2 and 3 and fill '0'.
	 */
	public static String getFormattedElapsedTime() {
		long tempTime = System.currentTimeMillis() - startTimeInMillis;
		long tempTimeMin = tempTime / 60000;
		tempTime -= tempTimeMin*60000;
		long tempTimeSec = tempTime / 1000;
		long tempTimeMilSec = tempTime % 1000;
		return
			tempTimeMin + ":" +
			TextUtils.formatNumber((int)tempTimeSec,2,'0') + "." +
			TextUtils.formatNumber((int)tempTimeMilSec,3,'0');
	}

	public static int getVerboseLevel() {
		return verboseLevel;
	}

	/**
	 * Writes the indent with print rather than println, so the message printed next lands on the
	 * same line.
	 */
	private static void printIndents() {
		for (int i=0; i<verboseIndent; ++i)
			System.err.print(" ");
	}

	/**
	 * Prints unconditionally, whatever verboseLevel is, so callers must check doVerbose first. The
	 * indent grows only after the message, so the opening line keeps the outer indent and the
	 * lines nested under it are shifted by two.
	 */
	public static void verboseInc( String msg ) {
		printIndents();
		System.err.println(msg);
		verboseIndent+=2;
		debugPrintout deb = getDebug();
		if(deb != null)
			deb.println(">>> " + msg, true);
	}

	/**
	 * Decrements before printing so the closing message lines up with the matching verboseInc
	 * message. An unmatched call would drive the indent negative, so it is clamped back to 0 after
	 * a warning line.
	 */
	public static void verboseDec( String msg ) {
		verboseIndent-=2;
		if (verboseIndent < 0) {
			System.err.println("too many verboseDec()");
			verboseIndent = 0;
		}
		// The debug copy below is tagged "<<<" so it pairs with the ">>>" written by verboseInc.
		printIndents();
		System.err.println(msg);
		debugPrintout deb = getDebug();
		if(deb != null)
			deb.println("<<< " + msg, true);
	}
	
	public static void verbose( String msg ) {
		verbose(msg, null);
	}
	
	/**
	 * Prints unconditionally, like verboseInc. On standard error the detail is appended after a
	 * space, while the debug printout receives the message and the detail as separate arguments.
	 */
	public static void verbose( String msg, String detailedMsg ) {
		printIndents();
		if(detailedMsg == null)
			System.err.println(msg);
		else
			System.err.println(msg + " " + detailedMsg);
		debugPrintout deb = getDebug();
		if(deb != null)
			deb.println(msg, true, detailedMsg);
	}
	
	public static VerbosePrinter getVerbosePrinter(String detail) {
		return getVerbosePrinter(detail, false);
	}
	
	public static void setVP(StdErrVerbosePrinter vpr) {
		vp = vpr;
	}

	/**
	 * Returns a new child printer for the detail, or null when no open printer exists, verbosity
	 * is off and forceVP is false. When a root has to be created, it is stored in vp and the
	 * detail is printed on it first. The child's second incDetail argument is true exactly when no
	 * debug printout is active, and the child is also linked to the current debug printout. The
	 * cast assumes incDetail hands back a StdErrVerbosePrinter.
	 */
	public static VerbosePrinter getVerbosePrinter(String detail, boolean forceVP) {
		// Closed printers are skipped by climbing parents, so a finished nested section hands
		// control back to its enclosing one.
		while(vp != null && vp.isClosed())
			vp = vp.getParent();
		if(vp == null) {
			if(!doVerbose() && !forceVP)
				return null;
			vp = new StdErrVerbosePrinter(getDebug());
			vp.print(detail);
		}
		StdErrVerbosePrinter newvp = null;
		if(vp != null) {
			newvp = (StdErrVerbosePrinter)vp.incDetail(detail, getDebug() == null);
			newvp.setDebugPrinter(getDebug());
		}
		return newvp;
	}

	public static boolean doVerbose() {
		return verboseLevel > 0;
	}

	public static boolean doVerbose(int l) {
		return verboseLevel >= l;
	}

	/**
	 * Collapses three cases into null: no tracer, no debug printout, or a printout that will not
	 * print. Callers therefore only test for null before writing.
	 */
	public static debugPrintout getDebug() {
		if(cltracer == null)
			return null;
		debugPrintout deb = cltracer.getDebug();
		if(deb == null)
			return null;
		if(deb.getWillPrint())
			return deb;
		else
			return null;
	}

	/**
	 * Writes to standard error only when verbosity is on, but always forwards to the tracer when
	 * one is set; the 0 passed to it is fixed here.
	 */
	public static void reportError(String msg) {
		if(doVerbose())
			verbose(msg);
		if(cltracer != null)
			cltracer.reportError(0, msg);
	}

	/**
	 * Unlike reportError, this always prints the message and the stack trace, whatever
	 * verboseLevel is.
	 */
	public static void reportException(String msg, Exception e) {
		verbose( msg + ": " + e.getMessage());
		e.printStackTrace();
		if(cltracer != null)
			cltracer.reportException(e);
	}


	public static Tracer getTracer() {
		return cltracer;
	}


	/**
	 * Help is shown when the option string starts with 'h' or contains '?' anywhere. For example
	 * "c31?" prints it, "ch" does not, an empty string never does, and a null string throws
	 * because of the length call.
	 */
	public static void checkToPrintHelpMessage(String optionstr) {
		if(
			optionstr.length() > 0 &&
			(
				optionstr.charAt(0) == 'h' ||
				optionstr.indexOf('?') >= 0
			)
		) {
		 	System.err.println(CleanArgs.getDefaultHelpMessage());
		}
	}



	/**
	 * A fresh CleanSettings with null arguments supplies the default final optimization limit
	 * index, which decides which row of the last table is marked "(default)". The loops read
	 * OPT_LIMITS_NAMES and index OPT_LIMITS_VALUES with the same counter, so the values array must
	 * be at least as long as the names array.
	 */
	public static String getDefaultHelpMessage() {
		CleanSettings cleansettings = new CleanSettings(null, null);

		String helpmess =
			"Clean 3D options:\n" +
			"\n" +
			"HELP:\n" +
			"   Help shown if option string contains character ? or starts with character h\n" +
			"\n" +
			"GENERAL FORMAT:\n" +
			"   Option string contains OPTIONS which may have mandatory or optional ARGUMENTS.\n" +
			"   OPTIONS given between [ ]. ARGUMENTS for options given between { }.\n" +
			"   For one-character length options or one-digit length option arguments brackets\n" +
			"   can be omitted. (e.g. ...[c]{1}{1}... and ...c11... will be equivalent)\n" +
			"\n" +
			"BASIC OPTIONS:\n" +
			"\n" +
			"   [c]           Cleaner to use in STEP 5                    (case insensitive)\n" +
			"      Argument 1: cleaning method to use\n" +
			"       {0}:           Simple cleaner\n" +
			"       {1}:           Old cleaner (not supported, not recomended)\n" +
			"       {2}:           Do not generate 3D coordinates, no clean \n" +
			"       {3}: (default) New cleaner\n" +
			"      Argument 2: skip clean for 3D molecules\n" +
			"       {0}: (default) Force clean for every molecule\n" +
			"       {1}:           Skip clean for 3D molecules. Only molecules with\n" +
			"                      3D geometry will be skipped.\n" +
			"      Example:          ...c31...  Run new cleaner only for non-3D molecules\n" +
			"                        ...c0...   Run simple cleaner only for all molecules\n" +
			"                        ...c01...  Run simple cleaner only for non-3D molecules\n" +
			"\n" +
			"   [L]           Set optimization criteria                   (case insensitive)\n" +
			"      The given limit is used when optimizing the generated/given structures.\n" +
			"      Note that giving option [L] itself does not necessary invokes optimization.\n" +
			"      Possible optimization limit values:\n";
			// Each row shows the index, the padded name and the threshold as Java prints a double.
			// Index 1 shows "limit=0.001", while index 2 shows "limit=1.0E-4", because
			// Double.toString switches to exponent form below 10^-3.
			for(int i=0;i<OPT_LIMITS_NAMES.length;i++) {
				helpmess +=
					"       {"+i+"}:           " + OPT_LIMITS_NAMES[i] +
					"          (limit=" + OPT_LIMITS_VALUES[i] + ")\n";
			}
			helpmess +=
			"      Argument 1:   Final optimization limit                (default: 1)\n" +
			"\n" +

			"   [E]           Store Dreiding energy in SDF properties     (case insensitive)\n" +
			"      If no clean3D error occured the Dreiding energy for each fragment will be\n" +
			"      calculated in STEP8 and their sum will be placed to the sdf property with\n" +
			"      ID \"Energy\" of molecule.\n" +
			"      If clean3D with new cleaner invoked and failed, store \"CLEAN3D_FAILED\"\n" +
			"      instead.\n" +
			"      If clean3D execution aborted (for example because of time limit) then\n" +
			"      store \"CLEAN3D_ABORTED\".\n" +
			"\n" +

			"   [timelimit]   Modify default time limit for cleaning      (case insensitive)\n" +
			"      Argument 1: time limit for cleaning in sec. Use 0 for no timelimit.\n" +
			"      Example:         [timelimit]{600} cleaner will give up after 10 minutes\n" +
			"                       [timelimit]0     cleaner will not give up due to timeout\n" +
			"      Default values:\n" +
			"           2 minutes for normal clean process\n" +
			"           5 minutes for conformational analysis\n" +
			"\n" +

			"   [timestamp]   Store time stamps into SDF propety strings. (case insensitive)\n" +
			"      Timestamps and relative time measurement info will be stored into SDF\n" +
			"      property strings.\n" +
			"      Stored absolute time stamps:\n" +
			"       ID=\"TIMESTAMP_beforeclean\" absolute time (see later) before cleaning\n" +
			"                                  process\n" +
			"       ID=\"TIMESTAMP_afterclean\"  absolute time (see later) after cleaning\n" +
			"                                  process\n" +
			"       Timestamps represents the time in millisecunds elapsed since\n" +
			"       midnight, January 1, 1970 UTC (see java.lang.System.currentTimeMillis())\n" +
			"      Stored relative time measurements:\n" +
			"       ID=\"CLEAN3D_time\"          length of the cleaning process (in ms)\n" +
			"                                    This is the difference of the two stored\n" +
			"                                    timestamps.\n" +
			"      Note that these values are based on system time, so actual cpu (process)\n" +
			"      time may differ significantly.\n" +
			"\n" +

			"   [ca]          Conformational analysis                     (case insensitive)\n" +
			"         Fill a specific molecule property with conformers found.\n" +
			"         For compatibility reasons, [ca] option will invoke Cleaner strategy 5.\n" +
			"      Argument 1: Reported conformer count\n" +
			"                  When using cleaner 3 at most this many conformers will be\n" +
			"                  stored. Use -1 for request all of the generated conformers.\n" +
			"                  Note that if invoked without valid license this parameter\n" +
			"                  is forced to value 1.\n" +
			"      Argument 2: Generated conformer count\n" +
			"                  When using cleaner 3 try to generate at least this many\n" +
			"                  conformers. Use -1 to generate all possible conformers\n" +
			"                  WARNING! Using -1 easily can lead to run out of memory for\n" +
			"                  most structures.\n" +
			"\n" +

			"   [hyperfine]   Use sophisticated low-energy conformer prediction\n" +
			"                  When using cleaner 3 at each build step several MD\n" +
			"                  calculations followed by tight geometry optimization\n" +
			"                  processes will be invoked on all the generated structures\n" +
			"                  WARRNING! Using this feature the generation time can be\n" +
			"                  extremly high.\n" +
			"\n" +

			"   [diversity]   Use custom diversity criterion\n" +
			"      Argument 1: Diversity limit for conformer equivalence check\n" +
			"                  The diversity limit will be used as minimal RMSD between\n" +
			"                  valid conformers. The default value is 0.1 (Angstrom)\n" +
			"\n" +

			"   [prehydrogenize] Hydrogenize                              (case insensitive)\n" +
			"       Add explicit hydrogenes to molecule before cleaning.\n" +
			"\n" +


			"   [o]           Optimization in STEP 7                      (case insensitive)\n"+
			"      Argument 1: Optimization\n"+
			"       {0}: (default) No optimization in STEP 7\n"+
			"       {1}:           Use Dreiding in STEP 7\n"+
			"      Argument 2: Write Dreiding energy \n"+
			"       {0}: (default) No energy calculation STEP 8\n"+
			"       {1}:           Write Dreiding energy in STEP 8\n"+
			"      Argument 3: Optimization criteria\n" +
			"";
			// Marks the row whose index equals the default final-opt limit with "(default)" and
			// pads the others with nine spaces, so the names stay in one column.
			for(int i=0;i<OPT_LIMITS_NAMES.length;i++) {
				helpmess +=
					"       {"+i+"}: " +
					(i==cleansettings.getOptLimitFinalopt() ? "(default)" : "         ") +
					" " + OPT_LIMITS_NAMES[i] +
					"\n";
			}


		return helpmess;
	}

	
	public static String getHelpMessage(FuseBuilder.CleanParams cp, int subjobId) {
		return null;
	}
	


	/**
	 * Mixes static text, the cleaner's static defaults read from Clean3D, and the current fragment
	 * multiplicities read from cp. cp must therefore be non-null, or building the string throws.
	 */
	public static String getHelpMessage(FuseBuilder.CleanParams cp) {
		CleanSettings cleansettings = new CleanSettings(null, null);

		String helpmess =
			"Clean 3D options:\n" +
			"\n" +
			"HELP:\n" +
			"   help shown if option string contains character ? or starts with character h\n" +
			"\n" +
			"STRUCTURED OPTION EVALUATION:\n" +
			"   - Option string interpreted as a set of OPTIONS. Each option can have zero or\n" +
			"     more ARGUMENTS.   \n" +
			"   - An alphabetic character or an alphanumeric string between [ ] pairs\n" +
			"     interpreted as OPTION. \n" +
			"   - A numeric character or an alphanumeric string between { } pairs interpreted\n" +
			"     as ARGUMENT (belonging to the last OPTION)\n" +
			"\n" +
			"   In a formal way:\n" +
			"          OPTION_STRING = ( OPTIONS (ARGUMENTS)* )*\n" +
			"          OPTION        = [ a-z | A-Z ] | '[' [ a-z | A-Z | 0-9 ]* ']'\n" +
			"          ARGUMENT      = [ 0-9 ] | '{' [ a-z | A-Z | 0-9 | +-_ ]* '}'\n" +
			"\n" +
			"CLEAN3D EXECUTION\n" +
			"   STEP 1: Optional show of this help\n" +
			"   STEP 2: Test for debug/trace printout switch [trace]. If found, evaluate\n" +
			"           its optional arguments.\n" +
			"   STEP 3: Evaluate option string\n" +
			"           After evalution, if no clean strategy was specified in the option\n" +
			"           string, set the default one. (See option [S]). This is equivalent\n" +
			"           the append of [S]{1} or S1 to the end of the option string.\n" +
			"   STEP 4  Hydrogenize molecule (if required, see later)\n" +
			"   STEP 5: Run cleaner (if required, see later)\n" +
			"   STEP 6: Hydrogenize molecule (if required, see later)\n" +
			"   STEP 7: Run Dreiding optimization (if required, see later)\n" +
			"   STEP 8: Calculate Dreiding energy for each fragment, if required. Write to\n" +
			"           STDERR and/or place their sum into SDF property.\n" +
			"\n" +

			"OPTIONS AND THEIR ARGUMENTS:\n" +
			"   note: brackets ('[',']','{','}') can be ignored if one character option name\n" +
			"         or one digit option parameter is enclosed by them.\n" +
			"         example:  ...ab1[c]{2}d34e... is equivalent with ...ab1c2d34e...\n" +
			"\n" +

			"   [S]           Set clean strategy                            (case sensitive)\n" +
			"      Set parameters for specific clean strategies. The parameters are set at\n" +
			"      the evalution of S option.\n" +
			"      Argument 1: Strategy ID\n" +
			"       {0}:           No strategy, leave parameters on default values\n" +
			"                      After the evalution process, do not set default strategy.\n" +
			"       {fast}:\n" +
			"       {1}: (default) Default clean.\n" +
			"                      Used for fast 3D generation. Tries fast generation, if\n" +
			"                      fails, uses higher thresolds. Accept any structure.\n" +
			"                      The default strategy is set after the option string\n" +
			"                      evalution when it no contains any  S option.\n" +
			"       {nofaulty}:\n" +
			"       {2}:           Same as {fast} with no acceptance of faulty structures.\n" +
			"                       Fragments failed left intact.\n" +
			"       {fine}:\n" +
			"       {3}:           Fine generation, finds low energy conformer\n" +
			"       {conformers}:\n" +
			"       {4}:           Conformational analysis, fill conformer info field\n" +
			"       {5}:           Fast only generation, return if fails\n" +
			"\n" +

			"   [P]           Print clean failed structures to std. err.    (case sensitive)\n" +
			"                 Disable print feature or change format\n" +
			"      Argument 1: Print format (beldetia.struc.Molecule.toFormat argument)\n" +
			"                  If argument not given, disable print feature\n" +
			"       {smiles}   (default) Use smiles format\n" +
			"       {mol}                Use mol format\n" +
			"\n" +
			"\n" +
			"   [o]           Optimization in STEP 7                      (case insensitive)\n"+
			"      Argument 1: Optimization\n"+
			"       {0}: (default) No optimization in STEP 7\n"+
			"       {1}:           Use Dreiding in STEP 7\n"+
			"      Argument 2: Write Dreiding energy \n"+
			"       {0}: (default) No energy calculation STEP 8\n"+
			"       {1}:           Write Dreiding energy in STEP 8\n"+
			"      Argument 3: Optimization criteria\n" +
			"";
			// Same default-marking loop as in getDefaultHelpMessage, driven by a fresh
			// CleanSettings rather than by cp.
			for(int i=0;i<OPT_LIMITS_NAMES.length;i++) {
				helpmess +=
					"       {"+i+"}: " +
					(i==cleansettings.getOptLimitFinalopt() ? "(default)" : "         ") +
					" " + OPT_LIMITS_NAMES[i] +
					"\n";
			}
				helpmess +=
					"       This optimization criteria also can be set with option [L].\n" +
					"\n" +

			"   [compatible]  Run compatible option string evaluation     (case insensitive)\n" +
			"         Compatible option string evaluation will be executed to first argument\n" +
			"\n"+
			"  DEBUG RELATED OPTIONS:\n" +
			"\n" +
			"   [trace]       Switch on code trace/debug printouts        (case insensitive)\n" +
			"\n"+

			"   [skipbuild]   Skip structure build                        (case insensitive)\n" +
			"       The build cycle will be skipped.\n" +
			"\n"+

			"   The following low level cleaner parameters can be set:\n" +
			"\n"+

			"   [CPminmet]    Minimal required metrid at proximity check    (case sensitive)\n" +
			"       { <double value for OPT_CP_MINMET> }\n" +
			"       default value: " + Clean3D.OPT_CP_MINMET + "\n" +
			"\n"+

			"   [CPeps]       EPS value for floating point operations       (case sensitive)\n" +
			"       { <double value for OPT_CP_EPS> }\n" +
			"       default value: " + Clean3D.OPT_CP_EPS + "\n" +
			"\n"+

			"   [CPonet]      Stop placement after one processed torsion    (case sensitive)\n" +
			"       { <boolean value for OPT_CP_ONETORSION> }\n" +
			"       default value: " + Clean3D.OPT_CP_ONETORSION + "\n" +
			"\n"+

			"   Iterative low-level parameters\n" +
			"   The cleaner can try iterative parameter refinement in case no structure can\n" +
			"   be generated with a given set of parameters.\n" +
			"\n"+
			"   [nextparamset]                                            (case insensitive)\n" +
			"   [np]                                                      (case insensitive)\n" +
			"       Copy the last state of paramset. The following paramset related options\n" +
			"       will apply to the next level of paramsets.\n" +
			"\n"+
			"   [acceptfault]                                             (case insensitive)\n" +
			"       Accept any generated structure.\n" +
			"\n"+
			

			"   [CPfargmulti] Default fragment multiplicity                 (case sensitive)\n" +
			"   [fm]                                                      (case insensitive)\n" +
			"       Note that setting cleaner strategy will overwrite these settings.\n" +
			"       { <integer value for OPT_CP_FRAGMULTI_CHAIN> }\n" +
			"             current value: " + cp.OPT_CP_FRAGMULTI_CHAIN + "\n" +
			"       { <integer value for OPT_CP_FRAGMULTI_RING> }\n" +
			"             current value: " + cp.OPT_CP_FRAGMULTI_RING + "\n" +
			"       { <integer value for OPT_CP_FRAGMULTI_RINGBEFORECLOSE> }\n" +
			"             current value: " + cp.OPT_CP_FRAGMULTI_RINGBEFORECLOSE + "\n" +
			"\n";

		return helpmess;
	}





	/**
	 * Convergence thresholds indexed by limit level 0 to 3, each ten times stricter than the one
	 * before. Parallel to OPT_LIMITS_NAMES, and the two arrays must stay the same length and in
	 * the same order.
	 */
	public static final double OPT_LIMITS_VALUES[] = {
		0.01,		//very loose
		0.001,		//normal
		0.0001,		//strict
		0.00001
	};
	/**
	 * Names padded to eleven characters so the help tables line up; index i names the threshold at
	 * OPT_LIMITS_VALUES[i].
	 */
	public static final String OPT_LIMITS_NAMES[] = {
		"very loose ",
		"normal     ",
		"strict     ",
		"very strict"
	};

	/**
	 * These three are indices into the limit arrays rather than thresholds; 1 selects "normal",
	 * 0.001. reset sets them back to 1.
	 */
	public static int OPT_LIMITS_LASTOPT = 1;
	public static int OPT_LIMITS_LASTOPTCA = 1;
	public static int OPT_LIMITS_PREOPT = 1;

	/**
	 * Same numbers as OPT_LIMITS_VALUES at indices 0 to 3. Changing one set without the other
	 * makes them disagree.
	 */
	public static final double OPT_LIMIT_VALUE_VERYLOOSE = 0.01;
	public static final double OPT_LIMIT_VALUE_NORMAL = 0.001;
	public static final double OPT_LIMIT_VALUE_STRICT = 0.0001;
	public static final double OPT_LIMIT_VALUE_VERYSTRICT = 0.00001;

	public static final double OPT_LIMITS_LASTBUILDOPT = 1;


	public static boolean OPT_FUSEBUILD_DOHIN23HACK = true;
	public static int OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT = 3;
	public static int OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT = 729;
	public static boolean OPT_CLEAN_SKIPDBLOOKUP = true;
	public static boolean OPT_DEBUG_USEORIGCOORDINATES = true;


	/**
	 * Selector values for OPT_FRAGSEQUENCE; reset restores the balanced variant, 1.
	 */
	public static final int FRAGSEQUENCE_ORIGINALBALANCEDFRAGS = 1;
	public static final int FRAGSEQUENCE_ORIGINALUNBALANCEDFRAGS = 2;

	public static int OPT_FRAGSEQUENCE = FRAGSEQUENCE_ORIGINALBALANCEDFRAGS;


	/**
	 * Selector values for OPT_OPTIMIZERTOUSE; reset restores the gradient optimizer, 2.
	 */
	public static final int OPTIMIZER_ISOPT = 1;
	public static final int OPTIMIZER_GRADOPT = 2;

	public static int OPT_OPTIMIZERTOUSE = OPTIMIZER_GRADOPT;

	/**
	 * Bridges the optimizer's printer interface to verbose. Only print(String) and print(int) are
	 * forwarded, each as its own line on standard error regardless of verboseLevel. Every println
	 * and the double and boolean prints produce no output, so text sent with println(String) is
	 * lost.
	 */
	public static class VerboseAdapter implements GradientOptimization.VerbosePrinter {
		public void print(String str) { verbose(str); }
		public void println() { }
		public void print(int i) { verbose(""+i); }
		public void println(int i) { }
		public void print(double i) { }
		public void println(double i) { }
		public void print(boolean i) { }
		public void println(boolean i) { }
		public void println(String s) { }
	}
}
