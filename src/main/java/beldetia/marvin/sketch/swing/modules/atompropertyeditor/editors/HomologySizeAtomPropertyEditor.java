/*
 * Edits the size property as three stacked checkboxes for low, middle and high carbon-count
 * ranges, placed in the cell by the base class. The stored value is a space-separated subset of
 * "LO", "MID" and "HI" in that order. It is displayed as the chosen checkbox labels joined by
 * commas, or "Not specified" when none is chosen. The checkboxes and panel are created lazily and
 * reused for every edit and render of this instance.
 */
package beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * An editor for HomologyPropertyTypes.Size
 * 
 */
public class HomologySizeAtomPropertyEditor extends AbstractAtomPropertyEditor {
	private static final long serialVersionUID = -4505689292807208645L;

	private static final String LOW = "LO";

	private static final String MIDDLE = "MID";

	private static final String HIGH = "HI";

	private JCheckBox lowCheck = null;

	private JCheckBox middleCheck = null;

	private JCheckBox highCheck = null;

	private JPanel editorPanel = null;

	@Override
	protected Component getEditorComponent(Object value) {
		// Codes are matched by substring, so "LO HI" ticks low and high and leaves middle clear.
		String text = value == null ? "" : value.toString();
		getLowCheck().setSelected(text.contains(LOW));
		getMiddleCheck().setSelected(text.contains(MIDDLE));
		getHighCheck().setSelected(text.contains(HIGH));
		return getEditorPanel();
	}

	private JPanel getEditorPanel() {
		if (editorPanel == null) {
			editorPanel = new JPanel();
			editorPanel.setLayout(new BoxLayout(editorPanel, BoxLayout.Y_AXIS));
			editorPanel.add(getLowCheck());
			editorPanel.add(getMiddleCheck());
			editorPanel.add(getHighCheck());
			// The panel and checkboxes are transparent so that the cell and selection background
			// show through.
			editorPanel.setOpaque(false);
		}
		return editorPanel;
	}

	private JCheckBox getLowCheck() {
		if (lowCheck == null) {
			lowCheck = new JCheckBox("Low (C1-6)");
			lowCheck.setOpaque(false);
		}
		return lowCheck;
	}

	private JCheckBox getMiddleCheck() {
		if (middleCheck == null) {
			middleCheck = new JCheckBox("Middle (C7-10)");
			middleCheck.setOpaque(false);
		}
		return middleCheck;
	}

	private JCheckBox getHighCheck() {
		if (highCheck == null) {
			highCheck = new JCheckBox("High (C11-)");
			highCheck.setOpaque(false);
		}
		return highCheck;
	}

	@Override
	public Object getCellEditorValue() {
		// With nothing ticked, the result is null, and the field value is updated too, so a later
		// cancel renders the same result.
		if (!getLowCheck().isSelected() && !getMiddleCheck().isSelected() && !getHighCheck().isSelected()) {
			return value = null;
		} else {
			// Example: low and high ticked gives "LO" then " HI", so the result is "LO HI".
			StringBuffer buffer = new StringBuffer();
			if (getLowCheck().isSelected()) {
				buffer.append(LOW);
			}
			if (getMiddleCheck().isSelected()) {
				if (buffer.length() > 0) {
					buffer.append(" ");
				}
				buffer.append(MIDDLE);
			}
			if (getHighCheck().isSelected()) {
				if (buffer.length() > 0) {
					buffer.append(" ");
				}
				buffer.append(HIGH);
			}
			return value = buffer.toString();
		}
	}

	@Override
	protected String getUserFriendlyValue(Object value) {
		String text = value == null ? "" : value.toString();
		StringBuffer buffer = new StringBuffer();
		if (text.contains(LOW)) {
			buffer.append(getLowCheck().getText());
		}
		if (text.contains(MIDDLE)) {
			if (buffer.length() > 0) {
				buffer.append(", ");
			}
			buffer.append(getMiddleCheck().getText());
		}
		if (text.contains(HIGH)) {
			if (buffer.length() > 0) {
				buffer.append(", ");
			}
			buffer.append(getHighCheck().getText());
		}
		if (buffer.length() == 0) {
			buffer.append("Not specified");
		}
		return buffer.toString();
	}

}
