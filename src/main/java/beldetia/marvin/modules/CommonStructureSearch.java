package beldetia.marvin.modules;

import beldetia.calculations.ElementalAnalyser;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondTable;

import java.util.Vector;

/**
 * A class for stand alone substructure search, maximum common substructure
 * search or maximum common edge substructure search using constrained
 * backtracking.
 * <p>
 * Usage of the class consists of the following steps:
 * <ul>
 * <li>Setting Molecules to be searched
 * <p>
 * <tt>setQuery(Molecule query)</tt> sets the query molecule.<br>
 * <tt>setTarget(Molecule target)</tt> sets the target molecule.<br>
 * <tt>setMolecules(Molecule query, Molecule target)</tt> sets query
 * and target for search.
 * <p>
 * <li>Set search parameters
 * <p>
 * It is possible to set following parameters:
 * <ul>
 * <li><tt>setSSSMode(boolean on)</tt> turns on substructure search mode.
 * <li><tt>setMCSMode(boolean on)</tt> turns on maximum common
 * substructure search mode.
 * <li><tt>setMCESMode(boolean on)</tt> turns on maximum common edge
 * substructure search mode.
 * <li><tt>setMinimumCommonSize(int size)</tt> sets minimum size (atom count)
 * for maximum common substructure search.
 * <li><tt>setFastSearch(boolean on)</tt> turns on/off dropping of starting
 * points already covered by a found mapping.
 * <li><tt>setIgnoreAtomType(boolean on)</tt> turns on/off to ignore atom
 * types, so all atoms simply match each other.
 * <li><tt>setIgnoreCharge(boolean on)</tt> turns on/off to ignore
 * charge of atoms.
 * <li><tt>setIgnoreHybridization(boolean on)</tt> turns on/off to
 * ignore hybridization type of atoms.
 * <li><tt>setIgnoreIsotopes(boolean on)</tt> turns on/off to ignore
 * isotopes of atoms.
 * <li><tt>setIgnoreQueryProperties(boolean on)</tt> turns on/off to ignore
 * query properties of atoms.
 * <li><tt>setIgnoreBondType(boolean on)</tt> turns on/off to ignore
 * type of bonds, so all bonds simply match each other.
 * <li><tt>restrictMatching(int[] its)</tt> restricts mapping to a set of
 * target atoms, given as array of indexes of atoms in target molecule.
 * <li><tt>excludeQueryAtom(int i)</tt> excludes an atom in query molecule
 * from mapping, given by the index (0...) of the atom.
 * <li><tt>excludeTargetAtom(int i)</tt> excludes an atom in target molecule
 * from mapping, given by the index (0...) of the atom.
 * </ul>
 *
 * <li>Start search
 * <ul>
 * <li>In substructure searching mode: Finds the first solution for a query
 * molecule in a target molecule.
 * <li>In MCS/MCES mode: Finds the maximum common substructure of query and
 * target molecules.
 * </ul>
 *
 * <li>Get results A mapping between the molecules is stored after successful
 * search. It can be retrieved by the <tt>getResult...</tt> methods.
 * </ul>
 */
public class CommonStructureSearch {

  public static final int DEFAULT_MIN_COMMON_SIZE = 3;

  private Molecule targetMol = null;
  private Molecule queryMol = null;
  private boolean queryMolChanged = true;

  //parameters to customize search
  //minimum size(N of atomCount) of common substructure
  private int minCommonSize = DEFAULT_MIN_COMMON_SIZE;
  //upper bound on size of maxMCS lowers the complexity
  private int maxCommonSize = 0;
  //ignore atom type
  private boolean ignoreAtomType = false;
  //ignore bond type
  private boolean ignoreBondType = false;
  //ignore charge of atoms
  private boolean ignoreCharge = true;
  //ignore exact hybridization state
  private boolean ignoreHybridization = true;
  //ignore Isotopes
  private boolean ignoreIsotopes = true;
  //ignore query properties
  private boolean ignoreQueryProperties = true;
  //atoms participating in new search
  private boolean[] allowedQueryAtoms = null;
  private boolean[] allowedTargetAtoms = null;

  //mode
  private boolean mcsMode = false; //maximum common substructure
  private boolean mcesMode = true; //maximum common edge substructure
  private boolean sssMode = false; //substructure search

  //drops BFS starting points already covered by a found mapping
  private boolean fastMode = false;
  //limits maximum allowed complexity of query/target pair
  private double complexityThreshold = 1E100;

  //additional stop condition for MCES
  private boolean allowedDisjoint = false;

  //results and additional indices of search
  private BondTable connectionMatrix = null;
  private MolAtom[] molAtom = null;
  private int[] mcs = null;
  private int[] startBFSFromAtom = null;
  private Molecule substruct = null;
  private Vector allHits = new Vector();

  //gathering data for search tree and backtrack
  private int treeSize = 0;

  private int route[] = null;
  private boolean visited[] = null;
  private Queue visitQueue = new Queue();
  private boolean adequateAtoms[] = null;
  private int baseNumber[] = null;
  private int state[] = null;

  //FALSE if there is a next step with "state" vector on the search tree
  private boolean carry = false;
  //actual position in search tree from which we step on
  private int pos = 0;

  private int valueToTargetAtomIndex[][] = null;		//set of values which state[i] can have
  private int parentQueryNode[] = null;
  private int startingNode = -1;

  //for MCES
  private int brokenAt = -1;
  private int continuedAt = -1;

  //for sets
  private boolean[] targetAtomMapped = null;	//state vector for target atoms
  private boolean[] mappedAtPos = null;			//state vector for search tree path
  private int[] queryAtomIndexToPos = null;

  //size of actual partial mapping
  private int currentMapSize = 0;

  //the size of actual maximum common substructure
  private int currentMaxCommonSize = 0;

  //set when a solution is found that stops the search
  private boolean solutionFound = false;

  private ElementalAnalyser elemAnal = new ElementalAnalyser();

  //ring information
  private int[] ringCountOfAtoms = null;
  private boolean isRingCountOfAtomsSet = false;

  /**
   * Set query and target molecules
   * 
   * @param queryMol
   *            query Molecule
   * @param targetMol
   *            target Molecule
   * @see #restrictMatching(int[] concentrated)
   */
  public void setMolecules(Molecule queryMol, Molecule targetMol) {
    this.queryMol = queryMol;
    this.queryMolChanged = true;
    this.targetMol = targetMol;
    this.allowedQueryAtoms = null;
    this.allowedTargetAtoms = null;
  }

