package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class GroupSearch {
	  private Molecule m;
	  private SubstructureSearch sss;
	  /** the index of the current group structure */
	  int current = -1;
	  /** if the structure and this group is homogenous, only full matches are allowed */
	  private boolean fullMatchOnly;
	
	  /**
	   * Counters shared by all instances; naming is aborted after more than 4000 searches or 10000
	   * matches until resetStats is called.
	   */
	  private static int searches = 0, matches = 0;
	  
	  GroupSearch(Molecule m) {
	    if (searches++ > 4000) {
	      tooComplex();
	    }
		  this.m = m;
		  sss = new SubstructureSearch();
      sss.setTarget(m);
      fullMatchOnly = isHomogeneous(m);
	  }
	  
	  static void resetStats() {
	    matches = searches = 0;
	  }
	  
	  static void printStats() {
	    System.out.println("Searches: " + searches);
	    System.out.println("Matches:  " + matches);
	  }
	
	  void tooComplex() {
	    throw new IUPACNamer.UnsupportedError("The structure is too complex to be named");
	  }
	  
	  boolean findNext() {
	    if (matches++ > 10000) {
	      tooComplex();
	    }
	    return findNextPossiblyOverlapping();
	  }
	  
	  private boolean findNextPossiblyOverlapping() {
	    // The first call starts at the first dictionary structure; later calls try more matches of
	    // the current query before moving on.
	    if (current == -1) {
	      setQuery(GroupDictionary.structures[++current]);
	      if (findFirst()) {
	        return true;
	      }
	    } else if (sss.findNext()) {
	      return true;
	    }
	    for (;;) {
	      if (++current == GroupDictionary.structures.length) {
	        return false;
	      }
        setQuery(GroupDictionary.structures[current]);
        if (findFirst()) {
          return true;
        }
      }
	  }
	  
	  void setQuery(GroupDictionary.Structure target) {
			sss.setIgnoreCharge(target.ignoreCharge);
			sss.setIgnoreQueryProperties(target.ignoreQueryProperties);
			sss.setQuery(target.getQuery());
	  }

	  boolean findFirst() {
      // For a molecule made of one element, a group only counts if it has the same atom count as
      // the whole molecule.
      if (fullMatchOnly && GroupDictionary.structures[current].query.getAtomCount() != m.getAtomCount()) {
        return false;
      } else {
        return sss.findFirst();
      }
	  }
	
	  GroupDictionary.Structure getMatch() {
	    return GroupDictionary.structures[current];
	  }
	  
	  int[] getMatchedAtoms() {
	    return sss.getResult();
	  }
	  
	  /**
	   * return that single atom of the match which points to an atom outside the 
	   * group (returns -1 if there is no such, -2 if there are more)
	   */
	  int getMatchRoot() {
	    // Groups that take in a carbon use the first matched atom as the root.
	    if (getMatch().eatCarbon) {
	      return getMatchStart();
	    }
	    int result = -1;
	    int[] match = sss.getResult();
	    int rootIndex = match[0];
	    MolAtom root = m.getAtom(rootIndex);
	    int ligs = root.getBondCount();
	    while (--ligs >= 0) {
	      MolAtom lig = root.getLigand(ligs);
	      int ligIndex = m.indexOf(lig);
	      int index = Util.indexOf(ligIndex, match);
	      // A query atom found at match position 1 is returned as the root link right away.
	      if (index == 1 && getMatch().query.getAtom(index).getAtno() == 131) {
	        // query atom is never in the root position
	        return ligIndex; 
	      } else if (index == -1) {
	        if (result == -1) {
	          result = ligIndex;
          } else {
            return -2;
          }
	      }
	    }
	    return result;
	  }

	  int getMatchStart() {
	    return sss.getResult()[0];
	  }
	
	  Molecule getQuery() {
	    return GroupDictionary.structures[current].query;
	  }

    /**  is the structure consists of the same kind of atoms? (not taking H-s into account) */
    boolean isHomogeneous(Molecule m) {
      // Assumes at least one atom; atom 0 sets the element every other atom must share.
      int atno = m.getAtom(0).getAtno();
      for (int index = m.getAtomCount(); --index >= 1;) {
        if (m.getAtom(index).getAtno() != atno) {
          return false;
        }
      }
      return true;
    }
}
