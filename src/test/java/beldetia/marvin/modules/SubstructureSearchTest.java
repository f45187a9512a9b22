package beldetia.marvin.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The graph search as SubstructureSearch.main runs it (setTarget, setQuery, the matching
 * options, findFirst and findNext): every mapping of the query in the target, and bond types
 * that must match.
 */
public class SubstructureSearchTest {

    private static SubstructureSearch search(String query, String target) throws Exception {
        SubstructureSearch ss = new SubstructureSearch();
        ss.setTarget(MolImporter.importMol(target));
        ss.setQuery(MolImporter.importMol(query));
        ss.setIgnoreAtomType(false);
        ss.setIgnoreBondType(false);
        ss.setIgnoreHybridization(true);
        ss.setIgnoreCharge(true);
        return ss;
    }

    @Test
    public void findsEveryMapping() throws Exception {
        SubstructureSearch ss = search("CO", "OCC(O)C");
        assertTrue(ss.findFirst());
        assertArrayEquals(new int[] {1, 0}, ss.getResult());
        assertTrue(ss.findNext());
        assertArrayEquals(new int[] {2, 3}, ss.getResult());
        assertFalse(ss.findNext());
    }

    @Test
    public void bondTypeAndAtomTypeMustMatch() throws Exception {
        assertFalse(search("C=O", "CCCO").findFirst());
        assertFalse(search("c1ccccc1", "C1=CNC=C1.C1=CNC=C1.C1=CNC=C1").findFirst());
        SubstructureSearch ss = search("c1ccncc1", "Cc1ccncc1");
        assertTrue(ss.findFirst());
        // the query nitrogen goes to the target nitrogen
        assertTrue(ss.getResult()[3] == 4);
    }
}
