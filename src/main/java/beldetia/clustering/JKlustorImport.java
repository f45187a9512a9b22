package beldetia.clustering;

import beldetia.calculations.ElementalAnalyser;
import beldetia.clustering.gui.JKProgressMonitor;
import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorOptionsDialog;
import beldetia.clustering.gui.ReportDialog;
import beldetia.clustering.gui.SwingWorker;
import beldetia.clustering.gui.component.ProgressMonitorPanel;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.util.FindCodeBase;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages input dialogs, the import of compounds,
 * calculates the LibMCS and runs a progress panel.
 * @see MGraph
 * @see LibraryMCS
 * @see MMoleculeNode
 * @see JKlustor
 */

public class JKlustorImport {
	Log log = LogFactory.getLog(JKlustorImport.class);
	private JKlustor jKlustor = null;
	/** LibMCS variables*/
	private LibraryMCS libmcs;
	private MGraph workGraph;
	private JKlustorOptionsDialog optionsDialog;
	private ReportDialog reportDialog;


	/** swing worker for the different time demand processes */
	private ProgressMonitorPanel progressPanel;
	private JKProgressMonitor progressMonitor;
	private Timer timer;
	private TimerListener timerListener;
	private SwingWorker worker;
	private boolean loadDone = true;
	private boolean searchDone = true;
	private String importedStructures;
	
	/** array of the selected property keys */
	private String [] selectedKeys = null;
	/** array of the selected types corresponding to the selected keys */
	private int [] selectedTypes = null;
	/** mode of LibMCS algorithms */
	static int mode = 9;
	private static Hashtable properties = new Hashtable();

	public static final double INTPROPTOLERANCE = 1.e-8;

	/** constructor
	 * @param jKlustor JKlustor parent
	 */
	public JKlustorImport(JKlustor jKlustor) {
		this.jKlustor = jKlustor;
		timerListener = new TimerListener();
		timer = new Timer(1000,timerListener);
		timer.setInitialDelay(0);
	}

	public JKlustorImport(LibraryMCS libMCS, MGraph graph) {
		libmcs = libMCS;
		workGraph = graph;
	}
	

	/**
	 * Returns TRUE if <CODE>path</CODE> indicates a URL.
	 * Otherwise FALSE will be returned.
	 * @param   path   the path to be tested.
	 */
	public static boolean isURL(String path) {
		return (path.startsWith("http:/") || path.startsWith("https:/") || path.startsWith("ftp:/") || path.startsWith("file:/"));
	}

	/**
	 * Obtains the input stream. If the location string is not
	 * a local file or URL then it will be handled as an embedded
	 * file.
	 * @param   s    string of input
	 * @return  InputStream object
	 */
	public static InputStream getInputStream(String s, boolean monitorProgress)
			throws IOException {
		InputStream source = null;

		if (isURL(s)) {
			URLConnection conn = new URL(s).openConnection();
			InputStream is = conn.getInputStream();
			source = new MonitorableInputStream(is, conn.getContentLength());
		} else {
			File f = new File(s);

			if (f.exists()) {
				source = new FileInputStream(f);
			} else {
				File f2 = new File(FindCodeBase.getCodeBaseDir() + File.separator + s);
				if (f2.exists()) {
					source = new FileInputStream(f2);
				} else {
					source = Environment.getResourceAsStream(JKlustorImport.class, "/" + s);
					if (source == null) {
						source = new ByteArrayInputStream(s.getBytes());
					}
				}
			}
		}

		InputStream is = new BufferedInputStream(monitorProgress ?
			new ProgressMonitorInputStream(null, "Reading " + s, source) : source);

		if (s.endsWith(".gz")) {
			return new GZIPInputStream(is);
		}
		if (s.endsWith(".zip")) {
			System.out.println("zipped");
			return new ZipInputStream(is);
		}
		return is;
	}

