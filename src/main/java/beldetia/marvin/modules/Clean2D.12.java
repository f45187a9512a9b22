package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import java.io.FileOutputStream;
import java.util.BitSet;

/**
 * Static 2D layout helpers. Throughout, an atom counts as placed exactly when its Z coordinate is
 * 2.0, and every getZ()==2.0 test relies on that.
 */
public class Clean2D extends MarvinModule implements StereoConstants {

    private static int Error = 0;
    
    /**
     * Chooses the fragment the layout starts from, then marks its atoms as placed or builds it
     * from a seed bond.
     */
    static void fixStartSystem(MoleculeGraph graph, 
                               int[] atomPar, 
                               int[] startAtomPar, 
                               double[][] intAngPar, 
                               int[][] connectionTable,
                               BondTable bondTables, 
                               int logLevel) 
    {
        int prefFragId = 0;
        int largestFrag = 0;
        int ringFragIdLarge = 0;
        int ringLargest = 0;
        int anyFragId = 0;
        int biggestAny = 0;
        // fragSize is indexed by the fragment id (the low 16 bits of startAtomPar), so the last
        // element of startAtomPar must exceed every such id. Id 0 is never counted: its size stays
        // -1 and never wins.
        int[] fragSize = new int[startAtomPar[startAtomPar.length-1]];
        
        for(int i=atomPar.length-1; i>=0; --i)
        {
            int fragId = startAtomPar[i]&0xffff;
            // Sizes are running counts over all atoms of a fragment, scanned from the highest
            // index down. A category therefore records the count reached when its last atom of
            // that fragment is visited, not the fragment's full size.
            int size = fragId>0 ? ++fragSize[fragId] : -1;
            if((atomPar[i]&0x4000)!=0)
            {
                if(largestFrag<size)
                {
                    largestFrag = size;
                    prefFragId = fragId;
                }
            }
            else if((atomPar[i]&1)!=0)
            {
                if(ringLargest<size)
                {
                    ringLargest = size;
                    ringFragIdLarge = fragId;
                }
            }
            else
            {
                if(biggestAny<size)
                {
                    biggestAny = size;
                    anyFragId = fragId;
                }
            }
        }

        // Priority goes to a 0x4000 fragment, then a bit-1 fragment, then any other, each needing
        // more than one atom. If the chosen count is below 2, fragId is -1.
        int idLarge = largestFrag>1 ? prefFragId : (ringLargest>1 ? ringFragIdLarge : anyFragId);
        int idSize  = largestFrag>1 ? largestFrag : (ringLargest>1 ? ringLargest : biggestAny);
        int fragId = idSize<2 ? -1 : idLarge;
        
        if(logLevel>3)
        {
            System.err.println("fixStartSystem id "+fragId+" atomcount "+idSize);
        }

        
        if(largestFrag>1 || ringLargest>1)
        {
            for(int i=connectionTable.length-1; i>=0; --i)
            {
                if((startAtomPar[i] & 0xffff) == fragId)
                {
                    
                    MolAtom atom = graph.getAtom(i);
                    
                    // X and Y are kept as they are; the fragment is only marked as placed.
                    atom.setZ(2.0);
                    
                    if(logLevel>7)
                    {
                        System.err.println(" start fixed  "+(i+1)+" x "+atom.getX()+" "+atom.getY());
                    }
                }
            }
        }
        else
        {
            // No 0x4000 or bit-1 fragment qualifies, so build from scratch. The first matching
            // atom (highest index) goes to the origin, and its first matching neighbour goes to
            // (L, 0), where L is the desired bond length; L = 1.5 gives (1.5, 0).
            int ref = 0;
            int from = 0;
            for(int i=connectionTable.length-1; i>=0; --i)
            {
                if(fragId==-1 || (startAtomPar[i]&0xffff)==fragId)
                {
                    ref = i;
                    graph.getAtom(ref).setXYZ(0.0,0.0,2.0);
                    if(logLevel>7)
                    {
                        System.err.println(" start fixed  "+(ref+1));
                    }
                    int[] nb = connectionTable[ref];
                    for(int j=nb.length-1; j>=0; --j)
                    {
                        if(fragId==-1 || (startAtomPar[nb[j]]&0xffff)==fragId)
                        {
                            from = nb[j];
                            graph.getAtom(from).setXYZ(
                                graph.getDesiredLength(graph.getBond(bondTables.getBondIndex(i,from)))
                                ,0.0,2.0);
                            if(logLevel>7)
                            {
                                System.err.println(" start fixed  "+(from+1));
                            }
                            break;
                        }
                    }
                    
                    break;
                }
            }
            // With fragId -1, only those two atoms are placed. Otherwise the fragment grows
            // outward from both ends of the seed bond.
            if(fragId>=0)
            {
                setCoordsFromIntangRecursively(ref,from,fragId,connectionTable,bondTables,intAngPar,startAtomPar,atomPar,graph,null,true,logLevel);
                setCoordsFromIntangRecursively(from,ref,fragId,connectionTable,bondTables,intAngPar,startAtomPar,atomPar,graph,null,true,logLevel);
            }
        }
    }
    

