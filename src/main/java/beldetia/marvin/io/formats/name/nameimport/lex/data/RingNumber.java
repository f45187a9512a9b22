/*
 * A locant holding a ring number with up to two optional extra indices, where -1 marks an index as
 * absent.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class RingNumber extends Locant {

    private int first = -1;
    private int second = -1;

    public RingNumber(int value) {
        this(value, -1, -1);
    }

    public RingNumber(int value, int first) {
        this(value, first, -1);
    }

    public RingNumber(int value, int first, int second) {
        this.value = value;
        this.first = first;
        this.second = second;
    }

    /**
     * An absent (-1) index reads as 0, and hasFirst is true only above 0, so an index of 0 still
     * prints in toString while hasFirst reports false.
     */
    public int getFirst() {
        return Math.max(first, 0);
    }

    public void setFirst(int value) {
        first = value;
    }

    public boolean hasFirst() {
        return first > 0;
    }

    public int getSecond() {
        return Math.max(second, 0);
    }

    public void setSecond(int value) {
        second = value;
    }

    public boolean hasSecond() {
        return second > 0;
    }

    /**
     * Example: value 3, first 2 and no second gives "3^(2)"; the second index is printed only when
     * the first is present.
     */
    public String toString() {
        String s = new SimpleLocant(value).toString();

        if (first > -1) {
            s += "^(" + Integer.toString(first);
            if (second > -1) {
                s += "," + Integer.toString(second);
            }
            s += ")";
        }

        return s;
    }

    public boolean equals(Object o) {
        if (!(o instanceof RingNumber)) {
            return false;
        }
        RingNumber rn = (RingNumber) o;
        return first == rn.first && second == rn.second && super.equals(o);
    }
}
