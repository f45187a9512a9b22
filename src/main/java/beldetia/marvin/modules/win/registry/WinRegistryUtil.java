/*
 * Implements the registry contract by forwarding each call to a COM helper object through JACOB.
 * The constructor creates the helper; if that fails, it registers the DLL silently with regsvr32
 * and tries once more. Once usable is false, every method returns early with a fixed value. Only
 * construction, the initialization hook and close() clear usable; failures in reads, open and
 * writes are swallowed and leave it set.
 */
package beldetia.marvin.modules.win.registry;

import beldetia.marvin.modules.win.NativeWindowsLibrary;
import beldetia.util.DotfileUtil;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.io.IOException;

/**
 * Use the lib to save application-specific options(strings, long values) in the registry (read and write).
 */
public class WinRegistryUtil extends NativeWindowsLibrary implements RegistryUtil {

    private static final File DLLDIR = DotfileUtil.getDotFile("lib/registry");
    
    private static final String LIBNAME = "registry_lib_%arch%.dll";
    
    private static final String JARNAME = "registry/cxnregistry-%arch%.jar";

    private boolean usable = true;

    private Dispatch winObject;
    
    public WinRegistryUtil() {
        super(LIBNAME, JARNAME, DLLDIR);
        // Returns early and leaves winObject null.
        if (!isUsable()) {
            return;
        }
        try {
            winObject = new Dispatch("CXNRegistryLib.RegistryHelper");
        } catch (Throwable t) {
            // register the library and retry
            ProcessBuilder pb = new ProcessBuilder("regsvr32", "/s", dllPath);
            try {
                pb.start().waitFor();
                winObject = new Dispatch("CXNRegistryLib.RegistryHelper");
            } catch (IOException ex) {
                usable = false;
            } catch (InterruptedException ex) {
                usable = false;
            } catch (Throwable ex) {
                usable = false;
            }
        }
    }
    
    @Override
    protected void initializationFailed() {
        usable = false;
    }
    
    public boolean isUsable() {
        return usable;
    }
    
    public void close() {
        if (!isUsable()) {
            return;
        }
        try {
            // Unlike the reads and writes, a failed Close marks the helper unusable.
            Dispatch.call(winObject, "Close");
        } catch (Throwable t) {
            usable = false;
        }
    }

    public long getLongValue(String name, long def) {
        if (!isUsable()) {
            return 0L;
        }
        Variant res = null;
        long value = def;
        try {
            // def goes to the helper and is also kept locally, so a null result or a swallowed
            // failure returns it.
            res = Dispatch.call(winObject, "GetLongValue", name, def);
            if (res != null && !res.isNull()) {
                // Only these two Variant types are read. A result of any other type, such as a
                // string, leaves value at def.
                if (res.getvt() == Variant.VariantLongInt) {
                    value = res.getLong();
                } else if (res.getvt() == Variant.VariantInt) {
                    value = res.getInt();
                }
            }
        } catch (Throwable t) {
        } finally {
            if (res != null) {
                res.safeRelease();
                res = null;
            }
        }
        return value;
    }

    public long getLongValue(String name) {
        return getLongValue(name, 0L);
    }

    public String getStringValue(String name, String def) {
        if (!isUsable()) {
            return "";
        }
        Variant res = null;
        String value = def;
        try {
            // As in getLongValue, a null result or a swallowed failure returns def.
            res = Dispatch.call(winObject, "GetStringValue", name, def);
            if (res != null && !res.isNull()) {
                value = res.getString();
            }
        } catch (Throwable t) {
        } finally {
            if (res != null) {
                res.safeRelease();
                res = null;
            }
        }
        return value;
    }

    public String getStringValue(String name) {
        return getStringValue(name, "");
    }

    public void open(int dwXXX, String name, boolean create) {
        if (!isUsable()) {
            return;
        }
        try {
            // Failures are ignored, so callers cannot tell whether the key was opened.
            Dispatch.call(winObject, "open", dwXXX, name, create);
        } catch (Throwable t) {
        }
    }

    public void putLongValue(String name, long value) {
        if (!isUsable()) {
            return;
        }
        try {
            Dispatch.call(winObject, "PutLongValue", name, value);
        } catch (Throwable t) {
        }
    }

    public void putStringValue(String name, String value) {
        if (!isUsable()) {
            return;
        }
        try {
            Dispatch.call(winObject, "PutStringValue", name, value);
        } catch (Throwable t) {
        }
    }

}