    /** fixing all fixed systems */
    static void fixFixedSystems(MoleculeGraph graph, 
                                int[] atompar, 
                                int[] startAtomPar, 
                                int[][] conntbl) 
    {
        for(int i=conntbl.length-1; i>=0; --i)
        {
            // Atoms with 0x200 are marked as placed where they stand. Those also carrying bit 1
            // additionally trigger fixFragment for their fragment.
            if((atompar[i]&0x200)!=0)
            {
                if((atompar[i]&1)!=0)
                {
                    int ringFragId = startAtomPar[i]&0xffff;
                    fixFragment(ringFragId,startAtomPar,atompar,graph);
                }
                graph.getAtom(i).setZ(2.0);
            }
        }
        int fixedCnt = getFixedAtomCount(graph);
        // Guarantees a second placed atom so that angles have a reference. With none placed, atom
        // 0 goes to the origin, and the partner goes at the desired bond length along +x from the
        // reference.
        if(fixedCnt<2)
        {
            int refIdx = getFixedIdx(graph);
            if(refIdx<0)
            {
                //no atom is fixed
                graph.getAtom(0).setXYZ(0.0,0.0,2.0);
                refIdx = 0;
            }
            MolAtom refAtom = graph.getAtom(refIdx);
            MolBond bond = refAtom.getBond(0);
            // Assumes the reference atom has a bond, and that conntbl[refIdx][0] is the other end
            // of refAtom.getBond(0).
            MolAtom otherAtom = graph.getAtom(conntbl[refIdx][0]);
            double bondLength = graph.getDesiredLength(bond);
            otherAtom.setXYZ(refAtom.getX()+bondLength, refAtom.getY(),2.0);
        }
    }
    
    
    /**
     * Resolves atom collisions by changing internal angles, falls back to an optimization
     * after too many attempts, then realigns rings that still have nonfixed atoms.
     */
    static boolean postProcess(MoleculeGraph graph, 
                               int[] atompar, 
                               int[] startAtomPar, 
                               int[][] ringAtoms, 
                               int[][] ringBonds,
                               int[][] conntbl, 
                               BondTable bondTables, 
                               double[][] intAngPar, 
                               int alreadyPositioned,
                               PartialOptimization opt,
                               int logLevel, 
                               FileOutputStream outf) 
    {
        if(logLevel>3)
        {
            System.err.println("POSTPROCESSSING ");
        }
        
        
        final int atomCount = graph.getAtomCount();
        
        int pos = 0;
        double[] oldPositions = null;
        
        if(alreadyPositioned>0)
        {
            // Holds X/Y of every atom with Z 2.0, in index order. alreadyPositioned must equal
            // that count, or the array is overrun or partly left unused.
            oldPositions = new double[2*alreadyPositioned];
            for(int i=0; i<atomCount; ++i)
            {
                MolAtom atom = graph.getAtom(i);
                if(atom.getZ()==2.0)
                {
                    oldPositions[pos++] = atom.getX();
                    oldPositions[pos++] = atom.getY();
                }
            }
        }
        
    	int maxColldeAttempt =  20;
        
        int iColCount = 0;
        int[] coincidences = null;
        
        // The counter is bumped before each repair, so at most 19 repairs run; a 20th detected
        // collision triggers restore-and-optimize. A repair that changes nothing
        // (postprocessToAvoidCollision returning false) leaves the same collision in place, and
        // only this cap ends the loop.
        while((coincidences=hasCoincidence(graph,atompar,ringAtoms,ringBonds,startAtomPar,0.2635111111111111)) != null)
        {
            if(++iColCount >= maxColldeAttempt)
            {
                break;
            }
            
            if(logLevel>2)
            {
                System.err.println("     Collision at :"+(coincidences[0]+1)+" "+(coincidences[coincidences.length-1]+1));
            }
            if(logLevel>4)
            {
                System.err.print("     Shortest path atom indexes :");
                for(int i=coincidences.length-1; i>=0; --i)
                {
                    System.err.print(" "+(coincidences[i]+1));
                }
                System.err.println();
                saveMoleculeToFile(graph,startAtomPar,outf,"postProcess");
            }
            
            postprocessToAvoidCollision(graph,atompar,ringAtoms,ringBonds,conntbl,bondTables,intAngPar,coincidences,startAtomPar,logLevel);
        }
        
        if(iColCount >= maxColldeAttempt)
        {
            if(logLevel>2)
            {
                System.err.println("     Optimize in postprocess");
            }
            // Discards all collision repairs by restoring the saved positions. This requires the
            // same atoms to still have Z 2.0, in the same order.
            pos = 0;
            for(int i=0; i<atomCount && alreadyPositioned>0; ++i)
            {
                MolAtom atom = graph.getAtom(i);
                if(atom.getZ()==2.0)
                {
                    atom.setX(oldPositions[pos++]);
                    atom.setY(oldPositions[pos++]);
                }
            }
            
            optimizeMolecule(graph,atompar,opt,11,1,logLevel);
            
            // On failure the coordinates stay as the optimizer left them, and the caller gets
            // false.
            if(!coordinatesNot0D(graph,true))
            {
                if(logLevel>2)
                {
                    System.err.println("     Optimization was not successfull");
                }
                return false;
            }
        }
        
        // Runs after either branch, including after optimization. Every placed bit-1 atom whose
        // ring still has unplaced atoms gets that ring realigned to the internal angles.
        for(int i=0; i<atomCount; ++i)
        {
            MolAtom atom = graph.getAtom(i);
            if(atom.getZ()==2.0)
            {
                int atomPar = atompar[i];
                int ringId = startAtomPar[i]&0xffff;
                if((atomPar&1)!=0 &&
                        hasNonfixedRingAtom(i,ringId,conntbl[i],atompar,startAtomPar,graph)
                    )
                {
                    tranformRingAccordingToIntang(i,ringId,conntbl,bondTables,intAngPar,startAtomPar,graph);
                }
            }
        }

        return true;
    }
    
