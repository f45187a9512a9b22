/*
 * Checks name-to-structure conversion by importing each name and comparing its unique SMILES with
 * the unique SMILES of a reference read through MolImporter, so only the structure has to match,
 * not how the reference is written. importAfterCheck resets the reader's static options and state,
 * decodes HTML entities and calls importSingleName directly, which skips the licence check that
 * the MolImporter "name" format performs. It is public so the document extractor tests can reuse
 * it. The tests group names by nomenclature feature, from chains and rings through esters and
 * salts to error reports.
 */
package beldetia.marvin.io.formats.name.nameimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Name to structure. Without a licence the "name" format refuses; behind the check the names go
 * through the converters as IUPACNameReader.importSingleName tries them (user dictionary, CAS
 * numbers, traditional names, systematic names).
 */
public class NameToStructureTest {

    /**
     * The "u" option asks for unique SMILES, a canonical form, so "Clc1cccc(Cl)c1" and the
     * imported 1,3-dichlorobenzene give equal strings whatever atom order each was built with.
     */
    private static String unique(Molecule m) {
        return m.toFormat("smiles:u");
    }

    /**
     * What IUPACNameReader.importName does with one name once the licence check has passed.
     */
    public static Molecule importAfterCheck(String name) throws NameFormatException {
        // Options and State are static fields shared by every import, so each name starts from
        // fresh instances and nothing left by the previous name can change the next one.
        IUPACNameReader.options = new IUPACNameReader.Options();
        IUPACNameReader.state = new IUPACNameReader.State();
        try {
            return IUPACNameReader.importSingleName(Standardize.decodeHTML(name), false);
        } catch (RuntimeException e) {
            throw new NameFormatException(e);
        }
    }

    private static void assertStructure(String name, String smiles) throws Exception {
        // The name is the assertion message, so a failure reports which name broke.
        assertEquals(name, unique(MolImporter.importMol(smiles, "smiles")), unique(importAfterCheck(name)));
    }

