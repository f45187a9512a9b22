/*
 * Builds a hierarchy of structure groups bottom-up. A distance matrix over the current nodes
 * supplies the closest pairs, each pair's maximum common substructure becomes a candidate
 * representant, and the best-scoring candidate absorbs every node whose descriptor and structure
 * both contain it. LibraryMCS wires its settings into the constructor's callback, which runs the
 * whole procedure. ClusterRepresentant holds one candidate and fills groups. SimilarityMatrix
 * keeps distances plus a forward-linked free list of removed entries. The MCS and SSS interfaces
 * let the structure algorithms be swapped, with two MCS implementations and one substructure
 * search given.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.CFPDFactory;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.tools.simpleeval.IntVariable;
import beldetia.clustering.tools.simpleeval.MultiplyDI;
import beldetia.clustering.tools.simpleeval.OperatorDouble;
import beldetia.clustering.util.VectorUtils;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.SubstructureSearch;
import beldetia.sss.search.MCES;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;
import beldetia.util.IntVector;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Library MCS: maximum common substructure based hierarchical clustering.
 * <p>A distance matrix is built from the descriptors of the leaves (by default a chemical 
 * fingerprint with commonbits metric). In each step the closest pairs (at most lookahead pairs) 
 * are taken, the MCS of each pair is calculated and isomorphic candidates are merged. The candidate 
 * with the highest score (by default the MCS size) becomes the representant of a new group, and 
 * every node whose descriptor contains the representant's descriptor and which contains the 
 * representant as a substructure is added to that group. Remaining leaves become singleton groups.
 * <p>The same procedure is repeated on the groups of each level as long as new groups are formed.
 */
public class LibraryMCS extends ClustorImpl {
	/**
	 * Instance logger; the inner ClusterRepresentant instances log their discrepancy and trace
	 * messages through it.
	 */
	Log log = LogFactory.getLog(LibraryMCS.class);
	
	/**
	 * Holds each leaf's StaticMolecule (property "smol"); the similarity matrix reads leaf
	 * structures through it.
	 */
	HC.Decorator<Molecule,StaticMolecule> smolDecorator;
	HC.Decorator<Molecule,StaticMolecule> smolGDecorator;
	
	/**
	 * Variables the score expression can read; the scoring loop sets them for every candidate
	 * before evaluating score.
	 */
	IntVariable mcsSize = new IntVariable("MCSSize");
	IntVariable clusterSizeFP = new IntVariable("ClusterSizeFP");
	IntVariable clusterSizeSSS = new IntVariable("ClusterSizeSSS");
	/**
	 * Score expression evaluated once per candidate; the highest value selects the group
	 * representant.
	 */
	OperatorDouble score;
	SSS<StaticMolecule> sss;
	MCS<StaticMolecule> mcs;
	/**
	 * Upper bound on the number of closest pairs whose MCS is computed in one step; it is passed
	 * as maxc to getMinimalPairs.
	 */
	int lookahead=5;

    /**
     * Set the MCS algorithm to be used. Default constructor sets {@link NewMCES}. 
     * Possible algorithms: NewMCES, OldMCS.
     * @param mcs the MCS algorithm
     */
	public void setMCS(MCS<StaticMolecule> mcs) {
		this.mcs = mcs;
	}
	
    /**
     * Returns the used MCS algorithm.
     */
	public MCS getMCS() {
		return mcs;
	}
	
    /**
     * Returns the SSS algorithm used in the isomorphism test.
     */
	public SSS getSSS() {
		return sss;
	}
	
    /**
     * Set the substructure search algorithm to be used in the isomorphism test.
     * Default: {@link DefaultSSS} (Using the beldetia.marvin.modules.SubstructureSearch class)
     */
	public void setSSS(SSS<StaticMolecule> sss) {
		this.sss = sss;
	}
	
    /**
     * Sets the number of pairs looked up in each loop.
     * Default value is 5.
     * @param s the maximum number of pairs in each search
     */
	public void setLookahead(int s) {
		lookahead = s;
	}
	
    /**
     * Gets maximum number of pairs considered in a search.
     * @see LibraryMCS#setLookahead
     * @return the value of lookahead property.
     */
	public int getLookahead() {
		return lookahead;
	}
	

