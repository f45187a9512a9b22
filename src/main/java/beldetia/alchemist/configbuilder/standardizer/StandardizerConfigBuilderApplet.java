package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.configbuilder.AbstractConfigurationReader;
import beldetia.alchemist.configbuilder.AbstractConfigurationWriter;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElementFactory;

import java.applet.Applet;
import java.awt.BorderLayout;

import javax.swing.SwingUtilities;

/**
 * An Applet with the StandardizerConfigBuilderPanel and some additional methods.
 * Use the applet methods to pass a configuration to the panel (setConfiguration)
 * and to obtain the configuration XML (getConfiguration).
 * NOTE!: the XML configuration file should be plain XML, not inside an MSF (see the
 * documentation for more info on this issue). 
 */
public class StandardizerConfigBuilderApplet extends Applet {
	private static final long serialVersionUID = 2502924191015398953L;
	private Exception lastException = null;
	private ConfigBuilderPanel configBuilderPanel = null;
    /**
     * Initializes the Applet and the relator components.
     */
    public StandardizerConfigBuilderApplet() {
    	// Panel creation errors are kept rather than thrown; they show up later through hasError
    	// and getLastError.
    	try {
    		configBuilderPanel = ConfigBuilderPanelFactory.createStandardizerPanel();
    	} catch (Exception ex) {
    		lastException = ex; 
    	}
		// Layout and adding the panel happen on the event dispatch thread; when creation failed
		// the applet stays empty.
		SwingUtilities.invokeLater(new Runnable(){
            public void run() {            	
            	setLayout(new BorderLayout());                  
            	if (configBuilderPanel!=null) {
            		add(configBuilderPanel,BorderLayout.CENTER);
            	}                                
            }
        });
    }
    /**
     * Sets the configuration.
     * @param configuration The configuration in a String format (XML). The 
     *                      configuration must be in plain XML, NOT in an MSF.
     *                      (for more details see the documentation!).
     * @return Returns true if the configuration was read successfully, returns false if
     *         any exception occured. Call {@link #getLastError() getLastError} for
     *         the details about the exception.
     */
    public boolean setConfiguration(String configuration) {
    	try {
			// The string is encoded with the platform default charset, so it must be the raw
			// configuration XML, not an MSF.
			java.io.ByteArrayInputStream inputStream = new java.io.ByteArrayInputStream(configuration.getBytes());
			AbstractConfigurationReader reader = new StandardizerConfigurationReader(
					new ConfigElementFactory("/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml"), 
					inputStream
					);
			// A null panel from a failed construction shows up here as an exception, so the method
			// returns false.
			configBuilderPanel.readConfiguration(reader);			
    	} catch (Exception ioe) {
    		lastException = ioe;
    		return false;
    	}
    	return true;
    }
    /**
     * Gets the configuration.
     * @return Returns the configuration in a String format (XML). The 
     *        configuration is in plain XML, NOT in an MSF.
     *        (for more details see the documentation!). If any exception occured,
     *        an empty String ("") is returned. Call {@link #getLastError() getLastError} for
     *        the details about the exception.
     */
    public String getConfiguration() {
    	String result = "";
    	try {
			java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
			AbstractConfigurationWriter writer = new StandardizerConfigurationWriter(outputStream);
			configBuilderPanel.writeConfiguration(writer);
			outputStream.flush();
			// toString decodes with the platform default charset, the same one setConfiguration
			// uses for encoding.
			result = outputStream.toString();				
		} catch (Exception ioe) {
			lastException = ioe;
		}
		return result;
    }
    /**
     * Gets the last error that occured.
     * @return A String describing the exception. Calling this method flushes the
     *         exception (the method will return an empty String on the next call.)
     */
    public String getLastError() {
    	String str = "";
    	if (lastException!=null) {
    		// getMessage may be null, so a caller can receive null even though an error was
    		// stored.
    		str = lastException.getMessage();
    		lastException = null;
    	}
    	return str;
    }
    /**
     * Tells whether an error had occured while
     * trying to execut a method. If an error had occured
     * use the {@link #getLastError() getLastError} to determine
     * the details.
     * @return Wheter an error occured recently.
     */
    public boolean hasError() {
    	return (lastException!=null);
    }
}
