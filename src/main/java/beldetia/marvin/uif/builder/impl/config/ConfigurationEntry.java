package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;

/**
 * One step of a configuration: a change applied to a GUI registry (add, remove, modify or order
 * items, set the menu bar, add a tool bar or popup).
 */
public interface ConfigurationEntry {

    void apply(GUIRegistry registry);
}
