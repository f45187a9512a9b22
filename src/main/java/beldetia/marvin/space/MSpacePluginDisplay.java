/*
 * Builds a dialog that shows molecules in MarvinSpace with per-atom result values as colored atom
 * labels and as colored molecular surfaces. The caller sets title, molecules, result values,
 * palette and property texts, either directly or through the string-based callback, and then calls
 * getMSpaceDialog. That call builds the MSpaceEasy view, the dialog, the labels and surfaces, and
 * a popup menu. The labels, their palette colors and the surfaces are kept in parallel
 * per-molecule arrays, so the inner LabelColorListener can later recolor labels when the palette
 * or the label color mode changes.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * A convenient Marvin Plugin class for MarvinSpace.<br>
 * After creating a new instance you need to invoke the following methods:<br>
 *   <ul>
 *      <b>setTitle(String)</b>       - set the title of MarvinSpace<br>
 *      <b>setMolecules(Molecule[])</b> - molecules to display<br>
 *      <b>setResultValues(ArrayList)</b>  - set values for each atom of the molecules<br>
 *      <b>setPalette(String)</b> - name of a built-in palette<br>
 *      <b>setPropertyTexts(String[])</b> - set box texts for each molecule<br>
 *   </ul>
 * Then you call getMSpaceDialog(Component) method to get a JDialog containing MarvinSpace
 * and labels
 * @see beldetia.marvin.space.util.Palette
 */

public class MSpacePluginDisplay implements CallbackIface {

  /**
   * Default window title; getMSpaceDialog copies it to the dialog, so a later setTitle only
   * affects dialogs built afterwards.
   */
  String title = "MarvinSpace";

  /**
   * Replaced on every getMSpaceDialog call; its dispose override clears the MarvinSpace
   * components.
   */
  JDialog dialog = null;

  /**
   * Outer index is the molecule number and inner index is the atom label index, so value j of list
   * i colors label j of molecule i.
   */
  private ArrayList resultValues;//elements are ArrayLists of Numbers

  private Molecule[] mols;//molecules in mspace

  private String[] propertyTexts;

  /**
   * Decimal places passed to createAtomLabels for the label texts.
   */
  private int precision = 2;

  /**
   * Built-in palette name, mapped to an id by ColorPaletteUtil; with null no palette menu item
   * starts selected.
   */
  private String palette = null;

  private boolean displayLabelOnlyOnHeavyAtoms = false;

  /**
   * One entry per molecule, null where computeSurface returned null; updateLabelColors reads
   * palettes back from here.
   */
  private MolecularSurfaceComponent[] surfComponents;

  /**
   * Property-text box labels, one per molecule that has a non-null text; they are recolored only
   * when the base color changes.
   */
  private ArrayList molecularLabels;

  /**
   * labels[molecule][atom], as returned by createPluginResultLabels; an entry is null when that
   * molecule has no result values.
   */
  private Label[][] labels;

  /**
   * RGB triples parallel to labels, kept so the color-mode menu can reapply palette colors without
   * asking the palette again.
   */
  private float[][][] labelColors;

  /**
   * Shared between the initial label coloring and the label menu items, so both use the same mode
   * flags.
   */
  private LabelColorListener lcl = new LabelColorListener();

  MSpaceEasy mspace;

  /**
   * install, codebase and verbose are only passed on to the MSpaceEasy constructor.
   */
  boolean install;

  URL codebase;

  boolean verbose = false;


  public MSpacePluginDisplay(boolean install,URL codebase) {
    this.install = install;
    this.codebase = codebase;
  }

  public MSpacePluginDisplay(boolean install,URL codebase, boolean verbose) {
    this.install = install;
    this.codebase = codebase;
    this.verbose = verbose;
  }

