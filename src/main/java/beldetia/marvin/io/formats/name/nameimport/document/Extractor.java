/*
 * Finds chemical names in free text by feeding words into a sliding window and trying ever longer
 * runs of words as IUPAC names. Words arrive through extract, putChunk or putWord, and each is
 * stored with a position value in two parallel lists. When the window fills, or a ";" arrives,
 * process keeps the longest run that imports to a molecule and records it in hits as a Hit;
 * otherwise it emits the first word as a plain Token. The parse results from
 * importRawNameNoTimeoutNoCorrect drive the scan, through the prefix it reports, the split-name
 * marker and the window length it sets. Optional OCR correction retries a failed name in up to
 * three rewrite passes.
 */
package beldetia.marvin.io.formats.name.nameimport.document;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Extracts molecular names from documents.
 */
public class Extractor {

    /**
     * When set, a name that fails to import and ends in "s" is tried again without that letter.
     */
    boolean acceptPlurals = true;

    /**
     * Counts name imports across all instances, including retries after OCR correction.
     */
    static int calls = 0;
    int timeout;

    /**
     * When false, words that start no name are dropped instead of being stored in hits as plain
     * tokens.
     */
    boolean wantNonHits;
    /**
     * True only while putWord emits the parts of a word split at ";" or "/", so those tokens can
     * be told apart from whitespace-separated ones.
     */
    boolean nonSeparatedToken = false;

    boolean correctOCRerrors;
    int lineNumber = 0;

    /**
     * Results in document order: Hit objects for names and, if wanted, Token objects for other
     * words.
     */
    public ArrayList<Token> hits = new ArrayList<Token>();
    /**
     * Replaced on every import by the value returned from IUPACNameReader.setDataMiningMode; it
     * selects the window length and whether process stops at the first failing run.
     */
    private boolean optimizePrefixes = true;

    /**
     * words and values are parallel: index i of values holds the position passed with word i, and
     * both are always added and removed together.
     */
    private LinkedList<String> words = new LinkedList<String>();
    private LinkedList<Object> values = new LinkedList<Object>();//position in the original string

    /**
     * Longest prefix parsed by any run so far in the current process call; lastPrefixParsed holds
     * the one for the latest import only.
     */
    String bestPrefixParsed = "";
    String lastPrefixParsed = "";

    /** Marker result for a name that ends in a hyphen and continues in the next word */
    private static final Molecule splitName;
    static {
        // Only the identity of this molecule matters, since process and debugResult compare
        // results against it by reference.
        Molecule m = new Molecule();
        m.add(new MolAtom(0));
            m.add(new MolAtom(0));
            m.add(new MolAtom(0));
        splitName = m.cloneMolecule();
    }

    /**
     * Exact, case-sensitive matches here never import, so these everyday words are not reported as
     * names.
     */
    List<String> blackList = Arrays.asList(new String[]{
        "condition", "conditions", "control", "fraction", "German", "Germans", "Hall", "liquid", "result", "results", "THE", "carbon",
        "carrie", "counter", "carries", "laser", "label", "check", "none", "portal", "region", "letter", "valid", "formal",
         "cantor", "equal", "compendium", "cocktail", "speed",
    });

    /**
     * @param timeout time limit for importing a single name, not enforced at present
     */
    public Extractor(int timeout, boolean wantNonHits, boolean correctOCRerrors) {
        this.timeout = timeout;
        this.wantNonHits = wantNonHits;
        this.correctOCRerrors = correctOCRerrors;
    }

    /** Number of words examined at a time */
    private int windowLength() {
        return optimizePrefixes ? 10 : 3;
    }

    /**
     * Reads the document line by line, extracts the names in it
     * and finally processes the remaining words.
     */
    public void extract(Reader reader) throws IOException {
        final BufferedReader br = new BufferedReader(reader);
        String line;
        while( (line = br.readLine()) != null) {
            lineNumber++;
            // Logs progress every 100 lines, only when debugging is on.
            if(lineNumber % 100 == 0)
                dbg(lineNumber + " lines processed");

            putChunk(line);
        }
        // Flushes the words still in the window after the last line.
        processAll();
    }

    /** Splits the chunk at whitespace and calls putWord with a value of -1 for each word */
    public void putChunk(String chunk) {
        final StringTokenizer tokenizer = new StringTokenizer(chunk);
        while(tokenizer.hasMoreElements())
            putWord(tokenizer.nextToken(), -1);
    }