  /**
   * Sets the query molecule. The target molecule is left unchanged.
   * 
   * @param queryMol
   *            query Molecule
   * @see #restrictMatching(int[] concentrated)
   */
  public void setQuery(Molecule queryMol) {
    this.queryMol = queryMol;
    this.allowedQueryAtoms = null;
    this.queryMolChanged = true;
  }

  /**
   * Sets the target molecule. The query molecule is left unchanged.
   * 
   * @param targetMol
   *            target Molecule
   * @see #restrictMatching(int[] concentrated)
   */
  public void setTarget(Molecule targetMol) {
    this.targetMol = targetMol;
    this.allowedTargetAtoms = null;
  }

  public void setMinimumCommonSize(int min) {
    this.minCommonSize = min;
  }

  /**
   * Sets parameters to customize search :<br>
   * 1. If <tt>on</tt> is true then exact atom types are ignored.
   * 
   * @param on
   *            true for atoms of any kind match any other atoms
   */
  public void setIgnoreAtomType(boolean on) {
    ignoreAtomType = on;
  }

  /**
   * Sets parameters to custimize search. <tt>on</tt>: if true, exact
   * hibridization is ignored e.g. sp2 nitrogens match sp3 nitrogens
   * 
   * @param on
   *            true for ignore exact hybridization of atoms
   */
  public void setIgnoreHybridization(boolean on) {
    ignoreHybridization = on;
  }

  /**
   * Sets parameters to customize search. <tt>on</tt>: if true, atom charge is
   * ignored e.g. quaternary nitrogens match non quaternary ones
   * 
   * @param on
   *            true for ignore charge of atoms
   */
  public void setIgnoreCharge(boolean on) {
    ignoreCharge = on;
  }

  /**
   * Sets parameters to customize search. <tt>on</tt>: if true, atom isotope
   * is ignored e.g. 6C isotopes match molecule w/out isotope defined
   * 
   * @param on
   *            true for ignore isotopes of atoms
   */
  public void setIgnoreIsotopes(boolean on) {
    ignoreIsotopes = on;
  }

  /**
   * Sets parameters to customize search. <tt>on</tt>: if true, atom dot props
   * are ignored e.g. 6C with H2 matches 6C with H3 in substructure search
   * 
   * @param on
   *            true for ignore query property of atoms
   */
  public void setIgnoreQueryProperties(boolean on) {
    ignoreQueryProperties = on;
  }

  /**
   * Sets parameters to customize search. Turns on/off to ignore type of bonds,
   * so all bonds simply match each other. For instance the single bond in the
   * query maps to an aromatic bond in the target when ignoring bond types.
   * 
   * @param on
   *            true for ignore single, double, aromatic bond types
   */
  public void setIgnoreBondType(boolean on) {
    ignoreBondType = on;
  }

  /**
   * Before starting substructure search user can constrain the target atoms
   * that could be mapped onto the query molecule.
   * <p>
   * Note: You must set the target molecule before use of this method!
   * 
   * @param concentrated
   *            vector of indices of target atoms
   */
  public void restrictMatching(int[] concentrated) {
    allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
    for (int i = 0; i < concentrated.length; i++) {
      allowedTargetAtoms[concentrated[i]] = true;
    }
  }

  /**
   * Before starting substrucrure search user can exclude atoms in query and
   * target to participate in mapping.
   * 
   * @param queries
   *            vector of indices of query atoms
   * @param targets
   *            vector of indices of target atoms
   */
  public void excludeAtoms(int[] queries, int[] targets) {
    if (allowedQueryAtoms == null) {
      allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
      fill(allowedQueryAtoms, true);
    }
    if (allowedTargetAtoms == null) {
      allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
      fill(allowedTargetAtoms, true);
    }
    for (int i = 0; i < queries.length; i++) {
      allowedQueryAtoms[queries[i]] = false;
    }
    for (int i = 0; i < targets.length; i++) {
      allowedTargetAtoms[targets[i]] = false;
    }
  }

  /**
   * Excludes a single atom in the query molecule from mapping.
   * 
   * @param atomno
   *            index of query atom, 0-based
   */
  public void excludeQueryAtom(int atomno) {
    if (allowedQueryAtoms == null) {
      allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
      fill(allowedQueryAtoms, true);
    }
    allowedQueryAtoms[atomno] = false;
  }

  /**
   * Excludes a single atom in the target molecule from mapping.
   * 
   * @param index
   *            index of target atom, 0-based
   */
  public void excludeTargetAtom(int index) {
    if (allowedTargetAtoms == null) {
      allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
      fill(allowedTargetAtoms, true);
    }
    allowedTargetAtoms[index] = false;
  }

  /**
   * Turns on/off dropping of BFS starting points already covered by a found
   * mapping.
   */
  public void setFastSearch(boolean on) {
    fastMode = on;
  }

  /**
   * Sets molecule match mode to maximum common substructure search. Proper call
   * of method is: setMCSMode(true).
   */
  public void setMCSMode(boolean on) {
    clearModeFlags();
    mcsMode = on;
  }

  /**
   * Sets molecule match mode to maximum common edge substructure search.
   */
  public void setMCESMode(boolean on) {
    clearModeFlags();
    mcesMode = on;
  }

  /**
   * Sets molecule match mode to substructure search and resets atom and bond
   * matching options.
   */
  public void setSSSMode(boolean on) {
    clearModeFlags();
    sssMode = on;
    ignoreBondType = false;
    ignoreAtomType = false;
    ignoreCharge = true;
    ignoreHybridization = true;
  }

  /**
   * Initiates search for query in target molecule depending on the search mode.
   * 
   * @return if found substructure in target molecule or if new biggest common
   *         substructure found
   */
  public boolean search() {
    if (sssMode) {
      if (queryMol.getAtomCount() > targetMol.getAtomCount()) {
        return false;
      }
    }

    init();

    for (int index = 0; index < queryMol.getAtomCount(); index++) {
      if (startBFSFromAtom[index] != -1) {
        //build the search tree
        createSpannigTree(startBFSFromAtom[index]);

        setupConstrainedBacktrack();
        //calculate approximate complexity of substructure search
        if (estimatedComplexity() > complexityThreshold) {
          return false;
        }

        for (carry = false, pos = 0; !carry;) {
          if (find()) {
            if (solutionFound) {
              return true;
            }
          }
          next();
        }
      }
    }
    return mcs != null;
  }

