/*
 * Holds the state of a molecular dynamics run: a flat x,y,z array of coordinates and one of
 * velocities for each atom of a molecule, a thermostat built over that velocity array, and a
 * degrees-of-freedom count. New velocities pass through setVelocities, which may remove the motion
 * along bond-length coordinates, the rigid-body translation and rotation, or both, before copying
 * them in and letting the thermostat rescale them. Each removal lowers the degrees of freedom that
 * the thermostat later uses for temperature, so projection must come before scaling. Stoppers time
 * the B-matrix build, the projection and the MD work.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.md.Debug;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class MDTools {

    protected MDSettings settings = null;

    protected Molecule mdmol;

    int atomcount;

    /**
     * Atom i occupies indices 3i, 3i+1 and 3i+2; velocities uses the same layout.
     */
    final double[] coords;

    final double[] velocities;

    /**
     * Built over the velocities array itself, so the thermostat and this class work on the same
     * data.
     */
    OldThermostat tt = null;


    protected InternalCoordinateProjection icp = null;

    protected boolean useMassWeightedBMatrix = true;

    protected JLinAlg.Matrix matrixB = null, massWeightedBMatrix = null;

    protected InternalCoordinate.BMatrixLine[] bMat = null, massWeightedBMat = null;

    /**
     * Atom-index pairs for the quaternion fit; built lazily in getProjectedVelocities and then
     * reused.
     */
    protected int[][] qfitpairs = null;

    /**
     * Time step used to turn velocities into a trial displacement and back during rigid-body
     * removal.
     */
    protected double dt = 1.0;

    protected Stopper bMatStopper = null, mdStopper = null, projectionStopper = null;

    /**
     * Starts at 3 per atom; getProjectedVelocities lowers it by the projection rank and by 6 for
     * translation and rotation.
     */
    private int degreesOfFreedom = 0;


    public MDTools(MDSettings settings, Molecule mdmol) throws MDException {
        this.settings = settings;
        if ((mdmol == null) || mdmol.isEmpty()) throw new MDException("Molecule is empty.");
        this.mdmol = mdmol;
        this.atomcount = this.mdmol.getAtomCount();
        setDegreesOfFreedom(3 * this.atomcount);
        coords = new double[3 * atomcount];
        velocities = new double[3 * atomcount];
        MolAtom atom;
        for (int i = 0; i < atomcount; i++) {
            atom = this.mdmol.getAtom(i);
            // Masses are later divided by and inverted in the projection, so a zero mass is
            // rejected here.
            if (atom.getMass() == 0.0) throw new MDException("Molecule is not valid. Atommass can't be zero!");
            coords[3 * i    ] = atom.getX();
            coords[3 * i + 1] = atom.getY();
            coords[3 * i + 2] = atom.getZ();
        }

        for (int i = 0; i < velocities.length; i++)
            velocities[i] = 0.0;

        tt = new OldThermostat(settings, this.mdmol, velocities);

        mdStopper = new Stopper(false, "MD Stopper");
        bMatStopper = new Stopper(false, "BMat Stopper");
        projectionStopper = new Stopper(false, "Projection Stopper");
    }

    public void setCoordinates(double[] newCoords) throws MDException {
        if (newCoords == null) throw new MDException("New coordinate array is null.");
        if (coords.length != newCoords.length) throw new MDException("New coordinate array dimension is incompatible with the current molecule.");
        // Updates both the flat array and the molecule's atoms, so the two stay in step.
        System.arraycopy(newCoords, 0, coords, 0, newCoords.length);
        for (int idx = 0; idx < atomcount; ++idx) {
            mdmol.getAtom(idx).setXYZ(newCoords[idx*3], newCoords[(idx*3)+1], newCoords[(idx*3)+2]);
        }
    }

    /**
     * Writes coordinates only into the given molecule and leaves this object's coords array
     * unchanged.
     */
    public void storeCoordinates(Molecule molecule, double[] newCoords) throws MDException {
        if (newCoords == null) throw new MDException("New coordinate array is null.");
        if (molecule == null) throw new MDException("Molecule parameter is null.");
        if (3 * molecule.getAtomCount() != newCoords.length) throw new MDException("New coordinate array dimension is incompatible with the parameter molecule.");

        int atomCount = molecule.getAtomCount();
        for (int idx = 0; idx < atomCount; ++idx) {
            molecule.getAtom(idx).setXYZ(newCoords[3*idx], newCoords[3*idx+1], newCoords[3*idx+2]);
        }

    }

    /**
     * Shifts the coords array so its unweighted centroid is at the origin; the molecule's atom
     * positions are not moved. The constructor rejects empty molecules, so atomcount is never zero
     * here.
     */
    public void centerCoordinates() {
        if ((coords == null) || (coords.length == 0)) return;
        double totalX = 0.0;
        double totalY = 0.0;
        double totalZ = 0.0;
        for (int i = 0; i < atomcount; i++) {
            totalX = totalX + coords[i * 3];
            totalY = totalY + coords[i * 3 + 1];
            totalZ = totalZ + coords[i * 3 + 2];
        }
        totalX = totalX / atomcount;
        totalY = totalY / atomcount;
        totalZ = totalZ / atomcount;
        for (int i = 0; i < atomcount; i++) {
            coords[i * 3] -= totalX;
            coords[i * 3 + 1] -= totalY;
            coords[i * 3 + 2] -= totalZ;
        }
    }

    public void setVelocities(double[] newVelocities) throws MDException {
        if (newVelocities == null) throw new MDException("Velocity array is null.");
        if (velocities.length != newVelocities.length) throw new MDException("New velocity array dimension is incompatible.");

        double[] effectiveVelocities = newVelocities;
        // Projection runs before the thermostat so that scaling sees the degrees of freedom it has
        // just set.
        if (settings.isCoolInternals() || settings.isCoolTranslationRotation()) {
            effectiveVelocities = getProjectedVelocities(newVelocities);
        }

        // Callers passing an array that is aliased elsewhere are unaffected after this copy, since
        // later scaling acts on velocities only.
        System.arraycopy(effectiveVelocities, 0, velocities, 0, atomcount * 3);
        if (settings.getThermostat() > 0)
            tt.scaleTemperature(velocities, getDegreesOfFreedom());
    }

    public void setInitialVelocities() throws MDException { tt.setInitialVelocities(); }


    public double getRealTemperature() {
        return this.tt.getRealTemperature(velocities, getDegreesOfFreedom());
    }

    public double getTemperature() {
        return this.tt.getTemperature();
    }

    /**
     * Returns velocities with the chosen motions removed and updates the degrees of freedom as a
     * side effect. With both cooling flags off it returns the input array itself and resets the
     * count to 3N.
     */
    protected double[] getProjectedVelocities(double[] inVelocities) {
        int degreesOfFreedom = 3 * atomcount;

        double ek0 = getKineticEnergy(inVelocities);
        boolean coolint = settings.isCoolInternals();
        boolean cooltr = settings.isCoolTranslationRotation();
        if (!coolint && !cooltr) {
            setDegreesOfFreedom(degreesOfFreedom);
            return inVelocities;
        }

        double[] outVelocities = null;

        if ((Debug.debuglevel & 2) > 0) {
            Debug.debugstream.println("Temperature at entering projection: " + this.tt.getTemperature(inVelocities));
        }

        // Identity pairing, atom i with atom i, for fitting the molecule onto its own earlier
        // shape.
        if (this.qfitpairs == null) {
            this.qfitpairs = new int[2][atomcount];
            for (int i = 0; i < atomcount; i++) {
                this.qfitpairs[0][i] = i;
                this.qfitpairs[1][i] = i;
            }
        }

        if (coolint) {
            if (icp == null)
                icp = new InternalCoordinateProjection(mdmol);

            bMatStopper.start();
            this.matrixB = icp.calculateBondLengthB(this.coords);
            bMatStopper.stop();

            projectionStopper.start();
            if (this.useMassWeightedBMatrix) {

                // Allocated once with the dimensions of the first B matrix and reused on later
                // calls.
                if (this.massWeightedBMatrix == null) {
                    this.massWeightedBMatrix = new JLinAlg.Matrix(this.matrixB.nRows, this.matrixB.nCols);
                }

                // Despite the name, each entry holds the inverse mass of its atom, repeated for x,
                // y and z.
                double[] masses = new double[inVelocities.length];
                for (int i = 0; i < this.mdmol.getAtomCount(); i++) {
                    for (int j = 0; j < 3; j++) {
                        masses[3*i+j] = 1/this.mdmol.getAtom(i).getMass();
                    }
                }

                for (int i = 0; i < this.matrixB.nRows; i++) {
                    // Offset of row i in the flat aVec storage; column j of that row is at iVec +
                    // j.
                    int iVec = this.matrixB.rowIndex(i);
                    for (int j = 0; j < masses.length; j++) {
                        this.massWeightedBMatrix.aVec[iVec + j] = this.matrixB.aVec[iVec + j] * masses[j];
                    }
                }

                double[] sqrtMassWeightedVels = (double [])JLinAlg.VectCopy(inVelocities, outVelocities);
                for (int i = 0; i < sqrtMassWeightedVels.length; i++) {
                    sqrtMassWeightedVels[i] = sqrtMassWeightedVels[i] / masses[i];
                }
                // Input velocities are divided by the inverse masses before projection, and the
                // result is multiplied by them afterwards.
                outVelocities = icp.projectVelocities(this.massWeightedBMatrix, sqrtMassWeightedVels);
                for (int i = 0; i < outVelocities.length; i++) {
                    outVelocities[i] = outVelocities[i] * masses[i];
                }

            } else {

                // Each entry holds the atom mass for its three coordinates; velocities are
                // multiplied by it before projection and divided afterwards.
                double[] sqrtMasses = new double[inVelocities.length];
                for (int i = 0; i < this.mdmol.getAtomCount(); i++) {
                    for (int j = 0; j < 3; j++) {
                        sqrtMasses[3*i+j] = this.mdmol.getAtom(i).getMass();
                    }
                }
                double[] sqrtMassWeightedVels = (double [])JLinAlg.VectCopy(inVelocities, outVelocities);
                for (int i = 0; i < sqrtMassWeightedVels.length; i++) {
                    sqrtMassWeightedVels[i] = sqrtMassWeightedVels[i] * sqrtMasses[i];
                }
                outVelocities = icp.projectVelocities(this.matrixB, sqrtMassWeightedVels);
                for (int i = 0; i < outVelocities.length; i++) {
                    outVelocities[i] = outVelocities[i] / sqrtMasses[i];
                }
            }
            projectionStopper.stop();
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature of internal projection: " + this.tt.getTemperature(outVelocities));
            }

            // Keeps the part orthogonal to the projected motion; for a component of 2.0 whose
            // projection is 0.5 the result is 1.5.
            for (int i = 0; i < atomcount * 3; i++)
                outVelocities[i] = inVelocities[i] - outVelocities[i];

            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after removal projection: " + this.tt.getTemperature(outVelocities));
            }
            // For 10 atoms with projection rank 9 this gives 30 - 9 = 21.
            degreesOfFreedom = degreesOfFreedom - this.icp.getProjectionRank();
            if (!cooltr) {
                setDegreesOfFreedom(degreesOfFreedom);
                return outVelocities;
            }
        }

        // Reached when only translation and rotation are removed, so the input velocities are the
        // starting point.
        if (outVelocities == null) {
            outVelocities = JLinAlg.VectCopy(inVelocities);
        }
        // Remove rigid-body translation and rotation by fitting the displaced coordinates back onto the current ones
        double[][] originalfix3d = new double[atomcount][3];
        double[][] translated3d = new double[atomcount][3];
        double[][] fix3d = new double[atomcount][3];
        for (int i = 0; i < atomcount; i++) {
            originalfix3d[i][0] = coords[3 * i];
            originalfix3d[i][1] = coords[3 * i + 1];
            originalfix3d[i][2] = coords[3 * i + 2];
            // Moves each atom one time step along its velocity; fix3d starts as a copy of this
            // trial geometry and is handed to the fit.
            translated3d[i][0] = originalfix3d[i][0] + dt * outVelocities[3 * i];
            translated3d[i][1] = originalfix3d[i][1] + dt * outVelocities[3 * i + 1];
            translated3d[i][2] = originalfix3d[i][2] + dt * outVelocities[3 * i + 2];
            fix3d[i][0] = translated3d[i][0];
            fix3d[i][1] = translated3d[i][1];
            fix3d[i][2] = translated3d[i][2];
        }

        JQuatFit qf = new JQuatFit(originalfix3d);
        double[] masses = new double[mdmol.getAtomCount()];
        for (int i = 0; i < masses.length; i++) {
            masses[i] = mdmol.getAtom(i).getMass();
            // The fit weights are squared masses.
            masses[i] = masses[i] * masses[i];
        }
        qf.quatfit(fix3d, masses, qfitpairs);
        double[][] axis3d = new double[atomcount][3];

        for (int i = 0; i < atomcount; i++) {
            // After the fit, the gap between the trial positions and the fitted ones, divided by
            // dt, is taken as the rigid-body velocity of each atom and subtracted.
            axis3d[i][0] = (translated3d[i][0] - fix3d[i][0]) / dt;
            axis3d[i][1] = (translated3d[i][1] - fix3d[i][1]) / dt;
            axis3d[i][2] = (translated3d[i][2] - fix3d[i][2]) / dt;
            outVelocities[3 * i] = outVelocities[3 * i] - axis3d[i][0];
            outVelocities[3 * i + 1] = outVelocities[3 * i + 1] - axis3d[i][1];
            outVelocities[3 * i + 2] = outVelocities[3 * i + 2] - axis3d[i][2];
        }
        if ((Debug.debuglevel & 2) > 0)
            Debug.debugstream.println("Temperature after tr-rot removal: " + this.tt.getTemperature(outVelocities));

        // Continuing the 10-atom example, 21 - 6 = 15 remain; with only translation and rotation
        // removed it is 30 - 6 = 24.
        degreesOfFreedom -= 6;
        setDegreesOfFreedom(degreesOfFreedom);

        double ek1 = getKineticEnergy(outVelocities);
        // Velocities are multiplied by the ratio of kinetic energy before to after the removals; a
        // zero result is left unscaled to avoid dividing by zero.
        if (ek1 > 0) {
            double scalingFactor = ek0 / ek1;
            JLinAlg.VectScale(outVelocities, scalingFactor, outVelocities);
        }
        return outVelocities;
    }

    /**
     * Returns the internal array, so changes made by the caller change this object's state without
     * updating the molecule.
     */
    public double[] getCoordinates() {
        return coords;
    }

    /**
     * Also the internal array that the thermostat was built over.
     */
    public double[] getVelocities() {
        return velocities;
    }

    public double getKineticEnergy() {
        return tt.getKineticEnergy();
    }

    public double getKineticEnergy(double[] vels) {
        return tt.getKineticEnergy(vels);
    }

    public long getProjectionTime() {
        return projectionStopper.getElapsedTime();
    }

    public long getBMatrixTime() {
        return bMatStopper.getElapsedTime();
    }

    public long getMdTime() {
        return mdStopper.getElapsedTime();
    }

    /**
     * Reflects the last projection; before any projection it is 3 per atom.
     */
    public int getDegreesOfFreedom() {
        return degreesOfFreedom;
    }

    private void setDegreesOfFreedom(int degreesOfFreedom) {
        this.degreesOfFreedom = degreesOfFreedom;
    }

}
