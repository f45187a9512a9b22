/*
 * Reads values of any bit width up to 32 from a byte stream, taking bits from the least
 * significant end of each byte first. The running bit count decides when a new byte must be
 * fetched. Whenever it sits on a byte boundary the next read pulls a byte, so partial bytes carry
 * over between read, readBoolean and skipFractionalByte calls.
 */
package beldetia.marvin.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements an input stream that reads bits from the underlying input stream.
 *
 */
public final class BitInputStream extends InputStream
{

   private InputStream in;
   private int buffer;
   private long nbits;

   public BitInputStream(InputStream in) {
       this.in = in;
       this.buffer = 0;
       this.nbits = 0L;
   }

   @Override
   public int read() throws IOException
   {
      try
      {
        return read(8);
      }
      catch (EOFException ex)
      {
        return -1;
      }
   }

   public int read(int nb) throws IOException, EOFException {
       if (nb == 0) return 0;
       int value = 0;
       // Bit offset inside the current byte; 0 means the buffered byte is used up.
       int nshift = (int)(nbits & 7);
       if (nshift == 0) {
           buffer = in.read();
           if (buffer == -1) {
               throw new EOFException("End of file reached");
           }
       }
       if (nb <= 8 - nshift) {
           // The value fits in the current byte; the mask keeps nb low bits, so nb 3 gives 0b111.
           value = (buffer >>> nshift) & ((-1) >>> (32 - nb));
       }
       else {
           // The value spans bytes: for offset 3 and nb 10, 5 bits come from this byte and the
           // last 5 from a newly read byte, leaving the offset at 5.
           int i = 8 - nshift;
           value = (buffer >>> nshift) & ((-1) >>> (32 - i));
           while (i < nb - 7) {
               nshift = in.read();
               if (nshift == -1) {
                   throw new EOFException("End of file reached");
               }
               value |= (nshift & 0xFF) << i;
               i += 8;
           }
           if (i != nb) {
               buffer = in.read();
               if (buffer == -1) {
                   throw new EOFException("End of file reached");
               }
               value |= (buffer & (-1 >>> (32 - (nb - i)))) << i;
           }
       }
       nbits += nb;
       return value;
   }

    public boolean readBoolean() throws IOException, EOFException {
        final int nshift = (int)(this.nbits & 0x7L);
        if (nshift == 0) {
            this.buffer = this.in.read();
            if (this.buffer == -1) {
                throw new EOFException("End of file reached");
            }
        }
        final int i = this.buffer >>> nshift & 1;
        ++this.nbits;
        return i == 1;
    }

   public long getBitPosition() {
       return nbits;
   }

   public void skipFractionalByte() {
       int nshift = (int)(nbits & 7);
       if (nshift != 0) {
           nbits += 8 - nshift;
       }
   }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
