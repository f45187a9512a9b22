package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupImport;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.StringCharacterIterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class PeptideReader {
    private static final Vector<String> AA_SMILES;
    private static final int[] firstStrap;
    private static final int[] secondStrap;
    private Vector<String> NAMES = new Vector();
    private static final Vector<String> aa3LetterAbbrevs;
    public static final int STEREO_D = 2;
    public static final int STEREO_L = 1;
    public static final int STEREO_DL = 0;

    public SgroupAtom[] threeLetterStrToSgroup(Molecule mol, String in) throws MolFormatException {
        Molecule mWork = new Molecule();
        this.convert(mWork, in, false);
        SgroupAtom[] sgroup = new SgroupAtom[mWork.getAtomCount() - 2];

        for(int i = 1; i < mWork.getAtomCount() - 1; ++i) {
            sgroup[i - 1] = (SgroupAtom)mWork.getAtom(i);
        }

        mol.fuse(mWork);
        return sgroup;
    }

    public SgroupAtom threeLetterStrToSgroup(Molecule mol, String in, int stereo) throws MolFormatException {
        Molecule mWork = this.buildSinglePeptide(in, false);
        mWork.expandSgroups();
        this.setConfiguration(mWork, 1, stereo);
        mWork.contractSgroups();
        SgroupAtom atom = (SgroupAtom)mWork.getAtom(0);
        mol.fuse(mWork);
        return atom;
    }

    private Molecule buildSinglePeptide(String in, boolean one) throws MolFormatException {
        this.getNamesFromSource(one);
        int resIndex = this.NAMES.indexOf(in);
        if (resIndex < 0) {
            throw new MolFormatException("Incorrect peptide format: " + in + "\n Use " + "all uppercase for one letter peptides and \"AlaTyrGly\"" + " format for three-letter notation.");
        } else {
            int attach1 = firstStrap[resIndex];
            int attach2 = secondStrap[resIndex];
            Molecule m = readAbbrev((String)aa3LetterAbbrevs.get(resIndex) + "\t" + (String)AA_SMILES.get(resIndex) + "\t" + attach1 + "\t" + attach2);
            m.clean(2, null);
            return m;
        }
    }

    public void convert(Molecule mol, String s, boolean one) throws MolFormatException {
        boolean isPeptide = s != null && !s.equals("");
        if (isPeptide) {
            if (one) {
                isPeptide = PeptideRecognizer.canBe1LetterPeptide(s);
            } else {
                isPeptide = PeptideRecognizer.canBe3LetterPeptide(s);
            }
        }

        if (isPeptide) {
            this.getNamesFromSource(one);
            String orderedString = this.OrderName(s);
            if (orderedString == null) {
                throw new MolFormatException("Could not reorder peptide string " + s);
            } else {
                Vector Abbrs;
                try {
                    Abbrs = this.findAminoAcids(orderedString, one);
                } catch (IOException e) {
                    throw new MolFormatException("Could not find aminacid in peptide string " + orderedString);
                }

                if (Abbrs != null) {
                    this.build(mol, Abbrs);
                }

            }
        } else {
            int MAX_PEPTIDE_LENGTH_TO_PRINT = 50;
            if (s != null && s.length() > MAX_PEPTIDE_LENGTH_TO_PRINT) {
                s = s.substring(0, MAX_PEPTIDE_LENGTH_TO_PRINT) + "...";
            }

            throw new MolFormatException("Incorrect peptide format: " + s + "\n Use " + "all uppercase for one letter peptides and \"AlaTyrGly\"" + " format for three-letter notation.");
        }
    }

    private void getNamesFromSource(boolean one) {
        AminoAcidSource aaSource = AminoAcidSource.getInstance();
        String[] names1 = aaSource.getImportNamesWithOneLetter();
        String[] names2 = aaSource.getImportNamesWithThreeLetters();
        this.NAMES.clear();
        String[] names;
        int count;
        int index;
        String name;
        if (one) {
            names = names1;
            count = names1.length;

            for(index = 0; index < count; ++index) {
                name = names[index];
                this.NAMES.add(name);
            }
        } else {
            names = names2;
            count = names2.length;

            for(index = 0; index < count; ++index) {
                name = names[index];
                this.NAMES.add(name);
            }
        }

    }

    private String OrderName(String OldName) {
        String NewName = null;
        int C_Length = ((String)this.NAMES.firstElement()).length();
        // set when the sequence is written from the C-terminus and has to be reversed
        int first = 0;
        if (OldName.startsWith("H-") || OldName.startsWith("h-")) {
            OldName = OldName.substring(2);
        }

        if (OldName.startsWith("OH-") || OldName.startsWith("oh-") || OldName.startsWith("HO-") || OldName.startsWith("ho-")) {
            first = 1;
            OldName = OldName.substring(3);
        }

        if (OldName.endsWith("-H") || OldName.endsWith("-h")) {
            first = 1;
            OldName = OldName.substring(0, OldName.length() - 2);
        }

        if (OldName.endsWith("-OH") || OldName.endsWith("-oh") || OldName.endsWith("-HO") || OldName.endsWith("-ho")) {
            OldName = OldName.substring(0, OldName.length() - 3);
        }

        if (first != 0) {
            NewName = "";

            try {
                int aa_Length = OldName.length();

                while (aa_Length > 0) {
                    NewName = NewName + OldName.substring(aa_Length - C_Length, aa_Length);
                    aa_Length -= C_Length;
                    if (aa_Length > 0 && OldName.charAt(aa_Length - 1) == '-') {
                        NewName = NewName + "-";
                        --aa_Length;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            NewName = OldName;
        }

        NewName = this.CreateEndings(NewName);
        String Result;
        if (C_Length == 1) {
            int i_beg = NewName.indexOf(45) + 1;
            int i_end = NewName.lastIndexOf(45);
            Result = NewName.substring(0, i_beg);
            StringCharacterIterator it = new StringCharacterIterator(NewName, i_beg, i_end, i_beg);

            for(char ch = it.first(); ch != '\uffff'; ch = it.next()) {
                if (ch != 'X') {
                    if (ch != '-') {
                        Result = Result + ch;
                        Result = Result + "-";
                    } else {
                        Result = Result + ch;
                    }
                } else {
                    do {
                        Result = Result + ch;
                        if (ch == ')') {
                            break;
                        }

                        ch = it.next();
                    } while(ch != '\uffff');

                    Result = Result + "-";
                }
            }

            Result = Result + NewName.substring(i_end + 1);
        } else {
            int i_beg = NewName.indexOf(45) + 1;
            int i_end = NewName.lastIndexOf(45);
            Result = NewName.substring(0, i_beg);
            StringCharacterIterator it = new StringCharacterIterator(NewName, i_beg, i_end, i_beg);

            for(char ch = it.first(); ch != '\uffff'; ch = it.next()) {
                if (ch != 'X') {
                    if (ch != '-') {
                        Result = Result + ch;
                        Result = Result + it.next();
                        Result = Result + it.next();
                        Result = Result + "-";
                    } else {
                        Result = Result + ch;
                    }
                } else {
                    Result = Result + ch;

                    while(true) {
                        if (ch != ')' && ch != '\uffff') {
                            char Next = it.next();
                            ch = Next;
                            Result = Result + Next;
                            continue;
                        }

                        Result = Result + "-";
                        break;
                    }
                }
            }

            Result = Result + NewName.substring(i_end + 1);
        }

        return Result;
    }

    private static String CreateEndings(String s) {
        String name = s;
        if (s.length() < 3 || !s.substring(s.length() - 3).equals("-OH")) {
            name = name + "-OH";
        }

        if (s.length() < 2 || !s.substring(0, 2).equals("H-")) {
            name = "H-" + name;
        }

        return name;
    }

    private Vector<String> findAminoAcids(String peptide, boolean isOneLetter) throws MolFormatException {
        Vector<String> AAs = new Vector();
        StringTokenizer st = new StringTokenizer(peptide, "-");

        while(true) {
            while(st.hasMoreTokens()) {
                String aa = st.nextToken();
                if (aa.length() == 1) {
                    aa = aa.toUpperCase();
                }

                if (!isOneLetter && aa.length() > 2 && !aa.startsWith("X(") && !aa.startsWith("x(")) {
                    String aa3LetterCaseLetter = aa.toLowerCase();
                    String firstLetter = aa3LetterCaseLetter.substring(0, 1).toUpperCase();
                    aa = firstLetter + aa3LetterCaseLetter.substring(1);
                }

                if (!this.NAMES.contains(aa.replace('-', '\u0000')) && !aa.equals("OH") && !aa.equals("H")) {
                    throw new MolFormatException("Unknown amino acid " + aa);
                }

                AAs.add(aa);
            }

            return AAs;
        }
    }

    private Molecule build(Molecule mol, Vector<String> PeptideAA) throws MolFormatException {
        if (PeptideAA.size() > 2) {
            MolImporter.importMol("[H]", mol);
            MolAtom previousLinkageAtom = mol.getAtom(0);

            for(int i = 1; i < PeptideAA.size(); ++i) {
                Molecule aa = new Molecule();
                int attach1 = -1;
                int attach2 = -1;
                if (i != 0 && i != PeptideAA.size() - 1) {
                    String aminoacid_name = (String)PeptideAA.elementAt(i);
                    int aminoAcidID = this.NAMES.indexOf(aminoacid_name);
                    attach1 = firstStrap[aminoAcidID];
                    attach2 = secondStrap[aminoAcidID];
                    aa = readAbbrev((String)aa3LetterAbbrevs.get(aminoAcidID) + "\t" + (String)AA_SMILES.get(aminoAcidID) + "\t" + attach1 + "\t" + attach2);

                    for(int j = 0; j < aa.getAtomCount(); ++j) {
                        switch(aa.getAtom(j).getAttach()) {
                            case 1:
                                attach1 = j + 1;
                                break;
                            case 2:
                                attach2 = j + 1;
                        }
                    }
                } else if (i == PeptideAA.size() - 1) {
                    readMol(aa, "O");
                    attach1 = 1;
                    attach2 = 1;
                }

                MolAtom linkageAtom = aa.getAtom(attach1 - 1);
                mol.fuse(aa);
                if (linkageAtom != null && previousLinkageAtom != null) {
                    mol.add(new MolBond(linkageAtom, previousLinkageAtom));
                }

                previousLinkageAtom = aa.getAtom(attach2 - 1);
            }
        }

        mol.contractSgroups();
        return mol;
    }

    private static Molecule readAbbrev(String abbrev) throws MolFormatException {
        Molecule mol = new Molecule();
        String AminoAcid = abbrev.substring(0, abbrev.indexOf(9));
        Molecule cmpdFromPool;
        if ((cmpdFromPool = AminoAcidSource.getInstance().getFromCache(AminoAcid)) != null) {
            return cmpdFromPool.cloneMolecule();
        } else {
            Molecule newAA = new Molecule();

            MolInputStream reader;
            try {
                reader = new MolInputStream(new ByteArrayInputStream(abbrev.getBytes()), "abbrevgroup");
            } catch (IOException e) {
                throw new MolFormatException("Could not import abbreviated groups during peptide export.");
            }

            MolImportModule importer = new AbbrevGroupImport();

            try {
                importer.initMolImport(reader);
                importer.readMol(newAA);

                for(int i = 0; i < newAA.getAtomCount(); ++i) {
                    newAA.getAtom(i).clearQProps();
                }

                AminoAcidSource.getInstance().storePeptide(abbrev.substring(0, 3), newAA.cloneMolecule());
                return newAA;
            } catch (IOException e) {
                throw new MolFormatException("Could not initialize imnporter.");
            }
        }
    }

    private static void readMol(Molecule mol, String smiles) {
        try {
            MolInputStream in = new MolInputStream(new ByteArrayInputStream(smiles.getBytes()), "cxsmiles");
            MolImportModule importer = new SmilesImport();
            importer.initMolImport(in);
            importer.readMol(mol);
        } catch (Exception e) {
            System.out.println("Exception in readMol");
        }

    }

    private void setConfiguration(Molecule mol, int fromStereo, int toStereo) {
        if (fromStereo != toStereo) {
            if (toStereo == 1 || toStereo == 2 || toStereo == 0) {
                for(int atomIndex = 0; atomIndex < mol.getAtomCount(); ++atomIndex) {
                    if (mol.getChirality(atomIndex) == 8) {
                        mol.setChirality(atomIndex, toStereo == 0 ? 0 : 16);
                    } else if (mol.getChirality(atomIndex) == 16) {
                        mol.setChirality(atomIndex, toStereo == 0 ? 0 : 8);
                    }
                }
            }

        }
    }

    static {
        AminoAcidSource aaSource = AminoAcidSource.getInstance();
        String[] names2 = aaSource.getImportNamesWithThreeLetters();
        aa3LetterAbbrevs = new Vector();
        aa3LetterAbbrevs.clear();

        for(int i = 0; i < names2.length; ++i) {
            aa3LetterAbbrevs.add(names2[i]);
        }

        AA_SMILES = aaSource.getSMILESVector();
        firstStrap = aaSource.getImportFirtsAttachPoints();
        secondStrap = aaSource.getImportSecondAttachPoints();
    }
}
