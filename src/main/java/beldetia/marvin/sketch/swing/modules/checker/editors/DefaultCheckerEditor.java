package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.items.CheckerResultItem;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is the default checker editor used by sketch's internal modules.<br>
 * The class can be extended and used if an overall common format is preferred by custom modules:
 * <ul>
 * 	<li>a panel is added (color of panel is LIGHT_GRAY)</li>
 *  <li>a caption is added (bold text made from string returned by getName of CheckerItem)</li>
 *  <li>a description is added (string returned by getDescription of CheckerItem)</li>
 *  <li>a custom component is added by overriding getCustomComponent()</li>
 * </ul>
 */
public class DefaultCheckerEditor implements CheckerEditor {

	
	protected static final CellConstraints cc = new CellConstraints(); 
	
	/**
	 * Translucent overlays for highlighted result items. The stronger one is used on the default
	 * LIGHT_GRAY background.
	 */
	private static final Color HIGLIGHT_COLOR = new Color(255, 200, 0, 50);
	private static final Color SELECTED_HIGLIGHT_COLOR = new Color(205, 150, 50, 100);
	
	
	private JPanel component = null;
	private JLabel captionLabel = null;
	private JLabel descriptionLabel = null;
	
	/**
	 * The panel is built once and reused for every item. getCustomComponent is therefore consulted
	 * only on the first call and should keep returning the same component.
	 */
	private JPanel getComponent() {
		
		if(component == null) {
			
			component = new EditorPanel();
			component.setBackground(Color.LIGHT_GRAY);
			// The caption goes in row 2, the description in row 4, and the optional custom
			// component in row 6.
			component.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu",
			"4dlu, min, 2dlu, min, 2dlu, pref, 8dlu"));
		    
			component.add(getCaptionLabel(), cc.xy(2, 2));
			component.add(getDescriptionLabel(), cc.xy(2, 4));
			
			Component customComponent = getCustomComponent();
			
			if(customComponent != null) {
				
				component.add(customComponent, cc.xy(2, 6));
			}
		}
		
		return component;
	}
	
	/**
	 * One shared panel is rebound to a new item on every call. The item must not be null.
	 */
	public JComponent getEditorComponent(CheckerConfigurationItem item) {
		
		getCaptionLabel().setText(item.getName());
		getCaptionLabel().setIcon(item.getIcon());
		getDescriptionLabel().setText(item.getDescription());
		
		// getComponent always creates an EditorPanel, so the cast that follows holds.
		JPanel component = getComponent();
		((EditorPanel)component).item = item;
		
		return component;
	}

	/**
	 * Returns the same instance used inside the decorated panel. A Swing component has only one
	 * parent, so adding it to another container removes it from that panel.
	 */
	public Component getUndecoratedEditorComponent() {
		
		return getCustomComponent();
	}
	
	private JLabel getCaptionLabel() {
		
		if(captionLabel == null) {
			
			captionLabel = new JLabel() {
				private static final long serialVersionUID = -8873826611275244193L;

				public void setText(String text) {
					
					// The name is inserted as HTML, so any markup characters in it are interpreted
					// by the label.
					super.setText("<html><body><b>" + text + "</b></body></html>");
				}
			};
			captionLabel.setOpaque(false);
		}
		
		return captionLabel;
	}
	
	private JLabel getDescriptionLabel() {
		
		if(descriptionLabel == null) {
			
			descriptionLabel = new JLabel();
			descriptionLabel.setOpaque(false);
		}
		
		return descriptionLabel;
	}
	
	/**
	 * You can create a specific component which is below the description label.<br>
	 * By default null value is returned.
	 */
	protected Component getCustomComponent() {
		
		return null;
	}
	
	public String getConfigurationInfo(CheckerConfigurationItem item) {
		return null;
	}
	
	private static final class EditorPanel extends JPanel {
		private static final long serialVersionUID = -2365857756251575957L;
		CheckerConfigurationItem item = null;
		
		public EditorPanel() {
			super();
		}
		
		// Highlighted result items are painted with a translucent overlay on white instead of the normal background.
		@Override
		protected void paintComponent(Graphics g) {

			if(item != null && item instanceof CheckerResultItem && ((CheckerResultItem)item).isHiglighted()) {
				// Painting on a copy keeps the color and background changes away from child
				// painting. The copy is disposed afterwards.
				Graphics2D graphics = (Graphics2D)g.create();
				graphics.setColor(getBackground().equals(Color.LIGHT_GRAY) ? SELECTED_HIGLIGHT_COLOR : HIGLIGHT_COLOR);
				graphics.setBackground(Color.WHITE);
				// Clearing to white first gives the translucent fill a fixed base instead of
				// whatever was painted there before.
				graphics.clearRect(0, 0, getWidth(), getHeight());
				graphics.fillRect(0, 0, getWidth(), getHeight());
				graphics.dispose();
			}
			else
				super.paintComponent(g);
		}
	}
}
