package beldetia.jchem.cartridge.server.task;

/**
 * Interface for Java objects which use resources not themselves managed by
 * the JVM.
 */
public interface Resource {

    /**
     * Returns a String describing the object (usually based on toString).
     *
     * @throws Exception
     */
    String getDescription() throws Exception;

    /**
	 * Returns an estimate of the memory occupied by this object.
     *
     * @return the object's memory consumption in bytes
     * @throws java.lang.Exception
     */
    Long getMemoryUsage() throws Exception;

    /**
     * Deallocates all memory used by this object directly or indirectly.
     * Always invoke at the end of using it.
     *
     * @throws Exception
     */
    void dispose() throws Exception;
}
