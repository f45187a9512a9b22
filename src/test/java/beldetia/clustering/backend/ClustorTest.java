package beldetia.clustering.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.backend.oa.OALevelSelect;
import beldetia.clustering.backend.oa.OutputAction;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The clusterings of the back end, each run as an output action drives it: the action is set up
 * on the format factory and the clustor, the input is imported into the clustor's hierarchy, and
 * the action writes the result.
 */
public class ClustorTest {

    interface Make {
        ClustorImpl make(ChemFormatFactory ff);
    }

    private static String input() throws Exception {
        return new File(ClustorTest.class.getResource("mols.smi").toURI()).getPath();
    }

    /** Runs the clustering with the output action and returns the output lines. */
    private static List<String> run(Make m, String action, String params) throws Exception {
        File out = File.createTempFile("clus", ".txt");
        out.deleteOnExit();
        ChemFormatFactory ff = new ChemFormatFactory();
        OutputAction oa = ff.createOutputAction(ff.getAction(action), params.replace("OUT", out.getPath()));
        oa.setupFF(ff);
        ClustorImpl c = m.make(ff);
        oa.setupClustor(c);
        ff.addInputLocation(input());
        c.getHC().importLeaves(ff.iterateInputs());
        oa.perform(c, null);
        return Files.readAllLines(out.toPath());
    }

    private static int sizeOf(String clusterLine) {
        return Integer.parseInt(clusterLine.substring(clusterLine.indexOf("SIZE: ") + 6).trim());
    }

    @Test
    public void kMeansPutsEveryLeafIntoOneOfKClusters() throws Exception {
        List<String> lines = run(new Make() {
            public ClustorImpl make(ChemFormatFactory ff) {
                return new KMeans(ff, 3);
            }
        }, "wrclus", "smiles:OUT");
        assertEquals(3, lines.size());
        int total = 0;
        for (String l : lines) {
            total += sizeOf(l);
        }
        assertEquals(10, total);
    }

    @Test
    public void sphereExclusionSeparatesChainsFromRings() throws Exception {
        List<String> lines = run(new Make() {
            public ClustorImpl make(ChemFormatFactory ff) {
                return new SphereExclusion(ff, 2, 0.5);
            }
        }, "wrclus", "smiles:OUT:descs");
        // the first leaf opens the first cluster with itself as representant
        assertTrue(lines.get(0), lines.get(0).startsWith("NCCC1=CC=CC=C1") || lines.get(0).startsWith("NCCc1ccccc1"));
        int total = 0;
        for (int i = 0; i < lines.size(); i++) {
            total += sizeOf(lines.get(i));
            if (i > 0) {
                assertTrue(sizeOf(lines.get(i - 1)) >= sizeOf(lines.get(i)));
            }
        }
        assertEquals(10, total);
        assertTrue(lines.size() > 1 && lines.size() < 10);
    }

    @Test
    public void bemisMurckoGroupsByFramework() throws Exception {
        List<String> lines = run(new Make() {
            public ClustorImpl make(ChemFormatFactory ff) {
                return new BemisMurcko(ff);
            }
        }, "wrmols", "smiles:OUT");
        // every leaf once, with the group of its framework: the four benzene derivatives share one
        assertEquals(10, lines.size());
        String benzene = lines.get(0).substring(lines.get(0).indexOf("GID: "));
        int same = 0;
        for (String l : lines) {
            if (l.endsWith(benzene)) {
                same++;
            }
        }
        assertEquals(4, same);
        assertTrue(benzene, benzene.endsWith("GSIZE: 4"));
    }

    @Test
    public void libraryMCSBuildsAHierarchyOverAllLeaves() throws Exception {
        List<String> lines = run(new Make() {
            public ClustorImpl make(ChemFormatFactory ff) {
                LibraryMCS l = new LibraryMCS(ff);
                ((LibraryMCS.NewMCES) l.getMCS()).setMinComponentSize(4);
                return l;
            }
        }, "wrclus", "smiles:OUT:lowest");
        int total = 0;
        for (String l : lines) {
            total += sizeOf(l);
        }
        assertEquals(10, total);
        assertTrue(lines.size() < 10);
    }

    @Test
    public void levelStatements() {
        assertEquals(1, OALevelSelect.parseStatement("finest-1").getLevel(4));
        assertEquals(3, OALevelSelect.parseStatement("highest").getLevel(4));
        assertEquals(2, OALevelSelect.parseStatement("coarsest+1").getLevel(4));
        assertEquals(3, OALevelSelect.parseStatement("7").getLevel(4));
        assertEquals(1, OALevelSelect.LOWEST.getLevel(2));
        assertNull(OALevelSelect.parseStatement("fine"));
    }

    @Test
    public void decoratorsKeepValuesOfLeavesAndGroups() throws Exception {
        HC hc = new HC(true, 2, new ChemFormatFactory().getDescriptor());
        HC.StoreAdditionalMolS smi = new HC.StoreAdditionalMolS("smi", "smiles");
        hc.addRMDecorator(smi);
        HC.Decorator<Object, String> name = new HC.Decorator<Object, String>("name", PropertyTypes.STRINGPROP, 1);
        hc.addDecorator(name);
        Entity a = hc.addLeaf(beldetia.formats.MolImporter.importMol("CCO"));
        Entity b = hc.addLeaf(beldetia.formats.MolImporter.importMol("CCN"));
        assertEquals("CCO", smi.getStructure(hc.getTree().getLeaf(0)));
        EntityGroup g = hc.addGroup(1, "g");
        name.setPropertyString(g.properties(), "first");
        g.add(a);
        g.add(b);
        SimplePQValue q = new SimplePQValue(name.getPropertyDescriptor());
        q.setStringValue("first");
        assertEquals(g, hc.getGroup(1, q));
        assertEquals(2, hc.getLevelGroup(1).size());
        g.remove(a);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(g.size(), hc.getLevelGroup(1).size()));
        q.setStringValue("second");
        assertNull(hc.getGroup(1, q));
    }
}
