package beldetia.marvin.paint.internal;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.junit.Before;
import org.junit.Test;

/**
 * The painter's bounds and scaling for phenol, whose atoms span x -1.2124..1.2124 and
 * y -1.4..2.9 (the oxygen on top): the bounds with their margin of 0.8 fit the screen, and
 * molecule points map to screen points and back.
 */
public class MolPainterTest {

    private static final String PHENOL =
            "\n  test\n\n"
            + "  7  7  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    1.4000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.2124    0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.2124   -0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000   -1.4000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2124   -0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2124    0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    2.9000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  2  0\n  2  3  1  0\n  3  4  2  0\n  4  5  1  0\n  5  6  2  0\n  6  1  1  0\n"
            + "  1  7  1  0\n"
            + "M  END\n";

    private Molecule mol;
    private MolPainter painter;

    @Before
    public void setUp() throws Exception {
        mol = MolImporter.importMol(PHENOL);
        painter = new MolPainter(new MolPainterCommon());
        painter.setBoundsFor(new MoleculeGraph[] {mol});
    }

    private Point screenPoint(int atom) {
        MolAtom a = mol.getAtom(atom);
        return painter.calcGP(a.getX(), a.getY(), a.getZ());
    }

    @Test
    public void fitsAndCentresOnTheScreen() {
        Dimension screen = new Dimension(300, 200);
        // the height limits: 200 / (2 * (2.15 + 0.8))
        double s = painter.maxScale(screen);
        assertEquals(200 / 5.9, s, 1e-9);
        painter.setScale(s);
        painter.setScreen(screen);
        painter.setCentralized(true);
        // the centre of the bounds (0, 0.75) is the centre of the screen; y points down
        assertEquals(new Point(150, 27), screenPoint(6));
        assertEquals(new Point(150, 173), screenPoint(3));
        assertEquals(new Point(109, 102), screenPoint(1));
        // the screen point maps back to the atom
        DPoint3 p = painter.calcMolP(150, 100);
        assertEquals(0, p.x, 1e-9);
        assertEquals(0.75, p.y, 1e-9);

        // a printer scale enlarges the drawing, so the fitting scale shrinks by as much
        painter.setPrinterScale(2);
        assertEquals(s / 2, painter.maxScale(screen), 1e-9);
    }

    @Test
    public void cornerPlacementAndBoundsRectangle() {
        painter.setScale(28);
        painter.setCorner(new Point(10, 20));
        // the corner is the scroll offset: the upper left corner of the bounds, less the margin,
        // is at the negated corner point
        assertEquals(new Point(-10 + 56, -20 + 22), screenPoint(6));
        assertEquals(new Rectangle(-10, -20, 113, 166), painter.getBounds());
        // an empty molecule has empty bounds: the margins only
        painter.setBoundsFor(new MoleculeGraph[] {new Molecule()});
        assertEquals(new Rectangle(-10, -20, 45, 45), painter.getBounds());
        // so has an empty cell of the viewer, which has no document
        painter.setBoundsFor(new MoleculeGraph[] {mol});
        painter.setBoundsFor((MDocument) null);
        assertEquals(new Rectangle(-10, -20, 45, 45), painter.getBounds());
    }
}
