/*
 * Carries out atom-level editing commands that arrive through callback: deleting an atom, growing
 * a new bond from an atom, and adding an R-group attachment point. The "init" call must come
 * first, because every other mode reads the editor stored then. Deleting and branching run while
 * holding the molecule's lock. A branch either becomes a two-atom flying fragment that follows the
 * pointer, or is added to the molecule at once and then placed by branch3D in 3D or detAngles in
 * 2D before the change is historized. chain computes a zigzag position for extending a terminal
 * atom, and branch3D relies on chooseBestCombination and sumDistanceSquare to choose the candidate
 * positions that lie farthest from the rest of the molecule.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.sketch.GroupUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.MolJoin;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.math.discrete.CombinationIterator;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

public class AtomActions implements CallbackIface {

    /**
     * Editor set by the "init" mode and left null until then.
     */
    private MolEditor medit = null;

    @Override
    public Object callback(String mode, Object arg) {
        // A null mode throws NullPointerException because equals is called on it. Unknown modes
        // fall through and return null. "remove" returns TRUE, and "branch" returns 0 or 1 boxed
        // as an Integer.
        if (mode.equals("init")) {
            medit = (MolEditor)arg;
        } else if (mode.equals("remove")) {
            removeAtom((MolAtom)arg);
            return Boolean.TRUE;
        } else if (mode.equals("branch")) {
            return new Integer(branch((MolAtom)arg));
        } else if (mode.equals("rAttachmentBranch")) {
            addRgroupAttachment((MolAtom)arg);
        }
        return null;
    }

    /**
     * The reaction component that holds the atom is looked up before deletion, while the atom can
     * still report it. After deletion the component's ID is fetched again from the component
     * itself, and the component is split only if it still belongs to the reaction.
     */
    private void removeAtom(MolAtom atom) {
        MDocument doc = medit.getDocument();
        Molecule mol = medit.getMol();
        synchronized (mol.getLock()) {
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            Molecule component = null;
            long component_id = -1;
            if (rxn != null && (component_id = rxn.getComponentID(atom)) != -1) {
                component = rxn.getComponent(component_id);
            }
            ((MDocument)medit.getSelectionDocument()).getMainMoleculeGraph().removeAtom(atom);
            doc.removeAtom(atom);
            if (component != null) {
                component_id = rxn.getComponentID(component);
                if (component_id != -1) {
                    rxn.splitDisconnectedComponent(component_id);
                }
            }
            medit.restoreNonReactionIfPossible();
            // Once the editor is empty, the view transform is reset to identity.
            if (medit.isEmpty()) {
                medit.setIdentityTransform();
            }
        }
    }
    
    /**
     * Returns 1 when an atom was added directly or when endBondOrChainDrawing reports success, and
     * 0 when the atom is not branchable or nothing was ended.
     */
    private int branch(MolAtom atom) {
        final Molecule mol = medit.getMol();
        final Molecule piece = medit.getPiece(); // null means C
        synchronized (mol.getLock()) {
            int lc = atom.getBondCount();
            if (!medit.isBranchable(atom))
                return 0;
            boolean branch = false;
            double dx = 0.0, dy = 0.0, dz = 0.0;
            // Minimum length of a direction vector. Below it the vector is treated as zero and is
            // not normalized.
            double bad2 = 0.0154;
            MolAtom chat = null;
            // Element used only to compute the bond length: the atomic number of a single-atom
            // piece, otherwise 6.
            int pieceAtomic = (piece != null && piece.isAtom()) ? piece.getAtom(0).getAtno() : 6;
            double bondlen = MolBond.desiredLength(atom.getAtno(), pieceAtomic, 1, medit.getMolDim());
            boolean addchain = false;
            // A chain extension is considered only for a terminal atom with exactly one bond, and
            // only when the piece is a bond.
            if (lc == 1) {
                int atno = atom.getAtno();
                int type = atom.getBond(0).getType();
                if (piece != null && (piece.isBond())) {
                    int t = piece.getBond(0).getType();
                    // Types 6, 5 and 0 fold to 1, and type 7 folds to 2, on both sides. The chain
                    // is added when the product is 1 or 2. For example, an existing type 1 with a
                    // piece of type 2 gives 2, so a chain is added. Two type-2 bonds add a chain
                    // only when the atom's atomic number is outside the listed set.
                    type = type == 6 || type == 5 || type == 0 ? 1 : type == 7 ? 2 : type;
                    t = t == 6 || t == 5 || t == 0 ? 1 : t == 7 ? 2 : t;
                    addchain = t > 0 && (type * t == 1 || type * t == 2 || type == t && t == 2 && atno != 6 && atno != 14 && atno != 32 && atno != 50 && atno != 82);
                }
            }
            if (addchain) {
                chat = chain(atom);
                branch = true;
            } else if (lc == 0) {
                dx = bondlen;
                branch = true;
            } else if (lc == 1) {
                for (int j = 0; j < lc; j++) {
                    MolAtom molAtom = atom.getLigand(j);
                    dx += molAtom.getX();
                    dy += molAtom.getY();
                    dz += molAtom.getZ();
                }
                dx = dx / (double)lc - atom.getX();
                dy = dy / (double)lc - atom.getY();
                dz = dz / (double)lc - atom.getZ();
                double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (r >= bad2) {
                    // The negative scale both reverses the vector and sets its length to bondlen.
                    // A neighbour at relative (1,0,0) gives r=1, so dx becomes -bondlen.
                    r = -bondlen / r;
                    dx *= r;
                    dy *= r;
                    dz *= r;
                    branch = true;
                }
            }
            if (branch) {
                // A type-0 copy of the clicked atom, used to anchor the flying bond.
                MolAtom chat2 = new MolAtom(0, atom.getX(), atom.getY(), atom.getZ());
                if (chat == null) {
                    if (piece == null || !piece.isAtom()) {
                        chat = new MolAtom(0, chat2.getX() + dx, chat2.getY() + dy, chat2.getZ() + dz);
                    } else {
                        chat = (MolAtom)piece.getAtom(0).clone();
                        chat.setXYZ(chat2.getX() + dx, chat2.getY() + dy, chat2.getZ() + dz);
                    }
                }
                MolBond last = medit.getLastBond(chat2, chat);
                // If the proposed bond lies on top of an existing bond, its free end is turned by
                // 2π/3 using GroupUtil.getNextDirection. Only x and y are updated.
                MolBond bond = findNearestBond(medit.getMol().getBondArray(), last);
                Molecule mol2 = new Molecule(null, last);
                mol2.add(chat2);
                mol2.add(chat);
                if (bond != null) {
                    float[] next = GroupUtil.getNextDirection(chat2.getLocation(), chat.getLocation(), 1, 1, 2.0 * Math.PI / 3.0);
                    chat.setX(next[0]);
                    chat.setY(next[1]);
                }
                // The two-atom fragment becomes the current fragment, and the pointer start is set
                // to its free end, so later pointer moves drag that end.
                medit.flyingBondMol = (MoleculeGraph)mol2.clone();
                medit.setCurfrag(new MDocument(mol2));
                medit.setPointerPos0(chat.getLocation());
            } else {
                // Direct-add path. coordsTransformed records whether branch3D positioned the new
                // atom; when it did not, detAngles places the atom in 2D.
                boolean coordsTransformed = false;
                if (piece == null || !piece.isAtom()) {
                    chat = new MolAtom(6);
                } else {
                    chat = (MolAtom)piece.getAtom(0).clone();
                }
                chat.setXYZ(atom.getX() + dx, atom.getY() + dy, atom.getZ() + dz);
                MolBond last = medit.getLastBond(atom, chat);
                if (mol.getDim() == 3 || medit.isTransform3D()) {
                    coordsTransformed = branch3D(mol, atom, chat, bondlen);
                }
                mol.add(chat);
                mol.add(last);
                // Any bond type other than 0 clears the molecule's "anyBondsFromCoords" property.
                if(last.getType()!=0){
                    mol.setProperty("anyBondsFromCoords", null);
                }
                
                chat.valenceCheck();
                atom.valenceCheck();
                if (!coordsTransformed) {
                    detAngles(atom);
                }
                // Clears the current fragment, the join and bond-drawing mode so that no flying
                // bond is left, then records the change with historize.
                medit.clearCurfrag();
                medit.setCurfragJoin(null);
                medit.bondrawMode = false;
                if (medit.isTransform3D()) {
                    mol.setDim(3);
                }
                medit.historize();
                return 1;
            }
        }
        // Reached only after the flying-fragment path.
        if (medit.endBondOrChainDrawing())
            return 1;
        else
            return 0;
    }
    
    
    /**
     * Returns the first bond whose two endpoints each lie within 0.01 of the new bond's endpoints,
     * in either order, and returns null otherwise. For example, a new bond (0,0)-(1.54,0) matches
     * an existing bond (1.54,0)-(0,0) through the second test.
     */
    private static MolBond findNearestBond(MolBond[] bnds, MolBond myNewBond) {
        DPoint3 p1 = myNewBond.getAtom1().getLocation();
        DPoint3 p2 = myNewBond.getAtom2().getLocation();
        for (int i = 0; i < bnds.length; i++) {
            if (p1.distance(bnds[i].getAtom1().getLocation()) < 0.01 && p2.distance(bnds[i].getAtom2().getLocation()) < 0.01) {
                return bnds[i];
            }
            if (p1.distance(bnds[i].getAtom2().getLocation()) < 0.01 && p2.distance(bnds[i].getAtom1().getLocation()) < 0.01) {
                return bnds[i];
            }
        }
        return null;
    }
        
        
    
    
    /**
     * Terminal neighbours of bondTo (atoms whose only bond goes to it) are removed for a while.
     * The AtomBranchCoords module is then asked for leaves plus genCount candidate points, and the
     * leaves plus one points spread farthest from the molecule are chosen. The leaves are put back
     * along the chosen directions with their old lengths, and branchAtom is placed along the last
     * chosen direction. If a candidate coincides with bondTo, the leaves are re-added unmoved and
     * false is returned.
     */
    private static boolean branch3D(Molecule mol, MolAtom bondTo, MolAtom branchAtom, double bondLength) {
        // Read before the leaves are removed. genCount is at least 1, so there is always room for
        // the new branch: with 2 implicit H and 1 leaf, 3 candidates are requested and 2 are
        // chosen.
        int numHydrogens = bondTo.getImplicitHcount();
        //Remove substituents with less than 2 bonds
        int leaves = 0;
        for (int i = 0; i < bondTo.getBondCount(); i++) 
            if (bondTo.getLigand(i).getBondCount() == 1) 
                leaves++;
        int[] leafBondFlags = new int[leaves];
        MolAtom[] leafAtoms = new MolAtom[leaves];
        double[] leafBondLengths = new double[leaves];
        // The first pass only counts leaves to size the arrays; this second pass fills them.
        leaves = 0;
        for (int i = 0; i < bondTo.getBondCount(); i++) {
            MolBond bond = bondTo.getBond(i);
            MolAtom atom = bond.getOtherAtom(bondTo);
            if (atom.getBondCount() == 1) {
                leafBondFlags[leaves] = bond.getFlags();
                leafAtoms[leaves] = atom;
                leafBondLengths[leaves] = bond.getLength();
                leaves++;
            }
        }
        // Leaves are removed so they do not enter the distance sums and can be moved freely. They
        // are re-added below with new bonds that reuse the saved flags.
        for (int i = 0; i < leafAtoms.length; i++) 
            mol.removeAtom(leafAtoms[i]);
        
        //Get all possible substituent positions
        CallbackIface conf3d = (CallbackIface)MarvinModule.load("AtomBranchCoords", null);
        int genCount = numHydrogens > 0 ? numHydrogens : 1;
        DPoint3[] pos = (DPoint3[])((DPoint3[])conf3d.callback("branch3d", new Object[] { bondTo, new Double(1.0), new Integer(leafAtoms.length + genCount) }));
        
        //Check if there is a linear position available
        boolean linear = false;
        DPoint3 sourcePos = bondTo.getLocation();
        for (int i = 0; i < pos.length && !linear; i++) {
            if (pos[i].equals(sourcePos)) 
                linear = true;
        }
        
        //Choose best combination
        pos = chooseBestCombination(mol, pos, leafAtoms.length + 1);
        for (int i = 0; i < leafAtoms.length; i++) {
            if (!linear) {
                //Set position
                DPoint3 p2 = pos[i];
                double leafLength = leafBondLengths[i];
                double dx = p2.x - sourcePos.x;
                double dy = p2.y - sourcePos.y;
                double dz = p2.z - sourcePos.z;
                // Places the leaf at sourcePos + (p2 - sourcePos) × its saved bond length.
                leafAtoms[i].setXYZ(sourcePos.x + dx * leafLength, sourcePos.y + dy * leafLength, sourcePos.z + dz * leafLength);
            }
            mol.add(leafAtoms[i]);
            mol.add(new MolBond(bondTo, leafAtoms[i], leafBondFlags[i]));
        }
        if (linear) 
            return false;
        // The entry after the leaves' entries is left for the new atom.
        DPoint3 p2 = pos[leafAtoms.length];
        double dx = p2.x - sourcePos.x;
        double dy = p2.y - sourcePos.y;
        double dz = p2.z - sourcePos.z;
        branchAtom.setXYZ(sourcePos.x + dx * bondLength, sourcePos.y + dy * bondLength, sourcePos.z + dz * bondLength);
        return true;
    }
    
    /**
     * Tries every combination of chooseN indexes out of pos.length and keeps the one with the
     * largest summed squared distance to the molecule. For example, 4 candidates choosing 2 gives
     * 6 combinations. The first chooseN positions are the starting answer, and because the test is
     * strict, the earliest of tied combinations wins.
     */
    private static DPoint3[] chooseBestCombination(Molecule mol, DPoint3[] pos, int chooseN) {
        
        int genCount = pos.length;
        DPoint3[] points = new DPoint3[chooseN];
        DPoint3[] bestPos = new DPoint3[chooseN];
        for (int i = 0; i < chooseN; i++) 
            bestPos[i] = pos[i];

        double dist2Max = -1;

        CombinationIterator ci = new CombinationIterator(genCount, chooseN);
        int counter = 0;
        while (ci.hasNext()) {
            int[] indexes = (int[])ci.next();
            for (int j = 0; j < points.length; j++) 
                points[j] = pos[indexes[j]];
            double dist2 = sumDistanceSquare(mol, points);
            if (dist2 > dist2Max) {
                // Copied because points is overwritten on every iteration.
                System.arraycopy(points, 0, bestPos, 0, chooseN);
                dist2Max = dist2;
            }
            counter++;
        }
        return bestPos;
    }
    
    /**
     * Adds the CleanUtil squared-distance sum of each point against the molecule's graph union.
     */
    private static double sumDistanceSquare(Molecule mol, DPoint3[] points) {
        MoleculeGraph graphUnion = mol.getGraphUnion();
        double result = 0.0;
        for (int i = 0; i < points.length; i++) {
            result += CleanUtil.sumDistanceSquare(graphUnion, points[i]);
        }
        return result;
    }

    /**
     * Places the next atom when extending a terminal atom. sinbb is sin 60°, and the offset is
     * 0.5×bondlen along the last bond plus bondlen×sin 60° sideways, which gives a 120° bond
     * angle.
     */
    private MolAtom chain(MolAtom atom) {
        Molecule piece = medit.getPiece();
        double bad2 = 0.0154;
        MolBond bond = atom.getBond(0);
        MolAtom ligand = bond.getOtherAtom(atom);
        MolBond bond2 = ligand.getBond(0);
        int lc = ligand.getBondCount();
        double dx = atom.getX() - ligand.getX();
        double dy = atom.getY() - ligand.getY();
        double dz = atom.getZ() - ligand.getZ();
        double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double sinbb = Math.sqrt(0.75);
        int pieceAtomic = (piece != null && piece.isAtom()) ? piece.getAtom(0).getAtno() : 6;
        double dr;
        double sx;
        double sy;
        double sz;
        double s;
        double bondlen = MolBond.desiredLength(atom.getAtno(), pieceAtomic, 1, medit.getMolDim());
        if (lc > 1) {
            // bond2 must be a bond of the ligand other than the one to atom.
            if (bond2 == bond) {
                bond2 = ligand.getBond(1);
            }
            // s is the previous bond's direction relative to the last bond. Keeping its
            // perpendicular part makes the new atom continue a zigzag: with C1 (0,0), C2 (1,1) and
            // C3 (2,0), s normalizes to (1,1)/√2, so C4 goes up and right.
            MolAtom cchat1 = bond2.getOtherAtom(ligand);
            sx = ligand.getX() - cchat1.getX() - dx;
            sy = ligand.getY() - cchat1.getY() - dy;
            sz = ligand.getZ() - cchat1.getZ() - dz;
            double ux = dx / r;
            double uy = dy / r;
            double uz = dz / r;
            // keep only the part perpendicular to the last bond
            double sl = ux * sx + uy * sy + uz * sz;
            sx -= ux * sl;
            sy -= uy * sl;
            sz -= uz * sl;
            s = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // When the previous bond is nearly collinear with the last one, s falls back to u
            // turned by 90° in the xy plane.
            if (s < bad2) {
                sx = -uy;
                sy = ux;
                sz = 0.0;
            } else {
                sx /= s;
                sy /= s;
                sz /= s;
            }
            dr = 0.5*bondlen;
            double sinbbc = bondlen * sinbb;
            dx = dr * ux + sx * sinbbc;
            dy = dr * uy + sy * sinbbc;
            dz = dr * uz + sz * sinbbc;
        } else {
            // With no earlier bond to follow, the direction is turned by -60° in xy. For a bond
            // along +x, dx is 0.5×bondlen and dy is -0.866×bondlen.
            sx = dx / r;
            sy = dy / r;
            sz = dz / r;
            dr = 0.5*bondlen;
            double sinbbc = bondlen * sinbb;
            dx = dr * sx + sinbbc * sy;
            dy = -sinbbc * sx + dr * sy;
            dz = bondlen * sz;
        }
        MolAtom chat;
        if (piece == null || !piece.isAtom()) {
            chat = new MolAtom(0, atom.getX() + dx, atom.getY() + dy, atom.getZ() + dz);
        } else {
            chat = (MolAtom)piece.getAtom(0).clone();
            chat.setXYZ(atom.getX() + dx, atom.getY() + dy, atom.getZ() + dz);
        }
        return chat;
    }

    /**
     * Determines the best direction for the new bond.
     */
    private void detAngles(MolAtom begatom) {
        // The ligand and bond at index bi1[1].length are taken as the new atom and bond. The new
        // atom is put on the bisector of the chosen angular gap and keeps begatom's z.
        int[][] bi1 = DrawingUtil.bondIndices1(begatom);
        double[] bondAngles = DrawingUtil.bondAngles(begatom, bi1[1]);
        double[] angleDiffs = DrawingUtil.calcAngleDiffs(bondAngles, bi1[1], bi1[0].length > 0 ? bi1[0] : null);
        DrawingUtil.sortDiffs(angleDiffs, bondAngles, bi1[1], bi1[0].length > 0 ? bi1[0] : null);
        // By default the last sorted gap is used. When there are three bonds with regular gaps,
        // detDesBondIndex chooses instead, or index 0 is used if bi1[0] is empty.
        int topv = bi1[1].length - 1;
        if (bi1[1].length == 3 && DrawingUtil.regular(angleDiffs)) {
            topv = bi1[0].length > 0 ? DrawingUtil.detDesBondIndex(bondAngles, bi1[0]) : 0;
        }
        // For a gap of π starting at angle 0, mw is π/2.
        double mw = angleDiffs[topv] / 2.0 + bondAngles[topv];
        MolAtom chat = begatom.getLigand(bi1[1].length);
        double bondlen = MolBond.desiredLength(begatom.getAtno(), chat.getAtno(), 1, medit.getMolDim());
        chat.setXYZ(begatom.getX() + bondlen * Math.cos(mw), begatom.getY() + bondlen * Math.sin(mw), begatom.getZ());
        // fragment of the atom, its neighbours and the new bond, joined back into the molecule
        SelectionMolecule frag = new SelectionMolecule();
        frag.add(begatom);
        for (int i = 0; i < bi1[1].length; i++) {
            MolBond b = begatom.getBond(bi1[1][i]);
            MolAtom a = b.getOtherAtom(begatom);
            // Ligands with atomic number 137 are left out of the fragment.
            if (a.getAtno() != 137) {
                frag.add(a);
                frag.add(b);
            }
        }
        frag.add(chat);
        frag.add(begatom.getBond(bi1[1].length));
        Molecule mol = medit.getMol();
        // The stick and merge distances are scaled by 1.54 before the fragment is joined back with
        // mode 4.
        MolJoin join = new MolJoin(mol, frag, medit.getStickdst() * 1.54, medit.getMergedst() * 1.54, begatom, medit.getPainter().getRTransform());
        medit.join(join, new MSelectionDocument(frag), 4);
    }

    /**
     * adds a new attachment to a R-group node.
     */
    private static void addRgroupAttachment(MolAtom atom) {
        // Works only when MolJoin.canBeBound accepts the node. After the point is added, valence
        // is rechecked for the whole parent graph and the new ligand is moved to CleanUtil's best
        // position.
        if (MolJoin.canBeBound(atom)) { 
            //if maximal attachmentpoint label =66 then label will be 67
            MoleculeGraph mol = atom.getParent();
            MolAtom newAtom = atom.addRgroupAttachmentPoint(mol.getMaxRgroupAttachmentPointOrder() + 1, 1);
            mol.valenceCheck();
            CleanUtil.setBestLigandPosition(atom, newAtom);
        }
    }

}
