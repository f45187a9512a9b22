/*
 * Reads a checker configuration document into a list of configured items. Each element other than
 * "checkers" names a checker. The provider supplies an item for that name, initializeItem copies
 * the element's attributes onto it, and the item is appended. One handler is created lazily and
 * reused. The list is cleared at each document start, so every call to readConfiguration returns
 * the same list object, refilled. Errors are printed, not thrown.
 */
package beldetia.marvin.sketch.swing.modules.checker.reader;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.provider.CheckerItemProvider;
import beldetia.marvin.sketch.swing.checker.reader.CheckerConfigurationReader;
import beldetia.marvin.sketch.swing.modules.checker.items.AbbreviatedGroupCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AtomTypeCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.BondLengthCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.ExplicitHydrogenCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.RingStrainErrorCheckerItem;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLBasedCheckerConfigurationReader implements CheckerConfigurationReader {

	private final CheckerItemProvider provider;
	/**
	 * The same list object is returned by every readConfiguration call, so a caller holding an
	 * earlier result sees it cleared and refilled by the next read.
	 */
	protected List<CheckerConfigurationItem> list;

	protected DefaultHandler handler;

	public XMLBasedCheckerConfigurationReader(final CheckerItemProvider provider) {
		this.list = new ArrayList<CheckerConfigurationItem>();
		this.handler = null;
		this.provider = provider;
	}

	protected DefaultHandler getHandler() {
		if (this.handler == null) {
			this.handler = new DefaultHandler() {
				@Override
				public void startDocument() throws SAXException {
					// Clearing here rather than in readConfiguration means a parser that fails
					// before the document starts leaves the previous contents in place.
					XMLBasedCheckerConfigurationReader.this.list.clear();
				}

				@Override
				public void startElement(final String uri, final String localName, String qName, final Attributes attributes) throws SAXException {
					// Only the root name "checkers" is skipped; every other element, at any depth,
					// is taken as a checker name.
					if (!"checkers".equalsIgnoreCase(qName)) {
						// these element names are read as RingStrainErrorChecker
						if ("SmallRingErrorChecker".equalsIgnoreCase(qName) || "DoubleBondStereoErrorChecker".equalsIgnoreCase(qName)) {
							qName = "RingStrainErrorChecker";
						}

						// A name the provider does not know yields null, which is reported on
						// stderr and skipped, so one unknown element does not stop the rest.
						final CheckerConfigurationItem item = XMLBasedCheckerConfigurationReader.this.provider.getConfigurationItem(qName);
						if (item != null) {
							initializeItem(item, attributes);
							XMLBasedCheckerConfigurationReader.this.list.add(item);
						}
						else {
							System.err.println("Can not create item " + qName);
						}
					}
				}
			};
		}
		return this.handler;
	}

	@Override
	public List<CheckerConfigurationItem> readConfiguration(final InputStream configuration) {
		final SAXParserFactory spf = SAXParserFactory.newInstance();
		// Without the XSD, or when it fails to load, the document is still parsed, only without
		// validation.
		final URL resource = this.getClass().getResource("/beldetia/checkers/runner/configuration/reader/resource/checkerconfiguration.xsd");
		if (resource != null) {
			final SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			try {
				final Schema s = sf.newSchema(resource);
				spf.setSchema(s);
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
		else {
			System.err.print("XSD Schema not found at /beldetia/checkers/runner/configuration/reader/resource/checkerconfiguration.xsd");
		}
		try {
			// external entities are not resolved
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Any parse error is printed and swallowed, and the list then holds only the items
			// added before the failure.
			spf.newSAXParser().parse(configuration, this.getHandler());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return this.list;
	}

	/**
	 * Sets options by the item's runtime type, and items of any other type are left unchanged.
	 * Boolean.parseBoolean is true only for "true" in any case, so a missing attribute or a value
	 * such as "yes" reads as false.
	 */
	protected static final void initializeItem(final CheckerConfigurationItem item, final Attributes attributes) {
		if (item instanceof AbbreviatedGroupCheckerItem) {
			final String contracted = attributes.getValue("contracted");
			final String expanded = attributes.getValue("expanded");
			((AbbreviatedGroupCheckerItem)item).setContracted(Boolean.parseBoolean(contracted));
			((AbbreviatedGroupCheckerItem)item).setExpanded(Boolean.parseBoolean(expanded));
		}
		else if (item instanceof AromaticityErrorCheckerItem) {
			final String type = attributes.getValue("type");
			// The value is uppercased before Enum.valueOf. A value matching no constant throws
			// IllegalArgumentException, which ends the parse and is printed in readConfiguration.
			if (type != null) {
				((AromaticityErrorCheckerItem)item).setType(AromaticityErrorCheckerItem.AromaticityOption.valueOf(type.toUpperCase()));
			}
		}
		else if (item instanceof AtomTypeCheckerItem) {
			final String types = attributes.getValue("types");
			// An absent types attribute sets an empty string rather than leaving the previous
			// value.
			if (types == null) {
				((AtomTypeCheckerItem)item).setTypes("");
			}
			else {
				((AtomTypeCheckerItem)item).setTypes(types);
			}
		}
		else if (item instanceof BondLengthCheckerItem) {
			// Unlike the other flags, short and long default to true when absent: no attributes
			// gives setShort(true) and setLong(true), while short="no" gives false.
			String _short = attributes.getValue("short");
			if (_short == null) {
				_short = "true";
			}
			String _long = attributes.getValue("long");
			if (_long == null) {
				_long = "true";
			}
			((BondLengthCheckerItem)item).setShort(Boolean.parseBoolean(_short));
			((BondLengthCheckerItem)item).setLong(Boolean.parseBoolean(_long));
		}
		else if (item instanceof ExplicitHydrogenCheckerItem) {
			// Each of the six flags is false unless its attribute is "true" ignoring case.
			final String lonely = attributes.getValue("lonely");
			final String charged = attributes.getValue("charged");
			final String mapped = attributes.getValue("mapped");
			final String isotopic = attributes.getValue("isotopic");
			final String radical = attributes.getValue("radical");
			final String wedged = attributes.getValue("wedged");
			((ExplicitHydrogenCheckerItem)item).setLonely(Boolean.parseBoolean(lonely));
			((ExplicitHydrogenCheckerItem)item).setCharged(Boolean.parseBoolean(charged));
			((ExplicitHydrogenCheckerItem)item).setMapped(Boolean.parseBoolean(mapped));
			((ExplicitHydrogenCheckerItem)item).setIsotopic(Boolean.parseBoolean(isotopic));
			((ExplicitHydrogenCheckerItem)item).setRadical(Boolean.parseBoolean(radical));
			((ExplicitHydrogenCheckerItem)item).setWedged(Boolean.parseBoolean(wedged));
		}
		else if (item instanceof RingStrainErrorCheckerItem) {
			// All three flags read false when their attributes are absent.
			final String transDoubleBond = attributes.getValue("transDoubleBond");
			final String cumulatedDoubleBond = attributes.getValue("cumulatedDoubleBond");
			final String tripleBond = attributes.getValue("tripleBond");
			((RingStrainErrorCheckerItem)item).setTransDoubleBond(Boolean.parseBoolean(transDoubleBond));
			((RingStrainErrorCheckerItem)item).setCumulatedDoubleBond(Boolean.parseBoolean(cumulatedDoubleBond));
			((RingStrainErrorCheckerItem)item).setTripleBond(Boolean.parseBoolean(tripleBond));
		}
	}
}
