package beldetia.enumeration.bracket;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;

/**
 * This class can identify structural entities involved in the polymer description method of MDL molfiles.
 */

public class PolymerUtil {
  private static final int[] polymerSgroupTypes = {
      11, 5, 15, 
      4, 3, 2, 
      7, 6};
  private static final int[] notNeededBrackets = {4};
  
  private PolymerUtil() {
    throw new AssertionError("PolymerUtil is not allowed to be instantiated.");
  }
  
  /**
   * Appends the polymer-relevant S-group types to the input IntVector.
   * If the IntVector is null, the types are put into a new local IntVector
   * that the caller does not get back.
   */
  public static void getRelevantTypes(IntVector types) {
    if (types == null)
      types = new IntVector();
    // Type 4 is listed as a polymer type but never appended, because notNeededBrackets excludes
    // it. isPolymerSgroup still accepts it.
    for (int type : polymerSgroupTypes)
      if (!ArrayTools.foundInArray(notNeededBrackets, type))
        types.add(type);
  }
  
  public static boolean isPolymerSgroup(Sgroup sgroup) {
    int type = sgroup.getType();
    boolean isPolymerType = ArrayTools.foundInArray(polymerSgroupTypes, type);
    // type 2 counts only if its subscript contains a letter
    if (type == 2) {
      String subscript = sgroup.getSubscript();
      for (char c : subscript.toCharArray())
        if (Character.isLetter(c))
          return true;
      return false;
    }
    return isPolymerType;
  }
  
  /**
   * Returns the flipping state -- not defined (-1), unflipped (0) or flipped (1).
   */
  public static int getFlipping(Sgroup sgroup) {
    // Only repeating-unit S-groups carry a flip state; every other type returns -1.
    if (sgroup instanceof RepeatingUnitSgroup) 
      return ((RepeatingUnitSgroup)sgroup).isFlipped() ? 1 : 0;
    return -1;
  }
  
  /**
   * Checks whether the supplied molecule contains any polymer S-group. 
   */
  public static boolean hasPolymerSgroup(Molecule mol) {
    int count = mol.getSgroupCount();
    for (int i = 0; i < count; i++)
      if (isPolymerSgroup(mol.getSgroup(i)))
        return true;
    return false;
  }

  public static boolean isEndGroupH(MolAtom atom) {
    if (atom.getAtno() != 1) return false;
    int bondCount = atom.getBondCount();
    MoleculeGraph mol = atom.getParent();
    if (mol instanceof Molecule) {
      Molecule m = (Molecule)mol;
      for (int i = 0; i < bondCount; i++) {
        // For each neighbour, climb to its nearest enclosing polymer S-group. The hydrogen counts
        // as an end group if it lies in no S-group, or in an S-group strictly above that polymer
        // one.
        Sgroup sgroup = m.findSgroupOf(atom.getLigand(i));
        while (sgroup != null && !isPolymerSgroup(sgroup))
          sgroup = sgroup.getParentSgroup();
        if (sgroup != null && isPolymerSgroup(sgroup)) {
          Sgroup hSgroup = m.findSgroupOf(atom);
          if (hSgroup == null) return true;
          // Starts at the parent, so a hydrogen inside the same polymer S-group as its neighbour
          // is not an end group.
          sgroup = sgroup.getParentSgroup();
          while (sgroup != null) {
            if (sgroup == hSgroup) return true;
            sgroup = sgroup.getParentSgroup();
          }
        }
      }
    }
    return false;
  }
}