  /**
   * Starts searching from the beginning of the search tree.
   * <p>
   * Initiates search for query in target molecule depending on the search
   * mode. After successful search the substructure can be assigned to a
   * Molecule object by method <tt>getResultAsMolecule</tt>. This method starts
   * the search from the beginning of the search tree by setting all indicators
   * to initial value, newly creating the search tree and the system of
   * equations for that.
   * 
   * @return if query found in target molecule or if new biggest common
   *         substructure was found
   */
  public boolean findFirst() {
    if (sssMode) {
      if (queryMol.getAtomCount() > targetMol.getAtomCount()) {
        return false;
      }
    }

    init();

    for (startingNode = 0; startingNode < queryMol.getAtomCount();
            startingNode++) {
      if (startBFSFromAtom[startingNode] != -1) {
        //build the search tree
        createSpannigTree(startBFSFromAtom[startingNode]);

        setupConstrainedBacktrack();

        for (carry = false, pos = 0; !carry;) {
          if (find()) {
            if (solutionFound) {
              return true;
            }
          }
          next();
        }
      }
    }
    return mcs != null;
  }

  /**
   * Continues the search started by <tt>findFirst()</tt> and finds the next
   * solution.
   * <p>
   * After successful search the substructure can be assigned to a Molecule
   * object by method <tt>getResultAsMolecule</tt>. This method continues
   * search without setting up the system of equations again.
   * 
   * @return if found substructure in target molecule or if new biggest common
   *         substructure found
   */
  public boolean findNext() {
    if (startingNode == queryMol.getAtomCount()) {
      return false;
    }
    solutionFound = false;
    mcs = null;

    //continuing with next path if present
    if (!carry) {
      next();
    }
    for (;;) {
      if (!carry) {
        if (find()) {
          if (solutionFound) {
            return true;
          }
        }
        next();
      } else {
        carry = false;
        pos = 0;
        ++startingNode;
        if (startingNode == queryMol.getAtomCount()) {
          break;
        }

        if (startBFSFromAtom[startingNode] == -1) {
          continue;
        }
        createSpannigTree(startBFSFromAtom[startingNode]);

        setupConstrainedBacktrack();
      }
    }
    return mcs != null;
  }

  /**
   * Returns the largest common substructure saved as index array of target.
   * 
   * @return int[i] = target vertex where i-th atom of substruct mapped to
   */
  public int[] getResult() {
    return mcs;
  }

  /**
   * Returns the largest common substructure' size saved as index array of
   * target.
   * 
   * @return size of largest common substructure in atoms
   */
  public int getResultSize() {
    return currentMaxCommonSize;
  }

  /**
   * Returns the last result as SMILES String.
   * 
   * @param useAltCipNotation
   *            not used by the current implementation
   * @return last substructure result
   */
  public String getResultAsSmiles(boolean useAltCipNotation) {
    if (mcs == null) {
      return null;
    }
    return extractSubstructure(mcs, useAltCipNotation);
  }

  /**
   * Returns the last substructure result
   * 
   * @return last substructure result or null if no substructure set
   */
  public Molecule getResultAsMolecule() {
    if (mcs == null) {
      return null;
    }

    extractSubstructure(mcs, false);
    return substruct;
  }

  /**
   * Returns the atoms of the last query result
   * 
   * @return atoms of query's result or null if no result
   */
  public MolAtom[] getResultQueryAtoms() {
    if (mcs == null) {
      return null;
    }
    MolAtom[] atoms = new MolAtom[currentMaxCommonSize];
    for (int i = 0; i < mcs.length; i++) {
      if (mcs[i] != -1) {
        atoms[i] = queryMol.getAtom(i);
      }
    }
    return atoms;
  }

  /**
   * Returns the atoms of the last target result.
   * 
   * @return atoms of target's result or null if no result
   */
  public MolAtom[] getResultTargetAtoms() {
    if (mcs == null) {
      return null;
    }
    MolAtom[] atoms = new MolAtom[currentMaxCommonSize];
    for (int i = 0; i < mcs.length; i++) {
      if (mcs[i] != -1) {
        atoms[i] = targetMol.getAtom(mcs[i]);
      }
    }
    return atoms;
  }

  /**
   * Returns the bonds of the last query result
   * 
   * @return bonds of query's result or null if no result
   */
  public MolBond[] getResultQueryBonds() {
    if (mcs == null) {
      return null;
    }
    BondTable mtable = connectionMatrix;
    MolAtom a;

    int i, j, aindx, bindx;
    int length = 0;
    for (i = 0; i < mtable.getAtomCount(); i++) {
      for (j = 0; j < i; j++) {
        if (mtable.getBondIndex(i, j) != -1) {
          length += queryBondInMCS(i, j) ? 1 : 0;
        }
      }
    }
    MolBond[] rbonds = new MolBond[length];
    int k = 0;

    for (i = 0; i < queryMol.getAtomCount(); i++) {
      a = queryMol.getAtom(i);

      for (j = 0; j < a.getBondCount(); j++) {
        MolBond mb = a.getBond(j);
        aindx = queryMol.indexOf(mb.getAtom1());
        bindx = queryMol.indexOf(mb.getAtom2());

        int target = aindx != i ? aindx : bindx;

        if (queryBondInMCS(i, target)) {
          if (!inBondList(mb, rbonds, k)) {
            rbonds[k++] = mb;
          }
        }
      }
    }
    return rbonds;
  }

  public MolBond[] getResultTargetBonds() {
    if (mcs == null) {
      return null;
    }
    BondTable mtable = targetMol.getBondTable();
    MolAtom a;

    int i, j, aindx, bindx;
    int length = 0;
    for (i = 0; i < mtable.getAtomCount(); i++) {
      for (j = 0; j < i; j++) {
        if (mtable.getBondIndex(i, j) != -1) {
          length += targetBondInMCS(i, j) ? 1 : 0;
        }
      }
    }
    MolBond[] tbonds = new MolBond[length];
    int k = 0;

    for (i = 0; i < targetMol.getAtomCount(); i++) {
      a = targetMol.getAtom(i);

      for (j = 0; j < a.getBondCount(); j++) {
        MolBond mb = a.getBond(j);
        aindx = targetMol.indexOf(mb.getAtom1());
        bindx = targetMol.indexOf(mb.getAtom2());

        int target = aindx != i ? aindx : bindx;

        if (targetBondInMCS(i, target)) {
          if (!inBondList(mb, tbonds, k)) {
            tbonds[k++] = mb;
          }
        }
      }
    }
    return tbonds;
  }

