/*
 * Builds and manages a hierarchical clustering (HC) that is created lazily from a FormatFactory
 * with a fixed number of levels. Callers can opt in to per-group data (representant molecule,
 * SMILES, descriptor, mean descriptor, first parent) through the setStore methods, each of which
 * registers a decorator on that HC. Subclasses create groups through addGroup, which writes the
 * given representant data into whichever decorators exist at that moment. The getters return
 * retrievers that either read a stored property directly or derive it from a related stored one,
 * such as SMILES from a molecule, a molecule from SMILES, or a descriptor from a molecule.
 * Leaf-to-first-parent indices are kept in a growable int table rather than in a decorator.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.FormatFactory;
import beldetia.clustering.backend.oa.OALevelSelect;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.boundary.LDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for clustering implementations. This class can be used
 * to implement and access clustering based on modules accessible
 * using {@link beldetia.clustering.backend.oa.FormatFactory} beans.
 */
public abstract class ClustorImpl implements Clustor<Molecule, String> {

    /**
     * Logger named after the Clustor interface; subclasses may declare their own field of the same
     * name that hides it, as KMeans does.
     */
    Log log = LogFactory.getLog(Clustor.class);
    /**
     * Becomes true once a group is added, a representant is updated or a representant retriever is
     * requested, and is never reset.
     */
    boolean used = false;
    FormatFactory<Molecule,String> formatFactory;
    /**
     * Stays null until getHC first runs, so code that reads this field directly must run after
     * getHC, for example inside callbacks that were registered through getHC.
     */
    HC hc = null;
    /**
     * Passed to FormatFactory.constructHC when the HC is first built.
     */
    private int levels;
    
    /**
     * Construct new Clustor instance based on the specified FormatFactory.
     * @param formatFactory entry point for instances which can
     * participate in clustering.
     * @param levels the number of levels of the constructed HC
     */
    public ClustorImpl(FormatFactory<Molecule,String> formatFactory, int levels) {
        if (log.isDebugEnabled()) {
            log.debug("Constructed. FormatFactory: " + formatFactory + " levels: " + levels);
        }
        // The HC is not built here; getHC builds it on first use.
        this.formatFactory = formatFactory;
        this.levels = levels;
    }
    
    /**
     * Subclasses should use this function to create a new level
     * group in order to support the decorators introduced by
     * ClustorImpl. Only this method will do all the necessary tasks
     * to support functions required by Clustor interaface.
     * @param level the group level
     * @param name the group name
     * @param representantMolecule the cluster representant molecule
     * @param representantSmiles the cluster representant SMILES
     * @param representantDescriptor the cluster representant Descriptor
     * @param meanDescriptor the cluster mean Descriptor
     * @return The newly created group
     */
    EntityGroup addGroup(int level, String name, Molecule representantMolecule, String representantSmiles, CDescriptor representantDescriptor, LDescriptor meanDescriptor) {
        if (!used) {
            used = true;
        }
        // getHC builds the HC if this is the first call, so the group exists before representant
        // data is attached to its properties.
        EntityGroup group = this.getHC().addGroup(level, name);
        updateRepresentant(group, representantMolecule, representantSmiles, representantDescriptor, meanDescriptor);
        return group;
    }

    /**
     * Subclasses which update clusters likey use this function to
     * update cluster representant data.
     * @see {#addGroup} for more information about the parameters
     * @param group The entity group which should be updated
     * @param representantMolecule The cluster representant molecule
     * @param representantSmiles The cluster representant SMILES
     * @param representantDescriptor The cluster representant Descriptor
     * @param meanDescriptor The cluster mean Descriptor
     */
    void updateRepresentant(EntityGroup group, Molecule representantMolecule, String representantSmiles, CDescriptor representantDescriptor, LDescriptor meanDescriptor) {
        if (!used) {
            used = true;
        }
        // Each value is stored only if its decorator was enabled beforehand; groups updated
        // earlier never receive a property enabled later. A null value is still stored, and a
        // warning is logged.
        if (crMolecule != null) {
            crMolecule.setPropertyObject(group.properties(), representantMolecule);
            if (representantMolecule == null && log.isWarnEnabled()) {
                log.warn("null cluster representant molecule given");
            }
        }
        if (crSmiles != null) {
            crSmiles.setPropertyString(group.properties(), representantSmiles);
            if (representantSmiles == null && log.isWarnEnabled()) {
                log.warn("null cluster representant SMILES given");
            }
        }
        if (crDesc != null) {
            crDesc.setPropertyObject(group.properties(), representantDescriptor);
            if (representantDescriptor == null && log.isWarnEnabled()) {
                log.warn("null cluster representant descriptor given");
            }
        }
        if (cmDesc != null) {
            cmDesc.setPropertyObject(group.properties(), meanDescriptor);
            if (meanDescriptor == null && log.isWarnEnabled()) {
                log.warn("null cluster mean descriptor given");
            }
        }
    }
    
