package beldetia.marvin.io.formats.pdb;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.util.Environment;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 * Defines the residue types (Molecules) for the amino and nucleic acids.
 */
public class PDBResidues {

    public static final String UNKNOWN_RESIDUE = "UNK";
    public static final int UNKNOWN_RESIDUE_TYPE_ID = -1;

    /**
     * The below String XXX_ACIDS contains information about the residues:
     *
     * residue abbreviation, residue name, one-letter code, number of heavy atoms,
     * number of hydrogens, number of bonds, then separated by ':':
     *      heavy atom labels
     *      hydrogen atom labels
     *      bond lists: for each heavy atom in order the labels of its bonded
     *                  partners, lists separated by ',' and terminated by '.'
     *      bond types: only single, double ('-' '=') with default single (no prefix)
     *
     * Example: ALA Alanine A 5 5 11 : C CA N O CB : H HA 1HB 2HB 3HB : =O CA , CB N HA , H ,  , 1HB 2HB 3HB .
     */

    private static final String NUCLEIC_ACIDS =
        "A Adenosine " +
        "A 23 18 42 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N3 N6 N7 N9 O1P O2* O2P O3P O3* " +
        "O4* O5* P : 1H5* 1H6 2HOP 3HOP 2H5* H1* H2 H2* 1H2* 2H2* H3* H4* H5T H5PT 2H6 H8 H3T " +
        "2HO* : O4* C2* N9 H1* , N1 =N3 H2 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , " +
        "C5* O4* H4* , N7 C6 H5T H5PT , O5* 1H5* 2H5* , N6 =N1 , N9 =N7 H8 ,  ,  , 1H6 2H6 ,  , " +
        " , =P , 2HO* , P 2HOP , P 3HOP , H3T ,  , P . " +

        "C Cytidine " +
        "C 21 17 39 : C1* C2 C2* C3* C4 C4* C5 C5* C6 N1 N3 N4 O1P O2 O2* O2P O3P O3* O4* O5* " +
        "P : 1H4 1H5* 2HOP 3HOP 2H4 2H5* H1* H2* 1H2* 2H2* H3* H4* H5 H5T H6 H3T 2HO* : O4* " +
        "C2* N1 H1* , N1 =O2 N3 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , =N3 N4 C5 , C5* O4* H4* , " +
        "=C6 H5 H5T , O5* 1H5* 2H5* , N1 H6 ,  ,  , 1H4 2H4 , =P ,  , 2HO* , P 2HOP , P 3HOP , " +
        "H3T ,  , P . " +

        "G Guanosine " +
        "G 24 17 46 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N2 N3 N7 N9 O1P O2* O2P O3* O3P O4* " +
        "O5* O6 P : 1H2 1H5* 2HOP 3HOP 2H5* H1 H1* H2* 1H2* 2H2* H3* H4* H8 H3T 2HO* 2H2 H5T : " +
        "O4* C2* N9 H1* , N1 N2 =N3 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , C5* O4* " +
        "H4* , N7 C6 , O5* 1H5* 2H5* , =O6 N1 , N9 =N7 H8 , H1 , 1H2 2H2 ,  ,  ,  , =P , 2HO* , " +
        "P 2HOP , H3T , P 3HOP ,  , P H5T . " +

        "I Inosine " +
        "I 23 15 40 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N3 N7 N9 O1P O2* O2P O3* O3P O4* O5* " +
        "O6 P : 1H5* 2HOP 3HOP 2H5* H1 H1* H2 H2* 1H2* 2H2* H3* H4* H8 H3T 2HO* : O4* C2* N9 H1* " +
        ", N1 =N3 H2 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , C5* O4* H4* , N7 C6 , " +
        "O5* 1H5* 2H5* , =O6 N1 , N9 =N7 H8 , H1 ,  ,  ,  , =P , 2HO* , P 2HOP , H3T , P 3HOP ,  " +
        ", P . " +

        "T Thymidine " +
        "T 21 16 37 : C1* C2 C2* C3* C4 C4* C5 C5* C5M C6 N1 N3 O1P O2 O2P O3* O3P O4 O4* O5* P : " +
        "1H2* 1H5* 1H5M 2H5M 2HOP 3HOP 2H5* H1* H3 H3* H4* H6 H3T 2H2 2H2* 3H5M : O4* C2* N1 H1* " +
        ", N1 =O2 N3 , C3* 1H2* 2H2* , C4* O3* H3* , N3 =O4 C5 , C5* O4* H4* , C5M =C6 , O5* 1H5* " +
        "2H5* , 1H5M 2H5M 3H5M , N1 H6 ,  , H3 , =P ,  , P 2HOP , H3T , P 3HOP ,  ,  , P . " +

        "U Uridine " +
        "U 21 13 35 : C1* C2 C2* C3* C4 C4* C5 C5* C6 N1 N3 O1P O2 O2* O2P O3* O3P O4 O4* O5* " +
        "P : 1H5* 2HOP 3HOP 2H5* H1* H3 H3* H4* H5 H6 H3T H2* 2HO* : O4* C2* N1 H1* , N1 =O2 N3 " +
        ", C3* O2* H2* , C4* O3* H3* , N3 =O4 C5 , C5* O4* H4* , =C6 H5 , O5* 1H5* 2H5* , N1 H6 " +
        ",  , H3 , =P ,  , 2HO* , P 2HOP , H3T , P 3HOP ,  ,  , P . " +
        "";

    private static final String AMINO_ACIDS =
        "ALA Alanine " +
        "A 5 5 11 : C CA N O CB : H HA 1HB 2HB 3HB : =O CA , CB N HA , H ,  , 1HB 2HB 3HB . " +

        "ARG Arginine " +
        "R 11 13 24 : C CA N O CB CG CD CZ NE NH1 NH2 : H HA 1HB 2HB 1HG 2HG 1HD 2HD HE 1HH1 " +
        "2HH1 1HH2 2HH2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , NE 1HD 2HD , " +
        "NE -NH1 =NH2 , HE , 1HH1 2HH1 , 1HH2 2HH2 . " +

        "ASN Asparagine " +
        "N 8 6 14 : C CA N O CB CG OD1 ND2 : H HA 1HB 2HB 1HD2 2HD2 : =O CA , CB N HA , H ,  , " +
        "CG 1HB 2HB , =OD1 -ND2 ,  , 1HD2 2HD2 . " +

        "ASP Aspartic_acid " +
        "D 8 6 14 : C CA N O CB CG OD1 OD2 : H HA 1HB 2HB HD1 HD2 : =O CA , CB N HA , H ,  , " +
        "CG 1HB 2HB , =OD1 OD2 , HD1 , HD2 . " +

        "ASX ASP/ASN_ambiguous " +
        "B 8 5 13 : C CA N O CB CG AD1 AD2 : H HA 1HB 2HB HD2 : =O CA , CB N HA , H ,  , CG 1HB " +
        "2HB , =AD1 AD2 ,  , HD2 . " +

        "CYS Cystein " +
        "C 6 5 11 : C CA N O CB SG : H HA 1HB 2HB HG : =O CA , CB N HA , H ,  , SG 1HB 2HB , HG . " +

        "GLN Glutamine " +
        "Q 9 8 17 : C CA N O CB CG CD OE1 NE2 : H HA 1HB 2HB 1HG 2HG 1HE2 2HE2 : =O CA , CB N " +
        "HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , =OE1 -NE2 ,  , 1HE2 2HE2 . " +

