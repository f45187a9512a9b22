package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * Polyaphene (pentaphene, hexaphene...): n benzene rings, linearly fused on both sides of one
 * angular annelation in the middle. The non-aromatic form ("-phane") is the perhydro skeleton.
 */
public class PolyaPhene extends PolyRingSystem {

    public PolyaPhene(int multi, boolean aromatic) {
        super(multi, aromatic);
    }

    public Structure cloneStructure() {
        PolyaPhene struc = new PolyaPhene(multiplier, isAromatic);
        cloneProperties(struc);
        return struc;
    }

    protected boolean isMultiplierValid() {
        return multiplier > 2;
    }

    protected String build() {
        int[] turns = new int[multiplier - 1];
        // the bend is at the middle ring
        turns[(multiplier - 1) / 2] = 1;
        return benzenoidChain(turns);
    }
}
