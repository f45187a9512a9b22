package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.md.MDException;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Integrator of the molecular dynamics of {@link MolecularDynamics}.
 */
public interface OldIntegrator {

    /** Sets the starting velocities of the settings' temperature. */
    void setInitialVelocities() throws MDException;

    /**
     * Steps: each <code>next()</code> of the returned iterator makes one step and returns null,
     * or the {@link MDException} that stopped it.
     */
    Iterator Update();

    double[] getCoordinates();

    double[] getVelocities();

    void setVelocities(double[] v) throws MDException;

    /** Copies the coordinates into the molecule's atoms. */
    void storeCoordinates(Molecule mol, double[] coords) throws MDException;

    double getPotentialEnergy();

    double getKineticEnergy();

    /** The thermostat's temperature. */
    double getTemperature();

    /** The temperature of the velocities over the degrees of freedom. */
    double getRealTemperature();

    long getProjectionTime();

    long getBMatrixTime();

    long getMdTime();
}
