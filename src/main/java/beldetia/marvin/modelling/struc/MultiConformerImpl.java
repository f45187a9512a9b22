package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Optimization;

import java.util.Vector;

/** 
  Helper class for Multiconformer implementations.
*/
  public class MultiConformerImpl implements Multiconformer{

	private double[][][] coordinates = null;
	private double[] energies = null;

	/** Returns the coordinates of the nth conformer */
	public double[][] getCoordinates(int n) {
		return coordinates[n];
		}
		
	/** Returns the coordinate array of this conformer. */
	public double[][][] getCoordinates() {
		return coordinates;
		}

	/** Returns the energy array of this conformer. */
	public double[] getEnergies() {
		return energies;
		}

	/** Removes the given conformer from the set. */
	public void removeConformer(int conf) {
		// Removing the last conformer leaves both arrays null, not empty; getConfCount then
		// returns 0.
		if (getConfCount() == 1) {
			coordinates=null;
			energies=null;
			return;
			}
		double[][][] destcoord = new double[getConfCount()-1][][];
		double[] destener = null;
		// Energies are carried along only if present, keeping both arrays index-aligned.
		if (energies != null) destener = new double[destcoord.length];
		int ind = 0;
		for (int i = 0; i < getConfCount(); i++) {
			if (i == conf) continue;
			destcoord[ind] = getCoordinates(i);
			if (energies != null) destener[ind]=energies[i];
			ind++;
			}
		coordinates = destcoord;
		energies = destener;
		}

	public void applyConfPerm(int[] permvalues) {
		// A null permutation clears the set. The entries of the permutation may repeat or omit
		// indices, and the new count is the permutation's length.
		if (permvalues == null) {
			coordinates=null;
			energies=null;
			return;
			}
		double[][][] destcoords = new double[permvalues.length][][];
		for (int i = 0; i < permvalues.length; i++) {
			destcoords[i] = coordinates[permvalues[i]];
			}
		coordinates = destcoords;
		if (energies != null) {
			double[] destener = new double[permvalues.length];
			for (int i = 0; i < permvalues.length; i++) {
				destener[i] = energies[permvalues[i]];
				}
			energies = destener;
			}
		}

	/** Sorts the conformers by their potential energy.
	 *	If they have no energy, an exception will occur
	 */
	public void sortByEnergy() {
		if (coordinates == null) return;
		if (energies == null || coordinates.length != energies.length) 
			throw new IndexOutOfBoundsException(energies == null ? "Energies==null" : 
				"Coordinate ("+coordinates.length+") and energies ("+energies.length+") count mismatch.");
		// Sorting permutes an index array and not the data, and then applies it once so that
		// coordinates and energies move together.
		final int[] ind = U.gen(getConfCount());
		final double[] energies = getEnergies();
		Optimization.quickSort(0,ind.length-1,new Optimization.Sortable() {
			public boolean isGreater(int ind1,int ind2) {
				return energies[ind[ind1]] > energies[ind[ind2]];
				}
			public void swap(int ind1,int ind2) {
				int p = ind[ind1];
				ind[ind1] = ind[ind2];
				ind[ind2] = p;
				}
			});
		applyConfPerm(ind);
		}
		
	/** Adds all the conformers inside the given Vector to the current coordinates array. */
	public void concatConformers(Vector coords) {
		if (coords == null) return;
		int count = coords.size();
		if (coordinates != null) count += coordinates.length;
		double[][][] newcoordinates = new double[count][][];
		int ind = 0;
		if (this.coordinates != null) for (int i = 0; i < this.coordinates.length; i++) newcoordinates[ind++] = this.coordinates[i];
		for (int i = 0; i < coords.size(); i++) newcoordinates[ind++] = (double[][])(double[][])coords.get(i);
		coordinates = newcoordinates;
		// The energies are dropped because the appended conformers carry none; energies must be
		// set again before sortByEnergy.
		energies = null;
		}

	/** Sets the coordinate array of this conformer. */
	public void setCoordinates(double[][][] coordinates) {
		this.coordinates = coordinates;
		}

	public void setEnergies(double[] energies) {
		this.energies = energies;
		}

	/** Returns the atom count of the conformers. */
	public int getAtomCount() {
		// This throws when the set is empty, because the coordinates array is then null; every
		// conformer is assumed to have the same atom count.
		return coordinates[0].length;
		}
		
	public int getConfCount() {
		if (coordinates == null) return 0;
		return coordinates.length;
		}
	}
