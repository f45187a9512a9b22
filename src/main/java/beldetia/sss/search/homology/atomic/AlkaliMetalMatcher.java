/*
 * Accepts alkali and alkaline-earth metals as initial atoms, judged by atomic number alone through
 * PeriodicSystem.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;

public class AlkaliMetalMatcher extends AtomicMatcher
{    
    public AlkaliMetalMatcher(int hgIdx, HomologySGSearch searchObj)
    {
        super(hgIdx, searchObj);
    }
            
    public boolean isInitialAtom(int atomNum, int atomIdx)
    {
        // An atom that is in either group qualifies, and atomIdx plays no part in the test.
        return PeriodicSystem.isAlkaliMetal(atomNum) || 
               PeriodicSystem.isAlkalineEarthMetal(atomNum);
    }
}
