/*
 * Loads version details once, when the class is first initialized, from a properties resource on
 * the classpath, and publishes them as static fields; main prints them. If loading fails or a key
 * is absent, the strings fall back to "unknown" and the table version to 0.
 */
package beldetia.jchem.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * class for storing version information of JChemBase libraries
 *
 */
public class VersionInfo {

    /**
     * string containing coded version number of JChem
     */
    public static String JCHEM_VERSION;

    /**
     * string containing coded main version number of JChem
     */
    public static String JCHEM_MAIN_VERSION;

    /**
     * string containing coded revision of JChem
     */
    public static String JCHEM_REVISION_NUMBER;

    /**
     * coded table version  
     */
    public static int JCHEM_TABLE_VERSION;

    /**
     * The leading slash makes getResourceAsStream resolve this path from the classpath root, not
     * from this class's package.
     */
    private final static String versionFileName = "/beldetia/jchem/version/version.properties";

    static {

        String ver = null;
        String mver = null;
        String revision = null;
        String tver = "0";
        InputStream is = null;
        // If the resource is missing, the stream is null, so load throws; the catch then leaves
        // every value at its default.
        try {
            is = VersionInfo.class.getResourceAsStream(versionFileName);
            Properties p = new Properties();
            p.load(is);
            ver = p.getProperty("VERSION");
            mver = p.getProperty("MAJOR_VERSION");
            revision = p.getProperty("revision");
            // getProperty returns null for a missing key, which overwrites the "0" set above; the
            // null check below restores it.
            tver = p.getProperty("TABLE_VERSION");
        } catch(Throwable thw) {
            // ignored, defaults are used below
        } finally {
            // The stream is closed in finally so it is released even when loading fails; a failure
            // to close is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch(IOException ioex) {
                }
            }
        }
        if (ver == null) {
            ver = "unknown";
        }
        if (mver == null) {
            mver = "unknown";
        }
        if (revision == null) {
            revision = "unknown";
        }
        if (tver == null) {
            tver = "0";
        }
        JCHEM_VERSION = ver;
        JCHEM_MAIN_VERSION = mver;
        JCHEM_REVISION_NUMBER = revision;

        // A non-numeric table version, such as "abc", yields 0 instead of failing class
        // initialization.
        int tver_int = 0;
        try {
            tver_int = Integer.parseInt(tver);
        } catch(NumberFormatException nfex) {
            tver_int = 0;
        }
        JCHEM_TABLE_VERSION = tver_int;
    }

    /**
     * writes out JChemBase version information.
     */
    public static void main(String[] args) {
        System.out.println("\nJChem version: " + VersionInfo.JCHEM_VERSION+
                           " (revision: "+ VersionInfo.JCHEM_REVISION_NUMBER+")");
        System.out.println("Table version: " + VersionInfo.JCHEM_TABLE_VERSION +
                           "\t(for determining if recalculation is necessary)");
    }
}
