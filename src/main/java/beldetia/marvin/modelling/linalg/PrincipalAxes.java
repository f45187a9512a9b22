package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.Drawer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.geom.Tetrahedron;
import beldetia.marvin.modelling.util.U;

public class PrincipalAxes {
    double[] mc = new double[3];

    /** contains principal points in its original numbering. In the original set
     * of points MIGHT BE SOME POINT THAT IS OUT OF THE PRINCIPAL SET!!!!! */
    double[][] pp;

    Tetrahedron t;
    /** all the points given, including principal points perhaps
     * multiply occurring, and all non principal points too */
    double[][] allc;


    /**
     * Traxes -> the axes used for twisting and bending.
     * The 3rd is taken as the vector product of the 1st two.
     */
    double[][] traxes = (double[][])null;     // are always OK, the length is 1



    public boolean isPlanar() {
        return t.getType() == 3;
    }

    /**
     * Rotates the given points around the mass center in the plane of two axes.
     * @param iVectorToRotate INDEX of axis (0,1 or 2) which is to be rotated
     * @param iReferenceVect INDEX of axis (0,1 or 2) which is the reference
     * @param iRotationAxis  INDEX of axis (0,1 or 2) which is the rotation axis
     * @param impulseProbabilities coordinates of all points
     * @param indices indices of the points to be rotated
     * @param angle
     * @param drawer
     */
    void rotate(double[][] impulseProbabilities, int[] indices, int iVectorToRotate, int iReferenceVect, int iRotationAxis, double angle, Drawer drawer) {

        // The axes are built once and reused, so all later rotations share the same frame.
        calcTraxes();
        // angle is the TWIST or BEND angle

        double sin = Math.sin(        angle       );
        double cos = Math.cos(        angle       );

        if (drawer != null) {
            for(int i = 0; i < impulseProbabilities.length; i++) {
                drawer.addPoint(impulseProbabilities[i]);
            }
            drawer.addPointMedr(mc, "mc");
            double extension = V.findMaxExtension(impulseProbabilities)/2.0;
            drawer.addVector(extension, traxes[iVectorToRotate], mc, "sA1");
            drawer.addVector(extension, traxes[iReferenceVect], mc, "sA2");
            drawer.addVector(extension, traxes[iRotationAxis], mc, "sA3");
        }
        for (int i = 0; i < indices.length; i++) {

            // The point is expressed in the traxes frame relative to mc, rotated in the chosen
            // plane, then mapped back; this relies on traxes being orthonormal.
            double[] vect = V.minus(impulseProbabilities[indices[i]], mc);
            double[] onT = new double[3];
            for (int j=0; j<3; j++) {
                onT[j] = V.dot(vect, traxes[j]);
            }

            double[] rotV = new double[3];
            rotV[iVectorToRotate] = onT[iVectorToRotate] * cos - onT[iReferenceVect] * sin;
            rotV[iReferenceVect]  = onT[iVectorToRotate] * sin + onT[iReferenceVect] * cos;
            rotV[iRotationAxis]  = onT[iRotationAxis];

            double[] prevCoord = null;
            if (drawer != null) {
                prevCoord = U.clone(impulseProbabilities[indices[i]]);
                drawer.addPointSmallr(impulseProbabilities[indices[i]]);
            }

            // The new coordinates are written into the array itself, so the caller's points
            // change.
            impulseProbabilities[indices[i]][0] = mc[0] + (rotV[0] * traxes[0][0] + rotV[1] * traxes[1][0] + rotV[2] * traxes[2][0]);
            impulseProbabilities[indices[i]][1] = mc[1] + (rotV[0] * traxes[0][1] + rotV[1] * traxes[1][1] + rotV[2] * traxes[2][1]);
            impulseProbabilities[indices[i]][2] = mc[2] + (rotV[0] * traxes[0][2] + rotV[1] * traxes[1][2] + rotV[2] * traxes[2][2]);


            if (drawer != null) {
                drawer.addLine(prevCoord, impulseProbabilities[indices[i]]);
            }
        }
    }

    public void bend(double[][] impulseProbabilities, int[] indices, double angle, Drawer drawer) {
        // Bend rotates in the plane of the 2nd and 3rd axes around the 1st.
        rotate(impulseProbabilities, indices, 1, 2, 0, angle, drawer);
    }



    /** Rotates the given points in the plane of the 1st and 3rd axes. */
    public void twist(double[][] impulseProbabilities, int[] indices, double angle, Drawer drawer) {
        rotate(impulseProbabilities, indices, 0, 2, 1, angle, drawer);
    }


    /** Returns all the points given to the constructor. */
    public double[][] getAllC() {
        return allc;
    }


