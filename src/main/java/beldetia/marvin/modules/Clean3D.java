/*
 * Generates 3D coordinates for a molecule in place and reports success as an Integer. modfunc
 * guards against reentry, resets shared static state, wraps the work in a multicenter transform
 * and hands off to runClean. runClean turns bracketed options into static flags and a list of
 * FuseBuilder.CleanParams, then builds with the selected builder, optionally optimizes and
 * computes energy, and stores the conformers and a status property. Most option values are static
 * and shared by all instances, and reset() clears only some of them. The nested FragmentOptimizer
 * gives an optimizer fragment-local atom, bond and connection tables plus coordinate access to a
 * multiDim store.
 */
package beldetia.marvin.modules;

import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.fafuse.FragmentStore;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.interfacing.CalculationAbortedException;
import beldetia.marvin.modelling.interfacing.CalculationFailedException;
import beldetia.marvin.modelling.interfacing.CxnMoleculeAdapter;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.InvokeCalculation;
import beldetia.marvin.modelling.interfacing.InvokeFAFBuildCalculation;
import beldetia.marvin.modelling.interfacing.InvokeFFFBuildCalculation;
import beldetia.marvin.modelling.interfacing.InvokeMinkowskiCalculation;
import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.marvin.modelling.interfacing.OptimizerCalculation;
import beldetia.marvin.modelling.interfacing.RandomCoordinatesCalculation;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.struc.Molecule;

/** Marvin module wrapping the Clean3D coordinate generator.
 * The module is run through modfunc(), other services are reached
 * through callback(String, Object).<BR><BR>
 *
 * Options are given as a string of bracketed keywords, e.g.
 * "[S fast][nextparamset][acceptfault]". Options handled here:<BR><BR>
 *
 * <code>[S n]</code> Clean strategy: 0, 1 (fast), 2 (nofaulty),
 * 3 (fine) or 5.<BR><BR>
 * <code>[nolookup]</code> Skip the database lookup.<BR><BR>
 * <code>[skipbuild]</code> Skip build steps.<BR><BR>
 * <code>[CPminmet x]</code> Sets OPT_CP_MINMET.<BR><BR>
 * <code>[CPeps x]</code> Sets OPT_CP_EPS.<BR><BR>
 * <code>[CPonet b]</code> Sets OPT_CP_ONETORSION.<BR><BR>
 * <code>[nextparamset]</code> The following search parameters are
 * written to a new item of the search parameter list.<BR><BR>
 * <code>[np]</code> Alias for [nextparamset].<BR><BR>
 * <code>[acceptfault]</code> Accept any structure generated.<BR><BR>
 * <code>[CPfragmulti a b c]</code> (alias [fm]) Fragment multiplicity
 * for chain builds (a), rings (b) and rings before close (c). Missing
 * values are taken from the previous one.<BR><BR>
 * <code>[optimizer n]</code> Optimizer selection, 0 or 1.<BR><BR>
 * <code>[fragsequence n]</code> 1 for balanced or 2 for unbalanced
 * fragment sequence.
 */
public class Clean3D extends MarvinModule implements CallbackIface {

	/**
	 * Threshold in askLocalCoordinates: a difference vector whose metric norm has magnitude at or
	 * below EPS is left unnormalized.
	 */
	public static final double	EPS							= 0.0001;
	/**
	 * Set back to 0 by reset(), which runs at the start of every modfunc call on a non-empty
	 * molecule.
	 */
	static public int			OPT_counter_dreidingvdwcount= 0;

	static public boolean		OPT_killflags				= true;

	/** Set by the [CPminmet] option. */
	static public double		OPT_CP_MINMET				= 2;

	/**
	 * No option parsed here changes these tuning values, and reset() does not restore them, so
	 * they keep whatever value they were last given.
	 */
	static public double		OPT_CP_MINORTHOCANDIDATE		= 0.2;
	/** Set by the [CPeps] option. */
	static public double		OPT_CP_EPS					= 10e-5;
	/** Set by the [CPonet] option. */
	static public boolean		OPT_CP_ONETORSION			= true;
	static public boolean		OPT_CP_SKIP_NONPLACED_WISHES= true;
	static public boolean		OPT_CP_OPTIMIZEONLYTHELASTRINGCLOSE = false;
	/**
	 * Package-private limits; this class does not change them while parsing options.
	 */
	static double				OPT_CP_RICT_MAX_DRMSD0		= 20.0;
	static double				OPT_CP_RICT_MAX_DRMSD1		= 100.0;
	static double   			OPT_CP_OPTIM_MAX_DDENERGY              = 10000.0;

	static public boolean		OPT_CP_NOTORSIONIFDETERMINED= true;
	static public boolean		OPT_CP_RICTENABLED			= true;

	/** Skip build steps; set by the [skipbuild] option. */
	static public boolean		OPT_DEBUG_SKIPBUILD			= false;

	/** Set once by the "skiponelicensecheck" callback. */
	static protected boolean	skipOneLicenseCheck			= false;
	/** Set once by the "skiponelicensecheck" callback. */
	static protected boolean	skipOneLicenseCheckRequested= false;

	boolean			MERGETOBUILDMOL						= false;

	/** While set, modfunc refuses to run (Clean3D reentry disabled). */
	static public boolean		noCleanReinvoke				= false;

	private boolean		restrictConformerCount=true;

	/**
	 * Called by modfunc before the options are read. The OPT_CP_* values set by options are not
	 * restored here, so a value from an earlier [CPminmet] or [CPeps] carries over into the next
	 * run unless that run sets it again.
	 */
	static public void reset() {
		OPT_counter_dreidingvdwcount	= 0;
		noCleanReinvoke						= false;
		CleanArgs.reset();
	}
	/**
	 * modfunc calls this only when the options do not contain "[reinvoked]", so a reinvoked run
	 * keeps the state that depends on reinvocation.
	 */
	static public void resetReinvokeDependents() {
		CleanArgs.resetReinvokeDependents();
	}

	/**
	 * Prints the message and then throws, so callers need no return after it. The option loop runs
	 * before runClean's try block, so the exception reaches the caller of modfunc.
	 */
	private void reportOptionError(String message) {
		System.err.println("ERROR IN OPTIONS: "+message);
		throw(new UnsupportedOperationException(message));
	}

