/*
 * Finds where a query matches one target structure and returns copies of that target prepared for
 * display: hit atoms colored, the copy optionally rotated or partially cleaned toward the query
 * layout, and Markush targets expanded for the hit. A caller first sets a target, which resets
 * commingSearchInd to -1, then calls getHits or getNextHit; the first call after that rebuilds the
 * search state in initSearch, and later calls keep drawing hits from the same MolSearch and query
 * enumerator. init runs once per instance and decides whether a graph search is needed; if not,
 * the target itself, or a similarity display for search type 3, is returned once. Hit index arrays
 * accumulate in hitIndexes, one per returned graph-search hit.
 */
package beldetia.util;

import beldetia.descriptors.MDGeneratorException;
import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.marvin.util.CleanUtil;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;

public class HitDisplayTool implements SearchConstants, Licensable {
	private String licenseEnvironment = "";
	private HitColoringAndAlignmentOptions options = null;
	private MolSearchOptions searchOptions = null;
	private MolSearch searcher = null;
	/**
	 * Search type read from the options in init; type 6 swaps the query and target roles
	 * throughout the search setup.
	 */
	private int searchType = 0;
	private Standardizer standardizer = null;

	private int enumeratedFeatures = 0;
	private boolean rotate = false, partialClean = false;
	private Molecule query = null;
	private Molecule target;
	private Supergraph markushSupergraph;
	private boolean initialized = false, graphSearchNeeded = false;
	/**
	 * Recreated by each initSearch, so it only holds hits found for the current target.
	 */
	private ArrayList<int[]> hitIndexes = null;
	private int maxHitCount;
	/**
	 * Set to -1 when a target is set; initSearch pre-increments it, so 0 marks the first call for
	 * a target and any value above 0 means the search state is already built.
	 */
	private int commingSearchInd = 0;
	
	/**
	 * Unmodified display copy; each hit starts from a fresh clone of it, so coloring or rotation
	 * from one hit never carries into the next.
	 */
	private Molecule targetForDisplayOrig;
	private MolEnumerator enumerator;
	private Molecule targetForGraphSearch;
	private Molecule queryForGraphSearch;

	/**
	 * Standardizer new-to-old atom mapping, used to translate hit indices back to the
	 * unstandardized target; stays null for Markush targets.
	 */
	private int[] standOrder;
	private boolean doEnumerateMarkush,isMarkush, bestFit;
	/**
	 * True when the current enumerated query has run out of hits and the next enumeration must be
	 * installed in the searcher.
	 */
	private boolean getNextEnumeration = true;

	public HitDisplayTool(HitColoringAndAlignmentOptions options, MolSearchOptions searchOptions, Standardizer standardizer, Molecule query) {
		this.options = options;
		this.searchOptions = searchOptions;
		this.standardizer = standardizer;
		this.query = query;
	}
	
	/**
	 * Returns only one first matching structure.
	 */
	public Molecule getHit(Molecule targetMol) throws SearchException, SupergraphException {
		setTarget(targetMol);
		Molecule[] hits = getHits(-1);
		if (hits.length == 0) {
			return null;
		}
		return hits[0];
	}
	
	/**
	 * Returns the matching molecules and can handle substructure
	 * search targets described by source marku(p)sh molecules. 
	 * 
	 * @param targetMol
	 * @param markushSource null if the target is a molecule
	 * @param maxHitCount how many hits to get, 0 means unlimited
	 */
	public Molecule[] getHits(Molecule targetMol, byte[] markushSource, int maxHitCount) throws MolFormatException, SupergraphException, SearchException {
		setMoleculeMarkushSourceTarget(targetMol, markushSource);
		return getHits(maxHitCount);
	}

	/**
	 * Returns the matching molecules and can handle substructure
	 * search targets described by source marku(p)sh molecules. 
	 * 
	 * @param targetMol
	 * @param markush null if the target is a molecule
	 * @param maxHitCount how many hits to get, 0 means unlimited
	 */
	public Molecule[] getHits(Molecule targetMol, Molecule markush, int maxHitCount) throws SupergraphException, SearchException {
		setMoleculeMarkushTarget(targetMol, markush);
		return getHits(maxHitCount);
	}

	public void setTarget(Molecule targetMol) {
		setMoleculeSupergraphTarget(targetMol, null);
	}
	
