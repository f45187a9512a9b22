/*
 * Prepares a query and a target molecule for polymer bracket substructure matching, then checks
 * the search against the bracket structure it recorded. transform() changes each molecule in
 * place. It optionally polymerizes monomers, removes star atoms (and, without end-group matching,
 * end groups), and joins the two border atoms of each two-border repeating unit with a cyclization
 * bond. Along the way it records per-atom crossing, border, head/tail and ring-neighbour data,
 * indexed by the polymerized pre-removal atom index. During the search, compareCrossings and
 * checkHit test atom pairs and partial hits against this data, and restoreHitIndexes maps a
 * finished hit back to the untouched clones. Call setSearchOptions, setQuery/setTarget, then
 * transform for each side; checkHit and the index helpers also need setComparator.
 */
package beldetia.sss.search.bracket;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.BracketComparator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.BondClassifier;
import beldetia.util.IntVector;

public class PolymerMatcher {

  private static final int[] SRUinRecent = {
    6, 15, 7
  };

  /**
   * Clones taken in setQuery/setTarget before any transformation; the polymerization maps in
   * restoreHitIndexes and searchInd2OrigInd are read against them.
   */
  Molecule origQuery = null;
  Molecule origTarget = null;
  /**
   * The caller's molecules themselves; transform mutates them by polymerizing, removing atoms and
   * adding bonds.
   */
  Molecule query = null;
  Molecule target = null;
  SearchOptions sOpts = null;
  /**
   * Transformed index to polymerized index. Example: with 5 atoms where 1 and 3 are removed, tr2Or
   * is [0,2,4].
   */
  int[] tr2OrQ = null;
  int[] tr2OrT = null;
  /**
   * Polymerized index to transformed index, -1 for removed atoms. In the same example, or2Tr is
   * [0,-1,1,-1,2].
   */
  int[] or2TrQ = null;
  int[] or2TrT = null;
  /**
   * Per polymerized atom, the sgroups its external bond crosses; null for atoms outside sgroups or
   * without an external neighbour.
   */
  int[][] crossBrackQ = null;
  int[][] crossBrackT = null;
  /**
   * Per sgroup, its border atoms in discovery order. headTailBorder holds the matching 0 (head) or
   * 1 (tail) flags, but only for repeating units with nonzero connectivity.
   */
  private IntVector[] borderAtomsQ = null;
  private IntVector[] borderAtomsT = null;
  private IntVector[] headTailBorderQ = null;
  private IntVector[] headTailBorderT = null;
  /**
   * Per polymerized atom, the sgroup index list built by BracketComparator.initSgroupData; entry 0
   * is treated as the atom's innermost sgroup throughout.
   */
  int[][] qSgInd = null;
  int[][] tSgInd = null;
  boolean[] hasEndgrQ = null;
  boolean[] hasJunctionQ = null;
  boolean[] hasEndgrT = null;
  boolean[] hasJunctionT = null;
  /**
   * Lazily filled per sgroup by hasPhaseShiftBinding; reset to null by unInitialize.
   */
  int[] phShiftableQ = null;
  int[] phShiftableT = null;
  /**
   * True where a query sgroup's inner border atoms coincide or are bonded; there is no target
   * counterpart.
   */
  boolean[] isNeighBorderAtQ = null;
  /**
   * Ring neighbours of sgroup ring atoms, taken before the cyclization bond of that sgroup is
   * added.
   */
  int[][] ringNeighBefQ = null;
  int[][] ringNeighBefT = null;
  BondClassifier bClassQ = null;
  BondClassifier bClassT = null;
  private BracketComparator bComp = null;
  private PolymerizationUtil puQ = null;
  private PolymerizationUtil puT = null;
  private boolean isQueryInitialized = false;
  private boolean isTargetInitialized = false;

  /**
   * Combines type, subtype, connectivity, flipping, copolymer and ladder checks. A zero query
   * subtype or connectivity acts as a wildcard except in perfect search.
   */
  public static boolean areMatching(Sgroup qSg, Sgroup tSg, MolSearchOptions sOpts) {
    boolean isPerfectSearch = sOpts.isPerfectSearchType();
    boolean matching = compareTypes(qSg, tSg, isPerfectSearch);
    // polymer attributes
    matching &= (qSg.getSubType() == 0 && !isPerfectSearch) || qSg.getSubType() == tSg.getSubType();
    matching &= (qSg.getConnectivity() == 0 && !isPerfectSearch) || (qSg.getConnectivity() == tSg.getConnectivity());
    matching &= (qSg.getConnectivity() == 0 && !isPerfectSearch)
      || (PolymerUtil.getFlipping(qSg) == PolymerUtil.getFlipping(tSg));
    // With copolymer matching, a target sgroup nested in a polymer parent can only be matched by a
    // query sgroup that is also nested in one.
    if (sOpts.isCopolymerMatching()) {
      matching &= !isParentPolymer(tSg) || isParentPolymer(qSg);
    }
    matching &= compareSRUs(qSg, tSg);
    return matching;
  }

