/*
 * Builds a periodic-table panel with one toggle button per element, atom-list and NOT-list mode
 * buttons, a clear button, an element info pane refreshed on mouse hover, and a colour-scheme
 * chooser with a legend. A click on an element reaches atomActionPerformed. In a list mode it adds
 * or removes that atomic number from atomlist or notlist and hands the editor a list-atom
 * molecule. Otherwise it hands the editor a single-atom sketch mode. Every sketch-mode change is
 * followed by a call to the registered toggle listener. The constructor must create the customize
 * panel before setIconColorSchema, because the legend labels it colours are registered there.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogImpl;
import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Periodic System Panel for MarvinSketch
 */
public class PeriodicSystemPanel extends JPanel implements PeriodicSystemPM, PeriodicSystemDialogImpl.ToggleListener {

	private static final String COLOR_TITLE_KEY = "ColorTitle";
	private static final String COLOR_H_TITLE_KEY = "ColorLegendTitle";
	private static final String GROUP_KEY = "Group";

	/**
	 * Keys for the error dialog that createAtomButtons shows when building the element buttons
	 * fails with a NullPointerException.
	 */
	private static final String MISSING_RESOURCE_MSG_KEY = "MissingResourcesError";
	private static final String MISSING_RESOURCE_TITLE_KEY = "MissingResourcesTitle";
	
	private static final String ATOM_LIST_TEXT = "AtomListText";
	private static final String ATOM_LIST_TOOLTIP = "AtomListTooltip";
	private static final String NOT_LIST_TEXT = "NOTListText";
	private static final String NOT_LIST_TOOLTIP = "NOTListTooltip";
	private static final String CLEAR_LIST_TEXT = "ClearListText";
	private static final String CLEAR_LIST_TOOLTIP = "ClearListTooltip";
	/**
	 * Static yet reassigned by every constructor call; the static nested ElementInfoPanel reads
	 * it, so it must be set before that panel is built.
	 */
	private static ResourceBundle RESOURCES;

	/**
	 * One Insets instance is shared by every element button.
	 */
	private Insets margin = new Insets(1, 1, 1, 1);
	private JToggleButton listButton;
	private JToggleButton xListButton;
	/**
	 * Single-atom molecule built in createAtomListButton; its atom's list is rewritten from
	 * atomlist on every change.
	 */
	private Molecule listMolecule;
	private Molecule xListMolecule;
	/**
	 * Atomic numbers in the atom list, kept free of duplicates because a second click removes the
	 * number; getListArray sorts it in place.
	 */
	private Vector<Integer> atomlist = new Vector<Integer>();
	private Vector<Integer> notlist = new Vector<Integer>();
	/**
	 * Index i holds the button for atomic number i + 1; atomActionPerformed,
	 * listModeActionPerformed and setMolecule rely on this.
	 */
	private Vector<JToggleButton> atomButtons = new Vector<JToggleButton>();
	/**
	 * Parallel to atomButtons; setIconColorSchema replaces the icons on these actions.
	 */
	private Vector<AtomAction> atomActions = new Vector<AtomAction>(); 
	/**
	 * Created lazily by initColorLabel; it holds the six legend labels in the order they were
	 * added.
	 */
	private Vector<JLabel> elementColorLabels;
	private SketchPanel sketchPanel;
	private ElementInfoPanel elementInfoPanel;
	
	/**
	 * While null, sketch-mode changes notify no one.
	 */
	private PeriodicSystemDialogImpl.ToggleListener toggleListener = null;
	
