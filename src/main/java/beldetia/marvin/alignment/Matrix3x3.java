/*
 * Holds a 3x3 matrix of doubles in nine fields named by row and then column. Its methods change
 * the matrix in place by copying, setting, adding and scaling, and they multiply it with a
 * 3-vector.
 */
package beldetia.marvin.alignment;

class Matrix3x3 {
  /**
   * Fields are declared column by column, but every method uses v<row><col>, matching setParams'
   * row-major argument order.
   */
  double v11, v21, v31;
  double v12, v22, v32;
  double v13, v23, v33;
  
  public Matrix3x3() { }

  public void getParamsFrom(Matrix3x3 mat) {
    v11 = mat.v11; v12 = mat.v12; v13 = mat.v13;
    v21 = mat.v21; v22 = mat.v22; v23 = mat.v23;
    v31 = mat.v31; v32 = mat.v32; v33 = mat.v33;
  }

  public void setParams(double v11, double v12, double v13,
                        double v21, double v22, double v23,
                        double v31, double v32, double v33) {
    this.v11 = v11; this.v12 = v12; this.v13 = v13;
    this.v21 = v21; this.v22 = v22; this.v23 = v23;
    this.v31 = v31; this.v32 = v32; this.v33 = v33;
  }

  public void add(Matrix3x3 mat) {
    this.v11 += mat.v11; this.v12 += mat.v12; this.v13 += mat.v13;
    this.v21 += mat.v21; this.v22 += mat.v22; this.v23 += mat.v23;
    this.v31 += mat.v31; this.v32 += mat.v32; this.v33 += mat.v33;
  }

  public void multiplyByScalar(double scalar) {
    this.v11 *= scalar; this.v12 *= scalar; this.v13 *= scalar;
    this.v21 *= scalar; this.v22 *= scalar; this.v23 *= scalar;
    this.v31 *= scalar; this.v32 *= scalar; this.v33 *= scalar;
  }

  /**
   * Writes into the caller's ret array; if ret is vec itself, later rows read components that are
   * already overwritten, so mulAndWriteBack covers the in-place case.
   */
  public double[] multiplyByVec(double[] vec, double[] ret) {
    ret[0] = v11 * vec[0] + v12 * vec[1] + v13 * vec[2];
    ret[1] = v21 * vec[0] + v22 * vec[1] + v23 * vec[2];
    ret[2] = v31 * vec[0] + v32 * vec[1] + v33 * vec[2];
    return ret;
  }

  public double[] mulAndWriteBack(double[] vec){
      // All three components go into locals before writing, so vec can serve as both input and
      // output.
      double x = v11 * vec[0] + v12 * vec[1] + v13 * vec[2];
      double y = v21 * vec[0] + v22 * vec[1] + v23 * vec[2];
      double z = v31 * vec[0] + v32 * vec[1] + v33 * vec[2];
      vec[0] = x;
      vec[1] = y;
      vec[2] = z;
      return vec;
  }
  public String toString(){
      // Prints one row per line, each ending with a newline.
      return "" + v11 + " " + v12 + " " + v13 + "\n"
              + v21 + " " + v22 + " " + v23 + "\n"
              + v31 + " " + v32 + " " + v33 + "\n";
  }
}
