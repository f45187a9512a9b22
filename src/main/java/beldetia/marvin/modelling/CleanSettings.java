/*
 * Holds the settings for one 3D cleaning run of a molecule and fills them from an option string.
 * tokenizeOptions splits the string and applies the verbose tokens first. It then passes each
 * token to processOption, which picks a handler by name; the handler checks the arguments and sets
 * fields, and tokens that no handler accepts go back to the caller. Any invalid argument goes
 * through reportOptionError, which throws, so parsing stops at the first bad option. The cleaning
 * code then reads the getters and getCanceller, and storeProperties writes timing, memory, stopper
 * and status data onto the source molecule.
 */
package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.MMDiagnosticObserverImpl;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.mm.MMDiagnosticObserver;
import beldetia.marvin.modelling.util.ProgressTools;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.marvin.modelling.util.TimeoutCancellerImpl;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * THis class implements the storage and parsing of main options of
 * the cleanup procedure.
 */
public class CleanSettings {

    /**
     * Printer obtained from CleanArgs under the name root by the first [v] or [vv]; while it is
     * null, verbose and the trace lines in processOption print nothing.
     */
    private VerbosePrinter vp = null;

    /**
     * Release mode flag.
     */
    public static final boolean RELEASE_MODE_SET = true;

    /**
     * When set, the results of option processing are dumped.
     */
    public static final boolean MODFUNC_DUMP_OPTIONSTRING = false;

    public static final boolean MODFUNC_FORCE_VERBOSE = false;



    /**
     * This option can use either the older dreiding FF parameter
     * set or the parameter set reported in the original papers
     * with some additional tunes.
     */
    public static final int DREIDING_OLD_OPT3D_DREIDING = 1;
    public static final int DREIDING_NEW_MM_DREIDING = 2;
    /**
     * Fixed choice between the two parameter sets above; no option handled in this class changes
     * it.
     */
    public static final int FORCEFIELD_TO_USE = DREIDING_NEW_MM_DREIDING;



    /**
     * Angle term codes 1 to 3; each value is also the index of its label in
     * FORCEFIELD_ANGLE_LABELS, which is why slot 0 of that array is null.
     */
    public static final int FORCEFIELD_ANGLE_COSTERM = 1;
    public static final int FORCEFIELD_ANGLE_QUADTERM = 2;
    public static final int FORCEFIELD_ANGLE_MQUADTERM = 3;
    /**
     * Both angle methods start as the modified quadratic term, and only [angleterm] replaces them,
     * always together.
     */
    private int forcefieldNonLinAngleMethod = FORCEFIELD_ANGLE_MQUADTERM;
    private int forcefieldLinAngleMethod = FORCEFIELD_ANGLE_MQUADTERM;
    /**
     * Angle in degrees where the modified quadratic term begins to flatten; [angleterm] accepts
     * 130 up to but not including 180, and the default 150 lies inside that range.
     */
    private double forcefieldNonLingAngleDF = 150.0;
    /**
     * No option handled here sets it, so getForceFieldAngleLowerInterval always returns 20.0.
     */
    private double forcefieldAngleLowerInterval = 20.0;

    /**
     * Codes 1 and 2 equal the indices of "none" and "quad" in FORCEFIELD_DIHEDRALDS_LABELS, so a
     * lookup result can be stored directly.
     */
    public static final int FORCEFIELD_DIHEDRAL_DOWNSCALE_NONE = 1;
    public static final int FORCEFIELD_DIHEDRAL_DOWNSCALE_QUAD = 2;
    /**
     * Connected angle limit for dihedral energy term downscale. When enabled
     * dihedral energy term will be scaled with a factor depending on any of
     * the connected angle. If this angle is near to 180 degree the scale factor
     * will converge to zero. Downscaling starts at this angle limit.
     */
    private double forcefieldDihedralDownscaleAnglelimit = 160.0;
    /**
     * Method used for scaling. There are 2 options:
     *  No downscaling is done
     *  A modified quadratic function is used to downscale.
     */
    private int forcefieldDihedralDonwnscaleMethod = FORCEFIELD_DIHEDRAL_DOWNSCALE_QUAD;

    /**
     * Codes 1 and 2 equal the indices of "none" and "quad" in FORCEFIELD_INVERSIONDS_LABELS.
     */
    public static final int FORCEFIELD_INVERSION_DOWNSCALE_NONE = 1;
    public static final int FORCEFIELD_INVERSION_DOWNSCALE_QUAD = 2;
    /**
     * Connected angle limit for inversion energy term downscale. When enabled
     * inversion energy term will be scaled with a factor depending on any of
     * the connected angle. If this angle is near to 180 degree the scale factor
     * will converge to zero. Downscaling starts at this angle limit.
     */
    private double forcefieldInversionDownscaleAnglelimit = 160.0;
    /**
     * Replaced, together with the angle limit above, only by [invds].
     */
    private int forcefieldInversionDownscaleMethod = FORCEFIELD_INVERSION_DOWNSCALE_QUAD;

    /**
     * Energy term for inversion angles:
     * MQUAD - Modified quadratic (zero slope when angle is 180 deg
     * QUADT - quadraticc
     */
    public static final int FORCEFIELD_INVERSION_QUADTERM = 1;
    /**
     * Each code is the index of its label in FORCEFIELD_INVERSION_LABELS; [invterm] is the only
     * option that changes the method below.
     */
    public static final int FORCEFIELD_INVERSION_MQUADTERM = 2;
    private int forcefieldInversionMethod = FORCEFIELD_INVERSION_MQUADTERM;

    /**
     * Labels indexed by the angle term codes; the null at index 0 keeps the array aligned with
     * codes that start at 1, and each lookup skips it.
     */
    private static String[] FORCEFIELD_ANGLE_LABELS = { null, "cos",
            "quad", "mquad" };

    private static String[] FORCEFIELD_INVERSION_LABELS = { null, "quad",
            "mquad" };

    private static String[] FORCEFIELD_DIHEDRALDS_LABELS = { null, "none",
            "quad" };

    private static String[] FORCEFIELD_INVERSIONDS_LABELS = { null, "none",
            "quad" };

    /**
     * Returns the index of the first label equal to lab ignoring case, which is the matching code,
     * so "MQuad" gives 3. An unknown label gives -1, and so does a null lab, because
     * equalsIgnoreCase returns false for null.
     */
    private static int lookupForcefieldAngleLabel( String lab ) {
        int result = -1;
        for( int i = 0; i < FORCEFIELD_ANGLE_LABELS.length; i++ )
            if( FORCEFIELD_ANGLE_LABELS[i] != null )
                if( FORCEFIELD_ANGLE_LABELS[i].equalsIgnoreCase( lab ) ) {
                    result = i;
                    break;
                }
        return result;
    }


    /**
     * Same search over the inversion labels: "quad" gives 1, "mquad" gives 2, anything else gives
     * -1.
     */
    private static int lookupForcefieldInversionLabel( String lab ) {
        int result = -1;
        for( int i = 0; i < FORCEFIELD_INVERSION_LABELS.length; i++ )
            if( FORCEFIELD_INVERSION_LABELS[i] != null )
                if( FORCEFIELD_INVERSION_LABELS[i].equalsIgnoreCase( lab ) ) {
                    result = i;
                    break;
                }
        return result;
    }


    /**
     * "none" gives 1 and "quad" gives 2; the caller treats any negative result as a parse error.
     */
    private static int lookupForcefieldDihedralDSLabel( String lab ) {
        int result = -1;
        for( int i = 0; i < FORCEFIELD_DIHEDRALDS_LABELS.length; i++ )
            if( FORCEFIELD_DIHEDRALDS_LABELS[i] != null )
                if( FORCEFIELD_DIHEDRALDS_LABELS[i].equalsIgnoreCase( lab ) ) {
                    result = i;
                    break;
                }
        return result;
    }


    /**
     * Same scheme for the inversion downscale labels, returning -1 when nothing matches.
     */
    private static int lookupForcefieldInversionDSLabel( String lab ) {
        int result = -1;
        for( int i = 0; i < FORCEFIELD_INVERSIONDS_LABELS.length; i++ )
            if( FORCEFIELD_INVERSIONDS_LABELS[i] != null )
                if( FORCEFIELD_INVERSIONDS_LABELS[i].equalsIgnoreCase( lab ) ) {
                    result = i;
                    break;
                }
        return result;
    }

    /**
     * Returns a FORCEFIELD_ANGLE_* code used for angles whose equilibrium value is not linear.
     */
    public int getForcefieldNonLinAngleMethod() {
        return forcefieldNonLinAngleMethod;
    }

    public int getForcefieldLinAngleMethod() {
        return forcefieldLinAngleMethod;
    }

    /**
     * Returns the third [angleterm] argument in degrees, or the default 150.
     */
    public double getForceFieldAngleDf() {
        return forcefieldNonLingAngleDF;
    }

    public double getForceFieldAngleLowerInterval() {
        return forcefieldAngleLowerInterval;
    }

    public int getForceFieldInversionMethod() {
        return forcefieldInversionMethod;
    }

