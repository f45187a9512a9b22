/*
 * Shows a preview of the molecules in the file selected in a JFileChooser, beside the chooser's
 * file list. The chooser's selected-file events reach propertyChange, which calls processFile.
 * processFile counts records on a worker thread, up to prereadLimit, with MolImporter, then shows
 * the first molecule. The labels under the view call updateMolecule, which seeks the importer to
 * molPos. The status field chooses what setStatus shows. The worker and the event thread share the
 * importer, the position and count fields, and the forceStop flag. A running worker is always
 * stopped by setting forceStop and then joining it.
 */
package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistError;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Preview accessory for a JFileChooser that shows the molecules of the
 * selected file and lets the user step through them.
 */
public class AlchemistMViewAccessory extends JPanel implements PropertyChangeListener {

	// Auto change modes
	private static final int AUTO_CHANGE_DISABLED = 0;	
	/**
	 * Signs match the step that the auto-change timer applies to molPos: -1 steps back, 1 steps
	 * forward.
	 */
	private static final int AUTO_CHANGE_BACKWARD = -1;	
	private static final int AUTO_CHANGE_FORWARD = 1;
	
	// Status values
	private static final int STATUS_HIDDEN = -1;
	/**
	 * Only STATUS_SHOWING and STATUS_LOADING have their own branch in setStatus. Every other value
	 * hides the view and the controls.
	 */
	private static final int STATUS_SHOWING = 0;
	private static final int STATUS_LOADING = 1;
	private static final int STATUS_ERROR = 2;
	private static final int STATUS_NOSELECTION = 3;	
	
	private static final long serialVersionUID = -5123713451624419144L;
	
	private JCheckBox chkPreview = null;
	private JPanel mainPanel = null;
	private SimpleAlchemistMoleculeView view = null;		
	private Thread thread;	
	private MolImporter molImporter = null;
	private boolean forceStop = false;	
	private AlchemistWaitPanel containerPanel = null;
	private JPanel controlPanel = null;
	private JLabel prevLabel = null;
	private JLabel nextLabel = null;
	private JLabel firstLabel = null;
	private JLabel lastLabel = null;
	private JLabel countLabel = null;
	/**
	 * Index of the record shown, or -1 while a file is loading.
	 */
	private int molPos; // Starts from 0.
	/**
	 * Record count. It stops at prereadLimit while limitReached is true, and it becomes exact once
	 * updateMolecule reads past the last record.
	 */
	private int maxMolecules = 0;
	private int prereadLimit = 0;
	/**
	 * True when the counting loop hit prereadLimit, so the count is only a lower bound and the
	 * label shows "*".
	 */
	private boolean limitReached = false;
	private int status = STATUS_NOSELECTION;
	private int autoChangeMode;
	/**
	 * Set when the timer has stepped during a press, so the click that follows the release does
	 * not step again.
	 */
	private boolean notClick;
	/**
	 * Number of timer ticks in the current press, used to shorten the repeat delay.
	 */
	private int delayCount;
	private static final int MOLECULE_AUTO_CHANGE_STARTDELAY = 600;
	/**
	 * Largest amount cut from the start delay, so repeats never get faster than 600 - 400 = 200
	 * ms.
	 */
	private int MOLECULE_AUTO_CHANGE_DELAY_MOD = 400;	
	private int cantShowLeft=0;
	/**
	 * Bounds of one bar of the error cross, set in componentResized.
	 */
	private Rectangle errorRect=new Rectangle(0,0,0,0);
	private static String CAN_NOT_SHOW = "Can not show";
	/**
	 * Last file that was loaded or is loading. Set back to null on error or cancel, so selecting
	 * that file again reloads it.
	 */
	private File lastProcessedFile=null;
	private File selectedFile=null;
	private Timer autoChangeTimer = new Timer(MOLECULE_AUTO_CHANGE_STARTDELAY,new ActionListener(){
		
		public void actionPerformed(ActionEvent e) {			
			// Each tick stops the timer and restarts it with a fresh initial delay, which gives a
			// repeat rate that speeds up. For example, tick 1 waits 550 ms, tick 4 waits 400 ms,
			// and from tick 8 on it waits 200 ms.
			autoChangeTimer.stop();
			notClick = true;
			delayCount += 1;	
			int initialDelay = (delayCount*50) > MOLECULE_AUTO_CHANGE_DELAY_MOD ?
					(MOLECULE_AUTO_CHANGE_STARTDELAY- MOLECULE_AUTO_CHANGE_DELAY_MOD) :
					MOLECULE_AUTO_CHANGE_STARTDELAY-(delayCount*50);			
			autoChangeTimer.setInitialDelay(initialDelay);
			// The mouse release may set the mode to disabled between ticks. In that case the timer
			// is not restarted and the tick count resets.
			if(autoChangeMode!=AUTO_CHANGE_DISABLED){
				if(autoChangeMode == AUTO_CHANGE_FORWARD){
					nextMolecule();
				}
				if(autoChangeMode == AUTO_CHANGE_BACKWARD){
					prevMolecule();
				}
				autoChangeTimer.restart();				
			}
			else {
				delayCount = 0;
			}
		}
	});	

