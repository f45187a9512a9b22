/*
 * Parses a SMARTS atom expression by recursive descent. The whole reader is read into a string,
 * trimmed, and one pair of enclosing brackets is removed. Then lowAnd (';') calls or (','), which
 * calls highAnd ('&' or adjacency), which calls not ('!'), which calls primitive. All levels share
 * the string s and the cursor pos, and each level advances pos past what it consumes. A level that
 * finds no operator returns its child node as is, so one-operand AND or OR nodes are never made.
 * The atomSeen flag decides whether a lone 'H' is an atom or a hydrogen count.
 */
package beldetia.marvin.modules.smarts;

import java.io.IOException;
import java.io.Reader;

/**
 * Parses a SMARTS atom expression (the inside of a bracket atom, with or without the
 * brackets) into a tree of {@link SimpleNode}s. Precedence, from the lowest: ';' (AND),
 * ',' (OR), '&' or adjacency (AND), '!' (NOT).
 */
public class SmartsAtomTreeParser implements SmartsAtomTreeParserTreeConstants {

    /**
     * Two-letter symbols are tried before one-letter ones. Otherwise "Br" would be read as atom B
     * followed by the 'r' leaf.
     */
    private static final String[] TWO_LETTER = {
        "He", "Li", "Be", "Ne", "Na", "Mg", "Al", "Si", "Cl", "Ar", "Ca", "Sc", "Ti", "Cr", "Mn",
        "Fe", "Co", "Ni", "Cu", "Zn", "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Zr", "Nb",
        "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn", "Sb", "Te", "Xe", "Cs", "Ba", "La",
        "Ce", "Pr", "Nd", "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu", "Hf",
        "Ta", "Re", "Os", "Ir", "Pt", "Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra",
        "Ac", "Th", "Pa", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm", "Md", "No", "Lr"};
    private static final String[] AROMATIC_TWO = {"se", "as", "te"};
    private static final String ONE_LETTER = "BCNOFPSIKVWYU";
    private static final String AROMATIC_ONE = "bcnops";

    private final Reader reader;
    private String s;
    private int pos;
    /**
     * Set by the first element, '#n' or '*' primitive and not reset during one parse. So in "C,H"
     * the H is a hydrogen count, not hydrogen.
     */
    private boolean atomSeen;

    public SmartsAtomTreeParser(Reader reader) {
        this.reader = reader;
    }

    /** Parses the whole input. */
    public SimpleNode parseSmartsAtomExpression() throws ParseException {
        StringBuilder sb = new StringBuilder();
        try {
            int c;
            while ((c = reader.read()) >= 0) sb.append((char) c);
        } catch (IOException e) {
            throw new ParseException("Cannot read the expression: " + e.getMessage());
        }
        // Both brackets must be present to be stripped. Input "[C" keeps its '[', which then fails
        // as an unknown primitive.
        s = sb.toString().trim();
        if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
        pos = 0;
        atomSeen = false;
        // Covers input such as "[]" or whitespace only.
        if (s.length() == 0) throw new ParseException("Empty atom expression");
        SimpleNode n = lowAnd();
        // Parsing stops at a ')' or ']' it cannot place. Input "C)" therefore fails here at
        // position 1.
        if (pos < s.length()) throw new ParseException("Unexpected '" + s.charAt(pos) + "' at " + pos + " in " + s);
        return n;
    }

    private boolean at(char c) {
        return pos < s.length() && s.charAt(pos) == c;
    }

    /**
     * Lowest precedence. "C,N;H1" gives AND(OR(atom C, atom N), leaf "H1").
     */
    private SimpleNode lowAnd() throws ParseException {
        SimpleNode first = or();
        if (!at(';')) return first;
        SimpleNode n = new SimpleNode(JJTAND, null);
        n.add(first);
        while (at(';')) {
            pos++;
            n.add(or());
        }
        return n;
    }

    private SimpleNode or() throws ParseException {
        SimpleNode first = highAnd();
        if (!at(',')) return first;
        SimpleNode n = new SimpleNode(JJTOR, null);
        n.add(first);
        while (at(',')) {
            pos++;
            n.add(highAnd());
        }
        return n;
    }

    /**
     * Any character other than ';', ',', ']' or ')' starts an implicit AND operand. So "CH2"
     * parses as AND(atom C, leaf "H2").
     */
    private boolean startsPrimitive() {
        return pos < s.length() && ";,]".indexOf(s.charAt(pos)) < 0 && s.charAt(pos) != ')';
    }

    private SimpleNode highAnd() throws ParseException {
        SimpleNode first = not();
        if (!(at('&') || startsPrimitive())) return first;
        SimpleNode n = new SimpleNode(JJTAND, null);
        n.add(first);
        while (at('&') || startsPrimitive()) {
            // The '&' is optional, because adjacent primitives are also joined.
            if (at('&')) pos++;
            n.add(not());
        }
        return n;
    }

    /**
     * Recurses so that "!!C" nests two NOT nodes around atom C.
     */
    private SimpleNode not() throws ParseException {
        if (at('!')) {
            pos++;
            SimpleNode n = new SimpleNode(JJTNOT, null);
            n.add(not());
            return n;
        }
        return primitive();
    }

    /**
     * Returns an empty string and leaves pos unchanged when no digit follows.
     */
    private String digits() {
        int b = pos;
        while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
        return s.substring(b, pos);
    }

    private SimpleNode primitive() throws ParseException {
        if (pos >= s.length()) throw new ParseException("Missing primitive at the end of " + s);
        char c = s.charAt(pos);
        int b = pos;
        // depth counts parentheses from the '(' after '$', and the loop stops at the matching ')'.
        // "$(C(O)N)" stores "C(O)N" and moves pos past the final ')'.
        if (c == '$') {
            if (pos + 1 >= s.length() || s.charAt(pos + 1) != '(') throw new ParseException("'(' expected after '$' in " + s);
            int depth = 0;
            int i = pos + 1;
            for (; i < s.length(); i++) {
                if (s.charAt(i) == '(') depth++;
                if (s.charAt(i) == ')' && --depth == 0) break;
            }
            // The loop ran to the end without finding the matching ')'.
            if (i >= s.length()) throw new ParseException("Unbalanced recursive SMARTS in " + s);
            String inner = s.substring(pos + 2, i);
            pos = i + 1;
            return new SimpleNode(JJTRECURSIVE, inner);
        }
        if (c == '@') {
            pos++;
            if (at('@')) pos++;
            if (at('?')) pos++;
            // chirality class and number, such as @TH1 or @SP2
            String cls = symbolAt(pos, 2);
            // The class letters are consumed only if a digit follows them. "@TH1" yields "@TH1",
            // while in "@TH" the letters stay unread.
            if (("TH".equals(cls) || "AL".equals(cls) || "SP".equals(cls) || "TB".equals(cls)
                    || "OH".equals(cls)) && pos + 2 < s.length() && Character.isDigit(s.charAt(pos + 2))) {
                pos += 2;
                digits();
            }
            return new SimpleNode(JJTCHIRALITY, s.substring(b, pos));
        }
        if (c == ':') {
            pos++;
            String d = digits();
            if (d.length() == 0) throw new ParseException("Map number expected in " + s);
            return new SimpleNode(JJTMAP, d);
        }
        // A leading bare number, such as the 13 of "[13C]", becomes a leaf holding just the
        // digits.
        if (Character.isDigit(c)) {
            return new SimpleNode(JJTLEAF, digits());
        }
        if (c == '+' || c == '-') {
            pos++;
            // A repeated sign such as "+++" is consumed whole. Otherwise an optional count
            // follows, as in "+2". The leaf value is the text as written.
            if (at(c)) {
                while (at(c)) pos++;
            } else {
                digits();
            }
            return new SimpleNode(JJTLEAF, s.substring(b, pos));
        }
        if (c == '#') {
            pos++;
            String d = digits();
            if (d.length() == 0) throw new ParseException("Atomic number expected after '#' in " + s);
            atomSeen = true;
            return new SimpleNode(JJTATOM, "#" + d);
        }
        if (c == '*') {
            pos++;
            atomSeen = true;
            return new SimpleNode(JJTATOM, "*");
        }
        // A lone 'H' is an atom only before any atom primitive, when no digit follows it, and when
        // it does not begin He, Hf, Hg or Ho. In "[2H]" this gives AND(leaf "2", atom "H").
        if (c == 'H' && !atomSeen && !(pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))
                && !symbolAt(pos, 2).equals("He") && !symbolAt(pos, 2).equals("Hf")
                && !symbolAt(pos, 2).equals("Hg") && !symbolAt(pos, 2).equals("Ho")) {
            pos++;
            atomSeen = true;
            return new SimpleNode(JJTATOM, "H");
        }
        String sym = symbol();
        if (sym != null) {
            atomSeen = true;
            return new SimpleNode(JJTATOM, sym);
        }
        // Reached only when no element symbol matched. The letter and any digits after it form the
        // leaf, for example "X3", "R" or "a".
        if ("DhHvXxRrAa".indexOf(c) >= 0) {
            pos++;
            digits();
            return new SimpleNode(JJTLEAF, s.substring(b, pos));
        }
        throw new ParseException("Unknown primitive '" + c + "' at " + pos + " in " + s);
    }

    /**
     * Returns "" when fewer than len characters remain, so comparisons fail instead of throwing.
     */
    private String symbolAt(int p, int len) {
        return p + len <= s.length() ? s.substring(p, p + len) : "";
    }

    /** An element symbol at the position (consumed), or null. */
    private String symbol() {
        String two = symbolAt(pos, 2);
        for (String t : TWO_LETTER) {
            if (t.equals(two)) {
                pos += 2;
                return t;
            }
        }
        for (String t : AROMATIC_TWO) {
            if (t.equals(two)) {
                pos += 2;
                return t;
            }
        }
        // pos is in range here, because primitive has already checked that pos is below the
        // length.
        char c = s.charAt(pos);
        if (ONE_LETTER.indexOf(c) >= 0 || AROMATIC_ONE.indexOf(c) >= 0) {
            pos++;
            return String.valueOf(c);
        }
        return null;
    }
}
