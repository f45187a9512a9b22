package beldetia.marvin.common.swing;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * MoleculeViewer is a reusable GUI component which visualizes 2D and 3D molecules. It provides the capability to 
 * navigate among molecules on a multiple molecule file (SDF, MOL2, SMILES etc.). User can decide to allow users to choose 
 * whether a preview of the molecule (the first from a file with multiple molecules) is displayed.
 * <p>
 * It's important that the user of this component has to close this viewer before trying to write the molecule file to be
 * shown by the component. 
 * <p>
 * After opening the MoleculeViewer set the file to be shown:
 * <code> viewer.setMoleculeFilePath("e:/mydata/mymolecules.sdf"); </code>
 * 
 * Then the file will be loaded in a background thread. When the loading finished the component shows the first molecule in the file.
 * <p>
 * You can also use the constructor MoleculeViewer(String moleculeFilePath, int molPos)
 * to pass the file to the viewer and the index of the molecule. The file will then be loaded in a background thread.
 */

public class MoleculeViewer extends JPanel {

    private JCheckBox chkPreview = null;
    private JPanel mainPanel = null;
    private MoleculeView view = null;
    private Component viewComponent = null;
    private MolImporter molImporter;

    /** The task is invoked when a new molecule file is set. */
    private Future<?> lastTask = null;

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private JPanel containerPanel = null;
    private JLabel statusLabel = null;
    private JPanel controlPanel = null;
    private JLabel prevLabel = null;
    private JLabel nextLabel = null;
    private JLabel firstLabel = null;
    private JLabel lastLabel = null;
    private JLabel countLabel = null;

    /** Molecule's zero based index within the file. */
    private int molPos = -1;

    /** Maximum index in molecule file plus 1. */
    private int maxMolecules = 0;

    /** Molecule file path. */
    private String moleculeFilePath = null;

    /** Whether molecule file changed since last time shown. */
    private boolean molFileChanged = false;

    /** Indicates whether to show check box for showing molecule. */
    private boolean needChkPreview = false;

    /** Indicates that auto changing is disabled. */
    private static final int AUTO_CHANGE_DISABLED = 0;

    /** Indicates that backward auto changing mode is active. */
    private static final int AUTO_CHANGE_BACKWARD = -1;

    /** Indicates that forward auto changing mode is active. */
    private static final int AUTO_CHANGE_FORWARD = 1;

    /** Auto change status. */
    private int autoChangeMode;

    /** If it's true, molecule change was done by the auto change, so the following click is ignored. */
    private boolean notClick;

    /** Number of auto change steps since the button was pressed. */
    private int delayCount;

    /** Delays the molecule autochange after the button pressed. */
    private static final int MOLECULE_AUTO_CHANGE_STARTDELAY = 800;

    /** Modifies the molecule autochange delay. */
    private int MOLECULE_AUTO_CHANGE_DELAY_MOD = 600;

    /** Loading indicator label text. */
    private static String loading = "Loading";

    /** Not a molecule file indicator label text. */
    private static String cantShow = "<html>No preview<br>available";

