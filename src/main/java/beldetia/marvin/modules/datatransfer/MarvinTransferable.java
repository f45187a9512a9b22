package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.pdb.PDBReader;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Abstract class is implements the basic methods of the old cut&paste transferables. 
 */
public abstract class MarvinTransferable implements MTransferable {
    
    /**
     * DataFlavor.
     */
    protected DataFlavor flavor = null;
    /**
     * The data format name.
     */
    protected String format = null;
    
    // 1: transferring to the clipboard, 2: transferring from the clipboard
    protected int clipboardOperation = 0;
    /**
     * Molecule object contains the structure.
     */
    protected Molecule molecule = null;
    /**
     * Export properties.
     */
    protected Properties properties = null;
    /**
     * Transferable object contains the structure.
     */
    protected Transferable transfer = null;
    
    /**
     * Returns an object which represents the data to be transferred.
     * @param mydf  the requested flavor for the data
     * @return  the data in a flavor 
     * @throws UnsupportedFlavorException if the requested data flavor is
     * not supported
     */
    public Object getTransferData(DataFlavor mydf) throws UnsupportedFlavorException {
        if(!isDataFlavorSupported(mydf)){
            throw new UnsupportedFlavorException(mydf);
        }
        // Operation mode is set by whichever of setMolecule or setTransfer was called last; with
        // neither called, the transfer fails with IllegalStateException.
        if (clipboardOperation == 1) {
            return getDataToClipboard(mydf);
        } else if (clipboardOperation == 2) {
            return getDataFromClipboard(mydf);
        } else {
            throw new IllegalStateException("MarvinDataTransfer initialization failure");
        }
    }
    
    /**
     * If the data flavor is supported, returns true.
     * @param mydf to check the supportation.
     * @return true or false.
     */
    public boolean isDataFlavorSupported(DataFlavor mydf){
        // Exactly one flavor is supported, and it must be set before any check; a null flavor
        // throws NullPointerException here.
        return flavor.equals(mydf);
    }
    
    /**
     * Provides the data for a transfer to the clipboard.
     * @param mydf DataFlavor of the current data transfer.
     */
    protected abstract Object getDataToClipboard(DataFlavor mydf);
    /**
     * Provides the data of a transfer from the clipboard.
     * @param mydf DataFlavor of the current data transfer.
     */
    protected abstract Object getDataFromClipboard(DataFlavor mydf);
    
    /**
     * Returns an array of the flavor of the transfer.
     * @return the array of the dataflavor.
     */
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] dataFlavors = new DataFlavor[1];
        dataFlavors[0] = flavor;
        return dataFlavors;
    }
    /**
     * Empty implementation.
     * No native format supported for old drop outs.
     */
    public void registerNativeNames() {}

    /**
     * Moelcule setter method.
     * @param valueMol The molecule that has to be transfered.
     */
    public void setMolecule(Molecule valueMol) {
        // Marks this transferable as an export to the clipboard.
        clipboardOperation = 1;
        molecule = valueMol;
    }

    /**
     * Properties setter method.
     * @param valueProp The properties that sets up exportation parameters.
     */
    public void setProperties(Properties valueProp) {
        properties = valueProp;
    }
    
    /**
     * Checks if the input agrements are available for this MTransfer.
     *
     */
    public boolean isInputAvailable(){
        return true;
    }

    /**
     * Transfer setter method.
     * It is needed for the string molecules.
     */
    public void setTransfer(Transferable transf) {
        // Marks this transferable as an import from the clipboard.
        clipboardOperation = 2;
        transfer = transf;
    }
    
    /**
     * Builds molecule from inputstream.
     * @param is Inputstream has the molecule data.
     * @return the molecule object.
     */
    public Object createMoleculeFromInputStream(InputStream is) {        
        try {
            String format = null;
            // strips the extra information attached after ':' to the format name
            if (!"source".equals(this.format) && !"file".equals(this.format)) {
               // Example: "smiles:u" becomes "smiles"; for "source" and "file" the format stays
               // null and detection decides.
               format = this.format.substring(0, this.format.indexOf(":") == -1 ? this.format.length() : this.format.indexOf(":"));
            }
            MolInputStream molInput = null;            
            MFileFormat mff = null;                      
            
            try {                
                molInput = new MolInputStream(is, format);
                mff = MFileFormatUtil.getFormat(molInput.getFormat());
                if (mff == null && null != format) {
                    mff = MFileFormatUtil.getFormat(format);
                }
                // formats flagged with 65536 are re-read from the start, unless coming from a file
                if (mff != null && mff.isFlagSet(65536L) && !(is instanceof FileInputStream)) {
                    // Re-reading needs the stream rewound; readMultipleLines resets or repositions
                    // it before joining up to 20 lines.
                    molInput = new MolInputStream(readMultipleLines(is), mff.getName());
                }
             } catch (MolFormatException monExc) {

                 // On detection failure the start of the input is re-read, then the format is
                 // detected again with no hint.
                 molInput = new MolInputStream(readMultipleLines(is), null);
                 mff = MFileFormatUtil.getFormat(molInput.getFormat());     
             }
             
            if (MFileFormat.PDB.equals(mff)) {
                PDBReader reader = new PDBReader();                
                reader.setInput(molInput);
                reader.setFixBondTypes(true);
                // Keeps the existing PDB reader settings; bond type fixing and hydrogen handling
                // both depend on them.
                reader.setHydrogenize(39);                
                return reader.read();
            } else {
                return MolLoader.createImporter(molInput, null).readMol(null);
            }
            
        } catch (Exception monExc) {
        }
        return null;
    }
    
    /**
     * Reads at most 20 lines from the inputstream and joins them.
     * Removes leading tabulators from the first line.
     * @param is inputStream.
     * @return ByteArrayInputStream object.
     * @throws IOException when failed to read.
     */
    private InputStream readMultipleLines(InputStream is) throws IOException {
        if (is.markSupported()) {
            // Needs a prior mark; without one, reset throws IOException, which
            // createMoleculeFromInputStream turns into null.
            is.reset();
        } else if (is instanceof FileInputStream) {
            ((FileInputStream) is).getChannel().position(0);
        }
        StringBuilder lineBuilder = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        // Line counter; lines after the 20th are dropped.
        int iii = 0;
        String line = null;
        
        while ((line = br.readLine()) != null) {
            // Inserts a newline before an AuxInfo line so it stays on its own line; every other
            // line is joined without a separator.
            if (line.startsWith("AuxInfo")) {
                lineBuilder.append("\n");
            }

            if (++iii > 20) {
                break;
            }
            if (iii == 1) {
                // removes tabulator
                while (line.startsWith("\t")) {
                    line = line.substring(1);
                }
            }
            lineBuilder.append(line);
        }

        return new ByteArrayInputStream(lineBuilder.toString().getBytes());
    }
}
