/*
 * Normalizes raw name text before lexing. The steps run in a fixed order: optional HTML decoding,
 * XML tag rewriting, removal of a trailing language tag and qualifier, then trimming. Next,
 * typographic quote and prime characters become ASCII quotes, the text is selectively lowercased,
 * and Greek letter words become Greek letters. Lowercasing keeps uppercase letters that carry
 * meaning in names, such as isolated letters, locant-bound hydrogens, Roman numerals and formula
 * fragments. Its helper predicates each inspect one uppercase character in context.
 */
package beldetia.marvin.io.formats.name.nameimport;

public class Standardize {
    /**
     * Suffixes checked by removeQualifiers; only the first one that matches is removed.
     */
    private static String[] qualifiers = new String[]{"(USAN)"};

    public Standardize() {
    }

    public static String get(String text) {
        return get(text, true);
    }

    /**
     * With decodeHtml false, the caller must already have decoded HTML escapes.
     */
    public static String get(String text, boolean decodeHtml) {
        if (decodeHtml) {
            text = decodeHTML(text);
        }

        text = rewriteXML(text);
        text = removeLanguageID(text);
        text = removeQualifiers(text).trim();
        text = text.replace('\u0092', '\'');
        text = text.replace('\u0094', '"');
        text = text.replace('\u2032', '\'');
        text = text.replace('\u2033', '"');
        text = text.replace("\u2034", "'''");
        text = text.replace("\u2057", "\"\"");
        text = text.replace('\u2019', '\'');
        // Runs before the Greek word replacements, so a capitalized "Alpha" is caught once the
        // text has been lowered. If lowercasing is skipped for mixed-case text, the capitalized
        // form stays.
        text = toLowerCase(text);
        text = text.replace(".alpha.", "α").replace(".beta.", "β").replace(".omega.", "ω");
        // The word must be followed by a non-letter or the end of the text. "alpha-d-glucose"
        // becomes "α-d-glucose" and "alpha1" becomes "α1", but "alphaxyz" is left alone.
        text = text.replaceAll("alpha([^a-z]|$)", "α$1").replaceAll("beta([^a-z]|$)", "β$1").replaceAll("omega([^a-z]|$)", "ω$1");
        // A leading "a-" or "b-" is read as a Greek prefix, so "a-pinene" becomes "α-pinene". The
        // uppercase forms can only match when lowercasing left the text unchanged.
        if (text.startsWith("a-") || text.startsWith("A-")) {
            text = "α" + text.substring(1);
        }

        if (text.startsWith("b-") || text.startsWith("B-")) {
            text = "β" + text.substring(1);
        }

        return text;
    }

    public static String decodeHTML(String text) {
        text = decodeHTMLNumeric(text);
        text = decodeHTMLEntities(text);
        return text;
    }

    /**
     * Decodes "&#NN;" (decimal) and "&#xNN;" (hex, lowercase x only), casting each value to char.
     * So "p&#NN;q" becomes "p", then the character NN, then "q".
     */
    private static String decodeHTMLNumeric(String text) {
        int savedPos = text.indexOf("&#");
        if (savedPos == -1) {
            return text;
        } else {
            StringBuilder sb = new StringBuilder(text.substring(0, savedPos));

            int end;
            // The loop stops when an "&#" has no later ';'. It then returns the original text,
            // dropping every decoding already done.
            for (int pos = savedPos + 2; (end = text.indexOf(';', pos)) != -1; pos = savedPos + 2) {
                String num = text.substring(pos, end);
                if (num.startsWith("x")) {
                    try {
                        sb.append((char) Integer.parseInt(num.substring(1), 16));
                    } catch (NumberFormatException e) {
                        // Any unparsable body, such as "&#X41;" with an uppercase X, makes the
                        // whole text come back unchanged.
                        return text;
                    }
                } else {
                    try {
                        sb.append((char) Integer.parseInt(num));
                    } catch (NumberFormatException e) {
                        return text;
                    }
                }

                // The search for the next escape starts after the current ';', and the plain text
                // between escapes is copied verbatim.
                savedPos = text.indexOf("&#", end + 1);
                if (savedPos == -1) {
                    sb.append(text.substring(end + 1));
                    return sb.toString();
                }

                sb.append(text.substring(end + 1, savedPos));
            }

            return text;
        }
    }

