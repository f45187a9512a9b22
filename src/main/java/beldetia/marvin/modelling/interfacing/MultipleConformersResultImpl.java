/*
 * Holds one or more conformers of a structure as per-conformer coordinate arrays, energies or
 * both, together with the CalculationInput that describes it. Coordinate constructors cast the
 * descriptor to CxnMoleculeInput and check each conformer's row count against its atom count.
 * Constructors that take both arrays also check that coordinate and energy counts match, and
 * energy-only constructors do no checks. After construction the object is read through the indexed
 * getters, while overrideEnergy and overrideOptLimit let a later calculation fill in results,
 * allocating the energy array on first use. Fragment arrays attached with setFrags are handed back
 * by findFrags.
 */
package beldetia.marvin.modelling.interfacing;

/**
 * MultipleConformersResult implementation suitable for most cases.
 *
 */
public class MultipleConformersResultImpl extends MultipleConformerResult {

    /**
     * Indexed as [conformer][atom row]; null when only energies are known.
     */
    private double[][][] coordinates = null;
    private double[] energies = null;
    /**
     * Number of conformers; each constructor sets it, energy-only ones included.
     */
    private int count = -1;
    private CalculationInput descriptor;
	/**
	 * Stays -1 until overrideOptLimit is called.
	 */
	private double optLimit = -1;

    @Override
	public int size() {
		return count;
	}

	@Override
	public double[][][] getCoordinates() {
		return coordinates;
	}

	@Override
	public double[] getEnergy() {
		return energies;
	}

	@Override
	public double[][] getCoordinates(int i) {
		return coordinates[i];
	}

	@Override
	public double getEnergy(int i) {
		return energies[i];
	}
	
	@Override
	public boolean isEnergyAvailable() {
		return energies != null;
	}

	@Override
	public boolean isCoordinatesAvailable() {
		return coordinates != null;
	}

	@Override
	public double getOptLimit() {
		return optLimit;
	}
	
	/**
	 * Counts the rows of the first conformer, so it expects at least one conformer whenever
	 * coordinates are present; energy-only results report 0.
	 */
	public int getAtomCount() {
		if (!isCoordinatesAvailable())
			return 0;
		return getCoordinates(0).length;
	}

    /**
     * The energy array is allocated on first use. With neither array present the object becomes a
     * single-conformer result and only index 0 is valid. With coordinates but no energies it gets
     * count slots. Example: a result built from three conformers' coordinates, then
     * overrideEnergy(1, -4.2), ends with energies {0.0, -4.2, 0.0}.
     */
    @Override
    public void overrideEnergy(int i, double energy) {
        if (energies == null && coordinates == null) {
            count = 1;
            energies = new double[1];
        }
        else if (energies == null) {
      		energies = new double[count];
        }
		energies[i] = energy;
    }

    @Override
    public void overrideOptLimit(double optLimit) {
        this.optLimit = optLimit;
    }

	public CalculationInput getInputDescriptor() {
		return descriptor;
	}

	private CalculationInput[] frags = null;
    private int[] atomToFrag = null;

    public void setFrags(MultipleConformerResult[] frags, int[] atomToFrag) {
        this.frags = frags;
        this.atomToFrag = atomToFrag;
    }

    /**
     * Without setFrags the result stands for itself as the only fragment, returned in a new
     * one-element array.
     */
    public CalculationInput[] findFrags() {
        if (frags == null) {
            return new CalculationInput[] {this};
        }
        else {
            return frags;
        }
    }

    public int[] getAtomToFrag() {
        return atomToFrag;
    }

    private boolean singleFrag = false;
    private int[] fragIndex = null;

    public int[] getFragIndex() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isSingleFrag() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Energy-only single conformer; coordinates stay null, so isCoordinatesAvailable reports
     * false.
     */
    public MultipleConformersResultImpl(CalculationInput descriptor, double energy) {
        count = 1;
        energies = new double[] {energy};
        this.descriptor = descriptor;
    }

