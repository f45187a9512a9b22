package beldetia.jep.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Finds stored sub-expressions (e.g. the Chemical Terms of database columns) in an expression,
 * so that their stored values can be read instead of computed. Each found sub-expression is
 * replaced by <code>field('PREFIXk')</code>, where k counts the used sub-expressions in the order
 * of {@link #getUsedColumns()}; the value is then read from the molecule property PREFIXk.
 */
public class SubstitutionUtil {

    private String expression = null;
    private String[] subExpressions = new String[0];
    private String[] parts = null;     // expression split into text and substituted parts
    private int[] partIndex = null;    // -1 for text, the used-column position otherwise
    private int[] usedColumns = new int[0];

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setSubExpressions(String[] subExpressions) {
        this.subExpressions = subExpressions != null ? subExpressions : new String[0];
    }

    /**
     * Finds the sub-expressions in the expression, longer ones first, each only as a whole
     * (not as part of a longer name) and outside strings.
     */
    public void evaluate() {
        List<String> textParts = new ArrayList<String>();
        List<Integer> subOfPart = new ArrayList<Integer>();
        textParts.add(expression != null ? expression : "");
        subOfPart.add(Integer.valueOf(-1));

        Integer[] order = new Integer[subExpressions.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = Integer.valueOf(i);
        }
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return len(subExpressions[b.intValue()]) - len(subExpressions[a.intValue()]);
            }
        });

        for (int oi = 0; oi < order.length; oi++) {
            int col = order[oi].intValue();
            String sub = subExpressions[col] != null ? subExpressions[col].trim() : "";
            if (sub.length() == 0) {
                continue;
            }
            for (int p = 0; p < textParts.size(); p++) {
                if (subOfPart.get(p).intValue() != -1) {
                    continue;
                }
                String text = textParts.get(p);
                int k = find(text, sub);
                if (k >= 0) {
                    textParts.set(p, text.substring(0, k));
                    textParts.add(p + 1, sub);
                    subOfPart.add(p + 1, Integer.valueOf(col));
                    textParts.add(p + 2, text.substring(k + sub.length()));
                    subOfPart.add(p + 2, Integer.valueOf(-1));
                }
            }
        }

        List<Integer> used = new ArrayList<Integer>();
        partIndex = new int[textParts.size()];
        for (int p = 0; p < partIndex.length; p++) {
            int col = subOfPart.get(p).intValue();
            if (col == -1) {
                partIndex[p] = -1;
            } else {
                int k = used.indexOf(Integer.valueOf(col));
                if (k == -1) {
                    k = used.size();
                    used.add(Integer.valueOf(col));
                }
                partIndex[p] = k;
            }
        }
        parts = textParts.toArray(new String[textParts.size()]);
        usedColumns = new int[used.size()];
        for (int i = 0; i < usedColumns.length; i++) {
            usedColumns[i] = used.get(i).intValue();
        }
    }

    private static int len(String s) {
        return s != null ? s.trim().length() : 0;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    private static int find(String text, String sub) {
        int from = 0;
        while (true) {
            int k = text.indexOf(sub, from);
            if (k < 0) {
                return -1;
            }
            int end = k + sub.length();
            boolean wholeStart = k == 0 || !isNameChar(text.charAt(k - 1))
                || !isNameChar(sub.charAt(0));
            boolean wholeEnd = end == text.length() || !isNameChar(text.charAt(end))
                || !isNameChar(sub.charAt(sub.length() - 1));
            if (wholeStart && wholeEnd && !inString(text, k)) {
                return k;
            }
            from = k + 1;
        }
    }

    private static boolean inString(String text, int pos) {
        char quote = 0;
        for (int i = 0; i < pos; i++) {
            char c = text.charAt(i);
            if (quote == 0 && (c == '\'' || c == '"')) {
                quote = c;
            } else if (c == quote) {
                quote = 0;
            }
        }
        return quote != 0;
    }

    /**
     * @param prefix the property name prefix of the stored values
     * @return the expression with the found sub-expressions replaced, or <code>null</code> if
     * none was found
     */
    public String getModifiedExpression(String prefix) {
        if (parts == null || usedColumns.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int p = 0; p < parts.length; p++) {
            if (partIndex[p] == -1) {
                sb.append(parts[p]);
            } else {
                sb.append("field('").append(prefix).append(partIndex[p]).append("')");
            }
        }
        return sb.toString();
    }

    /**
     * @return the indices of the found sub-expressions, in the order of their property numbers
     */
    public int[] getUsedColumns() {
        return usedColumns;
    }
}
