/*
 * Shows the structure checker's state for one sketch panel as a clickable status-bar label and
 * drives checking and fixing for that panel. Edits reported by the panel's property events start a
 * new check or mark the problem list stale. A Swing timer polls the shared CheckerRunner to draw a
 * progress bar and to notice when a check ends. When it ends, the found atoms and bonds are marked
 * on the panel's first document and the results go to a FixerSelectionPanel shown in a dialog.
 * Results count as current only while lastCheckedGrinvCC equals the molecule's getGrinvCC(), and
 * fixRunning keeps checks from restarting while fixers edit the molecule.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.checker.items.CheckerResultItem;
import beldetia.marvin.util.Environment;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * One instance exists per SketchPanel, since the constructor is private and getInstance caches the
 * instance on the panel.
 */
@SuppressWarnings("serial")
public class CheckerStatusbarComponent extends JPanel {

    private static final long serialVersionUID = 7124433789220634935L;

    /** This property will be set to true as the checker starts running and set to false as it finishes. */
    public static final String PROPERTY_KEY_CHECKER_RUNNING = "StructureCheckerRunning";

    /**
     * Key under which getInstance stores the single component of a panel as a client property.
     */
    private static final String CLIENT_PROPERTY_KEY = "SketchPanel.checkerStatusbarComponent";

    /* title for Checker-Results Dialog */
    private static final String RESULT_DIALOG_TITLE = "Structure Checker";

    private static final String DISABLED_TOOLTIP_TEXT = "<html>Structure Checking is <b>disabled</b><br>Click to check manually<br>Right-Click to enable automatic checking</html>";
    private static final String ENABLED_TOOLTIP_TEXT = "<html>Structure Checking is <b>enabled</b><br>Click to check manually<br>Right-Click to disable automatic checking</html>";
    private static final String PROBLEM_TOOLTIP_TEXT = "<html>Structure Checker found some problems.<br>Click for problem list<br>Right-Click to disable automatic checking</html>";
    private static final String FIXER_RUNNING_TOOLTIP_TEXT = "<html>Structure Checker is <b>fixing</b></html>";
    private static final String AUTOCHECK_RUNNING_TOOLTIP_TEXT = "<html>Structure Checker is <b>running</b></html>";

    private static final String NO_PROBLEMS_FOUND = "<html><font style='font-weight:normal;'>No Problems</font></html>";
    /**
     * The "%i" is not a format specifier; updateMessageLabel swaps it in with replaceFirst, so
     * three results show "Problems: 3".
     */
    private static final String PROBLEMS_FOUND = "<html><font style='font-weight:normal;'>Problems: %i</font></html>";
    private static final String FIXER_RUNNING = "<html><font style='font-weight:normal;'>Fixing</font></html>";
    private static final String EMPTY_TEXT = " ";

    /**
     * The small size fits the icon alone, used when checking is disabled and the text is blank;
     * the large size also fits the status text or the progress bar.
     */
    private static final Dimension SMALL_LABEL_DIMENSION = new Dimension(16, 16);
    private static final Dimension LARGE_LABEL_DIMENSION = new Dimension(120, 16);

    private static final Color NO_PROBLEMS_COLOR = Color.GREEN.darker();
    private static final Color PROBLEMS_COLOR = Color.RED;
    private static final Color DISABLED_COLOR = Color.DARK_GRAY;
    private static final Color FIXER_RUNNING_COLOR = Color.DARK_GRAY;

    /**
     * Polling period of progressTimer; the constructor sets PROGRESS_CHECK_INITIAL as its first
     * delay, so a check shorter than that never shows a bar.
     */
    private static final int PROGRESS_CHECK_INTERVAL = 200; // how often we check
                                                            // the progress.

    private static final int PROGRESS_CHECK_INITIAL = 1000; // after how long a
                                                            // time we show the
                                                            // progress bar.

    private static final int RECHECK_TIMER_INTERVAL = 1000; // after how long a
                                                            // time do we check
                                                            // after change in
                                                            // the structure.



    private static final Icon enabledIcon     = new ImageIcon(CheckerStatusbarComponent.class.getResource("/beldetia/icons/marvin/checker/statusbar-checker-enabled.png"));

    private static final Icon disabledIcon    = new ImageIcon(CheckerStatusbarComponent.class.getResource("/beldetia/icons/marvin/checker/statusbar-checker-disabled.png"));