    /**
     * Capitalized entity names are mapped to the lowercase Greek letter as well.
     */
    private static String decodeHTMLEntities(String text) {
        text = text.replace("&alpha;", "α").replace("&Alpha;", "α");
        text = text.replace("&beta;", "β").replace("&Beta;", "β");
        text = text.replace("&gamma;", "γ").replace("&Gamma;", "γ");
        text = text.replace("&delta;", "δ").replace("&Delta;", "δ");
        text = text.replace("&lt;", "<").replace("&gt;", ">");
        text = text.replace("&laquo;", "«").replace("&raquo;", "»");
        return text;
    }

    private static String rewriteXML(String text) {
        text = text.replace("<plusmn/>", "±");
        return text;
    }

    /**
     * Text of three characters or fewer is never changed. A four-character text is lowered only if
     * just its first letter is uppercase, so "Urea" becomes "urea" but "DMSO" stays. Longer text
     * is left alone when hasUpperAfterLower finds mixed case. Otherwise each uppercase character
     * is lowered unless keepCharsUnchanged says to keep it and the characters after it.
     */
    private static String toLowerCase(String text) {
        int length = text.length();
        if (length > 3 && (length != 4 || firstUpperOnly(text))) {
            if (hasUpperAfterLower(text)) {
                return text;
            } else {
                StringBuffer sb = null;

                // For example, "Methanol": at 'M', every keep-check fails and countUpperThenNumber
                // meets 'e', so it returns 0. The 'M' is lowered, giving "methanol".
                for (int i = 0; i < length; ++i) {
                    char c = text.charAt(i);
                    int keepUnchanged = keepCharsUnchanged(c, i, length, text);
                    if (keepUnchanged > 0) {
                        if (sb != null) {
                            sb.append(text.substring(i, i + keepUnchanged));
                        }

                        i += keepUnchanged - 1;
                    } else {
                        // The buffer is created only at the first character that actually changes,
                        // copying the skipped prefix. If nothing changes, the original string is
                        // returned.
                        if (sb == null) {
                            sb = new StringBuffer(text.substring(0, i));
                        }

                        sb.append(Character.toLowerCase(c));
                    }
                }

                if (sb == null) {
                    return text;
                } else {
                    return sb.toString();
                }
            }
        } else {
            return text;
        }
    }

    /**
     * True only when the first character is uppercase and every later character is lowercase. A
     * digit or symbol anywhere after the first position makes it false.
     */
    private static boolean firstUpperOnly(String text) {
        if (text.length() == 0) {
            return false;
        } else if (!Character.isUpperCase(text.charAt(0))) {
            return false;
        } else {
            int l = text.length();

            while (true) {
                --l;
                if (l < 1) {
                    return true;
                }

                if (!Character.isLowerCase(text.charAt(l))) {
                    return false;
                }
            }
        }
    }

    /**
     * True when an uppercase letter follows a lowercase one, unless that lowercase letter itself
     * follows a digit. "ethylMethyl" is true, but the "H" in "4aH" is ignored.
     */
    private static boolean hasUpperAfterLower(String text) {
        int l = text.length();
        if (l == 0) {
            return false;
        } else {
            char lastLower = text.charAt(0);
            char lastButOneLower = 0;
            int i = 1;

            while (i < l) {
                char c = text.charAt(i);
                // lastLower and lastButOneLower hold the previous two characters whatever their
                // case. The second starts as char zero, which is not a digit.
                if (Character.isUpperCase(c) && Character.isLowerCase(lastLower) && !Character.isDigit(lastButOneLower)) {
                    return true;
                }

                lastButOneLower = lastLower;
                lastLower = c;
                ++i;
            }

            return false;
        }
    }

    /**
     * Returns how many characters starting at i to copy unchanged, or 0 to lower this one.
     * Non-uppercase characters always give 1, and the checks run in the order written, with the
     * first match winning.
     */
    static int keepCharsUnchanged(char c, int i, int l, String text) {
        if (!Character.isUpperCase(c)) {
            return 1;
        } else if (isSingle(c, i, l, text)) {
            return 1;
        } else if (isDoubleUpper(c, i, l, text)) {
            return 2;
        } else if (isUpperAfterLocant(c, i, l, text)) {
            return 1;
        } else if (isRomanNumeral(c, i, l, text)) {
            return 1;
        } else if (isCasNameVersion(c, i, l, text)) {
            return 3;
        } else {
            int count = countUpperThenNumber(i, l, text);
            return count != 0 ? count : 0;
        }
    }

