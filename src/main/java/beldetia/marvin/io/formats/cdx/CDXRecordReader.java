package beldetia.marvin.io.formats.cdx;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a CDX (binary ChemDraw) file as one record. The document is read by {@link CDXImport}
 * and the record holds it in MRV form, which the MRV import module parses.
 */
public class CDXRecordReader extends AbstractMRecordReader {

    private boolean done = false;

    public CDXRecordReader(InputStream is, String format) throws IOException {
        super(is, format);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return read(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return read(true);
    }

    private MRecord read(boolean skip) throws MRecordParseException, IOException {
        if (done) {
            return null;
        }
        done = true;
        long start = getFilePointer();
        int startLine = getLineCount();
        CDXImport ci = new CDXImport();
        ci.initMolImport(getMolInputStream());
        Molecule mol = ci.createMol();
        MDocument doc;
        try {
            doc = ci.readDocument(new MDocument(mol));
        } catch (IOException ex) {
            throw new MRecordParseException(getPosition(), ex);
        }
        if (doc == null) {
            throw new MRecordParseException(getPosition(), "CDX document cannot be read");
        }
        String mrv = null;
        if (!skip) {
            try {
                mrv = (String) doc.exportToObject("mrv");
            } catch (MolExportException ex) {
                throw new MRecordParseException(getPosition(), ex);
            }
        }
        // the rest of the stream belongs to the record
        byte[] buf = new byte[8192];
        while (getMolInputStream().read(buf) > 0) {
            // skipped
        }
        // the record is MRV text in UTF-8, whatever the binary stream looked like
        getMolInputStream().setEncoding("UTF-8");
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), startLine, mrv,
                skip ? null : new MPropertyContainer(), map);
    }

    public boolean isSeekable() {
        return false;
    }
}
