/*
 * Runs a reaction against the worked examples stored in its EXAMPLE property and builds a
 * plain-text report. Both public methods pass each reaction to one private routine. That routine
 * imports the examples, runs a new Reactor on each example's reactants, reads every product set
 * and compares each set with the expected products through getKeys. Each reaction's part of the
 * report has its name, one OK or FAILED line per example and a summary of how many passed.
 */
package beldetia.reaction.tester;

import beldetia.formats.MolImporter;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Tests reactions on the examples stored in them. The examples of a reaction are
 * reactions in its EXAMPLE property (an MRV document): the reactor is run on the
 * reactants of each example, and the example passes if one of the product sets equals
 * its products (compared as unique SMILES, in any order).
 */
public class ReactionExampleTester {

    private ReactionExampleTester() {
    }

    /**
     * Tests each reaction of the iterator and returns the report.
     */
    public static String testReactionExamples(Iterator<Molecule> reactions) {
        StringBuilder sb = new StringBuilder();
        // Counted before the null check, so a null element still uses up a number and fallback
        // names follow iterator positions. For example, the third element is named Reaction 3 even
        // when the second was null.
        int index = 0;
        while (reactions.hasNext()) {
            Molecule reaction = reactions.next();
            index++;
            if (reaction != null) {
                sb.append(testReactionExamples(reaction, false, index));
            }
        }
        return sb.toString();
    }

    /**
     * Tests one reaction; verbose reports list the products of every example.
     */
    public static String testReactionExamples(Molecule reaction, boolean verbose) {
        return testReactionExamples(reaction, verbose, 1);
    }

    private static String testReactionExamples(Molecule reaction, boolean verbose, int index) {
        StringBuilder sb = new StringBuilder();
        // The name comes from the NAME property first, then from the molecule name, then from
        // Reaction plus the index.
        String name = reaction.getProperty("NAME");
        if (name == null) {
            name = reaction.getName();
        }
        if (name == null || name.length() == 0) {
            name = "Reaction " + index;
        }
        sb.append(name).append(":\n");
        String examples = reaction.getProperty("EXAMPLE");
        // A reaction without examples ends its report part here, with no pass summary line.
        if (examples == null || examples.trim().length() == 0) {
            sb.append("  no examples\n");
            return sb.toString();
        }
        int passed = 0;
        int count = 0;
        try {
            // getBytes uses the platform default charset.
            MolImporter importer = new MolImporter(new ByteArrayInputStream(examples.getBytes()));
            Molecule example;
            while ((example = importer.read()) != null) {
                RxnMolecule rxn = RxnMolecule.getReaction(example);
                // Entries that are not reactions are skipped and do not increase count.
                if (rxn == null) {
                    continue;
                }
                count++;
                Set<String> expected = getKeys(rxn.getProducts());
                // A new Reactor for each example, so no reactant or enumeration state carries over
                // from the previous example.
                Reactor reactor = new Reactor();
                reactor.setReaction(reaction);
                reactor.setReactants(rxn.getReactants());
                boolean ok = false;
                StringBuilder found = new StringBuilder();
                Molecule[] products;
                // Every product set is read even after a match, so the report can list all of
                // them.
                while ((products = reactor.react()) != null) {
                    Set<String> keys = getKeys(products);
                    found.append("    ").append(String.join(".", keys)).append('\n');
                    // Set equality ignores order and repeats: products A, A, B match expected B,
                    // A.
                    if (keys.equals(expected)) {
                        ok = true;
                    }
                }
                if (ok) {
                    passed++;
                }
                sb.append("  example ").append(count).append(ok ? ": OK" : ": FAILED").append('\n');
                if (verbose || !ok) {
                    sb.append("    expected: ").append(String.join(".", expected)).append('\n');
                    sb.append(found);
                }
            }
            importer.close();
        } catch (Exception e) {
            sb.append("  error: ").append(e.getMessage()).append('\n');
        }
        sb.append("  ").append(passed).append(" of ").append(count).append(" examples passed\n");
        return sb.toString();
    }

    private static Set<String> getKeys(Molecule[] mols) {
        Set<String> keys = new HashSet<String>();
        // A null array gives an empty set, so it matches only an example with no products.
        if (mols != null) {
            for (Molecule mol : mols) {
                // The clone keeps aromatize from changing the reactor's products or the example.
                // Aromatizing before writing unique SMILES lets one structure drawn with different
                // bond notation give the same key.
                Molecule m = mol.cloneMolecule();
                m.aromatize();
                keys.add(m.toFormat("smiles:u"));
            }
        }
        return keys;
    }
}
