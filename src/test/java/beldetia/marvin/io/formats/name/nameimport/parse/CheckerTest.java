package beldetia.marvin.io.formats.name.nameimport.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SaltEnding;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;

import org.junit.Test;

/**
 * The tree refactorings run on the parsed structure before it is built.
 */
public class CheckerTest {

    private static SimpleStructure acid() {
        return new SimpleStructure("CC(=O)O", "acetic acid");
    }

    @Test
    public void hydrazideReplacesTheAcidHydroxy() {
        SimpleStructure acid = acid();
        acid.addSubstituent(new SimpleStructure("NN", "hydrazide"));
        assertTrue(new HydrazideChecker().checkTree(acid));
        assertEquals("CC(=O)NN", acid.getValue());
        assertEquals(0, acid.substituentCount());

        SimpleStructure notAcid = new SimpleStructure("CCO", "ethanol");
        notAcid.addSubstituent(new SimpleStructure("NN", "hydrazide"));
        assertFalse(new HydrazideChecker().checkTree(notAcid));
        assertEquals(1, notAcid.substituentCount());
    }

    @Test
    public void peroxyGoesIntoTheAcid() {
        SimpleStructure acid = acid();
        acid.addSubstituent(new SimpleStructure("OO", "peroxy"));
        assertTrue(new PeroxyChecker().checkTree(acid));
        assertEquals("CC(=O)OO", acid.getValue());
        assertEquals(0, acid.substituentCount());
    }

    @Test
    public void disulfideGroupsGoOneOnEachEnd() {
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

        SimpleStructure two = new SimpleStructure("C=O", "ketone");
        two.addSubstituent(new SimpleStructure("C", "methyl"));
        two.addSubstituent(new SimpleStructure("CC", "ethyl"));
        assertFalse(new KetoneChecker().checkTree(two));
    }

    @Test
    public void carbonateGroupsGoOnTheTwoOxygens() {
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
        Suffix ol = SuffixFactory.createSuffix("O", "ol", locants(1, 2), 1, -1);
        diol.addSuffix(ol);
        assertTrue(new NumberingChecker().checkTree(diol));
        assertEquals(2, ol.getMultiplicity());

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
        SimpleStructure ammonium = new SimpleStructure("[NH4+]", "ammonium");
        ammonium.addSuffix(new SaltEnding("[SALT]", 1, "Cl", 1, false));
        assertTrue(new SaltChecker().checkTree(ammonium));
        assertEquals("Cl", ammonium.getValue());
        assertEquals(1, ammonium.substituentCount());
        assertTrue(ammonium.getSubstituent(0).isSpaceSeparated());

        SimpleStructure amine = new SimpleStructure("CCN", "ethylamine");
        amine.addSuffix(new SaltEnding("[SALT]", 1, "Cl", 1, true));
        assertFalse(new SaltChecker().checkTree(amine));
    }

    private static LocantList locants(int... values) {
        LocantList l = new LocantList();
        for (int v : values) {
            l.addLocant(new SimpleLocant(v));
        }
        return l;
    }
}