	/**
	 * Create a LibMCS engine using a hierarchical clustering machinery.
	 * @param ff format factory; a chemical fingerprint with commonbits metric is set if no descriptor is set yet
	 */
	public LibraryMCS(ChemFormatFactory ff) {
                // A commonbits fingerprint descriptor is installed only when none is set, so a
                // caller-chosen descriptor is kept and only a warning is logged.
                super(ff, 2);
                if (!ff.isDescriptorSet()) ff.setDescriptor((new CFPDFactory()).getDescriptor("<metric>commonbits</metric>"));
                else {
                    if (log.isWarnEnabled()) log.warn("Descriptor already set. LibMCS needs to use substructure containment retaining descriptor with good MCS size predicition metrics. Recommended: chemical fingerprint using commonbits metric. Set: "+ff.getDescriptor().getFactory().getSummaryString() );
                }
                // Default algorithms; setMCS and setSSS can replace them before clustering runs,
                // because the callback reads these fields when it executes.
                mcs = new NewMCES();
                sss = new DefaultSSS();
		// Default score is 1.0 times the MCS atom count, so larger common substructures win.
		score = new MultiplyDI(1.0d,mcsSize);	
                // The callback later reads leaf descriptors, representant descriptors and
                // first-parent links, so these storage options are switched on here.
                ff.setStoreDescriptors();
                ff.setLeavesRequired();
                ff.setStoreIntermediate();

                setStoreLeavesFirstParentID();
                setStoreClusterRepresentantDescriptor();
                setStoreClusterRepresentantIntermediate();
                setStoreFirstParentID();

                // Converts each incoming leaf molecule into a StaticMolecule once and stores it on
                // the node, so the substructure and MCS searches reuse it.
                smolDecorator  = new HC.Decorator<Molecule,StaticMolecule>("smol",PropertyTypes.OBJECTPROP,0) {
                        public void processNewLeaf(Entity node,Entity rawnode,Molecule rawmol) {
                                super.processNewLeaf(node, rawnode, rawmol);
                                StaticMolecule smol  = new StaticMolecule(rawmol);
                                setPropertyObject(node, smol);
                        }
                };
                getHC().addRMDecorator(smolDecorator);
                

                // Group-side property for representant structures; it gets no extra behaviour and
                // is filled explicitly each time a group is created.
                smolGDecorator  = new HC.Decorator<Molecule,StaticMolecule>("reprsmol",PropertyTypes.OBJECTPROP,1) {
                };
                getHC().addDecorator(smolGDecorator);
                
                    
                    

		// The entire clustering runs inside this callback: level-1 grouping of leaves, singleton
		// groups for leftovers, then repeated rounds over each new level until a round forms no
		// group.
		HC.Callback clusteringCB = new HC.Callback(0) {

			public void allImportFinished(boolean cleanupRequired) {
                                super.allImportFinished(cleanupRequired);
				// Called before any isUsed query below, which the code relies on to learn whether
				// the cluster-size variables appear in the score.
				score.checkUsage();
				if (log.isDebugEnabled()) {
					log.debug("Start LibMCS clustering");
					log.debug("Score function: "+score.toString(true)+
						         " clustorSizeFP.isused="+clusterSizeFP.isUsed()+
						         " clustorSizeSS.isused="+clusterSizeSSS.isUsed());
				}
				// A second run over an already clustered tree is refused with
				// UnsupportedOperationException.
				if (cleanupRequired) {
					if (log.isErrorEnabled()) log.error("Unexpected recall of clustering process");
					throw new UnsupportedOperationException();
				}
				if (log.isTraceEnabled()) log.trace("Build similarity matrix");

				// Level-1 matrix over all leaves, using leaf descriptors for distances and the two
				// decorators to fetch leaf and group structures.
				SimilarityMatrix<StaticMolecule> mat = 
					new SimilarityMatrix<StaticMolecule>(getHC(), 
										ff.getDescriptor(),
										ff.getRetrieveLeaveDescriptor(),
										getClusterRepresentantDescriptor(),
										smolDecorator,
										smolGDecorator);

                                // Start clustering

                                while(true) {
                                    if (log.isTraceEnabled()) log.trace("New clustering loop: cluster leaves");
                                    // Negative maxd means no distance cap; null means no leaf pair
                                    // with a live distance remains.
                                    int[][] pairs = mat.getMinimalPairs(SimilarityMatrix.TYPE_LEAVE,-1,lookahead);
                                    if (pairs==null) {
                                            if (log.isTraceEnabled()) log.trace("clustering finished at this level");
                                            break;
                                    }
                                    if (log.isTraceEnabled()) log.trace("Found pair count: "+pairs.length+" pairs: "+U.toString(pairs));
                                    ComparableDescriptor desc = getDesc();
                                    // The empty ClusterRepresentant only serves as a factory; the
                                    // result has at most pairs.length candidates, with isomorphic
                                    // duplicates already dropped.
                                    ClusterRepresentant[] pmcs = (new ClusterRepresentant()).createFromPairs(mat,pairs,mcs,sss,desc);
                                    if (pmcs==null||pmcs.length==0) {
                                            if (log.isInfoEnabled()) log.info("No match found, stop this level");
                                            break;
                                    }
                                    // Per-candidate arrays; mcsize and clsize are kept only for
                                    // the trace output, and clsize stays 0 when no cluster-size
                                    // variable is used.
                                    int[] mcsize = new int[pmcs.length];
                                    int[] clsize = new int[pmcs.length];
                                    double[] s = new double[pmcs.length];
                                    if (log.isTraceEnabled()) log.trace("Score matches");
                                    for (int i = 0; i < pmcs.length; i++) {
                                            mcsize[i] = mcsSize.set(pmcs[i].getMCSSize());
                                            // The cluster-size count scans every leaf and may run
                                            // a substructure search on each one, so it is computed
                                            // only if the score refers to it; SSS is passed only
                                            // when ClusterSizeSSS is used.
                                            if (clusterSizeFP.isUsed()||clusterSizeSSS.isUsed()) 
                                                            clsize[i] = 
                                                                            pmcs[i].calculateClusterSize(mat,
                                                                                                            desc,
                                                                                                    clusterSizeSSS.isUsed()?sss:null);
                                            // Both variables receive the same number; which test
                                            // produced it depends on whether sss was passed above.
                                            clusterSizeFP.set(clsize[i]);
                                            clusterSizeSSS.set(clsize[i]);
                                            s[i] = score.evaluate().doubleValue();
                                    }
                                    int mp = U.firstMaxIndex(s);
                                    if (log.isTraceEnabled()) {
                                            log.trace("Selection done. mp="+mp);
                                            log.trace("mcsize:   "+U.sel(mcsize,7));
                                            log.trace("clsize:   "+U.sel(clsize,7));
                                            log.trace("score:    "+U.sel(s));
                                    }
                                    // The candidate with the highest score becomes the new group.
                                    ClusterRepresentant nextCluster = pmcs[mp];
                                    // New level-1 group named MCSGROUP, carrying the
                                    // representant's SMILES and descriptor.
                                    EntityGroup newgroup = addGroup(1, "MCSGROUP", null, nextCluster.reprs, nextCluster.fp, null);
                                    smolGDecorator.setPropertyObject(newgroup.properties(), nextCluster.repr);
                                    if (log.isTraceEnabled()) log.trace("Fill group; update similarity matrix");                  
                                    // Moves every leaf that contains the representant into the
                                    // group and shrinks the matrix, so the next iteration sees
                                    // only the remaining leaves.
                                    nextCluster.addLeaves(newgroup,mat,sss);
                                    if (log.isTraceEnabled()) log.trace("Fill done");                            
                                }

                                // Add singletons for the remaining leaves

                                if (log.isTraceEnabled()) log.trace("Add singletons");

                                // Every leaf not absorbed by an MCS group gets its own one-member
                                // level-1 group, so the next round sees only group nodes.
                                int ni = mat.nextLeaveIndex(-1); // leave/group index
                                int sc = 0;
                                while (ni>=0) {
                                    if (log.isTraceEnabled()) log.trace("ni="+ni);
                                    CDescriptor dni = mat.getLeaveDescriptor(ni);
                                    StaticMolecule sni = mat.retrieve(ni);
                                    // The singleton's representant is the leaf itself, so its
                                    // SMILES, descriptor and structure are copied from the leaf.
                                    EntityGroup newgroup = addGroup(1, "MCSGROUP", null,sni.toMolecule().toFormat("smiles") , dni,null);
                                    smolGDecorator.setPropertyObject(newgroup.properties(), sni);
                                    newgroup.add(mat.getLeave(ni));
                                    if(isLeavesFirstParentIDStored()) setFirstParentAssociation(mat.getLeave(ni),newgroup);
                                    // Turns the leaf slot into a group slot without erasing
                                    // distances; those cells are not read again, because the next
                                    // round builds a fresh matrix from group descriptors.
                                    mat.replace(ni, SimilarityMatrix.TYPE_GROUP_LEVEL_1, newgroup.getIndex(),false);

                                    ni = mat.nextLeaveIndex(ni);
                                    sc++;
                                }
                                if (log.isTraceEnabled()) log.trace("Singletons added: "+sc);

                                // The second and possible further loops
                                
                                while(true) {

                                    // Node type in the matrix equals level + 1 (leaves are 1,
                                    // level-1 groups are 2), so clustering the top level L works
                                    // on type L+1.
                                    int levelToCluster = getHC().getLevelCount()-1;
                                    byte levelToClysterNtype = (byte)(2+levelToCluster-1);
                                    if (log.isTraceEnabled()) {
                                        log.trace("Round II+, Cluster level "+levelToCluster+" =====================================================");
                                        log.trace("Build similarity matrix");
                                    }
                                    // Compacted matrix containing only the top-level groups, with
                                    // distances recomputed from group descriptors.
                                    mat = new SimilarityMatrix<StaticMolecule>(mat,levelToClysterNtype);

                                    boolean newGroupFound = false;

                                    while(true) {
                                        if (log.isTraceEnabled()) log.trace("New clustering loop: cluster at level "+levelToCluster);
                                        // Same selection loop as for leaves, now over group nodes
                                        // of type levelToClysterNtype.
                                        int[][] pairs = mat.getMinimalPairs(levelToClysterNtype,-1,lookahead);
                                        if (pairs==null) {
                                                if (log.isTraceEnabled()) log.trace("No pairs found; clustering finished at this level");
                                                break;
                                        }
                                        if (log.isTraceEnabled()) log.trace("Found pair count: "+pairs.length+" pairs: "+U.toString(pairs));
                                        ComparableDescriptor desc = getDesc();
                                        ClusterRepresentant[] pmcs = (new ClusterRepresentant()).createFromPairs(mat,pairs,mcs,sss,desc);
                                        if (pmcs==null||pmcs.length==0) {
                                                if (log.isTraceEnabled()) log.trace("No CS match found, stop this level");
                                                break;
                                        }
                                        int[] mcsize = new int[pmcs.length];
                                        int[] clsize = new int[pmcs.length];
                                        double[] s = new double[pmcs.length];
                                        if (log.isTraceEnabled()) log.trace("Score matches");
                                        for (int i = 0; i < pmcs.length; i++) {
                                                mcsize[i] = mcsSize.set(pmcs[i].getMCSSize());
                                                if (clusterSizeFP.isUsed()||clusterSizeSSS.isUsed()) 
                                                                clsize[i] = 
                                                                                pmcs[i].calculateClusterSize(mat,
                                                                                                                desc,
                                                                                                        clusterSizeSSS.isUsed()?sss:null);
                                                clusterSizeFP.set(clsize[i]);
                                                clusterSizeSSS.set(clsize[i]);
                                                s[i] = score.evaluate().doubleValue();
                                        }
                                        int mp = U.firstMaxIndex(s);
                                        if (log.isTraceEnabled()) {
                                                log.trace("Selection done. mp="+mp);
                                                log.trace("mcsize:   "+U.sel(mcsize,7));
                                                log.trace("clsize:   "+U.sel(clsize,7));
                                                log.trace("score:    "+U.sel(s));
                                        }
                                        ClusterRepresentant nextCluster = pmcs[mp];

                                        // A new level is created lazily, only when the first group
                                        // of this round is formed, so a round that finds nothing
                                        // leaves the level count unchanged.
                                        if (levelToCluster+1==getHC().getLevelCount()) {
                                            if (log.isTraceEnabled()) log.trace("Add one level up");
                                            getHC().addLevel();
                                        }
                                        // Records that this round produced a group; without one
                                        // the outer loop stops and no singleton level is added.
                                        newGroupFound = true;
                                        TreeNodeEntityGroup newgroup = (TreeNodeEntityGroup) 
                                            addGroup(levelToCluster+1,
                                                    "MCSGROUP",
                                                    null,
                                                    nextCluster.reprs,
                                                    nextCluster.fp,
                                                    null);
                                                smolGDecorator.setPropertyObject(newgroup.properties(), nextCluster.repr);

                                        if (log.isTraceEnabled()) log.trace("Fill group; update similarity matrix");                  
                                        // Absorbs every top-level group containing the
                                        // representant as a subtree of the new group and marks
                                        // their slots with type ntype+1.
                                        nextCluster.addGroups(levelToClysterNtype,newgroup,mat,sss);
                                        if (log.isTraceEnabled()) log.trace("Fill done");                            

                                    }

                                    // Termination: a round with no MCS group ends the whole
                                    // hierarchy build.
                                    if (!newGroupFound) break;

                                    // Add singletons for the remaining groups

                                    if (log.isTraceEnabled()) log.trace("Add singletons");

                                    // Groups left over in this round are promoted to one-member
                                    // groups on the new level so the next round sees a complete
                                    // level.
                                    ni = mat.nextNodeIndex(levelToClysterNtype,-1);
                                    sc = 0;
                                    while (ni>=0) {
                                        if (log.isTraceEnabled()) log.trace("ni="+ni);
                                        CDescriptor dni = mat.getGroupDescriptor(ni);
                                        StaticMolecule sni = mat.retrieve(ni);
                                        TreeNodeEntityGroup newgroup = (TreeNodeEntityGroup) 
                                        addGroup(levelToCluster+1,
                                                "MCSGROUP",
                                                null,
                                                sni.toMolecule().toFormat("smiles"),
                                                dni, 
                                                null);
                                        smolGDecorator.setPropertyObject(newgroup.properties(), sni);
                                        // The old group becomes a subtree of the new one, and its
                                        // first-parent property, if stored, points at the new
                                        // group.
                                        newgroup.AddSubtree(mat.getGroup(ni));
                                        if(isFirstParentIDStored()) firstParent.setPropertyInt(mat.getGroup(ni).properties(), newgroup.getIndex());
                                        
                                        // The slot's type becomes ntype+1 so it no longer matches
                                        // the current level.
                                        mat.replace(ni, (byte)(levelToClysterNtype+1), newgroup.getIndex(),false);
                                       
                                        ni = mat.nextNodeIndex(levelToClysterNtype, ni);
                                        sc++;
                                    } 
                                    if (log.isTraceEnabled()) log.trace("Singletons added: "+sc);
                                    
                                }
                    	 

			}
	
		};

		
		getHC().addDecorator(clusteringCB);
		

	}
	

	

