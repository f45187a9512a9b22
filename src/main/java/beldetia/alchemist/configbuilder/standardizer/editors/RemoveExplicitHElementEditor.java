/*
 * Edits a RemoveExplicitHElement as six independent checkboxes, each mapped one-to-one onto a
 * boolean property of the element. Each checkbox is built lazily by its getter, with an action
 * that copies the box's own state into the matching setter on click. initialize copies the
 * element's flags into the boxes, and addComponents lays them out in a two-row, three-column grid
 * under a title.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveExplicitHElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;

public class RemoveExplicitHElementEditor extends AbstractConfigElementEditor {

	private JCheckBox lonelyCheck = null;
	private JCheckBox chargedCheck = null;
	private JCheckBox mappedCheck = null;
	private JCheckBox isotopicCheck = null;
	private JCheckBox radicalCheck = null;
	private JCheckBox wedgedCheck = null;
	
	/**
	 * Creates the box on the first call. The action calls this getter again to read the state, and
	 * by then it returns the existing instance; the other five getters work the same way.
	 */
	private JCheckBox getLonelyCheck() {
		if(lonelyCheck==null){
			lonelyCheck = new JCheckBox(new AbstractAction(){
                private static final long serialVersionUID = 7002303939193733240L;

				@Override
	            public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)element).setLonely(getLonelyCheck().isSelected());
	            }
				
			});
			lonelyCheck.setText("Lonely");
		}
		return lonelyCheck;
	}

	private JCheckBox getChargedCheck() {
		if(chargedCheck==null){
			chargedCheck = new JCheckBox(new AbstractAction(){

                private static final long serialVersionUID = 7002303939193733240L;

				@Override
	            public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)element).setCharged(getChargedCheck().isSelected());
	            }
				
			});
			chargedCheck.setText("Charged");
		}
		return chargedCheck;
	}

	private JCheckBox getMappedCheck() {
		if(mappedCheck==null){
			mappedCheck = new JCheckBox(new AbstractAction(){

                private static final long serialVersionUID = -169821961972461663L;

				@Override
	            public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)element).setMapped(getMappedCheck().isSelected());
	            }
				
			});
			mappedCheck.setText("Mapped");
		}
		return mappedCheck;
	}

	private JCheckBox getIsotopicCheck() {
		if(isotopicCheck==null){
			isotopicCheck = new JCheckBox(new AbstractAction(){

                private static final long serialVersionUID = 1905701943043994964L;

				@Override
	            public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)element).setIsotopic(getIsotopicCheck().isSelected());
	            }
				
			});
			isotopicCheck.setText("Isotopic");
		}
		return isotopicCheck;
	}

	private JCheckBox getRadicalCheck() {
		if(radicalCheck==null){
			radicalCheck = new JCheckBox(new AbstractAction(){
                private static final long serialVersionUID = 1581779784888654803L;

				@Override
	            public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)element).setRadical(getRadicalCheck().isSelected());
	            }
				
			});
			radicalCheck.setText("Radical");
		}
		return radicalCheck;
	}

	private JCheckBox getWedgedCheck() {
		if(wedgedCheck==null){
			wedgedCheck = new JCheckBox(new AbstractAction(){

                private static final long serialVersionUID = -1382746747248871961L;

				@Override
	            public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)element).setWedged(getWedgedCheck().isSelected());
	            }
				
			});
			wedgedCheck.setText("Wedged");
		}
		return wedgedCheck;
	}

	@Override
	protected void initialize() {
		super.initialize();
		// setSelected raises no ActionEvent, so loading the element's values here calls none of
		// the setters back.
		getLonelyCheck().setSelected(((RemoveExplicitHElement)element).isLonely());
		getChargedCheck().setSelected(((RemoveExplicitHElement)element).isCharged());
		getMappedCheck().setSelected(((RemoveExplicitHElement)element).isMapped());
		getIsotopicCheck().setSelected(((RemoveExplicitHElement)element).isIsotopic());
		getRadicalCheck().setSelected(((RemoveExplicitHElement)element).isRadical());
		getWedgedCheck().setSelected(((RemoveExplicitHElement)element).isWedged());

	}

	@Override
	protected void addComponents() {
		CellConstraints cc = new CellConstraints();
		// The title spans five columns, 2 through 6, covering all three checkbox columns and the
		// gaps between them.
		mainPanel.add(getTitle(element.getTooltip()), cc.xyw(2, 2, 5));
		// Row 4 holds Lonely, Charged and Mapped, and row 6 holds Isotopic, Radical and Wedged,
		// each in columns 2, 4 and 6.
		mainPanel.add(getLonelyCheck(), cc.xy(2, 4));
		mainPanel.add(getChargedCheck(), cc.xy(4, 4));
		mainPanel.add(getMappedCheck(), cc.xy(6, 4));
		mainPanel.add(getIsotopicCheck(), cc.xy(2, 6));
		mainPanel.add(getRadicalCheck(), cc.xy(4, 6));
		mainPanel.add(getWedgedCheck(), cc.xy(6, 6));

	}

	@Override
	protected LayoutManager getMainLayout() {
		// Only the last content column grows. The first two take their minimum width, and the
		// first fills it.
		return new FormLayout("4dlu, fill:min, 2dlu, min, 2dlu, fill:min:grow, 4dlu","4dlu, min, 2dlu, min, 2dlu, min, 4dlu");
	}

}
