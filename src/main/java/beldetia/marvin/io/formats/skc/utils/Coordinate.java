package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;

/**
 * 注意本项目SKC中X轴偏移1435位，y轴偏移959位
 */
public class Coordinate
{
    /**
     * The x,y,z point location.
     */
    private double x,y,z;
    /**
     * 坐标原点
     */
    private static final  double ZERO_POINT = 0d;
    /**
     * 坐标因子
     */
    private static final double CF_VALUE = .001d;
    /**
     * 小数位
     */
    private static final int MF_VALUE = 2;
    /**
     * 坐标<b>缩小因子</b>作为基准
     */
    private static final float FACTOR_VALUE = 129.8f;

    private static final int X_OFF_SET_FOR_SKC = 1435;
    private static final int Y_OFF_SET_FOR_SKC = 959;
    private static final int MINUS_1 = -1;

    /**
     * 获取原始值的差
     * @param coordinate
     * @param indexValue
     * @return coordinate - indexValue
     */
    private double getDifferenceValue(double coordinate,double indexValue){
        return coordinate - indexValue;
    }
    /**
     * 获取原始值的和
     * @param coordinate
     * @param indexValue
     * @param xValue
     * @return 三个值的和
     */
    private double getAndValue(double coordinate,double indexValue,double xValue){
        return coordinate + indexValue + xValue;
    }

    /**
     * 获取原始值的平方
     * @param coordinate
     * @return coordinate 的平方
     */
    private double getSquareValue(double coordinate){
        return coordinate * coordinate;
    }
    /**
     * 判定可处理参数
     * @param coordinate
     * @return 绝对值不小于 CF_VALUE 时为 true
     */
    private boolean isCanProcess(double coordinate) {
        return Math.abs(coordinate) >= CF_VALUE;
    }

    /**
     * 获取当前point与parameter point之间的距离的平方
     * @param point 给定点
     * @return 当前点与给定点之间的距离的平方
     */
    private double getSquareLength(Coordinate point){
        // Result is dx² + dy² + dz², using ZERO_POINT-free addition through getAndValue. Callers
        // treat it as a squared length, not a length.
        return getAndValue(getSquareValue(getDifferenceValue(point.getX(),this.x))
                   ,getSquareValue(getDifferenceValue(point.getY(),this.y))
                   ,getSquareValue(getDifferenceValue(point.getZ(),this.z)));
    }
    /**
     * 获取Arc或者Circle的张角大小
     * 说明 Math.acos(value)-> value 取值范围在[-1,1]
     * @return Arc/Circle 的张角大小
     */
    private double  calculateAngle(double side3,double side1,double side2) {
        double angle = 0d;
        // Law-of-cosines numerator a + b − c. Here a, b and c are already squared lengths, so no
        // further squaring happens.
        double cosAngleParam =  getDifferenceValue(getAndValue(side1,side2,ZERO_POINT),side3);
        // side1 and side2 are squared lengths, so sqrt(side1·side2) equals |a|·|b|. The
        // denominator becomes 2|a||b|.
        double denominator = Math.sqrt(side1 * side2);
        double cosAngle = 2 * denominator;
        // If either squared side is below CF_VALUE (0.001), the angle stays 0. This avoids
        // dividing by a near-zero denominator.
        if(isCanProcess(side1) && isCanProcess(side2)){
            // Rounding can push the ratio slightly outside [-1, 1]. Math.acos then returns NaN.
            angle = Math.acos(cosAngleParam/cosAngle);
        }
        return angle;
    }



    public Coordinate() {
    }

    public Coordinate(double x) {
        this.x = x;
        this.y = x;
        this.z = x;
    }

