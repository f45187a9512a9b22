/*
 * Finds superatom groups in a molecule that are contracted or expanded, depending on two search
 * flags, and reports them with their atoms. The inherited check method rejects a null molecule,
 * checks the license and then calls check1. check1 sorts the superatom groups into an expanded
 * list and a contracted list, gathers the atoms, picks an error type through calcErrorType and
 * wraps everything in an SgroupCheckerResult. The flags come from the constructors or setters and
 * take part in equals and hashCode, so checkers with different flags never compare equal.
 */
package beldetia.checkers;

import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Search for abbreviated groups in the structure.
 *
 * The contracted and expanded abbreviated groups can be searched
 * separately. By default both contracted and expanded are searched.
 * The result contains the found groups and their atoms.
 */
public class AbbreviatedGroupChecker extends AbstractStructureChecker {
    
    /**
     * Property map keys read by the map constructor; each value is parsed with
     * Boolean.parseBoolean.
     */
    public static final String  PROPERTY_KEY_EXPANDED     = "expanded";
    public static final String  PROPERTY_KEY_CONTRACTED   = "contracted";
    
    /**
     * Both searches are on by default; the map constructor overwrites both flags.
     */
    private boolean searchContracted = true;
    private boolean searchExpanded   = true;
    

    public AbbreviatedGroupChecker() {
        super(StructureCheckerErrorType.ABBREVIATED_GROUP);
    }

    public AbbreviatedGroupChecker(Map<String, String> properties) {
        super(StructureCheckerErrorType.ABBREVIATED_GROUP);
        // Boolean.parseBoolean returns false for a missing key or any text other than "true"
        // ignoring case, so a map without these keys turns both searches off, unlike the
        // no-argument constructor.
        searchContracted = Boolean.parseBoolean(properties.get(PROPERTY_KEY_CONTRACTED));
        searchExpanded   = Boolean.parseBoolean(properties.get(PROPERTY_KEY_EXPANDED));
       
    }

    /**
     * Get whether the checker searches contracted abbreviated groups 
     */
    public boolean isSearchContracted() {
        return searchContracted;
    }
    

    /**
     * Get whether the checker searches expanded abbreviated groups 
     */
    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // No groups at all means nothing to report, and null is the no-error result.
        if (mol.getSgroupCount() == 0) {
            return null;
        }

        List<Sgroup> wrappable = new ArrayList<>();
        List<Sgroup> visible = new ArrayList<>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sgroup = mol.getSgroup(i);
            // The contracted test runs first, so a contracted group that is not searched falls
            // through to the expanded test, where it is added only if it also reports itself as
            // expanded.
            if ((searchContracted && sgroup instanceof SuperatomSgroup)
                    && ((SuperatomSgroup) sgroup).isContracted()) {
                visible.add(sgroup);
            }  else if ((searchExpanded && sgroup instanceof SuperatomSgroup)
                        && ((SuperatomSgroup) sgroup).isExpanded()) {
                wrappable.add(sgroup);
            }
        }
        if ((wrappable.isEmpty()) && (visible.isEmpty())) {
            return null;
        }
        
        // The combined list feeds only the result and the count in the description, so the
        // description counts groups, not atoms; two contracted groups give "2 " followed by the
        // more-error message.
        List<Sgroup> sgroupList = new ArrayList<>(wrappable);
        sgroupList.addAll(visible);

        // The atom list is seeded with every SgroupAtom of the molecule before group members are
        // appended, so a member that is also such an atom can appear twice.
        List<MolAtom> sgroupAtomList = new ArrayList<>();
        for (int i = 0; i < mol.getAtomArray().length; i++) {
            if (mol.getAtom(i) instanceof SgroupAtom) {
                sgroupAtomList.add(mol.getAtom(i));
            }
        }
        List<MolAtom> atomList = Arrays.asList(mol.getAtomArray());
        
        // Expanded group atoms go in before contracted ones, which fixes the order of atoms in the
        // result.
        for (Sgroup wrappableSgroup : wrappable) {
            addSgroupAtomsToList(sgroupAtomList, atomList, wrappableSgroup);
        }
        
        for (Sgroup visibleSgroup : visible) {
            addSgroupAtomsToList(sgroupAtomList, atomList, visibleSgroup);
        }

        // At most one of the two arguments can be true; when both kinds were found, neither holds
        // and calcErrorType falls back to the general error type.
        StructureCheckerErrorType errorType = calcErrorType(visible.size() > 0 && wrappable.size() == 0, visible.size() == 0 && wrappable.size() > 0);

        // Null is returned only when no atom was collected, even if groups were found.
        return sgroupAtomList.isEmpty() 
                ? null 
                : new SgroupCheckerResult(this, 
                                          sgroupAtomList,
                                          new ArrayList<>(), 
                                          errorType, 
                                          mol,
                                          getErrorDescription(sgroupList.size()), 
                                          sgroupList,
                                          getName(), 
                                          getLocalMenuName(), 
                                          getHelpText(), 
                                          getIcon());
    }

    /**
     * Maps the two exclusive cases to their specific error types; otherwise it returns the
     * errorType given to the base constructor, here ABBREVIATED_GROUP.
     */
    private StructureCheckerErrorType calcErrorType(boolean onlyContracted, boolean onlyExpanded) {
        StructureCheckerErrorType errorType = null;
        if (onlyContracted) {
            errorType = StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED;
        } else if (onlyExpanded) {
            errorType = StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED;
        } else {
            errorType = this.errorType;
        }
        return errorType;
    }
    
    /**
     * Appends each group atom that equals some atom of the molecule's atom list; group atoms the
     * molecule does not hold are skipped, and duplicates are not filtered.
     */
    private void addSgroupAtomsToList(List<MolAtom> sgroupAtomList, List<MolAtom> atomList, 
            Sgroup sgroup) {
        List<MolAtom> atoms = Arrays.asList(sgroup.getAtomArray());
        for (MolAtom molAtom : atoms) {
            int index = atomList.indexOf(molAtom);
            if (index != -1) {
                sgroupAtomList.add(molAtom);
            }
        }
    }
    
    
    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            // super.equals has already required the same runtime class, so the cast holds.
            AbbreviatedGroupChecker other = (AbbreviatedGroupChecker) obj;
            return this.searchContracted == other.searchContracted &&
                  (this.searchExpanded == other.searchExpanded);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // The flags add 31 and 62 respectively, so the four flag combinations add 0, 31, 62 or 93
        // to the base hash.
        hash += 31 * (searchContracted ? 1 : 0);
        hash += 31 * (searchExpanded ? 2 : 0);
        return hash;
    }

    @Override
    public String getEditorClassName() {
        return "AbbreviatedGroupCheckerEditor";
    }
    
    /**
     * Set if the checker searches expanded abbreviated groups 
     */
    public void setSearchExpanded(boolean searchExpanded) {
        this.searchExpanded = searchExpanded;
    }

    
    /**
     * Set if the checker searches contracted abbreviated groups 
     */
    public void setSearchContracted(boolean searchContracted) {
        this.searchContracted = searchContracted;
    }
}
