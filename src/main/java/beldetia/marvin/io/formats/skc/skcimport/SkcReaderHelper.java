package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.marvin.io.formats.skc.utils.ChemUtil;
import beldetia.marvin.io.formats.skc.utils.Coordinate;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The helper class is specialized in reading different kind of information
 * types from a SKC (ISISDraw binary format) file.
 *
 */
public class SkcReaderHelper {

    private static final int PO_MINUS = -1;

    private static final int PO_VALUE = 1;

    private static final int PT_VALUE = 2;

    private static final int BASIC_BIT_VALUE = 5;

    private DataInputStream in;

    private int length;

    private long position = 0;

    private int currentParseStepLength;

    /**
     * absolute difference of the next parsed coordinate and the given one
     *
     * @param value
     *      the absolute source-point coordinate
     * @return the distance between the two coordinates
     */
    private int getWidthOrHight(final int value) {
        // The second corner is read right after the first, so the call order inside
        // parseRectangleData matters. The result is never negative: value 10 and next 4 give 6, as
        // do value 4 and next 10.
        final int temp = parseSingleCharacterData();
        return value > temp ? value - temp : temp - value;
    }

    /**
     * to find out the upcoming parse-datum is out of eight-bit length or not <br/>
     * this checking is used for the contrasts
     *
     * @param value
     *      the upcoming parse-datum
     * @return value == check_value -> true, otherwise -> false
     */
    private boolean isMaxByteValue(final int value) {
        // A first byte equal to this value is an escape that means a second byte follows.
        final int checkValue = ChemUtil.getMinContrastValue(BASIC_BIT_VALUE, PO_VALUE);
        return value == checkValue;
    }

    /**
     * to find out the real data-type value <br/>
     * because possible data-type value is out of eight-bit length
     *
     * @param value
     *      the data-type value to check
     * @return value == maximum contrast value -> -1, otherwise -> value
     */
    private int getAvailabelByteValue(final int value) {
        final int checkValue = ChemUtil.getMaxContrastValue(BASIC_BIT_VALUE);
        return value == checkValue ? PO_MINUS : value;
    }

    /**
     * reads the data-type value at the current parsing position
     *
     * <p>if the first byte marks an 'out of eight-bit' value, the real value is calculated as <br/>
     * value  = minimum contrast value of PT_VALUE
     *        + the value of the next byte.
     * </p>
     *
     * @return the real data-type value which is at the current parsing position
     */
    private int getDataTypeValue() {
        int value = parseByteTypeData();
        if (isMaxByteValue(value)) {
            // Escaped type: the base comes from ChemUtil and the following byte is added to it.
            value = ChemUtil.getMinContrastValue(BASIC_BIT_VALUE, PT_VALUE);
            value += parseByteTypeData();
        }

        // This runs on both the plain and the escaped value, so either one can map to PO_MINUS.
        value = getAvailabelByteValue(value);

        return value;
    }

    /**
     * to read the data-type and the length of the following data from stream
     *
     * @return the data-type
     */
    protected final int parseTypeOfData() {
        final int type = getDataTypeValue();
        // The length must be consumed right after the type, because skipSomeDataForParsing relies
        // on currentParseStepLength from this call.
        parseTotalLengthOfData();
        return type;
    }

    /**
     * to read the upcoming byte length datum from stream
     *
     * @return parsed value
     */
    protected final int parseByteTypeData() {
        return parseDigitalData(PO_VALUE);
    }

    /**
     * to read total length of actual data from stream everytime
     *
     * @return the total length of a special data
     */
    private int parseTotalLengthOfData() {
        // The stored 16-bit length is reduced by 2, so a stored 10 leaves 8 bytes for
        // skipSomeDataForParsing.
        currentParseStepLength = parseSingleCharacterData() - 2;
        return currentParseStepLength;
    }

    /**
     * to read a 16-bit value from the current place in stream
     *
     * @return parsed value
     */
    protected final int parseSingleCharacterData() {
        return parseDigitalData(PT_VALUE);
    }

    /**
     * to set the parsing position to the value <code>point</code>
     *
     * @param point
     *      the value of the parsing position
     */
    protected final void setParsePoint(final long point) {
        setPosition(point);
    }

    /**
     * returns the actual position of parsing
     *
     * @return the stored position
     */
    protected final long getParsePoint() {
        return getPosition();
    }

    /** to read a sinlge value from stream
     *
     * @param type
     *      the type of the value
     *
     * @return the value
     */
    private int parseDigitalData(final int type) {
        int res = 0;

        switch (type) {
        case PO_VALUE:
            res = read();
            break;

        case PT_VALUE:
            res = readInt16();
            break;

        default:
            break;
        }

        return res;
    }

