/*
 * Builds B-matrix rows for a molecule on top of the ForceField machinery. The constructor raises
 * the derivative flag, calls init with the molecule, and then sorts the base class's ffComp list
 * into four typed arrays. The factory overrides return BMatrix subtypes whose calc_E_dE bodies are
 * empty, and the getters cast the stored components back to those subtypes. Each subtype's
 * getBMatrixRow clears the shared gradient, runs calcFF and gathers three gradient entries per
 * atom into a fixed-length row.
 */
package beldetia.marvin.modelling.mm;

import beldetia.struc.Molecule;

/**
 * The B matrix of a <code>MolGeom</code> is the matrix of all first
 * derivates of the interatomic distances with respect to cartesian coordinates.
 *
 * The matrix is calculated from the specified force field. The summary of the
 * gradient values of force field components correspond to the BMatrix value
 * of that component.
 */
public class BMatrix extends ForceField {

  /**
   * The constructor fills these in the order the components appear in ffComp.
   */
  FFBond[] bonds;
  FFAngle[] angles;
  FFInversion inversions[];
  FFDihedral dihedrals[];

  /**
   * Calculates BMatrix from a <code>Molecule</code> with the BMatrixForceField
   */
  public BMatrix(Molecule molecule) {
    super(null);
    // Set before init runs, so init already sees the flag; moving it after init would change the
    // state init works with.
    wishDerivates = true;
    init(molecule);
    // The first pass only counts, so each array can be allocated at its exact size; a component of
    // none of the four types is skipped in both passes.
    int bcount = 0;
    int acount = 0;
    int dcount = 0;
    int icount = 0;
    for (int i = 0; i < ffComp.size(); i++) {
        Object comp = ffComp.get(i);
        if (comp instanceof FFBond) {
            bcount++;
        } else if (comp instanceof FFAngle) {
            acount++;
        } else if (comp instanceof FFDihedral) {
            dcount++;
        } else if (comp instanceof FFInversion) {
            icount++;
        }
    }
    bonds = new FFBond[bcount];
    angles = new FFAngle[acount];
    dihedrals = new FFDihedral[dcount];
    inversions = new FFInversion[icount];
    int ii = 0;
    int ia = 0;
    int id = 0;
    int ini = 0;
    // The instanceof tests run in the same order as in the first pass, so each index ends exactly
    // at its array's length.
    for (int i = 0; i < ffComp.size(); i++) {
        Object comp = ffComp.get(i);
        if (comp instanceof FFBond) {
            FFBond af = (FFBond)ffComp.get(i);
            bonds[ii++] = af;
        } else if (comp instanceof FFAngle) {
            FFAngle af = (FFAngle)ffComp.get(i);
            angles[ia++] = af;
        } else if (comp instanceof FFDihedral) {
            FFDihedral af = (FFDihedral)ffComp.get(i);
            dihedrals[id++] = af;
        } else if (comp instanceof FFInversion) {
            FFInversion af = (FFInversion)ffComp.get(i);
            inversions[ini++] = af;
        }
    }
  }

  protected boolean isAcceptableVdw(int i, int j) {
    return false;
  }

  /**
   * Creates a Bmatrix basic component for an atom.
   * @param atomindex the atomindex of the atom in the molecule. Used for
   * storing link between the structure and force field.
   */
  protected FFAtom createFFAtom(int atomindex) {
    return (new FFAtom(atomindex));
  }

  /**
   * Creates a BMatrix basic component for bonded atoms.
   */
  protected FFBond createFFBond(FFAtom atom1,FFAtom atom2,int order, int linknum) {
    // The order argument is not passed on, so every BMatrixBond is built with order 1.
    return (new BMatrixBond(atom1, atom2, linknum));
  }

  protected FFVector createFFLongRange() {
    return (new BMatrixLongRange());
  }

  protected FFAngle createFFAngle(FFBond bond1, FFBond bond2) throws FFComponentException {
    return (new BMatrixAngle(bond1, bond2));
  }

  protected FFDihedral createFFDihedral(FFAngle angle1, FFAngle angle2) throws FFComponentException {
    return (new BMatrixDihedral(angle1, angle2));
  }

  protected void calcFactorForDihedral(FFDihedral fband) {
    //do nothing, no factor necessary
  }

  protected FFInversion createFFInversion(FFAngle angle1, FFAngle angle2, FFAngle angle3) throws FFComponentException {
    return (new BMatrixInversion(angle1, angle2, angle3));
  }

  /**
   * Copies length values element by element from src, starting at srcpos, into dest, starting at
   * destpos; an index past either array throws ArrayIndexOutOfBoundsException.
   */
  private static void arrayCopy(double[] src, double[] dest, int srcpos, int destpos,int length) {
    for (int i = 0; i < length; i++) {
      dest[destpos+i] = src[srcpos+i];
    }
  }
  /**
   * Calls flush on each angle before returning it, which the other getters do not do. Each getter
   * returns a new array holding the same component objects, and a cast throws ClassCastException
   * if a stored component is not the matching BMatrix subtype.
   */
  public BMatrixAngle[] getAngles(){
    BMatrixAngle[] result = new BMatrixAngle[angles.length];
    for (int i = 0;i < result.length;i++){
      angles[i].flush();
      result[i] = (BMatrixAngle)angles[i];
    }
    return result;
  }
  public BMatrixBond[] getBonds(){
    BMatrixBond[] result = new BMatrixBond[bonds.length];
    for (int i = 0;i < result.length;i++){
      result[i] = (BMatrixBond)bonds[i];
    }
    return result;
  }
  public BMatrixDihedral[] getDihedrals(){
    BMatrixDihedral[] result = new BMatrixDihedral[dihedrals.length];
    for (int i = 0;i < result.length;i++){
      result[i] = (BMatrixDihedral)dihedrals[i];
    }
    return result;
  }
  public BMatrixInversion[] getInversions(){
    BMatrixInversion[] result = new BMatrixInversion[inversions.length];
    for (int i = 0;i < result.length;i++){
      result[i] = (BMatrixInversion)inversions[i];
    }
    return result;
  }
  public BMatrixLongRange[] getLongRange(){
    throw new UnsupportedOperationException("Not yet implemeted");
  }

