package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>Structure checker which detects the atoms with the selected element types.</p>
 * <p>When the structure is checked, all atoms with the selected
 * element types will be detected and returned to the users.</p>
 */
public class AtomTypeChecker extends AtomChecker {

    /**
     * Symbols are matched exactly against getSymbol, so their case must agree.
     */
    protected final List<String> types = new ArrayList<>();
    
    /**
     * Constructor for sub classes.
     */
    protected AtomTypeChecker(StructureCheckerErrorType type) {
        super(type);
    }

    /**
     * Constructor.
     */
    public AtomTypeChecker() {
        super(StructureCheckerErrorType.ATOM_TYPE);
    }


    /**
     * <p>Constructs an instance of AtomTypeChecker with the given properties.</p>
     *
     * <p>The value with key "types" contains the chemical symbols of the
     * element types to detect, separated by ','.</p>
     *
     * <p>Example for XML configuration:<br>
     * {@code <checker name="Atom Type" types="H, F, C"/>}<br></p>
     *
     * @param propertyMap the properties of the checker
     *
     * @see #getEditorClassName()
     */
    public AtomTypeChecker(Map<String, String> propertyMap) {
        super(StructureCheckerErrorType.ATOM_TYPE);
        // Without a "types" key the list stays empty and no atom is ever a hit. Entries are
        // trimmed, so "H, F, C" gives H, F and C.
        if (propertyMap.containsKey("types")) {
            for (String type : propertyMap.get("types").split(",")) {
                this.types.add(type.trim());
            }
        }
    }

    @Override
    protected boolean check(Molecule mol, MolAtom component) {
        return types.contains(component.getSymbol());
    }
}
