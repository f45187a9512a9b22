package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * Fusion locant of a fused ring name, like the "2,3-b" in "thieno[2,3-b]furan": the first two
 * numbers are the atoms of the attached component, the value is the letter of the fusion bond of
 * the base component.
 */
public class FusedLocant extends Locant {
    private int first;
    private int second;

    public FusedLocant(int first, int second, int letter) {
        this.first = first;
        this.second = second;
        this.value = letter;
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public char getLetter() {
        return (char) value;
    }

    public String toString() {
        return first + "," + second + "-" + (char) value;
    }

    public boolean equals(Object o) {
        if (!(o instanceof FusedLocant)) {
            return false;
        }
        FusedLocant f = (FusedLocant) o;
        return first == f.first && second == f.second && value == f.value;
    }

    public int hashCode() {
        return (first * 100 + second) * 100 + value;
    }
}
