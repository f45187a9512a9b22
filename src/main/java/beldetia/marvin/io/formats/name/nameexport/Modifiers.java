/*
 * Collects everything that modifies the name of one parent part beyond its skeleton: double and
 * triple bonds, saturated atoms that become hydro and indicated-hydrogen prefixes, stereocentres,
 * prefix substituents, ionic suffixes, isotopes, and the characteristic groups named as the
 * principal suffix. As a NumberingComparator, compare ranks two candidate numberings by a fixed
 * cascade of these features, using the same atom-index data that the print methods later translate
 * through the chosen numbering. Suffix groups are chosen first (findSuffixGroup or
 * addSubstituents), which fixes ending, endingCount and suffixLocants. printPrefix then writes the
 * suffix prefix, substituents, hydro, isotopes and indicated hydrogen, recording suffixPrefixStart
 * and possibly toPrintBefore. printSuffix writes bonds, ionic suffixes and the ending, reading
 * those fields back, and getFullName finally prepends any stereo descriptors that printPrefix held
 * back.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This class stores additional information about an IUPAC Acyclic
 * or Monocycle, required for naming.
 * <pre>
 *       locant    prefix   bond    chirality
 * prefix e.g. "5-oxo-7-methyl-2,4-nonadien-3-ol"
 * </pre>
 */

class Modifiers extends NumberingComparator {
   /**
    * The parent whose name is being built; most decisions below (needsLocants, canHaveSuffix,
    * isBenzene, ignoreBonds) are delegated to it.
    */
   Part part;
   /**
    * Each element is an int[] of atom indices. compare flattens the groups once into
    * saturatedAtoms, while analyseSaturatedAtoms walks them group by group, because odd and even
    * groups are printed differently.
    */
   private ArrayList saturatedAtomGroups = new ArrayList(); //int[] groups
   /**
    * Lazily filled on the first compare and not rebuilt afterwards, so every addSaturatedAtoms
    * call has to come before the first comparison.
    */
   private int[] saturatedAtoms = null;
   /**
    * Stays null until analyseSaturatedAtoms creates it, so addHydro must not run before that.
    */
   private IntVector hydro; //numbering of hydro prefixes (e.g. 2 for 2-hydro-indane)
   /**
    * Also null until analyseSaturatedAtoms; kept in ascending order by addIndicatedHydrogen.
    */
   private IntVector indicated; //numbering of hydrogen prefixes (e.g. 1 for 1H-indane)
   /**
    * Flat list of atom-index pairs, two entries per bond; a pair whose first entry is EZ carries a
    * stereo code in its second entry instead of an atom.
    */
   IntVector bonds2 = new IntVector(); //double bonds (include cumulenes)
   IntVector bonds3 = new IntVector(); //triple bonds
   /**
    * A stereocentre whose root is unknown is stored with the sentinel -899 as its atom; a parity
    * of 0 is never stored.
    */
   IntVector chiralAtoms = new IntVector(); //pairs of stereocenter atom and parity
   /**
    * Holds Substituent objects; stays null until the first addSubstituent, and rewriteSubstituents
    * sets it back to null when every entry has been removed.
    */
   ArrayList substituents;
   private String retainedNameAndSuffix; //e.g. "aniline"
   private String fullRetainedName;
   /**
    * Holds Suffix objects, one per charged atom; printSuffixes reorders this list in place.
    */
   ArrayList suffixes = new ArrayList(); //ArrayList of Suffixes
   /**
    * Kept sorted by Isotope.compareTo in its default mode so that addIsotope can binary-search it;
    * null until the first isotope is added.
    */
   private List<Isotope> isotopes; //isotope substitutions, each with its locations
   /**
    * Negative so it can never collide with a real atom index in bonds2; position() turns such a
    * pair into a locant-free entry.
    */
   private static final int EZ = -2; //imaginary 'atom' to hold an E/Z descriptor (i.e. not a bond)
   String toPrintBefore = null; //stereo descriptors to print before the full name
   boolean hasDetachedSubstituent = false; //if a substituent is separated from the rest by a space
   /**
    * Atom index of a radical-style ending; -1 means none, which makes compareRadicalLocants return
    * 0.
    */
   int endingLocant = -1;
   /**
    * A single space is the marker written by noPrintedEnding; printEnding returns early on it, yet
    * the counting methods still see a non-null ending.
    */
   private String ending = null;
   /**
    * Set by findSubstituentsNamedAsSuffixes when an oxo-like prefix on the radical carbon was
    * folded into the ending.
    */
   private boolean omitSuffixLocant = false;
   ArrayList<CharacteristicGroup> suffixGroups; //Group to print as a suffix
   /**
    * Counts how many parts share the lowest positive suffix juniority; values above 1 switch on
    * multiplied endings and primed N locants.
    */
   int endingCount = 0; //how many times the ending needs to occur
   /**
    * Atom indices of the suffix-group roots; getPositions reads entry i together with
    * suffixGroup(i).
    */
   int[] suffixLocants;
   String suffixPrefix;
   /**
    * Offset in the output buffer where suffixPrefix was written; appendSuffixLocant inserts the
    * suffix locants at this offset afterwards.
    */
   int suffixPrefixStart;
   int rootBondStereo;
   boolean rootBondDescribedInParent;
   /**
    * Subtracted in getNumberOfLocants so that substituents moved over from suffix groups are not
    * counted as locants of their own.
    */
   int indirectSubstituents = 0; //number of substituents added from suffix groups

   Modifiers(Part part) {
      this.part = part;
   }

   Substituent substituent(int index) {
      // The list is raw, so each access casts; the cast fails if anything but a Substituent was
      // stored.
      return (Substituent) substituents.get(index);
   }

   void addSaturatedAtoms(int[] saturatedAtoms) {
      // The array reference is stored as given and is only read later, in compare and
      // analyseSaturatedAtoms.
      saturatedAtomGroups.add(saturatedAtoms);
   }

   void addHydro(int locant) {
      hydro.add(locant);
   }

   void addIndicatedHydrogen(int locant) {
      // Sorted insertion keeps indicated ascending, so the "1H,3H" locants print in order without
      // a later sort.
      Util.insertSorted(locant, indicated);
   }

   /**
    * Records a multiple bond as two atom indices in bonds2 (ligands 2) or bonds3 (ligands 3). An
    * aromatic bond (4) is dropped quietly when NamingCentral.foreignCall is set and otherwise
    * aborts naming; any other value also throws. Because each accepted bond appends exactly two
    * entries, both vectors keep an even size, which numberOfBonds and getPositions rely on.
    */
   void addBond(int ligands, int atom1, int atom2) {
      final IntVector bonds;
      if (ligands == 2) {
         bonds = bonds2;
      } else if (ligands == 3) {
         bonds = bonds3;
      } else if (ligands == 4) { //aromatic bond
         if (NamingCentral.foreignCall) {
            return;
         }
         throw new RuntimeException("The structure could not be dearomatized");
      } else {
         throw new RuntimeException("Unhandled bond type: "+ligands);
      }
      bonds.add(atom1);
      bonds.add(atom2);
   }

   void addChiralAtom(int parity) {
      // Uses the same -899 sentinel that addSubstituents passes for substituents without numbers,
      // so the stereocentre carries no position of its own.
      addChiralAtom(-899, parity);
   }

   void addChiralAtom(int locant, int parity) {
      // A zero parity adds nothing, so chiralAtoms only holds real stereocentres and
      // getStereoDescriptors needs no filter.
      if (parity == 0) {
         return;
      }
      chiralAtoms.add(locant);
      chiralAtoms.add(parity);
   }

   void addCumulativeSuffix(int atom, String suffix) {
      // A null suffix is ignored, so callers can pass the result of a lookup without checking it.
      if (suffix == null) {
         return;
      }
      suffixes.add(new Suffix(atom, suffix));
   }

   void addIsotope(int locant, int massno) {
      // Looks up the element of the atom at this index in the part, so the caller only supplies
      // the mass number.
      addIsotope(locant, part.getAtom(locant).getAtno(), massno);
   }

   void addIsotope(int locant, int atno, int massno) {
      // Merges isotopes by element and mass: binary search in the sorted list finds an existing
      // Isotope, or gives the insertion point as -(index + 1). For example, adding mass 2 of
      // hydrogen at atom 3 and then at atom 5 leaves one Isotope whose locations are [3, 5]. The
      // search is only valid while the list is in the default order, which compare restores in its
      // finally block.
      Isotope isotope = new Isotope();
      isotope.atno = atno;
      isotope.massno = massno;
      if (isotopes == null) {
         isotopes = new ArrayList();
         isotopes.add(isotope);
      } else {
         int index = Collections.binarySearch(isotopes, isotope);
         if (index >= 0) {
            isotope = (Isotope)isotopes.get(index);
         } else {
            isotopes.add(-(index + 1), isotope);
         }
      }
      isotope.locations.add(locant);
   }

   int[] getAllIstopeLocants() {
      // Concatenates the raw atom indices of every isotope in list order; isotopes must be
      // non-null, and compare checks this before calling.
      IntVector vec = new IntVector();
      for (Isotope isotope : isotopes) {
         vec.addAll(isotope.locations);
      }
      return vec.toArray();
   }

   int[] getAllIstopeLocants(int[] locants, int[] biphenylLocants) {
      // Translates each isotope's locations through the numbering and sorts them within that
      // isotope only, so the result follows the list order of the isotopes first; compare sorts
      // the isotopes in locant mode just before calling this.
      IntVector vec = new IntVector();
      for (Isotope isotope : isotopes) {
         int[] numbers = Util.locants(locants, biphenylLocants, isotope.locations.toArray());
         Arrays.sort(numbers);
         vec.addAll(new IntVector(numbers));
      }
      return vec.toArray();
   }

   int numberOfBonds() {
      // Parts that ignore bonds report none, which also makes hasNoBonds true and noBondLocant
      // false for them.
      if (part.ignoreBonds()) {
         return 0;
      }
      // Each bond takes two entries, so, for example, 4 entries in bonds2 and 2 in bonds3 give 3
      // bonds.
      return ((bonds2.size() + bonds3.size()) / 2);
   }

   boolean hasNoBonds() {
      return numberOfBonds() == 0;
   }

   boolean isEmpty() {
      // Does not look at hydro, indicated or the suffix fields, so it only reflects data gathered
      // by the add methods.
      return saturatedAtomGroups.isEmpty() && hasNoBonds() && substituents == null && ending == null &&
         retainedNameAndSuffix == null && suffixes.isEmpty() && chiralAtoms.isEmpty() && isotopes == null;
   }

   boolean noLocatedSubstituents() {
      // Only a non-negative root counts as a located substituent; negative roots (group and hetero
      // codes, -899, -900) do not.
      if (substituents == null) {
         return true;
      }
      int index = substituents.size();
      while (--index >= 0) {
         if (substituent(index).root >= 0) {
            return false;
         }
      }
      return true;
   }

   boolean hasAlwaysLocatedSubstituents() {
      // Detached substituents are skipped; a substituent attached to a group or hetero locant
      // (negative root other than -899) or carrying an extra locant has to be printed with its
      // locant, whatever the parent decides.
      if (substituents == null) {
         return false;
      }
      int index = substituents.size();
      while (--index >= 0) {
         Substituent sub = (Substituent)substituents.get(index);
         if (!sub.isDetached() && (sub.root < 0 && sub.root != -899 || sub.extraLocant != null)) {
            return true;
         }
      }
      return false;
   }

   boolean needsSubstituentLocants() {
      // Either reason forces locants: such substituents, or the parent itself needing them.
      if (hasAlwaysLocatedSubstituents()) {
         return true;
      }
      return part.needsLocants();
   }

