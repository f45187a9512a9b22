/*
 * Builds the 3D scene's right-click menu. Its commands match the menu bar's, but it keeps no item
 * lists, so its radio buttons are never synchronized with the scene's properties. The radio menus
 * from GuiFactory send draw-property values to the scene through process. Labels, surfaces,
 * measurements, removal and view reset go through actionPerformed by command prefix or name. The
 * event handler is fetched from the scene on each use instead of being stored. Exceptions are not
 * caught here, and the Measure submenu has no Off item.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Context menu of the 3D scene: draw and color types of the molecules of the active cell,
 * secondary structure, labels, surfaces, measurements, removal and view reset.
 */
public class JMSpacePopupMenu extends JPopupMenu implements ActionListener {

    private GraphicScene scene;

    public JMSpacePopupMenu(GraphicScene scene) {
        this.scene = scene;
        // the scene is a heavyweight canvas
        setLightWeightPopupEnabled(false);
        GuiFactory gf = new GuiFactory();

        // A null item list means the created radio items are not kept anywhere.
        add(gf.getRadioButtonMenu("Ligand Draw Type", GuiFactory.ligandDrawTypes, null,
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    process("Ligand.DrawType", e.getActionCommand());
                }
            }));
        add(gf.getRadioButtonMenu("Macromolecule Draw Type", GuiFactory.proteinDrawTypes, null,
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    process("MacroMolecule.DrawType", e.getActionCommand());
                }
            }));
        // Despite its general title, this menu sets only the ligand color type.
        add(gf.getRadioButtonMenu("Color Type", new String[] {"Constant", "CPK"}, null,
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    process("Ligand.ColorType", e.getActionCommand());
                }
            }));
        add(gf.getRadioButtonMenu("Secondary Structure", GuiFactory.secondaryDrawTypes, null,
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Unlike the menu bar, this always asks the handler to show the secondary
                    // structure in the chosen style, even when the active cell already has one.
                    getHandler().showSecondaryStructure(e.getActionCommand());
                    getHandler().refresh();
                }
            }));
        addSeparator();

        JMenu labels = new JMenu("Labels");
        // Submenus need heavyweight popups too, or they could be drawn behind the scene canvas.
        labels.getPopupMenu().setLightWeightPopupEnabled(false);
        item(labels, "Atom", "label_atom");
        item(labels, "Residue", "label_residue");
        item(labels, "Molecule", "label_molecule");
        add(labels);

        JMenu surface = new JMenu("Surface");
        surface.getPopupMenu().setLightWeightPopupEnabled(false);
        item(surface, "van der Waals", "surface_van der Waals");
        item(surface, "Solvent Accessible", "surface_Solvent-accessible");
        item(surface, "Blobby", "surface_Blobby");
        item(surface, "Connolly", "surface_Connolly");
        add(surface);

        JMenu measure = new JMenu("Measure");
        measure.getPopupMenu().setLightWeightPopupEnabled(false);
        item(measure, "Distance", "measure_Distance");
        item(measure, "Angle", "measure_Angle");
        item(measure, "Dihedral", "measure_Dihedral");
        add(measure);
        addSeparator();

        JMenuItem remove = new JMenuItem("Remove Selected");
        remove.setActionCommand("removeSelected");
        remove.addActionListener(this);
        add(remove);
        JMenuItem reset = new JMenuItem("Reset View");
        reset.setActionCommand("resetView");
        reset.addActionListener(this);
        add(reset);
    }

    /**
     * Every item created here reports to actionPerformed with its prefixed command.
     */
    private void item(JMenu menu, String text, String command) {
        JMenuItem item = new JMenuItem(text);
        item.setActionCommand(command);
        item.addActionListener(this);
        menu.add(item);
    }

    /**
     * Looked up on every call, so the menu follows whatever handler the scene currently has.
     */
    private MSpaceEventHandler getHandler() {
        return scene.getEventHandler();
    }

    /**
     * Sets the property on the scene, then asks the handler to refresh so the change becomes
     * visible.
     */
    private void process(String property, String value) {
        scene.processEvent(property, value);
        getHandler().refresh();
    }

    /**
     * The text after a prefix is passed on unchanged, for example Solvent-accessible for the
     * surface. An unknown command only refreshes.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        MSpaceEventHandler handler = getHandler();
        if (cmd.startsWith("label_")) {
            handler.createLabels(cmd.substring("label_".length()));
        } else if (cmd.startsWith("surface_")) {
            handler.computeSurface(cmd.substring("surface_".length()));
        } else if (cmd.startsWith("measure_")) {
            handler.measure(cmd.substring("measure_".length()), true);
        } else if (cmd.equals("removeSelected")) {
            scene.removeSelectedComponents();
            handler.updateSelectionBar();
        } else if (cmd.equals("resetView")) {
            handler.resetView();
        }
        // The refresh runs after every command, including ones that matched no branch.
        handler.refresh();
    }
}
