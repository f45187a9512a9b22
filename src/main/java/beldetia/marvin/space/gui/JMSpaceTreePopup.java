/*
 * Builds and runs the right-click popup for nodes of a JMSpaceTree and turns menu clicks into
 * property events on the GraphicScene. The constructor and createMenus build every item and
 * submenu once. getMenu is then called for the tree's current selection: it adds or removes
 * type-specific items, copies the node's current draw settings into checkbox and radio states, and
 * returns the matching Properties submenu, which addMenu attaches together with the shared Quality
 * menu. Handlers reread the tree's last selected object at click time, send a key/value pair such
 * as "Ligand.DrawType" and a command through processComponentEvent, and refresh the scene. Saving,
 * closing and sketch editing go through dialogs and a separate frame.
 */
package beldetia.marvin.space.gui;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.space.BoundingBox;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.IonVisualizer;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MacroMoleculeComponent.MoleculeVisualizer;
import beldetia.marvin.space.MolecularSurfaceComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.PharmacophoreArrow;
import beldetia.marvin.space.PharmacophorePoint;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.SecondaryStructureComponent;
import beldetia.marvin.space.UsableObject;
import beldetia.marvin.space.WaterVisualizer;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.filechooser.FileFilter;

/**
 * Listener for the items every node kind shares (selection, visibility, save, close, sketch, info,
 * neighbourhood, pocket, residues) and for three surface-only items. The per-kind draw, color,
 * hydrogen, lone-pair, pharmacophore, quality and surface-building items get their own listeners
 * in createMenus.
 */
public class JMSpaceTreePopup extends JPopupMenu implements ActionListener {
    
    /**
     * Scene that receives every property event and refresh; it is also the parent of the save and
     * overwrite dialogs.
     */
    private final GraphicScene graphicScene;
    /**
     * Source of the node the popup acts on: handlers ask it for the last selected object when
     * clicked instead of keeping a reference.
     */
    private final JMSpaceTree tree;
    
    /**
     * Labels for the close confirmation. Their order fixes the returned index, "No" being 0 and
     * "Yes" being 1, and closeActionPerformed relies on that.
     */
    static final Object[] willExpandOptions = {"No", "Yes"};
    static final String willExpandText = "This component will be removed from the scene. Are you sure?";
    static final String willExpandTitle = "Close Component";
    
    /**
     * Selected and Visible are refreshed from the node in getMenu through
     * setGraphicComponentValues or setMoleculeVisualizerValues; Highlighted is refreshed only for
     * MoleculeComponent nodes, in setLigandValues.
     */
    JCheckBoxMenuItem selectedMenuItem;
    JCheckBoxMenuItem visibleMenuItem;
    JCheckBoxMenuItem significantDrawing;
    JCheckBoxMenuItem showVolume;
    JCheckBoxMenuItem highlighted;
    
    JMenuItem saveMenuItem;
    JMenuItem closeMenuItem;
    JMenuItem selectNeighborhoodMenuItem;
    JMenuItem zoomToPocketMenuItem;
    JMenuItem extendSelectionMenuItem;
    JMenuItem reduceTriangleCountMenuItem;
    JMenuItem openMarvinSketch;
    JMenuItem displayInfo;
    
    /**
     * One chooser is kept for the popup's lifetime, so the directory and filter choice carry over
     * between saves; its three MolFileFilters drive format detection in saveActionPerformed.
     */
    JFileChooser saveLigandFC;
    
    /**
     * Per-kind Properties submenus; getMenu returns one of them, or a fresh empty one, for the
     * selected node.
     */
    JMenu ligandMenu;
    JMenu proteinMenu;
    JMenu waterMenu;
    JMenu ionMenu;
    JMenu phMenu;
    JMenu phaMenu;
    JMenu surfaceMenu;
    JMenu secondaryMenu;
    JMenu qualityMenu;
    
    /**
     * Surface-building submenus, put on the popup for MoleculeComponent and PolymerVisualizer
     * nodes respectively; their items fire surfaceListener.
     */
    JMenu surfaceLigandMenu;
    JMenu surfaceProteinMenu;
    
    /**
     * Submenu attached by the last addMenu call, kept so removePreviouslyAddedMenu can detach it
     * before the next node's menu is shown.
     */
    JMenu previouslyAddedMenu = null;
    
    /**
     * Shared listeners built in createActionListeners. The draw-type and color-type listeners tell
     * node kinds apart by which list below holds the clicked item.
     */
    ActionListener drawTypeActionListener;
    ActionListener colorTypeActionListener;
    ActionListener addHydrogensActionListener;
    ActionListener addLonePairsActionListener;
    
    /**
     * Radio items of each Draw Type submenu. The list is passed empty to
     * GuiFactory.getRadioButtonMenu; setValues casts its entries to JRadioButtonMenuItem, and
     * drawTypeActionListener uses contains(source) to choose the key prefix.
     */
    private ArrayList ligandDrawTypes;
    private ArrayList proteinDrawTypes;
    private ArrayList waterDrawTypes;
    private ArrayList ionDrawTypes;
    private ArrayList secondaryDrawTypes;
    private ArrayList phpDrawTypes;
    private ArrayList phaDrawTypes;
    private ArrayList surfaceDrawTypes;
    
    /**
     * Color Type counterparts of the lists above, used the same way by setValues and
     * colorTypeActionListener.
     */
    private ArrayList ligandColorTypes;
    private ArrayList proteinColorTypes;
    private ArrayList waterColorTypes;
    private ArrayList ionColorTypes;
    private ArrayList secondaryColorTypes;
    private ArrayList surfaceColorTypes;
    
    /**
     * addHys and addLps send Ligand keys, praddHys and praddLps send MacroMolecule keys, and
     * waddHys and waddLps send Water keys; the mapping is made in createActionListeners.
     */
    private JCheckBoxMenuItem addHys;
    private JCheckBoxMenuItem praddHys;
    private JCheckBoxMenuItem waddHys;
    private JCheckBoxMenuItem addLps;
    private JCheckBoxMenuItem praddLps;
    private JCheckBoxMenuItem waddLps;
    
    /**
     * Pharmacophore point type flags. Each one carries a "PharmacophorePoint.<Type>" action
     * command that becomes the event key, and phTypeActionListener keeps incompatible flags off.
     */
    private JCheckBoxMenuItem phAcceptor;
    private JCheckBoxMenuItem phDonor;
    private JCheckBoxMenuItem phAromatic;
    private JCheckBoxMenuItem phHydrophobic;
    private JCheckBoxMenuItem phAnionic;
    private JCheckBoxMenuItem phCationic;
    private JCheckBoxMenuItem phExcluded;
    
    /**
     * Quality radios in one ButtonGroup, so selecting one of them in getMenu deselects the other
     * two.
     */
    private JRadioButtonMenuItem highMenuItem;
    private JRadioButtonMenuItem mediumMenuItem;
    private JRadioButtonMenuItem lowMenuItem;

