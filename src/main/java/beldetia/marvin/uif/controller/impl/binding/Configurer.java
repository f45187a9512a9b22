package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.AbstractButton;

/**
 * Applies the properties of an action face to a button or menu item.
 */
interface Configurer {

    void configure(AbstractButton button, ActionProperties properties, ConfigurationContext context);
}
