/*
 * Holds one transformation as a reaction encoded in a string, together with substructure search
 * options, and writes it as a "Transformation" XML element named after the element. A structure
 * arrives either through setStructure or through the sketch editor's accepted callback, which
 * encodes the drawn molecule as extended SMARTS. validate parses the string and marks the element
 * valid only when it yields a reaction. A locked flag is carried along by copies but is neither
 * stored nor validated.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.AbstractSketchConfigElement;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.dom4j.Element;

public class TransformElement extends AbstractSketchConfigElement {

    /**
     * Returned by getDefaultDispOpts as the initial display options for the sketch.
     */
    private static final int DEFAULT_DISPLAY_OPTS = 478156100;

    public static final String PROPERTY_KEY_STRUCTURE = "Structure";

    /**
     * @deprecated Use {@link #PROPERTY_KEY_SEARCHOPTIONS} instead. This option can also be found in SearchOptions
     */
    @Deprecated
    public static final String PROPERTY_KEY_EXACT = "Exact";
    public static final String PROPERTY_KEY_SEARCHOPTIONS = "SearchOptions";
    public static final String ENCODE_FORMAT = "cxsmarts:+c";

    private String structure = "";

    private MolSearchOptions searchOptions = new MolSearchOptions();
    /**
     * Changing this flag fires no property event and does not revalidate.
     */
    private boolean locked = false;

    @Override
	public boolean isDefault() {
		// Search options are compared through their string forms, so a non-default structure or
		// any changed option makes the element non-default.
		return structure.equals("") && searchOptions.toString().equals(new MolSearchOptions().toString());
	}

    @Override
    public void store(Element parent) {
		Element e = super.store(parent, "Transformation");
		e.addAttribute("ID", getName());
		e.addAttribute(PROPERTY_KEY_STRUCTURE, structure);

        String searchOptionsString = searchOptions.toString();
        // The attribute is omitted when the options render as an empty string.
        if (searchOptionsString != null && !"".equalsIgnoreCase(searchOptionsString)) {
            e.addAttribute(PROPERTY_KEY_SEARCHOPTIONS, searchOptionsString.trim());
        }
	}

	@Override
	protected void validate()  {

		// Test structure
        RxnMolecule reaction = null;
        try {
            // A MolFormatException is swallowed below, leaving reaction null so the element
            // becomes invalid rather than failing.
            final Molecule mol = MolImporter.importMol(structure);
			if (mol.isReaction()) {
				reaction = RxnMolecule.getReaction(mol);
			}
        } catch (MolFormatException e) {
        }
        // A plain molecule that parses but is not a reaction also counts as invalid.
        setValid(reaction != null);
	}

	public String getStructure() {
		return structure;
	}

    public void setStructure(String structure) {

		String oldStructure = this.structure;
		this.structure = structure;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_STRUCTURE, oldStructure, structure);
		validate();
            }

    /**
     * @deprecated use {@link MolSearchOptions#isSubgraphSearch()} of {@link #getSearchOptions()} instead
     * @return exact match
     */
    @Deprecated
    public boolean isExact() {
        return searchOptions.isSubgraphSearch();
        }

    /**
     * @deprecated use {@link MolSearchOptions#setSubgraphSearch(boolean)} of {@link #getSearchOptions()} instead
     * @param exact Set subgraph search if true
     */
    @Deprecated
    public void setExact(boolean exact) {
        // oldOptions refers to the same object that is then modified, so the listener sees the
        // current options as both the old and the new value for this key.
        final MolSearchOptions oldOptions = searchOptions;
        final boolean oldExact = oldOptions.isSubgraphSearch();
        searchOptions.setSubgraphSearch(exact);
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_EXACT, oldExact, searchOptions.isSubgraphSearch());
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCHOPTIONS, oldOptions, searchOptions);
            validate();
        }

    /**
     *
     * @return The {@link MolSearchOptions} used for this element
     */
    public MolSearchOptions getSearchOptions() {
        return searchOptions;
        }

    /**
     *
     * @param searchOptions Set {@link MolSearchOptions} for this element
     */
    public void setSearchOptions(MolSearchOptions searchOptions) {
        final MolSearchOptions oldOptions = this.searchOptions;
        this.searchOptions = searchOptions;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCHOPTIONS, oldOptions, searchOptions);
        validate();
	}

    @Override
	protected void copyAttributes(ConfigElement source) {
		super.copyAttributes(source);
        this.structure = ((TransformElement) source).structure;
        // Copying through the options string gives the copy its own options object, so later edits
        // to one element's options do not reach the other.
        this.searchOptions = new MolSearchOptions();
        this.searchOptions.setOptions(((TransformElement) source).searchOptions.toString());
        this.locked = ((TransformElement) source).isLocked();
	}

    @Override
    protected Object clone() {
		TransformElement element = new TransformElement();
		element.copyAttributes(this);
        return element;
    }

    @Override
    protected void accepted(Molecule molecule) {
        // The molecule is encoded as extended SMARTS so the stored string can be parsed back by
        // validate.
        String encodedMolecule = molecule.toFormat(ENCODE_FORMAT);
        setStructure(encodedMolecule);
        super.accepted(molecule);
    }

    @Override
    protected int getDefaultDispOpts() {
        return DEFAULT_DISPLAY_OPTS;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(final boolean locked) {
        this.locked = locked;
    }
}
