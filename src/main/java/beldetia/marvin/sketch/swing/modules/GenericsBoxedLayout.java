/*
 * Lays out every generic-symbol button in nested JGoodies FormLayout panels: a titled atom row on
 * top, and below it a group section whose Acyclic and Cyclic boxes hold one sub-box per family.
 * createPanel stores the factory and a new ButtonGroup, and every helper reads those two fields.
 * As a result, only one button in the whole layout can be selected at a time. Ranges of
 * consecutive factory constants choose the buttons for each row.
 */
package beldetia.marvin.sketch.swing.modules;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class GenericsBoxedLayout implements GenericsLayoutStrategy {
	/**
	 * Created anew by each createPanel call and shared by every button that call builds.
	 */
	ButtonGroup btnGroup;
	GenericsActionFactory factory;
	
	DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
	
	
	public JPanel createPanel(GenericsActionFactory factory) {
		this.factory = factory;
		JPanel pDialog = new JPanel();
		CellConstraints cc = new CellConstraints();

		btnGroup = new ButtonGroup();

		pDialog.setLayout(new BorderLayout());

		// Atom generics go to NORTH and the group panel to CENTER, which receives any extra
		// height.
		createAtomGenerics(pDialog, cc);

		
		createGroupGenericsPanel(pDialog, cc);
		
		return pDialog;
    }

	private void createAtomGenerics(JPanel pDialog, CellConstraints cc) {		
		JPanel p = new JPanel();
		TitledBorder border = new TitledBorder(
	            null,
	            "Atom Generics",
	            TitledBorder.CENTER,
	            TitledBorder.TOP);
		p.setBorder(new CompoundBorder(
	            border,
	            new EmptyBorder(2, 2, 2, 2)));
		
		FormLayout layout = null;
		ColumnSpec[] colSpecs = null;
		// The layout has nineteen columns. Glue columns 1 and 19 with grow weight 1 center the
		// buttons, the buttons use odd columns 3 to 17, and unrelated gaps at 6, 10 and 14 split
		// them into pairs.
		colSpecs = new ColumnSpec[] {
	            new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1), // left glue
	            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
	            new ColumnSpec("max(default;20dlu)"),
	            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
	            new ColumnSpec("max(default;20dlu)"),
	            FormFactory.UNRELATED_GAP_COLSPEC,
	            new ColumnSpec("max(default;20dlu)"),   //col 7
	            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
	            new ColumnSpec("max(default;20dlu)"),
	            FormFactory.UNRELATED_GAP_COLSPEC,
	            new ColumnSpec("max(default;20dlu)"),   //col 11
	            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
	            new ColumnSpec("max(default;20dlu)"),   //col 13
	            FormFactory.UNRELATED_GAP_COLSPEC,
	            new ColumnSpec("max(default;20dlu)"),   //col 15
	            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
	            new ColumnSpec("max(default;20dlu)"),   //col 17
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
							
				new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1), // right glue
			};

		RowSpec[] rowSpecs = RowSpec.decodeSpecs("default");
		layout = new FormLayout(
	            colSpecs,
	            rowSpecs);
		
		p.setLayout(layout);

		// Index i goes to column 3 + 2i: A and AH land in 3 and 5, Q and QH in 7 and 9, and so on
		// up to X and XH in 15 and 17.
		for (int i=0;i<8;i++) {
			p.add( factory.createGenericsButton(i, btnGroup), cc.xy(3+(i*2), 1));
		}

		
		pDialog.add(p, BorderLayout.NORTH);
	}
	
	private JPanel createGroupGenericsPanel(JPanel pDialog, CellConstraints cc) {
		// The 3-by-3 grid has content columns 1 and 3 and content rows 1 and 3 with an unrelated
		// gap between them. The any-group row spans row 1, Acyclic goes to (1,3) and Cyclic to
		// (3,3).
		JPanel pGroupGenericsPanel = createBorderedPanel("Group Generics", 3, 3);
		createAnyGroupGenerics(pGroupGenericsPanel, cc);
		createAcyclicGroupGenerics(pGroupGenericsPanel, cc);
		createCyclicGroupGenerics(pGroupGenericsPanel, cc);
		pDialog.add(pGroupGenericsPanel, BorderLayout.CENTER);
		
		return pGroupGenericsPanel;
	}
	
	private void createAnyGroupGenerics(JPanel pGroup, CellConstraints cc) {
		// The range G to ACY covers indices 8 to 11: G, GH, G* and GH*.
		createGroupGenerics(pGroup, cc, GenericsActionFactory.G, GenericsActionFactory.ACY, 1, 1, 3, 1);
	}
	
	private void createAcyclicGroupGenerics(JPanel pGroup, CellConstraints cc) {
		JPanel pAcyclic = createBorderedPanel("Acyclic", 3, 3);
		// ACY to CYC yields ACY and ACH on the top row, and the Carbacyclic and Hetero acyclic
		// boxes then fill columns 1 and 3 of row 3.
		createGroupGenerics(pAcyclic, cc, GenericsActionFactory.ACY, GenericsActionFactory.CYC, 1, 1, 3, 1);

		createCarbacyclicGroupGenerics(pAcyclic, cc);
		createHeteroacyclicGroupGenerics(pAcyclic, cc);
		pGroup.add(pAcyclic, cc.xy(1,3));
	}
	
	private void createCarbacyclicGroupGenerics(JPanel pGroup, CellConstraints cc) {
		// Five columns give a label column 1 and button columns 3 and 5. Seven rows put the ABC
		// and ABH pair on row 1 and one label-and-pair line on each of rows 3, 5 and 7.
		JPanel pCarbacyclic = createBorderedPanel("Carbacyclic", 5, 7);
		createGroupGenerics(pCarbacyclic, cc, GenericsActionFactory.ABC, GenericsActionFactory.AHC, 1, 1, 5, 1);
		pCarbacyclic.add(compFactory.createLabel("Alkynyl:"), cc.xy(1,3));
		pCarbacyclic.add(factory.createGenericsButton(GenericsActionFactory.AYL, btnGroup), cc.xy(3,3));
		pCarbacyclic.add(factory.createGenericsButton(GenericsActionFactory.AYH, btnGroup), cc.xy(5,3));

		pCarbacyclic.add(compFactory.createLabel("Alkyl:"), cc.xy(1,5));
		pCarbacyclic.add(factory.createGenericsButton(GenericsActionFactory.ALK, btnGroup), cc.xy(3,5));
		pCarbacyclic.add(factory.createGenericsButton(GenericsActionFactory.ALH, btnGroup), cc.xy(5,5));

		pCarbacyclic.add(compFactory.createLabel("Alkenyl:"), cc.xy(1,7));
		pCarbacyclic.add(factory.createGenericsButton(GenericsActionFactory.AEL, btnGroup), cc.xy(3,7));
		pCarbacyclic.add(factory.createGenericsButton(GenericsActionFactory.AEH, btnGroup), cc.xy(5,7));
		
		pGroup.add(pCarbacyclic, cc.xy(1,3));
	}

	private void createHeteroacyclicGroupGenerics(JPanel pGroup, CellConstraints cc) {
		JPanel pHeteroacyclic = createBorderedPanel("Hetero acyclic", 5, 5);
		// Replaces the compound border from createBorderedPanel, so this box has no two-pixel
		// inner padding and uses the default title position.
		pHeteroacyclic.setBorder(new TitledBorder(null, "Hetero acyclic", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
		createGroupGenerics(pHeteroacyclic, cc, GenericsActionFactory.AHC, GenericsActionFactory.CBC, 1, 1, 5, 1);
		pHeteroacyclic.add(compFactory.createLabel("Alkoxy:"), cc.xy(1,3));
		pHeteroacyclic.add(factory.createGenericsButton(GenericsActionFactory.AOX, btnGroup), cc.xy(3,3));
		pHeteroacyclic.add(factory.createGenericsButton(GenericsActionFactory.AOH, btnGroup), cc.xy(5,3));
		 
		pGroup.add(pHeteroacyclic, cc.xy(3,3));
	}
	
	private void createCyclicGroupGenerics(JPanel pGroup, CellConstraints cc) {
		JPanel pCyclic = createBorderedPanel("Cyclic", 5, 3);
		// CYC to ABC gives CYC and CYH across all five columns, above three family boxes in
		// columns 1, 3 and 5 of row 3.
		createGroupGenerics(pCyclic, cc, GenericsActionFactory.CYC, GenericsActionFactory.ABC, 1, 1, 5, 1);
		
		createCarbocyclicGroupGenerics(pCyclic, cc);
		createHeterocyclicGroupGenerics(pCyclic, cc);
		createNoCarbonGroupGenerics(pCyclic, cc);

		pGroup.add(pCyclic, cc.xy(3,3));
	}
	
	private void createCarbocyclicGroupGenerics(JPanel pGroup, CellConstraints cc) {
		JPanel pCarbocyclic = createBorderedPanel("Carbocyclic", 5, 7);
		// CBC to CHC gives CBC and CBH. Rows 3, 5 and 7 then hold the aryl, cycloalkyl and
		// cycloalkenyl pairs, in the same pattern as the Carbacyclic box.
		createGroupGenerics(pCarbocyclic, cc, GenericsActionFactory.CBC, GenericsActionFactory.CHC, 1, 1, 5, 1);

		pCarbocyclic.add(compFactory.createLabel("Aryl:"), cc.xy(1,3));
		pCarbocyclic.add(factory.createGenericsButton(GenericsActionFactory.ARY, btnGroup), cc.xy(3,3));
		pCarbocyclic.add(factory.createGenericsButton(GenericsActionFactory.ARH, btnGroup), cc.xy(5,3));

		pCarbocyclic.add(compFactory.createLabel("Cycloalkyl:"), cc.xy(1,5));
		pCarbocyclic.add(factory.createGenericsButton(GenericsActionFactory.CAL, btnGroup), cc.xy(3,5));
		pCarbocyclic.add(factory.createGenericsButton(GenericsActionFactory.CAH, btnGroup), cc.xy(5,5));

		pCarbocyclic.add(compFactory.createLabel("Cycloalkenyl:"), cc.xy(1,7));
		pCarbocyclic.add(factory.createGenericsButton(GenericsActionFactory.CEL, btnGroup), cc.xy(3,7));
		pCarbocyclic.add(factory.createGenericsButton(GenericsActionFactory.CEH, btnGroup), cc.xy(5,7));

		pGroup.add(pCarbocyclic, cc.xy(1,3));
	}

	private void createHeterocyclicGroupGenerics(JPanel pGroup, CellConstraints cc) {
		JPanel pHeterocyclic = createBorderedPanel("Heterocyclic", 5, 5);
		// CHC to CXX gives CHC and CHH above the single Hetero aryl line on row 3.
		createGroupGenerics(pHeterocyclic, cc, GenericsActionFactory.CHC, GenericsActionFactory.CXX, 1, 1, 5, 1);
		pHeterocyclic.add(compFactory.createLabel("Hetero aryl:"), cc.xy(1,3));
		pHeterocyclic.add(factory.createGenericsButton(GenericsActionFactory.HAR, btnGroup), cc.xy(3,3));
		pHeterocyclic.add(factory.createGenericsButton(GenericsActionFactory.HAH, btnGroup), cc.xy(5,3));
		
		pGroup.add(pHeterocyclic, cc.xy(3,3));
	}

	private void createNoCarbonGroupGenerics(JPanel pGroup, CellConstraints cc) {
		// With a single content column, the CXX and CXH sub-panel sits at (1,1) with width 1.
		JPanel pNoCarbon = createBorderedPanel("No carbon", 1, 3);
		createGroupGenerics(pNoCarbon, cc, GenericsActionFactory.CXX, GenericsActionFactory.AYL, 1, 1, 1, 1);
		pGroup.add(pNoCarbon, cc.xy(5,3));
	}

	
	/**
	 * Places buttons for startIndex up to but not including endIndex in a one-row sub-panel. It
	 * then adds that sub-panel to pGroup at (x, y), spanning width by height cells, which must
	 * exist in pGroup's grid. An empty range leaves only glue and one gap.
	 */
	private void createGroupGenerics(JPanel pGroup, CellConstraints cc, int startIndex, int endIndex, int x, int y, int width, int height) {
		JPanel p = new JPanel();
		
		// For n buttons the array has 2n + 3 slots: glue, gap, n button-and-gap pairs, then glue.
		// With n = 4 that is 11 columns, with buttons in 3, 5, 7 and 9.
		ColumnSpec[] colSpecs = new ColumnSpec[3 + 2*(endIndex - startIndex)];
		colSpecs[0] = new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1); // left glue
		colSpecs[1] = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
		for (int i=0;i<(endIndex - startIndex);i++) {
			colSpecs[2+i*2] = new ColumnSpec("max(default;20dlu)");
			colSpecs[3+i*2] = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
		}
		colSpecs[colSpecs.length-1] =  new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1); // right glue

		RowSpec[] rowSpecws = RowSpec.decodeSpecs("default");
		FormLayout layout = new FormLayout(
	            colSpecs,
	            rowSpecws);
		p.setLayout(layout);
	
		for (int i=startIndex;i<endIndex; i++) {
			// Column 3 + 2(i - startIndex) counts from 1 and so matches array slot 2 + 2(i -
			// startIndex).
			p.add(factory.createGenericsButton(i, btnGroup), cc.xy(3+(i-startIndex)*2, 1));
		}
		
		pGroup.add(p, cc.xywh(x,y,width, height));
	}
	
	/**
	 * Returns an empty titled panel whose columns alternate default content (odd columns) with
	 * label gaps, so an odd cols value puts content in the first and last column. The rows are a
	 * header row, an unrelated gap, then alternating content rows and line gaps, ending in a fill
	 * row.
	 */
	private JPanel createBorderedPanel(String title, int cols, int rows) {
		JPanel p = new JPanel();
		
		TitledBorder border = new TitledBorder(
	            null,
	            title,
	            TitledBorder.CENTER,
	            TitledBorder.TOP);
	
		p.setBorder(new CompoundBorder(
	            border,
	            new EmptyBorder(2, 2, 2, 2)));
		ColumnSpec[] colSpecs = new ColumnSpec[cols]; 
		RowSpec[] rowSpecs = new RowSpec[rows]; 
	
		for (int i=0;i<cols; i++) {
			if ((i % 2) == 0) {
				colSpecs[i] = FormFactory.DEFAULT_COLSPEC;
			} else {
				colSpecs[i] = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
			}
		}
	
		// rows must be at least 2, or the write to index 1 throws. With 3 rows the loop is
		// skipped, giving default, gap and fill.
		rowSpecs[0] = FormFactory.DEFAULT_ROWSPEC;
		rowSpecs[1] = FormFactory.UNRELATED_GAP_ROWSPEC;
		for (int i=2;i<rows-1; i++) {
			if ((i % 2) == 0) {
				rowSpecs[i] = FormFactory.DEFAULT_ROWSPEC;
			} else {
				rowSpecs[i] = FormFactory.LINE_GAP_ROWSPEC;
			}
		}
		// This last row has zero grow weight. With rows = 5 the full sequence is default,
		// unrelated gap, default, line gap and fill.
		rowSpecs[rows-1] = new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0d);
		
		FormLayout layout = new FormLayout(
	            colSpecs,
	            rowSpecs);
	
		p.setLayout(layout);
		
		return p;
	}

	
}