    /**
     * Returns a FORCEFIELD_DIHEDRAL_DOWNSCALE_* code; the matching angle limit in degrees comes
     * from getForceFieldDihedralDSAngle.
     */
    public int getForceFieldDihedralDSMethod() {
        return forcefieldDihedralDonwnscaleMethod;
    }

    public double getForceFieldDihedralDSAngle() {
        return forcefieldDihedralDownscaleAnglelimit;
    }

    /**
     * Returns a FORCEFIELD_INVERSION_DOWNSCALE_* code set by [invds], or the quadratic default.
     */
    public int getForceFieldInversionDSMethod() {
        return forcefieldInversionDownscaleMethod;
    }

    public double getForceFieldInversionDSAngle() {
        return forcefieldInversionDownscaleAnglelimit;
    }

        /**
     * When set Clean3D will print cleaned molecule if not all non cis/trans
     * bond stereo informations can be matched.
     */
    public static final boolean BUILDCOMMAND_DUMPHYPERFINEDEBUG = false;

    /*
     * Behavior for original source not valid structure.
     */
    /**
     * Skip coordinate related checks on original structure.
     */
    public static final boolean MYMOLECULE_SKIPCTINSMALLRING = true;
    public static final boolean MYMOLECULE_SKIPTRANSINSMALLRING = true;
    /**
     *  Write molbuild coords even if the result are not valid
     * coordinates. Useful for debug.
     */
    public static final boolean MYMOLECULE_WRITESMILESINCTERROR = false;

    /* Options for MolBuilder2 / Fragment */
    /**
     * Use the same anchor atom for multiple ligands attached
     * by single bond. If this option is disabled the anchor
     * will be a different heavy atom in the ligands.
     */
    public static final boolean FRAGMENT_SINGLEBONDEDMULTILIGANDANCHOR = true;
    public static final boolean FRAGMENT_PROXIMITYCHECKSANGLE = true;

    /**
     * If this is enabled MolBuilder2 (ring part) will write
     * conformations for structures failing to satisfy the
     * criticality limit for the ring.
     */
    public static final boolean FRAGMENT_DUMPRINGCRITICALS = false;
    /**
     * MolBuilder2 fails if the energy functional defined by the SP3
     * distance penalities is bigger than this value near optimum
     */
    public static final double FRAGMENT_RINGCRITICALLIMIT = 0.72;
    /**
     * MolBuilder2 default maximal ideal SP3 bond angle for above
     * criticality optimization (175 degrees in radians).
     */
    public static final double FRAGMENT_DEFSP3MAXBONDANGLE = 3.0543261909900763;
    /**
     * MolBuilder2 default minimal out of plane angle for sp3 bonds
     * (25 degrees in radians).
     */
    public static final double FRAGMENT_DEFSP3MINOOPANGLE = 0.4363323129985824;
    /**
     * MolBuilder2 default optimization limit on optimization of
     * structure before emitting to sdf.
     */
    public static final double FRAGMENT_DEFSP3MINOPTLIMIT = 0.01;
    /**
     * MolBuilder2 writes molecules to a file if it stops
     * as extremly slow
     */
    public static final boolean FRAGMENT_DUMPSLOWOPTIMIZE = false;
    /**
     * MolBuilder2 writes molecules to a file if it
     * is found to be flawed.
     */
    public static final boolean FRAGMENT_DUMPFLAWEDOPTIMIZE = false;

    /**
     * MolBuilder2 writes molecules to a file if the optimization
     * does not converge.
     */
    public static final boolean FRAGMENT_DUMPNOTCONVERGEDOPTIMIZE = false;
    /**
     * MolBuilder2 writes molecules to a file if it fails
     * on the after check of steric errors.
     */
    public static final boolean FRAGMENT_DUMPSTERICERROROPTIMIZED = false;
    /**
     * If the optimization process
     * takes more milliseconds than this value and
     * FRAGMENT_DUMPSLOWOPTIMIZE is set then the result will be
     * saved to a sdf file
     */
    public static final long FRAGMENT_DUMPSLOWOPTIMIZE_TIMELIMT = 5*1000;
    /**
     *  Minimal distance allowed between fused atoms (could be ring related)
     *  in the build procedure.
     */
    public static final double FFFUSE_MINSEP = 0.2;
    /**
     * Debug options for clean 3d.
     */
    public static final boolean MODFUNC_DUMP_STEREOCRITERIA = false;
    public static final boolean MODFUNC_VERBOSE_STEREOCRITERIAPARSING = false;
    public static final String MODFUNC_DUMP_FAILED_FORMAT = "smiles";

    /**
     * number of light optimizations builds called before full optimizations.
     */
    public static final int BUILDCOMMAND_MAXLIGHTBUILDCOUNT = 1;
    /**
     * Defaults copied into finalRMSDLimit and finalDEnergy; [diversity] can replace both.
     */
    public static final double BUILDCOMMAND_DEFAULTRMSD = 0.1;
    public static final double BUILDCOMMAND_DENERGYLIMIT = 200.0;
    /**
     * Option for FragBuilder switching when FragBUilders complains
     * on using Rigid Body exhaustive search.
     */
    public static final boolean DIRECTFRAGMENTBUILDER_FALLBACKTOSFASTENABLED = false;

    /**
     * Index into CleanArgs.OPT_LIMITS_VALUES; the constant below reads slot 0 of that array when
     * this class is initialised, so the array must hold at least one entry.
     */
    public static final int BUILDCOMMAND_DEFAULTOPTCR = 0;
    public static final double BUILDCOMMAND_DEFAULTOPTLIMITVALUE =
        CleanArgs.OPT_LIMITS_VALUES[BUILDCOMMAND_DEFAULTOPTCR];


    /* hyperfine options */
    private int hyperfineMDStepCount = 50;
    /**
     * Defaults of 50 MD steps and a temperature of 250, replaced by the first and second
     * [hyperfine] arguments.
     */
    private int hyperfineMDTemperature = 250;

    public int getHyperfineMDSterpCount() { return hyperfineMDStepCount; }
    public int getHyperfineMDTemperature() { return hyperfineMDTemperature;}

    //final optimization limit,
    private int optLimitFinalopt = 1;

    /**
     * Index set by [L] or by the third [o] argument, both of which check it against a CleanArgs
     * array before storing; default 1.
     */
    public int getOptLimitFinalopt() {
        return optLimitFinalopt;
    }

    /**
     * Stores the index as given, and getOptLimitFinaloptValue later uses it to index
     * CleanArgs.OPT_LIMITS_VALUES.
     */
    public void setOptLimitFinalopt(int optLimitFinalopt) {
        this.optLimitFinalopt = optLimitFinalopt;
    }

    /**
     * Turns the stored index into its numeric limit by reading CleanArgs.OPT_LIMITS_VALUES, so an
     * index outside that array throws ArrayIndexOutOfBoundsException here; the default index 1
     * reads the second entry.
     */
    public double getOptLimitFinaloptValue() {
        return CleanArgs.OPT_LIMITS_VALUES[optLimitFinalopt];
    }


    //options controlling the generation of rmsd uniq results.
    private double finalRMSDLimit = BUILDCOMMAND_DEFAULTRMSD;

    public double getFinalRMSDLimit() {
        return finalRMSDLimit;
    }

    /**
     * Starts at 200.0 and becomes -1.0 when [diversity] sets an RMSD limit above 0.101.
     */
    private double finalDEnergy = BUILDCOMMAND_DENERGYLIMIT;

    public double getFinalDEnergy() {
        return finalDEnergy;
    }


    //lazily built help message for the diagnostic options
    private static String diagOptsHelpMessage = null;

