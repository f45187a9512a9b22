package beldetia.util.concurrent.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * Static utility class for working with Java logging.
 */
public class LogUtil {

    private LogUtil() {}

    /**
     * Returns the logger named after the given class.
     */
    public static Logger getLogger(Class c) {
        return Logger.getLogger(c.getName());
    }

    /**
     * Returns the stack trace of the given throwable as a string.
     */
    public static String stackTrace(Throwable t) {
        StringWriter sl = new StringWriter();
        t.printStackTrace(new PrintWriter(sl));
        return sl.toString();
    }

    /**
     * Returns null when t has no cause; otherwise the deepest cause's message, or its class name
     * when that message is null.
     */
    public static String getInnermostMessage(Throwable t) {
        Throwable innerMost = null;
        Throwable inner = t.getCause();
        while (inner!=null) {
            innerMost = inner;
            inner = inner.getCause();
        }
        return innerMost==null ? null : (innerMost.getMessage()==null ? innerMost.getClass().getName() : innerMost.getMessage());
    }
}
