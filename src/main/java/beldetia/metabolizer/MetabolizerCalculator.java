package beldetia.metabolizer;

import beldetia.struc.Molecule;
import java.util.HashMap;
import java.util.Map;

/**
 * Computes the dominance of the metabolites of a substrate. The speed category of a
 * reaction is the order of magnitude of its rate, so a metabolite made by a reaction of
 * category c gets the weight 10<sup>c</sup>; metabolites marked IGNORED get no weight.
 * For each metabolite:
 * <ul>
 * <li>TRANSMISSIVITY: its share of the substrate, its weight over the sum of the weights;</li>
 * <li>PRODUCTION: the production of the substrate (1 for a starting substrate) times its
 *     transmissivity;</li>
 * <li>ACCUMULATION: the amount of it made so far, which is its production.</li>
 * </ul>
 * The productions are also kept by synthesis code, so a substrate read back without its
 * properties still finds its production; <code>clear()</code> forgets them before a new
 * starting substrate.
 */
public class MetabolizerCalculator {

    private static MetabolizerCalculator instance = null;

    private final Map<String, Float> productions = new HashMap<String, Float>();

    private MetabolizerCalculator() {
    }

    public static synchronized MetabolizerCalculator getInstance() {
        if (instance == null) {
            instance = new MetabolizerCalculator();
        }
        return instance;
    }

    /**
     * Forgets the productions of the earlier metabolites.
     */
    public synchronized void clear() {
        productions.clear();
    }

    /**
     * Sets the dominance properties of the metabolites of a substrate.
     * @param substrate the substrate (or the reaction that made it)
     * @param metabolites the reactions from the substrate to its metabolites
     */
    public synchronized void calculateDominance(Molecule substrate, Molecule[] metabolites) {
        float parentProduction = getProduction(substrate);
        double[] weights = new double[metabolites.length];
        double sum = 0;
        for (int i = 0; i < metabolites.length; i++) {
            if (metabolites[i].getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_IGNORED) == null) {
                weights[i] = Math.pow(10, getSpeedCategory(metabolites[i]));
                sum += weights[i];
            }
        }
        for (int i = 0; i < metabolites.length; i++) {
            float transmissivity = sum == 0 ? 0f : (float) (weights[i] / sum);
            float production = parentProduction * transmissivity;
            metabolites[i].setProperty(MetabolizerProperties.PROPERTY_METABOLIZER_TRANSMISSIVITY, String.valueOf(transmissivity));
            metabolites[i].setProperty(MetabolizerProperties.PROPERTY_METABOLIZER_PRODUCTION, String.valueOf(production));
            metabolites[i].setProperty(MetabolizerProperties.PROPERTY_METABOLIZER_ACCUMULATION, String.valueOf(production));
            String code = metabolites[i].getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_SYNTHESISCODE);
            if (code != null) {
                productions.put(code, Float.valueOf(production));
            }
        }
    }

    private float getProduction(Molecule substrate) {
        String production = substrate.getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_PRODUCTION);
        if (production != null && production.length() > 0) {
            return Float.parseFloat(production);
        }
        String code = substrate.getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_SYNTHESISCODE);
        Float p = code == null ? null : productions.get(code);
        return p == null ? 1f : p.floatValue();
    }

    private static int getSpeedCategory(Molecule metabolite) {
        String speed = metabolite.getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_SPEED_CATEGORY);
        try {
            return speed == null ? 0 : Integer.parseInt(speed.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