    /**
     * Splits the word at the ";" and "/" characters and passes the parts and the separators on.
     * Words containing an "&" are passed on without splitting.
     * @param word Including the ";" and "/" characters
     * @param value Position of the word; Integer positions are shifted for the parts
     */
    public void putWord(String word, Object value) {
        // Words with "&" skip the splitting at ";" and "/".
        if(word.indexOf('&') != -1) {
            putWordSplit(word, value);
            return;
        }
        boolean appendDotAfterSplitting = false;
        // split drops trailing empty strings, so "x;" would give only ["x"] and lose the
        // separator; "x;." gives ["x", "."], and the loop stops before emitting the dot.
        if(word.endsWith(";")) {
            appendDotAfterSplitting = true;
            word += ".";   //so that split keeps the terminating semicolon as a separator
        }
        String[] split = word.split("[;/]");
        // Index in word of the separator that precedes the current part; it starts at -1 so that
        // after part 0 it points just past that part.
        int rightPos = -1;
        for(int i = 0; i < split.length; i++) {
            if(i > 0) {
                // Flushes the window so the separator and what follows never join a name with the
                // words before it.
                processAll();
                nonSeparatedToken = true;
                // Shifts an Integer position to the separator and then past it; for "ab;c" at 10,
                // ";" gets 12 and "c" gets 13.
                if(value instanceof Integer)
                    value = ((Integer)value) + split[i - 1].length();
                putWordSplit(word.charAt(rightPos) + "", value);
                if(value instanceof Integer)
                    value = ((Integer)value) + 1;
            }
            // With the added dot, the last part is that dot and is not emitted.
            if(i == split.length - 1 && appendDotAfterSplitting)
                break;
            putWordSplit(split[i], value);
            rightPos += split[i].length() + 1;  //position of the next separator in the word
        }
        // Resets the flag so later whitespace-separated words are not marked.
        nonSeparatedToken = false;
    }

    /** Adds a word to the window and processes the window when it is full or the word is ";" */
    void putWordSplit(String word, Object value) {
        word = trimControlChars(word);
        if(word.length() == 0)
            return;

        // A ";" first flushes the window, is then added, and flushes again, so it always stands
        // alone and ends any name before it.
        if(";".equals(word))
            processAll();

        words.addLast(word);
        values.addLast(value);
        // Processing removes at least one word, so the window never grows past its length.
        if(words.size() == windowLength())
            process();

        if(";".equals(word))
            processAll();
    }

    private String trimControlChars(String string) {
        int i = string.length();
        while(--i >= 0) {
            int type = Character.getType(string.charAt(i));
            if(type != Character.CONTROL)
                return string.substring(0, i + 1);
        }
        return "";
    }

    public void processAll() {
        while(words.size() > 0)
            process();
    }

    void addNonHit(String nonHit) {
        if(!wantNonHits)
            return;
        hits.add(new Token(nonHit, nonSeparatedToken));
    }

    void addHit(String word, String wordRaw, Molecule mol, Object loc) {
        if(dbg)
            dbg("Hit: " + word + " @@ " + wordRaw + " -> " + Util.getDictionarySmiles(mol));
        hits.add(new Hit(word, nonSeparatedToken, wordRaw, mol, loc));
    }

