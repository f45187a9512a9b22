package beldetia.naming;

import beldetia.struc.Molecule;

/**
 * Converts a name (systematic, traditional, CAS number, dictionary entry...) to a structure.
 * Converters are registered in NameConverters and tried in order of priority.
 */
public interface NameConverter {

    /**
     * @param name the name to convert
     * @return the structure, or null if this converter does not handle the name
     * @throws NameFormatException if the name is of this converter's kind but cannot be converted
     */
    Molecule convert(String name) throws NameFormatException;

    /**
     * In prefix (data mining) mode a converter also reports how much of a name it could read.
     *
     * @return false if the converter does not support the mode
     */
    boolean setPrefixMode(boolean prefix);
}
