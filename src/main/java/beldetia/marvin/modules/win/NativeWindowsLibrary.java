/*
 * Base class for a Windows DLL that ships inside a jar. The constructor resolves
 * architecture-specific DLL and jar names, then calls install() and init() in that order.
 * install() makes sure the DLL is extracted into the download directory and sets dllPath; init()
 * loads that path with System.load. An IOException from either step is turned into a call to the
 * subclass's initializationFailed. On non-Windows systems that method is called directly, and an
 * untrusted environment raises SecurityException.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public abstract class NativeWindowsLibrary {
    /**
     * Either "x86" or "x64", computed once when the class is loaded.
     */
    private static final String arch;
    private File libraryDir;
    private String libName;
    private String jarFile;
    
    protected String dllPath; // protected to allow to use it by subclasses
    
    static {
        /*
         * Find out is it 32-bit or 64-bit OS
         */
        String arch_ = System.getenv("sun.arch.data.model");
        // The value comes from an environment variable named sun.arch.data.model; "unknown" is
        // treated as absent.
        if (arch_ != null && arch_.equalsIgnoreCase("unknown")) {
            arch_ = null;
        }
        if (arch_ == null) {
            // Falls back to os.arch, where any value containing "64", such as "amd64", counts as
            // 64-bit.
            arch_ = System.getProperty("os.arch");
         if (arch_ != null && arch_.contains("64")) {
            arch_ = "64";
         } else {
                arch_ = null;
         }
        }
        // With no usable hint, 32-bit is assumed.
        if (arch_ == null) {
         // hard selection
            arch_ = "32";
        }
        // Any value other than "32" maps to "x64".
        arch = arch_.equals("32") ? "x86" : "x64";
    }
    
    public NativeWindowsLibrary(String dllName, String jarName, File downloadDir) {
        if (Environment.MSWINDOWS == false) {
            initializationFailed();
            return;
        }
        if (Environment.UNTRUSTED) {
            throw new SecurityException("Non secure context: " + dllName + " is not accessible.");
        }
        
        // The %arch% placeholder in both names is replaced with the detected architecture.
        libName = dllName.contains("%arch%") ?
            dllName.replace("%arch%", arch) : dllName;
        libraryDir = downloadDir;
        
        jarFile = jarName.contains("%arch%") ?
            jarName.replace("%arch%", arch) : jarName;
        
        try {
            // install must come first because init loads the dllPath that install sets.
            install();
            init();
        } catch (IOException ex) {
            initializationFailed();
        }
    }
    
    /**
     * Method called when initialization failed.
     * Subclasses must override to set internal variables.
     */
    
    protected abstract void initializationFailed();
    
    /**
     * Loads the dll file found at {@code dllPath}.
     */
    protected void init() throws IOException {
        // Load failures are turned into IOException so that the constructor's catch reports them
        // through initializationFailed.
        if (Environment.MSWINDOWS && !Environment.UNTRUSTED) {
            try {
                System.load(dllPath);
            }
            catch (UnsatisfiedLinkError ex) {
                throw new IOException("File " + dllPath + " cannot be loaded, file did not found.");
            }
            catch (SecurityException ex) {
                throw new IOException("File " + dllPath + " cannot be loaded due to security problems.");
            }
            catch (NullPointerException ex) {
                throw new IOException("Dll file name cannot be calculated for " + libName + ".");
            }
        } else {
            throw new UnsupportedPlatformException(libName + " are not supported in this platform.");
        }
    }
    
    protected void install() throws IOException {
        // A directory that cannot be created stops the install with an IOException.
        if (!libraryDir.exists()) {
            boolean mkdirResult = libraryDir.mkdirs();
            if (mkdirResult == false) {
                throw new IOException("Cannot create " + libraryDir.getAbsolutePath());
            }
        }
        
        File libFile = new File(libraryDir, libName);
        URL codebase = Environment.getCodeBase();
        File jarOutFile = null; // jar contains the dll
        
        /*
         * Download from codebase
         */
        
        String jarName = getNativeJarName(null, null);
        
        // With a code base, the jar is downloaded on every install to the same relative path under
        // libraryDir.
        if (codebase != null) {
            URL jarUrl = new URL(codebase, jarName);
            jarOutFile = new File(libraryDir, jarName);
            Environment.downloadURL(jarUrl, jarOutFile);
        }
        
        /*
         * Local jars
         */
        
        else {
            // Without a code base, the jar is looked up in the local code base directory. Under
            // Web Start with a non-URL directory, its name gets an "RM" prefix. If the jar is
            // missing there, the directory named by an environment variable is tried.
            String cbdir = FindCodeBase.getCodeBaseDir();
            if (Environment.JAVAWEBSTART && !FindCodeBase.isURL(cbdir))
                jarName = getNativeJarName("RM", null);
            jarOutFile = new File(cbdir, jarName);
            if (!jarOutFile.exists() && System.getenv("CHEMAXONLIB") != null) {
                jarOutFile = new File(System.getenv("CHEMAXONLIB"), jarName);
            }
        }
        
        // An existing DLL is reused as is; extraction happens only when it is absent.
        if (!libFile.exists()) {
            InstallFromJar.extractFromJar(jarOutFile, libName, libraryDir);
        }
        
        if (libFile.canRead() == false) {
            throw new IOException("Cannot find " + libFile.getAbsolutePath());
        }
        
        // The canonical path is what init passes to System.load and what subclasses read.
        dllPath = libFile.getCanonicalPath();
    }
    
    /**
     * Under Java Web Start, adds the given prefix and suffix to the jar name.
     */
    private String getNativeJarName(String pref, String suff) {
        // Modifies the stored jarFile, so a prefix persists for later calls. For example, "RM"
        // turns jacob-1.15/… into RMjacob-1.15/….
        if (Environment.JAVAWEBSTART) {
            if (pref != null)
                jarFile = pref + jarFile;
            if (suff != null)
                jarFile += suff;
        }
        return jarFile;
    }
}
