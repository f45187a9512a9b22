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

    /** A nitrogen with several carbon groups is the parent amine. */
    @Test
    public void secondaryAndTertiaryAmines() throws Exception {
        assertEquals("dimethylamine", name("CNC"));
        assertEquals("triethylamine", name("CCN(CC)CC"));
        assertEquals("ethyl(methyl)amine", name("CCNC"));
    }

    /**
     * Groups of several atoms found by the group dictionary: a carbon of the group that ends the
     * chain is counted in it (oic acid, al, nitrile, amide), a formyl inside the chain is oxo.
     */
    @Test
    public void characteristicGroupsOnChains() throws Exception {
        assertEquals("ethanoic acid", name("CC(O)=O"));
        assertEquals("butanedioic acid", name("OC(=O)CCC(O)=O"));
        assertEquals("2-methylpropanoic acid", name("CC(C)C(O)=O"));
        assertEquals("propanal", name("CCC=O"));
        assertEquals("ethanenitrile", name("CC#N"));
        assertEquals("ethanamide", name("CC(N)=O"));
        assertEquals("2-hydroxypropanoic acid", name("CC(O)C(O)=O"));
        assertEquals("3-oxobutanoic acid", name("CC(=O)CC(O)=O"));
        assertEquals("4-oxobutanoic acid", name("OC(=O)CCC=O"));
        assertEquals("butane-2,3-dione", name("CC(=O)C(C)=O"));
        assertEquals("ethanesulfonic acid", name("CCS(O)(=O)=O"));
    }

    /**
     * An acid group whose oxygen bears a carbon is an ester: the alkyl is a separate word before
     * the anion name, its locants left out when each acid group bears one.
     */
    @Test
    public void esters() throws Exception {
        assertEquals("methyl ethanoate", name("CC(=O)OC"));
        assertEquals("ethyl benzoate", name("CCOC(=O)c1ccccc1"));
        assertEquals("phenyl ethanoate", name("CC(=O)Oc1ccccc1"));
        assertEquals("ethyl 3-chlorobutanoate", name("CCOC(=O)CC(Cl)C"));
        assertEquals("dimethyl butanedioate", name("COC(=O)CCC(=O)OC"));
        assertEquals("1-ethyl 4-methyl butanedioate", name("CCOC(=O)CCC(=O)OC"));
    }

    /**
     * Groups on nitrogen: substituents on an amide or amine nitrogen take N locants (N,N for a
     * multiplied prefix); a charge-separated nitro group is the nitro of the dictionary.
     */
    @Test
    public void groupsOnNitrogen() throws Exception {
        assertEquals("N-methylethanamide", name("CNC(C)=O"));
        assertEquals("N,N-dimethylmethanamide", name("CN(C)C=O"));
        assertEquals("N-phenylethanamide", name("CC(=O)Nc1ccccc1"));
        assertEquals("N,N-dimethylaniline", name("CN(C)c1ccccc1"));
        assertEquals("2-(dimethylamino)ethanol", name("CN(C)CCO"));
        assertEquals("nitrobenzene", name("[O-][N+](=O)c1ccccc1"));
    }

    @Test
    public void multipleBondsAndSingleAtoms() throws Exception {
        assertEquals("but-2-ene", name("CC=CC"));
        assertEquals("(2E)-but-2-ene", name("C/C=C/C"));
        assertEquals("(2Z)-but-2-ene", name("C/C=C\\C"));
        assertEquals("ethene", name("C=C"));
        assertEquals("ethyne", name("C#C"));
        assertEquals("water", name("O"));
        assertEquals("sodium chloride", name("[Na+].[Cl-]"));
    }

    /**
     * Needs the ring dictionaries, whose queries have atom lists and any-bonds ("[n,as,p]", "~").
     */
    @Test
    public void rings() throws Exception {
        assertEquals("cyclohexane", name("C1CCCCC1"));
        assertEquals("benzene", name("c1ccccc1"));
        assertEquals("chlorobenzene", name("Clc1ccccc1"));
        assertEquals("1-chloro-2-fluorobenzene", name("Fc1ccccc1Cl"));
        assertEquals("1,3-dimethylcyclohexane", name("CC1CCCC(C)C1"));
        assertEquals("cyclohexanol", name("OC1CCCCC1"));
        assertEquals("2-methylcyclohexanol", name("OC1CCCCC1C"));
        assertEquals("benzoic acid", name("OC(=O)c1ccccc1"));
        assertEquals("cyclohexanecarboxylic acid", name("OC(=O)C1CCCCC1"));
        assertEquals("pyridine", name("c1ccncc1"));
        assertEquals("2-methylpyridine", name("Cc1ccccn1"));
        assertEquals("naphthalene", name("c1ccc2ccccc2c1"));
    }

    /**
     * The parent is the ring or the chain that bears more principal groups, the ring when they
     * bear as many (a nitrogenous ring first), the chain that joins rings when neither bears one.
     */
    @Test
    public void ringOrChainAsParent() throws Exception {
        assertEquals("3-phenylpropanoic acid", name("OC(=O)CCc1ccccc1"));
        assertEquals("2-phenylethanol", name("OCCc1ccccc1"));
        assertEquals("phenylmethanamine", name("NCc1ccccc1"));
        assertEquals("1-phenylethanone", name("CC(=O)c1ccccc1"));
        assertEquals("4-(carboxymethyl)benzoic acid", name("OC(=O)Cc1ccc(cc1)C(O)=O"));
        assertEquals("diphenylmethane", name("C(c1ccccc1)c1ccccc1"));
        assertEquals("1,2-diphenylethane", name("C(Cc1ccccc1)c1ccccc1"));
        assertEquals("4-phenylpyridine", name("c1ccc(cc1)-c1ccncc1"));
        assertEquals("phenoxybenzene", name("c1ccc(Oc2ccccc2)cc1"));
    }

    /**
     * Two identical mancude ring systems joined by a bond; the second ring's locants are primed.
     */
    @Test
    public void ringAssemblies() throws Exception {
        assertEquals("biphenyl", name("c1ccc(cc1)-c1ccccc1"));
        assertEquals("2,2'-bipyridine", name("n1ccccc1-c1ccccn1"));
        assertEquals("biphenyl-2,2'-diol", name("Oc1ccccc1-c1ccccc1O"));
        assertEquals("4-chlorobiphenyl", name("Clc1ccc(cc1)-c1ccccc1"));
        assertEquals("2-(biphenyl-4-yl)ethanol", name("OCCc1ccc(cc1)-c1ccccc1"));
    }

    /**
     * Two monocycles joined by a spiro atom: von Baeyer names, numbered from the smaller ring.
     */
    @Test
    public void spiroMonocycles() throws Exception {
        assertEquals("spiro[4.4]nonane", name("C1CCC2(C1)CCCC2"));
        assertEquals("spiro[4.5]decane", name("C1CCC2(CC1)CCCC2"));
        assertEquals("1-oxaspiro[4.5]decane", name("C1COC2(C1)CCCCC2"));
        assertEquals("8-methylspiro[4.5]decane", name("CC1CCC2(CC1)CCCC2"));
    }

    @Test
    public void roundTrip() throws Exception {
        SystematicNameConverter converter = new SystematicNameConverter();
        String[] names = {"ethane", "propan-2-ol", "2-methylbutane", "butan-2-one", "pentan-3-ol",
            "1,2-dichloropropane", "ethane-1,2-diol", "ethoxyethane", "propanoic acid", "propanal",
            "butanenitrile", "ethanamide", "but-2-ene", "4-oxobutanoic acid", "2-aminopropanoic acid",
            "4-hydroxybutanal", "butane-2,3-dione", "ethanesulfonic acid", "triethylamine",
            "3-phenylpropanoic acid", "2-phenylethanol", "diphenylmethane", "2,2'-bipyridine",
            "nitrobenzene", "N-methylethanamide", "spiro[4.5]decane", "4-phenylpyridine"};
        for (String n : names) {
            Molecule m = converter.convert(n);
            assertEquals(n, new NamingCentral().getName(m));
        }
    }
}
