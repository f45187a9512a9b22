/*
 * Makes toggle buttons for generic atom and group symbols. Each integer constant is an index into
 * two parallel arrays, one for the symbol text and one for its tooltip. For a given index, a
 * one-atom template molecule carrying that symbol as its alias is built. The button's action then
 * turns that template into the sketch panel's current sketch mode. Buttons given the same
 * ButtonGroup are mutually exclusive.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

public class GenericsActionFactory {
	
	
	/**
	 * Each constant equals its symbol's position in both arrays. GenericsBoxedLayout uses
	 * consecutive constants as half-open ranges, so the numbering must stay contiguous and in this
	 * order.
	 */
	public final static int A		= 0;
	public final static int AH		= 1;
	public final static int Q		= 2;
	public final static int QH		= 3;
	public final static int M		= 4;
	public final static int MH		= 5;
	public final static int X		= 6;
	public final static int XH		= 7;

	public final static int G		= 8;
	public final static int GH		= 9;
	public final static int G_		= 10;
	public final static int GH_		= 11;

	public final static int ACY		= 12;
	public final static int ACH		= 13;
	public final static int CYC		= 14;
	public final static int CYH		= 15;

	public final static int ABC		= 16;
	public final static int ABH		= 17;
	public final static int AHC		= 18;
	public final static int AHH		= 19;

	public final static int CBC		= 20;
	public final static int CBH		= 21;
	public final static int CHC		= 22;
	public final static int CHH		= 23;

	public final static int CXX		= 24;
	public final static int CXH		= 25;

	public final static int AYL		= 26;
	public final static int AYH		= 27;
	public final static int ALK		= 28;
	public final static int ALH		= 29;
	public final static int AEL		= 30;
	public final static int AEH		= 31;
	public final static int AOX		= 32;
	public final static int AOH		= 33;
	public final static int ARY		= 34;
	public final static int ARH		= 35;
	public final static int CAL		= 36;
	public final static int CAH		= 37;
	public final static int CEL		= 38;
	public final static int CEH		= 39;
	public final static int HAR		= 40;
	public final static int HAH		= 41;

	
	private final static String ANY_GROUP = "Any group";
	private final static String ALKOXY = "Alkoxy";
	private final static String CYCLIC = "Cyclic";
	private final static String CARBO = "Carbocyclic";
	private final static String ACYCLIC = "Acyclic";
	private final static String HETERO = "Heterocyclic";
	private final static String CARB = "Carbacyclic";
	private final static String CYCLOALKYL = "Cycloalkyl";
	private final static String HETERO_ACYCLIC = "Hetero acyclic";
	private final static String CYCLOALKENYL = "Cycloalkenyl";
	private final static String ALKYL = "Alkyl";
	private final static String ARYL = "Aryl";
	private final static String ALKENYL = "Alkenyl";
	private final static String HETERO_ARYL = "Hetero aryl";
	private final static String ALKYNYL = "Alkynyl";
	private final static String NO_CARBON = "No carbon";

	/**
	 * There are 42 entries, one for each constant from 0 to 41, and G_ and GH_ display as G* and
	 * GH*. A new entry needs a matching constant and a tooltip at the same position.
	 */
	public static String[] genericsNames = {"A", "AH", "Q", "QH", "M", "MH", "X", "XH",
			"G", "GH", "G*", "GH*",
			"ACY", "ACH", "CYC", "CYH",
			"ABC", "ABH", "AHC", "AHH",
			"CBC", "CBH", "CHC", "CHH",
			"CXX", "CXH",
			"AYL", "AYH",
	"ALK", "ALH", "AEL", "AEH", "AOX", "AOH", "ARY", "ARH", "CAL", "CAH", "CEL", "CEH", "HAR", "HAH"};

	/**
	 * Entry i is the tooltip for symbol i. For example, index 12 (ACY) gives Acyclic and index 16
	 * (ABC) gives Carbacyclic. Each group pair shares one text.
	 */
	public static String[] genericsHelpTexts = {"Any atom except hydrogen", "Any atom",
			"Any atom except carbon and hydrogen", "Any atom except carbon",
			"Any metal", "Any metal or hydrogen",
			"Any halogen", "Any halogen or hydrogen",
			ANY_GROUP, ANY_GROUP, ANY_GROUP, ANY_GROUP,
			ACYCLIC, ACYCLIC,
			CYCLIC, CYCLIC,
			CARB, CARB,
			HETERO_ACYCLIC, HETERO_ACYCLIC,
			CARBO, CARBO,
			HETERO, HETERO,
			NO_CARBON, NO_CARBON,
			ALKYNYL, ALKYNYL,
			ALKYL, ALKYL,
			ALKENYL, ALKENYL,
			ALKOXY, ALKOXY,
			ARYL, ARYL,
			CYCLOALKYL, CYCLOALKYL,
			CYCLOALKENYL, CYCLOALKENYL,
			HETERO_ARYL, HETERO_ARYL,
	};

	
	private SketchPanel panel;
	public GenericsActionFactory(SketchPanel panel) {
		this.panel = panel;
	}
	
	/**
	 * The index is used directly, so anything outside 0 to 41 throws
	 * ArrayIndexOutOfBoundsException. The atom gets atomic number 136 and the symbol as its alias.
	 * AtomSM wraps it with the panel's editor, and the action keeps the molecule that getMol
	 * returns.
	 */
	public Action createGenericsAction(int index) {
		MolAtom ma = new MolAtom(0);
		ma.setAtno(136);
		ma.setAliasstr(genericsNames[index]);
		AtomSM sm = new AtomSM(panel.getEditor(), ma);
		return new GenericGroupAction(genericsNames[index], sm.getMol(), panel);
	}
	
	public JToggleButton createGenericsButton(int index, ButtonGroup btnGroup) {
		// The button text comes from the action name, and the tooltip comes from the help array at
		// the same index.
		JToggleButton b = new JToggleButton(createGenericsAction(index));
		b.setMargin(new Insets(2,2,2,2));
		b.setToolTipText(genericsHelpTexts[index]);
		
		btnGroup.add(b);
		return b;
	}
	
	/**
	 * Holds one template molecule and the panel it was built for. This panel field shadows the
	 * factory's own.
	 */
	private class GenericGroupAction extends AbstractAction {

		private Molecule mol = null;
		private final SketchPanel panel;
		
		public GenericGroupAction(String name, Molecule mol, SketchPanel panel) {
			super(name);
			this.mol = mol;
			this.panel = panel;
		}

		public Molecule getMol() {
			return mol;
		}

		public void setMol(Molecule mol) {
			this.mol = mol;
		}

	    public void actionPerformed(ActionEvent e) {
	    	// Each firing creates a fresh sketch mode from the template. The molecule's computed
	    	// center is then passed to setLocation before the mode is installed on the panel.
	    	SketchMode sm = panel.getEditor().createSM(mol, false, panel);
	        DPoint3 center  = mol.calcCenter();
	        mol.setLocation(center);        
	        panel.setSketchMode(sm, false, false, true, true);
	    }
	}
}
