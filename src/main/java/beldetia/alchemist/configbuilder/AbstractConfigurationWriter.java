package beldetia.alchemist.configbuilder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of common functions of a ConfigurationWriter.
 * 
 */
public abstract class AbstractConfigurationWriter implements ConfigurationWriter {

	/**
	 * Subclasses write to this stream; it is kept as given and may be null.
	 */
	protected OutputStream outputStream = null;

	/**
	 * Constructs an AbstractConfigurationWriter and sets its output stream.
	 * 
	 * @param outputStream
	 * 
	 */
	public AbstractConfigurationWriter(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ConfigurationWriter#writeConfiguration(ConfigElement[] configElements)
	 */
	public abstract void writeConfiguration(ConfigElement[] configElements) throws IOException;
}
