package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Evaluation context of a reaction rule: the reactants and products of one reaction, and their
 * atoms by map number. Rules name them as "reactant(i)", "product(i)", "ratom(m)", "patom(m)".
 */
public class ReactionContext extends ChemContext {

    private static final long serialVersionUID = 1L;

    private Molecule[] reactants = null;
    private Molecule[] products = null;
    private MolAtom[] reactantAtomsByMap = null;
    private MolAtom[] productAtomsByMap = null;

    public void setReactants(Molecule[] reactants) {
        this.reactants = reactants;
    }

    public Molecule[] getReactants() {
        return reactants;
    }

    public void setProducts(Molecule[] products) {
        this.products = products;
    }

    public Molecule[] getProducts() {
        return products;
    }

    /**
     * @param atoms the reactant atom of each map number (index: map number)
     */
    public void setReactantAtomsByMap(MolAtom[] atoms) {
        reactantAtomsByMap = atoms;
    }

    /**
     * @param atoms the product atom of each map number (index: map number)
     */
    public void setProductAtomsByMap(MolAtom[] atoms) {
        productAtomsByMap = atoms;
    }

    /**
     * Answers "reactants", "products", "reactant" and "product" (molecule by 0-based index),
     * "ratom" and "patom" (atom by map number).
     */
    public Object callback(String name, Object param) {
        if ("reactants".equals(name)) {
            return reactants;
        }
        if ("products".equals(name)) {
            return products;
        }
        if ("reactant".equals(name)) {
            return get(reactants, param);
        }
        if ("product".equals(name)) {
            return get(products, param);
        }
        if ("ratom".equals(name)) {
            return get(reactantAtomsByMap, param);
        }
        if ("patom".equals(name)) {
            return get(productAtomsByMap, param);
        }
        return null;
    }

    private static Object get(Object[] array, Object index) {
        if (array == null || !(index instanceof Number)) {
            return null;
        }
        int i = ((Number) index).intValue();
        return (i >= 0 && i < array.length) ? array[i] : null;
    }

    public void clear() {
        reactants = null;
        products = null;
        reactantAtomsByMap = null;
        productAtomsByMap = null;
    }
}