    /**
     * Get or initialize related HC.
     * @return the related HC
     */
    final public HC getHC() {
        // Lazy creation: the first caller fixes the HC for the life of this object, using the
        // level count given at construction.
        if (hc == null) {
            hc = formatFactory.constructHC(levels);
        }
        return hc;
    }
    
    /**
     * Get the descriptor assigned to this clustering
     * @return the descriptor assigned to this clustering
     */
    public ComparableDescriptor getDesc() {
        return this.formatFactory.getDescriptor();
    }
    
    /**
     * SMILES decorator, created only by setStoreClusterRepresentantIntermediate; the two fields
     * below cache the retrievers handed out by the getters.
     */
    HC.Decorator crSmiles = null;
    HC.RetrievePropertyString crSmilesR = null;
    HC.RetrievePropertyObject<String> crIntermediateR = null;
    
    public HC.RetrievePropertyString getClusterRepresentantSmi() {
        if (!used) {
            used = true;
        }
        // Resolved once and then cached. A stored SMILES decorator is preferred; otherwise the
        // stored molecule is converted with toFormat("SMILES") on every lookup. Because of the
        // cache, enabling SMILES storage after this first call does not change the retriever
        // already returned.
        if (crSmilesR == null) {
            if (crSmiles != null) {
                crSmilesR = crSmiles;
            } else if (this.crMolecule != null) {
                crSmilesR = new HC.RetrievePropertyString() {

                    @Override
                    public String getPropertyString(Entity node) {
                        return ClustorImpl.this.crMolecule.
                                getPropertyObject(node).toFormat("SMILES");
                    }
                    
                    @Override
                    public String getPropertyString(EntityProperties node) {
                        return ClustorImpl.this.crMolecule.
                                getPropertyObject(node).toFormat("SMILES");
                    }
                };
            } else {
                // Neither SMILES nor molecule storage was enabled, so there is nothing to read or
                // derive from.
                throw new UnsupportedOperationException("");
            }
        }
        return crSmilesR;
    }
    
    public HC.RetrievePropertyObject<String> getClusterRepresentantIntermediate() {
        if (crIntermediateR == null) {
            // Here the intermediate form is the SMILES string; this wraps the SMILES retriever in
            // the object-retriever interface. If no source is stored, resolving that retriever
            // throws here, on the first call.
            final HC.RetrievePropertyString retrieveSmiles = this.getClusterRepresentantSmi();
            crIntermediateR = new HC.RetrievePropertyObject<String>() {
                @Override
                public String getPropertyObject(Entity node) {
                    return retrieveSmiles.getPropertyString(node);
                }                

                @Override
                public String getPropertyObject(EntityProperties node) {
                    return retrieveSmiles.getPropertyString(node);
                }
            };

        }
        return crIntermediateR;
    }

    public void setStoreClusterRepresentantIntermediate() {
        // Registers a string-typed decorator on the HC, building the HC if needed; this must
        // happen before groups are added for addGroup to fill it.
        crSmiles = new HC.Decorator("clusterRepresentantSmiles", 
                PropertyTypes.STRINGPROP, 1) {
        };
        this.getHC().addDecorator(crSmiles);
    }
    
    public boolean isClusterRepresentantIntermediateStored() {
        return crSmiles != null;        
    }
    
    public void setStoreFirstParentID() {
        // Integer decorator for a group's first parent; getFirstParentID exposes this same object
        // as an int retriever, and returns null until this method has been called.
        firstParent = new HC.Decorator("firstparent", 
                PropertyTypes.INTPROP, 1) {
        };
        this.getHC().addDecorator(firstParent);
    }
    
    HC.Decorator firstParent = null;
    
    public HC.Decorator getFirstParent() {
        return firstParent;
    }

    public HC.RetrievePropertyInt getFirstParentID() {
        return firstParent;
    }
    