   public void findSuffixGroup(Molecule original, IntVector detachedGroups, ArrayList parts) {
      // Picks the principal suffix among the characteristic groups in parts. Pass one finds the
      // lowest positive suffixJuniority and counts ties in endingCount; for juniorities 5, 3, 3 it
      // ends with maxJuniority 3 and endingCount 2, in any scan order. While ionic suffixes exist,
      // only charged parts take part in that first pass. Nothing is done here when an ending is
      // already set or the parent cannot take a suffix.
      int maxJuniority = Integer.MAX_VALUE;
      if (ending == null && part.canHaveSuffix()) {
         int index = parts.size();
         while (--index >= 0) {
            Part generalPart = (Part)parts.get(index);
            if (generalPart == null) {
               continue;
            }
            if (suffixes.size() > 0 && !generalPart.hasCharge()) {
               continue;
            }
            int juniority = generalPart.suffixJuniority();
            if (juniority > 0 && juniority <= maxJuniority) {
               if (juniority < maxJuniority) {
                  endingCount = 1;
               } else {
                  endingCount++;
               }
               maxJuniority = juniority;
            }
         }

         index = parts.size();
         // Pass two collects every part with the winning juniority; if no positive juniority was
         // found, maxJuniority is still Integer.MAX_VALUE and nothing is collected.
         while (--index >= 0) {
            Part generalPart = (Part)parts.get(index);
            if (generalPart == null) {
               continue;
            }
            if (generalPart.suffixJuniority() != maxJuniority) {
               continue;
            }

            // The cast assumes that only characteristic groups report this juniority.
            CharacteristicGroup part = (CharacteristicGroup)generalPart;

            if (suffixGroups == null) {
               suffixGroups = new ArrayList<CharacteristicGroup>();
            }
            suffixGroups.add(part);
            GroupMatch.setOwners(part.atoms, this.part);

            // With at most two suffix groups the flag is cleared and the group is left as it is.
            // With more, a group that has an alternate root has its detachedGroups slot set to
            // that atom's position in the parent chain, so this.part must be a Chain in that case.
            if (part.eatCarbon) {
               if (endingCount <= 2) {
                  part.eatCarbon = false;
                  continue;
               }
               if (part.alternateRoot != null) {
                  detachedGroups.set(index, Util.indexOf(part.alternateRoot, ((Chain)this.part).originalChain));
               }
            }
         }

      }

      // Runs even when an ending was already set, so the non-suffix groups in parts are rewritten
      // in every case.
      rewriteSystematicSubstituents(detachedGroups, parts);
      rewriteSuffix(); //e.g. benzenamine -> aniline
   }


   void findSuffixGroup() {
      // The second form works on substituents already attached to this part rather than on a list
      // of parts.
      if (substituents == null) {
         return;
      }
      if (!part.canHaveSuffix()) {
         return;
      }

      int maxJuniority = Integer.MAX_VALUE;
      // Same selection as in the parts-based form: lowest positive juniority, ties counted in
      // endingCount, uncharged groups skipped while ionic suffixes exist.
      for (Substituent sub : (ArrayList<Substituent>)substituents) {
         Part generalPart = sub.part;
         if (suffixes.size() > 0 && !generalPart.hasCharge()) {
            continue;
         }
         int juniority = generalPart.suffixJuniority();
         if (juniority > 0 && juniority <= maxJuniority) {
            if (juniority < maxJuniority) {
               endingCount = 1;
            } else {
               endingCount++;
            }
            maxJuniority = juniority;
         }
      }

      IntVector suffixRoots = null;
      int index = substituents.size();
      // Scanning from the end lets matching substituents be removed without shifting the indexes
      // still to be visited.
      while (--index >= 0) {
         Substituent sub = (Substituent)substituents.get(index);
         Part generalPart = sub.part;
         if (generalPart.suffixJuniority() != maxJuniority) {
            continue;
         }
         substituents.remove(index);

         CharacteristicGroup part = (CharacteristicGroup)generalPart;

         if (suffixGroups == null) {
            suffixGroups = new ArrayList<CharacteristicGroup>();
         }
         suffixGroups.add(part);
         GroupMatch.setOwners(part.atoms, this.part);

         // The prime count is the number of earlier chosen groups on the same root; two groups on
         // root 4 give 0 for the first and 1 for the second.
         addSuffixSubstituents(part, sub.root, (suffixRoots == null) ? 0 : suffixRoots.count(sub.root));
         if (sub.hasRoot) {
            if (suffixRoots == null) {
               suffixRoots = new IntVector();
            }
            suffixRoots.add(sub.root);
         }
      }

      // The ending is registered and suffixLocants set only if at least one chosen substituent had
      // a root; otherwise both stay untouched.
      if (suffixRoots != null) {
         registerSuffix();
         suffixLocants = suffixRoots.toArray();
      }
   }

   private void addSuffixSubstituents(CharacteristicGroup part, int groupLocant, int primeCount) {
      // Carries the group's own stereo information over to the parent: the radical's chirality as
      // a stereocentre without a position, and any E/Z bond of the group as a pair headed by EZ.
      addChiralAtom(Chem.getChirality(part.radical));
      if (part.ezBond != null) {
         addBond(2, EZ, Canonicalizer.getStereo(part.ezBond.getAtom1(), part.ezBond.getAtom2()));
      }
      if (part.substituents == null) {
         return;
      }
      int index = part.substituents.length;
      while (--index >= 0) {
         // Each non-hydrogen substituent of the group is re-attached to this parent and its slot
         // in the group's array is cleared. Its locant comes from the root's extra label, else the
         // element symbol when the suffix is located, else Part.heteroLocant.
         Part substituent = part.substituents[index];
         if (substituent.isHydrogen()) {
            continue;
         }
         part.substituents[index] = null;
         String extraLocant = substituent.root.getExtraLabel();
         if (extraLocant == null && !hasUnlocatedSuffix()) {
            extraLocant = substituent.root.getSymbol();
         }
         String prefix = null;
         int locant;
         if (extraLocant == null) {
            locant = Part.heteroLocant(substituent.root);
         } else {
            // With one suffix group the extra locant is turned into a group locant directly. With
            // several, the substituent takes the suffix group's locant and keeps the extra locant
            // as a text prefix, primed by primeCount.
            if (endingCount == 1) {
               locant = Util.groupLocant(extraLocant);
            } else {
               locant = groupLocant;
               prefix = extraLocant;
               // The single-space marker is never primed; it stands for a detached substituent,
               // which addSubstituent recognises by reference.
               if (extraLocant != " ") {
                  prefix += Util.primes(primeCount);
               }
            }
         }
         addSubstituent(true, locant, prefix, substituent);
         indirectSubstituents++;
      }
   }

   void rewriteSystematicSubstituents(IntVector detachedGroups, ArrayList parts) {
      // Each characteristic group that is not the chosen suffix, has a group and has no prefix
      // name of its own is replaced by an Acyclic branch from its root and radical, after the
      // extra labels on its atoms are cleared.
      int index = parts.size();
      while (--index >= 0) {
         if (!(parts.get(index) instanceof CharacteristicGroup)) {
            continue;
         }
         CharacteristicGroup part = (CharacteristicGroup)parts.get(index);
         if (isSuffix(part) || part.group == null || part.prefixName != null) {
            continue;
         }
         for (int i = part.atoms.length; --i >=0; ) {
            part.atoms[i].clearExtraLabel();
         }
         // Without an alternate root the group is swapped for one branch in place, so indexes stay
         // aligned with detachedGroups.
         if (part.alternateRoot == null) {
            parts.set(index, new Acyclic(part.originalMolecule, null, part.root, part.radical,
                  NamingCentral.topologyAnalyser).branch());
         } else {
            // With an alternate root the group is removed and one branch is appended per ligand of
            // its root other than the alternate root, each with the same detached root. The
            // appended entries lie beyond the current index, so the backward scan does not visit
            // them again.
            int detachedRoot = detachedGroups.remove(index);
            parts.remove(index);
            for (int i = part.root.getBondCount(); --i >=0; ) {
               MolAtom atom = part.root.getLigand(i);
               if (atom == part.alternateRoot) {
                  continue;
               }
               Part spiroHalf = new Acyclic(part.originalMolecule, null, part.root, atom, NamingCentral.topologyAnalyser).branch();
               detachedGroups.add(detachedRoot);
               parts.add(spiroHalf);
            }
         }
      }
   }

   boolean isSuffix(CharacteristicGroup part) {
      // Compares juniority only, so any group ranked like the chosen suffix counts as a suffix,
      // even if it was not collected.
      return suffixGroups != null && suffixGroupsJuniority() == part.suffixJuniority();
   }

   void addSubstituents(int[] numbers, Part[] substituents) {
      // Splits incoming substituents: those ranked like the chosen suffix become suffix
      // substituents, and the others become ordinary prefixes with their root's extra label as
      // extra locant. With numbers null, suffix substituents get root -1 and prefixes get the
      // sentinel -899.
      int juniority = Integer.MAX_VALUE;
      IntVector suffixRoots = null;
      if (suffixGroups != null) {
         juniority = suffixGroupsJuniority();
         if (numbers != null) {
            suffixRoots = new IntVector();
         }
      }

      int index = substituents.length;
      while (--index >= 0) {
         Part substituent = substituents[index];
         if (substituent == null) {
            continue;
         }
         if (substituent.suffixJuniority() == juniority) {
            // suffixRoots is null when numbers is null, so the prime count is 0 without indexing
            // numbers.
            addSuffixSubstituents((CharacteristicGroup)substituent, (numbers == null) ? -1 : numbers[index], (suffixRoots == null) ? 0 : suffixRoots.count(numbers[index]));
            if (suffixRoots != null) {
               suffixRoots.add(numbers[index]);
            }
         } else {
            String prefix = (substituent.root == null) ? null : substituent.root.getExtraLabel();
            addSubstituent(true, (numbers == null) ? -899 : numbers[index], prefix, substituent);
         }
      }

      // registerSuffix and addSuffixPrefix read suffixGroup(0) and endingCount, so findSuffixGroup
      // must have run first.
      if (suffixGroups != null) {
         registerSuffix();
         addSuffixPrefix();
      }
      if (suffixRoots != null && suffixRoots.size() > 0) {
         suffixLocants = suffixRoots.toArray();
      }
      part.resetPrefixName();
   }

   private boolean hasGeminal(Part[] substituents, int juniority, int[] numbers) {
      // Reports whether two substituents of the given juniority share a number, scanning from the
      // end and stopping at the first repeat.
      if (substituents.length < 2) {
         return false;
      }
      IntVector locants = new IntVector();
      int index = substituents.length;
      while (--index >= 0) {
         Part part = substituents[index];
         if (part == null || part.suffixJuniority() != juniority) {
            continue;
         }
         int position = locants.indexOf(numbers[index]);
         if (position != -1) {
            return true;
         }
         locants.add(numbers[index]);
      }
      return false;
   }

   void addSubstituent(int root, Part substituent) {
      addSubstituent(true, root, null, substituent);
   }

   void addPrefix(final String prefix) {
      // Wraps a ready-made prefix string in an anonymous Part with no atom. Root 0 and regular
      // false stay non-regular in addSubstituent: (false | 0 < 0) & true is false, and the later
      // AND leaves it false.
      addSubstituent(false, 0, null, new Part((MolAtom)null) {
         @Override
         String getName() {
            return prefix;
         }
      });
   }

