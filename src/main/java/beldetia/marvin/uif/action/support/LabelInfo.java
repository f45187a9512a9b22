package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

/**
 * Provides means of encoding and parsing action names for mnemonic
 * information.
 */
public class LabelInfo {

    /**
     * A single '&' marks the next character as the mnemonic; "&&" stands for a literal '&'.
     */
    public static final char MNEMONIC_CHAR = '&';

    /**
     * Equals 0, the same as KeyEvent.VK_UNDEFINED, so a missing mnemonic can be passed straight to
     * Swing setters.
     */
    public static final int NO_MNEMONIC = Character.MIN_VALUE;


    private String name;
    private int mnemonic;
    private int mnemonicIndex;

    /**
     * Creates a new instance of {@code LabelInfo} representing a name
     * with no mnemonic.
     */
    public LabelInfo() {
        this(null);
    }

    /**
     * Creates a new instance of {@code LabelInfo}.
     * @param name the action label or {@code null}
     */
    public LabelInfo(String name) {
        this(name, NO_MNEMONIC);
    }

    /**
     * Creates a new instance of {@code LabelInfo} as the encoded
     * representation of {@code name} and {@code charKey}.
     * @param name the (unencoded) action name
     * @param charKey the mnemonic key or {@code null} if no mnemonic char
     * is defined; see {@code java.awt.KeyEvent} for valid key codes
     * @see java.awt.KeyEvent#getKeyCode
     */
    public LabelInfo(String name, Integer charKey) {
        this(name, charKey != null ? charKey.intValue() : NO_MNEMONIC);
    }

    /**
     * Creates a new instance of {@code LabelInfo} for the parameters.
     * @param name the (unencoded) action name
     * @param charKey the mnemonic key or {@code NO_MNEMONIC} if no mnemonic char
     * is defined; see {@code java.awt.KeyEvent} for valid key codes
     * @see java.awt.KeyEvent#getKeyCode
     */
    public LabelInfo(String name, int charKey) {
        // When no index is given, it is derived from the first case-insensitive occurrence of the
        // key in the name; for example "Open" with 'P' gives 1.
        this(name, charKey, findMnemonicIndex(name, charKey));
    }

    /**
     * Creates a new instance of {@code LabelInfo} for the parameters.
     * @param name the (unencoded) action name
     * @param charKey the mnemonic key or {@code null} if no mnemonic char
     * is defined; see {@code java.awt.KeyEvent} for valid key codes
     * @param mnemonicIndex the position of the mnemonic char in {@code name}
     * @see java.awt.KeyEvent#getKeyCode
     */
    public LabelInfo(String name, Integer charKey, Integer mnemonicIndex) {
        // A null index becomes -1, which means no underline; it is not recomputed from the key.
        this(name, charKey != null ? charKey.intValue() : NO_MNEMONIC,
                mnemonicIndex != null ? mnemonicIndex.intValue() : -1);
    }

    /**
     * Creates a new instance of {@code LabelInfo} for the parameters.
     * @param name the (unencoded) action name
     * @param charKey the mnemonic key or {@code NO_MNEMONIC} if no mnemonic char
     * is defined; see {@code java.awt.KeyEvent} for valid key codes
     * @param mnemonicIndex the position of the mnemonic char in {@code name}
     * or -1 if no mnemonic is valid
     * @see java.awt.KeyEvent#getKeyCode
     */
    public LabelInfo(String name, int charKey, int mnemonicIndex) {
        this.name = name;
        this.mnemonic = charKey;
        this.mnemonicIndex = mnemonicIndex;
    }


    /**
     * Convenience method to obtain mnemonic data from an action's
     * properties. The action's name, mnemonic key and displayed mnemonic
     * index are read.
     * @param action an {@code Action} instance
     * @return the parsed result
     * @see Action
     */
    public static LabelInfo parse(Action action) {
        // All three values are read as typed objects, so a value of another type raises
        // ClassCastException.
        return new LabelInfo(
                (String) action.getValue(Action.NAME),
                (Integer) action.getValue(Action.MNEMONIC_KEY),
                (Integer) action.getValue("DisplayedMnemonicIndex"));
    }

    /**
     * Parses the encoded action name for mnemonic hints.
     * @param actionName the (encoded) action name
     * @return the parsed result
     */
    public static LabelInfo parse(String actionName) {
        if (actionName == null) {
            return new LabelInfo(null);
        }

        // This index points at the marker '&', not at the mnemonic character.
        int mnemonicIndex = getMnemonicIndex(actionName);
        if (mnemonicIndex == -1) {
            return new LabelInfo(decode(actionName));
        }

        // getMnemonicIndex only returns indexes that have a following character, so
        // charAt(mnemonicIndex + 1) is in range. The char is uppercased because key codes for
        // letters are uppercase.
        final char mnemonicChar =
                Character.toUpperCase(actionName.charAt(mnemonicIndex + 1));
        // Each half is decoded separately so the displayed index is measured in unescaped text.
        // For example "A&&B&Cd" gives start "A&B", name "A&BCd", index 3, key 'C'.
        String start = decode(actionName.substring(0, mnemonicIndex));
        String end = decode(actionName.substring(mnemonicIndex + 1));
        return new LabelInfo(start + end, mnemonicChar, start.length());
    }

    /**
     * Convenience method to configure an action's properties for the supplied
     * encoded name.
     * @see Action#NAME
     * @see Action#MNEMONIC_KEY
     * @param action an {@code Action} instance
     * @param actionName the (encoded) action name
     */
    public static void configure(Action action, String actionName) {
        parse(actionName).configure(action);
    }


