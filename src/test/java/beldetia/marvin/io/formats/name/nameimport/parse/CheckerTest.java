/*
 * Exercises the checkers that rewrite a parsed name tree of SimpleStructure nodes before it is
 * built. Each test builds a small tree by hand from values, substituents, suffixes and locants,
 * runs one checker's checkTree on it, and asserts both the return value and how nodes, locants,
 * suffixes or stereo descriptors were moved or rewritten. Many tests pair a case the checker
 * changes (checkTree true) with a near miss it leaves alone (false) or rejects with
 * NameImportException. The locants helper builds the LocantList arguments for
 * SuffixFactory.createSuffix. The sulfonamido test instead runs its checker on a NodeSet taken
 * from an IUPACParserCore.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AminoAcid;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SaltEnding;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The tree refactorings run on the parsed structure before it is built.
 */
public class CheckerTest {

    /**
     * Returns a new acetic-acid node on each call because the checkers change the tree in place;
     * the first constructor argument is the value that getValue later returns, the second the name
     * text.
     */
    private static SimpleStructure acid() {
        return new SimpleStructure("CC(=O)O", "acetic acid");
    }

    @Test
    public void hydrazideReplacesTheAcidHydroxy() {
        // The hydrazide's NN takes the place of the acid's terminal O, so CC(=O)O becomes CC(=O)NN
        // and the merged node leaves the substituent list.
        SimpleStructure acid = acid();
        acid.addSubstituent(new SimpleStructure("NN", "hydrazide"));
        assertTrue(new HydrazideChecker().checkTree(acid));
        assertEquals("CC(=O)NN", acid.getValue());
        assertEquals(0, acid.substituentCount());

        // CCO has no C(=O)O group to replace, so the checker reports no change and the hydrazide
        // stays as the one substituent.
        SimpleStructure notAcid = new SimpleStructure("CCO", "ethanol");
        notAcid.addSubstituent(new SimpleStructure("NN", "hydrazide"));
        assertFalse(new HydrazideChecker().checkTree(notAcid));
        assertEquals(1, notAcid.substituentCount());
    }

    @Test
    public void peroxyGoesIntoTheAcid() {
        // The peroxy OO replaces the acid's last O: CC(=O)O with OO gives CC(=O)OO, and the peroxy
        // node is removed.
        SimpleStructure acid = acid();
        acid.addSubstituent(new SimpleStructure("OO", "peroxy"));
        assertTrue(new PeroxyChecker().checkTree(acid));
        assertEquals("CC(=O)OO", acid.getValue());
        assertEquals(0, acid.substituentCount());
    }

    @Test
    public void disulfideGroupsGoOneOnEachEnd() {
        // Both groups are unlocated and space-separated, so they take locants 1 and 2 in the order
        // they were added, one on each end; the test also checks that propyl's space-separated
        // flag is cleared.
        SimpleStructure disulfide = new SimpleStructure("SS", "disulfide");
        SimpleStructure methyl = new SimpleStructure("C", "methyl");
        SimpleStructure propyl = new SimpleStructure("CCC", "propyl");
        methyl.setSpaceSeparated(true);
        propyl.setSpaceSeparated(true);
        disulfide.addSubstituent(methyl);
        disulfide.addSubstituent(propyl);
        assertTrue(new DisulfideChecker().checkTree(disulfide));
        assertEquals(1, methyl.getLocantInParent().getLocant(0).getValue());
        assertEquals(2, propyl.getLocantInParent().getLocant(0).getValue());
        assertFalse(propyl.isSpaceSeparated());

        // a group with its own locant keeps it and the next one follows it
        SimpleStructure peroxide = new SimpleStructure("OO", "peroxide");
        // The same DisulfideChecker handles a peroxide node; a already holds locant 1, so b, the
        // next unlocated group, gets 2.
        SimpleStructure a = new SimpleStructure("C", "methyl");
        a.setLocantInParent(new SimpleLocant(1));
        SimpleStructure b = new SimpleStructure("CC", "ethyl");
        peroxide.addSubstituent(a);
        peroxide.addSubstituent(b);
        new DisulfideChecker().checkTree(peroxide);
        assertEquals(2, b.getLocantInParent().getLocant(0).getValue());
    }

