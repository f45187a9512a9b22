package beldetia.descriptors;

import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the records of another descriptor reader in memory, so that they can be read again
 * after reset().
 */
public class MDArrayReader extends MDReader {

    private final List<MDSet> records = new ArrayList<MDSet>();

    private int position = 0;

    /**
     * Reads all records of the given reader and closes it.
     */
    public MDArrayReader(MDReader source) throws MDReaderException {
        MDSet set;
        while ((set = source.next()) != null) {
            records.add((MDSet) set.clone());
        }
        source.close();
        cloneResult = true;
    }

    public MDSet next() throws MDReaderException {
        if (position >= records.size()) {
            return null;
        }
        MDSet set = records.get(position++);
        mdSet = set;
        if (generateId) {
            set.setId(id++);
        }
        return cloneResult ? (MDSet) set.clone() : set;
    }

    /** The molecules are not kept: returns null. */
    public Molecule getMolecule() throws MDReaderException {
        return lastReadMolecule;
    }

    public void reset() throws MDReaderException {
        super.reset();
        position = 0;
    }

    public void close() throws MDReaderException {
        records.clear();
        position = 0;
    }
}
