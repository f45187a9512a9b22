/*
 * Caption choice that shows exact mass on tree nodes, or hides the captions when exact mass is
 * already shown, using the shared caption toggle logic.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

/**
 * Action for setting exact mass as node caption data
 */
public class ExactMassNodeCaptionDataAction extends AbstractNodeCaptionDataAction {

    private static final long serialVersionUID = 7578334264491619811L;
    
    public static final String ACTION_ID = "exactMassNodeCaption";

    
    public ExactMassNodeCaptionDataAction() {
        super(AlchemistTreeView.NodeCaptionDataType.EXACTMASS);
    }
}
