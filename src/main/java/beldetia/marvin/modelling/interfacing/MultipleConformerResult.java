/*
 * Abstract result holding one or more conformers, each with coordinates and possibly an energy,
 * which can serve both as a calculation result and as input to a further calculation. The static
 * helpers fold limits and availability flags over an array of results.
 */
package beldetia.marvin.modelling.interfacing;

public abstract class MultipleConformerResult implements CalculationResult, CalculationInput {
    
    public abstract int size();
    
    public abstract double[][] getCoordinates(int idx); 
    
    public abstract double[][][] getCoordinates();
    
    public abstract double getEnergy(int idx);
    
    public abstract double[] getEnergy();
    
    public abstract boolean isEnergyAvailable();
    
    public abstract boolean isCoordinatesAvailable();
    
    public abstract void overrideEnergy(int idx,double value);
    
    public abstract void overrideOptLimit(double limit);
    
    public abstract double getOptLimit();
    
    public static double collectOptLimits(MultipleConformerResult[] results) {
        // Keeps the largest limit, but any negative limit makes the combined value -1; for
        // example, {2.5, 4.0} gives 4.0 and {2.5, -1, 4.0} gives -1. An empty array throws at
        // results[0].
        double largestOptLimit = results[0].getOptLimit();
        for (int i=0; i < results.length; ++i) {
            double frOptLim = results[i].getOptLimit();
            if (frOptLim < 0) return -1d;
            if (frOptLim > largestOptLimit) largestOptLimit = frOptLim;
        }
        return largestOptLimit;
    }
    public static boolean collectAllEnergyAvailable(MultipleConformerResult[] results) {
        for (int i=0; i < results.length; ++i) if (!results[i].isEnergyAvailable()) return false;
        return true;
    }
    public static boolean collectAllCoordAvailable(MultipleConformerResult[] results) {
        for (int i=0; i < results.length; ++i) if (!results[i].isCoordinatesAvailable()) return false;
        return true;
    }
    
}
