/*
 * Finds the simple cycles of a molecule's bond graph, up to a size limit, by removing atoms one at
 * a time and replacing each removed atom with merged paths between its neighbours. setGraph binds
 * the graph and must precede each search. startRingSearch builds per-atom path tables (tab, pcTab,
 * edgeLength) and repeatedly removes the atom with the fewest path entries until none remain or a
 * limit stops it; every path that returns to its own endpoint is kept as a ring. Paths are integer
 * ids whose bond lists and interior atoms live in labelEdge and labelNode, and freed ids are
 * reused. At the end, bond-index rings are ordered into atom-index rings, read through getRings
 * and getAromaticAndAliphaticRings.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.BondTable;
import beldetia.util.IntVector;

import java.util.BitSet;
import java.util.Vector;

public class FindAllRings implements CallbackIface {
    /**
     * Default ring size cap in bonds, used until startRingSearch overwrites maxRingSize; 0 there
     * means no limit.
     */
    public static final int MAXRINGSIZE = 18;
    private int maxRingSize = MAXRINGSIZE;
    /**
     * Default ring count cap; startRingSearch replaces maxNumberOfRings, where 0 means unlimited.
     */
    public static final int MAXNUMBEROFRINGS = 1000;
    private int maxNumberOfRings = MAXNUMBEROFRINGS;
    /**
     * Counts checkEdges calls in the current search for comparison with maxSteps; reset at each
     * search start.
     */
    int counter = 0;

    /**
     * A value a caller can pass as millionSteps, allowing 50,000,000 checkEdges calls.
     */
    public static final int SUGGESTED_STEP_LIMIT = 50;
    /**
     * Maximum number of checkEdges calls; 0 disables the step limit.
     */
    private int maxSteps = 0;

    /**
     * Set when adding another ring would exceed maxNumberOfRings; the search then stops with the
     * rings gathered so far.
     */
    boolean ringCountLimitReached = false;
    /**
     * Set when checkEdges throws TimeoutException; rings found before that are still converted.
     */
    boolean stepCountLimitReached = false;

    private MoleculeGraph molecule;
    private int edgeCount, nodeCount;
    /**
     * Per atom, one slot per neighbour holding the path ids that currently join this atom to the
     * neighbour in the same slot of tab. A null row marks an atom that is outside the search or
     * already removed.
     */
    private IntVector[][] pcTab;
    /**
     * Indexed by path id: the bond indices along that path, or null while the path is still a
     * single original bond.
     */
    private Vector labelEdge;
    /**
     * Indexed by path id: the atoms interior to that path, or null for a single original bond;
     * used to keep merged paths simple.
     */
    private Vector labelNode;
    /**
     * Per atom, the neighbour atom for each pcTab slot, or -1 for a free slot; a slot naming the
     * atom itself stores closed paths, which become rings.
     */
    private int[][] tab;
    /**
     * Stack of path ids released by freeNode; getFreeEdge reuses them before the label vectors
     * grow.
     */
    private IntVector freeEdges;
    /**
     * Per atom, the total number of path ids across its pcTab slots, or -1 for an excluded or
     * removed atom.
     */
    private int[] edgeLength;
    protected Vector rings;
    /**
     * Rings as ordered arrays of atom indices, built from rings at the end of a search; null
     * before the first search.
     */
    protected int[][] ringIdxes;
    /**
     * Number of selected atoms not yet removed in the current search.
     */
    private int pnodeLength;
    /**
     * Initial capacity of each new label list: the ring size cap, or 10 when there is none.
     */
    private int capacity;
    /**
     * Scratch bit sets over atom indices for disjointLabels; nzero is never set, so and-ing nbits
     * with it clears nbits.
     */
    private BitSet nbits = null, nzero = null;

    public FindAllRings() {
        super();
        rings = new Vector();
        freeEdges = new IntVector();
        ringIdxes = null;
    }

    public FindAllRings(MoleculeGraph m) {
        this();
        setGraph(m);
    }

    /**
     * Binds the graph and clears earlier results; an RgMolecule is searched through its graph
     * union. The bit sets created here are nulled at the end of each search, so this must run
     * again before the next startRingSearch.
     */
    public void setGraph(MoleculeGraph m) {
        if (m instanceof RgMolecule) {
            m = m.getGraphUnion();
        }
        molecule = m;
        nodeCount = molecule.getAtomCount();
        edgeCount = molecule.getBondCount();
        rings.removeAllElements();
        freeEdges.removeAllElements();
        pnodeLength = 0;
        nbits = new BitSet(nodeCount);
        nzero = new BitSet(nodeCount);
        ringIdxes = null;
    }

    /**
     * Returns null until a search has run; each entry lists a ring's atom indices in walking
     * order, as built by convertRings.
     */
    public int[][] getRings() {
        return ringIdxes;
    }

    public int getRingsize() {
        return rings.size();
    }

    /**
     * Starts a ring search on aromatic atoms only.
     */
    public void startRingSearch(int maxSize) {
        startRingSearch(maxSize, true, MAXNUMBEROFRINGS);
    }

    /**
     * Starts a ring search.
     */
    public void startRingSearch(int maxSize, boolean aromOnly) {
        startRingSearch(maxSize, aromOnly, MAXNUMBEROFRINGS);
    }

    /**
     * Starts a ring search.
     */
    public void startRingSearch(int maxSize, boolean aromOnly, int numLimit) {
        startRingSearch(maxSize, aromOnly, numLimit, 0);
    }

    /**
     * Starts a ring search.
     *
     * @param maxSize Maximum ring size (0: no limit)
     * @param aromOnly Only aromatic atoms are involved (otherwise all)
     * @param maxNumOfRings Maximum number of rings (0: no limit)
     * @param millionSteps Upper limit for the number of steps in the ring search in millions
     */
    public void startRingSearch(int maxSize, boolean aromOnly, int maxNumOfRings, int millionSteps) {
        // Runs in four stages: builds the tables from the selected atoms, removes atoms one by
        // one, converts the found rings to atom order, then drops the working tables.
        maxRingSize = maxSize;
        maxNumberOfRings = maxNumOfRings;

        // Example: millionSteps 2 allows 2,000,000 checkEdges calls; 0 keeps the step limit off.
        maxSteps = millionSteps * 1000000;

        capacity = maxSize > 0 ? maxSize : 10;
        counter = 0;

        ringCountLimitReached = false;
        stepCountLimitReached = false;

        convertGraph(aromOnly);

        boolean rc = true;
        int n;
        int idx = 0;
        try {
            // removeAtom returns false only when the ring count cap is hit; the step cap ends the
            // loop through the exception instead.
            while (pnodeLength > 0 && rc) {
                n = chooseNode();
                rc = removeAtom(n);
            }
        } catch (TimeoutException e) {
            stepCountLimitReached = true;
        }

        // Runs even after a limit stops the search, so partial results are still returned.
        ringIdxes = convertRings(molecule, rings);

        //this is for the GC
        tab = null;
        pcTab = null;
        labelEdge = null;
        labelNode = null;
        edgeLength = null;
        nbits = null;
        nzero = null;
    }

    public boolean ringCountLimitReached() {
        return ringCountLimitReached;
    }

    public boolean stepCountLimitReached() {
        return stepCountLimitReached;
    }

    public boolean timeoutReached() {
        return ringCountLimitReached || stepCountLimitReached;
    }

    private void convertGraph(boolean aromOnly) {
        MolAtom atom;
        MolBond bond;

        // Each selected atom gets a neighbour table sized to its bond count plus one, all slots
        // initially free, and is counted in pnodeLength. Unselected atoms get edgeLength -1 and
        // null rows. Each bond between two distinct selected atoms then becomes a path whose id
        // equals its bond index, entered from both ends. Both label vectors start with a null
        // entry per bond, so original bonds carry null labels.
        rings.removeAllElements();
        freeEdges.removeAllElements();
        pcTab = new IntVector[nodeCount][];
        tab = new int[nodeCount][];
        edgeLength = new int[nodeCount];
        for (int ii = 0; ii < nodeCount; ++ii) {
            atom = molecule.getAtom(ii);
            if (aromOnly && !aromAtom(atom)) {
                edgeLength[ii] = -1;
                continue;
            }
            int bc = atom.getBondCount();
            pcTab[ii] = new IntVector[bc + 1];
            tab[ii] = new int[bc + 1];
            for (int i = 0; i < bc + 1; i++) {
                tab[ii][i] = -1;
            }
            ++pnodeLength;
        }
        labelEdge = new Vector();
        for (int i = 0; i < edgeCount; i++) {
            labelEdge.addElement(null);
        }
        labelNode = new Vector();
        for (int i = 0; i < edgeCount; i++) {
            labelNode.addElement(null);
        }
        for (int j = 0; j < edgeCount; j++) {
            bond = molecule.getBond(j);
            int startnum = molecule.indexOf(bond.getAtom1());
            int endmun = molecule.indexOf(bond.getAtom2());
            // Excluded atoms have null pcTab rows, so skipping their bonds keeps every path inside
            // the selected atoms.
            if (startnum == endmun || // drop loop bonds
                (pcTab[startnum] == null) || (pcTab[endmun] == null)) {// the bond belongs to an unselected atom
                continue;
            }
            createEdge(startnum, endmun, j);
        }
    }

    /**
     * Registers path id aid at both endpoints so that each one lists the other as a neighbour.
     */
    private void createEdge(int a, int b, int aid) {
        createEdge1(a, b, aid);
        createEdge1(b, a, aid);
    }

    private void createEdge1(int a, int b, int aid) {
        int idx = getTabIndex(a, b, true);
        IntVector pcpairs = pcTab[a][idx];
        if (pcpairs == null) {
            pcpairs = new IntVector();
            pcTab[a][idx] = pcpairs;
        }
        pcpairs.addElement(aid);
        edgeLength[a]++;
    }

    // select a node to further eliminate
    private int chooseNode() {
        // Scans for the remaining atom with the fewest path entries; ties keep the lowest index.
        // Example: edgeLength {-1, 3, 2, 2} picks atom 2.
        int len = Integer.MAX_VALUE;
        int idx = -1;
        for (int j, j0 = 0; j0 < pcTab.length; j0++) {
            if ((j = edgeLength[j0]) >= 0) {
                if (j < len) {
                    len = j;
                    idx = j0;
                }
            }
        }
        return idx; // the node to be eliminated
    }

    /**
     * Tries to merge two bonds from a joint atom
     * If it is successful, the merged bond will be in to the label vector and the next bond in the molecule
     * will be tried to merge to the end of the label vector this way all bonds from the atom will be merged to
     * the end of the vector, after that a cycle could be found which can be added to the result cycles.
     *
     * @param node The joint atom that need to break
     */
    private boolean removeAtom(int node) throws TimeoutException {
        // For each neighbour slot of node, closed paths stored against node itself are recorded as
        // rings. Otherwise each path to that neighbour is paired with every path in the same or a
        // later slot, and each accepted pair becomes a new path between the two neighbours. The
        // neighbour's slot back to node is then cleared and its edgeLength reduced, so no path
        // through node survives. Finally node's own ids are released.
        IntVector varray[] = pcTab[node];
        for (int k1 = 0; k1 < varray.length; k1++) {
            IntVector pcpairs = varray[k1];
            int k1a = tab[node][k1];
            if (pcpairs == null) {
                continue;
            }
            if (k1a == node) { // the pair to form a ring
                for (int j1 = 0, z1 = pcpairs.size(); j1 < z1; j1++) {
                    // Checked before each add, so the cap is never exceeded; returning false stops
                    // the search with node left in place.
                    if (maxNumberOfRings > 0 && rings.size() >= maxNumberOfRings) {
                        ringCountLimitReached = true;
                        return false;
                    }
                    // Stores the bond-list object itself; setFreeEdge later replaces only the
                    // labelEdge entry, so the ring keeps its bonds.
                    rings.addElement(labelEdge.elementAt(pcpairs.elementAt(j1)));
                }
                continue;
            }
            // Starting at k1 covers each slot pair once and includes a slot paired with itself,
            // which joins two different paths to the same neighbour into a cycle.
            for (int k2 = k1; k2 < varray.length; k2++) {
                IntVector pcpairs2 = varray[k2];
                int k2a = tab[node][k2];
                if (pcpairs2 == null || k2a == node) {
                    continue;
                }
                mergeEdges(pcpairs, pcpairs2, node, k1a, k2a);
            }

            // remove h and cells
            int idx = getTabIndex(k1a, node);
            // Merged paths were added to slots between the two outer neighbours, never to this
            // slot, so only paths through node are dropped here.
            edgeLength[k1a] -= pcTab[k1a][idx].size();
            pcTab[k1a][idx] = null;
            tab[k1a][idx] = -1;
        }
        // remove original node;

        freeNode(node);
        return true;
    }

    /**
     * Releases every path id held by the removed atom and marks it -1 so that chooseNode skips it.
     */
    private void freeNode(int n) {
        IntVector vpcop2[] = pcTab[n];
        for (int j2 = 0; j2 < vpcop2.length; j2++) {
            if (vpcop2[j2] != null) {
                for (int c3 = vpcop2[j2].size() - 1; c3 >= 0; c3--) {
                    setFreeEdge(vpcop2[j2].elementAt(c3));
                }
                vpcop2[j2] = null;
            }
        }
        pcTab[n] = null;
        tab[n] = null;
        edgeLength[n] = -1;
        pnodeLength--;
    }

    /**
     * Clears both labels of the id and pushes it for reuse.
     */
    private void setFreeEdge(int a) {
        labelEdge.setElementAt(null, a);
        labelNode.setElementAt(null, a);
        freeEdges.addElement(a);
    }

    /**
     * Pops the most recently freed id, or appends a new id at the end of both label vectors;
     * either way the id gets fresh empty labels.
     */
    private int getFreeEdge() {
        int a = -1;
        int j = freeEdges.size() - 1;
        if (j >= 0) {
            a = freeEdges.elementAt(j);
            freeEdges.removeElementAt(j);
            labelEdge.setElementAt(newEdgeLabel(), a);
            labelNode.setElementAt(newNodeLabel(), a);
        } else {
            a = labelEdge.size();
            labelEdge.addElement(newEdgeLabel());
            labelNode.addElement(newNodeLabel());
        }
        return a;
    }

    private IntVector newEdgeLabel() {
        return new IntVector(capacity);
    }

    private IntVector newNodeLabel() {
        return new IntVector(capacity);
    }

    private boolean checkEdges(int k1, int k2, int n, int start, int end) throws TimeoutException {
        // Decides whether paths k1 and k2 through n may join: the step counter is checked first,
        // then the combined bond count against maxRingSize, then whether their interior atoms are
        // disjoint, then the subclass hook. A null label counts as one bond, and counter only
        // advances when a step limit is set. Example: with maxRingSize 6, paths of 4 and 3 bonds
        // total 7 and are rejected.
        if (maxSteps > 0 && counter++ > maxSteps) {
            throw new TimeoutException();
        }
        IntVector ish1 = (IntVector) labelEdge.elementAt(k1);
        IntVector ish2 = (IntVector) labelEdge.elementAt(k2);
        int k1n = 1, k2n = 1;
        if (ish1 != null) {
            k1n = ish1.size(); // number of cells(inlcuding core)
        }
        if (ish2 != null) {
            k2n = ish2.size();
        }
        if (maxRingSize > 0 && k1n + k2n > maxRingSize) {
            return false;
        }
        IntVector ash1 = (IntVector) labelNode.elementAt(k1);
        IntVector ash2 = (IntVector) labelNode.elementAt(k2);
        // A shared interior atom would make a walk that revisits an atom rather than a simple
        // path.
        if (!disjointLabels(ash1, ash2)) {
            return false;
        }
        // edges are mergeable
        return checkEdgeCompatibility(ash1, ash2, n, start, end);
    }

    /**
     * Extension point for subclasses to reject a merge, given both paths' interior atoms, the
     * removed atom n and the endpoints start and end; this version accepts every pair.
     */
    protected boolean checkEdgeCompatibility(IntVector t0NodeComponents,
                                             IntVector t1NodeComponents,
                                             int n, int start, int end) {
        return true;
    }

    private void mergeEdges(IntVector vpcp1, IntVector vpcp2, int n, int start, int end) throws TimeoutException {
        // Tries every pair made of one path from each list and merges each accepted pair. When
        // both lists are the same object, only pairs with c2 above c1 are tried, so a path is
        // never paired with itself and each pair is tried once.
        for (int c1 = 0, z1 = vpcp1.size(); c1 < z1; c1++) {
            int ici1 = vpcp1.elementAt(c1);
            for (int c2 = (vpcp1 == vpcp2) ? c1 + 1 : 0, z2 = vpcp2.size(); c2 < z2; c2++) {
                int ici2 = vpcp2.elementAt(c2);
                if (checkEdges(ici1, ici2, n, start, end)) {
                    mergeEdges(ici1, ici2, n, start, end);
                }
            }
        }
    }

    private void mergeEdges(int c1, int c2, int n, int start, int end) {
        // Builds a new path from start to end through n. Its bond list joins both bond lists, plus
        // the direct bond from n for each side that is a single original bond. Its interior atoms
        // are both interior lists plus n. Example: original bonds start–n and n–end give a
        // two-bond path with interior {n}.
        IntVector ish1 = (IntVector) labelEdge.elementAt(c1); //cell labels IntVector of LINKS (not nodes)
        IntVector ish2 = (IntVector) labelEdge.elementAt(c2);
        IntVector ash1 = (IntVector) labelNode.elementAt(c1); // nodes in labels IntVector of NODES (not links)
        IntVector ash2 = (IntVector) labelNode.elementAt(c2);
        // merge a new core
        int k1 = getFreeEdge();
        IntVector ish3 = (IntVector) labelEdge.elementAt(k1);
        IntVector ash3 = (IntVector) labelNode.elementAt(k1); // the new label
        mergeLabels(ish3, ish1, ish2);
        mergeLabels(ash3, ash1, ash2);
        if (ish1 == null) {
            ish3.addElement(molecule.indexOf(molecule.getAtom(n).getBondTo(molecule.getAtom(start))));
        }
        if (ish2 == null) {
            ish3.addElement(molecule.indexOf(molecule.getAtom(n).getBondTo(molecule.getAtom(end))));
        }
        ash3.addElement(n);
        // The new id is added at both endpoints; when start equals end it is added once to that
        // atom's self slot, and removing that atom later turns it into a ring.
        addEdge(start, end, k1);
        if (start != end) {
            addEdge(end, start, k1);
        }
    }

    private void addEdge(int a, int b, int k) {
        int idx = getTabIndex(a, b, true);
        IntVector pcpairs = pcTab[a][idx];
        if (pcpairs == null) {
            pcpairs = new IntVector();
            pcTab[a][idx] = pcpairs;
        }
        pcpairs.addElement(k);
        edgeLength[a]++;
    }

    private int getTabIndex(int a, int b) {
        return getTabIndex(a, b, false);
    }

    private int getTabIndex(int a, int b, boolean sadd) {
        // Finds the slot of neighbour b in a's row. Without sadd, a missing neighbour gives -1.
        // With sadd, the first free slot is claimed; if there is none, the tab and pcTab rows are
        // both doubled and b takes the first new slot. Example: a full row of length 3 grows to 6,
        // b goes to slot 3, and slots 4 and 5 are marked free.
        int fs = -1;
        int[] tN = tab[a];
        for (int j = 0; j < tN.length; j++) {
            if (tN[j] == b) {
                return j;
            }
            if (fs == -1 && tN[j] == -1) {
                fs = j; //free slot
            }
        }
        if (!sadd) { //search only
            return -1;
        }
        if (fs != -1) { //alloced free slot
            tN[fs] = b;
            return fs;
        }

        //alloc new slot
        int olen = tN.length;
        int nlen = 2 * olen;
        int ntN[] = new int[nlen];
        System.arraycopy(tN, 0, ntN, 0, olen);
        tab[a] = ntN;
        IntVector opcTN[] = pcTab[a];
        IntVector nopcTN[] = new IntVector[nlen];
        System.arraycopy(opcTN, 0, nopcTN, 0, olen);
        pcTab[a] = nopcTN;

        //insert new element
        tab[a][olen] = b;

        //set free
        for (int j = olen + 1; j < nlen; j++) {
            tab[a][j] = -1;
        }

        return olen;
    }

    /**
     * Returns true if the two nodeSets are disjoint.
     */
    private boolean disjointLabels(IntVector n1, IntVector n2) {
        // A null list belongs to an original bond, which has no interior atoms, so nothing can
        // overlap. Otherwise n1 is marked into the cleared nbits and each atom of n2 is looked up
        // there.
        if (n1 == null || n2 == null) {
            return true;
        }

        //Should unselect the previously selected nodes
        nbits.and(nzero);

        //Select the n1 nodes
        for (int i = n1.size() - 1; i >= 0; i--) {
            nbits.set(n1.elementAt(i));
        }

        //If any node is in n2 too then they are not disjoint
        for (int i = n2.size() - 1; i >= 0; i--) {
            if (nbits.get(n2.elementAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static void mergeLabels(IntVector n3, IntVector n1, IntVector n2) {
        // Appends n1 then n2 to n3, skipping null lists, with no check for repeats.
        if (n1 != null) {
            n3.addAll(n1);
        }
        if (n2 != null) {
            n3.addAll(n2);
        }
    }

    /**
     * Tests whether the given atom can be aromatic.
     */
    public static boolean aromAtom(MolAtom a) {
        // A valence error, a non-negative DO_NOT_AROMATIZE query property or query aromaticity 2
        // each exclude the atom before its element is considered.
        if (a.hasValenceError()) {
            return false;
        }
        int atno = a.getAtno();
        if (a.getQPropAsInt("DO_NOT_AROMATIZE") >= 0) {
            return false;
        }

        if (a.getQueryAromaticity() == 2) {
            return false;
        }

        if (atno == 128 || atno == 129) {
            return true; // atom types 128 and 129 can be aromatic
        } else if (atno == 6) { // carbon
            if (a.getCharge() != 0) {
                return true;
            }
            // uncharged carbon can be aromatic if it has an aromatic bond or exactly one bond of type 2 or 7
            int nArom = 0, nBond = a.getBondCount();
            for (int i = 0; i < nBond; ++i) {
                int t = a.getBond(i).getType();
                if (t == MolBond.DOUBLE || t == 7) {
                    ++nArom;
                }
                if (t == MolBond.AROMATIC) {
                    return true; // aromatic bond - *absolutely* sure

                }
            }
            // Example: a carbon with one double bond and two single bonds qualifies; one with two
            // double bonds does not.
            if (nArom == 1) {
                return true;
            }
            return false; // other cases are impossible
        } else if (aromElements(atno)) {
            if (a.getBondCount() < 5) {
                return true;
            } else {
                return false;
            }
        }
        return false; // not an aromatic element, so can't be aromatic
    }

    public static boolean aromElements(int atno) {
        return (atno > 4 && atno < 9) || // B, C, N, O
                (atno > 13 && atno < 17) || // Si, P, S
                atno == 33 || atno == 34 || atno == 52 ||
                // As, Se, Te
                atno == 128 || atno == 129 || atno == 131 || atno == 132 ||
                atno == 136;
    }

    private int[][] convertRings(MoleculeGraph m, Vector r) {
        // Turns each ring's unordered bond indices into atoms in walking order. The walk starts at
        // the first atom of the lowest-indexed ring bond. At each atom, the neighbour row is
        // scanned from its end for a bond still in the ring set; that neighbour is appended and
        // the bond cleared. Example: bonds 0 (A–B), 1 (B–C) and 2 (C–A) start at A and give [C, B,
        // A] or [B, C, A], so the start atom comes last.
        int[][] ctb = m.getCtab();
        BondTable bTbl = m.getBondTable();
        BitSet tmpBs = new BitSet(edgeCount);
        int[][] res = new int[r.size()][];
        int[] tmpRing = new int[m.getBondCount()];
        for (int k = 0; k < res.length; k++) {
            IntVector ringBonds = (IntVector) r.elementAt(k);
            int minIdx = edgeCount;
            tmpBs.clear();
            for (int i = ringBonds.size() - 1; i >= 0; i--) {
                int j = ringBonds.elementAt(i);
                minIdx = Math.min(j, minIdx);
                tmpBs.set(j);
            }
            int startAtom = m.indexOf(m.getBond(minIdx).getAtom1());
            int tmpRingIdx = 0;
            boolean error = false;
            do {
                boolean found = false;
                int a = -1;
                int[] ctbRow = ctb[startAtom];
                for (int i = ctbRow.length - 1; i >= 0 && !found; i--) {
                    a = ctbRow[i];
                    int bIdx = bTbl.getBondIndex(startAtom, a);
                    if (tmpBs.get(bIdx)) {
                        tmpRing[tmpRingIdx++] = a;
                        tmpBs.clear(bIdx);
                        found = true;
                    }
                    // Set when the scan reaches the start of the row without finding a ring bond;
                    // the walk then ends, leaving a shorter array for this ring.
                    if (!found && i == 0) {
                        error = true;
                    }
                }
                startAtom = a;
            } while (tmpRingIdx < ringBonds.size() && !error);
            int[] ringAtoms = new int[tmpRingIdx];
            System.arraycopy(tmpRing, 0, ringAtoms, 0, ringAtoms.length);
            res[k] = ringAtoms;
        }
        return res;
    }

    /**
     * Returns the index of the first set bit
     */
    private static int getFirstSetBitPosition(int[] bits) {
        // Reads bits from the most significant end of each int, so position 0 is bit 31 of
        // bits[0]. Example: bits {0, 0x40000000} gives 32 + 1 = 33. With no set bit the result is
        // bits.length * 32.
        for (int i = 0; i < bits.length; i++) {
            int curr = bits[i];
            for (int j = 31; j >= 0; j--) {
                if ((curr & (1 << j)) != 0) {
                    return ((31 - j) + i * 32);
                }
            }
        }
        return bits.length * 32;
    }

    public Object callback(String msg, Object o) {
        // Only the setGraph message changes state; every message returns null.
        if (msg.equals("setGraph")) {
            setGraph((MoleculeGraph) o);
        } else if (msg.equals("findAllrings")) {
            return null;
        }
        return null;
    }

    public int[][][] getAromaticAndAliphaticRings() {
        // Needs a finished search because it reads ringIdxes. Index 0 of the result holds rings
        // that isAromatic accepts and index 1 holds all others, each in getRings order.
        Vector aromaticRings = new Vector(ringIdxes.length);
        Vector aliphaticRings = new Vector(ringIdxes.length);
        for (int i = 0; i < ringIdxes.length; i++) {
            if (isAromatic(ringIdxes[i])) {
                aromaticRings.add(ringIdxes[i]);
            } else {
                aliphaticRings.add(ringIdxes[i]);
            }
        }
        int[][] aromaticRingIdxs = new int[aromaticRings.size()][];
        aromaticRings.toArray(aromaticRingIdxs);
        int[][] aliphaticRingIdxs = new int[aliphaticRings.size()][];
        aliphaticRings.toArray(aliphaticRingIdxs);
        int[][][] result = new int[2][][];
        result[0] = aromaticRingIdxs;
        result[1] = aliphaticRingIdxs;
        return result;
    }

    protected boolean isAromatic(int[] ring) {
        // Every bond between consecutive ring atoms, including the one from the last atom back to
        // the first, must be of type AROMATIC.
        MoleculeGraph g = getGraph();
        for (int i = 0; i < ring.length; i++) {
            int nextIdx = (i + 1) % ring.length;
            MolAtom currentAtom = g.getAtom(ring[i]);
            MolAtom nextAtom = g.getAtom(ring[nextIdx]);
            if (currentAtom.getBondTo(nextAtom).getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    protected MoleculeGraph getGraph() {
        return molecule;
    }

    /**
     * Checked exception thrown by checkEdges once the step limit is passed; it is caught only in
     * startRingSearch, which records it as stepCountLimitReached.
     */
    private class TimeoutException extends Exception {
        TimeoutException() {
            super();
        }
    }
}