    /**
     * Only builds items and wires listeners; no item reflects a node until getMenu is called.
     */
    public JMSpaceTreePopup(GraphicScene gscene, JMSpaceTree graphicSceneTree) {
        graphicScene = gscene;
        tree = graphicSceneTree;
        // A heavyweight popup can be drawn above heavyweight AWT components in the same window,
        // which a lightweight one cannot; each submenu built later does the same.
        setLightWeightPopupEnabled(false);
        
        selectedMenuItem = new JCheckBoxMenuItem("Selected");
        visibleMenuItem = new JCheckBoxMenuItem("Visible");
        highlighted = new JCheckBoxMenuItem("Highlighted");
        saveMenuItem = new JMenuItem("Save as...");
        
        // Three filters let the user choose mol, cube or pdb output; the chosen filter's format
        // and extension feed saveActionPerformed.
        saveLigandFC = new JFileChooser();
        MolFileFilter mol = new MolFileFilter("mol");
        MolFileFilter cube = new MolFileFilter("cube");
        MolFileFilter pdb = new MolFileFilter("pdb");
        
        saveLigandFC.addChoosableFileFilter(mol);
        saveLigandFC.addChoosableFileFilter(cube);
        saveLigandFC.addChoosableFileFilter(pdb);
        
        closeMenuItem = new JMenuItem("Close");
        closeMenuItem.setActionCommand("Close");
        selectNeighborhoodMenuItem = new JMenuItem("Select neighborhood");
        zoomToPocketMenuItem = new JMenuItem("Zoom to pocket");
        openMarvinSketch = new JMenuItem("Open in MarvinSketch");
        displayInfo = new JMenuItem("Information...");
        // Loading the sketch pane class by name checks whether it is on the classpath; if it
        // cannot be loaded, the sketch item stays in the menu but is disabled.
        try {
            Class.forName("beldetia.marvin.beans.MSketchPane");
        } catch (Exception e) {
            openMarvinSketch.setEnabled(false);
        }
        extendSelectionMenuItem = new JMenuItem("Extend selection to residues");
        
        // Items that every node kind gets; the rest are added or removed per node in getMenu.
        this.add(selectedMenuItem);
        this.add(visibleMenuItem);
        this.add(closeMenuItem);
        
        createMenus();
        
        selectedMenuItem.addActionListener(this);
        visibleMenuItem.addActionListener(this);
        saveMenuItem.addActionListener(this);
        closeMenuItem.addActionListener(this);
        highlighted.addActionListener(this);
        selectNeighborhoodMenuItem.addActionListener(this);
        zoomToPocketMenuItem.addActionListener(this);
        openMarvinSketch.addActionListener(this);
        extendSelectionMenuItem.addActionListener(this);
        displayInfo.addActionListener(this);
    }
    
    /**
     * Reads the tree's current selection, reshapes the popup for its type, copies its current
     * settings into item states, and returns the Properties submenu to attach, or null when
     * nothing is selected.
     */
    public JMenu getMenu() {
        
        UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
        // Both items are re-enabled first because an earlier call may have disabled them, for a
        // visualizer inside a MacroMoleculeComponent or for a surface node; this happens even when
        // the method then returns null.
        closeMenuItem.setEnabled(true);
        qualityMenu.setEnabled(true);
        
        if (rootNode == null) {
            return null;
        }
        
        // Type-specific items are added or removed on every call because the same popup is reused
        // across nodes. Adding an item that is already present moves it to the end rather than
        // duplicating it.
        if (rootNode instanceof MoleculeComponent) {
            this.add(highlighted);
            this.add(selectNeighborhoodMenuItem);
            this.add(zoomToPocketMenuItem);
            this.add(saveMenuItem);
            this.add(openMarvinSketch);
            this.add(surfaceLigandMenu);
        } else {    
            this.remove(highlighted);
            this.remove(selectNeighborhoodMenuItem);
            this.remove(zoomToPocketMenuItem);
            this.remove(saveMenuItem);
            this.remove(openMarvinSketch);
            this.remove(surfaceLigandMenu);
        }
        // openMarvinSketch was removed above for any node that is not a MoleculeComponent, so it
        // comes back here for PolymerVisualizer nodes; for those the sketch opens empty, because
        // openMarvinSketch loads only MoleculeComponent molecules.
        if (rootNode instanceof PolymerVisualizer) {
            this.add(extendSelectionMenuItem);
            this.add(openMarvinSketch);
            this.add(surfaceProteinMenu);
        } else {    
            this.remove(extendSelectionMenuItem);
            this.remove(surfaceProteinMenu);
        }     
        // Information opens PDBInfo, which needs a MacroMoleculeComponent.
        if (rootNode instanceof MacroMoleculeComponent) {
            this.add(displayInfo);
        } else {    
            this.remove(displayInfo);
        }         
        // Graphic components only sync the shared Selected, Visible and Quality items here, then
        // fall through to the surface, pharmacophore and secondary-structure checks below.
        if (rootNode.isGraphicComponent()) {
            setGraphicComponentValues(rootNode.getGraphicComponent());
        } else {
            // Every node that is not a graphic component is treated as a MoleculeVisualizer; any
            // other type would fail this cast.
            MoleculeVisualizer firstChild = (MoleculeVisualizer) rootNode;
            // Close is disabled for visualizers that belong to a MacroMoleculeComponent;
            // closeActionPerformed also acts only on graphic components.
            if (firstChild.getMacroMoleculeComponent() != null) {
                closeMenuItem.setEnabled(false);
            }
            
            if (firstChild instanceof MoleculeComponent) {
                // The string is the prefix for both the Quality key and the draw settings:
                // "Ligand" reads "Ligand.Quality", then "Ligand.DrawType" and so on.
                setMoleculeVisualizerValues(firstChild, "Ligand");
                setLigandValues((MoleculeComponent) firstChild);
                return ligandMenu;
            }
            if (firstChild instanceof WaterVisualizer) {
                setMoleculeVisualizerValues(firstChild, "Water");
                setWaterValues((WaterVisualizer) firstChild);
                return waterMenu;
            }
            if (firstChild instanceof IonVisualizer) {
                setMoleculeVisualizerValues(firstChild, "Ion");
                setIonValues((IonVisualizer) firstChild);
                return ionMenu;
            }
            if (firstChild instanceof PolymerVisualizer) {
                setMoleculeVisualizerValues(firstChild, "MacroMolecule");
                setProteinValues((PolymerVisualizer) firstChild);
                return proteinMenu;
            }
        }
        // Reached by graphic components and by visualizers of none of the four kinds. Surfaces get
        // no Quality choice, so the shared Quality menu is disabled.
        if (rootNode instanceof MolecularSurfaceComponent) {
            setSurfaceValues((MolecularSurfaceComponent) rootNode);
            qualityMenu.setEnabled(false);
            return surfaceMenu;
        }
        if (rootNode instanceof PharmacophorePoint) {    
            setPharmacophoreValues((PharmacophorePoint) rootNode);
            return phMenu;
        }
        if (rootNode instanceof PharmacophoreArrow) {    
            setPharmacophoreArrowValues((PharmacophoreArrow) rootNode);
            return phaMenu;
        }
        if (rootNode instanceof SecondaryStructureComponent) {
            setSecondaryStructureValues((SecondaryStructureComponent) rootNode);
            return secondaryMenu;
        }
        // Unmatched nodes get an empty Properties menu, so addMenu still has somewhere to put the
        // Quality menu.
        return new JMenu("Properties");
    }
    
