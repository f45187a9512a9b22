package beldetia.reaction;

import beldetia.struc.Molecule;
import java.util.Arrays;

/**
 * One result of a reaction: the products (and, for reaction output, the
 * reactants they came from) with the selectivity measures of the result.
 * Product sets are ordered by their measures, so that after sorting the best one
 * is the last. They are equal by their products (unique SMILES), in order with
 * order sensitive duplicate filtering, and in any order with order insensitive
 * filtering.
 */
class ProductSet implements Comparable<ProductSet> {

    /** the selectivity values of this result, or null */
    double[] measures;

    private Molecule[] reactants;

    private Molecule[] products;

    private final int duplicateFilteringMethod;

    private String[] keys = null;

    private ProductSet(Molecule[] reactants, Molecule[] products, double[] measures, int duplicateFilteringMethod) {
        this.reactants = reactants;
        this.products = products;
        this.measures = measures;
        this.duplicateFilteringMethod = duplicateFilteringMethod;
    }

    /** Product output: the products alone. */
    static ProductSet createProductSet(Molecule[] products, double[] measures, int duplicateFilteringMethod) {
        return new ProductSet(null, products, measures, duplicateFilteringMethod);
    }

    /** Reaction output without measures; products may be null (an unsuccessful reaction). */
    static ProductSet createProductSet(Molecule[] reactants, Molecule[] products, int duplicateFilteringMethod) {
        return new ProductSet(reactants, products, null, duplicateFilteringMethod);
    }

    /** Reaction output: the reactants and the products made from them. */
    static ProductSet createProductSet(Molecule[] reactants, Molecule[] products, double[] measures, int duplicateFilteringMethod) {
        return new ProductSet(reactants, products, measures, duplicateFilteringMethod);
    }

    /**
     * Returns the products, or for reaction output a single reaction molecule made of
     * the reactants and the products.
     */
    Molecule[] getResultAsMoleculeArray() {
        if (reactants == null) {
            return products;
        }
        return new Molecule[] {ReactionUtil.createReactionMolecule(reactants, products, null)};
    }

    /**
     * Sets the ID property of the products. The property name of a product is taken at its
     * original index (given by productIndexes when products were selected); when there are
     * fewer names than products, the last name is used again.
     */
    void setID(String[] propNames, int[] productIndexes, String id) {
        if (propNames == null || propNames.length == 0 || products == null) {
            return;
        }
        for (int i = 0; i < products.length; i++) {
            int index = productIndexes != null && i < productIndexes.length ? productIndexes[i] : i;
            String name = index >= 0 && index < propNames.length ? propNames[index] : propNames[propNames.length - 1];
            if (name != null && products[i] != null) {
                products[i].setProperty(name, id);
            }
        }
    }

    void removeDuplicateProductReferences() {
        products = Reactor.removeDuplicateProductReferences(products);
    }

    private String[] getKeys() {
        if (keys == null) {
            int n = products == null ? 0 : products.length;
            keys = new String[n];
            for (int i = 0; i < n; i++) {
                keys[i] = ReactionUtil.toFormat(products[i], new String[] {"smiles:u", "cxsmarts", "mrv"});
            }
            if (duplicateFilteringMethod == ReactionPerformer.ORDER_INSENSITIVE_DUPLICATE_FILTERING) {
                Arrays.sort(keys, (a, b) -> a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareTo(b));
            }
        }
        return keys;
    }

    public boolean equals(Object o) {
        return (o instanceof ProductSet) && Arrays.equals(getKeys(), ((ProductSet) o).getKeys());
    }

    public int hashCode() {
        return Arrays.hashCode(getKeys());
    }

    /**
     * Compares the measures one by one; a missing measure array or a NaN value is
     * smaller than any number.
     */
    public int compareTo(ProductSet ps) {
        if (measures == null || ps.measures == null) {
            return measures == ps.measures ? 0 : (measures == null ? -1 : 1);
        }
        int n = Math.min(measures.length, ps.measures.length);
        for (int i = 0; i < n; i++) {
            double a = measures[i];
            double b = ps.measures[i];
            if (Double.isNaN(a) || Double.isNaN(b)) {
                if (Double.isNaN(a) != Double.isNaN(b)) {
                    return Double.isNaN(a) ? -1 : 1;
                }
            } else if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return measures.length - ps.measures.length;
    }
}
