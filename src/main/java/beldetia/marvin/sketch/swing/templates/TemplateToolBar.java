/*
 * Shows one toggle button per toolbar template action from the presentation model. It rebuilds all
 * buttons on the Swing event thread whenever it hears that those actions changed or that the
 * large-icon setting flipped. All buttons share one display options object, so a size change
 * reaches every icon through the actions.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.marvin.uif.util.swing.ExtendedToolBar;

import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ToolBarUI;

public class TemplateToolBar extends ExtendedToolBar implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private SketchPanel sketchPanel;

	private TemplateDisplayOption displayOptions;

	public TemplateToolBar(SketchPanel sketchPanel) {
		this.sketchPanel = sketchPanel;

		// Icons start at 24 pixels, with S-groups left as stored (mode 0), the toolbar's own
		// background, and scale 15 for lone atoms and bonds.
		displayOptions = new TemplateDisplayOption(24);
		displayOptions.setDisplayMode(0);
		displayOptions.setBackground(getBackground());
		displayOptions.setAtomSize(0.6);
		displayOptions.setSimpleMoleculeScale(15);

		/*
		 * changing its default properties
		 */
		setMargin(new Insets(0, 0, 0, 0));
		setRollover(true);
	}

	@Override
	public void setUI(ToolBarUI ui) {
		super.setUI(ui);
	}

	public TemplateDisplayOption getDisplayOptions() {
		return displayOptions;
	}

	private synchronized void templateToolBarActionsChanged(
			final List<TemplateAction> actions) {

		// The action list is captured now, but the buttons are rebuilt later on the event thread,
		// and removeAll first discards every previous button.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				removeAll();
				int actionsSize = actions.size();
				for (int i = 0; i < actionsSize; i++) {
					TemplateAction action = actions.get(i);
					action.setDisplayOptions(displayOptions);
					JToggleButton tb = new JToggleButton(action);
					tb.setFocusable(false);
					ToggleButtonBinding.bind(tb, action);
					// Only editable templates get the Properties and Remove popup.
					if (action.getTemplate().isEditable()) {
						sketchPanel.getTemplatePresentationModel().addPopupMenu(tb, action);
					}
					add(tb);

					// Clearing the text after the button is bound leaves icon-only buttons, since
					// a button built from an action takes the action's name as its text.
					tb.setText(null);
				}
			}
		});
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if (e.getPropertyName().equals("useLargeIcons")) {
			boolean useLargeIcons = (Boolean)e.getNewValue();
			// True gives 24-pixel icons and false gives 16; because the options object is shared,
			// the rebuilt buttons pick up the new size.
			displayOptions.setSize(useLargeIcons ? 24 : 16);
			templateToolBarActionsChanged(sketchPanel
					.getTemplatePresentationModel()
					.getToolbarTemplateActions());
			repaint();
		} else if (TemplatePresentationModel.TEMPLATE_TOOLBAR_ACTIONS_CHANGED.equals(e
				.getPropertyName())) {
			try {
				templateToolBarActionsChanged(((TemplatePresentationModel) e
						.getSource()).getToolbarTemplateActions());
			} catch (ClassCastException ex) {
				// events from other sources are ignored
			}
		}
	}
}
