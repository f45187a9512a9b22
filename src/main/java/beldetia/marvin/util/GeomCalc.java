package beldetia.marvin.util;

/**
 * Fixed-size pools of 4-float vectors and 16-float matrices, handed out as int indices. Index 0 is
 * never handed out, so it stays the shared "null" slot. A caller owns every index it gets from
 * newVector, newMatrix or any method that returns a new index, and must return it with
 * deleteVector or deleteMatrix, or the slot stays taken.
 */
public class GeomCalc {

    public static final int DEFAULT_VECTOR_CAPACITY = 64;
	public static final int DEFAULT_MATRIX_CAPACITY = 256;

	private static int vectorCapacity = DEFAULT_VECTOR_CAPACITY;
	private static int matrixCapacity = DEFAULT_MATRIX_CAPACITY;

	/**
	 * Each row is x, y, z, w. Matrices are 16 floats in row-major order, with the translation in
	 * elements 12..14 for row vectors.
	 */
	private static float[][] vectors = new float [vectorCapacity][4];
	private static float[][] matrices =  new float [matrixCapacity][16];
	/**
	 * These queues hold the indices that can still be handed out. Index 0 is never pushed, so it
	 * can never be allocated.
	 */
	private static Queue freeVectorIndices = null;
	private static Queue freeMatrixIndices = null;
	/**
	 * True only for indices that are currently handed out. The checkAllocated* methods read this,
	 * and it grows together with the pools.
	 */
	private static boolean[] allocatedVectorIndices = null;
	private static boolean[] allocatedMatrixIndices = null;

	public static class GeomCalcException extends RuntimeException {
		public GeomCalcException(String error) {
			super(error);
		}
	}

	/**
	 * Ring buffer of ints. When first == last the queue may be either full or empty, so the
	 * separate empty flag tells the two cases apart.
	 */
	private static class Queue {

		public class Underflow extends Exception  {
			public Underflow() {
				super("Queue underflow" );
			}
		}

		public class Overflow extends Exception  {
			public Overflow() {
				super("Queue overflow" );
			}
		}

		private int first = 0;
		private int last = 0;
		private boolean empty = true;
		private int[] items = null;

		/**
		 * Creates a queue of //capacity// integers.
		 */
		public Queue(int capacity) {
			items = new int[capacity];
		}

		/**
		 * Pushes an integer into the queue.
		 * @throws Overflow if the queue is full.
		 */
		public void push(int newItem) throws Overflow {
			// With first == last and the queue not empty, every slot is filled.
			if (!empty && last == first) {
				throw new Overflow();
			}
			empty = false;
			items[last] = newItem;
			last = (last+1) % items.length;
		}

		/**
		 * Pops the first integer of the queue.
		 * @throws Underflow if the queue is empty.
		 */
		public int pop() throws Underflow {
			if (empty) {
				throw new Underflow();
			}
			int firstItem = items[first];
			first = (first+1) % items.length;
			// The queue becomes empty again only when the read position catches up with the write
			// position.
			empty = (first == last);
			return firstItem;
		}

		public boolean isEmpty() {
			return empty;
		}

		/**
		 * Grows the queue and fills it with the newly available indices.
		 * Only meant to be called when the queue is empty.
		 * @return the new capacity
		 */
		public int increaseCapacity() {
			// Growth doubles the capacity below 65536 and then adds 32768 at a time. For example,
			// 64 becomes 128, and 65536 becomes 98304.
			int addedCapacity = items.length < 65536 ? items.length : 32768;
			int newCapacity = items.length + addedCapacity;
			int[] expandedItems = new int[newCapacity];
			first = 0;
			empty = false;
			// After the loop, last equals addedCapacity, which is less than newCapacity, so the
			// queue holds addedCapacity items and still has room for the same number of pushes.
			last = first;
			while (last < (newCapacity-items.length)) {
				// This reads the old length, because items is replaced only after the loop. For 64
				// growing to 128 it writes the indices 64..127.
				expandedItems[last] = items.length + last;
				last++;
			}
			items = expandedItems;
			return newCapacity;
		}
	}

	static {
		try {
			freeVectorIndices = new Queue(vectorCapacity);
			freeMatrixIndices = new Queue(matrixCapacity);
			// The queue capacity equals the pool size, and one slot is left unused because index 0
			// is skipped. These pushes therefore cannot overflow.
			for (int index=1; index<vectorCapacity; index++) {
				freeVectorIndices.push(index);
			}
			for (int index=1; index<matrixCapacity; index++) {
				freeMatrixIndices.push(index);
			}
			allocatedVectorIndices = new boolean[vectorCapacity];
			allocatedMatrixIndices = new boolean[matrixCapacity];
		} catch (Exception ex) {
			throw new RuntimeException("Internal Fatal Error: " + ex);
		}
	}

	///////////// VECTOR HANDLING /////////////////////////

	/**
	 * Returns a string containing 4 rows describing the elements of the
	 * vector at //index//, one row for one element of the vector.
	 */
	public static String vectorToString(int index) {
		float[] vector = vectors[index]; // Note that there might be an exception thrown here.
		return "| "+vector[0]+" |\n"+
			"| "+vector[1]+" |\n"+
			"| "+vector[2]+" |\n"+
			"| "+vector[3]+" |\n";
	}

	/**
	 * Creates a new cleared (filled with zeroes) vector.
	 */
	synchronized public static int newVector() {
		// Grow before popping, so the pop below only fails if growth also failed.
		if (freeVectorIndices.isEmpty()) {
			increaseVectorCapacity();
		}
		try {
			// A recycled slot still holds its old values, so every coordinate is overwritten
			// below.
			int index = freeVectorIndices.pop();
			allocatedVectorIndices[index] = true;
			vectors[index][0] = 0f;
			vectors[index][1] = 0f;
			vectors[index][2] = 0f;
			// The homogeneous coordinate is 1, so a new vector is the origin point (0,0,0,1).
			vectors[index][3] = 1f;
			return index;
		} catch (Queue.Underflow ex) {
			ex.printStackTrace();
			throw new GeomCalcException("Fatal internal error: too many vectors have been allocated. ");
		}
	}

	/**
	 * Creates a new vector and assigns it the value of the //sourceIndex//-th vector.
	 */
	synchronized public static int newVector(int sourceIndex) {
		if (freeVectorIndices.isEmpty()) {
			increaseVectorCapacity();
		}
		try {
			// Growth may have replaced the vectors array, but the source row is the same object
			// after growth, so reading it here is still correct.
			int index = freeVectorIndices.pop();
			allocatedVectorIndices[index] = true;
			vectors[index][0] = vectors[sourceIndex][0];
			vectors[index][1] = vectors[sourceIndex][1];
			vectors[index][2] = vectors[sourceIndex][2];
			vectors[index][3] = 1f;
			return index;
		} catch (Queue.Underflow ex) {
			throw new GeomCalcException("Fatal internal error: too many vectors have been allocated.");
		}
	}

	/**
	 * Creates a new vector with the given values.
	 */
	synchronized public static int newVector(float x, float y, float z) throws GeomCalcException {
		if (freeVectorIndices.isEmpty()) {
			increaseVectorCapacity();
		}
		try {
			int index = freeVectorIndices.pop();
			allocatedVectorIndices[index] = true;
			vectors[index][0] = x;
			vectors[index][1] = y;
			vectors[index][2] = z;
			vectors[index][3] = 1f;
			return index;
		} catch (Queue.Underflow ex) {
			throw new GeomCalcException("Fatal internal error: too many vectors have been allocated.");
		}
	}

