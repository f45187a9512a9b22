package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MFont;

import java.awt.Font;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Creates properties: from Java objects, from a property type name and its string form
 * (as written by {@link MProp#getPropType()} and {@link MProp#convertToString(String, int)}),
 * or from an XSD data type and its string form.
 */
public class MPropFactory {

    private static final String[] PROP_PACKAGES = {
        "beldetia.struc.prop.", "beldetia.marvin.modules.mprop."
    };

    private MPropFactory() {
    }

    /**
     * Wraps a Java object in a property: MProp objects are returned as they are; Integer,
     * Double (and other numbers), Boolean, String, double[], Molecule, Font, MFont, List and
     * Map objects are converted; any other object is held as it is.
     * @throws IllegalArgumentException for null
     */
    public static MProp getMProp(Object o) {
        if (o instanceof MProp) {
            return (MProp) o;
        } else if (o instanceof String) {
            return new MStringProp((String) o);
        } else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return new MIntegerProp(((Number) o).intValue());
        } else if (o instanceof Number) {
            return new MDoubleProp(((Number) o).doubleValue());
        } else if (o instanceof Boolean) {
            return new MBooleanProp(((Boolean) o).booleanValue());
        } else if (o instanceof double[]) {
            return new MDoubleArrayProp((double[]) o);
        } else if (o instanceof Molecule) {
            return new MMoleculeProp((Molecule) o);
        } else if (o instanceof Font) {
            return new MFontProp((Font) o);
        } else if (o instanceof MFont) {
            return new MFontProp((MFont) o);
        } else if (o instanceof List) {
            MListProp l = new MListProp();
            for (Iterator it = ((List) o).iterator(); it.hasNext();) {
                Object e = it.next();
                l.add(e != null ? getMProp(e) : null);
            }
            return l;
        } else if (o instanceof Map) {
            MHashProp h = new MHashProp();
            for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                Object v = e.getValue();
                h.put(String.valueOf(e.getKey()), v != null ? getMProp(v) : null);
            }
            return h;
        }
        if (o == null) {
            throw new IllegalArgumentException("Cannot create property from null");
        }
        return new ObjectProp(o);
    }

    /** Any other Java object (like a fingerprint kept with a molecule), held as it is. */
    private static class ObjectProp extends MProp {
        private final Object value;

        ObjectProp(Object value) {
            this.value = value;
        }

        public String convertToString(String format, int flags) {
            return String.valueOf(value);
        }

        public Object getPropValue() {
            return value;
        }

        public String getPropType() {
            return value.getClass().getName();
        }

        public String getPropXSDType() {
            return "string";
        }

        public MProp cloneProp() {
            return new ObjectProp(value);
        }
    }

    /**
     * Creates a property from its type name and string form.
     * @param type the property type name, as returned by {@link MProp#getPropType()}
     * @param value the string form
     * @throws MolFormatException if the type is unknown or the value cannot be parsed
     */
    public static MProp createScalar(String type, String value) throws MolFormatException {
        return createScalar(type, value, null);
    }

    /**
     * Creates a property from its type name and string form; a property class that reads long
     * data may report its progress to the monitor.
     */
    public static MProp createScalar(String type, String value, MProgressMonitor pmon)
        throws MolFormatException {
        if (type.equals("string")) {
            return new MStringProp(value);
        } else if (type.equals("int") || type.equals("integer")) {
            return new MIntegerProp(value);
        } else if (type.equals("double")) {
            return new MDoubleProp(value);
        } else if (type.equals("boolean")) {
            return new MBooleanProp(value);
        } else if (type.equals("mfont")) {
            return new MFontProp(value);
        } else if (type.equals("MHCoords3D")) {
            return new MHCoords3DProp(value);
        } else if (type.equals("Molecule")) {
            return new MMoleculeStringProp(value);
        }
        return createByClassName(type, value, pmon);
    }

    /**
     * Looks up the class M&lt;type&gt;Prop, or else &lt;type&gt;, among the property packages
     * and creates it with its
     * (String, MProgressMonitor) or (String) constructor.
     */
    private static MProp createByClassName(String type, String value, MProgressMonitor pmon)
        throws MolFormatException {
        for (int i = 0; i < PROP_PACKAGES.length; ++i) {
            Class<?> c;
            try {
                c = Class.forName(PROP_PACKAGES[i] + "M" + type + "Prop");
            } catch (ClassNotFoundException e) {
                try {
                    c = Class.forName(PROP_PACKAGES[i] + type);
                } catch (ClassNotFoundException e2) {
                    continue;
                }
            }
            if (!MProp.class.isAssignableFrom(c)) {
                continue;
            }
            try {
                try {
                    Constructor<?> k = c.getConstructor(String.class, MProgressMonitor.class);
                    return (MProp) k.newInstance(value, pmon);
                } catch (NoSuchMethodException e) {
                    Constructor<?> k = c.getConstructor(String.class);
                    return (MProp) k.newInstance(value);
                }
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable t = e.getTargetException();
                if (t instanceof MolFormatException) {
                    throw (MolFormatException) t;
                }
                throw new MolFormatException("Cannot create " + type + " property", t);
            } catch (Exception e) {
                throw new MolFormatException("Cannot create " + type + " property", e);
            }
        }
        throw new MolFormatException("Unknown property type \"" + type + "\"");
    }

    /**
     * Creates a property from an XSD data type and the string form of the value.
     * @throws MolFormatException if the type is not supported or the value cannot be parsed
     */
    public static MProp createScalarXSD(String xsdType, String value) throws MolFormatException {
        if (xsdType == null || xsdType.equals("string")) {
            return new MStringProp(value);
        } else if (xsdType.equals("int") || xsdType.equals("integer") || xsdType.equals("short")
                   || xsdType.equals("byte") || xsdType.equals("long")) {
            return new MIntegerProp(value);
        } else if (xsdType.equals("double") || xsdType.equals("float")
                   || xsdType.equals("decimal")) {
            return new MDoubleProp(value);
        } else if (xsdType.equals("boolean")) {
            return new MBooleanProp(value);
        }
        throw new MolFormatException("Unsupported property data type \"" + xsdType + "\"");
    }

    /**
     * Creates an array property from an XSD data type and the delimited values.
     * @param size the number of values, or -1 if all are read
     * @param delimiter the delimiter character, or -1 for whitespace
     * @throws MolFormatException if the type is not supported or a value cannot be parsed
     */
    public static MProp createArrayXSD(String xsdType, String data, int size, int delimiter)
        throws MolFormatException {
        if (xsdType.equals("double") || xsdType.equals("float") || xsdType.equals("decimal")) {
            return new MDoubleArrayProp(data, size, delimiter);
        }
        throw new MolFormatException("Unsupported array property data type \"" + xsdType + "\"");
    }
}