	public String getShortName() {
		return "LibMCS";
	}


	public String getLongName() {
		return "Library MCS";
	}


	public String getClusteringSummary() {
		return "LibraryMCS maximum common substructure based hierarchical clustering";
	}
	
    /////////////////////////////////////////////////////////////////////////////////////////////////
    //         
	// Inner classes
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////	
	
	/**
	 * Cluster representant: maximum common substructure of a pair of similar nodes.
	 */
	class ClusterRepresentant {
		/**
		 * Representant structure, its descriptor and SMILES; ids is filled only through addID, and
		 * pair is the matrix index pair the MCS came from, used in warnings.
		 */
		StaticMolecule repr;  
		CDescriptor fp; 
		String reprs;
		IntVector ids;
		int[] pair;
		
		/**
		 * Empty instance used only to call createFromPairs.
		 */
		ClusterRepresentant() {
			repr = null;
			fp = null;
			reprs = null;
			ids = null;
			pair = null;
		}
		
		ClusterRepresentant(StaticMolecule repr, CDescriptor fp, String reprs) {
			this.repr = repr;
			this.fp = fp;
			this.reprs = reprs;
			this.ids = null;
			this.pair = null;
		}
		
		/**
		 * Predicted cluster size: number of leaves containing the representant by descriptor,
		 * and also by substructure search if sss is not null.
		 */
        int calculateClusterSize(SimilarityMatrix<StaticMolecule> mat, ComparableDescriptor desc, SSS<StaticMolecule> sss) {
            // Iterates over the leaf-type entries still in mat; deleted and replaced slots are
            // skipped by the index links.
            int ni = mat.nextLeaveIndex(-1);
            int ret = 0;
            while (ni>=0) {
                CDescriptor dni = mat.getLeaveDescriptor(ni);
                // Descriptor containment is the cheap first test; with no sss it alone decides
                // membership.
                boolean cd = desc.contains(dni, fp);
                if (sss==null&&cd) ret++;

                boolean cs = false;
                StaticMolecule sni = null;
                // The substructure search runs only for descriptor hits, so it confirms or rejects
                // candidates the fingerprint let through.
                if (sss!=null&&cd) {
                    sni = mat.retrieve(ni);
                    cs = sss.contains(this.repr,sni);
                    if (cs) ret++;
                }
                
                // A mismatch can only be descriptor true and substructure false, because cs is
                // never computed when cd is false.
                if (sss!=null&&(cs!=cd)) {
                    if (log.isTraceEnabled()) {   
                        log.trace("SS discrepancy. CD="+cd+" CS="+cs
                                +" Q: "+reprs
                                +" T: "+sni.toMolecule().toFormat("smiles"));
                    }
                }
                ni = mat.nextLeaveIndex(ni);
                
            }
            // A count of zero is worth a warning only for candidates built from a pair; the log
            // lists both pair members and the representant, joined by dots as one SMILES.
            if (ret==0 && pair!=null) {
                if (log.isWarnEnabled()) {
                        log.warn("No cluster member found for pair "+U.sel(pair)
                                                    +"Pair1.Pair2.ClusterRepresentant follows");
                        log.warn(mat.retrieve(pair[0]).toMolecule().toFormat("smiles")+"."+
                                        mat.retrieve(pair[1]).toMolecule().toFormat("smiles")+"."+
                                        reprs);                            
                }
            }
            return ret;
        }

		
		/**
		 * Create cluster representant candidates from the MCS of each node pair.
		 * Candidates found isomorphic to a later one are dropped.
		 * 
		 * @return the candidates, or null if no MCS was found
		 */
		ClusterRepresentant[] createFromPairs(SimilarityMatrix<StaticMolecule> mat, 
												int[][] pairs, 
												MCS<StaticMolecule> mcs,
												SSS<StaticMolecule> sss,
												ComparableDescriptor desc) {
			// Arrays indexed like pairs; a null slot means no MCS, or that the candidate was
			// superseded by a later isomorphic one.
			StaticMolecule[] pmcs = new StaticMolecule[pairs.length];
			// SMILES of the candidates
			String[] smi = new String[pairs.length];
			// Descriptors for similarity check
			CDescriptor[] dsc = new CDescriptor[pairs.length];
			// Live candidate count; it is incremented on each MCS found and decremented on each
			// duplicate removed, and it sizes the result array.
			int matchcount = 0;
			for (int i = 0; i < pairs.length; i++) {
				StaticMolecule m0 = mat.retrieve(pairs[i][0]);
				StaticMolecule m1 = mat.retrieve(pairs[i][1]);
				if ((m0==null || m1==null)&&log.isWarnEnabled()) log.warn("Error in clustering. m0: "+m0+" m1:"+m1);
				// Each implementation here returns null for no result or an empty result, and such
				// pairs produce no candidate.
				StaticMolecule match = mcs.findMCS(m0, m1);
				if (match!=null) {
					pmcs[i] = match;
					Molecule m = pmcs[i].toMolecule();					
                    // Descriptor of the candidate itself, later used as the group descriptor and
                    // for containment tests against members.
                    dsc[i] = desc.constructDescriptor(m);
					matchcount++;
					smi[i] = m.toFormat("SMILES");
					if (log.isTraceEnabled()) log.trace("Pair "+i+" match: "+smi[i]);
					// Check for equality
					for (int j = 0; j < i; j++) {
                        // Earlier slots that were empty or already removed are skipped.
                        if (pmcs[j]==null) continue;

						// Equal descriptors only screen for duplicates; two candidates count as
						// the same when they also have equal atom counts and one matches as a
						// substructure of the other.
						if (desc.equals(dsc[i], dsc[j])) {
							boolean s = true;
							// Different atom counts cannot be isomorphic
                                    if (pmcs[i].getAtomCount()!=pmcs[j].getAtomCount()) s = false;
								// With equal atom counts, a substructure hit means the two
								// candidates coincide atom for atom.
								if (s) s = sss.contains(pmcs[i],pmcs[j]);
							if (s) {
							if (log.isTraceEnabled()) 
                                    log.trace("Representant candidate match with #"+
												   				i+". Ignore current one.");								
								// The earlier duplicate j is dropped and the current i kept, so
								// for three identical MCSs only the last survives.
								pmcs[j] = null;
								matchcount --;
							} else {
                                if (log.isTraceEnabled()) 
									log.trace("FP discrepancy. Same fingerprint got for "+smi[i]+" and "+smi[j]);
                                }
							}
						}
					}
				}
			if (log.isTraceEnabled()) log.trace("MatchCount: "+matchcount);
			// Null, not an empty array, signals that no pair gave an MCS; the caller checks both.
			if (matchcount==0) return null;
            ClusterRepresentant[] ret = new ClusterRepresentant[matchcount];
            int p = 0;
            // Compacts the surviving candidates in pair order, so index mp in the caller refers to
            // this order.
            for (int i = 0; i < pairs.length; i++) 
                    if (pmcs[i]!=null) {
                        ret[p] = new ClusterRepresentant(pmcs[i],dsc[i],smi[i]); 
                        ret[p].pair = pairs[i];
                        p++;
                    }
            return ret;
		}
		
