package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.Entity;
import beldetia.clustering.backend.EntityGroup;

/**
 * A formatter producing the text form of leaves and clusters for output actions; setClustor is
 * expected to be called before the getters are used.
 */
public interface Format<T> {
	/**
	 * Return the default readable format description to index, cluster and 
	 * leaf ID.
	 */
	public String toString();

	/**
	 * Get the representation of the leaf with the given index in a
	 * given group.
	 * @param lix leaf index in the group
	 * @param g group
	 * @param e leaf entity
	 */
	public T getLeaf(int lix, EntityGroup g, Entity e);

	/**
	 * Get the representation of a cluster. This is the same for all clusters. 
	 * @param g Cluster to be represented.
	 * @return Representation of the cluster content.
	 */
	public T getCluster(EntityGroup g);

	/**
	 * Get the representation of a cluster. In some cases this is actually
	 * a function of the index of the cluster. Otherwise if the <code>lix</code> is not 
	 * needed at all then it is just pass down to {@link #getCluster(EntityGroup)}
	 * @param lix Index of the cluster in the traverse order.
	 * @param g Cluster to be represented.
	 * @return Representation of the cluster content.
	 */
	public T getCluster(int lix, EntityGroup g);

	/**
	 * Readable description of the format options, used in help output.
	 */
	public String getHelpString();
	
	/**
	 * Register the primary clustor using to output.
	 * @param clust Stream of clusters or cluster representants
	 */
	public void setClustor(Clustor clust); 
}
