/*
 * Builds a molecular 3D viewer around a GraphicScene and its MSpaceEventHandler, and gives callers
 * one place to add Swing chrome, load molecules and set display properties. The constructor may
 * run an installer first, then creates the scene and takes its handler. Each add… method builds a
 * GUI part, places it in a container and registers it with the handler, so later events can update
 * it. Loading goes through the handler; the static getInputStream resolves a source string to a
 * URL, a file, a resource or the string's own bytes. callback exposes a subset of these operations
 * by method name, for callers that only hold the CallbackIface.
 */
package beldetia.marvin.space;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.space.gui.JMSpaceMenuBar;
import beldetia.marvin.space.gui.JMSpaceOptionsDialog;
import beldetia.marvin.space.gui.JMSpacePopupMenu;
import beldetia.marvin.space.gui.JMSpaceProgressBar;
import beldetia.marvin.space.gui.JMSpaceToolBar;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.util.FindCodeBase;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Holds one scene and its handler for the object's lifetime; the GUI fields stay null until the
 * matching add… or create… method runs.
 */
public class MSpaceEasy implements CallbackIface {

    private GraphicScene scene;
    private MSpaceEventHandler handler;

    /**
     * The resize listeners and processArguments read these fields, so whether each one has been
     * created changes their behaviour.
     */
    protected JMSpaceMenuBar menubar = null;
    protected JMSpaceToolBar toolbar = null;
    protected JMSpacePopupMenu popup = null;
    protected JMSpaceTree selectionBar = null;
    protected JMSpaceProgressBar progressBar = null;
    protected JSplitPane jSplitPane1 = null;
    protected JMSpaceOptionsDialog optionsDialog = null;
    protected JFrame containerFrame = null;
    /**
     * Static, so every instance and the static getInputStream share one flag; the last constructor
     * or setVerbose call wins.
     */
    protected static boolean verbose = false;

    /**
     * The plain link takes the identifier as a query value, while the gzipped form below is a path
     * prefix to which getRCSBLink appends the identifier and a compressed-file suffix.
     */
    private static String PDB_URL = "http://www.rcsb.org/pdb/downloadFile.do?fileFormat=pdb&compression=NO&structureId=";
    private static String PDB_GZ_URL = "http://www.rcsb.org/pdb/files/";

    /**
     * Single-cell scene, quiet, with the installer's default code base.
     */
    public MSpaceEasy(boolean install) throws Exception {
    	this(1, 1, install, false, null);
    }
    
    public MSpaceEasy(int rowSize, int columnSize, boolean install) throws Exception {
        this(rowSize, columnSize, install, false, null);
    }
    
    public MSpaceEasy(boolean install, boolean v, URL codeBase) throws Exception {
    	this(1, 1, install, v, codeBase);
    }
    
    /**
     * Installation runs before the scene is built, so a failing installer throws and no scene is
     * created. rowSize and columnSize give the cell grid.
     */
    public MSpaceEasy(int rowSize, int columnSize, boolean install, boolean v, URL codeBase) throws Exception {
        verbose = v;
        
        if (install) {
            install(codeBase);
        }

        scene = new GraphicScene(rowSize, columnSize);
        scene.setVerbose(verbose);
        scene.setMinimumSize(new Dimension(100,100));
        handler = scene.getEventHandler();
        // With lightweight popups off, Swing shows tooltips in heavyweight windows, which can be
        // drawn above heavyweight rendering components.
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
    }

    static public boolean isURL(String text) {
        return text.startsWith("http:/") || text.startsWith("https:/") || text.startsWith("ftp:/") || text.startsWith("file:/");
    }

    public static void setIconImage(JFrame frame) {
        URL url = MSpaceEasy.class.getResource("/beldetia/icons/marvin/mspace24.png");
        frame.setIconImage(new ImageIcon(url).getImage());
    }

    /**
     * With a code base the installer is told where to install from; without one it uses its own
     * default.
     */
    private void install(URL codeBase) throws Exception {
        MSpaceInstaller installer = new MSpaceInstaller(verbose);
        if (codeBase != null) {
            installer.install(codeBase, verbose);
        } else {
            installer.install(verbose);
        }
    }

