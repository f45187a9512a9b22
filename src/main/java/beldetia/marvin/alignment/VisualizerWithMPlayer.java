package beldetia.marvin.alignment;

import java.util.Vector;

/**
 * Needed for development purposes.
 * Shows a step right after initialization.
 */
class VisualizerWithMPlayer extends Visualizer {
    public VisualizerWithMPlayer() {
    }

    @Override
    public void init(Vector<AlignmentMolecule> am,
                     Vector<? extends Interaction> ex) {
        // Outputs the starting arrangement once, before any alignment step runs.
        super.init(am, ex);
        super.showSteps();
    }

    @Override
    public void showSteps() {
        super.showSteps();
    }
}
