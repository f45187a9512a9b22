/*
 * Top-level JFrame that hosts MarvinSpace windows as their parent panel. It shows, hides and
 * disposes the windows passed to it, and reports the fixed program name and the shared Marvin
 * version string.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.version.VersionInfo;

import java.awt.Window;

import javax.swing.JFrame;

public class MSpaceFrame extends JFrame implements ParentPanelIface {
    public static final String version = VersionInfo.MARVIN_VERSION;
    public static final String programName = "MarvinSpace";
    
    public void showWindow (Window w) {
        w.setVisible (true);
    }
    
    public void hideWindow (Window w) {
        w.setVisible (false);
    }
    
    public void unregWindow (Window w) {
        w.dispose ();
    }
    
    public String getProgName () {
        return programName;
    }
    
    public String getVersion () {
        return version;
    }
}
