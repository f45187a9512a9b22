/*
 * Holds a mutable x, y, z triple of doubles and converts coordinates between two scaled systems.
 * The SKC direction multiplies by a scale factor, negates Y and adds fixed X and Y offsets. The
 * MRV direction divides by the same factor and negates Y but subtracts no offset.
 * getArcOrCircleAngle uses the private helpers to get squared distances and then applies the law
 * of cosines to them. equals and hashCode compare the raw bits of all three fields, so they agree
 * with each other; a point changed through a setter while it is a hash key can no longer be found.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;

/**
 *
 * 提供点类型及处理点的方法
 *
 */
public class Point3d
{
    private double x;

    private double y;

    private double z;

    private static final double ZERO_POINT = 0;

    /**
     * Threshold on squared lengths: calculateAngle returns 0 if either squared side next to the
     * vertex is below 1E-3 (a side shorter than about 0.0316), so acos never runs on a near-zero
     * denominator.
     */
    private static final double CF_VALUE = 1E-3;

    private static final int MF_VALUE = 2;

    /**
     * The float literal is widened to double in every expression, so the factor is the float
     * nearest 129.8 rather than the double 129.8.
     */
    private static final float FACTOR_VALUE = 129.8F;

    /**
     * Added after scaling: getXOfSkc(1.0) gives about 129.8 + 1435 = 1564.8, and getYOfSkc(1.0)
     * gives -129.8 + 959 = 829.2.
     */
    private static final int X_OFF_SET_FOR_SKC = 1435;

    private static final int Y_OFF_SET_FOR_SKC = 959;

    private static final int MINUS_1 = -1;

    private double getDifferenceValue(final double inReduce, final double inMinuend)
    {
        return inReduce - inMinuend;
    }

    private double getAndValue(final double inVal1, final double inVal2, final double inVal3)
    {
        return inVal1 + inVal2 + inVal3;
    }

    private double getSquareValue(final double inVal)
    {
        return inVal * inVal;
    }

    private boolean isCanProcess(final double inValue)
    {
        return Math.abs(inValue) >= CF_VALUE;
    }

    private double getSquareLength(final Point3d inPoint3d)
    {
        // Squared Euclidean distance with no square root; from (0,0,0) to (3,4,0) it yields 9 + 16
        // + 0 = 25.
        return getAndValue(getSquareValue(getDifferenceValue(inPoint3d.getX(), x)), getSquareValue(getDifferenceValue(inPoint3d.getY(), y)), getSquareValue(getDifferenceValue(inPoint3d.getZ(), z)));
    }

    // 余弦定理：由三边的平方长度求夹角
    private double calculateAngle(final double inAp1, final double inBp1, final double inCp1)
    {
        double theta = ZERO_POINT;
        // Example: a right triangle with sides 3, 4, 5 passes a²=25, b²=9, c²=16, so temp1 = 0 and
        // temp2 = 2·sqrt(144) = 24. acos(0) then returns π/2, in radians.
        double temp1 = getDifferenceValue(getAndValue(inBp1, inCp1, ZERO_POINT), inAp1);
        double temp2 = Math.sqrt(inBp1 * inCp1) * MF_VALUE;
        // Both quotient parts are computed before this check, but acos runs only when both
        // adjacent squared lengths pass it; otherwise the angle stays 0.
        if(isCanProcess(inBp1) && isCanProcess(inCp1))
        {
            theta = Math.acos(temp1 / temp2);
        }
        return theta;
    }

    public Point3d()
    {
        super();
    }

    public Point3d(final double inVal)
    {
        x = inVal;
        y = inVal;
        z = inVal;
    }

    public Point3d(final Point3d inPoint3d)
    {
        x = inPoint3d.getX();
        y = inPoint3d.getY();
        z = inPoint3d.getZ();
    }

    public Point3d(final double inX, final double inY)
    {
        x = inX;
        y = inY;
        z = ZERO_POINT;
    }

    public Point3d(final double inX, final double inY, final double inZ)
    {
        x = inX;
        y = inY;
        z = inZ;
    }

    /**
     * MRV的点根据缩放比例变为SKC中的点
     * @param inX double
     * @param inY double
     * @param inZ double
     * @return Point3d
     */
    public Point3d getSkcPoint3d(final double inX, final double inY, final double inZ)
    {
        // Uses only the arguments and never this point's fields, so any instance gives the same
        // result for the same input.
        return new Point3d((inX * FACTOR_VALUE) + X_OFF_SET_FOR_SKC, (inY * FACTOR_VALUE * MINUS_1) + Y_OFF_SET_FOR_SKC, inZ * FACTOR_VALUE);
    }

