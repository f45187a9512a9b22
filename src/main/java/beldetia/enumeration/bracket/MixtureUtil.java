package beldetia.enumeration.bracket;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;

/**
 * This class contains methods to identify structural entities involved in the mixed
 * structure description method. (This descriptive method is introduced for mixture files.)
 */

public class MixtureUtil {
  /**
   * The mixture-relevant S-group types, added in this order by getRelevantTypes and matched by
   * isMixForSgroup.
   */
  private static final int[] mixForTypes = {9, 13, 8};
  
  private MixtureUtil() {
    throw new AssertionError("MixtureUtil is not allowed to be instantiated.");
  }
    
  public static boolean isMixForSgroup(Sgroup sgroup) {
    int type = sgroup.getType();
    return ArrayTools.foundInArray(mixForTypes, type);
  }
  
  /**
   * Returns the index of an S-group component or -1.
   */
  public static int getComponentNum(Sgroup sgroup) {
    int refNum = -1;
    // Only a component of type 13 that is ordered and whose parent is of type 9 gets a number; any
    // other S-group returns -1.
    if (sgroup.getType() == 13 &&
        sgroup.isOrderedComponentSgroup() &&
        sgroup.getParentSgroup() != null &&
        sgroup.getParentSgroup().getType() == 9) {
      String subscript = sgroup.getSubscript();
      // The first character of the subscript is skipped before parsing, so "n2" would give 2. A
      // null subscript leaves the token null, which Integer.parseInt rejects with
      // NumberFormatException, so the result stays -1.
      String token = subscript == null ? null : subscript.substring(1);
      try {
        refNum = Integer.parseInt(token);
      }
      catch (NumberFormatException e) {
        // not a number: stays -1
      }
    }
    return refNum;
  }

  /**
   * Appends the mixture-relevant S-group types (i.e., mixFor, finFor, comFor)
   * to the input IntVector. If the IntVector is null, the types are put into
   * a new local IntVector that the caller does not get back.
   */
  public static void getRelevantTypes(IntVector types) {
    if (types == null)
      types = new IntVector();
    for (int type : mixForTypes)
      types.add(type);
  }
  
  /**
   * Checks whether the supplied molecule contains any component S-group. 
   */
  public static boolean hasComponentSgroup(Molecule mol) {
    // Stops at the first S-group of type 13; a molecule with no S-groups returns false.
    int count = mol.getSgroupCount();
    for (int i = 0; i < count; i++)
      if (mol.getSgroup(i).getType() == 13)
        return true;
    return false;
  }
}
