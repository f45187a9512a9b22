/*
 * Drives a MolEditor through its sketch modes as a canvas would, without a window. Each test picks
 * a mode with setSketchMode, sends pointer positions and numeric commands through move, drag and
 * click, then checks the editor's molecule, selection or pointed object, and often undo and redo.
 * Positions are passed in the same units as atom coordinates. A drag from (0, 0) to (3, 0) leaves
 * atoms at 0 and 1.54, so the tests use the midpoint 0.77 to point at that bond and 1.54 to point
 * at its end atom.
 */
package beldetia.marvin.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateSetLocation;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Draws with the sketch modes of the editor the way the canvas drives it:
 * the pointer is moved, then the button pressed, dragged and released.
 */
public class SketchEditingTest {

    /**
     * Rebuilt before every test by createEditor, so no test sees another's molecule or undo
     * history.
     */
    private MolEditor editor;

    @Before
    public void createEditor() {
        MolPainter painter = new MolPainter(new MolPainterCommon(), 0.0, 0.0, 0.0, 0.0);
        // Every callback returns null, so nothing outside the editor reacts to its commands.
        editor = new MolEditor(painter, new CallbackIface() {
            public Object callback(String cmd, Object arg) {
                return null;
            }
        });
        // the capture distances the sketch panel gives the editor by default
        editor.edit(13, 0.3);
        editor.edit(12, 0.1);
    }

    /**
     * Each position update is followed by command 1; the tests call this before click so the press
     * and release act at this position.
     */
    private void move(float x, float y) {
        editor.setScreenPointerPos(x, y, 0f);
        editor.command(1, 0);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        move(x0, y0);
        editor.command(5, 0);
        // A midpoint step sends one intermediate command 2 before the end point.
        editor.setScreenPointerPos((x0 + x1) / 2, (y0 + y1) / 2, 0f);
        editor.command(2, 0);
        editor.setScreenPointerPos(x1, y1, 0f);
        editor.command(2, 0);
        // Command 7 closes the sequence that command 5 opened.
        editor.command(7, 0);
    }

    private void click() {
        // The same opening and closing commands as drag, with no pointer motion in between.
        editor.command(5, 0);
        editor.command(7, 0);
    }

    /** A ring template held at its centre, as the template tool bar gives it. */
    private Molecule ring(int index) throws Exception {
        ArrayList<Template> rings = TemplateSetLocation.importTemplates(
                getClass().getResource("/beldetia/marvin/templates/rings.t").toString(), 100);
        // Cloned so placing it cannot change the loaded template.
        Molecule mol = rings.get(index).getMolecule().cloneMolecule();
        // Sets the molecule's own centre as its location, so the mode holds the ring by its
        // centre.
        mol.setLocation(mol.calcCenter());
        return mol;
    }

    @Test
    public void modesEditAKnownMoleculeAndUndoRestoresIt() throws Exception {
        Molecule acid = MolImporter.importMol("CC(=O)O");
        // Cleaned to 2D before edit(0, ...) loads it; atom 0 is the methyl carbon, 1 the carbonyl
        // carbon, 3 the hydroxyl oxygen, and bond 0 is C-C.
        acid.clean(2, null);
        editor.edit(0, acid);
        MolAtom c1 = editor.getMol().getAtom(0), c2 = editor.getMol().getAtom(1);

        // the double bond tool clicked on the C-C bond makes it double
        editor.setSketchMode(new BondSM(editor, 2), false);
        // Points at the midpoint of the C-C bond.
        move((float) (c1.getX() + c2.getX()) / 2, (float) (c1.getY() + c2.getY()) / 2);
        click();
        assertEquals(2, editor.getMol().getBond(0).getType());
        editor.undo();
        assertEquals(1, editor.getMol().getBond(0).getType());

        // the "-" key on the hydroxyl oxygen charges it, the element stays
        MolAtom oh = editor.getMol().getAtom(3);
        move((float) oh.getX(), (float) oh.getY());
        // An atom with number 0 and charge -1: setting this mode while pointing at the oxygen
        // applies the charge at once, without a click, and keeps element 8.
        MolAtom minus = new MolAtom(0);
        minus.setCharge(-1);
        editor.setSketchMode(new AtomSM(editor, minus), false);
        assertEquals(8, editor.getMol().getAtom(3).getAtno());
        assertEquals(-1, editor.getMol().getAtom(3).getCharge());
        editor.undo();
        assertEquals(0, editor.getMol().getAtom(3).getCharge());
    }

    @Test
    public void bondToolDrawsABondAndUndoRemovesIt() {
        editor.setSketchMode(new BondSM(editor, 1), false);
        // Draws one bond with two new carbon atoms, at x 0 and 1.54.
        drag(0f, 0f, 3f, 0f);
        assertEquals(2, editor.getMol().getAtomCount());
        assertEquals(1, editor.getMol().getBondCount());
        assertEquals(6, editor.getMol().getAtom(0).getAtno());

        // Undo removes the bond and redo brings it back, each in one step.
        editor.undo();
        assertEquals(0, editor.getMol().getBondCount());
        editor.redo();
        assertEquals(1, editor.getMol().getBondCount());
    }

    @Test
    public void rectangleSelectionSelectsTheAtomsInside() {
        editor.setSketchMode(new BondSM(editor, 1), false);
        drag(0f, 0f, 3f, 0f);
        editor.setSketchMode(new RectangleSelectSM(editor), false);
        // The box from (-5, -5) to (10, 5) encloses both atoms, at x 0 and 1.54.
        drag(-5f, -5f, 10f, 5f);
        assertTrue(editor.hasSelection());
        assertEquals(2, editor.getSelectionMolecule().getAtomCount());
        assertEquals(1, editor.getSelectionMolecule().getBondCount());
    }