    @Test
    public void ketoneFoldsFurtherGroupsUnderTheFirst() {
        // With three groups on the ketone, second is re-parented under first, leaving the ketone
        // with two substituents and first with one.
        SimpleStructure ketone = new SimpleStructure("C=O", "ketone");
        Structure first = new SimpleStructure("C", "methyl");
        Structure second = new SimpleStructure("CC", "ethyl");
        Structure third = new SimpleStructure("CCC", "propyl");
        ketone.addSubstituent(first);
        ketone.addSubstituent(second);
        ketone.addSubstituent(third);
        assertTrue(new KetoneChecker().checkTree(ketone));
        assertEquals(2, ketone.substituentCount());
        assertEquals(1, first.substituentCount());
        assertTrue(second.getParent() == first);

        // Two groups already fill the ketone's two ends, so nothing is folded and checkTree
        // returns false.
        SimpleStructure two = new SimpleStructure("C=O", "ketone");
        two.addSubstituent(new SimpleStructure("C", "methyl"));
        two.addSubstituent(new SimpleStructure("CC", "ethyl"));
        assertFalse(new KetoneChecker().checkTree(two));
    }

    @Test
    public void carbonateGroupsGoOnTheTwoOxygens() {
        // The groups get locants 1 and 3 in the order added; in [O-]C([O-])=O those are the places
        // of the two [O-] atoms, with the carbon at 2.
        SimpleStructure carbonate = new SimpleStructure("[O-]C([O-])=O", "carbonate");
        Structure first = new SimpleStructure("CC", "ethyl");
        Structure second = new SimpleStructure("C", "methyl");
        carbonate.addSubstituent(first);
        carbonate.addSubstituent(second);
        assertTrue(new CarbonicAcidChecker().checkTree(carbonate));
        assertEquals(1, first.getLocantInParent().getLocant(0).getValue());
        assertEquals(3, second.getLocantInParent().getLocant(0).getValue());
    }

    /** More locants than a single suffix multiplies it; fewer than its multiplier is an error. */
    @Test
    public void suffixMultiplicityFollowsItsLocants() {
        SimpleStructure diol = new SimpleStructure("CC", "eth");
        // Created with multiplier 1 but given locants 1 and 2, the suffix ends with multiplicity
        // 2, one per locant.
        Suffix ol = SuffixFactory.createSuffix("O", "ol", locants(1, 2), 1, -1);
        diol.addSuffix(ol);
        assertTrue(new NumberingChecker().checkTree(diol));
        assertEquals(2, ol.getMultiplicity());

        // Multiplier 3 with only two locants cannot be matched, so checkTree must throw
        // NameImportException; reaching fail means the mismatch went through.
        SimpleStructure triol = new SimpleStructure("CCC", "prop");
        triol.addSuffix(SuffixFactory.createSuffix("O", "ol", locants(1, 2), 3, -1));
        try {
            new NumberingChecker().checkTree(triol);
            fail("two locants for a triol");
        } catch (NameImportException e) {
            // expected
        }
    }

    /** An "ium" cation with a salt ending becomes the anion, holding the cation unbonded. */
    @Test
    public void saltEndingOfACationTakesThePlaceOfTheParent() {
        // The [NH4+] node takes the salt ending's Cl as its value and keeps the ammonium as its
        // single substituent, flagged space-separated so it is not bonded to the anion.
        SimpleStructure ammonium = new SimpleStructure("[NH4+]", "ammonium");
        ammonium.addSuffix(new SaltEnding("[SALT]", 1, "Cl", 1, false));
        assertTrue(new SaltChecker().checkTree(ammonium));
        assertEquals("Cl", ammonium.getValue());
        assertEquals(1, ammonium.substituentCount());
        assertTrue(ammonium.getSubstituent(0).isSpaceSeparated());

        // CCN is not an ium cation, so the salt ending is left where it is and SaltChecker returns
        // false.
        SimpleStructure amine = new SimpleStructure("CCN", "ethylamine");
        amine.addSuffix(new SaltEnding("[SALT]", 1, "Cl", 1, true));
        assertFalse(new SaltChecker().checkTree(amine));
    }

