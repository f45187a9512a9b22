package beldetia.jep;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads functional groups from a text stream, one a line: the query, the name and optionally
 * the R-group representation, separated by tabs. A line without tabs holds the query, then the
 * name after the first white space. Empty lines and lines starting with '#' are skipped.
 */
public class FunctionalGroupIterator implements Iterator<FunctionalGroup> {

    private final BufferedReader reader;
    private FunctionalGroup nextGroup;

    public FunctionalGroupIterator(InputStream in) throws IOException {
        reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        nextGroup = readGroup();
    }

    private FunctionalGroup readGroup() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            String s = line.trim();
            if (s.length() == 0 || s.startsWith("#")) {
                continue;
            }
            String query;
            String name;
            String rgroup = null;
            if (s.indexOf('\t') >= 0) {
                String[] cols = s.split("\t");
                query = cols[0].trim();
                name = cols.length > 1 ? cols[1].trim() : "";
                rgroup = cols.length > 2 ? cols[2].trim() : null;
            } else {
                int k = s.indexOf(' ');
                // a CXSMARTS extension "|...|" belongs to the query
                if (k >= 0 && s.length() > k + 1 && s.charAt(k + 1) == '|') {
                    int end = s.indexOf('|', k + 2);
                    k = end >= 0 ? s.indexOf(' ', end) : -1;
                }
                if (k < 0) {
                    continue;
                }
                query = s.substring(0, k).trim();
                name = s.substring(k + 1).trim();
            }
            if (name.length() == 0) {
                continue;
            }
            return new FunctionalGroup(name, query, rgroup);
        }
        reader.close();
        return null;
    }

    public boolean hasNext() {
        return nextGroup != null;
    }

    public FunctionalGroup next() {
        if (nextGroup == null) {
            throw new NoSuchElementException();
        }
        FunctionalGroup fg = nextGroup;
        try {
            nextGroup = readGroup();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return fg;
    }

    public void remove() {
        throw new IllegalStateException("Functional groups are read only.");
    }
}
