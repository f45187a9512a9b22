package beldetia.struc;

/**
 * A molecule graph with R-group definitions: a root structure plus, for each R-group,
 * its member fragments.
 */
public interface RgMoleculeGraphIface {
    /**
     * Returns the root structure.
     */
    MoleculeGraph getRootG();

    /**
     * Returns the number of R-groups.
     */
    int getRgroupCount();

    /**
     * Returns the number of members of an R-group.
     * @param rgindex base-0 index of the R-group
     */
    int getRgroupMemberCount(int rgindex);

    /**
     * Returns an R-group member.
     * @param rgindex base-0 index of the R-group
     * @param mindex base-0 index of the member
     */
    MoleculeGraph getRgroupMemberG(int rgindex, int mindex);

    /**
     * Returns the R-group id (the number in R1, R2...) of an R-group.
     * @param rgindex base-0 index of the R-group
     */
    int getRgroupId(int rgindex);

    /**
     * Called after the atoms of an R-group member were removed: drops the member if it is
     * empty, and the R-group if it has no more members.
     * @param m the member
     * @param rgindex base-0 index of the R-group
     */
    void cleanupRemovedRgroupMember(MoleculeGraph m, int rgindex);
}
