package beldetia.descriptors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The bits of a chemical fingerprint as the clustering prints and counts them.
 */
public class ChemicalFingerprintBitsTest {

    @Test
    public void commonBitsAndBinaryForm() {
        ChemicalFingerprint a = new ChemicalFingerprint(new CFParameters());
        ChemicalFingerprint b = new ChemicalFingerprint((CFParameters) a.getParameters());
        byte[] da = new byte[128];
        byte[] db = new byte[128];
        da[0] = (byte) 0xF0;
        db[0] = (byte) 0xC3;
        da[127] = 1;
        db[127] = 1;
        a.fromData(da);
        b.fromData(db);
        // 0xF0 & 0xC3 = 0xC0, and the last bit of both
        assertEquals(3, a.getCommonBitCount(b));
        String s = a.toBinaryString();
        assertEquals(1024, s.length());
        assertEquals("11110000", s.substring(0, 8));
        assertEquals('1', s.charAt(1023));
        assertEquals(5, s.replace("0", "").length());
    }
}