	/**
	 * count is the number of arguments after the keyword, and arg is the first one ("" when there
	 * is none). For example, "[fragsequence 2]" gives count 1, arg "2" and OPT_FRAGSEQUENCE 2;
	 * "[fragsequence 3]" reaches the final error.
	 */
	private void processOptionFragsequence(int count, debugPrintout dbg, String arg) {
		if (count==0)
			reportOptionError("No argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");
		if (count>1)
			reportOptionError("Too many argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");
		if (arg.equalsIgnoreCase("1")) {
			CleanArgs.OPT_FRAGSEQUENCE			= 1;
			return;
		}
		if (arg.equalsIgnoreCase("2")) {
			CleanArgs.OPT_FRAGSEQUENCE			= 2;
			return;
		}
		reportOptionError("Invalid argument given for option "
			+"[fragsequence]. Use 1 for balanced or 2 for unbalanced");
	}

	private void processOptionReinvoked(int count, debugPrintout dbg, String arg) {
		if (count>0)
			reportOptionError("An argument passed for option [reinvoked].");
		CleanArgs.CLEANER_REINVOKED			= true;
	}

	/**
	 * The user value is shifted by one: "0" stores 1, with a warning, and "1" stores 2. The check
	 * for too many arguments runs after the assignment, so "[optimizer 1 x]" stores 2 and then
	 * throws.
	 */
	private void processOptionOptimizer(int count, debugPrintout dbg, String arg) {
		if (count==0)
			reportOptionError("No optimizer selection argument given for option "
						+"[optimizer]. Use 0 or 1");
		if (arg.equalsIgnoreCase("0")) {
			CleanArgs.OPT_OPTIMIZERTOUSE			= 1;
			System.err.println("Warning! Using IS optimizer not recommended.");
		}
		else if (arg.equalsIgnoreCase("1"))
			CleanArgs.OPT_OPTIMIZERTOUSE			= 2;
		else
			reportOptionError("Missing or invalid optimizer selection in "
						+"option [optimizer]. Use 0 or 1");
		if (count>1)
			reportOptionError("More than 1 argument given for option "
						+"[optimizer].");
	}

	/**
	 * cmds[0] is the keyword and the remaining entries are its arguments; an empty array gives
	 * keyword "". The method returns true only for "optimizer" or "fragsequence"
	 * (case-insensitive), so runClean's own if-chain handles every other keyword.
	 */
	private boolean processOption(String[] cmds, debugPrintout dbg) {
		String cmd	= (cmds.length > 0 ? cmds[0] : "");
		int cmdlen	= cmds.length - 1;
		String a1	= (cmdlen >= 1 ? cmds[1] : "");
		String a2	= (cmdlen >= 2 ? cmds[2] : "");
		String a3	= (cmdlen >= 3 ? cmds[3] : "");
		String a4	= (cmdlen >= 4 ? cmds[4] : "");
		String a5	= (cmdlen >= 5 ? cmds[5] : "");
		if (cmd.equalsIgnoreCase("optimizer"))					{
			processOptionOptimizer(cmdlen, dbg, a1);
			return true;
		}
		if (cmd.equalsIgnoreCase("fragsequence"))					{
			processOptionFragsequence(cmdlen, dbg, a1);
			return true;
		}
		return false;
	}