  /**
   * Equal types match. A query of type 11 also accepts target types 2 and 3, unless the search is
   * perfect.
   */
  private static boolean compareTypes(Sgroup qSg, Sgroup tSg, boolean isPerfectSearch) {
    int qType = qSg.getType();
    int tType = tSg.getType();

    boolean matching = qType == tType;
    if (qType == 11 && !isPerfectSearch) {
      matching |= tType == 2 || tType == 3;
    }
    return matching;
  }

  /**
   * Ladder character must agree only when both are repeating units and the query connectivity is
   * nonzero; any other pairing passes.
   */
  private static boolean compareSRUs(Sgroup qSg, Sgroup tSg) {
    if (qSg instanceof RepeatingUnitSgroup && tSg instanceof RepeatingUnitSgroup) {
      RepeatingUnitSgroup qRSg = (RepeatingUnitSgroup) qSg;
      RepeatingUnitSgroup tRSg = (RepeatingUnitSgroup) tSg;
      return qRSg.getConnectivity() == 0 ||
        qRSg.containsLadderTypePolymer() == tRSg.containsLadderTypePolymer();
    } else {
      return true;
    }
  }

  /**
   * Returns early when the requested side is already initialized. Example: transform(false) with
   * isTargetInitialized set does nothing, whatever the query state.
   */
  public void transform(boolean transformQuery) {
    if (!transformQuery || isQueryInitialized) {
      if (transformQuery || isTargetInitialized) {
        return;
      }
    }
    Molecule mol = transformQuery ? query : target;
    PolymerizationUtil pu = transformQuery ? puQ : puT;
    // A fresh PolymerizationUtil is stored even when monomers are not polymerized, because
    // restoreHitIndexes reads its maps unconditionally.
    pu = new PolymerizationUtil();
    if (sOpts.areMonomersTransformed()) {
      pu.polymerize(mol);
    }
    removeStarAtoms(transformQuery);
    if (transformQuery) {
      puQ = pu;
      isQueryInitialized = true;
    }
    else {
      puT = pu;
      isTargetInitialized = true;
    }
  }

  /**
   * Gathers star atoms and end groups to remove and records border data, then adds cyclization
   * bonds. Removal runs last, so every recorded index is a pre-removal index.
   */
  private void removeStarAtoms(boolean isQuery) {
    Molecule mol = isQuery ? query : target;
    int atNum = mol.getGraphUnion().getAtomCount();
    IntVector types = new IntVector();
    PolymerUtil.getRelevantTypes(types);
    int[][] sgInd = null;
    // Built after polymerization, so sgInd and the arrays sized atNum use polymerized indexes.
    sgInd = BracketComparator.initSgroupData(mol, sgInd, types);
    int[][] crossBrack = null;
    crossBrack = new int[atNum][];
    boolean[] hasEndGr = null;
    hasEndGr = ArrayTools.initBooleanArrayAndFill(hasEndGr, atNum, false);
    IntVector endGroups2remove = new IntVector();
    IntVector starAtoms = new IntVector();
    int starAtNo = MolAtom.numOf("*");
    IntVector[] borderAtoms = initIntVectForSgroups(mol);
    IntVector[] headTailBorder = initIntVectForSgroups(mol);

    // get atoms to remove data
    for (int i = 0; i < atNum; i++) {
      // Only sgroup atoms with an external neighbour go on; for each, the isPhaseShiftable call
      // caches the innermost sgroup's phase-shift state, and its result is not used here.
      int extAInd = getExternalNeigh(mol, i, sgInd);
      if (extAInd == -1 || sgInd[i] == null || sgInd[i].length == 0) continue; // not sg atom or no external neighbor

      // has endgroup
      hasEndGr[i] = hasAtomEndgroup(mol, i, extAInd, sgInd);

      if (hasEndGr[i] && !sOpts.isEndgroupMatching()) {
        addEndGrIndexes(endGroups2remove, mol, extAInd, i, sgInd);
      }
      // An atom whose sgroup has a polymer parent gets no end-group flag. Its non-star external
      // neighbour is then neither kept as an end group nor removed as a star atom.
      if (!hasEndGr[i]) {
        if (mol.getAtom(extAInd).getAtno() == starAtNo) {
          starAtoms.add(extAInd);
        }
      }

      // save phaseshift atoms
      isPhaseShiftable(isQuery, sgInd[i][0]);  // store cyclizable sgroups
      storeBorderAtomData(mol, i, extAInd, sgInd, crossBrack, headTailBorder, borderAtoms);
    }

    // bind endgroups of a phase shiftable polymer
    bindPhaseShift(mol, borderAtoms, isQuery);

    // init new indexes
    IntVector tr2Or = new IntVector();
    int[] or2Tr = new int[atNum];
    // Removal runs from the highest index downward, so the index of every atom not yet visited
    // stays valid after each removeAtom.
    for (int i = atNum - 1; i >= 0; i--) {  // bottom up
      if (starAtoms.contains(i) || endGroups2remove.contains(i)) {
        mol.removeAtom(mol.getAtom(i));
        or2Tr[i] = -1;
      } else {
        tr2Or.add(0, i); // upgoing direction
      }
    }
    // Renumbers the survivors in ascending order. This gives the same order as tr2Or, which was
    // built by inserting at the front during the downward pass.
    int k = 0;
    for (int i = 0; i < or2Tr.length; i++) { // from first to last
      if (or2Tr[i] != -1) {
        or2Tr[i] = k;
        k++;
      }
    }
    if (isQuery) {
      crossBrackQ = crossBrack;
      hasEndgrQ = hasEndGr;
      tr2OrQ = tr2Or.toArray();
      or2TrQ = or2Tr;
      qSgInd = sgInd;
      borderAtomsQ = borderAtoms;
      headTailBorderQ = headTailBorder;
    }
    else {
      crossBrackT = crossBrack;
      hasEndgrT = hasEndGr;
      tr2OrT = tr2Or.toArray();
      or2TrT = or2Tr;
      tSgInd = sgInd;
      borderAtomsT = borderAtoms;
      headTailBorderT = headTailBorder;
    }
  }

