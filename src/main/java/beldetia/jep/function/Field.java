package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.struc.Molecule;
import org.nfunk.jep.ParseException;

import java.util.Stack;

/**
 * field('name'): the value of a property of the context molecule (e.g. an SDF field or a value
 * stored in a database column). Text that is a number gives the number.
 */
public class Field extends ChemFunction {

    private static final long serialVersionUID = 1L;

    public Field() {
        numberOfParameters = 1;
    }

    public void run(Stack s) throws ParseException {
        Object key = s.pop();
        Molecule mol = (Molecule) callback("mol", null);
        if (mol == null) {
            throw new ParseException("No molecule for field(" + key + ").");
        }
        Object value = mol.getPropertyObject(String.valueOf(key));
        if (value == null) {
            throw new ParseException("No field " + key + ".");
        }
        if (value instanceof Number) {
            value = new Double(((Number) value).doubleValue());
        } else if (value instanceof String) {
            try {
                value = Double.valueOf(((String) value).trim());
            } catch (NumberFormatException ex) {
                // not a number: the text itself
            }
        }
        s.push(value);
    }
}
