/*
 * Builds a color grid with the geometry of a given AtomGrid and marks protein secondary structure
 * on it: for each molecule that is a PolymerVisualizer, a sphere of radius 2 plus sas is placed
 * around every C-alpha atom of its turns, helices and sheets, in that order. The constructor sets
 * the shared mc field before each placeSpheres call.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.util.ArrayList;
import java.util.Iterator;

public class SecondaryStructureColorGrid extends AtomTypeColorGrid {
    private float[][][] ssSpheres = null;

    public SecondaryStructureColorGrid(ArrayList molContainers, AtomGrid ag, String surface) {
        atomGrid = ag;
        step = atomGrid.getStepX();
        start = GeomCalc.newVector(atomGrid.getStartX(), atomGrid.getStartY(), atomGrid.getStartZ());
        setSize(atomGrid.getSizeX(), atomGrid.getSizeY(), atomGrid.getSizeZ());

        // Only these two surface names add the probe radius to sas, and so to every sphere radius;
        // otherwise sas keeps its inherited value.
        if ((surface.equals("Solvent-accessible")) || (surface.equals("Gaussian Cube"))) {
            sas = atomGrid.getProbeRadius();
        }
        // Index 0 colors turns, 1 helices and 2 sheets, as used in placeSpheres.
        ssSpheres = new float[4][][];
        ssSpheres[0] = createSphere(2 + sas, Colors.cyanF);
        ssSpheres[1] = createSphere(2 + sas, Colors.redF);
        ssSpheres[2] = createSphere(2 + sas, Colors.greenF);
        ssSpheres[3] = createSphere(2 + sas, Colors.yellowF);

        Iterator it = molContainers.iterator();

        while (it.hasNext()) {
            mc = (MoleculeIterators.MoleculeInterface)it.next();
            placeSpheres();
        }
    }

    public void finalize() {
    }

    private void placeSpheres() {
        // Molecules of any other type are skipped whole.
        if (!(mc instanceof PolymerVisualizer)) {
            return;
        }

        MacroMolecule.Protein.CAlphaAtomIterator cai;

// turns
        for (MacroMolecule.Protein.TurnIterator ti = ((PolymerVisualizer)mc).getTurnIterator(); ti.hasNext();) {
            // cai.reset() runs before the first hasNext, so each structure element's C-alpha walk
            // starts from its first atom.
            for (cai = ti.next().getCAlphaAtomIterator(), cai.reset(); cai.hasNext(); cai.next()) {
                placeSphere(cai.getX(), cai.getY(), cai.getZ(), ssSpheres[0], 2 + sas);
            }
        }

// helices
        for (MacroMolecule.Protein.HelixIterator hi = ((PolymerVisualizer)mc).getHelixIterator(); hi.hasNext();) {
            for (cai = hi.next().getCAlphaAtomIterator(), cai.reset(); cai.hasNext(); cai.next()) {
                placeSphere(cai.getX(), cai.getY(), cai.getZ(), ssSpheres[1], 2 + sas);
            }
        }

// sheets
        for (MacroMolecule.Protein.SheetIterator si = ((PolymerVisualizer)mc).getSheetIterator(); si.hasNext();) {
            for (cai = si.next().getCAlphaAtomIterator(), cai.reset(); cai.hasNext(); cai.next()) {
                placeSphere(cai.getX(), cai.getY(), cai.getZ(), ssSpheres[2], 2 + sas);
            }
        }
    }
}
