package beldetia.marvin.sketch.swing.checker.provider;

import java.util.List;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

/**
 * Provides the checker configuration items that can be configured.
 */
public interface CheckerItemProvider {

    /**
     * Gets all the items.
     */
    List<CheckerConfigurationItem> getConfigurationItemList();

    /**
     * Gets a new item of the given id, or null.
     */
    CheckerConfigurationItem getConfigurationItem(String id);
}
