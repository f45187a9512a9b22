package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;

public class TextUtils {
	
	/**
	 * Splits on character separator. Unlike String.split, the separator
	 * is not a regular expression and trailing empty tokens are kept.
	 */
	public static String[] split(String text, char separator) {
		ArrayList<String> result = new ArrayList<String>();
		int textLength = text.length();
		int tokenStart = 0;
		int i = 0;
		while (true) {
			while (i < textLength && text.charAt(i) != separator) {
				i++;
			}
			// Every separator ends a token, even at the end of the text. An empty text gives one
			// empty token, and "a,,b," gives "a", "", "b", "".
			result.add(text.substring(tokenStart, i));
			if (i == textLength) {
				return result.toArray(new String[result.size()]);
			}
			i++;
			tokenStart = i;
		}
	}

}
