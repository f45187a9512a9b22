package beldetia.marvin.io.formats.name.nameimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Name to structure. Without a licence the "name" format refuses; behind the check the names go
 * through the converters as IUPACNameReader.importSingleName tries them (user dictionary, CAS
 * numbers, traditional names, systematic names).
 */
public class NameToStructureTest {

    private static String unique(Molecule m) {
        return m.toFormat("smiles:u");
    }

    private static void assertStructure(String name, String smiles) throws Exception {
        IUPACNameReader.options = new IUPACNameReader.Options();
        IUPACNameReader.state = new IUPACNameReader.State();
        Molecule got = IUPACNameReader.importSingleName(name, false);
        assertEquals(name, unique(MolImporter.importMol(smiles, "smiles")), unique(got));
    }

    @Test
    public void nameFormatRefusesWithoutLicence() throws Exception {
        try {
            MolImporter.importMol("ethane", "name");
            fail("imported without a licence");
        } catch (Exception e) {
            Throwable t = e;
            while (!(t instanceof LicenseException) && t.getCause() != null) {
                t = t.getCause();
            }
            assertTrue(String.valueOf(e), String.valueOf(t.getMessage()).contains("Name to Structure"));
        }
    }

    @Test
    public void plainAndBranchedChains() throws Exception {
        assertStructure("ethane", "CC");
        assertStructure("hexane", "CCCCCC");
        assertStructure("2-methylbutane", "CCC(C)C");
        assertStructure("2,2-dimethylpropane", "CC(C)(C)C");
        assertStructure("3-ethyl-2-methylhexane", "CCCC(CC)C(C)C");
    }

    @Test
    public void multipleBondsAndTheirLocants() throws Exception {
        assertStructure("but-2-ene", "CC=CC");
        assertStructure("buta-1,3-diene", "C=CC=C");
        assertStructure("hexa-1,3,5-triene", "C=CC=CC=C");
        assertStructure("hex-1-en-3-yne", "C=CC#CCC");
    }

    @Test
    public void cyclicParents() throws Exception {
        assertStructure("cyclohexane", "C1CCCCC1");
        assertStructure("benzene", "c1ccccc1");
        assertStructure("methylcyclohexane", "CC1CCCCC1");
        assertStructure("1,3-dichlorobenzene", "Clc1cccc(Cl)c1");
        assertStructure("naphthalene", "c1ccc2ccccc2c1");
        assertStructure("spiro[4.5]decane", "C1CCC2(C1)CCCCC2");
        assertStructure("bicyclo[2.2.1]heptane", "C1CC2CCC1C2");
    }

    @Test
    public void functionalGroupSuffixes() throws Exception {
        assertStructure("propan-2-ol", "CC(C)O");
        assertStructure("butan-2-one", "CCC(C)=O");
        assertStructure("propanal", "CCC=O");
        assertStructure("propanoic acid", "CCC(O)=O");
        assertStructure("hexanedioic acid", "OC(=O)CCCCC(O)=O");
        assertStructure("cyclohexanecarboxylic acid", "OC(=O)C1CCCCC1");
        assertStructure("ethanesulfonic acid", "CCS(O)(=O)=O");
        assertStructure("ethanamide", "CC(N)=O");
        assertStructure("propanenitrile", "CCC#N");
        assertStructure("chlorobenzene", "Clc1ccccc1");
        assertStructure("ethoxyethane", "CCOCC");
    }

    @Test
    public void aminesAndNitrogenLocants() throws Exception {
        assertStructure("ethanamine", "CCN");
        assertStructure("methylamine", "CN");
        assertStructure("triethylamine", "CCN(CC)CC");
        assertStructure("N-methylmethanamine", "CNC");
        assertStructure("N,N-dimethylethanamine", "CCN(C)C");
    }

    /**
     * An unlocanted suffix goes to locant 1, unless an unlocanted substituent came first: then it
     * takes the free end of the chain (cyclohexylethanol is 2-cyclohexylethanol).
     */
    @Test
    public void unlocantedSuffixOnAChain() throws Exception {
        assertStructure("ethanol", "CCO");
        assertStructure("1-chloroethanol", "CC(O)Cl");
        assertStructure("2-chloroethanol", "OCCCl");
        assertStructure("1-phenylethanol", "CC(O)c1ccccc1");
        assertStructure("cyclohexylethanol", "OCCC1CCCCC1");
    }

    @Test
    public void dictionariesAndCasNumbers() throws Exception {
        assertStructure("acetic acid", "CC(O)=O");
        assertStructure("toluene", "Cc1ccccc1");
        assertStructure("64-17-5", "CCO");
    }

    @Test
    public void notANameGivesItsError() throws Exception {
        try {
            IUPACNameReader.importSingleName("xyzzy", false);
            fail("xyzzy imported");
        } catch (UnknownTokenException e) {
            assertEquals("xyzzy", e.getUnknownToken());
        }
        try {
            IUPACNameReader.importSingleName("ethyl foo", false);
            fail("ethyl foo imported");
        } catch (UnknownTokenException e) {
            assertEquals("foo", e.getUnknownToken());
            assertEquals("ethyl ", e.getPrefix());
        }
    }
}
