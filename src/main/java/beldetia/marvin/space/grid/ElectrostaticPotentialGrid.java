package beldetia.marvin.space.grid;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MoleculeIterators;

/**
 * Grid containing molecule's electrostatic field potential calculated
 * from the partial charges of the atoms. Provides methods to calculate
 * and color surfaces accordingly.
 */

public class ElectrostaticPotentialGrid extends PropertyGrid {
    
    /**
     * Cutoff in world units for how far one charge's potential is spread.
     */
    public static final float MAX_DISTANCE_CONSIDERED = 12.0f;

    private float maxDistanceConsidered = MAX_DISTANCE_CONSIDERED;
    
    /**
     * Not referenced by the code shown here.
     */
    int nc;
    int pc;

    public ElectrostaticPotentialGrid(AtomGrid ag) {
        super(ag);
        setPalette();
    }
    
    
    /** 
     * Sets the maximum distance of grid cells considered when setting
     * charges
     */
    public void setMaxDistanceConsidered(float distance) {
        maxDistanceConsidered = distance;
    }

    /**
     * Initializes the grid to represent the charge data of molecule according
     * to Coulomb's law:
     * <pre>U(r)=1/(4 Pi Epsilon)*sum(1/(r-ri)*qi).</pre>
     * You can set the maximum distance considered using <code>setMaxDistanceConsidered()</code>.
     * (Charges beyond this distance are neglected.)
     * <p>
     * Equivalent to (but more efficient than) c=0; putting <code>c+=1/(x-x0)*p</code>
     * for each cell in the grid separately
     * @param m molecule that contains the charge data.
     * @see #setMaxDistanceConsidered(float distance)
     */
    public void setMolecule(MoleculeIterators.MoleculeInterface m)  throws Exception {

        // Each atom's charge is spread into the grid by the integer set, so potentials of all
        // atoms add up.
        MoleculeIterators.AtomIteratorInterface it = m.getAtomIterator(true);
        MoleculeIterators.AtomPropertyInterface ap = m.getAtomProperty();

        int[] ci = new int[3];
        float[] crd = new float[3];

        it.reset();
        while (it.hasNext()) {

            it.getCoords(crd);
            
            // Atom position is rounded to the nearest cell before the charge is spread.
            getCellCoordinates(crd, ci);
            set(ci[0], ci[1], ci[2], ap.getPartialAtomCharge(it.current()));
            
            it.next();
        }

    }
    


    /**
     * Does nothing; charges are placed with
     * <code>set(int x, int y, int z, float charge)</code>.
     * @param  x x-coordinate of the charge point
     * @param  y y-coordinate of the charge point
     * @param  z z-coordinate of the charge point
     * @param  value the charge
     * @see  #set(int x, int y, int z, float charge)
     */
    public void set(float x,float y,float z, float value) {
    }

    /**
     * Adds the Coulomb potential for a point charge to the grid elements
     * around the cell at cell coordinates x,y,z (the origin is one of the
     * corners).
     * @param  x x-coordinate of the charge in cell coordinates
     * @param  y y-coordinate of the charge in cell coordinates
     * @param  z z-coordinate of the charge in cell coordinates
     * @param  charge the value of the point charge
     */
    @Override
    public void set(int x,int y,int z, float charge) {
        double h;
        float p;
        int i,j,k;
        double r2;

        // Only the x step is used for all three axes.
        h = getStepX ();          // h==stepX==stepY==stepZ

        // The limit is compared with squared cell offsets, not squared distances, so the cutoff in
        // world units scales with the step.
        double r2lim = maxDistanceConsidered * maxDistanceConsidered;
        // Half-width of the scanned cube in cells, e.g. 12 A at 0.5 A step gives 24, so 49 cells
        // per axis.
        int rlim = (int) Math.ceil(maxDistanceConsidered / h);

        double y2;
        
        for (i=-rlim;i<=rlim;i++) {
            
            if (i*i > r2lim) {
                continue;
            }
            
            
            for (j=-rlim;j<=rlim;j++) {
                
                y2 = j * j;
                
                if (i*i+y2 > r2lim) {
                    continue;
                }
                
                for (k=-rlim;k<=rlim;k++) {
                    
                    r2 = i * i + y2 + k * k;
                    
                    if (r2 > r2lim) {
                        continue;
                    }

                    // Distance is in cell units, so the potential scales with step size.
                    r2=Math.sqrt(r2);
                    if (r2==0) {
                        // The charge's own cell gets nothing, which avoids dividing by zero.
                        continue;
                    }
                    
                    // 1/(4 Pi Epsilon) * charge / distance
                    p=(float)(0.008987742437988219*(charge/r2));
                    // add is called for cells that may lie outside the grid.
                    add (x+i,y+j,z+k,p);
                }
            }
        }
    }


    @Override
    public void setPalette(){

        // Range -0.5 to +0.5 with three colours from negative to positive.
        pal = new Palette(-0.5,+0.5,0);
        pal.clear();
        
        pal.putColor(Colors.blueF);
        pal.putColor(Colors.lightgrayF);
        pal.putColor(Colors.redF);
    }
    

    protected void dump(){
        for (int k=0;k<sizeZ;k++) {
            for (int j=0;j<sizeY;j++) {
                for (int i=0;i<sizeX;i++) {
                    // The grid is stored as [z][y][x].
                    System.out.print(grid[k][j][i]+" ");
                }
                System.out.println();
            }
            System.out.println();
        }
    }


    /**
     *Sets the cutoff for negative charge.
     *@param value cutoff for negative charge.
     *@see #setPositiveCriterium
     */
    public void setNegativeCriterium(double value){
        pal.setLowerCutoff(value);
    }


    /**
     *Sets the cutoff for positive charge.
     *@param value cutoff for positive charge.
     *@see #setNegativeCriterium
     */
    public void setPositiveCriterium(double value){
        pal.setUpperCutoff(value);
    }

    @Override
    public void coloringSurface(SurfaceComponent sc) {
        sc.coloring(true);
        double p;
        for (int i = 0; i < sc.getVertexCount(); i++) {
            p = get (sc.getVertexX(i), sc.getVertexY(i), sc.getVertexZ(i));
            // Vertices whose value falls outside the palette cutoffs keep the surface's third
            // colour.
            if (pal.inside(p)) {
                sc.putColor(pal.getByteColor(p));
            } else {
                sc.putColor(sc.getColor3());
            }
        }
    }
}
