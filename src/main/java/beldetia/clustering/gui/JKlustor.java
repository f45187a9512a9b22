/*
 * Builds the Swing window of the clustering tool around an importer object that does the work.
 * File > Open passes a chosen path to the importer, and the Clustering menu items call the
 * importer's clustering steps. The importer reports back through setLibMCS, setGraph and
 * handleError. Whether libMCS and graph are null decides which menu actions do anything. The
 * options dialog and the viewer's progress panel are handed to the importer before any menu
 * exists, so the importer has both from the first import. main builds the frame on the event
 * thread and imports the file named by the first argument, if there is one.
 */
package beldetia.clustering.gui;

import beldetia.clustering.JKlustorImport;
import beldetia.clustering.LibraryMCS;
import beldetia.clustering.MGraph;
import beldetia.clustering.gui.component.ClusterViewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The Library MCS clustering tool: structures are imported from a file, clustered by maximum
 * common substructures, and the cluster hierarchy is shown in a {@link ClusterViewer}.
 */
public class JKlustor {

    /**
     * Owner of the options dialog, the file chooser and the error dialogs; Exit and the window
     * close button dispose of it.
     */
    private final JFrame frame;
    private final ClusterViewer clusterViewer = new ClusterViewer();
    private final JKlustorImport importer;
    private final JKlustorOptionsDialog optionsDialog;
    /**
     * Both stay null until the importer calls setLibMCS and setGraph. The menu actions test them,
     * so Cluster, Add One Level and Reset do nothing before an import.
     */
    private LibraryMCS libMCS = null;
    private MGraph graph = null;

    /**
     * Builds the tool in the frame: its menus and the cluster viewer.
     */
    public JKlustor(JFrame frame) {
        this.frame = frame;
        // The importer is given this tool, the options dialog and the progress panel here, before
        // any menu item or main can start an import.
        importer = new JKlustorImport(this);
        optionsDialog = new JKlustorOptionsDialog(frame);
        importer.setOptionsDialog(optionsDialog);
        importer.setProgressPanel(clusterViewer.getProgressPanel());

        JMenuBar mb = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(item("Open...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File f = chooseFile();
                if (f != null) {
                    try {
                        importer.importStructures(f.getPath());
                    } catch (Exception ex) {
                        handleError(ex);
                    }
                }
            }
        }));
        file.add(item("Exit", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JKlustor.this.frame.dispose();
            }
        }));
        JMenu clus = new JMenu("Clustering");
        clus.add(item("Options...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                optionsDialog.setLocationRelativeTo(JKlustor.this.frame);
                optionsDialog.setVisible(true);
            }
        }));
        clus.add(item("Cluster", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cluster needs imported structures. It resets first only when a hierarchy is
                // already shown.
                if (libMCS != null) {
                    if (graph != null) {
                        // a new clustering starts again from the structures, not from the levels shown
                        importer.resetLibMCS();
                    }
                    importer.calculateLibMCS();
                }
            }
        }));
        clus.add(item("Add One Level", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Add One Level grows the existing hierarchy. setGraph is called again with the
                // same graph object so the tree is rebuilt and shows the new level.
                if (libMCS != null && graph != null) {
                    importer.levelClustering();
                    setGraph(graph);
                }
            }
        }));
        clus.add(item("Reset", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (libMCS != null && graph != null) {
                    // A RuntimeException from the reset is shown in a dialog rather than thrown
                    // back into the event thread.
                    try {
                        importer.resetLibMCS();
                        setGraph(graph);
                    } catch (RuntimeException ex) {
                        handleError(ex);
                    }
                }
            }
        }));
        clus.add(item("Report", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Report has no null check of its own; what happens before an import depends on
                // the importer.
                importer.showReport();
            }
        }));
        mb.add(file);
        mb.add(clus);
        frame.setJMenuBar(mb);
        frame.getContentPane().add(clusterViewer, BorderLayout.CENTER);
        // Closing the window disposes of the frame, the same as File > Exit.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(900, 650);
    }

    private static JMenuItem item(String name, ActionListener l) {
        JMenuItem i = new JMenuItem(name);
        i.addActionListener(l);
        return i;
    }

    private File chooseFile() {
        // The chooser starts in the working directory, and the chosen file's path goes to the
        // importer unchanged.
        JFileChooser fc = new JFileChooser(new File("."));
        if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            return fc.getSelectedFile();
        }
        return null;
    }

    public ClusterViewer getClusterViewer() {
        return clusterViewer;
    }

    /**
     * Sets the clustering of the imported structures.
     */
    public void setLibMCS(LibraryMCS libMCS) {
        this.libMCS = libMCS;
    }

    /**
     * Shows the cluster hierarchy.
     */
    public void setGraph(MGraph g) {
        graph = g;
        // The viewer is switched back from the progress card to the hierarchy card before it is
        // filled.
        clusterViewer.setProgressMode(false);
        clusterViewer.setGraph(g);
    }

    /**
     * Reports an error of a task.
     */
    public void handleError(final Throwable t) {
        // The stack trace is printed on the calling thread. The dialog is queued to the event
        // thread, so worker threads can also call handleError.
        t.printStackTrace();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(frame, t.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Starts the tool; a structure file given as the argument is imported and clustered.
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame f = new JFrame("JKlustor - Library MCS");
                JKlustor jk = new JKlustor(f);
                f.setLocationRelativeTo(null);
                f.setVisible(true);
                if (args.length > 0) {
                    try {
                        // main reaches the private importer field directly because it belongs to
                        // the same class.
                        jk.importer.importStructures(args[0]);
                    } catch (Exception ex) {
                        jk.handleError(ex);
                    }
                }
            }
        });
    }
}
