package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.checker.provider.CheckerItemProvider;
import beldetia.marvin.sketch.swing.modules.checker.provider.XMLBasedCheckerItemProvider;
import beldetia.marvin.sketch.swing.modules.checker.reader.XMLBasedCheckerConfigurationReader;

/**
 * Creates the checker configuration panel of the preferences.
 */
public final class CheckerConfigurationPanelFactory {

    private CheckerConfigurationPanelFactory() {
    }

    /**
     * Creates a panel offering the checkers of the default checker list and
     * of the user's own list ("checkerconfig.xml" in the user's directory).
     */
    public static CheckerConfigurationPanel createDefaultCheckerConfigPanel() {
        CheckerItemProvider provider = new XMLBasedCheckerItemProvider(
                "/beldetia/checkers/resource/defaultcheckerconfig.xml", "checkerconfig.xml");
        return new CheckerConfigurationPanel(provider, new XMLBasedCheckerConfigurationReader(provider));
    }
}
