package beldetia.marvin.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class implements an output stream that writes bits to the underlying output stream.
 * Write methods can be used to write values with an arbitrary number of bits.
 * Its <code>write()</code>, <code>flush()</code> and <code>close()</code> methods override those
 * of FilterOutputStream.
 */
public class BitOutputStream extends FilterOutputStream 
{

    private int buffer;
    private int nbuffered;
    private long nbits;

    /** 
     * Create a BitOutputStream that will wrap the specified output stream.
     */
    public BitOutputStream(OutputStream out) {
        super(out);
        buffer = 0;
        nbuffered = 0; 
        nbits = 0L;
    }

    /**
     * Write a byte value. 
     */
    @Override
    public void write(int val) throws IOException {
        write(val, 8);
    }
    /**
     * Write a value using the specified number of bits.
     */
    public void write(int val, int nb) throws IOException {
        if (nb == 0) {
            return;
        }
        // Only the part of val that fits in the current byte is merged here; higher bits are
        // written below.
        buffer |= (val << nbuffered) & 0xff;
        if (nbuffered + nb < 8) {
            nbuffered += nb;
        }
        else {
            int i = 8 - nbuffered;
            out.write(buffer);
            // Whole bytes of val are emitted while 8 or more bits remain, e.g. nbuffered 3, nb 20:
            // first byte takes 5 bits, one full byte follows, and the last 7 bits stay buffered.
            while (i < nb - 7) {
                out.write((val >>> i) & 0xff);
                i += 8;
            }
            // A shift of 32 would wrap in Java, so nothing is kept once all 32 bits are written.
            buffer = (i < 32)? ((val >>> i) & 0xff) : 0;
            nbuffered = (nbuffered + nb) & 7;
        }
        nbits += nb;
    }

    /**
     * Returns the number of bits needed to represent the value.
     */
    public static int countBits(int value) {
        if (value < 0) {
            return 32;
        }
        // Any value of 2^22 or more reports 31 bits rather than its exact width.
        if (value >= (1 << 22)) {
            return 31;
        }
        if (value == 0) {
            return 0;
        }
        int b = 1;
        // Finds the smallest b with 2^b > value, e.g. value 5 gives 3.
        while ((1 << (b - 1)) <= value) {
            ++b;
        }
        return b - 1;
    }

    public void writeBoolean(boolean b) throws IOException {
        final int nb = b ? 1 : 0;
        this.buffer |= nb << this.nbuffered & 0xFF;
        if (this.nbuffered < 7) {
            ++this.nbuffered;
        }
        else {
            final int i = 8 - this.nbuffered;
            this.out.write(this.buffer);
            this.buffer = nb >>> i & 0xFF;
            this.nbuffered = 0;
        }
        ++this.nbits;
    }
    /**
     * Get the logical position in the bit stream, which is a value sequentially counting
     * bits not bytes.
     */
    public long getBitPosition() {
        return nbits;
    }

    /**
     * Pads the partial byte with zero bits and counts the padding in the bit position.
     */
    public void byteAlign() throws IOException {
        if (nbuffered != 0) {
            nbits += 8 - nbuffered;
            out.write(buffer);
            nbuffered = 0;
        }
        buffer = 0;
    }

    @Override
    public void flush() throws IOException {
        // Flushing forces byte alignment, so flushing mid-value inserts padding bits into the
        // stream.
        byteAlign();
        super.flush();
    }

    @Override
    public void close() throws IOException {
        byteAlign();
        super.close();
    }
}
