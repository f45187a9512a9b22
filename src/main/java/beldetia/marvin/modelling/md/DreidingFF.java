/*
 * Adapts the Dreiding molecular-mechanics optimization function to the ForceField interface. The
 * constructor accepts only a non-empty, single-fragment molecule. It builds a myMolecule from that
 * fragment, fills its Dreiding descriptors and gets the optimization function with its variable
 * and gradient scratch arrays. CalcEnergy and CalcForce copy the given coordinates into the
 * variable scratch, evaluate the function with a flag set, and multiply the result by the constant
 * scale.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

/**
 Molecular force field that uses the Dreiding force field.
 */

public class DreidingFF extends ForceField {
	BitSet funcFlags = new BitSet(4);
	Optimization.FunctionOptimization funct = null;
	myMolecule molFrag = null;
	SelectionMolecule[] selMol;
	double[] variables = null;
	double[] grad = null;
	/**
	 * Factor applied to the energy returned by CalcEnergy and to each gradient component returned
	 * by CalcForce.
	 */
	final static double scale = 627.51;

	/**
	 Initialize the dreiding force field. Calculate the molecular
	 descriptors and parameters.
	 */
	public DreidingFF(Molecule mol) throws MDException {
		if ((mol == null) || mol.isEmpty())
			throw new MDException("Molecule is empty.");
		if (mol.getFragCount() > 1) {
			if ((Debug.debuglevel & 8) > 0)
				Debug.debugstream.println("FATAL: Multiple fragments!!!");
			throw new MDException(
					"Can't handle multiple fragment molecule.");
		}

		// Any failure during setup is rethrown as an MDException with a fixed message only,
		// without the original exception attached.
		try {
			selMol = mol.findFrags();
			molFrag = new myMolecule(selMol[0], null, null);
			molFrag.fillDreidingDescriptors();

			funct = new Opt3D.MMOptimization(molFrag, null);
			variables = funct.getVariablesScratch();
			grad = funct.getGradientsScratch();

		} catch (Exception e) {
			throw new MDException("Dreiding initialization failed.");
		}
	}

	@Override
	protected double CalcEnergy(double[] input) throws MDException {
		try {
			BitSet funcFlags = new BitSet(4);
			// The input must be no longer than the variable scratch; this copy is how the
			// coordinates reach the function, which reads them from that array.
			System.arraycopy(input, 0, variables, 0, input.length);
			funcFlags.set(3);
			funcFlags.set(0);

			double result = funct.GetFunction(funcFlags) * scale;

			if ((Debug.debuglevel & 4) > 0)
				Debug.debugstream.println("Dreiding.Energy:" + result);

			lastEnergy = result;
			return result;
		} catch (Exception e) {
			throw new MDException("Error in Dreiding energy calculation.");
		}
	}

	@Override
	protected double[] CalcForce(double[] input) throws MDException {
		try {
			BitSet funcFlags = new BitSet(4);
			System.arraycopy(input, 0, variables, 0, input.length);
			funcFlags.set(3);
			funcFlags.set(0);
			// Bit 1 is added to the energy request; grad is read afterwards, relying on this call
			// filling the gradient scratch.
			funcFlags.set(1);

			lastEnergy = funct.GetFunction(funcFlags);
			for (int i = 0; i < grad.length; i++) {
				grad[i] *= scale;
			}
			if ((Debug.debuglevel & 4) > 0) {
				int at = 1;
				Debug.debugstream.println("Dreiding.Gradients:");
				for (int i = 0; i < grad.length; i += 3) {
					Debug.debugstream.println(at + ". " + grad[i] + "\t"
							+ grad[i + 1] + "\t" + grad[i + 2]);
					at++;
				}
				Debug.debugstream.println();
			}
			// Returns the scratch array itself, so the next evaluation overwrites what a caller
			// holds.
			return grad;
		} catch (Exception e) {
			throw new MDException("Error in Dreiding force calculation.");
		}
	}
}
