package beldetia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A range of integer numbers, initialized by a string representation
 * of the subsequent numbers in the form i1-i2 separated by comma typically. For
 * example the string "3-7,5,9" defines the numbers 3,4,5,6,7,9.
 *
 */
public class IntRange {
    
    /**
     * This separator is used between subranges in the string
     * representation of the range.
     */
    public static final String SUBRANGE_SEPARATOR = ",";
    
    /**
     * This is the separator used in the interval
     * definitions in the string representation of the range.
     */
    public static final String INTERVAL_SEPARATOR = "-";

    /**
     * The range has been initialized as a union of several
     * subranges. Each subrange is representing by two integer values
     * (an interval).
     */
    private int[][] intervals = null;

    /**
     * Index into intervals of the interval currently being iterated.
     */
    private int intervalIndex = 0;

    /**
     * the actual (last) element returned by {@link #next}
     */
    private int element = -1;

    /**
     * Element already fetched by hasNext but not yet returned by next; -1 means none pending.
     */
    private int nextElement = -1;

    private int count = 0;

    private int maxCount = Integer.MAX_VALUE;

    /**
     * A "usual" integer range is created by this string:
     * SUBRANGES SEPARATOR|SUBRANGES := COMPONENTS|COMPONENTS
     * COMPONENTS := starts of a sequence, also used as a single number
     * COMPONENT := NUMBER|NUMBER-NUMBER
     * @param rangeString signature as described above
     */
    public IntRange(String rangeString) throws IllegalArgumentException {
        // When parsing succeeds, intervals are sorted and merged; an empty string or only
        // separators gives null and is rejected.
        intervals = parseRange(rangeString, true);
        if (intervals == null) {
            throw new IllegalArgumentException(
                    "Illegal range format: " + rangeString);
        }
    }

    /**
     * Determines if a given string is a valid integer range definition.
     * @param range  range string typically with values separated by comma(s).
     * @return true if the range is valid, false otherwise.
     */
    public static boolean isValidRangeString(String range) {
        return parseRange(range, false) != null;
    }

    /**
     * Sets the maximal allowed number of retrieved elements of the range.
     * @param count maximum number of retrieved elements
     */
    public void setMaxCount(int count) {
        maxCount = count;
    }

    /**
     * Reset the object to the state immediately after an object creation,
     * Call it before retrieving the sequence elements.
     */
    public void reset() {
        intervalIndex = 0;
        element = -1;
        nextElement = -1;
        count = 0;
    }

    /**
     * Each subranges is separated by commas and consists of integer values
     * separated by dashes, as <b>3-7</b>. A single value (as 9) is handled
     * as if it contained only the same number twice.
     * If you omit the first or the last value of the interval, the smallest
     * possible number is used, i.e. 1 if you omit the first, and
     * <b>Integer.MAX_VALUE</b> if you omit the last number.
     * You can also fine that <b>Integer.MAX_VALUE</b> is infinity.
     */
    private static int[][] parseRange(String rangeString, boolean alsoMerge) {
        ArrayList intervalList = new ArrayList();
        StringTokenizer subranges = new StringTokenizer(
                rangeString, SUBRANGE_SEPARATOR);
        while (subranges.hasMoreTokens()) {
            String oneInterval = subranges.nextToken().trim();
            int i1 = -1;
            int i2 = -1;

            // Only the first "-" splits the interval, so a negative number such as "-5" is read as
            // 1 to 5 rather than a negative value.
            int index = oneInterval.indexOf(INTERVAL_SEPARATOR);
            try {
                if (index == -1) {
                    // Integer.decode also accepts hex and octal forms such as "0x10" or "010".
                    i1 = i2 = Integer.decode(oneInterval).intValue();
                } else {
                    String part = oneInterval.substring(0, index).trim();
                    i1 = part.length() == 0 ? 1
                            : Integer.decode(part).intValue();
                    oneInterval = oneInterval.substring(index + 1).trim();
                    i2 = (oneInterval.length() == 0) ? Integer.MAX_VALUE :
                            Integer.decode(oneInterval).intValue();
                }
            } catch (NumberFormatException nfe) {
                // Any malformed subrange makes the whole string invalid.
                return null;
            }
            // Reversed bounds are swapped, so "7-3" means 3 to 7.
            if (i1 > i2) {
                int tmp = i1;
                i1 = i2;
                i2 = tmp;
            }
            intervalList.add(new int[]{i1, i2});
        }
        // Without merging (validation only) or with a single interval, the list is returned
        // unsorted as parsed.
        if (!alsoMerge || intervalList.size() < 2) {
            return (intervalList.size() > 0) ?
                    (int[][]) intervalList.toArray(
                            new int[intervalList.size()][2])
                    : null;
        }
        return unionOfIntervalList(intervalList);
    }