    /**
     * Builds the text on first use and keeps it in a static field for later calls. The tune list
     * at the end comes from MMDiagnosticObserver, so it shows whatever tunes that class reports at
     * the time of the first call.
     */
    private static String getDiagOptsHelpMessage() {
        if(diagOptsHelpMessage == null) {
            diagOptsHelpMessage = "Help on Clean3D diagnostic options"+"\n"+""+"\n"+
            "Note that using these diagnostic/fine tuning options are reserved for test and"+"\n"+
            "debug purposes. Using these options can affect the performance and accuracy of"+"\n"+
            "the results. Some of these options can alter the input/output structures, can"+"\n"+
            "write diagnostic messages and/or files during execution."+"\n"+
            ""+"\n"+
            "GENERAL FORMAT:"+"\n"+
            "   The diagnostic options are passed in the same option string using the same"+"\n"+
            "   format as the standard options. (For details, see \"molconvert -H3D\")"+"\n"+
            ""+"\n"+
            "DIAGNOSTIC OPTIONS:"+"\n"+
            "   [help] Print detailed help                                 (case insensitive)"+"\n"+
            "      When option [help] given the standard (print by molconvert -H3D) and this"+"\n"+
            "      diagnostic help will be printed to the standard error."+"\n"+
            ""+"\n"+
            "   [diaginfo] Store diagnostic properties                     (case insensitive)"+"\n"+
            "      When this option given Clean3D will store some time measurement info and"+"\n"+
            "      flags into the given structure as SDF string properties."+"\n"+
            ""+"\n"+
            "   [checkgradients] Check numerical/analytical gradients      (case insensitive)"+"\n"+
            "      Argument 1: save conformers with gradient mismatch"+"\n"+
            "       {none}:            No structure will be saved"+"\n"+
            "       {first}: (default) Only the first conformer will be saved for every"+"\n"+
            "                          structure"+"\n"+
            "       {all}:             Every conformer will be saved"+"\n"+
            "      Argument 2: disable numeric gradient check"+"\n"+
            "       {skipnum}          Skip numeric gradient check. In this case only NaN/Inf"+"\n" +
            "                          gradient values will be checked"+"\n" +
            "      Check analytical gradients against computated numerical gradients during"+"\n"+
            "      optimization process at every gradient calculation. Note that using this"+"\n"+
            "      options have significant impact on performance and due to the simple check"+"\n"+
            "      used a reported mismatch does not necessary meens that the analytical"+"\n"+
            "      gradienst are flawed."+"\n"+
            ""+"\n"+
            "   [angleterm] Parameters for force field angle energy term   (case insensitive)"+"\n"+
            "      Argument 1: Energy term to use for non-linear equilibrium angles"+"\n"+
            "      Argument 2: Energy term to use for linear equilibrium angles"+"\n"+
            "        {mquad}:    Quadaratic component with zero slope at 180 deg"+"\n"+
            "        {quad}:     Quadaratic component"+"\n"+
            "        {cos}:      Sqare of cosine angle difference"+"\n"+
            "      Argument 3: Angle limit where the modified quadratic angle component"+"\n"+
            "                  starts to converge to zero slope (in degrees)"+"\n"+
            ""+"\n"+
            "   [dihedralds] Parameters for dihedral energy term downscale (case insensitive)"+"\n"+
            "      Argument 1: Downscale method"+"\n"+
            "        {none}:     Use unmodified (cosine) dihedral energy term"+"\n"+
            "        {quad}:     Use quadratic slope to downscale when connected bond angle"+"\n"+
            "                    Is near to linear."+"\n"+
            "      Argument 2: Connected bond angle limit where the downscale factor starts"+"\n"+
            "                  to converge to zero (in degrees)"+"\n"+
            ""+"\n"+
            "   [invterm] Parameters for force field inversion energy term (case insensitive)"+"\n"+
            "      Argument 1: Energy term to use"+"\n"+
            "        {quad}:     Quadratic term"+"\n"+
            "        {mquad}:    Modified quadratic"+"\n"+
            ""+"\n"+
            "   [invds] Parameters for inversion energy term downscale     (case insensitive)"+"\n"+
            "      Argument 1: Downscale method"+"\n"+
            "        {none}:     Do not downscale inversion energy term"+"\n"+
            "        {quad}:     Use quadratic slope to downscale when any participant bond"+"\n"+
            "                    angle is near to linear."+"\n"+
            "      Argument 2: Bond angle limit where the downscale factor starts to converge"+"\n"+
            "                  to zero (in degrees)"+"\n"+
            ""+"\n"+
            "   [disableffcomponent] Disable FF components                 (case insensitive)"+"\n"+
            "      Disable forcefield components for debug/diagnostic purpose."+"\n"+
            "      Possible argument values:"+"\n"+
            "         {bond}:      Bond length"+"\n"+
            "         {angle}:     Bond angle"+"\n"+
            "         {dihedral}:  Dihedral"+"\n"+
            "         {inversion}: Inversion"+"\n"+
            "         {vdw}:       Longrange"+"\n"+
            ""+"\n"+
            "    [disabletune] Disable specific FF tunes                   {case insensitive}"+"\n"+
            "       Disable specific FF tune for debug/diagnostic purpose. Multiple"+"\n"+
            "       [disabletune] options can be given."+"\n"+
            "       Argument 1: Tune short name to disable."+"\n";
            //list the available tunes
            String[] tuneShortNames = MMDiagnosticObserver.getTuneShortNames();
            // Appends one line per tune, in the order getTuneShortNames returns them, as {short
            // name}: description (numeric id).
            for(int i=0; i<tuneShortNames.length; i++) {
                int tuneID =
                    MMDiagnosticObserver.getTuneID(tuneShortNames[i]);
                diagOptsHelpMessage +=
                "         {"+tuneShortNames[i]+"}: "+
                    MMDiagnosticObserver.getTuneDescription(tuneID)+
                    " ("+tuneID+")"+"\n";
            }
        }
        return diagOptsHelpMessage;
    }

    /**
     * Prints the message to standard error, and again to the verbose log when CleanArgs verbose
     * output is on, then always throws UnsupportedOperationException. tokenizeOptions does not
     * catch it, so one bad option ends parsing there, with the earlier options already applied.
     */
    private void reportOptionError(String msg) {
        System.err.println("ERROR IN OPTIONS: " + msg);
        if(CleanArgs.doVerbose()) {
            CleanArgs.verbose("ERROR IN OPTIONS: " + msg);
        }
        throw new UnsupportedOperationException(msg);
    }

    /**
     * Takes the single [diversity] argument as the final RMSD limit. A limit from 0.1 up to 0.101
     * leaves finalDEnergy at its default, and anything larger switches it to -1.0:
     * {diversity}{0.5} gives limit 0.5 and energy -1.0, while {diversity}{0.1} keeps 200.0. A
     * second argument is refused only after the first has been stored.
     */
    private void processOptionDiversity(int argCount, String p1) {

        if(argCount == 0) {
            reportOptionError("No diversity limit given for option [diversity]. "+
                "Use a float not smaller than 0.1");
            return;
        }

        try{
            double limit = Double.parseDouble(p1);
            if(limit < 0.1) {
                reportOptionError("Given diversity limit "+limit+
                " is less than 0.1. "+
                "Use a float not smaller than 0.1");
            }
            finalRMSDLimit = limit;
            if(finalRMSDLimit > 0.101) {
                finalDEnergy = -1.0;
            }
            if(CleanArgs.doVerbose()) {
                CleanArgs.verbose("Diversity limit set to "+limit);
            }
        } catch(Exception ex) {
            reportOptionError("Unable to parse diversity limit \""+p1+"\"");
        }


        if(argCount > 1) {
            reportOptionError("More than 1 argument given for option [diversity]. ");
            return;
        }

    }

    /**
     * Molecule passed to the constructor; storeProperties writes onto it, and getSourceSmiles
     * converts it.
     */
    private Molecule orig  = null;
    private String  origInSmiles = null;
    /**
     * The constructor sets constructTimeStamp and the first storeProperties call sets
     * finalTimeStamp; -1 means not yet set.
     */
    private long constructTimeStamp = -1;
    private long finalTimeStamp = -1;

    /**
     * Samples of Runtime totalMemory: the first is taken when [diaginfo] is parsed, the second
     * inside storeProperties.
     */
    private long memoryOnConstruct = -1;
    private long memoryOnFinal = -1;

    /**
     * Kept only when [diaginfo] was among the options, so that CLEAN3D_OPTIONSTRING can record the
     * whole string.
     */
    private String optionString = null;

    /**
     * Created by [diaginfo]; getInst returns null otherwise.
     */
    private Instrumentation ins = null;

