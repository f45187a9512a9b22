/*
 * Picks a text form from the runtime type of a result; arrays and collections recurse element by
 * element with the same number format, so nested values are formatted alike.
 */
package beldetia.jep;

import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;

/**
 * Text form of Chemical Terms results: numbers in the given format, booleans as true/false,
 * molecules as SMILES (SMARTS for queries), lists and arrays comma separated.
 */
public class EvaluatorUtils {

    private EvaluatorUtils() {
    }

    public static String toString(Object obj) {
        // 340 is the largest fraction-digit count DecimalFormat keeps, so doubles are not rounded;
        // with grouping off, 12345.5 prints as "12345.5", though the decimal separator follows the
        // default locale.
        DecimalFormat df = new DecimalFormat();
        df.setGroupingUsed(false);
        df.setMaximumFractionDigits(340);
        return toString(obj, df);
    }

    public static String toString(Object obj, int digits) {
        DecimalFormat df = new DecimalFormat();
        df.setGroupingUsed(false);
        df.setMaximumFractionDigits(digits);
        return toString(obj, df);
    }

    public static String toString(Object obj, DecimalFormat format) {
        if (obj == null) {
            return "";
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue() ? "true" : "false";
        }
        if (obj instanceof Double || obj instanceof Float) {
            double d = ((Number) obj).doubleValue();
            // NaN and infinities bypass the format and print as "NaN", "Infinity" or "-Infinity".
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return String.valueOf(d);
            }
            return format.format(d);
        }
        if (obj instanceof Number) {
            // Other numbers are truncated to long before formatting, e.g. Integer 7 gives "7".
            return format.format(((Number) obj).longValue());
        }
        if (obj instanceof Molecule) {
            Molecule mol = (Molecule) obj;
            return mol.toFormat(mol.isQuery() ? "smarts" : "smiles");
        }
        // A double[] {1.5, 2} gives "1.5, 2"; an empty array or collection gives "".
        StringBuilder sb = new StringBuilder();
        if (obj instanceof double[]) {
            double[] a = (double[]) obj;
            for (int i = 0; i < a.length; i++) {
                append(sb, toString(new Double(a[i]), format));
            }
            return sb.toString();
        }
        if (obj instanceof int[]) {
            int[] a = (int[]) obj;
            for (int i = 0; i < a.length; i++) {
                append(sb, toString(Integer.valueOf(a[i]), format));
            }
            return sb.toString();
        }
        if (obj instanceof boolean[]) {
            boolean[] a = (boolean[]) obj;
            for (int i = 0; i < a.length; i++) {
                append(sb, a[i] ? "true" : "false");
            }
            return sb.toString();
        }
        if (obj instanceof Object[]) {
            Object[] a = (Object[]) obj;
            for (int i = 0; i < a.length; i++) {
                append(sb, toString(a[i], format));
            }
            return sb.toString();
        }
        if (obj instanceof Collection) {
            for (Iterator it = ((Collection) obj).iterator(); it.hasNext();) {
                append(sb, toString(it.next(), format));
            }
            return sb.toString();
        }
        return obj.toString();
    }

    /**
     * The separator goes in only before the second and later items, so no leading or trailing ", "
     * appears.
     */
    private static void append(StringBuilder sb, String s) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(s);
    }
}