	public void setMoleculeMarkushSourceTarget(Molecule targetMol, byte[] markushSource) throws MolFormatException, SupergraphException {
		Molecule markush = null;
		if (markushSource != null) {
			markush = MolImporter.importMol(markushSource);
		}
		setMoleculeMarkushTarget(targetMol, markush);
	}
	
	private void setMoleculeMarkushTarget(Molecule targetMol, Molecule markush) throws SupergraphException {
		Supergraph supergraph;
		if (markush instanceof Supergraph) {
			supergraph = (Supergraph)markush;
		}
		// A Markush molecule is loaded into a new Supergraph; if loading fails, the molecule is
		// Markush-aromatized and wrapped instead. Null or non-Markush input leaves no supergraph,
		// so the plain molecule is searched.
		if (markush != null && Supergraph.isMarkushMolecule(markush)) {
			supergraph = new Supergraph();
			try {
				supergraph.loadStructure(markush);
			} catch (SupergraphException se) {
				supergraph = buildSupergraph(markush);
			}
		} else {
			supergraph = null;
		}
		setMoleculeSupergraphTarget(targetMol, supergraph);
	}	
	
	private void setMoleculeSupergraphTarget(Molecule targetMol, Supergraph supergraph) {
		target = targetMol;
		markushSupergraph = supergraph;
		// Forces the next initSearch call to rebuild the search for this target.
		commingSearchInd = -1;
	}
	
	public Molecule[] getHits(int maxHitCountIn) throws SearchException, SupergraphException {
		this.maxHitCount = maxHitCountIn;
		Molecule hit = null;
		ArrayList<Molecule> displayStructures = new ArrayList<Molecule>();
		// maxHitCount is normalized inside the first getNextHit call (0 becomes Integer.MAX_VALUE,
		// -1 becomes 1), so the loop condition sees the adjusted value; it also stops on the first
		// null hit.
		do {
			hit = getNextHit();
			if (hit != null) {
				displayStructures.add(hit);
			}
		} while (displayStructures.size() < maxHitCount && hit != null);
		return displayStructures.toArray(new Molecule[0]);
	}
	
	public Molecule getNextHit() throws SearchException, SupergraphException {
		if (target == null) {
			throw new IllegalArgumentException("No target specified for hit display.");
		}
		if (!initialized) {
			init();
		}
		initSearch();
		if (!graphSearchNeeded) {
			// Without a graph search the target itself is the single result: returned on the first
			// call, when commingSearchInd is 0, and null on every later call.
			return commingSearchInd < 1 ? target : null;
		} else if (searchOptions != null && searchOptions.getSearchType() == 3) {
			return commingSearchInd < 1 ? getSimilaritySearchHit(target) : null;
		} else {
			SearchHit hit = null;
			Molecule targetForDisplay = targetForDisplayOrig.cloneMolecule();
			Molecule[] expandedTarget = new Molecule[1];
			// Keeps drawing enumerated query variants until one yields a hit; returns null once
			// the enumerator has no more variants.
			while (hit == null) {
				if (getNextEnumeration) {
					queryForGraphSearch = getAndSetNextEnumerate();
					if (queryForGraphSearch == null) {
						return null;
					}
				}
				int[] extendedHit = null;
				if (rotate) {
					hit = getHitAndRotate(searcher, queryForGraphSearch, targetForDisplay, standOrder, isMarkush, doEnumerateMarkush, 
							expandedTarget, targetForGraphSearch, bestFit);
					if (hit != null) {
						if (!doEnumerateMarkush) {
							// The group hit is flattened so every matched atom, not only the first
							// of each group, is recorded.
							extendedHit = add2DHitIndexes(hit);
						} else {
							extendedHit = hit.getSingleHit();
						}
					}
				} else {
					hit = searcher.findNextHit();
					if (hit != null) {
						extendedHit = add2DHitIndexes(hit);
						if (doEnumerateMarkush) {
							expandedTarget[0] = expandMarkush(targetForGraphSearch, queryForGraphSearch, extendedHit);
						}
						hit.setSingleHit(extendedHit);
						// The flattened indices replace the single hit and the group hit is
						// dropped before mapping back to original atom indices.
						hit.setGroupHit((int[][])null);
						rearrangeHitIfNeeded(hit, standOrder, isMarkush);
						extendedHit = hit.getSingleHit();
					}
				}
				if (expandedTarget[0] != null) {
					targetForDisplay = expandedTarget[0];
				}
				if (hit == null) {
					// The current variant is exhausted, so the next loop pass installs the
					// following enumeration.
					getNextEnumeration = true;
					continue;
				} else {
					hitIndexes.add(extendedHit);
				}
				if (partialClean) {
					targetForDisplay.partialClean(queryForGraphSearch, extendedHit, null);
				}
                HitDisplayUtil.color(queryForGraphSearch, targetForDisplay, extendedHit, options);
                if (options.isRemoveUnusedDefitions()) {
                	removeUnusedDefinitions(targetForDisplay);
                }
                // Internal supergraph and ring properties are cleared so they do not reach the
                // displayed molecule.
                targetForDisplay.setProperty("SG_STRUCTURE", null);
                MarkushAromata.clearAllRingProperties(targetForDisplay);
			}
			return targetForDisplay;
		}
	}
	
