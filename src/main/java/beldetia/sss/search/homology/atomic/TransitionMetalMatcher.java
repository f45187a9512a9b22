/*
 * Accepts transition metals as initial atoms by asking PeriodicSystem about the atomic number; the
 * constructor passes hgIdx and searchObj unchanged to AtomicMatcher.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;

public class TransitionMetalMatcher extends AtomicMatcher
{   
    public TransitionMetalMatcher(int hgIdx, HomologySGSearch searchObj)
    {
        super(hgIdx, searchObj);
    }
            
    public boolean isInitialAtom(int atomNum, int atomIdx)
    {
        return PeriodicSystem.isTransitionMetal(atomNum);
    }
}