  private boolean inBondList(MolBond bond, MolBond[] list, int bondNo) {
    for (int i = 0; i < bondNo; i++) {
      if (bond.getAtom1() == list[i].getAtom1()
              && bond.getAtom2() == list[i].getAtom2()) {
        return true;
      } else if (bond.getAtom1() == list[i].getAtom2()
              && bond.getAtom2() == list[i].getAtom1()) {
        return true;
      }
    }
    return false;
  }

  private boolean queryBondInMCS(int a, int b) {
    //a and b are query atom vertecies
    boolean result;

    result = mcs[a] != -1 && mcs[b] != -1;
    if (!result) {
      return false;
    }
    //two atoms of the bond is contained
    //now check if there is an edge in target molecule

    int mi = mcs[a];
    int mj = mcs[b];
    BondTable tableTarget = targetMol.getBondTable();

    int targetBond = tableTarget.getBondIndex(mi, mj);
    if (targetBond == -1) {
      return false;	//no edge between mcs atoms in target molecule
    }
    //this is a matched bond
    int queryBond = connectionMatrix.getBondIndex(a, b);

    //if bond type not ignored then check it too
    return ignoreBondType ? true : matchBonds(queryBond, targetBond);
  }

  private boolean targetBondInMCS(int a, int b) {
    //a and b are target atom vertecies

    int i, j;
    for (i = 0; i < mcs.length; i++) {
      if (mcs[i] == a) {
        break;
      }
    }
    if (i == mcs.length) {
      return false;
    }
    for (j = 0; j < mcs.length; j++) {
      if (mcs[j] == b) {
        break;
      }
    }
    if (j == mcs.length) {
      return false;
    }
    int queryBond = connectionMatrix.getBondIndex(i, j);
    if (queryBond == -1) {
      return false;
    }

    BondTable tableTarget = targetMol.getBondTable();
    int targetBond = tableTarget.getBondIndex(a, b);

    //if bond type not ignored then check it too
    return ignoreBondType ? true : matchBonds(queryBond, targetBond);
  }

private void clearModeFlags() {
    sssMode = false;
    mcsMode = false;
    mcesMode = false;
  }

  private boolean find() {
    while (pos != treeSize) {
      if (!good()) {
        return false;
      }
      if (currentMapSize >= minCommonSize) {
        addCommonSubstructure();
      }

      ++pos;
    }
    --pos;//otherwise it is:  pos = treeSize

    return true;
  }

  private boolean good() {
    // Each position's value list ends with a -1 entry, so state[pos] == baseNumber[pos] - 1 means
    // this query atom is left unmapped at this step of the tree.
    int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
    if (pos == 0) {
      // The root of the spanning tree must always be mapped; once its candidates run out, this
      // start atom yields nothing more.
      if (state[pos] == baseNumber[pos] - 1) {
        return false;
      }
      if (!matchAtoms(route[pos], targetAtom)) {
        return false;
      }
      targetAtomMapped[targetAtom] = true;
      mappedAtPos[pos] = true;
      ++currentMapSize;
      return true;
    }

    //carry: this position is left unmapped
    if (state[pos] == baseNumber[pos] - 1) {
      // An unmapped position always passes outside substructure mode. In substructure mode it
      // passes only while the disjoint break and the continuation are not both set.
      return !sssMode || (brokenAt == -1 || continuedAt == -1);
    }

    if (mcsMode || mcesMode) {
      //further path stoping - for optimum search
      if (currentMapSize + treeSize - pos - 1 < currentMaxCommonSize) {
        return false;
      }
    }
    if (targetAtomMapped[targetAtom]) {
      return false;	//future node has been mapped
    }

    //MCES
    int previousPosition = parentQueryNode[pos] == -1 ? pos - 1 : parentQueryNode[pos];
    // The parent is unmapped. Without allowedDisjoint this branch is cut. With it, at most one
    // break (brokenAt) and one continuation point (continuedAt) are recorded, and next() clears
    // them when it backtracks past those positions.
    if (state[previousPosition] == baseNumber[previousPosition] - 1) {
      if (!allowedDisjoint) {
        return false;
      } else {
        //this should be the only place when below condition is checked
        if (brokenAt == -1) {
          brokenAt = previousPosition;
        }
        //the last assigment is carry, so no other step allowed related to future
        if (state[pos] == baseNumber[pos] - 1) {
          return continuedAt == -1;
        } else if (continuedAt != -1) {
          return false;
        } else {
          continuedAt = pos;
        }
      }
    }
    if (!match(previousPosition)) {
      return false;
    }
    targetAtomMapped[targetAtom] = true;
    mappedAtPos[pos] = true;
    ++currentMapSize;
    return true;
  }

  private boolean match(int previousPosition) {
    //ignore atoms which are not mapped to any atoms of target in searching for common edges in target
    int previousTarget = state[previousPosition] == baseNumber[previousPosition] - 1 ? -1 : valueToTargetAtomIndex[previousPosition][state[previousPosition]];
    int futureQueryVertex = route[pos];
    int futureTarget = state[pos] == baseNumber[pos] - 1 ? -1 : valueToTargetAtomIndex[pos][state[pos]];
    int targetEdge = -1;

    BondTable tableTarget = null;
    // Both ends are mapped, so the query tree edge must also exist as a bond between the two
    // target atoms.
    if (futureTarget != -1 && previousTarget != -1) {
      tableTarget = targetMol.getBondTable();
      targetEdge = tableTarget.getBondIndex(futureTarget, previousTarget);
      if (targetEdge == -1) {
        return false;
      }
    }
    if (futureTarget != -1) {
      if (!matchAtoms(futureQueryVertex, futureTarget)) {
        return false;
      }
    }

    int previousQueryVertex = route[previousPosition];
    if (targetEdge != -1) {
      int queryEdge = connectionMatrix.getBondIndex(futureQueryVertex, previousQueryVertex);
      if (!ignoreBondType) {
        if (!matchBonds(queryEdge, targetEdge)) {
          return false;
        }
      }
    }
    //edges to other already mapped query atoms are checked here,
    //the edge to the parent is checked above
    //below check has to be done vice versa in case of MCES
    if (futureTarget != -1) {
      // This checks ring-closure and other non-tree query bonds from the new atom to atoms mapped
      // earlier. The check is required because the tree only guarantees the parent edge.
      if (!checkQueryTargetInducedEdges(previousQueryVertex, futureQueryVertex, futureTarget)) {
        return false;
      }
    }

    if (futureTarget == -1) {
      return true;
    }
    //MCES: no induced edge allowed in target
    return !mcesMode ? true : checkTargetQueryInducedEdges(previousQueryVertex, futureQueryVertex, futureTarget);
  }

