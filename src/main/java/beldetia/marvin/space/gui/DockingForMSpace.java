/*
 * dock scans the first cell of the scene and clones and prepares the selected and highlighted
 * molecules. It runs a PairwiseSimilarity3D comparison on them and swaps the target component for
 * the aligned result. Progress appears in the scene's own progress bar through the MyProgressBar
 * adapter, and any exception is reported through the event handler.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.PairwiseComparison;
import beldetia.marvin.alignment.PairwiseSimilarity3D;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.Molecule;

/**
 * Embeds 3D pairwise alignment in the MSpace application. The selected
 * molecule is used as query, the highlighted molecule is used as target.
 * The target is aligned onto the query, its original molecule component is
 * removed from the molecule space viewer and the aligned molecule is added.
 */
class DockingForMSpace {
    
    private GraphicScene graphicScene;
    private PairwiseComparison dock;
    
    public DockingForMSpace(GraphicScene gScene) {
        graphicScene = gScene; 
                
        dock =  new PairwiseSimilarity3D();

        // rigid query, flexible target
        dock.setQueryRigidForced(true);
        dock.setTargetRigidForced(false);
    }

    public void dock() {
        
        try {
            // One comparison object serves every call, so molecules from an earlier run are
            // cleared first.
            dock.removeAllMolecules();

            GraphicCell gcell = graphicScene.getCell(0);

            Molecule target = null;
            Molecule query = null;
            MoleculeComponent target_mc = null;

            // Only MoleculeComponents count. If several are selected or highlighted, the last in
            // component order wins, and a component that is both is taken as query.
            for (int i = 0; i < gcell.getComponentCount(); i++) {
                
                if (!(gcell.getComponent(i) instanceof MoleculeComponent)) {
                    continue;
                }
                
                MoleculeComponent mc = (MoleculeComponent) gcell.getComponent(i);
                
                if (mc.isSelected()) {
                    // Clones are prepared, so the displayed molecules stay unchanged. Query and
                    // target get the same hydrogenize and aromatize calls so both are compared in
                    // the same form.
                    query = mc.getMolecule().cloneMolecule();
                    query.hydrogenize(false);
                    query.aromatize(1);
                } else if (mc.isHighlighted()) {
                    target_mc = mc;
                    target = mc.getMolecule().cloneMolecule();
                    target.hydrogenize(false);
                    target.aromatize(1);
                }
            }

            JMSpaceProgressBar progressBar = graphicScene.getEventHandler().getProgressBar();
            progressBar.setMessage("Calculate min/max distance ranges");
            // The wrapper lets the comparison report progress into the scene's progress bar.
            dock.setProgressBar(new MyProgressBar(progressBar));

            dock.setQuery(query);
            dock.similarity(target);

            // update target
            graphicScene.removeComponent(target_mc);
            graphicScene.getEventHandler().updateSelectionBar(target_mc);

            target = dock.getAlignedTarget();
            target.setName("docked ligand");
            
            graphicScene.getEventHandler().setMoleculeWithoutChange(target, false);

            graphicScene.refresh();
            
        } catch (Exception ex) {
            // Any exception, from scanning through insertion, is shown with its message under the
            // title Alignment error.
            graphicScene.getEventHandler().handleMyErrors(ex.getMessage(), "Alignment error", 0);
        }
    }

    /**
     * Adapter that forwards each ProgressBarInterface call unchanged to the JMSpaceProgressBar.
     */
    private static class MyProgressBar implements AlignmentMoleculeFactory.ProgressBarInterface {
        JMSpaceProgressBar bar;

        public MyProgressBar(JMSpaceProgressBar bar) {
            this.bar = bar;
        }

        @Override
        public void start() {
            bar.start();
        }

        @Override
        public void stop() {
            bar.stop();
        }

        @Override
        public void setProgress(int p) {
            bar.setProgress(p);
        }
    
        @Override
        public void setMessage(String message) {
            bar.setMessage(message);
        }

        @Override
        public void setMinimum(int value) {
            bar.setMinimum(value);
        }

        @Override
        public void setMaximum(int value) {
            bar.setMaximum(value);
        }
    }
}