    public void setLayout(int rows, int cols) throws Exception {		
        scene.setSceneSize(rows, cols);
    }

    public void setVerbose(boolean v){
        verbose = v;
        scene.setVerbose(verbose);
    }

    /**
     * Sets the scene's preferred size and, when a split pane exists, widens the pane by the
     * divider, the right component and the current height gap h. Example: width 400, divider 10,
     * right panel 250, h 0 gives a pane 660 wide with the divider at 401. pack then resizes a
     * frame saved by addSelectionPanel….
     */
    public void setSize(int width, int height) {
        scene.setPreferredSize(new Dimension(width,height));
        if (jSplitPane1 != null){
            int h = jSplitPane1.getHeight()-scene.getHeight();
            int w = width+jSplitPane1.getDividerSize()+jSplitPane1.getRightComponent().getWidth()+ h;
            jSplitPane1.setPreferredSize(new Dimension(w, height+h));
            jSplitPane1.setDividerLocation(width+1);
        }
        if (containerFrame != null) {
			containerFrame.pack();
        }
    }

    /**
     * Needs the scene to be inside a root pane; otherwise it returns before creating any menu
     * objects, and menubar stays null.
     */
    public void addMenuBar(RootPaneContainer container) {
        if (scene.getRootPane() == null) {
            return;
        }

        // The options dialog is built first because the menu bar takes it as an argument; the
        // handler gets both so menu actions and dialog changes reach the scene.
        optionsDialog = new JMSpaceOptionsDialog(scene, handler);
        menubar = new JMSpaceMenuBar(scene, handler, optionsDialog);

        // The bar is attached and its help menu set only for a JApplet or JFrame. For any other
        // container, or null, the bar is still created and given to the handler but never shown.
        if (container != null) {
            if (container instanceof JApplet) {
                menubar.setHelpMenu((JApplet)container);
                ((JApplet)container).setJMenuBar(menubar);
            }
            else if (container instanceof JFrame) {
                menubar.setHelpMenu((JFrame)container);
                ((JFrame)container).setJMenuBar(menubar);
            }
        }

        handler.setMenuBar(menubar);
        handler.setOptionsdialog(optionsDialog);
    }

    /**
     * Puts the toolbar at the top of the content pane with a BorderLayout constraint, and
     * registers it with the handler so it can reflect state changes.
     */
    public void addToolBar(RootPaneContainer container) {
        toolbar = new JMSpaceToolBar(scene);
        container.getContentPane().add(toolbar,BorderLayout.PAGE_START);
        handler.setToolBar(toolbar);
    }


    /**
     * The handler listens for mouse events on the popup and also knows it as the active popup
     * menu.
     */
    public void addPopupMenu() {
        popup = new JMSpacePopupMenu(scene);
		popup.addMouseListener(handler);
        handler.setPopupMenu(popup);
    }

