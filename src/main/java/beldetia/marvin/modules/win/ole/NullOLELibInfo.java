package beldetia.marvin.modules.win.ole;

/**
 * An implementation of OLELibInfo serving as a null-implementation. 
 * All operations in this implementation do nothing and return harmless default values.
 */
public class NullOLELibInfo implements OLELibInfo {
    public String getVersion() {
        // Returns the same fallback version that WinOLELibInfo uses when the library cannot be
        // queried.
        return "2.3";
    }

    public void release() {
    }

    public boolean isUsable() {
        // Always false, although getVersion still returns a value.
        return false;
    }

}