  /**
   * Dispatches by name prefix: names starting with "get" return a value, names starting with "set"
   * store one and return null, and unknown names fall through to null or no action.
   */
  public Object callback(String method, Object o) {
    if (method.startsWith("get")) {
      return get(method, o);
    }
    if (method.startsWith("set")) {
      set(method, o);
    }
    return null;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public Molecule[] getMolecules() {
    return mols;
  }

  public void setMolecules(Molecule[] mol) {
    this.mols = mol;
  }

  public ArrayList getResultValues() {
    return resultValues;
  }

  /**
   * Copies only the outer list, so the per-molecule inner lists are still shared with the caller.
   */
  public void setResultValues(ArrayList pvs) {
    this.resultValues = new ArrayList(pvs);
  }

  public int getPrecision() {
    return precision;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public String getPalette() {
    return palette;
  }

  public void setPalette(String palette) {
    this.palette = palette;
  }

  public String [] getPropertyTexts() {
    return this.propertyTexts;
  }

  public void setPropertyTexts(String[] props) {
    this.propertyTexts = props;
  }
  public void setDisplayLabelOnlyOnHeavyAtoms(boolean dlaoha) {
	  this.displayLabelOnlyOnHeavyAtoms = dlaoha;
  }
  /**
   * @return  a JDialog containing a MarvinSpace and labels
   * @throws Exception
   */
  public Dialog getMSpaceDialog(Component comp) throws Exception {
    return getMSpaceDialog(comp, Color.black);
  }
  public Dialog getMSpaceDialog() throws Exception {
    return getMSpaceDialog(null, Color.black);
  }

  public JDialog getMSpaceDialog(Color backColor) throws Exception {
    return getMSpaceDialog(null, backColor);
  }

  /**
   * Requires setMolecules and setResultValues first, because mols.length and resultValues.size()
   * are read here and in init. The view gets two cells per molecule, which matches the i * 2 and i
   * * 2 + 1 indices used in init.
   */
  public JDialog getMSpaceDialog(Component comp, Color backColor) throws Exception {
    mspace = new MSpaceEasy(mols.length, 2, install,verbose,codebase);
    createDialog(comp);
    dialog.setTitle(title);
    init(backColor);
    dialog.pack();
    return dialog;
  }

  /**
   * Parents the dialog on the nearest Dialog ancestor of comp, otherwise on the nearest Frame,
   * otherwise on nothing. A null comp gives no ancestor, so the dialog is parentless. Each variant
   * overrides dispose to call removeAllComponents on the view before the window goes away.
   */
  private void createDialog(Component comp) {
    Dialog od = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, comp);
    if (od != null) {
      dialog = new JDialog(od) {
        public void dispose() {
          mspace.removeAllComponents();
          super.dispose();
        }
      };
    } else {
      Frame of = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, comp);
      if (of != null) {
        dialog = new JDialog(of) {
          public void dispose() {
            mspace.removeAllComponents();
            super.dispose();
          }
        };
      } else {
        dialog = new JDialog() {
          public void dispose() {
            mspace.removeAllComponents();
            super.dispose();
          }
        };
      }
    }
  }


  /**
   * The canvas is attached to the content pane before any setting or molecule is added.
   */
  private void init(Color bkcolor) throws Exception {

    mspace.addCanvas(dialog.getContentPane());

    mspace.setSize(800, 600);

    mspace.getGraphicScene().setBackgroundColor(bkcolor);
    mspace.getGraphicScene().setDrawProperty("Label.OnlyOnHeavyAtoms", Boolean.toString(displayLabelOnlyOnHeavyAtoms));

    mspace.setProperty("SynchronousMode", "true");
    mspace.setProperty("Label.Draw2D", "true");
    mspace.setProperty("Label.BackgroundColor", "#ffffff");
    mspace.setProperty("Label.Size", "small");
    //molecules + labels
    MoleculeComponent[] moleculeComponent = new MoleculeComponent[mols.length];
    surfComponents = new MolecularSurfaceComponent[mols.length];
    labels = new Label[mols.length][];
    molecularLabels = new ArrayList();
    // Each molecule is added twice: the copy in cell i * 2 carries the value labels and the copy
    // in cell i * 2 + 1 gets the surface. For example, molecule 1 lands in cells 2 and 3.
    for (int i = 0; i < mols.length; i++) {
      MoleculeComponent mc = mspace.addMoleculeTo(mols[i], i * 2);
      labels[i] = createPluginResultLabels(i, mc);
      moleculeComponent[i] = mspace.addMoleculeTo(mols[i], i * 2 + 1);
    }

    mspace.setProperty("Ligand.Hydrogens", "true");
    labelColors = new float[moleculeComponent.length][][];
    // Colors a surface only when it exists and its molecule has a non-empty value list. Otherwise
    // labelColors[sn] stays null and the surface keeps its default coloring.
    for (int sn = 0; sn < moleculeComponent.length; sn++) {
      MolecularSurfaceComponent msc = mspace.computeSurface(moleculeComponent[sn]);
      surfComponents[sn] = msc;
      if (msc != null && resultValues.size() > sn
          && ((ArrayList) resultValues.get(sn)).size() > 0) {
        // The surface's palette object is then reused by colorLabels, so labels and surface map
        // each value to the same color.
        msc.setPalette(ColorPaletteUtil.getBuiltInPaletteId(palette));
        msc.setAtomPropertyList((ArrayList) resultValues.get(sn)); //set labels //
        msc.setDrawProperty("Surface.ColorType", "AtomProperty");
        labelColors[sn] = colorLabels(labels[sn],
                                      (ArrayList) resultValues.get(sn),
                                      msc.getPalette()); //colored labels //
      }
    }

    createMSpacePopupMenu();

    mspace.refresh();
  }