    /**
     * Puts the scene on the left and the selection tree on the right of a split pane. A resize
     * weight of 1 gives all extra width to the scene, so the tree keeps its width when the window
     * grows.
     */
    public void addSelectionPanel(RootPaneContainer container) {
        selectionBar = new JMSpaceTree(scene);
        selectionBar.setMinimumSize(new Dimension(150,180));
        selectionBar.setPreferredSize(new Dimension(250,180));

        jSplitPane1 = new JSplitPane();
        jSplitPane1.setOneTouchExpandable(true);
        jSplitPane1.setLeftComponent(scene);
        jSplitPane1.setRightComponent(selectionBar);
        jSplitPane1.setResizeWeight(1);
        jSplitPane1.setContinuousLayout(true);
        container.getContentPane().setLayout(new BorderLayout());
        container.getContentPane().add(jSplitPane1,BorderLayout.CENTER);

        handler.setSelectionBar(selectionBar);

        // Only a JFrame gets a resize listener and becomes containerFrame, which setSize later
        // packs.
        if (container instanceof JFrame) {
			containerFrame = (JFrame)container;
            ((JFrame)container).addComponentListener(
                new ComponentAdapter() {
                    // Computes the space left in the content pane after the menu bar and toolbar
                    // heights. The resize is posted with invokeLater so it runs after the current
                    // resize event has been processed.
                    public void componentResized(ComponentEvent e) {
                        int w = ((JFrame)e.getComponent()).getContentPane().getWidth();
                        int h = ((JFrame)e.getComponent()).getContentPane().getHeight();
                        if (menubar != null) {
							h -= menubar.getHeight();
                        }
						if (toolbar != null) {
							h -= toolbar.getHeight();
                        }

						final int finalH = h;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								jSplitPane1.setSize(w,finalH);
							}
						});
                    }
                });
        }

    }


    /**
     * Same split layout as addSelectionPanel, but the right side stacks the tree above the
     * progress panel, and both are registered with the handler.
     */
    public void addSelectionPanelAndProgressBar(RootPaneContainer container) {
        selectionBar = new JMSpaceTree(scene);
        // Only a minimum size is set here, unlike addSelectionPanel, so the box layout decides the
        // tree's share of the column.
        selectionBar.setMinimumSize(new Dimension(250,180));

        JPanel pnl = new JPanel();
        pnl.setLayout(new BoxLayout(pnl,BoxLayout.Y_AXIS));
        progressBar = new JMSpaceProgressBar(scene," "," ");
        pnl.add(selectionBar);
        pnl.add(progressBar.getProgressPanel());

        jSplitPane1 = new JSplitPane();
        jSplitPane1.setOneTouchExpandable(true);
        jSplitPane1.setLeftComponent(scene);
        jSplitPane1.setRightComponent(pnl);
        jSplitPane1.setResizeWeight(1);
        jSplitPane1.setContinuousLayout(true);

        container.getContentPane().setLayout(new BorderLayout());
        container.getContentPane().add(jSplitPane1,BorderLayout.CENTER);

        handler.setSelectionBar(selectionBar);
        handler.setProgressBar(progressBar);

        if (container instanceof JFrame) {
			containerFrame = (JFrame)container;
            ((JFrame)container).addComponentListener(
                    new ComponentAdapter() {
                        // Only the toolbar height is subtracted here, unlike the listener in
                        // addSelectionPanel, which also subtracts the menu bar.
                        public void componentResized(ComponentEvent e) {
                            int w = ((JFrame)e.getComponent()).getContentPane().getWidth();
                            int h = ((JFrame)e.getComponent()).getContentPane().getHeight();
                            if (toolbar != null) {
								h -= toolbar.getHeight();
                            }
							final int finalH = h;
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									jSplitPane1.setSize(w,finalH);
								}
							});
                        }
                    });
        }
    }

    /**
     * Builds a panel that is not split, with the scene in the centre and the tree on the east
     * side, capped at the given width. The caller must place the returned panel; jSplitPane1 is
     * not touched.
     */
    public JPanel createSelectionPanel(int width){
        selectionBar = new JMSpaceTree(scene);
        selectionBar.setMinimumSize(new Dimension(250,180));
        selectionBar.setMaximumSize(new Dimension(width,180));
        JPanel pnl = new JPanel();
        pnl.setLayout(new BorderLayout());
        pnl.add(scene,BorderLayout.CENTER);
        pnl.add(selectionBar,BorderLayout.EAST);
        handler.setSelectionBar(selectionBar);
        return pnl;
    }

    /**
     * Builds the same scene, tree and progress layout as addSelectionPanelAndProgressBar, but
     * returns it inside a wrapper panel instead of filling a container, so it can be embedded
     * anywhere.
     */
    public JPanel createSelectionPanelAndProgressBar() {

        selectionBar = new JMSpaceTree(scene);
        selectionBar.setMinimumSize(new Dimension(250,180));

        JPanel pnl = new JPanel();
        pnl.setLayout(new BoxLayout(pnl,BoxLayout.Y_AXIS));
        progressBar = new JMSpaceProgressBar(scene," "," ");
        pnl.add(selectionBar);
        pnl.add(progressBar.getProgressPanel());

        jSplitPane1 = new JSplitPane();
        jSplitPane1.setOneTouchExpandable(true);
        jSplitPane1.setLeftComponent(scene);
        jSplitPane1.setRightComponent(pnl);
        jSplitPane1.setResizeWeight(1);
        jSplitPane1.setContinuousLayout(true);

        JPanel pnl2 = new JPanel();
        pnl2.setLayout(new BorderLayout());
        pnl2.add(jSplitPane1,BorderLayout.CENTER);
        handler.setSelectionBar(selectionBar);
        handler.setProgressBar(progressBar);

        // The wrapper has no frame to listen to, so it tracks its own size and passes it on to the
        // split pane after the current event.
        pnl2.addComponentListener(
                    new ComponentAdapter() {
                        public void componentResized(ComponentEvent e) {
                            final int w = e.getComponent().getWidth();
                            final int h = e.getComponent().getHeight();
                            SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                            jSplitPane1.setSize(w,h);
                                    }
                            });
                        }
                    });

        return pnl2;
    }

    /**
     * Replaces the container's layout with BorderLayout and fills it with the bare scene, without
     * a tree or split pane.
     */
    public void addCanvas(Container container) {
        container.setLayout(new BorderLayout());
        container.add(scene, BorderLayout.CENTER);
    }

    /**
     * The property is passed to the scene as an event; a redraw happens only once the GL context
     * exists, so properties can be set before the scene is shown.
     */
    public void setProperty(String propertyName, String propertyValue) {
        scene.processEvent(propertyName, propertyValue);
        if (scene.isGLInitialized()){
            scene.refresh();
        }
    }

    /**
     * Unlike setProperty, this always refreshes, even before GL is initialized.
     */
    public void setCellProperty(String propertyName, String propertyValue) {
        scene.processCellEvent(propertyName,propertyValue);
        scene.refresh();
    }
    
    public void setComponentProperty(Object c, String propertyName, String propertyValue) {
    	scene.processComponentEvent(c, propertyName,propertyValue);
        scene.refresh();
    }


    /**
     * Shows a connecting message while the stream is opened, then reads it. The link is requested
     * gzipped, so its suffix makes getInputStream wrap the download in a GZIPInputStream. The view
     * is reset after reading so the new structure is framed.
     */
    public void addPDB(String pdbid) throws Exception {
        handler.startOperation("Connecting to http://www.rcsb.org...");
        MolInputStream is = getMolInputStream(getRCSBLink(pdbid,true));
        handler.finishOperation();
        handler.readPDB(is);
        scene.resetView();
        handler.refresh();
    }
    
    /**
     * The text is turned into bytes with the platform default charset and read as PDB content; no
     * view reset or refresh follows.
     */
    public void readPDB(String pdb) throws Exception {
        ByteArrayInputStream is = new ByteArrayInputStream(pdb.getBytes());
        handler.readPDB(new MolInputStream(is));
    }
    
    public static String getRCSBLink(String pdbid) {
    	return getRCSBLink(pdbid, false);
    }
    
    /**
     * gzipped=true gives prefix + id + ".pdb.gz"; false gives the query link with the id appended.
     */
    public static String getRCSBLink(String pdbid, boolean gzipped) {
        return gzipped ? (PDB_GZ_URL + pdbid + ".pdb.gz") : (PDB_URL + pdbid);
    }

    /**
     * The string is passed to the handler's file reader, which returns the created objects.
     */
    public ArrayList<Object> addMolecule(String data) throws Exception {
        return handler.readMoleculeFile(data);
    }
    
    /**
     * A new cell is created first, so the data does not join the components already in the current
     * cell.
     */
    public ArrayList addMoleculeToEmptyCell(String data) throws Exception {
    	scene.createNewCell();
    	return handler.readMoleculeFile(data);
    }
    
    /**
     * Clears every component from the scene before reading, so the result replaces what was shown.
     */
    public ArrayList<Object> openMolecule(String data) throws Exception {
    	scene.removeAllComponents();
    	return handler.readMoleculeFile(data);
    }

    public MoleculeComponent addMolecule(Molecule mol) throws Exception {
        MoleculeComponent c = handler.setMolecule(mol);
        return c;
    }
    
    /**
     * Passes the refresh flag through to the handler; callback always calls it with false.
     */
    public MoleculeComponent addMoleculeWithoutChange(Molecule mol, boolean refresh) throws Exception {
        MoleculeComponent c = handler.setMoleculeWithoutChange(mol, refresh);
        return c;
    }
    
    public MoleculeComponent addMoleculeToEmptyCell(Molecule mol) throws Exception {
    	scene.createNewCell();
    	MoleculeComponent c = handler.setMolecule(mol);
    	return c;
    }
    
    /**
     * Makes the given cell active first, so the handler places the molecule there.
     */
    public MoleculeComponent addMoleculeTo(Molecule mol, int cellIndex) throws Exception {
    	scene.setActiveCell(cellIndex);
    	MoleculeComponent c = handler.setMolecule(mol);
    	return c;
    }

    /**
     * The component's own cell is activated before removal, so the removal and the tree update
     * apply to that cell and not to whichever cell was active.
     */
    public void removeComponent(GraphicComponent c) {
    	scene.activateContainerCell(c);
        scene.removeComponent(c);
        handler.updateSelectionBar(c);
    }

    public void removeAllComponents() {
        scene.removeAllComponents();
    }

    /**
     * Activates the cell holding the source, then asks for a surface of the "Connolly" type. The
     * cast assumes the visualizer is also a GraphicComponent.
     */
    public MolecularSurfaceComponent computeSurface(MacroMoleculeComponent.MoleculeVisualizer source) {
    	scene.activateContainerCell((GraphicComponent)source);
        MolecularSurfaceComponent msc = handler.computeSurface(source,"Connolly");
        return msc;
    }
    
    public MolecularSurfaceComponent computeSurface(String prefs) {
        return handler.computeSurface(prefs);
    }

    /**
     * After reading, the palette chooser is checked so that it reflects the new property values,
     * and the view is refreshed.
     */
    public void readPropertyFile(String filename) {
        handler.readPropertyFile(filename);
        handler.checkPaletteChooser();
        handler.refresh();
    }

    /**
     * Like readPropertyFile, but fixes the palette range first; the floats become strings by
     * concatenation, e.g. 0.5f gives "0.5".
     */
    public void mapPropertyFile(String filename,float l_min,float l_max) {
        handler.readPropertyFile(filename);
        scene.processEvent("Palette.Minimum",l_min+"");
        scene.processEvent("Palette.Maximum",l_max+"");
        handler.checkPaletteChooser();
        handler.refresh();
    }

    public void refresh() {
        handler.refresh();
    }

    public void resetAll() {
        scene.resetAll();
    }


    /**
     * Loads startup input in a fixed order: the handler's count and cell modes first, then stdin,
     * then the files, then the inline data strings. Properties and quality are applied after
     * loading, then everything is re-centred. menubar must already exist, because setValues is
     * called on it.
     */
    public void processArguments(int maxMolNum, ArrayList inputfiles, ArrayList data,
                                 boolean readStdin, boolean multicellmode, boolean singlecellmode,
                                 Properties properties, String quality)
            throws Exception{

        MolInputStream is;

        scene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try{
            handler.setMaxMolCount(maxMolNum);
            handler.setMultiCellMode(multicellmode);
            handler.setSingleCellMode(singlecellmode);

            if (readStdin){
                is = new MolInputStream(System.in);
                handler.readMol(is);
            }

            String filename;
            // In multi-cell mode, file i goes to cell i. If the scene reports 4 cells, files 0 to
            // 3 fill cells 0 to 3, and a fifth file stops the loop with a message.
            for(int i = 0; i<inputfiles.size(); i++){
                if (multicellmode){
                    if (i == scene.getCellCount()) {
                        if (scene.isVerbose()) {
                            System.out.println("Too many input molecules, the limit is rowCount * columnCount");
                        }
                        break;
                    }
                    scene.setActiveCell(i);
                }
                filename = ((String) inputfiles.get(i));
                handler.readMoleculeFile(filename);
            }

            String smiles;
            // The index starts again at 0, so in multi-cell mode data strings go into cells 0, 1,
            // … even when files already filled them.
            for (int i=0; i<data.size(); i++) {
                if (multicellmode && i == scene.getCellCount()) {
                    if (scene.isVerbose()) {
                        System.out.println("Too many input molecules, the limit is rowCount * columnCount");
                    }
                    break;
                } else if (multicellmode) {
                    scene.setActiveCell(i);
                }
                smiles = (String) data.get(i);
                ByteArrayInputStream bis = new ByteArrayInputStream(smiles.getBytes());
                try{
                    handler.readMol(new MolInputStream(bis));
                } catch (IOException e){
                    handler.handleMyErrors(e,"Input data not found or recogized");
                    throw e;
                }
            }

            if (scene.isGLInitialized()){
                scene.refresh();
            }

            // Each entry of the given Properties is applied as a scene event. Keys must be
            // strings, or the cast fails.
            Enumeration enu = properties.keys();
            while (enu.hasMoreElements()){
                String key = (String)enu.nextElement();
                String value = properties.getProperty(key);

                scene.processEvent(key,value);
            }

            scene.setDrawProperty("Quality", quality);

            // Centring runs after the properties, so settings that change sizes are taken into
            // account.
            scene.resetAll();  //center labels and molecules
            if (scene.isGLInitialized()){
                scene.refresh();
            }
            menubar.setValues();
            scene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        }catch(Exception e){
            handler.handleMyErrors(e,"Error processing arguments");
            throw e;
        }
    }


    public static MolInputStream getMolInputStream(String name) throws IOException{
        return new MolInputStream(getInputStream(name));
    }

    /**
     * Tries, in order: a URL connection, a file at the given path, a file under the code base
     * directory, a class-path resource with a leading slash, and finally the string's own bytes.
     * Any text that matches none of these is therefore read as inline molecule data. A
     * SecurityException from a file check is ignored, and the next option is tried.
     */
    public static InputStream getInputStream(String source) throws IOException {
        if (verbose) {
            System.out.println("-------getInputStream---------");
            System.out.println("--"+source+"--");
        }

        InputStream is = null;

        if (isURL(source)) {
            if (verbose) {
				System.out.println("URL");
            }

			URLConnection con = (new URL(source)).openConnection();
			InputStream inp = con.getInputStream();

			// The monitorable wrapper is given the content length, which URLConnection reports as
			// -1 when it is unknown.
			MonitorableInputStream min = new MonitorableInputStream(inp, con.getContentLength());
			is = min;
        }
        else{
            if (verbose){
                System.out.println("NOT URL");
                System.out.println("-------");
            }
            File cf = new File(source);

            try{
                if (cf.exists()){
                    if (verbose) {
                        System.out.println(source+" file exists.");
                    }
                    is = new FileInputStream(cf);
                }
            }catch(SecurityException e){
            }

            if (is == null)
            {
                if (verbose) {
                    System.out.println(source+" file NOT exists.");
                }

                cf = new File(FindCodeBase.getCodeBaseDir()+File.separator+source);

                try{
                    if (cf.exists()){
                        if (verbose) {
                            System.out.println(cf.getPath()+" file exists.");
                        }
                        is = new FileInputStream(cf);
                    }
                }catch(SecurityException e){
                }

                if (is == null)
                {
                    if (verbose) {
                        System.out.println(cf.getPath()+" file NOT exists.");
                        System.out.println("Trying getResourceAsStream...");
                    }
                    is = Environment.getResourceAsStream(MSpaceEasy.class, "/"+source);
                    if (is == null) {
						//problem loading resources, trying byte input stream
                        if (verbose) {
                            System.out.println("Read failed, reading ByteStream");
                            System.out.println("-------!!!!!!!---------");
                        }
                        is = new ByteArrayInputStream(source.getBytes());
                    }
                }
            }

        }

        // Decompression is chosen only by the source's suffix, after any of the paths above. For
        // example "x.pdb.gz" gives a GZIPInputStream, whose constructor reads the gzip header
        // right away and throws IOException if it is missing.
        if (source.endsWith(".gz")){
            if (verbose) {
                System.out.println("GZIPInputStream");
            }
            return new GZIPInputStream(is);
        }
        else if (source.endsWith(".zip")){
            if (verbose) {
                System.out.println("ZipInputStream");
            }
            return new ZipInputStream(is);
        }
        else{
            if (verbose) {
                System.out.println("----------------------------");
            }
            return is;
        }
    }


    /* getters */

    public MSpaceEventHandler getEventHandler(){
        return handler;
    }

    public GraphicScene getGraphicScene(){
        return scene;
    }

    /**
     * Dispatches on methodName. Single arguments arrive as callbackData itself, pairs as an
     * Object[], and setLayout as an int[]. Exceptions are returned as the result instead of
     * thrown, and unknown names return null, so callers must check the result's type.
     */
    public Object callback(String methodName, Object callbackData) {
        try {
            if (methodName.equals("addCanvas")) {
                addCanvas((Container)callbackData);
                return null;
            }
            if (methodName.equals("addMolecule")) {
                return addMolecule((Molecule)callbackData);
            }
            if (methodName.equals("addMoleculeWithoutChange")) {
                return addMoleculeWithoutChange((Molecule)callbackData, false);
            }
            if (methodName.equals("addMoleculeTo")) {
            	Object[] args = (Object[])callbackData;
            	return addMoleculeTo((Molecule)args[0], ((Integer)args[1]).intValue());
            }
            if (methodName.equals("addMoleculeToEmptyCell")) {
            	return addMoleculeToEmptyCell((Molecule)callbackData);
            }
            // With null the built-in popup is created; otherwise the caller's popup is wired to
            // the handler in the same way.
            if (methodName.equals("addPopupMenu")) {
                if (callbackData == null) {
                    addPopupMenu();
                } else {
                    JPopupMenu p = (JPopupMenu)callbackData;
                    p.addMouseListener(handler);
                    handler.setPopupMenu(p);
                }
                return null;
            }
            if (methodName.equals("computeSurface")) {
                return computeSurface((MacroMoleculeComponent.MoleculeVisualizer)callbackData);
            }
            if (methodName.equals("createLabel")) {
                Object[] args = (Object[])callbackData;
                // Expects a String and a float[]; what the array means is decided by the handler.
                return handler.createLabel((String)args[0], (float[])args[1]);
            }
            if (methodName.equals("createAtomLabels")) {
            	Object[] args = (Object[])callbackData;
                return handler.createAtomLabels((MoleculeComponent)args[0], (ArrayList)args[1]);
            }
            if (methodName.equals("createExtraAtomLabels")) {
                handler.createExtraAtomLabels((MoleculeComponent)callbackData);
                return null;
            }
            if (methodName.equals("getEventHandler")) {
                return getEventHandler();
            }
            if (methodName.equals("getGraphicScene")) {
                return getGraphicScene();
            }
            if (methodName.equals("refresh")) {
                refresh();
                return null;
            }
            if (methodName.equals("resetAll")) {
                resetAll();
                return null;
            }
            // Goes to the scene directly, without going through removeAllComponents.
            if (methodName.equals("removeAllComponents")) {
            	scene.removeAllComponents();
            	return null;
            }
            if (methodName.equals("setProperty")) {
                Object[] args = (Object[])callbackData;
                setProperty((String)args[0], (String)args[1]);
                return null;
            }
            if (methodName.equals("setSize")) {
                Object[] args = (Object[])callbackData;
                setSize(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue());
                return null;
            }
            if (methodName.equals("setLayout")) {
                int[] args = (int[])callbackData;
                setLayout(args[0], args[1]);
                return null;
            }
            if (methodName.equals("")) {
                return null;
            }
            return null;
        }
        catch (Exception ex) {
            return ex;
        }
    }
}
