package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Imports abbreviated groups. A line holds, separated by tabs: the name of the group, its
 * structure in SMILES, the (1-based) indices of the attachment atoms (the first gets attachment
 * point 1, the second point 2 ...), and optionally "leftName=...", "rightName=..." (the names of
 * the group written on the left or right side of a structure) and "center=AUTO".
 *
 * The result is a molecule whose atoms form one contracted superatom S-group named by the
 * group name.
 */
public class AbbrevGroupImport extends MolImportModule {

    private MolInputStream istream;

    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        istream = mis;
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String line;
        do {
            line = istream.readLine();
            if (line == null) {
                return false;
            }
        } while (line.trim().length() == 0 || line.startsWith("#"));
        StringTokenizer st = new StringTokenizer(line, "\t");
        if (st.countTokens() < 2) {
            throw new MolFormatException("Name and SMILES expected in \"" + line + "\"");
        }
        String name = st.nextToken().trim();
        String smiles = st.nextToken().trim();
        SmilesImport si = new SmilesImport();
        si.readMol(smiles, mol);
        mol.setInputFormat("abbrevgroup");
        mol.setName(name);
        int attach = 0;
        String leftName = null;
        String rightName = null;
        while (st.hasMoreTokens()) {
            String t = st.nextToken().trim();
            if (t.startsWith("leftName=")) {
                leftName = t.substring(9);
            } else if (t.startsWith("rightName=")) {
                rightName = t.substring(10);
            } else if (t.startsWith("center=")) {
                continue;
            } else if (t.length() != 0) {
                int ai;
                try {
                    ai = Integer.parseInt(t);
                } catch (NumberFormatException ex) {
                    throw new MolFormatException("Invalid attachment atom \"" + t + "\"");
                }
                if (ai < 1 || ai > mol.getAtomCount()) {
                    throw new MolFormatException("Attachment atom " + ai + " out of range");
                }
                MolAtom a = mol.getAtom(ai - 1);
                ++attach;
                a.setAttach(a.getAttach() | attach);
            }
        }
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        mol.addSgroup(sg, true);
        for (int i = 0, n = mol.getAtomCount(); i < n; ++i) {
            mol.setSgroupParent(mol.getAtom(i), sg, true);
        }
        sg.setSubscript(name);
        if (leftName != null) {
            mol.setProperty("leftName", leftName);
        }
        if (rightName != null) {
            mol.setProperty("rightName", rightName);
        }
        return true;
    }
}