    private static final Comparator intervalComparator = new Comparator() {
        public int compare(Object ii0, Object ii1) {
            // Subtraction compares by start; it stays correct because parsed starts are
            // non-negative in normal use, while very large opposite-sign values could overflow.
            return ((int[]) ii0)[0] - ((int[]) ii1)[0];
        }
    };

    /**
     * Direct calculation of union of interval lists.
     * @param intervalList a list of {begin, end} pairs coded as int arrays.
     * All intervals have positive lengths.
     * @return resulting disjunct monotonically ascending list of intervals.
     * If there are more than two intervals it is cheaper to sort and
     * merge intervals (and then only need to iterate on the list once).
     */
    private static int[][] unionOfIntervalList(List intervalList) {
        Collections.sort(intervalList, intervalComparator);
        int[][] intervals = new int[intervalList.size()][2];
        intervalList.toArray(intervals);
        intervalList.clear();
        for (int i = 0; i < intervals.length; i++) {
            intervalList.add(intervals[i]);
            int j = i + 1;
            // merge the following intervals that overlap the current one
            while (j < intervals.length && intervals[j][0] <= intervals[i][1]) {
                intervals[i][1] = Math.max(intervals[i][1], intervals[j][1]);
                j++;
            }
            // Skip the intervals just absorbed; the loop increment moves to the first unmerged
            // one.
            i = j - 1;
        }
        // The list holds only the surviving intervals, so the array is shrunk to match.
        if (intervalList.size() < intervals.length) {
            intervals = new int[intervalList.size()][2];
            intervalList.toArray(intervals);
        }
        return intervals;
    }

    /**
     * @return the number of elements represented by the range.
     */
    public int size() {
        int size = 0;
        for (int[] currInterval : intervals) {
            // An interval ending at Integer.MAX_VALUE makes this sum overflow; maxCount then
            // bounds the result only if it is not negative.
            size += currInterval[1] - currInterval[0] + 1;
        }
        // E.g. "3-7,9" gives 6, or 4 after setMaxCount(4).
        return Math.min(size, maxCount);
    }

    /**
     * the elements of the range as an int array, ascending order.
     */
    public int[] toArray() {
        reset();
        int[] array = new int[size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = next();
        }
        return array;
    }

    /**
     * @return whether there is a next element in the range
     */
    public boolean hasNext() {
        // -1 doubles as the end marker, so a range containing -1 itself cannot be iterated
        // correctly.
        if (nextElement != -1) {
            return true;
        }
        next0();
        nextElement = element;
        return nextElement != -1;
    }

    /**
     * @return the next element of the range, following the order of
     *         the stored intervals
     * @exception <b>java.util.NoSuchElementException</b> is thrown when
     *            there are no more numbers left in this expression.
     */
    public int next() throws NoSuchElementException {
        if (nextElement == -1) {
            next0();
        }
        nextElement = -1;
        if (element == -1) {
            throw new NoSuchElementException();
        }
        count++;
        return element;
    }

