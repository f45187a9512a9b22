package beldetia.marvin.modelling.md;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Molecular dynamics integrator: advances the coordinates and velocities of a molecule
 * step by step under a force field.
 */
public interface Integrator {

    /**
     * Steps: each <code>next()</code> of the returned iterator makes one integration step and
     * returns null, or the {@link MDException} that stopped it.
     */
    Iterator Update();

    /** Moves the centre of mass to the origin. */
    void centerCoordinates();

    /** Coordinates, x y z per atom, in Angstroms. */
    double[] getCoordinates();

    /** Velocities, x y z per atom, in Angstroms per femtosecond. */
    double[] getVelocities();

    void setVelocities(double[] newVelocities) throws MDException;

    /** Copies the coordinates into the molecule's atoms. */
    void storeCoordinates(Molecule mol, double[] newCoords) throws MDException;

    double getKineticEnergy();

    double getPotentialEnergy();

    /** Temperature from the kinetic energy, in Kelvin. */
    double getTemperature();

    /** Sets the temperature by scaling the velocities. */
    void setTemperature(double temp) throws MDException;

    /** Step time in femtoseconds. */
    void setStepTime(double timestep) throws MDException;

    /** Thermostat on or off, with its coupling strength. */
    void setActiveTermostat(boolean onoff, double strength);

    /** Velocity damping on or off, with its strength. */
    void setVirtualResistance(boolean onoff, double strength);

    /** Projection of the velocities onto the internal coordinates on or off. */
    void setInternalProjection(boolean onoff);

    /** Removal of translation and rotation from the velocities on or off. */
    void setTranslationRotationProjection(boolean onoff);

    /** Time spent in the dynamics, in milliseconds. */
    long getMdTime();

    /** Time spent on B matrices, in milliseconds. */
    long getBMatrixTime();

    /** Time spent on projections, in milliseconds. */
    long getProjectionTime();
}
