/*
 * Accepts atoms that PeriodicSystem classes as other metals as initial atoms; only the atomic
 * number is tested, and atomIdx is unused.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;

public class OtherMetalMatcher extends AtomicMatcher
{
    public OtherMetalMatcher(int hgIdx, HomologySGSearch searchObj)
    {
        super(hgIdx, searchObj);
    }
            
    public boolean isInitialAtom(int atomNum, int atomIdx)
    {
        return PeriodicSystem.isOtherMetal(atomNum);
    }
}
