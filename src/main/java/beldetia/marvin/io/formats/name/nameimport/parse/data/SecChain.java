/*
 * Treats a sec chain as a simple chain whose free valence, and whose numbering, start at atom 2.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Chain of a "sec" name (sec-butyl): the free valence is on atom 2, and numbering starts at that
 * carbon.
 */
public class SecChain extends SimpleStructure {

    public SecChain(String value, String name) {
        super(value, name);
    }

    /**
     * After the normal suffixes are connected, the first radical is moved to locant 2, or a new
     * "yl" radical at 2 is made if there is none, whatever locant the name gave.
     */
    protected void connectSuffixes(ArrayList<Suffix> suffixes) {
        super.connectSuffixes(suffixes);
        // The radical always sits on atom 2.
        LocantList two = new LocantList();
        two.tryAddLocant(new SimpleLocant(2, 0));
        if (radicals.isEmpty()) {
            radicals.add(SuffixFactory.createSuffix("|", "yl", two, 1, Suffix.RADICAL));
        } else {
            radicals.get(0).setLocant(two);
        }
    }

    public Structure cloneStructure() {
        SecChain clone = new SecChain(value, name);
        cloneProperties(clone);
        return clone;
    }

    protected int getMinLocant() {
        return 2;
    }

    /**
     * Atom 2 is removed from the parent's order and put at the head of it, so numbering starts at
     * the radical carbon.
     */
    protected void getAtomNumbers(IntVector result) {
        super.getAtomNumbers(result);
        result.removeElement(2);
        result.add(0, 2);
    }

    protected void getAtomNumbers(IntVector result, int skip) {
        super.getAtomNumbers(result, skip);
        result.removeElement(2);
        result.add(0, 2);
    }

    /**
     * Position 2 already holds the radical set in connectSuffixes, so it needs no other.
     */
    protected boolean needRadical(int position) {
        if (position == 2) {
            return false;
        }
        return super.needRadical(position);
    }

    public boolean isChain() {
        return true;
    }
}
