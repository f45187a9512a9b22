package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.IntVector;
import java.util.BitSet;

/**
 * Class for changing 2D atomic coordinates.
 */
public class Clean2D extends MarvinModule implements StereoConstants {

    /** Error variable */
    private static int Error = 0;

    int[][] ctab;

    /**
     * Moves and rotates the fragment fcmolDir in such way that it fits nicely
     * to the multicenter Sgroups that the fragment fcmolTo is attached to.
     * @param fcmolDir int index of the fragment to be moved
     * @param fcmolTo int index of the steady fragment
     * @param graphs MoleculeGraph[] fragments
     * @param mol Molecule
     * @param allMGs indexes of MoleculeGraph-s of SG fragments
     */
    static void fixMcSgFrag(int fcmolDir, int fcmolTo, MoleculeGraph[] graphs, Molecule mol, int[] allMGs){
        CTransform3D transform = new CTransform3D();
        MoleculeGraph fragToRot = graphs[fcmolDir];
        MoleculeGraph fragSteady = graphs[fcmolTo];
        int steadyFragAc = fragSteady.getAtomCount();
        IntVector atInx = new IntVector();
        IntVector coresCenterInx = new IntVector();
        int containingSG;
        MolAtom a;
        for (int ii = 0; ii < steadyFragAc; ii++) {
            a = fragSteady.getAtom(ii);
            if (a.getAtno() == 137){ // multicenter atom
                containingSG = connectToFrag(a, fcmolDir, mol, allMGs);
                if (containingSG >= 0){
                    atInx.add(ii);
                    coresCenterInx.add(containingSG);
                }
            }
        }
        int atInxSize = coresCenterInx.size();
        if (atInxSize == 1) {
            int i = atInx.get(0);
            MolAtom argetAtom = fragSteady.getAtom(i);
            int g = coresCenterInx.get(0);
            MulticenterSgroup toFrag = (MulticenterSgroup) mol.getSgroup(g);
            double[] toFragCM = calcCM(toFrag);
            // Translation that brings the Sgroup center onto the multicenter atom of the steady
            // fragment.
            double tdx = argetAtom.getX() - toFragCM[0];
            double tdy = argetAtom.getY() - toFragCM[1];
            transform.setTranslation(tdx, tdy, 0.0);
            fragToRot.transform(transform);
            // A rotation search is only run when the multicenter atom has more than one bond and
            // the Sgroup has more than one atom. Otherwise the translation alone places the
            // fragment.
            if (argetAtom.getBondCount() > 1 && toFrag.getAtomCount()>1){
                DPoint3 tRotCenter = new DPoint3(argetAtom.getX(),argetAtom.getY(),0.0);
                int[][] ctab = fragSteady.getCtab();
                // Row i of the connection table of the steady fragment. atCoresCenter repeats g
                // once per entry, so getDist compares each of these atoms with the same Sgroup.
                IntVector atToGlide = new IntVector(ctab[i]);
                IntVector atCoresCenter = new IntVector();
                for (int ii = 0; ii< atToGlide.size(); ii++){
                    atCoresCenter.add(g);
                }
                int nthAngle = 0;
                double angle = 0.0;
                if (fragToRot.getAtomCount()==2){
                    double slopeA = slope(fragToRot.getAtomArray());
                    double slopeB = slope(fragSteady.getAtomArray());
                    // Cosine of the angle between two lines from their slopes. For slopes 0 and 1
                    // this gives 1/sqrt(2), an angle of PI/4, and -PI/4 after the shift below.
                    double cos = (1+slopeA*slopeB)/(Math.sqrt(1+slopeA*slopeA)*Math.sqrt(1+slopeB*slopeB));
                    angle = Math.acos(cos);
                    angle -= Math.PI/2d; //since atan() in range: -PI/2 -- +PI/2, acos() in range: 0 -- PI
                }else{
                    int steps = 10;
                    double incr = 2*Math.PI/steps;
                    nthAngle = rotateToMinDist(fragToRot,tRotCenter,steps, atCoresCenter, atToGlide, transform, fragSteady, mol);
                    // The +1 follows the return contract of rotateToMinDist. With 10 steps and
                    // nthAngle 3 this gives 4*36 = 144 degrees.
                    angle = (nthAngle+1)*incr;
                }
                transform.setRotation(0,0,1,angle);
                
                transform.setRotationCenter(tRotCenter);
                fragToRot.transform(transform);
            }
        }else if (atInxSize > 1) {
            double[] A = new double[2];
            for (int ii = 0; ii < atInxSize; ii++) {
                int j = atInx.get(ii);
                MolAtom a1 = fragSteady.getAtom(j);
                A[0] += a1.getX();
                A[1] += a1.getY();
            }
            A[0] /= atInxSize;
            A[1] /= atInxSize;
            double[] B = new double[2];

            double[][] B_i = new double[atInxSize][2];
            for (int ii = 0; ii < atInxSize; ii++) {
                MulticenterSgroup msg = (MulticenterSgroup) mol.getSgroup(coresCenterInx.get(ii));
                B_i[ii] = calcCM(msg);
                B[0] += B_i[ii][0];
                B[1] += B_i[ii][1];
            }
            B[0] /= atInxSize;
            B[1] /= atInxSize;


            // Moves the centroid B of the Sgroup centers onto the centroid A of the multicenter
            // atoms, so the rotation search below turns around a common point.
            double tdx = A[0] - B[0];
            double tdy = A[1] - B[1];
            transform.setTranslation(tdx, tdy, 0.0);
            fragToRot.transform(transform);

            DPoint3 rotationCenter = new DPoint3(A[0],A[1],0.0);
            int rotationstepss = 36;
            double angles = 2d * Math.PI / rotationstepss;
            int nthAngles = rotateToMinDist(fragToRot, rotationCenter, rotationstepss, coresCenterInx, atInx, transform, fragSteady, mol);
            transform.setRotation(0, 0, 1, angles * (nthAngles + 1));
            transform.setRotationCenter(rotationCenter);  //rotate around the point
            fragToRot.transform(transform);

            // Centers are recomputed after the rotation, and each multicenter atom is snapped onto
            // the center of its Sgroup, keeping its own z.
            for (int ii = 0; ii < atInxSize; ii++) {
                MulticenterSgroup msg = (MulticenterSgroup) mol.getSgroup(coresCenterInx.get(ii));
                B_i[ii] = calcCM(msg);
                MolAtom a1 = fragSteady.getAtom(atInx.get(ii));
                a1.setXYZ(B_i[ii][0], B_i[ii][1], a1.getZ());
            }
        }else{
            // Reached when no multicenter atom of the steady fragment links to fcmolDir. Nothing
            // is moved, and the message only appears when Error is 1.
            if (Error == 1)
                System.err.println("Some unexpected situation during multicenter arrangement");
        }
    }


