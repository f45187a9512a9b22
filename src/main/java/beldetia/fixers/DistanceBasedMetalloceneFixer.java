/*
 * Rewrites metallocenes so that each metal is attached to two five-membered rings through
 * multicenter S-groups instead of individual bonds. For each metal in a metallocene checker
 * result, it picks two rings: first rings already bonded to the metal, then rings nearest to it in
 * space. It then builds one multicenter group per chosen ring and bonds the metal to each group's
 * central atom. Finally it deletes the bonds the checker reported.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.MetalloceneCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixes errors by converting all metal-cyclopentadienyl bonds into multicenter sgroups.
 */
@Fixes({StructureCheckerErrorType.METALLOCENE_AMBIGUOUS, StructureCheckerErrorType.METALLOCENE})
public class DistanceBasedMetalloceneFixer extends AbstractStructureFixer {

    @Override
    @SuppressWarnings("unchecked")
    public boolean fix(StructureCheckerResult result) {
        // Only a metallocene result carries the ring and metal lists used here, so any other
        // result returns false with nothing changed.
        if (!(result instanceof MetalloceneCheckerResult)) {
            return false;
        }
        MetalloceneCheckerResult metalloceneResult = (MetalloceneCheckerResult) result;
        Molecule molecule = metalloceneResult.getMolecule();
        List<MolBond> bonds = metalloceneResult.getBonds();
        List<List<MolAtom>> fiveLongRings = metalloceneResult.getFiveLongRings();
        List<MolAtom> metals = metalloceneResult.getMetalAtoms();
        // Because this is a HashMap, the second pass visits the metals in no fixed order.
        Map<MolAtom, List<List<MolAtom>>> metalToRing = new HashMap<MolAtom, List<List<MolAtom>>>();

        //
        // Matching metals and rings by detecting bonds
        // Matching metals and rings by finding the two nearest rings
        //
        MolAtom metal;
        // currentRing holds the nearest ring seen so far and lastRing a second candidate.
        List<MolAtom> ring, lastRing, currentRing;
        List<List<MolAtom>> ringsForMetals, bondedRing;
        for (int i = 0; i < metals.size(); i++) {
            metal = metals.get(i);
            ringsForMetals = new ArrayList<List<MolAtom>>();
            lastRing = currentRing = null;
            boolean matched;
            // Each ring is both tested for a direct bond to the metal and ranked by distance,
            // whether or not it matched.
            for (int j = 0; j < fiveLongRings.size(); j++) {
                ring = fiveLongRings.get(j);
                matched = false;
                for (int k = 0; k < ring.size() && !matched; k++) {
                    if (ring.get(k).getBondTo(metal) != null) {
                        ringsForMetals.add(ring);
                        matched = true;
                    }
                }

                if (currentRing == null) {
                    currentRing = ring;
                } else {
                    // A ring at equal or smaller distance becomes the nearest and moves the old
                    // nearest into lastRing; a farther ring fills lastRing only while it is empty.
                    // For example, distances 3, 2, 4 end with currentRing at 2 and lastRing at 3,
                    // while 2, 4, 3 end with currentRing at 2 and lastRing at 4.
                    if (distance(metal, ring) <= distance(metal, currentRing)) {
                        lastRing = currentRing;
                        currentRing = ring;
                    } else if (lastRing == null) {
                        lastRing = ring;
                    }
                }
            }

            // Exactly two bonded rings are used as they are.
            if (ringsForMetals.size() == 2) {
                bondedRing = ringsForMetals;
            } else if (ringsForMetals.size() == 1) {
                // With one bonded ring, the nearest ring is added unless it is the bonded one, in
                // which case lastRing is added instead.
                if (!ringsForMetals.contains(currentRing)) {
                    ringsForMetals.add(currentRing);
                } else {
                    ringsForMetals.add(lastRing);
                }
                bondedRing = ringsForMetals;
            } else { // not bonded
                // With zero or more than two bonded rings, the bond matches are dropped and the
                // two distance candidates are used.
                ringsForMetals = new ArrayList<List<MolAtom>>();
                ringsForMetals.add(currentRing);
                ringsForMetals.add(lastRing);
                bondedRing = ringsForMetals;
            }

            metalToRing.put(metal, bondedRing);
        }

        //
        // Adjusting the charges and building the multicenter sgroups
        //
        for (MolAtom m : metalToRing.keySet()) {
            // The metal and every ring atom are set to charge 0.
            m.setCharge(0);
            for (List<MolAtom> fiveAtoms : metalToRing.get(m)) {
                MulticenterSgroup multi = new MulticenterSgroup(molecule);
                for (MolAtom molAtom : fiveAtoms) {
                    molAtom.setCharge(0);
                    multi.add(molAtom);
                    // Every bond of each ring atom becomes aromatic, including bonds that leave
                    // the ring, such as a remaining bond to the metal.
                    for (int i = 0; i < molAtom.getBondCount(); i++) {
                        molAtom.getBond(i).setType(MolBond.AROM);
                    }
                }
                // The central atom is created after all five ring atoms are added and before the
                // group is registered on the molecule.
                multi.addCentralAtom();
                molecule.addSgroup(multi, true);
                // The metal is joined to the new central atom with bond type 9.
                molecule.add(new MolBond(m, multi.getCentralAtom(), 9));
            }
        }
        // Only the bonds the checker reported are deleted, and only after every group is built, so
        // the direct metal-ring bonds were still there during matching.
        for (MolBond mb : bonds) {
            molecule.removeBond(mb);
        }

        return true;
    }

    // Returns the smallest distance from the atom to any atom in the list; an empty list yields
    // Double.MAX_VALUE.
    private static double distance(MolAtom atom, List<MolAtom> atoms) {
        double d;
        double md = java.lang.Double.MAX_VALUE;
        for (MolAtom a : atoms) {
            d = distance(atom, a);
            if (d < md) {
                md = d;
            }
        }
        return md;
    }

    // Euclidean distance in 3D; when both z values are equal, it reduces to the planar distance.
    private static double distance(MolAtom atom1, MolAtom atom2) {
        double sum;
        double x;
        double y;
        double z;

        x = atom1.getX() - atom2.getX();
        y = atom1.getY() - atom2.getY();
        z = atom1.getZ() - atom2.getZ();

        sum = x * x + y * y + z * z;
        return Math.sqrt(sum);
    }
}
