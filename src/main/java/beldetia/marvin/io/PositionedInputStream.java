package beldetia.marvin.io;

import beldetia.marvin.util.text.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A buffered input stream that can put back the last read line.
 * A {@link Encoding#forName system encoding name} can be declared for
 * character interpreting. <code>readLine</code> is supported for 8bit and
 * 16bit fixed width encodings.
 * As it differs from the <code>Reader</code>s it also supports
 * the constant <i>file-pointer</i> similar to {@link java.io.RandomAccessFile#getFilePointer()}.
 */

public class PositionedInputStream extends BufferedInputStream {
    // character stuff
    protected ByteBuffer lineByteBuffer =
        ByteBuffer.allocate(128);
    protected int lineCurrentColumn = 0;    
    private ByteBuffer byteBuf = null;  
    // line stuff
    private int lineCount = 0;
    private long lastLinePointer = 0L;
    private String lastLine = null;
    private byte lastLineBytes[] = new byte[128];
    private int lastLineByteCount = 0;
    private ByteBuffer lastEOLByteBuffer = null;
    private StringBuffer grabLinesBuffer = null;
    private String grabbedLines = null;
    // Encoding
    protected Encoding encoding = null;
    private int desiredBufsize = 0;
    // File pointer
    private int initialChunkSize;
    private long filePointer = 0L; 

    public PositionedInputStream(InputStream in) throws IOException {
        super(in);
        init(null, 1024);
    }

    public PositionedInputStream(InputStream in, int size ) 
    throws IOException {
        this( in, size, null, 1024 );
    }

    public PositionedInputStream( InputStream in, String encoding ) 
    throws IOException {
        super( in );
        init( encoding, 1024 );
    }
    
    public PositionedInputStream(InputStream in, int size, 
                                 String encoding ) 
    throws IOException {
        this( in, size, encoding, 1024 );
    }

    protected PositionedInputStream(InputStream in, int bsize, 
                                    String enc, int initialChunkSize ) 
    throws IOException {
        super( in, bsize );
        init( enc, initialChunkSize );
    }

    /**
     * Preloads the start of the stream so the encoding can be detected. At least initChunk bytes
     * are pulled through bufincRead, and reading goes on until the buffer is exactly used up, so
     * no bytes are dropped. bufincRead uses super.read, so filePointer stays 0, and pos goes back
     * to 0 so the bytes are read again as normal input.
     */
    private void init( String enc, int initChunk )
    throws IOException {
        byteBuf = ByteBuffer.wrap(buf);
        encoding = Encoding.forName( enc );
        // read in initChunk long data for encoding and file pointer( or line
        // count ) calculation
        for( int i = 0; i < initChunk || i != count; ++i ) {
            if( bufincRead() == -1 ) {
                break;
            }
        }
        pos = 0;
        // check data for encoding
        if( encoding == null  &&  count >= 2 ) {
            // A declared encoding takes precedence; detection needs at least two bytes.
            encoding = EncodingUtil.getEncoding( buf, 0, count );
        }
        // Byte order is set only once the encoding is final, since it depends on it. Without an
        // encoding it is big endian.
        setByteOrder( byteBuf );
        setByteOrder( lineByteBuffer );
    }
    
    /**
     * Size putBackLine shrinks buf to; it is 0 unless set.
     */
    public void setDesiredBufferSize( int desiredBufsize ) {
        this.desiredBufsize = desiredBufsize;
    }
    
    /**
     * Reads the next byte and advances the file pointer.
     */
    @Override
    public int read() throws IOException {
        int c = super.read();
        
        if( c != -1 ) {
            ++filePointer;
        }
        
        return c;
    }
    
    /**
     * Same behavior as BufferedInputStream.read(), but the buffer is
     * extended instead of being refilled when all of it has been read.
     * Returns -1 at the end of the stream.
     */
    protected final int bufincRead() throws IOException {
        // When every buffered byte has been consumed, the buffer is grown instead of refilled, so
        // all bytes read so far stay in buf. super.read() refills buf from index 0, and the old
        // content is then placed in front of the new data.
        if( pos == count ) {
            // extend the buffer
            byte[] oldbuf = new byte[ count ];
            System.arraycopy( buf, 0, oldbuf, 0, count );
            int c = super.read();
            // For example, 1024 old bytes plus 1024 new ones give a 2048-byte buffer with pos
            // 1025, just past the byte returned. At end of stream nothing is added and pos stays
            // at the old length.
            byte[] newbuf = new byte[ oldbuf.length + count ];
            System.arraycopy( oldbuf, 0, newbuf, 0, oldbuf.length );
            System.arraycopy( buf, 0, newbuf, oldbuf.length, count );
            buf = newbuf;
            byteBuf = ByteBuffer.wrap(buf);
            setByteOrder(byteBuf);
            pos = ( count > 0 ) ? ( oldbuf.length + 1 ) : oldbuf.length;
            count = buf.length;
            return c;
        } else {
            return super.read();
        }
    }

    /**
     * Reads bytes into the array and advances the file pointer.
     */
    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        int c = super.read( b, off, len );
        
        if( c > 0 ) {
            filePointer += c;
        }

        return c;
    }

    /**
     * Skips bytes and advances the file pointer.
     */
    @Override
    public long skip( long numChars ) throws IOException {
        long c = super.skip( numChars );

        if( c > 0L ) {
            filePointer += c;
        }

        return c;
    }

    /**
     * BufferedInputStream.reset moves pos back to the mark, and filePointer follows by the same
     * distance.
     */
    @Override
    public void reset() throws IOException {
        int oldpos = pos;
        super.reset();

        filePointer += (pos - oldpos);
    }

    /**
     * Starts collecting the text of each following readLine; a new call discards what was
     * collected. skipLine adds nothing.
     */
    public final void startGrabLines() {
        grabLinesBuffer = new StringBuffer();
    }

    /**
     * Returns the collected text and stops collecting, or null if collecting was never started.
     * The result stays available from getGrabbedLines.
     */
    public final String endGrabLines() {
        if( grabLinesBuffer != null ) {
            grabbedLines = grabLinesBuffer.toString();
            grabLinesBuffer = null;
            return grabbedLines;
        } else {
            return null;
        }
    }

    public final String getGrabbedLines() {
        return grabbedLines;
    }

    /**
     * Buffered line reading.
     * End Of Line code can be "\r", "\n", "\r\n" or "\n\r".
     * Only 8-bit and 16-bit word lengths are supported.
     * The byte order is taken from the encoding, big endian
     * by default.
     */
    public String readLine() throws IOException {
        int wordWidth = 1;
        if( encoding != null ) {
            wordWidth = encoding.wordLength();
        }

        // save file pointer to the beginning of the line
        lastLinePointer = filePointer;  

        // putNextCharIntoBuf only peeks. When the stream is exhausted, null is returned and no
        // line is kept for putBackLine.
        if( !putNextCharIntoBuf() ) {
            // end of stream
            lastLine = null;
            lastLineByteCount = 0;
            return null;
        }
        lineCurrentColumn = 0;
        int c = 0;

        int eolReadNum = 0; // number of EOL characters read - 0, 1 or 2
        if( wordWidth == 1 ) {
            eolReadNum = readLine8bit();
        } else if( wordWidth == 2 ){
            eolReadNum = readLine16bit();
        } else {
             throw new IOException( encoding.name()+
                                        " not supported by readLine" );
        }
        ++lineCount;
        // lineCurrentColumn counts code units, so the byte length is width times columns; a 16-bit
        // line of 5 chars is 10 bytes.
        int lineByteNum = wordWidth * lineCurrentColumn;
        byte[] bytes = lineByteBuffer.array();
        // Without an encoding the bytes are decoded with the platform default charset.
        String nextLine = ( encoding == null ) ?
                              new String( bytes, 0, lineByteNum ) :
                              encoding.convert( bytes, 0, lineByteNum );
        // Grabbed text always gets '\n' as the line end, whatever EOL was read.
        if( grabLinesBuffer != null ) {
            grabLinesBuffer.append( nextLine );
            grabLinesBuffer.append('\n');
        }
        lastLine = nextLine;
        // The saved bytes are the line plus a rewritten EOL: one EOL char is stored as "\n", two
        // as "\r\n" (also when "\n\r" was read). The byte count matches the input, so putBackLine
        // can move filePointer back by it.
        saveLine( eolReadNum, wordWidth, bytes, lineByteNum );
        // The EOL buffer is reallocated only when its size changes. A last line without EOL keeps
        // the previous buffer, and the very first one gets an empty buffer.
        if( lastEOLByteBuffer == null  ||  
            (eolReadNum != 0  &&  
             lastEOLByteBuffer.capacity() != wordWidth*eolReadNum) ) {
            lastEOLByteBuffer = ByteBuffer.allocate(wordWidth*eolReadNum);
        }
        setByteOrder(lastEOLByteBuffer);
        putEOL( eolReadNum, wordWidth, lineByteNum );
        return nextLine;
    }
    
    /**
     * Moves past one line like readLine but keeps no text, so lastLine is null and no bytes are
     * saved for putBackLine. Returns false at end of stream.
     */
    public boolean skipLine() throws IOException {
        int wordWidth = 1;
        if( encoding != null ) {
            wordWidth = encoding.wordLength();
        }

        // save file pointer to the beginning of the line
        lastLinePointer = filePointer;  

        lastLine = null;
        lastLineByteCount = 0;
        lineCurrentColumn = 0;

        if( !putNextCharIntoBuf() ) {
            // end of stream
            return false;
        }
        if( wordWidth == 1 ) {
            skipLine8bit();
        } else if( wordWidth == 2 ){
            skipLine16bit();
        } else {
             throw new IOException( encoding.name()+
                                        " not supported by skipLine" );
        }
        lineCount++;
        return true;
    }

    /**
     * Grows lastLineBytes to fit the line and its EOL bytes; it never shrinks.
     */
    private void saveLine( int eolReadNum, int wordWidth, 
                           byte[] bytes, int lineByteNum ) {
        // save the line chars and the EOL seq.
        if( lastLineBytes.length < lineByteNum+wordWidth*eolReadNum ) {
            // expand the buffer for line storage
            lastLineBytes = new byte[ lineByteNum+wordWidth*eolReadNum ];
            lastLineByteCount = 0;
        } else {
            lastLineByteCount = 0;
        }
        
        // copy the current line into 'lastLineBytes'        
        System.arraycopy(bytes, 0, lastLineBytes, 0, lineByteNum);
        lastLineByteCount += lineByteNum;
    }

    /**
     * Writes the EOL after the line bytes, in the byte order of lineByteBuffer. The same EOL also
     * goes into lastEOLByteBuffer, which cutLastLine appends. With eolReadNum 0 nothing is
     * written.
     */
    private void putEOL( int eolReadNum, int wordWidth, 
                         int lineByteNum ) {
        // put the EOL seq. in the buffer
        byte[] bytes = lastLineBytes;
        if( eolReadNum == 1 ) {
            // put only the terminating '\n' char
            if( wordWidth == 1 ) {
                bytes[lineByteNum] = (byte)'\n';
            } else if( wordWidth == 2 ) {
                if( lineByteBuffer.order() == ByteOrder.BIG_ENDIAN ) {
                    bytes[lineByteNum+0] = (byte)0;
                    bytes[lineByteNum+1] = (byte)'\n';
                } else {
                    bytes[lineByteNum+0] = (byte)'\n';
                    bytes[lineByteNum+1] = (byte)0;
                }
            } else if( wordWidth == 4 ) {
                if( lineByteBuffer.order() == ByteOrder.BIG_ENDIAN ) {
                    bytes[lineByteNum+0] = bytes[lineByteNum+1] = 
                    bytes[lineByteNum+2] = (byte)0;
                    bytes[lineByteNum+3] = (byte)'\n';
                } else {
                    bytes[lineByteNum] = (byte)'\n';
                    bytes[lineByteNum+1] = bytes[lineByteNum+2] = 
                    bytes[lineByteNum+3] = (byte)0;
                }
            }
            setWord(lastEOLByteBuffer, 0, '\n');
        } else if( eolReadNum == 2 ) {
            // put the EOL seq. of "\r\n" in the buffer
            if( wordWidth == 1 ) {
                bytes[lineByteNum+0] = (byte)'\r';
                bytes[lineByteNum+1] = (byte)'\n';
            } else if( wordWidth == 2 ) {
                if( lineByteBuffer.order() == ByteOrder.BIG_ENDIAN ) {
                    bytes[lineByteNum+0] = (byte)0;
                    bytes[lineByteNum+1] = (byte)'\r';
                    bytes[lineByteNum+2] = (byte)0;
                    bytes[lineByteNum+3] = (byte)'\n';
                } else {
                    bytes[lineByteNum+0] = (byte)'\r';
                    bytes[lineByteNum+1] = (byte)0;
                    bytes[lineByteNum+2] = (byte)'\n';
                    bytes[lineByteNum+3] = (byte)0;
                }
            } else if( wordWidth == 4 ) {
                if( lineByteBuffer.order() == ByteOrder.BIG_ENDIAN ) {
                    bytes[lineByteNum+0] = bytes[lineByteNum+1] = 
                    bytes[lineByteNum+2] = (byte)0;
                    bytes[lineByteNum+3] = (byte)'\r';
                    bytes[lineByteNum+4] = bytes[lineByteNum+5] = 
                    bytes[lineByteNum+6] = (byte)0;
                    bytes[lineByteNum+7] = (byte)'\n';
                } else {
                    bytes[lineByteNum+0] = (byte)'\r';
                    bytes[lineByteNum+1] = bytes[lineByteNum+2] = 
                    bytes[lineByteNum+3] = (byte)0;
                    bytes[lineByteNum+4] = (byte)'\n';
                    bytes[lineByteNum+5] = bytes[lineByteNum+6] = 
                    bytes[lineByteNum+7] = (byte)0;
                }
            }
            setWord(lastEOLByteBuffer, 0, '\r');
            setWord(lastEOLByteBuffer, wordWidth, '\n');
        }
        lastLineByteCount += eolReadNum*wordWidth;
    }

    /**
     * Scans buf for the line end and copies the other bytes into lineByteBuffer, counting
     * lineCurrentColumn. Returns the number of EOL chars consumed: 0 at end of stream, 1, or 2
     * when "\r\n" or "\n\r" follow each other. Two equal chars such as "\n\n" end two separate
     * lines. For "ab\r\ncd" the line is "ab", 2 is returned and filePointer grows by 4.
     */
    private int readLine8bit() throws IOException {
        int eolReadNum = 0; // number of eol chars to be read
        // Bytes taken straight from buf or through super.read do not touch filePointer. The
        // counted size is written to it once in finally, also when reading fails.
        long currentLineSize = filePointer;

        try{
        int c;
        do {
            byte ch = 0; // first EOL char, 0 if not found
            while( pos < count ) {
                byte b = buf[pos++];  // get the next char
                ++currentLineSize;
                if( b == '\r'  ||  
                    b == '\n' ) {
                    ch = b;
                    ++eolReadNum;
                    break;
                }
                // save the char and increase the count
                byte[] bytes = lineByteBuffer.array();
                if( lineCurrentColumn >= bytes.length ) {
                    byte[] newbytes = new byte[ bytes.length << 1 ];
                    System.arraycopy(bytes, 0, newbytes, 0, 
                                            lineCurrentColumn);
                    bytes = newbytes;
                    lineByteBuffer = ByteBuffer.wrap(newbytes);
                }
                bytes[lineCurrentColumn] = b;
                ++lineCurrentColumn;
            }

            // push back last char of buf or fill the buffer
            if( (c = super.read()) != -1 ) {
                --pos;
            }
            if( ch != 0 ) {
                // Only a different EOL char joins the first one, and it is then consumed as well.
                if( (c == '\r' || c == '\n') && c != ch ) {
                    ++pos;
                    ++eolReadNum;
                    ++currentLineSize;
                }
                // EOL char found and processed
                return eolReadNum;
            }
        } while( c != -1 ); // loop for the line chars and the EOL stuff
        return eolReadNum;
        } finally {
        	filePointer = currentLineSize;
        }
    }

    /**
     * Same scan as readLine8bit, but the chars are not stored.
     */
    private int skipLine8bit() throws IOException {
        int eolReadNum = 0; // number of eol chars to be read
        long currentLineSize = filePointer;
 
        try{
        int c;
        do {
            byte ch = 0; // first EOL char, 0 if not found
            while( pos < count ) {
                byte b = buf[pos++];  // get the next char
                ++currentLineSize;
                if( b == '\r'  ||  b == '\n' ) {
                    ch = b;
                    ++eolReadNum;
                    break;
                }
            }
            // push back last char of buf or fill the buffer
            if( (c = super.read()) != -1 ) {
                --pos;
            }
            if( ch != 0 ) {
                if( (c == '\r' || c == '\n') && c != ch ) {
                    ++pos;
                    ++eolReadNum;
                    ++currentLineSize;
                }
                // EOL char found and processed
                return eolReadNum;
            }
        } while( c != -1 ); // loop for the line chars and the EOL stuff
        return eolReadNum;
        } finally {
        	filePointer = currentLineSize;
        }
    }
    
    /**
     * Same as readLine8bit, but for 2-byte code units read in the byte order of byteBuf. Sizes are
     * in bytes, so a "\r\n" pair gives 2 EOL chars and 4 bytes.
     */
    private int readLine16bit() throws IOException {
        int eolReadNum = 0; // number of eol chars to be read
        long currentLineSize = filePointer;
 
        try{
        int c;
        do {
            short ch = 0; // first EOL char, 0 if not found
            while( pos < count ) {
                short s = byteBuf.getShort(pos);
                pos += 2;
                currentLineSize += 2;

                if( s == '\r'  ||  
                    s == '\n' ) {
                    ch = s;
                    ++eolReadNum;
                    break;
                }
                // save the char and increase the count
                byte[] bytes = lineByteBuffer.array();
                if( 2*lineCurrentColumn >= bytes.length ) {
                	byte[] oldbytes = bytes;
                    bytes = new byte[ oldbytes.length << 1 ];
                    System.arraycopy(oldbytes, 0, bytes, 0, 
                                            2*lineCurrentColumn);
                    lineByteBuffer = ByteBuffer.wrap(bytes);
                    setByteOrder(lineByteBuffer);
                }
                lineByteBuffer.putShort(2*lineCurrentColumn,(short)s);
                // increase the char counter
                ++lineCurrentColumn;
            }

            // push back last char of buf or fill the buffer
            if( (c = super.read()) != -1 && (c = super.read()) != -1 ) {
                // Two super.read calls make sure a whole unit is available. Stepping pos back by 2
                // re-reads it as a short for the peek. If the stream ends inside the unit, c stays
                // -1.
                c = byteBuf.getShort(pos -= 2);
            }
            if( ch != 0 ) {
                if( (c == '\r' || c == '\n') && c != ch ) {
                    pos += 2;
                    ++eolReadNum;
                    currentLineSize += 2;
                }
                // EOL char found and processed
                return eolReadNum;
            }
        } while( c != -1 ); // loop for the line chars and the EOL stuff
        return eolReadNum;
        } finally {
        	filePointer = currentLineSize;
        }
    }

    /**
     * Same scan as readLine16bit, but the chars are not stored.
     */
    private int skipLine16bit() throws IOException {
        int eolReadNum = 0; // number of eol chars to be read
        long currentLineSize = filePointer;
 
        try{
        int c;
        do {
            short ch = 0; // first EOL char, 0 if not found
            while( pos < count ) {
                short s = byteBuf.getShort(pos);
                pos += 2;
                currentLineSize += 2;

                if( s == '\r'  ||  
                    s == '\n' ) {
                    ch = s;
                    ++eolReadNum;
                    break;
                }
            }

            // push back last char of buf or fill the buffer
            if( (c = super.read()) != -1 && (c = super.read()) != -1 ) {
                c = byteBuf.getShort(pos -= 2);
            }
            if( ch != 0 ) {
                if( (c == '\r' || c == '\n') && c != ch ) {
                    pos += 2;
                    ++eolReadNum;
                    currentLineSize += 2;
                }
                // EOL char found and processed
                return eolReadNum;
            }
        } while( c != -1 ); // loop for the line chars and the EOL stuff
        return eolReadNum;
        } finally {
        	filePointer = currentLineSize;
        }
    }

    /**
     * Reads one code unit at byte index pos in the buffer's byte order. Widths other than 1 and 2
     * give 0.
     */
    protected int getWord( ByteBuffer byteBuf, int pos ) {
        if( encoding != null ) {
            int wordWidth = encoding.wordLength();
            if( wordWidth == 1 ) {
                return byteBuf.get(pos) & 0xFFFF; // for un-signing
            } else if( wordWidth == 2 ) {
                return byteBuf.getShort(pos) & 0xFFFF; // for un-signing
            } else {
                return 0;
            }
        } else {
            return byteBuf.get(pos) & 0xFFFF; // for un-signing
        }
    }

    /**
     * Writes ch as one code unit at byte index pos. Other widths write nothing.
     */
    protected void setWord( ByteBuffer byteBuf, int pos, int ch ) {
        if( encoding != null ) {
            int wordWidth = encoding.wordLength();
            if( wordWidth == 1 ) {
                // char clipped to 8bit
                byteBuf.put( pos, (byte)(ch&0xFF) );
            } else if( wordWidth == 2 ) {
                byteBuf.putShort(pos, (short)ch);
            }
        } else {
            // char clipped to 8bit
            byteBuf.put( pos, (byte)(ch&0xFF) );
        }
    }

    /**
     * Reads one whole code unit and steps back, so nothing is consumed, but an exhausted buffer
     * gets refilled before scanning. Returns false if the stream ends before a full unit.
     */
    private boolean putNextCharIntoBuf() throws IOException {
        int wordWidth = ( encoding != null ) ?
            encoding.wordLength() : 1;

        for( int ii = 0; ii < wordWidth; ++ii ) {
            if( super.read() == -1 ) {
                // end of stream at current line
                return false;
            }
        }
        // there is at least one char in the buffer
        pos -= wordWidth;

        return true;
    }

    // getter/setter-s
    public final int getLineCount() {
        return lineCount;
    }
    
    /**
     * Puts back the last read line into the buffer.
     */
    public final void putBackLine() throws IOException {
        putBackLine( 0 );
    }

    /**
     * With cutCharCount 0 the whole last line and its EOL are put back. Otherwise only the part
     * after the first cutCharCount characters goes back, so the next readLine returns that
     * remainder.
     */
    public final void putBackLine( int cutCharCount ) throws IOException {
        int byteCount;
        byte[] bytes;
        if( cutCharCount != 0 ) {
            bytes = cutLastLine( cutCharCount );
            byteCount = bytes.length;
        } else {
            bytes = lastLineBytes;
            byteCount = lastLineByteCount;
        }
        if( bytes != null ) {
            // The bytes just before pos are the line as read, so moving pos back is enough.
            if( byteCount <= pos ) {    // no new buffer allocation needed
                                        // push the lastLine into the buffer
                pos -= byteCount;
                // check size, shall we drop outstanding data
                int dropCount = buf.length-desiredBufsize;
                // Consumed bytes at the front are dropped to shrink buf to desiredBufsize, but
                // only when all of them lie before pos. For example, buf 4096 with desired size
                // 1024 drops 3072 bytes and needs pos >= 3072.
                if( dropCount > 0  &&  dropCount <= pos ) {
                    int newCount = desiredBufsize;
                    byte[] newbuf = new byte[newCount];
                    pos -= dropCount;
                    count -= dropCount;
                    System.arraycopy( buf, dropCount, newbuf, 0, count);
                    buf = newbuf;
                    byteBuf = ByteBuffer.wrap(newbuf);
                    setByteOrder( byteBuf );
                }
            } else {                    // allocate new array
                // Only the last pos bytes of the line are still in buf. The buffered data is
                // shifted right by the dropCount missing bytes, which are then copied from the
                // saved line, and reading restarts at 0. For a 10-byte line with pos 4, dropCount
                // is 6 and count grows by 6. System.arraycopy handles the overlap when buf is
                // reused.
                int dropCount = byteCount-pos;
                int newCount = count+dropCount;
                byte[] newbuf = ( newCount <= buf.length ) ? 
                    buf :
                    new byte[ newCount ];
                System.arraycopy( buf, 0, newbuf, dropCount, count);
                buf = newbuf;
                byteBuf = ByteBuffer.wrap(newbuf);
                setByteOrder( byteBuf );
                count = newCount;
                pos = 0;
                for( int ii = 0; ii < dropCount; ++ii ) {
                    buf[ii] = bytes[ii];
                }
            }
            // filePointer moves back by the bytes put back, and lineCount by one.
            lineCurrentColumn = 0;
        
            // update the file-pointer
            filePointer -= byteCount;
            // update linecount
            --lineCount;

            // Removes lastLine and the '\n' that readLine appended, never going below 0.
            if( grabLinesBuffer != null ) {
                int newlen = grabLinesBuffer.length()-
                                 lastLine.length()-1;
                grabLinesBuffer.setLength( newlen >= 0 ? newlen : 0);
            }
        } else {
            // no line to put back
            throw new IOException( "no line to put back" );
        }
    }

    /**
     * Only the counters restart at 0; the buffer and stream position stay as they are.
     */
    protected final void resetFilePointer() {
        filePointer = 0;
        lineCount = 0;
    }

    public final long getFilePointer() {
        return filePointer;
    }
    
    public boolean isSeekable() {
        return (in instanceof SeekableInputStream ||   
                        in instanceof ByteArrayInputStream);
    }

    /**
     * With a SeekableInputStream or a mark-capable ByteArrayInputStream, the buffer is dropped and
     * the source is repositioned. A ByteArrayInputStream is reset to its mark and then skipped
     * forward by pos. lineCount comes from the caller, since it cannot be derived. Other streams
     * can only move forward by skipping, and a target before the current position throws.
     */
    public void seek( long pos, int lineCount ) throws IOException {
        if(in instanceof SeekableInputStream ||   
           ( in instanceof ByteArrayInputStream &&   
             in.markSupported() )) {
            // implements seek- or mark-reset
            if( pos != getFilePointer() ) {
                if( pos < 0  ||  pos >= count ) {
                    count = 0;
                    this.pos = 0;
                } else {
                    this.pos = (int)pos;
                }
                this.lineCount = lineCount;
                lineCurrentColumn = 0; 
                lastLinePointer = 0L;
                lastLine = null;
                lastLineByteCount = 0;
        
                filePointer = pos;
    
                if( in instanceof SeekableInputStream ) {
                    ((SeekableInputStream)in).seek(pos);
                } else if( in.markSupported() ) {
                    in.reset();
                    in.skip( pos );
                }
                count = 0;
                this.pos = 0;
            }
        } else {
            // skip may return fewer bytes than asked, so it is repeated until the target is
            // reached.
            long diff = pos - getFilePointer();
            if( diff > 0L ) {
                do {
                    skip(diff);
                    diff = pos - getFilePointer();
                } while( diff > 0 );
                this.lineCount = lineCount;
            } else if( diff < 0 ) {
                throw new IOException( "internal error: "+
                                                 "input stream is not seekable" );
            }
        }
    }

    public long length() throws IOException {
        if( in instanceof SeekableInputStream ) {
            return ((SeekableInputStream)in).length();
        } else {
            throw new IOException("input stream is not seekable");
        }
    }

    public final Encoding getEncoding() {
        return encoding;
    }

    /**
     * The byte order is applied to byteBuf and lineByteBuffer, big endian when the encoding gives
     * none. A null encoding leaves both orders as they are.
     */
    public final void setEncoding( Encoding encoding ) {
        this.encoding = encoding;
        if( encoding != null ) {
            ByteOrder order = encoding.order();
            if( order == null ) {
                order = ByteOrder.BIG_ENDIAN;
            }
            byteBuf.order(order);
            lineByteBuffer.order(order);
        }
    }

    public final void setEncoding( String encoding ) {
        setEncoding( Encoding.forName( encoding ) );
    }
    
    protected void setByteOrder( ByteBuffer byteBuffer ) {
        ByteOrder order = (encoding != null) ? encoding.order() : null;
        if (order == null) {
            order = ByteOrder.BIG_ENDIAN;
        }
        byteBuffer.order(order);
    }

    /**
     * Re-encodes lastLine and its first cutCharCount chars with the encoding name. When there is
     * no encoding or Java does not know the name, the platform default is used. Returns the bytes
     * after that prefix followed by the saved EOL bytes. For lastLine "abcdef", cut 2, one byte
     * per char and EOL "\r\n", the result is the 6 bytes of "cdef\r\n" and lastLine becomes
     * "cdef". cutCharCount must not exceed the length of lastLine.
     */
    private byte[] cutLastLine( int cutCharCount )
    {
    	Encoding enc = getEncoding();
        String encName = enc != null ? enc.name() : null;

        String cutString = lastLine.substring(0, cutCharCount);
        
        byte[] cutBytes, lineBytes;
        cutBytes = lineBytes = null;
        
        if( encName != null ) {
        	try {
            	cutBytes = cutString.getBytes(encName);
                lineBytes = lastLine.getBytes(encName);
        	} catch( UnsupportedEncodingException e ) {
        		encName = null;
        	}
        }
        
        if( encName == null ) {
        	cutBytes = cutString.getBytes();
            lineBytes = lastLine.getBytes();
        }
        
        byte[] resultBytes;
        if( lastEOLByteBuffer != null ) {
        	int eolByteNum = lastEOLByteBuffer.capacity();
        	resultBytes = new byte[lineBytes.length-cutBytes.length+eolByteNum];
        	System.arraycopy( lineBytes, cutBytes.length, resultBytes, 
        		             0, resultBytes.length-eolByteNum );
        	lastEOLByteBuffer.get( resultBytes, resultBytes.length-eolByteNum, eolByteNum );
        } else {
        	resultBytes = new byte[lineBytes.length-cutBytes.length];
        	System.arraycopy( lineBytes, cutBytes.length, resultBytes, 
        				     0, resultBytes.length );
        }
        
        lastLine = lastLine.substring( cutCharCount );
        
        return resultBytes;
    }
}
