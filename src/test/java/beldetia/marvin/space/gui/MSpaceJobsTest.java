/*
 * Runs the 3D viewer end to end through MSpace.main with its -s option, then inspects the window
 * it opens. The checks cover the scene's cells and components, images exported through the event
 * handler, and the monitors and labels that menu clicks or a log create. start resets the static
 * option fields, launches the viewer, finds the new frame and waits for OpenGL. menu finds an item
 * by its text path and clicks it on the event thread, and image polls until the exported file has
 * bytes. Every test is skipped on a headless system, and close disposes each showing window after
 * each test.
 */
package beldetia.marvin.space.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MolecularSurfaceComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.SecondaryStructureComponent;
import beldetia.marvin.space.monitor.AngleMonitor;
import beldetia.marvin.space.monitor.DihedralMonitor;
import beldetia.marvin.space.monitor.DistanceMonitor;
import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.space.monitor.MeasurementMonitor;

/**
 * The 3D viewer's jobs as its start (bin/mspace: MSpace -s) runs them, with its menus, on the
 * test files: a 20-residue peptide (helix, turn, two strands), acetic acid (MOL), ethanol (XYZ)
 * and the density of water on a grid (Gaussian cube).
 */
public class MSpaceJobsTest {

    /**
     * Gives each test a fresh directory for the exported images, which is removed once the test
     * ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void needsAScreen() {
        // Without a display neither a window nor an OpenGL canvas can be made, so the assumption
        // marks the test as skipped rather than failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @After
    public void close() throws Exception {
        // Disposes the windows on the event dispatch thread and waits for that to finish.
        // Otherwise a window left showing by one test would be found by errorWindow, or counted
        // among the frames, in the next one.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        w.dispose();
                    }
                }
            }
        });
    }

    /**
     * Turns the classpath resource into a file-system path through its URI, because main is given
     * file names. The File constructor accepts only file URIs, so the resources must lie in a
     * directory.
     */
    private static String file(String name) throws Exception {
        return new File(MSpaceJobsTest.class.getResource("/beldetia/marvin/space/" + name).toURI()).getPath();
    }

