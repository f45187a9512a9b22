package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntRange;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * Enumerates the structures a Markush structure stands for: the combinations of the Markush
 * features that the feature bits select.
 * <ul>
 * <li>1: link nodes, repeated by each count of their range,</li>
 * <li>4096: repeating units, repeated by each count of their subscript range,</li>
 * <li>8: R-atoms, replaced by each member of their R-group,</li>
 * <li>16: atom lists, set to each element of the list,</li>
 * <li>32: bond lists, set to each bond type they stand for,</li>
 * <li>2048: position variation bonds, bound to each atom of their multicenter group,</li>
 * <li>1024: the atom marks stay on the generated structures, for a next enumerator.</li>
 * </ul>
 * Only the features on marked atoms (see {@link ExpansionUtil#markUnionAtoms}) are enumerated.
 * <p>
 * A structure is generated from a copy of the Markush structure by expanding one feature at a
 * time, always one that lies inside no other feature still to expand (a link node before the
 * parts of its repeated fragment, an R-atom before the parts of the inserted member), until
 * none is left. Each expansion is a choice among its options; the choices made for a structure
 * are kept, and the next structure takes the next option at the last choice that has one.
 * In random mode every choice is random.
 * <p>
 * The Markush enumeration needs the "Markush Enumeration Plugin" licence.
 */
public class CombinationEnumerator extends MolEnumerator {

    private static final String LICENSE_NAME = "Markush Enumeration Plugin";
    /** Property of a generated structure holding its enumeration code. */
    static final String ENUMERATION_CODE = "ENUMERATION_CODE";
    private static final String MARKED = "MARKED";

    private static final int LINK_NODES = 1;
    private static final int RGROUPS = 8;
    private static final int ATOM_LISTS = 16;
    private static final int BOND_LISTS = 32;
    private static final int KEEP_MARKS = 1024;
    private static final int MULTICENTERS = 2048;
    private static final int REPEATING_UNITS = 4096;

    /** Maximal number of repeat counts taken from an open subscript range. */
    private static final int MAX_REPEATS = 10;

    /** The Markush structure. */
    private Molecule mol = null;
    private int features = LINK_NODES | RGROUPS | ATOM_LISTS | BOND_LISTS | MULTICENTERS | REPEATING_UNITS;

    /** The choices of the next structure to generate, and the option counts of the choices. */
    private IntVector choices = new IntVector();
    private IntVector sizes = new IntVector();
    private boolean finished = false;
    private boolean licenseChecked = false;
    private Random rnd = new Random();

    private boolean enumCodeNeeded = false;
    private String structureID = null;

    protected CombinationEnumerator() {
    }

    /**
     * Creates an enumerator of the given features.
     *
     * @param features the feature bits
     */
    public CombinationEnumerator(int features) {
        this.features = features;
    }

    /**
     * Sets the Markush structure. It is not changed by the enumeration.
     *
     * @param molP the Markush structure
     */
    public void setMol(Molecule molP) {
        mol = molP;
        restart();
    }

    protected void setFeatures(int f) {
        features = f;
        restart();
    }

    private void restart() {
        choices = new IntVector();
        sizes = new IntVector();
        finished = mol == null;
    }

    public Object clone() {
        CombinationEnumerator e = (CombinationEnumerator) super.clone();
        e.choices = new IntVector();
        e.sizes = new IntVector();
        e.finished = e.mol == null;
        e.rnd = new Random();
        return e;
    }

    public void setLicenseEnvironment(String env) {
        super.setLicenseEnvironment(env);
        licenseChecked = false;
    }

    /**
     * The molecule passed on when no structure is generated: a copy of the structure as it was
     * set, with the atom marks it got (see {@link QueryEnumerator}).
     */
    Molecule getUnchanged(Molecule input) {
        return mol != null ? mol.cloneMolecule() : input;
    }

    void setEnumCodeNeeded(boolean value) {
        enumCodeNeeded = value;
    }

    void setStructureID(String id) {
        structureID = id;
    }

    private void checkLicense() {
        if (!licenseChecked) {
            LicenseHandler.getInstance().checkLicense(LICENSE_NAME, licenseEnvironment);
            licenseChecked = true;
        }
    }

    protected boolean hasMoreElements0() {
        return !finished;
    }

    protected Molecule nextElement0(boolean random) {
        if (finished) {
            return null;
        }
        checkLicense();
        return nextStructure(random);
    }

    /**
     * Generates the next structure, once the licence is checked.
     *
     * @param random true for a random structure
     * @return the structure, or null if there are no more
     */
    Molecule nextStructure(boolean random) {
        if (finished) {
            return null;
        }
        Molecule result = generate(random);
        if (!random) {
            advance();
        }
        return result;
    }

    /**
     * Moves the choices on to the next structure: the last choice that has a next option takes
     * it, and the choices after it are made again.
     */
    private void advance() {
        for (int k = choices.size() - 1; k >= 0; --k) {
            if (choices.elementAt(k) + 1 < sizes.elementAt(k)) {
                choices.setSize(k + 1);
                sizes.setSize(k + 1);
                choices.setElementAt(choices.elementAt(k) + 1, k);
                return;
            }
        }
        finished = true;
    }

    /**
     * Generates a structure, taking the stored choices first and the first option (or a random
     * one) for the choices beyond them, which are stored.
     */
    private Molecule generate(boolean random) {
        Molecule work = mol.cloneMolecule();
        work.setValenceCheckEnabled(false);
        IntVector made = new IntVector();
        int k = 0;
        Step step;
        while ((step = findNextStep(work)) != null) {
            int n = step.size;
            int c;
            if (random) {
                c = rnd.nextInt(n);
            } else if (k < choices.size()) {
                c = choices.elementAt(k);
            } else {
                c = 0;
                choices.addElement(0);
                sizes.addElement(n);
            }
            made.addElement(c);
            k++;
            apply(work, step, c);
        }
        Molecule result = work;
        if (work instanceof RgMolecule) {
            result = fixRgroupDefs((RgMolecule) work);
            // no R-atom left: the structure is a copy of its root, detached from the R-group
            // molecule
            if (result instanceof RgMolecule && ((RgMolecule) result).getRgroupCount() == 0) {
                result = ((RgMolecule) result).getRoot().cloneMolecule();
            }
        }
        if ((features & KEEP_MARKS) == 0) {
            for (int i = result.getAtomCount() - 1; i >= 0; --i) {
                result.getAtom(i).setQProp(MARKED, null);
            }
        }
        result.setValenceCheckEnabled(true);
        if (enumCodeNeeded) {
            result.setProperty(ENUMERATION_CODE, getEnumerationCode(made));
        }
        return result;
    }

    /**
     * The enumeration code of a structure: the structure ID, if one is given, and the 1-based
     * options taken at the successive choices, for example "M12:2.1.3".
     */
    private String getEnumerationCode(IntVector made) {
        StringBuffer buf = new StringBuffer();
        if (structureID != null) {
            String id = mol.getProperty(structureID);
            buf.append(id != null ? id : structureID).append(':');
        }
        for (int i = 0; i < made.size(); ++i) {
            if (i > 0) {
                buf.append('.');
            }
            buf.append(made.elementAt(i) + 1);
        }
        return buf.toString();
    }

    ////////////////////////// features //////////////////////////

    private static final int T_LINK = 0;
    private static final int T_REPUNIT = 1;
    private static final int T_RGROUP = 2;
    private static final int T_ATOMLIST = 3;
    private static final int T_BONDLIST = 4;
    private static final int T_MULTIBOND = 5;

    /** One feature to expand, with the number of its options. */
    private static class Step {
        int type;
        MolAtom atom;
        MolBond bond;
        Sgroup sgroup;
        int[] options;
        int size;
        /** The atoms the feature lies on. */
        MolAtom[] anchor;
        /** The atoms copied with the feature (link nodes, repeating units), or null. */
        HashSet scope;
    }

    /**
     * Finds the next feature to expand: the first, in the order link nodes, repeating units,
     * R-atoms, atom lists, bond lists, position variation bonds, that lies inside the copied
     * atoms of no other feature.
     */
    private Step findNextStep(Molecule work) {
        ArrayList steps = collectSteps(work);
        for (int i = 0; i < steps.size(); ++i) {
            Step s = (Step) steps.get(i);
            boolean free = true;
            for (int j = 0; j < steps.size() && free; ++j) {
                Step t = (Step) steps.get(j);
                if (t != s && t.scope != null && containsAll(t.scope, s.anchor)
                        && !(s.scope != null && containsAll(s.scope, t.anchor))) {
                    free = false;
                }
            }
            if (free) {
                return s;
            }
        }
        return null;
    }

    private static boolean containsAll(HashSet set, MolAtom[] atoms) {
        for (int i = 0; i < atoms.length; ++i) {
            if (!set.contains(atoms[i])) {
                return false;
            }
        }
        return true;
    }

    private ArrayList collectSteps(Molecule work) {
        ArrayList steps = new ArrayList();
        int atomCount = work.getAtomCount();
        RgMolecule rg = work instanceof RgMolecule ? (RgMolecule) work : null;
        if ((features & LINK_NODES) != 0) {
            for (int i = 0; i < atomCount; ++i) {
                MolAtom a = work.getAtom(i);
                if (a.isLinkNode() && isMarkedAtom(a)
                        && a.getLinkNodeOuterAtom(0) != -1 && a.getLinkNodeOuterAtom(1) != -1) {
                    int min = Math.max(a.getMinRepetitions(), 1);
                    int max = a.getMaxRepetitions();
                    if (max >= min) {
                        Step s = new Step();
                        s.type = T_LINK;
                        s.atom = a;
                        s.options = new int[max - min + 1];
                        for (int j = 0; j < s.options.length; ++j) {
                            s.options[j] = min + j;
                        }
                        s.anchor = new MolAtom[] {a};
                        s.scope = getLinkFragment(a);
                        add(steps, s);
                    }
                }
            }
        }
        if ((features & REPEATING_UNITS) != 0) {
            for (int i = 0, n = work.getSgroupCount(); i < n; ++i) {
                Sgroup sg = work.getSgroup(i);
                if (sg instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sg)
                        && sg.getAtomCount() > 0 && isMarkedSgroup(sg)) {
                    Step s = new Step();
                    s.type = T_REPUNIT;
                    s.sgroup = sg;
                    int x = sg.findCrossingBonds().length;
                    String subscript = sg.getSubscript();
                    if (x > 1 && x <= 4 && subscript != null && IntRange.isValidRangeString(subscript)) {
                        IntRange range = new IntRange(subscript);
                        range.setMaxCount(MAX_REPEATS);
                        IntVector counts = new IntVector();
                        while (range.hasNext()) {
                            counts.add(range.next());
                        }
                        s.options = counts.toArray();
                    }
                    if (s.options == null || s.options.length == 0) {
                        // a unit repeated by no range is kept once
                        s.options = new int[] {-1};
                    }
                    s.anchor = sg.getAtomArray();
                    s.scope = new HashSet();
                    for (int j = 0; j < s.anchor.length; ++j) {
                        s.scope.add(s.anchor[j]);
                    }
                    add(steps, s);
                }
            }
        }
        if ((features & RGROUPS) != 0 && rg != null) {
            for (int i = 0; i < atomCount; ++i) {
                MolAtom a = work.getAtom(i);
                if (a.getAtno() == 134 && isMarkedAtom(a)) {
                    int k = rg.findRgroupIndex(a.getRgroup());
                    if (k != -1 && rg.getRgroupMemberCount(k) > 0) {
                        Step s = new Step();
                        s.type = T_RGROUP;
                        s.atom = a;
                        s.options = new int[rg.getRgroupMemberCount(k)];
                        for (int j = 0; j < s.options.length; ++j) {
                            s.options[j] = j;
                        }
                        s.anchor = new MolAtom[] {a};
                        add(steps, s);
                    }
                }
            }
        }
        if ((features & ATOM_LISTS) != 0) {
            for (int i = 0; i < atomCount; ++i) {
                MolAtom a = work.getAtom(i);
                int[] list = a.getList();
                if (a.getAtno() == 128 && isMarkedAtom(a) && list != null && list.length > 0) {
                    Step s = new Step();
                    s.type = T_ATOMLIST;
                    s.atom = a;
                    s.options = (int[]) list.clone();
                    s.anchor = new MolAtom[] {a};
                    add(steps, s);
                }
            }
        }
        if ((features & BOND_LISTS) != 0) {
            for (int i = 0, n = work.getBondCount(); i < n; ++i) {
                MolBond b = work.getBond(i);
                if (BOND_TYPES[b.getType()].length > 1
                        && isMarkedAtom(b.getAtom1()) && isMarkedAtom(b.getAtom2())) {
                    Step s = new Step();
                    s.type = T_BONDLIST;
                    s.bond = b;
                    s.options = BOND_TYPES[b.getType()];
                    s.anchor = new MolAtom[] {b.getAtom1(), b.getAtom2()};
                    add(steps, s);
                }
            }
        }
        if ((features & MULTICENTERS) != 0) {
            MulticenterSgroup[] mcsgs = getMulticenterSgroups(work);
            for (int i = 0; i < mcsgs.length; ++i) {
                MulticenterSgroup sg = mcsgs[i];
                MolAtom c = sg.getCentralAtom();
                if (c == null || !isMarkedAtom(c) || sg.getAtomCount() == 0) {
                    continue;
                }
                for (int j = 0; j < c.getBondCount(); ++j) {
                    MolBond b = c.getBond(j);
                    MolAtom other = b.getOtherAtom(c);
                    if (b.getType() != 9 && isMarkedAtom(other)) {
                        Step s = new Step();
                        s.type = T_MULTIBOND;
                        s.atom = c;
                        s.bond = b;
                        s.sgroup = sg;
                        s.options = new int[sg.getAtomCount()];
                        for (int k = 0; k < s.options.length; ++k) {
                            s.options[k] = k;
                        }
                        s.anchor = new MolAtom[] {c, other};
                        add(steps, s);
                        break;
                    }
                }
            }
        }
        return steps;
    }

    private static void add(ArrayList steps, Step s) {
        s.size = s.options.length;
        steps.add(s);
    }

    /**
     * The atoms a link node repeats: those reached from it without passing its outer bonds.
     */
    private static HashSet getLinkFragment(MolAtom link) {
        MolBond b0 = link.getBond(link.getLinkNodeOuterAtom(0));
        MolBond b1 = link.getBond(link.getLinkNodeOuterAtom(1));
        HashSet atoms = new HashSet();
        ArrayList stack = new ArrayList();
        atoms.add(link);
        stack.add(link);
        while (!stack.isEmpty()) {
            MolAtom a = (MolAtom) stack.remove(stack.size() - 1);
            for (int i = a.getBondCount() - 1; i >= 0; --i) {
                MolBond b = a.getBond(i);
                if (b != b0 && b != b1) {
                    MolAtom other = b.getOtherAtom(a);
                    if (atoms.add(other)) {
                        stack.add(other);
                    }
                }
            }
        }
        return atoms;
    }

    /**
     * Expands a feature by the option of the given index.
     */
    private void apply(Molecule work, Step s, int c) {
        int option = s.options[c];
        switch (s.type) {
        case T_LINK:
            insertLinkPart(work, s.atom, option);
            break;
        case T_REPUNIT:
            if (option < 0) {
                work.ungroupSgroup(s.sgroup);
            } else {
                insertRepeatingPart(work, (RepeatingUnitSgroup) s.sgroup, option);
            }
            break;
        case T_RGROUP: {
            RgMolecule rg = (RgMolecule) work;
            int k = rg.findRgroupIndex(s.atom.getRgroup());
            Molecule member = rg.getRgroupMember(k, option).cloneMolecule();
            insertRgroupMember(work, s.atom, member, true);
            break;
        }
        case T_ATOMLIST:
            s.atom.setList(null);
            s.atom.setAtno(option);
            break;
        case T_BONDLIST:
            s.bond.setType(option);
            break;
        case T_MULTIBOND:
            expandMultiBond(work, s, (MulticenterSgroup) s.sgroup, option);
            break;
        default:
            break;
        }
    }

    /**
     * Binds the position variation bond to the chosen atom of its multicenter group instead of
     * the central atom. The group and its central atom go when no bond is left on it.
     */
    private static void expandMultiBond(Molecule work, Step s, MulticenterSgroup sg, int option) {
        MolAtom c = s.atom;
        MolBond b = s.bond;
        MolAtom other = b.getOtherAtom(c);
        MolAtom target = sg.getAtom(option);
        work.removeBond(b);
        if (!target.isBoundTo(other)) {
            MolBond nb = b.getAtom1() == c ? b.cloneBond(target, other) : b.cloneBond(other, target);
            work.add(nb);
        }
        if (c.getBondCount() == 0) {
            work.ungroupSgroup(sg);
            if (work.indexOf(c) != -1) {
                work.removeAtom(c);
            }
        }
    }

    ////////////////////////// enumerability //////////////////////////

    /**
     * Tells whether a molecule has a marked feature that the given feature bits enumerate.
     *
     * @param m        the molecule
     * @param features the feature bits
     * @return true if there is something to enumerate
     */
    static boolean hasFeatures(Molecule m, int features) {
        CombinationEnumerator e = new CombinationEnumerator(features);
        return !e.collectSteps(m).isEmpty();
    }
}
