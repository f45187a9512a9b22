/*
 * Maps fully qualified plugin class names to the license name that covers them, so several plugin
 * classes can share one license group name. A static table is filled once at class load and
 * answers every lookup made through getLicenseName. The main method prints the lookup result for
 * the first command-line argument.
 */
package beldetia.license;

import java.util.HashMap;

/**
 * Converts the main class of the plugin to the license name.
 * Uses the java.util.HashMap.
 */
public class CalculatorPluginLicenseNameConverter {

    /**
     * Keyed by exact fully qualified class name, with repeated values because several classes
     * share a group. For example, pKaPlugin, MajorMicrospeciesPlugin and IsoelectricPointPlugin
     * all yield "Protonation Plugin Group". The table is filled only in the static block below and
     * is not changed anywhere else in this class.
     */
    private static HashMap<String, String> licenseNames = new HashMap<String, String>();
    
    static {
        // Keys must match the class name exactly, including case and package, because HashMap
        // compares Strings with equals. A simple name such as "logPPlugin" without its package
        // finds nothing.
        licenseNames.put("beldetia.marvin.calculations.IUPACNamingPlugin"            , "IUPAC Naming Plugin");
        licenseNames.put("beldetia.marvin.calculations.pKaPlugin"                    , "Protonation Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.MajorMicrospeciesPlugin"      , "Protonation Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.IsoelectricPointPlugin"       , "Protonation Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.logPPlugin"                   , "Partitioning Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.logDPlugin"                   , "Partitioning Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.ChargePlugin"                 , "Charge Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.IonChargePlugin"              , "Charge Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.PolarizabilityPlugin"         , "Charge Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.OrbitalElectronegativityPlugin", "Charge Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.TautomerizationPlugin"        , "Isomers Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.StereoisomerPlugin"           , "Isomers Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.ConformerPlugin"              , "Conformation Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.MolecularDynamicsPlugin"      , "Conformation Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.AlignmentPlugin"              , "3D Alignment");
        licenseNames.put("beldetia.marvin.calculations.TopologyAnalyserPlugin"       , "Geometry Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.GeometryPlugin"               , "Geometry Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.MSAPlugin"                    , "Geometry Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.MarkushEnumerationPlugin"     , "Markush Enumeration Plugin");
        licenseNames.put("beldetia.marvin.calculations.HBDAPlugin"                   , "HBDA Plugin");
        licenseNames.put("beldetia.marvin.calculations.HuckelAnalysisPlugin"         , "Huckel Analysis Plugin");
        licenseNames.put("beldetia.marvin.calculations.RefractivityPlugin"           , "Refractivity Plugin");
        licenseNames.put("beldetia.marvin.calculations.StructuralFrameworksPlugin"   , "Structural Frameworks Plugin");
        licenseNames.put("beldetia.marvin.calculations.SolubilityPlugin"             , "Solubility Plugin");
	    licenseNames.put("beldetia.marvin.calculations.PredictorPlugin"              , "Predictor Plugin");
    }

    /**
     * Returns the mapped name, or "-" for any class name not in the table, including null, which
     * HashMap.get accepts. For example, "beldetia.marvin.calculations.logDPlugin" gives
     * "Partitioning Plugin Group", while "beldetia.marvin.calculations.Other" gives "-".
     */
    public static String getLicenseName(String pluginClassName) {
        return licenseNames.get(pluginClassName) != null ? licenseNames.get(pluginClassName) : "-";
    }

    /**
     * Expects exactly one argument, the class name; with no arguments, args[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
        System.out.println(getLicenseName(args[0]));
    }

}