    /**
     * A null argument, meaning no selection, leaves both the popup and previouslyAddedMenu
     * unchanged.
     */
    public void addMenu(JMenu m) {
        if (m == null) return;
        previouslyAddedMenu = m;
        // qualityMenu is a single component and a Swing container holds a child only once, so
        // adding it here detaches it from whichever Properties menu held it before.
        m.add(qualityMenu);
        this.add(m);
    }
    
    /**
     * The field is not cleared, so a repeated call just removes a menu that is already gone, which
     * does nothing.
     */
    public void removePreviouslyAddedMenu() {
        if (previouslyAddedMenu != null) 
            this.remove(previouslyAddedMenu);
    }

    /**
     * Marks the radio item that matches a stored draw property. The key "<owner>.<valueName>" is
     * tried first, then the bare valueName; when both are absent, a message goes to standard
     * output and no item changes.
     */
    private void setValues(MoleculeVisualizer mv, String valueName, String defaultOwner, ArrayList drawMenuItems) {
        String drawType = mv.getDrawProperty(defaultOwner + "." + valueName);
        if (drawType == null) drawType = mv.getDrawProperty(valueName);
        if (drawType == null) {
            System.out.println(valueName + " is not properly set in " + defaultOwner + ".");
            return;
        }
        Iterator it = drawMenuItems.iterator();
        while (it.hasNext()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) it.next();
            // Spaces are stripped from the label and case is ignored, so the label "Secondary
            // Structure" matches a stored "SecondaryStructure" or "secondarystructure". Items that
            // do not match are not deselected here.
            if (StringUtil.replaceAll(item.getText(), " ", "").equalsIgnoreCase(drawType)) {
                                        item.setSelected(true);
            }
        }
    }

    /**
     * Same lookup and matching as the MoleculeVisualizer overload, for the nodes reached through
     * setSurfaceValues and the other graphic-component setters.
     */
    private void setValues(GraphicComponent gc, String valueName, String defaultOwner, ArrayList drawMenuItems) {
        String drawType = gc.getDrawProperty(defaultOwner + "." + valueName);
        if (drawType == null) drawType = gc.getDrawProperty(valueName);
        if (drawType == null) {
            System.out.println(valueName + " is not properly set in " + defaultOwner + ".");
            return;
        }
        Iterator it = drawMenuItems.iterator();
        while (it.hasNext()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) it.next();
            if (StringUtil.replaceAll(item.getText(), " ", "").equalsIgnoreCase(drawType)) {
                                        item.setSelected(true);
            }
        }
    }
    
    /**
     * Syncs the ligand menu: the draw and color radios, the hydrogen and lone-pair toggles, and
     * the Highlighted checkbox.
     */
    private void setLigandValues(MoleculeComponent mc) {
        setValues((MoleculeVisualizer) mc, "DrawType", "Ligand", ligandDrawTypes);
        setValues((MoleculeVisualizer) mc, "ColorType", "Ligand", ligandColorTypes);		
        
        String drawType = mc.getDrawProperty("Ligand.Hydrogens");
        // Only the exact string "true" checks the box, and an absent or other value clears it;
        // this matches the "true" and "false" strings that addHydrogensActionListener sends.
        addHys.setState(drawType != null && drawType.equals("true"));
        drawType = mc.getDrawProperty("Ligand.LonePairs");
        addLps.setState(drawType != null && drawType.equals("true"));
        
        highlighted.setState(mc.isHighlighted());
    }
    
    /**
     * Protein counterpart of setLigandValues, reading MacroMolecule keys; polymers have no
     * highlight state here.
     */
    private void setProteinValues(PolymerVisualizer mv) {
        setValues(mv, "DrawType", "MacroMolecule", proteinDrawTypes);
        setValues(mv, "ColorType", "MacroMolecule", proteinColorTypes);
		
        String drawType = mv.getDrawProperty("MacroMolecule.Hydrogens");
        praddHys.setState(drawType != null && drawType.equals("true"));
        drawType = mv.getDrawProperty("MacroMolecule.LonePairs");
        praddLps.setState(drawType != null && drawType.equals("true"));
    }
    
    /**
     * Water counterpart, reading the Water keys into the waddHys and waddLps toggles.
     */
    private void setWaterValues(WaterVisualizer wv) {
        setValues(wv, "DrawType", "Water", waterDrawTypes);
        setValues(wv, "ColorType", "Water", waterColorTypes);
        
        String drawType = wv.getDrawProperty("Water.Hydrogens");
        waddHys.setState(drawType != null && drawType.equals("true"));
        drawType = wv.getDrawProperty("Water.LonePairs");
        waddLps.setState(drawType != null && drawType.equals("true"));
    }
    
    /**
     * Ions have only draw and color types; no hydrogen or lone-pair keys are read.
     */
    private void setIonValues(IonVisualizer iv) {
        setValues(iv, "DrawType", "Ion", ionDrawTypes);
        setValues(iv, "ColorType", "Ion", ionColorTypes);
    }
    
    /**
     * Pharmacophore points have draw types but no color types. The seven flags come from the
     * point's boolean getters, not from draw properties.
     */
    private void setPharmacophoreValues(PharmacophorePoint php) {
        setValues(php, "DrawType", "PharmacophorePoint", phpDrawTypes);
        
        phAcceptor.setState(php.isAcceptor());
        phDonor.setState(php.isDonor());
        phAromatic.setState(php.isAromatic());
        phHydrophobic.setState(php.isHydrophobic());
        phAnionic.setState(php.isAnionic());
        phCationic.setState(php.isCationic());
        phExcluded.setState(php.isExcluded());
    }
    
    /**
     * Arrows only have a draw type to sync.
     */
    private void setPharmacophoreArrowValues(PharmacophoreArrow pha) {
        setValues(pha, "DrawType", "PharmacophoreArrow", phaDrawTypes);
    }
    
    /**
     * Syncs the surface draw and color radios and the Show Volume checkbox.
     */
    private void setSurfaceValues(MolecularSurfaceComponent msc) {
        setValues(msc, "DrawType", "Surface", surfaceDrawTypes);
        setValues(msc, "ColorType", "Surface", surfaceColorTypes);
        // volume display is only offered for color type 7
        showVolume.setEnabled(msc.getColorType() == 7);
        // While the box is disabled, its checked state is left as it was for an earlier node.
        if (showVolume.isEnabled())
            showVolume.setState(msc.isVolumeVisible());
    }
    
    /**
     * Secondary structures sync draw and color radios under the SecondaryStructure prefix.
     */
    private void setSecondaryStructureValues(SecondaryStructureComponent ssc) {
        setValues(ssc, "DrawType", "SecondaryStructure", secondaryDrawTypes);
        setValues(ssc, "ColorType", "SecondaryStructure", secondaryColorTypes);
    }
    
    /**
     * Maps the numeric rendering quality onto the radios: 2 selects Medium, 3 selects High, and
     * any other value, 1 or 0 for instance, selects Low.
     */
    private void setGraphicComponentValues(GraphicComponent gc) {
        selectedMenuItem.setState(gc.isSelected());
        visibleMenuItem.setState(gc.isVisible());
        
        switch (gc.getRenderingQuality()) {
            case 2:
                mediumMenuItem.setSelected(true);
                break;
            case 3:
                highMenuItem.setSelected(true);
                break;
            default:
                lowMenuItem.setSelected(true);
        }
    }
    
    /**
     * Visualizers keep quality as a string property "<type>.Quality". An absent value is reported
     * to standard output, and an unrecognised value leaves the earlier radio selection in place.
     */
    private void setMoleculeVisualizerValues(MoleculeVisualizer mv, String componentType) {
        selectedMenuItem.setState(mv.isSelected());
        visibleMenuItem.setState(mv.isVisible());
        String quality = mv.getDrawProperty(componentType + ".Quality"); 
        if (quality == null) System.out.println("Quality is not properly set in " + componentType + ".");
        else {
            if (quality.equalsIgnoreCase("High")) highMenuItem.setSelected(true);
            else if (quality.equalsIgnoreCase("Medium")) mediumMenuItem.setSelected(true);
            else if (quality.equalsIgnoreCase("Low")) lowMenuItem.setSelected(true);
        }
    }

    /**
     * Builds every submenu and item once. Each node kind gets its own Properties menu with Draw
     * Type and Color Type radio menus plus extras; the Quality and surface menus are shared by
     * reference.
     */
    @SuppressWarnings("serial")
    private void createMenus() {
        
        GuiFactory gf = new GuiFactory();
        
        // Must run before the radio menus are built, because drawTypeActionListener and
        // colorTypeActionListener are passed into getRadioButtonMenu below and would otherwise be
        // null.
        createActionListeners();
        
        // All kinds share the title Properties and differ only in content.
        ligandMenu = new JMenu("Properties");
        ligandMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        proteinMenu = new JMenu("Properties");
        proteinMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        waterMenu = new JMenu("Properties");
        waterMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        ionMenu = new JMenu("Properties");
        ionMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		phMenu = new JMenu("Properties");
        phMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		phaMenu = new JMenu("Properties");
        phaMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		surfaceMenu = new JMenu("Properties");
        surfaceMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        secondaryMenu = new JMenu("Properties");
        secondaryMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        
        ligandDrawTypes = new ArrayList();
        // Labels for the ligand, protein, secondary, water and ion draw types come from
        // GuiFactory. The empty list passed in is the one setValues and drawTypeActionListener
        // consult later.
        JMenu ligandDrawTypeMenu = gf.getRadioButtonMenu("Draw Type", GuiFactory.ligandDrawTypes, ligandDrawTypes, drawTypeActionListener);
        proteinDrawTypes = new ArrayList();
        JMenu proteinDrawTypeMenu = gf.getRadioButtonMenu("Draw Type", GuiFactory.proteinDrawTypes, proteinDrawTypes, drawTypeActionListener);
        secondaryDrawTypes = new ArrayList();
        JMenu secondaryDrawTypeMenu = gf.getRadioButtonMenu("Draw Type", GuiFactory.secondaryDrawTypes, secondaryDrawTypes, drawTypeActionListener);
        waterDrawTypes = new ArrayList();
        JMenu waterDrawTypeMenu = gf.getRadioButtonMenu("Draw Type", GuiFactory.waterDrawTypes, waterDrawTypes, drawTypeActionListener);
        ionDrawTypes = new ArrayList();
        JMenu ionDrawTypeMenu = gf.getRadioButtonMenu("Draw Type", GuiFactory.ionDrawTypes, ionDrawTypes, drawTypeActionListener);
		
		// Pharmacophore and surface labels are local. setValues compares them with stored values
		// after removing spaces, so a stored value must equal a label without its spaces,
		// "Transparent" for instance.
		String[] pharmacophoresDrawTypes = new String[] {"Dotted", "Mesh", "Solid", "Transparent"};
		phpDrawTypes = new ArrayList();
        JMenu phpDrawTypeMenu = gf.getRadioButtonMenu("Draw Type", pharmacophoresDrawTypes, phpDrawTypes, drawTypeActionListener);
		String[] pharmacophoreArrowsDrawTypes = new String[] {"Mesh", "Solid", "Transparent"};
		phaDrawTypes = new ArrayList();
        JMenu phaDrawTypeMenu = gf.getRadioButtonMenu("Draw Type", pharmacophoreArrowsDrawTypes, phaDrawTypes, drawTypeActionListener);
        
        String[] surfaceDrawTypeNames = new String[] {"Dot", "Mesh", "Solid", "Transparent"};
        surfaceDrawTypes = new ArrayList();
        JMenu surfaceDrawTypeMenu = gf.getRadioButtonMenu("Draw Type", surfaceDrawTypeNames, surfaceDrawTypes, drawTypeActionListener);		

        // Color type labels. Since only spaces are stripped, "B-factor" and "Electrostatic
        // Potential" match stored values "B-factor" and "ElectrostaticPotential" in setValues.
        String[] ligandColortypes = new String[] {"Constant", "CPK"};
        ligandColorTypes = new ArrayList();
        JMenu ligandColorTypeMenu = gf.getRadioButtonMenu("Color Type", ligandColortypes, ligandColorTypes, colorTypeActionListener);
        String[] proteinColortypes = new String[] {"Constant", "CPK", "Residue", "Chain", "Secondary Structure", "Rainbow", "B-factor"};
        proteinColorTypes = new ArrayList();
        JMenu proteinColorTypeMenu = gf.getRadioButtonMenu("Color Type", proteinColortypes, proteinColorTypes, colorTypeActionListener);
        String[] waterColortypes = new String[] {"Constant", "CPK"};
        waterColorTypes = new ArrayList();
        JMenu waterColorTypeMenu = gf.getRadioButtonMenu("Color Type", waterColortypes, waterColorTypes, colorTypeActionListener);
        String[] ionColortypes = new String[] {"Constant", "CPK"};
        ionColorTypes = new ArrayList();
        JMenu ionColorTypeMenu = gf.getRadioButtonMenu("Color Type", ionColortypes, ionColorTypes, colorTypeActionListener);
		String[] surfaceColortypes = new String[] {"Constant", "Atom Type", "Residue Type", "Chain Type",
				"Electrostatic Potential", "Secondary Structure Type", "Rainbow", "B-factor"};
        surfaceColorTypes = new ArrayList();
        JMenu surfaceColorTypeMenu = gf.getRadioButtonMenu("Color Type", surfaceColortypes, surfaceColorTypes, colorTypeActionListener);
		String[] secondaryColorTypeNames = new String[] {"Constant", "Residue", "Chain", "Secondary Structure", "Rainbow", "B-factor"};
        secondaryColorTypes = new ArrayList();
        JMenu secondaryColorTypeMenu = gf.getRadioButtonMenu("Color Type", secondaryColorTypeNames, secondaryColorTypes, colorTypeActionListener);
        
        surfaceLigandMenu = new JMenu("Surface");
        surfaceLigandMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        surfaceProteinMenu = new JMenu("Surface");
        surfaceProteinMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		
		JMenu phTypeMenu = new JMenu("Type");		
		phTypeMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		
		// Initial checkbox states. getMenu overwrites the ligand, protein and water toggles from
		// the node before the menu is shown.
		addHys = new JCheckBoxMenuItem("Hydrogens", false);
		praddHys = new JCheckBoxMenuItem("Hydrogens", false);
		waddHys = new JCheckBoxMenuItem("Hydrogens", false);
		addLps = new JCheckBoxMenuItem("Lone Pairs", true);
		praddLps = new JCheckBoxMenuItem("Lone Pairs", true);
		waddLps = new JCheckBoxMenuItem("Lone Pairs", false);
		
		// surfaceListener passes on the action command, not the label, so "Solvent accessible" is
		// sent as "Solvent-accessible".
		JMenuItem ligandVdwItem = new JMenuItem("van der Waals");
		ligandVdwItem.setActionCommand("van der Waals");
		JMenuItem ligandSolventItem = new JMenuItem("Solvent accessible");
		ligandSolventItem.setActionCommand("Solvent-accessible");
		JMenuItem ligandBlobbyItem = new JMenuItem("Blobby");
		ligandBlobbyItem.setActionCommand("Blobby");
		JMenuItem ligandConnollyItem = new JMenuItem("Connolly");
		ligandConnollyItem.setActionCommand("Connolly");
		
		// The label is lower case, but the command is the same "van der Waals" as the ligand
		// item's, so both menus send the same value.
		JMenuItem proteinVdwItem = new JMenuItem("van der waals");
		proteinVdwItem.setActionCommand("van der Waals");
		JMenuItem proteinSolventItem = new JMenuItem("Solvent accessible");
		proteinSolventItem.setActionCommand("Solvent-accessible");
		JMenuItem proteinBlobbyItem = new JMenuItem("Blobby");
		proteinBlobbyItem.setActionCommand("Blobby");		
		JMenuItem proteinConnollyItem = new JMenuItem("Connolly");
		proteinConnollyItem.setActionCommand("Connolly");
		
		// Handled in actionPerformed by comparing the source; the action command set here is not
		// read there.
		reduceTriangleCountMenuItem = new JMenuItem("Reduce triangle count");
		reduceTriangleCountMenuItem.setActionCommand("Surface.Simplification");
		
		significantDrawing = new JCheckBoxMenuItem("Significant drawing");
		significantDrawing.setActionCommand("Surface.SignificantDrawing");
		showVolume = new JCheckBoxMenuItem("Show Volume");
		showVolume.setActionCommand("Surface.ShowVolume");
		
		// The action command becomes the event key in phTypeChanged, and the checked state becomes
		// its "true" or "false" value.
		phAcceptor = new JCheckBoxMenuItem("Acceptor", true);
		phAcceptor.setActionCommand("PharmacophorePoint.Acceptor");
		phDonor = new JCheckBoxMenuItem("Donor", false);
		phDonor.setActionCommand("PharmacophorePoint.Donor");
		phHydrophobic = new JCheckBoxMenuItem("Hydrophobic", false);
		phHydrophobic.setActionCommand("PharmacophorePoint.Hydrophobic");
		phAromatic = new JCheckBoxMenuItem("Aromatic", false);
		phAromatic.setActionCommand("PharmacophorePoint.Aromatic");
		phAnionic = new JCheckBoxMenuItem("Anionic", false);
		phAnionic.setActionCommand("PharmacophorePoint.Anionic");
		phCationic = new JCheckBoxMenuItem("Cationic", false);
		phCationic.setActionCommand("PharmacophorePoint.Cationic");
		phExcluded = new JCheckBoxMenuItem("Excluded", false);
		phExcluded.setActionCommand("PharmacophorePoint.Excluded");
        
        // A single Quality menu reused by all kinds; addMenu moves it into whichever Properties
        // menu is shown.
        qualityMenu = new JMenu("Quality");
        qualityMenu.getPopupMenu().setLightWeightPopupEnabled(false);
         
        highMenuItem = new JRadioButtonMenuItem("High");
        highMenuItem.setActionCommand("High");
        mediumMenuItem = new JRadioButtonMenuItem("Medium");
        // Medium is preselected until getMenu reads a node.
        mediumMenuItem.setSelected(true);
        mediumMenuItem.setActionCommand("Medium");
        lowMenuItem = new JRadioButtonMenuItem("Low");
        lowMenuItem.setActionCommand("Low");

        ButtonGroup bg = new ButtonGroup();
        bg.add(highMenuItem);
        bg.add(mediumMenuItem);
        bg.add(lowMenuItem);
        
        // The hydrogen and lone-pair toggles sit inside the Draw Type submenus, after the radio
        // items.
        ligandDrawTypeMenu.add(addHys);
        ligandDrawTypeMenu.add(addLps);
        proteinDrawTypeMenu.add(praddHys);
        proteinDrawTypeMenu.add(praddLps); 
        waterDrawTypeMenu.add(waddHys);
        waterDrawTypeMenu.add(waddLps);
        
		// Type flags go into a Type submenu; pharmacophore arrows get only a Draw Type menu.
		phMenu.add(phTypeMenu);
		phTypeMenu.add(phAcceptor);
		phTypeMenu.add(phDonor);
		phTypeMenu.add(phHydrophobic);
		phTypeMenu.add(phAromatic);
		phTypeMenu.add(phAnionic);
		phTypeMenu.add(phCationic);
		phTypeMenu.add(phExcluded);
		phMenu.add(phpDrawTypeMenu);
		phaMenu.add(phaDrawTypeMenu);
		
		// Both surface menus list Connolly, van der Waals and solvent accessible, then Blobby
		// after a separator. They hold separate item objects, since one Swing item can sit in only
		// one menu.
		surfaceLigandMenu.add(ligandConnollyItem);
		surfaceLigandMenu.add(ligandVdwItem);
		surfaceLigandMenu.add(ligandSolventItem);
		surfaceLigandMenu.addSeparator();
		surfaceLigandMenu.add(ligandBlobbyItem);
		
		surfaceProteinMenu.add(proteinConnollyItem);
		surfaceProteinMenu.add(proteinVdwItem);
		surfaceProteinMenu.add(proteinSolventItem);
		surfaceProteinMenu.addSeparator();
		surfaceProteinMenu.add(proteinBlobbyItem);
        
        qualityMenu.add(highMenuItem);
        qualityMenu.add(mediumMenuItem);
        qualityMenu.add(lowMenuItem);
        
        // ligandMenu and proteinMenu also receive the surface submenus that getMenu adds directly
        // to the popup; a Swing component has one parent, so the later add decides where each one
        // appears.
        ligandMenu.add(ligandDrawTypeMenu);
        ligandMenu.add(ligandColorTypeMenu);
    	ligandMenu.add(surfaceLigandMenu);
        proteinMenu.add(proteinDrawTypeMenu);
        proteinMenu.add(proteinColorTypeMenu);
    	proteinMenu.add(surfaceProteinMenu);
        waterMenu.add(waterDrawTypeMenu);
        waterMenu.add(waterColorTypeMenu);
        ionMenu.add(ionDrawTypeMenu);
        ionMenu.add(ionColorTypeMenu);
		surfaceMenu.add(significantDrawing);
		surfaceMenu.add(showVolume);
        surfaceMenu.add(reduceTriangleCountMenuItem);
        surfaceMenu.add(surfaceDrawTypeMenu);
        surfaceMenu.add(surfaceColorTypeMenu);
        secondaryMenu.add(secondaryDrawTypeMenu);
        secondaryMenu.add(secondaryColorTypeMenu);
	
		// Keeps incompatible pharmacophore types apart. Each branch lists the flags switched off
		// when the clicked flag changes: Acceptor clears Excluded and Hydrophobic, and Anionic
		// clears Excluded and Cationic.
		ActionListener phTypeActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == phAcceptor) {
					phTypeChanged(phAcceptor, new JCheckBoxMenuItem[] {phExcluded, phHydrophobic});
				} else if (e.getSource() == phDonor) {
					phTypeChanged(phDonor, new JCheckBoxMenuItem[] {phExcluded, phHydrophobic});
				} else if (e.getSource() == phHydrophobic) {
					phTypeChanged(phHydrophobic, new JCheckBoxMenuItem[] {phExcluded, phDonor, phAcceptor});
				} else if (e.getSource() == phAromatic) {
					phTypeChanged(phAromatic, new JCheckBoxMenuItem[] {phExcluded});
				} else if (e.getSource() == phAnionic) {
					phTypeChanged(phAnionic, new JCheckBoxMenuItem[] {phExcluded, phCationic});
				} else if (e.getSource() == phCationic) {
					phTypeChanged(phCationic, new JCheckBoxMenuItem[] {phExcluded, phAnionic});
				} else if (e.getSource() == phExcluded) {
					// Excluded clears every other type, and every other type clears Excluded.
					phTypeChanged(phExcluded, new JCheckBoxMenuItem[] {phAcceptor, phDonor, phHydrophobic, phAromatic, phAnionic, phCationic});
				}
			}
		};
        
        ActionListener secondaryStructureActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
				if (rootNode != null) {
					graphicScene.processComponentEvent(rootNode, "MacroMolecule.SecondaryStructure." + e.getActionCommand(), "" + ((JCheckBoxMenuItem) e.getSource()).getState());
					graphicScene.refresh();
				}
			}
        };

        // Sends the radio's command, High, Medium or Low, under the bare key "Quality" for any
        // node kind, then redraws.
        ActionListener qualityListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
                if (rootNode != null) {
                    graphicScene.processComponentEvent(rootNode, "Quality", e.getActionCommand());
                    graphicScene.refresh();
                }
            }
        };
        
		// Builds the chosen surface for the selected molecule, records a "ShowSurface" event with
		// the same command, then redraws.
		ActionListener surfaceListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
				if (rootNode != null) {
					// The surface items appear only on menus for MoleculeComponent and
					// PolymerVisualizer nodes, and this cast relies on that.
					MoleculeVisualizer mv = (MacroMoleculeComponent.MoleculeVisualizer) rootNode;
					graphicScene.getEventHandler().computeSurface(mv, e.getActionCommand()); //computes the surface of the choosen substructure, e.command: Blobby etc.
					graphicScene.getEventHandler().registerEvent("ShowSurface", e.getActionCommand(), rootNode);
					graphicScene.refresh();
				}
			}
		};
        
        // All seven flags share one listener, which tells them apart by source.
        phAcceptor.addActionListener(phTypeActionListener);
        phDonor.addActionListener(phTypeActionListener);
        phHydrophobic.addActionListener(phTypeActionListener);
        phAromatic.addActionListener(phTypeActionListener);
        phAnionic.addActionListener(phTypeActionListener);
        phCationic.addActionListener(phTypeActionListener);
        phExcluded.addActionListener(phTypeActionListener);
        highMenuItem.addActionListener(qualityListener);
        mediumMenuItem.addActionListener(qualityListener);
        lowMenuItem.addActionListener(qualityListener);
		ligandVdwItem.addActionListener(surfaceListener);
		ligandSolventItem.addActionListener(surfaceListener);
		ligandBlobbyItem.addActionListener(surfaceListener);
		ligandConnollyItem.addActionListener(surfaceListener);
		proteinVdwItem.addActionListener(surfaceListener);
		proteinSolventItem.addActionListener(surfaceListener);
		proteinBlobbyItem.addActionListener(surfaceListener);
		proteinConnollyItem.addActionListener(surfaceListener);
		// One hydrogen listener and one lone-pair listener serve all three kinds, switching on the
		// source item.
		addHys.addActionListener(addHydrogensActionListener);
		praddHys.addActionListener(addHydrogensActionListener);
		waddHys.addActionListener(addHydrogensActionListener);
		addLps.addActionListener(addLonePairsActionListener);
		praddLps.addActionListener(addLonePairsActionListener);
		waddLps.addActionListener(addLonePairsActionListener);
		// These three surface items are handled by the popup's own actionPerformed.
		reduceTriangleCountMenuItem.addActionListener(this);
		significantDrawing.addActionListener(this);
		showVolume.addActionListener(this);
    }
    
    /**
     * Builds the four listeners that createMenus passes on or attaches. They read the item lists
     * only when fired, so the lists may be filled after the listeners exist.
     */
    private void createActionListeners() {
        
        drawTypeActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                // The list that holds the clicked radio decides the key prefix; a click in the
                // surface Draw Type menu, for example, sends "Surface.DrawType". A source found in
                // no list is ignored.
                if (surfaceDrawTypes.contains(source))
                    componentDrawTypeActionPerformed("Surface", e);
                else if (ligandDrawTypes.contains(source))
                    componentDrawTypeActionPerformed("Ligand", e);
                
                else if(proteinDrawTypes.contains(source))
                    componentDrawTypeActionPerformed("MacroMolecule", e);
                else if (waterDrawTypes.contains(source))
                    componentDrawTypeActionPerformed("Water", e);
                else if (ionDrawTypes.contains(source))
                    componentDrawTypeActionPerformed("Ion", e);
                else if (phpDrawTypes.contains(source))
                    componentDrawTypeActionPerformed("PharmacophorePoint", e);
                else if (phaDrawTypes.contains(source))
                    componentDrawTypeActionPerformed("PharmacophoreArrow", e);
                else if (secondaryDrawTypes.contains(source))
                    componentDrawTypeActionPerformed("SecondaryStructure", e);
            }
        };
        
        // Same lookup for the Color Type radios, sending "<prefix>.ColorType".
        colorTypeActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                if (ligandColorTypes.contains(source))
                    componentColorTypeActionPerformed("Ligand", e);
                else if (proteinColorTypes.contains(source))
                    componentColorTypeActionPerformed("MacroMolecule", e);
                else if (waterColorTypes.contains(source))
                    componentColorTypeActionPerformed("Water", e);
                else if (ionColorTypes.contains(source))
                    componentColorTypeActionPerformed("Ion", e);
                else if (surfaceColorTypes.contains(source))
                    componentColorTypeActionPerformed("Surface", e);
                else if (secondaryColorTypes.contains(source))
                    componentColorTypeActionPerformed("SecondaryStructure", e);
            }
        };

        // Sends the toggle's new state as "true" or "false" under the key for its kind, then
        // redraws. The refresh runs even when the source matches none of the three toggles.
        addHydrogensActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
                if (rootNode == null) return;
                
                if (e.getSource() == addHys) {
                    graphicScene.processComponentEvent(rootNode, "Ligand.Hydrogens", "" + addHys.getState());
                } else if (e.getSource() == praddHys) {
                    graphicScene.processComponentEvent(rootNode, "MacroMolecule.Hydrogens", "" + praddHys.getState());
                } else if (e.getSource() == waddHys) {
                    graphicScene.processComponentEvent(rootNode, "Water.Hydrogens", "" + waddHys.getState());
                }
                
                graphicScene.refresh();
            }
        };
        
        // Lone-pair counterpart of the hydrogen listener, using the ".LonePairs" keys that
        // setLigandValues, setProteinValues and setWaterValues read back.
        addLonePairsActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
                if (rootNode == null) return;
                
                if (e.getSource() == addLps) {
                    graphicScene.processComponentEvent(rootNode, "Ligand.LonePairs", "" + addLps.getState());
                } else if (e.getSource() == praddLps) {
                    graphicScene.processComponentEvent(rootNode, "MacroMolecule.LonePairs", "" + praddLps.getState());
                } else if (e.getSource() == waddLps) {
                    graphicScene.processComponentEvent(rootNode, "Water.LonePairs", "" + waddLps.getState());
                }
                
                graphicScene.refresh();
            }
        };
    }
    
    /**
     * Sends the clicked flag's new state. Then each listed flag that is currently checked is
     * unchecked and sends "false", so the scene and the menu stay in step; flags already off send
     * nothing. All events go out before a single refresh.
     */
    private void phTypeChanged(JCheckBoxMenuItem item, JCheckBoxMenuItem[] exclusives) {
        UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
        if (rootNode != null) {
				
			graphicScene.processComponentEvent(rootNode, item.getActionCommand(), "" + item.getState());
			for (int i = 0; i < exclusives.length; i++) {
				if (exclusives[i].getState()) {
					exclusives[i].setState(false);
					graphicScene.processComponentEvent(rootNode, exclusives[i].getActionCommand(), "" + exclusives[i].getState());
				}
			}
			graphicScene.refresh();
		}
    }
    
    /**
     * Sends "<identifier>.DrawType" with the radio's action command, for example
     * "Ligand.DrawType"; nothing happens when the tree has no selection.
     */
    private void componentDrawTypeActionPerformed(String componentdentifier, ActionEvent e) {
        UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
        if (rootNode != null) {
            graphicScene.processComponentEvent(rootNode, componentdentifier + ".DrawType", e.getActionCommand());
            graphicScene.refresh();
        }
    }
    
    /**
     * Same as the draw-type handler but with the ".ColorType" key.
     */
    private void componentColorTypeActionPerformed(String componentIdentifier, ActionEvent e) {		
        UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
        if (rootNode != null) {			
            graphicScene.processComponentEvent(rootNode, componentIdentifier + ".ColorType", e.getActionCommand());
            graphicScene.refresh();
        }
    }
    
    /**
     * Handles the shared items and the three surface items by comparing the event source. Whatever
     * the branch, the scene is refreshed at the end, including after save, close and opening the
     * sketch frame.
     */
    public void actionPerformed(ActionEvent e) {
        
        Object source = e.getSource();
        
        if (source == selectedMenuItem) {
            // The Selected and Visible branches require a selected node, because it is
            // dereferenced without a null check.
            UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
            if (selectedMenuItem.getState()) {
                rootNode.select();
                graphicScene.getEventHandler().registerEvent("select", "", rootNode);
            } else {
                rootNode.unSelect();
                graphicScene.getEventHandler().registerEvent("unSelect", "", rootNode);
            }
        } else if (source == visibleMenuItem) {
            ((UsableObject) tree.getLastSelectedObject()).setVisible(visibleMenuItem.getState());
            graphicScene.getEventHandler().registerEvent("setVisible", "" + visibleMenuItem.getState(), tree.getLastSelectedObject());
            // When the node has children, the tree is refreshed after the visibility change; leaf
            // nodes skip this.
            if (!tree.getLastSelectedNode().isLeaf()) tree.refreshTree();
        } else if (source == saveMenuItem) {
            saveActionPerformed();
        } else if (source == closeMenuItem) {
            closeActionPerformed();
        } else if (source == openMarvinSketch) {
            openMarvinSketch();
        } else if (source == displayInfo) {
			// Only macromolecule components open the PDBInfo window; an exception from
			// constructing it is reported through the event handler instead of propagating.
			UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
			if (rootNode instanceof MacroMoleculeComponent) {
				try {
					PDBInfo pi = new PDBInfo(graphicScene, ((MacroMoleculeComponent)rootNode).getMacroMolecule());
					pi.setVisible(true);
				} catch(Exception ex) {
					graphicScene.getEventHandler().handleMyErrors(ex, "Error");
				}
			}
        } else if (source == highlighted) {
            UsableObject o = (UsableObject) tree.getLastSelectedObject();
            if (o instanceof MoleculeComponent) {
                ((MoleculeComponent)o).setHighlighted(highlighted.getState());
            }
        } else if (source == selectNeighborhoodMenuItem) {
            UsableObject o = (UsableObject) tree.getLastSelectedObject();
            if (o instanceof MoleculeComponent) {
                // Builds a separate box from the molecule's box, enlarges it by 2.0, and selects
                // the active cell's elements that lie inside it.
                BoundingBox bb = new BoundingBox();
                bb.setWithCondition(((MoleculeComponent) o).getBoundingBox());
                bb.extend(2.0f);
                graphicScene.getActiveCell().selectComponentElementsInside(bb);
            }
        } else if (source == zoomToPocketMenuItem) {
            UsableObject o = (UsableObject) tree.getLastSelectedObject();
            if (o instanceof MoleculeComponent) {
                MoleculeComponent mc = (MoleculeComponent) o;
                graphicScene.getEventHandler().zoomToPocket(mc);
            }
        } else if (source == extendSelectionMenuItem) {
            UsableObject o = (UsableObject) tree.getLastSelectedObject();
            if (o instanceof PolymerVisualizer) {
                ((PolymerVisualizer) o).extendSelectionToResidues();
            }
        } else if (source == reduceTriangleCountMenuItem) {
			UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
			if (rootNode != null && rootNode instanceof MolecularSurfaceComponent) {
				graphicScene.getEventHandler().surfaceSimplification((MolecularSurfaceComponent) rootNode);
			}
		} else if (source == significantDrawing) {
			UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
			if (rootNode != null && rootNode instanceof MolecularSurfaceComponent) {
				try {
					// The event is registered before the surface is changed; an exception from
					// either step is reported rather than thrown.
					graphicScene.getEventHandler().registerEvent("exclusiveDrawing", "" + significantDrawing.getState(), rootNode);
					((MolecularSurfaceComponent) rootNode).setExclusiveDrawing(significantDrawing.getState());
				} catch (Exception ex) {
					graphicScene.getEventHandler().handleMyErrors(ex, "Error");
				}
			}
		} else if (source == showVolume) {
			UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
			if (rootNode != null && rootNode instanceof MolecularSurfaceComponent) {
				((MolecularSurfaceComponent) rootNode).showVolume(showVolume.getState());
			}
		}
        graphicScene.refresh();
    }

    /**
     * Writes the selected ligand in a format chosen from the file chooser's filter and the file's
     * extension.
     */
    private void saveActionPerformed() {
        UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
        Molecule molOut = null;
        // molOut stays null for other node kinds; the Save item is only added to the popup for
        // MoleculeComponent nodes.
        if (rootNode instanceof MoleculeComponent) {
            molOut = ((MoleculeComponent) rootNode).getMolecule();
        }
        int save = saveLigandFC.showSaveDialog(graphicScene);
        if (save == JFileChooser.APPROVE_OPTION && saveLigandFC.getSelectedFile() != null) {
            // Declining the overwrite reopens the dialog by calling the method again.
            // confirmOverwrite returns CANCEL_OPTION for a new file, which passes this test.
            if (confirmOverwrite(saveLigandFC.getSelectedFile()) == JOptionPane.NO_OPTION) {
                this.saveActionPerformed();
                return;
            }
            File f = saveLigandFC.getSelectedFile();
            FileFilter ff = saveLigandFC.getFileFilter();
			MolFileFilter mff = null;
			String format = null;
            // Lower-case extension of the name as typed, or null when there is none; it drives the
            // format guessing below.
            String extension = MFileFormatUtil.getFileExtensionLC(f);
			// With one of the three mol filters chosen, the filter's format is the default, and a
			// name typed without an extension gets the filter's extension appended.
			if (ff instanceof MolFileFilter) {
				mff = (MolFileFilter) ff;		
				format = mff.getFormat();
				if (extension == null) {
					extension = mff.getExtension();
					f = new File(f.getPath() + "." + extension);
				}
			}
            // Reached with no extension only when the filter is not a MolFileFilter or gave no
            // extension; a known format is then used as the extension.
            if (extension == null) {
				if (format != null) {
                	f = new File(f.getPath() + "." + format);
				}
            } else {
				// When no mol filter is chosen or the file does not pass it, the format is guessed
				// from the extension, as for "x.sdf" under the all-files filter. The one exception
				// keeps a sybyl format for a .mol file.
				if (mff == null || !(mff.accept(f))) {
					if (format == null || !format.equals("sybyl") || !extension.equals("mol")) {
						format = MFileFormatUtil.getMostLikelyMolFormat("." + extension);
					}
				}
            }
            // Without a known format, nothing is written and an error dialog names the file.
            if (format == null) {
                JOptionPane.showMessageDialog(null, "Cannot determine output format from extension for file " + f.getName(), "Unknown output file format", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Converts the molecule to text in the resolved format and writes it through save.
            save(f, molOut.toFormat(format));
        }
    }
    
    /**
     * Asks for confirmation, then removes the component from the scene and then from the tree, and
     * redraws; nodes that are not graphic components are left alone.
     */
    private void closeActionPerformed() {
        UsableObject rootNode = (UsableObject) tree.getLastSelectedObject();
        if (rootNode != null && rootNode.isGraphicComponent()) {
            int option = JOptionPane.showOptionDialog(tree, willExpandText, willExpandTitle,
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, willExpandOptions, willExpandOptions[1]);
            // showOptionDialog returns the index of the chosen label: "No" gives 0, the value of
            // OK_OPTION, and "Yes" gives 1, which passes this test.
            if (option != JOptionPane.OK_OPTION) { 
                graphicScene.removeComponent(rootNode.getGraphicComponent());
                tree.removeCurrentNode();
                graphicScene.refresh();
            }
        }
    }
    
    /**
     * Opens an editor frame on the selected molecule and mirrors the sketch into the scene. The
     * original component is hidden, a new component is added for the sketch's molecule, and each
     * later "mol" change replaces that component with one built from a clone of the edited
     * molecule.
     */
    private void openMarvinSketch() {
        JFrame frame = new JFrame();
        frame.setTitle("MarvinSketch");
        MSpaceEasy.setIconImage(frame);
        MSketchPane marvinSketchPane = new MSketchPane();
        if (tree.getLastSelectedObject() instanceof MoleculeComponent)  {
            MoleculeComponent mc = (MoleculeComponent) tree.getLastSelectedObject();
            marvinSketchPane.setMol(mc.getMolecule());
            mc.setVisible(false);
        }
        MoleculeComponent last = null;
        try {
            // Adds the sketch's molecule to the scene once before any editing; if that fails, last
            // stays null and the first change only adds a component.
            last = graphicScene.getEventHandler().setMoleculeWithoutChange(marvinSketchPane.getMol(), false);
            graphicScene.refresh();
        } catch (Exception e) {
            graphicScene.getEventHandler().handleMyErrors(e, "Error");
        }
        // Copied into a final local so the anonymous listener can capture it.
        final MoleculeComponent molc1 = last;
        marvinSketchPane.addPropertyChangeListener(new PropertyChangeListener() {
            MoleculeComponent mc = null;
            boolean first = true;
                    
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equalsIgnoreCase("mol")) {
                    try {
                        // On the first "mol" event, the listener takes over the component created
                        // when the frame opened, so that component is replaced rather than left
                        // behind.
                        if (first) {
                            mc = molc1;
                            first = false;
                        }
                        // The previous mirror component is removed only if it is still in the
                        // scene; it may already have been closed from the tree.
                        if (mc != null && graphicScene.containsComponent(mc)) {
                            graphicScene.removeComponent(mc);
                            graphicScene.getEventHandler().updateSelectionBar(mc);
                        }
                        // The scene receives cloneMolecule() of the sketch's molecule rather than
                        // the sketch's own object.
                        mc = graphicScene.getEventHandler().setMoleculeWithoutChange(marvinSketchPane.getMol().cloneMolecule(), false);
                        graphicScene.refresh();
                    } catch (Exception exc) {
                        graphicScene.getEventHandler().handleMyErrors(exc, "Error");
                    }
                }
            }
        });
        frame.getContentPane().add(marvinSketchPane);
        // Closing the frame disposes it. The hidden original stays hidden, and the last mirror
        // component stays in the scene.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * A null string is written as empty text. The result reports whether the write succeeded,
     * though saveActionPerformed does not use it.
     */
    private boolean save(File f, String data) {	
		
		StringBuffer sb = new StringBuffer();
        if (data != null) sb.append(data);

		return simpleWrite(f, sb.toString(), false);
	}

	/**
	 * Writes the data line by line in UTF-8, replacing each '\n' with the platform line separator;
	 * with append false, an existing file is overwritten.
	 */
	private boolean simpleWrite(File f, String data, boolean append) {	
		
		String newLine = System.getProperty("line.separator");
		try {
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f.getPath(), append), "UTF-8");
			int nextIndex = 0, thisIndex;
			// For "a\nb" the loop writes "a", a separator, then "b" and a separator. A trailing
			// '\n' adds no empty line, because the loop stops once nextIndex reaches the length;
			// empty data still writes one separator, and a '\r' before a '\n' is kept.
			do {
				thisIndex = data.indexOf('\n', nextIndex);
				if (thisIndex == -1) {
					thisIndex = data.length();
				}
				writer.write(data.substring(nextIndex, thisIndex));
				writer.write(newLine);
				nextIndex = thisIndex + 1;
			} while (nextIndex < data.length());
			writer.close();
			return true;
		} catch (IOException ex) {
			graphicScene.getEventHandler().handleMyErrors(ex, "Error");
			return false;
		}
	}

	/**
	 * Returns YES_OPTION or NO_OPTION from the dialog for an existing file, and CANCEL_OPTION,
	 * meaning no question was asked, for a new one.
	 */
	private int confirmOverwrite(File f) {
		if (f.exists()) {
			if (JOptionPane.showConfirmDialog(graphicScene, "File " + f.getName() + " exists. Overwrite?", "File exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
				return JOptionPane.YES_OPTION;
			} else return JOptionPane.NO_OPTION;
		}
		return JOptionPane.CANCEL_OPTION;
	}
}
