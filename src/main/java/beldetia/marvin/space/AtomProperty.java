package beldetia.marvin.space;

import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Smolecule;

/**
 * Class default 3D MoleculeAtomProperty.
 */
public class AtomProperty {

	/**
	 * Creates default atom property.
	 *
	 * @return the default atom property.
	 */
	public MoleculeAtomProperty getAtomProperty() {
		// Each call returns a new inner instance bound to this AtomProperty. No state is shared
		// between calls.
		return new MoleculeAtomProperty();
	}

	/**
	 * Creates smolecule atom property.
	 *
	 * @return the smolecule atom property.
	 */
	public SmoleculeAtomProperty getSmoleculeAtomProperty() {
		return new SmoleculeAtomProperty();
	}

	/**
	 * <p>SmoleculeAtomProperty class.</p>
	 */
	public class SmoleculeAtomProperty implements MoleculeIterators.AtomPropertyInterface {

		/**
		 * Coordinates come only from setCoordinates, never from smol. Until the matching axis
		 * array is set, getX, getY and getZ throw NullPointerException.
		 */
		Smolecule smol = null;
		public float[] xCoords = null;
		public float[] yCoords = null;
		public float[] zCoords = null;

	    /**
	     * <p>setMolecule.</p>
	     *
	     * @param smolecule a {@link java.lang.Object} object.
	     */
	    public void setMolecule(Object smolecule) {
	        smol = (Smolecule)smolecule;
	    }

	    /**
	     * <p>setCoordinates.</p>
	     *
	     * @param coord a float array.
	     * @param type a int.
	     */
	    public void setCoordinates(Object coord, int type) {
	    	// type picks the axis: 0 is x, 1 is y and 2 is z. Any other value is ignored and
	    	// nothing changes. A coord that is not a float[] throws ClassCastException.
	    	switch(type) {
	    	case 0:
		    	xCoords = (float[])coord;
	    		break;
	    	case 1:
		    	yCoords = (float[])coord;
	    		break;
	    	case 2:
		    	zCoords = (float[])coord;
	    		break;
	    	}
	    }

	    /**
	     * <p>getType.</p>
	     *
	     * @param atomIndex a int.
	     * @return a int.
	     */
	    public int getType(int atomIndex) {
	        return smol.getAtomType(atomIndex);
	    }

	    /** {@inheritDoc} */
	    public String getLabel(int atomIndex) {
	    	return null;
	    }

	    /**
	     * <p>getCharge.</p>
	     *
	     * @param atomIndex a int.
	     * @return a float.
	     */
	    public float getCharge(int atomIndex) {
	        return 0;
	    }

	    /**
	     * <p>getBFactor.</p>
	     *
	     * @param atomIndex a int.
	     * @return a float.
	     */
	    public float getBFactor(int atomIndex) {
	    	return 0;
	    }

	    /** {@inheritDoc} */
	    public float getPartialAtomCharge(int atomIndex) throws Exception {
	    	return 0;
	    }
	    
	    /**
	     * <p>getResidueTypeId.</p>
	     *
	     * @param atomIndex a int.
	     * @return a int.
	     */
	    public int getResidueTypeId(int atomIndex) {
	    	return 0;
	    }

	    /**
	     * <p>getSecondaryStructureType.</p>
	     *
	     * @param atomIndex a int.
	     * @return a int.
	     */
	    public int getSecondaryStructureType(int atomIndex) {
	    	return 0;
	    }

	    /**
	     * <p>getX.</p>
	     *
	     * @param atomIndex a int.
	     * @return a float.
	     */
	    public float getX(int atomIndex) {
	    	// atomIndex must lie within the array that was passed for this axis.
	    	return xCoords[atomIndex];
	    }

	    /**
	     * <p>getY.</p>
	     *
	     * @param atomIndex a int.
	     * @return a float.
	     */
	    public float getY(int atomIndex) {
	    	return yCoords[atomIndex];
	    }

