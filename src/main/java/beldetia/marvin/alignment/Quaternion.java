/*
 * Represents a rotation as a quaternion with vector part u, v, w and scalar s, which need not have
 * unit length. updateRotationMatrix builds r from the raw components, giving the rotation scaled
 * by the squared norm, and updateNorm stores the inverse of that norm in n; rotate multiplies by n
 * to undo the scale. For gradients, a createGradientMatrix method must run after both updates, and
 * dXYZdparam then applies the matrix it built to a point.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.text.DecimalFormat;

public class Quaternion implements RotationByAngles {
    double u;
    double v;
    double w = 0;
    double s = 1;
    /**
     * Holds the inverse of u²+v²+w²+s² and is assigned only in updateNorm.
     */
    double n;

    Matrix3x3 r;    //actual rotation
    Matrix3x3 dRdPar; //temp usage
    Matrix3x3 gradientMatrix; //temp usage

    public Quaternion() {
        r = new Matrix3x3();
        dRdPar = new Matrix3x3();
        gradientMatrix = new Matrix3x3();
        updateNorm();
        updateRotationMatrix();
    }
    @Override
    protected Quaternion clone() {
        Quaternion q = new Quaternion();
        q.getParamsFrom(this);
        return q;
    }
    @Override
    public String toString() {
        double m = Math.sqrt(n);
        return " " + u + " " + v + " " + w + " " + s + "\n normalized: " + u * m + " " + v * m + " " + w * m + " " + s * m ;
    }

    void getParamsFrom(Quaternion q) {
        setParams(q.u, q.v, q.w, q.s);
    }

    /**
     * Only stores the components and leaves r and n as they were, so callers must follow with
     * updateRotationMatrix and updateNorm.
     */
    void setParams(double u, double v, double w, double s) {
        this.u = u;
        this.v = v;
        this.w = w;
        this.s = s;
    }

    /**
     * 
     * @param rx axis
     * @param ry
     * @param rz
     * @param angle given in radian
     */
    public void setAxisAndAngle(double rx, double ry, double rz, double angle) {
        double len = Math.sqrt(rx*rx + ry*ry + rz*rz);
        // Dividing the sine term by len normalises the axis, so (0,0,2) and (0,0,1) give the same
        // quaternion. Lengths below 1e-4 throw rather than divide by nearly zero.
        if(len<0.0001){
            throw new UnsupportedOperationException("Axis length approaches zero");
        }
        double vc = MolGeom.cos(angle / 2);
        double vl = MolGeom.sin(angle / 2) / len;
        setParams(rx*vl, ry*vl, rz*vl, vc);
        updateRotationMatrix();
        updateNorm();
    }

    public double getS() {
        return s;
    }

    public double getU() {
        return u;
    }

    public double getV() {
        return v;
    }

    public double getW() {
        return w;
    }

    /**
     * Sets the rotation from Euler angles about the x, y and z axes.
     * @param x must be in radian
     * @param y
     * @param z 
     */
    public void setEulerXYZ(double x, double y, double z) {
        double cx = MolGeom.cos(x / 2);
        double cy = MolGeom.cos(y / 2);
        double cz = MolGeom.cos(z / 2);
        double sx = MolGeom.sin(x / 2);
        double sy = MolGeom.sin(y / 2);
        double sz = MolGeom.sin(z / 2);
        setParams(
                sx*cy*cz - cx*sy*sz,
                cx*sy*cz + sx*cy*sz,
                cx*cy*sz - sx*sy*cz,
                cx*cy*cz + sx*sy*sz);
        updateRotationMatrix();
        updateNorm();
    }

    /**
     * Each entry is quadratic in the components, so scaling q by k scales the matrix by k². With
     * s=1 and u=v=w=0 the matrix is the identity.
     */
    void updateRotationMatrix() {
        r.setParams(
                s * s + u * u - v * v - w * w, 2 * (u * v - s * w), 2 * (u * w + s * v),
                2 * (u * v + s * w), s * s - u * u + v * v - w * w, 2 * (v * w - s * u),
                2 * (u * w - s * v), 2 * (v * w + s * u), s * s - u * u - v * v + w * w );
    }
    public String angleAndAxis() {
        double m = Math.sqrt(n);
        // m is 1/|q|, so s*m is the normalised scalar. For the identity, sin(theta/2) is 0 and the
        // printed axis components come out NaN.
        double theta = Math.acos(s * m) * 2;
        double rx = u* m/ Math.sin(theta / 2);
        double ry = v* m/ Math.sin(theta / 2);
        double rz = w* m/ Math.sin(theta / 2);
        java.text.DecimalFormat df = new java.text.DecimalFormat("0.000");
        return "theta: " + MolGeom.forHumans(theta) +
                " { " + df.format(rx) + " " + df.format(ry) + " " +df.format(rz) + " }";
    }

    /**
     *
     * @param ux d(Rotation Matrix R(q))/du at u=u_actual
     * @param vx
     * @param wx
     */
    private void createGradientMatrixX(double ux, double uy, double uz,
                                        double vx, double vy, double vz,
                                        double wx, double wy, double wz,
                                        double r_sign) {
        // Builds the derivative of n*R with respect to one component p. It is n times dR/dp (the
        // entries passed in are half of dR/dp, hence the factor 2) plus R times dn/dp = -2*p*n²,
        // where r_sign carries p.
        dRdPar.setParams(ux, uy, uz, vx, vy, vz, wx, wy, wz);
        dRdPar.multiplyByScalar(2*n);
        gradientMatrix.getParamsFrom(r);
        gradientMatrix.multiplyByScalar(-r_sign*2*n*n);
        gradientMatrix.add(dRdPar);
    }
    void createGradientMatrixS() {
        createGradientMatrixX(
                        s, -w, v,
                        w,  s, -u,
                       -v,  u,  s,
                        s);
    }
    void createGradientMatrixU() {
        createGradientMatrixX(
                    u, v, w,
                    v,-u,-s,
                    w, s,-u,
                    u);
    }
    void createGradientMatrixV() {
        createGradientMatrixX(
                 -v, u, s,
                  u, v, w,
                 -s, w,-v,
                  v);
    }
    void createGradientMatrixW() {
        createGradientMatrixX(
                 -w, -s, u,
                  s, -w, v,
                  u,  v, w,
                  w);
    }



    /**
     * Rotate one atom 
     * @param x size 3
     * @return
     */
    public double[] rotate(double[] x) {
        double[] x2 = r.mulAndWriteBack(x);

        x2[0] *= n;
        x2[1] *= n;
        x2[2] *= n;
        return x2;
    }

    double[] gradientTemp = new double[3];
    /**
     * Calculate gradient using the current gradient matrix.
     * @param x atompos dim=3
     * @return the shared temporary gradient vector
     */
    double[] dXYZdparam(double[] x) {
        // Uses whichever gradient matrix was built last, so the createGradientMatrix method for
        // the wanted component must run first.
        this.gradientTemp = gradientMatrix.multiplyByVec(x,gradientTemp);
        return gradientTemp;
    }



    void updateNorm() {
        // The local s shadows the scalar field, which is read as this.s. A squared norm below 1e-5
        // is treated as degenerate and no inverse is taken.
        double s = u * u + v * v + w * w + this.s * this.s;
        if (s < 0.00001) {
            throw new UnsupportedOperationException(" Axis length approaches zero: " + s);
        }
        this.n = 1 / s;
    }
    /**
     * Multiplies this quaternion by q in place, then always throws.
     * 
     * @param q
     */
    void multiply(Quaternion q) {
        double u_prev, v_prev, w_prev, s_prev;
        // Computes the Hamilton product this*q. The first three assignments give vec×q.vec, the +=
        // lines add s*q.vec + q.s*vec, and the scalar is s*q.s minus the dot product.
        u_prev = -( w * q.v ) + ( v * q.w );
        v_prev = w * q.u - u * q.w ;
        w_prev = -( v * q.u ) + ( u * q.v );
        u_prev += s*q.u + q.s*u;
        v_prev += s*q.v + q.s*v;
        w_prev += s*q.w + q.s*w;
        s_prev = q.s*this.s - ( u * q.u ) - ( v * q.v ) - ( w * q.w );
        u = u_prev;
        v = v_prev;
        w = w_prev;
        s = s_prev;
        throw new UnsupportedOperationException("Not sure if this is ok.");
    }
}
