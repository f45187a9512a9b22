/*
 * Server-side Index operations that each hand the request object received from the client to a
 * truncation helper or to the molecular-descriptor manager. Every method catches any Throwable and
 * passes it, with this class's logger, to RmiExceptionHandler. The caller therefore sees only what
 * that handler raises.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Index;
import beldetia.jchem.cartridge.servlets.indexing.operations.JCartIndexTruncate;
import beldetia.jchem.cartridge.servlets.indexing.operations.MdDescManager;
import beldetia.jchem.cartridge.tunnel.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;

import java.rmi.RemoteException;
import java.util.logging.Logger;

/**
 * Implementation of the service interface.
 */
public class IndexImpl implements Index {
    
    /**
     * A java.util.logging logger, unlike the commons-logging Log in EvaluatorImpl;
     * RmiExceptionHandler accepts both kinds.
     */
    private static final Logger logger = Logger.getLogger(IndexImpl.class.getName());

    /**
     * Truncates logTable, base table and molecule tables
     * 
     * @param ii
     * @throws RemoteException
     */
    public void truncateIndex(IndexingInfo ii) throws RemoteException{
        try {
            JCartIndexTruncate truncate = new JCartIndexTruncate(ii);
            truncate.all();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    public void truncateUpdateLogTable(IndexingInfo ii) throws RemoteException{
        try {
            JCartIndexTruncate truncate = new JCartIndexTruncate(ii);
            // Only the update log table is cleared here, whereas truncateIndex calls all().
            truncate.updateLogTable();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    public void createMdWithDefaultSettings(CreateMolDescInfo molDescInfo) throws RemoteException{
        try {
            // A static call, so no helper object is built for this operation.
            MdDescManager.addDefaultMd(molDescInfo);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

}
