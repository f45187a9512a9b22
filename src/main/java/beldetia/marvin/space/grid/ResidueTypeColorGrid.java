/*
 * Builds a color grid with the geometry of a given AtomGrid and, for every polymer in the molecule
 * list, places a sphere colored by residue type around each atom. One sphere is made per residue
 * type index 0..28, of radius 2 plus sas; the shared mc field carries the current molecule into
 * placeSpheres.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.Colors;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.util.ArrayList;
import java.util.Iterator;

public class ResidueTypeColorGrid extends AtomTypeColorGrid {
    private float[][][] residueSpheres = null;

    public ResidueTypeColorGrid(ArrayList molContainers, AtomGrid ag, String surface) {
        atomGrid = ag;
        step = atomGrid.getStepX();
        start = GeomCalc.newVector(atomGrid.getStartX(), atomGrid.getStartY(), atomGrid.getStartZ());
        setSize(atomGrid.getSizeX(), atomGrid.getSizeY(), atomGrid.getSizeZ());

        // Only these two surface names set sas to the probe radius, widening every sphere;
        // otherwise sas keeps its inherited value.
        if ((surface.equals("Solvent-accessible")) || (surface.equals("Gaussian Cube"))) {
            sas = atomGrid.getProbeRadius();
        }
        residueSpheres = new float[29][][];

        for (int i = 0; i < 29; i++) {
            residueSpheres[i] = createSphere(2 + sas, Colors.getResidueColor(i));
        }

        Iterator it = molContainers.iterator();

        while (it.hasNext()) {
            mc = (MoleculeIterators.MoleculeInterface)it.next();
            placeSpheres();
        }
    }

    public void finalize() {
    }

    private void placeSpheres() {
        MoleculeIterators.AtomIteratorInterface ai;

        ai = mc.getAtomIterator(true);

        // Non-polymer iterators are skipped, and getResidueType must stay within 0..28 to index
        // residueSpheres.
        if (!(ai instanceof MacroMolecule.Polymer.AtomIterator)) {
            return;
        }

        MacroMolecule.Polymer.AtomIterator apol = (MacroMolecule.Polymer.AtomIterator)ai;

        for (apol.reset(); apol.hasNext(); apol.next()) {
            int type = apol.getResidueType();
            placeSphere(apol.getX(), apol.getY(), apol.getZ(), residueSpheres[type], 2 + sas);
        }
    }
}
