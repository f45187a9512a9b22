package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.OALevelSelect;
import beldetia.clustering.boundary.ComparableDescriptor;

/**
 * A clustering algorithm working on a hierarchical clustering ({@link HC}), and the access to the
 * cluster data it keeps.
 *
 * @param <R> the raw form of the structures (e.g. Molecule)
 * @param <I> the intermediate (text) form of the structures (e.g. SMILES)
 */
public interface Clustor<R, I> {

    /**
     * Returns the hierarchical clustering the algorithm builds.
     */
    HC getHC();

    /**
     * Returns the descriptor the distances are computed with.
     */
    ComparableDescriptor getDesc();

    String getShortName();

    String getLongName();

    String getClusteringSummary();

    /**
     * Returns the level an output shows when none is asked for.
     */
    OALevelSelect getPreferredLevel();

    /**
     * Requests that the intermediate form of the cluster representants is kept.
     */
    void setStoreClusterRepresentantIntermediate();

    HC.RetrievePropertyObject<I> getClusterRepresentantIntermediate();

    HC.RetrievePropertyObject<R> getClusterRepresentantRaw();

    HC.RetrieveDescriptor getClusterRepresentantDescriptor();

    /**
     * Returns the index of the first parent group of each leaf.
     */
    HC.RetrievePropertyInt getLeavesFirstParentID();

    /**
     * Sets the first parent group of the leaf.
     */
    void setFirstParentAssociation(Entity leave, EntityGroup firstParent);
}
