/*
 * Reads InChI records from a MolInputStream and turns each into a Molecule by running the native
 * InChI program with OutputSDF and parsing the SDF it writes. readInput gathers one record, and if
 * it lacks an AuxInfo line, a separate InChI2Struct run produces one. initMolImport must set the
 * stream and setOptions must create optC before readMol, since readMol uses both. A non-empty
 * problem file from a native run is reported with the log text as the error.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.mdl.MolImport;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class InchiImport extends MolImportModule {
	
	private static final String FSEP = (System.getProperty("file.separator").startsWith("\\")) ? "/" : "-";
	
	private static String tempFileName = "temp_java_inchi";
	
	private File tempFileInchi, tempFileSDF, tempFileLog, tempFilePrb;
	
	private MolInputStream istream;
	
	/**
	 * Null until setOptions runs; setOptions discards its argument and leaves the list empty.
	 */
	private Vector optC;

	public void setOptions(String options) {
		
		optC = new Vector();
		optC.clear();
	}
	
	public void initMolImport(MolInputStream in) {
		
		istream = in;
	}
	
	/**
	 * Writes the InChI to a temp file and runs the native program with InChI2Struct. It then scans
	 * the output file for the first line starting with "AuxInfo="; s starts as "" so the loop
	 * reads before testing. Reaching the end of the file without such a line throws.
	 */
	private String createAuxInfo(String inchi) throws IOException {
		
		String s = "";
		String[] optArray;
                BufferedReader br;
                BufferedInputStream in;	

		createTempFiles(inchi);

		optArray = new String[5];
		optArray[0] = tempFileInchi.getCanonicalPath();
		optArray[1] = tempFileSDF.getCanonicalPath();
		optArray[2] = tempFileLog.getCanonicalPath();
		optArray[3] = tempFilePrb.getCanonicalPath();
		optArray[4] = FSEP + "InChI2Struct";

		Inchi.main(optArray);
		if( 0 != tempFilePrb.length() ){
			in = new BufferedInputStream(new FileInputStream(tempFileLog));

			s = "The following error occured in the IUPAC software:\n"; 	 	
	 	        	byte[] buf = new byte[50];
	 		int k;
	 		while( (k = in.read(buf, 0, 50)) != -1)
		 		s = s + new String(buf, 0, k);

		 	in.close();
		 	throw new MolFormatException(s);
		    	 	
		    }    
		    s = "";
		    br = new BufferedReader(new InputStreamReader(new FileInputStream(tempFileSDF)));
		    while( s != null ){
		    	if(s.startsWith("AuxInfo="))
		    		break;
		    	s = br.readLine();
        	}
		    
		    br.close();
	    
		    if(s == null) throw new MolFormatException("Can not generate AuxInfo for InChI");
		    return s;
	}

	private void removeTempFiles() {
        tempFileInchi.delete();
        tempFileLog.delete();
        tempFileSDF.delete();
        tempFilePrb.delete();
    }
    
    /**
     * Writes the text with the platform default charset into the input file, which each native run
     * reads first.
     */
    private void createTempFiles(String inchi) throws IOException {
    	
    	BufferedOutputStream out;
    	
        tempFileInchi = File.createTempFile(tempFileName, "in");
        tempFileSDF = File.createTempFile(tempFileName, "sdf");
        tempFileLog = File.createTempFile(tempFileName, "log");
        tempFilePrb = File.createTempFile(tempFileName, "prb");

        tempFileInchi.deleteOnExit();
        tempFileSDF.deleteOnExit();
        tempFileLog.deleteOnExit();
        tempFilePrb.deleteOnExit();

        out = new BufferedOutputStream(new FileOutputStream(tempFileInchi));
	out.write( inchi.getBytes() , 0 , inchi.getBytes().length);
	out.close();

    }
    
    /**
     * The first line must begin with "InChI=". Each following line is joined to it with no
     * separator until the next "InChI=" line, which is pushed back for the next read. AuxInfo
     * lines are kept on their own line instead.
     */
    private String readInput() throws IOException{

    StringBuffer buff;
	String line;
	int nlines;
	boolean auxinfo;

	nlines = 0;
	auxinfo = false;
	buff = new StringBuffer();

	 line = istream.readLine();
	 if (!line.startsWith("InChI="))
            throw new MolFormatException("InChI string not starting with \"InChI=\"");
	 buff.append(line);
         
         while ((line = istream.readLine()) != null) {
        	 if (line.startsWith("InChI=")) {
						istream.putBackLine();
						break;
                    }
        	 
        	 if(line.startsWith("AuxInfo=")){
        		 auxinfo = true;
        		 buff.append('\n').append(line);
        		 continue;
        	 }
        	 
        	 // More than 10 non-AuxInfo continuation lines means the input is no longer taken as
        	 // InChI.
        	 if (++nlines > 10)
                    throw new MolFormatException("Data stops to be in InChI format");

                buff.append(line);
         }
         
         // Without AuxInfo, one is generated from the InChI read so far; e.g. "InChI=1S/CH4/h1H4"
         // becomes that line, a newline, and the generated AuxInfo line.
         if(!auxinfo){
        
        	line = createAuxInfo(buff.toString() + '\n');
        	buff.append('\n').append(line);
         }
         buff.append('\n');
	 line = buff.toString();

	 return line;
    }
	 	
    /**
     * Reads a molecule from a molecule input stream.
     */
    public boolean readMol(Molecule mol) throws IOException {
		
    String inchi;
    String[] optArray = null;
    BufferedInputStream in;
    MolImportModule importer;
    MolInputStream sdfStream;

	inchi = readInput();

	createTempFiles(inchi);

	optArray = new String[4 + (3 + optC.size())];

	// Input, output SDF, log and problem file paths come first, in the order the native program
	// expects.
	optArray[0] = tempFileInchi.getCanonicalPath();
	optArray[1] = tempFileSDF.getCanonicalPath();
	optArray[2] = tempFileLog.getCanonicalPath();
	optArray[3] = tempFilePrb.getCanonicalPath();
	optArray[4] = FSEP + "OutputSDF";
	optArray[5] = FSEP + "STDIO";
	optArray[6] = FSEP + "WarnOnEmptyStructure";
	for (int i = 0; i < optC.size(); i++) {
	        optArray[6 + i] = FSEP + (String) optC.elementAt(i);
        }

	Inchi.main(optArray);
	if( 0 != tempFilePrb.length() ){
		in = new BufferedInputStream(new FileInputStream(tempFileLog));
		inchi = "The following error occured in the IUPAC software:\n"; 	 	
 	        	byte[] buf = new byte[50];
 		int k;
 		while( (k = in.read(buf, 0, 50)) != -1)
	 		inchi = inchi + new String(buf, 0, k);
	 	in.close();
	 	removeTempFiles();
	 	throw new MolFormatException(inchi);
	    	 	
	    }    
	    // An empty SDF file after a run without problems is reported as an empty molecule.
	    if( 0 == tempFileSDF.length() ) {
	    	removeTempFiles();
	    	throw new MolFormatException("Empty InChI molecule.");
	    }
	 
	    // The SDF is parsed by the MDL importer into the caller's molecule, which is then tagged
	    // as read from "inchi".
	    sdfStream = new MolInputStream(new FileInputStream(tempFileSDF), "sdf");
	 
	    importer = new MolImport();
	
	    importer.initMolImport(sdfStream);
	    
	    importer.readMol(mol);
	    
	    mol.setInputFormat("inchi");

	    removeTempFiles();

       return true;
    }
    
    /**
     * Supplies an empty Molecule for readMol to fill.
     */
    public Molecule createMol(){
    	return new Molecule();
    }
}