    /**
     * Wraps one conformer without copying its rows. The descriptor must be a CxnMoleculeInput
     * whose atom count equals the number of coordinate rows, otherwise
     * UnsupportedOperationException is thrown.
     */
    public MultipleConformersResultImpl(CalculationInput descriptor, double[][] coordinates) {
        if (((CxnMoleculeInput) descriptor).getAtomCount() != coordinates.length) {
            throw new UnsupportedOperationException();
        }
        count = 1;
        this.descriptor = descriptor;
        this.coordinates = new double[][][] {coordinates};
    }

    /**
     * Keeps the caller's array itself; an empty array passes the check and gives count 0.
     */
    public MultipleConformersResultImpl(CalculationInput descriptor, double[][][] coordinates) {
        CxnMoleculeInput d = (CxnMoleculeInput) descriptor;
        for (int i = 0; i < coordinates.length; i++) {
            if (d.getAtomCount() != coordinates[i].length) {
                throw new UnsupportedOperationException();
            }
        }

        count = coordinates.length;
        this.descriptor = descriptor;
        this.coordinates = coordinates;
    }


    public MultipleConformersResultImpl(CalculationInput descriptor, double[][] coordinates, double energy) {
        if (((CxnMoleculeInput) descriptor).getAtomCount() != coordinates.length) {
            throw new UnsupportedOperationException();
        }
        count = 1;
        this.descriptor = descriptor;
        this.coordinates = new double[][][] {coordinates};
        this.energies = new double[] { energy };
    }

    /**
     * Copies the outer two levels for the first count conformers and their first atomCount rows,
     * sharing the row arrays; rows beyond atomCount are dropped. Example: three conformers of 12
     * rows each, with atomCount 10 and count 2, give a 2 by 10 array pointing at the first ten
     * rows of the first two conformers.
     */
    public MultipleConformersResultImpl(CalculationInput descriptor, double[][][] coords, double[] energies, int atomCount, int count) {
        if (((CxnMoleculeInput) descriptor).getAtomCount() != atomCount)
            throw new UnsupportedOperationException();

        for (int i = 0; i < coords.length; i++)
            if (coords[i].length < atomCount)
                throw new UnsupportedOperationException();

        if (coords.length != energies.length)
            throw new UnsupportedOperationException();

        this.count = count;
        this.descriptor = descriptor;

        coordinates = new double[count][atomCount][];
        this.energies = new double[count];

        for (int i = 0; i < count; i++) {
            for (int j = 0; j < atomCount; j++) {
                coordinates[i][j] = coords[i][j];
            }
            this.energies[i] = energies[i];
        }
    }

    /**
     * Copies conformer references and energy values for the first count entries into new arrays,
     * so later overrideEnergy calls leave the caller's energies untouched.
     */
    public MultipleConformersResultImpl(CalculationInput descriptor, double[][][] coords, double[] energies, int count) {
        CxnMoleculeInput d = (CxnMoleculeInput) descriptor;
        for (int i = 0; i < coords.length; i++)
            if (d.getAtomCount() != coords[i].length)
                throw new UnsupportedOperationException();

        if (coords.length != energies.length)
            throw new UnsupportedOperationException();

        this.count = count;
        this.descriptor = descriptor;

        coordinates = new double[count][][];
        this.energies = new double[count];

        for (int i = 0; i < count; i++) {
            coordinates[i] = coords[i];
            this.energies[i] = energies[i];
        }
    }

    /**
     * Stores both caller arrays directly, so overrideEnergy writes into the caller's energies
     * array and the coordinates stay shared.
     */
    public MultipleConformersResultImpl(CalculationInput descriptor, double[][][] coords, double[] energies) {
        CxnMoleculeInput d = (CxnMoleculeInput) descriptor;
        for (int i = 0; i < coords.length; i++)
            if (d.getAtomCount() != coords[i].length)
                throw new UnsupportedOperationException();

        if (coords.length != energies.length)
            throw new UnsupportedOperationException();

        count = coords.length;
		this.descriptor = descriptor;
		this.coordinates = coords;
		this.energies = energies;

	}

	/**
	 * Energy-only result holding the caller's array; count follows its length.
	 */
	public MultipleConformersResultImpl(CalculationInput descriptor, double[] energies) {
		count = energies.length;
		this.descriptor = descriptor;
		this.energies = energies;
	}
	
}
