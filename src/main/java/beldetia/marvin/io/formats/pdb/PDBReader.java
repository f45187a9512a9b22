/*
 * Parses Protein Data Bank text records into a MacroMolecule by reading the same input twice. Each
 * line's first six columns are looked up in a static record-type table, and processRecord calls
 * the matching public processXXX method by reflection when that type is flagged for the current
 * pass. Pass one counts models, chains, residues, atoms, hetero groups and waters, and fills the
 * modified-residue library in PDBResidues. read then sizes the MacroMolecule from those counts,
 * rewinds the stream and runs pass two, which adds header text, atoms, secondary structure and
 * bonds. The handlers share reader state such as the current line, the pass number, the guessed
 * chain id and the last residue seen, and setInput must be called before read.
 */
package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolInputStream;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PDBReader {

    /**
     * The hydrogenize modes are nested bit masks: ALL contains the LIGAND bit and OPT contains
     * both, while REMOVE is a separate bit. In this class only REMOVE is tested directly, making
     * processATOM drop hydrogen-like atoms; any other mode is passed on to the macromolecule's end
     * step.
     */
    public static final int HYDROGENIZE_NO    = 0x0;
    public static final int HYDROGENIZE_LIGAND  = 0x1;
    public static final int HYDROGENIZE_ALL    = 0x3;
    public static final int HYDROGENIZE_OPT    = 0x7;
    public static final int HYDROGENIZE_REMOVE    = 0x10;

    public static final int ADD_LP = 0x20;

    private static final int PDB_RECORD_TYPE_COUNT = 53;
    /**
     * Colon-separated table giving each record type five fields, or six when continued. The fields
     * are the name; a kind letter S, M, O or G, optionally followed by C and the 1-based column
     * where the continuation number ends; M or O for mandatory; then + or - for taking part in
     * pass one and pass two. For example "TITLE:SC:10:M:-:+" is a single, continued, mandatory
     * record handled only in pass two. checkConsistency also relies on the table order.
     */
    private static final String PDB_RECORD_TYPES = "HEADER:S:M:+:+:OBSLTE:SC:10:O:-:-:TITLE:SC:10:M:-:+:CAVEAT:SC:10:O:-:-:COMPND:SC:10:M:+:+:SOURCE:SC:10:M:-:+:KEYWDS:SC:10:M:-:+:EXPDTA:SC:10:M:-:+:AUTHOR:SC:10:M:-:+:REVDAT:M:M:-:+:SPRSDE:SC:10:O:-:-:JRNL:O:O:-:-:REMARK:O:O:-:-:DBREF:M:O:-:+:SEQADV:M:O:-:-:SEQRES:M:O:+:+:MODRES:M:O:+:+:FTNOTE:MC:10:O:-:-:HET:M:O:+:+:HETNAM:MC:10:O:+:+:HETSYN:M:O:-:-:FORMUL:MC:18:O:-:-:HELIX:M:O:-:+:SHEET:M:O:-:+:TURN:M:O:-:+:SSBOND:M:O:-:-:LINK:M:O:-:-:HYDBND:M:O:-:-:SLTBRG:M:O:-:-:CISPEP:M:O:-:-:SITE:M:O:-:-:CRYST1:S:M:-:-:ORIGX1:S:M:-:-:ORIGX2:S:M:-:-:ORIGX3:S:M:-:-:SCALE1:S:M:-:-:SCALE2:S:M:-:-:SCALE3:S:M:-:-:MTRIX1:M:O:-:-:MTRIX2:M:O:-:-:MTRIX3:M:O:-:-:TVECT:M:O:-:-:MODEL:G:O:+:+:ATOM:M:O:+:+:SIGATM:M:O:-:-:ANISOU:M:O:-:-:SIGUIJ:M:O:-:-:TER:G:O:+:+:HETATM:M:O:+:+:ENDMDL:G:O:-:+:CONECT:M:O:+:+:MASTER:S:M:-:-:END:S:M:+:+:";

    /** The platform specific line separator. */
    private static final String NL = System.getProperty("line.separator");
    
    /**
     * Used whenever a chain id has to be guessed, and also as the replacement for a COMPND chain
     * named "null".
     */
    private static final String DEFAULT_CHAIN_ID = "A";
    
    /**
     * No setter exists for consistencyCheck, verbose or suppressErrors. While suppressErrors is
     * true, a record error is at most printed (when verbose is set) instead of being thrown as an
     * IOException.
     */
    private boolean consistencyCheck = false;
    private boolean verbose = false;
    private boolean suppressErrors = true;
    /**
     * Set by processHEADER. If pass one sees no HEADER, read switches to old format, and element
     * symbols are then derived from atom names.
     */
    private boolean headerProcessed = false;
    /**
     * Per-residue count of hydrogens already renamed for each parent atom index. It is reset at
     * each new standard residue, and parent indices must stay below 100.
     */
    private int[] fixedHydrogenCount = new int[100];

    /**
     * Index i is the i-th entry of the table, and that index is the record id used everywhere
     * else.
     */
    private static final PDBRecordType[] pdbRecordTypes = new PDBRecordType[PDB_RECORD_TYPE_COUNT];
    /**
     * Keys are names padded to six characters, so they match Line.read's lookup of a line's first
     * six columns.
     */
    private static final Hashtable pdbRecordTypeNameToId = new Hashtable();
    static {      
	// A malformed table trips asser inside this block, which makes class initialization fail.
	StringTokenizer st = new StringTokenizer(PDB_RECORD_TYPES, ":");
        for (int i =0; st.hasMoreTokens();i++) {
	    pdbRecordTypes[i] = new PDBRecordType(st);
	    pdbRecordTypeNameToId.put(pdbRecordTypes[i].typeAsString, new Integer(i));
        }
    }

    /**
     * Incremented by each MODEL record in pass one. read turns a count of zero into one so files
     * without MODEL records still get a single model.
     */
    private int modelCount = 0; // number of models in macromolecule    
    /**
     * Updated by MODEL records. Only model 1 contributes to the chain, residue and hetero-group
     * counts in pass one.
     */
    private int modelSerial = 1; // 1-based id of the current model

    /** 
     * True, if no COMPND chain definition has been read.
     */
    private boolean noChainDefinition = true;

    /**
     * Contains the name ids of the chains with the corresponding
     * 0-base index.
     */
    private Hashtable chains = new Hashtable();

    /**
     * The ith index value gives the number of residues in the #i chain.
     */
    private int[] residueCountPerChain = null;

    /**
     * The ith index value gives the number of atoms in the #i chain
     * in case of macromolecules, and in all chains in case of
     * heterogroup molecules.
     * @see atomCountPerHeteroGroup.
     */
    private int[] atomCountPerChain = null;

    /** 
     * Contains the name ids of hetero groups with
     * the corresponding 0-base index.
     * 
     */
    private Hashtable heteroGroups = new Hashtable();

    /**
     * The ith index value gives the number of atoms in the #i heteroGroup.
     * @see atomCountPerChain
     */
    private int[] atomCountPerHeteroGroup = null;

    
    /**
     * Amount of waters in residues with different names.
     */
    private static final String [] WATER_RESIDUE_NAME = { "HOH", "DOD", "TIP", "TIP3"};
    /**
     * Per water residue name, counts of oxygen and hydrogen atoms seen in pass one. Index i
     * matches WATER_RESIDUE_NAME[i].
     */
    private int [] waterOCount = new int[WATER_RESIDUE_NAME.length];
    private int [] waterHCount = new int[WATER_RESIDUE_NAME.length];

    /**
     * Set by processEND. It stops the readPass loop, so each pass ends at the first END record.
     */
    private boolean endOfCurrentMolecule = false;

    /**
     * Key of the last residue seen. The initial chain " " makes the first atom that has a real
     * chain id count as a new residue.
     */
    private String lastChainId = " ";
    private int lastResSeqNo = 0;
    private String lastResName = null;
    private char lastICode = ' ';

    /*
      A Hashtable contains serial numbers of modified residue atoms. It maps these serial numbers
      to Integer objects that contains residue atom indices.
     */
    private Hashtable modresSerialToIndex = new Hashtable();
    /*
      Maps the same serial numbers to String objects
      that contain the three letter resname.
     */
    private Hashtable modresSerialToResTypeId = new Hashtable();
    
    /**
     * Reader for the current line; it stays null until setInput is called.
     */
    private PDBReader.Line line = null;
    /**
     * Either 1 or 2. It selects what each handler does and which table flag decides whether a
     * record is processed at all.
     */
    private int pass = 0;
    private boolean inOldFormat = false;
    private String idCode = null;
    /**
     * Chain id given to records with a blank chain column. It is reset to "A" by serial-1 SEQRES,
     * HELIX, SHEET and TURN records, by the first atom of each model and at the start of pass two,
     * and each TER advances it by one letter.
     */
    private String nextChainId = DEFAULT_CHAIN_ID;
    private boolean firstATOM = true;
    /**
     * Ids into pdbRecordTypes for the current record, the previous one and the highest one seen,
     * used by checkConsistency. The value -1 means none.
     */
    private int recordTypeId = -1;
    private int lastRecordTypeId = -1;
    private int maxRecordTypeId = -1;
    /**
     * Continuation numbers of the current and the previous continued record, as decoded by
     * Line.getContinuation.
     */
    private int continuation,lastContinuation;
    private MacroMolecule mm;
    private boolean named = false;
    private int hydrogenizeMode = HYDROGENIZE_NO;
    /**
     * Decides whether mm.end is called at END in pass two. setHydrogenize keeps it true for any
     * non-NO mode, because that call is what receives the mode.
     */
    private boolean fixBonds = true;
    private boolean fixBondTypes = true;
    /**
     * When true, CONECT records are skipped in both passes.
     */
    private boolean omitConnect = false;

    /**
     * Matches only the padded keys, so "END   " is found and "END" is not.
     */
    public static boolean isPDBRecord(String xRecord){
	return pdbRecordTypeNameToId.containsKey(xRecord);
    }
    
    public PDBReader() {
        line = null;
    }

    public void setInput(MolInputStream xIs) {
	// The Line constructor marks the stream start with an unlimited read-ahead limit, which lets
	// read rewind for pass two.
	line = new Line(xIs);
    }

    public void setHydrogenize(int xMode) {
	// No range check is made; the value is stored as given and compared against the mode constants
	// later.
	hydrogenizeMode = xMode;
	if (hydrogenizeMode != HYDROGENIZE_NO) {
	    fixBonds = true;
	}
    }

    public void setOmitConnect(boolean x) {
	omitConnect = x;
    }

    /**
     * Sets whether bond types are fixed at the end of reading.
     **/
    public void setFixBondTypes(boolean xb) {
        fixBondTypes = xb;
    }

    /**
     * Reads lines and looks up each record type until the input ends or the loop condition stops.
     * It returns true on every normal exit.
     */
    public boolean skipMol() throws IOException {
	recordTypeId = line.getType();
	while ((line.read() != Line.EOF) &&
	       !pdbRecordTypes[recordTypeId].getType().equals("END")) {
	    recordTypeId = line.getType();
	}
        return true;
    }

    public MacroMolecule read() throws IOException,MacroMolecule.BadMoleculeException {
	// Remembers where this molecule starts so that pass two re-reads exactly the same lines.
	long fp = getFilePointer();
	pass = 1;
	endOfCurrentMolecule = false;
	// Returns null when the input ends before any line with a known record name.
	if ( ! readPass()) {
	    return null;
	}
	if ( ! headerProcessed) {
	    inOldFormat = true;
	}
	if (modelCount == 0) {
	    modelCount = 1;
	}
	
	// Every array passed here was sized during pass one; the constructor also receives the chain
	// and hetero-group name-to-index maps.
	mm = new MacroMolecule(modelCount, chains, residueCountPerChain,
			       atomCountPerChain, heteroGroups,
			       atomCountPerHeteroGroup);
	// Must run after pass one, because it relies on the water counts gathered there.
	addWater();

	pass = 2;
	endOfCurrentMolecule = false;
        // Rewinds to the mark and skips fp characters, which puts the stream back at this
        // molecule's first line.
        line.reset(fp);
	// Chain guessing restarts so that pass two assigns the same guessed chain ids as pass one did.
	nextChainId = DEFAULT_CHAIN_ID;
	firstATOM = true;
	readPass();
	// Input that ends without an END record still gets the final bond and hydrogen processing.
	if (!endOfCurrentMolecule) {
	    processEND();
	}

        return mm;
    }

    public void convert(MacroMolecule xMacroMol, Molecule xMol) {
        // Prepares xMol for a PDB import, copies the macromolecule into it and then runs a valence
        // check on the result.
        xMol.clearForImport("pdb");
        xMol.endReuse(0);
        xMacroMol.toMolecule(xMol);
        xMol.valenceCheck();
    }

    public long getFilePointer() {
	// Position of the underlying stream; read uses it as the rewind target for pass two.
	return line.is.getFilePointer();
    }


    /**
     * Reads and dispatches records until END sets endOfCurrentMolecule or the input runs out. It
     * returns true if at least one line started with a known record name.
     */
    private boolean readPass() throws IOException {
    	boolean status = false;
	for(;!endOfCurrentMolecule;) {
	    
	    int status2 = line.read();
	    if (status2 == Line.EOF) {
		break;
	    }
	    else if (status2 == Line.UNKNOWN) {
		if (verbose) {
		    System.err.println("PDB Error: "+line.lineAsString+
				       " in line "+line.lineCount+" is ignored.");
		}
		continue;
	    }
	    status = true;
	    recordTypeId = line.getType();
	    if (recordTypeId == -1) {
		if (verbose) {
		    System.err.println("PDB Error: "+line.lineAsString+
				       " in line "+line.lineCount+" is ignored.");
		}
		continue;
	    }
	    // For continued types, the continuation number is read at the type's column, e.g. 9 for
	    // TITLE.
	    if (pdbRecordTypes[recordTypeId].continued()) {
		continuation = line.getContinuation(pdbRecordTypes[recordTypeId].continuationAt());
	    }
	    checkConsistency();
            // BadMoleculeException is rethrown as IOException only when suppressErrors is false.
            try {
                processRecord();
            } catch(MacroMolecule.BadMoleculeException e) {
                if(verbose) {
                    System.err.println("PDB Error: "+e.getMessage());
                }
                if(!suppressErrors) {
                    throw new java.io.IOException(e.getMessage());
                }
            }
	    lastRecordTypeId = recordTypeId;
	    lastContinuation = continuation;
	    // maxRecordTypeId lets checkConsistency know which earlier table entries were already
	    // passed.
	    if (lastRecordTypeId > maxRecordTypeId) {
		maxRecordTypeId = lastRecordTypeId;
	    }
	}
	return status;
    }
    
    private void processRecord() throws MacroMolecule.BadMoleculeException {
	// Records not flagged for the current pass are dropped here, before reflection. For example,
	// HELIX (-:+) is ignored in pass one.
	if ( ! pdbRecordTypes[recordTypeId].inPass(pass)) {
	    return;
	}

	// Dispatches to the process method of the record type by reflection.
	try {
	    // getMethod finds only public methods, so each handler must be public and take no
	    // arguments; for example, the type HEADER calls processHEADER.
	    getClass().getMethod(pdbRecordTypes[recordTypeId].processMethodName,(Class[])null).invoke(this,(Object[])null);
	} catch (NoSuchMethodException e) {
	    e.printStackTrace();
	    System.err.println("Internal error in " + "PDBImport" + ".java." + " \n"+
			       "Current record: " + pdbRecordTypes[recordTypeId].processMethodName);
	} catch (IllegalAccessException e) {
	    e.printStackTrace();
	    System.err.println("Internal error in " + "PDBImport" + ".java." + "\n"+
			       "Current record: " + pdbRecordTypes[recordTypeId].processMethodName);
	} catch (InvocationTargetException e) {
	    e.printStackTrace();
	    throw new RuntimeException("Internal error " + " in " + "PDBImport" + ", caused by " + e.getMessage() + "\n"+
				       "Current record: " + pdbRecordTypes[recordTypeId].processMethodName);
	}

    }

    public void processHEADER() {
	// Field positions here and in the other handlers are 0-based, and ranges are inclusive. The id
	// code occupies columns 62-65.
	idCode = line.getString(62,65);
	// A missing id code, or one repeated unchanged in columns 72-75, marks the file as old format.
	inOldFormat = ( (idCode == null) || 
			idCode.equals(line.getStringNoStrip(72,75)));
	headerProcessed = true;

	// HEADER runs in both passes, but mm exists only in pass two.
	if (pass == 2) {
	    String sofii = line.getString(10, 49);
	    String date = line.getString(50, 58);
	    mm.addHeader(sofii, date, idCode);
	}
    }
    
    public void processTITLE() {
	// Flagged for pass two only, so mm already exists. Columns 10-69 are stripped of surrounding
	// spaces before being stored, and SOURCE, KEYWDS, EXPDTA and AUTHOR work the same way.
	mm.addTitle(line.getString(10, 69));
    }

    public void processSOURCE() {
	mm.addSource(line.getString(10, 69));
    }
    
    public void processKEYWDS() {
	mm.addKeywords(line.getString(10, 69));
    }

    public void processEXPDTA() {
	mm.addExpData(line.getString(10, 69));
    }
    
    public void processAUTHOR() {
        mm.addAuthor(line.getString(10,69));
    }

    public void processREVDAT() {
	// ignored
    }

    public void processCOMPND() throws IOException,MacroMolecule.BadMoleculeException {
	// COMPND is flagged for both passes. Pass one only collects chain names, while pass two
	// records the compound details.
	switch (pass) {
	case 1: processCOMPND1();break;
	case 2: processCOMPND2();break;
	}
    }
    
    public void processCOMPND1() throws IOException,MacroMolecule.BadMoleculeException  {
	String ch;
	int p;
	// strCompare skips spaces from column 10 and returns the position just after "CHAIN:". For
	// "COMPND   2 CHAIN: A, B;" the tokens "A" and "B" receive indexes 0 and 1.
	if ((p = line.strCompare("CHAIN:", 10)) != -1) {
	    ch = line.getToken(p+1,",; ");
	    while (ch != null && ch.length()>0) {
		// Each name gets the index equal to the number of entries before it; a chain named "null"
		// becomes the default "A".
		chains.put(ch.equalsIgnoreCase("null") ? DEFAULT_CHAIN_ID : ch, 
                           new Integer(chains.size()));
		ch = line.getToken();
	    }
	}
    }

    public void processCOMPND2() throws IOException,MacroMolecule.BadMoleculeException  {
	String ch;
	int p; // used as absolute and relative position too
	
	// For "COMPND    MOL_ID: 1;", strCompare returns 17, and getInt from column 18 reads 1 and
	// stops at ';'.
	if ((p = line.strCompare("MOL_ID:", 10)) != -1) {
	    mm.addMolId(line.getInt(p+1,';'));
	    return;
	}
	// A MOLECULE line stores text up to the last ';'. Any other COMPND line stores columns 10-71
	// as a name.
	if ((p = line.strCompare("MOLECULE:", 10)) != -1) {
	    mm.addCompound(line.getString(p+1, ';'));
	}else {
	    mm.addMolName(line.getString(10, 71));
	}
	if ((p = line.strCompare("CHAIN:", 10)) != -1) {
	    // Once a CHAIN: list is seen, guessNumberOfChainsIfNeeded no longer adds chains.
	    noChainDefinition = false;
	    ch = line.getToken(p+1,",; ");
		while (ch != null && ch.length()>0) {
		  mm.addChain(ch.equalsIgnoreCase("null") ? DEFAULT_CHAIN_ID : ch);
		ch = line.getToken();
	    }
	}
	
    }
    
    public void processDBREF() throws MacroMolecule.BadMoleculeException {
	String ch = line.getStringNoStrip(12,12);
	if (isEmpty(ch)) {
	    ch = nextChainId;
	}
	guessNumberOfChainsIfNeeded(ch);
	int b = line.getInt(14,17); // seqBegin
	int e = line.getInt(20,23); // seqEnd
	
    }
    
    public void processSEQRES() throws IOException,MacroMolecule.BadMoleculeException {
	String ch = line.getStringNoStrip(11,11);
	// A serial number of 1 in columns 8-9 starts a new chain's SEQRES lines, so the guess restarts
	// at "A".
	if (line.getInt(8,9) == 1) {
	    nextChainId = DEFAULT_CHAIN_ID;
	}
	if (isEmpty(ch)) {
	    ch = nextChainId;
	}
	if (pass == 1) {
	    // Pass one only makes sure the chain exists. Residue names are read in pass two, when the
	    // HET and MODRES data from pass one is complete.
	    guessNumberOfChainsIfNeeded(ch);
	}
	else {
	    // The first residue name starts at column 19 and ends at a space.
	    String resName = line.getToken(19," ");
	    // The chain must already be in chains, from COMPND or from pass-one guessing.
	    int chainId = ((Integer) chains.get(ch)).intValue();
	    if (residueCountPerChain[chainId] == 0) {
		// chain has no residues
		return;
	    }
	    
	    int resNumber = line.getInt(13,16);
	    // The macromolecule decides whether this SEQRES line is taken; when it refuses, none of
	    // the line's residues are added.
	    if ( ! mm.addSeqres(ch,resNumber,resName)) {
		return;
	    }
	    // Residue names are added while they are not hetero groups, or are modified residues.
	    // Names unknown to PDBResidues are registered as new modified residues, and tokens are
	    // read up to column 69.
	    for (;((resName != null) && 
                   (!heteroGroups.containsKey(resName) || PDBResidues.isModRes(resName)));){
		// standardResidue found, or
		// moditied residue ( MODRES ) found,
		// that was defined later in HET records.
		int i;
		if ((i = PDBResidues.getResidueTypeId(resName)) == -1) {
		    // unknown residue, register it as a modified residue
		    i = PDBResidues.addModRes(resName);
		}
		mm.addSeqres(i);
		resName = line.getToken(69);
	    }
	}
    }

    /**
     * Processes a MODRES record.
     * Registers the modified residue name for its standard residue.
     */
    public void processMODRES() {
	// Runs in pass one only, so the modified-residue names are known before HET, SEQRES and atom
	// processing rely on them.
	if (pass != 1) {
	    return;
	}
	String resName = line.getString(12,14);
	String stdResName = line.getString(24,26);
	String comment = line.getString(29,69);

	// A mapping is registered only when the parent name is a standard residue.
	if (PDBResidues.isStandardResidue(stdResName)) {
	    PDBResidues.addModResName(resName,stdResName);
	}
    }

    /**
       Process a HET record.
     */
    public void processHET() {
	String hetCode = line.getString(7,9);
	// HET lines for registered modified residues are skipped in both passes, so those residues
	// never become hetero groups.
	if (PDBResidues.isModRes(hetCode)) {
	    // It's a modified residue.
	    return ;
	}

	switch(pass) {
	case 1:
	    // add the hetero group if it is not known yet
	    if ( ! heteroGroups.containsKey(hetCode)) {
		// Hetero groups get 0-based indexes in order of first appearance, and repeated codes keep
		// their first index.
		heteroGroups.put(hetCode,new Integer(heteroGroups.size()));
	    }
	    break;
	case 2:
	    String chain = line.getStringNoStrip(12,12);
	    // Pass two passes the chain column unstripped, the sequence number (columns 13-16), the
	    // insertion code (column 17) and the atom count (columns 20-24).
	    int atomCount = line.getInt(20,24);
	    int n = line.getInt(13,16); // sequence number
	    char c = line.getChar(17); // insetCode
	    mm.addHet(hetCode,chain,n,c,atomCount);
	    break;
	}
    }

    public void processHETNAM() {
	String name = line.getString(11,13); //hetId
	// No line contains the terminator '\0', so the text runs from column 15 to the end of the
	// line.
	String text = line.getString(15,'\0');
	
	if ((pass == 2) && ! PDBResidues.isModRes(name)){
	    mm.addHetNam(name, text);
	}
	
	// In pass one, a modified residue takes the HETNAM text as its library name, but only if it
	// has no name yet.
	if ((pass == 1) && PDBResidues.isModRes(name)){
	    // only standard residues must have compounds,
	    // mod. residues can be named by HETNAM record
	    // only.
	    int resId = PDBResidues.getResidueTypeId(name);
	    Molecule m = PDBResidues.getResidue(resId);
	    String s = m.getName();
	    if ((s == null) || (s.length() == 0)) {
		m.setName(text);
	    }
	}
	
    }

    public void processHELIX(){
	// HELIX, SHEET and TURN are flagged for pass two only. Their records with serial 1 restart
	// chain guessing at "A".
	int ser = line.getInt(7,9);
	if (ser == 1) {
	    nextChainId = DEFAULT_CHAIN_ID;
	}
	String resName = line.getString(11,13);
	String ch = line.getStringNoStrip(19,19);
	if (isEmpty(ch)) {
	    ch = nextChainId;
	}
	// getInt keeps a leading '-', so negative residue numbers are read correctly.
	int begin = line.getInt(21,24); // (even for negative numbers!!)
	char icBegin = line.getChar(25);
	int end =  line.getInt(33,36);
	char icEnd = line.getChar(37);

	int helixClass = line.getInt(38,39);
	int len  = line.getInt(71,75);

	mm.addHelix(ser, resName, ch, begin, icBegin,
		    end, icEnd, helixClass, len);
    }

    public void processSHEET() {
        // its similar to helix
	int strand = line.getInt(7,9);
	if (strand == 1) {
	    nextChainId = DEFAULT_CHAIN_ID;
	}

	String sheetId = line.getString(11,13);
	int numStrands = line.getInt(14,15);
	String ch  = line.getStringNoStrip(21,21);
	if (isEmpty(ch)) {
	    ch = nextChainId;
	}
	
	int begin = line.getInt(22,25);
	char icBegin = line.getChar(26);
	int end = line.getInt(33,36);
	char icEnd = line.getChar(37);
	// The strand sense in columns 38-39 is passed on unchanged.
	int sense = line.getInt(38,39);
	
	mm.addSheet(strand, sheetId, ch, begin, icBegin,
		    end, icEnd, sense, numStrands);

    }

    public void processTURN() {
	int seq = line.getInt(7,9);
	if (seq == 1) {
	    nextChainId = DEFAULT_CHAIN_ID;
	}
	String turnId = line.getString(11,13);
	String ch = line.getStringNoStrip(19,19);
	if (isEmpty(ch)) {
	    // guessing chainID
	    ch = nextChainId;
	}
	
	int begin = line.getInt(20,23);
	char icBegin = line.getChar(24);
	int end = line.getInt(31,34);
	char icEnd = line.getChar(35);
	
	mm.addTurn(seq, turnId, ch, begin, icBegin,end, icEnd);
    }

    public void processMODEL() throws IOException,MacroMolecule.BadMoleculeException {
	// The serial number is read from columns 10-13. A blank or non-positive value ends the read
	// with an error.
	int n = line.getInt(10,13);
	if (n <= 0 ){
	    // model serial number must be positive
	    throw new IOException("PDB Error: Bad model serial number in line "+
                                line.lineCount+".");
	    }
	else {
	    modelSerial = n;
	}

	// Pass one only counts models, while pass two opens each model in mm by its serial number.
	if (pass == 1) { 
	    modelCount++;
	} 
	else {
	    mm.beginModel(n);
	}
	// This makes the next atom restart chain guessing, so every model assigns the same guessed
	// ids.
	firstATOM = true;
    }

    public void processENDMDL() throws IOException,MacroMolecule.BadMoleculeException {
	if(pass ==2) {
	    mm.endModel();
	}
    }

    public void processATOM() throws MacroMolecule.BadMoleculeException {
	processATOM(false);
    }

    public void processHETATM() throws  MacroMolecule.BadMoleculeException {
	processATOM(true);
    }

    public void processATOM(boolean xIsHetAtom) throws  MacroMolecule.BadMoleculeException{
        // Chain ids are guessed again from the default for the first atom of a model.
        if (firstATOM) {
            nextChainId = DEFAULT_CHAIN_ID;
            firstATOM = false;
        }
        
        int serNo = line.getInt(6,10);
        String name = line.getString(12,15);
	
        // Names ending in "XT", such as "OXT", are dropped in both passes, so those atoms are
        // neither counted nor added.
        if (name.endsWith("XT")) {
            // extra OXT atom for C-terminal carboxilate, discard.
            return;
        }
	
        char altLoc = line.getChar(16);
        String resName = line.getStringNoStrip(17,19);
	
        // A blank or UNK residue name sends the atom to hetero-atom counting in pass one. A blank
        // name stays as three spaces, so it still differs from other names.
        boolean altLocForAB = resName.equals("   ") || resName.equals("UNK");
        if ( ! resName.equals("   ")) {
            resName = resName.trim();
        }

        boolean isMod = PDBResidues.isModRes(resName);
	
        String chain = line.getStringNoStrip(21,21);
        int resSeqNo = line.getInt(22,25);
        
        // A blank chain is replaced by the guessed id for ATOM records and for HETATM records of
        // modified residues; other hetero atoms keep the blank chain.
        boolean isEmpty = isEmpty(chain);
        if (isEmpty && ( ! xIsHetAtom || isMod)) {
            chain = nextChainId;
        }
            
        char iCode = line.getChar(26);
	
        float x = line.getFloat(30,37);
        float y = line.getFloat(38,45);
        float z = line.getFloat(46,53);

        float occupancy = line.getFloat(60,65);

        // When the chain column is blank, a segment id in columns 72-75 that looks like a CHARMM
        // chain id becomes the chain.
        String chargmId = line.getString(72,75);
        if (isEmpty  &&  
            chargmId != null && chargmId.length() != 0 &&
            charmmChainId(chargmId)) {
            chain = chargmId;
        }
        String element = line.getString(76,77);

        String elementCharge = line.getString(78,79);
        // Old-format files, and lines with no element in columns 76-77, get the element from the
        // raw atom-name columns 12-15, and their charge columns are ignored.
        if(inOldFormat || element == null) {
            element = getElementSymbol(line.getStringNoStrip(12,15));
            elementCharge = null;
        }

	
        // Under HYDROGENIZE_REMOVE, hydrogen-like atoms are skipped in both passes, so they are
        // never counted or added.
        if (hydrogenizeMode == HYDROGENIZE_REMOVE && canBeHydrogen(element) )
	{
	    return;
	}

        // Hydrogens of unmodified standard residues are renamed in pass two. The counters are
        // cleared whenever a new residue starts.
        if (pass == 2 &&
            canBeHydrogen(element) && 
            PDBResidues.isStandardResidue(resName) && 
            ! isMod) {
            if(isNewResidue(chain,resSeqNo,resName,iCode)) {
                // new residue: reset the hydrogen counters
                updateLastResidueProperties(chain,resSeqNo,resName,iCode);
                for(int xi =0; xi < fixedHydrogenCount.length;xi++ ) {
                    fixedHydrogenCount[xi] = 0;
                }
            }	      
            name = fixNonStandardHydrogen(resName,name,x,y,z);
        }

        // The charge comes from columns 78-79; a blank first column gives zero, and otherwise the
        // second column chooses the sign.
        int formalCharge = 0;
        if(elementCharge != null) {
            formalCharge = elementCharge.charAt(0) != ' ' ? (elementCharge.charAt(0)-'0') : 0;
            if(formalCharge != 0 ) {
                formalCharge *=  (elementCharge.charAt(1) != '-' ? -1 : 1);
            }
        }

        // An element string that PeriodicSystem does not recognize is parsed again as if it were
        // an atom name.
        if(PeriodicSystem.getAtomicNumber(element) == -1 ) {
            element = getElementSymbol(element);
        }

        switch(pass) {
        case 1:
            // Water atoms are only counted in pass one and are never added one by one; addWater
            // builds the water from these counts.
            if(isWater(resName)) {
                updateWater(resName,element); // hydrogeniz or not, all H-s are discarded from water.
            }
            else if(xIsHetAtom  || altLocForAB) {
                processHETATM1(resName,name,element,serNo,chain,resSeqNo);
            }
            else {
                processATOM1(chain, resName, resSeqNo, iCode, name, element,serNo,x,y,z);
            }
            break;
        // Pass two adds every atom, now that mm is sized. The hetero flag is cleared for modified
        // residues, so their HETATM lines join the polymer.
        case  2:
            // now we have all necessary information        
            mm.addAtom( serNo,name,altLoc,resName,chain,resSeqNo,iCode,
                        x,y,z,element,formalCharge,
                        xIsHetAtom  && ! isMod,
                        occupancy);
            break;
        } // end of first/second pass block
    } // end of processATOM method

    private boolean isWater(String xResName) {
        return waterResidueTypeIndex(xResName) != -1;
    }

    private boolean charmmChainId(String xCharmmId) {
        // A segment id equal to the HEADER id code is never taken as a chain.
        if(xCharmmId.equals(idCode)) {
            // it may be occur when difficult, e.g. C123 would be CHARM chain id.
            return false;
        }
        else {
            // Accepts ids starting with PRO, DNA or RNA, or a 'C' with a digit at index 3. For
            // example, "PROA" and "C123" are accepted and "CL" is not.
            return xCharmmId.startsWith("PRO") || 
                (xCharmmId.charAt(0) == 'C' && xCharmmId.length() > 3 && Character.isDigit(xCharmmId.charAt(3))) ||
                xCharmmId.startsWith("DNA") ||
                xCharmmId.startsWith("RNA");
        }
    }

    /**
     * Returns the index of the water residue type stored in the
     * #WATER_RESIDUE_NAME array.
     *
     * @param xResName Name of water residue.
     * @return -1 if xResName is not a water residue.
     */
    private int waterResidueTypeIndex(String xResName){
        // Exact, case-sensitive match against WATER_RESIDUE_NAME, so "TIP3" and "TIP" are separate
        // entries.
        for(int xi = 0;xi <  WATER_RESIDUE_NAME.length;xi++) {
            if(WATER_RESIDUE_NAME[xi].equals(xResName)) {
                return xi;
            }
        }

        return -1;
    }

    private void updateWater(String xResName,String xElement) {
        int i = waterResidueTypeIndex(xResName);
        // updateWater is only called for water residues, so the index is valid. Only atoms whose
        // element starts with O or H are counted.
        if(xElement.charAt(0) == 'O') {
            waterOCount[i]++;
        }
        if(xElement.charAt(0) == 'H') {
            waterHCount[i]++;
        }
    }

    private boolean canBeHydrogen(String xElement) {
        char Xchar = xElement.charAt(0);
        // True for elements starting with H or D, or for a digit followed by H; for example, "1H"
        // is treated as hydrogen.
        return (Xchar == 'H') || (Xchar == 'D') || ('0' <= Xchar && Xchar <= '9' && xElement.charAt(1) == 'H');
    }
    
    private String fixNonStandardHydrogen(String xResName,String xAtomName,float xX,float xY,float xZ) {
        int resId = PDBResidues.getResidueTypeId(xResName);
        // A hydrogen name that the library residue already knows is kept as it is.
        if(PDBResidues.getResidueAtomIndex(resId,xAtomName) != -1) {
            // It is a standard residue atom name
            return xAtomName;
        }
        else {
            // non-standard atom name, replace it
            // by the name of a hydrogen of the nearest parent atom
            int last = mm.findParentAtom(xX,xY, xZ);
            return PDBResidues.getHydrogenOfAtom(resId,last, fixedHydrogenCount[last]++);
        }
    }

    /**
     * Process an ATOM record in the first pass.     
     */
    public void processATOM1(String xChainId, String xResName, int xResSeqNo,
                             char xICode,
                             String xAtomName, String xElement, 
                             int xSerNo, float xX, float xY, float xZ) 
        throws MacroMolecule.BadMoleculeException {
        // Model 1 makes sure the chain exists and the count arrays are large enough. Later models
        // rely on the chains registered during model 1.
        if(modelSerial == 1) {
            allocAtomCountArrays(xChainId);
        }

        int chainIndex = ((Integer) chains.get(xChainId)).intValue();
        // A residue starts when the chain, sequence number, name or insertion code changes. Model
        // 1 then adds one residue and the library's full atom count for that residue type, not the
        // number of atoms actually read.
        if(isNewResidue(xChainId,xResSeqNo,xResName,xICode)) {
            int residueTypeIndex = PDBResidues.getResidueTypeId(xResName);
            if (residueTypeIndex == -1) {
                // not standard residue
                // checks the modified residues            
    	        residueTypeIndex = PDBResidues.addModRes(xResName);
            }
            if(modelSerial == 1) {
                // count the residues of the first model only
                residueCountPerChain[chainIndex]++;
                atomCountPerChain[chainIndex] += PDBResidues.getResidueAtomCount(residueTypeIndex);
            }
            updateLastResidueProperties(xChainId,xResSeqNo,xResName,xICode);
        }
        // Atoms of modified residues are also added to the residue library. The first overload is
        // used when the parent standard residue is known; the other also stores coordinates for
        // building a template.
        if(PDBResidues.isModRes(xResName)) {
            // modres library updated
            int i;
            if(PDBResidues.isStdResKnown(xResName)) {
                i = PDBResidues.addModResAtom(xResName,xAtomName,xElement);
            }
            else {
                i = PDBResidues.addModResAtom(xResName,xAtomName,xElement,xX,xY,xZ);
            }
            // link the atom serial numbers
            // to the atom indeces in the mol. of
            // MODRES standard residues.
            if(i != -1) {
                Integer xSer = new Integer(xSerNo);
                modresSerialToIndex.put(xSer,new Integer(i));
                modresSerialToResTypeId.put(xSer,xResName);
            }

            // allocation for any model
            allocAtomCountArrays(xChainId);

            if (! lastChainId.equals(xChainId)
                || lastResSeqNo != xResSeqNo
                || ! lastResName.equals(xResName)) {
                // new residue (AMINO or NUCLEIDE)
                residueCountPerChain[chainIndex]++;
                lastChainId = xChainId;
                lastResSeqNo = xResSeqNo;
                lastResName = xResName;
            }
            // Every modified-residue atom adds one more to its chain's atom count.
            atomCountPerChain[chainIndex]++;
        }
    }

    /**
     * Allocates arrays related to atom and residue counts. 
     * @param xChain Name of the chain, to which the last atom belongs to.
     *
     */
    private void allocAtomCountArrays(String xChain){
        // if still not known, add the chain to
        // the Hashtable
        if( ! chains.containsKey(xChain)) {
            // Registers an unknown chain with the next 0-based index. Both count arrays then grow
            // to exactly the chain count, keeping the existing counts.
            chains.put(xChain,new Integer(chains.size()));
        }
        int newChainCount = chains.size();

        if(residueCountPerChain == null) {
            residueCountPerChain = new int[newChainCount];
            atomCountPerChain = new int[newChainCount];
        }
        // ensure the capacity
        if(residueCountPerChain.length < newChainCount) {
            int[] atomCountPerChain_ = new int[newChainCount];
            System.arraycopy(atomCountPerChain,0,atomCountPerChain_,0,atomCountPerChain.length);
            atomCountPerChain = atomCountPerChain_; 
            
            int[] residueCountPerChain_ = new int[newChainCount];
            System.arraycopy(residueCountPerChain,0,residueCountPerChain_,0,residueCountPerChain.length);
            residueCountPerChain = residueCountPerChain_;        
        }
    }

    private boolean isNewResidue(String xNewChain, int xNewResSeqNo,String xNewResName, char xNewICode){
        // Compares all four residue key fields with the last residue, so a change in any one of
        // them starts a new residue.
        return ! lastChainId.equals(xNewChain) || lastResSeqNo != xNewResSeqNo ||
            ! lastResName.equals(xNewResName) || lastICode != xNewICode;
    }

    private void updateLastResidueProperties(String xChainId,int xResSeqNo, String xResName, char xICode) {
        lastChainId = xChainId;
        lastResSeqNo = xResSeqNo ;
        lastResName = xResName;
        lastICode = xICode;
    }    

    /**
     This method processes the HETATM records in the first pass,
     both of modified residues and of hetero groups.

     Note: the hetatm records are in separate model sections 
           in the case of NMR structures.
     */
    public void processHETATM1(String resName,String atomName, String element,
                               int serNo,
                               String chain, int resSeqNo)
        throws MacroMolecule.BadMoleculeException {
        
        // Only the hetero atoms of model 1 are counted; NMR files repeat hetero atoms in every
        // model.
        if ( modelSerial != 1) {
            //It belongs to another model, so ignore it
            return;
        }

        // A modified residue is stored in its chain like a standard residue. A residue is counted
        // when the chain, sequence number or name changes, and each atom adds one to the chain's
        // atom count.
        if (PDBResidues.isModRes(resName)){ 
            int i;
            // Modified residue found, add the atom to the MODRES
            // entry located in the PDBResidue singleton.
            i = PDBResidues.addModResAtom(resName,atomName,element);


            // link the HETATM atom serial numbers
            // to the atom indeces in the mol. of
            // MODRES standard residues.
            if(i != -1) {
                Integer xSer = new Integer(serNo);
                modresSerialToIndex.put(xSer,new Integer(i));
                modresSerialToResTypeId.put(xSer,resName);
            }

            allocAtomCountArrays(chain);
            int chainIndex = ((Integer) chains.get(chain)).intValue();
            if (! lastChainId.equals(chain) ||
                lastResSeqNo != resSeqNo ||
                ! lastResName.equals(resName)) {
                residueCountPerChain[chainIndex]++;
                lastChainId = chain;
                lastResSeqNo = resSeqNo;
                lastResName = resName;
            }
            atomCountPerChain[chainIndex]++;
        }
        else{
            // Unknown (hetero) group
            if (! heteroGroups.containsKey(resName)){
                // Unknown groups are indexed in order of first appearance, and their atoms are
                // counted per group rather than per chain.
                heteroGroups.put(resName,new Integer(heteroGroups.size()));
            }
            allocateAtomCountPerHeteroGroup();
            // count the atoms of the hetero group
            int hgId = ((Integer) heteroGroups.get(resName)).intValue();
            atomCountPerHeteroGroup[hgId]++;
            lastChainId = chain;
        }
    } // END OF PROCESSHETATM*1

    /**
     * Ensures sufficient capacity of the atomCountPerHeteroGroup array.
     */
    private void allocateAtomCountPerHeteroGroup() {
        // The first allocation gets twice the current group count, and later growth doubles the
        // length. For example, the first group gives length 2, and a third group grows it to 4.
        if (atomCountPerHeteroGroup == null) {
            atomCountPerHeteroGroup = new int[2*heteroGroups.size()];
        }
        // ensure the capacity for current hetero group.
        if(atomCountPerHeteroGroup.length < heteroGroups.size()) {
            int[] newAtomCountPerHeteroGroup = new int[atomCountPerHeteroGroup.length*2];
            System.arraycopy(atomCountPerHeteroGroup,0,newAtomCountPerHeteroGroup,
                             0,atomCountPerHeteroGroup.length);
            atomCountPerHeteroGroup = newAtomCountPerHeteroGroup;
        }
    }

    /**
     * Returns the element symbol from an atom name.
     */
    private String getElementSymbol(String xAtomName) {
        // An empty name is returned unchanged.
        if (xAtomName.length() == 0) {
            return xAtomName;
        }

	// An H in the second or first column means hydrogen. For example, " HA " and "HB2 " both give
	// "H".
	if (xAtomName.charAt(1) == 'H') {
            return xAtomName.substring(1,2);
	} 
	else if (xAtomName.charAt(0) == 'H') {
            return xAtomName.substring(0,1);
	} 

	// A name with a leading blank falls through to the one-letter symbol in column 1; for example,
	// " CA " gives "C".
	if (xAtomName.charAt(0) ==  ' ') {
        }
        else {
            // must be checked for CHARM dataset
            String es = findElementWithPrefix(xAtomName);
            if(es != null) {
                return es;
            }
        }

        return xAtomName.charAt(0) != ' ' ? xAtomName.substring(0,2) : 
            xAtomName.substring(1,2);
    }

    private String findElementWithPrefix(String xAtomName) {
        String es;
        // An exact symbol match is tried first, for atomic numbers 1 to 109.
        for(int xi = 1; xi < 110;xi++) {
            if(xAtomName.equals(PeriodicSystem.getSymbol(xi))) {
                return  PeriodicSystem.getSymbol(xi);
            }
        }
        // Test: suppose that the first character is a prefix before the symbol.           
        es = xAtomName.substring(1);
        for(int xi = 1; xi < 110;xi++) {
            if(es.startsWith(PeriodicSystem.getSymbol(xi))) {
                return  PeriodicSystem.getSymbol(xi);
            }
        }
        return null;
    }

    /**
     Terminates the current chain; the next chain gets the next chain ID.
     */
    public void processTER() {
        // Pass two closes the current chain in mm. Both passes then move the guessed chain id to
        // the next character, for example from "A" to "B".
        if(pass==2) {
            mm.addTer();
        }
	char x = nextChainId.charAt(0);
	nextChainId = new String(new char[] {(char) (x+1) });
    }

    public void processCONECT() throws MacroMolecule.BadMoleculeException {
	if (omitConnect ) {
	    return;
	}
	//"atomSerial[1]-atomSerial[2]" ...
	int[] serial = new int[5];
	// Up to five serial numbers are read from 5-column fields starting at column 6. Blank or
	// missing fields give -1.
	serial[0] = line.getInt(6,10);
	serial[1] = line.getInt(11,15);
	serial[2] = line.getInt(16,20);
	serial[3] = line.getInt(21,25);
	serial[4] = line.getInt(26,30);

        // In pass one, only a base atom that belongs to a modified residue matters. Bonds are
        // added to the library between that atom and any listed neighbours that are also mapped
        // modified-residue atoms.
        if(pass == 1) {
            Integer ser0Integer = new Integer(serial[0]);
            Integer base = (Integer) modresSerialToIndex.get(ser0Integer); // hetatm atom serial
            // to modres Residue state atom index mapping
            
            String resType = (String) modresSerialToResTypeId.get(ser0Integer);
            if (resType != null) {
                // base is modified residue
                for(int xi =1 ; xi<5;xi++) {
                    Integer neighbour = (Integer) modresSerialToIndex.get(new Integer(serial[xi]));
                    if (neighbour != null) {
                        PDBResidues.addModResBond(resType,base,neighbour);
                    }
                }
            }
        }
        else {
	    // Pass two hands all five serial numbers, blanks included as -1, to the macromolecule.
	    mm.addBond(serial);
        }
    }


    public void processEND() {
        // After pass one the modified-residue library is complete, so its residues can be finished
        // before pass two uses them.
        if(pass == 1) {
            // the library is filled
            PDBResidues.completeModifiedResidues();           
        }
        else {
            // The end step receives the hydrogenize mode and the bond-type flag.
            if (fixBonds) {
                mm.end(hydrogenizeMode,fixBondTypes);
            }
            PDBResidues.completeModifiedResidues();           
        }
        // This stops readPass, so records after END are left for a later read.
        endOfCurrentMolecule = true;
    }

    /**
     * Adds water molecules to mm. _MUST_ be called after first pass.
     */
    private void addWater(){
        for (int i = 0;i < WATER_RESIDUE_NAME.length;i++) {
            // Only names that had at least one oxygen get a water entry, which carries the oxygen
            // and hydrogen counts.
            if(waterOCount[i] != 0) {
                mm.addWater(WATER_RESIDUE_NAME[i], waterOCount[i],waterHCount[i]);
            }
        }
    }

    private void checkConsistency()  throws IOException {
	if ( ! consistencyCheck) {
	    return;
	}
	String message = null;
	// A repeated single, non-continued type is reported, and so is a continuation number that is
	// neither 1 nor the previous number plus 1.
	if (recordTypeId == lastRecordTypeId) {
	    if (pdbRecordTypes[recordTypeId].single() && ! pdbRecordTypes[recordTypeId].continued()) {
		message += "Inconsistent PDB file, error in line "+line.lineCount+": "+
		    pdbRecordTypes[lastRecordTypeId].type + " should be single no continued."+ NL;
	    }
	    if (pdbRecordTypes[recordTypeId].continued()) {
		if (continuation != 1 && continuation != lastContinuation +1) {
		    message += "Inconsistent PDB file, error in line "+line.lineCount+": wrong continuation."+ NL;
		}
	    }
	}
	// Any mandatory type that comes in the table between the highest type seen so far and the
	// current one is reported as missing.
	for (int i = maxRecordTypeId +1; i < recordTypeId; i++) {
	    if (pdbRecordTypes[i].mandatory()) {
		message += "Inconsistent PDB file, error in line "+line.lineCount+": Mandatory record type "+
		    pdbRecordTypes[i].typeAsString+" is missing."+ NL;
	    }
	}
	// Problems become an IOException unless suppressErrors is set; they are printed when verbose
	// is set.
	if (message != null) {
	    if ( ! suppressErrors) {
		throw new IOException(message);
	    }
	    if (verbose) {
		System.err.println(message);
	    }
	}
    }


    private void guessNumberOfChainsIfNeeded(String xChain) {
        // Only pass one guesses chains, and only while no COMPND chain list has been read. Each
        // new id gets the next index.
        if(pass != 1) {
            return;
        }
        else if(noChainDefinition) {
            if(!chains.containsKey(xChain)) {
                chains.put(xChain,new Integer(chains.size()));
            }
            return;
        }
    }

    private boolean isEmpty(String s) {
	// Null, empty and all-whitespace strings all count as empty.
	return (s == null)
            || (s.length() == 0)
            || (s.trim().length() == 0);
    }
    
    void dump() {
    }

    private static void asser(boolean b) {
	// Throws RuntimeException when the condition is false; it is used to validate the record
	// table.
	if (!b) {
	    throw new RuntimeException("Assertion failed.");
	}
    }
    
    /**
     * One parsed entry of the record table: the name padded to six characters, the handler method
     * name, bit flags and the 0-based continuation column.
     */
    static private class PDBRecordType {
	/**
	 * The kind, mandatory and pass properties are separate bits OR-ed into properties.
	 */
	private static final int SINGLE = 1;
	private static final int MULTIPLE = 1 << 1;
	private static final int CONTINUED = 1 << 2;
	private static final int GROUPING = 1 << 3;
        private static final int OTHER= 1 << 4;
	private static final int MANDATORY = 1 << 5;
	private static final int FIRST_PASS = 1 << 6;
	private static final int SECOND_PASS = 1 << 7;

	public char[] type = new char[7];
	public String typeAsString = null;
	public String processMethodName = null;
	public int properties = 0;
	private int continuationAt = -1;

	public PDBRecordType(StringTokenizer st) {
	    typeAsString = st.nextToken();
	    typeAsString.getChars(0,typeAsString.length(),type,0);
	    // The handler name is built from the unpadded name, for example "processEND", before
	    // padding turns the name into "END   ".
	    processMethodName = "process" + typeAsString;

	    while (typeAsString.length() < 6) {
		typeAsString += " ";
	    }
	    
	    String next = st.nextToken();

	    boolean multi = false;
	    // S and M mark a record as one that may carry a continuation, while O and G do not.
	    switch (next.charAt(0)) {
            case 'S': properties |= SINGLE;
                multi = true; break;
            case 'M': properties |= MULTIPLE;
                multi = true; break;
            case 'O': properties |= OTHER; break;
            case 'G': properties |= GROUPING; break;
            default: PDBReader.asser(false);
	    }

	    // A two-letter kind must end in C, and the next token is a 1-based column. For example, 10
	    // is stored as 9.
	    if (multi  && next.length()==2) {
		PDBReader.asser(next.charAt(1) == 'C');
		properties |= CONTINUED;
		continuationAt =  Integer.parseInt(st.nextToken())-1;
	    }

	    next = st.nextToken();
	    PDBReader.asser((next.length() == 1) && ((next.charAt(0) == 'M') || (next.charAt(0) == 'O')));
            properties |= next.charAt(0)=='M' ? MANDATORY : 0;

	    next = st.nextToken();
	    PDBReader.asser((next.length() == 1) && ((next.charAt(0) == '-')||(next.charAt(0) == '+')));
            properties |= next.charAt(0)=='+' ? FIRST_PASS : 0;

	    next = st.nextToken();
	    PDBReader.asser((next.length() == 1) && ((next.charAt(0) == '-')||(next.charAt(0) == '+')));
            properties |= next.charAt(0)=='+' ? SECOND_PASS : 0;	    
	}

	public String getType() {
	    return typeAsString;
	}

	public boolean single() {
	    return (properties & SINGLE) != 0;
	}

	public boolean multiple() {
	    return (properties & MULTIPLE) != 0;
	}

	public boolean continued() {
	    return (properties & CONTINUED) != 0;
	}

	public boolean grouping() {
	    return (properties & GROUPING) != 0;
	}
        
	public boolean other() {
	    return (properties & OTHER) != 0;
	}

	public boolean mandatory() {
	    return (properties & MANDATORY) != 0;
	}

	public boolean inPass(int pass) {
	    // Pass 1 checks the first-pass bit; any other pass number checks the second-pass bit.
	    return (pass == 1)  ? (properties & FIRST_PASS) != 0 : (properties & SECOND_PASS) != 0;
	}

	public int continuationAt() {
	    return continuationAt;
	}

	void dump() {
	    System.out.print(type+":");
	    System.out.print((properties & SINGLE) != 0 ? "S" : "");
	    System.out.print((properties & MULTIPLE) != 0 ? "M" : "");
	    System.out.print((properties & CONTINUED) != 0 ? "C" : "");
	    System.out.print((properties & GROUPING) != 0 ? "G" : "");
	    System.out.print((properties & OTHER) != 0 ? "O" : "");
	    System.out.print((properties & MANDATORY) != 0 ? ":M:" : ":O:");
	    System.out.print((properties & FIRST_PASS) != 0 ? "+:" : "-:");
	    System.out.println((properties & SECOND_PASS) != 0 ? "+:" : "-:");
	}
    }
    

    /**
     * Reads one line at a time into a char buffer and offers field accessors by 0-based column.
     * Accessors return null, -1, 0 or ' ' when a field lies past the end of the line.
     */
    private class Line {
	MolInputStream is;
	/**
	 * Holds the unpadded line. Only the first lineLen characters are current; anything after them
	 * is left over from earlier, longer lines.
	 */
	private char[] line = new char[100];
	private String lineAsString = null;
	private int lineLen = 0;
	private int lineCount = 0;
	private int type = -1;

	static final int SUCCESS = 0;
	static final int EOF = 1;
	static final int UNKNOWN = 2;

	/**
	 * Tokenizer state shared by the getToken overloads, and cleared by read.
	 */
	private int tokenPos = -1;
	private String tokenTerm = null;

	public Line(MolInputStream is) {
	    this.is =is;
	    // The mark at the stream start is what reset and reset(long) return to.
	    this.is.mark(Integer.MAX_VALUE);
	}

	public void reset() throws IOException {
	    is.reset();
	    lineCount = 0;
	}

        public void reset(long fp) throws IOException {
            // Goes back to the mark and skips fp characters. The line count restarts at zero, so
            // line numbers in messages are counted from that point.
            is.reset();
            is.skip(fp);
            lineCount = 0;
        }

	public int read() throws IOException {
	    tokenPos = -1;
	    tokenTerm = null;
	    // Returns EOF when the input ends, UNKNOWN when the first six columns are not a record
	    // name, and otherwise SUCCESS with type set.
	    lineAsString = is.readLine();
	    if (lineAsString == null) {
		return EOF;
	    }
	    lineCount++;
	    lineLen = lineAsString.length();
	    // The buffer keeps at least one spare slot, because the digit loops in getInt read one
	    // position past the last character before stopping.
	    if (line.length <= lineLen) {
		line = new char[lineLen + 1];
	    }
	    lineAsString.getChars(0,lineLen,line,0);
	    // Short lines such as "END" are padded only in the string, to "END      ", so the
	    // six-column lookup finds "END   ". lineLen stays 3.
	    if (lineAsString.length() < 6) {
		lineAsString = lineAsString.concat("      ");
	    }
            
	    Integer t = (Integer) pdbRecordTypeNameToId.get(lineAsString.substring(0,6));
	    if (t == null) {
		return UNKNOWN;
	    }
	    // After UNKNOWN, type keeps the value from the last known record.
	    type = t.intValue();
	    return SUCCESS;
	}

	public int getType(){
	    return type;
	}

	public int getContinuation(int xp) {
	    // A blank column means continuation 1. Otherwise one or two digits are read; for example,
	    // " 2" gives 2 and "12" gives 12.
	    if (line[xp] == ' ') {
		return 1;
	    }
	    if (line[xp-1] == ' ') {
		return line[xp] - '0';
	    } 
	    return (line[xp-1] - '0')*10 + line[xp] - '0';
	}

	public int strCompare(String ss, int startAt) {
	    // Skips spaces from startAt and compares ss there. It returns the position after the
	    // match, or -1. A line that ends partway through ss still counts as a match.
	    for (; (startAt < lineLen) && line[startAt] == ' ';  startAt++) {
	    } 
	    if (startAt == lineLen) {
		return -1;
	    }
	    int i;
	    for (i = 0; (i < ss.length()) && ((startAt+i) < lineLen) ;i++){
		if (line[startAt+i] != ss.charAt(i)) {
		    return -1;
		}
	    }
	    return startAt + i;
	}
	
	/**
	 * Returns the integer.
	 */
	public int getInt(int p, char terminalChar) {
	    // Skips anything other than digits and '-', then reads an optional '-' and digits until a
	    // non-digit or terminalChar. It returns -1 when nothing is found; for example, " 1;" gives
	    // 1.
	    int i;
	    for (i = p; (i < lineLen) && ((line[i] < '0')||(line[i] > '9')) && (line[i] != '-'); i++){
	    }
	    if (i == lineLen) {
		return -1;
	    }
	    char c = line[i];
	    int sign = 1;
	    if (c == '-') {
		sign = -1;
		c = line[++i];
	    }
	    int r = 0;
	    for (; i != lineLen && '0' <= c && c <= '9' && c != terminalChar; i++, c = line[i]) {
		r = r*10 + c - '0';
	    }
	    return sign*r;
	}
	
	/**
	 * Returns the integer value from the given range of
	 * the current line. ('0'-'9') are the possible
	 * first character of an integer.
	 */
	public int getInt(int begin, int end) {
	    // Skips blanks inside the inclusive range. A blank field gives -1, which cannot be told
	    // apart from a real -1; otherwise "  12" gives 12 and " -5" gives -5.
	    int i;
	    for (i = begin; (i < lineLen) && i <= end  && line[i] ==  ' ' ; i++){
	    }
	    if ((i == lineLen) || (i > end)){
		return -1;
	    }
	    char c = line[i];
	    int sign = 1;
	    if (c == '-') {
		sign = -1;
		c = line[++i];
	    }
	    int r = 0;
	    // Digits are read until a non-digit, the end of the range or the end of the line.
	    while (i < lineLen && '0' <= c && c <= '9' && i <= end) {
		r = r*10 + c - '0';
		c = line[++i];
	    }

	    return r*sign;
	}

	/**
	 * The returned sting has no leading and tailing
	 * spaces. <p>
	 * Note: this method EVERYTIME creates a new string
	 * object.
	 * @return Null, if the array may only contain spaces.
	 */
	public String getString(int begin, char terminator) {
	    // Returns the stripped text from begin up to the last terminator on the line, or up to the
	    // line end when there is no terminator. It returns null if begin is past the end.
	    if (begin >= lineLen) {
		return null;
	    }
	    int end;
	    for (end = lineLen-1; end >= 0 && (line[end] != terminator); end--){
	    }
	    return (end == -1) ? substring(begin) : 
		substring(begin, end);
	}


	/**
	 * Returns a string.
	 * Furthermore:
	 *          - line may be terminated
	 */
	public String getString(int begin, int end) {
	    // Inclusive end, clipped to the line end and stripped of spaces. It returns null when
	    // begin is past the end; a blank field gives null or "".
	    if (begin >= lineLen) {
		return null;
	    }
	    return (end >= lineLen) ? substring(begin) :
		substring(begin, end+1);
	}

	/**
	 * Returns a string
	 * It does not strip spaces.
	 * Line may be terminated.
	 */
	public String getStringNoStrip(int begin, int end) {
	    // Unstripped version, so a blank one-column chain field gives " ", while a line that is
	    // too short gives null.
	    if (begin >= lineLen) {
		return null;
	    }

	    return (end >= lineLen) ? new String(line, begin, lineLen - begin) :
		new String(line, begin, end+1-begin);
	}

	/**
	 * The end index is exclusive here. Leading and trailing spaces are trimmed, and null is
	 * returned if the range starts at or past the line end.
	 */
	private String substring(int begin, int end) {
	    while ((begin < lineLen) && (begin <= end) && (line[begin] == ' ') ) {
		begin++;
	    }
	    while ((end <= lineLen) && (end > begin) && (line[end-1] == ' ') ) {
		end--;
	    }
	    return (begin == lineLen || begin > end) ? null : new String(line, begin, 
									 end - begin);
	}
	
	
	private String substring(int begin) {
	    return substring(begin, lineLen);
	}

	/**
	 * Starts tokenizing the current line at beginIndex
	 * with the given terminator characters.
	 **/
	public String getToken(int beginIndex, String tokenTerm) {
	    // tokenPos is set one before beginIndex, because getToken advances it first; in later
	    // calls that advance also steps over the previous terminator.
	    this.tokenPos = beginIndex - 1;
	    this.tokenTerm = tokenTerm;
	    return getToken();
	}

	/**
	 * Require: current line is non-empty string,
	 *          tokenPos, lineLen is set.
	 * 
	 */
	public String getToken() {
	    this.tokenPos++;
	    // Leading spaces are skipped, then characters are collected up to the next terminator. A
	    // token that runs to the line end without a terminator yields null, so "A, B;" gives "A"
	    // and "B", while a trailing "B" gives null.
	    while ((this.tokenPos <lineLen) && (line[this.tokenPos] == ' ') ) {
		this.tokenPos++;
	    }
	    if (this.tokenPos == lineLen) return null;
	    int pos = this.tokenPos;
	    while ((this.tokenPos <lineLen) && (tokenTerm.indexOf(line[this.tokenPos]) == -1)) {
		this.tokenPos++;
	    }
	    return (this.tokenPos == lineLen) ? null : 
		new String(line, pos, this.tokenPos - pos);		
	}

	/**
	 * Bounded variant that continues from the current position with the terminators set by the
	 * last getToken(int, String). It stops at tokenEndPos and returns null when only blanks
	 * remain.
	 */
	public String getToken(int tokenEndPos) {
	    if (tokenEndPos > lineLen) {
		return null;
	    }
	    this.tokenPos++;
	    while (this.tokenPos <= tokenEndPos && (line[this.tokenPos] == ' ') ) {
		this.tokenPos++;
	    }
	    if (this.tokenPos > tokenEndPos) return null;
	    int pos = this.tokenPos;
	    while ((this.tokenPos <= tokenEndPos) && (tokenTerm.indexOf(line[this.tokenPos]) == -1)) {
		this.tokenPos++;
	    }
	    return (this.tokenPos-1 > tokenEndPos) ? null : 
		new String(line,pos,this.tokenPos - pos);
	}
	
	
	public char getChar(int p) {
	    // Positions outside the line read as a blank.
	    if (p < 0 || p >= lineLen) {
		return ' ';
	    }
	    return line[p];
	}

	/**
	 * Returns the float stored in the given range of
	 * the current line.
	 * Line may be terminated before the end position.
	 */
	public float getFloat(int begin, int end) {
	    int i;
	    // A blank field gives 0. Otherwise an optional '-' is read, then all digits in the range
	    // are collected, and every digit after '.' multiplies the divisor by 10. For example,
	    // "-1.50" gives 150 / 100 = -1.5.
	    while ((begin < lineLen) && (begin <= end) && (line[begin] == ' ') ) {
		begin++;
	    }
	    if ((begin == lineLen) || (begin > end)) {
		return 0f;
	    }

	    char c = line[begin];
	    float f = 0f;
	    int sign = 1;

	    if (c == '-') {
		sign = -1;
		c = line[++begin];
	    }

	    int dev = -1;

	    for (i = begin; i < lineLen && i <= end; i++) {
		c = line[i];
		if (c == '.') {
		    dev =1;
		} 

		else if (('0' <= c) && (c <= '9') ) {
		    // Any character other than a digit or '.' is skipped without ending the number.
		    f = f*10f + (c - '0');
		    if ( dev != -1) {
			dev *= 10;
		    }
		} 
	    }
	    // no decimal point: the value is an integer
	    return sign * f / (dev == -1 ? 1 : dev);
	}
    } // END OF PDBReader.Line class 

    /////////////////////////////////////////////////////////////////////
    //////////////////////  TEST zone   //////////////////////////////
    /////////////////////////////////////////////////////////////////////

    public static void main(String[] args) {
	// Command-line driver: it reads the file named in args[0] and prints timings, header fields
	// and every component with its per-model bonds.
	PDBReader pdbi = new PDBReader();

	try {
            pdbi.setInput(new MolInputStream(new FileInputStream(args[0])));
	    long now = System.currentTimeMillis();
	    MacroMolecule mm = pdbi.read();
	    System.out.println("READ "+(System.currentTimeMillis() - now) + " ms");
            // TEST: getters
            System.out.println("name = "+mm.getName());
            System.out.println("atom count = "+mm.getAtomCount());
            System.out.println("defined atom count = "+mm.getDefinedAtomCount());
            System.out.println("hydrogen count = "+mm.getHydrogenCount());
            System.out.println("header = "+mm.getHeader());
            System.out.println("title = "+mm.getTitle());
            System.out.println("source = "+mm.getSource());
            System.out.println("keywords = "+mm.getKeywords());
            System.out.println("exp. data = "+mm.getExpData());
            System.out.println("author = "+mm.getAuthor());

	    NumberFormat nf = NumberFormat.getInstance();
	    if (nf instanceof DecimalFormat) {
		nf.setMinimumFractionDigits(3);
		nf.setMaximumFractionDigits(3);
	    }
	    now = System.currentTimeMillis();
	    MacroMolecule.ComponentIterator ci = mm.getIterator();
	    while (ci.hasNext()) {
		MacroMolecule.Component c = ci.next();
		if (c instanceof MacroMolecule.HeteroComponent) {
		    System.out.println("hetId="+((MacroMolecule.HeteroComponent) c).getHetId()+" name="+c.getName());
		}
		else {
		    System.out.println(c.getName());
		}		
		if (c instanceof MacroMolecule.Polymer) {
		    // For each polymer, the bonds of every model (numbered from 1) are listed with the
		    // residue, atom and bond types and the coordinates.
		    MacroMolecule.Polymer.BondIterator bi = (MacroMolecule.Polymer.BondIterator) ((MacroMolecule.Polymer) c).getBondIterator(true);
                    System.out.println("bi.bondCount="+bi.getCount());
                    System.out.println("bi.getModelCount()"+bi.getModelCount());
                    for(int i =1; i <= bi.getModelCount();i++) {
                        bi.setModel(i);
                        System.out.println("Model "+i);
                        int bc = 0;
                        for( bi.reset();bi.hasNext();) {
                            System.out.println(PDBResidues.getResidueName(bi.getResidueType(1))+" "+
                                               bi.getAtomType(1)+" "+bi.getBondType() +" "+
                                               bi.getAtomType(2)+" "+PDBResidues.getResidueName(bi.getResidueType(2))+" ("+
                                               bi.getX(1)+","+bi.getY(1)+","+bi.getZ(1)+") -"+
                                               " ("+ bi.getX(2)+","+bi.getY(2)+","+bi.getZ(2)+") "+
                                               " neighbour ("+ bi.getX(0)+","+bi.getY(0)+","+bi.getZ(0)+") ");

                            // The bond length is the Euclidean distance between the two atom
                            // positions.
                            float bl = (float) Math.sqrt(Math.pow(bi.getX(2) - bi.getX(1),2)+
                                                         Math.pow(bi.getY(2) - bi.getY(1),2)+
                                                         Math.pow(bi.getZ(2) - bi.getZ(1),2));
                            System.out.println(" bl = "+bl);                        
                            bc++;
                            bi.next();
                        }
                        System.out.println("bc = "+bc);
                    }
		}
	    }
	    System.out.println("ITERA "+(System.currentTimeMillis() - now) + " ms");
	} catch (Exception  e) {
            // On failure it prints the line being read and its count, if a line reader exists.
            if(pdbi.line != null) {
                System.out.println("line="+pdbi.line.lineAsString+
                                   " linecount="+pdbi.line.lineCount);
            }
	    e.printStackTrace();
	}
    }

}
