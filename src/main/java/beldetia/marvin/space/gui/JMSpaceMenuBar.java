/*
 * Builds the viewer's menu bar and turns menu choices into changes on the scene and calls on the
 * event handler. Plain items and check boxes share this object as their listener and are
 * dispatched by their action command in actionPerformed. There, errors go to the handler and every
 * handled command ends with a refresh. The draw-type, color-type, secondary-structure and quality
 * radio menus come from GuiFactory with their own listeners, which send the item's action command
 * as a draw-property value straight to the scene. setValues reads those properties back to select
 * the matching radio items and set the check boxes. setHelpMenu must be called to fill the Help
 * menu and to give Exit and About their window.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.marvin.space.SecondaryStructureComponent;
import beldetia.util.StringUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

/**
 * The menu bar of the 3D viewer: File (open molecule and property files, save image),
 * Edit (copy, paste, cut, remove), Display (draw and color types, secondary structure,
 * labels, hydrogens, quality, depth cue, antialiasing, coordinate system), Surface, Measure
 * and Help. The commands go to the event handler and the scene.
 */
public class JMSpaceMenuBar extends JMenuBar implements ActionListener {

    /**
     * Single words, so each item's action command equals its label, which is the value sent as the
     * Quality property.
     */
    private static final String[] QUALITIES = {"Low", "Medium", "High"};

    private GraphicScene scene;
    private MSpaceEventHandler handler;
    private JMSpaceOptionsDialog optionsDialog;
    /**
     * Stays null until setHelpMenu is called. It is the parent of the About dialog and the only
     * window Exit can dispose.
     */
    private Component window = null;
    /**
     * Created on first use and then reused, so the chooser keeps its last directory between opens
     * and saves.
     */
    private JFileChooser chooser = null;

    private JMenu helpMenu;
    private JCheckBoxMenuItem depthcueItem;
    private JCheckBoxMenuItem antialiasItem;
    private JCheckBoxMenuItem hydrogensItem;
    private JCheckBoxMenuItem coordinateItem;
    /**
     * These lists are filled by getRadioButtonMenu with the created radio items, and setValues
     * later searches them to mark the current property value.
     */
    private ArrayList ligandDrawTypes = new ArrayList();
    private ArrayList proteinDrawTypes = new ArrayList();
    private ArrayList ligandColorTypes = new ArrayList();
    private ArrayList proteinColorTypes = new ArrayList();
    private ArrayList qualityItems = new ArrayList();

    /**
     * The order of the add calls fixes the order of the menus on the bar. The Help menu stays
     * empty until setHelpMenu fills it.
     */
    public JMSpaceMenuBar(GraphicScene scene, MSpaceEventHandler handler,
                          JMSpaceOptionsDialog optionsDialog) {
        this.scene = scene;
        this.handler = handler;
        this.optionsDialog = optionsDialog;
        add(createFileMenu());
        add(createEditMenu());
        add(createDisplayMenu());
        add(createSurfaceMenu());
        add(createMeasureMenu());
        helpMenu = newMenu("Help");
        add(helpMenu);
    }

    private static JMenu newMenu(String title) {
        JMenu menu = new JMenu(title);
        // the scene is a heavyweight canvas
        menu.getPopupMenu().setLightWeightPopupEnabled(false);
        return menu;
    }

    /**
     * The item's events go to actionPerformed, which picks the branch by the command string given
     * here.
     */
    private JMenuItem item(JMenu menu, String text, String command) {
        JMenuItem item = new JMenuItem(text);
        item.setActionCommand(command);
        item.addActionListener(this);
        menu.add(item);
        return item;
    }