    /**
     * Tries to grab the longest name possible, from the first word onward.
     * Tries to addHit something, should the word window contain a valid name.
     */
    void process() {
        // Grows a run from the first word one word at a time, imports each run, and keeps the last
        // run that succeeded, so the longest name wins.
        String hit = null;
        int wordPos = -1;
        Molecule hitMolecule = null;
        String word = null;
        String wordRaw = null;
        boolean finalMethodCall = false;

        bestPrefixParsed = "";
        for(int i = 0; i < words.size(); i++) {
            String newWord = words.get(i);
            if(wordRaw == null) {
                wordRaw = newWord;
                word = newWord;
            } else {
                // Pads the raw text so each word starts at its offset from the first; with
                // positions 10 and 15 and first word "tert", one space is added. Positions of -1
                // from putChunk give 0, which always adds one space.
                final int charPos = ((Number)values.get(i)).intValue() - ((Number)values.get(0)).intValue();  //position relative to the first word

                if(charPos <= 0)
                    wordRaw += " ";
                while(wordRaw.length() < charPos)
                    wordRaw += " ";
                wordRaw += newWord;
                word += (finalMethodCall ? "" : " ") + newWord;
            }
            // A pending split join applies only to the word just appended.
            finalMethodCall = false;
            String wordTrimmed = trimWord(word);

            // Cleared so prefixParsed records only what this import reaches.
            lastPrefixParsed = null;
            Molecule mol = importName(wordTrimmed);
            if(dbg)
                debugResult(wordTrimmed, mol);

            // If this run parsed further than any earlier run, a failure is not final and the scan
            // goes on to the next word.
            if(lastPrefixParsed != null && lastPrefixParsed.length() > bestPrefixParsed.length()) {
                bestPrefixParsed = lastPrefixParsed;
                if(failed(mol))
                    continue;
            }

            if(mol == null) {
                // After a colon rewrite, the scan restarts from the first word, as the window has
                // changed.
                if(rewriteColon()) {
                    wordRaw = word = null;
                    i = -1;
                    continue;
                }
                // A failed run ends the scan when prefixes are optimized, unless the new word is
                // "l"; otherwise longer runs are still tried.
                if(optimizePrefixes && !newWord.equals("l"))
                    break;
                continue;
            }

            // The name ends in a hyphen and continues in the next word, so the last character is
            // dropped and the next word is appended with no space.
            if(mol == splitName) {
                word = word.substring(0, word.length() - 1);
                finalMethodCall = true;
                continue;
            }
            hit = wordRaw;
            wordPos = i;
            hitMolecule = mol;

            // A run ending in ";" is final, and the semicolon is removed from the reported text.
            if(wordTrimmed.endsWith(";")) {
                if(hit.endsWith(";"))
                    hit = hit.substring(0, hit.length() - 1);
                break;
            }
        }

        // Molecules with at most one atom are not reported.
        if(hitMolecule != null && reject(hitMolecule))
            hit = null;

        if(hit == null) {
            // No name starts at the first word, so only that word leaves the window and the next
            // call starts one word later.
            addNonHit(words.removeFirst());
            values.removeFirst();
            return;
        }

        // The Hit gets the raw text, its trimmed form and the position of the first word; then all
        // words of the run are removed.
        addHit(hit, trimWord(hit), hitMolecule, values.get(0));
        for(int i = 0; i <= wordPos; i++) {
            words.removeFirst();
            values.removeFirst();
        }
    }

    /** Splits the first word at a colon into its two halves and a ":" word
     * @return Whether the rewriting took place  */
    private boolean rewriteColon() {
        // Applies only when the colon is neither first nor last: "a:b" at 10 becomes "a" at 10,
        // ":" at 11 and "b" at 12.
        String word = words.get(0);
        final int colon = word.indexOf(':');
        if(colon > 0 && colon != word.length() - 1) {
            final String wordLeft = word.substring(0, colon);
            final String wordRight = word.substring(colon + 1);
            words.set(0, wordLeft);
            words.add(1, ":");
            words.add(2, wordRight);

            final int wordStart = (Integer)values.get(0);
            values.add(1, wordStart + wordLeft.length());
            values.add(2, wordStart + wordLeft.length() + 1);
            return true;
        }
        return false;
    }

    void debugResult(String word, Molecule mol) {
        String result;
        if(mol == null)
            result = "[NULL]";
        else if(mol == splitName)
            result = "[SPLIT]";
        else
            result = Util.getDictionarySmiles(mol);
        result += " Best prefix parsed: '" + bestPrefixParsed + "'\t" +
            "Last Prefix parsed: '" + lastPrefixParsed + "'";
        dbg(word + " -> " + result);
    }

    boolean reject(Molecule molecule) {
        if(molecule.getAtomCount() <= 1)
            return true;
        return false;
    }

    /** Imports the name; if that fails, tries it without a trailing "s" as a plural */
    Molecule importName(String word) {
        Molecule result = importRawName(word);
        // For example "benzenes" is retried as "benzene".
        if(acceptPlurals && result == null && word.length() > 0 && word.charAt(word.length() - 1) == 's')
            result = importRawName(word.substring(0, word.length() - 1));
        return result;
    }

