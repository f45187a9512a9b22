/*
 * Holds server settings as a Properties map tied to the file path given at construction. load
 * reads that file and creates it empty if it is absent; store writes it back after keeping a
 * one-time .orig copy. Typed getters read keys and supply defaults when a key is absent.
 * Thread-count getters cap configured values at the processor count unless that limit is switched
 * off. Most accessors synchronize on the instance.
 */
package beldetia.jchem.interop.core;

import beldetia.util.StringConverter;
import beldetia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

public class JChemServerProperties extends Properties {

	public static final String THREADS_PER_CALL_KEY_SEARCH = "jcsearchthreadspercall";

	public static final String THREADS_PER_CALL_KEY_REACT = "jcReactThreadsPerCall";

	public static final String THREADS_PER_CALL_KEY_INDEXING = "indexingThreadsPerCall";

	public final static String JCHEM_SERVER_RMI_PORT = "jchem.server.rmi.port";

	protected String propsFileName;

	/**
	 * Kept only in this field, not as a property, so load and store never touch it.
	 */
	private boolean jcSearchInfoToStdError;

	// ----------- START OF ACCESSOR SECTION -----------

	public JChemServerProperties(String propsFileName) {
		this.propsFileName = propsFileName;
	}

	public synchronized void load() throws IOException {
		File propsFile = new File(propsFileName);
		// The new file is empty, so the first load adds no keys.
		if (!propsFile.exists()) {
			propsFile.createNewFile();
		}

		InputStream is = new FileInputStream(propsFile);
		try {
			load(is);
		} finally {
			is.close();
		}
	}

	public synchronized void putAll(Map map) {
		super.putAll(map);
	}

	public synchronized void store() throws IOException {
		File propFile = new File(propsFileName);
		File origFile = new File(propsFileName + ".orig");
		// if origfile does not exists, save props file to origFile
		if (!origFile.exists()) {
			FileInputStream fin = new FileInputStream(propFile);
			try {
				FileOutputStream fout = new FileOutputStream(origFile);
				try {
					byte[] buffer = new byte[4096];
					int rcount = fin.read(buffer);
					while (rcount != -1) {
						fout.write(buffer, 0, rcount);
						rcount = fin.read(buffer);
					}
				} finally {
					fout.close();
				}
			} finally {
				fin.close();
			}
		}
		OutputStream ostream = new FileOutputStream(propFile);
		try {
			// Properties.store escapes keys and values and writes this comment plus a timestamp
			// line.
			store(ostream, "Cartridge Configuration");
		} finally {
			ostream.close();
		}
	}

	synchronized public String getDriver() {
		return getProperty("driver");
	}

	synchronized public void setDriver(String driver) {
		setProperty("driver", driver);
	}

	synchronized public String getUrl() {
		String url = getProperty("url");
		// With no explicit url, a JDBC thin URL is built from the host, port and instance keys; a
		// missing one appears as the text "null".
		if (url == null) { // then we build it from the oracle server properties
			String host = getProperty("oracle.server.host");
			String port = getProperty("oracle.server.port");
			String sid = getProperty("oracle.server.instance");
			url = "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
		}
		return url;
		
	}

	synchronized public void setUrl(String url) {
		setProperty("url", url);
	}

	synchronized public String getLogin() {
		return getProperty("login");
	}

	synchronized public void setLogin(String login) {
		setProperty("login", login);
	}

	synchronized public String getPassword() {
		return getProperty("password");
	}

	synchronized public void setPassword(String password) {
		String pw = "";
		// A null or empty password is stored as an empty string; otherwise the StringUtil.encrypt
		// result is stored, and getPassword returns that stored form unchanged.
		if (password != null && password.length() > 0) {
			pw = StringUtil.encrypt(password);
		}
		setProperty("password", pw);
	}

	synchronized public String getAdminPassword() {
		String pw = getProperty("adminPassword");
		if (pw == null)
			return null;

		return StringConverter.megfejt(pw);
	}

