package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Converts aromatic bonds to alternating single and double bonds.
 * The callback delegates to the DearomatizePlus module.
 */

public class Dearomata implements CallbackIface {

  /**
    * atom type: atom with two aromatic bonds
   */
   private static final int AROMATIC2 = 2;
  /**
    * atom type: atom with three aromatic bonds
   */
   private static final int AROMATIC3 = 3;
  /**
    * atom type: pyrrole-like aromatic atom; also used as the aromatic bond type
   */
   private static final int PYRROLE_TYPE = 4;
  /**
    * atom type: aromatic atom having an exocyclic double bond
   */
   private static final int SP2_TYPE = 5;

  /**
    * boron atomic number
   */
   private static final int B = 5;
  /**
    * carbon atomic number
   */
   private static final int C = 6;
  /**
    * nitrogen atomic number
   */
   private static final int N = 7;
  /**
    * oxygen atomic number
   */
   private static final int O = 8;
  /**
    * phosphorus atomic number
   */
   private static final int P = 15;
  /**
    * sulfur atomic number
   */
   private static final int S = 16;
  /**
    * selenium atomic number
   */
   private static final int Se = 34;
  /**
    * tellurium atomic number
   */
   private static final int Te = 52;

  /**
    * single bond type
  */
  private static final int SINGLE = 1;
  /**
    * double bond type
  */
  private static final int DOUBLE =  2;
  
  static final boolean partsToo = true;

  public Object callback(String call, Object data){
    // Everything is delegated to DearomatizePlus; data must be a MoleculeGraph and the result a
    // Boolean.
    return (Boolean)((CallbackIface)MarvinModule.load("DearomatizePlus", null)).callback(call, (MoleculeGraph)data);
  }

