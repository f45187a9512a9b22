package beldetia.marvin.util;

import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Utility functions and initial values for Swing components.
 */

public class SwingUtil implements Serializable {

	/*
	 * Serial version uid.
	 */
	
	private static final long serialVersionUID = -1600625160321014724L;

	/*
	 * Methods:
	 */
	
	public static void initInApplet() {}
	
	/**
	 * Returns the "command" key stroke
	 * with the given key code.
	 */
        public static KeyStroke getCommandKeyStroke(int keyCode) {
	    // Uses the platform menu-shortcut modifier, so one binding serves as Ctrl or Command as
	    // the platform needs.
	    return KeyStroke.getKeyStroke(keyCode, 
	    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
	}
	
	public static JMenuItem createMenuItem(
	    ResourceBundle res, String key, Class cls, boolean addAccel
	) {
		// Any failure, including a missing resource key or a class that cannot be instantiated,
		// returns null instead of throwing.
		try {
			JMenuItem item = (JMenuItem) cls.newInstance();
			initButton(item, res, key, addAccel);
			return item;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static JMenuItem createMenuItem(ResourceBundle res,
            String key, boolean addAccel) {
		return createMenuItem(res, key, JMenuItem.class, addAccel);
	}
	
	public static JMenuItem createMenuItem(ResourceBundle res,
            String key) {
		return createMenuItem(res, key, JMenuItem.class, true);
	}
	
	public static JMenu createMenu(ResourceBundle res, String key) {
		// The cast relies on createMenuItem having been given JMenu.class. A null result passes
		// through as null.
		return (JMenu) createMenuItem(res, key, JMenu.class, true);
	}
	
	public static JMenu createMenu(ResourceBundle res, String key,
            boolean addAccel) {
		return (JMenu) createMenuItem(res, key, JMenu.class, addAccel);
	}
	
	/**
	 * Initializes a button with a string from the resource.
	 * The string must have the form <code>'#'string</code>, where '#' is
	 * the mnemonic character of the button, and <code>string</code>
	 * is the string to assign to the button label. If the resource string
	 * does not contain a mnemonic descriptor, it is assigned as a whole
	 * to the button as a label.
	 * @param b the button to initialize
	 * @param res resources to obtain the string from
	 * @param key key of the string resource
	 */
	public static void initButton(
		javax.swing.AbstractButton b, ResourceBundle res, String key
	) {
		initButton(b, res, key, true);
	}
	
	/**
	 * Initializes a button with a string from the resource.
	 * The string must have the form <code>'#'string</code>, where '#' is
	 * the mnemonic character of the button, and <code>string</code>
	 * is the string to assign to the button label. If the resource string
	 * does not contain a mnemonic descriptor, it is assigned as a whole
	 * to the button as a label.
	 * @param b the button to initialize
	 * @param res resources to obtain the string from
	 * @param key key of the string resource
	 * @param setAccelaeratorKey whether the mnemonic is set
	 */
	public static void initButton(
		javax.swing.AbstractButton b, ResourceBundle res,
		String key, boolean setAccelaeratorKey
	) {
		String s = res.getString(key);
		// The mnemonic form needs at least one label character after the closing quote. For
		// example, "'F'File" gives mnemonic 'F' and label "File", while "'F'" alone becomes the
		// whole label.
		if (s.startsWith("'") && s.length() > 3 && s.charAt(2) == '\'') {
			b.setText(s.substring(3));
			// When the flag is false, the "'X'" prefix is still stripped from the label; only the
			// mnemonic is left unset.
			if (setAccelaeratorKey) {
			    b.setMnemonic(s.charAt(1));
			}
		} else {
			b.setText(s);
		}
	}
	
	/**
	 * Initializes an action with a string from the resource.
	 * The string must have the form <code>'#'string</code>, where '#' is
	 * the mnemonic character, and <code>string</code> is the name of the
	 * action. The upper case mnemonic character is stored in the action as
	 * a mnemonic key, and the remaining part of the string is stored in the
	 * action as a value for the name ({@link javax.swing.Action#NAME}).
	 * If the resource string does not contain a mnemonic descriptor, it is
	 * stored as a whole as the name value.
	 * @param a the action to initialize
	 * @param res resources to obtain the string from
	 * @param key key of the string resource
	 * @param ks accelerator key stroke, can be null
	 */
	public static void initAction(
		javax.swing.Action a, ResourceBundle res, String key, KeyStroke ks
	) {
		String s = res.getString(key);
		if (s.startsWith("'") && s.length() > 3 && s.charAt(2) == '\'') {
			a.putValue(Action.NAME, s.substring(3));
			// Unlike initButton, the mnemonic character is upper-cased here before it is stored as
			// the key code.
			a.putValue(Action.MNEMONIC_KEY, new Integer(Character.toUpperCase(s.charAt(1))));
		} else {
			a.putValue(Action.NAME, s);
		}
		if (ks != null) {
			a.putValue(Action.ACCELERATOR_KEY, ks);
		}
	}
	
	public static void initCtrlShortcutForMac(JMenuItem item) {
	}
	
	/**
	 * Initialize a subpanel with a titled border.
	 * @param panel The subpanel to initialize.
	 * @param title The title of the border.
	 */
	public static void decorateSubPanel(JPanel panel, String title) {
		// The empty border adds 5 pixels inside the title frame on the left, bottom and right, and
		// none at the top.
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(title),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));
	}

	/**
	 * Initializes a subpanel which can be used to group different
	 * functionalities in a container.
	 * @return The initialized subpanel.
	 */
	public static JPanel createSubPanel(String title) {
		JPanel panel = new JPanel();
		decorateSubPanel(panel, title);
		return panel;
	}
	
	/**
	 * Creates a {@link java.awt.GridBagConstraints}
	 * which sets the grid to position (0,0) and
	 * attaches the component to the top-left corner
	 */
	public static GridBagConstraints createTopLeftConstraints() {
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		return gbc;
	}
}
