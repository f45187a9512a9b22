package beldetia.marvin.io.formats.cdx;

/**
 * Constants of the CDX format: the character set codes of the font table and the matching
 * Java charset names.
 */
interface CDXConstants {

    /** Character set codes of the CDX font table. */
    int[] charsetCodes = {
        0, 37, 437, 500, 708, 720, 737, 775, 850, 852, 855, 857, 860, 861, 862, 863, 864, 865,
        866, 869, 874, 875, 932, 936, 949, 950, 1200, 1250, 1251, 1252, 1253, 1254, 1255, 1256,
        1257, 1258, 1361, 10000, 10001, 10006, 10007, 10029, 10079, 10081
    };

    /** The Java charset names of {@link #charsetCodes}; null where the charset is unknown. */
    String[] charsetNames = {
        null, "Cp037", "Cp437", "Cp500", "ISO-8859-6", "Cp720", "Cp737", "Cp775", "Cp850",
        "Cp852", "Cp855", "Cp857", "Cp860", "Cp861", "Cp862", "Cp863", "Cp864", "Cp865",
        "Cp866", "Cp869", "x-IBM874", "Cp875", "MS932", "GBK", "MS949", "Big5", "UTF-16LE",
        "windows-1250", "windows-1251", "windows-1252", "windows-1253", "windows-1254",
        "windows-1255", "windows-1256", "windows-1257", "windows-1258", "x-Johab",
        "MacRoman", "x-mac-japanese", "MacGreek", "MacCyrillic", "MacCentralEurope",
        "MacIceland", "MacTurkish"
    };
}
