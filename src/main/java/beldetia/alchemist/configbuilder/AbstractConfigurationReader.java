package beldetia.alchemist.configbuilder;

import java.io.InputStream;

import javax.naming.OperationNotSupportedException;

/**
 * Implementation of common functions of a ConfigurationReader. The
 * {@link #readConfiguration(String[])} functionality is not implemented.
 * 
 */
public abstract class AbstractConfigurationReader implements ConfigurationReader {
	/**
	 * Subclasses read from this stream; it is kept as given and may be null.
	 */
	protected InputStream inputStream = null;

	/**
	 * Constructs an AbstractConfigurationReader and sets its input stream.
	 * 
	 * @param inputStream
	 * 
	 */
	public AbstractConfigurationReader(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * {@inheritDoc}
	 */
	public abstract ConfigElement[] readConfiguration();

	/**
	 * Not supported. Always throws an {@link OperationNotSupportedException}.
	 * 
	 * @see ConfigurationReader#readConfiguration(String[] groupFilter)
	 * @throws OperationNotSupportedException
	 */
	public ConfigElement[] readConfiguration(String[] groupFilter) throws OperationNotSupportedException {
		// This exception is a checked exception, so callers of the filtering variant must handle
		// it even though it always throws.
		throw new OperationNotSupportedException("This reader not supports group filtering.");
	}
}
