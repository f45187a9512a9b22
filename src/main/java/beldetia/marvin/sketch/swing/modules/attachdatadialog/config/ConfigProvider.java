/*
 * Holds the contexts offered by the attach-data dialog, each with its list of data names. The list
 * is filled once at construction, either by parsing an XML file located through DotfileUtil or
 * from a built-in set. Parsing runs through the inner SAX handler, which appends each finished
 * context element to the shared contextList. If the file cannot be opened or parsed, or yields no
 * contexts, the built-in set is added. The lookup methods scan the list in insertion order and
 * return the first match, or null.
 */
package beldetia.marvin.sketch.swing.modules.attachdatadialog.config;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigProvider {

    private List<Context> contextList;

    public ConfigProvider() {
        this(null);
    }

    /**
     * init must run first so contextList exists before either loader appends to it.
     */
    public ConfigProvider(String prefCfgFile) {

        init();
        if (prefCfgFile != null) {
            loadConfig(prefCfgFile);
        } else {
            loadDefaultConfig();
        }

    }

    /**
     * A context built from a name alone has its display name equal to that name, so XML contexts
     * without a displayName attribute are listed under their name attribute.
     */
    public List<String> getContextNames() {

        List<String> list = new ArrayList<String>();
        for (Context context : contextList) {
            list.add(context.getDisplayName());
        }
        return list;

    }

    public Context getContext(String name) {

        Context context = null;
        for (Context actualContext : contextList) {

            if (actualContext.getName().equals(name)) {
                context = actualContext;
                break;
            }

        }
        return context;

    }

    /**
     * With the built-in set this returns the last entry, shown as "Group (Selection)". Otherwise
     * the first context is used, and null is returned only when the list is empty.
     */
    public Context getDefaultContext() {

        Context c = getContext("Group");
        if (c == null && !contextList.isEmpty())
            c = contextList.get(0);
        return c;

    }

    public Context getContextByDisplayName(String displayName) {

        Context context = null;
        for (Context actualContext : contextList) {

            if (actualContext.getDisplayName().equals(displayName)) {
                context = actualContext;
                break;
            }
        }
        return context;

    }

    /**
     * Matches on data-name text, not on the context. Every context built with a null list starts
     * with an empty Name, so "" resolves to the first context. With the built-in set, "[DUP]"
     * resolves to Atom because every context holds it.
     */
    public Context getContextByFieldName(String fieldName) {

        Context context = null;
        for (Context actualContext : contextList) {

            if (actualContext.getDataNames().contains(fieldName)) {
                context = actualContext;
                break;
            }
        }
        return context;

    }

    private void loadConfig(String prefCfgFile) {

        File file = DotfileUtil.getDotFile(prefCfgFile);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (IOException ex) {}
        // An unopenable file leaves fis null, and the built-in contexts are used without
        // attempting a parse.
        if (fis == null) {
            loadDefaultConfig();
            return;
        }

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // External entities and DTDs are not loaded; parsers without these features are used as they are
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception ex) {}
        try {

            SAXParser sp = spf.newSAXParser();

            ConfigXMLHandler cfgXMLHandler = new ConfigXMLHandler();
            // contextList is filled from the handler's endElement callbacks as parsing proceeds.
            sp.parse(fis, cfgXMLHandler);

        } catch (ParserConfigurationException ex) {
            // The built-in contexts are appended after any contexts already parsed before the
            // error.
            ex.printStackTrace();
            loadDefaultConfig();
        } catch (SAXException ex) {
            ex.printStackTrace();
            loadDefaultConfig();
        } catch (IOException ex) {
            ex.printStackTrace();
            loadDefaultConfig();
        }

        // Covers a well-formed file with no context elements. After a caught exception the list is
        // already non-empty, so the defaults are not added a second time.
        if (contextList.isEmpty()) {
            loadDefaultConfig();
        }

    }

    /**
     * Adds six contexts in the order Atom, Bond, Single Bond, Double Bond, Fragment, Group. Each
     * one already starts with the empty Name from the Context constructor. For example, Fragment
     * ends up as "", COEFF, Stoichiometry, [DUP], REAGENT, and Atom as "", [DUP].
     */
    private void loadDefaultConfig() {

        Context c_group = new Context("Group");
        c_group.setDisplayName("Group (Selection)");
        Context c_frag = new Context("Fragment");

        c_frag.addDataName(new Name("COEFF"));
        c_frag.addDataName(new Name("Stoichiometry"));
        c_frag.addDataName(new Name("[DUP]"));
        c_frag.addDataName(new Name("REAGENT"));

        Context c_atom = new Context("Atom");
        Context c_bond = new Context("Bond");
        Context c_bond_s = new Context("Single Bond");
        Context c_bond_d = new Context("Double Bond");

        contextList.add(c_atom);
        contextList.add(c_bond);
        contextList.add(c_bond_s);
        contextList.add(c_bond_d);
        contextList.add(c_frag);
        contextList.add(c_group);

        // Fragment already has [DUP], every other context gets it here
        for (Context context : contextList) {
            if (!context.getName().equals("Fragment")) {
                context.addDataName(new Name("[DUP]"));
            }
        }

    }

    private void init() {

        contextList = new ArrayList<Context>();

    }

    /**
     * The class is non-static so it can append to the outer contextList. Its fields hold the
     * context and data name currently open, plus two flags that route text to a value or a unit.
     * It expects each dataname element to be nested inside a context element.
     */
    private class ConfigXMLHandler extends DefaultHandler {

        Context actualContext;
        Name actualName;
        boolean readingValue;
        boolean readingUnit;

        public void startElement(String uri, String localName, String qName, Attributes attrs) {

            if (qName.equals("context")) {

                actualContext = new Context(attrs.getValue("name"));
                String displayName = null;
                if ((displayName = attrs.getValue("displayName")) != null) {
                    actualContext.setDisplayName(displayName);
                }
                String nameFieldEditable = null;
                if ((nameFieldEditable = attrs.getValue("nameFieldEditable")) != null) {
                    // false removes the leading empty data name that the Context constructor
                    // added. true keeps it.
                    actualContext.setNameFieldEditable(Boolean.parseBoolean(nameFieldEditable));
                }

            } else if (qName.equals("dataname")) {

                // A new Name starts with one empty value and one empty unit.
                // valueFieldEditable="false" removes that empty value, so the listed values follow
                // it.
                actualName = new Name(attrs.getValue("textRepresentation"));
                String defaultTag = null;
                if ((defaultTag = attrs.getValue("defaultTag")) != null) {
                    actualName.setDefaultTag(defaultTag);
                }
                String multipleSelect = null;
                if ((multipleSelect = attrs.getValue("multipleValuesEnabled")) != null) {
                    actualName.setMultipleSelect(Boolean.parseBoolean(multipleSelect));
                }
                String valueFieldEditable = null;
                if ((valueFieldEditable = attrs.getValue("valueFieldEditable")) != null) {
                    actualName.setValueFieldEditable(Boolean.parseBoolean(valueFieldEditable));
                }

            } else if (qName.equals("value")) {

                readingValue = true;

            } else if (qName.equals("unit")) {

                readingUnit = true;

            }
        }

        /**
         * Each call's chunk is added as its own value or unit entry, exactly as received. Text
         * outside value and unit elements is ignored because both flags are false there.
         */
        public void characters(char[] ch, int start, int length) {

            if (readingValue) {
                String value = readContent(ch, start, length);
                actualName.addValue(value);
            } else if (readingUnit) {
                String unit = readContent(ch, start, length);
                actualName.addUnit(unit);
            }

        }

        public void endElement(String uri, String localName, String qName) {

            if (qName.equals("context")) {

                // A context is added to contextList only when its closing tag is seen.
                contextList.add(actualContext);
                actualContext = null;

            } else if (qName.equals("dataname")) {

                // The data name is attached to its enclosing context once the dataname element
                // closes.
                actualContext.addDataName(actualName);
                actualName = null;

            } else if (qName.equals("value")) {

                readingValue = false;

            } else if (qName.equals("unit")) {

                readingUnit = false;

            }

        }

        /**
         * Copies the given slice of the SAX buffer into a new String, since a SAX parser may reuse
         * ch after the callback returns.
         */
        private String readContent(char[] ch, int start, int length) {

            char[] value = new char[length];
            for (int i = 0; i < value.length; i++) {
                value[i] = ch[start + i];
            }
            String valueStr = new String(value);
            return valueStr;

        }

    }

}