    public boolean isFirstParentIDStored() {
        return firstParent != null;
    }
    /**
     * Molecule decorator and its cached retriever, filled in the same way as the SMILES pair
     * above.
     */
    HC.Decorator<?,Molecule> crMolecule = null;
    HC.RetrievePropertyObject<Molecule> crMoleculeR = null;
    
    public HC.RetrievePropertyObject<Molecule> getClusterRepresentantRaw() {
        if (!used) {
            used = true;
        }
        // Resolution order: the stored molecule decorator, then SMILES parsed with MolImporter on
        // each lookup, otherwise an exception. The result is cached after the first successful
        // call.
        if (crMoleculeR == null) {
            if (this.crMolecule != null) {
                crMoleculeR = crMolecule;
            } else if (this.crSmiles != null) {
                crMoleculeR = new HC.RetrievePropertyObject<Molecule>() {
                    @Override
                    public Molecule getPropertyObject(Entity node) {
                        try {
                            return MolImporter
                                    .importMol(
                                    ClustorImpl.this.crSmiles.getPropertyString(node));
                        } catch (MolFormatException ex) {
                            // A SMILES string that cannot be parsed yields a null molecule instead
                            // of an exception.
                            return null;
                        }
                    }

                    @Override
                    public Molecule getPropertyObject(EntityProperties node) {
                        try {
                            return MolImporter
                                    .importMol(
                                    ClustorImpl.this.crSmiles.getPropertyString(node));
                        } catch (MolFormatException ex) {
                            return null;
                        }
                    }
                };
            } else {
                throw new UnsupportedOperationException();
            }
        }
        return crMoleculeR;
    }
    
    public void setStoreClusterRepresentantRaw() {
        // Object-typed decorator that holds the Molecule itself.
        crMolecule = new HC.Decorator<Object,Molecule>("clusterRepresentantMolecule", 
                PropertyTypes.OBJECTPROP, 1) {
        };
        this.getHC().addDecorator(crMolecule);
    }
    
    public boolean isClusterRepresentantRawStored() {
        return crMolecule != null;       
    }
    
    HC.Decorator<?,CDescriptor> crDesc = null;
    HC.RetrieveDescriptor crDescR = null;
    
