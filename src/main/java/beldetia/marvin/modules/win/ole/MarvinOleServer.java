/*
 * Reads the default value of the MarvinOLE.Document CLSID key once, strips its braces and caches
 * it in a static field. An empty value is cached as a sentinel, so later calls return null without
 * reading the registry again.
 */
package beldetia.marvin.modules.win.ole;

import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.registry.RegistryUtil;

/**
 * Helper class for getting OLE server parameters.
 */
public class MarvinOleServer {
    // HKEY_CLASSES_ROOT
    private static final int OLESERVER_REGROOT = 0x80000000;

    private static final String OLESERVER_CLID = "MarvinOLE.Document\\CLSID\\";

    private static final String INVALID_VALUE = "invalid_value";

    private static String MarvinDocClsid = null;
    
    public static String getMarvinDocClsid() {
        if (MarvinDocClsid == null) {
            RegistryUtil kulcs = Jacob.getInstance().getRegistryUtil();
            kulcs.open(OLESERVER_REGROOT, OLESERVER_CLID, false);
            String s = kulcs.getStringValue("");
            kulcs.close();

            // strip the enclosing braces of the CLSID
            StringBuilder str = new StringBuilder(s);
            // A registry helper whose getStringValue yields an empty string, as NullRegistryUtil
            // does, ends here.
            if (str.length()==0) {
                MarvinDocClsid = INVALID_VALUE;
            } else {
                // For a value such as "{X}", the last and then the first character are removed,
                // leaving "X".
                str.deleteCharAt(str.length()-1);
                str.deleteCharAt(0);

                MarvinDocClsid = str.toString();
            }
            
        }
        if (MarvinDocClsid.equals(INVALID_VALUE))
            return null;
        else
            return MarvinDocClsid;
    }
    
}
