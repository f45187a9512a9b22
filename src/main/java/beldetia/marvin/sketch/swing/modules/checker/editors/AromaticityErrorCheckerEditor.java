/*
 * Edits the aromaticity type of an AromaticityErrorCheckerItem with three radio buttons, one per
 * AromaticityOption value. Each button is created lazily by its getter, which also adds it to the
 * shared ButtonGroup, so whichever getter runs first still joins the group. getEditorComponent
 * stores the item and selects the button for its current type before the base class builds the
 * panel. Each button's own action writes its option back to the item, and getConfigurationInfo
 * maps the type back to a button label.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem.AromaticityOption;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AromaticityErrorCheckerEditor extends DefaultCheckerEditor {

	protected static final CellConstraints cc = new CellConstraints(); 
	protected AromaticityErrorCheckerItem item = null;
	
	private JPanel controlPanel = null;
	private JRadioButton generalRadio = null;
	private JRadioButton basicRadio = null;
	private JRadioButton looseRadio = null;
	/**
	 * Created in the constructor before any getter can run, since every getter adds its button to
	 * it.
	 */
	private ButtonGroup buttonGroup = null;
	
	public AromaticityErrorCheckerEditor() {
		buttonGroup = new ButtonGroup();
	}
	
	@Override
	public JComponent getEditorComponent(CheckerConfigurationItem item) {

		if(item instanceof AromaticityErrorCheckerItem) {
			this.item = (AromaticityErrorCheckerItem)item;
			
			// Only the matching getter runs here, so the other buttons may not exist until
			// getCustomComponent creates them; setSelected does not fire the action, so nothing is
			// written back. A type outside the three cases leaves the previous selection.
			switch (this.item.getType()) {
			case BASIC:
				getBasicRadio().setSelected(true);
				break;
			case GENERAL:
				getGeneralRadio().setSelected(true);
				break;
			case LOOSE:
				getLooseRadio().setSelected(true);
				break;
			default:
				break;
			}
		}
		
		return super.getEditorComponent(item);
	}
	
	@Override
	protected Component getCustomComponent() {
		
		// Built once, when the base class first assembles its panel; adding the buttons here
		// creates any that getEditorComponent has not made yet.
		if(controlPanel == null) {
		
			controlPanel = new JPanel();
			controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			controlPanel.setBackground(Color.WHITE);
			controlPanel.setLayout(new FormLayout("4dlu, pref, 4dlu",
			"4dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
		    
			controlPanel.add(getGeneralRadio(), cc.xy(2, 2));
			controlPanel.add(getBasicRadio(), cc.xy(2, 4));
			controlPanel.add(getLooseRadio(), cc.xy(2, 6));
		}
		
		return controlPanel;
	}
	
	private JRadioButton getGeneralRadio() {
		
		if(generalRadio == null) {
			
			generalRadio = new JRadioButton(new AbstractAction() {

				private static final long serialVersionUID = -5901355106709047447L;

				public void actionPerformed(ActionEvent e) {
							
					// The option is written only while this button is selected, and the item field
					// is read at click time, so the write goes to the last item loaded.
					if(generalRadio.isSelected())
						item.setType(AromaticityOption.GENERAL);
					}});
					
			generalRadio.setOpaque(false);
			generalRadio.setText("General");
			
			buttonGroup.add(generalRadio);
		}
		
		return generalRadio;
	}
	
	private JRadioButton getBasicRadio() {
		
		if(basicRadio == null) {
			
			basicRadio = new JRadioButton(new AbstractAction() {

				private static final long serialVersionUID = -2321710464624491913L;

				public void actionPerformed(ActionEvent e) {
					
					if(basicRadio.isSelected())
						item.setType(AromaticityOption.BASIC);
					}});
					
			basicRadio.setOpaque(false);
			basicRadio.setText("Basic");
			
			buttonGroup.add(basicRadio);
		}
		
		return basicRadio;
	}
	
	private JRadioButton getLooseRadio() {
		
		if(looseRadio  == null) {
			
			looseRadio = new JRadioButton(new AbstractAction() {
				private static final long serialVersionUID = -1043606582551579394L;

				public void actionPerformed(ActionEvent e) {
							
					if(looseRadio.isSelected()) {
						
						item.setType(AromaticityOption.LOOSE);
					}}});
					
			looseRadio.setText("Loose");
			looseRadio.setOpaque(false);
			
			buttonGroup.add(looseRadio);
		}
		
		return looseRadio;
	}

	@Override
	public String getConfigurationInfo(CheckerConfigurationItem item) {
		AromaticityErrorCheckerItem ahci = null;
		
		if(item instanceof AromaticityErrorCheckerItem) {
			ahci = (AromaticityErrorCheckerItem)item;
		}
		
		// Each option is compared in turn with equals, and any other value gives null; calling a
		// getter here may create its button and add it to the group.
		if(ahci != null) {
			if(ahci.getType().equals(AromaticityOption.GENERAL)) {
				return getGeneralRadio().getText();
			} else if(ahci.getType().equals(AromaticityOption.BASIC)) {
				return getBasicRadio().getText();
			} else if(ahci.getType().equals(AromaticityOption.LOOSE)) {
				return getLooseRadio().getText();
			} else {
				return null;
			}
		} else {
			
			return null;
		}
	}

	
}