        "GLU Glutamic_acid " +
        "E 9 7 16 : C CA N O CB CG CD OE1 OE2 : H HA 1HB 2HB 1HG 2HG HE2 : =O CA , CB N HA , " +
        "H ,  , CG 1HB 2HB , CD 1HG 2HG , =OE1 -OE2 ,  , HE2 . " +

        "GLX GLN/GLU_ambiguous " +
        "Z 9 7 17 : C CA N O CB CG CD AE1 AE2 : H HA 1HB 2HB 1HG 2HG HE2 : =O CA , CB N HA , H " +
        ",  , CG 1HB 2HB , CD 1HG 2HG , =AE1 -AE2 ,  , HE2 . " +

        "GLY Glycine " +
        "G 4 3 6 : C CA N O : H 1HA 2HA : =O CA , N 1HA 2HA , H . " +

        "HIS Histidine " +
        "H 10 8 19 : C CA N O CB CG ND1 CE1 CD2 NE2 : H HA 1HB 2HB HD1 HD2 HE1 HE2 : =O CA , CB " +
        "N HA , H ,  , CG 1HB 2HB , ND1 =CD2 , =CE1 HD1 , NE2 HE1 , NE2 HD2 , HE2 . " +

        "ILE Isoleucine " +
        "I 8 11 19 : C CA N O CB CG1 CG2 CD1 : H HA HB 1HG1 2HG1 1HG2 2HG2 3HG2 1HD1 2HD1 3HD1 " +
        ": =O CA , CB N HA , H ,  , CG1 CG2 HB , CD1 1HG1 2HG1 , 1HG2 2HG2 3HG2 , 1HD1 2HD1 3HD1 " +
        ". " +

        "LEU Leucine " +
        "L 8 11 19 : C CA N O CB CG CD1 CD2 : H HA 1HB 2HB HG 1HD1 2HD1 3HD1 1HD2 2HD2 3HD2 : " +
        "=O CA , CB N HA , H ,  , CG 1HB 2HB , CD1 CD2 HG , 1HD1 2HD1 3HD1 , 1HD2 2HD2 3HD2 . " +

        "LYS Lysine " +
        "K 9 13 22 : C CA N O CB CG CD CE NZ : H HA 1HB 2HB 1HG 2HG 1HD 2HD 1HE 2HE 1HZ 2HZ " +
        "3HZ : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , CE 1HD 2HD , NZ 1HE 2HE , " +
        "1HZ 2HZ 3HZ . " +

        "MET Methionine " +
        "M 8 9 16 : C CA N O CB CG SD CE : H HA 1HB 2HB 1HG 2HG 1HE 2HE 3HE : =O CA , CB N HA , " +
        "H ,  , CG 1HB 2HB , SD 1HG 2HG , CE , 1HE 2HE 3HE . " +

        "PHE Phenylalanine " +
        "F 11 9 21 : C CA N O CB CG CD1 CD2 CE1 CE2 CZ : H HA 1HB 2HB HD1 HD2 HE1 HE2 HZ : =O CA " +
        ", CB N HA , H ,  , CG 1HB 2HB , -CD1 =CD2 , =CE1 HD1 , -CE2 HD2 , CZ HE1 , =CZ HE2 , HZ " +
        ". " +

        "PRO Proline " +
        "P 7 8 16 : C CA N O CB CG CD : H HA 1HB 2HB 1HG 2HG 1HD 2HD : =O CA , CB N HA , H ,  , " +
        "CG 1HB 2HB , CD 1HG 2HG , N 1HD 2HD . " +

        "SER Serine " +
        "S 6 5 10 : C CA N O CB OG : H HA 1HB 2HB HG : =O CA , CB N HA , H ,  , OG 1HB 2HB , HG " +
        ". " +

        "THR Threonine " +
        "T 7 7 14 : C CA N O CB CG2 OG1 : H HA HB HG1 1HG2 2HG2 3HG2 : =O CA , CB N HA , H ,  , " +
        "CG2 OG1 HB , 1HG2 2HG2 3HG2 , HG1 . " +

        "TRP Tryptophan " +
        "W 14 10 23 : C CA N O CB CG CD1 CD2 CE2 CE3 CZ2 CZ3 CH2 NE1 : H HA 1HB 2HB HD1 HE1 " +
        "HE3 HZ2 HZ3 HH2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =CD1 -CD2 , NE1 HD1 , =CE2 " +
        "-CE3 , CZ2 NE1 , =CZ3 HE3 , =CH2 HZ2 , CH2 HZ3 , HH2 , HE1 . " +

        "TYR Tyrosine " +
        "Y 12 9 20 : C CA N O CB CG CD1 CD2 CE1 CE2 CZ OH : H HA 1HB 2HB HD1 HD2 HE1 HE2 HH : " +
        "=O CA , CB N HA , H ,  , CG 1HB 2HB , -CD1 =CD2 , =CE1 HD1 , CE2 HD2 , CZ HE1 , =CZ " +
        "HE2 , -OH , HH . " +

        "VAL Valine " +
        "V 7 9 16 : C CA N O CB CG1 CG2 : H HA HB 1HG1 2HG1 3HG1 1HG2 2HG2 3HG2 : =O CA , CB N " +
        "HA , H ,  , CG1 CG2 HB , 1HG1 2HG1 3HG1 , 1HG2 2HG2 3HG2 . " +
        "";

    // Number of standard residue types.
    private static final int NUCLEIC_ACID_COUNT = 6;
    private static final int AMINO_ACID_COUNT = 22;

    // Maximal number of modified residue types.
    public static final int MAX_MODRES_COUNT = 100;

    // Standard & modified residue types as Molecule instances.
    private static Molecule residues[] = null;

    /* Partial atom charges of the residues. The first dimension
     * is the residue type; the second one is the atom index.
     */
    private static float partialCharge[][] = null;

    // The hashtable maps residue abbreviations from the residue definitions
    // above to residue type identifiers (instances of Integer).
    private static Hashtable residueAbbrevToResidueTypeId = new Hashtable();

    /* Contains unique atom names as keys with instances of Integer
     * as values. The integers are running numbers starting from 1.
     */
    private static Hashtable residueAtomLabelToResidueAtomId = new Hashtable();

    /* The first hashtable temporarily maps the atom labels of the residue being
     * built to atom indices. For every standard & modified residue type there is
     * a hashtable in residueAtomLabelToAtomIndex which maps the residue atom labels
     * to the atom indices in the residue's Molecule. The array is indexed with
     * residue type identifiers.
     */
    private static Hashtable fullResidueAtomLabelToResidueAtomId = null;
    /**
     * Indexed by residue type id and grown together with residues in ensureResidueCapacity, so
     * both arrays always have the same length.
     */
    private static Hashtable residueAtomLabelToAtomIndex[] =
        new Hashtable[128];

    /* Index of atoms that play a role in the polymer bond.
     * For amino acids these are not needed because the polymer bonds are
     * always on atoms 0-1 and 2-3.
     */
    private static int nucleicAcidPolymerAtomIndex[][] =
        new int[NUCLEIC_ACID_COUNT][2];
    /**
     * Indexed by type id minus 28; entry [0] holds the index of atom "C" and [1] the index of atom
     * "N" once those atoms are added.
     */
    private static int modifiedResiduePolymerAtomIndex[][] =
        new int[MAX_MODRES_COUNT][2];

