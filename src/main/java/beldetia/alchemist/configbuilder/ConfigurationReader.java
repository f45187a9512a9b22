package beldetia.alchemist.configbuilder;

import javax.naming.OperationNotSupportedException;

/**
 * An interface for reading (saved) config info from a source.
 * NOTE!: this is not recommended to be used by an application programmer,
 * apart from implementing it, see the AbstractConfigurationReader class.
 *
 */
public interface ConfigurationReader {
    /**
     * Reads the configuration from the source and returns the read config elements.
     * @return An array of ConfigElement
     */    
    public ConfigElement[] readConfiguration();
    /**
     * Reads the configuration from the source and returns the read config elements.
     * The param array 'classnames' should contain the fully qualified classnames
     * of the desired ConfigElement instances in the same order.
     * @param classnames The fully qualified classnames of the desired ConfigElement-s
     * @return
     * @throws OperationNotSupportedException
     */
    public ConfigElement[] readConfiguration(String[] classnames) throws OperationNotSupportedException ;
}
