/*
 * Cleans up locants that cannot apply where the parser put them, working over a parsed name tree
 * in two passes that run only when locant validation is enabled. The first pass lifts substituents
 * with Greek-letter locants from a substituent up to its parent. The second pass walks the tree
 * depth-first and takes one of three repairs for each misplaced locant: turning it into a "yl"
 * radical suffix, moving the substituent up to its grandparent, or splitting an oxy group. Repair
 * methods return index offsets so the loop that called them can allow for substituents that left
 * its list. The changed flag gathers every edit, and checkTree reports it.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;

public class InvalidLocantChecker implements Refactoring<Structure> {

    /**
     * When false, checkTree leaves the tree untouched and returns false.
     */
    private boolean validateLocants;
    /**
     * Reset at the start of each checkTree call; any edit in either pass sets it to true.
     */
    private boolean changed = false;
    /**
     * Substituents already judged to be mono-atomic chains. The map compares keys by reference, so
     * two equal-looking nodes stay separate, and it is rebuilt before each second pass.
     */
    private IdentityHashMap<Structure, Boolean> singleAtoms;


    public InvalidLocantChecker(boolean validateLocants) {
        this.validateLocants = validateLocants;
    }

    /**
     * The Greek-letter pass must run first, because it moves substituents that the invalid-locant
     * pass would otherwise judge against the wrong parent.
     */
    public boolean checkTree(Structure sub) {
        if (!validateLocants) {
            return false;
        }
        changed = false;
        replaceLocantsWithGreekLetters(sub);
        singleAtoms = new IdentityHashMap<Structure, Boolean>();
        replaceInvalidLocants(sub);
        return changed;
    }

    /**
     * Works post-order, so children are settled before their own parent is examined. The root is
     * skipped because it has no parent to move anything into.
     */
    private void replaceLocantsWithGreekLetters(Structure sub) {
        int n = sub.substituentCount();
        for (int i = 0; i < n; i++) {
            replaceLocantsWithGreekLetters(sub.getSubstituent(i));
        }
        final boolean implicitGreekLetter = hasImplicitGreekLetter(sub.getParent());
        final boolean isCandidateForGreekLetters = hasFunctionalGroup(sub.getParent()) && !hasFunctionalGroup(sub);

        // Nothing moves unless the parent's value mentions alpha or beta, or the parent has a
        // functional group that this substituent lacks.
        if (sub.isRoot() || !implicitGreekLetter && !isCandidateForGreekLetters) {
            return;
        }
        // Greek-located children are collected first and moved afterwards, so the substituent list
        // is not changed while it is being iterated.
        ArrayList<Structure> greekLetters = new ArrayList<Structure>();
        for (Structure g : sub.getSubstituentList()) {
            if (hasGreekLocant(g)) {
                greekLetters.add(g);
            }
        }
        for (Structure g : greekLetters) {
            // With a functional-group parent and no alpha or beta in its value, every Greek child
            // moves. Otherwise a child moves only when the parent's value contains that child's
            // first locant text.
            if (isCandidateForGreekLetters && !implicitGreekLetter ||
                    hasImplicitGreekLetter(sub.getParent(), g.getLocantInParent().getLocant(0).toString())) {
                sub.removeSubstituent(g);
                sub.getParent().addSubstituent(g);
                changed = true;
            }
        }
    }

    /**
     * A name containing "sulf" returns false before any suffix is checked. Otherwise suffix types
     * 0, 1 or 5, or a name containing "acid", count as a functional group.
     */
    private boolean hasFunctionalGroup(Structure cc) {
        if (cc == null) {
            return false;
        }
        String name = cc.getName();
        if (name != null && name.contains("sulf")) {
            return false;
        }
        for (Suffix s : cc.getSuffixList()) {
            int t = s.getType();
            if (t == 0 || t == 5 || t == 1) {
                return true;
            }
        }
        return name != null && name.contains("acid");
    }

    private boolean hasGreekLocant(Structure sub) {
        if (!sub.hasLocant()) {
            return false;
        }
        Locant l = sub.getLocantInParent().getLocant(0);
        return l.isGreekLetter();
    }

    /**
     * The locant text is placed unescaped inside a ".*" regular expression, so any regex
     * characters in it act as pattern syntax.
     */
    private boolean hasImplicitGreekLetter(Structure sub, String l) {
        if (sub instanceof SimpleStructure) {
            String v = ((SimpleStructure) sub).getValue();
            return v.matches(".*" + l + ".*");
        }
        return false;
    }

    private boolean hasImplicitGreekLetter(Structure sub) {
        if (sub instanceof SimpleStructure) {
            String v = ((SimpleStructure) sub).getValue();
            return v.matches(".*(alpha|beta).*");
        }
        return false;
    }

    /**
     *
     * @return offset to apply to the caller's substituent index
     */
    private int replaceInvalidLocants(Structure sub) {
        // A negative offset steps the index back by the number of substituents that left this
        // list. For example, at i=3 with two moved out, i becomes 1 and then 2 after i++. If the
        // index would fall below zero, the i >= 0 guard ends the loop.
        for (int i = 0; i < sub.substituentCount() && i >= 0; i++) {
            i += replaceInvalidLocants(sub.getSubstituent(i));
        }
        return replaceInvalidLocants(sub, false);
    }

    /**
     *
     * @return offset to apply to the caller's substituent index
     */
    private int replaceInvalidLocants(Structure sub, boolean invertFine) {
        // invertFine is true only when a locant has just been pushed onto this node from its
        // ligand. A node without a parent cannot hold such a locant, so the numbering is rejected.
        // A heteroatom parent is rejected in every case.
        if (invertFine && sub.getParent() == null) {
            throw new NameImportException("Invalid numbering.");
        }
        if (sub.getParent() instanceof HeteroAtom) {
            throw new NameImportException("Name cannot be recognized.");
        }

        // Returns without changes when the node has no locant, when it is a heteroatom, or when it
        // is a simple structure with an empty value.
        if (sub == null || sub instanceof HeteroAtom || !sub.hasLocant() || (sub instanceof SimpleStructure && ((SimpleStructure) sub).getValue().length() == 0)) {
            return 0;
        } else if (sub.getParent() == null) {
            multiRadicalCheck(sub, invertFine);
            return 0;
        }
        //multiple locants
        if (sub.getLocantInParent().size() > 1) {
            return 0;
        }

        HashSet<String> functionalClasses = new HashSet<String>();
        functionalClasses.add("carbonyl");
        functionalClasses.add("sulfinyl");
        functionalClasses.add("sulfonyl");

        Structure parent = sub.getParent();
        String parentName = parent instanceof SimpleStructure ? ((SimpleStructure) parent).getName() : "";
        Locant l = sub.hasLocant() ? sub.getLocantInParent().getLocant(0) : null;
            
        // Hydro entries on a single-atom substituent move to its parent. Index 0 is read each time
        // because every removal shifts the rest down.
        if (sub instanceof SimpleStructure && parent instanceof SimpleStructure && Util.atomCount(((SimpleStructure) sub).getValue()) == 1) {
            int c = sub.hydroCount();
            for (int i = 0; i < c; i++) {
                parent.addHydro(sub.getHydro(0));
                sub.removeHydro(0);
                changed = true;
            }
        }

        //e:  2-yl[acetacetate] | 1-yl[acetaldehyde], methylidin[acetonitrile]
        if (hasLocant(parent, l) && !functionalClasses.contains(parentName) ||
                !spaceCheck(sub, parent)) {

            // When the parent already uses this locant, or the space check fails, the locant may
            // be turned into a "yl" suffix on the substituent itself. Either way nothing more is
            // done here.
            if (isRadicalNumbering(parent, sub, l, parentName)) {
                sub.addSuffix(SuffixFactory.createSuffix("|", "yl", sub.getLocantInParent(), 1, 2));
                sub.setLocantInParent((LocantList) null);
                changed = true;
            }
            return 0;
        }

        //fetch cloneSet
        ArrayList<Structure> cloneSet = new ArrayList<Structure>();
        // Clones of sub that follow it directly in the parent's list are gathered, so a multiplied
        // substituent is repaired as one group.
        cloneSet.add(sub);
        for (int h = parent.indexOf(sub) + 1; h < parent.substituentCount() &&
                parent.getSubstituent(h).getCloneOf() != null &&
                parent.getSubstituent(h).isCloneOf(sub); h++) {
            cloneSet.add(parent.getSubstituent(h));
        }
        return replaceLocantOrSubstituent(cloneSet, parent, functionalClasses);
    }

    /**
     * Returns true for a substituent that is not space separated, or one that comes first in its
     * parent. Otherwise the result depends on the space-separated flag at sub's own index.
     */
    private boolean spaceCheck(Structure sub, Structure parent) {
        if (!sub.isSpaceSeparated()) {
            return true;
        }
        int i = parent.indexOf(sub);
        if (i < 1) {
            return true;
        }
        return !parent.getSubstituent(i).isSpaceSeparated();
    }

    /**
     * A Greek-letter locant is also checked as its numeric equivalent, keeping the same parent
     * index.
     */
    private boolean hasLocant(Structure parent, Locant l) {
        if (!parent.isRoot() && "oxy".equals(parent.getName())) {
             return false; // substituent{oxy{sub{spaceseperated,locant=5}}}
        }
        if (parent.hasLocant(l)) {
            return true;
        }
        if (l.isGreekLetter()) {
            int i = Util.greekLetterToNumbering(l.getValue());
            return parent.hasLocant(new SimpleLocant(i, l.getParent()));
        }
        return false;

    }

    /**
     * A space-separated substituent counts as radical numbering when the parent lacks the locant
     * and the substituent has a radical suffix. Otherwise there must be a lone, simply located,
     * non-oxy substituent on an "acet"-named parent that has no radical suffix yet.
     */
    private static boolean isRadicalNumbering(Structure parent, Structure sub, Locant l, String parentName) {
        if (sub.isSpaceSeparated()) {
            return !parent.hasLocant(l) && sub.getFirstRadicalSuffixIndex() > -1;
        }

        if (parent.substituentCount() != 1) {
            //2-propyl acetate
            return false;
        }

        if (!(l instanceof SimpleLocant)){
            return false;
        }

        if (parentName.indexOf("acet") < 0) { //acetonitrile1-yl
            return false;
        }

        if (sub instanceof SimpleStructure) {
            if (sub.getName().endsWith("oxy")) {
                return false;
            }
        }

        if (!sub.isRoot && sub instanceof SimpleStructure && sub.hasLocant(l) && sub.getLocantInParent().size() == 1) {
            return parent.getFirstRadicalSuffixIndex() < 0;
        }

        return false;
    }

    /**
     * Applies to a root-level node whose locant count equals its substituent count. Locants 1,4
     * with two substituents give the first substituent a "yl" suffix at 1 and the second a "yl"
     * suffix at 4, and the node loses its own locants.
     */
    private void multiRadicalCheck(Structure sub, boolean invertFine) {
        if (invertFine || sub.getParent() != null) {
            return;
        }
        LocantList l = sub.getLocantInParent();
        if (l != null && l.size() == sub.substituentCount()) {
            if ((sub instanceof SimpleStructure) && ((SimpleStructure) sub).getType()==1) {
                return;
            }
            for (int i = 0; i < sub.substituentCount(); i++) {
                Locant l1 = l.getLocant(i);
                int p = l1.getParent();
                // The parent index is set to 0 only for the duration of the check, so the locant
                // can be compared with the substituent's own locants.
                l1.setParent(0);
                if (sub.getSubstituent(i).hasLocant() || !sub.getSubstituent(i).hasLocant(l1)) {
                    return;
                }
                l1.setParent(p);
            }
            sub.setLocantInParent((LocantList) null);
            for (int i = 0; i < sub.substituentCount(); i++) {
                LocantList ll = new LocantList();
                ll.tryAddLocant(l.getLocant(i));
                Suffix suffix = SuffixFactory.createSuffix("|", "yl", ll, 1, 2);
                sub.getSubstituent(i).addSuffix(suffix);
                changed = true;
            }
        }
    }


    /**
     * Here sub is the ligands' parent and parent is their grandparent. The branches are tried in
     * order: oxy splitting, moving the whole clone set, moving an ortho/meta/para ligand, moving a
     * ligand off a located sub, and finally handling a sub without a locant.
     */
    private int replaceLocantOrSubstituent(ArrayList<Structure> cloneSet, Structure sub, HashSet<String> functionalClasses) {
        Structure ligand = cloneSet.get(0);
        Structure parent = sub.getParent();
        Locant loc0 = ligand.getLocantInParent().getLocant(0);

        // Once a sub is recorded as single-atom, it keeps that treatment for later clones and
        // siblings, even after earlier moves have changed it.
        boolean singleAtom = ParserUtil.isMonoAtomicChain(sub, functionalClasses) || singleAtoms.containsKey(sub);
        boolean branchLast = singleAtom && cloneSet.size() == 1;
        if (singleAtom) {
            singleAtoms.put(sub, true);
        }
        //there aza to heteroatoms are separated: 2-amino-5-hydroxybenzoic acide
        boolean inlineGroup = singleAtom && (!(loc0 instanceof AzaLocant) || !ParserUtil.isAmide(parent, true));
        // leftSide holds when the clone set starts at sub's first substituent.
        boolean leftSide = cloneSet.get(0) == sub.getSubstituent(0);

        // Every clone but the last goes into its own copy of the oxy group on the grandparent,
        // taking the clone's locant with it. The last clone's locant passes to sub, so sub stays
        // in place.
        if (!branchLast && parent != null && isOxy(sub) && leftSide) { //methoxy4,6-dimethoxy
            for (int i = 0; i < cloneSet.size() - 1; i++) {
                Structure s = cloneSet.get(i);
                sub.removeSubstituent(s);
                Structure clone = sub.cloneStructure();
                clone.clearSubstituentList();
                clone.addSubstituent(s);
                sub.removeSubstituent(s);
                //from -oxy to oxy-
                clone.setLocantInParent(s.getLocantInParent());
                s.setLocantInParent(new LocantList());
                parent.addSubstituent(clone);
                changed = true;
            }

            Structure s = cloneSet.get(cloneSet.size() - 1);
            sub.setLocantInParent(s.getLocantInParent());
            s.setLocantInParent(new LocantList());
            return 0;
        }
        else if (!inlineGroup && cloneSet.size() > 1 && parent != null) {
            // Non-inline multiplied ligands all move to the grandparent. The offset is the
            // negative of their count.
            for (int i = 0; i < cloneSet.size(); i++) {
                sub.removeSubstituent(cloneSet.get(i));
                parent.addSubstituent(cloneSet.get(i));
                changed = true;
            }
            return -cloneSet.size();
        }
        else if (isOrthoMetaParaLigands(ligand, sub, inlineGroup, functionalClasses)) {
            sub.removeSubstituent(ligand);
            parent.addSubstituent(ligand);
            changed = true;
            return -1;
        } else if (sub.getLocantInParent() != null) {
            int changedCount = 0;
            // An oxy group whose ligand is a clone of its first substituent is split before the
            // general move below is tried.
            if ((changedCount = checkOxyGroupWithMultipliedLigands(ligand, sub, parent)) != 0) {
                changed = true;
                return changedCount;
            }
            if (parent != null) {
                parent.addSubstituent(ligand);
                sub.removeSubstituent(ligand);
                changed = true;
                return -1;
            }
        } else {
            //copy
            if (inlineGroup && sub.substituentCount() > 1 && !sub.getSubstituent(0).equals(ligand) && !ParserUtil.isSameStructure(sub.getSubstituent(0), ligand)) {
                // An inline ligand is nested under sub's first substituent when that substituent
                // is a different structure.
                sub.getSubstituent(0).addSubstituent(ligand);
                sub.removeSubstituent(ligand);
                changed = true;
                return -1;
            } else if (parent != null || !ParserUtil.canHasRadical(ligand, loc0)) {

                // M-Femidxobactin
                if (ligand.hasLocant(loc0) && !ligand.isRoot()) {
                    int index = ligand.indexOfUnLocantedSuffix();
                    if (index > -1) {
                        ligand.getSuffix(index).addLocant(loc0);
                        ligand.setLocantInParent((LocantList) null);
                        changed = true;
                        return 0;
                    }
                }

                // The locant moves up onto sub, and sub is rechecked with invertFine set, which
                // throws if sub has no parent.
                sub.setLocantInParent(ligand.getLocantInParent());
                ligand.setLocantInParent((LocantList) null);
                return replaceInvalidLocants(sub, true);
            } else {
                // With no grandparent, and a ligand that can take a radical, the locant becomes a
                // "yl" suffix on the ligand.
                ligand.addSuffix(SuffixFactory.createSuffix("|", "yl", ligand.getLocantInParent(), 1, 2));
                ligand.setLocantInParent((LocantList) null);
                changed = true;
            }
        }
        return 0;
    }

    private boolean isOxy(Structure sub) {
        return "oxy".equals(sub.getName());
    }

    private boolean isOrthoMetaParaLigands(Structure ligand, Structure sub, boolean contractable, HashSet<String> functionalClasses) {
        if (ligand instanceof SimpleStructure && sub instanceof SimpleStructure) {
            return contractable & !functionalClasses.contains(sub.getName()) &&
                ligand.getLocantInParent().isOrthoMetaPara() && ParserUtil.isMonoAtomicChain(ligand, functionalClasses) &&
                !sub.getName().startsWith("ox") && !hasSignificantSuffix(sub.getParent());
        }
        return false;
    }

    /**
     * Any parent that itself has a parent counts as significant. Otherwise a name ending in "yl"
     * or "acid" counts, as does a suffix of type 2 or a suffix whose value is non-empty and is
     * neither "=" nor "#".
     */
    private boolean hasSignificantSuffix(Structure parent) {
        if (parent == null) {
            return false;
        }
        if (parent.getParent() != null) { //ethyltrimethylsilane
            return true;
        }
        if (parent.getName() != null) {
            if (parent.getName().endsWith("yl") || parent.getName().endsWith("acid")) {
                return true;
            }
        }
        for (int i = 0; i < parent.suffixCount(); i++) {
            Suffix s = parent.getSuffix(i);
            if (s.getType() == 2) {
                return true;
            }
            if (s.getValue().length() > 0 &&
                (!s.getValue().equals("=") && !s.getValue().equals("#"))) { //sulfido = actually no significant suffix
                return true;
            }
        }
        return false;
    }

    private int checkOxyGroupWithMultipliedLigands(Structure ligand, Structure sub, Structure parent) {
        // moves a ligand cloned from the first substituent of an oxy group into a new oxy group on the parent
        if ((sub instanceof SimpleStructure) && ((SimpleStructure) sub).getName().equals("oxy")) {
            if (parent != null && ligand.isCloneOf(sub.getSubstituent(0))) {
                Structure s = new SimpleStructure("O", "oxy");
                s.addSubstituent(ligand);
                sub.removeSubstituent(ligand);
                s.setLocantInParent(ligand.getLocantInParent());
                ligand.setLocantInParent(new LocantList());
                parent.addSubstituent(s);
                // A single ligand has left sub, so the caller's index steps back by one.
                return -1;
            }
        }

        return 0;
    }

}
