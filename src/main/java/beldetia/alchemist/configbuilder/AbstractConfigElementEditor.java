package beldetia.alchemist.configbuilder;

import beldetia.alchemist.utils.AlchemistGraphicsUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Implements some functions of the ConfigElementEditor interface.
 * 
 */
public abstract class AbstractConfigElementEditor implements ConfigElementEditor {

	protected JPanel mainPanel = null;
	
	protected ConfigElement element = null;
	
	/**
	 * Creates a title JLabel with a predefined style.
	 * @param text
	 * @return
	 */
	protected JLabel getTitle(String text) {
		// The text is wrapped in HTML unescaped, so any markup characters in it are rendered as
		// HTML rather than shown literally.
		JLabel title = new JLabel("<html><b>"+text+"</b></html>");
		title.setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
		// Opaque must be set, otherwise the background colour is not painted.
		title.setOpaque(true);
		title.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),BorderFactory.createEmptyBorder(3,3,3,3)));
		return title;
	}
	
	/**
	 * implements {@link ConfigElementEditor#getEditorComponent(ConfigElement)}.
	 */
	public Component getEditorComponent(ConfigElement value) {
		// The element is stored before initialize so that addComponents in subclasses can read it.
		this.element = value;
		initialize();
		// The panel is built only once, so a later call with another element returns the same
		// components built for the first one.
		return mainPanel;
	}

	/**
	 * implements {@link ConfigElementEditor#getEditorValue()}.
	 */
	public ConfigElement getEditorValue() {
		return element;
	}

	/**
	 * Subclasses may override this to do more set-up but should keep the getMainPanel call, which
	 * creates the panel.
	 */
	protected void initialize() {
		getMainPanel();
	}

	/**
	 * 
	 * @return the layout manager to use in the main panel.
	 */
	protected abstract LayoutManager getMainLayout();

	protected JPanel getMainPanel() {
		// Lazy creation; the layout is set before addComponents so that constraints passed to add
		// match the layout.
		if(mainPanel==null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(getMainLayout());
			addComponents();
		}
		return mainPanel;
	}
	
	/**
	 * Adds swing components to the main panel. 
	 */
	protected abstract void addComponents();
	
}
