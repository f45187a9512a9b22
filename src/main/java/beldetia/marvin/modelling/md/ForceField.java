package beldetia.marvin.modelling.md;

/**
 * Force field of the molecular dynamics integrators: the potential energy and its gradient
 * of the cartesian coordinates (x, y, z per atom).
 */
public abstract class ForceField {

    /** Potential energy of the last evaluation. */
    protected double lastEnergy = 0;

    /** Computes the potential energy at the coordinates. */
    protected abstract double CalcEnergy(double[] coords) throws MDException;

    /** Computes the gradient of the potential energy at the coordinates. */
    protected abstract double[] CalcForce(double[] coords) throws MDException;

    /** The potential energy at the coordinates. */
    public double Energy(double[] coords) throws MDException {
        return CalcEnergy(coords);
    }

    /** The potential energy of the last evaluation (of energy or gradient). */
    public double Energy() {
        return lastEnergy;
    }

    /** The gradient of the potential energy at the coordinates. */
    public double[] Force(double[] coords) throws MDException {
        return CalcForce(coords);
    }
}