  /**
   * Adds atom i to its innermost sgroup's border list and stores the brackets its external bond
   * crosses. For repeating units with head and tail bonds, it also stores the head/tail side of
   * that bond.
   */
  private void storeBorderAtomData(Molecule mol, int i, int extAInd, int[][] sgInd,
                                   int[][] crossBrack, IntVector[] headTailBorder,
                                   IntVector[] borderAtoms) {
    if (sgInd[i] == null || sgInd[i].length == 0) return;
    int currSgInd = sgInd[i][0];
    borderAtoms[currSgInd].add(i);
    int firstOuterBracket = sgInd[extAInd] != null && sgInd[extAInd].length > 0 ?
      sgInd[extAInd][0] : -1;
    IntVector crossedBr = new IntVector();
    // Collects leading entries until the neighbour's innermost sgroup is reached. Example: atom in
    // [3,1] and neighbour in [1] gives [3]; a neighbour outside every sgroup gives [3,1].
    for (int b = 0; b < sgInd[i].length && sgInd[i][b] != firstOuterBracket; b++) {
      crossedBr.add(sgInd[i][b]);
    }
    crossBrack[i] = crossedBr.toArray();
    Sgroup sg = mol.getSgroup(currSgInd);
    if (sg.getConnectivity() != 0 && sg instanceof RepeatingUnitSgroup) {
      // store which border atom belongs to head or tail
      RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
      MolBond[] headBonds = rsg.getHeadCrossingBonds();
      MolBond[] tailBonds = rsg.getTailCrossingBonds();
      if (headBonds == null || tailBonds == null) return;
      MolAtom borderA = mol.getAtom(i);
      MolAtom outerA = mol.getAtom(extAInd);
      MolBond crossingB = borderA.getBondTo(outerA);
      // Only the first two head crossing bonds are compared; any other crossing bond is recorded
      // as tail.
      if (crossingB == headBonds[0] || crossingB == headBonds[1]) {
        headTailBorder[currSgInd].add(0); // crossing bond is a head bond
      } else {
        headTailBorder[currSgInd].add(1);  // crossing bond is a tail bond
      }
    }
  }

  /**
   * For each sgroup with exactly two or four border atoms, four marks it not phase-shiftable. Two
   * stores its ring neighbours, then bonds the two border atoms unless they are the same atom or
   * already bonded.
   */
  private void bindPhaseShift(Molecule mol, IntVector[] borderAtoms, boolean isQuery) {
    for (int i = 0; i < borderAtoms.length; i++) {
      int atNum = borderAtoms[i].size();
      if (atNum > 0 && (atNum == 2 || atNum == 4)) {
        if (borderAtoms[i].size() > 2) {
          setPhShiftable(isQuery, i, 0);
        } else {
          // Runs before the new bond is added, so the recorded ring membership does not include
          // the cyclization bond of this sgroup.
          storeRingBondInfo(mol, i, isQuery);
          int atom1Ind = borderAtoms[i].get(0);
          int atom2Ind = borderAtoms[i].get(1);
          MolAtom atom1 = mol.getAtom(atom1Ind);
          MolAtom atom2 = mol.getAtom(atom2Ind);
          if (!(atom1.isBoundTo(atom2) || atom1 == atom2)) {
            MolBond cyclBond = new MolBond(atom1, atom2);
            mol.add(cyclBond);
          }
        }
      }
    }
  }

