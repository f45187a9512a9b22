package beldetia.marvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MViewPane;

/**
 * The sketcher's and the viewer's windows as their starts open them, on a
 * small SD file of three molecules.
 */
public class SketchAndViewTest {

    private File sdf;

    @Before
    public void setUp() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        sdf = new File(getClass().getResource("/beldetia/marvin/three.sdf").toURI());
    }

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
        final Object[] got = new Object[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Sketch w = new Sketch();
                w.pack();
                w.setVisible(true);
                MSketchPane pane = find(w.getContentPane(), MSketchPane.class);
                pane.setMol(sdf, null);
                javax.swing.JMenuBar bar = find(pane, javax.swing.JMenuBar.class);
                got[0] = bar != null ? bar.getMenuCount() : 0;
                got[1] = pane.getMol().getAtomCount();
                w.dispose();
            }
        });
        assertTrue("menus: " + got[0], (Integer) got[0] >= 4);
        assertEquals(3, got[1]);
    }

    @Test(timeout = 60000)
    public void viewWindowShowsTheMoleculesOfAFile() throws Exception {
        View.main(new String[] {sdf.getPath()});
        MViewPane pane = null;
        for (int i = 0; i < 300 && (pane == null || pane.getM(2) == null); i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof View && f.isDisplayable()) {
                    pane = find(((View) f).getContentPane(), MViewPane.class);
                }
            }
        }
        assertNotNull(pane);
        assertEquals(3, pane.getM(0).getAtomCount());
        assertEquals(6, pane.getM(1).getAtomCount());
        assertEquals(4, pane.getM(2).getAtomCount());
        for (Frame f : Frame.getFrames()) {
            if (f instanceof View) {
                f.dispose();
            }
        }
    }
}
