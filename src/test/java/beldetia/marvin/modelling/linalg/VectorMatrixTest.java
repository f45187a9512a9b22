package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Identities of the vector and matrix operations the builders and optimizers rest on. */
public class VectorMatrixTest {

    @Test
    public void crossProductIdentities() {
        double[] a = {1.5, -2, 0.5};
        double[] b = {-0.3, 1, 2};
        double[] c = V.vectProd(a, b);
        assertEquals(0, V.dot(c, a), 1e-12);
        assertEquals(0, V.dot(c, b), 1e-12);
        // Lagrange: |a x b|^2 = |a|^2 |b|^2 - (a.b)^2
        assertEquals(V.dot(a) * V.dot(b) - V.dot(a, b) * V.dot(a, b), V.dot(c), 1e-12);
        assertEquals(Math.PI / 2, V.angle(c, a), 1e-12);
    }

    /** A 3D vector against a node's longer coordinate vector counts as padded with zeros. */
    @Test
    public void shorterVectorIsZeroPadded() {
        double[] node = {1, 2, 3, 4, 5};
        double[] d = {1, 1, 1};
        assertEquals(6, V.dot(node, d), 0);
        assertArrayEquals(new double[] {0, 1, 2, 4, 5}, V.minus(node, d), 0);
        V.minusWriteBackToa(node, d);
        assertArrayEquals(new double[] {0, 1, 2, 4, 5}, node, 0);
        assertEquals(V.vectLen(new double[] {0, 1, 2, 4, 5}), Math.sqrt(V.vectLenSquare(node, new double[3])), 0);
    }

    /** A symmetric matrix: A A^-1 = I, and A v = l v for its eigenpairs. */
    @Test
    public void inverseAndEigenpairs() {
        double[][] a = {{4, 1, 0.5}, {1, 3, -1}, {0.5, -1, 2}};
        JLinAlg.Matrix m = new JLinAlg.Matrix(a);
        JLinAlg.Matrix inv = new JLinAlg.Matrix(a).getInverse(1e-12);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                double s = 0;
                for (int k = 0; k < 3; k++) s += a[i][k] * inv.getElement(k, j);
                assertEquals(i == j ? 1 : 0, s, 1e-10);
            }
        }
        m.diagonalize(0, 1e-12);
        assertEquals(3, m.nRank);
        for (int e = 0; e < 3; e++) {
            double l = m.aEVa.getElement(0, e);
            for (int i = 0; i < 3; i++) {
                double av = 0;
                for (int k = 0; k < 3; k++) av += a[i][k] * m.aREV.getElement(e, k);
                assertEquals(l * m.aREV.getElement(e, i), av, 1e-10);
            }
        }
        // eigenvalues ascend, and their sum is the trace
        assertEquals(9, m.aEVa.getElement(0, 0) + m.aEVa.getElement(0, 1) + m.aEVa.getElement(0, 2), 1e-10);
    }
}
