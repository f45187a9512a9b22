/*
 * Builds and evaluates a sum of Gaussian nodes that describes one molecule's shape. It has one
 * atomic Gaussian per atom, product Gaussians for groups of atoms that the graph-distance rules
 * allow, and multicenter nodes for ring centers and for same-typed neighbors of an atom.
 * createSimple fills the list through add, which multiplies each new atom with earlier nodes, then
 * sorts so that atoms come first at indices equal to their sequence numbers and products follow;
 * multicenter nodes are appended last. get, indexOf, isAssigned and the update loops depend on
 * that atoms, products, multicenter layout. initSelectionAndTypes sets selection flags and product
 * type scales before the typed overloads of integral and value are used.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ShortestPath;

import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

class GaussianSum extends NodeList<MolecularGaussian> {

    /**
     * Member count at which a node stops being multiplied: add skips any node that already holds
     * this many members, so products never exceed it (2 gives pairs only).
     */
    private int productLimit;
    /**
     * Null when the path limit is 1, which makes isAcceptable accept every candidate.
     */
    private Vector<int[]> acceptedAtomPairs;//contains int[2] vectors of atom sequence number defining graph distant and accepted atom pairs
    //parameters for volume calculation
    private float margin=2.0f; // with this far away from the given max or from the given min value
    /**
     * Grid spacing that volData uses along each axis.
     */
    private float bin=0.2f;//we calculate orthonormal
    /**
     * Number of atomic nodes; after sorting they occupy indices 0 to realAtomCount-1.
     */
    private int realAtomCount=0;
    /** the exponent of the pvdw radius formula */
    static final double EXPONENT=1./3.;
    static final double PREFACTOR=0.7884661817128036;
    static final double SCALE=Math.pow(0.6216789197047679,EXPONENT);
    /** the distinct node types of the sum, including the ring center types if present */
    private int[] differentTypes;
    /** the sphere exponent of the gaussians */
    static final double P=2.7;
    /**
     * Number of multicenter nodes at the end of sum; loops start at
     * sum.size()-multicenterNodeCount to reach them.
     */
    private int multicenterNodeCount=0;
    /**
     * When false, integral and value skip every MultiCenterGaussian, so ring centers and symmetric
     * groups contribute nothing.
     */
    private boolean ringNodeEnabled=false;

    /**
     * Maps each supported node type to createSimple arguments. FAST multiplies only pairs at
     * shortest-path distance below 2; FULL sets no path restriction and no member cap; 45 and 44
     * allow groups of up to 5 or 4 atoms within path distance below 4 and filter hydrogen pairs.
     * Any other type throws.
     */
    public static GaussianSum create(int molID, Molecule mol, double[][] crd, AlignmentProperties.NodeType nodeType, int[] atomOriginalTypes, NodeColor color, int maxRingSize) {
        if(nodeType==AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST){
            return GaussianSum.createSimple(molID,mol,crd,2,2,2.7,atomOriginalTypes,false, color, maxRingSize);
        }else if(nodeType==AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FULL){
            return GaussianSum.createSimple(molID,mol,crd,1,Integer.MAX_VALUE,2.7, atomOriginalTypes, false, color, maxRingSize);
        }else if(nodeType==AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_45){
            return GaussianSum.createSimple(molID,mol,crd,4,5,2.7, atomOriginalTypes, true, color, maxRingSize);
        }else if(nodeType==AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_44){
            return GaussianSum.createSimple(molID,mol,crd,4,4,2.7, atomOriginalTypes, true, color, maxRingSize);
        }
        else{
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Also recomputes the type list and product type scales, which throws
     * UnsupportedOperationException when the sum has no atoms yet.
     */
    public void setRingNodeEnabled(boolean ringNodeEnabled) {
        this.ringNodeEnabled = ringNodeEnabled;
        this.calcDifferentTypes();
    }

    public boolean isRingNodeEnabled() {
        return ringNodeEnabled;
    }

    /**
     * creates a list of AtomicGaussians defining an ordered intramolecular product system.
     * Gaussian products are calculated for subsets of atoms which connected with shortest ny graph distance no more then a given variable
     * @param coords, for example for atomic coordinates
     * @return all atomicgaussians and their all products in a given pathlength up to some item count which is a given varaible
     *         the AtomicGaussians must be ordered aggregated and sorted to apply search methods
     */
    public static GaussianSum createSimple(int molID /* for ranking and typing*/,
                                           Molecule mol,
                                           double[][] coords,
                                           int pathlimit /*intramolecular path length for gaussian products
                                           , defining how many atoms may be connected with shortest way */,
                                           int itemCount/*the maximum item count for gaussian products */,
                                           double sphereExponent/*alpha of the gaussians (exponent of the sphere function) */,
                                           int[] atomOriginalTypes,
                                           boolean excludeHydrogens,
                                           NodeColor color,
                                           int maxRingSize) {
        // Shortest paths over the bond graph decide which atom pairs may be multiplied; the
        // molecule is passed to acceptPairs only when hydrogens are excluded, which switches the
        // hydrogen filter on.
        ShortestPath sp=new ShortestPath();
        sp.calculate(mol);
        Molecule mol2ExcLude=null;
        if(excludeHydrogens){
            mol2ExcLude=mol;
        }
        Vector acceptedPairs=acceptPairs(mol.getAtomCount(),sp,pathlimit,mol2ExcLude);///accepted atoms are discreminated with their sequence number
        GaussianSum mgAggregator=new GaussianSum(itemCount, acceptedPairs, color);
        // When an original type array is given, it must have one entry per atom.
        if(atomOriginalTypes!= null && mol.getAtomCount() != atomOriginalTypes.length){
            throw new UnsupportedOperationException();
        }
        // Alpha of each atomic Gaussian is scale/r², with scale = (1.7671458676442586·p²)^(1/3);
        // for p = 2.7 this is about 2.344, so a radius of 1.5 gives A ≈ 2.344/2.25 ≈ 1.04.
        double scale=Math.pow(1.7671458676442586*sphereExponent*sphereExponent,EXPONENT);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            double pvdwRadius = PeriodicSystem.getVanDerWaalsRadius(mol.getAtom(i).getAtno());
            double gaussA=scale/(pvdwRadius*pvdwRadius);
            int originalAtomType = 0;
            if(atomOriginalTypes!= null ){
                originalAtomType = atomOriginalTypes[i];
            }
            AtomicGaussian atm=new AtomicGaussian(sphereExponent,
                                                    gaussA,
                                                    coords[i],
                                                    i /*atom seq. number used also for distance*/,
                                                    molID, originalAtomType, mol.getAtom(i).getAtno());
            atm.setVanDerWaalsRadius(pvdwRadius);
            // add multiplies the new atom with the earlier nodes it may pair with before appending
            // it, so products are created here, interleaved with atoms.
            mgAggregator.add(atm);
            // Keeps the volume grid margin above the largest radius seen.
            mgAggregator.updateMargin(pvdwRadius);
        }
        // Sorting moves all one-member atoms in front of the products and orders them by sequence
        // number, so atom i lands at index i; the ring and symmetric lookups below index sum by
        // atom number and rely on this.
        mgAggregator.sort();
        // Already equal to the atom count through add; it is set here before multicenter nodes are
        // appended behind the atoms and products.
        mgAggregator.realAtomCount = mol.getAtomCount();
        mgAggregator.multicenterNodeCount = 0;
        // Ring center nodes are only built when the ring size limit is above 2.
        if(maxRingSize > 2){
            mgAggregator.addRingCenterNodes(mol, maxRingSize);
        }
        mgAggregator.addSymmetricMulticenterNodes(mol);
        return mgAggregator;
    }

    public void initSelectionAndTypes(){
        // Selection runs first; calcDifferentTypes then derives the type list and each product's
        // type scales from the atom types.
        setSelectedNodes();
        calcDifferentTypes();
    }

    /**
     * Writes the atomic nodes as a 3D molecule to store.mrv. Bonds are copied by atom index, each
     * atom's original atom type is used as its atom number, and its type label becomes the extra
     * label. Only the first realAtomCount nodes are written, so products and multicenter nodes are
     * left out.
     */
    private void writeMol(Molecule mol){
        Molecule molt = new Molecule();
        molt.setDim(3);
        AlignmentMolecule.Bond bs[] = new AlignmentMolecule.Bond[mol.getBondCount()];
        for (int i = 0; i < mol.getBondCount(); i++) {
            int st = mol.indexOf(mol.getBond(i).getAtom1());
            int en = mol.indexOf(mol.getBond(i).getAtom2());
            bs[i] = new AlignmentMolecule.Bond(st, en, mol.getBond(i).getType());
        }
        int nodeCount = realAtomCount;
        for (int i = 0; i < nodeCount; i++) {
            Node n = sum.get(i);
            int ano = 1;
            if(i < realAtomCount){
                ano = n.getOriginalAtomType();
            } else{
                ano = n.getType();
                if(ano == -1){
                    ano = 2;
                }
                if(ano  > 130){
                    ano = 131;
                }
            }
            MolAtom at = new MolAtom(ano, n.getCrd()[0], n.getCrd()[1], n.getCrd()[2]);
            // Nodes with type -1 get no label.
            if(n.getType() != -1){
                at.setExtraLabel(color.typeLabel(n.getType()));
            }
            molt.add(at);
        }
        for(int i = 0; i < bs.length; i++){
            molt.add(new MolBond(molt.getAtom(bs[i].atom1), molt.getAtom(bs[i].atom2), bs[i].type));
        }
        MolGeom.writeMol(molt, "store.mrv");
    }

    /**
     * Adds one MultiCenterGaussian per aromatic ring and per aliphatic ring of size 3 up to
     * maxRingSize-1 (a limit of 6 gives sizes 3, 4 and 5). Each uses p = 2.7 and a fixed radius of
     * 1.41, so A ≈ 2.344/1.988 ≈ 1.18.
     */
    private void addRingCenterNodes(Molecule mol, int maxRingSize){
        double sphereExponent = 2.7;
        double scale=Math.pow(1.7671458676442586*sphereExponent*sphereExponent,EXPONENT);
        double pvdwRadius = 1.41;
        double gaussA = scale/(pvdwRadius*pvdwRadius);
        TopologyAnalyser ta = new TopologyAnalyser();
        ta.setLicenseEnvironment("3D Alignment");
        ta.setMolecule(mol, 1);
        int[][] aromaticSet = ta.aromaticRings();
        if(aromaticSet != null){
            for (int i = 0; i < aromaticSet.length; i++) {
                AtomicGaussian[] members = new AtomicGaussian[aromaticSet[i].length];
                for (int j = 0; j < members.length; j++) {
                    // Ring atom numbers index sum directly because sorting placed atom i at index
                    // i.
                    members[j]=(AtomicGaussian)get(aromaticSet[i][j]);
                }
                int type = Pharmacophore3D.AROMATIC_RINGCENTER;
                // The molecule ID comes from the first node; the last argument is the index this
                // node takes once appended.
                MultiCenterGaussian mcg=new MultiCenterGaussian(sum.get(0).getMolID(),
                                                                sphereExponent,
                                                                gaussA,
                                                                members,
                                                                type,
                                                                sum.size());
                mcg.setVanDerWaalsRadius(pvdwRadius);
                sum.add(mcg);
                multicenterNodeCount++;
            }
        }
        // The upper bound is exclusive, so rings of exactly maxRingSize atoms are not added.
        for (int i = 3; i < maxRingSize; i++) {
            int[][] aliphaticSet = ta.aliphaticRings(i);
            if(aliphaticSet != null){
                for (int j = 0; j < aliphaticSet.length; j++) {
                    AtomicGaussian[] members = new AtomicGaussian[aliphaticSet[j].length];
                    for (int k = 0; k < members.length; k++) {
                        members[k]=(AtomicGaussian)get(aliphaticSet[j][k]);
                    }
                    int type = Pharmacophore3D.ALIPHATIC_RINGCENTER;
                    MultiCenterGaussian mcg=new MultiCenterGaussian(sum.get(0).getMolID(),
                                                                    sphereExponent,
                                                                    gaussA,
                                                                    members,
                                                                    type,
                                                                    sum.size());
                    mcg.setVanDerWaalsRadius(pvdwRadius);
                    sum.add(mcg);
                    multicenterNodeCount++;
                }
            }

        }
    }

    /**
     * For each atom with at least two neighbors, counts the neighbor types after removing the
     * shape label, keeping only types the color selects. Each type seen at least twice becomes one
     * MultiCenterGaussian over those neighbors. For example, an atom bonded to two atoms of the
     * same selected type gets a two-member node grouping those two neighbors.
     */
    private void addSymmetricMulticenterNodes(Molecule mol){
        int[][] connectivity = mol.getCtab();
        for (int i = 0; i < realAtomCount; i++) {
            if(connectivity[i].length > 1){
                // maxCount only rises when a type is seen again, so it stays 0 until some type
                // repeats; a TypeCount starts at 1 for the first occurrence.
                int maxCount = 0;
                Vector typeCounts = new Vector();
                for (int j = 0; j < connectivity[i].length; j++) {
                    AtomicGaussian ag =(AtomicGaussian) sum.get(connectivity[i][j]);
                    int noSignType = color.withoutShapeLabel(ag.getType());
                    if(color.isSelected(noSignType)){
                        boolean exist = false;
                        for (int k = 0; k < typeCounts.size() && !exist; k++) {
                            TypeCount tc = (TypeCount)typeCounts.elementAt(k);
                            if( tc.type == noSignType ){
                                exist = true;
                                tc.count++;
                                if(maxCount < tc.count){
                                    maxCount = tc.count;
                                }
                            }
                        }
                        if(!exist){
                            typeCounts.add(new TypeCount(noSignType));
                        }
                    }
                }
                // Atoms whose selected neighbor types are all distinct get no node.
                if(maxCount > 1){
                    for (int j = 0; j < typeCounts.size(); j++) {
                        TypeCount tc = (TypeCount) typeCounts.elementAt(j);
                        if(tc.count > 1){
                            AtomicGaussian[] members = new AtomicGaussian[tc.count];
                            int count = 0;
                            double a = 0;
                            int type = 0;
                            int origType = 0;
                            double r = 0;
                            // A second pass collects the matching neighbors; A, type, original
                            // type and radius are copied from the last match, so the node takes
                            // its parameters from that neighbor.
                            for (int k = 0; k < connectivity[i].length; k++) {
                                AtomicGaussian ag =(AtomicGaussian) sum.get(connectivity[i][k]);
                                int noSignType = color.withoutShapeLabel(ag.getType());
                                if(noSignType == tc.type){
                                    members[count] = ag;
                                    count++;
                                    a = ag.getA();
                                    type = noSignType;
                                    origType = ag.getOriginalAtomType();
                                    r = ag.getVanDerWaalsRadius();
                                }
                            }
                            double sphereExponent = P;
                            MultiCenterGaussian mcg=new MultiCenterGaussian(sum.get(0).getMolID(), sphereExponent, a, members, type, sum.size());
                            mcg.setOriginalAtomType(origType);
                            mcg.setVanDerWaalsRadius(r);
                            sum.add(mcg);
                            multicenterNodeCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Atoms are selected when the color selects their type. Members of each multicenter node that
     * is not a ring center are then deselected, so a symmetric group takes the place of its
     * individual neighbor atoms in the selection; ring center members keep their flags.
     */
    private void setSelectedNodes(){
        for (int i = 0; i < realAtomCount; i++) {
            AtomicGaussian ag =(AtomicGaussian) sum.get(i);
            ag.setSelected( color.isSelected(ag.getType()) );
        }
        for (int i = sum.size()-multicenterNodeCount; i < sum.size(); i++) {
            MultiCenterGaussian mcg = (MultiCenterGaussian)sum.get(i);
            if(!color.isSameType(mcg.getType(), Pharmacophore3D.ALIPHATIC_RINGCENTER) && !color.isSameType(mcg.getType(), Pharmacophore3D.AROMATIC_RINGCENTER)){
                AtomicGaussian[] members = mcg.getMembers();
                for (int j = 0; j < members.length; j++) {
                    members[j].setSelected(false);
                }
            }
        }
    }

    /** changes alpha parameter of gaussians recursively, can be applied during volume optimization for merging large separate structures */
    public void bigSoft(boolean soft){
        // Delegates to every node, including products and multicenter nodes.
        for (int i=0; i < sum.size(); i++) {
            sum.elementAt(i).bigAndSoft(soft);
        }
    }

    public int getRealAtomCount(){
        return realAtomCount;
    }

    public int getMulticenterNodeCount(){
        return multicenterNodeCount;
    }

    /**
     * Looks for two pair products that share exactly one atom and appends the triple formed by
     * multiplying the second pair's other atom with the first pair. For {0,1} and {1,2} the shared
     * bit is 1 and the xor leaves {2}, so atom 2 is multiplied with {0,1}. The loop bound is fixed
     * before looping, so triples appended here are not revisited.
     */
    private void makeTripleCorrection(){
        int size=sum.size();
        BitSet subset1=new BitSet();
        BitSet subset2=new BitSet();
        for(int i=0;i<size-1;i++){//triples
            if(sum.get(i).getMemberCount()==2){
                for(int j=i+1;j<size;j++){
                    if(sum.get(i).getMemberCount()==2){
                        MolecularGaussianProduct mg1=(MolecularGaussianProduct)sum.get(i);
                        MolecularGaussianProduct mg2=(MolecularGaussianProduct)sum.get(j);
                        subset1.clear();
                        subset2.clear();
                        mg1.markAtoms(subset1);
                        mg2.markAtoms(subset2);
                        subset1.and(subset2);
                        if(subset1.cardinality()==1){
                            subset2.xor(subset1);
                            MolecularGaussianProduct mg3=MolecularGaussianProduct.create((AtomicGaussian)get(subset2),mg1);
                            if(mg3!=null){
                                sum.add(mg3);
                            }
                        }
                    }
                }
            }
        }
    }

    /** according to the first level members types, the colors are critical and only the first ones are combined */
    public int[] getDifferentTypes(){
        // Set by calcDifferentTypes; it stays null until initSelectionAndTypes or
        // setRingNodeEnabled runs.
        return differentTypes;
    }

    /** collects the distinct node types and sets the possible types and type scales of the gaussian products */
    private void calcDifferentTypes(){

        if(getRealAtomCount() == 0){
            throw new UnsupportedOperationException();
        }
        BitSet bs= new BitSet();
        for (int i = 0; i < getRealAtomCount(); i++) {
            // Marks the single types of every atom into the bit set, so each type appears once.
            color.markSingleTypes(bs,sum.get(i).getType());
        }
        boolean containsAliphaticMCG = false;
        boolean containsAromaticMCG = false;
        for (int i = sum.size()-multicenterNodeCount; i < sum.size(); i++) {
            MultiCenterGaussian mcg = (MultiCenterGaussian)sum.get(i);
            if(NodeColor.isAliphaticRingCenter(mcg.getType())){
                containsAliphaticMCG = true;
            }
            if(NodeColor.isAromaticRingCenter(mcg.getType())) {
                containsAromaticMCG = true;
            }
        }

        // Adds at most two extra slots, an aromatic and an aliphatic ring center type, placed
        // after the atom types in that order.
        int mcgAdd=0;
        if(containsAromaticMCG){
            mcgAdd++;
        }
        if(containsAliphaticMCG){
            mcgAdd++;
        }
        differentTypes=new int[bs.cardinality()+mcgAdd];
        int t=0;
        // Walking the bits in order puts the atom types in ascending order.
        for(int i =0;i<bs.length();i++){
            if(bs.get(i)){
                differentTypes[t++]=i;
            }
        }
        if(containsAromaticMCG){
            differentTypes[t++] = Pharmacophore3D.AROMATIC_RINGCENTER;
        }
        if(containsAliphaticMCG){
            differentTypes[t++] = Pharmacophore3D.ALIPHATIC_RINGCENTER;
        }
        // For each product node, the scale for type j is the fraction of its members whose type
        // matches. A three-atom product with two matching atoms gets 2/3; one with no match gets
        // 0.
        for (int i=0;i< sum.size();i++){
            MolecularGaussian g = (MolecularGaussian)sum.get(i);
            if(!(g instanceof MolecularGaussianProduct)){
                continue;
            }
            MolecularGaussianProduct mg=(MolecularGaussianProduct)g;
            double[] typeScales=new double[differentTypes.length];
            for (int j = 0; j < differentTypes.length; j++) {
                int nat_ok = 0;
                for (int k = 0; k < mg.members.length(); k++) {
                    if(mg.members.get(k)){
                        // Member bits are atom numbers and double as sum indices because the atoms
                        // are sorted to the front.
                        AtomicGaussian ag = (AtomicGaussian) sum.get(k);
                        // Every member must come from the same molecule as the product.
                        if(ag.getMolID()!=mg.getMolID() ){
                            throw new UnsupportedOperationException();
                        }
                        if(color.isSameType(ag.getType(),differentTypes[j])){
                            nat_ok++;
                        }
                    }
                }
                typeScales[j]=(double)nat_ok/mg.members.cardinality();
            }
            mg.setPossibleTypes(differentTypes);
            mg.setTypeScales(typeScales);
        }
    }

    /**
     * Accepts any pair without hydrogen. A pair containing a hydrogen is accepted only when the
     * other atom is the first entry in the hydrogen's connection table. When both atoms are
     * hydrogens, the second one is the one tested.
     */
    private static boolean acceptCriteriumHydrogen(Molecule m, int a1, int a2) {
        if (m.getAtom(a1).getAtno()!=1 && m.getAtom(a2).getAtno()!=1)
            return true;
        int atToExclude=-1;
        int atToInclude=-1;
        if (m.getAtom(a1).getAtno()==1) {
            atToExclude=a1;
            atToInclude=a2;
        }
        if (m.getAtom(a2).getAtno()==1) {
            atToExclude=a2;
            atToInclude=a1;
        }
        boolean accept=m.getCtab()[atToExclude][0]==atToInclude;
        return accept;
    }

    /**
     * Collects every pair i<j whose shortest path is below the limit and that passes the optional
     * hydrogen filter; each pair is stored once with the lower index first. A limit of 1 returns
     * null, which isAcceptable treats as no restriction.
     */
    private static Vector<int[]> acceptPairs(int siz, ShortestPath sp, int atoms, Molecule m) {
        if (atoms==1) return null;//no sum generate at all!
        Vector v=new Vector();
        for (int i = 0; i < siz - 1; i++) {
            for (int j = i + 1; j < siz; j++) {
                boolean accepted=true;
                if(m!=null){
                    accepted=acceptCriteriumHydrogen(m,i,j);
                }
                if(accepted){
                    if (sp.minDist(i, j) < atoms) {
                        v.add(new int[]{i, j});
                    }
                }
            }
        }
        return v;
    }

    /**
     * Starts with an empty node list; createSimple fills it.
     */
    private GaussianSum(int prodlimit, Vector<int[]> acceptedPairs, NodeColor color) {
        super(color);
        productLimit=prodlimit;
        acceptedAtomPairs=acceptedPairs;
        sum =new Vector<MolecularGaussian>();
    }

    public String toString() {
        String s = "";
        for (Iterator it = sum.iterator(); it.hasNext();) {
            MolecularGaussian mg = (MolecularGaussian) it.next();
            s += mg.toString() + "\n";
        }
        return s;
    }

    /**
     * Only raises the margin: a radius of 2.2 against a margin of 2.0 sets it to 2.3, while a
     * smaller radius leaves it unchanged.
     */
    public void updateMargin(double r){
        if(margin < r){
            margin = (float)(r + 0.1);
        }
    }

    /**
     * The product loop covers only nodes present before this call, so products created here are
     * not multiplied with the same atom again. With a product limit of 2, adding atom 2 after
     * atoms 0, 1 and product {0,1} tries only atoms 0 and 1, because {0,1} already has 2 members.
     */
    public void add(AtomicGaussian atomicGaussian) {
        if(margin < atomicGaussian.getA() ){
            margin = (float)(atomicGaussian.getA() + 0.1);
        }
        MolecularGaussian mg2;
        MolecularGaussianProduct mgp;
        int siz = sum.size();
        for (int i = 0; i < siz; i++) {
            mg2 = (MolecularGaussian) sum.get(i);
            if (mg2.getMemberCount() >= productLimit) {
                continue;
            }
            if (isAcceptable(atomicGaussian, mg2)) {
                mgp = MolecularGaussianProduct.create(atomicGaussian, mg2);
                // create may return null, in which case no product is stored.
                if (mgp != null) {
                    sum.add(mgp);
                }
            }
        }
        sum.add(atomicGaussian);
        // The atom is appended after its products, so sort must run before any index-based lookup.
        realAtomCount++;
    }

    public void sort() {
        Collections.sort(sum, new SumComparator());
    }

    /**
     * Orders by member count, then atoms by sequence number. Products of equal size compare as
     * equal and, because Collections.sort is stable, keep their creation order.
     */
    private static class SumComparator implements Comparator<MolecularGaussian> {

        public int compare(MolecularGaussian mg1, MolecularGaussian mg2) {
            if (mg1.getMemberCount() < mg2.getMemberCount()) {
                return -1;
            } else if (mg1.getMemberCount() > mg2.getMemberCount()) {
                return 1;
            } else {
                if(mg1.isRealAtom() && mg2.isRealAtom()){//nodes have natural sequences
                    int seq1 = mg1.getFirstAtomSeq();
                    int seq2 = mg2.getFirstAtomSeq();
                    if (seq1 < seq2) {
                        return -1;
                    } else if (seq1 > seq2) {
                        return 1;
                    }
                }
                return 0;
            }
        }
    }

    /**
     returns true if the new atomic gaussian can be multiplied with the given molecular gaussian,
     ie. each atom of the molecular gaussian forms an accepted pair with the new atom
     */
    private boolean isAcceptable(AtomicGaussian newAtomicGaussian, MolecularGaussian molecularGaussian) {
        if (acceptedAtomPairs==null)
            return true;
        // Walks the members of molecularGaussian through its atom iterator and counts those that
        // form an accepted pair with the new atom, checking both orders; acceptance needs every
        // member to match. For new atom 3 and product {0,1}, pairs [0,3] and [1,3] give 2, which
        // equals the member count. Each member scans the whole pair list.
        int seq1 = newAtomicGaussian.getFirstAtomSeq();
        int seq2 = molecularGaussian.getFirstAtomSeq();
        int atomCount = 0;
        while (seq2 != -1) {
            for (int i = 0; i < acceptedAtomPairs.size(); i++) {
                int[] a = acceptedAtomPairs.get(i);
                if ((a[0] == seq2) && (a[1] == seq1)) {
                    ++atomCount;
                }
                if ((a[1] == seq2) && (a[0] == seq1)) {
                    ++atomCount;
                }
            }
            seq2 = molecularGaussian.getNextAtomSeq(); //next iterator on atoms of molecular gaussian
        }
        return atomCount == molecularGaussian.getMemberCount();
    }

    public double integral() {
        double sum2 = 0.;
        for (MolecularGaussian g : sum) {
            // Multicenter nodes count only when ring nodes are enabled.
            if(g instanceof MultiCenterGaussian && !ringNodeEnabled){
                continue;
            }
            double integralNum = g.integral();
            sum2 += integralNum;
        }
        return sum2;
    }

    public double integral(int type) {
        double sum2 = 0.;
        for (MolecularGaussian g : sum) {
            if(g instanceof MultiCenterGaussian && !ringNodeEnabled){
                continue;
            }
            // Each node's integral is weighted by its scale for the requested type.
            double scale = g.getTypeScale(type, color);
            double integralNum = g.integral();
            sum2 += integralNum * scale;
        }
        return sum2;
    }

    public double value(double p[]) {
        double val = 0;
        for (MolecularGaussian g : sum) {
            if(g instanceof MultiCenterGaussian && !ringNodeEnabled){
                continue;
            }
            val += g.getValue(p);
        }
        return val;
    }

    public void updateGaussianProducts() {
        // Refreshes the product nodes, which lie between the atoms and the trailing multicenter
        // nodes.
        for (int i = realAtomCount; i < sum.size() - multicenterNodeCount; i ++) {
            ( (MolecularGaussianProduct)sum.elementAt(i) ).update();
        }
    }

    public void updateRingCenters() {
        // Refreshes only the trailing multicenter nodes.
        for (int i = sum.size() - multicenterNodeCount; i < sum.size(); i ++) {
            ( (MultiCenterGaussian)sum.elementAt(i) ).update();
        }
    }

    /** calculates the gaussian products for the particular type - it contains scaling factors
     in order to get good results at identical or similar interaction partners */
    public double value(double p[], int type, NodeColor color) {
        // Atoms of the matching type contribute their full value and atoms of other types
        // contribute nothing. Every other node contributes its value times its type scale when
        // that scale is positive.
        double val = 0;
        for (MolecularGaussian g: sum) {
            if(g instanceof MultiCenterGaussian && !ringNodeEnabled){
                continue;
            }
            if(g.isRealAtom() && color.isSameType(type, g.getType()) ){
                val += g.getValue(p);
            } else if(!g.isRealAtom()){
                MolecularGaussianProduct mgp = (MolecularGaussianProduct)g;
                double scale = g.getTypeScale(type, color);
                if(scale > 0){
                    val += g.getValue(p) * scale;
                }
            }

        }
        return val;
    }

    public void setBin(float bin) {
        this.bin = bin;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    /** calculates the gaussian sum on a grid around the nodes; type -1 means all types */
    public VolumetricData volData(int type) {
        // Builds an axis-aligned grid with spacing bin, bounded per axis by getMinMax and widened
        // by margin on both sides. For an x extent from -1 to 3 and the default margin of 2.0, the
        // range -3 to 5 gives (int)(8/0.2) = 40 points. Point counts are truncated, so the far
        // edge may fall short of the maximum.
        float[] direction1 = {bin,0,0};
        float[] direction2 = {0,bin,0};
        float[] direction3 = {0,0,bin};
        float[] bins = {bin, bin, bin};
        float orig[] = new float[3];
        double p[] = new double[3];

        orig[0] = (float) (getMinMax(0, false, type) - margin);
        double maxX = getMinMax(0, true, type) + margin;
        orig[1] = (float) (getMinMax(1, false, type) - margin);
        double maxY = getMinMax(1, true, type) + margin;
        orig[2] = (float) (getMinMax(2, false, type) - margin);
        double maxZ = getMinMax(2, true, type) + margin;


        int xSize = (int) ((maxX - orig[0])/bin);
        int ySize = (int) ((maxY - orig[1])/bin);
        int zSize = (int) ((maxZ - orig[2])/bin);
        int total = xSize*ySize*zSize;
        System.err.println("total gridpoint : " + total);
        int actual = 0;
        // Values are stored as data[z][y][x].
        float[][][] data = new float[zSize][ySize][xSize];
        for (int i = 0; i < xSize; i++) {
            // Each direction vector has one nonzero component, so each coordinate reduces to orig
            // plus bin times its index.
            p[0] = orig[0] + direction1[0]*i + direction2[0]*i + direction3[0]*i;
            for (int j = 0; j < ySize; j++) {
                p[1] = orig[1] + direction1[1]*j + direction2[1]*j + direction3[1]*j;
                for (int k = 0; k < zSize; k++) {
                    p[2] = orig[2] + direction1[2]*k + direction2[2]*k + direction3[2]*k;
                    if(type != -1){
                        data[k][j][i] = (float) value(p, type, color);
                    }else{
                        data[k][j][i] = (float) value(p);
                    }
                    actual++;
                    // Progress is printed only when the floating-point percentage lands exactly on
                    // a multiple of 10.
                    double percent = (double)actual/(double)total*100.;
                    if(percent % 10. == 0){
                        System.err.println(percent+"%");
                    }
                }
            }
        }
        float rotMat[][] = {direction1, direction2, direction3};
        VolumetricData vd = new VolumetricData(rotMat, bins, orig, data);
        return vd;
    }

    boolean isAssigned(int i){
        // An atom is assigned when its own bit is set; any other node counts as assigned when at
        // least one of its member bits is. tmp serves as a scratch set that each call overwrites.
        if( i < realAtomCount){
            return assigned.get(i);
        }
        MolecularGaussianProduct mgp = (MolecularGaussianProduct)sum.get(i);
        tmp.clear();
        tmp.or(mgp.members);
        tmp.and(assigned);
        return tmp.cardinality() > 0;
    }

    public MolecularGaussian get(BitSet bs){
        // An empty set throws. A single bit selects the atom at that index, since length()-1 is
        // the highest set bit, and the atom's sequence number must match it. Larger sets are
        // matched by linear search over the nodes after the atoms, returning null when no product
        // has exactly these members.
        if(bs.cardinality()==0){
            throw new UnsupportedOperationException();
        }else if(bs.cardinality() == 1){
            AtomicGaussian ag = (AtomicGaussian)sum.get(bs.length()-1);
            if(ag.getFirstAtomSeq() != bs.length()-1){
                throw new UnsupportedOperationException();
            }
            return ag;
        }else{
            for (int i = realAtomCount; i < sum.size(); i++) {
                MolecularGaussianProduct mgp = (MolecularGaussianProduct)sum.elementAt(i);
                if(bs.equals(mgp.members)){
                    return mgp;
                }
            }
        }
        return null;        
    }

    public int indexOf(Node n){
        // After sorting, atoms sit at the index equal to their sequence number, so no search is
        // needed. Other nodes are found by equals, and a miss dumps the node and the whole list to
        // stderr before returning -1.
        if(n.isRealAtom()){//atoms can be backward addressed
            return n.getFirstAtomSeq();
        }else{
            for (int i = realAtomCount; i < sum.size(); i++) {
                if(sum.get(i).equals(n)){
                    return i;
                }
            }
        }
        System.err.println("\n indexof");
        System.err.println(n+"\n");
        for (int i = 0; i < sum.size(); i++) {
            System.err.println( sum.get(i) );
        }
        return -1;
    }

    /**
     * Non-static so that toString can reach the enclosing color; count starts at 1 because an
     * entry is created on a type's first occurrence.
     */
    private class TypeCount{
        int type;
        int count = 1;

        public TypeCount(int type){
            this.type = type;
        }

        public String toString(){
            return color.typeLabel(type)+" count: "+count;
        }

    }
}
