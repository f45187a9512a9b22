/*
 * Looks up options in command lines through CLQ. Each lookup takes a short name, a long name, a
 * property key, a token count that includes the option itself, and optionally a pattern the value
 * must match. Looked-up tokens are taken, and notUsed and positional lookups return what is left.
 * A later lookup may take more values of the same option, and missing values throw
 * ArgumentException. With bound Properties, a stored value serves as the default and a given value
 * is written back.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

public class CLQTest {

    /**
     * Builds a query with no properties bound.
     */
    private static CLQ clq(String... args) {
        return new CLQ(args, null);
    }

    @Test
    public void optionsAreFoundByEitherNameAndTakeTheirValues() throws Exception {
        CLQ q = clq("in.sdf", "-f", "smiles", "--tag=LOGP", "-g", "-c", "1", "2");
        // A count of 2 means the option plus one value; here -f is matched by its short name.
        assertEquals("smiles", q.lookup("-f", "--format", "", 2, false, false).getString());
        // --tag=LOGP is matched by its long name, and the text after = is the value.
        assertEquals("LOGP", q.lookup("-t", "--tag", "", 2, false, false).getString());
        // A count of 1 is a flag with no value, so the parameter has size 0.
        assertEquals(0, q.lookup("-g", "--ignore-error", "", 1, false, false).size());
        CLQ.Parameter c = q.lookup("-c", "--coords", "", 3, false, false);
        assertEquals(1, c.getInt(0));
        // The two values after -c are read by index, as an int and as a double.
        assertEquals(2.0, c.getDouble(1), 0);
        // An option that is absent gives null rather than an error.
        assertNull(q.lookup("-h", "--help", "", 1, false, false));
        // what no lookup took is left for the positional arguments
        assertEquals("in.sdf", q.notUsed());
        // Once in.sdf has been returned, no leftover token remains.
        assertNull(q.notUsed());
    }

    @Test
    public void positionalArgumentsSkipTheTakenOnes() throws Exception {
        CLQ q = clq("-o", "out.txt", "logp", "a.sdf");
        q.lookup("-o", "--output", "", 2, false, false);
        // Positional lookups skip the taken -o and out.txt, return the leftovers in order, and
        // then return null.
        assertEquals("logp", q.lookup(0, 1, "", false, false).name());
        assertEquals("a.sdf", q.lookup(0, 1, "", false, false).name());
        assertNull(q.lookup(0, 1, "", false, false));
    }

    @Test
    public void anOptionalValueIsTakenOnlyIfItMatches() throws Exception {
        CLQ q = clq("-l", "-t", "Evaluation");
        // The pattern [^-].* rejects -t because it starts with a dash, so -l takes no value and -t
        // is left for its own lookup.
        assertEquals(0, q.lookup("-l", "--list", "", 2, false, false, "[^-].*").size());
        assertEquals("Evaluation", q.lookup("-t", "--term", "", 2, false, false).getString());
        q = clq("--list", "valid");
        // Here valid matches the pattern and is taken as the value.
        assertEquals("valid", q.lookup("-l", "--list", "", 2, false, false, "[^-].*").getString());
    }

    @Test
    public void aLaterLookupTakesTheSameOptionWithMoreValues() throws Exception {
        // Diff and Compare look up "-i" with one value, then with two
        CLQ q = clq("-i", "a.sdf", "b.sdf");
        assertEquals("a.sdf", q.lookup("-i", "--input", "", 2, false, false).getString());
        // The second lookup takes -i with both files, even though a.sdf was taken by the first.
        CLQ.Parameter two = q.lookup("-i", "--input", "", 3, false, false);
        assertEquals("b.sdf", two.getString(1));
        assertNull(q.notUsed());
    }

    @Test
    public void missingValuesAreErrors() {
        // In each list, some option either lacks a value it needs or has a value it must not take,
        // so one of the three lookups has to throw.
        for (String[] args : new String[][] {{"-o"}, {"-o", "-x"}, {"--help=yes"}}) {
            CLQ q = clq(args);
            try {
                q.lookup("-x", "--x", "", 1, false, false);
                q.lookup("-o", "--output", "", 2, false, false);
                q.lookup("-h", "--help", "", 1, false, false);
                fail("no error for " + String.join(" ", args));
            } catch (ArgumentException e) {
                // expected
            }
        }
    }

    @Test
    public void boundPropertiesGiveDefaultsAndKeepGivenValues() throws Exception {
        Properties p = new Properties();
        p.setProperty("connection.login", "scott");
        CLQ q = new CLQ(new String[] {"-u", "jdbc:x"}, p);
        // --login is not on the command line, so the bound property connection.login supplies its
        // value.
        assertEquals("scott", q.lookup("-l", "--login", "connection.login", 2, true, true).getString());
        assertEquals("jdbc:x", q.lookup("-u", "--dburl", "connection.jdbcUrl", 2, true, true).getString());
        // A value given on the command line is written back to its property.
        assertEquals("jdbc:x", p.getProperty("connection.jdbcUrl"));
        // A password neither given nor stored yields an empty parameter rather than null.
        assertEquals(0, q.lookup("-p", "--password", "connection.password", 2, true, true).size());
    }
}
