/*
 * Keeps one SketchPanel editor per view cell index, opened on demand from a view panel and driven
 * entirely by string commands to callback. "init" must come first, as it sets the panel and
 * creates the map; "destroy" exits every editor and drops the map. Changes to the map are made
 * under its lock. Opening and removal are reported as property change events tagged "sketchInView"
 * plus the index.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MViewSketch implements CallbackIface {
    private ViewPanel mvpan = null;
    /**
     * Maps an Integer cell index to its SketchPanel; an entry stays until "remove" or "destroy".
     */
    private HashMap mspanels = null;


    public MViewSketch() {
    }


    public Object callback(String cmd, Object arg) {
        if (cmd.equals("init")) {
            mvpan = (ViewPanel) arg;
            mspanels = new HashMap();
        } else if (cmd.equals("show")) {
            int index = ((Integer) arg).intValue();
            // An animated cell is first passed -index-1 as a string, e.g. index 2 gives "-3".
            if (mvpan.isAnimated(index)) {
                mvpan.animate("" + (-index-1));
            }
            mvpan.setWinmode(0, index);
            SketchPanel msp;
            // An editor is built and framed only on the first show for an index; later shows reuse
            // it but reset its molecule source, history, controls, clean dimension and scrollbars.
            synchronized (mspanels) {
                msp = (SketchPanel) mspanels.get(new Integer(index));
                if (msp == null) {
                    msp = new SketchPanel(mvpan, 2,
                            index, null, null);
                    mspanels.put(new Integer(index), msp);
                    msp.setProperties(mvpan.getProperties());
                    msp.makeMyFrame();
                    msp.init();
                }
                msp.setMoleculeProvider(mvpan.getSketchMoleculeProvider());
                msp.clearHistory();
                msp.getEditor().historize();
                msp.updateControls();
                msp.setCleanDim(mvpan.getCleanDim());
                msp.setScrollbars();
                msp.startstop(false);
            }
            mvpan.firePropertyChangeEvent("windowOpened",
                    null, "sketchInView" + Integer.toString(index));
        } else if (cmd.equals("isOpened")) {
            Integer index = (Integer) arg;
            return mspanels.get(index) != null ? Boolean.TRUE : Boolean.FALSE;
        } else if (cmd.equals("close")) {
            Integer index = (Integer) arg;
            SketchPanel msp = (SketchPanel) mspanels.get(index);
            // "close" only turns the editor's window mode off; the entry remains, so a later show
            // reuses it until "remove" drops it.
            if (msp != null) {
                msp.setWinmode(false);
            }
        } else if (cmd.equals("remove")) {
            Integer index = (Integer) arg;
            SketchPanel msp = (SketchPanel) mspanels.get(index);
            synchronized (mspanels) {
                mspanels.remove(index);
            }
            mvpan.firePropertyChangeEvent("windowClosing",
                    null, "sketchInView" + index.toString());
        } else if (cmd.equals("setStopped")) {
            // "setStopped" passes the same flag to startstop on every editor in the map.
            boolean stop = ((Boolean) arg).booleanValue();
            synchronized (mspanels) {
                for (Iterator it = mspanels.entrySet().iterator();
                     it.hasNext();) {
                    ((SketchPanel) ((Map.Entry) it.next())
                                             .getValue()).startstop(stop);
                }
            }
        } else if (cmd.equals("destroy")) {
            synchronized (mspanels) {
                for (Iterator it = mspanels.entrySet().iterator();
                     it.hasNext();) {
                    ((SketchPanel) ((Map.Entry) it.next())
                                             .getValue()).exit();
                }
                mspanels.clear();
                mspanels = null;
            }
        }
        return null;
    }
}
