package beldetia.marvin.beans.editors;

/**
 * Property editor of the default molecule file format of File/Save.
 */
public class MolFormatEditor extends TagsEditor {

    private static final String[] FORMATS = {
        "mrv", "mol", "mol:V3", "sdf", "rxn", "rdf", "smiles", "cxsmiles", "smarts",
        "cml", "pdb", "xyz", "mol2", "skc", "cdx", "inchi", "name"
    };

    public MolFormatEditor() {
        super(FORMATS);
    }
}
