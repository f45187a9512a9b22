/*
 * Advances a molecule by velocity Verlet steps, taking accelerations from the force field's
 * gradient. The constructor evaluates forces once, so the first step starts with accelerations at
 * the initial coordinates. Each iterator step moves the coordinates, half-kicks the velocities,
 * recomputes forces, half-kicks again, then projects the velocities and lets the thermostat
 * rescale them. The coords, velocities, dt and tt arrays and objects are inherited from MDTools
 * and are changed in place.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.md.Debug;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Velocity Verlet integration with the velocities projected as the settings ask (internal
 * coordinates or translation and rotation removed) and scaled by the thermostat.
 * Units: Angstroms, femtoseconds, kcal/mol, atomic mass units.
 */
public class ProjectedVelocityVerlet extends MDTools implements OldIntegrator {

    /** kcal/mol/Angstrom per amu in Angstrom/fs^2. */
    private static final double ACCELERATION_UNIT = 0.00041868;

    private final ForceField ff;
    private final double[] accelerations;
    private double potentialEnergy = 0;

    public ProjectedVelocityVerlet(MDSettings settings, Molecule mol, ForceField ff) throws MDException {
        super(settings, mol);
        if (ff == null) throw new MDException("Force field must be initialized before intergrator called.");
        this.ff = ff;
        dt = settings.getStepSize();
        // Three entries per atom, indexed like coords.
        accelerations = new double[coords.length];
        forces();
    }

    /** Computes the accelerations and the potential energy at the coordinates. */
    private void forces() throws MDException {
        double[] g;
        mdStopper.start();
        try {
            ff.setCrd(coords);
            g = ff.getFunctionGradient();
            potentialEnergy = ff.getFunctionValue();
        } catch (RuntimeException e) {
            throw new MDException("Error in the force field calculation.");
        } finally {
            mdStopper.stop();
        }
        for (int i = 0; i < atomcount; i++) {
            double mass = mdmol.getAtom(i).getMass();
            // For example, a gradient of 1 kcal/mol/Angstrom on a 1 amu atom gives -0.00041868
            // Angstrom/fs^2.
            for (int k = 0; k < 3; k++) accelerations[3 * i + k] = -ACCELERATION_UNIT * g[3 * i + k] / mass;
        }
    }

    public double getPotentialEnergy() {
        return potentialEnergy;
    }

    public Iterator Update() {
        return new Iterator() {
            public boolean hasNext() {
                // Never ends, so the caller decides how many steps to take.
                return true;
            }

            public Object next() {
                for (int i = 0; i < coords.length; i++) {
                    coords[i] += velocities[i] * dt + accelerations[i] * dt * dt / 2;
                    // This first half kick uses the old accelerations; the one after forces() uses
                    // the new ones.
                    velocities[i] += accelerations[i] * dt / 2;
                }
                try {
                    forces();
                } catch (MDException e) {
                    // The coordinates have already moved and the velocities are half-kicked when
                    // this is returned.
                    return e;
                }
                for (int i = 0; i < velocities.length; i++) velocities[i] += accelerations[i] * dt / 2;
                double[] v = getProjectedVelocities(velocities);
                // Copies back only when the projection returned a different array.
                if (v != velocities) System.arraycopy(v, 0, velocities, 0, v.length);
                if (settings.getThermostat() != MDSettings.THERMOSTAT_NONE) {
                    tt.scaleTemperature(velocities, getDegreesOfFreedom());
                }
                if ((Debug.debuglevel & 1) > 0) {
                    Debug.debugstream.println("Step: E=" + potentialEnergy + " T=" + getRealTemperature());
                }
                return null;
            }
        };
    }
}