    /**
     * Writes or clears the diagnostic properties on orig, so orig must not be null here. The three
     * timestamp properties depend on [timestamp], which [diaginfo] also turns on. The stopper,
     * memory, option string, vdw count and status properties depend on [diaginfo]. When a flag is
     * off, each of its properties is set to null. statusCode is read only in the [diaginfo]
     * branch.
     */
    public void storeProperties(int statusCode) {

        // Only the first call records the end time, so a second call reports the same duration.
        if(finalTimeStamp < 0) {
            finalTimeStamp = System.currentTimeMillis();
        }

        if(optionTimestampGiven) {
            orig.setProperty("TIMESTAMP_beforeclean",
                    ""+constructTimeStamp);
            orig.setProperty("TIMESTAMP_afterclean",
                    ""+finalTimeStamp);
            // Duration in milliseconds, for example 1000 before and 3500 after gives "2500".
            orig.setProperty("CLEAN3D_time",
                    ""+(finalTimeStamp - constructTimeStamp));
        } else {
            orig.setProperty("TIMESTAMP_beforeclean",null);
            orig.setProperty("TIMESTAMP_afterclean",null);
            orig.setProperty("CLEAN3D_time",null);
        }

        // mmdi exists only after [diaginfo] or [disabletune]; when it does, its fillCollected
        // output goes onto the molecule in both branches.
        if(mmdi != null) {
            mmdi.fillCollected(orig);
        }

        if(optionDiaginfoGiven) {
            memoryOnFinal = Runtime.getRuntime().totalMemory();
            // Stoppers that were never started are skipped, so only the timed phases appear, each
            // under its label with its toString text as the value.
            for(int i=0;i<stoppers.size(); i++) {

                Stopper s = (Stopper) stoppers.get(i);
                if(!s.isStartInvoked()) {
                    continue;
                }
                orig.setProperty(s.getLabel(),s.toString());
            }

            orig.setProperty("CLEAND3D_TotalMemory_before_clean",
                    ""+memoryOnConstruct);
            orig.setProperty("CLEAND3D_TotalMemory_after_clean",
                    ""+memoryOnFinal);
            orig.setProperty("CLEAND3D_TotalMemory_difference",
                    ""+(memoryOnFinal - memoryOnConstruct));

            orig.setProperty("CLEAN3D_OPTIONSTRING",
                    optionString);

            // Reads a static field of Clean3D, which every CleanSettings instance shares.
            orig.setProperty("CLEAN3D_totalvdwcount",""+
                    Clean3D.OPT_counter_dreidingvdwcount);

            if(ins != null) {
                ins.storeFlags(orig);
            }

            // Codes 1, 2 and 3 give OK, FAILED and ABORTED; any other code throws, after all the
            // properties above have already been written.
            switch(statusCode) {
            case 1:
                orig.setProperty("CLEAN3D_STATUS",
                        "CLEAN3D_OK");
                break;
            case 2:
                orig.setProperty("CLEAN3D_STATUS",
                        "CLEAN3D_FAILED");
                break;
            case 3:
                orig.setProperty("CLEAN3D_STATUS",
                        "CLEAN3D_ABORTED");
                break;
            default:
                throw new UnsupportedOperationException();
            }
        } else {
            // Clears the stopper properties through the fixed label list, because without
            // [diaginfo] the stoppers vector is null.
            for(int i=0;i<STOPPERLABELS.length; i++)
                orig.setProperty(STOPPERLABELS[i],
                        null);

            orig.setProperty("CLEAND3D_TotalMemory_before_clean",null);
            orig.setProperty("CLEAND3D_TotalMemory_after_clean",null);
            orig.setProperty("CLEAND3D_TotalMemory_difference",null);

            orig.setProperty("CLEAN3D_OPTIONSTRING",null);

            orig.setProperty("CLEAN3D_totalvdwcount",null);

            orig.setProperty("CLEAN3D_STATUS",null);
        }

    }

    // instrumentation attributes
    public Stopper OPT_stopper_equivalences;
    /**
     * These public stoppers stay null unless [diaginfo] was given, so any code that times a phase
     * through them has to handle null.
     */
    public Stopper OPT_stopper_Fusebuilder_makecoords;
    public Stopper OPT_stopper_Buildsequence_construct;
    public Stopper OPT_stopper_Fragclean_FFFaftercheck;
    public Stopper OPT_stopper_MD;
    public Stopper OPT_stopper_Optimization;

    /**
     * Property names the stoppers are created with; storeProperties clears the same names when
     * [diaginfo] is absent.
     */
    private static final String STOPPERLABEL_OPT_stopper_equivalences
        = "CLEAN3D.EQTime";

    private static final String STOPPERLABEL_OPT_stopper_Fusebuilder_makecoords
        = "CLEAN3D.FuseBuilder.Makecoords";

    private static final String
        STOPPERLABEL_OPT_stopper_Buildsequence_construct
            = "CLEAN3D.Buildsequence.Construct";

    private static final String
        STOPPERLABEL_OPT_stopper_Fragclean_FFFaftercheck =
            "CLEAN3D.FragClean.FFFAftercheck";

    private static final String STOPPERLABEL_OPT_stopper_MD
        = "CLEAN3D.MD";

    private static final String STOPPERLABEL_OPT_stopper_Optimization
        = "CLEAN3D.Optimization";

    /**
     * Lists all six labels; the clearing branch of storeProperties covers only the names in this
     * array.
     */
    private static final String STOPPERLABELS[] = {
        STOPPERLABEL_OPT_stopper_equivalences,
        STOPPERLABEL_OPT_stopper_Fusebuilder_makecoords,
        STOPPERLABEL_OPT_stopper_Buildsequence_construct,
        STOPPERLABEL_OPT_stopper_Fragclean_FFFaftercheck,
        STOPPERLABEL_OPT_stopper_MD,
        STOPPERLABEL_OPT_stopper_Optimization
    };

    /**
     * Filled by processOptionDiaginfo in the order the stoppers are built, and read only when
     * [diaginfo] was given.
     */
    private Vector stoppers = null;

    /**
     * Flags raised by the no-argument options and by [o], [diaginfo] and [checkgradients]; none of
     * them is ever lowered again.
     */
    private boolean optionEgiven = false;
    private boolean optionTimestampGiven = false;
    private boolean optionDiaginfoGiven = false;
    private boolean optionPrehydrogenizeGiven = false;
    private boolean optionCheckGradientsGiven = false;
    /**
     * Modes picked by the first [checkgradients] argument: none or no, first or one, and all. The
     * default saves the first conformer.
     */
    public static final int CHECKGRADIENT_ONLYSTDERR = 1;
    public static final int CHECKGRADIENT_SAVEFIRST = 2;
    public static final int CHECKGRADIENT_SAVEALL = 3;
    private int checkGradientBehavior = CHECKGRADIENT_SAVEFIRST;
    /**
     * Set only by a second [checkgradients] argument equal to skipnum.
     */
    private boolean checkGradientSkipNum = false;

    /**
     * Cleaner codes also index CLEANER_LABELS and CLEANER_DESCRIPTIONS, so the label "default" at
     * index 3 selects the new cleaner, which is also CLEANER_TO_USE_DEFAULT.
     */
    public static final int CLEANER_TO_USE_FUSECLEANER = 0;
    public static final int CLEANER_TO_USE_MINKOWSKI = 1;
    public static final int CLEANER_TO_USE_NOCLEAN = 2;
    public static final int CLEANER_TO_USE_NEWCLEANER = 3;

    public static final int CLEANER_TO_USE_DEFAULT = CLEANER_TO_USE_NEWCLEANER;

    public static final String[] CLEANER_LABELS = {
        "simple","minkowski","no","default"
    };
     public static final String[] CLEANER_DESCRIPTIONS = {
        "Simple cleaner",
        "Old cleaner (minkowski based build, not supported, not recommended)",
        "Do not generate 3D coordinates, no clean",
        "New cleaner"
    };

    /**
     * Shared by setCleanerToUse and [c]: whichever runs first sets the cleaner, and the second one
     * reports an error.
     */
    private boolean optionCleanerToUseSet = false;
    private int optionCleanerToUse = CLEANER_TO_USE_DEFAULT;

    public boolean isOptionEgiven() {
        return optionEgiven;
    }

    public boolean isOptionPrehydrogenizeGiven() {
        return optionPrehydrogenizeGiven;
    }

    public boolean isOptionCheckGradientsGiven() {
        return optionCheckGradientsGiven;
    }

    public int getCheckGradientBehavior() {
        return checkGradientBehavior;
    }

    public boolean isCheckGradientSkipNum() {
        return checkGradientSkipNum;
    }

    public int getOptionCleanerToUse() {
        return optionCleanerToUse;
    }

    /**
     * Returns FORCE_CLEAN_ALL or FORCE_CLEAN_NON3DONLY, taken from the second [c] argument.
     */
    public int getOptionCleanForce() {
        return optionCleanForce;
    }

    /**
     * [timestamp] takes no arguments and only raises the flag that storeProperties checks for the
     * three timing properties.
     */
    private void processOptionTimestamp(int argCount) {
        if(argCount != 0) {
            reportOptionError("Option [Timestamp] (Store timestamps before/after clean in property)"+
                " does not accept parameter(s).");
            return;
        }
        optionTimestampGiven = true;
    }

    /**
     * [e] raises the same energy flag that a second [o] argument of 1, and [diaginfo], also raise.
     */
    private void processOptionE(int argCount) {
        if(argCount != 0) {
            reportOptionError("Option [E] (Store energy in property)"+
                " does not accept parameter(s).");
            return;
        }
        optionEgiven = true;
    }

    /**
     * Takes no arguments; [hydrogenize] is accepted as the same option by processOption.
     */
    private void processOptionPrehydrogenize(int argCount) {
        if(argCount != 0) {
            reportOptionError("Option [prehydrogenize] (Add explicit hydrogenes)"+
                " does not accept parameter(s).");
            return;
        }
        optionPrehydrogenizeGiven = true;
    }


    /**
     * Stores t without checking it against the CLEANER_TO_USE codes, and raises the flag that
     * makes a later [c] fail.
     */
    public void setCleanerToUse(int t) {
        if(optionCleanerToUseSet) {
            reportOptionError("Cleaner to use option already set.");

            return;
        }
        optionCleanerToUseSet = true;
        optionCleanerToUse = t;
    }

