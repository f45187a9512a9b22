/*
 * Estimates molecular volume by voxel counting over a union of van der Waals spheres, one per
 * atom. It pads the bounding box of the atom centres by a margin of at least the largest radius
 * and steps a regular grid of spacing bin through it. Each grid point that lies inside any sphere
 * adds bin³ to the total.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

class MolecularVolumeGrid {

    /**
     * Padding around atom centres; starts at 2.5 and grows to the largest radius, so every sphere
     * fits inside the box.
     */
    private float margin = 2.5f;
    /**
     * Grid spacing. A 10-unit box has 1000 points per axis, so 10⁹ points, each tested against
     * every sphere.
     */
    private float bin = 0.01f;
    private Sphere[] sphere;

    /**
     * Builds one van der Waals sphere per atom; the margin grows to the largest radius.
     */
    public MolecularVolumeGrid(final Molecule molecule) {

        final double[][] coordniates = MolGeom.getCoordniates(molecule);
        sphere = new Sphere[molecule.getAtomCount()];
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            final double vdwr = PeriodicSystem.getVanDerWaalsRadius(molecule.getAtom(i).getAtno());
            if (margin < vdwr) {
                margin = (float) vdwr;
            }
            sphere[i] = new Sphere(coordniates[i], vdwr);
        }


    }

    /**
     * Scans sphere centres along axis dim; the first centre seeds the result, and with no spheres
     * it returns negative infinity.
     */
    private double getMinMax(int dim, boolean max) {
        double min = Double.NEGATIVE_INFINITY;
        boolean first = true;
        int atomIndex = 0;
        for (Sphere aSphere : sphere) {
            double crd = aSphere.center[dim];
            if (first) {
                min = crd;
                first = false;
            }
            if (max) {
                if (crd > min) {
                    min = crd;
                }
            } else {
                if (crd < min) {
                    min = crd;
                }
            }
            atomIndex++;
        }
        return min;
    }

    public double volume() {
        double vol = 0;

        final double[] crd = new double[3];

        final float[] fromXYZ = new float[3];
        fromXYZ[0] = (float) (getMinMax(0, false) - margin);
        final double xlimit = getMinMax(0, true) + margin;
        fromXYZ[1] = (float) (getMinMax(1, false) - margin);
        final double ylimit = getMinMax(1, true) + margin;
        fromXYZ[2] = (float) (getMinMax(2, false) - margin);
        final double zlimit = getMinMax(2, true) + margin;
        // The bin counts are truncated, so the grid may stop just short of the padded limit.
        final int xbin = (int) ((xlimit - fromXYZ[0]) / bin);
        final int ybin = (int) ((ylimit - fromXYZ[1]) / bin);
        final int zbin = (int) ((zlimit - fromXYZ[2]) / bin);
        final int range = zbin * ybin * xbin;
        int bindex = 0;
        for (int i = 0; i < xbin; i++) {
            // Each point is the lower corner of its cell, offset by i bins from the padded
            // minimum.
            crd[0] = fromXYZ[0] + (i * bin);
            for (int j = 0; j < ybin; j++) {
                crd[1] = fromXYZ[1] + (j * bin);
                for (int k = 0; k < zbin; k++) {
                    crd[2] = fromXYZ[2] + (k * bin);
                    vol += getFunctionValue(crd);
                    bindex++;
                }
            }
        }
        return vol;
    }


    /**
     * Stops at the first sphere containing the point, so points in overlapping spheres count once.
     */
    private double getFunctionValue(double[] crd) {
        for (Sphere aSphere : sphere) {
            if (aSphere.isIn(crd))
                return bin * bin * bin;
        }

        return 0.0;
    }


    private static class Sphere {
        double[] center;
        double radius;

        public Sphere(double[] center, double radius) {
            this.center = center;
            this.radius = radius;
        }

        public boolean isIn(double[] crd) {
            // Uses strict less-than, so points exactly on a sphere surface are not counted.
            return MolGeom.getLength(center, crd) < radius;
        }


    }
}
