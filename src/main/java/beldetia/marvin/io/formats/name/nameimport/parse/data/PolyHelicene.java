/*
 * Writes the [n]helicene skeleton as a benzene-ring chain whose fusions after the first all turn
 * the same way.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * [n]Helicene: n benzene rings ortho-fused angularly, always turning the same way
 * (pentahelicene, hexahelicene...).
 */
public class PolyHelicene extends PolyRingSystem {

    public PolyHelicene(int multi) {
        super(multi, true);
    }

    public Structure cloneStructure() {
        PolyHelicene struc = new PolyHelicene(multiplier);
        cloneProperties(struc);
        return struc;
    }

    protected boolean isMultiplierValid() {
        return multiplier > 2;
    }

    /**
     * turns[0] stays 0 because it only sets the first step's direction; later ones of 1 bend each
     * step, e.g. multiplier 5 gives {0,1,1,1}.
     */
    protected String build() {
        int[] turns = new int[multiplier - 1];
        for (int i = 1; i < turns.length; i++) {
            turns[i] = 1;
        }
        return benzenoidChain(turns);
    }
}