	public PeriodicSystemPanel(SketchPanel sketchPanel) {
		RESOURCES = MolPanel.getResourceBundle(this.getClass().getName());

		this.sketchPanel = sketchPanel;
		CellConstraints cc = new CellConstraints();
		setBorder(Borders.TABBED_DIALOG_BORDER);
		// Columns: a stretching column, then 19 pairs of a preferred-size cell and a 2-dlu gap,
		// with the final entry replaced by another stretching column and index 2 replaced by a
		// label gap.
		ColumnSpec[] colSpecs = new ColumnSpec[40];
		{
		    colSpecs[0] = new ColumnSpec(ColumnSpec.CENTER, Sizes.DEFAULT, 1.0);
		    //the left gap from the buttons
		    for (int i = 0; i < 19; i++) {
				int q = 2 * i;
				colSpecs[q+1] = new ColumnSpec(ColumnSpec.CENTER, 
						              Sizes.PREFERRED, 0);
				colSpecs[q+2] = new ColumnSpec(Sizes.DLUX2);
			}
			colSpecs[2] = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
			//the right gap from the buttons
		    colSpecs[39] = new ColumnSpec(ColumnSpec.CENTER, Sizes.DEFAULT, 1.0);
		}
		
		// Rows: a bottom-aligned stretching row, then 11 pairs of a 2-dlu gap and a preferred-size
		// cell. Index 15 (row 16) becomes a related gap before the list buttons. Index 21 (row 22)
		// becomes an unrelated gap. Index 22 (row 23) is a fill row that holds the customize
		// panel.
		RowSpec[] rowSpecs = new RowSpec[23];
		{
			rowSpecs[0] = new RowSpec(RowSpec.BOTTOM, Sizes.DEFAULT, 1.0);
			//line-gap + line height
			for (int i = 0; i < 11; i++) {
				int q = 2 * i;
			    rowSpecs[q+1] = new RowSpec(Sizes.DLUX2);
			    rowSpecs[q+2] = new RowSpec(RowSpec.CENTER,  
			    		              Sizes.PREFERRED, 0);
			}
			
			rowSpecs[15] = FormFactory.RELATED_GAP_ROWSPEC;
			rowSpecs[21] = FormFactory.UNRELATED_GAP_ROWSPEC; 
			rowSpecs[22] = new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0);
		}
		
		setLayout(new FormLayout(colSpecs, rowSpecs));

		createAtomButtons(cc, 1, 2);
		createGroupLabels(cc, 1, 2);
		createListButtons(cc);
		createPeriodLabels(cc, 1, 2);
		elementInfoPanel = new ElementInfoPanel();
		// The scrollable info pane spans columns 8 to 26 and rows 1 to 5.
		add(new JScrollPane(elementInfoPanel), cc.xywh(8, 1, 19, 5));
		
