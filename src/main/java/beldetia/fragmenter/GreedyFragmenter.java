package beldetia.fragmenter;

import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.RxnMolecule;

/**
 * GreedyFragmenter performs greedy non-overlapping bond cut and fragment search 
 * for a molecule with a well-defined set of reactions.
 */
public class GreedyFragmenter extends Fragmenter {

    public GreedyFragmenter(RxnMolecule[] reactions, Standardizer standardizer) throws SearchException {
        this(reactions, standardizer, null);
    }

    /**
     * Creates GreedyFragmenter object.
     * @param reactions Reactions used for fragment search. They can be 
     *                  obtained from the fragmenter XML configuration file.
     * @param standardizer Standardizer associated with this GreedyFragmenter object.
     *                     All input molecules and queries are standardized with the same 
     *                     Standardizer object. If it is null, no standardization is done.                     
     * @param reviser CutBondRevised defines a collection of constraints of the cut bonds.
     *                A cut bond is accepted only if it satisfies the constraints of
     *                all the members of the CutBondReviser collection.
     */
    public GreedyFragmenter(RxnMolecule[] reactions, Standardizer standardizer, CutBondReviser reviser) throws SearchException {
        super(reactions, standardizer, reviser);
    }

    protected void find() throws SearchException {
        CutBondSearch search;
        int[] hit = null;
        boolean overlap;
        int n1, n2, i, j;
        int count;
        
        // count starts at 1 because an uncut molecule is one fragment, and each accepted cut adds
        // one.
        count = 1;
        
        // cbs, isCutBond and setCutBond come from Fragmenter.
        for (i = 0; i < cbs.length; i++) {    // go over rxncenters
            search = cbs[i];

            while ((hit = search.searcher.findNext()) != null) { // go over hits

                overlap = false;

                // Any reaction-center bond of this hit that is already cut makes the whole hit
                // overlap.
                for (j = 0; j < search.bonds.length; j++) {
                    n1 = hit[search.bonds[j][0]];
                    n2 = hit[search.bonds[j][1]];

                    if (isCutBond(n1, n2)) {
                        overlap = true;

                        break;
                    }
                }

                if (! overlap) {  // process result

                    // set the cut bonds defined by rxn cant atoms

                    for (j = 0; j < search.cuts.length; j++) {
                        n1 = hit[search.cuts[j][0]];
                        n2 = hit[search.cuts[j][1]];

                        // A negative index means that end of the cut is not mapped, and the cut is
                        // ignored. revise must run before set, because set uses the virtual cut
                        // state that revise leaves behind.
                        if (n1 >= 0 && n2 >= 0 && reviser.revise(n1, n2)) {     // if it is a cut bond and meets further conditions
                            reviser.set(n1,n2);
                            setCutBond(n1, n2, i, search.maps[j][0], search.maps[j][1]);
                            count++;
                            // Because the test is ==, a limit of 1 or less never matches here, and
                            // the search then runs to completion.
                            if (count == maxfragmentcount) {
                                return; // reached count limit
                            }

                        }
                    }
                }
            }
        }
    }
}