    public Coordinate(Coordinate pt2d) {
        this.x = pt2d.getX();
        this.y = pt2d.getY();
        this.z = pt2d.getZ();
    }
    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
        this.z = ZERO_POINT;
    }

    public Coordinate(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    /**
     * 获取Skc点对象
     *
     * (point3d.getX() * FACTOR_VALUE)+X_OFF_SET_FOR_SKC,
     * (point3d.getY() * FACTOR_VALUE * MINUS_1)+Y_OFF_SET_FOR_SKC,
     * (point3d.getZ() * FACTOR_VALUE)
     * @param  x 横坐标
     * @param  y 纵坐标
     * @param  z 深度坐标
     * @return Skc点对象
     */
    public Coordinate getSkcPoint3d(double x,double y,double z){
        // Maps a Marvin point to SKC space by scaling by FACTOR_VALUE, flipping y, and shifting x
        // by 1435 and y by 959. For example, (1, 1, 0) becomes (1564.8, 829.2, 0).
        return new Coordinate((x * FACTOR_VALUE)+X_OFF_SET_FOR_SKC,
                (y * FACTOR_VALUE * MINUS_1)+Y_OFF_SET_FOR_SKC,
                (z * FACTOR_VALUE));
    }
    /**
     * 获取 X Value For SKC
     * @param  x 横坐标
     * @return X Value For SKC
     */
    public static float getXOfSkc(double  x) {
        // The cast to float drops precision. Round trips through getXOfMrv are therefore
        // approximate.
        return (float)((x * FACTOR_VALUE) + X_OFF_SET_FOR_SKC);
    }

    public static float getYOfSkc(double  y) {
        return (float)((y * FACTOR_VALUE * MINUS_1) + Y_OFF_SET_FOR_SKC);
    }

    /**
     * This does not subtract X_OFF_SET_FOR_SKC, so it is not the exact inverse of getXOfSkc. For
     * example, 1564.8 maps back to about 12.06, not 1.
     */
    public static double getXOfMrv(double  xOfSkc) {
        return xOfSkc / FACTOR_VALUE;
    }

    /**
     * Only flips and unscales y. The Y_OFF_SET_FOR_SKC shift added by getYOfSkc is not removed
     * here.
     */
    public static double getYOfMrv(double  yOfSkc) {
        return yOfSkc / FACTOR_VALUE * MINUS_1;
    }

    public static double getZOfMrv(double  zOfSkc) {
        return zOfSkc / FACTOR_VALUE;
    }

    /**
     * Same scale and y flip as the static getMrvDPoint3. No offsets are removed.
     */
    public DPoint3 getMrvDPoint3() {
        double x = this.getX() / FACTOR_VALUE;
        double y = this.getY() / FACTOR_VALUE * MINUS_1;
        double z = this.getZ() / FACTOR_VALUE;
        return new DPoint3(x, y, z);
    }
    /**
     * 将参数项转换并获取Mrv点对象
     * @param  x 横坐标
     * @param  y 纵坐标
     * @param  z 深度坐标
     * @return Mrv点对象
     */
    public static DPoint3 getMrvDPoint3(double x,double y,double z) {
        x = x / FACTOR_VALUE;
        y = y / FACTOR_VALUE * MINUS_1;
        z = z / FACTOR_VALUE;
        return new DPoint3(x, y, z);
    }
    /**
     * 获取Arc或者Circle的张角大小
     * 说明 Math.acos(value)-> value 取值范围在[-1,1]
     * @param centerPoint Arc | Circle 中心点
     * @param endPoint Arc | Circle 结束点
     * @return Arc/Circle 的张角大小
     */
    public double getArcOrCircleAngle(Coordinate centerPoint,Coordinate endPoint) {
        // The angle is measured at this point, between the rays to centerPoint and endPoint. s1 is
        // the side opposite it.
        double s1 = centerPoint.getSquareLength(endPoint);
        double side1 = this.getSquareLength(centerPoint);
        double side2 = this.getSquareLength(endPoint);
        return calculateAngle(s1,side1,side2);
    }
    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    @Override
    public String toString() {
        return "x:"+x+",y:"+y+",z:"+z;
    }
}