	/** Generates 3D coordinates for a molecule.
	 * @param theobj Object array: the molecule to be cleaned (modified in
	 * place), optionally the clean options string ("[key value] ...") and
	 * an MProgressMonitor.
	 * @return Integer value (0: cleaned, 1: failed) */
	public Object modfunc(Object theobj) {
		// Static guard shared by all instances: runClean sets it while debug printing is active
		// and clears it when it completes normally.
		if (Clean3D.noCleanReinvoke)
			throw(new UnsupportedOperationException("Clean3D reentry disabled"));
		// Element 0 must be a Molecule, element 1 an optional options String and element 2 an
		// optional MProgressMonitor; other types fail with ClassCastException.
		Object[] objarr=(Object[])theobj;
		Molecule mol=(Molecule)objarr[0];
		String m_options="";
		if ((objarr.length>1)&&(objarr[1]!=null))
			m_options=(String)objarr[1];
		// A null or atom-free molecule counts as success (0) without any cleaning; a non-null
		// empty molecule is still marked as 3D.
		if ((mol==null)||(mol.getAtomCount()==0)) {
			if (mol!=null)
				mol.setDim(3);
			return new Integer(0);
		}
		// The reinvoked flag is forced off and then set again by a plain substring search, so
		// "[reinvoked]" anywhere in the string counts, whatever comes before or after it.
		Clean3D.reset();
		CleanArgs.CLEANER_REINVOKED	= false;
		if (m_options.indexOf("[reinvoked]")>=0)
			CleanArgs.CLEANER_REINVOKED	= true;
		if (!CleanArgs.CLEANER_REINVOKED)
			Clean3D.resetReinvokeDependents();

		MProgressMonitor mpm=null;
		if ((objarr.length>2)&&(objarr[2]!=null))
			mpm=(MProgressMonitor)objarr[2];
		// The multicenter transform is applied before cleaning and restored after runClean returns
		// normally, so the builder sees the transformed structure.
		MulticenterTransform mcttransform=new MulticenterTransform();
		mcttransform.transformMulticenters(mol);
		Object retval=runClean(mol, m_options, mpm);
		mcttransform.restoreMulticenters(mol);
		return retval;
	}
	/**
	 * Returns Integer 1 if any calculation failed, was aborted or threw, and Integer 0 otherwise.
	 * Before returning it also records a status of 1, 2 or 3 through settings.storeProperties.
	 */
	private Object runClean(Molecule mol, String m_options, MProgressMonitor mpm) {

		CleanSettings settings		= new CleanSettings(mol, mpm);
		// Each inner array holds one bracketed option: the keyword first, then its arguments.
		String[][] globalOptsARR	= settings.tokenizeOptions(m_options);

		VerbosePrinter verbose		= settings.getVerbosePrinter("C3Dstart");

		CleanArgs.checkToPrintHelpMessage(m_options);
		debugPrintout dbg			= CleanArgs.getDebug();
		// While debug printing is active, modfunc rejects nested calls until this run resets the
		// flag near its end.
		if ((dbg!=null)&&(dbg.getWillPrint())) {
			System.err.println("WARNING: Clean reentry disabled");
			Clean3D.noCleanReinvoke=true;
		}

		boolean customParamsSet=false;
		// params always points to the last item of params_list. [acceptfault] and [CPfragmulti]
		// write to it, and [nextparamset] or [S] move it forward.
		FuseBuilder.CleanParams params=new FuseBuilder.CleanParams();
		myList params_list=new myList(10);
		params_list.add(params);
		if (verbose!=null)
			verbose.print("Process remaining options");
		if (dbg!=null)
			dbg.incLevel("Process options");
		for (int global_num=0; global_num<globalOptsARR.length; global_num++) {		//Loop for options
			String[] global_opts=globalOptsARR[global_num];
			String opt0=(global_opts.length>0?global_opts[0]:"");
			int global_optlen=global_opts.length-1;
			String opt1=(global_optlen>=1?global_opts[1]:"");
			String opt2=(global_optlen>=2?global_opts[2]:"");
			String opt3=(global_optlen>=3?global_opts[3]:"");
			String opt4=(global_optlen>=4?global_opts[4]:"");
			String opt5=(global_optlen>=5?global_opts[5]:"");

			// When the shared handler consumes the option, the rest of the chain is skipped.
			boolean procopt=processOption(global_opts, dbg);
			if (procopt) {
				//We have an option processed
			}
			else if (opt0.equals("S")) {
				// Strategy 0 adds no parameters but still sets customParamsSet, which stops the
				// default strategy 1 from being applied after the loop.
				if      (opt1.equals("0")) {
					customParamsSet=true;
					setCleanStrategy(0, params_list, dbg, settings);
				}
				else if (opt1.equals("1")||opt1.equals("fast")) {
					setCleanStrategy(1, params_list, dbg, settings);
					customParamsSet=true;
				}
				else if (opt1.equals("2")||opt1.equals("nofaulty")) {
					customParamsSet=true;
					setCleanStrategy(2, params_list, dbg, settings);
				}
				else if (opt1.equals("3")||opt1.equals("fine")) {
					setCleanStrategy(3, params_list, dbg, settings);
					customParamsSet=true;
				}
				else if (opt1.equals("5")) {
					customParamsSet=true;
					setCleanStrategy(5, params_list, dbg, settings);
				}
				else {
					System.err.println("Invalid clean strategy: " + opt1);
					System.err.println("Default strategy will be used");
				}
				// setCleanStrategy appends clones to the list, so params is moved to the new last
				// item; otherwise later options would change an earlier parameter set.
				params=(FuseBuilder.CleanParams)params_list.get(params_list.size()-1);
			}
			else if (opt0.equalsIgnoreCase("nolookup"))
				CleanArgs.OPT_CLEAN_SKIPDBLOOKUP=true;
			else if (opt0.equalsIgnoreCase("debug")
					||opt0.equalsIgnoreCase("trace"));
			else if (opt0.equalsIgnoreCase("skipbuild")) {
				OPT_DEBUG_SKIPBUILD=true;
				if (dbg!=null)
					dbg.println("[skipbuild] Skip build steps.");
			}
			else if (opt0.equals("CPminmet")) {
				// If parsing fails, OPT_CP_MINMET keeps its previous value, which may come from an
				// earlier run.
				try {
					OPT_CP_MINMET = Double.parseDouble(opt1);
					if (dbg!=null)
						dbg.println("[CPminmet] OPT_CP_MINMET="+OPT_CP_MINMET);
				}
				catch(Exception e) {
					if (dbg!=null)
						dbg.println("[CPminmet] parse error.");
					System.err.println("Bad [CPminmet] argumantum.");
				}
			}
			else if (opt0.equals("CPeps")) {
				try {
					OPT_CP_EPS = Double.parseDouble(opt1);
					if (dbg!=null)
						dbg.println("[CPeps] OPT_CP_EPS="+OPT_CP_EPS);
				}
				catch(Exception e) {
					if (dbg!=null)
						dbg.println("[CPeps] parse error.");
					System.err.println("Bad [CPeps] argumantum.");
				}
			}
			else if (opt0.equals("CPonet")) {
				// Boolean.valueOf returns true only for "true", ignoring case, so a missing or
				// misspelled argument sets false.
				OPT_CP_ONETORSION=Boolean.valueOf(opt1).booleanValue();
				if (dbg!=null)
					dbg.println("[CPonet] OPT_CP_ONETORSION="+OPT_CP_ONETORSION);
			}
			else if (opt0.equalsIgnoreCase("nextparamset")
					||opt0.equalsIgnoreCase("np")) {
				// The new item starts as a copy of the current one. Later options change only the
				// copy, so each item holds one stage of search parameters.
				params=(FuseBuilder.CleanParams)params.clone();
				params_list.add(params);
				if (dbg!=null)
					dbg.println("[nextparamset] Parameter list new item");
			}
			else if (opt0.equalsIgnoreCase("acceptfault")) {
					params.ACCEPT_STEREO_NOK=true;
					if (dbg!=null)
						dbg.println("[acceptfault] Accept any structure generated");
				}
			else if (opt0.equals("CPfragmulti")
					||opt0.equalsIgnoreCase("fm")) {
				//1.arg: chainbuild, 2.arg: ring, 3.arg: ring before close
				if (global_optlen>=1) {
					// Each later argument overrides the ones after it. For example, "[fm 3 9]"
					// sets chain 3, ring 9 and ring-before-close 9, so MAX becomes 9. A
					// non-numeric argument throws NumberFormatException out of modfunc.
					int loglevelnum=Integer.parseInt(globalOptsARR[global_num][1]);
					params.OPT_CP_FRAGMULTI_CHAIN				= loglevelnum;
					params.OPT_CP_FRAGMULTI_RING				= loglevelnum;
					params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE	= loglevelnum;
				}
				if (global_optlen>=2) {
					int loglevelnum=Integer.parseInt(globalOptsARR[global_num][2]);
					params.OPT_CP_FRAGMULTI_RING				= loglevelnum;
					params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE	= loglevelnum;
				}
				if (global_optlen>=3) {
					int loglevelnum=Integer.parseInt(globalOptsARR[global_num][3]);
					params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE	= loglevelnum;
				}
				params.OPT_CP_FRAGMULTI_MAX					= (int)Math.max(Math.max(
					params.OPT_CP_FRAGMULTI_CHAIN, params.OPT_CP_FRAGMULTI_RING)
					, params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
				if (dbg!=null) {
					dbg.println("[CPfragmulti]");
					dbg.println("    OPT_CP_FRAGMULTI_CHAIN="
						+params.OPT_CP_FRAGMULTI_CHAIN);
					dbg.println("    OPT_CP_FRAGMULTI_RING="
						+params.OPT_CP_FRAGMULTI_RING);
					dbg.println("    OPT_CP_FRAGMULTI_RINGBEFORECLOSE="
						+params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
				}
			}
			else {
				System.err.println("Unknown Clean3D option: "+opt0);
			}
		}
		if (dbg!=null)
			dbg.decLevel();
		// The default strategy 1 is applied only when no valid [S] option was given and the
		// cleaner selection is 0; strategy 1 also sets the selection to 0.
		if ((!customParamsSet)&&(settings.getOptionCleanerToUse()==0)) {
			if (verbose!=null)
				verbose.print("Clean strat not set, set.");
			setCleanStrategy(1, params_list, dbg, settings);
		}

		Object retval						= null;
		InvokeCalculation optimizer			=null;
		InvokeCalculation fe				=null;
		InvokeCalculation dg				=null;
		// hydifycross keeps a copy from before hydrogenation for error printing, and ahchange
		// counts the hydrogens added. For example, 10 atoms growing to 16 gives 6.
		Molecule hydifycross				=null;
		int ahchange						=0;
		if (settings.isOptionPrehydrogenizeGiven()) {
			if (verbose!=null)
				verbose.print("Hydrogenize input structure");
			hydifycross=mol.cloneMolecule();
			ahchange=-mol.getAtomCount();
			mol.hydrogenize(true);
			ahchange+=mol.getAtomCount();
			if (verbose!=null)
				verbose.print("Added "+ahchange+" explicit H atoms.");
		}

		CxnMoleculeInput cxneo	= new CxnMoleculeInput(mol);

		// With cleaner selection 2 no building is done. Otherwise clean-force 0 always builds, 1
		// builds only if the input is not already 3D, and any other value skips building.
		boolean makeclean=false;
		if (settings.getOptionCleanerToUse()!=2)
			switch (settings.getOptionCleanForce()) {
				case 0:
					if (verbose!=null)
						verbose.print("Clean3D will be invoked");
					makeclean=true;
					break;
				case 1:
					makeclean=!cxneo.isMolecule3D();
					if (verbose!=null)
						verbose.print("Clean only non 3D structures. Clean reqquired: "+makeclean);
					break;
				default:
					break;
			}
		else
			if (verbose!=null)
				verbose.print("No clean3D will be invoked");
		// Holds the latest builder or optimizer result; it stays null when no build ran and no
		// optimization was needed.
		MultipleConformerResult modtransform=null;

		boolean hasError=false;
		boolean hasMajorError=false;
		boolean isAborted=false;
		if (CleanArgs.getTracer()!=null) {
			CleanArgs.getTracer().changeTaskID(2);
			CleanArgs.getDebug();
		}

		// Without a progress monitor, without a license for the conformation group, and when the
		// CA option asks for a reported conformer count other than 1, the run still proceeds but
		// is limited to one reported conformer.
		boolean mustCheckLicense=
				mpm==null&&!LicenseHandler.getInstance()
					.isLicensed("Conformation Plugin Group")
				&&settings.getReportedConformerCount()!=1
				&&settings.isOptionCAGiven();
		if (mustCheckLicense) {
			System.err.println("Error! License not set for Conformers Plugin");
			System.err.println("Only the lowest energy found conformer will be given back.");
			settings.setSingleReportedConformer();
		}
		try {
			if (makeclean) {								//Do cleaning
				if (dg==null) {
					if (verbose!=null)
						verbose.print("Construct builder");
					InvokeCalculation dghelper=null;
					// Selection 0 uses the fuse builder, the only one given params_list; 1 uses
					// Minkowski and 3 uses FFF. Any other value falls back to random coordinates,
					// although selection 2 never reaches this point because makeclean stays false.
					switch(settings.getOptionCleanerToUse()) {
						case 0:
							if (verbose!=null)
								verbose.print("Construct fuse builder");
							InvokeFAFBuildCalculation builder=
								new InvokeFAFBuildCalculation();
							builder.setParams(params_list);
							builder.setSettings(settings);
							dghelper=builder;
							break;
						case 1:
							if (verbose!=null)
								verbose.print("Construct Minkowski builder");
							System.err.println("WARNING! Using old coordinate generator is not supported.");
							InvokeMinkowskiCalculation builder2=
								new InvokeMinkowskiCalculation();
							builder2.setSettings(settings);
							dghelper=builder2;
							break;
						case 3:
							if (verbose!=null)
								verbose.print("Construct FFF builder");
							InvokeFFFBuildCalculation builder3=
								new InvokeFFFBuildCalculation();
							builder3.setSettings(settings);
							dghelper=builder3;
							break;
						default:
							dghelper=new RandomCoordinatesCalculation();
							System.err.println("WARNING! Using random coordinate calculations");
							break;
					}
					if (verbose!=null)
						verbose.print("Construct molecule adapter");
					// The adapter lets the builder take a CxnMoleculeInput and return a
					// MultipleConformerResult.
					dg=new CxnMoleculeAdapter(dghelper);
				}
				if (verbose!=null)
					verbose.print("Invoke actual building process");
				modtransform=(MultipleConformerResult)dg.invoke(cxneo);
				if (verbose!=null)
					verbose.print("Building process returned");
			}
			if (settings.isOptimizeResultsRequired())
				if (verbose!=null)
					verbose.print("Check for optimization");
			// Optimization runs when there is no result, or when the result's opt limit is
			// negative or above the final limit. For example, a limit of 0.5 against a final value
			// of 0.1 triggers optimization.
			if (settings.isOptimizeResultsRequired()) {
				boolean opterror=false;
				if (modtransform==null)
					opterror=true;
				else if ((modtransform.getOptLimit()<0)
						||(modtransform.getOptLimit()>settings.getOptLimitFinaloptValue())
						)
					opterror=true;
				if (opterror) {
					if (verbose!=null)
						verbose.print("Optimization required");
					if (optimizer==null) {
						if (verbose!=null)
							verbose.print("Construct optimizer");
						OptimizerCalculation realoptimizer=new OptimizerCalculation(2);
						realoptimizer.setOptLimit(settings.getOptLimitFinaloptValue());
						realoptimizer.setCleanSettings(settings);
						optimizer=new CxnMoleculeAdapter(realoptimizer);
					}
					if (modtransform==null) {
						if (verbose!=null)
							verbose.print("Optimize input structure");
						// Without a build result, the optimizer works on the input structure
						// itself.
						modtransform=(MultipleConformerResult)optimizer.invoke(cxneo, false);
					}
					else {
						if (verbose!=null)
							verbose.print("Optimize (further) generated structure");
						modtransform=(MultipleConformerResult)optimizer.invoke(modtransform, false);
					}
				}
			}
			// The energy is reused from the first conformer of the result when available;
			// otherwise a separate force-field calculation runs on the result, or on the input
			// when there is no result.
			if (settings.isOptionEgiven()) {
				if (verbose!=null)
					verbose.print("Check for additional energy calculation");
				if ((modtransform!=null)&&(modtransform.isEnergyAvailable())) {
					if (verbose!=null)
						verbose.print("Energy already calculated");
					cxneo.storeEnergy(modtransform.getEnergy(0));
				}
				else {
					if (verbose!=null)
						verbose.print("Energy calculation required");
					if (fe==null) {
						if (verbose!=null)
							verbose.print("Construct force field");
						OptimizerCalculation realfe=new OptimizerCalculation(1);
						realfe.setCleanSettings(settings);
						fe=new CxnMoleculeAdapter(realfe);
					}
					if (modtransform==null) {
						if (verbose!=null)
							verbose.print("Invoke energy calculation on input structure");
						cxneo.storeEnergy(((MultipleConformerResult)fe.invoke(cxneo)).getEnergy(0));
					}
					else {
						if (verbose!=null)
							verbose.print("Invoke energy calculation on generated/optimized structure");
						cxneo.storeEnergy(((MultipleConformerResult)fe.invoke(modtransform)).getEnergy(0));
					}
				}
			}
			if (modtransform!=null) {
				if (verbose!=null)
					verbose.print("Store generated 3D coordinates");
				// Writes the coordinates back into mol through cxneo; the CA flag decides whether
				// all conformers are stored.
				cxneo.storeConformer(modtransform, settings.isOptionCAGiven());
			}
		}
		catch(CalculationFailedException e) {
			if (verbose!=null)
				verbose.print("Clean failed.");
			hasError=true;
			hasMajorError=true;
			if (CleanArgs.getTracer()!=null)
				CleanArgs.getTracer().reportException(e);
		}
		catch(CalculationAbortedException e) {
			if (verbose!=null)
				verbose.print("Clean aborted.");
			hasError=true;
			isAborted=true;
			if (CleanArgs.getTracer()!=null)
				CleanArgs.getTracer().reportException(e);
			System.err.println("Timelimit exceeded. Try to increase timelimit with option [timelimit]");
		}
		catch(Exception e) {
			hasError=true;
			hasMajorError=true;
			if (settings.getInst()!=null)
				settings.getInst().addFlag
					(new Instrumentation.ExceptionReported(e) );
			System.err.print("Exception in Clean3D. Failed structure:");
			System.err.println(mol.toFormat("smiles:-H"));
			e.printStackTrace();
			if (CleanArgs.getTracer()!=null)
				CleanArgs.getTracer().reportException(e);

		}
		// Major errors mark the energy as failed and print the structure, using the copy from
		// before hydrogenation when one exists.
		if (hasMajorError) {
			if (settings.isOptionEgiven())
				cxneo.storeEnergyFailed();
			System.err.println("Clean failed.");
			if ("smiles"!=null) {
				try {
					Molecule dm=mol;
					if (hydifycross!=null)
						dm=hydifycross;
					System.err.println(dm.toFormat("smiles"));
				}
				catch (Exception e0) {
					if (settings.getInst()!=null)
						settings.getInst().addFlag
							(new Instrumentation.ExceptionReported(e0));
					System.err.println("Structure print failed.");
					if (e0.getMessage()!=null) {
						System.err.println("Exception: " + e0.getMessage());
						e0.printStackTrace();
					}
				}
			}
		}
		if (isAborted) {
			if (settings.isOptionEgiven())
				cxneo.storeEnergyAborted();
		}

		// The added hydrogens are removed only on error, taking ahchange atoms from the end on the
		// assumption that hydrogenize appended them last. On success they stay in mol.
		if (hydifycross!=null) {
			if (hasError)
				for (int tw=0; tw<ahchange; tw++)
					mol.removeAtom(mol.getAtomCount()-1);	//Always the last will go
		}
		// Status codes: 3 for aborted, 2 for failed or errored, 1 for success.
		settings.storeProperties(isAborted?3:
			(hasError?2:1));
		settings.closeProgress();

		// Reached only when runClean completes without throwing; it reopens reentry and closes the
		// tracer.
		Clean3D.noCleanReinvoke=false;
		if (CleanArgs.cltracer!=null)
			CleanArgs.cltracer.close();

		return (hasError?new Integer(1):new Integer(0));
	}

	/**
	 * Edits the last item of params_list and appends clones of it, so the list becomes a sequence
	 * of attempts with growing fragment multiplicity. Strategy 1 writes 1, 3, 9, 27, 81 and 243;
	 * the x!=729 test never fails inside the loop, so one more clone holding 243 is appended and
	 * marked ACCEPT_STEREO_NOK. Strategy 2 yields items 3 to 243 and strategy 3 yields 27, 81 and
	 * 243, all rejecting faulty results. Strategy 5 sets only the last item to 1, and strategy 4
	 * throws.
	 */
	public void setCleanStrategy(int cleanStrategy, myList params_list, debugPrintout dbg, CleanSettings settings) {
		if (dbg!=null)
			dbg.println("Set clean strategy to "+cleanStrategy);
		FuseBuilder.CleanParams pai=(FuseBuilder.CleanParams)params_list.get(params_list.size()-1);
		switch (cleanStrategy) {
			case 0:
				if (dbg!=null)
					dbg.println("0: No strategy.");
				break;
			case 1:
				if (dbg!=null)
					dbg.println("1 (fast): default strategy");
				// Only strategy 1 forces the fuse builder as the cleaner.
				settings.setCleanerToUse(0);
				for (int x=1; x<=243; x*=3) {
					pai.OPT_CP_FRAGMULTI_CHAIN				= x;
					pai.OPT_CP_FRAGMULTI_RING				= x;
					pai.OPT_CP_FRAGMULTI_RINGBEFORECLOSE	= x;
					pai.OPT_CP_FRAGMULTI_MAX				= x;
					pai.ACCEPT_STEREO_NOK					= false;
					if (x!=729) {
						// The clone copies the values just written; the next iteration overwrites
						// them with the next multiplicity.
						pai=(FuseBuilder.CleanParams)pai.clone();
						params_list.add(pai);
					}
				}
				pai.ACCEPT_STEREO_NOK				= true;
				break;
			case 2:
				if (dbg!=null)
					dbg.println("2 (nofaulty): default strategy with no acceptance of faulty structures");
				for (int x=3; x<=243; x*=3) {
					pai.OPT_CP_FRAGMULTI_CHAIN				= x;
					pai.OPT_CP_FRAGMULTI_RING				= x;
					pai.OPT_CP_FRAGMULTI_RINGBEFORECLOSE	= x;
					pai.OPT_CP_FRAGMULTI_MAX				= x;
					pai.ACCEPT_STEREO_NOK				= false;
					if (x!=243) {
						pai=(FuseBuilder.CleanParams)pai.clone();
						params_list.add(pai);
					}
				}
				break;
			case 3:
				if (dbg!=null)
					dbg.println("3 (fine): fine search: ifnd low energy conformer");
				for (int x=27; x<=243; x*=3) {
					pai.OPT_CP_FRAGMULTI_CHAIN				= x;
					pai.OPT_CP_FRAGMULTI_RING				= x;
					pai.OPT_CP_FRAGMULTI_RINGBEFORECLOSE	= x;
					pai.OPT_CP_FRAGMULTI_MAX				= x;
					pai.ACCEPT_STEREO_NOK				= false;
					if (x!=243) {
						pai=(FuseBuilder.CleanParams)pai.clone();
						params_list.add(pai);
					}
				}
				break;
			case 4:
				throw(new UnsupportedOperationException());
			case 5:
				if (dbg!=null)
					dbg.println("5: Fast only generation with no acceptance of faulty structures");
				pai.OPT_CP_FRAGMULTI_CHAIN				= 1;
				pai.OPT_CP_FRAGMULTI_RING				= 1;
				pai.OPT_CP_FRAGMULTI_RINGBEFORECLOSE	= 1;
				pai.OPT_CP_FRAGMULTI_MAX				= 1;
				pai.ACCEPT_STEREO_NOK					= false;
				break;
			default:
				//Clean strategy is not specified
				break;
		}
	}

	/** Implements method from CallbackIface. */
	public Object callback(String name,Object obj){
		if (name.equals("calcConformers")){
			return ConformersDescriptor.getConformers((Molecule)obj, false);
		}
		else if (name.equals("gethelpstring"))
			return CleanArgs.getDefaultHelpMessage();
		else if (name.equals("checkStructure")){
			if(ConformersDescriptor.checkConformersDescriptor((Molecule)obj,false))
				return new Boolean(true);
			return null;
		}
		else if (name.equals("checkDescriptorPresence")){
			if(ConformersDescriptor.checkDescriptorPresence((Molecule)obj,false))
				return new Boolean(true);
			return null;
		}
		else if (name.equals("retrieveConformers"))
			return ConformersDescriptor.constructConformers((Molecule)obj);
		else if (name.equals("skiponelicensecheck")){
			if (!skipOneLicenseCheckRequested) {
				skipOneLicenseCheckRequested=true;
				skipOneLicenseCheck=true;
			}
		}
		else System.err.println("Clean3D callback method not found: "+name);
		return null;
	}

	/**
	 * Same result as the "calcConformers" callback, without needing an instance.
	 */
	public static Molecule[] calcConformers(Molecule mol) {
		return ConformersDescriptor.getConformers(mol, false);
	}

	/**
	 * Builds fragment-local tables from a FragmentStore so an optimizer can address the fragment's
	 * atoms as 0 to n-1. Coordinates reach the optimizer only after setStoreMultiDim; until then
	 * the coordinate methods do nothing, and getMetric returns an empty array.
	 */
	public static class FragmentOptimizer implements Opt3D.MolCT {
		/** FragmentStore for which this optimizer runs. */
		FragmentStore frags=null;
		int step=0;
		/**
		 * fragAtoms maps a local index to a molecule atom; atomToFragAtom maps a molecule atom to
		 * its local index, or -1 when the atom is outside the fragment.
		 */
		int[] fragAtoms=null;
		int[]atomToFragAtom=null;
		int[]anum=null;
		int[] borders=null;
		int[] batom1=null, batom2=null;
		/**
		 * For local atom i, ctab[i][k] is a local neighbor, blist[i][k] the local bond index to
		 * that neighbor and bolist[i][k] its bond order.
		 */
		int[][] ctab=null, blist=null, bolist=null;
		
		/**
		 * Scratch buffers are created lazily by their getters and reused between calls.
		 */
		double[] atomCoordinateScratch=null;
		double[][] atomLocalCoordinateScratch=null;
		int[] atomNumberScratch=null;
		double[][] localDerivateScratch;
		
		/**
		 * Writes the tables as HTML fragments; it needs a constructed optimizer because it reads
		 * every table.
		 */
		public void printout(debugPrintout p) {
			p.println("fragmentAtoms:");
			p.printVector(fragAtoms);
			p.println("AtomTFragment proj:");
			p.printVector(atomToFragAtom);
			p.print("<CENTER><B>Atoms</B></CENTER>");
			p.print("Atoms: "+fragAtoms.length+"");
			p.print("<TABLE BORDER=1><TR><TD></TD><TD><B>No</B></TD></TR>");
			for (int tw=0; tw<fragAtoms.length; tw++) {
				p.print("<TR><TD><B>"+tw+"</B></TD><TD>"+anum[tw]+"</TD></TR>");
			}
			p.print("</TABLE>");
			p.print("<CENTER><B>BONDS</B></CENTER>");
			p.print("Bonds: "+batom1.length+"");
			p.print("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD></TR>");
			for (int tw=0; tw<batom1.length; tw++) {
				p.print("<TR><TD><B>"+tw+"</B></TD><TD>"+batom1[tw]+"</TD><TD>"+batom2[tw]+"</TD><TD>"+borders[tw]+"</TD></TR>");
			}
			p.print("</TABLE>");
			p.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
			p.print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD><TD><B>Connected bond orders</B></TD></TR>");
			for (int tw=0; tw<ctab.length; tw++) {
				p.print("<TR><TD><B>"+tw+"</B></TD><TD>");
				for (int y=0; y<ctab[tw].length; y++)
					p.print(ctab[tw][y]+(y<ctab[tw].length-1?", ":""));
				p.print("</TD><TD>");
				for (int y=0; y<blist[tw].length; y++)
					p.print(blist[tw][y]+(y<blist[tw].length-1?", ":""));
				p.print("</TD><TD>");
				for (int y=0; y<bolist[tw].length; y++)
					p.print(bolist[tw][y]+(y<blist[tw].length-1?", ":""));
				p.print("</TD></TR>");
			}
			p.print("</TABLE>");
		}
		
		int coordType=-1;
		public static final int COORD_MULTIDIM=1;
		
		multiDim coord=null;
		boolean faProjNeed=false;
		/**
		 * When faProjNeed is true, atom indices passed in are local and are mapped through
		 * fragAtoms before indexing coord; otherwise they index coord directly.
		 */
		public void setStoreMultiDim(multiDim coord, boolean faProjNeed, int d) {
			this.coord=coord;
			this.faProjNeed=faProjNeed;
			dim=d;
			coordType=COORD_MULTIDIM;
		}
		
		/**
		 * Null tables are derived from frags.seq for the given step. When fragAtoms is passed in
		 * but atomToFragAtom is null, the reverse table is computed from the passed fragAtoms.
		 */
		public FragmentOptimizer(FragmentStore rm, int step, int[] fragAtoms, int[] atomToFragAtom){
			this.frags=rm;
			this.step=step;
			if (fragAtoms!=null) {
				this.fragAtoms=fragAtoms;
			}
			else
				this.fragAtoms=frags.seq.getAtomsForCommand(step);
			if (atomToFragAtom!=null) {
				this.atomToFragAtom=atomToFragAtom;
			}
			else
				this.atomToFragAtom=frags.seq.getAtomsToFragAtomsTable(this.fragAtoms);
			myMolecule mol=frags.seq.mol;
			anum=new int[this.fragAtoms.length];
			for (int tw=0; tw<anum.length; tw++) {
				anum[tw]=mol.anum[this.fragAtoms[tw]];
			}
			// Two passes over all bonds: the first counts the bonds with both ends in the fragment
			// to size the arrays, and the second fills them with local endpoint indices.
			int bondsInVol=0;
			for (int y=0; y<mol.b; y++) {
				//For all bond
				if (	(this.atomToFragAtom[	mol.bat[0][y]]!=-1)	//source atom
						&&	(this.atomToFragAtom[	mol.bat[1][y]]!=-1)	//If atom is in fragment
						)
					bondsInVol++;
			}
			borders=new int[bondsInVol];
			batom1=new int[bondsInVol];
			batom2=new int[bondsInVol];
			ctab=new int[this.fragAtoms.length][];
			blist=new int[this.fragAtoms.length][];
			bolist=new int[this.fragAtoms.length][];
			int i2=0;
			for (int y=0; y<mol.b; y++) {
				//For all bond
				if (	(this.atomToFragAtom[	mol.bat[0][y]]!=-1)	//source atom
						&&	(this.atomToFragAtom[	mol.bat[1][y]]!=-1)	//If atom is in fragment
						) {
					borders[i2]=mol.getBondOrder(y);
					batom1[i2]=this.atomToFragAtom[	mol.bat[0][y]];
					batom2[i2]=this.atomToFragAtom[	mol.bat[1][y]];
					i2++;
				}
			}
			// Each local neighbor list keeps the molecule's neighbor order but drops atoms outside
			// the fragment; it is counted first and then filled.
			for (int y=0; y<this.fragAtoms.length; y++) {
				int countLimit=0;
				for (int mn=0; mn<mol.ctab[this.fragAtoms[y]].length; mn++) {
					if (this.atomToFragAtom[	mol.ctab[this.fragAtoms[y]][mn]]!=-1) {
						countLimit++;
					}
				}
				ctab[y]=new int[countLimit];
				blist[y]=new int[countLimit];
				bolist[y]=new int[countLimit];
				int i3=0;
				for (int mn=0; mn<mol.ctab[this.fragAtoms[y]].length; mn++) {
					if (this.atomToFragAtom[	mol.ctab[this.fragAtoms[y]][mn]]!=-1) {
						ctab[y][i3]=this.atomToFragAtom[	mol.ctab[this.fragAtoms[y]][mn]];
						i3++;
					}
				}
			}
			// For each local bond, this finds the partner's slot in each endpoint's ctab and
			// records the bond index and order there. The search stops at the first match or at
			// the end of the list.
			for (int y=0; y<bondsInVol; y++) {
				int count=0;
				boolean kiel=false;
				while (!kiel) {
					if (ctab[batom1[y]][count]==batom2[y]) {
						blist[batom1[y]][count]=y;
						bolist[batom1[y]][count]=borders[y];
						kiel=true;
					}
					count++;
					if (count>=ctab[batom1[y]].length)
						kiel=true;
				}
				count=0;
				kiel=false;
				while (!kiel) {
					if (ctab[batom2[y]][count]==batom1[y]) {
						blist[batom2[y]][count]=y;
						bolist[batom2[y]][count]=borders[y];
						kiel=true;
					}
					count++;
					if (count>=ctab[batom2[y]].length)
						kiel=true;
				}
			}
		}
		/**
		 * Returns one metric factor per dimension from the multiDim store, or all zeros before
		 * setStoreMultiDim.
		 */
		public double[] getMetric() {
			double[] mat=new double[dim];
			if (coordType==COORD_MULTIDIM) {
				for (int t=0; t<dim; t++)
					mat[t]=coord.getM(t);
			}
			return mat;
		}
		
		int dim=0;
		/**
		 * Fills the first dim components from the store and zeros the rest, so v may be longer
		 * than dim.
		 */
		public void askCoordinates(int atnum, double[] v) {
			if (coordType==COORD_MULTIDIM) {
				int t=atnum;
				if (faProjNeed)
					t=fragAtoms[t];
				for (int y=0; y<dim; y++)
					v[y]=coord.getV(t, y);
				for (int y=dim; y<v.length; y++)
					v[y]=0;
			}
		}
		/**
		 * Writes atomCoordinateScratch back to the store; the caller must fill the scratch first,
		 * and getAtomCoordinateScratch sizes it to dim.
		 */
		public void setCoordinates(int atnum) {
			if (coordType==COORD_MULTIDIM) {
				int t=atnum;
				if (faProjNeed)
					t=fragAtoms[t];
				for (int y=0; y<dim; y++)
					coord.putV(t, y, atomCoordinateScratch[y]);
			}
		}
		
		public void askCoordinates(int atnum){
			askCoordinates(atnum, atomCoordinateScratch);
		}
		
		/** Sets the local coordinates of the first pack atoms of atomNumberScratch
		 * into atomLocalCoordinateScratch. The first atom is placed at 0 0 0. */
		public void askLocalCoordinates(int pack) {
			// For up to three dimensions the raw coordinates of the first pack atoms are copied
			// unchanged.
			if (dim<=3) {
				for (int tw=0; tw<pack; tw++)
					askCoordinates(atomNumberScratch[tw], atomLocalCoordinateScratch[tw]);
				return;
			}
			// This local dim of 3 shadows the field; this.dim is still used to size the
			// full-dimensional coordinate rows.
			int dim=3;
			for (int x=0; x<dim; x++)
				atomLocalCoordinateScratch[0][x]=0;
			if (pack<=1)
				return;
			// Capped at 4 atoms to fit the 4x3 local scratch arrays.
			if (pack>4)
				pack=4;
			double[] metric=getMetric();
			double[][] coords=new double[pack][this.dim];
			for (int t=0; t<pack; t++) {
				askCoordinates(atomNumberScratch[t], coords[t]);
			}
			// Orthonormalize the difference vectors using the metric
			double[][] contract=new double[pack-1][];
			// Gram-Schmidt under the metric: each offset from atom 0 has its projections onto the
			// earlier vectors removed and is scaled by the square root of its metric norm's
			// magnitude. The absolute value allows metrics that give negative norms.
			for (int t=0; t<pack-1; t++) {
				contract[t]=V.minus(coords[t+1], coords[0]);
				for (int s=0; s<t; s++) {
					V.minusWriteBackToa(contract[t], V.dot(V.dotUsingMetric(contract[t], contract[s], metric), contract[s]));
				}
				double pre=V.dotUsingMetric(contract[t], metric);
				if (Math.abs(pre)>EPS)
					V.normalize(contract[t], Math.sqrt(Math.abs(pre)));
			}
			// Atom t+1 gets the metric dot product of its offset from atom 0 with basis vector t.
			for (int t=0; t<pack-1; t++) {
				for (int x=0; x<dim; x++) {
					atomLocalCoordinateScratch[t+1][x]=V.dotUsingMetric(V.minus(coords[t+1], coords[0]), contract[t], metric);
				}
			}
		}
		
		public void derivateUpdatedNotification() {}
		
		/**
		 * The length is fixed at dim on first use, so this must be called after setStoreMultiDim.
		 */
		public double[] getAtomCoordinateScratch() {
			if (atomCoordinateScratch==null)
				atomCoordinateScratch=new double[dim];
			return(atomCoordinateScratch);
		}
		public double[][] getAtomLocalCoordinateScratch() {
			if (atomLocalCoordinateScratch==null)
				atomLocalCoordinateScratch=new double[4][3];
			return(atomLocalCoordinateScratch);
		}
		public int[] getAtomNumberScratch() {
			if (atomNumberScratch==null)
				atomNumberScratch=new int[4];
			return(atomNumberScratch);
		}
		/**
		 * These getters return the internal arrays themselves, so a caller that changes them
		 * changes the optimizer's tables.
		 */
		public int[] getAtomNumbers(){
			return anum;
		}
		public int[] getBAtom1()	{
			return batom1;
		}
		public int[] getBAtom2()	{
			return batom2;
		}
		public int[][] getBOlist()	{
			return bolist;
		}
		/**
		 * Linear search of a1's local neighbors; returns the local bond index, or -1 when a1 and
		 * a2 are not bonded in the fragment.
		 */
		public int getBond(int a1, int a2){
			int s=-1;
			for (int t=0; t<ctab[a1].length&&s==-1; t++) {
				if (ctab[a1][t]==a2)
					s=blist[a1][t];
			}
			return s;
		}
		public int[] getBondOrders(){
			return borders;
		}
		public int[][] getCtab()	{
			return ctab;
		}
		public double[][] getLocalDerivateScratch() {
			if (localDerivateScratch==null)
				localDerivateScratch=new double[4][3];
			return localDerivateScratch;
		}
		public int[][] getBList()	{
			return blist;
		}
	}
}