    /** Changes an internal angle along the colliding path; returns false if no usable atom was found. */
    static boolean postprocessToAvoidCollision(MoleculeGraph graph, 
                                               int[] atompar, 
                                               int[][] ringAtoms,
                                               int[][] ringBonds, 
                                               int[][] conntbl, 
                                               BondTable bondTables, 
                                               double[][] intAngPar,
                                               int[] path, 
                                               int[] startAtomPar, 
                                               int logLevel) 
    {
        // Starts at 0, not -1, so both end-of-path branches pass the toChange!=-1 test. Only the
        // middle search can cancel the change.
        int toChange = 0;
        final int PATH_LENGTH = path.length;
        // An internal angle needs three atoms, so shorter paths are left alone.
        if(PATH_LENGTH<3)
        {
            return false;
        }
        int fromTemp = -1;
        int refTemp = -1;
        int toTemp = -1;
        
        // An end atom without 0x200 but with bit 4 is preferred. Its angle path[2]-path[1]-path[0]
        // is changed, moving that end.
        if((atompar[path[0]]&0x200)==0 && (atompar[path[0]]&4)!=0)
        {
            fromTemp = path[2];
            refTemp = path[1];
            toTemp = path[0];
        }
        else if((atompar[path[PATH_LENGTH-1]]&0x200)==0 && (atompar[path[PATH_LENGTH-1]]&4)!=0)
        {
            fromTemp = path[PATH_LENGTH-3];
            refTemp = path[PATH_LENGTH-2];
            toTemp = path[PATH_LENGTH-1];
        }
        else
        {
            toChange = locateUsableMiddle(path,atompar);
            if(toChange!=-1)
            {
                refTemp = path[toChange];
                //already have a fixed atom?
                if(!hasPreviouslyFixedAtom(path,toChange,1,atompar))
                {
                    fromTemp = path[toChange-1];
                    toTemp = path[toChange+1];
                }
                else if(!hasPreviouslyFixedAtom(path,toChange,-1,atompar) )
                {
                    toTemp = path[toChange-1];
                    fromTemp = path[toChange+1];
                }
                else
                {
                    toChange = -1;
                }
                
            }
        }
        
        if(toChange!=-1)
        {
            if(logLevel>4)
            {
                System.err.println("\tInternal angle change: "+(fromTemp+1)+"-"+(refTemp+1)+"-"+(toTemp+1));
            }
            
           intangChange(fromTemp,
                        refTemp,
                        toTemp,
                        graph.getAtom(refTemp),
                        0.3141592653589793,
                        conntbl,
                        bondTables,
                        intAngPar,
                        graph
                        );
           return true;
        }
        
        return false;
    }
    
