package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.multiDim;

import java.io.Serializable;
import java.util.BitSet;

/**
 * A finished placement of a fuse item (the last atom of a fragment being fused), with the
 * one or more selections (alternative positions) it allows. By {@link #state}:
 * 1 the item's own coordinates; 2 shifted along the orthogonal base {@link #orthoBase} by the
 * coefficients {@link #orthoC} of the selection; 3 extended by extra dimensions
 * ({@link #extrac} for the fragment atoms, {@link #extraAtomC} for the atom), 4 the same and
 * its mirror image as the second selection; 5 optimized coordinates {@link #optimizedC}
 * (the atom last) in the metric {@link #optimizedM}.
 */
public class FragmentAtomFinalItem implements Serializable {

    /** Index of the fuse item. */
    public int no;
    /** How the coordinates are given, 1 to 5. */
    public int state;
    /** Orthogonal base of the free directions (state 2). */
    public multiDim orthoBase;
    /** Coefficients along the base, one vector per selection (state 2). */
    public multiDim orthoC;
    /** Extra coordinates of the fragment atoms (states 3 and 4). */
    public multiDim extrac;
    /** Extra coordinates of the atom (states 3 and 4). */
    public double[] extraAtomC;
    /** Optimized coordinates, the atom last (state 5). */
    public double[][] optimizedC;
    /** Metric of the optimized coordinates (state 5). */
    public double[] optimizedM;
    /** Whether the placement needs an optimization. */
    public boolean opt_required = false;

    private final BitSet optRequiredSelections = new BitSet();

    /** The item's own coordinates. */
    public FragmentAtomFinalItem(int no) {
        this.no = no;
        state = 1;
    }

    /**
     * Coordinates extended by extra dimensions.
     * @param c extra coordinates of the fragment atoms, with their metric
     * @param lambda extra coordinates of the atom
     * @param flipable whether the mirror image is a second selection
     */
    public FragmentAtomFinalItem(int no, multiDim c, double[] lambda, boolean flipable) {
        this.no = no;
        extrac = c;
        extraAtomC = lambda;
        state = flipable ? 4 : 3;
    }

    /**
     * Coordinates shifted along an orthogonal base.
     * @param base the base vectors
     * @param coefficients one coefficient vector per selection
     */
    public FragmentAtomFinalItem(int no, multiDim base, multiDim coefficients) {
        this.no = no;
        orthoBase = base;
        orthoC = coefficients;
        state = 2;
    }

    /** Optimized coordinates (the atom last) in the given metric. */
    public FragmentAtomFinalItem(int no, double[][] coords, double[] metric) {
        this.no = no;
        optimizedC = coords;
        optimizedM = metric;
        state = 5;
    }

    /** Number of selections. */
    public int getSelections() {
        switch (state) {
            case 2: return orthoC.size();
            case 4: return 2;
            default: return 1;
        }
    }

    /** Whether the placement or any of its selections needs an optimization. */
    public boolean isOptRequired() {
        return opt_required || !optRequiredSelections.isEmpty();
    }

    /** Whether the selection needs an optimization. */
    public boolean isOptRequired(int selection) {
        return opt_required || optRequiredSelections.get(selection);
    }

    /** Marks the selection as needing an optimization. */
    public void setOptRequired(int selection) {
        optRequiredSelections.set(selection);
    }

    public void printout(debugPrintout out) {
        if (out == null || !out.getWillPrint()) return;
        out.println("Final item of fuse item " + no + ", state " + state + ", selections "
            + getSelections() + ", optimization " + (isOptRequired() ? "required" : "not required"));
        if (orthoBase != null) {
            out.println("Orthogonal base:");
            orthoBase.printDebug(out);
        }
        if (orthoC != null) {
            out.println("Coefficients:");
            orthoC.printDebug(out);
        }
        if (extrac != null) {
            out.println("Extra coordinates:");
            extrac.printDebug(out);
        }
    }
}
