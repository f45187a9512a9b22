/*
 * Paints the cells of an AtomGrid-sized color grid with per-element spheres, then lets a surface
 * take its vertex colors from those cells. The constructor copies the atom grid's origin, step and
 * size, and builds one voxel sphere template per entry of MoleculeComponent.elementList in that
 * element's CPK color. It then stores each molecule in turn in mc and calls placeSpheres, which
 * reads that field. Templates and placement both size the cube with getRadius on the same radius,
 * so template indexing matches the stamped cube.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.media.opengl.GL;

public class AtomTypeColorGrid
extends ColorGrid {

	/**
	 * Molecule currently being stamped; set by the constructor just before each placeSpheres call.
	 */
	MoleculeIterators.MoleculeInterface mc = null;
	AtomGrid atomGrid = null;
	private float[][][] atomSpheres=null;
	

	/**
	 * Maps an element number to its position in MoleculeComponent.elementList, which is also its
	 * index into atomSpheres.
	 */
	protected HashMap elementIndices=new HashMap(); // Integer elementNo to
													// Integer index
	protected double sas = 0;

	/**
	 * Reached implicitly by ChainTypeColorGrid's constructor, which sets up geometry itself; here
	 * elementIndices stays empty and atomSpheres stays null.
	 */
	public AtomTypeColorGrid() {
	}

	public AtomTypeColorGrid(ArrayList molecules, AtomGrid atomGrid,String surfaceType) {
	 	this.atomGrid = atomGrid;
		// Only the X step is read, so the same spacing is used on all three axes.
		step = this.atomGrid.getStepX();
		setStart(this.atomGrid.getStartX(), this.atomGrid.getStartY(), this.atomGrid.getStartZ());
		setSize(this.atomGrid.getSizeX(), this.atomGrid.getSizeY(), this.atomGrid.getSizeZ());

		// Only these two surface types widen every sphere by the probe radius; any other type
		// leaves sas at zero.
		if (surfaceType.equals("Solvent-accessible") || surfaceType.equals("Gaussian Cube")) {
			sas = this.atomGrid.getProbeRadius();
		}

		for (int i = 0; i < MoleculeComponent.elementList.length; ++i) {
			elementIndices.put(new Integer(MoleculeComponent.elementList[i]), new Integer(i));
		}

		atomSpheres = new float[MoleculeComponent.elementList.length][][];
		for (int i = 0; i < MoleculeComponent.elementList.length; ++i) {
			// Example: radius 1.7 plus sas 1.4 gives 3.1; at step 0.5, getRadius gives
			// round(6.2)+2 = 8, so this template is a 16-cell cube.
			double radius = PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[i]) + sas;
			atomSpheres[i] = createSphere(radius, Colors.getCPKColor(MoleculeComponent.elementList[i]));
		}
		
		Iterator iterator = molecules.iterator();
		while (iterator.hasNext()) {
			mc = (MoleculeIterators.MoleculeInterface)iterator.next();
			placeSpheres();
		}
	}


	/**
	 * Replaces ColorGrid.finalize with an empty body, so GeomCalc.deleteVector is not called on
	 * start here.
	 */
	public void finalize() {
	}

	/**
	 * Colors each vertex, in vertex order, from the grid cell nearest its position.
	 */
	public void coloringSurface(SurfaceComponent surface) {
		surface.coloring(true);
		
		for (int i = 0; i < surface.getVertexCount(); ++i) {
			byte[] color = getByte(surface.getVertexX(i),surface.getVertexY(i),surface.getVertexZ(i));
			// A vertex outside the grid gives null, and a cell no sphere reached stays black; both
			// take the surface's color3 instead.
			if (color==null || (color[0]==0 && color[1]==0 && color[2]==0)) {
				surface.putColor(surface.getColor3());
			}
			else {
				surface.putColor(color);
			}
		}
	}

	/**
	 * Turns a world radius into a cell count with two cells of margin; e.g. radius 1.7 at step 0.5
	 * gives round(3.4)+2 = 5.
	 */
	protected int getRadius(double radius) {
		return (int)Math.round(radius/getStep())+2;
	}
	
	
	/**
	 * Shows only the grid's sample points, all in white, with lighting off while they are drawn.
	 */
	public void drawGrid(GL gl) {

		gl.glDisable(GL.GL_LIGHTING);
		gl.glPointSize(2);
		gl.glBegin(GL.GL_POINTS); // states a list of points follows
		for (int k = 0; k < sizeZ; ++k) {
			for (int j = sizeY - 1; j >= 0; --j)
					for (int i = 0; i < sizeX; ++i) {
						gl.glColor3fv(Colors.whiteF, 0);
						gl.glVertex3dv(getCoordinates(i, j, k), 0);
					}
		}
		gl.glEnd();
		gl.glEnable(GL.GL_LIGHTING);
	}

	/**
	 * Builds a cube of side 2n, flattened as i*size*size+j*size+k, filling one octant of offsets
	 * and mirroring it into the other seven. Cells with squared offset up to n*n get the color;
	 * all others stay zero, which placeSphere treats as empty.
	 */
	protected float[][] createSphere(double radius,float[] color) {
		int n = getRadius(radius);
		int size = 2*n;
		int r2 = n*n;
		float[][] coords = new float[size*size*size][3];

		for (int i = 0; i < n; ++i) {
			int i2 = i*i;
			for (int j = 0; j < n; ++j) {
				int j2 = j*j;
				// j only grows, so once i*i+j*j exceeds n*n no larger j can fit either.
				if (j2+i2 > r2) {
					break;
				}

				for (int k = 0; k < n; ++k) {
					int len = j2+i2+(k*k);
					if (len <= r2) {
						float kerte = (float)(r2-len)/r2*2;
						if (kerte>1) {
							kerte = 1;
						}

						setCell(coords,size,n+i,n+j,n+k,color,kerte);
						setCell(coords,size,n+i,n+j,n-k,color,kerte);
						setCell(coords,size,n+i,n-j,n+k,color,kerte);
						setCell(coords,size,n+i,n-j,n-k,color,kerte);
						setCell(coords,size,n-i,n+j,n+k,color,kerte);
						setCell(coords,size,n-i,n+j,n-k,color,kerte);
						setCell(coords,size,n-i,n-j,n+k,color,kerte);
						setCell(coords,size,n-i,n-j,n-k,color,kerte);
					}
				}
			}
		}
		return coords;
	}

	/**
	 * Uses the same flattened index that placeSphere reads the template with.
	 */
	protected void setCell(float[][] coords,int size,int i,int j,int k,float[] color,float kerte) {
		coords[i*size*size+j*size+k][0] = color[0];
		coords[i*size*size+j*size+k][1] = color[1];
		coords[i*size*size+j*size+k][2] = color[2];
	}

	/**
	 * Resets the iterator before the loop and advances it after each atom is placed.
	 */
	private void placeSpheres() {
		MoleculeIterators.AtomIteratorInterface it = mc.getAtomIterator(true);
		it.reset();
		while (it.hasNext()) {
			int sphereIndex = getElementSphereIndex(it.getAtomType());
			// Recomputes the radius exactly as the template was built, so getRadius gives the
			// template's cell radius.
			double radius = PeriodicSystem.getVanDerWaalsRadius(it.getAtomType()) + sas;
			placeSphere(it.getX(),it.getY(),it.getZ(),atomSpheres[sphereIndex],radius);
			it.next();
		}
	}
	
	protected void placeSphere(double x,double y,double z,float[][] sphereCoords,double radius) {
		int r = getRadius(radius);
		int[] center = getGridCoords(x,y,z);
		placeSphere(center,sphereCoords,r);
	}

	protected void placeSphere(int[] center,float[][] sphereCoords,int r) {
		// Moves the center to the cube's low corner; this changes the caller's array.
		center[0] -= r;
		center[1] -= r;
		center[2] -= r;

		int size = 2*r;
		int size2 = (size*size);

		for (int x = 0; x < size; ++x) {
			for (int y = 0; y < size; ++y) {
				for (int z = 0; z < size; ++z) {
					float[] c = sphereCoords[x*size2+y*size+z];
					// Zero template cells lie outside the ball and are skipped.
					if (c[0]!=0 || c[1]!=0 || c[2]!=0) {
						float[] color = get(x+center[0],y+center[1],z+center[2]);
						// Null means the target cell is outside the grid, so spheres at the border
						// are clipped.
						if (color != null) {
							if (color[0]==0 && color[1]==0 && color[2]==0) {
								set(x+center[0],y+center[1],z+center[2],c);
							}
							else {
								// Overlapping spheres of different colors are averaged by blur; a
								// cell already holding the same color is left alone.
								if (color[0]!=c[0] || color[1]!=c[1] || color[2]!=c[2]) {
								blur(x+center[0],y+center[1],z+center[2],c);
								}
							}
						}
					}
				}
			}
		}
		return;
	}
	
	/**
	 * An element missing from elementList is reported on standard output and falls back to the
	 * first template.
	 */
	private int getElementSphereIndex(int atomType) {
		if (!elementIndices.containsKey(new Integer(atomType))) {
			System.out.println("Problem with "+atomType+" sphereIndex");
			return 0;
		}
		return ((Integer)elementIndices.get(new Integer(atomType))).intValue();
	}
}
