/*
 * Drives a COM EMF exporter through JACOB. The setters only buffer format, molecule and params;
 * each export creates the COM object if needed, pushes the three values as properties, then calls
 * the export method. A failure in creating or calling the object clears usable for good, so later
 * exports return an empty array or do nothing.
 */
package beldetia.marvin.modules.win.emf;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * This class handles the Windows version of EMFExporter.
 */
public class WinEMFExporter implements EMFExporter {
    private static final String PROGID = "CXNEmfExporter.EmfExporter";
    /**
     * Starts true and is only ever set false, so release() does not restore it.
     */
    private boolean usable = true;
    /**
     * Created lazily by ensureDispatch and kept until release() nulls it; the next export then
     * creates a new one.
     */
    private Dispatch obj = null;
    private String fmt = null;
    private String mol = null;
    private String param = null;

    public byte[] exportToEMFBinary() {
        ensureDispatch();
        if (isUsable()) {
            Variant result = null;
            try {
                prepareDispatch();
                result = Dispatch.call(obj, "exportToEMFBinary");
                if (result != null && !result.isNull()) {
                    return result.toSafeArray().toByteArray();
                }
            } catch (Throwable t) {
                usable = false;
                param = mol = fmt = null;
            } finally {
                // Runs even after the return above, so the Variant is released once its bytes are
                // copied into the Java array.
                if (result != null) {
                    result.safeRelease();
                    result = null;
                }
            }
        }
        return new byte[0];
    }

    public void exportToFile(String filename) {
        ensureDispatch();
        if (isUsable()) {
            try {
                prepareDispatch();
                Dispatch.call(obj, "exportToFile", filename);
            } catch (Throwable t) {
                usable = false;
                param = mol = fmt = null;
            }
        }
    }

    public boolean isUsable() {
        return usable;
    }

    public void release() {
        if (obj != null) {
            obj.safeRelease();
            obj = null;
        }
    }

    public void setFormat(java.lang.String format) {
        fmt = format;
    }

    public void setMolecule(java.lang.String molecule) {
        mol = molecule;
    }

    public void setParams(java.lang.String params) {
        param = params;
    }

    private void ensureDispatch() {
        if (obj == null && isUsable()) {
            try {
                obj = new Dispatch(PROGID);
            } catch (Throwable t) {
                usable = false;
            }
        }
    }
    
    /**
     * Called before every COM method so the object sees the latest setter values; null fields are
     * sent as they are.
     */
    private void prepareDispatch() {
        if (isUsable()) {
            Dispatch.put(obj, "format", fmt);
            Dispatch.put(obj, "molecule", mol);
            Dispatch.put(obj, "params", param);
        }
    }

}