    /**
     * This method tries to rotate a MolGraph around a specific point, and
     * chooses the orientation in which the sum of squared distances between the atoms
     * of the Sgroups pointed by atCoresCenter and the atoms pointed by atToGlide is minimal.
     * @param fragToRot MolGraph to be rotated
     * @param rotationCenter DPoint3 point around which fragToRot should rotate
     * @param rotationstepss int number of rotation steps
     * @param atCoresCenter IntVector indexes of the concerned multicenter Sgroups
     * @param atToGlide IntVector indexes of the concerned atoms of fragSteady
     * @param transform CTransform3D rotation info
     * @param fragSteady MoleculeGraph
     * @param mol Molecule whole molecule
     * @return number of best fit rotation step. To be used in rotation formula also (+1)!!
     */
    static int rotateToMinDist(MoleculeGraph fragToRot, DPoint3 rotationCenter, int rotationstepss, IntVector atCoresCenter, IntVector atToGlide, CTransform3D transform, MoleculeGraph fragSteady, Molecule mol){
        double angles = 2d * Math.PI / rotationstepss;
        double tmpdist, minimumdist = Double.MAX_VALUE;
        int nthAngle = 0;
        transform.setIdentity();
        // The same incremental rotation is applied at every step, so step t leaves the fragment
        // turned by (t+1)*angles and after the loop it has turned a full circle back to where it
        // started. The caller must therefore rotate by (nthAngle+1)*angles; setIdentity also drops
        // any translation the caller left in the shared transform.
        transform.setRotation(0, 0, 1, angles); 
        transform.setRotationCenter(rotationCenter);  //rotate around the point
        for(int t=0;t<rotationstepss;t++){
            fragToRot.transform(transform);
            tmpdist = getDist(atCoresCenter, mol, atToGlide, fragSteady);
            // Strict comparison keeps the earliest step on ties, so with 36 steps a tie between 10
            // and 20 degrees resolves to 10 degrees (nthAngle 0).
            if (tmpdist < minimumdist){
                minimumdist = tmpdist;
                nthAngle = t;
            }
        }
        return nthAngle;
    }