	/**
	 * Creates a new vector with the given values.
	 */
	synchronized public static int newVector(float[] coords) throws GeomCalcException {
		if (freeVectorIndices.isEmpty()) {
			increaseVectorCapacity();
		}
		try {
			int index = freeVectorIndices.pop();
			allocatedVectorIndices[index] = true;
			vectors[index][0] = coords[0];
			vectors[index][1] = coords[1];
			vectors[index][2] = coords[2];
			vectors[index][3] = 1f;
			return index;
		} catch (Queue.Underflow ex) {
			throw new GeomCalcException("Fatal internal error: too many vectors have been allocated.");
		}
	}

	/**
	 * Deletes the existing vector with index (or ID) //index//. This may later be
	 * recycled.
	 */
	synchronized public static void deleteVector(int index) throws GeomCalcException  {
		if (index==0) {
			return; // nothing needs to be done: the null vector is already deleted.
		}
		checkAllocatedVector(index);
		try {
			// The push comes before the flag is cleared, so if the push fails the index still
			// counts as allocated.
			freeVectorIndices.push(index);
			allocatedVectorIndices[index] = false;
		} catch (Queue.Overflow ex) {
			throw new GeomCalcException("Fatal internal error: inconsistency.");
		}
	}

	/**
	 * Return an internal float[4] array which contains the coordinates of
	 * the vector with ID (or index) //index//.
	 */
	public static float[] getVector(int index) {
		return vectors[index];
	}

	/**
	 * Returns a new float [3] array with the XYZ coordinates
	 * of the vector with ID (or index) //index//.
	 */
	public static float[] getFloatVector(int index) {
		float[] coords = new float[3];
		System.arraycopy(vectors[index], 0, coords, 0, 3);
		return coords;
	}

	/**
	 * Return a new float[4] array which contains the homogenic coordinates of
	 * the vector with ID (or index) //index//.
	 */
	public static float[] getVectorAsArray(int index) {
		float[] coords = new float[4];
		System.arraycopy(vectors[index], 0, coords, 0, 4);
		return coords;
	}

	public static float getX(int index) {
		return vectors[index][0];
	}

	public static float getY(int index) {
		return vectors[index][1];
	}

	public static float getZ(int index) {
		return vectors[index][2];
	}

	/**
	 * Returns the coordinate of the vector with a certain ID (index).
	 * @param index index of the vector
	 * @param coordinate coordinate index: 0->x, 1->y, 2->z
	 */
	public static float get(int index, int coordinate) {
		return vectors[index][coordinate];
	}

	/**
	 * Sets the values of the vector at //index// to //x//, //y//, and
	 * //z//, respectively. The homogeneous coordinate is set to 1.0f.
	 */
	public static void setVector(int index, float x, float y, float z) throws GeomCalcException {
		checkAllocatedVector(index);
		float[] vector = vectors[index];
		vector[0] = x;
		vector[1] = y;
		vector[2] = z;
		vector[3] = 1f;
	}

	/**
	 * Sets the values of the vector at //index// to those of the
	 * array. The homogeneous coordinate is taken from the array if it has
	 * 4 elements, otherwise it is set to 1.0f.
	 */
	public static void setVector(int index, float[] coords) throws GeomCalcException {
		checkAllocatedVector(index);
		float[] vector = vectors[index];
		vector[0] = coords[0];
		vector[1] = coords[1];
		vector[2] = coords[2];
		if (coords.length==4) {
			vector[3] = coords[3];
		} else {
			vector[3] = 1f;
		}
	}

	/**
	 * Sets the elements of vector with index //targetIndex// to those of the one
	 * with index //sourceIndex//.
	 */
	public static void setVector(int targetIndex, int sourceIndex) throws GeomCalcException {
		checkAllocatedVector(targetIndex);
		checkAllocatedVector(sourceIndex);
		float[] target = vectors[targetIndex];
		float[] source = vectors[sourceIndex];
		target[0] = source[0];
		target[1] = source[1];
		target[2] = source[2];
		target[3] = source[3];
	}

	/**
	 * Redefines the x coordinate of the vector with index //index// as //x//.
	 */
	public static void setVectorX(int index, float x) throws GeomCalcException {
		checkAllocatedVector(index);
		vectors[index][0] = x;
	}

	/**
	 * Redefines the y coordinate of the vector with index //index// as //y//.
	 */
	public static void setVectorY(int index, float y) throws GeomCalcException {
		checkAllocatedVector(index);
		vectors[index][1] = y;
	}

	/**
	 * Redefines the z coordinate of the vector with index //index// as //z//.
	 */
	public static void setVectorZ(int index, float z) throws GeomCalcException {
		checkAllocatedVector(index);
		vectors[index][2] = z;
	}

	/**
	 * Sets the i-th coordinate of vector //index// to //value//.
	 */
	public static void setVectorCoordinate(int index, int coordinate, float value) throws GeomCalcException {
		checkAllocatedVector(index);
		vectors[index][coordinate] = value;
	}

	/**
	 * Fills the vector with (0,0,0,1) homogeneous coordinate values.
	 */
	public static void setNullVector(int index) throws GeomCalcException {
		checkAllocatedVector(index);
		vectors[index][0] = 0f;
		vectors[index][1] = 0f;
		vectors[index][2] = 0f;
		vectors[index][3] = 1f;
	}

	/**
	 * Adds up vector at index //targetIndex// with that at //sourceIndex//, and assigns
	 * the result to vector //targetIndex//.
	 */
	public static void increase(int targetIndex, int sourceIndex) throws GeomCalcException {
		for (int i=0; i<3; i++) {
			vectors[targetIndex][i] += vectors[sourceIndex][i];
		}
	}

	/**
	 * Adds up vector at index //vectorIndex// with the coordinates of vector //coords//, and assigns
	 * the result to vector //vectorIndex//.
	 */
	public static void increase(int vectorIndex, float[] coords) throws GeomCalcException {
		for (int i=0; i<3; i++) {
			vectors[vectorIndex][i] += coords[i];
		}
	}

	/**
	 * Adds up two vectors.
	 * @return a vector which is the sum of the //index1//-th and //index2//-th vectors.
	 */
	public static int add(int index1, int index2) throws GeomCalcException {
		int vectorIndex = newVector();
		for (int i=0; i<3; i++) {
			vectors[vectorIndex][i] = vectors[index1][i] + vectors[index2][i];
		}
		return vectorIndex;
	}

	/**
	 * Adds up a vector with a float array, interpreted as a vector.
	 * @return a vector which is the sum of the //index//-th vector and //coords//.
	 */
	public static int add(int index, float[] coords) throws GeomCalcException {
		int vectorIndex = newVector();
		for (int i=0; i<3; i++) {
			vectors[vectorIndex][i] = vectors[index][i] + coords[i];
		}
		return vectorIndex;
	}

	/**
	 * Adds up two vectors given as float arrays.
	 * @return a vector which is the sum of the two vectors.
	 */
	public static int add(float[] coords1, float[] coords2) throws GeomCalcException {
		int vectorIndex = newVector();
		for (int i=0; i<3; i++) {
			vectors[vectorIndex][i] = coords1[i] + coords2[i];
		}
		return vectorIndex;
	}