  private boolean checkQueryTargetInducedEdges(int previousQueryVertex, int futureQueryVertex, int futureTarget) {
    //no induced bond in query which have to be in target
    //re-mapped edges are excluded for efficiency because edge really found by backtracking
    int[] neighbours = queryMol.getCtab()[futureQueryVertex];
    int target, neighbour, queryIndex;
    for (int i = 0; i < neighbours.length; i++) {
      neighbour = neighbours[i];
      if (neighbour != previousQueryVertex) {
        queryIndex = queryAtomIndexToPos[neighbour];
        // Only neighbours already placed in the tree are checked. Queries reached later are
        // validated when they get mapped themselves.
        if (queryIndex <= pos) {
          target = valueToTargetAtomIndex[queryIndex][state[queryIndex]];
          if (target == -1) {
            // An earlier neighbour left unmapped ends the whole scan with success. Any neighbours
            // after it in the ctab are not checked.
            return true;
          }

          // In MCS mode a missing target bond is tolerated, and the bond type is compared only
          // when the target bond exists.
          if (!mcsMode) {
            //induced edges are allowed in harvested common substructure
            BondTable targetTable = targetMol.getBondTable();
            if (targetTable.getBondIndex(futureTarget, target) == -1) {
              return false;
            }
          }
          if (!ignoreBondType) {
            //check induced bond alowed
            int queryEdge = connectionMatrix.getBondIndex(futureQueryVertex, neighbour);
            int targetEdge = targetMol.getBondTable().getBondIndex(futureTarget, target);
            //if edge exists in target then check its bond type too
            if (!mcsMode || targetEdge != -1) {
              if (!matchBonds(queryEdge, targetEdge)) {
                return false;
              }
            }
          }
        }
      }
    }
    return true;
  }

  private boolean checkTargetQueryInducedEdges(int previousQueryVertex, int futureQueryVertex, int futureTarget) {
    //no induced bond in target which have to be in query
    //re-mapped edges are excluded for efficiency, because edge really found by backtracking
    int[] neighbours = targetMol.getCtab()[futureTarget];
    int neighbour, posInRoute;
    for (int i = 0; i < neighbours.length; i++) {
      neighbour = neighbours[i];
      // neighbour is a target atom index, but it is compared against a query atom index here.
      if (neighbour != previousQueryVertex) {
        // This is a linear scan over positions before pos, costing O(pos) for each neighbour.
        posInRoute = targetAtomIndexToPos(neighbour);
        if (posInRoute != -1) {
          if (connectionMatrix.getBondIndex(futureQueryVertex, route[posInRoute]) == -1) {
            return false;
          }
        }
      }
    }
    return true;
  }

  private boolean matchAtoms(int qAtom, int tAtom) {
    MolAtom a = queryMol.getAtom(qAtom);
    MolAtom b = targetMol.getAtom(tAtom);

    if (!ignoreAtomType) {
      // Special atomic numbers are handled by value: 128 matches atoms in the list, 129 matches
      // atoms not in it, 132 rejects H and C, and 131 matches anything. Every other value needs an
      // equal atomic number.
      if (a.getAtno() == 128) {
        if (!atomInList(b.getAtno(), a.getList())) {
          return false;
        }
      } else if (a.getAtno() == 129) {
        if (atomInList(b.getAtno(), a.getList())) {
          return false;
        }
      } else if (a.getAtno() == 132) {
        if (b.getAtno() == 1 || b.getAtno() == 6) {
          return false;
        }
      } else if (a.getAtno() != 131) {
        if (a.getAtno() != b.getAtno()) {
          return false;
        }
      }
    }
    if (!ignoreHybridization) {
      if (a.getHybridizationState() != b.getHybridizationState()) {
        return false;
      }
    }
    if (!ignoreCharge) {
      if (a.getCharge() != b.getCharge()) {
        return false;
      }
    }
    if (!ignoreIsotopes) {
      if (a.getMassno() != b.getMassno()) {
        return false;
      }
    }
    if (!ignoreQueryProperties) {
      return matchQueryProperties(qAtom, tAtom);
    }
    return true;
  }

  private boolean matchBonds(int qBond, int tBond) {
    // Only the low 4 flag bits are compared. The same mask is used when copying bonds in
    // extractSubstructure.
    return (targetMol.getBond(tBond).getFlags() & 0xf)
            == (queryMol.getBond(qBond).getFlags() & 0xf);
  }

  private boolean matchQueryProperties(int qAtom, int tAtom) {
    MolAtom a = queryMol.getAtom(qAtom);
    MolAtom b = targetMol.getAtom(tAtom);

    int value;

    //check X dotprops
    value = a.getQPropAsInt("X");
    if (value != -1 && b.getBondCount() + b.getImplicitHcount() != value) {
      return false;
    }

    //check H dotprops
    value = a.getQPropAsInt("H");
    if (value != -1 && b.getExplicitHcount() + b.getImplicitHcount() != value) {
      return false;
    }

    //check R dotprops
    value = a.getQPropAsInt("R");
    if (value != -1) {
      // Ring counts per target atom are built lazily from the SSSR, once per search; init() clears
      // the flag and the counts.
      if (!isRingCountOfAtomsSet) {
        int[][] sssr = targetMol.getSSSR();
        for (int i = 0; i < sssr.length; i++) {
          int[] ring = sssr[i];
          for (int j = 0; j < ring.length; j++) {
            ringCountOfAtoms[ring[j]]++;
          }
        }
        isRingCountOfAtomsSet = true;
      }
      // A value of 256 means the atom is in any ring. Any other value requires exactly that many
      // SSSR rings through the target atom.
      return value == 256 && ringCountOfAtoms[tAtom] != 0
              || value != 256 && ringCountOfAtoms[tAtom] == value;
    }
    return true;
  }

  private void next() {
    for (;;) {
      // Undo this position's mapping before moving to its next value, so targetAtomMapped and
      // currentMapSize stay consistent with the path.
      if (mappedAtPos[pos]) {
        int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
        targetAtomMapped[targetAtom] = false;
        mappedAtPos[pos] = false;
        --currentMapSize;
      }

      if (state[pos] < baseNumber[pos] - 1) {
        ++state[pos];
        carry = false;
        return;
      } else if (pos == 0) {
        carry = true;
        return;
      } else {
        if (pos == continuedAt) {
          continuedAt = -1;
        }
        if (pos == brokenAt) {
          brokenAt = -1;
        }
        // Reset this position to its first value and step back, like a carry in an odd-radix
        // counter. The disjoint markers belonging to this position are dropped first.
        state[pos--] = 0;
      }
    }
  }