    /** Auto change timer. */
    private Timer autoChangeTimer = new Timer(MOLECULE_AUTO_CHANGE_STARTDELAY, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The timer is stopped and later restarted so that the new initial delay is used for
            // the next single shot.
            autoChangeTimer.stop();
            // Set before stepping so that the click Swing delivers on release is swallowed and
            // does not advance one extra molecule after a hold.
            notClick = true;
            delayCount++;
            // Each auto step shortens the next delay by 30 ms, down to a floor of 800 - 600 = 200
            // ms. For example, step 5 waits 800 - 150 = 650 ms, and from step 21 on (21 * 30 = 630
            // > 600) it waits 200 ms.
            int delay = (delayCount * 30 > MOLECULE_AUTO_CHANGE_DELAY_MOD) ? MOLECULE_AUTO_CHANGE_STARTDELAY - MOLECULE_AUTO_CHANGE_DELAY_MOD : MOLECULE_AUTO_CHANGE_STARTDELAY
                    - (delayCount * 30);
            autoChangeTimer.setInitialDelay(delay);
            if (autoChangeMode != AUTO_CHANGE_DISABLED) {
                if (autoChangeMode == AUTO_CHANGE_FORWARD) {
                    nextMolecule();
                }
                if (autoChangeMode == AUTO_CHANGE_BACKWARD) {
                    prevMolecule();
                }
                autoChangeTimer.restart();
            } else {
                // The button was released, so the acceleration is reset for the next press.
                delayCount = 0;
            }
        }

    });

    /**
     * Initialize the GUI and loads the first molecule of the given file.
     * 
     * @param moleculeFilePath
     *            URL of the molecule file.
     */
    public MoleculeViewer(String moleculeFilePath) {
        this(moleculeFilePath, 0);
    }

    /**
     * Initialize the GUI. The molecule file part is already set.
     * 
     * @param moleculeFilePath
     *            URL of molecule file.
     * @param molPos
     *            molecule's zero based index within the file.
     */
    public MoleculeViewer(String moleculeFilePath, int molPos) {
        this(new DefaultMoleucleView());
        this.moleculeFilePath = moleculeFilePath;
        // Fired from the constructor, where there are not yet any listeners outside this class.
        firePropertyChange("molPosition", this.molPos, molPos);
        this.molPos = molPos;
        runNewThread();
    }

    /** 
     * Initialize the GUI. The molecule file part must be set explicitly (only) otherwise.
     * 
     */
    public MoleculeViewer() {
        this(new DefaultMoleucleView());
    }

    /**
     * Creates the viewer. Allows to use a custom MoleculeView implementation.
     * 
     */
    public MoleculeViewer(MoleculeView view) {
        this.view = view;
        initialize();
    }

    /**
     * Sets the molecule file part. If molPos is set to 0 and the molecule file is already set, the preview panel won't
     * reload.
     * 
     * @param moleculeFilePath
     *            URL of molecule file.
     */
    public void setMoleculeFilePath(String moleculeFilePath) {
        setMoleculeFilePath(moleculeFilePath, 0);
    }

    /**
     * Sets the molecule file part.
     * 
     * @param moleculeFilePath
     *            URL of molecule file.
     * @param molPos
     *            molecule's zero based index within the file.
     */
    public void setMoleculeFilePath(String moleculeFilePath, int molPos) {
        // The event is fired before the field is updated so that listeners see the old and new
        // index. The file reloads only when the path differs, so the same path with a new index
        // does not redisplay here.
        firePropertyChange("molPosition", this.molPos, molPos);
        this.molPos = molPos;
        if (moleculeFilePath != null && !moleculeFilePath.equals(this.moleculeFilePath)) {
            this.moleculeFilePath = moleculeFilePath;
            molFileChanged = true;
            runNewThread();
        }
    }

    /**
     * Shows or hides check box.
     * 
     * @param needChkPreview
     *            the molecule preview check box to display.
     */
    public void setChkPreview(boolean needChkPreview) {
        this.needChkPreview = needChkPreview;
        if (this.needChkPreview) {
            // initialize() adds the main panel again and, because needChkPreview is now set,
            // attaches the checkbox to it.
            initialize();
        } else if (chkPreview != null) {
            mainPanel.remove(chkPreview);
            chkPreview = null;
        }
    }

    /**
     * Stops old thread and runs a new one.
     */
    private void runNewThread() {
        // Interrupting the old worker makes its counting loop throw InterruptedException, so it
        // never reports a count for the old file.
        if (lastTask != null) {
            lastTask.cancel(true);
        }
        viewComponent.setVisible(false);
        view.setMolecule(null);
        statusLabel.setVisible(true);
        controlPanel.setVisible(false);
        // When the user has turned the preview off, the file is not loaded at all. The checkbox
        // handler reloads it later because molFileChanged stays true.
        if (chkPreview != null && !chkPreview.isSelected()) {
            statusLabel.setText("");
        } else {
            statusLabel.setText(loading);
            if (moleculeFilePath != null) {
                // The executor is single threaded, so a new load waits until a cancelled one has
                // stopped.
                lastTask = executor.submit(new Worker(this, moleculeFilePath));
            }
        }
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setSize(new Dimension(120, 160));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setMaximumSize(new java.awt.Dimension(110, 130));
        setMinimumSize(new java.awt.Dimension(110, 130));
        setPreferredSize(new java.awt.Dimension(120, 160));
        add(getPnlMain(), null);
    }

    /**
     * This method initializes chkPreview
     * 
     * @return a new JCheckBox with the specified text.
     */
    private JCheckBox getChkPreview() {
        if (chkPreview == null) {
            chkPreview = new JCheckBox();
            chkPreview.setText("Show preview");
            chkPreview.setMinimumSize(new java.awt.Dimension(100, 20));
            chkPreview.setPreferredSize(new java.awt.Dimension(100, 20));
            chkPreview.setSelected(true);
            chkPreview.setMaximumSize(new java.awt.Dimension(120, 20));
            chkPreview.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    if (!chkPreview.isSelected()) {
                        viewComponent.setVisible(false);
                        statusLabel.setVisible(false);
                        controlPanel.setVisible(false);
                    } else if (molFileChanged) {
                        runNewThread();
                    } else {
                        viewComponent.setVisible(true);
                        statusLabel.setVisible(true);
                        controlPanel.setVisible(true);
                        showView();
                        repaint();
                    }
                }
            });
        }
        return chkPreview;
    }

    /**
     * This method initializes pnlMain.
     * 
     * @return The panel with a border layout.
     */
    private JPanel getPnlMain() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setMaximumSize(new java.awt.Dimension(110, 150));
            mainPanel.setMinimumSize(new java.awt.Dimension(110, 150));
            mainPanel.setPreferredSize(new java.awt.Dimension(110, 150));
            if (needChkPreview) {
                mainPanel.add(getChkPreview(), BorderLayout.SOUTH);
            }
            mainPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
            mainPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
            mainPanel.add(getPnlContainer(), BorderLayout.CENTER);
        } else {
            if (needChkPreview) {
                mainPanel.add(getChkPreview(), BorderLayout.SOUTH);
            }
        }
        return mainPanel;
    }

    /**
     * Shows a molecule by view. It's invoked afterclicking on control buttons or loading a new molecule file.
     * 
     */
    private void showView() {
        try {
            viewComponent.setVisible(true);
            statusLabel.setVisible(false);
            controlPanel.setVisible(true);
            // seekRecord is zero based, which matches molPos. Any failure while reading (bad
            // record, closed importer) ends in the "no preview" state rather than propagating.
            molImporter.seekRecord(molPos, null);
            view.setMolecule(molImporter.nextDoc().getPrimaryMolecule());
            prevLabel.setEnabled(molPos != 0);
            // With one molecule, both directions are disabled (0 == 0 and 0 == 1 - 1).
            nextLabel.setEnabled(molPos != maxMolecules - 1);
            firstLabel.setEnabled(prevLabel.isEnabled());
            lastLabel.setEnabled(nextLabel.isEnabled());
            // Shown one based, e.g. molPos 0 of 12 reads "1/12".
            countLabel.setText(molPos + 1 + "/" + maxMolecules);
            containerPanel.updateUI();
        } catch (Exception ex) {
            error();
        }
    }

    /**
     * This method initializes pnlContainer.
     * 
     * @return The panel containing a border layout that holds the view component, the status label and the controlPanel.
     */
    private JPanel getPnlContainer() {
        if (containerPanel == null) {
            statusLabel = new JLabel();
            statusLabel.setText(cantShow);
            statusLabel.setHorizontalTextPosition(JLabel.CENTER);
            statusLabel.setHorizontalAlignment(JLabel.CENTER);
            statusLabel.setFont(new Font("SansSerif", Font.BOLD, 11));
            statusLabel.setOpaque(false);
            statusLabel.setVisible(false);
            containerPanel = new JPanel();
            containerPanel.setLayout(new BorderLayout());
            containerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 1), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            containerPanel.setBackground(Color.white);
            containerPanel.setPreferredSize(new Dimension(106, 126));
            viewComponent = view.getViewComponent();
            containerPanel.add(viewComponent, java.awt.BorderLayout.CENTER);
            containerPanel.add(statusLabel, java.awt.BorderLayout.NORTH);
            containerPanel.add(getPnlButtons(), java.awt.BorderLayout.SOUTH);
        }
        return containerPanel;
    }

    /**
     * This method initializes pnlButtons.
     * 
     * @return The pane filled with five JLabels.
     */
    private JPanel getPnlButtons() {
        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
            controlPanel.setOpaque(false);
            controlPanel.setVisible(false);
            controlPanel.add(Box.createHorizontalGlue());
            controlPanel.add(getFirstLabel());
            controlPanel.add(getPrevLabel());
            controlPanel.add(getCountLabel());
            controlPanel.add(getNextLabel());
            controlPanel.add(getLastLabel());
            controlPanel.add(Box.createHorizontalGlue());
        }
        return controlPanel;
    }

    /**
     * This method initializes lblFirst.
     * 
     * @return First label
     */
    private JLabel getFirstLabel() {
        if (firstLabel == null) {
            firstLabel = new JLabel();
            firstLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("first.gif")));
            firstLabel.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("first_disabled.gif")));
            firstLabel.setOpaque(false);
            firstLabel.setAlignmentX(0.5F);
            firstLabel.addMouseListener(new java.awt.event.MouseAdapter() {

                @Override
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (firstLabel.isEnabled()) {
                        // The old index is kept so that the property change reports old and new
                        // values.
                        int i = molPos;
                        molPos = 0;
                        firePropertyChange("molPosition", i, molPos);
                        showView();
                    }
                }
            });
        }
        return firstLabel;
    }

    private JLabel getPrevLabel() {
        if (prevLabel == null) {
            prevLabel = new JLabel();
            prevLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("prev.gif")));
            prevLabel.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("prev_disabled.gif")));
            prevLabel.setOpaque(false);
            prevLabel.setAlignmentX(0.5F);
            prevLabel.addMouseListener(new java.awt.event.MouseAdapter() {

                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_BACKWARD;
                    autoChangeTimer.start();
                }

                @Override
                public void mouseReleased(java.awt.event.MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_DISABLED;
                    autoChangeTimer.stop();
                    delayCount = 0;
                }

                @Override
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (!notClick) {
                        prevMolecule();
                    }
                    notClick = false;
                }
            });
        }
        return prevLabel;
    }

    private JLabel getNextLabel() {
        if (nextLabel == null) {
            nextLabel = new JLabel();
            nextLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("next.gif")));
            nextLabel.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("next_disabled.gif")));
            nextLabel.setOpaque(false);
            nextLabel.setAlignmentX(0.5F);
            nextLabel.addMouseListener(new java.awt.event.MouseAdapter() {

                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_FORWARD;
                    autoChangeTimer.start();
                }

                @Override
                public void mouseReleased(java.awt.event.MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_DISABLED;
                    autoChangeTimer.stop();
                    delayCount = 0;
                }

                @Override
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (!notClick) {
                        nextMolecule();
                    }
                    notClick = false;
                }
            });
        }
        return nextLabel;
    }

    /**
     * Shows next molecule.
     */
    private void nextMolecule() {
        if (nextLabel.isEnabled()) {
            molPos++;
            firePropertyChange("molPosition", molPos - 1, molPos);
            showView();
        }
    }

    /**
     * Shows previous molecule.
     */
    private void prevMolecule() {
        if (prevLabel.isEnabled()) {
            molPos--;
            firePropertyChange("molPosition", molPos + 1, molPos);
            showView();
        }
    }

    private JLabel getLastLabel() {
        if (lastLabel == null) {
            lastLabel = new JLabel();
            lastLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("last.gif")));
            lastLabel.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("last_disabled.gif")));
            lastLabel.setOpaque(false);
            lastLabel.setAlignmentX(0.5F);
            lastLabel.addMouseListener(new java.awt.event.MouseAdapter() {

                @Override
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (lastLabel.isEnabled()) {
                        // Jumps to the last index counted by the worker.
                        int i = molPos;
                        molPos = maxMolecules - 1;
                        firePropertyChange("molPosition", i, molPos);
                        showView();
                    }
                }
            });
        }
        return lastLabel;
    }

    /**
     * This method initializes lblCount.
     * 
     * @return Label showing the index of the displayed molecule and the count of molecules
     */
    private JLabel getCountLabel() {
        if (countLabel == null) {
            countLabel = new JLabel("0/0");
            countLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        }
        return countLabel;
    }

    /**
     * Clears the preview panel.
     */
    public void clear() {
        // After shutdownNow, this executor accepts no new loads. A later runNewThread submit on
        // this viewer would be rejected.
        executor.shutdownNow();
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                view.setMolecule(null);
                viewComponent.setVisible(false);
                statusLabel.setVisible(false);
                controlPanel.setVisible(false);
                close();
            }
        };
        // Swing components must be touched on the event dispatch thread, so the call runs directly
        // there or is queued otherwise.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    private void setMolImporter(MolImporter importer) {
        close();
        this.molImporter = importer;
    }

    /**
     * Closes the file opened for viewing.
     */
    public void close() {
        try {
            if (molImporter != null) {
                molImporter.close();
                molImporter = null;
            }
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Called on {@code IOException}s.
     * 
     * @param e IOException that has occurred.
     */
    protected void handleIOException(IOException e) {
        // NOP
    }

    /**
     * Worker finished and returns molecule count and the location of the molecule file.
     * 
     * 
     * @param maxMolecules
     * @param moleculeFile
     */
    private void workerFinished(int maxMolecules, String moleculeFile) {
        // Reference comparison is enough here: the worker receives the very String that was stored
        // in moleculeFilePath. A path that was replaced in the meantime fails the check, so a
        // stale count is dropped.
        if (moleculeFilePath != moleculeFile) {
            // a different file was set meanwhile
            return;
        }

        this.maxMolecules = maxMolecules;

        // molPos must fall inside the counted records. An empty file, or a starting index past the
        // end, shows the "no preview" text instead.
        if (this.maxMolecules > 0 && this.maxMolecules > molPos) {
            MolImporter importer = null;
            try {
                // A second importer is opened for random access; the worker's importer is always
                // closed when the worker finishes.
                importer = new MolImporter(moleculeFile);
            } catch (IOException e) {
                error();
                close(importer);
                return;
            }
            // Any importer from an earlier file is closed before it is replaced.
            setMolImporter(importer);
            statusLabel.setVisible(false);
            showView();
            repaint();
        } else {
            error();
        }
    }

    /**
     * Closes a {@code MolImporter} instance.
     */
    private static void close(MolImporter importer) {
        if (importer != null) {
            try {
                importer.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    private void error() {
        // Always queued, because the worker thread also calls this method. close() runs afterward
        // on the event thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                view.setMolecule(null);
                viewComponent.setVisible(false);
                statusLabel.setText(cantShow);
                statusLabel.setVisible(true);
                controlPanel.setVisible(false);
                repaint();
                close();
            }
        });

    }

    /**
     * Interface for view components what can visualize BeldeTia documents that store molecules.
     * 
     */
    public static interface MoleculeView {

        /**
         * Sets the molecule to be displayed. If molecule is {@code null}, clears the view.
         * 
         * @param molecule
         *            BeldeTia molecule to be displayed.
         */
        public void setMolecule(Molecule molecule);

        /**
         * Returns the viewComponent that visualizes the document.
         * 
         * @return the viewer component.
         */
        public Component getViewComponent();
    }

    /**
     * Runs in the background and reads the number of molecules in the file without blocking
     * the event dispatch thread.
     * 
     */
    private static class Worker implements Runnable {

        private MoleculeViewer viewer;
        private final String path;
        private MolImporter importer;
        private int moleculeCount;

        public Worker(MoleculeViewer viewer, String path) {
            this.path = path;
            this.viewer = viewer;
        }

        @Override
        public void run() {
            try {
                importer = new MolImporter(path);
                moleculeCount = getMolCount(importer);
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        viewer.workerFinished(moleculeCount, path);
                    }
                });
            } catch (InterruptedException e) {
                // IGNORE
            } catch (IOException e) {
                // Failures while reading are reported through error(). An interrupt is silent,
                // since a newer load has taken over.
                viewer.error();
            } finally {
                MoleculeViewer.close(importer);
            }
        }

        private int getMolCount(MolImporter importer) throws MolFormatException, IOException, InterruptedException {
            int count = 0;
            while (importer.skipRecord()) {
                // Checked per record so that a cancel stops counting a large file quickly.
                // Thread.interrupted() also clears the flag.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                count++;
            }

            return count;
        }
    }

    /**
     * Default view implementation for the {@code MoleculeViewer}.
     * 
     */
    private static class DefaultMoleucleView extends JPanel implements MoleculeView {

        private MolPrinter printer = new MolPrinter();

        /**
         * Constructs the default chemical view component without any document.
         */
        public DefaultMoleucleView() {
            // The display option bits are changed as a whole mask; this only adjusts the defaults
            // of the printer.
            printer.setDispopts((printer.getDispopts() | 0x1000) & ~3 | 1);
            setBackground(Color.white);
            setOpaque(true);
        }

        /**
         * Sets the molecule to display.
         * 
         * @param molecule
         *            the molecule that panel displays.
         */
        @Override
        public void setMolecule(Molecule molecule) {
            Molecule toPrint = molecule;
            // Molecules without coordinates (dimension 0) are cloned and cleaned in 2D for
            // drawing. The caller's molecule is left unchanged.
            if (toPrint != null && toPrint.getDim() == 0) {
                toPrint = toPrint.cloneMolecule();
                toPrint.clean(2, null);
            }
            printer.setMol(toPrint);

        }

        @Override
        public Component getViewComponent() {
            return this;
        }

        /**
         * Paints the component.
         * 
         * @param g
         *            The graphics context
         */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            // Rescaled on every paint so the molecule fits the current component size.
            printer.setScale(printer.maxScale(getSize()));
            printer.paint(g2, getSize());
        }
    }
}
