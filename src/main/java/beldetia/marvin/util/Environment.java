/*
 * Works out, once at class load, which operating system, trust level, launch mode and Java level
 * the program runs on, and keeps the answers in final flags that the rest of the class combines.
 * Its other methods hold settings supplied from outside (code base, skin, Safari and data transfer
 * switches), look up resources first through a class loader and then against the code base, probe
 * write access, copy a URL to a file and decide whether OLE copy and serving are possible. The
 * static block fills the flags in dependency order, so any flag read by a later step must be
 * assigned above that step.
 */
package beldetia.marvin.util;

import beldetia.marvin.modules.win.ole.MarvinOleServer;
import beldetia.util.FindCodeBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class Environment {
    public static final boolean LINUX;
    public static final boolean MACOS;
    public static final boolean MSWINDOWS;
    public static final boolean UNTRUSTED;
    public static final boolean APPLET;
    public static final boolean LIKELY_COMMAND_LINE;
    public static final boolean JAVAWEBSTART;

    public static final boolean JAVA14_COMPATIBLE;
    public static final boolean JAVA142_COMPATIBLE;
    public static final boolean JAVA15_COMPATIBLE;
    public static final boolean JAVA16_COMPATIBLE;

    public static final boolean IMAGECOPY_ENABLED;


    /**
     * Cache for isMarvinInJar: -1 means not yet checked, 1 means loaded from a jar, 0 means not.
     */
    private static int isMarvinInJar = -1;
    /**
     * Set only through setCodeBase and read by getCodeBase, getResourceAsStream and, through
     * getCodeBase, isMSpaceEnabled.
     */
    private static URL codeBase = null;
    
    static {
        String os = System.getProperty("os.name");
        LINUX = os.startsWith("Linux");
        MACOS = os.startsWith("Mac OS");
        MSWINDOWS = os.startsWith("Windows");

        boolean tmp = false;
        // Without a security manager tmp stays false; any Throwable from the permission check, not
        // only a SecurityException, marks the run as untrusted.
        try {
            SecurityManager security = System.getSecurityManager();
            if(security != null) {
                security.checkPropertyAccess("user.home");
            }
        } catch(Throwable t) {
            tmp = true;
        }
        UNTRUSTED = tmp;

        boolean isApplet = false;
        // Every untrusted run counts as an applet; otherwise only the os.name.applet system
        // property set to exactly "true" marks one.
        if(UNTRUSTED) {  
            isApplet= true;
        } else {
            String applet = System.getProperty("os.name.applet");
            if(applet != null && applet.equals("true")) {
                isApplet = true;
            }
        }
        APPLET = isApplet;

        boolean tmpws = false;
        // Web Start detection is skipped for applets; either of the two Web Start properties being
        // present is enough, and a failure while reading them leaves the flag false.
        if(!APPLET){
            try {
                tmpws = System.getProperty("deployment.javaws.version") != null
                        || System.getProperty( "javawebstart.version" ) != null;
            } catch(Throwable t) {}
        }
        JAVAWEBSTART = tmpws;


        // Each level requires the one before it and rules out one more version prefix: for
        // "1.4.2_05" the 1.4 and 1.4.2 flags are true and the 1.5 flag is false, while "1.8.0" or
        // "11" match none of the prefixes, so every flag is true.
        String version = System.getProperty("java.version");
        JAVA14_COMPATIBLE = !(version.startsWith("1.3") ||
                              version.startsWith("1.2") ||
                              version.startsWith("1.1") ||
                              version.startsWith("1.0"));
        JAVA142_COMPATIBLE = JAVA14_COMPATIBLE && !version.startsWith("1.4.1");
        JAVA15_COMPATIBLE = JAVA142_COMPATIBLE && !version.startsWith("1.4");
        JAVA16_COMPATIBLE = JAVA15_COMPATIBLE && !version.startsWith("1.5");

        IMAGECOPY_ENABLED = JAVA14_COMPATIBLE && !UNTRUSTED;
        
        // Assigned last because checkCommandLine reads MACOS, which must already be set.
        LIKELY_COMMAND_LINE = checkCommandLine();
        
    }

    /**
     * Guesses a terminal launch from the environment: home and working directory must both be
     * known and differ, SHELL must be set and not /bin/sh, and on Mac OS TERM must also be set. A
     * Linux run in a project directory with SHELL=/bin/bash gives true, a start from the home
     * directory gives false, and any Throwable, such as a denied getenv, also gives false.
     */
    private static boolean checkCommandLine() {
        try {
            String userhome = System.getProperty("user.home");
            String userdir = System.getProperty("user.dir");
            if(userhome == null || userdir == null || userhome.equals(userdir))
                return false;
    
            String shell = System.getenv("SHELL");
            if(shell == null)
                return false;
            if(shell.equals("/bin/sh"))
                return false;

            // On MacOS X command line always has SHELL=/bin/sh or TERM=...
            if(!Environment.MACOS || (Environment.MACOS && System.getenv("TERM") != null))
                return true;

        } catch(Throwable t) {}
        return false;
    }


    /**
     * Returns true if the user running current instance have enough
     * Operating System rights to install or remove programs. (System administrator rights)
     */
    public static synchronized boolean isAdmin() {
        if (UNTRUSTED) {
            return false;
        }
        // fail stays true, so every path that does not return true inside the try, including a
        // missing directory, an IOException or a SecurityException, ends with false.
        boolean fail = true;
        try {
            // On Windows the probe directory is the first java.library.path entry ending in
            // system32; otherwise, or when none matches, it is the Java home directory.
            File homeDir = null;
            if (MSWINDOWS) {
                String libpath = System.getProperty("java.library.path");
                StringTokenizer st = new StringTokenizer(libpath, System.getProperty("path.separator"));
                while (st.hasMoreTokens()) {
                    String tok = st.nextToken();
                    String tmp = tok.toLowerCase();
                    if (tmp.endsWith("\\system32") || tmp.endsWith("\\system32\\")) {
                        homeDir = new File(tok);
                        break;
                    }
                }
            }
            if (homeDir == null) {
                homeDir = new File(System.getProperty("java.home"));
            }
            if (homeDir.exists() && homeDir.isDirectory()) {
                // A fixed-name file proves write access by being created with one byte and deleted
                // again; an existing file of that name is overwritten and then removed.
                File f = new File(homeDir, ".beldetia-writecheck.tmp");
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(0);
                fos.close();
                f.delete();
                return true;
            }
        } catch (IOException ex) {
        } catch (SecurityException ex) {
        }

        return !fail;
    }

    /**
     * Only stored here; nothing in this class reads it except its getter.
     */
    private static boolean isSkinEnabled = false;

    public synchronized static void setSkinEnabled(boolean isSkinEnabled_) {
        isSkinEnabled = isSkinEnabled_;
    }

    public static boolean isSkinEnabled() {
        return isSkinEnabled;
    }

    /**
     * Try to install the JGoodies Plastic Look and Feels and
     * returns true in case of success.
     * If param set_xp is true, the current program's Look and Feel will
     * change to Plastic XP
     */
    public static boolean installPlasticLookAndFeel(boolean set_xp) {
        try {
            // Everything goes through reflection so this class loads without JGoodies on the class
            // path; any missing class or failing call ends in the catch and returns false.
            Class clplastic = Class.forName("com.jgoodies.looks.plastic.PlasticLookAndFeel");
            Class clpt = Class.forName("com.jgoodies.looks.plastic.PlasticTheme");
            Method setPlasticTheme = clplastic.getMethod("setPlasticTheme", new Class[]{clpt});
            // The SkyBluer theme is built with its no-argument constructor and passed to the
            // static setPlasticTheme before either look and feel is registered with UIManager.
            Class ldefaultTheme = Class.forName("com.jgoodies.looks.plastic.theme.SkyBluer");
            Constructor ldc = ldefaultTheme.getConstructor(new Class[] {});
            Object dt = ldc.newInstance(new Object[] {});
            setPlasticTheme.invoke(null, new Object[]{dt});
            UIManager.installLookAndFeel("JGoodies Plastic XP", "com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
            UIManager.installLookAndFeel("JGoodies Plastic", "com.jgoodies.looks.plastic.PlasticLookAndFeel");
            if (set_xp) {
                Class cplxpl = Class.forName("com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
                Constructor lc = cplxpl.getConstructor(new Class[] {});
                LookAndFeel lnf = (LookAndFeel)lc.newInstance(new Object[] {});
                UIManager.setLookAndFeel(lnf);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

/**
 * Return the URL where the program classes are loaded.
 */
    public static URL getCodeBase() {
        return codeBase;
    }
    
    /**
     * Set the URL where the program classes are loaded.
     */
    public synchronized static void setCodeBase(URL url) {
        // The field is assigned before the property is written, so a SecurityException from
        // setProperty skips only the property; a null url throws from toString after the field is
        // already null.
        codeBase = url;
        try {
            System.setProperty("beldetia.marvin.util.codeBase", url.toString());
        } catch(SecurityException ex) {
        }
    }
    
    @Deprecated
    public static boolean isDesktopApplication() {
        return false;
    }

    @Deprecated
    public static void registerAsDesktopApplication() {
        
    }

    /*
     * @return true if MSpace is available
     */
    public static boolean isMSpaceEnabled() {
        boolean MSpaceEnabled = false;
        // MSpace is enabled only in Java1.5 non-untrusted environment.
        // Without a codebase, MSpace is enabled only if the MSpaceInstaller class can be loaded.
        if (!UNTRUSTED && JAVA15_COMPATIBLE) {
            MSpaceEnabled = true;
            if (getCodeBase() == null) {
                try {
                    Class.forName("beldetia.marvin.space.MSpaceInstaller");
                } catch (Exception ex) {
                    MSpaceEnabled = false;
                }
            }
        }
        return MSpaceEnabled;
    }

/*
 * Finds resource using cl classloader, if it is not found, try to find
 * resource relative to the Marvin codebase (if it is known).
 */    
    public static InputStream getResourceAsStream(Class<?> cl, String name) {
        InputStream ins = null;
        try {
            // Exceptions from the class loader lookup are swallowed so the code base fallback
            // still runs.
            ins = cl.getResourceAsStream(name);
        } catch(Exception ex) {
        }
        if(ins == null && codeBase != null) {
            try {
                // A leading slash is dropped so the name resolves under the code base: with a code
                // base ending in marvin/, the name /data/a.txt becomes marvin/data/a.txt below it,
                // while keeping the slash would resolve from the server root. An empty name throws
                // here and gives null.
                ins = new URL(codeBase, (name.charAt(0) != '/')?name:name.substring(1)).openStream();
            } catch(Exception ex) {
            }
        }
        return ins;
    }

/*
 * Lookup for a resource. If resource is found, return an URL row
 * e.g. "file://C:/program files/marvin/data/somedata.txt"
 */
    public static URL getLocalURL(Class<?> cl, String s) {
        URL url = null;
        // A leading slash is added before the lookup, so "data/x.txt" and "/data/x.txt" are the
        // same request; a SecurityException is printed and gives null.
        if(!s.startsWith("/")) {
            s = "/"+s;
        }
        try {
            url = FindCodeBase.getResource(cl, s);
        } catch(SecurityException ex) {
            ex.printStackTrace();
        }
        return url;
    }

    /**
     * Prints total heap and the part in use in megabytes with one decimal: 268435456 bytes total
     * and 201326592 free print 256.0MB total and 64.0MB used.
     */
    public static synchronized void printMem() {
        long a = Runtime.getRuntime().totalMemory();
        long b = Runtime.getRuntime().freeMemory();
        StringBuffer sb = new StringBuffer("Memory: ");
        DecimalFormat df = new DecimalFormat("0.0");
        sb.append(df.format((double)a/(1024*1024)));
        sb.append("MB total\t");
        sb.append(df.format((double)(a-b)/(1024*1024)));
        sb.append("MB used");
        System.err.println(sb.toString());
    }
    
    /**
     * Copies the URL's bytes to f in 1000-byte chunks, creating missing parent directories first;
     * the input is opened before that step, so a URL that cannot be opened leaves the file system
     * untouched.
     */
    public static void downloadURL(URL url, File f) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(url.openStream());

        File parentDir = f.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(f));
        byte[] data = new byte[1000];
        int count;
        while ((count = bis.read(data,0,1000)) != -1) {
            fos.write(data, 0, count);
        }
        fos.flush();
        bis.close();
        fos.close();
    }

    
    
    /**
     * Enable/disable MarvinSketch that must support OLE copy
     */
    public static boolean isOLECopyPlatform() {
        if (MSWINDOWS && !UNTRUSTED)  return true;
        return false;
    }
    
    /**     
     * Returns true if OLE copy is possible and the Marvin document CLSID is available.
     */
    public static boolean isOLESupported() {
        return (isOLECopyPlatform() && MarvinOleServer.getMarvinDocClsid() != null);
    }

    /**
     * Returns true on trusted, non-applet Windows platform when Marvin runs from a jar file.
     */
    public static boolean isOLEServerPlatform() {
        return (MSWINDOWS && !UNTRUSTED && !APPLET && isMarvinInJar());
    }


    /**
     * Returns true if Marvin program are executed from jar file.
     */
    public static boolean isMarvinInJar() {
        // The lookup runs once; a jar protocol on this class's own resource URL means it was
        // loaded from a jar, and a missing URL counts as not in a jar.
        if (isMarvinInJar == -1) {
            URL url = Environment.class.getResource("/beldetia/marvin/util/Environment.class");
            isMarvinInJar = (url != null && url.getProtocol().equals("jar")) ? 1 : 0;
        }
        return isMarvinInJar == 1;
    }

    @Deprecated
    public static void inputFileAddedAtStart() {}

    @Deprecated
    public static boolean savedFileChooserCwdUseableAtFirstTime() {
        return false;
    }

    public static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean hasMultipleProcessors() {
        return getProcessorCount() > 1;
    }



    private static boolean safariOnMac = false;
    /**
     * Used in applet context. In code we don't know if it runs in safari browser,
     * so just specially handle Mac platform when this is called as true.
     */
    public static void setSafariOnMac(boolean safari) {
        safariOnMac = safari;
    }
    public static boolean isSafariOnMac() {
        // The setter's value counts only for a Mac applet; elsewhere this returns false whatever
        // was set.
        return Environment.MACOS && Environment.APPLET && safariOnMac;   
    }


    private static boolean useDefaultDatatransferConfig = false;
    /** Used only in Java applets.
     */
    public static void setUseDefaultDatatransferConfig(boolean use) {
        // Calls outside an applet are ignored and the getter then reports false, so the field
        // matters only when APPLET is true.
        if (!Environment.APPLET) return;
        useDefaultDatatransferConfig = use;
    }
    public static boolean isUseDefaultDatatransferConfig() {
        if (!Environment.APPLET) return false;
        return useDefaultDatatransferConfig;
    }
    
}