    private static String decode(String encodedName) {
        if (encodedName.indexOf(MNEMONIC_CHAR) == -1) {
            return encodedName;
        }
        String from = new String(new char[] {MNEMONIC_CHAR, MNEMONIC_CHAR});
        // String.replaceAll takes a regex; "&&" and "&" have no special meaning in regex or in the
        // replacement, so plain text works here.
        return encodedName.replaceAll(from, Character.toString(MNEMONIC_CHAR));
    }

    private static String encode(String name) {
        if (name.indexOf(MNEMONIC_CHAR) == -1) {
            return name;
        }
        return name.replaceAll(Character.toString(MNEMONIC_CHAR),
                new String(new char[] {MNEMONIC_CHAR, MNEMONIC_CHAR}));
    }

    /**
     * Returns the position of the first '&' that is not part of "&&". A trailing lone '&' is
     * ignored, so "Save&" has no mnemonic.
     */
    private static int getMnemonicIndex(String encodedName) {
        if (encodedName == null) {
            return -1;
        }

        int index = encodedName.indexOf(MNEMONIC_CHAR);
        while (index != -1) {
            if (index + 1 < encodedName.length()) {
                if (encodedName.charAt(index + 1) != MNEMONIC_CHAR) {
                    return index;
                }
                // The increment, together with the +1 in the search below, moves past both
                // characters of an escaped "&&".
                index++; // skip next char
            }
            index = encodedName.indexOf(MNEMONIC_CHAR, index + 1);
        }
        return -1;
    }

    private static int findMnemonicIndex(String name, int charKey) {
        if (name == null || charKey == NO_MNEMONIC) {
            return -1;
        }

        // The cast to char assumes that key codes for letters and digits match their characters,
        // as VK_A through VK_Z and VK_0 through VK_9 do.
        char uppercase = Character.toUpperCase((char) charKey);
        char lowercase = Character.toLowerCase((char) charKey);

        int uppercaseIndex = name.indexOf(uppercase);
        int lowercaseIndex = name.indexOf(lowercase);

        if (uppercaseIndex == -1) {
            return lowercaseIndex;
        }
        if (lowercaseIndex == -1) {
            return uppercaseIndex;
        }
        // When both cases occur, the earliest match wins; for example "fileF" with 'F' gives 0.
        return (lowercaseIndex < uppercaseIndex) ?
                lowercaseIndex : uppercaseIndex;
    }


    /**
     * Returns the encoded representation of the action name or {@code null} if
     * no name is set
     * @return the encoded representation of the action name or {@code null}
     */
    public String getEncodedString() {
        // A name with no mnemonic index is returned without escaping, so any '&' in it reads back
        // as a marker. Only names with an index are round-trip encoded.
        if (mnemonicIndex == -1 || name == null) {
            return name;
        }
        return encode(name.substring(0, mnemonicIndex))
                + MNEMONIC_CHAR
                + encode(name.substring(mnemonicIndex));
    }

    /**
     * Returns the action name.
     * @return the action name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the mnemonic key.
     * @return the mnemonic key or NO_MNEMONIC if not set
     */
    public int getMnemonic() {
        return mnemonic;
    }

    /**
     * Returns the mnemonic index.
     * @return the mnemonic index or -1 if not set
     */
    public int getMnemonicIndex() {
        return mnemonicIndex;
    }

    /**
     * Sets the action properties to describe the action label represented by
     * this object.<br>The following action properties are set:
     * {@code Name}, {@code MnemonicKey} and {@code DisplayedMnemonicIndex}.
     * @param action an {@code Action} instance to set as the action properties
     */
    public void configure(Action action) {
        action.putValue(Action.NAME, name);
        // NO_MNEMONIC is stored as Integer 0 rather than null, so the key is always present on the
        // action.
        action.putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
        action.putValue("DisplayedMnemonicIndex", new Integer(mnemonicIndex));
    }

    /**
     * Sets the JMenuItem properties to describe the action label represented by
     * this object.<br>The following properties are set:
     * <ul>
     * <li>text</li>
     * <li>mnemonic</li>
     * <li>displayedMnemonicIndex</li>
     * </ul>
     * @param item a {@code JMenuItem} instance to set the properties for.
     */
    public void configure(JMenuItem item) {
        item.setText(name);
        item.setMnemonic(mnemonic);
        item.setDisplayedMnemonicIndex(mnemonicIndex);
    }

    /**
     * Sets the JLabel properties to describe the action label represented by
     * this object.<br>The following properties are set:
     * <ul>
     * <li>text</li>
     * <li>displayedMnemonic</li>
     * <li>displayedMnemonicIndex</li>
     * </ul>
     * @param label a {@code JLabel} instance to set the properties for.
     */
    public void configure(JLabel label) {
        label.setText(name);
        label.setDisplayedMnemonic(mnemonic);
        label.setDisplayedMnemonicIndex(mnemonicIndex);
    }

    /**
     * Sets the supplied properties to describe the action label represented by
     * this object.<br>The following properties are set:
     * {@code Name}, {@code MnemonicKey} and {@code DisplayedMnemonicIndex}.
     * @param properties an {@code ActionProperties} instance to set the properties for.
     */
    public void configure(ActionProperties properties) {
        properties.setName(name);
        if (name != null) {
            // A nameless label clears the mnemonic keys to null instead of storing 0 and -1, so
            // DelegatingProperties falls back to its delegate.
            properties.setMnemonicKey(new Integer(mnemonic));
            properties.setDisplayedMnemonicIndex(new Integer(mnemonicIndex));
        } else {
            properties.setMnemonicKey(null);
            properties.setDisplayedMnemonicIndex(null);
        }
    }
}