    /** Calculates the twisting and bending axes; they are calculated only once. */
    void calcTraxes() {
        if (this.traxes != null) {
            return;
        }

        traxes = new double[3][];
        double[] traxe1 = null;

        // With one principal point the first axis is taken perpendicular to the direction of the
        // most distant point, if its squared distance exceeds 1.
        if (pp.length == 1) {
            if (allc.length > 1) {
                double[] mostDistant = null;
                double dd = -1.0;
                double tmp;
                double[] vector;

                for (int i = 0; i<allc.length; i++) {
                    vector = V.minus(allc[i], mc);
                    tmp = V.dot(vector);
                    if (dd < 0.0 || dd < tmp) {
                        dd =   tmp;
                        mostDistant = vector;
                    }
                }
                if (dd > 1.0) {
                    V.normalize(mostDistant);
                    traxe1 = V.vectProd(mostDistant, (mostDistant[0] > 0.8)
                            ? (new double[] {0, 1, 0}) :
                            (new double[] {1, 0, 0}));
                    V.normalize(traxe1);
                }
            }

            if (traxe1 == null) {
                System.err.println("WARNING! Traxes() on single point");
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("WARNING! Traxes() on single point");
                }
                // Fallback to the x axis when no usable direction exists.
                traxe1 = new double[] {1,0,0};
            }
        } else {
            traxe1 = V.minus(pp[t.getA2()], pp[t.getA1()]);
        }
        V.normalize(traxe1);
        traxes[0] = traxe1;


        double[] vecc;
        double d;

        // For type 2, the second axis comes from the point whose direction from mc is closest to
        // perpendicular to the first axis.
        if (t.getType() == 2) {
            vecc = new double[3];
            d = -1.0;
            double tmp;
            double[] ppp;

            for (int i = 0; i < allc.length; i++) {
                ppp = V.minus(allc[i], mc);
                tmp = V.angle(traxes[0], ppp);
                if (d < 0.0 || Math.abs(d - Math.PI/2.0) > Math.abs(tmp - Math.PI/2.0) ) {
                    d = tmp;
                    vecc = ppp;
                }
            }
            // If even the best point is more than 1.5 rad off perpendicular, a coordinate unit
            // component is added so vecc is not parallel to the first axis.
            if (Math.abs(d - Math.PI/2.0) > 1.5) {
                if (traxe1[0] < 0.9) {
                    vecc[0] = 1;
                } else {
                    vecc[1] = 1;
                }
            }
        } else {
            if (t.getType() == 4) {
                vecc = V.minus(pp[t.getA3()], pp[t.getA1()]);
            } else {
                vecc = (traxe1[0] > 0.8) ? (new double[] {0, 1, 0}) :
                    (new double[] {1, 0, 0});
            }
        }
        // Gram-Schmidt step: the component along the first axis is removed so the second axis is
        // orthogonal to it.
        vecc = V.minus(vecc, V.dot(V.dot(traxes[0], vecc), traxes[0]));
        V.normalize(vecc);
        traxes[1] = vecc;
        // The third axis is the cross product, which makes the frame right-handed and orthonormal.
        traxes[2] = V.vectProd(traxes[0], traxes[1]);
        V.normalize(traxes[2]);

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Traxes: " + U.toString(traxes));
        }
    }


    public void printout(debugPrintout printout, String title) {
        Drawer d = new Drawer();
        for (int i=0; i<allc.length; i++) {
            d.addSmallCross(allc[i]);
        }
        for (int i = 0; i < pp.length; i++) {
            d.addPointSmallr(pp[i]);
        }
        d.addPointMedr(mc, "mc");

        if (t.getA1() < pp.length && t.getA1() >= 0) {
            d.addPointBigR(pp[t.getA1()], "A1");
        }
        if (t.getA2() < pp.length && t.getA2() >= 0) {
            d.addPointBigR(pp[t.getA2()], "A2");
        }
        if (t.getA3() < pp.length && t.getA3() >= 0) {
            d.addPointBigR(pp[t.getA3()], "A3");
        }
        if (t.getA4() < pp.length && t.getA4() >= 0) {
            d.addPointBigR(pp[t.getA4()], "A4");
        }

        this.calcTraxes();
        double ee = V.findMaxExtension(allc) / 2.0;
        for (int i = 0; i < 3; i++) {
            d.addArrow(mc, V.plus(mc, V.dot(ee, traxes[i])), "traxe" + i);
        }

        d.placeApplet(printout, title);
    }


    /**
     * @param impulseProbabilities all the points
     * @param principalPointsIndices indices of the principal points (null = all points)
     */
    public PrincipalAxes(double[][] impulseProbabilities, int[] principalPointsIndices) {

        allc = impulseProbabilities;
        // With null indices every point is principal and pp shares the caller's array.
        int count = (principalPointsIndices == null) ? impulseProbabilities.length : principalPointsIndices.length;

        if (principalPointsIndices != null) {
            pp = new double[count][];
        } else {
            pp = impulseProbabilities;
        }
        for (int i = 0; i < count; i++) {

            double[] vect = impulseProbabilities[(principalPointsIndices==null)? i : principalPointsIndices[i]];
            V.plusWriteBackToa(mc, vect);

            if (principalPointsIndices != null) {
                pp[i] = vect;
            }
        }
        // mc is the mean of the principal points only, not of all points.
        V.dotWriteBackToA(1.0/count, mc);

        StringBuffer fl = null;
        if (CleanArgs.doVerbose())
            fl = new StringBuffer(50);
        t = new Tetrahedron(pp, 0.3 /* double rmClose */, fl);
        if (fl != null) {
            CleanArgs.verbose("Principal axes tetrahedron: "+fl.toString(), t.toString());
        }
    }
}