  /**
   * For each ring atom of the sgroup graph, every atom index j with isRingBond(atom, j) is stored
   * as its neighbour. The table is created once per side and shared across sgroups.
   */
  private void storeRingBondInfo(Molecule mol, int sgInd, boolean isQuery) {
    int[][] neighInd = isQuery ? ringNeighBefQ : ringNeighBefT;
    int atNum = mol.getAtomCount();
    if (neighInd == null) {
      neighInd = new int[atNum][];
    }
    // The classifier is rebuilt on each call because it is not written back to bClassQ/bClassT. It
    // therefore sees cyclization bonds added for earlier sgroups.
    BondClassifier bClass = isQuery ? bClassQ : bClassT;
    if (bClass == null) {
      bClass = new BondClassifier();
      bClass.classify(mol);
    }
    MoleculeGraph sgroupGr = mol.getSgroup(sgInd).getSgroupGraph();
    for (int i = 0; i < sgroupGr.getAtomCount(); i++) {
      MolAtom atom = sgroupGr.getAtom(i);
      int atomMolInd = mol.indexOf(atom);
      if (bClass.isRingAtom(atomMolInd)) {
        IntVector ringNeighV = new IntVector();
        for (int j = 0; j < mol.getAtomCount(); j++) {
          if (bClass.isRingBond(atomMolInd, j)) {
            ringNeighV.add(j);
          }
        }
        neighInd[atomMolInd] = ringNeighV.toArray();
      }
    }
    if (isQuery) {
      ringNeighBefQ = neighInd;
    }
    else {
      ringNeighBefT = neighInd;
    }
  }

  private IntVector[] initIntVectForSgroups(Molecule mol) {
    IntVector[] borderAtoms = new IntVector[mol.getSgroupCount()];
    for (int i = 0; i < borderAtoms.length; i++) {
      borderAtoms[i] = new IntVector();
    }
    return borderAtoms;
  }

  /**
   * Depth-first walk from the external atom away from the bracket atom. It collects every
   * reachable atom without crossing back to its parent; the contains check stops revisits around
   * rings.
   */
  private void addEndGrIndexes(IntVector endGroups, Molecule mol, int extAInd, int parentInd, int[][] sgInd) {
    endGroups.add(extAInd);
    MolAtom extAtom = mol.getAtom(extAInd);
    MolAtom parentAtom = mol.getAtom(parentInd);
    for (int i = 0; i < extAtom.getBondCount(); i++) {
      MolAtom other = extAtom.getBond(i).getOtherAtom(extAtom);
      if (other == parentAtom) continue;
      int otherInd = mol.indexOf(other);
      if (!endGroups.contains(otherInd)) {
        addEndGrIndexes(endGroups, mol, otherInd, extAInd, sgInd);
      }
    }
  }

  /**
   * An end group is a non-star external neighbour of an atom whose innermost sgroup has no polymer
   * parent.
   */
  private boolean hasAtomEndgroup(Molecule mol, int i, int extAInd, int[][] sgInd) {
    if (sgInd[i] == null || sgInd[i].length <= 0) return false;

    Sgroup atomsSg = mol.getSgroup(sgInd[i][0]);
    if (isParentPolymer(atomsSg)) return false;

    return mol.getAtom(extAInd).getAtno() != MolAtom.numOf("*");
  }

  /**
   * Returns the first bonded neighbour that lies outside every sgroup, or in a different innermost
   * sgroup that is not more deeply nested. Example: atom in [2,0] with neighbour in [0] qualifies;
   * a neighbour in [4,2,0] is skipped.
   */
  private int getExternalNeigh(Molecule mol, int i, int[][] sgInd) {
    MolAtom atom = mol.getAtom(i);
    int[] sgV = sgInd[i];
    if (sgV == null || sgV.length == 0) return -1;
    for (int b = 0; b < atom.getBondCount(); b++) {
      MolAtom other = atom.getBond(b).getOtherAtom(atom);
      int otherInd = mol.indexOf(other);
      int[] sgVOther = sgInd[otherInd];
      if (sgVOther == null || sgVOther.length == 0) {
        return otherInd; // current atom in sgroup, external neighbor is not
      } else {
        if (sgV[0] != sgVOther[0] && sgV.length >= sgVOther.length) {
          return otherInd; // neighbor belongs to another, not deeper nested sgroup
        }
      }
    }
    return -1;
  }

