/*
 * Builds StructureFixer instances from XML configuration that maps fixer ids to class names and
 * names property bundles holding each fixer's name and description. The default constructor shares
 * one static map, read once from a classpath resource and then from an optional user dotfile; the
 * other constructor reads only the given file. Classes become fixers on the first call to getFixer
 * or getFixers, which instantiate them and cache them in a list and an id map.
 */
package beldetia.fixers;

import beldetia.util.DotfileUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Configurable factory for StructureFixer implementations
 * 
 * 
 */
public class StructureFixerFactory {
	private static final String FIXERFACTORYCONFIG_XML = "fixerfactoryconfig.xml";
	private static final String DEFAULT_CONFIGURATION_PATH = "/beldetia/fixers/resource/defaultfixerfactoryconfig.xml";
	private static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/fixers/resource/fixerconfiguration.xsd";
	/**
	 * Declared before DEFAULT_MAP, so static initialization has already created it when the parse
	 * behind DEFAULT_MAP loads bundles into it.
	 */
	private static final Properties DEFAULT_PROPERTIES = new Properties();
	/**
	 * Parsed once when the class loads: the bundled default first, then the dotfile, so a dotfile
	 * entry with the same id replaces the default class.
	 */
	private static final Map<String, Class<StructureFixer>> DEFAULT_MAP = getFixerIdFixerClassMap(
			StructureFixerFactory.class
					.getResourceAsStream(DEFAULT_CONFIGURATION_PATH),
			getExternalStream(), DEFAULT_PROPERTIES);

	private Map<String, Class<StructureFixer>> fixerIdFixerClassMap;
	private Properties properties = new Properties();
	/**
	 * Set by initialize on the first getFixer or getFixers call; fixers and fixerIdFixerMap stay
	 * empty until then.
	 */
	private boolean initialized = false;

	private final List<StructureFixer> fixers = new ArrayList<StructureFixer>();
	private final Map<String, StructureFixer> fixerIdFixerMap = new HashMap<String, StructureFixer>();

	/**
	 * Initializes a StructureFixerFactory instance with the default
	 * configuration.
	 */
	public StructureFixerFactory() {
		fixerIdFixerClassMap = DEFAULT_MAP;
		properties = DEFAULT_PROPERTIES;
	}

	/**
	 * Initializes a StructureFixerFactory with a custom configuration.
	 * 
	 * @param configurationFile
	 */
	public StructureFixerFactory(String configurationFile) {
		try {
			// The dotfile is not read for a custom configuration; a file that cannot be opened
			// leaves this factory with no fixers and no properties.
			InputStream stream = new FileInputStream(configurationFile);
			fixerIdFixerClassMap = getFixerIdFixerClassMap(stream, null,
					properties);
		} catch (FileNotFoundException e) {
			fixerIdFixerClassMap = new HashMap<String, Class<StructureFixer>>();
			properties.clear();
		}
	}

	/**
	 * Get a StructureFixer instance by ID.
	 * 
	 * @param fixerId
	 * @return the StructureFixer instance
	 */
	public StructureFixer getFixer(String fixerId) {
		if (!initialized)
			initialize();
		return fixerIdFixerMap.get(fixerId);
	}

	/**
	 * Get fixers currently in this factory.
	 * 
	 * @return the fixers
	 */
	public List<StructureFixer> getFixers() {
		if (!initialized)
			initialize();
		return fixers;
	}

	@SuppressWarnings("unchecked")
	private void initialize() {
		// Set before the loop, so a later call never rebuilds the fixers, even if this pass
		// produced none.
		initialized = true;
		for (String id : fixerIdFixerClassMap.keySet()) {
			Class<?> fixerClass = fixerIdFixerClassMap.get(id);

			for (Constructor constructor : fixerClass.getConstructors()) {
				// getConstructors yields only public constructors, so a class without a public
				// no-argument one produces no fixer.
				if (constructor.getParameterTypes().length == 0) {
					// try instantiate
					StructureFixer fixer = null;
					try {
						fixer = (StructureFixer) constructor
								.newInstance((Object[]) null);
					} catch (IllegalArgumentException e) {
						fixer = null;
					} catch (InstantiationException e) {
						fixer = null;
					} catch (IllegalAccessException e) {
						fixer = null;
					} catch (InvocationTargetException e) {
						fixer = null;
					}

					// A class whose construction threw is left out. The name comes from the
					// id.name property, defaulting to Unnamed, and the description from
					// id.description, defaulting to the name: with only x.name=Foo set, both
					// become Foo.
					if (fixer != null) {
						// read properties
						fixer.setName(properties.getProperty(id + ".name",
								"Unnamed"));
						fixer.setDescription(properties.getProperty(id
								+ ".description", fixer.getName()));

						// add to collections
						fixers.add(fixer);
						fixerIdFixerMap.put(id, fixer);
					}
				}
			}
		}
	}