    @Test
    public void nameFormatRefusesWithoutLicence() throws Exception {
        try {
            // This goes through the public "name" format, which runs the licence check that
            // importAfterCheck bypasses.
            MolImporter.importMol("ethane", "name");
            fail("imported without a licence");
        } catch (Exception e) {
            Throwable t = e;
            // Walks the cause chain to the first LicenseException. If there is none, t stops at
            // the deepest cause and its message is checked instead, which fails unless that
            // message also mentions Name to Structure.
            while (!(t instanceof LicenseException) && t.getCause() != null) {
                t = t.getCause();
            }
            // String.valueOf turns a null message into "null", so a missing message fails the
            // assertion instead of throwing.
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
        assertStructure("2-chloro-2-methylpropane", "CC(C)(C)Cl");
    }

    @Test
    public void multipleBondsAndTheirLocants() throws Exception {
        assertStructure("but-2-ene", "CC=CC");
        assertStructure("buta-1,3-diene", "C=CC=C");
        assertStructure("hexa-1,3,5-triene", "C=CC=CC=C");
        assertStructure("hex-1-en-3-yne", "C=CC#CCC");
        assertStructure("cyclohexa-1,3-diene", "C1CC=CC=C1");
        // The stereo descriptor carries through to the SMILES: trans gives the "/ /" pair, and (Z)
        // gives the "/ \" pair of a cis double bond.
        assertStructure("trans-2-butene", "C/C=C/C");
        assertStructure("(Z)-but-2-ene", "C/C=C\\C");
    }

    @Test
    public void cyclicParents() throws Exception {
        assertStructure("cyclohexane", "C1CCCCC1");
        assertStructure("benzene", "c1ccccc1");
        assertStructure("methylcyclohexane", "CC1CCCCC1");
        assertStructure("1,3-dichlorobenzene", "Clc1cccc(Cl)c1");
        assertStructure("naphthalene", "c1ccc2ccccc2c1");
        // In spiro[4.5] there are four and five ring atoms besides the shared spiro atom, and 4 +
        // 5 + 1 = 10 carbons, hence decane.
        assertStructure("spiro[4.5]decane", "C1CCC2(C1)CCCCC2");
        // In bicyclo[2.2.1] there are bridges of 2, 2 and 1 atoms plus two bridgeheads, and 2 + 2
        // + 1 + 2 = 7, hence heptane.
        assertStructure("bicyclo[2.2.1]heptane", "C1CC2CCC1C2");
        assertStructure("2-methylquinoline", "Cc1ccc2ccccc2n1");
        assertStructure("3-methyl-1H-indole", "Cc1c[nH]c2ccccc12");
        assertStructure("1-methylpiperidine", "CN1CCCCC1");
        assertStructure("4-methylmorpholine", "CN1CCOCC1");
        assertStructure("2-methyloxirane", "CC1CO1");
        assertStructure("1-oxaspiro[4.5]decane", "C1COC2(C1)CCCCC2");
        assertStructure("1-benzofuran", "c1ccc2occc2c1");
        assertStructure("1H-benzimidazole", "c1ccc2[nH]cnc2c1");
        assertStructure("9H-carbazole", "c1ccc2c(c1)[nH]c1ccccc12");
        assertStructure("acridine", "c1ccc2nc3ccccc3cc2c1");
        assertStructure("1H-pyrazole", "c1cn[nH]c1");
    }

    /**
     * Hantzsch-Widman names: hetero prefixes and a ring ending. An odd ring takes an indicated
     * hydrogen on its nitrogen unless a ring oxygen or sulfur gives the lone pair.
     */
    @Test
    public void hantzschWidmanRings() throws Exception {
        assertStructure("1,2-oxazole", "c1cnoc1");
        assertStructure("5-methyl-1,2-oxazole", "Cc1ccno1");
        assertStructure("1,3-thiazole", "c1cscn1");
        // With or without the written 1H, the triazole imports as the same tautomer, so the
        // unmarked 1,2,4-triazole gets the 1H form.
        assertStructure("1H-1,2,4-triazole", "c1nc[nH]n1");
        assertStructure("1,2,4-triazole", "c1nc[nH]n1");
        assertStructure("1,4-dioxane", "C1COCCO1");
        assertStructure("1,3-dioxolane", "C1OCCO1");
        assertStructure("oxetane", "C1COC1");
        assertStructure("azepane", "C1CCNCCC1");
    }

    /** Fusion names: the prefix ring ("furo", "benzo") joins the parent at the lettered bond. */
    @Test
    public void fusedRings() throws Exception {
        // In furo[3,2-b]pyridine, furan atoms 3 and 2 lie on pyridine bond b, the bond between
        // pyridine atoms 2 and 3.
        assertStructure("furo[3,2-b]pyridine", "c1cnc2ccoc2c1");
        assertStructure("benzo[g]quinoline", "c1ccc2cc3ncccc3cc2c1");
    }

    /** Ring assemblies: the units are joined at the locant pairs, a benzyl keeps its CH2. */
    @Test
    public void ringAssemblies() throws Exception {
        assertStructure("4-benzylphenol", "Oc1ccc(Cc2ccccc2)cc1");
        assertStructure("4-chlorobiphenyl", "Clc1ccc(cc1)-c1ccccc1");
        assertStructure("2,2'-bipyridine", "c1ccc(nc1)-c1ccccn1");
        // Primed locants number the second ring and double-primed ones the third, so the middle
        // ring is joined at its positions 1' and 3'.
        assertStructure("1,1':3',1''-terphenyl", "c1ccc(cc1)-c1cccc(c1)-c1ccccc1");
        assertStructure("p-terphenyl", "c1ccc(cc1)-c1ccc(cc1)-c1ccccc1");
        assertStructure("2,2':6',2''-terpyridine", "c1ccc(nc1)-c1cccc(n1)-c1ccccn1");
        assertStructure("biphenyl-2,2'-diol", "Oc1ccccc1-c1ccccc1O");
    }

    @Test
    public void functionalGroupSuffixes() throws Exception {
        assertStructure("propan-2-ol", "CC(C)O");
        // The (2R) descriptor appears as @@ on C2 in the unique SMILES.
        assertStructure("(2R)-butan-2-ol", "CC[C@@H](C)O");
        assertStructure("butan-2-one", "CCC(C)=O");
        assertStructure("propanal", "CCC=O");
        assertStructure("propanoic acid", "CCC(O)=O");
        assertStructure("hexanedioic acid", "OC(=O)CCCCC(O)=O");
        // "carboxylic acid" adds a COOH carbon to the ring, unlike "-oic acid", which counts its
        // carbon in the chain: propanoic acid has 3 carbons, cyclohexanecarboxylic acid 7.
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
        // 1,3-dimethylurea puts one methyl on each nitrogen, because locants 1 and 3 of urea are
        // its two nitrogens.
        assertStructure("1,3-dimethylurea", "CNC(=O)NC");
        assertStructure("N-methylurea", "CNC(N)=O");
        assertStructure("2-(dimethylamino)ethanol", "CN(C)CCO");
        assertStructure("N-benzoylglycine", "OC(=O)CNC(=O)c1ccccc1");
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
        // A locanted substituent does not move the suffix, so the phenyl and the OH share C1.
        assertStructure("1-phenylethanol", "CC(O)c1ccccc1");
        assertStructure("cyclohexylethanol", "OCCC1CCCCC1");
    }

    @Test
    public void dictionariesAndCasNumbers() throws Exception {
        assertStructure("acetic acid", "CC(O)=O");
        assertStructure("toluene", "Cc1ccccc1");
        // A CAS registry number is resolved by the CAS converter, not by the lexer.
        assertStructure("64-17-5", "CCO");
        assertStructure("succinic anhydride", "O=C1CCC(=O)O1");
    }

    /** The acid ending (oate, ate) holds the ester oxygen, where the space-separated alkyl goes. */
    @Test
    public void estersAndCarboxylateSalts() throws Exception {
        assertStructure("methyl propanoate", "CCC(=O)OC");
        assertStructure("ethyl acetate", "CCOC(C)=O");
        assertStructure("propyl benzoate", "CCCOC(=O)c1ccccc1");
        assertStructure("ethyl chloroacetate", "CCOC(=O)CCl");
        assertStructure("diethyl carbonate", "CCOC(=O)OCC");
        assertStructure("tert-butyl acetate", "CC(=O)OC(C)(C)C");
        assertStructure("sodium acetate", "CC([O-])=O.[Na+]");
        // Each locanted alkyl esterifies the carboxyl at its locant: ethyl on C1 and methyl on C4
        // of butanedioate.
        assertStructure("1-ethyl 4-methyl butanedioate", "CCOC(=O)CCC(=O)OC");
        // "di" multiplies the cation, so two Na+ balance the two carboxylates.
        assertStructure("disodium butanedioate", "[O-]C(=O)CCC([O-])=O.[Na+].[Na+]");
    }

    @Test
    public void retainedStemsAndElidedEndings() throws Exception {
        assertStructure("acetamide", "CC(N)=O");
        assertStructure("N,N-dimethylformamide", "CN(C)C=O");
        assertStructure("acetyl chloride", "CC(Cl)=O");
        assertStructure("benzonitrile", "N#Cc1ccccc1");
        assertStructure("naphthalen-2-ol", "Oc1ccc2ccccc2c1");
        assertStructure("pyridin-2-amine", "Nc1ccccn1");
        assertStructure("4-chloroaniline", "Nc1ccc(Cl)cc1");
        assertStructure("N-methylaniline", "CNc1ccccc1");
        // Each nitro group comes out charge-separated, as [N+]([O-])=O, in both the import and the
        // reference.
        assertStructure("2,4,6-trinitrotoluene", "Cc1c(cc(cc1[N+]([O-])=O)[N+]([O-])=O)[N+]([O-])=O");
        assertStructure("biphenyl-4-ol", "Oc1ccc(cc1)-c1ccccc1");
        assertStructure("cyclohexanecarbaldehyde", "O=CC1CCCCC1");
    }

    /** Locants in front of a parent go to its suffix, in front of a substituent to its free valence. */
    @Test
    public void locantsWrittenBeforeTheWord() throws Exception {
        assertStructure("2-naphthol", "Oc1ccc2ccccc2c1");
        // Without a locant, the suffix of naphthol goes to position 1.
        assertStructure("naphthol", "Oc1cccc2ccccc12");
        assertStructure("2-butanol", "CCC(C)O");
        assertStructure("3-pentanone", "CCC(=O)CC");
        assertStructure("2-naphthylamine", "Nc1ccc2ccccc2c1");
    }

    @Test
    public void functionalClassNames() throws Exception {
        assertStructure("diethyl disulfide", "CCSSCC");
        // The functional class word joins the named alkyls: "ketone" puts a carbonyl between ethyl
        // and methyl, giving butan-2-one.
        assertStructure("ethyl methyl ketone", "CCC(C)=O");
        assertStructure("dipropyl ether", "CCCOCCC");
        assertStructure("diethyl sulfide", "CCSCC");
        assertStructure("benzyl alcohol", "OCc1ccccc1");
        assertStructure("isobutyl alcohol", "CC(C)CO");
        assertStructure("methyl propyl disulfide", "CCCSSC");
        assertStructure("ethyl methyl ether", "CCOC");
        assertStructure("ethyl methyl sulfide", "CCSC");
        assertStructure("benzoyl chloride", "ClC(=O)c1ccccc1");
        assertStructure("4-methylbenzoyl chloride", "Cc1ccc(cc1)C(Cl)=O");
        assertStructure("benzoic anhydride", "O=C(OC(=O)c1ccccc1)c1ccccc1");
        assertStructure("acetic anhydride", "CC(=O)OC(C)=O");
        assertStructure("benzenesulfonyl chloride", "ClS(=O)(=O)c1ccccc1");
        assertStructure("cyclohexanecarbonyl chloride", "ClC(=O)C1CCCCC1");
        assertStructure("methanesulfonylbenzene", "CS(=O)(=O)c1ccccc1");
    }

    /**
     * The anion of a salt ending stands apart; a "hydro" salt ending adds the acid unbonded. A
     * cation already charged is repeated rather than charged beyond its valence; a multiplied
     * anion ending gives that many anions.
     */
    @Test
    public void saltNames() throws Exception {
        assertStructure("sodium chloride", "[Na+].[Cl-]");
        assertStructure("disodium sulfate", "[Na+].[Na+].[O-]S([O-])(=O)=O");
        // Without "di" the same salt results, because two Na+ balance the two negative charges of
        // the sulfate.
        assertStructure("sodium sulfate", "[Na+].[Na+].[O-]S([O-])(=O)=O");
        assertStructure("ammonium sulfate", "[NH4+].[NH4+].[O-]S([O-])(=O)=O");
        assertStructure("sodium hydroxide", "[Na+].[OH-]");
        assertStructure("ethylamine hydrochloride", "CCN.Cl");
        assertStructure("pyridine hydrochloride", "c1ccncc1.Cl");
        // "hydrogen" keeps one carbonate oxygen protonated, leaving a single negative charge for
        // one Na+.
        assertStructure("sodium hydrogen carbonate", "[Na+].OC([O-])=O");
        assertStructure("sodium methoxide", "C[O-].[Na+]");
        assertStructure("sodium ethanolate", "CC[O-].[Na+]");
        assertStructure("ethanaminium chloride", "CC[NH3+].[Cl-]");
        assertStructure("N,N,N-trimethylmethanaminium bromide", "C[N+](C)(C)C.[Br-]");
        // Calcium takes a charge of 2+, matched by the two chloride anions that "di" asks for.
        assertStructure("calcium dichloride", "[Ca++].[Cl-].[Cl-]");
    }

    @Test
    public void notANameGivesItsError() throws Exception {
        try {
            // Called directly, the reader raises UnknownTokenException carrying the first word it
            // could not read.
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
            // The prefix keeps the space after "ethyl", so it is exactly the text before the
            // unknown word.
            assertEquals("ethyl ", e.getPrefix());
        }
    }
}
