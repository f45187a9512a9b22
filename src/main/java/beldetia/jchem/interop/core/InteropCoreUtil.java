/*
 * Static helpers that turn a throwable's stack trace into text, rethrow it unchecked, and build
 * plain number formatters.
 */
package beldetia.jchem.interop.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Locale;

public class InteropCoreUtil {
	private InteropCoreUtil() {
	}

	public static String getStackTrace(Throwable throwable) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);

		return writer.toString();
	}

	/**
	 * Only the trace text survives, as the message; the throwable itself is not attached as cause.
	 */
	public static void throwRtWithStackTrace(Throwable throwable) {
		throw new RuntimeException(getStackTrace(throwable));
	}

	public static NumberFormat getNumberFormat() {
		// A new instance per call: NumberFormat is not thread-safe.
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		// With no grouping and up to 30 fraction digits, 1234.5 prints as "1234.5", not "1,234.5".
		nf.setMaximumFractionDigits(30);
		nf.setGroupingUsed(false);

		return nf;
	}
}
