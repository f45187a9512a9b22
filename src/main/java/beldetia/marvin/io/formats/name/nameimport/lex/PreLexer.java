package beldetia.marvin.io.formats.name.nameimport.lex;

/**
 * Normalizes the text of a name before lexing: typographic dashes, primes and spaces become their
 * plain forms, runs of white space shrink to one space, and spaces next to hyphens, commas and
 * brackets are dropped. In data mining mode text around the name (a trailing full stop, comma or
 * semicolon of the sentence) is cut off as well.
 */
class PreLexer {

    private PreLexer() {
    }

    static String preParseName(String input, boolean dataMining) {
        String s = input;
        s = s.replace('\u2010', '-').replace('\u2011', '-').replace('\u2012', '-').replace('\u2013', '-')
                .replace('\u2014', '-').replace('\u2212', '-').replace('\u00ad', '-');
        s = s.replace('\u2032', '\'').replace('\u2019', '\'').replace('\u2018', '\'').replace('`', '\'')
                .replace('\u2033', '"').replace('\u201d', '"');
        s = s.replace('\u00a0', ' ').replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        s = s.replaceAll(" {2,}", " ").trim();
        // no space around hyphens, commas and inside brackets
        s = s.replaceAll(" ?- ?", "-").replaceAll(" ?, ?", ",");
        s = s.replaceAll("([\\(\\[\\{]) ", "$1").replaceAll(" ([\\)\\]\\}])", "$1");
        if (dataMining) {
            while (s.length() > 0 && ".,;:".indexOf(s.charAt(s.length() - 1)) >= 0) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }
}
