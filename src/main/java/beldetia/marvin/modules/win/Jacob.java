/*
 * Singleton that loads the Jacob native DLL through NativeWindowsLibrary and then builds four
 * Windows helpers: registry access, OLE document, OLE library info and EMF export. Each factory
 * returns the Windows implementation only when native code loaded and that implementation reports
 * itself usable; otherwise it returns the matching Null implementation. The superclass constructor
 * calls initializationFailed when not on Windows or when installing or loading fails, which clears
 * native_code_usable. The factories and isSupported read that flag afterwards. All of this state
 * is static and is filled once inside the synchronized getInstance.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.modules.win.emf.EMFExporter;
import beldetia.marvin.modules.win.emf.NullEMFExporter;
import beldetia.marvin.modules.win.emf.WinEMFExporter;
import beldetia.marvin.modules.win.ole.NullOLEDocument;
import beldetia.marvin.modules.win.ole.NullOLELibInfo;
import beldetia.marvin.modules.win.ole.OLEDocument;
import beldetia.marvin.modules.win.ole.OLELibInfo;
import beldetia.marvin.modules.win.ole.WinOLEDocument;
import beldetia.marvin.modules.win.ole.WinOLELibInfo;
import beldetia.marvin.modules.win.registry.NullRegistryUtil;
import beldetia.marvin.modules.win.registry.RegistryUtil;
import beldetia.marvin.modules.win.registry.WinRegistryUtil;
import beldetia.util.DotfileUtil;

import java.io.File;

public class Jacob extends NativeWindowsLibrary {
    private static final String JACOB_VERSION = "1.15";
    /**
     * The DLL is extracted into the dot-file directory lib/jacob-1.15.
     */
    private static final File DLLDIR = DotfileUtil.getDotFile("lib/jacob-"+JACOB_VERSION);
    /**
     * The superclass replaces %arch% with x86 or x64, for example jacob-1.15-M3-x64.dll.
     */
    private static final String LIBNAME = "jacob-" + JACOB_VERSION + "-M3-%arch%.dll";
    private static final String JARNAME = "jacob-" + JACOB_VERSION + "/jacob-" + JACOB_VERSION + "-native-%arch%.jar";
    
    /**
     * Starts true and is only ever cleared, by initializationFailed.
     */
    private static boolean native_code_usable = true;
    private static Jacob instance = null;
    
    /* Containers for dlls */
    private static RegistryUtil regutil = null;
    /**
     * Factories pick a Win or Null implementation once, based on native_code_usable and the
     * implementation's own isUsable check.
     */
    private static OLEDocument oledoc = null;
    private static OLELibInfo libinfo = null;
    private static EMFExporter emf = null;
    
    /**
     * The superclass constructor runs first and may already have cleared the flag. The
     * jacob.dll.path property is set only while it is still true.
     */
    private Jacob() {
        super(LIBNAME, JARNAME, DLLDIR);
        
        if (Jacob.native_code_usable == true) {
            System.setProperty("jacob.dll.path", dllPath);
        }
    }
    
    /**
     * Singleton pattern, only one Jacob instance can exist.
     */
    public static synchronized Jacob getInstance() {
        // The helpers are created after the constructor, so they see the final native_code_usable
        // value. If the constructor throws, instance stays null and the next call tries again.
        if (instance == null) {
            instance = new Jacob();
            regutil = createRegistryUtil();
            oledoc = createOLEDocument();
            // libinfo is created only for a usable OLE document, so it stays null otherwise.
            if (oledoc.isUsable())
                libinfo = createOLELibInfo();
            emf = createEMFExporter();
        }
        return instance;
    }
    
    /*
     * Method called by superclass.
     */
    
    @Override
    protected void initializationFailed() { Jacob.native_code_usable = false; }
    
    /**
     * Utility methods
     */
    
    private static RegistryUtil createRegistryUtil() {
        if (Jacob.native_code_usable == false) {
            return new NullRegistryUtil();
        }
        WinRegistryUtil wru = null;
        try {
            // Any exception from the WinRegistryUtil constructor is swallowed and leads to the
            // Null implementation.
            wru = new WinRegistryUtil();
        } catch (Exception ex) {
        }
        
        if (wru != null && wru.isUsable())
            return wru;
        else
            return new NullRegistryUtil();
    }
    
    private static OLEDocument createOLEDocument() {
        if (Jacob.native_code_usable == false) {
            return new NullOLEDocument();
        }
        WinOLEDocument winoleloader = new WinOLEDocument();
        if (winoleloader.isUsable()) {
            return winoleloader;
        } else {
            return new NullOLEDocument();
        }
    }
    
    private static OLELibInfo createOLELibInfo() {
        if (Jacob.native_code_usable == false) {
            return new NullOLELibInfo();
        }
        WinOLELibInfo olelibinfo = new WinOLELibInfo();
        if (olelibinfo.isUsable()) {
            return olelibinfo;
        } else {
            return new NullOLELibInfo();
        }
    }
    
    private static EMFExporter createEMFExporter() {
        if (Jacob.native_code_usable == false) {
            return new NullEMFExporter();
        }
        WinEMFExporter emfe = new WinEMFExporter();
        if (emfe.isUsable()) {
            return emfe;
        } else {
            return new NullEMFExporter();
        }
    }
    
    /*
     * Public accessors
     */
    
    public RegistryUtil getRegistryUtil() { return Jacob.regutil; }
    public OLEDocument getOLEDocument() { return Jacob.oledoc; }
    /**
     * Returns null when the OLE document was not usable at creation.
     */
    public OLELibInfo getOLELibInfo() { return Jacob.libinfo; }
    public EMFExporter getEMFExporter() { return Jacob.emf; }
    
    /** Says, it is supported or not. */
    public boolean isSupported() { return native_code_usable; }
}
