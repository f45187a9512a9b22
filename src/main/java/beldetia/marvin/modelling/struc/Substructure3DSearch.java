package beldetia.marvin.modelling.struc;

import beldetia.calculations.ElementalAnalyser;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.BondTable;

import java.io.FileOutputStream;
import java.util.BitSet;
import java.util.Vector;

/**
 * Finds 3D (or 2D) substructure.
 * 
 * <b>Constraints:</b><br>
 * <UL>
 * <LI>	Only those atom bindings will be accepted which connect together those target atom indices
 * 		which are connected in the query.  So, the atom bond matrices of the query will always be a
 * 		submatrix (possibly identical) of that of the target.
 * <LI>	Atom types, hybridization states and chemical bonds limit the bindings.
 * </UL>
 */
public class Substructure3DSearch {
	/** Min number of atoms in query. */
	public static final int DEFAULT_MIN_COMMON_SIZE = 3;
	
	private Molecule targetMol = null;
	/** The query; queryMolChanged forces re-init. */
	private Molecule queryMol = null;
	private boolean queryMolChanged = true;
	
	/** Min number of common atoms in a hit. */
	private int minCommonSize = DEFAULT_MIN_COMMON_SIZE;
	
	private boolean ignoreAtomType = false;
	private boolean ignoreBondType = false;
	private boolean ignoreCharge = true;
	private boolean ignoreHybridization = true;
	private boolean ignoreIsotopes = true;
	private boolean ignoreQueryProperties = true;
	private boolean ignoreGeometryMatching = true;
	private boolean ignoreGeometryConstraints = true;
	private boolean ignoreExactMatching = true;
	private double geometryTolerance = 0.0;
	
	private double[][] queryCoordinates = null;
	private double[][] targetCoordinates = null;
	/** Used only in findFirst().*/
	private int[] queryInvariant = null;
	/** Used only in findFirst().*/
	private int[] targetInvariant = null;
	
	private JQuatFit jQF = null;
	private int fitSize = 0;
	
	private int[] frozenMatch = null;
	
	/** Whether radicals are ignored in atom matching. */
	private boolean ignoreRadicals = true;
	
	/** Can be set by the user with excludeXXAtoms() and restrictMatching().  */
	private boolean[] allowedQueryAtoms = null;
	/** Can be set by the user with excludeXXAtoms() and restrictMatching().  */
	private boolean[] allowedTargetAtoms = null;
	
	/** Priority of children for building spannig tree. */
	private int[] highPriorityQueryAtoms = null;
	
	/** Stuff for patters with high priority atoms. */
	private int largestHighPriorityIndex = 0;
	private int lowestHighPriorityIndex = -1;
	BitSet highPriority = null;
	boolean lowPrioritySearch = false;
	// Experimental highPriority variation limit:
	int maxVariation = 10000000;
	
	/** Bond table of the query molecule. */
	private BondTable connectionMatrix = null;
	
	/** The last hit. */
	private int[] lastSSMap = null;
	
	/** Stores the starting (first) node of the BFS for the respective component.*/
	private int[] startBFSFromAtom = null;
	
	/** Substructure match results. */
	private Vector allHits = new Vector();
	/** Number of query atoms in the spanning tree. */
	private int treeSize = 0;
	
	/** Store the sequence of query atoms in the order by which they are visited.*/
	private int[] route = null;
	/** Marks visited atoms in a BFS graph traversal. */
	private boolean[] visited = null;
	/** Used for breadth first serach (BFS).*/
	private Queue visitQueue = new Queue();
	/** Matrix with true where the respective target atom is for the respective query atom. */
	private boolean[] adequateAtoms = null;
	
	/** Number of base-atoms to try. */
	private int[] baseNumber = null;
	/** State vector.  Contains the current index in the valueToTargetAtomIndex rows.*/
	private int[] state = null;
	/** Set when the state vector has run over its last value. */
	private boolean carry = false;
	/** The current index.*/
	private int pos = 0;
	
	/** Possible 'values'. They are target indices.  The last, extra elem. is -1. Possible target atom indices. */
	private int[][] valueToTargetAtomIndex = null;
	
	/** The parents in the tree to bind the bonds of the last seq. atom.*/
	private int[] parentQueryNode = null;
	/** true: if the respective target atom is mapped. */
	private boolean[] targetAtomMapped = null;
	/** true:if the respective pos node is mapped. */
	private boolean[] mappedAtPos = null;
	/** Query index to pos node. */
	private int[] queryAtomIndexToPos = null;
	
	/** Current number of mapped query atoms. */
	private int currentMapSize = 0;
	
	private ElementalAnalyser elemAnal = new ElementalAnalyser();
	
	/** Used for ring rule - ring (non)membership count. */
	private int[] ringCountOfAtoms = null;
	private boolean isRingCountOfAtomsSet = false;
	
	/**
	 * Constructs a new Substructure3DSearch object.
	 */
	public Substructure3DSearch() {
	}
	
	/**
	 * Sets the query and the target molecules.
	 */
	public void setMolecules(Molecule queryMol, Molecule targetMol) {
		this.queryMol = queryMol;
		queryMolChanged = true;
		this.targetMol = targetMol;
		
		allowedQueryAtoms = null;
		allowedTargetAtoms = null;
		
		queryCoordinates = null;
		targetCoordinates = null;
		frozenMatch = null;
		
		// The both matrices has to be recalculated 
		// after the change of one of the molecules.
		jQF = null;
		queryInvariant = null;
		targetInvariant = null;
	}
	
	/**
	 * Sets the query molecule.
	 * Leaves the matrix of the target molecule unchanged. 
	 */
	public void setQuery(Molecule queryMol) {
		this.queryMol = queryMol;
		
		allowedQueryAtoms = null;
		queryMolChanged = true;
		queryCoordinates = null;
		frozenMatch = null;
		
		jQF = null;
		queryInvariant = null;
	}
	
	/**
	 * Sets the target molecule.
	 * Leaves the matrix of the query molecule unchanged. 
	 */
	public void setTarget(Molecule targetMol) {
		this.targetMol = targetMol;
		
		allowedTargetAtoms = null;
		
		targetCoordinates = null;
		frozenMatch = null;
		targetInvariant = null;
	}
	
	/**
	 * Sets the atom coordinates of the target molecule.
	 * @param	coordinates the atom coordinates, 
	 * 			coordinates[atomIndex][coordinateType]
	 */
	public void setTargetCoordinates(double[][] coordinates) {
		allowedTargetAtoms = null;
		targetCoordinates = (double[][])coordinates.clone();
	}
	
	/**
	 * Sets the atom coordinates of the query molecule.
	 * @param	coordinates the atom coordinates, 
	 * 			coordinates[atomIndex][coordinateType]
	 */
	public void setQueryCoordinates(double[][] coordinates) {
		allowedQueryAtoms = null;
		
		queryMolChanged = true;
		queryCoordinates = (double[][])coordinates.clone();
		jQF = null;
	}
	
	/**
	 * If the i. th element is not negative,
	 * the i. th query node can only be transformed to the target node frozenMatch[i].
	 * Otherwise can be transformed to any node.
	 * The frozenMatch[] array is used until not replaced by an other one.
	 */
	public void setFrozenMatch(int[] frozenMatch) {
		this.frozenMatch = frozenMatch;
	}
	
	/**
	 * Whether to ignore atom type and strict matching.
	 * (default: false)
	 */
	public void setIgnoreAtomType(boolean ignoreAtomType) {
		this.ignoreAtomType = ignoreAtomType;
	}
	
