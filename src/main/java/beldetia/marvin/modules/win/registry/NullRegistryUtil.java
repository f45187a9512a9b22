package beldetia.marvin.modules.win.registry;

/**
 * An implementation of RegistryUtil serving as a null-implementation. 
 * All operations in this implementation do nothing and return harmless default values.
 */
public class NullRegistryUtil implements RegistryUtil {

    public void close() {
    }

    public long getLongValue(String name, long def) {
        // Returns the caller's default, unlike the Windows version, which returns 0 when unusable.
        return def;
    }

    public long getLongValue(String name) {
        // Zero matches the default used by the one-argument Windows overload.
        return 0L;
    }

    public String getStringValue(String name, String def) {
        return def;
    }

    public String getStringValue(String name) {
        // The empty string matches what WinRegistryUtil returns when unusable.
        return "";
    }

    public void open(int dwXXX, String name, boolean create) {
    }

    public void putLongValue(String name, long value) {
    }

    public void putStringValue(String name, String value) {
    }

    public boolean isUsable() {
        return false;
    }

}