    /**
     * An uppercase letter with no letter on either side, such as each N in "N,N-dimethyl".
     */
    static boolean isSingle(char c, int i, int l, String text) {
        return (i == 0 || !Character.isLetter(text.charAt(i - 1))) && (i + 1 == l || !Character.isLetter(text.charAt(i + 1)));
    }

    /**
     * Two uppercase letters standing alone as a pair, such as "RS" in "(RS)". Both are kept, so
     * the caller skips the second.
     */
    static boolean isDoubleUpper(char c, int i, int l, String text) {
        if (i + 1 >= l) {
            return false;
        } else {
            return (i == 0 || !Character.isLetter(text.charAt(i - 1))) && Character.isUpperCase(text.charAt(i + 1)) && (i + 2 == l || !Character.isLetter(text.charAt(i + 2)));
        }
    }

    /**
     * Uppercase letter after a digit and a lowercase letter, such as the H in "4aH".
     */
    static boolean isUpperAfterLocant(char c, int i, int l, String text) {
        if (i < 2) {
            return false;
        } else {
            return Character.isDigit(text.charAt(i - 2)) && Character.isLowerCase(text.charAt(i - 1));
        }
    }

    /**
     * Scans left to a space or '(' and right to a space or ')', or to the ends of the text. Every
     * character met must be I, V or X, so "(III)" is kept, but a word merely starting with "I" is
     * not.
     */
    static boolean isRomanNumeral(char c, int i, int l, String text) {
        if (!isRomanNumeral(c)) {
            return false;
        } else {
            int j = i;
            while (--j >= 0) {
                char from = text.charAt(j);
                if (from == ' ' || from == '(') {
                    break;
                }

                if (!isRomanNumeral(from)) {
                    return false;
                }
            }

            j = i;
            while (++j < l) {
                char to = text.charAt(j);
                if (to == ' ' || to == ')') {
                    break;
                }

                if (!isRomanNumeral(to)) {
                    return false;
                }
            }

            return true;
        }
    }

    static boolean isRomanNumeral(char c) {
        return c == 'I' || c == 'V' || c == 'X';
    }

    /**
     * Matches a 'C' after a digit and followed by 'I' and then ')' or ',', as in "(9CI)". The
     * three characters "CI)" are kept.
     */
    static boolean isCasNameVersion(char c, int i, int l, String text) {
        if (c != 'C') {
            return false;
        } else if (i != 0 && i < l - 2) {
            return Character.isDigit(text.charAt(i - 1)) && text.charAt(i + 1) == 'I' && (text.charAt(i + 2) == ')' || text.charAt(i + 2) == ',');
        } else {
            return false;
        }
    }

    /**
     * Counts the uppercase run from i up to the first digit. "CH2" returns 2, keeping "CH". The
     * result is 0 if a non-uppercase, non-digit character or the end of the text comes first.
     */
    static int countUpperThenNumber(int i, int l, String text) {
        for (int n = 1; i + n < l; ++n) {
            char c2 = text.charAt(i + n);
            if (Character.isDigit(c2)) {
                return n;
            }

            if (!Character.isUpperCase(c2)) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * At most one qualifier is removed. Without a qualifier, a trailing bracket group starting at
     * the last " [" is dropped, so "ethanol [INN]" becomes "ethanol". The caller trims afterwards.
     */
    private static String removeQualifiers(String s) {
        String[] all = qualifiers;
        int count = all.length;

        for (int k = 0; k < count; ++k) {
            String qualifier = all[k];
            if (s.endsWith(qualifier)) {
                return s.substring(0, s.length() - qualifier.length());
            }
        }

        // A name ending in "]" with no preceding " [" is kept whole.
        if (s.endsWith("]")) {
            int lastBracket = s.lastIndexOf(" [");
            if (lastBracket != -1) {
                return s.substring(0, lastBracket);
            }
        }

        return s;
    }

    /**
     * The tag is removed only when it closes the text, as in "Ethanol (German)". Once that
     * matches, replaceAll removes every bracketed occurrence of that identifier, and later
     * identifiers are not tried.
     */
    private static String removeLanguageID(String s) {
        String leftBracket = "[\\(|\\[]";
        String rightBracket = "[\\]|\\)]";
        String[] languageIDs = new String[]{"GERMAN", "German", "VAN"};

        for (int i = 0; i < languageIDs.length; ++i) {
            if (s.matches(".*" + leftBracket + languageIDs[i] + rightBracket)) {
                s = s.replaceAll(leftBracket + languageIDs[i] + rightBracket, "").trim();
                break;
            }
        }

        return s;
    }
}