  /**
   * Decides phase-shiftability for one sgroup and caches 0 or 1. The arrays are allocated here on
   * first use, filled with -1.
   */
  private boolean hasPhaseShiftBinding(boolean isQuery, int sgroupInd) {
    int[] phShiftable = isQuery ? phShiftableQ : phShiftableT; // -1 : unknown, 0 : not phase-shifting, 1 : possible
    Molecule mol = isQuery ? query : target;
    if (phShiftable == null) {
      if (isQuery) {
        phShiftableQ = ArrayTools.initArrayAndFill(phShiftableQ, mol.getSgroupCount(), -1);
        isNeighBorderAtQ = ArrayTools.initBooleanArrayAndFill(isNeighBorderAtQ, mol.getSgroupCount(), false);
      } else {
        phShiftableT = ArrayTools.initArrayAndFill(phShiftableT, mol.getSgroupCount(), -1);
      }
    }
    Sgroup lowestSg = mol.getSgroup(sgroupInd);
    if (lowestSg instanceof RepeatingUnitSgroup) {
      RepeatingUnitSgroup rSg = (RepeatingUnitSgroup) lowestSg;
      // 2 or 4 crossing bonds
      MolBond[] crossingBonds = rSg.findCrossingBonds();
      // Each inner atom is the non-star end of a crossing bond. If neither end is a star, it is a
      // real end group, which rules the unit out when end-group matching and perfect search are
      // both on.
      if (crossingBonds.length == 2 || crossingBonds.length == 4) {
        // real endgroups are not allowed with perfect endgroup matching
        MolAtom[] innerAtoms = new MolAtom[crossingBonds.length];
        int starAtNo = MolAtom.numOf("*");
        for (int i = 0; i < crossingBonds.length; i++) {
          MolBond bond = crossingBonds[i];
          if (!(bond.getAtom1().getAtno() == starAtNo || bond.getAtom2().getAtno() == starAtNo)) {
            if (sOpts.isEndgroupMatching() && sOpts.isPerfectSearchType()) {
              setPhShiftable(isQuery, sgroupInd, 0);
              return false;
            }
          }
          innerAtoms[i] = bond.getAtom1().getAtno() == starAtNo ? bond.getAtom2() :
            bond.getAtom1();
        }
        // inner border atoms must be distinct and not bound to each other
        for (int i = 0; i < innerAtoms.length; i++) {
          // Pairwise test over all inner atoms. With four crossing bonds, any shared or bonded
          // pair disqualifies the unit and, for the query, sets isNeighBorderAtQ.
          for (int j = 0; j < i; j++) {
            if (innerAtoms[i] == innerAtoms[j] || innerAtoms[i].isBoundTo(innerAtoms[j])) {
              if (isQuery) {
                isNeighBorderAtQ[sgroupInd] = true;
              }
              setPhShiftable(isQuery, sgroupInd, 0);
              return false;
            }
          }
        }
        // Only a connectivity value of 2 is accepted; every other value caches 0.
        if (lowestSg.getConnectivity() == 2) {
          setPhShiftable(isQuery, sgroupInd, 1);
          return true;
        } else {
          setPhShiftable(isQuery, sgroupInd, 0);
          return false;
        }
      } else {
        setPhShiftable(isQuery, sgroupInd, 0);
        return false;
      }
    } else {
      setPhShiftable(isQuery, sgroupInd, 0);
      return false;
    }
  }

  /**
   * Computes on demand when the array is missing or the entry is still -1, then reads the cache.
   */
  private boolean isPhaseShiftable(boolean isQuery, int sgroupInd) {
    int[] phShiftable = isQuery ? phShiftableQ : phShiftableT;
    if (phShiftable == null || phShiftable[sgroupInd] == -1) {
      hasPhaseShiftBinding(isQuery, sgroupInd);
      phShiftable = isQuery ? phShiftableQ : phShiftableT;
    }
    if (phShiftable[sgroupInd] != -1) {
      return phShiftable[sgroupInd] == 1;
    } else {
      return false;
    }
  }

  private void setPhShiftable(boolean isQuery, int sgroupInd, int value) {
    if (isQuery) {
      phShiftableQ[sgroupInd] = value;
    } else {
      phShiftableT[sgroupInd] = value;
    }
  }

  /**
   * Determines whether the given Sgroup has a parent sgroup which is a polymer.
   */
  private static boolean isParentPolymer(final Sgroup sg) {
    Sgroup parent = sg.getParentSgroup();
    if (parent != null)
      if (PolymerUtil.isPolymerSgroup(parent)) return true;
    return false;
  }

  public void setSearchOptions(SearchOptions searchOptions) {
    sOpts = searchOptions;
  }

  /**
   * Reassigning the same reference keeps all cached data. A new molecule is cloned before
   * transform modifies it, and its lazy caches are cleared.
   */
  public void setQuery(Molecule molecule) {
    if (query != molecule) {
      query = molecule;
      origQuery = molecule.cloneMolecule();
      unInitialize(true);
    }
  }

  public void setTarget(Molecule molecule) {
    if (target != molecule) {
      target = molecule;
      origTarget = molecule.cloneMolecule();
      unInitialize(false);
    }
  }

