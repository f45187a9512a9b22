package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.PeriodicSystem;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel implements MouseListener, AdjustmentListener, ComponentListener, WindowListener, ChangeListener {
    
    
    
    /** Resource bundle containing all translatable UI text. */
    public static final ResourceBundle RESOURCES;
    
    private SketchCanvas sketchCanvas = null;
        
    
    /** Input of keyboard commands. */
    private transient KeyboardInput keyboardInput;
    
    private SketchKeyBindings sketchKeyBindings;
   
    
    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;
    private boolean hasStatusBar = false;
    private boolean undetachByX = true;
    private JFrame mframe = null;    
        
        
    private TemplateHandler templateHandler;
    
    private String abbrevGroupsFile = null;
    private boolean abbrevGroupsAllowed = true;
    
    
    private JMenuBar currentSketcherMenuBar = null;
    
   
    private MObjectEditor textBoxEditor = null;
    
    
    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    
    private double sketchScale = 0;
    
    private double maxScale = 0.0;
    private double buttonMaxScale = 0.0;
    
    
    /** The root pane used by the dock handler. */
    private JRootPane rootPane;
    
    
    private CallbackIface rlogicDialog = null;
    
      
    /** [JavaScript] when the molecule is finished loading */
    private String molLoaderFinishedJs = null;
    
    /**
     * Starting far in the past keeps the first exit check outside the 100 ms window, so it cannot
     * be answered from the timestamp alone.
     */
    private transient long lastExitDialogTime = -1000L;
    /**
     * Starting at CANCEL makes the first exit check show the dialog instead of reusing an answer.
     */
    private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
    private boolean confirmExit = true;
    
    
    /** Manager for menus, toolbars and buttons. */
    private SketchGUIModule guiModule;
    
    /** Handler for docking windows. */
    private AloeDockHandler dockHandler;
    
    /** 
     * Location of the XML file that can override the menu and toolbar
     * configuration.
     */
    private String configurationURL = null;
    
    
    /**
     * Location of the XML file that can override the keyboard shortcut
     * configuration.
     */
    private String shortcutURL = null;
    
    
    /** Location of the customization directory. */
    private String customizationDirectory;
    
    /**
     * Whether a confirmation dialog should be displayed before 
     * core <code>MolEditor</code>'s transfer operations.
     */
    private boolean showTransferDialog;
    
    /** Whether the toolbars are floatable. */
    private boolean toolbarFloatable = true;
    
    
    private static Scheduler bgscheduler = null;
    private static ScheduledLoader bgloader = null;
    
    
    private static Scheduler preschedule = null;
    private static ScheduledLoader preloader = null;

    
    
    /**
     * Timer to save the configuration after a menu change.
     */
    private Timer configurationSaveTimer;
    
    
    private String serializedConfigurationURL = null;
    
    
    /** Whether valence check functionality is enabled. */
    private boolean isValenceCheckEnabledParameter = true;
    
    
    /** Whether transfer operations should transfer selection. */
    private boolean transferSelection = true;
    private boolean useComponentActions = false;
    
    
    /**
     * This method initializes the SketchPanel using the applet's parameters. 
     */
    protected void molInit() throws Throwable {
        // Default scale, set before the superclass init; the "scale|mag" parameter may replace it
        // further down.
        this.sketchScale = 28;
        super.molInit();
        
        double stickDst = 0.3;
        double mergeDst = 0.1;

        String tmp;
        
        
        if ((tmp = getParameter("customizationEnabled")) != null) {
            setPersonalizationEnbaled(Boolean.parseBoolean(tmp));
        }
        
                
        if ((tmp = getParameter("valenceCheckEnabled")) != null) {
            isValenceCheckEnabledParameter = Boolean.parseBoolean(tmp);
        }
        
    
        if ((tmp = getParameter("confirmTransfer")) != null) {
            showTransferDialog = Boolean.parseBoolean(tmp);
        }
        if ((tmp = getParameter("transferButtonVisible")) != null) {
            setTransferButtonVisible(Boolean.parseBoolean(tmp));
        }
        
        
        
        if ((tmp = getParameter("shortcuts")) != null) {
            shortcutURL = tmp;
        }
        
        if ((tmp = getParameter("menuconfig")) != null) {
            configurationURL = tmp;
        }
        if ((tmp = getParameter("serializedMenuconfig")) != null) {
            serializedConfigurationURL = tmp;
        }
        if ((tmp = getParameter("customizationDirectory")) != null) {
            customizationDirectory = tmp;
        }
        
        
        if ((tmp = getParameter("terminalBondDeletionStyle")) != null) {
            getEditor().setDeleteRemovesTerminalAtoms(tmp.equals("withAtom"));
            this.userSettings.setTerminalBondDeletionStyle(tmp);
        } else {
            // Only the exact, case-sensitive value "withAtom" makes deletion remove terminal
            // atoms. A given parameter is also written to user settings; without one, the stored
            // setting decides.
            getEditor().setDeleteRemovesTerminalAtoms(
                    userSettings.getTerminalBondDeletionStyle().equals("withAtom"));
        }
      
        
        if ((tmp = getParameter("useComponentActions")) != null) {
            this.useComponentActions = isTrue(tmp);
            updateModuleActionMap();
        }
        if ((tmp = getParameter("transferSelection")) != null) {
            this.transferSelection = isTrue(tmp);
        }
        
        
        // A value that does not parse as a number throws NumberFormatException and aborts molInit;
        // the same holds for the other numeric parameters.
        if ((tmp = getParameter("scale|mag")) != null) {        
            sketchScale = Double.parseDouble(tmp);
        }
        if ((tmp = getParameter("maxscale")) != null) {        
            maxScale = Double.parseDouble(tmp);
            // The raw text is also kept in user settings under "maxScale".
            userSettings.setProperty("maxScale", tmp, false);
        }
        
                
        if ((tmp = getParameter("menubar")) != null) {
            hasmenubar = isTrue(tmp);
        } 
        if ((tmp = getParameter("buttonmenubar")) != null) {
            hasbuttonmenubar = isTrue(tmp);
        }        
        if ((tmp = getParameter("statusBar")) != null) {
            hasStatusBar = isTrue(tmp);
            setStatusBarVisible(hasStatusBar);
        }
        if ((tmp = getParameter("toolbarFloatable")) != null) {
            toolbarFloatable = isTrue(tmp);
            // The GUI module may not exist yet here; the field keeps the value either way.
            if (guiModule != null) {
                guiModule.setToolbarFloatable(toolbarFloatable);
            }
        }
        if ((tmp = getParameter("undetachByX")) != null) {
            undetachByX = isTrue(tmp);
        }
         
        
        if ((tmp = getParameter("stickdst")) != null) {            
            stickDst = Double.valueOf(tmp);
        } 
        if ((tmp = getParameter("mergedst")) != null) {
            mergeDst = Double.valueOf(tmp);
        }
        

        // Undo keeps 50 levels unless the "undo" parameter gives another count.
        int undoLevels = 50;
        if ((tmp = getParameter("undo")) != null) {            
            undoLevels = Integer.parseInt(tmp);
        }
        
        
        
        MolEditor editor = getEditor();

        editor.initAllowedSyms(getParameter("elements"),
                            getParameter("extraBonds"),
                            getParameter("queryAtoms"),
                            getParameter("anyatom"),
                            getParameter("atomStrings"));
        
        if ((tmp = getParameter("reactionSupport")) != null) {
            editor.setReactionSupported(isTrue(tmp));
        }
                        
        sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), getBondSpacing());
            
        setStickdst(stickDst);
        setMergedst(mergeDst);
        setUndo(undoLevels);
        
        
        // The field is cleared before setScale, so the call starts from 0 instead of finding the
        // value it is given already in place.
        double tmpscale = sketchScale;
        sketchScale = 0;
        setScale(tmpscale);
        
        if ((tmp = getParameter("moreEnabled")) != null) {
            setPeriodicSystemEnabled(isTrue(tmp));
        }
            
        if (applet != null) {
            URL codeBase = applet.getCodeBase();
            defaultHelpURL = new URL(codeBase,"help/sketch/sketch-index.html");
            defaultQuickHelpURL = new URL(codeBase,"help/sketch/sketch.html");                
        }
            
        
        
        boolean buttonmode = false, winmode = false;
        // The detach value is lowercased first. "show" detaches and implies button mode, and
        // "hide" gives button mode only. For example, "show,size=400x300,maxscale=2" gives
        // winmode, buttonmode, a 400x300 preferred canvas size and buttonMaxScale 2.
        if ((tmp = getParameter("detach")) != null) {
            
            tmp = tmp.toLowerCase();
            setDetached(winmode = tmp.indexOf("show") != -1);            
            buttonmode = winmode || (tmp.indexOf("hide") != -1);          
            
            int pos = tmp.indexOf("size=");
            if (pos != -1) {
                pos +=5;
                int newpos =  tmp.indexOf('x', pos);
                // The width is read up to the first 'x' after "size=", and the height from there
                // up to the next comma or the end of the string.
                int w = Integer.parseInt(tmp.substring(pos, newpos));
                newpos++;
                pos =  tmp.indexOf(',', newpos);
                if (pos == -1) pos = tmp.length();
                int h = Integer.parseInt(tmp.substring(newpos, pos));
                sketchCanvas.setPrefsize(new Dimension(w, h));            
            } 
            
            String str = "maxscale=";
            pos = tmp.indexOf(str);
            if (pos != -1) {
                // The max scale is read from after "maxscale=" to the end of the whole string.
                buttonMaxScale = 
                        Double.parseDouble(tmp.substring(pos + str.length()));
            }
        }
        
        
        
        if ((tmp = getParameter("autoscale")) != null) {
            autoScale = isTrue(tmp);
        }
            
        if (((tmp = getParameter("viewonly")) != null) && !isTrue(tmp)) {  
            this.configurationURL = 
                    SketchPanel.class.getResource("viewonly_configuration.xml").toString();
        }
        
        
        
        if ((tmp = getParameter("sketchCarbonVisibility")) != null) {
            setCarbonVisibility(tmp);
        } else {
             setCarbonVisibility(getDefaultCarbonVisibility());
        }
        
        if ((tmp = getParameter("sketchLigandOrderVisibility")) != null) {
            setLigandOrderVisibility(tmp);
        } else {
            setLigandOrderVisibility(getDefaultLigandOrderVisibility());
        }
        
        
        
        abbrevGroupsFile =  "/beldetia/marvin/templates/default.abbrevgroup";
        // Boolean.valueOf treats anything but "true" (any case) as false, which leaves the default
        // abbreviation file in use.
        if ((tmp = getParameter("abbrevgroupsAllowed")) != null) {
            abbrevGroupsAllowed = Boolean.valueOf(tmp);
        }
        // A custom abbreviation file is used only while abbreviation groups are allowed.
        if (abbrevGroupsAllowed) {
            if ((tmp = getParameter("abbrevgroups")) != null) {
                abbrevGroupsFile = tmp;
            }
        }
        
        
    
        loadPersonalization();
        
        
        templateHandler.init();
        templateHandler.setProperties();
        
       
        getGUIModule().bindComponent(this);
        
      
        // Dock changes are tracked only when personalization can be saved, because each change
        // only schedules a configuration save.
        if (isPersonalizationSaveEnabled()) {
            getDockHandler().addChangeListener(this);
        }        
        if (hasmenubar)  {     
            getDockHandler().setRootPane(rootPane);
            currentSketcherMenuBar = getGUIModule().getMenuBar();
            if (currentSketcherMenuBar != null)  {
                fireMenuBarChanged(currentSketcherMenuBar);
            }
        }
          
         
        setButtonmode(buttonmode);
        if (winmode)  {
           setWinmode(true);            
        }  
        
        
        sketchKeyBindings = new SketchKeyBindings(this, keyboardInput, textBoxEditor);
                                
        validate();
        setScrollbars();
    }
        
        
    protected boolean getDefaultRgroupVisibility() {
        return true;
    }
    

    
    public void templateWindowStatusChanged() {
        this.fireChangeEvent();
    }
    
    
    public TemplatePresentationModel getTemplatePresentationModel() {
        return templateHandler.getTemplatePresentationModel();
    }
    
    
    public void addToMyTemplates(Molecule mol) {
        templateHandler.addToMyTemplates(mol);
    }
    
    
    public void removeMyTemplate(Template template) {
        templateHandler.removeMyTemplate(template);
    }
    

    public boolean isTemplateWindowVisible() {
        // The handler is checked for null because this may be asked before molInit creates it.
        return templateHandler != null && templateHandler.isTemplateLibraryManagerVisible();
    }
    
    
    public void setTemplateWindowVisible(boolean visible) {
        
        beginHourglass();
        try {
            templateHandler.setTemplateLibraryManagerVisible(visible);
            if (visible) {
                // Closing the library window fires a change event so listeners see that it is no
                // longer visible.
                templateHandler.getTemplateLibraryManager().addWindowListener(new WindowAdapter() {                
                    
                    /**
                     * Invoked when a window has been closed.
                     */
                    public void windowClosed(WindowEvent e) {
                        fireChangeEvent(new SketchChangeEvent(SketchPanel.this, 0));
                    }
                    
                });
            } 
            
            fireChangeEvent(new SketchChangeEvent(this, 0));
        } catch (SecurityException e) {
            // A SecurityException is shown as a firewall error; the hourglass ends in every case.
            getErrorDisplay().firewallError(e, null);
        } finally {
            endHourglass();
        }
    }
    
    
    public TemplateHandler getTemplateHandler() {
        return templateHandler;
    }




   

    
    public void setProperties(Properties p) {
        super.setProperties(p);
        // The template handler gets the panel's property set as read after super.setProperties,
        // not the argument passed in.
        p = getProperties();

        templateHandler.setProperties(p);
        
     
        
        if (isLoadingEnabled()) {
            startLoadingAbbreviations();
        }
       
    }


    public String getFormat() {
        String format = super.getFormat();
        if (format == null) {
            format = "DEFAULT";
        }

        // A null or "DEFAULT" format falls back to the document's input format, and stays
        // "DEFAULT" when the document has none.
        if (format.equals("DEFAULT")) {
            String inputformat = sketchCanvas.getEditor().getDocument().getInputFormat();
            if (inputformat != null) {
                return inputformat;
            }
        }
        return format;
    }


    public void undo() {
        // Undo and redo hold the panel lock so they do not interleave with other locked panel
        // operations.
        synchronized (getMolPanelLock()) {
            sketchCanvas.undo();
            repaint();
       }
    }


    public void redo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.redo();
            repaint();
        }
    }
    
    
    public void molStart() {
        
        if (isLoadingEnabled()) {        
            startLoadingAbbreviations();
            String tmp;
            
            if ((tmp = getParameter("molLoaderFinishedEvent")) != null)  {
                this.molLoaderFinishedJs = tmp;
            }
            
            if ((tmp = getParameter("mol")) != null) {
                startLoader(tmp, null, 0L, false);
            }        
            
            // Valence checking is switched off only when a molecule already exists at this point.
            if (this.getMol() != null && !isValenceCheckEnabledParameter) {
                this.getMol().setValenceCheckEnabled(false);
            }
        }
    }
    
    
    public void startstop(boolean stp) {
        synchronized (getMolPanelLock()) {
            // The canvas is read before super.startstop, so the stop below acts on the canvas that
            // was current when the call began.
            SketchCanvas sc = this.sketchCanvas;
            
            super.startstop(stp);
            
            
            // Loaders and schedulers are static, so stopping any one panel interrupts the
            // background and preload threads shared by all panels in this class loader.
            if (sc != null && stp) {
                sc.stop();
                configurationSaveTimer.stop();
                
                this.savePersonalisation();
                
                if (preloader != null && preloader.isAlive()) {
                    try {
                        preloader.interrupt();
                    } catch (SecurityException ex) {
                        // Where interrupting the thread is refused, it is instead lowered to
                        // minimum priority so it competes less with the UI.
                        preloader.setPriority(Thread.MIN_PRIORITY);
                    }
                }
                
                if (bgloader != null && bgloader.isAlive()) {
                    try {
                        bgloader.interrupt();                   
                    } catch (SecurityException ex) {
                        bgloader.setPriority(Thread.MIN_PRIORITY);
                    }
                }                
            }
         }
         
         
         // This runs outside the panel lock and only when starting inside an applet environment.
         if (stp == false && Environment.APPLET) { 
             PeriodicSystem.getIsotopeCount(); //init
         
             
        
             // Background loading is on unless bgloadEnabled is given and is not "true".
             boolean bgloadFlag = true;   
             String enabled = getParameter("bgloadEnabled");
             
             if (enabled != null) {
                 bgloadFlag = Boolean.parseBoolean(enabled);
             }               

        
             if (bgloadFlag) {
                 initBgscheduler();
                
                 String bgloadPriority = getParameter("bgloadPriority");
                 if (bgloadPriority != null) {                
                     // bgloadPriority is a comma-separated list of module nicknames; each is
                     // mapped to a module name and pushed higher in a scheduler that already holds
                     // the default background modules.
                     StringTokenizer tokens = new StringTokenizer(bgloadPriority, ",");
                     while (tokens.hasMoreTokens()) {
                         String moduleNickname = tokens.nextToken();                                
                         String module = SketchModuleLoaderTask.getModuleByNickname(moduleNickname);                            
                         bgscheduler.putHigher(module);
                     }
                 }  
                 startBackgroundScheduledLoader(bgscheduler);
              }
         }
    }
    
    
    /**
     * The scheduler is created once and shared; the default module list is queued only on
     * creation, so later calls leave its contents as they are.
     */
    private static synchronized void initBgscheduler() {
         if (bgscheduler == null) {
             bgscheduler = new Scheduler(true);
             String[] alphmods 
                     = SketchModuleLoaderTask.getDefaultModulesLoadedBackground();                     
             
             for (int i = 0; i < alphmods.length; ++i) {
                 bgscheduler.put(alphmods[i]);
             }
         }
    }
    
    
    private static synchronized void startBackgroundScheduledLoader(Scheduler scheduler) {
         // A new loader thread is made only when none is alive, so repeated starts never run two
         // at once.
         if (bgloader == null || ! bgloader.isAlive()) {
             bgloader = new ScheduledLoader(6000L, 1);
             bgloader.setScheduler(scheduler);
             bgloader.start();
         }
    }
        
    
    
    private static synchronized void initPreloadscheduler() {
        if (preschedule == null) {
            preschedule = new Scheduler();
        } 
    }


    private static synchronized void startPreLoader() {
       if (preloader == null || !preloader.isAlive()) {
            preloader = new ScheduledLoader();                
            preloader.setScheduler(preschedule);
            preloader.start();
       }                
    }    
        
    
    
    
    
    /*
     * places modules in the scheduler according to the 'preload' parameter
     * of the applet
     */
    public void startPreload() {
        String preload = getParameter("preload");        
        if (preload != null) {
            initPreloadscheduler();
            String separator = ",";
            
            // StringTokenizer treats consecutive commas as one separator, so empty entries in
            // "preload" are skipped.
            StringTokenizer tok = new StringTokenizer(preload, separator);
            while (tok.hasMoreTokens()) {
                String module = tok.nextToken();
                module = SketchModuleLoaderTask.getModuleByNickname(module);
                preschedule.put(module);
            }
            startPreLoader();
        }
    }
    
    
    
    public void closeWindows() {
        setPeriodicSystemVisible(false);
        if (templateHandler != null) {
            templateHandler.closeWindows();
        }
        super.closeWindows();
    }
    
    
    
    
    
    private int showIsSaveDialog() {
        return JOptionPane.showConfirmDialog(this,
                                             RESOURCES.getString("exitQuestion"),
                                             RESOURCES.getString("exitQuestionTitle"),
                                             JOptionPane.YES_NO_CANCEL_OPTION,
                                             JOptionPane.QUESTION_MESSAGE);
         
    }
    
    
    private int showConfirmTransferDialog() {
        return JOptionPane.showConfirmDialog(this,
                                             RESOURCES.getString("transferQuestion"),
                                             RESOURCES.getString("transferQuestionTitle"),
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE);
    }
    
    
    /**
     * Sets whether a confirmation dialog shall be displayed
     * when closing the sketcher, if the molecule 
     * in the editor has been modified.
     * 
     * @param confirmExit  Whether the modified molecule should prompt for save when closing.
     */
    public void setConfirmExit(boolean confirmExit) {
        this.confirmExit = confirmExit;
    }
    
    
    /**
     * Whether a confirmation dialog shall be displayed
     * when closing the sketcher, if the molecule 
     * in the editor has been modified.
     * 
     * @return Whether the modified molecule should prompt for save when closing.
     */
    public boolean isConfirmExit() {
        return confirmExit;
    }
    
 
    
    /**
     * Whether the sketcher's closing is canceled. If the molecule contained by the sketcher
     * is 'dirty', the user can choose to save it.
     * 
     * @return Whether the sketcher's closing is canceled.
     */
    public boolean isExitCanceled() {  
        // No dialog in an applet, when confirmation is off, or when this panel sits inside a
        // parent panel; the close always goes ahead then.
        if (applet != null || !isConfirmExit() || getParentMolPanel() != null) {
            return false;
        }
        
        MolEditor medit = sketchCanvas.getEditor();
         
        //nothing to save here
        if (!medit.isModified() || medit.isEmpty()) {
            return false; 
        }
        
        
        int answer = 0;

        // a dialog answered just before or a pending answer decides without asking again
        if (System.currentTimeMillis() - lastExitDialogTime < 100L
                || lastExitDialogAnswer <= 1) {
            // JOptionPane answers are YES 0, NO 1, CANCEL 2 and closed -1, so any answer but
            // CANCEL is reused on every later call without a dialog; after a CANCEL, a call within
            // 100 ms returns true again and a later one asks anew.
            return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
        }
        
         
        answer = showIsSaveDialog();
        lastExitDialogTime = System.currentTimeMillis();
        lastExitDialogAnswer = answer;
        if (answer == JOptionPane.NO_OPTION) {
            return false;              
        }
          
        if (answer == JOptionPane.YES_OPTION) {                                        
            this.saveMolfile(this.getFile(), null, "save", 
                             medit.getMol(), medit.getPainter(), false, false);                   

            // The close goes ahead only if the save set isSavedBeforeExit; otherwise the answer
            // becomes CANCEL, so the next exit attempt asks again instead of reusing YES.
            if (isSavedBeforeExit) {
                return false;
            }
            lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
            return true;
        }
        
        return true;
    }
    
    
    /**
     * Cleans up the panel and the editor.
     */
    public void destroy() {
        removePropertyChangeListener(sketchCanvas);
        if (applet != null) {
            applet.removeKeyListener(this);
            rootPane = null;
            applet = null;
        }
        
        super.destroy();
        // The dock handler is disposed before the GUI module, and both only when a GUI module
        // exists.
        if (guiModule != null) {
            if (dockHandler != null) {
                dockHandler.dispose();
            }
            guiModule.dispose();
        }
    }



    
    
    /** 
     * Closes the sketcher.
     */
    public void exit() {
        exit(true);
    }
    
    
    /** 
     * Closes the sketcher.
     */
    public void exit(boolean doumented) {
        UserSettings setup = getUserSettings();
        // The background colour is stored separately for 3D (clean dimension 3) and 2D.
        if (getCleanDim() == 3) {
            setup.setSketchMolbg3d(getMolbg());
        } else {
            setup.setSketchMolbg2d(getMolbg());
        }
        // The colour scheme is saved only when it was changed from the GUI.
        if (colorSchemeChangedFromGUI) {
            setup.setSketchColorScheme(getColorScheme());
        }
        
        setup.setSketchImplicitH(getImplicitH());
        
        removeMouseListener(this);
        
        super.exit(doumented);        
    }
   
    
     
   
    
    public void paint(Graphics g) {
        // Validating before painting makes layout changes take effect before the panel is drawn.
        validate();
        super.paint(g);
    }
   
    
    
    
    /**
     * Invoked after a menu or toolbar changed state. Each change in the GUI is
     * handled as a sign to store configuration.
     */
    public void stateChanged(ChangeEvent ce) {
        // Restarting the timer on every change delays the save, so a burst of menu or toolbar
        // changes leads to one save after the last change.
        markMenuDirty();
        configurationSaveTimer.restart();        
    }
      
    
    
    
    public void windowOpened(WindowEvent e) {
    }
        
    
    public void windowClosing(WindowEvent e) {
        synchronized (getMolPanelLock()) {
            // Only closing the detached sketcher frame is handled. With undetachByX the sketcher
            // is docked back when possible, and in an applet closing the frame also exits.
            if (e.getSource() == mframe) {
                setWinmode(false);
                if (undetachByX && canDockWindowSketcher()) {
                    setButtonmode(false);
                }                
                if (applet != null) {            
                    this.exit(false);
                }    
            }
        }
    }
        
    
    public void windowClosed(WindowEvent e) {
    }
        
    
    public void windowIconified(WindowEvent e) {
    }
        
        
    public void windowDeiconified(WindowEvent e) {
    }
        
    
    public void windowActivated(WindowEvent e) {
    }
        
    
    
    public void windowDeactivated(WindowEvent e) {
    }
    
    
    public void closeRlogicDialog(Window dialog) {
        unregWindow(dialog);
        rlogicDialog = null;
    }
    
    
    
    public void closeGroupCreationDialog(Window dialog) {
        unregWindow(dialog);
        updateControls();
        doSetSelectionMove(-1);
        this.sketchCanvas.repaint();
    }
        
        
    public void closeAttachDataDialog(Window dialog) {
       	unregWindow(dialog);
        updateControls();
        this.sketchCanvas.repaint();
    }
         

  
    
    
    public void doNew() {
        MolEditor medit = getEditor();
        
        medit.edit(21);

        medit.edit(13, false);

        
        MDocument doc = medit.getDocument();
        if (doc != null) {
            PageSettings settings = doc.getPageSettings();            
            Molecule m = medit.getMol();
            if (m != null) {
                m.setName("");
                // The name and property values are cleared so the new document keeps no data from
                // the previous molecule.
                for (int i = 0; i < m.getPropertyCount(); i++) {
                    m.setProperty(m.getPropertyKey(i), null);
                }
            }
            
            // Page settings are reset only for multi-page documents; the status bar is refreshed
            // only when it is shown.
            if (settings.isMultiPageEnabled()) {
                settings.reset();
                if (hasStatusBar) {
                    getStatusBar().update();
                }
            }
        }
        
        // The valence check setting is applied again to the molecule that is in the editor after
        // the reset.
        if (this.getMol() != null && !isValenceCheckEnabledParameter) { 
            this.getMol().setValenceCheckEnabled(false);
        }
        
        
        // Scrollbars are disabled for the emptied document before fitting the view.
        hscrollbar.setEnabled(false);
        vscrollbar.setEnabled(false);
        sketchCanvas.repaint();
        mbuttonfit();
        updateControls();
    }
    
}
