package beldetia.descriptors;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * This class contains the two parts of an ECFPFeature: a molecule
 * substructure in the form of an Molecule object and the
 * identifier value (32-bit integer) that was generated for
 * the substructure.
 * 
 * The molecule substructure may contain one or more query atom(s).
 */

public class ECFPFeature{
    
    private MolAtom centerAtom;
    private int identifier;
    private int diameter;
    private int bitPos;
    private Molecule origMol;
    
    /**
     * Creates an instance of ECFPFeature class
     *
     * @param mol The original molecule
     * @param atom The central atom of the feature
     * @param dia The diameter
     * @param ident The identifier
     * @param bitpos The bit position of the identifier
     */
     ECFPFeature(Molecule mol, MolAtom atom, int dia, int ident, int bitpos) {
		origMol = mol; 
		centerAtom = atom;
		diameter = dia;
		identifier = ident;
                bitPos = bitpos;
    }
    
    /**
     * Returns the central atom of the feature
     */
    
    public MolAtom getCenterAtom() {
        return centerAtom;
    }
    
    /**
     * Returns the diameter of the feature
     */

    public int getDiameter() {
        return diameter;
    }
    
    /**
     * Returns the environment of the central atom up to the feature's
     * diameter as a new molecule structure, built in breadth-first order.
     * The neighbours just outside the diameter are added as empty query atoms
     * connected by bonds of type 0.
     */
    
    public Molecule getSubstructure() {
        /* Start with the central atom and extend it breadth-first
        */
        Molecule mol = new Molecule();
        // Atoms are created as query atoms, so the boundary atoms added at the edge stay blank.
        MolAtom newAtom = new MolAtom(131); // query atom
        newAtom.set(centerAtom);   // copy central
        mol.add(newAtom);
        int start = origMol.indexOf(centerAtom); // index in original mol
        
        // Maps an original atom index to its index in the new molecule; -1 means not yet added.
        int[] atomMap = new int[origMol.getAtomCount()];
        Arrays.fill(atomMap,-1);
        atomMap[start] = 0;
        
        int[] parent = new int[origMol.getAtomCount()];
        Arrays.fill(parent,-1);
        
        int[] queue = new int[origMol.getAtomCount()];
        int qfirst = 0, qlast = 0;
        queue[0] = start;

	    // dist counts BFS levels from 1; levelEnd marks where the current level ends in the queue.
	    int dist = 0, levelEnd = -1;
        
        while (qfirst <= qlast) {
            if (qfirst > levelEnd) {
                dist++;
                levelEnd = qlast;
                // For diameter 4 this goes two bonds out, adds the next shell as blank atoms, and
                // stops at level 4.
                if (dist > diameter/2+1) return mol;
            }
            
            int v = queue[qfirst++];
            MolAtom av = (MolAtom) origMol.getAtom(v);
            MolAtom oldAtom = (MolAtom) mol.getAtom(atomMap[v]);
            
            for (int k = 0; k < av.getBondCount(); k++) {
                MolAtom aw = (MolAtom) av.getLigand(k);
                int w = origMol.indexOf(aw); // ligand atom index in orig.mol
                if (atomMap[w] == -1) {
                    newAtom = new MolAtom(131); // query atom
                    // Atoms beyond the radius are left as blank query atoms.
                    if (dist <= diameter/2) newAtom.set(aw);
                    mol.add(newAtom);
                    atomMap[w] = mol.getAtomCount()-1;
                    parent[w] = v;
                    queue[++qlast] = w;
                }
                else
                    newAtom = (MolAtom) mol.getAtom(atomMap[w]);
                // ring closures: add each bond only once
                if (!oldAtom.isBoundTo(newAtom)) {
                    if (dist <= diameter/2)
						mol.add(new MolBond(oldAtom, newAtom, av.getBond(k).getType()));
					else
						mol.add(new MolBond(oldAtom, newAtom, 0));
                }
            }
        }
        return mol;
	}

	public int getIdentifier() {
		return identifier;
	}
    
    public int getBitPosition() {
		return bitPos;
	}
    
}