    /* These are temporarily used for building the definitions of the
     * standard & modified residue types.
     */
    private static String abbrev = new String();
    private static String name = new String();
    private static String syn = new String();
    private static int nAtoms = 0;
    private static int nHydrogens = 0;
    private static int nBonds = 0;
    private static Tokenizer tokenizer = null;

    static {
        // Room for 128 type ids: 28 standard ones plus modified residues; ensureResidueCapacity
        // grows this array when more are added.
        residues = new Molecule[128];
        // Add all the standard residue types to the data structures:
        initializeAminoAcids();
        initializeNucleicAcids();
    }

    // *****************************************************************************************
    // ***** Information about residue types *****                             *****************
    // *****************************************************************************************

    /**
     * Finds out whether the given residue is an amino acid.
     * @param residueAbbrev The 3-character abbreviation used in Protein Data Bank.
     * @return true if the given residue is an amino acid, false otherwise.
     */
    public static boolean isAminoAcid(String residueAbbrev) {
        Integer typeId = (Integer) residueAbbrevToResidueTypeId
                .get(residueAbbrev);
        return (typeId != null && typeId.intValue() < 22);
    }

    /**
     * Finds out whether the given residue is a nucleic acid.
     * @param residueAbbrev The 3-character abbreviation used in Protein Data Bank.
     * @return true if the given residue is a nucleic acid, false otherwise.
     */
    public static boolean isNucleicAcid(String residueAbbrev) {
        Integer typeId = (Integer) residueAbbrevToResidueTypeId
                .get(residueAbbrev);
        return (typeId != null && isNucleicAcid(typeId.intValue()));
    }

    /**
     * @param residueTypeId The type of the residue.
     * @return True if the given residue is a nucleic acid, false otherwise.
     */
    private static boolean isNucleicAcid(int residueTypeId) {
        return (22 <= residueTypeId && residueTypeId < 28);
    }

    /**
     * Finds out whether the given residue is one of the registered residues.
     * @param residueAbbrev The 3-character abbreviation used in Protein Data Bank.
     * @return true if the given residue abbreviation is registered, false otherwise.
     */
    public static boolean isStandardResidue(String residueAbbrev) {
        return residueAbbrevToResidueTypeId.containsKey(residueAbbrev);
    }

    /**
     * Finds out whether the given residue is a modified residue.
     * @param residueAbbrev The 3-character abbreviation used in Protein Data Bank.
     * @return true if the given residue is a modified residue, false otherwise.
     */
    public static boolean isModRes(String residueAbbrev) {
        Integer typeId = (Integer) residueAbbrevToResidueTypeId
                .get(residueAbbrev);
        return (typeId != null && typeId.intValue() >= 28);
    }

    /**
     * Finds out whether the given is a modified residue.
     * @param residueTypeId The type of the residue.
     * @return true if the given residue is a modified residue, false otherwise.
     */
    public static boolean isModRes(int residueTypeId) {
        return (residueTypeId >= 28);
    }

    /**
     * Finds out whether a name other than the abbreviation is known for the given
     * residue. Residues are initialized with the abbreviation as their name, so
     * it is enough to compare the name of the residue with the abbreviation.
     * @param residueAbbrev The 3-character abbreviation to be checked.
     * @return true if the residue name differs from the abbreviation, false otherwise.
     */
    public static boolean isStdResKnown(String residueAbbrev) {
        // An unknown abbreviation gives id -1 and makes this index throw
        // ArrayIndexOutOfBoundsException.
        return !residues[getResidueTypeId(residueAbbrev)].getName().equals(
                residueAbbrev);
    }

    // *****************************************************************************************
    // ***** Information about specific residues *****                         *****************
    // *****************************************************************************************

    /**
     * Returns the residue type id that corresponds to a residue abbreviation.
     * The returned type id can be used as an argument of the below methods
     * to obtain detailed information about the given residue.
     * @param residueAbbrev The 3-character abbreviation used in Protein Data Bank.
     * @return The unique type identifier for the given residue, or -1 if unknown.
     */
    public static int getResidueTypeId(String residueAbbrev) {
        Integer typeId = (Integer) residueAbbrevToResidueTypeId
                .get(residueAbbrev);
        return (typeId != null ? typeId.intValue() : UNKNOWN_RESIDUE_TYPE_ID);
    }

    /**
     * Gets the name of the given residue type.
     * @param residueTypeId The type of the residue.
     * @return The name of the given residue.
     */
    public static String getResidueName(int residueTypeId) {
        return residues[residueTypeId].getName();
    }

    /**
     * Gets the index of an atom in the given residue type by its label. If the
     * label is not found directly, a standardized form of it is tried.
     * The index is the atom index within the Molecule which represents the
     * residue atoms and bonds. This method returns -1 if the given label is
     * not found in the given residue.
     * @param residueTypeId The type of the residue.
     * @param atomLabel The original atom label of the atom.
     * @return The index of the atom with the given label in the residue definition.
     */
    public static int getResidueAtomIndex(int residueTypeId, String atomLabel) {
        Object index = residueAtomLabelToAtomIndex[residueTypeId]
                .get(atomLabel);
        if (index == null) {
            String standardLabel = standardizeAtomName(residueTypeId, atomLabel);
            index = residueAtomLabelToAtomIndex[residueTypeId]
                    .get(standardLabel);
        }
        if (index == null)
            return -1;
        else
            return ((Integer) index).intValue();
    }

    /* Some atom labels are not exactly identical to those defined in PDBResidues.
     * The standardization does these changes in the atom labels:
     * T to P, T to * and A to M (only for the nucleic acids)
     * a trailing ' to * (for all residues)
     */
    private static String standardizeAtomName(int residueTypeId,
            String atomLabel) {
        // If we work with a nucleid acid check if we have to change the atom label:
        if (isNucleicAcid(residueTypeId)) {
            // For nucleic acids a trailing 'T' is tried first as 'P', then as '*'. replace changes
            // every 'T' in the label, not only the last one.
            if (atomLabel.endsWith("T")) {
                // First check if we have to replace T with P:
                String pLabel = atomLabel.replace('T', 'P');
                if (residueAtomLabelToAtomIndex[residueTypeId].get(pLabel) != null)
                    return pLabel;
                // If it was not P then check if T has to be replaced with *:
                String starLabel = atomLabel.replace('T', '*');
                if (residueAtomLabelToAtomIndex[residueTypeId].get(starLabel) != null)
                    return starLabel;
            }
            // For nucleic acids a trailing 'A' is tried as 'M'; again every 'A' in the label is
            // replaced.
            if (atomLabel.endsWith("A")) {
                // Check if we have to replace A with M:
                String mLabel = atomLabel.replace('A', 'M');
                if (residueAtomLabelToAtomIndex[residueTypeId].get(mLabel) != null)
                    return mLabel;
            }
        }
        // An empty label throws StringIndexOutOfBoundsException here. Only when this last step
        // applies is the result returned without checking the table.
        if (atomLabel.charAt(atomLabel.length() - 1) == '\'')
            return atomLabel.replace('\'', '*');
        // Return the original atom label if it does not have to be changed.
        else
            return atomLabel;
    }

