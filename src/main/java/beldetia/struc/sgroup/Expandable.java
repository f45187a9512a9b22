package beldetia.struc.sgroup;

/**
 * An S-group that can be shown expanded (all its atoms) or contracted (as one label or
 * one repeating unit).
 */
public interface Expandable {
    /**
     * Tells whether the group is expanded.
     */
    boolean isExpanded();

    /**
     * Expands the group.
     * @param flags coordinate calculation options
     * @return true if anything changed
     * @throws IllegalArgumentException if the group cannot be expanded
     */
    boolean expand(int flags) throws IllegalArgumentException;

    /**
     * Contracts the group.
     * @param flags coordinate calculation options
     * @return true if anything changed
     * @throws IllegalArgumentException if the group cannot be contracted
     */
    boolean contract(int flags) throws IllegalArgumentException;
}