		/*
		 * Add leave ID-s to an existing cluster
		 */
		void addID(int id) {
			// The id list is created on first use.
			if (ids==null) ids = new IntVector();
			ids.add(id);
		}

		/**
		 * Get the MCS size = number of atoms for the representant
		 */
		int getMCSSize() {
			// Atom count of the representant, fed into the MCSSize score variable.
			return repr.getAtomCount();
		}
		
		/**
		 * Identify groups to add to the newly created group according to their similarity
		 * 
		 * @param ntype Node type
		 * @param g resulted group
		 * @param mat contains ntype only
		 * @param sss substructure search used for the containment test
		 */
		void addGroups(byte ntype, TreeNodeEntityGroup g, 
				SimilarityMatrix<StaticMolecule> mat,
				SSS<StaticMolecule> sss) {
			// Walks the type-ntype nodes of a group-level matrix; the first contained node's slot
			// is reused for g, and later ones are deleted.
			int ni = mat.nextNodeIndex(ntype,-1);
			// Construct new Group
			boolean replaced = false;
			// A node joins g only when both descriptor containment and substructure containment
			// hold.
			while (ni>=0) {
				CDescriptor dni = mat.getGroupDescriptor(ni);
				boolean cd = false; 
                // The descriptor is fetched again from getDesc on each node, rather than passed in
                // like in calculateClusterSize.
                cd = (getDesc()).contains(dni, fp);

				boolean cs = false;
				if (cd) {
					StaticMolecule sni = null;
					sni = mat.retrieve(ni);
                    cs = sss.contains(this.repr,sni);
                    if (cs!=cd) {
                        if (log.isTraceEnabled()) {  
                            log.trace("SS discrepancy. CD="+cd+" CS="+cs
                                    +" Q: "+reprs
                                    +" T: "+sni.toMolecule().toFormat("smiles"));
                        }
                    }
				}
				// The first absorbed node's slot becomes g's slot (type ntype+1, distances
				// erased); every later absorbed node is deleted, so g occupies exactly one matrix
				// slot.
				if (cs) {
					g.AddSubtree(mat.getGroup(ni));
                                        if(isFirstParentIDStored()) firstParent.setPropertyInt(mat.getGroup(ni).properties(), g.getIndex());
					if (replaced) mat.delete(ni);
					else {
						mat.replace(ni, (byte)(ntype+1), g.getIndex(), true);
						replaced = true;
					}
				}
				ni = mat.nextNodeIndex(ntype,ni);
			}
		}

