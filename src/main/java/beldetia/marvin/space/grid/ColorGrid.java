/*
 * Stores an RGB float color for every cell of a regular 3D grid, indexed as [z][y][x][rgb], with
 * origin start and one step on all axes. World positions map to the nearest cell through
 * round((coord - start) / step), and getCoordinates maps a cell back to its world position. Black
 * (0,0,0) marks an empty cell: getAverage6 and the subclasses' stamping rely on that. Colors
 * combine by overwrite, clamped addition, component-wise maximum or averaging, are read as floats
 * or as bytes scaled by 127, and can be drawn as OpenGL points.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.util.GeomCalc;

import java.text.NumberFormat;

import javax.media.opengl.GL;

public class ColorGrid {

	private static final String NL = System.getProperty("line.separator");

	/**
	 * GeomCalc vector handle, not a coordinate; finalize releases it.
	 */
	protected int start = GeomCalc.newVector(0, 0, 0);
	protected float step = 1;
	protected int sizeX = 0;
	protected int sizeY = 0;
	protected int sizeZ = 0;
	
	/**
	 * Null until setSize or the three-argument constructor allocates it.
	 */
	float colorGrid[][][][] ;

	public ColorGrid() {
	}
	
	public ColorGrid(int x,int y,int z) {
		colorGrid = new float[z][y][x][3];
		sizeX = x;
		sizeY = y;
		sizeZ = z;
	}

	public void finalize() {
		GeomCalc.deleteVector(start);
	}

	/**
	 * Allocates a fresh all-black array, discarding any colors already stored.
	 */
	public void setSize(int x,int y,int z) {
		colorGrid = new float[z][y][x][3];
		sizeX = x;
		sizeY = y;
		sizeZ = z;
	}

	/**
	 * Does no bounds check, so a cell outside the grid throws.
	 */
	public boolean isBlack(int x,int y,int z) {
		float[] color = colorGrid[z][y][x];
		return (color[0]==0 && color[1]==0 && color[2]==0);
	}
	
	public boolean isGrey(float[] color) {
		return (color[0]==color[1] && color[1]==color[2]);
	}
	
	public float[] get (int x,int y,int z) {
		if (x>=0 && y>=0 && z>=0 && x<sizeX && y<sizeY && z<sizeZ){
			return colorGrid[z][y][x];
		}
		return null;
	}

	/**
	 * Example: start 0, step 0.5, x = 1.3 gives round(2.6) = 3.
	 */
	public float[] get (double x,double y,double z) {
		int gridZ = (int)Math.round((z-getStartZ())/step);
		int gridY = (int)Math.round((y-getStartY())/step);
		int gridX = (int)Math.round((x-getStartX())/step);
		if (gridX>=0 && gridY>=0 && gridZ>=0 && gridX<sizeX && gridY<sizeY && gridZ<sizeZ){
			return colorGrid[gridZ][gridY][gridX];
		}
		return null;
	}

	/**
	 * Averages the nearest cell and its six face neighbours, counting only non-black ones, then
	 * clamps the result. E.g. neighbours (1,0,0) and (0,1,0) with all others black give
	 * (0.5,0.5,0). With every cell black it returns black. isBlack is unchecked, so the cell and
	 * all six neighbours must lie inside the grid.
	 */
	public float[] getAverage6(double x,double y,double z) {
		
			int gridZ = (int)Math.round((z-getStartZ())/step);
			int gridY = (int)Math.round((y-getStartY())/step);
			int gridX = (int)Math.round((x-getStartX())/step);

			int count = 0;
			float[] sum = new float[3];
			if (!isBlack(gridX,gridY,gridZ)) {
				sum[0] += colorGrid[gridZ][gridY][gridX][0];
				sum[1] += colorGrid[gridZ][gridY][gridX][1];
				sum[2] += colorGrid[gridZ][gridY][gridX][2];
				++count;
			}
			if (!isBlack(gridX+1,gridY,gridZ)) {
				sum[0] += colorGrid[gridZ][gridY][gridX+1][0];
				sum[1] += colorGrid[gridZ][gridY][gridX+1][1];
				sum[2] += colorGrid[gridZ][gridY][gridX+1][2];
				++count;
			}
			if (!isBlack(gridX-1,gridY,gridZ)) {
				sum[0] += colorGrid[gridZ][gridY][gridX-1][0];
				sum[1] += colorGrid[gridZ][gridY][gridX-1][1];
				sum[2] += colorGrid[gridZ][gridY][gridX-1][2];
				++count;
			}
			if (!isBlack(gridX,gridY+1,gridZ)) {
				sum[0] += colorGrid[gridZ][gridY+1][gridX][0];
				sum[1] += colorGrid[gridZ][gridY+1][gridX][1];
				sum[2] += colorGrid[gridZ][gridY+1][gridX][2];
				++count;
			}
			if (!isBlack(gridX,gridY-1,gridZ)) {
				sum[0] += colorGrid[gridZ][gridY-1][gridX][0];
				sum[1] += colorGrid[gridZ][gridY-1][gridX][1];
				sum[2] += colorGrid[gridZ][gridY-1][gridX][2];
				++count;
			}
			if (!isBlack(gridX,gridY,gridZ+1)) {
				sum[0] += colorGrid[gridZ+1][gridY][gridX][0];
				sum[1] += colorGrid[gridZ+1][gridY][gridX][1];
				sum[2] += colorGrid[gridZ+1][gridY][gridX][2];
				++count;
			}
			if (!isBlack(gridX,gridY,gridZ-1)) {
				sum[0] += colorGrid[gridZ-1][gridY][gridX][0];
				sum[1] += colorGrid[gridZ-1][gridY][gridX][1];
				sum[2] += colorGrid[gridZ-1][gridY][gridX][2];
				++count;
			}
			
			if (count == 0) {
				return sum;
			}
			
			sum[0] /= count;
			sum[1] /= count;
			sum[2] /= count;
			correct(sum);
			return sum;
	}
	
	/**
	 * Unlike the double overload, does not check for null, so a cell outside the grid throws.
	 */
	public byte[] getByte(int x,int y,int z) {
		byte[] colorByte = new byte[3];
		float[] color=get(x,y,z);
		// Components in 0..1 map to 0..127, which fits a signed byte.
		colorByte[0]=(byte)((float)color[0]*127.0F);
		colorByte[1]=(byte)((float)color[1]*127.0F);
		colorByte[2]=(byte)((float)color[2]*127.0F);
		return colorByte;
	}

	public byte[] getByte(double x,double y,double z) {
		byte[] colorByte = new byte[3];
		float[] color=get(x,y,z);
		if (color==null) {
			return null;
		}
		colorByte[0]=(byte)((float)color[0]*127.0F);
		colorByte[1]=(byte)((float)color[1]*127.0F);
		colorByte[2]=(byte)((float)color[2]*127.0F);
		return colorByte;
	}

	public void set(int x,int y,int z,float[] color) {
		colorGrid[z][y][x][0] = color[0];
		colorGrid[z][y][x][1] = color[1];
		colorGrid[z][y][x][2] = color[2];
	}

	/**
	 * Clamps each component to 0..1 in place.
	 */
	public void correct(float[] color) {
		if (color[0] < 0) {
			color[0] = 0;
		}
		if (color[1] < 0) {
			color[1] = 0;
		}
		if (color[2] < 0) {
			color[2] = 0;
		}
		if (color[0] > 1) {
			color[0] = 1;
		}
		if (color[1] > 1) {
			color[1] = 1;
		}
		if (color[2] > 1) {
			color[2] = 1;
		}
	}

	/**
	 * Adds component-wise, then clamps, so repeated additions saturate at 1.
	 */
	public void add(int x, int y, int z, float[] color) {
		colorGrid[z][y][x][0] += color[0];
		colorGrid[z][y][x][1] += color[1];
		colorGrid[z][y][x][2] += color[2];
		correct(colorGrid[z][y][x]);
	}

	/**
	 * Keeps the larger value of each component.
	 */
	public void smooth(int x,int y,int z,float[] color) {
		float[] c = colorGrid[z][y][x];
		c[0] = c[0] > color[0] ? c[0] : color[0];
		c[1] = c[1] > color[1] ? c[1] : color[1];
		c[2] = c[2] > color[2] ? c[2] : color[2];
	}

	/**
	 * Averages old and new per component; e.g. 0.2 and 0.6 give 0.4.
	 */
	public void blur(int x,int y,int z,float[] color) {
		float[] c = colorGrid[z][y][x];
		c[0] = (c[0]+color[0])/2;
		c[1] = (c[1]+color[1])/2;
		c[2] = (c[2]+color[2])/2;
	}

	public double[] getCoordinates(int x, int y, int z) {
		double[] coords = new double[3];
		coords[0] = getStartX() + x * step;
		coords[1] = getStartY() + y * step;
		coords[2] = getStartZ() + z * step;
		return coords;
	}
	
	public void getCoordinates(int x, int y, int z,double[] coords) {
		coords[0] = getStartX() + x * step;
		coords[1] = getStartY() + y * step;
		coords[2] = getStartZ() + z * step;
	}

	/**
	 * Does no bounds check; callers such as placeSphere rely on get returning null outside.
	 */
	public int[] getGridCoords(double x, double y, double z) {
		int[] coords = new int[3];
		coords[0] = (int)Math.round((x-getStartX())/step);
		coords[1] = (int)Math.round((y-getStartY())/step);
		coords[2] = (int)Math.round((z-getStartZ())/step);
		return coords;
	}
	/**
	 * Truncates rather than rounds, and accepts an index equal to the size, one past the last
	 * cell.
	 */
	public boolean isInside(double x, double y, double z) {
		int i = (int)((x-getStartX())/step);
		if (i<0 || i>sizeX) {
			return false;
		}
		i = (int)((y-getStartY())/step);
		if (i<0 || i>sizeY) {
			return false;
		}
		i = (int)((z-getStartZ())/step);
		if (i<0 || i>sizeZ) {
			return false;
		}
		return true;
	}

	public boolean isInside(int vec) {
		int i = (int)((GeomCalc.getX(vec)-getStartX())/step);
		if (i<0 || i>sizeX) {
			return false;
		}
		i = (int)((GeomCalc.getY(vec)-getStartY())/step);
		if (i<0 || i>sizeY) {
			return false;
		}
		i = (int)((GeomCalc.getZ(vec)-getStartZ())/step);
		if (i<0 || i>sizeZ) {
			return false;
		}
		return true;
	}

	/**
	 * Requires a margin of atomRadius/step cells on every side; e.g. radius 1.5, step 0.5 gives 3,
	 * so with size 20 the index must lie in 3..17.
	 */
	public boolean isFullyInside(double x, double y, double z,double atomRadius) {
		int distance = (int)(atomRadius/step);
		int i = (int)((x-getStartX())/step);
		if (i<distance || i>sizeX-distance) {
			return false;
		}
		i = (int)((y-getStartY())/step);
		if (i<distance || i>sizeY-distance) {
			return false;
		}
		i = (int)((z-getStartZ())/step);
		if (i<distance || i>sizeZ-distance) {
			return false;
		}
		return true;
	}

	public boolean isFullyInside(int vec,double atomRadius) {
		int distance = (int)(atomRadius/step);
		int i = (int)((GeomCalc.getX(vec)-getStartX())/step);
		if (i<distance || i>sizeX-distance) {
			return false;
		}
		i = (int)((GeomCalc.getY(vec)-getStartY())/step);
		if (i<distance || i>sizeY-distance) {
			return false;
		}
		i = (int)((GeomCalc.getZ(vec)-getStartZ())/step);
		if (i<distance || i>sizeZ-distance) {
			return false;
		}
		return true;
	}

	public int getStart() {
		return start;
	}

	public float getStartX() {
		return GeomCalc.getX(start);
	}

	public float getStartY() {
		return GeomCalc.getY(start);
	}

	public float getStartZ() {
		return GeomCalc.getZ(start);
	}

	public void setStart(int start) {
		GeomCalc.setVector(this.start,start);
	}

	public void setStart(float x,float y,float z) {
		GeomCalc.setVector(this.start,x,y,z);
	}

	public float getStep() {
		return step;
	}
	
	public void setStep(float stepVal) {
		step = stepVal;
	}

	public int getSizeX() {
		return sizeX;
	}

	public int getSizeY() {
		return sizeY;
	}
	
	public int getSizeZ() {
		return sizeZ;
	}

	public String toString()
	{
	 NumberFormat nf=NumberFormat.getInstance();
	 nf.setMaximumFractionDigits(2);

	 String ret="";
	 ret+="Size: "+sizeX+", "+sizeY+", "+sizeZ+NL;
	 ret+="Step: "+step+NL;
	 ret+="Start: "+getStartX()+", "+getStartY()+", "+getStartZ()+NL;
	 return ret;
	}

	/**
	 * Draws each cell as a 2-pixel point in its stored color, with lighting off only while the
	 * points are drawn.
	 */
	public void drawGrid(GL gl) {

		gl.glDisable(GL.GL_LIGHTING);
		gl.glPointSize(2);
		gl.glBegin(GL.GL_POINTS); // states a list of points follows
		for (int k = 0; k < sizeZ; ++k) {
			for (int j = sizeY - 1; j >= 0; --j)
					for (int i = 0; i < sizeX; ++i) {
						gl.glColor3fv(colorGrid[k][j][i], 0);
						gl.glVertex3dv(getCoordinates(i, j, k), 0);
					}
		}
		gl.glEnd();
		gl.glEnable(GL.GL_LIGHTING);
	}

	/**
	 * Resets every cell to black without reallocating the array.
	 */
	public void emptyGrid() {
		for (int z = 0; z < sizeZ; ++z){
			for (int y = 0; y < sizeY; ++y){
				for (int x = 0; x < sizeX; ++x){
					colorGrid[z][y][x][0]=0;
					colorGrid[z][y][x][1]=0;
					colorGrid[z][y][x][2]=0;
				}
			}
		}
	}

	/**
	 * Squared world distance between cell (i,j,k) and vector a; the temporary vector is freed
	 * before returning.
	 */
	protected double distance2(int i,int j,int k,int a) {
		int vec=GeomCalc.newVector(i,j,k);
		GeomCalc.scale(vec,step);
		GeomCalc.increase(vec,start);
		double distance2=GeomCalc.distance2(vec,a);
		GeomCalc.deleteVector(vec);
		return distance2;
	}

	/**
	 * Squared length of the cell offset scaled by step, without start; e.g. (1,2,2) at step 0.5
	 * gives 2.25.
	 */
	protected double distance2(int i,int j,int k) {
		int vec=GeomCalc.newVector(i*step,j*step,k*step);
		double distance2=GeomCalc.length2(vec);
		GeomCalc.deleteVector(vec);
		return distance2;
	}
}
