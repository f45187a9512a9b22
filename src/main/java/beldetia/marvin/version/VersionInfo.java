/*
 * Reads version attributes and a build date from two classpath properties resources once, in
 * static initializers that run when the class is first loaded. The first block fills the three
 * public version fields and the second fills the private build date returned by buildDate(). Each
 * value falls back to "unknown" when its resource is absent or unreadable or lacks the key, so
 * neither initializer leaves a field null.
 */
package beldetia.marvin.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Marvin version information. This is a wrapper to help accessing version attributes.
 * Currently supported attributes are: version, major version, revision number, build date.
 */
public class VersionInfo {
    /** Version number. */
    public static String MARVIN_VERSION;
    /** Major version number. */
    public static String MARVIN_MAJOR_VERSION;
    /** Marvin revision number. */
    public static String MARVIN_REVISION_NUMBER;
    /**
     * Returns the build date.
     */
    public static String buildDate() { return build_date; }

    /**
     * The leading slash makes Class.getResourceAsStream resolve the path from the classpath root,
     * not relative to this package.
     */
    private static final String versionFileName =
        "/beldetia/marvin/version/version.properties";
    private static final String build_date;

    private static final String buildDateFileName =
        "/beldetia/marvin/version/build_date.properties";

    static {
        String version = null;
        String majorVersion = null;
        String revision = null;

        InputStream is = null;
        try {
            is = VersionInfo.class.getResourceAsStream(versionFileName);
            Properties props = new Properties();
            // A missing resource gives a null stream, so load throws NullPointerException; the
            // catch swallows it and the values stay null until the "unknown" defaults below.
            props.load(is);
            version = props.getProperty("VERSION");
            majorVersion = props.getProperty("MAJOR_VERSION");
            revision = props.getProperty("revision");
        } catch (Throwable e) {
        } finally {
            // The stream is closed only if it was opened, and a close failure is ignored because
            // the properties have already been read.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }
        if (version == null) {
            version = "unknown";
        }
        if (majorVersion == null) {
            majorVersion = "unknown";
        }
        if (revision == null) {
            revision = "unknown";
        }
        MARVIN_VERSION = version;
        MARVIN_MAJOR_VERSION = majorVersion;
        MARVIN_REVISION_NUMBER = revision;
    }

    static {
        String date = null;
        InputStream is = null;
        try {
            is = VersionInfo.class.getResourceAsStream(buildDateFileName);
            Properties props = new Properties();
            props.load(is);
            date = props.getProperty("BUILD_DATE");
        } catch (Throwable e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }
        if (date == null) {
            date = "unknown";
        }
        // build_date is final, so it is assigned exactly once, after the fallback has been
        // applied.
        build_date = date;
    }

    /**
     * Debugging only; prints out version information.
     */
    public static void main(String args[]) {
        System.out.println("\nMarvin version: " + MARVIN_VERSION +
                           " (build: " + buildDate() +
                           ", revision: " + MARVIN_REVISION_NUMBER + ")");
    }

    /**
     * Marvin's supported JVM is J2SE 5.0 or above
     * from Sun Microsystems Inc. (or from Apple on Mac OS X).
     */
    public static final boolean IS_SUPPORTED_JAVA =
        (System.getProperty("java.version").compareTo("1.5") >= 0)
        && (System.getProperty("java.vendor").equals("Sun Microsystems Inc.")
            || ((System.getProperty("os.name").equals("Mac OS X")) &&
                System.getProperty("java.vendor").equals("Apple Computer, Inc.")));
}
