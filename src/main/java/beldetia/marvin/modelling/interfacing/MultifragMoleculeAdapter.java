/*
 * Runs a base calculation on each connected fragment of an input and merges the per-fragment
 * results over the whole input's atom indices. A single-fragment input is passed straight through.
 * Otherwise each fragment's conformers are centred and shifted to their own site of a cube raster
 * sized from the widest fragment. Coordinates are then written back through each fragment's index
 * map, and energies are summed per conformer.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;

// Never saves anything to the molecule, only returns the coordinates.
public class MultifragMoleculeAdapter extends InvokeCalculation {
     
    InvokeCalculation base = null;
    
    public MultifragMoleculeAdapter(InvokeCalculation _base) {
        base = _base;
    }

    public CalculationResult invoke(CalculationInput any,boolean doDynamics) 
            throws CalculationAbortedException, CalculationFailedException {
        CalculationInput[] fragsOfThisMol = any.findFrags();
        /* Short-cut */
        if (fragsOfThisMol.length == 1) {
            return base.invoke(fragsOfThisMol[0],doDynamics);
        }
        /* Large-Calc is an optimization */
        int largeIdx = 0; // by default: first
        if (doDynamics) largeIdx = -1;
        else { // get largest frag (inefficient since atoms are counted up twice)
            for (int i=0; i < fragsOfThisMol.length; ++i) {
                if (fragsOfThisMol[i].getAtomCount() > fragsOfThisMol[largeIdx].getAtomCount()) largeIdx = i;
            }
        }
        
        boolean isAllEnergyAvailable = true;
        boolean isAllCoordinateAvailable = true;
        MultipleConformerResult[] frResults = new MultipleConformerResult[fragsOfThisMol.length];
        for (int i=0; i < fragsOfThisMol.length; ++i) {
            boolean doFD = (doDynamics || (i != largeIdx));
            frResults[i] = (MultipleConformerResult)
                base.invoke(fragsOfThisMol[i],doFD);
            isAllEnergyAvailable = isAllEnergyAvailable && frResults[i].isEnergyAvailable();
            isAllCoordinateAvailable = isAllCoordinateAvailable && frResults[i].isCoordinatesAvailable();
            // Any fragment run with the flag set must return exactly one conformer, or
            // UnsupportedOperationException is thrown.
            if (doFD && frResults[i].size() != 1) throw new java.lang.UnsupportedOperationException();
        }
        if (isAllCoordinateAvailable) {
            // Translate all frags to avoid overlap.
            double maxSizeLimit = 0d;
            for (int i=0; i < fragsOfThisMol.length; ++i) {
                for (int j=0; j < frResults[i].size(); ++j) {
                    V.moveMCToOrigo(frResults[i].getCoordinates(j));
                }
                double maxSize = U.maxAbs(frResults[i].getCoordinates());
                if (maxSize > maxSizeLimit) maxSizeLimit = maxSize;
            }
            double cubeSize = 2d*maxSizeLimit+1.5d;
            double[][] cubeSites = V.genCubeRaster(cubeSize, fragsOfThisMol.length);
            for (int i=0; i < fragsOfThisMol.length; ++i) {
                for (int j=0; j < frResults[i].size(); ++j) {
                    V.plusWriteBackToAllA(frResults[i].getCoordinates(j),cubeSites[i]);
                }
            }
        }
        // The merged conformer count is the largest fragment's count, or 1 with dynamics; other
        // fragments reuse their conformer 0 in every merged conformer.
        int resultCount = (largeIdx >= 0) ? frResults[largeIdx].size() : 1;
        double sizeLimit = MultipleConformerResult.collectOptLimits(frResults);
        double[][][] coordinates = null;
        if (isAllCoordinateAvailable) {
            // Rows are filled with the fragment results' own row arrays; any input atom covered by
            // no fragment's index map stays null.
            coordinates = new double[resultCount][any.getAtomCount()][];
            for (int i=0; i < fragsOfThisMol.length; ++i) {
                for (int j=0; j < resultCount; ++j) {
                     // only the largest frag may have several conformers
                     int resI = (i == largeIdx) ? j : 0;
                     int[] fIndex = fragsOfThisMol[i].getFragIndex();
                     double[][] resultCoords = frResults[i].getCoordinates(resI);
                     for (int k=0; k < fIndex.length; ++k) coordinates[j][fIndex[k]] = resultCoords[k];
                }
            }
        }
        
        double[] energy = null;
        if (isAllEnergyAvailable) {
          energy = new double[resultCount]; // Add energy
          for (int i=0; i < fragsOfThisMol.length; ++i) {
              for (int j=0; j < resultCount; ++j) {
                int resI = (i == largeIdx) ? j : 0;
                // Merged energy j is a sum over fragments. For example, -10 for the largest
                // fragment's conformer j plus -3 and -2 for the others' single conformers gives
                // -15.
                energy[j] += frResults[i].getEnergy(resI);
              }
          }
        }
        MultipleConformersResultImpl result = null;
        // The combined opt limit is set only when coordinates exist; the energy-only result keeps
        // the constructor's default.
        if (isAllCoordinateAvailable && isAllEnergyAvailable) { 
        result = new MultipleConformersResultImpl(any,coordinates,energy);
            result.overrideOptLimit(sizeLimit);
        } else if (isAllCoordinateAvailable) {
            result = new MultipleConformersResultImpl(any,coordinates);
            result.overrideOptLimit(sizeLimit);
        } else if (isAllEnergyAvailable) {
            result = new MultipleConformersResultImpl(any,energy);
        } else { // coordinates or energy must be available in subfrags
            throw new java.lang.UnsupportedOperationException();
        }
        return result;
    }
}