  /**
    * Calculates the Kekule form for a molecule: classifies the atoms by their
    * aromatic bonds, then tries single and double bond types for each aromatic
    * bond by backtracking. Bonds for which no assignment is found stay aromatic.
    * @param mol the molecule to work on
    */
  private static void dearomatize(MoleculeGraph mol){
    // the disconnected chemical structure
    MoleculeGraph mgu = null;
    // Works on the graph union so fragments are handled together and bond indices match arBonds
    // and vntBonds.
    mgu = mol.getGraphUnion();
    boolean arBonds[] = null; // the originally aromatic bonds
    boolean vntBonds[] = null; // the visited bonds

    int i=0;
    // search for an aromatic bond in mgu, exit when found
    while(i < mgu.getBondCount() && vntBonds == null){
      if(mgu.getBond(i).getType() == PYRROLE_TYPE){
        arBonds = new boolean[mgu.getBondCount()];
        int j=0;
        // mark each aromatic bond
        while(j < mgu.getBondCount()){
          arBonds[j] = mgu.getBond(j).getType() == PYRROLE_TYPE;
          j++;
        }
        vntBonds = new boolean[mgu.getBondCount()];
        for(j=0; j < mgu.getBondCount(); j++) vntBonds[j] = false;
      }
      i++;
    }
    if(vntBonds != null){
      int atTps[] = new int[mgu.getAtomCount()];
      for(i=0; i < mgu.getAtomCount(); i++){
        MolAtom at =  mgu.getAtom(i);
        int arBdCount = 0;
        int dbBdCount = 0;
        int bjtSub2 = 0;
        int atno = at.getAtno();
        int chg = at.getCharge();
        int rds = at.getRadicalCount();
        int hyds = at.getImplicitHcount();
        int j=0;
        while(j < at.getBondCount()){
          MolBond bd = at.getBond(j);
          int bType = bd.getType();
          if(bType == PYRROLE_TYPE){
            arBdCount++;
          } else if (bType == SINGLE)
              hyds++;
          else if (bType == DOUBLE)
              dbBdCount++;
          j++;
        }
        j = 0;
        // An attachment point counts as one substituent, or two when its value is 3.
        if(at.getAttach() != 0)
           j = (at.getAttach() == 3) ? 2 : 1;
        hyds += j;
        if(arBdCount == 2) {
           atTps[i] = AROMATIC2;
        } else if (arBdCount == 3){
           atTps[i] = AROMATIC3;
        } else atTps[i] = 0;
        /*----------proper aromatic atoms-------*/
        if(arBdCount == 3 && (atno == N || atno == P) && rds == 0 && chg == 0){
          atTps[i] = PYRROLE_TYPE;
        } else {
          // For N or P with two aromatic bonds, exactly one extra substituent or negative charge
          // makes it pyrrole-like.
          int valencecond = hyds+rds-chg;
          int boron1 = hyds+rds+chg;
          int carbene = chg*chg;
          // pyrrole-like atoms with two aromatic bonds
          if(arBdCount == 2 &&
             (((atno == N || atno == P) && (valencecond == 1)) ||
              (atno == B && (boron1 == 1)) ||
              (atno == C && carbene == 1 && hyds ==1) ||
              ((atno == O || atno == S || atno == Se || atno == Te) && (hyds == 0 && rds ==0 && chg ==0)))) {
            atTps[i] = PYRROLE_TYPE;
          } else if (arBdCount == 2 &&
             ((atno == C) || (atno == N && chg == 1)) && dbBdCount == 1){
            j=0;
            while(j < at.getBondCount() && (0 == bjtSub2)){
              MolBond bj = at.getBond(j);
              int btpeJ = bj.getType();
              MolAtom atsubatjk = at.getLigand(j);
              int atno2 = atsubatjk.getAtno();
              if(btpeJ == DOUBLE) {
                // An aromatic C, or N+, with one exocyclic double bond is SP2_TYPE, so its ring
                // bonds must stay single.
                bjtSub2 = 5;
              }
              j++;
            }
            atTps[i] = bjtSub2;
          }
        }
      }

      for(i = 0; i < mgu.getBondCount(); i++){
        MolBond bond = mgu.getBond(i);
        if(bond.getType() == PYRROLE_TYPE && !vntBonds[mgu.indexOf(bond)]){
          // A start at a donor or sp2 atom can only be single, so only bonds between ordinary
          // aromatic atoms try double first.
          if((atTps[mgu.indexOf(bond.getAtom1())] != PYRROLE_TYPE) && (atTps[mgu.indexOf(bond.getAtom2())] != PYRROLE_TYPE) &&
              (atTps[mgu.indexOf(bond.getAtom1())] != SP2_TYPE) && (atTps[mgu.indexOf(bond.getAtom2())] != SP2_TYPE)){
            setTypeNoValChk(bond, DOUBLE);
            if (!dearomatizeBacktrack(mgu, arBonds, atTps, vntBonds, bond.getAtom1(), bond)){ // first we try a double bond
              setTypeNoValChk(bond, SINGLE);
            }
            if (!dearomatizeBacktrack(mgu, arBonds, atTps, vntBonds, bond.getAtom1(), bond)){ // then we try a single bond
              setTypeNoValChk(bond, PYRROLE_TYPE);
            } // restore the original aromatic bond 
          } else {
            // bonds at pyrrole-like or sp2 atoms can only be single
            setTypeNoValChk(bond, SINGLE);
            if (!dearomatizeBacktrack(mgu, arBonds, atTps, vntBonds, bond.getAtom1(), bond)){
              setTypeNoValChk(bond, PYRROLE_TYPE);
            }
          }
        }
      }
    }
  }

 /**
  * Checks the atom for the case when it has too many double bonds.
  * @param at the atom to check
  * @return true if the atom has more than one double bond
  */
  private static boolean doubleBondCountTooMany(MolAtom at) {
    int i = 0;
    int count = 0;
    while(i < at.getBondCount()) {
      int bjtyp = at.getBond(i).getType();
      if (bjtyp == DOUBLE) {
        count++;
        if(count > 1) return true;
      }
      i++;
    }
    return false;
  }

