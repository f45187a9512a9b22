package beldetia.marvin.modelling.linalg.internals;

import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The check InternalCoordinateTools runs on each input molecule (cleaned in 3D first): the
 * analytic B matrix of the internal coordinates against numeric differences.
 */
public class InternalCoordinateToolsTest {

    @Test
    public void analyticBMatrixMatchesNumericOne() throws Exception {
        InternalCoordinateTools.setVerboseLevel(0);
        for (String s : new String[] {"OC(=O)C1CCCN1", "CC(C)Cc1ccccc1"}) {
            Molecule m = MolImporter.importMol(s);
            m.clean(3, null);
            InternalCoordinateSystem ics = new InternalCoordinateSystem(m);
            ics.setCosAngleEnabled(true);
            assertTrue(s, InternalCoordinateTools.debugAnalitycBMatrix(ics));
        }
    }
}
