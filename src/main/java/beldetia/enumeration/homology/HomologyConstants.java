package beldetia.enumeration.homology;

import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.ArrayTools;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the known structural homologies, and provides methods to identify them by their alias string. 
 * It also contains methods to extract homology atoms from structures.
 */

public class HomologyConstants {
  private static final String[] ALKYL = new String[] {"alkyl", "chk"};
  private static final String[] ARYL = new String[] {"carboaryl", "aryl", "ary"};
  private static final String[] CYCLO_ALKYL = new String[] {"carboalicyclyl", "cycloalkyl", "cyc"};
  private static final String[] ALKENYL = new String[] {"alkenyl", "che"};
  private static final String[] ALKYNYL = new String[] {"alkynyl", "chy"};
  private static final String[] CARBON_TREE = new String[] {"carbontree", "acycliccarbon"};
  private static final String[] HETERO_ARYL = new String[] {"heteromonoaryl", "heteroaryl", "hea"};
  private static final String[] HETERO_CYC = new String[] {"heteromonoalicyclyl", "aliphaticheterocyclyl", "het", "heterocycle", "heterocyclyl"};
  private static final String[] FUSED_HETERO = new String[] {"fusedheterocyclyl", "fusedhetero", "hef"};
  private static final String[] ANY_CYCLE = new String[] {"cyclyl", "anyring", "anycyclyl"};
  private static final String[] RING_SEGMENT = new String[] {"ringsegment"};
  private static final String[] UNKNOWN = new String[] {"unknown", "unk"};
  private static final String[] METAL = new String[] {"metal", "mx"};
  private static final String[] ALKALI_METAL = new String[] {"alkalimetal", "amx"};
  private static final String[] OTHER_METAL = new String[] {"othermetal", "a35"};
  private static final String[] TRANSITION_METAL = new String[] {"transitionmetal", "trm"};
  private static final String[] LANTHANIDE = new String[] {"lanthanide", "lan"};
  private static final String[] ACTINIDE = new String[] {"actinide", "act"};
  private static final String[] ANYATOM = new String[] {"anyatom"};
  private static final String[] ANYGROUP = new String[] {"any", "xx"};

  /**
   * ACYL and FLUOR_CHROM have no synonyms, so lookups never match them, and isTranslatedToHomology
   * can only match ANYGROUP.
   */
  private static final String[] ACYL = new String[] {};
  /**
   * The query variant leaves out "x", so a single "x" is convertible only when query is false.
   */
  private static final String[] HALOGEN = new String[] {"halogen", "hal", "x"};
  private static final String[] HALOGEN_QUERY = new String[] {"halogen", "hal"};
  private static final String[] FLUOR_CHROM = new String[] {};
  private static final String[] PROTECTING = new String[] {"protecting", "prt"};

  private static final String[][] handledHomologies = new String[][] { ALKYL, ARYL, CYCLO_ALKYL, ALKENYL, ALKYNYL, 
      CARBON_TREE, HETERO_ARYL, HETERO_CYC, FUSED_HETERO, ANY_CYCLE, RING_SEGMENT, UNKNOWN, METAL, ALKALI_METAL, 
      OTHER_METAL, TRANSITION_METAL, LANTHANIDE, ACTINIDE, ANYATOM };
  /**
   * ANYGROUP appears both here and among the convertible lists, so its aliases satisfy both
   * checks.
   */
  private static final String[][] translatedToHomology = new String[][] { ACYL, ANYGROUP };
  private static final String[][] convertedHomologies = new String[][] { ACYL, HALOGEN, FLUOR_CHROM, PROTECTING, ANYGROUP };
  private static final String[][] convertedHomologies_query = new String[][] { ACYL, HALOGEN_QUERY, FLUOR_CHROM, PROTECTING, ANYGROUP };
  private static String[] homologiesInDir = null;
  /**
   * Groups whose expansion yields a single atom; every metallic group is also atomic.
   */
  private static final String[][] atomicHomologies = new String[][] { HALOGEN, ANYATOM, METAL, ALKALI_METAL, OTHER_METAL, TRANSITION_METAL, LANTHANIDE, ACTINIDE };
  private static final String[][] metallicHomologies = new String[][] { METAL, ALKALI_METAL, OTHER_METAL, TRANSITION_METAL, LANTHANIDE, ACTINIDE };
  
  public static final String enumDefPath = "homology/enumeration_only";
  public static final String convDefPath = "homology/user_def_groups";
  public static final String protectingName = "protecting";
  
  
  private HomologyConstants() {
    throw new AssertionError("HomologyConstants is not allowed to be instantiated.");
  }
  
