package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * Check if stereodata is ambiguous and try to set data to upper level if possible
 *
 */
public class StereoDataChecker implements Refactoring<Structure>{
	IUPACParserCore parser;

	public StereoDataChecker(IUPACParserCore parser) {
		super();
		this.parser = parser;
	}

	public boolean checkTree(Structure structure) {
		// Ignores the given structure and works on the parser's whole tree.
		return parser.addStereoDataToParents(true);
	}
}
