package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.Vector;

/**
 * Abstract class which represents different initial alignment strategies.
 */

abstract class Orientation {
	/**
	 * Set to false and never read here.
	 */
	boolean switch12=false;
	AlignmentMolecule am1;
	AlignmentMolecule am2;
	/**
	 * Quaternion Aligner
	 */
	QuaternionAlign qua;
	Vector<AlignmentConstraint> constr;
	boolean enableVis = true;

    /**
     * This is a mutable static, so changing it alters the constraint weight for every Orientation.
     */
    public static double WEIGHT = 10.0;

    double[][] crd1;
    double[][] crd2;

	public Orientation(AlignmentMolecule m1, AlignmentMolecule m2) throws AlignmentException {
		this.am1=m1;
		this.am2=m2;
		// Both molecules must use the same coloring scheme, otherwise their type codes cannot be
		// compared.
		if(m1.getColoringScheme() != m2.getColoringScheme())
			throw new AlignmentException("Coloring Scheme mismatch. ");
		if(!m1.isEnableTranslateAndRotate())
			throw new AlignmentException("First molecule is requested to be translated/rotated freely.");
		this.qua = new QuaternionAlign();
		this.constr = new Vector<AlignmentConstraint>();
	}

    /**
     * Updates the alignment constraint list, if such method is applicable.
     * The next orientation can be obtained by choosing one of them, and call
     * nextOrientation function. In squence of calls of this method and
     * nextOrientation the slight modifications is applied to the conformation
     * of molecules so that the given constraints are fulfilled.
     * <code>
     * Orientation o = // get an instance of Orientation
     * for (int i=0; i&lt;o.getOrientationCount(); i++) {
     *    o.addConstraints();
     *    o.nextOrientation();
     * }
     * </code>
     * All constratints added during a sequence of consequent applications of this
     * method called constraint block.
     * @see nextOrientation
     * @return
     * @throws AlignmentException
     */
	public abstract boolean addConstraints() throws AlignmentException;

    /**
     * Shift current conformation of molecules so that it will supress all constraints
     * accumulated by last sequence of addConstraints calls since the last call of this
     * method or if this is the first call of this method then since the last call of
     * function reset. This method represents the Quaternion based least square
     * fitting algorithm. Note that his method does not affect other non-structural
     * information of molecules such as gaussian product or 2D depiction coordinate
     * @see Quaternion
     * @see AlignmentMolecule.correctOnAlignment
     * @return false if no further orientation can be explored
     */
    public boolean nextOrientation() throws AlignmentException {
		// Only the block added in this call is fitted; constraints left over from earlier
		// addConstraints calls are dropped.
		constr.removeAllElements();
		if(!addConstraints())
			return false;
		// Each orientation starts again from the saved coordinates, so saveConformations must run
		// first or crd1 and crd2 are still null.
		putConformations();
		// Only am1 is moved by the fit, which is why the constructor requires that am1 can
		// translate and rotate.
		qua.align(constr,am1);
		return true;
	}

    /**
     * Clears the  list of constraints, so that then new constraint list is being
     * generated. Call it once for two unaligned molecule and it will use the current
     * coordinate for all calculations.
     */
    public abstract void reset();

    /**
     * Returns all constratints that was in force during last alignment invocation
     * of nextOrientaton. Note that it may be differ from last addedConstraints
     * if more than one addConstraints called between two invocation of nextOrientation
     * @see Orientation.nextOrientation
     * @return
     */
	public Vector<AlignmentConstraint> getConstr() {
		return constr;
	}

	private boolean randomize(AlignmentMolecule am){
		// Coordinates are reset before the dihedrals are randomized, so repeated calls do not
		// build on each other.
		am.resetToOriginalCoordinates();
		boolean b=false;
		if(!am.isRigid()) {
			FlexibleMolecule fm = (FlexibleMolecule) am;
			fm.randomizeDihedrals();
			fm.updateConstraints();
			fm.updateDihedrals();
			b=true;
		}
        // The derived data must be updated after the coordinates change, or scoring would use the
        // old geometry.
        am.updateGaussianProducts();
		am.updateRingCenters();
		am.updateIterator();
		return b;
	}

	public boolean randomize() {
		boolean b1 = randomize(am1);
		boolean b2 = randomize(am2);
		// Both molecules are randomized every time, and true means at least one of them is
		// flexible.
		return b1||b2;
	}

	/**
	 * Returns true if constraints can be obtained by directly calling
	 * addConstraints parameterless method or false.
	 * @return
	 */
	public abstract boolean areConstraintsAddable();

    void saveConformations() {
        this.crd1 = MolGeom.arrayCopy(am1.getAllCrd());
        this.crd2 = MolGeom.arrayCopy(am2.getAllCrd());
    }

    void putConformations() {
        this.am1.copyAllCrd(crd1);
        this.am2.copyAllCrd(crd2);
		// After the raw coordinates are copied in, flexible molecules need their internal
		// constraints and dihedrals updated to match.
		if (!this.am1.isRigid()) {
			FlexibleMolecule fm1 = (FlexibleMolecule) this.am1;
			fm1.updateConstraints();
			fm1.updateDihedrals();
		}
		if (!this.am2.isRigid()) {
			FlexibleMolecule fm2 = (FlexibleMolecule) this.am2;
			fm2.updateConstraints();
			fm2.updateDihedrals();
		}
    }

	public AlignmentMolecule getAm1() {
		return am1;
	}

	public AlignmentMolecule getAm2() {
		return am2;
	}

	/**
	 * Returns an approximation of number of orientations which is can be produced
	 * by the given type of orientation builder. It can be a upper or lower bound or
	 * simple the chacarteristic of functionality of the implemented algorithm.
	 * @return
	 */
	public abstract int getOrientationCount();

}