  /**
   * Clears the lazily built caches and the initialized flag, so the next transform recomputes
   * everything for that side.
   */
  private void unInitialize(boolean isQuery) {
    if (isQuery) {
      ringNeighBefQ = null;
      bClassQ = null;
      phShiftableQ = null;
      isNeighBorderAtQ = null;
      isQueryInitialized = false;
    }
    else {
      ringNeighBefT = null;
      bClassT = null;
      phShiftableT = null;
      isTargetInitialized = false;
    }
  }

  /**
   * Converts a hit indexed by transformed query atoms into one indexed by original query atoms. It
   * goes first to polymerized indexes, then through the polymerization maps. Unfilled slots keep
   * the sentinel value.
   */
  public int[] restoreHitIndexes(int[] origHit) {
    if (!isQueryInitialized && !isTargetInitialized) return origHit;
    int[] newHit = null;
    int starHit = -2147483645;
    newHit = ArrayTools.initArrayAndFill(newHit, puQ.getMap(origQuery).length, starHit);

    for (int i = 0; i < origHit.length; i++) {
      int newQInd = tr2OrQ[i];
      // Values below -tr2OrT.length are kept as they are. Other negatives encode index n as -n-1,
      // so -3 with tr2OrT[2]=5 becomes -6.
      if (origHit[i] < -tr2OrT.length) {
        newHit[newQInd] = origHit[i];
      }
      else {
        int newTInd = (origHit[i] >= 0) ? tr2OrT[origHit[i]] : -tr2OrT[-origHit[i] - 1] - 1;
        newHit[newQInd] = newTInd;
      }
    }

    // remove polymerization
    int[] nonPolymerizatedHit = null;
    nonPolymerizatedHit = ArrayTools.initArrayAndFill(nonPolymerizatedHit, puQ.getOrigAtomNum(), starHit);
    int[] or2nonPolyQ = puQ.getMap(origQuery);
    int[] or2nonPolyT = puT.getMap(origTarget);
    for (int i = 0; i < newHit.length; i++) {
      int nonPolQInd = or2nonPolyQ[i];
      // Polymerized query atoms whose map entry is below -1 have no original counterpart and are
      // skipped.
      if (nonPolQInd < -1) continue;
      int nonPolTInd = -1;
      if (newHit[i] >= -or2nonPolyT.length) {
        nonPolTInd = (newHit[i] >= 0) ? or2nonPolyT[newHit[i]] : -or2nonPolyT[-newHit[i] - 1] - 1;
      }
      else {
        nonPolTInd = newHit[i];
      }
      nonPolymerizatedHit[nonPolQInd] = nonPolTInd;
    }
    return nonPolymerizatedHit;
  }

  // indexes are the polymerizated-transformed indexes
  public boolean compareCrossings(int qTrMol1, int tTrMol1) {
    // Answers for one transformed query/target atom pair. An uninitialized query imposes no
    // constraint, while an uninitialized target rejects.
    if (!isQueryInitialized) {
      return true;
    } else if (!isTargetInitialized) {
      return false;
    }
    int qOrMol = tr2OrQ[qTrMol1];
    int tOrMol = tr2OrT[tTrMol1];
    int[] qCrossedBr = crossBrackQ[qOrMol];
    int[] tCrossedBr = crossBrackT[tOrMol];
    int[] targetSgV = tSgInd[tOrMol];
    int[] querySgV = qSgInd[qOrMol];

    if (targetSgV != null && targetSgV.length > 0 && querySgV != null && querySgV.length > 0) {
      Sgroup qSg = query.getSgroup(querySgV[0]);
      // A phase-shiftable target unit cannot take a query unit whose inner border atoms are shared
      // or bonded.
      if (isPhaseShiftable(false, targetSgV[0]) && isNeighBorderAtQ != null && isNeighBorderAtQ[querySgV[0]]) {
        return false;
      }
      // If the target unit is phase-shiftable, the bracket crossing count is bypassed, provided
      // phase-shift matching is on, the query sgroup has no polymer parent, and the query unit is
      // phase-shiftable or has connectivity 0.
      if (isPhaseShiftable(false, targetSgV[0])
        && !isParentPolymer(qSg) && sOpts.isPhaseShiftedMatching()
        && (isPhaseShiftable(true, querySgV[0]) || qSg.getConnectivity() == 0)) {
        return true;
      }
    }

    // Otherwise the query atom may cross no more brackets than the target atom. A query atom
    // without crossing data always passes.
    if (qCrossedBr == null) return true;
    if (tCrossedBr == null) return false;
    return qCrossedBr.length <= tCrossedBr.length;
  }

  // indexes are the polymerizated-transformed indexes
  public boolean compareEndGrExistence(int qTrMol1, int tTrMol1) {
    // Accepts every pair; end-group existence is not compared.
    return true;
  }