    /** finds the most centric atom of the shortest path that atom center can be changed with intangChange */
    static int locateUsableMiddle(int[] path, int[] atompar) 
    {
        // the path has at least 3 atoms
        int middle = path.length/2;
        int change = 0;
        int half = middle;
        boolean actFromDir = true;
        
        // For length 6 the tries are 3, 2, 4, 1; for length 4 only 2 and 1. The loop stops at the
        // first index outside 1..length-2, even if the other side is untried. The result is
        // therefore always in that range or -1, which keeps path[half±1] valid for the caller.
        while(half>0 && half<path.length-1)
        {
            int atomPar = atompar[path[half]];
            // True only if the atom and both path neighbours all carry bit 2. Any listed bit, or
            // this being false, makes the atom usable.
            boolean ring = (atompar[path[half+1]]&atomPar&atompar[path[half-1]]&2)!=0;
            if((atomPar&0x20)!=0 ||
               (atomPar&0x10)!=0 ||
               (atomPar&6)==6 ||
               (atomPar&0x80)!=0 ||
               ((atomPar&8)!=0 && (atomPar&0x400)==0) ||
               !ring)
            {
                return half;
            }
            // alternate around the middle: middle-1, middle+1, middle-2, ...
            if(actFromDir)
            {
                ++change;
                half = middle-change;
            }
            else
            {
                half = middle+change;
            }
            actFromDir = !actFromDir;
        }
        
        return -1;
    }
    
