package beldetia.marvin.uif.controller;

import javax.swing.JComponent;

/**
 * Controller of a tool bar: it also has a button mode (0 icons, 1 text, 2 icons and text) and an
 * icon size.
 *
 * @param <E> the type of the component
 */
public interface StyledController<E extends JComponent> extends TopLevelController<E> {

    int getButtonMode();

    void setButtonMode(int buttonMode);

    boolean getUseLargeIcons();

    void setUseLargeIcons(boolean useLargeIcons);
}
