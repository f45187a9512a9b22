package beldetia.marvin.modules.win.ole;

/**
 * Information on the native OLE library: whether it can be used and its version.
 */
public interface OLELibInfo {

    /** Whether the native library is loaded and can be used. */
    boolean isUsable();

    /** The version of the native library. */
    String getVersion();

    /** Releases the native resources. */
    void release();
}