	private static Map<String, Class<StructureFixer>> getFixerIdFixerClassMap(
			InputStream configurationStream,
			InputStream externalConfigurationStream, Properties props) {
		Map<String, Class<StructureFixer>> ret = new HashMap<String, Class<StructureFixer>>();

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities in configuration files
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);

			URL configurationSchemaPath = StructureFixerFactory.class
					.getResource(DEFAULT_CONFIGURATION_SCHEMA);
			// Schema validation is set up only when the schema resource is found on the classpath.
			if (configurationSchemaPath != null) {// validate
				SchemaFactory schemaFactory = SchemaFactory
						.newInstance("http://www.w3.org/2001/XMLSchema");
				factory.setSchema(schemaFactory
						.newSchema(configurationSchemaPath));
			}

			SAXParser parser = factory.newSAXParser();

			// Both streams go through one parser into the same map and properties, so the second
			// file adds to the first and overrides it.
			if (configurationStream != null) {
				parser.parse(configurationStream, new FixerFactoryHandler(ret,
						props));
			}
			if (externalConfigurationStream != null) {
				parser.parse(externalConfigurationStream,
						new FixerFactoryHandler(ret, props, true));
			}

		} catch (IOException e) {
			// failed reading a configuration
			clearData(props, ret);
		} catch (SAXException e) {
			// malformed configuration
			clearData(props, ret);
		} catch (ParserConfigurationException e) {
			// XML parser not configured / installed
			clearData(props, ret);
		}

		// A read, parse or parser setup failure in either stream clears the map and the properties
		// entirely, so the result holds no fixers at all rather than a partial set.
		return ret;
	}

	private static void clearData(Properties props,
			Map<String, Class<StructureFixer>> ret) {
		ret.clear();
		props.clear();
	}

	private static InputStream getExternalStream() {
		try {
			return new FileInputStream(DotfileUtil
					.getDotFile(FIXERFACTORYCONFIG_XML));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	private static class FixerFactoryHandler extends DefaultHandler {
		private Map<String, Class<StructureFixer>> map;
		private Properties properties;
		/**
		 * True for the dotfile, whose bundles are opened through DotfileUtil instead of the
		 * classpath and whose failing bundle keeps the properties already loaded.
		 */
		private boolean isExternal = false;

		public FixerFactoryHandler(Map<String, Class<StructureFixer>> m,
				Properties p) {
			map = m;
			properties = p;
		}

		public FixerFactoryHandler(Map<String, Class<StructureFixer>> m,
				Properties p, boolean b) {
			this(m, p);
			isExternal = b;
		}

		@SuppressWarnings("unchecked")
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// A bundle element's base attribute names a properties file loaded into the shared
			// Properties, so keys from a later bundle override earlier ones.
			if ("bundle".equals(qName)) {
				InputStream in = null;
				try {
					String s = attributes.getValue("base");
					if (isExternal) {
						in = DotfileUtil.open(s);
					} else {
						in = getClass().getResourceAsStream(s);
					}
					properties.load(in);
				} catch (IOException x) {
					// A failing bundled properties file clears all properties, while a failing
					// external one leaves them as loaded.
					if (!isExternal)
						properties.clear();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			} else if ("fixer".equals(qName)) {
				try {
					// A class name that cannot be found is skipped without error, so its id gets
					// no fixer.
					map.put(attributes.getValue("id"), (Class<StructureFixer>) Class
							.forName(attributes.getValue("class")));
				} catch (ClassNotFoundException e) {
				}
			}
		}
	}
}
