package beldetia.naming;

import java.util.ArrayList;

/**
 * Utility methods for accessing naming functionality
 */
public class Bridge {

    private Bridge() {}

    public static final ArrayList<NameConverter> getNameConverters() {
        // This returns the live list rather than a copy, so changes made through it affect
        // NameConverters directly.
        return NameConverters.converters;
    }

}