    @Test
    public void eraserDeletesThePointedBond() {
        editor.setSketchMode(new BondSM(editor, 2), false);
        drag(0f, 0f, 3f, 0f);
        assertEquals(2, editor.getMol().getBond(0).getType());
        editor.setSketchMode(new RubberSM(editor), false);
        // Points at the double bond's midpoint, so pressing and releasing there deletes that bond.
        move(0.77f, 0f);
        editor.command(5, 0);
        editor.command(7, 0);
        assertEquals(0, editor.getMol().getBondCount());
    }

    @Test
    public void templateIsMergedAtThePointedAtomAndUndoRemovesIt() throws Exception {
        editor.setSketchMode(new BondSM(editor, 1), false);
        drag(0f, 0f, 3f, 0f);
        Molecule cyclohexane = ring(3);
        assertEquals("Cyclohexane", cyclohexane.getName());

        editor.setSketchMode(new MoleculeSM(editor, cyclohexane), false);
        // Points at atom 1, the end of the drawn bond.
        move(1.54f, 0f);
        assertTrue(editor.getPointedObject() instanceof AtomPO);
        click();

        // spiro at the pointed atom, the ring turned away from its neighbour
        Molecule mol = editor.getMol();
        // One ring atom merges into atom 1, so there are 2 + 5 atoms and 1 + 6 bonds, and atom 1
        // gains two ring bonds.
        assertEquals(7, mol.getAtomCount());
        assertEquals(7, mol.getBondCount());
        assertEquals(1, mol.getAtom(0).getBondCount());
        assertEquals(3, mol.getAtom(1).getBondCount());
        for (int i = 2; i < 7; i++) {
            // Ring atoms 2 to 6 all have x above 1.54, on the far side from atom 0 at x 0.
            assertTrue(mol.getAtom(i).getX() > 1.54);
        }

        // A single undo removes the whole template.
        editor.undo();
        assertEquals(2, editor.getMol().getAtomCount());
        assertEquals(1, editor.getMol().getBondCount());
    }

    @Test
    public void templateOnABondIsFusedThereOnThePointersSide() throws Exception {
        editor.setSketchMode(new BondSM(editor, 1), false);
        drag(0f, 0f, 3f, 0f);
        editor.setSketchMode(new MoleculeSM(editor, ring(3)), false);
        // Just below the bond midpoint, at negative y, which is the side the ring is expected to
        // go.
        move(0.77f, -0.2f);
        assertTrue(editor.getPointedObject() instanceof BondPO);
        click();

        // the ring shares the bond: six atoms, six bonds, no bond twice
        Molecule mol = editor.getMol();
        assertEquals(6, mol.getAtomCount());
        assertEquals(6, mol.getBondCount());
        // 2 drawn atoms plus 4 new, and 1 bond plus 5 new; every y below 0.01 puts the ring on the
        // pointer's side.
        for (int i = 0; i < 6; i++) {
            assertEquals(2, mol.getAtom(i).getBondCount());
            assertTrue(mol.getAtom(i).getY() < 0.01);
        }
        // Atom 1 stays where it was, so the ring is fused onto the existing bond instead of moving
        // it.
        assertEquals(new DPoint3(1.54, 0, 0), mol.getAtom(1).getLocation());

        editor.undo();
        assertEquals(2, editor.getMol().getAtomCount());
        assertEquals(1, editor.getMol().getBondCount());
    }

    @Test
    public void templateOnARingBondIsFusedOutsideTheRing() throws Exception {
        editor.setSketchMode(new BondSM(editor, 1), false);
        drag(0f, 0f, 3f, 0f);
        editor.setSketchMode(new MoleculeSM(editor, ring(3)), false);
        // This click fuses cyclohexane below the bond, so the same point then lies inside that
        // ring.
        move(0.77f, -0.2f);
        click();

        // benzene held on the cyclohexane bond from inside the ring goes outside it: fused rings
        editor.setSketchMode(new MoleculeSM(editor, ring(4)), false);
        move(0.77f, -0.2f);
        assertTrue(editor.getPointedObject() instanceof BondPO);
        click();
        Molecule mol = editor.getMol();
        // Benzene adds 4 atoms and 5 bonds, giving 10 and 11; its new atoms 6 to 9 lie above y 0,
        // outside the first ring.
        assertEquals(10, mol.getAtomCount());
        assertEquals(11, mol.getBondCount());
        for (int i = 6; i < 10; i++) {
            assertTrue(mol.getAtom(i).getY() > 0.01);
        }
    }

    @Test
    public void paintingTheJoinOfATemplateLeavesTheDrawingInPlace() throws Exception {
        editor.setSketchMode(new BondSM(editor, 1), false);
        drag(2f, 3f, 5f, 3f);
        MolAtom a = editor.getMol().getAtom(1);
        // Screen point of atom 1 before painting; the later check maps the same coordinates, so it
        // shows whether painting changed the painter's mapping.
        Point before = editor.getPainter().calcGP(a.getX(), a.getY(), a.getZ());

        // the ring held on the atom: its join is highlighted when the canvas paints
        editor.setSketchMode(new MoleculeSM(editor, ring(3)), false);
        editor.command(3, 0);
        move((float) a.getX(), (float) a.getY());
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        // Paints a 300 by 300 frame with the held template over the atom; the drawing must not
        // shift or rescale.
        editor.paint(img.createGraphics(), new Dimension(300, 300), 0, false, false, 1.0);
        assertEquals(before, editor.getPainter().calcGP(a.getX(), a.getY(), a.getZ()));
    }
}
