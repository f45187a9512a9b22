package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.Environment;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * The class of the Directory server. It can be used to get RMI references by
 * name.
 */
public class DirectoryImpl implements Directory {

	private static Logger logger = Logger.getLogger(DirectoryImpl.class
			.getName());

	private static DirectoryImpl instance;

	/**
	 * Name-to-class table used by get and getLocal. It is public and static, so all instances and
	 * outside code share it, and each construction puts the same entries again.
	 */
	public static ConcurrentHashMap<String, Class<?>> map = new ConcurrentHashMap<String, Class<?>>();

	/*
	 * Prevents GC, needed for eval since there we do not have stateful sessions
	 * ands sometimes we create servers we do not keep a strong reference,
	 * because GC may cause the death of the UnicastRemoteObject
	 */
	private static ConcurrentHashMap<String, Remote> strongRefs = new ConcurrentHashMap<String, Remote>();
	private static ConcurrentLinkedQueue<Remote> anonStrongRefs = new ConcurrentLinkedQueue<Remote>();

	/**
	 * Creates a new directory. Fills the name->class mapping with all the RMI
	 * server classes.
	 * 
	 * @throws RemoteException
	 */
	protected DirectoryImpl() throws RemoteException {
		map.put("AdminServer", AdminImpl.class);
		map.put("IndexServer", IndexImpl.class);
		map.put("DmlServer", DmlImpl.class);
		map.put("MolSearchServer", MolSearchImpl.class);
		map.put("EvaluatorServer", EvaluatorImpl.class);
		map.put("MiscellaniousServer", MiscellaniousImpl.class);
		map.put("JchemSearchServer", JchemSearchImpl.class);
		map.put("EvalTableScanner",
				EvalTableScannerImpl.class);
		map.put("Reactor", JcReactImpl.class);
		map.put("Tunnel", RmiTunnelImpl.class);
		map.put("Profiler", JCartProfilerImpl.class);
		map.put("UserDefFuncServer", UserDefFuncImpl.class);
	}

	/**
	 * Returns the current locale of the Jvm.
	 * 
	 * @return language and country codes in a two element string array
	 */
	@Override
	public String[] getLocale() {

		return new String[] { Locale.getDefault().getLanguage(),
				Locale.getDefault().getCountry() };
	}

	/**
	 * Returns the remote reference by name. A created server is exported and
	 * cached, and later calls with the same name return the cached one.
	 * 
	 * @param name
	 *            name of the server
	 * @return a reference to a remote object
	 */
	@Override
	public Remote get(String name) throws RemoteException {
		try {
			// A cached server is returned first, so a name yields one exported object that
			// strongRefs keeps reachable.
			Remote rv = strongRefs.get(name);
			if (rv == null) {
				Class<?> clazz = map.get(name);
				if (clazz == null) {
					throw new RemoteException("No server found: " + name);
				}
				// Each registered class needs an accessible no-argument constructor.
				rv = (Remote) clazz.newInstance();
				RemoteTask.export(rv);
				strongRefs.put(name, rv);
			}
			return rv;
		} catch (Throwable tbl) {
			// Every failure goes to the handler, an unknown name included. Null is returned only
			// if the handler returns normally.
			RmiExceptionHandler.handleError(logger, tbl);
			return null;
		}
	}

	/*
	 * Returns a new local instance of the class registered under the given
	 * name.
	 */
	public Object getLocal(String name) {
		try {
			Object obj = null;
			Class<?> clazz = map.get(name);
			if (clazz == null) {
				throw new RemoteException("No server found: " + name);
			}
			// Each call yields a new instance that is neither exported nor cached.
			obj = clazz.newInstance();
			return obj;
		} catch (Throwable tbl) {
			throw new RuntimeException(tbl);
		}
	}

	/*
	 * Checks if there is a JChem version mismatch between Oracle and the Jvm.
	 */
	@Override
	public void checkVersion(String jchemVersionInOracle)
			throws RemoteException {
		String currentJChemVersion = beldetia.jchem.cartridge.util.Environment
				.getInstance().getJchemVersion();
		// Versions must match as exact strings. A null argument throws NullPointerException.
		if (!jchemVersionInOracle.equals(currentJChemVersion)) {
			throw new VersionMismatchException(
					"JChem version mismatch: " + jchemVersionInOracle
							+ " in Oracle, " + currentJChemVersion
							+ " in RMI Server");
		}
	}

	/*
	 * Executes on the RMI server and returns the environment description.
	 */
	@Override
	public String getEnvironment(UserInfo userInfo) throws RemoteException {
		try {
			return Environment.getInstance().getDescription(userInfo);
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
			return null;
		}
	}

	/*
	 * The singleton. Creates the directory instance to the RMI server.
	 */
	public static synchronized DirectoryImpl createInstance()
			throws RemoteException {
		if (instance == null) {
			// Only the first call succeeds. The instance is assigned before export, so a failed
			// export still counts as the one creation.
			instance = new DirectoryImpl();
			try {
				RemoteTask.export(instance);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return instance;
		} else {
			throw new IllegalStateException("Instance already created");
		}
	}

	public static synchronized DirectoryImpl getInstance()
			throws RemoteException {
		// Returns null until createInstance has run.
		return instance;
	}
}