    /**
     * @param residueTypeId The type of the residue.
     * @return The total number of atoms in the residue definition.
     */
    public static int getResidueAtomCount(int residueTypeId) {
        return residues[residueTypeId].getAtomCount();
    }

    /**
     * @param residueTypeId The type of the residue.
     * @return The number of heavy atoms in the residue definition.
     */
    public static int getResidueHeavyAtomCount(int residueTypeId) {
        Molecule molecule = residues[residueTypeId];
        // The hydrogens must follow the heavy atoms!
        return (molecule.getAtomCount() - molecule.getExplicitHcount());
    }

    /**
     * @param residueTypeId The type of the residue.
     * @return The number of hydrogen atoms among the atoms in the residue.
     */
    public static int getResidueHydrogenCount(int residueTypeId) {
        return residues[residueTypeId].getExplicitHcount();
    }

    /**
     * Gets the definition of the given residue type as a Molecule.
     * @param residueTypeId The type of the residue.
     * @return The given residue represented by a Molecule.
     */
    public static Molecule getResidue(int residueTypeId) {
        return residues[residueTypeId];
    }

    /**
     * Gets the atom type of the given residue atom.
     * @param residueTypeId The type of the residue.
     * @param atomIndex The index of the atom in the residue definition.
     * @return The atomic number of the given atom.
     */
    public static int getResidueAtomType(int residueTypeId, int atomIndex) {
        return residues[residueTypeId].getAtom(atomIndex).getAtno();
    }

    /**
     * Creates an identifier for an atom of the residue in the form
     * "<atom label> <residue name>-<residue number><chain ID>".
     * @param atomIndex Residue-specific atom index (an index in the Molecule representing
     *        the definition of this residue)
     * @param residueNumber Number of the residue.
     * @param chainId Identifier of the chain.
     * @param residueTypeId The type of the residue.
     * @return The residue atom identifier, for example "HD1 HIS-35A"
     */
    public static String getResidueAtomLabel(int atomIndex, int residueNumber,
            char chainId, int residueTypeId) {
        Molecule molecule = residues[residueTypeId];
        return (molecule.getAtom(atomIndex).getExtraLabel() + " "
                + molecule.getName() + "-" + residueNumber + chainId);
    }

    /**
     * Gets the name of the given residue atom.
     * @param residueTypeId The type of the residue.
     * @param atomIndex The index of the atom in the residue definition.
     * @return The name of the given atom.
     */
    public static String getResidueAtomName(int residueTypeId, int atomIndex) {
        return residues[residueTypeId].getAtom(atomIndex).getExtraLabel();
    }

    /**
     * Finds out whether the specified atom is a hydrogen atom or not.
     * @param residueTypeId The type of the residue.
     * @param atomIndex The index of the atom in the residue definition.
     * @return true if the specified atom is hydrogen, false if it is a heavy atom.
     */
    public static boolean isHydrogen(int residueTypeId, int atomIndex) {
        // The hydrogens follow the heavy atoms!
        Molecule molecule = residues[residueTypeId];
        // Heavy atoms come first and hydrogens last in every residue molecule, so the hydrogen
        // block starts at atom count minus hydrogen count.
        return (atomIndex >= molecule.getAtomCount()
                - molecule.getExplicitHcount());
    }

    /**
     * @param residueTypeId The type of the residue.
     * @param linkIndex The index of the link on the given residue.
     * @return The atom type of the atom that should have a polymer link.
     */
    public static int getPolymerAtomType(int residueTypeId, int linkIndex) {
        if (residueTypeId < 22) {
            // Amino acid polymer atoms are fixed: link 1 is atom 0 (C, atomic number 6) and link 2
            // is atom 2 (N, atomic number 7).
            return (linkIndex == 1 ? 6 : 7);
        } else if ((residueTypeId < 28)) {
            return (residues[residueTypeId].getAtom(nucleicAcidPolymerAtomIndex[residueTypeId
                    - 22][linkIndex - 1])).getAtno();
        } else {
            // Subtracting 22 and 6 maps type id 28 to row 0 of the modified residue table.
            return (residues[residueTypeId].getAtom(modifiedResiduePolymerAtomIndex[residueTypeId
                    - 22 - 6][linkIndex - 1])).getAtno();
        }
    }

    /**
     * @param residueTypeId The type of the residue.
     * @param linkIndex The index of the link on the given residue.
     * @return The index of the residue-internal atom that should have a polymer link.
     */
    public static int getPolymerAtomIndex(int residueTypeId, int linkIndex) {
        if (residueTypeId < 22) {
            return (linkIndex == 1 ? 0 : 2);
        } else if ((residueTypeId < 28)) {
            return nucleicAcidPolymerAtomIndex[residueTypeId - 22][linkIndex - 1];
        } else {
            return modifiedResiduePolymerAtomIndex[residueTypeId - 22 - 6][linkIndex - 1];
        }
    }

    /**
     * @param residueTypeId The type of the residue.
     * @return The index of the residue-internal atom which is the neighbor
     *         of the polymer-path atom.
     */
    public static int getPolymerAtomNeighborIndex(int residueTypeId) {
        // Atom 1 is CA in every amino acid definition and atom 3 is C3* in every nucleic acid
        // definition.
        return (residueTypeId < 22 ? 1 : 3);
    }

    /**
     * @param residueTypeId The type of the residue.
     * @param atomIndex The index of the atom in the residue definition.
     * @return The number of hydrogen atoms that are bonded to the given atom.
     */
    public static int getHydrogenCountOfAtom(int residueTypeId, int atomIndex) {
        return (residues[residueTypeId].getAtom(atomIndex).getExplicitHcount());
    }

    /**
     * Gets one of the explicit hydrogen atoms bonded to the given atom.
     * @param residueTypeId The type of the residue.
     * @param atomIndex The index of the atom in the residue definition.
     * @param hydrogenOrdinal The ordinal number of the hydrogen atom (counting starts with 0).
     * @return The residue-internal index of the given hydrogen atom, or -1 if not found.
     */
    public static int getHydrogenIndex(int residueTypeId, int atomIndex,
            int hydrogenOrdinal) {
        Molecule molecule = residues[residueTypeId];
        MolAtom atom = molecule.getAtom(atomIndex);
        int explicitHcount = atom.getExplicitHcount();
        for (int bondIndex = 0; bondIndex < atom.getBondCount(); bondIndex++) {
            MolAtom atom1 = (atom.getBond(bondIndex)).getAtom1();
            MolAtom atom2 = (atom.getBond(bondIndex)).getAtom2();
            // The neighbor is the bond's other end, found by comparing molecule indices instead of
            // object identity.
            MolAtom neighborAtom = (molecule.indexOf(atom) == molecule
                    .indexOf(atom1) ? atom2 : atom1);
            // Check if the other atom of the bond is a hydrogen atom:
            if (neighborAtom.getAtno() != 1)
                continue;
            // Once the ordinal reaches or exceeds the atom's explicit hydrogen count, the current
            // hydrogen is returned instead of -1, so an out-of-range ordinal yields some bonded
            // hydrogen whenever one exists.
            if (hydrogenOrdinal == 0 || explicitHcount <= hydrogenOrdinal)
                return molecule.indexOf(neighborAtom);
            else
                hydrogenOrdinal--;
        }
        // No matching hydrogen atom was found:
        return -1;
    }

