/*
 * Re-exports the three version constants of beldetia.jchem.version.VersionInfo, copied into these
 * static fields when the class initializes; main prints the version and table version to standard
 * output.
 */
package beldetia.jchem;

/**
 * Static information about the JChem version.
 */
public class VersionInfo {

    public static String JCHEM_VERSION = beldetia.jchem.version.VersionInfo.JCHEM_VERSION;
    public static String JCHEM_MAIN_VERSION = beldetia.jchem.version.VersionInfo.JCHEM_MAIN_VERSION;
    public static int JCHEM_TABLE_VERSION = beldetia.jchem.version.VersionInfo.JCHEM_TABLE_VERSION;

    public static void main(String[] args) {
        System.out.println("\nJChem version: " + JCHEM_VERSION);
        System.out.println("Table version: " + JCHEM_TABLE_VERSION
                                            + "\t(for determining if recalculation is necessary)");
    }
}