	/**
	 * Constructor with default preread limit (100).
	 */
	public AlchemistMViewAccessory(JFileChooser chooser) {
		this(chooser, 100);
	}

	/**
	 * Constructor with preread limit.
	 */
	public AlchemistMViewAccessory(JFileChooser chooser, int prereadLimit) {
		super();
		this.prereadLimit = prereadLimit;
		// The listener is registered before the UI is built. The first selected-file event only
		// comes later, on the event thread.
		chooser.addPropertyChangeListener(this);
		initialize();
	}
	
	private void initialize(){
		// A single-cell view, one row by one column. Molecules are always placed at cell (0,0).
		view = new SimpleAlchemistMoleculeView(1, 1, false);
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setSize(new Dimension(120, 160));
		this.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		this.setMaximumSize(new Dimension(110,130));
		this.setMinimumSize(new Dimension(110,130));
		this.setPreferredSize(new Dimension(120, 160));
		this.add(getMainPanel(), null);
		// The control panel starts hidden until a file has loaded.
		this.setStatus(STATUS_NOSELECTION);
	}
	
	private void setStatus(int status){
		this.status = status;
		switch(status){
		case STATUS_SHOWING:
			view.setVisible(true);
			getControlPanel().setVisible(true);
			break;
		case STATUS_LOADING:
			view.setVisible(false);
			getControlPanel().setVisible(false);
			getContainerPanel().start();
			getContainerPanel().setWheelVisible(true);
			break;
		default:
			view.setVisible(false);
			getControlPanel().setVisible(false);
			getContainerPanel().stop();
			getContainerPanel().setWheelVisible(false);
		}
		// Repaint so the error cross drawn in paintComponent shows up, or disappears, when the
		// status changes.
		getContainerPanel().repaint();
	}		

	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getChkPreview() {
		if (chkPreview == null) {
			chkPreview = new JCheckBox();
			chkPreview.setText("Show preview");
			chkPreview.setMinimumSize(new Dimension(100, 20));
			chkPreview.setPreferredSize(new Dimension(100, 20));
			chkPreview.setSelected(true);
			chkPreview.setMaximumSize(new Dimension(120, 20));
			chkPreview.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Unchecking hides the preview without stopping a running load. Checking it
					// again reloads the current selection, or shows the same file at once if it
					// was already processed.
					if(!chkPreview.isSelected()){
						setStatus(STATUS_HIDDEN);						
					}
					else{
						if(selectedFile!=null){
							processFile(selectedFile);
						}
						else{
							setStatus(STATUS_NOSELECTION);
						}
					}
				}
			});
		}
		return chkPreview;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.setMaximumSize(new Dimension(110, 150));
			mainPanel.setMinimumSize(new Dimension(110, 150));
			mainPanel.setPreferredSize(new Dimension(110, 150));
			mainPanel.add(getChkPreview(), java.awt.BorderLayout.SOUTH);
			mainPanel.setAlignmentY((float) 1.0);
			mainPanel.setAlignmentX((float) 1.0);
			mainPanel.add(getContainerPanel(), java.awt.BorderLayout.CENTER);
		}
		return mainPanel;
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		if (propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
			final File selection = (File)evt.getNewValue();				
			// Directories and cleared selections go to the else branch. The file is still
			// remembered while the preview is hidden, so re-checking the box can load it.
			if(selection!=null && selection.isFile()){					
				selectedFile = selection;
				if(status!=STATUS_HIDDEN) processFile(selection);				
			} else {				
				selectedFile = null;
				if (thread != null && thread.isAlive()) {
					try {
						// The flag must be set before the join, or the counting loop would run to
						// prereadLimit first. The worker's finally block resets the flag.
						forceStop = true;
						thread.join();
						} catch (InterruptedException e) {
						// should not happen
					}
				}
				if(status!=STATUS_HIDDEN)setStatus(STATUS_NOSELECTION);
			}
		}
	}

	private void updateMolecule() {
		try {
			if (molImporter != null) {
				// Reads one record at molPos after seeking to it. This is how the count is
				// corrected when a file has more records than prereadLimit.
				molImporter.seekRecord(molPos, null);
				MDocument doc = molImporter.nextDoc();
				if (doc != null) {					
					view.setMolecule(0,0,doc.getPrimaryMolecule());					
				}
				else {
					// Reading past the end means molPos equals the true record count. For example,
					// with limit 100 and a 150-record file, stepping to index 150 gives null, so
					// maxMolecules becomes 150 and molPos goes back to 149. The view keeps the
					// molecule it was already showing.
					maxMolecules = molPos--;
					limitReached = false;
				}
				
				getPrevLabel().setEnabled(molPos != 0);
				// Next stays enabled while the end is still unknown. Otherwise it is disabled on
				// the last index.
				getNextLabel().setEnabled((doc != null && limitReached) || (molPos != maxMolecules - 1));
				// Update buttons
				getFirstLabel().setEnabled(getPrevLabel().isEnabled());
				// Last needs an exact count, because its handler jumps to maxMolecules - 1.
				getLastLabel().setEnabled(!limitReached && getNextLabel().isEnabled());
				getCountLabel().setText((molPos + 1) + "/" + (limitReached ? "*" : (maxMolecules + "")));
			}
			
		} catch (IOException e) {
			error();
		}
	}

	private void processFile(final File file){
		// Selecting the file that was last processed skips reloading and just shows what is
		// already loaded.
		if(!file.equals(lastProcessedFile)){
			lastProcessedFile = file; 
		}
		else {
			setStatus(STATUS_SHOWING);
			return;
		}
		// Reset to -1 so no stale position is used while the new file loads.
		molPos = -1;
		if (thread != null && thread.isAlive()) {
			forceStop = true;
			try {
				thread.join();
				} catch (InterruptedException e) {
				// should not happen
			}
		}				
		view.setVisible(false);
		view.clear();
		setStatus(STATUS_LOADING);
		getControlPanel().setVisible(false);			
		thread = new Thread(new Runnable(){			
			
			public void run(){				
				// If the preview was unchecked before the worker started, nothing is loaded.
				if (file != null && chkPreview.isSelected()) {					
					try{
						if (molImporter != null) {
							try {
								// Errors from closing the old importer are ignored so that the new
								// file still opens.
								molImporter.close();
							} catch (Exception e) {}
						}					
						molImporter = new MolImporter(file.getAbsolutePath());
						maxMolecules = 0;
						// The loop only counts records. forceStop is checked on every pass so that
						// a new selection can cut a long count short.
						while (!forceStop && molImporter.skipRecord() && maxMolecules < prereadLimit) {
							maxMolecules++;
						}
						// If the molecule count is exactly the same as the limit, the "*" 
						// will be displayed, because limitReached is true.
						limitReached = maxMolecules >= prereadLimit;
						if(!forceStop){
							// A file with no readable records is shown as an error.
							if(maxMolecules > 0){									
								molPos = 0;
								updateMolecule();
								setStatus(STATUS_SHOWING);
							} 
							else {
								error();
							}
						}
						else {
							maxMolecules = 0;
							// A cancelled load is forgotten, so selecting this file again starts
							// over.
							lastProcessedFile = null;
							setStatus(STATUS_NOSELECTION);
						}
					}
					catch(IOException ex){
						error();
					}
					catch(NullPointerException ex){
						error();
					}
					finally{
						// Reset in all cases, so the next worker is not cancelled by a leftover
						// flag.
						forceStop = false;						
					}
				} 
			}
		});
		// One step below normal priority, so the count competes less with the event thread.
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.start();		
	}
	
	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private AlchemistWaitPanel getContainerPanel(){
		if(containerPanel==null){
			containerPanel = new AlchemistWaitPanel(false, false){
				private static final long serialVersionUID = 1338628507533366979L;
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					// In the error state, paints a light gray cross with a "Can not show" caption
					// near the bottom edge.
					if(status==STATUS_ERROR){						
						Graphics2D gX = (Graphics2D)g.create();
						gX.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						gX.setColor(Color.LIGHT_GRAY);
						for(int i=-1;i<=1;i+=2){
							Graphics2D gLine = (Graphics2D)gX.create();
							gLine.translate(errorRect.x+(errorRect.width/2), errorRect.y+(errorRect.height/2));
							// Rotating each bar by about plus and minus 45 degrees around the
							// centre of errorRect forms the two strokes of the cross.
							gLine.rotate(i*0.785);
							gLine.fillRoundRect(-errorRect.width/2, -errorRect.height/2,
							errorRect.width, errorRect.height,errorRect.width,errorRect.width);
							gLine.dispose();							
						}
						Graphics2D gText = (Graphics2D)gX.create();
						gText.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
						gText.setColor(Color.LIGHT_GRAY);
						gText.translate(cantShowLeft, getHeight()-10);
						gText.setFont(gText.getFont().deriveFont(Font.BOLD));
						gText.drawString(CAN_NOT_SHOW,0,0);
						gText.dispose();
						gX.dispose();
					}					
				}
			};			
			containerPanel.setLayout(new java.awt.BorderLayout());
			containerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 1),BorderFactory.createEmptyBorder(2,2,2,2)));
			containerPanel.setBackground(Color.WHITE);					
			containerPanel.setPreferredSize(new Dimension(106, 126));
			containerPanel.add(view, java.awt.BorderLayout.CENTER);
			containerPanel.add(getControlPanel(), java.awt.BorderLayout.SOUTH);
			containerPanel.addComponentListener(new ComponentAdapter(){
				public void componentResized(ComponentEvent e) {
					// getWidth and getHeight here refer to the enclosing accessory, not
					// containerPanel, because the adapter has no such methods. For a 120x160
					// accessory, the bar is 12 wide and 100 tall, with x = (120 - 12 - 10) / 2 =
					// 49.
					errorRect.width = getWidth()/10;
					errorRect.y = 6;
					errorRect.height = Math.min(getWidth(),getHeight())-20;
					errorRect.x = (getWidth() - errorRect.width - 10) / 2;
					cantShowLeft = (getWidth() - SwingUtilities
							.computeStringWidth(getFontMetrics(getFont()),
									CAN_NOT_SHOW) - 10)/2;					
				}
				public void componentShown(ComponentEvent e) {
					// Recomputes the geometry when the panel first appears, not only on later
					// resizes.
					componentResized(e);					
				}
			});
		}
		return containerPanel;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getControlPanel() {
		if(controlPanel==null){
			controlPanel = new JPanel();			
			controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
			controlPanel.setOpaque(false);
			controlPanel.setVisible(false);
			// Glue on both sides centres the four buttons and the count.
			controlPanel.add(Box.createHorizontalGlue());
			controlPanel.add(getFirstLabel());
			controlPanel.add(getPrevLabel());
			controlPanel.add(getCountLabel());
			controlPanel.add(getNextLabel());
			controlPanel.add(getLastLabel());
			controlPanel.add(Box.createHorizontalGlue());
		}		
		return controlPanel;
	}

	private JLabel getFirstLabel() {
		if(firstLabel==null){
			firstLabel = new JLabel();
			firstLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/first.gif")));
			firstLabel.setDisabledIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/first_disabled.gif")));			
			firstLabel.setOpaque(false);
			firstLabel.setAlignmentX((float)0.5);
			firstLabel.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					if (firstLabel.isEnabled()){
						// Jumps back to the first record. The label is enabled only when molPos is
						// not 0.
						molPos = 0;
						updateMolecule();
					}
				}
			});
		}
		return firstLabel;
	}

	private JLabel getPrevLabel() {
		if(prevLabel==null){
			prevLabel = new JLabel();
			prevLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/prev.gif")));
			prevLabel.setDisabledIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/prev_disabled.gif")));			
			prevLabel.setOpaque(false);
			prevLabel.setAlignmentX((float)0.5);
			prevLabel.addMouseListener(new MouseAdapter(){
				// Holding the button starts the timer, and it first fires after 600 ms. A short
				// click that ends earlier is handled only by mouseClicked.
				public void mousePressed(MouseEvent e) {
					autoChangeMode = AUTO_CHANGE_BACKWARD;
					autoChangeTimer.start();					
				}
				public void mouseReleased(MouseEvent e) {
					autoChangeMode = AUTO_CHANGE_DISABLED;					
					autoChangeTimer.stop();
					delayCount = 0;
				}
				public void mouseClicked(MouseEvent e) {
					// A click after a hold that already stepped is ignored, then the flag is
					// cleared for the next press.
					if(!notClick) prevMolecule();
					notClick = false;
				}
			});
		}
		return prevLabel;
	}

	private JLabel getNextLabel() {
		if(nextLabel==null){
			nextLabel = new JLabel();
			nextLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/next.gif")));
			nextLabel.setDisabledIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/next_disabled.gif")));			
			nextLabel.setOpaque(false);
			nextLabel.setAlignmentX((float)0.5);
			nextLabel.addMouseListener(new MouseAdapter(){				
				public void mousePressed(MouseEvent e) {
					autoChangeMode = AUTO_CHANGE_FORWARD;
					autoChangeTimer.start();					
				}
				public void mouseReleased(MouseEvent e) {
					autoChangeMode = AUTO_CHANGE_DISABLED;					
					autoChangeTimer.stop();
					delayCount = 0;
				}
				public void mouseClicked(MouseEvent e) {
					if(!notClick) nextMolecule();
					notClick = false;
				}				
			});
		}
		return nextLabel;
	}
	private void nextMolecule(){
		// The enabled state set by updateMolecule is the only range check. It keeps molPos between
		// 0 and the last known index.
		if(getNextLabel().isEnabled()){
			molPos++;
			updateMolecule();
		}
	}
	private void prevMolecule(){
		if(getPrevLabel().isEnabled()){
			molPos--;
			updateMolecule();
		}
	}

	private JLabel getLastLabel() {
		if(lastLabel==null){
			lastLabel = new JLabel();
			lastLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/last.gif")));
			lastLabel.setDisabledIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/last_disabled.gif")));			
			lastLabel.setOpaque(false);
			lastLabel.setAlignmentX((float)0.5);
			lastLabel.addMouseListener(new MouseAdapter(){				
				public void mouseClicked(MouseEvent e) {
					if (lastLabel.isEnabled()){
						// Enabled only when the count is exact, so this index is the real last
						// record.
						molPos = maxMolecules - 1;
						updateMolecule();
					}
				}
			});
		}
		return lastLabel;
	}

	private JLabel getCountLabel() {
		if(countLabel==null){
			// The text is replaced by updateMolecule as "position/count", with "*" as the count
			// while more records may follow.
			countLabel = new JLabel("0/0");
			countLabel.setBorder(BorderFactory.createEmptyBorder(0,3,0,3));			
		}
		return countLabel;
	}	
	
	public void clear() {
		// Queued on the event thread because it changes Swing components.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				view.clear();
				setStatus(STATUS_NOSELECTION);
				close();
			}
		});
	}

	public void close() {
		try {
			if (molImporter != null) {
				// The importer field is left set after closing.
				molImporter.close();
			}
		} catch (IOException e) {
			// IOExceptions from closing are shown through AlchemistError.showError instead of
			// being thrown.
			AlchemistError.showError(e);
		}
	}
	
	private void error(){
		// Forgetting the file lets a later selection of the same file try again.
		lastProcessedFile = null;
		setStatus(STATUS_ERROR);				
		close();		
	}
	
	/**
	 * Reloads the last processed file, even if the same file is selected again.
	 */
	public void forceMoleculeReload() {
		if (lastProcessedFile != null) {
			File f = lastProcessedFile;
			// Clearing the field first makes processFile load the file again instead of showing
			// the old result.
			lastProcessedFile = null;
			processFile(f);	
		}
		
	}
}