		add(createCustomizePanel(cc), cc.xywh(1, 23, 40, 1));
		// Scheme 0 matches the CPK radio button, which starts selected, so the initial icons agree
		// with the chooser.
		setIconColorSchema(String.valueOf(0));
	}

	/**
	 * Registers the toggle mode listener.
	 *
	 * @param toggleListener the registered toggle mode listener.
	 */
	public void setToggleListener(PeriodicSystemDialogImpl.ToggleListener toggleListener) {
		this.toggleListener = toggleListener;
	}

	/**
	 * Calls the registered toggle mode listener's toggleActionPerformed method.
	 */
	private void fireToggleAction() {
		if (toggleListener != null) {
			toggleListener.toggleActionPerformed();
		}
	}

	/**
	 * Called by the dialog when another toggle changes; it only clears the selections and leaves
	 * the sketch mode and both lists untouched.
	 */
	public void toggleActionPerformed() {
		releaseAll();
	}
	
	/**
	 * Vector.contains and removeElement both take an Object, so the int is boxed and removed by
	 * value, not by index. Example: with atomlist [6] and list mode on, a click on 8 gives [6, 8],
	 * and a later click on 6 gives [8]. In a list mode the list mode button stays selected.
	 */
	public void atomActionPerformed(int atomNumber) {
		if (listButton.isSelected()) {
			if (atomlist.contains(atomNumber)) {
				atomlist.removeElement(atomNumber);
			} else {
				atomlist.add(atomNumber);
			}
			listMolecule.getAtom(0).setList(getListArray(atomlist));
			sketchPanel.setSketchMode(sketchPanel.getEditor().createSM(
					listMolecule, false, sketchPanel), false, false, true, false);
			fireToggleAction();
		} else if (xListButton.isSelected()) {
			if (notlist.contains(atomNumber)) {
				notlist.removeElement(atomNumber);
			} else {
				notlist.add(atomNumber);
			}
			xListMolecule.getAtom(0).setList(getListArray(notlist));
			sketchPanel.setSketchMode(sketchPanel.getEditor().createSM(
					xListMolecule, false, sketchPanel), false, false, true, false);
			fireToggleAction();
		} else {
			sketchPanel.setSketchMode(createSketchMode(atomNumber), false, false, true, false);
			fireToggleAction();
			// Keeps only the clicked element's button selected; the button is found at index
			// atomNumber - 1.
			releaseAll(atomButtons.get(atomNumber - 1));
		}
	}

	/**
	 * Builds a throwaway single-atom sketch mode only to ask the editor whether that molecule is
	 * allowed; the answer enables or disables the element's button.
	 */
	private boolean isAtomActionAllowed(int atomNumber) {
		return sketchPanel.getEditor().isAllowed(createSketchMode(atomNumber).getMol());
	}

	/**
	 * Each call creates a new atom and sketch mode, so no state is shared between clicks.
	 */
	private AtomSM createSketchMode(int atomNumber) {
		MolAtom ma = new MolAtom(atomNumber);
		ma.setElectronProp(-3);
		return new AtomSM(sketchPanel.getEditor(), ma);
	}

	/**
	 * Sorts the passed vector in place, so the stored list stays in ascending order afterwards.
	 * Example: [8, 6] becomes [6, 8] and yields {6, 8}; an empty vector yields an empty array.
	 */
	private int[] getListArray(Vector<Integer> list) {
		Collections.sort(list);
		int[] array = new int[list.size()];
		int i = 0;
		for (int atno : list) {
			array[i++] = atno;
		}
		return array;
	}

	/**
	 * Clears the selection of every element button and both list-mode buttons, without touching
	 * the lists or the sketch mode.
	 */
	private void releaseAll() {
	    for (JToggleButton tb : atomButtons) {
	    	tb.setSelected(false);
	    }
	    listButton.setSelected(false);
	    xListButton.setSelected(false);
	}
	
	/**
	 * Clears the same buttons except the one passed in, which may be an element button or either
	 * list-mode button.
	 */
	private void releaseAll(JToggleButton atomButton) {
		for (JToggleButton tb : atomButtons) {
			if (tb != atomButton) {
			    tb.setSelected(false);
			}
	    }
		if (atomButton != listButton) {
		    listButton.setSelected(false);
			
		}
		if (atomButton != xListButton) {
		    xListButton.setSelected(false);
		}
	}

	/**
	 * Selects the button whose action carries the molecule's atomic number and stops at the first
	 * match. Null, multi-atom, or unmatched molecules leave every button released.
	 */
	public void setMolecule(final Molecule mol) {
	    releaseAll();
	    if (mol != null && mol.isAtom()) {
		    MolAtom ma = mol.getAtom(0);
		    for (JToggleButton tb : atomButtons) {
		    	AtomAction act = (AtomAction) tb.getAction();
		    	if (ma.getAtno() == act.getAtomNumber()) {
		    		tb.setSelected(true);
		    		return;
		    	}
		    }
	    }
	}

	/**
	 * Creates one button for each atomic number from 1 to the element count, laying them out with
	 * getRow and getColumn. A NullPointerException raised here is reported in an error dialog and
	 * then rethrown, so the constructor fails.
	 */
	private void  createAtomButtons(CellConstraints cc, int row, int col) 
	throws NullPointerException {
		try {
			for (int atomNumber = 1; atomNumber <= PeriodicSystem.getElementCount(); atomNumber++) {

				// A final copy of the loop variable, captured by the hover listener below.
				final int as100 = atomNumber;
				int r = getRow(atomNumber);
				int c = getColumn(atomNumber);

				final AtomAction atomAction = new AtomAction(this, atomNumber);
				JToggleButton tb = new JToggleButton(atomAction) {
					// The selected icon is read from the action on each call, so it follows the
					// "SelectedIcon" value that setIconColorSchema replaces.
					public Icon getSelectedIcon() {
						return (Icon) getAction().getValue("SelectedIcon");
					}
				};
				tb.setToolTipText(PeriodicSystem.getName(atomNumber));
				ToggleButtonBinding.bind(tb, atomAction);
				tb.setText(null);
				tb.setMargin(margin);
				tb.setBorder(null);
				tb.setEnabled(isAtomActionAllowed(atomNumber));
				tb.addMouseListener(new MouseAdapter() {
					public void mouseEntered(MouseEvent e) {
						elementInfoPanel.update(as100);
					}
				});

				// Grid cell is column 2*c + col and row 2*r + row. With col = row = 1 that is
				// column 2c + 1 and row 2r + 1.
				add(tb, cc.xywh(2 * c + col, 2 * r + row, 1, 1));
				atomButtons.addElement(tb);
				atomActions.addElement(atomAction);
			}
		} catch (NullPointerException npe) {
			JOptionPane.showMessageDialog(sketchPanel,
					                      RESOURCES.getString(MISSING_RESOURCE_MSG_KEY),
                                          RESOURCES.getString(MISSING_RESOURCE_TITLE_KEY),
                                          JOptionPane.ERROR_MESSAGE);
			throw npe;
		}
	}
	
	/*package*/
	static int getRow(int atomNumber) {
		int r = PeriodicSystem.getRow(atomNumber);
		if (atomNumber > 57 && atomNumber < 72) {
			r = r + 2;
		} else if (atomNumber > 89 && atomNumber < 104) {
			r = r + 2;
		}
		return r;
	}

	/*package*/
	static int getColumn(int atomNumber) {
		int c = PeriodicSystem.getColumn(atomNumber);
		if (atomNumber > 57 && atomNumber < 72) {
			c = c + atomNumber - 57;
		} else if (atomNumber > 89 && atomNumber < 104) {
			c = c + atomNumber - 89;
		}
		return c;
	}

	/**
	 * Row offsets by group: groups 1 and 18 get 0; groups 2 and 13 to 17 get 2; groups 3 to 12 get
	 * 6. With row = 1 these become rows 1, 3 and 7. Each tooltip comes from the key "Group"
	 * followed by the number.
	 */
	private void createGroupLabels(CellConstraints cc, int row, int col) {
		DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
		for (int i = 1; i <= 18; i++) {
			int r = 0;
			if (i != 2 && (i <= 12 || i >= 18)) {
				if (i > 2 && i < 13) {
					r = 6;
				}
			} else {
				r = 2;
			}
			JLabel l = compFactory.createLabel("" + i);
		    l.setToolTipText(RESOURCES.getString(GROUP_KEY + i));
		    add(l, cc.xy(2 * i + col, row + r));
		}
	}

	/**
	 * Period numbers 1 to 7 go in column col, at rows row + 2i, the same row formula used for the
	 * element buttons.
	 */
	private void createPeriodLabels(CellConstraints cc, int row, int col) {
		DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
		for (int i = 1; i <= 7; i++) {
			add(compFactory.createLabel("" + i), cc.xy(col, row + 2 * i));
		}
	}

	private void createListButtons(CellConstraints cc) {
		createAtomListButton(cc);
		createNOTListButton(cc);
		createClearListButton(cc);
	}

	/**
	 * Reselects the button of each stored atomic number so the current list is visible. It then
	 * writes the sorted list into the list atom and switches the sketch mode. An empty list
	 * selects nothing and sets an empty list.
	 */
	private void listModeActionPerformed(Vector<Integer> list, Molecule listMol) {
        for (int atno : list) {
        	atomButtons.get(atno - 1).setSelected(true);
	    }
		listMol.getAtom(0).setList(getListArray(list));
		sketchPanel.setSketchMode(sketchPanel.getEditor().createSM(
				        listMol, false, sketchPanel), 
				        false, false, true, false);
		fireToggleAction();
	}

	/**
	 * When the button is selected, releaseAll() also deselects it, so it is reselected before list
	 * mode starts. When it is deselected, the selection is cleared and an empty-molecule mode is
	 * set.
	 */
	private void createAtomListButton(CellConstraints cc) {
		MolAtom ma = new MolAtom(128);
		listMolecule = new AtomSM(sketchPanel.getEditor(), ma).getMol();
		listButton = new JToggleButton(RESOURCES.getString(ATOM_LIST_TEXT));
		listButton.setToolTipText(RESOURCES.getString(ATOM_LIST_TOOLTIP));
		listButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!listButton.isSelected()) {
					releaseAll();
					setEmptyMoleculeSM();
				} else {
					releaseAll();
					listButton.setSelected(true);
					listModeActionPerformed(atomlist, listMolecule);
				}
			}
		});
		boolean allowed = sketchPanel.getEditor().isAllowed(listMolecule);
		listButton.setEnabled(allowed);
		add(listButton, cc.xywh(2, 17, 7, 1));
	}

	/**
	 * Same as the atom-list button, except that releaseAll(xListButton) keeps this button selected
	 * directly.
	 */
	private void createNOTListButton(CellConstraints cc) {
		MolAtom ma = new MolAtom(129);
		xListMolecule = new AtomSM(sketchPanel.getEditor(), ma).getMol();
		xListButton = new JToggleButton(RESOURCES.getString(NOT_LIST_TEXT));
		xListButton.setToolTipText(RESOURCES.getString(NOT_LIST_TOOLTIP));
		xListButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!xListButton.isSelected()) {
					releaseAll();
					setEmptyMoleculeSM();
				} else {
					releaseAll(xListButton);
					listModeActionPerformed(notlist, xListMolecule);
				}
			}
		});
		// Enabled only if the editor accepts the NOT-list molecule.
		boolean allowed = sketchPanel.getEditor().isAllowed(xListMolecule);
		xListButton.setEnabled(allowed);
		add(xListButton, cc.xywh(2, 19, 7, 1));
	}

	/**
	 * Clears only the list whose mode is active and deselects the element buttons while keeping
	 * that mode button selected. It then sets the empty-molecule mode. With neither mode active it
	 * does nothing.
	 */
	private void createClearListButton(CellConstraints cc) {
		JButton clearListButton = new JButton(RESOURCES.getString(CLEAR_LIST_TEXT));
		clearListButton.setToolTipText(RESOURCES.getString(CLEAR_LIST_TOOLTIP));
		clearListButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (listButton.isSelected()) {
					atomlist.clear();
					releaseAll(listButton);
				} else if (xListButton.isSelected()) {
					notlist.clear();
					releaseAll(xListButton);
				} else {
					return;
				}
				setEmptyMoleculeSM();
			}
		});
		add(clearListButton, cc.xywh(2, 21, 7, 1));
	}
	
	/**
	 * Hands the editor a sketch mode built from a new empty Molecule and notifies the toggle
	 * listener.
	 */
	private void setEmptyMoleculeSM() {
		SketchMode empty = sketchPanel.getEditor().createSM(new Molecule(), false, sketchPanel);
		sketchPanel.setSketchMode(empty, false, false, true, false);
		fireToggleAction();
	}
	
	/**
	 * Four radio buttons send action commands "0" to "3" to setIconColorSchema. Six legend labels
	 * are registered through initColorLabel in the order (5,3), (5,5), (7,3), (7,5), (9,3), (9,5),
	 * which is the order the colorizer receives them.
	 */
	private JPanel createCustomizePanel(CellConstraints cc) {
		JPanel customizePanel = new JPanel();
		
		ColumnSpec[] colSpecs = new ColumnSpec[] {FormFactory.DEFAULT_COLSPEC,
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.UNRELATED_GAP_COLSPEC,
                new ColumnSpec("max(default;50dlu)"),
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec("max(default;50dlu)"),
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec("max(default;50dlu)"),
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0),};

		RowSpec[] rowSpecs = new RowSpec[] {FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1.0),};

        customizePanel.setLayout(new FormLayout(colSpecs, rowSpecs));

	    DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
		customizePanel.add(compFactory.createTitle(RESOURCES.getString(COLOR_TITLE_KEY)),  cc.xy(1, 1));
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setIconColorSchema(e.getActionCommand());
			}
		};
		ButtonGroup bg = new ButtonGroup();
		JRadioButton rb = new JRadioButton("CPK", true);
		rb.setActionCommand(String.valueOf(0));
		rb.addActionListener(al);
		bg.add(rb);
		customizePanel.add(rb, cc.xy(1, 3));

		rb = new JRadioButton("Blocks");
		rb.setActionCommand(String.valueOf(1));
		rb.addActionListener(al);
		bg.add(rb);
		customizePanel.add(rb, cc.xy(1, 5));
		
		rb = new JRadioButton("Standard state");
		rb.setActionCommand(String.valueOf(2));
		rb.addActionListener(al);
		bg.add(rb);
		customizePanel.add(rb, cc.xy(3, 3));
		
		rb = new JRadioButton("Metals/Nonmetals");
		rb.setActionCommand(String.valueOf(3));
		rb.addActionListener(al);
		bg.add(rb);
		customizePanel.add(rb, cc.xy(3, 5));
		
		customizePanel.add(compFactory.createTitle(RESOURCES.getString(COLOR_H_TITLE_KEY)),  cc.xy(5, 1));
		JLabel lb = new JLabel();
		customizePanel.add(lb, cc.xy(5, 3));
		initColorLabel(lb);
		lb = new JLabel();
        customizePanel.add(lb, cc.xy(5, 5));
		initColorLabel(lb);
		lb = new JLabel();
        customizePanel.add(lb, cc.xy(7, 3));
		initColorLabel(lb);
		lb = new JLabel();
        customizePanel.add(lb, cc.xy(7, 5));
		initColorLabel(lb);
		lb = new JLabel();
        customizePanel.add(lb, cc.xy(9, 3));
		initColorLabel(lb);
		lb = new JLabel();
        customizePanel.add(lb, cc.xy(9, 5));
		initColorLabel(lb);
		
		return customizePanel;
	}
	
	/**
	 * The label is made opaque so that a background colour set on it gets painted.
	 */
	private void initColorLabel(JLabel label) {
		if (elementColorLabels == null) {
			elementColorLabels = new Vector<JLabel>();
		}
		label.setOpaque(true);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		elementColorLabels.add(label);
	}
	
	/**
	 * Parses the mode, so a non-numeric command would throw NumberFormatException; the radio
	 * buttons only send 0 to 3. A new handler colours the legend labels. The normal, large and
	 * selected icons of every atom action are then replaced, followed by a revalidate and repaint.
	 */
	private void setIconColorSchema(String mode) {
		int m = Integer.parseInt(mode);
		ElementColorizerHandler ech = new ElementColorizerHandler();
		ech.colorize(elementColorLabels, m);
		AtomIconFactory atomIconFactory = new AtomIconFactory();
		for (AtomAction aa : atomActions) {
			aa.putValue(Action.SMALL_ICON,
	              atomIconFactory.getIcon(aa.getAtomNumber(), ech));
			aa.putValue("SwingLargeIconKey",
		              atomIconFactory.getIcon(aa.getAtomNumber(), ech));
			aa.putValue("SelectedIcon", 
		    	      atomIconFactory.getSelectedIcon(aa.getAtomNumber(), ech));
		}
		revalidate();
		repaint();
	}
	
	//----------------------------------------------------------------------------------
    static class ElementInfoPanel extends JPanel {
		private static final long serialVersionUID = -5253173971526415109L;
		private JLabel symbol = new JLabel();
	    private JLabel name = new JLabel();
	    private JLabel mass = new JLabel();
	    private JLabel electroneg = new JLabel();
	    private JLabel ox = new JLabel();

	    private static final String ELEMENT_NAME = "ElementName";
	    private static final String ELEMENT_AT_NO = "ElementAtNo";
	    private static final String ELEMENT_MASS = "ElementMass";
	    private static final String ELEMENT_ELECTRONEGATIVITY = "ElementElectronegativity";
	    private static final String ELEMENT_OXIDATION = "ElementOxidation";
	    
	    public ElementInfoPanel() {
	    	ColumnSpec[] colSpecs = {FormFactory.RELATED_GAP_COLSPEC,
	                FormFactory.DEFAULT_COLSPEC,
	                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
	                FormFactory.DEFAULT_COLSPEC,};
	        // Eleven rows: five pairs of a narrow gap and a default row, then a line gap, so
	        // content sits in rows 2, 4, 6, 8 and 10.
	        RowSpec[] rowSpecs = new RowSpec[11];
	        for (int k = 0; k < 5; k++) {
				int q = 2 * k;
	        	rowSpecs[q] = FormFactory.NARROW_LINE_GAP_ROWSPEC;
	        	rowSpecs[q+1] = FormFactory.DEFAULT_ROWSPEC;
	        }
	        rowSpecs[10] = FormFactory.LINE_GAP_ROWSPEC;
	        
	        CellConstraints cc = new CellConstraints();
	        DefaultComponentFactory componentFactory = DefaultComponentFactory.getInstance();

	        setLayout(new FormLayout(colSpecs, rowSpecs));
	        add(componentFactory.createTitle(RESOURCES.getString(ELEMENT_NAME)), cc.xy(2, 2));
	        add(symbol, cc.xy(4, 2));
	        add(componentFactory.createTitle(RESOURCES.getString(ELEMENT_AT_NO)), cc.xy(2, 4));
	        // The field named name shows the atomic number, beside the ELEMENT_AT_NO title.
	        add(name, cc.xy(4, 4));
	        add(componentFactory.createTitle(RESOURCES.getString(ELEMENT_MASS)),   cc.xy(2, 6));
	        add(mass, cc.xy(4, 6));
	        add(componentFactory.createTitle(RESOURCES.getString(ELEMENT_ELECTRONEGATIVITY)),   cc.xy(2, 8));
	        add(electroneg, cc.xy(4, 8));
	        add(componentFactory.createTitle(RESOURCES.getString(ELEMENT_OXIDATION)),   cc.xy(2, 10));
	        add(ox, cc.xy(4, 10));
	    }
	    
	    /**
	     * Returns without change for numbers above the element count. Electronegativity is divided
	     * by 10.0, so a stored 25 shows as 2.5. Oxidation states are joined with commas: states 2
	     * and 4 show as "2,4", and none shows an empty text.
	     */
	    public void update(int atomNumber) {
	    	if (atomNumber > PeriodicSystem.getElementCount()) {
	    		return;
	    	}
	    	symbol.setText(PeriodicSystem.getName(atomNumber) + " (" +  
	    			PeriodicSystem.getSymbol(atomNumber) + ")");
	        name.setText("" + atomNumber);
	        mass.setText("" + PeriodicSystem.getMass(atomNumber));
	        electroneg.setText("" + ((double) MolAtom.electronegOf(atomNumber) / 10.0));
	        String s = "";
	        int noss = MolAtom.numoxstatesOf(atomNumber);
	        if (noss != 0) {
	        	for (int i = 0; i < noss; i++) {
	        		int os = MolAtom.oxstateOf(atomNumber, i);
	        		if (i > 0) {
	        			s += ',';
	        		}
	        		s += String.valueOf(os);
	        	}
	        }
	        ox.setText(s);
	    }
	}
}
