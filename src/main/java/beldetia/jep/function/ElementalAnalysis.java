/*
 * Resolves the molecule and an optional atomic number from up to two popped arguments, then runs
 * an ElementalAnalyser on that molecule. The result chosen by type, compared case-insensitively,
 * is pushed back on the stack. A molecule comes from a Molecule argument, from a string read by
 * ConfigTools.getTargetMolecule, or from the context's "mol" callback.
 */
package beldetia.jep.function;

import beldetia.calculations.ElementalAnalyser;
import beldetia.jep.ChemFunction;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import org.nfunk.jep.ParseException;

import java.io.IOException;
import java.util.Stack;

/**
 * Elemental analysis functions: "mass", "exactMass", "formula" and "atomCount" (optionally of one
 * element given by atomic number) of the context molecule, or of a molecule (or SMILES string)
 * given as argument.
 */
public class ElementalAnalysis extends ChemFunction {

    private static final long serialVersionUID = 1L;

    private final String type;

    public ElementalAnalysis(String type) {
        this.type = type;
    }

    public boolean checkNumberOfParameters(int n) {
        // Zero arguments are allowed, and then the context molecule is used.
        return n <= 2;
    }

    public void run(Stack s) throws ParseException {
        Molecule mol = null;
        int atno = -1;
        // Arguments pop last-first, so when two molecules or two numbers are given, the first
        // argument is popped last and wins.
        for (int i = 0; i < curNumberOfParameters; i++) {
            Object p = s.pop();
            if (p instanceof Molecule) {
                mol = (Molecule) p;
            } else if (p instanceof String) {
                try {
                    mol = ConfigTools.getTargetMolecule((String) p);
                } catch (IOException ex) {
                    ParseException pe = new ParseException("Invalid molecule: " + p);
                    pe.initCause(ex);
                    throw pe;
                }
            } else if (p instanceof Number) {
                atno = ((Number) p).intValue();
            } else {
                throw new ParseException("Invalid parameter of " + type + ": " + p);
            }
        }
        if (mol == null) {
            mol = (Molecule) callback("mol", null);
        }
        if (mol == null) {
            throw new ParseException("No molecule for " + type + "().");
        }
        ElementalAnalyser ea = new ElementalAnalyser();
        ea.setMolecule(mol);
        if ("mass".equalsIgnoreCase(type)) {
            s.push(new Double(ea.mass()));
        } else if ("exactMass".equalsIgnoreCase(type)) {
            s.push(new Double(ea.exactMass()));
        } else if ("formula".equalsIgnoreCase(type)) {
            s.push(ea.formula());
        } else if ("atomCount".equalsIgnoreCase(type)) {
            // A negative or missing atomic number gives the total count, so atomCount(6) counts
            // only atoms of atomic number 6.
            s.push(new Double(atno >= 0 ? ea.atomCount(atno) : ea.atomCount()));
        } else {
            // An unknown type is only reported here, after a molecule has been resolved.
            throw new ParseException("Unknown elemental analysis result: " + type);
        }
    }
}
