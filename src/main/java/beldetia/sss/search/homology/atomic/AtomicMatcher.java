/*
 * Puts each atom index below searcher.getAtomCountMatched() that isHgMappable accepts into its own
 * one-atom critical part, and offers that atom's neighbours as border candidates. The constructor
 * switches off the four base-class options, and expandCritical leaves every part at one atom.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.util.IntVector;

public abstract class AtomicMatcher extends HomologyMatcher {

    public AtomicMatcher(int hgIdx, HomologySGSearch searchObj){
        super(hgIdx, searchObj);
        lazyInit = false;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = false;
    }

    /**
     * Abstract HgUnits are handled on atom-by-atom basis.
     * criticals are atoms they can match.
     */
    protected void findCriticals() {
        IntVector atoms = new IntVector();
        for(int i=0; i<searcher.getAtomCountMatched(); i++)
            if(isHgMappable(i))
                atoms.add(i);
        // Each critical part is a one-element row holding one atom index, in ascending index
        // order.
        criticalParts = new int[atoms.size()][1];
        for(int i=0; i<criticalParts.length; i++)
            criticalParts[i][0] = atoms.get(i);
    }

    /**
     * Do nothing
     */
    protected void expandCritical(int i) {}

    /**
     * Get atoms neighbouring the critical atom.
     * @param critInd critical index
     */
    public int[][] getPossibleBorderAtoms(int critInd){
        // Returns null for an out-of-range index, an empty part, or an atom that isHgMappable no
        // longer accepts.
        if(criticalParts==null || criticalParts.length<=critInd || criticalParts[critInd].length==0
                || !isHgMappable(criticalParts[critInd][0]))
            return null;

        int critAtom = criticalParts[critInd][0];
        int[] neighbours = searcher.getNeighbours(critAtom, true);
        // Row 0 repeats the critical atom and row 1 holds each neighbour, so column i is one
        // critical-neighbour pair.
        int[][] ret = new int[2][neighbours.length];
        for(int i=0; i<neighbours.length; i++){
            ret[0][i] = critAtom;
            ret[1][i] = neighbours[i];
        }
        return ret;
    }
}
