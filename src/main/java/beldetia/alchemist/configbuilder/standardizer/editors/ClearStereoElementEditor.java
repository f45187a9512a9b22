/*
 * Shows three check boxes that toggle separate stereo-clearing flags on a ClearStereo element.
 * initialize copies the element's flags onto the boxes. One shared action then writes a box's new
 * state back to the element when the user clicks it. The flags are independent, so the boxes are
 * not grouped.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.ClearStereoElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;

/**
 * An editor for the Clear stereo standardizer element
 */
public class ClearStereoElementEditor extends AbstractConfigElementEditor {
	
	private JCheckBox tetrahedral = null;
	
	private JCheckBox doubleBond = null;
	
	private JCheckBox singleUpOrDownBond = null;
	
	/**
	 * Dispatches on the event source. Any source other than the tetrahedral or double bond box
	 * falls through to the single up-or-down setter.
	 */
	private Action CHECK_ACTION = new AbstractAction() {

		/**
		 * Serial versionUID
		 */
		private static final long serialVersionUID = 2028118526376620271L;

		
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == getTetrahedral()){
				((ClearStereoElement)element).setTetrahedral(getTetrahedral().isSelected());
			}else if(e.getSource() == getDoubleBond()){
				((ClearStereoElement)element).setDoubleBond(getDoubleBond().isSelected());
			}else{
				((ClearStereoElement)element).setSingleUpOrDownBond(getSingleUpOrDownBond().isSelected());
			}
		}
	};
	
	private JCheckBox getTetrahedral(){
		if(tetrahedral==null){
			tetrahedral = new JCheckBox(CHECK_ACTION);
			tetrahedral.setText("Tetrahedral stereo");
		}
		return tetrahedral;
	}

	private JCheckBox getDoubleBond(){
		if(doubleBond==null){
			doubleBond = new JCheckBox(CHECK_ACTION);
			doubleBond.setText("Double bond stereo");
		}
		return doubleBond;
	}

	private JCheckBox getSingleUpOrDownBond(){
		if(singleUpOrDownBond==null){
			singleUpOrDownBond = new JCheckBox(CHECK_ACTION);
			singleUpOrDownBond.setText("Convert tetrahedral up-or-down bonds (wiggly) to single bonds");
		}
		return singleUpOrDownBond;
	}
	
	@Override
	protected void initialize() {
		super.initialize();
		// setSelected fires no action event, so loading the flags does not call the element's
		// setters back.
		getTetrahedral().setSelected(((ClearStereoElement)element).isTetrahedral());
		getDoubleBond().setSelected(((ClearStereoElement)element).isDoubleBond());
		getSingleUpOrDownBond().setSelected(((ClearStereoElement)element).isSingleUpOrDownBond());
	}

	
	@Override
	protected void addComponents() {
		
		CellConstraints cc = new CellConstraints();
		
		// Title in row 2 and the three boxes in rows 4, 6 and 8, matching the rows of
		// getMainLayout.
		mainPanel.add(getTitle(element.getTooltip()), cc.xy(2, 2));

		mainPanel.add(getTetrahedral(), cc.xy(2, 4));
		mainPanel.add(getDoubleBond(), cc.xy(2, 6));
		mainPanel.add(getSingleUpOrDownBond(), cc.xy(2, 8));

	}
	

	@Override
	protected LayoutManager getMainLayout() {
		// A growing column between 4dlu margins; min-height content rows are separated by 2dlu
		// gaps.
		return new FormLayout("4dlu, fill:default:grow, 4dlu", "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu");
	}

}
