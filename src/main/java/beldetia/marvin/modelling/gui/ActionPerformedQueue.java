/*
 * Drains an MViewPlayer's shared actionQueue on its own thread, handling each ActionEvent by its
 * command string. Emptiness checks on the queue are made while holding the queue's lock. The
 * actionLocked flag is set before the loop and cleared after it, and a run that finds the flag set
 * returns at once. Each command updates fields of the player, such as the molecule, coordinates,
 * label, iterators or settings windows, and then revalidates the view. Molecule changes are handed
 * to new SetMoleculeThred threads, and the loop ends once the player's cancelled flag is set.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;

/**
 * Keeps only a reference to its player; every piece of state it reads or changes lives on that
 * player.
 */
class ActionPerformedQueue implements Runnable {

    /**
     *
     * @param viewPlayer
     * {@code Viewplayer} that this queue belongs to
     */
    protected ActionPerformedQueue(MViewPlayer viewPlayer) {
        this.viewPlayer = viewPlayer;
    }

    @Override
    public void run() {
        ActionEvent ae;
        // Returning early here leaves the action lock as it was, so only the run that set it
        // clears it.
        if (viewPlayer.isActionLocked()) {
            return;
        }
        if (viewPlayer.isCancelled()) {
            return;
        }

        viewPlayer.setActionLocked(true);

        synchronized (viewPlayer.actionQueue) {
            if (!viewPlayer.actionQueue.isEmpty()) {
                // nothing to do
            }
        }

        // Polls the queue and handles the queued actions until cancelled.
        String command;
        // When the queue is empty, each pass sleeps 10 ms and loops, so an idle player polls about
        // 100 times a second. An interrupted sleep sets cancelled, which ends the loop at the next
        // check.
        for (;;) {
            boolean isEmpty;
            synchronized (viewPlayer.actionQueue) {
                isEmpty = viewPlayer.actionQueue.isEmpty();
            }
            if (isEmpty) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    viewPlayer.setCancelled(true);
                }
            }
            if (isEmpty && !viewPlayer.isCancelled()) {
                continue;
            }
            // Cancellation is tested before an element is taken, so no event is removed once the
            // player is cancelled.
            if (viewPlayer.isCancelled()) {
                break;
            }
            // Index 0 holds the oldest event, so events are handled in the order they were queued.
            ae = (ActionEvent) viewPlayer.actionQueue.remove(0);
            command = ae.getActionCommand();

