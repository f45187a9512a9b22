/*
 * Builds AlignmentMolecule objects from 3D Molecule structures. generate clones the input and
 * gives each atom an integer colour, or reuses colours stored in its atomTypes property. It then
 * turns atoms into nodes and labels a few graph-selected nodes as shape points. When flexibility
 * is requested, the inner FlexibleMoleculeGenerator finds rotatable dihedrals, replaces one bond
 * of each large flexible ring by distance constraints and sets up proximity potentials. Optional
 * min/max distances between selected nodes are computed and cached as semicolon-separated
 * properties on the result molecule, so a later generate call on that molecule can reuse them.
 * resultMolecule, nodes and the scratch BitSet are factory fields; each generate call overwrites
 * them, and the inner classes read them during that call.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.alignment.AlignmentProperties.ColorNotSpecifiedCase;
import beldetia.marvin.alignment.AlignmentProperties.ColoringScheme;
import beldetia.marvin.alignment.AlignmentProperties.NodeType;
import beldetia.marvin.alignment.AlignmentProperties.ProximityPotentialType;
import beldetia.marvin.alignment.AlignmentProperties.ShapeDescriptorPoints;
import beldetia.marvin.modelling.geom.Tetrahedron;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.BondTable;
import beldetia.util.ShortestPath;

import java.util.BitSet;
import java.util.Vector;

public class AlignmentMoleculeFactory {
	static final double VDW_SCALE = 1.0;
	/**
	 * Weight of the QuadraticPotential that holds each ring-closure distance at its measured
	 * value; createRingConstr uses it with the tolerance below.
	 */
	static final double RING_CONSTRAINT_WEIGHT = 80.0;
	static final double RING_CONSTRAINT_TOLERANCE = 0.01;
	/**
	 * Strength passed to the simple and Gaussian proximity potentials in setUpProxy; the complex
	 * potential takes no weight.
	 */
	static final double PROX_WEIGHT = 4.0;
	/**
	 * Default for flexibleRingRotatableBondCount: a ring stays flexible only when it has more
	 * rotatable bonds than this.
	 */
	static final int ROTATABLE_BONDS_IN_RINGS = 4;
	/**
	 * Default for flexibleRingSize: every SSSR ring with at most this many atoms has all its bonds
	 * made rigid.
	 */
	static final int ROTATABLE_RING_SIZE = 8;
	
	
	/**
	 * Working molecule built by generate; it is replaced on each call, may become the
	 * pharmacophore molecule, and is read by FlexibleMoleculeGenerator.
	 */
	private Molecule resultMolecule;
	private NodeList nodes;
	/**
	 * Reused across calls; its generate method resets the per-call lists before filling them.
	 */
	private FlexibleMoleculeGenerator flexGen = new FlexibleMoleculeGenerator();
	
	private NodeType nodeType = NodeType.GAUSS_VOLUME_SIMPLE_FAST;
	private NodeColor color = NodeColor.create(ColoringScheme.EXTENDED_ATOMTYPES);
	private int flexibleRingRotatableBondCount = ROTATABLE_BONDS_IN_RINGS;
	private int flexibleRingSize = ROTATABLE_RING_SIZE;
	private boolean dehidrogenize = true;
	private boolean aromatize = true;

	private ShapeDescriptorPoints shape = ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER;
	private ProximityPotentialType proximityPotType = ProximityPotentialType.PROX_SIMPLE;
	private boolean generateDistanceRanges = false;
	private boolean createRingCenters = true;
	
	/**
	 * Scratch set for tryToAddRingCentersTo, cleared before each use.
	 */
	private BitSet tmp = new BitSet();
	
	/**
	 * Passed as maxDist to adaptiveShapesNodes when shape is ADAPTIVE.
	 */
	private int adaptiveBondLimit = 4;
	private ProgressBarInterface progressBar;
    /**
     * When set, generate optimizes coordinates with it, and setUpProxy uses it for the proximity
     * constraint and dihedral potentials.
     */
    private ForceFieldInterface ffi;
	
    /**
     * Progress callback for the distance-range computation; generate calls setMinimum, setMaximum,
     * start and setProgress on it.
     */
    public interface ProgressBarInterface {
		void start();
		void stop();
		void setProgress(int p);
		void setMessage(String msg);
		void setMinimum(int min);
		void setMaximum(int max);
	}
    
	/**
	 * Runs generate and serializes the resulting AlignmentMolecule with toData.
	 */
	public byte[] generateData(int version, Molecule structure, boolean optimize, boolean flexible) throws AlignmentException {
        return generate(version, structure, optimize, flexible).toData();
    }
	
	public ProgressBarInterface getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBarInterface progressBar) {
		this.progressBar = progressBar;
	}
	
	void setForceFieldPotential(ForceFieldInterface ffi) {
		this.ffi = ffi;
	}
	
    public AlignmentMolecule generate(int version, Molecule structure, boolean optimize, boolean flexible) throws AlignmentException {
        // Checked first, so a bad setter value fails with IllegalArgumentException even when no
        // flexible setup is requested.
        if(flexibleRingSize < 4) {
            throw new IllegalArgumentException("Ring size must be >= 4");
        }

        if(structure.getDim() != 3) {
        	throw new AlignmentException("Molecule is not 3D");
        }

        int[] atomColors = null;
		
		// A stored atomTypes string marks a structure already prepared by this factory. Its
		// colours are reused, and the fields below are overwritten for this and all later calls.
		// Hydrogen handling, aromatization and force-field optimization are skipped.
		final String colorsString = structure.getProperty("atomTypes");
		if(colorsString != null) {
			atomColors = intFromString(colorsString);
			nodeType=NodeType.GAUSS_VOLUME_SIMPLE_FAST;
			createRingCenters = true;
			shape= ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER;
			resultMolecule = structure.cloneMolecule();
		} else {
			resultMolecule = structure.cloneMolecule();
	        if(dehidrogenize) {
	            // hydrogenize(false) is applied to the clone; the input structure itself is not
	            // passed to it.
	            resultMolecule.hydrogenize(false);
	        }
	        if(aromatize) {
	            resultMolecule.aromatize(1);
	        }
	        if(ffi != null) {
	        	// The force field is initialized on the original structure, not the clone, and its
	        	// optimized coordinates are then written onto the clone.
	        	ffi.init(structure);
	        	double[][] coords = ffi.optimize();
	        	MolGeom.putCoordinates(resultMolecule, coords);
	        }

		
	        if(color instanceof NodeColor.PharmacophoreColoring ) {
	        	// Pharmacophore colouring replaces the working molecule with the pharmacophore
	        	// molecule, so the nodes built below follow its points.
	        	Pharmacophore3D pharm = new Pharmacophore3D(resultMolecule);
	        	resultMolecule = pharm.getPharmacophore();
	            atomColors = pharm.getColors();
	        } else if (color instanceof NodeColor.AtomTypeColoring) {
	            atomColors = new int[resultMolecule.getAtomCount()];
	            for(int i = 0; i < atomColors.length; ++i) {
	                atomColors[i] = resultMolecule.getAtom(i).getAtno();
	            }
	        } else if (color instanceof NodeColor.SameColoring){
	            atomColors = new int[resultMolecule.getAtomCount()];
	            for(int i = 0; i < atomColors.length; ++i) {
	                atomColors[i] = 1;
	            }
	        } else if (color instanceof NodeColor.ExtendedAtomColoring) {
	        	// colorByDreidingType temporarily appends explicit hydrogens to resultMolecule and
	        	// removes them again before returning.
	        	atomColors = colorByDreidingType(null,	resultMolecule);
	        } else {
	        	throw new UnsupportedOperationException();
	        }
	        // Stored so that passing the result molecule to generate again takes the atomTypes
	        // branch above.
	        resultMolecule.setProperty("atomTypes", intToString(atomColors));
		}
        
        double[][] coordniates = MolGeom.getCoordniates(resultMolecule);
        // SIMPLE mode makes one node per atom, indexed like the atoms. Otherwise GaussianSum
        // builds the nodes, receiving -1 instead of a ring size when createRingCenters is off.
        if(nodeType == NodeType.SIMPLE) {
            nodes = new NodeList<Node>(color);
            for(int i = 0; i < resultMolecule.getAtomCount(); ++i) {
                NodeSimple node = new NodeSimple(version, i, coordniates[i], atomColors[i], resultMolecule.getAtom(i).getAtno());
                node.setVanDerWaalsRadius(PeriodicSystem.getVanDerWaalsRadius(resultMolecule.getAtom(i).getAtno()));
                nodes.add(node);
            }
        } else {
        	int ringSize = -1;
        	if(createRingCenters) {
        		ringSize = flexibleRingSize;
        	}
			nodes = GaussianSum.create(version, resultMolecule, coordniates, nodeType, atomColors, color, ringSize);
        }

        int[] p = null;
		// The chosen atom indices are used directly as node indices. Each chosen node must be a
		// real atom, and its type is relabelled once so it counts as a shape point.
		if(shape == ShapeDescriptorPoints.MAX_DISTANCE) {
    		p = maxDistanceOnGraph(resultMolecule);
    		
    	} else if(shape == ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER) {
    		p = maxDistanceAndCenterOnGraph(resultMolecule);
    		
    	} else if(shape == ShapeDescriptorPoints.MAX_4_DISTANT_POINTS) {
    		p = getSel2D(resultMolecule);
    		
    	} else if(shape == ShapeDescriptorPoints.ADAPTIVE) {
			p = adaptiveShapesNodes(resultMolecule, nodes, adaptiveBondLimit);
    		
    	}

    	if(shape!=ShapeDescriptorPoints.NOTHING) {
    			
    		for(int i = 0; i < p.length; ++i) {
    			Node node = nodes.get(p[i]);

    			if(!(node.isRealAtom())) {
    				throw new UnsupportedOperationException(""+node.isRealAtom()+" "+color.isShapeLabelled(node.getType()));
    			}

    			if(!color.isShapeLabelled(node.getType())) {
    				node.setType(color.labelWithShape(node.getType()));
    			}
    		}
    	}
    	
    	// Runs after shape labelling, so it sees the relabelled node types.
    	nodes.initSelectionAndTypes();
    	AlignmentMolecule molecule = null;
        if(flexible) {
        	// The dihedral setup requires every atom to lie on one side or the other of each
        	// rotatable bond, which a second fragment would break.
        	if(resultMolecule.getFragCount() > 1) {
            	throw new AlignmentException("Multiple fragment molecule cannot be flexible");
            }
        	try {
				flexGen.generate();
	            // With no usable dihedrals the molecule stays rigid even though flexibility was
	            // requested, and no proximity potentials are set up.
	            if(flexGen.dihedrals.isEmpty()) {
	            	molecule = new AlignmentMolecule(nodes);
	            } else {
	            	FlexibleMolecule fm = new FlexibleMolecule(nodes, flexGen.dihedrals, flexGen.ringConstraints);
	                flexGen.setUpProxy(fm);
	                molecule = fm;
	            }
			} catch (MolGeom.LinearBondAngleException e) {
	            throw new UnsupportedOperationException(e);
			}
        } else {
        	molecule = new AlignmentMolecule(nodes);
        }
        
        // These four calls run in this order for rigid and flexible molecules alike, before any
        // distance data is attached.
        molecule.initVariables(optimize);
        molecule.createDFIterator();
        molecule.setMolecule(resultMolecule);
        molecule.extractBondInfo(resultMolecule);        
        
		if(generateDistanceRanges) {
        	final double[] mins, maxs;
    		final Node[] selected = nodes.getSelectedNodes();
    		// One min and one max per unordered pair of selected nodes, stored in the order
    		// (0,1),(0,2),…,(1,2),…; for example, 4 selected nodes give 6 pairs.
    		final int pairCount = selected.length * (selected.length - 1)/2;
    		// Cached ranges are reused only for flexible molecules that came in with stored
    		// colours, and their length must match the current pair count or the call fails.
    		if(flexible && colorsString != null) {
    			mins = doubleFromString(resultMolecule.getProperty("mins"));
    			maxs = doubleFromString(resultMolecule.getProperty("maxs"));
    			if(mins.length != pairCount || maxs.length != pairCount) {
    				throw new UnsupportedOperationException();
    			}
    		} else if(selected.length > 0) {
    			mins = new double[pairCount];
    			maxs = new double[pairCount];
    			if(progressBar != null) {
    				int max = (int) (selected.length * (selected.length - 1) / 2.0);
    				progressBar.setMinimum(0);
    				progressBar.setMaximum(max);
    				progressBar.start();
    			}
    			MinMaxDistance mmd = new MinMaxDistance();
    			mmd.setMolecule(molecule, resultMolecule);
    			int cnt = 0;
    			for(int i = 0; i < selected.length - 1; ++i) {
    				for(int j = i+1; j < selected.length; ++j) {
    					mmd.resetMap();
    		    		mmd.setNode1(selected[i]);
    		    		mmd.setNode2(selected[j]);
    		    		if(progressBar != null) {
    		    			// Percentage reported before the pair is computed; with 6 pairs the
    		    			// values run 0, 16, 33, 50, 66, 83.
    		    			int progr = (int) ((cnt/ ((selected.length * (selected.length - 1)/2.0))) * 100);
    		    			progressBar.setProgress(progr);
    		    		}
    		    		double max = mmd.calcMaxDist();
    					double min = mmd.calcMinDist();
    					// The two calculations are separate, so their results are swapped if
    					// inverted to keep min <= max.
    					if(min > max) {
    						double temp = max;
    						max = min;
    						min = temp;
    					}
    					mins[cnt] = min;
    					maxs[cnt] = max;
    					cnt++;
    				}
    			}
    			// Cached as semicolon-separated doubles so a later flexible call on this molecule
    			// can read them back.
    			resultMolecule.setProperty("mins", doubleToString(mins));
    			resultMolecule.setProperty("maxs", doubleToString(maxs));
    		} else {
    			// With no selected nodes, null ranges are passed on.
    			mins = null;
    			maxs = null;
    		}
    		molecule.setDistanceData(mins, maxs);
        
	        /*update molecules according to the distance constraints*/
	        molecule.resetToOriginalCoordinates();
	        molecule.updateGaussianProducts();
			molecule.updateIterator();
			molecule.updateRingCenters();
			if(!molecule.isRigid()) {
				((FlexibleMolecule)molecule).updateConstraints();
				((FlexibleMolecule)molecule).updateDihedrals();
			}
		}
		return molecule;
	}

	/**
	 * Joins the values with ';', for example {6,8,7} gives "6;8;7". At least one element is
	 * required because the last one is appended outside the loop.
	 */
	private static String intToString(int[] atomColors) {
		String s = "";
		for (int i=0; i<atomColors.length-1; i++)
			s += atomColors[i]+";";
		s += atomColors[atomColors.length-1];
		return s;
	}
	
	/**
	 * Inverse of intToString. String.split drops trailing empty pieces, and any non-integer piece
	 * makes parseInt throw NumberFormatException.
	 */
	private static int[] intFromString(String colorsString) {
		String[] s = colorsString.split(";");
		int[] idx = new int[s.length];
		for(int i=0; i<idx.length; i++)
			idx[i] = Integer.parseInt(s[i]);
		return idx;
	}
	
	/**
	 * Same format for doubles using Double's string form, for example {1.5, 2.0} gives "1.5;2.0";
	 * it also needs at least one element.
	 */
	private static String doubleToString(double[] atomColors) {
		String s = "";
		for (int i=0; i<atomColors.length-1; i++)
			s += atomColors[i]+";";
		s += atomColors[atomColors.length-1];
		return s;
	}

	/**
	 * Inverse of doubleToString; a malformed piece makes parseDouble throw NumberFormatException.
	 */
	private static double[] doubleFromString(String colorsString) {
		String[] s = colorsString.split(";");
		double[] idx = new double[s.length];
		for(int i=0; i<idx.length; i++)
			idx[i] = Double.parseDouble(s[i]);
		return idx;
	}
	
	/**
	 * Atoms covered by selected nodes start out denied. Each round picks the non-denied atom whose
	 * path to its nearest denied atom is longest and longer than maxDist, then denies it too,
	 * until no atom qualifies. Returns picked atom indices in ascending order.
	 */
	private int[] adaptiveShapesNodes(Molecule molecule, NodeList nodes, int maxDist) {
		// The caller uses the returned atom indices as node indices, so the node list must hold
		// one real-atom node per atom.
		if (molecule.getAtomCount()!=nodes.getRealAtomCount())
			throw new UnsupportedOperationException();
		ShortestPath sp = new ShortestPath();
		sp.calculate(molecule);
		BitSet deny = new BitSet();
		BitSet pick = new BitSet();
    	Node[] selected = nodes.getSelectedNodes();
    	if(selected.length==0) {
    		// Without selected nodes, the farthest pair plus its centre is used instead.
    		return maxDistanceAndCenterOnGraph(molecule); 		
    	}
    	// A ring-centre node denies all of its member atoms.
    	for(int i = 0; i < selected.length; ++i) {
			if(selected[i].isRealAtom()) {
				deny.set(selected[i].getFirstAtomSeq(),true);
			} else {
				MultiCenterGaussian node = (MultiCenterGaussian)selected[i];
				for(int j=0; j<node.getMembers().length; j++)
					deny.set(node.getMembers()[j].getFirstAtomSeq(),true);
			}
    	}
    	int[] path = new int[molecule.getAtomCount()];
    	int newNeg = -1;
    	do {
    		// only atoms farther than maxDist bonds from every denied atom are picked
    		int maxDst = maxDist;
    		// A candidate must beat the best distance so far, so ties keep the lowest atom index;
    		// for example, with maxDist 4 and distances 3, 5, 5, the first atom at 5 is picked.
    		newNeg = -1;
	    	for(int j=0; j<molecule.getAtomCount(); j++) {
	    		if(!deny.get(j)) {
	    			int dist = -1;
	    			// deny.length() is the highest set bit plus one, so this covers every denied
	    			// atom.
	    			for(int k=0; k<deny.length(); k++) {
	    				if (deny.get(k)) {
	    					int len = sp.getPath(j,k,path);
	    					if(dist==-1 || len<dist)
	    						dist = len;
	    				}
	    			}
	    			if(maxDst < dist) {
	    				maxDst = dist;
	    				newNeg = j;
	    			}
	    		}
	    	}
	    	if(newNeg!=-1) {
	    		pick.set(newNeg,true);
	    		deny.set(newNeg,true);
	    	}
    	} while(newNeg!=-1);
    	int[] atoms = new int[pick.cardinality()];
    	int cnt = 0;
    	for(int j=0; j<pick.length(); j++)
    		if(pick.get(j)) 
    			atoms[cnt++] = j;
    	
		return atoms;
    }

	/**
	 * generate sets this back to true whenever the input carries stored atomTypes.
	 */
	void setCreateRingCenters(boolean createRingCenters) {
		this.createRingCenters = createRingCenters;
	}
	
	public boolean isCreateRingCenters() {
		return createRingCenters;
	}

	/**
	 * Acts on the current NodeColor object, which setColor replaces, so call it after setColor.
	 */
	public void setNotSpecCase(ColorNotSpecifiedCase cnsc) {
		this.color.setNotSpec(cnsc);
	}

	public void setDehidrogenize(boolean b) {
        dehidrogenize = b;
    }
    
	/**
	 * generate overwrites this with MAX_DISTANCE_WITH_CENTER for input with stored atomTypes.
	 */
	void setShape(ShapeDescriptorPoints shape) {
		this.shape = shape;
	}

	public Molecule getResultMolecule() {
		return resultMolecule;
	}
	
	public void setGenerateDistanceRanges(boolean generateDistanceRanges) {
		this.generateDistanceRanges = generateDistanceRanges;
	}
	
	public void setAromatize(boolean b) {
        aromatize = b;
    }
    
	void setProximityPotType(ProximityPotentialType proximityPotType) {
		this.proximityPotType = proximityPotType;
	}

    /**
     * A ring stays flexible only if its rotatable bond count is greater than this value.
     */
    public void setFlexibleRingRotatableBondCount(int flexibleRingRotatableBondCount) {
		this.flexibleRingRotatableBondCount = flexibleRingRotatableBondCount;
	}

	/**
	 * Also passed to GaussianSum as the ring-centre size; generate rejects values below 4.
	 */
	public void setFlexibleRingSize(int flexibleRingSize) {
		this.flexibleRingSize = flexibleRingSize;
	}
	
	/**
	 * Overwritten by generate for input with stored atomTypes.
	 */
	void setNodeType(NodeType nodeType) {
		this.nodeType = nodeType;
	}
    
	/**
	 * Creates a fresh NodeColor, discarding any earlier setNotSpecCase setting.
	 */
	public void setColor(ColoringScheme color) {
		this.color = NodeColor.create(color);
	}

	public NodeColor getColor() {
		return color;
	}

	void setAdaptiveBondLimit(int adaptiveBondLimit) {
		this.adaptiveBondLimit = adaptiveBondLimit;
	}

	NodeType getNodeType() {
		return nodeType;
	}

	int getAdaptiveBondLimit() {
		return adaptiveBondLimit;
	}

	public boolean isAromatize() {
		return aromatize;
	}

	public boolean isDehidrogenize() {
		return dehidrogenize;
	}
	
	public boolean isGenerateDistanceRanges() {
		return generateDistanceRanges;
	}

	ProximityPotentialType getProximityPotType() {
		return proximityPotType;
	}

	ShapeDescriptorPoints getShape() {
		return shape;
	}

	public int getFlexibleRingRotatableBondCount() {
		return flexibleRingRotatableBondCount;
	}

	public int getFlexibleRingSize() {
		return flexibleRingSize;
	}	


	
	/**
	 * Indices of atoms with atomic number 7 or 8 (nitrogen or oxygen), in atom order.
	 */
	private static int[] getArrayOfON(Molecule structure) {
		Vector<Integer> indices = new Vector<Integer>(structure.getAtomCount());
		for(int i = 0; i < structure.getAtomCount(); ++i) {
			MolAtom atom = structure.getAtom(i);
			if(atom.getAtno() == 7 || 
	    			atom.getAtno() == 8) {
				indices.add(new Integer(i));
		    }
		}

		int[] values = new int[indices.size()];

		for(int i = 0; i < values.length; ++i) {
			values[i] = indices.get(i);
		}

		return values;
	}
	
	/**
	 * Every step-th atom index starting at 0; for example, 10 atoms with step 3 give {0,3,6,9},
	 * filling all ceil(10/3)=4 slots.
	 */
	private static int[] getArrayOf(Molecule structure, int step) {
		int[] result = new int[(int) Math.ceil(structure.getAtomCount()/(double)step)];

		for(int i = 0; i < result.length; ++i) {
			result[i] = -1;
		}

		int resultidx = 0;
		for(int i = 0; i < structure.getAtomCount(); ++i) {
			if(i%step == 0) {
				result[resultidx++] = i;
			}
		}

		return result;
	}
	
	//coloring routines
	private static int[] colorByAtNo(int[] arrayOfON, Molecule structure) {
	    // Atoms listed in arrayOfON get their atomic number as colour; all others get -1.
	    int[] atomColors = new int[structure.getAtomCount()];
	    for(int i = 0; i < atomColors.length; ++i) {
	        atomColors[i] = -1;
	    }
	    for(int i = 0; i < arrayOfON.length; ++i) {
	        atomColors[arrayOfON[i]] = structure.getAtom(arrayOfON[i]).getAtno();
	    }
	    return atomColors;
	}


	/**
	 * Colours atoms by Dreiding type ID; with a null arrayOfON every original atom is coloured.
	 * The structure is changed while this runs: explicit hydrogens are appended so typing sees
	 * them, then trimmed off, restoring the original atom count.
	 */
	private static int[] colorByDreidingType(int[] arrayOfON,Molecule structure) {
		Dreiding dr = new Dreiding();
		// Aromatization is off for typing; on the path from generate, the molecule has already
		// been aromatized when aromatize is set.
		dr.setAromatize(false);
		
	   int naseq = structure.getAtomCount();
	   
	   // add explicit H-s, they must be appended after the original atoms
	   structure.hydrogenize(true);
	   // The removal below deletes from the end, so it relies on every added atom sitting after
	   // the original ones; that is verified here.
	   for(int i = naseq; i < structure.getAtomCount(); ++i) {
	        if(structure.getAtom(i).getAtno() != 1) {
	        	throw new UnsupportedOperationException("Explicit H aroms were not added to the end of the atomlist");
	        }
	    }
	   
	   dr.calculateAtomTypes(structure);
	   
	   int[] colors;
	   
	   int sz = 0;
	   if(arrayOfON != null){
		   sz = arrayOfON.length;
	   } else {
		   sz = naseq;
	   }
	   colors = new int[sz];
	   for (int i = 0; i < colors.length; ++i) {
		   colors[i] = -1;
	    }
	   for (int i = 0; i < colors.length; ++i) {
		int idx = i;
		 if(arrayOfON != null){
			 idx = arrayOfON[i];
		 }
		 colors[idx] = dr.getDreidingAtomTypeID(idx);
		 // Type ID 60 becomes 120 plus the atomic number, for example 126 for carbon, so atoms
		 // sharing that ID are told apart by element.
		 if(colors[idx] == 60){
			 colors[idx] += structure.getAtom(idx).getAtno()+60;
		 }
	    }
	   //Remove added H-s
	   while(structure.getAtomCount() > naseq) {
		   structure.removeAtom(structure.getAtomCount() - 1);
	    }
	   return colors;
	}
	
	/**
	 * Atoms in arrayOfON get colour 1 and the other entries of the cnt-long array get -1.
	 */
	private static int[] colorSame(int[] arrayOfON, int cnt) {
	    int[] atomColors = new int[cnt];
	    for(int i = 0; i < atomColors.length; ++i) {
	        atomColors[i] = -1;
	    }
	    for(int i = 0; i < arrayOfON.length; ++i) {
	        atomColors[arrayOfON[i]] = 1;
	    }
	    return atomColors;
	}
	
	// shape points
	static int[] maxDistanceOnGraph(Molecule structure) {
		ShortestPath sp = new ShortestPath();
		sp.calculate(structure);
		
		// Holds the first pair, in (i, j) scan order, with the largest shortest-path distance; a
		// molecule with fewer than two atoms yields {0, 0}.
		int[] maxPair = new int[2];
		int maxDist = -1;
		
		for(int i = 0; i < structure.getAtomCount() - 1; ++i) {
			for(int j = i+1; j < structure.getAtomCount(); ++j) {
				int dist = sp.minDist(i,j);
				if(maxDist == -1 || dist > maxDist) {
					maxDist = dist;
					maxPair[0] = i;
					maxPair[1] = j;
				}
			}
		}

		return maxPair;
	}
    
	/**
     * Finds the two most distant atoms on the graph and the middle atom of the
     * shortest path between them.
     */
	static int[] maxDistanceAndCenterOnGraph(Molecule structure) {
		ShortestPath sp = new ShortestPath();
		sp.calculate(structure);
		
		int[] maxTriple = new int[3];
		int maxDist = -1;
		
		for(int i = 0; i < structure.getAtomCount() - 1; ++i) {
			for(int j = i+1; j < structure.getAtomCount(); ++j) {
				int dist = sp.minDist(i,j);
				if(maxDist == -1 || dist > maxDist) {
					maxDist = dist;
					maxTriple[0] = i;
					maxTriple[1] = j;
				}
			}
		}

		// The centre is the middle entry of the stored shortest path; for example, a length of 5
		// from getPath gives index 2. Ties in the pair search keep the earliest pair.
		int[] tmp = new int[structure.getAtomCount()];
		int len = sp.getPath(maxTriple[0], maxTriple[1], tmp);
		maxTriple[2] = tmp[len/2];
		return maxTriple;
	}
    	
	/**
	 * Up to four mutually distant atoms picked by AtomSelection2D.
	 */
	private static int[] getSel2D(Molecule structure) {
		return new AtomSelection2D(structure).getSelected();
	}
	
	
	/**
	 * Takes two to four atom indices from a Tetrahedron built on the 3D coordinates. getA3 and
	 * getA4 return -1 for an absent corner, and the fourth corner is read only when the third
	 * exists.
	 */
	private static int[] getSel3D(Molecule structure) {
		Tetrahedron thr = new Tetrahedron(MolGeom.getCoordniates(structure));
		int szz = 2;
		if( thr.getA3() != -1){
			++szz;
			if( thr.getA4() != -1){
				++szz;
			}
		}
		int[] sel = new int[szz];
		sel[0] = thr.getA1();
		sel[1] = thr.getA2();
		if(thr.getA3() != -1) {
			sel[2] = thr.getA3();
			if( thr.getA4() != -1)
				sel[3] = thr.getA4();
		}
		return sel;
	}
	
	
	/**
	 * Picks up to four atoms spread over the molecular graph: the farthest pair first, then atoms
	 * farthest from everything already covered by shortest paths between picks.
	 */
	private static class AtomSelection2D
	{
		private int[] selected;
		private BitSet deny;
		private ShortestPath sp;
		/**
		 * A further atom is added only if its minimum distance to the denied atoms is at least
		 * this.
		 */
		private int THR = 4;
		private int[] path;
		

		AtomSelection2D(Molecule structure) {
			// With fewer than four atoms every atom is selected and no path data is built.
			if(structure.getAtomCount() < 4) {
				selected = new int[structure.getAtomCount()];
				for (int i = 0; i < selected.length; ++i) 
					selected[i] = i;
				return;
			}
			
			/* longest pair */
			sp = new ShortestPath();
			sp.calculate(structure);

			int dist = -1;
			int[] selected2 = new int[4];
			int count = 0;

			path = new int[structure.getAtomCount()];
			// Full symmetric distance matrix with a zero diagonal, so the selection loop below
			// never queries ShortestPath again.
			int[][] dists = new int[structure.getAtomCount()][structure.getAtomCount()];
			for(int i = 0; i < dists.length-1; ++i) {
				for(int j = i+1; j < dists.length; ++j) {
					dists[i][j] = sp.minDist(i,j);
					dists[j][i] = dists[i][j];
					if(dist == -1 || dists[i][j] > dist) {
						dist = dists[i][j];
						selected2[0] = i;
						selected2[1] = j;
						count = 2;
					}
				}
			}

			/* naive selection */
			deny = new BitSet(structure.getAtomCount());
			// The whole shortest path is denied, not just its ends, so later picks are pushed away
			// from the span already covered.
			deny(selected2[0],selected2[1]);

			int maxDst;
			do {
				maxDst = -1;
				int idx = -1;
				for(int j=0; j<structure.getAtomCount(); j++) {
					if(!deny.get(j)) {
						int d = -1;
						for(int k=0; k<deny.length(); k++) {
							if (deny.get(k)) {
								if(d==-1 || dists[j][k]<d)
									d = dists[j][k];
							}
						}
						// The first atom with the largest minimum distance wins ties; d stays -1
						// only if nothing is denied.
						if(d!=-1 && (maxDst==-1 || maxDst<d)){
							maxDst = d;
							idx = j;
						}
					}
				}
				// For example, with THR 4 a best distance of 3 ends the search, while 4 or more
				// adds the atom.
				if(maxDst<THR)
					maxDst = -1;
				if(maxDst!=-1) {
					// Paths from every earlier pick to the new atom are denied before it is
					// appended, so count grows by one per round, up to four.
					for(int j = 0; j < count; ++j) {
						deny(selected2[j],idx);
					}
					selected2[count++] = idx;
				}
			} while(maxDst!=-1 && count < 4);


			this.selected = new int[count];
			System.arraycopy(selected2, 0, this.selected, 0, count);
		}
		/**
		 * Marks every atom on the stored shortest path between i and idx, as many as getPath
		 * reports.
		 */
		private void deny(int i, int idx) {
			int len = sp.getPath(i,idx,path);
			for(int k = 0; k < len; ++k)
				deny.set(path[k],true);
		}
		public int[] getSelected() {
			return selected;
		}
	};
	
	
	
	/**
	 * Inner class that reads the factory's resultMolecule, nodes, ffi, tmp and proximityPotType.
	 * generate must run first: it fills rotatableBonds, ringConstraints and dihedrals, which
	 * setUpProxy and the FlexibleMolecule constructor then read. Ring pairs held by constraints
	 * are marked with bond index -2 in btab.
	 */
	private class FlexibleMoleculeGenerator {
		private Vector<MolecularConstraint> ringConstraints; 
		private Vector<Dihedral> dihedrals;
		/**
		 * Neighbour lists of the molecule; never modified here, so they still list pairs later
		 * marked -2.
		 */
		private int[][] ctab;
		/**
		 * -1 means no bond and -2 a pair held by a ring constraint; neighbour search and traversal
		 * skip -2 entries.
		 */
		BondTable btab;
		private RotatableBondDetector rota;
		/**
		 * Indexed by bond index; ring handling clears bits to make bonds rigid.
		 */
		private BitSet rotatableBonds = new BitSet();

		/**
		 * For each atom, the indices of the SSSR rings containing it; read by deletable.
		 */
		private int[][] sssri;

		/**
		 * For each SSSR ring, a RingProp when the ring stays flexible, else null.
		 */
		private RingProp[] ringP;

		private boolean isAtomSeq(int idx) {
			return idx >= 0 && idx < resultMolecule.getAtomCount();
		}
		
		public void generate() throws MolGeom.LinearBondAngleException {
			ringConstraints = new Vector<MolecularConstraint>();
			dihedrals = new Vector<Dihedral>();
			btab = BondTable.cloneBondTable(resultMolecule.getBondTable());
			ctab = MolGeom.arrayCopy(resultMolecule.getCtab());
			rota = new RotatableBondDetector(resultMolecule);
			TopologyAnalyser ta = new TopologyAnalyser();
			ta.setLicenseEnvironment("3D Alignment");
			ta.setMolecule(resultMolecule, 1);
			rotatableBonds.clear();
			// Every bonded pair gets its rotatable flag from RotatableBondDetector before rings
			// are considered.
			for(int i = 0; i < resultMolecule.getAtomCount() - 1; i++) {
				for(int j = i + 1; j < resultMolecule.getAtomCount(); j++) {
					calcRotatableBond(i,j);
				}
			}
			
			if(rotatableBonds.cardinality() > 0) {
				setUpTweakableRings();
			
				// setUpTweakableRings may clear every rotatable bit, hence the second check.
				if(rotatableBonds.cardinality() > 0) {
					for(int i = 0; i < resultMolecule.getAtomCount() - 1; i++) {
						for(int j = i + 1; j < resultMolecule.getAtomCount(); j++) {
							if((btab.getBondIndex(i, j) >= 0) &&
									isRotatableBond(i, j)) {
								/*two rotatable subsets of atoms around bond b-c*/
								BitSet rotC = getAtomsToRotate(i, j);
								BitSet rotB = getAtomsToRotate(j, i);
								// a and d are the first other unconstrained neighbours of i and j;
								// a terminal bond atom gives -1 and no dihedral.
								int a = getNeigh(i, j);
								int d = getNeigh(j, i);
								if(a == -1 || d == -1) {
									continue;
								}
								
								if(!isAtomSeq(a) || !isAtomSeq(i) || !isAtomSeq(j) || !isAtomSeq(d))
									throw new UnsupportedOperationException();
								
								// Both sides plus the two bond atoms must cover all atoms; a ring
								// path still closed around the bond would make this fail.
								if(rotC.cardinality() + rotB.cardinality() + 2 != resultMolecule.getAtomCount()) {
									System.err.println("b: "+i+" c: "+j);
									System.err.println("rotB: "+rotB);
									System.err.println("rotC: "+rotC);
									throw new UnsupportedOperationException();
								}

								// A bond with no atoms on one side cannot turn anything.
								if(rotB.cardinality() <= 0 || rotC.cardinality() <= 0) {
									continue;
								}

								// Ring-centre nodes are added after the size check because their
								// indices lie beyond the atom range.
								tryToAddRingCentersTo(rotB, i);
								tryToAddRingCentersTo(rotC, j);
								
								Dihedral d0 = new Dihedral(a,i,j,d,rotB,rotC, nodes, 2);
								// Bonds that TopologyAnalyser reports as ring bonds are kept out
								// of randomization, though they remain dihedrals.
								d0.setDisableForRandomize(ta.isRingBond(btab.getBondIndex(i, j)));
								dihedrals.add(d0);
							}
						}
					}
					
				}
			}

			if(ffi != null && ffi instanceof FFTest) {
				((FFTest)ffi).setDihedrals(dihedrals);
			}
		}

		/**
		 * Adds to rotB the index of each ring-centre node whose members all lie in rotB, or all
		 * but the bond atom i; in the latter case the node's first atom seq is added too.
		 * Ring-centre nodes are taken to be the last getMulticenterNodeCount entries of the
		 * GaussianSum.
		 */
		private void tryToAddRingCentersTo(BitSet rotB, int i) {
			if(nodes instanceof GaussianSum) {
				final GaussianSum gs = (GaussianSum) nodes;
				for(int ringc = gs.size() - gs.getMulticenterNodeCount(); ringc < gs.size(); ++ringc) {
					tmp.clear();
					MultiCenterGaussian mcg = (MultiCenterGaussian) gs.get(ringc);
					mcg.markAtoms(tmp);
					int cnt = tmp.cardinality();
					tmp.and(rotB);
					if(tmp.cardinality() == cnt) { //ring center is intact
						rotB.set(ringc);
						continue;
					}
					if(tmp.cardinality() == 0) { //ring center is untouched
						continue;
					}
					// the only ring member outside the rotated set may be the bond atom
					tmp.set(i);
					if(tmp.cardinality() != cnt) {
						System.err.println(tmp);
						System.err.println(mcg.toString());
						throw new UnsupportedOperationException("Ring node members are tweaked");
					}
					rotB.set(ringc);
					rotB.set(mcg.getFirstAtomSeq(), true);
				}
			}
		}

		public Vector<MolecularConstraint> getRingConstraints() {
			return ringConstraints;
		}


		/**
		 * First neighbour of idx other than nx over a pair not marked -2, or -1 if there is none.
		 */
		private int getNeigh(int idx, int nx) {
			for(int i = 0; i < ctab[idx].length; ++i) {
				if(ctab[idx][i] != nx && btab.getBondIndex(idx, ctab[idx][i]) != -2) {// skip bonds replaced by ring constraints
					return ctab[idx][i];
				}
			}
			return -1;
		}

		/**
		 * Recursive depth-first marking of every atom reachable from idx over pairs not marked -2.
		 * Atoms already in the set stop the walk, so pre-set atoms act as barriers; recursion
		 * depth can reach the atom count.
		 */
		private void traverseOnBonds(int idx, BitSet set) {
			
			for(int i = 0; i < ctab[idx].length; ++i) {
				if(btab.getBondIndex(idx, ctab[idx][i]) != -2) {// skip bonds replaced by ring constraints
					int id = ctab[idx][i];
					if(!set.get(id)) {
						set.set(id,true);
						traverseOnBonds(id,set);
					}
				}
			}
		}

		/**
		 * i is pre-marked so the walk from j cannot cross it, and both bond atoms are cleared from
		 * the result.
		 */
		private BitSet getAtomsToRotate(int i, int j) {
			BitSet tmp1 = new BitSet(resultMolecule.getAtomCount());
			tmp1.set(i,true);
			tmp1.set(j,true);
			traverseOnBonds(j,tmp1);
			tmp1.set(i,false);
			tmp1.set(j,false);
			return tmp1;
		}


		/**
		 * Callers must pass a bonded pair; a negative bond index would make BitSet.get throw
		 * IndexOutOfBoundsException.
		 */
		public boolean isRotatableBond(int i, int j) {
			return rotatableBonds.get(btab.getBondIndex(i,j));
		}

		private void calcRotatableBond(int i, int j) {
			
			int bondIndex;
			if(((bondIndex = btab.getBondIndex(i, j)) == -1)) {
			    return;
			}

			rotatableBonds.set(bondIndex, rota.isRotatableBond(bondIndex));
		}
		
		private Node getNode(int i) {
			return nodes.get(i);
		}
		
		/**
		 * Requires generate to have run. Picks the proximity constraint, then collects node pairs
		 * for proximity terms. Both nodes must implement VanDerWaalsInterface, a ring centre is
		 * represented by its member atom nearest the partner, and the path-length tests at the end
		 * decide.
		 */
		void setUpProxy(FlexibleMolecule molecule) {
			/* only node pairs that are more than three bonds apart
			 * get a proximity potential */
			if(dihedrals.isEmpty() || proximityPotType == ProximityPotentialType.NONE) {
				return;
			}

			if(ffi == null) {
				ProximityPotential proxPot = null;
				// A type other than the three handled here leaves proxPot null.
				if(proximityPotType == ProximityPotentialType.PROX_COMPLEX) {
					proxPot = new ProximityPotentialComplex();
				}
				if(proximityPotType == ProximityPotentialType.PROX_SIMPLE) {
					proxPot = new ProximityPotentialSimple(PROX_WEIGHT);
				}
				if(proximityPotType == ProximityPotentialType.PROX_GAUSS) {
					proxPot = new ProximityPotentialGauss(PROX_WEIGHT);
				}
				molecule.setProximityConstraint(new ProximityConstraint(proxPot));
			} else {
				// With a force field, its constraint replaces the proximity potential, and its
				// potential is also added to the dihedrals.
				molecule.setProximityConstraint(new ProximityConstraintFF(ffi));
				molecule.addForceFieldPotentialToDihedrals();
			}
			Vector<Node[]> nodesToBound = new Vector<Node[]>(nodes.getRealAtomCount()*nodes.getRealAtomCount());
			int[] path = new int[resultMolecule.getAtomCount()+1]; 
			ShortestPath sp = new ShortestPath();
			sp.setNNodes(resultMolecule.getAtomCount());
			sp.calculate(btab);

			ShortestPath sp_rotable = new ShortestPath();
			// bt is btab with every rotatable bond set to -1 in both directions, so sp_rotable
			// sees only the rigid connections.
			BondTable bt = BondTable.cloneBondTable(btab);
			for(int i = 0; i < resultMolecule.getAtomCount(); ++i) {
				for(int j = 0; j < resultMolecule.getAtomCount(); ++j) {
					int idx = btab.getBondIndex(i, j);
					if(idx < 0) {
						continue;
					}
					if(rotatableBonds.get(idx)) {
						bt.setBondIndex(i, j, -1);
					}
				}
			}
			sp_rotable.setNNodes(resultMolecule.getAtomCount());
			sp_rotable.calculate(bt);
			
			for(int i = 0; i < nodes.size() - 1; ++i) {
				Node n1 = getNode(i);
				if(!(n1 instanceof VanDerWaalsInterface)) {
					continue;
				}
				for(int j = i+1; j < nodes.size(); ++j) {
					Node n2 = getNode(j);
					if(!(n2 instanceof VanDerWaalsInterface)) {
						continue;
					}

					int a1 = -1;
					if(n1.isRealAtom()) {
						a1 = n1.getFirstAtomSeq();
					}
					int a2 = -1;
					if(n2.isRealAtom()) {
						a2 = n2.getFirstAtomSeq();
					}
					int pathLen = -1;
					// Atom-atom pair: directly bonded atoms never get a proximity term.
					if(a1 != -1 && a2 != -1 && !(n1 instanceof MultiCenterGaussian) && !(n2 instanceof MultiCenterGaussian)) {
						if(btab.getBondIndex(a1, a2) != -1){
							continue;
						}
						pathLen = sp.getPath(a1, a2, path);
					} else if(n1 instanceof MultiCenterGaussian && n2 instanceof AtomicGaussian) {
						MultiCenterGaussian mcg = (MultiCenterGaussian) n1;
						for(int k = 0; k < mcg.getMembers().length; ++k) {
							AtomicGaussian ag = mcg.getMembers()[k];
							int len = sp.getPath(ag.getFirstAtomSeq(), a2, path);
							if(pathLen == -1 || len < pathLen) {
								pathLen = len;
								a1 = ag.getFirstAtomSeq();
							}
						}
					} else if(n2 instanceof MultiCenterGaussian && n1 instanceof AtomicGaussian) {
						MultiCenterGaussian mcg = (MultiCenterGaussian) n2;
						for(int k = 0; k < mcg.getMembers().length; ++k) {
							AtomicGaussian ag = mcg.getMembers()[k];
							int len = sp.getPath(ag.getFirstAtomSeq(), a1, path);
							if(pathLen == -1 || len < pathLen) {
								pathLen = len;
								a2 = ag.getFirstAtomSeq();
							}
						}
					} else if(n1 instanceof MultiCenterGaussian && n2 instanceof MultiCenterGaussian) {
						// Two ring centres: the closest pair of members, one from each, is used.
						MultiCenterGaussian mcg1 = (MultiCenterGaussian) n1;
						MultiCenterGaussian mcg2 = (MultiCenterGaussian) n2;
						for(int k1 = 0; k1 < mcg1.getMembers().length; ++k1) {
							AtomicGaussian ag1 = mcg1.getMembers()[k1];
							for(int k2 = 0; k2 < mcg2.getMembers().length; ++k2) {
								AtomicGaussian ag2 = mcg2.getMembers()[k2];
								int len = sp.getPath(ag1.getFirstAtomSeq(), ag2.getFirstAtomSeq(), path);
								if(pathLen == -1 || len < pathLen) {
									pathLen = len;
									a1 = ag1.getFirstAtomSeq();
									a2 = ag2.getFirstAtomSeq();
								}
							}
						}
					}
					// Pairs of any other node kinds keep pathLen -1 and are never bound; otherwise
					// the pair also needs a path length of exactly 1 in the graph without
					// rotatable bonds.
					if(pathLen > 3 && sp_rotable.getPath(a1, a2, path) == 1) {
						if(a1 != a2) {
							nodesToBound.add(new Node[]{n1, n2});
						}
					}
				}
			}

			Node[][] arrayOfNodesToBound = new Node[nodesToBound.size()][];
			for(int k = 0; k < arrayOfNodesToBound.length; ++k) {
				arrayOfNodesToBound[k] = nodesToBound.get(k);
			}
			
			molecule.setProximityEnabledNodes(arrayOfNodesToBound);
		}
		
		/**
		 * First makes every SSSR ring of at most flexibleRingSize atoms rigid. Then scans the
		 * rings: a ring with no deletable bond, or with no more rotatable bonds than
		 * flexibleRingRotatableBondCount, is made rigid; otherwise it gets a RingProp. Rigidifying
		 * a shared bond lowers a neighbouring ring's count, so the scan restarts whenever a
		 * rotatable bit was cleared. Finally each flexible ring has one bond replaced by
		 * constraints.
		 */
		private void setUpTweakableRings() {
			//Select tweakable rings
			int[][] sssr = resultMolecule.getSSSR();
			if(sssr.length == 0) {
				return;
			}
			
			sssri = resultMolecule.getSSSRIdxesForAtoms();
			ringP = new RingProp[sssr.length];
			boolean badbond = true;
			// For example, with flexibleRingSize 8 a six-membered ring is made rigid here, while a
			// twelve-membered one goes on to the next stage.
			while(badbond) {
				badbond = false;
				for(int j = 0; j < sssr.length; ++j) {
					if(sssr[j].length <= flexibleRingSize) {
						badbond = markTheseBondsRigid(sssr[j]);
						if(badbond){
							break;
						}
					}
				}
			}

			if(rotatableBonds.cardinality() == 0) {
				return;
			}
			//Decide tweakable rings
			while(true) {
				badbond = false;
				for(int j = 0; j < sssr.length; ++j) {
					int rotCount = 0;
					int delCount = 0;
					// Reset so a ring rejected in this pass keeps no RingProp from an earlier
					// pass.
					ringP[j] = null;
					for(int k = 0; k < sssr[j].length; ++k) {
						int i = sssr[j][k];
						int l = k + 1;
						if(l == sssr[j].length) {
							l = 0;
						}
						int m = sssr[j][l];
						if(deletable(i,m)) {
							++delCount;
						}
						if(isRotatableBond(i,m)) {
							++rotCount;
						}
					}
					/*!deletable cancel tweaks*/
					if(delCount == 0) {
						badbond = markTheseBondsRigid(sssr[j]);
						if(badbond){
							break;
						}
					}
					// For example, with the default threshold of 4, a ring with 5 rotatable bonds
					// stays flexible and one with 4 is made rigid.
					if(rotCount > flexibleRingRotatableBondCount) {
						ringP[j] = new RingProp(rotCount, delCount, sssr[j]);
					} else {
						badbond = markTheseBondsRigid(sssr[j]);
						if(badbond){
							break;
						}
					}
				}
				if(badbond == false){
					break;
				}
			}
			
			for(int j = 0; j < ringP.length; j++) {
				if(ringP[j] != null) {
					ringP[j].substituteBondWithConstr();
				}
			}
		}

		/**
		 * Clears the rotatable flag of each bond around the ring, wrapping from the last atom to
		 * the first. Returns true if any flag was set before; this result drives the restarts.
		 */
		private boolean markTheseBondsRigid(int[] sr) {
			int k;
			boolean badbond = false;
			for(k = 0; k < sr.length; ++k) {
				int i = sr[k];
				int l = k + 1;
				if(l == sr.length) {
					l = 0;
				}
				int m = sr[l];
				if(rotatableBonds.get(btab.getBondIndex(i, m))) {
					badbond = true;
				}
				rotatableBonds.set(btab.getBondIndex(i, m),false);
			}
			return badbond;
		}
		
		/**
		 * Returns whether the bond between atoms i and j can be replaced
		 * by a ring constraint, i.e. the two atoms share fewer than two
		 * SSSR rings.
		 */
		private boolean deletable(int i, int j) {
			// For example, the bond shared by two fused rings has both atoms in the same two
			// rings, so it is not deletable.
			int ca = 0;
			int[] ringSet1 = sssri[i];
			int[] ringSet2 = sssri[j];
			for(int p = 0; p < ringSet1.length; ++p) {
				for(int q = 0; q < ringSet2.length; ++q) {
					if(ringSet1[p] == ringSet2[q]) {
						if(++ca == 2) {
							return false;
						}
					}
				}
			}
			return true;
		}
		
		/**
		 * One ring kept flexible, and, after substituteBondWithConstr, which of its bonds was
		 * replaced by constraints.
		 */
		private class RingProp {
			int deletedBondAtom1 = -1;
			int deletedBondAtom2 = -1;
			
			int rotatableBondCount;
			int deletableBondCount;

			int btabOfDeleted;
			int[] atoms;
			
			public RingProp(int rotCa, int delCa, int[] atoms) {
				this.rotatableBondCount = rotCa;
				this.deletableBondCount = delCa;
				this.atoms = atoms;
			}
			
			//replaces the deletable ring bond with the fewest neighbours by ring constraints
			void substituteBondWithConstr() {
				// Ties keep the first bond in ring order; neighbour counts come from ctab, so a
				// bond between atoms with 2 and 3 neighbours scores 5.
				int delsel = -1;
				int ringsize = -1;
				for(int j = 0; j < atoms.length; ++j) {
					int bondAtom1 = atoms[j];
					int bondAtom2 = j + 1;
					if(bondAtom2 == atoms.length) {
						bondAtom2 = 0;
					}
					bondAtom2 = atoms[bondAtom2];
					
					int size = ctab[bondAtom1].length + ctab[bondAtom2].length;
					if(deletable(bondAtom1, bondAtom2) && 
							(ringsize == -1 || size < ringsize)) {
						ringsize = size;
						delsel = j;
					}
				}

				if(delsel == -1) {
					throw new UnsupportedOperationException();
				}
				
				int bondAtom1 = atoms[delsel];
				int bondAtom2 = delsel + 1;
				if(bondAtom2 == atoms.length) {
					bondAtom2 = 0;
				}
				bondAtom2 = atoms[bondAtom2];
				
				deletedBondAtom1 = bondAtom1;
				deletedBondAtom2 = bondAtom2;

				btabOfDeleted = btab.getBondIndex(bondAtom1, bondAtom2);
				
				//put ring constraints
				createRingConstr(bondAtom1,bondAtom2);
				// Besides the bond itself, bondAtom2 is tied to each other neighbour of bondAtom1,
				// and vice versa below. For example, for bond A-B with neighbour C of A and D of
				// B, the constraints are A-B, B-C and A-D.
				for(int j = 0; j < ctab[bondAtom1].length; ++j) {
					if(ctab[bondAtom1][j] != bondAtom2) {
						createRingConstr(bondAtom2,ctab[bondAtom1][j]);
					}
				}
				
				for(int j = 0; j < ctab[bondAtom2].length; ++j) {
					if(ctab[bondAtom2][j] != bondAtom1) {
						createRingConstr(bondAtom1,ctab[bondAtom2][j]);
					}
				}				
			}

			/**
			 * Requires the nodes at atom1 and atom2 to be real-atom nodes for those same atoms, so
			 * node and atom indices coincide there. The target distance is the current node
			 * distance.
			 */
			private void createRingConstr(int atom1, int atom2) {
				if(!(nodes.get(atom1).isRealAtom() && nodes.get(atom2).isRealAtom())) {
					throw new UnsupportedOperationException();
				}

				if(nodes.get(atom1).getFirstAtomSeq() != atom1) {
					throw new UnsupportedOperationException("Atom 1 mismatch at ringconstr");
				}
				
				if(nodes.get(atom2).getFirstAtomSeq() != atom2) {
					throw new UnsupportedOperationException("Atom 2 mismatch at ringconstr");
				}

				final Node node1 = nodes.get(atom1);
				final Node node2 = nodes.get(atom2);
				double dist = MolGeom.getLength(node1.getCrd(),node2.getCrd()); 
				MolecularConstraint rc = new MolecularConstraint(node1,node2,
						new QuadraticPotential(dist, RING_CONSTRAINT_WEIGHT, RING_CONSTRAINT_TOLERANCE));
				ringConstraints.add(rc);
				// Both directions are marked -2, so traversal and neighbour search treat the pair
				// as cut.
				btab.setBondIndex(atom1, atom2, -2);
				btab.setBondIndex(atom2, atom1, -2);
			}
		};
	}
}
