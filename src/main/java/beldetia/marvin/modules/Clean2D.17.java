package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import beldetia.util.IntVector;

public class Clean2D extends MarvinModule implements StereoConstants {

    int     cssr[][];


    /**
     *  function for stereo config calculation
     *
     *  a,b,c lehet screen vagy world coordinatakban is
     *  eredmeny
     *      192 - the legs cross each other
     *      64 or 128 - depending on the side
     */
    static int getStereo2(double a[], double b[], double c[], double d[]) {
        double  ax = a[0]-b[0], ay = a[1]-b[1],
                bx = c[0]-b[0], by = c[1]-b[1],
                cx = d[0]-c[0], cy = d[1]-c[1];
        // The squared values are compared, so no square root is needed. The sign of val3 picks 64
        // or 128.
        double val1 = ax*bx + ay*by, val2 = ax*cx + ay*cy;
        double bc = bx*bx + by*by;
        double val3 = val1*(bx*cx+by*cy) - val2*bc;
        return (val3*val3 < bc*bc*(ax*ax+ay*ay)*(cx*cx+cy*cy)*5.77e-05)
           ? 192
           : (val3 > 0 ? 64 : 128);
    }


    /*
     *  A poligon belso szoget adja-e
     */
    static boolean isConvex(int ai, double xy[]) {
        // xy holds interleaved x,y pairs. The vertex ai is dropped (6 vertices → 10 entries), and
        // the vertex is convex when it lies outside the remaining polygon.
        int npoly1 = xy.length;
        double xy1[] = new double[npoly1-2];
        for (int i = 0, nc = 0; i < npoly1/2; i++)
            if (i != ai) {
                xy1[nc++] = xy[2*i];
                xy1[nc++] = xy[2*i+1];
            }
        double e[] = new double[2];
        e[0] = xy[2*ai];
        e[1] = xy[2*ai+1];
        return !inpoly(xy1, e);
    }
    
    
    static boolean isConvexInSmallestRing(int ai, int rings[][], 
        int ringsToConsider[], MoleculeGraph mol) {
        
        int ring[] = null;
        int minRingSize = Integer.MAX_VALUE;
        for (int ri : ringsToConsider) {
            int curRing[] = rings[ri];
            // Strict < keeps the first of several equally small rings. If no ring contains ai, the
            // method returns true.
            if (curRing.length < minRingSize && indexOf(curRing, ai) >= 0) {
                ring = curRing;
                minRingSize = ring.length;
            }
        }
        if (ring != null) {
            double ringPolygon[] = new double[2*minRingSize-2];
            double e[] = new double[2];
            for (int i=minRingSize-1, c=0; i >= 0; i--) {
                int ringAi = ring[i];
                MolAtom ringAtom = mol.getAtom(ringAi);
                if (ringAi != ai) {
                    ringPolygon[c++] = ringAtom.getX();
                    ringPolygon[c++] = ringAtom.getY();
                } else {
                    e[0] = ringAtom.getX();
                    e[1] = ringAtom.getY();
                }
            }
            return !inpoly(ringPolygon, e);
        }
        return true;
    }


    /*
     *  ugy korrigalja az atomok koordinatait, hogy az atomok
     *  kozott meg lehessen hatarozni a szomszedos elemek szogeit
     */
    static void correctCoordsForOptimization(MoleculeGraph mol, int flags[],
        double minR2) {

        int natoms = mol.getAtomCount();
        // first the non-preserved (0x200) atoms are moved, then the preserved ones

        for (int i = 0; i < natoms; i++) {
            MolAtom ai = mol.getAtom(i);
            if ((flags == null || (flags[i]&0x200) == 0) && ai.getZ() == 2) {
                // Restarting j at -1 after every move rechecks the moved atom against all atoms,
                // because a move can bring it too close to one already passed. The loop ends only
                // when a full scan finds no atom within the squared distance minR2.
                for (int j = -1, k = 0; j < natoms-1;) {
                    MolAtom aj = mol.getAtom(++j);
                    if (i != j && aj.getZ() == 2 && dist2(ai, aj) < minR2)
                        if (k < 5) {
                            moveFurther(ai, aj, false);
                            k++;
                            j = -1;     // goto j = -1
                        } else {
                            moveFurther(ai, aj, true);
                            k++;
                            j = -1;
                        }
                }
            }
        }


        for (int i = 0; i < natoms; i++) {
            MolAtom ai = mol.getAtom(i);
            if ((flags == null || (flags[i]&0x200) != 0) && ai.getZ() == 2) {
                for (int j = -1, k = 0; j < natoms-1;) {
                    MolAtom aj = mol.getAtom(++j);
                    if (i != j && aj.getZ() == 2 && dist2(ai, aj) < minR2)
                        if (k < 5) {
                            moveFurther(ai, aj, false);
                            k++;
                            j = -1;     // goto j = -1
                        } else {
                            moveFurther(ai, aj, true);
                            k++;
                            j = -1;
                        }
                }
            }
        }
    }


