/*
 * Describes a character encoding by canonical name, word length, byte order, an optional byte
 * order mark and a fallback name for data without that mark, and decodes byte ranges into Strings
 * through the platform charsets. The static initializer fills a registry keyed by canonical name
 * and then resolves DEFAULT; forName consults that registry before building a fresh instance.
 * recognize guesses an encoding from raw bytes: a mark check first, then, if DEFAULT cannot read
 * the data, a fixed list of candidates scored by test or test16, which walk the bytes with the
 * nested Recognizer tables. Instances also write and read a compact byte layout through
 * Externalizable.
 */
package beldetia.marvin.io;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Instances are immutable after construction apart from readExternal, and the registered constants
 * are shared by every caller of forName.
 */
public final class Encoding implements Externalizable  {

    /**
     * Set once in the static block from the platform default charset; it may be a registered
     * instance with a recognizer or a fresh one without.
     */
    public static final Encoding DEFAULT;

    /**
     * Bit flags combined into the int returned by test and test16; T_FAIL means the bytes could
     * not be read as this encoding.
     */
    private static final int T_FAIL = 0x01;

    /**
     * Set when an accepted byte or unit lies outside the ASCII tables.
     */
    private static final int T_NONASCII = 0x02;

    /**
     * Set when at least one multi-byte sequence (or, in test16, enough ASCII-shaped units in this
     * byte order) was matched.
     */
    private static final int T_MULTIBYTE = 0x04;

    /**
     * Maps the canonical encoding name to instance of Encoding.
     */
    private static final Map NAME_ENCODING_MAP = new TreeMap();

    /**
     * Range spec format: space-separated tokens, each a hex byte or an inclusive hex range, so
     * "20-7e" marks singleAllowed[0x20] through singleAllowed[0x7e].
     */
    private static final String ASCII = "09 0a 0d 20-7e";

    /**
     * In sequence specs commas separate byte positions, so "00,20-7e" is a two-byte sequence whose
     * first byte is 0x00 and whose second lies in 0x20..0x7e.
     */
    private static final String UTF16BE_ASCII = "00,09 00,0a 00,0d 00,20-7e";

    private static final String UTF16LE_ASCII = "09,00 0a,00 0d,00 20-7e,00";

    private static final Recognizer ASCII_RECOGNIZER = new Recognizer(ASCII);

    /**
     * An empty single-byte spec allows no byte alone, so next returns either a matched sequence
     * length or 0, never 1.
     */
    private static final Recognizer UTF16BE_ASCII_RECOGNIZER = new Recognizer("", UTF16BE_ASCII);

    private static final Recognizer UTF16LE_ASCII_RECOGNIZER = new Recognizer("", UTF16LE_ASCII);

    /**
     * Shared by every ISO-8859 entry that has no table of its own.
     */
    private static final Recognizer ISO8859_RECOGNIZER = new Recognizer(ASCII + " a0-ff");

    /**
     * Each sequence lists a lead-byte range followed by continuation bytes in 80-bf; a match makes
     * test set T_MULTIBYTE.
     */
    private static final Encoding UTF8 = new Encoding(
            "UTF-8",
            1,
            null,
            new byte[]{(byte)0xef,(byte)0xbb,(byte)0xbf},
            null,
            new Recognizer(ASCII, "c2-df,80-bf e0-ef,80-bf,80-bf f0-f7,80-bf,80-bf,80-bf f8-fb,80-bf,80-bf,80-bf,80-bf fc-fd,80-bf,80-bf,80-bf,80-bf,80-bf"));

    private static final Encoding ISO8859_1 = new Encoding("ISO-8859-1", 1, null, null, null, ISO8859_RECOGNIZER);

    private static final Encoding ISO8859_2 = new Encoding("ISO-8859-2", 1, null, null, null, ISO8859_RECOGNIZER);

    /**
     * Uses its own table, which starts at 01, so byte 00 is not accepted alone.
     */
    private static final Encoding ISO8859_3 = new Encoding("ISO-8859-3", 1, null, null, null, new Recognizer("01-7f a0-a4 a6-ad af-bd bf-c2 c4-cf d1-e2 e4-ef f1-ff"));

    private static final Encoding ISO8859_4 = new Encoding("ISO-8859-4", 1, null, null, null, ISO8859_RECOGNIZER);