 /**
 * Arranges the fragments of the central atoms of multicenter Sgroups
 * around the centers of their Sgroups.
 * @param graphs MoleculeGraph[]
 * @param fragSteady MoleculeGraph
 * @param indexOfFrag int
 * @param mol Molecule
 * @param allMGs int[]
 */
static void arrangeCentralAtomFragsAround(MoleculeGraph[] graphs, MoleculeGraph fragSteady, int indexOfFrag, Molecule mol, int[] allMGs){
    CTransform3D transform = new CTransform3D();
    IntVector tIV = new IntVector();
    for (int ii = 0; ii < mol.getSgroupCount(); ii++){
        Sgroup sg = mol.getSgroup(ii);
        if (sg instanceof MulticenterSgroup){
            int acInSg = sg.getAtomCount();
            for(int jj=0; jj<acInSg; jj++){
                MolAtom a = sg.getAtom(jj);
                mol.indexOf(a);
                // Each multicenter Sgroup index is added once, however many atoms it has.
                if (!tIV.contains(ii)){
                    tIV.add(ii);
                }
            }
        }
    }
    
    int sgCount = tIV.size();
    int[] nrIDs = new int[sgCount];
    int[] nrtIDs = new int[sgCount+1];
    int[] tOther = new int[sgCount];
    int[] sgNr = new int[sgCount];
    int tID=0;
    for (int pl = 0; pl < sgCount; pl++){
        MulticenterSgroup sg = (MulticenterSgroup) mol.getSgroup(tIV.get(pl));
        double[] cm = calcCM(sg);
        MolAtom a = sg.getCentralAtom();
        int tAID = mol.indexOf(a);
        tOther[pl] = tAID;
        int fragIndex = allMGs[tAID];
        sgNr[pl] = fragIndex;
        MoleculeGraph fragToRot = graphs[fragIndex];
        // Stretching the coordination bonds first keeps the ligand atoms away from the connection
        // points once the central atom is moved onto the Sgroup center.
        increaseCoordBondLength(fragToRot, 0.5); // to avoid overlapping of atoms with conn points
        transform.setIdentity();
        // Moves the whole fragment so that its central atom lands on the center of the Sgroup
        // atoms.
        transform.setTranslation(cm[0]-a.getX(),cm[1]-a.getY(),0);
        fragToRot.transform(transform);
        for(int kk=0; kk<pl; kk++){
            MolAtom b2 = mol.getAtom(tOther[kk]);
            double dist2 = dist2(a, b2);
            if(dist2 < 0.154){ // two atoms are too close
                nrIDs[pl] = nrIDs[kk];
                // The counter is raised at the index of the first earlier match, not at the
                // group's first member. The fan-out loop below starts from whichever index holds a
                // count above 1.
                nrtIDs[kk]++;
                break;
            }
        }
        // nrIDs starts at 0 and tID is raised before use, so 0 always means "no group yet" and
        // real group ids start at 1.
        if(nrIDs[pl] == 0){ // no fitting atom found, therefore it's new
            tID++;
            nrIDs[pl] = tID;
            nrtIDs[pl]++;
        }
        //if atom has at least one ligand call calcNeededAngle in order to get
        //the angle and rotate the whole fragment appropriately, otherwise do nothing
        if (a.getBondCount() > 0){
            double ang = calcNeededAngle(sg, cm);
            DPoint3 center = a.getLocation();
            MolAtom firstLig = a.getLigand(0);
            double otherAng = center.angle2D(firstLig.getX(), firstLig.getY());
            transform.setIdentity();
            // Rotates about the central atom so that its first ligand points along the angle given
            // by calcNeededAngle.
            double angleToRot = ang - otherAng;
            transform.setRotation(0, 0, 1, angleToRot);
            transform.setRotationCenter(center);  //rotate around the point
            fragToRot.transform(transform);
        }
        // Atoms take part in coincidingBonds only when their z is 2.0.
        fragSteady.getAtom(fragIndex).setZ(2.0);
    }
    // central atoms placed at the same point are shifted towards their first ligand
    // and fanned out by alternating rotations
    for(int ss=0; ss<sgCount; ss++){
        int repThisTime = nrtIDs[ss];
        if (repThisTime>1){
            int groupID = nrIDs[ss];
            double tDegreeWLigand = 0.0;
            int counter;
            if((repThisTime % 2) == 1){
                counter = 1;
            } else{
                tDegreeWLigand = Math.PI/8;
                counter = 0;
            }
            for (int jj = ss; jj < sgCount; jj++){
                if (groupID==nrIDs[jj]){
                    MolAtom a = mol.getAtom(tOther[jj]);
                    if (a.getBondCount() > 0){
                        DPoint3 center = a.getLocation();
                        MolAtom lig = a.getLigand(0);
                        MoleculeGraph fragToRot = graphs[sgNr[jj]];
                        transform.setIdentity();
                        double tdx = lig.getX()-a.getX();
                        double tdy = lig.getY()-a.getY();
                        // Shifts the fragment a quarter of the way towards the first ligand of its
                        // central atom before fanning, so coinciding central atoms no longer share
                        // a point.
                        transform.setTranslation(tdx/4,tdy/4,0);
                        fragToRot.transform(transform);
                        
                        int sign = (counter % 2) == 0 ? 1 : -1;
                        // Fans the central atoms of one group out symmetrically around their
                        // shared point. With an odd count, counter runs 1,2,3 and gives 0, +45 and
                        // -45 degrees. With an even count, counter runs 0,1,2,3 and gives +22.5,
                        // -22.5, +67.5 and -67.5 degrees.
                        transform.setRotation(0, 0, 1, sign * (counter/2) * Math.PI / 4.0 + sign * tDegreeWLigand);  
                        transform.setRotationCenter(center);
                        fragToRot.transform(transform);
                        // Clears the count of every member handled here, so a later member of the
                        // same group does not fan the group a second time.
                        nrtIDs[jj] = 0;
                        counter++;
                    }
                }
            }
        }
        nrtIDs[ss] = 0;
    }
    
    for(int ss=0; ss<sgCount; ss++){
        int fragIndex = sgNr[ss];
        boolean shared = false;
        for(int tt=ss+1; tt<sgCount; tt++){
            if (sgNr[tt] == fragIndex){
                shared = true;
                break;
            }
        }
        // Runs for every entry that has a later entry with the same fragment, so a fragment shared
        // by three central atoms is handled twice.
        if (shared){ // several central atoms belong to this fragment
            MoleculeGraph fragToRot = graphs[fragIndex];
            MoleculeGraph fragSteadyFlat = graphs[indexOfFrag];
            MolAtom first = fragSteadyFlat.getAtom(0);
            // The positions of the first two atoms are saved before fixMcSgFrag moves this
            // fragment, and both fragments are then moved by the same transform.
            MolAtom second = fragSteadyFlat.getAtomCount() > 1 ? fragSteadyFlat.getAtom(1) : null;
            DPoint3 firstLoc = first.getLocation();
            DPoint3 secondLoc = second != null ? second.getLocation() : null;
            fixMcSgFrag(indexOfFrag, fragIndex, graphs, mol, allMGs);
            transform.setIdentity();
            transform.setTranslation(first.getX()-firstLoc.x, first.getY()-firstLoc.y, 0);
            fragSteadyFlat.transform(transform);
            fragToRot.transform(transform);
            if (second != null){
                transform.setRotation(0, 0, 1,
                        firstLoc.angle2D(secondLoc.x, secondLoc.y) - firstLoc.angle2D(second.getX(), second.getY()));
                transform.setRotationCenter(firstLoc);
                fragSteadyFlat.transform(transform);
                fragToRot.transform(transform);
            }
        }
    }
}
    
