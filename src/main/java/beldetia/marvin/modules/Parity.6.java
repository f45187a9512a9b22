package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;
import java.util.BitSet;

/**
 * The module of the <code>Parity library</code> for the perception and
 * conversion of the stereo concepts of a <code>Molecule</code> object.
 */
public final class Parity extends MarvinModule implements StereoConstants {

    /**
     * Set by openSgroups when the molecule was already contracted; read and cleared by
     * closeSgroups.
     */
    private boolean hasContractedGroup = false;


    /**
     * Rule 4 requires to "include duplicate and replicated atoms in the
     * comparison; excludes all hydrogen atoms if there is a tie and
     * hydrogens are to be included in the selection; and the assignment of
     * highest value to he cis-position of double bond(s)".
     */
    static boolean compareRule4(DiGraphElement element, int depth) {
        // branchPos[0] picks the child and higher indexes pick branches further down. This is the
        // reverse of the briths paths in compareLevel, where index 0 is the deepest level.
        int[] branchPos = new int[depth];
        DiGraphElement[] children = element.getBranches();
        int nextPos = 0;
        final int N = children.length;       // number of children

        int[] scores = new int[N];           // scores of all children
        for (int i=0; i<N; i++) {
            // A child of order 4 starts at 0 and fails the scores[j] > 0 test below, so it never
            // collects isLike points.
            scores[i] = (4 - children[i].getOrder()) * 1000;
            // Non-atoms are biased to the end of the priority list
        }

        int[] markSens = new int[4];         // markSens[2] receives the
        // level at which the search continues

        for (int i=1; i<depth; i++) {
            // Walks every branch position below the children like an odometer, advancing the
            // deepest index first. markSens[2], filled by isLike, tells which index carries when a
            // path ran out.
            do {
                // If no child has a positive score, markSens[2] stays MIN_VALUE and the pass ends
                // after one round.
                markSens[2] = Integer.MIN_VALUE;
                for (int j=0; j<N; j++) {
                    branchPos[0] = j;

                    if (scores[j] > 0) {
                        markSens[0] = depth;
                        markSens[1] = i;
                        int is = isLike(element, branchPos, markSens);

                        if (is >= 0) {
                            // Only non-negative isLike results count: 2 alike, 1 unlike, 0
                            // unstereogenic. An exhausted path adds nothing.
                            scores[j] += is;
                        }
                    }
                }
                nextPos = markSens[2];

                // A nextPos equal to depth advances the deepest index. A smaller nextPos carries
                // into index nextPos-1 and restarts every index from nextPos on. The pass stops
                // once the carry would reach the child index 0.
                if (nextPos > 1) {
                    branchPos[nextPos - 1]++;
                }

                for (int j=nextPos; j<depth; j++) {
                    branchPos[j] = 0;
                }
            }
            while (nextPos > 1); // now the next position varies

            // changed level, rearrange scores
            sort(scores, children);
            // children contains tree nodes
            replaceNumbers(scores);

            // Scores are rebuilt from the new ranks, so the next level starts from the ranking
            // just found.
            for (int j=0; j<children.length; j++) {
                children[j].setOrder(scores[j]);
                scores[j] = ((4 - children[j].getOrder()) * 1000);
            }

            element.setBranches(children);  // sorted and scored branches

            // Stops at the first level whose ranking separates every child; otherwise the next
            // deeper level is tried.
            if (allDifferentIn(scores)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Rule 5 provides classification for "unlike duplicate and replicated
     * pairs of double bonds".
     */
    static boolean compareRule5(DiGraphElement element, int depth) {
        return compareLevel(element, depth, null, 3);
    }


    /**
     * Compares the topology bits (mask 24) at full depth frq with those at the current level for
     * the path in branchPos. markSens[2] becomes frq once any path reaches full depth, otherwise
     * the largest exhausted index seen so far.
     */
    static int isLike(DiGraphElement element,
                      int[] branchPos, int[] markSens) {
        // element: the root atom, markSens[0,1]: depths
        int frq      = markSens[0];
        int level    = markSens[1];
        int lesoOne  = getTopologyAtLevel(element, branchPos, frq, 0);
        int lesoTwo  = getTopologyAtLevel(element, branchPos, level, 0);

        // increase depth have to be searched || markSens contains the
        // depth where Branches are not given
        if (lesoOne < 0) {
            markSens[2] = ((-lesoOne)>markSens[2]) ? (-lesoOne)
                          : markSens[2];
        } else {
            markSens[2] = frq;
        }
        if (lesoOne >= 0 && lesoTwo >= 0) {
            if (lesoOne > 0 && lesoTwo > 0) {
                if (lesoOne == lesoTwo) {
                    return 2;    // alike
                } else {
                    return 1;   // unlike
                }
            } else {
                return 0;     // unstereogenic
            }
        } else {
            return -1;      // error
        }
    }


    /**
     * Descends frq levels along branchPos starting at branchPos[index] and returns the topology
     * bits of the node reached. Returns -index when the index at that step runs past the branches
     * or the node has none. compareRule4 keeps branchPos[0] within the children.
     */
    static int getTopologyAtLevel(DiGraphElement element,
                                  int[] branchPos, int frq, int index) {
        /* frq is the depth index
        which is referred to in branchPos, index is referred to in branchPos */
        DiGraphElement[] children = element.getBranches();

        // suppose a nonempty branchPos array
        if (children != null && branchPos[index] <= children.length - 1) {
            if (frq == 1) {
                return (children[branchPos[index]].getTopology() & 24);
            } else {
                int tmp = getTopologyAtLevel(children[branchPos[index]],
                                             branchPos, frq - 1, index + 1);

                if (tmp < 0 && branchPos[index] > children.length - 1) {
                    return -index;
                }
                return tmp;
            }
        } else {
            return -index;
        }
    }


    /**
     * Compares the children of the element, using the information about
     * configuration and priority of the element's children (stored in it)
     * gained from the lower level (child).
     * @param element the root
     * @param depth general is the contracted depth of the element's children
     * @param tombPos consider the priority of the connection points of a replicated
     *        node or not (null)
     * @param rule The mode of sorting: 1 adds topology, 2 uses the weight,
     *        3 adds the double bond topology (Rule 5)
     * @return True if all children of element could be compared based on
     *        their configuration and priority, false otherwise
     */
    static boolean compareLevel(DiGraphElement element,
                                int depth, int[] tombPos, int rule) {
        DiGraphElement[] children = element.getBranches();

        if (children == null) {
            return true;
        }

        if (depth == 1) {
            int[] nums = new int[children.length];

            for (int i=0; i<children.length; i++) {
                if (rule != 2) {
                    nums[i] = (4 - children[i].getOrder()) * 256;
                    // in this way atoms always have priority during sorting
                } else {
                    nums[i] = children[i].getWeight();
                }

                if (rule == 1) {
                    nums[i] += (children[i].getTopology() & 448);
                } else if (rule == 3) {
                    nums[i] += (children[i].getTopology() & 24);
                }
            }

            if (tombPos == null) {
                sort(nums, children);
            } else {
                sort(nums, children, tombPos);
            }

            replaceNumbers(nums);

            for (int i=0; i<children.length; i++) {
                children[i].setOrder(nums[i]);
            }

            return allDifferentIn(nums);
        }

        // call compareLevel for the children
        for (int i=0; i<children.length; i++) {
            // Deeper levels are ranked first, so getOrder below this element already reflects the
            // deeper comparison when the weights are read.
            compareLevel(children[i], depth - 1, null, rule);
        }

        /*  Compare the children by following them in the tree.
            If order is found stop the search. */
        boolean b1 = true;
        int[] weights = new int[children.length];
        int[][] briths = new int[weights.length][];

        for (int i = 0; i < briths.length; i++) {
            briths[i] = new int[depth - 1];
        }

        while (b1) {
            for (int i=0; i < children.length; i++) {
                weights[i] = getWeight(children[i], briths[i], depth - 1, rule);
            }
            // Every child returning -(depth-1) means all paths ran out at the top index. Testing
            // this before the carry keeps the carry index -max below depth-1, inside briths. order
            // is still called once afterwards and returns false, because all weights are negative.
            if (allEqual(-(depth-1), weights)) {
                b1 = false;
            } else if (allNegative(weights)) {
                // Odometer carry. A weight of -d means index d-1 ran past its branches, so index d
                // is advanced and all lower indexes restart at 0. Only children whose path failed
                // at that same level are carried; the others keep their positions.
                int max = getNegMax(weights);

                for (int i=0; i < briths.length; i++) {
                    if (weights[i] == max) {
                        briths[i][-max]++;

                        for (int j=0; j<-max; j++) {
                            briths[i][j] = 0;
                        }
                    }
                }
            } else {
                // Children that still produced a weight advance at the deepest index 0. Exhausted
                // children wait until every child is exhausted and a carry happens.
                for (int i=0; i<briths.length; i++) {
                    if (weights[i] >= 0) {
                        briths[i][0]++;
                    }
                }
            }

            if (order(weights, children, briths)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Follows briths from index depth-1 down to index 0 and scores the node reached, exactly as
     * compareLevel scores at depth 1. Returns -d, where d is the depth argument at the level whose
     * index ran past its branches or which has no branches.
     */
    static int getWeight(DiGraphElement element, int[] briths, int depth, int rule) {
        DiGraphElement[] children = element.getBranches();

        if (children != null && briths[depth - 1] <= children.length - 1) {
            if (depth == 1) {
                int sum = 0;

                if (rule != 2) {
                    sum = (4 - children[briths[depth - 1]].getOrder()) * 256;
                } else {
                    sum += children[briths[depth - 1]].getWeight();
                }
                if (rule == 1) {
                    sum += (children[briths[depth - 1]].getTopology() & 448);
                } else if (rule == 3) {
                    sum += (children[briths[depth - 1]].getTopology() & 24);
                }
                return sum;
            }

            int tmp = getWeight(children[briths[depth - 1]],
                                briths, depth - 1, rule);

            if (tmp < 0 && briths[depth - 1] > children.length - 1) {
                return -depth;
            } else {
                return tmp;
            }
        } else {
            return -depth;
        }
    }


    /**
     * Decides if children can be ranked or not
     * @param weights weights of children[0..3]
     * @param children children of an element
     * @param briths describes the branch positions over the tree (depth is
     *        fixed)
     */
    static boolean order(int[] weights, DiGraphElement[] children, int[][] briths) {
        // no weight comes from this level, nothing can be ranked
        if (allNegative(weights)) {
            return false;
        }

        int dH2 = 5;
        int maxWeight = getMax(weights);
        int elementWeight = maxWeight + dH2;

        // non-negative weights are from this level
        for (int i=0; i < weights.length; i++) {
            if (weights[i] < 0) {
                weights[i] = 0;
            }
            // elementWeight is larger than every clamped weight, so the previous order always
            // dominates and this level's weights only split ties. With a maximum of 300,
            // elementWeight is 305: an order-1 child of weight 0 scores 4*305 = 1220, and an
            // order-2 child of weight 300 scores 300 + 3*305 = 1215.
            weights[i] = weights[i] + (elementWeight * (dH2 - children[i].getOrder()));
        }

        // briths is permuted together with the children, so each child keeps its own position in
        // the tree walk.
        sort(weights, children, briths);
        replaceNumbers(weights);

        for (int i=0; i < weights.length; i++) {
            children[i].setOrder(weights[i]);
        }

        return allDifferentIn(weights);
    }


    /**
     * Clears the idx-s stored at the branches of an element whose order is
     * unique among the branches. If <code>isStereogenic</code> is false, the
     * idx-s of branches having equal atom index sets at the given level are
     * cleared as well.
     * @param level Deepness (N-1) as specified by compareLevel
     */
    static void resetAtomsAtAtoms(DiGraphElement element, int level , boolean isStereogenic, BitSet altSet, BitSet atomIdx) {
        // if the order of the elements at the atom is the same,
        // all the children at the atom stays here
        DiGraphElement[] children = element.getBranches();

        if (children == null) {
            return;
        }

        // The children must already be sorted by order so equal orders sit next to each other,
        // because the scan only looks at the run that follows child i.
        final int N = children.length;

        for (int i=0; i<N; i++) {
            DiGraphElement tmp = children[i];
            int order = tmp.getOrder();
            boolean b = true;
            int emlitt = 0;

            for (int j=i+1; j<N; j++) {
                if (children[j].getOrder() != order) {
                    break; // order is changed
                } else {
                    // order unchanged:
                    emlitt++;
                    b = false; // equal order, no prior scoring
                }
            }

            // Only a child with a unique order loses its idx values and its bits in altSet and
            // atomIdx. A tied run is skipped as a whole.
            if (b) {
                removeIdxes(tmp, altSet, atomIdx);
            } else {
                i += emlitt; // every element has same order
            }
        }

        // Pairs whose index sets at this level coincide cannot be ordered, so both lose their idx
        // values while altSet and atomIdx stay untouched. A level of 1 or less yields empty sets,
        // so nothing is cleared.
        if (!isStereogenic) {
            BitSet[] sets = new BitSet[N];

            for (int i=0; i<sets.length; i++) {
                sets[i] = getBottomIdxSet(children[i], level);
            }

            for (int i=0; i<N; i++) {
                BitSet tmp = sets[i];

                if (tmp != null && tmp.cardinality() > 0) {
                    for (int j=i+1; j<N; j++) {
                        if (tmp.equals(sets[j])) {
                            // can not decide about the order of
                            // these branches
                            removeIdxes(children[i], null, null);
                            removeIdxes(children[j], null, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears idx on the whole subtree, children first. Bits are cleared only when altSet is given,
     * and then atomIdx must be given too.
     */
    static void removeIdxes(DiGraphElement element, BitSet altSet, BitSet atomIdx) {
        DiGraphElement[] children = element.getBranches();
        int N = (children == null) ? -1 : children.length;

        for (int i=0; i<N; i++) {
            removeIdxes(children[i], altSet, atomIdx);
        }

        if (altSet != null) {
            int idx = element.getIdx();

            if (idx >= 0) {
                altSet.clear(idx);
                atomIdx.clear(idx);
            }
        }
        element.setIdx(-1);
    }


    /**
     * Collects the idx values of the nodes nu-1 levels below element; nu 2 means its direct
     * children. For nu of 1 or less, mut never reaches 1 and the set stays empty.
     */
    static BitSet getBottomIdxSet(DiGraphElement element, int nu) {
        BitSet ret = new BitSet();

        setAtomIdxAtLevel(ret, element, nu - 1);
        return ret;
    }


    static void setAtomIdxAtLevel(BitSet ret, DiGraphElement element, int mut) {
        DiGraphElement[] children = element.getBranches();

        if (children == null) {
            return;
        }
        final int N = children.length;

        if (mut == 1) {
            for (int i=0; i<N; i++) {
                DiGraphElement tmp = children[i];

                if (tmp != null) {
                    int idx = -1;

                    if ((tmp != null) && ((idx = tmp.getIdx()) >= 0)) {
                        ret.set(idx);
                    }
                }
            }
        } else {
            for (int i=0; i<N; i++) {
                DiGraphElement tmp = children[i];

                if (tmp != null) {
                    setAtomIdxAtLevel(ret, tmp, mut - 1);
                }
            }
        }
    }


    /**
     * Determines the number of electrons participating in connecting
     * multiple bonds of chiral atom, apart from its implicit H-atom.
     * @param atom1 The chiral atom
     * @param atom2 The implicit H atom, as a representative
     *        of all implicit H atoms around <code>atom1</code>
     * @return Sum of the extra bond orders of the bonds of atom1 not leading
     *        to atom2 (aromatic bonds count once)
     */
    static int numberOfImplicitAtoms(MolAtom atom1, MolAtom atom2) {
        // Single, double and triple bonds add type-1, and aromatic bonds add 1 in total however
        // many there are. One double and two aromatic bonds give 1 + 1 = 2.
        int sum = 0;
        boolean b = true;

        for (int i=0; i < atom1.getBondCount(); i++) {
            MolBond bond = atom1.getBond(i);

            if (atom1.getLigand(i) != atom2) {
                int type = bond.getType();
                sum = sum + ((type > 0 && type < 4) ? (type - 1) : 0);
                if (type == 4 && b) { //aromatic
                    sum++;
                    b = false;
                }
            }
        }
        return sum;
    }


    // converts values from 1 to n, where n is number of different values
    // preserves equality for equality
    // the greatest value gets 1
    static void replaceNumbers(int[] values) {
        // Ranks are competition style, not dense: equal values share the rank of their first slot
        // in descending order, so {5,5,3} becomes {1,1,3}. Shifting by N first keeps an assigned
        // rank (at most N) from matching a value that is still waiting to be replaced, as long as
        // every input is positive.
        final int N = values.length;
        int[] cord = new int[N];

        for (int i=0; i<N; i++) {
            values[i] = values[i] + N;
            cord[i] = values[i];
        }
        ArrayTools.sortDescending(cord);
        int prev = -1;

        for (int i=0; i<cord.length; i++) {
            int val = cord[i];

            if (prev != val) {
                for (int j=0; j<values.length; j++) {
                    if (values[j] == val) {
                        values[j] = i + 1;
                    }
                }
            }
            prev = val;
        }
    }


    // Sort values and array in parallel
    // descending order
    static void sort(int[] prios, Object[] children) {
        // Insertion sort in descending order. The strict < keeps equal keys in their previous
        // relative order, and both arrays must have the same length.
        final int N = prios.length;

        for (int i=1; i<N; i++) {
            int key = prios[i];
            Object childKey = children[i];
            int j = i - 1;

            while ((j >= 0) && (prios[j] < key)) {
                prios[j + 1] = prios[j];
                children[j + 1] = children[j];
                j--;
            }
            prios[j + 1] = key;
            children[j + 1] = childKey;
        }
    }


    /**
     * Same stable descending sort, moving each tomb entry with its child.
     */
    static void sort(int[] nums, Object[] children, int[] tomb) {
        final int N = nums.length;

        for (int i=1; i<N; i++) {
            int key = nums[i];
            Object smth = children[i];
            int thing = tomb[i];
            int j = i - 1;

            while ((j >= 0) && (nums[j] < key)) {
                // We take care about Tombstones as well
                nums[j + 1] = nums[j];
                children[j + 1] = children[j];
                tomb[j + 1] = tomb[j];
                j--;
            }
            nums[j + 1] = key;
            children[j + 1] = smth;
            tomb[j + 1] = thing;
        }
    }


    /**
     * Same stable descending sort, moving each path with its child.
     */
    static void sort(int[] nums, Object[] children, int[][] tomb) {
        final int N = nums.length;

        for (int i=1; i<N; i++) {
            int key = nums[i];
            Object smth = children[i];
            int[] thing = tomb[i]; // paths
            int j = i - 1;

            while ((j >= 0) && (nums[j] < key)) {
                // We take care about Tombstones as well
                nums[j + 1] = nums[j];
                children[j + 1] = children[j];
                tomb[j + 1] = tomb[j];
                j--;
            }
            nums[j + 1] = key;
            children[j + 1] = smth;
            tomb[j + 1] = thing;
        }
    }


    /**
     * null counts as not all different, while an empty or one-element array counts as all
     * different.
     */
    static boolean allDifferentIn(int[] candidates) {
        // checks an instance if all values are different or not
        if (candidates == null) {
            return false;
        }

        for (int i=0; i<candidates.length; i++) {
            int var = candidates[i];

            for (int j=i+1; j<candidates.length; j++) {
                if (var == candidates[j]) {
                    return false;
                }
            }
        }
        return true;
    }


    // the one with maximum negative number is still open
    static int getNegMax(int[] changedArray) {
        // Returns the negative value closest to zero, which is the deepest exhausted level, or
        // MIN_VALUE when no value is negative.
        int max = Integer.MIN_VALUE;

        for (int i=0; i<changedArray.length; i++) {
            int tmp = changedArray[i];

            if (tmp < 0 && tmp > max) {
                max = changedArray[i];
            }
        }
        return max;
    }


    static int getMax(int[] arr) {
        // An empty array returns MIN_VALUE.
        int max = Integer.MIN_VALUE;

        for (int i=0; i<arr.length; i++) {
            if (arr[i] > max) {
                max = arr[i];
            }
        }
        return max;
    }


    static int getMin(int[] arr) {
        // An empty array returns MAX_VALUE.
        int min = Integer.MAX_VALUE;

        for (int i=0; i<arr.length; i++) {
            if (arr[i] < min) {
                min = arr[i];
            }
        }
        return min;
    }


    static boolean allNegative(int[] arr1) {
        for (int i=0; i < arr1.length; i++) {
            if (arr1[i] >= 0) {
                return false;
            }
        }
        return true;
    }


    static boolean allEqual(int value, int[] arr) {
        for (int i=0; i < arr.length; i++) {
            if (arr[i] != value) {
                return false;
            }
        }
        return true;
    }


    static boolean contains(MolBond[] bonds, MolBond mbond) {
        for (int i=0; i<bonds.length; i++) {
            if (bonds[i] == mbond) {
                return true;
            }
        }
        return false;
    }


    static boolean contains(int[] arr, int integ) {
        for (int i=0; i<arr.length; i++) {
            if (arr[i] == integ) {
                return true;
            }
        }
        return false;
    }


    static boolean containsMoreTimes(int[] arr, int integ) {
        int tbr = 0;

        for (int i=0; i<arr.length; i++) {
            if (arr[i] == integ) {
                tbr++;

                if (tbr > 1) {
                    return true;
                }
            }
        }
        return false;
    }


    static boolean hasNoQuery(int[] ligandIdxs, MoleculeGraph molGraph) {
        // returns true when given atoms are all simple atoms
        MolAtom atom = null;

        for (int i=0; i<ligandIdxs.length; i++) {
            atom = molGraph.getAtom(ligandIdxs[i]);
            int atomNumber = atom.getAtno();

            // special (non-element) atom numbers
            if (atom.isQuery() ||
                    atomNumber == 128 ||
                    atomNumber == 129 ||
                    atomNumber == 131 ||
                    atomNumber == 132 ||
                    atomNumber == 134) {
                return false;
            }
        }
        return true;
    }


    static int minimumOf(int[] arr) {
        // returns index of minimum, if there is only one,
        // -3 if the minimum is multiple
        int min = Integer.MAX_VALUE;
        // An empty array returns -1.
        int minIdx = -1;
        boolean mult = false;

        for (int i=0; i<arr.length; i++) {
            if (arr[i] == min) {
                mult = true;
            } else if (arr[i] < min) {
                minIdx = i;
                min = arr[i];
            }
        }
        return (mult) ? -3 : minIdx;
    }


    static void set(int nu, int[] setTo) {
        if (nu >= 0) {
            // Bits are packed most significant first: nu 0 is bit 31 of word 0, and nu 33 is bit
            // 30 of word 1. A negative nu is ignored, and setTo needs at least nu/32 + 1 words.
            setTo[(nu / 32)] |= 1 << (31 - (nu%32));
        }
    }


    static boolean get(int nu, int[] getFrom) {
        // Uses the same layout as set. nu must be non-negative and within the array.
        return ((getFrom[(nu / 32)] & (1 << (31 - (nu % 32)))) != 0);
    }


    static boolean hasTwoDoubleBond(int i,
                                    int[][] ligands, int[][] bonds, MoleculeGraph g) {
        int sum = 0;

        // bonds[i] is indexed by ligand number, not by the position j. Only exactly two double
        // bonds count; three give false.
        for (int j=0; j<ligands[i].length; j++) {
            int index = ligands[i][j];

            if (g.getBond(bonds[i][index]).getType() == 2) {
                sum++;
            }
        }
        return sum == 2;
    }


    static void change(int[] openArray, int i1, int i2) {
        final int length = openArray.length;

        // Indexes past the end make the call a no-op.
        if (i1 > length - 1 || i2 > length - 1) {
            return;
        }
        int tmp = openArray[i1];
        openArray[i1] = openArray[i2];
        openArray[i2] = tmp;
    }


    static void putToTheBottom(int[] arr, int i) {
        final int length = arr.length;
        // Works in place: {a,b,c,d} with i = 1 becomes {a,c,d,b}.
        int[] tmp = new int[length];

        tmp[length - 1] = arr[i];
        System.arraycopy(arr, 0, tmp, 0, i);
        System.arraycopy(arr, i + 1, tmp, i, length - i - 1);
        System.arraycopy(tmp, 0, arr, 0, length);
    }


    static int[] putToTheTop(int[] arr, int i) {
        final int length = arr.length;
        // Returns a new array and leaves arr unchanged: {a,b,c,d} with i = 2 gives {c,a,b,d}.
        int[] tmp = new int[length];

        tmp[0] = arr[i];
        System.arraycopy(arr, 0, tmp, 1, i);
        System.arraycopy(arr, i + 1, tmp, i + 1, length - i - 1);
        return tmp;
    }


    static MolBond[] putToTheTop(MolBond[] arr, int i) {
        MolBond[] tmp = new MolBond[arr.length];

        tmp[0] = arr[i];
        System.arraycopy(arr, 0, tmp, 1, i);
        System.arraycopy(arr, i + 1, tmp, i + 1, arr.length - i - 1);
        return tmp;
    }


    static int findMaxNu(int[] arr) {
        // returns with the index of the max number chosen from array
        int max = -1, maxi = -1;

        for (int i=0; i<arr.length; i++) {
            if (arr[i] > max) {
                max = arr[i];
                maxi = i;
            }
        }
        return maxi;
    }


    static void swapBond(MolAtom a, MolBond b, int ptidx, boolean[] parities) {
        // Makes a the first atom of b. Reversing the bond reverses the meaning of its wedge, so
        // the parity flag is toggled and up and down are exchanged. A bond that already starts at
        // a is left as it is.
        if (a != b.getAtom1()) {
            b.swap();

            if (parities != null) {
                parities[ptidx] = !parities[ptidx];
            }
            // exchange the up (16) and down (32) wedge styles
            int styleInt = b.getFlags() & 0x30;

            if (styleInt == 16) {
                b.setFlags(32, 48);
            } else if (styleInt == 32) {
                b.setFlags(16, 48);
            }
        }
    }


    void openSgroups(MoleculeGraph g) {
        if (g instanceof Molecule) {
            // The earlier state is kept in hasContractedGroup for closeSgroups, so open and close
            // must be paired on the same instance without nesting. An uncontracted molecule is
            // contracted first so the expansion below also runs for it.
            hasContractedGroup = ((Molecule)g).isGUIContracted();

            if (!hasContractedGroup) {
                ((Molecule)g).setGUIContracted(true);
            }
            if (hasContractedGroup || ((Molecule)g).isGUIContracted()) {
                ((Molecule)g).setGUIContracted(false, 16);
            }
        }
    }


    void closeSgroups(MoleculeGraph g) {
        // Restores contraction only when openSgroups found it. The cast is reached only then, and
        // openSgroups sets the flag for Molecule instances alone.
        if (hasContractedGroup) {
            ((Molecule)g).setGUIContracted(true);
            hasContractedGroup = false;
        }
    }


    /**
     * Determines the bond around <code>atom</code> being able to trace
     * the up/down settings. A wedged bond found this way loses its wedge
     * style.
     */
    static MolBond locateFirstBondForParitySettings(MoleculeGraph molg,
            int idAtom,
            int[][] ligands, int[] parities, boolean[] swapped,
            boolean[] bridgeFlags, int[] rings, int[] atnoKeys,
            boolean onlyFromAtomOne, BitSet lighted) {
        MolAtom atom = molg.getAtom(idAtom);
        int[] idLigands = ligands[idAtom];
        int cumul = 0;

        // cumul counts the number of bonds on which up/down will be traced
        // for the settings
        for (int j=0; j < idLigands.length; j++) {
            // Relies on ligands[idAtom][j] and atom.getBond(j) referring to the same neighbour.
            MolBond bond = atom.getBond(j);
            int styleInt = bond.getFlags() & 0x30;

            if (styleInt != 0) {
                if (!onlyFromAtomOne || (bond.getAtom1() == atom)) {
                    cumul++;
                } // counting wedged bonds
            }
        }

        // More than one wedge is accepted only on an atom with exactly four ligands; otherwise no
        // bond is chosen.
        if (idLigands.length != 4 && cumul > 1) {
            return null;
        }

        if (cumul >= 1) {
            for (int j=0; j < idLigands.length; j++) {
                int nu = idLigands[j];
                MolBond bond = atom.getBond(j);

                // Only ligands whose parity low bit is clear qualify. The chosen bond loses its
                // wedge as a side effect, and if wedges exist but none qualifies, null is
                // returned.
                if ((parities[nu] & 1) == 0) {
                    int styleInt = bond.getFlags() & 0x30;

                    if (styleInt != 0) {
                        // unset WEDGE style
                        bond.setFlags(0, 48);
                        return bond;
                    }
                }
            }
        } else {
            // wedged bond is not yet assigned
            return locateBondAccordingToPriority(molg, null, atom,
                                                 idAtom, ligands, parities, swapped, bridgeFlags,
                                                 rings, atnoKeys, lighted);
        }
        return null;
    }


    /**
     * Locates the 'next' bond on which the up/down settings should be carried
     * out.
     * @param molg The molecule graph object to analyse
     * @param startingBond If this is the first attempt to assign the possible
     *        next <code>MolBond</code> object, then <code>startingBond=null</code>,
     *        otherwise it is the last <code>MolBond</code> for which the settings
     *        were already carried out
     * @return Returns the next <code>MolBond</code> object for which the settings
     *        should be carried out, or <code>null</code> if none was found
     */
    static MolBond locateNextBondForParitySettings(MoleculeGraph molg,
            MolBond startingBond, int idAtom,
            int[][] ligands, int[] parities, boolean[] swapped,
            boolean[] bridgeFlags, int[] rings, int[] atnoKeys,
            BitSet lighted) {
        MolAtom atom = molg.getAtom(idAtom);
        int[] idLigands = ligands[idAtom];

        for (int j=0; j < idLigands.length; j++) {
            int nu = idLigands[j];
            MolBond bond = atom.getBond(j);

            // startingBond is skipped so the same bond is not returned again.
            if (bond != startingBond) {
                if ((parities[nu] & 1) == 0) {
                    int styleInt = bond.getFlags() & 0x30;

                    if (styleInt != 0) {
                        // unset WEDGE style
                        bond.setFlags(0, 48);
                        return bond;
                    }
                }
            }
        }

        return locateBondAccordingToPriority(molg, startingBond, atom, idAtom,
                                             ligands, parities, swapped, bridgeFlags, rings, atnoKeys,
                                             lighted);
    }


    /**
     * Tries different approaches to locate the 'next' <code>MolBond</code>
     * object on which the parity will be removed:
     * a bond to a terminal atom, then a bond chosen by atomic number;
     * when <code>startingBond</code> is given, it stops there. Otherwise a
     * bridge bond, a bond of the smallest ring and finally a bond chosen by
     * atomic number without restriction are tried.
     */
    static MolBond locateBondAccordingToPriority(MoleculeGraph molg,
            MolBond startingBond, MolAtom atom, int idAtom,
            int[][] ligands, int[] parities, boolean[] swapped,
            boolean[] bridgeFlags, int[] rings, int[] atnoKeys,
            BitSet lighted) {
        MolBond retb = null;

        // The order of these attempts is the priority, so reordering them changes which bond is
        // picked.
        retb = locateBondToTerminal(molg, startingBond, atom,
                                    ligands[idAtom], parities);
        if (retb != null) {
            return retb;
        }
        retb = locateBondBasedOnAtno(molg, atom, idAtom, ligands[idAtom],
                                     parities, swapped, true, atnoKeys, lighted);
        if (retb != null) {
            return retb;
        }
        if (startingBond != null) {
            // when startingBond!=null,
            // the starting bond should have priority
            return null;
        }

        // a. bridge bonds have higher priority
        retb = locateBridgeBond(molg, atom, ligands[idAtom],
                                parities, bridgeFlags);
        if (retb != null) {
            return retb;
        }

        // b. smallest ring wins
        retb = locateSmallestRingBond(molg, atom, ligands[idAtom], parities,
                                      rings);
        if (retb != null) {
            return retb;
        }
        retb = locateBondBasedOnAtno(molg, atom, idAtom, ligands[idAtom],
                                     parities, swapped, false, atnoKeys, lighted);
        return retb;
    }


    /**
     * Moves the ligands connected by single bonds to hydrogens or to
     * 'terminal' atoms to the first (idx=startIndex) positions of the
     * <tt>ligandIdxs</tt> array, according to sort keys.
     * @param startIndex the first idx of the ligands array to be considered
     * @return <code>startIndex</code> plus the number of moved ligands
     */
    static int rearrangeBondToTerminal(MoleculeGraph molg,
                                       int[] ligandIdxs, int startIndex, MolAtom atom, int[] atomIdx2ligand,
                                       int[] ligTypes) {
        final int L = ligandIdxs.length;
        int num = 0;
        int bondType = 0;
        int curLnum = 0;
        // sortKeys covers only the slots from startIndex on.
        int[] sortKeys = new int[L - startIndex];
        // Example keys, with nuidx in the low 16 bits: a hydrogen at nuidx 2 gets 65538, a
        // terminal oxygen at nuidx 1 gets 524289, a terminal carbon at nuidx 0 gets 109 << 16 =
        // 7143424, and an excluded ligand at nuidx 3 gets 2147418115. nuidx must stay below 65536
        // to keep keys distinct and the excluded key within int range.
        for (int i=startIndex; i<L; i++) {
            int nuidx = ligandIdxs[i]; // sequence num. in ligands
            MolAtom ligand = atom.getLigand(nuidx);
            MolBond bond = atom.getBond(nuidx);

            bondType = bond.getType();
            curLnum = ligand.getAtno();

            int treepath = atomIdx2ligand[nuidx];

            // "treepath" is the atom number in the multi-graph
            if (bondType != 1) {
                // do not consider aromatic or double bonds
                sortKeys[i - startIndex] = nuidx + Integer.MAX_VALUE - 65535;
            } else if ((curLnum == 1) || (curLnum == 130)) {
                // hydrogens get the first positions
                sortKeys[i - startIndex] = (1 << 16) + nuidx;
                num++;
            } else if (((ligTypes[treepath] & 1) != 0) ||
                       !seemsTerminal(ligand)) {
                // marked as it will get lower priority
                sortKeys[i - startIndex] = nuidx + Integer.MAX_VALUE - 65535;
            } else {
                // single neighbor can be considered to have lower priority
                sortKeys[i - startIndex] =
                    ((curLnum == 6) ? 109 : curLnum) <<
                    16; // 6->109, the higher priority
                sortKeys[i - startIndex] += nuidx;
                num++;
            }
        }

        // if num==0, there is no need to change the order of ligands
        if (num > 0) {
            changeOrder(ligandIdxs, sortKeys);
        }
        return startIndex + num;
    }

}