  // checks the partial hit against ladder type and phase shift constraints
  public boolean checkHit(int[] internalHit, int internalHitLength) {
    // internalHit[k] holds the target search index plus one for query search index k. The last
    // filled entry is the pair just added, which both checks examine.
    if (!isQueryInitialized) {
      return true;
    }  else if (!isTargetInitialized) {
      return false;
    }
    if (!checkLadderType(internalHit, internalHitLength)) {
      return false;
    }

    if (!checkPhaseShift(internalHit, internalHitLength)) {
      return false;
    }

    return true;
  }

  // border atoms of the same head/tail side in a ladder type query must map to
  // border atoms of the same side in the target
  private boolean checkLadderType(int[] internalHit, int internalHitLength) {
    // polymerizated original indexes
    int qIndex = internalHitLength - 1;
    // Stored hit values are offset by one, so subtracting 1 yields the target search index.
    int tIndex = internalHit[qIndex] - 1;
    int origQIndex = searchInd2OrigPolimerizatedInd(qIndex, true);
    int origTIndex = searchInd2OrigPolimerizatedInd(tIndex, false);

    if (origQIndex == -1 || origTIndex == -1) return true;

    // not in sgroup
    if (qSgInd[origQIndex] == null || qSgInd[origQIndex].length == 0) return true;

    int qSgIndex = qSgInd[origQIndex][0];

    // not ladder -> head - tail
    if (headTailBorderQ[qSgIndex].size() != 4) return true;

    // The new query atom must itself be a border atom; its position in borderAtomsQ selects its
    // head/tail flag.
    int bordIndLastQ = borderAtomsQ[qSgIndex].indexOf(origQIndex);
    if (bordIndLastQ == -1) return true;

    int headTail = headTailBorderQ[qSgIndex].get(bordIndLastQ);
    int bordIndOtherQ = -1;
    for (int i = 0; i < headTailBorderQ[qSgIndex].size(); i++) {
      if (i == bordIndLastQ) continue;
      if (headTailBorderQ[qSgIndex].get(i) == headTail) {
        bordIndOtherQ = i;
        break;
      }
    }
    int origQIndexOther = borderAtomsQ[qSgIndex].get(bordIndOtherQ);
    // Converts the same-side partner to a search index. A larger index means it is not mapped yet,
    // so nothing can be compared.
    int qIndexOther = bComp.getSearchIndOfAtom(or2TrQ[origQIndexOther], true);
    if (qIndexOther > qIndex) return true;  // other border atom not mapped yet

    int tIndexOther = internalHit[qIndexOther] - 1;
    int origTIndexOther = searchInd2OrigPolimerizatedInd(tIndexOther, false);

    // Both target images must be border atoms of the innermost target sgroup of the new atom, with
    // equal head/tail flags.
    int tSgIndex = tSgInd[origTIndex][0];
    int bordIndT = borderAtomsT[tSgIndex].indexOf(origTIndex);
    int bordIndTOther = borderAtomsT[tSgIndex].indexOf(origTIndexOther);
    if (bordIndT == -1 || bordIndTOther == -1) return false;

    return headTailBorderT[tSgIndex].get(bordIndT) == headTailBorderT[tSgIndex].get(bordIndTOther);
  }

  /**
   * Search index to comparator index, to polymerized index, to original index via the
   * polymerization map; -1 when the comparator has no atom.
   */
  public int searchInd2OrigInd(int index, boolean isQuery) {
    int transfInd = isQuery ? bComp.getOrigQueryAtom(index) : bComp.getOrigTargetAtom(index);
    if (transfInd == -1) return -1;
    return isQuery ? puQ.getMap(origQuery)[tr2OrQ[transfInd]] : puT.getMap(origTarget)[tr2OrT[transfInd]];
  }

  /**
   * Same mapping, stopping at the polymerized index used by all per-atom arrays here.
   */
  private int searchInd2OrigPolimerizatedInd(int index, boolean isQuery) {
    int transfInd = isQuery ? bComp.getOrigQueryAtom(index) : bComp.getOrigTargetAtom(index);
    if (transfInd == -1) return -1;
    return isQuery ? tr2OrQ[transfInd] : tr2OrT[transfInd];
  }