	/**
	 * Whether to ignore hybridization states.
	 * (default: true)
	 */
	public void setIgnoreHybridization(boolean ignoreHybridization) {
		this.ignoreHybridization = ignoreHybridization;
	}
	
	/**
	 * Whether to ignore the molecular charges.
	 * (default: true)
	 */
	public void setIgnoreCharge(boolean ignoreCharge) {
		this.ignoreCharge = ignoreCharge;
	}
	
	/**
	 * Whether to ignore the isotopes (mass numbers).
	 * (default: true)
	 */
	public void setIgnoreIsotopes(boolean ignoreIsotopes) {
		this.ignoreIsotopes = ignoreIsotopes;
	}
	
	/**
	 * Whether to ignore bond types.
	 * (default: false)
	 */
	public void setIgnoreBondType(boolean ignoreBondType) {
		this.ignoreBondType = ignoreBondType;
	}
	
	/**
	 * Whether to ignore the query properties:
	 * bond counts (X), total H-s (H) and ring memberships (R).
	 * (default: true)
	 */
	public void setIgnoreQueryProperties(boolean ignoreQueryProperties) {
		this.ignoreQueryProperties = ignoreQueryProperties;
	}
	
	/**
	 * Whether to ignore the rigid 3D geometry matching test when finding hits.
	 * Switching the test on switches the geometry constraints off.
	 * (default: true)
	 */
	public void setIgnoreGeometryMatching(boolean ignoreGeometryMatching, double geometryTolerance) {
		this.ignoreGeometryMatching = ignoreGeometryMatching;
		if (!ignoreGeometryMatching) {
			ignoreGeometryConstraints = true;
			this.geometryTolerance = geometryTolerance;
			if (CleanArgs.verboseLevel > 1) {
				CleanArgs.verbose("Set geometry tolerance to " + this.geometryTolerance);
			}
		}
	}
	
	/**
	 * Switching the constraints on switches the geometry matching off
	 * and sets the geometry tolerance to 0.001.
	 * (default: true)
	 */
	public void setIgnoreGeometryConstraints(boolean ignoreGeometryConstraints) {
		this.ignoreGeometryConstraints = ignoreGeometryConstraints;
		if (!ignoreGeometryConstraints) {
			ignoreGeometryMatching = true;
			geometryTolerance = 0.001;
		}
	}
	
	public void setIgnoreExactMatching(boolean ignoreExactMatching) {
		this.ignoreExactMatching = ignoreExactMatching;
	}
	
	/**
	 * Whether to ignore radicals in atom matching.
	 * (default: true)
	 */
	public void setIgnoreRadicals(boolean ignoreRadicals) {
		this.ignoreRadicals = ignoreRadicals;
	}
	
	/**
	 * Sets query atoms with given indices to have higher priority atoms
	 * to try to map 1-to-1 with those of the target.
	 */
    public void setHighPriorityQueryAtoms(int[] queryAtomIndexes) {
        this.highPriorityQueryAtoms = queryAtomIndexes;
		queryMolChanged = true;
    }
	
	/**
	 * Restricts matching to the given target atoms.
	 */
	public void restrictMatching(int[] targetAtomIndices) {
		allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
		for (int k = 0; k < targetAtomIndices.length; k++) {
			allowedTargetAtoms[targetAtomIndices[k]] = true;
		}
	}
	
	/**
	 * If some atom indices are known in advance not to be mapped to each other,
	 * then their 'exclusion' from the search tree makes it flatter and smaller.
	 */ 
	public void excludeAtoms(int[] excludedQueryAtoms, int[] excludedTargetAtoms) {
		if (allowedQueryAtoms == null) {
			allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
			fill(allowedQueryAtoms, true);
		}
		if (allowedTargetAtoms == null) {
			allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
			fill(allowedTargetAtoms, true);
		}
		
		for (int k = 0; k < excludedQueryAtoms.length; k++) {
			allowedQueryAtoms[excludedQueryAtoms[k]] = false;
		}
		for (int k = 0; k < excludedTargetAtoms.length; k++) {
			allowedTargetAtoms[excludedTargetAtoms[k]] = false;
		}
	}
	
	/**
	 * If some atom indices are known in advance not to be mapped to each other,
	 * then their 'exclusion' from the search tree makes it flatter and smaller.
	 */
	public void excludeQueryAtom(int excludedQueryAtom) {
		if (allowedQueryAtoms == null) {
			allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
			fill(allowedQueryAtoms, true);
		}
		allowedQueryAtoms[excludedQueryAtom] = false;
	}
	
	/**
	 * If some atom indices are known in advance not to be mapped to each other,
	 * then their 'exclusion' from the search tree makes it flatter and smaller.
	 */
	public void excludeTargetAtom(int excludedTargetAtom) {
		if (allowedTargetAtoms == null) {
			allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
			fill(allowedTargetAtoms, true);
		}
		allowedTargetAtoms[excludedTargetAtom] = false;
	}
	
	/**
	 * Executes the substructure search. 
	 */
	public boolean search() {
		if (!findFirst()) {
			return false;
		}
		while (findNext()) {}
		return true;
	}
	
	/**
	 * Executes the first substructure search. 
	 * Note that the hits will only be collected after this function is executed.
	 */
	public boolean findFirst() {
		if (queryMol.getAtomCount() > targetMol.getAtomCount()) {
			return false;
		}
		
		init();
		
		if (highPriorityQueryAtoms != null) {
			highPriority = new BitSet();
			for (int k = 0; k < highPriorityQueryAtoms.length; k++) {
				highPriority.set(highPriorityQueryAtoms[k]);
			}
		}
		createSpannigTree(startBFSFromAtom[0]);
		setupConstrainedBacktrack();
		
		if (highPriorityQueryAtoms != null) {
			for (int k = 0; k < route.length; k++) {
				if (highPriority.get(route[k])) {
					if (lowestHighPriorityIndex == -1) {
						lowestHighPriorityIndex = k;
					}
					largestHighPriorityIndex = k;
				}
			}
			// Gives up if there are too many variations
			// with many high priority atoms:
			if (tooManyHighPriorityVariations()) {
				return false;
			}
		}
		
		carry = false;
		pos = 0;
		while (!carry) {
			if (find()) {
				return true;
			}
			next();
		}
		return false;
	}
	
	/**
	 * Executes the next substructure search. 
	 * Call only after findFirst() !!
	 */
	public boolean findNext() {
		if (carry) {
			return false;
		}
		lastSSMap = null;
		next();
		while (!carry) {
			if (find()) {
				return true;
			}
			next();
		}
		return false;
	}
	
	public int[] getResult() {
		return lastSSMap;
	}
	
	public int getResultCount() {
		return allHits.size();
	}
	
	public int[] getResult(int idx) {
		return (int[])allHits.get(idx);
	}
	
	private boolean find() {
		while (pos != treeSize) {
			if (good()) {
				pos++;
			} else {
				return false;
			}
		}
		pos--;
		
		// A minimal extension to handle this case: required by the user with high priority atoms.
		if (!isNewHighPrioritySolution()) {
			return false;
		}
		if (!addCommonSubstructure()) {
			return false;
		}
		
		setHighPriorityIndex();
		
		return true;
	}
	
