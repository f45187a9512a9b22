/*
 * Static helpers used while building chemical names. They cover debug printing of int arrays, bond
 * removal on a MoleculeGraph, small set operations and orderings on int arrays, and ring
 * numbering. They also pack and unpack locants into single ints and handle name spelling (vowel
 * elision, dashes, bracket nesting, primes, multipliers, superscript digits). The remaining
 * helpers produce SMILES or dictionary strings and open an optional 3D debug viewer by reflection.
 * That viewer shares static frame state with waitForDisplay, which must be called after
 * displayMolecule to block until the window is closed.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.IntVector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class Util {
    /**
     * Entry n holds n apostrophes for n from 0 to 5; primes() builds longer runs itself.
     */
    static final String[] _primes = new String[]{"", "'", "''", "'''", "''''", "'''''"};
    /**
     * Base of the negative group-locant codes: groupLocant maps N, N', O, P and S to base+0..4 and
     * "1", "2", "3" to base+11..13, and groupLocantString maps them back.
     */
    private static final int SPECIAL_LOCANT_BASE = -1000;
    /**
     * -900 lies above base+13 (-987), so it cannot clash with the group codes; it encodes a single
     * space.
     */
    static final int LOCANT_SPACE = -900;
    /**
     * Renders as the empty string in groupLocantString; groupLocant never produces it.
     */
    static final int LOCANT_EMPTY = -899;
    /*
     * Groups and locants can be >= 0, so special locants use a negative
     * range that does not collide with positive locants and group indexes.
     * It contains the group locants N, N', O, P and S (in that order).
     * Locants 1, 2 & 3 are for fusion.
     * */

    static final int[] int0 = new int[0];
    /**
     * Set to true once displayMolecule has opened a frame; waitForDisplay clears it after seeing
     * the frame become visible.
     */
    private static boolean mspaceShowing;
    /**
     * The single debug window; while it is visible, displayMolecule returns without opening
     * another.
     */
    private static JFrame mspaceFrame;
    /**
     * Fixed seed 0, so the sequence repeats from run to run; it is consulted only when random is
     * true.
     */
    private static Random rnd = new Random(0);
    /**
     * When false, randomBoolean always gives false and randomInt always gives 0.
     */
    public static boolean random = false;
    /**
     * Nesting order used by parenthesize: round inside square inside curly.
     */
    private static final char[] brackets = {'(', '[', '{'};

    /**
     * Gives "null" for a null array, otherwise the List.toString form, e.g. "[a, b]".
     */
    static String print(Object[] array) {
        if (array == null)
            return "null";
        return Arrays.asList(array).toString();
    }

    /**
     * Wraps printList in brackets without spaces: {1,2,3} gives "[1,2,3]", an empty array "[]" and
     * null "[NULL]".
     */
    public static String print(int[] p) {
        String s = printList(p);
        return "[" + s + "]";
    }

    /**
     * The last element is appended outside the loop so no trailing comma appears; null gives
     * "NULL" and empty gives "".
     */
    public static String printList(int[] p) {
        if (p == null)
            return "NULL";
        if (p.length == 0)
            return "";
        StringBuffer s = new StringBuffer("");
        for (int i = 0; i < p.length - 1; i++) {
            s.append(p[i]).append(',');
        }
        s.append(p[p.length - 1]);
        return s.toString();
    }

    /**
     * Nested form, e.g. {{1,2},{3}} gives "[[1,2],[3]]".
     */
    public static String print(int[][] p) {
        if (p == null)
            return "NULL";
        if (p.length == 0)
            return "[]";
        StringBuffer s = new StringBuffer("[");
        for (int i = 0; i < p.length - 1; i++) {
            s.append(print(p[i])).append(',');
        }
        s.append(print(p[p.length - 1])).append(']');
        return s.toString();
    }

    /**
     * Separates the 2D blocks with ",\n" so each block starts on its own line.
     */
    public static String print(int[][][] a) {
        if (a == null)
            return "NULL";
        if (a.length == 0)
            return "[]";
        StringBuffer s = new StringBuffer("[");
        for (int i = 0; i < a.length - 1; i++) {
            s.append(print(a[i])).append(",\n");
        }
        s.append(print(a[a.length - 1])).append(']');
        return s.toString();
    }

    /**
     * Looks the bond up by atom indexes and throws IUPACNamer.Failure when the two atoms are not
     * bonded, so callers must pass neighbours.
     */
    static void removeBond(MoleculeGraph mol, int a1, int a2) {
        MolBond bond = mol.getAtom(a1).getBondTo(mol.getAtom(a2));
        if (bond == null)
            throw new IUPACNamer.Failure("Not found: " + a1 + "-" + a2);
        mol.removeBond(bond);
    }

    /**
     * Same lookup as removeBond, but reports a missing bond as -1 instead of throwing.
     */
    static int getBondIndex(MoleculeGraph mol, int a1, int a2) {
        MolBond bond = mol.getAtom(a1).getBondTo(mol.getAtom(a2));
        if (bond == null)
            return -1;
        return mol.indexOf(bond);
    }

    /**
     * Removes the bonds between consecutive entries, so a path of n atoms loses n-1 bonds and no
     * closing bond from last to first; it stops at the first missing bond with earlier removals
     * already done.
     */
    static void removePath(MoleculeGraph mol, int[] path) {
        for (int i = 0; i < path.length - 1; i++)
            removeBond(mol, path[i], path[i + 1]);
    }


    /**
     * Stores the same inner array references in list order; the int arrays themselves are not
     * copied.
     */
    static int[][] intArrayArray(List<int[]> v) {
        int[][] ret = new int[v.size()][];
        int i = 0;
        for (int[] is : v)
            ret[i++] = is;
        return ret;
    }

    /**
     * Each list in the array must hold int[] elements; it is converted with intArrayArray.
     */
    static int[][][] intArrayArrayArray(List[] v) {
        int[][][] ret = new int[v.length][][];
        for (int i = 0; i < v.length; i++)
            ret[i] = intArrayArray(v[i]);
        return ret;
    }

    /**
     * Every element is cast to int[][], so any other element type raises ClassCastException.
     */
    static int[][][] intArrayArrayArray(List v) {
        int[][][] ret = new int[v.size()][][];
        int i = 0;
        for (Object object : v)
            ret[i++] = (int[][]) object;
        return ret;
    }

    /**
     * Returns true if both arrays contain the same values.
     * We assume that all numbers occur at most once.
     */
    static boolean sameElements(int[] a1, int[] a2) {
        // Equal length plus every a1 value found in a2; with repeats {1,1,2} and {1,2,2} would
        // also pass, which is why values must be unique.
        if (a1.length != a2.length)
            return false;
        for (int i = a1.length; --i >= 0; ) {
            if (!contains(a2, a1[i]))
                return false;
        }
        return true;
    }

    // NOTE: consider using IntVector
    static boolean contains(int[] set, int member) {
        // Linear scan from the end.
        for (int i = set.length; --i >= 0; ) {
            if (set[i] == member)
                return true;
        }
        return false;
    }

    /**
     * True as soon as one value of ids1 appears in ids2; an empty side gives false.
     */
    static boolean intersects(int[] ids1, int[] ids2) {
        for (int i = ids1.length; --i >= 0; ) {
            if (contains(ids2, ids1[i]))
                return true;
        }
        return false;
    }

    /**
     * The raw list must hold int[] elements.
     */
    static boolean intersects(List ids1, int[] ids2) {
        for (int[] is : (List<int[]>) ids1) {
            if (intersects(is, ids2))
                return true;
        }
        return false;
    }


    // NOTE: consider using IntVector
    // returns [count,common1,common2,...]; count exceeds limit if there are more than limit common members
    static int[] intersection(int[] ids1, int[] ids2, int limit) {
        // Slot 0 holds the count and slots 1..limit the members. For ids1={5,3,7}, ids2={3,5} and
        // limit 1, the scan runs from the end: 7 is skipped, 3 is stored (num=1), then 5 makes num
        // 2 and breaks, giving [2,3].
        int[] common = new int[limit + 1];
        int num = 0;
        for (int i = ids1.length; --i >= 0; ) {
            if (!contains(ids2, ids1[i]))
                continue;
            // we found a new common member
            // if we already had limit then we stop
            if (++num > limit)
                break;
            // Only reached while num <= limit, so the index stays inside the array.
            common[num] = ids1[i];
        }
        // A count of limit+1 tells the caller that more common members exist than were stored.
        common[0] = num;
        return common;
    }

    /**
     * similar to intersection, but returns (position in ids1, position in ids2) pairs!
     * So that getting them in order would be easy
     */
    static int[] intersectionIndexes(int[] ids1, int[] ids2, int limit) {
        // Pair k occupies slots 2k-1 (position in ids1) and 2k (position in ids2), with the count
        // in slot 0.
        int[] common = new int[limit * 2 + 1];
        int num = 0;
        int index;
        // The scan runs from the end of ids1, so pairs come out in decreasing ids1 position; a
        // count of limit+1 again signals overflow.
        for (int i = ids1.length; --i >= 0; ) {
            index = indexOf(ids1[i], ids2);
            if (index == -1)
                continue;
            // we found a new common member
            // if we already had limit then we stop
            if (++num > limit)
                break;
            // for num = 2, we set common[3], common[4]
            common[num * 2 - 1] = i;
            common[num * 2] = index;
        }
        common[0] = num;
        return common;
    }

    /**
     * Returns the first position holding member, or -1.
     */
    static int indexOf(int member, int[] set) {
        for (int i = 0; i < set.length; i++) {
            if (set[i] == member)
                return i;
        }
        return -1;
    }

    /**
     * Compares by reference (==), unlike indexOfEquality, which uses equals.
     */
    static int indexOf(Object e, Object[] a) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == e)
                return i;
        }
        return -1;
    }


    /**
     * Returns whether the array contains an element equal to the member
     * (according to its equals() method).
     */
    public static boolean contains(Object[] set, Object member) {
        return indexOfEquality(member, set) != -1;
    }


    /**
     * Calls member.equals, so member must not be null; null entries in set are fine.
     */
    static int indexOfEquality(Object member, Object[] set) {
        for (int i = 0; i < set.length; i++) {
            if (member.equals(set[i]))
                return i;
        }
        return -1;
    }

    /**
     * Gives the position in word of the first character that is any char of set, e.g. brackets and
     * "2-(methyl)" give 2, and -1 when none occurs.
     */
    static int indexOf(char[] set, String word) {
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            for (int j = set.length; --j >= 0; )
                if (c == set[j])
                    return i;
        }
        return -1;
    }

    /**
     * Builds a new reversed array and leaves the input untouched.
     */
    static int[] reverse(int[] set) {
        int n = set.length;
        int[] ret = new int[n];
        for (int i = 0; i < n; i++) {
            ret[i] = set[n - i - 1];
        }
        return ret;
    }

    /**
     * Swaps in place from the middle outwards; half is length/2, so the middle element of an
     * odd-length array stays put.
     */
    static void reverse(Object[] set) {
        if (set == null)
            return;
        int max = set.length - 1;
        int half = (max + 1) / 2;
        Object temp;
        for (int i = half; --i >= 0; ) {
            temp = set[i];
            set[i] = set[max - i];
            set[max - i] = temp;
        }
    }

    /**
     * Good for sorting ring substituent descriptions
     */
    public static int pointToPointComparison(int[] o1, int[] o2) {
        // Lexicographic over the common prefix only: {1,2} against {1,2,5} gives 0, and {1,4}
        // against {1,2} returns the difference 2.
        if (o1 == o2)
            return 0;
        // we will return -1 if array1 is null, 1 if array2 is null
        if (o1 == null)
            return -1;
        if (o2 == null)
            return 1;
        int limit = Math.min(o1.length, o2.length);
        int compare;
        for (int i = 0; i < limit; i++) {
            compare = o1[i] - o2[i];
            if (compare == 0)
                continue;
            return compare;
        }
        return 0;
    }

    /**
     * Same as the other method, but only compares at a list of ids. If one
     * of the values at the given index is smaller, then the array is considered
     * smaller.
     */
    public static int pointToPointComparison(int[] numbers1, int[] numbers2, IntVector ids) {
        // ids are positions read from both arrays in turn; the first position where the values
        // differ decides.
        int num = ids.size();
        int id;
        int a1, a2;
        for (int i = 0; i < num; i++) {
            id = ids.get(i);
            a1 = numbers1[id];
            a2 = numbers2[id];
            if (a1 < a2)
                return -1;
            else if (a2 < a1)
                return 1;
        }
        return 0;
    }


    /**
     * Same as the other method, but only compares at a list of ids. If one
     * of the values at the given index is smaller, then the array is considered
     * smaller.
     *
     * @param ids1 same length as ids2
     */
    public static int pointToPointComparison(int[] numbers1, int[] numbers2,
                                             IntVector ids1, IntVector ids2) {
        // Position ids1[i] in numbers1 is paired with ids2[i] in numbers2; lists of different
        // sizes throw IllegalArgumentException.
        int num = ids1.size();
        if (ids2.size() != num)
            throw new IllegalArgumentException();
        int id1, id2;
        int a1, a2;
        for (int i = 0; i < num; i++) {
            id1 = ids1.get(i);
            id2 = ids2.get(i);
            a1 = numbers1[id1];
            a2 = numbers2[id2];
            if (a1 < a2)
                return -1;
            else if (a2 < a1)
                return 1;
        }
        return 0;
    }

    /**
     * Compares ascending sorted copies of the two arrays
     */
    public static int orderedComparison(int[] numbers1, int[] numbers2) {
        // Sorts copies so the callers' arrays keep their order: {3,1} against {2,2} compares {1,3}
        // with {2,2} and gives -1.
        int[] la = new int[numbers1.length];
        int[] lb = new int[numbers2.length];
        System.arraycopy(numbers1, 0, la, 0, numbers1.length);
        System.arraycopy(numbers2, 0, lb, 0, numbers2.length);
        Arrays.sort(la);
        Arrays.sort(lb);
        return pointToPointComparison(la, lb);
    }

    /**
     * Compares the distinct values of the two arrays in ascending order
     */
    public static int setComparison(int[] numbers1, int[] numbers2) {
        // After equal values, both indexes skip their runs of repeats. For {2,2,3} against {2,3},
        // 2 matches, a skips to index 1, then 3 matches 3 and the result is 0; when one side runs
        // out first the result is also 0, so {2} equals {2,5}.
        int[] la = new int[numbers1.length];
        int[] lb = new int[numbers2.length];
        System.arraycopy(numbers1, 0, la, 0, numbers1.length);
        System.arraycopy(numbers2, 0, lb, 0, numbers2.length);
        Arrays.sort(la);
        Arrays.sort(lb);
        for (int a = 0, b = 0; a < la.length && b < lb.length; a++, b++) {
            if (la[a] < lb[b])
                return -1;
            if (lb[b] < la[a])
                return 1;
            // na==nb
            // skip the rest of the equal elements
            // e.g. 2,2,2 vs 2,2
            while (a + 1 < la.length && la[a] == la[a + 1])
                a++;
            while (b + 1 < lb.length && lb[b] == lb[b + 1])
                b++;
        }
        return 0;
    }

    /**
     * Compares the distinct values of the two arrays in ascending order
     */
    public static int setComparison(long[] numbers1, long[] numbers2) {
        // Same run-skipping merge as the int version, over long values.
        long[] la = new long[numbers1.length];
        long[] lb = new long[numbers2.length];
        System.arraycopy(numbers1, 0, la, 0, numbers1.length);
        System.arraycopy(numbers2, 0, lb, 0, numbers2.length);
        Arrays.sort(la);
        Arrays.sort(lb);
        for (int a = 0, b = 0; a < la.length && b < lb.length; a++, b++) {
            if (la[a] < lb[b])
                return -1;
            if (lb[b] < la[a])
                return 1;
            // na==nb
            // skip the rest of the equal elements
            // e.g. 2,2,2 vs 2,2
            while (a + 1 < la.length && la[a] == la[a + 1])
                a++;
            while (b + 1 < lb.length && lb[b] == lb[b + 1])
                b++;
        }
        return 0;
    }


    /**
     * Same as the other but compares only at the locants in the IntVector
     */
    public static int setComparison(int[] locants1, int[] locants2, IntVector sorted) {
        // Gathers the values at the listed positions from each array, sorts them and compares
        // point to point; an empty position list gives 0.
        if (sorted.size() == 0)
            return 0;
        // compare the sorted arrays
        int[] la = new int[sorted.size()];
        int[] lb = new int[sorted.size()];
        for (int j = 0; j < sorted.size(); j++) {
            la[j] = locants1[sorted.get(j)];
            lb[j] = locants2[sorted.get(j)];
        }
        Arrays.sort(la);
        Arrays.sort(lb);
        return Util.pointToPointComparison(la, lb);
    }

    /**
     * Same as the other method, but the elements are compared with the Comparator
     */
    public static int pointToPointComparison(Object[] o1, Object[] o2, Comparator comparator) {
        // Uses the comparator on each pair of the common prefix; a longer array with an equal
        // prefix compares as 0.
        int limit = Math.min(o1.length, o2.length);
        int compare;
        for (int i = 0; i < limit; i++) {
            compare = comparator.compare(o1[i], o2[i]);
            if (compare == 0)
                continue;
            return compare;
        }
        return 0;
    }

    /**
     * Same as comparePointToPoint, but the strings are compared alphabetically.
     * First amount-text is compared, ignoring italics. If this is also equal
     * then the 2 complete texts are compared
     */
    public static int alphabeticalPointToPointComparison(List chainSubstituents1, List chainSubstituents2) {
        // Elements are cast to String, and a null sorts before a non-null. alphabeticalParts keeps
        // only letters, so "2-methyl" and "3-methyl" tie on "methyl" and the full strings then
        // decide ("2" < "3").
        String anno1, anno2;
        Iterator iterator1 = chainSubstituents1.iterator();
        Iterator iterator2 = chainSubstituents2.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            anno1 = (String) iterator1.next();
            anno2 = (String) iterator2.next();
            if (anno1 == null)
                return anno2 == null ? 0 : -1;
            if (anno2 == null)
                return 1;
            // remove italics
            int test = alphabeticalParts(anno1).compareTo(alphabeticalParts(anno2));
            if (test != 0)
                return test;
            test = anno1.compareTo(anno2);
            if (test != 0)
                return test;
        }
        return 0;
    }


    /**
     * Compares 2 pair of integers. Prefers the first pair of integers first
     */
    public static int comparePair(int n1, int n2, int n3, int n4) {
        // Orders (n1,n2) against (n3,n4) by the first value, then by the second.
        if (n1 < n3)
            return -1;
        if (n3 < n1)
            return 1;
        if (n2 < n4)
            return -1;
        if (n4 < n2)
            return 1;
        return 0;
    }

    /**
     * Measures the distance of 2 atoms on a ring. The ring can be open (i.e.
     * not go from a1 to a1).
     * Returns the distance consecutive nodes
     */
    static int distance(int a1, int a2, int[] ring) {
        // a1 must be in ring. From a1 it steps forward, wrapping at the end, until it reaches a2,
        // and returns steps-1, the number of atoms strictly between. For ring {10,11,12,13}, a1=13
        // and a2=11, it takes two steps and returns 1; a1==a2 gives -1.
        int dist = 0;
        int i = 0;
        while (ring[i] != a1)
            i++;
        while (ring[i] != a2) {
            dist++;
            i++;
            if (i == ring.length)
                i = 0;
        }
        return dist - 1;
    }

    /**
     * Starting from (and including) first, goes left (decreasing values). At
     * top goes to the bottom.
     */
    static int[] leftRingNumbering(int first, int ringLength) {
        // ids[position] holds the number. For first=1 and length 4, position 1 gets 1, 0 gets 2, 3
        // gets 3 and 2 gets 4, giving {2,1,4,3}.
        int[] ids = new int[ringLength];
        for (int i = 0; i < ringLength; i++) {
            ids[(first + ringLength - i) % ringLength] = i + 1;
        }
        return ids;
    }

    /**
     * Numbers increase going right with wrap-around: first=1 and length 4 give {4,1,2,3}.
     */
    static int[] rightRingNumbering(int first, int ringLength) {
        int[] ids = new int[ringLength];
        for (int i = 0; i < ringLength; i++) {
            ids[(first + i) % ringLength] = i + 1;
        }
        return ids;
    }

    /**
     * Returns every element tied with the minimum, in input order, or null for an empty input; a
     * strictly smaller element discards the ties collected so far.
     */
    public static int[][] smallestMembers(int[][] v, Comparator comparator) {
        if (v.length == 0)
            return null;
        List<int[]> lowest = new ArrayList<int[]>();
        int[] min = v[0];
        lowest.add(min);
        int comp;
        for (int i = 1; i < v.length; i++) {
            comp = comparator.compare(min, v[i]);
            if (comp < 0)
                continue;
            else if (comp > 0) {
                min = v[i];
                lowest.clear();
                lowest.add(min);
            } else
                // comp=0, then min=v[i]
                lowest.add(v[i]);
        }
        return intArrayArray(lowest);
    }

    /**
     * Each value becomes a bit index; BitSet.set throws IndexOutOfBoundsException for a negative
     * value.
     */
    public static void addAll(int[] array, BitSet set) {
        for (int i = 0; i < array.length; i++)
            set.set(array[i]);
    }


    public static void displayMolecule(MoleculeGraph mol) {
        displayMolecule(mol, null, null);
    }

    /**
     * Labels every atom with its own index.
     */
    public static void displayMoleculeIndexes(MoleculeGraph mol) {
        String[] t = new String[mol.getAtomCount()];
        for (int i = 0; i < t.length; i++) {
            t[i] = Integer.toString(i);
        }
        displayMolecule(mol, t, null);
    }


    /**
     * numbering is indexed by atom, and each entry is decoded to its locant text.
     */
    public static void displayNumbering(MoleculeGraph mol, int[] numbering) {
        String[] t = new String[numbering.length];
        for (int i = 0; i < numbering.length; i++) {
            t[i] = locant(numbering[i]);
        }
        displayMolecule(mol, t, null);
    }


    /**
     * The viewer classes are loaded by reflection and driven through string callbacks, so it works
     * only when they are on the classpath. A missing class or any failure is printed to stderr and
     * swallowed. The viewer receives a clone rather than the caller's graph.
     */
    public static void displayMolecule(MoleculeGraph mol, Object[] atomLabels, int[] selectedAtoms) {
        if (mspaceFrame != null && mspaceFrame.isVisible())
            // allow only one frame at a time
            return;
        mol = (MoleculeGraph) mol.clone();
        java.util.List labels = atomLabels == null ? null : new ArrayList(Arrays.asList(atomLabels));
        // try to load the class
        try {
            // Returns after printing when the GUI class is absent, before any window is created.
            Class.forName("beldetia.marvin.space.gui.MSpace");
        } catch (ClassNotFoundException e) {
            System.err.println(e.toString());
            return;
        }

        try {
            JPanel canvas = new JPanel();
            canvas.setSize(400, 400);
            // The viewer is built with a single boolean argument, true.
            Class mspaceClass = Class.forName("beldetia.marvin.space.MSpaceEasy");
            Constructor constructor = mspaceClass.getConstructor(new Class[]{Boolean.TYPE});
            CallbackIface mspace = (CallbackIface) constructor.newInstance(new Object[]{Boolean.TRUE});


            mspace.callback("addCanvas", canvas);
            mspace.callback("addPopupMenu", null);
            mspace.callback("setLicenseKey", null);
            mspace.callback("setSize", new Object[]{new Integer(800), new Integer(600)});
            mspace.callback("setProperty", new Object[]{"SynchronMode", "true"});
            mspace.callback("setProperty", new Object[]{"Ligand.DrawType", "BallAndWire"});
            Object ligand = mspace.callback("addMoleculeTo", new Object[]{mol, new Integer(0)});
            if (labels != null)
                mspace.callback("createAtomLabels", new Object[]{ligand, labels});
            if (selectedAtoms != null) {
                // selectAtom is looked up on the ligand's runtime class and invoked once per
                // selected index.
                Method mm = ligand.getClass().getMethod("selectAtom", new Class[]{Integer.TYPE});
                for (int i = 0; i < selectedAtoms.length; i++)
                    mm.invoke(ligand, new Object[]{new Integer(selectedAtoms[i])});
            }
            // Kept in the static field so later calls and waitForDisplay can test its visibility;
            // DISPOSE_ON_CLOSE makes it invisible once closed.
            mspaceFrame = new JFrame();
            mspaceFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            mspaceFrame.getContentPane().add(canvas);
            mspaceFrame.pack();
            mspaceFrame.show();
            // Marks a pending window for waitForDisplay.
            mspaceShowing = true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return;
        }
    }

    /**
     * Blocks the calling thread, polling every 100 ms first until the frame is visible, then until
     * it is closed; interrupts are ignored. Clearing mspaceShowing makes a second call return at
     * once.
     */
    static void waitForDisplay() {
        if (mspaceFrame == null || !mspaceShowing)
            return;
        // wait until the frame appears, then until it is closed
        while (mspaceShowing && !mspaceFrame.isVisible()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // ignore it
            }
        }
        mspaceShowing = false;
        while (mspaceFrame.isVisible()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // ignore it
            }
        }
    }


    /**
     * Sets labels[i] as the alias string of atom i on a clone, so the caller's molecule keeps its
     * aliases, and returns that clone exported as "cxsmiles".
     */
    public static String labelledSmiles(Molecule mol, int[] labels) {
        mol = (Molecule) mol.clone();
        StringBuffer smiles = new StringBuffer(mol.toFormat("smiles"));
        smiles.append(" |$");
        for (int i = 0; i < labels.length; i++) {
            if (i > 0)
                smiles.append(';');
            smiles.append(labels[i]);
            mol.getAtom(i).setAliasstr(Integer.toString(labels[i]));
        }
        smiles.append("$|");
        return mol.toFormat("cxsmiles");
    }

    /**
     * Parse failures are rethrown wrapped in IUPACNamer.Failure, so callers need not handle
     * MolFormatException.
     */
    public static Molecule moleculeFromSmiles(String smiles) {
        try {
            return MolImporter.importMol(smiles, "cxsmiles");
        } catch (MolFormatException e) {
            throw new IUPACNamer.Failure(e);
        }
    }

    /**
     * Tries SMILES first and falls back to SMARTS if that export throws; returns null if both
     * throw.
     */
    public static String toSmilesOrSmarts(Molecule ion) {
        String res = null;
        try {
            res = ion.toFormat("cxsmiles:u");
        } catch (RuntimeException ignore) {
            try {
                res = ion.toFormat("cxsmarts:u");
            } catch (RuntimeException ignore2) {
            }
        }
        return res;
    }


    /**
     * This is used if you want to put the substituents into an ordered
     * position. We assume that the IntVector is ordered.
     *
     * @return the index where the current value was added
     */
    static int insertSorted(int value, IntVector numbers) {
        // Keeps numbers ascending; the value goes before the first element >= value, so in [1,3,3]
        // a new 3 lands at index 1.
        int index = indexInsertSorted(value, numbers);
        numbers.add(index, value);
        return index;
    }

    /**
     * Linear search; returns size() when every element is smaller, which appends.
     */
    static int indexInsertSorted(int value, IntVector numbers) {
        for (int i = 0; i < numbers.size(); i++) {
            if (numbers.get(i) >= value)
                return i;
        }
        return numbers.size();
    }

    /**
     * Returns only the letters of the string, for alphabetical ordering
     */
    static String alphabeticalParts(String anno1) {
        // Keeps only the characters for which Character.isLetter is true, so "2,3-di(methyl)"
        // gives "dimethyl".
        StringBuffer st = new StringBuffer(anno1.length());
        for (int i = 0; i < anno1.length(); i++) {
            char c = anno1.charAt(i);
            if (Character.isLetter(c))
                st.append(c);
        }
        return st.toString();
    }

    /**
     * Drops everything before the first lowercase letter, so locant digits, dashes and uppercase
     * markers disappear: "N-methyl" gives "methyl"; with no lowercase letter the result is "".
     */
    static String alphabeticalRoot(String anno1) {
        int i = 0;
        while (i < anno1.length()) {
            if (Character.isLowerCase(anno1.charAt(i)))
                break;
            i++;
        }
        String root = anno1.substring(i);
        if (Options.italicsSpecialForOrdering && root.startsWith("tert-"))
            root = root.substring(5);

        return root;
    }

    /**
     * Matches a parenthesised text whose second character is a Unicode superscript digit, e.g.
     * "(²H)".
     */
    static boolean isIsotope(String substituent) {
        return substituent.startsWith("(") && substituent.endsWith(")")
            && isUnicodeSuperscriptNumber(substituent.charAt(1));
    }

    /**
     * Isotope descriptors sort after everything else; s1 is tested first, so two isotopes give 1.
     * Otherwise the roots decide and the whole strings break ties.
     */
    static int alphabeticalOrder(final String s1, final String s2) {
        if (isIsotope(s1))
            return 1;
        if (isIsotope(s2))
            return -1;
        final int alph = alphabeticalRoot(s1).compareTo(alphabeticalRoot(s2));
        if (alph != 0)
            return alph;
        return numericCompare(s1, s2);
    }

    /**
     * list should be ordered alphabetically
     */
    static int insertSortedAlphabetically(String element, List list) {
        // The list must already be in this order. The element goes before the first entry whose
        // root is larger, with ties broken by numericCompare, so an equal entry keeps its place
        // ahead of the new one. Returns the insertion index, or appends at the end.
        String root = alphabeticalRoot(element);
        int comparison;
        for (ListIterator it = list.listIterator(); it.hasNext(); ) {
            String next = (String) it.next();
            comparison = root.compareTo(alphabeticalRoot(next));
            if (comparison == 0)
                comparison = numericCompare(element, next);
            if (comparison < 0) {
                // After next(), previousIndex is the position of the entry just read; previous()
                // moves the cursor back so add puts the element in front of it.
                int index = it.previousIndex();
                it.previous();// return to the base
                it.add(element);
                return index;
            }
        }
        list.add(element);
        return list.size() - 1;
    }

    static int numericCompare(String s1, String s2) {
        // just some dummy ordering
        return s1.compareTo(s2);
    }


    /**
     * Lowercase only, and 'y' counts as a vowel here.
     */
    static boolean isVowel(char character) {
        return character == 'a' || character == 'e' || character == 'i'
            || character == 'o' || character == 'u' || character == 'y';
    }

    /**
     * Lowercase letters b to z that are not vowels; uppercase letters, digits and punctuation are
     * neither.
     */
    static boolean isConsonant(char character) {
        return character >= 'b' && character <= 'z' && !isVowel(character);
    }

    /**
     * returns whether the name starts with a vowel. A leading isotope prefix is skipped.
     */
    static boolean startsWithVowel(String name) {
        // Only lowercase vowels count. A leading isotope group is skipped recursively, so
        // "(²H)ethyl" is judged by "ethyl".
        if (name == null || name.length() == 0)
            return false;
        if (isVowel(name.charAt(0)))
            return true;
        // consider isotopes
        int index = name.indexOf(')');
        if (index != -1 && isIsotope(name.substring(0, index + 1)))
            return startsWithVowel(name.substring(index + 1));
        return false;
    }

    /**
     * Drops a final vowel other than y, so "penta" becomes "pent"; when the last char is ']' the
     * character before it is checked instead.
     */
    static void removeTrailingVowel(StringBuffer name) {
        if (name.length() == 0)
            return;// nothing to delete
        int index = name.length() - 1;
        char lastChar = name.charAt(index);
        // consider italics!
        if (lastChar == ']') {
            index--;
            lastChar = name.charAt(index);
        }
        // not the y as trailing
        if (isVowel(lastChar) && lastChar != 'y')
            name.deleteCharAt(index);
    }

    /**
     * Merges one repeated letter at the junction, so "hexa" plus "ane" gives "hexane".
     */
    static void appendRemovingDoubleVowel(String name, StringBuffer buffer) {
        // we allow this function to be used with the empty string
        if ("" == name)// pointer equality is ok
            return;
        // NOTE: this is only valid for the simple cases (we don't expect cases like enno)
        if (buffer.length() > 0 && name.charAt(0) == buffer.charAt(buffer.length() - 1)) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
        buffer.append(name);
    }

    /**
     * Elides the buffer's final vowel before a name that starts with a vowel, so "penta" plus
     * "ene" gives "pentene". It then drops one dash where buffer and name would meet on two; the
     * buffer must be non-empty for that check.
     */
    static void appendRemovingVowel(String name, StringBuffer buffer) {
        // we allow this function to be used with the empty string
        if ("" == name)// pointer equality is ok
            return;
        if (startsWithVowel(name))
            removeTrailingVowel(buffer);
        // another common error - double dash
        if (name.charAt(0) == '-' && buffer.charAt(buffer.length() - 1) == '-')
            name = name.substring(1);

        buffer.append(name);
    }


    /**
     * Skips digits, punctuation, uppercase letters and brackets from index until the first
     * lowercase vowel or consonant decides; "2-ethyl" from 0 gives true, and reaching the end
     * gives false.
     */
    static boolean startsWithVowel(StringBuffer buffer, int index) {
        for (int i = index; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            if (isVowel(c))
                return true;
            else if (isConsonant(c))
                return false;
        }
        return false;
    }

    /**
     * Returns whether the string starts with an arabic digit.
     */
    public static boolean startsWithNumber(String name) {
        // we allow this function to be used with the empty string
        if ("" == name)// pointer equality is ok
            return false;
        // Any other name must hold at least one character.
        char ch = name.charAt(0);
        return ch >= '0' && ch <= '9';
    }

    /**
     * Skips the dash on an empty name or after a dash or space, so dashes never double.
     */
    static void appendDash(StringBuffer name) {
        int len = name.length();
        if (len == 0)
            return;
        char last = name.charAt(len - 1);
        if (last == '-' || last == ' ')
            return;
        name.append('-');
    }

    /**
     * Table lookup for 0 to 5, a built string of apostrophes for 6 to 1000, and IUPACNamer.Failure
     * above 1000.
     */
    static String primes(int n) {
        if (n < _primes.length)
            return _primes[n];
        if (n > 1000)
            throw new IUPACNamer.Failure("Too big number of primes");
        StringBuffer ret = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            ret.append('\'');
        }
        return ret.toString();
    }

    /**
     * Converts the letter char to its 1-based ordinal ('a' gives 1, 'b' gives 2); char 0 means no
     * letter.
     */
    static int locant(int i, int prime, char letter, int superscript) {
        return locant(i, prime, letter == 0 ? 0 : letter - 'a' + 1, superscript);
    }

    /**
     * @param i           the locant number
     * @param prime       number of primes
     * @param letter      0 for no letter, otherwise 'a','b' etc.
     * @param superscript superscript number (number of nodes removed in treatment phase)
     */
    static int locant(int i, int prime, int letter, int superscript) {
        // Packs the parts in decimal fields, each of which must stay below 100 to decode back. For
        // example, locant(3,1,2,0) is 3000000+200+1 = 3000201, which prints as "3'b".
        return i * 1000000 + superscript * 10000 + letter * 100 + prime;
    }

    /**
     * A plain number gets amendedDecodedLocant in the prime field, e.g. locant(4,2) is 4000002; an
     * already packed value is merged by bitwise OR.
     */
    static int locant(int i, int amendedDecodedLocant) {
        if (i < 1000000)
            return locant(i, amendedDecodedLocant, 0, 0);
        else
            // the caller has to identify the amendedDecodedLocant correctly!!
            return i | amendedDecodedLocant;
    }

    static int locant(int index, int[] numbering, int[] amendingLocants) {
        // The amending part comes from GeneralSpiroNamer.decode2 when an amending array is given,
        // and is 0 otherwise.
        int amending = amendingLocants == null ? 0 : GeneralSpiroNamer.decode2(amendingLocants[index]);
        return locant(numbering[index], amending);
    }

    /**
     * Values below 1000000 are plain numbers and come back unchanged.
     */
    static int getNumber(int encodedLocant) {
        if (encodedLocant < 1000000)
            return encodedLocant;
        // It is positive, because it was large!!!
        return encodedLocant / 1000000;
    }

    /**
     * Reads the fourth and fifth decimal digits: 5010102/10000 is 501, and 501%100 is 1.
     */
    static int getSuperscript(int encodedLocant) {
        int t = encodedLocant / 10000;
        t = t % 100;
        return t;
    }

    /**
     * Reads the two lowest decimal digits.
     */
    static int getPrime(int encodedLocant) {
        return encodedLocant % 100;
    }

    /**
     * Reads the third and fourth digits and maps 1 to 'a'; 0 becomes char 0, meaning no letter.
     */
    static char getLetter(int encodedLocant) {
        int t = encodedLocant / 100;
        t = t % 100;
        if (t != 0)
            t = t + 'a' - 1;
        return (char) t;
    }

    /**
     * 0 gives "", negatives go to groupLocantString (null for unknown codes), plain numbers print
     * as digits, and packed values are decoded. For example, 5010102 gives "5''a^{1}".
     */
    static String locant(int encodedLocant) {
        if (encodedLocant == 0)
            return "";
        else if (encodedLocant < 0)
            return groupLocantString(encodedLocant);
        else if (encodedLocant < 1000000)
            return Integer.toString(encodedLocant);
        int n = getNumber(encodedLocant);
        int prime = getPrime(encodedLocant);
        char letter = getLetter(encodedLocant);
        int superscript = getSuperscript(encodedLocant);
        // With neither prime nor letter only the number is printed, so any superscript is left
        // out.
        if (prime == 0 && letter == '\0')
            return Integer.toString(n);

        StringBuffer ret = new StringBuffer();
        ret.append(n).append(primes(prime));
        if (letter != 0)
            ret.append(letter);
        if (superscript > 0)
            ret.append("^{").append(superscript).append('}');
        return ret.toString();
    }

    /**
     * Appends the locants, comma separated, to the string buffer
     */
    static void printLocants(int[] locants, StringBuffer name) {
        // Commas without spaces, each entry decoded through locant(int).
        for (int i = 0; i < locants.length; i++) {
            if (i > 0)
                name.append(',');
            name.append(locant(locants[i]));
        }
    }

    /**
     * Any negative value counts, including the -1 produced by apply.
     */
    static boolean isSpecialLocant(int locant) {
        return locant < 0;
    }


    /**
     * this is used for fusion bonds
     */
    static Integer groupLocant(String locant) {
        // Returns the boxed special code for the recognised strings and null for anything else.
        if (locant == null)
            return null;
        if (locant.equals("N"))
            return SPECIAL_LOCANT_BASE;
        if (locant.equals("N'"))
            return SPECIAL_LOCANT_BASE + 1;
        if (locant.equals("O"))
            return SPECIAL_LOCANT_BASE + 2;
        if (locant.equals("P"))
            return SPECIAL_LOCANT_BASE + 3;
        if (locant.equals("S"))
            return SPECIAL_LOCANT_BASE + 4;


        if (locant.equals("1"))
            return SPECIAL_LOCANT_BASE + 11;
        if (locant.equals("2"))
            return SPECIAL_LOCANT_BASE + 12;
        if (locant.equals("3"))
            return SPECIAL_LOCANT_BASE + 13;

        if (locant.equals(" "))
            return LOCANT_SPACE;

        return null;// no
    }

    /**
     * Inverse of groupLocant plus LOCANT_EMPTY; any other code gives null.
     */
    static String groupLocantString(int locant) {
        switch (locant) {
            case SPECIAL_LOCANT_BASE:
                return "N";
            case SPECIAL_LOCANT_BASE + 1:
                return "N'";
            case SPECIAL_LOCANT_BASE + 2:
                return "O";
            case SPECIAL_LOCANT_BASE + 3:
                return "P";
            case SPECIAL_LOCANT_BASE + 4:
                return "S";
            case SPECIAL_LOCANT_BASE + 11:
                return "1";
            case SPECIAL_LOCANT_BASE + 12:
                return "2";
            case SPECIAL_LOCANT_BASE + 13:
                return "3";

            case LOCANT_SPACE:
                return " ";
            case LOCANT_EMPTY:
                return "";
        }
        return null;
    }


    /**
     * Decode a locant
     */
    static int locant(String str) {
        // Null gives 0, and a plain integer string is returned unpacked. Otherwise the form is
        // digits, one letter, then optionally '^' and a single digit. For "12b^3" the superscript
        // is 3, the letter 'b' and the number 12, giving 12030200.
        if (str == null)
            return 0;
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            int superscript = 0;
            int length = str.length() - 1;
            char c;
            // number, letter, then optionally ^ and a one-digit superscript
            if (str.charAt(length - 1) == '^') {
                superscript = Integer.parseInt(str.substring(length));
                length -= 2;
                c = str.charAt(length);
            } else
                c = str.charAt(length);
            length--;

            int num = locant(Integer.parseInt(str.substring(0, length + 1)), 0, c - 'a' + 1, superscript);
            return num;
        }
    }

    /**
     * Negative ids are special locants and pass through unchanged; the rest are encoded through
     * the numbering and amending arrays.
     */
    static int[] locants(int[] allNumbering, int[] amendingLocants, int[] atomIds) {
        int[] ret = new int[atomIds.length];
        int countm1 = ret.length;
        while (--countm1 >= 0) {
            if (atomIds[countm1] < 0)
                ret[countm1] = atomIds[countm1];
            else
                ret[countm1] = locant(atomIds[countm1], allNumbering, amendingLocants);
        }
        return ret;
    }

    /**
     * Negative ids become -1; the rest are replaced by their plain number from allNumbering.
     */
    static int[] apply(int[] allNumbering, int[] atomIds) {
        int[] ret = new int[atomIds.length];
        int countm1 = ret.length;
        while (--countm1 >= 0) {
            if (atomIds[countm1] < 0)
                ret[countm1] = -1;
            else
                ret[countm1] = allNumbering[atomIds[countm1]];
        }
        return ret;
    }

    /**
     * Gets the indexes in 'remove' that are not contained in 'atoms'
     */
    static int[] remove(IntVector atoms, int[] remove) {
        // Keeps the order of remove, and repeats in remove stay repeated.
        IntVector v = new IntVector();
        for (int i = 0; i < remove.length; i++) {
            if (atoms.indexOf(remove[i]) == -1)
                v.add(remove[i]);
        }
        return v.toArray();
    }

    /**
     * Concatenates the arrays in list order but reverses each one, so [[1,2],[3]] gives [2,1,3].
     */
    static int[] flatten(ArrayList parts) {
        IntVector ret = new IntVector();
        int i;
        for (int[] array : (ArrayList<int[]>) parts) {
            i = array.length;
            while (--i >= 0)
                ret.add(array[i]);
        }
        return ret.toArray();
    }

    public static int countNonZeroElements(int[] a) {
        int countm1 = a.length;
        int ret = 0;
        while (--countm1 >= 0) {
            if (a[countm1] != 0)
                ret++;
        }
        return ret;
    }

    /**
     * An empty array gives true.
     */
    public static boolean allTrue(boolean[] b) {
        int countm1 = b.length;
        while (--countm1 >= 0) {
            if (!b[countm1])
                return false;
        }
        return true;
    }


    static boolean randomBoolean() {
        if (random)
            return rnd.nextBoolean();
        return false;
    }

    /**
     * When random is on, n must be positive, as Random.nextInt requires.
     */
    static int randomInt(int n) {
        if (random)
            return rnd.nextInt(n);
        return 0;
    }


    // wraps the string in the next bracket level
    static String parenthesize(String string) {
        // A reference comparison, so only the identical string instance is returned unwrapped.
        if (string == "tert-butyl") {
            // whoa, special
            return string;
        }
        // Wraps one level above the first bracket found: a leading "(" leads to [], "[" to {}, and
        // no bracket to (). For example, "2-(methyl)ethyl" becomes "[2-(methyl)ethyl]".
        int index = indexOf(brackets, string);
        if (index == -1)
            return '(' + string + ')';
        // check where it was
        char c = string.charAt(index);
        if (c == '[')
            return '{' + string + '}';
        if (c == '(')
            return '[' + string + ']';
        // if none of those then it was a plain letter. Print rounded.
        return '(' + string + ')';
    }

    /**
     * Writes the molecule with Java object serialization to the given path; I/O errors are
     * swallowed silently.
     */
    static void serialize(Molecule m, String file) {
        try {
            java.io.ObjectOutputStream os = new java.io.ObjectOutputStream(new java.io.FileOutputStream(file));
            os.writeObject(m);
            os.close();
        } catch (java.io.IOException e) {
            // ignored
        }
    }


    // NOTE: This assumes the lists are ordered!
    static void removeConsecutiveArrayDuplicates(List arrays) {
        // Arrays.equals compares element by element with equals, and only neighbours are compared,
        // so the list must be sorted for every duplicate to go. The first entry is always kept
        // because Arrays.equals(null, x) is false for non-null x.
        Object[] last = null;
        for (Iterator it = arrays.iterator(); it.hasNext(); ) {
            Object[] current = (Object[]) it.next();
            if (Arrays.equals(last, current))
                it.remove();
            else
                last = current;
        }
    }

    /**
     * Collapses runs of equal adjacent names into one entry prefixed by Chem.diMultiplier of the
     * run length, joined by spaces; equal names that are not adjacent form separate runs.
     */
    public static String multipliedNames(ArrayList names) {
        StringBuffer ret = new StringBuffer();
        String last, current;
        int num;
        // go and find out how many times they occurred, then multiply them
        for (ListIterator it = names.listIterator(); it.hasNext(); ) {
            last = (String) it.next();
            num = 1;
            while (it.hasNext()) {
                current = (String) it.next();
                if (last.equals(current))
                    num++;
                else {
                    // reset
                    it.previous();
                    break;
                }
            }
            if (ret.length() != 0)
                ret.append(' ');
            ret.append(Chem.diMultiplier(num)).append(last);
        }
        return ret.toString();
    }


    /**
     * Returns number1 as a decimal string, using unicode superscript characters
     * (e.g, OH^{-} is represented by OH\u207B)
     */
    public static String unicodeSuperscriptNumber(int number1) {
        // Digits are produced least significant first and each is inserted right after the
        // optional minus sign. -12 gives "⁻", then "⁻²", then "⁻¹²", and 0 gives "⁰" because of
        // the do-while. 1, 2 and 3 come from the Latin-1 block, the other digits from U+2070
        // onwards.
        StringBuffer sb = new StringBuffer();
        int offset = 0;
        if (number1 < 0) {
            sb.append('\u207B');
            number1 = -number1;
            offset = 1;
        }

        int remainder;
        char superscriptChar;
        do {
            remainder = number1 % 10;
            switch (remainder) {
                case 1:
                    superscriptChar = '\u00B9';
                    break;
                case 2:
                    superscriptChar = '\u00B2';
                    break;
                case 3:
                    superscriptChar = '\u00B3';
                    break;
                default:
                    superscriptChar = (char) ('\u2070' + remainder);
                    break;
            }
            // digits are inserted after the sign, most significant last
            sb.insert(offset, superscriptChar);
            number1 /= 10;
        } while (number1 != 0);
        return sb.toString();
    }

    /**
     * Maps a single superscript digit back to its value; any other char, including the superscript
     * minus, gives -1.
     */
    public static int unicodeSuperscriptNumberValue(char superscriptChar) {
        switch (superscriptChar) {
            case '\u00B9':
                return 1;
            case '\u00B2':
                return 2;
            case '\u00B3':
                return 3;
            case '\u2070':
                return 0;
            case '\u2074':
                return 4;
            case '\u2075':
                return 5;
            case '\u2076':
                return 6;
            case '\u2077':
                return 7;
            case '\u2078':
                return 8;
            case '\u2079':
                return 9;
        }
        return -1;
    }

    public static boolean isUnicodeSuperscriptNumber(char ch) {
        return unicodeSuperscriptNumberValue(ch) >= 0;
    }

    /**
     * Subscript digits start at U+2080 (8320), so 25 gives "₂₅"; a negative number is prefixed by
     * the superscript minus sign.
     */
    public static String unicodeSubscriptNumber(int number) {
        StringBuffer sb = new StringBuffer();
        int offset = 0;
        if (number < 0) {
            sb.append('\u207B');
            number = -number;
            offset = 1;
        }
        do {
            sb.insert(offset, (char) (8320 + number % 10));
        } while ((number /= 10) != 0);
        return sb.toString();
    }

    static int min(int a, int b, int c) {
        int mi = a;
        if (b < mi) {
            mi = b;
        }
        if (c < mi) {
            mi = c;
        }
        return mi;
    }


    /**
     * Compute Levenshtein distance
     */
    public static int levenshteinDistance(String s, String t) {
        // Dynamic programming over an (n+1)x(m+1) table whose first row and column are the
        // distances to empty prefixes; each cell takes the cheapest of delete, insert and replace.
        // For example, "ab" against "b" gives 1.
        int d[][];
        int n = s.length();
        int m = t.length();
        int i;
        int j;
        char s_i;
        char t_j;
        int cost;
        d = new int[n + 1][m + 1];
        for (i = 0; i <= n; i++) {
            d[i][0] = i;
        }
        for (j = 0; j <= m; j++) {
            d[0][j] = j;
        }
        for (i = 1; i <= n; i++) {
            s_i = s.charAt(i - 1);
            for (j = 1; j <= m; j++) {
                t_j = t.charAt(j - 1);
                cost = (s_i == t_j) ? 0 : 1;
                d[i][j] = min(
                    d[i - 1][j] + 1,    // del
                    d[i][j - 1] + 1,    // ins
                    d[i - 1][j - 1] + cost  // repl
                );
            }
        }
        return d[n][m];
    }

    /**
     * Pads with nulls until the size is count+1, so index count becomes valid: size 2 with count 4
     * adds three nulls.
     */
    static void addNulls(List<?> vector, int count) {
        @SuppressWarnings("unchecked")
        List<Object> vector2 = (List<Object>) vector;
        while (vector2.size() <= count)
            vector2.add(null);
    }

    /**
     * Clears the atom map number of every atom in place on the caller's molecule.
     */
    private static void removeExtraFeatures(Molecule mol) {
        for (int i = mol.getAtomCount(); --i >= 0; ) {
            MolAtom origAtom = mol.getAtom(i);
            origAtom.setAtomMap(0);
        }
    }

    public static String getDictionarySmiles(Molecule mol) {
        return getDictionarySmiles(mol, false);
    }

    /**
     * Modifies the given molecule (atom maps, and absolute stereo when requested) before
     * exporting. A cxsmiles round trip replaces it when it succeeds, and its failures are ignored.
     * If the final SMILES export throws, a dimensionless, property-free clone is exported as MRV.
     * Null comes back only when that also fails.
     */
    public static String getDictionarySmiles(Molecule mol, boolean absStereo) {
        removeExtraFeatures(mol);
        if (absStereo)
            mol.setAbsStereo(true);
        try {
            try {
                String _aux = mol.exportToFormat("cxsmiles:u");
                Molecule mol2 = MolImporter.importMol(_aux, "cxsmiles"); // to remove custom isotopes
                if (mol2 != null)
                    mol = mol2;
            } catch (MolExportException ignore) {
            } catch (MolFormatException e) {
                // ignore
            }
            return mol.exportToFormat("cxsmiles:u-aH");
        } catch (MolExportException e) {
            try {
                mol = mol.cloneMolecule();
                mol.clearProperties();
                mol.setDim(0);
                String molFile = mol.exportToFormat("mrv"); // bonded pseudos and atomlist are only supported in mrv
                // Removes newlines, collapses runs of spaces and trims spaces before tag ends so
                // the MRV text fits on one line.
                return molFile.replace("\n", "")
                    .replaceAll(" +", " ")
                    .replace("> ", ">")
                    .replace(" />", "/>")
                    .replace(" ?>", "?>");
            } catch (MolExportException innerException) {
                System.out.println("Error while exporting " + mol.getName() + ": " + innerException);
            }
        }
        return null;
    }

    /**
     * The separator goes only between elements; an empty list gives "".
     */
    public static String join(List<String> list, char separator) {
        StringBuilder sb = null;
        for (String value : list) {
            if (sb == null) {
                sb = new StringBuilder(value);
            } else {
                sb.append(separator).append(value);
            }
        }
        if (sb == null) {
            return "";
        } else {
            return sb.toString();
        }
    }
}
