package beldetia.clustering;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CompareTest {

    private static ByteArrayInputStream lines(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void eachQueryWithinTheThresholdGetsALineAfterTheHeader() throws Exception {
        Compare cp = new Compare();
        cp.setInput1(lines("1 15\n2 240\n"));
        cp.setInput2(lines("1 15\n3 7\n4 3840\n"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cp.setOutput(new PrintStream(out));
        cp.setFpSize(32);
        cp.setThreshold(0.5f);
        cp.run();
        // 7 shares 3 of the 4 bits of 15: dissimilarity 0.25; 3840 shares no bit with either
        assertArrayEquals(new String[] {"id\tminD\tnneib\tsimcnt", "1\t0.0000\t1\t1",
                                        "3\t0.2500\t1\t1"},
                          out.toString().split("\r?\n"));
    }
}
