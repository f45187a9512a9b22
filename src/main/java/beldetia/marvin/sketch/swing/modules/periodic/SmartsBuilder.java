/*
 * Parses text as SMARTS into a query molecule. When the first parse throws an IOException, it
 * retries once with the text wrapped in square brackets. Results of the first parse that hold more
 * than one atom are tidied by cleaning, valence checking and moving to their centre; a retried
 * result is returned as read.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class SmartsBuilder implements CustomPropertyBuilder {

    @Override
    public Molecule buildMolecule(String text, int dimension) {
        Molecule mol = null;
        try {
            mol = readMol(text);
        } catch (IOException ioE) {
            // Wrapping lets bare atom text, e.g. "C" becoming "[C]", be read as a bracket atom.
            // Input that already starts with a bracket is not retried, so mol stays null and null
            // is returned.
            if (!text.startsWith("[")) {
                String str = "[" + text + "]";
                try {
                    return readMol(str);
                } catch (Exception e2) {
                    return null;
                }
            }
        }
        if (mol == null) {
            return null;
        }
        fixMolecule(mol, dimension);
        return mol;
    }


    private Molecule readMol(String smarts) throws IOException {
        Molecule mol = new Molecule();
        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(smarts.getBytes()), "smarts");
        MolImportModule mim = MFileFormat.SMARTS.createImportModule();
        mim.initMolImport(mis);
        mim.readMol(mol);
        return mol;
    }

    private void fixMolecule(Molecule mol, int dimension) {
        // Single-atom results are left as read; only molecules with two or more atoms are cleaned
        // in the requested dimension and centred.
        if (mol.getAtomCount() > 1) {
            mol.clean(dimension, null);
            mol.valenceCheck();
            mol.setLocation(mol.calcCenter());
        }
    }

    @Override
    public Molecule buildRepresentativeMolecule() {
        // The representative is a single atom with an empty bracket query string.
        MolAtom atom = new MolAtom(6);
        atom.setQuerystr("[]");
        return new Molecule(null, atom);
    }
}
