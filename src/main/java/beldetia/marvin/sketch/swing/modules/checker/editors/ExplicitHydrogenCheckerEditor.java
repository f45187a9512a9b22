/*
 * Edits six boolean options of an explicit-hydrogen checker item through checkboxes and builds a
 * one-line summary of the enabled options. getEditorComponent copies the item's flags into the
 * boxes and remembers the item. Each box's action writes its new state straight back to the
 * remembered item. The boxes are created lazily and placed in a three-by-two grid built once in
 * getCustomComponent. getConfigurationInfo reads only the item passed to it, using the box labels
 * as option names.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.ExplicitHydrogenCheckerItem;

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

public class ExplicitHydrogenCheckerEditor extends DefaultCheckerEditor {

	/**
	 * Shared by all placement calls in getCustomComponent.
	 */
	protected static final CellConstraints cc = new CellConstraints();
	/**
	 * Set only by getEditorComponent; every checkbox action writes to whichever item was set last.
	 */
	protected ExplicitHydrogenCheckerItem item = null;
	private JPanel controlPanel = null;
	private JCheckBox lonelyCheck;
	private JCheckBox chargedCheck = null;
	private JCheckBox mappedCheck = null;
	private JCheckBox isotopicCheck = null;
	private JCheckBox radicalCheck = null;
	private JCheckBox wedgedCheck = null;

	public ExplicitHydrogenCheckerEditor() {
		super();
	}

	@Override
	public JComponent getEditorComponent(CheckerConfigurationItem item) {
		// Other item types leave the checkboxes unchanged and go straight to the superclass.
		if (item instanceof ExplicitHydrogenCheckerItem) {
			this.item = (ExplicitHydrogenCheckerItem) item;
			// setSelected raises no action event, so loading the flags does not echo back into the
			// item's setters.
			getLonelyCheck().setSelected(this.item.isLonely());
			getChargedCheck().setSelected(this.item.isCharged());
			getMappedCheck().setSelected(this.item.isMapped());
			getIsotopicCheck().setSelected(this.item.isIsotopic());
			getRadicalCheck().setSelected(this.item.isRadical());
			getWedgedCheck().setSelected(this.item.isWedged());
		}
		return super.getEditorComponent(item);
	}

	@Override
	protected Component getCustomComponent() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			controlPanel.setBackground(Color.WHITE);
			// 4dlu margins and 2dlu gaps leave content cells at columns 2, 4, 6 and rows 2, 4,
			// giving three boxes per row.
			controlPanel.setLayout(new FormLayout("4dlu, min, 2dlu, min, 2dlu, min, 4dlu", "4dlu, min, 2dlu, min, 4dlu"));
			controlPanel.add(getLonelyCheck(), cc.xy(2, 2));
			controlPanel.add(getChargedCheck(), cc.xy(4, 2));
			controlPanel.add(getMappedCheck(), cc.xy(6, 2));
			controlPanel.add(getIsotopicCheck(), cc.xy(2, 4));
			controlPanel.add(getRadicalCheck(), cc.xy(4, 4));
			controlPanel.add(getWedgedCheck(), cc.xy(6, 4));
		}
		return controlPanel;
	}

	/**
	 * Built on first use; its action copies the checked state into the current item's lonely flag.
	 * The five getters below follow the same pattern, each for its own flag.
	 */
	private JCheckBox getLonelyCheck() {
		if (lonelyCheck == null) {
			lonelyCheck = new JCheckBox(new AbstractAction() {

				private static final long serialVersionUID = 1020686758596288257L;

				@Override
				public void actionPerformed(ActionEvent e) {
					item.setLonely(getLonelyCheck().isSelected());
				}
			});
			lonelyCheck.setOpaque(false);
			lonelyCheck.setText("Lonely");
		}
		return lonelyCheck;
	}

	private JCheckBox getChargedCheck() {
		if (chargedCheck == null) {
			chargedCheck = new JCheckBox(new AbstractAction() {

				private static final long serialVersionUID = -9098205727209038039L;

				@Override
				public void actionPerformed(ActionEvent e) {
					item.setCharged(getChargedCheck().isSelected());
				}
			});
			chargedCheck.setOpaque(false);
			chargedCheck.setText("Charged");
		}
		return chargedCheck;
	}

	private JCheckBox getMappedCheck() {
		if (mappedCheck == null) {
			mappedCheck = new JCheckBox(new AbstractAction() {

				private static final long serialVersionUID = 4651978575353717940L;

				@Override
				public void actionPerformed(ActionEvent e) {
					item.setMapped(getMappedCheck().isSelected());
				}
			});
			mappedCheck.setOpaque(false);
			mappedCheck.setText("Mapped");
		}
		return mappedCheck;
	}

	private JCheckBox getIsotopicCheck() {
		if (isotopicCheck == null) {
			isotopicCheck = new JCheckBox(new AbstractAction() {

				private static final long serialVersionUID = -9034287536532689119L;

				@Override
				public void actionPerformed(ActionEvent e) {
					item.setIsotopic(getIsotopicCheck().isSelected());
				}
			});
			isotopicCheck.setOpaque(false);
			isotopicCheck.setText("Isotopic");
		}
		return isotopicCheck;
	}

	private JCheckBox getRadicalCheck() {
		if (radicalCheck == null) {
			radicalCheck = new JCheckBox(new AbstractAction() {

				private static final long serialVersionUID = -8828073191920935935L;

				@Override
				public void actionPerformed(ActionEvent e) {
					item.setRadical(getRadicalCheck().isSelected());
				}
			});
			radicalCheck.setOpaque(false);
			radicalCheck.setText("Radical");
		}
		return radicalCheck;
	}

	private JCheckBox getWedgedCheck() {
		if (wedgedCheck == null) {
			wedgedCheck = new JCheckBox(new AbstractAction() {

				private static final long serialVersionUID = 7571213398638885074L;

				@Override
				public void actionPerformed(ActionEvent e) {
					item.setWedged(getWedgedCheck().isSelected());
				}
			});
			wedgedCheck.setOpaque(false);
			wedgedCheck.setText("Wedged");
		}
		return wedgedCheck;
	}

	@Override
	public String getConfigurationInfo(CheckerConfigurationItem item) {
		// The parameter shadows the field, so the summary describes the passed item, not the one
		// being edited.
		ExplicitHydrogenCheckerItem eh = null;
		if (item instanceof ExplicitHydrogenCheckerItem) {
			eh = (ExplicitHydrogenCheckerItem) item;
		}
		// Labels are gathered in a fixed order (charged, isotopic, lonely, mapped, radical,
		// wedged) that differs from the grid order, and they reuse the checkbox texts, so renaming
		// a box changes the summary.
		List<String> options = new ArrayList<String>();
		if (eh != null) {
			if (eh.isCharged()) {
				options.add(getChargedCheck().getText());
			}
			if (eh.isIsotopic()) {
				options.add(getIsotopicCheck().getText());
			}
			if (eh.isLonely()) {
				options.add(getLonelyCheck().getText());
			}
			if (eh.isMapped()) {
				options.add(getMappedCheck().getText());
			}
			if (eh.isRadical()) {
				options.add(getRadicalCheck().getText());
			}
			if (eh.isWedged()) {
				options.add(getWedgedCheck().getText());
			}
		}
		// Also returned when the item is not an ExplicitHydrogenCheckerItem, since the list then
		// stays empty.
		if (options.size() == 0) {
			return "No options selected.";
		}
		StringBuilder sb = new StringBuilder();
		// Commas separate all but the last two names, which are joined by " and ": with three
		// options, i=0 appends ", ", i=1 appends " and ", i=2 nothing, giving "Charged, Isotopic
		// and Lonely". A single option is returned bare.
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