  public static String getAliasStr(String homology, int r) {
    if (homology == null) return "";
    return homology + " (R" + r + ")";
  }
  
  public static String aliasToHomology(String alias) {
    if (alias == null) return null;
    int i = alias.lastIndexOf(' ');
    if (i < 0) return null;
    String hom = alias.substring(0, i);
    if (isConvertibleHomology(hom) || isHandledHomology(hom))
      return hom;
    return null;
  }
  
  public static boolean isHomologyRAtom(MolAtom atom) {
    // Requires atomic number 134 and an alias of the form produced by getAliasStr.
    return atom.getAliasstr() != null && atom.getAtno() == 134 
        && aliasToHomology(atom.getAliasstr()) != null;
  }
  
  /**
   * Checks whether a homology -- represented by the supplied alias -- can be converted
   * to query features. 
   */
  public static boolean isConvertibleHomology(String alias) {
    if (alias == null) return false;
    return isConvertibleHomology(alias, false);
  }
  
  /**
   * Checks whether a homology -- represented by the supplied alias -- can be converted
   * to query features. 
   * 
   * @param query if true, the alias will be compared with the query convertible homologies
   */
  public static boolean isConvertibleHomology(String alias, boolean query) {
    if (alias == null) return false;
    boolean known = false;
    for (String[] syns : query ? convertedHomologies_query : convertedHomologies) {
      // Names are compared after getUniformAlias, so "Hetero Aryl" matches "heteroaryl".
      known |= ArrayTools.foundInArray(syns, getUniformAlias(alias));
    }
    // The directory is scanned only once. getHomologiesInDir sets an empty array before any early
    // return, so a missing directory is not scanned again. Files added later are not noticed.
    if (homologiesInDir == null) {
      getHomologiesInDir();
    }
    boolean foundInDir = homologiesInDir != null && ArrayTools.foundInArray(homologiesInDir, getUniformAlias(alias));    
    return known || foundInDir;
  }
  
  private static void getHomologiesInDir() {
    // Setting an empty array first means that a missing dot file or an unreadable listing still
    // marks the scan as done.
    homologiesInDir = new String[0];
    File dotFile = DotfileUtil.getDotFile(convDefPath);
    if (dotFile == null) return;
    String[] fileNames = dotFile.list();
    if (fileNames == null) return;
    List<String> list = new ArrayList<String>();
    for (String fileName : fileNames) {
      // Only files named exactly base.mrv are kept. A name with a second dot, such as a.b.mrv, is
      // skipped, and the base name is taken as the homology name.
      String[] subst = fileName.split("\\.");
      if (subst.length != 2 || !subst[1].equals("mrv"))
        continue;
      list.add(subst[0]);
    }
    if (list.size() > 0) {
      homologiesInDir = new String[list.size()];
      for (int i = 0; i < list.size(); i++)
        homologiesInDir[i] = list.get(i);
    }
  }
  
  /**
   * Checks whether a homology -- represented by the supplied alias -- is handled by the expand module or not. 
   */
  public static boolean isHandledHomology(String alias) {
    if (alias == null) return false;
    for (String[] syns : handledHomologies)
      if (ArrayTools.foundInArray(syns, getUniformAlias(alias)))
        return true;
    return false;
  }
  
  /**
   * Checks whether a homology -- represented by the supplied alias -- is handled by the expand module or not,
   * or whether it is convertible to query features. 
   */
  public static boolean isHomology(String alias, boolean query) {
    if (alias == null) return false;
    return isHandledHomology(alias) || isConvertibleHomology(alias, query);
  }
  
  /**
   * Checks whether a homology -- represented by the supplied alias -- is handled by the expand module or not,
   * or whether it is convertible to query features. 
   * @see isHomology(String, boolean)
   */
  public static boolean isHomology(String alias) {
    return isHomology(alias, false);
  }
  
  /**
   * Checks whether a homology -- represented by the supplied alias -- substitutes an atom.
   * More precisely, after substitution, it is convertible to a single atom.
   */
  public static boolean isAtomicHomology(String alias) {
    if (alias == null) return false;
    for (String[] syns : atomicHomologies)
      if (ArrayTools.foundInArray(syns, getUniformAlias(alias)))
        return true;
    return false;
  }
  
  /**
   * Checks whether a homology -- represented by the supplied alias -- substitutes a metal.
   */
  public static boolean isMetallicHomology(String alias) {
    if (alias == null) return false;
    for (String[] syns : metallicHomologies)
      if (ArrayTools.foundInArray(syns, getUniformAlias(alias)))
        return true;
    return false;
  }
  
