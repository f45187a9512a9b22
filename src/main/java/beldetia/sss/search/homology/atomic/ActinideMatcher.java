/*
 * Accepts only actinide metals as initial atoms; isInitialAtom asks PeriodicSystem about the
 * atomic number and ignores atomIdx.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;

public class ActinideMatcher extends AtomicMatcher
{    
    public ActinideMatcher(int hgIdx, HomologySGSearch searchObj)
    {
        super(hgIdx, searchObj);
    }
            
    public boolean isInitialAtom(int atomNum, int atomIdx)
    {
        return PeriodicSystem.isActinideMetal(atomNum);
    }
}