    private static final Encoding ISO8859_5 = new Encoding("ISO-8859-5", 1, null, null, null, ISO8859_RECOGNIZER);

    private static final Encoding ISO8859_6 = new Encoding("ISO-8859-6", 1, null, null, null, new Recognizer("01-7f a0 a4 ac ad bb bf c1-da e0-f2"));

    private static final Encoding ISO8859_7 = new Encoding("ISO-8859-7", 1, null, null, null, new Recognizer("01-7f a0-ad af-d1 d3-f2"));

    private static final Encoding ISO8859_8 = new Encoding("ISO-8859-8", 1, null, null, null, new Recognizer("01-7f a0 a2-be df-fa fd fe"));

    private static final Encoding ISO8859_9 = new Encoding("ISO-8859-9", 1, null, null, null, ISO8859_RECOGNIZER);

    private static final Encoding ISO8859_10 = new Encoding("ISO-8859-10", 1, null, null,null,ISO8859_RECOGNIZER);

    private static final Encoding ISO8859_11 = new Encoding("ISO-8859-11", 1, null, null,null,new Recognizer("01-7f a0-da df-fb"));

    private static final Encoding ISO8859_12 = new Encoding("ISO-8859-12", 1, null, null,null,ISO8859_RECOGNIZER);

    private static final Encoding ISO8859_13 = new Encoding("ISO-8859-13", 1, null, null,null,ISO8859_RECOGNIZER);

    private static final Encoding ISO8859_14 = new Encoding("ISO-8859-14", 1, null, null,null,ISO8859_RECOGNIZER);

    private static final Encoding ISO8859_15 = new Encoding("ISO-8859-15", 1, null, null,null,ISO8859_RECOGNIZER);

    private static final Encoding ISO8859_16 = new Encoding("ISO-8859-16", 1, null, null,null,ISO8859_RECOGNIZER);

    /**
     * The windows-125x tables are consulted by recognize only when one of them is DEFAULT, or for
     * windows-1252 as the last candidate.
     */
    private static final Encoding WINDOWS1250 = new Encoding("windows-1250", 1, null, null,null,
            new Recognizer(ASCII + " 80 82 84-87 89-8f 91-97 99-ff"));

    private static final Encoding WINDOWS1251 = new Encoding("windows-1251", 1, null, null,null,
            new Recognizer(ASCII + " 80-97 99-ff"));

    private static final Encoding WINDOWS1252 = new Encoding("windows-1252", 1, null, null,null,
            new Recognizer(ASCII + " 80 82-8c 8e 91-9c 9e-ff"));

    private static final Encoding WINDOWS1253 = new Encoding("windows-1253", 1, null, null,null, new Recognizer(ASCII +" 80 82-87 89 8b 91-97 99 9b " +
            "a0-a9 ab-d1 d3-fe"));

    private static final Encoding WINDOWS1254 = new Encoding("windows-1254", 1, null, null,null,new Recognizer(ASCII + " 80 82-8c 91-9c 9f-ff"));

    private static final Encoding WINDOWS1255 = new Encoding("windows-1255", 1, null, null,null,new Recognizer(ASCII + " 80 82-89 8b 91-99 9b a0-c9 cb-d8 e0-fa fd fe"));

    private static final Encoding WINDOWS1256 = new Encoding("windows-1256", 1, null, null,null,new Recognizer(ASCII + " 80-ff"));

    private static final Encoding WINDOWS1257 = new Encoding("windows-1257", 1, null, null,null,new Recognizer(ASCII + " 80 82 84-87 89 8b 8d-8f 91-97 99 9b 9d 9e a0 a2-a4 a6-ff"));

    private static final Encoding WINDOWS1258 = new Encoding("windows-1258", 1, null, null,null,new Recognizer(ASCII + " 80 82-89 8b 8c 91-99 9b 9c 9f-ff"));

    /**
     * EUC-JP and Shift_JIS recognizers are tried in recognize after UTF-8 and both UTF-16
     * variants.
     */
    private static final Encoding EUC_JP = new Encoding("EUC-JP", 1, null, null,null,new Recognizer(ASCII,
            "a1-fe,a1-fe 8e,a1-df 8f,a1-fe,a1-fe"));