  /**
   * Checks whether a homology -- represented by the supplied alias -- substitutes a cyclic atom, or ring.
   */
  public static boolean isCyclicHomology(String alias) {
    if (alias == null) return false;
    // Covers ring-only homologies. ANY_CYCLE and RING_SEGMENT are not included.
    return isCycloAlkyl(alias) || isAryl(alias) || isHeteroAryl(alias) || isAliphaticHeteroCyclyl(alias) || isFusedHetero(alias);
  }
  
  /**
   * Checks whether a homology -- represented by the supplied alias -- substitutes an aromatic atom, or ring.
   */
  public static boolean isAromaticHomology(String alias) {
    if (alias == null) return false;
    return isAryl(alias) || isHeteroAryl(alias);
  }
  
  /**
   * Checks whether a homology -- represented by the supplied alias -- has a translation rule
   * to convert it to an expandable homology.
   */
  public static boolean isTranslatedToHomology(String alias) {
    if (alias == null) return false;
    for (String[] syns : translatedToHomology)
      if (ArrayTools.foundInArray(syns, getUniformAlias(alias)))
        return true;
    return false;
  }
  
  /**
   * Checks whether a Molecule or RgMolecule is marked, and contains at least one homology atom, which does not
   * unmark it in ExpansionUtil.isMarkedAtom(java.lang.Object).
   * 
   * @param query if true, checks for convertible homologies when query features are needed.
   */
  public static boolean containsHomology(Molecule molecule, boolean query) {
    if (molecule == null) return false;
    // An RgMolecule is checked through its root and every R-group member instead of its own atoms.
    if (molecule instanceof RgMolecule)
      return hasRgMolHomology((RgMolecule)molecule, query);
    else
      return hasMolHomology(molecule, query);
  }
  
  private static boolean hasRgMolHomology(RgMolecule rgMol, boolean query) {
    if (hasMolHomology(rgMol.getRoot(), query)) return true;
    for (int ai = 0; ai < rgMol.getRgroupCount(); ai++)
      for (int mi = 0; mi < rgMol.getRgroupMemberCount(ai); mi++)
        if (hasMolHomology(rgMol.getRgroupMember(ai, mi), query))
          return true;
    return false;
  }
  
  private static boolean hasMolHomology(Molecule mol, boolean query) {
    if (mol == null) return false;
    for (int ai = 0; ai < mol.getAtomCount(); ai++) {
      MolAtom a = mol.getAtom(ai);
      String salias = a.getAliasstr();
      // The atom counts only if it is a pseudo atom with a homology alias and
      // ExpansionUtil.isMarkedAtom accepts it.
      if (a.isPseudo() && salias != null && isHomology(salias, query) && ExpansionUtil.isMarkedAtom(a))
        return true;
    }
    return false;
  }
  
  /**
   * Checks whether a Molecule or RgMolecule is marked, and contains at least one handled homology atom, which does not
   * unmark it in ExpansionUtil.isMarkedAtom(java.lang.Object).
   * @see containsHomology(Molecule, boolean)
   */
  public static boolean containsHomology(Molecule molecule) {
    return containsHomology(molecule, false);
  }
  
  /**
   * These single-group checks do no null test. A null alias becomes a null lookup value in
   * ArrayTools.foundInArray.
   */
  public static boolean isAlkyl(String alias) {
    return ArrayTools.foundInArray(ALKYL, getUniformAlias(alias));
  }
  
  public static boolean isAryl(String alias) {
    return ArrayTools.foundInArray(ARYL, getUniformAlias(alias));
  }
  
  public static boolean isCycloAlkyl(String alias) {
    return ArrayTools.foundInArray(CYCLO_ALKYL, getUniformAlias(alias));
  }
  
  public static boolean isAlkenyl(String alias) {
    return ArrayTools.foundInArray(ALKENYL, getUniformAlias(alias));
  }
  
  public static boolean isAlkynyl(String alias) {
    return ArrayTools.foundInArray(ALKYNYL, getUniformAlias(alias));
  }
  
  public static boolean isCarbonTree(String alias) {
    return ArrayTools.foundInArray(CARBON_TREE, getUniformAlias(alias));
  }
  
  public static boolean isHeteroAryl(String alias) {
    return ArrayTools.foundInArray(HETERO_ARYL, getUniformAlias(alias));
  }
  
  public static boolean isAliphaticHeteroCyclyl(String alias) {
    return ArrayTools.foundInArray(HETERO_CYC, getUniformAlias(alias));
  }
  
  public static boolean isFusedHetero(String alias) {
    return ArrayTools.foundInArray(FUSED_HETERO, getUniformAlias(alias));
  }
  