    //methods for processing various options
    private void processOptionC(int argCount, String p1, String p2) {
        // The flag is raised before the arguments are checked, so any second attempt to choose a
        // cleaner is refused.
        if(optionCleanerToUseSet) {
            reportOptionError("Cleaner to use option already set.");
            return;
        }
        optionCleanerToUseSet = true;

        if(argCount == 0) {
            reportOptionError("No argument given for option [c]."+
                " We recommend to use the default value "+
                CLEANER_TO_USE_DEFAULT+" or {"+ CLEANER_LABELS[CLEANER_TO_USE_DEFAULT]+"}");
            return;
        } else if(argCount > 0) {
            boolean ok = false;
            // The first argument matches either a label, ignoring case, or the decimal index:
            // {c}{simple} and {c}{0} both pick code 0, and {c}{default} and {c}{3} both pick 3.
            for(int i=0;i<CLEANER_LABELS.length; i++) {
                if(
                    p1.equalsIgnoreCase(CLEANER_LABELS[i])||
                    p1.equalsIgnoreCase(""+i)
                ) {
                    ok = true;
                    optionCleanerToUse = i;
                    break;
                }
            }

            if(!ok) {
                // Lists the accepted values, giving " 0 1 2 3 or {simple} {minkowski} {no}
                // {default}." after the fixed text.
                StringBuffer sb = new StringBuffer(100);
                sb.append("First argument - cleaner selection - (");
                sb.append(p1);
                sb.append(") given for option [c] is invalid. Use one of");
                for(int i=0;i<CLEANER_LABELS.length; i++) {
                    sb.append(" ");
                    sb.append(i);
                }
                sb.append(" or");
                for(int i=0;i<CLEANER_LABELS.length; i++) {
                    sb.append(" {");
                    sb.append(CLEANER_LABELS[i]);
                    sb.append("}");
                }
                sb.append(".");
                reportOptionError(sb.toString());
                return;
            }

            if(optionCleanerToUse == CLEANER_TO_USE_MINKOWSKI) {
                System.err.println("WARNING! Using old cleaner not recommended.");
            }
        }
        // Second argument: "0" cleans every structure and "1" cleans only those not already in 3D;
        // any other text is an error.
        if(argCount > 1) {
            if(p2.equalsIgnoreCase("0")) {
                optionCleanForce = FORCE_CLEAN_ALL;
            } else if(p2.equalsIgnoreCase("1")) {
                optionCleanForce = FORCE_CLEAN_NON3DONLY;
            }
            else {
                reportOptionError("Second, optional argument - force clean 3D"+
                    " for already 3D structures - ("+
                    p2+") given for option [c] is invalid. Use nothing "+
                    "or 1 or 2.");
                return;
            }
        }
        // The count is checked after the first two arguments have been applied.
        if(argCount > 2) {
            reportOptionError("Too many arguments ("+argCount+") given for "+
                "option [c]. Use 1 or 2 arguments.");
            return;
        }
    }


    /**
     * Values of the second [c] argument; the default cleans all structures.
     */
    public static final int FORCE_CLEAN_ALL = 0;
    public static final int FORCE_CLEAN_NON3DONLY = 1;
    private int optionCleanForce = FORCE_CLEAN_ALL;
    /**
     * Becomes true only through a first [o] argument of 1.
     */
    private boolean optimizeResults = false;

    public boolean isOptimizeResultsRequired() {
        return optimizeResults;
    }

    /**
     * Accepts an index from 0 to OPT_LIMITS_NAMES.length - 1 into the CleanArgs limit tables.
     * Extra arguments only print a warning, and the first argument still applies, which differs
     * from most handlers here.
     */
    private void processOptionL(int argCount, String p1) {
        if(argCount == 0) {
            reportOptionError("No optimization limit given for option [L]."+
                " Use an integer between 0 and "+(CleanArgs.OPT_LIMITS_NAMES.length - 1));
            return;
        }
        if(argCount == 1) {
            try {
                int lim = Integer.parseInt(p1);
                if(lim >= 0 && lim < CleanArgs.OPT_LIMITS_NAMES.length)
                    optLimitFinalopt = lim;
                else {
                    reportOptionError("Invalid optimization limit."+
                        " Use an integer between 0 and "+
                        (CleanArgs.OPT_LIMITS_NAMES.length - 1));
                }
            } catch(Exception ex) {
                reportOptionError("Unable to parse optimization limit."+
                    " Use an integer between 0 and "+
                    (CleanArgs.OPT_LIMITS_NAMES.length - 1));
                return;
            }
        }
        if(argCount > 1) {
            System.err.println("More than 1 argument given for "+
                "option [L]. Only the first will be processed.");
        }
    }

    /**
     * Takes up to three arguments: force optimization (1 or 0), store energy (1 or 0), and an
     * optimization limit index. {o}{1}{1}{2} sets optimizeResults, sets the energy flag and sets
     * limit index 2. A 0 leaves the matching flag as it was rather than clearing it.
     */
    private void processOptionO(int argCount, String p1, String p2, String p3) {
        if(argCount == 0) {
            reportOptionError("No argument given for option [o].");
            return;
        }
        if(p1.equalsIgnoreCase("1")) {
            optimizeResults = true;
        } else if(!p1.equalsIgnoreCase("0")) {
            reportOptionError("Invalid first argument given for option [o]. "+
                "Use {1} to force optimization of resulting structures.");
            return;
        }
        if(argCount > 1) {
            if(p2.equalsIgnoreCase("1")) {
                optionEgiven = true;
            } else if(!p2.equalsIgnoreCase("0")) {
                reportOptionError("Invalid second argument given for option [o]."+
                    " Use {1} to store energy in property.");
                return;
            }
        }
        if(argCount > 2) {
            // A parse failure falls back to -1, so the range check below reports it with the same
            // message as an index out of range.
            int optL = -1;
            try {
                optL = Integer.parseInt(p3);
            } catch(Exception ex) {
                optL = -1;
            }
            if(optL < 0 || optL >= CleanArgs.OPT_LIMITS_VALUES.length) {
                reportOptionError("Invalid third argument given for option [0]."+
                    " Use an integer value between 0 and "+
                    (CleanArgs.OPT_LIMITS_VALUES.length - 1)+
                    "to set optimization limit for results.");
                return;
            } else {
                optLimitFinalopt = optL;
                // The limit is stored even when optimization is not forced; only a warning goes
                // out.
                if(!optimizeResults) {
                    System.err.println("WARNING! Optimization limit set by the "+
                        "third argument of option [o] but optimization of "+
                        "resulting structures is not forced. We recommend to "+
                        "use [o]{1}... to force optimization.");
                }
            }
        }
        if(argCount > 3) {
            reportOptionError("More than 3 arguments given for option [o].");
            return;
        }
    }

    /**
     * Takes up to two optional arguments: a save mode (none or no, first or one, all) and skipnum.
     * With no arguments the mode stays CHECKGRADIENT_SAVEFIRST, and {checkgradients}{all}{skipnum}
     * gives SAVEALL with the numeric check skipped.
     */
    private void processOptionCheckGradients(int argc, String p1, String p2) {
        if(argc > 0) {
            if(p1.equalsIgnoreCase("no") || p1.equalsIgnoreCase("none"))
                checkGradientBehavior = CHECKGRADIENT_ONLYSTDERR;
            else if(p1.equalsIgnoreCase("first") || p1.equalsIgnoreCase("one"))
                checkGradientBehavior = CHECKGRADIENT_SAVEFIRST;
            else if(p1.equalsIgnoreCase("all"))
                checkGradientBehavior = CHECKGRADIENT_SAVEALL;
            else {
                reportOptionError("Parameter for option [checkgradients] incorrect. "+
                    "Use no parameter or none/first/all.");
                return;
            }

        }
        if(argc > 1) {
            if(p2.equalsIgnoreCase("skipnum")) {
                checkGradientSkipNum = true;
            } else {
                reportOptionError("Second parameter for option [checkgradients] "+
                    "incorrect. Use {skipnum} or less than two parameters");
                return;
            }
        }
        if(argc > 2) {
            reportOptionError("Option [checkgradients] (Check numerical/analytical gradients)"+
                " accepts 0,1 or 2 parameter (none/all/first)/(skipnum).");
            return;
        }
        // Reached only when every argument was valid, since each error throws.
        optionCheckGradientsGiven = true;
    }

    private boolean optionHyperfineGiven = false;

    public boolean isOptionHyperfineGiven() {
        return optionHyperfineGiven;
    }

    /**
     * The flag is raised before anything is parsed. Both values go through Integer.parseInt, so a
     * decimal such as 2.5 is an error. {hyperfine}{100}{300} gives 100 MD steps at temperature
     * 300, and no arguments keeps 50 and 250.
     */
    private void processOptionHyperfine(int argc, String p1, String p2) {
        optionHyperfineGiven = true;

        if(argc > 0) {
            try {
                hyperfineMDStepCount = Integer.parseInt(p1);
            } catch(Exception ex) {
                reportOptionError("ERROR: Cannot parse step count \""+
                    p1+"\" for option [hyperfine] ");
                return;
            }
        }

        if(argc > 1) {

            try {
                hyperfineMDTemperature = Integer.parseInt(p2);
            } catch(Exception ex) {
                reportOptionError("ERROR: Cannot parse temperature \""+
                    p2+"\" for option [hyperfine] ");
                return;
            }
        }

        if(argc > 2) {
            reportOptionError("Option [hyperfine] accepts at most 2 parameters "+
                "(MD step count, MD temperature).");
            return;
        }

    }