    private static final Encoding Shift_JIS = new Encoding("Shift_JIS", 1, null, null,null,new Recognizer(ASCII,
            "81-9f,40-7e 81-9f,80-fc e0-ef,40-7e e0-ef,80-fc"));

    /**
     * ASCII-shaped pairs come first in the list so they win over the general two-byte range; lead
     * bytes d8-db are not in any two-byte entry, so they only match as a four-byte surrogate pair.
     */
    private static final Encoding UTF16BE = new Encoding(
            "UTF-16BE",
            2,
            java.nio.ByteOrder.BIG_ENDIAN,
            null,
            null, new Recognizer("",UTF16BE_ASCII + " 01-d7,00-ff dc-fd,00-ff fe,00-fe d8-db,00-ff,dc-df,00-ff"));

    /**
     * Not registered and has no recognizer; only recognizeByBOM returns it, and convert falls back
     * to UTF-16BE when the remaining data does not start with the mark.
     */
    private static final Encoding UTF16BE_WITH_BOM = new Encoding(
            "UTF-16",
            2,
            java.nio.ByteOrder.BIG_ENDIAN,
            new byte[]{(byte)0xfe,(byte)0xff}, "UTF-16BE", null);

    private static final Encoding UTF16LE = new Encoding(
            "UTF-16LE",
            2,
            java.nio.ByteOrder.LITTLE_ENDIAN,
            null,
            null,
            new Recognizer("",UTF16LE_ASCII + " 00-ff,01-d7 00-ff,dc-fd 00-fe,fe 00-ff,d8-db,00-ff,dc-df"));

    private static final Encoding UTF16LE_WITH_BOM = new Encoding(
            "UTF-16",
            2,
            java.nio.ByteOrder.LITTLE_ENDIAN,
            new byte[]{(byte)0xff,(byte)0xfe}, "UTF-16LE", null);

    /**
     * Registered but without recognizer or mark, so recognize never tests it.
     */
    private static final Encoding UTF32BE = new Encoding(
            "UTF-32BE",
            4,
            java.nio.ByteOrder.BIG_ENDIAN);

    private static final Encoding UTF32BE_WITH_BOM = new Encoding(
            "UTF-32",
            4,
            java.nio.ByteOrder.BIG_ENDIAN,
            new byte[]{(byte)0x00,(byte)0x00,(byte)0xfe,(byte)0xff}, "UTF-32BE", null);

    private static final Encoding UTF32LE = new Encoding(
            "UTF-32LE",
            4,
            java.nio.ByteOrder.LITTLE_ENDIAN);

    private static final Encoding UTF32LE_WITH_BOM = new Encoding(
            "UTF-32",
            4,
            java.nio.ByteOrder.LITTLE_ENDIAN,
            new byte[]{(byte)0xff,(byte)0xfe,(byte)0x00,(byte)0x00}, "UTF-32LE", null);



    /**
     * The canonical name of this encoding.
     */
    private String theName;

    /**
     * The length of words in bytes.
     */
    private int theWordLength;

    /**
     * Null for single-byte encodings and for the UTF-16 and UTF-32 instances that forName builds.
     */
    private java.nio.ByteOrder theByteOrder;

    /**
     * Byte Order Mark bytes that specify this encoding.
     */
    private byte[] byteOrderMark;

    /**
     * If it is non null, it is the encoding used for data that does not
     * start with the Byte Order Mark; data with the mark is decoded with
     * the encoding of this instance.
     */
    private String noBOMencoding;
    /**
     * Null for the mark variants, UTF-32 and every instance built through the public constructor,
     * forName or read; test and test16 require it to be non-null.
     */
    private Recognizer recognizer;

