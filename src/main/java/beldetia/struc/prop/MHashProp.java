/*
 * Stores named child properties along with their insertion order. keys holds the order and map
 * holds the values; put and readObject are the only methods that add keys, and they keep both in
 * step. Lookups go by key, or by position through keys, while unorderedIterator and getPropValue
 * work on the map alone and so lose the order. Cloning copies nested collections recursively and
 * shares the other values.
 */
package beldetia.struc.prop;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A property holding named properties (an RDF hash map in hierarchic property containers).
 * The keys keep their insertion order.
 */
public class MHashProp extends MCollectionProp {

    private static final long serialVersionUID = -3018766248410293015L;

    private transient List<String> keys = new ArrayList<String>();
    private transient Map<String, MProp> map = new HashMap<String, MProp>();

    /** Creates an empty hash map. */
    public MHashProp() {
    }

    public int size() {
        return keys.size();
    }

    /**
     * Returns the i-th key in insertion order.
     */
    public String getKey(int i) {
        return keys.get(i);
    }

    /**
     * Returns the value of the i-th key.
     */
    public MProp get(int i) {
        // Returns null if the key's value is null.
        return map.get(keys.get(i));
    }

    public MProp get(String key) {
        return map.get(key);
    }

    /**
     * Sets a value; a new key goes to the end.
     */
    public void put(String key, MProp p) {
        // An existing key keeps its position; only its value changes.
        if (!map.containsKey(key)) {
            keys.add(key);
        }
        map.put(key, p);
    }

    public Iterator unorderedIterator() {
        // A snapshot that skips null values and follows the map's hash order, not insertion order.
        List<MProp> l = new ArrayList<MProp>();
        for (MProp p : map.values()) {
            if (p != null) {
                l.add(p);
            }
        }
        return l.iterator();
    }

    public void replace(MProp src, MProp dest) {
        for (String k : keys) {
            // Compares by identity and replaces only the first match in key order; with no match,
            // nothing changes.
            if (map.get(k) == src) {
                map.put(k, dest);
                return;
            }
        }
    }

    public MCollectionProp cloneCollectionProp(Set properties) {
        MHashProp c = new MHashProp();
        for (String k : keys) {
            MProp p = map.get(k);
            // Nested collections are cloned recursively unless they are listed in properties, in
            // which case the same object is shared; other values are shared as they are.
            if (p instanceof MCollectionProp && (properties == null || !properties.contains(p))) {
                c.put(k, ((MCollectionProp) p).cloneCollectionProp(properties));
            } else {
                c.put(k, p);
            }
        }
        return c;
    }

    /**
     * Returns the entries as "key=value" lines.
     */
    public String convertToString(String format, int flags) throws MolExportException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keys.size(); ++i) {
            if (i > 0) {
                sb.append('\n');
            }
            String k = keys.get(i);
            // A null value still writes its key: keys a and b holding an MIntegerProp of 1 and
            // null give a=1, a newline, then b=.
            MProp p = map.get(k);
            sb.append(k).append('=');
            if (p != null) {
                sb.append(p.convertToString(format, flags));
            }
        }
        return sb.toString();
    }

    public Object getPropValue() {
        // The live map, which does not carry the key order.
        return map;
    }

    /**
     * @return the string "hashmap"
     */
    public String getPropType() {
        return "hashmap";
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads back the count and the key/value pairs written by writeObject, rebuilding keys and
        // map in the stored order.
        int n = in.readInt();
        keys = new ArrayList<String>(n);
        map = new HashMap<String, MProp>();
        for (int i = 0; i < n; ++i) {
            String k = (String) in.readObject();
            keys.add(k);
            map.put(k, (MProp) in.readObject());
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(keys.size());
        for (String k : keys) {
            out.writeObject(k);
            out.writeObject(map.get(k));
        }
    }
}
