/*
 * Reads molecules one ahead. The constructor reads the first, next returns the held molecule and
 * reads the one after it, and hasNext only checks whether one is held, so the end is known before
 * next is called. A separate pass counts the molecules.
 */
package beldetia.metabolizer;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import java.io.File;
import java.io.IOException;

/**
 * Reads substrates from a molecule file. An empty file gives no substrates.
 */
public class MetabolizerFileImporter implements MetabolizerImporter {

    private final File file;

    private MolImporter importer = null;

    private Molecule nextMolecule = null;

    /**
     * Stays -1 until getMoleculeCount has counted once; later calls return the stored count.
     */
    private long count = -1;

    public MetabolizerFileImporter(File file) throws MetabolizerIOException {
        this.file = file;
        // A zero-length file gets no importer, so nextMolecule stays null and hasNext is false
        // from the start.
        if (file.length() > 0) {
            try {
                importer = new MolImporter(file.getPath());
                nextMolecule = importer.read();
            } catch (IOException exception) {
                throw new MetabolizerIOException(exception);
            }
        }
    }

    /**
     * Returns the number of molecules of the file (it is read through once for this).
     */
    public long getMoleculeCount() throws MetabolizerIOException {
        if (count < 0) {
            count = 0;
            if (file.length() > 0) {
                try {
                    // A second importer does the counting, so the read position used by next does
                    // not move.
                    MolImporter counter = new MolImporter(file.getPath());
                    while (counter.read() != null) {
                        count++;
                    }
                    counter.close();
                } catch (IOException exception) {
                    throw new MetabolizerIOException(exception);
                }
            }
        }
        return count;
    }

    public Molecule next() throws MetabolizerIOException {
        Molecule mol = nextMolecule;
        // At the end, next returns null without calling the importer, which matters for an empty
        // file where the importer is null.
        if (mol != null) {
            try {
                nextMolecule = importer.read();
            } catch (IOException exception) {
                throw new MetabolizerIOException(exception);
            }
        }
        return mol;
    }

    public boolean hasNext() throws MetabolizerIOException {
        return nextMolecule != null;
    }

    public void close() throws MetabolizerIOException {
        if (importer != null) {
            try {
                importer.close();
            } catch (IOException exception) {
                throw new MetabolizerIOException(exception);
            } finally {
                // Clearing the held molecule makes hasNext false after close, even when closing
                // fails.
                importer = null;
                nextMolecule = null;
            }
        }
    }
}
