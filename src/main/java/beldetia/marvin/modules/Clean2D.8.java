package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import java.util.BitSet;
import java.util.Vector;

public class Clean2D extends MarvinModule implements StereoConstants {

    private static int Error = 0; /* if error variable set to 1 -> error info is sent to stderr */
    /**
     * Only rings with a higher index than ringIdx are tested, and a ring is flagged when it shares
     * at least one atom. The intersection is reset after each test.
     */
    private static boolean[] locateCommonRings(int ringIdx, BitSet[] ringSets){
        int nRings = ringSets.length;
        boolean[] affectedRings = new boolean[nRings];
        BitSet atomsInRing = ringSets[ringIdx];
        BitSet intersect = new BitSet();
        int idx, first_common = -1;
        intersect.or(atomsInRing);
        for(idx = nRings - 1; idx > ringIdx; idx--){
            intersect.and(ringSets[idx]);
            if(intersect.cardinality() > 0){
                affectedRings[idx] = true;
            }
            intersect.clear();
            intersect.or(atomsInRing);
        }
        return affectedRings;
    }
    static void setCoordinatesFromRings(int ringIdx, boolean[] intersect, double[][] xYZCoor, int[][] ringAtoms, Vector fusedSystems, BitSet[] ringSets){
        
        int i, j, k;
        int idx, atom_idx, atom_idx_p, idx_p, idx_n;
        int[] atoms = ringAtoms[ringIdx];
        int n_atoms = atoms.length;
        double[] temp_dist;
        double cm_dist;
        double[] coordinateOfRingAtoms, coordinateOfSystAtoms, cm_one_ring, dist1_cm, dist1;
        boolean[] ringDone = new boolean[intersect.length];
        BitSet atomsInRing = new BitSet();
        BitSet allAtomsInSys = new BitSet();
        BitSet atomsInPread;
        BitSet atomsInThisSys;
        
        for(i = intersect.length - 1; i >= 0; i--){
            if((intersect[i] == true) && (ringDone[i] == false)){
                atomsInRing.clear();
                atomsInRing.or(ringSets[ringIdx]);
                atomsInThisSys = null;
                for(j = fusedSystems.size() - 1; j >= 0; j--){
                    BitSet fusedSystem = (BitSet)fusedSystems.get(j);
                    if(fusedSystem.get(i)) {
                        atomsInThisSys = fusedSystem;
                        break;
                    }
                }
                if(atomsInThisSys == null) continue;
                allAtomsInSys.clear();
                for(j = atomsInThisSys.nextSetBit(0);j >= 0; j = atomsInThisSys.nextSetBit(j+1)){
                    allAtomsInSys.or(ringSets[j]);
                    ringDone[j] = true;
                }
                atomsInRing.and(allAtomsInSys);
                atom_idx = -1;
                atom_idx_p = -1;
                for(j = n_atoms - 1; j >= 0; j--){
                    idx_p = (j + n_atoms - 1) % n_atoms;
                    idx = j;
                    idx_n = (j + 1) % n_atoms;
                    // Scanning downward leaves the lowest ring positions where the system's atoms
                    // start (previous atom outside) and end (next atom outside). Both must be
                    // found before the system can be aligned onto this ring.
                    if(allAtomsInSys.get(ringAtoms[ringIdx][idx]) && (! allAtomsInSys.get(ringAtoms[ringIdx][idx_p]) ) ) {
                        atom_idx = j;
                    }else{
                        if( allAtomsInSys.get(ringAtoms[ringIdx][idx]) && (! allAtomsInSys.get(ringAtoms[ringIdx][idx_n]) ) ){
                            atom_idx_p = j;
                        }
                    }
                }
                if(atom_idx >= 0 && atom_idx_p >= 0){
                    atomsInPread = new BitSet(n_atoms);
                    atomsInPread.or(ringSets[ringIdx]);
                    cm_one_ring = calcCM(xYZCoor[ringIdx], atoms, atomsInPread);
                    // Moves every ring of the fused system so that its copy of the shared edge
                    // lies on this ring's edge from atom_idx to atom_idx_p.
                    transformCoordinatesToIndexes(atom_idx, atom_idx_p, ringAtoms, xYZCoor, ringIdx, atomsInThisSys);
                    coordinateOfSystAtoms = new double[2];
                    k = 0;
                    for(j = atomsInThisSys.nextSetBit(0);j >= 0; j = atomsInThisSys.nextSetBit(j+1)){
                        temp_dist = calcCM(xYZCoor[j]);
                        coordinateOfSystAtoms[0] += temp_dist[0];
                        coordinateOfSystAtoms[1] += temp_dist[1];
                        k++;
                    }
                    coordinateOfSystAtoms[0] /= k;
                    coordinateOfSystAtoms[1] /= k;
                    dist1_cm = new double[2];
                    dist1_cm[0] = cm_one_ring[0] - coordinateOfSystAtoms[0];
                    dist1_cm[1] = cm_one_ring[1] - coordinateOfSystAtoms[1];
                    cm_dist = Math.sqrt(dist1_cm[0] * dist1_cm[0] + dist1_cm[1] * dist1_cm[1]);
                    // The shared edge endpoints are captured before mirroring, because mirroring
                    // across that line must keep them fixed.
                    dist1 = new double[] {xYZCoor[ringIdx][atom_idx * 2], xYZCoor[ringIdx][atom_idx * 2 + 1], xYZCoor[ringIdx][atom_idx_p * 2], xYZCoor[ringIdx][atom_idx_p * 2 + 1] };
                    for(j = atomsInThisSys.nextSetBit(0);j >= 0; j = atomsInThisSys.nextSetBit(j+1)){
                        // Reflects the whole system across the shared edge. The mirror is kept
                        // only if it moves the system's centre farther from this ring's centre.
                        mirrorCoords(dist1[0], dist1[1], dist1[2], dist1[3], xYZCoor[j]);
                    }
                    coordinateOfSystAtoms[0] = 0.0;
                    coordinateOfSystAtoms[1] = 0.0;
                    k = 0;
                    for(j = atomsInThisSys.nextSetBit(0);j >= 0; j = atomsInThisSys.nextSetBit(j+1)){
                        temp_dist = calcCM(xYZCoor[j]);
                        coordinateOfSystAtoms[0] += temp_dist[0];
                        coordinateOfSystAtoms[1] += temp_dist[1];
                        k++;
                    }
                    coordinateOfSystAtoms[0] /= k;
                    coordinateOfSystAtoms[1] /= k;
                    dist1_cm[0] = cm_one_ring[0] - coordinateOfSystAtoms[0];
                    dist1_cm[1] = cm_one_ring[1] - coordinateOfSystAtoms[1];
                    /* mirror back if the system got closer to the ring center */
                    if(cm_dist > Math.sqrt(dist1_cm[0] * dist1_cm[0] + dist1_cm[1] * dist1_cm[1])){
                        for(j = atomsInThisSys.nextSetBit(0);j >= 0; j = atomsInThisSys.nextSetBit(j+1)){
                            mirrorCoords(dist1[0], dist1[1], dist1[2], dist1[3], xYZCoor[j]);
                        }
                    }
                    coordinateOfRingAtoms = xYZCoor[ringIdx];
                    for(j = n_atoms - 1; j >= 0; j--){
                        // Shared atoms take the system's coordinates, so both rings hold identical
                        // positions for them.
                        if(allAtomsInSys.get(ringAtoms[ringIdx][j])) {
                            coordinateOfSystAtoms = getCoordinates(ringAtoms[ringIdx][j], ringIdx, ringAtoms, xYZCoor);
                            coordinateOfRingAtoms[j * 2] = coordinateOfSystAtoms[0];
                            coordinateOfRingAtoms[j * 2 + 1] = coordinateOfSystAtoms[1];
                        }
                    }
                }
                // This ring now belongs to the system, so later rings fused to it are placed
                // against the same system.
                atomsInThisSys.set(ringIdx);
            }
            allAtomsInSys.or(atomsInRing);
            ringDone[i] = true;
        }
        
    }
    /**
     * The first system holding startRingIdx absorbs every later system that also holds it.
     * Iterating j downward keeps removals from shifting indexes that are still to be visited.
     */
    static void joinSystems(Vector fusedSystems, int startRingIdx) {
        int i, j, nSys = fusedSystems.size();
        BitSet aSys;
        for(i = 0; i < nSys; i++) {
            aSys = (BitSet)fusedSystems.get(i);
            if(aSys.get(startRingIdx)) {
                for (j = nSys - 1; j >= i + 1; j--){
                    BitSet nextSys = (BitSet)fusedSystems.get(j);
                    if (nextSys.get(startRingIdx)) {
                        aSys.or(nextSys);
                        fusedSystems.removeElementAt(j);
                    }
                }
                break;
            }
        }
    }
    
    
    /**
     * Translates, then rotates, the coordinates of every ring whose index is set in atomsInPread.
     * After the translation, the atom at ring position idx matches its spot in which_ring; the
     * rotation about that spot then turns the atom at idx_p onto its direction in which_ring.
     */
    static void transformCoordinatesToIndexes(int idx, int idx_p, int[][] allRings, double[][] xYZCoor, int which_ring, BitSet atomsInPread) {
        double[] ringCoor, coordinateOfa_0, coordinateOfaidx_p;
        DPoint3 center;
        int i;
        
        ringCoor = xYZCoor[which_ring];
        int atom_idx = allRings[which_ring][idx];
        int atom_idx_p = allRings[which_ring][idx_p];
        coordinateOfa_0 = getCoordinates(atom_idx, which_ring, allRings, xYZCoor);
        CTransform3D trans = new CTransform3D();
        trans.setTranslation( ringCoor[idx * 2] - coordinateOfa_0[0],
        ringCoor[idx * 2 + 1] - coordinateOfa_0[1] ,0);
        
        
        for(i = atomsInPread.nextSetBit(0);i >= 0; i = atomsInPread.nextSetBit(i+1)){
            transform(xYZCoor[i], trans);
        }
        coordinateOfaidx_p = getCoordinates(atom_idx_p, which_ring, allRings, xYZCoor);
        
        center = new DPoint3();
        center.x = ringCoor[idx * 2];
        center.y = ringCoor[idx * 2 + 1];
        // Rotation angle is the difference between the target direction and the current direction
        // of the idx_p atom, seen from the centre.
        trans.setRotation(0,0,1,     center.angle2D(ringCoor[idx_p * 2], ringCoor[idx_p * 2 + 1]) -
        center.angle2D(coordinateOfaidx_p[0], coordinateOfaidx_p[1]));
        trans.setRotationCenter(center);
        
        for(i = atomsInPread.nextSetBit(0);i >= 0; i = atomsInPread.nextSetBit(i+1)){
            transform(xYZCoor[i], trans);
        }
    }
     
     
    /**
     * Reflects every (x, y) pair in coord across the line through (x0, y0) and (x1, y1). The two
     * points must differ, or dist is zero and the results are NaN. For example, a line through
     * (0,0) and (1,0) maps (2,3) to (2,-3). coord must have even length.
     */
    static void mirrorCoords(double x0, double y0, double x1, double y1, double[] coord) {
        double x, y, x_dist, y_dist, dist, cos_beta, sin_beta, scale_beta;
        int i;
        
        /* vector x_dist, y_dist in direction of mirror, x1, y1 is startpoint */
        x_dist = x0 - x1;
        y_dist = y0 - y1;
        dist = Math.sqrt(x_dist*x_dist + y_dist*y_dist);
        cos_beta = x_dist/dist;
        sin_beta = y_dist/dist;
        for (i = coord.length - 1; i >= 0 ; i -= 2) {
            y = coord[i];
            x = coord[i - 1];
            scale_beta = (x - x0) * cos_beta + (y - y0) * sin_beta;
            coord[i] = -y + 2.0*(y0 + sin_beta * scale_beta);
            coord[i - 1] = -x + 2.0*(x0 + cos_beta * scale_beta);
        }
    }
    
