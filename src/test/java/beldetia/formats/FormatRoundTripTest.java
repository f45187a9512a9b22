/*
 * Converts three.sdf with molconvert into many formats and reads each result back. The check is
 * that the SMILES, and the recognized format, match what that format can carry. setUp copies the
 * resource into a temporary directory once. The molconvert helper runs the converter in-process,
 * catching its stderr and its exit status. Other tests cover binary and export-only formats,
 * reactions, XYZ bond perception, malformed input, R-group definitions and the field condition.
 */
package beldetia.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs molconvert from one file to each format and back, and checks that what the format carries
 * survives; also the recognition of the written files and the errors of malformed input.
 */
public class FormatRoundTripTest {

    /** Ethanol, benzoic acid (Kekule) and L-alanine (wedge) with 2D coordinates. */
    private static File three;
    /**
     * Temporary directory shared by all tests; output names are reused between tests.
     */
    private static File dir;

    /**
     * Expected SMILES of three.sdf in record order; NO_STEREO is the same without the alanine
     * chirality, for formats that lose wedges.
     */
    private static final String[] ALL = {"CCO", "OC(=O)C1=CC=CC=C1", "C[C@H](N)C(O)=O"};
    private static final String[] NO_STEREO = {"CCO", "OC(=O)C1=CC=CC=C1", "CC(N)C(O)=O"};

    @BeforeClass
    public static void setUp() throws Exception {
        dir = File.createTempFile("roundtrip", "");
        dir.delete();
        dir.mkdirs();
        three = copy("three.sdf");
    }

    /**
     * Copies a classpath resource into dir, so that molconvert can be given a plain file path.
     */
    private static File copy(String name) throws Exception {
        File f = new File(dir, name);
        InputStream in = FormatRoundTripTest.class.getResourceAsStream(name);
        FileOutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return f;
    }

