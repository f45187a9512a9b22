/*
 * SAX handler that turns checker definition elements into configuration items and appends them to
 * a list owned by the caller. A "bundle" element loads a properties file whose "<id>.name",
 * ".description", ".help" and ".icon" keys give each checker its texts. A "checker" element
 * creates an item whose class is chosen by its id. Keys are read when each checker element starts,
 * so only bundles that come before a checker in the document affect it; otherwise the fallback
 * texts are used.
 */
package beldetia.marvin.sketch.swing.modules.checker.provider;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AbbreviatedGroupCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AtomTypeCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.BondLengthCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.DefaultCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.ExplicitHydrogenCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.RingStrainErrorCheckerItem;
import beldetia.util.DotfileUtil;

import java.net.URL;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class XMLBasedCheckerItemProviderSAXHandler extends DefaultHandler {
	protected List<CheckerConfigurationItem> list;
	/**
	 * One Properties object per handler collects every bundle of a document, and a later bundle
	 * overwrites equal keys. A new handler is made per parse, so the external file does not see
	 * the default file's keys.
	 */
	protected final Properties itemProperties;
	/**
	 * Selects where bundle paths are opened: through DotfileUtil when true, from the classpath
	 * when false.
	 */
	protected final boolean isExternal;

	public XMLBasedCheckerItemProviderSAXHandler(final List<CheckerConfigurationItem> list) {
		this(list, false);
	}
	
	public XMLBasedCheckerItemProviderSAXHandler(final List<CheckerConfigurationItem> list, final boolean isExternal) {
		this.list = null;
		this.itemProperties = new Properties();
		this.list = list;
		this.isExternal = isExternal;
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		if ("checker".equalsIgnoreCase(qName)) {
			final String id = attributes.getValue("id");
			final String className = attributes.getValue("class");
			final String editorClassName = attributes.getValue("editor-class");
			// Checker elements without an id or class attribute are skipped without notice.
			if (id != null && className != null) {
				final String name = this.itemProperties.getProperty(id + ".name", "Unnamed");
				final String description = this.itemProperties.getProperty(id + ".description", "No Description");
				final String help = this.itemProperties.getProperty(id + ".help", "No Help");
				// An empty icon path means no icon, and a path that resolves to no resource also
				// leaves the icon null.
				final String iconPath = this.itemProperties.getProperty(id + ".icon", "");
				ImageIcon icon = null;
				if (!"".equals(iconPath)) {
					// Class.getResource resolves a relative path against this class's package; a
					// path starting with "/" is resolved from the classpath root.
					final URL resource = this.getClass().getResource(iconPath);
					if (resource != null) {
						icon = new ImageIcon(resource);
					}
				}
				// Ids are compared ignoring case, and each known id selects a subclass whose
				// constructor is given no id, while any other id goes to DefaultCheckerItem with
				// the id passed through.
				if ("AbbreviatedGroupChecker".equalsIgnoreCase(id)) {
					this.list.add(new AbbreviatedGroupCheckerItem(name, description, help, icon, className, editorClassName));
				}
				else if ("AromaticityErrorChecker".equalsIgnoreCase(id)) {
					this.list.add(new AromaticityErrorCheckerItem(name, description, help, icon, className, editorClassName));
				}
				else if ("AtomTypeChecker".equalsIgnoreCase(id)) {
					this.list.add(new AtomTypeCheckerItem(name, description, help, icon, className, editorClassName));
				}
				else if ("BondLengthChecker".equalsIgnoreCase(id)) {
					this.list.add(new BondLengthCheckerItem(name, description, help, icon, className, editorClassName));
				}
				else if ("ExplicitHydrogenChecker".equalsIgnoreCase(id)) {
					this.list.add(new ExplicitHydrogenCheckerItem(name, description, help, icon, className, editorClassName));
				}
				else if ("RingStrainErrorChecker".equalsIgnoreCase(id)) {
					this.list.add(new RingStrainErrorCheckerItem(name, description, help, icon, className, editorClassName));
				}
				// these ids are read as RingStrainErrorChecker
				else if ("SmallRingErrorChecker".equalsIgnoreCase(id) || "DoubleBondStereoErrorChecker".equalsIgnoreCase(id)) {
					// Texts still come from the original id's keys: for "SmallRingErrorChecker"
					// the name is read from "SmallRingErrorChecker.name", while
					// "RingStrainErrorChecker" is passed as the first argument.
					this.list.add(new RingStrainErrorCheckerItem("RingStrainErrorChecker", name, description, help, icon, className, editorClassName));
				}
				else {
					this.list.add(new DefaultCheckerItem(id, name, description, help, icon, className, editorClassName));
				}
			}
		}
		else if ("bundle".equalsIgnoreCase(qName)) {
			final String propertiesPath = attributes.getValue("base");
			try {
				// A missing classpath bundle gives a null stream, which Properties.load rejects.
				// That error, like any other here, becomes a SAXException that ends the parse, and
				// the provider then clears all items.
				this.itemProperties.load(
					this.isExternal? DotfileUtil.open(propertiesPath) : XMLBasedCheckerItemProviderSAXHandler.class.getResourceAsStream(propertiesPath)
				);
			} catch (Exception e) {
				throw new SAXException("Could not read bundle", e);
			}
		}
	}
}
