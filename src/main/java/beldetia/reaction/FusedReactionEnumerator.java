package beldetia.reaction;

import beldetia.struc.Molecule;

/**
 * Wraps a reaction enumerator that gives products, and returns each result as one
 * fused reaction: the reactants fused into one reactant, the products into one product.
 */
class FusedReactionEnumerator implements ReactionResultEnumerator {

    private final ReactionResultEnumerator rre;

    private Molecule[] reactants = null;

    FusedReactionEnumerator(ReactionResultEnumerator rre) {
        this.rre = rre;
    }

    public void setOptions(ReactorOptions options) {
        rre.setOptions(options);
    }

    public void setReactants(Molecule[] reactants) throws ReactionException {
        this.reactants = reactants;
        rre.setReactants(reactants);
    }

    public Molecule[] react() throws ReactionException {
        Molecule[] products = rre.react();
        if (products == null) {
            return null;
        }
        Molecule[] rmols = ReactionUtil.cloneMoleculeArray(reactants);
        return new Molecule[] {ReactionUtil.fuseReactionMolecule(
                ReactionUtil.createReactionMolecule(rmols, products, null))};
    }
}
