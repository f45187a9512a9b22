/*
 * Configures a two-dimensional Clean step whose Type is Partial, Full or TemplateBased, and keeps
 * a list of template molecules for the template mode. New or edited templates go through the
 * inherited sketch editor: addTemplateMolecule() or editTemplateMolecule(index) records which slot
 * is being edited and opens the editor in external mode, and accepted() later appends to the list
 * or replaces that slot with a clone of the result. Each list change fires the
 * TemplateMoleculeListChanged event and revalidates, and store writes the templates only in
 * TemplateBased mode.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.AbstractSketchConfigElement;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Clean2DElement extends AbstractSketchConfigElement {

    private static final int DEFAULT_DISPLAY_OPTS = 478156100;
    
    public static final String PROPERTY_KEY_TYPE = "Type";
    public static final String PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED = "TemplateMoleculeListChanged";
    
    public static final String PROPERTY_VALUE_PARTIAL = "Partial";
    public static final String PROPERTY_VALUE_FULL = "Full";
    public static final String PROPERTY_VALUE_TEMPLATEBASED = "TemplateBased";
    
    /**
     * Holds lower-case forms, so setType and validate accept any letter case; the given spelling
     * is kept unchanged and written out as given.
     */
    private static final Collection<String> VALID_TYPE = Arrays.asList(
            PROPERTY_VALUE_FULL.toLowerCase(),
            PROPERTY_VALUE_PARTIAL.toLowerCase(),
            PROPERTY_VALUE_TEMPLATEBASED.toLowerCase());
    
    private String type = PROPERTY_VALUE_PARTIAL;
    private List<Molecule> templateMoleculeList= new ArrayList<Molecule>();
    /**
     * Index of the template being edited, or -1 when the editor result should be appended as a new
     * template.
     */
    private int selectedTemplate = -1;
    
    /** {@inheritDoc} */
    @Override
    public boolean isDefault() {
        return type.equalsIgnoreCase(PROPERTY_VALUE_PARTIAL);
    }

    /** {@inheritDoc} */
    @Override
    public void store(org.dom4j.Element parent) {
        org.dom4j.Element e = super.store(parent, "Clean");
        e.addAttribute("Dim", "2");
        e.addAttribute(PROPERTY_KEY_TYPE, type);
        if (type.equalsIgnoreCase(PROPERTY_VALUE_TEMPLATEBASED)) {
            StringBuffer buff = new StringBuffer();
            Molecule[] mols = templateMoleculeList.toArray(new Molecule[templateMoleculeList.size()]);
            for (int i=0; i< mols.length; i++) {
                buff.append(mols[i].toFormat("cxsmarts:c"));
                // The separator follows every template, the last one included, and is a backslash
                // followed by n rather than a line break.
                buff.append("\\n");
            }
            e.addAttribute("Templates", buff.toString());
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void validate() {
        boolean valid = VALID_TYPE.contains(type.toLowerCase());
        // TemplateBased replaces the type check with a list check: with no templates the element
        // is invalid even though the type itself is allowed.
        if (type.equalsIgnoreCase(PROPERTY_VALUE_TEMPLATEBASED)) {
            valid = templateMoleculeList.size() > 0;
        }
        setValid(valid);
    }

    /** {@inheritDoc} */
    @Override
    protected void copyAttributes(ConfigElement source) {
        super.copyAttributes(source);
        type = ((Clean2DElement)source).type;
        // When the source has no templates the current list is left as it is; otherwise it is
        // replaced by a new list holding cloneMolecule results instead of the source's own
        // molecule objects.
        if((((Clean2DElement)source).templateMoleculeList).size() > 0 ) {
            Molecule[] mols = ((Clean2DElement)source).templateMoleculeList.toArray(new Molecule[templateMoleculeList.size()]);
            Molecule[] clones = new Molecule[mols.length];
            for (int i=0; i< mols.length; i++) {
                clones[i] = mols[i].cloneMolecule();
            }
            templateMoleculeList = new ArrayList<Molecule>(Arrays.asList(clones));
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected Object clone() {
        Clean2DElement element = new Clean2DElement();
        element.copyAttributes(this);
        return element;
    }

    /**
     * {@link Clean2DElement#PROPERTY_KEY_TYPE} property.
     * @see Clean2DElement#PROPERTY_VALUE_PARTIAL
     * @see Clean2DElement#PROPERTY_VALUE_FULL
     * @see Clean2DElement#PROPERTY_VALUE_TEMPLATEBASED
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        if (! VALID_TYPE.contains(type.toLowerCase())) {
            throw new IllegalArgumentException(
                    "Invalid value '" + type + "'\nAllowed values: " +
                    VALID_TYPE.toString());
        }
        
        String oldType = this.type;
        this.type = type;        
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TYPE, oldType, type);
        validate();
    }

    /**
     * List of template molecules.
     */
    public List<Molecule> getTemplateMoleculeList() {
        // Returns the stored list itself, so edits made through it fire no event and skip
        // validate.
        return templateMoleculeList;
    }

    /**
     * Starts adding a template: -1 tells accepted() to append, and the editor opens on an empty
     * molecule.
     */
    public void addTemplateMolecule() {
        selectedTemplate = -1;
        super.setMolecule(new Molecule());
        super.setEditorMode("external");
    }

    public void addTemplateMolecule(Molecule molecule) {
        templateMoleculeList.add(molecule);
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
        validate();
    }

    /**
     * Marks index for replacement and opens the editor on the stored molecule; an index outside
     * the list makes List.get throw.
     */
    public void editTemplateMolecule(int index) {
        selectedTemplate = index;
        super.setMolecule(templateMoleculeList.get(index));
        super.setEditorMode("external");
    }
    
    public void setTemplateMolecule(int index, Molecule molecule) {
        templateMoleculeList.set(index, molecule);
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
        validate();
    }    
    
    /**
     * Resets the edit slot to -1 because the removed index, and those after it, would now point at
     * different molecules.
     */
    public void removeTemplateMolecule(int index) {
        templateMoleculeList.remove(index);
        selectedTemplate = -1;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
        validate();
    }
    
    public int getTemplateMoleculeCount() {
        return templateMoleculeList.size();
    }

    @Override
    protected void accepted(Molecule molecule) {
        super.accepted(molecule);
        // Stores a clone rather than the editor's molecule, appending when no slot was chosen and
        // overwriting the chosen slot otherwise.
        if(selectedTemplate == -1) {
            templateMoleculeList.add(molecule.cloneMolecule());
        } else {
            templateMoleculeList.set(selectedTemplate, molecule.cloneMolecule());
        }
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
        validate();
    }
    
    @Override
    protected void canceled() {
        // Fires the list event even though the list is unchanged.
        super.canceled();
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
    }    

    /** {@inheritDoc} */
    @Override
    protected int getDefaultDispOpts() {
        return DEFAULT_DISPLAY_OPTS;
    }
}
