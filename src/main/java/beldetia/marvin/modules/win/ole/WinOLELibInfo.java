/*
 * Reads the version property of a MarvinOLE.LibInfo COM object once and caches it. If the property
 * is null or any call fails, it falls back to "2.3", the same value NullOLELibInfo reports.
 */
package beldetia.marvin.modules.win.ole;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Retrieves information about the OLE library.
 */
public class WinOLELibInfo implements OLELibInfo {
    
    private Dispatch winObject = null;
    
    private String version = null;
    
    /**
     * Synchronized, so two threads cannot create the COM object or read the version at the same
     * time.
     */
    synchronized public String getVersion() {
        if (version == null) {
            Variant vVersion = null;
            try {
                if (winObject == null) {
                    winObject = new Dispatch("MarvinOLE.LibInfo");
                }

                vVersion = Dispatch.get(winObject, "version");
                
                if (vVersion != null && !vVersion.isNull()) {
                    version = vVersion.getString();
                } else {
                    version = "2.3";
                }
            } catch (Throwable t) {
                version = "2.3";
            } finally {
                if (vVersion != null) {
                    vVersion.safeRelease();
                    vVersion = null;
                }
            }
        }
        return version;
    }
    
    /**
     * @return Always true on Windows systems.
     */
    public boolean isUsable() {
        return true;
    }

    /**
     * Release the JACOB Dispatch object. 
     */
    public void release() {
        // Once version is cached, getVersion no longer touches winObject, so releasing it does not
        // change later results.
        if (winObject != null) {
            winObject.safeRelease();
            winObject = null;
        }
    }

}
