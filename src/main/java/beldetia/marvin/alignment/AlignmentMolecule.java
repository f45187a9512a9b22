/*
 * Holds one molecule's alignment nodes, its bond table and optional distance ranges, and moves the
 * nodes as a rigid body for an optimizer. initVariables snapshots coordinates and, when enabled,
 * creates a translation and an Euler-rotation degree of freedom that share the center pivot. Each
 * degree of freedom reads and writes its own slots of a shared variable vector and adds gradient
 * terms only for interactions that cross into another molecule. The object serializes its nodes,
 * ranges and bonds with toData/create, which is also how clone copies it, and it rebuilds Molecule
 * objects from the nodes for output and coloring.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class AlignmentMolecule implements Serializable {
    
    /**
     * Code here treats indices 0 to getAtomCount()-1 as real atoms; for a GaussianSum, the last
     * getMulticenterNodeCount() nodes are multicenter nodes and any nodes in between are other
     * Gaussians.
     */
    NodeList nodes;
    /**
     * Parallel min/max arrays filled by setDistanceData; toString pairs them by index, so maxs
     * must be at least as long as mins.
     */
    double[] mins, maxs;//distancerangehoz.
    /**
     * Atom indices follow the atom order of the Molecule given to extractBondInfo; getMoleculeOrig
     * needs this filled before it builds a molecule.
     */
    Bond[] bonds;
    /**
     * Copies of real-atom coordinates taken in initVariables, used by resetToOriginalCoordinates;
     * being transient, they are empty after deserialization.
     */
    transient double[][] crdOrig;
    
    transient int molID;
    /**
     * Snapshot of every node's coordinates, not only atoms, swapped with the live ones by
     * crdSafeRefresh/crdMolRefresh; null while translate/rotate is disabled.
     */
    transient double[][] crdSafe; 
    transient StatusMol status;
    /**
     * Non-null only after initVariables(true); setEnableTranslateAndRotate relies on that to
     * refuse enabling later.
     */
    transient DegreeOfFeedom translate;
    transient DegreeOfFeedom rotate;
    /**
     * Rotation pivot and, through DFTrans, the translation variable itself; centerActual holds the
     * last centroid computed by centerDistance.
     */
    transient double[] center;
    transient double[] centerActual;
    transient Iterator<DegreeOfFeedom> dfIterator;
    /**
     * Shared cursor for dfIterator: 0 yields translate, 1 yields rotate, 2 is exhausted.
     */
    transient int iteratorPos=0;
    
    /**
     * Cached Molecule: set by setMolecule, built lazily by getMoleculeOrig, replaced by
     * getAlignedMolecule.
     */
    private transient Molecule storeOnly;
    
    transient Node[] shapeNodes;
    transient boolean enableTranslateAndRotate=false;

    
    AlignmentMolecule(NodeList nodes) {
        this.nodes=nodes;
    }

    /**
     * Pushes the id into every node, because initVariables later reads molID back from node 0 and
     * the degrees of freedom compare node ids to it.
     */
    void setMolID(int n) {
        molID=n;
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).setMolID(n);
        }
    }
    /**
     * 
     * @param enableTranslateAndRotate if true DF generated and crdSafe used
     */
    public void initVariables(boolean enableTranslateAndRotate){
        // Taken from the first node, so nodes must not be empty when this is called.
        molID = nodes.get(0).getMolID();
        status= new StatusMol(molID);
        status.setStatus(64);
        // Only real atoms are snapshotted; Gaussian and multicenter nodes get no original copy.
        crdOrig = new double[getAtomCount()][];
        for (int i = 0; i < crdOrig.length; i++) {
            // Copied so that later moves of the live array do not change the snapshot.
            crdOrig[i] = MolGeom.arrayCopy( nodes.get(i).getCrd());
        }
        shapeNodes=nodes.getShapeNodes();
        
        this.enableTranslateAndRotate=enableTranslateAndRotate;
        if (enableTranslateAndRotate) {
            center = new double[3];
            centerActual = new double[3];
            // Fresh objects keep position -1 until setPosition assigns their slots in the variable
            // vector.
            translate = new DFTrans();
            rotate = new DFEuler();
            crdSafe=new double[nodes.size()][3];
            for (int i = 0; i < nodes.size(); i++) {
                double[] crd = nodes.get(i).getCrd();
                crdSafe[i][0] = crd[0];
                crdSafe[i][1] = crd[1];
                crdSafe[i][2] = crd[2];
            }
        }
        else{
            // Nulling these makes a later setEnableTranslateAndRotate(true) throw, and makes
            // addMolCenters skip its markers.
            center=null;
            centerActual=null;
            translate=null;
            rotate=null;
            crdSafe=null;
            status.info="Translate&Rotate disabled ";
        }
    }

    public AlignmentProperties.ColoringScheme getColoringScheme(){
        return nodes.color.getScheme();
    }
    
    public NodeColor getColors() {
        return nodes.color;
    }

    Node[] getShapeNodes() {
        return this.shapeNodes;
    }
              

    /**
     * Only the atom count is checked; the given molecule then serves as the base for
     * getMoleculeOrig instead of one built from the nodes.
     */
    void setMolecule(Molecule mol) throws AlignmentException {
        if (mol.getAtomCount() != getAtomCount()) {
            throw new AlignmentException("Atomcount mismatch " + mol.getAtomCount() + " " + getAtomCount());
        }

        this.storeOnly = mol;
    }

    /**
     * One bond as atom positions plus the bond type value taken from MolBond.getType().
     */
    static class Bond implements Serializable{
        int atom1,atom2,type;

        public Bond(int atom1, int atom2, int type) {
            this.atom1 = atom1;
            this.atom2 = atom2;
            this.type = type;
        }
        
    }

    
    /**
     * indexOf turns bond endpoints into atom positions, so the molecule's atom order must match
     * the node order; for example a type 2 bond between its first and fourth atoms becomes Bond(0,
     * 3, 2).
     */
    void extractBondInfo(Molecule mol) throws AlignmentException {
        if (mol.getAtomCount() != getAtomCount()) {
            throw new AlignmentException("Atomcount mismatch " + mol.getAtomCount() + " " + getAtomCount());
        }
        
        bonds=new Bond[mol.getBondCount()];
        for (int i = 0; i < mol.getBondCount(); i++) {
            int a1=mol.indexOf(mol.getBond(i).getAtom1());
            int a2=mol.indexOf(mol.getBond(i).getAtom2());
            bonds[i]=new Bond(a1, a2, mol.getBond(i).getType());
        }
        
    }
    
    /**
     * Deserializes a copy. Transient fields come back as null, 0 or false, so initVariables must
     * run before optimizing. Both read failures are rethrown wrapped in
     * UnsupportedOperationException only after the stream is closed.
     */
    public static AlignmentMolecule create(byte[] data) {
        ObjectInputStream getter = null;
        ClassNotFoundException exception = null;
        IOException ioe = null;
        AlignmentMolecule am = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            getter = new ObjectInputStream(bais);
            am = (AlignmentMolecule) getter.readObject();
        } catch (ClassNotFoundException cnfe) {
            exception = cnfe;
        } catch (IOException ioee) {
            ioe = ioee;
        } finally {
            try {
                if (getter!=null) {
                    getter.close();
                }//if
            } catch (IOException ex) {
                ex.printStackTrace();
                // A failure while closing prints the trace and ends the JVM through
                // System.exit(0).
                System.exit(0);
            }//catch            
            if (exception != null) {
                throw new UnsupportedOperationException(exception);
            }
            if (ioe != null) {
                throw new UnsupportedOperationException(ioe);
            }
        }//finally
        return am;
    }

    @Override
    public AlignmentMolecule clone() {
        byte[] data = toData();
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return create(copy);
    }
    
    /**
     * Serializes this object graph, including nodes, mins, maxs and bonds but none of the
     * transient fields.
     */
    public byte[] toData(){
        ByteArrayOutputStream baos = null;
        ObjectOutput out = null;        
        IOException ioe = null;
        try {
            baos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(baos);
            out.writeObject(this);            
        } catch (IOException ioee) {
            ioe = ioee;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }//if
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(0);
            }//catch            
            if (ioe != null) {
                throw new UnsupportedOperationException(ioe);
            }
        }//finally
        // Read only after the finally block, because closing the ObjectOutputStream flushes its
        // buffered bytes into baos.
        return baos.toByteArray();
    }

    void setDistanceData(double[] mins,double[] maxs) {
        this.mins=mins;
        this.maxs=maxs;
    }

    /**
     * Returns null when no ranges were set; otherwise the ranges are paired with the currently
     * selected nodes.
     */
    DistanceRangeStore distanceRangeStore() throws AlignmentException{
        if (mins==null) return null;
        return new DistanceRangeStore(this.mins,this.maxs,nodes.color,nodes.getSelectedNodes());
    }

    /**
     * The iterator keeps no state of its own and shares iteratorPos, so only one pass can run at a
     * time; call updateIterator to restart. hasNext is false throughout while translate/rotate is
     * disabled.
     */
    void createDFIterator() {
        dfIterator=new Iterator<DegreeOfFeedom>(){
            
            @Override
            public boolean hasNext() {
                return isEnableTranslateAndRotate() && iteratorPos<2;
            }
            
            @Override
            public DegreeOfFeedom next() {
                if (iteratorPos==0) {//translate
                    iteratorPos++;
                    return translate;
                }
                    if (iteratorPos==1) {//rotate
                        iteratorPos++;
                        return rotate;
                    }
                throw new UnsupportedOperationException();
            }
            
            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }
    
    /**
     * Adds all translation terms first, then all rotation terms; each writes only to its own slots
     * at getPosition(), so grad must already be sized to cover them. When disabled, grad is
     * returned untouched.
     */
    double[] gradient(double[] grad,Vector<? extends AlignmentConstraint> constraints){
        if (isEnableTranslateAndRotate()) {
            for (AlignmentConstraint interaction : constraints) {
                grad = translate.gradient(grad, interaction);
            }
            for (AlignmentConstraint interaction : constraints) {
                grad = rotate.gradient(grad, interaction);
            }
        }
        return grad;
    }
    
    /**
     * Translation runs first, moving the nodes and setting center; the rotation then pivots about
     * that new center, so swapping the calls would rotate about a stale point.
     */
    void setVariables(double[] x) {
        if (isEnableTranslateAndRotate()) {
            translate.setVariable(x);
            rotate.setVariable(x);
        }
    }
    /**
     * Records the variable values without moving any coordinates.
     */
    void setVariableValueOnly(double[] x){
        if (isEnableTranslateAndRotate()) {
            translate.setVariableValueOnly(x);
            rotate.setVariableValueOnly(x);
        }
    }

    double[] getVariables(double[] x) {
        if (isEnableTranslateAndRotate()) {
            x = translate.getVariable(x);
            x = rotate.getVariable(x);
        }
        return x;
    }
        
    Iterator<DegreeOfFeedom> getDfIterator() {
        return dfIterator;
    }

    DegreeOfFeedom getRotate() {
        return rotate;
    }

    DegreeOfFeedom getTranslate() {
        return translate;
    }

    void updateIterator() {
        iteratorPos=0;
    }        

    
    void updateGaussianProducts(){
        if (nodes instanceof GaussianSum) {
            ((GaussianSum)nodes).updateGaussianProducts();
        }
    }
    void updateRingCenters(){
        if (nodes instanceof GaussianSum) {
            ((GaussianSum)nodes).updateRingCenters();
        }
    }
    
    /**
     * Returns the GaussianSum integral, or 0.0 when the nodes are not a GaussianSum.
     */
    public double getVolume(){
        if (nodes instanceof GaussianSum) {
            return ((GaussianSum) nodes).integral();
        }
        return 0.0;
    }
    
    void addModelNode(double[] coord,PotentialFunction function,int atomcount){
        throw new UnsupportedOperationException("atomcount?");
    }

    
    public int getAtomCount() {
        return nodes.getRealAtomCount();
        
    }

    /**
     * Checkpoints the live coordinates of all nodes into crdSafe; does nothing when disabled.
     */
    public void crdSafeRefresh() {
        if (isEnableTranslateAndRotate()) {
            for (int i = 0; i < nodes.size(); i++) {
                double[] crd = nodes.get(i).getCrd();
                crdSafe[i][0] = crd[0];
                crdSafe[i][1] = crd[1];
                crdSafe[i][2] = crd[2];
            }
        }
    }

    /**
     * Restores the checkpoint and then recomputes center, which must follow the restored
     * coordinates because DFTrans uses it as its variable and DFEuler as its pivot.
     */
    public void crdMolRefresh() {
        if (isEnableTranslateAndRotate()) {
            for (int i = 0; i < nodes.size(); i++) {
                double[] crd = nodes.get(i).getCrd();
                crd[0] = crdSafe[i][0];
                crd[1] = crdSafe[i][1];
                crd[2] = crdSafe[i][2];
            }
            calcMyCenter();
        }
    }

    /**
     * Recomputes the centroid and returns its distance from the center variable; the result is 0
     * when disabled.
     */
    double centerDistance() {
        if (isEnableTranslateAndRotate()) {
            centerActual = calcCenter(centerActual);
            return Math.sqrt(MolGeom.getDistSq(center, centerActual));
        }
        return 0.0f;
    }

    void calcMyCenter() {
        if (isEnableTranslateAndRotate()) {
            center = calcCenter(center);
        }
    }

    /**
     * Averages the nodes flagged as centering members and writes the result into ret; members at
     * (0,0,0) and (2,4,0) give (1,2,0). Throws if no node is flagged, which also avoids dividing
     * by zero.
     */
    double[] calcCenter(double[] ret) {
        ret[0] = 0.0f;
        ret[1] = 0.0f;
        ret[2] = 0.0f;
        int count = 0;
        for (int j = 0; j < nodes.size(); j++) {
            if (nodes.get(j).isCenteringMembers()) {
                double[] coord = nodes.get(j).getCrd();
                ret[0] += coord[0];
                ret[1] += coord[1];
                ret[2] += coord[2];
                count++;
            }
        }
        if (count == 0) {
            throw new UnsupportedOperationException("No atom selected for center");
        }
        ret[0] /= count;
        ret[1] /= count;
        ret[2] /= count;
        return ret;
    }

    /**
     * With the DFTrans and DFEuler created by initVariables, this is 3 + 3 = 6.
     */
    int getDFCount() {
        if (isEnableTranslateAndRotate()) {
            return translate.getLength() + rotate.getLength();
        }
        return 0;
    }

    
    int[] getTypesAsArray() {
        //molecule ordered
        int[] ret = new int[getAtomCount()];
        for (int i = 0; i < ret.length; i++) {
            // Only real atoms carry a molecule-ordered type here, so any other node in the atom
            // range throws.
            if (!nodes.get(i).isRealAtom()) {
                throw new UnsupportedOperationException("not real atom!");
            }
            ret[i] = nodes.get(i).getType();
        }
        return ret;
    }

    int getMolID() {
        return molID;
    }

    public int getNodeCount() {
        return nodes.size();
    }
    
    /**
     * Example: a GaussianSum of 20 nodes with 12 atoms and 3 multicenter nodes has 5 other
     * Gaussians. Both flags give 12 + 5 + 3 = 20; multicenter alone gives 15.
     */
    int getAtomCountInReturnedMol(boolean getGaussians,boolean multicenter){
        int e_mcn=0;
        int e_gaussians=0;
        if (nodes instanceof GaussianSum) {
            GaussianSum gs=(GaussianSum) nodes;
            if (multicenter) {
                e_mcn=gs.getMulticenterNodeCount();
            }
            if (getGaussians) {
                e_gaussians=gs.size()-gs.getRealAtomCount()-gs.getMulticenterNodeCount();
            }
        }
        return getAtomCount() + e_gaussians  + e_mcn;
    }

    /**
     * Plain real atoms map to their first atom sequence. Other nodes are searched from the first
     * non-atom index using equals. With original false, the index moves into the layout of atoms
     * followed by ring centers; in the 20/12/3 example, node 18 maps to 18 - 5 = 13. An unmatched
     * node yields -1 before that shift.
     */
    int getAtomSeqInReturnedMol(Node selected, boolean original) {
        if (selected.isRealAtom() && !(selected instanceof MultiCenterGaussian)) {
            return selected.getFirstAtomSeq();
        }
        if (!(nodes instanceof GaussianSum)) {
            throw new UnsupportedOperationException();
        }
        GaussianSum gs = (GaussianSum) nodes;
        int ret = -1;
        for (int j = gs.getRealAtomCount(); j < gs.size(); j++) {
            if (gs.get(j).equals(selected)) {
                ret = j ;
                break;
            }
        }
        if (!original) {
            ret -= (gs.size() - gs.getRealAtomCount() - gs.getMulticenterNodeCount());
        }
        return ret;
    }

    
    /**
     * Returns the molecule with the current coordinates.
     * @return
     */
    
    Molecule getAlignedMolecule() {
        // Puts the current coordinates onto the cached or newly built base molecule and keeps the
        // result as the new cache.
        storeOnly=MolGeom.putCoordinates(getMoleculeOrig(), getMolCrd());
        return storeOnly;
    }

    boolean isRigidMol() {
        return status.isRigidMol();
    }

    boolean isRigidPath() {
        return status.isRigidPath();
    }
    
    boolean isRigid(){
        // True if the status reports either kind of rigidity.
        return isRigidMol() || isRigidPath();
    }

    /**
     * Restores only real atoms from crdOrig, so initVariables must have run; Gaussian nodes keep
     * their current positions.
     */
    void resetToOriginalCoordinates() {
        for (int i = 0; i < getAtomCount(); i++) {
            double[] crd = nodes.get(i).getCrd();
            MolGeom.arrayCopy(crdOrig[i], crd);
        }
    }

    StatusMol getStatus() {
        return status;
    }

    /**
     * Gives the arrays returned by getCrd, which other methods here write into to move nodes.
     */
    public double[][] getMolCrd() {
        double[][] structure=new double[getAtomCount()][];
        for (int j = 0; j < structure.length; j++) {
            structure[j]=nodes.get(j).getCrd();
        }
        return structure;
    }
 
    /**
     * copy needs one 3-element row per node, including non-atom nodes.
     */
    void copyAllCrd(double[][] copy) {
        if (copy.length!=nodes.size()) throw new UnsupportedOperationException();
        for (int i = 0; i < nodes.size(); i++) {
            double[] crd = nodes.get(i).getCrd();
            crd[0]=copy[i][0];
            crd[1]=copy[i][1];
            crd[2]=copy[i][2];
        }
    }

    /**
     * Built once from the node types and the coordinates at that moment, then cached, so later
     * calls ignore newer coordinates. Throws if a non-atom node lies in the atom range.
     */
    Molecule getMoleculeOrig() {
        if (storeOnly==null) {
            storeOnly=new Molecule();
            storeOnly.setDim(3);
            int atomcount=nodes.size();
            if (nodes instanceof GaussianSum) {
                atomcount=((GaussianSum)nodes).getRealAtomCount();
            }
            for (int i = 0; i < atomcount; i++) {
                Node node = nodes.get(i);
                MolAtom a;
                if (node.isRealAtom()) {
                    a = new MolAtom(node.getOriginalAtomType(),node.getCrd()[0],node.getCrd()[1],node.getCrd()[2]);
                } else {
                    throw new UnsupportedOperationException();
                }
                storeOnly.add(a);
            }
            // Bond endpoints are looked up by index in the atoms just added, which relies on the
            // bonds and nodes sharing one atom order.
            for (int i = 0; i < bonds.length; i++) {
                MolBond mb = new MolBond(storeOnly.getAtom(bonds[i].atom1), storeOnly.getAtom(bonds[i].atom2), bonds[i].type);
                storeOnly.add(mb);
            }                    
        }
        return storeOnly;
    }


    /**
     * Appends one atom per multicenter node at its current position and returns the same molecule
     * that was passed in.
     */
    Molecule addRingCenterNodes(Molecule mol) {
        if (!(nodes instanceof GaussianSum)) return mol;
        GaussianSum gs=(GaussianSum) nodes;
            
            for (int i = gs.size()-gs.getMulticenterNodeCount(); i < gs.size(); i++) {
                MultiCenterGaussian g = (MultiCenterGaussian) gs.get(i);                    
                int type=g.getOriginalAtomType();
                // Ring centers get fixed element numbers, the ones the inline comments name, so
                // aliphatic and aromatic centers show up as distinct atoms.
                if (NodeColor.isAliphaticRingCenter(g.getType())) {
                    type=74;//W
                }
                if (NodeColor.isAromaticRingCenter(g.getType())) {
                    type=42;//Mo                
                }
                MolAtom ma= new MolAtom(type);
                ma.setXYZ(g.getCrd()[0],g.getCrd()[1],g.getCrd()[2]);                    
                mol.add(ma);
                
            }
            return mol;

        }
        

    /**
     * Works on a clone, so the cached molecule is left unchanged; atom set 1 is blue for
     * everything and set 2 yellow for selected nodes. The nodes are assumed to be a GaussianSum.
     */
    Molecule getSelectedAtomsColored() {
        Molecule mol = getMoleculeOrig().cloneMolecule();
        addRingCenterNodes(mol);
        GaussianSum gs=(GaussianSum) nodes;
        
        MDocument mdoc = new MDocument(mol);
        mdoc.setAtomSetColorMode(1, 1);
        mdoc.setAtomSetRGB(1, Color.BLUE.getRGB());
        mdoc.setAtomSetColorMode(2, 1);
        mdoc.setAtomSetRGB(2, Color.YELLOW.getRGB());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setSetSeq(1);//blue
        }
        for (int i = 0; i < gs.getRealAtomCount(); i++) {
            Node node=gs.get(i);
            MolAtom ma=mol.getAtom(i);
            // Each label is the node index followed by its type label from the node coloring.
            String label = "" + i + nodes.color.typeLabel(node.getType());
            ma.setExtraLabel( label);
            if (node.isSelected()) {
                ma.setSetSeq(2);//yellow
            }            
        }
        
        int att=gs.size()-gs.getMulticenterNodeCount();
        for (int i = att; i < gs.size(); i++) {
            Node node=gs.get(i);
            // Multicenter node att+k sits at atom realAtomCount+k, the order in which
            // addRingCenterNodes appended them.
            MolAtom ma=mol.getAtom(i-att+gs.getRealAtomCount());
            ma.setExtraLabel(""+i+nodes.color.typeLabel(node.getType()));
            if (node.isSelected()) {
                ma.setSetSeq(2);//yellow
            }            
        }

        return mol;
    }


    /**
     * Adds two atoms of element 1 as markers for the pivot and the last computed centroid; skipped
     * when translate/rotate is disabled.
     */
    Molecule addMolCenters(Molecule mol) {
        if (center==null) return mol;
        MolAtom ma = new MolAtom(1);
        ma.setXYZ(center[0], center[1], center[2]);
        mol.add(ma);
        ma.setExtraLabel("centerSupposed");

        MolAtom ma2 = new MolAtom(1);
        ma2.setXYZ(centerActual[0], centerActual[1], centerActual[2]);
        mol.add(ma2);
        ma2.setExtraLabel("centerActual");
        return mol;
    }


    Molecule addGaussProducts(Molecule mol) {
        // Each node after the atoms is assumed to be a MolecularGaussianProduct; it is refreshed,
        // then represented by an O atom for an odd member count or an N atom for an even one.
        for (int i = getAtomCount(); i < nodes.size(); i++) {
            MolecularGaussianProduct pr = (MolecularGaussianProduct) nodes.get(i);
            pr.update();
            int j=8;//alap Element.O
            if (pr.getMemberCount()%2==0) j=7;//Element.N
            mol.add(new MolAtom(j));
        }
        return mol;
    }

    /**
     * Covers every node, unlike getMolCrd, which covers only the atoms.
     */
    double[][] getAllCrd() {
        double[][] ret= new double[getNodeCount()][];
        for (int i = 0; i < ret.length; i++) {
            ret[i]=nodes.get(i).getCrd();
        }
        return ret;
    }

    public void setAssigned(int originalObjectIndex,boolean state) {
        nodes.setAssigned(originalObjectIndex, state);
    }

    public boolean isAssigned(int originalObjectIndex) {
        return nodes.isAssigned(originalObjectIndex);
    }    
    
    public void clearAssigned() {
        nodes.clearAssigned();
    }
    
    @Override
    public String toString() {
        String str;

        str = "molID: " + molID + "\n";
        str = str + "Nodes:\n";
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            str = str + i + " " + node.toString() + "\n";
        }

        if (mins != null) {
            str = str + "Distance ranges on selected nodes:\n";
            for (int i = 0; i < mins.length; i++) {
                str = str + mins[i] + " " + maxs[i] + "\n";
            }
        }

        return str;
    }

    Node getAtom(int pos) {
        // Throws only when the node is not a real atom and its first atom sequence also differs
        // from pos.
        if (!nodes.get(pos).isRealAtom() && nodes.get(pos).getFirstAtomSeq() != pos) {
            throw new UnsupportedOperationException();
        }
        return nodes.get(pos);
    }

    public boolean isEnableTranslateAndRotate() {
        return enableTranslateAndRotate;
    }

    public void setEnableTranslateAndRotate(boolean enableTranslateAndRotate) throws AlignmentException {
        // Disabling is always allowed; enabling needs the objects created by initVariables(true).
        if (translate != null && rotate != null || !enableTranslateAndRotate) {
            this.enableTranslateAndRotate = enableTranslateAndRotate;
            return;
        }
        throw new AlignmentException("translate and rotate was not enabled at initVariables");
    }

    /**
     * Uses the aligned coordinates with ring centers appended. Set 2 is yellow for all atoms and
     * set 3 red for selected nodes, located through getAtomSeqInReturnedMol with original false so
     * the indices match that layout.
     */
    public Molecule showSelectedNodes() {
        Molecule mol = getAlignedMolecule().cloneMolecule();
        addRingCenterNodes(mol);
        MDocument mdoc = new MDocument(mol);
        mdoc.setAtomSetColorMode(2, 1);
        mdoc.setAtomSetRGB(2, Color.YELLOW.getRGB());
        mdoc.setAtomSetColorMode(3, 1);
        mdoc.setAtomSetRGB(3, Color.RED.getRGB());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setSetSeq(2);//yellow
        }
        Node[] selected = nodes.getSelectedNodes();
        for (int i = 0; i < selected.length; i++) {
            Node node = selected[i];
            int seq = getAtomSeqInReturnedMol(node, false);
            mol.getAtom(seq).setSetSeq(3);//red
            mol.getAtom(seq).setExtraLabel("" + seq + "_" + nodes.color.typeLabel(node.getType()));
        }
        return mol;
    }

    /**
     * Rotation with four quaternion parameters (u, v, w, s) about center.
     */
    class DFQuaternion extends DF3My {

        Quaternion q = new Quaternion();
        double[] rotatedCoord = new double[3];
        double[] centered1 = new double[3];
        double[] centered2 = new double[3];
        double[] diff = new double[3];

        DFQuaternion(){

        }
        
        @Override
        public int getLength() {
            return 4;
        }

        public double[] gradient(double[] grad, Interaction interaction) {
            Node node1 = interaction.getNode1();
            Node node2 = interaction.getNode2();
            
            //intramol is rigid and interaction between two eqmol is independent
            if ((node1.getMolID() == molID || node2.getMolID() == molID) && !(node1.getMolID() == molID && node2.getMolID() == molID)) {
            } else {
                return grad;
            }

            final double der = interaction.derivateDividedByDist();
            if (der == 0f) {
                return grad;
            }
            double[] cnode1 = node1.getCrd();
            double[] cnode2 = node2.getCrd();
            // After the swap, cnode1 is always this molecule's node.
            if (node1.getMolID() != molID) {
                cnode1 = node2.getCrd();
                cnode2 = node1.getCrd();
            }
            //center rotátion
            MolGeom.minusVec( cnode1, center,centered1);
            MolGeom.minusVec( cnode2, center,centered2);
                
            // Compares the partner with this node rotated about center by the current quaternion.
            rotatedCoord = q.rotate(centered1);
            MolGeom.minusVec( rotatedCoord, centered2,diff);

            q.createGradientMatrixU();
            double[] xyz=q.dXYZdparam(centered1);
            // Chain rule for one parameter: derivative-over-distance times the dot of the
            // coordinate derivative with the difference vector; the same pattern repeats for v, w
            // and s.
            grad[getPosition()] += der * (xyz[0] * diff[0] + xyz[1] * diff[1] + xyz[2] * diff[2]);
            q.createGradientMatrixV();
            xyz=q.dXYZdparam(centered1);
            grad[getPosition() + 1] += der * (xyz[0] * diff[0] + xyz[1] * diff[1] + xyz[2] * diff[2]);
            q.createGradientMatrixW();
            xyz=q.dXYZdparam(centered1);
            grad[getPosition() + 2] += der * (xyz[0] * diff[0] + xyz[1] * diff[1] + xyz[2] * diff[2]);
            q.createGradientMatrixS();
            xyz=q.dXYZdparam(centered1);
            grad[getPosition() + 3] += der * (xyz[0] * diff[0] + xyz[1] * diff[1] + xyz[2] * diff[2]);

            return grad;
        }

        public double[] getVariable(double[] ret) {
            ret[getPosition()] = q.u;
            ret[getPosition() + 1] = q.v;
            ret[getPosition() + 2] = q.w;
            ret[getPosition() + 3] = q.s;
            return ret;
        }

        /**
         * Stores the parameters first, then applies the rotation to every node relative to center.
         */
        public void setVariable(double[] x) {
            setVariableValueOnly(x);
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                double[] crd = node.getCrd();
                MolGeom.minusVec(crd,center,centered1);
                q.rotate(centered1);
                MolGeom.plusVec(centered1,center,crd);
            }            
        }

        public void setVariableValueOnly(double[] x) {
            // Normalization precedes building the matrix, so the matrix is built from the
            // normalized quaternion.
            q.setParams(x[getPosition()], x[getPosition() + 1], x[getPosition() + 2], x[getPosition() + 3]);
            q.updateNorm();
            q.updateRotationMatrix();
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean isSmallStep(double[] x) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Rotation by three angles about center, applied as an increment from the last stored angles.
     */
    class DFEuler extends DF3My {

        private RotationByAngles rot;
        private double valueX=0f,valueY=0f,valueZ=0f;
        private double[] ubc=new double[3];
        private double[] vab=new double[3];
        private double[] ubcXvab=new double[3];
        private double[] eVec=new double[3];
        
        

        public DFEuler() {
            rot = new EulerRotate();
        }

        public double[] gradient(double[] grad, Interaction interaction) {
            Node node1 = interaction.getNode1();
            Node node2 = interaction.getNode2();
            
            //intramol is rigid and interaction between two eqmol is independent
            if ((node1.getMolID() == molID || node2.getMolID() == molID) && !(node1.getMolID() == molID && node2.getMolID() == molID)) {
            } else {
                return grad;
            }

            final double der = interaction.derivateDividedByDist();
            if (der == 0f) {
                return grad;
            }
            double[] cnode1 = node1.getCrd();
            double[] cnode2 = node2.getCrd();
            if (node1.getMolID() != molID) {
                cnode1 = node2.getCrd();
                cnode2 = node1.getCrd();
            }
            // eVec points from the partner to this molecule's node, and vab from the pivot to this
            // node.
            MolGeom.minusVec(cnode1, cnode2,eVec);
            MolGeom.minusVec(cnode1, center,vab);
                
            // For a unit axis e, the rotated point moves along e × vab; with axis x and vab =
            // (0,1,0) that is (0,0,1). Its dot with eVec, times der, gives this angle's term.
            ubc[0]=1f; ubc[1]=0f; ubc[2]=0f;
            MolGeom.getVector3D( ubc, vab,ubcXvab);
            grad[getPosition()]     += der * MolGeom.dot3D(eVec, ubcXvab);
            
            ubc[0]=0f; ubc[1]=1f; ubc[2]=0f;
            MolGeom.getVector3D( ubc, vab,ubcXvab);
            grad[getPosition() + 1] += der * MolGeom.dot3D( eVec, ubcXvab);
            
            ubc[0]=0f; ubc[1]=0f; ubc[2]=1f;
            MolGeom.getVector3D( ubc, vab,ubcXvab);
            grad[getPosition() + 2] += der * MolGeom.dot3D( eVec, ubcXvab);

            return grad;

        }

        public double[] getVariable(double[] ret) {
            ret[getPosition()] = valueX;
            ret[getPosition() + 1] = valueY;
            ret[getPosition() + 2] = valueZ;
            return ret;
        }

        /**
         * @param x
         */
        public void setVariable(double[] x) {
            // The rotation uses the change from the stored angles, not the absolute angles, so the
            // stored values must reflect the current pose.
            double dihx=MolGeom.dihedralDifference(x[getPosition()], valueX);
            double dihy=MolGeom.dihedralDifference(x[getPosition()+1], valueY);
            double dihz=MolGeom.dihedralDifference(x[getPosition()+2], valueZ);
            rot.setEulerXYZ(dihx, dihy, dihz);
            
            for (int i = 0; i < nodes.size(); i++) {
                double[] coords = nodes.get(i).getCrd();
                coords[0]-=center[0];
                coords[1]-=center[1];
                coords[2]-=center[2];
                double[] rotatedCoord = rot.rotate(coords);
                rotatedCoord[0]+=center[0];
                rotatedCoord[1]+=center[1];
                rotatedCoord[2]+=center[2];
            }
            // Angles are stored only after rotating, because the differences above need the old
            // values.
            setVariableValueOnly(x);
        }

        /**
         * @param x
         */
        public void setVariableValueOnly(double[] x) {
            valueX=x[getPosition()];
            valueY=x[getPosition() + 1];
            valueZ=x[getPosition() + 2];
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean isSmallStep(double[] x) {
            // Half a degree expressed in radians.
            final double smallStep = 0.5 * Math.PI / 180;
            final boolean ret = MolGeom.dihedralDifference(x[getPosition()], valueX) < smallStep
                    && MolGeom.dihedralDifference(x[getPosition() + 1], valueY) < smallStep
                    && MolGeom.dihedralDifference(x[getPosition() + 2], valueZ) < smallStep;
            return ret;
        }
    }

    class DFTrans extends DF3My {


        /**
         * Translation whose three variables are the center coordinates themselves.
         */
        DFTrans(){
            
        }
        
        public double[] gradient(double[] grad, Interaction interaction) {
            Node node1 = interaction.getNode1();
            Node node2 = interaction.getNode2();
            if ((node1.getMolID() == molID || node2.getMolID() == molID) && !(node1.getMolID() == molID && node2.getMolID() == molID)) {
            } else {
                return grad;
            }

            final double der = interaction.derivateDividedByDist();
            if (der == 0f) {
                return grad;
            }
            double[] crd1 = node1.getCrd();
            double[] crd2 = node2.getCrd();
            if (node1.getMolID() != molID) {
                crd1 = node2.getCrd();
                crd2 = node1.getCrd();
            }

            // The gradient of a distance-based term with respect to a shift of this molecule is
            // der times (this node - partner).
            grad[getPosition()] += der * (crd1[0] - crd2[0]);
            grad[getPosition() + 1] += der * (crd1[1] - crd2[1]);
            grad[getPosition() + 2] += der * (crd1[2] - crd2[2]);

            return grad;
        }

        public double[] getVariable(double[] ret) {
            ret[getPosition()] = center[0];
            ret[getPosition() + 1] = center[1];
            ret[getPosition() + 2] = center[2];
            return ret;
        }

        /**
         * @param x
         */
        public void setVariable(double[] x) {
            // Every node moves by the new value minus the current center; center (1,0,0) with x =
            // (1.5,0,-1) shifts each node by (0.5,0,-1).
            final double diffx = x[getPosition()] - center[0];
            final double diffy = x[getPosition() + 1] - center[1];
            final double diffz = x[getPosition() + 2] - center[2];
            for (int i = 0; i < nodes.size(); i++) {
                final double[] crd = nodes.get(i).getCrd();
                crd[0] += diffx;
                crd[1] += diffy;
                crd[2] += diffz;
            }

            // Runs after the shift, since the shift is computed from the old center.
            setVariableValueOnly(x);
        }

        public void setVariableValueOnly(double[] x) {
            center[0] = x[getPosition()];
            center[1] = x[getPosition() + 1];
            center[2] = x[getPosition() + 2];
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean isSmallStep(double[] x) {
            final double small = 0.05;
            boolean ret = (center[0] - x[getPosition()] < small)
                    && (center[1] - x[getPosition() + 1] < small)
                    && (center[2] - x[getPosition() + 2] < small);
            return ret;

        }
    }

    /**
     * Shared base for three-slot degrees of freedom. The slots run from pos to pos+getLength()-1
     * in the variable vector, and pos stays -1 until setPosition is called.
     */
    abstract class DF3My implements DegreeOfFeedom {

        private int pos = -1;

        public void setPosition(int p) {
            pos = p;
        }

        public int getPosition() {
            return pos;
        }

        public int getLength() {
            return 3;
        }

        /**
         * Reports the enclosing molecule's id.
         */
        public int getMolID() {
            return molID;
        }
    }
    
}
