package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Builds the expansion graph of a Markush structure: a directed acyclic graph whose nodes are
 * the variable parts of the structure (link nodes, R-atoms, atom lists and repeating units) and
 * whose edges lead from a part to the parts it contains, so that a part is always expanded
 * before the parts that it copies or inserts.
 * <p>
 * The nodes standing for atoms are the atoms of the structure themselves; they are held in a
 * {@link SelectionMolecule}, which neither reparents the atoms nor registers the graph edges on
 * them, so the structure is left unchanged. Repeating units get a helper node each.
 * An edge is a bond from the parent (atom 1) to the child (atom 2); an edge with set sequence 1
 * leads to one of several alternatives (an R-group member), any other edge to a part that is
 * always present.
 */
public class ExpansionHelper extends ExpansionUtil {

    /** Query property of a helper node holding the repeating unit it stands for. */
    protected static final String REPEATINGUNIT = "REPEATINGUNIT";

    /** The structure whose expansion graph is built. */
    protected Molecule mol = null;
    /** The structure as an R-group molecule, or null if it is not one. */
    protected RgMolecule rgmol = null;
    /** The graph union of the structure: root and R-group members. */
    protected MoleculeGraph union = null;
    /** The multicenter S-groups of the structure. */
    protected MulticenterSgroup[] multicenterSgroups = new MulticenterSgroup[0];
    /** Helper nodes of the graph keyed by what they stand for (S-group, member, bond). */
    protected Hashtable helperTable = new Hashtable();

    /**
     * Creates a helper with no structure; set one with {@link #setMolecule(Molecule)}.
     */
    public ExpansionHelper() {
    }

    /**
     * Creates a helper for the given structure.
     *
     * @param m the Markush structure
     */
    public ExpansionHelper(Molecule m) {
        setMolecule(m);
    }

    /**
     * Sets the structure whose expansion graph is built. The structure is not copied and not
     * changed.
     *
     * @param m the Markush structure
     */
    public void setMolecule(Molecule m) {
        mol = m;
        rgmol = m instanceof RgMolecule ? (RgMolecule) m : null;
        union = m.getGraphUnion();
        multicenterSgroups = getMulticenterSgroups(m);
        helperTable = new Hashtable();
    }

    /**
     * Checks whether an atom is a variable part: a link node, an R-atom with a defined R-group
     * or an atom list.
     *
     * @param a the atom
     * @return true if the atom has to be expanded
     */
    public boolean isExpandable(MolAtom a) {
        if (a.isLinkNode()) {
            return true;
        }
        int atno = a.getAtno();
        if (atno == 134) {
            return rgmol != null && rgmol.findRgroupIndex(a.getRgroup()) != -1;
        }
        return atno == 128;
    }

    /**
     * Checks whether a bond is a bond list: its type stands for more than one bond type.
     *
     * @param b the bond
     * @return true if the bond has to be expanded
     */
    public boolean isExpandable(MolBond b) {
        return getBondTypes(b).length > 1;
    }

    /**
     * Checks whether a repeating unit has to be expanded: a repeating unit that is not a
     * polymer.
     *
     * @param sgroup the repeating unit S-group
     * @return true if the repeating unit has to be expanded
     */
    public boolean isExpandable(RepeatingUnitSgroup sgroup) {
        return !PolymerUtil.isPolymerSgroup(sgroup);
    }

    /**
     * Checks whether a bond is a position variation bond: a bond, other than a coordinate bond,
     * to the central atom of a multicenter S-group.
     *
     * @param b the bond
     * @return true if the bond has to be expanded
     */
    public boolean isExpandableMultiBond(MolBond b) {
        if (b.getType() == 9) {
            return false;
        }
        return isCentralAtom(b.getAtom1()) || isCentralAtom(b.getAtom2());
    }

