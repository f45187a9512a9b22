package beldetia.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.Heap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The Library MCS and sphere exclusion clusterings of the cluster hierarchy (MGraph) tools, and
 * the rules they rest on: the similarity pairs and the walk of the hierarchy.
 */
public class LibraryMCSTest {

    private static String input() throws Exception {
        return new File(LibraryMCSTest.class.getResource("mols.smi").toURI()).getPath();
    }

    @Test
    public void commandLineWritesTheHierarchyAsCSV() throws Exception {
        File out = File.createTempFile("libmcs", ".csv");
        out.deleteOnExit();
        LibraryMCS.main(new String[] {input(), "-n", "4", "-o", "CSV", out.getPath()});
        List<String> lines = Files.readAllLines(out.toPath());
        int levels = 0;
        int leaves = 0;
        for (String l : lines) {
            levels = Math.max(levels, Integer.parseInt(l.split(",")[1]));
        }
        for (String l : lines) {
            if (Integer.parseInt(l.split(",")[1]) == levels) {
                leaves++;
            }
        }
        // every input structure is a leaf on the deepest level, under fewer top level clusters
        assertEquals(10, leaves);
        assertTrue(levels > 1);
        int top = 0;
        for (String l : lines) {
            if (l.split(",")[1].equals("1")) {
                top++;
            }
        }
        assertTrue(top > 0 && top < 10);
    }

    @Test
    public void sphereExclusionExcludesTheStructuresNearTheCentre() throws Exception {
        SphereExclusion se = new SphereExclusion();
        se.setTanimotoThreshold(0.5f);
        se.importStructures(new java.io.FileInputStream(input()));
        se.run();
        MGraph g = se.buildGraph();
        int members = 0;
        for (int i = 0; i < g.getTopLevelClusterCount(); i++) {
            members += g.getTopLevelCluster(i).getChildCount();
        }
        assertEquals(10, members);
        assertTrue(g.getTopLevelClusterCount() < 10);
    }

    private static ChemicalFingerprint fp(String smiles) throws Exception {
        ChemicalFingerprint cf = new ChemicalFingerprint(new CFParameters());
        cf.generate(MolImporter.importMol(smiles));
        return cf;
    }

    @Test
    public void similarityPairsComeMostSimilarFirstAndSkipDeletedMolecules() throws Exception {
        SimilarityMatrix m = new SimilarityMatrix(4);
        m.maxMemoryKB(1);
        m.initialize();
        m.addMolecule(null, fp("CCCCCCCCO"));
        m.addMolecule(null, fp("c1ccccc1CCN"));
        m.addMolecule(null, null);
        m.addMolecule(null, fp("CCCCCCCCN"));
        // the molecule without fingerprint takes part in no pair
        assertTrue(m.isDeleted(2));
        assertEquals(0, m.getSimIndex1());
        assertEquals(3, m.getSimIndex2());
        m.deleteMostSimilarPair();
        assertFalse(m.isDeleted(0));
        m.deleteItem(1);
        // pairs (0,1) and (1,3) went with molecule 1
        assertTrue(m.empty());
    }

    @Test(expected = Heap.HeapException.class)
    public void pairsBeyondTheMemoryLimitAreRefused() throws Exception {
        SimilarityMatrix m = new SimilarityMatrix(200);
        m.maxMemoryKB(1); // 85 pairs
        m.initialize();
        ChemicalFingerprint f = fp("CCO");
        for (int i = 0; i < 20; i++) {
            m.addMolecule(null, f);
        }
    }

    private static MMoleculeNode node(String smiles) throws Exception {
        return new MMoleculeNode(MolImporter.importMol(smiles));
    }

    private static List<String> walk(MGraph g, boolean leavesOnly) {
        List<String> ids = new ArrayList<String>();
        LibraryMCS.ClusterEnumerator e = new LibraryMCS(g).getClusterEnumerator(leavesOnly);
        while (e.hasNext()) {
            Molecule m = e.next();
            ids.add(m.getProperty("HierarchyID") + "=" + m.toFormat("smiles"));
        }
        return ids;
    }

    @Test
    public void enumerationWalksTheHierarchyDepthFirst() throws Exception {
        MGraph g = new MGraph();
        MBaseNode a = node("CC");
        MBaseNode b = node("CN");
        g.addNode(a, node("CCO"));
        g.addNode(a, node("CCN"));
        g.addNode(b, node("CNC"));
        g.addNode(a);
        g.addNode(b);
        assertEquals("[1=CC, 1.1=CCO, 1.2=CCN, 2=CN, 2.1=CNC]", walk(g, false).toString());
        assertEquals("[1.1=CCO, 1.2=CCN, 2.1=CNC]", walk(g, true).toString());
        // structures without any cluster
        MGraph flat = new MGraph();
        flat.addNode(node("O"));
        flat.addNode(node("N"));
        assertEquals("[1=O, 2=N]", walk(flat, false).toString());
    }

    private static MGraph cluster(MGraph g, boolean clusterFirstWithDefaults) throws Exception {
        LibraryMCS mcs = new LibraryMCS(g);
        for (String smiles : Files.readAllLines(new File(input()).toPath())) {
            mcs.addMolecule(MolImporter.importMol(smiles));
        }
        if (clusterFirstWithDefaults) {
            mcs.search();
            // as JKlustor's Cluster does on a clustering shown
            mcs.reset();
        }
        mcs.setMinimumMCSSize(4);
        mcs.search();
        return g;
    }

    @Test
    public void aClusteringAfterAResetStartsAgainFromTheStructures() throws Exception {
        MGraph fresh = cluster(new MGraph(), false);
        MGraph again = cluster(new MGraph(), true);
        assertEquals(fresh.getTopLevelClusterCount(), again.getTopLevelClusterCount());
        assertEquals(walk(fresh, false), walk(again, false));
    }
}
