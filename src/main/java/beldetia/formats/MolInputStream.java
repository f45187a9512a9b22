package beldetia.formats;

import beldetia.formats.recognizer.RecognitionSubsystem;
import beldetia.marvin.io.PositionedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Buffered molecule input stream that recognizes the format of its content.
 * If no format hint is given, the beginning of the stream is examined for
 * known binary headers first, then the leading lines are passed to the
 * text format recognizers. The examined bytes remain readable afterwards.
 */
public class MolInputStream extends PositionedInputStream {
    private String filePath;
    private String fileFormat;

	/**
     * Constructor
     *
     * @param in the inner reader object
     * @throws IOException if something goes wrong
     */
    public MolInputStream(InputStream in) throws IOException {
        this(in, null, null, null);
    }

    /**
     * Constructor
     *
     * @param in the inner reader object
     * @param hintOfFormat hint of format (eg. "sdf", "smi" etc.)
     * @throws IOException if something goes wrong
     */
    public MolInputStream(InputStream in, String hintOfFormat) throws IOException {
        this(in, hintOfFormat, null, null);
    }

    /**
     * Constructor
     *
     * @param in the inner reader object
     * @param hintOfFormat hint of format (eg. "sdf", "smi" etc.)
     * @param hintOfEncoding hint of encoding
     * @throws IOException if something goes wrong
     */
    public MolInputStream(InputStream in, String hintOfFormat, String hintOfEncoding) throws IOException {
        this(in, hintOfFormat, hintOfEncoding, null);
    }

    /**
     * Constructor
     *
     * @param in the inner reader object
     * @param hintOfFormat hint of format (eg. "sdf", "smi" etc.)
     * @param hintOfEncoding hint of encoding
     * @param filePath absolute path to source file (if possible)
     * @throws IOException if something goes wrong
     */
	public MolInputStream(InputStream in, String hintOfFormat,
                          String hintOfEncoding, String filePath) throws IOException {
        // The hint is applied only after the superclass has filled the buffer, so binary sniffing
        // can look at the leading bytes directly.
        super(in, 8192, hintOfEncoding, 1024);
        if(hintOfFormat == null) {
            init(filePath);
        } else {
            String[] tok = MFileFormatUtil.splitFormatAndOptions(hintOfFormat);
            // A hint without options is reduced to its bare format name, for example "sdf:"
            // becomes "sdf"; a hint with options is kept whole.
            if(tok[1] == null || tok[1].length() == 0) {
                fileFormat = tok[0];
            } else {
                fileFormat = hintOfFormat;
            }
        }
        this.filePath = filePath;
    }

    private void init(String filePath) throws IOException {
        if(!tryToRecognizeBinaryFormat()) {
            initTextFormat(filePath);
        }
        // Runs after recognition, because text recognition may have enlarged buf to hold the bytes
        // it read.
        setDesiredBufferSize(buf.length);
    }

/* BINARY FORMATS */

    private boolean tryToRecognizeBinaryFormat() {
        // Gzip is recognized by its two magic bytes, but only when at least 22 bytes are buffered.
        if(count >= 0x16 && buf[0] == (byte) 0x1f && buf[1] == (byte) 0x8b) {
            fileFormat = "gzip";
            return true;
        } else if(count >= 0x4 && buf[0] == (byte) 0xac && buf[1] == (byte) 0xed) {
            fileFormat = "beldetia.struc.Molecule";
            return true;
        } else if(isVMNFormat()) {
            fileFormat = "vmn";
            return true;
        } else if(isHeaderedBinFormat(CDX_HEADER)) {
            fileFormat = "cdx";
            return true;
        } else if(isHeaderedBinFormat(SKC_HEADER)) {
            fileFormat = "skc";
            return true;
        }
        return false;
    }

    private static final byte[] CDX_HEADER = "VjCD0100".getBytes();
    private static final byte[] SKC_HEADER = new byte[] {
        (byte) 1, (byte) 3, (byte) 0, (byte) 4,
    };

    private boolean isHeaderedBinFormat(byte[] header) {
        if(count < header.length) {
            return false;
        }
        boolean isEqual = true;
        int i = 0;
        while(i < header.length && isEqual) {
            if(header[i] != buf[i]) {
                isEqual = false;
            }
            i++;
        }
        return isEqual;
    }

    private boolean isVMNFormat() {
        // The checks below read up to buf[136] (122 + 14), so 140 buffered bytes keep every index
        // inside the valid data.
        if(count < 140) {
            return false;
        }
        if((buf[118] == (byte) 1 ||
            buf[118] == (byte) 2 ||
            buf[118] == (byte) 3) && buf[119] == (byte) 0) {
            int s = 120; // normal
            // When the marker byte is 2, the fields that follow start two bytes later.
            if(buf[118] == (byte) 2) {
                s += 2; // spec
            }
            if((buf[s] == 'N' || buf[s] == 'Y') &&
               buf[s + 4] == (byte) 0 && buf[s + 5] == (byte) 0 &&
               buf[s + 13] == (byte) 0 && buf[s + 14] == (byte) 0) {
                return true;
            }
        }
        return false;
    }

/* TEXT FORMATS */

