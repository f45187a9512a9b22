/*
 * Edits a BondLengthCheckerItem's short and long flags with three exclusive radio buttons: short
 * only, long only, or both. The constructor creates the buttons, and they share one action that
 * derives both flags from the selection. getEditorComponent selects the button for the item's
 * flags, and getConfigurationInfo turns the flags back into a button label. The base class lays
 * out the caption, the description and the radio panel returned by getCustomComponent.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.BondLengthCheckerItem;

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

public class BondLengthCheckerEditor extends DefaultCheckerEditor {

	protected static final CellConstraints cc = new CellConstraints(); 
	/**
	 * Replaced on each getEditorComponent call with a BondLengthCheckerItem, and the shared action
	 * writes to the latest one.
	 */
	protected BondLengthCheckerItem item = null;
	
	private JPanel controlPanel = null;
	private JRadioButton shortOption = null;
	private JRadioButton longOption = null;
	private JRadioButton bothOption = null;

	// The "both" option switches on both the short and the long bond detection.
	private Action UPDATE_ITEM = new AbstractAction() {
		private static final long serialVersionUID = -4202713533761800941L;

		// Selecting long gives short false and long true, and selecting both gives true and true,
		// so each click writes one of three flag combinations.
		public void actionPerformed(ActionEvent e) {
			item.setShort(getShortOption().isSelected() || getBothOption().isSelected());
			item.setLong(getLongOption().isSelected() || getBothOption().isSelected());
		}};
		
	public BondLengthCheckerEditor() {
		super();
		// The action field is initialised before this body runs, so each button created here gets
		// it as its action.
		ButtonGroup group = new ButtonGroup();
		group.add(getShortOption());
		group.add(getLongOption());
		group.add(getBothOption());
	}

	@Override
	public JComponent getEditorComponent(CheckerConfigurationItem item) {

		if(item instanceof BondLengthCheckerItem) {
			this.item = (BondLengthCheckerItem)item;
			
			// An item with both flags set, or with neither, selects the both button; selecting
			// does not run the action, so the flags are not rewritten.
			if(this.item.isShort() && !this.item.isLong())
				getShortOption().setSelected(true);
			else if(this.item.isLong() && !this.item.isShort())
				getLongOption().setSelected(true);
			else
				getBothOption().setSelected(true);
		}
		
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
		    
			controlPanel.add(getShortOption(), cc.xy(2, 2));
			controlPanel.add(getLongOption(), cc.xy(2, 4));
			controlPanel.add(getBothOption(), cc.xy(2, 6));
		}
		
		return controlPanel;
	}

	private JRadioButton getShortOption() {
		
		if(shortOption == null) {
			
			shortOption = new JRadioButton(UPDATE_ITEM);
			shortOption.setOpaque(false);
			shortOption.setText("Detect short bonds");
		}
		
		return shortOption;
	}
	
	private JRadioButton getLongOption() {
		
		if(longOption == null) {
			
			longOption = new JRadioButton(UPDATE_ITEM);
			longOption.setOpaque(false);
			longOption.setText("Detect long bonds");
		}
		
		return longOption;
	}

	private JRadioButton getBothOption() {
		
		if(bothOption == null) {
			
			bothOption = new JRadioButton(UPDATE_ITEM);
			bothOption.setOpaque(false);
			bothOption.setText("Detect both bonds");
		}
		
		return bothOption;
	}
	
	@Override
	public String getConfigurationInfo(CheckerConfigurationItem item) {
		BondLengthCheckerItem bci = null;
		
		if(item instanceof BondLengthCheckerItem)
			bci = (BondLengthCheckerItem)item;
		
		// Mirrors the selection logic above except for the neither case, which returns null rather
		// than the both label.
		if(bci != null) {
			if(bci.isShort() && !bci.isLong())
				return getShortOption().getText();
			else if(bci.isLong() && !bci.isShort())
				return getLongOption().getText();
			else if(bci.isShort() && bci.isLong())
				return getBothOption().getText();
			else
				return null;
			
		}
		else
			return null;
	}
}
