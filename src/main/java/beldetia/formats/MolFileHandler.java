package beldetia.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Inspects molecule files: recognizes their format and collects the names of their data fields
 * (SDfile tags, RDfile data types, SMILES columns ...).
 */
public class MolFileHandler {

    private MolFileHandler() {
    }

    /**
     * Reads the first records of a file and collects the names of their data fields.
     * @param is the stream of the file
     * @param maxRecords the number of records read at most (all if not positive)
     * @param fields receives the field names not yet in it, in the order they are found
     * @return the record reader of the file, after the records read
     */
    public static MRecordReader collectFileInfo(InputStream is, int maxRecords, Vector fields)
            throws IOException, MRecordParseException {
        return collectFileInfo(is, maxRecords, fields, null);
    }

    /**
     * Reads the first records of a file and collects the names of their data fields.
     * @param is the stream of the file
     * @param maxRecords the number of records read at most (all if not positive)
     * @param fields receives the field names not yet in it, in the order they are found
     * @param fileName the name of the file (its extension helps the format recognition), or null
     * @return the record reader of the file, after the records read
     */
    public static MRecordReader collectFileInfo(InputStream is, int maxRecords, Vector fields,
            String fileName) throws IOException, MRecordParseException {
        MRecordReader mrr;
        try {
            MolInputStream mis = new MolInputStream(is, null, null, fileName);
            mrr = MFileFormatUtil.createRecordReader(mis, mis.getFormat());
        } catch (MolFormatException ex) {
            IOException ioe = new IOException(ex.getMessage());
            ioe.initCause(ex);
            throw ioe;
        }
        if (mrr == null) {
            throw new IOException("File format not recognized");
        }
        for (int n = 0; maxRecords <= 0 || n < maxRecords; ++n) {
            MRecord rec = mrr.nextRecord();
            if (rec == null) {
                break;
            }
            MPropertyContainer pc = rec.getPropertyContainer();
            if (pc == null) {
                continue;
            }
            for (int i = 0, size = pc.size(); i < size; ++i) {
                String key = pc.getKey(i);
                if (!fields.contains(key)) {
                    fields.add(key);
                }
            }
        }
        return mrr;
    }
}
