/*
 * Turns a chemical name into a flat list of tokens. The input is first rewritten by `PreLexer`,
 * then scanned by `parseName`: at each position it tries fused-ring letters, locant lists, ratios,
 * bracketed groups (lexed recursively), separators, lambda notation and, last, runs of text handed
 * to `StructureLexer`. The result is passed through `PostLexer.fix` and then
 * `PostLexer.canBeValidName`. The fields `num`, `primes`, `locant`, `ringNumbering` and
 * `dropBracket` carry state from `parseOneLocant` to `makeLocantObject` and `parseLocantList`, so
 * those calls depend on each other's order within one list.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.FusedLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.IonNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RatioToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;

import java.util.ArrayList;

public class NameLexer extends Lexer {
    /**
     * When true, a nested group may be closed by any closing bracket, and the flag is also passed
     * to pre-parsing and validation.
     */
    private final boolean dataMining;
    /**
     * Last number read by `parseOneLocant`, or -1 if none was read.
     */
    int num;
    /**
     * Prime count for the current locant; each '"' counts 2 and each apostrophe counts 1.
     */
    int primes;
    Locant locant;
    /**
     * Set when a '(' was skipped before a form like "(3H)" or "(S,", so the matching ')' is
     * consumed after the hydro or stereo letter.
     */
    boolean dropBracket;
    /**
     * Once set within a list, '.' is accepted as a separator and bare numbers become
     * `RingNumber`s.
     */
    boolean ringNumbering;
    
    public static ArrayList<Token> parse(String name, boolean dataMining) throws NameFormatException {
        return new NameLexer(name, dataMining).parseName();
    }
    
    /**
     * Skips pre-parsing and data mining; `LocantLexer` uses it to lex bare locant strings.
     */
    NameLexer(String name) {
        super(name);
        dataMining = false;
    }
    
    private NameLexer(String name, boolean dataMining) {
        // Pre-parsing runs before the superclass stores the string, so every index and every error
        // message refers to the rewritten text.
        super(preParse(name, dataMining));
        this.dataMining = dataMining;
    }
    
    private static String preParse(String input, boolean dataMining) {
        return PreLexer.preParseName(input, dataMining);
    }

    private ArrayList<Token> parseName() throws NameFormatException {
        ArrayList<Token> tokens = PostLexer.fix(parseName('\0'));
        if (! PostLexer.canBeValidName(tokens, dataMining)) {
            throw new NameImportException("Invalid name: " + name);
        }
        return tokens;
    }

    /**
     * parse substituents, suffixes, separators in a bracket
     * 
     * @param c: closing bracket
     */
    private ArrayList<Token> parseName(char c) throws NameFormatException {
        // The order of tests matters: a closing bracket ends the group first, locant lists are
        // tried before ratios and brackets, and "rel-", "$l" and the lambda forms are tested
        // before the generic letter branch, which would otherwise take them as text (the Greek
        // lambda is itself a letter).
        ArrayList<Token> tokens = new ArrayList<Token>();
        while (hasMore()) {
            if (read(c)) {
                break;
            }
            // In this mode, a mismatched closing bracket such as ']' after '(' still ends a nested
            // group.
            if (dataMining && c != '\0') {
                if (read(')') || read('}') || read(']')) {
                    break;
                }
            }
            // Only '[' followed by one or two lowercase letters and ']' is taken as fused-ring
            // letters; any other '[' opens a bracketed group below.
            if (peek() == '[' && parseFusedLocants(tokens)) {
                continue;
            }
            if (parseLocants(tokens, c)) {
                continue;
            }
            if (parseRatio(tokens)) {
                continue;
            }
            if (read('{')) {
                parseBracket(tokens, '{', '}');
            } else if (read('(')) {
                parseBracket(tokens, '(', ')');
            } else if (read('[')) {
                parseBracket(tokens, '[', ']');
            } else if (read('-') || read(' ')) {
                // assumes that substituents and suffixes are separated by '-'
                read(prev());
                Token separator = new Separator(prev());
                tokens.add(separator);
            } else if (read("rel-")) {
                // Sets a static option shared with the reader instead of producing a token.
                IUPACNameReader.options.rel = true;
            } else if (read("$l")) { // lambda value given in brackets after '^'
                // With no number in front, the non-standard valence is attached to locant 1.
                int lamba = parseLambda();
                LocantList l = new LocantList();
                l.tryAddLocant(new NonStdValenceLocant(1, 0, lamba));
                tokens.add(l);
            } else if (read("\u03bb") || read("lambda")) {
                // lambda ligand notation
                int lamba = readInt();
                LocantList l = new LocantList();
                l.tryAddLocant(new NonStdValenceLocant(1, 0, lamba));
                tokens.add(l);
            } else if (Character.isLetter(peek())) {
                parseText(tokens);
            } else if (read('\u200B')) {
                // A zero-width space becomes a separator only while `IUPACParserCore.revolution`
                // is set.
                if (IUPACParserCore.revolution) {
                    Token separator = new Separator('\u200B');
                    tokens.add(separator);
                }
                // else skip
            } else {
                throw new NameImportException("Unrecognized name format: " + remainder());
            }
        }

        return tokens;
    }

    /**
     * The opening bracket has already been consumed; `parseName(c2)` consumes the group through
     * its closing bracket, or returns what it has if the input ends first.
     */
    private void parseBracket(ArrayList<Token> tokens, char c1, char c2) throws NameFormatException {
        ArrayList<Token> inner = parseName(c2);
        if (avoidBrackets(inner, tokens, c1)) {
            // bracketing is unneccesary or invalid
            tokens.addAll(inner);
        } else {
            tokens.add(new BracketToken(c1, c2, inner));
        }
    }

    /**
     * Check if bracketing is unnecessary or invalid
     */
    private boolean avoidBrackets(ArrayList<Token> inner, ArrayList<Token> tokens, char c) {
        if (inner.size() == 1) {
            Token first = inner.get(0);
            if (first.getType() == 5) {
                return true;
            }
            if (first.getType() == 2 && c != '[') {
                return true;
            }
            if (first instanceof Hydro) {
                // which is better: addition or omission?
                return true;
            }
            if (tokens.size() != 0) {
                Token lasttoken = tokens.get(tokens.size() - 1);
                if (lasttoken instanceof EndingToken || lasttoken instanceof Separator) {
                    return false;
                }
            }
            if (first.getType() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * `parseSingleLocant` may consume rotation signs or a "d-" or "l-" prefix and still return
     * null; those prefixes are then dropped and the numeric list parsing continues after them.
     */
    private boolean parseLocants(ArrayList<Token> tokens, char bracket) {
        Locant locant = parseSingleLocant();
        if (locant == null) {
            return parseLocantList(tokens, bracket);
        }
        LocantList list = new LocantList();
        list.tryAddLocant(locant);
        tokens.add(list);
        if (prev() == '-') {
            // put back the hyphen that was after the locant (e.g. in "cis-")
            move(-1);
        }
        return true;
    }

    /**
     * Collects locants into one list until something that cannot continue it appears.
     * `parseOneLocant` returns true only after adding a hydro token; otherwise it leaves `num` and
     * `locant` for `makeLocantObject` to wrap. Returns true if any hydro or locant was produced.
     */
    boolean parseLocantList(ArrayList<Token> tokens, char bracket) {
        boolean hasLocants = false;
        ringNumbering = false;
        dropBracket = false;
        boolean c, complex = false;
        LocantList list = new LocantList();
        this.locant = null;
        while (hasMore()) {
            c = parseOneLocant(tokens, bracket);
            if (c) {
                hasLocants = true;
                continue;
            }
            // parseOneLocant found neither a number nor a locant object, so only a separator can
            // continue the list; a comma before any locant is no part of it (it parts two names).
            if (num == -1 && this.locant == null) {
                if ((hasLocants || list.hasLocant()) && read(',')
                        || ringNumbering && read(".")) {
                    continue;
                }
                int len = list.getLocantsList().size();
                // A colon is accepted only after a non-empty, even number of locants. For example,
                // "1,2:3,4" collects 1, 2, 3, 4, and `makeComplexLocant` then pairs them as (1,2)
                // and (3,4).
                if (len > 0 && len % 2 == 0 && read(":")) {
                    complex = true;
                    continue;
                }
                break;
            }
            makeLocantObject();
            c = remainder()
                    .matches("\\(\\d+'*\\).*");
            if (c) {
                // 2(4)O form (bond number)
                SimpleLocant l0 = (SimpleLocant) this.locant;
                this.locant = null;
                read();
                parseOneLocant(tokens, bracket);
                this.makeLocantObject();
                this.locant = new BondNumber(l0, (SimpleLocant) this.locant);
                read();
            } else if (
                    peek() == '-'
                            && list.getLocantsList().size() == 1
                            && Character.isLowerCase(next())
                            && peek(2) == bracket) {
                // fused-ring locant pair
                read();
                char letter = read();
                int l0 = list.getLocant(0).getValue();
                int l1 = this.locant.getValue();
                list = new LocantList();
                this.locant = new FusedLocant(l0, l1, letter);
            }
            addLocant(list, this.locant);

            // Because && binds tighter than ||, the empty-list condition applies only to the
            // stereo-letter form; "(3H)" is always matched. `move(1)` skips the '(' so the next
            // pass reads "3H" or "S", and `dropBracket` lets it consume the ')'.
            if (peek() == '(' &&
                    (remainder().matches("\\(\\d+H(\\)|,).*") // (3H)
                            // instead of 2H
                            || remainder().matches("\\([RS](\\)|,).*") // 5(S,
                            // R) instead of 5(R, S)
                            && list.size() == 0)) {
                dropBracket = true;
                move(1);
            }

        }

        if (complex) {
            list = makeComplexLocant(list);
        }

        if (list.hasLocant()) {
            tokens.add(list);
            hasLocants = true;
        }
        return hasLocants;
    }

    /**
     * A stereo number arriving in a non-empty list of type 6 first turns every existing entry into
     * a `StereoNumber`, moving them in order into a nested list that becomes the first entry. Any
     * entry with no stereo form aborts with an exception.
     */
    private void addLocant(LocantList list, Locant locant) {
        if (list.size() > 0 && locant instanceof StereoNumber && list.getType() == 6) {
            LocantList parent = new LocantList();
            for (int i = 0, l = list.size(); i < l; i++) {
                AtomLocant atomLocant = (AtomLocant) list.removeLocant(0);
                StereoNumber toStereoNumber = atomLocant.toStereoNumber();
                if (toStereoNumber == null) {
                    throw new NameImportException("Numbering cannot be parsed.");
                }
                parent.addLocant(toStereoNumber);
            }
            list.tryAddLocant(parent);
        }
        list.addLocant(locant);
    }

    /**
     * If `parseOneLocant` already built an object, the prime count is applied to it through
     * `setParent`. Otherwise `num` and `primes` become a `RingNumber` or a `SimpleLocant`,
     * depending on `ringNumbering`.
     */
    private void makeLocantObject() {
        if (locant != null) {
            locant.setParent(primes);
        } else if (ringNumbering) {
            locant = new RingNumber(num);
        } else {
            locant = new SimpleLocant(num, primes);
        }
    }

    /**
     * Lexes exactly one locant with no token list and no enclosing bracket; used by
     * `LocantLexer.parseSimpleLocant`.
     */
    Locant parseLocant() {
        parseOneLocant(null, '\0');
        makeLocantObject();
        return locant;
    }

    /**
     * Greek letters map to `Integer.MAX_VALUE`, MAX_VALUE-1 and MAX_VALUE-2. A Latin 'a' or 'b'
     * counts as alpha or beta only when followed by '-' and more text.
     */
    private boolean parseOneLocant(ArrayList<Token> tokens, char bracket) {
        locant = null;
        if (read("\u03b1")
                || (peek(1) == '-' && !eol(2) && (read("a") || read("A")))) {
            locant = new SimpleLocant(Integer.MAX_VALUE);
            return false;
        }
        if (read("\u03b2")
                || (peek(1) == '-' && !eol(2) && (read("b") || read("B")))) {
            locant = new SimpleLocant(Integer.MAX_VALUE - 1);
            return false;
        }
        if (read("\u03c9")) {
            locant = new SimpleLocant(Integer.MAX_VALUE - 2);
            return false;
        }
        // Charges are read only right after '(': "(+2" gives `IonNumber(2)`, and "(-2" gives
        // `IonNumber(-2)`. A sign with no digits throws from `readInt`.
        if (prev() == '(' && read("+")) {
            int c = readInt();
            locant = new IonNumber(c);
            return false;
        }
        if (prev() == '(' && read("-")) {
            int c = readInt();
            locant = new IonNumber(-c);
            return false;
        }
        num = readOptionalInt();
        // With no number, an atom letter followed by a prime, hyphen, comma, E, Z or nonzero digit
        // is a locant. "N" gives `AzaLocant("N")`, "N2" gives `AzaLocant("2-N")`, and another
        // letter such as "O" gives `AtomLocant("O")`.
        if (num == -1 && isAtomLocant(peek(), 1)) {
            if (read('N') || read('n')) {
                num = readOptionalInt();
                if (num == -1) {
                    locant = new AzaLocant("N");
                } else {
                    locant = new AzaLocant(num + "-N");
                }
            } else {
                locant = new AtomLocant(read() + "");
            }
        }

        primes = parsePrimes();

        // A single lowercase letter after a number is folded into the number: "2a" becomes 2*100+1
        // = 201 and "3b" becomes 302, but "2ab" is left for text lexing.
        if (num != -1 && isLatinLowerCase(peek()) && !isLatinLowerCase(peek(1))) {
            // fix for "2a": it might be mistaken for a separate locant
            num *= 100;
            num += (read() - 'a' + 1);
        }

        // Primes may come before or after that letter ("2'a" or "2a'"), but they are read a second
        // time only if none came before.
        if (primes == 0) {
            primes = parsePrimes();
        }

        // "2H" or "2(H)" adds a `Hydro` token directly to the list and returns true; the caller
        // then skips locant wrapping.
        if (read('H') || read("(H)")) {
            Token hydro = new Hydro(num, primes);
            tokens.add(hydro);
            if (dropBracket && read(')')) {
                dropBracket = false;
                if (IUPACParserCore.revolution) {
                    Token separator = new Separator('-');
                    tokens.add(separator);
                }
            }
            return true;
        }

        // Superscript ring numbering requires a preceding number; for example, "3^{5}" becomes
        // `RingNumber(3, 5)` through `parseRingNumbering`.
        if (read('^')) {
            ringNumbering = true;
            if (num == -1) {
                throw new NameImportException("Unexpected superscript");
            }
            locant = parseRingNumbering(num);
        }

        else if (stereoLetter()) {
            char c = read();
            boolean star = false;
            if ("RSrs".indexOf(c) != -1) {
                if (read('*')) {
                    star = true;
                }
            }
            if (locant != null) {
                locant = new StereoNumber(locant, c, star);
            } else {

                // A stereo letter with no number is given position 1 and flagged as unnumbered;
                // for example, a bare "R" gives `StereoNumber(1, 'R', false, true)`.
                boolean unnumbered = num == -1;
                if (num == -1) {
                    num = 1;
                }
                locant = new StereoNumber(num, c, star, unnumbered);
            }
            if (dropBracket && read(')')) {
                dropBracket = false;
            }
        }

        // Suffix forms after a plain number: "2+)" or "2-)" gives an ion number, "3-N" an aza
        // locant, and "4-O," the plain locant 4 with the atom letter discarded. Other branches
        // handle lambda values, Greek alpha and beta, and cis, trans, exo and endo.
        if (locant == null && num != -1) {

            if (peek(1) == ')' && read('+')) {
                locant = new IonNumber(num);
            } else if (peek(1) == ')' && read('-')) {
                locant = new IonNumber(-num);
            } else if (read("-N")) {
                locant = new AzaLocant(num + "-N");
            } else if (isAtomLocant(peek(1), 2) && read("-")) {
                read();
                locant = new SimpleLocant(num, primes);
            } else if (read("$l")) { // lambda value given in brackets after '^'
                int lamba = parseLambda();
                locant = new NonStdValenceLocant(num, 0, lamba);
            } else if (read("\u03bb") || read("lambda") || read("-lambda")) {
                int lamba = readInt();
                locant = new NonStdValenceLocant(num, 0, lamba);
            } else if (read("\u03b1") || read("-\u03b1")) {
                locant = new SimpleLocant(num, 'a');
            } else if (read("\u03b2") || read("-\u03b2")) {
                locant = new SimpleLocant(num, 'b');
            } else if (read("-cis")) {
                locant = new StereoNumber(num, "cis");
            } else if (read("-trans")) {
                locant = new StereoNumber(num, "trans");
            } else if (read("-exo")) {
                locant = new StereoNumber(num, "exo");
            } else if (read("-endo")) {
                locant = new StereoNumber(num, "endo");
            } else if (peek() == '.' && bracket != '\0' && locant == null) {
                locant = new RingNumber(num);
                ringNumbering = true;
            }
        }

        return false;
    }
    
    /**
     * E, Z, R and S always count; lowercase r and s count only when no letter follows, so words
     * such as "rel" or "sulf" are not split.
     */
    private boolean stereoLetter() {
        if ("EZRS".indexOf(peek()) != -1) {
            return true;
        }
        if ("rs".indexOf(peek()) != -1) {
            if (!Character.isLetter(peek(1))) {
                return true;
            }
        }
        return false;
    }

    // TODO replace primes with superscripts
    private int parsePrimes() {
        int pr = 0;
        if (num != -1 || locant != null) {
            while (read('"')) {
                pr += 2;
            }
            while (read('\'')) {
                pr += 1;
            }
        }
        return pr;
    }

    /**
     * ASCII-only test, unlike `Character.isLowerCase`, so Greek letters after a number are not
     * folded into it.
     */
    private static boolean isLatinLowerCase(char c) {
        return c >= 'a' && c <= 'z';
    }

    /**
     * parse textual locants, like: endo, exo, cis, d-
     * 
     * @return null if it is not a textual locant
     */
    private Locant parseSingleLocant() {
        if (read("cis-")) {
            return StereoNumber.cis;
        }
        if (read("trans-")) {
            return StereoNumber.trans;
        }
        // optical rotation signs and d-/l- prefixes are skipped
        if (read("(+)") || read("(-)") || read("(+-)") || read("(.+-.)")) {
            if (!read(' ') && !read('-')) {
            }
        }
        if (!read("d-")) {
            read("l-");
        }
        if (read("endo-") || read("(endo)")) {
            return StereoNumber.endo;
        } else if (read("exo-") || read("(exo)")) {
            return StereoNumber.exo;
        } else if (read("D-") || read("(D)")) {
            return new StereoNumber(4);
        } else if (read("L-") || read("(L)")) {
            return new StereoNumber(3);
        } else if (read("DL-") || read("(DL)")) {
            return new StereoNumber(5);
        } else if (read("ortho-") || read("o-")) {
            return new SimpleLocant(2, true);
        } else if (read("meta-") || read("m-")) {
            return new SimpleLocant(3, true);
        } else if (read("para-") || read("p-")) {
            return new SimpleLocant(4, true);
        }
        return null;
    }

    /**
     * Expects a bracket, a number, then either the matching closer (two parts) or a comma, a
     * number and the closer (three parts); for example, "(2,3)" after 1 gives `RingNumber(1, 2,
     * 3)`.
     */
    private Locant parseRingNumbering(int n1) {
        char c = read();
        char c2 = closingBracket(c);
        int n2 = readInt();
        char c3 = read();
        if (c3 == c2) {
            return new RingNumber(n1, n2);
        }
        if (!(c3 == ',')) {
            throw new NameImportException("Comma or bracket expected in ring number");
        }
        int n3 = readInt();
        char c4 = read();
        if (c4 != closingBracket(c)) {
            throw new NameImportException(closingBracket(c) + " expected, " + c4 + " found");
        }
        return new RingNumber(n1, n2, n3);
    }
    
    /**
     * Pairs consecutive entries into `ComplexLocant`s. An odd total count throws, which can happen
     * when locants follow the last colon.
     */
    private static LocantList makeComplexLocant(LocantList list) {
        ArrayList<Locant> locs = list.getLocantsList();
        if (locs.size() % 2 != 0) {
            throw new NameImportException("Invalid locant format");
        }
        LocantList result = new LocantList();
        for (int i = 0; i < locs.size();) {
            SimpleLocant l1 = (SimpleLocant) locs.get(i++);
            SimpleLocant l2 = (SimpleLocant) locs.get(i++);
            result.tryAddLocant(new ComplexLocant(l1, l2));
        }
        return result;
    }

    /**
     * The first character must be one of C, N, O, P, S or n, and the character `dist` ahead must
     * be a prime, quote, hyphen, comma, E, Z or a digit 1–9. So "O'" qualifies, while "Cl" or "O0"
     * do not.
     */
    private boolean isAtomLocant(char c, int dist) {
        if (! isAtomLocantStart(c)) {
            return false;
        } 
        if ("'\"-,EZ123456789".indexOf(peek(dist)) == -1) {
            return false;
        }
        return true;
    }

    private static boolean isAtomLocantStart(char c) {
        return "CNOPSn".indexOf(c) != -1;
    }

    /**
     * "[a]" gives `FusedLocant(1, 2, 'a')`, and "[ab]" gives (1, 2, 'a') and (2, 3, 'b'); both
     * brackets are consumed.
     */
    private boolean parseFusedLocants(ArrayList<Token> tokens) {
        int len;
        if (Character.isLowerCase(peek(1)) && peek(2) == ']') {
            len = 1;
        } else if (Character.isLowerCase(peek(1)) && Character.isLowerCase(peek(2)) && peek(3) == ']') {
            len = 2;
        } else {
            return false;
        }
        read();
        LocantList l = new LocantList();
        for (int j = 1; j <= len; j++) {
            char f = read();
            l.tryAddLocant(new FusedLocant(j, j + 1, f));
        }
        tokens.add(l);
        read();
        return true;
    }

    /**
     * After "$l", expects "^" and an opening bracket, then takes everything up to the first
     * matching closer. For example, "^(5)" gives 5; non-digit or empty contents make
     * `Integer.parseInt` throw `NumberFormatException`.
     */
    private int parseLambda() {
        mustRead('^');
        char c = closingBracket(read());
        if (c == '\0') {
            throw new NameImportException("Bracket expected");
        }
        int clo = name.indexOf(c, index);
        if (clo == -1) {
            throw new NameImportException("Missing closing bracket");
        }
        String nums = name.substring(index, clo);
        index = clo + 1;
        return Integer.parseInt(nums);
    }

    private boolean parseRatio(ArrayList<Token> tokens) {
        // Matches exactly five characters of the form "(d:d)" with single digits; '?' as the
        // denominator gives -1. On a non-digit, the cursor has not moved yet, so returning false
        // leaves the input untouched.
        if (peek(0) == '(' && peek(2) == ':' && peek(4) == ')') {
            char c1 = peek(1);
            char c2 = peek(3);
            int numerator;
            int denominator;
            try {
                numerator = Integer.parseInt(c1 + "");
                if (c2 == '?') {
                    denominator = -1;
                } else {
                    denominator = Integer.parseInt(c2 + "");
                }
                String original = remainder().substring(0, 5);
                move(5);
                Token q = new RatioToken(numerator, denominator);
                q.setName(original);
                tokens.add(q);
                return true;
            } catch (NumberFormatException e) {
                // not a ratio
            }
        }
        return false;
    }

    private void parseText(ArrayList<Token> tokens) throws NameFormatException {
        String s;
        StringBuffer sb = new StringBuffer();

        while (true) {
            char c = peek();
            // Gathers letters and spaces, allowing '.' only directly after "compd" or "mixt".
            if (! Character.isLetter(c) && c != ' ' 
                    && (c != '.' || ! (sb.toString().equals("compd") || sb.toString().equals("mixt")))) {
                break;
            }
            sb.append(read());
        }
        s = sb.toString();
        // Drops a trailing 'a' from text containing "cyclo" that stands right before '['.
        if (s.contains("cyclo") && s.endsWith("a") && peek() == '[') {
            s = s.substring(0, s.length() - 1);
        }
        try {
            // rewind to the start of the text, then advance by the parsed length
            index -= s.length();
            String s2 = parseText(s, tokens);
            // When the fallback accepted only the text before a space, the cursor ends after that
            // shorter prefix, so the rest is lexed again by `parseName`, starting with the space
            // as a `Separator`.
            index += s2.length();
        } catch (UnknownTokenException e) {
            // Rethrows with the text lexed before this run prepended, so the reported prefix
            // covers the whole name up to the failure.
            String prefix = alreadyLexed();
            throw new UnknownTokenException(e.getUnknownToken(), prefix + e.getPrefix());
        } catch (NamePrefixException e) {
            String prefix = alreadyLexed();
            throw new NamePrefixException(prefix + e.getParsed(), e.token);
        }
    }

    /**
     * Tries the whole text; on an unknown token, retries recursively with the text before its last
     * space and returns what was accepted. If that also fails, the first exception is thrown.
     */
    private String parseText(String name, ArrayList<Token> tokens) throws NameFormatException {
        try {
            parseFullText(name, tokens);
            return name;
        } catch (UnknownTokenException e) {
            int pos = name.lastIndexOf(' ');
            if (pos == -1) {
                throw e;
            }
            try {
                return parseBeforeSpace(name, pos, tokens);
            } catch (NameFormatException e2) {
                throw e;
            }
        }
    }

    /**
     * tries to parse text containing no spaces
     */
    private void parseFullText(String name, ArrayList<Token> tokens) throws NameFormatException {
        StructureLexer.addStructures(name, tokens);
    }

    private String parseBeforeSpace(String name, int pos, ArrayList<Token> tokens) throws NameFormatException {
        String name2 = name.substring(0, pos);
        return parseText(name2, tokens);
    }

    /**
     * Parses the part before the space, a space separator and the rest into a scratch list, and
     * adds them to `tokens` only after both parts succeed.
     */
    private String parseSplitAtSpace(String name, int pos, ArrayList<Token> tokens) throws NameFormatException {
        ArrayList<Token> tokens2 = new ArrayList<Token>();
        String name2 = name.substring(0, pos);
        String name3 = name.substring(pos + 1);
        parseFullText(name2, tokens2);
        Token separator = new Separator(' ');
        tokens2.add(separator);
        parseText(name3, tokens2);
        tokens.addAll(tokens2);
        return name;
    }

    /**
     * `parseText` returns its argument when the whole string is accepted, so the identity test
     * detects full success and reports the original length, which includes the removed space.
     */
    private String parseRemovingSpace(String name, int pos, ArrayList<Token> tokens) throws NameFormatException {
        String name2 = name.substring(0, pos) + name.substring(pos + 1);
        String parsed = parseText(name2, tokens);
        if (parsed == name2) {
            return name;
        }
        return parsed;
    }

    /**
     * '~' closes itself; any other non-bracket character maps to '\0', which `parseLambda`
     * rejects.
     */
    private char closingBracket(char c) {
        switch (c) {
        case '{':
            return '}';
        case '(':
            return ')';
        case '[':
            return ']';
        case '~':
            return '~';
        default:
            return '\0';
        }
    }

    @SuppressWarnings("unused")
    private boolean isOpenBracket(char c) {
        switch (c) {
        case '{':
        case '(':
        case '[':
            return true;
        default:
            return false;
        }
    }
}
