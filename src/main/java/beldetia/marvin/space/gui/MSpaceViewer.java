/*
 * Viewer variant that hosts MarvinSpace in a JDialog inside another window. getMSpaceDialog builds
 * a fresh MSpaceEasy engine and creates a dialog owned by the nearest Dialog or Frame above the
 * given component. It adds only the canvas and supplies a reduced popup menu instead of the full
 * menu bar and toolbar. Menu actions forward named events to the graphic scene and refresh the
 * view. The dialog's dispose clears the scene and detaches the sketch panel listener.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

public class MSpaceViewer extends MSpaceViewerBase {

	JDialog dialog = null;

	public MSpaceViewer(boolean install, URL codebase) {
		super(install, codebase);
		title = "MarvinSpace Viewer";
    }

	public MSpaceViewer(boolean install, URL codebase, boolean verbose) {
		super(install, codebase, verbose);
		title = "MarvinSpace Viewer";
    }
	
	/**
	 * Answers the getMSpaceDialog command and returns any exception as the value, including a
	 * ClassCastException when the parameter is not a Component. Other commands fall through to the
	 * base class.
	 */
	protected Object get(String cmd, Object param) {
    	if(cmd.equals("getMSpaceDialog")) {
    		try {
    			return getMSpaceDialog(param);
    		}
    		catch (Exception ex) {
    			return ex;
    		}
    	}
    	else
    		return super.get(cmd, param);
	}

	protected boolean set(String cmd, Object param) {
    	return super.set(cmd, param);
	}

	public Window getMSpaceViewer(Object param) throws Exception{
		return getMSpaceDialog(param);
	}
	
	/**
	 * The dialog has to exist before the canvas is added to its content pane. The engine and
	 * dialog fields are both replaced on every call.
	 */
	public JDialog getMSpaceDialog(Object param) throws Exception {
        mspace = new MSpaceEasy(install, verbose, codebase);
        
        createDialog ((Component)param);
        dialog.setTitle(title);
        mspace.addCanvas(dialog.getContentPane());

		mspace.setSize(800,600);
        createListener();
        createMSpacePopupMenu();
        mspace.refresh();
        dialog.pack();
        return dialog;
    }

    private void createMSpacePopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        // Heavyweight popup windows stay visible over heavyweight components, where lightweight
        // ones would be painted underneath. Each submenu below sets the same.
        popupMenu.setLightWeightPopupEnabled(false);

        JMenuItem miBestFit = new JMenuItem("Best fit");
        // resetAll is the command the engine callback receives when Best fit is chosen.
        miBestFit.setActionCommand("resetAll");
        JMenuItem miAbout = new JMenuItem("About MarvinSpace Light");

        popupMenu.add(miBestFit);

        miBestFit.addActionListener (new java.awt.event.ActionListener() {

            public void actionPerformed (java.awt.event.ActionEvent aEvent) {
                mspace.callback(aEvent.getActionCommand(), null);
            }

        });

        GuiFactory guiFactory = new GuiFactory();

        //Display type menu
        JMenu menu = new JMenu("Draw Type");
        menu.getPopupMenu().setLightWeightPopupEnabled(false);
        String[] groups = new String[] {"Wire","Ball","Stick","Ball and Wire",
                                        "Ball and Stick","Spacefill"};
        ArrayList menuItems = new ArrayList();
        // Relies on the factory filling menuItems in the same order as groups, so index 4,
        // selected just after this, is Ball and Stick. Each choice sends its command to the scene
        // as the ligand draw type.
        JMenu dtMenu = guiFactory.getRadioButtonMenu ("Draw Type", groups, menuItems,
            new ActionListener() {
                public void actionPerformed (ActionEvent e) {
                    mspace.getGraphicScene().processEvent ("Ligand.DrawType", e.getActionCommand());
                    mspace.refresh ();
                }
            });
        ((JRadioButtonMenuItem)menuItems.get(4)).setSelected(true);

        //Hydrogens
        JCheckBoxMenuItem chHyd = new JCheckBoxMenuItem("Hydrogens",false);
        chHyd.addActionListener(new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                 // The checkbox state is sent as the string true or false.
                 mspace.getGraphicScene().processEvent("Ligand.Hydrogens",""+(((JCheckBoxMenuItem)e.getSource()).getState())  );
            }
        });

        dtMenu.add(chHyd);
        popupMenu.add(dtMenu);

        //Quality menu
        JMenu qMenu = new JMenu("Quality");
        qMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        JRadioButtonMenuItem mItemHigh = new JRadioButtonMenuItem("High");
        mItemHigh.setActionCommand("High");

        JRadioButtonMenuItem mItemMedium = new JRadioButtonMenuItem("Medium");
        mItemMedium.setSelected (true);
        mItemMedium.setActionCommand ("Medium");

        JRadioButtonMenuItem mItemLow = new JRadioButtonMenuItem("Low");
        mItemLow.setActionCommand ("Low");

        // The button group keeps a single quality selected, starting from Medium. One shared
        // listener forwards the chosen command to the scene.
        ButtonGroup qualityButtonGroup = new ButtonGroup();
        qualityButtonGroup.add(mItemHigh);
        qualityButtonGroup.add(mItemMedium);
        qualityButtonGroup.add(mItemLow);
        qMenu.add(mItemHigh);
        qMenu.add(mItemMedium);
        qMenu.add(mItemLow);

        ActionListener qualityListener  = new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                 mspace.getGraphicScene().processEvent ("Quality", e.getActionCommand());
                 mspace.refresh();
            }
        };

        mItemHigh.addActionListener (qualityListener);
        mItemMedium.addActionListener (qualityListener);
        mItemLow.addActionListener (qualityListener);
        popupMenu.add(qMenu);

        // Starts from the inherited autoClean flag and writes the new state back on each toggle.
        // The variable is final so the listener can read it.
        final JCheckBoxMenuItem cbClean = new JCheckBoxMenuItem("Auto Clean3D", autoClean);
        cbClean.addActionListener (new java.awt.event.ActionListener() {

            public void actionPerformed (java.awt.event.ActionEvent aEvent) {
                autoClean = cbClean.getState();
            }

        });
        popupMenu.addSeparator();
        popupMenu.add(cbClean);
        // The finished menu is handed to the engine through its callback rather than attached
        // here.
        mspace.callback ("addPopupMenu", popupMenu);
    }

    /**
     * The owner search tries an enclosing Dialog first, then a Frame. A null or parentless
     * component gives an unowned dialog. All three variants override dispose the same way: they
     * clear the scene and drop the sketch panel listener before the normal disposal.
     */
    private JDialog createDialog(Component param) {
    	Dialog oDialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, param);
		if(oDialog != null)
			dialog = new JDialog(oDialog) {
				public void dispose() {
					mspace.getGraphicScene().removeAllComponents();
					if(sketchPanel != null){
		            	sketchPanel.removePropertyChangeListener(pcl);
		            	sketchPanel = null;
		            }
					super.dispose();
				}
			};
		else {
			Frame oFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, param);
			if(oFrame != null)
				dialog = new JDialog(oFrame) {
					public void dispose() {
						mspace.getGraphicScene().removeAllComponents();
						if(sketchPanel != null){
			            	sketchPanel.removePropertyChangeListener(pcl);
			            	sketchPanel = null;
			            }
			    		super.dispose();
					}
				};
	    	else {
		    	dialog = new JDialog() {
					public void dispose() {
						mspace.getGraphicScene().removeAllComponents();
						if(sketchPanel != null){
			            	sketchPanel.removePropertyChangeListener(pcl);
			            	sketchPanel = null;
			            }
			    		super.dispose();
					}
				};
	    	}
		}
        return dialog;
    }

}
