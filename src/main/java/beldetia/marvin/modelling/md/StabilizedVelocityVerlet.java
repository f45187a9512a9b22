/*
 * Runs velocity-Verlet steps, one per call to the iterator's next(), and after each step caps the
 * velocities in two stages. First, if any single atom's temperature is more than 100 times the
 * thermostat's target, all velocities and accelerations are scaled down. Then, if the whole
 * molecule is hotter than the target, they are scaled down again. Scaling only ever lowers speeds.
 * The coordinates, velocities and accelerations persist between calls and are changed in place.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Velocity Verlet algorithm with somewhat improved stability
 *
 * After each step the velocities are scaled down so that the
 * absolute temperature of the fastest atom is not over maxTemp
 *
 * AND the overall temperature is not over the targetTemperature.
 *
 * while (0<t<MAXTIME) {
 * Vel = Vel + Acc*dt/2;
 * Crd = Crd + Vel*dt
 * CalcForce
 * Acc = Force/m;
 * Vel = Vel + Acc*dt/2;
 *
 * if (MaxAtomTemp > maxTemp) {
 * ReduceVelocities
 * }
 *
 * CalcTemperature
 * if (Temperature > targetTemperature) {
 * ReduceVelocities
 * }
 *
 * }
 *
 */
public class StabilizedVelocityVerlet extends MDTools implements Integrator {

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
     * Declared in this class, so setStepTime and next() here use this field, which defaults to 1
     * fs.
     */
    double dt = 1;

    ForceField ff = null;

    /**
     * With the accelerations at zero, the first step's opening half-kick does not change the
     * incoming velocities.
     */
    public StabilizedVelocityVerlet(Molecule m, ForceField f) throws MDException {
        super(m);
        if (f == null) {
            throw new MDException("Force field must be initialized " +
                    "before intergrator called.");
        }
        accelerations = new double[atomcount*3];
        gradient = new double[atomcount*3];
        ff = f;
        for (int i=0;i<atomcount*3;i++){
            gradient[i] = 0;
            accelerations[i] = 0;
        }
    }

    /**
     * No range check is made, so zero or negative steps are stored as given.
     */
    public void setStepTime(double ms){
        dt = ms;
    }

    public double getPotentialEnergy(){
        return potenergy;
    }

    public Iterator Update(){
        return new UpdateData();
    }

    class UpdateData implements Iterator {
        public boolean hasNext() {
            return true;
        }

        public Object next() {
            // Both limits are read again on every step, so a change to the target takes effect on
            // the next call; a target of 300 K gives an atom cap of 30000 K.
            double T = thermostat.getTargetTemperature();
            double maxTemp = 100 * thermostat.getTargetTemperature();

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

            // Half-kick, then drift with the updated velocity; this equals x + v*dt + a*dt²/2.
            for (int i=0;i<atomcount*3;i++){
                velocities[i] = velocities[i] + accelerations[i] * dt /2;
                coords[i] = coords[i] +  velocities[i] * dt;
            }
            // An MDException is returned as the step's result, with the coordinates already moved.
            try {
                gradient = ff.Force(coords);
                potenergy = ff.Energy(coords);
            }catch (MDException e) {
                return e;
            }
            // This tracks the largest mass times squared speed over all atoms after the second
            // half-kick; with no atoms it stays 0, and the cap never fires.
            double maxT = 0;
            for (int i=0;i<atomcount;i++){
                double mass = mdmol.getAtom(i).getMass();
                double vabs = 0;
                for(int k=0; k<3; k++){
                    accelerations[i*3+k] = -0.00041868 * gradient[i*3+k]/mass;
                    velocities[i*3+k] = velocities[i*3+k] + accelerations[i*3+k] * dt /2;
                    vabs += velocities[i*3+k]*velocities[i*3+k];
                }
                if (vabs*mass>maxT){
                    maxT = vabs*mass;
                }
            }
            // This is the same conversion as Thermostat.getTemperature with a single atom, so maxT
            // is the temperature that a lone copy of the fastest atom would have.
            maxT = maxT* 4186.8/6.02214199E23/1.3806505e-23/3/0.00041868; //mV^2=J
            double currT = thermostat.getTemperature();
            // Temperature grows with the square of speed, so scaling by sqrt(maxTemp/maxT) brings
            // the hottest atom exactly to the cap; for example, 40000 K against 30000 K gives a
            // scale of about 0.866.
            if (maxT > maxTemp) {
                double scale = Math.sqrt(maxTemp/maxT);
                if ((Debug.debuglevel& 4)>0) {
                    Debug.debugstream.println("Max temperature getting too high: "+maxT+
                            "(" + thermostat.getTemperature() + ")");
                    Debug.debugstream.println("Scaling velocities by: "+scale);
                }

                // The accelerations are scaled too, so the next step's first half-kick uses the
                // reduced values.
                for (int i = 0; i < atomcount * 3; i++) {
                    velocities[i] *= scale;
                    accelerations[i] *= scale;
                }
                if ((Debug.debuglevel& 4)>0) {
                    Debug.debugstream.println("New temperature is: "+getTemperature());
                }
                // Recomputed so that the check below sees the temperature after the cap.
                currT = thermostat.getTemperature();
            }
            // This only scales down: a molecule below the target is left as it is, and 400 K
            // against a 300 K target scales by sqrt(0.75).
            if (currT > T) {
                double scale = Math.sqrt(T/currT);
                if ((Debug.debuglevel& 4)>0) {
                    Debug.debugstream.println("Temperature getting too high: "+currT+
                            "(" + thermostat.getTemperature() + ")");
                    Debug.debugstream.println("Scaling velocities by: "+scale);
                }

                for (int i = 0; i < atomcount * 3; i++) {
                    velocities[i] *= scale;
                    accelerations[i] *= scale;
                }
                if ((Debug.debuglevel& 4)>0) {
                    Debug.debugstream.println("New temperature is: "+getTemperature());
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

            // A null return marks a completed step.
            return null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
