package beldetia.marvin.io.formats.cml;

/**
 * Marks the classes that read or write the Marvin document (MRV) format, the CML extension
 * whose element and attribute names ("MDocument", "MChemicalStruct", "mrvMap", "mrvAlias" ...)
 * are reserved by it.
 */
interface MrvReservedWords {
}