  private boolean checkPhaseShift(int[] internalHit, int internalHitLength) {
    if (!checkCyclizationBond(internalHit, internalHitLength)) {
      return false;
    }
    // Ring data exists only for sides with two-border sgroups. A query without it passes, and a
    // query with it fails against a target without it.
    if (ringNeighBefQ == null) {
      return true;
    }  else if (ringNeighBefT == null) {
      return false;
    }

    // already mapped ring neighbors of the query atom must be ring neighbors in the target too
    int qIndex = internalHitLength - 1;
    // The target atom must have at least as many pre-cyclization ring neighbours as the query
    // atom.
    int tIndex = internalHit[qIndex] - 1;
    int origQIndex = searchInd2OrigPolimerizatedInd(qIndex, true);
    int origTIndex = searchInd2OrigPolimerizatedInd(tIndex, false);
    if (origQIndex == -1 || origTIndex == -1) return true;
    int[] qNeigh = ringNeighBefQ[origQIndex];
    int[] tNeigh = ringNeighBefT[origTIndex];
    if (qNeigh == null) {
      return true;
    }  else if (tNeigh == null) {
      return false;
    } else if (tNeigh.length < qNeigh.length) {
      return false;
    }

    for (int i = 0; i < qNeigh.length; i++) {
      int qOrNeighInd = qNeigh[i];
      int qNeighInd = bComp.getSearchIndOfAtom(or2TrQ[qOrNeighInd], true);
      // Only neighbours mapped before the new atom are checked; the later ones are checked when
      // they are added.
      if (qNeighInd == -1 || qNeighInd >= qIndex) continue;
      int neighHitInd = internalHit[qNeighInd] - 1;
      int origNeighHitInd = searchInd2OrigPolimerizatedInd(neighHitInd, false);
      if (origNeighHitInd != -1 && !ArrayTools.foundInArray(tNeigh, origNeighHitInd)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Handles a new target atom in a phase-shiftable unit that crosses brackets. If its cyclization
   * partner is already mapped, the two query atoms must be bonded, or both must cross brackets in
   * a query unit that is not phase-shiftable.
   */
  private boolean checkCyclizationBond(int[] internalHit, int internalHitLength) {
    int sti = internalHit[internalHitLength - 1] - 1;
    int oti = searchInd2OrigPolimerizatedInd(sti, false); // orig target index
    int oqi = searchInd2OrigPolimerizatedInd(internalHitLength - 1, true);
    if (oti == -1 || oqi == -1) {
      return true;
    }

    if (crossBrackT == null || crossBrackT[oti] == null || crossBrackT[oti].length == 0) {
      return true;  // nothing to check
    }
    if (tSgInd[oti] == null || tSgInd[oti].length == 0) {
      return true;
    }
    if (qSgInd[oqi] == null || qSgInd[oqi].length == 0) {
      return true;
    }

    // find a possible in target phaseshifted neighbor
    int tSg = tSgInd[oti][0];
    if (!isPhaseShiftable(false, tSg)) {
      return true;
    }
    // Finds the partner border atom that the cyclization bond joined to the target atom, then its
    // search index.
    int otni = getConnectedBorderAtom(oti, borderAtomsT[tSg], false);
    int stni = bComp.getSearchIndOfAtom(or2TrT[otni], false);
    int sqni = -1;
    // Scans the whole partial hit, including the new entry, for the query atom mapped onto that
    // partner.
    for (sqni = 0; sqni < internalHitLength; sqni++) {
      if (internalHit[sqni] - 1 == stni) break;
    }
    if (sqni == internalHitLength) {
      return true; // cyclizable neighbor not mapped
    }

    int tqi = or2TrQ[oqi];
    int tqni = bComp.getOrigQueryAtom(sqni);
    if (tqni == -1) {
      return true;
    }
    int oqni = tr2OrQ[tqni];
    // Bonded query atoms mirror the target cyclization bond, so the pair is accepted.
    if (query.getAtom(tqi).isBoundTo(query.getAtom(tqni))) {
      return true;
    }
    int qSg = qSgInd[oqi][0];
    if (isPhaseShiftable(true, qSg) || !(crossBrackQ[oqi] != null && crossBrackQ[oqni] != null
      && crossBrackQ[oqi].length > 0 && crossBrackQ[oqni].length > 0)) {
      return false;
    }
    return true;
  }

  /**
   * With two border atoms the partner is the other one. Otherwise it is a border atom bonded in
   * the transformed molecule but not in the stored clone, or -1 if none is.
   */
  private int getConnectedBorderAtom(int oi, IntVector borderAtoms, boolean isQuery) {
    if (borderAtoms.size() == 2) {
      return borderAtoms.get(0) == oi ? borderAtoms.get(1) : borderAtoms.get(0);
    }

    int[] or2Tr = isQuery ? or2TrQ : or2TrT;
    Molecule mol = isQuery ? query : target;
    Molecule origMol = isQuery ? origQuery : origTarget;

    int ti = or2Tr[oi];
    for (int i = 0; i < borderAtoms.size(); i++) {
      int coi = borderAtoms.get(i);
      if (coi == oi) continue;
      int cti = or2Tr[coi];
      if (mol.getAtom(ti).isBoundTo(mol.getAtom(cti))
        && !origMol.getAtom(oi).isBoundTo(origMol.getAtom(coi))) {
        return coi;
      }
    }
    return -1;
  }

  public void setComparator(BracketComparator comp) {
    bComp = comp;
  }

  /**
   * Fixed options: polymer matching on, end-group matching off, monomer transformation on.
   */
  public void setFingerprintOptions() {
    SearchOptions so = new SearchOptions();
    so.setPolymerMatching(true);
    so.setEndgroupMatching(false);
    so.setMonomerTransform(true);
    setSearchOptions(so);
  }
}
