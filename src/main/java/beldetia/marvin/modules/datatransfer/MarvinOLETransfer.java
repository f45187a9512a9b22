package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.ole.OLEDocument;
import beldetia.marvin.modules.win.ole.OLELibInfo;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Class handles clipboard datas. Clipboard dataflavors are
 * <UL>
 *  <LI>MOL structure
 *  <LI>MRV structure
 *  <LI>EMF image
 *  <LI>CF_ENHMETAFILE,CF_BITMAP,CF_METAFILEPICT,CF_ENCODEDDIB,CF_OBJECTDESCRIPTOR,CF_LINKSOURCE,CF_EMBEDSOURCE
 * </UL>
 *
 * <UL>
 *  <LI>Uses JACOB and MACOLE, it needs to be registered in Windows.
 *  <LI>Uses locally distributed marvinOLEServer.exe
 *  <LI>The permanent OLE serving solution exists with its restrictions.
 * </UL>  
 */
public class MarvinOLETransfer {
    
    private Molecule molecule = null;
    
    private Properties properties = null;
    
    /**
     * Shared by all instances: once cleared, no instance tries to hold a permanent OLE reference
     * again for the rest of the run.
     */
    private static boolean permanentOLESupported = true;
    
    // Permanent OLE state
    private static OLELibInfo OLEReferenceHolder = null;
    
    /**
     * Cleared by setNewEMFStreamUsage for library versions whose major part is at most 2 and minor
     * part at least 3; decides how getDataToClipboard hands over the EMF bytes.
     */
    private boolean newEMFStreamSupported = true;
    
    private static Logger log = ClipboardHandler.getLog();
    
    /**
     * Constructor.
     * @throws IOException when OLE is not registered.
     */
    public MarvinOLETransfer() throws IOException {
        log.entering("MarvinOLETransfer", "MarvinOLETransfer()");
        init();
        log.exiting("MarvinOLETransfer", "MarvinOLETransfer()");
    }
    
    /**
     * Constructor for transfable.
     * @param molecule Molecule is structure that has to be exported to clipboard.
     * @param props Properties.
     * @throws IOException when OLE is not registered.
     */
    MarvinOLETransfer(Molecule molecule, Properties props) throws IOException {
        log.entering("MarvinOLETransfer", "MarvinOLETransfer(mol,props)");
        init();
        this.molecule = molecule;
        this.properties = props;
        log.exiting("MarvinOLETransfer", "MarvinOLETransfer");
    }
        
    /**
     * Clears the shared flag before releasing the held reference, so a later ensureState returns
     * at once instead of creating a new one.
     */
    public static void disablePermanentOLE() {
        log.entering("MarvinOLETransfer", "disablePermanentOLE");
        permanentOLESupported = false;
        removeOLEReference();
        log.exiting("MarvinOLETransfer", "diablePermanentOLE");
    }
    
    /**
     * Releases the native object before dropping the field, so the reference is not just left
     * behind; a second call does nothing.
     */
    public static void removeOLEReference() {
        log.entering("MarvinOLETransfer", "removeOLEReference");
        if (OLEReferenceHolder != null) {
            log.fine("OLEReferenceHolder is not null release resources.");
            OLEReferenceHolder.release();
            OLEReferenceHolder = null;
        }
    }
    
    
    /**
     * Order matters: platform and OLE document checks first, then ensureState so the shared
     * reference exists before setNewEMFStreamUsage reads its version.
     */
    private void init() throws IOException {
        log.entering("MarvinOLETransfer", "init");
        if (!Jacob.getInstance().isSupported()) {
            throw new IOException("Jacob is not suported on this platform.");
        }
        if (!Jacob.getInstance().getOLEDocument().isUsable()) { 
            // An unusable document raises MissingResourceException, an unchecked exception, rather
            // than the IOException the constructors declare.
            throw new MissingResourceException("Cannot create CmarvinOLEServerDoc: marvinOLEServer.exe may be not registered", 
                                               "MarvinOLEServer", ""); 
        }
        
        ensureState();
        
        // A failed version check must not stop construction, so any Throwable is logged and the
        // new EMF stream stays enabled.
        try {
            setNewEMFStreamUsage();
        } catch (Throwable th) {
            log.throwing("MarvinOLETransfer", "init", th);
        }
    }
    
