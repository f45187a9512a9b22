/*
 * Encodes plain numbers, lettered numbers and the alpha, beta and omega positions in one int, with
 * primes taken from the inherited parent count and an optional Greek letter tag.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * simple locant: integer (eg. 2,1), apostrophed integer (eg. 2'), lettered integer (value>100), alpha/beta/omega
 */
public class SimpleLocant extends Locant {
    public char greekLetter = '\0'; // 0: no
    private boolean isOrthoMetaPara = false;

    public SimpleLocant(int i) {
        value = i;
    }

    public SimpleLocant(int i, char c) {
        value = i;
        greekLetter = c;
    }

    public SimpleLocant(int i, int p) {
        super();
        value = i;
        parent = p;
    }

    public SimpleLocant(int i, boolean oomp) {
        value = i;
        isOrthoMetaPara = oomp;
    }

    public boolean isOrthoMetaPara() {
        return isOrthoMetaPara;
    }

    /**
     * True only for the three reserved top values printed as alpha, beta and omega;
     * isNumGreekLocant checks the separate greekLetter tag instead.
     */
    public boolean isGreekLetter() {
        return value == Integer.MAX_VALUE || value == Integer.MAX_VALUE - 1 || value == Integer.MAX_VALUE - 2;
    }

    public boolean isNumGreekLocant() {
        return greekLetter != '\0';
    }

    public String toString() {
        if (value == Integer.MAX_VALUE) {
            return "alpha";
        }
        if (value == Integer.MAX_VALUE - 1) {
            return "beta";
        }
        if (value == Integer.MAX_VALUE - 2) {
            return "omega";
        }

        String s = "";
        int v = value;
        char b = '.';
        // Values above 100 pack a letter into the last two digits, with 1 meaning 'a': 203 splits
        // into number 2 and letter 'c' and prints "2c".
        if (v > 100) {
            b = (char) (v % 100 + 'a' - 1);
            v = v / 100;
        }
        s = Integer.toString(v);
        if (b != '.') {
            s += b;
        }
        for (int i = 0; i < parent; ++i) {
            s += "'";
        }
        if (greekLetter != '\0') {
            s += " greek(" + greekLetter + ")";
        }
        return s;
    }
}