    /**
     * Gets one of the explicit hydrogen atoms bonded to the given atom.
     * @param residueTypeId The type of the residue.
     * @param atomIndex The index of the atom in the residue definition.
     * @param hydrogenOrdinal The ordinal number of the hydrogen atom (counting starts with 0).
     * @return The PDB-like label of the given hydrogen atom, or null if not found.
     */
    public static String getHydrogenOfAtom(int residueTypeId, int atomIndex,
            int hydrogenOrdinal) {
        Molecule molecule = residues[residueTypeId];
        MolAtom atom = molecule.getAtom(atomIndex);
        int explicitHcount = atom.getExplicitHcount();
        for (int bondIndex = 0; bondIndex < atom.getBondCount(); bondIndex++) {
            MolAtom atom1 = (atom.getBond(bondIndex)).getAtom1();
            MolAtom atom2 = (atom.getBond(bondIndex)).getAtom2();
            MolAtom neighborAtom = (molecule.indexOf(atom) == molecule
                    .indexOf(atom1) ? atom2 : atom1);
            // Check if the other atom of the bond is a hydrogen atom:
            if (neighborAtom.getAtno() != 1)
                continue;
            // Same rule as in getHydrogenIndex: an ordinal at or above the hydrogen count returns
            // the current hydrogen's label, not null.
            if (hydrogenOrdinal == 0 || explicitHcount <= hydrogenOrdinal)
                return neighborAtom.getExtraLabel();
            else
                hydrogenOrdinal--;
        }
        // No matching hydrogen atom was found:
        return null;
    }

    /**
     * @param residueTypeId The type of the residue.
     * @param atomIndex The index of the atom in the residue definition.
     * @return The partial charge of the given atom, or 0 if it is not known.
     */
    public static float getPartialAtomCharge(int residueTypeId, int atomIndex) {
        // Returns 0 when charges were never read, the residue has no entries, or the index is past
        // the array, so callers need no separate check.
        return (partialCharge != null && partialCharge.length > residueTypeId && partialCharge[residueTypeId] != null && partialCharge[residueTypeId].length > atomIndex) ? partialCharge[residueTypeId][atomIndex]
                : 0.0f;
    }

    /**
     * @param residueTypeId The type of the residue.
     * @param atomIndex The index of the atom/hydrogen in the residue definition.
     * @return The cumulative partial charge of the given atom and its bonded
     *         explicit hydrogens, or 0 if it is not known.
     */
    public static float getCummulatedPartialAtomCharge(int residueTypeId,
            int atomIndex) {
        if (partialCharge != null && partialCharge.length > residueTypeId
                && partialCharge[residueTypeId] != null
                && partialCharge[residueTypeId].length > atomIndex) {
            float charge = partialCharge[residueTypeId][atomIndex];
            Molecule molecule = residues[residueTypeId];
            MolAtom atom = molecule.getAtom(atomIndex);
            atom.getExplicitHcount();
            for (int bondIndex = 0; bondIndex < atom.getBondCount(); bondIndex++) {
                MolAtom atom1 = (atom.getBond(bondIndex)).getAtom1();
                MolAtom atom2 = (atom.getBond(bondIndex)).getAtom2();
                MolAtom neighborAtom = (molecule.indexOf(atom) == molecule
                        .indexOf(atom1) ? atom2 : atom1);
                // Check if the other atom of the bond is a hydrogen atom:
                if (neighborAtom.getAtno() != 1)
                    continue;
                // Each bonded hydrogen's charge is added to the heavy atom's own; a hydrogen
                // without a charge entry adds 0.
                charge += partialCharge[residueTypeId][molecule.indexOf(neighborAtom)];
            }
            return charge;
        } else
            return 0.0f;
    }

    // *****************************************************************************************
    // ***** Modified residues *****                                           *****************
    // Only the following methods should directly modify the contents of data structures:
    // *****************************************************************************************

    /**
     * This method defines a new modified residue specifying only its abbreviation.
     * @param residueAbbrev The label that is used in the HETATM lines as residue name.
     * @return The type identifier of the added modified residue.
     */
    public static int addModRes(String residueAbbrev) {
        if (!residueAbbrevToResidueTypeId.containsKey(residueAbbrev)) {
            // The new id is 28 plus the number of registered abbreviations, which already counts
            // the 28 standard residues, so the first modified residue gets 56, not 28, and ids
            // 28-55 stay unused.
            int residueTypeId = 28 + residueAbbrevToResidueTypeId.size();
            // Must run before the arrays are written below, since the id may exceed the current
            // array length.
            ensureResidueCapacity(residueTypeId);
            // Define the new modified residue by only setting its abbreviation:
            residueAbbrevToResidueTypeId.put(residueAbbrev, new Integer(
                    residueTypeId));
            // Note: fullResidueAtomLabelToResidueAtomId is not needed here
            residueAtomLabelToAtomIndex[residueTypeId] = new Hashtable();
            // Create the residue that will be set up with new atoms by addModResAtom(...):
            residues[residueTypeId] = new Molecule();
            // The name starts equal to the abbreviation; isStdResKnown relies on this to tell
            // whether addModResName set a real name.
            residues[residueTypeId].setName(residueAbbrev);
            return residueTypeId;
        } else
            return ((Integer) residueAbbrevToResidueTypeId.get(residueAbbrev))
                    .intValue();
    }

    /**
     * Grows the arrays indexed by residue type identifiers so that they can hold
     * the given residue type.
     * @param residueTypeId The type identifier that has to fit into the arrays.
     */
    private static void ensureResidueCapacity(int residueTypeId) {
        if (residueTypeId >= residues.length) {
            int newLength = Math.max(residueTypeId + 1, residues.length * 2);
            Molecule[] newResidues = new Molecule[newLength];
            System.arraycopy(residues, 0, newResidues, 0, residues.length);
            residues = newResidues;
            Hashtable[] newIndex = new Hashtable[newLength];
            System.arraycopy(residueAtomLabelToAtomIndex, 0, newIndex, 0,
                    residueAtomLabelToAtomIndex.length);
            residueAtomLabelToAtomIndex = newIndex;
        }
        // Modified residue slots start at type id 28; with ids from addModRes the first slot used
        // is 28, and lower slots stay zero.
        int modResIndex = residueTypeId - 22 - 6;
        if (modResIndex >= modifiedResiduePolymerAtomIndex.length) {
            int[][] newPolymer = new int[Math.max(modResIndex + 1,
                    modifiedResiduePolymerAtomIndex.length * 2)][2];
            System.arraycopy(modifiedResiduePolymerAtomIndex, 0, newPolymer, 0,
                    modifiedResiduePolymerAtomIndex.length);
            modifiedResiduePolymerAtomIndex = newPolymer;
        }
    }

    /**
     * This method assigns a more complete name to a modified residue given by its PDB
     * residue abbreviation.
     * @param residueAbbrev The label that is used in the HETATM lines as residue name.
     * @param residueName The full name of the modified residue.
     * @return The type identifier of the modified residue.
     */
    public static int addModResName(String residueAbbrev, String residueName) {
        if (!residueAbbrevToResidueTypeId.containsKey(residueAbbrev)) {
            addModRes(residueAbbrev);
        }
        int residueTypeId = ((Integer) residueAbbrevToResidueTypeId
                .get(residueAbbrev)).intValue();
        // Define the name of the new modified residue:
        residues[residueTypeId].setName(residueName);
        return residueTypeId;
    }

