package beldetia.jchem.interop.core.search;

import beldetia.jchem.cartridge.server.task.Resource;

public interface QueryHandler extends Resource {

    /**
     * Status codes returned by getStatus. A handler moves from NOT_STARTED to RUNNING, then to
     * COMPLETED or ABORTED.
     */
    static final int NOT_STARTED = 0;  
    static final int RUNNING = 1;  
    static final int COMPLETED = 2;
    static final int ABORTED = 3;
    
    /**
     * Returns the next hits produced by the search managed by this object.
     * 
     * @return the next non-empty array of hits, or null if the search was
     *         aborted, or if it is complete and no more hits are available.
     */
    int[] getNextHits() throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    int getStatus();
}
