/*
 * Uncompresses a GZIP stream and hands its content to the import module of the inner format, which
 * does all the parsing. initMolImport builds the inner stream and module, and createMol, readMol,
 * readDocument and the line count delegate to that module. readMol and readDocument need
 * initMolImport to have run first.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Imports GZIP compressed molecule files: the stream is uncompressed, the format of its content
 * is recognized (or taken from the options, e.g. "gzip:sdf"), and the molecules are read by the
 * import module of that format.
 *
 * @see GzipRecordReader
 * @see GzipExport
 */
public class GzipImport extends MolImportModule {

    private MolImportModule importer;
    private MolInputStream inner;

    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        String f = mis.getFormat();
        String innerFormat = null;
        if (f != null) {
            int n = f.indexOf(':');
            String rest = n >= 0 ? f.substring(n + 1) : "";
            // A format chain such as "gzip:sdf" gives "sdf", plain "gzip" gives null so the
            // content is recognized, and any other format is passed on whole.
            if (f.startsWith("gzip")) {
                innerFormat = rest.length() != 0 ? rest : null;
            } else {
                innerFormat = f;
            }
        }
        String opts = getOptions();
        // The import options serve as the inner format only when the format chain names none.
        if (innerFormat == null && opts != null && opts.length() != 0) {
            innerFormat = opts;
        }
        inner = new MolInputStream(new GZIPInputStream(mis), innerFormat, null, mis.getPath());
        importer = MRecordImporter.createImportMod(inner);
        // No import module exists for the uncompressed content, so reading stops here.
        if (importer == null) {
            throw new MolFormatException("Cannot import the content of the GZIP stream");
        }
        importer.initMolImport(inner);
    }

    public Molecule createMol() {
        return importer != null ? importer.createMol() : super.createMol();
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        return importer.readMol(mol);
    }

    public boolean isDocumentImporter() {
        return importer != null && importer.isDocumentImporter();
    }

    public MDocument readDocument(MDocument doc) throws MolFormatException, IOException {
        return importer.readDocument(doc);
    }

    /**
     * Reports lines of the uncompressed content, counted by the inner module; 0 before
     * initMolImport.
     */
    public int getLineCount() {
        return importer != null ? importer.getLineCount() : 0;
    }
}
