/*
 * Holds one candidate coordinate set for a fragment, together with its Dreiding energy, which is
 * computed on first request and cached. The static helpers filter and reorder a Vector of these
 * items in place: sortByEnergy orders them by cached energy, removeStereoNoks drops sets that fail
 * the fragment's stereo check, and removeDuplicates drops equivalent sets while keeping the
 * lower-energy one. Each helper uses the fragment of the first item for every item in the vector.
 * Code that changes coordinates must call notifyCoordinateChange, or the energy cache goes stale.
 */
package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.marvin.modules.Optimization;

import java.util.BitSet;
import java.util.Vector;

/**
 * One set of coordinates of a fragment, with its lazily computed Dreiding energy.
 */
public class SelectionTableItem {
    Fragment fragment;
    /**
     * Held by reference, so edits made through getCoordinates change this item's state without
     * clearing the energy cache.
     */
    double[][] coordinates;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    boolean optReq = false;

    double energy = 0;
    /**
     * The cached energy is only meaningful while this flag is true.
     */
    boolean evalid = false;

    public SelectionTableItem(Fragment fragment, double[][] coordinates) {
        this.fragment = fragment;
        this.coordinates = coordinates;
        this.evalid = false;
    }

    public boolean getOptReq() {
        return optReq;
    }

    public void setOptReq(boolean optReq) {
        this.optReq = optReq;
    }

    public double getEnergy() {
        // The first call runs calcDreiding. Later calls return the stored value until
        // notifyCoordinateChange clears the flag.
        if (!evalid) {
            energy = fragment.calcDreiding(coordinates);
            evalid = true;
        }
        return energy;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public double[][] getCoordinates() {
        return coordinates;
    }

    public void notifyCoordinateChange() {
        evalid = false;
    }

    public void placeApplet(String title, debugPrintout printout) {
        // Nothing is placed unless a printout is given and will print.
        if (printout == null || !printout.getWillPrint()) {
            return;
        }
        Printouts.place3DApplet(title, getFragment().getFragMol().getOriginalMolCopy(), new double[][][]{getCoordinates()});
    }

    public static void sortByEnergy(final Vector<SelectionTableItem> v, debugPrintout printout) {
        if (v.size() < 1) {
            return;
        }
        if (printout != null && printout.getWillPrint()) {
            printout.incLevel("Sort by enegrgy");
        }
        // Sorts in place over indices 0 to size-1. The comparator reads getEnergy, so items whose
        // energy is not yet cached get it computed during the sort.
        Optimization.quickSort(
                0,
                v.size() - 1,
                new Optimization.Sortable() {

                    public boolean isGreater(int i, int j) {
                        // Equal energies report "not greater".
                        if (v.get(i).getEnergy() > v.get(j).getEnergy()) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    public void swap(int i, int j) {
                        SelectionTableItem ii = v.get(i);
                        SelectionTableItem ij = v.get(j);
                        // Both positions are written through setElementAt, so the vector itself is
                        // reordered.
                        v.setElementAt(ij, i);
                        v.setElementAt(ii, j);
                    }
                });
        if (printout != null && printout.getWillPrint()) {
            printout.decLevel();
        }
    }

    public static void removeStereoNoks(Vector<SelectionTableItem> vs, debugPrintout printout) {
        if (vs.size() < 1) {
            return;
        }
        if (printout != null && printout.getWillPrint()) {
            printout.incLevel("remove stereo NOKs from sel table");
        }
        // Every item is checked against this one fragment.
        Fragment fragment = vs.get(0).getFragment();
        // Runs backwards so that removing index i leaves the unvisited indices 0..i-1 in place.
        for (int i = vs.size() - 1; i >= 0; --i) {
            SelectionTableItem st = vs.get(i);
            if (printout != null && printout.getWillPrint()) {
                printout.println("Check #" + i);
            }
            // checkStereo may permute the coordinates in place, as bit 8 of its result reports.
            int rt = fragment.checkStereo(st.getCoordinates(), true, 0.1, printout);
            // bit 8: stereo permutated, coordinates were changed
            if ((rt & 8) != 0) {
                if (printout != null && printout.getWillPrint()) {
                    printout.println("Stereo permutated");
                }
                // Clears the energy cache because the coordinates changed.
                st.notifyCoordinateChange();
            }
            // bit 1: stereo OK; bits 2 and 4: stereo error
            if ((rt & 1) != 0) {
                if (printout != null && printout.getWillPrint()) {
                    printout.println("Stereo OK");
                }
            } else if ((rt & 6) != 0) {
                if (printout != null && printout.getWillPrint()) {
                    printout.println("Stereo error, remove");
                }
                vs.remove(i);
            } else {
                // A result with none of bits 1, 2 or 4 set, for example 0 or 8, throws here. The
                // vector is left partly filtered and decLevel is skipped.
                throw new UnsupportedOperationException();
            }
        }
        if (printout != null && printout.getWillPrint()) {
            printout.decLevel();
        }
    }

    public static void removeDuplicates(Vector<SelectionTableItem> vs, debugPrintout printout) {
        removeDuplicates(vs, null, printout);
    }

    /**
     * Removes equivalent items, keeping the one with the lower energy.
     * If changedIdxs is given, only pairs where at least one item index is set are compared.
     */
    public static void removeDuplicates(Vector<SelectionTableItem> vs, BitSet changedIdxs, debugPrintout printout) {
        // With fewer than two items there is no pair to compare.
        if (vs.size() < 2) {
            return;
        }
        if (printout != null && printout.getWillPrint()) {
            printout.incLevel("remove duplicaes from sel table");
        }
        Fragment fragment = vs.get(0).getFragment();
        // Indices are only marked during the scan and removed afterwards, so the indices stay
        // stable while pairs are compared.
        IntSet removeables = new IntSet(vs.size());
        for (int i = 1; i < vs.size(); ++i) {
            // An item already marked for removal is never compared again, so it cannot knock out
            // further items.
            if (removeables.contains(i)) {
                continue;
            }
            double[][] cs = vs.get(i).getCoordinates();
            for (int j = 0; j < i; ++j) {
                if (removeables.contains(j)) {
                    continue;
                }
                // With changedIdxs={2} and four items, only the pairs (2,0), (2,1) and (3,2) are
                // compared.
                if (changedIdxs != null && !changedIdxs.get(i) && !changedIdxs.get(j)) {
                    continue;
                }
                boolean same = fragment.isEquivalent(cs, vs.get(j).getCoordinates(), 0.1);
                if (printout != null && printout.getWillPrint()) {
                    printout.println("Check " + i + " vs " + j + " : same=" + same);
                }
                if (same) {
                    double ei = vs.get(i).getEnergy();
                    double ej = vs.get(j).getEnergy();
                    // On equal energies the later index i is removed and the earlier item j is
                    // kept.
                    if (ei < ej) {
                        removeables.add(j);
                    } else {
                        removeables.add(i);
                    }
                    if (printout != null && printout.getWillPrint()) {
                        printout.println("ei=" + ei + " ej=" + ej);
                    }
                }
            }
        }
        if (printout != null && printout.getWillPrint()) {
            printout.println("Removeds: " + removeables.toString());
        }
        // Removal runs from the highest index down, so earlier indices stay valid.
        for (int ri = vs.size() - 1; ri >= 0; --ri) {
            if (removeables.contains(ri)) {
                vs.remove(ri);
            }

        }
        if (printout != null && printout.getWillPrint()) {
            printout.decLevel();
        }
    }
}