    /**
     * Steps element to the one after the last
     * one returned by {@link #next}, or to -1 when at the end of the range.
     */
    private void next0() {
        // Iteration stops once maxCount elements have been returned, even if intervals remain.
        if (intervalIndex < intervals.length && count < maxCount) {
            int[] currInterval = intervals[intervalIndex];
            if (element == -1) {
                element = currInterval[0];
            } else {
                element++;
                if (element > currInterval[1]) {
                    intervalIndex++;
                    // Resetting to -1 makes the recursive call start at the next interval's first
                    // value.
                    element = -1; // trick for re-entrance
                    next0();
                }
            }
        } else {
            element = -1;
        }
    }

    /**
     * (Too easy to implement) Subrange containment test.
     */
    public boolean contains(int n) {
        for (int[] currInterval : intervals) {
            if (currInterval[0] <= n && currInterval[1] >= n) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates the union of the two sequences.
     * The current element retrieving position is not used during this method.
     * @param r the range to be joined.
     */
    public void unionWith(IntRange r) {
        ArrayList intervalList = new ArrayList();
        for (int[] currInterval : intervals) {
            intervalList.add(currInterval);
        }
        for (int[] currInterval : r.intervals) {
            // The other range's intervals are copied because the merge modifies interval ends in
            // place.
            intervalList.add(currInterval.clone());
        }
        Collections.sort(intervalList, intervalComparator);
        intervals = unionOfIntervalList(intervalList);
    }

    /**
     * Returns an integer range represented as a string with interval separators
     * commas typically, in an ascending order with merging the overlapping intervals.
     * No interval can belong to more ranges; e.g. IntRange("1-10,1-4,20").toString()
     * yields "1-10,20".
     * @return a string which can be used to construct the same integer range.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < intervals.length; i++) {
            // A start of 1 is written only for a single value, so "1-5" prints as "-5", which
            // parses back to the same interval.
            if (intervals[i][0] != 1 || intervals[i][0] == intervals[i][1]) {
                buf.append(intervals[i][0]);
            }
            if (intervals[i][0] != intervals[i][1]) {
                buf.append(INTERVAL_SEPARATOR);
                // Integer.MAX_VALUE is printed as an open end, e.g. "5-".
                if (intervals[i][1] != Integer.MAX_VALUE) {
                    buf.append(intervals[i][1]);
                }
            }
            if (i < intervals.length - 1) {
                buf.append(SUBRANGE_SEPARATOR);
            }
        }
        return buf.toString();
    }

    /**
     * Changes the current range to be the intersection of itself and r.
     * @param r the other range
     */
    public void intersectionWith(IntRange r) {
        int[] curThis = {0, 0};
        ArrayList intervalList = new ArrayList();
        // Two-pointer sweep over both sorted interval lists; each step advances at least one
        // pointer.
        while (curThis[0] < intervals.length && curThis[1] < r.intervals.length) {
            intersectSubranges(r, curThis, intervalList);
        }
        intervals = (int[][]) intervalList.toArray(new int[intervalList.size()][2]);
    }

    private void intersectSubranges(IntRange r,
                                    int[] curThis,
                                    List intervalList) {
        int[] currThisInterval = intervals[curThis[0]];
        int[] currRangeInterval = r.intervals[curThis[1]];
        if (currThisInterval[0] > currRangeInterval[1]) {
            curThis[1]++;
        } else if (currRangeInterval[0] > currThisInterval[1]) {
            curThis[0]++;
        } else {
            int[] commonInterval = new int[2];
            commonInterval[0] = Math.max(currThisInterval[0], currRangeInterval[0]);
            commonInterval[1] = Math.min(currThisInterval[1], currRangeInterval[1]);
            intervalList.add(commonInterval);
            // The interval that ends first cannot overlap anything further, so only it advances;
            // equal ends advance both.
            if (currThisInterval[1] < currRangeInterval[1]) {
                curThis[0]++;
            } else if (currRangeInterval[1] < currThisInterval[1]) {
                curThis[1]++;
            } else {
                curThis[0]++;
                curThis[1]++;
            }
        }

    }

    public int max() {
        // After an empty intersection there are no intervals, and -1 is returned.
        return intervals.length == 0 ? -1 : intervals[intervals.length - 1][1];
    }

    public int min() {
        return intervals.length == 0 ? -1 : intervals[0][0];
    }

}