	private Molecule getAndSetNextEnumerate() throws SearchException {
		// Cleared here so later getNextHit calls keep searching with this variant until it stops
		// producing hits.
		getNextEnumeration = false;
		if (!enumerator.hasMoreElements()) {
			return null;
		}
		Molecule queryForGraphSearch = (Molecule)enumerator.nextElement();
		standardizeQuery(queryForGraphSearch);
		// For type 6 the enumerated molecule is the search target, because roles are swapped.
		if (searchType != 6) {
			searcher.setQuery(queryForGraphSearch);
		} else {
			searcher.setTarget(queryForGraphSearch);
		}
		return queryForGraphSearch;
	}
	
	private void initSearch() throws SupergraphException, SearchException {
		// Only the first call after a new target does the setup; -1 becomes 0 and passes, later
		// values exit early.
		if (++commingSearchInd > 0) {
			return;
		}
		// Homologies are deconverted in place only when no Markush reduction is requested for
		// display.
		boolean markushReduction = options.markushDisplayMode != 0 || options.enumerateMarkush;
		if (!markushReduction) {
			HomologyConversionUtil.deconvertHomologies(target, true);
		}
		if (graphSearchNeeded && (searchOptions == null || searchOptions.getSearchType() != 3)) { // similarity search handled elsewhere
			initMaxHitCount();
			hitIndexes = new ArrayList<int[]>();
			// Cloned before target may be replaced by the supergraph, so the display starts from
			// the plain molecule.
			Molecule originalTarget = target.cloneMolecule();
			if (markushSupergraph != null) {
				target = markushSupergraph;
			}
			isMarkush = searchOptions.isMarkushEnabled() && Supergraph.isMarkushMolecule(target);
			doEnumerateMarkush = markushReduction && isMarkush;
			MolSearchOptions mso = searcher.getSearchOptions();
			// Asks the searcher for supergraph-based Markush hits only when Markush reduction
			// applies to a Markush target.
			mso.setMarkushHitSupergraph(doEnumerateMarkush);
			searcher.setSearchOptions(mso);
			targetForGraphSearch = null;
			if (searchType != 6) {
				targetForGraphSearch = target;
				queryForGraphSearch = (Molecule)query.clone();
			} else {				
				targetForGraphSearch = (Molecule)query.clone();
				queryForGraphSearch = target;
			}
			standOrder = null;
			// A supplied supergraph is used as is; otherwise a Markush target is turned into a
			// supergraph, and a plain target is standardized, which is the only case that sets
			// standOrder.
			if (markushSupergraph == null) {
				if (isMarkush) {
					targetForGraphSearch = buildSupergraph(targetForGraphSearch);
				} else {
					standOrder = standardizeTarget(targetForGraphSearch);
				}				
			}
			if (searchType != 6) {
				searcher.setTarget(targetForGraphSearch);				
			} else { // roles of query and target are swapped
				searcher.setQuery(targetForGraphSearch);
			}
			Molecule targetForDisplay = null;
			if (searchType != 6) {
				targetForDisplay = originalTarget;
				// Properties are cleared on the display copy only, not on the molecule being
				// searched.
				targetForDisplay.clearProperties();
				Supergraph.clearQProps(targetForDisplay);
			} else { // roles of query and target are swapped
				targetForDisplay = query;
			}
			enumerator = EnumeratorFactory.createEnumerator(enumeratedFeatures, queryForGraphSearch);
			enumerator.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
			// Installs the first enumerated query now so the searcher is ready before getNextHit's
			// loop.
			queryForGraphSearch = getAndSetNextEnumerate();
			targetForDisplayOrig = targetForDisplay.cloneMolecule(); 
		} else {
			// Non-graph and similarity displays yield exactly one result.
			maxHitCount = 1;
		}		
	}
	
