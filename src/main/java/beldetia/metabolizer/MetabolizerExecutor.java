/*
 * Runs an RMI service that publishes an executor under a configurable name and keeps a list of
 * registered remote jobs. The constructor loads a properties dot-file to choose the log stream and
 * server name, falling back to standard output and the default name if loading fails. startService
 * then creates a registry on port 1099 and binds an exported executor there. main only constructs
 * an executor and calls startService.
 */
package beldetia.metabolizer;

import beldetia.util.DotfileUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class MetabolizerExecutor implements Remote, Executor {
	private PrintStream logStream;
	private String serverName;
	private List<Remote> jobs = new LinkedList<Remote>();

	public MetabolizerExecutor() {
		super();
		initialize();
	}

	public void startService() {

		try {
			// If the registry cannot be created, the failure is logged and binding is still
			// attempted against port 1099.
			RegistryService.getInstance().createRegistry(1099);
		} catch (RemoteException e) {
			logStream.println(MetabolizerConstants.PROPERTY_LOAD_ERROR);
			e.printStackTrace(logStream);
		}
		// A separate executor, with its own configuration load and its own job list, is the
		// instance that gets exported and bound.
		MetabolizerExecutor executor = new MetabolizerExecutor();
		Remote executorStub;
		try {
			executorStub = UnicastRemoteObject.exportObject(executor);
			// rebind replaces any object already bound under the same name.
			LocateRegistry.getRegistry(1099).rebind(serverName, executorStub);
		} catch (RemoteException e) {
			logStream.println(MetabolizerConstants.SERVER_REGISTER_ERROR);
			e.printStackTrace(logStream);
		}
	}

	public static void main(String args[]) {
		MetabolizerExecutor executor = new MetabolizerExecutor();
		executor.startService();
	}

	private void initialize() {
		Properties properties = new Properties();
		try {
			FileInputStream inputStream = new FileInputStream(DotfileUtil.getDotFile(MetabolizerConstants.PERSISTENT_PROPERTY_FILENAME));
			properties.load(inputStream);
			// The log file is opened in append mode with auto-flush; without LOG_FILE_PATH,
			// logging goes to standard output.
			logStream = properties.containsKey(MetabolizerConstants.LOG_FILE_PATH) ? new PrintStream(new FileOutputStream(properties.getProperty(MetabolizerConstants.LOG_FILE_PATH), true), true) : System.out;
			serverName = properties.containsKey(MetabolizerConstants.SERVER_NAME) ? properties.getProperty(MetabolizerConstants.SERVER_NAME) : MetabolizerConstants.DEFAULT_SERVER_NAME;
		} catch (IOException e) {
			System.out.println(MetabolizerConstants.PROPERTY_LOAD_ERROR);
			e.printStackTrace(System.out);
			// Any I/O failure here, including a missing dot-file, resets both settings together.
			useDefaults();
		}
	}

	private void useDefaults() {
		logStream = System.out;
		serverName = MetabolizerConstants.DEFAULT_SERVER_NAME;
	}

	public void registerJob(Remote remoteJob) {
		jobs.add(remoteJob);
		System.out.println(jobs.size());
	}

	public void unregisterJob(Remote remoteJob) {
		// List.remove takes out only the first equal entry, so a job registered twice stays
		// registered once.
		if (jobs.contains(remoteJob)) {
			jobs.remove(remoteJob);
		}
		System.out.println(jobs.size());
	}
}