    static void moveFurther(MolAtom ai, MolAtom aj, boolean random) {
        double x = ai.getX();
        double y = ai.getY();
        if (!random) {
            double dx = x-aj.getX();
            double dy = y-aj.getY();
            // Each axis moves 0.154 away from aj, so a diagonal step is about 0.218 long. When the
            // coordinates are equal on an axis, the step goes in the positive direction.
            ai.setXYZ(x+(dx == 0 ? 1 : dx/Math.abs(dx))*0.1*1.54,
               y+(dy == 0 ? 1 : dy/Math.abs(dy))*0.1*1.54, ai.getZ());
        } else {
            double alpha = Math.random()*(2*Math.PI);
            // A random move is always exactly 0.154 long.
            ai.setXYZ(x+0.1*1.54*Math.cos(alpha),
                y+0.1*1.54*Math.sin(alpha), ai.getZ());
        }
    }


    /*
     *  we need to correct the coordinates if there are atoms lying too close
     *  to each other
     */
    private static boolean optimizeMolecule(MoleculeGraph mol, int flags[],
            PartialOptimization po, int options, int presFlagBit, int verbose) {

        // The threshold is squared, because it is compared with dist2; it means a distance of
        // about 0.513.
        correctCoordsForOptimization(mol, flags, 0.2635111111111111);

        // Option bits: 1 uses only z == 2 atoms, 2 adds hydrogens, 4 adds ring terms, 8 also fixes
        // atoms with presFlagBit, 0x10 builds the fix mesh.
        boolean useOnlyZ2Atoms = (options&1) != 0,
            addHydrogens = (options&2) != 0,
            correctForConvexRings = (options&4) != 0,
            ignoreFixedAtoms = (options&8) != 0,
            useFixMesh = (options&0x10) != 0;
        int initialAtomCount = mol.getAtomCount();
        if (addHydrogens)
            addExplicitHydrogens(mol, useOnlyZ2Atoms);
        /*
         *  the indexes of the atoms are changing if we remove the non-z2 atoms
         */
        int natom = mol.getAtomCount(), nc = 0;
        boolean fixed[] = new boolean[natom];
        int map[] = new int[natom];
        double x[] = new double[natom*2];
        for (int i = 0; i < natom; i++) {
            MolAtom ai = mol.getAtom(i);
            if (useOnlyZ2Atoms && ai.getZ() != 2)
                continue;
            x[nc++] = ai.getX();
            x[nc++] = ai.getY();
            // map holds packed indexes (index in x divided by 2). It is only meaningful for atoms
            // that were kept.
            map[i] = nc/2-1;
            // Added hydrogens (index >= initialAtomCount) are never fixed, since flags only covers
            // the original atoms.
            if (flags != null && i < initialAtomCount &&
                 ((flags[i]&0x200) != 0 ||
                    (ignoreFixedAtoms && (flags[i]&presFlagBit) != 0)))
                fixed[nc/2-1] = true;
        }

        // When atoms are skipped, nc is less than 2*natom, so the arrays are trimmed to the used
        // length.
        if (useOnlyZ2Atoms) {
            double tmp[] = new double[nc];
            System.arraycopy(x, 0, tmp, 0, tmp.length);
            x = tmp;
            boolean tmpBA[] = new boolean[nc/2];
            System.arraycopy(fixed, 0, tmpBA, 0, tmpBA.length);
            fixed = tmpBA;
        }

        int ep1[], ep2[], bondCount = mol.getBondCount(), nb = 0;
        ep1 = new int[bondCount];
        ep2 = new int[bondCount];

        for (int i = 0; i < bondCount; i++) {
            MolBond bi = mol.getBond(i);
            MolAtom a1 = bi.getAtom1();
            MolAtom a2 = bi.getAtom2();
            if (useOnlyZ2Atoms && (a1.getZ() != 2 || a2.getZ() != 2))
                continue;
            int idx1 = mol.indexOf(a1);
            int idx2 = mol.indexOf(a2);
            ep1[nb] = map[idx1];
            ep2[nb++] = map[idx2];
        }
        if (useOnlyZ2Atoms) {
            int tmp[] = new int[nb];
            System.arraycopy(ep1, 0, tmp, 0, tmp.length);
            ep1 = tmp;
            tmp = new int[nb];
            System.arraycopy(ep2, 0, tmp, 0, tmp.length);
            ep2 = tmp;
        }

        int rings[][] = null;
        if (correctForConvexRings) {
            int cssr[][] = mol.getCSSR();
            int ringCount = 0;
            // ugyis csak a kicsi gyurukkel foglalkozunk
            for (int i = 0; i < cssr.length; i++)
                if (cssr[i].length < 10)
                    ringCount++;
            rings = new int[ringCount][];

            for (int i = 0, id = 0; i < cssr.length; i++)
                if (cssr[i].length < 10)
                    rings[id++] = cssr[i];
            double ringInscribedCircleRadii[] = new double[rings.length];
            for (int ri = 0; ri < rings.length; ri++) {
                int ringAtomCount = rings[ri].length;
                // For a 6-membered ring this gives 0.77/sin(30°) = 1.54. Only rings with fewer
                // than 10 atoms are kept.
                ringInscribedCircleRadii[ri] = 0.77/
                   Math.sin(Math.PI/ringAtomCount);
            }
            po.idealR = ringInscribedCircleRadii;
            po.centersX = new double[ringInscribedCircleRadii.length];
            po.centersY = new double[ringInscribedCircleRadii.length];
        }
        
        if (!useOnlyZ2Atoms && useFixMesh) {
            IntVector fixMeshBondsVec = new IntVector();
            int fixMeshBondCount = generateFixMesh(mol, flags, presFlagBit,
                fixMeshBondsVec);
            int fma1[] = new int[fixMeshBondCount],
                fma2[] = new int[fixMeshBondCount];
            double fml[] = new double[fixMeshBondCount];
            for (int fmi = 0, fixMeshBondId = 0; fmi < fixMeshBondsVec.size();
                    fmi++) {
                int a1 = fixMeshBondsVec.get(fmi);
                if (a1 < 0)
                    continue;
                fmi++;
                int a2 = fixMeshBondsVec.get(fmi);
                fma1[fixMeshBondId] = a1;
                fma2[fixMeshBondId] = a2;
                MolAtom ma1 = mol.getAtom(a1), ma2 = mol.getAtom(a2);
                double dx = ma1.getX()-ma2.getX(),
                    dy = ma1.getY()-ma2.getY();
                fml[fixMeshBondId] = Math.sqrt(dx*dx+dy*dy);
                fixMeshBondId++;
            }
        }

        int iter[] = new int[1];
        iter[0] = 0;
        double dx[] = new double[x.length];
        po.eP1 = ep1;
        po.eP2 = ep2;
        po.fixed = fixed;
        po.btab = mol.getBondTable();
        po.rings = rings;
        boolean success = true;
        try {
            // Any exception from the minimizer marks the optimization as failed and does not reach
            // the caller. iter is a one-element array so the call can return the iteration count.
            po.frprmin(x, null, 1e-5, iter, dx, System.currentTimeMillis());
        } catch (Exception cex) {
            if (verbose > 0) {
                System.err.println("Optimization failed");
            }
            success = false;
        }

        // The hydrogens are removed before the success check, so the molecule gets back its
        // original atoms on failure too. Removing from the end keeps the indexes of the remaining
        // added atoms valid.
        if (addHydrogens) {     // remove the added hydrogens
            for (int i = natom-1; i >= initialAtomCount; i--)
                mol.removeAtom(i, -33);
        }

        if (!success)
            return false;

        // Added hydrogens were appended after the original atoms, so the first packed pairs belong
        // to the original atoms in order. If a NaN is found, the atoms before it have already been
        // moved.
        for (int i = 0, ni = 0; i < initialAtomCount; i++) {
            MolAtom ai = mol.getAtom(i);
            if (useOnlyZ2Atoms && ai.getZ() != 2)
                continue;
            double xi = x[ni++], yi = x[ni++];
            if (Double.isNaN(xi) || Double.isNaN(yi)) {
                if (verbose > 0) {
                    System.err.println("Optimization failed");
                }
                return false;
            }
            ai.setXYZ(xi, yi, 2);
        }
        return true;
    }