 /**
  * Continues the bond type assignment from the atom at the other end of the
  * given bond, setting the remaining aromatic bonds of that atom recursively.
  * Bond types are restored when no valid assignment is found.
  * @param mgu the molecule graph
  * @param arBond the originally aromatic bonds
  * @param atTps the atom types
  * @param vntBonds the visited bonds
  * @param arrootAtom the atom the search comes from
  * @param nonaroma the bond whose type was just set
  * @return true if a valid assignment was found
  */
  private static boolean dearomatizeBacktrack(MoleculeGraph mgu, boolean arBond[], int atTps[], boolean vntBonds[], MolAtom arrootAtom, MolBond nonaroma){
    // Checked on the atom the search came from, before the new bond is marked visited.
    if(doubleBondCountTooMany(arrootAtom) == true) return false;
    vntBonds[mgu.indexOf(nonaroma)] = true;
    MolAtom atbdj = nonaroma.getAtom1();
    MolAtom atnodej = nonaroma.getAtom2();
    MolAtom atNode = (arrootAtom == atbdj) ? atnodej: atbdj;
    int nodetpe = atTps[mgu.indexOf(atNode)]; // type of the atom at the other end of nonaroma
    if(nonaroma.getType() == DOUBLE){
      // A pyrrole-like or sp2 atom cannot take a ring double bond.
      if(nodetpe == PYRROLE_TYPE || nodetpe == SP2_TYPE) return false;
    }
    MolBond mBd[] = new MolBond[2];
    MolAtom mAt[] = new MolAtom[2];
    int pyrrbds = 0; // number of still aromatic bonds collected in mBd
    int piNodes = 0; // number of originally aromatic bonds of atNode
    int singlePis = 0; // number of originally aromatic bonds of atNode already set to single
    for(int i=0; i < atNode.getBondCount(); i++){
      MolAtom mlgd = atNode.getLigand(i);
      if(mlgd != arrootAtom){
        MolBond prbdj = atNode.getBond(i);
        if(arBond[mgu.indexOf(prbdj)]) piNodes++;
        if(prbdj.getType() == PYRROLE_TYPE && pyrrbds < 2){
            mBd[pyrrbds] = prbdj;
            mAt[pyrrbds] = mlgd;
            pyrrbds++;
        } else {
          if(nonaroma.getType() == DOUBLE && (prbdj.getType() == DOUBLE) &&
               arBond[mgu.indexOf(prbdj)]) return false; // adjacent double bonds are not allowed
          if(prbdj.getType() == SINGLE && arBond[mgu.indexOf(prbdj)]){
            singlePis++;
          }
        }
      }
    }
    // Fails if the node would be left with no double bond: AROMATIC2 needs its other ring bond
    // double, AROMATIC3 at least one of two.
    if(nonaroma.getType() == SINGLE && ((nodetpe == AROMATIC2 && singlePis > 0) || (nodetpe == AROMATIC3 && singlePis > 1)))
        return false; // the atom would get no double bond
    if (pyrrbds == 0) {
        return true; // no aromatic bonds left at this atom
    }
    // Takes a snapshot of every bond type, so a failed branch can undo all its recursive changes.
    int saveBounds[] = new int[mgu.getBondCount()];
    saveBondTypes(mgu, saveBounds);
    int pTp1 = atTps[mgu.indexOf(mAt[0])];
    switch (nodetpe){
      case AROMATIC2: {
        if((pTp1 != PYRROLE_TYPE) && (pTp1 != SP2_TYPE)){
          setTypeNoValChk(mBd[0], nonaroma.getType() == SINGLE ? DOUBLE : SINGLE); // alternate the bond types
        } else {
          if(nonaroma.getType() == SINGLE) return false;
          setTypeNoValChk(mBd[0], SINGLE);
        }
        boolean found = dearomatizeBacktrack(mgu, arBond, atTps, vntBonds, atNode, mBd[0]);
        if(!found) restoreBondTypes(mgu, saveBounds);
        return found;
      }
      case AROMATIC3: {
        if(nonaroma.getType() == DOUBLE){ // all other bonds must be single
          boolean cool = true;
          for(int i=0; i < pyrrbds && cool; i++){
            if(mBd[i].getType() == PYRROLE_TYPE){
              setTypeNoValChk(mBd[i], SINGLE);
              cool = dearomatizeBacktrack(mgu, arBond, atTps, vntBonds, atNode, mBd[i]);
              if(!cool) restoreBondTypes(mgu, saveBounds);
            }
          }
          return cool;
        }
        if(pyrrbds == 1){
          int btpel3 = -1;
          for(int i=0; i < atNode.getBondCount(); i++){
            MolBond nodeBd = atNode.getBond(i);
            if(arBond[mgu.indexOf(nodeBd)] && nodeBd != nonaroma && nodeBd != mBd[0])
              btpel3 = nodeBd.getType();
          }
          if(btpel3 == SINGLE){
            if(pTp1 == PYRROLE_TYPE || pTp1 == SP2_TYPE) return false;
            setTypeNoValChk(mBd[0], DOUBLE);
          } else setTypeNoValChk(mBd[0], SINGLE);
          boolean found = dearomatizeBacktrack(mgu, arBond, atTps, vntBonds, atNode, mBd[0]);
          if(!found) restoreBondTypes(mgu, saveBounds);
          return found;
        }
        // two aromatic bonds left: try both double-single orders
        boolean cool = false;
        // Two remaining aromatic bonds are tried as double/single, then as single/double.
        int alternation[] = {DOUBLE, SINGLE};
        for(int reset = 0; reset < 2 && !cool; reset++){
          cool = true;
          for(int i=0; i < pyrrbds && cool; i++){
            if(mBd[i].getType() == PYRROLE_TYPE){
              setTypeNoValChk(mBd[i], alternation[(i + reset) % 2]);
              cool = dearomatizeBacktrack(mgu, arBond, atTps, vntBonds, atNode, mBd[i]);
              if(!cool) restoreBondTypes(mgu, saveBounds);
            }
          }
        }
        return cool;
      }
      case PYRROLE_TYPE:
      case SP2_TYPE: {
        setTypeNoValChk(mBd[0], SINGLE);
        boolean found = dearomatizeBacktrack(mgu, arBond, atTps, vntBonds, atNode, mBd[0]);
        if(!found) restoreBondTypes(mgu, saveBounds);
        return found;
      }
      default: return false;
    }
  }

 /**
  * Sets the bond type to the given type without checking the valences,
  * preserves bond flag bits other than bond type bits.
  * @param bond the bond itself
  * @param type is the new bond type
  */
  private final static void setTypeNoValChk(MolBond bond, int type){
    // preserve bond flag bits other than bond type bits
        bond.setFlags(bond.getFlags() & 0xFFFFFFF8 | (type & 0x7));
  }

 /**
  * Saves bond types
  * @param mgu the molecule graph
  * @param saveBounds bondtypes
  */
  private static void saveBondTypes(MoleculeGraph mgu, int saveBounds[]){
    int j=0;
    while(j < mgu.getBondCount()){
      saveBounds[j] = mgu.getBond(j).getType();
      j++;
    }
  }

 /**
  * Restores bond types
  * @param mgu the molecule graph
  * @param saveBounds bondtypes
  */
  private static void restoreBondTypes(MoleculeGraph mgu, int saveBounds[]){
    int j=0;
    while(j < mgu.getBondCount()){
      setTypeNoValChk(mgu.getBond(j), saveBounds[j]);
      j++;
    }
  }
  
}