    /** Runs molconvert; returns its exit status and what it printed on stderr. */
    static Object[] molconvert(String... args) throws Exception {
        // System.err is swapped for an autoflushing buffer and restored in the finally block, even
        // when an unexpected exception escapes.
        PrintStream err = System.err;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bos, true));
        int status = 0;
        try {
            MolConverter.mainWithoutExit(args);
        } catch (RuntimeException ex) {
            // String.valueOf turns a null message into "null", so startsWith cannot fail on null.
            String m = String.valueOf(ex.getMessage());
            if (!m.startsWith("molconvert exit:")) {
                throw ex;
            }
            // A message such as "molconvert exit:1" gives status 1; any other RuntimeException was
            // rethrown above.
            status = Integer.parseInt(m.substring("molconvert exit:".length()));
        } finally {
            System.setErr(err);
        }
        // The status is boxed as an Integer, so callers compare it with assertEquals against an
        // int literal.
        return new Object[] {status, bos.toString()};
    }

    /** Reads every molecule of a file (format recognized) as SMILES. */
    private static String[] readBack(File f, String[] format) throws Exception {
        MolImporter mi = new MolImporter(f.getPath());
        List<String> l = new ArrayList<String>();
        Molecule m;
        while ((m = mi.read()) != null) {
            l.add(m.toFormat("smiles"));
        }
        // format is an out parameter: element 0 receives the format the importer recognized.
        format[0] = mi.getFormat();
        mi.close();
        return l.toArray(new String[l.size()]);
    }

    private static void roundTrip(String format, String recognized, String[] expected)
            throws Exception {
        // Colons in format names become underscores in the file name, e.g. "mol:V3" writes
        // out.mol_V3.
        File out = new File(dir, "out." + format.replace(':', '_'));
        Object[] r = molconvert(format, three.getPath(), "-o", out.getPath());
        // The stderr text is part of the failure message, so a failed conversion shows its cause.
        assertEquals(format + ": " + r[1], 0, r[0]);
        String[] f = new String[1];
        assertArrayEquals(format, expected, readBack(out, f));
        assertEquals(format, recognized, f[0]);
    }

    @Test
    public void formatsWithStereoKeepEverything() throws Exception {
        // Pairs of export format and recognized format; SMILES output is recognized as cxsmiles,
        // and gzip or base64 wrapped SD files as gzip:mol and base64:mol.
        String[][] formats = {{"smiles", "cxsmiles"}, {"cxsmiles", "cxsmiles"}, {"mrv", "mrv"},
            {"cml", "cml"}, {"mol", "mol"}, {"sdf", "sdf"}, {"rdf", "rdf"}, {"mol:V3", "mol:V3"},
            {"csmol", "csmol"}, {"gzip:sdf", "gzip:mol"}, {"base64:sdf", "base64:mol"}};
        for (String[] f : formats) {
            roundTrip(f[0], f[1], ALL);
        }
    }

    @Test
    public void triposFormatsKeepBondsButNoWedges() throws Exception {
        roundTrip("mol2", "mol2", NO_STEREO);
        roundTrip("sybyl", "sybyl", NO_STEREO);
    }

    @Test
    public void pdbKeepsTheSkeletonOnly() throws Exception {
        // CONECT records hold no bond orders
        roundTrip("pdb", "pdb", new String[] {"CCO", "OC(O)C1CCCCC1", "CC(N)C(O)=O"});
    }

    @Test
    public void aTextBoxWithoutColourIsWrittenToMrv() throws Exception {
        beldetia.struc.MDocument doc = new beldetia.struc.MDocument(MolImporter.importMol("CCO"));
        beldetia.struc.graphics.MTextBox box = new beldetia.struc.graphics.MTextBox();
        box.setText("caption");
        doc.addObject(box);
        assertTrue(doc.exportToFormat("mrv").contains("caption"));
    }

    @Test
    public void binaryFormatsHoldOneStructure() throws Exception {
        for (String format : new String[] {"cdx", "skc"}) {
            File out = new File(dir, "ala." + format);
            // "-I 3" selects the third record, alanine; the exit status is not checked here, only
            // the file read back.
            molconvert(format, "-I", "3", three.getPath(), "-o", out.getPath());
            String[] f = new String[1];
            assertArrayEquals(format, new String[] {"C[C@H](N)C(O)=O"}, readBack(out, f));
            assertEquals(format, f[0]);
        }
    }

    @Test
    public void reactionThroughReactionFormats() throws Exception {
        File in = new File(dir, "r.smi");
        FileOutputStream fo = new FileOutputStream(in);
        // A one-line SMILES reaction with the name ester, converted to each reaction-capable
        // format in turn.
        fo.write("CC(=O)O.OCC>>CC(=O)OCC.O ester\n".getBytes());
        fo.close();
        for (String format : new String[] {"rxn", "rxn:V3", "rdf", "mrv", "cml", "cxsmiles"}) {
            File out = new File(dir, "r." + format.replace(':', '_'));
            Object[] r = molconvert("-2", format, in.getPath(), "-o", out.getPath());
            assertEquals(format + ": " + r[1], 0, r[0]);
            Molecule m = new MolImporter(out.getPath()).read();
            // The canonical SMILES shows both reactants and both products surviving each format.
            assertEquals(format, "CC(O)=O.CCO>>CCOC(C)=O.O", m.toFormat("smiles"));
        }
    }

    @Test
    public void reactionThroughCdxKeepsComponentsAgentsAndMaps() throws Exception {
        // Atom maps and the agent O=O must come back exactly as written after the CDX round trip.
        String rxn = "[CH3:1][CH2:2][OH:3]>O=O>[CH3:1][CH:2]=[O:3]";
        File in = new File(dir, "rm.smi");
        FileOutputStream fo = new FileOutputStream(in);
        fo.write((rxn + "\n").getBytes());
        fo.close();
        File out = new File(dir, "rm.cdx");
        Object[] r = molconvert("cdx", in.getPath(), "-o", out.getPath());
        assertEquals((String) r[1], 0, r[0]);
        assertArrayEquals(new String[] {rxn}, readBack(out, new String[1]));
    }

    @Test
    public void xyzBondsFromDistances() throws Exception {
        File xyz = copy("ethanol.xyz");
        Molecule m = new MolImporter(xyz.getPath()).read();
        // Bonds are perceived from the coordinates: all 9 atoms of ethanol with hydrogens, and 8
        // bonds.
        assertEquals(9, m.getAtomCount());
        assertEquals(8, m.getBondCount());
        // without option b the bonds have no order, and SMILES cannot hold them
        assertEquals("true", m.getProperty("anyBondsFromCoords"));
        File out = new File(dir, "x.smi");
        // The {b} suffix on the input path passes option b to the XYZ import, so the bonds get
        // orders and SMILES output works.
        Object[] r = molconvert("-Y", "smiles", xyz.getPath() + "{b}", "-o", out.getPath());
        assertEquals((String) r[1], 0, r[0]);
        assertArrayEquals(new String[] {"CCO"}, readBack(out, new String[1]));
        r = molconvert("smiles", xyz.getPath());
        // Without option b, the conversion fails with status 1 and a message.
        assertEquals(1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("cannot be converted to smiles"));
    }

    @Test
    public void malformedRecordStopsOrIsSkipped() throws Exception {
        File in = new File(dir, "bad.smi");
        FileOutputStream fo = new FileOutputStream(in);
        // Record 2 has an unclosed ring bond; records 1 and 3 are valid.
        fo.write("CCO ok\nC1CC bad\nc1ccccc1 benzene\n".getBytes());
        fo.close();
        File out = new File(dir, "bad.out");
        Object[] r = molconvert("smiles", in.getPath(), "-o", out.getPath());
        // By default the error ends the run: status 1, the message names file and record line, and
        // only the first record was written.
        assertEquals(1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("bad.smi:2: error: Unclosed ring"));
        assertArrayEquals(new String[] {"CCO"}, readBack(out, new String[1]));
        // -g: the bad record is reported and the rest converted
        r = molconvert("-g", "smiles", in.getPath(), "-o", out.getPath());
        assertEquals(0, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("Unclosed ring"));
        MolImporter mi = new MolImporter(out.getPath());
        assertEquals("CCO", mi.read().toFormat("smiles"));
        // The "smiles:a" form prints benzene aromatic, so it can be compared with c1ccccc1.
        assertEquals("c1ccccc1", mi.read().toFormat("smiles:a"));
        mi.close();
    }

    @Test
    public void malformedMolfileNamesTheLine() throws Exception {
        // The second atom's y coordinate is 0.77xx, which is no number.
        String mol = "ethanol\n  handmade\n\n  2  1  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.3337    0.77xx    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\nM  END\n";
        try {
            MolImporter.importMol(mol, "mol");
            fail();
        } catch (MolFormatException ex) {
            // The message must quote the bad token.
            assertTrue(ex.getMessage(), ex.getMessage().contains("invalid number \"0.77xx\""));
        }
    }

    @Test
    public void unknownInputAndOutput() throws Exception {
        File junk = new File(dir, "junk.txt");
        FileOutputStream fo = new FileOutputStream(junk);
        fo.write("hello world\nthis is not a molecule at all {\n".getBytes());
        fo.close();
        // Three failures, each with status 1: text that matches no format, an unknown export
        // format, and a file that was never created.
        Object[] r = molconvert("smiles", junk.getPath());
        assertEquals(1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("File format not recognized"));
        r = molconvert("foo", three.getPath());
        assertEquals(1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("Cannot export in unknown format \"foo\""));
        r = molconvert("smiles", new File(dir, "none.smi").getPath());
        assertEquals(1, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("none.smi: not found"));
    }

    @Test
    public void peptideExportRefusesANonPeptide() throws Exception {
        Molecule m = MolImporter.importMol("CCO", "smiles");
        try {
            // A peptide export of a molecule that is not a peptide throws instead of writing
            // something.
            m.toFormat("peptide:1");
            fail();
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("not recognized as peptide"));
        }
    }

    @Test
    public void inchiNeedsItsNativeLibrary() throws Exception {
        Molecule m = MolImporter.importMol("CCO", "smiles");
        try {
            // The test expects the InChI native library to be absent, so the export fails when
            // loading it.
            m.exportToFormat("inchi");
            fail();
        } catch (MolExportException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Cannot load InChi library"));
        }
    }

    @Test
    public void exportOnlyFormatsWrite() throws Exception {
        // Gaussian input (Cartesian and Z-matrix), cube, POV-Ray, SMARTS: one entry a molecule
        String[][] formats = {{"gjf", "--Link1--"}, {"gjfz", "# opt=z-matrix"},
            {"cube", "    0    1.889726"}, {"pov", "camera {"}, {"smarts", "\n"}};
        for (String[] f : formats) {
            File out = new File(dir, "e." + f[0]);
            Object[] r = molconvert(f[0], three.getPath(), "-o", out.getPath());
            assertEquals(f[0] + ": " + r[1], 0, r[0]);
            String s = new String(java.nio.file.Files.readAllBytes(out.toPath()));
            // Pattern.quote keeps markers such as "camera {" literal, and limit -1 keeps trailing
            // empty parts, so parts minus one is the count: "a\nb\nc\n" split on "\n" gives 4
            // parts, count 3.
            assertEquals(f[0], 3, s.split(java.util.regex.Pattern.quote(f[1]), -1).length - 1);
        }
        // no module reads a Gaussian input back
        Object[] r = molconvert("smiles", new File(dir, "e.gjf").getPath());
        assertEquals(1, r[0]);
        assertTrue((String) r[1],
            ((String) r[1]).contains("Cannot create record reader for the \"gjf\" format"));
    }

    @Test
    public void singleOrDoubleBondsOnlyInSmarts() throws Exception {
        // a generic tautomer: the bonds that move become "single or double"
        Molecule m = MolImporter.importMol("CC(O)=C", "smiles");
        m.getBond(1).setType(MolBond.SINGLE_OR_DOUBLE);
        m.getBond(2).setType(MolBond.SINGLE_OR_DOUBLE);
        // SMARTS can express single-or-double bonds as "-,=", so it is the format that accepts
        // them.
        assertEquals("[#6]-,=C(-,=O)[#6]", m.toFormat("smarts"));
        try {
            // CXSMILES has no form for these bonds and refuses the molecule.
            m.toFormat("cxsmiles");
            fail();
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("cannot be converted to cxsmiles"));
        }
    }

    /** A core with R1 and R1 defined as {Cl, Br}, through MRV and the RGfile. */
    @Test
    public void rgroupDefinitionsSurviveMrvAndRgfile() throws Exception {
        // rgroup.mol holds a core with R1, where R1 is Cl or Br.
        File rgf = copy("rgroup.mol");
        for (String format : new String[] {"mrv", "rgf"}) {
            File out = new File(dir, "rg." + format);
            Object[] r = molconvert(format, rgf.getPath(), "-o", out.getPath());
            assertEquals(format + ": " + r[1], 0, r[0]);
            Molecule m = new MolImporter(out.getPath()).read();
            assertTrue(format, m instanceof RgMolecule);
            RgMolecule rg = (RgMolecule) m;
            // After each format there is one R-group with id 1, and its two members keep their
            // order: Cl, then Br.
            assertEquals(format, 1, rg.getRgroupCount());
            assertEquals(format, 1, rg.getRgroupId(0));
            assertEquals(format, 2, rg.getRgroupMemberCount(0));
            assertEquals(format, "Cl", rg.getRgroupMember(0, 0).getAtom(0).getSymbol());
            assertEquals(format, "Br", rg.getRgroupMember(0, 1).getAtom(0).getSymbol());
        }
        // the RGfile keeps the title of its header
        Molecule m = new MolImporter(new File(dir, "rg.rgf").getPath()).read();
        // getRoot gives the core structure; the RGfile keeps its header title as the core's name.
        assertEquals("core", ((RgMolecule) m).getRoot().getName());
        // the R-logic (then R2, rest H, occurrence) goes through both too
        RgMolecule rg = (RgMolecule) new MolImporter(rgf.getPath()).read();
        // Whatever R-logic bits are set here must come back unchanged, along with the occurrence
        // range.
        rg.setRlogic(0, 0x80000000 | 0x8000 | (2 << 16) | 1);
        rg.setRlogicRange(0, "1-3");
        for (String format : new String[] {"mrv", "rgf"}) {
            // importMol is given no format, so the string written by toFormat is recognized again
            // on import.
            RgMolecule back = (RgMolecule) MolImporter.importMol(rg.toFormat(format));
            assertEquals(format, rg.getRlogic(0), back.getRlogic(0));
            assertEquals(format, "1-3", back.getRlogicRange(0));
        }
    }

    /** A first record that fails the field condition is skipped, not the end of the file. */
    @Test
    public void fieldConditionSkipsTheFirstRecord() throws Exception {
        File out = new File(dir, "cond.smi");
        // The condition ID>1 drops the first record, and conversion continues, writing benzoic
        // acid and alanine.
        Object[] r = molconvert("-c", "ID>1", "smiles", three.getPath(), "-o", out.getPath());
        assertEquals((String) r[1], 0, r[0]);
        assertArrayEquals(new String[] {ALL[1], ALL[2]}, readBack(out, new String[1]));
    }
}
