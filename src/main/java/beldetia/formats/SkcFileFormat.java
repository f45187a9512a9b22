/*
 * Declares the SKC format descriptor: its name, extension, MIME type, reader, import and export
 * class names, and its recognizer entry.
 */
package beldetia.formats;

public class SkcFileFormat {
	 
    public static final MFileFormat SKC = new MFileFormat(
    	"SKC File Format", 
	    "skc", 
	    "chemical/x-mdl-isis",
	    "skc",
		"beldetia.marvin.io.formats.skc.SkcRecordReader",
		"beldetia.marvin.io.formats.skc.SkcImport",
		"beldetia.marvin.io.formats.skc.SkcExport",
        "beldetia.formats.recognizer.SKCRecognizer 10", 7267L);
}