   private void addSubstituent(boolean regular, int root, String extraLocant, Part substituent) {
      // An isotopic hydrogen is turned into an isotope entry at the root and does not become a
      // prefix; ordinary hydrogen falls through and is added as a substituent.
      if (substituent.isHydrogen()) { //isotopic hydrogen is recorded as an isotope
         int massno = substituent.getAtom(0).getMassno();
         if (massno != 0) {
            addIsotope(root, 1, massno);
            return;
         }
      }
      substituent.setParent(part);
      // Root -900 marks a detached substituent by giving it the single-space extra locant. Root
      // -899 is replaced by the group locant that its extra locant maps to, when there is one. For
      // any other root, a negative value makes the substituent regular, except -899.
      if (root == -900) {
         extraLocant = " ";
      } else if (root == -899 && Util.groupLocant(extraLocant) != null) {
         root = Util.groupLocant(extraLocant);
      } else {
         regular = (regular | root < 0) & root != -899;
      }
      // A substituent without a real root that carries the space marker is never regular.
      regular &= (root >= 0 || extraLocant != " ");
      if (substituents == null) {
         substituents = new ArrayList();
      }
      substituents.add(new Substituent(substituent, this, root, regular, extraLocant));
      // The parent's cached prefix name is reset because the substituent list changed.
      part.resetPrefixName();
   }

   List getSubstituents() {
      if (substituents == null) {
         return Collections.EMPTY_LIST;
      }
      // The rewrite may remove entries or null the list, hence the second null check.
      rewriteSubstituents();
      if (substituents == null) {
         return Collections.EMPTY_LIST;
      }
      // Sorting the stored list in place, not a copy, keeps substituent(i) matching the i-th
      // returned name; printSubstituents and sortExtraLocants rely on that.
      Substituent.sort(substituents);
      ArrayList result = new ArrayList(substituents.size());
      for (int i = 0; i < substituents.size(); i++) {
         result.add(substituent(i).getName());
      }
      return result;
   }

   private void rewriteSuffix() {
      // Only a single amine suffix on benzene is rewritten; the group charge picks the retained
      // name, and any other charge leaves retainedNameAndSuffix unset.
      if (suffixGroups == null) {
         return;
      }

      //benzenamine -> aniline
      if (endingCount == 1 && part.isBenzene() && suffixGroup(0).isAmine()) {
         SimpleGroup amine = (SimpleGroup) suffixGroup(0);
         if (amine.getGroupCharge() == 0) {
            retainedNameAndSuffix = "aniline";
         } else if (amine.getGroupCharge() == 1) {
            retainedNameAndSuffix = "anilinium";
         } else if (amine.getGroupCharge() == -1) {
            retainedNameAndSuffix = "anilinide";
         }
      }
   }

   private void rewriteSubstituents() {
      // A benzene with methoxy as its only prefix and no suffix or ending gets a full retained
      // name, which printPrefix prints instead of everything else.
      if (suffixGroups == null && ending == null) {
         if (part.isBenzene() && substituents != null && substituents.size() == 1 && ((Substituent)substituents.get(0)).getName().equals("methoxy")) {
            fullRetainedName = "anisole";
         }
      }

      rewriteChainSubstituents();
      removeIndirectSubstituents();
      findSubstituentsNamedAsSuffixes();
      // An emptied list is turned back into null, so every later null check treats it as having no
      // substituents.
      if (substituents != null && substituents.size() == 0) {
         substituents = null;
      }
   }

   private void rewriteChainSubstituents() {
      // Only chains take part; a suffix group printed at one place at most absorbs each oxo prefix
      // on its own root into an "oyl…" ending built from the group name.
      if (!(part instanceof Chain)) {
         return;
      }

      if (suffixGroups != null && (suffixLocants == null || suffixLocants.length <= 1)) {
         for (Iterator it = substituents.iterator(); it.hasNext(); ) {
            Substituent sub = (Substituent)it.next();
            if (sub.part.root == suffixGroup(0).root && sub.getName() == "oxo") { //not necessarily only one oxo
               it.remove();
               setEnding("oyl" + suffixGroup(0).getName());
            }
         }
      }
   }

   private void removeIndirectSubstituents() {
      // Two passes: each substituent's part first marks entries in the full list through
      // removeSubstituents, and only afterwards are marked entries removed, so no index shifts
      // while parts are still inspecting the list.
      int index = substituents.size();
      while (--index >= 0) {
         substituent(index).part.removeSubstituents(substituents);
      }
      index = substituents.size();
      while (--index >= 0) {
         if (substituent(index).toRemove) {
            substituents.remove(index);
         }
      }
   }

   private void findSubstituentsNamedAsSuffixes() {
      // Applies only without suffix groups, to a chain named with the ending "yl" whose radical
      // atom is carbon.
      if (suffixGroups != null) {
         return;
      }
      if (ending == "yl" && part instanceof Chain && part.radical.getAtno() == 6) {
         // Substituent roots are atom indices in the original molecule, so the radical is looked
         // up there to find prefixes on the carbonyl carbon.
         int carbonylCarbon = part.originalMolecule.indexOf(part.radical);
         int index = substituents.size();
         while (--index >= 0) {
            Substituent sub = substituent(index);
            if (sub.root == carbonylCarbon) {
               String prefix = sub.getName();
               String newEnding = null;
               // The prefix on that carbon is folded into the ending: oxo gives "oyl", imino gives
               // "imidoyl", and so on. The prefix is removed and the locant dropped. The scan goes
               // on after a match, so a later match would replace the ending.
               if (prefix.equals("oxo")) {
                  newEnding = "oyl";
               } else if (prefix.equals("sulfanylidene")) {
                  newEnding = "thioyl";
               } else if (prefix.equals("imino")) {
                  newEnding = "imidoyl";
               } else if (prefix.equals("hydrazinylidene")) {
                  newEnding = "hydrazonoyl";
               } else if (prefix.equals("selanylidene")) {
                  newEnding = "selenoyl";
               } else if (prefix.equals("telluranylidene")) {
                  newEnding = "telluroyl";
               }
               if (newEnding != null) {
                  substituents.remove(index);
                  ending = newEnding;
                  omitSuffixLocant = true; //"2-oyl" -> "oyl"
               }
            }
         }
      }
   }

   static String preSuffix(String suffix) {
      // Returns the leading parenthesized part including its closing bracket, for example "(x)"
      // from "(x)yz"; null when the text does not start with "(" or has no ")".
      if (!suffix.startsWith("(")) {
         return null;
      }
      int pos = suffix.indexOf(')', 1);
      if (pos == -1) {
         return null;
      }
      return suffix.substring(0, pos + 1);
   }

   void registerSuffix() {
      // Builds the ending from the first suffix group's suffix name, keeping any parenthesized
      // pre-suffix in front of the rewritten base.
      String suffix = suffixGroup(0).getSuffixName();
      String prefix = preSuffix(suffix); //parenthesized part in front of the suffix
      String baseName = (prefix == null) ? suffix : suffix.substring(prefix.length());
      // On a carbon chain with at most two suffix groups, the carbon of a carb… suffix belongs to
      // the chain, so the "carb(o)" part is dropped, for example "carboxylic acid" becomes "oic
      // acid".
      if (canRemoveCarboFromSuffix() && baseName.startsWith("carb")) {//carb* groups
         // Interning makes the == comparisons below match, since Java string literals are
         // interned.
         baseName = baseName.intern();
         if (baseName == "carboxylic acid") {
            baseName = "oic acid";
         } else if (baseName == "carboxylic acidium") {
            baseName = "oic acidium";
         } else if (baseName == "carboxylate") {
            baseName = "oate";
         } else if (baseName == "carbaldehyde") {
            baseName = "al";
         } else if (baseName == "carbothialdehyde" || baseName == "carboselenaldehyde" || baseName == "carbotelluraldehyde") {
            // Cuts "carbo" and "aldehyde"; for "carbothialdehyde" (16 characters) substring(5, 10)
            // is "thial".
            baseName = baseName.substring(5, baseName.length() - 6);
         } else if (baseName == "carboximidic acid") {
            baseName = "imidic acid";
         } else if (baseName == "carbohydrazonic acid") {
            baseName = "hydrazonic acid";
         } else if (baseName == "carboperoxoic acid") {
            baseName = "peroxoic acid";
         } else if (baseName == "carbothioic S-acid") {
            baseName = "thioic S-acid";
         } else if (baseName == "carbothioic O-acid") {
            baseName = "thioic O-acid";
         } else if (baseName == "carboselenothioic S-acid") {
            baseName = "selenothioic S-acid";
         } else if (baseName == "carbodithioic acid") {
            baseName = "dithioic acid";
         } else  if (baseName == "carboimidothioic acid") {
            baseName = "imidothioic acid";
         } else if (baseName == "carboxamide") {
            baseName = "amide";
         } else if (baseName == "carboxamidium") {
            baseName = "amidium";
         } else if (baseName == "carboxamidylium") {
            baseName = "amidylium";
         } else if (baseName == "carboximidamide") {
            baseName = "imidamide";
         } else if (baseName.startsWith("carbo") && (baseName.endsWith("acid")
            || baseName.endsWith("amide") || baseName.endsWith("hydrazide")
            || baseName.endsWith("oate") || baseName.startsWith("carbonitril"))
            ) {
            // Catch-all for other carbo… acids, amides, hydrazides, esters and nitriles:
            // "carbonitrile" becomes "nitrile".
            baseName = baseName.substring("carbo".length());
         } else if (baseName.startsWith("carbonyl") && baseName.endsWith("ide")) { //e.g. tetrahydro-1H-indole-2,5-dicarbonyl dichloride
            // Keeps "yl…" and prefixes "o": "carbonyl dichloride" becomes "oyl dichloride".
            baseName = 'o' + baseName.substring(6);
         }
      }
      // Ending locant -1 means that compareRadicalLocants ignores this ending and the suffix
      // locants are used instead.
      setEnding(-1, (prefix == null) ? baseName : prefix + baseName);
   }

   private boolean canRemoveCarboFromSuffix() {
      // More than two suffix groups, or a non-chain parent, keep the full "carbo" form.
      if (endingCount > 2 || !(part instanceof Chain)) {
         return false;
      }
      MolAtom[] chain = ((Chain)part).originalChain;
      for (int i = chain.length; --i >= 0; ) {
         if (chain[i].getAtno() == 6) {
            return true;
         }
      }
      return false;
   }

   private void addSuffixPrefix() {
      // The suffix prefix comes from the first suffix group's group definition; without one
      // nothing is added.
      String prefix = (suffixGroup(0).group == null) ? null : suffixGroup(0).group.suffixPrefix;
      if (prefix == null) {
         return;
      }
      // A single suffix group uses the prefix as written.
      if (endingCount == 1) {
         suffixPrefix = prefix;
         return;
      }
      String locant = null;
      // For several suffix groups an "N-" prefix is expanded into one primed N per group, N
      // followed by Util.primes(i) for i from 0 to endingCount - 1, then the multiplier and the
      // rest of the prefix.
      if (prefix.startsWith("N-")) { //"N" gets primes in "N,N'-..." for multiple suffixes
         locant = "N";
         prefix = prefix.substring(2);
      }
      StringBuffer buf = new StringBuffer();
      if (locant != null) {
         for (int i = 0; i < endingCount; i++) {
            if (i > 0) {
               buf.append(',');
            }
            buf.append(locant).append(Util.primes(i));
         }
         buf.append('-');
      }

      buf.append(Chem.diMultiplier(endingCount)).append(prefix);
      suffixPrefix = buf.toString();
   }

   void sortMultipleSubstituents(int[] locants) {
      // For each run of identical names it sorts the matching slice of locants, so the order
      // within a run does not affect the comparison; names methyl, methyl, oxo with locants 5, 2,
      // 3 give 2, 5, 3.
      List names = getSubstituents();
      int from = 0;
      while (from < names.size()) {
         String name = (String)names.get(from);
         int to = from;
         while (++to < names.size() && name.equals(names.get(to))) {
            //skip identical names
         }
         Arrays.sort(locants, from, to);
         from = to;
      }
   }

