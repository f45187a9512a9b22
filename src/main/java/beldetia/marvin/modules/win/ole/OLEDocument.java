package beldetia.marvin.modules.win.ole;

/**
 * An OLE document of the clipboard: a structure in its formats (MRV, MOL) with its picture
 * (EMF), written to or read from the Windows clipboard.
 */
public interface OLEDocument {

    /** Whether the native library is loaded and can be used. */
    boolean isUsable();

    /** The structure of the OLE document on the clipboard, or null. */
    String oleFromClipboard();

    /** Puts the document on the clipboard. */
    void oleToClipboard();

    /** Sets the picture as EMF data in a string. */
    void setEMFDatas(String emfData);

    /** Sets the picture as an EMF stream. */
    void setEMFPictureStream(byte[] emfStream);

    /** Sets the structure in MOL format. */
    void setMOLData(String molStr);

    /** Sets the structure in MRV format. */
    void setMrvData(String mrvStr);
}
