/*
 * Swing progress page for a standardization task that adds to the base progress panel a count of
 * standardized molecules and, while a checkbox is on, a before/after sample pair with icons for
 * the steps applied to it. enterPage builds the summary message from state properties, restores
 * the checkbox from state and adds the molecule view to a bordered panel. leavePage removes and
 * clears that view and stores the checkbox choice as a persistent property. refreshInformations
 * runs on the event thread and, at most once per refresh interval, rebuilds the icon list under
 * its lock; the view's paint reads the list under the same lock.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class StandardizerProgressPanel extends ProgressPanel {
	
	/**
	 * State key for the checkbox choice, read in enterPage and written persistently in leavePage.
	 */
	private static final String PROPERTY_KEY_SHOW_SAMPLES = "StandardizerProgressPanel_ShowSamples"; //$NON-NLS-1$

	private static final long serialVersionUID = 2021632105551112742L;

	/**
	 * Minimum gap in milliseconds between sample refreshes, measured from lastChecked.
	 */
	private static final int SAMPLE_REFRESH_RATE = 3000; //ms
	
	/**
	 * Maps an applied-task tag to a config element, whose default icon is drawn on the sample
	 * view.
	 */
	private static final ConfigElementFactory configElementFactory = 
			new ConfigElementFactory("/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml"); //$NON-NLS-1$
	
	/**
	 * Static, so it is shared by every panel. A tag whose element cannot be created is never
	 * stored, so it is tried again on each refresh and contributes a null icon.
	 */
	private static final Map<String, Icon> iconCache = 
			new HashMap<String, Icon>();
	
	/**
	 * Icons for the current sample's applied tags, in tag order; guarded by synchronizing on the
	 * list itself because paint and refresh both use it.
	 */
	private List<Icon> iconList = new ArrayList<Icon>();
	
	private SimpleAlchemistMoleculeView view;
	private JCheckBox sampleCheckBox;
	private JPanel panel;
	
	/**
	 * Zero makes the first refresh with samples enabled load a sample at once.
	 */
	private long lastChecked = 0;
	
	public StandardizerProgressPanel(Action doneAction, AlchemistTask task) {
		super(doneAction, task);
	}

	@Override
	protected void initialize() {
		super.initialize();
		
		// Toggling the box only shows or hides the sample panel; refreshes still check isSelected
		// before loading samples.
		sampleCheckBox = new JCheckBox("Show samples (may reduce performance)"); //$NON-NLS-1$
		sampleCheckBox.setAlignmentX(Component.CENTER_ALIGNMENT);
		sampleCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				panel.setVisible(sampleCheckBox.isSelected());
			}
		});
		sampleCheckBox.setOpaque(false);
		
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		panel.setBackground(new Color(100, 100, 100));
		
		JPanel separator = new JPanel();
		separator.setPreferredSize(new Dimension(20, 20));
		separator.setOpaque(false);
		addProgressCustomComponent(separator);
		addProgressCustomComponent(sampleCheckBox);
		addProgressCustomComponent(separator);
		addProgressCustomComponent(panel);
		
		// Cell (0,0) holds the "Before" molecule and cell (0,1) the "After" molecule.
		view = new SimpleAlchemistMoleculeView(1, 2, true, true) {

			private static final long serialVersionUID = -7867647232315978170L;

			@Override
			public void paint(Graphics g) {
				super.paint(g);
				//draw icon info
				synchronized (iconList) {
					// Icons fill columns of ten, top to bottom. For i=13 with 16-pixel icons:
					// column 1 gives x = 1*19+3 = 22, and row 3 gives y = 3*19+3 = 60.
					for (int i=0; i < iconList.size(); i++) {
						Icon img = iconList.get(i);
						if (img != null) {
							img.paintIcon(view, g, 
									((i/10) * (img.getIconWidth() + 3)) + 3, 
									(((i%10) * (img.getIconHeight() + 3)) + 3));
						}
					}
				}
			}
			
		};
	}

	@Override
	public void refreshInformations() {
		super.refreshInformations();
		// Deferred to the event thread because it reads and changes Swing components.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final long standardizedMolecules = ((StandardizerAlchemistTask)currentTask).getStandardizedMolecules();
				setCaption(standardizedMolecules + " molecules standardized", 1); //$NON-NLS-1$
				
				if (sampleCheckBox.isSelected()) {
					// Any exception in this block is swallowed without updating lastChecked, so
					// the next refresh tries again.
					try {
						// Throttle: with lastChecked = 10000, a new sample is loaded only once the
						// clock passes 13000.
						if (lastChecked + SAMPLE_REFRESH_RATE < System.currentTimeMillis()) {
							Molecule[] molecules = ((StandardizerAlchemistTask)currentTask).getMolecules();
							if (molecules != null) {
								// Both properties are read from the first molecule only.
								String number = molecules[0].getProperty("StandardizerAlchemistTask_MoleculeNumber"); //$NON-NLS-1$
								String applied = molecules[0].getProperty("StandardizerAlchemistTask_AppliedTasks"); //$NON-NLS-1$
								String[] tasks = null;
								synchronized (iconList) {
									iconList.clear();
									if (applied != null) {
										// Tags are colon-separated, so "A:B" yields two tags and
										// two icon slots.
										tasks = applied.split("\\:"); //$NON-NLS-1$
									}
									if (tasks != null) {
										for (int i = 0; i < tasks.length; i++) {
											if (!iconCache.containsKey(tasks[i])) {
												try {
													ConfigElement element = configElementFactory.create(tasks[i]);
													iconCache.put(tasks[i], element.getDefaultIcon());
												} catch(IllegalArgumentException ex) {
													//Unknown tag, just skip
												}
											}
											// Nulls are added too, which keeps each icon's slot
											// aligned with its tag's position.
											iconList.add(iconCache.get(tasks[i]));
											
										}
									}
								}
								view.setMolecule(0, 0, molecules[0]);
								view.setMolecule(0, 1, molecules[1]);
								view.setMoleculeLabel(0, 0, "Before (no. "  //$NON-NLS-1$
										+ ((number == null) ? "Unknown" : number)  //$NON-NLS-1$
										+ ")");  //$NON-NLS-1$
								view.setMoleculeLabel(0, 1, "After (no. "  //$NON-NLS-1$
										+ ((number == null) ? "Unknown" : number)  //$NON-NLS-1$
										+ ")");  //$NON-NLS-1$
								view.repaint();
							}							
							// Set even when no molecules were returned, so an empty sample still
							// waits the full interval.
							lastChecked = System.currentTimeMillis();
						}
					} catch (Exception ex) {
						//Something unexpected with the molecule view, skip
					}
				}
			}
		});
	}

	@Override
	public void enterPage(AlchemistState state) {
		super.enterPage(state);
		
		// Keys written by earlier pages; each input entry is cast to File.
		Object[] inputFiles = (Object[])state.getProperty("FileListHandlerPanel_InputFileList"); //$NON-NLS-1$
        String outputPath = (String)state.getProperty("StandardizerOutputConfigPanel_SingleFilePath"); //$NON-NLS-1$
        String outputFormat = (String)state.getProperty("StandardizerOutputConfigPanel_FileFormat"); //$NON-NLS-1$
        Boolean samplesVisible = (Boolean)state.getProperty(PROPERTY_KEY_SHOW_SAMPLES);
        
        // With no stored choice, samples are shown by default.
        sampleCheckBox.setSelected((samplesVisible == null) ? true : samplesVisible);
        panel.setVisible(sampleCheckBox.isSelected());
        
        // Each input path goes on its own tab-indented line, e.g. "Input files:\t/a\n\t/b\n" for
        // two files, followed by a blank line.
        String message =  "Input files:"; //$NON-NLS-1$
        for (int i=0; i<inputFiles.length; i++) {
            message +=  "\t" + ((File)inputFiles[i]).getAbsolutePath() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        message +=  "\n"; //$NON-NLS-1$
        
        message += "Output file:" + "\t" + outputPath + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        message +=  "\n"; //$NON-NLS-1$
        message += "Output format:" + "\t" + outputFormat + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
        setMessage(message, 0);
        setOutputFilePath(outputPath);
        
        view.setMoleculeLabel(0, 0, "Before"); //$NON-NLS-1$
        view.setMoleculeLabel(0, 1, "After"); //$NON-NLS-1$
        // Added on each entry and removed in leavePage, so repeated visits do not add the view
        // twice.
        panel.add(view);
        
        JPanel customResult = new JPanel();
        customResult.setOpaque(false);
        customResult.setLayout(new BorderLayout());
        customResult.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        customResult.add(getResultButton(), BorderLayout.EAST);
        setResultCustomPanel(customResult);
	}

	@Override
	public void leavePage(AlchemistState state) {
		super.leavePage(state);
		// The view is removed and emptied so that the next enterPage starts from a blank sample.
		panel.remove(view);
		view.clear();
		getResultView().clear();
		// Persistent, so the next enterPage restores the same choice.
		state.setPersistentProperty(PROPERTY_KEY_SHOW_SAMPLES, new Boolean(sampleCheckBox.isSelected()));
	}

	@Override
	public void setPanelState(int state) {
		super.setPanelState(state);
	    // In panel state 2 the result button is enabled only if at least one molecule was
	    // standardized.
	    if (state == 2) {
			getResultButton().setEnabled(((StandardizerAlchemistTask)currentTask).getStandardizedMolecules() > 0);
		}
	}

}
