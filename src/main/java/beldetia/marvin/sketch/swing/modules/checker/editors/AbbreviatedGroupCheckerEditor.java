/*
 * Edits an AbbreviatedGroupCheckerItem through three exclusive radio buttons that map onto the
 * item's two boolean flags, expanded and contracted. getEditorComponent stores the item and
 * selects the button that matches its flags, then the base class builds the decorated panel and
 * pulls in the radio panel from getCustomComponent. Any click runs one shared action that
 * recomputes both flags from the current selection, and getConfigurationInfo turns the flags back
 * into the matching button's label.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AbbreviatedGroupCheckerItem;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AbbreviatedGroupCheckerEditor extends DefaultCheckerEditor {

	protected static final CellConstraints cc = new CellConstraints(); 
	/**
	 * Replaced by getEditorComponent; the shared action writes into the item passed most recently.
	 */
	protected AbbreviatedGroupCheckerItem item = null;
	
	private JPanel controlPanel = null;
	private JRadioButton contractedOption = null;
	private JRadioButton expandedOption = null;
	private JRadioButton bothOption = null;

	// The "all groups" option switches on both the expanded and the contracted detection.
	private Action UPDATE_ITEM = new AbstractAction() {
		private static final long serialVersionUID = -4202713533761800941L;

		// Both flags are recomputed on every click: choosing the contracted button gives expanded
		// false and contracted true, while choosing the all-groups button gives true and true.
		public void actionPerformed(ActionEvent e) {
			item.setExpanded(getExpandedOption().isSelected() || getBothOption().isSelected());
			item.setContracted(getContractedOption().isSelected() || getBothOption().isSelected());
		}};
		
	public AbbreviatedGroupCheckerEditor() {
		super();
		// UPDATE_ITEM is an instance field initialised before this body runs, so the buttons
		// created here get a non-null action; the group keeps the three selections exclusive.
		ButtonGroup group = new ButtonGroup();
		group.add(getContractedOption());
		group.add(getExpandedOption());
		group.add(getBothOption());
	}
	
	@Override
	public JComponent getEditorComponent(CheckerConfigurationItem item) {

		if(item instanceof AbbreviatedGroupCheckerItem) {
			this.item = (AbbreviatedGroupCheckerItem)item;
			
			// setSelected does not fire the button's action, so loading leaves the item's flags as
			// they are; an item with neither flag set shows the all-groups button.
			if(this.item.isExpanded() && !this.item.isContracted())
				getExpandedOption().setSelected(true);
			else if(this.item.isContracted() && !this.item.isExpanded())
				getContractedOption().setSelected(true);
			else
				getBothOption().setSelected(true);
		}
		
		// The base class sets the caption and description and builds its panel on first use, which
		// is when getCustomComponent is called.
		return super.getEditorComponent(item);
	}
	
	@Override
	protected Component getCustomComponent() {
		
		if(controlPanel == null) {
		
			controlPanel = new JPanel();
			controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			controlPanel.setBackground(Color.WHITE);
			controlPanel.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu",
			"4dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
		    
			controlPanel.add(getExpandedOption(), cc.xy(2, 2));
			controlPanel.add(getContractedOption(), cc.xy(2, 4));
			controlPanel.add(getBothOption(), cc.xy(2, 6));
		}
		
		return controlPanel;
	}

	private JRadioButton getContractedOption() {
		
		if(contractedOption == null) {
			
			contractedOption = new JRadioButton(UPDATE_ITEM);
			contractedOption.setOpaque(false);
			contractedOption.setText("Detect Contracted Groups");
		}
		
		return contractedOption;
	}
	
	private JRadioButton getExpandedOption() {
		
		if(expandedOption == null) {
			
			expandedOption = new JRadioButton(UPDATE_ITEM);
			expandedOption.setOpaque(false);
			expandedOption.setText("Detect Expanded Groups");
		}
		
		return expandedOption;
	}

	private JRadioButton getBothOption() {
		
		if(bothOption == null) {
			
			bothOption = new JRadioButton(UPDATE_ITEM);
			bothOption.setOpaque(false);
			bothOption.setText("Detect All Groups");
		}
		
		return bothOption;
	}
	
	@Override
	public String getConfigurationInfo(CheckerConfigurationItem item) {
		AbbreviatedGroupCheckerItem agci = null;
		
		if(item instanceof AbbreviatedGroupCheckerItem)
			agci = (AbbreviatedGroupCheckerItem)item;
		
		if(agci != null) {
			// Labels are read from the buttons so the summary matches the editor; with neither
			// flag set no label matches and null is returned.
			if(agci.isExpanded() && !agci.isContracted())
				return getExpandedOption().getText();
			else if(agci.isContracted() && !agci.isExpanded())
				return getContractedOption().getText();
			else if(agci.isExpanded() && agci.isContracted())
				return getBothOption().getText();
			else
				return null;
			
		}
		else
			return null;
	}
}
