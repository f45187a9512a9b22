package beldetia.marvin.modelling.util;

/**
 * A mutable int, for passing an int out of a method.
 */
public class IntegerBuffer {

    public int v;

    public IntegerBuffer() {
    }
}
