/*
 * Builds the display-option actions of a panel and keeps them in step with the panel's option
 * flags. Each mutually exclusive choice is a ToggleButtonActionGroup whose member actions forward
 * their own index to groupSelected, and each on/off switch is a ToggleButtonAction that forwards
 * its key and new state to toggled; both then call the matching doSet method of the panel. In the
 * other direction, setDispOpts unpacks an int of flags into the selection states, so it should be
 * called whenever the panel's options change. The create*Menu methods place already built actions
 * into menus, so menus and buttons share the same selection state.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.SetColoringEnabledAction;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JMenu;

/**
 * The actions of the display options of a panel: navigation mode, rendering style, display
 * quality, color scheme, implicit hydrogens, chirality labels and the visibility switches.
 * Each action calls the corresponding "doSet" method of the panel; {@link #setDispOpts(int)}
 * shows the options of the panel in the actions.
 */
public class DispOptsActions implements DispOptConsts {
    private static final int SHOW_KEYS = MAction.SHOW_KEYS;

    /**
     * The panel that receives every doSet call; the actions never change the option flags
     * themselves.
     */
    private final MolPanel panel;
    private final ResourceBundle rb;
    /**
     * Maps the position of each navigation action to an index into MM_MODES; the constructor,
     * groupSelected and setDispOpts all read it, so it must not be changed after construction.
     */
    private final int[] navmodeMap;

    private final ToggleButtonActionGroup navmodeActions;
    private final ToggleButtonActionGroup renderingActions;
    private final ToggleButtonActionGroup dispQualityActions;
    private final ToggleButtonActionGroup colorSchemeActions;
    private final ToggleButtonActionGroup implicitHActions;
    private final ToggleButtonActionGroup chiralitySupportActions;
    /**
     * Made by its own action class with the panel, so toggled has no branch for it and only
     * setDispOpts touches it here.
     */
    private final ToggleButtonAction setColoringEnabledAction;
    private final ToggleButtonAction atomSymbolsVisibleAction;
    private final ToggleButtonAction atomNumbersVisibleAction;
    private final ToggleButtonAction atomMappingVisibleAction;
    private final ToggleButtonAction grinvVisibleAction;
    private final ToggleButtonAction lonePairsVisibleAction;
    private final ToggleButtonAction lonePairsAutoCalcAction;
    private final ToggleButtonAction ezVisibleAction;
    private final ToggleButtonAction absLabelVisibleAction;

    /**
     * @param panel      the panel
     * @param navmodeMap the navigation modes offered: element i is the index in
     *                   {@link DispOptConsts#MM_MODES} of the i-th action
     */
    public DispOptsActions(MolPanel panel, int[] navmodeMap) {
        this.panel = panel;
        this.rb = MolPanel.GRESOURCES;
        this.navmodeMap = navmodeMap;
        // Every element of navmodeMap must be a valid MM_MODES index, or this loop throws; for
        // example {0, 2} offers just the first and third modes.
        String[] nm = new String[navmodeMap.length];
        for (int i = 0; i < nm.length; ++i) {
            nm[i] = MM_MODES[navmodeMap[i]];
        }
        // The mode names serve both as action names and as group values.
        navmodeActions = group("navmode", nm, nm);
        renderingActions = group("rendering", RENDERING_STYLES, RENDERING_STYLES);
        // Display quality has no names array, so the labels come from the keys dispQuality_0 and
        // dispQuality_1 and the values are boxed Integers.
        dispQualityActions = group("dispQuality", new String[] {"0", "1"},
                new Object[] {Integer.valueOf(0), Integer.valueOf(1)});
        colorSchemeActions = group("colorScheme", COLOR_SCHEMES, COLOR_SCHEMES);
        // The implicit-H group lists the levels in reverse, so the highest level comes first;
        // groupSelected and setDispOpts undo this reversal.
        String[] ih = new String[IMPLICITH_LEVELS.length];
        for (int i = 0; i < ih.length; ++i) {
            ih[i] = IMPLICITH_LEVELS[IMPLICITH_LEVELS.length - 1 - i];
        }
        implicitHActions = group("implicitH", ih, ih);
        chiralitySupportActions = group("chiralitySupport", RS_OPTIONS, RS_OPTIONS);
        setColoringEnabledAction = new SetColoringEnabledAction(rb, panel);
        atomSymbolsVisibleAction = toggle("atomSymbolsVisible");
        atomNumbersVisibleAction = toggle("atomNumbersVisible");
        atomMappingVisibleAction = toggle("atomMappingVisible");
        grinvVisibleAction = toggle("grinvVisible");
        lonePairsVisibleAction = toggle("lonePairsVisible");
        lonePairsAutoCalcAction = toggle("lonePairsAutoCalc");
        ezVisibleAction = toggle("ezVisible");
        absLabelVisibleAction = toggle("absLabelVisible");
    }

    /**
     * Falls back to the key itself when the bundle has no entry, so a missing resource shows the
     * raw key instead of failing construction.
     */
    private String label(String key) {
        try {
            return rb.getString(key);
        } catch (java.util.MissingResourceException ex) {
            return key;
        }
    }