    /**
     * to parse special type data in stream with the length of <code>length</code> <br/>
     * special type means in this case the data is from CalloutProperty type <br/>
     * it may have been truncated in stream <br/>
     * and size of the buffer containing the data in stream can be different
     *
     * @param length
     *      the REAL length of the parse datum in stream
     * @return String
     */
    protected final String parseCommentData(final int length) {
        // The leading byte is the buffer size in the stream, and the caller's length may differ
        // from it.
        String data = null;

        final int allLength = parseByteTypeData();
        // A buffer shorter than requested is read whole and nothing is skipped: length 10 with
        // buffer 8 reads 8 bytes.
        if (length > allLength) {
            data = parseBasicData(allLength);
        } else {
            // Otherwise one byte less than length is read and the rest of the buffer is skipped:
            // length 5 with buffer 8 reads 4 and skips 3.
            data = parseBasicData(length - 1);
            parseSkip(allLength - (length));
        }

        return data;
    }

    /**
     * to jump in the stream with <code>len</code> <br/>
     * to continue analyzation from another point later
     *
     * @param len
     *      amount of that jumped data
     */
    protected final void parseSkip(final int len) {
        // A zero or negative length moves neither the stream nor the position.
        if (len > 0) {
            seek(len);
        }
    }

    /**
     * to judge the end of the reading file
     *
     * @return true -> end, false -> not
     */
    protected final boolean isParseFileEnd() {
        // The end is found by comparing the counted position with the size cached on the first
        // call, not by stream EOF.
        return getPosition() >= getLength();
    }

    /**
     * to store the color information from stream
     *
     * @return Color
     */
    protected final Color parseColorData() {
        // Java evaluates arguments left to right, so the bytes are taken in red, green, blue
        // order.
        final Color color = new Color(parseByteTypeData(), parseByteTypeData(), parseByteTypeData());
        return color;
    }

    /**
     * the ISISDraw bracket-object has a 4-bites long field in CScribbleBracketObjProperty
     * which stores the information of the bracket-color -> StoreBracketColorProperty
     *
     * @return the stored color
     */
    protected final Color parseBracketColor() {
        final Color sharp = Color.black;
        // The components are read in red, green, blue order, the same as parseColorData.
        final Color color = new Color(parseByteTypeData(), parseByteTypeData(), parseByteTypeData());
        // the fourth byte of the field is read but not used
        parseByteTypeData();

        return color;
    }

    /**
     * to store String from stream
     *
     * @return String
     */
    protected final String parseStringData() {
        final String temp = parseBasicData(parseByteTypeData());
        return temp;
    }

    /**
     * previously read out amount of data (<code>currentParseStepLength</code>) declared -> jumped over
     */
    protected final void skipSomeDataForParsing() {
        // This uses the length from the most recent parseTypeOfData call.
        parseSkip(currentParseStepLength);
    }

    /**
     * 16-bit precise value
     *
     * @return value
     */
    protected final int prase16HData() {
        final int data = parseSingleCharacterData();
        return data;
    }

    /**
     * 32-bit precise value
     *
     * @return value
     */
    protected final int parseLongTypeData() {
        final int data = readInt32();
        return data;
    }

    /**
     * 4 bites
     *
     * @return double
     */
    protected final double praseFloatTypeData() {
        final double data = readSingle();
        return data;
    }

    /**
     * to store coord data from stream refer to format pattern: COORD
     *
     * @return Coordinate
     */
    protected final Coordinate parseCoordinateData() {
        final double xc = praseFloatTypeData();
        final double yc = praseFloatTypeData();
        return new Coordinate(xc, yc);
    }

    /**
     * to store array of coords data from stream refer to format pattern
     *
     * @return Coordinate[]
     */
    protected final Coordinate[] getGraphicsPoint3dsArray() {
        parseByteTypeData();
        parseByteTypeData();
        // Of the four header bytes, only the third is used; it is the point count, so the count is
        // 0 to 255.
        final int size = parseByteTypeData();
        parseByteTypeData();

        final Coordinate[] result = new Coordinate[size];

        for (int i = 0; i < size; i++) {
            // Each point takes two 16-bit values, which is 4 bytes.
            final Coordinate point = new Coordinate(parseCoordinateTypeData());
            result[i] = point;
        }

        return result;
    }