    /** "cyclohexanol acetate": the ester oxygen is the acid's, so the alcohol's "ol" becomes "yl". */
    @Test
    public void alcoholBeforeAnEsterWordBecomesItsRadical() {
        // The space-separated alcohol under the acetate keeps exactly one suffix, now a RADICAL
        // named yl that keeps the ol's locant 1.
        SimpleStructure acetate = new SimpleStructure("CC([O-])=O", "acetate");
        SimpleStructure alcohol = new SimpleStructure("C1CCCCC1", "cyclohexan");
        alcohol.addSuffix(SuffixFactory.createSuffix("O", "ol", locants(1), 1, -1));
        alcohol.setSpaceSeparated(true);
        acetate.addSubstituent(alcohol);
        assertTrue(new AlcoholAcetateChecker().checkTree(acetate));
        assertEquals(1, alcohol.suffixCount());
        assertEquals("yl", alcohol.getSuffix(0).getName());
        assertEquals(Suffix.RADICAL, alcohol.getSuffix(0).getType());
        assertEquals(1, alcohol.getSuffix(0).getLocant().getLocant(0).getValue());

        // a bonded hydroxy substituent of the acid keeps its ol
        SimpleStructure bonded = new SimpleStructure("C1CCCCC1", "cyclohexan");
        // Without the space-separated flag the alcohol is a bonded substituent of the acid, so the
        // checker leaves its ol and returns false.
        bonded.addSuffix(SuffixFactory.createSuffix("O", "ol", locants(1), 1, -1));
        SimpleStructure acetate2 = new SimpleStructure("CC([O-])=O", "acetate");
        acetate2.addSubstituent(bonded);
        assertFalse(new AlcoholAcetateChecker().checkTree(acetate2));
        assertEquals("ol", bonded.getSuffix(0).getName());
    }

    /** "ethylmethylamine": the unlocated groups go on the nitrogen, a space-separated word does not. */
    @Test
    public void amineWordTakesItsGroupsOnTheNitrogen() {
        // ethyl has no locant and gets an AzaLocant instead of a numeric one; the space-separated
        // hydrochloride word is given no locant.
        SimpleStructure amine = new SimpleStructure("N", "amine");
        SimpleStructure ethyl = new SimpleStructure("CC", "ethyl");
        SimpleStructure salt = new SimpleStructure("Cl", "hydrochloride");
        salt.setSpaceSeparated(true);
        amine.addSubstituent(ethyl);
        amine.addSubstituent(salt);
        assertTrue(new AmineChecker().checkTree(amine));
        assertTrue(ethyl.getLocantInParent().getLocant(0) instanceof AzaLocant);
        assertFalse(salt.hasLocant());
    }

    /** "4,4-dichlorocarbanilide": the repeated ring locant belongs to the primed ring. */
    @Test
    public void carbanilideRepeatedLocantGoesOnThePrimedRing() {
        // Both chloro groups read locant 4; the checker moves the second onto the other ring, seen
        // as locant parent 1 against 0, while its value stays 4.
        SimpleStructure carbanilide = new SimpleStructure("O=C(Nc1ccccc1)Nc1ccccc1", "carbanilide");
        SimpleStructure first = new SimpleStructure("Cl", "chloro");
        SimpleStructure second = new SimpleStructure("Cl", "chloro");
        first.setLocantInParent(new SimpleLocant(4));
        second.setLocantInParent(new SimpleLocant(4));
        carbanilide.addSubstituent(first);
        carbanilide.addSubstituent(second);
        assertTrue(new CarbanilideChecker().checkTree(carbanilide));
        assertEquals(0, first.getLocantInParent().getLocant(0).getParent());
        assertEquals(1, second.getLocantInParent().getLocant(0).getParent());
        assertEquals(4, second.getLocantInParent().getLocant(0).getValue());

        // 4,4' is already apart
        assertFalse(new CarbanilideChecker().checkTree(carbanilide));
    }

