package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.Encoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The common part of the load and save modules: writing and patching files.
 */
public abstract class LoadSaveBase {
    /** The panel the module works for. */
    protected MolPanel molPanel = null;

    /**
     * Writes a text into a file in the default encoding of the molecule files.
     * @param file   the file
     * @param s      the text
     * @param append true to append to the file
     * @return true on success; an error is shown otherwise
     */
    protected boolean simpleWrite(File file, String s, boolean append) {
        try {
            return simpleWrite(file, s.getBytes(Encoding.DEFAULT.name()), append);
        } catch (java.io.UnsupportedEncodingException ex) {
            return simpleWrite(file, s.getBytes(), append);
        }
    }

    /**
     * Writes a text into a file with the given line separators.
     * @param file   the file
     * @param s      the text
     * @param append true to append to the file
     * @param eol    the line separator written for each line end
     * @return true on success; an error is shown otherwise
     */
    protected boolean simpleWrite(File file, String s, boolean append, String eol) {
        String t = s.replace("\r\n", "\n").replace('\r', '\n');
        if (!eol.equals("\n")) {
            t = t.replace("\n", eol);
        }
        return simpleWrite(file, t, append);
    }

    /**
     * Writes bytes into a file.
     * @param file   the file
     * @param b      the bytes
     * @param append true to append to the file
     * @return true on success; an error is shown otherwise
     */
    protected boolean simpleWrite(File file, byte[] b, boolean append) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file, append);
            os.write(b);
            os.close();
            os = null;
            return true;
        } catch (IOException ex) {
            showError("Cannot write file " + file.getName(), ex);
        } catch (SecurityException ex) {
            if (molPanel != null) {
                molPanel.getErrorDisplay().firewallError(ex, "file");
            } else {
                System.err.println(ex);
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    // the write error was reported
                }
            }
        }
        return false;
    }

    private void showError(String msg, Throwable t) {
        if (molPanel != null && molPanel.getErrorDisplay() != null) {
            molPanel.getErrorDisplay().error(msg, t);
        } else {
            System.err.println(msg + ": " + t);
        }
    }

    /**
     * Replaces the bytes between two positions of a file with other bytes; the rest of the file
     * is moved accordingly.
     * @param raf   the file
     * @param start the first byte replaced
     * @param end   the position after the last byte replaced (start to insert only)
     * @param data  the new bytes
     * @throws IOException on read or write error
     */
    protected void replaceFileContents(RandomAccessFile raf, long start, long end, byte[] data)
            throws IOException {
        long len = raf.length();
        byte[] rest = new byte[(int) (len - end)];
        raf.seek(end);
        raf.readFully(rest);
        raf.seek(start);
        raf.write(data);
        raf.write(rest);
        raf.setLength(start + data.length + rest.length);
    }
}
