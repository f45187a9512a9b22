package beldetia.marvin.sketch.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

import beldetia.marvin.common.swing.CommonStatusBar;

/**
 * The status bar of the sketch panel: the page navigation of a multipage
 * document and the dimension of the cleaning.
 */
class SketchStatusBar extends CommonStatusBar {

    private static final long serialVersionUID = -2960301604419313283L;

    private final SketchPanel sketchPanel;
    private final JLabel dimLabel = new JLabel();

    SketchStatusBar(SketchPanel panel, SketchGUIModule module) {
        super(module);
        sketchPanel = panel;

        GridBagLayout gb = new GridBagLayout();
        setLayout(gb);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.right = 10;
        gbc.anchor = GridBagConstraints.WEST;
        gb.setConstraints(add(getPagesPanel()), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.EAST;
        gb.setConstraints(add(dimLabel), gbc);
        setDim(panel.getEditor().getMolDim());
    }

    /**
     * Updates the page navigation from the document of the panel.
     */
    void update() {
        update(sketchPanel.getEditor().getDocument());
        validate();
    }

    /**
     * Shows the dimension of the cleaning.
     *
     * @param dim 2 or 3
     */
    void setDim(int dim) {
        dimLabel.setText(dim + "D");
    }
}
