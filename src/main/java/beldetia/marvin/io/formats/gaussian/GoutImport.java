/*
 * Reads one Gaussian output record from a text stream into a Molecule, and keeps the last
 * coordinate table found together with the most recent SCF or "Energy=" value. readMol first
 * collects the command line after the third dashed separator and the title block after the next
 * separator. It then tries to parse that title as SMILES to get a connectivity template. After
 * that it alternates findCoordinates and findEnergy until either of them fails, overwriting atoms
 * and the "Energy" property on each pass. Bonds are first guessed from coordinates, and when a
 * SMILES template exists, mergeBondTypes replaces them with the template's bonds. The stream and
 * the bond perceiver are held in fields, so initMolImport must run before readMol.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Import Gaussian output files.
 */
public class GoutImport extends MolImportModule {
    private MolInputStream istream;
    /**
     * Counts physical lines consumed by the helper methods; each readLine in them increments it.
     */
    private int lineCount = 0; // lines read so far


    /**
     * Once set by a successful SMILES parse, this decides whether mergeBondTypes runs at the end
     * of readMol.
     */
    private boolean connectivityOK = false;
    /**
     * Bond perceiver rebuilt and configured at the start of every readMol, then reused for each
     * coordinate table of that record.
     */
    private BondsFromCoords bondsFromCoords = null;

    public void initMolImport(MolInputStream ips)  {
        istream = ips;
    }

    public boolean readMol(Molecule mol) throws java.io.IOException {
        String line;
        mol.clearForImport("gout");

        bondsFromCoords = new beldetia.marvin.modules.BondsFromCoords();
        bondsFromCoords.initParser();
        bondsFromCoords.parseOption("b", 0);

        //if not a Gaussian output file -> discard the whole record
        if ((line = getCommandLine()) == null)
            return false;
        String titleLine = getHeaderLine();
        Molecule smilesmol = createMol();

        // The title is the only SMILES source: if it yields no atoms or fails to parse, the
        // molecule keeps the coordinate-derived bonds.
        if (fillFromSmiles(titleLine, smilesmol) == null) {
            System.err.println("No SMILES string found in header");

        } else {
            // The parsed SMILES molecule goes through hydrogenize(true) before it is used as the
            // connectivity template in mergeBondTypes.
            smilesmol.hydrogenize(true);
            connectivityOK = true;
        }

        // Each coordinate pass overwrites atoms by index and each energy pass overwrites "Energy",
        // so after the loop the molecule holds the last geometry read. If a final geometry has no
        // later energy line, it is still kept.
        mol.setDim(3);
        double totalEnergy = 0;
        // read coordinate and energy blocks until one of them is missing
        while (findCoordinates(mol) && findEnergy(mol)) {
        }


        mol.setProperty("Energy_unit", "Hartree");
        mol.setProperty("Gaussian_commandline", line);
        mol.setProperty("Gaussian_titleline", titleLine);

        if (connectivityOK) {
            mergeBondTypes(smilesmol, mol);
        }

        return true;
    }

    /**
     * Gaussian prefixes each text line with one character, which is why separators are tested at
     * offset 1 and the leading character is stripped. For example, " #P B3LYP/6-31G*" contributes
     * "#P B3LYP/6-31G*". Continuation lines are concatenated until the next dashed separator. It
     * returns null only when the stream ends right after the third separator.
     */
    private String getCommandLine() throws java.io.IOException {
        String line = "";
        String ret = null;
        line = findLineStartingWith("-"); //find first "-----" line
        line = findLineStartingWith("-"); //find second "-----" line
        line = findLineStartingWith("-"); //find third "-----" line

        //we must have a line after the third "-----" line
        line = istream.readLine();
        lineCount++;
        if (line == null)
            return null;

        //construct the command line
        while (!line.startsWith("-", 1)) {
            if (ret == null)
                ret = "";
            if (line.length() > 1)
                ret += line.substring(1);
            line = istream.readLine();
            lineCount++;
            if (line == null)
                return ret;
        }
        return ret;
    }

    /**
     * Builds the title the same way as getCommandLine, starting from the next dashed separator,
     * and returns null if nothing follows that separator.
     */
    private String getHeaderLine() throws java.io.IOException {
        String line = "";
        String ret = null;
        line = findLineStartingWith("-"); //find the "-----" line opening the title

        //we must have a line after the opening "-----" line
        line = istream.readLine();
        lineCount++;
        if (line == null)
            return null;

        //construct the title line
        while (!line.startsWith("-", 1)) {
            if (ret == null)
                ret = "";
            if (line.length() > 1)
                ret += line.substring(1);
            line = istream.readLine();
            lineCount++;
            if (line == null)
                return ret;
        }
        return ret;
    }

