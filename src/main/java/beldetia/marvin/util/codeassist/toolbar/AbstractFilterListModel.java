/*
 * Keeps every added element in one vector and, in a second vector, only those the subclass's
 * filter(Object) accepts, and shows just that second vector as the list contents. addElement
 * appends to both as the filter allows and fires an add event for the visible row. Removal works
 * in visible positions and also drops the element from the full vector. Subclasses call filter()
 * whenever their criteria change, to rebuild the visible subset from the full vector.
 */
package beldetia.marvin.util.codeassist.toolbar;

import java.util.Vector;

import javax.swing.AbstractListModel;

public abstract class AbstractFilterListModel extends AbstractListModel {

    private static final long serialVersionUID = -6551880309445711529L;

    /**
     * Every element in insertion order; filteredVector is the subset the model actually shows.
     */
    protected Vector<Object> vector = new Vector<Object>();

    protected Vector<Object> filteredVector = new Vector<Object>();

    /**
     * Always appends to the full list, but only to the visible list when filter accepts it; the
     * event index is the old visible size, e.g. 3 visible rows gives an event for row 3 only.
     */
    public void addElement(Object ob) {
        vector.add(ob);
        if (filter(ob)) {
            int size = filteredVector.size();
            filteredVector.add(ob);
            fireIntervalAdded(this, size, size);
        }
    }

    @Override
    public Object getElementAt(int index) {
        // An out-of-range index yields null instead of throwing.
        if (index < filteredVector.size() && index >= 0) {
            return filteredVector.get(index);
        } else {
            return null;
        }
    }

    public Object getUnfilteredElementAt(int index) {
        if (index < vector.size() && index >= 0) {
            return vector.get(index);
        } else {
            return null;
        }
    }

    public boolean removeElement(Object ob) {
        int index = filteredVector.indexOf(ob);
        filteredVector.remove(ob);
        fireIntervalRemoved(this, index, index);
        return vector.remove(ob);
    }

    /**
     * The index counts visible rows, so index 0 removes the first shown element, which may sit at
     * another position in the full vector.
     */
    public Object removeElement(int index) {
        if (index < filteredVector.size() && index >= 0) {
            Object ob = filteredVector.remove(index);
            fireIntervalRemoved(this, index, index);
            if (ob != null) {
                vector.remove(ob);
            }
            return ob;
        } else {
            return null;
        }
    }

    public void removeAllElements() {
        // Size is read before clearing so the removal event covers the old rows; no event is sent
        // when nothing was visible.
        int size = filteredVector.size();
        vector.removeAllElements();
        if (size > 0) {
            filteredVector.removeAllElements();
            fireIntervalRemoved(this, 0, size - 1);
        }
    }

    @Override
    public int getSize() {
        return filteredVector.size();
    }

    /**
     * Rebuilds from scratch in full-vector order, so visible order always follows insertion order
     * regardless of earlier filtering.
     */
    public void filter() {
        int size = filteredVector.size();
        filteredVector.clear();
        fireIntervalRemoved(this, 0, size);
        for (Object ob : vector) {
            if (filter(ob)) {
                filteredVector.add(ob);
            }
        }
        fireIntervalAdded(this, 0, filteredVector.size());
    }

    public void clear() {
        int size = filteredVector.size();
        vector.clear();
        filteredVector.clear();
        fireIntervalRemoved(this, 0, size);
    }

    /**
     * Return true to keep an element visible; called once per element by addElement and by
     * filter().
     */
    protected abstract boolean filter(Object ob);

    public int getUnfilteredIndexOf(Object o) {
        return vector.indexOf(o);
    }

    public int getFilteredIndexOf(Object o) {
        return filteredVector.indexOf(o);
    }

}
