package beldetia.jep;

import org.nfunk.jep.SymbolTable;
import org.nfunk.jep.Variable;
import org.nfunk.jep.VariableFactory;

/**
 * The symbol table of the evaluator: named values (functional groups, named molecules, script
 * variables) that every compiled expression starts with. Merging another table takes over the
 * values of its variables, and leaves out its constants (e.g. pi, e), which every expression has
 * anyway.
 */
public class ChemSymbolTable extends SymbolTable {

    private static final long serialVersionUID = 1L;

    public ChemSymbolTable() {
        super(new VariableFactory());
    }

    public Object put(Object key, Object val) {
        if (val instanceof Variable) {
            Variable var = (Variable) val;
            if (var.isConstant()) {
                return null;
            }
            val = var.getValue();
        }
        return super.put(key, val);
    }
}
