/*
 * Reads PDB input into Molecule objects through one PDBReader. initMolImport gives the reader its
 * stream, setOptions configures it, and readMol reads one MacroMolecule and converts it into the
 * caller's Molecule. A BadMoleculeException from reading is rethrown as MolFormatException.
 */
package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class PDBImport extends MolImportModule {

    private PDBReader pdbReader;

    public PDBImport() {
        this.pdbReader = new PDBReader();
    }

    public void initMolImport(MolInputStream mis) throws IOException {
        pdbReader.setInput(mis);
    }

    /**
     * Parses the following options:
     * <ul>
     * <li><tt>c</tt> (omit connect lines)</li>
     * <li><tt>b</tt> (keep bondtypes)</li>
     * <li><tt>H</tt>, <tt>+H</tt> (add explicit hydrogens)</li>
     * <li><tt>-H</tt> (remove explicit hydrogens)</li>
     * </ul>
     */
    public void setOptions(String options) {
        if (options != null) {
            // Options are split on commas and compared exactly, so a token with spaces around it
            // matches nothing; unknown tokens are ignored, and a null string leaves the reader's
            // settings unchanged.
            StringTokenizer st = new StringTokenizer(options, ",");
            while (st.hasMoreTokens()) {
                String opt = st.nextToken();
                if (opt.equals("c")) {
                    pdbReader.setOmitConnect(true);
                } // if
                if (opt.equals("b")) {
                    pdbReader.setFixBondTypes(false);
                } // if
                if (opt.equals("H") || opt.equals("+H")) {
                    pdbReader.setHydrogenize(3);
                } // if
                if (opt.equals("-H")) {
                    pdbReader.setHydrogenize(16);
                } // if
            } // while
        } // if
    }

    public boolean readMol(Molecule mol) throws IOException {
        MacroMolecule mmol;
        // clearForImport runs before reading, so it is called even when no molecule follows and
        // false is returned.
        mol.clearForImport("pdb");
        try {
            mmol = read();
            if (mmol == null) {
                return false;
            } else {
                convert(mmol, mol);
            }
        } catch (MacroMolecule.BadMoleculeException e) {
            throw new MolFormatException(e.getMessage());
        }
        return true;
    }

    /**
     * Creates a beldetia.struc.Molecule object.
     */
    public Molecule createMol() {
        return new Molecule();
    }

    /**
     * Reads the next PDB record.
     */
    public MacroMolecule read() throws IOException, MacroMolecule.BadMoleculeException {
        return pdbReader.read();
    }

    public void convert(MacroMolecule src, Molecule dest) {
        pdbReader.convert(src, dest);
    }

    /**
     * Convenience static method for reading a PDB file outside the importer chain, without options.
     */
    public static MacroMolecule read(String path) throws IOException, MacroMolecule.BadMoleculeException {
        // Builds a fresh reader with default settings, so options set on any instance don't apply
        // here.
        PDBReader pdb = new PDBReader();
        pdb.setInput(new MolInputStream(new BufferedInputStream(new FileInputStream(path))));
        return pdb.read();
    }
}
