/*
 * Lets the user choose one of three aromatization styles for an Aromatize element and stores the
 * choice as a type string. initialize shows the element's stored type on the radio buttons. After
 * that, each click runs one shared action that checks which button is on and writes the matching
 * string back.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.AromatizeElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * An editor for the Aromatize standardizer element
 */
public class AromatizeElementEditor extends AbstractConfigElementEditor {
	
	private JRadioButton basicRadio = null;

	private JRadioButton generalRadio = null;
	
	private JRadioButton looseRadio = null;

	private ButtonGroup radioButtonGroup = null;
	
	/**
	 * All three buttons share this action. It ignores the event source and reads selection state
	 * instead, so any selection other than "basic" or "loose" stores "general".
	 */
	private Action SELECT_OPTION = new AbstractAction() {


		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = -5664685937296004975L;

		public void actionPerformed(ActionEvent e) {
			if(getBasicRadio().isSelected()){
				((AromatizeElement)element).setType("basic");
			}else if(getLooseRadio().isSelected()){
				((AromatizeElement)element).setType("loose");
			}else{
				((AromatizeElement)element).setType("general");
			}
		}
	};
	
	
	@Override
	protected void initialize() {
		super.initialize();
		// The comparison is case-sensitive, so "Basic" or any unknown value selects the general
		// button. setSelected fires no action event, so this only updates the view and leaves the
		// element unchanged.
		if(((AromatizeElement)element).getType().equals("basic")){
			getBasicRadio().setSelected(true);
		}else if(((AromatizeElement)element).getType().equals("loose")){
			getLooseRadio().setSelected(true);
		}else{
			getGeneralRadio().setSelected(true);
		}
	}
	
	private JRadioButton getBasicRadio(){
		if(basicRadio==null){
			basicRadio = new JRadioButton(SELECT_OPTION);
			basicRadio.setText("Basic style aromatization");
		}
		return basicRadio;
	}
	
	private JRadioButton getGeneralRadio(){
		if(generalRadio==null){
			generalRadio = new JRadioButton(SELECT_OPTION);
			generalRadio.setText("General style aromatization");
		}
		return generalRadio;
	}

	private JRadioButton getLooseRadio(){
		if(looseRadio==null){
			looseRadio = new JRadioButton(SELECT_OPTION);
			looseRadio.setText("Loose style aromatization");
		}
		return looseRadio;
	}
	
	
	

	@Override
	protected void addComponents() {
		
		CellConstraints cc = new CellConstraints();
		
		// Grouping makes a new selection clear the other buttons, which SELECT_OPTION relies on to
		// find a single selected button.
		radioButtonGroup = new ButtonGroup();
		
		radioButtonGroup.add(getBasicRadio());
		radioButtonGroup.add(getGeneralRadio());
		radioButtonGroup.add(getLooseRadio());
		
		mainPanel.add(getTitle(element.getTooltip()), cc.xy(2, 2));

		mainPanel.add(getGeneralRadio(), cc.xy(2, 4));
		mainPanel.add(getBasicRadio(), cc.xy(2, 6));
		mainPanel.add(getLooseRadio(), cc.xy(2, 8));

	}

	@Override
	protected LayoutManager getMainLayout() {
		// A growing content column sits between 4dlu margins. The title goes in row 2 and the
		// buttons in rows 4, 6 and 8, with 2dlu gap rows between them.
		return new FormLayout("4dlu, fill:default:grow, 4dlu", "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu");

	}

}
