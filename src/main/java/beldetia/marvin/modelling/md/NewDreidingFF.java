/*
 * Adapts a Dreiding molecular mechanics engine to the MD ForceField contract: the constructor
 * initialises the engine on the molecule, and each energy or force call first loads the given
 * coordinates into the engine, then reads the value or gradient back.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.Molecule;

public class NewDreidingFF extends ForceField {

	// Underlying molecular mechanics force field
	beldetia.marvin.modelling.mm.ForceField ff = null;
	
	static final double scale=627.51;

	/**
	 * Rejects null, empty and multi-fragment molecules; any exception during engine setup becomes
	 * an MDException without the original exception attached.
	 */
	public NewDreidingFF(Molecule mol) throws MDException {
		
		if (mol == null || mol.isEmpty()) 
			throw new MDException("Molecule is empty.");
		
		if((Debug.debuglevel & 8)>0) {
			Debug.debugstream.println("New Dreiding called");
		}

		if(mol.getFragCount()>1){
			if((Debug.debuglevel & 8)>0){
				Debug.debugstream.println("FATAL: Multiple fragments!!!");
			}
			throw new MDException("Can't handle multiple fragment molecule.");
		}
		
		// Molecule initialisation
		try {
			beldetia.marvin.modelling.mm.Dreiding dreiding = new beldetia.marvin.modelling.mm.Dreiding();
			dreiding.init(mol);
			this.ff = dreiding;
		} catch (Exception e) {
			throw new MDException("Dreiding initialization failed.");
		}

	}

	@Override
	protected double CalcEnergy(double[] coord) throws MDException {
		try {
			ff.setCrd(coord);
			double value = ff.getFunctionValue();
			if((Debug.debuglevel & 4)>0) {
				Debug.debugstream.println("Dreiding.Energy:" + value);
			}
			lastEnergy=value;
			return value;
		} catch (Exception ex) {
			throw new MDException("Error in Dreiding energy calculation.");
		}
	}

	/**
	 * Returns the gradient array exactly as the engine gives it, and refreshes lastEnergy from the
	 * same coordinates in the same call.
	 */
	@Override
	protected double[] CalcForce(double[] coord) throws MDException {
		try {
			ff.setCrd(coord);
			double fff[] = ff.getFunctionGradient();
			lastEnergy=ff.getFunctionValue();
			if((Debug.debuglevel & 4)>0) {
				Debug.debugstream.println("Dreiding.Gradients:");
				int j = 1;
				for (int i = 0; i < fff.length; i += 3) {
					Debug.debugstream.println(j + ". " + fff[i] + "\t" + fff[i + 1]
							+ "\t" + fff[i + 2]);
					j++;
				}
				Debug.debugstream.println();
			}
			return fff;
		} catch (Exception ex) {
			throw new MDException("Error in Dreiding force calculation.");
		}
	}
}
