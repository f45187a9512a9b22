/*
 * Shows the progress of a reactor run on top of the shared progress page. enterPage reads the
 * reactor settings from the shared state and builds a tab-aligned summary message. It also
 * restores the sample checkbox, attaches the sample view and sizes the result grid from the output
 * type. leavePage detaches and clears those views and saves the checkbox choice.
 * refreshInformations posts a caption with counts and times to the Swing event thread and, while
 * samples are enabled, shows a sample molecule at most once per refresh interval; enterPage relies
 * on the components created in initialize.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * AlchemistPanel for monitoring the progress of reactor core.
 */
public class ReactorProgressPanel extends ProgressPanel {

	/**
	 * State key for the sample checkbox: leavePage saves it as a persistent property, and
	 * enterPage treats a missing value as selected.
	 */
	public static final String PROPERTY_KEY_SHOW_SAMPLES = "ReactorProgressPanel_ShowSamples";
	private static final String PROGRESS_CAPTION = "<html>Operation in progress...<br><br><br></html>";
	private static final long serialVersionUID = 6589131714283199389L;
	/**
	 * Minimum gap in milliseconds between sample updates, measured against lastChecked.
	 */
	private static final int SAMPLE_REFRESH_RATE = 3000;

	private SimpleAlchemistMoleculeView sampleView;
	private JCheckBox sampleCheckBox;
	private JPanel panel;
	/**
	 * Time of the last sample shown, in milliseconds; starting at 0 lets the first refresh show a
	 * sample at once.
	 */
	private long lastChecked = 0;