    private void initTextFormat(String filePath) throws IOException {
        int unitLength = 1;
        if(encoding != null) {
            unitLength = encoding.wordLength();
        }
        int ch = 0;
        int previousChar = 0;
        int slen = 20; /* number of leading bytes copied out */
        fileFormat = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RecognitionSubsystem rs = new RecognitionSubsystem();
        // Holds one character unit of the detected encoding, for example 2 bytes for a 16-bit
        // encoding; with no encoding it is a single byte.
        ByteBuffer bb = ByteBuffer.allocate(unitLength); // fill with 0
        setByteOrder(bb);
        byte[] cbuf = bb.array();
        int j, i = 0;
        // Every byte consumed here is copied into baos so that it can be pushed back into the
        // buffer afterwards.
        while((ch = bufincRead()) != -1) {
            baos.write(ch);
            cbuf[0] = (byte) (ch & 0xff);
            j = 1;
            while(j < unitLength) {
                ch = bufincRead();
                if(ch == -1) {
                    break;
                }
                baos.write(ch);
                cbuf[j++] = (byte) (ch & 0xff);
            }
            // A unit cut short at end of input is dropped and ends the scan.
            if(ch == -1) {
                break;
            }
            ch = getWord(bb, 0);
            if(ch == '\r' || ch == '\n') {
                // A CRLF or LFCR pair counts as one line break, so it does not produce an empty
                // line.
                if((previousChar == '\r' && ch == '\n') ||
                    (previousChar == '\n' && ch == '\r')) {
                    previousChar = 0;
                    continue;
                }
                // Recognition stops as soon as the subsystem needs no more lines.
                if(!processLine(rs, false)) {
                    break;
                }
            } else {
                // A second look for the gzip and serialized headers, here tested on the first two
                // characters rather than the raw buffer bytes.
                if(i == 1 && previousChar == 0x1f && ch == 0x8b) {
                    fileFormat = "gzip";
                    break;
                }
                if(i == 1 && previousChar == 0xac && ch == 0xed) {
                    fileFormat = "beldetia.struc.Molecule";
                    break;
                }
                // Doubles the line buffer once the next character would not fit, for example 64
                // bytes grow to 128, and keeps the bytes already stored.
                if(unitLength * lineCurrentColumn >= lineByteBuffer.array().length) {
                    int newlen = lineByteBuffer.array().length << 1;
                    byte[] nb = new byte[newlen];
                    System.arraycopy(lineByteBuffer.array(), 0,
                            nb, 0, unitLength * lineCurrentColumn);
                    lineByteBuffer = ByteBuffer.wrap(nb);
                    setByteOrder(lineByteBuffer);
                }
                setWord(lineByteBuffer, unitLength * lineCurrentColumn, ch);
                lineCurrentColumn++;
            }
            previousChar = ch;
            i++;
        }
        byte[] crbuf = baos.toByteArray();
        if(crbuf.length > slen) {
            char[] chri = new char[slen];
            for(int k = 0; k < chri.length; k++) {
                chri[k] = (char) (crbuf[k] & 0xff);
            }
        } else {
            char[] chri = new char[crbuf.length];
            for(int k = 0; k < chri.length; k++) {
                chri[k] = (char) (crbuf[k] & 0xff);
            }
        }
        // A last line that has no terminator still has to be processed; at end of input it is
        // flagged as eof.
        if(rs.getNumProcessedLines() == 0 || ch == -1) {
            processLine(rs, ch == -1);
        }
        if(fileFormat == null) {
            fileFormat = rs.getFormat(filePath);
        }
        // With empty input the format can only be guessed from the file path; if that fails too,
        // reading is refused.
        if(crbuf.length == 0) {
            fileFormat = MFileFormatUtil.getMostLikelyMolFormat(filePath);
            if(fileFormat == null) {
                throw new IOException("Cannot read empty molecule file");
            }
            return;
        }
        // put the bytes read so far back in front of the unread part of the buffer
        int len = buf.length;
        int unprocessed = count - pos;
        // allocating new buffer if it is necessary
        int newcount = crbuf.length + unprocessed;
        // The buffer length is doubled until the pushed-back bytes and the unread bytes fit
        // together.
        while(len < newcount) {
            len <<= 1;
        }
        if(len != buf.length) {
            buf = new byte[len];
        }
        // Copying the unread tail first matters. When buf is not reallocated it shifts the tail
        // forward, and the leading bytes are then written over the front.
        System.arraycopy(buf, pos, buf, crbuf.length, count - pos);
        System.arraycopy(crbuf, 0, buf, 0, crbuf.length);
        count = newcount;
        pos = 0;
        resetFilePointer();
    }

    private boolean processLine(RecognitionSubsystem rs, boolean eof)
            throws UnsupportedEncodingException, MolFormatException {
        String line;
        byte[] cbuf = lineByteBuffer.array();
        if(encoding != null) {
            // The byte length is the character count times the word length of the encoding.
            line = encoding.convert(cbuf, 0, encoding.wordLength() * lineCurrentColumn);
        } else {
            line = new String(cbuf, 0, lineCurrentColumn);
        }
        // Resets the column so the next line starts empty.
        lineCurrentColumn = 0;
        return rs.processLine(line, eof);
    }

    public String getFormat() {
        return fileFormat;
    }

    public void setFormat(String newFormat) {
        this.fileFormat = newFormat;
    }

    public String getPath() {
        return filePath;
    }
}
