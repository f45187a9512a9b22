package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.linalg.multiDim;

/**
 * A finished placement of a fuse item of this package; the placement itself is that of
 * {@link beldetia.marvin.modelling.build.FragmentAtomFinalItem}.
 */
public class FragmentAtomFinalItem extends beldetia.marvin.modelling.build.FragmentAtomFinalItem {

    /** The item's own coordinates. */
    public FragmentAtomFinalItem(int no) {
        super(no);
    }

    /** Coordinates extended by extra dimensions. */
    public FragmentAtomFinalItem(int no, multiDim c, double[] lambda, boolean flipable) {
        super(no, c, lambda, flipable);
    }

    /** Coordinates shifted along an orthogonal base. */
    public FragmentAtomFinalItem(int no, multiDim base, multiDim coefficients) {
        super(no, base, coefficients);
    }
}