	/**
	 * Subtracts vector at index //sourceIndex// from vector //targetIndex// and assigns
	 * the result to the //targetIndex//-th vector.
	 */
	public static void decrease(int targetIndex, int sourceIndex) throws GeomCalcException {
		for (int i=0; i<3; i++) {
			vectors[targetIndex][i] -= vectors[sourceIndex][i];
		}
	}

	/**
	 * Subtracts coordinates given as a vector, from the one with index //index//.
	 */
	public static void decrease(int index, float[] coords) throws GeomCalcException {
		for (int i=0; i<3; i++) {
			vectors[index][i] -= coords[i];
		}
	}

	/**
	 * Increases all the coordinates of the vector //index//.
	 */
	public static void sincrease(int index, float value) {
		for (int i=0; i<3; i++) {
			vectors[index][i] += value;
		}
	}

	/**
	 * Decreases all the coordinates of the vector //index//.
	 */
	public static void sdecrease(int index, float value) {
		for (int i=0; i<3; i++) {
			vectors[index][i] -= value;
		}
	}

	/**
	 * Subtracts vector at index2 from vector at index1.
	 * @return a vector which is the difference of the vector at index1 minus that at index2.
	 */
	public static int sub(int index1, int index2) throws GeomCalcException {
		int vectorIndex = newVector();
		for (int i=0; i<3; i++) {
			vectors[vectorIndex][i] = vectors[index1][i] - vectors[index2][i];
		}
		return vectorIndex;
	}

	/**
	 * Scales a vector by a constant factor.
	 */
	public static void scale(int index, float scaleFactor) throws GeomCalcException {
		for (int i=0; i<3; i++) {
			vectors[index][i] *= scaleFactor;
		}
	}

	/**
	 * Scales a vector.
	 */
	public static void scale(int index, float fx, float fy, float fz) throws GeomCalcException {
		vectors[index][0] *= fx;
		vectors[index][1] *= fy;
		vectors[index][2] *= fz;
	}

	/**
	 * Multiplies a vector by a scalar.
	 * @return a new vector holding the product.
	 */
	public static int mult(int index, float scaleFactor) throws GeomCalcException {
		int vectorIndex = newVector();
		for (int i=0; i<3; i++) {
			vectors[vectorIndex][i] = vectors[index][i] * scaleFactor;
		}
		return vectorIndex;
	}

	/**
	 * Dot product of two vectors.
	 */
	public static float dot(int index1, int index2) throws GeomCalcException {
		float[] vector1 = vectors[index1];
		float[] vector2 = vectors[index2];
		return vector1[0]*vector2[0] + vector1[1]*vector2[1] + vector1[2]*vector2[2];
	}

	/**
	 * Cross product of two vectors.
	 * @return a vector which is the cross product of the vector at index1 and that at index2.
	 */
	public static int cross(int index1, int index2) throws GeomCalcException {
		int vectorIndex = newVector();
		float[] vector1 = vectors[index1];
		float[] vector2 = vectors[index2];
		vectors[vectorIndex][0] =  vector1[1]*vector2[2] - vector1[2]*vector2[1];
		vectors[vectorIndex][1] = -vector1[0]*vector2[2] + vector1[2]*vector2[0];
		vectors[vectorIndex][2] =  vector1[0]*vector2[1] - vector1[1]*vector2[0];
		vectors[vectorIndex][3] =  1f;
		return vectorIndex;
	}

	/**
	 * Computes the length of a vector.
	 */
	public static double length(int index) throws GeomCalcException {
		float[] vector = vectors[index];
		// The sum is formed in float and only then widened to double for sqrt.
		return Math.sqrt(
					(double) (vector[0]*vector[0] + vector[1]*vector[1] + vector[2]*vector[2])
				);
	}

	/**
	 * Computes the square of the length of a vector.
	 */
	public static float length2(int index) throws GeomCalcException {
		float[] vector = vectors[index];
		return vector[0]*vector[0] + vector[1]*vector[1] + vector[2]*vector[2];
	}

	/**
	 * Scales a vector such that its length becomes 1. Null vectors are left unchanged.
	 */
	public static void normalize(int index) throws GeomCalcException {
		double length = length(index); // Note that there might be an exception thrown here.
		if (length!=0.0 && length!=1.0) {
			vectors[index][0] /= length;
			vectors[index][1] /= length;
			vectors[index][2] /= length;
		}
	}

	/**
	 * Computes the angle between two vectors.
	 * @return the angle between vectors //index1// and //index2// in degrees.
	 * The returned value is between 0.0 and 180.0. If either vector is null,
	 * the result is 0.0.
	 */
	public static double angle(int index1, int index2) throws GeomCalcException {
		return angleRadian(index1, index2)/Math.PI*180.0;
	}

	/**
	 * Computes the angle between three points (vectors).
	 * @return the angle A-B-C in degrees, including vectors A,B,C indentified by
	 * indices //indexA//, //indexB// and //indexC//, respectively.
	 * Vector //indexB// corresponds to the apex of the angle.
	 */
	public static double angle(int indexA, int indexB, int indexC) {
		int vector1 = sub(indexA, indexB);
		int vector2 = sub(indexC, indexB);
		double angle = angle(vector1, vector2);
		deleteVector(vector1);
		deleteVector(vector2);
		return angle;
	}

	/**
	 * Computes the angle between two vectors.
	 * @return the angle between the two vectors, in radian.
	 * The returned value is between 0.0 and Math.PI. If either vector is null,
	 * the result is 0.
	 */
	public static double angleRadian(int index1, int index2) throws GeomCalcException {
		double result = 0.0;
		double length1 = length(index1); // Note that there might be an exception thrown here.
		double length2 = length(index2); // Note that there might be an exception thrown here.
		// A zero-length vector has no direction, so the result stays 0 rather than dividing by
		// zero.
		if (length1!=0.0 && length2!=0.0) {
			double dot = dot(index1, index2)/(length1*length2);
			// Rounding can push the normalized dot slightly outside [-1, 1], which would make acos
			// return NaN. For example, 1.0000001 is clamped to give 0, and -1.0000001 to give PI.
			if (dot>=1.0) {
				result = 0.0;
			} else if (dot<=-1.0) {
				result = Math.PI;
			} else {
				result = Math.acos(dot);
			}
		}
		return result;
	}

	/**
	 * Computes the dihedral angle between four points in 3D space.
	 * @return if A,B,C and D are the vectors indexed by //index1//, //index2//, //index3//
	 * and //index4//, respectively, then the function returns the dihedral angle of A-B-C-D
	 * in degrees.
	 */
	public static double dihedral(int index1, int index2, int index3, int index4) {

			int vector21 = sub(index1, index2);
			int vector32 = sub(index3, index2);
			// Normal of the plane through A, B and C.
			int normal123 = cross(vector21, vector32);

			int vector10 = sub(index2, index3);
			int vector40 = sub(index4, index3);
			// Normal of the plane through B, C and D. Its vectors start at C, not B.
			int normal012 = cross(vector10, vector40);

			double angle = angle(normal123, normal012);
			// the sign is kept only for a non-zero angle with a negative normal-to-CD projection
			if (!(angle!=0 && dot(normal123, vector40)<0)) {
				angle = -angle;
			}
			deleteVector(vector21);
			deleteVector(vector32);
			deleteVector(vector10);
			deleteVector(vector40);
			deleteVector(normal123);
			deleteVector(normal012);
		return angle;
	}

