/*
 * Contract for reading and writing named string and long values under a registry key: callers open
 * a key relative to a root constant, read or write values, then close it.
 */
package beldetia.marvin.modules.win.registry;

/**
 * Use the lib to save application-specific options(strings, long values) in the registry (read and write).
 */
public interface RegistryUtil {
    /**
     * These equal the Windows predefined key handles HKEY_CLASSES_ROOT through
     * HKEY_CURRENT_CONFIG.
     */
    public int CLASSES_ROOT = 0x80000000;
    public int CURRENT_USER = 0x80000001;
    public int LOCAL_MACHINE = 0x80000002;
    public int USERS = 0x80000003;
    public int CURRENT_CONFIG = 0x80000005;
    
    public boolean isUsable();

    public void open(int dwXXX, String name, boolean create);
    
    public void close();
    
    public String getStringValue(String name, String def);
    
    public String getStringValue(String name);
    
    public void putStringValue(String name, String value);

    public long getLongValue(String name, long def);

    public long getLongValue(String name);

    public void putLongValue(String name, long def);

}
