/*
 * Accepts any atom that PeriodicSystem classes as a metal as an initial atom, testing only the
 * atomic number, not atomIdx.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;

public class MetalMatcher extends AtomicMatcher
{
    public MetalMatcher(int hgIdx, HomologySGSearch searchObj)
    {
        super(hgIdx, searchObj);
    }
            
    public boolean isInitialAtom(int atomNum, int atomIdx)
    {
        return PeriodicSystem.isMetal(atomNum);
    }
}
