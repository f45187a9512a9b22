/*
 * Status bar for a view canvas. It places the inherited pages panel in a GridBagLayout cell at the
 * top left, anchored west with a 10 px right inset, and update refreshes it from the canvas's
 * current document.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.view.swing.ViewCanvas;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class ViewFrameStatusBar extends CommonStatusBar {

	private static final long serialVersionUID = -1446485354473544523L;

	private ViewCanvas viewCanvas;
	
	public ViewFrameStatusBar(PageActionProvider ap, ViewCanvas vc) {
		super(ap);
		viewCanvas = vc;

        GridBagLayout gb = new GridBagLayout();
        setLayout(gb);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0; 
        gbc.insets.right = 10;
        gbc.anchor = GridBagConstraints.WEST;
        gb.setConstraints(add(getPagesPanel()), gbc);
	}
	
	/**
	 * The canvas's current document goes to the inherited update, then validate lays out the
	 * changed children again.
	 */
	void update() {
		update(viewCanvas.getDocument());
		this.validate();
	}
	
	public void relayout(boolean displayPages) {
        GridBagLayout gb = new GridBagLayout();
        // The bar is rebuilt from empty. When displayPages is false nothing is added back, so the
        // bar stays blank.
        this.removeAll();
        setLayout(gb);
        GridBagConstraints gbc = new GridBagConstraints();
        if (displayPages) {
            gbc.gridx = 0;
            gbc.gridy = 0; 
            gbc.insets.right = 10;
            gbc.anchor = GridBagConstraints.WEST;
            gb.setConstraints(add(getPagesPanel()), gbc);
        }
	}	
	
	
	
}