	    /**
	     * <p>getZ.</p>
	     *
	     * @param atomIndex a int.
	     * @return a float.
	     */
	    public float getZ(int atomIndex) {
	    	return zCoords[atomIndex];
	    }

	}

	/**
	 * <p>MoleculeAtomProperty class.</p>
	 */
	public class MoleculeAtomProperty implements MoleculeIterators.AtomPropertyInterface {

	    protected Molecule mol = null;
	    private ChargePlugin chargeCalc = null;
	    
	    /**
	     * <p>setMolecule.</p>
	     *
	     * @param molecule a {@link java.lang.Object} object.
	     */
	    public void setMolecule(Object molecule) {
	        // Dropping the charge plugin forces partial charges to be recomputed for the new
	        // molecule. Otherwise results from the previous molecule would be served.
	        mol = (Molecule)molecule;
	        chargeCalc = null;
	    }

	    /** {@inheritDoc} */
	    public int getType(int atomIndex) {
	        return mol.getAtom(atomIndex).getAtno();
	    }

	    /**
	     * <p>getLabel.</p>
	     *
	     * @param atomIndex a int.
	     * @return a {@link java.lang.String} object.
	     */
	    public String getLabel(int atomIndex) {
	    	// An atom alias takes precedence over the element symbol.
	    	String alias = mol.getAtom(atomIndex).getAliasstr();
	    	if (alias != null) {
	    		return alias;
	    	} else {
	    		return PeriodicSystem.getSymbol(mol.getAtom(atomIndex).getAtno());
	    	}
	    }

	    /**
	     * <p>getCharge.</p>
	     *
	     * @param atomIndex a int.
	     * @return a float.
	     */
	    public float getCharge(int atomIndex) {
	        return mol.getAtom(atomIndex).getCharge();
	    }

	    /**
	     * <p>getBFactor.</p>
	     *
	     * @param atomIndex a int.
	     * @return a float.
	     */
	    public float getBFactor(int atomIndex) {
	    	return 0;
	    }

	    /** {@inheritDoc} */
	    public float getPartialAtomCharge(int atomIndex) throws Exception {
	    	// The charge plugin runs lazily on the first request for each molecule. Later atoms
	    	// reuse its results. A PluginException from calcCharges reaches the caller.
	    	if (chargeCalc == null) {
	    		calcCharges();
	    	}
	    	// The total charge is narrowed to float.
	    	return (float)chargeCalc.getTotalCharge(atomIndex);
	    }
	    
	    /**
	     * <p>getResidueTypeId.</p>
	     *
	     * @param atomIndex a int.
	     * @return a int.
	     */
	    public int getResidueTypeId(int atomIndex) {
	    	return -1;
	    }

	    /**
	     * <p>getSecondaryStructureType.</p>
	     *
	     * @param atomIndex a int.
	     * @return a int.
	     */
	    public int getSecondaryStructureType(int atomIndex) {
	    	return 0;
	    }

	    /**
	     * <p>getX.</p>
	     *
	     * @param atomIndex a int.
	     * @return a float.
	     */
	    public float getX(int atomIndex) {
	    	// Molecule coordinates are doubles and are narrowed to float here.
	    	return (float)mol.getAtom(atomIndex).getX();
	    }

	    /**
	     * <p>getY.</p>
	     *
	     * @param atomIndex a int.
	     * @return a float.
	     */
	    public float getY(int atomIndex) {
	    	return (float)mol.getAtom(atomIndex).getY();
	    }

	    /**
	     * <p>getZ.</p>
	     *
	     * @param atomIndex a int.
	     * @return a float.
	     */
	    public float getZ(int atomIndex) {
	    	return (float)mol.getAtom(atomIndex).getZ();
	    }

	    /**
	     * Runs the charge plugin on the current molecule.
	     */
	    private void calcCharges() throws PluginException {
	    	chargeCalc = new ChargePlugin();
	    	// The molecule must be set before run(), because the plugin calculates on whatever
	    	// molecule it holds.
	    	chargeCalc.setMolecule(mol);
	    	chargeCalc.run();
	    }
	}
}