    /*
     *  hozzaadja a hianyzo hidrogenatomokat, nem valtoztat letezo kotest
     */
    static void addExplicitHydrogens(MoleculeGraph mol, boolean useOnlyZ2Atoms) {
        int atomLen = mol.getAtomCount();
        for (int i = 0; i < atomLen; i++) {
            MolAtom i_atom = mol.getAtom(i);
            int bc = i_atom.getBondCount();
            boolean mult = false;
            for (int j = 0; j < bc && !mult; j++)
                if (i_atom.getBond(j).getType() == 3)
                    mult = true;

            // Hydrogens go only on atoms with fewer than three bonds and no bond of type 3.
            // atomLen was read before the loop, so the new hydrogens are not processed themselves.
            if (!mult && (bc < 3 && (!useOnlyZ2Atoms || i_atom.getZ() == 2))) {
                double ba[] = AtomBranchCoords.branchAngles2d(i_atom, 1);
                double alpha = ba[0] + ba[1];
                double x = i_atom.getX()+1.54*Math.cos(alpha),
                    y = i_atom.getY()+1.54*Math.sin(alpha);
                // With useOnlyZ2Atoms, the hydrogen gets z = 2 so that the optimization includes
                // it.
                MolAtom ha = new MolAtom(1, x, y, useOnlyZ2Atoms ? 2 : 0);
                MolBond hb = new MolBond(i_atom, ha);
                mol.add(ha);
                mol.add(hb);
            }
        }
    }


