/*
 * Declares the force-field operations the alignment uses: initialize from a molecule, optimize to
 * coordinates, take new coordinates, and give energies and gradients for a central bond or an atom
 * pair.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Interface of ForceField tools
 */
public interface ForceFieldInterface {
    
    public void init(Molecule mol);
    public double [][] optimize();
    public void setCoordinates(double [][] coords);        
    public double dihedralEnergy(int centStart, int centEnd);   
    public double longRangeEnergy(int atom1seq, int atom2seq);
    public double dihedralGradient(int centStart, int centEnd);
    public double longRangeGradient(int atom1seq, int atom2seq);
}
