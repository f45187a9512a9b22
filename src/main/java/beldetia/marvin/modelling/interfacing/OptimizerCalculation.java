/*
 * Runs a Dreiding energy evaluation or a Dreiding optimization on every conformer of an input and
 * records the energies in a MultipleConformerResult. The type code given to the constructor picks
 * the mode, and setOptLimit and setCleanSettings take effect only if called before invoke. A
 * CxnMoleculeInput gets a newly allocated result, while any other input is cast to
 * MultipleConformerResult and filled in place. The fragment used for the calculation always comes
 * from the input's descriptor.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.util.U;

/**
 * Optimizer wrapper for MultipleConformerResult data. Executes dreiding optimization or energy
 * calculation on the input and returns a MultipleConformerResult on the basis of the input. The
 * input may be a MultipleConformerResult too. In that case the implementation does not allocate
 * MultipleConformerResult instance for returning but uses the result of the input parameter.
 *
 */
public class OptimizerCalculation extends InvokeCalculation {

	public static final int CALCULATE_ENERGY = 1;
	public static final int CALCULATE_OPTIMIZE = 2;

	/**
	 * Either CALCULATE_ENERGY or CALCULATE_OPTIMIZE; any other value runs no calculation.
	 */
	private int type = 0;

	private CleanSettings settings = null;

    /**
     * Convergence limit handed to optimizeDreiding and stored in the result after a successful
     * optimization.
     */
    private double optLimit = CleanSettings.BUILDCOMMAND_DEFAULTOPTLIMITVALUE;


    public OptimizerCalculation(int type) {
		this.type = type;
	}

    public void setOptLimit(double optLimit) {
        this.optLimit = optLimit;
    }

    public void setCleanSettings(CleanSettings settings) {
		this.settings = settings;
	}

	@Override
	public CalculationResult invoke(final CalculationInput input, boolean input_reserved) throws CalculationAbortedException,
			CalculationFailedException {

		VerbosePrinter vp =
				CleanArgs.getVerbosePrinter("OptimizerCalculation.invoke()");
		if (vp != null) {
			vp.print("Aquire input");
		}
		MultipleConformerResult result = null;

		CxnMoleculeInput inputDescriptor = (CxnMoleculeInput) input.getInputDescriptor();
        // Conformer coordinates are read from the input itself, while the fragment comes from its
        // descriptor.
        double[][][] coords = input.getCoordinates();

        if(input instanceof CxnMoleculeInput)
        {
            if (vp != null) {
                vp.print("Input is CxnMoleculeInput");
            }
            switch (type) {
                case CALCULATE_ENERGY:
                    {
                        if (vp != null) {
                            vp.print("Allocate res for energy");
                        }
                        // Energy mode keeps no coordinates: the result starts with one zero energy
                        // per conformer.
                        result = new MultipleConformersResultImpl(inputDescriptor, new double[coords.length]);
                    } break;
                case CALCULATE_OPTIMIZE:
                    {
                        if (vp != null) {
                            vp.print("Allocate res for optimization");
                        }
                        // The result shares the coords array read from the input, so whatever
                        // optimizeDreiding leaves in coords[i] is what the result reports.
                        result = new MultipleConformersResultImpl(inputDescriptor, coords, new double[coords.length]);
                    } break;
            }
        }
        else
        {
            if (vp != null) {
                vp.print("Input is a MultipleConformerResult");
            }
            // Reused result: energies go into it through overrideEnergy, which allocates the array
            // if it had none.
            result = (MultipleConformerResult)input;
        }

        if (vp != null) {
            vp.print("Get fragment");
        }
        // settings is null unless setCleanSettings was called.
        Fragment selMolFrag = inputDescriptor.getSelMolFrag(false, settings);

		switch (type) {
			case CALCULATE_ENERGY:
				{
                    if (vp != null) {
                        vp.print("Invoke energy");
                    }
                    for (int i = 0; i < coords.length; i++) {
                        result.overrideEnergy(i, selMolFrag.calcDreiding(coords[i]));
                    }
				} break;

			case CALCULATE_OPTIMIZE:
				{
					for (int i = 0; i < coords.length; i++) {

						if (vp != null) {
							vp.print("Invoke optimization on frag" + i, "coords: "+U.toString(coords[i]));
						}

						// One conformer that fails to converge aborts the whole call with
						// CalculationFailedException, and conformers handled before it keep their
						// new energies.
						if (!selMolFrag.optimizeDreiding(coords[i], optLimit)) {
							throw new CalculationFailedException();
						}

						if (vp != null) {
							vp.print("Optimizer converged and returned.", "coords: "+U.toString(coords[i]));
						}

                        // Energy is evaluated on the coordinates after optimization.
                        final double energy = selMolFrag.calcDreiding(coords[i]);

                        if (vp != null) {
							vp.print("E="+energy);
						}

                        result.overrideEnergy(i, energy);
					}
                    // Recorded only after every conformer has converged.
                    result.overrideOptLimit(optLimit);

				} break;
		}
		return result;
	}

}