	/**
	 * Called by find().
	 * Tries to extend the current mapping with the target atom
	 * chosen for the query atom at the current position.
	 * @return	true if OK
	 */
	private boolean good() {
		// The row valueToTargetAtomIndex[pos] lists the candidate target atoms followed by a final
		// -1, so state[pos] == baseNumber[pos] - 1 means "no more candidates" and must be checked
		// before targetAtom is used as an index.
		int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
		
		if (pos == 0) {
			// Base node.
			if (state[pos] == baseNumber[pos] - 1) {
				return false;
			} 
			if (!matchAtoms(route[pos], targetAtom)) {
				return false;
			}
			targetAtomMapped[targetAtom] = true;
			mappedAtPos[pos] = true;
			currentMapSize++;
			return true;
		} 
		
		// If end of the cycle is reached then don't take it final atom
		// as a good atom in the search tree sub paths.
		if (state[pos] == baseNumber[pos] - 1) {
			return false;
		}
		
		if (targetAtomMapped[targetAtom]) {
			// Atom already mapped: bad.
			return false;
		}
		
		// parentQueryNode is -1 when the tree parent is the previous position, a position index
		// when an earlier ring neighbour closes the bond, and -2 when there is no bonded earlier
		// node; in the last case only the atom itself is checked.
		if (parentQueryNode[pos] != -2) {
			// Participates in a reference ring (or in a bond),
			// so match has to be done in some sense to the relevant ring atom.
			int parentPos = (parentQueryNode[pos] == -1) ? (pos - 1) : parentQueryNode[pos];
			
			// There is already assignment from the parent.
			if (state[parentPos] == baseNumber[parentPos] - 1 && state[pos] != baseNumber[pos] - 1) { 
				return false;
			}
			if (!match(parentPos)) {
				return false;
			}
		}
		
		// Geometry is tested before bondsOK(pos), but both must pass before the target atom is
		// marked as used; next() relies on mappedAtPos to undo exactly what was set here.
		if (!matchGeometry() || !bondsOK(pos)) {
			return false;
		}
		
		targetAtomMapped[targetAtom] = true;
		mappedAtPos[pos] = true;
		currentMapSize++;
		return true;
	}
	
	private boolean match(int parentPos) {
		// Either end may be the -1 sentinel; then no target bond is looked up and the bond type
		// test is skipped.
		int parentTargetAtom = state[parentPos] == baseNumber[parentPos] - 1 ? -1 : valueToTargetAtomIndex[parentPos][state[parentPos]];
		int queryAtom = route[pos];
		int targetAtom = state[pos] == baseNumber[pos] - 1 ? -1 : valueToTargetAtomIndex[pos][state[pos]];
		int targetBond = -1;
		if (targetAtom != -1 && parentTargetAtom != -1) {
			targetBond = targetMol.getBondTable().getBondIndex(targetAtom, parentTargetAtom);
			if (targetBond == -1) {
				return false;
			}
		}
		// Check new atom.
		if (targetAtom != -1 && !matchAtoms(queryAtom, targetAtom)) {
			return false;
		}
		// Check bonds between: the mapped query bond, from the query graph and just mapped.
		int parentQueryAtom = route[parentPos];
		if (targetBond != -1 && !ignoreBondType && !matchBonds(connectionMatrix.getBondIndex(queryAtom, parentQueryAtom), targetBond)) {
			return false;
		}
		return true;
	}
	
	private boolean matchAtoms(int queryIndex, int targetIndex) {
		MolAtom queryAtom = queryMol.getAtom(queryIndex);
		MolAtom targetAtom = targetMol.getAtom(targetIndex);

		if (!ignoreAtomType) {
			// Codes 128, 129, 131 and 132 are handled as query atoms: 128 takes a list of allowed
			// elements, 129 takes a list of excluded elements, 131 matches any atom, and 132
			// matches anything except atomic numbers 1 and 6. Any other code needs equal atomic
			// numbers.
			if (queryAtom.getAtno() == 128) {
				if (!atomInList(targetAtom.getAtno(), queryAtom.getList())) {
					return false;
				}
			} else if (queryAtom.getAtno() == 129) {
				if (atomInList(targetAtom.getAtno(), queryAtom.getList())) {
					return false;
				}
			} else if (queryAtom.getAtno() == 132) {
				if (targetAtom.getAtno() == 1 || targetAtom.getAtno() == 6) {
					return false;
				}
			} else if (queryAtom.getAtno() == 131) {
				// No test!
			} else {
				if (queryAtom.getAtno() != targetAtom.getAtno()) {
					return false;
				}
			}
			// The chirality test runs only when atom types are compared and exact matching is on.
			if (!ignoreExactMatching && queryMol.getChirality(queryIndex) != targetMol.getChirality(targetIndex)) {
				return false;
			}
		}
		if (!ignoreRadicals && queryAtom.getRadical() != targetAtom.getRadical()) {
			return false;
		}
		if (!ignoreHybridization && queryAtom.getHybridizationState() != targetAtom.getHybridizationState()) {
			return false;
		}
		if (!ignoreCharge && queryAtom.getCharge() != targetAtom.getCharge()) {
			return false;
		}
		if (!ignoreIsotopes && queryAtom.getMassno() != targetAtom.getMassno()) {
			return false;
		}
		
		if (!ignoreQueryProperties) {
			return matchQueryProperties(queryIndex, targetIndex);
		}
		return true;
	}
	
	/**
	 * Compares the lowest four bits of the bond flags.
	 */
	private boolean matchBonds(int queryBondIndex, int targetBondIndex) {
		// Only the lowest four flag bits are compared, for example a query flag of 0x12 matches a
		// target flag of 0x32 because both reduce to 0x2.
		return (targetMol.getBond(targetBondIndex).getFlags() & 0xF) == (queryMol.getBond(queryBondIndex).getFlags() & 0xF);
	}
	
	private boolean matchQueryProperties(int queryIndex, int targetIndex) {
		MolAtom queryAtom = queryMol.getAtom(queryIndex);
		MolAtom targetAtom = targetMol.getAtom(targetIndex);
		
		int qXVal = queryAtom.getQPropAsInt("X");
		// A query property value of -1 means the property is not set. X counts bonds plus implicit
		// hydrogens on the target atom.
		if (qXVal != -1 && targetAtom.getBondCount() + targetAtom.getImplicitHcount() != qXVal) {
			return false;
		}
		int qHVal = queryAtom.getQPropAsInt("H");
		if (qHVal != -1 && targetAtom.getExplicitHcount() + targetAtom.getImplicitHcount() != qHVal) {
			return false;
		}
		int qRVal = queryAtom.getQPropAsInt("R");
		if (qRVal != -1) {
			// The ring counts are built lazily, once per search; init() clears them and resets the
			// flag, so a new target never reuses stale counts.
			if (!isRingCountOfAtomsSet) {
				// Count the SSSR rings of each target atom.
				int[][] targetSSSR = targetMol.getSSSR();
				for (int ringIdx = 0; ringIdx < targetSSSR.length; ringIdx++) {
					int[] ring = targetSSSR[ringIdx];
					for (int k = 0; k < ring.length; k++) {
						// An atom shared by two SSSR rings gets a count of 2, so R2 matches a
						// fused-ring atom but R1 does not.
						ringCountOfAtoms[ring[k]]++;
					}
				}
				isRingCountOfAtomsSet = true;
			}
			// 256 means any ring membership.
			return (qRVal == 256 && ringCountOfAtoms[targetIndex] != 0) ||
				(qRVal != 256 && ringCountOfAtoms[targetIndex] == qRVal);
		}
		return true;
	}
	
