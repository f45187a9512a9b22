package beldetia.calculations;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

public class ElementalAnalyserTest {

    private static ElementalAnalyser analyse(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles, "smiles");
        ElementalAnalyser ea = new ElementalAnalyser();
        ea.setMolecule(m);
        return ea;
    }

    @Test
    public void formulaAndMassesOfCaffeine() throws Exception {
        ElementalAnalyser ea = analyse("Cn1cnc2c1c(=O)n(C)c(=O)n2C");
        assertEquals("C8H10N4O2", ea.formula());
        assertEquals(194.19, ea.mass(), 0.005);
        assertEquals(194.080376, ea.exactMass(), 1e-5);
        assertEquals(24, ea.atomCount());
        assertEquals(10, ea.atomCount(1));
    }

    /** Carbon and hydrogen first, the rest alphabetically, and without carbon all alphabetically. */
    @Test
    public void hillOrderAndCharge() throws Exception {
        assertEquals("CHF3", analyse("FC(F)F").formula());
        assertEquals("H2O4S", analyse("OS(=O)(=O)O").formula());
        assertEquals("ClNa", analyse("[Na+].[Cl-]").formula());
        assertEquals("H4N+", analyse("[NH4+]").formula());
        assertEquals("C2O4-2", analyse("[O-]C(=O)C([O-])=O").formula());
        assertEquals("C01H04", analyse("C").formula(2));
    }

    @Test
    public void anIsotopeCountsWithItsOwnMass() throws Exception {
        assertEquals(16.031300, analyse("C").exactMass(), 1e-5);
        assertEquals(17.034655, analyse("[13CH4]").exactMass(), 1e-5);
        assertEquals(17.035, analyse("[13CH4]").mass(), 0.001);
    }
}
