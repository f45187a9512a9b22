package beldetia.clustering.boundary;

import beldetia.struc.Molecule;

/**
 * A kind of descriptor: makes the descriptors of compounds, compares them and converts them
 * to and from text.
 */
public interface ComparableDescriptor {

    /**
     * Makes descriptor kinds from configuration strings.
     */
    interface Factory {

        /**
         * Returns the descriptor kind of the configuration, null if it is not valid.
         */
        ComparableDescriptor getDescriptor(String cfg);

        /**
         * Returns the linear form of the descriptor kind made last, null if none.
         */
        LinearDescriptor getLinearDescriptor();

        /**
         * Returns the configuration of the descriptor kind made last.
         */
        String getConfigString();

        /**
         * Returns a short description of the descriptor kind made last.
         */
        String getSummaryString();
    }

    /**
     * Returns the dissimilarity of two descriptors.
     */
    double calcDistance(CDescriptor d1, CDescriptor d2);

    /**
     * Returns the descriptor of the molecule, null if it cannot be made.
     */
    CDescriptor constructDescriptor(Molecule m);

    /**
     * Returns true if the outer descriptor contains the inner one (a superstructure's
     * descriptor contains the substructure's).
     */
    boolean contains(CDescriptor outer, CDescriptor inner);

    boolean equals(CDescriptor d1, CDescriptor d2);

    Factory getFactory();

    /**
     * Reads a descriptor written by {@link #toString(CDescriptor)}.
     */
    CDescriptor parseString(String s);

    String toHumanReadableString(CDescriptor desc);

    String toString(CDescriptor desc);
}
