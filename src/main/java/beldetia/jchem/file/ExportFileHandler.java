package beldetia.jchem.file;

import beldetia.jchem.db.Transfer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes records to a structure file in one of the {@link Transfer} formats.
 * The structure text of each record comes ready in the record's format with the file's line
 * separator; this class adds the data fields the way the format holds them:
 * <ul>
 * <li>SDfile: "&gt; &lt;name&gt;" and the value for each field, then "$$$$";</li>
 * <li>RDfile: "$DTYPE name" and "$DATUM value" for each field;</li>
 * <li>JTF: a header line of the quoted field names ("CD_STRUCTURE" first when the structure is
 * written), then one line of quoted values per record, separated by the delimiter;</li>
 * <li>MRV: the records stand in one document, closed by "&lt;/cml&gt;" at the end;</li>
 * <li>molfile, rxnfile, SMILES, mol2, InChI: the structure only.</li>
 * </ul>
 */
public class ExportFileHandler {

    private static final String STRUCTURE_COLUMN = "CD_STRUCTURE";

    private final Writer writer;
    private final int format;
    private final String eol;
    private final String delimiter;
    private final String quotation;
    private final boolean jtfWithStructure;
    private int recordCount = 0;

    /**
     * @param os the stream to write to
     * @param format one of the {@link Transfer} constants
     * @param eol line separator
     * @param delimiter column delimiter (JTF)
     * @param quotation quotation mark around values (JTF)
     * @param jtfWithStructure whether a JTF file has the structure as its first column
     */
    public ExportFileHandler(OutputStream os, int format, String eol, String delimiter,
                             String quotation, boolean jtfWithStructure) {
        this.writer = new OutputStreamWriter(os);
        this.format = format;
        this.eol = eol;
        this.delimiter = delimiter;
        this.quotation = quotation;
        this.jtfWithStructure = jtfWithStructure;
    }

    /**
     * Writes one record.
     */
    public void writeRecord(MolRecord record) throws IOException {
        switch (format) {
            case Transfer.SDFILE:
                writeStructure(record.getMolfile());
                for (int i = 0; i < record.getFieldCount(); i++) {
                    FieldData field = record.getField(i);
                    writer.write("> <" + field.getName() + ">" + eol);
                    writer.write((field.getValue() == null ? "" : field.getValue()) + eol);
                    writer.write(eol);
                }
                writer.write("$$$$" + eol);
                break;
            case Transfer.RDFILE:
                writeStructure(record.getMolfile());
                for (int i = 0; i < record.getFieldCount(); i++) {
                    FieldData field = record.getField(i);
                    writer.write("$DTYPE " + field.getName() + eol);
                    writer.write("$DATUM " + (field.getValue() == null ? "" : field.getValue()) + eol);
                }
                break;
            case Transfer.JTF:
                if (recordCount == 0) {
                    writeJTFHeader(record);
                }
                writeJTFLine(record);
                break;
            case Transfer.MRV:
                writer.write(record.getMolfile());
                break;
            default:
                writeStructure(record.getMolfile());
                break;
        }
        recordCount++;
    }

    private void writeStructure(String s) throws IOException {
        if (s == null) {
            s = "";
        }
        writer.write(s);
        if (!s.endsWith(eol)) {
            writer.write(eol);
        }
    }

    private String quote(String s) {
        return quotation + (s == null ? "" : s) + quotation;
    }

    private void writeJTFHeader(MolRecord record) throws IOException {
        StringBuffer sb = new StringBuffer();
        if (jtfWithStructure) {
            sb.append(quote(STRUCTURE_COLUMN));
        }
        for (int i = 0; i < record.getFieldCount(); i++) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(quote(record.getField(i).getName()));
        }
        writer.write(sb.toString() + eol);
    }

    private void writeJTFLine(MolRecord record) throws IOException {
        StringBuffer sb = new StringBuffer();
        if (jtfWithStructure) {
            sb.append(quote(record.getMolfile()));
        }
        for (int i = 0; i < record.getFieldCount(); i++) {
            if (jtfWithStructure || i > 0) {
                sb.append(delimiter);
            }
            sb.append(quote(record.getField(i).getValue()));
        }
        writer.write(sb.toString() + eol);
    }

    /**
     * Ends the file (the closing tag of an MRV document) and closes the stream.
     */
    public void close() throws IOException {
        if (format == Transfer.MRV && recordCount > 0) {
            writer.write("</cml>" + eol);
        }
        writer.close();
    }
}