		/**
		 * Identify leaves to add to the newly created group according to their similarity
		 * 
		 * @param g resulted group
		 * @param mat similarity matrix of the leaves
		 * @param sss substructure search used for the containment test
		 */
		void addLeaves(EntityGroup g, SimilarityMatrix<StaticMolecule> mat, SSS<StaticMolecule> sss) {
			// Same absorption scheme as addGroups but on leaves: the first contained leaf's slot
			// becomes the level-1 group slot, and the others are unlinked.
			int ni = mat.nextLeaveIndex(-1);
			boolean replaced = false;
			while (ni>=0) {
				CDescriptor dni = mat.getLeaveDescriptor(ni);
				boolean cd = false;
				cd = (getDesc()).contains(dni, fp);
				boolean cs = false;
				StaticMolecule sni = null;
				if (cd) {
					sni = mat.retrieve(ni);
                    cs = sss.contains(this.repr,sni);
                    if (cs!=cd) {
                        if (log.isTraceEnabled()) {  
                            log.trace("SS discrepancy. CD="+cd+" CS="+cs
                                    +" Q: "+reprs
                                    +" T: "+sni.toMolecule().toFormat("smiles"));
                        }
                    }
				}
				// sss.getMap() is read right after the contains call on sni, so the trace shows
				// that search's atom map.
				if (cs) {
					if (log.isTraceEnabled()) log.trace("Q: "+reprs
							   +" T: "+sni.toMolecule().toFormat("smiles")
							   +" map: "+U.sel(sss.getMap()));
					g.add(mat.getLeave(ni));
		            if(isLeavesFirstParentIDStored()) setFirstParentAssociation(mat.getLeave(ni),g);                                

					// Deleted slots join the free-list chain, so nextLeaveIndex and findMin skip
					// them from then on.
					if (replaced) mat.delete(ni);
					else {
						mat.replace(ni, SimilarityMatrix.TYPE_GROUP_LEVEL_1, g.getIndex(), true);
						replaced = true;
					}
				}
				ni = mat.nextLeaveIndex(ni);
			}
		}
		
		
	}
	
	/**
	 * Similarity matrix on leaves
	 *
	 */
	public static class SimilarityMatrix<R> {
		
		/**
		 * Entry i holds node ids[i] of kind types[i]; matrix stores only i<j distances, so for
		 * size 4 the rows hold 3, 2 and 1 cells, and the distance between nodes 1 and 3 sits in
		 * matrix[1][1].
		 */
		Log log = LogFactory.getLog(SimilarityMatrix.class);
		
                /**
                 * Type codes: 0 marks a deleted slot whose ids entry then holds the next used
                 * index or -1, 1 a leaf, 2 a level-1 group and L+1 a level-L group.
                 */
                final static byte TYPE_NOTUSED = 0;
                final static byte TYPE_LEAVE = 1;
                final static byte TYPE_GROUP_LEVEL_1 = 2;
		/**
		 * Number of elements
		 */
		int size;
		/**
		 * Defines the type of a node. In case of a linked node represents the ID-s.
		 */
		byte[] types;
		
		/**
		 * Map indices to ID of leaf or group.
		 */
		int[] ids;
		
		/**
		 * Distance function for all cells; a distance of 0 means identical descriptors, and -1
		 * marks an erased cell.
		 */
		ComparableDescriptor desc;
		
		/**
		 * The upper triangle: matrix[leave1][leave2-leave1-1] 
		 */
		float[][] matrix;
		
		/**
		 * Accessors used to turn an index into a structure or descriptor; the copy constructor
		 * shares them with the new matrix.
		 */
		private HC hc;
		private HC.RetrievePropertyObject<R> retrleave;
		private HC.RetrievePropertyObject<R> retrgrepr;
		private HC.RetrieveDescriptor retrldesc;
		private HC.RetrieveDescriptor retrgdesc;
		
		/**
		 * Retrieve the R object identified by the node index.
		 * (Single leave representants or group representants)
		 * 
		 * @return the R object corresponding to the specified node.
		 */
		public R retrieve(int i) {
			// Deleted slots cannot be resolved, so they raise NullPointerException instead of
			// returning null.
			if (types[i] == TYPE_NOTUSED) 
				throw new NullPointerException("Unused node "+i);
			
			// Leaves are looked up by leaf id and read through retrleave; any group type is looked
			// up by group id and read from its properties through retrgrepr.
			if (types[i] == TYPE_LEAVE) {
				Entity ei = hc.getTree().getLeaf(ids[i]);     
				return retrleave.getPropertyObject(ei);
			} else {
				EntityGroup gi = hc.getTree().getGroup(ids[i]);
				return retrgrepr.getPropertyObject(gi.properties());
			}
		}
		