    private static final Icon problemIcon     = new ImageIcon(CheckerStatusbarComponent.class.getResource("/beldetia/icons/marvin/checker/statusbar-checker-problem.png"));

    private static final Icon progressIcon    = new ImageIcon(CheckerStatusbarComponent.class.getResource("/beldetia/icons/marvin/checker/statusbar-checker-progress.png"));


    /**
     * Mark colors for white and black backgrounds: the lighter one of each pair marks all problems
     * and the darker one marks the selected problem, chosen by getCheckerMarkColor.
     */
    private static final Color LIGHTBG_LIGHTMARK = new Color(255, 220, 220);
    private static final Color LIGHTBG_DARKMARK = new Color(255, 175, 175);

    private static final Color DARKBG_LIGHTMARK = new Color(100, 0, 0);
    private static final Color DARKBG_DARKMARK = new Color(255, 0, 0);

    /**
     * Progress colors come from the look and feel, with fixed fallbacks when it defines no such
     * key.
     */
    private static final Color PROGRESS_FGCOLOR = UIManager.getColor("ProgressBar.selectionForeground") != null ? UIManager.getColor("ProgressBar.selectionForeground") : Color.BLACK;
    private static final Color PROGRESS_BGCOLOR = UIManager.getColor("ProgressBar.selectionBackground") != null ? UIManager.getColor("ProgressBar.selectionBackground") : Color.LIGHT_GRAY;


    /**
     * Returns the statusbar component for the given sketch panel used to display
     * current checker (fixer) status.
     *
     * @param panel the sketch panel
     * @return the statusbar component for the panel.
     */
    public static synchronized CheckerStatusbarComponent getInstance(final SketchPanel panel) {
        // The method is synchronized on the class, so two callers cannot each create and store a
        // component for the same panel.
        CheckerStatusbarComponent result = (CheckerStatusbarComponent) panel.getClientProperty(CLIENT_PROPERTY_KEY);
        if (result == null) {
            result = new CheckerStatusbarComponent(panel);
            panel.putClientProperty(CLIENT_PROPERTY_KEY, result);
        }
        return result;
    }

    /**
     * Get a menu with fixers for the given atom.
     *
     * @param atom
     *            one atom that has problems
     * @param panel
     *            SketchPanel to use the checker from
     * @return menu with all fixers that can fix problems on the atom, or null,
     *         if the structure has not been checked since its last change
     */
    public static JMenu getFixerMenu(MolAtom atom, SketchPanel panel) {
        // Returns null when the molecule changed after the last check, or when the argument is not
        // an atom or bond.
        return getInstance(panel).getLocalFixMenu(atom);
    }

    /**
     * Get a menu with fixers for the given bond.
     *
     * @param bond
     *            one bond that has problems
     * @param panel
     *            SketchPanel to use the checker from
     * @return menu with all fixers that can fix problems on the bond, or null,
     *         if the structure has not been checked since its last change
     */
    public static JMenu getFixerMenu(MolBond bond, SketchPanel panel) {
        return getInstance(panel).getLocalFixMenu(bond);
    }




    private final SketchPanel sketchPanel;

    
    private JLabel messageLabel = null;

    /**
     * Molecule change counter seen at the last finished check; -1 marks the results as stale, so
     * startAutoChecking and getLocalFixMenu treat the molecule as unchecked.
     */
    private long lastCheckedGrinvCC = -1;
    private boolean autocheckEnabled = false;
    private boolean fixRunning = false;
    /**
     * Stays true from the start of a check until the first progress tick, so the label paints no
     * bar before the initial delay has passed.
     */
    private boolean progressBarIsDelayed = true;

    private FixerSelectionPanel fixerPanel = null;
    private JDialog fixerDialog = null;

    private CheckerRunnerDisplay checkerRunnerDisplay = null;
    private FixAllRunnerDisplay fixerRunnerDisplay = null;

    /**
     * Percent done of the running check, 0 to 100, written by timerEvent and read by the label's
     * painting.
     */
    private int progressPercent = 0;

