/*
 * Lays out a reaction structure in two stages. The wrapped InvokeCalculation first computes each
 * fragment separately. When coordinates are available, fragments are then sorted into three
 * reaction component groups and placed around a reaction arrow. The final result combines the
 * fragments' first conformers: it sums their energies, assembles their coordinates into the
 * input's atom order using each fragment's index mapping, or does both.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.BitSet;

public class RxnMoleculeAdapter extends InvokeCalculation  {
	
	InvokeCalculation base;


    public RxnMoleculeAdapter(InvokeCalculation base) {
        // The adapter prints through the same verbose printer as the wrapped calculation.
        setVerbosePrinter(base.getVerbosePrinter());
		this.base = base;
	}
 
	@Override
	public CalculationResult invoke(final CalculationInput input, boolean input_reserved)
			throws CalculationAbortedException, CalculationFailedException {

        if (vp != null) {
			vp.print("Invoked with a structure");
		}

        final CxnMoleculeInput cxnMolInput = (CxnMoleculeInput) input;
        final CalculationInput[] frags = cxnMolInput.findFrags();
        final MultipleConformerResult[] results = new MultipleConformerResult[frags.length];



		for (int i = 0; i < frags.length; i++) {
			// Each fragment is passed to base separately, with input_reserved set to true.
			results[i] = (MultipleConformerResult) base.invoke(frags[i], true);

        }

        // These flags decide below both whether layout runs and which result constructor is used.
        boolean collectedEnergyAvailable = MultipleConformerResult.collectAllEnergyAvailable(results);
        boolean collectedCoordAvailable = MultipleConformerResult.collectAllCoordAvailable(results);



        if (collectedCoordAvailable) {

            RxnMolecule rxn = (RxnMolecule) (((RgMolecule)cxnMolInput.getMol()).getRoot());



		
			// Maps a reaction atom index, as given by rxn.indexOf, to its fragment.
			int[] atomToFrag = cxnMolInput.getAtomToFrag();

			BitSet usedFrags = new BitSet(frags.length);
			// Rows follow the position in COMPONENT_TYPES, not the type code: row 0 holds code 2,
			// row 1 code 0, row 2 code 1.
			int[][] componentFrags = new int[3][frags.length];
			int[] componentFragsCount = new int[3];

			// reaction component type codes, in processing order
			final int[] COMPONENT_TYPES = new int[] { 2, 0, 1 };

			double[] cubeSize = new double[3];

            if (vp != null) {
				vp.print("Identify components");
			}

            // A fragment goes to the first row, in processing order, in which any of its atoms
            // appears; usedFrags stops it from being counted again for later atoms or components.
            for (int i = 0; i < COMPONENT_TYPES.length; i++) {

                for (int j = 0; j < rxn.getComponentCount(COMPONENT_TYPES[i]); j++) {
					Molecule component = rxn.getComponent(COMPONENT_TYPES[i], j);
					for (int k = 0; k < component.getAtomCount(); k++) {
						int fragIndex = atomToFrag[rxn.indexOf(component.getAtom(k))];
						if (!usedFrags.get(fragIndex)) {
							usedFrags.set(fragIndex);
							componentFrags[i][componentFragsCount[i]++] = fragIndex;
						}
					}
				}

                if (vp != null) {
                    vp.print("Component#" + i);
                    vp.print("componentFragsCount: " + componentFragsCount[i]);
                    vp.print("compoentFrags: " + U.sel(componentFrags[i]));
                }

                double maxR = 0;
				for (int j = 0; j < componentFragsCount[i]; j++) {
					maxR = Math.max(maxR, U.maxAbs(results[componentFrags[i][j]].getCoordinates(0)));
				}
				// Raster spacing grows with the largest value U.maxAbs reports over the group's
				// first conformers; maxR 3.5 gives a cube of 8.
				double cube = 2*maxR+1;
				// The j-th raster point is passed, with the first-conformer coordinates of the
				// group's j-th fragment, to V.plusWriteBackToAllA.
				double[][] pppps = V.genCubeRaster(cube, componentFragsCount[i]);
				for (int j = 0; j < componentFragsCount[i]; j++) {

					double[][] coords = results[componentFrags[i][j]].getCoordinates(0);
					V.plusWriteBackToAllA(coords, pppps[j]);
                    cubeSize[i] = Math.max(cubeSize[i], U.maxAbs(coords));
                }

                if (vp != null) {
                    vp.print("Cube size: " + maxR);
				}

            }

            final double MIN_CUBE_SIZE = 2.0d;

            double rp = 0;
			for (int i = 0; i < componentFragsCount[0]; i++) {
				rp = Math.max(rp, U.maxAbs(results[componentFrags[0][i]].getCoordinates(0)));
			}
			// Arrow length rs is at least MIN_CUBE_SIZE; for example, rp 4 gives rs 10 and an
			// arrow from x -5 to 5.
			final double rs = Math.max(MIN_CUBE_SIZE, 2*rp + 2);

            for (int i = 0; i < componentFragsCount[0]; i++) {
				// Row 0 fragments receive the offset (0, rp+1, 0) while the arrow lies on the x
				// axis; with rp 4 that offset is (0, 5, 0).
				V.plusWriteBackToAllA(results[componentFrags[0][i]].getCoordinates(0), new double[] { 0, rp+1, 0 });
			}

            double rd = 0;
			for (int i = 0; i < componentFragsCount[1]; i++) {
				rd = Math.max(rd, U.maxAbs(results[componentFrags[1][i]].getCoordinates(0)));
			}
			
			for (int i = 0; i < componentFragsCount[1]; i++) {
				// Row 1 gets an x offset beyond the arrow's start at -rs/2; with rd 3 and rs 10
				// the offset is -9.
				V.plusWriteBackToAllA(results[componentFrags[1][i]].getCoordinates(0), new double[] { -rd-1 - rs/2, 0, 0 });
			}

			double rm = 0;
			for (int i = 0; i < componentFragsCount[2]; i++) {
				rm = Math.max(rm, U.maxAbs(results[componentFrags[2][i]].getCoordinates(0)));
			}
			
			for (int i = 0; i < componentFragsCount[2]; i++) {
				// Row 2 gets the mirrored offset on the other side, rm+1 past the arrow's end at
				// rs/2.
				V.plusWriteBackToAllA(results[componentFrags[2][i]].getCoordinates(0), new double[] { rm+1 + rs/2, 0, 0 });
			}
			
			
			
			
			
			
			
			
			
			
			DPoint3[] arrow = new DPoint3[2];
			arrow[0] = new DPoint3(-rs/2, 0, 0);
			arrow[1] = new DPoint3( rs/2, 0, 0);
			rxn.setReactionArrow(arrow);
			
		}
        // Sized by the whole input's atom count; each slot is filled from the fragment that owns
        // that atom.
        double[][] coords = collectedCoordAvailable ? new double[cxnMolInput.getAtomCount()][] : null;



        double energy = 0;
        // Only conformer 0 of each fragment result contributes, and energies add up: fragments at
        // 1.5 and 2.0 give 3.5.
        for (int i = 0; i < frags.length; i++) {
            if (collectedEnergyAvailable)
			    energy += results[i].getEnergy(0);
            if (collectedCoordAvailable) {
                // fragIndex[j] is the whole-input atom index of fragment atom j.
                int[] fragIndex = frags[i].getFragIndex();
                double[][] coordinates = results[i].getCoordinates(0);
                for (int j = 0; j < fragIndex.length; j++)
				    coords[fragIndex[j]] = coordinates[j];
            }
        }


        // The combined opt limit is attached only to results that carry coordinates.
        double optLimit = MultipleConformerResult.collectOptLimits(results);


        MultipleConformersResultImpl result;
        // The coordinate constructors check coords.length against the input's atom count, which
        // matches because coords was sized from it.
        if (collectedCoordAvailable && collectedEnergyAvailable) {
            result = new MultipleConformersResultImpl(input, coords, energy);
            result.overrideOptLimit(optLimit);
        }
        else if (collectedCoordAvailable) {
            result = new MultipleConformersResultImpl(input, coords);
            result.overrideOptLimit(optLimit);
        }
        else if (collectedEnergyAvailable) {
            result = new MultipleConformersResultImpl(input, energy);
        }
        else { // Never should get here
            throw new UnsupportedOperationException();
        }


		return result;
	}
	
	/**
	 * Same condition that invoke's cast of the root to RxnMolecule relies on; an input that is not
	 * a CxnMoleculeInput throws ClassCastException here.
	 */
	public static boolean isRxnMolecule(CalculationInput input) {
		CxnMoleculeInput mol = (CxnMoleculeInput) input;
		if (mol.getMol() instanceof RgMolecule &&
			((RgMolecule) mol.getMol()).getRoot() instanceof RxnMolecule) {
			return true;
		}

		return false;
	}

}