		/**
		 * Create similarity matrix for the group nodes of the specified type in another matrix
		 * 
		 * @param mat A similarity matrix containing the nodes.
		 * @param ntype Node type 
		 */
		public SimilarityMatrix(SimilarityMatrix<R> mat, byte ntype) {
			// Builds a compact matrix from the ntype nodes of another matrix; new index i is the
			// i-th such node in old index order.
			if (log.isDebugEnabled()) log.debug("Construct from a matrix; ntype: "+ ntype );
			hc = mat.hc;
			retrgrepr = mat.retrgrepr;
			retrleave = mat.retrleave;
			retrldesc = mat.retrldesc;
			retrgdesc = mat.retrgdesc;
			desc = mat.desc;
			size = mat.getLevelSize(ntype);
			if (log.isTraceEnabled()) {
				log.trace("Size="+size);
				log.trace("Init matrix");
			}
			types = new byte[size];
			ids = new int[size];
			// With zero nodes there is no matrix array, and the scans end at once because types is
			// empty.
			if (size==0) return;
			matrix = new float[size-1][];
			
			
			// nextNodeIndex follows the source matrix's deletion links, so only live ntype nodes
			// are copied.
			int pi = mat.nextNodeIndex(ntype,-1);
			for (int i = 0; i < size; i++) {	 
				EntityGroup gi = mat.getGroup(pi);
                                ids[i] = gi.getIndex();
                                types[i] = ntype;
				pi = mat.nextNodeIndex(ntype,pi);
			}          
			// After size nodes the source must have none of this type left; otherwise the counted
			// size and the walk disagree.
			if (pi>=0) throw new IllegalStateException();  


			// Distances are recomputed from group descriptors instead of reused from the source
			// matrix, whose cells for group slots may be erased or stale.
			for (int i = 0; i < size; i++) {

				if (i<size-1) {
					// Fill matrix row
					matrix[i] = new float[size-i-1];
					CDescriptor di = retrgdesc.getDescriptor(hc.getTree().getGroup(ids[i]).properties());
					for (int j = i+1; j < size; j++) {
						CDescriptor dj = retrgdesc.getDescriptor(hc.getTree().getGroup(ids[j]).properties());
						
						// min=0 identical!
						matrix[i][j-i-1] = (float) desc.calcDistance(di, dj);
						
					}
				}
			}		 
			if (log.isTraceEnabled()) {
				log.trace("Matrix filled");
				
				if (size<=10) dumpMatrixTrace(log);
			}
		}    
		
		/**
		 * Print a human readably representation of the matrix in a single piece.
		 * 
		 * @param log Destination of the output trace messages
		 */
		final void dumpMatrixTrace(Log log) {
			// Trace layout: a header of ids, a line of types, then one row per node, shifted right
			// by i cells so the diagonal lines up.
			log.trace("Matrix dump:");          
			StringBuffer b = new StringBuffer();
			b.append("   ");
			for (int i =0; i<size; i++) { 
				b.append(" [");
				b.append(TextUtils.formatNumber(ids[i], 5));
				b.append("] ");
			}
			log.trace(b.toString());                    
			b = new StringBuffer();
			b.append("   ");
			for (int i =0; i<size; i++) { 
				b.append("   ");
				b.append(TextUtils.formatNumber(types[i], 3)); 
				b.append("   ");
			} 
			log.trace(b.toString());

			for (int i =0; i<size; i++) {
				b = new StringBuffer();
				b.append(TextUtils.formatNumber(types[i], 3));
				for (int j = 0; j<i; j++) b.append("         ");
				b.append("   ---   ");
				for (int j = 0; j<size-i-1; j++) {
					b.append('|');
					b.append(fn(matrix[i][j]));
				}                
				log.trace(b.toString());
			}
		}

		/**
		 * Right-aligns a number to at least 8 characters; the 13-space pad string covers any gap
		 * up to 8, and longer numbers get no padding.
		 */
		final String fn(double n) {
			String ret = TextUtils.formatNumber(n, 6);
			return "             ".substring(0,Math.max(0, 8-ret.length()))+ret;
		}
		
		/**
		 * Construct the simiarity matrix for leaves at level 1.
		 * The resulted matrix contains only leave ID-s.
		 * 
		 * @param hc Referred hierarchical clustering.
		 * @param desc Descriptor. Needs compatible with the paramer d.
		 * @param retrldesc Descriptor leave retrieval. 
		 * @param retrgdesc Descriptor group retrieval. Used only for propagating upper levels if needed.
		 * @param retrleave Retrieve Molecule, also can reflect changes in defined representants.
		 * @param retrgrepr Retrieve representants for groups.
		 * 
		 */
		public SimilarityMatrix(HC hc, ComparableDescriptor desc, 
				HC.RetrieveDescriptor retrldesc,
				HC.RetrieveDescriptor retrgdesc,
				HC.RetrievePropertyObject<R> retrleave,
				HC.RetrievePropertyObject<R> retrgrepr) {
			// Level-1 matrix: index i is leaf i and every slot starts as a leaf.
			if (log.isDebugEnabled()) log.debug("Construct");
			this.hc = hc;
			this.retrgrepr = retrgrepr;
			this.retrleave = retrleave;
			this.retrldesc = retrldesc;
			this.retrgdesc = retrgdesc;
			this.desc = desc;
			// Each leaf pair's distance is computed once, so building the matrix takes about n*n/2
			// descriptor comparisons.
			size = hc.getLeavesCount();
			if (log.isTraceEnabled()) {
				log.trace("Size="+size);
				log.trace("Init matrix");
			}
			types = new byte[size];
			ids = new int[size];
			if (size==0) return;
			matrix = new float[size-1][];
			
			for (int i = 0; i < size; i++) {
				Entity ei = hc.getTree().getLeaf(i);

				types[i] = TYPE_LEAVE;
				ids[i] = ei.getIndex();
				
				if (i<size-1) {
					// Fill matrix row
					matrix[i] = new float[size-i-1];
					// Row i's descriptor is fetched once and compared with every later leaf.
					CDescriptor di = retrldesc.getDescriptor(ei);
					for (int j = i+1; j < size; j++) {
						Entity ej = hc.getTree().getLeaf(j);
						CDescriptor dj = retrldesc.getDescriptor(ej);
						
						// min=0 identical!
						matrix[i][j-i-1] = (float) desc.calcDistance(di, dj);
						
					}
				}
			}		 
			if (log.isTraceEnabled()) {
				log.trace("Matrix filled");
				
				if (size<=10) dumpMatrixTrace(log);
			}
			
		}             
        
        /**
         * Counts slots of the given type; deleted slots have type 0 and never match a real type.
         */
        public int getLevelSize(byte ntype) {
            return U.count(types, ntype);
        }
		
		/**
		 * Returns the first leaf slot after limit, or -1; pass -1 to start from the beginning.
		 */
		public int nextLeaveIndex(int limit) {
			return nextNodeIndex(TYPE_LEAVE,limit);
		}

		/**
		 * Scans forward from limit+1, jumping over deleted slots by their links; the links must
		 * point forward, or a loop could follow.
		 */
		public int nextNodeIndex(byte ntype,int limit) {
			int i = limit+1;
			// Clamps a start below zero, so any negative limit starts at index 0.
			if (i<0) i = 0;
			while (i<types.length) {
				if (types[i]==ntype) return i;
				if(types[i]!=TYPE_NOTUSED) i++;
				else { if (types[i]==TYPE_NOTUSED) {
					 // A link to an earlier index is a broken chain; -1 ends the scan.
					 if ((ids[i]<i)&&(ids[i]>=0)) throw new IllegalStateException("Error in links: i="+i+" id[i]="+ids[i]);
					 i = ids[i];
					 if (i<0) return -1;
					 }
				}
			}
			return -1;
		}
		
