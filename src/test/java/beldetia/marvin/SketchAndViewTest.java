/*
 * Opens the sketcher and viewer windows and checks what they show once files are loaded. It covers
 * menus, where atoms land on the canvas, SMILES output, the Copy item's enabled state, a clipboard
 * paste, the molecules of an SD file in the viewer's cells, an edit carried from viewer to
 * sketcher and back, and grid scrolling. Swing components are created and read inside
 * invokeAndWait blocks. Loaded molecules appear only later, so the tests poll with 100 ms sleeps
 * until the expected state shows up. setUp skips every test when no display is available.
 */
package beldetia.marvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The sketcher's and the viewer's windows as their starts open them, on a
 * small SD file of three molecules.
 */
public class SketchAndViewTest {

    private File sdf;
    private File molfile;

    @Before
    public void setUp() throws Exception {
        // assumeFalse marks the test as skipped rather than failed on a headless machine, where
        // real frames cannot be created.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        sdf = new File(getClass().getResource("/beldetia/marvin/three.sdf").toURI());
        molfile = new File(getClass().getResource("/beldetia/marvin/acetic.mol").toURI());
    }

    /**
     * Depth-first search for the first descendant of c that is an instance of type. Each child is
     * tested before its subtree, and null is returned when there is no match.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test(timeout = 60000)
    public void sketchWindowOpensAFileWithItsMenus() throws Exception {
        // One-element arrays carry values out of the anonymous Runnable, which can only capture
        // final locals.
        final Sketch[] w = new Sketch[1];
        final MSketchPane[] pane = new MSketchPane[1];
        final int[] menus = new int[1];
        // invokeAndWait runs the block on the event dispatch thread and blocks the test until it
        // finishes.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                w[0] = new Sketch();
                w[0].pack();
                w[0].setVisible(true);
                pane[0] = find(w[0].getContentPane(), MSketchPane.class);
                javax.swing.JMenuBar bar = find(pane[0], javax.swing.JMenuBar.class);
                menus[0] = bar != null ? bar.getMenuCount() : 0;
                pane[0].setMol(molfile, null);
            }
        });
        // Polls every 100 ms, at most 300 times, until the pane reports atoms. If time runs out
        // the loop just ends, and the later assertions fail instead.
        for (int i = 0; i < 300 && pane[0].getMol().getAtomCount() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue("menus: " + menus[0], menus[0] >= 4);
        // the loaded molecule is drawn inside the visible canvas
        final String[] outside = new String[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                SketchPanel panel = find(pane[0], SketchPanel.class);
                Dimension d = panel.getCanvas().getSize();
                Molecule mol = panel.getMol();
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    MolAtom a = mol.getAtom(i);
                    // calcGP maps the atom's model coordinates to a canvas point, which must fall
                    // within 0 to width - 1 and 0 to height - 1. outside keeps the last offending
                    // atom, and null means all atoms were inside.
                    Point p = panel.getEditor().getPainter().calcGP(a.getX(), a.getY(), a.getZ());
                    if (p.x < 0 || p.y < 0 || p.x >= d.width || p.y >= d.height) {
                        outside[0] = p + " not in " + d;
                    }
                }
                w[0].dispose();
            }
        });
        assertNull(outside[0], outside[0]);
        // The loaded molecule is written as SMILES, and trim removes any trailing line break
        // before the comparison.
        assertEquals("CC(O)=O", pane[0].getMol("smiles").trim());
    }

    /** The item of a command in the menus of a menu bar, or null. */
    private static JMenuItem menuItem(JMenuBar bar, String command) {
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenuItem item = menuItem(bar.getMenu(i), command);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private static JMenuItem menuItem(JMenu menu, String command) {
        // the menus fill in as they are opened
        for (MenuListener l : menu.getMenuListeners()) {
            l.menuSelected(new MenuEvent(menu));
        }
        // Submenus are searched recursively, and each one is filled through its own listeners
        // before its items are read. The first match in menu order wins.
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu) {
                JMenuItem item = menuItem((JMenu) c, command);
                if (item != null) {
                    return item;
                }
            } else if (c instanceof JMenuItem && command.equals(((JMenuItem) c).getActionCommand())) {
                return (JMenuItem) c;
            }
        }
        return null;
    }

    /** Opens a sketcher window on the acetic acid file and waits until it is loaded. */
    private MSketchPane openSketch(final Sketch[] w) throws Exception {
        final MSketchPane[] pane = new MSketchPane[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                w[0] = new Sketch();
                w[0].pack();
                w[0].setVisible(true);
                pane[0] = find(w[0].getContentPane(), MSketchPane.class);
                pane[0].setMol(molfile, null);
            }
        });
        // Same polling as in the first test. The pane is returned even if loading never finished.
        for (int i = 0; i < 300 && pane[0].getMol().getAtomCount() == 0; i++) {
            Thread.sleep(100);
        }
        return pane[0];
    }

    /**
     * Edit > Copy takes the selection: it is off while nothing is selected
     * (it threw a NullPointerException then) and copies once all is selected.
     */
    @Test(timeout = 60000)
    public void sketchCopyWaitsForASelection() throws Exception {
        final Sketch[] w = new Sketch[1];
        final MSketchPane pane = openSketch(w);
        final boolean[] enabled = new boolean[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // menuItem returns null when no item has the command "copy". The next line would
                // then throw inside invokeAndWait.
                JMenuItem copy = menuItem(find(pane, JMenuBar.class), "copy");
                enabled[0] = copy.isEnabled();
                ((SketchPanel) pane.getMolPanel()).doSelectAll();
                enabled[1] = copy.isEnabled();
                // doClick(0) fires the item with no press delay, and only after everything is
                // selected.
                copy.doClick(0);
                w[0].dispose();
            }
        });
        assertFalse("copy without selection", enabled[0]);
        assertTrue("copy with selection", enabled[1]);
    }

    @Test
    public void smilesTextOnTheClipboardPastesAsItsMolecule() {
        // The StringSelection carries plain text, and getObjectFromTransferable turns it into a
        // Molecule; CCO gives three atoms.
        Object o = beldetia.marvin.modules.datatransfer.ClipboardHandler.getObjectFromTransferable(
                new java.awt.datatransfer.StringSelection("CCO"));
        assertEquals(3, ((Molecule) o).getAtomCount());
    }

    /** Starts the viewer with the arguments and waits until its cell holds a molecule. */
    private static MViewPane openView(int cell, String... args) throws Exception {
        // After main, the loop scans all frames every 100 ms for a displayable View and takes its
        // MViewPane. It stops once the given cell holds a molecule, or after 300 tries.
        View.main(args);
        MViewPane pane = null;
        for (int i = 0; i < 300 && (pane == null || pane.getM(cell) == null); i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                // Frame.getFrames also returns frames already disposed, so isDisplayable keeps the
                // windows of earlier tests out.
                if (f instanceof View && f.isDisplayable()) {
                    pane = find(((View) f).getContentPane(), MViewPane.class);
                }
            }
        }
        assertNotNull(pane);
        return pane;
    }

    /**
     * Disposes every View frame, so a later test's scan finds only its own window.
     */
    private static void closeViews() {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof View) {
                f.dispose();
            }
        }
    }

    @Test(timeout = 60000)
    public void viewWindowShowsTheMoleculesOfAFile() throws Exception {
        // Waiting for cell 2, the last of the three molecules, means cells 0 to 2 are filled when
        // their counts of 3, 6 and 4 atoms are read.
        MViewPane pane = openView(2, sdf.getPath());
        assertEquals(3, pane.getM(0).getAtomCount());
        assertEquals(6, pane.getM(1).getAtomCount());
        assertEquals(4, pane.getM(2).getAtomCount());
        // the radio items of the display options stay tied to their actions once a file is in
        for (Frame f : Frame.getFrames()) {
            if (f instanceof View && f.isDisplayable()) {
                JMenuBar bar = ((View) f).getJMenuBar();
                for (int i = 0; i < bar.getMenuCount(); i++) {
                    assertRadioItemsHaveText(bar.getMenu(i));
                }
            }
        }
        closeViews();
    }

    /**
     * Fills each menu through its listeners, as menuItem does, then requires every radio item at
     * any depth to have non-empty text.
     */
    private static void assertRadioItemsHaveText(JMenu menu) {
        for (MenuListener l : menu.getMenuListeners()) {
            l.menuSelected(new MenuEvent(menu));
        }
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu) {
                assertRadioItemsHaveText((JMenu) c);
            } else if (c instanceof javax.swing.JRadioButtonMenuItem) {
                String text = ((javax.swing.JRadioButtonMenuItem) c).getText();
                assertTrue("blank item in " + menu.getText(), text != null && text.length() > 0);
            }
        }
    }

    /**
     * Edit Structure opens the selected cell in the sketcher; an edit made
     * there comes back to the cell when the sketcher closes.
     */
    @Test(timeout = 60000)
    public void viewOpensACellInTheSketcherAndTakesTheEditBack() throws Exception {
        final MViewPane pane = openView(2, sdf.getPath());
        final ViewPanel vp = (ViewPanel) pane.getMolPanel();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Selects cell 1, the six-atom molecule, before firing the action, so the sketcher
                // opens on that cell.
                vp.setSelectedCellIndex(1);
                vp.getViewActions().getEditStructure().actionPerformed(
                        new ActionEvent(vp, ActionEvent.ACTION_PERFORMED, "editStructure"));
            }
        });
        final int[] atoms = new int[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            // Frames without a SketchPanel leave sp null, so the search moves on until the first
            // visible frame that has one.
            public void run() {
                SketchPanel sp = null;
                for (Frame f : Frame.getFrames()) {
                    if (f.isVisible() && sp == null) {
                        sp = find(f, SketchPanel.class);
                    }
                }
                atoms[0] = sp.getMol().getAtomCount();
                // The first atom becomes atomic number 7. historize is called after the change and
                // before doClose.
                sp.getEditor().getMol().getAtom(0).setAtno(7);
                sp.getEditor().historize();
                sp.doClose();
            }
        });
        assertEquals("benzene in the sketcher", 6, atoms[0]);
        // Polls up to 100 times, 100 ms apart, for the changed atom to reach cell 1 of the viewer;
        // the atom count must stay 6.
        for (int i = 0; i < 100 && pane.getM(1).getAtom(0).getAtno() != 7; i++) {
            Thread.sleep(100);
        }
        assertEquals(7, pane.getM(1).getAtom(0).getAtno());
        assertEquals(6, pane.getM(1).getAtomCount());
        closeViews();
    }

    /** Scrolling the grid shows the records from the row scrolled to. */
    @Test(timeout = 60000)
    public void gridScrollsToLaterRecords() throws Exception {
        // Writes the three-molecule file twelve times in a row, 36 records, so the grid has rows
        // to scroll through.
        File many = File.createTempFile("many", ".sdf");
        many.deleteOnExit();
        byte[] three = Files.readAllBytes(sdf.toPath());
        OutputStream out = new FileOutputStream(many);
        for (int i = 0; i < 12; i++) {
            out.write(three);
        }
        out.close();
        final ViewPanel vp = (ViewPanel) openView(0, "--gridbag", many.getPath()).getMolPanel();
        final ViewHandler vh = vp.getViewHandler();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The scroll bar value is a row number, so the top-left cell should become 3 *
                // cols; for example, with 4 columns it is cell 12.
                find(vp, JScrollBar.class).setValue(3);
            }
        });
        int cols = vh.getColumnCount();
        for (int i = 0; i < 100 && vh.getTopLeft() != 3 * cols; i++) {
            Thread.sleep(100);
        }
        assertEquals(3 * cols, vh.getTopLeft());
        // record 3 * cols + 1 of the file is benzene, the second of each three
        assertEquals(6, vh.getCanvas(3 * cols + 1).getDocument().getPrimaryMolecule().getAtomCount());
        closeViews();
    }
}
