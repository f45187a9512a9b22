package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 *  Record reader implementation which uncompresses GZIP-ed
 *  records on the fly, and presents them to the API user in
 *  uncompressed form. The records themselves are read by an
 *  encapsulated record reader working on the uncompressed stream.
 *
 *  @see beldetia.marvin.io.formats.GzipExport
 *
 */
public class GzipRecordReader extends AbstractMRecordReader
{
	/** The record reader implementation used internally. */
    private MRecordReader reader;


    /**
     *  Creates a new GzipRecordReader to read data from the given
     *  InputStream, assuming that the input stream is a GZIP-ed
     *  stream. The options part of the format string is passed to
     *  the encapsulated record reader.
     *
     *  @param  input   the InputStream to read from
     *  @param  formatAndOptions  the format to use, optionally containing additional
     *                  options as well, may be null
     *
     *  @throws IOException on read error
     */
    public GzipRecordReader(InputStream input, String formatAndOptions)
        throws IOException
    {
        // The superclass reads the decompressed bytes, and the encapsulated reader is built on
        // that same MolInputStream.
        super(new GZIPInputStream(input), getStoredFormatOptions(formatAndOptions));
        // The encapsulated reader receives only the options after the first colon, with no "gzip"
        // prefix.
        reader = MFileFormatUtil.createRecordReader(super.getMolInputStream(),
                                                    MFileFormatUtil.splitFormatAndOptions(formatAndOptions)[1]);
    }


    /** Get the encapsulated reader. */
    public MRecordReader getEncapsulatedReader() {
        return reader;
    }

	/** Get the ID of the file format recognized by this reader. */
	public String getRecognizedFormat() {
		return "gzip";
	}

    /**
     *  Returns the input stream used internally by the encapsulated
     *  reader. The GZIP-ed input stream used by the superclass is
     *  internal to this class.
     *
     *  @return the MolInputStream returned by the encapsulated MRecordReader
     *  @see #isSeekable()
     */
    public MolInputStream getMolInputStream() {
        return reader.getMolInputStream();
    }


    /**
     *  Returns format-specific options used by the encapsulated
     *  record reader.
     */
    public String getOptions() {
        return reader.getOptions();
    }


    /**
     *  Checks if file seeking is allowed. A GZIP-ed stream is never seekable.
     *
     *  @return false
     */
    public boolean isSeekable() {
        // Overrides the base check because the compressed stream cannot be repositioned by byte
        // offset.
        return false;
    }


    /**
     *  Given a format specification, returns the options part if the
     *  format id is "gzip", otherwise the whole specification (with a
     *  colon appended if it had none).
     */
    private static String getStoredFormatOptions(String formatAndOptions) {
        String options;
        String[] sa;

        if (formatAndOptions == null) {
            return null;
        }
        // Adding a colon makes splitFormatAndOptions return a bare format, so "gzip" becomes
        // "gzip:" and gives an empty option part.
        if (formatAndOptions.indexOf(':') == -1) {
            formatAndOptions = formatAndOptions + ":";
        }
        sa = MFileFormatUtil.splitFormatAndOptions(formatAndOptions);

        options = formatAndOptions;
        // For any other format id the full string, including the added colon, is passed to the
        // superclass as the format.
        if(sa[0] != null && sa[0].equals("gzip")){
            options = sa[1];
        }
        return options;
    }
    
	public String getHeaderAsString() {
		return this.reader.getHeaderAsString();
	}

	public String getFooterAsString() {
		return this.reader.getFooterAsString();
	}

    /**
     *  Returns the MRecord describing the next molecule to be
     *  read from the file associated with this reader.
     *
     *  @return an MRecord representing the next molecule to be read,
     *          or null if no such record exists
     *
     *  @throws MRecordParseException
     *  @throws IOException
     */
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return reader.nextRecord();
    }


    public MRecord skipRecord() throws MRecordParseException, IOException {
        return reader.skipRecord();
    }
}