	/**
	 * Computes the distance between two points (vectors).
	 */
	public static double distance(int index1, int index2) {
		float[] vector1 = vectors[index1];
		float[] vector2 = vectors[index2];
		// The terms are widened to double before squaring. For example, (0,0,0) to (3,4,0) gives
		// 5.0.
		return Math.sqrt(
				Math.pow(vector2[2]-vector1[2], 2) +
				Math.pow(vector2[1]-vector1[1], 2) +
				Math.pow(vector2[0]-vector1[0], 2)
			);
	}

	/**
	 * Computes the square of the distance between two points (vectors).
	 */
	public static double distance2(int index1, int index2) {
		float[] vector1 = vectors[index1];
		float[] vector2 = vectors[index2];
		return Math.pow(vector2[2]-vector1[2], 2) +
				Math.pow(vector2[1]-vector1[1], 2) +
				Math.pow(vector2[0]-vector1[0], 2);
	}

	/**
	 * Computes the middle point of two vectors.
	 * @return a new vector which is the average of vectors //index1// and //index2//.
	 */
	public static int half(int index1, int index2) {
		int newVector = newVector();
		float[] vector1 = vectors[index1];
		float[] vector2 = vectors[index2];
		vectors[newVector][0] = (vector1[0]+vector2[0])/2f;
		vectors[newVector][1] = (vector1[1]+vector2[1])/2f;
		vectors[newVector][2] = (vector1[2]+vector2[2])/2f;
		vectors[newVector][3] = 1f;
		return newVector;
	}

	/**
	 * Computes the middle point of two vectors.
	 * @return a new vector which is the average of arrays //vector1// and //vector2//.
	 */
	public static int half(float[] vector1, float[] vector2) {
		int newVector = newVector();
		vectors[newVector][0] = (vector1[0]+vector2[0])/2f;
		vectors[newVector][1] = (vector1[1]+vector2[1])/2f;
		vectors[newVector][2] = (vector1[2]+vector2[2])/2f;
		vectors[newVector][3] = 1f;
		return newVector;
	}

	/**
	 * Computes the distance between two points given as float arrays
	 * of 3 elements each.
	 * @return the distance between vectors with float[] arrays //v1//
	 * and //v2//.
	 */
	public static double distance(float[] v1, float[] v2) {
		return Math.sqrt(Math.pow(v2[2]-v1[2],2) +
						Math.pow(v2[1]-v1[1],2) +
						Math.pow(v2[0]-v1[0],2));
	}

	/**
	 * Computes the angle between three points (vectors).
	 * @return the angle A-B-C in degrees, including points A,B,C indentified by
	 * arrays //vectorA//, //vectorB// and //vectorC//, respectively.
	 * Array //vectorB// corresponds to the apex of the angle.
	 */
	public static double angle(float[] vectorA, float[] vectorB, float[] vectorC) {
		int vector1 = newVector(vectorA[0]-vectorB[0], vectorA[1]-vectorB[1], vectorA[2]-vectorB[2]);
		int vector2 = newVector(vectorC[0]-vectorB[0], vectorC[1]-vectorB[1], vectorC[2]-vectorB[2]);
		double angle = angle(vector1, vector2);
		deleteVector(vector1);
		deleteVector(vector2);
		return angle;
	}

	/**
	 * Computes the angle between three points (vectors).
	 * @return the angle A-B-C in radian, including points A,B,C indentified by
	 * arrays //vectorA//, //vectorB// and //vectorC//, respectively.
	 * Array //vectorB// corresponds to the apex of the angle.
	 */
	public static double angleRadian(float[] vectorA, float[] vectorB, float[] vectorC) {
		int vector1 = newVector(vectorA[0]-vectorB[0], vectorA[1]-vectorB[1], vectorA[2]-vectorB[2]);
		int vector2 = newVector(vectorC[0]-vectorB[0], vectorC[1]-vectorB[1], vectorC[2]-vectorB[2]);
		double angle = angleRadian(vector1, vector2);
		deleteVector(vector1);
		deleteVector(vector2);
		return angle;
	}

	/**
	 * Computes the dihedral angle between four points in 3D space.
	 * @return if A,B,C and D are the points given by //vectorA//, //vectorB//, //vectorC//
	 * and //vectorD//, respectively, then the function returns the dihedral angle of A-B-C-D
	 * in degrees.
	 */
	public static double dihedral(float[] vectorA, float[] vectorB, float[] vectorC, float[] vectorD) {
		int vector1 = newVector(vectorA[0], vectorA[1], vectorA[2]);
		int vector2 = newVector(vectorB[0], vectorB[1], vectorB[2]);
		int vector3 = newVector(vectorC[0], vectorC[1], vectorC[2]);
		int vector4 = newVector(vectorD[0], vectorD[1], vectorD[2]);
		double angle = dihedral(vector1, vector2, vector3, vector4);
		deleteVector(vector1);
		deleteVector(vector2);
		deleteVector(vector3);
		deleteVector(vector4);
		return angle;
	}

	/**
	 * Computes the distance between two points given as double arrays
	 * of 3 elements each.
	 * @return the distance between vectors with double[] arrays //v1//
	 * and //v2//.
	 * @throws ArrayIndexOutOfBoundsException if either of the
	 * two arrays have less than 3 elements. Elements with an index of i>=3
	 * are ignored.
	 */
	public static double distance(double[] v1, double[] v2) {
	    return Math.sqrt(Math.pow(v2[2]-v1[2],2) +
					    Math.pow(v2[1]-v1[1],2) +
					    Math.pow(v2[0]-v1[0],2));
	}

	/**
	 * Computes the distance between two points A=(x1,y1,z1) and
	 * B=(x2,y2,z2).
	 * @return the Euclidian distance AB in 3D space.
	 */
	public static double distance(double x1, double y1, double z1, double x2, double y2, double z2) {
	    return Math.sqrt(Math.pow(z2-z1, 2) + Math.pow(y2-y1, 2) + Math.pow(x2-x1, 2));
	}

	/**
	 * Computes the angle between three points (vectors).
	 * @return the angle A-B-C in degrees, including points A,B,C indentified by
	 * arrays //vectorA//, //vectorB// and //vectorC//, respectively.
	 * Array //vectorB// corresponds to the apex of the angle.
	 * @throws NullPointerException if one of the arrays //vectorA//, //vectorB//
	 * and //vectorC// is null.
	 * @throws ArrayIndexOutOfBoundsException if //vectorA//, //vectorB// or
	 * //vectorC// has less than three elements. Elements with an index of i>=3
	 * are ignored.
	 */
	public static double angle(double[] vectorA, double[] vectorB, double[] vectorC) {
		int vector1 = newVector((float)(vectorA[0]-vectorB[0]), (float)(vectorA[1]-vectorB[1]), (float)(vectorA[2]-vectorB[2]));
		int vector2 = newVector((float)(vectorC[0]-vectorB[0]), (float)(vectorC[1]-vectorB[1]), (float)(vectorC[2]-vectorB[2]));
		double angle = angle(vector1, vector2);
		deleteVector(vector1);
		deleteVector(vector2);
		return angle;
	}

