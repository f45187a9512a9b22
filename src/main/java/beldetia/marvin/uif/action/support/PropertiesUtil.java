package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * A collection of utility methods to simplify copying, loading and storing of
 * Action properties.
 */
public class PropertiesUtil {

    private PropertiesUtil() {}


    /**
     * Copies the properties of {@code src} to {@code dstAction}.
     * @param src the source of the properties
     * @param dstAction the target of copy
     */
    public static void copy(Action src, Action dstAction) {
        // The copy goes through an intermediate DefaultActionProperties, so only the ten listed
        // keys are transferred. Keys that are absent in src are written as null to dstAction.
        storeToAction(loadFromAction(src), dstAction);
    }

    /**
     * Copies the properties of {@code src} to {@code dstProperties}.
     * @param src the source of the properties
     * @param dstProperties the target of copy
     */
    public static void copy(ActionProperties src, ActionProperties dstProperties) {
        // Only non-null values are copied, so dstProperties keeps its existing values where src
        // has none. The getter is called twice; for delegating sources both calls go through the
        // same lookup.
        if (src.getAccelerator() != null) {
            dstProperties.setAccelerator(src.getAccelerator());
        }
        if (src.getDisplayedMnemonicIndex() != null) {
            dstProperties.setDisplayedMnemonicIndex(src.getDisplayedMnemonicIndex());
        }
        if (src.getLargeIcon() != null) {
            dstProperties.setLargeIcon(src.getLargeIcon());
        }
        if (src.getLongDescription() != null) {
            dstProperties.setLongDescription(src.getLongDescription());
        }
        if (src.getMnemonicKey() != null) {
            dstProperties.setMnemonicKey(src.getMnemonicKey());
        }
        if (src.getName() != null) {
            dstProperties.setName(src.getName());
        }
        if (src.getNamePattern() != null) {
            dstProperties.setNamePattern(src.getNamePattern());
        }
        if (src.getShortDescription() != null) {
            dstProperties.setShortDescription(src.getShortDescription());
        }
        if (src.getSmallIcon() != null) {
            dstProperties.setSmallIcon(src.getSmallIcon());
        }
        if (src.getHelpID() != null) {
            dstProperties.setHelpID(src.getHelpID());
        }
    }

    /**
     * Loads properties of an action and sets the values for the supplied
     * ActionPropeties.
     * @param bean the properties bean to be set
     * @param srcAction the source of the property copy
     */
    public static void loadFromAction(ActionProperties bean, Action srcAction) {
        // Every key is written, including nulls. For a DelegatingProperties bean, a null stores a
        // local null, which then falls through to the delegate.
        bean.setName((String) srcAction.getValue(Action.NAME));
        bean.setShortDescription((String) srcAction.getValue(Action.SHORT_DESCRIPTION));
        bean.setLongDescription((String) srcAction.getValue(Action.LONG_DESCRIPTION));
        bean.setMnemonicKey((Integer) srcAction.getValue(Action.MNEMONIC_KEY));
        // "DisplayedMnemonicIndex", "LargeIcon", "NamePattern" and "HelpID" are plain string keys.
        // They must match the ones used in storeToAction and LabelInfo.
        bean.setDisplayedMnemonicIndex((Integer) srcAction.getValue("DisplayedMnemonicIndex"));
        bean.setAccelerator((KeyStroke) srcAction.getValue(Action.ACCELERATOR_KEY));
        bean.setSmallIcon((Icon) srcAction.getValue(Action.SMALL_ICON));
        bean.setLargeIcon((Icon) srcAction.getValue("LargeIcon"));
        bean.setNamePattern((String) srcAction.getValue("NamePattern"));
        bean.setHelpID((String) srcAction.getValue("HelpID"));
    }

    /**
     * Sets the properties of an action to the values of the supplied
     * {@code props}.
     * @param props the source of the value copy
     * @param action the action to be configured
     */
    public static void storeToAction(ActionProperties props, Action action) {
        action.putValue(Action.NAME, props.getName());
        action.putValue(Action.SHORT_DESCRIPTION, props.getShortDescription());
        action.putValue(Action.LONG_DESCRIPTION, props.getLongDescription());
        action.putValue(Action.MNEMONIC_KEY, props.getMnemonicKey());
        action.putValue("DisplayedMnemonicIndex", props.getDisplayedMnemonicIndex());
        action.putValue(Action.ACCELERATOR_KEY, props.getAccelerator());
        action.putValue(Action.SMALL_ICON, props.getSmallIcon());
        action.putValue("LargeIcon", props.getLargeIcon());
        action.putValue("NamePattern", props.getNamePattern());
        action.putValue("HelpID", props.getHelpID());
    }

    /**
     * Returns properties loaded from {@code srcAction}.
     * @param srcAction the source of the property copy
     * @return the loaded properties as a new instance of
     *      {@code DefaultActionProperties}
     */
    public static ActionProperties loadFromAction(Action srcAction) {
        DefaultActionProperties bean = new DefaultActionProperties();
        loadFromAction(bean, srcAction);
        return bean;
    }

    /**
     * Sets the following ActionProperties for a (possibly encoded) name:
     * <ul>
     * <li>name</li>
     * <li>mnemonicKey</li>
     * <li>displayedMnemonicIndex</li>
     * </ul>
     * @param action an {@code ActionProperties} instance
     * @param actionName the (encoded) action name
     * @see LabelInfo
     */
    public static void configure(ActionProperties action, String actionName) {
        // A null name leaves all three properties untouched, unlike
        // LabelInfo.configure(ActionProperties), which clears them.
        if (actionName == null) {
            return;
        }

        LabelInfo namedInfo = LabelInfo.parse(actionName);
        action.setName(namedInfo.getName());
        // NO_MNEMONIC and -1 are stored as boxed values rather than null, so they override any
        // delegate value.
        action.setMnemonicKey(new Integer(namedInfo.getMnemonic()));
        action.setDisplayedMnemonicIndex(new Integer(namedInfo.getMnemonicIndex()));
    }
}
