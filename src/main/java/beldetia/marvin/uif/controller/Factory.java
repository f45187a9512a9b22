package beldetia.marvin.uif.controller;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Builds the controllers of menu bars, popups and tool bars from their models, with the actions
 * of a registry and components of the button and menu factories.
 */
public interface Factory {

    void setRegistry(ActionRegistry registry);

    void setButtonFactory(ButtonFactory factory);

    void setMenuFactory(MenuFactory factory);

    TopLevelController<JMenuBar> createMenuBar(ItemGroup model);

    TopLevelController<JPopupMenu> createPopup(ItemGroup model);

    StyledController<JToolBar> createToolBar(ToolBarGroup model);
}
