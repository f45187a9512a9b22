package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

/**
 * This module proposes bonds for the molecules passed, based on the atom
 * coordinates. It can add bonds to any pair of atoms that are close enough,
 * and can create bond orders according to bond lengths and valences.
 * This module supports several options:<ul>
 * <li>symbol followed by a number: sets the maximum number of bonds attached
 *     to any atom of that element. Can be used several times.</li>
 * <li>b: bond orders are calculated from bond lengths and valences, and ionic
 *     charges are set on bondless atoms.</li>
 * <li>f(n): fudge factor. Atoms closer than the natural bond length times this
 *     factor will be bonded. Default value is 1.12.</li>
 * </ul>
 */
public class BondsFromCoords implements CallbackIface{

    
/*------------------------------------------------------------------------------*/
/* Private constants                                                            */
/*------------------------------------------------------------------------------*/

    private static int maxBonds0[] = new int[256];

    static {
      // if no maxBond was defined explicitly for an element, then INFINITY is assumed
      for(int i=0; i < maxBonds0.length; i++) maxBonds0[i] = Integer.MAX_VALUE;
    }

    
/*------------------------------------------------------------------------------*/
/* Private members                                                              */
/*------------------------------------------------------------------------------*/

    private int maxBonds[];
    private double bondFudge;
    private int xyzBonds;


/*------------------------------------------------------------------------------*/
/* Online command execution entry points                                        */
/*------------------------------------------------------------------------------*/