	/**
	 * Example: -1 sets bestFit, forces order-sensitive search and becomes 1; 0 becomes
	 * Integer.MAX_VALUE; any other value keeps the caller's order sensitivity setting.
	 */
	private void initMaxHitCount() {
		bestFit = false;
		if (maxHitCount == -1) {
			bestFit = true;
			searcher.setOrderSensitiveSearch(true);
			maxHitCount = 1;
		} else {
			searcher.setOrderSensitiveSearch(searchOptions.isOrderSensitiveSearch());
		}
		if (maxHitCount == 0) {
			maxHitCount = Integer.MAX_VALUE;
		}
	}
    
    /**
     * Aromatizes the molecule in place with Markush aromatization before wrapping it.
     */
    private Supergraph buildSupergraph(Molecule mol) throws SupergraphException {
        MarkushAromata ma = new MarkushAromata();
        ma.aromatize(mol);
        return new Supergraph(mol);
    }			

	/**
	 * A "dissimilarity" property on the target is parsed as a float and passed on; a malformed
	 * value becomes a RuntimeException.
	 */
	private Molecule getSimilaritySearchHit(Molecule target) throws SearchException {
		try {
			Molecule result;
			String prop = target.getProperty("dissimilarity");
			if (prop != null) {
				float dissim = Float.valueOf(prop);
				result = new SimilaritySearchDisplay().getTargetWithQuery(query, target, options, standardizer, dissim);
			} else {
				result = new SimilaritySearchDisplay().getTargetWithQuery(query, target, options, standardizer);
			}
			return result;
		} catch (MDGeneratorException e) {
			throw new RuntimeException("Failed to compute similarity score!");
		} catch (NumberFormatException e) {
			throw new RuntimeException("Bad similarity format in molecule property.", e);
		}		
	}
	
	/**
	 * Flattens the group hit column by column, repeating a shorter row's last element. Example:
	 * rows {1,2,3} and {4} give maxLen 3 and the result 1,4,2,4,3,4.
	 */
	private int[] add2DHitIndexes(SearchHit hit) {
		int[][] hit2D = hit.getGroupHit();
		int maxLen = 0;
		for (int i = 0; i < hit2D.length; i++) {
			maxLen = hit2D[i].length < maxLen ? maxLen : hit2D[i].length;
		}
		IntVector hitV = new IntVector();
		for (int i = 0; i < maxLen; i++) {
			for (int j = 0; j < hit2D.length; j++) {
				if (hit2D[j].length > i) {
					hitV.add(hit2D[j][i]);
				} else {
					hitV.add(hit2D[j][hit2D[j].length - 1]);
				}
			}
		}
		return hitV.toArray();
	}
	
	/**
	 * Null until the first graph search for a target; holds one flattened index array per returned
	 * hit.
	 */
	public ArrayList getHitIndexes() {
		return hitIndexes;
	}

    private void init() throws SearchException {
        graphSearchNeeded = isGraphSearchNeeded(searchOptions, options);
		if (!graphSearchNeeded) {
        	initialized = true;
        	return;
		}
        if (standardizer == null) {
            try {
                standardizer = new Standardizer("aromatize");
            } catch (StandardizerException e) {
                throw new SearchException("Cannot create the standardizer", e);
            }
        }
        searchType = searchOptions.getSearchType();
        if (options.alignmentMode != 0 && searchType != 6) {
            int alignmentMode = options.alignmentMode;
            // Partial clean needs query coordinates; a query with dimension 0 falls back to
            // rotation.
            if (alignmentMode == 2 && query.getDim() == 0) {
                alignmentMode = 1;
            }
            rotate = (alignmentMode == 1);
            // A query with fewer than two atoms is never rotated.
            if (query.getAtomCount() < 2) {
                rotate = false;
            }
            partialClean = (alignmentMode == 2);
        }
        enumeratedFeatures = SearchUtil.getEnumerationOption(searchOptions.isExactQueryAtomMatching(), searchOptions.isExactBondMatching(), searchOptions.isTautomerSearch(), searchOptions.getVagueBondLevel());
        searcher = new MolSearch();
        if (licenseEnvironment.equalsIgnoreCase("InstantJChemLicenseEnvironment")) {
        	searcher.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        }
        searcher.setSearchOptions(searchOptions);
        // Default settings; initMaxHitCount later replaces the order sensitivity for each new
        // target.
        searcher.setOrderSensitiveSearch(true);
        searcher.setTautomerSearch(false);
        searcher.setFilter(null);
        initialized = true;
    }
    
