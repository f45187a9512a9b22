/*
 * Colors the grid by polymer chain rather than by element: each of 22 chain colors gets one sphere
 * template of radius 2 plus the probe radius. Each molecule is treated as a PolymerVisualizer to
 * find its chain number, and only molecules whose atom iterator is a polymer iterator are stamped.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.util.ArrayList;
import java.util.Iterator;

public class ChainTypeColorGrid
extends AtomTypeColorGrid {

	private float[][][] chainSpheres=null;
	
	public ChainTypeColorGrid(ArrayList molecules, AtomGrid atomGrid,String surfaceType) {
		this.atomGrid = atomGrid;
		step = this.atomGrid.getStepX();
		// Points start at a newly allocated vector holding the atom grid's origin.
		start = GeomCalc.newVector(this.atomGrid.getStartX(),this.atomGrid.getStartY(), this.atomGrid.getStartZ());
		setSize(this.atomGrid.getSizeX(), this.atomGrid.getSizeY(), this.atomGrid.getSizeZ());

		if (surfaceType.equals("Solvent-accessible") || surfaceType.equals("Gaussian Cube")) {
			sas = this.atomGrid.getProbeRadius();
		}
		
		// chainNumber indexes this array, so it has to fall in 0..21.
		chainSpheres = new float[22][][];

		int len = chainSpheres.length;
		for (int i = 0; i < len; ++i) {
			byte[] color = Colors.getChainColor(i);
			float[] cf = new float[3];
			// Byte colors are divided by 127, the inverse of the scaling in getByte.
			cf[0] = (float)color[0]/127.0F;
			cf[1] = (float)color[1]/127.0F;
			cf[2] = (float)color[2]/127.0F;
			
			chainSpheres[i] = createSphere(2+sas, cf);
		}

		Iterator iterator = molecules.iterator();
		while (iterator.hasNext()) {
			mc = (MoleculeIterators.MoleculeInterface)iterator.next();
			placeSpheres();
		}
	}

	public void finalize() {
	}

	private void placeSpheres() {
		
		// A molecule that is not a PolymerVisualizer makes this cast throw.
		PolymerVisualizer polymer = (PolymerVisualizer)mc;
		int chainNumber = polymer.getChainNumber();
		
		MoleculeIterators.AtomIteratorInterface it = mc.getAtomIterator(true);
		
		// Non-polymer molecules are skipped and leave their cells black.
		if (!(it instanceof MacroMolecule.Polymer.AtomIterator)) {
			return;
		}

		((MacroMolecule.Polymer.AtomIterator)it).reset();
		while (((MacroMolecule.Polymer.AtomIterator)it).hasNext()) {
				// Uses radius 2+sas, as the templates did, so getRadius gives the template's cube
				// size.
				placeSphere(((MacroMolecule.Polymer.AtomIterator)it).getX(),((MacroMolecule.Polymer.AtomIterator)it).getY(),((MacroMolecule.Polymer.AtomIterator)it).getZ(),chainSpheres[chainNumber],2+sas);
				it.next();
		}
	}
}
