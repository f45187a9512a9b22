package beldetia.marvin.space.gui;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Builds the menus shared by the popup menus of the 3D viewer.
 */
public class GuiFactory {

    /** Draw types of small molecules (ligands). */
    public static final String[] ligandDrawTypes = new String[] {
        "Wire", "Ball", "Stick", "Ball and Wire", "Ball and Stick", "Spacefill"
    };

    /** Draw types of the polymer chains of macromolecules. */
    public static final String[] proteinDrawTypes = new String[] {
        "Wire", "Ball", "Stick", "Ball and Wire", "Ball and Stick", "Spacefill"
    };

    /** Draw types of the secondary structure (ribbon) of macromolecules. */
    public static final String[] secondaryDrawTypes = new String[] {
        "Wire", "Trace", "Tube", "Pipe and Plank", "Ribbon Lines", "Ribbon",
        "Cartoon Square", "Cartoon"
    };

    /** Draw types of water molecules. */
    public static final String[] waterDrawTypes = new String[] {
        "Wire", "Ball", "Stick", "Ball and Wire", "Ball and Stick", "Spacefill"
    };

    /** Draw types of ions. */
    public static final String[] ionDrawTypes = new String[] {
        "Dotted", "Wire", "Ball", "Spacefill"
    };

    /**
     * Creates a menu of radio button items, one for each name, in one button group. The
     * action command of an item is its name with each word capitalized and the spaces
     * removed ("Ball and Stick" gives "BallAndStick"), as the draw properties name the
     * values.
     * @param title the menu title
     * @param names the item labels
     * @param items the created items are added to this list
     * @param listener listener added to each item
     * @return the menu
     */
    public JMenu getRadioButtonMenu(String title, String[] names, ArrayList items,
                                    ActionListener listener) {
        JMenu menu = new JMenu(title);
        menu.getPopupMenu().setLightWeightPopupEnabled(false);
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < names.length; i++) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(names[i]);
            item.setActionCommand(toCommand(names[i]));
            if (listener != null) {
                item.addActionListener(listener);
            }
            group.add(item);
            menu.add(item);
            if (items != null) {
                items.add(item);
            }
        }
        return menu;
    }

    private static String toCommand(String name) {
        StringBuffer sb = new StringBuffer();
        boolean wordStart = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == ' ') {
                wordStart = true;
                continue;
            }
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = false;
        }
        return sb.toString();
    }
}
