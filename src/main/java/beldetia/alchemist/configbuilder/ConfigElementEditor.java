package beldetia.alchemist.configbuilder;

import java.awt.Component;

/**
 * This interface describes a Visualisation of an ConfigElement.
 *
 */
public interface ConfigElementEditor {
	/**
	 * The method returns the edited ConfigElement state.
	 */
	public ConfigElement getEditorValue();
	
	/**
	 * The method returns a visual Component which displays the given ConfigElement 
	 * and can be manipulated by the user.
	 */
	public Component getEditorComponent(ConfigElement value);
	
}
