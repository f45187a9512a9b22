package beldetia.clustering.boundary;

import beldetia.clustering.util.RandomAccess;

/**
 * A descriptor kind whose descriptors can be averaged: they are turned into real vectors.
 */
public interface LinearDescriptor {

    /**
     * The mean of a set of descriptors and the member nearest to it.
     */
    interface MeanResult {

        LDescriptor getMean();

        /**
         * Returns the member nearest to the mean.
         */
        CDescriptor getMeanRepresentant();

        /**
         * Returns the distance of the nearest member from the mean.
         */
        double getRepresentantDistance();

        /**
         * Returns the position of the nearest member in the set.
         */
        int getMeanRepresentantIndex();
    }

    double calcDistance(CDescriptor d1, LDescriptor d2);

    double calcDistance(LDescriptor d1, LDescriptor d2);

    /**
     * Returns the mean of the descriptors, null for an empty set.
     */
    MeanResult calcMean(RandomAccess<CDescriptor> desc);

    LDescriptor linearize(CDescriptor desc);
}
