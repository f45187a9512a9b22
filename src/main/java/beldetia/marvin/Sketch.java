package beldetia.marvin;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.util.Environment;
import beldetia.marvin.version.VersionInfo;

/**
 * The sketcher, the molecule editor application: a sketch pane in a window
 * for each file named on the command line (one empty window if none). The
 * program ends when the last window is closed.
 */
public class Sketch extends JFrame {

    private static final long serialVersionUID = 6431961745212380853L;

    private static final List<Sketch> windows = new ArrayList<Sketch>();

    private final MSketchPane sketchPane;

    public Sketch() {
        setTitle("Sketcher " + VersionInfo.MARVIN_VERSION);
        sketchPane = new MSketchPane();
        getContentPane().add(sketchPane);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        windows.add(this);
    }

    /**
     * Closes the window unless the user cancels; the program ends with the
     * last window.
     */
    private void close() {
        if (sketchPane.isExitCanceled()) {
            return;
        }
        sketchPane.exit();
        setVisible(false);
        dispose();
        windows.remove(this);
        if (windows.isEmpty()) {
            System.exit(0);
        }
    }

    public static void main(final String[] args) {
        Environment.installPlasticLookAndFeel(false);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                int n = Math.max(args.length, 1);
                for (int i = 0; i < n; i++) {
                    Sketch w = new Sketch();
                    w.pack();
                    w.setLocation(30 * i, 30 * i);
                    w.setVisible(true);
                    if (i < args.length) {
                        w.sketchPane.setMol(new File(args[i]), null);
                        w.setTitle(args[i] + " - Sketcher " + VersionInfo.MARVIN_VERSION);
                    }
                }
            }
        });
    }
}
