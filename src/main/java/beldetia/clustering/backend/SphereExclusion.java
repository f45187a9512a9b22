/*
 * Builds a single-level sphere exclusion clustering while molecules are imported. Each new leaf
 * joins the level-1 group whose representative descriptor is nearest, unless that distance exceeds
 * rsep; in that case the current molecule, SMILES and descriptor start a new group. Three capture
 * callbacks keep the last raw molecule, descriptor and SMILES, and a combined callback reads them
 * to assign each leaf. When import finishes and leaves are stored, reassignLeaves moves each leaf
 * to its nearest representative, because groups created later may be closer than the one chosen at
 * insertion.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.backend.oa.FormatFactory;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.marvin.modelling.TextUtils;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SphereExclusion extends ClustorImpl {

    Log log = LogFactory.getLog(SphereExclusion.class);
    HC.Callback<Molecule> cbInputMolecule;
    HC.Callback<CDescriptor> cbInputDescriptor;
    HC.Callback<String> cbInputSmiles;

    public SphereExclusion(final ChemFormatFactory ff, int levelCount, final double rsep) {
        super(ff, levelCount);
        // Representative descriptors must be stored because assignment compares against them.
        // First-parent IDs are kept only when leaves are stored, and reassignLeaves reads them.
        setStoreClusterRepresentantDescriptor();
        setStoreClusterRepresentantIntermediate();
        if (ff.isLeavesStored())
            setStoreLeavesFirstParentID();

        if (log.isDebugEnabled())
            log.debug("SphereExclusion constructed. levelCount="+levelCount+" rsep="+rsep);
        this.rsep = rsep;
        
        final ComparableDescriptor desc = ff.getDescriptor();
        
        // These callbacks only record the last raw input; processNewLeaf relies on them holding
        // the current record when it runs.
        cbInputMolecule = new HC.Callback<Molecule>(0) {};
        getHC().addRMDecorator(cbInputMolecule);
        cbInputDescriptor = new HC.Callback<CDescriptor>(0) {};
        getHC().addRDDecorator(cbInputDescriptor);
        cbInputSmiles = new HC.Callback<String>(0) {};
        getHC().addRSDecorator(cbInputSmiles);
        
        HC.Callback ccb = new HC.Callback(0) {
            @Override
            public void allImportFinished(boolean cleanupRequired) {
                super.allImportFinished(cleanupRequired);
                if (!ff.isLeavesStored()) {
                    if (log.isTraceEnabled())
                        log.trace("No leaves stored, skip reassignment");
                    return;
                }
                reassignLeaves(log, SphereExclusion.this, ff);
            }

            @Override
            public void processNewLeaf(Entity node, Entity rawnode, Object rawmol) {
                if (log.isTraceEnabled())
                    log.trace("Process new leaf node: "+node);
                final CDescriptor d = cbInputDescriptor.getLastRaw();
                TreeNodeEntityGroup l = hc.getLevelGroup(1);
                // Nearest-group search: the first group is taken unconditionally, and after that
                // only a strictly smaller distance replaces it, so ties keep the earlier group.
                // Example with rsep 0.3: distances 0.5, 0.2, 0.2 pick the second group, and since
                // 0.2 <= 0.3 the leaf joins it.
                double bestd = 0d;
                EntityGroup bestg = null;
                for (int i = 0; i<l.getSubtreeCount(); i++) {
                    EntityGroup si = l.getSubtree(i);
                    CDescriptor di = getClusterRepresentantDescriptor().getPropertyObject(si.properties());
                    double dist = desc.calcDistance(d,di);
                    if (log.isTraceEnabled())
                        log.trace("D from group "+i+": "+dist);
                    if (dist<bestd || bestg==null) {
                        bestd = dist;
                        bestg = si;
                    }
                }
                // A leaf exactly at distance rsep still joins. Only a larger distance, or a level
                // with no groups yet, starts a new group whose representative is the current
                // record.
                if (bestg==null || bestd>rsep) {
                    // allocate new group
                    if (log.isTraceEnabled())
                        log.trace("Alloc new cluster. bestd="+bestd);
                    Molecule m = cbInputMolecule.getLastRaw();
                    String s = cbInputSmiles.getLastRaw();
                    bestg = addGroup(1, "BELDETIA.SPHEX.CLUSTER", m, s, d, null);
                    if (log.isTraceEnabled())
                        log.trace("Alloc new group");
                }
                bestg.add(node);
                if (isLeavesFirstParentIDStored()) {
                    setFirstParentAssociation(node, bestg);
                }
            }
        };
        
        getHC().addDecorator(ccb);
    }

    /**
     * Largest distance from a representative at which a leaf still joins that group; fixed at
     * construction.
     */
    final double rsep;

    /**
     * Second pass over all leaves. It recomputes the nearest level-1 representative for each leaf
     * and, if that group differs from the index stored as first parent, moves the leaf and updates
     * the association. It assumes level 1 holds at least one group and that first-parent IDs are
     * group indexes accepted by tree.getGroup.
     */
    public static void reassignLeaves(Log log, Clustor clus, FormatFactory ff) {
        if (log.isTraceEnabled())
            log.trace("Reading finished, invoke reassignment step");
        MRTree tree = clus.getHC().getTree();
        HC.RetrievePropertyInt lfp = clus.getLeavesFirstParentID();
        HierarchicEntityGroup l1 = clus.getHC().getLevelGroup(1).getHierarchic();
        for (int i = 0; i<tree.getLeavesCount(); i++) {
            Entity ei = tree.getLeaf(i);
            int pid = lfp.getPropertyInt(ei);
            CDescriptor di = ff.getRetrieveLeaveDescriptor().getDescriptor(ei);
            double bestd = 0d;
            EntityGroup bestg = null;
            for (int j = 0; j<l1.getSubtreeCount(); j++) {
                EntityGroup sj = l1.getSubtree(j);
                CDescriptor dj = clus.getClusterRepresentantDescriptor().getDescriptor(sj.properties());
                double dist = clus.getDesc().calcDistance(di, dj);
                // Same strict-less rule as at insertion, so a leaf at equal distance from its
                // current group and an earlier group moves to the earlier one.
                if (dist<bestd || bestg==null) {
                    bestd = dist;
                    bestg = sj;
                }
            }
            if (pid!=bestg.getIndex()) {
                if (log.isTraceEnabled())
                    log.trace("Move leave "+i+" from group "+pid+" to group "+bestg.getIndex());
                
                tree.getGroup(pid).remove(ei);
                bestg.add(ei);
                clus.setFirstParentAssociation(ei, bestg);
            }
        }
    }
    
    @Override
    public String getShortName() {
        return "SPHEX";
    }

    @Override
    public String getLongName() {
        return "Sphere exclusion clustering";
    }

    @Override
    public String getClusteringSummary() {
        return "Single level sphere exclusion clustering. Minimal separation between centroids: "+TextUtils.formatNumber(rsep, 4);
    }


}
