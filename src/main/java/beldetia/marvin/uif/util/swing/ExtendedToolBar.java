package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Tool bar that does not cut off the buttons that do not fit: they are collected under a "more"
 * button at the trailing edge, which lists them in a popup menu.
 */
public class ExtendedToolBar extends JToolBar {

    private static final long serialVersionUID = 1L;

    private final JButton moreButton;

    public ExtendedToolBar() {
        this(HORIZONTAL);
    }

    public ExtendedToolBar(int orientation) {
        super(orientation);
        moreButton = new BasicArrowButton(SwingConstants.SOUTH);
        moreButton.setFocusable(false);
        moreButton.setPreferredSize(new Dimension(14, 14));
        moreButton.addActionListener(new MoreHandler());
        setLayout(new ToolBarLayout(this, moreButton, orientation));
    }

    /**
     * Returns the button that shows the buttons which do not fit in the bar.
     */
    public JComponent getMoreComponent() {
        return moreButton;
    }

    /**
     * The more button is part of the bar, so it is put back after the bar is emptied.
     */
    @Override
    public void removeAll() {
        super.removeAll();
        if (moreButton != null) {
            add(moreButton);
        }
    }

    private JPopupMenu createOverflowMenu() {
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            // The layout shrinks the components that do not fit to zero size.
            if (c == moreButton || !c.isVisible() || (c.getWidth() > 0 && c.getHeight() > 0)) {
                continue;
            }
            if (c instanceof AbstractButton) {
                final AbstractButton button = (AbstractButton) c;
                JMenuItem item = new JMenuItem();
                Action action = button.getAction();
                String text = button.getText();
                if ((text == null || text.length() == 0) && action != null) {
                    text = (String) action.getValue(Action.NAME);
                }
                item.setText(text);
                item.setIcon(button.getIcon());
                item.setToolTipText(button.getToolTipText());
                item.setEnabled(button.isEnabled());
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        button.doClick();
                    }
                });
                menu.add(item);
            } else if (c instanceof JToolBar.Separator && menu.getComponentCount() > 0) {
                menu.addSeparator();
            }
        }
        return menu;
    }

    private class MoreHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            JPopupMenu menu = createOverflowMenu();
            if (menu.getComponentCount() > 0) {
                if (getOrientation() == HORIZONTAL) {
                    menu.show(moreButton, 0, moreButton.getHeight());
                } else {
                    menu.show(moreButton, moreButton.getWidth(), 0);
                }
            }
        }
    }
}