    /**
     * This method adds a new atom to a modified residue. If there was no
     * modified residue with this abbreviation then it is added.
     * @param residueAbbrev The 3-character abbreviation used in Protein Data Bank.
     * @param atomLabel The label of the atom to be added to the residue.
     * @param elementSymbol Symbol of the chemical element of the atom to be added.
     * @return The index of the added atom, or -1 if an atom with this label already exists.
     */
    public static int addModResAtom(String residueAbbrev, String atomLabel,
            String elementSymbol) {
        // If there is no such modified residue then add a new one:
        if (!residueAbbrevToResidueTypeId.containsKey(residueAbbrev)) {
            addModRes(residueAbbrev);
        }
        // Get the type identifier of the modified residue:
        int residueTypeId = ((Integer) residueAbbrevToResidueTypeId
                .get(residueAbbrev)).intValue();
        Molecule molecule = residues[residueTypeId];
        // Check if an atom with this label exists:
        if (findModResAtom(molecule, residueTypeId, atomLabel) == -1) {
            // Create the new atom:
            MolAtom atom = createAtom(getAtomType(elementSymbol.charAt(0)),
                    atomLabel, residueTypeId);
            // Add the new atom to the Molecule:
            molecule.add(atom);
            // Register that an atom with this label can be found at this index:
            int atomIndex = molecule.indexOf(atom);
            residueAtomLabelToAtomIndex[residueTypeId].put(atomLabel,
                    new Integer(atomIndex));
            // Update the table that associates polymer path atoms to Molecule atoms:
            if (atomLabel.equals("C"))
                modifiedResiduePolymerAtomIndex[residueTypeId - 22 - 6][0] = atomIndex;
            if (atomLabel.equals("N"))
                modifiedResiduePolymerAtomIndex[residueTypeId - 22 - 6][1] = atomIndex;
            return atomIndex;
        }
        return -1;
    }

    /**
     * This method adds a new atom to a modified residue. If there was no
     * modified residue with this abbreviation then it is added.
     * @param residueAbbrev The 3-character abbreviation used in Protein Data Bank.
     * @param atomLabel The label of the atom to be added to the residue.
     * @param elementSymbol Symbol of the chemical element of the atom to be added.
     * @param x X coordinate of the added atom.
     * @param y Y coordinate of the added atom.
     * @param z Z coordinate of the added atom.
     * @return The index of the added atom, or -1 if an atom with this label already exists.
     */
    public static int addModResAtom(String residueAbbrev, String atomLabel,
            String elementSymbol, float x, float y, float z) {
        // Add the new atom:
        int addModResAtom = addModResAtom(residueAbbrev, atomLabel, elementSymbol);
        // Populate this atom with 3D coordinates:
        if (addModResAtom != -1) {
            // Get the type identifier of the modified residue:
            int residueTypeId = ((Integer) residueAbbrevToResidueTypeId
                    .get(residueAbbrev)).intValue();
            Molecule molecule = residues[residueTypeId];
            // Set the 3D position of the new atom:
            molecule.getAtom(addModResAtom).setX(x);
            molecule.getAtom(addModResAtom).setY(y);
            molecule.getAtom(addModResAtom).setZ(z);
        }
        return addModResAtom;
    }

    /**
     * This method adds a new bond to a modified residue.
     * @param residueAbbrev The 3-character abbreviation used in Protein Data Bank.
     * @param atomIndex1 The atom index of the 1st atom of the bond to be added to the residue.
     * @param atomIndex2 The atom index of the 2nd atom of the bond to be added to the residue.
     */
    public static void addModResBond(String residueAbbrev, int atomIndex1,
            int atomIndex2) {
        // Get the type identifier of the modified residue:
        int residueTypeId = ((Integer) residueAbbrevToResidueTypeId
                .get(residueAbbrev)).intValue();
        Molecule molecule = residues[residueTypeId];
        // Indices past the current atom count are ignored without error; negative indices are not
        // checked.
        if (molecule != null && atomIndex1 < molecule.getAtomCount()
                && atomIndex2 < molecule.getAtomCount()) {
            MolAtom atom1 = molecule.getAtom(atomIndex1);
            MolAtom atom2 = molecule.getAtom(atomIndex2);
            molecule.add(new MolBond(atom1, atom2));
        }
    }

    /**
     * Searches an atom with the given label in a modified residue.
     * @param molecule The Molecule representation of the definition of the residue.
     * @param residueTypeId The type identifier of the modified residue.
     * @param atomLabel The label of the atom to be found in the residue.
     * @return The atom index of the atom to be found, or -1 if the atom was not found.
     */
    private static int findModResAtom(Molecule molecule, int residueTypeId,
            String atomLabel) {
        Integer index = ((Integer) residueAtomLabelToAtomIndex[residueTypeId]
                .get(atomLabel));
        return (index == null) ? -1 : index.intValue();
    }

    /**
     * This method completes all the modified residues that have atoms without any bonds
     * by creating their bonds with MacroMolecule.BondMaker.
     */
    public static void completeModifiedResidues() {
        MacroMolecule.BondMaker fixer = new MacroMolecule.BondMaker();
        fixer.setFixBondTypes(true);
        // i runs from 28 for as many steps as there are registered abbreviations, covering ids 28
        // up to 28 + size - 1, which includes the ids addModRes assigns; empty slots are null and
        // skipped.
        for (int i = 28, init = 0; init < residueAbbrevToResidueTypeId.size(); init++, i++) {
            // Only residues with no bonds at all get bonds generated, so one explicit
            // addModResBond call keeps BondMaker from touching a residue.
            if (residues[i] != null && residues[i].getBondCount() == 0) {
                fixer.setMolecule(residues[i]);
                // The slot is replaced by the molecule BondMaker returns; the residue's label
                // table still refers to indices in the old molecule.
                residues[i] = fixer.getFixed();
            }
        }
    }

    // *****************************************************************************************
    // ***** Initialize the definitions of residues. *****                     *****************
    // The Molecule instances are built up first with atoms, then with bonds.  *****************
    // *****************************************************************************************

    /**
     * Initializes the structure with the standard amino acid types.
     */
    private static void initializeAminoAcids() {
        tokenizer = new Tokenizer(AMINO_ACIDS);
        for (int i = 0; i < 22; i++) {
            // Initialize data to start reading:
            fullResidueAtomLabelToResidueAtomId = new Hashtable();
            // Read and build amino acid number i:
            residues[i] = buildResidue(residueAbbrevToResidueTypeId);
            // Save the hashtable that maps the atom labels to atom indices:
            residueAtomLabelToAtomIndex[i] = fullResidueAtomLabelToResidueAtomId;
        }
    }

