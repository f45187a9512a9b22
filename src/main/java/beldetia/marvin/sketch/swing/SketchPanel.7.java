package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * The Sketcher Panel 
 */
public class SketchPanel 
extends MolPanel
implements MouseListener, AdjustmentListener, ComponentListener, WindowListener,ChangeListener
{
	private SketchCanvas sketchCanvas = null;
	private DockPane dockPane = null;
	private SketchKeyBindings sketchKeyBindings;
	
	private boolean hasmenubar=true;
	private boolean hasbuttonmenubar=true;
	
	private JFrame mframe = null;
	private MolButton mbutton = null;
	private MolPainter mpainter = null;
	
	private String abbrevGroupsFile = null;
	private JMenuBar viewButtonMenuBar = null;
	private MObjectEditor objectEditor = null;	
	private MObjectEditor textBoxEditor = null;
	private PeriodicSystemDialog periodicSystemDialog;
	
    private boolean scrlpos;
    private double maxScale = 0;
    
    private JRootPane rootPane;
    private transient DnD sketchDnD = null;
	private SketchGUIModule guiModule;
	
	private boolean toolbarVisible = true;
	private boolean detached;


	public void setDebug(int debug) {
		    super.setDebug(debug);
		    if (sketchDnD!=null) {
		    	sketchDnD.setDebug(debug);
		    }
	}
	public void setBackground(Color color) {
	    synchronized (getMolPanelLock()) {
	        super.setBackground(color);
	        setBackgroundRecursively(this, color);
	    }
	}
	
	public Color getMolbg() {
		return getEditor().getPainter() == null ?
			super.getBackground() :
			getEditor().getPainter().getBackground();
	}

	/**
	 * Calls the superclass directly, so child components are not recolored the way setBackground
	 * does it.
	 */
	public void setMolbg(Color econ) {
		if (getEditor().getPainter()!=null) {
			getEditor().getPainter().setBackground(econ);
		}
		super.setBackground(econ);
	}	
	
	protected void setMarvinCursor(Cursor cursor) {
	    if (sketchCanvas != null) {
	        sketchCanvas.setCursor(cursor);
	    }
	}

	/**
	 * A null color sets color mode 2 on the document instead of an RGB value. Without a document
	 * only the superclass is updated.
	 */
	public void setAtomSetColor(int index, Color newColor) {
	    MDocument document = getMol().getDocument();
        if (document != null) {
            if (newColor == null) {
                document.setAtomSetColorMode(index, 2);
            } else {
                document.setAtomSetRGB(index, newColor.getRGB());
            }
        }
	    super.setAtomSetColor(index, newColor);
	}

    public void setBondSetColor(int index, Color newColor) {
        MDocument document = getMol().getDocument();
        if (document != null) {
            if (newColor == null) {
                document.setBondSetColorMode(index, 2);
            } else {
                document.setBondSetRGB(index, newColor.getRGB());
            }
        }
        super.setBondSetColor(index, newColor);
    }
	
	/**
	 * The canvas itself keeps its background, since it shows the molecule background set through
	 * setMolbg. Its child components are still recolored.
	 */
	private static void setBackgroundRecursively(Container c, Color color) {
		for (int i = c.getComponentCount()-1; i >= 0; --i) {
			Component comp = c.getComponent(i);
			if (!(comp instanceof SketchCanvas)) {
				comp.setBackground(color);
			}
			if (comp instanceof Container) {
				setBackgroundRecursively((Container) comp, color);
			}
		}
		
	}

	/**
	 * method to add a recently opened file to user settings
     * @param  File imported or saved mol.
     */	
	public void addRecentFileToUserSettings(File f) {
		if (f != null) {
			this.userSettings.addToSketchRecentFileList(f);
		}
    }
    
    /**
     * method to set save working directory to user settings
     * @param  File
     */
    public void setSaveCwdToUserSettings(File f) {
    	// A file is replaced by its parent directory. A path that is not an existing file is
    	// stored as given.
    	if (f != null) {
			if(f.isFile()) {
				f = f.getParentFile();
			}
	    	this.userSettings.setSketchSaveWorkingDir(f.getAbsolutePath());
	    }    
    }

    /**
     * method to set load working directory to user settings
     * @param  File
     */
    public void setLoadCwdToUserSettings(File f) {
		if (f != null) {    		
			if(f.isFile()) {
				f = f.getParentFile();
			}
			this.userSettings.setSketchLoadWorkingDir(f.getAbsolutePath());
		}    
    }

    /**
     * method to get load working directory from user settings
     */
    public File getLoadCwdFromUserSettings() {
        return this.userSettings.getSketchLoadWorkingDir();
    }

    /**
     * method to get save working directory from user settings
     */
    public File getSaveCwdFromUserSettings() {
        return this.userSettings.getSketchSaveWorkingDir();
    }

    /**
     * defaults for setting background color of sketcher
     */	
	public Color getDefaultMolbg() {

    	return getDefaultMolbg(this.getCleanDim());
	}

    /**
     * Any dimension other than 3 reads the 2D setting. Without user settings the result is null.
     */
    private Color getDefaultMolbg(int cleanDim) {
        UserSettings us = this.getUserSettings();
        Color color = null;
        if (us != null) {
        	color = cleanDim == 3 ? us.getSketchMolbg3d() : us.getSketchMolbg2d();  
         }
        
        return color;
    }	
	
	public void setDefaultMolbg(Color color) {
		
		this.setDefaultMolbg(
        		color, 
        		this.getCleanDim()
        	);
	}
    
    /**
     * A cleanDim of 0 stores both the 2D and 3D defaults. Any value other than 0, 2 or 3 stores
     * nothing, although the getter reads the 2D value for those.
     */
    private void setDefaultMolbg(Color color, int cleanDim) {
        UserSettings us = this.getUserSettings();
        if (cleanDim == 3 || cleanDim == 0) {
            us.setSketchMolbg3d(color);
        }
        if (cleanDim == 2 || cleanDim == 0) {
        	us.setSketchMolbg2d(color);
        }
    }

	protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }
	
	/**
	 * Returns the name of the color scheme that is currently selected as default.
	 */
	public String getDefaultColorScheme() {
	    return getUserSettings().getSketchColorScheme();
	}
	
	/**
	 * Sets the color scheme identified by the parameter <code>scheme</code>
	 * as default.<p/>
	 */
	public void setDefaultColorScheme(String scheme) {
	    setSketchColorScheme(scheme);
	}

	public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }
	
    public void setDefaultImplicitH(String implicitHVisibility) {
	    setSketchImplicitH(implicitHVisibility);
	}
    	
    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }
      
	
	
    /**
     * methods for setting default rendering (2d/3d)
     */
	public String getDefaultRendering() {
		
		return this.getDefaultRendering(
			this.getCleanDim()
		);
	}
	  
    private String getDefaultRendering(int cleanDim) {
    	UserSettings us = this.getUserSettings();
    	return cleanDim == 3 ? us.getSketchRendering3d() : us.getSketchRendering2d();
    }
	  
	public void setDefaultRendering(String rendering) {
		
		this.setDefaultRendering(
			rendering, 
			this.getCleanDim()
		);
	}
	
    private void setDefaultRendering(String rendering, int cleanDim) {
        UserSettings us = this.getUserSettings();
        if (cleanDim == 3 || cleanDim == 0) {
        	us.setSketchRendering3d(rendering);
        }
        if (cleanDim == 2 || cleanDim == 0) {
        	us.setSketchRendering2d(rendering);
        }
    }
		
	public void setDefaultNavmode(String navmode) {
		
	}
	
    public String getDefaultRenderingPropertyName() {
        return getCleanDim() == 3 ? "sketchRendering3d" : "sketchRendering2d";
    }
    
    public String getDefaultAnyBond() {
        return getUserSettings().getSketchAnyBond();
    }
    
    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }
        
    public String getCarbonVisibility() {
        return painterCommon.getCarbonVisibility();
    }  

    /**
     * Display options are captured before the change so fireDispoptsChange can compare them, and
     * only a real change causes a repaint. The setting is stored in user settings either way.
     */
    public void setCarbonVisibility(String carbonVisibility) {
    	int dispopts = painterCommon.getDispopts();
		painterCommon.setCarbonVisibility(carbonVisibility);
		if (fireDispoptsChange(dispopts)) {
			repaintMols();
		}
		userSettings.setSketchCarbonVisibility(carbonVisibility);
    }

    public String getLigandOrderVisibility() {
        return painterCommon.getLigandOrderVisibility();
    }  

    public void setLigandOrderVisibility(String ligandOrderVisibility) {
        synchronized (getMolPanelLock()) {
            painterCommon.setLigandOrderVisibility(ligandOrderVisibility);
            userSettings.setSketchLigandOrderVisibility(ligandOrderVisibility);
        }
    }
    
    public String getDefaultCarbonVisibilityPropertyName() {
        return "sketchCarbonVisibility";
    }
    
    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "sketchLigandOrderVisibility";
    }
	
    
    public Color getAtomSetColor(int colorChoice) {
        MolPainter painter = getCanvas().getPainter();
        return painterCommon.getAtomSetColor(colorChoice, null, painter.getColors());
    }	
    
	void updateSketcherMenus() {
		
		fireChangeEvent();
		updatePagesMenu();
		
		// mode 1: text box editing, mode 0: plain editing
		if (sketchCanvas.getEditor().getFocusedMTextBox() != null) {
			setEditorMode(1);
			
		} else {
			setEditorMode(0);
		}
		
	}

	/**
	 * Mode 1 uses the text box editor; any other mode leaves no object editor. On a switch, the
	 * old editor's endEditing runs before the new one's beginEditing.
	 */
	private void setEditorMode(int newEditorMode) {
		
        MObjectEditor newEditor = null;

		MObjectEditor oldEditor = this.objectEditor;
		
		if (newEditorMode == 1) 
		{
			MolEditor molEditor = getEditor();
	        
			// The text box editor is loaded by name only once and registered with the key bindings
			// at that time.
			if (textBoxEditor == null) {
	            MObjectEditor obEditor =  (MObjectEditor) 
	                MarvinModule.load ("sketch.swing.MTextBoxEditor", this);
	            obEditor.init(this);
	            this.textBoxEditor = obEditor;
	            sketchKeyBindings.setTextBoxEditor(textBoxEditor);
			}
			
            newEditor = this.textBoxEditor;
	            
	        MTextBox mTextBox = molEditor.getFocusedMTextBox();
			// This runs even when the editor did not change, so moving focus between text boxes
			// retargets the editor without ending and restarting editing.
			textBoxEditor.setMObject(mTextBox);

		}
			
		
		if (oldEditor != newEditor) {
			if (oldEditor != null) {
				oldEditor.endEditing();
			}
			if (newEditor != null) {
				newEditor.beginEditing();
			}
		}
		this.objectEditor = newEditor;
		
	}
	
	/**
	 * Null unless the text box editor has been loaded and implements TextEditor.
	 */
	public TextEditor getTextEditor() {
		TextEditor te = null;
		if (textBoxEditor != null && textBoxEditor instanceof TextEditor) {
			te = (TextEditor) textBoxEditor;
		}
		return te;
	}
	
	/**
	 * A 3D molecule forces cleanDim to 3. A 2D molecule leaves the current cleanDim unchanged.
	 */
	public void updateControls() {
		
		MolEditor editor = sketchCanvas.getEditor();
        int dim = editor.getMolDim();
        if (dim == 3) {
            setCleanDim(dim);
        }
		
        updateSketcherMenus();
        
        synchronized (getMolPanelLock()) {
	        Molecule pieceMol = editor.getPiece();
	        // When the piece to place is a bond, any selection in the periodic system dialog is
	        // released.
	        if (pieceMol != null && pieceMol.isBond()) {            
	            if (periodicSystemDialog != null) {
	                periodicSystemDialog.releaseAll();
	            }
	        }
        }
		mbuttonfit(); 
	}
	
    /**
     * The canvas clean runs on the calling thread. The scrollbar and button updates in clean0 are
     * always done on the event dispatch thread.
     */
    protected void clean(int clean) {
        sketchCanvas.clean(getCleanDim());
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    clean0();
                }
            });
        } else {
            clean0();
        }
    }

    private void clean0() {
        MolEditor editor = getEditor();
        // The scroll position is kept only for a partial selection. With no selection, or
        // everything selected, the view is repositioned.
        scrlpos = editor.hasSelection() && !editor.isAllSelected();
        setScrollbars(true);
        mbuttonfit();
    }
	
	/**
	 * The editor is given the molecule again only when the superclass reports that bonds were
	 * regenerated.
	 */
	protected boolean regenBonds(int mode) {
	    boolean regenerated = super.regenBonds(mode);
	    if (regenerated) {
	        MolEditor editor = getEditor();
	        editor.edit(0, editor.getMol());
	    }
	    return regenerated;
	}
	
	protected void initCursor() {
        synchronized (getMolPanelLock()) {
	        super.initCursor(this);
	        super.initCursor(applet);
        }
	}
	
	protected void repaintMols() {
		if (sketchCanvas != null) {
			sketchCanvas.repaint();
		}
	}

    /**
     * Whether the editor allows clearing the absolute stereo flag of the
     * stereocenters in the current selection or at the current position.
     */
    public boolean canRemoveAbsChiral() {
        return sketchCanvas.getEditor().canSetAbsStereo(false);
    }

    /**
     * Whether the editor allows setting the absolute stereo flag of the
     * stereocenters in the current selection or at the current position.
     */
    public boolean canSetAbsChiral() {
        return sketchCanvas.getEditor().canSetAbsStereo(true);
    }
    
    /**
     * Setting the current value again does nothing, so no event is fired.
     */
    private void setDetached(boolean detach) {
    	synchronized (getMolPanelLock()) {
	    	if (isDetached() == detach) {
	    		return;
	    	}
	    	this.detached = detach;
	    	setDetached0(detach);
    	}
    }
    
    private void setDetached0(boolean detach) {
    	synchronized (getMolPanelLock()) {
	    	// The old value is always the inverse of the new one; this is valid only because
	    	// setDetached filters out no-op calls.
	    	Boolean oldvalue = new Boolean(!detach);
	    	Boolean newvalue = new Boolean( detach);
	    	changeListeners.firePropertyChange("detachMode", oldvalue, newvalue);
    	}
    }

	public JToolBar getToolbar(String name) {
		return dockPane.getToolBar(name);
	}
	
	public String[] getToolbarIDs() {
		return this.dockPane.getToolBarNames();
	}
	
	public boolean isToolbarVisible(String toolbarID) {
		return dockPane.isToolBarVisible(toolbarID);
	}
	
	public void setToolbarVisible(String toolbarID, boolean visible) {
		if (visible) {
			dockPane.dockToolBar(toolbarID);
		} else {
			dockPane.hideToolBar(toolbarID);
		}
		// The aggregate flag is recounted only when this request disagrees with it. Hiding one of
		// several toolbars recounts and stays true, and showing one while it is already true does
		// nothing.
		if (this.isToolbarVisible() != visible) {
			updateToolbarVisibility();
		}
	}
	
	private void updateToolbarVisibility() {
		boolean oldValue = toolbarVisible;
		toolbarVisible = hasVisibleToolbar();
		changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
	}

	private boolean hasVisibleToolbar() {
		String[] ids = dockPane.getToolBarNames();
		for (int i = 0; i < ids.length; i++) {
			if (dockPane.isToolBarVisible(ids[i])) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isToolbarVisible() {
		return toolbarVisible;
	}
		
	/**
	 * The flag is set before the per-toolbar calls so that each setToolbarVisible(id, visible)
	 * sees the aggregate already equal to the request and skips its own recount; only the single
	 * event below is fired.
	 */
	public void setToolbarVisible(boolean visible) {
		if (visible == isToolbarVisible()) {
			return;
		}
		boolean oldValue = isToolbarVisible();
		toolbarVisible = visible;
		setToolbarVisibleImpl(visible);
		changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
	}
	
	/**
	 * With no dock pane the flag still changes, but no toolbar is touched.
	 */
	private void setToolbarVisibleImpl(boolean visible) {
		
		if (this.dockPane == null) {
			return;
		}

		String toolbarIDs[] = dockPane.getToolBarNames();
		for (int i = 0; i < toolbarIDs.length; i++) {
			setToolbarVisible(toolbarIDs[i], visible);
		}
	}
	
    /**
     * Does nothing inside a viewer (getMVIndex() >= 0) or without an applet. In button mode the
     * applet's content pane is swapped for a MolButton; otherwise the panel is put back.
     */
    private void setButtonmode(boolean bm) {
        synchronized (getMolPanelLock()) {
	        if(getMVIndex()>=0 || applet==null) {
	            return;
	        }
	        if(bm) {
	            Molecule mol=sketchCanvas.getMol();
	            MolButton b=mbutton;
	            Dimension psize=MolButton.paintSize(applet.getContentPane().getSize());
	            // The button is built once. Its requested size is fixed by the content pane size
	            // at first creation.
	            if(b==null) {
	                b=mbutton=new MolButton(null, 1);
	                b.setStyle(2);
	                b.addMouseListener((MouseListener) applet);
	                b.setToolTipText("Click to show/hide sketcher window");
	                b.setBackground(this.getBackground());
	                b.setReqSize(psize);
	            }
	            if (mpainter == null) {
	                createMButtonPainter(mol, psize);
	            }
	            b.setMol(mol);
	            b.setPainter(mpainter);
	            applet.setContentPane(b);
	            
	            // The applet's menu bar is removed unless both menu bar flags are set.
	            if(!hasmenubar || !hasbuttonmenubar) {
	                applet.setJMenuBar(null);
	            }
	            
	            mbuttonfit();
	        } 
	        else {
	            applet.setContentPane(this);
	            applet.requestFocusInWindow();
	        }
	        
	        if(bm) {
                if(hasmenubar) {
                    setMenuBar(applet.getRootPane(), getViewButtonMenuBar());
                    if(mframe != null) {
                        JRootPane r=mframe.getRootPane();
                        this.getDockHandler().setRootPane(r);
                    }
	            }
	        } else {
	            // Leaving button mode hands docking back to the panel's own root pane.
	            this.getDockHandler().setRootPane(rootPane);
	        }
	        applet.validate();
        }
    }
    
    // operation: 0 paste, 2 SMILES copy, 3 cut, 4 copy with format dialog, otherwise default copy
    private void clipboardOp (int operation) {
        synchronized (getMolPanelLock()) {
	        MolEditor econ=getEditor();
	        try {
	        if(operation == 0) {
	            Molecule[] pastemols=new Molecule[1];
	            pastemols[0]=getMClipboardMol();
	            if(pastemols[0]!=null) {
	                Molecule mol = sketchCanvas.getMol();
	                // The paste replaces the sketch only when the canvas has no molecule or it is
	                // empty. A document-backed molecule is judged by the editor's emptiness,
	                // because the molecule may not reflect it.
	                boolean repl=true;
	                if (mol != null) {
	                    boolean dim = (mol.getDocument() != null) ?
	                        econ.isEmpty() :
	                        mol.isEmpty();
	                    if (!dim) {
	                        repl = false;
	                    }
	                }
	                
	                int mmode=(repl ? 0 : 131073);
	                // Color sets are carried over only when replacing and both molecules have
	                // documents, so the pasted document keeps the current set colors.
	                if (pastemols[0].getDocument() != null && mol != null && mol.getDocument() != null && repl) {
	                    MDocument document = pastemols[0].getDocument();
	                    ColorSetUtil.mergeSets(document, mol.getDocument());
	                    document.cloneSets(mol.getDocument());
	                }
	                prepareMol(pastemols[0]);
	                molLoaded(pastemols, mmode);
	                sketchCanvas.getEditor().setDocumentEdited();
	            } 
	        } 
	        else {
	            Molecule piecemol = econ.getMolSelection();
	            MolPainter mpainter = econ.getPainter();
	            // The selection is transformed with the painter's transform before export.
	            piecemol.transform(mpainter.getRTransformRef());
	            String format = "default";
	            if (operation == 2)
	                format = "smiles";
	            else if (operation == 4)
	                format = "dialog";
	            setMClipboardMol(piecemol.getDocument(), mpainter, format);
	            // Cut copies first and deletes the selection afterwards, so the clipboard always
	            // gets the selection before removal.
	            if (operation == 3) // Cut
	                sketchCanvas.delSel();
	            sketchCanvas.reset();
	            mbuttonfit();
	        }
	        } catch (SecurityException e) {
	            e.printStackTrace ();
	            getErrorDisplay().firewallError (e, null);
	        }
        }
    }
    
    /**
     * Created lazily, and never on a 1.1 runtime, where this returns null.
     */
    private DnD getDnD() {
        synchronized (getMolPanelLock()) {
	        if (sketchDnD == null && !System.getProperty("java.version").startsWith("1.1")) {
	            sketchDnD = new DnD("sketch.swing.SketchDnD", sketchCanvas, this, this, 3, "ACTION_COPY | ACTION_MOVE", getDebug());
	        }
	        return sketchDnD;
        }
    }
    
	public SketchCanvas getCanvas() {
		return sketchCanvas;
	}
	
	public MolEditor getEditor() {
		return sketchCanvas.getEditor();
	}
	
   private void startLoadingAbbreviations () {
        synchronized (getMolPanelLock()) {
	        if (abbrevGroupsFile != null) {
	            startLoader (abbrevGroupsFile, null, 66048L, false);
	        };
        }
  }
    
    /**
     * When a Marvin menu bar is present, it is updated in place. Otherwise the bar is set only if
     * it differs, and listeners, layout and colors are refreshed only on a change.
     */
    private void setMenuBar(JRootPane rootPane, JMenuBar menuBar) {
        if(rootPane == null || !hasmenubar) {
            return;
        }
        boolean changed = false;
        if (getMarvinMenuBar(rootPane) != null) {
            changed = updateMarvinMenuBar(rootPane, menuBar);
        }
        else if (rootPane.getJMenuBar() != menuBar) {
            rootPane.setJMenuBar (menuBar);
            changed = true;
        }
        if(changed) {
        	fireMenuBarChanged(menuBar);
            rootPane.validate ();
            Color back = getBackground();
            Color fore = getForeground();
            if(menuBar != null) {
                setColors(menuBar, back, fore);
                menuBar.repaint();
            }
        }        
    }
    
    /**
     * Fires the event to inform external listeners about the menu bar update.
     * @param menuBar the current menu bar
     */
    protected void fireMenuBarChanged(JMenuBar menuBar) {
        for (int i = 0; i < menuBarChangeListeners.size(); i++) {
            ((MenuBarChangeListener) menuBarChangeListeners.elementAt(i)).menuBarChanged(menuBar);
        }
    }
    
    /**
	 *
	 * The JMenuBar, it is built only if both hasmenubar and hasbuttonmenubar are true.
	 *
	 */
	 protected JMenuBar getViewButtonMenuBar() {
		// Built once and cached; it stays null unless both menu bar flags are set.
		if(hasmenubar && hasbuttonmenubar && viewButtonMenuBar == null) {
			viewButtonMenuBar = createViewButtonMenuBar();
		}
		return viewButtonMenuBar;
	 }
	 
	 protected JMenuBar createViewButtonMenuBar() {
	    JMenuBar jmb = guiModule.getViewButtonMenuBar();

	    return jmb;
	 }
    
    public void makeHelpMenu ( Container ms, boolean rels, Object res ) {
        guiModule.populateHelpMenu ( ms );
    }
   
    /**
     * Docking is only possible in the JMSketch applets, and only when the applet is at least
     * 400x300.
     */
    private boolean canDockWindowSketcher() {
        if (applet != null && isInJMSketch()) {
            Dimension size = applet.getSize();
            return size.width >= 400 && size.height >= 300;
        }
        return false;
    }
      
    private boolean isInJMSketch() {
        return (applet != null && (applet.getClass().getName().equals("beldetia.marvin.applet.JMSketch") || applet.getClass().getName().equals("beldetia.marvin.applet.JMSketchLaunch")));
    }
    
    
	/**
	 * Uses its own MolPainterCommon seeded with the current display options, so later option
	 * changes on the button painter do not reach the main painter.
	 */
	private void createMButtonPainter(Molecule mol, Dimension psize) {
		MolPainterCommon painterCommon = new MolPainterCommon();
		painterCommon.setDispopts(this.painterCommon.getDispopts());
		MolPainter painter = new MolPainter(painterCommon);
		painter.setAtomSize(getUserSettings().getAtomSize());
		if (mol != null) {
			painter.setBoundsFor(mol, false, false);
		}
		if (psize != null) {
			painter.setScreen(psize);
			painter.setScale(painter.maxScale(psize));
		}
		mpainter = painter;
	}
    
    /**
     * The scale is the smaller of the width and height ratios times 1.54. With a 600x400 screen
     * and a 300x100 molecule, the ratios are 2 and 4, so the scale is 2 * 1.54 = 3.08.
     */
    private void setMaxScale(Dimension screensize, Dimension molsize ) {
        double hfac = (double)screensize.width/(double)molsize.width;
        double vfac = (double)screensize.height/(double)molsize.height;
        if( hfac > vfac ) 
            hfac = vfac;
        setScale( hfac*1.54 );
        
    }
    
    /**
     * Fits the sketch to the canvas. The button painter is created here if missing, so button mode
     * later reuses it with these display options.
     */
    public void autoScale() {
        if(mpainter == null) {
            createMButtonPainter(null, null);
            MolPainterCommon common = mpainter.getCommon ();
            if (!common.isAtomSymbolsVisible3D ()) {
                common.setDispopts(common.getDispopts () | 0x400);
            }
            common.setImplicitH ("all");
        }
        Molecule mol = sketchCanvas.getMol();
        Dimension size = sketchCanvas.getSize(); 
        // The scrollbar extent is subtracted only when the canvas has a nonzero area, so an
        // unrealized canvas keeps its zero size.
        if (size.width * size.height > 0) {
            size.width  -= getScrollbarExt();
            size.height -= getScrollbarExt();
        }
        MolEditor editor = this.getEditor();
        if (mol == null) {
            return;
        }
        
        if (mol.getGraphUnion().getAtomCount() > 0) {
            mpainter.setBoundsFor(mol, false, true);
            if(editor.isMultipageEnabled()) {
                setMaxScale(size, mpainter.calcMolMultipageBoundingRectangle(editor.getDocument()));
            }
            else {
                double sc = mpainter.maxScale(size);
                // A maxScale of 0 means no upper limit; a positive value caps the fitted scale.
                if(maxScale > 0 && sc > maxScale) {
                    sc = maxScale;
                }
                setScale(sc);
            }
        } 
        else {
            if(editor.isMultipageEnabled()) {
                setMaxScale(size, mpainter.calcMolMultipageRectangle(editor.getDocument()));
            }
        }
        scrlpos = false;
        setScrollbars(true);
    }
    
    public void updateConformerGrinvCC(Molecule mol) {
    	calcConformersUpdateGrinvCC(mol);
    }
}
