/*
 * Rotates 3D points with a matrix built from three Euler angles about x, y and z. setEulerXYZ
 * fills the matrix, and rotate then applies it.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

class EulerRotate implements RotationByAngles {

	Matrix3x3 matrix;

	public EulerRotate() {
		matrix = new Matrix3x3();
	}

	public void setEulerXYZ(double alfa, double beta, double gamma) {
		double c1 = MolGeom.cos(alfa);
		double s1 = MolGeom.sin(alfa);
		double c2 = MolGeom.cos(beta);
		double s2 = MolGeom.sin(beta);
		double c3 = MolGeom.cos(gamma);
		double s3 = MolGeom.sin(gamma);

		// Read row by row, the nine entries form Rz(gamma)·Ry(beta)·Rx(alfa), so a point is turned
		// about x first, then y, then z.
		matrix.setParams(c2 * c3,
						s2 * s1 * c3 - c1 * s3,
						s2 * c1 * c3 + s1 * s3,
						c2 * s3,
						s1 * s2 * s3 + c1 * c3,
						c1 * s2 * s3 - s1 * c3,
						-s2,
						c2 * s1,
						c2 * c1);
	}

	public double[] rotate(double[] point) {
		return matrix.mulAndWriteBack(point);
	}
}
