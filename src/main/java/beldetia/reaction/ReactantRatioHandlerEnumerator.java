package beldetia.reaction;

import beldetia.struc.Molecule;
import java.util.ArrayList;

/**
 * Wraps a reaction enumerator to react the reactants in a given ratio, such as 1:4:4.
 * The reactant of ratio 1 is the core: the reaction is applied to it again and again
 * (as many times as the largest ratio), each time on the first product of the previous
 * step, with the other reactants unchanged. The results of the last step are returned
 * one by one; if a step gives no product, the results of the step before are returned.
 */
class ReactantRatioHandlerEnumerator implements ReactionResultEnumerator {

    private final ReactionResultEnumerator rre;

    private ReactorOptions options = null;

    private ArrayList<Molecule[]> results = null;

    private Molecule[] reactants = null;

    ReactantRatioHandlerEnumerator(ReactionResultEnumerator rre) {
        this.rre = rre;
    }

    public void setOptions(ReactorOptions options) {
        this.options = options;
        rre.setOptions(options);
    }

    public void setReactants(Molecule[] reactants) throws ReactionException {
        this.reactants = reactants;
        results = null;
    }

    public Molecule[] react() throws ReactionException {
        if (results == null) {
            results = reactInRatio();
        }
        return results.isEmpty() ? null : results.remove(0);
    }

    private ArrayList<Molecule[]> reactInRatio() throws ReactionException {
        int[] ratio = options.getRatio();
        int core = 0;
        int steps = 1;
        for (int i = 0; i < ratio.length; i++) {
            if (ratio[i] == 1) {
                core = i;
            } else if (ratio[i] > steps) {
                steps = ratio[i];
            }
        }
        if (core >= reactants.length) {
            throw new ReactionException("Invalid reactant ratio.");
        }
        ArrayList<Molecule[]> sets = new ArrayList<Molecule[]>();
        sets.add(reactants);
        ArrayList<Molecule[]> last = new ArrayList<Molecule[]>();
        for (int step = 0; step < steps; step++) {
            ArrayList<Molecule[]> stepResults = new ArrayList<Molecule[]>();
            for (Molecule[] set : sets) {
                stepResults.addAll(ReactionUtil.reactAll(rre, ReactionUtil.cloneMoleculeArray(set)));
            }
            if (stepResults.isEmpty()) {
                break;
            }
            last = stepResults;
            sets = new ArrayList<Molecule[]>();
            for (Molecule[] products : stepResults) {
                Molecule[] set = ReactionUtil.cloneMoleculeArray(reactants);
                set[core] = (Molecule) products[0].clone();
                sets.add(set);
            }
        }
        return last;
    }
}