    /**
     * Takes no arguments and also turns on the [e] and [timestamp] flags. It builds the six phase
     * stoppers, each created with false and its label, collects them in stoppers, creates the
     * Instrumentation, and makes sure mmdi exists and collects associated tunes. Giving it twice
     * builds fresh stoppers and a fresh Instrumentation.
     */
    private void processOptionDiaginfo(int argc) {
        if(argc != 0) {
            reportOptionError("Option [diaginfo] (Store diagnostic info)"+
                " does not accept parameter(s).");
            return;
        }
        optionEgiven = true;
        optionTimestampGiven = true;
        optionDiaginfoGiven = true;

        stoppers = new Vector();
        OPT_stopper_Buildsequence_construct
        = new Stopper(false,STOPPERLABEL_OPT_stopper_Buildsequence_construct);
        stoppers.add(OPT_stopper_Buildsequence_construct);

        OPT_stopper_Fragclean_FFFaftercheck
        = new Stopper(false,STOPPERLABEL_OPT_stopper_Fragclean_FFFaftercheck);
        stoppers.add(OPT_stopper_Fragclean_FFFaftercheck);

        OPT_stopper_Fusebuilder_makecoords
        = new Stopper(false,STOPPERLABEL_OPT_stopper_Fusebuilder_makecoords);
        stoppers.add(OPT_stopper_Fusebuilder_makecoords);

        OPT_stopper_MD
        = new Stopper(false,STOPPERLABEL_OPT_stopper_MD);
        stoppers.add(OPT_stopper_MD);

        OPT_stopper_Optimization
        = new Stopper(false,STOPPERLABEL_OPT_stopper_Optimization);
        stoppers.add(OPT_stopper_Optimization);

        OPT_stopper_equivalences
        = new Stopper(false,STOPPERLABEL_OPT_stopper_equivalences);
        stoppers.add(OPT_stopper_equivalences);


        // The before-clean memory figure is taken here, when options are parsed, not in the
        // constructor.
        memoryOnConstruct = Runtime.getRuntime().totalMemory();

        ins = new Instrumentation();

        // Reuses an observer already made by [disabletune], so the tunes disabled on it are kept.
        if(mmdi == null)
            mmdi = new MMDiagnosticObserverImpl();

        mmdi.doCollectAssociatedTunes();

    }


    /**
     * Null until [disableffcomponent] is given; bits 0 to 4 stand for bond, angle, dihedral,
     * inversion and vdw.
     */
    private BitSet forcefieldDisableComponents = null;

    public BitSet getForceFieldDisableComponent() {
        return forcefieldDisableComponents;
    }

    /**
     * Each call builds a new BitSet, so a later [disableffcomponent] replaces the earlier set;
     * {disableffcomponent}{angle}{vdw} sets bits 1 and 4.
     */
    private void processOptionDisableFFComponent(int argCount, String p1, String p2, String p3, String p4, String p5) {
        if(argCount == 0)
        {
            reportOptionError("ERROR: No component given to DisableFFComponent.");
            return;
        }

        String[] p = { p1, p2, p3, p4, p5};
        forcefieldDisableComponents = new BitSet();

        for(int i=0;i<argCount; i++)
        {
            if( p[i].equalsIgnoreCase("bond") )
                forcefieldDisableComponents.set(0);
            else if( p[i].equalsIgnoreCase("angle"))
                forcefieldDisableComponents.set(1);
            else if( p[i].equalsIgnoreCase("dihedral"))
                forcefieldDisableComponents.set(2);
            else if( p[i].equalsIgnoreCase("inversion"))
                forcefieldDisableComponents.set(3);
            else if( p[i].equalsIgnoreCase("vdw"))
                forcefieldDisableComponents.set(4);
            else
            {
                reportOptionError("Unknown component to disable: "+p[i]);
                return;
            }
        }

    }

    /**
     * Needs exactly one tune short name, which MMDiagnosticObserver.getTuneID turns into an id; if
     * that throws, the stack trace is printed before the option error. The id goes to disableTune
     * on mmdi, which is created here if [diaginfo] has not made it yet, so every [disabletune]
     * uses the same observer.
     */
    private void processOptionDisableTune(int argCount, String p1) {
        if(argCount != 1) {
            reportOptionError("ERROR: [disabletune] requires 1 argument.");
            return;
        }

        int id = -1;
        try {
            id = MMDiagnosticObserver.getTuneID(p1);
        } catch(Exception ex) {
            ex.printStackTrace();
            reportOptionError("ERROR: ivalid argument for [disabletune]:"+p1);
            return;
        }
        if(mmdi == null) {
            mmdi = new MMDiagnosticObserverImpl();
        }
        mmdi.disableTune(id);
    }

    /**
     * Package-visible observer, null until [diaginfo] or [disabletune], so getMMDiagnosticObserver
     * can return null.
     */
    MMDiagnosticObserverImpl mmdi = null;
    public MMDiagnosticObserver getMMDiagnosticObserver() {
        return mmdi;
    }

    /**
     * Set by [ca], and also by [S] with the conformer strategy; initCancellerProgress reads it to
     * choose the default time limit.
     */
    private boolean optionCAGiven = false;

    /** Number of generated conformers, default value is 1 */
    private int generatedConformerCount = 1;
    /** Number of reported (stored) conformers, default is 1 */
    private int reportedConformerCount = 1;

    public boolean isOptionCAGiven() {
        return optionCAGiven;
    }

    public int getGeneratedConformerCount() {
        return generatedConformerCount;
    }

    public int getReportedConformerCount() {
        return reportedConformerCount;
    }

    /**
     * Lowers only the reported count; generatedConformerCount keeps its value.
     */
    public void setSingleReportedConformer() {
        reportedConformerCount = 1;
    }

    /**
     * With no argument only the flag is set and both counts stay at 1. The first argument sets
     * both counts, and the second may only raise the generated count.
     */
    private void processOptionCA(int argCount, String p1, String p2)
    {
        optionCAGiven = true;

        if(argCount == 0) {
            System.err.println("Warning! Option [ca] (generate conformers and "+
                "store them in property) is given without conformer count "+
                "argument. Default conformer count ("+generatedConformerCount+
                ") will be applied.");
            return;
        }

        if(argCount > 0)
            try {
                reportedConformerCount = Integer.parseInt(p1);
                if(reportedConformerCount < 1) {
                    // A count below 1 asks for all conformers; the value stored is
                    // Integer.MAX_VALUE/2, which is 1073741823.
                    reportedConformerCount = Integer.MAX_VALUE/2;
                    System.err.println("Warning! Generate ALL conformers. "
                            + "This can run out of memory!");
                }
                generatedConformerCount = reportedConformerCount;
            } catch(Exception ex) {
                reportOptionError("ERROR: Cannot parse reported conformer "+
                    "count \""+p1+"\" for option [ca] ");
                return;
            }

        if(argCount > 1) {
            try {
                generatedConformerCount = Integer.parseInt(p2);
                // {ca}{5}{20} reports 5 of 20 generated; {ca}{5}{3} warns and uses 5 for both.
                if(generatedConformerCount < reportedConformerCount) {
                    System.err.println("Warning! The value of reported "+
                        "conformer count parameter for option [ca] is smaller "+
                        "than the value of generated conformer count. Value of "+
                        reportedConformerCount+" will be used.");
                    generatedConformerCount = reportedConformerCount;
                }
            } catch(Exception ex) {
                reportOptionError("ERROR: Cannot parse expected conformer "+
                    "count \""+p2+"\" for option [ca] ");
                return;
            }
        }

        if(argCount > 2) {
            reportOptionError("More than 2 arguments used for option [ca]");
            return;
        }


    }

    //verbose logging related stuff
    public boolean doVerbose() {
        // True when this instance's verboseLevel is not zero; CleanArgs keeps a separate static
        // level.
        if(verboseLevel == 0)
            return false;
        return true;
    }

    /**
     * Raised by 1 for each [v] and by 2 for each [vv].
     */
    int verboseLevel = 0;

    /**
     * Delegates to CleanArgs; the second form passes forceCreate through.
     */
    public VerbosePrinter getVerbosePrinter( String name )
    {
        return CleanArgs.getVerbosePrinter(name);
    }

    public VerbosePrinter getVerbosePrinter( String name , boolean forceCreate)
    {
        return CleanArgs.getVerbosePrinter(name, forceCreate);
    }

    /**
     * Prints only when verbose is on and a printer was obtained; [v] and [vv] arrange both.
     */
    public void verbose( String msg ) {
        if(!doVerbose())
            return;
        if(vp != null)
            vp.print( msg );
    }

    public void verbose( String label, String msg ) {
        if(!doVerbose())
            return;
        if(vp != null)
            vp.print( label, msg );
    }

    /**
     * argCount and p1 are ignored, so tokenizeOptions can call this with -1 and null.
     */
    private void processOptionV(int argCount, String p1) {
        verboseLevel++;
        // CleanArgs.verboseLevel is static, so it is shared by every instance, while verboseLevel
        // above belongs to this object.
        CleanArgs.verboseLevel++;

        if(vp == null)
            vp = getVerbosePrinter( "root" );
    }

