package beldetia.util;

/**
 * Binary search helpers.
 */
public class BinarySearch {

    private BinarySearch() {
    }

    /**
     * Looks up, in the ascending range <tt>a[low..high]</tt> (inclusive), the first element not
     * less than <tt>key</tt>.
     * @return its index, or <tt>high + 1</tt> if every element is less
     */
    public static int intSearchInInterval(int[] a, int low, int high, int key) {
        int lo = low;
        int hi = high + 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid] < key) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }
}