    static {
        // Static initializers run in textual order, so the map and all constants above already
        // exist here; registration must precede the DEFAULT lookup because forName reads the map.
        registerEncoding(UTF8);
        registerEncoding(ISO8859_1);
        registerEncoding(ISO8859_2);
        registerEncoding(ISO8859_3);
        registerEncoding(ISO8859_4);
        registerEncoding(ISO8859_5);
        registerEncoding(ISO8859_6);
        registerEncoding(ISO8859_7);
        registerEncoding(ISO8859_8);
        registerEncoding(ISO8859_9);
        registerEncoding(ISO8859_10);
        registerEncoding(ISO8859_11);
        registerEncoding(ISO8859_12);
        registerEncoding(ISO8859_13);
        registerEncoding(ISO8859_14);
        registerEncoding(ISO8859_15);
        registerEncoding(ISO8859_16);
        registerEncoding(WINDOWS1250);
        registerEncoding(WINDOWS1251);
        registerEncoding(WINDOWS1252);
        registerEncoding(WINDOWS1253);
        registerEncoding(WINDOWS1254);
        registerEncoding(WINDOWS1255);
        registerEncoding(WINDOWS1256);
        registerEncoding(WINDOWS1257);
        registerEncoding(WINDOWS1258);
        registerEncoding(UTF16BE);
        registerEncoding(UTF16LE);
        registerEncoding(UTF32BE);
        registerEncoding(UTF32LE);

        // DEFAULT needs to be initialized
        String name = null;
        try {
            // Calls Charset.defaultCharset reflectively; any Throwable is swallowed and leaves
            // name null for the fallback below.
            name = ((Charset)Charset.class.getMethod("defaultCharset",(Class<?>[]) null).invoke(null,(Object[]) null)).name();
        } catch (Throwable t) {
        }
        if (name == null) {
            try {
                // If the property is absent name stays null, and forName returns null for a null
                // name.
                name = System.getProperty("file.encoding");
            } catch (SecurityException se) {
                name = "UTF-8";
            }
        }
        try {
            // canonicalName inside forName throws for unknown or malformed names; these become
            // RuntimeExceptions, which abort class initialization.
            DEFAULT = forName(name);
        } catch (UnsupportedCharsetException uce) {
            throw new RuntimeException("The default system encoding \""+name+"\" is unsupported");
        } catch (IllegalCharsetNameException ichne) {
            throw new RuntimeException("The default system encoding name \""+name+"\" is illegal");
        }
    }



    /**
     * Builds an instance with no mark, no fallback name and no recognizer, as used by forName and
     * read.
     */
    public Encoding(String name, int wordLength, java.nio.ByteOrder byteOrder) {
        this(name, wordLength, byteOrder, null, null, null);
    }

    /**
     * The mark array is copied so later changes by the caller do not reach this instance; name
     * must not be null.
     */
    private Encoding(String name, int wordLength, java.nio.ByteOrder byteOrder, byte[] byteOrderMark, String noBOMencoding, Recognizer recognizer) {
        if (name == null) {
            throw new NullPointerException("null Encoding name specified");
        }
        this.theName = name;
        this.theWordLength = wordLength;
        this.theByteOrder = byteOrder;

        if (byteOrderMark != null) {
            this.byteOrderMark = new byte[byteOrderMark.length];
            System.arraycopy(byteOrderMark, 0, this.byteOrderMark, 0, byteOrderMark.length);
        } else {
            this.byteOrderMark = null;
        }
        this.noBOMencoding = noBOMencoding;
        this.recognizer = recognizer;
    }

    /**
     * Factory method to get an Encoding instance with the given
     * name.
     *
     * @param name the name of the encoding.
     *
     * @return the registered Encoding instance or a new one,
     *         null if the name is null or empty.
     */
    public static Encoding forName(String name) {
        // Null or empty names give null; other names go through Charset.forName, so unsupported or
        // malformed names throw instead of returning null.
        if ((name == null) || (name.length() == 0)) {
            return null;
        }
            // A canonical name lets aliases share an entry, e.g. "latin1" canonicalizes to
            // "ISO-8859-1" and returns the registered ISO8859_1.
            String cname = canonicalName(name);
            Encoding r = (Encoding)NAME_ENCODING_MAP.get(cname);
            if (r != null) {
                return r;
            }
            // Unregistered names get a fresh instance on every call with a null byte order: width
            // 2 for UTF-16, 4 for UTF-32, otherwise 1.
            if (cname.equals("UTF-16")) {
				return new Encoding(cname, 2, null);
			}
            if (cname.equals("UTF-32")) {
				return new Encoding(cname, 4, null);
			}
			return new Encoding(cname, 1, null);
    }

