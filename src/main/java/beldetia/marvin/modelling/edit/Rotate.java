package beldetia.marvin.modelling.edit;

import beldetia.marvin.alignment.Quaternion;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * A class to rotate a molecule (or its substructure)
 * over an arbitrary axis defined by 2 points. User should set 
 * <ul>
 * <li>this two axis points (<code>setAxisPoint1</code> and <code>setAxisPoint2</code>)</li> 
 * <li>the molecule graph to rotate (with <code>setMoleculeToRotate</code>)</li>
 * <li>perform rotation by the angle in radians <code>rotate(double angle)</code>.</li>
 * </ul>
 * When rotate() returns the atoms of the set molecule are rotated in place, 
 * the result is also given by <code>getRotatedMolecule()</code>
 * <p>
 * Thus code snippets like the following:
 * <p>
 * <code>
 * rotator.setAxisPoint1(x, y ,z);<br>
 * rotator.setAxisPoint2(new DPoint3(x, y, z));<br>
 * rotator.setMoleculeToRotate(graph);<br>
 * rotator.rotate(3.14 / 2.);
 * </code>
 * <p>
 * will rotate the atoms of graph around an axis that is defined by two given points
 * with 90 degree.
 */
public class Rotate {

	
	public static int ROTATE_ALL_FRAGMENTS = -1;
	
	
	private double x1, y1, z1;
	private double x2, y2, z2;
	
	private MoleculeGraph molecule;
	
	private Quaternion q;
	
	private boolean wasRotated = false;
	

	/*
	 * Keeps a flat copy of the coordinates after each rotation
	 */
	private Visualizer visualizer;
	
	private void show() {
		if(visualizer != null){
			visualizer.show();
		}
	}
	
	private class Visualizer {
		double[] crdAll;
		public Visualizer() {
			Molecule m2 = new Molecule();
			// The copy is used only to size the buffer, three doubles per atom; show() then fills
			// it from the live molecule.
			molecule.clonecopy(m2);
			crdAll = new double[m2.getAtomCount() * 3];
		}
		public void show(){
			int k = 0;
			for(int atomi = 0; atomi < molecule.getAtomCount(); atomi++){
				crdAll[k++] = molecule.getAtom(atomi).getX();
				crdAll[k++] = molecule.getAtom(atomi).getY();
				crdAll[k++] = molecule.getAtom(atomi).getZ();
			}
		}
	}

	
	
	public Rotate() {
		q = new Quaternion();
	}

	/**
	 * Sets first axis definer point.
	 * 
	 * <p>
	 * To perform rotation this, an other axis and rotated part of the molecule 
	 * must be set too.
	 * 
	 * @param point1
	 */
	public void setAxisPoint1(DPoint3 point1) {
		// Every setter clears wasRotated, so getRotatedMolecule throws until rotate runs again
		// with the new settings.
		this.setAxisPoint1(point1.x, point1.y, point1.z);
		wasRotated = false;
	}
	/**
	 * Sets second axis definer point.
	 * 
	 * <p>
	 * To perform rotation this, an other axis and rotated part of the molecule 
	 * must be set too.
	 * 
	 * @param point2
	 */
	public void setAxisPoint2(DPoint3 point2) {
		this.setAxisPoint2(point2.x, point2.y, point2.z);
		wasRotated = false;
	}
	
	
	/**
	 * Sets first axis definer point.
	 * 
	 * <p>
	 * To perform rotation this, an other axis and rotated part of the molecule 
	 * must be set too.
	 * 
	 * @param a1
	 */
	public void setAxisPoint1(MolAtom a1) {
		this.setAxisPoint1(a1.getX(), a1.getY(), a1.getZ());
		wasRotated = false;
	}
	/**
	 * Sets second axis definer point.
	 * 
	 * <p>
	 * To perform rotation this, an other axis and rotated part of the molecule 
	 * must be set too.
	 * 
	 * @param a2
	 */
	public void setAxisPoint2(MolAtom a2) {
		this.setAxisPoint2(a2.getX(), a2.getY(), a2.getZ());
		wasRotated = false;
	}

