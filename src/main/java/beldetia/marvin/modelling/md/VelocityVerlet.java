/*
 * Advances a molecule by velocity-Verlet integration. Each next() call on an iterator from
 * Update() runs one step: it adds half a velocity kick from the stored accelerations and moves the
 * positions a full step. It then asks the ForceField for the gradient and energy at the new
 * positions, turns the gradient into new accelerations and adds the second half kick. The atom
 * count, coords, velocities and mdmol come from MDTools. Accelerations carry over from one step to
 * the next, so steps must run in order on one instance.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * class VelocityVerlet implements the molecular dynamics integrator velocity-Verlet.
 *
 */
public class VelocityVerlet extends MDTools implements Integrator {

    double[] acceleration;        // atom accelerations (Angstrom/fs^2)
    double[] grad;            // energy gradient on atoms
    double potenergy = 0.0;            // current potential energy
    double dt = 1.0;                // step time (in fs)
    ForceField ff = null;

    public VelocityVerlet(Molecule mol, ForceField ff) throws MDException {
        super(mol);
        if (ff == null)
            throw new MDException("Force field must be initialized before intergrator called.");

        // Three entries per atom in x, y, z order, matching the i * 3 + axis indexing of the
        // inherited coords and velocities.
        acceleration = new double[atomcount * 3];
        grad = new double[atomcount * 3];
        this.ff = ff;

        // With zero accelerations, the first half kick of the first step leaves the velocities
        // unchanged.
        for (int i = 0; i < atomcount * 3; i++) {
            grad[i] = 0.0;
            acceleration[i] = 0.0;
        }
    }

    public void setStepTime(double dt) throws MDException {
        // Zero and negative values are rejected, and the previous step time is kept.
        if (dt <= 0)
            throw new MDException("Time step should be positive.");
        this.dt = dt;
    }

    public double getPotentialEnergy() {
        return potenergy;
    }

    /**
     * Every iterator shares this integrator's arrays, so stepping two iterators advances the same
     * system.
     */
    public Iterator Update() {
        return new UpdateData();
    }

    class UpdateData implements Iterator {
        public boolean hasNext() {
            return true;
        }

        public Object next() {

            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("NEXT MD step...");

                Debug.debugstream.println("Next atomcount:" + atomcount);
                Debug.debugstream.println("Next length:" + coords.length);
                Debug.debugstream.println("Step time: " + dt + " fs");
                Debug.debugstream.println();

                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++) {
                    double atommass = mdmol.getAtom(i).getMass();
                    Debug.debugstream.println(i + ".\t" + atommass + "\t" + coords[i * 3] + "\t" + coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();

                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
                }
                Debug.debugstream.println();
            }

            //cc. calculate half velocity
            //x, y, z direction calculation
            //half step velocity = 1/2 * accelerations * dt + velocities
            for (int j = 0; j < atomcount * 3; j++)
                velocities[j] = velocities[j] + acceleration[j] * dt / 2.0;

            // Drift with the half-step velocity: for dt = 1, v = 0.1 and a = 0.02, the kick gives
            // v = 0.11 and x grows by 0.11.
            for (int j = 0; j < atomcount * 3; j++)
                coords[j] = coords[j] + velocities[j] * dt;

            //cc. use the new coords to calculate new gradients and accelerations
            try {
                grad = ff.Force(coords);
                potenergy = ff.Energy(coords);
            } catch (MDException mde) {
                // The exception is returned, not thrown. Coordinates have already moved,
                // velocities hold only the half kick, and the accelerations keep their old values.
                return mde;
            }

            for (int atom = 0; atom < atomcount; atom++) {
                double atommass = mdmol.getAtom(atom).getMass();
                //cc. calculate new accelerations
                for (int x = 0; x < 3; x++) {
                    // Acceleration points against the gradient and scales with 1 / mass: gradient
                    // 10 on mass 12 gives about -0.000349. The second half kick then uses this new
                    // value.
                    acceleration[atom * 3 + x] = -0.00041868 * grad[atom * 3 + x] / atommass;
                    //cc. now calculate new velocities
                    velocities[atom * 3 + x] = velocities[atom * 3 + x] + acceleration[atom * 3 + x] * dt / 2.0;
                }
            }

            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("After MD step...");
                Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + acceleration[i * 3] + "\t" + acceleration[i * 3 + 1] + "\t" + acceleration[i * 3 + 2]);
                }
                Debug.debugstream.println();

                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++)
                    Debug.debugstream.println(i + ".\t" + coords[i * 3] + "\t" + coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
                Debug.debugstream.println();

                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; i++)
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
            }
            // null marks a completed step, while a failed step returns its MDException.
            return null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
