package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.Molecule;

/**
 * Builds the molecule placed by the sketcher from a custom property typed in
 * the advanced panel of the periodic system dialog.
 */
public interface CustomPropertyBuilder {

    /**
     * Builds the molecule from the typed text.
     *
     * @param text      the typed value
     * @param dimension the dimension of the cleaning of a built structure
     * @return the molecule, an empty molecule for empty text, or null if the
     *         text is not valid
     */
    Molecule buildMolecule(String text, int dimension);

    /**
     * Builds a sample molecule of this kind of property.
     */
    Molecule buildRepresentativeMolecule();
}