    private void setNewEMFStreamUsage() {
        log.entering("MarvinOLETransfer", "setNewEMFStreamUsage");
        
        log.fine("Getting OLE version.");
        // Stays "0.0" when neither branch runs, which leaves the new EMF stream enabled.
        String oleVersion = "0.0";
        
        if (permanentOLESupported) {
            // Relies on ensureState having cleared permanentOLESupported whenever the held
            // reference is null; otherwise this throws and init swallows it.
            oleVersion = OLEReferenceHolder.getVersion();
        } else if (Jacob.getInstance().isSupported()) {
            OLELibInfo infoObj = Jacob.getInstance().getOLELibInfo();
            oleVersion = infoObj.getVersion();
            // A temporary info object is released right after reading, unlike the shared one held
            // for permanent OLE.
            infoObj.release();
        }
        
        // A version with no dot gives one part and versions[1] throws; init catches this. Example:
        // "2.5" gives 2 and 5, so the old string transfer is used; "3.1" keeps the new stream.
        String[] versions = oleVersion.split("\\.");
        
        if (Integer.valueOf(versions[0]).intValue() <= 2
                && Integer.valueOf(versions[1]).intValue() >= 3) {
            log.fine("New EMF stream not supported.");
            newEMFStreamSupported = false;
        }
        
        log.exiting("MarvinOLETransfer", "setNewEMFStreamUsage");
    }

    /**
     * Method provides Marvin structure objects to system clipboard with MACOLE library.
     */
    boolean getDataToClipboard() {
        try {
            // Re-checks the shared reference before each copy, because another instance or
            // disablePermanentOLE may have changed it since construction.
            ensureState();
            // Made before the loop so an export failure ends the method before anything is written
            // to the OLE document.
            byte[] emf = createEMFData();
            boolean copied = false;
            
            // runs at most once, only while the OLE document is usable
            while (!copied && Jacob.getInstance().getOLEDocument().isUsable()) {
                OLEDocument oleDoc = Jacob.getInstance().getOLEDocument();
                
                oleDoc.setMOLData(molecule.toFormat("mol"));
                
                // Exports the whole document when there is one, so MRV keeps the drawing context;
                // otherwise only the molecule.
                if(molecule.getDocument() != null){
                    oleDoc.setMrvData(molecule.getDocument().exportToFormat("mrv"));
                }else {
                    oleDoc.setMrvData(molecule.exportToFormat("mrv"));                    
                }
                
                if (newEMFStreamSupported) {
                    oleDoc.setEMFPictureStream(emf);
                } else {
                    oleDoc.setEMFDatas(convertEMFByteArrToString(emf));
                }
                
                oleDoc.oleToClipboard();
                copied = true;
            }
            // Returns true even when the document was unusable and nothing was copied.
            return true;
        } catch (MolExportException ex) {
            throw new IllegalArgumentException("The given Molecule cannot exported");
        } catch (IOException ex) {
            throw new IllegalStateException("IO operation failed");
        }
    }
    
    /**
     * Method gets clipboard content from the MACOLE system library as an object of {@link Molecule}. 
     * @return the {@link Molecule} object if the clipboard content describes a molecular structure 
     * otherwise null.
     */
    public Object getDataFromClipboard() {
        ensureState();
        Object data = null;
        String oleClipboardData = Jacob.getInstance().getOLEDocument().oleFromClipboard();
        if (oleClipboardData != null) {
            try {
                // Converts with the platform default charset.
                InputStream is = new ByteArrayInputStream(oleClipboardData.getBytes());
                // Any format, I/O or parse failure gives null, the same result as an empty
                // clipboard.
                data = MolLoader.createImporter(new MolInputStream(is, null), null).readMol(null);
                return data;
            } catch (MolFormatException ex) {
                return null;
            } catch (IOException ex) {
                return null;
            } catch(MRecordParseException e){
                return null;
            }
        }
        return data;
    }
    
    /**
     * Creates EMF data (Enhanced Metafile).
     * If extracting molimage is failed, then it throws null pointer exception.
     * @return Return the enhanced metafile image as byte[].
     * @throws MolExportException , IOException, NullPointerException 
     */
    private byte[] createEMFData() throws MolExportException, IOException, NullPointerException {
        // Changes the caller's Properties object in place, so the setting stays on it after this
        // call.
        properties.setProperty("transbg", "true");
        String parameters = ImageExportUtil.createImageExporterParameter(properties, "emf:ole,", molecule.getDocument());
        byte[] emfArray = null;
        
        if (Environment.MSWINDOWS) {
            // TODO: emf not working on *nix
            emfArray = ImageExportUtil.createEMF(molecule.toFormat("mrv"), parameters);
        }
        // Runs when the native EMF path is skipped off Windows or returned null, writing the image
        // through MolExporter with the same parameters.
        if (emfArray == null) {
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            MolExporter matExp = new MolExporter(outstr, parameters);
            matExp.write(molecule);
            matExp.close();
            emfArray = outstr.toByteArray();
        }
        
        if (emfArray == null) {
            throw new NullPointerException("emf array is empty");
        }
        return emfArray;
    }
    
