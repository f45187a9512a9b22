package beldetia.sss.search;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * SMARTS bond expressions of query bonds. Primitives: '-' single, '=' double, '#' triple,
 * ':' aromatic, '~' any, '@' ring bond, '/' and '\' directional single bonds; operators in
 * decreasing precedence: '!' not, '&amp;' (or juxtaposition) and, ',' or, ';' and.
 */
class SmartsBondMatcher {

    private SmartsBondMatcher() {
    }

    /**
     * Collects the SMARTS expression of every query bond into s.smartsBondQueries, indexed by
     * bond position. The array stays null when no bond has one.
     * @throws ParseException if an expression is malformed
     */
    static void prepareSMARTSTrees(StructureSearch s) throws ParseException {
        s.smartsBondQueries = null;
        if (s.bFrom == null || s.bto == null) {
            return;
        }
        int n = Math.min(s.btypLength, Math.min(s.bFrom.length, s.bto.length));
        for (int b = 0; b < n; b++) {
            int f = s.bFrom[b];
            int t = s.bto[b];
            if (f < 0 || t < 0 || f >= s.atomIdxInAtomsArrayLength
                    || t >= s.atomIdxInAtomsArrayLength) {
                continue;
            }
            int mf = s.atomIdxInAtomsArray[f];
            int mt = s.atomIdxInAtomsArray[t];
            if (mf < 0 || mt < 0 || mf >= s.atomsLength || mt >= s.atomsLength) {
                continue;
            }
            MolAtom a1 = s.atoms[mf];
            MolAtom a2 = s.atoms[mt];
            if (a1 == null || a2 == null) {
                continue;
            }
            MolBond bond = a1.getBondTo(a2);
            String q = bond != null ? bond.getQuerystr() : null;
            if (q == null || q.length() == 0) {
                continue;
            }
            new Parser(q, 0, false).parse();
            if (s.smartsBondQueries == null) {
                s.smartsBondQueries = new String[n];
            }
            s.smartsBondQueries[b] = q;
        }
    }

    /**
     * Marks the target properties the expressions read: ring membership for '@', aromaticity
     * for ':'.
     */
    static void analyseTrees(StructureSearch s, InitializationIndicator ii) {
        if (s.smartsBondQueries == null) {
            return;
        }
        for (int i = 0; i < s.smartsBondQueries.length; i++) {
            String q = s.smartsBondQueries[i];
            if (q != null) {
                if (q.indexOf('@') >= 0) {
                    ii.isRingMembershipNeeded = true;
                }
                if (q.indexOf(':') >= 0) {
                    ii.isAromaticityNeeded = true;
                }
            }
        }
    }

    /**
     * @param query the SMARTS bond expression
     * @param targetType the type of the target bond
     * @param ringBond whether the target bond is in a ring
     */
    static boolean matches(String query, int targetType, boolean ringBond) {
        try {
            return new Parser(query, targetType, ringBond).parse();
        } catch (ParseException ex) {
            return false;
        }
    }

    /** Recursive descent evaluation of one expression against one target bond. */
    private static class Parser {
        private final String s;
        private final int type;
        private final boolean ring;
        private int pos = 0;

        Parser(String s, int type, boolean ring) {
            this.s = s;
            this.type = type;
            this.ring = ring;
        }

        boolean parse() throws ParseException {
            boolean v = lowAnd();
            if (pos != s.length()) {
                throw new ParseException("Invalid SMARTS bond expression: " + s);
            }
            return v;
        }

        private boolean lowAnd() throws ParseException {
            boolean v = or();
            while (pos < s.length() && s.charAt(pos) == ';') {
                pos++;
                v &= or();
            }
            return v;
        }

        private boolean or() throws ParseException {
            boolean v = highAnd();
            while (pos < s.length() && s.charAt(pos) == ',') {
                pos++;
                v |= highAnd();
            }
            return v;
        }

        private boolean highAnd() throws ParseException {
            boolean v = unary();
            while (pos < s.length() && s.charAt(pos) != ',' && s.charAt(pos) != ';') {
                if (s.charAt(pos) == '&') {
                    pos++;
                }
                v &= unary();
            }
            return v;
        }

        private boolean unary() throws ParseException {
            if (pos >= s.length()) {
                throw new ParseException("Incomplete SMARTS bond expression: " + s);
            }
            char c = s.charAt(pos++);
            switch (c) {
                case '!':
                    return !unary();
                case '-':
                    return type == 1;
                case '=':
                    return type == 2;
                case '#':
                    return type == 3;
                case ':':
                    return type == MolBond.AROMATIC;
                case '~':
                    return true;
                case '@':
                    return ring;
                case '/':
                case '\\':
                    if (pos < s.length() && s.charAt(pos) == '?') {
                        pos++;
                    }
                    return type == 1;
                default:
                    throw new ParseException("Invalid SMARTS bond primitive '" + c + "' in " + s);
            }
        }
    }
}
