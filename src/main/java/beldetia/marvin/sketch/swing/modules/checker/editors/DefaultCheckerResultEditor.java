/*
 * Shows one radio button per fixer offered by a checker result and writes the user's choice back
 * into that result. getEditorComponent resizes a reusable pool of buttons to match the result's
 * fixers, relabels them and selects the stored index. A single shared action then maps a clicked
 * button to its position and stores it on the current result. The buttons sit in a lazily built
 * panel handed to the superclass through the getCustomComponent override.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.CheckerResultItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DefaultCheckerResultEditor extends DefaultCheckerEditor {

	/**
	 * The result being edited; it is replaced on each getEditorComponent call, and the shared
	 * action writes only to the latest one.
	 */
	private CheckerResultItem result = null;
	private JPanel fixerPanel = null;
	private ButtonGroup fixOptionGroup = new ButtonGroup();
	/**
	 * Kept in the same order as the fixer array, so a button's list index is its fixer's index.
	 */
	private List<JRadioButton> fixOptionsList = new ArrayList<JRadioButton>();

	public JComponent getEditorComponent(CheckerConfigurationItem item) {
		if (item instanceof CheckerResultItem) {
			result = (CheckerResultItem) item;
			StructureFixer[] fixers = result.getFixers();
			// The pool is resized in place: with 2 buttons and 4 fixers two are appended, and with
			// 3 buttons and 2 fixers the last one is dropped by the next loop.
			while (fixers.length > fixOptionsList.size()) {
				JRadioButton radio = new JRadioButton();
				radio.setOpaque(false);
				radio.addActionListener(checkerAction);
				fixOptionsList.add(radio);
				fixOptionGroup.add(radio);
				getFixerPanel().add(radio);
			}
			while (fixers.length < fixOptionsList.size()) {
				JRadioButton radio = fixOptionsList.remove(fixOptionsList.size() - 1);
				fixOptionGroup.remove(radio);
				getFixerPanel().remove(radio);
				// Detaching the listener keeps a removed button from writing a stale index.
				radio.removeActionListener(checkerAction);
			}
			for (int i = 0; i < fixers.length; i++) {
				fixOptionsList.get(i).setText(fixers[i].getName());
				fixOptionsList.get(i).setToolTipText(fixers[i].getDescription());
			}
			// Selecting a grouped button clears the previous choice, and setSelected fires no
			// action event, so loading does not call setSelectedFixerIndex.
			fixOptionsList.get(result.getSelectedFixerIndex()).setSelected(true);
		}
		return super.getEditorComponent(item);
	}

	@Override
	protected Component getCustomComponent() {
		return getFixerPanel();
	}
	
	private final AbstractAction checkerAction = new AbstractAction() {

		private static final long serialVersionUID = -4493123073215656664L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// The position in fixOptionsList equals the fixer index assigned by the labelling
			// loop.
			int index = fixOptionsList.indexOf(e.getSource());
			if (result != null) {
				result.setSelectedFixerIndex(index);
			}
		}
	};

	private JPanel getFixerPanel() {
		if (fixerPanel == null) {
			fixerPanel = new JPanel();
			fixerPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			fixerPanel.setBackground(Color.WHITE);
			fixerPanel.setLayout(new BoxLayout(fixerPanel, BoxLayout.Y_AXIS));
			fixerPanel.setAlignmentX(0);
		}
		return fixerPanel;
	}
	
	public CheckerResultItem getResultItem() {
		return result;
	}
}