    /**
     * returns the angle which should be between the first ligand and the line x=center_{x}
     * @param sg MulticenterSgroup (sgroup)
     * @param point double[2] (center point)
     * @return double (angle)
     */
    static double calcNeededAngle(MulticenterSgroup sg, double[] point){
        double result = 0.0;
        int atInSg = sg.getAtomCount();
        MolAtom a, b;
        double[] tCoor;
        if(atInSg < 3){
            double[] otherCoor = new double[2];
            int otherAtCount = 0;
            for(int kk=0; kk<sg.getAtomCount(); kk++){
                a = sg.getAtom(kk);
                for(int ll=0; ll<a.getBondCount(); ll++){
                    b = a.getLigand(ll);
                    if(!sg.hasAtom(b)){
                        otherAtCount++;
                        otherCoor[0] += b.getX();
                        otherCoor[1] += b.getY();
                    }
                }
            }
            // If no atom of the group has a ligand outside it, otherAtCount is 0 and the averages
            // become NaN.
            otherCoor[0] /= otherAtCount;
            otherCoor[1] /= otherAtCount;
            double dist2 = dist2(point, otherCoor);
            if(dist2 < 0.077){ // two atoms are too close
                return 0.0;
            } else{
                DPoint3 p1 = new DPoint3(otherCoor[0],otherCoor[1],0.0);
                // Here the angle is measured from the outside-ligand average toward the center
                // point. The branch below measures from the center point toward the ring-atom
                // average.
                result = p1.angle2D(point[0],point[1]);
            }
        } else{
            tCoor = new double[2];
            int otCount = 0;
            for(int kk=0; kk<atInSg; kk++){
                int cc = 0;
                a = sg.getAtom(kk);
                for(int ll=0; ll<a.getBondCount(); ll++){
                    b = a.getLigand(ll);
                    if(sg.hasAtom(b)){
                        cc++;
                        // Only atoms with at least two ligands inside the group are averaged, each
                        // counted once at the second such ligand.
                        if(cc == 2){
                            otCount++;
                            tCoor[0] += a.getX();
                            tCoor[1] += a.getY();
                            break;
                        }
                    }
                }
            }
            tCoor[0] /= otCount;
            tCoor[1] /= otCount;
            double dist2 = dist2(point, tCoor);
            if(dist2 < 0.077){ // two atoms are too close
                return 0.0;
            } else{
                DPoint3 p1 = new DPoint3(point[0],point[1],0.0);
                result = p1.angle2D(tCoor[0],tCoor[1]);
            }
        }
        return result;
    }

