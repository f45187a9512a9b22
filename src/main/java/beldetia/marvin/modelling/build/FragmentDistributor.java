/*
 * Finds known fragments in a molecule by looking them up in a FragmentMine library that is loaded
 * from a directory under the user's home and kept in a static field shared by all instances.
 * findFragments looks up atoms with more than four neighbours and SSSR rings. It groups the hits
 * by library entry in targetVec, and for each atom it records which targets cover it in
 * fragIndexVec and atomInFrag. retrieveFragments runs findFragments if targetVec is still null. It
 * then takes each 3D target's match lists and extends them by pairing the neighbours of matched
 * atoms.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.build.FragmentMine.SearchTarget;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;
import beldetia.util.BondTable;

import java.io.File;
import java.util.BitSet;
import java.util.Vector;

public class FragmentDistributor {
  /**
   * Field initializers run before any constructor body, so every path below is fixed when the
   * object is created.
   */
  String            CXLib = getBeldetiaLib();
  public final String fragmentPath = CXLib + File.separator + "fragments";

  /**
   * Subdirectories under fragmentPath, one each for centers, rings and chains.
   */
  String centerPath = CXLib + File.separator + "fragments" + File.separator + "centers";
  String ringPath = CXLib + File.separator + "fragments" + File.separator + "rings";
  String chainPath = CXLib + File.separator + "fragments" + File.separator + "chains";

  /**
   * Holds one SearchTarget per distinct library match, and matchVec in each holds all its atom
   * mappings; it stays null until findFragments runs.
   */
  public Vector targetVec = null;
  /**
   * each atom of the original Molecule has a Vector containing
   * int[] = {fragIndex,atomIndex}.
   */
  Vector[] fragIndexVec = null;

  /* for each atom, bit t is set if the atom is in target t */
  BitSet[] atomInFrag = null;

  /**
   * Result cache; once it is non-null, retrieveFragments returns it at once.
   */
  Vector retVec = null;

  /**
   * The first instance's init loads this, and later instances reuse it.
   */
  public static FragmentMine fragmentMine = null;

  public Molecule m = null;
  public myMolecule myM = null;
  public int[][] cTab = null;
  public BondTable bTab = null;

  /**
   * Start timestamp for the elapsed-time messages, reset by init, findFragments and
   * retrieveFragments.
   */
  long lastTime;

  /**
   * When true, ErrPrint dumps molecules and atom lists while searching and retrieving.
   */
  boolean molDump = false;
  /**
   * When true, centers and small rings with no library match are added to the mine and searched
   * again.
   */
  boolean collectFragments = false;

  public FragmentDistributor(Molecule m) {
    init(m);
  }

  public FragmentDistributor(Molecule m, boolean save) {
    collectFragments = save;
    init(m);
  }

  public FragmentDistributor(myMolecule myM) {
    this.myM = myM;
    init(myM.getOriginalMolCopy());
  }

  public FragmentDistributor(myMolecule myM, boolean save) {
    collectFragments = save;
    this.myM = myM;
    init(myM.getOriginalMolCopy());
  }

  /**
   * Works on a private clone, so cTab (cTab[j] lists the neighbour indices of atom j) and bTab
   * never reflect later edits to the caller's molecule.
   */
  void init(Molecule m) {
    lastTime = System.currentTimeMillis();
    boolean displayTime = false;
    this.m = m.cloneMolecule();
    cTab = this.m.getCtab();
    bTab = this.m.getBondTable();

    // read fragments as needed
    if (fragmentMine == null) {
      displayTime = true;
      System.err.println("Common fragments read in Distributor initialization from " +
                         fragmentPath);
      fragmentMine = new FragmentMine(fragmentPath);
      System.err.println("Total number of fragments is:" + fragmentMine.fragVec.size());
    }

    // Only the instance that loaded the mine reports the timing.
    if (displayTime) {
      System.err.println("FragmentDistributor initialization done in " +
                         (System.currentTimeMillis() - lastTime) + " ms.");
    }
  }

  /**
   * Groups match lists by identity of the library fragment, e.g. two rings that both match the
   * same library entry end up as one target whose matchVec holds two lists.
   */
  void addToTarget(SearchTarget newT) {
    boolean newTFound = false;
    for (int j = 0; j < targetVec.size(); j++) {
      SearchTarget oldT = (SearchTarget) targetVec.elementAt(j);
      if (oldT.match == newT.match) {
        oldT.matchVec.addElement(newT.matchList);
        newTFound = true;
      }
    }
    // The first occurrence starts a fresh matchVec, discarding whatever newT carried before.
    if (!newTFound) { // newT is new
      newT.matchVec = new Vector();
      newT.matchVec.addElement(newT.matchList);
      targetVec.addElement(newT);
    }
  }

  /**
   * Each match list is indexed by fragment atom position j and holds a molecule atom or a negative
   * value for none, e.g. list {4,-1,7} in target 2 adds {2,0} to atom 4 and {2,2} to atom 7 and
   * sets bit 2 for both.
   */
  void fillAtomFlags(int tIndex, SearchTarget t) {
    for (int i = 0; i < t.matchVec.size(); i++) {
      int[] mList = (int[]) t.matchVec.elementAt(i);
      for (int j = 0; j < mList.length; j++) {
        int k = mList[j];
        if (k >= 0) {
          fragIndexVec[k].addElement(new int[] {tIndex, j});
          atomInFrag[k].set(tIndex);
        }
      }
    }
  }

  public void findFragments() {
    System.err.println("Enter findFragments.");
    lastTime = System.currentTimeMillis();

    // All per-search state is rebuilt, so a repeated call starts from scratch.
    targetVec = new Vector();
    fragIndexVec = new Vector[m.getAtomCount()];
    atomInFrag = new BitSet[m.getAtomCount()];

    for (int j = 0; j < m.getAtomCount(); j++) {
      fragIndexVec[j] = new Vector();
      atomInFrag[j] = new BitSet();
    }

    SearchTarget newT;

    for (int j = 0; j < m.getAtomCount(); j++) {
      // A center match is kept only if the library fragment has 3D coordinates.
      if (cTab[j].length > 4) { // more than 4 neighbors of this atom
        newT = fragmentMine.findFragment(m, new int[] {j});
        if (newT != null && newT.match.mol.getDim() == 3) {
          addToTarget(newT);
        }
        else if (collectFragments && newT == null) {
          // Fragment was not found; add it to the mine
          fragmentMine.addFragment(m, new int[] {j});
          //Search for newly added fragment
          newT = fragmentMine.findFragment(m, new int[] {j});
          //$$$ error, when fragment added but cant find it again
          if (newT == null) { // error
            System.err.println("FragmentMine (center) error.");
          }
          else if (newT.match.mol.getDim() == 3) {
            addToTarget(newT);
          }
        }
      }
    }

    // find rings
    System.err.println("Geting SSSR.");
    // Ring matches, unlike center matches, are not filtered by dimension.
    int[][] sssr = m.getSSSR();

    for (int j = 0; j < sssr.length; j++) {
      newT = fragmentMine.findFragment(m, sssr[j]);
      // Only rings of fewer than 8 atoms are added to the mine.
      if (collectFragments && newT == null &&
          sssr[j].length < 8) {
        if (fragmentMine.addFragment(m, sssr[j])) {
          newT = fragmentMine.findFragment(m, sssr[j]);
        }
        else {
          System.err.println("FragmentMine consistency error.");
        }
        //$$$ error, when fragment added but cant find it again
        if (newT == null) { // error
          System.err.println("FragmentMine (ring) error.");
        }
      }
      if (newT != null) {

        if (molDump) {
          ErrPrint.errPrint("Next fragment:", newT.match.mol);
          ErrPrint.errPrintAtomList("SSSR:", sssr[j]);
          ErrPrint.errPrintAtomList("matchList:", newT.matchList);
        }
        addToTarget(newT);
      }
    }

    // make fragIndexVec
    for (int j = 0; j < targetVec.size(); j++) {
      newT = (SearchTarget) targetVec.elementAt(j);
      fillAtomFlags(j, newT);
    }
    System.err.println("FragmentDistributor.FindFragments done in " +
                       (System.currentTimeMillis() - lastTime) + " ms.");
  }

  /**
   * Matches the neighbors of the already matched atoms of each 3D fragment
   * to the neighbors in the molecule.
   * Returns the cached result if present; otherwise the computation ends
   * with an UnsupportedOperationException.
   * @return the retrieved fragments
   */
  public Vector retrieveFragments() {
    if (retVec != null) {
      return retVec;
    }
    if (targetVec == null) {
      findFragments();
    }
    Molecule m, f;
    lastTime = System.currentTimeMillis();
    SearchTarget t;
    int[][] cT1;

    m = this.m;
    if (molDump) {
      ErrPrint.errPrint("Original molecule:", m);
    }

    cT1 = this.cTab;

    retVec = new Vector();

    for (int j = 0; j < targetVec.size(); j++) { // main cycle
      t = (SearchTarget) targetVec.elementAt(j);
      f = t.match.mol;
      if (molDump) {
        ErrPrint.errPrint("Fragment #" + j + ":", f);
      }
      // Targets whose fragment is not 3D are skipped.
      if (f.getDim() == 3) {
        //store fragment coordinates
        ConformersDescriptor cD;
        cD = (ConformersDescriptor) f.properties().get("Clean3DConformersDescriptor");
        double[][][] fC = cD.getCoords();
        // Swaps the first two indices, e.g. coordinates shaped 2 by 5 by 3 become 5 by 2 by 3.
        double[][][] fCT = new double[fC[0].length][fC.length][3];
        for (int k1 = 0; k1 < fC[0].length; k1++) {
          for (int k2 = 0; k2 < fC.length; k2++) {
            for (int k3 = 0; k3 < 3; k3++) {
              fCT[k1][k2][k3] = fC[k2][k1][k3];
            }
          }
        }
        int[][] cT2 = f.getCtab();

        // match change from matchings
        for (int k = 0; k < t.matchVec.size(); k++) {
          int[] mL = (int[]) t.matchVec.elementAt(k);
          // fL is a copy, so recording new pairs does not change the stored match list.
          int[] fL = (int[]) mL.clone();
          // Counts the matched entries: trans1 receives them, and trans2 is sized for the
          // unmatched fragment atoms.
          int j1 = 0;
          for (int j2 = 0; j2 < fL.length; j2++) {
            if (fL[j2] >= 0) {
              j1++;
            }
          }
          int[] trans1 = new int[j1];
          int[] trans2 = new int[fL.length - j1];
          // These flags mark fragment and molecule atoms that are already paired, so no atom is
          // paired twice.
          BitSet fMemPre = new BitSet(f.getAtomCount());
          BitSet mMemPre = new BitSet(m.getAtomCount());

          j1 = 0;
          for (int j2 = 0; j2 < fL.length; j2++) {
            if (fL[j2] >= 0) {
              trans1[j1] = fL[j2];
              fMemPre.set(j2);
              mMemPre.set(fL[j2]);
              j1++;
            }
          }
          int t2 = 0;
          // Iterating over mL rather than fL means only atoms matched originally are expanded,
          // which gives one neighbour shell.
          for (int j2 = 0; j2 < mL.length; j2++) {
            if (mL[j2] >= 0) {
              int[] neigM = cT1[fL[j2]];
              int[] neigF = cT2[j2];

              // make atom matchings
              j1 = 0;
              int j3 = 0;
              // This is a two-pointer walk that skips paired atoms on each side and pairs the
              // first free ones. For example, neigF {0,3,5} with 0 paired and neigM {9,2,6} with 9
              // paired pairs 3 with 2 and 5 with 6.
              while (j1 < neigM.length && j3 < neigF.length) {
                //slide in mList over already matched atoms
                while (j1 < neigM.length && mMemPre.get(neigM[j1])) {
                  if (mMemPre.get(neigM[j1])) { // inc
                    j1++;
                    continue;
                  }
                }
                //slide in fList over already matched atoms
                while (j3 < neigF.length && fMemPre.get(neigF[j3])) {
                  if (fMemPre.get(neigF[j3])) { // inc
                    j3++;
                    continue;
                  }
                }
                if (j3 < neigF.length && j1 < neigM.length) { // match found!!!
                  int p1 = neigF[j3];
                  int p2 = neigM[j1];
                  fMemPre.set(p1);
                  mMemPre.set(p2);
                  fL[p1] = p2;
                  trans2[t2] = p2;
                  t2++;
                  j3++;
                  j1++;
                  continue;
                }
                // One side ran out while the other still has an unpaired neighbour, so the
                // fragment's connectivity does not fit the molecule here.
                if (j3 >= neigF.length && j1 < neigM.length && !mMemPre.get(neigM[j1]) ||
                    j3 < neigF.length && j1 >= neigM.length && !fMemPre.get(neigF[j3])) { // error!!!
                  System.err.println("Error: Fragment/molecule mismatch in FragmentDistributor:");
                  System.err.println("fragList: " + j3);
                  ErrPrint.errPrintAtomList(neigF);
                  System.err.println("molList: " + j1);
                  ErrPrint.errPrintAtomList(neigM);
                  ErrPrint.errPrint("Fragment:", f);
                  ErrPrint.errPrint("Molecule:", m);

                  j3++;
                  j1++;

                  //throw exception to bring out the discrepancy
                  throw new UnsupportedOperationException("makeTarget");
                }
              }
            }
          }
        }
      }
    }

    System.err.println("FragmentDistributor.retrieveFragments done in " +
                       (System.currentTimeMillis() - lastTime) + " ms.");
    throw new UnsupportedOperationException();
  }

  /**
   * Unix-style separators get a hidden ".beldetia" directory under the user's home; other
   * platforms use "beldetia".
   */
  static String getBeldetiaLib() {
    String path = null;
    String p1 = System.getProperty("user.home");
    String p2 = File.separator;
    // Uses the separator to tell Unix-style systems from the rest, e.g. a home of /home/x gives
    // /home/x/.beldetia/lib.
    if (p2.equals("/")) {
      path = p1 + p2 + ".beldetia" + p2 + "lib";
    }
    else {
      path = p1 + p2 + "beldetia" + p2 + "lib";
    }
    return path;
  }
}
