package beldetia.alchemist.configbuilder;

import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Collection;

/**
 * Implementation of common functions of the SketchConfigElements.
 * 
 */
public abstract class AbstractSketchConfigElement extends ConfigElement implements ExternalEditorSupport {

	/**
	 * Name of the Molecule property of the ConfigElement. Use this key to
	 * access the molecule in the user data map.
	 */
	public static String PROPERTY_KEY_MOLECULE = "Molecule";

	private String editorMode = "default";
	private Molecule molecule = new Molecule();
	/**
	 * The only values setEditorMode accepts; the check is case-sensitive.
	 */
	private static final Collection<String> VALID_EDITORMODES = Arrays.asList(new String[] {
			"default", "external" });
	private ConfigElementEditor editor = null;

	/**
	 * @return the editor mode
	 */
	public String getEditorMode() {
		return editorMode;
	}

	// javadoc is inherited
	public ConfigElementEditor getExternalEditor() {
		return editor;
	}

	/**
	 * Sets the editor mode.
	 * <p>
	 * Valid values:
	 * <ul>
	 * <li>"default": builtin editor</li>
	 * <li>"external": external editor</li>
	 * </ul>
	 * </p>
	 * 
	 * @param editorMode
	 */
	public void setEditorMode(String editorMode) {
		// Rejects anything not in the list, including null, before the state changes, so an
		// invalid call leaves the old mode and fires no event.
		if (!VALID_EDITORMODES.contains(editorMode)) {
			throw new IllegalArgumentException("Allowed values: " + VALID_EDITORMODES.toString());
		}
		String oldEditorMode = this.editorMode;
		this.editorMode = editorMode;
		// Listeners get the event before validate runs, so they may see the element's previous
		// validity.
		propertyChangeSupport.firePropertyChange("Editormode", oldEditorMode, editorMode);
		validate();
	}

	/**
	 * Sets up the ConfigElementEditor of the ConfigElement.
	 * 
	 * @param externalEditor
	 *            ConfigElementEditor to set
	 */
	public void setExternalEditor(ConfigElementEditor externalEditor) {
		// The editor is not validated or fired as a property change.
		this.editor = externalEditor;
	}

	/**
	 * 
	 * @param molecule
	 */
	public void setMolecule(Molecule molecule) {
		// The molecule is stored without copying, so later changes by the caller affect this
		// element.
		this.molecule = molecule;
		validate();
	}

	/**
	 * 
	 * @return the molecule of the element
	 */
	public Molecule getMolecule() {
		return molecule;
	}

	// javadoc is inherited
	@Override
	protected void copyAttributes(ConfigElement source) {
		super.copyAttributes(source);
		// The editor instance is shared between copies, while the molecule is deep-copied so edits
		// to the copy do not touch the source.
		this.editor = ((AbstractSketchConfigElement) source).editor;
		// Throws ClassCastException if the source is not an AbstractSketchConfigElement, and
		// NullPointerException if its molecule is null.
		this.molecule = ((AbstractSketchConfigElement) source).molecule.cloneMolecule();
	}

	/**
	 * @return alchemist default sketch editor
	 */
	public String getExternalEditorClassName() {
		return ConfigElementSketchEditor.class.getName();
	}

	/**
	 * called from the sketch editor when clicked on the OK button.
	 * 
	 * @param molecule
	 *            the sketched molecule at the moment OK was pressed
	 */
	protected void accepted(Molecule molecule) {
		setMolecule(molecule);
		// The molecule is set before the mode returns to default, so listeners on the mode change
		// see the new molecule.
		setEditorMode("default");
	}

	/**
	 * called from the sketch editor when clicked on the Cancel button.
	 */
	protected void canceled() {
		setEditorMode("default");
	}

	/**
	 * 
	 * @return the default molecule 2D rendering options.
	 */
	protected int getDefaultDispOpts() {
		// Subclasses override this to supply their own rendering options.
		return -1;
	}
}
