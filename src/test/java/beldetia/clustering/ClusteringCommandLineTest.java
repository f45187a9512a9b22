package beldetia.clustering;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The fingerprint clusterings (ward, jarp): two groups of three 32-bit fingerprints, far apart,
 * come out as two clusters, one line a compound after a header line of its own (which crview
 * counts when it takes the line numbers as ids, and after which clstat reads the data).
 */
public class ClusteringCommandLineTest {

    private static final String FINGERPRINTS =
            "1 0x0000000F\n2 0x0000001F\n3 0x0000000E\n4 0xF0000000\n5 0xF8000000\n6 0x70000000\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File ward() throws Exception {
        File in = folder.newFile("fp.txt");
        FileWriter w = new FileWriter(in);
        w.write(FINGERPRINTS);
        w.close();
        File out = new File(folder.getRoot(), "ward.txt");
        Ward.main(new String[] {"-f", "32", "-c", "2", "-i", in.getPath(), "-o", out.getPath()});
        return out;
    }

    @Test
    public void wardCutsTheHierarchyIntoTheAskedClusterCount() throws Exception {
        List<String> lines = Files.readAllLines(ward().toPath());
        assertEquals("id\tclid\tsize\tnneib", lines.get(0));
        assertEquals(7, lines.size());
        for (int i = 1; i <= 6; i++) {
            String[] row = lines.get(i).split("\t");
            assertEquals(String.valueOf(i), row[0]);
            assertEquals(i <= 3 ? "1" : "2", row[1]);
            assertEquals("3", row[2]);
        }
    }

    @Test
    public void jarvisPatrickJoinsCompoundsSharingTheirNeighbours() throws Exception {
        JarvisPatrick jp = new JarvisPatrick();
        jp.setInput(new ByteArrayInputStream(FINGERPRINTS.getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jp.setOutput(new PrintStream(out));
        jp.setFpSize(32);
        jp.setThreshold(0.5f);
        jp.setMinCommonRatio(0.3f);
        jp.run();
        String[] lines = out.toString().split("\r?\n");
        assertEquals("id\tclid\tsize\tnneib", lines[0]);
        assertEquals(7, lines.length);
        for (int i = 1; i <= 6; i++) {
            String[] row = lines[i].split("\t");
            assertEquals(String.valueOf(i), row[0]);
            assertEquals(i <= 3 ? "1" : "2", row[1]);
        }
    }

    @Test
    public void clusterStatisticsCountsTheActivesOfEachCluster() throws Exception {
        File out = new File(folder.getRoot(), "clstat.txt");
        ClusterStatistics.main(new String[] {"-i", ward().getPath(), "-C", "clid", "-c", "id<3", "-o", out.getPath()});
        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals("clid\tall\tactives", lines.get(0));
        assertEquals("1\t3\t2", lines.get(1));
        assertEquals("2\t3\t0", lines.get(2));
    }
}