   /**
    * The plain comparison has no biphenyl locants.
    */
   @Override
   int compare(int[] numbers1, int[] numbers2) {
      return compare(numbers1, null, numbers2, null);
   }

   int compare(int[] locants1, int[] biphenylLocants1, int[] locants2, int[] biphenylLocants2) {
      // Runs the criteria in order and returns the first non-zero result: indicated hydrogen (when
      // saturated atoms are ranked first), ending locant, ionic suffix atoms, suffix-group
      // locants, bond counts and positions, double bonds, saturation, substituents, isotopes,
      // stereo descriptors, and saturation again when it was not ranked first.
      if (saturatedAtoms == null) {
         saturatedAtoms = Util.flatten(saturatedAtomGroups);
      }

      int[] h1 = Util.locants(locants1, biphenylLocants1, saturatedAtoms);
      int[] h2 = Util.locants(locants2, biphenylLocants2, saturatedAtoms);

      if (Options.minimizeSaturatedAtomsFirst) {
         int result = compareIndicatedHydrogen(h1, h2);
         if (result != 0) {
            return result;
         }
      }

      int result = compareRadicalLocants(locants1, biphenylLocants1, locants2, biphenylLocants2);
      if (result != 0) {
         return result;
      }

      if (!suffixes.isEmpty()) {
         // Ionic suffix atoms are compared first as sets and then point by point, with ylium and
         // uide atoms placed first.
         int[] map = getSuffixAtomsInLocantPriorityOrder();
         int[] l1 = getLocants(locants1, biphenylLocants1, map);
         int[] l2 = getLocants(locants2, biphenylLocants2, map);
         result = Util.setComparison(l1, l2);
         if (result != 0) {
            return result;
         }
         result = Util.pointToPointComparison(l1, l2);
         if (result != 0) {
            return result;
         }
      }

      result = compareSuffixLocants(locants1, biphenylLocants1, locants2, biphenylLocants2);
      if (result != 0) {
         return result;
      }

      // Element 0 of these arrays starts as the non-consecutive bond counter, which position()
      // decrements. Since it is zero or negative while the packed positions of non-negative
      // locants are not, it stays first after sorting. Negating gives count1 - count2; with 1 and
      // 0 non-consecutive bonds the result is 1.
      long[] p1 = getPositions(locants1, biphenylLocants1);
      long[] p2 = getPositions(locants2, biphenylLocants2);

      result = (int)-p1[0] + (int)p2[0]; //first element counts non-consecutive bonds
      if (result != 0) {
         return result;
      }

      result = Util.setComparison(p1, p2);
      if (result != 0) {
         return result;
      }

      // Double bonds alone are compared next, so the lower set among double bonds decides when all
      // multiple bonds tie.
      p1 = getPositions2(locants1, biphenylLocants1);
      p2 = getPositions2(locants2, biphenylLocants2);

      result = Util.setComparison(p1, p2);
      if (result != 0) {
         return result;
      }

      if (Options.minimizeSaturatedAtomsFirst) {
         result = Util.setComparison(h1, h2);
         if (result != 0) {
            return result;
         }
         if (biphenylLocants1 != null) {
            result = Util.setComparison(Util.apply(biphenylLocants1, saturatedAtoms), Util.apply(biphenylLocants2, saturatedAtoms));
            if (result != 0) {
               return result;
            }
         }
      }

      // Called for its side effect: rewriting and sorting the substituents so the roots below line
      // up with the printed names.
      getSubstituents();
      if (substituents != null) {
         int[] numberedSubtituentRoots = Substituent.getSortedRoots(substituents);
         int[] roots1 = Util.locants(locants1, biphenylLocants1, numberedSubtituentRoots);
         int[] roots2 = Util.locants(locants2, biphenylLocants2, numberedSubtituentRoots);

         result = Util.orderedComparison(roots1, roots2);
         if (result != 0) {
            return result;
         }

         // The locants are made order-independent within runs of identical names before the
         // point-by-point comparison.
         sortMultipleSubstituents(roots1);
         sortMultipleSubstituents(roots2);
         result = Util.pointToPointComparison(roots1, roots2);
         if (result != 0) {
            return result;
         }

         //e.g. 3-methyl-2-(methylmercapto)-butane vs 2-methyl-3-(methylmercapto)-butane
         //thio and non-thio prefixes at same locants
         result = Util.alphabeticalPointToPointComparison(sortExtraLocants(roots1, locants1), sortExtraLocants(roots2, locants2));
         if (result != 0) {
            return result;
         }
      }

      if (isotopes != null) {
         int[] isotopeLocants = getAllIstopeLocants();
         int[] roots1 = Util.locants(locants1, biphenylLocants1, isotopeLocants);
         int[] roots2 = Util.locants(locants2, biphenylLocants2, isotopeLocants);

         result = Util.orderedComparison(roots1, roots2);
         if (result != 0) {
            return result;
         }

         // The isotope order is switched to locant mode (element number, then mass, both
         // descending), the locants are compared, and the default order is restored in finally, so
         // addIsotope's binary search still works after an early return or an exception.
         Isotope.sortForLocants = true;
         try {
            Collections.sort(isotopes);
            roots1 = getAllIstopeLocants(locants1, biphenylLocants1);
            roots2 = getAllIstopeLocants(locants2, biphenylLocants2);

            result = Util.pointToPointComparison(roots1, roots2);
            if (result != 0) {
               return result;
            }
         } finally {
            Isotope.sortForLocants = false;
            Collections.sort(isotopes);
         }
      }

      int[][] stereos1 = getStereoDescriptors(locants1, biphenylLocants1);
      int[][] stereos2 = getStereoDescriptors(locants2, biphenylLocants2);

      // Index 0 holds the sorted descriptor locants and index 1 the matching descriptor codes.
      int[] s1 = stereos1[0];
      int[] s2 = stereos2[0];
      int[] e1 = stereos1[1];
      int[] e2 = stereos2[1];

      result = Util.pointToPointComparison(s1, s2);
      if (result != 0) {
         return result;
      }

      result = Util.pointToPointComparison(e1, e2);
      if (result != 0) {
         return result;
      }

      // When saturation is not ranked first, it is the last criterion, after stereo.
      if (!Options.minimizeSaturatedAtomsFirst) {
         result = compareIndicatedHydrogen(h1, h2);
         if (result != 0) {
            return result;
         }
         result = Util.setComparison(h1, h2);
         if (result != 0) {
            return result;
         }
         if (biphenylLocants1 != null) {
            result = Util.setComparison(Util.apply(biphenylLocants1, saturatedAtoms), Util.apply(biphenylLocants2, saturatedAtoms));
            if (result != 0) {
               return result;
            }
         }
      }

      return 0;
   }

   private int[] getSuffixAtomsInLocantPriorityOrder() {
      // The list is scanned from the end; ylium and uide atoms are inserted at the front, which
      // also reverses their order among themselves, and all other atoms are appended after them.
      IntVector suffixAtoms = new IntVector();
      int index = suffixes.size();
      while (--index >= 0) {
         Suffix suffix = (Suffix)suffixes.get(index);
         if (suffix.suffix == "ylium" || suffix.suffix == "uide") {
            suffixAtoms.add(0, suffix.atom);
         } else {
            suffixAtoms.add(suffix.atom);
         }
      }
      return suffixAtoms.toArray();
   }

   private int compareIndicatedHydrogen(int[] h1, int[] h2) {
      // Sorts h1 and h2 in place, so callers' later set comparisons see them sorted. With an odd
      // count, h1 [4, 2, 6] and h2 [3, 5, 1] give 2 - 1 = 1; an even count gives 0.
      if (saturatedAtoms.length % 2 == 1) { //odd count: the lowest atom gets the indicated hydrogen
         Arrays.sort(h1);
         Arrays.sort(h2);
         return h1[0] - h2[0];
      }
      return 0;
   }

   private int compareRadicalLocants(int[] locants1, int[] biphenylLocants1, int[] locants2, int[] biphenylLocants2) {
      // An absent ending or a negative ending locant leaves this criterion neutral.
      if (ending == null || endingLocant < 0) {
         return 0;
      }
      return (Util.locant(endingLocant, locants1, biphenylLocants1) - Util.locant(endingLocant, locants2, biphenylLocants2));
   }

   private int compareSuffixLocants(int[] locants1, int[] biphenylLocants1, int[] locants2, int[] biphenylLocants2) {
      // Compares the translated suffix-group roots as sets; it is neutral until suffixLocants has
      // been set.
      if (suffixGroups == null || suffixLocants == null) {
         return 0;
      }
      return Util.setComparison(Util.locants(locants1, biphenylLocants1, suffixLocants), Util.locants(locants2, biphenylLocants2, suffixLocants));
   }

   List sortExtraLocants(int[] substituentRoots, int[] locants) {
      // For each non-negative root locant, collects the extra locants of every substituent whose
      // numbering entry equals that number. This yields lists comparable alphabetically when the
      // numeric locants tie.
      ArrayList locantStrings = new ArrayList();
      for (int i = 0; i < substituentRoots.length; i++) {
         int locant = substituentRoots[i];
         if (locant < 0) {
            continue;
         }
         int number = Util.getNumber(locant);
         int index = substituents.size();
         while (--index >= 0) {
            Substituent sub = substituent(index);
            if (sub.root >= 0 && locants[sub.root] == number) {
               locantStrings.add(sub.extraLocant);
            }
         }
      }
      return locantStrings;
   }

   long[] getPositions2(int[] locants, int[] biphenylLocants) {
      // Double bonds only, without stereo, and without the counter slot that getAllPositions adds.
      return getPositions(bonds2, locants, biphenylLocants, false);
   }

   long[] getPositions(int[] locants, int[] biphenylLocants) {
      // Double and triple bonds together, with the non-consecutive counter in slot 0.
      return getAllPositions(bonds2, bonds3, locants, biphenylLocants);
   }

   void analyseSaturatedAtoms(int[] locants, int[] biphenylLocants) {
      // Rebuilt on every call, so repeated printing does not pile up locants.
      hydro = new IntVector();
      indicated = new IntVector();
      if (saturatedAtomGroups.size() == 0) {
         return;
      }
      for (int[] group : (ArrayList<int[]>)saturatedAtomGroups) {
         // Each group is translated and sorted. A group of three atoms at locants 4, 1, 2 becomes
         // 1, 2, 4: 1H as indicated hydrogen and 2, 4 as hydro. A group of two at 5, 6 gives hydro
         // 5, 6. A single atom only gives indicated hydrogen, since hydro needs more than one.
         int[] saturatedAtoms = group;
         int[] h = Util.locants(locants, biphenylLocants, saturatedAtoms);
         Arrays.sort(h);
         // For parents without hydro prefixes in an unsaturated molecule, the first group's atoms
         // all become indicated hydrogen and later groups are skipped.
         if (part.noHydro() && !SaturationAnalyser.isSaturated(part.originalMolecule)) {
            for (int i = 0; i < h.length; i++) {
               addIndicatedHydrogen(h[i]);
            }
            break;
         }
         int startIndex = saturatedAtoms.length % 2; // 0 or 1
         if (h.length > 1) {
            for (int i = startIndex; i < h.length; i++) {
               addHydro(h[i]);
            }
         }
         if (startIndex == 1) {
            addIndicatedHydrogen(h[0]);
         }
      }
   }

