/*
 * Text conversion helpers: stripping a prefix from table names, round-tripping byte arrays through
 * tab-separated decimal strings, splitting and joining delimited lists, and reading structure-type
 * and index-subtype options from CxOptions. Structure-type names are parsed by InteropOptions.
 */
package beldetia.jchem.interop.core;

import beldetia.util.CxOptions;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class InteropUtil {

	/**
	 * Reused by every mdDataStringToBytes call and reset at the start of each one, so bytes from
	 * an earlier call never reach a result.
	 */
	private static ByteArrayOutputStream mdFpTmpBuffer = new ByteArrayOutputStream();

	private InteropUtil() {
	}

	public static String getTableBaseName(String tableName) {
		// Only the first dot counts, so "a.b.c" yields "b.c".
		int dotPos = tableName.indexOf('.');
		if (dotPos != -1)
			return tableName.substring(dotPos + 1);

		return tableName;
	}

	public static String mdByteArrayToString(byte[] bytes) {
		StringBuffer sbuffer = new StringBuffer();
		for (int i = 0; i < bytes.length; ++i) {
			byte b = bytes[i];
			// Each byte becomes its signed decimal followed by a tab, so {-1, 5} gives "-1\t5\t",
			// trailing tab included; an empty array gives an empty string.
			sbuffer.append(Byte.toString(b)).append('\t');
		}

		return sbuffer.toString();
	}

	public static byte[] mdDataStringToBytes(String mdFpString) {
		mdFpTmpBuffer.reset();
		// StringTokenizer skips empty tokens, so the trailing tab from mdByteArrayToString adds
		// nothing; a token outside -128..127 throws NumberFormatException.
		StringTokenizer fpTokenizer = new StringTokenizer(mdFpString, "\t");
		while (fpTokenizer.hasMoreTokens()) {
			String byteString = fpTokenizer.nextToken();
			byte b = Byte.parseByte(byteString);
			mdFpTmpBuffer.write(b);
		}

		return mdFpTmpBuffer.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		byte[] bytes = new byte[255];
		for (int i = 0; i < 255; ++i) {
			// Values 128..254 wrap to negative bytes, which tests the signed round trip.
			bytes[i] = (byte) i;
		}

		String tmp = mdByteArrayToString(bytes);
		byte[] result = mdDataStringToBytes(tmp);

		System.err.println(result);

		for (int i = 0; i < result.length; ++i) {
			if (result.length != bytes.length) {
				throw new Exception("result.length=" + result.length
						+ ", byte.length=" + bytes.length);
			}

			if (result[i] != bytes[i]) {
				throw new Exception("result[" + i + "]=" + result[i]
						+ ", but bytes[" + i + "]=" + bytes[i]);
			}
		}

		System.err.println("OK");
	}

	public static String[] parseStringList(String str, String separator) {
		if (str == null) {
			return null;
		}

		List strList = new ArrayList();

		// Each character of separator is a delimiter and runs of them collapse, so "a,,b" with ","
		// gives {"a","b"}; a string of only separators returns null, as a null input does.
		StringTokenizer tokenizer = new StringTokenizer(str, separator);

		while (tokenizer.hasMoreTokens()) {
			strList.add(tokenizer.nextToken());
		}

		if (strList.size() == 0) {
			return null;
		}

		return (String[]) strList.toArray(new String[strList.size()]);
	}

	public static String flattenStringArrays(String[][] sa) {
		if (sa == null) {
			return "null";
		}

		// Rows are joined with ';' and items with ',', so {{"a","b"},null} gives "a,b;null".
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < sa.length; ++i) {
			if (i > 0) {
				b.append(";");
			}

			String[] strings = sa[i];
			if (strings == null) {
				b.append("null");
			} else {
				for (int j = 0; j < strings.length; ++j) {
					if (j > 0) {
						b.append(",");
					}
					String string = strings[j];
					b.append(string);
				}
			}
		}

		return b.toString();
	}

	public static String flattenStringArray(String[] sa) {
		if (sa == null) {
			return "null";
		}

		StringBuffer b = new StringBuffer();
		for (int j = 0; j < sa.length; ++j) {
			if (j > 0) {
				b.append(",");
			}
			String string = sa[j];
			b.append(string);
		}

		return b.toString();
	}

	public static int[] parseIntList(String str, String separator) {
		if (str == null) {
			return null;
		}

		List intList = new ArrayList();

		StringTokenizer tokenizer = new StringTokenizer(str, separator);

		while (tokenizer.hasMoreTokens()) {
			intList.add(tokenizer.nextToken());
		}

		// Unlike parseStringList, no tokens gives an empty array, not null; tokens are not
		// trimmed, so " 1" makes parseInt throw.
		int[] intArray = new int[intList.size()];

		for (int ix = 0; ix < intList.size(); ++ix) {
			intArray[ix] = (Integer.parseInt((String) intList.get(ix)));
		}

		return intArray;
	}

	public static int getStructureType(CxOptions cxOptions, boolean remove) {
		if (cxOptions == null)
			return 0;

		String tableTypeString = cxOptions.getStringValue("structureType");
		if (tableTypeString == null)
			return 0;

		// Removal happens before parsing, so an unknown name is removed and still throws
		// IllegalArgumentException.
		if (remove)
			cxOptions.removeOption("structureType");

		return InteropOptions.tableTypeStringToInt(tableTypeString);
	}

	
	public static int getIdxSubType(CxOptions cxOptions) {
		if (cxOptions == null)
			return 0;
	
		String idxSubTypeString = cxOptions.getStringValue("idxSubType");
		if (idxSubTypeString == null)
			return 0;
	
		// fingerprint subtype
		if (idxSubTypeString.equalsIgnoreCase("fp"))
			return 1;
	
		return 0;
	}
}