  /**
   * Sets up BFS related data members for searching all vertexes and edges from
   * startAtom
   *
   * @param startAtom
   *            index of the query atom the spanning tree starts from
   */
  private void createSpannigTree(int startAtom) {
    treeSize = 0;
    for (int i = 0; i < visited.length; i++) {
      visited[i] = false;
    }
    // When the start atom is excluded, treeSize stays 0 and nothing is visited.
    if (!isAllowedQueryAtom(startAtom)) {
      //no visiting if the start is not involved
      return;
    }

    // The queue holds (parent, atom) pairs, so each entry takes two slots. The parent lets visit()
    // skip the edge it came in on.
    visitQueue.addLast(-1);
    visitQueue.addLast(startAtom);

    //BFS
    visit();
  }

  private void visit() {
    int index, parent, neighbour;
    while (!visitQueue.isEmpty()) {
      parent = visitQueue.removeFirst();
      index = visitQueue.removeFirst();

      // Ring atoms can be enqueued more than once, and only the first dequeue is placed in route.
      if (visited[index] == true) {
        continue;
      }

      visited[index] = true;
      route[treeSize++] = index;
      int[][] ctab = queryMol.getCtab();
      int neighbours[] = ctab[index];

      for (int i = 0; i < neighbours.length; i++) {
        neighbour = neighbours[i];
        if (neighbour != parent && isAllowedQueryAtom(neighbour)) {
          //prune disallowed atoms from list
          visitQueue.addLast(index);
          visitQueue.addLast(neighbour);
        }
      }
    }
    return;
  }

  private boolean isAllowedQueryAtom(int atom) {
    return (allowedQueryAtoms == null || allowedQueryAtoms[atom]);
  }

  private boolean isAllowedTargetAtom(int atom) {
    return (allowedTargetAtoms == null || allowedTargetAtoms[atom]);
  }

  /**
   * Sets up the system of equations for MCS, MCES search and substructure
   * search.
   */
  private void setupConstrainedBacktrack() {
    int atomNo = targetMol.getAtomCount();

    int k, l;

    for (int i = 0; i < treeSize; i++) {

      // Map each query atom to its tree position. Only atoms in the current tree are overwritten,
      // so entries for other atoms can keep stale values.
      queryAtomIndexToPos[route[i]] = i;

      k = 0;
      for (int j = 0; j < atomNo; j++) {
        if (isAllowedTargetAtom(j) && adequateAtoms[route[i] * atomNo + j]) {
          valueToTargetAtomIndex[i][k++] = j;
        }
      }
      // The trailing -1 is the "leave unmapped" choice. It is why each row has targetVertexNo + 1
      // slots and why baseNumber is at least 1.
      valueToTargetAtomIndex[i][k++] = -1;
      baseNumber[i] = k;//because every case has -1
    }

    //parents
    for (int i = 0; i < treeSize; i++) {
      parentQueryNode[i] = -1;
    }
    BondTable tableQuery;
    for (int i = 1; i < treeSize; i++) {
      // The previous route atom is not a neighbour, so the nearest earlier route atom bonded to
      // this one becomes its parent.
      if (connectionMatrix.getBondIndex(route[i], route[i - 1]) == -1) {//in case of ring
        for (k = i - 2; k >= 0; k--) {
          tableQuery = connectionMatrix;
          if (tableQuery.getBondIndex(route[i], route[k]) != -1) {
            break;
          }
        }
        if (k >= 0) {
          parentQueryNode[i] = k;
        } else {
          // In BFS order every non-root atom has an earlier bonded atom, so reaching this means
          // the tree and bond table disagree.
          throw new RuntimeException("Unrecoverable error: corrupt query graph.");
        }
      }
    }

    solutionFound = false;
    for (int i = 0; i < state.length; i++) {
      state[i] = 0;
      mappedAtPos[i] = false;
    }
    for (int i = 0; i < targetAtomMapped.length; i++) {
      targetAtomMapped[i] = false;
    }
    currentMapSize = 0;
  }

  /**
   * Decides upon different criterias that a query atom and a target atom can be
   * mapped to each other.
   * 
   * @param q
   *            query atom
   * @param t
   *            target atom
   * @return true if ok
   */
  private boolean adequateAtoms(MolAtom q, MolAtom t) {
    int queryType = q.getAtno();

    // The prefilter rejects on atom type only for plain atoms. For special query types it defers
    // to matchAtoms, apart from the cases handled inline here.
    if (!ignoreAtomType
            && queryType != 131
            && !(queryType == 132 && t.getAtno() != 1 && t.getAtno() != 6)
            && !(queryType == 128 && atomInList(t.getAtno(), q.getList()))
            && !(queryType == 129 && !atomInList(t.getAtno(), q.getList()))) {
      //if atom types are not ignored then there must be an exact match of atom types
      if (t.getAtno() != queryType) {
        return false;
      }
    }

    if (!ignoreHybridization && q.getHybridizationState()
            != t.getHybridizationState()) {
      return false;
    }

    if (!ignoreCharge && q.getCharge() != t.getCharge()) {
      return false;
    }

    if (sssMode) {
      // In substructure search a target atom with fewer bonds can never host all the query atom's
      // bonds.
      if (q.getBondCount() > t.getBondCount()) {
        return false;
      }
    }

    return true;
  }

  /**
   * If a maximum substructure is found it is added to the all possible ones
   */
  private void addCommonSubstructure() {
    if (currentMapSize < minCommonSize) {
      return;
    }

    if (mcsMode || mcesMode) {
      // In MCS or MCES mode only strictly larger maps are kept, so equal-size alternatives are
      // discarded.
      if (currentMapSize <= currentMaxCommonSize) {
        return;
      }
      currentMaxCommonSize = currentMapSize;
    }
    final int[] newMapping = new int[queryMol.getAtomCount()];
    for (int i = 0; i < newMapping.length; i++) {
      newMapping[i] = -1;
    }

    // route positions up to pos cover exactly the mapped tree. Query atoms outside the tree stay
    // -1.
    for (int i = 0; i <= pos; i++) {
      newMapping[route[i]] = valueToTargetAtomIndex[i][state[i]];
    }

    if (fastMode) {
      updateBFSStartingPoints(newMapping);
    }

    if (sssMode || mcsMode || mcesMode) {
      if (isNewSolution(newMapping)) {
        mcs = newMapping;
        allHits.addElement(newMapping);
        // MCS or MCES stops early once the common size reaches min(query atoms, target atoms),
        // since nothing can be larger.
        solutionFound = sssMode
                || (mcsMode || mcesMode) && currentMaxCommonSize == maxCommonSize;
      }
    }
  }

