package beldetia.struc;

import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.RxnMoleculeGearch;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.BondTable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class implements a data structure that represents a chemical reaction graph.
 * Each reaction consists of three lists of {@link beldetia.struc.Molecule} (reactants, products and agents)
 * and a reaction arrow.
 *
 * The role of a component that is added without an explicit type is determined
 * by its position relative to the reaction arrow.
 *
 * A <code>RxnMolecule</code> can be interpreted as a container containing reactants, products and agents,
 * or as an extended <code>Molecule</code>.
 * When treating it as an extended <code>Molecule</code>, all <code>Molecule</code>
 * functions (including those inherited from its base classes) use atoms and bonds of all three lists.
 * @see beldetia.struc.Molecule
 */
public class RxnMolecule extends Molecule implements MObjectContainer  {

    private static final long serialVersionUID = -2863036104564183121L;

    private static final String[] ARROW_TYPE_NAMES
	= {"DEFAULT", "RESONANCE", "RETROSYNTHETIC", "EQUILIBRIUM"};

    /**
     * Minimum X distance used when calculating the default reaction edge points.
     */
    private static final double MIN_X_DIST = 4.62;
    /**
     * Minimum Y distance used when calculating the default reaction edge points.
     */
    private static final double MIN_Y_DIST = 1.54;

    /** Number of reaction component types (reactant, product and agent) */
    public static final int TYPE_COUNT = 3;

    /** Reactant flag */
    public static final int REACTANTS  = 0;
    /** Product flag */
    public static final int PRODUCTS   = 1;
    /** Agent flag */
    public static final int AGENTS   = 2;

    /**
     * This bit is carried outside TYPE_MASK in type values. When set, getComponent returns the
     * component with R-groups attached.
     */
    public static final int RGROUPED   = 0x4;// (Rgrouped structures)

    public static final int TYPE_MASK = REACTANTS | PRODUCTS | AGENTS;

    /** Regular single headed arrow */
    public static final int REGULAR_SINGLE = 0;
    /** Two headed single arrow */
    public static final int TWO_HEADED_SINGLE = 1;
    /** Single headed double arrow */
    public static final int REGULAR_DOUBLE = 2;
    /** Two headed double arrow */
    public static final int TWO_HEADED_DOUBLE = 3;
    /**
     * These arrow types share values with the arrow-shape constants above. They index
     * ARROW_TYPE_NAMES.
     */
    public static final int RESONANCE = 1;
    public static final int RETROSYNTHETIC = 2;
    public static final int EQUILIBRIUM = 3;

    /**
     * Array of the reactant, product, and agent
     * lists. Each list contains the <code>Molecule</code> components
     * of one type.
     */
    private transient List<Molecule>[] strucVectors = null;
    /**
     * This maps each step's arrow to the reaction of that step. It is null for single-step
     * reactions.
     */
    private transient Map<MRArrow, RxnMolecule> msLogic = null;
    private transient DPoint3 reactantsEdgePoint = new DPoint3(0,0,0);
    private transient DPoint3 productsEdgePoint = new DPoint3(0,0,0);
    /**
     * -1 marks the edge points as not yet calculated. They are recomputed when grinvCC differs
     * from this value.
     */
    private transient long reactionEdgePointsGrinvCC = -1;
    
    /**
     * This is the grinvCC value at which reactionComplete was last computed. -1 means it has not
     * been computed.
     */
    private transient long reactionCompleteGrinvCC = -1;
    private transient boolean reactionComplete = false;
    /** Contains center points of the reaction components. */
    private transient DPoint3[][] componentCenters = null;
    /** Contains components that have been marked as merged */
    private transient ArrayList<MoleculeGraph> mergedComponents = null;

    private transient MRArrow arrow;

    public RxnMolecule() {
	super();
    }

    public boolean isEmpty() {
	for (int type = 0; type < TYPE_COUNT; ++type) {
	    if (getComponentCount(type) != 0) return false;
	}
	return true;
    }

    public boolean isAtom() {
	return false;
    }

    public boolean isBond() {
	return false;
    }

    public boolean isReaction() {
	return true;
    }

    public boolean canBeReactionComponent() {
        return false;
    }

    /**
     * The formula of a reaction is the catenation of the formulas for
     * the reactants, the agents (if there are any), and the products, separated by
     * <code>"->"</code>, and components in the same group separated by
     * <code>'+'</code>. No mole count information is returned in this
     * string. The information about molecules in the reaction are
     * ordered as <code><reactant>+-><agent>+-><product>+</code>.
     * @return the formula of the reaction, it's format is <code>"reactant->agent->product"</code>
     */
    public String getFormula() {
	StringBuffer sb = new StringBuffer();

	appendFormula(sb, REACTANTS);
	sb.append("->");
	if (getComponentCount(AGENTS) != 0) {
	    appendFormula(sb, AGENTS);
	    sb.append("->");
	}
	appendFormula(sb, PRODUCTS);
	return sb.toString();
    }

    /**
     * Get the total mass of the reactants.
     */
    public double getMass() {
	double mass = 0;

	for (int i = 0; i < getReactantCount(); ++i) {
	    mass += getReactant(i).getMass();
	}
	return mass;
    }

    /**
     * Appends the formula of a specific group of components to a string
     * buffer, separating components in the same group by
     * <code>'+'</code>.
     * @param sb the string buffer which the formula is appended to
     * @param type the group type whose formula is written. Can be
     * either <code>REACTANTS</code>, <code>AGENTS</code> or
     * <code>PRODUCTS</code>
     * @see #REACTANTS
     * @see #PRODUCTS
     * @see #AGENTS
     */
    private void appendFormula(StringBuffer sb, int type) {
	for (int i = 0; i < getComponentCount(type); ++i) {
	    if (i > 0) sb.append('+');
	    sb.append(getComponent(type, i).getFormula());
	}
    }

    /**
     * Returns the reaction behind the simplified form of g, if there is one.
     * @param g a MoleculeGraph, that might be a reaction
     * @return the RxnMolecule, if g is a reaction, "null" otherwise
     */
    public static RxnMolecule getReaction(MoleculeGraph g) {
	if (g == null || !(g instanceof Molecule)) return null;
	g = ((Molecule)g).getSimplifiedMolecule();
	if (g instanceof RgMoleculeGraphIface) {
	    g = ((RgMoleculeGraphIface)g).getRootG();
	}
	return (g instanceof RxnMolecule)? (RxnMolecule)g : null;
    }

    /**
     * Get the number of reactant (left hand side) molecules.
     * @return the number of molecules on the left hand side of the
     * reaction.
     */
    public int getReactantCount() {
	return getComponentCount(REACTANTS);
    }

    /**
     * Get the number of product (right hand side) molecules.
     * @return the number of molecules on the right hand side of the
     * reaction.
     */
    public int getProductCount() {
	return getComponentCount(PRODUCTS);
    }

    /**
     * Get the number of agent molecules.
     * @return the number of agent molecules.
     */
    public int getAgentCount() {
	return getComponentCount(AGENTS);
    }

    /**
     * Get the number of molecules in a specific group of components.
     *
     * @param type the group of components to be counted, can be
     * <code>PRODUCTS</code>, <code>REACTANTS</code>, or
     * <code>AGENTS</code>.
     * @return the number of a specific group of components in the
     * reaction.
     */
    public int getComponentCount(int type) {
	// "type & TYPE_MASK" strips the RGROUPED flag. For example, RGROUPED | PRODUCTS (5) reads the
	// product list. A missing array or a missing list counts as zero components.
	if (strucVectors != null && strucVectors[type & TYPE_MASK] != null)
	    return strucVectors[type & TYPE_MASK].size();
	return 0;
    }

    /**
     * Get the i-th molecules on the left hand side.
     * @param i determines the position of the molecule, 0 for first
     * molecule, 1 for second and so on.
     * @return the i-th molecule of the reactants.
     */
    public Molecule getReactant(int i) {
	return getComponent(REACTANTS, i);
    }

    /**
     * Returns the reactants as an array.
     *
     * @return the reactants as an array
     */
    public Molecule[] getReactants() {
	Molecule[] result = new Molecule[getReactantCount()];
	for (int i = 0; i < getReactantCount(); ++i) result[i] = getReactant(i);
	return result;
    }

    /**
     * Get the i-th component of the right hand side.
     * @param i determines which component to be returned, 0 for first
     * molecule, 1 for second and so on
     * @return the i-th element of the product vector
     */
    public Molecule getProduct(int i) {
	return getComponent(PRODUCTS, i);
    }
    /**
     * Return an array of all the products of the reaction.
     * @return the component of the product collection
     */
    public Molecule[] getProducts() {
	Molecule[] result = new Molecule[getProductCount()];
	for (int i = 0; i < getProductCount(); ++i) result[i] = getProduct(i);
	return result;
    }

