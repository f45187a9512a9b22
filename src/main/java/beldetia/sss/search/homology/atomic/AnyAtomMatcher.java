package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;

/**
 * Accepts any target atom as an initial atom except hydrogen.
 */
public class AnyAtomMatcher extends AtomicMatcher
{
    public AnyAtomMatcher(int hgIdx, HomologySGSearch searchObj)
    {
        super(hgIdx,searchObj);
    }

    /**
     * Only atomic number 1 is refused; atomIdx is ignored, so no hydrogen ever qualifies.
     */
    public boolean isInitialAtom(int atomNum, int atomIdx)
    {
        return (atomNum != 1);
    }
}