	/**
	 * Computes the angle between three points (vectors).
	 * @return the angle A-B-C in radian, including points A,B,C indentified by
	 * arrays //vectorA//, //vectorB// and //vectorC//, respectively.
	 * Array //vectorB// corresponds to the apex of the angle.
	 * @throws NullPointerException if one of the arrays //vectorA//, //vectorB//
	 * and //vectorC// is null.
	 * @throws ArrayIndexOutOfBoundsException if //vectorA//, //vectorB// or
	 * //vectorC// has less than three elements. Elements with an index of i>=3
	 * are ignored.
	 */
	public static double angleRadian(double[] vectorA, double[] vectorB, double[] vectorC) {
		int vector1 = newVector((float)(vectorA[0]-vectorB[0]), (float)(vectorA[1]-vectorB[1]), (float)(vectorA[2]-vectorB[2]));
		int vector2 = newVector((float)(vectorC[0]-vectorB[0]), (float)(vectorC[1]-vectorB[1]), (float)(vectorC[2]-vectorB[2]));
		double angle = angleRadian(vector1, vector2);
		deleteVector(vector1);
		deleteVector(vector2);
		return angle;
	}

	/**
	 * Computes the dihedral angle between four points in 3D space.
	 * @return if A,B,C and D are the points given by //vectorA//, //vectorB//, //vectorC//
	 * and //vectorD//, respectively, then the function returns the dihedral angle of A-B-C-D
	 * in degrees.
	 * @throws NullPointerException if one of the arrays //vectorA//, //vectorB//, //vectorC//
	 * and //vectorD// is null.
	 * @throws ArrayIndexOutOfBoundsException if //vectorA//, //vectorB//, //vectorC// or
	 * //vectorD// has less than three elements. Elements with an index of i>=3
	 * are ignored.
	 */
	public static double dihedral(double[] vectorA, double[] vectorB, double[] vectorC, double[] vectorD) {
		int vector1 = newVector((float) vectorA[0], (float) vectorA[1], (float) vectorA[2]);
		int vector2 = newVector((float) vectorB[0], (float) vectorB[1], (float) vectorB[2]);
		int vector3 = newVector((float) vectorC[0], (float) vectorC[1], (float) vectorC[2]);
		int vector4 = newVector((float) vectorD[0], (float) vectorD[1], (float) vectorD[2]);
		double angle = dihedral(vector1, vector2, vector3, vector4);
		deleteVector(vector1);
		deleteVector(vector2);
		deleteVector(vector3);
		deleteVector(vector4);
		return angle;
	}

	///////////// MATRIX HANDLING /////////////////////////

	public static String matrixToString(int index) {
		float[] matrix = matrices[index]; // Note that there might be an exception thrown here.
		return "| "+matrix[0]+" "+matrix[1]+" "+matrix[2]+" "+matrix[3]+" |\n"+
			"| "+matrix[4]+" "+matrix[5]+" "+matrix[6]+" "+matrix[7]+" |\n"+
			"| "+matrix[8]+" "+matrix[9]+" "+matrix[10]+" "+matrix[11]+" |\n"+
			"| "+matrix[12]+" "+matrix[13]+" "+matrix[14]+" "+matrix[15]+" |\n";
	}

	public static String matrixToString(float[] matrix) {
		return "| "+matrix[0]+" "+matrix[1]+" "+matrix[2]+" "+matrix[3]+" |\n"+
			"| "+matrix[4]+" "+matrix[5]+" "+matrix[6]+" "+matrix[7]+" |\n"+
			"| "+matrix[8]+" "+matrix[9]+" "+matrix[10]+" "+matrix[11]+" |\n"+
			"| "+matrix[12]+" "+matrix[13]+" "+matrix[14]+" "+matrix[15]+" |\n";
	}

	/**
	 * Unlike newVector, a recycled matrix slot keeps whatever a previous owner left in it. Callers
	 * that need defined values must set every element.
	 */
	synchronized public static int newMatrix() throws GeomCalcException {
		if (freeMatrixIndices.isEmpty()) {
			increaseMatrixCapacity();
		}
		try {
			int index = freeMatrixIndices.pop();
			allocatedMatrixIndices[index] = true;
			return index;
		} catch (Queue.Underflow ex) {
			throw new GeomCalcException("Fatal internal error: too many matrices have been allocated.");
		}
	}

	synchronized public static int newMatrix(float[] values) throws GeomCalcException {
		if (freeMatrixIndices.isEmpty()) {
			increaseMatrixCapacity();
		}
		try {
			int index = freeMatrixIndices.pop();
			allocatedMatrixIndices[index] = true;
			// values must hold at least 16 floats. Only the first 16 are copied.
			System.arraycopy(values, 0, matrices[index], 0, 16);
			return index;
		} catch (Queue.Underflow ex) {
			throw new GeomCalcException("Fatal internal error: too many matrices have been allocated.");
		}
	}

	/**
	 * Deleting 0 is a no-op. Deleting a matrix twice fails in checkAllocatedMatrix before the
	 * push.
	 */
	synchronized public static void deleteMatrix(int index) throws GeomCalcException {
		if (index==0) {
			return; // nothing needs to be done: the null matrix is already deleted.
		}
		checkAllocatedMatrix(index);
		try {
			freeMatrixIndices.push(index);
			allocatedMatrixIndices[index] = false;
		} catch (Queue.Overflow ex) {
			throw new GeomCalcException("Fatal internal error: inconsistency.");
		}
	}

	/**
	 * Returns the internal float[16] array representing the
	 * matrix with index ID //index//.
	 */
	public static float[] getMatrix(int index) {
		return matrices[index];
	}

	/**
	 * Returns a new float[16] array containing the elements of the
	 * matrix with index ID (or index) //index//.
	 */
	public static float[] getMatrixAsArray(int index) {
		float[] values = new float[16];
		System.arraycopy(matrices[index], 0, values, 0, 16);
		return values;
	}

	/**
	 * Changes matrix //index// to identity.
	 */
	public static void setIdentity(int index) throws GeomCalcException {
		checkAllocatedMatrix(index);
		float[] matrix = matrices[index];
		matrix[0] = 1f;
		matrix[1] = 0f;
		matrix[2] = 0f;
		matrix[3] = 0f;
		matrix[4] = 0f;
		matrix[5] = 1f;
		matrix[6] = 0f;
		matrix[7] = 0f;
		matrix[8] = 0f;
		matrix[9] = 0f;
		matrix[10] = 1f;
		matrix[11] = 0f;
		matrix[12] = 0f;
		matrix[13] = 0f;
		matrix[14] = 0f;
		matrix[15] = 1f;
	}

	/**
	 * Changes the matrix //matrix// to identity.
	 */
	public static void setIdentity(float[] matrix) {
		matrix[0] = 1f;
		matrix[1] = 0f;
		matrix[2] = 0f;
		matrix[3] = 0f;
		matrix[4] = 0f;
		matrix[5] = 1f;
		matrix[6] = 0f;
		matrix[7] = 0f;
		matrix[8] = 0f;
		matrix[9] = 0f;
		matrix[10] = 1f;
		matrix[11] = 0f;
		matrix[12] = 0f;
		matrix[13] = 0f;
		matrix[14] = 0f;
		matrix[15] = 1f;
	}