    /**
     * <b>16 precise!</b> <br/>
     * to store coords data from stream refer to format pattern: COORDTYPE
     *
     * @return Coordinate
     */
    protected final Coordinate parseCoordinateTypeData() {
        // Both coordinates are unsigned 16-bit values from 0 to 65535 and are not sign-extended.
        final int xc = parseSingleCharacterData();
        final int yc = parseSingleCharacterData();
        return new Coordinate(xc, yc);
    }

    /**
     * to store many byte from stream the length of them refer to parameter
     *
     * @param len
     *      length of the parse data
     * @return byte[]
     */
    protected final byte[] parseByteArrayData(final int len) {
        final byte[] bytes = new byte[len];
        read(bytes, 0, len);
        return bytes;
    }

    /**
     * to store a certain length String from stream
     *
     * @param len
     *      length of the parse String in stream
     * @return String
     */
    private String parseBasicData(final int len) {
        final byte[] atomLabel = new byte[len];
        read(atomLabel, 0, len);
        final String result = new String(atomLabel);
        return result;
    }

    /**
     * to read rectangle (8 bytes) data from stream refer to format pattern: RECT
     */
    protected final Rectangle parseRectangleData() {
        // The rectangle keeps the first corner as its origin even when the second corner is
        // smaller.
        final int x1 = parseSingleCharacterData();
        final int y1 = parseSingleCharacterData();
        final int width = getWidthOrHight(x1);
        final int hight = getWidthOrHight(y1);
        final Rectangle rect = new Rectangle(x1, y1, width, hight);
        return rect;
    }

    /**
     * to create private instance from DataInputStream streamed from outside
     *
     * @param inputStream
     *               the stream of a SKC type file
     */
    protected final void parseInitialization(final DataInputStream inputStream) {
        // The position counter and the cached length are not reset here, so a reused helper keeps
        // the old values.
        this.in = inputStream;
    }

    /**
     * to read one byte from the stream
     *
     * @return the byte read
     */
    private int read() {

        int b = 0;

        // DataInputStream exposes no offset, so every read path has to advance this counter
        // itself.
        position++;

        try {
            b = in.read();

        } catch (final IOException e) {
            throw new RuntimeException("Can't read the file." + "\n" + e.getMessage());
        }

        return b;
    }

    /**
     * to read the stream with the size...
     */
    private int getLength() {

        // A zero length is treated as not yet known, so an empty stream asks available() again on
        // every call.
        if (length == 0) {

            try {
                length = in.available();
            } catch (final IOException e) {
                throw new RuntimeException("Can't read the file." + "\n" + e.getMessage());
            }
        }

        return length;
    }

    /**
     * to read from the stream
     *
     * @param target
     *               to that structure we have to store
     * @param start
     *               offset position
     * @param len
     *               the length of the read data
     */
    private void read(final byte[] target, final int start, final int len) {

        try {
            // The position moves by len even when fewer bytes arrive or an IOException is
            // swallowed.
            position += len;
            in.read(target, start, len);
        } catch (final IOException e) {
            //do nothing
        }

    }

    /**
     * Returns the current offset in this file.
     *
     * @return the offset from the beginning of the file, in bytes,
     *         at which the next read occurs.
     */
    private long getPosition() {

        return position;
    }

    /**
     * to read two bytes as one little-endian 16-bit value
     *
     * @return a short value
     */
    private int readInt16() {

        final int f1 = read();
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        final int f2 = read() << 8;

        return f1 | f2;
    }

    /**
     * to skip from the current position
     *
     * @param offset
     *               the number of bytes to skip
     */
    private void seek(final int offset) {

        try {
            // The counter moves by the requested offset, not by the number of bytes skipBytes
            // reports.
            position += offset;
            in.skipBytes(offset);
        } catch (final IOException e) {
            //do nothing
        }
    }

    /**
     * reads a 32-bit float
     *
     * @return double the float value read
     */
    private double readSingle() {

        // The four little-endian bytes are reinterpreted as IEEE 754 single-precision bits, then
        // widened to double.
        final float f = Float.intBitsToFloat(readInt32());

        return f;

    }

    /**
     * to set the current stream page position
     */
    private void setPosition(final long position) {
        // Only the counter changes; the underlying stream is not repositioned.
        this.position = position;
    }

    /**
     * to read four bytes as one little-endian 32-bit integer
     *
     * @return signed int
     */
    private int readInt32() {

        int result = 0;
        // Java evaluates the operands left to right and << binds tighter than |, so the first byte
        // is the lowest. The bytes 01 00 00 80 give a negative int.
        result = read() | read() << 8 | read() << 16 | read() << 24;
        return result;
    }

}