  /**
   * Flushes each bond and then recomputes its geometry, in ffComp order.
   */
  public void calcBondGeom(){
    for (int i = 0;i < bonds.length;i++){
      bonds[i].flush();
      bonds[i].calcGeom();
    }
  }

  /**
   * The returned array is the component's own field and is overwritten by the next call, so a
   * caller that keeps several rows must copy them.
   */
  public interface InternalCoordinate {
    double[] getBMatrixRow();
  }

  public double getEqulibriumBondLength(int atom1,int atom2) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Weight 0 for every pair, in line with isAcceptableVdw, which accepts no pair.
   */
  protected double vdwWeightOf(int atom1, int atom2) {
    return 0;
  }

  public class BMatrixInversion extends FFInversion implements InternalCoordinate{
    /**
     * Twelve values: three for each of the atoms A1 to A4, in that order.
     */
    double[] bMatrixComponent = new double[12];

    public BMatrixInversion(FFAngle angle12,FFAngle angle34,FFAngle angle56) throws FFComponentException{
      super(angle12, angle34, angle56);
    }
    protected void calc_E_dE() {
    }

    public double[] getBMatrixRow(){
      // Cleared first, so no values from an earlier call reach the row through calcFF.
      for (int i = 0;i < gradient.length;i++){
        gradient[i] = 0;
      }
      calcFF();
      // Each atom's getPos() is used as its start offset into gradient; for example, an atom whose
      // getPos() is 6 contributes gradient[6..8].
      arrayCopy(gradient,bMatrixComponent,getA1().getPos(),0,3);
      arrayCopy(gradient,bMatrixComponent,getA2().getPos(),3,3);
      arrayCopy(gradient,bMatrixComponent,getA3().getPos(),6,3);
      arrayCopy(gradient,bMatrixComponent,getA4().getPos(),9,3);
      return bMatrixComponent;
    }
  }

  public class BMatrixDihedral extends FFDihedral implements InternalCoordinate{
    /**
     * Twelve values: three for each of the atoms A1 to A4, in that order.
     */
    double[] bMatrixComponent = new double[12];
    public BMatrixDihedral(FFAngle angle1,FFAngle angle2)throws FFComponentException{
      super(angle1, angle2);
    }
    protected void calc_E_dE() {
    }

    public double[] getBMatrixRow(){
      for (int i = 0;i < gradient.length;i++){
        gradient[i] = 0;
      }
      calcFF();
      arrayCopy(gradient,bMatrixComponent,getA1().getPos(),0,3);
      arrayCopy(gradient,bMatrixComponent,getA2().getPos(),3,3);
      arrayCopy(gradient,bMatrixComponent,getA3().getPos(),6,3);
      arrayCopy(gradient,bMatrixComponent,getA4().getPos(),9,3);
      return bMatrixComponent;
    }
  }

  public class BMatrixAngle extends FFAngle implements InternalCoordinate{
    /**
     * Nine values: three for each of the atoms A1, A2 and A3.
     */
    double[] bMatrixComponent = new double[9];

    public BMatrixAngle(FFBond bond1, FFBond bond2) throws FFComponentException {
      super(bond1, bond2);
    }

    protected void calc_E_dE() {
    }

    public double[] getBMatrixRow(){
      for (int i = 0;i < gradient.length;i++){
        gradient[i] = 0;
      }
      calcFF();
      arrayCopy(gradient,bMatrixComponent,getA1().getPos(),0,3);
      arrayCopy(gradient,bMatrixComponent,getA2().getPos(),3,3);
      arrayCopy(gradient,bMatrixComponent,getA3().getPos(),6,3);
      return bMatrixComponent;
    }

    public double getEqulibriumAngle() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

  }

  public class BMatrixBond extends FFBond implements InternalCoordinate{
    /**
     * Six values: three for a1 followed by three for a2.
     */
    double[] bMatrixComponent = new double[6];

    public BMatrixBond(FFAtom atom1,FFAtom atom2,int linknum){
      super(atom1, atom2, 1, linknum);
    }

    protected void calc_E_dE() {
    }

    public double[] getBMatrixRow(){
      for (int i = 0;i < gradient.length;i++){
        gradient[i] = 0;
      }
      calcFF();
      arrayCopy(gradient,bMatrixComponent,a1.getPos(),0,3);
      arrayCopy(gradient,bMatrixComponent,a2.getPos(),3,3);
      return bMatrixComponent;
    }
  }

  /*
   * Cartesian components.
   */
  public class BMatrixLongRange extends FFVector implements InternalCoordinate {
    /**
     * Six values: three for a1 followed by three for a2, filled the same way as a bond row.
     */
    double[] bMatrixComponent = new double[6];

    public BMatrixLongRange() {
      super();
    }

    protected void calc_E_dE() {
    }

    public double[] getBMatrixRow() {
      for (int i = 0;i < gradient.length;i++){
        gradient[i] = 0;
      }
      calcFF();
      arrayCopy(gradient,bMatrixComponent,a1.getPos(),0,3);
      arrayCopy(gradient,bMatrixComponent,a2.getPos(),3,3);
      return bMatrixComponent;
    }
  }

}