	/** sets the options dialog */
	public void setOptionsDialog(JKlustorOptionsDialog optionsDialog) {
		this.optionsDialog = optionsDialog;
		this.optionsDialog.initMCS(
									 3, 
									 9,
									 true,
									 true,
									 true,
									 false,
									 false
		);	
		this.optionsDialog.initClustering(
							true,
							1,
							10
		);
	}

	/** sets the progress panel
	 * @param progressPanel the progress panel
	 */
	public void setProgressPanel(ProgressMonitorPanel progressPanel) {
		this.progressPanel = progressPanel;
		String [] progressInfo = new String[4];
		progressInfo[0] = "Level count";
		progressInfo[1] = "Total cluster count";
		progressInfo[2] = "Top level cluster count";
		progressInfo[3] = "Opened node count";
		this.progressPanel.addInformationPanel(progressInfo);
	}

	/** sets the match mode
	 * @param m the LibMCS mode
	 */
	public void setMode(int m) {
		mode = m;
	}

	/** Imports a structure file and displays the LibMCS clustering result.
	 * The Molecule format importer used for reading an individual molecule from the <CODE>fileName</CODE> String. 
	 * The structures are stored in an {@link MGraph} object that is added to the {@link ClusterViewer} object in the {@link JKlustor} GUI.
	 * The compound importing, LibMCS calculation and result displaying are running in separated Thread.
	 * The properties included by the <CODE>fileName</CODE> structure file can be selected in a {@link JCheckBox}es located headed dialog. 
	 * @param fileName the file name of the selected molecule file
	 * @throws IOException if the input stream cannot be opened
	 * @see MolImporter
	 */
	public void importStructures(String fileName) throws IOException {	  
		if(fileName.endsWith(".gsf")) {
			loadGraph(getInputStream(fileName, true));
			return;
		}	  
		importStructures(getInputStream(fileName, true));
		importedStructures = fileName;
	}
	public void importStructures(String fileName, int [] selectedProperties) throws IOException {	  
		if(fileName.endsWith(".gsf")) {
			loadGraph(getInputStream(fileName, true));
			return;
		}	  
		importStructures(getInputStream(fileName, true),selectedProperties);
		importedStructures = fileName;
	}
	public void importStructures(InputStream is) throws IOException {
		importStructures(is, null);
	}
	public void importStructures(InputStream is, int [] selectedProperties) throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("importStructures()");
			log.trace("selectedProperties: " + U.sel(selectedProperties));
		}		
		importedStructures = "Unknown";
	  workGraph = new MGraph();
	  libmcs =  new LibraryMCS(workGraph);
	  jKlustor.setLibMCS(libmcs);
	  startLoad(is, selectedProperties);
	}
	
	public void addStructures(String fileName) throws IOException {	  
		addStructures(getInputStream(fileName, true));
		importedStructures = fileName;
	}
	public void addStructures(InputStream is) throws IOException {
		addStructures(is, null);
	}
	public void addStructures(InputStream is, int [] selectedProperties) throws IOException {
		importedStructures = "Unknown";
		startLoad(is, selectedProperties);
	}
	
	private void createReportDialog() {
	  reportDialog = new ReportDialog(jKlustor.getClusterViewer());
	  reportDialog.setTerminationCause(libmcs.getStopCauseExplanation());
	  reportDialog.setImportedStructures(importedStructures);
	  reportDialog.setImportedStructureCount(""+libmcs.getInputStructureCount());
	  reportDialog.setRunningTime(formatProgressText(libmcs.getRunningTime()/1000));
	  reportDialog.setLevelCount(""+libmcs.getLevelCount());
	  reportDialog.setTopLevelClusterCount(""+libmcs.getTopLevelClusterCount());
	  reportDialog.setTotalClusterCount(""+libmcs.getTotalClusterCount());
	  reportDialog.pack();
	  reportDialog.setLocationRelativeTo(jKlustor.getClusterViewer());
	}
	
	public void showReport() {
	  if(reportDialog!=null)
	    reportDialog.setVisible(true);
	}

	private void setOptions(LibraryMCS mcs) {
		mcs.setMCSMode(optionsDialog.getMode());
		mcs.setMinimumMCSSize(optionsDialog.getMinimalMCSSize());

		mcs.setAtomTypeMatch(optionsDialog.getAtomTypeMatch());
		mcs.setBondTypeMatch(optionsDialog.getBondTypeMatch());
		mcs.setChargeMatch(optionsDialog.getChargeMatch());
		mcs.setKeepRings(optionsDialog.isKeepRings());		

		mcs.setRequiredClusterCount(optionsDialog.getRequiredClusterCount());
		mcs.setAllowedLevelCount(optionsDialog.getMaximumLevelCount());
	}

	/**
	 * Inits the individual molecule importing and LibMCS clustering progress process.
	 * Called after file name are selected by {@link JKlustorImport#importStructures(java.lang.String) importStructures}.
	 * @param is the location of the compounds to be imported
	 */
	private void startLoad(final InputStream is, final int [] selectedProperties) {

		if (log.isTraceEnabled()) {
			log.trace("startLoad", (new Throwable()).fillInStackTrace());
		}
		worker = new SwingWorker() {
			public Object construct() {
				return new LoadTask(is);
			}

			public void finished() {
				if (log.isTraceEnabled()) {
									log.trace("startLoad worker finished");
				}				
				if (!loadDone) {
					loadDone = true;
					return;
				}
	      int i = 0;
				try {
            if(selectedProperties==null && !selectProperties(jKlustor.getClusterViewer())) {
              return;
            }
            if(selectedProperties!=null)
	            selectProperties(selectedProperties);
            jKlustor.getClusterViewer().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						calculateLibMCS();
            jKlustor.getClusterViewer().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				catch (RuntimeException rex) {
          System.err.println("Internal exception: " + rex.getMessage());
          System.err.println("Input molecule " + (i + 1)  + " is ignored.");
          rex.printStackTrace();
				}
        catch(Exception e1) {
            jKlustor.getClusterViewer().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				    e1.printStackTrace();
        }
			}
		};
		worker.start();
	}

	class LoadTask {
		LoadTask(InputStream is) {
			try {
				loadDone = false;
				readStructures(is);
				loadDone = true;
			} catch (InterruptedIOException ie) {
			} catch (Throwable t) {
				jKlustor.handleError(t);
			}
		}
	}


	private void startSearch() {
		if (log.isTraceEnabled()) {
			log.trace("startSearch()",(new Throwable()).fillInStackTrace());
		}

		worker = new SwingWorker() {
			public Object construct() {
				searchDone = false;
				return new SearchTask();
			}

			/**
			 * This method is called after the LibMCS calculation is ready.
			 * The current working graph is added to the {@link ClusterViewer} the its clusters are visualized.
			 */
			public void finished() {
				if (log.isTraceEnabled()) {
					log.trace("startSearch worker finished()");
				}				  
				if (!searchDone) {
					searchDone = true;
					return;
				}
        createReportDialog();
        showReport();
				if(selectedKeys!=null && selectedKeys.length>0)
					workGraph.setProperties(selectedKeys,selectedTypes);
				jKlustor.setGraph(workGraph);
			}
		};
		worker.start();
	}

	class SearchTask {
		SearchTask() {
			try {
				libmcs.search();
				searchDone = true;
			} catch (InterruptedException ie) {
				stopProgress();
				searchDone = false;
			} catch (Throwable t) {
				jKlustor.handleError(t);
				 stopProgress();
			}
		}
	}


/** Starts progress timer and a progress panel */
	private void startProgress() {
		timerListener.setMCS(libmcs);
		if (progressPanel != null) {
			progressPanel.setMessage("Calculating Library MCS");
			progressPanel.reset(0, libmcs.getLengthOfTask());
			jKlustor.getClusterViewer().setProgressMode(true);
		} else {
			progressMonitor = new JKProgressMonitor(jKlustor.getClusterViewer(),
													"Calculating Library MCS", " ", 0,	libmcs.getLengthOfTask());
			progressMonitor.setMillisToDecideToPopup(0);
			progressMonitor.setMillisToPopup(0);
			progressMonitor.setProgress(libmcs.getLengthOfTask() / 100);
		}
		timer.start();
	}

	/** Stops progress panel and timer */
	private void stopProgress() {
		if (progressPanel != null) {
			jKlustor.getClusterViewer().setProgressMode(false);
		} else {
			progressMonitor.close();
		}
		searchDone = true;
		timer.stop();
	}


	/**
	 * Sets the progress in the LibMCS calculation part.
	 * Update the information values on the progress panel: top level cluster count,
	 * total cluster count, opened node count, level count.
	 * @param p new progress value.
	 */
	private void setProgress(int p) {
		if(progressPanel != null) {
			progressPanel.setProgressValue(p);
			progressPanel.setInformationString(0, ""+libmcs.getLevelCount());
			progressPanel.setInformationString(1, ""+libmcs.getTotalClusterCount());
			progressPanel.setInformationString(2, ""+libmcs.getTopLevelClusterCount());
			progressPanel.setInformationString(3, ""+libmcs.getOpenedNodeCount());
		} else
			progressMonitor.setProgress(p);
	}

	/**
	 * Sets the progress note.
	 * @param s new progress note as a string.
	 */
	private void setProgressNote(String s) {
		if(progressPanel != null)
			progressPanel.setNote(s);
		else
			progressMonitor.setNote(s);
	}

	/**
	 * @return TRUE if the progress was canceled.
	 */
	private  boolean  isProgressCanceled() {
		return progressPanel==null ? progressMonitor.isCanceled(): progressPanel.isCanceled();
	}

	public void calculateLibMCS() {
		setOptions(libmcs);
		startProgress();
		startSearch();
	}

	/** resets the LibMCS calculation */
	public void resetLibMCS() {
		libmcs.reset();
	}

	/** performs one clustering step */
	public void levelClustering() {
		setOptions(libmcs);
		boolean b = libmcs.step();
		if(!b && libmcs.getStopCause()==6) {
			JOptionPane.showMessageDialog(jKlustor.getClusterViewer(), libmcs.getStopCauseExplanation(), "Add One Level failed", JOptionPane.WARNING_MESSAGE);
		}
	}

	/** 
	 * Asynchronous timer inner class for updating the progress information with time stamp. 
	 * The time stamp is added to the progress panel.
	 */
	class TimerListener implements ActionListener {
		LibraryMCS mcs = null;
		long initialTime;
		long timeTotal = -1;

		public TimerListener() {
		}

		public void setMCS(LibraryMCS mcs) {
			this.mcs = mcs;
			initialTime = System.currentTimeMillis();
		}

		public void actionPerformed(ActionEvent evt) {
			int c = mcs.getCurrent();
			c = (c >= mcs.getLengthOfTask() / 100) ? c : mcs.getLengthOfTask() / 100;
			setProgress(c);

			// elapsed time / remaining time
			String cs = formatProgressText((System.currentTimeMillis()-initialTime)/1000);
			String s = formatProgressText(mcs.getRemainingTime());
			if (s != null) {
				setProgressNote(cs + " / " + s);
			}
			if (searchDone) {
				stopProgress();
			}
			if (isProgressCanceled()) {
				worker.interrupt();
				stopProgress();
			}
		}
	}
	
	/**
	 * Formats time to String expression: "HH:MM:ss", where H means hours, M 
	 * minutes, s - seconds.
	 * @param remainingTime The time in seconds.
	 * @return String expression of the time.
	 */
	private static String formatProgressText(long remainingTime) {
		long h = remainingTime / 3600;
		long m  = (remainingTime - h*3600) / 60;
		long s = remainingTime - h*3600 - m*60;
		String hs = h < 10 ? "0" + h : "" + h;
		String ms = m < 10 ? "0" + m : "" + m;
		String ss = s < 10 ? "0" + s : "" + s;
		return hs + ":" + ms + ":" + ss;
	}
	
	private void selectProperties(int [] selected) {
		if (log.isTraceEnabled()) {
			log.trace("selectProperties( "+U.sel(selected)+" ) propKeys: "+U.sel(getPropertyKeys())+" propTypes: "+U.sel(getPropertyTypes()),	(new Throwable()));
		}		
		if(selected==null) {
			selectedKeys = new String[0];
			selectedTypes = new int[0];
			return;
		}
		String [] propKeys = getPropertyKeys();
		int [] propTypes = getPropertyTypes();
		if(propKeys.length==0) {
			return;
		}
		selectedKeys = new String[selected.length];
		selectedTypes = new int[selected.length];
		// selected indices are 1-based
		for(int i=0;i<selected.length;i++) {
			selectedKeys[i]=propKeys[selected[i]-1];
			selectedTypes[i]=propTypes[selected[i]-1];
		}
	}

	/**
	 * Displays a Swing select properties dialog.
	 * The dialog is a grid of {@link JCheckBox}s indicating the properties of the molecules. 
	 * @param parent Swing component
	 */
	private boolean selectProperties(Component parent) {
		if (log.isTraceEnabled()) {
			log.trace("selectProperties() dilog propKeys: "+U.sel(getPropertyKeys())+" propTypes: "+U.sel(getPropertyTypes()));
		}		
		String [] propKeys = getPropertyKeys();
		int [] propTypes = getPropertyTypes();
		if(propKeys.length==0) {
			return true;
		}

		JPanel dp, propKeyPanel, cp;
		JCheckBox[] propKeyCheckBox;
		JCheckBox selectAll;


		dp = new JPanel();

		propKeyPanel = new JPanel();
		propKeyPanel.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Properties"),
				BorderFactory.createEmptyBorder(5,5,5,5)));

		int r = 8;
		int c = propKeys.length / 8 + 1;
		if (c > 4) {
			c = 4;
			r = propKeys.length / 4;
		} else if (c == 1) {
			r = propKeys.length;
		}
		propKeyPanel.setLayout(new GridLayout(r, c));		

		propKeyCheckBox= new JCheckBox[propKeys.length];

		for (int i = 0; i < propKeys.length; i++) {
			propKeyCheckBox[i] = new JCheckBox(propKeys[i], propTypes[i]!=3);
			propKeyPanel.add(propKeyCheckBox[i]);
		}

		selectAll = new JCheckBox("Select all");
		selectAll.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent e) {
											JCheckBox cb = (JCheckBox) e.getSource();
											for (int i = 0; i < propKeyCheckBox.length; i++) {
												propKeyCheckBox[i].setSelected(cb.isSelected());
											}
										} 
									});

		cp = new JPanel();
		cp.setLayout(new BoxLayout(cp, BoxLayout.X_AXIS));
		cp.add(selectAll);

		dp.setLayout(new BoxLayout(dp, BoxLayout.Y_AXIS));
		dp.add(propKeyPanel);
		dp.add(cp);

		int mode = JOptionPane.showConfirmDialog(parent, dp, "Select properties to import", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if(mode==JOptionPane.OK_OPTION) {
			if (log.isTraceEnabled()) {
				log.trace("OK hit");
			}		
			int countSelected = 0;
			for (int i = 0; i < propKeyCheckBox.length; i++) {
				if(propKeyCheckBox[i].isSelected())
					countSelected++;
			}
			if (log.isTraceEnabled()) {
				log.trace("countSelected="+countSelected);
			}		
			if(countSelected==0) {
				return true;
			}
			selectedKeys = new String[countSelected];
			selectedTypes = new int[countSelected];
			int actual = 0;
			for (int i = 0; i < propKeyCheckBox.length; i++) {
				if(propKeyCheckBox[i].isSelected()) {
					selectedKeys[actual] = propKeys[i];
					selectedTypes[actual] = propTypes[i];
					actual++;
				}
			}
			if (log.isTraceEnabled()) {
				log.trace("selectedKeys="+U.sel(selectedKeys)+" selectedTypes="+U.sel(selectedTypes));
			}		
			return true;
		} 
		if (log.isTraceEnabled()) {
			log.trace("NOT OK hit");
		}		
		return false;
	}


	/**
	 * Reads individual molecules from the <CODE>is</CODE> input stream,
	 * Adds the molecules into the working {@link MGraph} object.
	 * A {@link MolImporter} instance is opened in the process.
	 * @param is the input stream, if it is null, the System.in input stream will be used.
	 * @throws Exception if an error occures during initialization of the MolImporter object.
	 * @see MolImporter
	 */
	public void readStructures(InputStream is) throws Exception {
		if (log.isTraceEnabled()) {
			log.trace("readStructures()");
		}		
		properties.clear();
		selectedKeys = null;
		selectedTypes = null;
		MolImporter molimp = getMolImporter(is);
		Molecule mol = readNext(molimp);
		while (mol != null) {
			updateProperties(mol);
			libmcs.addMolecule(mol);
			mol = readNext(molimp);
			Thread.sleep(1);
		}
		
		if (log.isTraceEnabled()) {
			log.trace("done, close is");
		}
		try {
				is.close();
		} catch (Exception e) { 
			if (log.isErrorEnabled()) {
				log.error("Exception on closing input", e);
			}		
		}
	}

	/** 
	 * Updates the Hashtable which containes the available properties in the import file.
	 * @param mol molecule to be imported
	 */ 
	private void updateProperties(Molecule mol) {
		if (log.isTraceEnabled()) {
		}
		
		String [] pKeys = mol.properties().getKeys();
		for(int i=0; i<pKeys.length; i++) {
			String key = pKeys[i];
			int type = guessType(mol.getProperty(key));
			if(!properties.containsKey(key)) {
				properties.put(key,new Integer(type));
				if (log.isTraceEnabled()) {
					log.trace("updateProperties() size: "+properties.size()+" properties.put( "+key+" , "+type+" )");
				}
			} else {
				int to = ((Integer)properties.get(key)).intValue();
				int tn = getType(type, ((Integer)properties.get(key)).intValue());
				if(tn!=to) {
					properties.remove(key);
					properties.put(key,new Integer(tn));
					if (log.isTraceEnabled()) {
						log.trace("updateProperties() size: "+properties.size()+" properties change type from "+to+" to "+tn);
					}
				}
			}
		}
	}

	/** @return 2 for integer, 1 for floating point, 3 for non-numeric values */
	private int guessType(String propertyValue) {
		try {
			if (propertyValue.trim().length() == 0) {
				System.err.println("Warning! Empty property value.");
				return 2;
			}
			double dvalue = Double.valueOf(propertyValue).doubleValue();
			if (Math.abs(dvalue - Math.rint(dvalue)) < INTPROPTOLERANCE) {
				if (dvalue != Math.rint(dvalue)) {
					System.err.println("Warning! Non exact integer match for property value: " + propertyValue);
				}
				return 2;
			} else {
				return 1;
			}
		} catch(NumberFormatException e1) {
		
		}
		return 3;
	}

	private int getType(int type, int currentType) {
		if(currentType==2 && type==1)
			return type;
		return currentType;		
	}

	public String [] getPropertyKeys() {
		int i=0;
		String [] keys = new String[properties.size()];
		for(Enumeration pKeys = properties.keys();pKeys.hasMoreElements();)
			keys[i++]=(String)pKeys.nextElement();
		return keys;
	}

	public int [] getPropertyTypes() {
		int i=0;
		int [] types = new int[properties.size()];
		for(Enumeration pValues = properties.elements();pValues.hasMoreElements();)
			types[i++]=((Integer)pValues.nextElement()).intValue();
		return types;
	}

	private MolImporter getMolImporter(InputStream is) throws Exception {
		if(is==null)
			is = System.in;			
		return new MolImporter(new MolInputStream(is));
	}

	private Molecule readNext(MolImporter molimp) throws IOException {
		Molecule mol = molimp.read();
		return mol != null ? prepare(mol) : null;
	}

	private Molecule prepare(Molecule mol) {
		mol.aromatize();
		if(mol.getDim()<2)
			mol.clean(2, "");
		mol.calcHybridization();
		return mol;
	}

	private static String [] DefaultMols = {
		"OC(=O)[C@@H]1CCCN1C(=O)NC2=CC=CC=C2",
		"[H][C@]1(CCCN1C(=O)CCS)C(O)=O",
		"C[C@H](CS)C(=O)N1CCC[C@H]1C(O)=O",
		"CC(S)C(=O)NCC(O)=O",	
		"CCOC(=O)C(CC1=CC=CC=C1)NC(=O)NC(CC2=CC=CC=C2)C(=O)OCC",
		"OC(=O)[C@@H]1CCCN1C(=O)[C@@H]2CCC[C@H]2SC(=O)C3=CC=CC=C3",
		"[H][C@@]12CCCC[C@]1([H])N([C@@H](C2)C(O)=O)C(=O)CC[C@@H](NC(=O)C(CCCCN)NC(=O)C3=CN=CC=C3)C(O)=O",
		"C[C@H](N[C@@H](CCC1=CC=CC=C1)C(O)=O)C(=O)N2CCC[C@H]2C(O)=O",
		"NCCCC[C@H](NC(CCC1CCCCC1)C(O)=O)C(=O)N(CC(O)=O)C2CCCC2",
		"C[C@@H]1CSC(=O)[C@@H]2CCCN2C1=O",
		"CC(Cl)=NOC(N)=O",
		"C[C@@H]1CSC(=O)[C@@H]2CC3=C(CN2C1=O)C=CC=C3",
		"C[C@H](CS)C(O)=O",
		"CC1SC(=O)CNC1=O",
		"CC1SC(=O)C2CCCN2C1=O",
		"CC1CSC(=O)CN(C2CCCC2)C1=O",
		"C[C@@H]1SC(=O)[C@@]2(C)CC3=CC=CC=C3CN2C1=O",
		"OC(=O)[C@@H]1CCCN1C(=O)C2CCCCC2S",
		"OC(=O)[C@@H]1CSCCCCCCCC[C@@H](CS)C(=O)N1"
	};

	public MGraph createDefaultTestGraph() throws Exception {
		if (log.isTraceEnabled()) {
			log.trace("createDefaultTestGraph()");
		}		
		workGraph = new MGraph();
		libmcs = new LibraryMCS(workGraph);
	  jKlustor.setLibMCS(libmcs);
		setOptions(libmcs);		
	  for(int i=0; i<DefaultMols.length;i++) {
			libmcs.addMolecule(MolImporter.importMol(DefaultMols[i]));
		}
		libmcs.search();
		return workGraph;
	}

	public MGraph createTestGraph() {
		System.out.println(" - Creating a test Graph -");
		String[] propKeys = new String[1];
		propKeys[0] = "mass";
		int[] propTypes = new int[1];
		propTypes[0] = 1;

		MGraph tempGraph = new MGraph(propKeys, propTypes);
		Molecule molec = new Molecule(); //This object will store one molecule at a time
		MolImporter mip = null;
		ElementalAnalyser analyser = new ElementalAnalyser();
		int nextID = 0;

		Molecule clstr = null;
		try {
		   clstr = MolImporter.importMol("CCCCCCCCCCCC");
	   	} catch (Exception e) {
		   e.printStackTrace();
	    }
		analyser.setMolecule(clstr);
		clstr.setPropertyObject("mass", new Double(analyser.exactMass()));
		molec.setProperty("ID", String.valueOf(nextID)); //Adding an ID property
		nextID++;
		tempGraph.addCluster(new MMoleculeNode(clstr)); //adding dodecane molecule as first main child
		
		molec.setProperty("ID", String.valueOf(nextID));
		nextID++;
		tempGraph.addCluster(new MMoleculeNode(clstr)); 

		molec.setProperty("ID", String.valueOf(nextID));
		nextID++;
		tempGraph.addCluster(new MMoleculeNode(clstr)); 

		System.out.println("3 main clusters added.");

		//adding 10 subclusters to each main cluster
		for (int i=0; i<3; i++) {
  	      for (int j=0; j < 10; j++) {
			 molec.setProperty("ID", String.valueOf(nextID));
	    	 nextID++;
   	   	     tempGraph.addCluster(tempGraph.getTopLevelCluster(i),new MMoleculeNode(clstr));
		  }
		}
		System.out.println("10-10-10 sub clusters added.");
		//importing molecules from a smiles file
		System.out.println("Importing 30000 nodes...");
		try {
			try {
				mip = new MolImporter("ncitest10000.smiles");
			} catch (FileNotFoundException f) {
				mip = new MolImporter(Environment.getCodeBase()+"ncitest10000.smiles");
			}
			for (int i=0; i<10000; i++) { 
				molec = mip.read();
				analyser.setMolecule(molec);
				molec.setPropertyObject("mass", new Double(analyser.exactMass()));
				molec.setProperty("ID",String.valueOf(nextID));
				nextID++;
				tempGraph.addNode(tempGraph.getTopLevelCluster(0).getChild(i%10),new MMoleculeNode(molec));
			}
			mip.close();
			mip = new MolImporter("ncitest10000.smiles");
			for (int i=0; i<10000; i++) {
	            if ((i%10)==3) {
					molec = mip.read();
					analyser.setMolecule(molec);
					molec.setPropertyObject("mass", new Double(analyser.exactMass()));
					molec.setProperty("ID",String.valueOf(nextID));
					nextID++;
					MMultiMoleculeNode tmp = new MMultiMoleculeNode(molec);
					tempGraph.addNode(tempGraph.getTopLevelCluster(1).getChild(i%10),tmp);
					for (int j=0; j < 10; j=j+2) {
					    tempGraph.addNode(tempGraph.getTopLevelCluster(2).getChild(j),new MMultiMoleculeNode(tmp));
					}
	            } else if ((i%10)==6) {
					molec = mip.read();
					analyser.setMolecule(molec);
					molec.setPropertyObject("mass", new Double(analyser.exactMass()));
					molec.setProperty("ID",String.valueOf(nextID));
					nextID++;
					MMultiMoleculeNode tmp = new MMultiMoleculeNode(molec);
					tempGraph.addNode(tempGraph.getTopLevelCluster(1).getChild(i%10),tmp);
					for (int j=1; j < 10; j=j+2) {
						tempGraph.addNode(tempGraph.getTopLevelCluster(2).getChild(j),new MMultiMoleculeNode(tmp));
					}
	            } else {
					molec = mip.read();
					analyser.setMolecule(molec);
					molec.setPropertyObject("mass", new Double(analyser.exactMass()));
					molec.setProperty("ID",String.valueOf(nextID));
					nextID++;
			   		tempGraph.addNode(tempGraph.getTopLevelCluster(1).getChild(i%10),new MMoleculeNode(molec));
		        }
			}
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
			try {
			    mip.close();
			} catch (Exception e1) {
			}
	    }
		System.out.println("Graph ready.");
		System.out.println();
		return tempGraph;
	}	
	/** creates the graph whithout calculating the LibMCS
	 * @param is input stream of a saved graph
	 */
	public void loadGraph(final InputStream is) {
		try {
			ObjectInputStream oi = new ObjectInputStream(is);
			MGraph g = new MGraph();
			g.loadGraph(oi);
			oi.close();
			workGraph = g;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					jKlustor.setGraph(workGraph);
				}
			});
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