  public static boolean isAnyCycle(String alias) {
    return ArrayTools.foundInArray(ANY_CYCLE, getUniformAlias(alias));
  }
  
  public static boolean isRingSegment(String alias) {
    return ArrayTools.foundInArray(RING_SEGMENT, getUniformAlias(alias));
  }
  
  public static boolean isUnknown(String alias) {
    return ArrayTools.foundInArray(UNKNOWN, getUniformAlias(alias));
  }
  
  public static boolean isMetal(String alias) {
    return ArrayTools.foundInArray(METAL, getUniformAlias(alias));
  }
  
  public static boolean isAlkaliMetal(String alias) {
    return ArrayTools.foundInArray(ALKALI_METAL, getUniformAlias(alias));
  }
  
  public static boolean isOtherMetal(String alias) {
    return ArrayTools.foundInArray(OTHER_METAL, getUniformAlias(alias));
  }
  
  public static boolean isTransitionMetal(String alias) {
    return ArrayTools.foundInArray(TRANSITION_METAL, getUniformAlias(alias));
  }
  
  public static boolean isLanthanide(String alias) {
    return ArrayTools.foundInArray(LANTHANIDE, getUniformAlias(alias));
  }
  
  public static boolean isActinide(String alias) {
    return ArrayTools.foundInArray(ACTINIDE, getUniformAlias(alias));
  }
  
  public static boolean isAnyAtom(String alias) {
    return ArrayTools.foundInArray(ANYATOM, getUniformAlias(alias));
  }
  
  public static boolean isAnyGroup(String alias) {
    return ArrayTools.foundInArray(ANYGROUP, getUniformAlias(alias));
  }
  
  public static boolean isProtecting(String alias) {
    return ArrayTools.foundInArray(PROTECTING, getUniformAlias(alias));
  }
  
  /**
   * Returns the standard name of the input alias, if it represents a known homology.
   */
  public static String getStandardHomologyName(String alias) {
    String uniformAlias = getUniformAlias(alias);
    // Handled groups are searched before convertible ones, and the first synonym is the standard
    // name. For example, "Hal" gives "halogen".
    for (String[] syns: handledHomologies) {
      if (ArrayTools.foundInArray(syns, uniformAlias)) 
        return syns[0]; 
    }
    for (String[] syns: convertedHomologies) {
      if (ArrayTools.foundInArray(syns, uniformAlias)) 
        return syns[0]; 
    }
    // An unknown alias comes back in uniform form, lower case with spaces removed: "My Group"
    // gives "mygroup".
    return uniformAlias;
  }
  
  /**
   * Returns the possible aliases for the input alias, if it represents a known homology.
   */
  public static String[] getAlternativeHomologyNames(String alias) {
    String uniformAlias = getUniformAlias(alias);
    for (String[] syns: handledHomologies) {
      if (ArrayTools.foundInArray(syns, uniformAlias)) { 
        // This is the internal array itself, not a copy, so a caller that writes to it changes the
        // lookup tables.
        return syns; 
      } 
    }
    for (String[] syns: convertedHomologies) {
      if (ArrayTools.foundInArray(syns, uniformAlias)) { 
        return syns; 
      }
    }
    return new String[]{uniformAlias};
  }
  
  private static String getUniformAlias(String alias) {
    if (alias == null) return alias;
    // toLowerCase uses the default locale, and only space characters are removed, not other
    // whitespace.
    return alias.toLowerCase().replace(" ", "");
  }
  
  /**
   * Checks whether the supplied molecule contains any homology atom that can be 
   * converted to a query feature.
   */
  public static boolean containsQueryConvertibleHomology(Molecule mol) {
    // The graph union covers atoms of the root and of R-group members, so homologies inside
    // R-group definitions are found too.
    MoleculeGraph gu = mol.getGraphUnion();
    int atomCount = gu.getAtomCount();
    for (int i = 0; i < atomCount; i++) {
      MolAtom a = gu.getAtom(i);
      if (a.isPseudo() && isConvertibleHomology(a.getAliasstr(), true))
        return true;
    }
    return false;
  }
  
  /** Checks whether a Molecule contains at least one homology R-atom. */
  public static boolean hasHomologyRAtom(Molecule mol) {
    // The count comes from the graph union but atoms are read from mol itself. The two can differ
    // for an RgMolecule.
    int atomCount = mol.getGraphUnion().getAtomCount();
    for (int i = 0; i < atomCount; i++) 
      if (isHomologyRAtom(mol.getAtom(i)))
        return true;
    return false;
  }
}
