package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Enrichment of a virtual screen: the screen results of known actives and of inactives are
 * read (molecule files with the score properties written by the 3D screen), ranked together
 * by a score, highest first, and the share of actives found is given against the share of
 * the ranked list screened.
 */
public class EnrichmentGraph {

    /** score properties that can be ranked by, by index */
    private static final String[] SCORES = {"similarity", "shapeTanimoto"};

    private static final double[] REPORTED_PERCENTAGES = {1, 2, 5, 10, 20, 50, 100};

    private static class Entry {
        final double[] scores;
        final boolean active;

        Entry(double[] scores, boolean active) {
            this.scores = scores;
            this.active = active;
        }
    }

    private final List<Entry> entries = new ArrayList<Entry>();

    private int activeCount = 0;

    private double[] foundAt = null;

    private double area = 0;

    /**
     * Reads screen results; molecules without a score (failed comparisons) rank last.
     * @param path the result file
     * @param active whether the file holds the actives
     * @throws IllegalArgumentException if the file cannot be read
     */
    public void readFile(String path, boolean active) {
        try {
            MolImporter importer = new MolImporter(path);
            Molecule m;
            while ((m = importer.read()) != null) {
                double[] scores = new double[SCORES.length];
                for (int i = 0; i < SCORES.length; i++) {
                    String s = m.getProperty(SCORES[i]);
                    try {
                        scores[i] = s == null ? Double.NEGATIVE_INFINITY : Double.parseDouble(s);
                    } catch (NumberFormatException e) {
                        scores[i] = Double.NEGATIVE_INFINITY;
                    }
                }
                entries.add(new Entry(scores, active));
                if (active) {
                    activeCount++;
                }
            }
            importer.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read screen results " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Ranks the results by the score of the given index (0: similarity, 1: shape Tanimoto)
     * and prints the enrichment curve: the percentage of actives found at each percentage of
     * the list screened.
     */
    public void graph(final int scoreIndex) {
        List<Entry> ranked = new ArrayList<Entry>(entries);
        Collections.sort(ranked, (a, b) -> Double.compare(b.scores[scoreIndex], a.scores[scoreIndex]));
        int n = ranked.size();
        foundAt = new double[REPORTED_PERCENTAGES.length];
        int found = 0;
        area = 0;
        System.out.println("screened%\tfound%");
        for (int i = 0; i < n; i++) {
            if (ranked.get(i).active) {
                found++;
            }
            double screened = 100.0 * (i + 1) / n;
            double foundPct = activeCount == 0 ? 0 : 100.0 * found / activeCount;
            area += foundPct / n;
            System.out.println(String.format("%.2f\t%.2f", screened, foundPct));
            for (int k = 0; k < REPORTED_PERCENTAGES.length; k++) {
                if (screened <= REPORTED_PERCENTAGES[k]) {
                    foundAt[k] = foundPct;
                }
            }
        }
    }

    /**
     * Prints the numbers of actives and inactives, the percentage of actives found at some
     * screened percentages with their enrichment factors, and the area under the curve.
     */
    public void writeGeneralInfo() {
        System.out.println("actives: " + activeCount + ", inactives: " + (entries.size() - activeCount));
        if (foundAt != null) {
            for (int k = 0; k < REPORTED_PERCENTAGES.length; k++) {
                System.out.println(String.format("found at %.0f%%: %.2f%% (enrichment factor %.2f)",
                        REPORTED_PERCENTAGES[k], foundAt[k], foundAt[k] / REPORTED_PERCENTAGES[k]));
            }
            System.out.println(String.format("area under the curve: %.2f%%", area));
        }
    }
}
