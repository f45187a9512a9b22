package beldetia.jchem.gui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field that takes digits only and gives its content as a whole number.
 */
public class WholeNumberField extends JTextField {

    public WholeNumberField() {
        super();
    }

    /**
     * @param value the number shown first
     * @param columns width in characters
     */
    public WholeNumberField(int value, int columns) {
        super(columns);
        setValue(value);
    }

    /**
     * Returns the number typed, 0 if the field is empty.
     */
    public int getValue() {
        String s = getText();
        if (s == null || s.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }

    protected Document createDefaultModel() {
        return new WholeNumberDocument();
    }

    private static class WholeNumberDocument extends PlainDocument {
        public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException {
            if (str == null) {
                return;
            }
            StringBuffer digits = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (Character.isDigit(c)) {
                    digits.append(c);
                }
            }
            super.insertString(offs, digits.toString(), a);
        }
    }
}