    /**
     * Draws up to 20 hits in best-fit mode for a non-Markush target, otherwise one, and keeps the
     * one with the lowest alignment error; with equal errors the later hit wins. Hits drawn but
     * not chosen are consumed from the searcher.
     */
    private SearchHit getHitAndRotate(MolSearch searcher, Molecule template, Molecule targetForDisplay, int[] standOrder, 
    		boolean isMarkush, boolean doEnumerateMarkush, Molecule[] expandedMarkush, Molecule targetForGraphSearch, boolean bestFit) throws SearchException, SupergraphException {
        double lowestError = Double.MAX_VALUE;
        SearchHit bestHit = null;
        MolAligner.AlignmentResult bestAlignment = null;
        MolAligner aligner = null;
        if (!doEnumerateMarkush) {
        	aligner = HitDisplayUtil.initRotate(template, targetForDisplay);
        }
        int hitsToTry = 20;
        if (isMarkush) { // MARKUSH
        	hitsToTry = 1;
        }
        if (!bestFit) {
        	hitsToTry = 1;
        }
        for (int x=0; x<hitsToTry; x++) {
            SearchHit hit = searcher.findNextHit();
            if (hit == null) {
                break;
            }
            if (doEnumerateMarkush) {
            	// Each Markush hit expands to a different molecule, so the aligner is rebuilt
            	// against that expansion.
            	expandedMarkush[0] = expandMarkush(targetForGraphSearch, template, hit.getSingleHit());
                aligner = HitDisplayUtil.initRotate(template, expandedMarkush[0]);
            }            
        	rearrangeHitIfNeeded(hit, standOrder, isMarkush);
            MolAligner.AlignmentResult alignment = aligner.calculate(hit.getSingleHit());
            double error = alignment.error;
            if (error <= lowestError) {
                lowestError = error;
                bestHit = hit;
                bestAlignment = alignment;
            }
        }
        
        
        // Rotation is applied only when the best alignment produced angles.
        if (bestAlignment != null && bestAlignment.angles[0] != null) {
        	if (targetForDisplay != null) {
        		HitDisplayUtil.rotateMolecule(targetForDisplay, aligner, bestAlignment);	
        	}
        	if (expandedMarkush[0] != null) {
        		HitDisplayUtil.rotateMolecule(expandedMarkush[0], aligner, bestAlignment);	
        	}
        }
        return bestHit;
    }	
    
    /**
     * Maps hit indices from the standardized target back to original atoms with standOrder,
     * keeping negative entries. Example: standOrder {2,0,1} and singleHit {1,-1} give {0,-1}.
     */
    private static void rearrangeHitIfNeeded(SearchHit hit, int[] standOrder, boolean isMarkush) {
    	if (!isMarkush) { // target was standardized -> need to fix hit indices
        	int[] singleHit = hit.getSingleHit();
        	int[][] groupHit = hit.getGroupHit();
        	int[] singleHitForOriginal = new int[singleHit.length];
        	int[][] groupHitForOriginal = new int[singleHit.length][];
        	for (int y=0; y<singleHit.length; y++) {
        		int index = singleHit[y];
        		if (index < 0) { // extra atoms
        			singleHitForOriginal[y] = index;
        			groupHitForOriginal[y] = groupHit[y];
        		} else {
        			singleHitForOriginal[y] = standOrder[index];
        			groupHitForOriginal[y] = new int[groupHit[y].length];
        			for (int x=0; x<groupHit[y].length; x++) {
        				int g = groupHit[y][x];
        				if (g < 0) { // extra atoms
        					groupHitForOriginal[y][x] = g;
        				} else {
        					groupHitForOriginal[y][x] = standOrder[g];
        				}
            		}
        		}
        	}
        	hit.setSingleHit(singleHitForOriginal);
        	hit.setGroupHit(groupHitForOriginal);    		
    	}    	
    }
    