    private void processOptionVV(int argCount, String p1) {
        verboseLevel+=2;
        CleanArgs.verboseLevel+=2;

        if(vp == null)
            vp = getVerbosePrinter( "root" );
    }

    /**
     * Needs exactly three arguments: the term for non-linear angles, the term for linear angles,
     * and the angle in degrees where the modified quadratic term begins to flatten.
     * {angleterm}{quad}{mquad}{140} gives codes 2 and 3 with 140; a value below 130, or 180 and
     * above, is refused.
     */
    private void processOptionAngleTerm( int argCount, String p1, String p2, String p3 )
    {
        if( argCount != 3 ) {
            reportOptionError("Error: Option [angleterm] requires three parameters: "+
                "[angleterm]{ nonlineq: cos|quad|mquad }{ lineq: cos|quad|mquad }{ quadangleinterval }");
            return;
        }

        forcefieldNonLinAngleMethod = lookupForcefieldAngleLabel( p1 );
        if( forcefieldNonLinAngleMethod == -1 ) {
            reportOptionError("Error: Unable to parse energy term specification "+
                "for non-linear equilibrium bond angles. Use \"cos\" "+
                "\"quad\" or \"mquad\".");
            return;
        }
        forcefieldLinAngleMethod = lookupForcefieldAngleLabel( p2 );
        if( forcefieldLinAngleMethod == -1 ) {
            reportOptionError("Error: Unable to parse energy term specification "+
                "for linear equilibrium bond angles. Use \"cos\" "+
                "\"quad\" or \"mquad\".");
            return;
        }

        try {
            forcefieldNonLingAngleDF = Double.parseDouble( p3 );
        } catch( Exception ex ) {
            reportOptionError( "Unable to parse angle interval given: "+p3);
            return;
        }
        if( forcefieldNonLingAngleDF < 130.0 || forcefieldNonLingAngleDF >= 180.0 ) {
            reportOptionError( "Angle interval " + forcefieldNonLingAngleDF +
                    " is out of range. Use a value not smaller than 130 deg" );
            return;
        }
    }

    /**
     * Needs one label, "quad" for code 1 or "mquad" for code 2.
     */
    private void processOptionInvTerm( int argCount, String p1 )
    {
        if( argCount != 1 ) {
            reportOptionError("Error: Option [invterm] requires one parameter: "+
                "[invterm]{ quad|mquad }");
            return;
        }
        forcefieldInversionMethod = lookupForcefieldInversionLabel( p1 );
        if( forcefieldInversionMethod == -1 ) {
            reportOptionError("Error: Unable to parse energy term specification. "
                    + "Use \"quad\" or \"mquad\".");
            return;
        }
    }

    /**
     * Needs exactly two arguments, a downscale label and an angle limit in degrees parsed as a
     * double; {dihedralds}{none}{165} gives code 1 with a limit of 165.
     */
    private void processOptionDihedralDS( int argCount, String p1, String p2 )
    {
        if( argCount != 2 ) {
            reportOptionError("ERROR: Option [dihedralds] requires two arguments.");
            return;
        }

        forcefieldDihedralDonwnscaleMethod = lookupForcefieldDihedralDSLabel( p1 );

        if( forcefieldDihedralDonwnscaleMethod < 0 ) {
            reportOptionError("ERROR: Unable to parse downscale method in option [dihedralds]: "+p1);
            return;
        }

        try {
            forcefieldDihedralDownscaleAnglelimit = Double.parseDouble( p2 );
        } catch( Exception ex ) {
            reportOptionError( "Unable to parse angle interval given: "+p2);
            return;
        }

        // Reads the label back from the array by the stored code, which is a valid index because
        // negative codes were already refused.
        if(CleanArgs.doVerbose()) {
            CleanArgs.verbose( "[dihedralds] Downscale method: {"
                    +FORCEFIELD_DIHEDRALDS_LABELS[forcefieldDihedralDonwnscaleMethod]
                    +"} with angle limit "+forcefieldDihedralDownscaleAnglelimit+" (in deg.) set." );
        }

    }

    /**
     * Same two arguments as [dihedralds], applied to the inversion term.
     */
    private void processOptionInvDS( int argCount, String p1, String p2 )
    {
        if( argCount != 2 ) {
            reportOptionError("ERROR: Option [invds]] requires two arguments.");
            return;
        }

        forcefieldInversionDownscaleMethod = lookupForcefieldInversionDSLabel( p1 );

        if( forcefieldInversionDownscaleMethod < 0 ) {
            reportOptionError("ERROR: Unable to parse downscale method in option [invds]: "+p1);
            return;
        }

        try {
            forcefieldInversionDownscaleAnglelimit = Double.parseDouble( p2 );
        } catch( Exception ex ) {
            reportOptionError( "Unable to parse angle interval given: "+p2);
            return;
        }

        if(CleanArgs.doVerbose()) {
            CleanArgs.verbose( "[invds] Downscale method: {"
                    +FORCEFIELD_INVERSIONDS_LABELS[forcefieldInversionDownscaleMethod]
                    +"} with angle limit "+forcefieldInversionDownscaleAnglelimit+" (in deg.) set." );
        }

    }

    /**
     * Handles only the conformer strategy, given as "4" or "conformers" in exact case, which asks
     * for 20 conformers unless [ca] came earlier. Any other value returns false, so
     * tokenizeOptions passes the token back in its result. A [ca] that comes after [S] overwrites
     * the 20.
     */
    private boolean processOptionS(int argCount, String p1) {
        if(argCount == 0) {
            reportOptionError("ERROR: No clean strategy given for option [S]");
            return false;
        }
        if(argCount > 1) {
            reportOptionError("ERROR: More than one argument used for option [S]");
            return false;
        }
        if(p1.equals("4") || p1.equals("conformers")) {
            if(!optionCAGiven) {
                optionCAGiven = true;
                reportedConformerCount = 20;
                generatedConformerCount = 20;
            }
            return true;
        }

        return false;
    }

    private boolean optionTimelimitGiven = false;
    private long optionTimelimitValue = 0L;

    /**
     * Converts seconds to whole milliseconds, so {timelimit}{2.5} stores 2500. Zero or a negative
     * value stores 0, and without a progress monitor that makes getCanceller return null.
     */
    private boolean processOptionTimelimit(int argCount, String p1) {
        if(argCount == 0) {
            reportOptionError("ERROR: No time limit value given for option [timelimit].");
            return false;
        }
        if(argCount > 1) {
            reportOptionError("ERROR: More than one argument used for option [timelimit]");
            return false;
        }
        try {
            double val = Double.parseDouble(p1);
            // Values that U.isDoubleOK refuses are reported before any conversion.
            if(!U.isDoubleOK(val)) {
                reportOptionError("Error in timelimit value: "+p1);
                return false;
            }
            if(val > 0.0) {
                optionTimelimitValue = Math.round(val*1000.0);
            } else
                optionTimelimitValue = 0L;
            optionTimelimitGiven = true;
            return true;
        } catch(Exception ex) {
            reportOptionError("Cannot read timelimit from "+p1);
            return false;
        }
    }

    /**
     * Prints the standard help from CleanArgs and then the diagnostic help to standard error; no
     * setting changes.
     */
    private void processOptionHelp(int argCount) {
        if(argCount != 0) {
            reportOptionError("ERROR: Option [help] does not accept parameter(s).");
            return;
        }

        System.err.println("Standard and diagnostic help");
        System.err.println("============================");
        System.err.println();
        System.err.println("Note that the default Clean3D help is accessibble using\"molconvert -H3D\"");
        System.err.println();
        System.err.println(CleanArgs.getDefaultHelpMessage());

        System.err.println(getDiagOptsHelpMessage());

    }