    /*
     *  a fix mesh a fixed atomokbol es a koztuk levo kovetkezetes 
     *  hoszzu kotesekbol all
     */
    static int generateFixMesh(MoleculeGraph mol, int axiomFlags[],
            int presFlagBit, IntVector fixMeshBondsVec) {

        MoleculeGraph fixMesh = (MoleculeGraph)mol.clone();
        // Atoms are removed from the end, so the indexes of the atoms still to be checked do not
        // shift.
        for (int i = axiomFlags.length-1; i >= 0; i--)
            if ((axiomFlags[i]&presFlagBit) == 0)
                fixMesh.removeAtom(i);

        int origIds[] = new int[fixMesh.getAtomCount()];
        int ci = 0;
        for (int i = 0; i < axiomFlags.length; i++)
            if ((axiomFlags[i]&presFlagBit) != 0)
                origIds[ci++] = i;


        MoleculeGraph components[] = fixMesh.findFrags(SelectionMolecule.class);
        for (int messCompId = 0; messCompId < components.length; messCompId++) {
            MoleculeGraph mesh = components[messCompId];
            for (int i = 0; i < mesh.getAtomCount(); i++) {
                MolAtom ai = mesh.getAtom(i);
                int bc = ai.getBondCount();
                // Pairs are added only from atoms with more than one bond inside their component.
                if (bc > 1) {
                    int ai2 = origIds[fixMesh.indexOf(ai)];
                    for (int j = 0; j < bc; j++)
                        addIfNotIn(ai2, origIds[fixMesh.indexOf(ai.getLigand(j))],
                           fixMeshBondsVec);
                }
            }
            // A -1 closes the pairs of each component; readers skip the -1 entries. The return
            // value is the number of atoms with presFlagBit, not the number of pairs.
            if (fixMeshBondsVec.size() > 0)        // + delimiter
                fixMeshBondsVec.add(-1);
        }

        return ci;
    }