    /** "N-acetyl-D-serine": the D read on the acetyl node is the configuration of the amino acid below. */
    @Test
    public void dlDescriptorBecomesTheAminoAcidConfiguration() {
        // A one-element array lets the anonymous subclass record the value passed to
        // setConfiguration, since a local captured by an inner class must be final.
        final int[] config = {-1};
        AminoAcid serine = new AminoAcid("NC(CO)C(O)=O", "serine") {
            @Override
            public void setConfiguration(int c) {
                config[0] = c;
                super.setConfiguration(c);
            }
        };
        // The D descriptor is read on acetyl; the checker hands it to the serine node below and
        // removes it from acetyl's stereo locants.
        SimpleStructure acetyl = new SimpleStructure("CC=O", "acetyl");
        acetyl.addStereoLocant(new StereoNumber(StereoNumber.STEREO_D));
        acetyl.addSubstituent(serine);
        assertTrue(new DLConfigChecker().checkTree(acetyl));
        assertEquals(StereoNumber.STEREO_D, config[0]);
        assertEquals(0, acetyl.getStereoLocants().size());

        // without an amino acid the descriptor stays where it was read
        SimpleStructure ethanol = new SimpleStructure("CCO", "ethanol");
        ethanol.addStereoLocant(new StereoNumber(StereoNumber.STEREO_L));
        assertFalse(new DLConfigChecker().checkTree(ethanol));
        assertEquals(1, ethanol.getStereoLocants().size());
    }

    /** "benzyl alcohol": the group word's alkyl is bonded to it; "ethyl acetate" keeps its ester word apart. */
    @Test
    public void functionalClassWordBondsItsAlkyl() {
        // The alcohol word's space-separated benzyl loses its flag, so it is bonded into the
        // alcohol instead of standing as a separate word.
        SimpleStructure alcohol = new SimpleStructure("O", "alcohol");
        SimpleStructure benzyl = new SimpleStructure("Cc1ccccc1", "benzyl");
        benzyl.setSpaceSeparated(true);
        alcohol.addSubstituent(benzyl);
        assertTrue(new FunctionalGroupChecker().checkTree(alcohol));
        assertFalse(benzyl.isSpaceSeparated());

        // An acetate is not treated as such a group word: ethyl stays space-separated and
        // checkTree returns false.
        SimpleStructure acetate = new SimpleStructure("CC([O-])=O", "acetate");
        SimpleStructure ethyl = new SimpleStructure("CC", "ethyl");
        ethyl.setSpaceSeparated(true);
        acetate.addSubstituent(ethyl);
        assertFalse(new FunctionalGroupChecker().checkTree(acetate));
        assertTrue(ethyl.isSpaceSeparated());
    }

    /**
     * A located "hydrogen" on a ring is indicated hydrogen; an unlocated one becomes it only in
     * the late pass.
     */
    @Test
    public void hydrogenOnARingBecomesIndicatedHydrogen() {
        // A hydrogen with locant 2 on the ring leaves the substituent list and is stored as hydro
        // entry 0 carrying locant 2.
        SimpleStructure pyran = new SimpleStructure("C1=COC=CC1", "pyran");
        SimpleStructure hydrogen = new SimpleStructure("[H]", "hydrogen");
        hydrogen.setLocantInParent(new SimpleLocant(2));
        pyran.addSubstituent(hydrogen);
        assertTrue(new HydrogenChecker(false).checkTree(pyran));
        assertEquals(0, pyran.substituentCount());
        assertEquals(2, pyran.getHydro(0).getLocant().getValue());

        // An unlocated hydrogen is left as a substituent by the checker built with false and only
        // becomes the ring's single hydro entry with true, so the order of the two passes matters.
        SimpleStructure ring = new SimpleStructure("C1=COC=CC1", "pyran");
        ring.addSubstituent(new SimpleStructure("[H]", "hydrogen"));
        assertFalse(new HydrogenChecker(false).checkTree(ring));
        assertEquals(1, ring.substituentCount());
        assertTrue(new HydrogenChecker(true).checkTree(ring));
        assertEquals(0, ring.substituentCount());
        assertEquals(1, ring.hydroCount());
    }