  private boolean isNewSolution(int[] mapping) {
    boolean same;
    int[] hit;
    for (int i = 0; i < allHits.size(); i++) {
      hit = (int[]) ((int[]) allHits.elementAt(i));
      same = true;
      for (int j = 0; same && j < hit.length; j++) {
        same = hit[j] == mapping[j];
      }
      if (same) {
        return false;
      }
    }
    return true;
  }

  /**
   * Extracts the mapped part of the query into <tt>substruct</tt>.
   *
   * @param mat
   *            target vertexes mapped to query
   * @param altCip
   *            not used by the current implementation
   * @return SMILES string of the extracted structure
   */
  private String extractSubstructure(int[] mat, boolean altCip) {

    int options = 0;
    int length = 0;
    int queryLength = calcBondCount();
    length = queryLength;

    // The capacity is based on currentMapSize and calcBondCount, which reflect the current search
    // state rather than mat.
    substruct = new Molecule(queryMol, currentMapSize, length);

    //copy vertexes
    for (int i = 0; i < queryMol.getAtomCount(); i++) {
      molAtom[i] = null;
      if (mat[i] != -1) {
        molAtom[i] = new MolAtom(queryMol.getAtom(i).getAtno());
        substruct.add(molAtom[i]);
      }
    }
    //add bonds already between copied vertexes
    for (int i = 0; i < queryMol.getAtomCount(); i++) {
      if (mat[i] != -1) {
        for (int j = 0; j < i; j++) {
          if (mat[j] != -1) {
            if (connectionMatrix.getBondIndex(i, j) != -1) {
              MolBond bond = queryMol.getBond(connectionMatrix.getBondIndex(i, j));
              substruct.add(new MolBond(molAtom[i], molAtom[j], bond.getFlags() & 0xf));
            }
          }
        }
      }
    }
    return substruct.toFormat("smiles" + (options != 0 ? ":u" : ""));
  }

  private int calcBondCount() {
    int retval = 0;
    for (int i = 0; i < queryMol.getAtomCount(); i++) {
      // This reads state[] indexed by query atom, whereas state is indexed by tree position.
      if (state[i] != 0) {
        for (int j = 0; j < i; j++) {
          if (state[j] != 0) {
            retval += connectionMatrix.getBondIndex(i, j) != -1 ? 1 : 0;
          }
        }
      }
    }
    return retval;
  }

  private void updateBFSStartingPoints(int[] mat) {
    boolean hit;
    for (int i = 0; i < mat.length; i++) {
      if (mat[i] != -1) {
        //the neighbours of start atom has to be  all mapped
        int neighbours[] = queryMol.getCtab()[i];
        hit = true;
        for (int j = 0; hit && j < neighbours.length; j++) {
          hit = mat[neighbours[j]] != -1;
        }
        if (hit) {
          //the BFS started from atoms bounding to already mapped area will lead to same
          //found substructure
          for (int k = 0; k < queryMol.getAtomCount(); k++) {
            // Only the first matching start entry is cleared because of the break. Excluded query
            // atoms encountered earlier in the scan are cleared instead.
            if (startBFSFromAtom[k] == mat[i] || !isAllowedQueryAtom(k)) {
              startBFSFromAtom[k] = -1;
              break;
            }
          }
        }
      }
    }
  }

  private boolean atomInList(int atno, int[] list) {
    for (int i = 0; i < list.length; i++) {
      if (list[i] == atno) {
        return true;
      }
    }
    return false;
  }

  private int targetAtomIndexToPos(int atomIndex) {
    for (int i = 0; i < pos; i++) {
      if (valueToTargetAtomIndex[i][state[i]] == atomIndex) {
        return i;
      }
    }
    return -1;
  }

  private void init() {
    alloc();

    // Clearing old hits ensures isNewSolution only compares against maps from this search.
    mcs = null;	//prevent repeated incrementation of allHits.size()
    allHits.removeAllElements(); //new search
    connectionMatrix = queryMol.getBondTable();
    if (sssMode) {
      // Substructure mode overwrites minCommonSize with the query atom count, so a later MCS
      // search keeps that value unless it is reset.
      minCommonSize = queryMol.getAtomCount();
    } else if (mcsMode || mcesMode) {
      maxCommonSize = Math.min(queryMol.getAtomCount(), targetMol.getAtomCount());
    }
    currentMaxCommonSize = 0;
    clear(ringCountOfAtoms);
    isRingCountOfAtomsSet = false;

    // Start ordering depends only on the query and its allowed atoms, so it is recomputed only
    // after setQuery or setMolecules.
    if (queryMolChanged) {
      initBFSStartingPoints();
    }
    initAdequateAtoms();
    queryMolChanged = false;

    //initiation for MCES
    brokenAt = -1;
    continuedAt = -1;

  }

  /**
   * Order query atoms for BFS.
   */
  private void initBFSStartingPoints() {
    elemAnal.setMolecule(queryMol);

    //ordering vertexes by their score
    int N = queryMol.getAtomCount();

    for (int i = 0; i < N; i++) {
      startBFSFromAtom[i] = isAllowedQueryAtom(i) ? i : -1;
    }

    // This is a selection sort by ascending score, so rare, low-degree atoms start the BFS first.
    for (int i = 0; i < N - 1; i++) {
      if (startBFSFromAtom[i] != -1) {
        int maxScore = atomScore(startBFSFromAtom[i], queryMol.getAtom(startBFSFromAtom[i]).getAtno());
        for (int j = i + 1; j < N; j++) {
          if (startBFSFromAtom[j] != -1) {
            int score = atomScore(startBFSFromAtom[j], queryMol.getAtom(startBFSFromAtom[j]).getAtno());
            if (score < maxScore) {
              int tmp = startBFSFromAtom[i];
              startBFSFromAtom[i] = startBFSFromAtom[j];
              startBFSFromAtom[j] = tmp;
              tmp = startBFSFromAtom[i];
              maxScore = score;
            }
          }
        }
      }
    }
  }

  private int atomScore(int queryAtom, int atno) {
    int atomScore = 0;
    // Carbon and the generic query types share a fixed score of 6. Other elements score twice
    // their count in the query, and all atoms add their bond count.
    if (atno == 132 || atno == 128 || atno == 131 || atno == 6) {
      atomScore = 6;
    } else {
      atomScore = 2 * elemAnal.atomCount(atno);
    }
    return atomScore + queryMol.getAtom(queryAtom).getBondCount();
  }

