/*
 * Passes the SYNTHESISCODE caption data type to the inherited node-caption base class, which
 * provides the rest of this action's behavior.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

public class SynthesisCodeNodeCaptionDataAction extends AbstractNodeCaptionDataAction {

    private static final long serialVersionUID = 1432128123904840511L;
    public static final String ACTION_ID = "synthesisCodeNodeCaption";

    public SynthesisCodeNodeCaptionDataAction() {
        super(AlchemistTreeView.NodeCaptionDataType.SYNTHESISCODE);
    }
}
