/*
 * Edits a ConvertToEnhancedStereoElement with one checkbox and two mutually exclusive radio
 * buttons. The checkbox writes the absolute-stereo flag straight to the element and disables both
 * radios while it is ticked. The radios share one action that stores "or" or "and" as the default
 * group. Each widget is built lazily by its getter, grouped and placed in addComponents, and
 * loaded from the element in initialize.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertToEnhancedStereoElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public class ConvertToEnhancedStereoElementEditor extends
		AbstractConfigElementEditor {

	private JCheckBox absStereoCheck = null;

	private JRadioButton defaultAndRadio = null;
	private JRadioButton defaultOrRadio = null;
	private ButtonGroup radioButtonGroup = null;
	
	
	/**
	 * Both radios share this action, so it reads the OR radio's state instead of the event source.
	 * OR selected gives "or"; anything else, meaning the AND radio, gives "and".
	 */
	private Action SELECT_OPTION = new AbstractAction(){

        private static final long serialVersionUID = -5664685937296004975L;

		@Override
        public void actionPerformed(ActionEvent e) {
			if(getDefaultOrRadio().isSelected()){
				((ConvertToEnhancedStereoElement)element).setDefaultNonAbsoluteStereoGroup("or");
			}else{
				((ConvertToEnhancedStereoElement)element).setDefaultNonAbsoluteStereoGroup("and");				
			}
			
        }
		
	};
	private JCheckBox getAbsStereoCheck() {
		if(absStereoCheck==null){
			absStereoCheck = new JCheckBox(new AbstractAction("Force Absolute Stereo, ignore MDL chiral flag state"){

                private static final long serialVersionUID = -2154337368928466089L;

				@Override
                public void actionPerformed(ActionEvent e) {
					((ConvertToEnhancedStereoElement)element).setAbsoluteStereo(getAbsStereoCheck().isSelected());
					// Disabling the radios leaves their selection and the stored default group as
					// they were, so unticking the box brings back the earlier choice.
					getDefaultAndRadio().setEnabled(!getAbsStereoCheck().isSelected());
					getDefaultOrRadio().setEnabled(!getAbsStereoCheck().isSelected());
                }
				
			});
		
		}
		return absStereoCheck;
	}
	
	
	private JRadioButton getDefaultAndRadio() {
		if(defaultAndRadio==null){
			defaultAndRadio = new JRadioButton(SELECT_OPTION);
			defaultAndRadio.setText("Unlabeled atoms to AND group when chiral flag missing");
		}
		return defaultAndRadio;
	}

	private JRadioButton getDefaultOrRadio() {
		if(defaultOrRadio==null){
			defaultOrRadio = new JRadioButton(SELECT_OPTION);
			defaultOrRadio.setText("Unlabeled atoms to OR group when chiral flag missing");
		}
		return defaultOrRadio;
	}
	
	@Override
	protected void addComponents() {
		CellConstraints cc = new CellConstraints();
		
		// The group makes the two radios exclusive. Without it both could be selected at once, and
		// the shared action would still store only "or".
		radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(getDefaultAndRadio());
		radioButtonGroup.add(getDefaultOrRadio());

		
		mainPanel.add(getTitle(element.getTooltip()), cc.xy(2, 2));
		mainPanel.add(getAbsStereoCheck(), cc.xy(2, 4));
		mainPanel.add(getDefaultAndRadio(), cc.xy(2, 6));
		mainPanel.add(getDefaultOrRadio(), cc.xy(2, 8));
	}

	@Override
	protected LayoutManager getMainLayout() {
		// One content column sits between 4dlu margins. Rows 2, 4, 6 and 8 hold the title, the
		// checkbox and the two radios, with 2dlu gaps between them.
		return new FormLayout("4dlu, fill:default:grow, 4dlu","4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu");
	}
	

	@Override
	protected void initialize() {
		super.initialize();
		// setSelected raises no ActionEvent, so loading the widgets here writes nothing back to
		// the element. A default group that is neither "or" nor "and" leaves both radios
		// unselected.
		getAbsStereoCheck().setSelected(((ConvertToEnhancedStereoElement)element).isAbstoluteStereo());
		getDefaultOrRadio().setSelected("or".equals(((ConvertToEnhancedStereoElement)element).getDefaultNonAbsoluteStereoGroup()));
		getDefaultAndRadio().setSelected("and".equals(((ConvertToEnhancedStereoElement)element).getDefaultNonAbsoluteStereoGroup()));
		getDefaultOrRadio().setEnabled(!((ConvertToEnhancedStereoElement)element).isAbstoluteStereo());
		getDefaultAndRadio().setEnabled(!((ConvertToEnhancedStereoElement)element).isAbstoluteStereo());
	}
}
