package beldetia.marvin.modelling.linalg;

/**
 * A dense matrix of doubles, as input of {@link JacobiTransformation}.
 */
public class Matrix {

    /** The elements, a[row][column]. */
    public double[][] a;
    public int rows;
    public int cols;

    /** A matrix holding a copy of the given rows (all of the length of the first). */
    public Matrix(double[][] a) {
        rows = a.length;
        cols = rows > 0 ? a[0].length : 0;
        this.a = new double[rows][];
        for (int i = 0; i < rows; i++) this.a[i] = a[i].clone();
    }
}
