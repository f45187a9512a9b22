/*
 * Re-exposes the version strings, Java support flag and build date of
 * beldetia.marvin.version.VersionInfo under this package, and prints the version and build date
 * when run directly.
 */
package beldetia.marvin;

/**
 * Forwards the version constants of beldetia.marvin.version.VersionInfo under this package name.
 */
public class VersionInfo {

    /**
     * This field is not final, so its value is copied once at class initialization; reassigning it
     * here does not change the source class.
     */
    public static String MARVIN_VERSION =
            beldetia.marvin.version.VersionInfo.MARVIN_VERSION;

    public static String MARVIN_MAJOR_VERSION =
            beldetia.marvin.version.VersionInfo.MARVIN_MAJOR_VERSION;

    public static final boolean IS_SUPPORTED_JAVA =
            beldetia.marvin.version.VersionInfo.IS_SUPPORTED_JAVA;

    public static String buildDate() {
        return beldetia.marvin.version.VersionInfo.buildDate();
    }

    public static void main(String[] args) {
        System.out.println("\nMarvin version: " + MARVIN_VERSION + " (build: "
                         + buildDate() + ")");
    }

}