    /** 
     * fssssssf
     * -->
     * <--
     * @param dir : -1 or +1
     */
    static boolean hasPreviouslyFixedAtom(int[] path, int half, int dir, int[] atompar) 
    {
        final int PATH_LENGTH = path.length;
        // The atom at half itself is not inspected.
        int idx = half + dir;
        while(idx>=0 && idx<PATH_LENGTH)
        {
            int atomPar = atompar[path[idx]];

            if((atomPar&0x200)!=0)
            {
                return true;
            }
            idx += dir;
        }
        
        return false;
    }
    
    
    /**
     * Moves the nonfixed part of the ring fragment so that the bonds of the ring atom
     * follow the internal angles measured from its fixed neighbour.
     */
    static void tranformRingAccordingToIntang(int ringAtomIdx, int ringId, int[][] conntbl, BondTable bondTables, double[][] intAngPar, int[] startAtomPar, MoleculeGraph graph) 
    {
        int[] nb = conntbl[ringAtomIdx];
        int fixedIdx = -1;
        int fragIdx1 = -1;
        int fragIdx2 = -1;
        // Picks a placed neighbour and two unplaced neighbours in ring ringId. Later matches
        // overwrite earlier ones until both a placed neighbour and a second ring neighbour are
        // known.
        for(int i=nb.length-1; i>=0; --i)
        {
            int atomI = nb[i];
            if(fixedIdx<0 || fragIdx2<0)
            {
                MolAtom atom = graph.getAtom(atomI);
                if(atom.getZ()==2.0)
                {
                    fixedIdx = atomI; 
                }
                else if((startAtomPar[atomI]&0xffff)==ringId)
                {
                    if(fragIdx1==-1)
                    {
                        fragIdx1 = atomI;
                    }
                    else
                    {
                        fragIdx2 = atomI;
                    }
                }
            }
        }
        
        if(fixedIdx!=-1 && fragIdx1!=-1 && fragIdx2!=-1)
        {
            int idxFixed = bondTables.getBondIndex(ringAtomIdx,fixedIdx);
            int idx1 = bondTables.getBondIndex(ringAtomIdx,fragIdx1);
            int idx2 = bondTables.getBondIndex(ringAtomIdx,fragIdx2);
            double angle = intAngPar[idxFixed][idx1];
            
            CTransform3D t = new CTransform3D();
            MolAtom fixedAtom = graph.getAtom(fixedIdx);
            MolAtom ringAtom = graph.getAtom(ringAtomIdx);
            MolAtom ringAtom1 = graph.getAtom(fragIdx1);
            MolBond ringBond = graph.getBond(idx1);
            double desiredLength = graph.getDesiredLength(ringBond);
            
            // v runs from the ring atom to its placed neighbour. Rotating v counterclockwise by
            // the internal angle and scaling it to the bond length gives fragIdx1's target.
            // Example: v = (1, 0), angle π/2, length 1.5 gives ring atom + (0, 1.5).
            double vx = fixedAtom.getX()-ringAtom.getX();
            double vy = fixedAtom.getY()-ringAtom.getY();
            double sin = Math.sin(angle);
            double cos = Math.cos(angle);
            double mvx = cos*vx - sin*vy;
            double mvy = cos*vy + sin*vx;
            double mvl = Math.sqrt(mvx*mvx + mvy*mvy);
            mvx = ringAtom.getX()+desiredLength*(mvx/mvl);
            mvy = ringAtom.getY()+desiredLength*(mvy/mvl);
            
            t.setTranslation(mvx-ringAtom1.getX(), mvy-ringAtom1.getY(), 0.0);
            transformNonfixedFrag(t,ringId,startAtomPar,graph);
         
            //given internal angle to fix points as well
            desiredLength = graph.getDesiredLength(graph.getBond(idx2));
            angle = intAngPar[idxFixed][idx2];
            sin = Math.sin(angle);
            cos = Math.cos(angle);
            mvx = cos*vx - sin*vy;
            mvy = cos*vy + sin*vx;
            mvl = Math.sqrt(mvx*mvx + mvy*mvy);
            DPoint3 target = new DPoint3(
                                        ringAtom.getX()+desiredLength*(mvx/mvl),
                                        ringAtom.getY()+desiredLength*(mvy/mvl),
                                        0.0);

            t.setIdentity();
            // Read after the translation, so the rotation pivots on fragIdx1's new position. Only
            // the direction toward fragIdx2 is aligned, not its distance.
            DPoint3 p1 = ringAtom1.getLocation();
            DPoint3 p2 = graph.getAtom(fragIdx2).getLocation();
            double refAngle = p1.angle2D(target.x,target.y);
            double meyAngle = p1.angle2D(p2.x,p2.y);
            t.setRotation(0,0,1.0,refAngle-meyAngle);
            t.setRotationCenter(p1);
            transformNonfixedFrag(t,ringId,startAtomPar,graph);
        }
        else
        {
            if(Error==1)
            {
                System.err.println("Error in ringtransformation");
            }
        }
    }

    
    /**
     * Changes the internal angle preceding1-ref-changing by changeAngle,
     * spreads the change over the other neighbours of ref
     * and rotates the fixed atoms behind changing accordingly.
     */
    static void intangChange(int preceding1, 
                             int ref, 
                             int changing, 
                             MolAtom nodeToTransform,
                             double changeAngle, 
                             int[][] conntbl, 
                             BondTable bondTables, 
                             double[][] intAngPar, 
                             MoleculeGraph graph) 
    {
        int[] nb = conntbl[ref];
        int ps = bondTables.getBondIndex(preceding1,ref);
        int changingIndex = bondTables.getBondIndex(ref,changing);
        double oldAngle = intAngPar[ps][changingIndex];
        int nbL = nb.length;
        
        
        // Neighbours are visited in conntbl order, starting after preceding1 and wrapping around.
        // preceding1 must be in nb.
        int start = indexOf(nb,preceding1);
        
        for(int i=1; i<nbL; ++i)
        {
            int fromReference = nb[(start+i)%nbL];
            int fromIdx = bondTables.getBondIndex(ref,fromReference);
            
            double work;
            
            if(fromReference==changing)
            {
                work = convertToPos(intAngPar[ps][fromIdx]);
                // changing gets the full changeAngle, and every other neighbour gets
                // changeAngle/(nbL-1). Angles below π grow; the others shrink. Example: three
                // neighbours and π/10 move changing by π/10 and the other by π/20.
                work += (work < Math.PI ? changeAngle : -changeAngle);
            }
            else
            {
                work = convertToPos(intAngPar[ps][fromIdx]);
                work += (work < Math.PI ? changeAngle/(nbL-1) : -changeAngle/(nbL-1));
            }
            intAngPar[ps][fromIdx]  = work;
            // The table is kept antisymmetric.
            intAngPar[fromIdx][ps] = -work;
        }
        
        resolveIntAngFromReference(preceding1,ref,bondTables,nb,intAngPar);
        // Read after resolveIntAngFromReference, so the rotation uses the resolved angle change
        // rather than changeAngle itself.
        double newAngle = intAngPar[ps][changingIndex];
        
        CTransform3D t = new CTransform3D();
        t.setRotation(0,0,1,newAngle-oldAngle);
        t.setRotationCenter(nodeToTransform.getLocation());
        
        int size = graph.getAtomCount();
        BitSet set = new BitSet(size);
        
        // ref is marked so the walk from changing cannot pass through it, then cleared so ref
        // stays put. In a ring the walk can still reach ref's other neighbours the long way round.
        // Only atoms with Z 2.0 are moved.
        set.set(ref); 
        set.set(changing);
        
        recursiveSelectAtomToTransformation(changing,conntbl,set);
        set.clear(ref);
        
        for(int i=set.nextSetBit(0); i>=0; i=set.nextSetBit(i+1)) 
        {
            MolAtom atom = graph.getAtom(i);
            if(atom.getZ()==2.0)
            {
                atom.transform(t,false);
            }
        }
    }
    
    
    /**
     * Depth-first; the recursion depth grows with the longest chain reachable from atomIdx.
     */
    private static void recursiveSelectAtomToTransformation(int atomIdx, int[][] conntbl,BitSet set)
    {
        set.set(atomIdx);
        for(int i=conntbl[atomIdx].length-1; i>=0; --i)
        {
            int neighbour = conntbl[atomIdx][i];
            if(!set.get(neighbour))
            { 
                recursiveSelectAtomToTransformation(neighbour,conntbl,set);
            }
        }
    }
    
    
    
