package beldetia.marvin.modules.win.emf;

/**
 * Export of a structure to an EMF (enhanced metafile) picture through the native library.
 */
public interface EMFExporter {

    /** Whether the native library is loaded and can be used. */
    boolean isUsable();

    /** Sets the structure source. */
    void setMolecule(String molecule);

    /** Sets the format of the structure source. */
    void setFormat(String format);

    /** Sets the display parameters. */
    void setParams(String params);

    /** The EMF picture of the structure. */
    byte[] exportToEMFBinary();

    /** Writes the EMF picture of the structure to the file. */
    void exportToFile(String filename);

    /** Releases the native resources. */
    void release();
}
