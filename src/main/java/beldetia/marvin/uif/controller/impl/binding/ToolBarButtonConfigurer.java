package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Configures tool bar buttons: the small or large icon and/or the name as the context asks, the
 * short description with the accelerator as tool tip, and the help id. A button whose icon is
 * asked for but missing shows its name instead.
 */
class ToolBarButtonConfigurer implements Configurer {

    private static final ToolBarButtonConfigurer INSTANCE = new ToolBarButtonConfigurer();

    static ToolBarButtonConfigurer getInstance() {
        return INSTANCE;
    }

    private ToolBarButtonConfigurer() {
    }

    public void configure(AbstractButton button, ActionProperties properties, ConfigurationContext context) {
        Icon icon = null;
        if (context.isShowIcon()) {
            icon = context.isUseLargeIcons() ? properties.getLargeIcon() : null;
            if (icon == null) {
                icon = properties.getSmallIcon();
            }
        }
        button.setIcon(icon);
        boolean showText = context.isShowText() || icon == null;
        button.setText(showText ? properties.getName() : null);
        button.setToolTipText(createToolTip(properties));
        button.putClientProperty("helpID", properties.getHelpID());
    }

    private static String createToolTip(ActionProperties properties) {
        String text = properties.getShortDescription();
        if (text == null) {
            text = properties.getName();
        }
        KeyStroke accelerator = properties.getAccelerator();
        if (text != null && accelerator != null) {
            text = text + " (" + acceleratorText(accelerator) + ")";
        }
        return text;
    }

    private static String acceleratorText(KeyStroke ks) {
        String modifiers = java.awt.event.InputEvent.getModifiersExText(ks.getModifiers());
        String key = java.awt.event.KeyEvent.getKeyText(ks.getKeyCode());
        return modifiers.length() > 0 ? modifiers + "+" + key : key;
    }
}
