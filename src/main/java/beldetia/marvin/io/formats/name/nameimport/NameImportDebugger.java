/*
 * Command-line tool that shows how one name is lexed and parsed. It standardizes the name, prints
 * the token tree, then parses it twice, with IUPACParserCore.revolution off and then on. Each
 * result is printed as CXSMILES, and a difference between the two runs is flagged. The parser's
 * static debug and revolution flags are set just before each parse, since they are global.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.NameLexer;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class NameImportDebugger {
    public static void main(String[] args) throws MolFormatException {
        String str = "3-Phenyl-5-ureido-1,2,4-oxadiazole";
        // Exactly one argument replaces the built-in name; any other argument count keeps it.
        if (args.length == 1) {
            str = args[0];
        }

        System.out.println("Name: " + str);
        System.out.println();
        IUPACParserCore.revolution = false;
        ArrayList tokens = null;

        try {
            // Uses the HTML-decoding form of Standardize.get, since the raw argument has not been
            // decoded yet.
            str = Standardize.get(str);
            // Lexes with prefix mode set to true.
            tokens = NameLexer.parse(str, true);
            printTokens(tokens);
        } catch (NameFormatException e) {
            e.printStackTrace(System.out);
        }

        // tokens stays null only if lexing threw, in which case both parses are skipped.
        if (tokens != null) {
            String smiles1 = null;

            try {
                IUPACParserCore.debug = true;
                IUPACParserCore.revolution = false;
                Structure structure = IUPACParserCore.parseTokens(tokens);
                smiles1 = displayMolecule(structure.getMolecule());
                System.out.println(smiles1);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }

            try {
                IUPACParserCore.revolution = true;
                // The name is lexed again instead of reusing the first token list for the second
                // parse.
                ArrayList tokens2 = NameLexer.parse(str, true);
                System.out.println("\nREVOLUTION");
                Structure structure = IUPACParserCore.parseTokens(tokens2);
                System.out.println();
                String smiles2 = displayMolecule(structure.getMolecule());
                System.out.println(smiles2);
                // If the first parse failed, smiles1 is null, so this prints "null !=".
                if (!smiles2.equals(smiles1)) {
                    System.out.println(smiles1 + " !=");
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

    }

    private static String displayMolecule(Molecule mol) {
        String smiles = mol.toFormat("cxsmiles");
        if (mol.hasValenceError()) {
            smiles = smiles + " [valence error]";
        }

        return smiles;
    }

    private static void printTokens(ArrayList<Token> tokens) {
        printTokens(tokens, 0);
        System.out.println();
    }

    /**
     * Recurses into each BracketToken's inner tokens, indenting them one tab per nesting level.
     */
    private static void printTokens(ArrayList<Token> tokens, int level) {
        for (int i = 0; i < tokens.size(); ++i) {
            for (int j = 0; j < level; ++j) {
                System.out.print('\t');
            }

            Token token = (Token) tokens.get(i);
            String[] info = getTokenInfo(token);

            for (int j = 0; j < info.length; ++j) {
                System.out.print(info[j] + "\t");
                // An extra tab after short fields keeps the columns roughly aligned.
                if (info[j].length() < 8) {
                    System.out.print("\t");
                }
            }

            System.out.println();
            if (token instanceof BracketToken) {
                printTokens(((BracketToken) token).getInside(), level + 1);
            }
        }

    }

    /**
     * Fields in order: token name, token class name with everything up to the last dot removed,
     * token value, and its type as text.
     */
    private static String[] getTokenInfo(Token token) {
        String[] info = new String[4];
        info[0] = token.getName();
        info[1] = token.getClass().toString();
        int lastDot = info[1].lastIndexOf(46);
        info[1] = info[1].substring(lastDot + 1);
        info[2] = token.getValue();
        info[3] = token.getTypeInString();
        return info;
    }
}
