/*
 * Writes a Gaussian input job whose geometry is a z-matrix built from a molecule's coordinates.
 * convert resets the per-call state, joins separate fragments with temporary bonds on a clone,
 * then walks the connection table depth first from atom 0 through add, which writes one z-matrix
 * line per newly reached atom and records its gjf position. Bond lengths, angles and dihedrals
 * become named variables, sorted and listed after the z-matrix, except for selected atoms, whose
 * values are written inline. A connectivity section then lists each bond of the molecule once with
 * its order, using the position maps filled during the walk.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;

public class GjfZExport extends MolExportModule {
    private final static String GAUSSIAN_COMMAND = "# opt=z-matrix am1 geom=connectivity\n";
    private final static String SEP = " ";
    private ArrayList<Variable> vars = new ArrayList<Variable>();
    private static DecimalFormat df = new DecimalFormat("0.00000000");
    private double[][] coords; // coordinates stored independently from molecule
    // object
    private int[][] ctab;
    /**
     * Counters for variable names; convert starts each at 1. bondSeq also grows with every
     * z-matrix line after the first, so it equals the row number minus one.
     */
    private int bondSeq = 0;
    private int angleSeq = 0;
    private int dihSeq = 0;
    /**
     * Atoms that already have a z-matrix line; the walk never enters an atom twice.
     */
    private BitSet visited;

    // Gaussian input always starts with 1
    private int atomSeqInGjf;

    // Real position in Gaussian's z-matrix
    private int[] mol2gjfPositions;

    /**
     * Bonds added by connectFragments only to join fragments; they are removed again before the
     * connectivity section.
     */
    private ArrayList<MolBond> addedBonds;

    /**
     * Sums atom charges as a double and truncates to int, e.g. +1 and -1 give 0.
     */
    private int charge(Molecule mol) {
        double charge = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            charge += mol.getAtom(i).getCharge();
        }
        return (int) charge;
    }

    // current implementation already assumes 1 fragment only
    private void add(int i, Molecule mol) throws MolGeom.LinearBondAngleException {
        if (ctab[i] == null && ctab[i].length == 0) {
            return;
        }

        // Each neighbour of i not yet visited gets a line referencing i and is then recursed into,
        // giving depth-first order; neighbours found already visited are ring closures, whose
        // bonds appear only in the connectivity section.
        for (int j = 0; j < ctab[i].length; j++) {
            int attachedAtom = ctab[i][j];
            boolean isSelectedAtom = mol.getAtom(attachedAtom).isSelected();
            if (!visited.get(attachedAtom)) {
                // build bond variable
                stringBuffer.append(PeriodicSystem.getSymbol(mol.getAtom(attachedAtom).getAtno()));
                double bondLength = MolGeom.getLength(coords[i], coords[attachedAtom]);
                Variable bondVar = new Variable("B", bondSeq, bondLength);
                // The new atom takes the next gjf position before any reference is written, so
                // getGjf rejects it as its own reference.
                atomSeqInGjf += 1;
                mol2gjfPositions[attachedAtom] = atomSeqInGjf;

                stringBuffer.append(SEP);
                stringBuffer.append(getGjf(i));
                stringBuffer.append(SEP);

                // Selected atoms get the measured value inline and add no variable; others get a
                // name such as B3 whose value goes to the variables section.
                if (!isSelectedAtom) {
                    stringBuffer.append(bondVar.getVariableName());
                    vars.add(bondVar);
                } else {
                    stringBuffer.append(bondVar.getDFormatted());
                }

                // build angle variable
                if (bondSeq > 1) {
                    // The angle's third atom is a visited neighbour of i other than the new atom,
                    // such as the atom i was reached from.
                    int angle3rdAtom = visitedButNotCurrent(attachedAtom, i);
                    int angle2ndAtom = i;
                    int angle1stAtom = attachedAtom;

                    double angle = Math.toDegrees(MolGeom.getAngle(angle1stAtom,
                            angle2ndAtom, angle3rdAtom, coords));
                    Variable angleVar = new Variable("A", angleSeq, angle);

                    stringBuffer.append(SEP);
                    stringBuffer.append(getGjf(angle3rdAtom));
                    stringBuffer.append(SEP);

                    angleSeq++;

                    if (!isSelectedAtom) {
                        stringBuffer.append(angleVar.getVariableName());
                        vars.add(angleVar);
                    } else {
                        stringBuffer.append(angleVar.getDFormatted());
                    }

                    // build dihedral variable
                    if (bondSeq > 2) {
                        int dih3rdAtom = i;
                        int dih4thAtom = visitedButNotCurrent(i, angle3rdAtom);
                        int dih2ndAtom = angle3rdAtom;

                        // If the angle's third atom has no other visited neighbour, the dihedral
                        // uses another visited neighbour of i, excluding the angle atom and the
                        // new atom.
                        if (dih4thAtom == -1) {
                            dih4thAtom = visitedButNotCurrent(angle3rdAtom, attachedAtom, i);
                        }

                        double dihedral = Math.toDegrees(MolGeom.getDihedral(attachedAtom,
                                dih3rdAtom, dih2ndAtom, dih4thAtom, coords, false));
                        Variable dihVar = new Variable("D", dihSeq, dihedral);

                        stringBuffer.append(SEP);
                        stringBuffer.append(getGjf(dih4thAtom));
                        stringBuffer.append(SEP);

                        dihSeq++;

                        if (!isSelectedAtom) {
                            stringBuffer.append(dihVar.getVariableName());
                            vars.add(dihVar);
                        } else {
                            stringBuffer.append(dihVar.getDFormatted());
                        }

                        stringBuffer.append(SEP);
                        stringBuffer.append("0"); // torsional constraint flag
                    }
                }
                stringBuffer.append("\n");
                bondSeq++;
                // Marked only after its references were chosen, and before recursing so deeper
                // calls skip it.
                visited.set(attachedAtom, true);
                add(attachedAtom, mol);
            }
        }
    }

    /**
     * Returns a reference atom's gjf position, checking that it was placed (nonzero) and precedes
     * the current row: with atomSeqInGjf at 5 only positions 1 to 4 pass.
     */
    private int getGjf(int atomInMol) {
        if (mol2gjfPositions[atomInMol] == 0) {
            throw new IllegalStateException("Zero returned");
        }
        if (mol2gjfPositions[atomInMol] >= atomSeqInGjf) {
            throw new IllegalStateException(mol2gjfPositions[atomInMol] + " should not exceed "
                    + atomSeqInGjf);
        }
        return mol2gjfPositions[atomInMol];
    }

    /**
     * Returns the first visited neighbour of attachedAtom other than current, or -1 when there is
     * none.
     */
    private int visitedButNotCurrent(int current, int attachedAtom) {
        for (int i = 0; i < ctab[attachedAtom].length; i++) {
            if (ctab[attachedAtom][i] == current) {
                continue;
            }
            if (visited.get(ctab[attachedAtom][i])) {
                return ctab[attachedAtom][i];
            }
        }
        return -1;
    }

    private int visitedButNotCurrent(int current, int current2, int attachedAtom) {
        for (int i = 0; i < ctab[attachedAtom].length; i++) {
            if (ctab[attachedAtom][i] == current || ctab[attachedAtom][i] == current2) {
                continue;
            }
            if (visited.get(ctab[attachedAtom][i])) {
                return ctab[attachedAtom][i];
            }
        }
        return -1;

    }

    /**
     * Returns mol itself when it has at most one fragment; otherwise each pass bonds the closest
     * pair of atoms from different fragments on a clone until one fragment remains. Distances come
     * from crd by atom index, and every added bond is recorded in addedBonds.
     */
    private Molecule connectFragments(Molecule mol, double[][] crd) {
        Molecule newmol;

        if (mol.getFragCount() <= 1) {
            return mol;
        } else {
            newmol = mol.cloneMolecule();
        }

        while (newmol.getFragCount() > 1) {
            int first = -1;
            int second = -1;
            double distance = 0;
            int[] fids = newmol.getFragIds();

            for (int i = 0; i < newmol.getAtomCount() - 1; i++) {
                for (int j = i + 1; j < newmol.getAtomCount(); j++) {
                    if (fids[i] != fids[j]) {
                        double newDistance = MolGeom.getLength(crd[i], crd[j]);

                        if ((first == -1) || (distance > newDistance)) {
                            first = i;
                            second = j;
                            distance = newDistance;
                        }
                    }
                }
            }

            MolBond newb = new MolBond(newmol.getAtom(first), newmol.getAtom(second));
            addedBonds.add(newb);
            newmol.add(newb);
        }

        return newmol;
    }

    private void removeAddedBonds(Molecule mol) {
        for (MolBond mb : addedBonds) {
            mol.removeBond(mb);
        }
    }

    public Object convert(Molecule mol0) throws MolExportException {
        // Resets all walk state so one exporter can be used for several molecules.
        visited = new BitSet();
        atomSeqInGjf = 0;
        bondSeq = 1;
        angleSeq = 1;
        dihSeq = 1;
        addedBonds = new ArrayList<MolBond>();

        // Coordinates are read from mol0 before any clone is made and serve every length, angle
        // and dihedral.
        coords = MolGeom.getCoordniates(mol0);

        Molecule mol = connectFragments(mol0, coords);

        // This table includes any fragment-joining bonds, so the walk can cross between fragments.
        ctab = mol.getCtab();

        mol2gjfPositions = new int[mol.getAtomCount()];

        vars.clear();
        stringBuffer.setLength(0);

        stringBuffer.append(GAUSSIAN_COMMAND);
        stringBuffer.append("\n");
        stringBuffer.append("Gaussian Z matrix generated by Marvin ");

        boolean firstFound = false;
        // The title line lists selected atoms by 1-based index, e.g. atoms 0 and 2 selected give
        // "selected atoms: 1 3 ".
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).isSelected()) {
                if (!firstFound) {
                    stringBuffer.append("selected atoms: ");
                    firstFound = true;
                }
                stringBuffer.append(i + 1).append(" ");
            }
        }
        stringBuffer.append("\n\n");
        stringBuffer.append(charge(mol));
        // The multiplicity is written as 1 for every molecule.
        stringBuffer.append(" 1\n");

        // An empty molecule yields only the command, title and charge lines; a single atom adds
        // just its symbol.
        if (mol.getAtomCount() > 0) {
            stringBuffer.append(PeriodicSystem.getSymbol(mol.getAtom(0).getAtno())).append("\n");

            visited.set(0, true);
            atomSeqInGjf += 1;
            mol2gjfPositions[0] = atomSeqInGjf;

            if (mol.getAtomCount() > 1) {
                try {
                    add(0, mol);
                    removeAddedBonds(mol);
                    // Rebuilt without the joining bonds so the connectivity section lists only
                    // bonds the molecule has.
                    ctab = mol.getCtab(); // must be recalculated!
                } catch (MolGeom.LinearBondAngleException lbae) {
                    // convert declares only MolExportException, so this checked exception is
                    // rethrown unchecked.
                    throw new RuntimeException(lbae);
                }
            }
            stringBuffer.append("\n");

            Collections.sort(vars, new VariableComparator());

            for (Variable var : vars) {
                stringBuffer.append(var);
                stringBuffer.append("\n");
            }

            stringBuffer.append("\n");

            BitSet bitset = new BitSet(mol.getBondCount());
            // Inverse of mol2gjfPositions indexed by gjf position, with one extra slot because
            // positions run from 1 to n.
            int[] molPositions = new int[mol2gjfPositions.length + 1];

            for (int i = 0; i < mol2gjfPositions.length; i++) {
                molPositions[mol2gjfPositions[i]] = i;
            }

            for (int i = 1; i < molPositions.length; i++) {
                stringBuffer.append(i);
                stringBuffer.append(" ");

                int atomInMol = molPositions[i];

                for (int j = 0; j < ctab[atomInMol].length; j++) {
                    int attachedAtom = ctab[atomInMol][j];
                    int cbond = mol.getBondTable().getBondIndex(atomInMol, attachedAtom);

                    // Each bond is written once, at whichever of its atoms comes first in gjf
                    // order, tracked by bond index; a C=O pair at positions 1 and 2 gives "1 2 2.0
                    // " and then "2 ".
                    if (!bitset.get(cbond)) {
                        stringBuffer.append(mol2gjfPositions[attachedAtom]);
                        stringBuffer.append(" ");
                        MolBond mb = mol.getBond(cbond);

                        // Bond types 2 and 3 map to 2.0 and 3.0, type 4 to 1.5, any other to 1.0.
                        String type = "1.0";

                        if (mb.getType() == 2) {
                            type = "2.0";
                        }
                        if (mb.getType() == 3) {
                            type = "3.0";
                        }
                        if (mb.getType() == 4) {
                            type = "1.5";
                        }

                        stringBuffer.append(type);
                        stringBuffer.append(" ");

                        bitset.set(cbond, true);
                    }
                }
                stringBuffer.append("\n");
            }
        }

        return stringBuffer.toString();
    }

    private int getFirstNonVisitedAtom() {
        for (int i = 0; i < visited.size(); i++) {
            if (!visited.get(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A named z-matrix value: prefix B, A or D plus a sequence number gives names like A2, and
     * toString gives the variables-section line, e.g. "B1 1.09000000".
     */
    private static class Variable {
        private String prefix;
        private double value;
        private int seq;

        Variable(String prefix, int seq, double value) {
            this.prefix = prefix;
            this.value = value;
            this.seq = seq;
        }

        public String getVariableName() {
            return prefix + seq;
        }

        public double getD() {
            return value;
        }

        public String toString() {
            return getVariableName() + SEP + getDFormatted();
        }

        public boolean isBond() {
            return prefix.equals("B");
        }

        public boolean isAngle() {
            return prefix.equals("A");
        }

        public boolean isDih() {
            return prefix.equals("D");
        }

        public String getDFormatted() {
            return df.format(value);
        }
    }

    /**
     * Orders bonds before angles before dihedrals, then by sequence number: A2, B3, D1, B1 sort to
     * B1, B3, A2, D1. Unequal prefixes not handled above throw IllegalStateException.
     */
    private static class VariableComparator implements Comparator<Variable> {

        public int compare(Variable o1, Variable o2) {
            if (o1.isBond()) {
                if (o2.isAngle() || o2.isDih()) {
                    return -1;
                }
            }
            if (o1.isAngle()) {
                if (o2.isDih()) {
                    return -1;
                }
            }
            if (o1.isAngle()) {
                if (o2.isBond()) {
                    return 1;
                }
            }
            if (o1.isDih()) {
                if (o2.isBond() || o2.isAngle()) {
                    return 1;
                }
            }

            if (!o1.prefix.equals(o2.prefix)) {
                throw new IllegalStateException();
            }
            return o1.seq - o2.seq; // integer overflow won't
            // happen
        }
    }
}