    /**
     * Guesses the encoding of a byte array.
     *
     * @return the Encoding instance the best matches the array passed
     *         to this method or null if no encoding was recognized or
     *         the default encoding can read the array.
     */
    public static Encoding recognize(byte[] bArray, int start, int length) {
        // A mark wins before any content analysis.
        Encoding rc = recognizeByBOM(bArray, start, length);
        if (rc != null) {
			return rc;
		}

        // To avoid string convert errors for non-ASCII strings.
        if (DEFAULT.recognizer == null) {
			return null;
		}
        // Data DEFAULT can read without failure gets null, meaning the caller keeps the default.
        if ((DEFAULT.test(bArray, start, length) & T_FAIL) == 0) {
			return null;
		}

        // A candidate is taken only when it saw a multi-byte match and no failure. Example: bytes
        // 41 c3 a9 give u=1 for 41, then c3 a9 matches c2-df,80-bf with u=2, so rc is 6, masked
        // with 5 gives 4, and UTF-8 is returned.
        if ((Encoding.UTF8.test(bArray, start, length) & (T_MULTIBYTE|T_FAIL)) == T_MULTIBYTE) {
			return Encoding.UTF8;
		}
        // test16 is used for UTF-16 because it scores units by which byte order the ASCII-shaped
        // pairs follow.
        if ((Encoding.UTF16BE.test16(bArray, start, length) & (T_MULTIBYTE|T_FAIL)) == T_MULTIBYTE) {
			return Encoding.UTF16BE;
		}
        if ((Encoding.UTF16LE.test16(bArray, start, length) & (T_MULTIBYTE|T_FAIL)) == T_MULTIBYTE) {
			return Encoding.UTF16LE;
		}
        if ((Encoding.EUC_JP.test(bArray, start, length) & (T_MULTIBYTE|T_FAIL)) == T_MULTIBYTE) {
			return Encoding.EUC_JP;
		}
        if ((Encoding.Shift_JIS.test(bArray, start, length) & (T_MULTIBYTE|T_FAIL)) == T_MULTIBYTE) {
			return Encoding.Shift_JIS;
		}
        // Single-byte candidates only need a non-ASCII byte and no failure; ISO-8859-1 rejects
        // bytes 80-9f, so data like 41 93 41 fails there and falls through to windows-1252, which
        // accepts 0x93.
        if ((Encoding.ISO8859_1.test(bArray, start, length) & (T_NONASCII|T_FAIL)) == T_NONASCII) {
			return Encoding.ISO8859_1;
		}
        if ((Encoding.WINDOWS1252.test(bArray, start, length) & (T_NONASCII|T_FAIL)) == T_NONASCII) {
			return Encoding.WINDOWS1252;
		}

        return null;
    }

    /**
     * Test if array has a Byte Order mark for any of the UTF-based encodings.
     * We assume that we have candidate array.
     */
    public static Encoding recognizeByBOM(byte[] bArray, int start, int length) {
        // Only instances that carry a mark may be checked here, since bomMatches reads
        // byteOrderMark without a null check.
        if (UTF8.bomMatches(bArray, start, length)) {
			return UTF8;
		}
        if (UTF16BE_WITH_BOM.bomMatches(bArray, start, length)) {
			return UTF16BE_WITH_BOM;
		}
        if (UTF16LE_WITH_BOM.bomMatches(bArray, start, length)) {
			return UTF16LE_WITH_BOM;
		}
        if (UTF32BE_WITH_BOM.bomMatches(bArray, start, length)) {
			return UTF32BE_WITH_BOM;
		}
        if (UTF32LE_WITH_BOM.bomMatches(bArray, start, length)) {
			return UTF32LE_WITH_BOM;
		}
        return null;
    }

    /**
     * Returns the canonical name of this encoding like "ISO-8859-1".
     *
     * @return the canonical name of this encoding.
     */
    public String name() {
        return theName;
    }

    /**
     * Returns the length of a character in bytes.
     *
     * @return the word length in bytes.
     */
    public int wordLength() {
        return theWordLength;
    }

    /**
     * Returns the byte order for this Encoding.
     *
     * @return the byte order.
     */
    public java.nio.ByteOrder order() {
        return theByteOrder;
    }