	private boolean matchGeometry() {
	    // When both geometry tests are off, coordinates are never read, so 2D molecules pass here.
	    if (ignoreGeometryMatching && ignoreGeometryConstraints) {
			return true;
	    }
		if (queryMol.getDim() != 3 && queryCoordinates == null) {
			return false;
		}
		// With constraints on, the target needs no 3D coordinates, because its coordinates are
		// built from the query coordinates below.
		if (ignoreGeometryConstraints && targetMol.getDim() != 3 && targetCoordinates == null) {
			return false;
		}
	    
		// One or two mapped positions can always be superposed, so no fit is needed.
		if (pos < 2) {
			return true;
		}
		int queryAtom;
		int targetAtom;
		if (queryCoordinates == null) {
			queryCoordinates = getMolCoordinates(queryMol);
			jQF = null;
		}
		if (targetCoordinates == null) {
			if (!ignoreGeometryConstraints) {
				// With constraints, target coordinates start at zero and the query coordinates of
				// the matched atoms are copied in before each fit.
				targetCoordinates = new double[targetMol.getAtomCount()][3];
			} else {
				targetCoordinates = getMolCoordinates(targetMol);
			}
		}
		// This only runs when a single atom is mapped. The first mapped earlier position decides
		// at once by comparing pair distances, for example query distance 1.50 against target
		// distance 1.52 passes with a tolerance of 0.05.
		if (currentMapSize == 1) {
			queryAtom = route[pos];
			targetAtom = valueToTargetAtomIndex[pos][state[pos]];
			for (int i = 0; i < pos; i++) {
				if (mappedAtPos[i]) {
					int mappedQueryAtom = route[i];
					int mappedTargetAtom = valueToTargetAtomIndex[i][state[i]];
					double queryDist = 0.0;
					double targetDist = 0.0;
					queryDist +=
						(queryCoordinates[queryAtom][0] - queryCoordinates[mappedQueryAtom][0]) *
						(queryCoordinates[queryAtom][0] - queryCoordinates[mappedQueryAtom][0]);
					queryDist +=
						(queryCoordinates[queryAtom][1] - queryCoordinates[mappedQueryAtom][1]) *
						(queryCoordinates[queryAtom][1] - queryCoordinates[mappedQueryAtom][1]);
					queryDist +=
						(queryCoordinates[queryAtom][2] - queryCoordinates[mappedQueryAtom][2]) *
						(queryCoordinates[queryAtom][2] - queryCoordinates[mappedQueryAtom][2]);
					queryDist = Math.sqrt(queryDist);
					targetDist +=
						(targetCoordinates[targetAtom][0] - targetCoordinates[mappedTargetAtom][0]) *
						(targetCoordinates[targetAtom][0] - targetCoordinates[mappedTargetAtom][0]);
					targetDist +=
						(targetCoordinates[targetAtom][1] - targetCoordinates[mappedTargetAtom][1]) *
						(targetCoordinates[targetAtom][1] - targetCoordinates[mappedTargetAtom][1]);
					targetDist +=
						(targetCoordinates[targetAtom][2] - targetCoordinates[mappedTargetAtom][2]) *
						(targetCoordinates[targetAtom][2] - targetCoordinates[mappedTargetAtom][2]);
					targetDist = Math.sqrt(targetDist);
					if (Math.abs(targetDist - queryDist) > geometryTolerance) {
						return false;
					} else {
						return true;
					}
				}
			}
		}
		// jQF is rebuilt whenever the query coordinates may have changed; the setters and the lazy
		// coordinate load above set it to null.
		if (jQF == null) {
			jQF = new JQuatFit(queryCoordinates);
		} else if (pos > 3 && pos < treeSize - 2 && fitSize <= pos) {
			// Fast accept if the new atoms are already close:
			queryAtom = route[pos];
			targetAtom = valueToTargetAtomIndex[pos][state[pos]];
			// Dist between new atoms.
			double dist = 0.0;
			dist +=
				(queryCoordinates[queryAtom][0] - targetCoordinates[targetAtom][0]) *
				(queryCoordinates[queryAtom][0] - targetCoordinates[targetAtom][0]);
			dist +=
				(queryCoordinates[queryAtom][1] - targetCoordinates[targetAtom][1]) *
				(queryCoordinates[queryAtom][1] - targetCoordinates[targetAtom][1]);
			dist +=
				(queryCoordinates[queryAtom][2] - targetCoordinates[targetAtom][2]) *
				(queryCoordinates[queryAtom][2] - targetCoordinates[targetAtom][2]);
			dist = Math.sqrt(dist);
			if (dist < geometryTolerance) {
				return true;
			}
		}
			
		// Run the fit test:
		fitSize = pos + 1;
		int[][] match = new int[2][fitSize];
		for (int k = 0; k <= pos; k++) {
			match[0][k] = route[k];
			match[1][k] = valueToTargetAtomIndex[k][state[k]];
		}
		
		if (!ignoreGeometryConstraints) {
			for (int k = 0; k < match[0].length; k++) {
				// The array rows are shared by reference rather than copied, so the fit superposes
				// the matched target atoms onto identical points.
				targetCoordinates[match[1][k]] = queryCoordinates[match[0][k]];
			}
		}
		
		double diff = jQF.quatfit(targetCoordinates, match);
		// A difference exactly equal to the tolerance fails. With constraints on, the tolerance is
		// 0.001.
		if (diff >= geometryTolerance) {
			if (CleanArgs.verboseLevel > 2) CleanArgs.verbose("Geom fit failed for pos " + pos + " diff is " + diff + " with tolerance of " + geometryTolerance);		
			return false;
		}
		if (CleanArgs.verboseLevel > 2) CleanArgs.verbose("Geom fit is OK for pos " + pos + " diff is " + diff + " with tolerance of " + geometryTolerance);
		
		return true;
	}
	
	public static double[][] getMolCoordinates(Molecule mol) {
		DPoint3[] pc = mol.getPoints();
		double[][] c = new double[pc.length][3];
		for (int k = 0; k < c.length; k++) {
			c[k][0] = pc[k].x;
			c[k][1] = pc[k].y;
			c[k][2] = pc[k].z;
		}
		return c;
	}
	
	/**
	 * Increments the state vector index.
	 * Backtracks if necessary.
	 */
	private void next() {
		// This undoes the mapping at pos, then moves to the next candidate. When a row is
		// exhausted it resets the row to 0 and steps back one position. carry marks that the root
		// has run out of candidates, which ends the enumeration.
		for (;;) {
			if (mappedAtPos[pos]) {
				int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
				targetAtomMapped[targetAtom] = false;
				mappedAtPos[pos] = false;
				currentMapSize--;
			}
			if (state[pos] < baseNumber[pos] - 1) {
				state[pos]++;
				carry = false;
				break;
			}
			if (pos == 0) {
				carry = true;
				break;
			}
			// state[pos] is reset before pos is decremented.
			state[pos--] = 0;
		}
	}
	
	/**
	 * Builds the route of the query atoms by a breadth first search
	 * beginning at the atom startAtom.
	 */
	private void createSpannigTree(int startAtom) {
		treeSize = 0;
		for (int k = 0; k < visited.length; k++) {
			visited[k] = false;
		}
		// A disallowed start atom leaves treeSize at 0, so route is empty.
		if (!isAllowedQueryAtom(startAtom)) {
			return;
		}
		// The queue holds (parent, child) pairs. -1 stands for the missing parent of the root.
		visitQueue.addLast(-1);
		visitQueue.addLast(startAtom);
		if (highPriorityQueryAtoms != null) {
			visitHighPriority();
		} else {
			visit();
		}
	}
	
