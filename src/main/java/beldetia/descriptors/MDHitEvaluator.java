package beldetia.descriptors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Evaluates how well a descriptor metric separates related molecules from unrelated ones.
 * The dissimilarity threshold is chosen so that the given percentage of the pairs of the
 * similar set are hits; the score is the fraction of the (similar, dissimilar) pairs that
 * are hits at that threshold, so lower is better.
 */
public class MDHitEvaluator {

    public float evaluateByMetric(int mdIndex, int metricIndex, float percentage,
            MDReader similarSet, MDReader dissimilarSet) throws MDReaderException {
        MDSimilarity similarity = new MDSimilarity(mdIndex, metricIndex);
        List<MDSet> similar = readAll(similarSet);
        List<MDSet> dissimilar = readAll(dissimilarSet);
        float[] similarDistances = new float[similar.size() * (similar.size() - 1) / 2];
        int k = 0;
        for (int i = 0; i < similar.size(); i++) {
            for (int j = i + 1; j < similar.size(); j++) {
                similarDistances[k++] = similarity.getDissimilarity(similar.get(i), similar.get(j));
            }
        }
        if (similarDistances.length == 0 || dissimilar.isEmpty()) {
            return 0f;
        }
        Arrays.sort(similarDistances);
        int index = (int) Math.ceil(similarDistances.length * percentage / 100f) - 1;
        float threshold = similarDistances[Math.max(0, Math.min(similarDistances.length - 1, index))];
        int hits = 0;
        for (MDSet s : similar) {
            for (MDSet d : dissimilar) {
                if (similarity.getDissimilarity(s, d) <= threshold) {
                    hits++;
                }
            }
        }
        return (float) hits / (similar.size() * dissimilar.size());
    }

    private static List<MDSet> readAll(MDReader reader) throws MDReaderException {
        reader.reset();
        List<MDSet> sets = new ArrayList<MDSet>();
        MDSet set;
        while ((set = reader.next()) != null) {
            sets.add((MDSet) set.clone());
        }
        reader.reset();
        return sets;
    }
}
