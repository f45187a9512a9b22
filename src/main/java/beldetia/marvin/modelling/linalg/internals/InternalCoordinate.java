/*
 * Models an internal coordinate over a subset of atoms, holding a shared Cartesian coordinate
 * array, the atom indices involved and an integer type code. Subclasses compute the coordinate's
 * value and its B-matrix row. The inner BMatrixLine stores that row sparsely: one x, y, z triple
 * per atom. Its dot, add and scaleAndAdd methods all first call mergeIndeces to pair up the atoms
 * two lines share, then act only on those pairs. BBtMul uses dot to build each row of the B times
 * B-transpose product as a SparseArray.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.marvin.modelling.linalg.SparseArray;
import beldetia.util.DoubleVector;
import beldetia.util.IntVector;

import java.util.Vector;

public abstract class InternalCoordinate
{
	  /**
	   * Held by reference, so later changes to the caller's array are seen here and by subclasses.
	   */
	  private double[] cartesianCoordinates = null;
	  private int[] indeces = null;
	  /**
	   * Stays -1 until a subclass calls setType.
	   */
	  private int type = -1;

	  protected BMatrixLine bMatLine = null;

	  protected InternalCoordinate(double[] cartesianCoordinates, int[] indeces) {
		    this.cartesianCoordinates = cartesianCoordinates;
		    this.indeces = indeces;
	  }

	  private InternalCoordinate() {
	  }

	  public int getType() {
		    return this.type;
	  }

	  protected void setType(int type) {
		    this.type = type;
	  }

	  public int[] getAtomIndeces() {
		    return indeces;
	  }

	  public abstract double getValue();

	  /**
	   * The base version returns oldValue unchanged, so the value counts as continuous unless a
	   * subclass overrides this.
	   */
	  public double checkValueChange(double oldValue) {
		    return oldValue;
	  }

	  public abstract BMatrixLine getBMatrixLine();

	  public abstract double[] fillBMatrixLine(double[] result);

	  public double[] getCartesianCoordinates() {
		    return cartesianCoordinates;
	  }

	  /**
	   * @param cartesianCoordinates The cartesianCoordinates to set.
	   */
	  public void setCartesianCoordinates(double[] cartesianCoordinates) {
		    this.cartesianCoordinates = cartesianCoordinates;
	  }

	  // Collects pairs of positions at which both index arrays hold the same atom index.
	  public static int[][] mergeIndeces(int[] indeces1, int[] indeces2)
	  {
	    // Each element is an int[2]: its first entry is a position in indeces1 and its second a
	    // position in indeces2.
	    Vector indexPairs = new Vector();
	    int i = 0;
	    int j = 0;
	    while(i < indeces1.length && j < indeces2.length)
	    {
	    }
	    System.err.println("Merge: I:, J: " + i + ", " + j);
	    System.err.println("Merge: Ind(I):, Ind(J): " + indeces2[i] + ", " + indeces1[j]);
	    // Skipping smaller entries of indeces1 only finds matches if both index arrays are sorted
	    // in ascending order.
	    for(; j < indeces1.length && indeces1[j] < indeces2[i]; j++)
	    {
	    }
	    if(j < indeces1.length && indeces2[i] == indeces1[j])
	    {
	      int[] pair = new int[2];
	      pair[0] = j;
	      pair[1] = i;
	      indexPairs.addElement(pair);
	      j++;
	    }
	    // Returns null rather than an empty array when no atom is shared, and every caller in this
	    // class tests for that null.
	    if(indexPairs.size() == 0)
	      return (int[][])null;
	    return (int[][])indexPairs.toArray(new int[indexPairs.size()][]);
	  }

	  protected void setIndeces(int[] indeces) {
		    this.indeces = indeces;
	  }

	  /**
	   * Entry (i, j) is the dot product of lines i and j. Exact zeros are dropped, for example
	   * when two lines share no atom, so each row lists only its nonzero columns.
	   */
	  SparseArray[] BBtMul(BMatrixLine[] bLines) {
		    // Should calculate the BBt product from the sparse
		    // B matrix representation.
		    IntVector indexVector = new IntVector();
		    DoubleVector dVector = new DoubleVector();
		    SparseArray[] result = new SparseArray[bLines.length];
		    for (int i = 0; i < bLines.length; i++) {
			      for (int j = 0; j < bLines.length; j++) {
				        double product = bLines[i].dot(bLines[j]);
				        if (product != 0.0) {
					          indexVector.addElement(j);
					          dVector.addElement(product);
				        }
			      }
			      // Row i is built from the column indices and values gathered by the loop above.
			      result[i] = new SparseArray(indexVector.
					                                  toArray(), dVector.toArray());
		    }
		    return result;
	  }

	  //inner class
	  public class BMatrixLine
	  {
	    protected int[] atomIndeces = null;
	    protected double[] lineElements = null;

	    /**
	     * Both arrays are stored as given, and lineArray is expected to be three times as long as
	     * indeces.
	     */
	    public BMatrixLine(int[] indeces, double[] lineArray) {
		      atomIndeces = indeces;
		      lineElements = lineArray;
	    }

	    public double[] getLineArray() {
		      return lineElements;
	    }

	    public int[] getAtomIndeces() {
		      return atomIndeces;
	    }

	    public BMatrixLine add(BMatrixLine line) {
		      BMatrixLine result = null;
		      int[][] indexPairs = InternalCoordinate.mergeIndeces(getAtomIndeces(),
		          line.getAtomIndeces());
		      // With no shared atom this returns null, not an empty line.
		      if (indexPairs == null)
      {
			      return null;
      }
		      int[] cIndeces = new int[indexPairs.length];
		      double[] cLine = new double[indexPairs.length * 3];
		      if (result == null) {
			        result = new BMatrixLine(cIndeces, cLine);
		      }
		      // Each shared atom gets the sum of the two lines' x, y and z entries for that atom.
		      for (int i = 0; i < indexPairs.length; i++) {
			        int[] indexPair = indexPairs[i];
			        cIndeces[i] = indeces[indexPair[0]];
			        cLine[i * 3] = lineElements[indexPair[0] * 3] +
                    line.getLineArray()[indexPair[1] * 3];
			        cLine[i * 3 + 1] = lineElements[indexPair[0] * 3 + 1] +
                    line.getLineArray()[indexPair[1] * 3 + 1];
			        cLine[i * 3 + 2] = lineElements[indexPair[0] * 3 + 2] +
                    line.getLineArray()[indexPair[1] * 3 + 2];
		      }
		      return result;
	    }

	    public double dot(BMatrixLine line) {
		      // Only shared atoms contribute, which matches a full dot product with zeros
		      // elsewhere. For example, atoms {1, 4} and {4} pair positions (1, 0), so the result
		      // is lineElements[3..5] · other[0..2].
		      int[][] indexPairs = mergeIndeces(getAtomIndeces(), line.getAtomIndeces());
		      if (indexPairs == null)
      {
			      // Lines with no common atom are orthogonal, so 0.0 is the exact product.
			      return 0.0;
      }
		      double result = 0.0;
		      for (int i = 0; i < indexPairs.length; i++) {
			        int[] indexPair = indexPairs[i];
			        result = result + lineElements[indexPair[0] * 3] *
				            line.getLineArray()[indexPair[1] * 3] +
				            lineElements[indexPair[0] * 3 + 1] *
				            line.getLineArray()[indexPair[1] * 3 + 1] +
				            lineElements[indexPair[0] * 3 + 2] *
				            line.getLineArray()[indexPair[1] * 3 + 2];
		      }
		      return result;
	    }

	    /**
	     * Builds this + factor · line over shared atoms only. For example, factor 2 with x entries
	     * 1.0 and 0.5 gives 1.0 + 2·0.5 = 2.0.
	     */
	    public BMatrixLine scaleAndAdd(double factor, BMatrixLine line) {
		      BMatrixLine result = null;
		      int[][] indexPairs = mergeIndeces(getAtomIndeces(), line.getAtomIndeces());
		      // As in add, no shared atom gives null.
		      if (indexPairs == null)
      {
			      return null;
      }
		      int[] cIndeces = new int[indexPairs.length];
		      double[] cLine = new double[indexPairs.length * 3];
		      if (result == null) {
			        result = new BMatrixLine(cIndeces, cLine);
		      }
		      for (int i = 0; i < indexPairs.length; i++) {
			        int[] indexPair = indexPairs[i];
			        cIndeces[i] = indeces[indexPair[0]];
			        cLine[i * 3] = lineElements[indexPair[0] * 3] +
                    factor * line.getLineArray()[indexPair[1] * 3];
			        cLine[i * 3 + 1] = lineElements[indexPair[0] * 3 + 1] +
                    factor * line.getLineArray()[indexPair[1] * 3 + 1];
			        cLine[i * 3 + 2] = lineElements[indexPair[0] * 3 + 2] +
                    factor * line.getLineArray()[indexPair[1] * 3 + 2];
		      }
		      return result;
	    }
	  }
}
