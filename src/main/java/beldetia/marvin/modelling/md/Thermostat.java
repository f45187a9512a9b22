package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Velocity rescaling thermostat.
 */

public class Thermostat {
    private Molecule mdmol;
    private int atomcount;
    private double atommass[];

    /**
     * atom velocities (Angstrom/fs)
     */
    private double[] velocities = null;

    private double targetTemperature = 300; //in Kelvin
    private double currentTemperature = 300;

    /**
     * strength of one temperature scaling step
     */
    private double scalingFactor = 1;


    Thermostat(Molecule m, double[] v, double T) throws MDException {
        fillAtomMassTable(m);
        velocities = v;
        // The T argument is ignored; targetTemperature is still its default of 300 here.
        setTemperature(targetTemperature);
    }

    Thermostat(Molecule m, double[] v) {
        fillAtomMassTable(m);
        velocities = v;
    }

    Thermostat(Molecule m) {
        fillAtomMassTable(m);
        // Until setVelocities is called, setTemperature throws, and the scaling methods fail
        // because they write into a null array.
        velocities = null;
    }

    protected void setVelocities(double[] v){
        velocities = v;
    }

    protected double getTargetTemperature() {
        return targetTemperature;
    }

    private void fillAtomMassTable(Molecule m){
        mdmol=m;
        atomcount = mdmol.getAtomCount();
        atommass = new double[atomcount];
        for (int i=0;i<atomcount;i++){
            MolAtom a = mdmol.getAtom(i);
            atommass[i] = a.getMass();
        }
    }

    /**
     * Sets the target temperature and assigns random velocities
     * scaled to that temperature.
     */
    public void setTemperature (double T) throws MDException {
        if (T<0) {
            throw new MDException("Temperature can't be negative.");
        }
        if (velocities==null){
            throw new MDException("Atom velocity array is null.");
        }
        targetTemperature = T;
        if ((Debug.debuglevel& 4)>0) { Debug.debugstream.println("Target temperature: "+T); }
        //random velocities
        for(int i=0;i<atomcount;i++){
            for(int k=0;k<3;k++){
                double rm=0;
                // The sum of 12 uniform samples minus 6 is about normally distributed with mean 0
                // and variance 1.
                for (int kmc=0;kmc<12;kmc++){
                    double r= Math.random();
                    rm+=r;
                }
                rm-=6;
                // Dividing by mass gives heavier atoms lower speeds; the absolute size is
                // unimportant because the rescale that follows sets the temperature.
                velocities[i*3+k] = rm/atommass[i];
            }
        }

        double currT = getTemperature(velocities);
        // If every random velocity came out zero, currT is 0 and the scale becomes infinite or
        // NaN.
        double scale = Math.sqrt (T/currT);
        if ((Debug.debuglevel& 4)>0) {
            Debug.debugstream.println("Temporary Temperature set to: "+currT);
            Debug.debugstream.println("Scaling: "+scale);
        }

        for (int i=0;i<atomcount*3; i++){
            velocities[i] *= scale;
        }
        currentTemperature = getTemperature(velocities);
        if ((Debug.debuglevel& 4)>0) {
            Debug.debugstream.println("Current temperature: "+currentTemperature+"K");
        }
    }

    /**
     * Scale velocities for current temperature
     * The results are stored in the thermostat's velocity array
     */
    public void scaleTemperature(double[] v){
        scaleTemperature(v, currentTemperature);
    }

    /**
     * Scale velocities for temperature T.
     * The results are stored in the thermostat's velocity array,
     * the given array is not changed
     */
    public void scaleTemperature(double[] v, double T){
        double currT = getTemperature(v);

        // scalingFactor multiplies the squared-velocity ratio, so a value of 1 hits T exactly;
        // e.g. T=300, currT=600 and a factor of 1 gives scale 0.707.
        double scale = Math.sqrt (T/currT*scalingFactor);
        if ((Debug.debuglevel& 4)>0) {
            Debug.debugstream.println("Temperature of the molecule: "+currT+" K");
            Debug.debugstream.println("Target temperature: "+T+"K");
            Debug.debugstream.println("Scaling: "+scale);
        }
        for (int i=0;i<atomcount*3; i++){
            // Output always goes into the thermostat's own array, which is the same as the
            // integrator's velocities when it was set there; v is only read.
            velocities[i] = v[i] * scale;
        }
        currentTemperature = getTemperature(velocities);
        if ((Debug.debuglevel& 4)>0) {
            Debug.debugstream.println("Current temperature: "+currentTemperature+"K");
        }
    }

    /**
     * Scale velocities for the target temperature.
     * The results are stored in the thermostat's velocity array,
     * the given array is not changed
     */
    public void scaleToTargetTemperature(double[] v){
        double T = getTemperature(v);
        double scale = Math.sqrt (targetTemperature/T*scalingFactor);
        if ((Debug.debuglevel& 4)>0) {
            Debug.debugstream.println("Temperature of the molecule: "+T+"K");
            Debug.debugstream.println("Target temperature: "+targetTemperature+"K");
            Debug.debugstream.println("Scaling: "+scale);
        }
        for (int i=0;i<atomcount*3; i++){
            velocities[i] = v[i] * scale;
        }
        currentTemperature = getTemperature(velocities);
        if ((Debug.debuglevel & 4)>0) {
            Debug.debugstream.println("Current temperature: "+currentTemperature+"K");
        }
    }

    public double getTemperature() {
        return getTemperature(velocities);
    }

    public double getTemperature(double[] v) {
        return 2 * getKineticEnergy(v)
                * 4186.8 /6.02214199E23 /1.3806505e-23 / (mdmol.getAtomCount()*3);
        //k=1.3806505E-23 J/K
    }

    public double getKineticEnergy(){
        return getKineticEnergy(velocities);
    }



    /**
     *  kinetic energy in kcal/mol
     */
    public double getKineticEnergy(double[] v){
        double energy=0;
        for(int i=0; i<atomcount; i++){
            double vabs=0;
            for(int k=0; k<3; k++){
                vabs += v[i*3+k]*v[i*3+k];
            }
            energy += (atommass[i]* vabs)/2;
        }
        return energy/0.00041868;
    }

    /**
     * @param s Set strength of temperature scaling. The ratio of the target
     *  and the current temperature is multiplied by it before the
     *  velocities are scaled.
     */
    public void setStrength(double s) {
        scalingFactor = s;
    }
}