    /**
     * Initializes the structure with the standard nucleic acid types.
     */
    private static void initializeNucleicAcids() {
        tokenizer = new Tokenizer(NUCLEIC_ACIDS);
        for (int i = 0; i < NUCLEIC_ACID_COUNT; i++) {
            // Initialize data to start reading:
            fullResidueAtomLabelToResidueAtomId = new Hashtable();
            // Read and build nucleic acid number i:
            Molecule molecule = buildResidue(
                    residueAbbrevToResidueTypeId);
            residues[22 + i] = molecule;
            // Save the hashtable that maps the atom labels to atom indices:
            residueAtomLabelToAtomIndex[22 + i] = fullResidueAtomLabelToResidueAtomId;
            // Get the atoms that take part in the polymer bonds:
            // - the last heavy atom (P), and:
            nucleicAcidPolymerAtomIndex[i][1] = molecule.getAtomCount()
                    - molecule.getExplicitHcount() - 1;
            // - the atom with name "O3*":
            nucleicAcidPolymerAtomIndex[i][0] = findO3(molecule);
        }
    }

    /**
     * Searches for the O3* atom in the Molecule that represents a nucleic acid.
     * @param molecule The Molecule whose atoms will be scanned.
     * @return The atom index of the atom with the name "O3*".
     * @throws RuntimeException if there is no such atom.
     */
    private static int findO3(Molecule molecule) {
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            if (molecule.getAtom(i).getExtraLabel().equals("O3*")) {
                return i;
            }
        }
        asser(false);
        return -1;
    }

    /**
     * Builds up one residue type.
     * @param typeIds Keeps for each residue its type id. This is not used
     *        for the Modified Residues.
     * @return The Molecule that represents this residue type.
     */
    private static Molecule buildResidue(Hashtable typeIds) {
        readHeader();
        // Set the residue-level data:
        int typeId = typeIds.size();
        // Store the residue in the hashtable that associates abbreviations with types:
        typeIds.put(abbrev, new Integer(typeId));
        // The capacity hints come from the header counts; nAtoms is the heavy atom count,
        // nHydrogens the hydrogen count.
        Molecule molecule = new Molecule(null, nAtoms + nHydrogens, nBonds);
        molecule.setName(abbrev);
        // Read the atoms of the residue:
        addAtoms(molecule, typeId);
        // Read the bonds between the atoms of the residue:
        addBonds(molecule);
        return molecule;
    }

    /**
     * Reads the header of the residue description.
     */
    private static void readHeader() {
        // The header is six tokens and then ':'; residue names use '_' instead of spaces because
        // the tokenizer splits on whitespace.
        abbrev = tokenizer.nextToken(); // Residue Abbreviation
        name = tokenizer.nextToken(); // Name
        syn = tokenizer.nextToken(); // One-letter code
        nAtoms = Integer.parseInt(tokenizer.nextToken()); // Number of Atoms
        nHydrogens = Integer.parseInt(tokenizer.nextToken()); // Number of Hydrogens
        nBonds = Integer.parseInt(tokenizer.nextToken()); // Number of Bonds
        tokenizer.nextToken(); // ':' Symbol
    }

    /**
     * Reads and adds all the atoms (without bonds) to the residue.
     * @param molecule The molecule to which the atoms should be added.
     */
    private static void addAtoms(Molecule molecule, int residueTypeId) {
        // Initialize those variables that will be used for reading the atoms:
        MolAtom atom;
        String token;
        // Add the heavy atoms, then the hydrogens:
        for (int i = 0; i < nAtoms; i++) {
            // Read a new MolAtom from the input stream:
            atom = readAtom(residueTypeId);
            // Add the new atom to the Molecule class:
            molecule.add(atom);
            // Register that an atom with this label can be found at this index:
            token = tokenizer.getToken();
            fullResidueAtomLabelToResidueAtomId.put(token, new Integer(
                    molecule.indexOf(atom)));
        }
        // The separator after the heavy atoms must be present, otherwise the header counts do not
        // match the label list and initialization throws.
        asser(tokenizer.nextToken().equals(":")); // ':' Symbol
        for (int i = 0; i < nHydrogens; i++) {
            // Read a new MolAtom from the input stream:
            atom = readHydrogen(residueTypeId);
            // Add the new atom to the Molecule class:
            molecule.add(atom);
            // Register that an atom with this label can be found at this index:
            token = tokenizer.getToken();
            fullResidueAtomLabelToResidueAtomId.put(token, new Integer(
                    molecule.indexOf(atom)));
        }
        asser(tokenizer.nextToken().equals(":")); // ':' Symbol
    }

    /**
     * Reads and adds all the bonds between the atoms to the residue.
     * @param molecule The molecule to which the bonds should be added.
     */
    private static void addBonds(Molecule molecule) {
        MolBond bond;
        int i = 0;
        // Bond lists are consumed one per heavy atom in definition order, so list i belongs to
        // atom i; an empty list ", ," still advances i. The loop stops at the "." read by readBond
        // or after nAtoms lists.
        while (!(tokenizer.getToken()).equals(".") && i < nAtoms) {
            // Read a new MolBond from the input stream, or null:
            bond = readBond(molecule, i);
            while (bond != null) {
                // Add the new bond to the Molecule class:
                molecule.add(bond);
                // Read a new MolBond from the input stream, or null:
                bond = readBond(molecule, i);
            }
            i++;
        }
        asser(tokenizer.getToken().equals("."));
    }

    /**
     * Reads one atom from the definition (without bonds to other atoms).
     * @param residueTypeId The type identifier of the residue to which the atom belongs.
     * @return The MolAtom generated using the information read.
     */
    private static MolAtom readAtom(int residueTypeId) {
        String token = tokenizer.nextToken();
        asser(!token.equals(":")); // avoid reading beyond the list of atoms (':' Symbol)
        // Parse the atom label and create an atom with the corresponding type:
        int atomType = getAtomType(token.charAt(0));
        asser(atomType != -1);
        // The label passed on drops the element letter, so "CA" is registered as "A" and plain "C"
        // as the empty string, which extendResidueAtomLabels never gives an id.
        MolAtom atom = createAtom(atomType, token.substring(1), residueTypeId);
        // createAtom already set the shortened label; this overwrites it with the full token so
        // getExtraLabel returns "CA", not "A".
        atom.setExtraLabel(token); // Store the Protein Data Bank label of the atom
        return atom;
    }

    private static int getAtomType(char symbol) {
        switch (symbol) {
        case 'C':
            return 6;
        case 'N':
            return 7;
        case 'O':
            return 8;
        case 'S':
            return 16;
        case 'P':
            return 15;
        // Labels such as AD1 and AE2 in the ambiguous ASX and GLX definitions are read as oxygen.
        case 'A':
            return 8;
        default:
            // Every other first character, including 'H' and digits, maps to hydrogen, so
            // readAtom's check against -1 can never fail.
            return 1;
        }
    }

    /**
     * Reads one hydrogen atom from the residue definition.
     * @param residueTypeId The type identifier of the residue to which the atom belongs.
     * @return The MolAtom generated using the information read.
     */
    private static MolAtom readHydrogen(int residueTypeId) {
        String token = tokenizer.nextToken();
        asser(!token.equals(":")); // ':' Symbol found in the residue description
        char firstChar = token.charAt(0);
        // A label starting with 'H' gives prefix 0; otherwise the first character must be a digit
        // 1-3, as in "1HB". Any other first character yields a value outside 0..3 and fails the
        // check below.
        int prefixDigit = (firstChar == 'H' ? 0 : firstChar - '0');
        asser(0 <= prefixDigit && prefixDigit <= 3);
        // Labels either start with 'H' or with a digit 1-3 followed by 'H':
        asser(prefixDigit == 0 || (prefixDigit != 0 && token.charAt(1) == 'H'));
        // The residue atom id label keeps the digit prefix and drops the 'H', so "1HB" maps to
        // "1B" and "HA" maps to "A".
        MolAtom atom = createAtom(1, ((prefixDigit == 0 ? ""
                : Integer.toString(prefixDigit)) + token.substring((prefixDigit == 0 ? 1
                : 2))), residueTypeId);
        atom.setExtraLabel(token); // Store the Protein Data Bank label of the atom
        return atom;
    }

    /**
     * Reads one bond from the residue definition.
     * @param molecule The molecule to be modified by the new bond.
     * @param atomIndex Index of the first atom in the new bond.
     * @return The MolBond generated using the information read, or null at the end of the list.
     */
    private static MolBond readBond(Molecule molecule, int atomIndex) {
        String token = tokenizer.nextToken();
        if (token.equals(",") || token.equals(".")) {
            return null;
        } else {
            // Get the index of the other atom that defines the bond:
            String labelName = ((token.charAt(0) == '-' || token.charAt(0) == '=') ? token
                    .substring(1)
                    : token);
            // Labels are looked up in the table of the residue being built, so a bond may name an
            // atom listed after the current one; a label absent from that table makes get return
            // null and the unboxing throws NullPointerException.
            int otherAtomIndex = ((Integer) fullResidueAtomLabelToResidueAtomId
                    .get(labelName)).intValue();
            // Get the order of the bond from the prefix: '=' means double,
            // '-' or no prefix means single:
            int order = (token.charAt(0) == '-' ? 1 : token.charAt(0) == '=' ? 2
                    : 1);
            return new MolBond(molecule.getAtom(atomIndex), molecule
                    .getAtom(otherAtomIndex), order);
        }
    }

    /**
     * This method creates a new atom and assigns it the residue atom identifier
     * that belongs to its label.
     * @param atomType The type of the new atom (as the atom number in the periodic table).
     * @param label The label of the atom.
     * @param residueTypeId The type identifier of the residue to which the atom belongs.
     * @return A new MolAtom instance with the given properties.
     */
    private static MolAtom createAtom(int atomType, String label,
            int residueTypeId) {
        MolAtom atom = new MolAtom(atomType);
        extendResidueAtomLabels(label);
        Integer id = ((Integer) residueAtomLabelToResidueAtomId.get(label));
        if (id != null)
            atom.setResidueAtomId(id.intValue());
        atom.setResidueType(residueTypeId);
        atom.setExtraLabel(label);
        return atom;
    }

    /**
     * If necessary, this method associates the atom names of the new atom to a
     * new integer identifier. This ensures that every atom will have a unique ID.
     * @param label The label of the new atom.
     */
    private static void extendResidueAtomLabels(String label) {
        // Ids start at 1 and grow by one per new label; the empty label never gets an id, so such
        // atoms keep their default residue atom id.
        if (label.length() > 0
                && !residueAtomLabelToResidueAtomId.containsKey(label)) {
            Integer id = new Integer(residueAtomLabelToResidueAtomId.size() + 1);
            residueAtomLabelToResidueAtomId.put(label, id);
        }
    }

    // *****************************************************************************************
    // ***** Read partial atom charges for the residues *****                  *****************
    // *****************************************************************************************

    /**
     * This method reads the partial atom charges from the resource
     * file named Residues.txt.
     */
    public static void readPartialCharges() {
        String token;
        // One slot per residue type at the time of reading; residues added later fall outside and
        // get 0 from the getters.
        partialCharge = new float[residues.length][];
        // Read the partial charges:
        try {
            InputStream chargeInputStream = Environment.getResourceAsStream(
                    PDBResidues.class, "/beldetia/Residues.txt");
            PositionedInputStream pis = new PositionedInputStream(
                    chargeInputStream);
            token = pis.readLine();
            while (token != null) {
                // An empty line throws StringIndexOutOfBoundsException here, and so does a data
                // line shorter than 28 characters at the substring calls.
                if ((token.charAt(0)) != '!') { // Skip comments
                    // Fixed columns: atom name in 0-2, residue name in 4-6, charge in 20-27.
                    addAtomPartialCharge(token.substring(0, 3), token
                            .substring(4, 7), Float.valueOf(token.substring(20,
                            28)).floatValue());
                    // The other columns of the file are ignored
                }
                token = pis.readLine();
            }
            pis.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            System.err
                    .println("File Residues.txt is not found or is not readable.");
        } catch (IOException ex) {
            System.err.println("File Residues.txt is not readable.");
        }
    }

    /**
     * This method adds the partial charge of an atom to the data structures.
     * @param atomName Label of the atom.
     * @param residueName Label of the residue to which the atom belongs.
     * @param charge Partial atom charge read from the resource file.
     */
    private static void addAtomPartialCharge(String atomName,
            String residueName, float charge) {
        int residueTypeId = getResidueTypeId(residueName);
        // Lines for unknown residues are dropped, except "***", which applies the charge to all 22
        // amino acids.
        if (residueTypeId == PDBResidues.UNKNOWN_RESIDUE_TYPE_ID
                && !residueName.equals("***")) {
            // Partial atom charge is added only for known residue types
            // (including the dummy residue *** which applies to all amino acids).
            return;
        }
        if (residueTypeId == PDBResidues.UNKNOWN_RESIDUE_TYPE_ID) {
            for (int i = 0; i < 22; i++)
                setAtomPartialCharge(i, atomName, charge);
        } else {
            setAtomPartialCharge(residueTypeId, atomName, charge);
        }
    }

    /**
     * This method provides a direct way to set partial atom charges.
     * @param residueTypeId ID of the type of the residue.
     * @param atomName Label of the atom.
     * @param charge Partial atom charge.
     */
    private static void setAtomPartialCharge(int residueTypeId,
            String atomName, float charge) {
        Molecule residue = getResidue(residueTypeId);
        // Atom names padded to three columns have their trailing spaces removed before lookup.
        if (atomName.endsWith(" ")) {
            atomName = atomName.trim();
        }
        int residueAtomIndex = getResidueAtomIndex(residueTypeId, atomName);
        if (residueAtomIndex == -1)
            return;
        // Rows are allocated on first use with the residue's full atom count, so atoms missing
        // from the file keep 0.
        if (partialCharge[residueTypeId] == null)
            partialCharge[residueTypeId] = new float[residue.getAtomCount()];
        partialCharge[residueTypeId][residueAtomIndex] = charge;
    }

    /**
     * Throws a RuntimeException if the specified condition is false.
     */
    private static void asser(boolean b) {
        if (!b) {
            throw new RuntimeException("Assertion failed");
        }
    }

    // *****************************************************************************************
    // ***** Tokenizer for reading the residue definitions *****                *****************
    // *****************************************************************************************

    /**
     * A StringTokenizer that keeps the most recently returned token accessible.
     */
    private static class Tokenizer extends StringTokenizer {

        private String currentToken = null;

        public Tokenizer(String str) {
            super(str);
        }

        @Override
        public String nextToken() {
            // Remembers the token just returned so getToken can show it again without consuming
            // input, as addAtoms and addBonds need.
            return (currentToken = super.nextToken());
        }

        public String getToken() {
            return currentToken;
        }

    }

}