    /**
     * Not recursive. It sets Z to 1.0 on every atom of fragment idx that lacks 0x200, so they fail
     * the placed test; 0x200 atoms keep their Z.
     */
    private static void recursiveIntangSet(int idx, 
                                           MoleculeGraph graph,
                                           int[] startAtomPar, 
                                           int[] atompar)
    {
        int size = graph.getAtomCount();
        for(int i=0; i<size; ++i)
        {
            if((startAtomPar[i]&0xffff)==idx)
            {
                if((atompar[i]&0x200)==0)
                {
                    graph.getAtom(i).setZ(1.0);
                }
            }
        }
    }
    
    
    static void setCoordsFromIntangRecursively(int idx, 
                                               int fromIdx, 
                                               int fragId, 
                                               int[][] conntbl,
                                               BondTable bondTables, 
                                               double[][] intAngPar, 
                                               int[] startAtomPar,
                                               int[] atompar, 
                                               MoleculeGraph graph, 
                                               BitSet neighourSet,
                                               boolean all, 
                                               int logLevel) 
    {
        int fromAtoToAtom = bondTables.getBondIndex(idx,fromIdx);
        MolAtom atom = graph.getAtom(idx);
        int[] nb = conntbl[idx];
            
        // Recursion is bounded only by the fromIdx and Z 2.0 checks. A placed atom must therefore
        // have Z 2.0 before its neighbours are visited, or a ring would be walked forever. A
        // fragId below 0 accepts every fragment.
        for(int i=nb.length-1; i>=0; --i)
        {
            int nbIdx = nb[i];
            MolAtom atomNb = graph.getAtom(nbIdx);
                int nbFragId = startAtomPar[nbIdx]&0xffff;
            if(nbIdx!=fromIdx && atomNb.getZ()!=2.0 && (fragId<0 || nbFragId==fragId))
            {
                int fromAtomToNb = bondTables.getBondIndex(idx,nbIdx);
                MolBond bond = graph.getBond(fromAtomToNb);
                double internalAngle =  intAngPar[fromAtoToAtom][fromAtomToNb];
                
                int nFrgIdx = atompar[nbIdx];
                // The test is fragId>0, not >=0, so for fragment 0 or -1, bit-1 neighbours are
                // placed singly by setXY.
                if(fragId>0 && ((nFrgIdx)&1)!=0 )
                {
                    boolean hasMore = all || ((nFrgIdx)&0x8c)==0;
                    
                    if(logLevel>6)
                    {
                        System.err.println(" ringatom "+(nbIdx+1)+" all "+hasMore+"  "+(fromIdx+1)+"-"+(idx+1)+"-"+(nbIdx+1));
                    }
                    
                    attachRingsWithId(idx, fromIdx, nbIdx, fromAtoToAtom, fromAtomToNb, internalAngle, fragId, startAtomPar, hasMore, conntbl, bondTables, intAngPar, atompar, graph, neighourSet);
                    
                    if(logLevel>6)
                    {
                        System.err.println(" atom "+(nbIdx+1)+" fixed");
                    }
                }
                else
                {
                    if(neighourSet!=null)
                    {
                        neighourSet.set(nbIdx);
                    }
                    setXY(graph,graph.getAtom(fromIdx),atom,graph.getAtom(nbIdx),bond,internalAngle,true,logLevel);
                    
                    if(logLevel>6)
                    {
                        System.err.println(" atom "+(nbIdx+1)+" fixed recursive "+
                                (all || ((nFrgIdx)&0x8c)==0));
                    }
                    
                    // Bits 0x8c stop growth only when all is false. The recursive call passes
                    // true, so the stop applies just to direct neighbours of the starting atom.
                    if(all || ((nFrgIdx)&0x8c)==0)
                    {
                        setCoordsFromIntangRecursively(nbIdx,idx,fragId,conntbl,bondTables,intAngPar,startAtomPar,atompar,graph,neighourSet,true,logLevel);
                    }
                }
            }
        }
    }
    

