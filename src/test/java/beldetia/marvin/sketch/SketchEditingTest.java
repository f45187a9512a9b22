package beldetia.marvin.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;

/**
 * Draws with the sketch modes of the editor the way the canvas drives it:
 * the pointer is moved, then the button pressed, dragged and released.
 */
public class SketchEditingTest {

    private MolEditor editor;

    @Before
    public void createEditor() {
        MolPainter painter = new MolPainter(new MolPainterCommon(), 0.0, 0.0, 0.0, 0.0);
        editor = new MolEditor(painter, new CallbackIface() {
            public Object callback(String cmd, Object arg) {
                return null;
            }
        });
    }

    private void move(float x, float y) {
        editor.setScreenPointerPos(x, y, 0f);
        editor.command(1, 0);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        move(x0, y0);
        editor.command(5, 0);
        editor.setScreenPointerPos((x0 + x1) / 2, (y0 + y1) / 2, 0f);
        editor.command(2, 0);
        editor.setScreenPointerPos(x1, y1, 0f);
        editor.command(2, 0);
        editor.command(7, 0);
    }

    @Test
    public void bondToolDrawsABondAndUndoRemovesIt() {
        editor.setSketchMode(new BondSM(editor, 1), false);
        drag(0f, 0f, 3f, 0f);
        assertEquals(2, editor.getMol().getAtomCount());
        assertEquals(1, editor.getMol().getBondCount());
        assertEquals(6, editor.getMol().getAtom(0).getAtno());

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
        move(0.77f, 0f);
        editor.command(5, 0);
        editor.command(7, 0);
        assertEquals(0, editor.getMol().getBondCount());
    }
}
