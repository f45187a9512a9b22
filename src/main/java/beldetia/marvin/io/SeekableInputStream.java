package beldetia.marvin.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * <p>
 * The same class as <code>RandomAccessFile</code> presents seekable file access
 * but it implements <code>InputStream</code> not <code>DataInput</code> and
 * therefore can be wrapper by <code>BufferedInputStream</code>.
 * However a seek operation also just a read (from file pointer's current
 * location) is pretty slow.
 * Therefore this class helps to read a file randomly with a buffer.
 * </p>
 * <p>
 * The methods of this class should be called from one thread without
 * synchronization because in case multiple thread the behavior is undefined.
 * </p>
 */
public class SeekableInputStream extends InputStream  {
    /**
     * Every read goes straight to the file; buffering must be added by wrapping, e.g. in
     * BufferedInputStream.
     */
    private RandomAccessFile randomAccessFile;

    public SeekableInputStream(File in) throws FileNotFoundException {
        randomAccessFile = new RandomAccessFile(in, "r");
    }

    public int read() throws IOException {
        return randomAccessFile.read();
    }

    /**
     * Returns -1 at end of file, as InputStream requires.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        return randomAccessFile.read(b, off, len);
    }

    public long getFilePointer() throws IOException {
        return randomAccessFile.getFilePointer();
    }

    /**
     * Moves the position used by all later reads, so a buffering wrapper over this stream must be
     * discarded after a seek.
     */
    public void seek(long pos) throws IOException {
        randomAccessFile.seek(pos);
    }

    public long length() throws IOException {
        return randomAccessFile.length();
    }

    /**
     * The cast to int overflows when more than Integer.MAX_VALUE bytes remain.
     */
    public int available() throws IOException {
        return (int) (randomAccessFile.length() -
                randomAccessFile.getFilePointer());
    }

    /**
     * Closes the underlying file.
     * @throws IOException
     */
    public void close() throws IOException {
        randomAccessFile.close();
    }
}
