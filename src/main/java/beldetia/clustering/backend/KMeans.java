/*
 * Runs k-means clustering over the leaves of a two-level HC once all structures have been
 * imported, putting the leaves into at most k groups on level 1. The constructor configures the
 * factory to keep leaves, descriptors and intermediates, enables mean-descriptor and SMILES
 * storage, and registers a callback that does the clustering. The callback seeds each cluster with
 * one leaf, assigns the remaining leaves, then alternates recomputing means and reassigning leaves
 * until a pass moves no leaf. Distances are taken between linearized descriptors and the mean
 * stored in each group's cmDesc property.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.boundary.LDescriptor;
import beldetia.clustering.boundary.LinearDescriptor;
import beldetia.clustering.util.RandomAccess;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * K-Means implementation which relies on LinearDescriptor and
 * RetrieveDescriptor to work.
 */
public class KMeans extends ClustorImpl {

    /**
     * Hides the logger inherited from ClustorImpl.
     */
    Log log = LogFactory.getLog(KMeans.class);
    int k;
    HC.RetrieveDescriptor rdesc;
    HC.StoreAdditionalMolS mols;
    ComparableDescriptor desc;
    LinearDescriptor ldesc;

    /**
     * Construct new K-Means clustering with the specified
     * modules.
     * @param ff the ChemFormatFactory which creates the actual HC
     * @param k the number of cluster to build
     */
    public KMeans(ChemFormatFactory ff, int k) {

        // Two levels: the leaves, plus level 1, where the k-means groups are added.
        super(ff, 2);
        this.k = k;

        ff.setLeavesRequired();
        ff.setStoreDescriptors();
        ff.setStoreIntermediate();
        // Both decorators must exist before clustering, because nearestCluster reads cmDesc and
        // updateRepresentant writes SMILES into crSmiles.
        this.setStoreClusterMeanDescriptor();
        this.setStoreClusterRepresentantIntermediate();

        if (log.isDebugEnabled()) {
            log.debug("Construct. ff: " + ff.toString() + " k: " + k);
        }

        this.k = k;
        this.desc = ff.getDescriptor();
        rdesc = ff.getRetrieveLeaveDescriptor();
        ldesc = desc.getFactory().getLinearDescriptor();

        // Runs once, after the import completes; a second run with cleanup requested is rejected
        // below.
        HC.Callback ccb = new HC.Callback(0) {

            @Override
            public void allImportFinished(boolean cleanupRequired) {
                super.allImportFinished(cleanupRequired);

                if (log.isDebugEnabled()) {
                    log.debug("Start k-means clustering");
                }
                if (cleanupRequired) {
                    if (log.isErrorEnabled()) {
                        log.error("Unexpected recall of clustering process");
                    }
                    throw new UnsupportedOperationException();
                }
                // Never more clusters than leaves, so every cluster gets a seed leaf. Example:
                // with 3 leaves and k = 5, cc = 3; with no leaves, no groups are made and the
                // loops below do nothing.
                int cc = Math.min(hc.getLeavesCount(), k);
                if (log.isTraceEnabled()) {
                    log.trace("Allocate " + cc + " clusters");
                }
                EntityGroup[] clus = new EntityGroup[cc];
                for (int i = 0; i < cc; i++) {
                    clus[i] = getHC().addGroup(1, "kmeansgroup");
                }
                int n = 0;
                // Leaf i seeds cluster i, and its linearized descriptor becomes that cluster's
                // initial mean, so every cluster has a center before the remaining leaves are
                // placed.
                for (int i = 0; i < cc; i++) {
                    Entity e = hc.getTree().getLeaf(n++);
                    clus[i].add(e);
                    cmDesc.setPropertyObject(
                            clus[i].properties(), ldesc.linearize(
                                rdesc.getDescriptor(e)));
                }
                // The remaining leaves go to their nearest seed; means are not updated during this
                // pass.
                for (; n < hc.getLeavesCount(); n++) {
                    Entity e = hc.getTree().getLeaf(n);
                    CDescriptor d = rdesc.getDescriptor(e);
                    clus[nearestCluster(d, clus)].add(e);
                }

                if (log.isTraceEnabled()) {
                    log.trace("Initial assignment done");
                }
                // Starts at 1 so the loop body runs at least once.
                int modct = 1;
                while (modct != 0) {
                    modct = 0;

                    LinearDescriptor.MeanResult[] meanResults
                            = new LinearDescriptor.MeanResult[cc];

                    // Means are recomputed from the current members and written back to cmDesc,
                    // which nearestCluster reads in the pass below.
                    for (int i = 0; i < cc; i++) {
                        meanResults[i] = ldesc.calcMean(new DescR(clus[i], rdesc));
                        cmDesc.setPropertyObject(
                                clus[i].properties(),
                                meanResults[i].getMean());
                    }
                    for (int i = 0; i < cc; i++) {
                        // Walks backwards because members can be removed from clus[i] during the
                        // walk.
                        for (int j = clus[i].size() - 1; j >= 0; j--) {
                            Entity e = clus[i].get(j);
                            CDescriptor d = rdesc.getDescriptor(e);
                            int nearest = nearestCluster(d, clus);
                            if (nearest != i) {
                                modct++;
                                clus[i].remove(e);
                                clus[nearest].add(e);
                            }
                        }
                    }
                    if (log.isTraceEnabled()) {
                        log.trace("Modification count: " + modct);
                    }

                    // When no modification is found, update the
                    // representant data
                    if (modct == 0) {
                        for (int i = 0; i < cc; i++) {
                            CDescriptor d = meanResults[i].getMeanRepresentant();
                            String smi = null;
                            // When mols is null, the representant SMILES passed on is null.
                            if (mols != null) {
                                int clusterRepIndex = meanResults[i].getMeanRepresentantIndex();
                                // The representant index is a position within clus[i]; it is valid
                                // because membership did not change after the means were computed.
                                smi = mols.getStructure(clus[i].get(clusterRepIndex));
                            }
                            // A null molecule is passed; it is stored only if molecule storage was
                            // enabled.
                            updateRepresentant(clus[i], null, smi, d, meanResults[i].getMean());
                        }
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace("Clustering done");
                }
            }
        };
        this.getHC().addDecorator(ccb);

    }

    /**
     * Exposes a group's members to LinearDescriptor.calcMean as a random-access list of
     * descriptors fetched by position on demand; only size and get are supported.
     */
    static class DescR implements RandomAccess<CDescriptor> {

        EntityGroup group;
        HC.RetrieveDescriptor retriever;

        DescR(EntityGroup group, HC.RetrieveDescriptor retriever) {
            this.group = group;
            this.retriever = retriever;
        }

        @Override
        public int size() {
            return group.size();
        }

        @Override
        public CDescriptor get(int i) {
            return this.retriever.getDescriptor(group.get(i));
        }

        @Override
        public int indexOf(CDescriptor e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getCC() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isGetSupported() {
            return true;
        }
    }

    /**
     * Linear scan over the clusters. The strict comparison keeps the lowest index on ties:
     * distances [2.0, 1.5, 1.5] return 1. An empty array returns 0.
     */
    int nearestCluster(CDescriptor d, EntityGroup[] clusters) {
        int dmin = 0;
        double dmind = 0;
        for (int i = 0; i < clusters.length; i++) {
            LDescriptor gd = cmDesc.getPropertyObject(clusters[i].properties());
            double dd = this.ldesc.calcDistance(d, gd);
            if (i == 0 || dd < dmind) {
                dmin = i;
                dmind = dd;
            }
        }
        return dmin;
    }

    public String getShortName() {
        return "KMEANS";
    }

    public String getLongName() {
        return "K-Means clustering";
    }

    /**
     * Reports the requested k, even when fewer clusters were built because there were fewer
     * leaves.
     */
    public String getClusteringSummary() {
        return "K-Means clustering. Structures are grouped into " + k + " clusters.";
    }
}