   boolean printPrefix(int[] locants, int[] biphenylLocants, StringBuffer buffer) {
      // Returns true when the text written here already ends the name: a full retained name, a
      // hydrogen parent after its isotope block, or a retained name with suffix.
      if (fullRetainedName != null) {
         buffer.append(fullRetainedName);
         return true;
      }

      if (suffixPrefix != null) {
         // The start offset is kept so appendSuffixLocant can later insert the suffix locants in
         // front of this prefix.
         suffixPrefixStart = buffer.length();
         buffer.append(suffixPrefix);
      }

      StringBuffer afterSub = new StringBuffer();
      String prefix = null;
      // The group prefix and inline stereo descriptors are not written directly but handed to
      // printSubstituents, which inserts them before the first non-detached substituent, or at the
      // end when there is none.
      if (suffixGroups != null) {
         prefix = suffixGroup(0).getPrefix();
      } else if (part instanceof CharacteristicGroup) {
         prefix = ((CharacteristicGroup)part).getPrefix();
      }
      if (prefix != null) {
         afterSub.append(prefix);
      }
      StringBuffer stereoDescriptors = new StringBuffer();
      // printStereoDescriptors returns true when no descriptor got a locant; such descriptors are
      // held in toPrintBefore for getFullName instead of being written here.
      if (printStereoDescriptors(locants, biphenylLocants, stereoDescriptors) && stereoDescriptors.length() > 0) {
         this.toPrintBefore = stereoDescriptors.toString();
      } else {
         afterSub.append(stereoDescriptors);
      }
      printSubstituents(locants, biphenylLocants, afterSub.toString(), buffer);

      // Must run before hydro and indicated are read, because it creates both.
      analyseSaturatedAtoms(locants, biphenylLocants);

      if (hydro.size() > 0) {
         int hyd = hydro.size();
         // The hydro locants are left out for a fully saturated molecule, while the multiplied
         // "hydro" word is still written.
         if (!SaturationAnalyser.isSaturated(part.originalMolecule)) {
            Util.appendDash(buffer);
            hydro.sort();
            int[] locs = hydro.toArray();
            for (int i = 0; i < hyd; i++) {
               if (i > 0) {
                  buffer.append(',');
               }
               buffer.append(Util.locant(locs[i]));
            }
            buffer.append('-');
         }
         buffer.append(Chem.diMultiplier(hyd)).append("hydro");
      }

      // A hydrogen parent stops after its isotope block, so its indicated hydrogen and retained
      // name are not written.
      if (printIsotopes(locants, biphenylLocants, buffer)) {
         return true;
      }

      if (indicated.size() > 0) {
         Util.appendDash(buffer);
         int[] locs = indicated.toArray();
         for (int i = 0; i < locs.length; i++) {
            if (i > 0) {
               buffer.append(',');
            }
            buffer.append(Util.locant(locs[i])).append('H');
         }
         buffer.append('-');
      }

      if (retainedNameAndSuffix == null) {
         return false;
      }
      buffer.append(retainedNameAndSuffix);
      return true;
   }

   boolean printIsotopes(int[] locants, int[] biphenylLocants, StringBuffer buffer) {
      // Writes all isotopes inside one pair of parentheses, in list order, separated by commas.
      if (isotopes == null) {
         return false;
      }
      buffer.append('(');
      boolean isotopePrintedAlone = true;
      for (Isotope isotope : isotopes) {
         if (isotopePrintedAlone) {
            isotopePrintedAlone = false;
         } else {
            buffer.append(',');
         }
         // Locants are printed only when numbering is available and the parent says these locants
         // are needed; they are sorted first.
         if (locants != null) {
            int[] locants2 = Util.locants(locants, biphenylLocants, isotope.locations.toArray());
            if (part.needsLocants(locants2, isotope.atno == 1)) {
               Arrays.sort(locants2);
               Util.printLocants(locants2, buffer);
               buffer.append('-');
            }
         }
         buffer.append(isotope);
         // A subscript count follows when the isotope sits at several places, when it is hydrogen
         // on an atom with more than one H, or when the characteristic group holds several atoms
         // of that element.
         if (isotope.locations.size() > 1 ||
             (isotope.atno == 1 && hasSeveralH(isotope.locations.get(0))) ||
              (part instanceof CharacteristicGroup && ((CharacteristicGroup)part).hasSeveral(isotope.atno))) {
            buffer.append(Util.unicodeSubscriptNumber(isotope.locations.size()));
         }
      }
      buffer.append(')');
      return part.isHydrogen();
   }

   private boolean hasSeveralH(int location) {
      // The hydrogen count is taken from the atom in the original molecule, not from the part's
      // copy.
      if (location < 0 || part.originalMolecule == null) {
         return false;
      }
      return Chem.getHCount(SubmoleculeBuilder.originalAtom(part.getAtom(location))) > 1;
   }

   private int[][] getStereoDescriptors(int[] locants, int[] biphenylLocants) {
      // Builds two parallel arrays ordered by locant: sorted insertion returns the slot, and the
      // code is inserted at the same slot. Stereocentres come first, then stereo bonds, so bonds
      // are placed among them by locant.
      IntVector locants1 = new IntVector();
      IntVector s1 = new IntVector();
      boolean skipLocants = !part.needsLocants();
      for (int i = 0; i < chiralAtoms.size(); ) {
         int atom = chiralAtoms.get(i++);
         int parity = chiralAtoms.get(i++);
         // When the parent needs no locants every descriptor gets locant 0, which keeps them in
         // insertion order.
         int pos = Util.insertSorted(skipLocants ? 0 : getLocant(locants, biphenylLocants, atom), locants1);
         s1.add(pos, Chem.chiralStereoConstant(parity));
      }
      boolean skipPositions = part.ignoreBonds() || noBondLocant();
      long[] positions = getPositions(bonds2, locants, biphenylLocants, true);
      for (int i = 0; i < positions.length; i++) {
         // The first locant sits in the bits above 33 of a packed position; with positions
         // suppressed it is 0.
         long longPos = (long)positions[i];
         int l1 = skipPositions ? 0 : (int)(longPos >> 33);
         int l2 = (int)longPos & 0x00000003; //stereo code in the lowest two bits
         // Low bits 0 mean no stereo. position() stores 2 for code 128 and 3 for other stereo
         // values, which become descriptor codes 0 and 1 here. An EZ pair is stored at locants 0,
         // 0 and so lands with locant 0.
         if (l2 == 0) {
            continue;
         }
         int pos = Util.insertSorted(l1, locants1);
         s1.add(pos, (l2 == 2) ? 0 : 1);
      }
      return new int[][] {locants1.toArray(), s1.toArray()};
   }

   boolean printStereoDescriptors(int[] locants, int[] biphenylLocants, StringBuffer buffer) {
      // Writes "(" + entries + ")-", each entry being an optional locant and a descriptor,
      // separated by commas; nothing is written when there are no descriptors.
      boolean letterDEsSeparately = true;
      int[][] comps = getStereoDescriptors(locants, biphenylLocants);
      int[] s1 = comps[0];
      int[] e1 = comps[1];
      for (int i = 0; i < s1.length; i++) {
         if (i == 0) {
            buffer.append('(');
         }
         String s = Util.locant(s1[i]);
         // The return value stays true only while no entry has printed a locant.
         if (s != "") {
            buffer.append(s);
            letterDEsSeparately = false;
         }
         String stereo = Chem.stereoDescriptorString(e1[i]);
         boolean isRelativeStereo = stereo.endsWith("*");
         if (isRelativeStereo) {
            // The first relative descriptor seen fixes NamingCentral.relativeStereoSwapRS: 1 if it
            // reads R*, 2 otherwise. In mode 2 every R* and S* is swapped, so a first S* is
            // printed as R*. The setting lives in shared static state and carries over to later
            // calls.
            if (NamingCentral.relativeStereoSwapRS == 0) {
               NamingCentral.relativeStereoSwapRS = (stereo == "R*") ? 1 : 2;
            }
            if (NamingCentral.relativeStereoSwapRS == 2) {
               if (stereo == "R*") {
                  stereo = "S*";
               } else {
                  stereo = "R*";
               }
            }
         }
         // When all stereo in the name is relative, the star is dropped and only the letter is
         // kept.
         if (isRelativeStereo && NamingCentral.isAllRelativeStereo()) {
            stereo = stereo.substring(0, 1);
         }
         buffer.append(stereo);
         if (i == s1.length - 1) {
            buffer.append(")-");
         } else {
            buffer.append(',');
         }
      }
      return letterDEsSeparately;
   }

   void printSubstituents(int[] locants, StringBuffer buffer) {
      printSubstituents(locants, null, null, buffer);
   }