    /**
     * Get the i-th component of the agent collection.
     * @param i determines which component to be returned, 0 for first molecule, 1 for second and so on
     * @return the i-th element of the agent collection
     */
    public Molecule getAgent(int i) {
	return getComponent(AGENTS, i);
    }
    /**
     * Return an array of all the agents.
     * @return the component of the agent collection
     */
    public Molecule[] getAgents() {
	Molecule[] result = new Molecule[getAgentCount()];
	for (int i = 0; i < getAgentCount(); ++i) result[i] = getAgent(i);
	return result;
    }
    /**
     * Get the ID of a specific component by searching for it in the structure.
     * If the component is found in one of the lists, its type and index is returned,
     * otherwise it returns -1.
     *
     * @param molecule the component whose ID has to be determined
     * @return the ID of the component (type and index), -1 if no
     * component found
     */
    public long getComponentID(Molecule molecule) {
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    for (int j = 0; j < getComponentCount(i); ++j) {
		if (molecule == getComponent(i, j)) {
		    // The ID packs the component type into the low 32 bits and its index into the high 32
		    // bits. For example, type PRODUCTS (1) at index 3 gives 1 | (3L << 32) = 0x300000001.
		    // The value -1 means the component was not found.
		    return i | ((long)j << 32);
		}
	    }
	}
	return -1;
    }

    /**
     * Get the ID of a atom by searching for it's parent molecule in the <code>RxnMolecule</code>.
     * If the atom is found in one of the lists, its type and index is returned,
     * otherwise it returns -1.
     *
     * @param atom atom to be located in the <code>RxnMolecule</code>
     * @return the ID of the atom's parent (type and index), -1 if no
     * atom found
     */
    public long getComponentID(MolAtom atom) {
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    for (int j = 0; j < getComponentCount(i); ++j) {
		if (getComponent(i, j).contains(atom))
		    return i | ((long)j << 32);
	    }
	}
	return -1;
    }

    /**
     * Get the ID of a bond by searching for it's parent molecule in the <code>RxnMolecule</code>.
     * If the bond is found in one of the lists, then its type and index is returned,
     * otherwise it returns -1.
     *
     * @param bond bond to be located in the <code>RxnMolecule</code>
     * @return the ID of the bond's parent (type and index), -1 if no
     * bond found
     */
    public long getComponentID(MolBond bond) {
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    for (int j = 0; j < getComponentCount(i); ++j) {
		if (getComponent(i, j).contains(bond))
		    return i | ((long)j << 32);
	    }
	}
	return -1;
    }

    /**
     * Get the type of an ID.
     * @param id the id of a specific component
     * @return the type of its parent in the <code>RxnMolecule</code>.
     * @see #getComponentFlags
     * @see #TYPE_COUNT
     * @see #REACTANTS
     * @see #PRODUCTS
     * @see #AGENTS
     */
    public int getComponentType(long id) {
	// Masking with TYPE_MASK (3) keeps only the type bits, so an ID that carries RGROUPED still
	// yields 0, 1 or 2.
	return id != -1 ? (int)(id & TYPE_MASK) : -1;
    }

    /**
     * Get the flags of an ID.
     * @param id the id of a specific component
     * @return the flags associated with its parent in the <code>RxnMolecule</code>.
     * @see #getComponentType
     */
    public int getComponentFlags(long id) {
	// This takes the low 32 bits of the ID, so an RGROUPED bit stored there survives. It differs
	// from getComponentType, which masks it away. The -1 "not found" value maps to -1.
	return id != -1 ? (int) id & ~((int)0) : -1;
    }

    /**
     * Get the index of an ID.
     * @param id the id of a specific component
     * @return the index of its parent in the list of its type in the <code>RxnMolecule</code>.
     * @see RxnMolecule
     */
    public int getComponentIndex(long id) {
	// An arithmetic shift by 32 gives the index half of the ID. For example, 0x300000001 gives 3.
	return id != -1 ? (int) (id >> 32) & ~((int)0) : -1;
    }

    /**
     * Get a specific component from the <code>RxnMolecule</code>.
     * @param id the ID of the component to be retrieved
     * @return the component with the given ID
     * @see #getComponent(int,int)
     * @see RxnMolecule
     */
    public Molecule getComponent(long id) {
        return getComponent(getComponentFlags(id), getComponentIndex(id));
    }

    /**
     * Get a specific component from the <code>RxnMolecule</code>.
     *
     * @param type the component group where the molecule is located
     * @param index the position of the molecule
     * @return the molecule with the specified type and index
     * @see #getComponent(long)
     */
    public Molecule getComponent(int type, int index) {
        // The list index uses only the type bits. The RGROUPED bit only decides whether R-groups
        // are expanded below.
        Molecule m = (Molecule) strucVectors[type & TYPE_MASK].get(index);
        // With RGROUPED set and a parent RgMolecule that has R-groups, this returns a new molecule
        // with the R-groups attached, not the stored component. Identity checks against the stored
        // lists then do not match the returned object.
        if ((type & RGROUPED) != 0) {
            MoleculeGraph pg = getParent();
            if (pg instanceof RgMolecule) {
                RgMolecule rgm = (RgMolecule) pg;
                if (rgm.getRgroupCount() > 0) {
                    Molecule r = (Molecule) m.newInstance();
                    m.clonelesscopy(r);
                    r = rgm.addRgroupsTo(r);
                    // The input format is copied over because the new instance would not otherwise
                    // carry it.
                    r.setInputFormat(m.getInputFormat());
                    return r;
                } 
            }       
        }
        return m;
    }

    /**
     * True, if the specified component is a merged one.
     *
     * @param g the component to be checked
     * @return true, if this component is a merged one
     */
    public boolean isMergedComponent(MoleculeGraph g) {
        return mergedComponents != null && mergedComponents.contains(g);
    }


    /**
     * Get the <code>DPoint3</code> which represents the center point
     * of the specified component in the <code>RxnMolecule</code>. The
     * type of the component groups can be <code>REACTANTS</code>,
     * <code>PRODUCTS</code>, and <code>AGENTS</code>.
     * @param type the component group where the molecule is located.
     * @param index the position of the molecule.
     * @return the center point of the specified component.
     * @see #REACTANTS
     * @see #PRODUCTS
     * @see #AGENTS
     */
    public DPoint3 getCenter(int type, int index) {
	// Component centers are cached together with the edge points and refreshed whenever the graph
	// change counter grinvCC has moved on since the last calculation.
	if (componentCenters == null || grinvCC != reactionEdgePointsGrinvCC) {
	    recalcReactionEdgePoints();
	}
	// A copy is returned so that callers cannot alter the cached center.
	return new DPoint3(componentCenters[type & TYPE_MASK][index]);
    }

    public void revalidateCoordDependentProps() {
	super.revalidateCoordDependentProps();
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    for (int j = 0; j < getComponentCount(i); ++j) {
		getComponent(i, j).revalidateCoordDependentProps();
	    }
	}
    }

    private DPoint3[] getReactionArrow0() {
	DPoint3[] arrow = new DPoint3[2];

	if (this.arrow!= null) {
	    // Copies are made so that callers cannot move the stored arrow through the returned
	    // points.
	    arrow[0] = new DPoint3(this.arrow.getPoint(0).getLocation());
	    arrow[1] = new DPoint3(this.arrow.getPoint(1).getLocation());
	}
	else {
	    // With no components, there is nothing to place the arrow from, so null is returned and no
	    // arrow is created.
	    if (isEmpty()) return null; // Can't have arrow endpoints then
	    arrow[0] = getReactantsBond();
	    arrow[1] = getProductsBond();
	    // A default arrow computed from the edge points is stored, so later calls return the same
	    // arrow.
	    this.arrow = new MRArrow(new MPoint(arrow[0]), new MPoint(arrow[1]));
	}
	return arrow;
    }

    private void setReactionArrow0(DPoint3[] p) {
	if (arrow == null) {
	    arrow = new MRArrow(new MPoint(p[0]), new MPoint(p[1]));
	}
	else {
	    MPoint[] mp = new MPoint[2];
	    mp[0] = new MPoint(p[0]);
	    mp[1] = new MPoint(p[1]);
	    arrow.setPoints(mp);
	}
    }

    public void setReactionArrow0() {
	arrow = new MRArrow(new MPoint(getReactantsBond()), new MPoint(getProductsBond()));
    }

    /**
     * Cherry picks the structures at their appropriate place preserving the reaction arrow's angle and length.
     */
    private void rebuildStructures0() {
	if (arrow == null) return;
	// The parent's counter is bumped before the early exit, so a parent is told of a change even
	// when there are no components.
	if (parentGraph != null) parentGraph.grinvCC++;
	if (strucVectors == null) return;

	int reactants = getReactantCount();
	int products = getProductCount();
	int agents = getAgentCount();
	int nRemember = reactants + products + agents;
	List<Molecule> cleaners = new ArrayList<Molecule>(nRemember);

	// The components are flattened in the order reactants, products, agents, and then every list
	// is rebuilt from the arrow position alone. Previous roles are discarded.
	for (int i = 0; i < nRemember; ++i) {
	    if (i < reactants) cleaners.add(strucVectors[REACTANTS].get(i));
	    else if (i < reactants + products) cleaners.add(strucVectors[PRODUCTS].get(i - reactants));
	    else cleaners.add(strucVectors[AGENTS].get(i - (reactants + products)));
	}

	strucVectors[REACTANTS] = new ArrayList<Molecule>();
	strucVectors[PRODUCTS] = new ArrayList<Molecule>();
	strucVectors[AGENTS] = new ArrayList<Molecule>();
	ArrayList<Double>[] compDistances = new ArrayList[3];
	compDistances[REACTANTS] = new ArrayList<Double>();
	compDistances[PRODUCTS] = new ArrayList<Double>();
	compDistances[AGENTS] = new ArrayList<Double>();


	// for every molecules
	for (int molCount = 0; molCount < nRemember; ++molCount) {
	    Molecule cleaner = (Molecule)cleaners.get(molCount);
	    // get center
	    DPoint3 cc = cleaner.calcCenter();
	    int whichone = 0;

	    // check where it belongs to
	    DPoint3[] arrow = new DPoint3[2];
	    arrow[0] = this.arrow.getPoint(0).getLocation();
	    arrow[1] = this.arrow.getPoint(1).getLocation();
	    double u = determineArrowDistance(cc.x, cc.y, cc.z, arrow);

	    // Classification uses the component center. u <= 0 is a reactant, u < 1 is an agent, and
	    // anything else is a product.
	    if (u <= 0) whichone = REACTANTS;
	    else if (u < 1) whichone = AGENTS;
	    else whichone = PRODUCTS;

	    // If it has more than 1 fragments
	    if (cleaner.getFragCount() > 1) {
		// find parts belonging to reactants, products, agents
		MoleculeGraph[] parts = cleaner.findFrags(Molecule.class);
		Molecule sum = new Molecule();
		for (int part = 0; part < parts.length; ++part) {
                    DPoint3 partcc = ((Molecule)parts[part]).calcCenter();

		    // Where does the fragment belong to?
		    u = determineArrowDistance(partcc.x, partcc.y, partcc.z, arrow);

		    int realwhichone = 0;
		    if (u <= 0) realwhichone = REACTANTS;
		    else if (u < 1) realwhichone = AGENTS;
		    else realwhichone = PRODUCTS;

		    if (realwhichone != whichone) {
			// The distance is recorded in step with addComponent, so compDistances[t] lines up
			// with strucVectors[t] when sorted. This relies on addComponent appending as a new
			// component.
			compDistances[realwhichone].add(new Double(u));
			addComponent((Molecule)parts[part], realwhichone);
		    } else {
			sum.fuse0(parts[part], true);
		    }
		}
		// The remaining fragments keep the component's original type, but their center and
		// distance are recomputed for sorting.
		cleaner = sum;
                // recalculate center
		cc = cleaner.calcCenter();
		u = determineArrowDistance(cc.x, cc.y, cc.z, arrow);
	    }
            // add the remaining part
	    if (!cleaner.isEmpty()) {
		compDistances[whichone].add(new Double(u));
		addComponent(cleaner, whichone);
	    }
	}

        // fix order positions if needed
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    // Empty lists are turned back into null to match the lazily created state.
	    if (strucVectors[i].isEmpty()) {
		strucVectors[i] = null;
	    } else {
		// build double array from distances
		double[] dist = new double[compDistances[i].size()];
		for (int j = 0; j < compDistances[i].size(); ++j)
		    dist[j] = ((Double)compDistances[i].get(j)).doubleValue();
		sortStructures(strucVectors[i], dist);
	    }
	}

	componentCenters = null; //center points are obsolete now
	// Bumping grinvCC invalidates the cached edge points and the completeness state.
	grinvCC++;
    }

    private void rebuildStructures0(DPoint3[] arrow, int type) {
	setReactionArrow0(arrow);
	setReactionArrowType(type);
	rebuildStructures0();
    }

    /**
     * Returns the type of the reaction arrow.
     * @return type of the arrow that is connects reactant and product part of the
     * <code>RxnMolecule</code>, 0 if there is no arrow.
     */
    public int getReactionArrowType() {
        if (arrow == null) return 0;
	return arrow.getType();
    }

    /**
     * Returns the name of the reaction arrow's type.
     * @return name of the type of the arrow that is connects reactant and product part of the
     * <code>RxnMolecule</code>.
     */
    public String getReactionArrowTypeName() {
        // The arrow type indexes the name table directly. With no arrow the type is 0, giving
        // "DEFAULT". Types outside 0..3 throw ArrayIndexOutOfBoundsException.
        return ARROW_TYPE_NAMES[getReactionArrowType()];
    }

    /**
     * Sets the <code>RxnMolecule</code>'s arrow type.
     * @param arrowtype type of the arrow that is connects reactant and product part of the
     * <code>RxnMolecule</code>.
     */
    public void setReactionArrowType(int arrowtype) {
        // Setting a type creates an arrow without endpoints if none exists.
        if (arrow == null) arrow = new MRArrow();
	arrow.setType(arrowtype);
    }

    /**
     * Sets the <code>RxnMolecule</code>'s arrow type.
     * @param arrowName name of the arrow type (case insensitive)
     * @throws IllegalArgumentException if the name is not a valid arrow type name
     */
    public void setReactionArrowType(String arrowName) {
        for (int i = 0; i < ARROW_TYPE_NAMES.length; ++i) {
            // Names are matched ignoring case. For example, "equilibrium" selects type 3.
            if (ARROW_TYPE_NAMES[i].equalsIgnoreCase(arrowName)) {
                if (arrow == null) arrow = new MRArrow();
                arrow.setType(i);
                return;
            }
        }
        throw new IllegalArgumentException("Invalid arrow type name: " + arrowName);
    }
    /**
     * Gets the <code>RxnMolecule</code>'s arrow edge points.
     * @return the endpoints of the <code>RxnMolecule</code>'s reaction arrow in a two-element
     * array.
     */
    public DPoint3[] getReactionArrow() {
	return getReactionArrow0();
    }

    public MObject getReactionArrow(boolean itsArrow) {
        return itsArrow? getItsArrow() : arrow;
    }

    /**
     * Sets the <code>RxnMolecule</code>'s arrow to use the supplied edge points.
     * @param arrow the new endpoints of the <code>RxnMolecule</code>'s reaction arrow, they have to
     * be supplied as a two-element array.
     */
    public void setReactionArrow(DPoint3[] arrow) {
	setReactionArrow0(arrow);
    }

    /**
     * Recalculates the <code>RxnMolecule</code>'s arrow for the current
     * arrangement of the <code>RxnMolecule</code>'s components.
     *
     */
    public void setReactionArrow() {
	setReactionArrow0();
    }

    public void setReactionArrow(MRArrow a) {
	arrow = a;
        // Passing null replaces the arrow with one computed from the current edge points, so this
        // never leaves the arrow null.
        if (arrow == null) setReactionArrow0();
    }

    public void removeReactionArrow() {
	arrow = null;
    }

    public void setMSLogic(Map<MRArrow, RxnMolecule> l) {
        msLogic = l;
    }

    public Map<MRArrow, RxnMolecule> getMSLogic () {
        return msLogic;
    }

    /**
     * Updates reaction arrow.
     */
    public void recalcReactionArrow() {
        // The counter is bumped first, so the edge points below are recalculated from the current
        // coordinates and not taken from the cache.
        grinvCC++;
        DPoint3 start = getReactantsBond();
        DPoint3 end = getProductsBond();
        DPoint3[] ep = new DPoint3[2];
        ep[0] = start;
        ep[1] = end;
        setReactionArrowEndPoints(ep);
    }

    protected void postClean() {
        // Expanded S-groups are contracted before the arrow is recalculated, so the arrow fits the
        // contracted layout.
        contractExpandedSgroups();
        recalcReactionArrow();
    }

    /**
     * Cherry picks the <code>RxnMolecule</code> structures at their
     * appropriate place preserving the reaction arrow's angle and
     * length.
     */
    public void rebuildStructures() {
        // Only single-step reactions are rebuilt. isSingleStepReaction always returns true in this
        // class.
        if (isSingleStepReaction()) {rebuildStructures0();}
    }

    /**
     * Has no effect.
     */
    public void rebuildStructures(DPoint3[] arrow, int type) {
    }


    /** 
     * @param atom
     * @param type
     * @return The component of the given type that contains the supplied
     * atom, or null if it doesn't appear in any of its components
     **/
    private Molecule whichComponentContains(MolAtom atom, int type) {
        if (atom == null) return null;
        // The search runs from the last component to the first, so with duplicates the highest
        // index wins.
        for (int i = getComponentCount(type)-1; i>=0; --i) {
            Molecule cleaner = getComponent(type, i);
            if (cleaner.contains(atom)) return cleaner;
        }
        return null;
    }

    /**
     * Single-step reactions search the typed lists. Otherwise every fragment of all steps is
     * searched.
     */
    private Molecule whichComponentContains(MolAtom atom) {
        if (isSingleStepReaction()) {
            if (atom == null || strucVectors == null) return null;
            for (int i=0; i<strucVectors.length; ++i) {
                Molecule r = whichComponentContains(atom, i);
                if (r!=null) return r;
            }
            return null;
        } else {
            Molecule r = null;
            Iterator it = getAllFragments().iterator();
            while (it.hasNext() && r == null) {
                Molecule f = (Molecule)it.next();
                if (f.contains(atom)) r = f;
            }
            return r;
        }
    }

    private Molecule whichComponentContains(MoleculeGraph fragment, int type) {
        Molecule r = whichComponentContains(fragment.getAtom(0), type);
        // Only the first atom is used to find a candidate. The component is returned only if it
        // then contains the whole fragment.
        if (r != null && r.contains(fragment)) return r;
        return null;
    }

    /** 
	@param atom MolAtom which's location's to be tested
	@param type component type (REACTANT, PRODUCT or AGENT)
	@return The component that contains the supplied atom or
	one of its ligands, or null
    **/
    private Molecule whichComponentShouldContain(MolAtom atom, int type) {
	if (atom == null) return null;
	Molecule r = whichComponentContains(atom, type);
	if (r != null) return r;
	// If the atom itself is not found, a component holding any of its neighbours is returned, so a
	// new atom joins the component it is bonded to.
	for (int i = atom.getBondCount()-1; i>=0; --i) {
	    MolAtom b = (MolAtom)atom.getLigand(i);
	    if ((r = whichComponentContains(b, type)) != null)
		return r;
	}
	return null;
    }

    /** 
	@param atom MolAtom which's location's to be tested
	@return The component that contains the supplied atom or
	one of its ligands, or null
    **/
    private Molecule whichComponentShouldContain(MolAtom atom) {
	if (atom == null || strucVectors == null) return null;
        for (int i=0; i<strucVectors.length; ++i) {
            Molecule r = whichComponentShouldContain(atom, i);
            if (r!=null) return r;
        }
	return null;
    }

    /** 
	@param fragment the graph whose atoms are to be tested
	@param type component type (REACTANT, PRODUCT or AGENT)
	@return The component that contains or should contain
	one of the graph's atoms, or null
    **/
    private Molecule whichComponentShouldContain(MoleculeGraph fragment, int type) {
        if (fragment == null) return null;
        for (int i=0; i<fragment.getAtomCount(); ++i) {
            Molecule r = whichComponentShouldContain(fragment.getAtom(i), type);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * @param fragment the graph whose atoms are to be tested
     * @return The component that contains or should contain
     * one of the graph's atoms, or null
     **/
    private Molecule whichComponentShouldContain(MoleculeGraph fragment) {
        if (fragment == null || strucVectors == null) return null;
        for (int i=0; i<strucVectors.length; ++i) {
            Molecule r = whichComponentShouldContain(fragment, i);
            if (r!=null) return r;
        }
        return null;
    }

    /**
     * Calculates the center coordinates of the fields of reactants, products and agents.
     * @return The coordinates of the center for that particular
     * field.
     * @param type whether the field is REACTANT, PRODUCT or AGENT
     */
    private DPoint3 calcCenter(int type) {
        if (strucVectors == null) return null;
	List fragments = strucVectors[type];
	if (fragments == null || fragments.size() == 0) return null;
	DPoint3 center = new DPoint3(0, 0, 0);
	int totalAtoms = 0;
	for (int frag = fragments.size()-1; frag >= 0; --frag) {
	    Molecule localFrag = (Molecule)fragments.get(frag);
	    for (int atom = localFrag.getAtomCount()-1; atom>=0; --atom) {
		MolAtom localAtom = localFrag.getAtom(atom);
		center.x += localAtom.getX();
		center.y += localAtom.getY();
		center.z += localAtom.getZ();
		++totalAtoms;
	    }
	}
        // Empty components are not excluded here. If the only components of this type have no
        // atoms, totalAtoms is 0 and the division yields NaN.
        center.x /= totalAtoms;
        center.y /= totalAtoms;
        center.z /= totalAtoms;
        return center;
    }

    /**
     * Calculates the extent of a field of reactants, products or agents along the X or Y axis.
     * @param type the field whose size to be determined
     * @param whichOne X (true) or Y
     * @return the difference between the maximal and minimal atom coordinate
     */
    private double calcSize(int type, boolean whichOne) {
        if (strucVectors == null) return 0.0;
	double maxpos = 0;
	double minpos = 0;
        List fragments = strucVectors[type];
        if (fragments == null) return 0.0;
	int totalAtoms = 0;
	for (int frag = fragments.size()-1; frag >= 0; --frag) {
	    Molecule localFrag = (Molecule)fragments.get(frag);
	    for (int atom = localFrag.getAtomCount()-1; atom >= 0; --atom) {
		MolAtom localAtom = localFrag.getAtom(atom);
		double atompos = whichOne ? localAtom.getX() : localAtom.getY();

		// The first atom seeds both min and max. Without this, 0 would take part in the extent and
		// distort it for groups far from the origin. totalAtoms is only used as a "seeded" flag.
		if (totalAtoms == 0) {
		    minpos = maxpos = atompos;
		    ++totalAtoms;
		}
		if (atompos > maxpos) maxpos = atompos;
		if (atompos < minpos) minpos = atompos;
	    }
	}
	return maxpos - minpos;
    }

    /**
     * Calculates the extent of a field along the X axis.
     * @param type determines which group of structures to consider
     * @return the result as a distance in the X axis.
     */
    private double calcXSize(int type) {return calcSize(type, true);}
    /**
     * Calculates the extent of a field along the Y axis.
     * @param type determines which group of structures to consider
     * @return result as a distance for the Y axis
     */
    private double calcYSize(int type) {return calcSize(type, false);}

    /**
     * Default result of calcUMaxOrMin.
     * @param add the sign of the search (1 or -1)
     * @param type type of the component
     * @return 1 for products and for agents with add = 1, 0 otherwise
     */
    private double defval(int type, double add) {
	// These defaults place an absent group where it would sit on the arrow. Missing products count
	// as u = 1. Missing agents count as u = 1 when a maximum is sought and u = 0 when a minimum is
	// sought, so they span the whole arrow.
	double ret = 0;
	if (type == PRODUCTS) ret = 1;
	else if (type == AGENTS && add == 1) ret = 1;
	return ret;
    }

    /**
     * Returns the maximum or minimum of the relative arrow coordinate u
     * of the atoms of the given component type, measured along p1-p2.
     * @param p1 first reference point
     * @param p2 second reference point
     * @param type whether the component is a reactant, product or agent
     * @param m 1 to find the maximum, -1 to find the minimum
     * @return maximum or minimum of the u parameter, 0 if p1 and p2 coincide,
     * the default value if there are no such components
     */
    private double calcUMaxOrMin(DPoint3 p1, DPoint3 p2, int type, double m) {
        if (strucVectors == null) return defval(type, m);

	List fragments = strucVectors[type];
	if (fragments == null || fragments.size() == 0) return defval(type, m);
	double ux = p2.x - p1.x;
	double uy = p2.y - p1.y;
	double uz = p2.z - p1.z;
	double den = ux * ux + uy * uy + uz * uz;

        double ret = 0;
        // Coincident reference points make u undefined, so 0 is returned before any division by
        // den.
        if (den == 0) return 0;
	// Dividing the direction by the squared length, not the length, makes u = 1 fall exactly at
	// p2.
	ux /= den; uy /= den; uz /= den;
	boolean firstRun = true;
	for (int frag = fragments.size()-1; frag >= 0; --frag) {
	    Molecule localFrag = (Molecule)fragments.get(frag);
	    for (int atom = localFrag.getAtomCount()-1; atom>=0; --atom) {
		MolAtom localAtom = localFrag.getAtom(atom);
		// u is the atom's position along p1-p2 in units of the p1-p2 length, multiplied by m. With
		// m = -1 the "largest" value found is the most negative original u, so the same loop finds
		// the minimum. For example, with p1 = (0,0,0) and p2 = (2,0,0), den = 4 and ux = 0.5, so
		// an atom at x = 3 gives u = 1.5.
		double u = (ux * (localAtom.getX() - p1.x) + uy * (localAtom.getY() - p1.y) + uz * (localAtom.getZ() - p1.z))*m;
		if (firstRun || u > ret) {
		    ret = u;
		    firstRun = false;
		}
	    }
	}
	// Multiplying by m again undoes the sign flip, so the caller gets the real minimum or maximum.
	return ret*m;
    }

    /**
     * Recalculates the reaction edge points:
     * <ul>
     * <li>Determines two reference points from the centers of the reactants and products;
     *     if any of them is missing, it is derived from the other groups, or defaults are used.
     * <li>Determines the edge points from the minimum and maximum of <code>u</code> for the groups.
     * </ul>
     */
    private void recalcReactionEdgePoints() {
        double releft = 0;
        double reright = 0;
        double reagleft = 0;
        double reagright = 1;
	DPoint3 revleft = calcCenter(REACTANTS);
	DPoint3 revright = calcCenter(PRODUCTS);
	DPoint3 revagright = calcCenter(AGENTS);

        // Reference points are needed even when a side is empty. Without both groups, the arrow is
        // built around the origin or around the agents.
        if (revleft == null && revright == null) {
	    if (revagright == null) {
		// no reactants and products
		revleft = new DPoint3(-MIN_X_DIST, 0, 0);
		revright = new DPoint3(MIN_X_DIST, 0, 0);
	    } else {
		// only agents
		double xx = 0.7 * calcXSize(AGENTS);
		double yy = 0.7 * calcYSize(AGENTS);
		if (xx < MIN_X_DIST) xx = MIN_X_DIST;
		if (yy < MIN_Y_DIST) yy = MIN_Y_DIST;
		revleft = new DPoint3(revagright.x - xx, revagright.y - yy, revagright.z);
		revright = new DPoint3(revagright.x + xx, revagright.y - yy, revagright.z);
	    }
        } else if (revleft == null) {
	    // products exists, reactants not
	    double xx;
	    if (revagright == null) {
		xx = calcXSize(PRODUCTS);
		if (xx < MIN_X_DIST) xx = MIN_X_DIST;
	    }
	    else xx = revright.x - revagright.x; // combine distance with the agents
            // The missing reactant center is put 2*xx to the left of the product center on the
            // same y and z.
            revleft = new DPoint3(revright.x - 2*xx, revright.y, revright.z);
        } else if (revright == null) {
            double xx;
	    // reactants exists, products not
	    if (revagright == null) {
		xx = calcXSize(REACTANTS);
		if (xx < MIN_X_DIST) xx = MIN_X_DIST;
	    } else xx = revagright.x - revleft.x; // combine with agents
            revright = new DPoint3(revleft.x + 2*xx, revleft.y, revleft.z);
        }

        // extreme u values of the reactants, products and agents
	double reagdistright = calcUMaxOrMin(revleft, revright, REACTANTS, 1);
	double reagdistleft = calcUMaxOrMin(revleft, revright, PRODUCTS, -1);
	double realagdistleft = calcUMaxOrMin(revleft, revright, AGENTS, -1);
	double realagdistright = calcUMaxOrMin(revleft, revright, AGENTS, 1);

	// This ensures reagdistright (the reactants' extreme) is not greater than reagdistleft (the
	// products' extreme). The edge points below then always run from the reactant side towards the
	// product side, even when the groups overlap.
	if (reagdistleft < reagdistright) {
	    double s = reagdistright;
	    reagdistright = reagdistleft;
	    reagdistleft = s;
	}

	if (revagright == null) {
	    // if no agents exist then place reaction edge point to position between the min max products and reactants
	    reagleft = 0.75 * reagdistright + 0.25 * reagdistleft;
	    reagright = 0.25 * reagdistright + 0.75 * reagdistleft;
	} else {
	    // if agents appear than the edge points must be between of the reactants+agents and product+agents
	    reagleft = 0.5 * (reagdistright + realagdistleft);
	    reagright = 0.5 * (reagdistleft + realagdistright);
	}

	// The u values are turned back into coordinates along revleft-revright, so u = 0 is revleft
	// and u = 1 is revright.
	reactantsEdgePoint.x = revleft.x + (revright.x - revleft.x) * reagleft;
	reactantsEdgePoint.y = revleft.y + (revright.y - revleft.y) * reagleft;
	reactantsEdgePoint.z = revleft.z + (revright.z - revleft.z) * reagleft;
	productsEdgePoint.x = revleft.x + (revright.x - revleft.x) * reagright;
	productsEdgePoint.y = revleft.y + (revright.y - revleft.y) * reagright;
	productsEdgePoint.z = revleft.z + (revright.z - revleft.z) * reagright;

	recalcComponentCenters();
	// The stored counter marks the edge points and component centers as valid until grinvCC
	// changes again.
	reactionEdgePointsGrinvCC = grinvCC;
    }

    private void recalcComponentCenters() {
        // Recalculate the centroids of all fragments, storing these
	componentCenters = new DPoint3[TYPE_COUNT][];
        for (int i = 0; i < componentCenters.length; ++i) {
	    componentCenters[i] = new DPoint3[getComponentCount(i)];
	    for (int j = 0; j < componentCenters[i].length; ++j) {
		componentCenters[i][j] = getComponent(i, j).calcCenter();
	    }
	}
    }

    private DPoint3 getReactantsBond() {
	// The edge points are recomputed lazily when grinvCC has changed. A copy is returned so that
	// the cached point stays private.
	if (grinvCC != reactionEdgePointsGrinvCC)
	    recalcReactionEdgePoints();
	return new DPoint3(reactantsEdgePoint);
    }

    private DPoint3 getProductsBond() {
	if (grinvCC != reactionEdgePointsGrinvCC)
	    recalcReactionEdgePoints();
	return new DPoint3(productsEdgePoint);
    }

    /**
     * Determines the relative arrow-coordinate of an xyz coordinate
     * with respect to the specific arrow.
     * The distance can be used to calculate if it
     * already belongs to the product group (u >= 1), agent group (0 < u < 1) or reactant group (u <= 0).
     * @param ux the coordinate of an atom in the X axis whose relative distance to the arrow has to be computed
     * @param uy the coordinate of an atom in the Y axis
     * @param uz the coordinate of an atom in the Z axis
     * @return the relative distance u to the arrow; 0 means the projection is at the
     * arrow's first endpoint, 1 means it is at the second endpoint
     * @param arrow the two endpoints of the arrow
     */
    static public double determineArrowDistance (double ux, double uy, double uz, DPoint3[] arrow) {
        // With no arrow, every point gets u = 0 and is therefore classified as a reactant.
        if (arrow == null) return 0;
        double distx1 = (arrow[1].x - arrow[0].x);
        double disty1 = (arrow[1].y - arrow[0].y);
        double distz1 = (arrow[1].z - arrow[0].z);
	double den = distx1 * distx1 + disty1 * disty1 + distz1 * distz1;
	// Both endpoints coincide, so there is no direction to project on, and every point is treated
	// as u = 0 (reactant side).
	if (den == 0) return 0;
        // This is the projection of the point onto the arrow, divided by the squared arrow length.
        // With the arrow at (0,0,0)-(4,0,0), den = 16. A point at x = 2 gives u = 0.5 (agent
        // side), and x = 5 gives u = 1.25 (product side).
        ux = distx1 / den * (ux - arrow[0].x) + disty1 / den * (uy - arrow[0].y) + distz1 / den * (uz - arrow[0].z);
        return ux;
    }

    /**
     * Transforms xyz coordinates to a type.
     * @param arrow endpoints of the reaction arrow
     * @param x X coordinate of the point to be tested
     * @param y Y coordinate of the point to be tested
     * @param z Z coordinate of the point to be tested
     * @return based on the value obtained by the <code>determineArrowDistance</code> function:
     * agents if that's between 0 and 1, products if >= 1, reactants if <= 0
     */
    static public int determineType(double x, double y, double z, DPoint3[] arrow) {
        double u = determineArrowDistance(x, y, z, arrow);
        // The boundaries are inclusive on the outer sides: u = 0 exactly is a reactant and u = 1
        // exactly is a product. Only values strictly between them are agents.
        if (u <= 0) return REACTANTS;
        else if (u < 1) return AGENTS;
        return PRODUCTS;
    }

    /**
     * Transforms xyz coordinates to a type using the reaction arrow.
     * @param x X coordinate of the point to be tested
     * @param y Y coordinate of the point to be tested
     * @param z Z coordinate of the point to be tested
     * @return based on the value obtained by the <code>determineArrowDistance</code> function:
     * agents if that's between 0 and 1, products if >= 1, reactants if <= 0
     */
    public int determineType(double x, double y, double z) {
	return determineType(x, y, z, getReactionArrow());
    }

    private int determineType(Molecule r) {
        if (strucVectors != null) {
            for (int i=0; i<strucVectors.length; ++i) {
                List l = strucVectors[i];
                if (l != null) {
                    for (int j = l.size()-1; j>=0; --j) {
                        if (l.get(j) == r) return i;
                    }
                }
            }
        }
	DPoint3 l = r.calcCenter();
	return determineType(l.x, l.y, l.z);
    }

    /**
     * Returns the type of the specified molecule graph.
     * @param f the graph whose type must be determined
     * @return the component type shared by all of its atoms, or -1
     */
    public int getType(MoleculeGraph f) {
        // -1 is returned for null, for no atoms, and whenever atoms come from different types.
        if (f == null || f.getAtomCount() == 0) return -1;
        int type = getComponentType(getComponentID(f.getAtom(0)));
        for (int i=1; i<f.getAtomCount(); ++i) {
            if (getComponentType(getComponentID(f.getAtom(i))) != type) return -1;
        }
        return type;
    }

    /**
     * Adds a molecule as the component type determined by its position.
     *
     * @param molecule the molecule to be added
     * @param arrow uses arrow edge points to determine the component type.
     * @exception IllegalArgumentException if the molecule cannot be a reaction component
     */
    private void addComponent(Molecule molecule, DPoint3[] arrow) throws IllegalArgumentException {
	DPoint3 xy = molecule.calcCenter();
	addComponent(molecule, determineType(xy.x, xy.y, xy.z, arrow));
    }

    /**
     * Adds a component.
     *
     * @param molecule the molecule to be added
     * @param type the type of the component can be
     * <code>REACTANTS</code>, <code>PRODUCTS</code>, or
     * <code>AGENTS</code>.
     * @exception IllegalArgumentException if the molecule cannot be a reaction component
     * @see #REACTANTS
     * @see #PRODUCTS
     * @see #AGENTS
     */
    public void addComponent(Molecule molecule, int type) throws IllegalArgumentException {
	addComponent(molecule, type, false);
    }

    /**
     * Adds a component.
     *
     * @param molecule the molecule to be added
     * @param type the type of the component can be
     * <code>REACTANTS</code>, <code>PRODUCTS</code>, or
     * <code>AGENTS</code>.
     * @param clean if it's true, the atoms and bonds of the molecule are removed from all
     * existing components and the molecule is added as a new component; otherwise
     * it is fused into an existing component that contains or neighbours its atoms
     * @exception IllegalArgumentException if the molecule cannot be a reaction component
     * @see #REACTANTS
     * @see #PRODUCTS
     * @see #AGENTS
     */
    public void addComponent(Molecule molecule, int type, boolean clean) throws IllegalArgumentException {

	// Components that report they cannot be a reaction component, such as another RxnMolecule, are
	// rejected before any state changes.
	if (!molecule.canBeReactionComponent())
	    throw new IllegalArgumentException("Addition of " + molecule + " to a reaction is illegal.");

        // The molecule gets this reaction's super graph and parent before any search, so lookups
        // and fusion below see it as part of the reaction.
        molecule.superGraph = this.superGraph;
        molecule.parentGraph = this;
	molecule.setLocation(getLocation());

        // if strucVectors = null then create:
        if (strucVectors == null) strucVectors = new List[3];
        List d = strucVectors[type];
        if (d == null) strucVectors[type] = d = new ArrayList();

	Molecule fid;

        fid = whichComponentShouldContain(molecule, type);
        if (fid != null) {
            // With clean set, no component is kept to fuse into, so the new atoms and bonds are
            // removed from every component, including the one that matched, and the molecule is
            // added as a new component.
            if (clean) fid = null;
            for (int i=0; i<strucVectors.length; ++i) {
                List l = strucVectors[i];
                if (l != null) {
                    for (int j = l.size()-1; j>=0; --j) {
                        MoleculeGraph f = (MoleculeGraph)l.get(j);
                        // The component chosen for fusion keeps its atoms. All other components
                        // lose the atoms and bonds of the incoming molecule, so no atom ends up in
                        // two components.
                        if (f != fid) {
                            for (int k=molecule.getBondCount()-1; k>=0; --k)
                                f.removeBond(molecule.getBond(k), 0);
                            for (int k=molecule.getAtomCount()-1; k>=0; --k)
                                f.removeAtom(molecule.getAtom(k), 0);
                            // A merged component that is reduced to one fragment or fewer is no
                            // longer tracked as merged.
                            if (f.getFragCount() <= 1 && isMergedComponent(f)) {
                                mergedComponents.remove(f);
                            }
                            // This re-checks the list position because removeAtom on the component
                            // may already have changed the list.
                            if (f.isEmpty() && j < l.size() && f == l.get(j))
                                l.remove(j);
                        }
                    }
                }
            }
        }
        // For a new component, every atom and bond is re-parented to the molecule and re-indexed
        // from 0. Otherwise indexOf and contains on the component would report stale positions.
        if (fid==null) {
            for (int i = molecule.getAtomCount()-1; i >= 0; --i) {
                MolAtom atom = (MolAtom)molecule.getAtom(i);
                atom.parentGraph = molecule;
                atom.index = i;
            }
            for (int i = molecule.getBondCount()-1; i >= 0; --i) {
                MolBond bond = molecule.getBond(i);
                bond.setParent(molecule);
                bond.setIndex(i);
            }

            d.add(molecule);
        } else {
            fid.fuse(molecule);
        }
        addSgroupsOf(molecule);  // S-Groups to be added to our Sgroup vector
        // Absolute stereo is only turned on here, never off. One absolute component marks the
        // whole reaction as absolute.
        if (molecule.isAbsStereo()) {
            super.setAbsStereo(true); // we collect abs/r/s config information from the components
        }
        // This drops the cached connection tables, since atom and bond numbering across the union
        // has changed.
        resetCtab();
    }

    /**
     * Removes a component.
     *
     * @param type the type of the component can be
     * <code>REACTANTS</code>, <code>PRODUCTS</code>, or
     * <code>AGENTS</code>.
     * @param index the index of the component within its type
     * @return the removed component
     * @see #REACTANTS
     * @see #PRODUCTS
     * @see #AGENTS
     */
    public Molecule removeComponent(int type, int index) {
	Molecule mol = getComponent(type, index);

        strucVectors[type & TYPE_MASK].remove(index);

	if (mergedComponents != null) mergedComponents.remove(mol);
	mol.parentGraph = null;
	for (int i = mol.getAtomCount()-1; i >= 0; --i)
	    removeAtom(mol.getAtom(i));
	return mol;
    }


    /**
     * Merges the fragments touched by a given graph into one component.
     *
     * @param graph the graph the parts has to be merged
     * @param type the type of the component
     * @param merged flag if it has to be handled as a merged component
     * @exception IllegalArgumentException if the merged molecule cannot be a reaction component
     */
    public void mergeComponentParts(MoleculeGraph graph, int type, boolean merged) throws IllegalArgumentException {
	if (whichComponentContains(graph, type) != null)
	    return; // do nothing

	SelectionMolecule sm = new SelectionMolecule();
	MoleculeGraph u = this.getGraphUnion();
	MolAtom[] atoms = graph.getAtomArray();
	for(int i = 0; i < atoms.length; ++i) {
	    u.findFrag(u.indexOf(atoms[i]), sm);
	}
	Molecule r = new Molecule();
	sm.addAtomsAndBondsTo(r);
	addComponent(r, type, true);

	// bookmark this fragment
	if (merged) {
	    if (mergedComponents == null)
		mergedComponents = new ArrayList();
	    if (!mergedComponents.contains(r))
		mergedComponents.add(r);
	}
    }

    /**
     * Splits a MoleculeGraph to it's fragments.
     *
     * @param graph the graph the parts has to be separated
     * @param type the type of the component
     * @exception IllegalArgumentException if a part cannot be a reaction component
     */
    public void splitComponentParts(MoleculeGraph graph, int type) throws IllegalArgumentException {
	if (graph.getAtomCount() == 0) return;

	// clone the graph

	MoleculeGraph mg = new MoleculeGraph();
	graph.clonelesscopy(mg);
	Molecule m = new Molecule();
	mg.addAtomsAndBondsTo(m);

	// split it (consider abbreviations)

	Molecule[] fragments = findMoleculePartsToSplit(m);

	// and add fragments instead

	for (int i = 0; i < fragments.length; ++i)
	    addComponent(fragments[i], type, true);
    }

    /**
     * Gets rid of all graph objects and resets the <code>RxnMolecule</code>.
     * @param title string to be assigned as the title of the <code>RxnMolecule</code>
     */
    public void clearForImport(String title) {
	super.clearForImport(title);
        if (strucVectors != null) {
            for (int i=0; i<strucVectors.length; ++i) {
                List l = strucVectors[i];
                if (l != null) l.clear();
            }
        }
	// The edge points are zeroed in place, and the cache counters reset to -1, so the next access
	// recalculates them.
	reactantsEdgePoint.x = 0;
	reactantsEdgePoint.y = 0;
	reactantsEdgePoint.z = 0;
	productsEdgePoint.x = 0;
	productsEdgePoint.y = 0;
	productsEdgePoint.z = 0;
	componentCenters = null;
	reactionEdgePointsGrinvCC = -1;
        reactionCompleteGrinvCC = -1;
	arrow = null;
    }

    /**
     * Sets the dimensionality of the <code>RxnMolecule</code> and of its
     * components.
     */
    public void setDim(int dim) {
        int flags = getFlags();
	// The low two bits of the flags hold the dimension. For example, dim 3 sets both bits, and dim
	// 0 clears them.
	flags = (flags & ~3);
	if (dim != 0) flags |= (dim & 3);
        setFlags(flags);

	for (int i = 0; i < TYPE_COUNT; ++i)
	    for (int j = 0; j < getComponentCount(i); ++j)
		getComponent(i, j).setDim(dim);

    }

    public void setAbsStereo(boolean abs) {
	super.setAbsStereo(abs);
	for (int i = 0; i < TYPE_COUNT; ++i)
	    for (int j = 0; j < getComponentCount(i); ++j)
		getComponent(i, j).setAbsStereo(abs);
    }

    /**
     * Returns the total number of atoms in the
     * <code>RxnMolecule</code>.
     */
    public int getAtomCount() {
	return getGraphUnion().getAtomCount();
    }

    /**
     * Returns the atom with the given index.
     */
    public MolAtom getAtom(int index) {
	return getGraphUnion().getAtom(index);
    }

    /**
     * Sets the atom in the reaction.
     *
     * @param index the index of the atom to be replaced
     * @param atom the new atom
     */
    public void setAtom(int index, MolAtom atom) {
	// The same global numbering as indexOf: the index is reduced by each component's atom count
	// until it falls inside one.
	int ind = index;
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    int t = getComponentCount(i);
	    for (int j = 0; j < t; ++j) {
		Molecule mol = getComponent(i, j);
		int ac = mol.getAtomCount();
		if (ind < ac) {
		    mol.setAtom(ind, atom);
		    return;
		} else ind -= ac;
	    }
	}
	throw new ArrayIndexOutOfBoundsException("Invalid node index " + index);
    }

    /**
     * Returns the connection table of all components.
     */
    public int[][] getCtab() {
        return getGraphUnion().getCtab();
    }

    /**
     * Returns the bond table of all components as an array.
     */
    public int[][] getBtab() {return getBondTable().getMatrixArray();}

    /**
     * Creates the reaction's bond table.
     *
     * @return the bond table
     */
    public BondTable getBondTable() {
	return getGraphUnion().getBondTable();
    }

    public int[][] createCHtab() {
	return getGraphUnion().createCHtab();
    }

    public int[][] createBHtab() {
	return getGraphUnion().createBHtab();
    }


    /**
     * Returns if the specified atom is contained in one of the components.
     * @param atom the atom to be looked for
     * @return true if the atom is contained in the
     * <code>RxnMolecule</code>, otherwise returns false.
     */
    public boolean contains(MolAtom atom) {
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    int j = getComponentCount(i);
	    for (int k = 0; k < j; ++k)
		if (getComponent(i, k).contains(atom)) return true;
	}
	return false;
    }

    /**
     * Determines if the specified bond is contained in any of the components.
     * @param b the bond to be looked for
     * @return true if the specified bond is contained in the <code>RxnMolecule</code>, otherwise
     * returns false.
     */
    public boolean contains(MolBond b) {
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    int j = getComponentCount(i);
	    for (int k = 0; k < j; ++k)
		if (getComponent(i, k).contains(b)) return true;
	}
	return false;
    }

    /**
     * Returns if any component has an atom set.
     * @return <CODE>true</CODE> if it does contain, otherwise returns false.
     */
    public boolean hasAtomSet() {
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    int t = getComponentCount(i);
	    for (int j = 0; j < t; ++j)
		if (getComponent(i, j).hasAtomSet()) return true;
	}
        return false;
    }

    /**
     * Returns if any component has a bond set.
     * @return <CODE>true</CODE> if it does contain, otherwise returns false.
     */
    public boolean hasBondSet() {
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    int t = getComponentCount(i);
	    for (int j = 0; j < t; ++j)
		if (getComponent(i, j).hasBondSet()) return true;
	}
        return false;
    }

    /**
     * The global atom index counts the atoms of all earlier components in the order reactants,
     * products, agents, plus the local index. For example, a 5-atom reactant followed by a product
     * atom at local index 2 gives 7.
     */
    public int indexOf(MolAtom a) {
        int r = 0;
        MoleculeGraph p = a.getParent();
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    int t = getComponentCount(i);
	    for (int j = 0; j < t; ++j) {
		Molecule mol = getComponent(i, j);
                if (mol == p) {
                    int rr = mol.indexOf(a);
                    if (rr >= 0) r += rr;
                    else r = -1;
                    // The atom's parent component is found but it does not list the atom, so -1 is
                    // returned.
                    return r;
                }
		r += mol.getAtomCount();
	    }
	}
        return -1;
    }

    public int indexOf(MolBond b) {
	int r = 0;
	MoleculeGraph p = b.getParent();
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    int t = getComponentCount(i);
	    for (int j = 0; j < t; ++j) {
		Molecule mol = getComponent(i, j);
                if (mol == p) {
                    int rr = mol.indexOf(b);
                    if (rr >= 0) r += rr;
                    else r = -1;
                    return r;
                }
		r += mol.getBondCount();
	    }
	}
        return -1;
    }

    /**
     * Adds an atom to the <code>RxnMolecule</code>.
     * The atom is added to the component that contains one of its ligands;
     * otherwise a new component is created whose type depends on the atom's
     * position relative to the reaction arrow.
     * @param atom the atom to be added
     */
    public void add(MolAtom atom) {
        Molecule r = whichComponentShouldContain(atom);
        if (r == null) {
            r = new Molecule(this, 32, 32);
            // The new component's type comes from the atom's position relative to the reaction
            // arrow. Its initial capacity is 32 atoms and 32 bonds.
            addComponent(r, determineType(atom.getX(), atom.getY(), atom.getZ()));
        }
        r.add(atom);
    }

    /**
     * @return the total number of bonds in the
     * <code>RxnMolecule</code>.
     */
    public int getBondCount() {
	return getGraphUnion().getBondCount();
    }

    /**
     * Returns the specified bond.
     * @param i the index of the retrieved bond
     * @return the retrieved bond
     */
    public MolBond getBond(int i) {
	return getGraphUnion().getBond(i);
    }

    /**
     * Sets the specified bond.
     * @param i the index of the bond to be replaced
     * @param b the new bond
     */
    public void setBond(int i, MolBond b) {
        // The same numbering scheme applies to bonds.
        int ind = i;
	for (int j = 0; j < TYPE_COUNT; ++j) {
	    int t = getComponentCount(j);
	    for (int k = 0 ; k < t; ++k) {
	        Molecule mol = getComponent(j, k);
		int mbc = mol.getBondCount();
		if (ind < mbc) {
		    mol.setBond(ind, b);
		    return;
		} else ind -= mbc;
	    }
	}
	throw new ArrayIndexOutOfBoundsException("Invalid edge index " + i);
    }

    /**
     * Replaces the specified bond in all components.
     * @param a old bond
     * @param b the new bond
     */
    public void replaceBond(MolBond a, MolBond b) {
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    int t = getComponentCount(i);
	    for (int j = 0; j < t; ++j)
		getComponent(i, j).replaceBond(a, b);
	}
    }

    /**
     * Adds a bond to the component containing its atoms.
     * If the two atoms belong to different components, these are fused.
     * @param bond the bond to be added
     */
    public void add(MolBond bond) {
	MolAtom a = bond.getAtom1();
	MolAtom b = bond.getAtom2();
	Molecule as = whichComponentContains(a);
	MoleculeGraph bs = whichComponentContains(b);
        // A bond joining two different components merges them. The second one is removed from all
        // lists and from the merged set, so it does not stay behind as an empty duplicate.
        if (as != null && bs != null && as != bs) {
            // the two fragments become one, then the bond is added to it
            as.fuse0(bs, true);
            as.add(bond);
            if (strucVectors != null) {
                for (int i = 0; i < strucVectors.length; ++i) {
                    if (strucVectors[i] != null) {
                        strucVectors[i].remove(bs);
                        if (mergedComponents != null) {
                            mergedComponents.remove(bs);
                        }
                    }
                }
            }
        } else {
            // A bond between atoms of the same component, or with only one atom known, goes to
            // that component. If neither atom is known, the bond is dropped.
            MoleculeGraph cleaner = (as != null) ? as : bs;
            if (cleaner != null) cleaner.add(bond);
        }
    }

    public Molecule simplifyIncompleteReactionToMolecule() {
        Molecule r = null;
        int count = 0;
        for (int i = 0; i<TYPE_COUNT; ++i) {
            int cc = getComponentCount(i);
            // Only when exactly one component exists in total is that component returned instead
            // of the reaction.
            if (cc==1) r = getComponent(i, 0);
            count += cc;
        }
        if (count==1) return r;
        return this;
    }

    /**
     * Removes an atom from the <code>RxnMolecule</code>.
     * @param atom the atom to be removed
     * @param flags removal flags; if bit 32 is set, a component is removed
     * only if it has no atoms and no properties, otherwise when it is empty
     */
    public void removeAtom(MolAtom atom, int flags) {
        if (strucVectors == null) return;
        for (int i=0; i<strucVectors.length; ++i) {
            List l = strucVectors[i];
            if (l!=null) {
                for (int j = l.size()-1; j >= 0; --j) {
                    MoleculeGraph mol = (MoleculeGraph)l.get(j);
                    mol.removeAtom(atom, flags);
                    // If the component's removeAtom changed the list, for example by removing
                    // itself, the indices are stale, so the method stops after resetting the
                    // tables.
                    if (j >= l.size() || mol != l.get(j)) {
                        resetCtab();
                        return;
                    }
                    // Flag bit 32 keeps empty components that still carry properties. Without it,
                    // any component reported as empty is removed.
                    if ((flags & 32) != 0) {
                        if (mol.getAtomCount() == 0 && mol.properties().size() == 0) {
                            l.remove(j);
                            if (mergedComponents != null)
                                mergedComponents.remove(mol);
                        }
                    } else if (mol.isEmpty()) {
                        l.remove(j);
                        if (mergedComponents != null)
                            mergedComponents.remove(mol);
                    }
                    resetCtab();
                }
            }
        }
    }

    /**
     * Removes the atom with the given index.
     * @param a the index of the atom to be removed
     * @param flags removal flags; if bit 32 is set, a component is removed
     * only if it has no atoms and no properties, otherwise when it is empty
     */
    public void removeAtom(int a, int flags) {
        int ind = a;
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    int t = getComponentCount(i);
            List l = strucVectors[i];
	    for (int j = 0; j < t; ++j) {
	        Molecule mol = getComponent(i, j);
		int mbc = mol.getAtomCount();
		if (ind < mbc) {
		    mol.removeAtom(ind, flags);
                    // The same list-change check as in removeAtom(MolAtom, int): the component is
                    // only dropped when it is still at index j.
                    if (j < l.size() && mol == l.get(j)) {
                        if ((flags & 32) != 0) {
                            if (mol.getAtomCount() == 0 && mol.properties().size() == 0) {
                                l.remove(j);
                                if (mergedComponents != null)
                                    mergedComponents.remove(mol);
                            }
                        } else if (mol.isEmpty()) {
                            l.remove(j);
                            if (mergedComponents != null)
                                mergedComponents.remove(mol);
                        }
                        resetCtab();
                        return;
                    } else {
                        resetCtab();
                        return;
                    }
		} else ind -= mbc;
	    }
	}
	throw new ArrayIndexOutOfBoundsException("Invalid node index " + a);
    }

    /**
     * Removes a bond from all components.
     */
    protected void removeBond(MolBond bond, int flags) {
        if (strucVectors == null) return;
        for (int i=0; i<strucVectors.length; ++i) {
            List l = strucVectors[i];
            if (l!=null) {
                for (int j=0; j<l.size(); ++j) {
                    ((MoleculeGraph)l.get(j)).removeBond(bond, flags);
                    resetCtab();
                }
            }
        }
    }

    /**
     * Removes the bond with the given index.
     * @param i the index of the bond to be removed
     * @param flags removal flags passed to the component
     */
    protected void removeBond(int i, int flags) {
        int ind = i;
	for (int j = 0; j < TYPE_COUNT; ++j) {
	    int t = getComponentCount(j);
	    for (int k = 0; k < t; ++k) {
	        Molecule mol = getComponent(j, k);
                int mbc = mol.getBondCount();
                if (ind < mbc) {
	            mol.removeBond(ind, flags);
                    resetCtab();
                    return;
                } else ind -= mbc;
	    }
	}
	throw new ArrayIndexOutOfBoundsException("Invalid edge index " + i);
    }

    /**
     * Deletes all bonds from each component.
     */
    public void removeAllBonds() {
        if (strucVectors == null) return;
        for (int i=0; i<strucVectors.length; ++i) {
            List l = strucVectors[i];
            if (l!=null) {
                for (int j=0; j<l.size(); ++j)
                    ((MoleculeGraph)l.get(j)).removeAllBonds();
            }
        }
    }

    /**
     * Deletes all atoms and bonds from each component.
     */
    public void removeAll() {
        super.removeAll();
        if (strucVectors != null) {
            for (int i=0; i<strucVectors.length; ++i) {
                List l = strucVectors[i];
                if (l!=null) {
                    for (int j=0; j<l.size(); ++j)
                        ((MoleculeGraph)l.get(j)).removeAll();
                    l.clear();
                }
            }
        }
        if (!isSingleStepReaction()) {
            ArrayList steps = getReactionSteps();
            for (int i = 0; i < steps.size(); i++) {
                RxnMolecule r = (RxnMolecule) steps.get(i);
                r.removeAll();
            }
            // This branch only runs for multi-step reactions, and it discards the step map after
            // the steps are emptied.
            msLogic.clear();
            msLogic = null;
        }
    }

    protected boolean isRealAtomParent() {return false;}

    /**
     * Regenerates the bonds of all components.
     */
    public void regenBonds() {
        if (strucVectors == null) return;
        for (int i=0; i<strucVectors.length; ++i) {
            List l = strucVectors[i];
            if (l!=null) {
                for (int j=0; j<l.size(); ++j)
                    ((MoleculeGraph)l.get(j)).regenBonds();
            }
        }
    }

    /**
     * Sorts the bonds of every component according to the given bond order.
     * @param bondOrder specifies the order.
     */
    public void sortBondsAccordingTo(MolBond[] bondOrder) {
        if (strucVectors == null) return;
        for (int i=0; i<strucVectors.length; ++i) {
            List l = strucVectors[i];
            if (l!=null) {
                for (int j=0; j<l.size(); ++j)
                    ((MoleculeGraph)l.get(j)).sortBondsAccordingTo(bondOrder);
            }
        }
    }

    public void setLocation(DPoint3 p) {
        super.setLocation(p);
        if (strucVectors == null) return;
        for (int i=0; i<strucVectors.length; ++i) {
            List l = strucVectors[i];
            if (l!=null) {
                for (int j=0; j<l.size(); ++j)
                    ((Molecule)l.get(j)).setLocation(p);
            }
        }
    }


    public void mergeAtoms(MolAtom dest, MolAtom source) {

        Molecule r = whichComponentContains(dest);
        if (r == null) r = whichComponentContains(source);
	r.mergeAtoms(dest, source);

	if (isSingleStepReaction()) {
            // Merging an atom with itself changes the component but not the reaction layout.
            if (dest == source) return; // don't modify the rxn

            removeAtom(source);

            int type = determineType(r);

            // The selection is filled before fixComponent fuses components, so every bond that
            // existed before the merge can be re-added to the fused component.
            SelectionMolecule s = new SelectionMolecule();
            fillSelectionMolecule(s);
            // fuse the components of this type that now share atoms with dest's component
            fixComponent(dest, type);
            Molecule nr = whichComponentContains(dest);
            // add the bonds that touch the new component but are missing from it
            for (int i = 0; i < s.getBondCount(); ++i) {
                MolBond b = s.getBond(i);
                MolAtom b1 = b.getAtom1();
                MolAtom b2 = b.getAtom2();

                // This adds bonds that touch the fused component but are not in it yet, so none
                // are lost when components are joined.
                if ((nr.contains(b1) || nr.contains(b2)) &&
                    !nr.contains(b)) {

                    nr.add(b);
                }
            }
            // Fusion moves component centers, so this type's list is re-sorted along the arrow.
            fixOrder(type);
	} else updateComponentRoles();
    }

    /**
     * Fuses the graph union of the given graph into this reaction.
     */
    public void fuse(MoleculeGraph mol, boolean mapOnly) {
        fuse0(mol.getGraphUnion(), mapOnly);
    }

    protected void fuse0(MoleculeGraph mol, boolean shouldHandleInvalid) {
        if (mol.isEmpty()) return;

        if (mol instanceof MoleculeGraph)
            updateDim((MoleculeGraph) mol);

        int type = -1;
        Molecule cleaner = whichComponentShouldContain(mol);

        // In a single-step reaction, a graph that touches no component becomes a new component
        // whose type comes from its center.
        if (cleaner == null) {
            if (isSingleStepReaction()) {
                // new component, its type is determined by its position
                cleaner = new Molecule(this, mol.getAtomCount(), mol.getBondCount());

                DPoint3 xy = mol.calcCenter();
                type = determineType(xy.x, xy.y, xy.z);
                cleaner.fuse0(mol, shouldHandleInvalid);

                if (strucVectors == null) strucVectors = new List[3];
                List fragments = strucVectors[type];
                if (fragments == null) strucVectors[type] = fragments = new ArrayList();

                fragments.add(cleaner);
                // The counter is bumped because a component was appended directly, without
                // addComponent's table reset.
                ++grinvCC;
            }
        } else {
            cleaner.fuse0(mol, shouldHandleInvalid);
            type = determineType(cleaner);
            // Fusing may connect this component to others of its type, so those are absorbed too.
            fixComponent(cleaner.getAtom(0), type);
        }

        if (isSingleStepReaction()) fixOrder(type);
        if (mol instanceof Molecule) addSgroupsOf((Molecule)mol);
    }

    public void setSgroupParent(MolAtom a, Sgroup parent, boolean validate) {
        Molecule mcs = whichComponentContains(a);
        if (mcs == null) throw new IllegalArgumentException("Neither reactants, nor products or agents contain atom " + a);
        mcs.setSgroupParent(a, parent, validate);
    }

    public void clonecopy(MoleculeGraph graph) {

	if (graph instanceof RxnMolecule) {
	    RxnMolecule rm = (RxnMolecule)graph;
	    // S-groups are skipped in the super copy and cleared here, because they are re-cloned per
	    // component below with addSgroupClones.
	    super.clonecopyWithoutSgroups(rm);
            rm.removeAllSgroups();
	    rm.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
	    rm.productsEdgePoint = new DPoint3(productsEdgePoint);
	    rm.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            rm.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
	    // Centers are dropped, not copied, so the copy recomputes them from its own components.
	    rm.componentCenters = null;
	    if (rm.mergedComponents != null)
		rm.mergedComponents.clear();

            if (!isSingleStepReaction()) {
                rm.msLogic = new HashMap<MRArrow, RxnMolecule>();
                List<Molecule> comps = getAllFragments();
                ArrayList<Molecule> clonedComps = new ArrayList<Molecule>();
                Iterator<Molecule> it = comps.iterator();
                while(it.hasNext()) {
                    Molecule oldComp = it.next();
                    Molecule newComp = (Molecule) oldComp.clone();
                    clonedComps.add(newComp);
                }
                // Each step is rebuilt from the cloned components. The same clone is shared when a
                // component appears in several steps, which keeps the copy's steps sharing
                // components like the original.
                for (MRArrow arrow: msLogic.keySet()) {
                    RxnMolecule oldRxn = msLogic.get(arrow);
                    RxnMolecule newRxn = new RxnMolecule();
                    it = comps.iterator();
                    while(it.hasNext()) {
                        Molecule oldComp = it.next();
                        long id = oldRxn.getComponentID(oldComp);
                        int type = oldRxn.getComponentType(id);
                        if (type>=0) {
                            Molecule newComp = clonedComps.get(comps.indexOf(oldComp));
                            newRxn.addComponent(newComp, type);
                            if (isMergedComponent(oldComp)) {
                                if (newRxn.mergedComponents == null) newRxn.mergedComponents = new ArrayList();
                                newRxn.mergedComponents.add(newComp);
                            }
                        }
                    }
                    MRArrow newArrow;
                    if (oldRxn.arrow == null) {
                        newRxn.setReactionArrow0();
                        newArrow = newRxn.arrow;
                    } else {
                        newRxn.arrow = (MRArrow) oldRxn.arrow.clone();
                        newArrow = newRxn.arrow;
                    }
                    newRxn.setReactionArrowType(oldRxn.getReactionArrowType());
                    rm.msLogic.put(newArrow, newRxn);
                }
                rm.updateComponentRoles();
            }
            else {
                rm.msLogic = null;
                if (this.arrow == null) rm.arrow = null;
                else {
                    rm.arrow = (MRArrow) this.arrow.clone();
                    // The type is set again after cloning the arrow.
                    rm.arrow.setType(arrow.getType());
                }
            }

            if (isSingleStepReaction()) {
                if (strucVectors == null) {
                    rm.strucVectors = null;
                    return;
                } else rm.strucVectors = new List[3];

                for (int i = 0; i < strucVectors.length; ++i) {
                    List fragments = strucVectors[i];
                    if (fragments == null) { rm.strucVectors[i] = null; continue; }

                    List rmStVector = rm.strucVectors[i];
                    if (rmStVector == null) rm.strucVectors[i] = rmStVector = new ArrayList();
                    else rmStVector.clear();
                    for (int j = 0; j < fragments.size(); ++j) {
                        Molecule gr = (Molecule) fragments.get(j);
                        Molecule m = gr.cloneMolecule();
                        // Each cloned component is re-parented to the copy, so lookups in the copy
                        // do not reach back to this reaction.
                        m.superGraph = rm.superGraph;
                        m.parentGraph = rm;
                        rmStVector.add(m);
                        rm.addSgroupClones(this, gr, m);
                        if (isMergedComponent(gr)) {
                            if (rm.mergedComponents == null) rm.mergedComponents = new ArrayList();
                            rm.mergedComponents.add(m);
                        }
                    }
                }
            }

	} else {
	    super.clonecopy(graph);
	}
    }

    public void clonecopy(int[] noAtoms, MoleculeGraph graph) {
	if (graph instanceof RxnMolecule) {
	    RxnMolecule rm = (RxnMolecule)graph;
	    super.clonecopyMoleculeGraphWithoutSgroups(null, new MolBond[0], 0, rm);
        } else {
            throw new IllegalArgumentException("Cannot clonecopy RxnMolecule into " +
                                               graph.getClass());
        }
    }

    public List<Molecule> getAllFragments() {
        List<Molecule> comps = new ArrayList();
        if (isSingleStepReaction()) {
            // Components are collected in the order products, reactants, agents. Duplicates are
            // skipped by identity-based contains, assuming Molecule keeps Object's equals.
            for (int i = 0; i < getProductCount(); i++) {
                Molecule prod = getProduct(i);
                if (!comps.contains(prod)) comps.add(prod);
            }
            for (int i = 0; i < getReactantCount(); i++) {
                Molecule reacts = getReactant(i);
                if (!comps.contains(reacts)) comps.add(reacts);
            }
            for (int i = 0; i < getAgentCount(); i++) {
                Molecule agent = getAgent(i);
                if (!comps.contains(agent)) comps.add(agent);
            }
        } else {
            Iterator<RxnMolecule> it = getReactionSteps().iterator();
            while(it.hasNext()) {
                RxnMolecule rxn = it.next();
                List<Molecule> subComps = rxn.getAllFragments();
                for (Molecule comp: subComps) {
                    if (!comps.contains(comp)) comps.add(comp);
                }
            }
        }
        return comps;
    }


    public void clonelesscopy(MoleculeGraph graph) {

	super.clonelesscopy(graph);

	if (graph instanceof RxnMolecule) {

	    RxnMolecule rm = (RxnMolecule)graph;

	    rm.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
	    rm.productsEdgePoint = new DPoint3(productsEdgePoint);
	    rm.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            rm.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
	    rm.componentCenters = null;
	    if (rm.mergedComponents != null)
		rm.mergedComponents.clear();
	    // The copy always gets an arrow, even when this reaction has none.
	    if (rm.arrow == null) rm.arrow = new MRArrow();
            rm.arrow.setType(arrow.getType());

            if (strucVectors == null) {
                rm.strucVectors = null;
                return;
            } else {
                if (rm.strucVectors == null) rm.strucVectors = new List[3];
            }

            for (int i = 0; i < strucVectors.length; ++i) {
                List fragments = strucVectors[i];
                if (fragments == null) { rm.strucVectors[i] = null; continue; }

                List rmStVector = rm.strucVectors[i];
                if (rmStVector == null) rm.strucVectors[i] = rmStVector = new ArrayList();
                else rmStVector.clear();
                for (int j = 0; j < fragments.size() ; ++j) {
                    Molecule gr = (Molecule) fragments.get(j);
                    Molecule n = (Molecule) gr.newInstance();
                    gr.clonelesscopy(n);
                    if (isMergedComponent(gr)) {
                        if (rm.mergedComponents == null) rm.mergedComponents = new ArrayList();
                        rm.mergedComponents.add(n);
                    }
                    n.superGraph = rm.superGraph;
                    n.parentGraph = rm;
                    rmStVector.add(n);
                }
            }
	}
    }

    /**
     * Clones a <code>RxnMolecule</code>. It will be copied deeply.
     */
    public Molecule cloneMolecule() {
        RxnMolecule n = new RxnMolecule();
        clonecopy(n);
        return n;
    }

    /**
     * Returns a new empty <code>RxnMolecule</code> made similar to this one.
     * @return the new <code>MoleculeGraph</code>.
     */
    public MoleculeGraph newInstance() {
	RxnMolecule mrole = new RxnMolecule();
	makeItSimilar(mrole);
	return mrole;
    }

    protected void makeItSimilar(MoleculeGraph mglabel) {
	super.makeItSimilar(mglabel);
	if (mglabel instanceof RxnMolecule) {
	    RxnMolecule rmlabel = (RxnMolecule)mglabel;
	    // The new instance starts with this reaction's arrow endpoints, which may create a default
	    // arrow here if none was set.
	    rmlabel.setReactionArrow(getReactionArrow());
	}
    }

    /**
     * Fuses into the component containing the given atom every other component
     * of the given type that contains one of its atoms.
     * @return true if a component containing the atom was found
     */
    private boolean fixComponent(MolAtom a, int type) {
        Molecule comp = null;
        boolean retVal = false;    // Fixed components
        comp = whichComponentContains(a);
        int cc = comp.getAtomCount();

        if (comp != null) {
            for (int j = strucVectors[type].size()-1; j >= 0; --j) {
                Molecule m = (Molecule)strucVectors[type].get(j);
                for (int i = 0; i < cc; ++i) {
                    // Any other component of the same type that shares an atom with comp is fused
                    // into it. The merged flag carries over to comp.
                    if (m != comp && m.contains(comp.getAtom(i))) {
                        comp.fuse0(m, true);
                        if (isMergedComponent(m)) {
                            mergedComponents.remove(m);
                            if (!isMergedComponent(comp)) mergedComponents.add(comp);
                        }
                        strucVectors[type].remove(m);
                    }
                }
            }
            retVal = true;
        }
        return retVal;
    }

    private void replaceEmptyComponent(Molecule comp, int type) {

        Molecule empty = null;
        Iterator<Molecule> it = getAllFragments().iterator();
        while (it.hasNext() && empty == null) {
            Molecule f = it.next();
            if (f.getAtomCount()== 0 && f.getBondCount() == 0) empty = f;
        }
        // In a single-step reaction, an empty component is replaced by comp of the given type.
        if (isSingleStepReaction()) {
            removeComponent(type, getComponentIndex(getComponentID(empty)));
            addComponent(comp, type);
            if (isMergedComponent(empty)) {
                mergedComponents.remove(empty);
                mergedComponents.add(comp);
            }
        } else {
            if (empty != null) {
                Iterator<RxnMolecule> it2 = getReactionSteps().iterator();
                while (it2.hasNext()) {
                    RxnMolecule r = it2.next();
                    if (r.getComponentID(empty) >= 0) {
                        int t = r.getComponentType(r.getComponentID(empty));
                        r.replaceEmptyComponent(comp, t);
                    }
                }
                updateComponentRoles();
            }
        }
    }

    public void splitAllDisconnectedComponents() {
        for (int i = 0; i < TYPE_COUNT; i++) {
            if (strucVectors[i] != null) {
                for (int ii = 0; ii < strucVectors[i].size(); ii++) {
                    splitDisconnectedComponent(i, ii);
                }
            }
        }
    }

    public void splitDisconnectedComponent(long id) {
        splitDisconnectedComponent (getComponentType(id), getComponentIndex(id));
    }

    public void splitDisconnectedComponent(int type, int index) {
        if (isSingleStepReaction()) {
            if (strucVectors == null || strucVectors[type] == null) return;
            Molecule mol = getComponent(type, index);
            // A single-fragment or merged component is left as is. Merged components stay together
            // deliberately.
            if (mol.getFragCount() == 1 || isMergedComponent(mol)) return;
            removeComponent(type, index);

            // With S-groups, fragments joined by a non-contracted S-group stay together. Otherwise
            // every fragment becomes its own component.
            if (mol.getSgroupCount() > 0) {
                Molecule[] fragments = findMoleculePartsToSplit(mol);
                for (int i = 0; i < fragments.length; ++i)
                    addComponent(fragments[i], type);
            } else if (mol.getFragCount() > 1) {
                MoleculeGraph[] fragments = mol.findFrags(mol.getClass());
                for (int i = 0; i < fragments.length; ++i)
                    addComponent((Molecule) fragments[i], type);
            }
            // The new components are appended, so the list is re-sorted along the arrow.
            fixOrder(type);
        } else {
            ArrayList<RxnMolecule> steps = getReactionSteps();
            ArrayList<RxnMolecule> matchingSteps = new ArrayList();
            MoleculeGraph mol = getComponent(type, index);
            if (mol.getFragCount() > 1) {
                Iterator<RxnMolecule> it = steps.iterator();
                while (it.hasNext()) {
                    RxnMolecule step = it.next();
                    if (step.contains(mol)) matchingSteps.add(step);
                }
                MoleculeGraph[] fragments = mol.findFrags(mol.getClass());
                Iterator<RxnMolecule> it2 = matchingSteps.iterator();
                while (it2.hasNext()) {
                    RxnMolecule rxn = it2.next();
                    long id = rxn.getComponentID((Molecule)mol);
                    int t = rxn.getComponentType(id);
                    rxn.removeComponent(t, rxn.getComponentIndex(id));
                    for (int i = 0; i < fragments.length; ++i)
                        rxn.addComponent((Molecule)fragments[i], t);
                    rxn.fixOrder(t);
                }
            }
            updateComponentRoles();
        }
    }

    /**
     * Calculates the relative arrow coordinates of the components of the given type
     * and sorts them accordingly.
     */
    private void fixOrder(int type) {
        if (strucVectors != null && strucVectors[type] != null) {
            DPoint3[] arrow = getReactionArrow0();

            List fragments = strucVectors[type];
            double[] dist = new double[fragments.size()];
            for (int f = 0; f < dist.length; ++f) {
                DPoint3 xy = ((Molecule)fragments.get(f)).calcCenter();
                // Components are sorted by the arrow coordinate of their centers, so they read
                // from the arrow start to its end.
                dist[f] = determineArrowDistance(xy.x, xy.y, xy.z, arrow);
            }
            sortStructures(fragments, dist);
        }
    }


    /**
     * Sorts a list of {@link Molecule}s in ascending order of their
     * relative arrow coordinates (insertion sort).
     * @param structures	the components to be sorted
     * @param distances	    relative arrow coordinate of each component, sorted along
     */
    private static void sortStructures(List<Molecule> structures, double[] distances) {
	int length = structures.size();

	// This is an insertion sort that moves both lists together. An element moves before another
	// only when its distance is strictly smaller, so components with equal distances keep their
	// current relative order.
	for(int i = 1; i < length; ++i) {
	    Molecule f = (Molecule)structures.get(i);
	    double d = distances[i];
	    int insertion_place = 0;

	    for(int j = i-1; j >= 0; --j) {
		if(d > distances[j]) {
		    insertion_place = j + 1;
		    break;
		}
	    }
	    for(int j = i; j > insertion_place; --j) {
		structures.set(j, structures.get(j-1));
		distances[j] = distances[j-1];
	    }
	    // The component and its distance are written back at the same slot, so the two lists stay
	    // aligned for the next pass.
	    structures.set(insertion_place, f);
	    distances[insertion_place] = d;
	}
    }

    public void transform(CTransform3D trans, boolean calctrans) {
	super.transform(trans, calctrans);
	for (int i = 0; i < TYPE_COUNT; ++i)
	    for (int j = 0; j < getComponentCount(i); ++j)
		getComponent(i, j).transform(trans, calctrans);
	transformReactionArrow(trans);
    }

    protected void transformReactionArrow(CTransform3D trans) {
	// The cached edge points are moved with the atoms so they stay consistent without a
	// recalculation. Centers are dropped and recomputed on demand.
	trans.transform(reactantsEdgePoint);
	trans.transform(productsEdgePoint);
	componentCenters = null;
	if (arrow!= null) {
	    arrow.transform(trans, 0, null);
	}
    }

    /**
     * Splits a molecule into its fragments, keeping together the fragments
     * that belong to the same (not contracted superatom) root S-group.
     * @param mol the molecule we would like to split
     * @return the resulting molecules
     */
    private Molecule[] findMoleculePartsToSplit(Molecule mol) {
        Sgroup[] superatoms = mol.getRootSgroups();

        int[] supFrag = mol.getFragIds();
        int[] maxFrag = new int[supFrag.length];

        // supFrag keeps each atom's original fragment ID, while maxFrag is rewritten so that all
        // fragments of one S-group share the ID of the fragment of the group's first atom.
        System.arraycopy(supFrag, 0, maxFrag, 0, supFrag.length);

        for (int i = 0; i < superatoms.length; ++i) {
            Sgroup sa = superatoms[i];
            // A contracted superatom is drawn as one atom, so its atoms are not used to pull
            // separate fragments together.
            if (sa instanceof SuperatomSgroup && ((SuperatomSgroup)sa).isContracted()) {
                // contracted superatoms do not join fragments
                continue;
            }

            int superatomFrag = maxFrag[mol.indexOf(sa.getAtom(0))];

            // map all fragments of the S-group to the fragment of its first atom
            for (int atomno = 1; atomno < sa.getAtomCount(); ++atomno) {
                int fi = maxFrag[mol.indexOf(sa.getAtom(atomno))];
                // Every atom whose fragment ID equals fi is relabelled, so fragments already
                // merged through an earlier S-group follow along.
                if (fi != superatomFrag)
                    for (int f = 0; f < maxFrag.length; ++f)
                        if (maxFrag[f] == fi)
                            maxFrag[f] = superatomFrag;
            }
        }
        // Create all of these Molecules, then add them up and return
        MoleculeGraph[] mcscomp = mol.findFrags(mol.getClass());
        Molecule[] fragments = new Molecule[mcscomp.length];
        int count = 0;
        for (int cid = 0; cid < mcscomp.length; ++cid) {
            MoleculeGraph comp = ((Molecule)mcscomp[cid]);

            // find an atom of this fragment
            int associatedAbbreviation = 0;

            // This finds an atom of fragment cid in the original IDs, which assumes findFrags
            // returns fragments in fragment-ID order. maxFrag of that atom then names the group
            // the fragment belongs to.
            while (associatedAbbreviation < maxFrag.length && supFrag[associatedAbbreviation] != cid)
                ++associatedAbbreviation;

            // fuse the fragment into the group's molecule built so far
            if (fragments[maxFrag[associatedAbbreviation]] == null) {
                fragments[maxFrag[associatedAbbreviation]] = (Molecule)comp;
                ++count;
            } else {
                fragments[maxFrag[associatedAbbreviation]].fuse(comp);
            }
        }

        Molecule[] ret = new Molecule[count];
        // This compacts the sparse array, keeping group order by fragment ID.
        for (int i = 0, ind = 0; i < fragments.length; ++i)
            if (fragments[i] != null)
                ret[ind++] = fragments[i];

        return ret;
    }

    /**
     * Adds the parts of a molecule to the reaction, each with the component type
     * determined by its position relative to the given arrow, then rebuilds the structures.
     * @param mol the new molecule added
     * @param arrow the endpoints of the arrow
     *
     */
    private void addMolecule(Molecule mol, DPoint3[] arrow) {
        // A molecule with S-groups is split with its S-groups kept intact. Otherwise each fragment
        // is added separately.
        if  (mol.getSgroupCount() > 0) {
            // split molecule first
            Molecule[] fragments = findMoleculePartsToSplit(mol);
            for (int i = 0; i < fragments.length; ++i) {
                // add all
                addComponent(fragments[i], arrow);
            }

        } else {
            MoleculeGraph[] fragments = mol.findFrags(mol.getClass());
            for (int i = 0; i < fragments.length; ++i) {
                // add all
                addComponent((Molecule)fragments[i], arrow);
            }
        }

        // An arrow is set from the given points if none exists, then structures are re-sorted with
        // its type preserved.
        if (this.arrow == null) setReactionArrow(arrow);
	rebuildStructures0(arrow, this.arrow.getType());
    }

    private void addMolecule(Molecule mol) {
	addMolecule(mol, getReactionArrow());
    }

    /**
     * @param mol the molecule to be split into reaction components.
     * @return a <code>RxnMolecule</code> object
     */
    public static RxnMolecule createReaction(Molecule mol, DPoint3[] arrow, int type) {
	RxnMolecule reaction = new RxnMolecule();
	// The arrow and its type must be set before adding, because addMolecule rebuilds the roles
	// from them.
	reaction.setReactionArrow0(arrow);
	reaction.setReactionArrowType(type);
	reaction.addMolecule(mol, arrow);
	return reaction;
    }

    /**
     * @param mol the molecule to be split into reaction components.
     * @return a <code>RxnMolecule</code> object
     */
    public static RxnMolecule createReaction(MoleculeGraph mol, DPoint3[] arrow) {
	RxnMolecule reaction = new RxnMolecule();
	reaction.addMolecule((Molecule)mol, arrow);
	return reaction;
    }

    public MoleculeGraph getGraphUnion() {return getGraphUnionAsSelection();}

    /**
     * The subgraph count sums all components, and getSubGraphs fills dest in the same order using
     * these counts as offsets.
     */
    protected final int getSubGraphCount() {
	int r = 0;
	for (int i = 0; i < TYPE_COUNT; ++i)
	    for (int j = 0; j < getComponentCount(i); ++j)
		r += getComponent(i, j).getSubGraphCount();
	return r;
    }

    protected final void getSubGraphs(MoleculeGraph[] dest, int s) {
	for (int i = 0; i < TYPE_COUNT; ++i)
	    for (int j = 0; j < getComponentCount(i); ++j) {
		Molecule comp = getComponent(i, j);
		comp.getSubGraphs(dest, s);
		s += comp.getSubGraphCount();
	    }
    }

    protected void fillSelectionMolecule(SelectionMolecule sm) {
	for (int i = 0; i < TYPE_COUNT; ++i)
	    for (int j = 0; j < getComponentCount(i); ++j)
		getComponent(i, j).fillSelectionMolecule(sm);
    }

    /**
     * Returns the number of structures of a specific type.
     * @param	type can be <code>RxnMolecule.AGENTS</code>, <code>RxnMolecule.REACTANTS</code>, or
     * <code>RxnMolecule.PRODUCTS</code>.
     */
    public int getStructureCount(int type) {return getComponentCount(type);}
    /**
     * Returns the structure of specified subscript of a
     * <code>RxnMolecule</code>.
     * @param type can be <code>RxnMolecule.AGENTS</code>,
     * <code>RxnMolecule.REACTANTS</code>, or
     * <code>RxnMolecule.PRODUCTS</code>.
     * @param structCoord index of the structure within its type
     */
    public Molecule getStructure(int type, int structCoord) {return getComponent(type, structCoord);}
    /**
     * Adds a new specified structure to the
     * <code>RxnMolecule</code>.
     * @param structure new structure to be added
     * @param type can be <code>RxnMolecule.AGENTS</code>,
     * <code>RxnMolecule.REACTANTS</code>, or
     * <code>RxnMolecule.PRODUCTS</code>.
     */
    public void addStructure(Molecule structure, int type) {addComponent(structure, type);}

    public void addStructure(Molecule structure, int type, boolean destructive) {
        addComponent(structure, type, destructive);
    }

    /**
     * Removes the molecule in specified position.
     * @param type can be <code>RxnMolecule.AGENTS</code>,
     * <code>RxnMolecule.REACTANTS</code>, or
     * <code>RxnMolecule.PRODUCTS</code>.
     * @param structCoord index of the structure within its type
     */
    public Molecule removeStructure(int type, int structCoord) {return removeComponent(type, structCoord);}


    /**
     * Returns the string form of the molecule followed by the
     * reactant, agent and product counts.
     */
    public String toString() {
	StringBuffer buffer = new StringBuffer(super.toString());
	// This gives, for example, "[2>1>1]" with agents or "[2>>1]" without them.
	buffer.append('[').append(getStructureCount(REACTANTS)).append('>');
	int as = getStructureCount(AGENTS);
	if (as != 0) buffer.append(as);
	buffer.append('>').append(getStructureCount(PRODUCTS)).append(']');
	return buffer.toString();
    }

    public void implicitizeHydrogens(int valency, MolAtom[] resetAtoms) {
	for (int i = 0; i < getReactantCount(); ++i)
	    getReactant(i).implicitizeHydrogens(valency, resetAtoms);
	for (int i = 0; i < getProductCount(); ++i)
	    getProduct(i).implicitizeHydrogens(valency, resetAtoms);
	for (int i = 0; i < getAgentCount(); ++i)
	    getAgent(i).implicitizeHydrogens(valency, resetAtoms);
    }

    public boolean isIncompleteReaction() {
        if (grinvCC != reactionCompleteGrinvCC) {
            MoleculeGraph pp = getParent();
            // Without a parent graph, a temporary empty graph supplies sumConservedQuantities.
            if (pp == null) pp = new MoleculeGraph(null, 0, 0);
            int[] cCount = new int[130];
            // reactants are summed with sign -1, products with sign +1
            for (int p = 0; p < TYPE_COUNT-1; ++p) {
                // The sign is -1 for reactants (p = 0) and +1 for products (p = 1). Agents (type
                // 2) are left out by the loop bound TYPE_COUNT-1. The reaction is complete only
                // when every summed quantity balances to zero.
                int psign = 2*p-1;
                for (int i = 0, comps = getComponentCount(p); i < comps; ++i) {
                    Molecule comp = getComponent(p,i);
                    for (int ai = comp.getAtomCount()-1; ai>=0; --ai) {
                        pp.sumConservedQuantities(comp.getAtom(ai),
                                                  cCount, psign);
                    }
                }
            }
            // Slot 2 is folded into slots 0 and 3 and then cleared, so it only counts through
            // those slots in the zero check.
            cCount[0] += cCount[2];
            cCount[3] += cCount[2];
            cCount[2] = 0;
            reactionComplete = true;
            for (int i = 0; i < cCount.length; ++i) {
                if (cCount[i] != 0) {
                    reactionComplete = false;
                    break;
                }
            }
            // The result is cached against grinvCC, so the sums are only redone after the graph
            // changes.
            reactionCompleteGrinvCC = grinvCC;
        }
        return !reactionComplete;
    }

    public MObject getItsArrow() {
        if (arrow == null) setReactionArrow0();
        return arrow;
    }

    public MPropertyContainer getArrowAsProperty() {
        MPropertyContainer reactionProperties = new MPropertyContainer();
        reactionProperties.set("arrowType", new MIntegerProp(arrow.getType()));
        MPoint[] pts = ((MRArrow) getItsArrow()).getPoints();
        DPoint3 p = pts[0].getLocation();
        reactionProperties.set("x1", new MDoubleProp(p.x));
        reactionProperties.set("y1", new MDoubleProp(p.y));
        p = pts[1].getLocation();
        reactionProperties.set("x2", new MDoubleProp(p.x));
        reactionProperties.set("y2", new MDoubleProp(p.y));
        return reactionProperties;
    }

    public void setReactionArrowEndPoints(DPoint3[] p) {
	if (arrow == null) {
	    arrow = new MRArrow(new MPoint(p[0]), new MPoint(p[1]));
	} else {
	    MPoint[] mp = {new MPoint(p[0]), new MPoint(p[1])};
	    arrow.setPoints(mp);
	}
    }


    /**
     * Removes the components without atoms.
     */
    public void removeEmptyComponents() {
        if (strucVectors != null) {
            for (int type = 0; type < TYPE_COUNT; ++type) {
                List l = strucVectors[type];
                List r = new ArrayList();
                if (l!=null) {
                    for (int i=0; i<l.size(); ++i) {
                        Molecule m = (Molecule)l.get(i);
                        // Empty components are collected first and removed afterwards, so the list
                        // is not changed while it is being scanned.
                        if (m.getAtomCount() == 0) {
                            r.add(m);
                        }
                    }
                }
                Iterator it = r.iterator();
                while (it.hasNext()) {
                    Molecule m = (Molecule)it.next();
                    long id = getComponentID(m);
                    removeComponent(getComponentFlags(id), getComponentIndex(id));
                }
            }
        }

    }

    protected void checkSgroupConsistency() {
        for (int i = 0; i < TYPE_COUNT; ++i)
            for (int j = 0; j < getComponentCount(i); ++j)
                getComponent(i, j).checkSgroupConsistency();
    }

    protected MoleculeGraphGearch createGearch() {return new RxnMoleculeGearch(this);}

    //  Serialization Methods
    private void writeObject(ObjectOutputStream os) throws IOException {

        // Version byte 1. readObject rejects anything higher, and reads the completeness state and
        // arrow type only when the version is above 0.
        os.writeByte(1); // serialized format version

        // All fields are transient, so the lists are written here as a count followed by the
        // components. A missing array is written as three zero counts.
        if (strucVectors == null) {
            os.writeInt(0);
            os.writeInt(0);
            os.writeInt(0);
        } else {
            writeStrucVector(os, REACTANTS);
            writeStrucVector(os, PRODUCTS);
            writeStrucVector(os, AGENTS);
        }

        os.writeDouble(reactantsEdgePoint.x);
        os.writeDouble(reactantsEdgePoint.y);
        os.writeDouble(reactantsEdgePoint.z);
        os.writeDouble(productsEdgePoint.x);
        os.writeDouble(productsEdgePoint.y);
        os.writeDouble(productsEdgePoint.z);
        os.writeLong(reactionEdgePointsGrinvCC);

        //Arrows
        if (arrow == null) {
            os.writeByte(0);
        } else {
            os.writeByte(1);
            // Only the two endpoints are written. The arrow type follows at the end of the stream.
            for (int i = 0; i < 2; ++i) {
                os.writeDouble(arrow.getPoint(i).getLocation().x);
                os.writeDouble(arrow.getPoint(i).getLocation().y);
                os.writeDouble(arrow.getPoint(i).getLocation().z);
            }
        }

        os.writeByte(reactionComplete ? 1 : 0);
        os.writeLong(reactionCompleteGrinvCC);

        // -1 means no arrow, and reading skips setting a type for it.
        if (arrow == null) os.writeInt(-1);
        else os.writeInt(arrow.getType());
    }

    private void writeStrucVector(ObjectOutputStream os, int type) throws IOException {
        List<Molecule> v = strucVectors[type];

        if (v == null) {
            os.writeInt(0);
        } else {
            os.writeInt(v.size());
            for (int i = 0; i < v.size(); i++) {

                os.writeObject(v.get(i));
            }
        }
    }

    private void readObject(ObjectInputStream is) throws ClassNotFoundException,
                                                         IOException {

        byte digit = is.readByte();
        // Streams from a newer format are refused, not misread.
        if (digit > 1)
            throw new IOException("Cannot deserialize reaction with future version (" +
                                  digit + ")");

        //fill arrays with structures

        readStrucVector(is, REACTANTS);
        readStrucVector(is, PRODUCTS);
        readStrucVector(is, AGENTS);
        //read edge points
        double x0 = is.readDouble();
        double y0 = is.readDouble();
        double z0 = is.readDouble();
        reactantsEdgePoint = new DPoint3(x0, y0, z0);

        x0 = is.readDouble();
        y0 = is.readDouble();
        z0 = is.readDouble();
        productsEdgePoint = new DPoint3(x0, y0, z0);
        reactionEdgePointsGrinvCC = is.readLong();

        //Arrows
        byte arrows = is.readByte();
        // Bit 0 of the flag byte says whether endpoint data follows.
        if ((arrows & 1) == 1) {
            DPoint3[] arrows1 = new DPoint3[2];
            for (int i = 0; i < 2; ++i) {
                x0 = is.readDouble();
                y0 = is.readDouble();
                z0 = is.readDouble();
                arrows1[i] = new DPoint3(x0, y0, z0);
            }
            setReactionArrow(arrows1);
        }
        if (digit > 0) {
            reactionComplete = (is.readByte() & 1) != 0;
            reactionCompleteGrinvCC = is.readLong();
            int aType = is.readInt();
            if (aType != -1) setReactionArrowType(aType);
        }
    }


    private void readStrucVector(ObjectInputStream is,
                                 int type) throws IOException,
                                                  ClassNotFoundException {
        int len = is.readInt();
        // A zero count leaves the list null, as in a freshly built reaction.
        if (len != 0) {
            if (strucVectors == null) strucVectors = new List[3];
            strucVectors[type] = new ArrayList();
            for (int i = 0; i < len; i++) {
                strucVectors[type].add((Molecule)is.readObject());
            }
        }
    }
    /**
     * @param m1 reactants
     * @param m2 products
     * @param m3 agents
     * @param arrow the arrow of the step
     * @param type not used
     */
    public void addReactionStep(ArrayList m1, ArrayList m2, ArrayList m3, MRArrow arrow, int type) {
        // The step map is created on first use. Each step is a separate RxnMolecule keyed by its
        // arrow.
        if (msLogic == null) msLogic = new HashMap();
        RxnMolecule newRxn = new RxnMolecule();
        for (int t = 0; t < TYPE_COUNT; t++) {
            ArrayList compList = null;
            switch (t) {
                case REACTANTS:
                    compList = m1; break;
                case PRODUCTS:
                    compList = m2; break;
                case AGENTS:
                    compList = m3; break;
            }
            if (compList != null) {
                Iterator it = compList.iterator();
                while (it.hasNext()) newRxn.addComponent((Molecule)it.next(), t);
            }
        }
        newRxn.setReactionArrow(arrow);
        msLogic.put(arrow, newRxn);
    }

    /**
     * @return if there's only one arrow in the whole reaction
     */
    public boolean isSingleStepReaction() {
        // This always returns true here, so the multi-step branches in this class are not taken
        // for instances of it.
        return true;
    }

    /**
     * Updates the components' roles according to the reaction steps.
     */
    public void updateComponentRoles() {
        if (!isSingleStepReaction()) {
            Iterator aIt = msLogic.keySet().iterator();
            while (aIt.hasNext()) {
                RxnMolecule aRxn = (RxnMolecule) msLogic.get(aIt.next());
                for (int t = 0; t < TYPE_COUNT; t++) {
                    for (int c = 0; c < aRxn.getComponentCount(t); c++) {
                        Molecule comp = aRxn.getComponent(t, c);
                        long id = getComponentID(comp);
                        if (id < 0) {
                            addComponent(comp, t);
                        } else {
                            int type = getComponentType(id);
                            if (type != t) {
                                removeComponent(type, getComponentIndex(id));
                                // A component whose role differs between steps is moved to the
                                // agents.
                                addComponent(comp, AGENTS);
                            }
                        }
                    }
                }
            }
            simplifyMsLogic();
        }
    }

    /**
     * If only one reaction step remains, its arrow is taken over and msLogic is deleted.
     */
    private void simplifyMsLogic() {
        // With one step left, it becomes a plain single-arrow reaction and the map is discarded.
        if (msLogic.size() == 1) {
            RxnMolecule lastStep = (RxnMolecule)msLogic.values().iterator().next();
            setReactionArrow(lastStep.arrow);
            setReactionArrowType(lastStep.getReactionArrowType());
            msLogic.clear();
            msLogic = null;
        }

    }

    /**
     * @return a list of all elementary reactions
     */
    public ArrayList getReactionSteps() {
        ArrayList r = null;
        if (!isSingleStepReaction()) {
            r = new ArrayList();
            Iterator it = msLogic.values().iterator();
            while (it.hasNext()) r.add(it.next());
        }
        return r;
    }

    /**
     * @return list of all arrows in the reaction
     */
    public List<MRArrow> getReactionArrowList() {
        List r = new ArrayList();
        if (isSingleStepReaction()) {
            if (arrow != null) r.add(arrow);
        } else {
            if (!isSingleStepReaction()) {
                Iterator it = msLogic.keySet().iterator();
                while (it.hasNext()) r.add(it.next());
            }
        }
        return r;
    }

    public Molecule simplifyToMolecule() {
        Molecule m = new Molecule();
        if (strucVectors == null) return m;
        for (int i = 0; i < strucVectors.length; i++) {
            if (strucVectors[i] != null) {
                for (int j = 0; j < strucVectors[i].size(); j++) {
                    Molecule subComp = (Molecule) strucVectors[i].get(j);
                    for (int b = subComp.getBondCount()-1; b>=0; --b) {
                        m.add(subComp.getBond(b));
                    }
                    for (int a = subComp.getAtomCount()-1; a>=0; --a) {
                        m.add(subComp.getAtom(a));
                    }
                }
                // Each list is emptied after its atoms and bonds are moved into m, so the reaction
                // no longer holds those components.
                strucVectors[i] = null;
            }
        }
        return m;
    }



    public void clearObjects() {
        if (isSingleStepReaction()) {
            arrow = null;
        } else {
            arrow = null;
            msLogic = null;
        }

	if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; i++)
                if (strucVectors[i] != null) {
                    for (int j = strucVectors[i].size()-1; j >= 0; j--) {
                        Molecule fragment = (Molecule)strucVectors[i].get(j);
                        fragment.clearObjects();
                    }
                }
	}

    }

    public void removeObject(MObject gobj) {
        if (isSingleStepReaction()) {
            if (gobj == arrow) arrow = null;
        } else {
            msLogic.remove(gobj);
            simplifyMsLogic();
        }

	if (strucVectors != null) {
	    for (int i = 0; i < strucVectors.length; i++)
		if (strucVectors[i] != null) {
                    for (int j = strucVectors[i].size()-1; j >= 0; j--) {
                        Molecule fragment = (Molecule)strucVectors[i].get(j);
                        fragment.removeObject(gobj);
                    }
	        }
	}

    }

    public int getObjectCount() {
        int r = (arrow != null) ? 1 : 0;

	if (strucVectors != null) {
	    for (int i = 0; i < strucVectors.length; i++)
		if (strucVectors[i] != null) {
		    for (int j = strucVectors[i].size()-1; j >= 0; j--) {
			Molecule fragment = (Molecule)strucVectors[i].get(j);
                        r += fragment.getObjectCount();
                    }
                }
	}
        return r;
    }


    public void selectAllObjects(boolean yes) {
	if (arrow != null) arrow.setSelected(yes);

	if (strucVectors != null) {
	    for (int i = 0; i < strucVectors.length; i++)
		if (strucVectors[i] != null) {
		    for (int j = strucVectors[i].size()-1; j >= 0; j--) {
			Molecule fragment = (Molecule)strucVectors[i].get(j);
                        fragment.selectAllObjects(yes);
                    }
                }
	}
    }

    public List<MObject> getAllObjects() {
	ArrayList r = new ArrayList();

	if (arrow != null) r.add(arrow);

	if (strucVectors != null) {
	    for (int i = 0; i < strucVectors.length; i++)
		if (strucVectors[i] != null) {
		    for (int j = strucVectors[i].size()-1; j >= 0; j--) {
			Molecule fragment = (Molecule)strucVectors[i].get(j);
                        r.addAll(fragment.getAllObjects());
                    }
                }
	}

        return r;
    }


}