            if (command.equals("exit")) {
                System.err.println("Saving user settings...");
                // Holding the settings lock, this branch records which windows were visible and
                // the window bounds, then saves them. A failed save only prints its stack trace,
                // and windowClosing still runs.
                synchronized (viewPlayer.viewPlayerSettings) {
                    viewPlayer.viewPlayerSettings.setProperty(
                            "viewPlayerShowSettings",
                            Boolean.toString(viewPlayer.settings.isVisible()));
                    viewPlayer.settings.exit();
                    if (viewPlayer.streamIterator != null) {
                        viewPlayer.viewPlayerSettings.setProperty(
                                "viewPlayerShowStreamSettings",
                                Boolean.toString(
                                        viewPlayer.streamIterator.isVisible()));
                        viewPlayer.streamIterator.exit();
                        viewPlayer.streamIterator = null;
                    }
                    viewPlayer.settings = null;
                    // Bounds are stored as four integer properties; for example, a window at (100,
                    // 50) sized 800x600 gives X=100, Y=50, Width=800 and Height=600.
                    Rectangle b = viewPlayer.getBounds();
                    viewPlayer.viewPlayerSettings.setProperty(
                            "viewPlayerWindowX", Integer.toString(b.x));
                    viewPlayer.viewPlayerSettings.setProperty(
                            "viewPlayerWindowY", Integer.toString(b.y));
                    viewPlayer.viewPlayerSettings.setProperty(
                            "viewPlayerWindowWidth", Integer.toString(b.width));
                    viewPlayer.viewPlayerSettings.setProperty(
                            "viewPlayerWindowHeight", Integer.toString(
                                    b.height));
                    try {
                        viewPlayer.viewPlayerSettings.save(
                                "Settings by MViewPlayer");
                    } catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                }
                viewPlayer.windowClosing(null);

            } else if (command.equals("open")) {

                // Nothing is loaded here; loading is done by the "file" branch, which reads
                // viewPane.getFile().
                viewPlayer.viewPane.showFileOpenDialog();

            } else if (command.equals("file")) {
                File file = viewPlayer.viewPane.getFile();
                // The working directory is recorded in the user settings before the null check, so
                // it is kept even when no file was chosen.
                viewPlayer.workingDirectory =
                        viewPlayer.viewPane.getDirectory();
                UserSettings us = viewPlayer.viewPane.getUserSettings();
                us.setViewLoadWorkingDir(
                        viewPlayer.workingDirectory.getAbsolutePath());
                viewPlayer.viewPane.setUserSettings(us);

                if (file != null) {
                    // For the first file the player is paused and a cyclic MoleculeLoader is built
                    // over that single path. A null source named "File" is inserted at index 0 of
                    // both source lists, and the settings are told the sources changed. The first
                    // molecule is then set on a new thread while the iterator's lock is held. Once
                    // an iterator exists, further files are only appended to fileNames.
                    if (viewPlayer.molIterator == null) {
                        viewPlayer.setPause(true);
                        String[] fn = new String[1];
                        fn[0] = file.getAbsolutePath();
                        MoleculeLoader ml = new MoleculeLoader(
                                viewPlayer,
                                fn);
                        ml.setCyclicMode(true);
                        viewPlayer.molIterator = ml;
                        viewPlayer.sourceIteratorVector.insertElementAt(null,
                                       0);
                        viewPlayer.sourceIteratorNames.insertElementAt(
                                "File", 0);
                        viewPlayer.settings.sourceSelectionChanged();
                        synchronized (viewPlayer.molIterator) {
                            if (viewPlayer.molIterator.hasNext()) {
                                new Thread(
                                        viewPlayer.new
                                        SetMoleculeThred(
                                        (Molecule) viewPlayer.molIterator.
                                        next())).
                                        start();
                            }
                        }
                    } else {
                        synchronized (viewPlayer.fileNames) {
                            viewPlayer.fileNames.addElement(file.
                                    getAbsolutePath());
                        }
                    }
                }

            } else if (command.equals("newMol")) {
                // The new molecule is read back from the first document, and coordinates gets one
                // zeroed row of three per atom. The label starts as the counter, is replaced by
                // labelString when set, and is replaced again by the stream label when a stream
                // exists.
                viewPlayer.viewPane.setM(0, viewPlayer.newMol);
                MDocument firstDoc =
                        viewPlayer.viewPane.getDocuments()[0];
                viewPlayer.m = firstDoc.getAllMolecules()[0];
                viewPlayer.coordinates =
                        new double[viewPlayer.m.getAtomCount()][3];
                String label = Integer.toString(viewPlayer.counter);
                if (viewPlayer.labelString != null) {
                    label = viewPlayer.labelString;
                }
                if (viewPlayer.streamIterator != null) {
                    label = viewPlayer.streamIterator.getLabel();
            }
                viewPlayer.viewPane.setL(0, label);
                viewPlayer.mP.repaintMolComponent(0);

            } else if (command.equals("redraw")) {

                // Each atom takes its row of coordinates, so coordinates needs at least
                // m.getAtomCount() rows, as allocated by newMol.
                for (int i = 0; i < viewPlayer.m.getAtomCount(); ++i) {
                    viewPlayer.m.getAtom(i).setXYZ(
                            viewPlayer.coordinates[i][0],
                            viewPlayer.coordinates[i][1],
                            viewPlayer.coordinates[i][2]);
                }

                String label = Integer.toString(viewPlayer.counter);
                if (viewPlayer.labelString != null) {
                    label = viewPlayer.labelString;
                }
                if (viewPlayer.streamIterator != null) {
                    label = viewPlayer.streamIterator.getLabel();
                }
                viewPlayer.viewPane.setL(0, label);
                viewPlayer.mP.repaintMolComponent(0);

            } else if (command.equals("Next")) {

                // Ignored while the player is already waiting for a molecule. The current stream
                // element is removed under the stream's lock. A new SetMoleculeThred thread starts
                // when a molecule iterator exists; otherwise the waiting flag is set.
                if (!viewPlayer.isWaitingForNextMolecule()) {

                    // In autoplay mode the player keeps running; otherwise
                    // it is paused first.
                    if (!viewPlayer.isAutoPlay()) {
                        viewPlayer.setPause(true);
                        viewPlayer.fpsDelay();
                        viewPlayer.viewPane.getVisibleButtonB(1).setText("Play");
                    }

                    if (viewPlayer.streamIterator != null) {
                        synchronized (viewPlayer.streamIterator) {
                            viewPlayer.streamIterator.remove();
                        }
                    }

                    if (viewPlayer.molIterator != null) {
                        new Thread(viewPlayer.new
                                SetMoleculeThred()).start();

                    } else {
                        viewPlayer.setWaitingForNextMolecule(true);
                    }
                }
            } else if (command.equals("Play")) {
                ((AbstractButton) ae.getSource()).setText("Pause");
                // The button's text becomes the opposite command, so the same button sends Play
                // and Pause in turn.
                viewPlayer.setPause(false);

            } else if (command.equals("Pause")) {
                ((AbstractButton) ae.getSource()).setText("Play");
                viewPlayer.setPause(true);

            } else if (command.equals("Step")) {
                viewPlayer.setOneStepAllowed(true);
                viewPlayer.viewPane.getVisibleButtonB(1).setText(
                        "Play");

            } else if (command.equals("Settings")) {
                // vis is true only when every existing window is visible, and all of them are then
                // set to the opposite. For example, with settings shown and the stream window
                // hidden, vis is false and both windows are shown.
                boolean vis = viewPlayer.settings.isVisible();
                if (viewPlayer.streamIterator != null) {
                    vis &= viewPlayer.streamIterator.isVisible();
                    viewPlayer.streamIterator.setVisible(!vis);
                }
                viewPlayer.settings.setVisible(!vis);

            } else if (command.equals("label")) {
                // The precedence here differs from newMol and redraw: labelString overrides the
                // stream label instead of the other way round.
                String label = Integer.toString(viewPlayer.counter);
                if (viewPlayer.streamIterator != null) {
                    label = viewPlayer.streamIterator.getLabel();
                }
                if (viewPlayer.labelString != null) {
                    label = viewPlayer.labelString;
                }
                viewPlayer.viewPane.setL(0, label);
            } else {
                // Any unrecognised command pauses the player and closes the window before it is
                // logged.
                viewPlayer.setPause(true);
                viewPlayer.windowClosing(null);
                System.err.println("Unknown action: " + command);

            }
            // Runs after every handled command, whatever the branch.
            viewPlayer.viewPane.validate();

            // Checking again here stops the loop right after a command, without another pass or
            // sleep.
            if (viewPlayer.isCancelled()) {
                break;
            }
        }

        // Cleared only after the loop ends, which lets a later run enter the loop again.
        viewPlayer.setActionLocked(false);
    }

    private final MViewPlayer viewPlayer;

}
