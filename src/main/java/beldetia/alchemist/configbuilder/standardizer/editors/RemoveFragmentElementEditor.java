/*
 * Edits a RemoveFragmentElement. A combo box picks which fragment to keep or remove, a label shows
 * the chosen option's description, and a radio pair chooses whether size is measured by atom count
 * or molecule mass. The combo's listener writes the option id and refreshes the label, while the
 * radios share one action that writes "atomCount" or "molMass". initialize maps the element's
 * stored strings back onto the widgets by case-insensitive comparison.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveFragmentElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class RemoveFragmentElementEditor extends AbstractConfigElementEditor {

	/**
	 * One combo entry. id is the value stored in the element, label is what the combo shows
	 * through toString, and tooltip is the text for the description label. Equality compares ids
	 * ignoring case.
	 */
	private static final class Method{
		String id;
		String label;
		String tooltip;
		Method(String id, String label, String tooltip){
			this.id = id;
			this.label = label;
			this.tooltip = tooltip;
		}
		@Override
        public String toString() {
			return label;
		}
		@Override
        public boolean equals(Object obj) {
			if(obj instanceof Method){
				return id.equalsIgnoreCase(((Method)obj).id);
			}else{
				return super.equals(obj);
			}
        }
		@Override
        public int hashCode() {
			return id.hashCode();
        }
	}
	private JComboBox methodCombo = null;
	private JRadioButton molMassRadio = null;
	private JRadioButton atomCountRadio = null;
	private JLabel tooltipLabel = null;
	private ButtonGroup radioButtonGroup = null;		
	
	/**
	 * This order fixes the combo indexes, which initialize matches by position. Index 0,
	 * keepLargest, also supplies the label's initial text.
	 */
	private Method[] METHOD_VALUES = new Method[]{
		new Method("keepLargest", "Keep largest", "Keep the largest fragment, remove all other"),
		new Method("keepSmallest", "Keep smallest", "Keep the smallest fragment, remove all other"),			
		new Method("removeLargest", "Remove largest", "Remove the largest fragment, if there are more then one fragments"),
		new Method("removeSmallest", "Remove smallest", "Remove the smallest fragment, if there are more then one fragments"),			
	};
	
	private Action SELECT_ACTION = new AbstractAction(){
		private static final long serialVersionUID = -8885073095773905591L;

		@Override
        public void actionPerformed(ActionEvent e) {
			// Unless the atom-count radio is selected, this stores "molMass".
			if(getAtomCountRadio().isSelected()){
				((RemoveFragmentElement)element).setMeasure("atomCount");
			}else{
				((RemoveFragmentElement)element).setMeasure("molMass");				
			}
        }
		
	};
	
	@Override
	protected void addComponents() {
		CellConstraints cc = new CellConstraints();
		radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(getAtomCountRadio());
		radioButtonGroup.add(getMolMassRadio());
		
		
		mainPanel.add(getTitle(element.getTooltip()), cc.xyw(2, 2, 3));
		mainPanel.add(getMethodCombo(), cc.xy(2, 4));
		mainPanel.add(getTooltipLabel(), cc.xy(4, 4));
		mainPanel.add(getAtomCountRadio(), cc.xyw(2, 6, 3));
		mainPanel.add(getMolMassRadio(), cc.xyw(2, 8, 3));

	}

	@Override
	protected LayoutManager getMainLayout() {
		return new FormLayout("4dlu, default, 2dlu, fill:default:grow, 4dlu","4dlu, min, 2dlu, default, 2dlu, default, 2dlu, default, 4dlu");
	}

	@Override
	protected void initialize() {
		super.initialize();
		// Scans every entry. A stored method that matches none leaves the combo on its default
		// first entry. getMethod and getMeasure must not be null, because equalsIgnoreCase is
		// called on them.
		for(int i=0;i<METHOD_VALUES.length;i++){
			if(((RemoveFragmentElement)element).getMethod().equalsIgnoreCase(METHOD_VALUES[i].id)){
				// Selecting an index notifies the combo's listener, which refreshes the label and
				// stores the entry's id. A stored "KEEPSMALLEST" is therefore written back as
				// "keepSmallest".
				getMethodCombo().setSelectedIndex(i);
			}
		}
		// Any measure other than "atomCount", in any letter case and including unknown values,
		// selects the mass radio.
		if(((RemoveFragmentElement)element).getMeasure().equalsIgnoreCase("atomCount")){
			getAtomCountRadio().setSelected(true);
		}else{
			getMolMassRadio().setSelected(true);
		}
	}

	private JComboBox getMethodCombo(){
		if(methodCombo==null){
			methodCombo = new JComboBox(METHOD_VALUES);
			methodCombo.addActionListener(new ActionListener(){
				@Override
                public void actionPerformed(ActionEvent e) {
					tooltipLabel.setText(((Method)methodCombo.getSelectedItem()).tooltip);
					((RemoveFragmentElement)element).setMethod(((Method)methodCombo.getSelectedItem()).id);
                }});
		}
		return methodCombo;
	}
	
	private JLabel getTooltipLabel(){
		if(tooltipLabel==null){
			tooltipLabel = new JLabel(METHOD_VALUES[0].tooltip);
		}
		return tooltipLabel;
	}

	private JRadioButton getAtomCountRadio() {
		if(atomCountRadio==null){
			atomCountRadio = new JRadioButton(SELECT_ACTION);
			atomCountRadio.setText("Depends on the number of atoms");
		}
		return atomCountRadio;
	}


	private JRadioButton getMolMassRadio() {
		if(molMassRadio==null){
			molMassRadio = new JRadioButton(SELECT_ACTION);
			molMassRadio.setText("Depends on the molecule mass");
		}
		return molMassRadio;
	}

}