    /**
     * Only for an RgMolecule with a hit color set; members are visited backward so removals do not
     * shift indices still to be visited.
     */
    private void removeUnusedDefinitions(Molecule mol) {
        if (mol instanceof RgMolecule && options.hitColor != null) {
            RgMolecule rgmol = (RgMolecule) mol;
            for (int rgIndex=rgmol.getRgroupCount()-1; rgIndex>=0; rgIndex--) {
                for (int rmIndex=rgmol.getRgroupMemberCount(rgIndex)-1; rmIndex>=0; rmIndex--) {
                    Molecule rmmol = rgmol.getRgroupMember(rgIndex, rmIndex);
                    if (!checkUsage(rmmol)) {
                        // All atoms but the first are removed from the member, then the first atom
                        // is removed through the R-group molecule.
                        for (int atomIndex=rmmol.getAtomCount()-1; atomIndex>0; atomIndex--) {
                            rmmol.removeAtom(atomIndex);
                        }
                        rgmol.removeAtom(rmmol.getAtom(0));
                    }
                }
            }
            CleanUtil.arrangeComponents(mol);
        }
    }

    /**
     * True if any atom has set sequence 1; for an RgMolecule it first returns false as soon as any
     * nested member fails this check.
     */
    private boolean checkUsage(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            for (int rgIndex=rgmol.getRgroupCount()-1; rgIndex >= 0; rgIndex--) {
                for (int rmIndex=rgmol.getRgroupMemberCount(rgIndex)-1; rmIndex>=0; rmIndex--) {
                    if (!checkUsage(rgmol.getRgroupMember(rgIndex, rmIndex))) {
                        return false;
                    }
                }
            }
        }
        for (int atomIndex=mol.getAtomCount()-1; atomIndex>=0; atomIndex--) {
            if (mol.getAtom(atomIndex).getSetSeq() == 1) {
                return true;
            }
        }
        return false;
    }

	private Molecule expandMarkush(Molecule mol, Molecule queryForGraphSearch, int[] hit) throws SupergraphException {
		// Display mode 2 also expands homology groups in the expanded structure, and the result
		// gets a 2D clean.
		boolean expandHomology = options.markushDisplayMode == 2;
		Molecule expanded = ((Supergraph)mol).expand(hit, null, expandHomology);
		if (expandHomology) {
			hit = HomologyExpansionUtil.expand(expanded, queryForGraphSearch, hit);
		}
		expanded.clean(2, null);
		return expanded;
	}

    /**
     * Needed only for the listed search types, and only when coloring, alignment (which type 6
     * disallows) or a Markush display mode is requested.
     */
    private static boolean isGraphSearchNeeded(SearchOptions searchOptions, HitColoringAndAlignmentOptions options) {
    	int searchType = searchOptions.getSearchType();
    	boolean searchModeAllowsIt = searchType == 2 ||
    			searchType == 6 || searchType == 4 || 
    			searchType == 7 ||
    			searchType == 8 || searchType == 3;
    	boolean alignment = searchType != 6 && options.alignmentMode != 0;
    	boolean needed = options.coloring || alignment || options.markushDisplayMode != 0;
    	return searchModeAllowsIt && needed;
    }

    private void standardizeQuery(Molecule mol) throws SearchException {
    	// Uses the "query" group with explicit hydrogen removal disabled.
    	standardizer.setActiveGroup("query");
        try {
            standardizer.setInactiveTasks("removeexplicith");
        } catch (StandardizerException e) {
            throw new SearchException("Cannot configure the standardizer", e);
        }
    	standardizer.standardize(mol);
    }
    
    /**
     * Uses the "target" group with every task active and returns the new-to-old atom mapping that
     * rearrangeHitIfNeeded relies on.
     */
    private int[] standardizeTarget(Molecule mol) throws SearchException {
    	standardizer.setActiveGroup("target");
    	standardizer.clearInactiveTasks();
    	standardizer.setAtomIndexQuery(true);
        standardizer.standardize(mol);        
        return standardizer.getNewToOld();
    }
    
    /**
     * @return true
     * @see beldetia.license.Licensable#isLicensed()
     */
	public boolean isLicensed() {
		return true;
	}

	/**
     * @see beldetia.license.Licensable#setLicenseEnvironment(String)
	 */
	public void setLicenseEnvironment(String env) {
		// Read only in init, so it must be set before the first hit is requested to affect the
		// searcher's license environment.
		licenseEnvironment = env;
	}

}
