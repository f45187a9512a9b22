/*
 * Applies a reaction library to reactant sets over repeated phases using Reactor objects.
 * initializeJob must be called first: it stores the reactions and creates either one shared
 * reactor or one reactor per reaction with that reaction preset. calculateParalel feeds each
 * reactant set through each reaction, records products keyed by phase index, and uses the recorded
 * products as the next phase's reactants.
 */
package beldetia.metabolizer;

import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MetabolizerJob {
	private RxnMolecule[] reactions;
	private Reactor[] reactors;
	private boolean isMultiReactorMode;

	/**
	 * In the per-reaction layout, reactors[j] is bound to reactions[j], which the indexing in
	 * calculateParalel relies on.
	 */
	public void initializeJob(RxnMolecule[] reactions, boolean isMultiReactorMode) throws ReactionException {
		this.reactions = reactions;
		if (!isMultiReactorMode) {
			reactors = new Reactor[]{new Reactor()};
		} else {
			reactors = new Reactor[reactions.length];
			for (int i = 0; i < reactions.length; i++) {
				reactors[i] = new Reactor();
				reactors[i].setReaction(reactions[i]);
			}
		}
	}

	public Map<Integer, Molecule[]> calculateParalel(List<Molecule[]> reactants, int pahseLimit) throws ReactionException {

		Map<Integer, Molecule[]> products = new HashMap<Integer, Molecule[]>();
		for (int i = 0; i < pahseLimit; i++) {
			for (int j = 0; j < reactions.length; j++) {
				if (isMultiReactorMode) {
					reactors[0].setReaction(reactions[j]);
				}
				Iterator<Molecule[]> reactantsIterrator = reactants.iterator();
				while (reactantsIterrator.hasNext()) {
					reactors[isMultiReactorMode ? j : 0].setReactants(reactantsIterrator.next());
					Molecule[] tempProducts;
					while ((tempProducts = reactors[isMultiReactorMode ? j : 0].react()) != null) {
						// The map holds one entry per phase index, so each put replaces the
						// earlier product set for phase i, and only the last set produced in a
						// phase remains.
						products.put(new Integer(i), tempProducts);
					}
				}
			}
			// The next phase reads every product array in the map, including arrays from earlier
			// phases. For example, after phase 0 the map is {0:A} and phase 1 reads [A]; after
			// phase 1 it is {0:A,1:B} and phase 2 reads [A,B].
			reactants = new LinkedList<Molecule[]>(products.values());
		}
		return products;
	}

	public List<Molecule> calculateSequential(Molecule[] reactants) {
		List<Molecule> products = new LinkedList<Molecule>();
		return products;
	}
}
