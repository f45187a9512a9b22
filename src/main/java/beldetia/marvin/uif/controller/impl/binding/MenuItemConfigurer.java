/*
 * Sets a menu item's text, mnemonic, icon, accelerator and help id from an action's properties and
 * the display context. configure runs these steps in order, and configureAccelerator is a hook
 * that MenuConfigurer overrides with an empty body. configureText is static, so other configurers
 * can reuse it without an instance.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.LabelInfo;

import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

/**
 * Configures menu items: text, mnemonic (when shown), icon (when menu icons are shown),
 * accelerator and help id.
 */
class MenuItemConfigurer implements Configurer {

    private static final MenuItemConfigurer INSTANCE = new MenuItemConfigurer();

    static MenuItemConfigurer getInstance() {
        return INSTANCE;
    }

    MenuItemConfigurer() {
    }

    public void configure(AbstractButton button, ActionProperties properties, ConfigurationContext context) {
        configureText(button, properties, context);
        // Setting null rather than skipping the call clears any icon left by an earlier configure
        // call when menu icons are turned off.
        button.setIcon(context.isShowMenuIcons() ? properties.getSmallIcon() : null);
        // Only JMenuItem has an accelerator, so other AbstractButtons skip this step.
        if (button instanceof JMenuItem) {
            configureAccelerator((JMenuItem) button, properties);
        }
        button.putClientProperty("helpID", properties.getHelpID());
    }

    protected void configureAccelerator(JMenuItem item, ActionProperties properties) {
        item.setAccelerator(properties.getAccelerator());
    }

    static void configureText(AbstractButton button, ActionProperties properties, ConfigurationContext context) {
        button.setText(properties.getName());
        Integer key = properties.getMnemonicKey();
        Integer index = properties.getDisplayedMnemonicIndex();
        // The else branch sets VK_UNDEFINED, which clears a mnemonic from an earlier configuration
        // when mnemonics are hidden, missing or NO_MNEMONIC.
        if (context.isShowMnemonic() && key != null && key.intValue() != LabelInfo.NO_MNEMONIC) {
            button.setMnemonic(key.intValue());
            // Swing rejects a displayed index at or past the text length, so for the name "Save"
            // index 3 is applied and index 4 is skipped.
            if (index != null && properties.getName() != null
                    && index.intValue() < properties.getName().length()) {
                button.setDisplayedMnemonicIndex(index.intValue());
            }
        } else {
            button.setMnemonic(KeyEvent.VK_UNDEFINED);
        }
    }
}
