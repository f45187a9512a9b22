/*
 * Caption choice that shows molecule names on tree nodes, or hides the captions when names are
 * already shown, using the shared caption toggle logic.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

/**
 * Action for setting molecule name as node caption data
 */
public class MoleculeNameNodeCaptionDataAction extends AbstractNodeCaptionDataAction {

    private static final long serialVersionUID = 8965070473511874701L;
    
    public static final String ACTION_ID = "moleculeNameNodeCaption";

    
    public MoleculeNameNodeCaptionDataAction() {
        super(AlchemistTreeView.NodeCaptionDataType.MOLECULENAME);
    }
}