   /**
    * Implements the <tt>MarvinModule.initParser</tt> method
    */
    public void initParser() {
        // One slot per atomic number; Integer.MAX_VALUE means no limit until a symbol option sets
        // one.
        maxBonds = new int[256];
        for(int i=0; i < maxBonds.length; i++) maxBonds[i] = Integer.MAX_VALUE;
        // Default fudge factor: atoms closer than 1.12 times the natural single bond length get
        // bonded.
        bondFudge = 1.12;
        xyzBonds = 0;
    }
    
    
   /**
    * Implements the <tt>MarvinModule.parseOption</tt> method
    */
    public int parseOption(String option, int pos) {
        // Returns the index of the next unread character, so the caller can keep parsing the same
        // string.
        int len = option.length();
        char c = option.charAt(pos);
        if(c == 'b'){
            xyzBonds = 1;
            pos++;
        } else if(c == 'f'){
            int pos1 = pos+1;
            while(pos1 < len){
                c = option.charAt(pos1);
                // Only digits and dots are taken as the factor, so "f1.2b" reads 1.2 and leaves
                // 'b' for the next call.
                if(c != '.' && (c < '0' || c > '9')) break;
                pos1++;
            } 
            if(pos1 > pos+1){
                try{
                    bondFudge = Double.valueOf(option.substring(pos+1, pos1)).doubleValue();
                } 
                catch(NumberFormatException nfe){}
                // An unparsable number such as "1..2" keeps the previous factor but still consumes
                // its characters.
                pos = pos1-1;
            }
            pos++;
        } else if(c >= 'A' && c <= 'Z' && pos < (len-1)){
            int pos1 = pos;
            // Stops one short of the end so at least one character after the letters is left for
            // the count.
            while(pos1 < len-1){
                c = option.charAt(pos1);
                if(!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z')) break;
                pos1++;
            }
            if(pos1 > pos){
                // Unknown symbols are skipped without changing any limit.
                int atno = MolAtom.numOf(option.substring(pos, pos1));
                if(atno > 0){
                    int posMax = pos1;
                    int x = 0;
                    while(pos1 < len){
                        c = option.charAt(pos1);
                        // A symbol with no digits after it leaves the limit unchanged; "N0" sets a
                        // limit of zero.
                        if(c >= '0' && c <= '9') x = 10*x + c-'0';
                        else break;
                        pos1++;
                    }
                    if(pos1 > posMax) maxBonds[atno] = x;
                    // Minus one because the shared pos++ below moves past the last consumed
                    // character.
                    pos = pos1-1;
                }
            }
            pos++;
        }

        return pos;
    }
    
   /**
    * Method to get the flag showing whether bond orders are calculated
    * (option b)
    * @return the flag
    */
    public boolean getFixBonds(){
        return xyzBonds != 0;
    }

   /**
    * Implements the <tt>MarvinModule.calc</tt> method
    * @param mol the molecule to work on
    */
    public void calc(Molecule mol){
        calc(mol, bondFudge, xyzBonds, maxBonds);
    }

    
/*------------------------------------------------------------------------------*/
/* Callback implementation                                                      */
/*------------------------------------------------------------------------------*/

   /**
    * Implements the <tt>MarvinModule.callback</tt> method
    * @param call the special string referencing the callback call.
    * @param data the arguments of the callback method.
    * @return no return value in this method. always null
    */
    public Object callback(String call, Object data){
        // Argument layout: molecule or molecule array, Double fudge factor, Integer mode, int[]
        // limits or null.
        Object args[] = (Object[])data;
        double bondFudge = ((Double) args[1]).doubleValue();
        int xyzBonds = ((Integer) args[2]).intValue();
        int maxBonds[] = (int[]) args[3];
        if(args[0] instanceof Molecule[]){
            Molecule mols[] = (Molecule[]) args[0];
            if(mols != null)  for(int i=0; i < mols.length; i++) calc(mols[i], bondFudge, xyzBonds, maxBonds);
        } else{
            Molecule mol = (Molecule) args[0];
            if(mol != null) calc(mol, bondFudge, xyzBonds, maxBonds);
        }
        return null;
    } 

   /**
    * Calculates bonds for the molecule.
    * @param mol the molecule to work on
    */
    public static void calc(Molecule mol, double bondFudge, int xyzBonds, int maxBonds[]){
        // A null limit array means no element has a maximum bond count.
        if(maxBonds == null) maxBonds = maxBonds0;
        
        // build geometrical grid 
        DPoint3 minPoint = new DPoint3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE); 
        DPoint3 maxPoint = new DPoint3(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        int natoms = mol.getAtomCount();
        int[] li = new int[natoms];
        int[] lj = new int[natoms];
        int[] lk = new int[natoms];
        // Fills li, lj and lk with each atom's cell, so neighbours need only be searched in the
        // 3x3x3 block around it.
        Vector[][][] grid = createCells(mol, li, lj, lk);

        // add bonds to every atom that is close enough to one
        // another
        for(int i0 = 0; i0 < natoms; i0++){
            MolAtom ati = mol.getAtom(i0);
            int i = li[i0];
            int j = lj[i0];
            int k = lk[i0];
            
            int imin = i > 0 ? i-1 : 0;
            int jmin = j > 0 ? j-1 : 0;
            int kmin = k > 0 ? k-1 : 0;
            // Clamped at the grid edges; along an axis with one cell all three bounds are zero.
            int imax = i < (grid.length-1) ? i+1 : grid.length-1;
            int jmax = j < (grid[0].length-1) ? j+1 : grid[0].length-1;
            int kmax = k < (grid[0][0].length-1) ? k+1 : grid[0][0].length-1;
            
            for(i=imin; i <= imax; i++){
                for(j=jmin; j <= jmax; j++){
                    for(k=kmin; k <= kmax; k++){
                        Vector kvec = grid[i][j][k];
                        if(kvec != null){
                            // Cells hold indices in ascending order, so walking backwards and
                            // stopping at i0 tests each pair once and never bonds an atom to
                            // itself.
                            for(int m=kvec.size()-1; m >= 0; m--){
                                Integer i1 = (Integer) kvec.elementAt(m);
                                if(i1.intValue() <= i0) break;
                                MolAtom at2 = mol.getAtom(i1.intValue());
                                tryToBond(mol, ati, at2, bondFudge, xyzBonds);
                            }
                        }
                    }
                }
            }
        }
        
        // Runs before the mode branches, so both modes obey the per-element bond limits.
        fixBondMax(mol, maxBonds);
        
        // Mode 0 clears charges and implicit hydrogens and marks the result with
        // "anyBondsFromCoords", leaving bond types unset.
        if(xyzBonds == 0){
            for(int i=0; i <  natoms; i++){
                MolAtom at = mol.getAtom(i);
                at.setCharge(0);
                at.setImplicitHcount(0);
            }
            mol.setProperty("anyBondsFromCoords", "true");
        } else if(xyzBonds > 0){
            // Ionic charges must be set before valenceCheck, otherwise isolated ions would show
            // valence errors.
            fixIonCharges(mol);// set ionic charges of bondless atoms
            mol.valenceCheck();
            fixBondTypes(mol);
            mol.setProperty("anyBondsFromCoords", null);
        }
    }

   /**
    * This method splits the free space into cells by a grid, then for every
    * atom it fills in the Integer value with the index of the atom in the
    * appropriate Vector
    * @param mol the Molecule
    * @param li the array for the data of the grid for X coordinate
    * @param lj the array for the data of the grid for Y coordinate
    * @param lk the array for the data of the grid for Z coordinate
    * @return the complicated Vector array, where the first index dimension is
    *         the index of the cell of the grid, the vector contains the Integer
    *         values, e.g. atom indeces in the cell.
    */
    private static Vector[][][] createCells(MoleculeGraph mol, int li[], int lj[],
            int lk[]){
        DPoint3 minPoint;
        DPoint3 maxPoint;
        minPoint = new DPoint3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        maxPoint = new DPoint3(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        int natoms = mol.getAtomCount(); 
        
        // search for minPoint, maxPoint (the opposite ends of the space containing bodies
        for(int i=0; i < natoms; i++){
            MolAtom ati = mol.getAtom(i);
            double x = ati.getX();
            double y = ati.getY();
            double z = ati.getZ();
            if(x < minPoint.x) minPoint.x = x;
            if(y < minPoint.y) minPoint.y = y;
            if(z < minPoint.z) minPoint.z = z;
            if(x > maxPoint.x) maxPoint.x = x;
            if(y > maxPoint.y) maxPoint.y = y;
            if(z > maxPoint.z) maxPoint.z = z;
        }

        double dx = maxPoint.x - minPoint.x;
        double dy = maxPoint.y - minPoint.y;
        double dz = maxPoint.z - minPoint.z;
        // Cell edge is the cube root of the volume per atom, at least 5. For a 20x10x10 box with
        // 16 atoms: cbrt(125)=5, giving 4x2x2 cells.
        double gridDist = Math.pow(dx*dy*dz/natoms, 1./3.);
        final double distConst = 5;
        if(gridDist < distConst) gridDist = distConst;
        int maxi = (int) (dx/gridDist+0.5);
        int maxj = (int) (dy/gridDist+0.5);
        int maxk = (int) (dz/gridDist+0.5);
        // A flat or single-atom extent still needs one cell along that axis.
        if(maxi == 0) maxi = 1;
        if(maxj == 0) maxj = 1;
        if(maxk == 0) maxk = 1;
        Vector[][][] grid = new Vector[maxi][maxj][maxk];

        // Keeps the index of the atom at the maximum coordinate below maxi. With a span of 10 and
        // 4 cells, 4*10/10.001 truncates to 3.
        dx += 0.001;// so I do not get 1, which renders it out of range
        dy += 0.001;
        dz += 0.001;
        for(int i=0; i < natoms; i++){
            MolAtom ati = mol.getAtom(i);
            int i1 = (int)(maxi*(ati.getX()-minPoint.x)/dx);
            int j1 = (int)(maxj*(ati.getY()-minPoint.y)/dy);
            int k1 = (int)(maxk*(ati.getZ()-minPoint.z)/dz);
            Vector kvec = grid[i1][j1][k1];
            if(kvec == null){
                grid[i1][j1][k1] = kvec = new Vector();
            }
            Integer i2 = new Integer(i);
            kvec.addElement(i2);
            li[i] = i1;
            lj[i] = j1;
            lk[i] = k1;
        }
        
        return grid;
    }
    
   /**
    * Adds a bond to the molecule when the atoms are close enough to each other
    * @param mol the Molecule
    * @param ati one atom
    * @param at2 the other one 
    * @param bondFudge the factor for the maximum bonding distance
    * @param xyzBonds if nonzero, the bond order is calculated from the bond length,
    *                 otherwise the bond flags are set to zero
    */
    private static void tryToBond(MoleculeGraph mol, MolAtom ati, MolAtom at2, double bondFudge, int xyzBonds){
        double dx = at2.getX() - ati.getX();
        double dy = at2.getY() - ati.getY();
        double dz = at2.getZ() - ati.getZ();
        // Squared distances are compared, so no square root is needed.
        double dl = dx*dx+dy*dy+dz*dz;
        double maxLen = mol.getDesiredLength(ati.getAtno(), at2.getAtno(), 1); 
        maxLen *= bondFudge;
        if(dl < maxLen*maxLen){
            MolBond bond = new MolBond(ati, at2);
            int bflags;
            if(xyzBonds != 0) bflags = bond.calcOrderFromLength();
            else bflags = 0;
            bond.setFlags(bflags);
            mol.add(bond);
        }
    }
    
   /**
    * Removes the relatively longest bonds of atoms having more bonds than
    * allowed for their element
    * @param mol the Molecule
    * @param maxBonds the array containing values for the maximum count of bonds for the elements
    */
    private static void fixBondMax(Molecule mol, int maxBonds[]){

        for(int i=0; i < mol.getAtomCount(); i++){
            MolAtom at = mol.getAtom(i);
            int atno = at.getAtno();
            int bondCount = at.getBondCount();
            // Every bond of an atom at or over its limit is reset to single, even when nothing is
            // removed.
            if(bondCount >= maxBonds[atno]){
                while(bondCount > maxBonds[atno]){
                    // there are more bonds than allowed, let's delete the one
                    // that is longer than it should be
                    MolBond bondToDel = at.getBond(0);
                    // The bond stretched most relative to its expected length goes first.
                    double maxLenRatio = bondToDel.getLength()/mol.getDesiredLength(bondToDel);
                    for(int j=1; j < bondCount; j++){
                        MolBond bj = at.getBond(j);
                        double lenRatio = bj.getLength()/mol.getDesiredLength(bj);
                        if(lenRatio > maxLenRatio){
                            bondToDel = bj;
                            maxLenRatio = lenRatio;
                        }
                    }
                    mol.removeBond(bondToDel);
                    bondCount--;
                }
                // now we assume it is OK, so every bond will be set to single bond,
                // valences are taken care of later
                for(int j=0; j < bondCount; j++){
                    MolBond bj = at.getBond(j);
                    bj.setFlags(1); // single bond, no query, no stereo
                }
            }
        }
        
    }
    
   /**
    * If no bonds are attached to the atom and it is not a carbon
    * atom, sets the charge to the ionic charge of the element.
    * @param mol the Molecule
    */
    private static void fixIonCharges(Molecule mol){
        for(int i=0; i < mol.getAtomCount(); i++){
            MolAtom at = mol.getAtom(i);
            int atno = at.getAtno();
            // Carbon is excluded, so bondless carbons stay neutral.
            if(at.getBondCount() == 0 && atno != 6 ){
                int ionChg = MolAtom.ionChargeOf(atno);
                at.setCharge(ionChg);
            }
        }        
    }
    
   /**
    * Recalculates bond orders from valences at atoms having a valence error
    * or implicit hydrogens, then corrects charged atoms with fixNplusCH.
    * @param mol the Molecule
    */
    private static void fixBondTypes(Molecule mol){

        for(int i=0; i < mol.getAtomCount(); i++){
            MolAtom at = mol.getAtom(i);
            if(at.hasValenceError() || at.getImplicitHcount() != 0){
                for(int j=0; j < at.getBondCount(); j++){
                    MolBond bd = at.getBond(j);
                    // First pass resolves only type-3 bonds so that the second pass sees them
                    // already settled.
                    if(bd.getType() == 3) bd.setType(bd.calcOrderFromValence());
                } 
            }

            if(at.hasValenceError() || at.getImplicitHcount() != 0){
                for(int j=0; j < at.getBondCount(); j++){
                    MolBond bd = at.getBond(j);
                    bd.setType(bd.calcOrderFromValence());
                } 
            }
            fixNplusCH(at);
        }

    }
    
   /**
    * Turns a single bond of a charged atom into a double bond and removes the
    * charge when the neighbour has exactly one implicit hydrogen, e.g.
    * >N+-CH- becomes >N=CH-.
    * @param at The atom to fix
    */
    static private void fixNplusCH(MolAtom at){
        int chg = at.getCharge();
        // The sign is flipped for elements whose negOxOf value is 0, so chg is 1 for the charge
        // those elements normally carry; elements outside 0..115 count as 0.
        if((at.getAtno() >= 0 && at.getAtno() < 116 ? MolAtom.negOxOf(at.getAtno()): 0)==0) chg = -chg;
        if(chg == 1){
            for(int j=0; j < at.getBondCount(); j++){
                MolBond bd2 = at.getBond(j);
                MolAtom at2 = bd2.getOtherAtom(at);
                // The hydrogen count is compared with chg, which is 1 here, so only a neighbour
                // with exactly one implicit hydrogen qualifies.
                if((bd2.getType() == MolBond.SINGLE) && (at2.getImplicitHcount() == chg)){
                    bd2.setType(MolBond.DOUBLE);
                    at.setCharge(0);
                }
            }
        }
    }

}
