/*
 * Shows a ViewPanel in a dialog. The dialog is configured entirely through string-keyed callback
 * calls: the panel, title, select button, parent, source cell, size and document source come
 * first, then "build" and "show". build returns at once if no ViewPanel has been set. For views
 * that are not animated, build also creates a TableSupport, sets its options and starts it on the
 * document source. The optional select button loads the chosen record off the event thread, then
 * hands a transformed copy of its primary molecule to the parent panel and closes the dialog.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.TableSupportCreator;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public class MolsFrame extends JDialog implements ActionListener, WindowListener, CallbackIface {
    
    private ViewPanel vpan = null;
    private MolPanel parent = null;
    /**
     * Square cell size; setSize writes both sides, and build passes it to the table support.
     */
    private Dimension size = new Dimension(200, 200);
    /**
     * Index of the parent's cell that receives the selected molecule.
     */
    private int icell = 0;
    private String labelSelectButton = null;
    private MDocSource docSource;
    private TableSupport ts = null;
    private int cellCount = 0;
    
	private final Action printAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			print();
		}
	};
	
	/**
	 * Routes the menu close action through the same teardown as closing the window.
	 */
	private final Action closeAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			windowClosing(null);
		}
	};
    
    public MolsFrame() {
        super();
    }

    public MolsFrame(Dialog parent) {
        super(parent);
    }

    public MolsFrame(Frame parent) {
        super(parent);
    }

    public void build() {
        if (vpan == null) {
            return;
        }
            
        vpan.setDetachable(true);

        initActions();
        JMenuBar mb = new JMenuBar();
        JMenu m;
        
        setJMenuBar(mb);
        
       	m = BasicActions.createFileMenu();
        vpan.makeRecentFileListMenu(m);
        
		// Animation mode is decided from cell 0 only, and it controls which menus and table
		// support are set up below.
		boolean animation = vpan.isAnimated(0);
        
        
		// TableSupport is only created for non-animated views
		if (!animation) {
			ts = TableSupportCreator.create(vpan);
			TableOptions to = ts.getTableOptions();
			
			// Any change to the table options queues a table refresh.
			to.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					ts.enqueueUpdate();
				}
			});
			to.setViewHandlerType(1);
			to.setStartAt(1);
			to.setMaxCols(vpan.getColumnCount());
			// Example: with 10 rows and 3 visible rows, at most 3 rows are allowed.
			to.setMaxRows(Math.min(vpan.getRowCount0(), vpan.getVisibleRows()));
			to.setSingleCellLabelShown(true); 
			to.initFields();
			vpan.makeSaveAsMenu(m, false, null);
			vpan.getCommonActions().getSaveImageAction().addTo(m, 0);
		}
        m.add(new ActionMenuItem(printAction));
        m.add(new ActionMenuItem(closeAction));
        mb.add(m);
        
		m = BasicActions.createEditMenu(true);
		vpan.makeEditMenu(m, false, null);
		
		mb.add(m);
        
        m = BasicActions.createViewMenu(); 
        JMenu transformMenu = vpan.createTransformMenu(false);
        m.add(transformMenu);
        vpan.addTransformViewMenuItems(transformMenu, false, null);
        vpan.addAnimationMenu(m, false, -1, null);
        m.addSeparator();
        vpan.addViewSubmenus(m, false);
        
        mb.add(m);

        if (!animation) {
            m = SwingUtil.createMenu(BasicActions.RESOURCES, "table");
            ts.makeTableMenu(m);
            mb.add(m);
			m = BasicActions.createStructureMenu(true);
			vpan.makeStructureMenu(m, false, null);
			mb.add(m);
			vpan.addToolsMenu(mb, null);
		}
		vpan.addHelpMenu(mb, false, null);
        

    		// Closing from the window frame only reaches windowClosing through this listener, so
    		// teardown always goes through that method.
    		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(vpan, BorderLayout.CENTER);
        // The select button exists only when setSelectButton supplied a label before build.
        if (labelSelectButton != null) {
            JButton abutton = new JButton(labelSelectButton);
            getContentPane().add(abutton, BorderLayout.SOUTH);
            abutton.addActionListener(this);
            abutton.setFocusable(false);
        }
        if (!animation) {
			// The cell size must be set before start, which reads from docSource.
			ts.setCellSize(size); 
			ts.start(docSource, "unknown");
		}
		pack();
    }

	private void initActions() {
		SwingUtil.initAction(printAction, BasicActions.RESOURCES, "print", SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
		SwingUtil.initAction(closeAction, BasicActions.RESOURCES, "close", SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
	}

    private void print() {
	    vpan.print();
    }
    
    public void actionPerformed(ActionEvent e) { // select button pressed
        if (parent != null) {
            int vci = vpan.getSelectedCellIndex();
            // Falls back to the visible selection when no cell is selected (-1).
            if (vci == -1) {
                vci = vpan.getVisibleSelectedCellIndex();
            }
            // Rejects both "no selection" and an index past the last cell.
            if (vci <= -1 || vci >= vpan.getCellCount()) {
                JOptionPane.showMessageDialog (this, "No molecule selected.", "Warning", JOptionPane.WARNING_MESSAGE);
                return;
            } 
            final int fvci = vci;
	        // The record is read on the table support's scheduler, keyed by the cell index. Swing
	        // state is then changed only through EventQueue.invokeLater.
	        ts.scheduler.invokeLater(new Runnable() {
	        	public void run() {
					MDocStorage storage = ts.getDocStorage();
					final MDocument doc;
					try {
						doc = storage.getMainDoc(fvci);
					} catch (MDocStorage.RecordUnavailableException ex) {
						vpan.getErrorDisplay().error("Record " + fvci + " not available", ex);
						return;
					} catch (IOException ex) {
						vpan.getErrorDisplay().error("Cannot read record " + fvci, ex);
						return;
					}
					// Works on a copy so the stored document is not transformed. The copy is
					// transformed with the record painter's getRTransform result.
					final MDocument mdoc = doc.cloneDocument();
					final Molecule mol = mdoc.getPrimaryMolecule();
	    	        MolPainter pain = storage.getMolPainter(fvci, null);
					mdoc.transform(pain.getRTransform());
					EventQueue.invokeLater(new Runnable() {
		            	public void run() {
				            // Writes the molecule into the parent's cell chosen by setSourceCell,
				            // then closes this dialog.
				            parent.updateMol(icell, mol);
				            parent.updateConformerGrinvCC(mol);
				            windowClosing(null);
		            	}
					});
		        }}, fvci);

        }
    }
     
    /**
     * Unknown names are ignored, and every branch returns null. The casts throw if an argument has
     * the wrong type.
     */
    public Object callback(String fname, Object arg) {
        if (fname.equals("setViewPanel")) {
            vpan = (ViewPanel)arg;
        }
        else if (fname.equals("setTitle")) {
            setTitle((String)arg);
        }
        else if (fname.equals("setSelectButton")) {
            labelSelectButton = (String)arg;
        }
        else if (fname.equals("setParent")) {
            parent = (MolPanel)arg;      
        }
        else if (fname.equals("setSourceCell")) {
            icell = ((Integer)arg).intValue();          
        }
        else if (fname.equals("setSize")) {
            size.width = size.height = ((Integer)arg).intValue();          
        } 
        else if (fname.equals("setDocSource")) {
            docSource = (MDocSource)arg;
        } else if (fname.equals("build")) {
            build();
        }
        else if (fname.equals("show")) {
            // With a parent, showing the dialog is delegated to it.
            if (parent != null) {
				parent.showWindow(this);
            }
            else {
				setVisible(true);
			}
        }
        return null;
    }

    public void windowOpened(WindowEvent we) {
    }
    /**
     * Also called with a null event by the close action and after a selection. It stops the view
     * panel before hiding, emptying and disposing the dialog.
     */
    public synchronized void windowClosing(WindowEvent e) {
		vpan.exit();
		setVisible(false);
	    getContentPane().removeAll();
	    dispose();
    }
    public void windowClosed(WindowEvent we) {
    }
    public void windowIconified(WindowEvent we) {
    }
    public void windowDeiconified(WindowEvent we) {
    }
    public void windowActivated(WindowEvent we) {
    }
    public void windowDeactivated(WindowEvent we) {
    }
}
