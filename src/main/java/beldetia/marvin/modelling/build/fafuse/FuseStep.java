package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.myMolecule;

/**
 * One step in the full fusion process. There may be more than one combination within the fuseStep,
 * if there is more than one fragment conformer. Thus a FuseStep may have a single structure, but
 * may have as many continuing candidates as the number of fragment conformers is.
 *
 * A FuseStep is created for a structure and for a fragment and a final structural candidate.
 */
public class FuseStep {
	/**
	 * This holds the structure onto which a fragment might be fused.
	 */
	myMolecule basemol = null;

	/**
	 * This holds the fragments identified as a part of the base molecule.
	 */
	int[] baseFragAtoms = null;

	/**
	 * This is the final fragment, assembled of the baseFragAtoms and fusingAtom.
	 */
	int[] fullFragAtoms = null;

	/**
	 * This is the fragment.
	 */
	Fragment baseFrag = null;

	/** The fusing atom of the mol. */
	int fusingAtom = 0;

	/**
	 *	Coordinates of the base fragment atoms, indexed by base fragment conformer.
	 */
	double[][][] baseFragmentCoordinates = null;

	/**
	 * Returns the base fragment coordinate array.
	 */
	public double[][][] getBaseFragmentCoordinates() {
		return baseFragmentCoordinates;
	}

	public FuseStep(myMolecule basemol, int[] baseFragAtoms, int fusingAtom) {
		this.basemol = basemol;
		this.baseFragAtoms = baseFragAtoms;
		this.fusingAtom = fusingAtom;
	}

	/** Sets the basefragment coordinate array. */
	public void setBaseFragmentCoordinates(double[][][] c) {
		baseFragmentCoordinates = c;
	}

	/** Gets the base fragment as a Fragment object. */
	public Fragment getBaseFrag(CleanSettings conf) {
		if(baseFrag == null)
			baseFrag = new Fragment(basemol, baseFragAtoms, null, null, conf);
		return baseFrag;
	}

	/** Returns an array with the atoms of the constellation. */
	public int[] getFullFragAtoms() {
		if(fullFragAtoms == null) {
			// The fusing atom is appended last, so its index is baseFragAtoms.length in the
			// result; the array is built once and cached.
			fullFragAtoms = new int[baseFragAtoms.length + 1];
			for(int i = 0; i < baseFragAtoms.length; i++)
				fullFragAtoms[i] = baseFragAtoms[i];
			fullFragAtoms[fullFragAtoms.length - 1] = fusingAtom;
		}
		return fullFragAtoms;
	}


	/**
	 * Class for a fusing atom, which stores the coordinates of the atom in the context of
	 * the baseFragment coordinates. This way, for every fusing atom_conformer_basefragmentconformer,
	 * the full coordinates can be assembled
	 *
	 */
	public static class FusingAtom {
		/** The FuseStep which can be used for backwarding information to get the coordinates */
		FuseStep parentStep = null;

		/** The base fragments conformer id. This is used to get back the base fragment coordinates. */
		int baseFragmentConformer = -1;

		/** Fusing atom coordinates */
		double[] coordinates = null;

		public FusingAtom(FuseStep parentStep, int baseFragmentConformer) {
			this.parentStep = parentStep;
			this.baseFragmentConformer = baseFragmentConformer;
		}

		public void setCoordinates(double[] coordinates) {
			// A private three-element copy is kept, so later changes to the caller's array do not
			// affect it; the input needs at least three entries.
			this.coordinates = new double[3];
			for(int i = 0; i < 3; i++)
				this.coordinates[i] = coordinates[i];
		}

		/** Fills store with the base fragment conformer's coordinates followed by the fusing atom's. */
		public void getFullFragmentCoordinates(double[][] store) {
			// Get info from the parent step
			double[][][] baseFragmentCoordinateArray = parentStep.getBaseFragmentCoordinates();
			int i = 0;

			// i is kept after the loop so the fusing atom lands in the row right after the base
			// atoms, matching the order of getFullFragAtoms.
			for(i = 0; i < baseFragmentCoordinateArray[baseFragmentConformer].length; i++)
				for(int j = 0; j < 3; j++)
					store[i][j] = baseFragmentCoordinateArray[baseFragmentConformer][i][j];

			for(int j  = 0; j < 3; j++)
				store[i][j] = coordinates[j];
		}

		public double[][] getFullFragmentCoordinates() {
			// One row per full fragment atom: the base atoms plus the fusing atom.
			double[][] ret = new double[parentStep.getFullFragAtoms().length][3];
			getFullFragmentCoordinates(ret);
			return ret;
		}
	}
}