    final Molecule importRawNameNoTimeout(String word) {
        // Blacklisted words fail before any correction or parse.
        if(blackList.contains(word))
            return null;

        if(correctOCRerrors) {
            String corrected = correctOCRerrors(word);
            if(!word.equals(corrected))
                dbg("\tCorrected name pass 1: " + corrected);
            word = corrected;
        }

        Molecule mol = importRawNameNoTimeoutNoCorrect(word);
        // Stages 2 and 3 run only after a failure; stage 3 starts from the stage 2 text but does
        // not keep its own text for later use.
        if(failed(mol) && correctOCRerrors) {
            final String corrected = correctOCRerrorsStage2(word);
            if(!word.equals(corrected)) {
                dbg("\tCorrected name pass 2: " + corrected);
                word = corrected;
                mol = improve(mol, importRawNameNoTimeoutNoCorrect(word));
            }
        }
        if(failed(mol) && correctOCRerrors) {
            final String corrected = correctOCRerrorsStage3(word);
            if(!word.equals(corrected)) {
                dbg("\tCorrected name pass 3: " + corrected);
                mol = improve(mol, importRawNameNoTimeoutNoCorrect(corrected));
            }
        }
        return mol;
    }

    private boolean failed(Molecule mol) {
        return mol == null;
    }

    private Molecule improve(Molecule oldMol, Molecule newMol) {
        if(!failed(newMol))
            return newMol;
        if(newMol == null)
            return oldMol;
        return newMol;
    }

    private Molecule importRawNameNoTimeoutNoCorrect(String methodCall) {
        try {
            calls++;
            // The window length used by process follows the value this call returns.
            optimizePrefixes = IUPACNameReader.setDataMiningMode(true);
            final Molecule r = IUPACNameReader.importName(methodCall);
            if(!failed(r))
                prefixParsed(methodCall);
            return r;
        } catch(NamePrefixException npex) {
            prefixParsed(npex.getParsed());
            return null;
        } catch(UnknownTokenException utex) {
            prefixParsed(utex.getPrefix());
            // An unknown token right before a final hyphen marks a name broken across words, so
            // process joins the next word.
            if(methodCall.endsWith(utex.getUnknownToken() + "-"))
                return splitName;
            return null;
        } catch(MolFormatException mfex) {
            return null;
        }
    }

    private void prefixParsed(String prefix) {
        if(prefix == null)
            return;

        // Prefixes that are common short words are ignored, so they never count as progress in
        // process.
        if(prefix.equals("a") ||
                prefix.equals("an") ||
                prefix.equals("in") ||
                prefix.equals("o") ||
                prefix.equals("one") ||
                prefix.equals("the"))
            return;

        // Keeps the longest prefix reported during one import.
        if(lastPrefixParsed == null || prefix.length() > lastPrefixParsed.length()) {
            lastPrefixParsed = prefix;
            dbg("\tPrefixParsed=" + prefix);
        }
    }

    /** Fixes typical OCR errors, such as "l" or "I" read instead of "1" */
    public static String correctOCRerrors(String word) {
        // The replacements run in order, so a later one sees the output of earlier ones.
        word = word.replace("lH-", "1H-");
        word = word.replace("l H", "1H").replace("lS", "1S").replace("lR", "1R");
        word = word.replace("(l-", "(1-");
        word = word.replace("(l,", "(1,");
        word = word.replace("(l ,", "(1,");
        word = word.replace("(l -", "(1-");
        word = word.replace("( l -", "(1-");
        word = word.replace("(-l", "(1-");
        word = word.replace("-l-", "-1-");
        word = word.replace("-l -", "-1-");
        word = word.replace("-l ,", "-1,");
        word = word.replace("- l -", "-1-");
        word = word.replace("-l,", "-1,");
        word = word.replace("-l(", "-1(");
        word = word.replace(",l-", ",1-");
        word = word.replace(",l ", ",1");
        word = word.replace("I H", "1H").replace("IH-", "1H-");
        word = word.replace("(I ", "(1 ");
        word = word.replace("lE", "1E").replace("lZ", "1Z");
        word = word.replace("yI", "yl").replace("y I)", "yl)").replace("y l", "yl");
        word = word.replace("y\\", "yl");   // carbonic acid magnesium potassium-4-cyano-5-(1-methylpentyl)-3,6-dimethyl-2-oxo-2-pyridin-2-ylethyl-2H-pyridin-1-ide
        word = word.replace("fIuor", "fluor");

        word = word.replace("- -", "-");
        word = word.replace("-- ", "-");

        // A leading "l-" or "l -" becomes "1-".
        if(word.startsWith("l-") || word.startsWith("l -"))
            word = "1-" + word.substring(word.indexOf('-') + 1);
        return word;
    }

