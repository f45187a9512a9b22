/*
 * Finds, unpacks and loads a native InChI library for the current platform, then passes
 * command-line style argument arrays to its native entry point. The static initializer runs
 * configure and then install once at class load, recording success in loaded or the failure in
 * instErr. main repeats that sequence before each native call and serializes calls on a shared
 * lock. configure must run before install, because install reads libname and inchiDir. install
 * either fetches the platform jar from a code base URL or extracts it from a jar next to the
 * running code, naming it with getNativeJarName.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class Inchi {
	
    /**
     * Part of both the dot-file directory name and every native jar name; on 64-bit Linux, for
     * example, the jar is "inchi-native-linux64-1_2r.jar".
     */
    public static final String INCHI_VERSION = "1_2r";

    /**
     * Set by configure and null before it runs; install dereferences it.
     */
    private static File inchiDir = null;

    private static String libname = null;

    private static boolean loaded = false;

    /**
     * Holds the exception from the last failed configure/install; main copies its message and
     * stack trace into the IOException it throws.
     */
    private static Exception instErr = null; // error thrown while installing

    /**
     * A static lock, because callInchi's synchronized only locks the fresh instance main creates
     * for each call; this object is what keeps native calls from running concurrently.
     */
    private static Object syncLock = new Object();       

    static {
        // Failures are stored rather than rethrown, so loading the class never fails on them and
        // main can report them later.
        try {
            configure();
            install();
            loaded = true;
        } catch (Exception e) {
            instErr = e;
        }
    }
    
	/**
	 * Refuses to run in an untrusted environment before any field is set. System.mapLibraryName
	 * turns "inchi" into the platform file name, such as "libinchi.so" on Linux. On Linux or
	 * Windows with an os.arch ending in "64" (e.g. "amd64") it uses "inchi64" instead; other
	 * platforms keep "inchi".
	 */
	public static void configure() throws SecurityException {
        if (Environment.UNTRUSTED)
            throw new SecurityException(
                    "Non secure context: InChi library is not accessible");
        
        libname = System.mapLibraryName("inchi");
        
        String arch = System.getProperty("os.arch");
        if (Environment.LINUX && arch != null && arch.endsWith("64")) {
            libname = System.mapLibraryName("inchi64");
        }
        if (Environment.MSWINDOWS && (arch != null && arch.endsWith("64"))) {
            libname = System.mapLibraryName("inchi64");
        }
        
        inchiDir = DotfileUtil.getDotFile("lib/inchi-" + INCHI_VERSION);
	}
	
    /**
     * An existing library file is reused as is; a jar is only unpacked when the file is absent. An
     * existing inchiDir is accepted without calling mkdirs.
     */
    public static void install() throws IOException {
        
        if (!inchiDir.exists() && !inchiDir.mkdirs()) {
            throw new IOException("Cannot create " + inchiDir.getAbsolutePath());
        }
        
        // When the environment reports a code base URL, the URL variant handles the whole install.
        URL codeBase = Environment.getCodeBase();
        
        if (codeBase != null) {
            install(codeBase);
            return;
        }
        
        File lib = new File(inchiDir, libname);
        
        if (!lib.exists()) {
            String codeBaseDir;
            
            // Prefers the location of the InchiNative class; any Throwable, including a missing
            // class, falls back to the default code base directory.
            try {
                Class.forName("beldetia.inchi.natives.InchiNative");
                codeBaseDir = FindCodeBase.getCodeBaseDir("/beldetia/inchi/natives/InchiNative.class");
                
            } catch (Throwable t) {
                codeBaseDir = FindCodeBase.getCodeBaseDir();
            }
            
            if (Environment.JAVAWEBSTART && FindCodeBase.isURL(codeBaseDir)) {
                install(new URL(codeBaseDir));
                return;
            }
            
            String jar;
            
            // The "RM" prefix takes effect only under Java Web Start, giving e.g.
            // "RMinchi-native-linux-1_2r.jar".
            if (Environment.JAVAWEBSTART) {                
                jar = getNativeJarName("RM", null);
                
            } else {
                jar = getNativeJarName(null, null);
            }
            
            
            InstallFromJar.extractFromJar(new File(codeBaseDir, jar), libname, inchiDir);
            
        }
        
        // Exceptions from System.load are printed rather than rethrown here.
        if (lib.canRead()) {
            try {
                System.load(lib.getCanonicalPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Fetches the native jar into inchiDir via Environment.downloadURL, then unpacks the library
     * beside it; unlike the other install, load exceptions propagate to the caller.
     */
    private static void install(URL codeBase) throws IOException {
                
        File lib = new File(inchiDir, libname);
                
        if (!lib.exists()) {
            String jar = getNativeJarName(null, null);
            
            URL jarUrl = new URL(codeBase, jar);
            File jarFile = new File(inchiDir, jar);
            
            Environment.downloadURL(jarUrl, jarFile);
            
            InstallFromJar.extractFromJar(jarFile, libname, inchiDir);
        }
        
        if (lib.canRead())
            System.load(lib.getCanonicalPath());
    }
    
    public String getNativeDinamicLinkLibraryName() {
        return libname;
    }

    public String getInChIDirectory() {
        return inchiDir.getAbsolutePath();
    }

    /**
     * Chooses the jar from OS and architecture. On macOS only an os.arch exactly equal to "ppc"
     * selects the PowerPC jar. Any OS other than Windows, macOS or Linux throws. The prefix and
     * suffix are applied only under Java Web Start.
     */
    public static String getNativeJarName(String rmPrefix, String partSuffix)
            throws IOException {
        
        String jar = null;
        
        if (Environment.MSWINDOWS) {
            String arch = System.getProperty("os.arch");
            if (arch != null && arch.endsWith("64")) {
                jar = "inchi-native-windows64-"+INCHI_VERSION+".jar";
                
            } else {
                jar = "inchi-native-windows-"+INCHI_VERSION+".jar";
            }
            
        } else if (Environment.MACOS) {

            if ("ppc".equals(System.getProperty("os.arch"))) {
                jar = "inchi-native-macosx-ppc-"+INCHI_VERSION+".jar";
                
            } else {
                jar = "inchi-native-macosx-"+INCHI_VERSION+".jar";
            }
            
        } else if (Environment.LINUX) {
            String arch = System.getProperty("os.arch");
            if (arch != null && arch.endsWith("64")) {
                jar = "inchi-native-linux64-"+INCHI_VERSION+".jar";
                
            } else {
                jar = "inchi-native-linux-"+INCHI_VERSION+".jar";
            }
            
        } else {
            throw new IOException("Unsupported platform: no InChi library for this platform");
        }
        
        if (Environment.JAVAWEBSTART) {
            if (rmPrefix != null) {
                jar = rmPrefix + jar;
            }
            
            if (partSuffix != null) {
                jar = jar + partSuffix;
            }
        }
        return jar;
    }

    /**
     * Calls callInchiC synchronously.
     */
    private synchronized void callInchi(String[] args) {
        callInchiC(args);
    }

    /**
     * Reruns configure and install on each call, so a library already present is loaded again from
     * inchiDir without being unpacked.
     */
    public static void main(String[] args) throws IOException {
        
        try {
            configure();
            install();
            loaded = true;
        } catch (Exception e) {
            instErr = e;
        }
        
        if (!loaded) {
            IOException ioe = new IOException("Cannot load InChi library:" + instErr.getMessage());
            ioe.setStackTrace(instErr.getStackTrace());
            throw ioe;
        }
                
        // Holding syncLock lets only one thread at a time run the native code.
        synchronized (syncLock) {
            new Inchi().callInchi(args);
        }
    }

    /**
     * Receives the same argument array as main; the implementation comes from the library loaded
     * by install.
     */
    public native void callInchiC(String[] args);
}
