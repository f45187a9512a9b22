package beldetia.jchem.file;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFileHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Parses a file according to the input parameters and returns MolRecord
 * objects.
 *
 */
public class ImportFileHandler {


    /**
     * legalFields is a Vector which contains the field names
     * which will be included in the MolRecord field vector.
     */
    Vector legalFields;
    private MRecordReader reader = null;

    /**
     * Creates a handler that guesses the format from the stream.
     */
    public ImportFileHandler(InputStream is,  Vector legalFields)
                    throws IOException
    {
        this.legalFields = legalFields;
        // With no options, the reader has to recognize the format from the stream content.
        reader = MFileFormatUtil.createRecordReader(is, null);
    }

    /**
     * Creates a handler that also uses the file name to determine the format.
     */
    public ImportFileHandler(InputStream is, Vector legalFields,
                             String fileName)
                throws IOException {
        this.legalFields = legalFields;
        // The value derived from the file name is passed as the reader options, together with the
        // name.
        String opts = MFileFormatUtil.getUnguessableFormat(fileName);
        reader = MFileFormatUtil.createRecordReader(is, opts, null, fileName);
    }


    /**
     * Wrapper method for collecting information about files from different file formats.
     * Looks for properties in the file and stores them.
     */
    public static FileInfo collectFileInfo(InputStream is, ProgressWriter pw,
                                           final int maxRecords)
                            throws IOException, MRecordParseException {
        return collectFileInfo(is, pw, maxRecords, null);
    }

    /**
     * Collects the file format, the field names and the file name.
     *
     * @param is             stream of the file for inspection
     * @param maxRecords     sets the maximum number of records to read
     */
    public static FileInfo collectFileInfo(InputStream is, ProgressWriter pw,
                                           final int maxRecords, final String fileName)
                            throws IOException, MRecordParseException {
        Vector collectedFields = new Vector();
        // The format loop below expects a non-null reader here.
        MRecordReader mrr =
            MolFileHandler.collectFileInfo(is, maxRecords, collectedFields, fileName);
        FileInfo fileInfo = new FileInfo();

        // The vector filled while scanning becomes the field list itself, without a copy.
        fileInfo.fieldNames = collectedFields;
        fileInfo.setFileName(fileName);
        String formatString;
        // the innermost encapsulated reader determines the format
        do {
            formatString = mrr.getRecognizedFormat();
            mrr = mrr.getEncapsulatedReader();
        } while (mrr != null);
        fileInfo.setFormatString(formatString);
        return fileInfo;
    }


    /**
     * Gets a MolRecord object from the input stream.
     * Returns null if there's no more molecules in the file.
     */
    public MolRecord getRecord() throws IOException,
                                        MRecordParseException {
        MRecord record = reader.nextRecord();

        // Null means the input is exhausted; callers loop until they get it.
        if (record == null) return null;

        // Every record's source gets the reader's header and footer, so the same header text is
        // repeated in each MolRecord.
        String header = reader.getHeaderAsString();
        String footer = reader.getFooterAsString();
        StringBuffer source = new StringBuffer();
        if (header != null) source.append(header);
        source.append(record.getString());
        if (footer != null) source.append(footer);

        MolRecord mRec = new MolRecord(source.toString());
        mRec.setMRecord(record);
        MPropertyContainer props = record.getPropertyContainer();
        String[] fields = props.getKeys();
        for (int x=0;x<fields.length;x++) {
            // Keys are uppercased before the lookup, so legalFields must hold uppercase names. The
            // value is still read under the original key. Two keys differing only in case both
            // produce a field with the same name.
            String fieldName = fields[x].toUpperCase();
            if (legalFields.contains(fieldName)) {
                String fieldValue = props.getString(fields[x]);
                mRec.addField(new FieldData(fieldName, fieldValue));
            }
        }
        return mRec;
    }

}
// end class ImportFileHandler
