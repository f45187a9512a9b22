/*
 * Viewer variant that puts MarvinSpace in its own top-level frame. Each getMSpaceFrame call builds
 * a fresh MSpaceEasy engine and frame, then adds the canvas, selection panel, menu bar, toolbar
 * and popup. It sizes the engine to 800x600 and packs the frame. The frame's dispose clears the
 * scene and detaches the sketch panel listener.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;

import java.awt.Window;
import java.net.URL;

import javax.swing.JFrame;

public class MSpaceFrameViewer extends MSpaceViewerBase {

	JFrame frame = null;

	public MSpaceFrameViewer(boolean install, URL codebase) {
		super(install, codebase);
		title = "MarvinSpace";
	}

	public MSpaceFrameViewer(boolean install, URL codebase, boolean verbose) {
		super(install, codebase, verbose);
		title = "MarvinSpace";
	}

	/**
	 * Handles the getMSpaceFrame command itself and returns any exception as the result, so
	 * callers must check the type of what comes back. Other commands go to the base class.
	 */
	protected Object get(String cmd, Object param) {
    	if(cmd.equals("getMSpaceFrame")) {
    		try {
	            return getMSpaceFrame(param);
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
		return getMSpaceFrame(param);
	}

    public JFrame getMSpaceFrame(Object param) throws Exception {
        // The engine and frame fields are replaced on every call.
        mspace = new MSpaceEasy(install, verbose, codebase);
        createFrame();
        frame.setTitle(title);
        mspace.addCanvas(frame.getContentPane());
        mspace.addSelectionPanelAndProgressBar(frame);
        mspace.addMenuBar(frame);
        mspace.addToolBar(frame);
        mspace.addPopupMenu();
		mspace.setSize(800,600);
        createListener();
        mspace.refresh();
        frame.pack();
        return frame;
    }
    
    private JFrame createFrame() {
    	frame = new MSpaceFrame() {
			public void dispose() {
				mspace.getGraphicScene().removeAllComponents();
	    		if(sketchPanel != null){
	            	sketchPanel.removePropertyChangeListener(pcl);
	            	sketchPanel = null;
	            }
	    		super.dispose();
			}
		};
		return frame;
    }
}
