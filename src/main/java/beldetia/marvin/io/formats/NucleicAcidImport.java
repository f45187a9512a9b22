/*
 * Imports one-line DNA or RNA sequences as molecules. readMol reads a single line, checks it with
 * the recognizer matching the stream's format, drops everything from the first '{', and passes the
 * rest to convert. convert splits the text into fragment names and looks each up in
 * NucleicAcidSource's parallel name, SMILES and attachment-point tables. build then creates one
 * abbreviation-group fragment per name and chains the fragments in input order, bonding each
 * fragment's first attachment atom to the previous fragment's second. The chain is fused into the
 * caller's molecule and cleaned.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.formats.recognizer.NucleicAcidRecognizer;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupImport;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class NucleicAcidImport extends MolImportModule
{
	private MolInputStream istream;
	private boolean isRNA;


    public NucleicAcidImport() {
    }

	
	public void setOptions(String opts) {
	}

	
	public void initMolImport(MolInputStream in) throws IOException {
		this.istream = in;
		// Any format id other than exactly "dna" selects RNA checking.
		this.isRNA = !in.getFormat().equals("dna");
		return;
	}

	
	public boolean readMol(Molecule mol) throws IOException {

        String inputString;
        Molecule tempMol;
        String acidType = "";
        boolean isCorrect;
        int pos;

        acidType += isRNA ? "RNA" : "DNA";

        mol.clearForImport("nucleicacid:"+acidType);

        // try reading the line
		inputString = istream.readLine();
		// Only a null line, meaning end of input, makes readMol return false quietly; an empty
		// line fails this check but is non-null, so it reaches the throw below.
		isCorrect = ((inputString != null) && (!inputString.equals("")));

        // check the input line for an RNA or DNA sequence that can be imported
        if(isCorrect){
            if(isRNA) isCorrect = NucleicAcidRecognizer.canBeRNASequence(inputString);
            else isCorrect = NucleicAcidRecognizer.canBeDNASequence(inputString);
        }

        // throw an exception if a mismatch was found
        if(!isCorrect && inputString != null){
            // Long lines are shortened for the message, so a 120-character line shows its first 50
            // characters followed by "...".
            if(inputString.length() > 50) inputString = inputString.substring(0,50) + "...";
            throw new MolFormatException("Incorrect nucleic acid format: " + inputString + "\n " +
                    "Use " + "all uppercase for one letter sequences and \"GuaAdeUra\"" + " format for three-letter notation.");
        }

        if(isCorrect){
            try {
                // cut off everything from the first '{'
                pos = inputString.indexOf('{');
				// If '{' is the first character, the string becomes empty; convert then finds no
				// tokens, build adds nothing, and readMol still returns true.
				if (pos > -1) {
					inputString = inputString.substring(0, pos);
				}

                tempMol = new Molecule();
                convert(tempMol, inputString);
                // Any exception from convert, fuse or clean is printed and replaced by a
                // MolFormatException naming only the trimmed input.
                mol.fuse(tempMol);
                mol.clean(2, "");
            }
            catch(Exception ex){
                ex.printStackTrace();
                throw new MolFormatException(inputString + " : error in molecule file");
            }
        }

		return isCorrect;
	}

	
	public Molecule createMol() {
		return new Molecule();
	}

    private static void convert(Molecule mol, String inputString) throws MolFormatException {

        // Both vectors receive the same names in the same order, so one index also selects the
        // matching SMILES and attachment points from the source's arrays.
        Vector DNARNANames = new Vector();
        Vector abbrevDNARNANames = new Vector();
        Vector SMILESVector;
        NucleicAcidSource source;

        int[] importFirtsAttachPoints;
        int[] importSecondAttachPoints;

        String refinedInputString;
        Vector baseListVector;

        // enumerate all DNA and RNA fragments
        source = NucleicAcidSource.getInstance();
        String[] importNames = source.getImportNames();
        for(int i = 0; i < importNames.length; i++){
            DNARNANames.add(importNames[i]);
        }

        for(int i = 0; i < importNames.length; i++){
            abbrevDNARNANames.add(importNames[i]);
        }

        // enumerate attachment points for each fragment
        importFirtsAttachPoints = source.getImportFirtsAttachPoints();
        importSecondAttachPoints = source.getImportSecondAttachPoints();

        // enumerate definition SMILES for each fragment
        SMILESVector = source.getSMILESVector();

        // For example, "ACG" becomes "A-C-G-", "dTA" becomes "dT-A-", and "X(ab)G" becomes
        // "X(ab)-G-".
        refinedInputString = addDelimiters(inputString);

        try{
            // A lookup failure is printed and rethrown with the delimited string instead of the
            // unknown token.
            baseListVector = findBases(DNARNANames, refinedInputString);
        }
        catch(MolFormatException ex){
            ex.printStackTrace();
            throw new MolFormatException("Could not find nucleic acid in string " + refinedInputString);
        }

        if(baseListVector != null){
            build(mol, baseListVector, DNARNANames, SMILESVector, importFirtsAttachPoints, importSecondAttachPoints, abbrevDNARNANames);
        }
    }

    private static String addDelimiters(String inputString){

        // a delimiter (-) is inserted after each element; "X...)" groups
        // and "d" followed by one character are kept together

        StringCharacterIterator iterator = new StringCharacterIterator(inputString, 0, inputString.length(), 0);
        String tempInputString = "";
        char ch;

        ch = iterator.first();
        while(ch != CharacterIterator.DONE){
            // An 'X' starts a group that is copied up to and including the next ')', so its inner
            // characters are not split.
            if(ch == 'X'){
                tempInputString += ch;
                do {
                    ch = iterator.next();
                    tempInputString += ch;
                }
                while(ch != ')' && ch != CharacterIterator.DONE);
                tempInputString += "-";
            }
            else if(ch == '-'){
                // A '-' already in the input is copied without adding another, so "A-C" becomes
                // "A--C-"; StringTokenizer skips empty tokens, so the doubled dash is harmless.
                tempInputString += ch;
            }
            else if(ch == 'd'){  // deoxy thymidine = dT
                tempInputString += ch;
                tempInputString += iterator.next();
                tempInputString += "-";
            }
            else{
                tempInputString += ch;
                tempInputString += "-";
            }
            ch = iterator.next();
        }

        return tempInputString;
    }

    /**
     * Each token must match a known name exactly; the first unknown token stops the scan with an
     * exception.
     */
    private static Vector findBases(Vector DNARNANames, String inputString) throws MolFormatException {

        Vector baseList = new Vector();
        StringTokenizer tokenizer = new StringTokenizer(inputString, "-");
        String token;

        while(tokenizer.hasMoreTokens()){
            token = tokenizer.nextToken();
            if(DNARNANames.contains(token)){
                baseList.add(token);
            }
            else{
                throw new MolFormatException("Unknow nucleic acid " + token);
            }
        }

        return baseList;
    }

    /**
     * Returns the same molecule it was given, with every fragment fused in and linked into one
     * chain.
     */
    private static Molecule build(Molecule mol, Vector baseList, Vector DNARNANames,
                              Vector SMILESVector, int[] importFirtsAttachPoints, int[] importSecondAttachPoints,
                              Vector abbrevDNARNANames){

        int index;
        int firstAtm;
        int secondAtm;

        MolAtom firstAttachAtom;
        MolAtom previousAttachAtom = null;
        MolBond bond;

        if(baseList.size() > 0){
            for(int i = 0; i < baseList.size(); i++){
                Molecule abbrevMol = new Molecule();

                // get first and second attachment points
                index = DNARNANames.indexOf((String) baseList.elementAt(i));
                firstAtm = importFirtsAttachPoints[index];
                secondAtm = importSecondAttachPoints[index];

                // build according to first and second attachment point
                String abbrevString = makeAbbrevString(abbrevMol, firstAtm, secondAtm, index, SMILESVector, abbrevDNARNANames);
                readAbbrev(abbrevMol, abbrevString);

                // The fragment's atom attach flags replace the source's attachment indices; if
                // several atoms carry the same flag, the last one wins.
                for(int a = 0; a < abbrevMol.getAtomCount(); a++){
                    switch (abbrevMol.getAtom(a).getAttach()){
                        case 1:
                            firstAtm = a + 1;
                            break;
                        case 2:
                            secondAtm = a + 1;
                            break;
                        default:
                            break;
                    }
                }

                // Atom numbers are 1-based, hence the minus one.
                firstAttachAtom = abbrevMol.getAtom(firstAtm - 1);

                mol.fuse(abbrevMol);


                // The first fragment has no predecessor, so n fragments are joined by n-1 bonds;
                // "A-C-G-" gives three fragments and two bonds.
                if(firstAttachAtom != null && previousAttachAtom != null){
                    bond = new MolBond(firstAttachAtom, previousAttachAtom);
                    mol.add(bond);
                }

                // This atom becomes the left end of the bond made for the next fragment.
                previousAttachAtom = abbrevMol.getAtom(secondAtm - 1);
            }

            // Called once, after all fragments are fused and bonded.
            mol.contractSgroups();
        }

        return mol;
    }

    private static void readAbbrev(Molecule mol, String abbrevLine){
        MolImportModule importer;
        MolInputStream istream;

        try{
             // The line is wrapped in an in-memory stream using the platform default charset and
             // read as one abbreviation-group record.
             istream = new MolInputStream(new ByteArrayInputStream(abbrevLine.getBytes()),"abbrevgroup");
             importer = new AbbrevGroupImport();
             importer.initMolImport(istream);
             importer.readMol(mol);
        }
        catch(Exception ex){
            System.out.println("Could not read abbreviation string " + abbrevLine);
            ex.printStackTrace();
        }
    }

    /**
     * Builds a tab-separated line of name, SMILES and the two attachment indices. It reads that
     * line once, tags the attachment atoms with atom maps 1 and 2, and writes the molecule as
     * SMILES. It then reads that SMILES back into mol and records where the tagged atoms now sit,
     * so the returned line uses indices that match the SMILES text written out.
     */
    private static String makeAbbrevString(Molecule mol, int atm1, int atm2, int index, Vector SMILESVector, Vector DNARNANames){
        MolAtom atom;

        String smiles;
        String name;
        String smilesLine = "";

        // build abbreviation group according to first and second attachment point
        smiles = (String) SMILESVector.elementAt(index);
        name = (String) DNARNANames.elementAt(index);
        smilesLine = name + '\t' + smiles + '\t' + atm1 + '\t' + atm2;
        readAbbrev(mol, smilesLine);

        // mark attachment points
        for(int i = 0; i < mol.getAtomCount(); i++){
            atom = mol.getAtom(i);

            atom.clearQProps();
            switch (atom.getAttach()){
                case 0:
                    break;
                case 1:    // mark first attachment point with atom map 1
                    atom.setAtomMap(1);
                    break;
                case 2:   // mark second attachment point with atom map 2
                    atom.setAtomMap(2);
                    break;
                default:
            }
        }

        SmilesImport smilesImporter;
        smilesImporter = new SmilesImport();
        String id = "smiles";
        String smarts = null;

        try{
            smarts = mol.toFormat(id);

            smilesImporter.readMol(smarts, mol);

            // find the new indices of the marked attachment atoms
            for(int i = 0; i < mol.getAtomCount(); i++){
                atom = mol.getAtom(i);
                switch (atom.getAtomMap()){
                    case 1:
                        atm1 = i + 1;
                        atom.setAtomMap(0);
                        break;
                    case 2:
                        atm2 = i + 1;
                        atom.setAtomMap(0);
                        break;
                    default:
                }
            }

            smiles = mol.toFormat(id);
            smilesLine = name + '\t' + smiles + '\t' + atm1 + '\t' + atm2;
        }
        catch(IOException ex){
            System.err.println("Could not generate molecule from " + smarts + " during nucleic acid import.");
            ex.printStackTrace();
            // On failure, an empty line is returned, and build passes it on to readAbbrev
            // unchanged.
            smilesLine = "";
        }

        return smilesLine;
    }
}
