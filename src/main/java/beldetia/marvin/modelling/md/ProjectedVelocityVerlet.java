/*
 * Advances a molecule by one velocity-Verlet step on each call to the iterator's next(), with a
 * projection of the velocities inserted between the two half-kicks. After each force evaluation,
 * the velocities pass through getProjectedVelocities and are then either rescaled by the
 * thermostat or copied back unchanged. The inherited arrays coords and velocities, together with
 * the accelerations and gradient kept here, are changed in place and carry over from one step to
 * the next. setTemperature runs the inherited version and then projects and rescales the
 * velocities once.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Velocity Verlet algorithm with internal coordinate projection
 *
 * while (0<t<MAXTIME) {
 * Crd = Crd + Vel*dt + Acc*dt^2/2
 * Vel = Vel + Acc*dt/2
 * CalcForce
 *
 * Vel = projectedVelocity(Vel)
 * ScaleVelocities to get exact temperature (if the thermostat is active)
 * Acc = -Grad/m
 * Vel = Vel + Acc*dt/2
 * }
 *
 */
public class ProjectedVelocityVerlet extends MDTools implements Integrator {

    /**
     * accelerations of atoms (Angstrom/fs^2)
     */
    double[] accelerations;

    /**
     * gradient of molecule (kcal/mol/A)
     */
    double[] gradient;

    /**
     * potential energy of molecule (kcal/mol)
     */
    double potenergy = 0;

    /**
     * weight of the projected component of the gradient
     */
    double accelScale = 1;

    ForceField ff = null;

    /**
     * A null force field is rejected before anything is allocated, so after construction ff is
     * never null.
     */
    public ProjectedVelocityVerlet(Molecule m, ForceField f) throws MDException {
        super(m);

        if (f == null) {
            throw new MDException("Force field must be initialized " +
                    "before intergrator called.");
        }

        setActiveTermostat(true, 1);
        setTranslationRotationProjection(true);
        setInternalProjection(true);

        // Three entries per atom, stored x, y, z in turn, so the k-th component of atom i is at
        // index i*3+k.
        accelerations = new double[atomcount*3];
        gradient = new double[atomcount*3];
        ff = f;
        for (int i=0;i<atomcount*3;i++){
            gradient[i] = 0;
            accelerations[i] = 0;
        }
        // In next() this object is used only when accelScale differs from 1.
        icp = new InternalCoordinateProjection(m);
    }

    /**
     * The step is in femtoseconds, matching the debug output; zero and negative values throw, and
     * dt keeps its previous value.
     */
    public void setStepTime(double ms)  throws MDException {
        if (ms<=0) {
            throw new MDException("Time step should be positive.");
        }
        dt = ms;
    }

    public double getPotentialEnergy(){
        return potenergy;
    }

    /**
     * Each call creates a new iterator, but all of them step the same shared arrays.
     */
    public Iterator Update(){
        return new UpdateData();
    }

    @Override
    public void setTemperature(double T) throws MDException{
        super.setTemperature(T);

        if ((Debug.debuglevel&1)>0) {
            Debug.debugstream.println("Input:");
            Debug.debugstream.println("Step time: "+dt+" fs");
            Debug.debugstream.println();
            Debug.debugstream.println("Coordinates (x y z) Angstrom");

            for (int i=0;i<atomcount;i++) {
                double mass = mdmol.getAtom(i).getMass();
                Debug.debugstream.println(i+".\t"+mass+
                        "\t"+coords[i*3]+"\t"+coords[i*3+1]+"\t"+coords[i*3+2]);
            }
            Debug.debugstream.println();
            Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");

            for (int i=0;i<atomcount;i++) {
                Debug.debugstream.println(i+".\t"+velocities[i*3]+
                        "\t"+velocities[i*3+1]+"\t"+velocities[i*3+2]);
            }
            Debug.debugstream.println();
        }

        // The projection can remove kinetic energy, so scaleTemperature stretches projV back to
        // the thermostat's currentTemperature times its strength. For example, 300 K projected
        // down to 250 K gives a scale of sqrt(300/250), about 1.095, at strength 1.
        double[] projV = getProjectedVelocities(velocities);

        thermostat.scaleTemperature(projV); //this will place the new velocites into variable velocities

        if ((Debug.debuglevel&1)>0) {
            Debug.debugstream.println();
            Debug.debugstream.println("Projected velocities (x y z) Angstrom/femtosecond");

            for (int i=0;i<atomcount;i++) {
                Debug.debugstream.println(i+".\t"+velocities[i*3]+
                        "\t"+velocities[i*3+1]+"\t"+velocities[i*3+2]);
            }
            Debug.debugstream.println();
        }
    }