    /**
     * The listener runs after Swing has toggled the box, so actionPerformed reads the new state
     * with getState.
     */
    private JCheckBoxMenuItem checkItem(JMenu menu, String text, String command) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(text);
        item.setActionCommand(command);
        item.addActionListener(this);
        menu.add(item);
        return item;
    }

    private JMenu createFileMenu() {
        JMenu menu = newMenu("File");
        item(menu, "Open...", "open");
        item(menu, "Open Property File...", "openProperty");
        menu.addSeparator();
        item(menu, "Save Image...", "saveImage");
        menu.addSeparator();
        item(menu, "Close All", "removeAll");
        item(menu, "Exit", "exit");
        return menu;
    }

    private JMenu createEditMenu() {
        JMenu menu = newMenu("Edit");
        item(menu, "Copy", "copy");
        item(menu, "Cut", "cut");
        item(menu, "Paste", "paste");
        menu.addSeparator();
        item(menu, "Remove Selected", "removeSelected");
        menu.addSeparator();
        item(menu, "Options...", "options");
        return menu;
    }

    private JMenu createDisplayMenu() {
        JMenu menu = newMenu("Display");
        GuiFactory gf = new GuiFactory();
        // These listeners run outside actionPerformed, so an exception thrown here is not passed
        // to handleMyErrors.
        ActionListener ligandDraw = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The command is the label with capitalized words and no spaces; for example, Ball
                // and Stick is sent as BallAndStick.
                scene.processEvent("Ligand.DrawType", e.getActionCommand());
                handler.refresh();
            }
        };
        ActionListener proteinDraw = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scene.processEvent("MacroMolecule.DrawType", e.getActionCommand());
                handler.refresh();
            }
        };
        ActionListener ligandColor = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scene.processEvent("Ligand.ColorType", e.getActionCommand());
                handler.refresh();
            }
        };
        ActionListener proteinColor = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scene.processEvent("MacroMolecule.ColorType", e.getActionCommand());
                handler.refresh();
            }
        };
        ActionListener secondary = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // the first choice shows the secondary structure, later ones change its draw type
                if (hasSecondaryStructure()) {
                    scene.processEvent("SecondaryStructure.DrawType", e.getActionCommand());
                } else {
                    handler.showSecondaryStructure(e.getActionCommand());
                }
                handler.refresh();
            }
        };
        ActionListener quality = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scene.processEvent("Quality", e.getActionCommand());
                handler.refresh();
            }
        };

        JMenu ligand = newMenu("Ligand");
        ligand.add(gf.getRadioButtonMenu("Draw Type", GuiFactory.ligandDrawTypes,
                                         ligandDrawTypes, ligandDraw));
        ligand.add(gf.getRadioButtonMenu("Color Type", new String[] {"Constant", "CPK"},
                                         ligandColorTypes, ligandColor));
        menu.add(ligand);

        JMenu protein = newMenu("Macromolecule");
        protein.add(gf.getRadioButtonMenu("Draw Type", GuiFactory.proteinDrawTypes,
                                          proteinDrawTypes, proteinDraw));
        protein.add(gf.getRadioButtonMenu("Color Type", new String[] {"Constant", "CPK",
            "Residue", "Chain", "Secondary Structure", "Rainbow", "B-factor"},
            proteinColorTypes, proteinColor));
        // No item list is passed, so setValues never updates the selection in this menu.
        protein.add(gf.getRadioButtonMenu("Secondary Structure", GuiFactory.secondaryDrawTypes,
                                          null, secondary));
        menu.add(protein);

        JMenu labels = newMenu("Labels");
        item(labels, "Atom", "label_atom");
        item(labels, "Residue", "label_residue");
        item(labels, "Molecule", "label_molecule");
        menu.add(labels);

        menu.addSeparator();
        hydrogensItem = checkItem(menu, "Hydrogens", "hydrogens");
        menu.add(gf.getRadioButtonMenu("Quality", QUALITIES, qualityItems, quality));
        depthcueItem = checkItem(menu, "Depth Cue", "depthcue");
        antialiasItem = checkItem(menu, "Antialiasing", "antialias");
        coordinateItem = checkItem(menu, "Coordinate System", "coordinates");
        menu.addSeparator();
        item(menu, "Reset View", "resetView");
        return menu;
    }

    /**
     * Finds the first secondary-structure component among the active cell's components. With no
     * active cell, or none found, the result is false and the listener asks the handler to show
     * the structure instead.
     */
    private boolean hasSecondaryStructure() {
        GraphicCell cell = scene.getActiveCell();
        for (int i = 0; cell != null && i < cell.getComponentCount(); i++) {
            if (cell.getComponent(i) instanceof SecondaryStructureComponent) {
                return true;
            }
        }
        return false;
    }

    private JMenu createSurfaceMenu() {
        JMenu menu = newMenu("Surface");
        // The text after the prefix is passed on unchanged, including the spaces in van der Waals.
        item(menu, "van der Waals", "surface_van der Waals");
        item(menu, "Solvent Accessible", "surface_Solvent-accessible");
        item(menu, "Blobby", "surface_Blobby");
        item(menu, "Connolly", "surface_Connolly");
        return menu;
    }

    private JMenu createMeasureMenu() {
        JMenu menu = newMenu("Measure");
        item(menu, "Distance", "measure_Distance");
        item(menu, "Angle", "measure_Angle");
        item(menu, "Dihedral", "measure_Dihedral");
        menu.addSeparator();
        item(menu, "Off", "measure_Off");
        return menu;
    }

    /**
     * Fills the Help menu for an applet.
     */
    public void setHelpMenu(JApplet applet) {
        // When an applet is stored here, Exit does nothing because only a JFrame is disposed.
        window = applet;
        fillHelpMenu();
    }

    /**
     * Fills the Help menu for a frame.
     */
    public void setHelpMenu(JFrame frame) {
        window = frame;
        fillHelpMenu();
    }

    private void fillHelpMenu() {
        // Clearing first keeps repeated setHelpMenu calls from adding a second About item.
        helpMenu.removeAll();
        item(helpMenu, "About MarvinSpace", "about");
    }

    /**
     * Sets the menu items from the current draw properties of the scene.
     */
    public void setValues() {
        // The Coordinate System check box and the secondary-structure menu are not updated here.
        select(ligandDrawTypes, scene.getDrawProperty("Ligand.DrawType"));
        select(proteinDrawTypes, scene.getDrawProperty("MacroMolecule.DrawType"));
        select(ligandColorTypes, scene.getDrawProperty("Ligand.ColorType"));
        select(proteinColorTypes, scene.getDrawProperty("MacroMolecule.ColorType"));
        select(qualityItems, scene.getDrawProperty("Quality"));
        // Only the ligand hydrogens property drives the check box, although toggling it sets both
        // the ligand and the macromolecule value.
        hydrogensItem.setState("true".equalsIgnoreCase(scene.getDrawProperty("Ligand.Hydrogens")));
        depthcueItem.setState("true".equalsIgnoreCase(scene.getDrawProperty("Depthcue")));
        antialiasItem.setState(scene.isAntialiasEnabled());
    }

    private static void select(ArrayList items, String value) {
        // A missing property leaves the current selection as it is.
        if (value == null) {
            return;
        }
        for (Iterator it = items.iterator(); it.hasNext();) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) it.next();
            // Compares the label with its spaces removed, ignoring case; for example, Ball and
            // Stick becomes BallandStick, which matches BallAndStick. Selecting one item lets its
            // button group clear the rest, and with no match nothing changes.
            if (StringUtil.replaceAll(item.getText(), " ", "").equalsIgnoreCase(value)) {
                item.setSelected(true);
            }
        }
    }

    /** Sets the depth cue check box. */
    public void setDepthcue(boolean enabled) {
        depthcueItem.setState(enabled);
    }

    /** Sets the antialiasing check box. */
    public void setAntialias(boolean enabled) {
        antialiasItem.setState(enabled);
    }

    /**
     * An unrecognized command falls through every branch and only triggers the refresh. Any
     * exception from a branch or from the refresh is reported with the failing command.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        try {
            if (cmd.equals("open")) {
                File f = chooseFile(false);
                if (f != null) {
                    handler.readMoleculeFile(f.getPath());
                    // The scene is reset only after a successful read; if the read throws, the
                    // catch block skips the reset.
                    scene.resetAll();
                }
            } else if (cmd.equals("openProperty")) {
                File f = chooseFile(false);
                if (f != null) {
                    handler.readPropertyFile(f.getPath());
                }
            } else if (cmd.equals("saveImage")) {
                File f = chooseFile(true);
                if (f != null) {
                    // The name is lowercased only to find the format; the path keeps its case. For
                    // example, Shot.JPG gives format jpg and the path as chosen, while shot gives
                    // png and shot.png. A name whose only dot comes first, such as .png, counts as
                    // having no extension.
                    String name = f.getName().toLowerCase();
                    int dot = name.lastIndexOf('.');
                    String format = dot > 0 ? name.substring(dot + 1) : "png";
                    String path = dot > 0 ? f.getPath() : f.getPath() + ".png";
                    handler.exportImage(path, format);
                }
            } else if (cmd.equals("removeAll")) {
                scene.removeAllComponents();
                handler.clearSelectionBar();
            } else if (cmd.equals("exit")) {
                // In an applet, or before setHelpMenu is called, Exit has no effect.
                if (window instanceof JFrame) {
                    ((JFrame) window).dispose();
                }
            } else if (cmd.equals("copy")) {
                handler.copy();
            } else if (cmd.equals("cut")) {
                handler.cut();
            } else if (cmd.equals("paste")) {
                handler.paste();
            } else if (cmd.equals("removeSelected")) {
                scene.removeSelectedComponents();
                handler.updateSelectionBar();
            } else if (cmd.equals("options")) {
                if (optionsDialog != null) {
                    optionsDialog.setVisible(true);
                }
            } else if (cmd.startsWith("label_")) {
                handler.createLabels(cmd.substring("label_".length()));
            } else if (cmd.equals("hydrogens")) {
                // One check box controls hydrogens for both ligands and macromolecules.
                String v = String.valueOf(hydrogensItem.getState());
                scene.processEvent("Ligand.Hydrogens", v);
                scene.processEvent("MacroMolecule.Hydrogens", v);
            } else if (cmd.equals("depthcue")) {
                scene.processEvent("Depthcue", String.valueOf(depthcueItem.getState()));
            } else if (cmd.equals("antialias")) {
                scene.setAntialias(antialiasItem.getState());
            } else if (cmd.equals("coordinates")) {
                handler.showCoordinateSystem(coordinateItem.getState());
            } else if (cmd.equals("resetView")) {
                handler.resetView();
            } else if (cmd.startsWith("surface_")) {
                handler.computeSurface(cmd.substring("surface_".length()));
            } else if (cmd.startsWith("measure_")) {
                handler.measure(cmd.substring("measure_".length()), true);
            } else if (cmd.equals("about")) {
                JOptionPane.showMessageDialog(window, "MarvinSpace\n3D molecule viewer",
                    "About MarvinSpace", JOptionPane.INFORMATION_MESSAGE);
            }
            handler.refresh();
        } catch (Exception ex) {
            // The command is added to the message so the report shows which menu action failed.
            handler.handleMyErrors(ex, "Error: " + cmd);
        }
    }

    private File chooseFile(boolean save) {
        if (chooser == null) {
            chooser = new JFileChooser();
        }
        // The scene is the parent component, so the dialog opens over the 3D view.
        int r = save ? chooser.showSaveDialog(scene) : chooser.showOpenDialog(scene);
        // Cancel, or a dialog error, returns null, and every caller then skips its action.
        return r == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