  /**
   * Runs after a palette menu choice and recomputes each molecule's label colors from its
   * surface's current palette. The same non-empty-values check as init is applied.
   */
  private void updateLabelColors() throws Exception {

    for (int sn = 0; sn < this.surfComponents.length; sn++) {
      MolecularSurfaceComponent msc = surfComponents[sn];
      if (msc != null && resultValues.size() > sn
          && ((ArrayList) resultValues.get(sn)).size() > 0) {
        labelColors[sn] = colorLabels(labels[sn],
                                      (ArrayList) resultValues.get(sn),
                                      msc.getPalette()); //colored labels //
      }
    }
  }

  /**
   * Exceptions from building the dialog are printed and turned into a null result, so callback
   * callers never see them.
   */
  private Object get(String method, Object o) {
    if (method.equals("getMSpaceDialog")) {
      try {
        return getMSpaceDialog((Component) o);
      }
      catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
    }
    if (method.equals("getTitle")) {
      return getTitle();
    }
    if (method.equals("getMolecules")) {
      return getMolecules();
    }
    if (method.equals("getResultValues")) {
      return getResultValues();
    }
    // Precision is boxed because callback returns Object.
    if (method.equals("getPrecision")) {
      return new Integer(getPrecision());
    }
    if (method.equals("getPalette")) {
      return getPalette();
    }
    if (method.equals("getPropertyTexts")) {
      return getPropertyTexts();
    }
    return null;
  }

  /**
   * Casts the argument to the setter's type, so setPrecision needs an Integer and
   * setDisplayLabelOnlyOnHeavyAtoms a Boolean. Any other type raises ClassCastException.
   */
  private void set(String method, Object o) {
    if (method.equals("setTitle")) {
      setTitle( (String) o);
    }
    else if (method.equals("setMolecules")) {
      setMolecules( (Molecule[]) o);
    }
    else if (method.equals("setResultValues")) {
      setResultValues( (ArrayList) o);
    }
    else if (method.equals("setPrecision")) {
      setPrecision( ( (Integer) o).intValue());
    }
    else if (method.equals("setPalette")) {
      setPalette( (String) o);
    }
    else if (method.equals("setPropertyTexts")) {
      setPropertyTexts( (String[]) o);
    }
    else if (method.equals("setDisplayLabelOnlyOnHeavyAtoms")) {
        setDisplayLabelOnlyOnHeavyAtoms( ((Boolean) o).booleanValue());
      }
  }

  /**
   * Returns null when molNo has no entry in resultValues or when no atom labels were created. The
   * property-text box is made as a side effect and is not part of the returned array.
   */
  private Label[] createPluginResultLabels(int molNo, MoleculeComponent mc) throws
      Exception {

    if (resultValues != null && resultValues.size() > molNo) {
      Label[] labels = mspace.getEventHandler().createAtomLabels(mc,
          (ArrayList) resultValues.get(molNo), precision);
      if (labels == null) return null;
      // Stops at the first null label, so labels after a gap keep their default border mode.
      for (int i = 0; i < labels.length && labels[i] != null; i++) {
        labels[i].setBorderColorMode(3);
      }

      //box
      float[] boxsize = new float[] {
          10, 20};
      // A missing text array or a null text for this molecule just skips the box; the atom labels
      // are still returned.
      if (propertyTexts == null) return labels;
      String label = propertyTexts[molNo];
      if (label == null) return labels;
      Label plabel = mspace.getEventHandler().createLabel(label, boxsize);
      this.molecularLabels.add(plabel);

      // The box ignores the scene-wide label properties and starts black on white, matching the
      // initial white base color.
      plabel.ignoreDrawProperties(true);
      plabel.setBorderColorMode(0);
      plabel.setBackgroundColor(Color.white);
      plabel.setForegroundColor(Color.black);

      return labels;
    }
    else return null;
  }

