package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read, so that the progress of reading a stream of known
 * length (e.g. a download) can be followed.
 */
public class MonitorableInputStream extends FilterInputStream {

    private long count = 0;
    private long mark = 0;
    private final long length;

    /**
     * @param in the stream to read
     * @param length the length of the stream, or a negative number if not known
     */
    public MonitorableInputStream(InputStream in, long length) {
        super(in);
        this.length = length;
    }

    public int read() throws IOException {
        int c = super.read();
        if (c >= 0) {
            ++count;
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long k = super.skip(n);
        if (k > 0) {
            count += k;
        }
        return k;
    }

    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        mark = count;
    }

    public synchronized void reset() throws IOException {
        super.reset();
        count = mark;
    }

    /** Returns the number of bytes read so far. */
    public long getPosition() {
        return count;
    }

    /** Returns the length given at construction, negative if not known. */
    public long getSize() {
        return length;
    }

    /** Returns the read fraction in percent (0 to 100), or -1 if the length is not known. */
    public int getPercent() {
        if (length <= 0) {
            return -1;
        }
        long p = count * 100 / length;
        return (int) Math.min(100, p);
    }
}
