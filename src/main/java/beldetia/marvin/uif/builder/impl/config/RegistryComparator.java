/*
 * Builds a Configuration that records how one GUIRegistry differs from a default one, as entries
 * that can later be applied to a registry. compare first checks registry-level settings, then
 * walks the menu bar, each toolbar ID and each popup ID from the union of both registries,
 * recursing into groups. For each pair of items it emits a remove entry when only the default has
 * the item, an add-style entry when only the customized registry has it, and both when their
 * classes differ. It also emits a modify entry for changed properties and an order entry when a
 * group's ID sequence differs from the default's. Paths are IDs joined by "/", starting from ""
 * for the menu bar, or from "toolbar" or "popup".
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.Styled;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class RegistryComparator {
    private GUIRegistry defaultRegistry;
    /**
     * Each entry's path is built against the default registry, while new values and added items
     * come from this registry.
     */
    private GUIRegistry registry;

    public RegistryComparator(GUIRegistry defaultRegistry, GUIRegistry registry) {
        this.defaultRegistry = defaultRegistry;
        this.registry = registry;
    }

    public Configuration compare() {
        Configuration config = new Configuration(registry.getID());
        // IDs are compared with != (identity), and the default's ID is recorded as the parent when
        // they differ.
        if (registry.getID() != defaultRegistry.getID()) {
            config.setParent(defaultRegistry.getID());
        }
        if (!Utils.equals(registry.getDisplayName(), defaultRegistry.getDisplayName())) {
            config.setDisplayName(registry.getDisplayName());
        }
        if (registry.getUseLargeIcons() != defaultRegistry.getUseLargeIcons()) {
            config.setLargeIcons(registry.getUseLargeIcons());
        }

        compareMenuBars(config);

        compareToolBars(config);

        comparePopups(config);

        return config;
    }

    private void compareMenuBars(Configuration config) {
        // The empty parent path marks the menu bar, so createAddEntry emits a MenuBarEntry for it,
        // and child paths begin with the menu bar's own ID.
        compare("", defaultRegistry.getMenuBar(), registry.getMenuBar(), config);
    }

    private void compareToolBars(Configuration config) {
        // LinkedHashSet forms the ID union without duplicates, listing the default's IDs in order,
        // then IDs found only in the customized registry.
        Collection<String> set = new LinkedHashSet<String>();
        set.addAll(Arrays.asList(defaultRegistry.getToolBarIDs()));
        set.addAll(Arrays.asList(registry.getToolBarIDs()));

        for (String id : set) {
            compare("toolbar", defaultRegistry.getToolBar(id), registry.getToolBar(id), config);
        }
    }

    private void comparePopups(Configuration config) {
        Collection<String> set = new LinkedHashSet<String>();
        set.addAll(Arrays.asList(defaultRegistry.getPopupIDs()));
        set.addAll(Arrays.asList(registry.getPopupIDs()));

        for (String id : set) {
            compare("popup", defaultRegistry.getPopup(id), registry.getPopup(id), config);
        }
    }

    private void compare(String parentPath, Item defaultItem, Item item, Configuration config) {
        if (defaultItem == null && item == null) {
            return;
        }
        // Only the customized registry has the item, so it becomes an addition under parentPath.
        if (defaultItem == null && item != null) {
            createAddEntry(config, parentPath, item);
            return;
        }
        if (defaultItem != null && item == null) {
            config.addEntry(new RemoveConfigurationEntry(getPath(parentPath, defaultItem.getID())));
            return;
        }
        // A change of class is recorded as removing the default item and then adding the new one;
        // properties and children are not compared.
        if (defaultItem.getClass() != item.getClass()) {
            config.addEntry(new RemoveConfigurationEntry(getPath(parentPath, defaultItem.getID())));
            createAddEntry(config, parentPath, item);
            return;
        }

        compareProperties(parentPath, defaultItem, item, config);

        if (defaultItem instanceof ItemGroup && item instanceof ItemGroup) {
            compareGroups(parentPath, (ItemGroup) defaultItem, (ItemGroup) item, config);
        }
    }

    private void compareGroups(String parentPath, ItemGroup defaultItem, ItemGroup item, Configuration config) {
        // Children are addressed under the group's own path, so the path "toolbar" with group ID
        // "main" gives "toolbar/main".
        parentPath = getPath(parentPath, item.getID());

        // Collect item ID's in group
        List<String> defaultIDs = collectIDs(defaultItem);
        List<String> ids = collectIDs(item);

        // Build union of ID's
        Collection<String> set = new LinkedHashSet<String>();
        set.addAll(defaultIDs);
        set.addAll(ids);

        // Compare items
        Configuration subConfig = new Configuration(config.getID());
        for (String id : set) {
            compare(parentPath, defaultItem.getItem(id), item.getItem(id), subConfig);
        }

        // The order check runs after all children are compared, so its entry follows theirs.
        compareOrder(parentPath, defaultIDs, ids, subConfig);

        config.add(subConfig);
    }

    private void compareOrder(String parentPath, List<String> defaultIDs, List<String> ids, Configuration config) {
        // Fewer than two children cannot be out of order.
        if (ids.size() < 2) {
            return;
        }
        // No entry is needed when the customized IDs equal the default IDs kept in default order.
        // Default a, b, c against a, c matches. Against c, a, the kept list is a, c, which
        // differs, giving order "c/a". Against a, b, c, d, the kept list is a, b, c, which differs
        // because d is new.
        if (retainAll(defaultIDs, ids).equals(ids)) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ids.size(); ++i) {
            if (i != 0) {
                sb.append("/");
            }
            sb.append(ids.get(i));
        }
        config.addEntry(new OrderConfigurationEntry(parentPath, sb.toString()));
    }

    private void compareProperties(String parentPath, Item defaultItem, Item item, Configuration config) {
        DisplayProperties defaultProps = defaultItem.getDisplayProperties();
        DisplayProperties props = item.getDisplayProperties();

        // A null field means unchanged, and a modify entry is emitted only if at least one field
        // is set.
        Boolean visible = null;
        String displayName = null;
        Integer buttonStyle = null;
        String iconPath = null;
        String anchor = null;
        Integer row = null;
        Integer index = null;

        // Display name and icon path are compared only when both items have display properties.
        if (defaultProps != null && props != null) {
            if (!Utils.equals(props.getDisplayName(), defaultProps.getDisplayName())) {
                displayName = props.getDisplayName();
            }
            if (!Utils.equals(props.getIconPath(), defaultProps.getIconPath())) {
                iconPath = props.getIconPath();
            }
        }
        if (defaultItem.isVisible() != item.isVisible()) {
            visible = new Boolean(item.isVisible());
        }
        if (defaultItem instanceof Styled && item instanceof Styled) {
            Styled styledDefault = (Styled) defaultItem;
            Styled styledItem = (Styled) item;
            if (styledDefault.getButtonStyle() != styledItem.getButtonStyle()) {
                buttonStyle = new Integer(styledItem.getButtonStyle());
            }
        }
        // Anchor, index and row exist only on toolbar groups.
        if (defaultItem instanceof ToolBarGroup && item instanceof ToolBarGroup) {
            ToolBarGroup tbgDefault = (ToolBarGroup) defaultItem;
            ToolBarGroup tbgItem = (ToolBarGroup) item;
            if (!Utils.equals(tbgDefault.getAnchor(), tbgItem.getAnchor())) {
                anchor = tbgItem.getAnchor();
            }
            if (tbgDefault.getIndex() != tbgItem.getIndex()) {
                index = new Integer(tbgItem.getIndex());
            }
            if (tbgDefault.getRow() != tbgItem.getRow()) {
                row = new Integer(tbgItem.getRow());
            }
        }

        if (displayName != null || iconPath != null || visible != null || buttonStyle != null ||
                anchor != null || row != null || index != null) {
            config.addEntry(new ModifyConfigurationEntry(getPath(parentPath, item.getID()), displayName, iconPath,
                                                         visible, buttonStyle, anchor, row, index));
        }
    }

    private static String getPath(String parentPath, String id) {
        // An empty parent path yields the ID alone, so "" with "file" gives "file", while "popup"
        // with "edit" gives "popup/edit".
        return parentPath.length() == 0 ? id : parentPath + "/" + id;
    }

    private static List<String> collectIDs(ItemGroup group) {
        List<String> result = new ArrayList<String>(group.getItemCount());
        for (int i = 0; i < group.getItemCount(); i++) {
            result.add(group.getItem(i).getID());
        }
        return result;
    }

    private static List<String> retainAll(List<String> a, List<String> b) {
        // Copying leaves a unchanged, and the result keeps a's order.
        List<String> result = new ArrayList<String>(a);
        result.retainAll(b);
        return result;
    }

    private static void createAddEntry(Configuration config, String parentPath, Item item) {
        ConfigurationEntry entry = createAddEntry(parentPath, item);
        // Toolbar, menu bar and popup entries are added as they are. A plain add joins an existing
        // add entry for the same parent path, so several new siblings become one entry.
        if (!(entry instanceof AddConfigurationEntry)) {
            config.addEntry(entry);
            return;
        }

        AddConfigurationEntry addEntry = findAddEntry(config, parentPath);
        if (addEntry != null) {
            addEntry.addItem(item);
        }
        else {
            config.addEntry(entry);
        }
    }

    private static AddConfigurationEntry findAddEntry(Configuration config, String parentPath) {
        for (ConfigurationEntry entry : config.getEntries()) {
            if (entry instanceof AddConfigurationEntry) {
                AddConfigurationEntry addEntry = (AddConfigurationEntry) entry;
                if (addEntry.getPath().equals(parentPath)) {
                    return addEntry;
                }
            }
        }
        return null;
    }

    /**
     * The parent path decides the kind of entry: "toolbar", "" and "popup" are the roots, and any
     * deeper path gets an AddConfigurationEntry holding just this item.
     */
    private static ConfigurationEntry createAddEntry(String parentPath, Item item) {
        if ("toolbar".equals(parentPath)) {
            return new ToolBarEntry((ToolBarGroup) item);
        }
        if ("".equals(parentPath)) {
            return new MenuBarEntry((ItemGroup) item);
        }
        if ("popup".equals(parentPath)) {
            return new PopupConfigurationEntry((ItemGroup) item);
        }
        return new AddConfigurationEntry(parentPath, Collections.singletonList(item));
    }
}
