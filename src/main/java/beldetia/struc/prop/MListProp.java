/*
 * Keeps an ordered list of child properties whose slots may hold null. getList and getPropValue
 * hand out the live list, so changes made through them go straight into this property. Iteration,
 * cloning and string conversion walk the list in order, with null slots skipped or left blank.
 * Serialization writes the element count and then each element.
 */
package beldetia.struc.prop;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A property holding a list of properties (an RDF list in hierarchic property containers).
 * Slots may be null.
 */
public class MListProp extends MCollectionProp {

    private static final long serialVersionUID = 4958026411923381742L;

    private transient List<MProp> list = new ArrayList<MProp>();

    /** Creates an empty list. */
    public MListProp() {
    }

    /**
     * Returns the list itself, for direct modification.
     */
    public List getList() {
        return list;
    }

    public int size() {
        return list.size();
    }

    public MProp get(int i) {
        return list.get(i);
    }

    public void set(int i, MProp p) {
        list.set(i, p);
    }

    public void add(MProp p) {
        list.add(p);
    }

    public Iterator unorderedIterator() {
        // A snapshot in list order without null slots, so later changes to the list do not affect
        // an iterator already returned.
        List<MProp> l = new ArrayList<MProp>();
        for (MProp p : list) {
            if (p != null) {
                l.add(p);
            }
        }
        return l.iterator();
    }

    public void replace(MProp src, MProp dest) {
        // indexOf matches by equals, and only the first matching slot is replaced; with no match,
        // the list is unchanged.
        int i = list.indexOf(src);
        if (i >= 0) {
            list.set(i, dest);
        }
    }

    public MCollectionProp cloneCollectionProp(Set properties) {
        MListProp c = new MListProp();
        for (MProp p : list) {
            // Nested collections are cloned recursively unless they are in properties, in which
            // case the same object is shared; other elements are shared.
            if (p instanceof MCollectionProp && (properties == null || !properties.contains(p))) {
                c.list.add(((MCollectionProp) p).cloneCollectionProp(properties));
            } else {
                c.list.add(p);
            }
        }
        return c;
    }

    /**
     * Returns the elements converted to strings, one per line.
     */
    public String convertToString(String format, int flags) throws MolExportException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); ++i) {
            if (i > 0) {
                sb.append('\n');
            }
            // A null slot leaves an empty line, so [p, null, q] gives p's text, an empty line,
            // then q's text.
            MProp p = list.get(i);
            if (p != null) {
                sb.append(p.convertToString(format, flags));
            }
        }
        return sb.toString();
    }

    public Object getPropValue() {
        return list;
    }

    public int getPropArraySize() {
        return -1;
    }

    /**
     * @return the string "list"
     */
    public String getPropType() {
        return "list";
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Rebuilds the list from the count and elements written by writeObject; a stored null
        // element stays null.
        int n = in.readInt();
        list = new ArrayList<MProp>(n);
        for (int i = 0; i < n; ++i) {
            list.add((MProp) in.readObject());
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(list.size());
        for (MProp p : list) {
            out.writeObject(p);
        }
    }
}
