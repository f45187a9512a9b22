/*
 * Holds one node of a digraph built over molecule atoms. Each node carries an atom, its index,
 * child branches, an optional parent link, a topology code and an integer weight. Constructors
 * take the weight from calcWeight unless one is given. Before a correction is added, they flip the
 * chirality bits of the topology, so R and S are exchanged. Phantom nodes carry index -1.
 * setToPhantom turns an existing node into one, dropping its branches and cutting its weight by
 * ten, and addBranch grows the branch array in blocks of four.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;

/**
 * 
 * Represents an atom with branches in a digraph.
 *
 */
final class DiGraphElement {
    /**
     * Two topology bits that constructors flip with XOR when either is set, so CHIRALITY_R (0x8)
     * becomes CHIRALITY_S (0x10) and the reverse, and a value with both set loses both.
     */
    static final int CHIRALITY_MASK = 0x18;
    static final int CHIRALITY_R = 0x8;
    static final int CHIRALITY_S = 0x10;
    private static final int auxR = 2;
    private static final int auxS = 1;

    private MolAtom node;
    /**
     * -1 marks a phantom or unplaced node.
     */
    private int idx = -1;
    private DiGraphElement[] branches;
    /**
     * Count of filled slots in branches, which can be smaller than the array length because
     * addBranch allocates in steps of four.
     */
    private int branchLength = 0;
    private DiGraphElement parent = null;

    private int weight = 0;
    static final int PHANTOM_DENOMINATOR = 100;

    private int order = 0;
    private int topology = 0;

    public DiGraphElement() {
    }

    /**
     * Creates a phantom DiGraphElement with the given weight.
     * @param compareVal weight
     */
    public DiGraphElement(int compareVal) {
        this.node = null;
        this.idx = -1;
        this.topology = 0;
        this.weight = compareVal;
    }
    
    public DiGraphElement(MolAtom n, int i) {
        this.node = n;
        this.idx = i;
        this.topology = 0;
        this.weight = calcWeight(n);
    }


    /**
     * When phantom is true the atom is still stored and used for the weight, but the index becomes
     * -1.
     */
    public DiGraphElement(MolAtom a, int i, int top, int topCorr, boolean phantom) {
        this.node = a;
        this.idx = phantom ? -1 : i;

        // Example: top 0x9 with topCorr 2 becomes 0x11, giving topology 0x13.
        if ((top & CHIRALITY_MASK) != 0)
            top = top ^ CHIRALITY_MASK;
        this.topology = top + topCorr;

        this.weight = calcWeight(a);
    }
    
    /**
     * Unlike the five-argument phantom form, this one drops the atom when phantom is true, yet
     * calcWeight still reads a, so a must be non-null either way.
     */
    public DiGraphElement(MolAtom a, int i, boolean phantom) {
    	this.node = phantom ? null : a;
        this.idx = phantom ? -1 : i;
        this.topology = 0;
        this.weight = calcWeight(a);
    }

    public DiGraphElement(MolAtom n, int i, int top, int topCorr, int weight) {
        this.node = n;
        this.idx = i;

        if ((top & CHIRALITY_MASK) != 0)
            top = top ^ CHIRALITY_MASK;
        this.topology = top + topCorr;

        this.weight = weight;
    }

    public DiGraphElement(MolAtom n, int i, int top, int topCorr, DiGraphElement parent) {
        this.node = n;
        this.idx = i;

        if ((top & CHIRALITY_MASK) != 0) {
            top = top ^ CHIRALITY_MASK;
        }
        this.topology = top + topCorr;

        this.weight = calcWeight(n);
        this.parent = parent;
    }

    public int getTopology() {
        return this.topology;
    }

    public int getIdx() {
        return this.idx;
    }
    
    public void setIdx(int aIdx) {
        this.idx = aIdx;
    }

    public DiGraphElement[] getBranches() {
        return this.branches;
    }

    public DiGraphElement getBranch(int index) {
        if (index < branches.length) {
            return this.branches[index];
        }
        return null;
    }
    
    /**
     * Matches by reference identity and returns the first match, or null.
     */
    public DiGraphElement getBranch(MolAtom bNode) {
        for (int i = 0; i < this.branches.length; i++) {
            if (this.branches[i].getNode() == bNode) {
                return this.branches[i];
            }
        }
        return null;
    }

    public void setBranches(DiGraphElement[] branches) {
        this.branches = branches;
    }

    /**
     * Lazily creates a four-slot array and, when it is full, copies the filled prefix into one
     * four slots larger; the fifth add allocates eight slots.
     */
    public void addBranch(DiGraphElement node) {
        if (this.branches == null) {
            this.branches = new DiGraphElement[4];
        } else if (branchLength == this.branches.length){
            DiGraphElement[] tmp = new DiGraphElement[branchLength + 4];
            System.arraycopy(this.branches, 0, tmp, 0, branchLength);
            this.branches = tmp;
        }
        this.branches[branchLength++] = node;
    }

    public DiGraphElement getParent() {
        return this.parent;
    }

    public void setNode(MolAtom aNode, int aIdx) {
        this.node = aNode;
        this.idx = aIdx;
        this.weight = calcWeight(aNode);
    }
    
    /**
     * Keeps the atom and parent but clears branches; the weight becomes a tenth of the atom's full
     * weight by integer division, so 61200 becomes 6120.
     */
    public void setToPhantom() {
        this.idx = -1;
        this.branches = null;
        branchLength = 0;
       
        this.weight = calcWeight(node) / 10;
    }

    public MolAtom getNode() {
        return node;
    }

    public int getWeight() {
        return this.weight;
    }
    
    public int getOrder() {
        return order;
    }

    public void setOrder(int aOrder) {
        this.order = aOrder;
    }
    
    /**
     * Places the atomic number above the mass number: atno 6 with mass number 12 gives 6*10000 +
     * 12*100 = 61200. The mass term stays below one atomic-number step only while the mass number
     * is under 100.
     */
    static int calcWeight(MolAtom a) {
        int w = 0;
        int atno = a.getAtno();
        // atomic number 130 is weighted as 0
        if (atno == 130) {
            atno = 0;
        }
        w += atno * 10000;
        w += a.getMassno() * 100;
        return w;
    }


    /**
     * Counts descendants recursively: each element adds its branch array length, then each
     * non-null branch adds its own count, so the element itself is not included.
     */
    int getNodeCount() {
        int sum = this.branches == null ? 0 : this.branches.length;
        for (int i = sum - 1; i >= 0; i--) {        
            if (this.branches[i] != null) {
                sum += branches[i].getNodeCount();
            }
        }
        return sum;
    }
}
