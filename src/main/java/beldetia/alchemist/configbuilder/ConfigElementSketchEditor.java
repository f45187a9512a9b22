package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * This class implements a GUI for the AbstractSketchConfigElement elements. The GUI contains a 
 * sketching panel and accept/cancel buttons.
 *
 */

public class ConfigElementSketchEditor implements ConfigElementEditor, AlchemistProfileSupport{
	/**
	 * Profile key under which display options per element class are persisted between sessions.
	 */
	private static final String PROFILE_KEY_DISPOPTS = 
		"alchemist.configbuilder.ConfigElementSketchEditor.dispoptsmap";
	
	/** The association between the incoming ConfigElement and its display options. */
	private Map<Class<?>,Integer> displayOptsMap = new HashMap<Class<?>,Integer>();
	
	/** The GUI element for displaying and editing the molecules */
	private MSketchPane msketch = null;
	
	/** Usersettings for MSketchPane instances */
	private final UserSettings sketchUserSettings = new UserSettings("ConfigElementSketchEditor_Marvin.properties");
	
	/** The enclosing panel */
	private JPanel sketchPanel = null;
	
	/** The edited ConfigElement */
	private AbstractSketchConfigElement element = null;
	
	// GUI Elements
	private JButton acceptSketchButton = null;
	private JButton cancelSketchButton = null;

	/**
	 * Display options are remembered per element class on both accept and cancel, so the next
	 * element of that class opens with the same view.
	 */
	private final AbstractAction ACCEPT_SKETCH_ACTION = new AbstractAction(){
		private static final long serialVersionUID = 6582807268915918429L;

		/*
		 * (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			//Set the new molecule to the given ConfigElement model class
			element.accepted(msketch.getMol());
			
			//Store the display options for the given class
			displayOptsMap.put(element.getClass(),msketch.getDispopts());
		}
	};
	
	private final AbstractAction CANCEL_SKETCH_ACTION = new AbstractAction(){
		private static final long serialVersionUID = -5059427780874102090L;

		/*
		 * (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			//Cancel the editing operation
			element.canceled();
			
			//Store the display options for the given class
			displayOptsMap.put(element.getClass(),msketch.getDispopts());
		}
	};

	/*
	 * (non-Javadoc)
	 * @see beldetia.alchemist.configbuilder.ConfigElementEditor#getEditorComponent(beldetia.alchemist.configbuilder.ConfigElement)
	 */
	public Component getEditorComponent(ConfigElement value) {
		// Throws ClassCastException for elements that are not AbstractSketchConfigElement; one
		// panel and one sketch pane are reused for every element edited.
		this.element = (AbstractSketchConfigElement)value;
		
		//Create the GUI panel
		getSketchPanel();
		
		//Set the molecule from the ConfigElement
		msketch.setMol(element.getMolecule());
					
		//Set the display options for the given molecule class
		Integer displayOpts = displayOptsMap.get(element.getClass());
		if(displayOpts != null){
			//Use stored display options
			msketch.setDispopts(displayOpts);
		}else{
			//Use the default display options
			int dispOpts = element.getDefaultDispOpts();
			// -1 signals that the element has no default, so the pane keeps its current options.
			if(dispOpts != -1){
				msketch.setDispopts(dispOpts);
			}
		}
		
		return sketchPanel;
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.alchemist.configbuilder.ConfigElementEditor#getEditorValue()
	 */
	public ConfigElement getEditorValue() {
		return element;
	}
	
	private JPanel getSketchPanel(){
		if(sketchPanel == null){
			sketchPanel = new JPanel();
			
			FormLayout layout = new FormLayout("4dlu, min, 2dlu, min, fill:default:grow, 4dlu","4dlu, fill:default:grow, 2dlu, pref, 4dlu");
			// Columns 2 and 4 hold the two buttons; grouping them gives both buttons equal widths.
			layout.setColumnGroups(new int[][]{{2, 4}});
			CellConstraints cc = new CellConstraints();
			
			sketchPanel.setLayout(layout);
			
			sketchPanel.add(getMSketchPane(), cc.xyw(2, 2, 4));
			sketchPanel.add(getAcceptSketchButton(), cc.xy(2, 4));
			sketchPanel.add(getCancelSketchButton(), cc.xy(4, 4));
		}
		
		return sketchPanel;
	}

	private JButton getAcceptSketchButton(){
		if(acceptSketchButton == null){
			acceptSketchButton = new JButton(ACCEPT_SKETCH_ACTION);
			acceptSketchButton.setText("Accept");
		}
		
		return acceptSketchButton;
	}
	
	private JButton getCancelSketchButton(){
		if(cancelSketchButton == null){
			cancelSketchButton = new JButton(CANCEL_SKETCH_ACTION);
			cancelSketchButton.setText("Cancel");
		}
		
		return cancelSketchButton;
	}
	
	/**
	 * It creates the sketch pane on first use and returns it
	 */
	public MSketchPane getMSketchPane(){
		if(msketch == null){
			sketchUserSettings.setCheckerConfigFileName("ConfigElementSketchEditor_MarvinSketch_checkerconfig.xml");
			msketch = new MSketchPane(sketchUserSettings);
			
			msketch.setMinimumSize(new Dimension(20,20));
		}
		return msketch;		
	}

	public void loadFromProfile(AlchemistProfile profile) {
		// The profile stores an untyped map; a profile without this entry falls back to an empty
		// map.
		displayOptsMap = (Map)profile.get(PROFILE_KEY_DISPOPTS);
		if(displayOptsMap == null){
			displayOptsMap = new HashMap<Class<?>,Integer>();
		}
	}

	public void saveToProfile(AlchemistProfile profile) {
		try {
			// Sketch settings are saved on a best-effort basis; an IOException skips that save,
			// while the display options are still put into the profile.
			sketchUserSettings.save("Save");
		} catch (IOException e) {
			//if the file couldn't be opened we don't have to save anything
		}
		
		profile.put(PROFILE_KEY_DISPOPTS, displayOptsMap);
	}
}
