/*
 * Builds reactions from reaction SMARTS through Reactor.createReactionObject and runs them
 * directly with ReactionPerformer. The performer is given its reactants with setReactants, then
 * react() is called until it returns null, each call giving one product set. Products are compared
 * as unique SMILES, and expected strings pass through usmiles so that both sides are in the same
 * canonical form. Separate tests cover Reactor's reactant count and licence check, and the
 * ordering of ProductSet by selectivity measures.
 */
package beldetia.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * The reactor job: a reaction applied to reactants gives its products. Reactor.react()
 * checks the licence first; the tests then run what it runs, the reaction performer.
 */
public class ReactorTest {

    /**
     * Acid carbon 1, carbonyl oxygen 2 and hydroxyl oxygen 3, plus alcohol oxygen 4 and carbon 5.
     * The product bonds 1 to 5 through oxygen 4, and oxygen 3 leaves as water in a second product.
     */
    private static final String ESTERIFICATION =
            "[#6:1](=[#8:2])[#8;H1:3].[#8;H1:4][#6:5]>>[#6:1](=[#8:2])[#8:4][#6:5].[#8:3]";

    private static Reaction reaction(String smarts) throws Exception {
        // Only the reaction molecule is passed; the (String) cast selects the overload whose last
        // parameter is a String.
        return new Reactor().createReactionObject(MolImporter.importMol(smarts, "smarts"), null, null, null, (String) null);
    }

    private static List<String> reactAll(ReactionPerformer performer, String... reactants) throws Exception {
        Molecule[] mols = new Molecule[reactants.length];
        for (int i = 0; i < mols.length; i++) {
            mols[i] = MolImporter.importMol(reactants[i]);
        }
        performer.setReactants(mols);
        List<String> results = new ArrayList<String>();
        Molecule[] products;
        // Each non-null result is one product set, joined here into a single string of SMILES
        // separated by spaces.
        while ((products = performer.react()) != null) {
            StringBuilder sb = new StringBuilder();
            for (Molecule p : products) {
                // A space is added only between products, never before the first.
                sb.append(sb.length() == 0 ? "" : " ").append(p.toFormat("smiles:u"));
            }
            results.add(sb.toString());
        }
        return results;
    }

    private static String usmiles(String smiles) throws Exception {
        return MolImporter.importMol(smiles).toFormat("smiles:u");
    }

    @Test
    public void esterificationGivesEsterAndWater() throws Exception {
        List<String> results = reactAll(new ReactionPerformer(reaction(ESTERIFICATION)), "CC(=O)O", "CCO");
        assertEquals(1, results.size());
        assertEquals(usmiles("CCOC(C)=O") + " " + usmiles("O"), results.get(0));
    }

    @Test
    public void noMatchGivesNoProducts() throws Exception {
        // Acetone has no OH acid group, so the first reactant pattern does not match and no
        // product set comes out.
        assertEquals(0, reactAll(new ReactionPerformer(reaction(ESTERIFICATION)), "CC(=O)C", "CCO").size());
    }

    @Test
    public void symmetricSitesGiveOneProductSetWithDuplicateFiltering() throws Exception {
        // both hydroxy groups of ethylene glycol react to the same ester
        ReactionPerformer performer = new ReactionPerformer(reaction(ESTERIFICATION));
        assertEquals(1, reactAll(performer, "CC(=O)O", "OCCO").size());
        // With filtering off, each of the two hydroxyls gives its own set, though both sets are
        // equal.
        performer.setDuplicateFiltering(ReactionPerformer.NO_DUPLICATE_FILTERING);
        assertEquals(2, reactAll(performer, "CC(=O)O", "OCCO").size());
    }

    @Test
    public void transformModeChangesEverySite() throws Exception {
        ReactionPerformer performer = new ReactionPerformer(reaction("[#6:1][Cl:2]>>[#6:1][Br:3]"));
        // In transform mode, one product has every matching site changed, so both chlorines become
        // bromines.
        performer.setTransform(true);
        performer.setReactants(new Molecule[] {MolImporter.importMol("ClCCCl")});
        // the reactor takes only the first result in transform mode
        Molecule[] products = performer.react();
        assertEquals(1, products.length);
        assertEquals(usmiles("BrCCBr"), products[0].toFormat("smiles:u"));
    }

    @Test
    public void smartsAtomsLeaveHydrogensOpenAndKeepMapsAndCharges() throws Exception {
        // [C:1] has no hydrogen count; [#8-:3] is a query atom with its map and charge
        String[][] cases = {{"[C:1][Cl:2]>>[C:1][Br:3]", "CCBr"},
                            {"[#6:1][Cl:2]>>[#6:1][#8-:3]", "CC[O-]"}};
        for (String[] c : cases) {
            ReactionPerformer performer = new ReactionPerformer(reaction(c[0]));
            performer.setReactants(new Molecule[] {MolImporter.importMol("CCCl")});
            // c[0] is the assertion message, naming the failing case.
            assertEquals(c[0], usmiles(c[1]), performer.react()[0].toFormat("smiles:u"));
        }
    }

    @Test
    public void reactorChecksLicenceAndReactantCount() throws Exception {
        Reactor reactor = new Reactor();
        reactor.setReaction(MolImporter.importMol(ESTERIFICATION, "smarts"));
        try {
            // The esterification has two reactants, so setReactants rejects a single one with a
            // ReactionException.
            reactor.setReactants(new Molecule[] {MolImporter.importMol("CC(=O)O")});
            fail("one reactant accepted for a two-reactant reaction");
        } catch (ReactionException e) {
            assertEquals("Number of reactants should be 2 instead of 1.", e.getMessage());
        }
        reactor.setReactants(new Molecule[] {MolImporter.importMol("CC(=O)O"), MolImporter.importMol("CCO")});
        // The refusal is only checked when no licence is present; with a licence react() is not
        // called here.
        if (!reactor.isLicensed()) {
            try {
                reactor.react();
                fail("react() ran without a licence");
            } catch (LicenseException e) {
                // the licence check stays in force
            }
        }
    }

    @Test
    public void productSetsSortBySelectivityMeasures() {
        ArrayList<ProductSet> list = new ArrayList<ProductSet>();
        // Empty molecule arrays are enough, because only the measures affect sorting.
        list.add(ProductSet.createProductSet(new Molecule[0], new double[] {2.0}, 0));
        list.add(ProductSet.createProductSet(new Molecule[0], new double[] {Double.NaN}, 0));
        list.add(ProductSet.createProductSet(new Molecule[0], new double[] {1.0}, 0));
        java.util.Collections.sort(list);
        // Sorting puts NaN first, then 1.0, then 2.0.
        assertEquals(Double.NaN, list.get(0).measures[0], 0);
        assertEquals(2.0, list.get(2).measures[0], 0);
        // A null measures array stays null in the product set.
        assertNull(ProductSet.createProductSet(new Molecule[0], (double[]) null, 0).measures);
    }
}