    /**
     * This method gives the average of the slopes of the lines drawn from the
     * first atom to each other atom of a molecular fragment.
     * @param A MolAtom[] all atoms of fragment
     * @return double value of slope
     */
    static double slope(MolAtom[] A){
        double s=0;
        int length = A.length;
        double startX = A[0].getX();
        double startY = A[0].getY();
        // A pair of atoms with equal x gives an infinite slope. A single-atom array gives 0/0,
        // because length-1 is 0.
        for(int i=1; i<length; i++){
            s += ( A[i].getY() - startY)  /  (A[i].getX() - startX);
        }
        return s/(length-1);
    }

    /**
     * This method returns the square sum distance between atoms
     * @param localCoresCenter IntVector indices of the concerned multicenter Sgroups
     * @param myMol Molecule
     * @param localAtinx IntVector indices of concerned atoms of fragment
     * @param localFragSteady MoleculeGraph current chemical unit
     * @return double square sum distance between the two group of atoms
     */
    static double getDist(IntVector localCoresCenter, Molecule myMol, IntVector localAtinx, MoleculeGraph localFragSteady){
        double diff=0;
        // localCoresCenter and localAtinx are read pairwise and must be of equal length. Each
        // paired atom adds its squared distance to every atom of its Sgroup.
        for(int ll=0; ll<localCoresCenter.size(); ll++){
            MolAtom b2 = localFragSteady.getAtom(localAtinx.get(ll));
            double b2x = b2.getX(), b2y = b2.getY();
            MulticenterSgroup A = (MulticenterSgroup) myMol.getSgroup(localCoresCenter.get(ll));
            for(int kk=0; kk<A.getAtomCount();kk++){
                MolAtom c = A.getAtom(kk);
                double dx = b2x-c.getX();
                double dy = b2y-c.getY();
                diff += (dx*dx+dy*dy);
            }
        }
        return diff;
    }

    /**
     * Checks whether atom ligand is inside a MulticenterSgroup belonging to a fragment
     * @param ligand MolAtom
     * @param fromFragno int
     * @param mol Molecule
     * @param allMGs int[] indexes of MoleculeGraph-s of SG fragments
     * @return int index of the Sgroup containing ligand if its first atom belongs to fragment fromFragno, -1 otherwise
     */
    static int connectToFrag (MolAtom ligand, int fromFragno, Molecule mol, int[] allMGs) {
        MulticenterSgroup msg = mol.findContainingMulticenterSgroup(ligand);
        // Whether the Sgroup counts as attached to fromFragno is decided only by the fragment of
        // its first atom.
        int firstAtomOfMsg = mol.indexOf(msg.getAtom(0));
        int fragno = allMGs[firstAtomOfMsg];
        if (fragno == fromFragno){
            return mol.indexOf(msg);
        }
        return -1;
    }

