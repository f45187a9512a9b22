package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Holds JVM memory and cache statistics.
 */
public class GlobalMemoryInfo implements  Serializable {
    public long totalJvmMemory;

    public long freeJvmMemory;

    public long maxJvmMemory;

    /**
     * Each inner array describes one cached table; the layout of its entries is set by whoever
     * fills it.
     */
    public String[][] cachedTables;

}