    /**
     * hasNext is always true, so the caller decides when to stop; each next() is one time step.
     */
    class UpdateData implements Iterator {
        public boolean hasNext() {
            return true;
        }

        public Object next() {
            if ((Debug.debuglevel & 1)>0) {

                Debug.debugstream.println("NEXT MD step...");
                Debug.debugstream.println("Next atomcount:"+atomcount);
                Debug.debugstream.println("Next length:"+coords.length);
                Debug.debugstream.println("Step time: " + dt + " fs");
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");

                for (int i = 0; i < atomcount; i++) {
                    double mass = mdmol.getAtom(i).getMass();
                    Debug.debugstream.println(i + ".\t" + mass +
                            "\t" + coords[i * 3] + "\t" + coords[i * 3 + 1] +
                            "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");

                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3] +
                            "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
                }
                Debug.debugstream.println();
            }
            // This uses the accelerations from the previous step, which are zero on the first
            // call.
            for (int i=0;i<atomcount*3;i++){
                coords[i] += velocities[i] * dt +  accelerations[i] * dt * dt / 2;
                velocities[i] = velocities[i] + accelerations[i] * dt / 2;
            }

            mdStopper.start();
            // If the force call throws, the exception is returned as this step's result, and the
            // coordinates and half-kicked velocities stay advanced.
            try {
                gradient = ff.Force(coords);
                potenergy = ff.Energy();
            }catch (MDException e) {
                return e;
            }
            mdStopper.stop();

            // The part of the gradient returned by icp.projectVelocities is weighted by accelScale
            // and the rest is kept; at the default weight of 1 this would give back the same
            // gradient, so the step is skipped.
            if (accelScale!=1) {
                double[] proj = icp.projectVelocities(matrixB, gradient);

                JLinAlg.VectScaleAndAdd(
                        JLinAlg.vectSubtract(gradient,proj),
                        accelScale, proj, gradient);
            }

            if ((Debug.debuglevel & 2)>0){
                Debug.debugstream.println("Temperature before projection: "+thermostat.getTemperature(velocities));
            }

            double [] newV = getProjectedVelocities(velocities);

            if ((Debug.debuglevel & 2)>0){
                Debug.debugstream.println("Temperature after projection: "+thermostat.getTemperature(newV));
            }

            // When the thermostat is off, the copy happens only if the projection returned a
            // separate array; if it returned velocities itself, nothing needs copying.
            if (activeTermostat) thermostat.scaleTemperature(newV);
            else if (newV!=velocities) JLinAlg.VectCopy(newV, velocities);

            if ((Debug.debuglevel & 2)>0){
                Debug.debugstream.println("Temperature after termostate: "+thermostat.getTemperature(velocities));
            }

            // Each atom's gradient gains its own velocity times speed times resistanceCoeff, so
            // after the sign flip below, the drag grows with the square of the speed.
            if (virtualResistance){
                double fv1 = 0;
                for(int atom=0; atom < atomcount; atom++){
                    fv1 = Math.sqrt(JLinAlg.VDot(3, velocities, atom*3, velocities, atom*3))*resistanceCoeff;
                    JLinAlg.VectScaleAndAdd(3, gradient, atom*3, fv1, velocities, atom*3, gradient, atom*3);
                }
            }

            // The factor -0.00041868 turns a gradient in kcal/mol/Å divided by mass into an
            // acceleration in Å/fs² that points against the gradient; for example, a gradient of
            // 10 on a mass of 12 gives about -3.49e-4.
            for (int i=0;i<atomcount;i++){
                double mass = mdmol.getAtom(i).getMass();
                for(int k=0; k<3; k++){
                    accelerations[i*3+k] = -0.00041868 * gradient[i*3+k]/mass;
                    velocities[i*3+k] = velocities[i*3+k] + accelerations[i*3+k] * dt /2;
                }
            }

            if ((Debug.debuglevel & 2)>0){
                Debug.debugstream.println("After MD step...");
                Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");

                for (int i=0;i<atomcount;i++) {
                    Debug.debugstream.println(i+".\t"+accelerations[i*3]+
                            "\t"+accelerations[i*3+1]+"\t"+accelerations[i*3+2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");

                for (int i=0;i<atomcount;i++) {
                    Debug.debugstream.println(i+".\t"+coords[i*3]+
                            "\t"+coords[i*3+1]+"\t"+coords[i*3+2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");

                for (int i=0;i<atomcount;i++) {
                    Debug.debugstream.println(i+".\t"+velocities[i*3]+
                            "\t"+velocities[i*3+1]+"\t"+velocities[i*3+2]);
                }
            }

            // A null return means the step succeeded; a non-null return is the exception caught
            // above.
            return null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
