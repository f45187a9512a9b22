/*
 * Holds one coordinate set of a Fragment with its Dreiding energy. The energy is computed on the
 * first getEnergy call unless the constructor was given one. Whether the set was optimized, and
 * with what limit, is also tracked. optimize passes the stored array to the fragment, recomputes
 * the energy from it and records the limit.
 */
package beldetia.marvin.modelling.struc;

public class FragmentConformer 
{	
	Fragment frag;	//fragment to which this conf belongs
	double coord[][];	//coordinates for this conformer
	double e = 0.0;		//energy of this conformer
	boolean energySet = false;
        boolean optimizationRequired = false;
        boolean optimized = false;
        /**
         * Stays -1 until optimize runs; getOptLimitUsed throws until then.
         */
        double optLimitUsed = -1;
        public double getOptLimitUsed() 
        {
            if (optimized)
               return optLimitUsed;
            else
               throw new UnsupportedOperationException ("No optimization done");
        }                
        public void setOptimizationRequired()
        {
            optimizationRequired = true;
        }
        public boolean getOptimizationRequired()
        {
            return optimizationRequired;
        }
        public boolean isOptimized() 
        {
            return optimized;
        }
        public boolean isOptimized(double limit) 
        {
            if (!optimized)
                return false;
            // A looser request passes: after optimizing with 0.01, isOptimized(0.05) is true but
            // isOptimized(0.001) is false.
            return (optLimitUsed <= limit);
        }
        public void optimize(double limit) 
        {
            optimized = true;
            optimizationRequired = false;
            frag.optimizeDreiding(getCoordinates(), limit);

            calcEnergy();
            optLimitUsed = limit;
        }	
	public FragmentConformer(Fragment argFragment, double cooFrag[][])
	{
		frag = argFragment;
		// The array is kept by reference, and getCoordinates returns that same array.
		coord = cooFrag;
	}	
	public FragmentConformer(Fragment argFragment, double cooFrag[][], double argEnergy)
	{
		frag = argFragment;
		e = argEnergy;
		coord = cooFrag;
		energySet = true;
	}	
	public double calcEnergy()
	{
		energySet = true;
		e = frag.calcDreiding(coord);
		return e;
	}
	public double getEnergy()
	{
		if (!energySet)
			calcEnergy();
		return e;
	}
	public double[][] getCoordinates()
	{
		return coord;
	}
}