    /** places the neighbours of idx that are not fixed yet */
    static void setCoordsForLigands(int idx, 
                                    /** one of the fixed neighbours*/
                                    int fromIdx, 
                                    int[][] conntbl, 
                                    BondTable bondTables,
                                    double[][] intAngPar, 
                                    int[] startAtomPar, 
                                    int[] atompar, 
                                    MoleculeGraph graph, 
                                    BitSet neighourSet,
                                    int logLevel) 
    {
        MolAtom atom = graph.getAtom(idx);
        int fromAtoToAtom = bondTables.getBondIndex(idx,fromIdx);
        int[] nb = conntbl[idx];
                
        for(int i=nb.length-1; i>=0; --i)
        {
            int nbIdx = nb[i];
            MolAtom atomNb = graph.getAtom(nbIdx);
            // No fragment filter and no recursion: every unplaced neighbour is placed and recorded
            // in neighourSet, including ring neighbours.
            if(atomNb.getZ()!=2.0)
            {
                int fromAtomToNb = bondTables.getBondIndex(idx,nbIdx);
                MolBond bond = graph.getBond(fromAtomToNb);
                double internalAngle =  intAngPar[fromAtoToAtom][fromAtomToNb];
                int nFrgIdx = atompar[nbIdx];
                
                if(neighourSet!=null)
                {
                    neighourSet.set(nbIdx);
                }
                
                if((nFrgIdx&1)!=0)
                {
                    int rId = startAtomPar[nbIdx]&0xffff;
                    
                    // The ring neighbour is attached with its own fragment id and hasMore false.
                    attachRingsWithId(idx, fromIdx, nbIdx, fromAtoToAtom, fromAtomToNb, internalAngle, 
                                      rId, startAtomPar, false, conntbl, bondTables, intAngPar, atompar, graph, neighourSet);
                    
                    if(logLevel>6)
                    {
                        System.err.println(" ring with id "+rId+" fixed ");
                    }
                }
                else
                {
                    setXY(graph,graph.getAtom(fromIdx),atom,graph.getAtom(nbIdx),bond,internalAngle,true,logLevel);
                    if(logLevel>6)
                    {
                        System.err.println(" atom "+(nbIdx+1)+" fixed ");
                    }
                }
            }
        }
    }
    
    
    /** 
     * sets the new coordinates for the nonfixed parts attached to atomIdx
     */
    static void setCoordinatesForLigands(int atomIdx, 
                                         int fromAtom, 
                                         BitSet ligandAtoms, 
                                         BitSet ligandBonds, 
                                         int[] startAtomPartition, 
                                         int[][] connectionTable, 
                                              BondTable bondTables, 
                                              double[][] intAngPar, 
                                              int[] atompar, 
                                              MoleculeGraph graph, 
                                              int logLevel) 
    {
        int fragId = startAtomPartition[atomIdx]&0xffff;
        if(logLevel>6)
        {
            System.err.println("setCoordinatesForLigands "+(atomIdx+1)+" Fragment set "+fragId);
        }

        int atomPAr = atompar[atomIdx];
        int[] nb = connectionTable[atomIdx];            
        int nbL = nb.length;
        
        // If the ring still has unplaced atoms, setFragmentTo is called with 2.0 for the whole
        // fragment instead of growing it atom by atom.
        if((atomPAr&1)!=0 && hasNonfixedRingAtom(atomIdx,fragId,nb,atompar,startAtomPartition,graph))
        {
            setFragmentTo(2.0,fragId,startAtomPartition,atompar,graph,ligandAtoms);                            
            if(logLevel>6)
            {
                System.err.println("atom "+(atomIdx+1)+" Fragment set "+fragId);
            }
        }
        else
        {
            // all is false, so growth stops at direct neighbours carrying any of bits 0x8c.
            setCoordsFromIntangRecursively(atomIdx,fromAtom,fragId,connectionTable,bondTables,intAngPar,startAtomPartition,atompar,graph,ligandAtoms,false,logLevel);
        }
        
        setCoordsForLigands(atomIdx,fromAtom,connectionTable,bondTables,intAngPar,startAtomPartition,atompar,graph,ligandAtoms,logLevel);
        if(ligandBonds!=null)
        {
            // atomIdx is added so that bonds from it into the ligand are included, then removed
            // again. ligandAtoms must be non-null whenever ligandBonds is.
            ligandAtoms.set(atomIdx);
            generateBondSetFromAtomSet(ligandAtoms,ligandBonds,graph,connectionTable,bondTables);
            ligandAtoms.clear(atomIdx);
        }
    }

    private static void generateBondSetFromAtomSet(BitSet ligandAtoms, 
                                              BitSet ligandBonds, 
                                              MoleculeGraph graph, 
                                              int[][] connectionTable, 
                                              BondTable bondTables) 
    {
        // Each bond is reached from both ends; setting its bit twice is harmless.
        for(int i=ligandAtoms.nextSetBit(0); i>=0; i=ligandAtoms.nextSetBit(i+1)) 
        {
            int[] nb = connectionTable[i];
            for(int j=0; j<nb.length; ++j)
            {
                int jj = nb[j];
                if(ligandAtoms.get(jj))
                {
                    ligandBonds.set(bondTables.getBondIndex(i,jj));
                }
            }
        }
    }
    
}
