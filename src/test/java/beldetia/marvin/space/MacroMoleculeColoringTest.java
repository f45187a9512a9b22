package beldetia.marvin.space;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.pdb.PDBReader;
import beldetia.marvin.io.formats.pdb.PDBResidues;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MacroMolecule;

/**
 * The properties the viewer colours a protein by: the B-factor range of the test peptide
 * (B = 10 + 2 x residue number, 12 to 50) and the residue partial charges of the shipped
 * Residues.txt.
 */
public class MacroMoleculeColoringTest {

    private static MacroMolecule peptide() throws Exception {
        PDBReader reader = new PDBReader();
        reader.setInput(new MolInputStream(
            MacroMoleculeColoringTest.class.getResourceAsStream("/beldetia/marvin/space/peptide.pdb")));
        reader.setFixBondTypes(true);
        reader.setHydrogenize(39);
        return reader.read();
    }

    private static byte[] rgb(byte[] c) {
        return new byte[] {c[0], c[1], c[2]};
    }

    @Test
    public void bFactorPaletteSpansTheRangeOfThePolymer() throws Exception {
        MacroMoleculeComponent component = new MacroMoleculeComponent(peptide());
        Palette p = component.getBFactorPalette();
        assertEquals(12.0, p.getMin(), 1e-6);
        assertEquals(50.0, p.getMax(), 1e-6);
        // blue at the lowest B-factor, yellow at the highest, clamped outside the range
        assertArrayEquals(rgb(Colors.blue), p.getByteColor(12));
        assertArrayEquals(rgb(Colors.yellow), p.getByteColor(50));
        assertArrayEquals(rgb(Colors.blue), p.getByteColor(0));
        assertArrayEquals(rgb(Colors.yellow), p.getByteColor(80));
        // a third of the way: the second colour of blue, cyan, green, yellow
        assertArrayEquals(rgb(Colors.cyan), p.getByteColor(12 + 38 / 3.0));
    }

    @Test
    public void residueChargesOfTheShippedTableAreReadAndNeutral() throws Exception {
        PDBResidues.readPartialCharges();
        String[] aminoAcids = {"ALA", "ARG", "ASN", "ASP", "CYS", "GLN", "GLU", "GLY", "HIS", "ILE",
            "LEU", "LYS", "MET", "PHE", "PRO", "SER", "THR", "TRP", "TYR", "VAL"};
        for (String name : aminoAcids) {
            int type = PDBResidues.getResidueTypeId(name);
            double sum = 0;
            double most = 0;
            for (int i = 0; i < PDBResidues.getResidueHeavyAtomCount(type); i++) {
                float q = PDBResidues.getPartialAtomCharge(type, i);
                sum += q;
                most = Math.max(most, Math.abs(q));
            }
            // every heavy atom has a charge, the hydrogens' included, and the residue is neutral
            assertTrue(name + " has no charges", most > 0.1);
            assertEquals(name, 0, sum, 0.01);
        }
        // the carbonyl oxygen of an alanine of the peptide, as the surface colouring reads it
        MacroMolecule mol = peptide();
        int ala = PDBResidues.getResidueTypeId("ALA");
        MacroMolecule.ComponentIterator it = mol.getIterator();
        MacroMolecule.Polymer chain = null;
        while (it.hasNext()) {
            Object c = it.next();
            if (c instanceof MacroMolecule.Polymer) {
                chain = (MacroMolecule.Polymer) c;
            }
        }
        float q = chain.getAtomProperty().getPartialAtomCharge(3);
        assertEquals(PDBResidues.getPartialAtomCharge(ala, PDBResidues.getResidueAtomIndex(ala, "O")), q, 1e-6);
        assertTrue(q < -0.2f);
    }
}
