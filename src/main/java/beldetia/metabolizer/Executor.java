package beldetia.metabolizer;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote service that keeps track of the metabolizer jobs running on it.
 */
public interface Executor extends Remote {

    void registerJob(Remote remoteJob) throws RemoteException;

    void unregisterJob(Remote remoteJob) throws RemoteException;
}