   void printSubstituents(int[] locants, final int[] biphenylLocants, String after, StringBuffer to) {
      // Walks the sorted names and, for each run of identical names with the same detached state,
      // prints the locants, the multiplier and the name. substituent(i) stays aligned with the
      // current name because getSubstituents sorted the stored list.
      List prefixes = getSubstituents();
      // Clearing locants sends every substituent down the locant-free branches below.
      if (!needsSubstituentLocants()) {
         locants = null;
      }

      int i = 0;
      int prefStart = 0;
      boolean alternateParentheses = false;
      // Starts at -1 so that the first distinct hetero root gets Util.primes(0), and each new
      // hetero root raises the prime count by one.
      int heteroPrimes = -1;
      int lastHeteroRoot = 0;
      for (ListIterator it = getSubstituents().listIterator(); it.hasNext(); ) {
         int i0 = i;
         int length = 1;
         String prefix = (String)it.next();
         IntVector origLocants = null;
         ArrayList locantExtra = null;
         if (substituent(i).extraLocant != null) {
            locantExtra = new ArrayList();
            locantExtra.add(substituent(i).extraLocant);
         }

         //collect the run of identical prefixes with their locants
         while (it.hasNext()) {
            // A run ends at the first different name or detached state; the iterator is stepped
            // back so the outer loop reads that name again.
            if (!((String)it.next()).equals(prefix) || substituent(i0).isDetached() != substituent(i + 1).isDetached()) {
               it.previous();
               break;
            }
            i++;
            length++;
            // Unrooted runs only count their length; rooted ones gather their locants in ascending
            // order in origLocants, seeded lazily with the run's first locant when the second is
            // met.
            if (!substituent(i0).hasRoot) {
               continue;
            }
            if (origLocants == null) {
               int locant = getLocant(locants, biphenylLocants, substituent(i - 1).root);
               if (locant != 0) {
                  origLocants = new IntVector();
                  origLocants.add(locant);
               }
            }
            int locant = getLocant(locants, biphenylLocants, substituent(i).root);
            if (locant == 0) {
               continue;
            }
            // The extra locant list is padded through Util.addNulls so each extra locant lands at
            // the same index as its number in origLocants.
            final int pos = Util.insertSorted(locant, origLocants);
            if (substituent(i).extraLocant != null) {
               if (locantExtra == null) {
                  locantExtra = new ArrayList();
               }
               Util.addNulls(locantExtra, pos - 1);
               locantExtra.add(pos, substituent(i).extraLocant);
            }
         }

         // insertPos records where this run's text starts, so the pending after-text can be placed
         // ahead of it.
         boolean parenthesized = false;
         boolean isLocated = false;
         int insertPos = to.length();
         if (origLocants == null) { //no roots
            int root = substituent(i0).root;
            // Without numbering, a run either prints its extra locants (the space marker makes it
            // a detached one) or, for unlabelled single prefixes, alternates parentheses between
            // consecutive substituents.
            if (locants == null && (root >= 0 || root == -899)) {
               if (locantExtra != null && locantExtra.get(0) != null) {
                  for (int j = 0; j < length; j++) {
                     String extraLocant = substituent(i0 + j).extraLocant;
                     if (extraLocant == null) {
                        continue;
                     }
                     if (extraLocant == " ") {
                        isLocated = true;
                     } else {
                        if (j > 0) {
                           to.append(',');
                        } else if (i0 > prefStart) {
                           to.append('-');
                        }
                        to.append(extraLocant);
                     }
                  }
                  if (!isLocated) {
                     to.append('-');
                  }
               } else if (i0 >= prefStart) {
                  // The toggle means every second such prefix is wrapped in parentheses when
                  // printed once.
                  parenthesized = alternateParentheses;
                  alternateParentheses = !alternateParentheses;
               }
            } else if (root < 0) {
               // Negative roots print a group locant string or a primed hetero symbol; a run
               // repeats it, so two methyls on the same N print "N,N-".
               String locant = Util.groupLocantString(root);
               if (locant == null) {
                  if (root != lastHeteroRoot) {
                     lastHeteroRoot = root;
                     heteroPrimes++;
                  }
                  locant = Part.heteroSymbol(root) + Util.primes(heteroPrimes);
               }
               if (locant == " ") {
                  isLocated = true;
               } else if (locant != "") {
                  if (i0 > prefStart) {
                     to.append('-');
                  }
                  to.append(locant);
                  for (int j = 1; j < length; j++) { // N,N-dimethyl
                     to.append(',').append(locant);
                  }
                  to.append('-');
               }
            } else if (locants != null) {
               // A single rooted substituent prints its translated locant and then any extra
               // locant, each followed by a dash.
               if (i > prefStart) {
                  to.append('-');
               }
               to.append(Util.locant(getLocant(locants, biphenylLocants, root))).append('-');
               if (locantExtra != null && locantExtra.get(0) != null) {
                  if (locantExtra.get(0) == " ") {
                     isLocated = true;
                  } else {
                     to.append((String)locantExtra.get(0)).append('-');
                  }
               }
            }
         } else if (substituent(i0).isDetached() && length == endingCount) {
            isLocated = true; // one on each suffix group: dimethyl butanedioate
         } else if (origLocants.size() != prefixes.size() || part.needsLocants(origLocants.toArray(), true) || locantExtra != null) { //e.g. "dimethyl" in "5,5-dimethylpyrazol-3-ol"
            if (i0 > prefStart) {
               to.append('-');
            }
            if (locantExtra != null) {
               Util.addNulls(locantExtra, origLocants.size() - 1);
            }
            for (int j = 0; j < origLocants.size(); j++) {
               if (j > 0) {
                  to.append(',');
               }
               final int origLocant = origLocants.get(j);
               // Negative locants in a run are group or hetero locants, printed the same way as in
               // the single-substituent branch.
               if (origLocant < 0) {
                  String locant = Util.groupLocantString(origLocant);
                  if (locant != null) {
                     to.append(locant);
                  } else {
                     if (origLocant != lastHeteroRoot) {
                        lastHeteroRoot = origLocant;
                        heteroPrimes++;
                     }
                     to.append(Part.heteroSymbol(origLocant)).append(Util.primes(heteroPrimes));
                  }
               } else {
                  to.append(Util.locant(origLocant));
                  if (locantExtra != null && locantExtra.get(j) != null) {
                     if (locantExtra.get(j) == " ") {
                        isLocated = true;
                     } else {
                        to.append('-').append((String)locantExtra.get(j));
                     }
                  }
               }
            }
            to.append('-');
         }
         // The after-text goes in front of the first run that is not detached, and only once.
         if (after != null && !isLocated) {
            to.insert(insertPos, after);
            after = null;
         }

         if (length > 1) {
            // Multipliers: a name already in brackets gets the complex multiplier; tert-butyl gets
            // a simple multiplier and a dash; a name containing a dash or starting with "dec" gets
            // the complex multiplier and parentheses; any other name gets the simple multiplier.
            if (hasParentheses(prefix)) {
               to.append(Chem.complexMultiplier(length));
               parenthesized = false;
            } else if (prefix == "tert-butyl") {
               to.append(Chem.diMultiplier(length)).append('-');
            } else if (needsParentheses(prefix)) {
               to.append(Chem.complexMultiplier(length));
               prefix = Util.parenthesize(prefix);
               parenthesized = false;
            } else {
               to.append(Chem.diMultiplier(length));
               parenthesized = false;
            }
         } else {
            // A single substituent chosen for alternating parentheses is only wrapped when it does
            // not already start with a bracket.
            if (parenthesized && !hasParentheses(prefix)) {
               to.append('(');
            } else {
               parenthesized = false;
            }
         }
         to.append(prefix);
         if (parenthesized) {
            to.append(')');
         } else if (isLocated) {
            hasDetachedSubstituent = true;
            to.append(' ');
            prefStart = i + 1;
         }
         i++;
      }

      // Reached when no run consumed the after-text, for example when there are no prefixes, so
      // descriptors and the group prefix are still printed.
      if (after != null) { //prefixes is empty
         to.append(after);
      }
   }

   private int getLocant(int[] locants, int[] biphenylLocants, int base) {
      // Negative values are group or hetero codes and pass through unchanged; without numbering,
      // real atoms yield 0, which callers treat as no locant.
      if (base < 0) {
         return base;
      }
      if (locants == null) {
         return 0;
      }
      // The biphenyl entry for the atom is decoded through GeneralSpiroNamer.decode2 and combined
      // with the plain numbering by Util.locant.
      final int biloc = (biphenylLocants == null) ? 0 : GeneralSpiroNamer.decode2(biphenylLocants[base]);
      return Util.locant(locants[base], biloc);
   }

   private int[] getLocants(int[] locants, int[] biphenylLocants, int[] atoms) {
      // Translates each atom index through getLocant, keeping the input order.
      final int[] result = new int[atoms.length];
      for (int i = result.length; --i >= 0; ) {
         result[i] = getLocant(locants, biphenylLocants, atoms[i]);
      }
      return result;
   }

   boolean hasParentheses(String prefix) {
      // Reads the first character, so the prefix must not be empty.
      char ch = prefix.charAt(0);
      return (ch == '(' || ch == '[');
   }

   boolean needsParentheses(String prefix) {
      // Names starting with "dec" or containing a dash are wrapped when multiplied, as
      // printSubstituents does.
      if (prefix.startsWith("dec")) {
         return true;
      }
      if (prefix.indexOf('-') != -1) {
         return true;
      }
      return false;
   }

//Longs are used so that pairs of integers can be easily compared
   long position(int pos1, int pos2, int[] locants, int[] biphenylLocants, long[] sharedbonds, int stereo) {
      // Packs a bond into a long so that sorting orders by the lower locant, then the higher, then
      // stereo. l1 occupies the bits from 33 up, the low 31 bits of l2 are shifted by 2, and
      // stereo fills the lowest two bits. With locants 2 and 3 and no stereo, the packed value is
      // (2 << 33) | (3 << 2) = 17179869196. An EZ pair packs to 0.
      if (pos1 == EZ) {
         return 0;
      }
      int l1 = 0;
      int l2 = 0;
      // Without numbering both locants stay 0, which is how EZ entries and locant-free descriptors
      // end up at position 0.
      if (locants != null) {
         l1 = getLocant(locants, biphenylLocants, pos1);
         l2 = getLocant(locants, biphenylLocants, pos2);
      }
      // The pair is ordered so a bond reads the same from either end.
      if (l2 < l1) {
         int i = l1;
         l1 = l2;
         l2 = i;
      }
      // Only getAllPositions passes the array, whose slot 0 counts non-consecutive bonds downward.
      if (sharedbonds != null && !consecutive(l1, l2)) {
         sharedbonds[0]--;
      }

      // Any non-zero stereo becomes 2 (code 128) or 3, so a stereo bond always has non-zero low
      // bits.
      if (stereo != 0) {
         stereo = (stereo == 128) ? 2 : 3;
      }
      return ((long)l1 << 33) | ((l2 & 0x7FFFFFFFL) << 2) | stereo;
   }

   static int getBondStereo(MolBond bond) {
      return Canonicalizer.getStereo(bond.getAtom1(), bond.getAtom2());
   }

   long[] getPositions(IntVector bonds, int[] locants, int[] biphenylLocants, boolean withStereo) {
      // With stereo requested, only E/Z pairs and bonds whose stereo passes cisOrTrans are kept.
      // In that mode stereo bonds on the parent's root, on substituent roots and on suffix-group
      // roots are added as single-atom positions as well. The result is sorted.
      int bondCount = bonds.size() / 2;
      LongVector positions = new LongVector();
      for (int i = 0; i < bondCount; i++) {
         int mol1 = bonds.get(i * 2);
         int mol2 = bonds.get(i * 2 + 1);
         // The stored stereo value sits in the second slot and is packed without locants.
         if (mol1 == EZ) { //encode bond parity as a set position
            if (withStereo) {
               positions.add(position(0, 0, null, null, null, mol2));
            }
            continue;
         }

         Molecule mol = part.originalMolecule;
         int stereo = Canonicalizer.getStereo(mol.getAtom(mol1), mol.getAtom(mol2));
         if (withStereo && !cisOrTrans(stereo)) {
            continue;
         }

         positions.add(position(mol1, mol2, locants, biphenylLocants, null, stereo));
      }

      // The root bond is skipped when the parent already describes it, so the descriptor is not
      // printed twice.
      if (withStereo && !rootBondDescribedInParent && cisOrTrans(rootBondStereo)) {
         final int radicalIndex = part.getRadicalIndex();
         positions.add(position(radicalIndex, radicalIndex, locants, biphenylLocants, null, rootBondStereo));
      }

      if (withStereo && substituents != null) {
         for (Substituent sub : (ArrayList<Substituent>)substituents) {
            int stereo = sub.part.getParentRootBondStereo();
            if (!cisOrTrans(stereo)) {
               continue;
            }
            positions.add(position(sub.root, sub.root, locants, biphenylLocants, null, stereo));
         }
      }

      if (withStereo && suffixGroups != null) {
         int i = suffixGroups.size();
         while (--i >= 0) {
            int stereo = suffixGroup(i).getParentRootBondStereo();
            if (cisOrTrans(stereo)) {
               positions.add(position(suffixLocants[i], suffixLocants[i], locants, biphenylLocants, null, stereo));
            }
         }
      }

      long[] result = positions.toArray();
      Arrays.sort(result);
      return result;
   }

   static boolean cisOrTrans(int stereo) {
      // Exactly these two stereo values count; any other value is treated as no cis or trans
      // information.
      return stereo == 128 || stereo == 64;
   }

   long[] getAllPositions(IntVector bonds2, IntVector bonds3, int[] locants, int[] biphenylLocants) {
      // Slot 0 is reserved for the counter, hence the extra element; both lists are read backwards
      // in pairs, and no stereo is packed.
      long[] positions = new long[1 + (bonds2.size() + bonds3.size()) / 2];
      int j = 1;
      int k = bonds2.size();
      while (k > 0) {
         int a2 = bonds2.get(--k);
         int a1 = bonds2.get(--k);
         positions[j++] = position(a1, a2, locants, biphenylLocants, positions, 0);
      }
      int l = bonds3.size();
      while (l > 0) {
         int a2 = bonds3.get(--l);
         int a1 = bonds3.get(--l);
         positions[j++] = position(a1, a2, locants, biphenylLocants, positions, 0);
      }
      Arrays.sort(positions);
      return positions;
   }

