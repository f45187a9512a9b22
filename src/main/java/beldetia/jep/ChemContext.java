package beldetia.jep;

import java.io.Serializable;

/**
 * The evaluation context of a compiled Chemical Terms expression: it holds the chemical objects
 * (molecule, atom, reaction, search hit) that the functions of the expression ask for by name
 * through {@link #callback(String, Object)}.
 */
public abstract class ChemContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Answers a function's request for context data, e.g. "mol" for the molecule or "atom" for
     * the atom index. A name this context does not know gives <code>null</code>.
     * @param name the name of the requested data
     * @param param a parameter of the request (e.g. a molecule to compute a fingerprint for)
     * @return the data, or <code>null</code>
     */
    public Object callback(String name, Object param) {
        return null;
    }

    /**
     * Forgets the objects set in this context.
     */
    public void clear() {
    }
}
