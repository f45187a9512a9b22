package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The formats an input can still be in while it is being recognized. Each entry is a format name
 * (or subformat name, like "mol:V3") with its {@link MFileFormat} and priority.
 */
public class RecognizerList {

    /** One possible format. */
    static class Entry {
        final String name;
        final MFileFormat format;
        final int priority;

        Entry(String name, MFileFormat format, int priority) {
            this.name = name;
            this.format = format;
            this.priority = priority;
        }
    }

    private final List<Entry> entries = new ArrayList<Entry>();

    void add(String name, MFileFormat format, int priority) {
        entries.add(new Entry(name, format, priority));
    }

    List<Entry> getEntries() {
        return entries;
    }

    /** Removes the given format name. */
    public void remove(String name) {
        for (int i = entries.size() - 1; i >= 0; --i) {
            if (entries.get(i).name.equals(name)) {
                entries.remove(i);
            }
        }
    }

    /**
     * Removes every format except the given ones.
     * @param names format names separated by spaces
     */
    public void removeAllExcept(String names) {
        List<String> keep = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(names);
        while (st.hasMoreTokens()) {
            keep.add(st.nextToken());
        }
        for (int i = entries.size() - 1; i >= 0; --i) {
            if (!keep.contains(entries.get(i).name)) {
                entries.remove(i);
            }
        }
    }

    /**
     * Removes every format whose flags do not match.
     * @param flags the required flag values (see {@link MFileFormat})
     * @param mask the flags considered
     */
    public void removeAllExcept(long flags, long mask) {
        for (int i = entries.size() - 1; i >= 0; --i) {
            if ((entries.get(i).format.getFlags() & mask) != (flags & mask)) {
                entries.remove(i);
            }
        }
    }

    /** Tells whether the format name is still possible. */
    public boolean contains(String name) {
        for (int i = 0; i < entries.size(); ++i) {
            if (entries.get(i).name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the number of possible formats. */
    public int size() {
        return entries.size();
    }

    /** Returns the names of the possible formats. */
    public String[] getNames() {
        String[] s = new String[entries.size()];
        for (int i = 0; i < s.length; ++i) {
            s[i] = entries.get(i).name;
        }
        return s;
    }
}