    /**
     * Rotates the array so the first adjacent pair with both atoms in intersect, including the
     * wrap-around pair, starts at index 0. For example, [a,b,c,d] with c and d shared becomes
     * [c,d,a,b]. It returns false and leaves the array unchanged if no such pair exists.
     */
    static boolean rearrangeRingTohaveCommonAtFirst(int[] rearanngeRingAtoms, MoleculeGraph mol, BitSet intersect) {
        int n_ringatom = rearanngeRingAtoms.length;
        int i;
        int[] tmp_array;
        for (i = 0; i < n_ringatom; i++) {
            int ringAtom1 = rearanngeRingAtoms[i];
            int ringAtom2 = rearanngeRingAtoms[(i + 1) % n_ringatom];
            if(intersect.get(ringAtom1) && (intersect.get(ringAtom2))) {
                tmp_array = new int[n_ringatom];
                System.arraycopy(rearanngeRingAtoms, i, tmp_array, 0, n_ringatom - i);
                System.arraycopy(rearanngeRingAtoms, 0, tmp_array, n_ringatom - i, i);
                System.arraycopy(tmp_array, 0, rearanngeRingAtoms, 0, n_ringatom);
                return true;
            }
        }
        return false;
    }
    private static void rearrangeRingAccording(int[] rearanngeRingAtoms, int[] targetRing, BitSet intersect, MoleculeGraph mol) {
        int idx0, idx1, i, n_ringatom;
        n_ringatom = rearanngeRingAtoms.length;
        for(i = 0; i < n_ringatom - 1; i++) {
            int ringAtom1 = rearanngeRingAtoms[i];
            int ringAtom2 = rearanngeRingAtoms[i + 1];
            if(intersect.get(ringAtom1) && (intersect.get(ringAtom2))) {
                idx0 = -1;
                for(int j = targetRing.length - 1; j >= 0; j--) {
                    if(targetRing[j] == ringAtom1) {
                        idx0 = j;
                        break;
                    }
                }
                if(idx0 < 0 && Error == 1) System.err.println(" Error rearranging rings at idx loc");
                idx1 = -1;
                for(int j = targetRing.length - 1; j >= 0; j--) {
                    if(targetRing[j] == ringAtom2) {
                        idx1 = j;
                        break;
                    }
                }
                if(idx1 < 0 && Error == 1) System.err.println(" Error rearrangingr rings at idx_n loc");
                int lenth_prev= targetRing.length;
                // The shared pair runs in the same direction in both rings, so this ring is
                // reversed to make it run the opposite way.
                if ((idx0 + 1)%lenth_prev == idx1) {
                    flipRing(rearanngeRingAtoms);
                } else if((idx0 - 1 + lenth_prev)%lenth_prev == idx1 ) {
                    /* no rearrangement at all */
                } else {
                    if(Error == 1) System.err.println(" Error rearranging rings " + idx0 + " " + idx1);
                }
                break;
            }
        }
        if (! rearrangeRingTohaveCommonAtFirst(rearanngeRingAtoms, mol, intersect) && Error == 1) {
            System.err.println(" Error rearrangingr rings");
        }
        return;
    }
     
     
    /**
     * Places atomn at the desired bond length from center, in the direction of center->atom
     * rotated by angle. A z of 2.0 marks an atom as placed; with fixDots, already placed atoms are
     * left alone.
     */
    static void setXY(MoleculeGraph mol, MolAtom atom, MolAtom center, MolAtom atomn,
    MolBond actBnd, double angle, boolean fixDots, int dubug) {
        
        if (fixDots && (atomn.getZ() == 2.0)) {
            return;
        }
        double blen = mol.getDesiredLength(actBnd);
        
        double dx = atom.getX() - center.getX();
        double dy = atom.getY() - center.getY();
        
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x1 = cos*dx - sin*dy;
        double y1 = cos*dy + sin*dx;
        double dist = Math.sqrt(x1*x1 + y1*y1);
        
        atomn.setXYZ(center.getX()+x1/dist*blen,
        center.getY()+y1/dist*blen, 2.0);
        
        if(dubug > 7) {
            System.err.println("atom " + (mol.indexOf(atomn)+1)+ "  angle " + (mol.indexOf(atom)+1) + "-" +
            (mol.indexOf(center)+1) + "-" + (mol.indexOf(atomn)+1) + ": " +
            "  " + angle);
        }
    }
     