    /**
     * Each member action is named kind_name, and that string is also its resource key; values[i]
     * is paired with the action at the same index.
     */
    private ToggleButtonActionGroup group(final String kind, String[] names, Object[] values) {
        ToggleButtonAction[] a = new ToggleButtonAction[names.length];
        for (int i = 0; i < names.length; ++i) {
            // The loop variable is copied into a final local so that each anonymous action keeps
            // its own position.
            final int index = i;
            a[i] = new ToggleButtonAction(kind + "_" + names[i], label(kind + "_" + names[i])) {
                private static final long serialVersionUID = 1L;

                protected void doAction(ActionEvent ev) {
                    groupSelected(kind, index);
                }
            };
        }
        return new ToggleButtonActionGroup(a, values);
    }

    /**
     * Turns a group index back into a panel call. Navigation goes through navmodeMap to a mode
     * name; rendering, color scheme and chirality pass the index directly because those groups
     * were built from the constant arrays in order; implicit H mirrors it, so with four levels
     * index 0 gives level 3. An unknown kind does nothing.
     */
    private void groupSelected(String kind, int i) {
        if (kind.equals("navmode")) {
            panel.doSetNavmode(MM_MODES[navmodeMap[i]]);
        } else if (kind.equals("rendering")) {
            panel.doSetRendering(i);
        } else if (kind.equals("dispQuality")) {
            panel.doSetDispQuality(i);
        } else if (kind.equals("colorScheme")) {
            panel.doSetColorScheme(i);
        } else if (kind.equals("implicitH")) {
            panel.doSetImplicitH(IMPLICITH_LEVELS.length - 1 - i);
        } else if (kind.equals("chiralitySupport")) {
            panel.doSetChiralitySupport(i);
        }
    }

    /**
     * The key is the action name, the resource key and the dispatch key in toggled, all at once.
     */
    private ToggleButtonAction toggle(final String key) {
        return new ToggleButtonAction(key, label(key)) {
            private static final long serialVersionUID = 1L;

            protected void doAction(ActionEvent ev) {
                // isSelected is read when the action runs, so the panel gets the state the toggle
                // has just taken.
                toggled(key, isSelected());
            }
        };
    }

    /**
     * Dispatches on the key string given in the constructor; a key without a branch is ignored.
     */
    private void toggled(String key, boolean b) {
        if (key.equals("atomSymbolsVisible")) {
            panel.doSetAtomSymbolsVisible(b);
        } else if (key.equals("atomNumbersVisible")) {
            panel.doSetAtomNumbersVisible(b);
        } else if (key.equals("atomMappingVisible")) {
            panel.doSetAtomMappingVisible(b);
        } else if (key.equals("grinvVisible")) {
            panel.doSetGrinvVisible(b);
        } else if (key.equals("lonePairsVisible")) {
            panel.doSetLonePairsVisible(b);
        } else if (key.equals("lonePairsAutoCalc")) {
            panel.doSetLonePairsAutoCalc(b);
        } else if (key.equals("ezVisible")) {
            panel.doSetEzVisible(b);
        } else if (key.equals("absLabelVisible")) {
            panel.doSetAbsLabelVisible(b);
        }
    }

    /**
     * Returns the name of a color scheme given by its index or name.
     * @param colorSchemeString the index ("0"-"3") or the name of the scheme
     * @return the name, or null if it is not a color scheme
     */
    public static String getColorSchemeName(String colorSchemeString) {
        if (colorSchemeString == null) {
            return null;
        }
        // A numeric string is trimmed first and checked against the array bounds: " 2 " gives
        // COLOR_SCHEMES[2], while "7" gives null without a name lookup.
        try {
            int i = Integer.parseInt(colorSchemeString.trim());
            return i >= 0 && i < COLOR_SCHEMES.length ? COLOR_SCHEMES[i] : null;
        } catch (NumberFormatException ex) {
            // Names are matched ignoring case but not trimmed, and the stored spelling is
            // returned.
            for (int i = 0; i < COLOR_SCHEMES.length; ++i) {
                if (COLOR_SCHEMES[i].equalsIgnoreCase(colorSchemeString)) {
                    return COLOR_SCHEMES[i];
                }
            }
            return null;
        }
    }

