package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * Polynaphthylene (trinaphthylene, tetranaphthylene...): naphthalene units ortho-fused in a
 * zigzag, the direction of annelation alternating from unit to unit.
 */
public class PolyNaphthylene extends PolyRingSystem {

    public PolyNaphthylene(int multi) {
        super(multi, true);
    }

    public Structure cloneStructure() {
        PolyNaphthylene struc = new PolyNaphthylene(multiplier);
        cloneProperties(struc);
        return struc;
    }

    protected boolean isMultiplierValid() {
        return multiplier > 1;
    }

    /**
     * Each naphthalene unit is two linearly fused rings; units are joined angularly, turning left
     * and right in turn.
     */
    protected String build() {
        int rings = 2 * multiplier;
        int[] turns = new int[rings - 1];
        int side = 1;
        for (int i = 0; i < turns.length; i++) {
            if (i % 2 == 1) {
                turns[i] = side;
                side = -side;
            }
        }
        return benzenoidChain(turns);
    }
}