	/**
	 * Changes the matrix //matrix// to identity.
	 */
	public static void setIdentity(double[] matrix) {
		matrix[0] = 1.0;
		matrix[1] = 0.0;
		matrix[2] = 0.0;
		matrix[3] = 0.0;
		matrix[4] = 0.0;
		matrix[5] = 1.0;
		matrix[6] = 0.0;
		matrix[7] = 0.0;
		matrix[8] = 0.0;
		matrix[9] = 0.0;
		matrix[10] = 1.0;
		matrix[11] = 0.0;
		matrix[12] = 0.0;
		matrix[13] = 0.0;
		matrix[14] = 0.0;
		matrix[15] = 1.0;
	}

	/**
	 * Changes matrix //index// to the values of the array //values//.
	 */
	public static void setMatrix(int index, float[] values) throws GeomCalcException {
		checkAllocatedMatrix(index);
		System.arraycopy(values, 0, matrices[index], 0, 16);
	}

	/**
	 * Changes a row of a matrix to the elements of a vector.
	 */
	public static void setMatrixRow(int matrixIndex, int row, int vectorIndex) {
		float[] matrix = matrices[matrixIndex];
		float[] vector = vectors[vectorIndex];
		matrix[4*row] = vector[0];
		matrix[4*row+1] = vector[1];
		matrix[4*row+2] = vector[2];
	}

	/**
	 * Sets a matrix from three row vectors, with no translation part.
	 */
	public static void setRowVectorSystem(int index, int xAxisVectorIndex, int yAxisVectorIndex, int zAxisVectorIndex) {
		float[] matrix = matrices[index];
		matrix[0] = vectors[xAxisVectorIndex][0];
		matrix[1] = vectors[xAxisVectorIndex][1];
		matrix[2] = vectors[xAxisVectorIndex][2];
		matrix[3] = 0f;
		matrix[4] = vectors[yAxisVectorIndex][0];
		matrix[5] = vectors[yAxisVectorIndex][1];
		matrix[6] = vectors[yAxisVectorIndex][2];
		matrix[7] = 0f;
		matrix[8] = vectors[zAxisVectorIndex][0];
		matrix[9] = vectors[zAxisVectorIndex][1];
		matrix[10] = vectors[zAxisVectorIndex][2];
		matrix[11] = 0f;
		matrix[12] = 0f;
		matrix[13] = 0f;
		matrix[14] = 0f;
		matrix[15] = 1f;
	}

	/**
	 * Computes the adjugate of the upper-left 3x3 part of a matrix into a new matrix.
	 * This equals the inverse when the determinant is 1 (e.g. rotations).
	 */
	public static int invertMatrix(int index) throws GeomCalcException {
		int newIndex = newMatrix();
		// The identity is set first because newMatrix does not clear recycled slots. This leaves
		// the translation row at 0 and element 15 at 1.
		setIdentity(newIndex);
		float m11 = matrices[index][0];
		float m12 = matrices[index][1];
		float m13 = matrices[index][2];
		float m21 = matrices[index][4];
		float m22 = matrices[index][5];
		float m23 = matrices[index][6];
		float m31 = matrices[index][8];
		float m32 = matrices[index][9];
		float m33 = matrices[index][10];
		// Adjugate of the 3x3 block. For the identity it is the identity. For a scale of 2 on
		// every axis it is a scale of 4, not 0.5, because nothing divides by the determinant.
		matrices[newIndex][0] = m22*m33-m23*m32;
		matrices[newIndex][1] = m32*m13-m12*m33;
		matrices[newIndex][2] = m12*m23-m22*m13;
		matrices[newIndex][4] = m23*m31-m21*m33;
		matrices[newIndex][5] = m11*m33-m13*m31;
		matrices[newIndex][6] = m21*m13-m11*m23;
		matrices[newIndex][8] = m21*m32-m22*m31;
		matrices[newIndex][9] = m12*m31-m11*m32;
		matrices[newIndex][10] = m11*m22-m12*m21;
		return newIndex;
	}

	/**
	 * Computes the adjugate of the upper-left 3x3 part of a matrix into matrix //newIndex//.
	 * This equals the inverse when the determinant is 1 (e.g. rotations).
	 */
	public static void invertMatrix(int index, int newIndex) throws GeomCalcException {
		setIdentity(newIndex);
		float m11 = matrices[index][0];
		float m12 = matrices[index][1];
		float m13 = matrices[index][2];
		float m21 = matrices[index][4];
		float m22 = matrices[index][5];
		float m23 = matrices[index][6];
		float m31 = matrices[index][8];
		float m32 = matrices[index][9];
		float m33 = matrices[index][10];
		matrices[newIndex][0] = m22*m33-m23*m32;
		matrices[newIndex][1] = m32*m13-m12*m33;
		matrices[newIndex][2] = m12*m23-m22*m13;
		matrices[newIndex][4] = m23*m31-m21*m33;
		matrices[newIndex][5] = m11*m33-m13*m31;
		matrices[newIndex][6] = m21*m13-m11*m23;
		matrices[newIndex][8] = m21*m32-m22*m31;
		matrices[newIndex][9] = m12*m31-m11*m32;
		matrices[newIndex][10] = m11*m22-m12*m21;
	}

	/**
	 * Adds up two matrices.
	 */
	public static void increaseMatrix(int targetMatrixIndex, int sourceMatrixIndex) {
		for (int i=0; i<16; i++) {
			matrices[targetMatrixIndex][i] += matrices[sourceMatrixIndex][i];
		}
	}

	/**
	 * Subtracts a matrix from another.
	 */
	public static void decreaseMatrix(int targetMatrixIndex, int sourceMatrixIndex) {
		for (int i=0; i<16; i++) {
			matrices[targetMatrixIndex][i] -= matrices[sourceMatrixIndex][i];
		}
	}

	/**
	 * Multiplies two matrices.
	 * Matrices are represented as one-dimensional arrays of 16 elements. The results
	 * are written into another, already allocated, 16 elements long array. All arrays
	 * must have a length of 16.
	 * @param result out-parameter array where the result will be written
	 */
	public static void multMatrix(int index1, int index2, float[] result) {
		multMatrix(matrices[index1], matrices[index2], result);
	}

	/**
	 * Multiplies two matrices.
	 * Matrices are represented as one-dimensional arrays of 16 elements. The results
	 * are written into another, already allocated, 16 elements long array. All arrays
	 * must have a length of 16.
	 * @param result out-parameter array where the result will be written
	 */
	public static void multMatrix(float[] matrix1, float[] matrix2, float[] result) {
		for (int i=0; i<4; i++) {
			for (int j=0; j<4; j++) {
				// Row-major: element (i,j) is row i of matrix1 times column j of matrix2, so a row
				// vector multiplied by the product gets matrix1 applied first.
				result[i*4+j] = 0f;
				for (int k=0; k<4; k++) {
					result[i*4+j] += matrix1[i*4+k]*matrix2[k*4+j];
				}
			}
		}
	}

	/**
	 * Multiplies a matrix by a scalar.
	 */
	public static void scaleMatrix(int index, float scaleFactor) {
		for (int i=0; i<16; i++) {
			matrices[index][i] *= scaleFactor;
		}
	}

