package beldetia.marvin.view.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field accepting only a whole number.
 */
public class WholeNumberField extends JTextField {

    private static final long serialVersionUID = 6143267430178620384L;

    /** Flag: negative numbers are not accepted. */
    public static final int NONNEGATIVE = 1;

    /** Flag: zero is accepted (with NONNEGATIVE). */
    public static final int ZERO_ALLOWED = 2;

    private final int flags;

    /**
     * @param value   the initial value
     * @param columns the width of the field in columns
     * @param flags   {@link #NONNEGATIVE} and {@link #ZERO_ALLOWED}
     */
    public WholeNumberField(int value, int columns, int flags) {
        super(columns);
        this.flags = flags;
        setValue(value);
    }

    /**
     * Gets the number in the field; an empty or invalid field gives the
     * smallest accepted value.
     */
    public int getValue() {
        int min = getMinimum();
        try {
            int v = Integer.parseInt(getText().trim());
            return (v < min) ? min : v;
        } catch (NumberFormatException e) {
            return (min == Integer.MIN_VALUE) ? 0 : min;
        }
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }

    private int getMinimum() {
        if ((flags & NONNEGATIVE) == 0) {
            return Integer.MIN_VALUE;
        }
        return (flags & ZERO_ALLOWED) != 0 ? 0 : 1;
    }

    protected Document createDefaultModel() {
        return new WholeNumberDocument();
    }

    private class WholeNumberDocument extends PlainDocument {
        private static final long serialVersionUID = 1L;

        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            if (str == null) {
                return;
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (Character.isDigit(c)
                        || (c == '-' && offs + i == 0 && (flags & NONNEGATIVE) == 0)) {
                    sb.append(c);
                }
            }
            super.insertString(offs, sb.toString(), a);
        }
    }
}