    /*
     *  stores the a-b pair unless it is already stored
     */
    static void addIfNotIn(int a, int b, IntVector fixMeshBondsVec) {
        // Pairs are compared in either order, so a-b and b-a count as the same pair.
        for (int fmi = 0; fmi < fixMeshBondsVec.size(); fmi++) {
            int a1 = fixMeshBondsVec.get(fmi);
            if (a1 < 0)
                continue;
            fmi++;
            int a2 = fixMeshBondsVec.get(fmi);
            if ((a1 == a && a2 == b) || (a1 == b && a2 == a))
                return;
        }

        fixMeshBondsVec.add(a);
        fixMeshBondsVec.add(b);
    }

    /*
     *  rotates the molecule to the longest chain or, failing that,
     *  according to its rings
     */
    static void orientMolecule(MoleculeGraph mol, int ringSystems[][],
        BondTable btab, int atomFlags[], int atomIDs[], int fragmentRings[][],
        int fragmentRingAromatic[][]) {

        if (rotateToLongestTransChain(ringSystems, btab, mol, atomFlags,
           atomIDs, fragmentRings.length+1)) {
            return;
        }

        CTransform3D tr = new CTransform3D();
        if (fragmentRings != null && fragmentRings.length > 0) {
            int mainFragIdx = 0;       // initialis allapotot adunk meg neki

            int aromRingIds[] = null;
            // The largest aromatic group with more than one ring is chosen; among equal sizes, the
            // one with the highest index wins.
            for (int i = fragmentRingAromatic.length-1; i >= 0; i--)
                if (fragmentRingAromatic[i].length > 1) {
                    if (aromRingIds == null ||
                        fragmentRingAromatic[i].length >
                        aromRingIds.length)
                        aromRingIds = fragmentRingAromatic[i];
                }
            if (aromRingIds == null) {
                DPoint3 cp = new DPoint3();
                MolAtom masteratom = null;

                int aromF[] = fragmentRings[mainFragIdx];
                // kell az avgcenter
                for (int i = aromF.length-1; i >= 0; i--) {
                    MolAtom ai = mol.getAtom(aromF[i]);
                    cp.x += ai.getX();
                    cp.y += ai.getY();
                    if (masteratom == null ||
                        masteratom.getBondCount() < ai.getBondCount())
                        masteratom = ai;
                }
                cp.x /= aromF.length;
                cp.y /= aromF.length;
                // This turns the ring so that the atom with the most bonds points straight up from
                // the ring center.
                tr.setRotation(0, 0, 1, Math.PI/2-cp.angle2D(masteratom.getX(),
                    masteratom.getY()));
                tr.setRotationCenter(cp);
                mol.transform(tr);
            } else {
                // rings are rotated around the first ring center
                IntVector renderingOrder = new IntVector();
                for (int i = aromRingIds.length-1; i >= 0; i--)
                    renderingOrder.addElement(aromRingIds[i]);
                for (int i = 0; i < renderingOrder.size(); i++) {
                    int aromF[] = fragmentRings[renderingOrder.get(i)];
                    for (int j = aromF.length-1; j >= 0; j--) {
                        int aromRings[] = fragmentRingAromatic[aromF[j]];
                        for (int r = aromRings.length-1; r >= 0; r--)
                            if (!renderingOrder.contains(aromRings[r]))
                                renderingOrder.addElement(aromRings[r]);
                    }
                }

                double c1c2[][] = new double[renderingOrder.size()][2];
                for (int c = 0; c < c1c2.length; c++) {
                    int aromF[] = fragmentRings[renderingOrder.get(c)];
                    // kell az avgcenter
                    for (int i = aromF.length-1; i >= 0; i--) {
                        MolAtom ai = mol.getAtom(aromF[i]);
                        c1c2[c][0] += ai.getX();
                        c1c2[c][1] += ai.getY();
                    }
                    c1c2[c][0] /= aromF.length;
                    c1c2[c][1] /= aromF.length;
                }

                // With only two centers they are already the pair used. The line between the first
                // two centers becomes horizontal.
                if (c1c2.length > 2)
                    shortAccordingToDistance(c1c2);
                DPoint3 cp = new DPoint3(c1c2[0][0], c1c2[0][1], 0);
                tr.setRotation(0, 0, 1, -cp.angle2D(c1c2[1][0], c1c2[1][1]));
                tr.setRotationCenter(cp);
                mol.transform(tr);
            }
        } else
            rotateToLongestTransChain(ringSystems, btab, mol, atomFlags,
                atomIDs, 0);
    }


