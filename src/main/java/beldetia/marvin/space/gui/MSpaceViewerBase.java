/*
 * Displays a molecule viewer and routes string-named callbacks: names starting with "get" go to
 * get, names starting with "set" go to set, and set names that set does not handle, plus names
 * with neither prefix, are forwarded to the mspace scene. createListener builds the listener that
 * setSketchPanel registers, so createListener must run before setSketchPanel. The subclass must
 * assign mspace before a callback is forwarded or the listener fires. Each "mol" property change
 * from the sketch panel replaces the scene contents with that panel's molecule.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.util.CallbackIface;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.SwingUtilities;

public abstract class MSpaceViewerBase implements CallbackIface {
	protected MSpaceViewerBase() {
		super();
	}

	protected MSpaceViewerBase(boolean install, URL codebase) {
		this.install = install;
		this.codebase = codebase;
	}

	protected MSpaceViewerBase(boolean install, URL codebase, boolean verbose) {
		this.install = install;
		this.codebase = codebase;
		this.verbose = verbose;
	}

	protected abstract Window getMSpaceViewer(Object ifc)
			throws Exception;

	public String getTitle( ) {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSketchPanel(SketchPanel p) {
		sketchPanel = p;
		sketchPanel.addPropertyChangeListener(pcl);
	}

	/**
	 * Returns the value of a recognised getter, or null in every other case.
	 */
	public Object callback(String name, Object state) {
		boolean handled = false;
		Object out;
		if (name.startsWith("get")) {
			if ((out = get(name, state)) != null) {
				return out;
			} else {
				handled = true;
			}
		} else if (name.startsWith("set")) {
			// set returns false for unknown names, which sends them on to mspace.callback below.
			handled = set(name, state);
		}
		if (!handled) {
			mspace.callback(name, state);
		}
		return null;
	}

	/**
	 * Exceptions from getMSpaceViewer are returned as the result object rather than thrown, so
	 * callers must check the type of what they get back.
	 */
	protected Object get(String name, Object out) {
		if (name.equals("getMSpaceViewer")) {
			try {
				return getMSpaceViewer(out);
			} catch (Exception e) {
				return e;
			}
		} else if (name.equals("getTitle")) {
			return getTitle();
		}
		return null;
	}

	/**
	 * The state is cast without a check, so a value of the wrong type throws ClassCastException.
	 */
	protected boolean set(String name, Object state) {
		boolean handled = false;
		if (name.equals("setTitle")) {
			setTitle((String) state);
			handled = true;
		} else if (name.equals("setSketchPanel")) {
			setSketchPanel((SketchPanel) state);
			handled = true;
		}
		return handled;
	}

	protected void createListener() {
		// Reloads the sketch panel's molecule into the scene whenever it changes
		pcl = new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent evt) {
				if (evt.getPropertyName().equalsIgnoreCase("mol")) {
					// The scene update is deferred to the Swing event thread, whichever thread
					// fired the property change.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							mspace.getGraphicScene().removeAllComponents();
							try {
								// autoClean picks addMolecule; otherwise addMoleculeWithoutChange
								// is used with false as its second argument.
								if (autoClean) {
									mspace
											.addMolecule(sketchPanel
													.getMol()
													.cloneMolecule());
								} else {
									mspace
											.addMoleculeWithoutChange(
													sketchPanel
															.getMol()
															.cloneMolecule(),
													false);
								}
							} catch (Throwable thr) {
								// Failures go to the scene's error handler, and refresh below
								// still runs, so the cleared scene is redrawn.
								mspace.getEventHandler().handleMyErrors(thr,
										"Error passing molecule");
							}
							mspace.refresh();
						}
					});
				}
			}
		};
	}

	String title;

	/**
	 * Both flags default to false unless a constructor sets them.
	 */
	boolean install, verbose = false;

	URL codebase;

	protected SketchPanel sketchPanel = null;

	protected PropertyChangeListener pcl = null;

	protected MSpaceEasy mspace;

	protected boolean autoClean = true;
}
