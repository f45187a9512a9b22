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
        // the anion of an acid is named as its esters, the cation a word before it
        assertEquals("sodium benzoate", name("[Na+].[O-]C(=O)c1ccccc1"));
        assertEquals("disodium butanedioate", name("[O-]C(=O)CCC(=O)[O-].[Na+].[Na+]"));
        assertEquals("sodium ethanolate", name("CC[O-].[Na+]"));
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
        assertEquals("ethanaminium chloride", name("CC[NH3+].[Cl-]"));
        assertEquals("N,N,N-trimethylmethanaminium bromide", name("C[N+](C)(C)C.[Br-]"));
        // urea is always the parent, its nitrogens numbered 1 and 3
        assertEquals("urea", name("NC(N)=O"));
        assertEquals("N-methylurea", name("CNC(N)=O"));
        assertEquals("1,3-dimethylurea", name("CNC(=O)NC"));
        assertEquals("1,1-dimethylurea", name("CN(C)C(N)=O"));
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
        assertEquals("(2R)-butan-2-ol", name("C[C@@H](O)CC"));
        assertEquals("(2S)-2-aminopropanoic acid", name("C[C@H](N)C(O)=O"));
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
        // a ring is numbered round its atoms, whatever their order in the input
        assertEquals("1-bromo-2-chlorocyclohexane", name("C(C1Cl)CCCC1Br"));
        assertEquals("1-bromo-3-chlorobenzene", name("c(c1Cl)ccc(Br)c1"));
    }

    /**
     * Hetero rings: the pyridine-type nitrogen is part of the mancude ring, the hetero atoms take
     * the lowest locants and are cited; fused components are named mancude, the base component
     * the senior one.
     */
    @Test
    public void heteroRings() throws Exception {
        assertEquals("1H-imidazole", name("c1c[nH]cn1"));
        assertEquals("4-methyl-1H-imidazole", name("Cc1c[nH]cn1"));
        assertEquals("5-methyl-1,2-oxazole", name("c1noc(C)c1"));
        assertEquals("1H-1,2,4-triazole", name("c1ncn[nH]1"));
        assertEquals("1,3-benzoxazole", name("c1ccc2ocnc2c1"));
        assertEquals("6-methylfuro[3,2-b]pyridine", name("Cc1cc2occc2nc1"));
        assertEquals("benzo[g]quinoline", name("c1ccc2cc3ncccc3cc2c1"));
        assertEquals("7-methylbenzo[g]quinoline", name("Cc1ccc2cc3ncccc3cc2c1"));
        // dictionary queries with atom lists ([n,as,p]) keep their element
        assertEquals("1-benzofuran", name("c1ccc2occc2c1"));
        assertEquals("1-benzothiophene", name("c1ccc2sccc2c1"));
        assertEquals("acridine", name("c1ccc2nc3ccccc3cc2c1"));
        // angular systems of three rings, numbered from the ring next to the short side
        assertEquals("benzo[h]quinoline", name("c1ccc2c(c1)ccc1cccnc12"));
        assertEquals("8-methylbenzo[h]quinoline", name("Cc1ccc2c(c1)ccc1cccnc12"));
        assertEquals("naphtho[1,2-b]furan", name("c1ccc2c(c1)ccc1ccoc12"));
        assertEquals("naphtho[2,1-b]furan", name("c1ccc2c(c1)ccc1occc12"));
    }

    /**
     * A partly hydrogenated ring is named from its mancude form with hydro prefixes and indicated
     * hydrogen, a saturated fused system too (its hydro locants left out); a carbocycle by its
     * double bonds, a ring with a triple bond by replacement.
     */
    @Test
    public void partlySaturatedRings() throws Exception {
        assertEquals("2,3-dihydrofuran", name("C1COC=C1"));
        assertEquals("3,4-dihydro-2H-pyran", name("C1=COCCC1"));
        assertEquals("1,4-dihydropyridin-4-one", name("O=C1C=CNC=C1"));
        assertEquals("2,3-dihydro-1-benzofuran", name("C1Cc2ccccc2O1"));
        assertEquals("1,2,3,4-tetrahydroquinoline", name("C1CCc2ccccc2N1"));
        assertEquals("2,3-dihydro-1H-indene", name("c1ccc2c(c1)CCC2"));
        assertEquals("cyclohexene", name("C1=CCCCC1"));
        assertEquals("(cyclohex-1-en-1-yl)benzene", name("c1ccc(cc1)C1=CCCCC1"));
        assertEquals("1-oxacyclooct-4-yne", name("C1#CCCOCCC1"));
        assertEquals("2-methyldecahydronaphthalene", name("CC1CCC2CCCCC2C1"));
        assertEquals("1-methyloctahydro-1H-indole", name("C1CC2CCCCC2N1C"));
        assertEquals("octahydro-1-benzofuran", name("C1CCC2OCCC2C1"));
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
     * Identical mancude ring systems joined by bonds; the locants of the second ring are primed.
     */
    @Test
    public void ringAssemblies() throws Exception {
        assertEquals("biphenyl", name("c1ccc(cc1)-c1ccccc1"));
        assertEquals("2,2'-bipyridine", name("n1ccccc1-c1ccccn1"));
        assertEquals("biphenyl-2,2'-diol", name("Oc1ccccc1-c1ccccc1O"));
        assertEquals("4-chlorobiphenyl", name("Clc1ccc(cc1)-c1ccccc1"));
        assertEquals("2-(biphenyl-4-yl)ethanol", name("OCCc1ccc(cc1)-c1ccccc1"));
        // three or more in a row, primed along the row
        assertEquals("1,1':4',1''-terphenyl", name("c1ccc(cc1)-c1ccc(cc1)-c1ccccc1"));
        assertEquals("1,1':2',1''-terphenyl", name("c1ccc(cc1)-c1ccccc1-c1ccccc1"));
        assertEquals("2,2':6',2''-terpyridine", name("n1ccccc1-c1cccc(n1)-c1ccccn1"));
        assertEquals("4-bromo-4''-chloro-1,1':4',1''-terphenyl", name("Clc1ccc(cc1)-c1ccc(cc1)-c1ccc(Br)cc1"));
        // junction locants before suffix locants: the assembly in brackets
        assertEquals("[1,1':4',1''-terphenyl]-4-carboxylic acid", name("OC(=O)c1ccc(cc1)-c1ccc(cc1)-c1ccccc1"));
        assertEquals("[2,2'-bipyridin]-6-amine", name("Nc1cccc(n1)-c1ccccn1"));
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
            "nitrobenzene", "N-methylethanamide", "spiro[4.5]decane", "4-phenylpyridine", "1H-imidazole",
            "sodium benzoate", "potassium ethanoate", "(2R)-butan-2-ol", "(2S)-2-aminopropanoic acid",
            "1-bromo-2-chlorocyclohexane"};
        for (String n : names) {
            Molecule m = converter.convert(n);
            assertEquals(n, new NamingCentral().getName(m));
        }
    }
}
