/*
 * Edits three boolean options of a ring-strain checker item with checkboxes and produces a
 * one-line summary of the enabled ones. getEditorComponent loads the item's flags into the boxes
 * and keeps the item. Each box's action writes its new state back to that kept item. The boxes are
 * built lazily and stacked in a single column by getCustomComponent.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.RingStrainErrorCheckerItem;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class RingStrainErrorCheckerEditor extends DefaultCheckerEditor{

	protected static final CellConstraints cc = new CellConstraints();
	/**
	 * Set only by getEditorComponent; all three checkbox actions write to the most recent item.
	 */
	protected RingStrainErrorCheckerItem item = null;
	private JPanel controlPanel = null;
	private JCheckBox transDoubleBondCheck = null;
	private JCheckBox cumulatedDoubleBondCheck = null;
	private JCheckBox tripleBondCheck = null;

	public RingStrainErrorCheckerEditor() {
		super();
	}

	@Override
	public JComponent getEditorComponent(CheckerConfigurationItem item) {
		// Any other item type skips loading and goes straight to the superclass.
		if (item instanceof RingStrainErrorCheckerItem) {
			this.item = (RingStrainErrorCheckerItem) item;
			// setSelected fires no action event, so loading does not call the item's setters.
			getTransDoubleBondCheck().setSelected(this.item.isTransDoubleBond());
			getCumulatedDoubleBondCheck().setSelected(this.item.isCumulatedDoubleBond());
			getTripleBondCheck().setSelected(this.item.isTripleBond());
		}
		return super.getEditorComponent(item);
	}

	@Override
	protected Component getCustomComponent() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			controlPanel.setBackground(Color.WHITE);
			// One growing column between 4dlu margins and content rows 2, 4 and 6 separated by
			// 2dlu gaps stack the boxes vertically.
			controlPanel.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
			controlPanel.add(getTransDoubleBondCheck(), cc.xy(2, 2));
			controlPanel.add(getCumulatedDoubleBondCheck(), cc.xy(2, 4));
			controlPanel.add(getTripleBondCheck(), cc.xy(2, 6));
		}
		return controlPanel;
	}

	private JCheckBox getTransDoubleBondCheck() {
		if (transDoubleBondCheck == null) {
			// The label comes from the action's name; checking the box sets the current item's
			// trans-double-bond flag. The two getters below do the same for cumulated double bonds
			// and triple bonds.
			transDoubleBondCheck = new JCheckBox(new AbstractAction("Detect trans double bonds") {

				@Override
				public void actionPerformed(ActionEvent e) {
					item.setTransDoubleBond(getTransDoubleBondCheck().isSelected());
				}
			});
			transDoubleBondCheck.setOpaque(false);
		}
		return transDoubleBondCheck;
	}

	private JCheckBox getCumulatedDoubleBondCheck() {
		if (cumulatedDoubleBondCheck == null) {
			cumulatedDoubleBondCheck = new JCheckBox(new AbstractAction("Detect cumulated double bonds") {

				@Override
				public void actionPerformed(ActionEvent e) {
					item.setCumulatedDoubleBond(getCumulatedDoubleBondCheck().isSelected());
				}
			});
			cumulatedDoubleBondCheck.setOpaque(false);
		}
		return cumulatedDoubleBondCheck;
	}

	private JCheckBox getTripleBondCheck() {
		if (tripleBondCheck == null) {
			tripleBondCheck = new JCheckBox(new AbstractAction("Detect triple bonds") {

				@Override
				public void actionPerformed(ActionEvent e) {

					item.setTripleBond(getTripleBondCheck().isSelected());
				}
			});
			tripleBondCheck.setOpaque(false);
		}
		return tripleBondCheck;
	}

	@Override
	public String getConfigurationInfo(CheckerConfigurationItem item) {
		// The parameter shadows the field, so only the passed item is summarised.
		RingStrainErrorCheckerItem rs = null;
		if (item instanceof RingStrainErrorCheckerItem) {
			rs = (RingStrainErrorCheckerItem) item;
		}
		// Fixed phrases are used here instead of the checkbox labels, so changing a label leaves
		// this summary unchanged.
		List<String> options = new ArrayList<String>();
		if (rs != null) {
			if (rs.isTransDoubleBond()) {
				options.add("Trans double bonds");
			}
			if (rs.isCumulatedDoubleBond()) {
				options.add("Cumulated double bonds");
			}
			if (rs.isTripleBond()) {
				options.add("Triple bonds");
			}
		}
		// Also returned when the item is not a RingStrainErrorCheckerItem.
		if (options.size() == 0) {
			return "No options selected.";
		}
		StringBuilder sb = new StringBuilder();
		// Same join as the explicit-hydrogen summary: two options give "Trans double bonds and
		// Triple bonds", three give "Trans double bonds, Cumulated double bonds and Triple bonds".
		for (int i = 0; i < options.size(); i++) {
			sb.append(options.get(i));
			if (i < options.size() - 2) {
				sb.append(", ");
			} else if (i < options.size() - 1) {
				sb.append(" and ");
			}
		}
		return sb.toString();
	}
}
