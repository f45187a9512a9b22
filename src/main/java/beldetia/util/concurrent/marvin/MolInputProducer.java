package beldetia.util.concurrent.marvin;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.InputProducer;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Produces the molecules of several importers, one importer after the other.
 */
public class MolInputProducer implements InputProducer {

    private final MolImporter[] importers;
    private int current = 0;
    private Molecule next = null;

    public MolInputProducer(MolImporter[] importers) {
        this.importers = importers;
    }

    /**
     * Reads the next molecule of an importer.
     * @return the molecule, or null at the end of the importer
     */
    protected Molecule read(MolImporter m) throws IOException {
        return m.read();
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        while (next == null && current < importers.length) {
            try {
                next = read(importers[current]);
            } catch (IOException e) {
                throw new ExecutionException(e);
            }
            if (next == null) {
                ++current;
            }
        }
        return next != null;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext()) {
            return null;
        }
        Molecule m = next;
        next = null;
        return m;
    }
}
