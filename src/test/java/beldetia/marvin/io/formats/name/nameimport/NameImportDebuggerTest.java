/*
 * Runs the name-import debugger on one name with standard output captured in a UTF-8 buffer, and
 * checks that the printout names the token classes, holds the SMILES CC(C)O and the word
 * REVOLUTION, and has no "!=" in it.
 */
package beldetia.marvin.io.formats.name.nameimport;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;

import org.junit.Test;

public class NameImportDebuggerTest {

    @Test
    public void printsTokensAndBothParses() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            NameImportDebugger.main(new String[] {"propan-2-ol"});
        } finally {
            System.setOut(out);
            IUPACParserCore.debug = false;
        }
        String s = buf.toString("UTF-8");
        assertTrue(s, s.contains("LocantList"));
        assertTrue(s, s.contains("StructureToken"));
        assertTrue(s, s.contains("REVOLUTION"));
        assertTrue(s, s.contains("CC(C)O"));
        assertTrue(s, !s.contains("!="));
    }
}
