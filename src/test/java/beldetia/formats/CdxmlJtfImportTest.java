/*
 * Tests CDXML and JTF import through molconvert and MolImporter. A temporary directory is made
 * once per class, and every test writes its input files there, sometimes after editing resource
 * text. The read helper imports all records and checks the recognized format. The molconvert
 * helper converts files to a text format and returns the output lines, failing unless the exit
 * status is 0. The tests cover wedge stereo, default bond length and charges, reaction records
 * that must not leak into later records, and JTF fields, including empty and extra columns.
 */
package beldetia.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Imports CDXML (ChemDraw XML) and JTF (table) files, both import only: molconvert on each, then
 * the rules the imports rest on (wedges, charges and coordinates, reactions, JTF fields).
 */
public class CdxmlJtfImportTest {

    /**
     * Shared by all tests; files with the same name, such as out.smiles, are overwritten by each
     * later call.
     */
    private static File dir;

    @BeforeClass
    public static void setUp() throws Exception {
        // createTempFile reserves a unique name, and the file is deleted and recreated as a
        // directory of that name.
        dir = File.createTempFile("cdxmljtf", "");
        dir.delete();
        dir.mkdirs();
    }

    private static String resource(String name) throws Exception {
        InputStream in = CdxmlJtfImportTest.class.getResourceAsStream(name);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads until read returns -1; the buffer is never empty, so a return of 0 does not occur.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        in.close();
        // Decoded as UTF-8, the encoding write uses, so edited resource text is written back
        // unchanged.
        return bos.toString("UTF-8");
    }

    private static File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** Reads every record of a file (format recognized). */
    private static List<Molecule> read(File f, String format) throws Exception {
        MolImporter mi = new MolImporter(f.getPath());
        List<Molecule> l = new ArrayList<Molecule>();
        Molecule m;
        while ((m = mi.read()) != null) {
            l.add(m);
        }
        // The format is checked after all records are read, so it is what the importer settled on
        // for the file.
        assertEquals(format, mi.getFormat());
        mi.close();
        return l;
    }

    private static String[] smiles(List<Molecule> mols) throws Exception {
        String[] s = new String[mols.size()];
        for (int i = 0; i < s.length; ++i) {
            s[i] = mols.get(i).toFormat("smiles");
        }
        return s;
    }

    /** Runs molconvert and checks that it ends with status 0. */
    private static void run(String... args) throws Exception {
        // Index 0 of the result is the exit status.
        assertEquals(0, FormatRoundTripTest.molconvert(args)[0]);
    }

    /** Runs molconvert to a text format and returns the lines it wrote. */
    private static String[] molconvert(String format, File... in) throws Exception {
        File out = new File(dir, "out." + format);
        // Arguments are the format, each input path, then -o and the output path; one input gives
        // four arguments.
        String[] args = new String[in.length + 3];
        args[0] = format;
        for (int i = 0; i < in.length; ++i) {
            args[i + 1] = in[i].getPath();
        }
        args[in.length + 1] = "-o";
        args[in.length + 2] = out.getPath();
        run(args);
        // split drops trailing empty strings, so the final newline adds no empty line.
        return new String(Files.readAllBytes(out.toPath()), "UTF-8").split("\n");
    }

    @Test
    public void molconvertReadsEachCdxmlDocumentAsARecord() throws Exception {
        File f = write("s.cdxml", resource("structures.cdxml"));
        // Three CDXML documents in one file give three records, in file order.
        assertArrayEquals(new String[] {"CCO", "C[C@H](O)c1ccccc1", "C[N+](C)(C)C"},
                molconvert("smiles", f));
    }

    @Test
    public void wedgesGiveTheStereoOfTheirBeginAtom() throws Exception {
        String doc = resource("structures.cdxml");
        String wedge = "B=\"10\" E=\"12\" Display=\"WedgeBegin\"";
        // The assertion ensures that the replace calls below really change the document.
        assertTrue(doc.contains(wedge));
        File hash = write("hash.cdxml",
                doc.replace(wedge, "B=\"10\" E=\"12\" Display=\"WedgedHashBegin\""));
        File end = write("end.cdxml", doc.replace(wedge, "B=\"12\" E=\"10\" Display=\"WedgeEnd\""));
        // A hashed wedge from atom 10 gives the opposite stereo (@@); a plain wedge whose narrow
        // end is declared at atom 12 but begins at 10 keeps the original (@).
        assertEquals("C[C@@H](O)c1ccccc1", smiles(read(hash, "cdxml"))[1]);
        assertEquals("C[C@H](O)c1ccccc1", smiles(read(end, "cdxml"))[1]);
    }