    /**
     * Acts as a one-shot: it stops itself before checking, so each start of the timer gives at
     * most one check.
     */
    private final Timer recheckTimer = new Timer(RECHECK_TIMER_INTERVAL, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            recheckTimer.stop();
            startAutoChecking();
        }
    });

    private final Timer progressTimer = new Timer(PROGRESS_CHECK_INTERVAL, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            timerEvent();
        }
    });

    /**
     * Reacts to three panel properties, matching their names without regard to case.
     */
    private final PropertyChangeListener sketchChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equalsIgnoreCase("mol")) {
                lastCheckedGrinvCC = -1; // molecule has changed -> now it is
                                         // not checked yet, so lastCheckedGRINV
                                         // is not current

                if (!fixRunning && isAutoCheckEnabled()) {
                    // if autochecking is enabled and the changes do not come
                    // from the fixer (fixer
                    // will do the rechecks), we restart autochecking so the
                    // changed molecule gets checked.
                    setAutoCheckEnabled(false);
                    // Turning autocheck off and on cancels any running check, clears the marks,
                    // and starts a check of the changed molecule.
                    setAutoCheckEnabled(true);
                }

                // If the molecule has changed, and we have some checker results
                // and
                // the checker results list, well, that is pretty invalid. So we
                // will let the user know.
                invalidateProblemsList(!fixRunning && !isAutoCheckEnabled());
            } else if (evt.getPropertyName().equalsIgnoreCase("objectAtPointer")) {
                // Keeps the fixer panel's highlight in step with the atom or bond under the mouse.
                getFixerPanel().updateObjectAtPointer(evt.getNewValue());
            } else if (evt.getPropertyName().equalsIgnoreCase("autoCheckStructure")) {
                // Any value whose text is not "true", ignoring case, turns autocheck off.
                setAutoCheckEnabled(Boolean.parseBoolean(evt.getNewValue().toString()));
            }
        }
    };

    private CheckerStatusbarComponent(final SketchPanel sketchPanel) {
        super();
        this.sketchPanel = sketchPanel;

        sketchPanel.addPropertyChangeListener(this.sketchChangeListener);

        // A click on the canvas passes the object under the pointer to the fixer panel.
        sketchPanel.getCanvas().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                getFixerPanel().updateObjectAtPointer(sketchPanel.getObjectAtPointer());
            }
        });

        // Delays the first progress poll so that quick checks finish without a progress bar.
        progressTimer.setInitialDelay(PROGRESS_CHECK_INITIAL);

        add(getMessageLabel());
        setOpaque(false);

        // Starts a check at once when the panel already has autocheck on; either way the label
        // gets its initial look.
        setAutoCheckEnabled(sketchPanel.isAutoCheckStructure()); // Updates message label too.
    }

    /**
     * Runs on each progressTimer tick, either updating the progress bar or finishing the check.
     */
    private synchronized void timerEvent() {
        if (getRunner().isChecking()) {
            progressBarIsDelayed = false;
            // Float division avoids integer truncation to zero: 30 of 120 steps gives 0.25 * 100,
            // so 25 percent.
            progressPercent = (int) ((float) getRunner().getCurrent() / (float)getRunner().getProgessLength() * 100);
            getMessageLabel().repaint();
        } else {
            // Records the checked counter first, so the results count as current for
            // getLocalFixMenu and later checks.
            lastCheckedGrinvCC = sketchPanel.getMol().getGrinvCC();
            progressTimer.stop();

            // The timer is already stopped here, so updateMessageLabel inside paintProblems shows
            // the result state instead of the running state.
            paintProblems();
            getFixerPanel().setCheckerResultList(getRunner());
            getFixerPanel().updateObjectAtPointer(sketchPanel.getObjectAtPointer());

            // In applet mode, setting and then clearing always-on-top raises a visible result
            // dialog to the front without leaving it pinned; any failure is ignored.
            if (Environment.APPLET && fixerDialog != null && fixerDialog.isVisible()) {
                //Set always on top trick
                try {
                    fixerDialog.setAlwaysOnTop(true);
                    fixerDialog.setAlwaysOnTop(false);
                } catch (Exception e) {
                    // ignored
                }
            }

            // Tells listeners on the panel that the check has ended.
            sketchPanel.firePropertyChange(PROPERTY_KEY_CHECKER_RUNNING, true, false);
        }
    }

    /**
     * Tests the field before calling getRunner, so painting never creates the runner display on
     * its own.
     */
    private boolean isChecking() {
        return checkerRunnerDisplay != null && getRunner().isChecking();
    }

    /**
     * Creates the label lazily, with a progress bar painted over it during automatic checks and
     * mouse clicks for manual checks and the autocheck toggle.
     */
    private JLabel getMessageLabel() {
        if (messageLabel == null) {
            messageLabel = new JLabel() {
                private static final long serialVersionUID = -8859646293320272935L;

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);

                    // Paints the bar only for a running check, never during a fix, and only after
                    // the first progress tick.
                    if (!fixRunning && isChecking() && !progressBarIsDelayed) {
                        Graphics2D g2 = (Graphics2D) g.create();

                        g2.setColor(messageLabel.getBackground());
                        // Starts at x = 20, leaving room for the 16-pixel icon and a gap, and
                        // blanks the text behind the bar.
                        g2.fillRect(20, 0, messageLabel.getWidth(), messageLabel.getHeight());

                        g2.setColor(PROGRESS_BGCOLOR);
                        g2.drawRect(20, 0, messageLabel.getWidth() - 21, messageLabel.getHeight() - 1);
                        // The filled part grows with progressPercent; a 120-pixel label has a
                        // 99-pixel track, so 50 percent fills (int) 49.5 = 49 pixels.
                        g2.fillRect(20, 0, (int)((float)(messageLabel.getWidth() - 21) / 100f * progressPercent), messageLabel.getHeight());


                        g2.setColor(PROGRESS_FGCOLOR);
                        // XOR drawing keeps the percentage text readable over both the filled and
                        // the empty parts of the bar.
                        g2.setXORMode(PROGRESS_BGCOLOR);
                        g2.setFont(g2.getFont().deriveFont(Font.PLAIN));
                        g2.drawString("Checking: " + progressPercent + "%", 22, 13);
                        // Only the copy made by create() is disposed, leaving the Graphics passed
                        // in untouched.
                        g2.dispose();
                    }
                }
            };
            messageLabel.addMouseListener(new MouseAdapter() {
                @Override
		public void mouseClicked(MouseEvent e) {
                    // Button 1 is the left button and button 3 the right button in MouseEvent
                    // numbering.
                    if (e.getButton() == 1) { // left button
                        performCheck();
                    } else if (e.getButton() == 3) { // right button
                        setAutoCheckEnabled(!isAutoCheckEnabled());
                    }
                }
            });

            // This must run after messageLabel is assigned, because updateMessageLabel calls
            // getMessageLabel again and would otherwise create a second label.
            updateMessageLabel();
        }
        return messageLabel;
    }

    /**
     * Paints the problem present in the selected CheckerResult.
     *
     */
    public void paintProblem(CheckerResultItem selected) {
        // With a null selection both arrays stay null and the mark is added without elements.
        MolAtom[] atoms = null;
        MolBond[] bonds = null;

        if (selected != null) {
            atoms = selected.getResult().getAtoms().toArray(new MolAtom[selected.getResult().getAtoms().size()]);
            bonds = selected.getResult().getBonds().toArray(new MolBond[selected.getResult().getBonds().size()]);
        }
        
        final MDocument doc = sketchPanel.getDocument(0);
        if (doc != null) {
            // Uses the darker mark color and adds to the existing marks without clearing them, so
            // the selection is drawn over the marks for all problems.
            doc.addCheckerMark(new MDocument.CheckerMark(atoms, bonds, getInstance(sketchPanel).getCheckerMarkColor(false)));
        }
        sketchPanel.repaint();
    }




    /**
     * Paints the problems listed in the checker resultList.
     */
    public void paintProblems() {
        // Gathers the atoms and bonds of every non-null result into one lighter mark, replaces all
        // earlier marks with it, then overlays the selected problem.
        final List<MolAtom> atomList = new ArrayList<MolAtom>();
        final List<MolBond> bondList = new ArrayList<MolBond>();

        MolAtom a[] = null;
        MolBond b[] = null;

        final List<StructureCheckerResult> results = getRunner().getResultList();
        if (results != null) {
            for (StructureCheckerResult result : results) {
                if (result != null) {
                    atomList.addAll(result.getAtoms());
                    bondList.addAll(result.getBonds());
                }
            }
        }

        // Arrays of exact size let toArray fill them in place.
        a = new MolAtom[atomList.size()];
        b = new MolBond[bondList.size()];

        final MDocument doc = sketchPanel.getDocument(0);
        if (doc != null) {
            doc.clearCheckerMarks();
            doc.addCheckerMark(new MDocument.CheckerMark(atomList.toArray(a), bondList.toArray(b), getCheckerMarkColor(true)));
        }

        paintProblem(getFixerPanel().getSelectedResult());
        updateMessageLabel();
    }
    /**
     * Picks a mark color that shows against the panel background; invert true gives the color for
     * all problems and false the color for the selected one.
     */
    Color getCheckerMarkColor(boolean invert) {
        Color col = sketchPanel.getBackground();
        if (col.equals(Color.WHITE)) {
            if (invert) {
                return LIGHTBG_LIGHTMARK;
            } else {
                return LIGHTBG_DARKMARK;
            }

        } else if (col.equals(Color.BLACK)) {
            if (invert) {
                return DARKBG_LIGHTMARK;
            } else {
                return DARKBG_DARKMARK;
            }

        } else {
            // For other backgrounds the mark keeps the background's hue and saturation and shifts
            // its brightness by an offset that depends on invert.
            float[] hsb = Color.RGBtoHSB(col.getRed(), col.getGreen(), col.getBlue(), null);
            hsb[2] = (hsb[2] + ((invert) ? (64) : (128))) % 256;

            return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
        }
    }

    /**
     * Starts checking the document for problems.
     *
     */
    public void startAutoChecking() {
        // Does nothing when the molecule's counter still equals the last checked one, so repeated
        // calls on an unchanged molecule run no new check.
        synchronized (this) {
            Molecule mol = sketchPanel.getMol();
            if (mol.getGrinvCC() != lastCheckedGrinvCC) {
                // Cancels a check still running on an older molecule before the runner gets the
                // new one.
                if (getRunner().isChecking()) {
                    getRunner().cancel();
                }

                getFixerPanel().showWaitView();

                progressPercent = 0;
                getRunner().setMolecule(mol);
                // Completion is not handled here; progressTimer notices it when isChecking turns
                // false and then calls timerEvent.
                getRunner().check();
                // Resets the delay flag for the new check, so no stale bar from an earlier check
                // is painted.
                progressBarIsDelayed = true;
                progressTimer.start();
                // Runs after the timer starts, so the label shows the running state.
                updateMessageLabel();
                sketchPanel.firePropertyChange(PROPERTY_KEY_CHECKER_RUNNING, false, true);
                getMessageLabel().repaint();
            }
        }
    }

    /**
     * Returns the used CheckerRunner. The runner used to run all checks (manual
     * and automatic).
     */
    public CheckerRunner getRunner() {
        // Creates the runner display on first use, so every manual, automatic and fix-all run uses
        // the same runner.
        return getCheckerRunnerDisplay().getRunner();
    }

    /**
     * Resets the checker runner so the checker settings are reloaded, then
     * rechecks the document (or invalidates the problem list if autocheck is
     * off).
     *
     */
    public void forceCheckerConfigReload() {
        // Resetting the runner reloads the checker settings; the -1 below forces startAutoChecking
        // to check even an unchanged molecule.
        getCheckerRunnerDisplay().resetRunner();

        if (isAutoCheckEnabled()) {
            lastCheckedGrinvCC = -1;
            startAutoChecking();
        } else {
            invalidateProblemsList(true);
            // With autocheck off the old results no longer match the new settings, so their marks
            // are removed.
            sketchPanel.getDocument(0).clearCheckerMarks();
            sketchPanel.repaint();
        }
    }

    /**
     * Returns true, if autocheck is enabled (the structure editor automatically
     * checks for problems), false otherwise.
     *
     */
    public boolean isAutoCheckEnabled() {
        return autocheckEnabled;
    }

    /**
     * Sets the autocheck mechanism on/off.
     *
     */
    public void setAutoCheckEnabled(boolean isAutocheckEnabled) {
        // Also writes the flag to the sketch panel so the two settings stay in step.
        this.autocheckEnabled = isAutocheckEnabled;

        sketchPanel.setAutoCheckStructure(isAutocheckEnabled);
        updateMessageLabel();

        if (isAutocheckEnabled) {
            // While a fix runs no check starts here; performFix and performFixAll recheck or
            // invalidate afterwards.
            if (!fixRunning) {
                startAutoChecking();
            }
        } else {
            // Turning autocheck off stops a pending recheck, cancels a running check and removes
            // all marks.
            recheckTimer.stop();
            if (isChecking()) {
                getRunner().cancel();
            }

            sketchPanel.getDocument(0).clearCheckerMarks();
            sketchPanel.repaint();
        }
    }

    /**
     * Checks the structure if it has changed since the last check, then shows
     * the checker result dialog.
     *
     */
    public void performCheck() {
        // Runs a check only when the molecule changed after the last check, then always shows the
        // result dialog, keeping the wait cursor until the dialog's work is done.
        final Cursor storedCursor = sketchPanel.getCurrentCursor();
        sketchPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        if (lastCheckedGrinvCC != sketchPanel.getMol().getGrinvCC()) {
            // Fires the running property around the runner display's start call, and sets the
            // counter once it returns, so the results count as current.
            sketchPanel.firePropertyChange(PROPERTY_KEY_CHECKER_RUNNING, false, true);
            getFixerPanel().showWaitView(); // first show waiting then do check
                                            // (until fix dialog is shown)
            getCheckerRunnerDisplay().start();
            sketchPanel.firePropertyChange(PROPERTY_KEY_CHECKER_RUNNING, true, false);
            lastCheckedGrinvCC = sketchPanel.getMol().getGrinvCC();
        }

        // The panel gets the runner's list even without a new check, so reopening the dialog shows
        // the last results.
        getFixerPanel().setCheckerResultList(this.getCheckerRunnerDisplay().getRunner());

        sketchPanel.showWindow(getFixerDialog());
        getFixerDialog().setVisible(true);

        // Deferred to the event queue so the marks are painted and the cursor restored after the
        // dialog has been shown.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
	    public void run() {
                if (Environment.APPLET && fixerDialog != null && fixerDialog.isVisible()) {
                    // Set always on top trick
                    try {
                        fixerDialog.setAlwaysOnTop(true);
                        fixerDialog.setAlwaysOnTop(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                paintProblems();

                sketchPanel.setCursor(storedCursor);
            }
        });
    }

    public void cancelCheck() {
        // Stops a check started through the runner display.
        getCheckerRunnerDisplay().stop();
    }

    /**
     * Perform the fixing process.
     */
    public void performFix(CheckerResultItem fixable) {
        // Set first so the sketch change listener does not restart autochecking for edits made by
        // the fixer.
        fixRunning = true;
        getFixerPanel().showWaitView();
        updateMessageLabel();

        final Cursor storedCursor = sketchPanel.getCurrentCursor();
        sketchPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        if (fixable != null && fixable.isFixable()) {
            final StructureFixer[] fixers = fixable.getFixers();
            // Historizing before the fix lets the user undo it as one step.
            sketchPanel.getEditor().historize();
            // Applies the fixer the user chose for this problem, using the item's selected index
            // into its fixers.
            fixers[fixable.getSelectedFixerIndex()].fix(fixable.getResult());
            sketchPanel.repaint();
        }
        sketchPanel.repaint();

        sketchPanel.setCursor(storedCursor);

        // With autocheck the fixed molecule is checked again; without it the old problem list is
        // only shown as stale.
        if (isAutoCheckEnabled()) {
            startAutoChecking();
        } else {
            getFixerPanel().showInvalidatedView();
        }

        fixRunning = false;
        updateMessageLabel();
    }

    /**
     * Fixes all current problems with the currently selected fixers. If
     * autocheck is on, it automatically makes a recheck.
     */
    public void performFixAll() {
        // Saves the autocheck flag and clears the field directly, so the fixer's edits trigger no
        // check and the panel setting stays unchanged until it is restored.
        fixRunning = true; // prohibit recheck while fixing.
        updateMessageLabel();

        final Cursor storedCursor = sketchPanel.getCurrentCursor();
        final boolean autoChecking = isAutoCheckEnabled();
        autocheckEnabled = false;

        sketchPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // The fix-all display applies the fixers currently chosen in the selection panel.
        getFixerRunnerDisplay().setFixerList(getFixerPanel().getCurrentFixers());
        getFixerRunnerDisplay().start();

        paintProblems();
        sketchPanel.repaint();

        sketchPanel.setCursor(storedCursor);

        // Restores the saved flag through the setter, which also updates the panel and the label;
        // with fixRunning still true the setter starts no check here.
        setAutoCheckEnabled(autoChecking); // Redo recheck if needed.
        // Marks the runner's results as current for the fixed molecule.
        lastCheckedGrinvCC = sketchPanel.getMol().getGrinvCC();

        // The list is shown as valid when autocheck is on or the runner has no results left;
        // otherwise it is marked stale.
        if (isAutoCheckEnabled() || getRunner().getResultList().isEmpty()) {
            getFixerPanel().setCheckerResultList(getFixerRunnerDisplay().getRunner());
        } else {
            invalidateProblemsList(true);
        }

        fixRunning = false; // Now it is okay to recheck.
        updateMessageLabel();
    }






    /**
     * Returns early when the fixer panel was never created, so a molecule change does not build it
     * just to mark it stale.
     */
    private void invalidateProblemsList(boolean showInvalidView) {
        if (fixerPanel == null) {
            return;
        }
        getFixerPanel().setDirty(true);

        if (showInvalidView) {
            getFixerPanel().showInvalidatedView();
        }
    }

    /**
     * Chooses the label look by priority: fix running, check running, autocheck with problems,
     * autocheck with none, then disabled.
     */
    private void updateMessageLabel() {
        if (fixRunning) {
            getMessageLabel().setIcon(progressIcon);
            getMessageLabel().setToolTipText(FIXER_RUNNING_TOOLTIP_TEXT);
            getMessageLabel().setForeground(FIXER_RUNNING_COLOR);
            getMessageLabel().setText(FIXER_RUNNING);
            getMessageLabel().setPreferredSize(LARGE_LABEL_DIMENSION);
        } else if (progressTimer.isRunning()) { // Checking.
            getMessageLabel().setIcon(progressIcon);
            getMessageLabel().setToolTipText(AUTOCHECK_RUNNING_TOOLTIP_TEXT);
            getMessageLabel().setForeground(DISABLED_COLOR);
            getMessageLabel().setText(EMPTY_TEXT);
            getMessageLabel().setPreferredSize(LARGE_LABEL_DIMENSION);
        } else if (isAutoCheckEnabled()) {
            if (getRunner().getResultList() != null && getRunner().getResultList().size() > 0) {
                // Checking successful, and it yielded results
                getMessageLabel().setIcon(problemIcon);
                getMessageLabel().setToolTipText(PROBLEM_TOOLTIP_TEXT);
                getMessageLabel().setForeground(PROBLEMS_COLOR);
                getMessageLabel().setText(PROBLEMS_FOUND.replaceFirst("%i", String.valueOf(getRunner().getResultList().size())));
                getMessageLabel().setPreferredSize(LARGE_LABEL_DIMENSION);
            } else {
                // Checking successful, and it found no problems
                getMessageLabel().setIcon(enabledIcon);
                getMessageLabel().setToolTipText(ENABLED_TOOLTIP_TEXT);
                getMessageLabel().setForeground(NO_PROBLEMS_COLOR);
                getMessageLabel().setText(NO_PROBLEMS_FOUND);
                getMessageLabel().setPreferredSize(LARGE_LABEL_DIMENSION);
            }
        } else {
            getMessageLabel().setIcon(disabledIcon);
            getMessageLabel().setToolTipText(DISABLED_TOOLTIP_TEXT);
            getMessageLabel().setForeground(DISABLED_COLOR);
            getMessageLabel().setText(EMPTY_TEXT);
            getMessageLabel().setPreferredSize(SMALL_LABEL_DIMENSION);
        }
    }

    private CheckerRunnerDisplay getCheckerRunnerDisplay() {
        if (checkerRunnerDisplay == null) {
            checkerRunnerDisplay = new CheckerRunnerDisplay(sketchPanel);
        }
        return checkerRunnerDisplay;
    }

    /**
     * Gives the fix-all display the same runner as the checker, so its results land in the list
     * the rest of this class reads.
     */
    private FixAllRunnerDisplay getFixerRunnerDisplay() {
        if (fixerRunnerDisplay == null) {
            fixerRunnerDisplay = new FixAllRunnerDisplay(sketchPanel);
            fixerRunnerDisplay.setRunner(this.getRunner());
        }
        return fixerRunnerDisplay;
    }

    private FixerSelectionPanel getFixerPanel() {
        if (fixerPanel == null) {
            fixerPanel = new FixerSelectionPanel(this);
            // Any change of the selected problem redraws the marks so the new selection gets the
            // darker color.
            fixerPanel.addListSelectionListener(new ListSelectionListener() {
                @Override
		public void valueChanged(ListSelectionEvent e) {
                    paintProblems();
                }
            });
        }
        return fixerPanel;
    }
    private JDialog getFixerDialog() {
        if (fixerDialog == null) {
            // The dialog is built for the panel's window ancestor with the shared fixer panel as
            // its content.
            fixerDialog = DialogFactory.createDialog(SwingUtilities.getWindowAncestor(sketchPanel), getFixerPanel(), RESULT_DIALOG_TITLE, sketchPanel, true);

            fixerDialog.addHierarchyListener(new HierarchyListener() {
                @Override
		public void hierarchyChanged(HierarchyEvent e) {
                    // Reacts only when a window stops showing; the dialog is then disposed and set
                    // to null, so the next getFixerDialog builds a new one.
                    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && e.getSource() instanceof Window) {
                        if (!((Window) e.getSource()).isShowing() && fixerDialog != null) {
                            // remove this listener and the dialog
                            fixerDialog.removeHierarchyListener(this);
                            fixerDialog.dispose();
                            fixerDialog = null;
                            // With autocheck on, the marks stay but lose the selection highlight;
                            // with it off they are removed along with the dialog.
                            if (isAutoCheckEnabled()) {
                                getFixerPanel().clearSelection();
                                paintProblems(); // repaints the marks without the selection
                            } else {
                                sketchPanel.getDocument(0).clearCheckerMarks();
                            }
                        }
                    }
                }
            });
            fixerDialog.addWindowListener(new WindowAdapter() {
                @Override
		public void windowClosing(WindowEvent e) {
                    // Closing goes through the panel's hideWindow, pairing with the showWindow
                    // call in performCheck.
                    sketchPanel.hideWindow(fixerDialog);
                }
            });
            fixerDialog.setTitle(RESULT_DIALOG_TITLE);
        }
        return fixerDialog;
    }

    /**
     * Builds a "Fix" menu from the current results that include the given atom or bond: a result
     * with one fixer gets a plain item, one with several gets a submenu of fixers, and one with no
     * fixers adds nothing, so the menu can be empty.
     */
    protected JMenu getLocalFixMenu(final Object atomOrBond) {
        final JMenu menu = new JMenu("Fix");

        // Stale results could point at atoms or bonds that have since changed, so no menu is
        // offered until a new check finishes.
        if (lastCheckedGrinvCC != sketchPanel.getMol().getGrinvCC()) {
            return null;
        }

        final List<StructureCheckerResult> resultList = getRunner().getResultList();

        if (atomOrBond != null && (atomOrBond instanceof MolAtom || atomOrBond instanceof MolBond)) {
            for (final StructureCheckerResult result : resultList) {
                @SuppressWarnings("rawtypes")
                final List problemElements = (atomOrBond instanceof MolAtom) ? result.getAtoms() : result.getBonds();
                boolean elementFound = false;
                for (int j = 0; j < problemElements.size() && !elementFound; ++j) {
                    // Compares by reference, so only the very atom or bond object named in the
                    // result matches; the flag stops the scan after the first match in each
                    // result.
                    if (problemElements.get(j) == atomOrBond) {
                        elementFound = true;
                        final List<StructureFixer> fixerList = getRunner().getFixers(result);
                        if (fixerList != null && !fixerList.isEmpty()) {
                            if (fixerList.size() == 1) {
                                final JMenuItem item = new JMenuItem(new AbstractAction() {
                                    private static final long serialVersionUID = 2254741152344930452L;

                                    @Override
				    public void actionPerformed(ActionEvent e) {
                                        // Historizes before fixing so the menu action can be
                                        // undone, then repaints to show the edited structure.
                                        sketchPanel.getEditor().historize();
                                        fixerList.get(0).fix(result);
                                        sketchPanel.repaint();
                                    }
                                });
                                item.setText(result.getLocalMenuName());
                                menu.add(item);
                            } else {
                                final JMenu item = new JMenu();
                                for (final StructureFixer fixerItem : fixerList) {
                                    final JMenuItem item2 = new JMenuItem(new AbstractAction() {
                                        private static final long serialVersionUID = 2254741152344930452L;

                                        @Override
					public void actionPerformed(ActionEvent e) {
                                            sketchPanel.getEditor().historize();
                                            fixerItem.fix(result);
                                            sketchPanel.repaint();
                                        }
                                    });
                                    item2.setText(fixerItem.getName());
                                    item.add(item2);
                                }
                                item.setText(result.getLocalMenuName());
                                menu.add(item);
                            }
                        }
                    }
                }
            }
        } else {
            return null;
        }
        return menu;
    }



}
