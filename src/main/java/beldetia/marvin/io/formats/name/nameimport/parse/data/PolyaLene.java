package beldetia.marvin.io.formats.name.nameimport.parse.data;

import java.util.ArrayList;

/**
 * Two ortho-fused rings of the same size, named by the ring size: pentalene, heptalene,
 * octalene... The multiplier is the number of atoms in each ring.
 */
public class PolyaLene extends PolyRingSystem {

    public PolyaLene(int multi) {
        super(multi, true);
    }

    public Structure cloneStructure() {
        PolyaLene struc = new PolyaLene(multiplier);
        cloneProperties(struc);
        return struc;
    }

    protected boolean isMultiplierValid() {
        return multiplier > 3;
    }

    /**
     * The perimeter has 2n-2 atoms; the fusion bond joins perimeter positions n-3 and 2n-3, so
     * pentalene is numbered 1, 2, 3, 3a, 4, 5, 6, 6a.
     */
    protected String build() {
        int n = multiplier;
        ArrayList<int[]> chords = new ArrayList<int[]>();
        chords.add(new int[] {n - 2, 2 * n - 3});
        String s = perimeterSmiles(2 * n - 2, chords);
        return s;
    }
}
