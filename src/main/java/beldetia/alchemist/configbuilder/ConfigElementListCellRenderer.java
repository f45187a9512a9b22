/*
 * Renders ConfigElement list entries as labels showing the element's name and an icon chosen by
 * two switches. Unlicensed elements are drawn disabled with their disabled icon unless the license
 * check is ignored. Otherwise the label shows either the fixed default icon or the icon that
 * depends on validity. Other values are drawn as the superclass draws them.
 */
package beldetia.alchemist.configbuilder;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * This cell renderer shows the name and an associated Icon for a ConfigElement component.
 *
 */
public class ConfigElementListCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 4235697770529912189L;
	
	/**
	 * When true, the warning icon for invalid elements is bypassed and the default icon is shown.
	 */
	private boolean ignoreStatus = false;
	/**
	 * No constructor sets this; only setIgnoreLicense changes it.
	 */
	private boolean ignoreLicense = false;
	
	public ConfigElementListCellRenderer(){
		this(false);
	}
	
	public ConfigElementListCellRenderer(boolean ignoreStatus){
		this.ignoreStatus = ignoreStatus;
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The superclass sets colors, enabled state and text from the value's toString(); for an
		// element that text is then replaced by its name.
		JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		
		if(value instanceof ConfigElement){
			ConfigElement element = (ConfigElement)value;
			
			if(!label.getText().equals(element.getName())){
				label.setText(element.getName());
			}
			
			// The label is disabled so Swing paints its disabled icon; the normal icon is left as
			// the superclass set it.
			if(!ignoreLicense && !element.isLicensed()){
				//Set invalid licensed ConfigElements color to Disabled
				label.setEnabled(false);
				label.setDisabledIcon(element.getDisabledIcon());
			}else{
				// The icon is replaced only when it differs, by equals, from the icon the current
				// mode selects.
				if(label.getIcon() == null || !label.getIcon().equals(ignoreStatus ? element.getDefaultIcon() : element.getIcon())){
					label.setIcon(ignoreStatus ? element.getDefaultIcon() : element.getIcon());
				}
			}
		}
		
		return label;
	}

	public boolean isIgnoreStatus() {
		return ignoreStatus;
	}

	public void setIgnoreStatus(boolean ignoreStatus) {
		this.ignoreStatus = ignoreStatus;
	}

	public boolean isIgnoreLicense() {
		return ignoreLicense;
	}

	public void setIgnoreLicense(boolean ignoreLicense) {
		this.ignoreLicense = ignoreLicense;
	}

	
}
