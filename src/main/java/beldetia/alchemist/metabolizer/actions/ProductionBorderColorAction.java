/*
 * Hands the tree view's PRODUCTION border type to the inherited border-action base class; this
 * subclass adds only that constant and its identifier.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

public class ProductionBorderColorAction extends AbstractBorderAction {

    private static final long serialVersionUID = -2073880649357135168L;
    public static final String ACTION_ID = "productionBorderColor";

    public ProductionBorderColorAction() {
        super(AlchemistTreeView.BorderType.PRODUCTION);
    }
}
