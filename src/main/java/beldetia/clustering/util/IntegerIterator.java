package beldetia.clustering.util;

import java.util.Iterator;

/**
 * Iterator over integers that also gives them unboxed.
 */
public interface IntegerIterator extends Iterator<Integer> {

    int nextInteger();
}
