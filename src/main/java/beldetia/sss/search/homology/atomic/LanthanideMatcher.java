/*
 * Accepts lanthanide metals as initial atoms; the decision rests on PeriodicSystem's check of the
 * atomic number, ignoring atomIdx.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;

public class LanthanideMatcher extends AtomicMatcher
{
    public LanthanideMatcher(int hgIdx, HomologySGSearch searchObj)
    {
        super(hgIdx, searchObj);
    }

    public boolean isInitialAtom(int atomNum, int atomIdx)
    {
        return PeriodicSystem.isLanthanideMetal(atomNum);
    }
}
