package beldetia.alchemist.configbuilder.standardizer;

/**
 * The application class for the standalone StandardizerConfigBuilder tool for the standardizer.
 * It only delegates its main() method to
 * {@link beldetia.alchemist.configbuilder.standardizer.StandardizerConfigBuilderAlchemist}.
 */
public class StandardizerConfigBuilder {
	/*
     * The application's main method, which just starts
     * the StandardizerConfigBuilderAlchemist application.
     */
	public static void main(String[] args) {
		// All startup work, including the move onto the event dispatch thread, happens in the
		// delegated main.
		StandardizerConfigBuilderAlchemist.main(args);
	}
}
