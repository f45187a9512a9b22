/*
 * Feeds ComponentElements with hand-picked coordinates into the distance, angle and dihedral
 * monitors through selectItem. It then compares measurement() and getDescription() with values
 * worked out by hand. Items are used in the order they are selected, so the second of three is the
 * angle's vertex and the middle two of four form the dihedral's axis.
 */
package beldetia.marvin.space.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import beldetia.marvin.space.ComponentElement;

/**
 * The distance, angle and dihedral monitors measure the items they are given, on coordinates
 * whose results are known.
 */
public class MeasurementMonitorTest {

    /**
     * Only the coordinates are set on the element; the constructor arguments null, 2 and 0 are
     * passed as they stand.
     */
    private static ComponentElement at(float x, float y, float z) {
        ComponentElement e = new ComponentElement(null, 2, 0);
        e.setCoordinates(new float[] {x, y, z});
        return e;
    }

    /**
     * Selects the items in argument order and returns the same monitor, so a test can read a
     * measurement in one expression.
     */
    private static MeasurementMonitor fill(MeasurementMonitor m, ComponentElement... items) {
        for (ComponentElement item : items) {
            m.selectItem(item);
        }
        return m;
    }

    @Test
    public void distanceIsMeasuredWhenBothItemsAreChosen() {
        MeasurementMonitor m = new DistanceMonitor();
        m.selectItem(at(1, 2, 3));
        assertFalse(m.isFull());
        m.selectItem(at(4, 6, 3));
        assertTrue(m.isFull());
        // From (1,2,3) to (4,6,3) the differences are 3, 4 and 0, so the distance is sqrt(9 + 16)
        // = 5.
        assertEquals(5.0, m.measurement(), 1e-6);
        // at most two decimals, in Angstroms
        m = fill(new DistanceMonitor(), at(0, 0, 0), at(1, 1, 1));
        assertEquals(Math.sqrt(3), m.measurement(), 1e-6);
        // sqrt(3) is 1.7320..., so the description reads 1.73 and then the Angstrom sign. The
        // pattern accepts a point or a comma, whichever the default locale prints.
        assertTrue(m.getDescription(), m.getDescription().matches("1[.,]73 \u00C5"));
    }

    @Test
    public void angleHasItsVertexInTheMiddle() {
        // The vertex is at the origin. (1,0,0) and (0,2,0) are perpendicular whatever the arm
        // lengths, and opposite arms give 180.
        assertEquals(90.0, fill(new AngleMonitor(), at(1, 0, 0), at(0, 0, 0), at(0, 2, 0)).measurement(), 1e-4);
        assertEquals(180.0, fill(new AngleMonitor(), at(-1, 0, 0), at(0, 0, 0), at(3, 0, 0)).measurement(), 1e-4);
        // the carboxyl angle of the test acetic acid: 123 and 112 degrees from the C-C bond
        float a1 = (float) Math.toRadians(123);
        float a2 = (float) Math.toRadians(-112);
        // Arms at 123 and -112 degrees lie 235 degrees apart one way round and 360 - 235 = 125 the
        // other, and the monitor must report the smaller one.
        MeasurementMonitor m = fill(new AngleMonitor(),
            at((float) Math.cos(a1), (float) Math.sin(a1), 0), at(0, 0, 0),
            at((float) Math.cos(a2), (float) Math.sin(a2), 0));
        assertEquals(125.0, m.measurement(), 1e-3);
        // An angle of 125 degrees is printed with no decimals.
        assertTrue(m.getDescription(), m.getDescription().equals("125\u00B0"));
    }

    @Test
    public void dihedralOfTransGaucheAndMirrorImages() {
        ComponentElement b = at(0, 0, 0);
        ComponentElement c = at(0, 1.5f, 0);
        // The axis b to c runs along y. Ends at +x and -x are trans, so 180 with either sign; both
        // at +x are cis, 0; and +z or -z is a quarter turn each way.
        double trans = fill(new DihedralMonitor(), at(1, 0, 0), b, c, at(-1, 1.5f, 0)).measurement();
        assertEquals(180.0, Math.abs(trans), 1e-3);
        double cis = fill(new DihedralMonitor(), at(1, 0, 0), b, c, at(1, 1.5f, 0)).measurement();
        assertEquals(0.0, cis, 1e-3);
        double right = fill(new DihedralMonitor(), at(1, 0, 0), b, c, at(0, 1.5f, 1)).measurement();
        double left = fill(new DihedralMonitor(), at(1, 0, 0), b, c, at(0, 1.5f, -1)).measurement();
        assertEquals(90.0, Math.abs(right), 1e-3);
        // mirror images have opposite signs
        assertEquals(-right, left, 1e-3);
    }
}
