/*
 * Builds an amine group whose dictionary value is repeated mul times as disconnected copies, and
 * records the first mul atoms for later bonding. Before building, preProcess moves substituents
 * that carry an aza locant into this group. When there are no substituents and mul is above 1, it
 * adds an R-group of free valences. When there are several copies and the first substituent is
 * directly attached, that substituent becomes the structure and this amine becomes its suffix.
 * connectLigands then bonds each remaining substituent to the recorded amine atoms, which getMol
 * must have filled first.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class Amine extends SimpleStructure {

  private int mul = 0;
  /**
   * Filled by getMol; connectLigands picks entries by an aza locant's parent index or by radical
   * locant position.
   */
  private ArrayList<MolAtom> atomList = new ArrayList<>();
  private LocantList numbering;

  public Amine(String value, int mul, String name) {
    super(value, name);
    this.mul = mul;
  }
  
  @Override
  public Structure cloneStructure() {
    Amine a = new Amine(value, mul, name);
    cloneProperties(a);
    return a;
  }
  
  @Override
  protected void preProcess() {
    // A molecule that is already set means preprocessing has run, so substituents are not moved a
    // second time.
    if (molecule != null)
      return;

    // The count is taken before the loop, so only the original substituents are visited even when
    // moved descendants are appended to this group.
    int sz = substituentCount();
    // transform substituents to an azane group
    for (int i=0; i < sz; ++i) {
      addChildToAmineGroup(substituentList.get(i), this);
    }

    // e.g. "dihydrazone"
    // generic rule: "valence("N")-mul = number of free valences"
    if (sz == 0 && mul > 1) {
      // For example, mul 2 with no substituents gives one R-group with neighbours 1 and 2, one
      // free valence per amine copy.
      Structure.RGroup freeValences = new RGroup(1);
      for (int i=0; i < mul; ++i)
        freeValences.addNeighbour(i+1, 1);
      rgroups.add(freeValences);
    }
    
    if (mul > 1 && sz > 0 && !getSubstituent(0).isSpaceSeparated()) {
      molecule = getBasicStructure().getMolecule();
    }
  }
  
  /**
   * Moves every other substituent and every suffix onto the first substituent and detaches it. The
   * locant comes from its locant in the parent when it has a locant; otherwise it comes from a "|"
   * suffix, which is removed. The result gets this amine as a suffix with that locant and mul.
   */
  protected Structure getBasicStructure() {
    Structure s = getSubstituent(0);
    removeSubstituent(0);
    while (substituentCount() > 0) {
      s.addSubstituent(getSubstituent(0));
      removeSubstituent(0);
    }
    while (suffixCount() > 0) {
      s.addSuffix(getSuffix(0));
      removeSuffix(0);
    }
    s.setParent(null);
    LocantList locant = null;
    if (!s.hasLocant()) {
      for (int i=0; i < s.suffixCount(); ++i) {
        if (s.getSuffix(i).getValue().equals("|")) {
          locant = s.getSuffix(i).getLocant();
          s.removeSuffix(i);
          break;
        }
      }
    } else {
      locant = s.getLocantInParent();
    }
    Suffix suffix = SuffixFactory.createSuffix(getValue(), getName(), locant, mul, 1);
    s.setLocantInParent((LocantList) null);
    s.addSuffix(suffix);
    return s;
  }
  
  @Override
  protected Molecule getMol() {
    // The atom map is set from the full value before the part after the first space is cut off; a
    // space at position 0 is kept. For a SMILES X and mul 3 the string read is X.X.X; mul 0 or 1
    // reads X once.
    String dictVal = RingUtil.dictFormatToSmiles(value);
    setAtomMap(dictVal);
    if (dictVal.indexOf(' ') > 0) // remove radical
      dictVal = dictVal.substring(0, dictVal.indexOf(' '));
    String smi = dictVal;
    for (int i=1; i < mul; ++i) {
      smi += "." + dictVal;
    }
    Molecule m = readMol(smi);
    
    // These are the first atoms of the mul copies only when each copy is a single atom; mul 0
    // records none.
    for (int j=0; j < mul; ++j) {
      atomList.add(m.getAtom(j));
    }
    return m;
  }
  
  /**
   * Walks the child's subtree depth first and moves to grp every structure whose locant in its
   * parent starts with an aza locant. A structure is not moved when its parent is a simple
   * structure whose name contains amin, imin, amid or imid after position 0. Amines and their
   * subtrees are skipped. Returns true only when the child itself moved, which the caller's loop
   * uses to decide whether to advance.
   */
  private static boolean addChildToAmineGroup(Structure child, Amine grp) {
    if (child instanceof Amine) // do not move amines to prevent wrong connections
      return false;
    int i = 0;
    while (i < child.substituentCount()) {
      // a moved substituent is removed from the list, so the index only advances otherwise
      if (!addChildToAmineGroup(child.getSubstituent(i), grp)) {
        ++i;
      }
    }

    if (child.getLocantInParent() != null && child.getLocantInParent().getLocant(0) instanceof AzaLocant) { 
      if (!(child.parent instanceof SimpleStructure) || 
              !hasAzane(((SimpleStructure)child.parent).getName())) { // check azane
        Structure parent = child.parent;
        parent.removeSubstituent(child);
        grp.addSubstituent(child);
        return true;
      }
    }
    return false;
  }
  
  private static boolean hasAzane(String name) {
    return name.indexOf("amin") > 0 || name.indexOf("imin") > 0 ||
           name.indexOf("amid") > 0 || name.indexOf("imid") > 0;
  }
  
  /**
   * uses the atom map if present, otherwise numbers the amine atoms 1..mul
   */
  @Override
  protected void getAtomNumbers(IntVector v) {
    if (!atomMap.isEmpty()) {
      super.getAtomNumbers(v);
    } else {
      for (int i=0; i < mul; ++i)
        v.add(i+1);
    }
  }
  
  /**
   * Requires molecule and atomList from getMol. The ligand atom is the first radical's first
   * locant, else 1, and the order is 2 or 3 when that radical ends with = or #. An aza locant
   * bonds to atom parent index. Otherwise radical locant j bonds amine atom j, so mul must cover
   * the locant count. Otherwise a directly attached child bonds to amine atom 0, and a
   * space-separated child without either stays unbonded.
   */
  protected void connectLigands() {
    for (int i=0; i < substituentCount(); ++i) {
      Structure child = substituentList.get(i);
      Molecule lig = child.buildMolecule();
      molecule.fuse(lig);
      
      int atPos = 1;
      int order = 1;
      if (!child.radicals.isEmpty()) {
        atPos = child.radicals.get(0).getLocant().getLocant(0).getValue();
        
        String val = child.radicals.get(0).getValue();
        if (val.endsWith("=")) 
          order = 2;
        if (val.endsWith("#")) 
          order = 3;
      }

      if (child.getLocantInParent() != null && child.getLocantInParent().getLocant(0) instanceof AzaLocant) {
        int atomInd = ((AzaLocant)child.getLocantInParent().getLocant(0)).getParent();
        molecule.add(new MolBond(atomList.get(atomInd), lig.getAtom(child.getAtomIndex(atPos)), order));
      }
      else if (!child.radicals.isEmpty()) {
        LocantList locList = child.radicals.get(0).getLocant();
        for (int j=0; j < locList.size(); ++j) {
          int atomInd = ((SimpleLocant)locList.getLocant(j)).getValue();
          molecule.add(new MolBond(atomList.get(j), lig.getAtom(child.getAtomIndex(atomInd)), order));
        }
      }
      else if (!child.spaceSeparated) {
        molecule.add(new MolBond(atomList.get(0), lig.getAtom(child.getAtomIndex(atPos)), order));
      }
    }
  }
  
  @Override
  protected LocantList storeStereoData() {
    Structure rootStruc = null;
    StereoNumber number = stereoLocants.size() > 0 ? (StereoNumber)stereoLocants.getLocant(0) : null;
    // The cast needs the first stereo locant to be a StereoNumber.
    if ((number != null && number.getLocant() instanceof AzaLocant) || substituentCount() <= 0) {
      rootStruc = this;
    } else {
      rootStruc = getSubstituent(0);
    }
    return super.addStereoData2(rootStruc, stereoLocants, true);
  }

  public LocantList getNumbering() {
    return numbering;
  }

  public void setNumbering(LocantList numbering) {
    this.numbering = numbering;
  }
  
  // with several amine atoms no bonds are added in the hydrogen pass
  @Override
  protected int addBonds(Molecule root, Structure child, int counter, boolean hydrogens, int valDiff, boolean[] bondDone, boolean checkBondCount) {
    if (mul > 1 && hydrogens)
      return 0;
    else
      return super.addBonds(root, child, counter, hydrogens, valDiff, bondDone, checkBondCount);
  }
  
  @Override
  public int getAtomIndex(int atomNum) {
    // A locant list held in the parent maps an atom number to its position there, e.g. locants 3,5
    // give index 1 for atom 5.
    if (locantInParent != null) {
      for (int i=0; i < locantInParent.size(); ++i) {
        if (locantInParent.getLocant(i).getValue() == atomNum)
          return i;
      }
    }
    return super.getAtomIndex(atomNum);
  }
  
  @Override
  protected int getAtomIndex(int atomNum, int subst) {
    // Numbers missing from the atom map give atomNum-1, never below 0: 1 and 0 both give 0.
    if (!atomMap.containsKey(new Integer(atomNum)))
      return Math.max(atomNum-1, 0);
    return super.getAtomIndex(atomNum, subst);
  }
  
  public int getMultiplicity() {
    return mul;
  }
}