    static void translateToCenter(DPoint3 rectCenter, MoleculeGraph mol) {
        CTransform3D tr = new CTransform3D();
        // With a null center, nothing is moved.
        if (rectCenter != null) {
            DPoint3 molCenter = mol.calcCenter();
            tr.setIdentity();
            tr.setTranslation(rectCenter.x-molCenter.x, rectCenter.y-molCenter.y, 0);
            mol.transform(tr);
        }
    }


    /*
     *  rotates the longest chain (or the terminal chain) to horizontal;
     *  returns false if no suitable chain was found
     */
    static boolean rotateToLongestTransChain(int ringSystems[][], BondTable btab,
        MoleculeGraph mol, int atomFlags[], int atomIDs[], int min_len) {

        int atomCount = atomFlags.length;

        // count the flagged (2) atoms of each id
        int maxRingSystemsId = atomIDs[atomIDs.length-1],
            longestTransChainId[] = new int[maxRingSystemsId], longestRingId = 0, longestRingSize = 0;
        for (int i = 0; i < atomCount; i++) {
            int id = atomIDs[i]&0xffff;
            if ((atomFlags[i]&2) != 0 && id > 0)
                longestTransChainId[id]++;
        }
        // Ties keep the lowest id.
        for (int sysId = 1; sysId < maxRingSystemsId; sysId++)
            if (longestTransChainId[sysId] > longestRingSize) {
                longestRingSize = longestTransChainId[sysId];
                longestRingId = sysId;
            }

        if (longestRingSize < min_len)
            return false;

        boolean hasFixedChain = false;
        // With no atoms flagged 2, the last atom flagged 0x20 sets the chain id.
        if (longestRingSize == 0) {
            // talan chain-e a leghosszabb?
            for (int i = 0; i < atomCount; i++) {
                int id = atomIDs[i]&0xffff;
                // atom flagged with 0x20 and has an id
                if ((atomFlags[i]&0x20) != 0 && id > 0) {
                    longestRingId = id;
                    hasFixedChain = true;
                }
            }
        }

        // single bondbol allo molekulanal ilyen eset is elofordulhat
        MolAtom a1 = null, a2 = null;
        if (longestRingId > 0) {
            int startIndex = -1;
            for (int i = 0; i < atomCount; i++)
                if ((atomIDs[i]&0xffff) == longestRingId) {
                    startIndex = i;
                    break;
                }
            if (startIndex < 0)
                return false;

            int lgIndex = getLigandWithID(longestRingId, ringSystems[startIndex], atomIDs);
            if (lgIndex < 0)
                return false;
            
            int chainEnd = getChainEnd(longestRingId, startIndex, lgIndex,
                ringSystems, atomIDs); // chain vege
            // For an even count, the end is moved one atom inward along the chain.
            if (longestRingSize%2 == 0 && !hasFixedChain)
                chainEnd = getLigandWithID(longestRingId, ringSystems[chainEnd],
                    atomIDs);
            a1 = mol.getAtom(chainEnd);
            a2 = mol.getAtom(getChainEnd(longestRingId, lgIndex, startIndex,
                ringSystems, atomIDs)); // chain vege
            
        } else if (atomCount == 3)  // spec eset
            for (int i = 0; i < atomCount; i++) {
                MolAtom ai = mol.getAtom(i);
                if (ai.getBondCount() == 1) {
                    if (a1 == null)
                        a1 = ai;
                    else if (a2 == null)
                        a2 = ai;
                }
            }
        else
            return false;


        DPoint3 a1r = a1.getLocation();
        double alpha = a1r.angle2D(a2.getX(), a2.getY());
        // A fixed chain is tilted by 30° from the horizontal.
        if (hasFixedChain)
            alpha -= Math.PI/6;
        CTransform3D tr = new CTransform3D();
        tr.setIdentity();
        tr.setRotation(0,0,1,-alpha); 
        tr.setRotationCenter(a1r);
        mol.transform(tr);

        return true;
    }


