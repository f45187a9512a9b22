/*
 * Checks four descriptor features: BCUT eigenvalue vectors and their stored form, pharmacophore
 * pair counts per distance cell, the bit-string and XML configuration helpers, and similarity
 * calculators chosen by metric string. The generate helper makes a descriptor from its type name,
 * gives it parameters and then computes it from a molecule imported from SMILES, so every
 * descriptor it returns is already filled.
 */
package beldetia.descriptors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import org.junit.Test;

/**
 * The other descriptor types of the descriptor generator, their stored form and their
 * configurations.
 */
public class DescriptorTypesTest {

    /**
     * Parameters are set before generate, so the values are computed under that configuration; a
     * fresh instance that only reads stored data needs the same parameters too.
     */
    private static MolecularDescriptor generate(String type, MDParameters params, String smiles) throws Exception {
        MolecularDescriptor md = MolecularDescriptor.newInstance(type);
        md.setParameters(params);
        md.generate(MolImporter.importMol(smiles));
        return md;
    }

    @Test
    public void bcutHasLowestAndHighestEigenvalues() throws Exception {
        BCUTParameters params = new BCUTParameters();
        MolecularDescriptor a = generate("BCUT", params, "c1ccccc1O");
        float[] v = a.toFloatArray();
        // Four values: the two lowest eigenvalues followed by the two highest.
        assertEquals(4, v.length);
        // lowest ones ascending, then highest ones descending; the oxygen gives the largest
        assertTrue(v[0] <= v[1] && v[2] >= v[3] && v[2] > 7.5f);
        // A second instance with the same parameters reads the stored form of the first; a
        // Euclidean dissimilarity of exactly zero shows that toData and fromData keep every value.
        MolecularDescriptor b = MolecularDescriptor.newInstance("BCUT");
        b.setParameters(params);
        b.fromData(a.toData());
        assertEquals(0f, a.getDissimilarity(b, a.getMetricIndex("Euclidean")), 0f);
    }

    @Test
    public void pharmacophorePairsAreCountedByDistance() throws Exception {
        PFParameters params = new PFParameters();
        // ethylene glycol: two acceptor/donor oxygens three bonds apart
        MolecularDescriptor md = generate("PF", params, "OCCO");
        float[] counts = md.toFloatArray();
        // The counts sit in cells whose last argument is 3, the path length between the oxygens,
        // and the cell for length 2 stays empty.
        assertEquals(1f, counts[params.getCell(0, 0, 3)], 0f);
        assertEquals(2f, counts[params.getCell(0, 1, 3)], 0f);
        assertEquals(0f, counts[params.getCell(0, 0, 2)], 0f);
        // One index per atom of OCCO: 1 for each oxygen, 0 for each carbon.
        assertArrayEquals(new int[] {1, 0, 0, 1}, md.getAtomSetIndexes(MolImporter.importMol("OCCO")));
    }

    @Test
    public void bitStringsAndConfigurations() throws Exception {
        // 0x80000001 has its highest and lowest bits set, so the string starts and ends the first
        // 32 characters with 1; the second int gives 32 zeros, making 64 characters with the most
        // significant bit first.
        int[] fp = {0x80000001, 0};
        String s = InHouseDefaultParser.intArray2String(fp);
        assertEquals("1" + "0000000000000000000000000000001" + "00000000000000000000000000000000", s);
        assertArrayEquals(fp, InHouseDefaultParser.string2IntArray(s));
        // The default XML frame is edited from length 1024 to 256 before parsing, to show that the
        // length is read from the XML and not left at its default.
        MolecularDescriptor md = MolecularDescriptor.newInstanceFromXML(new RFParameters().getDefaultDocumentFrame()
                .replace("Length=\"1024\"", "Length=\"256\""));
        assertEquals("RF", md.getShortName());
        assertEquals(256, md.getParameters().getLength());
        // One parametrized Tversky metric named T; its alpha and beta come back as the default
        // parameter string "0.9,0.1".
        md.setScreeningConfiguration("<ScreeningConfiguration><ParametrizedMetrics>"
                + "<ParametrizedMetric Name=\"T\" Metric=\"Tversky\" Threshold=\"0.3\" TverskyAlpha=\"0.9\" TverskyBeta=\"0.1\"/>"
                + "</ParametrizedMetrics></ScreeningConfiguration>");
        assertArrayEquals(new String[] {"T"}, md.getDissimilarityMetrics());
        assertArrayEquals(new String[] {"0.9,0.1"}, md.getDissimilarityMetricsParamDefault());
    }

    @Test
    public void similarityCalculatorsByMetricString() throws Exception {
        // q has the top four bits set and t (1100 0011 in its top byte) has four, two of them
        // shared; the union is 6 bits, so Tanimoto similarity is 2/6 and dissimilarity 1 - 2/6.
        int[] q = {0xF0000000};
        int[] t = {0xC3000000};
        SimilarityCalculator<int[]> tanimoto = SimilarityCalculatorFactory.create("tanimoto");
        tanimoto.setQueryFingerprint(q);
        assertEquals(1 - 2 / 6.0, tanimoto.getDissimilarity(t), 1e-6);
        // With alpha 1 and beta 0, similarity is 2 / (2 + 1*2 + 0*2) = 0.5.
        SimilarityCalculator<int[]> tversky = SimilarityCalculatorFactory.create("Tversky" + SimilarityCalculatorFactory.SEPARATOR + "1;0");
        tversky.setQueryFingerprint(q);
        // only the query bits count: 2 of 4 are common
        assertEquals(0.5, tversky.getDissimilarity(t), 1e-9);
        // A metric name the factory does not know raises a ParseException instead of giving a
        // default calculator.
        try {
            SimilarityCalculatorFactory.create("nosuchmetric");
            org.junit.Assert.fail("unknown metric accepted");
        } catch (java.text.ParseException e) {
            // expected
        }
    }
}