    private boolean isCentralAtom(MolAtom a) {
        if (a.getAtno() != 137) {
            return false;
        }
        for (int i = 0; i < multicenterSgroups.length; ++i) {
            if (multicenterSgroups[i].getCentralAtom() == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * The concrete bond types a bond may stand for.
     */
    int[] getBondTypes(MolBond b) {
        return BOND_TYPES[b.getType()];
    }

    /**
     * Returns whether the bond lists and position variation bonds get nodes in the graph.
     * The plain graph holds atoms and repeating units only.
     */
    protected boolean areBondsIncluded() {
        return false;
    }

    /**
     * Builds the expansion graph: the top level parts first, then the parts of every node
     * added, until no new node comes.
     *
     * @return the expansion graph
     * @throws ExpansionException if the parts depend on each other in a cycle (an R-group
     *         containing itself) or a link node has no well defined repetition fragment
     */
    public MoleculeGraph createExpansionGraph() throws ExpansionException {
        helperTable = new Hashtable();
        SelectionMolecule g = new SelectionMolecule();
        initExpansionGraph(g);
        for (int i = 0; i < g.getAtomCount(); ++i) {
            addChildren(g, g.getAtom(i));
        }
        findExpansionSequence(g, g);
        return g;
    }

    /**
     * Adds the top level parts: the variable atoms and repeating units of the root structure.
     *
     * @param g the expansion graph
     * @throws ExpansionException if the structure cannot be expanded
     */
    protected void initExpansionGraph(MoleculeGraph g) throws ExpansionException {
        for (int i = 0, n = mol.getAtomCount(); i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            if (isExpandable(a) && g.indexOf(a) == -1) {
                g.add(a);
            }
        }
        Molecule parentMol = rgmol != null ? rgmol.getRoot() : mol;
        for (int i = 0, n = mol.getSgroupCount(); i < n; ++i) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup instanceof RepeatingUnitSgroup && isExpandable((RepeatingUnitSgroup) sgroup)) {
                MolAtom helper = getRepeatingUnitHelper((RepeatingUnitSgroup) sgroup);
                if (sgroup.getParentMolecule() == parentMol && g.indexOf(helper) == -1) {
                    g.add(helper);
                }
            }
        }
    }

    /**
     * Returns the node of a repeating unit, created at the first call.
     */
    private MolAtom getRepeatingUnitHelper(RepeatingUnitSgroup sgroup) {
        MolAtom helper = (MolAtom) helperTable.get(sgroup);
        if (helper == null) {
            helper = createHelperAtom();
            helper.setQProp(REPEATINGUNIT, sgroup);
            helper.setExtraLabel("repunit");
            helperTable.put(sgroup, helper);
        }
        return helper;
    }

    /**
     * Adds the parts that expanding a node copies or inserts.
     */
    private void addChildren(MoleculeGraph g, MolAtom node) throws ExpansionException {
        Object ru = isHelperAtom(node) ? node.getQProp(REPEATINGUNIT) : null;
        if (ru instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup sgroup = (RepeatingUnitSgroup) ru;
            HashSet atoms = new HashSet();
            for (int i = sgroup.getAtomCount() - 1; i >= 0; --i) {
                atoms.add(sgroup.getAtom(i));
            }
            addContents(g, node, atoms, sgroup.getParentMolecule(), sgroup);
        } else if (isHelperAtom(node)) {
            return;
        } else if (node.isLinkNode()) {
            addContents(g, node, getLinkFragment(node), mol, null);
        } else if (node.getAtno() == 134 && rgmol != null) {
            int k = rgmol.findRgroupIndex(node.getRgroup());
            if (k != -1) {
                for (int j = 0, n = rgmol.getRgroupMemberCount(k); j < n; ++j) {
                    addRgroupMemberExpansion(g, node, rgmol.getRgroupMember(k, j), j);
                }
            }
        }
    }

    /**
     * Returns the atoms repeated by a link node: the atoms reached from it without passing its
     * outer bonds, the link node included.
     */
    private HashSet getLinkFragment(MolAtom link) throws ExpansionException {
        ArrayList outer = new ArrayList(2);
        for (int k = 0; k < 2; ++k) {
            int idx = link.getLinkNodeOuterAtom(k);
            if (idx >= 0 && idx < link.getBondCount()) {
                outer.add(link.getBond(idx));
            }
        }
        HashSet atoms = new HashSet();
        ArrayList stack = new ArrayList();
        atoms.add(link);
        stack.add(link);
        while (!stack.isEmpty()) {
            MolAtom a = (MolAtom) stack.remove(stack.size() - 1);
            for (int i = a.getBondCount() - 1; i >= 0; --i) {
                MolBond b = a.getBond(i);
                if (outer.contains(b)) {
                    continue;
                }
                MolAtom other = b.getOtherAtom(a);
                if (atoms.add(other)) {
                    stack.add(other);
                }
            }
        }
        for (int k = 0; k < outer.size(); ++k) {
            if (atoms.contains(((MolBond) outer.get(k)).getOtherAtom(link))) {
                throw new ExpansionException("Link-node repetition fragment is not well defined. Link node (union atom: "
                        + (union.indexOf(link) + 1) + ")");
            }
        }
        return atoms;
    }

    /**
     * Connects to the parent the parts lying wholly inside a set of atoms: variable atoms,
     * repeating units and, if bonds are included, bond lists and position variation bonds.
     *
     * @param g      the expansion graph
     * @param parent the node whose expansion copies the atoms
     * @param atoms  the atoms
     * @param m      the molecule holding the atoms and their S-groups
     * @param self   the repeating unit of the parent node itself, or null
     */
    private void addContents(MoleculeGraph g, MolAtom parent, HashSet atoms, Molecule m, Sgroup self) {
        for (int i = 0, n = union.getAtomCount(); i < n; ++i) {
            MolAtom a = union.getAtom(i);
            if (a != parent && atoms.contains(a) && isExpandable(a)) {
                connect(g, parent, a);
            }
        }
        // The S-groups of a member may be held by the member or by the whole structure.
        Molecule[] holders = (m == null || m == mol) ? new Molecule[] {mol} : new Molecule[] {m, mol};
        for (int h = 0; h < holders.length; ++h) {
            for (int i = 0, n = holders[h].getSgroupCount(); i < n; ++i) {
                Sgroup sgroup = holders[h].getSgroup(i);
                if (sgroup != self && sgroup instanceof RepeatingUnitSgroup
                        && isExpandable((RepeatingUnitSgroup) sgroup) && containsAll(atoms, sgroup)) {
                    connect(g, parent, getRepeatingUnitHelper((RepeatingUnitSgroup) sgroup));
                }
            }
        }
        if (areBondsIncluded()) {
            for (int i = 0, n = union.getBondCount(); i < n; ++i) {
                MolBond b = union.getBond(i);
                if (atoms.contains(b.getAtom1()) && atoms.contains(b.getAtom2())) {
                    if (isExpandable(b)) {
                        addBondListExpansion(g, parent, b);
                    }
                    if (isExpandableMultiBond(b)) {
                        addMultiBondExpansion(g, parent, b);
                    }
                }
            }
        }
    }

    private static boolean containsAll(HashSet atoms, Sgroup sgroup) {
        if (sgroup.getAtomCount() == 0) {
            return false;
        }
        for (int i = sgroup.getAtomCount() - 1; i >= 0; --i) {
            if (!atoms.contains(sgroup.getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Connects the parts of an R-group member to the node that inserts the member.
     *
     * @param g      the expansion graph
     * @param root   the node inserting the member
     * @param member the R-group member
     * @param index  the index of the member in its R-group
     */
    protected void addRgroupMemberExpansion(MoleculeGraph g, MolAtom root, Molecule member, int index) {
        HashSet atoms = new HashSet();
        for (int i = member.getAtomCount() - 1; i >= 0; --i) {
            atoms.add(member.getAtom(i));
        }
        addContents(g, root, atoms, member, null);
    }

    /**
     * Adds the node of a bond list below a parent. The plain graph holds no bond nodes: the bond
     * lists are resolved after all atoms are expanded, so this adds nothing.
     *
     * @param g      the expansion graph
     * @param parent the parent node
     * @param child  the bond list
     */
    protected void addBondListExpansion(MoleculeGraph g, MolAtom parent, MolBond child) {
    }

    /**
     * Adds the node of a position variation bond below a parent. The plain graph holds no bond
     * nodes, so this adds nothing.
     *
     * @param g      the expansion graph
     * @param parent the parent node
     * @param b      the position variation bond
     */
    protected void addMultiBondExpansion(MoleculeGraph g, MolAtom parent, MolBond b) {
    }

    /**
     * Adds an edge that leads to a part always present.
     */
    protected void connect(MoleculeGraph g, MolAtom parent, MolAtom child) {
        connect(g, parent, child, 0);
    }

    /**
     * Adds an edge from parent to child, and child to the graph if it is not there yet. An edge
     * is added once.
     *
     * @param setSeq 1 for an edge to an alternative, 0 otherwise
     */
    protected void connect(MoleculeGraph g, MolAtom parent, MolAtom child, int setSeq) {
        if (g.indexOf(parent) == -1) {
            g.add(parent);
        }
        if (g.indexOf(child) == -1) {
            g.add(child);
        }
        for (int i = g.getBondCount() - 1; i >= 0; --i) {
            MolBond b = g.getBond(i);
            if (b.getAtom1() == parent && b.getAtom2() == child) {
                return;
            }
        }
        MolBond b = new MolBond(parent, child);
        b.setSetSeq(setSeq);
        g.add(b);
    }

    /**
     * Returns the order of expansion of the structure's variable parts: graph union atom
     * indexes, and for a repeating unit the union atom count plus the S-group index.
     * A part comes after every part containing it.
     *
     * @return the expansion sequence
     * @throws ExpansionException if the structure cannot be expanded
     */
    public int[] findExpansionSequence() throws ExpansionException {
        MoleculeGraph g = createExpansionGraph();
        return findExpansionSequence(g, union);
    }

    /**
     * Sorts the nodes of an expansion graph from the root to the leaves: every node comes after
     * all of its parents. Only the edges held by the graph are read.
     *
     * @param g          the expansion graph
     * @param indexGraph the graph giving the returned indexes; a repeating unit node missing
     *                   from it gets its atom count plus the S-group index, other nodes missing
     *                   from it are left out
     * @return the indexes of the nodes in expansion order
     * @throws ExpansionException if the graph has a cycle
     */
    protected int[] findExpansionSequence(MoleculeGraph g, MoleculeGraph indexGraph) throws ExpansionException {
        int n = g.getAtomCount();
        int[] indegree = new int[n];
        int[][] edges = new int[g.getBondCount()][2];
        for (int i = 0; i < edges.length; ++i) {
            MolBond b = g.getBond(i);
            edges[i][0] = g.indexOf(b.getAtom1());
            edges[i][1] = g.indexOf(b.getAtom2());
            indegree[edges[i][1]]++;
        }
        int[] sorted = new int[n];
        int head = 0;
        int tail = 0;
        for (int i = 0; i < n; ++i) {
            if (indegree[i] == 0) {
                sorted[tail++] = i;
            }
        }
        while (head < tail) {
            int p = sorted[head++];
            for (int i = 0; i < edges.length; ++i) {
                if (edges[i][0] == p && --indegree[edges[i][1]] == 0) {
                    sorted[tail++] = edges[i][1];
                }
            }
        }
        if (tail < n) {
            throw new ExpansionException("Cyclic dependency among the Markush features (an R-group containing itself).");
        }
        int[] seq = new int[n];
        int count = 0;
        for (int i = 0; i < n; ++i) {
            MolAtom a = g.getAtom(sorted[i]);
            int idx = indexGraph.indexOf(a);
            if (idx == -1) {
                Object ru = a.getQProp(REPEATINGUNIT);
                if (ru instanceof Sgroup && mol.indexOf((Sgroup) ru) != -1) {
                    idx = indexGraph.getAtomCount() + mol.indexOf((Sgroup) ru);
                }
            }
            if (idx != -1) {
                seq[count++] = idx;
            }
        }
        int[] result = new int[count];
        System.arraycopy(seq, 0, result, 0, count);
        return result;
    }
}