    /**
     * This method increases bond lengths at the concerned coordination bonds,
     * keeping the center of the fragment in place
     * @param fc2molRef MoleculeGraph
     * @param coeff double
     */
    static void increaseCoordBondLength(MoleculeGraph fc2molRef, double coeff){
        DPoint3 originalCenter = fc2molRef.calcCenter();
        CTransform3D transform = new CTransform3D();
        for(int i=fc2molRef.getBondCount()-1; i>=0; i--){
            MolBond bond = fc2molRef.getBond(i);
            MolAtom a1 = bond.getAtom1(), a2 = bond.getAtom2();
            // Only the multicenter end is moved, outward along the bond by coeff times the bond
            // vector. A coeff of 0.5 makes a bond 1.5 times as long. An atom on several such bonds
            // is moved once per bond, and when both ends are multicenter atoms only a1 moves.
            if(a1.getAtno() == 137){
                transform.setTranslation((a1.getX()-a2.getX())*coeff,(a1.getY()-a2.getY())*coeff,0);
                a1.transform(transform,false);
            } else{
                if(a2.getAtno() == 137){
                    transform.setTranslation((a2.getX()-a1.getX())*coeff,(a2.getY()-a1.getY())*coeff,0);
                    a2.transform(transform,false);
                }
            }
        }
        // Recentering restores the value of calcCenter from before the stretch, so only the
        // relative positions change.
        DPoint3 newCenter = fc2molRef.calcCenter();
        transform.setTranslation(originalCenter.x-newCenter.x, originalCenter.y-newCenter.y, 0);
        fc2molRef.transform(transform);
    }
    
    /**
     * tries to return the center point of a ring
     * @param ring BitSet ring atoms
     * @param mol MoleculeGraph
     * @return double[2]
     */
    static double[] calcCM (BitSet ring, MoleculeGraph mol) {
        double[] tmp = new double[2];
        // BitSet.length() is the highest set bit plus one, so the loop covers every selected atom.
        // An empty set gives 0/0 for both coordinates.
        int atoms = ring.length();
        int ltc = 0;
        for (int i=0; i<atoms; i++){
            if (ring.get(i)){
                MolAtom tmpA = mol.getAtom(i);
                tmp[0] += tmpA.getX();
                tmp[1] += tmpA.getY();
                ltc++;
            }
        }
        tmp[0] /= ltc;
        tmp[1] /= ltc;
        return tmp;
    }

    /**
     * returns the center point of the atoms of an Sgroup
     * @param rSg Sgroup
     * @return double[2]
     */
    static double[] calcCM (Sgroup rSg) {
        double[] tmp = new double[2];
        int ltc = rSg.getAtomCount();
        for (int i=0; i<ltc; i++){
            MolAtom tmpA = rSg.getAtom(i);
            tmp[0] += tmpA.getX();
            tmp[1] += tmpA.getY();
        }
        tmp[0] /= ltc;
        tmp[1] /= ltc;
        return tmp;
    }

    /**
     * returns the center point of coordinates stored as x,y pairs
     * @param dd double[] x,y coordinates
     * @return double[2] x,y coordinates of the center
     */
    static double[] calcCM (double[] dd) {
        double[] tmp = new double[2];
        // Walks the array backwards in x,y pairs and therefore expects an even length. For {0,0,
        // 2,4} it returns {1,2}.
        for( int i = dd.length-1 ; i >= 0; i-- ) {
            tmp[1]+=dd[i];
            i--;
            tmp[0]+=dd[i];
        }
        // The divisor dd.length/2 is integer division over all pairs.
        tmp[0] /= (dd.length/2);
        tmp[1] /= (dd.length/2);
        return tmp;
    }

    /**
     * sums the coordinate pairs of the atoms in bs and divides by the number of all pairs
     * @param dd double[] coordinate pairs
     * @param atino int[] atom indices belonging to the pairs
     * @param bs BitSet selected atoms
     * @return double[2]
     */
    static double[] calcCM (double[] dd, int[]atino, BitSet bs) {
        double[] tmp = new double[2];
        for( int i = atino.length-1 ; i >= 0; i-- ) {
            if (bs.get(atino[i])){
                tmp[1]+=dd[i*2];
                tmp[0]+=dd[i*2+1];
            }
        }
        // The divisor is the count of all pairs, not of the selected ones, as the method comment
        // says.
        tmp[0] /= (dd.length/2);
        tmp[1] /= (dd.length/2);
        return tmp;
    }

