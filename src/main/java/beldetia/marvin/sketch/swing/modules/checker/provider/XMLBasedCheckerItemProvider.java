/*
 * Builds a cache of checker configuration items keyed by id by SAX-parsing a classpath XML
 * resource and then an optional external file opened through DotfileUtil. Both parses append to
 * one shared list, and the cache is filled from that list on first use. getConfigurationItemList
 * returns a new list of the cached values. getConfigurationItem returns cloneItem() of the cached
 * entry, or null for an unknown id.
 */
package beldetia.marvin.sketch.swing.modules.checker.provider;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.provider.CheckerItemProvider;
import beldetia.util.DotfileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

public class XMLBasedCheckerItemProvider implements CheckerItemProvider {

	protected final String xmlPath;
	protected final String externalXMLPath;
	protected Map<String, CheckerConfigurationItem> map;

	public XMLBasedCheckerItemProvider(String xmlPath, String externalXMLPath) {
		this.map = null;
		this.xmlPath = xmlPath;
		this.externalXMLPath = externalXMLPath;
	}

	@Override
	public List<CheckerConfigurationItem> getConfigurationItemList() {
		return new ArrayList<>(this.getMap().values());
	}

	protected Map<String, CheckerConfigurationItem> getMap() {
		// The map is built once, on the first call, and kept even when parsing produced nothing,
		// so a failed load is not retried.
		if (this.map == null) {
			this.map = new HashMap<>();
			for (final CheckerConfigurationItem item : parseConfiguration(this.xmlPath, this.externalXMLPath)) {
				// On a duplicate id the item put later replaces the earlier one; since external
				// items are parsed after defaults, an external entry overrides a default entry
				// with the same id.
				this.map.put(item.getId(), item);
			}
		}
		return this.map;
	}

	protected static List<CheckerConfigurationItem> parseConfiguration(final String xmlPath, final String externalXMLPath) {
		final List<CheckerConfigurationItem> rval = new ArrayList<>();
		// When the resource at xmlPath is missing, nothing is parsed, not even the external file,
		// and the result is empty.
		final InputStream xmlStream_default = XMLBasedCheckerItemProvider.class.getResourceAsStream(xmlPath);
		InputStream xmlStream_external;
		try {
			// An IOException here only means there is no external file; the defaults are still
			// parsed.
			xmlStream_external = DotfileUtil.open(externalXMLPath);
		} catch (IOException e) {
			xmlStream_external = null;
		}
		if (xmlStream_default != null) {
			try {
				final SAXParserFactory factory = SAXParserFactory.newInstance();
				// external entities are not resolved
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Schema validation is switched on only when the XSD is found on the classpath;
				// otherwise documents are parsed unvalidated.
				final URL resource = XMLBasedCheckerItemProviderSAXHandler.class.getResource("/beldetia/checkers/resource/checkerconfig.xsd");
				if (resource != null) {
					final SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
					final Schema s = sf.newSchema(resource);
					factory.setSchema(s);
				}
				final SAXParser parser = factory.newSAXParser();
				parser.parse(xmlStream_default, new XMLBasedCheckerItemProviderSAXHandler(rval));
				if (xmlStream_external != null) {
					// The external handler is flagged so that its bundle paths are opened through
					// DotfileUtil instead of the classpath.
					parser.parse(xmlStream_external, new XMLBasedCheckerItemProviderSAXHandler(rval, true));
				}
			} catch (Exception e) {
				// Any failure in either parse discards every item, including defaults already
				// added, so the provider ends up empty rather than half-filled.
				rval.clear();
			}
		}
		return rval;
	}

	@Override
	public CheckerConfigurationItem getConfigurationItem(final String id) {
		final CheckerConfigurationItem rval = this.getMap().get(id);
		return (rval != null) ? rval.cloneItem() : null;
	}
}