    /**
     * Processes one tokenized option.
     * @param optionStrings the option name followed by its arguments
     * @return true if the option was recognized and processed here
     */
    private boolean processOption(String[] optionStrings) {
        // Missing arguments become empty strings, so handlers get "" rather than null. argCount
        // still counts arguments beyond the fifth, but those are not passed on.
        String opt = (optionStrings.length > 0)?optionStrings[0]:"";
        int argCount = optionStrings.length - 1;
        String p1 = (argCount >= 1)?optionStrings[1]:"";
        String p2 = (argCount >= 2)?optionStrings[2]:"";
        String p3 = (argCount >= 3)?optionStrings[3]:"";
        String p4 = (argCount >= 4)?optionStrings[4]:"";
        String p5 = (argCount >= 5)?optionStrings[5]:"";

        // Traces each option with its argument count and up to five arguments, but only once a
        // printer exists.
        if(vp != null)
            vp.print("Processing option "+opt, "ca="+argCount+
                " {"+p1+"}{"+p2+"}{"+p3+"}{"+p4+"}{"+p5+"}");



        // Names match ignoring case; checkgradient, hydrogenize and hiperfine are accepted as
        // other names for their options.
        if(opt.equalsIgnoreCase("ca")) {
            processOptionCA(argCount, p1, p2);
            return true;
        }
        if(opt.equalsIgnoreCase("l")) {
            processOptionL(argCount, p1);
            return true;
        }
        if(opt.equalsIgnoreCase("diversity")) {
            processOptionDiversity(argCount, p1);
            return true;
        }
        if(opt.equalsIgnoreCase("e")) {
            processOptionE(argCount);
            return true;
        }
        if(opt.equalsIgnoreCase("timestamp")) {
            processOptionTimestamp(argCount);
            return true;
        }
        if(opt.equalsIgnoreCase("diaginfo")) {
            processOptionDiaginfo(argCount);
            return true;
        }
        if(opt.equalsIgnoreCase("checkgradients")
                || opt.equalsIgnoreCase("checkgradient")) {
            processOptionCheckGradients(argCount, p1, p2);
            return true;
        }
        if(opt.equalsIgnoreCase("prehydrogenize")
                || opt.equalsIgnoreCase("hydrogenize")) {
            processOptionPrehydrogenize(argCount);
            return true;
        }
        if(opt.equalsIgnoreCase("c")) {
            processOptionC(argCount, p1, p2);
            return true;
        }
        if(opt.equalsIgnoreCase("o")) {
            processOptionO(argCount, p1, p2, p3);
            return true;
        }
        // [S] returns whether it handled the value, so an unhandled strategy goes back to the
        // caller like an unknown option.
        if(opt.equalsIgnoreCase("s")) {
            return processOptionS(argCount, p1);
        }
        if(opt.equalsIgnoreCase("v")) {
            processOptionV(argCount, p1);
            return true;
        }
        if(opt.equalsIgnoreCase("vv")) {
            processOptionVV(argCount, p1);
            return true;
        }
        if(opt.equalsIgnoreCase("timelimit")) {
            processOptionTimelimit(argCount, p1);
            return true;
        }
        if(opt.equalsIgnoreCase("hyperfine")
                || opt.equalsIgnoreCase("hiperfine")
                ) {
            processOptionHyperfine(argCount, p1, p2);
            return true;
        }

        if(opt.equalsIgnoreCase("help")) {
            processOptionHelp(argCount);
            return true;
        }

        if(opt.equalsIgnoreCase("angleterm")) {
            processOptionAngleTerm( argCount, p1, p2, p3 );
            return true;
        }

        if(opt.equalsIgnoreCase("dihedralds")) {
            processOptionDihedralDS( argCount, p1, p2 );
            return true;
        }

        if(opt.equalsIgnoreCase("invterm")) {
            processOptionInvTerm( argCount, p1 );
            return true;
        }

        if(opt.equalsIgnoreCase("invds")) {
            processOptionInvDS( argCount, p1, p2 );
            return true;
        }

        if(opt.equalsIgnoreCase("disableffcomponent")) {
            processOptionDisableFFComponent( argCount, p1, p2, p3, p4, p5 );
            return true;
        }

        if(opt.equalsIgnoreCase("disabletune")) {
            processOptionDisableTune( argCount, p1 );
            return true;
        }

        // Reached for any name not listed above; the false result puts the token into the
        // unprocessed list.
        if(vp != null)
            vp.print("NOT FOUND");

        return false;
    }

    /**
     * Converts the option string given into an array of arrays and processes
     * every option known here, storing the settings in this object.
     * Verbose options ("v", "vv") are applied before the other options are
     * processed.
     * @param optionString the option string, may be null
     * @return an array of arrays of string containing the options that were
     * not processed here. Each element array contains the string literals of
     * one option token, for example
     *  {
     *      {"clean3dopt1","pa1","pf2"},
     *      {"clean3dopt2"}
     *  }
     */

    public String[][] tokenizeOptions(String optionString) {
        // A null string returns an empty array and changes nothing.
        if(optionString == null)
            return new String[0][];
        Vector mainOpts = new Vector();
        // TextUtils returns one array per option with the name first; the loop below reads element
        // 0 of each.
        String[][] cmdopts = TextUtils.tokenizeOptions(optionString, null);

        // Verbose tokens are applied in this first pass so that vp exists for the trace lines
        // printed while the other options are processed; they also stay in mainOpts and pass
        // through processOption in the second loop.
        for(int i = 0; i < cmdopts.length; i++) {
            mainOpts.add(cmdopts[i]);
            if(cmdopts[i][0].equalsIgnoreCase("v")) {
                processOptionV(-1, null);
            } else if(cmdopts[i][0].equalsIgnoreCase("vv")) {
                processOptionVV(-1, null);
            }
        }

        if(vp != null)
            vp.print("Processing option string: "+optionString);

        Vector diagOptions = new Vector();
        String[] opt = null; int i = 0;
        // Options are processed in the order given, so later ones can overwrite earlier ones, and
        // the first error throws out of this loop with the earlier settings already applied.
        for(i = 0; i < mainOpts.size(); i++) {
            opt = (String[]) mainOpts.get(i);
            if(!processOption(opt))
                diagOptions.add(opt);
        }
        String[][] diagResult = new String[diagOptions.size()][];
        for(i = 0; i < diagOptions.size(); i++) {
            diagResult[i] = (String[]) diagOptions.get(i);
        }

        // Stored after the loop, so [diaginfo] anywhere in the string causes the whole string to
        // be kept.
        if(optionDiaginfoGiven)
            this.optionString = optionString;

        return diagResult;
    }

    //progress and timeout related
    private MProgressMonitor pmon = null;
    /**
     * Holder for the monitor, made only when the constructor received a monitor; closeProgress
     * closes it.
     */
    private ProgressTools.MProgressMonitorHolder pmonh = null;
    private SimpleCanceller canceller = null;
    /**
     * Marks that getCanceller has built, or decided against, a canceller, so that the choice is
     * made only once.
     */
    private boolean cancellerInited = false;

    /**
     * Picks the limit in milliseconds: the parsed [timelimit] when given, else 7200000 (two hours)
     * if CleanArgs.cltracer is set, 300000 (five minutes) if [ca] was given, and 120000 (two
     * minutes) otherwise.
     */
    private void initCancellerProgress() {

        long miliSecLIM = optionTimelimitValue;
        if(!optionTimelimitGiven) {
            if(CleanArgs.cltracer != null)
                miliSecLIM = 7200000L;
            else if(optionCAGiven)
                miliSecLIM = 300000L;
            else
                miliSecLIM = 120000L;
        }

        // With no positive limit and no monitor there is nothing to time or report, so the
        // canceller stays null.
        if(miliSecLIM <= 0 && pmon == null) {
            cancellerInited = true;
            canceller = null;
            return;
        }
        // Reached with a positive limit or with a monitor; with a monitor and a limit of 0 the
        // canceller is still built, with 0.
        final TimeoutCancellerImpl toc = new TimeoutCancellerImpl(miliSecLIM);

        if(pmon != null) {
            final ProgressTools.MProgressMonitorHolder pmh = new ProgressTools.MProgressMonitorHolder(pmon, "Clean3D progress", toc);
            pmonh = pmh;

            //progress creeps towards max on every ping
            toc.setPing100ms(
                new CallbackIface() {

                    boolean inited = false;

                    // Progress runs on a scale of ten million. The first ping only calls init;
                    // each later ping adds 0.002 of what is left, so after n later pings cur is
                    // max*(1-0.998^n). That is about 86.5 percent of max after 1000 pings, and it
                    // only nears max.
                    double max = 10.0*1000.0*1000.0;
                    double cur = 0.0;

                    @Override
                    public Object callback(String name, Object obj) {

                        if(!inited) {
                            pmh.init((int)max);
                            inited = true;
                        } else {
                            double prog = 0.002 * (max - cur);
                            cur += prog;
                            if(cur > max)
                                cur = max;
                        }
                        pmh.set((int)cur);

                        return null;
                    }

                }
            );

        }

        // Stored whether or not a monitor exists.
        canceller = toc;
    }

    /**
     * Does nothing when no monitor was given to the constructor.
     */
    public void closeProgress() {
        if(pmonh != null) {
            pmonh.close();
        }
    }

    /**
     * Builds the canceller on the first call only, from the options parsed by then, so call it
     * after tokenizeOptions; a null result means no cancellation applies.
     */
    public SimpleCanceller getCanceller() {
        if(!cancellerInited) {
            initCancellerProgress();
            cancellerInited = true;
        }
        return canceller;
    }

    /**
     * Records the start time that CLEAN3D_time is measured from; pmon may be null, and then no
     * progress is reported.
     */
    public CleanSettings(Molecule orig ,MProgressMonitor pmon) {
        this.orig = orig;
        this.constructTimeStamp = System.currentTimeMillis();
        this.pmon = pmon;

    }

    /**
     * Converts orig once and caches the text; returns null when no molecule was given.
     */
    public String getSourceSmiles() {
        if(orig == null)
            return null;

        if(origInSmiles == null)
            origInSmiles = orig.toFormat("smiles:-H");

        return origInSmiles;
    }

    /**
     * Null unless [diaginfo] was parsed.
     */
    public Instrumentation getInst() {
        return ins;
    }

}