    /** An N locant needs a nitrogen in the parent or in its suffixes. */
    @Test
    public void nLocantNeedsANitrogen() {
        // The parent CCO carries no nitrogen and has no suffixes, so an N-located methyl makes
        // NLocantChecker throw NameImportException.
        SimpleStructure ethanol = new SimpleStructure("CCO", "ethanol");
        SimpleStructure methyl = new SimpleStructure("C", "methyl");
        methyl.setLocantInParent(new AzaLocant("N"));
        ethanol.addSubstituent(methyl);
        try {
            new NLocantChecker().checkTree(ethanol);
            fail("N-methylethanol accepted");
        } catch (NameImportException e) {
            // expected
        }

        // The amine suffix supplies the nitrogen, so the N-located methyl is accepted and
        // checkTree reports no change.
        SimpleStructure ethanamine = new SimpleStructure("CC", "ethan");
        ethanamine.addSuffix(SuffixFactory.createSuffix("N", "amine", locants(1), 1, Suffix.AMINE));
        SimpleStructure nMethyl = new SimpleStructure("C", "methyl");
        nMethyl.setLocantInParent(new AzaLocant("N"));
        ethanamine.addSubstituent(nMethyl);
        assertFalse(new NLocantChecker().checkTree(ethanamine));
    }

    /** An N' substituent means a second amine nitrogen: the amine suffix is doubled. */
    @Test
    public void primedNLocantMultipliesTheAmine() {
        SimpleStructure ethane = new SimpleStructure("CC", "ethan");
        // The amine suffix has locants 1 and 2 but multiplicity 1; the N' substituent calls for a
        // second nitrogen, raising the multiplicity to 2.
        Suffix amine = SuffixFactory.createSuffix("N", "amine", locants(1, 2), 1, Suffix.AMINE);
        ethane.addSuffix(amine);
        SimpleStructure methyl = new SimpleStructure("C", "methyl");
        methyl.setLocantInParent(new AzaLocant("N'"));
        ethane.addSubstituent(methyl);
        assertTrue(new MultiAmineChecker().checkTree(ethane));
        assertEquals(2, amine.getMultiplicity());

        // an unprimed N needs no second nitrogen
        methyl.setLocantInParent(new AzaLocant("N"));
        // Multiplicity is reset to 1 before the rerun, so the check after it shows the plain N
        // changed nothing rather than reading the earlier 2.
        amine.setMultiplicity(1);
        assertFalse(new MultiAmineChecker().checkTree(ethane));
        assertEquals(1, amine.getMultiplicity());
    }

    /** A "sulfon" ending that carries a structure is read as the sulfonate anion. */
    @Test
    public void sulfonEndingWithAStructureBecomesSulfonate() {
        SimpleStructure benzene = new SimpleStructure("c1ccccc1", "benzene");
        // An ACID suffix named sulfon with a structure attached is renamed sulfonate, retyped to
        // ACETATE and has its structure cleared to null.
        Suffix sulfon = SuffixFactory.createSuffix("S(=O)(=O)O", "sulfon", locants(1), 1, Suffix.ACID);
        sulfon.setStructure(new SimpleStructure("S(=O)(=O)O", "sulfon"));
        benzene.addSuffix(sulfon);
        assertTrue(new MultiParentChecker().checkTree(benzene));
        assertEquals("sulfonate", sulfon.getName());
        assertEquals(Suffix.ACETATE, sulfon.getType());
        assertEquals(null, sulfon.getStructure());
    }

    /** The oxygen of phenoxy is atom 99: its unlocated ending goes there. */
    @Test
    public void phenoxyEndingGoesOnTheOxygen() {
        SimpleStructure phenoxy = new SimpleStructure("Oc1ccccc1", "phenoxy");
        // The empty LocantList makes the yl ending unlocated; after the check it holds the single
        // locant 99.
        Suffix yl = SuffixFactory.createSuffix("|", "yl", new LocantList(), 1, Suffix.RADICAL);
        phenoxy.addSuffix(yl);
        assertTrue(new PhenoxyChecker().checkTree(phenoxy));
        assertEquals(99, yl.getLocant().getLocant(0).getValue());
    }

