/*
 * Shared constants: keys looked up in the executor's properties file and their fallback values,
 * log messages, a maximum stability value and the two output-type labels.
 */
package beldetia.metabolizer;

public interface MetabolizerConstants {
	final static String PERSISTENT_PROPERTY_FILENAME = "metabolizerExecutor.properties";
	final static String PROPERTY_LOAD_ERROR = "Could not load properties file. Working with default configuration";
	final static String LOG_FILE_PATH = "logFilePath";
	final static String SERVER_REGISTER_ERROR = "Error: Could not register server, exiting...";
	final static String DEFAULT_SERVER_NAME = "Server";
	final static String SERVER_NAME = "serverName";


	final static int MAX_STABILITY = 5;

	final static String OUTPUT_TYPE_REACTION = "reaction";
	final static String OUTPUT_TYPE_PRODUCT = "product";
}
