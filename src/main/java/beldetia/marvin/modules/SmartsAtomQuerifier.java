package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

/**
 * Checks the SMARTS query string of an atom: the callback with the query string (and the
 * atom) returns the string to store, without surrounding white space, or an
 * {@link IllegalArgumentException} describing a syntax error (unbalanced brackets or
 * parentheses, a character that no SMARTS atom primitive uses, an empty primitive between
 * logical operators). "setMarvinCompMode" with a Boolean sets whether implicit hydrogen
 * primitives are read in the Marvin compatible way (kept for the callers; the check is the
 * same).
 */
public class SmartsAtomQuerifier extends MarvinModule implements CallbackIface {

    private static final String ALLOWED = "#@*&,;!+-:$()[]=~/\\.0123456789"
        + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private boolean marvinCompMode = true;

    public SmartsAtomQuerifier() {
    }

    public Object modfunc(Object sth) {
        return sth instanceof String ? callback((String) sth, null) : null;
    }

    public Object callback(String command, Object arg) {
        if ("setMarvinCompMode".equals(command)) {
            marvinCompMode = Boolean.TRUE.equals(arg);
            return null;
        }
        String q = command == null ? "" : command.trim();
        String err = check(q);
        if (err != null) return new IllegalArgumentException("Invalid atom query \"" + q + "\": " + err);
        return q;
    }

    private static String check(String q) {
        int bracket = 0;
        int paren = 0;
        char prev = ';';
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (ALLOWED.indexOf(c) < 0) return "unexpected character '" + c + "'";
            if (c == '[') bracket++;
            if (c == ']' && --bracket < 0) return "unbalanced ']'";
            if (c == '(') paren++;
            if (c == ')' && --paren < 0) return "unbalanced ')'";
            if ((c == '&' || c == ',' || c == ';') && (prev == '&' || prev == ',' || prev == ';' || prev == '!')) {
                return "empty primitive before '" + c + "'";
            }
            prev = c;
        }
        if (bracket != 0) return "unbalanced '['";
        if (paren != 0) return "unbalanced '('";
        if (q.length() > 0 && (prev == '&' || prev == ',' || prev == ';' || prev == '!')) {
            return "missing primitive at the end";
        }
        return null;
    }
}
