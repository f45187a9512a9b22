/*
 * Converts a Molecule to InChI text by running the native InChI program on files. convert writes
 * the molecule as SDF to a temporary file, then calls Inchi.main with four file paths followed by
 * switches. A non-empty problem file is taken as failure, and the log text becomes the error
 * message. On success the output file's text is returned with line endings normalized. parseOption
 * collects user options into optC, and convert appends them as further switches.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class InchiExport extends MolExportModule {
	
    /**
     * Options are only added in this class, never removed, so they persist for the module's
     * lifetime and apply to every later convert.
     */
    protected Vector optC = new Vector();
    
    private static String tempFileName = "temp_java_inchi";
    
    /**
     * Reassigned by each convert, so they describe the files of the conversion currently running
     * on this instance.
     */
    private File tempFileInchi, tempFileSDF, tempFileLog, tempFilePrb;
	
	/**
	 * Switch prefix: "/" when the file separator is a backslash (e.g. "/NoLabels"), otherwise "-"
	 * (e.g. "-NoLabels").
	 */
	private static final String FSEP = (System.getProperty("file.separator").startsWith("\\")) ? "/" : "-";
		
    public InchiExport() {
    }

   protected void getOptionDescriptors(String format, String description, List options) {
       // Empty by default
   }
    
    /**
     * Needs createTempFiles to have run; deletion results are ignored, and deleteOnExit stays as a
     * fallback.
     */
    private void removeTempFiles() {
        tempFileInchi.delete();
        tempFileLog.delete();
        tempFileSDF.delete();
        tempFilePrb.delete();
    }
    
    /**
     * The suffixes have no dot, so names look like "temp_java_inchi" + digits + "sdf".
     */
    private void createTempFiles() throws IOException {
        tempFileInchi = File.createTempFile(tempFileName, "in");
        tempFileSDF = File.createTempFile(tempFileName, "sdf");
        tempFileLog = File.createTempFile(tempFileName, "log");
        tempFilePrb = File.createTempFile(tempFileName, "prb");
        tempFileInchi.deleteOnExit();
        tempFileSDF.deleteOnExit();
        tempFileLog.deleteOnExit();
        tempFilePrb.deleteOnExit();

        
    }
    
    public Object convert(Molecule mol) throws MolExportException {
        
    	BufferedInputStream in;
    	BufferedOutputStream out;
    	
        String str = "";
        
        Molecule mol_del;
        
        try {
        	mol_del = preconvert(mol);
            createTempFiles();
            out = new BufferedOutputStream(new FileOutputStream(tempFileSDF));
		    // Converts the molecule to SDF with option "-a" and adds a trailing newline after the
		    // record.
		    out.write( mol_del.toFormat("sdf:-a").getBytes() , 0 , mol_del.toFormat("sdf:-a").getBytes().length);
		    out.write ("\n".getBytes() , 0, "\n".getBytes().length);
		    out.close();
        
	 
            String[] optArray;
	 	
		    // Four file paths (SDF input, InChI output, log, problem file) plus three fixed
		    // switches, then one per option; with optC = ["Key"] the length is 8 and optArray[7]
		    // is "-Key" (or "/Key" on Windows).
		    optArray = new String[4 + (3 + optC.size())];
	 	
	 	
		    optArray[0] = tempFileSDF.getCanonicalPath();
		    optArray[1] = tempFileInchi.getCanonicalPath();
		    optArray[2] = tempFileLog.getCanonicalPath();
		    optArray[3] = tempFilePrb.getCanonicalPath();
		    optArray[4] = FSEP + "NoLabels";
		    optArray[5] = FSEP + "STDIO";
		    optArray[6] = FSEP + "WarnOnEmptyStructure";
	        for (int i = 0; i < optC.size(); i++) {
	                optArray[7 + i] = FSEP + (String) optC.elementAt(i);
	         }

            try {
			// An IOException here means the library could not be loaded; its message and trace are
			// kept. Any other exception becomes a generic parameter error.
			Inchi.main(optArray);
            } catch (java.io.IOException e) {
            	MolExportException mee = new MolExportException(e.getMessage());
                mee.setStackTrace(e.getStackTrace());
                removeTempFiles();
                throw mee;
            } catch (Exception e){
               removeTempFiles();
               throw new MolExportException("CInChI or parameter error.");
           
            }
		    // The native run signals failure through a non-empty problem file; the
		    // MolFormatException thrown here is caught below and rewrapped as a
		    // MolExportException.
		    if( 0 != tempFilePrb.length() ){
			    in = new BufferedInputStream(new FileInputStream(tempFileLog));

			    str = "The following error occured in the IUPAC software:\n"; 	 	
	 	                byte[] buf = new byte[50];
	 	                int k;
	 	 		    while( (k = in.read(buf, 0, 50)) != -1)
		 		    str = str + new String(buf, 0, k);

		 		in.close();
		 		throw new MolFormatException(str);
		    	 	
		    }    
		    in = new BufferedInputStream(new FileInputStream(tempFileInchi));
		    str = "";

                    // Reads the whole output in 50-byte chunks, decoding each with the platform
                    // default charset.
                    byte[] buf = new byte[50];
                    int k;
		    while( (k = in.read(buf, 0, 50)) != -1)
		    	str = str + new String(buf, 0, k);

		    in.close();
	    
        } catch (MolExportException e) {
        	removeTempFiles();
	    	throw e;
        } catch (MolFormatException e) {
        	removeTempFiles();
	    	throw new MolExportException(e.getMessage());
        } catch (java.io.IOException e) {
        	removeTempFiles();
	    	throw new MolExportException("Error in temporary files: " + e.getMessage());
        }
        if (str == null || str.length() < 1)
            throw new MolExportException("Unrecognised InChI parameter or runtime error in InChI software.");
        // Normalizing CRLF to LF lets callers split the result on "\n" alone, as InchikeyExport
        // does.
        str = StringUtil.replaceAll(str, "\r\n", "\n");
        removeTempFiles();
        return str;
    }

    
    /**
     * Handles per-module options.
     * 
     * @param opts
     *            string to set the options.
     * @param startPos
     *            the position in <code>opts</code> to start parsing at.
     * @return the new position in <code>opts</code> after parsing.
     */
    protected int parseOption(String opts, int startPos) {

        // Options the superclass recognizes are consumed there; a changed position means it took
        // the token.
        int returnPos;
    	
        if (startPos != (returnPos=super.parseOption(opts, startPos))){
        	
           return returnPos;
        }
        
        String o;
        final char SP = ' ';

	    // A token ends at a space, comma, newline or tab, or at the end of the string.
	    for(returnPos = startPos; returnPos < opts.length(); returnPos++){
	    char cc = opts.charAt(returnPos);
             if(SP == cc || ',' == cc || '\n' == cc || '\t' == cc)break;
	    }
            
        // A delimiter at startPos just moves one character ahead. For "SAbs,Key" from 0, the token
        // is "SAbs" and 4 is returned; the next call at 4 returns 5.
        if(startPos == returnPos)return startPos +1;
        
        o = opts.substring(startPos, returnPos);
        
        // Options that convert sets itself or that belong to other handling are dropped; any other
        // token goes verbatim into optC.
        if (o.equals("D") || o.equals("EQU")
            || o.equals("Fnumber") || o.equals("Wnumber")
            || o.equals("NoLabels") || o.equals("OutputSDF")
            || o.equals("STDIO") || o.equals("WarnOnEmptyStructure")
            || o.startsWith("SDF:") || o.equals("CML"))
            // these options are not passed on to the InChI library
            ;
        else
            optC.add(o);

        return returnPos;
    }
}
