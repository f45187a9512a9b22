package beldetia.marvin.modules.win.ole;

import com.jacob.com.Dispatch;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

/**
 * Use the lib to put molecule (both structure and the picture) on clipboard or get structure from clipboard.
 * This class represents the Windows version of OLEDocument.
 */
public class WinOLEDocument implements OLEDocument {

    private static final String PROGID = "MarvinOLE.Document";

    /**
     * Only ever set to false, never reset; a single failed COM call marks the instance unusable.
     */
    private boolean usable = true;

    private String emfData = null;

    private byte[] emfStream = null;

    private String mrvStr = null;

    private String molStr = null;

    /**
     * @return false once a call to the OLE library has failed, true otherwise.
     */
    public boolean isUsable() {
        return usable;
    }

    /**
     * Reads the structure from the OLE object on the clipboard.
     * @return the structure string, or null if none could be read
     */
    public String oleFromClipboard() {
        Variant vMolStr = null;
        Dispatch wrapper = null;
        String molStr = null;
        try {
            // A new COM object is created and released for each call; no Dispatch is kept between
            // calls.
            wrapper = new Dispatch(PROGID);
            vMolStr = Dispatch.call(wrapper, "oleFromClipboard");
            if (vMolStr != null && ! vMolStr.isNull()) {
                molStr = vMolStr.getString();
            }
        } catch (Throwable t) {
            // Any failure, including a missing COM server, yields null and disables the instance.
            usable = false;
        } finally {
            if (vMolStr != null) {
                vMolStr.safeRelease();
                vMolStr = null;
            }
            if (wrapper != null) {
                wrapper.safeRelease();
                wrapper = null;
            }            
        }
        return molStr;
    }

    /**
     * Sends the stored structure representations to the clipboard, then clears them.
     */
    public void oleToClipboard() {
        Dispatch wrapper = null;
        Variant vEmfStream = null;
        SafeArray saEmdDatas = null;
        try {
            wrapper = new Dispatch(PROGID);
            // The binary stream takes precedence; emfData is sent only when no stream was set.
            if (emfStream != null) {
                // The SafeArray is sized to the stream's byte count so fromByteArray copies it
                // whole.
                saEmdDatas = new SafeArray(Variant.VariantByte, emfStream.length);
                saEmdDatas.fromByteArray(emfStream);
                vEmfStream = new Variant();
                vEmfStream.putSafeArray(saEmdDatas);
                Dispatch.call(wrapper, "setEMFPictureStream", saEmdDatas);
            } else {
                Dispatch.call(wrapper, "setEMFDatas", emfData);
            }
            // Structure data is set before oleToClipboard so that all representations go out
            // together.
            Dispatch.call(wrapper, "setMOLData", molStr);
            Dispatch.call(wrapper, "setMrvData", mrvStr);
            Dispatch.call(wrapper, "oleToClipboard");
        } catch (Throwable t) {
            usable = false;
        } finally {
            if (saEmdDatas != null) {
                saEmdDatas.safeRelease();
            }
            if (vEmfStream != null) {
                vEmfStream.safeRelease();
            }
            if (wrapper != null) {
                wrapper.safeRelease();
                wrapper = null;
            }
            // Stored data is cleared in finally even on failure, so every clipboard write needs
            // fresh setter calls.
            mrvStr = molStr = emfData = null;
            emfStream = null;
        }
    }

    /**
     * Stores the emfData to synchronize with the structure representations
     * which are to be sent to clipboard. 
     */
    public void setEMFDatas(String emfData) {
        this.emfData = emfData;
    }

    /**
     * Stores the emfStream to synchronize with the structure representations
     * which are to be sent to clipboard. 
     */
    public void setEMFPictureStream(byte[] emfStream) {
        // The array is stored by reference; changes made by the caller before oleToClipboard are
        // sent.
        this.emfStream = emfStream;
    }

    /**
     * Register the mol structure data to the set of the structure representations
     * which are to be sent to clipboard. 
     */
    public void setMOLData(String molStr) {
        this.molStr = molStr;
    }

    /**
     * Stores the mrvStr to synchronize with the structure representations
     * which are to be sent to clipboard. 
     */
    public void setMrvData(String mrvStr) {
        this.mrvStr = mrvStr;
    }

}