	/**
	 * Transposes a matrix.
	 */
	public static void transposeMatrix(int index) {
		float[] matrix = matrices[index];
		float m11 = matrix[1];
		matrix[1] = matrix[4];
		matrix[4] = m11;
		m11 = matrix[2];
		matrix[2] = matrix[8];
		matrix[8] = m11;
		m11 = matrix[3];
		matrix[3] = matrix[12];
		matrix[12] = m11;
		m11 = matrix[6];
		matrix[6] = matrix[9];
		matrix[9] = m11;
		m11 = matrix[7];
		matrix[7] = matrix[13];
		matrix[13] = m11;
		m11 = matrix[11];
		matrix[11] = matrix[14];
		matrix[14] = m11;
	}

	/**
	 * Row vector times the full 4x4 matrix into a new vector. w is included and is not divided
	 * out.
	 */
	public static int multiplyVectorWithMatrix(int vectorIndex, int matrixIndex) throws GeomCalcException {
		int newIndex = newVector();
		float[] vector = vectors[vectorIndex];
		float[] matrix = matrices[matrixIndex];
		vectors[newIndex][0] = vector[0]*matrix[0] + vector[1]*matrix[4] + vector[2]*matrix[8] + vector[3]*matrix[12];
		vectors[newIndex][1] = vector[0]*matrix[1] + vector[1]*matrix[5] + vector[2]*matrix[9] + vector[3]*matrix[13];
		vectors[newIndex][2] = vector[0]*matrix[2] + vector[1]*matrix[6] + vector[2]*matrix[10] + vector[3]*matrix[14];
		vectors[newIndex][3] = vector[0]*matrix[3] + vector[1]*matrix[7] + vector[2]*matrix[11] + vector[3]*matrix[15];
		return newIndex;
	}

	/**
	 * Treats w as 1 and adds the translation row directly. The new vector's w stays 1, as
	 * newVector set it.
	 */
	public static int multiplyVectorWithMatrix(int vectorIndex, float[] matrix) throws GeomCalcException {
		int newIndex = newVector();
		float[] vector = vectors[vectorIndex];
		vectors[newIndex][0] = vector[0]*matrix[0] + vector[1]*matrix[4] + vector[2]*matrix[8] + matrix[12];
		vectors[newIndex][1] = vector[0]*matrix[1] + vector[1]*matrix[5] + vector[2]*matrix[9] + matrix[13];
		vectors[newIndex][2] = vector[0]*matrix[2] + vector[1]*matrix[6] + vector[2]*matrix[10] + matrix[14];
		return newIndex;
	}

	/**
	 * Changes vectorIndex in place through a temporary vector, because the source values are read
	 * while the result is being written.
	 */
	public static void multVectorWithMatrix(int vectorIndex, int matrixIndex) throws GeomCalcException {
		int newIndex = newVector();
		float[] vector = vectors[vectorIndex];
		float[] matrix = matrices[matrixIndex];
		vectors[newIndex][0] = vector[0]*matrix[0] + vector[1]*matrix[4] + vector[2]*matrix[8] + vector[3]*matrix[12];
		vectors[newIndex][1] = vector[0]*matrix[1] + vector[1]*matrix[5] + vector[2]*matrix[9] + vector[3]*matrix[13];
		vectors[newIndex][2] = vector[0]*matrix[2] + vector[1]*matrix[6] + vector[2]*matrix[10] + vector[3]*matrix[14];
		vectors[newIndex][3] = vector[0]*matrix[3] + vector[1]*matrix[7] + vector[2]*matrix[11] + vector[3]*matrix[15];
		// Perspective divide: with w = 2, (2,4,6,2) becomes (1,2,3,1). When w is 0 the result is
		// kept unscaled, with w left at 0.
		if (vectors[newIndex][3]!=0.0f) {
			vectors[newIndex][0] /= vectors[newIndex][3];
			vectors[newIndex][1] /= vectors[newIndex][3];
			vectors[newIndex][2] /= vectors[newIndex][3];
			vectors[newIndex][3] = 1f;
		}
		// The temporary row has length 4, so setVector copies its w as well. vectorIndex must be
		// allocated, because setVector checks it.
		setVector(vectorIndex, vectors[newIndex]);
		deleteVector(newIndex);
	}

	public static void multVectorWithMatrix(int vectorIndex, float[] matrix) throws GeomCalcException {
		int newIndex = newVector();
		float[] vector = vectors[vectorIndex];
		vectors[newIndex][0] = vector[0]*matrix[0] + vector[1]*matrix[4] + vector[2]*matrix[8] + matrix[12];
		vectors[newIndex][1] = vector[0]*matrix[1] + vector[1]*matrix[5] + vector[2]*matrix[9] + matrix[13];
		vectors[newIndex][2] = vector[0]*matrix[2] + vector[1]*matrix[6] + vector[2]*matrix[10] + matrix[14];
		// The temporary's w is still 1 from newVector, so the target ends up with w = 1.
		setVector(vectorIndex, vectors[newIndex]);
		deleteVector(newIndex);
	}

	/**
	 * Rotates a vector.
	 */
	public static void rotateX(float[] vector, double sin, double cos) {
		// Works in double and writes back as float. For example, with sin = 1 and cos = 0, (y,z) =
		// (1,0) becomes (0,-1).
		double vertical = cos*vector[1] + sin*vector[2];
		double horizontal = -sin*vector[1] + cos*vector[2];
		vector[1] = (float) vertical;
		vector[2] = (float) horizontal;
	}

	/**
	 * Rotates a vector.
	 */
	public static void rotateY(float[] vector, double sin, double cos) {
		double horizontal = cos*vector[0] - sin*vector[2];
		double vertical = sin*vector[0] + cos*vector[2];
		vector[0] = (float) horizontal;
		vector[2] = (float) vertical;
	}

	/**
	 * Rotates a vector.
	 */
	public static void rotateZ(float[] vector, double sin, double cos) {
		double horizontal = cos*vector[0] + sin*vector[1];
		double vertical = -sin*vector[0] + cos*vector[1];
		vector[0] = (float) horizontal;
		vector[1] = (float) vertical;
	}

	/**
	 * Rotates a vector A by rotating it along an axis.
	 */
	public static void rotate(int indexA, float sin, float cos, float cosm, int indexAxis) {
		int matrix = newMatrix();
		float[] matrixValues = matrices[matrix];
		float[] vector = vectors[indexAxis];
		matrixValues[0] = cosm*vector[0]*vector[0] + cos;
		matrixValues[1] = cosm*vector[0]*vector[1] + sin*vector[2];
		matrixValues[2] = cosm*vector[0]*vector[2] - sin*vector[1];
		matrixValues[4] = cosm*vector[0]*vector[1] - sin*vector[2];
		matrixValues[5] = cosm*vector[1]*vector[1] + cos;
		matrixValues[6] = cosm*vector[1]*vector[2] + sin*vector[0];
		matrixValues[8] = cosm*vector[0]*vector[2] + sin*vector[1];
		matrixValues[9] = cosm*vector[1]*vector[2] - sin*vector[0];
		matrixValues[10] = cosm*vector[2]*vector[2] + cos;
		// Only the 3x3 block and element 15 are written. The other elements keep whatever the
		// recycled slot held.
		matrixValues[15] = 1f;
		multVectorWithMatrix(indexA, matrix);
		deleteMatrix(matrix);
	}