    /**
     * Decodes with the platform charset named by theName, or by the fallback name; unknown names
     * make the String constructor throw UnsupportedEncodingException.
     */
    public String convert(byte[] bArray, int start, int length) throws UnsupportedEncodingException {
        String noBOM = noBOMencoding;
        if (byteOrderMark != null) {
            // Mark bytes are skipped only when decoding starts at index 0 and the first byte
            // equals the mark's first byte.
            if ((start == 0) && (length >= byteOrderMark.length) && (bArray[0] == byteOrderMark[0])) {
                 for (int i = 0; (i  < byteOrderMark.length) && (i < bArray.length); ++i) {
                     if (bArray[i] == byteOrderMark[i]) {
						start++;
						length--;
					}
                 }
            }
        }
        // Example for UTF16BE_WITH_BOM: fe ff 00 41 skips to start 2, length 2; 00 41 does not
        // start with the mark, so it is decoded as UTF-16BE to "A".
        if ((noBOM != null) && !bomMatches(bArray, start, length))
            return new String(bArray, start, length, noBOM);
        return new String(bArray, start, length, theName);
    }

    /**
     * Test if array has  BOM
     * We assume that we have candidate array.
     */
    private boolean bomMatches(byte[] bArray, int start, int length) {
        // Returns false when fewer than bom.length bytes remain; the caller must keep start plus
        // length within the array.
        byte[] bom = this.byteOrderMark;
        if (bom.length <= length) {
            for(int i = 0; i < bom.length; i++) {
                if (bArray[start + i] != bom[i]) {
					return false;
				}
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the string representation of this encoding.
     *
     * @return the string representation of this encoding.
     */
    public String toString() {
        return theName;
    }

    /**
     * Comparation of two Encoding instances.
     *
     * @param enc the Encoding to compare this to.
     *
     * @return true if this Encoding is equivalent to the
     *         passed Encoding, false otherwise.
     */
    public boolean equals(Encoding enc) {
        // The mark, fallback name and recognizer are ignored, so two instances with the same name,
        // width and order are equal; enc must not be null.
        return theName.equals(enc.theName) &&
               theWordLength == enc.theWordLength &&
               theByteOrder == enc.theByteOrder;
    }

    /**
     * Comparation of this object to another Object.
     *
     * @param obj the Object to compare this Encoding to.
     *
     * @return true if this Encoding is equivalent to the passed object,
     *         false otherwise.
     */
    public boolean equals(Object obj) {
        // instanceof is false for null, so null compares unequal without reaching the overload.
        return obj instanceof Encoding && equals((Encoding) obj);
    }

    /**
     * Charset.forName throws for unsupported or malformed names; null or empty gives null.
     */
    public static String canonicalName(String name) {
		if (name != null && name.length() != 0) {
			return java.nio.charset.Charset.forName(name).name();
		} else {
			return null;
		}
	}

    // ----------------------------- externalization ----------------------------
    public void writeExternal(ObjectOutput out) throws IOException {
		// Layout: UTF name; a flags byte with the word length in the low 5 bits, 0x20 marking that
		// the fields below follow, 0x40 for little-endian, 0x80 for big-endian; a mark length and
		// its bytes; then a byte whose bit 0x01 announces a UTF fallback name. Example:
		// UTF16LE_WITH_BOM writes "UTF-16", 0x62, 2, ff fe, 1, "UTF-16LE".
		out.writeUTF(theName);
        // Word lengths above 31 lose their high bits here.
        int b = (wordLength() & 0x1f) | 0x20; // length, bv=1
        if (theByteOrder == java.nio.ByteOrder.LITTLE_ENDIAN)        b |= 0x40;
        else if (theByteOrder == java.nio.ByteOrder.BIG_ENDIAN)      b |= 0x80;
		out.writeByte((byte)b);

		if (byteOrderMark == null) {
			out.writeByte(0);
        } else {
			// writeByte keeps the low 8 bits, and the reader masks with 0xff, so lengths up to 255
			// survive.
			out.writeByte(byteOrderMark.length);
			for (int i = 0; i < byteOrderMark.length; ++i) {
				out.writeByte(byteOrderMark[i]);
			}
		}

        int v = 0;
		if (noBOMencoding != null) {
            v |= 0x01;
        }
		out.writeByte((byte)v);

        if ((v & 0x01) != 0) {
			out.writeUTF(noBOMencoding);
		}
    }

    public void readExternal(ObjectInput in) throws IOException {
		// read theName
		theName = in.readUTF();
        // readByte is signed, but the masks below only keep bits within the low byte.
        int b = in.readByte();
        int v2 = b & 0xc0;
        theByteOrder = (v2 == 0x40 ? java.nio.ByteOrder.LITTLE_ENDIAN
            : (v2 == 0x80 ? java.nio.ByteOrder.BIG_ENDIAN : null));

        theWordLength = b & 0x1f;

		// writeExternal always sets 0x20; without it the mark and fallback name keep their
		// previous values.
		if ((b & 0x20) == 0) {
			return;
		}

		int bytecnt = in.readByte()&0xff;
		if (bytecnt == 0) {
			byteOrderMark = null;
        } else {
			byteOrderMark = new byte[bytecnt];
			for (int i = 0; i < bytecnt; ++i) {
				byteOrderMark[i] = in.readByte();
			}
		}

		// The recognizer is not part of the layout, so a read instance stays without one.
		int t = (int)in.readByte();
		if ((t & 0x01) != 0) {
			noBOMencoding = in.readUTF();
		} else {
			noBOMencoding = null;
		}
	}

    /**
     * The placeholder name and width are overwritten by readExternal; the result is a new object,
     * not the registered instance.
     */
    public static Encoding read(ObjectInput in) throws IOException {
		Encoding c = new Encoding("", 0, null);
		c.readExternal(in);
		return c;
	}
	// ---------------------------------------------------------------------

    /**
     * Registers an encoding under its name.
     */
    private static void registerEncoding(Encoding enc) {
        // TreeMap keys are case-sensitive, so lookups must use the canonical name as forName does;
        // a second entry with the same name replaces the first.
        NAME_ENCODING_MAP.put(enc.name(), enc);
    }

    /**
     * Walks the range one match at a time: u is the length recognizer.next accepted at i, a lone
     * byte outside the ASCII table sets T_NONASCII, and a longer match sets both T_NONASCII and
     * T_MULTIBYTE.
     */
    private int test(byte[] bArray, int start, int length) {
        int rc = 0;
        int i = start;
        while (i < start + length) {
            int u = recognizer.next(bArray, i, start + length);
            if (u == 0) {
                // An unmatched position within the last theWordLength bytes ends the walk without
                // T_FAIL, so a sequence cut off at the end is tolerated; earlier ones fail at
                // once.
                if (i < start + length - theWordLength) {
					return rc | T_FAIL;
				} else {
					break;
				}
            } else if (u == 1) {
				if (!ASCII_RECOGNIZER.isAllowedByte(bArray[i]&0xff)) {
					rc |= T_NONASCII;
				}
			} else if (u > 1) {
				rc |= T_NONASCII | T_MULTIBYTE;
			}

			i += u;
        }

        return rc;
    }

    /**
     * Counts units in a, ASCII-shaped little-endian units in le and big-endian ones in be, then
     * decides by this instance's byte order.
     */
    private int test16(byte[] bArray, int start, int length) {
        int rc = 0;
        int i = start;
        int le = 0;
        int be = 0;
        int a = 0;
        while (i < start + length) {
            int u = recognizer.next(bArray, i, start + length);
            if (u == 0) {
                if (i < start + length - theWordLength) {
                    return rc | T_FAIL;
                } else {
					break;
				}
            } else if (u == 1) {
				// The UTF-16 recognizers allow no single bytes, so a length of 1 is treated as
				// failure.
				rc |= T_FAIL;
			} else if (u > 1) {
				// Comparing with u keeps four-byte surrogate pairs from counting as ASCII, since
				// the ASCII tables only match two bytes.
				if (UTF16LE_ASCII_RECOGNIZER.next(bArray, i, start + length) == u) {
					le++;
				} else if (UTF16BE_ASCII_RECOGNIZER.next(bArray, i, start + length) == u) {
					be++;
				} else {
					rc |= T_NONASCII;
				}
			}

			i += u;
            ++a;
        }

        if (order() == java.nio.ByteOrder.BIG_ENDIAN) {
            // Needs more than twice as many units of this order as of the other and more than a/32
            // of them. Example: ten units 00 41 give be=10, le=0, a=10, so T_MULTIBYTE is set and,
            // since be equals a, T_NONASCII is not.
            if ((be > 2 * le) && (be > a/32))	{
                rc |= T_MULTIBYTE;
                if (be < a) {
					rc |= T_NONASCII;
				}
            } else {
				rc |= T_FAIL;
			}
        } else if (order() == java.nio.ByteOrder.LITTLE_ENDIAN) {
            if ((le > 2 * be) && (le > a/32))	{
                rc |= T_MULTIBYTE;
                if (le < a) {
					rc |= T_NONASCII;
				}
            } else {
				rc |= T_FAIL;
			}
        } else {
			// A null byte order cannot be scored and always fails.
			rc |= T_FAIL;
		}

        return rc;
    }

    /**
     * Holds a 256-entry table of bytes allowed alone and an ordered list of sequences whose
     * positions each have their own 256-entry table.
     */
    private static class Recognizer {
        boolean[] singleAllowed = new boolean[256];
        boolean[][][] sequenceAllowed = null;

        /**
         * With an empty sequence spec sequenceAllowed becomes a zero-length array, so next skips
         * straight to the single-byte table.
         */
        Recognizer(String singleAllowedBytes) {
            this(singleAllowedBytes, "");
        }

        Recognizer(String singleAllowedBytes, String byteSequences) {
            StringTokenizer st = new StringTokenizer(singleAllowedBytes, " ");
            while (st.hasMoreTokens()) {
                parseRange(st.nextToken(), singleAllowed);
            }
            StringTokenizer seqSt = new StringTokenizer(byteSequences, " ");
            int seqNum = seqSt.countTokens();
            sequenceAllowed = new boolean[seqNum][][];
            for (int i = 0; i < seqNum; ++i) {
                // Each space-separated token is one sequence; its comma-separated parts become its
                // positions in order.
                StringTokenizer elementTok = new StringTokenizer(seqSt.nextToken(), ",");
                int elementNum = elementTok.countTokens();
                sequenceAllowed[i] = new boolean[elementNum][256];
                for (int j = 0; j < elementNum; ++j) {
                    parseRange(elementTok.nextToken(), sequenceAllowed[i][j]);
                }
            }
        }

        /**
         * Hex bounds are inclusive; bad hex throws NumberFormatException and values past ff index
         * outside the table, both during class initialization; a range whose start exceeds its end
         * marks nothing.
         */
        private static void parseRange(String s, boolean[] arr) {
            int rangeIndex = s.indexOf('-');
            if (rangeIndex >= 0) {
                int start = Integer.parseInt(s.substring(0, rangeIndex), 16);
                int end = Integer.parseInt(s.substring(rangeIndex + 1), 16);
                for (int i = start; i <= end; ++i) {
                    arr[i] = true;
                }
            } else {
                int i = Integer.parseInt(s, 16);
                arr[i] = true;
            }
        }

        /**
         * b must be 0..255, which callers ensure by masking with 0xff.
         */
        public boolean isAllowedByte(int b) {
            return singleAllowed[b];
        }

        /**
         * Returns the length of the first listed sequence matching at start, since sequences are
         * tried before single bytes. Failing that, it returns 1 if the byte is allowed alone, else
         * 0. Earlier sequences win, so their order matters when patterns overlap. A sequence cut
         * off by the end of the data (end) does not match.
         */
        public int next(byte[] byteArr, int start, int end) {
            if (sequenceAllowed != null) {
                for (int i = 0; i < sequenceAllowed.length; ++i) {
                    boolean take = true;
                    for (int j = 0; (j < sequenceAllowed[i].length) && take; ++j) {
                        // The end check comes before the read, so a sequence cut off by end fails
                        // instead of reading beyond the range.
                        if (start + j >= end || !sequenceAllowed[i][j][byteArr[start + j] & 0xff]) {
							take = false;
						}
                    }
                    if (take) {
						return sequenceAllowed[i].length;
					}
                }
            }
            // start must be below end, which the callers' loop conditions ensure. Example: a lone
            // trailing c3 in UTF-8 fails its sequence here, is not allowed alone, and returns 0.
            int b = byteArr[start] & 0xff;
            return singleAllowed[b] ? 1 : 0;
        }
    }

}