    public HC.RetrieveDescriptor getClusterRepresentantDescriptor() {
        if (!used) {
            used = true;
        }
        // If descriptors are stored, both getDescriptor and getPropertyObject read the decorator.
        // Otherwise a descriptor is computed from the representant molecule, which may itself be
        // parsed from SMILES. If neither source is stored, getClusterRepresentantRaw throws.
        if (crDescR == null) {
            if (crDesc != null) {
                crDescR = new HC.RetrieveDescriptor() {

                    @Override
                    public CDescriptor getDescriptor(Entity node) {
                        return ClustorImpl.this.crDesc.getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getDescriptor(EntityProperties node) {
                        return ClustorImpl.this.crDesc.getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getPropertyObject(Entity node) {
                        return ClustorImpl.this.crDesc.getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getPropertyObject(EntityProperties node) {
                        return ClustorImpl.this.crDesc.getPropertyObject(node);
                    }
                };
            } else {
                // Resolved once, so the fallback fixes its molecule source at this point.
                final HC.RetrievePropertyObject<Molecule> crm =
                        this.getClusterRepresentantRaw();
                final ComparableDescriptor cd = this.getDesc();
                crDescR = new HC.RetrieveDescriptor() {

                    @Override
                    public CDescriptor getDescriptor(Entity node) {
                        return getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getDescriptor(EntityProperties node) {
                        return getPropertyObject(node);
                    }

                    @Override
                    public CDescriptor getPropertyObject(Entity node) {
                        // A fresh descriptor is built with the clustering's ComparableDescriptor
                        // on every lookup; nothing is cached per node.
                        return cd.constructDescriptor((Molecule) crm.getPropertyObject(node));
                    }

                    @Override
                    public CDescriptor getPropertyObject(
                            EntityProperties node) {
                        return cd.constructDescriptor((Molecule) crm.getPropertyObject(node));
                    }
                };
            }
        }
        return crDescR;
    }
    
    public void setStoreClusterRepresentantDescriptor() {
        crDesc = new HC.Decorator<Object,CDescriptor>("clusterRepresentantDescriptor", 
                PropertyTypes.OBJECTPROP, 1) {
        };
        this.getHC().addDecorator(crDesc);
    }
    
    public boolean isClusterRepresentantDescriptorStored() {
        return crDesc != null;       
    }
    
    HC.Decorator<?,LDescriptor> cmDesc = null;
    HC.RetrievePropertyObject<LDescriptor> cmDescR = null;
    
    /**
     * There is no fallback: this returns null when mean descriptors are not stored.
     */
    public HC.RetrievePropertyObject<LDescriptor> getClusterMeanDescriptor() {
        if (!used) {
            used = true;
        }
        if (cmDescR == null) {
            if (cmDesc != null) {
                cmDescR = cmDesc;
            }
        }
        return cmDescR;
    }
    
    public void setStoreClusterMeanDescriptor() {
        // Returns early when the decorator already exists, so repeated calls keep one decorator;
        // KMeans relies on this when it enables the decorator in its constructor.
        if (isClusterMeanDescriptorStored()) {
            return;
        }
        cmDesc = new HC.Decorator<Object,LDescriptor>("clusterMeanDescriptor", 
                PropertyTypes.OBJECTPROP, 1) {
        };
        this.getHC().addDecorator(cmDesc);
    }
    
    public boolean isClusterMeanDescriptorStored() {
        return cmDesc != null;       
    }
    
    public OALevelSelect getPreferredLevel() {
        // Always LOWEST, whatever the subclass builds.
        return OALevelSelect.LOWEST;
    }
    
    /**
     * Table indexed by leaf index that holds the index of the leaf's first parent group; 0 means
     * no association is recorded.
     */
    HC.RetrievePropertyInt firstLeaveParentID = null;
    int[] leaveFirstParent = null;

    public void setStoreLeavesFirstParentID() {
        // Lookups past the end of the table, or before the table exists, return 0. Lookup by
        // EntityProperties is not supported.
        firstLeaveParentID = new HC.RetrievePropertyInt() {

            public int getPropertyInt(Entity node) {
                int index = node.getIndex();
                if (leaveFirstParent != null &&
                        leaveFirstParent.length > index) {
                    return leaveFirstParent[index];
                } else {
                    return 0;
                }
            }

            public int getPropertyInt(EntityProperties node) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
        
        // hc is non-null inside this callback because getHC ran to register it. After import
        // finishes, the table is presized from the HC's level count.
        this.getHC().addDecorator(new HC.Callback(0) {
            @Override
            public void allImportFinished(boolean cleanupRequired) {
                super.allImportFinished(cleanupRequired);
                if (isLeavesFirstParentIDStored()) {
                    hintMaxLeaveIndex(hc.getLevelCount());
                }
            }
        });
    }

    public HC.RetrievePropertyInt getLeavesFirstParentID() {
        return firstLeaveParentID;
    }
    
    
    /**
     * Indicate the maximum known leave index to expand the internal
     * table holding associations for leaves to parents if necessary.
     * @param leaveIndex the maximum known leave index
     */
    void hintMaxLeaveIndex(int leaveIndex) {
        // The first allocation is exact: leaveIndex + 1 slots.
        if (leaveFirstParent == null) {
            leaveFirstParent = new int[leaveIndex + 1];
        }
        // Growth takes the larger of leaveIndex + 1001 and 1.3 × leaveIndex. Examples: growing to
        // index 100 gives max(1101, 130) = 1101 slots; index 5000 gives max(6001, 6500) = 6500.
        // Old entries are copied, and new slots start at 0.
        if (leaveFirstParent.length <= leaveIndex) {
            int newLength = Math.max(leaveIndex + 1 + 1000, (int) (leaveIndex * 1.3));
            int[] newFlp = new int[newLength];
            System.arraycopy(leaveFirstParent, 0, newFlp, 0, leaveFirstParent.length);
            leaveFirstParent = newFlp;
        }
    }

    /**
     * Associate the leave to the node by specifying a new entry in
     * leaveFirstParent index->parent mapping. If necessary the table
     * will be extended to make room for the new association.
     * @param leave the leave for which the first parent should be specified
     * @param firstParent the first parent group for the specified leave
     */
    public void setFirstParentAssociation(Entity leave, EntityGroup firstParent) {
        // setStoreLeavesFirstParentID must have been called first.
        if (firstLeaveParentID == null) {
            throw new IllegalStateException();
        }
        int leaveIndex = leave.getIndex();
        int groupIndex = firstParent.getIndex();
        // Grows the table before the write so that leaveIndex is always in range.
        hintMaxLeaveIndex(leaveIndex);
        leaveFirstParent[leaveIndex] = groupIndex;
    }

    public boolean isLeavesFirstParentIDStored() {
        return firstLeaveParentID != null;
    }    
}