    /**
     * MRV的点根据缩放比例变为SKC中的X坐标
     * @param inX double
     * @return float
     */
    public static float getXOfSkc(final double inX)
    {
        return (float)((inX * FACTOR_VALUE) + X_OFF_SET_FOR_SKC);
    }

    /**
     * MRV的点根据缩放比例变为SKC中的Y坐标
     * @param inY double
     * @return float
     */
    public static float getYOfSkc(final double inY)
    {
        return (float)((inY * FACTOR_VALUE * MINUS_1) + Y_OFF_SET_FOR_SKC);
    }

    /**
     * SKC的点根据缩放比例变为MRV中的点
     * @param inX double
     * @return double
     */
    public static double getXOfMrv(final double inX)
    {
        // Divides by the factor only and adds back no offset, so getXOfMrv(getXOfSkc(0)) is about
        // 1435 / 129.8 ≈ 11.06, not 0.
        return (inX / FACTOR_VALUE);
    }

    /**
     * SKC的点根据缩放比例变为MRV中的点
     * @param inY double
     * @return double
     */
    public static double getYOfMrv(final double inY)
    {
        // Multiplying by -1 undoes the Y flip that getYOfSkc applies, without undoing its 959
        // offset.
        return (inY / FACTOR_VALUE * MINUS_1);
    }

    /**
     * SKC的点根据缩放比例变为MRV中的点
     * @param inZ double
     * @return double
     */
    public static double getZOfMrv(final double inZ)
    {
        return (inZ / FACTOR_VALUE);
    }

    /**
     * 获取MRV DPoint3
     * @return DPoint3
     */
    public DPoint3 getMrvDPoint3() {
        return getMrvDPoint3(getX(), getY(), getZ());
    }

    /**
     * 获得点数据，并根据缩放比例变换MRV中的点
     * @param inX double
     * @param inY double
     * @param inZ double
     * @return DPoint3
     */
    public static DPoint3 getMrvDPoint3(final double inX, final double inY, final double inZ) {
        // Scales like getXOfMrv, getYOfMrv and getZOfMrv, but returns the result as a DPoint3.
        return new DPoint3(inX / FACTOR_VALUE, (inY / FACTOR_VALUE) * MINUS_1, inZ / FACTOR_VALUE);
    }

    /**
     * 获得弧圆或弧的角度
     * @param inPoint3d Point3d
     * @param inPoint3d1 Point3d
     * @return double
     */
    public double getArcOrCircleAngle(final Point3d inPoint3d, final Point3d inPoint3d1)
    {
        // This point is the vertex. The first argument is the squared distance between the two
        // given points, the side opposite the vertex, so the result is the angle at this point
        // between them, in radians from 0 to π.
        return calculateAngle(inPoint3d.getSquareLength(inPoint3d1), getSquareLength(inPoint3d), getSquareLength(inPoint3d1));
    }

    public double getX()
    {
        return x;
    }

    public void setX(final double inX)
    {
        x = inX;
    }

    public double getY()
    {
        return y;
    }

    public void setY(final double inY)
    {
        y = inY;
    }

    public double getZ()
    {
        return z;
    }

    public void setZ(final double inZ)
    {
        z = inZ;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(x);
        // Folds each 64-bit pattern into an int by XOR of its high and low halves, the same bits
        // that equals compares.
        result = (prime * result) + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(y);
        result = (prime * result) + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(z);
        result = (prime * result) + (int)(temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object inObj)
    {
        if(this == inObj)
        {
            return true;
        }
        if(inObj == null)
        {
            return false;
        }
        if(getClass() != inObj.getClass())
        {
            return false;
        }
        final Point3d other = (Point3d)inObj;
        // Comparing bit patterns means 0.0 and -0.0 are unequal while NaN equals NaN, which keeps
        // equals consistent with hashCode.
        if(Double.doubleToLongBits(x) != Double.doubleToLongBits(other.x))
        {
            return false;
        }
        if(Double.doubleToLongBits(y) != Double.doubleToLongBits(other.y))
        {
            return false;
        }
        if(Double.doubleToLongBits(z) != Double.doubleToLongBits(other.z))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "x:" + x + ",y:" + y + ",z:" + z;
    }


}
