package beldetia.marvin.io.formats.name.nameexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.SystematicNameConverter;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Structure to name. IUPACNamer refuses without a licence; behind the check it runs
 * NamingCentral.getName, which these tests call.
 */
public class StructureToNameTest {

    private static String name(String smiles) throws Exception {
        return new NamingCentral().getName(MolImporter.importMol(smiles, "smiles"));
    }

    @Test
    public void namerRefusesWithoutLicence() throws Exception {
        try {
            IUPACNamer.generateName(MolImporter.importMol("CC", "smiles"));
            fail("named without a licence");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Structure to Name Plugin"));
        }
    }

    @Test
    public void chainsAndPrefixes() throws Exception {
        assertEquals("methane", name("C"));
        assertEquals("hexane", name("CCCCCC"));
        assertEquals("2-methylbutane", name("CCC(C)C"));
        assertEquals("2,2-dimethylpropane", name("CC(C)(C)C"));
        assertEquals("1,1-dichloroethane", name("CC(Cl)Cl"));
        assertEquals("ethoxyethane", name("CCOCC"));
    }

    @Test
    public void suffixLocantsAndMultipliedSuffixes() throws Exception {
        assertEquals("ethanol", name("CCO"));
        assertEquals("propan-2-ol", name("CC(C)O"));
        assertEquals("pentan-3-ol", name("CCC(O)CC"));
        assertEquals("propan-2-one", name("CC(C)=O"));
        assertEquals("ethane-1,2-diol", name("OCCO"));
        assertEquals("ethanamine", name("CCN"));
    }

    @Test
    public void multipleBondsAndSingleAtoms() throws Exception {
        assertEquals("ethene", name("C=C"));
        assertEquals("ethyne", name("C#C"));
        assertEquals("water", name("O"));
        assertEquals("sodium chloride", name("[Na+].[Cl-]"));
    }

    @Test(expected = IUPACNamer.UnsupportedError.class)
    public void ringAssembliesAreRefused() throws Exception {
        name("c1ccc(cc1)-c1ccccc1");
    }

    @Test
    public void roundTrip() throws Exception {
        SystematicNameConverter converter = new SystematicNameConverter();
        String[] names = {"ethane", "propan-2-ol", "2-methylbutane", "butan-2-one", "pentan-3-ol",
            "1,2-dichloropropane", "ethane-1,2-diol", "ethoxyethane"};
        for (String n : names) {
            Molecule m = converter.convert(n);
            assertEquals(n, new NamingCentral().getName(m));
        }
    }
}
