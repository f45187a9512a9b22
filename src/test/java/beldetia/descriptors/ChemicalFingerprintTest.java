package beldetia.descriptors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import org.junit.Test;

/**
 * Chemical fingerprints are computed and compared, as the Chemical Terms dissimilarity
 * function does it: two "CF" descriptors share one parameters object.
 */
public class ChemicalFingerprintTest {

    private static MolecularDescriptor[] pair(String name, MDParameters params, String smiles1, String smiles2) throws Exception {
        MolecularDescriptor[] mds = {MolecularDescriptor.newInstance(name), MolecularDescriptor.newInstance(name)};
        mds[0].setParameters(params);
        mds[1].setParameters(params);
        mds[0].generate(MolImporter.importMol(smiles1));
        mds[1].generate(MolImporter.importMol(smiles2));
        return mds;
    }

    @Test
    public void dissimilarityOfTwoMolecules() throws Exception {
        MolecularDescriptor[] same = pair("CF", new CFParameters(), "c1ccccc1O", "Oc1ccccc1");
        assertEquals(0f, same[0].getDissimilarity(same[1], same[0].getDefaultMetricIndex()), 0f);
        MolecularDescriptor[] mds = pair("CF", new CFParameters(), "c1ccccc1O", "c1ccccc1N");
        float tanimoto = mds[0].getDissimilarity(mds[1], mds[0].getDefaultMetricIndex());
        assertTrue(tanimoto > 0f && tanimoto < 1f);
        // Tversky with alpha = beta = 1 is the Tanimoto dissimilarity
        assertEquals(tanimoto, mds[0].getDissimilarity(mds[1], mds[0].getMetricIndex("Tversky")), 1e-6f);
    }

    @Test
    public void metricsFollowTheirDefinitions() throws Exception {
        ChemicalFingerprint a = new ChemicalFingerprint(new CFParameters());
        ChemicalFingerprint b = new ChemicalFingerprint((CFParameters) a.getParameters());
        // 32 ints; a has 4 bits, b 2 of them and 2 others
        byte[] da = new byte[128];
        byte[] db = new byte[128];
        da[0] = (byte) 0xF0;
        db[0] = (byte) 0xC3;
        a.fromData(da);
        b.fromData(db);
        assertEquals(4, a.getBrightness());
        // as the clustering counts and prints them: 0xF0 & 0xC3 = 0xC0
        assertEquals(2, a.getCommonBitCount(b));
        assertEquals("11110000", a.toBinaryString().substring(0, 8));
        assertEquals(1024, a.toBinaryString().length());
        assertEquals(1 - 2 / 6f, a.getDissimilarity(b, a.getMetricIndex("tanimoto")), 1e-6f);
        assertEquals((float) Math.sqrt(4), a.getDissimilarity(b, a.getMetricIndex("Euclidean")), 1e-6f);
        assertTrue(new ChemicalFingerprint((CFParameters) a.getParameters()).isSubSetOf(a));
        assertTrue(!b.isSubSetOf(a));
        assertEquals("11110000", a.toString().substring(0, 8));
    }

    @Test(expected = MDParametersException.class)
    public void lengthMustBeWholeInts() {
        new CFParameters().setLength(1000);
    }

    @Test
    public void reactionFingerprintHasReactantAndProductHalves() throws Exception {
        RFParameters params = new RFParameters();
        params.setLength(512);
        ReactionFingerprint rf = new ReactionFingerprint();
        rf.setParameters(params);
        rf.generate(MolImporter.importMol("CC(=O)O.OCC>>CCOC(C)=O.O"));
        int[] fp = rf.clone().fp;
        assertEquals(16, fp.length);
        assertTrue(rf.isReactionMappingIncomplete());
        int[] hashed = ReactionFingerprint.getChemicalHashedFingerprint(fp, fp.length);
        assertEquals(8, hashed.length);
        for (int i = 0; i < 8; i++) {
            assertEquals(fp[i] | fp[8 + i], hashed[i]);
        }
        ReactionFingerprint copy = new ReactionFingerprint();
        copy.setParameters(params);
        copy.fromData(rf.toData());
        assertArrayEquals(fp, copy.fp);
    }
}