	synchronized public void setAdminPassword(String adminPassword) {
		if (adminPassword == null || adminPassword.length() == 0)
			return;
		// A null or empty value keeps any existing adminPassword. Other values are stored as
		// given, and getAdminPassword passes them through StringConverter.megfejt when reading.
		setProperty("adminPassword", adminPassword);
	}

	synchronized public String getFallbackOnSuperUser() {
		return getProperty("fallbackOnSuperUser");
	}

	synchronized public void setFallbackOnSuperUser(String fallbackOnSuperUser) {
		setProperty("fallbackOnSuperUser", fallbackOnSuperUser);
	}

	synchronized public String getReservedMemory() {
		return getProperty("reservedMemory");
	}

	synchronized public void setReservedMemory(String reservedMemory) {
		setProperty("reservedMemory", reservedMemory);
	}

	synchronized public boolean isJcSearchInfoToStdError() {
		return jcSearchInfoToStdError;
	}

	synchronized public void setJcSearchInfoToStdError(
			boolean jcSearchInfoToStdError) {
		this.jcSearchInfoToStdError = jcSearchInfoToStdError;
	}

	public int getAvailableProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}

	synchronized public boolean isThreadCountLimitedToCpuCount() {
		String p = getProperty("threadCountLimitedToCpuCount");

		// Limiting is on by default; any value other than "true", in any case, turns it off.
		if (p == null)
			return true;

		return Boolean.valueOf(p).booleanValue();
	}

	synchronized public void setThreadCountLimitedToCpuCount(boolean limit) {
		setProperty("threadCountLimitedToCpuCount", String.valueOf(limit));
	}

	synchronized public int getJcSearchThreadsPerCall() {
		return getThreadCount(THREADS_PER_CALL_KEY_SEARCH);
	}

	synchronized public int getIndexingThreadsPerCall() {
		return getThreadCount(THREADS_PER_CALL_KEY_INDEXING);
	}

	synchronized public int getJcReactThreadsPerCall() {
		return getThreadCount(THREADS_PER_CALL_KEY_REACT);
	}

	public int getThreadCount(String workerCountPropertyName) {
		String str = getProperty(workerCountPropertyName);

		// With no key there is one thread per processor. Otherwise "8" on 4 processors gives 4
		// when limited and 8 when not; a non-numeric value throws NumberFormatException.
		if (str == null) {
			return getAvailableProcessors();
		}

		if (isThreadCountLimitedToCpuCount()) {
			return Math.min(Integer.parseInt(str), getAvailableProcessors());
		} else {
			return Integer.parseInt(str);
		}

	}

	synchronized public int getReservedMemoryEffective() {
		String str = getReservedMemory();

		if (str == null) {
			// Defaults to 64 when reservedMemory is unset.
			return 64;
		}

		return Integer.parseInt(str);
	}

	public int getIndexQueueCapacity() {
		String value = getProperty("indexQueueCapacity");

		if (value == null) {
			// Defaults to 5000 when indexQueueCapacity is unset.
			return 5000;
		}

		return Integer.parseInt(value);
	}

	public String getServerConfigFileName() {
		return propsFileName;
	}
	
	public boolean getBoolean(String key) {
		String value = getProperty(key);
		// A missing key reads as false, and so does any value but "true" in any case.
		if(value == null) {
			return false;
		}
		return Boolean.parseBoolean(value);
	}
	
	public int getInt(String key, int dflt) {
		String value = getProperty(key);
		if(value == null) {
			return dflt;
		}
		// A value that is present but not numeric throws NumberFormatException instead of falling
		// back to dflt; getLong does the same.
		return Integer.parseInt(value);
	}
	
	public long getLong(String key, long dflt) {
		String value = getProperty(key);
		if(value == null) {
			return dflt;
		}
		return Long.parseLong(value);
	}
	
}
