package beldetia.alchemist.configbuilder;

import java.io.IOException;

/**
 * An interface for writing the configuration of the elements to a destination.
 * NOTE!: this is not recommended to be used by an application programmer,
 * apart from implementing it, see the AbstractConfigurationWriter class.
 *
 */
public interface ConfigurationWriter {
    /**
     * Writes the configuration of the ConfigElement-s (which should have usable params)
     * to the configuration target.
     * @param elements
     * @throws IOException
     */
    public void writeConfiguration(ConfigElement[] elements) throws IOException;
}