		/**
		 * Sets every cell in row and column index to -1; findMin only accepts values above mind,
		 * which is at least -1, so erased cells are never chosen.
		 */
		public void eraseSimilarity(int index) {
			// Forget that subgraph 
			for (int i = 0; i < size; i++) {
				if (i<index) {
					// Column entry: the distance between i and index (i<index) lives in row i at
					// offset index-i-1.
					matrix[i][index-i-1] = -1;
				} else if (i>index) {
					matrix[index][i-index-1] = -1;
				}
			}
		}
		
		/**
		 * Delete index from the similarity matrix and provide link to the next unused record or -1
		 */
		public void delete(int index) {
			// Deleting twice would overwrite the link, so it is rejected.
			if (types[index]==TYPE_NOTUSED) 
				throw new IndexOutOfBoundsException("Attempt to delete an already deleted node");
			
			// The link skips straight past a run of deleted slots: if index+1 is already deleted,
			// its link is copied, so deleting 5 then 4 makes both point past 5.
			int next = -1;
			if (index+1<types.length) {
				if (types[index+1]==TYPE_NOTUSED) next = ids[index+1];
				else next = index+1;
			}
			types[index]=TYPE_NOTUSED;
			// ids now serves as the forward link rather than a node id.
			ids[index] = next;
			eraseSimilarity(index);
		}
		
		/**
		 * Replace an index entry in the similarity matrix with an id.
		 */
		public void replace(int index, byte newType, int newID, boolean eraseSimilarity) {
			// Replacing keeps the slot live under a new type and id; erasing distances is
			// optional, and the callers pass true when absorbing members and false for singletons.
			if (types[index]==TYPE_NOTUSED) 
				throw new IndexOutOfBoundsException("Attempt to replace an already deleted node");
			types[index]=newType;
			ids[index] = newID;
			// Optional erasure lets singleton promotion skip the row and column sweep.
			if (eraseSimilarity) eraseSimilarity(index);
		}
		
		/**
		 * Only leaf slots qualify; a group or deleted slot throws.
		 */
		public Entity getLeave(int index) {
			if (types[index]!=TYPE_LEAVE) 
				throw new IndexOutOfBoundsException("Invalid leave index: "+index);
			return hc.getTree().getLeaf(ids[index]);
		}
		
		/**
		 * Any type of 2 or more counts as a group, so this works for every group level.
		 */
		public EntityGroup getGroup(int index) {
			if (types[index]<TYPE_GROUP_LEVEL_1) 
				throw new IndexOutOfBoundsException("Invalid group index: "+index);
			return hc.getTree().getGroup(ids[index]);
		}

		
		public CDescriptor getLeaveDescriptor(int index) {
			return retrldesc.getDescriptor(getLeave(index));
		}
		
		public CDescriptor getGroupDescriptor(int index) {
			return retrgdesc.getDescriptor(getGroup(index).properties());
		}

		/**
		 * Return an int-int pair array with a pair [smallIndex, biggerIndex], or null if no pair found
		 */
		public int[][] getMinimalPairs(byte ntype, float maxd, int maxc) {
			// Collects the closest pairs in increasing distance tiers: all ties at the minimum,
			// then at the next larger distance, and so on, up to maxc pairs.
			if (log.isDebugEnabled()) {
				log.debug("getMinimalPairs() maxd="+maxd+" maxc="+maxc);
				if (size<=10) dumpMatrixTrace(log);
			}
			// ret gathers accepted pairs; iv receives the flat index list of one tier from
			// findMin.
			Vector<int[]> ret = new Vector<int[]>();
			IntVector iv = new IntVector(2*maxc+2);
			// Starting at -1 excludes erased cells (-1) but accepts distance 0.
			float min = -1;
			while (true) {
				if (log.isTraceEnabled()) log.trace("New loop, min="+min);
				// Each call finds the next larger distance above min and caps the tier's pair list
				// by the previous tier's iv size.
				min = findMin(ntype, min, maxd, iv,maxc+1-iv.size());
				if (log.isTraceEnabled()) log.trace("findMin() returned, min="+min+" iv.size="+iv.size()+" iv: "+iv.toString());
				// After the first tier, a further tier is taken only if it fits wholly: with 3
				// pairs held, maxc 5 and a 3-pair tie, 3+3>5 stops the search and returns 3.
				if (min<0||(ret.size()>0&& iv.size()/2+ret.size()>maxc)) {
					if (log.isTraceEnabled()) log.trace("Loop exited, ret.size="+ret.size());
					if (ret.isEmpty()) return null;
					return VectorUtils.toIntIntArray(ret);
				}
				// The first tier may be larger than maxc, so it is cut to maxc pairs; later tiers
				// reach here only when they fit.
				for (int i = 0; ret.size()<maxc&&i<iv.size()/2;i++) {
					ret.add(new int[]{(int)iv.get(2*i),(int)iv.get(2*i+1)});
				}
			}
		}
		
		/**
		 * Get minimum of the matrix for type. 
		 * Erased matrix cells hold -1.
		 *
		 * @param ntype Leaf or group
		 */
		public float findMin(byte ntype) {
			// Plain minimum over the live cells of the type, with no pair collection.
			return findMin(ntype, -1.0f,-1.0f, null,0);
		}
		
		/**
		 * Find minimal cell with value larger than mind
		 * 
		 * @param ntype node type
		 * @param mind the accepted values are larger than this
		 * @param maxd the accepted values are smaller than this; negative means no upper limit
		 * @param pairs the pairs of matched indices
		 * @param maxPairCount return with not more than maxPairCount ID pairs in the pairs vector;
		 *                     negative means no limit
		 */
		public float findMin(byte ntype, float mind, float maxd, IntVector pairs, int maxPairCount) {
			// -1 means nothing found yet; the result stays -1 when no cell qualifies.
			float min = -1.0f;
			if (pairs!=null) pairs.clear();
			
			// The last index has no row, so rows run to size-2.
			for (int i = 0; i < size-1; i++) {
					// A deleted row jumps to its linked live index; a link of -1, or one reaching
					// the last index, ends the search.
					if (types[i] == TYPE_NOTUSED) {
					i = ids[i];
					// Queue reaches the end
					if (i<0 || i>=size-1) return min;
				}
				// Only rows and columns whose nodes both have type ntype are compared.
				if (types[i]==ntype) {
					for (int j = 0; j < matrix[i].length; j++) {

						// A deleted column is skipped via its link, and the link is converted back
						// to a column offset; the loop's j++ must not follow, or the linked column
						// itself is passed over.
						if (types[i + j + 1] == TYPE_NOTUSED) {
							j = ids[i + j + 1];
							// Link is the end
							if (j < 0)
								break;
							// Convert the linked node index back to a column offset in row i
							j = j - i - 1;
						}
					
						// The linked column might be of another type, so the type is checked again
						// after the jump.
						if (types[i+j+1] == ntype) {

							// Pair should be used
							if (matrix[i][j] > mind) {
								// Cells must lie strictly above mind and, when maxd is
								// non-negative, strictly below maxd.
								if (maxd<0||matrix[i][j]<maxd) {
									// A new minimum restarts the pair list with this cell's [i,
									// i+j+1] pair.
									if (min < 0 || matrix[i][j] < min) {

										min = matrix[i][j];
										if (pairs != null) {
											pairs.clear();
											pairs.add(i);
											pairs.add(i+j+1);
										}
									} else {
										// Exact ties append pairs in row-major order until
										// maxPairCount pairs (2 ints each) are held; a negative
										// count means no cap.
										if ((matrix[i][j] == min) && (pairs != null)) {
                                                                                    if (maxPairCount<0||pairs.size()<maxPairCount*2) {
											pairs.add(i);
											pairs.add(i+j+1);
                                                                                    }
										}
									}
								}
							}
						}

					}
				}
			}
			// The returned minimum stays -1 when no cell qualified, and that ends getMinimalPairs.
			return min;
		}
		
		
		
	}
	
	
	/**
	 * MCS algorithm interface
	 *
	 */
	public interface MCS<R> {
		/**
		 * Returns the common substructure of the two structures, or null when there is none.
		 */
		R findMCS(R m1, R m2);
	}
	
