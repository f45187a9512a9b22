/*
 * Lets the user choose whether a ConvertDoubleBonds element converts double bonds to the wiggly or
 * the crossed representation, stored as "Wiggly" or "Crossed". initialize shows the stored type on
 * two grouped radio buttons, and a shared action writes the choice back when either is clicked.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertDoubleBondsElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * An editor for the ConvertDoubleBonds standardizer element
 */
public class ConvertDoubleBondsElementEditor extends AbstractConfigElementEditor {
	
	private JRadioButton wigglyRadio = null;
	
	private JRadioButton crossedRadio = null;

	private ButtonGroup radioButtonGroup = null;
	
	private Action SELECT_OPTION = new AbstractAction() {


		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 7892195520987445605L;

		// Only the crossed button is tested, so any other selection state stores "Wiggly".
		public void actionPerformed(ActionEvent e) {
			if(getCrossedRadio().isSelected()){
				((ConvertDoubleBondsElement)element).setType("Crossed");
			}else{
				((ConvertDoubleBondsElement)element).setType("Wiggly");			
			}
		}
	};
	
	@Override
	protected void initialize() {
		super.initialize();
		
		// The check ignores case, so "crossed" also selects the crossed button. Any other value
		// shows wiggly but leaves the element unchanged until the user clicks.
		if(((ConvertDoubleBondsElement)element).getType().equalsIgnoreCase("Crossed")){
			getCrossedRadio().setSelected(true);
		}else{
			getWigglyRadio().setSelected(true);
		}
	}
	
	private JRadioButton getWigglyRadio(){
		if(wigglyRadio==null){
			wigglyRadio = new JRadioButton(SELECT_OPTION);
			wigglyRadio.setText("Convert to wiggly representation");
		}
		return wigglyRadio;
	}
	
	private JRadioButton getCrossedRadio(){
		if(crossedRadio==null){
			crossedRadio = new JRadioButton(SELECT_OPTION);
			crossedRadio.setText("Convert to crossed representation");
		}
		return crossedRadio;
	}
	
	
	@Override
	protected void addComponents() {
		
		CellConstraints cc = new CellConstraints();
		
		// Grouping makes selecting one button clear the other, so the action sees one selected
		// button.
		radioButtonGroup = new ButtonGroup();
		
		radioButtonGroup.add(getWigglyRadio());
		radioButtonGroup.add(getCrossedRadio());
	
		mainPanel.add(getTitle(element.getTooltip()), cc.xy(2, 2));

		mainPanel.add(getWigglyRadio(), cc.xy(2, 4));
		mainPanel.add(getCrossedRadio(), cc.xy(2, 6));

	}


	@Override
	protected LayoutManager getMainLayout() {
		// Title in row 2 and the buttons in rows 4 and 6, between 4dlu margins.
		return new FormLayout("4dlu, fill:default:grow, 4dlu","4dlu, min, 2dlu, min, 2dlu, min, 4dlu");
	}


}
