/*
 * Builds exception objects that carry a cause: the two reflective factories look for a (String,
 * Throwable) constructor, while the IOException helper attaches the cause with initCause.
 * nextSetBit scans a BitSet bit by bit.
 */
package beldetia.marvin.util;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.BitSet;

public class JavaLangUtil {
    
    public static RuntimeException newRuntimeException(Throwable t) {
        return (RuntimeException)newThrowable(java.lang.RuntimeException.class, t);
    }
    
    public static IllegalArgumentException newIllegalArgumentException(Throwable t) {
        return (IllegalArgumentException)newThrowable(java.lang.IllegalArgumentException.class, t);
    }
    
    public static IOException newIOException(String msg, Throwable t) {
        IOException ex = new IOException(msg);
        ex.initCause(t);
        return ex;
    }
    
    
    /**
     * Prefers a (String, Throwable) constructor given t's message and t; if the class lacks it, a
     * String-only constructor is tried and the cause is dropped. When no constructor works, t's
     * stack trace is printed and the JVM exits with status 1, so no caller receives a result.
     */
    private static Throwable newThrowable(Class c, Throwable t) {
        Class[] types = new Class[]{String.class, Throwable.class};
        Constructor cons = null;
        try {
            cons = c.getConstructor(types);
        } catch(NoSuchMethodException ex) {
            try {
                cons = c.getConstructor(new Class[]{String.class});
                try {
                    return (Throwable)cons.newInstance(new Object[]{t.getMessage()});
                } catch(Exception ex1) {}
            } catch(NoSuchMethodException ex1) {}
            t.printStackTrace();
            System.exit(1);
        }
        try {
            return (Throwable)cons.newInstance(new Object[]{t.getMessage(), t});
        } catch(Exception ex) {
            t.printStackTrace();
            System.exit(1);
            return null;
        }
    }
    

    /*
     * Returns the index of the first set bit at or after pos, or -1 if there is none.
     */
    public static int nextSetBit(BitSet bs, int pos) { 
        // size() is the bit capacity rather than the highest set bit plus one, so the scan may
        // cross trailing clear bits before returning -1; a negative pos throws from get.
        int length = bs.size();
        for (int i = pos; i < length; i++) {
            if (bs.get(i)) return i;
        }
        return -1;
    }
    
    
}
