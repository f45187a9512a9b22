package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.GUIDefaults;

/**
 * Immutable settings the bound components are configured with: icons and mnemonics in menus,
 * icons and text on tool bar buttons, large tool bar icons, and whether the components are
 * enabled at all.
 */
public final class ConfigurationContext {

    private final boolean showMenuIcons;
    private final boolean showMnemonic;
    private final boolean showIcon;
    private final boolean showText;
    private final boolean useLargeIcons;
    private final boolean enabled;

    /**
     * Context with the default menu settings, tool bar buttons with icons only, small icons,
     * enabled.
     */
    public ConfigurationContext() {
        this(GUIDefaults.getDefaultMenuIconVisible(), GUIDefaults.getDefaultMnemonicVisible());
    }

    public ConfigurationContext(boolean showMenuIcons, boolean showMnemonic) {
        this(showMenuIcons, showMnemonic, true, false, false, true);
    }

    /**
     * @param showMenuIcons icons in menu items
     * @param showMnemonic mnemonics in menu items
     * @param showIcon icons on tool bar buttons
     * @param showText text on tool bar buttons
     * @param useLargeIcons large icons on tool bar buttons
     * @param enabled whether the components may be enabled
     */
    public ConfigurationContext(boolean showMenuIcons, boolean showMnemonic, boolean showIcon,
            boolean showText, boolean useLargeIcons, boolean enabled) {
        this.showMenuIcons = showMenuIcons;
        this.showMnemonic = showMnemonic;
        this.showIcon = showIcon;
        this.showText = showText;
        this.useLargeIcons = useLargeIcons;
        this.enabled = enabled;
    }

    public boolean isShowMenuIcons() {
        return showMenuIcons;
    }

    public boolean isShowMnemonic() {
        return showMnemonic;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public boolean isShowText() {
        return showText;
    }

    public boolean isUseLargeIcons() {
        return useLargeIcons;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int hashCode() {
        int h = 0;
        boolean[] flags = {showMenuIcons, showMnemonic, showIcon, showText, useLargeIcons, enabled};
        for (boolean flag : flags) {
            h = (h << 1) | (flag ? 1 : 0);
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConfigurationContext)) {
            return false;
        }
        ConfigurationContext o = (ConfigurationContext) obj;
        return showMenuIcons == o.showMenuIcons && showMnemonic == o.showMnemonic
                && showIcon == o.showIcon && showText == o.showText
                && useLargeIcons == o.useLargeIcons && enabled == o.enabled;
    }
}