	/**
	 * Spannig tree root must be the startAtom, visitQueue must be filled. 
	 */
	private void visit() {        
		while (!visitQueue.isEmpty()) {
			int parent = visitQueue.removeFirst();
			int chld = visitQueue.removeFirst();
			if (visited[chld]) {
				continue;
			}
			visited[chld] = true;
			route[treeSize++] = chld;
			// A ring atom can be queued more than once; the visited check at removal keeps only
			// its first (BFS) arrival.
			int[] neighbours = queryMol.getCtab()[chld];
			for (int j = 0; j < neighbours.length; j++) {
				if (neighbours[j] != parent && isAllowedQueryAtom(neighbours[j])) {
					visitQueue.addLast(chld);
					visitQueue.addLast(neighbours[j]);
				}
			}
        }
	}
	
	/**
	 * This method accounts for high priority nodes in the spannig tree:
	 * 1.) Puts the high priority nodes reached by the traversal into the route first.
	 * 2.) Queues the unvisited neighbours of these nodes.
	 * 3.) Finishes with the remaining nodes.
	 * The visitQueue must be filled with the (fake) root atom, 
	 * then the start atom.
	 */ 
	private void visitHighPriority() {
		// 1.) Try to visit high priority.
		while (!visitQueue.isEmpty()) {
			int parent = visitQueue.removeFirst();
			int chld = visitQueue.removeFirst();
			if (visited[chld]) {
				continue;
			}
			visited[chld] = true;
			// The first pass records only high priority atoms, in BFS order, but marks every atom
			// it reaches as visited.
			if (highPriority.get(chld)) {
				route[treeSize++] = chld;
			}
			int[] neighbours = queryMol.getCtab()[chld];
			for (int j = 0; j < neighbours.length; j++) {
				if (neighbours[j] != parent && isAllowedQueryAtom(neighbours[j])) {
					visitQueue.addLast(chld);
					visitQueue.addLast(neighbours[j]);					
				}
			}
		}
		// Visited is rebuilt to contain only the atoms already in route, so the later passes can
		// add the other atoms.
		for (int k = 0; k < visited.length; k++) {
			visited[k] = false;
		}
		for (int k = 0; k < treeSize; k++) {
			int atom = route[k];
			visited[atom] = true;
		}
		// 2.) The neighbours of the visited priority nodes.
		// Recall: visitQueue is empty.
		for (int k = 0; k < treeSize; k++) {
			int atom = route[k];
			int[] neighbours = queryMol.getCtab()[atom];
			for (int n = 0; n < neighbours.length; n++) {
				if (!visited[neighbours[n]]) {
					visitQueue.addLast(atom);
					visitQueue.addLast(neighbours[n]);
					// Atoms are marked visited when queued, so each neighbour is queued only once
					// in this pass.
					visited[neighbours[n]] = true;
				}
			}
		}
		// 3.) Try to finish with the remaining nodes on the shortest-path style.
		for (int k = 0; k < visited.length; k++) {
			visited[k] = false;
		}
		for (int k = 0; k < treeSize; k++) {
			int atom = route[k];
			visited[atom] = true;
		}
		while (!visitQueue.isEmpty()) {
			// The parent is not needed here.
			visitQueue.removeFirst();
			int chld = visitQueue.removeFirst();
			if (visited[chld]) {
				continue;
			}
			visited[chld] = true;
			route[treeSize++] = chld;
			int[] neighbours = queryMol.getCtab()[chld];
			for (int j = 0; j < neighbours.length; j++) {
				// Unlike visit(), this pass filters on visited rather than on parent, since parent
				// pairs are not kept here.
				if (!visited[neighbours[j]] && isAllowedQueryAtom(neighbours[j])) {
					visitQueue.addLast(chld);
					visitQueue.addLast(neighbours[j]);
				}
			}
		}
	}
	
	private boolean isAllowedQueryAtom(int queryAtomIdx) {
		return allowedQueryAtoms == null ? true : allowedQueryAtoms[queryAtomIdx];
	}
	
	private boolean isAllowedTargetAtom(int targetAtomIdx) {
		return allowedTargetAtoms == null ? true : allowedTargetAtoms[targetAtomIdx];
	}
	
	private void setupConstrainedBacktrack() {
		int targetAtomNum = targetMol.getAtomCount();

		for (int pos = 0; pos < treeSize; pos++) {
			queryAtomIndexToPos[route[pos]] = pos;
			baseNumber[pos] = 0;
			
			for (int targetIndex = 0; targetIndex < targetAtomNum; targetIndex++) {
				// adequateAtoms is a flat row-major matrix, indexed as queryIndex * targetCount +
				// targetIndex.
				if (isAllowedTargetAtom(targetIndex) && adequateAtoms[route[pos] * targetAtomNum + targetIndex]) {
					valueToTargetAtomIndex[pos][baseNumber[pos]++] = targetIndex;
				}
			}
			// This sentinel is counted in baseNumber, so a position with k candidates has
			// baseNumber k + 1.
			valueToTargetAtomIndex[pos][baseNumber[pos]++] = -1;
		}
		
		parentQueryNode[0] = -1;
		for (int pos = 1; pos < treeSize; pos++) {
			parentQueryNode[pos] = -2;
		}
		for (int pos = 1; pos < treeSize; pos++) {
			// Standard step:
			if (connectionMatrix.getBondIndex(route[pos], route[pos - 1]) == -1) {
				int pos1 = pos - 2;
				while (pos1 >= 0) {
					if (connectionMatrix.getBondIndex(route[pos], route[pos1]) != -1) {
						break;
					}
					pos1--;
				}
				if (pos1 < 0) {
					// A high priority node without any bond to the earlier nodes keeps -2:
					// then only its atom is matched.
					if (highPriorityQueryAtoms == null)
						throw new RuntimeException("Unrecoverable error: corrupt query graph.");
				} else {
					parentQueryNode[pos] = pos1;  // Node of a bond (ring) ref. to the matching atom.
				}
			} else {
				parentQueryNode[pos] = -1;
			}
		}
		for (int pos = 0; pos < state.length; pos++) {
			state[pos] = 0;
			mappedAtPos[pos] = false;
		}
		for (int targetIndex = 0; targetIndex < targetAtomMapped.length; targetIndex++) {
			targetAtomMapped[targetIndex] = false;
		}
		currentMapSize = 0;
	}
	
