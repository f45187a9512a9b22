/*
 * A simple locant that also carries a valence number; it prints the locant text followed by an
 * l-superscript marker, and equality adds the valence to the inherited locant comparison.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * Locant class with valence info
 * example: l^5^
 */
public class NonStdValenceLocant extends SimpleLocant {
    private int valence;

    public NonStdValenceLocant(int i, int p, int valence) {
        super(i, p);
        this.valence = valence;
    }

    public int getValence() {
        return valence;
    }

    public void setValence(int i) {
        valence = i;
    }

    /**
     * Example: value 2 with one parent prime and valence 5 gives "2'$l^{5}"; a bare "0" with no
     * primes is dropped, so value 0 with valence 4 gives "$l^{4}".
     */
    public String toString() {
        String s = Integer.toString(value);

        for (int i = 0; i < parent; ++i) {
            s += "'";
        }

        if (s.equals("0")) {
            s = "";
        }

        s += "$l^{" + Integer.toString(valence) + "}";

        return s;
    }

    public boolean equals(Object o) {
        if (!(o instanceof NonStdValenceLocant)) {
            return false;
        }

        NonStdValenceLocant loc = (NonStdValenceLocant)o;
        return super.equals(loc) && valence == loc.valence;
    }
}