    /** Second pass of OCR corrections */
    public static String correctOCRerrorsStage2(String word) {
        //")" or "]" read instead of "l"
        word = word.replace("-y)", "-yl");
        word = word.replace("-y]", "-yl");
        // Turns a final ")" or "]" read for "l" back into "yl".
        word = word.replace("ethy)", "ethyl");
        word = word.replace("ethy]", "ethyl");

        //"rn" read instead of "m", "hn" instead of "im"
        word = word.replace("rn", "m");
        // Merges letter pairs that OCR often splits, for example "forrnyl" becomes "formyl".
        word = word.replace("hn", "im");
        word = word.replace(" 1 ", "1");
        word = word.replace("d1Hydro", "dihydro");
        return word;
    }

    public static String correctOCRerrorsStage3(String name) {
        name = name.replace("- ", "");
        name = name.replace("-S-", "-5-").replace("-s-", "-5-");
        // Drops a leading digit before another digit: "12-chloro" becomes "2-chloro".
        name = name.replaceAll("^[1-9]([1-9])", "$1");   //'1' might be wrong, but the following digits might be ok
        return name;
    }

    static long totalTime = 0;

    /**
     * Imports the name and prints its time and the running total in totalTime to standard error.
     */
    Molecule importRawNameTimed(String word) {
        long t = System.currentTimeMillis();

        Molecule result = importRawName(word);

        t = System.currentTimeMillis() - t;
        totalTime += t;
        System.err.println(t + "ms\t importing: " + word + "\t total: " + totalTime + "ms");
        return result;
    }
    static boolean cold = true;

    private Molecule importRawName(String word) {
        if(timeout != 0) {
        }
        return importRawNameNoTimeout(word);
    }

    /** Trims trailing punctuation, an enclosing pair of brackets or quotes and a trailing ";" */
    static String trimWord(String word) {
        // Repeats until no trailing ",", ".", "?", "!", ":" or newline is left; "(ethanol),"
        // becomes "(ethanol)" and then "ethanol".
        while(word.length() > 0) {
            final char lastChar = word.charAt(word.length() - 1);
            if(lastChar != ',' && lastChar != '.' && lastChar != '?' &&
                    lastChar != '!' && lastChar != ':' && lastChar != '\n')
                break;
            word = word.substring(0, word.length() - 1);
        }

        // Strips a matching outer pair only if something remains between them.
        if(word.length() > 2 &&
                pair(word.charAt(0), word.charAt(word.length() - 1)))
            word = word.substring(1, word.length() - 1).trim();

        if(word.endsWith(";"))
            word = word.substring(0, word.length() - 1);

        return word.trim();
    }

    static boolean pair(char a, char b) {
        if(a == '(' && b == ')')
            return true;
        // Quotes pair only with the same quote character.
        if(a == b && (a == '\'' || a == '"'))
            return true;
        return false;
    }

    public boolean dbg = false;

    void dbg(String text) {
        if(dbg)
            System.out.println("DBG: " + text);
    }

    /**
     * A word from the document that is not part of a name, or the base of a Hit.
     */
    public static class Token {
        public final String text;
        public final boolean nonSeparatedToken;
        Token(String word, boolean nonSeparatedToken) {
            this.text = word;
            this.nonSeparatedToken = nonSeparatedToken;
        }
    }

    /**
     * text holds the matched run with its spacing, name the run after trimWord, and value the
     * position of the first word.
     */
    public static class Hit extends Token {
        public final String name;
        public final Molecule molecule;
        public final Object value;

        Hit(String word, boolean nonSeparatedToken, String name, Molecule molecule, Object loc) {
            super(word, nonSeparatedToken);
            this.name = name;
            this.molecule = molecule;
            this.value = loc;
        }

        @Override
        public String toString() {
            // Prints the text with the molecule in CXSMILES.
            return text + ": " + molecule.toFormat("cxsmiles:u");
        }
    }

    public static void main(String[] args) throws IOException {
        String data =
          "tert-butyl 4-(5-methyl-6-( 1 -(4-(methylsulfonyl)phenyl)ethylideneaminooxy)pyrimidin- 4-ylamino)piperidine- 1 -carboxylate;";

        // Runs the sample with no timeout, no non-hits and OCR correction on.
        Extractor m = new Extractor(0, false, true);
        m.dbg = true;
        m.extract(new StringReader(data));
    }

}
