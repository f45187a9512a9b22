package beldetia.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * An option string of the form "name1:value1 name2:value2 ...". The options are separated by
 * whitespace, or by the characters given in a leading "sep=X " declaration (like "sep=\n " for
 * one option per line). Option names are case-insensitive; a value may be a comma separated
 * list. An option without ":" has an empty value.
 */
public class CxOptions {

    /** Lower case name to option; keeps the order of the options. */
    private final Map<String, String[]> options = new LinkedHashMap<String, String[]>();

    /**
     * Parses an option string; null means no options.
     */
    public CxOptions(String optionString) {
        parse(optionString, null);
    }

    /**
     * Parses an option string that may only contain the given options.
     * @throws IllegalArgumentException for an option not allowed
     */
    public CxOptions(String[] allowedOptions, String optionString) {
        parse(optionString, allowedOptions);
    }

    private void parse(String s, String[] allowed) {
        if (s == null) {
            return;
        }
        String separators = " \t\r\n";
        if (s.startsWith("sep=")) {
            int end = s.indexOf(' ', 4);
            if (end < 0) {
                end = s.length();
            }
            separators = s.substring(4, end);
            if (separators.length() == 0) {
                separators = " \t\r\n";
            }
            s = end < s.length() ? s.substring(end + 1) : "";
        }
        StringTokenizer st = new StringTokenizer(s, separators);
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (token.length() == 0) {
                continue;
            }
            int i = token.indexOf(':');
            String name = i >= 0 ? token.substring(0, i).trim() : token;
            String value = i >= 0 ? token.substring(i + 1).trim() : "";
            if (allowed != null && !isAllowed(name, allowed)) {
                throw new IllegalArgumentException("Unknown option: " + name);
            }
            options.put(name.toLowerCase(), new String[] {name, value});
        }
    }

    private static boolean isAllowed(String name, String[] allowed) {
        for (int i = 0; i < allowed.length; ++i) {
            if (allowed[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value of an option, or null if it is not given.
     */
    public String getStringValue(String name) {
        String[] o = options.get(name.toLowerCase());
        return o != null ? o[1] : null;
    }

    /**
     * Returns the value of an option, or the default if it is not given.
     */
    public String getStringValue(String name, String defaultValue) {
        String v = getStringValue(name);
        return v != null ? v : defaultValue;
    }

    /**
     * Returns the value of an option as characters, or null if it is not given.
     */
    public char[] getValue(String name) {
        String v = getStringValue(name);
        return v != null ? v.toCharArray() : null;
    }

    /**
     * Returns the comma separated elements of the value of an option, or null if it is not
     * given.
     */
    public ArrayList<String> getValueList(String name) {
        String v = getStringValue(name);
        if (v == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(v, ",");
        while (st.hasMoreTokens()) {
            list.add(st.nextToken().trim());
        }
        return list;
    }

    /**
     * Returns the value of an option as an integer, or the default if it is not given.
     * @throws IllegalArgumentException if the value is not an integer
     */
    public int getIntValue(String name, int defaultValue) {
        String v = getStringValue(name);
        if (v == null || v.length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Integer value expected for option " + name
                                               + ": " + v);
        }
    }

    /**
     * Returns the value of an option as a boolean ("y", "yes", "true", "t", "1" or "n", "no",
     * "false", "f", "0"), or the default if it is not given; an option without value is true.
     * @throws IllegalArgumentException for another value
     */
    public boolean getBoolValue(String name, boolean defaultValue) {
        String v = getStringValue(name);
        if (v == null) {
            return defaultValue;
        }
        return getBooleanValue(name, v.length() == 0 ? "y" : v, defaultValue);
    }

    public boolean getBoolValue(String name, Boolean defaultValue) {
        return getBoolValue(name, defaultValue != null && defaultValue.booleanValue());
    }

    /**
     * Parses a boolean option value; null gives the default.
     * @throws IllegalArgumentException for a value that is not boolean
     */
    public static boolean getBooleanValue(String name, String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String v = value.trim().toLowerCase();
        if (v.equals("y") || v.equals("yes") || v.equals("true") || v.equals("t")
            || v.equals("1")) {
            return true;
        }
        if (v.equals("n") || v.equals("no") || v.equals("false") || v.equals("f")
            || v.equals("0")) {
            return false;
        }
        throw new IllegalArgumentException("Boolean value expected for option " + name + ": "
                                           + value);
    }

    /**
     * Sets the value of an option.
     */
    public void setOptionValue(String name, String value) {
        options.put(name.toLowerCase(), new String[] {name, value});
    }

    /**
     * Removes an option.
     */
    public void removeOption(String name) {
        options.remove(name.toLowerCase());
    }

    /**
     * Iterates over the option names as given, in their order.
     */
    public Iterator<String> optionNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (String[] o : options.values()) {
            names.add(o[0]);
        }
        return names.iterator();
    }

    /**
     * Sets hit display options from an option string: coloring (y/n), hitColor and nonHitColor
     * (#RRGGBB, 0xRRGGBB or a color name like red), alignmentMode (n/none/0, r/rotate/1,
     * p/partialClean/2), markushDisplayMode (o/original/0, r/reduced/1, rhg/2),
     * enumerateMarkush (y/n), similarityScoreDisplay (1 to 3), removeUnusedDefinitions (y/n).
     * @throws IllegalArgumentException for an unknown option or a wrong value
     */
    public static void setOptions(HitColoringAndAlignmentOptions o, String optionString) {
        CxOptions c = new CxOptions(new String[] {"coloring", "hitColor", "nonHitColor",
            "alignmentMode", "markushDisplayMode", "enumerateMarkush", "similarityScoreDisplay",
            "removeUnusedDefinitions"}, optionString);
        o.coloring = c.getBoolValue("coloring", o.coloring);
        String v = c.getStringValue("hitColor");
        if (v != null) {
            o.hitColor = parseColor(v);
        }
        v = c.getStringValue("nonHitColor");
        if (v != null) {
            o.nonHitColor = parseColor(v);
        }
        v = c.getStringValue("alignmentMode");
        if (v != null) {
            v = v.toLowerCase();
            if (v.equals("n") || v.equals("none") || v.equals("0")) {
                o.alignmentMode = 0;
            } else if (v.equals("r") || v.equals("rotate") || v.equals("1")) {
                o.alignmentMode = 1;
            } else if (v.equals("p") || v.equals("partialclean") || v.equals("2")) {
                o.alignmentMode = 2;
            } else {
                throw new IllegalArgumentException("Unknown alignment mode: " + v);
            }
        }
        v = c.getStringValue("markushDisplayMode");
        if (v != null) {
            v = v.toLowerCase();
            if (v.equals("o") || v.equals("original") || v.equals("0")) {
                o.markushDisplayMode = 0;
            } else if (v.equals("r") || v.equals("reduced") || v.equals("1")) {
                o.markushDisplayMode = 1;
            } else if (v.equals("rhg") || v.equals("2")) {
                o.markushDisplayMode = 2;
            } else {
                throw new IllegalArgumentException("Unknown Markush display mode: " + v);
            }
        }
        o.enumerateMarkush = c.getBoolValue("enumerateMarkush", o.enumerateMarkush);
        o.similarityScoreDisplay = c.getIntValue("similarityScoreDisplay",
                                                 o.similarityScoreDisplay);
        o.setRemoveUnusedDefitions(c.getBoolValue("removeUnusedDefinitions",
                                                  o.isRemoveUnusedDefitions()));
    }

    private static java.awt.Color parseColor(String v) {
        String s = v.trim();
        try {
            if (s.startsWith("#")) {
                return new java.awt.Color(Integer.parseInt(s.substring(1), 16));
            }
            if (s.startsWith("0x") || s.startsWith("0X")) {
                return new java.awt.Color(Integer.parseInt(s.substring(2), 16));
            }
            java.lang.reflect.Field f = java.awt.Color.class.getField(s.toLowerCase());
            return (java.awt.Color) f.get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unknown color: " + v);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (String[] o : options.values()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(o[0]);
            if (o[1].length() > 0) {
                sb.append(':').append(o[1]);
            }
        }
        return sb.toString();
    }
}