    /*
     *  megkeresi adott chain vegenek a sorszamat
     */
    static int getChainEnd(int chainId, int i, int par, int cssr[][], int atomIDs[]) {
        // cssr[i] is read as the neighbor list of atom i. The walk follows a neighbor with the
        // same id, other than the one it came from, until none is left.
        int lig[] = cssr[i];
        for (int l = lig.length-1; l >= 0; l--) {
            int next = lig[l];
            if ((atomIDs[next]&0xffff) == chainId && par != next)
                return getChainEnd(chainId, next, i, cssr, atomIDs);
        }
        return i;
    }


    static int getLigandWithID(int chainId, int lig[], int atomIDs[]) {
        for (int l = lig.length-1; l >= 0; l--)
            if ((atomIDs[lig[l]]&0xffff) == chainId)
                return lig[l];
        return -1;
    }


    /*
     *  moves the two points farthest from each other to the first two places
     */
    static void shortAccordingToDistance(double c1c2[][]) {
        int len = c1c2.length;
        double d2max = 0;
        int a = -1, b = -1;
        for (int i = 0; i < len-1; i++) {
            double ci[] = c1c2[i];
            for (int j = i+1; j < len; j++) {
                double d2 = dist2(ci, c1c2[j]);
                if (d2max < d2) {
                    d2max = d2;
                    a = i;
                    b = j;
                }
            }
        }

        double tmp[] = c1c2[0];
        c1c2[0] = c1c2[a];
        c1c2[a] = tmp;

        tmp = c1c2[1];
        c1c2[1] = c1c2[b];
        c1c2[b] = tmp;
    }


    static void transformAtomFlagsAndIDs(int aflags[], int aflags_aromF[],
            int atomIDs[], int atomIDs_aromF[], MoleculeGraph mol) {

        // Atoms whose z coordinate is 5 are missing from the packed arrays and keep their old
        // values. The trailing id entry is copied separately.
        for (int i = 0, ci = 0, len = aflags.length; i < len; i++)
            if (mol.getAtom(i).getZ() != 5) {
                aflags[i] = aflags_aromF[ci];
                atomIDs[i] = atomIDs_aromF[ci++];
            }
        atomIDs[atomIDs.length-1] = atomIDs_aromF[atomIDs_aromF.length-1];
    }


    /*
     *  polygon - meghatarozza, hogy benne van-e az e point
     *  nem veszi figyelembe, hogy peremen vagy-e
     */
    static boolean inpoly(double polygon[], double e[]) {
        boolean inside = false;
        double x = e[0], y = e[1];
        int npol = polygon.length/2;
        // Even-odd ray test. The half-open y range counts a shared vertex once and skips
        // horizontal edges, so the division never divides by zero. Points on the boundary can fall
        // either way.
        for (int i = 0, j = npol-1; i < npol; j = i++) {
            int ii = 2*i, ji = 2*j;

            if ((polygon[ii+1] <= y && y < polygon[ji+1]) ||
                (polygon[ji+1] <= y && y < polygon[ii+1])) {
                if (x < (polygon[ji]-polygon[ii])*(y-polygon[ii+1])/
                        (polygon[ji+1]-polygon[ii+1]) +polygon[ii])
                    inside = !inside;
            }
        }
        return inside;
    }
}