    /**
     * re-evaluate parities from the parity bits of the atom flags
     * @param molbase MoleculeGraph (molecule to work on = already aligned)
     * @param force boolean always calculate? 
     * @return boolean
     */
    static boolean setParityFromFlags(MoleculeGraph molbase, boolean force) {
        int tmpCount = molbase.getAtomCount(), tmpc[] = null;
        Molecule cm;
        if(molbase instanceof Molecule && ((Molecule)molbase).isExpandable(0)){
            cm = (Molecule)((Molecule)molbase).clone();
            cm.expandSgroups(8);
        
            // The array is sized for the expanded atom count, but only the first tmpCount entries
            // are filled; the rest stay 0.
            tmpc = new int[cm.getAtomCount()];
        } else{
            tmpc = new int[tmpCount];
        }

        for (int i=0; i<tmpCount; i++){
            tmpc[i] = molbase.getAtom(i).getFlags() & 0x7; // parity bits of the atom flags
        }
        boolean res = molbase.setParity(tmpc, force);

        return res;
    }

    /**
     * checks whether atom b is a ligand of atom a
     * @param a MolAtom
     * @param b MolAtom
     * @return boolean
     */
    static boolean hasBondBetween(MolAtom a, MolAtom b) {
        int bondCount = a.getBondCount();
        for (int i=0; i<bondCount; i++) {
            if (a.getLigand(i) == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for coinciding atoms or bonds and returns the path between the concerned atoms.
     * @param graph MoleculeGraph
     * @param atomRefs int[]
     * @param pathLengths int[][] path lengths between atoms
     * @param pathTable int[][] table used to build the paths
     * @param fragRefs int[] fragment references of the atoms
     * @param dist double
     * @return int[] atom indices of the path, or null if nothing coincides
     */
    static int[] hasCoincidence(MoleculeGraph graph, int[] atomRefs, int[][] pathLengths, int[][] pathTable, int[] fragRefs, double dist) {
        int[] pc = new int[2];
        if (coincidingAtoms(-1, graph, fragRefs, dist, pc)) {
            int first = pc[0];
            int second = pc[1];
            // pathLengths gives the number of steps, so the path holds one more atom than that.
            int[] path = new int[pathLengths[first][second] + 1];
            getPath(first, second, path, pathTable);
            return path;
        }
        if (coincidingBonds(-1, graph, fragRefs, dist, pc)) {
            MolBond bond = graph.getBond(pc[0]);
            int[] ends = new int[4];
            ends[0] = graph.indexOf(bond.getAtom1());
            ends[1] = graph.indexOf(bond.getAtom2());
            MolBond bond2 = graph.getBond(pc[1]);
            ends[2] = graph.indexOf(bond2.getAtom1());
            ends[3] = graph.indexOf(bond2.getAtom2());
            // take the pair of bond ends with the longest path between them
            int from = -1;
            int to = -1;
            int longest = -1;
            for (int i=0; i<2; i++) {
                for (int j=2; j<4; j++) {
                    // Of the four end pairs, the one with the longest path is used, so the
                    // returned path spans both bonds. The array needs longest+1 slots because a
                    // path of n steps holds n+1 atoms.
                    if (pathLengths[ends[i]][ends[j]] > longest) {
                        longest = pathLengths[ends[i]][ends[j]];
                        from = ends[i];
                        to = ends[j];
                    }
                }
            }
            int[] path = new int[longest + 1];
            getPath(from, to, path, pathTable);
            return path;
        }
        return null;
    }

    /**
     * Checks coincidence for the entries of pairs between start and end that belong to key.
     * Entries come in pairs: a key, then an atom index.
     * @param start int
     * @param end int
     * @param key int
     * @param pairs IntVector
     * @param fragRefs int[] fragment references of the atoms
     * @param otherRefs int[]
     * @param graph MoleculeGraph
     * @param dist double
     * @return boolean true if coinciding atoms or bonds were found
     */
    static boolean checkCoincidence(int start, int end, int key, IntVector pairs, int[] fragRefs, int[] otherRefs, MoleculeGraph graph,
            double dist) {
        boolean found = false;
        // Entries come as key, atom index pairs, so k moves two per round. The scan stops at the
        // first key that differs, which assumes entries with the same key are adjacent.
        for (int k=start; k<end; k++) {
            if (found || key != pairs.get(k)) {
                return found;
            }
            k++;
            // Only the low 16 bits of a fragment reference hold the fragment number; the same mask
            // is used in coincidingBonds.
            int frag = fragRefs[pairs.get(k)] & 0xffff;
            found = found | coincidingAtoms(frag, graph, fragRefs, dist, null);
            if (found) {
                return true;
            }
            found = found | coincidingBonds(frag, graph, fragRefs, dist, null);
            if (found) {
                return true;
            }
        }
        return found;
    }

    /**
     * Checks coincidence of the given atoms and bonds.
     * @param atoms BitSet atom indices
     * @param bonds BitSet bond indices
     * @param fragRefs int[] fragment references of the atoms
     * @param graph MoleculeGraph
     * @param dist double
     * @return boolean true if any of them coincides
     */
    static boolean checkCoincidence(BitSet atoms, BitSet bonds, int[] fragRefs, MoleculeGraph graph, double dist) {
        for (int idx = atoms.nextSetBit(0); idx >= 0; idx = atoms.nextSetBit(idx + 1)) {
            if (atomCoincidence(idx, graph, fragRefs, dist, null)) {
                return true;
            }
        }
        for (int idx = bonds.nextSetBit(0); idx >= 0; idx = bonds.nextSetBit(idx + 1)) {
            if (bondCoincidence(idx, graph, fragRefs, dist, null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method returns whether any bond crosses another bond or gets closer to it than distCoef.
     * Only atoms with z coordinate 2.0 are considered. If fragno is not -1, only bonds having an
     * atom in fragment fragno are checked against the others.
     *
     * @param fragno int the index of the picked fragment, or -1 for all
     * @param localMol MoleculeGraph
     * @param localAllAtomsFragRef int[]
     * @param distCoef double minimal allowed distance between bonds
     * @param pc int[] receives the indices of the two bonds found, if not null
     * @return boolean true if such bonds were found
     */
    static boolean coincidingBonds(int fragno, MoleculeGraph localMol, int[] localAllAtomsFragRef, double distCoef, int[] pc) {

        int L = localMol.getBondCount();
        int mask = 0xFFFF;
        for (int i=0; i<L; i++) {
            MolBond bdA = localMol.getBond(i);
            MolAtom a1 = bdA.getAtom1();
            int fi1 = localMol.indexOf(a1);
            MolAtom a2 = bdA.getAtom2();
            int fi2 = localMol.indexOf(a2);
            fi1 = localAllAtomsFragRef[fi1]&mask;
            fi2 = localAllAtomsFragRef[fi2]&mask;
            // fragA is -1 when the bond joins two fragments. Such bonds are tested against all
            // others, while a bond inside one fragment is only tested against bonds outside that
            // fragment.
            int fragA = (fi1==fi2 ? fi1 : -1);
            if (((fragno!=-1) && (fi1!=fragno) && (fi2!=fragno))
                    || a1.getZ()!=2.0 || a2.getZ()!=2.0) {
                continue;
            }
            for (int j=0; j<L; j++) {
                MolBond bdB = localMol.getBond(j);
                MolAtom a3 = bdB.getAtom1();
                int fi3 = localMol.indexOf(a3);
                MolAtom a4 = bdB.getAtom2();
                int fi4 = localMol.indexOf(a4);
                fi3 = localAllAtomsFragRef[fi3]&mask;
                fi4 = localAllAtomsFragRef[fi4]&mask;
                int fragB = (fi3 == fi4 ? fi3 : -1);
                // Bonds sharing an atom are skipped, and only bonds whose atoms all have z 2.0
                // take part.
                if (a1!=a3 && a1!=a4 && a2!=a3 && a2!=a4
                        && (a3.getZ()==2.0 && a4.getZ()==2.0)
                        && ((fragA==-1) || (fragA!=fragB)) ) {

                    // first check for crossing
                    boolean condofCommon3 = common3(fi1, fi2, fi3, fi4);
                    // A crossing is always reported. The distance test applies only when common3
                    // is false, because && binds before ||.
                    if (crossing(bdA,bdB) || !condofCommon3 && calcDist(bdA,bdB)<distCoef) {

                        if (pc != null) {
                            pc[0] = i;
                            pc[1] = j;
                        }

                        return true;
                    }
                }
            }
        }
        return false;
    }

}
