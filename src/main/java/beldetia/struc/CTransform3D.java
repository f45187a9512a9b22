package beldetia.struc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A 4x4 matrix of a 3D coordinate transformation. A point p is transformed to M p
 * (column vector); <tt>mul(t)</tt> sets this matrix to <tt>this * t</tt>, so t is applied first.
 */
public class CTransform3D implements Cloneable, Externalizable {
    private static final long serialVersionUID = -7612480218653380923L;

    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;
    public double m30, m31, m32, m33;

    /**
     * Creates an identity transformation.
     */
    public CTransform3D() {
        setIdentity();
    }

    /**
     * Creates a copy.
     */
    public CTransform3D(CTransform3D t) {
        set(t);
    }

    public Object clone() {
        return new CTransform3D(this);
    }

    public void set(CTransform3D t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
        m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
        m30 = t.m30; m31 = t.m31; m32 = t.m32; m33 = t.m33;
    }

    public void setIdentity() {
        setZero();
        m00 = m11 = m22 = m33 = 1;
    }

    public void setZero() {
        m00 = m01 = m02 = m03 = 0;
        m10 = m11 = m12 = m13 = 0;
        m20 = m21 = m22 = m23 = 0;
        m30 = m31 = m32 = m33 = 0;
    }

    /**
     * Sets the transformation to a rotation about the axis (x, y, z) through the origin.
     * @param x the x component of the axis
     * @param y the y component of the axis
     * @param z the z component of the axis
     * @param angle the angle in radians (counterclockwise looking from the axis tip)
     */
    public void setRotation(double x, double y, double z, double angle) {
        double len = Math.sqrt(x * x + y * y + z * z);
        setIdentity();
        if (len == 0) {
            return;
        }
        x /= len; y /= len; z /= len;
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        m00 = t * x * x + c;     m01 = t * x * y - s * z; m02 = t * x * z + s * y;
        m10 = t * x * y + s * z; m11 = t * y * y + c;     m12 = t * y * z - s * x;
        m20 = t * x * z - s * y; m21 = t * y * z + s * x; m22 = t * z * z + c;
    }

    /**
     * Sets the translation part so that the point <tt>c</tt> stays in place: the linear part
     * then acts around <tt>c</tt>.
     */
    public void setRotationCenter(DPoint3 c) {
        m03 = c.x - (m00 * c.x + m01 * c.y + m02 * c.z);
        m13 = c.y - (m10 * c.x + m11 * c.y + m12 * c.z);
        m23 = c.z - (m20 * c.x + m21 * c.y + m22 * c.z);
    }

    /**
     * Sets the translation part; the linear part is kept.
     */
    public void setTranslation(double x, double y, double z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    public void setTranslation(DPoint3 p) {
        setTranslation(p.x, p.y, p.z);
    }

    /**
     * Returns the scale factor of the linear part: the length of the image of the x unit
     * vector, negative if the transformation mirrors.
     */
    public double getScale() {
        double s = Math.sqrt(m00 * m00 + m10 * m10 + m20 * m20);
        return determinant3() < 0 ? -s : s;
    }

    /**
     * Sets the scale factor of the linear part, keeping its rotation.
     */
    public void setScale(double s) {
        double old = Math.abs(getScale());
        if (old == 0) {
            m00 = m11 = m22 = s;
            m01 = m02 = m10 = m12 = m20 = m21 = 0;
            return;
        }
        double f = s / old;
        m00 *= f; m01 *= f; m02 *= f;
        m10 *= f; m11 *= f; m12 *= f;
        m20 *= f; m21 *= f; m22 *= f;
    }

    /**
     * Returns the determinant of the upper left 2x2 part (the x-y projection).
     */
    public double determinant2D() {
        return m00 * m11 - m01 * m10;
    }

    private double determinant3() {
        return m00 * (m11 * m22 - m12 * m21)
             - m01 * (m10 * m22 - m12 * m20)
             + m02 * (m10 * m21 - m11 * m20);
    }

    /**
     * Tells whether the transformation mixes the z coordinate into x and y or back,
     * i.e. it is not a plain transformation of the plane.
     */
    public boolean is3d() {
        return m02 != 0 || m12 != 0 || m20 != 0 || m21 != 0;
    }

    /**
     * Sets this matrix to <tt>this * t</tt>.
     */
    public void mul(CTransform3D t) {
        double n00 = m00 * t.m00 + m01 * t.m10 + m02 * t.m20 + m03 * t.m30;
        double n01 = m00 * t.m01 + m01 * t.m11 + m02 * t.m21 + m03 * t.m31;
        double n02 = m00 * t.m02 + m01 * t.m12 + m02 * t.m22 + m03 * t.m32;
        double n03 = m00 * t.m03 + m01 * t.m13 + m02 * t.m23 + m03 * t.m33;
        double n10 = m10 * t.m00 + m11 * t.m10 + m12 * t.m20 + m13 * t.m30;
        double n11 = m10 * t.m01 + m11 * t.m11 + m12 * t.m21 + m13 * t.m31;
        double n12 = m10 * t.m02 + m11 * t.m12 + m12 * t.m22 + m13 * t.m32;
        double n13 = m10 * t.m03 + m11 * t.m13 + m12 * t.m23 + m13 * t.m33;
        double n20 = m20 * t.m00 + m21 * t.m10 + m22 * t.m20 + m23 * t.m30;
        double n21 = m20 * t.m01 + m21 * t.m11 + m22 * t.m21 + m23 * t.m31;
        double n22 = m20 * t.m02 + m21 * t.m12 + m22 * t.m22 + m23 * t.m32;
        double n23 = m20 * t.m03 + m21 * t.m13 + m22 * t.m23 + m23 * t.m33;
        double n30 = m30 * t.m00 + m31 * t.m10 + m32 * t.m20 + m33 * t.m30;
        double n31 = m30 * t.m01 + m31 * t.m11 + m32 * t.m21 + m33 * t.m31;
        double n32 = m30 * t.m02 + m31 * t.m12 + m32 * t.m22 + m33 * t.m32;
        double n33 = m30 * t.m03 + m31 * t.m13 + m32 * t.m23 + m33 * t.m33;
        m00 = n00; m01 = n01; m02 = n02; m03 = n03;
        m10 = n10; m11 = n11; m12 = n12; m13 = n13;
        m20 = n20; m21 = n21; m22 = n22; m23 = n23;
        m30 = n30; m31 = n31; m32 = n32; m33 = n33;
    }

    /**
     * Inverts this matrix (Gauss-Jordan elimination with partial pivoting). A singular matrix
     * is left unchanged.
     */
    public void invert() {
        double[][] a = {
            {m00, m01, m02, m03, 1, 0, 0, 0},
            {m10, m11, m12, m13, 0, 1, 0, 0},
            {m20, m21, m22, m23, 0, 0, 1, 0},
            {m30, m31, m32, m33, 0, 0, 0, 1}
        };
        for (int c = 0; c < 4; ++c) {
            int p = c;
            for (int r = c + 1; r < 4; ++r) {
                if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
                    p = r;
                }
            }
            if (a[p][c] == 0) {
                return;
            }
            double[] t = a[p]; a[p] = a[c]; a[c] = t;
            double d = a[c][c];
            for (int k = 0; k < 8; ++k) {
                a[c][k] /= d;
            }
            for (int r = 0; r < 4; ++r) {
                if (r != c && a[r][c] != 0) {
                    double f = a[r][c];
                    for (int k = 0; k < 8; ++k) {
                        a[r][k] -= f * a[c][k];
                    }
                }
            }
        }
        m00 = a[0][4]; m01 = a[0][5]; m02 = a[0][6]; m03 = a[0][7];
        m10 = a[1][4]; m11 = a[1][5]; m12 = a[1][6]; m13 = a[1][7];
        m20 = a[2][4]; m21 = a[2][5]; m22 = a[2][6]; m23 = a[2][7];
        m30 = a[3][4]; m31 = a[3][5]; m32 = a[3][6]; m33 = a[3][7];
    }