  /**
   * Precomputes which query atoms can be mapped to which target atoms.
   */
  private void initAdequateAtoms() {
    MolAtom q, t;
    for (int i = 0; i < queryMol.getAtomCount(); i++) {
      q = queryMol.getAtom(i);

      for (int j = 0; j < targetMol.getAtomCount(); j++) {
        t = targetMol.getAtom(j);
        //edges constrainness is performed in good() on the spot
        adequateAtoms[i * targetMol.getAtomCount() + j] = adequateAtoms(q, t);
      }
    }
  }

  private double estimatedComplexity() {
    double complexity = 1;
    // The product of candidate counts over all positions, including the unmapped choice, bounds
    // the size of the search tree. It is a double so it does not overflow.
    for (int i = 0; i < this.baseNumber.length; i++) {
      if (baseNumber[i] != 0) {
        complexity *= this.baseNumber[i];
      }
    }
    return complexity;
  }

  private void fill(boolean[] vec, boolean b) {
    for (int i = 0; i < vec.length; i++) {
      vec[i] = b;
    }
  }

  private void clear(int[] vec) {
    for (int i = 0; i < vec.length; i++) {
      vec[i] = 0;
    }
  }

  /**
   * Sets up internal arrays for optimized memory usage if necessary
   */
  private void alloc() {
    int queryVertexNo = queryMol.getAtomCount();
    int targetVertexNo = targetMol.getAtomCount();

    boolean allocAll = true;
    //reuse existing buffers if they are large enough
    if (route != null) {
      // Existing buffers are reused while the query still fits in route. The target-sized arrays
      // are regrown separately when a larger target arrives.
      if (queryVertexNo <= route.length) {
        allocAll = false;
        int minTargetSize = 0;
        if (valueToTargetAtomIndex != null) {
          minTargetSize = valueToTargetAtomIndex[0].length;
          for (int i = 1; i < valueToTargetAtomIndex.length; i++) {
            if (valueToTargetAtomIndex[i].length < minTargetSize) {
              minTargetSize = valueToTargetAtomIndex[i].length;
            }
          }
          if (targetAtomMapped.length < minTargetSize) {
            minTargetSize = targetAtomMapped.length;
          }
        }
        if (valueToTargetAtomIndex == null || targetVertexNo > minTargetSize) {
          valueToTargetAtomIndex = new int[route.length][targetVertexNo + 1];
          targetAtomMapped = new boolean[targetVertexNo];
          ringCountOfAtoms = new int[targetVertexNo];
        }

        if (queryVertexNo * targetVertexNo > adequateAtoms.length) {
          adequateAtoms = new boolean[queryVertexNo * targetVertexNo];
        }
      }
    }
    if (allocAll) {
      startBFSFromAtom = new int[queryVertexNo];
      route = new int[queryVertexNo];
      visited = new boolean[queryVertexNo];
      baseNumber = new int[queryVertexNo];
      state = new int[queryVertexNo];
      parentQueryNode = new int[queryVertexNo];
      mappedAtPos = new boolean[queryVertexNo];

      valueToTargetAtomIndex = new int[queryVertexNo][targetVertexNo + 1];
      targetAtomMapped = new boolean[targetVertexNo];
      queryAtomIndexToPos = new int[queryVertexNo];

      // Each queued entry takes two slots, and ring atoms can be queued more than once, hence 4
      // slots per query atom.
      visitQueue.setMaxSize(queryVertexNo * 4);

      molAtom = new MolAtom[queryVertexNo];
      ringCountOfAtoms = new int[targetVertexNo];

      if (adequateAtoms == null || queryVertexNo * targetVertexNo > adequateAtoms.length) {
        adequateAtoms = new boolean[queryVertexNo * targetVertexNo];
      }
    }
  }

  public void dump() {
    System.err.println("=== dump ===");
    System.err.println("treeSize = " + treeSize);
    for (int i = 0; i < treeSize; i++) {
      System.err.println("route[ " + i + " ] = " + route[i]);
    }
    for (int i = 0; i < treeSize; i++) {
      System.err.println("baseNumber[ " + i + " ] = " + baseNumber[i]);
    }
    for (int i = 0; i < treeSize; i++) {
      System.err.println("state[ " + i + " ] = " + state[i]);
    }
    for (int i = 0; i < treeSize; i++) {
      System.err.print("valueToTargetAtomIndex[ " + i + " ] = ");
      for (int j = 0; j < valueToTargetAtomIndex[i].length; j++) {
        if (valueToTargetAtomIndex[i][j] == -1) {
          break;
        }

        System.err.print(valueToTargetAtomIndex[i][j] + " ");
      }
      System.err.println();
    }
    for (int i = 0; i < treeSize; i++) {
      System.err.println("parentQueryNode[ " + i + " ]= " + parentQueryNode[i]);
    }
    for (int i = 0; i < treeSize; i++) {
      System.err.println("queryAtomIndexToPos[ " + i + " ]= " + queryAtomIndexToPos[i]);
    }
    if (mcs != null) {
      for (int i = 0; i < mcs.length; i++) {
        System.err.println("mcs[" + i + "]=" + mcs[i]);
      }
    }

    System.err.println("=== ---- ===");

  }

  private class Queue {

    private int[] values = null;
    private int head = -1;
    private int tail = -1;
    private boolean empty = true;

    public Queue() {
    }

    public void setMaxSize(int no) {
      if (values == null || no > values.length) {
        values = new int[no];
      }
      clear();
    }

    public void clear() {
      head = 0;
      tail = -1;
      empty = true;
    }

    public boolean isEmpty() {
      return empty;
    }

    public void addLast(int value) throws RuntimeException {
      if (overflow()) {
        throw new RuntimeException("Queue overflow.");
      }

      tail = (tail + 1) % values.length;
      values[tail] = value;
      empty = false;
    }

    private int removeFirst() throws RuntimeException {
      if (empty) {
        throw new RuntimeException("Queue underflow.");
      }

      int aux = values[head];
      // After the last element is removed, empty is set and head moves past tail. addLast then
      // writes at the slot after tail, which is the new head.
      empty = head == tail;
      head = (head + 1) % values.length;

      return aux;
    }

    private boolean overflow() {
      // Full is detected as the next tail slot reaching head. The empty flag tells this apart from
      // an empty queue with the same indices.
      return !empty && (tail + 1) % values.length == head;
    }
  }

}
