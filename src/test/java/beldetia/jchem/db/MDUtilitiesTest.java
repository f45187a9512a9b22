/*
 * Each test gets a fresh in-memory Derby database, with a property table and a structure table
 * MOLS holding the four SMILES. The tests then drive MDUtilities to add a CF descriptor named cfp,
 * using settings from the resource cfp.xml. The GeneratorThread it returns is either started and
 * joined or run on the calling thread. Results are checked through MDTableHandler and through
 * plain SQL counts on the descriptor's table, whose name comes from MDTableHandler.getMDTableName.
 */
package beldetia.jchem.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The molecular descriptor jobs of the database manager (its Modify pane) on an embedded Derby
 * database: adding a descriptor computes it for every structure of the table, configurations
 * are added and removed, and removing the descriptor drops its table.
 */
public class MDUtilitiesTest {

    private static final String[] SMILES = {"c1ccccc1O", "CC(=O)Oc1ccccc1C(=O)O", "CCO", "c1ccncc1"};
    /**
     * Incremented by each setUp, so every test gets its own database name (mdutil0, mdutil1, ...)
     * and sees no tables left by another.
     */
    private static int dbCount = 0;

    private ConnectionHandler conh;

    @BeforeClass
    public static void derbyLogToTemp() {
        // Derby writes its log into the working directory unless told otherwise
        System.setProperty("derby.stream.error.file",
                new File(System.getProperty("java.io.tmpdir"), "derby.log").getPath());
    }