	/**
	 * Sets first axis definer point.
	 * 
	 * <p>
	 * To perform rotation this, an other axis and rotated part of the molecule 
	 * must be set too.
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setAxisPoint1(double x, double y, double z) {
		this.x1 = x;
		this.y1 = y;
		this.z1 = z;
		wasRotated = false;
	}
	
	/**
	 * Sets second axis definer point.
	 * 
	 * <p>
	 * To perform rotation this, an other axis and rotated part of the molecule 
	 * must be set too.
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setAxisPoint2(double x, double y, double z) {
		this.x2 = x;
		this.y2 = y;
		this.z2 = z;
		wasRotated = false;
	}

	
	/**
	 * Sets the molecule to rotate.
	 * 
	 * <p>
	 * To perform rotation the axis points must be set too.
	 * 
	 * @param molecule
	 */
	public void setMoleculeToRotate(MoleculeGraph molecule) {
		this.molecule = molecule;
		wasRotated = false;
	}
	
	
	
	
	
	
	/**
	 * Performs rotation on the molecule by given angle around setted axis points (Quaternion based).
	 * 
	 * <p>
	 * If you would like to get the results, see <code>getRotatedMolecule()</code>
	 *
	 * @param angle  the angle of rotation in radiane
	 * 
	 * @throws UnsupportedOperationException        if either axis or molecule was not setted correctly
	 */
	public void rotate(double angle) {
		
		// Axis points closer than 1e-5 give no usable direction; this also catches the default
		// when neither point was set, since both start at the origin.
		if(Math.sqrt((x1-x2) * (x1-x2) + (y1-y2) * (y1-y2) + (z1-z2) * (z1-z2)) < 1E-5){
			throw new UnsupportedOperationException("Axis points were not setted properly. Axis length < 1e-5");
		}
		
		if(molecule == null){
			throw new UnsupportedOperationException("Set either molecule or coordinates to rotate.");
		}
		
		//setup and use Quaternion class to perform rotation
		q.setAxisAndAngle(x2 - x1, y2 - y1, z2 - z1, angle);
		
		double[] coords = new double[3];
		
			// Atoms are rotated in place, so repeated calls add up: two calls with pi/4 give a
			// pi/2 rotation.
			for(int atomi = 0; atomi < molecule.getAtomCount(); atomi++){
				coords[0] = molecule.getAtom(atomi).getX() - x1;
				coords[1] = molecule.getAtom(atomi).getY() - y1;
				coords[2] = molecule.getAtom(atomi).getZ() - z1;
				
				coords = q.rotate(coords);
				
				molecule.getAtom(atomi).setXYZ(coords[0] + x1, coords[1] + y1, coords[2] + z1);
			}
			
			// wasRotated is set only after every atom was moved, so an exception part way leaves
			// it false.
			show();
			wasRotated = true;
	}
	
	/**
	 * Gets the results of rotation
	 * 
	 * @return  the rotated molecule (not a copy)
	 */
	public MoleculeGraph getRotatedMolecule() {
		if(!wasRotated){
			throw new UnsupportedOperationException("Perform rotate(angle) method on the setted environment before getting coordinates");
		}
		
		return molecule;
	}
	
	
	
	/**
	 * Static method to perform rotation
	 * 
	 * @param crdToRotate  the molecule to rotate
	 * @param a1           first axis point
	 * @param a2           second axis point
	 * @param angle        the angle of rotation in radiane
	 */
	public static void rotate(MoleculeGraph crdToRotate, DPoint3 a1, DPoint3 a2, double angle) {
		try {
			Rotate transform = new Rotate();
			transform.setAxisPoint1(a1);
			transform.setAxisPoint2(a2);
			
			transform.setMoleculeToRotate(crdToRotate);
			
			transform.rotate(angle);
		} catch (UnsupportedOperationException ex) {
			throw new IllegalArgumentException(ex);
		}
	}
}
