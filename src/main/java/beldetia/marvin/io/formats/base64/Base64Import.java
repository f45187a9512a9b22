/*
 * Reads molecules from Base64 encoded input by wrapping the stream in a decoder and handing it to
 * an inner import module chosen for the decoded content. initMolImport must run first: it picks
 * the content format, creates the inner module and initializes it. readMol and readDocument then
 * delegate to that module.
 */
package beldetia.marvin.io.formats.base64;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Imports Base64 encoded molecule files: the stream is decoded, the format of the content is
 * recognized (or taken from the options, e.g. "base64:gzip:mrv") and the molecules are read by
 * the import module of that format.
 *
 * @see Base64RecordReader
 */
public class Base64Import extends MolImportModule {

    private MolImportModule importer;

    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        // The content format comes from the stream format: "base64:gzip:mrv" gives "gzip:mrv",
        // while "base64" or "base64:" give null. A format not starting with "base64" is used
        // whole.
        String f = mis.getFormat();
        String content = null;
        if (f != null) {
            int n = f.indexOf(':');
            if (f.startsWith("base64")) {
                content = n >= 0 && n + 1 < f.length() ? f.substring(n + 1) : null;
            } else {
                content = f;
            }
        }
        // The module options are the fallback when the stream format names no content. If both are
        // empty, null is passed on as the content format.
        String opts = getOptions();
        if (content == null && opts != null && opts.length() != 0) {
            content = opts;
        }
        MolInputStream inner = new MolInputStream(new Base64InputStream(mis), content, null,
                mis.getPath());
        importer = MRecordImporter.createImportMod(inner);
        if (importer == null) {
            throw new MolFormatException("Cannot import the content of the Base64 stream");
        }
        importer.initMolImport(inner);
    }

    /**
     * Before initialization there is no inner module, so this module's own default molecule is
     * created.
     */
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

    public int getLineCount() {
        return importer != null ? importer.getLineCount() : 0;
    }
}