   String[] orderBonds(IntVector bonds, int[] locants, int[] biphenylLocants) {
      // Unpacks each sorted position back into two locants and formats it with bondString.
      long[] positions = getPositions(bonds, locants, biphenylLocants, false);
      final int length = positions.length;
      String[] result = new String[length];
      for (int i = 0; i < length; i++) {
         long longPos = (long)positions[i];
         int l1 = (int)(longPos >> 33);
         // l1 keeps its sign through the arithmetic shift, but l2 was stored in 31 bits, so a
         // value with bit 30 set is restored to a negative number by subtracting 2^31; -5 is
         // stored as 2^31 - 5 and comes back as -5.
         int l2 = (int)(longPos >> 2 & 0x7FFFFFFF);
         if (l2 >= (1 << 30)) {
            l2 -= (1 << 31); //primes exist
         }
         result[i] = bondString(l1, l2);
      }
      return result;
   }

   String bondString(int l1, int l2) {
      // Number and prime are split out of each locant. A consecutive pair prints only the first
      // locant; otherwise the second follows in parentheses, as "2(7)" for numbers 2 and 7 without
      // primes.
      int n1 = Util.getNumber(l1);
      int n2 = Util.getNumber(l2);
      int p1 = Util.getPrime(l1);
      int p2 = Util.getPrime(l2);
      String s1 = Integer.toString(n1);
      if (p1 > 0) {
         s1 += Util.primes(p1);
      }
      String s2 = Integer.toString(n2);
      if (p2 > 0) {
         s2 += Util.primes(p2);
      }

      if (consecutive(l1, l2)) {
         return s1;
      } else {
         return s1 + '(' + s2 + ')';
      }
   }

   static boolean consecutive(int l1, int l2) {
      // Consecutive means the second number is one more than the first and both carry the same
      // primes.
      return (Util.getNumber(l2) == Util.getNumber(l1) + 1 &&
          Util.getPrime(l1) == Util.getPrime(l2));
   }

   private boolean noBondLocant() {
      // A bond locant is omitted when a single bond is the only bond of the whole molecule and
      // there are no ionic suffixes, or when the parent needs no locants; with no bonds there is
      // nothing to omit.
      int bondCount = numberOfBonds();
      if (bondCount == 0) {
         return false;
      }
      if (bondCount == 1 && suffixes.isEmpty() && part.originalMolecule.getBondCount() == 1) {
         return true;
      }
      return !part.needsLocants();
   }

   void printSuffix(int[] locants, int[] biphenylLocants, boolean trivially, boolean forceLocant, StringBuffer buffer) {
      boolean needsLocants = part.needsLocants();
      if (!needsLocants) {
         locants = null;
      }
      // Without bond locants the bond is just "ene" or "yne", and the ending is printed as if
      // there were no connecting bond.
      if (noBondLocant()) {
         buffer.append((bonds2.size() > 0) ? "ene" : "yne");
         printEnding(locants, biphenylLocants, false, forceLocant, buffer);
         return;
      }

      // An "a" is added before a multiplied bond term, when not printing trivially: more than 2
      // entries in bonds2 means at least two double bonds.
      if (!trivially && (bonds2.size() > 2 || (bonds2.size() == 0 && bonds3.size() > 2))) {
         buffer.append('a');
      }

      int beforeMultipleBonds = buffer.length();

      if (numberOfBonds() > 0) {
         printBonds(locants, biphenylLocants, buffer);
      }

      // For trivial names, when the bond text starts with a vowel, the character two places before
      // it is deleted.
      if (trivially && Util.startsWithVowel(buffer, beforeMultipleBonds)) {
         buffer.deleteCharAt(beforeMultipleBonds - 2);
      }

      // Ionic suffixes go after the bonds and before the ending.
      printSuffixes(locants, biphenylLocants, buffer);
      printEnding(locants, biphenylLocants, true, forceLocant, buffer);
   }

   private void printBonds(int[] locants, int[] biphenylLocants, StringBuffer buffer) {
      // Double bonds print as a dash, the locant list, a dash, the multiplier, then "ene", or "en"
      // when triple bonds follow. Triple bonds then add their own dash, locants, multiplier and
      // "yne".
      if (!bonds2.isEmpty()) {
         String[] bonds = orderBonds(bonds2, locants, biphenylLocants);
         int c = bonds.length;
         if (c > 0) {
            buffer.append('-');
            for (int i = 0; i < c; i++) {
               buffer.append(bonds[i]);
               if (i + 1 < c) {
                  buffer.append(',');
               }
            }
            buffer.append('-');
            buffer.append(Chem.diMultiplier(c));
            if (bonds3.size() == 0) {
               buffer.append("ene");
            } else {
               buffer.append("en");
            }
         }
      }

      int c = bonds3.size() / 2;
      if (c > 0) {
         buffer.append('-');
         String[] bonds = orderBonds(bonds3, locants, biphenylLocants);
         for (int i = 0; i < c; i++) {
            buffer.append(bonds[i]);
            if (i + 1 < c) {
               buffer.append(',');
            }
         }
         buffer.append('-');
         buffer.append(Chem.diMultiplier(c));
         buffer.append("yne");
      }
   }

   boolean needSuffixesLocants() {
      // A single ionic suffix on a chain of at most two atoms without an ending needs no locant;
      // otherwise the parent decides.
      if (suffixes == null || suffixes.isEmpty()) {
         return false;
      }
      if (ending == null && suffixes.size() == 1 && part instanceof Chain && ((Chain)part).length() <= 2) {
         return false;
      }
      return part.needsLocants();
   }

   void printSuffixes(final int[] locants, final int[] biphenylLocants, StringBuffer buffer) {
      if (suffixes.isEmpty()) {
         return;
      }

      boolean suffixNeedsLocants = needSuffixesLocants();
      // Several suffixes are sorted by the fixed rank ium, ylium, ide, uide and then by locant; an
      // unknown suffix throws IUPACNamer.Failure.
      if (suffixes.size() > 1) {
         Collections.sort(suffixes, new Comparator() {
            public int compare(Object o1, Object o2) {
               Suffix s1 = (Suffix)o1;
               Suffix s2 = (Suffix)o2;
               int compSuffixes = rank(s1.suffix) - rank(s2.suffix);
               if (compSuffixes != 0) {
                  return compSuffixes;
               }
               if (locants == null) {
                  return 0;
               }
               if (biphenylLocants == null) {
                  return locants[s1.atom] - locants[s2.atom];
               }
               return Util.locant(locants[s1.atom], biphenylLocants[s1.atom]) - Util.locant(locants[s2.atom], biphenylLocants[s2.atom]);
            }
            private int rank(String suffix) {
               if (suffix == "ium") return 1;
               if (suffix == "ylium") return 2;
               if (suffix == "ide") return 3;
               if (suffix == "uide") return 4;
               throw new IUPACNamer.Failure("Unknown suffix: " + suffix);
            }
         });
      }

      for (ListIterator it = suffixes.listIterator(); it.hasNext(); ) {
         Suffix csuffix = (Suffix)it.next();
         // Consecutive suffixes with the same text are merged into one multiplied suffix, with
         // their locants joined by commas.
         String suffix = csuffix.suffix;
         String locs = null;
         if (suffixNeedsLocants) { //butan-1-ide
            locs = Util.locant(getLocant(locants, biphenylLocants, csuffix.atom));
         }
         int length = 1;

         while (it.hasNext()) {
            Suffix suffix2 = (Suffix)it.next();
            if (suffix2.suffix != suffix) {
               it.previous();
               break;
            }
            length++;
            if (suffixNeedsLocants) {
               locs += ',' + Util.locant(getLocant(locants, biphenylLocants, suffix2.atom));
            }
         }

         String multiplied;
         // A multiplied ylium takes the complex multiplier and parentheses; anything else takes
         // the simple multiplier.
         if (length > 1 && suffix == "ylium") {
            multiplied = Chem.complexMultiplier(length) + '(' + suffix + ')';
         } else {
            multiplied = Chem.diMultiplier(length) + suffix;
         }

         // Without locants, an "…ane" that can take an alkyl name loses its "ne" before a "yl…"
         // suffix, so "methane" plus "ylium" becomes "methylium".
         if (locs == null && canGiveAlkylName() && buffer.toString().endsWith("ane") && multiplied.startsWith("yl")) {
            buffer.delete(buffer.length() - 2, buffer.length());
         }
         // A vowel-initial suffix removes a trailing vowel from the name.
         if (Util.isVowel(multiplied.charAt(0))) {
            Util.removeTrailingVowel(buffer);
         }
         if (locs != null) {
            buffer.append('-').append(locs).append('-');
         }
         buffer.append(multiplied);
      }
   }

   private boolean canGiveAlkylName() {
      // Hydrocarbons qualify, and otherwise only a lone atom of silicon, germanium, tin or lead
      // (atomic numbers 14, 32, 50, 82).
      if (!HeteroAnalyser.hasHeteroAtoms(part.originalMolecule)) {
         return true;
      }
      if (part.originalMolecule.getAtomCount() > 1) {
         return false;
      }
      int atno = part.originalMolecule.getAtom(0).getAtno();
      return atno == 14 || atno == 32 ||
             atno == 50 || atno == 82;
   }

   void printEnding(int[] locants, int[] biphenylLocants, boolean hasconnectingBond, boolean keepLocantOne,  StringBuffer buffer) {
      // A null ending and the space marker from noPrintedEnding both leave the buffer unchanged.
      if (ending == null || ending == " ") {
         return;
      }
      // Special cases rewrite the tail of the name (phenyl, benzoic acid, amino, formyl, acetyl)
      // and then stop.
      if (writeSpecialEndings(buffer)) {
         return;
      }

      String ending = getMultipliedEnding();
      // When the suffix locant is left out, the ending is appended right away, removing a vowel at
      // the join.
      boolean skipLocant = omitSuffixLocant(keepLocantOne, locants);
      if (skipLocant) {
         Util.appendRemovingVowel(ending, buffer);
         return;
      }

      // The locant is printed for parents other than chains and monocycles, when forced, when
      // bonds or saturation are present, when printLocantOne asks for it, or when the ending is
      // not at locant 1.
      if (!(part instanceof Chain) && !(part instanceof Monocycle) || keepLocantOne
            || hasconnectingBond && (!saturatedAtomGroups.isEmpty() || !hasNoBonds())
            || printLocantOne() || !locantOne(locants)) {
         if (ending != "" && Util.startsWithVowel(ending)) {
            if (Util.isVowel(buffer.charAt(buffer.length() - 1))) {
               buffer.deleteCharAt(buffer.length() - 1); //e.g. deletes "a" in "ethan-1-ol"
            }
         }
         appendSuffixLocant(locants, biphenylLocants, buffer);
      } else if (hasNoBonds() && this.ending.startsWith("yl")) {
         // With locant 1 dropped and no bonds, "ane" is cut before a "yl" ending: "ethane" becomes
         // "eth" and then "ethyl".
         buffer.delete(buffer.length() - 3, buffer.length());
      }
      Util.appendRemovingVowel(ending, buffer);
   }

   private boolean printLocantOne() {
      // Ionic suffixes always keep locant 1; complex parents with an empty ending and "yl" endings
      // drop it; strict locants keep it; otherwise chains of at most two atoms and benzene drop
      // it.
      if (!suffixes.isEmpty()) {
         return true;
      }
      if (part.complex() && ending == "") {
         return false;
      }
      if (ending.startsWith("yl")) {
         return false;
      }
      if (Options.strictLocants) {
         return true;
      }
      if (part instanceof Chain) {
         if (((Chain)part).chain.length <= 2) {
            return false;
         }
      }
      if (part.isBenzene()) {
         return false;
      }
      return true;
   }

   private boolean locantOne(int[] locants) {
      // Without suffix groups the ending locant decides; with them, a single suffix group must sit
      // at position 1.
      if (suffixLocants == null) {
         return locants == null || locants[endingLocant] == 1;
      } else {
         if (locants == null) {
            return false;
         }
         return suffixLocants.length == 1 && locants[suffixLocants[0]] == 1;
      }
   }