    /**
     * Transforms a point in place.
     */
    public void transform(DPoint3 p) {
        double x = p.x, y = p.y, z = p.z;
        double nx = m00 * x + m01 * y + m02 * z + m03;
        double ny = m10 * x + m11 * y + m12 * z + m13;
        double nz = m20 * x + m21 * y + m22 * z + m23;
        double w = m30 * x + m31 * y + m32 * z + m33;
        if (w != 1 && w != 0) {
            nx /= w; ny /= w; nz /= w;
        }
        p.x = nx;
        p.y = ny;
        p.z = nz;
    }

    /**
     * Writes the 16 elements row by row as floats.
     */
    public void write16floats(ObjectOutput out) throws IOException {
        double[] a = toArray();
        for (int i = 0; i < 16; ++i) {
            out.writeFloat((float) a[i]);
        }
    }

    /**
     * Reads 16 elements written by {@link #write16floats(ObjectOutput)}.
     */
    public void read16floats(ObjectInput in) throws IOException {
        double[] a = new double[16];
        for (int i = 0; i < 16; ++i) {
            a[i] = in.readFloat();
        }
        fromArray(a);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        double[] a = toArray();
        for (int i = 0; i < 16; ++i) {
            out.writeDouble(a[i]);
        }
    }

    public void readExternal(ObjectInput in) throws IOException {
        double[] a = new double[16];
        for (int i = 0; i < 16; ++i) {
            a[i] = in.readDouble();
        }
        fromArray(a);
    }

    private double[] toArray() {
        return new double[] {
            m00, m01, m02, m03, m10, m11, m12, m13,
            m20, m21, m22, m23, m30, m31, m32, m33
        };
    }

    private void fromArray(double[] a) {
        m00 = a[0];  m01 = a[1];  m02 = a[2];  m03 = a[3];
        m10 = a[4];  m11 = a[5];  m12 = a[6];  m13 = a[7];
        m20 = a[8];  m21 = a[9];  m22 = a[10]; m23 = a[11];
        m30 = a[12]; m31 = a[13]; m32 = a[14]; m33 = a[15];
    }

    /**
     * Returns the matrix, one "[...]" row per line.
     */
    public String toString() {
        return "[[" + m00 + ", " + m01 + ", " + m02 + ", " + m03 + "]\n"
             + " [" + m10 + ", " + m11 + ", " + m12 + ", " + m13 + "]\n"
             + " [" + m20 + ", " + m21 + ", " + m22 + ", " + m23 + "]\n"
             + " [" + m30 + ", " + m31 + ", " + m32 + ", " + m33 + "]]";
    }
}