    /**
     * Because the initial empty line never matches, at least one line is read; it returns the
     * first line whose text from offset 1 starts with the prefix, or null at end of stream.
     */
    private String findLineStartingWith(String strings) throws java.io.IOException  {
        String line = "";
        while (!line.startsWith(strings, 1)) {
            line = istream.readLine();
            lineCount++;
            if (line == null)
                return null;
        }
        return line;
    }


    /**
     * Reads the next orientation block and stores its 3D coordinates.
     *
     * @param mol This is where the 3D coordinates goes if found
     * @return false if no further coordinate block is found.
     */
    private boolean findCoordinates(Molecule mol) throws java.io.IOException {
        String line = "";
        int atomcount = 0;
        //read till we reach "Standard orientation" and fill the coords
        while (!line.startsWith("Normal termination", 1) && !line.startsWith("Error termination", 1) && !line.startsWith("Initial command", 1)) {
            line = istream.readLine();
            lineCount++;
            if (line == null)
                return false;
            StringTokenizer stringtokenizer = new StringTokenizer(line);
            String temp = null;
            // A table header is a line of exactly two tokens, such as "Standard orientation:",
            // "Z-Matrix orientation:" or "Input orientation:".
            if (stringtokenizer.countTokens() == 2)
                if (((temp = stringtokenizer.nextToken()).equals("Standard") || temp.equals("Z-Matrix") || temp.equals("Input")) && stringtokenizer.nextToken().equals("orientation:")) {
                    //start parsing coordinate table, skip its header
                    istream.readLine();
                    istream.readLine();
                    istream.readLine();
                    String legendline = istream.readLine();
                    lineCount = lineCount + 4; //count the skipped header lines
                    if (legendline == null)
                        return false;
                    String coordline = istream.readLine();
                    StringTokenizer st = new StringTokenizer(coordline);
                    // Each row is read as centre number, atomic number, atom type, x, y, z.
                    // Reading stops at the first line with five or fewer tokens, such as the
                    // one-token dashed line closing the table.
                    do {
                        st.nextToken();
                        int atno = Integer.valueOf(st.nextToken()).intValue();
                        st.nextToken();   //type
                        double x = Double.valueOf(st.nextToken()).doubleValue();
                        double y = Double.valueOf(st.nextToken()).doubleValue();
                        double z = Double.valueOf(st.nextToken()).doubleValue();
                        // Atoms are reused by position, and endReuse trims any surplus, so a later
                        // table with fewer atoms shrinks the molecule.
                        mol.reuseAtom(atno, atomcount++).setXYZ(x, y, z);
                        coordline = istream.readLine();
                        st = new StringTokenizer(coordline);
                    } while (st.countTokens() > 5);
                    mol.endReuse(atomcount);


                    bondsFromCoords.calc(mol);
                    // Marks every bond index reachable from an atom pair in the bond table. Bonds
                    // not marked are then deleted from the highest index down, so removing one
                    // does not shift the indices still to be checked.
                    BitSet bitsetAtomMap = new BitSet(mol.getBondCount());

                    for(int j=0;j < mol.getAtomCount(); j++) {
                        for(int k=0;k < j; k++) {
                            if (mol.getBondTable().getBondIndex(j,k) != -1) {
                                bitsetAtomMap.set(mol.getBondTable().getBondIndex(j,k));
                            }
                        }
                    }

                    //remove bonds not found in the bond table
                    for (int j=mol.getBondCount()-1; j>=0; j--) {
                        if (!bitsetAtomMap.get(j)) {
                            mol.removeBond(j);
                        }
                    }

                    return true;
                }
        }
        return false;
    }