   private boolean writeSpecialEndings(StringBuffer buffer) {
      String name = buffer.toString();
      // On benzene a "yl" ending or a single "ol" replaces "benzene" with "phen", giving "phenyl"
      // or "phenol".
      if (name.endsWith("benzene")) {
         if (ending.startsWith("yl") || (ending.equals("ol") && (suffixLocants == null || suffixLocants.length == 1))) {
            buffer.delete(buffer.length() - 7, buffer.length());
            buffer.append("phen");
            Util.appendRemovingVowel(getMultipliedEnding(), buffer);
            return true;
         }
         // A single carbo… suffix on benzene cuts "ene" and uses the short form: "benz" plus "oic
         // acid" gives "benzoic acid", and "carbonitrile" gives "benzonitrile".
         if (ending == "carboxylic acid" || ending == "carboxylate" ||
            ending == "carboxamide" || ending == "carboxamidium" ||
            ending.startsWith("carbonitril") || ending == "carbohydrazide" ||
            ending == "carbaldehyde") {
            if (endingCount == 1) {
               buffer.delete(buffer.length() - 3, buffer.length());
               if (ending == "carboxylic acid") {
                  // These assignments change the ending field itself, so later reads in this
                  // Modifiers see the short form.
                  ending = "oic acid";
               } else if (ending == "carboxylate") {
                  ending = "oate";
               } else if (ending == "carboxamide") {
                  ending = "amide";
               } else if (ending == "carboxamidium") {
                  ending = "amidium";
               } else if (ending.startsWith("carbonitril")) {
                  ending = "o" + ending.substring(5);
               } else if (ending == "carbaldehyde") {
                  ending = "aldehyde";
               } else {
                  ending = "ohydrazide";
               }
               Util.appendRemovingVowel(getMultipliedEnding(), buffer);
               return true;
            }
         }
      } else if (name.endsWith("amine")) {
         // An amine that becomes a radical is printed as "amino" or, for "ylidene", "imino".
         if (ending == "yl" || ending == "ylidene") {
            buffer.delete(buffer.length() - "amine".length(), buffer.length());
            buffer.append(ending == "yl" ? "amino" : "imino");
            return true;
         }
      }

      if (name.endsWith("methane") && ending.startsWith("oyl")) {
         buffer.delete(buffer.length() - "methane".length(), buffer.length());
         // The carbonyl carbon's hydrogen count in the original molecule picks "form" or "carbon";
         // the leading "o" of the ending is dropped, so "oyl" gives "formyl" or "carbonyl".
         MolAtom carbonyl = SubmoleculeBuilder.originalAtom(part.originalMolecule.getAtom(0));
         if (carbonyl.getImplicitHcount() + carbonyl.getExplicitHcount() == 0) {
            buffer.append("carbon");
         } else {
            buffer.append("form");
         }
         buffer.append(ending.substring(1));
         return true;
      }

      // "ethane" with an "oyl…" ending becomes "acet" plus the ending without its "o", giving
      // "acetyl".
      if (name.endsWith("ethane") && ending.startsWith("oyl")) {
         buffer.delete(buffer.length() - "ethane".length(), buffer.length());
         buffer.append("acet").append(ending.substring(1));
         return true;
      }
      return false;
   }

   private void appendSuffixLocant(int[] locants, int[] biphenylLocants, StringBuffer buffer) {
      // Without numbering nothing is written, so the ending joins the name directly.
      if (locants == null) {
         return;
      }
      if (suffixGroups == null) {
         buffer.append('-').append(Util.locant(Util.locant(endingLocant, locants, biphenylLocants))).append('-');
      } else {
         // Suffix locants are sorted and joined; when a suffix prefix was printed ahead of
         // substituents or hydro, the same locants are also inserted at suffixPrefixStart.
         int[] suffixLocs = Util.locants(locants, biphenylLocants, suffixLocants);
         Arrays.sort(suffixLocs);
         String suffixLocants = suffixLocantString(suffixLocs);
         if (suffixPrefix != null && (!saturatedAtomGroups.isEmpty() || substituents != null)) {
            buffer.insert(suffixPrefixStart, suffixLocants + '-');
         }
         buffer.append('-').append(suffixLocants).append('-');
      }
   }

   private String getMultipliedEnding() {
      // A single ending is returned unchanged.
      if (endingCount <= 1) {
         return ending;
      }
      int last = ending.lastIndexOf(' ');
      // "di…" acids are wrapped: count 2 on "dioic acid" gives complex multiplier + "(dioic)
      // acid".
      if (ending.endsWith(" acid") && ending.startsWith("di")) {
         return Chem.complexMultiplier(endingCount) + '(' + ending.substring(0, last) + ") acid";
      }
      if (last != -1) {
         // A two-word ending that is not an acid is multiplied in both words, such as a multiplier
         // before "oyl" and again before "dichloride".
         if (!ending.endsWith(" acid")) { //multiply both words
            StringBuffer tmp = new StringBuffer();
            String mult = Chem.diMultiplier(endingCount);
            tmp.append(mult).append(ending.substring(0, last));
            tmp.append(' ');
            tmp.append(mult).append(ending.substring(last + 1));
            return tmp.toString();
         }
      }
      // These endings take the complex multiplier and parentheses.
      if (ending == "imidamide" || ending == "olate" || ending.endsWith("ium")) {
         return Chem.complexMultiplier(endingCount) + '(' + ending + ')';
      }
      String mult = Chem.diMultiplier(endingCount);
      // A simple multiplier ending in "a" loses it before a vowel-initial ending.
      if (mult.charAt(mult.length() - 1) == 'a' && Util.isVowel(ending.charAt(0))) {
         mult = mult.substring(0, mult.length() - 1);
      }
      return mult + ending;
   }

   private String suffixLocantString(int[] suffixLocs) {
      // A single locant is printed alone; several are joined with commas in the given order.
      if (suffixLocs.length == 1) {
         return Util.locant(suffixLocs[0]);
      }
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < suffixLocs.length; i++) {
         if (i > 0) {
            result.append(',');
         }
         result.append(Util.locant(suffixLocs[i]));
      }
      return result.toString();
   }

   private boolean hasUnlocatedSuffix() {
      // True only for chains with at most two suffix groups whose group definition says no locant
      // is needed.
      return suffixGroups != null && suffixGroup(0).group != null &&
         !suffixGroup(0).group.needLocant && endingCount <= 2 && part instanceof Chain;
   }

   private boolean omitSuffixLocant(boolean keepLocantOne, int[] locants) {
      // The suffix locant is omitted when an ending was folded in from a prefix, or when suffix
      // groups exist without recorded locants. For an unlocated suffix it is also omitted when
      // there are no bonds and locant 1 is not forced, or when any suffix group sits at position
      // 1.
      if (omitSuffixLocant) {
         return true;
      }
      if (suffixGroups == null) {
         return false;
      }
      if (suffixLocants == null) {
         return true;
      }
      if (!hasUnlocatedSuffix()) {
         return false;
      }
      if (!keepLocantOne && hasNoBonds()) {
         return true;
      }
      if (locants != null) {
         for (int i = suffixLocants.length; --i >= 0; ) {
            if (locants[suffixLocants[i]] == 1) {
               return true;
            }
         }
      }
      return false;
   }

   CharacteristicGroup someSuffixGroup() {
      // Returns null instead of failing when no suffix group has been chosen.
      if (suffixGroups == null || suffixGroups.size() == 0) {
         return null;
      }
      return (CharacteristicGroup)suffixGroup(0);
   }

   CharacteristicGroup suffixGroup(int i) {
      return (CharacteristicGroup)suffixGroups.get(i);
   }

   int suffixGroupsJuniority() {
      // Requires at least one suffix group; it is read from the first group, since all chosen
      // groups share the same juniority.
      return suffixGroup(0).suffixJuniority();
   }

   public void setEnding(int root, String ending) {
      // Setting the locant also resets the parent's cached prefix name.
      setEndingLocant(root);
      setEnding(ending);
   }

   void setEndingLocant(int root) {
      endingLocant = root;
      part.resetPrefixName();
   }

   void setEnding(String ending) {
      this.ending = ending;
   }

   void noPrintedEnding() {
      // The space marker makes printEnding write nothing, while getNumberOfSubstituents and
      // getNumberOfLocants still count it as an ending.
      ending = " ";
   }

   String getEnding() {
      return ending;
   }

   void setRootBond(final MolBond rootBond, boolean rootBondDescribedInParent) {
      // Stores the stereo of the bond to the parent; getPositions adds it as a descriptor unless
      // the parent already describes it.
      this.rootBondStereo = getBondStereo(rootBond);
      this.rootBondDescribedInParent = rootBondDescribedInParent;
   }

   int getNumberOfSubstituents() {
      // Counts prefixes, suffix groups (one when no locants are recorded) or a non-"yl" ending,
      // ionic suffixes, and one per isotope type, not per location.
      int result = 0;
      if (substituents != null) {
         result += substituents.size();
      }
      if (suffixGroups != null) {
         result += (suffixLocants == null) ? 1 : suffixLocants.length;
      } else if (ending != null && !ending.startsWith("yl")) {
         result++;
      }
      result += suffixes.size();
      if (isotopes != null) {
         result += isotopes.size();
      }
      return result;
   }

   int getNumberOfLocants() {
      // Unlike getNumberOfSubstituents, this subtracts substituents moved from suffix groups,
      // counts any non-null ending and adds one per multiple bond.
      int result = 0;
      if (substituents != null) {
         result += substituents.size();
      }
      result -= indirectSubstituents;
      if (suffixGroups != null) {
         result += (suffixLocants == null) ? 1 : suffixLocants.length;
      } else if (ending != null) {
         result++;
      }
      result += suffixes.size() + bonds2.size() / 2 + bonds3.size() / 2;
      if (isotopes != null) {
         result += isotopes.size();
      }
      return result;
   }

   String getFullName(String name) {
      // Consumes the held-back stereo descriptors once; a name with a detached substituent is
      // parenthesized first, so the descriptors cover the whole name.
      if (toPrintBefore != null) {
         if (hasDetachedSubstituent) {
            name = "(" + name + ")";
         }
         name = toPrintBefore + name;
         toPrintBefore = null;
      }
      return name;
   }


   /**
    * compareTo has two orders switched by the static flag shared by every Isotope: by default
    * element symbol alphabetically, then mass ascending, which is the printed order; in locant
    * mode element number and then mass, both descending.
    */
   static class Isotope implements Comparable<Isotope> {
      int atno;
      int massno;
      IntVector locations = new IntVector();
      static boolean sortForLocants = false;

      /**
       * Prints the mass number in superscript before the element symbol.
       */
      @Override
      public String toString() {
         return Util.unicodeSuperscriptNumber(massno) + PeriodicSystem.getSymbol(atno);
      }

      public int compareTo(Isotope i) {
         if (sortForLocants) {
            if (atno == i.atno) {
               return i.massno - massno;
            }
            return i.atno - atno;
         }

         if (atno == i.atno) {
            return massno - i.massno;
         }
         return PeriodicSystem.getSymbol(atno).compareTo(
                PeriodicSystem.getSymbol(i.atno)) ; //alphabetical by element symbol
      }
   }

   /**
    * Pairs an atom index with the suffix text (ium, ylium, ide or uide) that printSuffixes ranks
    * and multiplies.
    */
   class Suffix {
      int atom;
      String suffix;

      Suffix(int c, String s) {
         atom = c;
         suffix = s;
      }

   }

}
