package beldetia.marvin.sketch.swing.modules;

import javax.swing.JPanel;

/**
 * Lays out the buttons of the generic groups dialog.
 */
interface GenericsLayoutStrategy {

    /**
     * Creates the panel of the buttons of the actions of the factory.
     */
    JPanel createPanel(GenericsActionFactory factory);
}
