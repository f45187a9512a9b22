/*
 * NameConverter for systematic names. It lexes the name, parses the tokens into a structure, and
 * round-trips the molecule through CXSMILES, rejecting results with valence errors. It returns
 * null for blacklisted words or when the generated CXSMILES cannot be re-imported, which lets the
 * caller try other converters. prefixMode, set through setPrefixMode, is passed to the lexer.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.lex.NameLexer;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class SystematicNameConverter implements NameConverter {
    private boolean prefixMode;

    public SystematicNameConverter() {
    }

    public Molecule convert(String name) throws NameFormatException {
        if (blackListed(name)) {
            return null;
        } else {
            // Lexer failures are not caught here, so they propagate as thrown by NameLexer.
            ArrayList tokens = NameLexer.parse(name, prefixMode);

            Molecule molecule;
            try {
                Structure structure = IUPACParserCore.parseTokens(tokens);
                molecule = structure.getMolecule();
            } catch (RuntimeException e) {
                // In data-mining mode, the whole name goes into a NamePrefixException, which
                // mostInformativeFailure ranks above plain format errors.
                if (IUPACNameReader.dataMining) {
                    throw new NamePrefixException(name);
                }

                throw new NameFormatException(e);
            }

            // The round trip through CXSMILES yields a freshly imported molecule rather than the
            // parser's own object.
            String smiles = molecule.toFormat("cxsmiles");

            Molecule mol;
            try {
                mol = MolImporter.importMol(smiles, "cxsmiles");
            } catch (MolFormatException e) {
                return null;
            }

            // A valence error is a hard failure, not a null, so the caller records it as this
            // converter's exception.
            if (mol.hasValenceError()) {
                throw new NameFormatException("Valence error");
            } else {
                return mol;
            }
        }
    }

    /**
     * Always reports success, so only other converters can make setDataMiningMode return false.
     */
    public boolean setPrefixMode(boolean prefix) {
        prefixMode = prefix;
        return true;
    }

    /**
     * Lowercased first, so the checks ignore case. Any name ending in " but" is rejected, along
     * with the four listed words.
     */
    private static boolean blackListed(String name) {
        name = name.toLowerCase();
        if (name.endsWith(" but")) {
            return true;
        } else {
            return name.equals("tell") || name.equals("formal") || name.equals("germ") || name.equals("voltage");
        }
    }
}
