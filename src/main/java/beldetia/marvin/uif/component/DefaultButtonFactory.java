/*
 * Builds toolbar-style Swing buttons, toggle buttons, split toggle buttons and toolbars from one
 * shared instance, and passes every new button through a single configuration step. That step
 * centres the text below the icon, makes the button non-focusable and rollover-enabled, tags it
 * with the "JButton.buttonType" client property and sets its margin. One stateless listener is
 * shared by all configured buttons and watches their "UI" property, so the margin rule is applied
 * again whenever the look and feel is swapped.
 */
package beldetia.marvin.uif.component;

import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.DropDownToggleButton;
import beldetia.marvin.uif.util.swing.ExtendedToolBar;

import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;

public final class DefaultButtonFactory implements ButtonFactory {

	private static final ButtonFactory INSTANCE = new DefaultButtonFactory();
	private static final PropertyChangeListener LISTENER = new UIListener();
	
	public static ButtonFactory getInstance() {
		return INSTANCE;
	}
	
	private DefaultButtonFactory() {
	}

	public JButton createButton() {
		JButton button = new JButton();
		configure(button);
		return button;
	}
	
	public JToggleButton createToggleButton() {
		JToggleButton button = new JToggleButton();
		configure(button);
		return button;
	}

	public JToolBar createToolBar() {
		ExtendedToolBar bar = new ExtendedToolBar();
		// Only the toolbar's overflow component goes through configure, and the cast requires that
		// component to be an AbstractButton.
		configure((AbstractButton)bar.getMoreComponent());
		bar.setMargin(new Insets(0, 0, 0, 0));
		bar.setRollover(true);
		return bar;
	}

	public JToggleButton createSplitToggleButton(JPopupMenu popup) {
		DropDownToggleButton button = new DropDownToggleButton(null, popup);
		configure(button);
		return button;
	}
	
	/**
	 * Outside Aqua the margin is forced to zero. Under Aqua, a margin that did not come from the
	 * look and feel is cleared to null, for example the zero insets left over from an earlier
	 * non-Aqua look and feel.
	 */
	static void updateInsets(AbstractButton button) {
		if (!Utils.isLafAqua()) {
			button.setMargin(new Insets(0, 0, 0, 0));			
		} else if (!(button.getMargin() instanceof UIResource)) {
			button.setMargin(null);
		}			
	}	

	private void configure(AbstractButton button) {
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);			
		button.setAlignmentX(0.0f);
		button.putClientProperty("JButton.buttonType", "toolbar");
		button.setAlignmentY(0.5f);
		button.setFocusable(false);
		updateInsets(button);
		// Without this listener, switching look and feel would keep the margin chosen for the
		// previous one.
		button.addPropertyChangeListener("UI", LISTENER);	
		button.setRolloverEnabled(true);
	}

	private static class UIListener implements PropertyChangeListener {
			
		public UIListener() {}
			
		public void propertyChange(PropertyChangeEvent evt) {
			updateInsets((AbstractButton)evt.getSource());
		}
	}
	
}