    /**
     * Program gets byte[] array and fills up String. In this String every byte
     * becomes char(integer based) and between the two value a symbol needed to rebuild the byte.
     * This method is a workaround for the way OLE handle Strings.
     * @param array Array of byte you want to modifiy to String.
     * @return supposable string builded from the array contents.
     */   
    private String convertEMFByteArrToString(byte[] array) {
        // Each input byte becomes two output bytes: a value byte in 0..127 and a flag byte, 1 if
        // the original was negative. Example: byte -1 becomes 127 then 1; byte 5 becomes 5 then 0.
        byte[] arrString = new byte[array.length * 2];
        for (int i = 0; i < array.length; i++) {
            if (array[i] < 0) {
                arrString[2 * i] = (byte) (array[i] + 0x80);
                arrString[2 * i + 1] = (byte) 0x01;
            } else {
                arrString[2 * i] = array[i];
                arrString[2 * i + 1] = 0x00;
            }
        }
        
        // Decoded with the platform default charset.
        return new String(arrString); 
    }
    
    /**
     * Keeps the shared OLEReferenceHolder usable or turns permanent OLE off for good; on return,
     * either permanentOLESupported is false or the holder is non-null and answered getVersion.
     */
    private void ensureState() {
        log.entering("MarvinOLETransfer", "ensureState");
        if (!permanentOLESupported) {
            log.fine("Permanent OLE not supported not storing a reference on it.");
            log.exiting("MarvinOLETransfer", "ensureState");
            return;
        }
        
        String oleVersion = null;
        
        if (OLEReferenceHolder == null) {
            log.fine("OLE reference holder is null.");
            // May itself turn permanent OLE off and leave the holder null; getVersion then throws
            // and the catch tries once more, and that retry does nothing once the flag is cleared.
            createLibInfo();
            
            try {
                oleVersion = OLEReferenceHolder.getVersion();
                log.fine("Reference is stored.");
            } catch (Exception ex) {
                log.throwing("MarvinOLETransfer", "ensureState", ex);
                createLibInfo();
            }
            
        } else {
            log.fine("OLEReference is not null.");
            try {
                oleVersion = OLEReferenceHolder.getVersion();
                log.fine("Reference stores valid value.");
            } catch (Exception ex) {
                log.throwing("MarvinOLETransfer", "ensureState", ex);
                log.fine("Reference is invalid, recreating OLEServer.");
                createLibInfo();
            }
        }
        
        // Final check after any re-creation: a holder that still cannot report its version turns
        // permanent OLE off.
        if (OLEReferenceHolder != null) {
            try {
                oleVersion = OLEReferenceHolder.getVersion();
            } catch (Exception ex) {
                permanentOLESupported = false;
                OLEReferenceHolder = null;
            }
        }
        
        // Covers the case where the holder is null here because createLibInfo failed, and also
        // turns support off.
        if (oleVersion == null) {
            log.fine("Permanent OLE cannot be started. Disabling for next time.");
            permanentOLESupported = false;
            OLEReferenceHolder = null;
        }
        
        log.exiting("MarvinOLETransfer", "ensureState");
    }
 
    /**
     * Sets the shared holder only when the new object is usable; otherwise clears it and disables
     * permanent OLE. The unusable object is not released.
     */
    private void createLibInfo() {
        log.entering("MarvinOLETransfer", "createLibInfo");
        if (permanentOLESupported) {
            log.fine("Permanent OLE supported creating and store reference.");
            OLEReferenceHolder =  Jacob.getInstance().getOLELibInfo();
            if (!OLEReferenceHolder.isUsable()) {
                log.fine("Permanent OLE LibInfo object cannot be created. Disabling for next time.");
                permanentOLESupported = false;
                OLEReferenceHolder = null;
            }
        }
        
        log.exiting("MarvinOLETransfer", "createLibInfo");
    }
}
