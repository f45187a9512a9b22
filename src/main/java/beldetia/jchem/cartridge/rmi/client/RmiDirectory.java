/*
 * Finds the JChem server's Directory and hands out named Remote services from it. locate() tries,
 * in order, a reference already held, a DirectoryImpl living in the same JVM (reached by
 * reflection), and finally the RMI registry at the host and port read from the cartridge's master
 * properties. The result is kept until clearRemoteRefCache0 resets it. getServer builds on
 * locate() and memoizes each named service, using the directory's local lookup when the directory
 * came from this JVM. A JVM-wide singleton serves Java stored procedure sessions, while any other
 * DbSession gets its own instance.
 */
package beldetia.jchem.cartridge.rmi.client;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteObject;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RmiDirectory {
	
	private static final JCartLogger logger =
		JCartLogger.getLogger(RmiDirectory.class);

	public static RmiDirectory instance;
	
    private DbSession dbSession;
    
	private RmiServerDesc rmiServerDesc;
	private Directory directory; 
	private boolean local;
    private Map cache = new HashMap();
    
    /**
     * Static, so every instance shares it. It is filled on the first getLocale call and reset only
     * by clearLocale.
     */
    private static Locale locale;
	private List tunnlets = new LinkedList();
    private int tunnelSocketTimeout = -1;
	
    public RmiDirectory(RmiServerDesc rmiServerDesc) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    	this.rmiServerDesc = rmiServerDesc;
    	
    }
    
    private RmiDirectory(DbSession dbSession) {
        if (dbSession == null) throw new IllegalArgumentException("dbSession must not be null");
        this.dbSession = dbSession;
    }
	
	public Directory locate() throws Exception {
		if (directory != null) return directory;
		
		Directory d = locateInJvm();
		if (d != null) {
			directory = d;
			return d;
		}
		
		RmiServerDesc rmiServerDesc = getRmiServerDesc();
		try {
			return locate(rmiServerDesc);
		} catch (Exception e) { 
			if (logger.isDebugEnabled())
				logger.debug(JCartLogger.stackTrace(e));
			throw new Exception("Problem connecting to JChemServer: rmi://" + 
					rmiServerDesc.host + ":" + rmiServerDesc.port + ": " + e.getMessage());
		}
	}
	
	/**
	 * Once a directory is held, later calls return it whatever descriptor is passed, so reaching
	 * another server needs clearRemoteRefCache first.
	 */
	public Directory locate(RmiServerDesc rmiServerDesc) throws Exception {
		if (logger.isDebugEnabled()) logger.debug("locate(): directory=" + directory);
		if (directory == null) directory = locateBypassCache(rmiServerDesc);
		return directory;
	}
	
	public Directory locateBypassCache() throws Exception {
		return locateBypassCache(rmiServerDesc);
	}

    private Directory locateBypassCache(RmiServerDesc rmiServerDesc) throws Exception {
        Directory tmpRef = null; 
		if (tmpRef == null) {
			// Looks up the name "jcc/Directory", which AdminImpl.startServer binds. It then passes
			// this side's JChem version to the server's checkVersion before returning the stub.
			Registry registry = LocateRegistry.getRegistry(rmiServerDesc.host, rmiServerDesc.port);
			tmpRef = (Directory)registry.lookup("jcc/Directory");
			tmpRef.checkVersion(JFunctions.getJChemVersion());
			if (logger.isDebugEnabled()) logger.debug("locate(): version checked");
		}
		return tmpRef;
    }   
    
    /**
     * Reads a serialized remote reference straight from a socket at the descriptor's host and port
     * instead of going through a registry. readTimeOut is the socket read timeout in milliseconds,
     * where 0 waits without limit. The socket is closed once the object is read.
     */
    public static Directory locateViaSocket(RmiServerDesc rmiServerDesc, int readTimeOut) throws Exception {
        Directory tmpRef = null;
        Socket s = new Socket(rmiServerDesc.host, rmiServerDesc.port);
        s.setSoTimeout(readTimeOut);
        try {
            ObjectInputStream ois = new ObjectInputStream(s.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> c = super.resolveClass(desc);
                    // Only Proxy or RemoteObject subclasses may be deserialized; any other class
                    // in the stream aborts the read with InvalidClassException. A proxy is further
                    // accepted only if every interface it implements extends Remote.
                    if (c == Proxy.class || RemoteObject.class.isAssignableFrom(c)) {
                        return c;
                    }
                    throw new InvalidClassException(desc.getName(), "not a remote reference class");
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    Class<?> c = super.resolveProxyClass(interfaces);
                    for (Class<?> i : c.getInterfaces()) {
                        if (!Remote.class.isAssignableFrom(i)) {
                            throw new InvalidClassException(i.getName(), "not a remote interface");
                        }
                    }
                    return c;
                }
            };
            tmpRef = (Directory)ois.readObject();
        } finally {
            s.close();
        }
        tmpRef.checkVersion(JFunctions.getJChemVersion());
        if (logger.isDebugEnabled()) logger.debug("locate(): version checked");
        return tmpRef;
    }
	
	public synchronized static RmiDirectory instance() {
	    if (instance == null) {
    		instance = new RmiDirectory(JavaStoredProcSession.instance());
	    }
		return instance;
	}
	
    /**
     * Stored-procedure sessions share the singleton and its caches. Any other session gets a new
     * instance on each call, with nothing cached between calls.
     */
    public synchronized static RmiDirectory instance(DbSession dbSession) {
        if (dbSession instanceof JavaStoredProcSession) {
            return instance();
        } else {
            return new RmiDirectory(dbSession);
        }
	}

	/**
	 * A null lookup result is stored too, but because the check is for null, the name is looked up
	 * again on the next call.
	 */
	public Remote getServer(String name) throws Exception {
		Remote r = (Remote)cache.get(name);
		if (r == null) {
			Directory d = locate();
			if (local) { r = (Remote)d.getLocal(name); }
			else { r = d.get(name); }
			cache.put(name, r);
		}
        return r;
	}
	
	/**
	 * Loads DirectoryImpl by name and calls its static getInstance, so this client works without
	 * the server classes present. An absent class means no in-JVM directory, and null is returned.
	 */
	private Directory locateInJvm() throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
	    try {
			Class clazz = Class.forName("beldetia.jchem.cartridge.rmi.impl.DirectoryImpl");
			Method m = clazz.getMethod("getInstance", (Class[])null);
			Directory dir = (Directory)m.invoke(null, (Object[])null);
			if (dir != null) local = true;
			return dir;
		} catch (ClassNotFoundException cnfe) { // Implementation class is not present
			return null;
		}
	}

	/**
	 * Clears the descriptor as well, so the next locate() rereads the master property. The static
	 * locale is left alone and has its own clearLocale.
	 */
	private void clearRemoteRefCache0() {
	    if (logger.isDebugEnabled()) logger.debug("clearing directory cache...");
		directory = null;
		local = false;
		cache.clear();
		rmiServerDesc = null;
		if (logger.isDebugEnabled())
			logger.debug("directory cache cleared, directory=" + directory);
	}

    public Locale getLocale() throws Exception {
        if (locale == null) {
            // The server reports language and country as a two-element array; e.g. {"en","US"}
            // becomes en_US.
            String[] l = locate().getLocale();
            locale = new Locale(l[0], l[1]);
            if (logger.isDebugEnabled()) logger.debug("Locale is set to " + locale);
        }
        return locale;
    }

    public NumberFormat getNumberFormat() throws Exception {
        // Takes the locale from the singleton rather than from this instance. With up to 30
        // fraction digits and no grouping, 1234.5 prints as 1234.5 under en_US.
        NumberFormat nf = NumberFormat.getInstance(RmiDirectory.instance().getLocale());
        nf.setMaximumFractionDigits(30);
        nf.setGroupingUsed(false);
        return nf;
    }
    
    public static void clearLocale() {
        Locale tmpLocale = locale;
        locale = null;
        if (logger.isDebugEnabled()) logger.debug("locale (was " + tmpLocale + ") cleared");
    }

    public RmiServerDesc getRmiServerDesc() throws Exception {
        if (rmiServerDesc == null) {
        	// Reads master property rmi.server.1 from the cartridge owner's schema. A null result
        	// is not cached, so each call retries the read.
        	String connectString = new JcMetaDataFunctions(dbSession).getMasterProperty(dbSession.getCartOwnerSchema(), "rmi.server.1");
            if (connectString == null) return null;
        	rmiServerDesc = new RmiServerDesc(connectString);
        }
        return rmiServerDesc;
    }

	public static void clearRemoteRefCache() {
		instance().clearRemoteRefCache0();
	}
}