    /**
     * For "SCF Done:  E(RB3LYP) =  -76.4 A.U. ..." it skips the label and "=" tokens and stores
     * "-76.4" as text. Double.valueOf only confirms that the token parses as a number.
     */
    private boolean findEnergy(Molecule mol) throws java.io.IOException {
        String line = "";
        int atomcount = 0;
        //read till we found the SCF line
        while (!line.startsWith("Normal termination", 1) && !line.startsWith("Error termination", 1) && !line.startsWith("Initial command", 1)) {
            line = istream.readLine();
            lineCount++;
            if (line == null)
                return false;
            StringTokenizer stringtokenizer = new StringTokenizer(line);
            if (stringtokenizer.countTokens() > 4) {
                if (stringtokenizer.nextToken().equals("SCF") &&
                    stringtokenizer.nextToken().equals("Done:")) {
                    stringtokenizer.nextToken(); //energy label
                    stringtokenizer.nextToken(); //equals sign
                    String energy = stringtokenizer.nextToken();
                    double e1 = Double.valueOf(energy).doubleValue();
                    mol.setProperty("Energy", energy);
                    return true;
                }
            }
            // countTokens here counts only the tokens not yet consumed by the SCF check above.
            if (stringtokenizer.countTokens() > 1) {
                  if (stringtokenizer.nextToken().equals("Energy=")) {
                      String energy = stringtokenizer.nextToken();
                      double e1 = Double.valueOf(energy).doubleValue();
                      mol.setProperty("Energy", energy);
                      return true;
                  }
            }
        }
        return false;
    }

    /**
     * Returns the first termination or "Initial command" line, or null at end of stream.
     */
    private String findLastLine() throws java.io.IOException {
        String line = "";
        while (!line.startsWith("Normal termination", 1) && //read till the below lines
               !line.startsWith("Error termination", 1) &&
               !line.startsWith("Initial command", 1)) {
            line = istream.readLine();
            lineCount++;
            if (line == null)
                return null;
        }
        return line;
    }

    /**
      * Creates an empty molecule with dimension 0.
     */
     public Molecule createMol() {
           Molecule mol = new Molecule();
           mol.setDim(0);
       return mol;
    }

    /**
     * It copies atoms by atomic number in SMILES order, then bonds by atom index with their
     * original types, into the given molecule. It returns that molecule, or null when the string
     * yields no atoms or reading throws IOException.
     */
    public Molecule fillFromSmiles(String str, Molecule mol) {
        Molecule smilesmol = createMol();

        beldetia.marvin.io.formats.smiles.SmilesImport smi = new beldetia.marvin.io.formats.smiles.SmilesImport();

        try {
            smi.readMol(str, smilesmol);
            if (smilesmol.getAtomCount() == 0) {
                return null;
            }
        } catch (java.io.IOException e) {
            return null;
        }

        int n = smilesmol.getAtomCount();

        for (int i = 0; i < n; ++i)
            mol.reuseAtom(smilesmol.getAtom(i).getAtno(), i);
        mol.endReuse(n);

        int m = smilesmol.getBondCount();

        for (int i = 0; i < m; ++i) {
            int a1 = smilesmol.indexOf(smilesmol.getBond(i).getAtom1());
            int a2 = smilesmol.indexOf(smilesmol.getBond(i).getAtom2());
            int t = smilesmol.getBond(i).getType();

            mol.add(new MolBond(mol.getAtom(a1), mol.getAtom(a2), t));
        }

        mol.valenceCheck();

        return mol;
    }

    /**
     * Matches the SMILES template onto the coordinate molecule by topology alone, ignoring bond
     * types and geometry. It then rebuilds every bond of the target from the template bonds,
     * mapping source atom indices through the result array. If no match is found, the bonds
     * perceived from coordinates stay in place and both molecules are printed to standard error.
     */
    private void mergeBondTypes(Molecule sourceMol, Molecule targetMol) {

        Substructure3DSearch struc3D = new Substructure3DSearch();
        struc3D.setMolecules(sourceMol, targetMol);
        struc3D.setIgnoreBondType(true);
        struc3D.setIgnoreGeometryMatching(true, 0.0);
        if (struc3D.findFirst()) {
            targetMol.removeAllBonds();
            int[] map = struc3D.getResult();

            int bn = sourceMol.getBondCount();
            for (int i = 0; i < bn; ++i) {
                int a1 = map[sourceMol.indexOf(sourceMol.getBond(i).getAtom1())];
                int a2 = map[sourceMol.indexOf(sourceMol.getBond(i).getAtom2())];
                int t = sourceMol.getBond(i).getType();
                targetMol.add(new MolBond(targetMol.getAtom(a1), targetMol.getAtom(a2), t));
            }

            // Clears this property because the bonds now come from the template rather than from
            // coordinates.
            targetMol.setProperty("anyBondsFromCoords", null);
        } else {
            System.err.println("Match NOT found");
            System.err.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
            System.err.println(sourceMol.toFormat("smiles"));
            System.err.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
            System.err.println(targetMol.toFormat("sdf"));
            System.err.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        }
    }
}