    /** Runs MSpace.main as bin/mspace does and returns its window once the scene is drawn. */
    private MSpace start(String... args) throws Exception {
        // the options are static fields that main fills
        MSpace.infileName.clear();
        // Every option field is reset, because an earlier test in the same JVM leaves its values
        // in these statics and they would carry over into this start.
        MSpace.moleculesFromStIn.clear();
        MSpace.sceneProperties.clear();
        MSpace.multicell = false;
        MSpace.singleCell = false;
        MSpace.processLogFile = false;
        MSpace.processLogFileRepeat = false;
        MSpace.logIs = null;
        // The frames that exist before main runs are remembered, so that the MSpace window this
        // start opens can be told apart from older ones.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        // Prepends -s to the caller's arguments; start("a", "b") passes -s, a, b to main.
        String[] all = new String[args.length + 1];
        all[0] = "-s";
        System.arraycopy(args, 0, all, 1, args.length);
        MSpace.main(all);
        MSpace w = null;
        // Keeps the last MSpace frame that was not there before. If main opened none, w stays null
        // and the assertion below fails.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MSpace && !before.contains(f)) {
                w = (MSpace) f;
            }
        }
        assertNotNull(w);
        // Polls up to 200 times at 50 ms, about 10 seconds, because main can return before the GL
        // canvas is ready; the test's 60-second timeout still bounds the whole run.
        for (int i = 0; i < 200 && !w.mspace.getGraphicScene().isGLInitialized(); i++) {
            Thread.sleep(50);
        }
        assertTrue(w.mspace.getGraphicScene().isGLInitialized());
        return w;
    }

    /**
     * Splits a path such as Display>Macromolecule>Draw Type>Spacefill at each > and looks up the
     * item. It then calls doClick(0) inside invokeAndWait, so the item's action has returned
     * before the test reads the scene.
     */
    private static void menu(MSpace w, String path) throws Exception {
        final JMenuItem item = find(w.getJMenuBar().getSubElements(), path.split(">"), 0);
        assertNotNull(path, item);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                item.doClick(0);
            }
        });
    }

    /**
     * Searches depth first. A JMenuItem, JMenu included, whose text equals path[i] either ends the
     * search at the last step or is searched with i + 1. Other elements, such as the pop-up under
     * a JMenu, are searched at the same step i. Returns null when no branch matches, which menu
     * reports with the path as its message.
     */
    private static JMenuItem find(MenuElement[] elements, String[] path, int i) {
        for (MenuElement e : elements) {
            if (e instanceof JMenuItem && path[i].equals(((JMenuItem) e).getText())) {
                if (i == path.length - 1) {
                    return (JMenuItem) e;
                }
                // A matching name whose subtree lacks the rest of the path does not end the loop,
                // so a later sibling with the same text can still complete the path.
                JMenuItem r = find(e.getSubElements(), path, i + 1);
                if (r != null) {
                    return r;
                }
            } else if (!(e instanceof JMenuItem)) {
                JMenuItem r = find(e.getSubElements(), path, i);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Saves the scene as the File menu does and reads the image back. */
    private BufferedImage image(MSpace w) throws Exception {
        // The nanoTime suffix keeps the file names apart when one test saves more than once.
        File f = new File(tmp.getRoot(), "scene" + System.nanoTime() + ".png");
        w.mspace.getEventHandler().exportImage(f.getPath(), "png");
        // While the file is still empty, the loop refreshes the scene and sleeps, up to 200 times
        // 50 ms, so the export gets the repaints it may wait for.
        for (int i = 0; i < 200 && f.length() == 0; i++) {
            w.mspace.getGraphicScene().refresh();
            Thread.sleep(50);
        }
        assertTrue(f.exists());
        return ImageIO.read(f);
    }

    /**
     * Counts opaque pixels whose channels each match the wanted colour coarsely. A channel wanted
     * as 0 must be below 60, and any other wanted value needs above 120. For red (255, 0, 0), a
     * pixel (200, 30, 40) counts and (200, 130, 40) does not.
     */
    private static int count(BufferedImage img, int r, int g, int b) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y);
                // p >>> 24 is the alpha byte, so fully transparent background pixels are skipped
                // whatever their RGB values.
                if ((p >>> 24) > 0 && near((p >> 16) & 255, r) && near((p >> 8) & 255, g) && near(p & 255, b)) {
                    n++;
                }
            }
        }
        return n;
    }

    private static boolean near(int v, int want) {
        // Every nonzero target is treated alike, so 255 and 121 give the same test. Channel values
        // from 60 to 120 match neither side.
        return want == 0 ? v < 60 : v > 120;
    }

    /**
     * Collects, in the cell's order, the components that are instances of type, subclasses
     * included. The tests' get(0) on the result throws when none was found.
     */
    private static List<GraphicComponent> components(GraphicCell cell, Class<?> type) {
        List<GraphicComponent> l = new ArrayList<GraphicComponent>();
        for (int i = 0; i < cell.getComponentCount(); i++) {
            if (type.isInstance(cell.getComponent(i))) {
                l.add(cell.getComponent(i));
            }
        }
        return l;
    }

    /**
     * Treats any showing Dialog as an error the viewer reported, and returns the first one found
     * or null.
     */
    private static Window errorWindow() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof java.awt.Dialog) {
                return w;
            }
        }
        return null;
    }

    @Test(timeout = 60000)
    public void opensPdbMolXyzAndCubeFilesInFourCells() throws Exception {
        // Asks for two rows and two columns; the four files then land in cells 0 to 3 in argument
        // order, which the checks below rely on.
        MSpace w = start("-r", "2", "-c", "2", file("peptide.pdb"), file("acetic.mol"),
                         file("ethanol.xyz"), file("water.cube"));
        GraphicScene scene = w.mspace.getGraphicScene();
        assertEquals(4, scene.getCellCount());
        assertEquals(1, components(scene.getCell(0), MacroMoleculeComponent.class).size());
        MoleculeComponent acetic = (MoleculeComponent) components(scene.getCell(1), MoleculeComponent.class).get(0);
        // Acetic acid, C2H4O2, has eight atoms only when its four hydrogens are counted.
        assertEquals(8, acetic.getMolecule().getAtomCount());
        // the XYZ file gets its bonds from the coordinates
        MoleculeComponent ethanol = (MoleculeComponent) components(scene.getCell(2), MoleculeComponent.class).get(0);
        // Ethanol, C2H6O, has nine atoms joined in a tree, so eight bonds means every bond was
        // perceived and no extra one was added.
        assertEquals(8, ethanol.getMolecule().getBondCount());
        // the cube's grid is shown as an isosurface around its atoms
        assertEquals(3, ((MoleculeComponent) components(scene.getCell(3), MoleculeComponent.class).get(0))
                     .getMolecule().getAtomCount());
        assertEquals(1, components(scene.getCell(3), MolecularSurfaceComponent.class).size());
        assertNull(errorWindow());
    }

    @Test(timeout = 60000)
    public void drawsTheProteinInTheDisplayMenusModes() throws Exception {
        MSpace w = start(file("peptide.pdb"));
        GraphicCell cell = w.mspace.getGraphicScene().getCell(0);
        String ss = "Display>Macromolecule>Secondary Structure>";
        // The three modes are clicked in turn on the same cell. The check below then shows that
        // each switch replaces the earlier component rather than adding one.
        for (String type : new String[] {"Cartoon", "Pipe and Plank", "Ribbon"}) {
            menu(w, ss + type);
        }
        // one secondary structure, drawn in the last choice
        assertEquals(1, components(cell, SecondaryStructureComponent.class).size());
        BufferedImage ribbon = image(w);
        assertNull(errorWindow());
        // the helix red and the strands green
        assertTrue(count(ribbon, 255, 0, 0) > 200);
        assertTrue(count(ribbon, 0, 255, 0) > 200);
        menu(w, "Display>Macromolecule>Draw Type>Spacefill");
        menu(w, "Display>Macromolecule>Color Type>CPK");
        BufferedImage spacefill = image(w);
        // far more of the picture covered than by the wire frame and the ribbon
        int covered = 0;
        // Counts the opaque pixels, those with alpha above zero, of the spacefill picture; the
        // same count of the ribbon picture follows.
        for (int y = 0; y < spacefill.getHeight(); y++) {
            for (int x = 0; x < spacefill.getWidth(); x++) {
                covered += (spacefill.getRGB(x, y) >>> 24) > 0 ? 1 : 0;
            }
        }
        int before = 0;
        for (int y = 0; y < ribbon.getHeight(); y++) {
            for (int x = 0; x < ribbon.getWidth(); x++) {
                before += (ribbon.getRGB(x, y) >>> 24) > 0 ? 1 : 0;
            }
        }
        // Spacefill must cover more than twice the ribbon's opaque area, e.g. 50000 pixels against
        // at most 24999. On failure the message shows both counts.
        assertTrue(covered + " / " + before, covered > 2 * before);
        // a label for each of the 20 residues
        menu(w, "Display>Labels>Residue");
        assertEquals(20, components(cell, Label.class).size());
        assertNull(errorWindow());
    }

    @Test(timeout = 60000)
    public void measuresTheAtomsALogPicks() throws Exception {
        // the log picks C2-O3, O3-C2-O4 and C1-C2-O4-H of acetic acid
        MSpace w = start("-l", file("measure.log"), file("acetic.mol"));
        GraphicCell cell = w.mspace.getGraphicScene().getCell(0);
        // each monitor is shown with its value
        for (int i = 0; i < 200 && components(cell, Label.class).size() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, components(cell, Label.class).size());
        // Each monitor is found by its class; if one is missing, get(0) throws and the test fails.
        MeasurementMonitor d = (MeasurementMonitor) components(cell, DistanceMonitor.class).get(0);
        MeasurementMonitor a = (MeasurementMonitor) components(cell, AngleMonitor.class).get(0);
        MeasurementMonitor t = (MeasurementMonitor) components(cell, DihedralMonitor.class).get(0);
        // The tolerances of 0.005 Angstrom and 0.05 degrees fit values read from coordinates to
        // two decimals. The dihedral is compared by absolute value, so either sign of 180 passes.
        assertEquals(1.21, d.measurement(), 0.005);
        assertEquals(125.0, a.measurement(), 0.05);
        assertEquals(180.0, Math.abs(t.measurement()), 0.05);
    }

    @Test(timeout = 60000)
    public void coloursTheSurfaceByTheResidueCharges() throws Exception {
        MSpace w = start(file("peptide.pdb"));
        GraphicScene scene = w.mspace.getGraphicScene();
        menu(w, "Surface>van der Waals");
        MolecularSurfaceComponent surface =
            (MolecularSurfaceComponent) components(scene.getCell(0), MolecularSurfaceComponent.class).get(0);
        // as the tree's popup menu: Properties > Color Type > Electrostatic Potential
        scene.processComponentEvent(surface, "Surface.ColorType", "ElectrostaticPotential");
        // While the mapped maximum is still zero or below, the scene is refreshed and the loop
        // waits, up to about 10 seconds, for the new colouring to be computed.
        for (int i = 0; i < 200 && surface.getMaximumMappedValue() <= 0; i++) {
            scene.refresh();
            Thread.sleep(50);
        }
        // the carbonyl oxygens are the most negative and the Asp carboxyl carbon the most
        // positive atom of Residues.txt in this peptide
        assertEquals(-0.279, surface.getMinimumMappedValue(), 0.01);
        assertEquals(0.261, surface.getMaximumMappedValue(), 0.01);
    }

    @Test(timeout = 60000)
    public void savesTheSceneAsAnImage() throws Exception {
        MSpace w = start(file("acetic.mol"));
        GraphicScene scene = w.mspace.getGraphicScene();
        BufferedImage img = image(w);
        // The exported image must match the scene's size in pixels, so the export is not scaled.
        assertEquals(scene.getWidth(), img.getWidth());
        assertEquals(scene.getHeight(), img.getHeight());
        // the two oxygens in red, on a transparent background
        assertTrue(count(img, 255, 0, 0) > 50);
        assertEquals(0, img.getRGB(0, 0) >>> 24);
    }

    @Test(timeout = 60000)
    public void labelsAndBackgroundAsTheLabelExampleSetsThem() throws Exception {
        // what LabelExample does once MSpaceEasy has installed the renderer
        final MSpaceEasy[] easy = new MSpaceEasy[1];
        final JFrame f = new JFrame();
        // Builds MSpaceEasy and the frame on the event dispatch thread and waits. The one-element
        // array hands the instance out of the anonymous Runnable, since a captured local must stay
        // final.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    easy[0] = new MSpaceEasy(false);
                } catch (Exception e) {
                    // run cannot throw checked exceptions, so a failure is wrapped here;
                    // invokeAndWait rethrows it as an InvocationTargetException, which fails the
                    // test.
                    throw new RuntimeException(e);
                }
                easy[0].setSize(300, 300);
                easy[0].addCanvas(f.getContentPane());
                f.pack();
                f.setVisible(true);
            }
        });
        GraphicScene scene = easy[0].getGraphicScene();
        // The same GL wait as in start, because here the scene is built without MSpace.main.
        for (int i = 0; i < 200 && !scene.isGLInitialized(); i++) {
            Thread.sleep(50);
        }
        Label label = easy[0].getEventHandler().createLabel("First label", new float[] {50f, 50f});
        label.setBackgroundColor(Color.black);
        // Sets the background through the string callback. #ffffff equals Color.white, which the
        // loop below polls for while it refreshes the scene.
        easy[0].callback("setProperty", new String[] {"Background.Color", "#ffffff"});
        for (int i = 0; i < 200 && !Color.white.equals(scene.getBackgroundColor()); i++) {
            scene.refresh();
            Thread.sleep(50);
        }
        assertEquals(Color.white, scene.getBackgroundColor());
        // Cell 0 still holds exactly one Label after the background change.
        assertEquals(1, components(scene.getCell(0), Label.class).size());
    }
}
