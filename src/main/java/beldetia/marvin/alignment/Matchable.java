package beldetia.marvin.alignment;

/**
 * Lets a constraint or node pair report whether its current geometry is acceptable.
 */
interface Matchable {
    /**
     * 
     * @return true, if the comparand Nodes satisfy the mapping conditions specific to the implementation
     */
    public boolean isMatch();
}
