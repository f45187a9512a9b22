/*
 * Models a mapped chemical reaction and derives the data that describe what changes between its
 * reactant and product sides. setReaction copies and, when needed, auto-maps the input, splits it
 * into reactant and product components, and fills map-indexed lookup tables (map to component, map
 * to atom index, component to representative map) that the later queries read. Depending on the
 * DATA_* mask, set beforehand through setRequiredData, it also records parities, reaction stereo,
 * cis/trans rows and the changing bond pairs with their folded types. getChangingBondData and
 * getChangingAtoms read these tables, while side-only atoms and atom-property changes are computed
 * lazily into transient caches that setReaction resets. Compiled reactivity and selectivity rules
 * are stored separately by the rule setters.
 */
package beldetia.reaction;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.ReactionContext;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import org.nfunk.jep.ParseException;
import beldetia.sss.search.ReactionSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class Reaction implements Serializable {

  /**
   * Length of every map-indexed table; atom map numbers are used directly as array indices, so
   * every map in a reaction must be below 1024.
   */
  protected static final int MAXMAPS = 1024;

  /**
   * Starting capacity of the parallel changing-bond arrays smaps, emaps, rbondtypes and
   * pbondtypes; realloc doubles all four when bcount reaches it.
   */
  protected static final int LEN = 16;

  /**
   * Bit flags OR-ed by getChangingAtomPropType into one property-change mask for each
   * reactant/product atom pair with the same map.
   */
  protected static final int PROP_CHARGE = 1;

  protected static final int PROP_RADICAL = 2;

  protected static final int PROP_STGRP = 4;

  protected static final int PROP_HCOUNT = 8;

  protected static final int PROP_MASSNO = 32;

  protected static final int PROP_VALENCE = 64;

  /**
   * Reactant side.
   */
  public static final int REACTANT_SIDE = 1;

  /**
   * Product side.
   */
  public static final int PRODUCT_SIDE = 2;

  /**
   * Combination of the reactant and product side.
   */
  public static final int ALL_SIDE = 0;

  /**
   * Atom attributes.
   */
  public static final int DATA_ATOMS = 1;

  /**
   * Bonds attributes.
   */
  public static final int DATA_BONDS = 2;

  /**
   * Parity attributes.
   */
  public static final int DATA_PARITY = 4;

  /**
   * Double bond stereo attributes.
   */
  public static final int DATA_DOUBLE_BOND_STEREO = 8;

  /**
   * All the supported reaction attributes.
   */
  public static final int DATA_ALL = DATA_ATOMS | DATA_BONDS | DATA_PARITY | DATA_DOUBLE_BOND_STEREO;

  /**
   * Property keys blanked by clearUnusedProperties on the copied input before the reaction is
   * built; keys are matched ignoring case.
   */
  private static final String[] UNUSED_RXN_MOL_PROPERTIES = { "DESCRIPTION", "EXAMPLE",
      "EXPLAIN_REACTIVITY", "EXPLAIN_EXCLUDE", "EXPLAIN_SELECTIVITY", "EXPLAIN_TOLERANCE",
      "PREPARATION", "SOLVENT", "REFERENCES" };

  /**
   * DATA_* mask that controls which tables setReaction fills; it is read only inside setReaction
   * and storeAtomProperties, so a change takes effect at the next setReaction.
   */
  private int data = DATA_ATOMS | DATA_BONDS | DATA_PARITY | DATA_DOUBLE_BOND_STEREO;

  private String id = null;

  protected RxnMolecule rxn = null;

  /**
   * Compiled reactivity rule from setReactivityRule; sjep holds the compiled selectivity rule.
   */
  protected ChemJEP rjep = null;

  protected ChemJEP sjep = null;

  /**
   * Per-rule tolerances given with the selectivity rule; null when none were supplied.
   */
  protected double[] tolerances = null;

  /**
   * For each map, the OR of the sides (REACTANT_SIDE 1, PRODUCT_SIDE 2) on which the atom has a
   * local parity other than 1 or 2; storeParities adds placeholder rows from it.
   */
  private int[] map2nopar = new int[MAXMAPS];

  /**
   * Filled by ReactionUtil.makeUniqueMaps during setReaction and followed by getBaseMap.
   */
  protected int[] map2map = new int[MAXMAPS];

  /**
   * For each of the first bcount changing bonds, the smaller (smaps) and larger (emaps) atom map
   * of its two ends.
   */
  protected int[] smaps = new int[LEN];

  protected int[] emaps = new int[LEN];

  /**
   * Folded bond type from getBondType on each side for each changing bond, or -1 when that side
   * has no bond between the two maps.
   */
  protected int[] rbondtypes = new int[LEN];

  protected int[] pbondtypes = new int[LEN];

  /**
   * Number of valid entries in the four changing-bond arrays; setReaction resets it to 0 before
   * recounting.
   */
  protected int bcount = 0;

  /**
   * Stores the property types that exist for the reactant and product atoms that have the same map.
   */
  protected transient ArrayList<Integer> proptypes = new ArrayList<Integer>();

  /**
   * Stores the reactant atoms with atompropertychange. (proptypes.size() == ratomprops.size() !!!)
   */
  protected transient ArrayList<MolAtom> ratomprops = null;

  /**
   * Stores the product atoms with  atompropertychange. (proptypes.size() == patomprops.size() !!!)
   */
  protected transient ArrayList<MolAtom> patomprops = null;

  /**
   * Reaction stereo value per map computed by storeStereo, 0 where none was found or the map is
   * not on both sides.
   */
  protected int[] map2stereo = new int[MAXMAPS];

  /**
   * Per reactant component, the {map, atom index} pairs of its mapped atoms in descending atom
   * index order; pmaps holds the same for products. convert reads them.
   */
  private ArrayList<int[]>[] rmaps = new ArrayList[4];

  private ArrayList<int[]>[] pmaps = new ArrayList[4];

  /**
   * Lazy caches of collectReactantAndProductSideAtoms; null means not yet computed for the current
   * reaction.
   */
  private transient ArrayList<MolAtom> ratoms = null;

  private transient ArrayList<MolAtom> patoms = null;

  /**
   * Atom index inside its component for each map, or -1 when the map is absent from that side.
   */
  private int[] map2raindex = new int[MAXMAPS];

  private int[] map2paindex = new int[MAXMAPS];

  /**
   * Component index for each map, or -1 when absent; a -1 test here or in map2pindex is how the
   * class decides whether an atom exists on a side.
   */
  protected int[] map2rindex = new int[MAXMAPS];

  protected int[] map2pindex = new int[MAXMAPS];

  /**
   * Representative map per component; these start with length 4 and are replaced only when a
   * reaction has more components, so they can be longer than the component count.
   */
  protected int[] rindex2map = new int[4];

  protected int[] pindex2map = new int[4];

  /**
   * Rows {map, four ligand maps, parity sign, parity}, plus single-element {map} placeholder rows
   * appended by storeParities.
   */
  protected ArrayList<int[]> rparities = new ArrayList<int[]>(10);

  protected ArrayList<int[]> pparities = new ArrayList<int[]>(10);

  /**
   * Rows {ligand 1 map, atom 1 map, atom 2 map, ligand 2 map, stereo value} for mapped double
   * bonds, filled by storeCisTrans.
   */
  protected ArrayList<int[]> rcistrans = new ArrayList<int[]>(10);

  protected ArrayList<int[]> pcistrans = new ArrayList<int[]>(10);

  /**
   * Component arrays from setReaction; while they are null, getReactant, getReactantCount and the
   * product counterparts throw NullPointerException.
   */
  private Molecule[] reactants = null;

  private Molecule[] products = null;

  /**
   * Specifies the required reaction data.
   *
   * @param data combination of DATA_* data flags
   * @see #DATA_ATOMS
   * @see #DATA_BONDS
   * @see #DATA_PARITY
   * @see #DATA_DOUBLE_BOND_STEREO
   */
  public void setRequiredData(int data) {
    this.data = data;
  }

  /**
   * Returns reaction bond data, one row per changing bond: reactant bond, reactant atom 1, reactant atom 2,
   * product bond, product atom 1, product atom 2. Elements that are not available (added or removed bond or atom)
   * are -1.
   *
   * @param all if it is FALSE, only the rows where atom 1 or atom 2 exists on both the reactant and the product side
   *
   * @return the bond data
   */
  public int[][] getChangingBondData(boolean all) {
    // With all false, rows are kept only when one bond end is present on both sides.
    int[][] result = getChangingBondData();

    if (all) {
      return result;
    }
    ArrayList<int[]> list = new ArrayList<int[]>(result.length);
    for (int i = 0; i < result.length; i++) {
      // Example: a formed bond between atoms present on both sides gives {-1, 3, 7, 12, 20, 24}
      // and is kept; a row {-1, -1, -1, 12, 20, 24}, whose ends exist only in the products, is
      // dropped.
      if ((result[i][1] != -1 && result[i][4] != -1) || (result[i][2] != -1 && result[i][5] != -1)) {
        list.add(result[i]);
      }
    }

    // The original array is returned unchanged when no row was dropped.
    if (list.size() < result.length) {
      result = new int[list.size()][];
      list.toArray(result);
    }
    return result;
  }

  /**
   * Builds one row per recorded map pair by locating each end atom through the map tables; every
   * index in the row is a position in rxn as given by rxn.indexOf.
   */
  private int[][] getChangingBondData() {
    int[][] result = new int[bcount][6];

    for (int i = 0; i < bcount; i++) {
      int smap = smaps[i];
      int emap = emaps[i];
      MolAtom ra1 =
          this.map2rindex[smap] != -1 ? this.getReactant(this.map2rindex[smap]).getAtom(
              this.map2raindex[smap]) : null;
      MolAtom ra2 =
          this.map2rindex[emap] != -1 ? this.getReactant(this.map2rindex[emap]).getAtom(
              this.map2raindex[emap]) : null;
      MolAtom pa1 =
          this.map2pindex[smap] != -1 ? this.getProduct(this.map2pindex[smap]).getAtom(
              this.map2paindex[smap]) : null;
      MolAtom pa2 =
          this.map2pindex[emap] != -1 ? this.getProduct(this.map2pindex[emap]).getAtom(
              this.map2paindex[emap]) : null;
      // A bond is looked up only when both ends exist on that side, so a -1 bond column with both
      // atom columns set means the bond is formed or broken.
      MolBond redge = (ra1 != null && ra2 != null) ? ra1.getBondTo(ra2) : null;
      MolBond pedge = (pa1 != null && pa2 != null) ? pa1.getBondTo(pa2) : null;
      result[i][0] = redge != null ? this.rxn.indexOf(redge) : -1;
      result[i][1] = ra1 != null ? this.rxn.indexOf(ra1) : -1;
      result[i][2] = ra2 != null ? this.rxn.indexOf(ra2) : -1;
      result[i][3] = pedge != null ? this.rxn.indexOf(pedge) : -1;
      result[i][4] = pa1 != null ? this.rxn.indexOf(pa1) : -1;
      result[i][5] = pa2 != null ? this.rxn.indexOf(pa2) : -1;
    }
    return result;
  }

  /**
   * Collects the changing atoms of the requested side (ALL_SIDE, REACTANT_SIDE or PRODUCT_SIDE)
   * and returns their rxn indexes sorted ascending. With all false, an atom present on only one
   * side is dropped unless one of its ligands is unmapped or present on both sides.
   */
  public int[] getChangingAtoms(boolean all, int side) {
    HashSet<MolAtom> set = new HashSet<MolAtom>(rxn.getAtomCount());
    this.getChangingAtoms(set, side);

    if (!all) {
      for (Iterator<MolAtom> it = set.iterator(); it.hasNext(); ) {
        MolAtom atom = it.next();
        int map = atom.getAtomMap();

        int[] index2map = null;
        if (map2rindex[map] == -1 && map2pindex[map] != -1) {
          index2map = pindex2map;
        } else if (map2pindex[map] == -1 && map2rindex[map] != -1) {
          index2map = rindex2map;
        }

        // Only one-sided atoms are subject to the ligand test; atoms present on both sides always
        // stay.
        if ((map2rindex[map] == -1 && map2pindex[map] != -1)
            || ((map2rindex[map] != -1 && map2pindex[map] == -1))) {
          boolean keep = false;
          for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            int lmap = ligand.getAtomMap();

            // Example: a leaving oxygen found only in the reactants but bonded to a carbon mapped
            // on both sides is kept, while a reactant-only hydrogen bonded only to that oxygen is
            // removed.
            if (lmap == 0 || (map2rindex[lmap] != -1 && map2pindex[lmap] != -1)) {
              keep = true;
              break;
            }
          }

          if (!keep) {
            // Removal goes through the iterator, since removing from the set directly during
            // iteration would throw ConcurrentModificationException.
            it.remove();
          }
        }
      }
    }
    return getAtomIndexes(set);
  }

  /**
   * Converts atoms to rxn indexes and sorts them, because HashSet iteration order is not defined.
   */
  private int[] getAtomIndexes(Set<MolAtom> set) {
    int k = 0;
    int[] indexes = new int[set.size()];
    for (Iterator<MolAtom> it = set.iterator(); it.hasNext(); ) {
      MolAtom atom = it.next();
      indexes[k++] = rxn.indexOf(atom);
    }
    Arrays.sort(indexes);
    return indexes;
  }

  /**
   * Unites three sources for the requested side: atoms present on only one side, the ends of the
   * recorded changing bonds, and atoms whose properties change.
   */
  private void getChangingAtoms(Set<MolAtom> set, int side) {
    if (side == ALL_SIDE || side == REACTANT_SIDE) {
      // addAtoms keeps only maps missing from one side, so the hydrogens that the side lists hold
      // for both sides are not added here.
      addAtoms(set, getReactantSideAtoms());
    }

    if (side == ALL_SIDE || side == PRODUCT_SIDE) {
      addAtoms(set, getProductSideAtoms());
    }

    // Each end of every recorded changing bond is added on each requested side where its map
    // exists.
    for (int i = 0; i < bcount; i++) {
      int smap = smaps[i];
      int emap = emaps[i];

      if ((side == ALL_SIDE || side == REACTANT_SIDE) && map2rindex[smap] != -1) {
        set.add(getReactant(map2rindex[smap]).getAtom(map2raindex[smap]));
      }

      if ((side == ALL_SIDE || side == REACTANT_SIDE) && map2rindex[emap] != -1) {
        set.add(getReactant(map2rindex[emap]).getAtom(map2raindex[emap]));
      }

      if ((side == ALL_SIDE || side == PRODUCT_SIDE) && map2pindex[smap] != -1) {
        set.add(getProduct(map2pindex[smap]).getAtom(map2paindex[smap]));
      }

      if ((side == ALL_SIDE || side == PRODUCT_SIDE) && map2pindex[emap] != -1) {
        set.add(getProduct(map2pindex[emap]).getAtom(map2paindex[emap]));
      }
    }

    // These getters run storeAtomProperties on first use after setReaction.
    if (side == ALL_SIDE || side == REACTANT_SIDE) {
      set.addAll(getReactantAtomProps());
    }

    if (side == ALL_SIDE || side == PRODUCT_SIDE) {
      set.addAll(getProductAtomProps());
    }
  }


  /**
   * Returns the mapped atoms that exist only on the reactant side, and the mapped hydrogens present on both sides.
   */
  private ArrayList<MolAtom> getReactantSideAtoms() {
    // The lists are cached, so repeated calls return the same list objects until setReaction
    // resets them.
    collectReactantAndProductSideAtoms();
    return ratoms;
  }

  /**
   * Returns the mapped atoms that exist only on the product side, and the mapped hydrogens present on both sides.
   */
  private ArrayList<MolAtom> getProductSideAtoms() {
    collectReactantAndProductSideAtoms();
    return patoms;
  }

  /**
   * stores reactant and product side atoms into class variables if didn't exist.
   */
  private void collectReactantAndProductSideAtoms() {
    // Both lists are rebuilt when either is null; setReaction nulls both, so they always describe
    // the same reaction.
    if (ratoms == null || patoms == null) {
      ratoms = new ArrayList<MolAtom>();
      patoms = new ArrayList<MolAtom>();

      for (int i = rxn.getAtomCount() - 1; i >= 0; i--) {
        MolAtom atom = rxn.getAtom(i);
        int map = atom.getAtomMap();

        if (map > 0) {
          if (map2rindex[map] == -1) {
            // Only product side atom
            patoms.add(atom);
          } else if (map2pindex[map] == -1) {
            // Only reactant side atom
            ratoms.add(atom);
          } else {
            // A hydrogen mapped on both sides goes into both lists; a heavy atom mapped on both
            // sides goes into neither.
            if (atom.getAtno() == 1) {
              // hydrogen is counted on the both sides
              ratoms.add(atom);
              patoms.add(atom);
            }
          }
        }
      }
    }
  }

  /**
   * Returns the type of the changing properties (if an atom with a certain mapping number changed its valence, then changed the atom property type)
   * of the atoms whose atom mapping exists in the reactant and product side.
   *
   * @return list of the atompropertychange types
   */

  ArrayList<Integer> getPropertyTypes() {
    // The field starts as an empty list, so before the first setReaction this returns it without
    // computing; setReaction nulls it to force a fresh computation.
    if (proptypes == null) {
      storeAtomProperties();
    }

    return proptypes;
  }

  ArrayList<MolAtom> getReactantAtomProps() {
    if (ratomprops == null) {
      storeAtomProperties();
    }

    return ratomprops;
  }

  ArrayList<MolAtom> getProductAtomProps() {
    if (patomprops == null) {
      storeAtomProperties();
    }

    return patomprops;
  }

  /**
   * Adds the given atoms to the set whose map is missing from the reactant or the product side.
   *
   * @param set The given collections
   * @param atoms the atoms list
   */
  private void addAtoms(Set<MolAtom> set, ArrayList<MolAtom> atoms) {
    // The test relies on atoms from the side lists, whose maps are always above 0.
    for (int i = atoms.size() - 1; i >= 0; i--) {
      MolAtom atom = atoms.get(i);

      int map = atom.getAtomMap();
      if (map2rindex[map] == -1 || map2pindex[map] == -1) {
        set.add(atom);
      }
    }
  }


  public Reaction() {
  }

  public Reaction(String id) {
    this.id = id;
  }

  /**
   * Returns the combined reactivity rule. The combination is "(reactivity) && !(exclude)".
   *
   * @param reactivity reactivity rule
   * @param exclude exclude rule
   *
   * @return the combination of the reactivity and exclude rule
   */
  static public String getReactivity(String reactivity, String exclude) {
    // Example: ("a", "b") gives "(a) && !(b)", (null, "b") gives "!(b)", and with exclude null the
    // reactivity argument is returned unchanged, even when null.
    if (exclude != null) {
      if (reactivity != null) {
        reactivity = "(" + reactivity + ") && !(" + exclude + ")";
      } else {
        reactivity = "!(" + exclude + ")";
      }
    }

    return reactivity;
  }

  /**
   * Parses a ';'-separated list into tolerances; a null string gives null.
   */
  public static double[] getTolerances(String tolerances) throws ReactionException {
    if (tolerances == null) {
      return null;
    }

    // adding blank to the beginning the string forces StringTokenizer
    // to return empty tokens
    StringTokenizer st = new StringTokenizer(" " + tolerances, ";");

    double t[] = new double[st.countTokens()];
    for (int i = 0; i < t.length; i++) {
      String token = st.nextToken().trim();

      // StringTokenizer skips empty tokens between consecutive delimiters, so only a leading or
      // blank part reaches this branch: ";0.5" gives {0.0001, 0.5}, "0.1; " gives {0.1, 0.0001},
      // but "0.1;;2" gives {0.1, 2}.
      if (token.length() == 0) {
        // empty tolerance defaults to a small value
        t[i] = 0.0001;
      } else {
        try {
          t[i] = Double.parseDouble(token);
        } catch (NumberFormatException e) {
          // A non-numeric token aborts the whole parse and names the offending text.
          throw new ReactionException("Tolerance value is not a real number: " + token);
        }
      }
    }

    return t;
  }

  public void setReactivityRule(String rule, Evaluator evaluator) throws ReactionException {
    try {
      // The rule is compiled against ReactionContext; a ParseException is wrapped so callers see
      // only ReactionException.
      rjep = evaluator.compile(rule, ReactionContext.class);
    } catch (ParseException e) {
      throw new ReactionException("Error while setting reactivity rule.", e);
    }
  }

  public void setSelectivityRule(String rule, Evaluator evaluator) throws ReactionException {
    setSelectivityRule(rule, (double[]) null, evaluator);
  }

  public void setSelectivityRule(String rule, String tolerances, Evaluator evaluator)
      throws ReactionException {
    // Tolerances are parsed first, so a malformed tolerance string fails before the rule is
    // compiled.
    setSelectivityRule(rule, getTolerances(tolerances), evaluator);
  }

  public void setSelectivityRule(String rule, double[] tolerances, Evaluator evaluator)
      throws ReactionException {
    try {
      sjep = evaluator.compile(rule, ReactionContext.class);
    } catch (ParseException e) {
      throw new ReactionException("Error while setting selectivity rule.", e);
    }

    // Reached only after a successful compile, so a failure leaves the previous rule and
    // tolerances in place.
    this.tolerances = tolerances;
  }

  public void setID(String id) {
    this.id = id;
  }

  public String getID() {
    return id;
  }

  public void setFID(String fid) {
  }

  protected String getFID() {
    return null;
  }

  public Molecule getReactant(int i) {
    return reactants[i];
  }

  protected Molecule[] getReactants() {
    return reactants;
  }

  /**
   * @return Returns the reactantCount.
   */
  public int getReactantCount() {
    return reactants.length;
  }

  protected Molecule getProduct(int i) {
    return products[i];
  }

  protected Molecule[] getProducts() {
    return products;
  }

  /**
   * @return Returns the productCount.
   */
  protected int getProductCount() {
    return products.length;
  }

  /**
   * Counts the product-side list, which also includes hydrogens mapped on both sides.
   */
  protected int getProductAtomCount() {
    return getProductSideAtoms().size();
  }

  protected MolAtom getProductAtom(int i) {
    // Returns the result of MolAtom.clone instead of the stored atom.
    return (MolAtom) ((MolAtom) getProductSideAtoms().get(i)).clone();
  }

  protected int getReactantAtomCount() {
    return getReactantSideAtoms().size();
  }

  protected MolAtom getReactantAtom(int i) {
    return (MolAtom) ((MolAtom) getReactantSideAtoms().get(i)).clone();
  }

  /**
   * Defaults: fuse false, mapping check not skipped, visual order on.
   */
  public void setReaction(Molecule mol) throws ReactionException {
    setReaction(mol, false, false);
  }


  public void setReaction(Molecule mol, boolean fuse) throws ReactionException {
    setReaction(mol, fuse, false);
  }


  public void setReaction(Molecule mol, boolean fuse, boolean skipMappingCheck)
      throws ReactionException {
    setReaction(mol, fuse, skipMappingCheck, true);
  }


  /**
   * @param visualOrder if true, the structures of a reaction with non-zero dimension are rebuilt
   */
  public void setReaction(Molecule mol, boolean fuse, boolean skipMappingCheck, boolean visualOrder)
      throws ReactionException {
    // All later steps act on the cloneMolecule result rather than on the argument.
    mol = mol.cloneMolecule();
    clearUnusedProperties(mol);

    rxn = RxnMolecule.getReaction(mol);
    if (rxn == null) {
      // The message embeds the input in one of the listed formats as produced by
      // ReactionUtil.toFormat.
      throw new ReactionException("Not a reaction molecule: "
          + ReactionUtil.toFormat(mol, new String[]{"smiles", "cxsmiles", "smarts", "cxsmarts",
          "mrv"}));
    }

    if (fuse) {
      rxn = ReactionUtil.fuseReactionMolecule(rxn);
    }

    rxn.setGUIContracted(true);

    boolean areAllReactionComponentsMapped = ReactionUtil.areAllReactionComponentsMapped(rxn);
    // AutoMapper runs when some component is unmapped, or when the check is not skipped and some
    // changing atom is unmapped; with skipMappingCheck true and all components mapped, no check or
    // mapping happens.
    if (!areAllReactionComponentsMapped || !skipMappingCheck) {
      if (!areAllReactionComponentsMapped || !ReactionUtil.areAllChangingAtomsMapped(rxn)) {
        AutoMapper mapper = new AutoMapper();
        mapper.setMappingStyle(2);

        try {
          mapper.map(rxn);
        } catch (AutoMapperException e) {
          throw new ReactionException("Error while mapping the reaction.", e);
        }
      }
    }

    // Fills map2map before the map-indexed tables below are built from the atom maps.
    ReactionUtil.makeUniqueMaps(rxn, map2map);

    if (visualOrder) {
      if (rxn.getDim() != 0) {
        rxn.rebuildStructures();
      }
    }
    // Components are taken after the optional rebuild, and the dimension is set to 0 only
    // afterwards, when parity or double bond stereo data are requested.
    reactants = ReactionUtil.getStructures(rxn, 0, 4);
    products = ReactionUtil.getStructures(rxn, 1, 5);
    if (((data & Reaction.DATA_PARITY) != 0) || ((data & Reaction.DATA_DOUBLE_BOND_STEREO) != 0)) {
      rxn.setDim(0);
    }

    // Resets the lazy caches so they are recomputed for the new reaction.
    ratoms = null;
    patoms = null;

    proptypes = null;
    ratomprops = null;
    patomprops = null;

    // -1 marks a map as absent from a side; slot 0 is never written, so unmapped atoms (map 0)
    // also read as absent.
    Arrays.fill(map2raindex, -1);
    Arrays.fill(map2paindex, -1);
    Arrays.fill(map2rindex, -1);
    Arrays.fill(map2pindex, -1);

    // Arrays only grow; the fills below also reset the unused tail slots.
    if (rindex2map.length < reactants.length) {
      rindex2map = new int[reactants.length];
      rmaps = new ArrayList[reactants.length];
    }
    if (pindex2map.length < products.length) {
      pindex2map = new int[products.length];
      pmaps = new ArrayList[products.length];
    }

    Arrays.fill(rindex2map, -1);
    Arrays.fill(pindex2map, -1);

    // Existing per-component lists are reused and cleared rather than reallocated.
    for (int i = 0; i < reactants.length; i++) {
      if (rmaps[i] == null) {
        rmaps[i] = new ArrayList<int[]>();
      } else {
        rmaps[i].clear();
      }
    }
    for (int i = 0; i < products.length; i++) {
      if (pmaps[i] == null) {
        pmaps[i] = new ArrayList<int[]>();
      } else {
        pmaps[i].clear();
      }
    }

    //  Updating reactant maps
    for (int i = 0; i < reactants.length; i++) {
      // Atoms are scanned from the highest index down. An atom for which isImplicitizableH(16) is
      // true sets the representative only when none is set yet. Example: C map 3 at index 0, H map
      // 9 at 2, O map 5 at 4 gives 5, then 3, so the representative is 3.
      for (int j = reactants[i].getAtomCount() - 1; j >= 0; j--) {
        MolAtom atom = reactants[i].getAtom(j);
        int map = atom.getAtomMap();
        if (map != 0) {
          map2raindex[map] = j;
          map2rindex[map] = i;

          // implicit H should not be picked up as representative atom
          if (rindex2map[i] == -1 || !atom.isImplicitizableH(16)) {
            rindex2map[i] = map;
          }

          rmaps[i].add(new int[]{map, j});
        }
      }
    }

    //  Updating product maps
    for (int i = 0; i < products.length; i++) {
      for (int j = products[i].getAtomCount() - 1; j >= 0; j--) {
        MolAtom atom = products[i].getAtom(j);
        int map = atom.getAtomMap();
        if (map != 0) {
          map2paindex[map] = j;
          map2pindex[map] = i;
          // see reactants
          if (pindex2map[i] == -1 || !atom.isImplicitizableH(16)) {
            pindex2map[i] = map;
          }
          pmaps[i].add(new int[]{map, j});
        }
      }
    }

    // reactant components whose representative map is not on the product side
    for (int i = 0; i < reactants.length; i++) {
      // When the representative is absent from the products, entries are scanned from the
      // second-last (second-lowest atom index) toward higher indexes, and the first map present on
      // the product side replaces it; otherwise it stays.
      if (map2pindex[rindex2map[i]] == -1) {
        for (int j = rmaps[i].size() - 2; j >= 0; j--) {
          int map = rmaps[i].get(j)[0];
          if (map2pindex[map] != -1) {
            rindex2map[i] = map;
            break;
          }
        }
      }
    }
    // product components whose representative map is not on the reactant side
    for (int i = 0; i < products.length; i++) {
      // Same replacement for products whose representative is absent from the reactants.
      if (map2rindex[pindex2map[i]] == -1) {
        for (int j = pmaps[i].size() - 2; j >= 0; j--) {
          int map = pmaps[i].get(j)[0];
          if (map2rindex[map] != -1) {
            pindex2map[i] = map;
            break;
          }
        }
      }
    }

    // Order matters: storeStereo counts rows in the parity lists that storeParities has just
    // filled.
    if ((data & DATA_PARITY) != 0) {
      storeParities();
      storeStereo();
    }

    if ((data & DATA_DOUBLE_BOND_STEREO) != 0) {
      storeCisTrans();
    }

    this.bcount = 0;

    if ((data & DATA_BONDS) != 0) {
      //  bonds
      for (int i = rxn.getBondCount() - 1; i >= 0; i--) {
        MolBond bond = rxn.getBond(i);
        int smap = bond.getAtom1().getAtomMap();
        int emap = bond.getAtom2().getAtomMap();
        // Bonds with an unmapped end are not recorded.
        if (smap == 0 || emap == 0) {
          continue;
        }
        // Normalising to smap < emap makes a reactant bond (7, 3) and a product bond (3, 7) share
        // the key (3, 7), so the pair is recorded once.
        if (smap > emap) {
          int map = smap;
          smap = emap;
          emap = map;
        }

        boolean processed = false;
        // Linear scan of the recorded pairs; unchanged pairs are never counted, so a pair seen
        // from both sides can be evaluated twice, with the same outcome.
        for (int j = 0; j < this.bcount; j++) {
          if (this.smaps[j] == smap && this.emaps[j] == emap) {
            processed = true;
            break;
          }
        }
        if (processed) {
          continue; // map pair already recorded
        }

        // Grows the arrays before the write so that slot bcount always exists.
        if (this.bcount == this.smaps.length) {
          realloc();
        }

        // The pair is written before the unchanged check; if that check skips it, bcount is not
        // advanced and the slot is overwritten by the next pair.
        this.smaps[this.bcount] = smap;
        this.emaps[this.bcount] = emap;
        int rindex = this.map2rindex[smap];
        int pindex = this.map2pindex[smap];

        MolBond rbond = null;
        MolBond pbond = null;
        // The bond is searched only in the component holding the smap atom, comparing end maps in
        // either order.
        if (rindex != -1) {
          for (int j = reactants[rindex].getBondCount() - 1; j >= 0; j--) {
            MolBond rb = this.reactants[rindex].getBond(j);

            int map1 = rb.getAtom1().getAtomMap();
            int map2 = rb.getAtom2().getAtomMap();
            if ((smap == map1 && emap == map2) || (smap == map2 && emap == map1)) {
              rbond = rb;
              break;
            }
          }
        }
        if (pindex != -1) {
          for (int j = products[pindex].getBondCount() - 1; j >= 0; j--) {
            MolBond pb = this.products[pindex].getBond(j);
            int map1 = pb.getAtom1().getAtomMap();
            int map2 = pb.getAtom2().getAtomMap();
            if ((smap == map1 && emap == map2) || (smap == map2 && emap == map1)) {
              pbond = pb;
              break;
            }
          }
        }

        // A pair is skipped only when both bonds exist, their raw types are equal and neither end
        // is hydrogen; bonds to hydrogen are always recorded. Raw types are compared, so types 0
        // and 1 are recorded even though both fold to 1.
        if (rbond != null && pbond != null) {
          if (rbond.getType() == pbond.getType()) {
            if (rbond.getAtom1().getAtno() != 1 && rbond.getAtom2().getAtno() != 1) {
              continue; // unchanged bond between heavy atoms
            }
          }
        }

        this.rbondtypes[this.bcount] = (rbond != null ? getBondType(rbond) : -1);
        this.pbondtypes[this.bcount] = (pbond != null ? getBondType(pbond) : -1);
        this.bcount++;
      }
    }
  }

  /**
   * Removes Reaction molecule properties that are unused
   *
   * @param mol molecule
   */
  private static void clearUnusedProperties(Molecule mol) {
    // Each matching key is set to a null value; keys match ignoring case.
    for (String propertyKey : UNUSED_RXN_MOL_PROPERTIES) {
      for (int i = 0; i < mol.getPropertyCount(); i++) {
        if (mol.getPropertyKey(i).equalsIgnoreCase(propertyKey)) {
          mol.setProperty(mol.getPropertyKey(i), null);
        }
      }
    }
  }

  /**
   * Returns an integer representing the bond type. Types 0, 5 and 6 are folded into 1,
   * type 7 into 2; other types are returned unchanged.
   */
  private static int getBondType(MolBond bond) {
    int type = bond.getType();

    switch (type) {
      case 0:
      case 5:
      case 6:
        return 1;
      case 7:
        return 2;
      default:
        return type;
    }
  }

  /**
   * Collects and stores the atompropertychange types.
   * And reactant-product atoms which atompropertychange is different.
   */
  @SuppressWarnings("boxing")
  private void storeAtomProperties() {
    // All three lists are created before the DATA_ATOMS test, so the getters get empty lists
    // rather than calling back here, and the getter calls below cannot recurse.
    if (proptypes == null) {
      proptypes = new ArrayList<Integer>(16);
    }
    if (ratomprops == null) {
      ratomprops = new ArrayList<MolAtom>(16);
    }
    if (patomprops == null) {
      patomprops = new ArrayList<MolAtom>(16);
    }

    if ((data & DATA_ATOMS) == 0) {
      return;
    }

    for (int i = rxn.getAtomCount() - 1; i >= 0; i--) {
      MolAtom patom = rxn.getAtom(i);
      int map = patom.getAtomMap();

      // Unmapped atoms are skipped, because slot 0 of both tables stays -1.
      int pindex = map2pindex[map];
      int rindex = map2rindex[map];

      if (rindex == -1 || pindex == -1) {
        continue;
      }

      // Finds the mapped atom in the reactant
      MolAtom ratom = null;
      // The reactant partner is found by a linear scan of its component for the same map.
      for (int j = reactants[rindex].getAtomCount() - 1; j >= 0; j--) {
        MolAtom atom0 = reactants[rindex].getAtom(j);
        if (atom0.getAtomMap() == map) {
          ratom = atom0;
          break;
        }
      }

      int proptype = getChangingAtomPropType(ratom, patom);
      if (proptype != 0) {
        this.getPropertyTypes().add(Integer
            .valueOf(proptype)); // the type of the changing atom property
        this.getReactantAtomProps().add(ratom);
        this.getProductAtomProps().add(patom);
      }
    }
  }

  /**
   * Charge, radical, mass number and valence bits are set only on a difference; the stereo group
   * and H-count bits are set when either atom has one. Example: charge 0 to +1 with a nonzero
   * stereo group type gives 1 | 4 = 5.
   */
  private static int getChangingAtomPropType(MolAtom ratom, MolAtom patom) {
    int proptype = 0;

    if (ratom.getCharge() != patom.getCharge()) {
      proptype |= PROP_CHARGE;
    }
    if (ratom.getRadical() != patom.getRadical()) {
      proptype |= PROP_RADICAL;
    }

    if (ratom.getStereoGroupType() != 0 || patom.getStereoGroupType() != 0) {
      proptype |= PROP_STGRP;
    }

    if (ratom.getQPropAsInt("H") != -1 || patom.getQPropAsInt("H") != -1) {
      proptype |= PROP_HCOUNT;
    }
    if (ratom.getMassno() != patom.getMassno()) {
      proptype |= PROP_MASSNO;
    }
    if (ratom.getValenceProp() != patom.getValenceProp()) {
      proptype |= PROP_VALENCE;
    }

    return proptype;
  }


  /**
   * After both sides are scanned, a map whose value is exactly REACTANT_SIDE or PRODUCT_SIDE gets
   * a {map} placeholder row on that side; a value of 3 or 0 adds none.
   */
  private void storeParities() {
    Arrays.fill(this.map2nopar, 0);

    storeParities(this.rparities, this.reactants, REACTANT_SIDE);
    storeParities(this.pparities, this.products, PRODUCT_SIDE);

    for (int map = 1; map < MAXMAPS; map++) {
      if (this.map2nopar[map] == REACTANT_SIDE) {
        this.rparities.add(new int[]{map});
      }
      if (this.map2nopar[map] == PRODUCT_SIDE) {
        this.pparities.add(new int[]{map});
      }
    }
  }

  /**
   * Clears the list and adds one row per mapped atom with at most four ligands and local parity 1
   * or 2; other parities only mark map2nopar.
   */
  private void storeParities(ArrayList<int[]> parities, Molecule[] mols, int nopar) {
    int[] indices = new int[4];
    int[] maps = new int[4];

    parities.clear();

    for (int i = 0; i < mols.length; i++) {
      Molecule mol = mols[i];
      for (int j = mol.getAtomCount() - 1; j >= 0; j--) {
        MolAtom atom = mol.getAtom(j);
        int map = atom.getAtomMap();
        if (map == 0) {
          continue;
        }

        int lcount = atom.getBondCount();
        if (lcount > 4) {
          continue;
        }
        int parity = mol.getLocalParity(j);

        if (parity != 1 && parity != 2) {
          map2nopar[map] |= nopar;
          continue;
        }

        // Unused slots keep Integer.MAX_VALUE indexes and -1 maps when fewer than four heavy
        // ligands exist.
        Arrays.fill(indices, Integer.MAX_VALUE); // for MolAtom.paritySign()
        Arrays.fill(maps, -1);

        int k = 0;
        int unmapped = -1;
        // Hydrogen ligands are ignored. Mapped heavy ligands fill slots in ligand order, and at
        // most one unmapped heavy ligand is allowed; a second sets map to 0 and the atom gets no
        // row.
        for (int l = 0; l < lcount; l++) {
          MolAtom ligand = atom.getLigand(l);
          if (ligand.getAtno() == 1) {
            continue;
          }
          maps[k] = ligand.getAtomMap();

          if (maps[k] != 0) {
            indices[k++] = mol.indexOf(ligand);
          } else {
            if (unmapped != -1) {
              map = 0; // flag of problematic structure
              break;
            }
            unmapped = mol.indexOf(ligand);
          }
        }
        if (map == 0) {
          continue;
        }

        // The single unmapped ligand goes after the mapped ones with map 0. Example: ligands C map
        // 2, unmapped O, C map 8, H give maps {2, 8, 0, -1}.
        if (unmapped != -1) {
          maps[k] = 0;
          indices[k] = unmapped;
        }

        parities.add(new int[]{
            map,
            maps[0],
            maps[1],
            maps[2],
            maps[3],
            MolAtom.paritySign(indices[0], indices[1], indices[2], indices[3]),
            parity
        });
      }
    }
  }

  /**
   * For each map on both sides, stereo is taken from the reactant atom's reaction stereo, else the
   * product's. When both local parities are 1 or 2 but a parity row is missing on some side, one
   * ReactionSearch computes it, and a second such map throws.
   */
  private void storeStereo() throws ReactionException {
    Arrays.fill(this.map2stereo, 0);
    boolean searched = false;

    for (int map = 1; map < MAXMAPS; map++) {
      int rindex = this.map2rindex[map];
      int pindex = this.map2pindex[map];

      if (rindex == -1 || pindex == -1) {
        continue;
      }

      int ra = this.map2raindex[map];
      int pa = this.map2paindex[map];
      MolAtom ratom = this.reactants[rindex].getAtom(ra);
      MolAtom patom = this.products[pindex].getAtom(pa);
      int rstereo = ratom.getReactionStereo();
      int pstereo = patom.getReactionStereo();

      int stereo = 0;

      if (rstereo != 0) {
        stereo = rstereo;
      } else if (pstereo != 0) {
        stereo = pstereo;
      } else {
        int rparity = this.reactants[rindex].getLocalParity(ra);
        int pparity = this.products[pindex].getLocalParity(pa);

        if ((rparity == 1 || rparity == 2)
            && (pparity == 1 || pparity == 2)) {
          // counts on how many sides a parity entry was stored for this map
          int d = 0;
          // Visits rparities, then pparities, then stops; d reaches 2 only when both sides hold a
          // row for this map.
          for (ArrayList<int[]> parities = rparities; parities != null;
               parities = parities == rparities ? pparities : null) {
            for (int i = parities.size() - 1; i >= 0; i--) {
              if (parities.get(i)[0] == map) {
                d++;
                break;
              }
            }
          }

          if (d < 2) {
            // The searched flag allows at most one ReactionSearch per call.
            if (searched) {
              throw new ReactionException("The reaction stereo type could not be determined: "
                  + "multiple stereo centers with unmapped ligands - map more ligands around stereo centers.");
            } else {
              ReactionSearch rs = new ReactionSearch();
              rs.setTarget(this.rxn);
              try {
                // The search takes positions in rxn, not component indexes.
                stereo = rs.reactionStereoType(rxn.indexOf(ratom), rxn.indexOf(patom));
                searched = true;
              } catch (SearchException e) {
                throw new ReactionException("The reaction stereo type could not be determined", e);
              }
            }
          }
        }
      }
      // 0 is stored when no source gives a value.
      this.map2stereo[map] = stereo;
    }
  }

  /**
   * Collects the mapped double bonds of the reactants and products with their stereo information.
   */
  private void storeCisTrans() {
    storeCisTrans(this.rcistrans, this.reactants);
    storeCisTrans(this.pcistrans, this.products);
  }

  private void storeCisTrans(ArrayList<int[]> cistrans, Molecule[] mols) {
    cistrans.clear();

    for (int i = 0; i < mols.length; i++) {
      Molecule mol = mols[i];
      for (int j = mol.getBondCount() - 1; j >= 0; j--) {
        MolBond bond = mol.getBond(j);

        // Only type 2 bonds with both ends mapped are considered.
        if (bond.getType() != 2) {
          continue;
        }

        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();

        int map1 = atom1.getAtomMap();
        int map2 = atom2.getAtomMap();

        if (map1 == 0 || map2 == 0) {
          continue;
        }

        MolAtom ligand1 = getMappedLigand(atom1, atom2);
        MolAtom ligand2 = getMappedLigand(atom2, atom1);

        // Each end needs another mapped neighbour; the stereo value is taken relative to those two
        // ligands.
        if (ligand1 != null && ligand2 != null) {
          cistrans.add(new int[]{
              ligand1.getAtomMap(),
              map1,
              map2,
              ligand2.getAtomMap(),
              mol.getStereo2(bond, ligand1, ligand2)
          });
        }
      }
    }
  }

  /**
   * Gets the atom's mapped ligand excluding atom2 (if any)
   * @param atom1 the atom whose ligands are searched
   * @param atom2 the ligand to skip
   * @return the mapped ligand, or null if there is none
   */
  private static MolAtom getMappedLigand(MolAtom atom1, MolAtom atom2) {
    // Scans from the last ligand, so the highest-index mapped neighbour other than atom2 is
    // returned.
    for (int i = atom1.getBondCount() - 1; i >= 0; i--) {
      MolAtom ligand = atom1.getLigand(i);

      if (ligand != atom2 && ligand.getAtomMap() != 0) {
        return ligand;
      }
    }
    return null;
  }

  /**
   * Transforms the Search hit to hit of the substructure belonging to the given component.
   * Mapped atoms are in right order.
   *
   * @param searchHit original hit
   * @param index      index of the component
   * @param reverse    if true, the product component is used, otherwise the reactant component
   *
   * @return the hit data of the component
   */
  HitData convert(int[] searchHit, int index, boolean reverse) {
    // searchHit is indexed by the component's atom indexes and must cover every mapped index;
    // pairs are added in the stored order of descending atom index.
    ArrayList<int[]> tmap = reverse ? this.pmaps[index] : this.rmaps[index];
    HitData hd = new HitData();


    for (int i = 0; i < tmap.size(); i++) {
      int[] item = tmap.get(i);
      hd.add(item[0], searchHit[item[1]]);
    }

    return hd;
  }

  /**
   * Follows the map2map chain of the given map and returns the base map it ends at.
   *
   * @param map the map
   *
   * @return the base map
   */
  protected int getBaseMap(int map) {
    // Follows the chain while the next value is larger. Example: map2map[3] = 7 and map2map[7] = 7
    // give 7 for map 3; map2map[5] = 2 returns 2 at once.
    while (map2map[ map ] > map) {
      map = map2map[ map ];
    }

    return map2map[ map ];
  }


  /**
   * Extends the storages (smaps etc.)
   */
  private void realloc() {
    // Doubles all four parallel arrays together so they keep one length; the first len entries are
    // kept.
    int len = this.smaps.length;
    int[] tmp = new int[2 * len];
    System.arraycopy(this.smaps, 0, tmp, 0, len);
    this.smaps = tmp;
    tmp = new int[2 * len];
    System.arraycopy(this.emaps, 0, tmp, 0, len);
    this.emaps = tmp;
    tmp = new int[2 * len];
    System.arraycopy(this.rbondtypes, 0, tmp, 0, len);
    this.rbondtypes = tmp;
    tmp = new int[2 * len];
    System.arraycopy(this.pbondtypes, 0, tmp, 0, len);
    this.pbondtypes = tmp;
  }

  int getSgroupAtomAttachmentPointIndex(int sgmap, int amap, boolean reverse) {
    // reverse false looks in the products, true in the reactants; both maps must be present on the
    // chosen side.
    MolAtom sgatom =
        !reverse ? products[map2pindex[sgmap]].getAtom(map2paindex[sgmap])
            : reactants[map2rindex[sgmap]].getAtom(map2raindex[sgmap]);
    MolAtom atom =
        !reverse ? products[map2pindex[amap]].getAtom(map2paindex[amap])
            : reactants[map2rindex[amap]].getAtom(map2raindex[amap]);

    // Returns the atom's position among sgatom's ligands only when sgatom's atomic number is 135;
    // any other case, including no bond between them, gives -1.
    if (sgatom.getAtno() == 135) {
      for (int i = 0; i < sgatom.getBondCount(); i++) {
        if (sgatom.getLigand(i) == atom) {
          return i;
        }
      }
    }

    return -1;
  }

}