    @Test
    public void documentsOnOneLineWithDefaultsAndCharges() throws Exception {
        // no bond length (30 points) and no color table; carbon where no Element is given
        File f = write("line.cdxml", "<CDXML><page><fragment id=\"1\">"
                + "<n id=\"2\" p=\"0 0\"/><n id=\"3\" p=\"30 -30\" Element=\"17\"/>"
                + "<b id=\"4\" B=\"2\" E=\"3\"/></fragment></page></CDXML>"
                + "<CDXML><page><fragment id=\"1\"><n id=\"2\" p=\"0 0\" Element=\"8\" Charge=\"-1\"/>"
                + "<n id=\"3\" p=\"30 0\" Element=\"7\" Charge=\"1\" NumHydrogens=\"3\"/>"
                + "<b id=\"4\" B=\"2\" E=\"3\"/></fragment></page></CDXML>\n");
        // Two CDXML documents on one line still make two records.
        List<Molecule> mols = read(f, "cdxml");
        assertEquals(2, mols.size());
        assertEquals("CCl", mols.get(0).toFormat("smiles"));
        // scaled to a bond length of 1.54, y grows upwards
        MolAtom c = mols.get(0).getAtom(0);
        MolAtom cl = mols.get(0).getAtom(1);
        // Cl is at (30, -30) and C at (0, 0); 30 points is one default bond length, scaled to
        // 1.54, and the CDXML y of -30 becomes +1.54.
        assertEquals(1.54, cl.getX() - c.getX(), 1e-6);
        assertEquals(1.54, cl.getY() - c.getY(), 1e-6);
        assertEquals(-1, mols.get(1).getAtom(0).getCharge());
        assertEquals(1, mols.get(1).getAtom(1).getCharge());
        // NumHydrogens=3 gives the nitrogen its three explicit hydrogens next to the +1 charge.
        assertEquals("[NH3+][O-]", mols.get(1).toFormat("smiles"));
    }

    @Test
    public void schemeStepMakesAReactionThatDoesNotStayForTheNextRecord() throws Exception {
        // The scheme step turns the record into a reaction with one reactant and one product.
        List<Molecule> mols = read(write("r.cdxml", resource("reaction.cdxml")), "cdxml");
        RxnMolecule rxn = (RxnMolecule) mols.get(0);
        assertEquals(1, rxn.getReactantCount());
        assertEquals(1, rxn.getProductCount());
        assertEquals("CCO>>CC=O", rxn.toFormat("smiles"));
        File s = write("s2.cdxml", resource("structures.cdxml"));
        File r = write("r2.cdxml", resource("reaction.cdxml"));
        // The reaction file comes first; the three records after it must be plain molecules, not
        // more reactions.
        assertArrayEquals(new String[] {"CCO>>CC=O", "CCO", "C[C@H](O)c1ccccc1",
            "C[N+](C)(C)C"}, molconvert("smiles", r, s));
    }

    @Test
    public void molconvertReadsJtfRowsWithTheirFields() throws Exception {
        File f = write("t.jtf", resource("table.jtf"));
        // The JTF rows become SD records, and the fields of each row become SD properties.
        run("sdf", f.getPath(), "-o", new File(dir, "t.sdf").getPath());
        List<Molecule> mols = read(new File(dir, "t.sdf"), "sdf");
        assertArrayEquals(new String[] {"CCO", "c1ccccc1"}, smiles(mols));
        assertEquals("1", mols.get(0).getProperty("ID"));
        assertEquals("ethanol", mols.get(0).getProperty("NAME"));
        assertEquals("2", mols.get(1).getProperty("ID"));
        assertEquals("benzene", mols.get(1).getProperty("NAME"));
    }

    @Test
    public void jtfStructureFieldAnywhereEmptyFieldsAndReactions() throws Exception {
        // The structure column is second, not first; row 2 has an empty structure, and row 3 has
        // an empty third field and a fourth field with no header.
        File f = write("c.jtf", "\"ID\",\"cd_structure\",\"NOTE\"\n"
                + "\"1\",\"CCO>>CC=O\",\"ox\"\n"
                + "\"2\",\"\",\"none\"\n"
                + "\"3\",\"C[C@H](N)C(O)=O\",,\"x\"\n");
        List<Molecule> mols = read(f, "jtf");
        assertTrue(mols.get(0) instanceof RxnMolecule);
        assertEquals("CCO>>CC=O", mols.get(0).toFormat("smiles"));
        assertEquals("ox", mols.get(0).getProperty("NOTE"));
        // an empty structure is an empty molecule that keeps its fields
        assertEquals(0, mols.get(1).getAtomCount());
        assertEquals("none", mols.get(1).getProperty("NOTE"));
        // an empty field is no value; a field beyond the header is numbered
        assertEquals("C[C@H](N)C(O)=O", mols.get(2).toFormat("smiles"));
        // The empty NOTE gives no property, and the fourth field gets the name field_3.
        assertNull(mols.get(2).getProperty("NOTE"));
        assertEquals("x", mols.get(2).getProperty("field_3"));
    }

    @Test
    public void onlyAQuotedHeaderWithCdStructureMakesJtf() throws Exception {
        // getJTFFields takes quoted fields only
        assertTrue(MFileFormatUtil.canBeJTF("\"CD_STRUCTURE\"\t\"ID\""));
        assertFalse(MFileFormatUtil.canBeJTF("CD_STRUCTURE\tID"));
        assertFalse(MFileFormatUtil.canBeJTF("\"SMILES\"\t\"ID\""));
    }
}
