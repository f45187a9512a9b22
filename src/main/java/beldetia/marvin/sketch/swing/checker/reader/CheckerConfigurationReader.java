package beldetia.marvin.sketch.swing.checker.reader;

import java.io.InputStream;
import java.util.List;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

/**
 * Reads a checker configuration.
 */
public interface CheckerConfigurationReader {

    /**
     * Reads the items of the configuration.
     */
    List<CheckerConfigurationItem> readConfiguration(InputStream configuration);
}
