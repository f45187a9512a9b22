package beldetia.marvin.modelling.edit;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;

public class Mirror {

	private static final boolean wantArrows = false;
	
	
	public static double ZERO_LIMIT = 0.0001;
	
	
	/**
	 *  Gets all 3 coordinates from MolAtom
	 *  
	 *	@return									double[3] with x, y, z coordinates
	 */
	private static double[] molAtom2crd(MolAtom atom){
		double[] result = new double[3];
		
		result[0] = atom.getX();
		result[1] = atom.getY();
		result[2] = atom.getZ();
		
		return result;
	}
	/**
	 *  Sets all 3 coordinates to MolAtom
	 *  
	 *	@param  coords							array of double[3] with x, y, z coordinates
	 */
	private static void crd2molAtom(double[] coords, MolAtom atom){
		atom.setXYZ(coords[0], coords[1], coords[2]);
	}
	
	/**
	 * Performs mirror operation in given graph to a given point
	 */
	private static void mirror(MoleculeGraph graph, double[] crd){
		MolGeom.mul(crd, 2.0);
		
		MolAtom a;
		double[] acrd;
		
		for (int i = 0; i < graph.getAtomCount(); i++){
			a = graph.getAtom(i);
			acrd = molAtom2crd(a);
			
			MolGeom.minusVec(crd, acrd, acrd);
			
			crd2molAtom(acrd, a);
		}
	}
	
	/**
	 * Performs mirror operation in given graph toward a given atom
	 */
	public static void mirror(MoleculeGraph graph, MolAtom atom) {
		mirror(graph, molAtom2crd(atom));
	}
	
	/**
	 * Performs mirror operation on given graph
	 * Mirrored part is toward center of geometry
	 */
	public static void mirror(MoleculeGraph graph) {
		// Returns early on an empty graph, which would otherwise divide by zero when averaging.
		if (graph.getAtomCount() == 0) return;
		
		double[] cog = new double[3];
		
		for(int i = 0; i < graph.getAtomCount(); i++){
			MolGeom.plusVec(cog, molAtom2crd(graph.getAtom(i)), cog);
		}
		// Centre of geometry; for example atoms at x=0 and x=2 give 1, and after mirroring they
		// sit at 2 and 0.
		MolGeom.mul(cog, 1.0 / graph.getAtomCount());
		
		mirror(graph, cog);
	}
	
	/**
	 * Performs mirror operation in given graph to a given plane
	 * 
	 * Second argument MolAtom[] atoms should have a length of 3 
	 * and MolAtoms define the mirror plane
	 */
	public static void mirror(MoleculeGraph graph, MolAtom[] atoms) {
		
		int i, N;
		
		double[] normalA = new double[3];
		double[] normalV = new double[3];
		double d, dl, dr;

		double[][] del2 = new double[3][];
		del2[0] = molAtom2crd(atoms[0]);
		del2[1] = molAtom2crd(atoms[1]);
		del2[2] = molAtom2crd(atoms[2]);
		
		double[] vect1 = new double[3];
		double[] vect2 = new double[3];
		
		double[] relative;
		
		/*
		 *  plane normals of both orientations
		 */

		MolGeom.minusVec(del2[1], del2[0], vect1);
		MolGeom.minusVec(del2[2], del2[0], vect2);
		
		MolGeom.getVector3D(vect1, vect2, normalA);
		MolGeom.normalize(normalA);

		MolGeom.getVector3D(vect2, vect1, normalV);
		MolGeom.normalize(normalV);
		
		N = graph.getAtomCount();

		for (i = 0; i < N; i++) {
			/*
			 * get atom coordinates to be transformed as an array
			 */
			relative = molAtom2crd(graph.getAtom(i));
			MolGeom.minusVec(relative, del2[0], relative);
			
			// The normal nearer to the atom's relative position points to the atom's side of the
			// plane.
			dl = MolGeom.getDistSq(normalA, relative);
			dr = MolGeom.getDistSq(normalV, relative);

			/*
			 * near - normal on the atom's side, far - the opposite normal
			 */
			double[] near = normalA;
			double[] far = normalV;

			if (dl > dr) {
				near = normalV;
				far = normalA;
			}

			// d is the distance from the plane along the near normal; placing it along the
			// opposite normal reflects the point.
			d = MolGeom.dot3D(near, relative);

			/*
			 * mirrored normal component
			 */
			double[] mirrored = MolGeom.arrayCopy(far);
			MolGeom.mul(mirrored, d);

			// Atoms within ZERO_LIMIT of the plane are left unchanged, which also avoids a
			// near-zero cross product in the in-plane step.
			if (Math.abs(d) < ZERO_LIMIT) {
				/*
				 * The point is very close to the plane
				 */
				continue;
			}

			/*
			 * perp - perpendicular vector
			 */
			double[] perp = new double[3];
			MolGeom.getVector3D(near, relative, perp);
			
			/*
			 * inPlane - in-plane component of the relative vector
			 */
			double[] inPlane = new double[3];
			// (near x relative) x near lies in the plane; projecting relative onto it gives the
			// in-plane part that the mirror keeps.
			MolGeom.getVector3D(perp, near, inPlane);
			MolGeom.normalize(inPlane);
			MolGeom.mul(inPlane, MolGeom.dot3D(inPlane, relative));

			/*
			 * result - the mirrored position
			 */
			double[] result = new double[3];
			MolGeom.plusVec(inPlane, mirrored, result);
			// Offsets were relative to the first plane atom, so it is added back to get absolute
			// coordinates.
			MolGeom.plusVec(del2[0], result, result);
			
			graph.getAtom(i).setXYZ(result[0], result[1], result[2]);
		}
	}
	
	private static MPolyline arrow(double[] begin, double[] end, Color colB) {
		MPoint a = new MPoint(begin[0], begin[1], begin[2]);
		MPoint b = new MPoint(end[0], end[1], end[2]);

		MPolyline arrow = new MPolyline(a, b, colB, colB);
		arrow.setArrow(true);
		
		arrow.setArrowLength(MPolyline.HEAD, 0.3);
		arrow.setArrowWidth(MPolyline.HEAD, 0.2);
		
		return arrow;
	}
}
