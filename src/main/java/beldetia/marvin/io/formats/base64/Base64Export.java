package beldetia.marvin.io.formats.base64;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Exports molecules Base64 encoded: the output of the export module of the format given after
 * "base64:" (e.g. "base64:gzip:mrv") is encoded into one line of Base64 text.
 *
 * @see Base64RecordReader
 */
public class Base64Export extends MolExportModule {

    private MolExportModule exporter;
    private ByteArrayOutputStream bytes;
    private Base64OutputStream base64;

    protected void getOptionDescriptors(String format, String options, List list) {
    }

    public boolean isCleanable() {
        return exporter == null || exporter.isCleanable();
    }

    /**
     * Opens the export module of the content.
     * @param format "base64:" followed by the format of the content and its options
     */
    public Object open(String format, MPropertyContainer header) throws MolExportException {
        int colon = format != null ? format.indexOf(':') : -1;
        String content = colon >= 0 ? format.substring(colon + 1) : "";
        if (content.length() == 0) {
            throw new MolExportException("The format of the Base64 content is not given, e.g. "
                    + "base64:gzip:mrv");
        }
        int c2 = content.indexOf(':');
        String contentFormat = c2 >= 0 ? content.substring(0, c2) : content;
        exporter = MFileFormatUtil.createExportModule(contentFormat);
        if (exporter == null) {
            throw new MolExportException("Cannot export in unknown format \"" + contentFormat
                    + "\"");
        }
        bytes = new ByteArrayOutputStream();
        base64 = new Base64OutputStream(bytes);
        write(exporter.open(content, header));
        return take();
    }

    public Object convert(Molecule mol) throws MolExportException {
        write(exporter.convert(mol));
        return take();
    }

    public Object close() throws MolExportException {
        write(exporter.close());
        try {
            base64.flushBase64();
        } catch (IOException ex) {
            throw new MolExportException(ex);
        }
        String s = take();
        return s + "\n";
    }

    private void write(Object o) throws MolExportException {
        if (o == null) {
            return;
        }
        try {
            base64.write(o instanceof byte[] ? (byte[]) o : o.toString().getBytes());
        } catch (IOException ex) {
            throw new MolExportException(ex);
        }
    }

    /** Returns the encoded text produced since the last call. */
    private String take() {
        String s = new String(bytes.toByteArray());
        bytes.reset();
        return s;
    }
}