	/**
	 * Returns a rotation matrix about an axis.
	 */
	public static int getRotationMatrix(float sin, float cos, float cosm, int indexAxis) {
		int matrix = newMatrix();
		float[] matrixValues = matrices[matrix];
		float[] vector = vectors[indexAxis];
		matrixValues[0] = cosm*vector[0]*vector[0] + cos;
		matrixValues[1] = cosm*vector[0]*vector[1] + sin*vector[2];
		matrixValues[2] = cosm*vector[0]*vector[2] - sin*vector[1];
		matrixValues[4] = cosm*vector[0]*vector[1] - sin*vector[2];
		matrixValues[5] = cosm*vector[1]*vector[1] + cos;
		matrixValues[6] = cosm*vector[1]*vector[2] + sin*vector[0];
		matrixValues[8] = cosm*vector[0]*vector[2] + sin*vector[1];
		matrixValues[9] = cosm*vector[1]*vector[2] - sin*vector[0];
		matrixValues[10] = cosm*vector[2]*vector[2] + cos;
		matrixValues[15] = 1f;
		return matrix;
	}

	/**
	 * Rotates a vector.
	 */
	public static void rotateX(int vectorIndex, double sin, double cos) {
		double vertical = cos*vectors[vectorIndex][1] + sin*vectors[vectorIndex][2];
		double horizontal = -sin*vectors[vectorIndex][1] + cos*vectors[vectorIndex][2];
		vectors[vectorIndex][1] = (float) vertical;
		vectors[vectorIndex][2] = (float) horizontal;
	}

	/**
	 * Rotates a vector.
	 */
	public static void rotateY(int vectorIndex, double sin, double cos) {
		double horizontal = cos*vectors[vectorIndex][0] - sin*vectors[vectorIndex][2];
		double vertical = sin*vectors[vectorIndex][0] + cos*vectors[vectorIndex][2];
		vectors[vectorIndex][0] = (float) horizontal;
		vectors[vectorIndex][2] = (float) vertical;
	}

	/**
	 * Rotates a vector.
	 */
	public static void rotateZ(int vectorIndex, double sin, double cos) {
		double horizontal = cos*vectors[vectorIndex][0] + sin*vectors[vectorIndex][1];
		double vertical = -sin*vectors[vectorIndex][0] + cos*vectors[vectorIndex][1];
		vectors[vectorIndex][0] = (float) horizontal;
		vectors[vectorIndex][1] = (float) vertical;
	}

	///////////// PRIVATE HANDLING METHODS ////////////////

	/**
	 * Returns the count of allocated vector indices.
	 */
	private static int getFreeVectorIndexCount() {
		int count = 0;
		for (int i=0; i<allocatedVectorIndices.length; i++) {
			if (allocatedVectorIndices[i]) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the count of allocated vector indices.
	 */
	private static int getUsedVectorIndexCount() {
		return getFreeVectorIndexCount();
	}

	/**
	 * Increases the vector capacity when all vectors are allocated.
	 */
	private static void increaseVectorCapacity() {
		try {
			// The capacity is taken from the queue, so the queue, the flags and the pool all grow
			// to the same size.
			vectorCapacity = freeVectorIndices.increaseCapacity();
			boolean[] newAllocatedVectorIndices = new boolean [vectorCapacity];
			System.arraycopy(allocatedVectorIndices, 0, newAllocatedVectorIndices, 0, allocatedVectorIndices.length);
			allocatedVectorIndices = newAllocatedVectorIndices;
			float[][] expandedVectors =  new float [vectorCapacity][4];
			// Copies row references, not values, so arrays handed out earlier by getVector remain
			// the live rows.
			System.arraycopy(vectors, 0, expandedVectors, 0, vectors.length);
			vectors = expandedVectors;
		} catch (Exception ex) {
			throw new RuntimeException("Internal Fatal Error: " + ex);
		}
	}

	/**
	 * Increases the matrix capacity when all matrices are allocated.
	 */
	private static void increaseMatrixCapacity() {
		try {
			matrixCapacity = freeMatrixIndices.increaseCapacity();
			boolean[] newAllocatedMatrixIndices = new boolean [matrixCapacity];
			System.arraycopy(allocatedMatrixIndices, 0, newAllocatedMatrixIndices, 0, allocatedMatrixIndices.length);
			allocatedMatrixIndices = newAllocatedMatrixIndices;
			float[][] expandedMatrices =  new float [matrixCapacity][16];
			// Copies row references, so arrays returned earlier by getMatrix stay attached to the
			// pool.
			System.arraycopy(matrices, 0, expandedMatrices, 0, matrices.length);
			matrices = expandedMatrices;
		} catch (Exception ex) {
			throw new RuntimeException("Internal Fatal Error: " + ex);
		}
	}

	/**
	 * Tests whether a vector index has been created by newVector.
	 * @throws GeomCalcException if the index has not been allocated.
	 */
	private static void checkAllocatedVector(int index) throws GeomCalcException {
		if (!allocatedVectorIndices[index]) {
			throw new GeomCalcException("Fatal internal error: vector "+index+" is not allocated.");
		}
	}

	/**
	 * Tests whether a matrix index has been created by newMatrix.
	 * @throws GeomCalcException if the index has not been allocated.
	 */
	private static void checkAllocatedMatrix(int index) throws GeomCalcException {
		if (!allocatedMatrixIndices[index]) {
			throw new GeomCalcException("Fatal internal error: matrix "+index+" is not allocated.");
		}
	}

	///////////// NESTED CLASSES /////////////////////////

	public static class GeomTransformations {

		/**
		 * @return a new unit vector perpendicular to the line passing through //indexA// and //indexB//,
		 * pointing from that line towards the point //indexC//.
		 */
		public static int linePerpendicularToLineInPlane(int indexA, int indexB, int indexC) {
			int vector = sub(indexB, indexA);
			// Normalized so that the dot product below is the length of AC's projection on AB.
			normalize(vector);
			int vector2 = sub(indexC, indexA);
			// Projection of AC onto the AB direction. For A=(0,0,0), B=(2,0,0), C=(1,1,0) it is
			// (1,0,0).
			int shortVector = mult(vector, dot(vector2, vector));
			// foot of the perpendicular from C on line AB
			int intersect = add(indexA, shortVector);
			// In the example above this is C - (1,0,0) = (0,1,0), which is already of unit length.
			int result = sub(indexC, intersect);
			normalize(result);
			deleteVector(intersect);
			deleteVector(vector);
			deleteVector(vector2);
			deleteVector(shortVector);
			return result;
		}

		/**
		 * Computes the axis and angle of the rotation turning vector A into vector B.
		 * The angle is only correct for unit vectors.
		 * @param indexA index of vector A
		 * @param indexB index of vector B
		 * @param angle returned value of the rotation angle in degree
		 * @param deltaXYZ returned index of the rotation axis vector
		 */
		public static void howtoRotateAtoGetB(int indexA, int indexB, double[] angle, int[] deltaXYZ) {
			// The axis written into deltaXYZ[0] is a new vector owned by the caller. For parallel
			// A and B the cross product is zero and stays zero after normalize.
			deltaXYZ[0] = cross(indexA, indexB);
			normalize(deltaXYZ[0]);
			// acos of a dot product outside [-1, 1] gives NaN. For unit vectors at 90 degrees, the
			// dot product 0 gives 90.
			angle[0] = Math.acos(dot(indexA, indexB))*180.0/Math.PI;
		}
	}
}