    @Before
    public void setUp() throws Exception {
        conh = new ConnectionHandler();
        conh.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
        conh.setUrl("jdbc:derby:memory:mdutil" + (dbCount++) + ";create=true");
        conh.setLoginName("app");
        conh.setPassword("");
        conh.connect();
        // The property table is created first, then the structure table, then the four rows.
        DatabaseProperties.createPropertyTable(conh);
        StructureTableOptions options = new StructureTableOptions();
        options.name = "MOLS";
        UpdateHandler.createStructureTable(conh, options);
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, "MOLS", null);
        for (String s : SMILES) {
            uh.setStructure(s);
            uh.execute(false);
        }
        // The insert handler is closed only after all four structures are written.
        uh.close();
    }

    @After
    public void tearDown() throws SQLException {
        conh.close();
    }

    private static File resource(String name) throws Exception {
        // Looks the resource up relative to this class's package and turns it into a file path,
        // because the descriptor methods take paths.
        return new File(MDUtilitiesTest.class.getResource(name).toURI());
    }

    /**
     * COUNT(*) always returns one row. The statement is closed in finally, including when the
     * query fails because the table is gone, which one test relies on.
     */
    private int count(String table) throws SQLException {
        Statement st = conh.getConnection().createStatement();
        try {
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table);
            rs.next();
            return rs.getInt(1);
        } finally {
            st.close();
        }
    }

    @Test
    public void addDescriptorComputesEveryStructureAndRemoveDropsIt() throws Exception {
        MDUtilities mdu = new MDUtilities(conh, "MOLS");
        MDUtilities.GeneratorThread gt = mdu.getThreadForAddingDescriptor("CF", "cfp",
                resource("cfp.xml").getPath(), null);
        // join waits for the thread, so the counter and the table are final before they are
        // checked.
        gt.start();
        gt.join();
        assertFalse(gt.wasError);
        // One structure is counted per row of MOLS: 4.
        assertEquals(SMILES.length, gt.generator.getCounter());
        String mdTable = MDTableHandler.getMDTableName("MOLS", "cfp");
        assertEquals(SMILES.length, count(mdTable));

        MDTableHandler mdth = new MDTableHandler(conh, "MOLS");
        assertTrue(mdth.isMDTableValid("cfp"));
        assertEquals("CF", mdth.getMDType("cfp"));
        // the stored settings are those of the file (512 bits), and the stored descriptor
        // equals the one computed from the structure
        MolecularDescriptor md = mdth.createMD("cfp");
        assertEquals(512, md.getParameters().getLength());
        Statement st = conh.getConnection().createStatement();
        // CD_ID 2 is paired with SMILES[1], the second structure inserted.
        ResultSet rs = st.executeQuery("SELECT MD_DATA FROM " + mdTable + " WHERE CD_ID = 2");
        assertTrue(rs.next());
        byte[] stored = rs.getBytes(1);
        st.close();
        md.generate(SMILES[1]);
        // The stored bytes must match, byte for byte, the descriptor computed again from the same
        // SMILES.
        assertTrue(java.util.Arrays.equals(md.toData(), stored));

        mdu.removeDescriptor("cfp");
        assertEquals(0, mdth.getMolecularDescriptors().length);
        // A query on the dropped table must throw SQLException. Reaching fail means the table
        // still exists.
        try {
            count(mdTable);
            fail("the MD table is still there");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void configurationsAreCheckedStoredAndRemoved() throws Exception {
        MDUtilities mdu = new MDUtilities(conh, "MOLS");
        MDUtilities.GeneratorThread gt = mdu.getThreadForAddingDescriptor("CF", "cfp",
                resource("cfp.xml").getPath(), null);
        // run on the calling thread has the same effect as start and join.
        gt.run();
        MDTableHandler mdth = new MDTableHandler(conh, "MOLS");

        mdu.addConfiguration("cfp", "tv", resource("screen.xml").getPath());
        // The stored configuration text holds the Tversky setting taken from screen.xml.
        assertTrue(mdth.getMDConfig("cfp", "tv").indexOf("Tversky") != -1);
        assertEquals(1, mdth.getMDConfigs("cfp").length);

        // a file that is no configuration is refused and nothing is stored
        try {
            mdu.addConfiguration("cfp", "bad", resource("notxml.txt").getPath());
            fail("a file that is not XML was taken as a configuration");
        } catch (MDGeneratorException expected) {
        }
        // The refused file leaves no configuration named bad behind.
        assertNull(mdth.getMDConfig("cfp", "bad"));
        // a descriptor the table has not
        try {
            // A descriptor name unknown to the table gives IllegalArgumentException.
            mdu.addConfiguration("nosuch", "tv", resource("screen.xml").getPath());
            fail("a configuration was added to a missing descriptor");
        } catch (IllegalArgumentException expected) {
        }

        mdu.removeConfiguration("cfp", "tv");
        assertNull(mdth.getMDConfig("cfp", "tv"));
    }

    @Test
    public void aClosedGeneratorWritesNothingMore() throws Exception {
        // the dialog's Cancel closes the generator; a run then stops before the next structure
        MDUtilities.GeneratorThread gt = new MDUtilities(conh, "MOLS").getThreadForAddingDescriptor(
                "CF", "cfp", resource("cfp.xml").getPath(), null);
        // The generator is closed before the run starts, as the dialog's Cancel would close it.
        gt.generator.close();
        gt.run();
        assertFalse(gt.wasError);
        assertEquals(0, gt.generator.getCounter());
        // The count returns 0 instead of throwing, so the MD table is created even though no
        // structure is processed.
        assertEquals(0, count(MDTableHandler.getMDTableName("MOLS", "cfp")));
    }

    @Test
    public void aNameTakenByAnotherDescriptorIsRefusedBeforeGeneration() throws Exception {
        MDUtilities mdu = new MDUtilities(conh, "MOLS");
        mdu.getThreadForAddingDescriptor("CF", "cfp", resource("cfp.xml").getPath(), null).run();
        try {
            // The duplicate name is refused by getThreadForAddingDescriptor itself, before any
            // thread exists.
            mdu.getThreadForAddingDescriptor("CF", "cfp", resource("cfp.xml").getPath(), null);
            fail("a second descriptor of the same name was made");
        } catch (SQLException expected) {
        }
        // The first descriptor's table still holds all four rows after the refusal.
        assertEquals(SMILES.length, count(MDTableHandler.getMDTableName("MOLS", "cfp")));
    }
}