	@Override
	public void refreshInformations() {
		super.refreshInformations();
		// The task is read when the runnable runs on the event thread, not when it is queued, so
		// the caption shows the newest counts.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The wording follows isProductsNeeded: with products needed the count reads
				// "products exported", otherwise "reactions exported".
				setCaption("<html><center>" + ((ReactorAlchemistTask)currentTask).getReactionCount() + " reactions performed, " + 
						((ReactorAlchemistTask)currentTask).getExportedMolecules() + (((ReactorAlchemistTask)currentTask).isProductsNeeded() ? " products exported<br>" : " reactions exported<br>") + 
						"elapsed time: " + currentTask.getElapsedTime() + "<br>" + "estimated time left: " + currentTask.getEstimatedTime() + "</center></html>", 1);		
		if (sampleCheckBox.isSelected()) {
				try {
					// Example: with lastChecked at 10000, a refresh at 12500 is skipped because
					// 13000 is not below it, and one at 13001 updates; a null sample leaves
					// lastChecked unchanged, so the next refresh tries again.
					if (lastChecked + SAMPLE_REFRESH_RATE < System.currentTimeMillis()) {
						Molecule mol = ((ReactorAlchemistTask)currentTask).getSampleMolecule();
						if (mol != null) {
							sampleView.setMolecule(0, 0, mol);
							lastChecked = System.currentTimeMillis();
						}				
					}
				} catch (Exception e) {}
			}
			}
		});
	}

	public ReactorProgressPanel(Action doneAction, AlchemistTask task) {
		super(doneAction,task);
	}

	/**
	 * init panel
	 */
	protected void initialize() {
		super.initialize();
		sampleCheckBox = new JCheckBox("Show samples (may reduce performance)");
		sampleCheckBox.setOpaque(false);
		sampleCheckBox.setAlignmentX(CENTER_ALIGNMENT);
		// Toggling only shows or hides the sample panel; whether samples are fetched is decided by
		// the isSelected check in refreshInformations.
		sampleCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				panel.setVisible(sampleCheckBox.isSelected());				
			}
		});

		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
		panel.setBackground(new Color(100,100,100));

		JPanel separator = new JPanel();
		separator.setPreferredSize(new Dimension(20,20));
		separator.setOpaque(false);
		addProgressCustomComponent(separator);
		addProgressCustomComponent(sampleCheckBox);
		addProgressCustomComponent(separator);
		addProgressCustomComponent(panel);

		// Not added to any container here; enterPage adds it to panel and leavePage removes it, so
		// each page visit attaches it exactly once.
		sampleView = new SimpleAlchemistMoleculeView(1, 1, false);
	}

	public void enterPage(AlchemistState state) {
		super.enterPage(state);
		setCaption(PROGRESS_CAPTION, 1);

		String reactionName = (String) state.getProperty("ReactorInputPanel_SelectedReactionName");
		String[] reactantFiles = (String []) state.getProperty("ReactorReactantSelector_ReactantFilenameArray");
		String[] visibleReactantFiles = (String []) state.getProperty("ReactionReactantSelector_ReactantVisibleFilenameArray");
		String reverse = ((Boolean) state.getProperty("ReactorInputPanel_Reversed")).booleanValue() ? "yes" : "no";
		String unambigous = ((Boolean) state.getProperty("ReactorOptionsPanel_Unambigous")).booleanValue() ? "yes" : "no";
		String mapping = (String) state.getProperty("ReactorOptionsPanel_MappingStyleName");
		String ignore = (String) state.getProperty("ReactorOptionsPanel_IgnoreName");
		String outputType = (String) state.getProperty("ReactorOptionsPanel_OutputType");
		String combination = (String) state.getProperty("ReactorOptionsPanel_MultipleProcMode");
		String outputPath = (String) state.getProperty("ReactorOptionsPanel_OutputPath");
		String outputFormat = (String) state.getProperty("ReactorOptionsPanel_OutputFormat");
		int[] ratio = (int[]) state.getProperty("ReactorOptionsPanel_ReactantRatio");
		// Without a saved ratio, each reactant file gets weight 1, so three files give the text
		// "1:1:1".
		if (ratio == null) {
			ratio = new int[reactantFiles.length];
			for (int i = 0; i < ratio.length; i++) {
				ratio[i] = 1;
			}
		}
		StringBuffer ratioStrBuff = new StringBuffer();
		for (int i = 0; i < ratio.length; i++) {
			ratioStrBuff.append(ratio[i]);
			if (i < ratio.length - 1) {
				ratioStrBuff.append(":");
			}
		}

		// Each '|'-separated ignore rule moves to its own indented line, so "a|b" becomes "a", a
		// newline, three tabs, then "b"; an empty value is shown as "none".
		ignore = ignore.replaceAll("\\|", "\n\t\t\t");
		if (ignore.equals("")) {
			ignore = "none";
		}

		StringBuffer msgBuff = new StringBuffer("Reaction:");

		msgBuff.append("\t\t" + reactionName + "\n");		
		msgBuff.append("\nReactant files:\t");
		// The loop runs over the reactant file array but reads the visible-name array, so both
		// arrays must have the same length.
		for (int i = 0; i < reactantFiles.length; i++) {
			msgBuff.append(visibleReactantFiles[i] + "\n\t\t");
		}
		msgBuff.append("\nReactant combination:\t" + combination + "\n");
		msgBuff.append("\nMapping style:\t" + mapping);
		msgBuff.append("\nRatio:\t\t" + ratioStrBuff.toString());
		msgBuff.append("\nReverse direction:\t" + reverse);
		msgBuff.append("\nUnambigous only:\t" + unambigous + "\n");
		msgBuff.append("\nIgnore rules:\t\t" + ignore + "\n");
		msgBuff.append("\nOutput\ttype:\t" + outputType);
		msgBuff.append("\n\tpath:\t" + outputPath);
		msgBuff.append("\n\tformat:\t" + outputFormat + "\n");

		setMessage(msgBuff.toString(), 0);

		panel.add(sampleView);

		Boolean samplesVisible = (Boolean)state.getProperty(PROPERTY_KEY_SHOW_SAMPLES);
		sampleCheckBox.setSelected(samplesVisible == null ? true : samplesVisible);
		panel.setVisible(sampleCheckBox.isSelected());
		setOutputFilePath(outputPath);

		// create custom result panel
		JPanel customResult = new JPanel();
		customResult.setOpaque(false);
		customResult.setLayout(new BorderLayout());
		customResult.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		customResult.add(getResultButton(), BorderLayout.EAST);
		setResultCustomPanel(customResult);

		// The match ignores case; every other output type takes the product layout, which needs
		// the IncludedProducts property to be present in the state.
		if(outputType.equalsIgnoreCase("Reaction")) {
			// products won't be exported
			getResultView().setColCount(1);
			getResultView().setRowCount(1);
		} else {
			// products will be exported, one column per included product
			int cols = ((int[])state.getProperty("ReactorOptionsPanel_IncludedProducts")).length; 
			getResultView().setColCount(cols);
			getResultView().setRowCount(4);
		}
	}

	public void leavePage(AlchemistState state) {
		super.leavePage(state);

		// Detaching here lets the next enterPage add the view again; both views are cleared so a
		// later run starts empty.
		panel.remove(sampleView);
		sampleView.clear();
		getResultView().clear();

		// Saved as a persistent property so the choice is restored the next time the page is
		// entered.
		state.setPersistentProperty(PROPERTY_KEY_SHOW_SAMPLES, new Boolean(sampleCheckBox.isSelected()));
	}

	public void setPanelState(int state) {
		super.setPanelState(state);
		// Only in state 2 is the result button refreshed; it is enabled only when at least one
		// molecule was exported, so a run with zero exports leaves it disabled.
		if (state == 2) {
			getResultButton().setEnabled(((ReactorAlchemistTask)currentTask).getExportedMolecules() > 0);
		}        
	}

}
