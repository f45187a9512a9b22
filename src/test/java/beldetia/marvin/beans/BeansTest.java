/*
 * Checks that MSketchPane and MViewPane return the molecule they were given while shown in a
 * JFrame. The sketch pane is read back as a Molecule and as SMILES, the view pane from cell 0. All
 * Swing work runs inside invokeAndWait on the event thread, which blocks until it finishes.
 * Results leave through final arrays, since the anonymous Runnable can only capture final locals,
 * and are asserted afterwards on the test thread.
 */
package beldetia.marvin.beans;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * The beans embedded in a frame, as a program using them does: a molecule is
 * set and read back.
 */
public class BeansTest {

    @Before
    public void needsADisplay() {
        // On a headless JVM the test is skipped rather than failed, since a JFrame cannot be
        // created there.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @Test(timeout = 60000)
    public void sketchPaneGivesTheMoleculeBack() throws Exception {
        final Molecule mol = MolImporter.importMol("CCO");
        final Object[] got = new Object[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                MSketchPane pane = new MSketchPane();
                JFrame f = new JFrame();
                f.getContentPane().add(pane);
                f.pack();
                f.setVisible(true);
                pane.setMol(mol);
                got[0] = pane.getMol();
                got[1] = pane.getMol("smiles");
                f.dispose();
            }
        });
        assertEquals(3, ((Molecule) got[0]).getAtomCount());
        // trim drops any surrounding whitespace or line ending the SMILES output may carry before
        // comparing with the input string.
        assertEquals("CCO", ((String) got[1]).trim());
    }

    @Test(timeout = 60000)
    public void viewPaneGivesTheCellMoleculeBack() throws Exception {
        final Molecule mol = MolImporter.importMol("c1ccccc1");
        final Molecule[] got = new Molecule[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                MViewPane pane = new MViewPane();
                JFrame f = new JFrame();
                f.getContentPane().add(pane);
                f.pack();
                f.setVisible(true);
                pane.setM(0, mol);
                got[0] = pane.getM(0);
                f.dispose();
            }
        });
        assertEquals(6, got[0].getAtomCount());
    }
}
