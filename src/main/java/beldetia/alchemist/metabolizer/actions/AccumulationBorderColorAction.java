/*
 * Binds the shared border toggle to the ACCUMULATION type, so this entry shows that border kind on
 * the tree view or hides it.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

public class AccumulationBorderColorAction extends AbstractBorderAction {
    
    private static final long serialVersionUID = -3783777081673139175L;
    
    public static final String ACTION_ID = "accumulationBorderColor";
    
    public AccumulationBorderColorAction() {
        super(AlchemistTreeView.BorderType.ACCUMULATION);
    }
}
