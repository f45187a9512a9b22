/*
 * Buffers group hits and, when ordering is on, hands them back so that hits whose R-atom groups
 * match heavier target atoms come first. Each hit gets a key made of per-R-atom group values and
 * is held in a TreeMap capped at 200 entries. close moves every stacked hit into the map and then
 * pushes all of them onto the stack in ascending key order, so pop yields the largest key first.
 * The expected order is setOrdering, setQuery, setTarget, the push calls, close, and then pop or
 * peek; close turns ordering off again.
 */
package beldetia.sss.search.ratom;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.IntMap;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public class HeavyMatchFirstSorter {
    private int[] ratomIndexes = null;
    private Molecule target = null;
    private Stack<int[][]> groupHitStack = new Stack<int[][]>();
    private TreeMap<int[], int[][]> groupHitMap = null;

    
    /**
     * Any position where either value is below 2 (an empty group scores 0, a single negative index
     * scores 1) decides at once; otherwise the first difference decides. Example: [6,1,2] against
     * [8,2,2] returns -1 at position 1, even though position 0 already differed.
     */
    private static final Comparator<int[]> GROUPHIT_RMAP_COMPARATOR = new Comparator<int[]>() {
        @Override
        public int compare(int[] v1, int[] v2) {
            int d = 0;
            for (int i = 0; i < v1.length; i++) {
                if ((v1[i] < 2 || v2[i] < 2) && v1[i] != v2[i]) return v1[i] - v2[i];
                if (d == 0) d = v1[i] - v2[i];
            }
            return d;
        }
    };

    public void clear() {
        groupHitStack.clear();
        if (groupHitMap != null) groupHitMap.clear();
    }

    public void setOrdering(boolean ordering) {
        if (ordering) {
            if (groupHitMap == null) {
                groupHitMap = new TreeMap<int[], int[][]>(GROUPHIT_RMAP_COMPARATOR);
            }
        } else {
            groupHitMap = null;
        }
    }

    public void setQuery(Molecule query, int[] exclude) {
        groupHitStack.clear();
        if (query == null) {
            ratomIndexes = null;
            groupHitMap = null;
            return;
        }
        int count = query.getAtomCount();
        IntMap<Integer> rmap = new IntMap<Integer>();
        for (int i = 0; i < count; i++) {
            if (ArrayTools.contains(exclude, i)) continue;
            MolAtom atom = query.getAtom(i);
            // Rgroup atom
            if (atom.getAtno() == 134) {
                int rid = atom.getRgroup();
                if (rid == 0)
                    rid = Integer.MAX_VALUE;
                // Descending order on the negated rid*count+i puts lower R ids first and breaks
                // ties by index; e.g. with 10 atoms, atom 5 as R1 gives -15 and atom 3 as R2 gives
                // -23, so atom 5 comes first.
                rmap.put(i, -(rid * count + i));
            }
        }

        ratomIndexes = new int[rmap.size()];
        List<Map.Entry<Integer, Integer>> entries = rmap.getSortedEntriesDescending();
        for (int i = 0; i < ratomIndexes.length; i++) {
            ratomIndexes[i] = entries.get(i).getKey();
        }
    }

    public void setTarget(Molecule target) {
        this.target = target;
        groupHitStack.clear();
        if (groupHitMap != null) groupHitMap.clear();
    }

    public void push(int[][] groupHit) {
        if (groupHitMap == null) {
            groupHitStack.push(groupHit);
            return;
        }
        int[] value = calcSorterValue(groupHit);
        // Hits with every group value of at least 2 skip the map and its 200-entry cap until
        // close; other hits may be evicted, smallest key first.
        if (isOptimal(value)) {
            groupHitStack.push(groupHit);
            return;
        }
        groupHitMap.put(value, groupHit);
        while (groupHitMap.size() > 200) {
            groupHitMap.remove(groupHitMap.firstKey());
        }
    }

    private static boolean isOptimal(int[] value) {
        for (int i = value.length - 1; i >= 0; i--) {
            if (value[i] < 2) return false;
        }
        return true;
    }
            
    private int[] calcSorterValue(int[][] groupHit) {
        int[] value = new int[ratomIndexes.length + 1];
        for (int i = 0; i < ratomIndexes.length; i++) {
            value[i] = getGroupValue(groupHit[ratomIndexes[i]]);
        }
        // last element makes the key unique in the map
        value[ratomIndexes.length] = 2;
        // Starting at 2 keeps the counter clear of the comparator's below-2 rule. It is raised
        // while any key compares equal, which happens only when all positions match; without this,
        // the map would replace an earlier hit.
        while (groupHitMap.containsKey(value)) {
            value[value.length - 1]++;
        }
        return value;
    }

    private int getGroupValue(int[] group) {
        int v = 0;
        for (int g : group) {
            v += getValue(g);
        }
        // Sum of atomic numbers (1 per negative index) times group size; e.g. two carbons give
        // (6+6)*2=24, while one oxygen gives 8.
        v *= group.length;
        return v;
    }

    private int getValue(int index) {
        if (index < 0) return 1;
        return target.getAtom(index).getAtno();
    }

    public int[][] pop() {
        return !groupHitStack.empty() ? groupHitStack.pop() : null;
    }

    public int[][] peek() {
        return !groupHitStack.empty() ? groupHitStack.peek() : null;
    }

    public void close() {
        if (groupHitMap == null) return;
        while (!groupHitStack.empty()) {
            int[][] groupHit = groupHitStack.pop();
            groupHitMap.put(calcSorterValue(groupHit), groupHit);
        }
        // Ascending iteration pushes the smallest key first, leaving the largest on top of the
        // stack.
        Iterator<int[][]> iterator = groupHitMap.values().iterator();
        while (iterator.hasNext()) {
            groupHitStack.push(iterator.next());
        }
        groupHitMap = null;
    }

    public boolean empty() {
        return groupHitStack.empty();
    }
}
