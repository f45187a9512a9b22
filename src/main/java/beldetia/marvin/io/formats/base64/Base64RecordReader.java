package beldetia.marvin.io.formats.base64;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of Base64 encoded files: the stream is decoded on the fly, the format of the
 * decoded content is recognized (e.g. GZIP compressed MRV) and its records are read by the
 * record reader of that format.
 *
 * @see Base64Export
 */
public class Base64RecordReader extends AbstractMRecordReader {

    /** The record reader of the decoded content. */
    private MRecordReader reader;

    /**
     * @param input the Base64 encoded stream
     * @param formatAndOptions "base64", optionally followed by the format of the content and
     *        its options (e.g. "base64:gzip:mrv")
     */
    public Base64RecordReader(InputStream input, String formatAndOptions) throws IOException {
        super(new Base64InputStream(input), contentFormat(formatAndOptions));
        reader = MFileFormatUtil.createRecordReader(super.getMolInputStream(),
                MFileFormatUtil.splitFormatAndOptions(contentFormat(formatAndOptions))[1]);
        if (reader == null) {
            throw new MolFormatException("The content of the Base64 stream is not recognized");
        }
    }

    /** The format specification of the content: the part after "base64:". */
    private static String contentFormat(String formatAndOptions) {
        if (formatAndOptions == null) {
            return null;
        }
        if (formatAndOptions.startsWith("base64")) {
            int n = formatAndOptions.indexOf(':');
            return n >= 0 ? formatAndOptions.substring(n + 1) : "";
        }
        return formatAndOptions;
    }

    public MRecordReader getEncapsulatedReader() {
        return reader;
    }

    public String getRecognizedFormat() {
        return "base64";
    }

    public MolInputStream getMolInputStream() {
        return reader.getMolInputStream();
    }

    public String getOptions() {
        return reader.getOptions();
    }

    /** A Base64 stream is not seekable. */
    public boolean isSeekable() {
        return false;
    }

    public String getHeaderAsString() {
        return reader.getHeaderAsString();
    }

    public String getFooterAsString() {
        return reader.getFooterAsString();
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return reader.nextRecord();
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return reader.skipRecord();
    }
}
