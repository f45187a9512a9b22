package beldetia.marvin.modules.win.ole;

/**
 * An implementation of OLEDocument serving as a null-implementation. 
 * All operations in this implementation do nothing and return harmless default values.
 */
public class NullOLEDocument implements OLEDocument {
    public boolean isUsable() {
        // Always false, so callers treat OLE clipboard support as unavailable.
        return false;
    }

    public String oleFromClipboard() {
        // Null signals that no structure was read, matching the Windows version on failure.
        return null;
    }

    public void oleToClipboard() {
    }

    public void setEMFDatas(String emfData) {
    }

    public void setEMFPictureStream(byte[] emfStream) {
    }

    public void setMOLData(String molStr) {
    }

    public void setMrvData(String mrvStr) {
    }

}
