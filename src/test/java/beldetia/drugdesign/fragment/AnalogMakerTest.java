/*
 * Tests the analog maker from an XML configuration. Each test writes that configuration into a
 * temporary folder; it points to a fragment file and a fragmenter configuration from the test
 * resources, and optionally to seeds and an output file. The test builds an AnalogMakerConfig from
 * it and takes its search. The search either runs its main loop to write analogs, or makes single
 * analogs that are checked for closed attachments. Configurations without a fragment database or
 * with a non-numeric count must be refused.
 */
package beldetia.drugdesign.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The analog maker: analogs of a hydroquinone core whose two oxygens are open ether
 * attachments, built from a small fragment database cut at C-O bonds.
 */
public class AnalogMakerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The configuration refers to files by path, so each classpath resource is turned into a
     * file-system path.
     */
    private static String resource(String name) throws Exception {
        return new File(AnalogMakerTest.class.getResource(name).toURI()).getPath();
    }

    /**
     * Null seeds or output leave out those elements, and the search element is inserted as given;
     * newFile throws when analogs.xml already exists, so each test can call this once.
     */
    private File config(String fragments, String seeds, String search, String output) throws Exception {
        File f = tmp.newFile("analogs.xml");
        FileWriter w = new FileWriter(f);
        w.write("<AnalogMaker>\n<FragmentDB Fragments=\"" + resource(fragments)
                + "\" FragmenterConfig=\"" + resource("fragmenter.xml") + "\"/>\n"
                + (seeds == null ? "" : "<Seeds File=\"" + resource(seeds) + "\"/>\n")
                + search + "\n"
                + (output == null ? "" : "<Output File=\"" + output + "\" Format=\"smiles\"/>\n")
                + "</AnalogMaker>\n");
        // Closing flushes the writer before AnalogMakerConfig reads the file.
        w.close();
        return f;
    }

    @Test
    public void makesDistinctClosedAnalogsOfTheSeed() throws Exception {
        File out = new File(tmp.getRoot(), "out.smiles");
        new AnalogMakerConfig(config("fragments.cxsmiles", "seeds.cxsmiles",
                "<Search Count=\"5\" MaxFragments=\"3\" MaxTries=\"500\"/>", out.getPath())).getSearch().mainLoop();
        // The output is read back as SMILES; unique SMILES ("smiles:u") make the set detect
        // analogs that are the same molecule.
        MolImporter mi = new MolImporter(out.getPath());
        Set<String> seen = new HashSet<String>();
        Molecule m;
        while ((m = mi.read()) != null) {
            assertTrue(seen.add(m.toFormat("smiles:u")));
            // the core (6 aromatic C, 2 O) and one C-attached group on each oxygen
            assertTrue(m.getAtomCount() >= 10);
            // For closed analogs, no atom of the output may carry an alias string.
            for (int i = 0; i < m.getAtomCount(); i++) {
                assertNull(m.getAtom(i).getAliasstr());
            }
        }
        mi.close();
        // Count="5" must give exactly five distinct analogs.
        assertEquals(5, seen.size());
    }

    @Test
    public void growsToTheLimitAndClosesEveryAttachment() throws Exception {
        // MaxFragments is 1 and no output is configured; makeAnalog is called directly.
        AnalogSearch search = new AnalogMakerConfig(config("fragments.cxsmiles", "seeds.cxsmiles",
                "<Search MaxFragments=\"1\"/>", null)).getSearch();
        // The checks must hold on each of 20 successive analogs, not just one.
        for (int i = 0; i < 20; i++) {
            FragmentedMolecule analog = search.makeAnalog();
            // no growth past the seed: each of its two attachments gets one terminal fragment
            assertEquals(0, analog.getAttachmentCount());
            // Two connections, one for each oxygen of the seed, and no open attachment or S-group
            // left.
            assertEquals(2, analog.getConnectionCount());
            assertEquals(0, analog.getSgroupCount());
        }
    }

    @Test
    public void anAttachmentWithoutCompatibleFragmentGivesNoAnalog() throws Exception {
        // the seed's oxygens need a carbon partner, the database has only oxygen ends
        AnalogSearch search = new AnalogMakerConfig(config("oside.cxsmiles", "seeds.cxsmiles",
                "<Search Count=\"1\" MaxTries=\"5\"/>", null)).getSearch();
        // makeAnalog returns null rather than an analog with an open attachment.
        assertNull(search.makeAnalog());
    }

    @Test
    public void badConfigurationsAreRefused() throws Exception {
        // This configuration has only a Search element and no FragmentDB.
        File noDb = tmp.newFile("nodb.xml");
        FileWriter w = new FileWriter(noDb);
        w.write("<AnalogMaker><Search Count=\"3\"/></AnalogMaker>");
        w.close();
        try {
            new AnalogMakerConfig(noDb);
            fail("a configuration without fragment database was taken");
        } catch (IllegalArgumentException expected) {
            // The message must name the missing element.
            assertTrue(expected.getMessage().indexOf("FragmentDB") != -1);
        }
        try {
            // The fragment database is valid here, so the refusal comes from Count="many"; the
            // parse error is wrapped as an IOException cause.
            new AnalogMakerConfig(config("fragments.cxsmiles", null, "<Search Count=\"many\"/>", null));
            fail("a count that is no number was taken");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
    }
}
