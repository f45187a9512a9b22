package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ItemGroupModel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * View that arranges the items of a menu, popup or tool bar: the item list with buttons to move
 * the selected item up or down, remove it, or add a separator.
 */
public class ItemMoveView {

    private final ItemGroupModel model;
    private JComponent component;

    public ItemMoveView(ItemGroupModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        if (component == null) {
            component = build();
        }
        return component;
    }

    private JComponent build() {
        JList list = ViewUtil.createList(model.getItemList(), model.getItemSelection());
        JPanel panel = new JPanel(new BorderLayout(10, 6));
        panel.add(new JLabel(model.getName()), BorderLayout.NORTH);
        panel.add(ViewUtil.scroll(list, 240, 260), BorderLayout.CENTER);
        panel.add(ViewUtil.buttonColumn(model.getMoveUpAction(), model.getMoveDownAction(),
                model.getAddSeparatorAction(), model.getRemoveAction()), BorderLayout.EAST);
        return panel;
    }
}
