/*
 * Builds spiro names for a ring tree whose ring-system components are joined through spiro atoms,
 * with create choosing the subclass. The subclass's computePartNames fills components, and
 * nameRingSystem and insertSorted are available for that. getName runs a fixed sequence: part
 * names, then a global numbering copied from each component's chosen local numbering, then
 * modifiers, then the bracketed text assembled by nameAll. The numbering and primes arrays are
 * indexed by atom of the whole molecule. They are shared state written by setNumbering and read by
 * the modifier and hetero-atom printers.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

abstract class GeneralSpiroNamer extends SubstituablePart {
  
  /**
   * Three ring systems meeting in a single shared atom go to MonoSpiroNamer. Otherwise
   * BranchedSpiroNamer.create gets the first try, and a null from it falls back to
   * UnbranchedSpiroNamer.
   */
  static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule m) {
    if (tree.size == 3 && tree.threeRingSpiroAtoms.size() == 1) {
      return new MonoSpiroNamer(tree, m);
    } else {
      GeneralSpiroNamer n = BranchedSpiroNamer.create(tree, m);
      if (n != null) {
        return n;
      } else {
        return new UnbranchedSpiroNamer(tree, m);
      }
    }
  }
  
  /*************************************************************************
  Class fields
  *************************************************************************/
  protected RingSystemRecognizer.RingTree tree;
  /** numbers assigned to all the atoms of the spiro system */
  protected int[] numbering;
  /**
   * Per-atom codes made by encode: the component ordinal in the low bits, plus the
   * hetero-invisible and spiro flags in bits 31 and 30.
   */
  protected int[] primes;
  /**
   * NameComponent entries in naming order; an empty list is what makes getPartNames run
   * computePartNames.
   */
  ArrayList components;
  Modifiers modifiers;

  protected GeneralSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
    super(m);
    this.tree = tree;
    numbering = new int[originalMolecule.getAtomCount()];
    primes = new int[originalMolecule.getAtomCount()];
    components = new ArrayList(tree.size);
  }
  
  NameComponent component(int subsystem) {
    return (NameComponent)components.get(subsystem);
  }
  
  /**
   * The order matters: computeNumbering needs the components, and computeName prints modifiers
   * that finalizeModifiers must have built first.
   */
  String getName() {
    getPartNames();
    computeNumbering();
    finalizeModifiers();
    StringBuffer result = new StringBuffer();
    computeName(result);
    return result.toString();
  }
  
  /**
   * Calculate a numbering for the part: put the component parts in the correct
   * order and set the numbering accordingly.
   */
  protected void computeNumbering() {
    // Each component's position in the list becomes its ordinal in the prime codes, so the first
    // component gets ordinal 0.
    int index = components.size();
    while (--index >= 0) {
      NameComponent sub = (NameComponent)components.get(index);
      setNumbering(sub, index);
    }
  }

  protected void computeName(StringBuffer result) {
    // The bracket content is built first but appended only after the prefixes.
    String temp = nameAll();
    modifiers.printPrefix(numbering, primes, result);
    // With two components, the whole molecule's hetero atoms are named in front of "spiro". With
    // more, getFullName writes each component's hetero prefixes inside its own name, so only
    // lambda terms are added here.
    if (tree.size == 2) {
      HeteroAnalyser.nameHeteroAtoms(originalMolecule, numbering, primes, false, result);
    } else {
      HeteroAnalyser.addLambdas(originalMolecule, numbering, primes, result);
    }
    int spiroAtoms = getSpiroCount();
    // One junction adds no multiplier; two junctions add Chem.greek(2) before "spiro".
    if (spiroAtoms > 1) {
      result.append(Chem.greek(spiroAtoms));
    }
    result.append("spiro[").append(temp).append(']');
    modifiers.printSuffix(numbering, primes, true, false, result);
  }

  private int getSpiroCount() {
    // Three components give 2 when threeRingSpiroAtoms is empty and 3 - 1 - 1 = 1 when it holds
    // one atom.
    return tree.size - 1 - tree.threeRingSpiroAtoms.size();
  }

  void getPartNames() {
    if (components.size() == 0) {
      computePartNames();
    }
  }
  abstract void computePartNames();

  private String nameAll() {
    StringBuffer result = new StringBuffer();
    String ordinalPrime = "";
    int ordinal = 0, multiplier = 1;
    ListIterator it = components.listIterator();
    while (it.hasNext()) {
      NameComponent current = (NameComponent)it.next();
      int[] ord = current.getNumbering();
      // Only the first component is named with multiplyingFun set, and the look-ahead compares the
      // next name under the same flag so equal parts match.
      String fullName = current.getFullName(ordinal == 0);
      NameComponent next = null;
      if (it.hasNext()) {
        next = (NameComponent)it.next();
        it.previous();
      }
      // A run of equal consecutive full names is counted in multiplier and written once, when the
      // run ends.
      boolean sameName = next == null? false : fullName.equals(next.getFullName(ordinal == 0));
      if (sameName) {
        multiplier++;
      }
      if (ordinal > 0) {
        // Each component after the first is preceded by its own locant for the atom it shares with
        // the previous part, primed by one more mark per position; ':' instead of '-' keeps a run
        // of equal names open.
        result.append(Util.locant(getSecondSpiroLocant(ordinal, current.localSpiroAtoms, ord)));
        result.append(getSecondPrime(ordinal, ordinalPrime)).append(sameName? ':' : '-');
      }
      char previous = '-';
      if (!sameName) {
        String strangeEnding = null;
        if (multiplier > 1) {
          // When the run covers every component so far, the locants already written move after the
          // multiplied name. For two equal parts the text "a,b'-" is cut to "a,b'" and re-appended
          // as multiplier(name)-a,b'.
          if (multiplier == ordinal + 1) {
            // the ending we carry back from the right
            strangeEnding = result.substring(0, result.length() - 1);
            result.setLength(0);
          }
          result.append(Chem.complexMultiplier(multiplier)).append('(');
        }
        result.append(fullName);
        if (multiplier > 1) {
          result.append(')');
        }
        if (strangeEnding != null) {
          result.append('-').append(strangeEnding);
          previous = ':';
        }
        multiplier = 1;
      }
      
      // Except after the last component, the locant of the atom leading to the next part is
      // written, followed by ',' and then the next part's own locant.
      if (it.hasNext()) {
        if (!sameName) {
          result.append(previous);
        }
        result.append(Util.locant(getFirstSpiroLocant(ordinal, current.localSpiroAtoms, ord)));
        result.append(getFirstPrime(ordinal, ordinalPrime)).append(',');
        // One more prime mark per position.
        ordinalPrime += "'";
      }

      ordinal++;
    }
    return result.toString();
  }

  /**
   * Hook for subclasses; the default returns the position's plain run of prime marks.
   */
  protected String getFirstPrime(int index, String prime) {
    return prime;
  }

  protected String getSecondPrime(int index, String prime) {
    return prime;
  }

  abstract int getFirstSpiroLocant(int ordinal, IntVector spiroAtoms, int[] ord);

  abstract int getSecondSpiroLocant(int ordinal, IntVector spiroAtoms, int[] ord);

  /**
   * Keeps only the best candidate numberings and names the component with one of them, picked via
   * Util.randomInt. The whole set stays in results so getNumbering can choose again with spiro
   * order in view.
   */
  protected NameComponent nameRingSystem(int columnNumber, RingSystem rs) {
    NameComponent subsystem = molecule(rs);
    SimplePart sp = subsystem.part;
    int[][][] results = recognize(subsystem, rs.spiroAtoms);
    int[][][] better = HeteroAnalyser.bestHeteroResults(sp.originalMolecule, results);
    int index = Util.randomInt(better.length);
    subsystem.name = nameDescriptor(sp, better[index][0], better[index][1]);
    subsystem.results = better;
    // Writes initial codes with ordinal 0 into the part's primes; setNumbering later overwrites
    // them with the real position.
    setAtomFlags(subsystem);
    return subsystem;
  }

  /**
   * Keeps components ordered by name, then by non-multiplying full name. A new entry goes before
   * the first strictly greater one, so equal entries keep insertion order.
   */
  void insertSorted(NameComponent sub) {
		ListIterator it = components.listIterator();
    while (it.hasNext()) {
      NameComponent next = (NameComponent)it.next();
      // if possible, always do a case-sensitive comparison!!!
      int cmp = sub.name.compareTo(next.name);
      if (cmp == 0) {
        cmp = sub.getFullName(false).compareTo(next.getFullName(false));
      }
      if (cmp < 0) {
        it.previous();
        it.add(sub);
        return;
      }
    }
    components.add(sub);
  }

  int[][][] recognize(NameComponent subsystem, IntVector spiroAtoms) {
    SimplePart sp = subsystem.part;
    // Each entry is a pair [descriptor, numbering].
    int[][][] result = sp.recognize();
    IntVector subsystemSpiro = new IntVector();
    for (int index = 0; index < spiroAtoms.size(); ++index) {
		  // Global spiro atom indices are mapped to the subsystem's local indices.
		  int localAtom = Util.indexOf(spiroAtoms.get(index), subsystem.atomIndexMap);
		  subsystemSpiro.add(localAtom);
    }
    // Hetero atoms count when completing numberings only for a two-component tree whose part does
    // not ignore them.
    result = sp.addMissingNumbering(result, subsystemSpiro, tree.size == 2 && !sp.ignoreHeteroAtoms());
    ArrayList better = new ArrayList();
    for (int index = 0; index < result.length; ++index) {
      addResult(subsystemSpiro, result[index], better);
    }
    return Util.intArrayArrayArray(better);
  }

  int compareResults(IntVector spiroAtoms, int[] prevLocants, int[] currentLocants) {
    return Util.setComparison(prevLocants, currentLocants, spiroAtoms);
  }

  /**
   * Keeps the set of equally best results. A tie with the first kept entry joins it, a positive
   * comparison means the candidate wins and replaces them all, and a negative one drops it.
   */
  void addResult(IntVector spiroAtoms, int[][] currentResult, ArrayList results) {
    if (results.size() == 0) {
      results.add(currentResult);
    } else {
      int[] prevLocants = ((int[][])results.get(0))[1];
      int[] currentLocants = currentResult[1];
      int comparison = compareResults(spiroAtoms, prevLocants, currentLocants);
      if (comparison == 0) {
        results.add(currentResult);
      } else if (comparison > 0) {
        results.clear();
        results.add(currentResult);
      }
    }
  }

  String nameDescriptor(SimplePart part, int[] descriptor, int[] numbering) {
    return part.nameDescriptor(descriptor, numbering, true, false);
  }

  NameComponent molecule(RingSystem rs) {
    SubmoleculeBuilder builder = rs.computeMolecule(originalMolecule);
	  // Maps local submolecule atom indices to indices in the original molecule.
	  int[] atomIndexMap = builder.atomIndexMap.toArray();
    SimplePart subsystem = rs.create(builder.getMolecule(), atomIndexMap);
    return new NameComponent(subsystem, atomIndexMap);
  }
  
  private void setAtomFlags(NameComponent subsystem) {
		boolean ignore = subsystem.part.ignoreHeteroAtoms();
		for (int nonSpiro = 0; nonSpiro < subsystem.part.originalMolecule.getAtomCount(); ++nonSpiro) {
      boolean isSpiro = subsystem.localSpiroAtoms.indexOf(nonSpiro) != -1;
      subsystem.part.primes[nonSpiro] = encode(0, ignore, isSpiro);
    }
  }

  /**
   * Copies local locants into the global numbering through atomIndexMap and writes the same code
   * to the part's primes and the global primes, so both agree on each atom's component.
   */
  private void setNumbering(NameComponent subsystem, int ordinal) {
    int[] num = subsystem.getNumbering();
    boolean ignore = subsystem.part.ignoreHeteroAtoms();
    for (int current = 0; current < num.length; ++current) {
      int orig = subsystem.atomIndexMap[current];
      this.numbering[orig] = num[current];
      boolean isSpiro = subsystem.localSpiroAtoms.indexOf(current) != -1;
      subsystem.part.primes[current] = primes[orig] = encode(ordinal, ignore, isSpiro);
    }
  }

  /**
   * "spiro" atoms = atoms with a bond to an atom not in the same structure
   * both spiro and non-spior atoms will need prime
   */
  static int encode(int ordinal, boolean heteroInvisible, boolean isSpiro) {
		// 31. bit = heteroInvisible
		// 30. bit = isSpiro;
		int result = ordinal;
		// The ordinal must stay below 1 << 30 to keep clear of the flags; for example, ordinal 2
		// with isSpiro gives 2 | 1 << 30.
		if (heteroInvisible)
			result |= 1 << 31;
		if (isSpiro)
			result |= 1 << 30;
		return result;
	}

  static int decode2(int encoded) {
    // Masks off both flag bits to recover the ordinal, including bit 31, which makes
    // hetero-invisible codes negative.
    return ~(3 << 30) & encoded;
  }
  
  static boolean getBit(int encoded, int index) {
    // Index counts from the top: 1 tests bit 31 (heteroInvisible) and 2 tests bit 30 (isSpiro).
    return (encoded & (1 << 32 - index)) != 0;
  }
  
  /*************************************************************************
  Implementation of Part
  *************************************************************************/
  int parentSeniority() {
    // Fewer spiro junctions give a higher value: one junction yields 2^28 + 2^27 - 1, and two
    // yield one less.
    return (1 << 28) + ((1 << 27) - getSpiroCount());
  }

  /**
   * Parts that are not spiro namers compare equal. Otherwise components are first compared rank by
   * rank after sorting each side by cyclic seniority, then position by position in naming order,
   * and the first difference decides.
   */
  int compareSeniority(Part other) {
    if (!(other instanceof GeneralSpiroNamer)) {
      return 0;
    }
    GeneralSpiroNamer that = (GeneralSpiroNamer)other;
    getPartNames();
    that.getPartNames();
    Part[] thisMainDegree = getComponentsSortedByParentSeniority(components);
    Part[] thatMainDegree = getComponentsSortedByParentSeniority(that.components);
    for (int pp = 0; pp < thisMainDegree.length; ++pp) {
      int cmp = ParentFinder.compareCyclic(thisMainDegree[pp], thatMainDegree[pp]);
      if (cmp != 0) {
        return cmp;
      }
    }
    // compare components from left to right
    Part[] thisOrdinal = getComponents(components);
    Part[] thatOrdinal = getComponents(that.components);
    for (int pp = 0; pp < thisOrdinal.length; ++pp) {
      int cmp = ParentFinder.compareCyclic(thisOrdinal[pp], thatOrdinal[pp]);
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }

  static Part[] getComponents(ArrayList components) {
    Part[] result = new Part[components.size()];
    int index = 0;
    for (Iterator iter = components.iterator(); iter.hasNext();) {
      NameComponent c = (NameComponent)iter.next();
      result[index++] = c.part;
    }
    return result;
  }

  static Part[] getComponentsSortedByParentSeniority(ArrayList components) {
    Part[] result = getComponents(components);
    Arrays.sort(result, new Comparator() {
      public int compare(Object o1, Object o2) {
        return ParentFinder.compareCyclic((Part)o1, (Part)o2);
      }
    });
    return result;
  }

  Modifiers getModifiers() {
    // Built once per namer.
    if (modifiers != null) {
      // still substituents can be added, as this part can be part of a 
      // substituted ring system
      addSubstituents();
      return modifiers;
    }
    modifiers = new Modifiers(this);
    getPartNames();
    int index = components.size();
    while (--index >= 0) {
      NameComponent sc = (NameComponent)components.get(index);
      // Saturation is analysed per component, with its local-to-global map and its spiro atoms.
      SaturationAnalyser.analyse(sc.part, sc.atomIndexMap, sc.localSpiroAtoms, modifiers);
    }
    SimplePart.analyseAtoms(originalMolecule, modifiers);
    addSubstituents();
    return modifiers;
  }
  
  private void finalizeModifiers() {
    getModifiers();
    // A set radical forces the ending at its atom; otherwise a suffix group is searched for.
    if (radical != null) {
      // set explicit ending
      modifiers.setEnding(originalMolecule.indexOf(radical), ending);
    } else {
      modifiers.findSuffixGroup();
    }
  }
  
  /**
   * Pending substituents are added last to first and then dropped, so repeated getModifiers calls
   * add each only once.
   */
  private void addSubstituents() {
    if (substituents != null) {
      int index = substituents.length;
      while (--index >= 0) {
        addSubstituent(substituents[index]);
      }
      substituents = null;
    }
  }
  
  void addSubstituent(Part substituent, int localAtom) {
    // modifiers must already exist; getModifiers creates it before addSubstituents runs.
    modifiers.addSubstituent(localAtom, substituent);
  }

  boolean cyclic() {
    return true;
  }

/**
 * Inner class, one per ring-system component; it reads the outer tree and components to decide
 * prefixes and spiro-atom order.
 */
class NameComponent {
    SimplePart part;
    String name;
    IntVector localSpiroAtoms = new IntVector();
    /** array of allowed numberings */
    int[][][] results;
    private int[] numbering;
    private int[] descriptor;
    /** maps local to global atoms */
    int[] atomIndexMap;

    NameComponent(SimplePart part, int[] atomIndexMap) {
      this.part = part;
      this.atomIndexMap = atomIndexMap;
    }	  

    void addSpiroAtom(int original) {
      // Converts an original atom index into this component's local index through atomIndexMap.
      localSpiroAtoms.add(Util.indexOf(original, atomIndexMap));
    }

    void addSpiroAtom(int original, int index) {
      localSpiroAtoms.add(index, Util.indexOf(original, atomIndexMap));
    }

	  int[] getNumbering() {
      return getNumbering(false);
	  }

	  /**
	   * The choice is made once and cached, so the flag matters only on the first call. Candidates
	   * are compared point to point on their reordered spiro atoms. Ties fall to a saturation
	   * comparison built from the part alone, then to Util.randomBoolean. The winner's spiro order
	   * replaces localSpiroAtoms.
	   */
	  int[] getNumbering(boolean multiplyingFun) {
      if (numbering == null) {
        numbering = results[0][1];
        descriptor = results[0][0];
        IntVector bestSpiro = reorderSpiroAtoms(multiplyingFun, numbering);
        Modifiers fromPart = null;
        for (int index = 1; index < results.length; ++index) {
          int[] nextRow = results[index][1];
          IntVector nextSpiro = reorderSpiroAtoms(multiplyingFun, nextRow);
          int comparison = Util.pointToPointComparison(numbering, nextRow, localSpiroAtoms, nextSpiro);
          if (comparison == 0) {
            if (fromPart == null) {
              fromPart = new Modifiers(GeneralSpiroNamer.this);
              SaturationAnalyser.analyse(part, fromPart);
            }
            comparison = fromPart.compare(numbering, null, nextRow, null);
          }
          if (comparison > 0 || comparison == 0 && Util.randomBoolean()) {
            numbering = nextRow;
            descriptor = results[index][0];
            bestSpiro = nextSpiro;
          }
        }
        localSpiroAtoms = bestSpiro;
      }
      return numbering;
    }
    
	  int[] getDescriptor() {
      getNumbering();
      return descriptor;
	  }
	  
    /** identical names must be sorted (in growing order)
    by first spiro locant */
	  IntVector reorderSpiroAtoms(boolean multiplyingFun, int[] convention) {
      // Where adjacent components share a name, their spiro atoms are swapped until the locants
      // rise under the given numbering. After a swap the index steps back one pair to recheck,
      // like an insertion sort. The copy made on the first swap leaves localSpiroAtoms unchanged.
      if (multiplyingFun && localSpiroAtoms.size() != 1) {
        IntVector copy = localSpiroAtoms;
        for (int index = 0; index < components.size() - 1; ++index) {
          if (component(index).name.equals(component(index + 1).name)) {
            if (convention[copy.get(index)] > convention[copy.get(index + 1)]) {
              if (copy == localSpiroAtoms) {
                copy = (IntVector)localSpiroAtoms.clone();
              }
              int temp = copy.get(index);
              copy.set(index, copy.get(index + 1));
              copy.set(index + 1, temp);
              if (index > 0) {
                index -= 2;
              }
            }
          }
        }
        return copy;
      } else {
        return localSpiroAtoms;
      }
	  }

    String getFullName(boolean multiplyingFun) {
      StringBuffer result = new StringBuffer();
      // Hetero prefixes are written per component only for trees of more than two components,
      // matching computeName.
      if (tree.size > 2 && !part.ignoreHeteroAtoms()) {
        HeteroAnalyser.nameHeteroAtoms(part.originalMolecule, 
            getNumbering(), null, !multiplyingFun, result);
        // Before a name starting with a vowel, the prefix loses its trailing vowel.
        if (Util.isVowel(this.name.charAt(0))) {
          Util.removeTrailingVowel(result);
        }
      } else {
        part.namePrefix(getDescriptor(), getNumbering(), !multiplyingFun, false, false, result);
      }
      result.append(name);
      return result.toString();
    }

    int compareTo(NameComponent that) {
      if (this == that) {
        return 0;
      }
      int cmp = this.name.compareTo(that.name);
      if (cmp != 0) {
        return cmp;
      }
      // Equal names fall back to a point-to-point comparison of the chosen descriptors.
      return Util.pointToPointComparison(this.getDescriptor(), that.getDescriptor());
    }

  }

}
