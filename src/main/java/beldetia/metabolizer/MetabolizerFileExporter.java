/*
 * Writes molecules through one exporter opened on the file when the object is built. After close
 * the exporter is null, so later export calls throw MetabolizerIOException and later close calls
 * do nothing.
 */
package beldetia.metabolizer;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes metabolites to a file in the given format.
 */
public class MetabolizerFileExporter implements MetabolizerExporter {

    private MolExporter exporter;

    public MetabolizerFileExporter(File file, String format) throws MetabolizerIOException {
        try {
            // FileOutputStream creates the file or truncates an existing one; a failure to open it
            // is wrapped in MetabolizerIOException.
            exporter = new MolExporter(new FileOutputStream(file), format);
        } catch (IOException exception) {
            throw new MetabolizerIOException(exception);
        }
    }

    public void export(Molecule molecule) throws MetabolizerIOException {
        if (exporter == null) {
            throw new MetabolizerIOException("Uninitialized or closed exporter");
        }
        try {
            exporter.write(molecule);
        } catch (IOException exception) {
            throw new MetabolizerIOException(exception);
        }
    }

    public void close() throws MetabolizerIOException {
        if (exporter != null) {
            try {
                exporter.close();
            } catch (IOException exception) {
                throw new MetabolizerIOException(exception);
            } finally {
                // The exporter is cleared even when closing fails, so the object counts as closed
                // either way.
                exporter = null;
            }
        }
    }
}