    /**
     * Same construction as above with a fixed length of 1.54. For example, atom (1,0), center
     * (0,0) and angle pi/2 give (0, 1.54).
     */
    static void setXY(double[] atom, double[] center, double[] atomn, double angle) {
        
        double blen = 1.54;
        
        double dx = atom[0] - center[0];
        double dy = atom[1] - center[1];
        
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x1 = cos*dx - sin*dy;
        double y1 = cos*dy + sin*dx;
        double dist = Math.sqrt(x1*x1 + y1*y1);
        
        atomn[0] = center[0]+x1/dist*blen;
        atomn[1] = center[1] + y1/dist*blen;
        
    }
     
    /**
     * Builds one bit mask per property over ring positions (bit i is position i) and finds a
     * cyclic shift of the ring coordinates under which every required-property mask is a subset of
     * the matching geometry mask. eins[0] and eins[1] come from getStereo2 returning 64 or 128,
     * eins[6] and eins[7] from convex and non-convex positions, eins[2], [3] and [8] from atoms,
     * and eins[4] and [5] from the bond between positions i and i+1. It returns false when no
     * shift fits, leaving the coordinates untouched.
     */
    static boolean transformCoordinateAccordingToCisTrans(MoleculeGraph mol, int[] rearanngeRingAtoms,
    double[] reArrnagedGeomCoor, BitSet allStereoNHAfterRebuild, BitSet tmpSet, BitSet dbonds, BitSet dbonds_nh, BitSet ring_havzmember, BondTable btbl, int debug) {
        
        double[] vector0, vector1, vector2, vector3;
        int i, shift;
        
        long[] eins = new long[9];
        long teseret;
        int hiintbit; /* highest bit of the ring mask */
        
        int which_atom, which_atom_p, which_atom_n, n_ringatom, which_bond, which_bond_;
        long checkmask = 1L;
        
        n_ringatom = rearanngeRingAtoms.length;
        // Masks are held in a long, so a ring of more than 64 atoms can only be accepted when
        // there are no tmpSet or dbonds_nh requirements.
        if (n_ringatom > 64 && ((tmpSet != null && tmpSet.cardinality() > 0) || (dbonds_nh != null && dbonds_nh.cardinality() > 0) )) return false;
        
        for (i = 0; i < n_ringatom; i++) {
            
            which_atom_p = rearanngeRingAtoms[(i + n_ringatom - 1)%n_ringatom];
            which_atom = rearanngeRingAtoms[i];
            which_atom_n = rearanngeRingAtoms[(i + 1)%n_ringatom];
            
            which_bond_ = (i + 2)%n_ringatom;
            which_bond_ = rearanngeRingAtoms[which_bond_];
            
            int atom_idx = (i + n_ringatom - 1)%n_ringatom;
            vector0 = new double[] { reArrnagedGeomCoor[atom_idx*2], reArrnagedGeomCoor[atom_idx*2 + 1] };
            vector1 = new double[] { reArrnagedGeomCoor[i*2], reArrnagedGeomCoor[i*2 + 1] };
            int atom_idx_nn = (i + 1)%n_ringatom;
            vector2 = new double[] { reArrnagedGeomCoor[atom_idx_nn*2], reArrnagedGeomCoor[atom_idx_nn*2 + 1] };
            int atom_idx_nnn = (i + 2)%n_ringatom;
            vector3 = new double[] { reArrnagedGeomCoor[atom_idx_nnn*2], reArrnagedGeomCoor[atom_idx_nnn*2 + 1] };
            
            checkmask = 1L << i;
            which_bond = btbl.getBondIndex(which_atom, which_atom_n);
            int stereo = getStereo2(vector0, vector1, vector2, vector3);
            if (stereo == 64) {
                eins[0] |= checkmask;
            }
            else if (stereo == 128) {
                eins[1] |= checkmask;
            }
            if (isConvex(i, reArrnagedGeomCoor)) {
                eins[6] |= checkmask;
            }
            else {
                eins[7] |= checkmask;
            }
            if (allStereoNHAfterRebuild != null && allStereoNHAfterRebuild.get(which_atom)) {
                eins[2] |= checkmask;
            }
            if (tmpSet != null && tmpSet.get(which_atom)) {
                eins[3] |= checkmask;
            }
            if (dbonds != null && dbonds.get(which_bond)) {
                eins[5] |= checkmask;
            }
            if (dbonds_nh != null && dbonds_nh.get(which_bond)) {
                eins[4] |= checkmask;
            }
            if (ring_havzmember != null && ring_havzmember.get(which_atom)) {
                eins[8] |= checkmask;
            }
        }
        /* rotate the geometry masks until they fit the required properties */
        for (shift = 0, teseret = 1L, hiintbit = n_ringatom - 1; shift < n_ringatom
        && (! isTheSetsMatch(eins[2], eins[6]) || ! isTheSetsMatch(eins[3], eins[7])
        || ! isTheSetsMatch(eins[4], eins[0]) || ! isTheSetsMatch(eins[5], eins[1])
        || ! isTheSetsMatch(eins[8], eins[6]) ) ; shift++) {
            // Only the geometry masks (0, 1, 6, 7) rotate; the requirement masks stay fixed. Each
            // pass is a left rotation by one within n_ringatom bits, e.g. with n = 4, 1001b
            // becomes 0011b.
            boolean aa,bb,cc,dd;
            // The top bit (position n-1) must be saved before the shift, because it wraps round
            // into bit 0.
            aa = (eins[0] & (teseret << hiintbit)) == (teseret << hiintbit);
            eins[0] <<= 1;
            if(aa) eins[0] = eins[0]|1;
            // Clears the bit pushed past position n-1, so the mask keeps exactly n_ringatom bits.
            eins[0]= eins[0] & ((long)(Math.pow(2, n_ringatom) - 1));
            bb = (eins[1] & (teseret << hiintbit)) == (teseret << hiintbit);
            eins[1] <<= 1;
            if(bb) eins[1] = eins[1]|1;
            eins[1]= eins[1] & ((long)(Math.pow(2, n_ringatom) - 1));
            cc = (eins[6] & (teseret << hiintbit)) == (teseret << hiintbit);
            eins[6] <<= 1;
            if(cc) eins[6] = eins[6]|1;
            eins[6]= eins[6] & ((long)(Math.pow(2, n_ringatom) - 1));
            dd = (eins[7] & (teseret << hiintbit)) == (teseret << hiintbit);
            eins[7] <<= 1;
            if(dd) eins[7] =eins[7]|1;
            eins[7]= eins[7] & ((long)(Math.pow(2, n_ringatom) - 1));
        }
        if(shift >= n_ringatom) {
            if(debug > 3) System.err.println("transformCoordinateAccordingToCisTrans failure shift " + shift);
            return false;
        }
        else if(shift == 0) {
            return true;
        }
        // now relocate atoms
        double[] tmp_array = new double[n_ringatom * 2];
        // Rotates the coordinate pairs the same way the masks were rotated, so old position i
        // moves to i+shift. With n = 5 and shift = 2, the new order is old positions 3, 4, 0, 1,
        // 2.
        System.arraycopy(reArrnagedGeomCoor, 2 * (n_ringatom - shift), tmp_array, 0, shift * 2);
        System.arraycopy(reArrnagedGeomCoor, 0, tmp_array, 2 * shift, (n_ringatom - shift) * 2);
        System.arraycopy(tmp_array, 0, reArrnagedGeomCoor, 0, n_ringatom * 2);
        return true;
    }
    /**
     * True when every bit of set1 is also set in set2; an empty set1 always matches.
     */
    static boolean isTheSetsMatch(long set1, long set2) {
        if( (set1 & set2) != set1) return false;
        else return true;
    }
    /**
     * Reverses the array in place; for odd lengths the middle element stays put.
     */
    static void flipRing(int[] ringAtoms) {
        int i, tmp, n = ringAtoms.length;
        for (i = n/2 - 1; i >= 0; i--) {
            tmp = ringAtoms[i];
            ringAtoms[i] = ringAtoms[n - 1 - i];
            ringAtoms[n - 1 - i] = tmp;
        }
    }
    /**
     * Bit j of ringAtoms selects ring j, not atom j. Atoms shared by several rings are recomputed
     * once per ring.
     */
    static void ringCoordsToIntang(MoleculeGraph mol, BitSet ringAtoms, int[][] allRings, int[][] neighbors,
    BondTable btbl, double[][] intangArray) {
        /* create inter atomic angles from ring coordinates */
        int i, j, k, l, m;
        int[] which_ring;
        k = allRings.length;
        for(j = k - 1 ; j >= 0; j--){
            if (! ringAtoms.get(j)) continue;
            which_ring = allRings[j];
            m = which_ring.length;
            for(l = m - 1; l >= 0; l--) {
                i = which_ring[l];
                coordinate2IntAng(i, neighbors[i], btbl, mol, intangArray);
            }
        }
    }
    /**
     * Only neighbours already placed (z == 2.0) contribute. The table is indexed by bond index and
     * kept antisymmetric: [a][b] = ang and [b][a] = -ang.
     */
    static void coordinate2IntAng(int i, int[] neighbors, BondTable btbl, MoleculeGraph mol, double[][] intangArray) {
        MolAtom mat_i, mat_l, mat_m;
        double ang;
        int i_a_0, i_a_1, n;
        mat_i = mol.getAtom(i);
        for(n = neighbors.length - 1; n >= 0 ; n--) {
            int which_atom_l = neighbors[n];
            mat_l = mol.getAtom(which_atom_l);
            if(mat_l.getZ() != 2.0) continue;
            i_a_0 = btbl.getBondIndex(i, which_atom_l);
            for(int mn = n - 1; mn >= 0 ; mn--) {
                int which_atom_m = neighbors[mn];
                mat_m = mol.getAtom(which_atom_m);
                if(mat_m.getZ() != 2.0) continue;
                ang = getAngleFromCoords(mat_l, mat_i, mat_m);
                i_a_1 = btbl.getBondIndex(i, which_atom_m);
                intangArray[i_a_0][i_a_1] = ang;
                intangArray[i_a_1][i_a_0] = - ang;
            }
        }
    }
    static double getAngleFromCoords(MolAtom mat_l, MolAtom mat_i, MolAtom mat_m) {
        double ang_i_L, ang_dif, x_0, x_1, y_0, y_1;
        x_0 = mat_l.getX() - mat_i.getX();
        y_0 = mat_l.getY() - mat_i.getY();
        x_1 = mat_m.getX() - mat_i.getX();
        y_1 = mat_m.getY() - mat_i.getY();
        ang_dif = (x_0 * x_1 + y_0 * y_1) /
        (Math.sqrt(x_0 * x_0 + y_0 * y_0) * Math.sqrt(x_1 * x_1 + y_1 * y_1));
        // Rounding can push the cosine slightly past +/-1, where acos returns NaN; a zero-length
        // bond still gives NaN.
        ang_dif = Math.acos(ang_dif > 1.0? 1.0 : (ang_dif < -1.0 ? -1.0 : ang_dif));
        // Relative to i, l at (1,0) and m at (0,1) gives +pi/2, and swapping them gives -pi/2.
        ang_i_L = x_0 * y_1 - x_1 * y_0; /* sign of the cross product gives the direction */
        if ( ang_i_L < 0.0) ang_dif = -ang_dif;
        return ang_dif;
    }
    static void generateIntAngForRingLigands(MoleculeGraph mol, BitSet ringAtoms, int[][] allRings, int[] bprop,
    int[][] neighbors, BondTable btbl, double[][] intangArray, int[][] ringBonds_byatom, BitSet[] ringSets,
    boolean[] icosylagyuRing) {
        int i, j, k, m;
        for(j = allRings.length - 1; j >= 0; j--) {
            if (ringAtoms.get(j) == false) continue;
            int[] ringAtms = allRings[j];
            m = ringAtms.length;
            for(i = m - 1 ; i >= 0 ; i--){
                k = ringAtms[i];
                /* atoms flagged with 0x8000 are skipped */
                if((bprop[k] & 0x8000) != 0) continue;
                generateIntAngForLigands(k, neighbors, btbl, mol, intangArray, ringBonds_byatom, allRings, ringSets, bprop, false, icosylagyuRing);
                // The 0x40 flag is set after ligand angles are generated, for atoms with three
                // neighbours, one entry in ringBonds_byatom and a true hasTerminal.
                if(neighbors[k].length == 3 && ringBonds_byatom[k].length == 1 && hasTerminal(neighbors[k], bprop) == true) {
                    bprop[k] |= 0x40;
                }
            }
        }
    }

}