    /**
     * A space-separated word takes the plain words after it as its own groups, and is lifted
     * beside the node that held it.
     */
    @Test
    public void spaceSeparatedWordTakesTheFollowingGroups() {
        // Tree: root acetate, under it node, under node the space-separated word and then chloro.
        // The checker runs on node yet edits root: chloro moves under word, node is emptied and
        // word becomes root's second substituent.
        SimpleStructure root = new SimpleStructure("CC([O-])=O", "acetate");
        SimpleStructure node = new SimpleStructure("C", "meth");
        SimpleStructure word = new SimpleStructure("CC", "ethyl");
        word.setSpaceSeparated(true);
        SimpleStructure chloro = new SimpleStructure("Cl", "chloro");
        root.addSubstituent(node);
        node.addSubstituent(word);
        node.addSubstituent(chloro);
        assertTrue(new SpaceSeparatedLigandChecker().checkTree(node));
        assertEquals(1, word.substituentCount());
        assertTrue(word.getSubstituent(0) == chloro);
        assertEquals(0, node.substituentCount());
        assertEquals(2, root.substituentCount());
        assertTrue(word.getParent() == root);
    }

    /** A locant too high for the group it hangs on belongs to the parent: the group moves up. */
    @Test
    public void invalidLocantMovesTheGroupUp() {
        // Chloro carries locant 4 but hangs on a one-carbon methyl. With false nothing moves; with
        // true chloro is lifted to benzene, keeping locant 4, so benzene ends with two groups and
        // methyl with none.
        SimpleStructure benzene = new SimpleStructure("c1ccccc1", "benzene");
        SimpleStructure methyl = new SimpleStructure("C", "meth");
        SimpleStructure chloro = new SimpleStructure("Cl", "chloro");
        methyl.setLocantInParent(new SimpleLocant(1));
        chloro.setLocantInParent(new SimpleLocant(4));
        benzene.setRoot(true);
        benzene.addSubstituent(methyl);
        methyl.addSubstituent(chloro);
        assertFalse(new InvalidLocantChecker(false).checkTree(benzene));
        assertEquals(1, methyl.substituentCount());
        assertTrue(new InvalidLocantChecker(true).checkTree(benzene));
        assertEquals(0, methyl.substituentCount());
        assertEquals(2, benzene.substituentCount());
        assertTrue(chloro.getParent() == benzene);
        assertEquals(4, chloro.getLocantInParent().getLocant(0).getValue());
    }

    /** An unlocated sulfonamido second root puts the root on its nitrogen, unless all groups are N-located. */
    @Test
    public void sulfonamidoRootGoesOnTheNitrogen() {
        // NodeSet is an inner class, so it is created through a parser instance; an empty token
        // list is enough because root and second root are set directly.
        IUPACParserCore.NodeSet nodes = new IUPACParserCore(new ArrayList<Token>(), false).new NodeSet();
        SimpleStructure root = new SimpleStructure("c1ccccc1", "benzene");
        root.addSubstituent(new SimpleStructure("C", "methyl"));
        nodes.setRoot(root);
        nodes.setSecondRoot(new SimpleStructure("S(=O)(=O)N", "sulfonamido"));
        // The root's only group, methyl, has no locant, so the root itself gets an AzaLocant in
        // its parent.
        assertTrue(new SulfonamidoChecker().checkTree(nodes));
        assertTrue(root.getLocantInParent().getLocant(0) instanceof AzaLocant);

        // Every group of this root is N-located, so the root stays unlocated and checkTree returns
        // false.
        SimpleStructure nRoot = new SimpleStructure("C", "methane");
        SimpleStructure nMethyl = new SimpleStructure("C", "methyl");
        nMethyl.setLocantInParent(new AzaLocant("N"));
        nRoot.addSubstituent(nMethyl);
        nodes.setRoot(nRoot);
        assertFalse(new SulfonamidoChecker().checkTree(nodes));
        assertFalse(nRoot.hasLocant());
    }

    /**
     * Wraps each value in a SimpleLocant in argument order; with no arguments the list is empty.
     */
    private static LocantList locants(int... values) {
        LocantList l = new LocantList();
        for (int v : values) {
            l.addLocant(new SimpleLocant(v));
        }
        return l;
    }
}
