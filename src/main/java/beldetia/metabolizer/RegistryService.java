package beldetia.metabolizer;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the RMI registries of this virtual machine, one for each port; a port asked for
 * again gives the registry created before.
 */
public class RegistryService {

    private static RegistryService instance = null;

    private final Map<Integer, Registry> registries = new HashMap<Integer, Registry>();

    private RegistryService() {
    }

    public static synchronized RegistryService getInstance() {
        if (instance == null) {
            instance = new RegistryService();
        }
        return instance;
    }

    public synchronized Registry createRegistry(int port) throws RemoteException {
        Registry registry = registries.get(Integer.valueOf(port));
        if (registry == null) {
            registry = LocateRegistry.createRegistry(port);
            registries.put(Integer.valueOf(port), registry);
        }
        return registry;
    }
}