  /**
   * Maps value i to the palette color of label i, stores it, and applies it through lcl, which
   * paints text or fill depending on the current mode. For example, values 0.1, 0.5 and 0.9 give
   * three palette colors. Rows after the first null label keep the zero triple from allocation.
   * values must have at least as many entries as the leading non-null labels.
   */
  private float[][] colorLabels(Label[] labels, ArrayList values,
                                Palette palette) throws Exception {

    float[][] labelColors = new float[labels.length][3];
    for (int i = 0; i < labels.length && labels[i] != null; i++) {
      double d = ( (Number) values.get(i)).doubleValue();
      float[] c = palette.getColor(d);
      labelColors[i] = c;
      // Color(float, float, float) requires each component in 0 to 1.
      lcl.color(labels[i], new Color(c[0], c[1], c[2]));
    }
    return labelColors;
  }

  private void createMSpacePopupMenu() {

    JPopupMenu popup = new JPopupMenu();
    // Every menu and submenu here uses heavyweight popup windows instead of painting inside the
    // Swing layer.
    popup.setLightWeightPopupEnabled(false);

    JMenuItem bestfit = new JMenuItem("Best fit");
    bestfit.setActionCommand("resetAll");

    //label submenu //
    JMenu labelsm = new JMenu("Label");
    labelsm.getPopupMenu().setLightWeightPopupEnabled(false);
    // Label.Draw2D //
    JCheckBoxMenuItem label_d2d = new JCheckBoxMenuItem("Draw2D");
    label_d2d.setActionCommand("Label.Draw2D");
    // The initial states are set by hand to match init: Draw2D on, small size, white label
    // background and hydrogens on. They are not read back from the view.
    label_d2d.setState(true);
    // Label.Size //
    JRadioButtonMenuItem label_small = new JRadioButtonMenuItem("Small");
    label_small.setActionCommand("Small");
    label_small.setSelected(true);

    JRadioButtonMenuItem label_medium = new JRadioButtonMenuItem("Medium");
    label_medium.setActionCommand("Medium");

    JRadioButtonMenuItem label_large = new JRadioButtonMenuItem("Large");
    label_large.setActionCommand("Large");

    // label base color //
    JRadioButtonMenuItem label_white = new JRadioButtonMenuItem("White");
    // These base-color commands go only to LabelColorListener, unlike the Background items, which
    // set a view property.
    label_white.setActionCommand("#ffffff");
    label_white.setSelected(true);

    JRadioButtonMenuItem label_black = new JRadioButtonMenuItem("Black");
    label_black.setActionCommand("#000000");

    JRadioButtonMenuItem label_mono = new JRadioButtonMenuItem("Monochrome");
    label_mono.setActionCommand("Monochrome");

    JRadioButtonMenuItem label_wf = new JRadioButtonMenuItem(
        "Colored Foreground");
    label_wf.setActionCommand("ColoredForeground");
    // Colored Foreground is preselected because LabelColorListener starts with invertColors false.
    label_wf.setSelected(true);
    JRadioButtonMenuItem label_bf = new JRadioButtonMenuItem(
        "Colored Background");
    label_bf.setActionCommand("ColoredBackground");

    //ligand submenu //
    JMenu lligandsm = new JMenu("Molecule");
    lligandsm.getPopupMenu().setLightWeightPopupEnabled(false);
    //Ligand.DrawType //
    JRadioButtonMenuItem wire = new JRadioButtonMenuItem("Wire");
    wire.setActionCommand("Wire");
    JRadioButtonMenuItem ball = new JRadioButtonMenuItem("Ball");
    ball.setActionCommand("Ball");
    JRadioButtonMenuItem sticks = new JRadioButtonMenuItem("Stick");
    sticks.setActionCommand("Stick");
    JRadioButtonMenuItem balnwire = new JRadioButtonMenuItem("Ball and wire");
    balnwire.setActionCommand("BallAndWire");
    JRadioButtonMenuItem baslsticks = new JRadioButtonMenuItem(
        "Ball and stick");
    baslsticks.setSelected(true);
    baslsticks.setActionCommand("BallAndStick");
    JRadioButtonMenuItem spacefill = new JRadioButtonMenuItem("Spacefill");
    spacefill.setActionCommand("Spacefill");

    JCheckBoxMenuItem hydrogens = new JCheckBoxMenuItem("Hydrogens");
    hydrogens.setActionCommand("Ligand.Hydrogens");
    hydrogens.setState(true);

    //surface submenu //
    JMenu surfacesm = new JMenu("Surface");
    surfacesm.getPopupMenu().setLightWeightPopupEnabled(false);
    //Surface.DrawType //
    JRadioButtonMenuItem dot = new JRadioButtonMenuItem("Dot");
    dot.setActionCommand("Dot");
    JRadioButtonMenuItem mesh = new JRadioButtonMenuItem("Mesh");
    mesh.setActionCommand("Mesh");
    JRadioButtonMenuItem solid = new JRadioButtonMenuItem("Solid");
    solid.setActionCommand("Solid");
    solid.setSelected(true);
    JRadioButtonMenuItem transparent = new JRadioButtonMenuItem("Transparent");
    transparent.setActionCommand("Transparent");


    //palette //
    JMenu palsm = new JMenu("Palette");
    // Sets the palette name as the surface palette, refreshes, and only then recomputes label
    // colors from the surface palettes.
    ActionListener setSurfacePaletteId = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        mspace.setProperty("Surface.Palette", ae.getActionCommand());
        mspace.refresh();
        try {
          updateLabelColors();
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    };
    palsm.getPopupMenu().setLightWeightPopupEnabled(false);
    String[] pnames = ColorPaletteUtil.getBuiltInPalettes();
    ButtonGroup pbg = new ButtonGroup();
    for (int i = 0; i < pnames.length; i++) {
      JRadioButtonMenuItem jrbmi = new JRadioButtonMenuItem(pnames[i]);
      // Preselects the item whose name equals the configured palette; equals(null) is false, so a
      // null palette selects none.
      if (pnames[i].equals(palette)) {
        jrbmi.setSelected(true);
      }
      jrbmi.setActionCommand(pnames[i]);
      pbg.add(jrbmi);
      palsm.add(jrbmi);
      jrbmi.addActionListener(setSurfacePaletteId);
    }

    JMenu bgsm = new JMenu("Background");
    bgsm.getPopupMenu().setLightWeightPopupEnabled(false);
    //Background.Color
    JRadioButtonMenuItem white = new JRadioButtonMenuItem("White");
    white.setActionCommand("#ffffff");
    JRadioButtonMenuItem black = new JRadioButtonMenuItem("Black", true);
    black.setActionCommand("#000000");

    JCheckBoxMenuItem coord = new JCheckBoxMenuItem("Coordinate System", false);

    //button group
    //ligand draw type//
    ButtonGroup ligandDrawGroup = new ButtonGroup();
    ligandDrawGroup.add(wire);
    ligandDrawGroup.add(ball);
    ligandDrawGroup.add(sticks);
    ligandDrawGroup.add(balnwire);
    ligandDrawGroup.add(baslsticks);
    ligandDrawGroup.add(spacefill);

    //background group //
    ButtonGroup bcolor = new ButtonGroup();
    bcolor.add(white);
    bcolor.add(black);

    //surface draw type//
    ButtonGroup surfaceDrawGroup = new ButtonGroup();
    surfaceDrawGroup.add(dot);
    surfaceDrawGroup.add(mesh);
    surfaceDrawGroup.add(solid);
    surfaceDrawGroup.add(transparent);

    // label mode
    ButtonGroup colorMode = new ButtonGroup();
    colorMode.add(label_mono);
    colorMode.add(label_wf);
    colorMode.add(label_bf);
    // label color
    ButtonGroup colors = new ButtonGroup();
    colors.add(label_white);
    colors.add(label_black);
    //label size
    ButtonGroup sizes = new ButtonGroup();
    sizes.add(label_small);
    sizes.add(label_medium);
    sizes.add(label_large);

    popup.add(bestfit);
    popup.addSeparator();
    popup.add(lligandsm);
    lligandsm.add(wire);
    lligandsm.add(ball);
    lligandsm.add(sticks);
    lligandsm.add(balnwire);
    lligandsm.add(baslsticks);
    lligandsm.add(spacefill);
    lligandsm.add(hydrogens);
    popup.add(surfacesm);
    surfacesm.add(dot);
    surfacesm.add(mesh);
    surfacesm.add(solid);
    surfacesm.add(transparent);
    popup.add(palsm);
    popup.add(labelsm);
    labelsm.add(label_d2d);
    labelsm.addSeparator();
    labelsm.add(label_small);
    labelsm.add(label_medium);
    labelsm.add(label_large);
    labelsm.addSeparator();
    labelsm.add(label_white);
    labelsm.add(label_black);
    labelsm.addSeparator();
    labelsm.add(label_mono);
    labelsm.add(label_wf);
    labelsm.add(label_bf);
    popup.add(bgsm);
    bgsm.add(white);
    bgsm.add(black);
    popup.addSeparator();
    popup.add(coord);

    //create actionlisteners //
    ActionListener mspacewindow = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        mspace.callback(ae.getActionCommand(), null);
      }
    };

    // Uses the action command as the property name and the check state as the value, so toggling
    // Hydrogens sends "Ligand.Hydrogens" with "true" or "false".
    ActionListener checkbox = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        JCheckBoxMenuItem source = (JCheckBoxMenuItem) ae.getSource();
        mspace.setProperty(ae.getActionCommand(), source.getState() + "");
      }
    };

    //register listeners
    //resetAll
    bestfit.addActionListener(mspacewindow);
    //ligand
    hydrogens.addActionListener(checkbox);
    addActionListener(wire, "Ligand.DrawType", mspace);
    addActionListener(ball, "Ligand.DrawType", mspace);
    addActionListener(sticks, "Ligand.DrawType", mspace);
    addActionListener(balnwire, "Ligand.DrawType", mspace);
    addActionListener(baslsticks, "Ligand.DrawType", mspace);
    addActionListener(spacefill, "Ligand.DrawType", mspace);
    //label
    label_d2d.addActionListener(checkbox);

    addActionListener(label_small, "Label.Size", mspace);
    addActionListener(label_medium, "Label.Size", mspace);
    addActionListener(label_large, "Label.Size", mspace);
    //surface
    addActionListener(dot, "Surface.DrawType", mspace);
    addActionListener(mesh, "Surface.DrawType", mspace);
    addActionListener(solid, "Surface.DrawType", mspace);
    addActionListener(transparent, "Surface.DrawType", mspace);
    //background
    addActionListener(white, "Background.Color", mspace);
    addActionListener(black, "Background.Color", mspace);

    // Hands the finished menu to the view, which owns when it is shown.
    mspace.callback("addPopupMenu", popup);

    label_white.addActionListener(lcl);
    label_black.addActionListener(lcl);

    label_mono.addActionListener(lcl);
    label_wf.addActionListener(lcl);
    label_bf.addActionListener(lcl);
    // Toggles the coordinate system directly from the check state instead of through a property
    // string.
    coord.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        JCheckBoxMenuItem source = (JCheckBoxMenuItem) ae.getSource();
        mspace.getEventHandler().showCoordinateSystem(source.getState());
      }
    });

  }

  /**
   * The radio item's action command is the property value. For example, choosing Mesh sends
   * setProperty with {"Surface.DrawType", "Mesh"}. The mspace parameter shadows the field.
   */
  private void addActionListener(final AbstractButton item, final String property,
                                 final CallbackIface mspace) {

    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {

        mspace.callback("setProperty",
                        new String[] {
                        property, ae.getActionCommand()});
      }
    });
  }

  /**
   * Holds the label color mode across menu actions. monochrome means plain black and white labels,
   * invertColors means the palette color fills the label background, and baseColorWhite picks
   * white or black as the other label color. Mode commands recolor only the atom labels.
   * Base-color commands also recolor the property boxes.
   */
  public class LabelColorListener implements ActionListener {

    private String whiteString = "#ffffff";

    private String blackString = "#000000";

    private boolean baseColorWhite = true;
    private boolean invertColors = false;
    private boolean monochrome = false;

    public void register(AbstractButton item) {
      item.addActionListener(this);
    }

    /**
     * The mode and base-color flags are updated before repainting, because monochromeLabels and
     * colorLabels read them.
     */
    public void actionPerformed(ActionEvent ae) {
      if (ae.getActionCommand().equals("Monochrome")) {
        monochrome = true;
        invertColors = false;
        monochromeLabels();

      }
      else if (ae.getActionCommand().equals("ColoredBackground")) {
        monochrome = false;
        invertColors = true;
        colorLabels();
      }
      else if (ae.getActionCommand().equals("ColoredForeground")) {
        monochrome = false;
        invertColors = false;
        colorLabels();
      }
      else if (ae.getActionCommand().equals(whiteString)) {
        baseColorWhite = true;
        if (monochrome) monochromeLabels();
        else colorLabels();
        colorMolecularLabels();

      }
      else if (ae.getActionCommand().equals(blackString)) {
        baseColorWhite = false;
        if (monochrome) monochromeLabels();
        else colorLabels();
        colorMolecularLabels();
      }
    }

    /**
     * Sets only the side the mode assigns to the palette color and leaves the other side as it is.
     * init and updateLabelColors rely on this.
     */
    public void color(Label label, Color color) {
      if (invertColors) {
        label.setBackgroundColor(color);
      }
      else {
        label.setForegroundColor(color);
      }
    }

    public void color(Label label, float[] color) {
      if (invertColors) {
        label.setBackgroundColor(new Color(color[0], color[1], color[2]));
      }
      else {
        label.setForegroundColor(new Color(color[0], color[1], color[2]));
      }
    }

    /**
     * Writes the base color to the label side that is not carrying the palette color.
     */
    public void setLabelProperty(String color) {

      if (invertColors) {
        mspace.setProperty("Label.ForegroundColor", color);
      }
      else {
        mspace.setProperty("Label.BackgroundColor", color);
      }
    }

    /**
     * Walks every atom label of every molecule; the property boxes are not included.
     */
    private void setBackground(Color color) {
      for (int i = 0; i < labels.length; i++) {
        for (int j = 0; j < labels[i].length; j++) {
          labels[i][j].setBackgroundColor(color);
        }
      }
    }

    private void setForeground(Color color) {
      for (int i = 0; i < labels.length; i++) {
        for (int j = 0; j < labels[i].length; j++) {
          labels[i][j].setForegroundColor(color);
        }
      }
    }

    /**
     * Ignores the palette: labels become black on white or white on black, depending on the base
     * color.
     */
    private void monochromeLabels() {

      if (baseColorWhite) {
        setBackground(Color.white);
        setForeground(Color.black);
      }
      else {
        setBackground(Color.black);
        setForeground(Color.white);
      }
    }

    /**
     * Sets both sides. For example, with a white base and ColoredBackground, the fill becomes the
     * palette color and the text white.
     */
    private void setColor(Label label, Color color) {
      if (invertColors) {
        label.setBackgroundColor(color);
        if (baseColorWhite) label.setForegroundColor(Color.white);
        else label.setForegroundColor(Color.black);
      }
      else {
        label.setForegroundColor(color);
        if (baseColorWhite) label.setBackgroundColor(Color.white);
        else label.setBackgroundColor(Color.black);
      }
    }

    /**
     * Reapplies the stored labelColors, so palette colors come back after switching away from
     * Monochrome.
     */
    private void colorLabels() {
      for (int i = 0; i < labels.length; i++) {
        for (int j = 0; j < labels[i].length; j++) {
          float[] c = labelColors[i][j];
          setColor(labels[i][j], new Color(c[0], c[1], c[2]));
        }
      }
    }

    /**
     * The property boxes always follow the base color only, either black on white or white on
     * black, and never take palette colors.
     */
    private void colorMolecularLabels() {

      for (int i = 0; i < molecularLabels.size(); i++) {
        Label label = (Label) molecularLabels.get(i);
        if (baseColorWhite) {
          label.setBackgroundColor(Color.white);
          label.setForegroundColor(Color.black);
        }
        else {
          label.setBackgroundColor(Color.black);
          label.setForegroundColor(Color.white);
        }
      }
    }
  }

}
