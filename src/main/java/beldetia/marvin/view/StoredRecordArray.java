package beldetia.marvin.view;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * The records of an {@link MDocStorage} by index. A dense array keeps a slot
 * for each index; a sparse one keeps only the stored records, so a large
 * storage with a small cache needs little memory.
 */
class StoredRecordArray {

    /**
     * A stored record with its index.
     */
    static class Entry {
        private final int index;
        private final StoredRecord value;

        Entry(int index, StoredRecord value) {
            this.index = index;
            this.value = value;
        }

        int index() {
            return index;
        }

        StoredRecord value() {
            return value;
        }
    }

    private int size;
    private ArrayList<StoredRecord> dense;
    private TreeMap<Integer, StoredRecord> sparse;

    StoredRecordArray(int size) {
        this.size = size;
        dense = new ArrayList<StoredRecord>(size);
        for (int i = 0; i < size; i++) {
            dense.add(null);
        }
    }

    int size() {
        return size;
    }

    boolean isSparse() {
        return sparse != null;
    }

    /**
     * Switches between the dense and the sparse form; the records are kept.
     */
    void setSparse(boolean b) {
        if (b && sparse == null) {
            sparse = new TreeMap<Integer, StoredRecord>();
            for (int i = 0; i < dense.size(); i++) {
                if (dense.get(i) != null) {
                    sparse.put(i, dense.get(i));
                }
            }
            dense = null;
        } else if (!b && sparse != null) {
            dense = new ArrayList<StoredRecord>(size);
            for (int i = 0; i < size; i++) {
                dense.add(null);
            }
            for (Map.Entry<Integer, StoredRecord> e : sparse.entrySet()) {
                if (e.getKey() < size) {
                    dense.set(e.getKey(), e.getValue());
                }
            }
            sparse = null;
        }
    }

    /**
     * Gets the record at the index, null if none (also beyond the size).
     */
    StoredRecord get(int i) {
        if (i < 0) {
            return null;
        }
        if (sparse != null) {
            return sparse.get(i);
        }
        return i < dense.size() ? dense.get(i) : null;
    }

    /**
     * Sets the record at the index; null removes it. Setting a record beyond
     * the size grows the size.
     */
    void set(int i, StoredRecord rec) {
        if (rec != null && i >= size) {
            setSize(i + 1);
        }
        if (sparse != null) {
            if (rec == null) {
                sparse.remove(i);
            } else {
                sparse.put(i, rec);
            }
        } else if (i < dense.size()) {
            dense.set(i, rec);
        }
    }

    /**
     * Sets the size; records at or beyond a smaller size are dropped.
     */
    void setSize(int newSize) {
        if (sparse != null) {
            sparse.tailMap(newSize, true).clear();
        } else {
            while (dense.size() > newSize) {
                dense.remove(dense.size() - 1);
            }
            dense.ensureCapacity(newSize);
            while (dense.size() < newSize) {
                dense.add(null);
            }
        }
        size = newSize;
    }

    /**
     * Copies n records from index {@code from} to index {@code to}; the ranges
     * may overlap.
     */
    void moveElements(int from, int to, int n) {
        List<StoredRecord> tmp = new ArrayList<StoredRecord>(n);
        for (int i = 0; i < n; i++) {
            tmp.add(get(from + i));
        }
        for (int i = 0; i < n; i++) {
            set(to + i, tmp.get(i));
        }
    }

    /**
     * Removes the records from index {@code start}, n of them.
     */
    void unsetElements(int start, int n) {
        if (sparse != null) {
            sparse.subMap(start, true, start + n, false).clear();
        } else {
            int end = Math.min(start + n, dense.size());
            for (int i = Math.max(start, 0); i < end; i++) {
                dense.set(i, null);
            }
        }
    }

    /**
     * Iterates over the records; a dense array gives null for the empty slots.
     * {@code remove()} removes the last record returned.
     */
    Iterator<StoredRecord> iterator() {
        if (sparse != null) {
            return sparse.values().iterator();
        }
        return new Iterator<StoredRecord>() {
            private int next = 0;

            public boolean hasNext() {
                return next < dense.size();
            }

            public StoredRecord next() {
                if (next >= dense.size()) {
                    throw new NoSuchElementException();
                }
                return dense.get(next++);
            }

            public void remove() {
                if (next == 0) {
                    throw new IllegalStateException();
                }
                dense.set(next - 1, null);
            }
        };
    }

    /**
     * Iterates over the stored (non-null) records with their indices.
     */
    Iterator<Entry> entryIterator() {
        List<Entry> entries = new ArrayList<Entry>();
        if (sparse != null) {
            for (Map.Entry<Integer, StoredRecord> e : sparse.entrySet()) {
                entries.add(new Entry(e.getKey(), e.getValue()));
            }
        } else {
            for (int i = 0; i < dense.size(); i++) {
                if (dense.get(i) != null) {
                    entries.add(new Entry(i, dense.get(i)));
                }
            }
        }
        return entries.iterator();
    }
}