    /**
     * Shows the display options in the actions.
     * @param opts the display option flags of the panel
     */
    public void setDispOpts(int opts) {
        // Bits 3-5 hold the MM_MODES index: for example opts & 0x38 = 0x18 gives nav 3, which is
        // then looked up among the offered modes.
        int nav = (opts & 0x38) >> 3;
        // Stays -1 when the panel's mode is not one of the offered actions; if navmodeMap repeats
        // an index, the last match is used.
        int sel = -1;
        for (int i = 0; i < navmodeMap.length; ++i) {
            if (navmodeMap[i] == nav) {
                sel = i;
            }
        }
        navmodeActions.setSelectedIndex(sel);
        // Bits 17-19 give the rendering index; values past the end of RENDERING_STYLES become -1
        // instead of indexing out of range.
        int r = (opts & 0xe0000) >> 17;
        renderingActions.setSelectedIndex(r < RENDERING_STYLES.length ? r : -1);
        // Bit 23 alone gives quality index 0 or 1.
        dispQualityActions.setSelectedIndex((opts & 0x800000) >> 23);
        // Bits 6-7 give the color scheme index 0 to 3.
        colorSchemeActions.setSelectedIndex((opts & 0xc0) >> 6);
        // The low two bits hold the level, and 3 minus it gives the group's reversed position: for
        // example level 1 selects index 2.
        implicitHActions.setSelectedIndex(3 - (opts & 3));
        // Bits 14-15 give the chirality option, with the same bounds check as rendering.
        int c = (opts & 0xc000) >> 14;
        chiralitySupportActions.setSelectedIndex(c < RS_OPTIONS.length ? c : -1);
        // Each switch is set from a single bit; these calls only show the state and do not go
        // through toggled.
        setColoringEnabledAction.setSelected((opts & 0x100) != 0);
        atomSymbolsVisibleAction.setSelected((opts & 0x400) != 0);
        grinvVisibleAction.setSelected((opts & 0x200) != 0);
        atomNumbersVisibleAction.setSelected((opts & 0x800) != 0);
        atomMappingVisibleAction.setSelected((opts & 0x1000) != 0);
        ezVisibleAction.setSelected((opts & 0x10000) != 0);
        lonePairsVisibleAction.setSelected((opts & 0x1000000) != 0);
        absLabelVisibleAction.setSelected((opts & 0x2000000) != 0);
        lonePairsAutoCalcAction.setSelected((opts & 0x8000000) != 0);
    }

    /**
     * Shows the extended display options in the actions.
     * @param optsExt the extended display option flags of the panel
     */
    public void setDispOptsExt(int optsExt) {
        // the extended options (ligand order visibility, atom properties) have no actions here
    }

    public ToggleButtonActionGroup getNavmodeActions() {
        return navmodeActions;
    }

    public ToggleButtonActionGroup getRenderingActions() {
        return renderingActions;
    }

    public ToggleButtonActionGroup getDispQualityActions() {
        return dispQualityActions;
    }

    public ToggleButtonActionGroup getColorSchemeActions() {
        return colorSchemeActions;
    }

    public ToggleButtonActionGroup getImplicitHActions() {
        return implicitHActions;
    }

    public ToggleButtonActionGroup getChiralitySupportActions() {
        return chiralitySupportActions;
    }

    public ToggleButtonAction getSetColoringEnabledAction() {
        return setColoringEnabledAction;
    }

    public ToggleButtonAction getAtomSymbolsVisibleAction() {
        return atomSymbolsVisibleAction;
    }

    public ToggleButtonAction getAtomNumbersVisibleAction() {
        return atomNumbersVisibleAction;
    }

    public ToggleButtonAction getAtomMappingVisibleAction() {
        return atomMappingVisibleAction;
    }

    public ToggleButtonAction getGrinvVisibleAction() {
        return grinvVisibleAction;
    }

    public ToggleButtonAction getLonePairsVisibleAction() {
        return lonePairsVisibleAction;
    }

    public ToggleButtonAction getLonePairsAutoCalcAction() {
        return lonePairsAutoCalcAction;
    }

    /** Creates the Stereo menu: chirality labels, E/Z and absolute labels. */
    public JMenu createStereoMenu(boolean forMenuBar) {
        JMenu m = SwingUtil.createMenu(rb, "stereoMenu", forMenuBar);
        // SHOW_KEYS is passed only for menu-bar menus; popup menus get flags of 0.
        int flags = forMenuBar ? SHOW_KEYS : 0;
        chiralitySupportActions.addTo(m, 0, flags);
        m.addSeparator();
        ezVisibleAction.addTo(m, flags);
        absLabelVisibleAction.addTo(m, flags);
        return m;
    }

    /** Creates the Hydrogen menu: implicit hydrogen levels and lone pairs. */
    public JMenu createHydrogenMenu(boolean forMenuBar) {
        JMenu m = SwingUtil.createMenu(rb, "implicitHMenu", forMenuBar);
        int flags = forMenuBar ? SHOW_KEYS : 0;
        implicitHActions.addTo(m, 0, flags);
        m.addSeparator();
        lonePairsVisibleAction.addTo(m, flags);
        lonePairsAutoCalcAction.addTo(m, flags);
        return m;
    }

    /** Creates the Misc menu: atom numbers, atom mapping and graph invariants. */
    public JMenu createMiscMenu(boolean forMenuBar) {
        JMenu m = SwingUtil.createMenu(rb, "miscMenu", forMenuBar);
        int flags = forMenuBar ? SHOW_KEYS : 0;
        atomNumbersVisibleAction.addTo(m, flags);
        atomMappingVisibleAction.addTo(m, flags);
        grinvVisibleAction.addTo(m, flags);
        return m;
    }

    /** Detaches the menu items of the groups from the actions. */
    void cleanupActionGroups() {
        navmodeActions.cleanup();
        renderingActions.cleanup();
        dispQualityActions.cleanup();
        colorSchemeActions.cleanup();
        implicitHActions.cleanup();
        chiralitySupportActions.cleanup();
    }
}
