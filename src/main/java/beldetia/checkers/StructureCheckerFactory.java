package beldetia.checkers;

import beldetia.util.DotfileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Creates structure checkers by id. The ids, the checker classes and the texts of the checkers
 * (name, description, help, icon, menu name and error messages) come from the checker
 * configuration: the bundled default, then the user's own "checkerconfig.xml" in the dot
 * directory, whose entries replace the default ones of the same id. The same configuration
 * lists the checkers of the sketcher's checker preferences.
 */
public class StructureCheckerFactory {

    private static final String DEFAULT_CONFIGURATION_PATH = "/beldetia/checkers/resource/defaultcheckerconfig.xml";
    private static final String EXTERNAL_CONFIGURATION_FILE = "checkerconfig.xml";

    /**
     * Read once at class load and shared by every factory.
     */
    private static final Properties PROPERTIES = new Properties();
    private static final Map<String, String> ID_CLASS_MAP = readConfiguration(PROPERTIES);

    /**
     * Creates the checker of the given id with the given parameters. The id is a checker id of
     * the configuration (the XML element names of checker configurations and the simple class
     * names of the checkers; case is ignored), the simple name of a checker class of this
     * package or the full name of a checker class. The parameters are given to the
     * checker's constructor taking a Map; without parameters the no-argument constructor is
     * preferred, so that the checker starts with its own defaults.
     *
     * @param id the checker id
     * @param params the parameters of the checker
     * @return the checker, or null if the id names no checker that can be created
     */
    public StructureChecker getChecker(String id, Map<String, String> params) {
        if (id == null) {
            return null;
        }
        String className = ID_CLASS_MAP.get(id);
        if (className == null) {
            for (Map.Entry<String, String> entry : ID_CLASS_MAP.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(id)) {
                    id = entry.getKey();
                    className = entry.getValue();
                    break;
                }
            }
        }
        if (className == null) {
            // a simple name is a checker class of this package, any other a full class name
            className = id.indexOf('.') < 0 ? StructureCheckerFactory.class.getPackage().getName() + "." + id : id;
        }
        if (params == null) {
            params = new HashMap<String, String>();
        }

        StructureChecker checker;
        try {
            Class<?> cls = Class.forName(className);
            if (!StructureChecker.class.isAssignableFrom(cls)) {
                return null;
            }
            Constructor<?> mapConstructor = null;
            Constructor<?> defaultConstructor = null;
            for (Constructor<?> c : cls.getConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length == 0) {
                    defaultConstructor = c;
                } else if (types.length == 1 && types[0] == Map.class) {
                    mapConstructor = c;
                }
            }
            if (mapConstructor != null && (!params.isEmpty() || defaultConstructor == null)) {
                checker = (StructureChecker) mapConstructor.newInstance(params);
            } else if (defaultConstructor != null) {
                checker = (StructureChecker) defaultConstructor.newInstance();
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        checker.setName(PROPERTIES.getProperty(id + ".name", id));
        checker.setDescription(PROPERTIES.getProperty(id + ".description", checker.getName()));
        checker.setHelpText(PROPERTIES.getProperty(id + ".help", checker.getDescription()));
        checker.setLocalMenuName(PROPERTIES.getProperty(id + ".localMenuName", checker.getName()));
        checker.setNoErrorMessage(PROPERTIES.getProperty(id + ".noErrorMessage", "No error"));
        checker.setOneErrorMessage(PROPERTIES.getProperty(id + ".oneErrorMessage", "error"));
        checker.setMoreErrorMessage(PROPERTIES.getProperty(id + ".moreErrorMessage", "errors"));
        String iconPath = PROPERTIES.getProperty(id + ".icon", "");
        if (!"".equals(iconPath)) {
            URL iconURL = StructureCheckerFactory.class.getResource(iconPath);
            if (iconURL != null) {
                checker.setIcon(new ImageIcon(iconURL));
            }
        }
        return checker;
    }

    /**
     * Reads the default and the user's configuration; a configuration that cannot be read adds
     * nothing.
     */
    private static Map<String, String> readConfiguration(Properties properties) {
        Map<String, String> map = new HashMap<String, String>();
        InputStream in = StructureCheckerFactory.class.getResourceAsStream(DEFAULT_CONFIGURATION_PATH);
        if (in != null) {
            parse(in, map, properties, false);
        }
        try {
            in = DotfileUtil.open(EXTERNAL_CONFIGURATION_FILE);
        } catch (IOException e) {
            in = null;
        }
        if (in != null) {
            parse(in, map, properties, true);
        }
        return map;
    }

    private static void parse(InputStream in, Map<String, String> map, Properties properties, boolean external) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // do not resolve external entities in configuration files
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            parser.parse(in, new ConfigurationHandler(map, properties, external));
        } catch (Exception e) {
            // a configuration that cannot be parsed is left out
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // closing failed: nothing to do
            }
        }
    }

    /**
     * A "bundle" element loads the texts from its base path, a "checker" element maps its id to
     * its class.
     */
    private static class ConfigurationHandler extends DefaultHandler {
        private final Map<String, String> map;
        private final Properties properties;
        private final boolean external;

        ConfigurationHandler(Map<String, String> map, Properties properties, boolean external) {
            this.map = map;
            this.properties = properties;
            this.external = external;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if ("checker".equalsIgnoreCase(qName)) {
                String id = attributes.getValue("id");
                String className = attributes.getValue("class");
                if (id != null && className != null) {
                    map.put(id, className);
                }
            } else if ("bundle".equalsIgnoreCase(qName)) {
                String base = attributes.getValue("base");
                InputStream in = null;
                try {
                    in = external ? DotfileUtil.open(base) : StructureCheckerFactory.class.getResourceAsStream(base);
                    if (in != null) {
                        properties.load(in);
                    }
                } catch (IOException e) {
                    // the texts of this bundle stay unset
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // closing failed: nothing to do
                        }
                    }
                }
            }
        }
    }
}
