package beldetia.jep;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

import java.io.Serializable;

/**
 * Base of the Chemical Terms functions: a JEP function that reads the chemical objects of the
 * current evaluation (molecule, atom, query, fingerprint) from the context of its
 * {@link ChemJEP}. It takes any number of parameters unless a subclass says otherwise.
 */
public abstract class ChemFunction extends PostfixMathCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Boolean TRUE = Boolean.TRUE;
    public static final Boolean FALSE = Boolean.FALSE;
    /** Pushed when the context lacks what the function needs to decide. */
    public static final Double UNDECIDED = new Double(Double.NaN);

    protected transient ChemJEP jep = null;
    protected String licenseEnvironment = "";

    protected ChemFunction() {
        numberOfParameters = -1;
    }

    public void setJEP(ChemJEP jep) {
        this.jep = jep;
    }

    public ChemJEP getJEP() {
        return jep;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env != null ? env : "";
    }

    /**
     * Asks the context of the current evaluation for the named data.
     * @return the data, <code>null</code> without context or when the context lacks it
     */
    protected Object callback(String name, Object param) {
        ChemContext context = jep != null ? jep.getContext() : null;
        return context != null ? context.callback(name, param) : null;
    }

    protected static int getInt(Object p) throws ParseException {
        if (p instanceof Number) {
            return ((Number) p).intValue();
        }
        if (p instanceof String) {
            try {
                return Integer.parseInt(((String) p).trim());
            } catch (NumberFormatException ex) {
                throw new ParseException("Not an integer: " + p);
            }
        }
        throw new ParseException("Not an integer: " + p);
    }

    protected static double getDouble(Object p) throws ParseException {
        if (p instanceof Number) {
            return ((Number) p).doubleValue();
        }
        if (p instanceof Boolean) {
            return ((Boolean) p).booleanValue() ? 1 : 0;
        }
        throw new ParseException("Not a number: " + p);
    }
}