	/**
	 * Whether the target atom is a possible match of the query atom
	 * by atom type, hybridization, charge and bond count.
	 */
	private boolean adequateAtoms(MolAtom queryAtom, MolAtom targetAtom) {
		int atno = queryAtom.getAtno();
		// This is a coarse prefilter using the same query atom codes as matchAtoms. A target atom
		// with fewer bonds than the query atom can never host it.
		if (!ignoreAtomType &&  atno != 131 &&
		!(atno == 132 && targetAtom.getAtno() != 1 && targetAtom.getAtno() != 6) &&
		!(atno == 128 && atomInList(targetAtom.getAtno(), queryAtom.getList())) &&
		!(atno == 129 && !atomInList(targetAtom.getAtno(), queryAtom.getList())) &&
		!(targetAtom.getAtno() == atno)) {
			return false;
		}        
		if (!ignoreHybridization && queryAtom.getHybridizationState() != targetAtom.getHybridizationState()) {
			return false;
		}
		if (!ignoreCharge && queryAtom.getCharge() != targetAtom.getCharge()) {
			return false;
		}
		if (queryAtom.getBondCount() > targetAtom.getBondCount()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Called by find().
	 * @return	Whether a solution is found or not.
	 */
	private boolean addCommonSubstructure() {
		// minCommonSize is set to the query atom count in init(), so only complete mappings become
		// hits.
		if (currentMapSize < minCommonSize) {
			return false;
		}
		
		int[] commonSubstructure = new int[queryMol.getAtomCount()];
		for (int k = 0; k < commonSubstructure.length; k++) {
			commonSubstructure[k] = -1;
		}
		for (int k = 0; k < treeSize; k++) {
			// Query atoms outside the tree keep -1 in the result.
			commonSubstructure[route[k]] = valueToTargetAtomIndex[k][state[k]];
		}
		
		// Hits are de-duplicated by their whole mapping array.
		if (!isNewSolution(commonSubstructure) || !bondsOK(commonSubstructure)) {
			return false;
		}
			
		lastSSMap = commonSubstructure;
		allHits.addElement(commonSubstructure);

		return true;
	}

	/**
	 * The fully mapped graph is tested for extra matches caused possibly by ring rules.
	 */
	private boolean bondsOK(int[] commonSubstructure) {
		int[][] queryConnTab = queryMol.getCtab();
		BondTable targetBondTable = targetMol.getBondTable();

		for (int m = 0; m < commonSubstructure.length; m++) {
			if (commonSubstructure[m] > -1) {
				int queryAtom = m;
				int targetAtom = commonSubstructure[m];

				for (int c1 = 0; c1 < queryConnTab[m].length; c1++) {
					int queryNeighbour = queryConnTab[m][c1];
					int targetNeighbour = commonSubstructure[queryNeighbour];

					// Each query bond is checked once, from its higher-index end, and only when
					// both ends are mapped.
					if (queryNeighbour < queryAtom && targetNeighbour > -1) {
						if (targetBondTable.getBondIndex(targetAtom, targetNeighbour) == -1) {
							if (CleanArgs.verboseLevel > 2) CleanArgs.verbose("bondsOK found a match error in Substructure3DSEarch.");
							return false;
						}
					}
				}
			}
		}
		if (CleanArgs.verboseLevel > 2) CleanArgs.verbose("bondsOK checked a good match in Substructure3DSEarch");
		return true;
	}

	/**
	 * The current partial mapping is tested for extra matches caused possibly by ring rules.
	 */
	private boolean bondsOK() {
		int[] commonSubstructure = new int[queryMol.getAtomCount()];
		for (int k = 0; k < commonSubstructure.length; k++) {
			commonSubstructure[k] = -1;
		}
		// This assumes the first currentMapSize + 1 route positions are the mapped ones.
		for (int k = 0; k < Math.min(currentMapSize + 1, commonSubstructure.length); k++) {
			commonSubstructure[route[k]] = valueToTargetAtomIndex[k][state[k]];
		}

		return bondsOK(commonSubstructure);
	}

	/**
	 * Checks that the query bonds of the atom at pos to the atoms at earlier
	 * positions have target bonds between the mapped atoms.
	 */
	private boolean bondsOK(int pos) {
		int[][] queryConnTab = queryMol.getCtab();
		BondTable targetBondTable = targetMol.getBondTable();

		int queryAtom = route[pos];
		int targetAtom = valueToTargetAtomIndex[pos][state[pos]];

		for (int c1 = 0; c1 < queryConnTab[queryAtom].length; c1++) {
			int queryNeighbour = queryConnTab[queryAtom][c1];
			int queryNeighbourPos = queryAtomIndexToPos[queryNeighbour];

			// Atoms not yet reached have a position of pos or later, so only bonds back to already
			// fixed positions are checked.
			if (queryNeighbourPos < pos) {
				int targetNeighbour = valueToTargetAtomIndex[queryNeighbourPos][state[queryNeighbourPos]];
				if (targetBondTable.getBondIndex(targetAtom, targetNeighbour) == -1) {
					if (CleanArgs.verboseLevel > 2) CleanArgs.verbose("bondsOK found a match error in Substructure3DSEarch.");
					return false;
				}
			}
		}
		if (CleanArgs.verboseLevel > 2) CleanArgs.verbose("bondsOK checked a good match in Substructure3DSEarch");
		return true;
	}
	
	private boolean isNewSolution(int[] commonSubstructure) {
		for (int k, h = 0; h < allHits.size(); h++) {
			boolean found = true;
			for (k = 0; found && k < ((int[])allHits.elementAt(h)).length; k++) {
				found = ((int[])allHits.elementAt(h))[k] == commonSubstructure[k];
			}
			if (found) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks whether the current mapping of the high priority atoms
	 * differs from that of every earlier hit.
	 */
	private boolean isNewHighPrioritySolution() {
		if (highPriorityQueryAtoms == null) {
			return true;
		}
		
		int[] commonSubstructure = new int[queryMol.getAtomCount()];
		for (int k = 0; k < commonSubstructure.length; k++) {
			commonSubstructure[k] = -1;
		}
		// The local treeSize hides the field. pos points at the last tree position after find()
		// has decremented it.
		int treeSize = this.treeSize;
		if (pos < treeSize) {
			treeSize = pos + 1;  // pos === treeSize - 1;
		}
		for (int k = 0; k < treeSize; k++) {
			commonSubstructure[route[k]] = valueToTargetAtomIndex[k][state[k]];
		}
		for (int k, h = 0; h < allHits.size(); h++) {
			boolean found = true;
			for (k = 0; found && k < highPriorityQueryAtoms.length; k++) {
				// An earlier hit blocks this mapping if it agrees on every high priority atom,
				// where -1 in the hit counts as agreement.
				found = (((int[])allHits.elementAt(h))[highPriorityQueryAtoms[k]] ==  - 1 || ((int[])allHits.elementAt(h))[highPriorityQueryAtoms[k]] == commonSubstructure[highPriorityQueryAtoms[k]]);
			}
			if (found) {
				// Set the necessary fields of the routing data structures when finishes.
				setHighPriorityIndex();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Called when a hit is met: the positions after the last high priority atom
	 * are set to their last state, so the search goes on with a new mapping
	 * of the high priority atoms.
	 */
	private void setHighPriorityIndex() {
		// Positions after the last high priority one are set to their sentinel and unmapped, so
		// next() carries straight back to a high priority position.
		if (highPriorityQueryAtoms != null && pos > largestHighPriorityIndex) {
			for (int k = largestHighPriorityIndex + 1; k < treeSize; k++) {
				if (mappedAtPos[k]) {
					int targetIndex = valueToTargetAtomIndex[k][state[k]];
					targetAtomMapped[targetIndex] = false;
					mappedAtPos[k] = false;
					currentMapSize--;
				}
				state[k] = baseNumber[k] - 1;
			}
		}
	}
	
	private boolean atomInList(int target, int[] list) {
		for (int k = 0; k < list.length; k++) {
			if (list[k] == target) {
				return true;
			}
		}
		return false;
	}
	
	/** 
	 * This is done every search.
	 */
	private void init() {
		alloc();
		
		lastSSMap = null;
		allHits.removeAllElements();
		
		connectionMatrix = queryMol.getBondTable();
		
		// For find()
		minCommonSize = queryMol.getAtomCount();
		
		clear(ringCountOfAtoms);
		isRingCountOfAtomsSet = false;
		
		// The start-node order depends only on the query and the allowed query atoms, so it is
		// recomputed only when the query changes.
		if (queryMolChanged) {
			findStartingNode();
		}
		initAdequateAtoms();

		queryMolChanged = false;
		
		// Stale constraint coordinates sized for an earlier target are dropped so they get
		// reallocated.
		if (!ignoreGeometryConstraints && targetCoordinates != null && targetCoordinates.length != targetMol.getAtomCount()) {
			targetCoordinates = null;
		}
	}
	
	/**
	 * Finds the atom for the root of the BFS traversing: startBFSFromAtom.
	 * Note that they are in respect the selected query molecule (that has to already be set).
	 */
	private void findStartingNode() {
		boolean hasHighPriority = highPriorityQueryAtoms != null;
		
		if (!ignoreExactMatching && queryInvariant == null) {
			queryInvariant = new int[queryMol.getAtomCount()];
			queryMol.getGrinv(queryInvariant, 0);
		}
		elemAnal.setMolecule(queryMol);
		
		int atomCount = queryMol.getAtomCount();
		
		for (int atom = 0; atom < atomCount; atom++) {
			startBFSFromAtom[atom] = isAllowedQueryAtom(atom) ? atom : -1;
		}
		
		int[] priority = null;
		if (hasHighPriority) {
			priority = new int[atomCount];
			for (int atom = 0; atom < atomCount; atom++) {
				int queryInvCor = 0;
				if (!ignoreExactMatching) {
					// Grinv rank (starting with 0) correction.
					queryInvCor = atomCount - queryInvariant[atom];
				}
				// Lower scores are preferred. Other atoms are scaled by 1000 or more and high
				// priority atoms by small factors, so high priority atoms sort first.
				priority[atom] = 1000 + queryInvCor;
			}
			for (int k = 0; k < highPriorityQueryAtoms.length; k++) {
				int queryInvCor = 0;
				if (!ignoreExactMatching) {
					// Grinv rank (starting with 0) correction.
					queryInvCor = atomCount - queryInvariant[highPriorityQueryAtoms[k]];
				}
				priority[highPriorityQueryAtoms[k]] = 1 + queryInvCor;
			}
		}
		
		// Finds the best root elements.
		for (int a = 0; a < atomCount - 1; a++) {
			int atomA = startBFSFromAtom[a];
			if (atomA == -1) {
				continue;
			}
			
			double scoreA = atomScore(atomA, queryMol.getAtom(atomA).getAtno());
			if (hasHighPriority) {
				scoreA *= priority[a];
			}
			
			for (int b = a + 1; b < atomCount; b++) {
				int atomB = startBFSFromAtom[b];
				if (atomB == -1) {
					continue;
				}
				
				double scoreB = atomScore(atomB, queryMol.getAtom(atomB).getAtno());				
				if (hasHighPriority) {
					scoreB *= priority[b];
				}
				if (scoreB < scoreA) {
					int temp = startBFSFromAtom[a];
					startBFSFromAtom[a] = startBFSFromAtom[b];
					startBFSFromAtom[b] = temp;
					
					if (hasHighPriority) {
						temp = priority[a];
						priority[a] = priority[b];
						priority[b] = temp;
					}
					atomA = startBFSFromAtom[a];
					scoreA = scoreB;
				}
			}
		}
	}
	
	private int atomScore(int atom, int atomNumber) {
		// Carbon and the generic query codes score 6 plus their bond count. Other elements score
		// twice their count in the query plus their bond count, so rare, highly connected atoms
		// come first.
		return (atomNumber == 6 || atomNumber == 128 || atomNumber == 131 || atomNumber == 132)
					? (6 + queryMol.getAtom(atom).getBondCount()) :
				(2 * elemAnal.atomCount(atomNumber) + queryMol.getAtom(atom).getBondCount());
	}
	
	private void initAdequateAtoms() {
		if (!ignoreExactMatching) {
			if (queryInvariant == null) {
				queryInvariant = new int[queryMol.getAtomCount()];
				queryMol.getGrinv(queryInvariant, 0);
			}
			if (targetInvariant == null) {
				targetInvariant = new int[targetMol.getAtomCount()];
				targetMol.getGrinv(targetInvariant, 0);
			}
		}
		
		for (int queryIndex = 0; queryIndex < queryMol.getAtomCount(); queryIndex++) {
			MolAtom queryAtom = queryMol.getAtom(queryIndex);
			// A frozen query atom gets exactly one candidate. This bypasses the type and
			// exact-matching filters.
			if (frozenMatch != null && frozenMatch[queryIndex] >= 0) {
				// Override the default assignment.
				for (int targetIndex = 0; targetIndex < targetMol.getAtomCount(); targetIndex++) {
					adequateAtoms[queryIndex * targetMol.getAtomCount() + targetIndex] = false;
				}
				adequateAtoms[queryIndex * targetMol.getAtomCount() + frozenMatch[queryIndex]] = true;
			} else if (!ignoreExactMatching) {
				// Test query is exactly the target.
				for (int targetIndex = 0; targetIndex < targetMol.getAtomCount(); targetIndex++) {
					// In exact mode only atoms with equal graph invariants are candidates.
					if (queryInvariant[queryIndex] == targetInvariant[targetIndex]) {
						MolAtom targetAtom = targetMol.getAtom(targetIndex);
						adequateAtoms[queryIndex * targetMol.getAtomCount() + targetIndex] = adequateAtoms(queryAtom, targetAtom);
					} else {
						adequateAtoms[queryIndex * targetMol.getAtomCount() + targetIndex] = false;
					}
				}
			} else {
				for (int targetIndex = 0; targetIndex < targetMol.getAtomCount(); targetIndex++) {
					MolAtom targetAtom = targetMol.getAtom(targetIndex);
					adequateAtoms[queryIndex * targetMol.getAtomCount() + targetIndex] = adequateAtoms(queryAtom, targetAtom);
				}
			}
		}
	}
	
	/**
	 * Experimental function to estimate the number of variations which comes after choosing highPriority atoms
	 * to map to. The mapping combinatorics is not full.
	 */
	boolean tooManyHighPriorityVariations() {
		if (highPriority == null) {
			return false;
		}

		int[][] queryConnTab = queryMol.getCtab();
		boolean tooMany = false;
		long variations = 1;
		int highPriorityNodes = 0;
		int maxHighPriorityDegree = 0;

		for (int k = 0; k < route.length; k++) {
			if (highPriority.get(route[k])) {
				if (maxHighPriorityDegree < queryConnTab[route[k]].length) {
					maxHighPriorityDegree = queryConnTab[route[k]].length;
				}
				highPriorityNodes++;
				// The -1 sentinel is excluded from the candidate count. The product counts the
				// choices over the high priority positions only, ignoring the fact that target
				// atoms are used up.
				variations *= baseNumber[k] - 1;
				if (variations > maxVariation) {
					tooMany = true;
				}
			}
		}

		if (CleanArgs.verboseLevel > 0) CleanArgs.verbose("Number of high priority variations in Substructure3DSearch: " + variations + " (" + maxVariation + ")");
		// The search is refused only when the limit is exceeded and some high priority atom has
		// more than five neighbours.
		if (maxHighPriorityDegree > 5 && tooMany) {
			if (CleanArgs.verboseLevel > 0) CleanArgs.verbose("Too many possibilities in Substructure3DSearch: " + variations + " > " + maxVariation);
			return true;
		}
		return false;
	}
	
	// ------------------------------------------------- Helper functions.
	
	private void fill(boolean[] array, boolean b) {
		for (int i = 0; i < array.length; i++) {
			array[i] = b;
		}
	}
	
	private void clear(int[] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = 0;
		}
	}
	
	private void alloc() {
		// The arrays are reused if they are large enough.
		int queryAtomCount = queryMol.getAtomCount();
		int targetAtomCount = targetMol.getAtomCount();
		// Arrays are reused only if every row can still hold targetAtomCount + 1 entries and
		// targetAtomMapped is large enough. Otherwise, a larger query triggers a full
		// reallocation.
		if (route != null && queryAtomCount <= route.length) {
			int lowerUB = 0;
			if (valueToTargetAtomIndex != null) {
				lowerUB = valueToTargetAtomIndex[0].length;
			 	for (int k = 1; k < valueToTargetAtomIndex.length; k++) {
			 		if (valueToTargetAtomIndex[k].length < lowerUB) {
			 			lowerUB = valueToTargetAtomIndex[k].length;
			 		}
			 	}
			 	if (targetAtomMapped.length < lowerUB) {
			 		lowerUB = targetAtomMapped.length;
			 	}
			}
			if (valueToTargetAtomIndex == null || targetAtomCount > lowerUB) {
				valueToTargetAtomIndex = new int[route.length][targetAtomCount + 1];
				targetAtomMapped = new boolean[targetAtomCount];
		   		ringCountOfAtoms = new int[targetAtomCount];
			}
			if (queryAtomCount * targetAtomCount > adequateAtoms.length) {
				adequateAtoms = new boolean[queryAtomCount * targetAtomCount];
			}
		} else {
			startBFSFromAtom = new int[queryAtomCount];
			route = new int[queryAtomCount];
			visited = new boolean[queryAtomCount];
			baseNumber = new int[queryAtomCount];
			state = new int[queryAtomCount];
			parentQueryNode = new int[queryAtomCount];
			mappedAtPos = new boolean[queryAtomCount];
			valueToTargetAtomIndex = new int[queryAtomCount][targetAtomCount + 1];
			targetAtomMapped = new boolean[targetAtomCount];
			queryAtomIndexToPos = new int[queryAtomCount];
			// The capacity is ten ints per query atom, which is five queued (parent, child) pairs
			// per atom on average.
			visitQueue.setMaxSize(10 * queryAtomCount);
	   		ringCountOfAtoms = new int[targetAtomCount];
			if (adequateAtoms == null || queryAtomCount * targetAtomCount > adequateAtoms.length) {
		    	adequateAtoms = new boolean[queryAtomCount * targetAtomCount];
			}
		}
	}
	
	/**
	 * A fixed-size circular int queue. The empty flag tells a full queue from an empty one, since
	 * head == tail + 1 in both cases.
	 */
	private class Queue {
		private int[] values = null;
		private int head = -1;
		private int tail = -1;
		private boolean empty = true;

		public Queue() {
		}
		
		public void setMaxSize(int n) {
			if (values == null || n > values.length) {
				values = new int[n];
			}
			clear();
		}

		public void clear() {
			head = 0;
			tail = -1;
			empty = true;
		}
		
		public boolean isEmpty() {
			return empty;
		}
		
		public void addLast(int value) throws RuntimeException {
			if (overflow()) {
				throw new RuntimeException("Queue overflow.");
			}
			tail = (tail + 1) % values.length;
			values[tail] = value;
			empty = false;
		}
		
		private int removeFirst() throws RuntimeException {
			if (empty) {
				throw new RuntimeException("Queue underflow.");
			}
			int value = values[head];
			// Removing the element at tail empties the queue.
			empty = head == tail;
			head = (head + 1) % values.length;
			return value;  
		}

		private boolean overflow() {
			return !empty && (tail + 1) % values.length == head;
		}
	}
	
	public void dump() {
		System.err.println("=== dump ===");
		System.err.println("treeSize = " + treeSize);
		for (int i = 0; i < treeSize; i++) {
			System.err.println("route[ " + i + " ] = " + route[i]);
		}
		for (int i = 0; i < treeSize; i++) {
			System.err.println("baseNumber[ " + i + " ] = " + baseNumber[i]);
		}
		for (int i = 0; i < treeSize; i++) {
			System.err.println("state[ " + i + " ] = " + state[i]);
		}
		for (int i = 0; i < treeSize; i++) {
			System.err.print("valueToTargetAtomIndex[ " + i + " ] = "); 
			for (int k = 0; k < valueToTargetAtomIndex[i].length && valueToTargetAtomIndex[i][k] != -1; k++) {
				System.err.print(valueToTargetAtomIndex[i][k] + " ");
			}
			System.err.println();
		}
		for (int i = 0; i < treeSize; i++) {
			System.err.println("parentQueryNode[ " + i + " ]= " + parentQueryNode[i]);
		}
		for (int i = 0; i < treeSize; i++) {
			System.err.println("queryAtomIndexToPos[ " + i + " ]= " + queryAtomIndexToPos[i]);
		}
		if (lastSSMap != null) {
			for (int i = 0; i < lastSSMap.length; i++) {
				System.err.println("lastSSMap[" + i + "]=" + lastSSMap[i]);
			}
		}
		System.err.println("=== ---- ===");
		
		Molecule tempQueryMol = queryMol.cloneMolecule();
		if (queryCoordinates != null) {
			ConformerEquivalenceUtils.setMolCoordinates(tempQueryMol, queryCoordinates);
			tempQueryMol.setDim(3);
		}
		writeMolecule(tempQueryMol);
		
		Molecule tempTargetMol = targetMol.cloneMolecule();
		if (targetCoordinates != null) {
			ConformerEquivalenceUtils.setMolCoordinates(tempTargetMol, targetCoordinates);
			tempTargetMol.setDim(3);
		}
		writeMolecule(tempTargetMol);
	}
	
	public void writeMolecule(Molecule mol) {
		// Output is appended to a fixed file in the working directory.
		String outFile = "SubStructure3DSearchDebug.sdf";
		System.err.println("Appending molecule to \"" + outFile + "\".");
		
		try {
			FileOutputStream fos = new FileOutputStream(outFile, true);
			MolExporter md = new MolExporter(fos, "sdf");
			md.write(mol);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An example and a dev. test.
	 */
	public static void main(String[] aargs) {
		int totalHitMol = 0;
		int totalMol = 0;
		Substructure3DSearch as = new Substructure3DSearch();
		as.setIgnoreHybridization(true);
		
		try {
			MolImporter mi = new MolImporter(aargs[0]);
			Molecule mol = mi.read();
			mol.aromatize();
			as.setQuery(mol);
			mi.close();
			
			mi = new MolImporter(aargs[1]);
			mol = mi.read();
		 	while (mol != null) {
				mol.aromatize();
				as.setTarget(mol);
				totalMol++;
				// Only whether a hit exists is used here, so a single findFirst() call is enough
				// per target.
				if (as.findFirst()) {
					System.out.println(mol.toFormat("smiles"));
					totalHitMol++;
				}
				mol = mi.read();
			}
			System.out.println("found/processed = " + totalHitMol + "/" + totalMol);
		} catch (Exception ex) {
			ex.printStackTrace();
			as.dump();
		}
	}
	
	private static void printResults(Substructure3DSearch as) {
		int[] lastSSMap = as.getResult();
		if (null == lastSSMap) {
			System.out.println("no hit found\n");
		} else {
			System.out.println("hit found");
			for (int k = 0; k < lastSSMap.length; k++) {
				if (lastSSMap[k] != -1) {
					System.out.println(k + 1 + " -> " + (lastSSMap[k] + 1));
				}
			}
			System.out.println();
		}
	}
}
