package beldetia.marvin.io.formats.name.util;

/**
 * Utility class for storing data in a simple XOR-permutated format.
 */
public class NamingDataLoader {

	private static final byte key[] = {'X', 'X'};

	public static String write(String in) {
		StringBuilder out = new StringBuilder(in.length());
		char inChars[] = in.toCharArray();
		int keyIndex = 0;
		for (int i = 0; i < inChars.length; i++) {
			char inChar = inChars[i];
			// The index advances before use, so the first character uses key[1], the next key[0],
			// and so on in turn.
			keyIndex = (keyIndex + 1) % key.length;
			char outChar = (char) (inChar ^ key[keyIndex]);
			//Some characters cannot be mapped for technical reasons.
			if (inChar == '\n' || inChar == '\r' || outChar == '\n' || outChar == '\r') {
				outChar = inChar;
			}
			out.append(outChar);
		}
		return out.toString();
	}

	public static String read(String in) {
		// Decoding is the same transform as encoding, because the XOR step is its own inverse.
		return write(in);
	}
}
