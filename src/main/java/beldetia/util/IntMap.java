package beldetia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from ints to values that can list its entries sorted by value.
 *
 * @param <V> the value type
 */
public class IntMap<V extends Comparable<? super V>> {

    private final HashMap<Integer, V> map = new HashMap<Integer, V>();

    public V put(int key, V value) {
        return map.put(Integer.valueOf(key), value);
    }

    public V get(int key) {
        return map.get(Integer.valueOf(key));
    }

    public int size() {
        return map.size();
    }

    /**
     * Returns the entries sorted by value, largest first.
     */
    public List<Map.Entry<Integer, V>> getSortedEntriesDescending() {
        List<Map.Entry<Integer, V>> l = new ArrayList<Map.Entry<Integer, V>>(map.entrySet());
        Collections.sort(l, new Comparator<Map.Entry<Integer, V>>() {
            public int compare(Map.Entry<Integer, V> a, Map.Entry<Integer, V> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        return l;
    }
}
