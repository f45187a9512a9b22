package beldetia.marvin.io.formats.pdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;

import org.junit.Test;

/**
 * Reads a dipeptide with the PDB reader's own main and with the importer.
 */
public class PDBReaderTest {

    private static String path() throws Exception {
        URL u = PDBReaderTest.class.getResource("/beldetia/formats/alagly.pdb");
        return new File(u.toURI()).getPath();
    }

    @Test
    public void mainPrintsTheMacroMolecule() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos, true));
        try {
            PDBReader.main(new String[] {path()});
        } finally {
            System.setOut(out);
        }
        String s = bos.toString();
        assertTrue(s, s.contains("header = PEPTIDE, deposited on 12-DEC-26, idCode: 1ABC"));
        assertTrue(s, s.contains("title = ALA-GLY DIPEPTIDE TEST"));
        // the terminal OXT is dropped; the residues keep their nine heavy atoms
        assertTrue(s, s.contains("defined atom count = 9"));
        assertTrue(s, s.contains("Chain A"));
    }

    @Test
    public void residuesGiveBondOrdersAndChirality() throws Exception {
        MolImporter mi = new MolImporter(path());
        Molecule m = mi.read();
        assertEquals("pdb", mi.getFormat());
        mi.close();
        assertEquals("C[C@H](N)C(=O)NCC=O", m.toFormat("smiles"));
        assertEquals("ALA-GLY DIPEPTIDE TEST", m.getProperty("pdb.title").trim());
    }

    /** Without hydrogens in the file the atoms get implicit ones by their valence. */
    @Test
    public void atomsGetImplicitHydrogens() throws Exception {
        Molecule m = new MolImporter(path()).read();
        // Ala-Gly without the terminal OXT
        assertEquals("C5H10N2O2", m.getFormula());
        assertEquals(1, m.getAtom(1).getImplicitHcount());
    }
}
