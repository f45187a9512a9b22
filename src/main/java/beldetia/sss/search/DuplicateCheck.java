package beldetia.sss.search;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

public class DuplicateCheck {

    private MolSearch search = null;
    
    public DuplicateCheck() {
        search = new MolSearch();
        // The search type is set to 5 by default; setSearchOptions replaces the whole options
        // object.
        search.getSearchOptions().setSearchType(5);
    }
    
    /**
     * Sets the search options.
     * 
     * @param options the search options to be set.
     * @see beldetia.sss.search.MolSearchOptions
     */
    public void setSearchOptions(MolSearchOptions options) {
        search.setSearchOptions(options);
    }

    /**
     * Returns the search options.
     * 
     * @return the options used by this search.
     */
    public MolSearchOptions getSearchOptions() {
        return search.getSearchOptions();
    }
    
    /**
     * Returns true if the rgroup with id rid of rgmol contains a molecule matching rgroup.
     * 
     * <p>
     * This method does not modify rgroup.
     * 
     * @param rgmol the rgroup molecule.
     * @param rid the rgroup id.
     * @param rgroup the molecule to look for.
     * 
     * @return true if such a member is present, false otherwise.
     * 
     * @throws SearchException if the search fails
     */
    public boolean containsRgroupMember(RgMolecule rgmol, int rid, Molecule rgroup) throws SearchException {
        return getRgroupMember(rgmol, rid, rgroup) != null;
    }
    
    /**
     * Returns the reference to the molecule in the rgroup with id rid of rgmol if that matches rgroup. Returns null otherwise.
     * 
     * <p>
     * This method does not modify rgroup.
     * 
     * @param rgmol the rgroup molecule.
     * @param rid the rgroup id.
     * @param rgroup the molecule to look for.
     * 
     * @return the molecule found in the rgroup if it is present, null otherwise.
     * 
     * @throws SearchException if the search fails
     */
    public Molecule getRgroupMember(RgMolecule rgmol, int rid, Molecule rgroup) throws SearchException {
        int rgindex = rgmol.findRgroupIndex(rid);
        if(rgindex == -1)
            return null;
        int memberIndex = getRgroupMemberIndex(rgmol, rgindex, rgroup);
        return memberIndex != -1 ? rgmol.getRgroupMember(rgindex, memberIndex) : null;
    }
    
    /**
     * Returns the index of the member matching rgroup in the rgroup with index rgindex of rgmol.<br>
     * rgroup is searched as query in the members, starting from the last one.<br>
     * Returns -1 if no rgroup member matches.
     * 
     * <p>
     * rgroup and rgmol are not modified.
     * 
     * @param rgmol the rgroup molecule.
     * @param rgindex the rgroup index.
     * @param rgroup the molecule to look for.
     * 
     * @return the index found.
     * 
     * @throws SearchException if the search fails
     */
    public int getRgroupMemberIndex(RgMolecule rgmol, int rgindex, Molecule rgroup) throws SearchException {
        // The query is set once and each member is set as the target in turn, reusing one
        // MolSearch; calls on one instance must therefore not overlap.
        search.setQuery(rgroup);
        int ret = -1;
        // Members are scanned from the last to the first, so when several match, the one with the
        // highest index is returned.
        for(int i = rgmol.getRgroupMemberCount(rgindex); --i >= 0;) {
            search.setTarget(rgmol.getRgroupMember(rgindex, i));
            if(search.isMatching()) {
                ret = i;
                break;
            }
        }
        return ret;
    }
    
}