	/**
	 * MCS implementation using beldetia.marvin.modules.MCS.
	 */
	public static class OldMCS implements MCS<StaticMolecule> {
		/**
		 * One search object is reused for every call, with its minimum common size kept in step
		 * with the field.
		 */
		beldetia.marvin.modules.MCS mcs;
		int minCommonSize;
		
		public OldMCS() {
			mcs = new beldetia.marvin.modules.MCS();
			// Default minimum common size of 9, applied right away so it holds before any setter
			// is called.
			minCommonSize = 9;
			mcs.setMinimumCommonSize(minCommonSize);
		}
		
		public void setMinimumCommonSize(int s) {
			minCommonSize = s;
			mcs.setMinimumCommonSize(minCommonSize);
		}
		
		public int getMinimumCommonSize() {
			return minCommonSize;
		}
		
		/**
		 * Null is returned for no first hit, no result or an empty result, which createFromPairs
		 * treats as no match.
		 */
		public StaticMolecule findMCS(StaticMolecule m1, StaticMolecule m2) {
			mcs.setMolecules(m1, m2);
			if (!mcs.findFirst()) return null;
			StaticMolecule ret = mcs.getResultAsStaticMolecule();
			if (ret == null || ret.getAtomCount() == 0) return null;
			return ret;
		}
		
	}
	
	/**
	 * MCS implementation using beldetia.sss.search.MCES.
	 * The molecules are converted to Molecule before the search.
	 */
	public static class NewMCES implements MCS<StaticMolecule> {
		/**
		 * One MCES instance reused across calls; each setter stores its value and applies it at
		 * once, so the getters report the active setting.
		 */
		MCES mcs;
		int minComponentSize;
                MCES.SearchMode searchMode;
                boolean keepLargest;
		
		/**
		 * Defaults: minimum component size 9, keep the largest component, FAST search mode.
		 */
		public NewMCES() {
			mcs = new MCES();
			minComponentSize = 9;
			mcs.setMinComponentSize(minComponentSize);
                        keepLargest = true;
                        mcs.setKeepLargestComponent(keepLargest);
                        searchMode = MCES.SearchMode.FAST;
                        mcs.setSearchMode(searchMode);
		}
		
		public void setMinComponentSize(int s) {
			minComponentSize = s;
			mcs.setMinComponentSize(minComponentSize);
		}
		
		public int getMinComponentSize() {
			return minComponentSize;
		}
		
                public MCES.SearchMode getSearchMode() {
                    return this.searchMode;
                }
                
                public void setSearchMode(MCES.SearchMode sm) {
                    searchMode = sm;
                    mcs.setSearchMode(searchMode);
                }
                
                public void setKeepLargestComponent(boolean b) {
                    keepLargest = b;
                    mcs.setKeepLargestComponent(keepLargest);
                }
		
		/**
		 * Both inputs are converted to Molecule for MCES, and the result is wrapped back into a
		 * StaticMolecule; a failed search or empty result yields null.
		 */
		public StaticMolecule findMCS(StaticMolecule m1, StaticMolecule m2) {
                        Molecule mol1 = m1.toMolecule();
                        Molecule mol2 = m2.toMolecule();
			mcs.setMolecules(mol1, mol2);
			if (!mcs.search()) return null;
			Molecule ret = mcs.getAsMolecule();
			if (ret == null || ret.getAtomCount() == 0) return null;
			return new StaticMolecule(ret);
		}
                
		
	}
	
    /**
     * Substructure search algorithm interface
     *
     */
    public interface SSS<R> {
            /**
             * contains tests whether the first argument is found in the second; getMap returns the
             * mapping of the latest search.
             */
            boolean contains(R substructure, R superstructure);
            int[] getMap();
    }
	
    /**
     * beldetia.marvin.modules.SubstructureSearch implementation
     */
    public static class DefaultSSS implements SSS<StaticMolecule> {
    	/**
    	 * One SubstructureSearch instance is shared by every call, so getMap reflects the latest
    	 * contains.
    	 */
    	Log log = LogFactory.getLog(DefaultSSS.class);
    	SubstructureSearch sss = new SubstructureSearch();
    	
    	public boolean contains(StaticMolecule substructure, StaticMolecule superstructure) {
            // The first attempt searches the StaticMolecules directly.
            try {
                sss.setMolecules(substructure, superstructure);
                boolean match = sss.findFirst();
                return match;
            } catch(RuntimeException e) {
                
                // On a runtime error, both structures are logged as SMILES, including a dot-joined
                // pair, and the search is retried on Molecule copies.
                Molecule mq = substructure.toMolecule();
                Molecule mt = superstructure.toMolecule();

                String sq = mq.toFormat("smiles");
                String st = mt.toFormat("smiles");
                if (log.isErrorEnabled()) log.error(
                                "EXCEPTION calling SSS. Query and target in SMILES follows\n"
                                +sq+"\n"
                                +st+"\n"
                                +sq+"."+st+"\n",
                                e);
                if (log.isInfoEnabled()) log.info("Fall back to Molecule");
                // A successful retry returns its answer, and the first error is only logged.
                try {
                    sss.setMolecules(mq, mt);
                    boolean match = sss.findFirst();
                    return match;
                } catch(RuntimeException f) {
                    if (log.isErrorEnabled()) log.error("EXCEPTION in fallback",f);
                }

                // If the retry also fails, the retry's error is logged and the original exception
                // is rethrown to the caller.
                throw e;
            }
    	}
    	
    	/**
    	 * Returns the result array of the shared search, which belongs to whichever contains call
    	 * ran most recently.
    	 */
    	public int[] getMap() {
            return sss.getResult(); 
    	}
    }
	

	
}
