package beldetia.marvin.space.util;

import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

/**
 * Secondary structure detection algorithm to detect helices, sheets and turns of a <code>Protein</code> macromolecule.
 * Uses the atoms phi and psi torsion angles.
 */
public class SecondaryStructureDetection {

    MacroMolecule.Protein protein;

    public static final int HELIX = 2;
    public static final int SHEET = 3;
    public static final int TURN = 1;
    public static final int NONE = 0;

    int compared = 0;
    int mismatch = 0;

    int[] backboneAtomTypes;

    /**
     * Detects and returns the secondary structure of the provided protein without performing statistical tests
     *
     * @param protein the protein to analyze
     * @return the secondary structure type of each residue
     */
    public int[] detectSecondaryStructure(MacroMolecule.Protein protein) {

        MoleculeIterators.AtomPropertyInterface atomProperty = protein.getAtomProperty();
        MacroMolecule.Protein.CAlphaAtomIterator cao = protein.getCAlphaAtomIterator();
        int caCount = cao.getCaCoCount();

        backboneAtomTypes = new int[caCount];

        // One GeomCalc vector handle per residue: CA at index 0, carbonyl C at index 1, N at index
        // 2.
        int[][] caCoN = new int[caCount][3]; //CA, C, N

        int p = 0;

        int ci;
        cao.reset();
        while (cao.hasNext()) {
            // Only residues with CA coordinates and a carbonyl oxygen are stored. The second loop
            // applies the same test, so the indexes of the two passes match.
            if (cao.getX() != Float.POSITIVE_INFINITY && cao.getCarbonylOxygen() != -1) { //CA has 3D
                ci = cao.current();

                int c = cao.getCarbon();
                int n = cao.getNitrogen();

                caCoN[p][0] = GeomCalc.newVector(atomProperty.getX(ci),atomProperty.getY(ci),atomProperty.getZ(ci));
                caCoN[p][1] = GeomCalc.newVector(atomProperty.getX(c),atomProperty.getY(c),atomProperty.getZ(c));
                caCoN[p][2] = GeomCalc.newVector(atomProperty.getX(n),atomProperty.getY(n),atomProperty.getZ(n));

                p++;
            }
            cao.next();

        }


        int index = 0;

        cao.reset();
        while (cao.hasNext()) {
            if (cao.getX() != Float.POSITIVE_INFINITY && cao.getCarbonylOxygen() != -1) { //CA has 3D
                // The end residues lack a neighbour for phi or psi, so they keep the type read
                // from the iterator.
                if (index == 0 || index == caCount - 1) {
                    backboneAtomTypes[index] = cao.getSecondaryStructureType();
                    if (index == 0) {
                        index++;
                    }
                } else {

                    // phi is the torsion C(i-1), N(i), CA(i), C(i). psi is the torsion N(i),
                    // CA(i), C(i), N(i+1).
                    double phi = GeomCalc.dihedral(caCoN[index - 1][1], caCoN[index][2], caCoN[index][0], caCoN[index][1]);

                    double psi = GeomCalc.dihedral(caCoN[index][2], caCoN[index][0],
                            caCoN[index][1], caCoN[index + 1][2]);

                    // The previous type is passed so a sheet run is not broken by the turn rule.
                    int classified = classify(phi, psi, backboneAtomTypes[index - 1]);
                    backboneAtomTypes[index] = classified;
                    index++;
                }
            }
            cao.next();

        }

        // Isolated assignments are cleared before the result is returned.
        removeSingles();
        return backboneAtomTypes;

    }

    /**
     * Postprocess the calculated secondary structure types
     */
    private void removeSingles() {
        // Scans left to right, so a residue cleared here is already NONE when its right-hand
        // neighbour is tested.
        for (int i = 1; i < backboneAtomTypes.length - 1; i++) {
            if (backboneAtomTypes[i] != NONE) {
                if (backboneAtomTypes[i] != backboneAtomTypes[i - 1] && backboneAtomTypes[i] != backboneAtomTypes[i + 1]) {

                    backboneAtomTypes[i] = NONE;
                }
            }
        }
    }

    /**
     * Classification method using the provided torsion angles
     *
     * @param phi
     * @param psi
     * @param previousType determines an extended range for sheet detection if the previous residue was also identified
     *        as part of a sheet
     * @return one of the four secondary structure types as integer constants: HELIX,SHEET,TURN,NONE
     */
    private int classify(double phi, double psi, int previousType) {

        //helix
        if ((phi >= -100 && phi <= -40) && (psi >= -65 && psi <= -40)) {
            return HELIX;
        }

        //turn
        if (previousType != SHEET && ((phi <= 90 && phi >= 60) && (psi <= -130 && psi >= -160))) {
            return TURN;
        }

        //sheet
        if ((phi <= 170 && phi >= 60) && (psi <= -100 && psi >= -173)) {
            return SHEET;
        }

        //helix
        if ((phi <= 90 && phi >= 38) && (psi >= 20 && psi <= 70)) {
            return HELIX;
        }


        return NONE;

    }


    /**
     * Counts the residues whose computed type differs from the type read from the iterator
     */
    private void compare(int type, MacroMolecule.Protein.CAlphaAtomIterator cao, int at, double phi, double psi) {
        compared++;

        // A turn on the iterator that is computed as NONE is not counted as a mismatch.
        if (cao.getSecondaryStructureType() == TURN && type == NONE) {
            return; //this is okay
        }

        if (cao.getSecondaryStructureType() != type) {
            mismatch++;
        }

    }

}
